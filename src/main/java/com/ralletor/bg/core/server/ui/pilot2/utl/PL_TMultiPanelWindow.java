/*
 * A desktop pane that, on its first init call, stacks its non-iconified internal frames top to
 * bottom across the full inner width.
 */
package com.ralletor.bg.core.server.ui.pilot2.utl;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

public class PL_TMultiPanelWindow extends JDesktopPane
{
	boolean iInited = false;

	public void add(PL_TInternalPanel panel)
	{
		super.add(panel);
	}

	public void init()
	{
		if (!iInited)
		{
			iInited = true;
			JInternalFrame frames[] = getAllFrames();
			Dimension size = getSize();
			Insets i = getInsets();
			int w = (int) size.getWidth() - i.left - i.right;
			int h = (int) size.getHeight() - i.top - i.bottom;
			// Iconified frames still count here, so with h 600 and 3 frames each share is 200.
			int hs = h / frames.length;
			int pos = 0;
			for (int n = 0; n < frames.length; n++)
			{
				JInternalFrame panel = frames[n];
				if (!panel.isIcon())
				{
					Insets inset = panel.getInsets();
					panel.setSize(w - inset.left - inset.right, hs - inset.top
							- inset.bottom);
					panel.setLocation(0, pos);
					// The next frame starts just below this one.
					pos += (hs - inset.top - inset.bottom);
				}
			}
			repaint();
		}
	}

}
