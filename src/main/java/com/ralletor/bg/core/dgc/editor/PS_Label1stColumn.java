/*
 * A right-aligned label for a first column; a positive width fixes its minimum, preferred and
 * maximum size, with the height taken from a one-letter label.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Dimension;

import javax.swing.JLabel;

class PS_Label1stColumn extends JLabel
{
	public PS_Label1stColumn(int ilNumWidth)
	{
		JLabel ll = new JLabel("A");
		setHorizontalAlignment(JLabel.RIGHT);

		if (ilNumWidth > 0)
		{
			Dimension lMinMaxPrefDim = new Dimension(ilNumWidth, ll.getPreferredSize().height);
			setMinimumSize(lMinMaxPrefDim);
			setPreferredSize(lMinMaxPrefDim);
			setMaximumSize(lMinMaxPrefDim);
		}
	}
}
