/*
 * A panel that lays its children out in a row under a one-pixel grey top line.
 * createHorizontalGlue returns a filler painted by BG_TSegmentedGradientButtonUI. The filler's
 * unbounded maximum size lets BoxLayout give it the leftover width.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

public class BG_TSegmentedGradientBox extends JPanel
{
	private static class Filler extends JButton {
		/**
		 * The UI is set here rather than in a constructor so a look-and-feel change still uses the
		 * segmented gradient painter.
		 */
		@Override
		public void updateUI() {
			setUI(new BG_TSegmentedGradientButtonUI());
		}
		@Override
		public Dimension getMaximumSize() {
			return( new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE) );
		}
	}

	public static Component createHorizontalGlue()
	{
		return( new Filler() );
	}

	public BG_TSegmentedGradientBox()
	{
		setBorder(new MatteBorder(1, 0, 0, 0, new Color(0xca, 0xca, 0xca)));
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
	}
}
