/*
 * Builds a one-row header strip: one right-aligned label per given string, in equal grid cells
 * with a gray rule below.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.MatteBorder;

class PS_TMVHeader extends JComponent {

	public PS_TMVHeader(ArrayList<String> pHeaders) {
		this(pHeaders, 20, -1);
	}

	public PS_TMVHeader(ArrayList<String> pHeaders, int pInterColHorizontalGap, int pPreferredWidth) {
		setBorder(new MatteBorder(0, 0, 1, 0, Color.GRAY));

		setLayout(new GridLayout(1, pHeaders.size(), pInterColHorizontalGap, 0));
		for (int i = 0; i < pHeaders.size(); ++i) {
			JLabel label = new JLabel(pHeaders.get(i));
			label.setHorizontalAlignment(JLabel.RIGHT);
			// A width of zero or less, as the -1 from the short constructor, keeps each label's
			// natural width.
			if (pPreferredWidth > 0) {
				Dimension labelPreferredSize = label.getPreferredSize();
				label.setPreferredSize(new Dimension(pPreferredWidth, labelPreferredSize.height));
			}
			add(label);
		}
	}
};
