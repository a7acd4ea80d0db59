/*
 * Bold channel label one point larger than the default font (12 becomes 13), with an optional
 * fixed preferred width.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;

class PS_TMVChannelLabel extends JLabel {
    public PS_TMVChannelLabel(final String text, int preferredWidth) {
        super(text);
        // A width of zero or less keeps the natural size; otherwise only the width is overridden
        // and the computed height is kept.
        if (preferredWidth > 0) {
            setPreferredSize(new Dimension(preferredWidth, getPreferredSize().height));
        }
        setFont(getFont().deriveFont(Font.BOLD, getFont().getSize() + 1));
    }
}
