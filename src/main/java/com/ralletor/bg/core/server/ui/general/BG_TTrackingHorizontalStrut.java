/*
 * Acts as an invisible spacer 1 pixel high whose width follows another component. The width is
 * that component's width plus a fixed extra while the component is visible and inside a window,
 * and just the extra otherwise. For example, a 120-pixel component with an extra of 10 gives 130.
 * Resize, show and hide events, and the component being added to or removed from a parent chain,
 * all trigger recalculation.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class BG_TTrackingHorizontalStrut extends JComponent
{
	private JComponent mComponent;
	private int mAdditionalWidth;

	public BG_TTrackingHorizontalStrut(JComponent component, int additionalWidth)
	{
		super();

		mComponent = component;
		mAdditionalWidth = additionalWidth;
		updateSize();
		mComponent.addComponentListener(new ComponentHandler());
		mComponent.addAncestorListener(new AncestorHandler());
	}

	private void updateSize()
	{
		Dimension size;

		// A component that is hidden or not in a window contributes no width, because its size may
		// be stale.
		if ((mComponent.isVisible()) && (SwingUtilities.getWindowAncestor(mComponent) != null)) size = new Dimension(mComponent.getSize().width + mAdditionalWidth, 1);
		else size = new Dimension(mAdditionalWidth, 1);

		setPreferredSize(size);
		setMaximumSize(size);
		revalidate();
	}

	private void pack()
	{
		// Only the preferred size shrinks; the maximum size is left as it was.
		setPreferredSize(new Dimension(mAdditionalWidth, 1));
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

	private class AncestorHandler implements AncestorListener
	{
		@Override public void ancestorAdded(AncestorEvent e)
		{
			updateSize();
		}

		@Override public void ancestorMoved(AncestorEvent e) { }

		@Override public void ancestorRemoved(AncestorEvent e)
		{
			pack();
		}
	}
}
