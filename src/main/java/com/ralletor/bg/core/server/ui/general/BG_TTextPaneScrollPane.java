/*
 * Puts a component in a scroll pane with both scroll bars turned off and a border that gives it a
 * text-field look, with optional buttons in a strip on the right. TextFieldBorder takes its insets
 * from an explicit override, or from platform insets plus mMargin, and then widens the right side
 * for each visible button. layout() runs the normal scroll pane layout, then places the buttons in
 * that strip and shifts a visible vertical scroll bar. The margin, the painted flag and the inset
 * override are only stored by their setters and are read at inset or paint time.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxEditor;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * TextPane scroll pane. This class encapsulates a text
 * component and gives it the look of a TextField.
 *
 */
public class BG_TTextPaneScrollPane extends JScrollPane implements BG_IInsetable {
    // ======================================================================
    // Fields
    // ======================================================================

    private Insets              mMargin;
    /**
     * Buttons in insertion order; layoutButtons puts the last one added leftmost and the first one
     * added rightmost.
     */
    private List<Component>     mButtons = new ArrayList<Component>();
    /**
     * Space before the leftmost button and after each button; each visible button adds its width
     * plus this gap to the right inset.
     */
    private int                 mButtonGap = 3;

    // ======================================================================
    // Ctors
    // ======================================================================

    /**
     * Creates a textpane scroll pane
     *
     * @param view the view
     */
    public BG_TTextPaneScrollPane(Component view) {
        super(view);
        // With both scroll bars off the pane acts as a single text field; layoutVerticalScrollBar
        // only does anything when the vertical bar is visible.
        setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
        setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_NEVER);
        setBorder(new TextFieldBorder());

        if (BG_TSystem.MAC_OS_X) {
            RepaintHandler handler = new RepaintHandler();
            // On Mac OS X, a view that is a ComboBoxEditor gets a bottom margin one pixel smaller
            // than other views.
            if (view instanceof ComboBoxEditor) this.setMargin(new Insets(2,3,1,3));
            else this.setMargin(new Insets(2,3,2,3));
            setOpaque(false);
            view.addFocusListener(handler);
            view.addPropertyChangeListener(handler);
        }
        else {
            // On other systems the viewport loses its own border, the margin follows the
            // look-and-feel "TextField.margin", and both the pane and the viewport take the view's
            // background once, at construction.
            getViewport().setBorder(null);
            setMargin(UIManager.getInsets("TextField.margin"));
            setBackground(view.getBackground());
            getViewport().setBackground(view.getBackground());
        }
    }

    // ======================================================================
    // Methods
    // ======================================================================

    /**
     * Sets the margin
     *
     * @param margin the margin.
     */
    public void setMargin(Insets margin) {
        // Only stores the value, with no revalidation, so the new margin appears in the insets
        // from the next layout on. A null margin adds nothing.
        mMargin = margin;
    }

    /**
     * Returns the margin
     *
     * @return the margin
     */
    public Insets getMargin() {
        return mMargin;
    }

    /**
     * Enables or disables the border
     *
     * @param painted true if the border is painted
     */
    public void setBorderPainted(boolean painted) {
        // Ignored if another border has replaced the TextFieldBorder; no repaint is requested.
        if (getBorder() instanceof TextFieldBorder) {
            ((TextFieldBorder)getBorder()).setBorderPainted(painted);
        }
    }

    /**
     * Sets the border insets
     *
     * @param insets the insets
     */
    public void setBorderInsets(Insets insets) {
        // A non-null value replaces the platform insets and the margin entirely, though button
        // widths are still added on top; null brings back the computed insets.
        if (getBorder() instanceof TextFieldBorder) {
            ((TextFieldBorder)getBorder()).setBorderInsets(insets);
        }
    }

    /**
     * Sets the button gap
     *
     * @param gap the button gap
     */
    public void setButtonGap(int gap) {
        mButtonGap = gap;
        // Calls layout() directly, so the buttons move at once, but no revalidate is requested for
        // the insets that also contain the gap.
        layout();
    }

    /**
     * Returns the button gap
     *
     * @return the button gap
     */
    public int getButtonGap() {
        return mButtonGap;
    }

    /**
     * Adds a button
     *
     * @param button the button
     */
    public void addButton(Component button) {
        if (mButtons.contains(button)) return;
        mButtons.add(button);
        LayoutManager layout = getLayout();
        // With a null layout manager during add, the layout manager is never told about the
        // button; the previous manager is put back right after.
        setLayout(null);
        add(button);
        setLayout(layout);
        // Lays out at once; from now on the button's width is part of the right inset.
        layout();
    }

    /**
     * Removes a button
     *
     * @param button the button
     * @return true if it worked successfully
     */
    public boolean removeButton(Component button) {
        // Returns false and changes nothing when the button was never added.
        if (mButtons.contains(button) == false) return false;
        remove(button);
        mButtons.remove(button);
        layout();
        return true;
    }

    // ======================================================================
    // Interface
    // ======================================================================

    /**
     * @see javax.swing.JScrollPane#layout()
     */
    @Override
    public void layout() {
        // The order matters: the scroll pane layout first sizes the viewport within the border
        // insets, then the buttons fill the reserved strip, then the scroll bar position set by
        // the super layout is adjusted.
        super.layout();
        layoutButtons();
        layoutVerticalScrollBar();
    }

    // ======================================================================
    // BG_IInsetable interface
    // ======================================================================

    /**
     * @see com.ralletor.bg.core.server.ui.general.BG_IInsetable#getInsetableMarginInsets()
     */
    @Override
    public Insets getInsetableMarginInsets() {
        // Mac OS X reports a fixed 3 px horizontal margin; other platforms report none.
        if (BG_TSystem.MAC_OS_X) return new Insets(0,3,0,3);
        return null;
    }

    // ======================================================================
    // Borderless
    // ======================================================================

    /**
     * @see javax.swing.JComponent#getBaseline(int, int)
     */
    @Override
    public int getBaseline(int width, int height) {
        // With neither a border nor a viewport border, the view's baseline is used as is.
        if (getBorder() == null && getViewportBorder() == null) {
            return getViewport().getView().getBaseline(width, height);
        }
        else {
            Insets insets = null;
            // Border and viewport border insets are added side by side and removed from the size.
            // For example, width 100 and height 30 with total insets of 6 top, 6 bottom, 7 left
            // and 30 right give the view 63 by 18, and the result is the view's baseline plus 6.
            if (getBorder() != null) insets = getBorder().getBorderInsets(this);
            if (getViewportBorder() != null) {
                Insets insets2 = getViewportBorder().getBorderInsets(this);
                if (insets == null) insets = insets2;
                else {
                    insets.top += insets2.top;
                    insets.bottom += insets2.bottom;
                    insets.left += insets2.left;
                    insets.right += insets2.right;
                }
            }
            width = width - (insets.left + insets.right);
            height = height - (insets.top + insets.bottom);
            // Clamped so that a pane smaller than its insets passes zero rather than a negative
            // size.
            width = Math.max(0, width);
            height = Math.max(0, height);
            return getViewport().getView().getBaseline(width, height) + insets.top;

        }
    }

    /**
     * @see javax.swing.JComponent#getBaselineResizeBehavior()
     */
    @Override
    public BaselineResizeBehavior getBaselineResizeBehavior() {
        // Taken straight from the view; here and in getBaseline the viewport must hold a view.
        return getViewport().getView().getBaselineResizeBehavior();
    }

    // ======================================================================
    // Private methods
    // ======================================================================

    /**
     * Layouts the buttons
     */
    private void layoutButtons() {
        // Without buttons there is nothing to place.
        if (mButtons.isEmpty()) return;
        Insets insets = getInsets();
        // Starts just past the inner edge of the right inset, plus one gap, and moves right.
        // Example on Mac OS X with margin 3, gap 3 and buttons of 20 then 16 px: insets.right is
        // 4+3+23+19 = 49, so on width 200 x starts at 154; the 16 px button sits at 154, and the
        // 20 px one at 173, ending at 193.
        int x = getWidth()-insets.right;
        int y = insets.top;
        // Buttons take the inner height, between the top and bottom insets.
        int h = getHeight()-insets.top-insets.bottom;
        x += mButtonGap;
        // A visible vertical scroll bar pushes the buttons left by its width.
        if (getVerticalScrollBar() != null && getVerticalScrollBar().isVisible()) x -= getVerticalScrollBar().getWidth();
        // Walking backward puts the last button added leftmost, so the first one added ends up
        // rightmost.
        for (int index=mButtons.size()-1; index>=0; index--) {
            Component button = mButtons.get(index);
            if (button.isVisible() == false) continue;
            int bw = button.getPreferredSize().width;
            button.setBounds(x,y,bw,h);
            x += bw + mButtonGap;
        }
    }

    /**
     * Layouts the vertical scrollbar
     */
    private void layoutVerticalScrollBar() {
        if (getVerticalScrollBar() != null && getVerticalScrollBar().isVisible()) {
            // The shift only applies while this pane's own border is installed and painted.
            if ((getBorder() instanceof TextFieldBorder) == false) return;
            TextFieldBorder border = (TextFieldBorder)getBorder();
            if (border.isBorderPainted() == false) return;
            Rectangle bounds = getVerticalScrollBar().getBounds();
            // The bar moves right by the whole right inset, then back by 4 px on Mac OS X (where
            // it also grows 2 px above and 2 px below) or by the "TextField.margin" right inset
            // elsewhere. For example, on Mac OS X with margin right 3 and no buttons, the net
            // shift is 4+3-4 = 3 px.
            bounds.x += getBorder().getBorderInsets(this).right;
            if (BG_TSystem.MAC_OS_X) {
                bounds.x -= 4;
                bounds.y -= 2;
                bounds.height += 4;
            }
            else {
                Insets insets = UIManager.getInsets("TextField.margin");
                bounds.x -= insets.right;
            }
            getVerticalScrollBar().setBounds(bounds);
        }
    }

    // ======================================================================
    // TextFieldBorder
    // ======================================================================

    /**
     * TextField border
     *
     */
    private class TextFieldBorder implements Border {
        // Fields
        private Border     mDelegate;
        /**
         * Only affects painting and layoutVerticalScrollBar; the insets stay the same when it is
         * false.
         */
        private boolean    mBorderPainted = true;
        /**
         * Optional override of the computed insets; when it is set, neither the platform insets
         * nor mMargin are used.
         */
        private Insets     mBorderInsets;

        /**
         * Creates a textfield border
         */
        public TextFieldBorder() {
            if (BG_TTheme.VAQUA) {
                mDelegate = new EmptyBorder(0,0,0,0);
            }
            else {
                mDelegate = UIManager.getBorder("TextField.border");
            }
        }

        /**
         * @see javax.swing.border.Border#getBorderInsets(java.awt.Component)
         */
        @Override
        public Insets getBorderInsets(Component c) {
            Insets insets;
             if (mBorderInsets != null) {
                 // The override is cloned because the button widths are added to the returned
                 // object below; adding to the stored instance would make it grow on every call.
                 insets = (Insets)mBorderInsets.clone();
             }
             else {
                 if (BG_TSystem.MAC_OS_X) {
                     // Mac OS X uses a fixed 4 px frame and other systems use the delegate's
                     // insets; mMargin is added to either.
                     insets = new Insets(4,4,4,4);
                 }
                 else {
                     insets = mDelegate.getBorderInsets(c);
                 }
                 if (mMargin != null) {
                     insets.top   += mMargin.top;
                     insets.left += mMargin.left;
                     insets.bottom  += mMargin.bottom;
                     insets.right   += mMargin.right;
                 }
             }
            // Each visible button widens the right inset by its width plus the gap; no separate
            // text gap is added here.
            for (Component button : mButtons) {
                if (button.isVisible()) {
                    insets.right += button.getPreferredSize().width + mButtonGap;
                }
            }
            return insets;
        }

        /**
         * @see javax.swing.border.Border#isBorderOpaque()
         */
        @Override
        public boolean isBorderOpaque() {
            // Non-opaque on Mac OS X, matching setOpaque(false) on the pane.
            if (BG_TSystem.MAC_OS_X) return false;
            return mDelegate.isBorderOpaque();
        }

        /**
         * @see javax.swing.border.Border#paintBorder(java.awt.Component, java.awt.Graphics, int, int, int, int)
         */
        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            if (mBorderPainted == false) return;
            if (BG_TSystem.MAC_OS_X) {
                Component contents = c;
                // Fills and the delegate use the viewport's view when there is one, so the
                // background colour and the component given to the delegate are the view's.
                if (getViewport().getView() != null) contents = getViewport().getView();
                if (contents instanceof ComboBoxEditor) {
                    // For ComboBoxEditor views the frame moves up one pixel on the listed
                    // releases, and one more pixel on JRE8 for its listed releases, so y can go up
                    // by as much as 2.
                    if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD) {
                        y--;
                    }
                    if (BG_TSystem.JRE8) {
                        if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION|| BG_TSystem.MOUNTAIN_LION|| BG_TSystem.MAVERICKS) {
                            y--;
                        }
                    }
                    // At a scale factor of 2.0 the frame is drawn half a pixel up and to the left;
                    // the translate is undone right after so later painting is not offset.
                    if (BG_TSwingUtilities.getScaleFactor(g) == 2.0) {
                        g.setColor(contents.getBackground());
                        g.fillRect(x+4,y+4,width-8,height-9);
                        ((Graphics2D)g).translate(-0.5,-0.5);
                        mDelegate.paintBorder(contents,g,x+3,y+3,width-6,height-6);
                        ((Graphics2D)g).translate(+0.5,+0.5);
                    }
                    else {
                        // At normal scale the fill and the frame are one pixel narrower than for
                        // other views.
                        g.setColor(contents.getBackground());
                        g.fillRect(x+3,y+3,width-7,height-6);
                        mDelegate.paintBorder(contents,g,x+3,y+3,width-6-1,height-6);
                    }
                    g.setColor(contents.getBackground());
                    // A last fill 5 px in repaints the interior in the view's background over
                    // whatever the delegate drew there. For example, width 100 and height 30 fill
                    // 89 by 18 starting at (5, 5).
                    g.fillRect(x+5,y+5,width-12+1,height-12);
                }
                else {
                    // Other views get the background filled inside a 3 px inset (float coordinates
                    // 4.5 px in at a scale factor of 2.0), with the delegate frame drawn in that
                    // same 3 px inset.
                    if (BG_TSwingUtilities.getScaleFactor(g) == 2.0) {
                        g.setColor(contents.getBackground());
                        ((Graphics2D)g).fill(new Rectangle2D.Float(x+4.5f,y+4.5f,width-9,height-9));
                        mDelegate.paintBorder(contents,g,x+3,y+3,width-6,height-6);
                    }
                    else {
                        g.setColor(contents.getBackground());
                        g.fillRect(x+3,y+3,width-6,height-6);
                        mDelegate.paintBorder(contents,g,x+3,y+3,width-6,height-6);
                    }
                }
            }
            else {
                // Other platforms paint the delegate across the full bounds, with the pane itself
                // as the component.
                mDelegate.paintBorder(c,g,x,y,width,height);
            }
        }

        /**
         * Sets the border painted flag
         *
         * @param painted the painted flag
         */
        public void setBorderPainted(boolean painted) {
            // Only stored; the change shows at the next paint and the next
            // layoutVerticalScrollBar.
            mBorderPainted = painted;
        }

        /**
         * Sets the border insets
         *
         * @param insets the insets
         */
        public void setBorderInsets(Insets insets) {
            mBorderInsets = insets;
        }

        /**
         * Returns the painted state
         *
         * @return true if the border is painted
         */
        public boolean isBorderPainted() {
            return mBorderPainted;
        }
    }

    // ======================================================================
    // RepaintHandler
    // ======================================================================

    /**
     * Repaint handler
     *
     */
    private class RepaintHandler implements FocusListener, PropertyChangeListener {
        /**
         * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
         */
        @Override
        public void focusGained(FocusEvent e) {
            // Any exception raised while requesting the repaint is printed rather than passed on
            // to the focus event dispatch.
            try {
                update();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
         */
        @Override
        public void focusLost(FocusEvent e) {
            try {
                update();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
         */
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Only "enabled" changes of the view cause a repaint.
            if ("enabled".equals(event.getPropertyName())) {
                update();
            }
        }

        /**
         * Updates this editor
         */
        private void update() {
            // Repaints four 3 px strips along the edges of the pane, where the border is drawn,
            // instead of the whole pane.
            repaint(0, 0, getWidth(), 3);
            repaint(0, getHeight()-3, getWidth(), getHeight());
            repaint(0, 3, 3, getHeight()-3);
            repaint(getWidth() - 3, 3, getWidth(), getHeight() - 3);
        }
    }
}
