/*
 * JLabel that on macOS draws its text bold in medium gray and elsewhere keeps the default look.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

public class BG_TSoftLabel extends JLabel {

	public BG_TSoftLabel() {
		this("");
	}


	public BG_TSoftLabel(String text) {
		super(text);

		if (BG_TSystem.MAC_OS_X) {
			setForeground(new Color(0x808080));
			setFont(getFont().deriveFont(Font.BOLD));
		}
	}

}
