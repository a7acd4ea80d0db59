/*
 * Matches two components' preferred widths or heights by raising the smaller to the larger and
 * keeping the other dimension; on a tie the first is reset to the same value.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import java.awt.Dimension;

import javax.swing.JComponent;

public class T2K_TUITools
{

	static void sameWidth (JComponent c1, JComponent c2)
	{
		Dimension d1, d2;
		d1 = c1.getPreferredSize();
		d2 = c2.getPreferredSize();
		// Example: widths 80 and 120 give c1 a preferred width of 120 with its height unchanged.
		if (d1.width > d2.width)
			c2.setPreferredSize(new Dimension(d1.width, d2.height));
		else
			c1.setPreferredSize(new Dimension(d2.width, d1.height));
	}


	static void sameHeight (JComponent c1, JComponent c2)
	{
		Dimension d1, d2;
		d1 = c1.getPreferredSize();
		d2 = c2.getPreferredSize();
		if (d1.height > d2.height)
			c2.setPreferredSize(new Dimension(d2.width, d1.height));
		else
			c1.setPreferredSize(new Dimension(d1.width, d2.height));
	}
}
