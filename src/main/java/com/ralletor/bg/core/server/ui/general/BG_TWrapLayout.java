package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A layout manager similar to FlowLayout, but it is extended to account for the available
 * width such that the wrapping will do the best job with resizing.
 * 
 */
@SuppressWarnings("serial")
public class BG_TWrapLayout extends FlowLayout
{
	/**
	 * Creates a new flow layout manager. 
	 * The horizontal and vertical gaps are set to 5 units. 
	 */
	public BG_TWrapLayout()
	{
		super();
	}

	public BG_TWrapLayout(int align)
	{
		super(align);
	}

	public BG_TWrapLayout(int align, int hgap, int vgap)
	{
		super(align, hgap, vgap);
	}

	@Override
	public Dimension preferredLayoutSize(Container target)
	{
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target)
	{
		Dimension minimum = layoutSize(target, false);
		// The minimum is reduced by hgap+1 so that it stays narrower than the preferred width.
		// Example: hgap 5 gives 6 pixels less.
		minimum.width -= (getHgap() + 1);
		return minimum;
	}

	private Dimension layoutSize(Container target, boolean preferred)
	{
		// The tree lock keeps the component list and sizes stable while they are read.
		synchronized (target.getTreeLock())
		{
			// Each row must fit with the width allocated to the containter.
			// When the container width = 0, the preferred width of the container
			// has not yet been calculated so lets ask for the maximum.

			int targetWidth = target.getSize().width;

			// A width of 0 means there has been no layout yet. MAX_VALUE keeps everything on one
			// row, and subtracting insets from it cannot overflow.
			if(targetWidth == 0)
				targetWidth = Integer.MAX_VALUE;

			int hgap = getHgap();
			int vgap = getVgap();
			Insets insets = target.getInsets();
			// The gap is counted on both sides. Example: width 200, zero insets and hgap 5 give
			// maxWidth 190. Components of 80, 80 and 80 fill a row of 80+5+80=165, and the third
			// one wraps because 165+80 exceeds 190.
			int horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
			int maxWidth = targetWidth - horizontalInsetsAndGap;

			// Fit components into the allowed width

			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;

			int nmembers = target.getComponentCount();

			for (int i = 0; i < nmembers; i++)
			{
				Component m = target.getComponent(i);

				if(m.isVisible())
				{
					Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();

					// Can't add the component to current row. Start a new row.

					if(rowWidth + d.width > maxWidth)
					{
						addRow(dim, rowWidth, rowHeight);
						rowWidth = 0;
						rowHeight = 0;
					}

					// Add a horizontal gap for all components after the first

					if(rowWidth != 0)
					{
						rowWidth += hgap;
					}

					rowWidth += d.width;
					rowHeight = Math.max(rowHeight, d.height);
				}
			}

			// The last row is added after the loop. With no visible components the size is just
			// insets plus gaps.
			addRow(dim, rowWidth, rowHeight);

			dim.width += horizontalInsetsAndGap;
			dim.height += insets.top + insets.bottom + vgap * 2;

			// When inside a scroll pane we need to make sure the preferred size
			// is less than the size of the target containter so shrinking the
			// container size works correctly. Removing the horizontal gap is an
			// easy way to do this.

			Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);

			// The shrink is applied only once the target has been validated.
			if(scrollPane != null && target.isValid())
			{
				dim.width -= (hgap + 1);
			}

			return dim;
		}
	}

	/*
	 * A new row has been completed. Use the dimensions of this row to update the preferred size for the container.
	 * 
	 * @param dim update the width and height when appropriate
	 * 
	 * @param rowWidth the width of the row to add
	 * 
	 * @param rowHeight the height of the row to add
	 */
	private void addRow(Dimension dim, int rowWidth, int rowHeight)
	{
		dim.width = Math.max(dim.width, rowWidth);

		// vgap goes only between rows, never above the first one.
		if(dim.height > 0)
		{
			dim.height += getVgap();
		}

		dim.height += rowHeight;
	}
}
