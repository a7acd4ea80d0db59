/*
 * Shows a title label followed by a horizontal rule that fills the rest of the row.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class TitledSeparator extends JPanel {
	TitledSeparator(String aTitle) {
		setLayout(new GridBagLayout());
		GridBagConstraints args = new GridBagConstraints();
		iLabel = new JLabel(aTitle);
		add(iLabel, args);

		// The label was added with the default weight of 0, so the separator gets all the extra
		// width. The SOUTH anchor and 3-pixel bottom inset place the line near the label's lower
		// edge.
		args.weightx = 1.0;
		args.fill =  GridBagConstraints.HORIZONTAL;
		args.anchor = GridBagConstraints.SOUTH;
		args.insets = new Insets(0, 6, 3, 0);
		add(new JSeparator(), args);
	}
	
	void setTitle(String aTitle) {
		iLabel.setText(aTitle);
	}

	JLabel iLabel;
}
