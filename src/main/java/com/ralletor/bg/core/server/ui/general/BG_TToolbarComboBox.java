/*
 * On Mac OS X this combo box draws itself as a button: each paint copies the enabled state, bounds
 * and selected item's text and icon into a private button that is never added to the component
 * tree, paints that button, then draws an arrows icon near the right edge. On Mac the combo's own
 * border and children are not painted, so only that image is seen. Other platforms use the normal
 * combo painting. The maximum size always equals the preferred size.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;

/**
 * A combo box that is painted as a segmented textured button on Mac OS X.
 *
 */
public class BG_TToolbarComboBox<E> extends JComboBox<E> {
    // ===========================================================
    // Instance Variables
    // ===========================================================
    private JButton mButton;
    /**
     * Empty list passed only as the list argument to the renderer, so the renderer can build a
     * cell component outside a popup.
     */
    private JList<E> mList;
    private Icon mArrows;

    // ===========================================================
    // Constructor(s)
    // ===========================================================
    public BG_TToolbarComboBox() {
        super();

        // The button, list and arrows are created only on Mac; elsewhere they stay null, and each
        // method that uses them checks the same flag first.
        if (BG_TSystem.MAC_OS_X) {
            mButton = new JButton();
            mButton.putClientProperty("JButton.buttonType", "segmentedTextured");
            mButton.putClientProperty("JButton.segmentPosition", "only");
            mButton.setHorizontalAlignment(SwingConstants.LEFT);
            mList = new JList<>();
            mArrows = BG_TImageIcon.LoadImageFor("combobox_arrows");
        }
    }

    // ===========================================================
    // Instance Methods
    // ===========================================================
    @Override
    public Dimension getMaximumSize() {
        // Returning the preferred size keeps layouts from stretching the combo past its content.
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics pGraphics) {
        if (BG_TSystem.MAC_OS_X) {
            mButton.setEnabled(isEnabled());
            mButton.setBounds(this.getBounds());
            // The button's UI gets the same "Frame.active" value the combo has.
            mButton.putClientProperty("Frame.active", getClientProperty("Frame.active"));
            E o = (E) getSelectedItem();
            if (o != null) {
                // Renders the selected item with the combo's own renderer, not selected and
                // without focus, so the button shows the text and icon the list would show.
                Component c = getRenderer().getListCellRendererComponent(mList, o, getSelectedIndex(), false, false);
                if (c instanceof JLabel) {
                    JLabel label = (JLabel) c;
                    mButton.setText(label.getText());
                    mButton.setIcon(label.getIcon());
                } else {
                    mButton.setText(o.toString());
                    mButton.setIcon(null);
                }
            } else {
                // The button is reused on every paint, so text and icon must be cleared or the
                // previous selection would still show.
                mButton.setText("");
                mButton.setIcon(null);
            }
            mButton.paint(pGraphics);
            if (mArrows != null) {
                // For width 120, right inset 2, icon 7x10 and height 24: x = 120 - 2 - 7 - 10 =
                // 101 and y = (24 - 10) / 2 = 7.
                int x = getWidth() - getInsets().right - mArrows.getIconWidth() - 10;
                int y = (getHeight() - mArrows.getIconHeight()) / 2;
                mArrows.paintIcon(this, pGraphics, x, y);
            }
        } else {
            super.paintComponent(pGraphics);
        }
    }

    @Override
    protected void paintBorder(Graphics pGraphics) {
        if (!BG_TSystem.MAC_OS_X) {
            super.paintBorder(pGraphics);
        }
    }

    @Override
    protected void paintChildren(Graphics pGraphics) {
        // Skipping children keeps the combo's default arrow button and editor from drawing over
        // the button image.
        if (!BG_TSystem.MAC_OS_X) {
            super.paintChildren(pGraphics);
        }
    }
}
