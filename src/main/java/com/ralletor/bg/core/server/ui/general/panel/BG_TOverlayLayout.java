package com.ralletor.bg.core.server.ui.general.panel;

import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_ILayoutManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

/**
 * A LayoutManager that makes the components of a container lay out exactly on top of
 * each other.
 */
public class BG_TOverlayLayout implements LayoutManager2, BG_ILayoutManager
{
	private static class SizeRequirement
	{
		public Dimension minimumSize;

		public Dimension preferredSize;

		public Dimension maximumSize;

		public Insets insetableMarginInsets;
	}

	/** Whether the size requirements of each component should be cached. */
	private boolean mCacheSizeRequirements = false;

	/** Whether the layout should be allowed to shrink its size. */
	private boolean mShrinkingAllowed = true;

	/** The cached size requirement of each component. */
	private List<SizeRequirement> mSizeRequirements = new ArrayList<SizeRequirement>();
	
	/** The cached complete size requirement of the overlay container. */
	private SizeRequirement mMaximumRequirement;

	/**
	 * Construct a new BG_TOverlayLayout.
	 */
	public BG_TOverlayLayout()
	{
		this(true);
	}

	/**
	 * @param shrink Whether the layout should be allowed to shrink its size.
	 */
	public BG_TOverlayLayout(boolean shrink)
	{
		mShrinkingAllowed = shrink;
	}

	/**
	 * @param shrink Whether the layout should be allowed to shrink its size.
	 */
	public void setShrinkingAllowed(boolean shrink)
	{
		mShrinkingAllowed = shrink;
		// Invalidating here lets a switch back to shrinking drop the retained sizes.
		invalidateLayout();
	}

	/**
	 * @param cacheRequirements whether the size requirements of each component
	 * should be cached
	 */
	public void setCacheSizeRequirements(boolean cacheRequirements)
	{
		mCacheSizeRequirements = cacheRequirements;
	}

	public Insets getInsetableMarginInsets(Container target)
	{
		if (target.getComponentCount() == 0)
			return null;

		updateSizeRequirements(target);
		// The largest left and right margins over all children, or null if none reports any.
		return mMaximumRequirement.insetableMarginInsets;
	}

	public int getBaseline(Container target, int w, int h)
	{
		// Overlaid children provide no baseline.
		return -1;
	}

	public void addLayoutComponent(String constraints, Component comp)
	{
		addLayoutComponent(comp, constraints);
	}

	/**
	 * Constraints are ignored, and every child shares the same area.
	 */
	public void addLayoutComponent(Component comp, Object constraints)
	{
		// Not used by this class.
	}

	public void removeLayoutComponent(Component comp)
	{
		// Not used by this class.
	}

	public Dimension minimumLayoutSize(Container target)
	{
		synchronized (target.getTreeLock())
		{
			updateSizeRequirements(target);
			Dimension minimumSize = new Dimension(mMaximumRequirement.minimumSize);
			Insets insets = target.getInsets();
			minimumSize.width = add(minimumSize.width, insets.left, insets.right);
			minimumSize.height = add(minimumSize.height, insets.top, insets.bottom);
			return minimumSize;
		}
	}

	public Dimension preferredLayoutSize(Container target)
	{
		synchronized (target.getTreeLock())
		{
			updateSizeRequirements(target);
			Dimension preferredSize = new Dimension(mMaximumRequirement.preferredSize);
			Insets insets = target.getInsets();
			preferredSize.width = add(preferredSize.width, insets.left, insets.right);
			preferredSize.height = add(preferredSize.height, insets.top, insets.bottom);
			return preferredSize;
		}
	}

	public Dimension maximumLayoutSize(Container target)
	{
		synchronized (target.getTreeLock())
		{
			updateSizeRequirements(target);
			Dimension maximumSize = new Dimension(mMaximumRequirement.maximumSize);
			Insets insets = target.getInsets();
			maximumSize.width = add(maximumSize.width, insets.left, insets.right);
			maximumSize.height = add(maximumSize.height, insets.top, insets.bottom);
			return maximumSize;
		}
	}

	public void layoutContainer(Container target)
	{
		synchronized (target.getTreeLock())
		{
			// Return immediately if there are no components
			if (target.getComponentCount() == 0)
				return;

			updateSizeRequirements(target);
			Insets insets = target.getInsets();
			int baseline = insets.top;
			int height = target.getHeight() - insets.bottom;
			int xPos = insets.left;
			int xSpace = target.getWidth() - insets.right - xPos;
			int availableSpaceHeight = height - baseline;

			// Assign each component its horizontal and vertical position
			Component[] comps = target.getComponents();
			for (int i = 0; i < comps.length; i++)
			{
				SizeRequirement r = mSizeRequirements.get(i);
				Component comp = comps[i];

				int childWidth;
				// Preferred height, capped at the available height but never below the minimum, so
				// a child may extend past the bottom inset.
				int childHeight = Math.max(r.minimumSize.height, Math.min(availableSpaceHeight, r.preferredSize.height));

				// Capped by the child's maximum, and a narrower child is centered: 200 pixels of
				// space and a maximum of 120 start it 40 in.
				childWidth = Math.min(xSpace, r.maximumSize.width);
				int childXPos = xPos;

				//center the child
				if (childWidth < xSpace)
					childXPos += ((xSpace - childWidth) / 2);
				else if (mMaximumRequirement.insetableMarginInsets != null)
				{
					int left = 0, right = 0;
					if (r.insetableMarginInsets != null)
					{
						left = r.insetableMarginInsets.left;
						right = r.insetableMarginInsets.right;
					}

					int dLeft = mMaximumRequirement.insetableMarginInsets.left - left;
					int dRight = mMaximumRequirement.insetableMarginInsets.right - right;

					childXPos += dLeft;
					childWidth -= dLeft + dRight;
				}

				// Every child starts at the top inset, and all children overlap in the same area.
				comp.setBounds(childXPos, baseline, childWidth, childHeight);
			}
		}
	}

	public float getLayoutAlignmentX(Container target)
	{
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target)
	{
		return 0.5f;
	}

	public void invalidateLayout(Container target)
	{
		invalidateLayout();
	}

	/**
	 * When shrinking is disallowed, the overall requirement survives invalidation so it can serve
	 * as that floor.
	 */
	private void invalidateLayout()
	{
		mSizeRequirements.clear();
		if (mShrinkingAllowed)
			mMaximumRequirement = null;
	}

	/**
	 * Recomputes the size requirements for the children and the container.
	 *
	 * @param pTarget the container hosting the children
	 */
	private void updateSizeRequirements(Container pTarget)
	{
		if (!mCacheSizeRequirements)
			invalidateLayout();

		// An empty list means stale. Without children this recomputes every time.
		if (!mSizeRequirements.isEmpty())
			return;

		for (Component child: pTarget.getComponents())
		{
			SizeRequirement r = new SizeRequirement();

			//Set all base requirements
			r.minimumSize = child.getMinimumSize();
			r.preferredSize = child.getPreferredSize();
			r.maximumSize = child.getMaximumSize();

			//Set extended (non-standard) requriements
			if (child instanceof BG_IInsetable)
				r.insetableMarginInsets = ((BG_IInsetable) child).getInsetableMarginInsets();

			mSizeRequirements.add(r);
		}

		// Summarize all size requirements
		Dimension minimumSize = new Dimension(0, 0);
		Dimension preferredSize = new Dimension(0, 0);
		Dimension maximumSize = new Dimension(0, 0);
		Insets insets = null;
		// Children overlap, so each dimension is the largest over all children rather than a sum.
		for (SizeRequirement req: mSizeRequirements)
		{
			//
			// Do the standard adjustments
			//
			minimumSize.height = Math.max(minimumSize.height, req.minimumSize.height);
			preferredSize.height = Math.max(preferredSize.height, req.preferredSize.height);
			maximumSize.height = Math.max(maximumSize.height, req.maximumSize.height);

			//Get the widest minimum width and preferred width size
			minimumSize.width = Math.max(minimumSize.width, req.minimumSize.width);
			preferredSize.width = Math.max(preferredSize.width, req.preferredSize.width);

			//Get the widest maximum width
			maximumSize.width = Math.max(maximumSize.width, req.maximumSize.width);

			//
			// Do the extended (non-standard) adjustments
			//
			if (req.insetableMarginInsets != null)
			{
				if (insets == null)
					insets = new Insets(0, 0, 0, 0);

				//Get the biggest insetable margins
				insets.left = Math.max(insets.left, req.insetableMarginInsets.left);
				insets.right = Math.max(insets.right, req.insetableMarginInsets.right);
			}
		}

		//Shrinking disallowed: never go below the previously computed overall sizes
		if (!mShrinkingAllowed && mMaximumRequirement != null)
		{
			minimumSize.height = Math.max(minimumSize.height, mMaximumRequirement.minimumSize.height);
			preferredSize.height = Math.max(preferredSize.height, mMaximumRequirement.preferredSize.height);
			maximumSize.height = Math.max(maximumSize.height, mMaximumRequirement.maximumSize.height);

			minimumSize.width = Math.max(minimumSize.width, mMaximumRequirement.minimumSize.width);
			preferredSize.width = Math.max(preferredSize.width, mMaximumRequirement.preferredSize.width);
			maximumSize.width = Math.max(maximumSize.width, mMaximumRequirement.maximumSize.width);
		}

		//
		// Save the maximum overall values
		//
		mMaximumRequirement = new SizeRequirement();
		mMaximumRequirement.minimumSize = minimumSize;
		mMaximumRequirement.preferredSize = preferredSize;
		mMaximumRequirement.maximumSize = maximumSize;
		mMaximumRequirement.insetableMarginInsets = insets;
	}

	/**
	 * Adds the given values, with overflow protection.  For tight
	 * loops.
	 *
	 * @param pValues the values to add
	 * @return the sum of the values; if the sum would have overflowed,
	 * <code>Integer.MAX_VALUE</code> is returned
	 */
	private static int add(int... pValues)
	{
		long result = 0L;
		for (int val: pValues)
			result += (long) val;

		// Summed as long and clamped, so large maxima plus insets stay at Integer.MAX_VALUE
		// instead of wrapping.
		return (int) Math.min(result, (long) Integer.MAX_VALUE);
	}
}
