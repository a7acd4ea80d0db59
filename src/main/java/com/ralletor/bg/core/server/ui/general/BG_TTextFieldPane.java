/*
 * Wraps a text component in a panel that draws a text-field style border around it and keeps a
 * strip on the right for extra button components. The text component fills the BorderLayout
 * center. TextFieldBorder widens its right inset by each visible button's preferred width plus
 * gaps, so the center shrinks, and layout() then places the buttons in that freed strip. Both the
 * inset sum and the placement read mButtons and mButtonGap, so changing either needs a
 * revalidation. On Mac OS X the panel is transparent and the border paints the text background
 * itself; elsewhere the panel copies the text component's background whenever its enabled state
 * changes.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * TextField pane
 *
 */
public class BG_TTextFieldPane extends JPanel implements BG_IInsetable {
    // ======================================================================
    // Fields
    // ======================================================================

    private JTextComponent     mTextField;
    /**
     * Buttons in insertion order. layout() puts the first one added at the far right and each
     * later one to its left, and TextFieldBorder.getBorderInsets sums the same list to size the
     * right inset.
     */
    private List<Component>    mButtons = new ArrayList<Component>();
    /**
     * Pixels before the rightmost button and between neighbouring buttons; it is counted once per
     * visible button in the right inset.
     */
    private int                mButtonGap = 3;
    /**
     * Extra space between the text and the leftmost button, added to the right inset only when at
     * least one button is visible.
     */
    private int                mButtonTextGap = 2;

    // ======================================================================
    // Ctors
    // ======================================================================

    /**
     * Creates a textfield pane
     *
     * @param textField the text field
     */
    public BG_TTextFieldPane(JTextComponent textField) {
        mTextField = textField;
        // The text component's own border is removed so that only the panel's TextFieldBorder
        // frames the text and the buttons together.
        mTextField.setBorder(BorderFactory.createEmptyBorder());
        setBorder(new TextFieldBorder());

        // On Mac OS X the panel stays transparent and the border fills in the text background;
        // focus and enabled changes repaint only the border strips through RepaintHandler.
        if (BG_TSystem.MAC_OS_X) {
            setOpaque(false);
            RepaintHandler handler = new RepaintHandler();
            textField.addFocusListener(handler);
            textField.addPropertyChangeListener(handler);
        }
        else {
            // Elsewhere the panel background follows the text component: it is copied now and
            // again on every "enabled" change.
            textField.addPropertyChangeListener("enabled",new EnabledHandler());
            setBackground(textField.getBackground());
        }

        // Only the text component takes part in BorderLayout; buttons are positioned by layout()
        // instead.
        setLayout(new BorderLayout());
        add(textField,BorderLayout.CENTER);
    }

    // ======================================================================
    // Methods
    // ======================================================================

    /**
     * Sets the button gap
     *
     * @param buttonGap the gap
     */
    public void setButtonGap(int buttonGap) {
        mButtonGap = buttonGap;
        // Revalidation is needed because the gap changes both the border's right inset and the
        // button positions.
        revalidate();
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
     * @param button the button to add
     */
    public void addButton(Component button) {
        // Duplicates are ignored, so a button counts at most once in the list and in the right
        // inset.
        if (mButtons.contains(button)) return;
        mButtons.add(button);
        LayoutManager layout = getLayout();
        // With a null layout manager during add, BorderLayout is never told about the button;
        // without a constraint it would take the CENTER slot and push out the text component. The
        // previous manager is put back right after.
        setLayout(null);
        add(button);
        setLayout(layout);
        // Revalidation recomputes the border insets so the text component shrinks to make room for
        // the button.
        revalidate();
    }

    /**
     * Removes a button
     *
     * @param button the button to remove
     */
    public void removeButton(Component button) {
        // Removing a button that was never added does nothing.
        if (mButtons.contains(button) == false) return;
        remove(button);
        mButtons.remove(button);
        revalidate();
    }

    /**
     * Returns the textfield
     *
     * @return the textfield
     */
    public JTextComponent getTextComponent() {
        return mTextField;
    }

    // ======================================================================
    // Interface
    // ======================================================================

    /**
     * @see java.awt.Container#layout()
     */
    @Override
    public void layout() {
        // BorderLayout first sizes the text component inside the border insets, which already
        // reserve the button strip; the buttons are then placed over that strip.
        super.layout();
        int rx = getWidth();
        // The start point skips only the delegate's right inset, not the button widths. Example on
        // Mac OS X with width 200 and gap 3: rx is 200-7-3=190, a 20 px button goes to x 170, rx
        // becomes 167, and a 16 px button goes to x 151.
        if (getBorder() instanceof TextFieldBorder) {
            Insets insets = ((TextFieldBorder)getBorder()).getDelegateBorderInsets(this);
            rx -= insets.right;
        }
        rx -= mButtonGap;
        for (Component button : mButtons) {
            // Hidden buttons take no space, matching getBorderInsets, which also skips them.
            if (button.isVisible() == false) continue;
            int bw = button.getPreferredSize().width;
            // Buttons span the full panel height, including the top and bottom border insets.
            button.setBounds(rx-bw,0,bw,getHeight());
            rx -= bw+mButtonGap;
        }
    }

    // ======================================================================
    // BG_IInsetable Interface
    // ======================================================================

    /**
     * @see com.ralletor.bg.core.server.ui.general.BG_IInsetable#getInsetableMarginInsets()
     */
    @Override
    public Insets getInsetableMarginInsets() {
        // Defers to the wrapped text component when it implements BG_IInsetable; otherwise there
        // is no margin and null is returned.
        if (mTextField instanceof BG_IInsetable) return ((BG_IInsetable)mTextField).getInsetableMarginInsets();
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
        // The text component's baseline is measured in the area left inside the border and shifted
        // down by the top inset. For example, height 30 on Mac OS X with 6 px top and bottom
        // insets asks for height 18 and adds 6. Sizes are clamped at zero so that a panel smaller
        // than its insets never passes a negative size.
        if (getBorder() != null) {
            Insets i = getBorder().getBorderInsets(this);
            width = width - (i.left + i.right);
            height = height - (i.top + i.bottom);
            width = Math.max(0, width);
            height = Math.max(0, height);
            return mTextField.getBaseline(width, height) + i.top;
        }
        return mTextField.getBaseline(width, height);
    }

    /**
     * @see javax.swing.JComponent#getBaselineResizeBehavior()
     */
    @Override
    public BaselineResizeBehavior getBaselineResizeBehavior() {
        // The resize behaviour comes unchanged from the text component, in line with getBaseline.
        return mTextField.getBaselineResizeBehavior();
    }

    // ======================================================================
    // TextFieldBorder
    // ======================================================================

    /**
     * TextField border class
     *
     */
    private class TextFieldBorder implements Border {
        /**
         * The look-and-feel text field border, or an empty border under VAQUA; it provides both
         * the painting and the base insets on non-Mac systems.
         */
        private Border       mDelegate;
        private boolean      mBorderPainted = true;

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
            // Starts from the delegate insets plus the margin, then widens the right side for the
            // buttons. Example on Mac OS X with gap 3, text gap 2 and visible buttons of 20 and 16
            // px: right is 7+23+19+2 = 51.
            Insets insets = getDelegateBorderInsets(c);
            boolean anyButton = false;
            for (Component button : mButtons) {
                if (button.isVisible()) {
                    anyButton = true;
                    insets.right += button.getPreferredSize().width + mButtonGap;
                }
            }
            if (anyButton) insets.right += mButtonTextGap;
            return insets;
        }

        /**
         * @see javax.swing.border.Border#isBorderOpaque()
         */
        @Override
        public boolean isBorderOpaque() {
            // On Mac OS X the border reports itself as non-opaque, consistent with
            // setOpaque(false) on the panel.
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
                Component textField = mTextField;
                boolean changed = false;
                // If the text component is read-only or disabled and its "Frame.active" client
                // property is FALSE, the property is set to TRUE for this paint only and reset
                // afterwards, so the delegate sees TRUE while it paints.
                Boolean oldValue = (Boolean) mTextField.getClientProperty("Frame.active");
                if (oldValue != null && oldValue.equals(Boolean.FALSE)) {
                    if (mTextField.isEditable() == false || mTextField.isEnabled() == false) {
                        mTextField.putClientProperty("Frame.active", Boolean.TRUE);
                        changed = true;
                    }
                }
                // At a scale factor of 2.0 the background fill uses half-pixel float coordinates
                // 4.5 px in from each edge; otherwise it is a whole-pixel fill 3 px in. This fill
                // supplies the text background, because the panel itself is not opaque.
                if (BG_TSwingUtilities.getScaleFactor(g) == 2.0) {
                    g.setColor(textField.getBackground());
                    ((Graphics2D)g).fill(new Rectangle2D.Float(x+4.5f,y+4.5f,width-9,height-9));
                }
                else {
                    g.setColor(textField.getBackground());
                    g.fillRect(x+3,y+3,width-6,height-6);
                }
                // The delegate receives the text component rather than the panel, so it paints
                // using the text component's state.
                mDelegate.paintBorder(textField,g,x,y,width,height);
                // Puts the original value back only if it was changed above.
                if (changed) mTextField.putClientProperty("Frame.active",oldValue);
            }
            else {
                mDelegate.paintBorder(c,g,x,y,width,height);
            }
        }

        /**
         * Returns the delegate border insets
         *
         * @param c the component
         * @return the insets
         */
        private Insets getDelegateBorderInsets(Component c) {
            Insets insets;
            if (BG_TSystem.MAC_OS_X) {
                // Fixed Mac OS X frame insets; the UIManager margin is not added on this path.
                insets = new Insets(6,7,6,7);
            }
            else {
                if (mBorderPainted) {
                    // On other systems the insets are the delegate's insets plus the look-and-feel
                    // "TextField.margin". For example, a 2 px border side and a 1 px margin give 3
                    // on that side.
                    insets = mDelegate.getBorderInsets(c);
                    Insets margin = UIManager.getInsets("TextField.margin");
                    insets.left   += margin.left;
                    insets.top    += margin.top;
                    insets.right  += margin.right;
                    insets.bottom += margin.bottom;
                }
                else {
                    // When painting is off, the border reserves no space of its own.
                    insets = new Insets(0,0,0,0);
                }
            }
            return insets;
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
            // Only "enabled" changes cause a repaint; all other property changes of the text
            // component are ignored.
            if ("enabled".equals(event.getPropertyName())) {
                update();
            }
        }

        /**
         * Updates this editor
         */
        private void update() {
            // Repaints four 3 px strips along the top, bottom, left and right edges, where the
            // border draws, instead of the whole panel.
            repaint(0, 0, getWidth(), 3);
            repaint(0, getHeight()-3, getWidth(), getHeight());
            repaint(0, 3, 3, getHeight()-3);
            repaint(getWidth() - 3, 3, getWidth(), getHeight() - 3);
        }
    }

    // ======================================================================
    // EnabledHandler
    // ======================================================================

    /**
     * Enabled handler
     *
     */
    private class EnabledHandler implements PropertyChangeListener {
        /**
         * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
         */
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Copies the text component's current background each time "enabled" changes.
            setBackground(mTextField.getBackground());
        }
    }
}
