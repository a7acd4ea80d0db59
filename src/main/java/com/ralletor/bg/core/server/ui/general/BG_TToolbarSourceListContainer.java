/*
 * Gives a panel a height matching the toolbar height that BG_TToolbarContainer reports, with a
 * preferred width of 0. The height is updated whenever that container is resized or shown, and the
 * preferred size collapses to 0x0 when it is hidden. The panel is also passed to BG_TWindowDragger
 * and, for frames only, to BG_TWindowZoomer.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Objects;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class BG_TToolbarSourceListContainer extends JPanel
{
	private BG_TToolbarContainer mToolbarContainer;

	public BG_TToolbarSourceListContainer(Window window, BG_TToolbarContainer toolbarContainer)
	{
		// A null container fails here immediately rather than on the first resize.
		mToolbarContainer = Objects.requireNonNull(toolbarContainer);

		// A null layout means no layout manager positions any children of this panel.
		setLayout(null);
		setBorder(UIManager.getBorder("List.sourceListBackgroundPainter"));

		BG_TRepainter.repaintComponentOnWindowFocusChanges(this);
		// Sized once before the listener is added, so the panel is correct before the first event
		// arrives.
		updateSize();
		mToolbarContainer.addComponentListener(new ComponentHandler());

		new BG_TWindowDragger(window, this);

		if (window instanceof JFrame)
			new BG_TWindowZoomer((JFrame) window, this);
	}

	private void updateSize()
	{
		int y = mToolbarContainer.getToolbarHeight();
		Dimension size = new Dimension(0, y);
		setPreferredSize(size);
		setMaximumSize(size);
		revalidate();
	}

	private void pack()
	{
		// Only the preferred size is reset; the maximum keeps the last toolbar height.
		setPreferredSize(new Dimension(0, 0));
		revalidate();
	}

	private class ComponentHandler extends ComponentAdapter
	{
		@Override public void componentHidden(ComponentEvent e)
		{
			pack();
		}

		@Override public void componentMoved(ComponentEvent e)
		{
		}

		@Override public void componentResized(ComponentEvent e)
		{
			updateSize();
		}

		@Override public void componentShown(ComponentEvent e)
		{
			updateSize();
		}
	}
}
