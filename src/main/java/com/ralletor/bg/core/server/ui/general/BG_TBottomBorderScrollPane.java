/*
 * Provides a scroll pane that shows a bottom edge only while its vertical scrollbar is visible.
 * The constructor chooses the edge: on MAC_OS_X a shadow overlay plus an empty border of the
 * shadow's insets, elsewhere a 1px gray bottom line. After each layout pass, the custom layout
 * checks the scrollbar and swaps the borders; if a bottom content border is set, it also wraps the
 * view's own border and unwraps it when the scrollbar disappears.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.ScrollPaneLayout;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class BG_TBottomBorderScrollPane extends BG_TScrollPane {

    private Border mBottomOverlayBorder;
    private Border mBottomBorder;
    private Border mBottomContentBorder;

    public BG_TBottomBorderScrollPane(Component c) {
        super(c);

        if (BG_TSystem.MAC_OS_X) {
            final Border bottomShadowBorder = BG_TBorderFactory.createBottomShadowBorder();
            setBottomOverlayBorder(bottomShadowBorder);
            // The empty border copies the shadow's insets, so the pane reserves the same room the
            // shadow occupies.
            setBottomBorder(new EmptyBorder(bottomShadowBorder.getBorderInsets(this)));
        } else {
            setBottomBorder(new MatteBorder(0, 0, 1, 0, new Color(217, 217, 217)));
        }

        // An empty border is the hidden-scrollbar state, which matches mBottomBorderVisible
        // starting as false.
        setBorder(BorderFactory.createEmptyBorder());
        setOpaque(false);
        getViewport().setOpaque(false);

        setLayout(new BottomBorderScrollPaneLayout());
    }

    /**
     * The setters only store a value; it takes effect the next time the scrollbar visibility
     * flips, not right away.
     */
    public void setBottomOverlayBorder(Border bottomOverlayBorder) {
        mBottomOverlayBorder = bottomOverlayBorder;
    }

    public void setBottomBorder(Border bottomBorder) {
        mBottomBorder = bottomBorder;
    }

    public void setBottomContentBorder(Border bottomContentBorder) {
        mBottomContentBorder = bottomContentBorder;
    }

    private class BottomBorderScrollPaneLayout extends ScrollPaneLayout {

        /**
         * Starting false matches the constructor's empty border, so a first layout with no
         * scrollbar changes nothing.
         */
        private boolean mBottomBorderVisible = false;

        @Override
        public void layoutContainer(Container parent) {
            // The superclass sizes and shows or hides vsb first, so its visibility below reflects
            // the current layout.
            super.layoutContainer(parent);

            if (vsb != null && vsb.isVisible()) {
                setBottomBorderVisible(true);
            } else {
                setBottomBorderVisible(false);
            }
        }

        private void setBottomBorderVisible(boolean visible) {
            // Layout runs often, and this guard stops the borders from being reset and the view's
            // border re-wrapped on every pass.
            if (mBottomBorderVisible == visible) {
                return;
            }

            if (visible) {
                // set bottom overlay border, if any
                setOverlayBorder(mBottomOverlayBorder);

                // set the main border container
                setBorder(mBottomBorder);

                // store CompoundBorder containing bottom content border and current inside border,
                // if present
                if (mBottomContentBorder != null) {
                    // The view must be a JComponent for this cast to succeed.
                    JComponent c = (JComponent) getViewport().getView();
                    Border currentBorder = c.getBorder();

                    // The marker check keeps repeated shows from wrapping the view's border more
                    // than once.
                    if (!(currentBorder instanceof BottomContentBorder)) {
                        c.setBorder(new BottomContentBorder(mBottomContentBorder, currentBorder));
                    }
                }
            } else {
                // remove overlay border
                setOverlayBorder(null);

                // we can't just set border null here, otherwise the swing layout manager
                // doesn't consider the scroll pane to be opaque and doesn't paint the
                // background behind it.
                setBorder(BorderFactory.createEmptyBorder());

                // if we have set CompoundBorder on the view component, unwrap the old inside border
                // and restore it
                if (mBottomContentBorder != null) {
                    JComponent c = (JComponent) getViewport().getView();
                    Border currentBorder = c.getBorder();

                    if (currentBorder instanceof BottomContentBorder) {
                        // This restores the view's original border exactly, including null if it
                        // had none.
                        c.setBorder(((BottomContentBorder) currentBorder).getInsideBorder());
                    }
                }
            }

            mBottomBorderVisible = visible;
        }

        /**
         * A marker subclass that lets the layout tell its own wrappers apart from any other
         * CompoundBorder the view may already use.
         */
        private class BottomContentBorder
                extends
                    CompoundBorder {

            public BottomContentBorder(
                Border outsideBorder,
                Border insideBorder) {
                super(outsideBorder, insideBorder);
            }
        }
    }
}
