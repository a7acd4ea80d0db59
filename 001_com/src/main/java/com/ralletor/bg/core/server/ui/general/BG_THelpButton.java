/*
 * Gives a help button two looks: on Mac OS X it asks for the native help button type and shifts
 * its painting up by a per-release offset, and elsewhere it shows a flat, borderless, unfocusable
 * icon with a hand cursor.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Cursor;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JButton;

public class BG_THelpButton extends JButton
{
	// vertical shift applied when painting the native help button
	private int mVerticalOffset = 0;
	
	public BG_THelpButton()
	{
		super();
		
		if (BG_TSystem.MAC_OS_X)
		{
			putClientProperty("JButton.buttonType", "help");
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
				mVerticalOffset = -1;
			else if (BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN)
				mVerticalOffset = 0;
			else
				mVerticalOffset = -2;
		}
		else
		{
			setIcon(BG_TImageIcon.LoadImageFor("help-button"));
			setBorderPainted(false);
			setContentAreaFilled(false);
			setBorder(BorderFactory.createEmptyBorder());
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setFocusable(false);
		}
	}

	/**
	 * The graphics are shifted only while this button paints and shifted back afterwards, so the
	 * offset does not carry into later painting with the same Graphics.
	 */
	public void paint(Graphics g)
	{
		if (mVerticalOffset != 0)
			g.translate(0, mVerticalOffset);
		
		super.paint(g);
		
		if (mVerticalOffset != 0)
			g.translate(0, -mVerticalOffset);
	}
}
