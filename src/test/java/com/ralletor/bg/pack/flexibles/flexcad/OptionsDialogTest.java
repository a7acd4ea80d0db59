package com.ralletor.bg.pack.flexibles.flexcad;

import static org.junit.Assert.assertEquals;

import java.awt.Font;
import java.awt.FontMetrics;

import org.junit.Test;

/**
 * The wrapping of the CAD editor's dialog texts.
 */
public class OptionsDialogTest
{
	/** 1 wide per character, 9 for a W */
	@SuppressWarnings("serial")
	private static final FontMetrics sMetrics = new FontMetrics(new Font(Font.DIALOG, Font.PLAIN, 12))
	{
		@Override
		public int stringWidth(String aText)
		{
			int w = 0;
			for (char c : aText.toCharArray())
			{
				w += c == 'W' ? 9 : 1;
			}
			return w;
		}
	};

	@Test
	public void wrapsATextEndingInASpaceOnAnOverlongLine()
	{
		// "a bW" breaks after "a"; the line " bW" up to the final space is still too wide
		assertEquals("a<br> bW<br> ", OptionsDialog.WrapToHTML("a bW ", 10, sMetrics, false));
	}
}
