/*
 * Gray label in an 18-point bold font, styled the same way as the used-curve label.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

class PS_TMVChannelNameTol extends JLabel {
    public PS_TMVChannelNameTol(String text) {
        super(text);
        setFont(getFont().deriveFont(Font.BOLD, 18));
        setForeground(Color.GRAY);
    }

}
