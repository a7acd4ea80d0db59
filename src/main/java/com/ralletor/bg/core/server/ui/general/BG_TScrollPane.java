/*
 * Extends JScrollPane with a header-like filler in the upper right corner, an optional border
 * painted over the whole pane, and an optional fixed preferred width. Every constructor ends in
 * initialize(), which installs the corner and, when BG_TSystem.MAC_OS_X is set, a table border.
 * setLowerRightCornerPolicy can swap in the inner layout, which shortens a lone scrollbar so the
 * lower right corner component gets a square beside it.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneLayout;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

/**
 * fills the upper right corner with an inactive table header
 * handles rendering of lower right corner when only one scrollbar is visible
 */
public class BG_TScrollPane extends JScrollPane {

    /**
     * Values for setLowerRightCornerPolicy; only the second one changes the layout, and any other
     * value restores the standard ScrollPaneLayout.
     */
    public static final int LOWER_RIGHT_CORNER_WHEN_BOTH_SCROLLBARS_VISIBLE = 0;
    public static final int LOWER_RIGHT_CORNER_WHEN_ANY_SCROllBAR_VISIBLE = 1;

    /**
     * Width reported by getPreferredSize when positive; the default -1 leaves the width computed
     * by JScrollPane, and the height is never overridden.
     */
    private int mPreferredWidth = -1;

    private Border mOverlayBorder;

    public BG_TScrollPane() {
        super();
        initialize();
    }

    public BG_TScrollPane(Component view) {
        super(view);
        // The viewport takes the view's background so any viewport area the view does not cover
        // matches it.
        getViewport().setBackground(view.getBackground());
        initialize();
    }

    public BG_TScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        super(view, vsbPolicy, hsbPolicy);
        getViewport().setBackground(view.getBackground());
        initialize();
    }

    public BG_TScrollPane(int vsbPolicy, int hsbPolicy) {
        super(vsbPolicy, hsbPolicy);
        initialize();
    }

    public void setLowerRightCornerPolicy(int lowerRightPolicy) {
        // Does nothing unless one of these BG_TSystem flags is set, so otherwise the layout
        // installed by the look and feel stays in place.
        if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD) {
            if (lowerRightPolicy == LOWER_RIGHT_CORNER_WHEN_ANY_SCROllBAR_VISIBLE) {
                setLayout(new BG_TScrollPaneLayout());
            }
            else {
                setLayout(new ScrollPaneLayout.UIResource());
            }
        }
    }

    public void setOverlayBorder(Border border) {
        if (border == mOverlayBorder) {
            return;
        }
        mOverlayBorder = border;
        repaint();
    }

    public void setPreferredWidth(int preferredWidth) {
        mPreferredWidth = preferredWidth;
        invalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        if (mPreferredWidth > 0) {
            preferredSize.width = mPreferredWidth;
        }
        return preferredSize;
    }

    @Override
    public void paint(Graphics g) {
        // The overlay is painted after the children and scrollbars, so it lies on top of them
        // across the full pane bounds.
        super.paint(g);
        if (mOverlayBorder != null) {
            mOverlayBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
        }
    }

    private void initialize() {
        // One empty-named column and one row give a header with the usual table header look and
        // height; only the header is used, the table itself is never added.
        BG_TTable dummy = new BG_TTable(new DefaultTableModel(new Object[]{""}, 1));
        JTableHeader header = dummy.getTableHeader();
        header.setReorderingAllowed(false);
        // Removing every mouse and mouse motion listener makes the header ignore clicks, drags and
        // hover, so the corner is purely visual.
        MouseMotionListener[] listeners = header.getMouseMotionListeners();
        for (int ii = 0; ii < listeners.length; ++ii) {
            header.removeMouseMotionListener(listeners[ii]);
        }
        MouseListener[] mListeners = header.getMouseListeners();
        for (int ii = 0; ii < mListeners.length; ++ii) {
            header.removeMouseListener(mListeners[ii]);
        }
        setCorner(JScrollPane.UPPER_RIGHT_CORNER, header);

        // mac os only fix
        if (BG_TSystem.MAC_OS_X) {
            setBorder(BG_TBorderFactory.createTableBorder());
        }
    }

    private class BG_TScrollPaneLayout extends ScrollPaneLayout {

        private static final long serialVersionUID = 1L;

        @Override
        public void layoutContainer(Container parent) {
            super.layoutContainer(parent);
            // With only the vertical bar showing, it is shortened by its own width and the corner
            // fills the freed square below it, e.g. a 15x200 bar becomes 15x185 with a 15x15
            // corner at y+185; the corner is touched only if one was set.
            if (vsb != null && vsb.isVisible() && (hsb == null || !hsb.isVisible())) {
                vsb.setSize(vsb.getWidth(), vsb.getHeight() - vsb.getWidth());
                if (lowerRight != null) {
                    Rectangle vsbBounds = vsb.getBounds();
                    lowerRight.setVisible(true);
                    lowerRight.setSize(vsbBounds.width, vsbBounds.width);
                    lowerRight.setLocation(vsbBounds.x, vsbBounds.y + vsbBounds.height);
                }
            }
            // Mirror case for a lone horizontal bar: it loses its height from its width and the
            // corner square sits at its right end.
            if (hsb != null && hsb.isVisible() && (vsb == null || !vsb.isVisible())) {
                hsb.setSize(hsb.getWidth() - hsb.getHeight(), hsb.getHeight());
                if (lowerRight != null) {
                    Rectangle hsbBounds = hsb.getBounds();
                    lowerRight.setVisible(true);
                    lowerRight.setSize(hsbBounds.height, hsbBounds.height);
                    lowerRight.setLocation(hsbBounds.x + hsbBounds.width, hsbBounds.y);
                }
            }
        }

    }
}
