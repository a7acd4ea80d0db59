package com.ralletor.bg.core.server.ui.general.panel;

import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_ILayoutManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A LayoutManager that makes the components of a BG_TLineBox lay out horizontally in a single
 * row. The arrangement is similar to the algorithm used by BoxLayout,
 * and the baseline calculations are similar to GroupLayout.
 *
 * @see BG_TLineBox
 */
public class BG_TLineBoxLayout implements LayoutManager2, BG_ILayoutManager
{
	/**
	 * Signifies that the component's maximum size is equal to its preferred
	 * size, allowing no horizontal or vertical stretching.
	 *
	 * @see BG_TLineBox
	 */
	public static final String NONE = "None";

	/**
	 * Signifies that the component's maximum size allows horizontal stretching,
	 * but no vertical stretching.
	 *
	 * @see BG_TLineBox
	 */
	public static final String HORIZONTAL = "Horizontal";

	/**
	 * Signifies that the component's maximum size allows vertical stretching,
	 * but no horizontal stretching.
	 *
	 * @see BG_TLineBox
	 */
	public static final String VERTICAL = "Vertical";

	/**
	 * Signifies that the component's maximum size allows both horizontal and
	 * vertical stretching.
	 *
	 * @see BG_TLineBox
	 */
	public static final String BOTH = "Both";

	/**
	 * A hidden component takes no width and no gap, but its height and baseline still count toward
	 * the row.
	 */
	public static final int HIDE_MODE_HEIGHT_NO_GAP = 0;
	
	/**
	 * A hidden component contributes nothing: no width, height or baseline.
	 */
	public static final int HIDE_MODE_IGNORE = 1;

	/**
	 * Requirement of one child, or of the whole row in mSummedRequirement. Child widths include
	 * the preceding gap. A negative baseline means none, with ascent and descent 0.
	 */
	private static class SizeRequirement
	{
		public Dimension minimumSize;

		public Dimension preferredSize;

		public Dimension maximumSize;
		
		public int baseline;

		public int ascent;

		public int descent;

		public Object constraint;
	}
	
	/** Whether the size requirements of each component should be cached. */
	private boolean mCacheSizeRequirements = false;

	/** The constraints of each component. */
	private Map<Component, Object> mConstraints = new HashMap<Component, Object>();

	/** The cached size requirement of each component. */
	private List<SizeRequirement> mSizeRequirements = new ArrayList<SizeRequirement>();
	
	/** The cached complete size requirement of the line box. */
	private SizeRequirement mSummedRequirement;
	
	/** The number of pixels between components. */
	private int mGap;
	
	/** The hide mode (one of HIDE_MODE_HEIGHT_NO_GAP or HIDE_MODE_IGNORE) */
	private int mHideMode;

	/**
	 * Construct a new BG_TLineBoxLayout.
	 */
	public BG_TLineBoxLayout()
	{
		this(0);
	}

	/**
	 * Construct a new BG_TLineBoxLayout with the specified number of pixels
	 * between each component.
	 *
	 * @param pGap the number of pixels between each component
	 */
	public BG_TLineBoxLayout(int pGap)
	{
		mGap = pGap;
		mHideMode = HIDE_MODE_HEIGHT_NO_GAP;
	}

	/**
	 * @param cacheRequirements whether the size requirements of each component
	 * should be cached
	 */
	public void setCacheSizeRequirements(boolean cacheRequirements)
	{
		mCacheSizeRequirements = cacheRequirements;
	}
	
	/**
	 * @param pHideMode how hiding a component affects the lineboxes size
	 */
	public void setHideMode(int pHideMode)
	{
		mHideMode = pHideMode;
	}
	
	/**
	 * @param pGap the number of pixels between each component
	 */
	public void setGap(int pGap)
	{
		if (mGap == pGap)
			return;

		mGap = pGap;
		// Gaps are baked into the cached widths, so those must be recomputed.
		invalidateLayout();
	}

	/**
	 * @return the number of pixels between each component
	 */
	public int getGap()
	{
		return mGap;
	}

	/**
	 * The left margin comes from the first visible child and the right margin from the last, each
	 * only if it is BG_IInsetable and reports insets; top and bottom stay 0. Returns null when
	 * there are no children or neither end contributes.
	 */
	public Insets getInsetableMarginInsets(Container target)
	{
		Component[] comps = target.getComponents();
		if (comps.length == 0)
			return null;

		Insets insets = null;
		
		Component comp = null;
		for (Component c : comps)
		{
			if (c == null || !c.isVisible())
				continue;
			
			comp = c;
			break;
		}
		if (comp instanceof BG_IInsetable)
		{
		    Insets ins = ((BG_IInsetable) comp).getInsetableMarginInsets();
		    if (ins != null)
		    {
				if (insets == null)
					insets = new Insets(0, 0, 0, 0);

				insets.left = ins.left;
			}
		}

		comp = null;
		for (int i = comps.length - 1; i >= 0; i--)
		{
			if (comps[i] == null || !comps[i].isVisible())
				continue;
			
			comp = comps[i];
			break;
		}
		if (comp instanceof BG_IInsetable)
		{
		    Insets ins = ((BG_IInsetable) comp).getInsetableMarginInsets();
		    if (ins != null)
		    {
				if (insets == null)
					insets = new Insets(0, 0, 0, 0);

				insets.right = ins.right;
			}
		}

		return insets;
	}

	public int getBaseline(Container target, int w, int h)
	{
		updateSizeRequirements(target);
		if (mSummedRequirement.baseline < 0)
			return -1;
		return target.getInsets().top + mSummedRequirement.baseline;
	}

	public void addLayoutComponent(String pConstraint, Component pComp)
	{
		addLayoutComponent(pComp, pConstraint);
	}

	public void addLayoutComponent(Component comp, Object constraints)
	{
		mConstraints.put(comp, constraints);
	}

	public void removeLayoutComponent(Component comp)
	{
		mConstraints.remove(comp);
	}

	public Dimension minimumLayoutSize(Container target)
	{
		synchronized (target.getTreeLock())
		{
			updateSizeRequirements(target);
			Dimension minimumSize = new Dimension(mSummedRequirement.minimumSize);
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
			Dimension preferredSize = new Dimension(mSummedRequirement.preferredSize);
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
			Dimension maximumSize = new Dimension(mSummedRequirement.maximumSize);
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
			int availableSpace = target.getWidth() - insets.right - xPos;
			int availableSpaceHeight = height - baseline;
			int adjustableComps = 0;
			int availableDecrement = 0;

			// Find out whether we are getting to much or too few space
			int totalDiff = availableSpace - mSummedRequirement.preferredSize.width;
			if (totalDiff > 0)
			{
				// Only children whose maximum exceeds their preferred width can take extra space.
				for (SizeRequirement r: mSizeRequirements)
					if (r.maximumSize.width > r.preferredSize.width)
						adjustableComps++;
			}
			else if (totalDiff < 0)
			{
				// Count the shrinkable children and the total width they can give up.
				for (SizeRequirement r: mSizeRequirements)
				{
					if (r.minimumSize.width < r.preferredSize.width)
					{
						adjustableComps++;
						availableDecrement += r.preferredSize.width - r.minimumSize.width;
					}
				}
			}
			// No child can absorb the difference, so every child keeps its preferred width and the
			// row overruns or leaves space on the right.
			if (adjustableComps == 0)
				totalDiff = 0;

			// Assign each component its horizontal and vertical position
			boolean first = true;
			Component[] comps = target.getComponents();
			for (int i = 0; i < comps.length; i++)
			{
				SizeRequirement r = mSizeRequirements.get(i);
				Component comp = comps[i];

				// Vertically stretchable children start at the top inset. Baseline children are
				// shifted so their baselines line up with the row's: summed ascent 14 and own
				// ascent 10 put the child 4 below the top inset. The rest are centered in the
				// available height.
				if (BOTH.equals(r.constraint) || VERTICAL.equals(r.constraint))
					baseline = insets.top;
				else if (r.baseline >= 0)
					baseline = insets.top + mSummedRequirement.ascent - r.ascent;
				else
					baseline = insets.top + (availableSpaceHeight - r.preferredSize.height) / 2;

				int width = r.preferredSize.width;

				if (totalDiff > 0 && r.maximumSize.width > r.preferredSize.width)
				{
					// This component isn't maxed yet
					int diff = (totalDiff + adjustableComps - 1) / adjustableComps;
					width = Math.min(width + diff, r.maximumSize.width);
					int diff2 = width - r.preferredSize.width;
					totalDiff -= diff2;
					adjustableComps--;
				}
				else if (totalDiff < 0 && r.minimumSize.width < r.preferredSize.width)
				{
					// This component isn't minned yet
					int diff = 0;
					if (availableDecrement > 0)
						diff = (-totalDiff * (r.preferredSize.width - r.minimumSize.width) + availableDecrement - 1) / availableDecrement;
					// The last shrinkable child takes the whole remaining shortfall so rounding
					// leaves no excess. The clamp below still stops it at its minimum.
					if (adjustableComps == 1)
						diff = -totalDiff;
					width = Math.max(width - diff, r.minimumSize.width);
					int diff2 = width - r.preferredSize.width;
					totalDiff -= diff2;
					availableDecrement -= r.preferredSize.width - r.minimumSize.width;
					adjustableComps--;
				}

				int height2;
				if (VERTICAL.equals(r.constraint) || BOTH.equals(r.constraint))
					height2 = availableSpaceHeight;
				else
					height2 = Math.min(availableSpaceHeight, r.preferredSize.height);

				// Leave some room between components; caution when the width
				// is reduced to zero.
				int hgap = mGap;
				// The gap was reserved inside this child's width by updateSizeRequirements and is
				// carved out here. No gap is taken before the first child with a positive width,
				// nor from zero-width children.
				if (first || (width <= 0))
					hgap = 0;

				comp.setBounds(xPos + hgap, baseline, width - hgap, height2);
				if (width > 0)
					first = false;

				// Advance by the full width, gap included, so the next child starts after its own
				// gap.
				xPos += width;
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

	private void invalidateLayout()
	{
		mSizeRequirements.clear();
		mSummedRequirement = null;
	}

	/**
	 * Recomputes the alignment and size requirements for the children
	 * and the container.
	 *
	 * @param pTarget the container hosting the children
	 */
	private void updateSizeRequirements(Container pTarget)
	{
		// Without caching, every size query and layout recomputes from the children.
		if (!mCacheSizeRequirements)
			invalidateLayout();

		// An empty list means stale. A container without children recomputes every time, which
		// still leaves mSummedRequirement set to zeros.
		if (!mSizeRequirements.isEmpty())
			return;

		boolean first = true; // A flag to neglect the gap before the first visible component
		for (Component child: pTarget.getComponents())
		{
			SizeRequirement r = new SizeRequirement();
			r.minimumSize = child.getMinimumSize();
			r.preferredSize = child.getPreferredSize();
			r.maximumSize = child.getMaximumSize();

			// The gap is folded into the width of every visible child except the first, so the
			// summed widths already include all gaps. Example: three visible children 50 wide with
			// gap 5 give 50 + 55 + 55 = 160.
			if (child.isVisible())
			{
				if (first)
					first = false;
				else
				{
					r.minimumSize.width = add(r.minimumSize.width, mGap);
					r.preferredSize.width = add(r.preferredSize.width, mGap);
					r.maximumSize.width = add(r.maximumSize.width, mGap);
				}
			}
				
			int baseline = child.getBaseline(r.preferredSize.width, r.preferredSize.height);
			if (baseline >= 0)
			{
				r.ascent = baseline;
				r.descent = r.preferredSize.height - baseline;
			}
			else
			{
				r.ascent = 0;
				r.descent = 0;
			}
			r.baseline = baseline;

			// Apply constraint
			Object constraint = mConstraints.get(child);
			r.constraint = constraint;
			// A constraint replaces the child's own maximum, and NONE copies the gap-padded
			// preferred size. Any other value, including null, leaves the child's maximum
			// unchanged.
			if (NONE.equals(constraint))
				r.maximumSize = new Dimension(r.preferredSize);
			else if (HORIZONTAL.equals(constraint))
				r.maximumSize.width = Integer.MAX_VALUE;
			else if (VERTICAL.equals(constraint))
				r.maximumSize.height = Integer.MAX_VALUE;
			else if (BOTH.equals(constraint))
			{
				r.maximumSize.width = Integer.MAX_VALUE;
				r.maximumSize.height = Integer.MAX_VALUE;
			}
			
			// Hidden children keep their entry so indices still match getComponents, but they
			// claim no width; the gap was already skipped for them above. With
			// HIDE_MODE_HEIGHT_NO_GAP their height and baseline still count for the row.
			if (!child.isVisible())
			{
				r.minimumSize.width = 0;
				r.preferredSize.width = 0;
				r.maximumSize.width = 0;
				
				if (mHideMode == HIDE_MODE_IGNORE)
				{
					r.minimumSize.height = 0;
					r.preferredSize.height = 0;
					r.maximumSize.height = 0;
					r.ascent = 0;
					r.descent = 0;
					r.baseline = -1;
				}
			}

			mSizeRequirements.add(r);
		}

		// Summarize all size requirements
		Dimension minimumSize = new Dimension(0, 0);
		Dimension preferredSize = new Dimension(0, 0);
		Dimension maximumSize = new Dimension(0, 0);
		int ascent = 0;
		int descent = 0;
		int baseline = -1;
		for (SizeRequirement req: mSizeRequirements)
		{
			minimumSize.width = add(minimumSize.width, req.minimumSize.width);
			preferredSize.width = add(preferredSize.width, req.preferredSize.width);
			maximumSize.width = add(maximumSize.width, req.maximumSize.width);
			minimumSize.height = Math.max(minimumSize.height, req.minimumSize.height);
			preferredSize.height = Math.max(preferredSize.height, req.preferredSize.height);
			maximumSize.height = Math.max(maximumSize.height, req.maximumSize.height);
			if (req.baseline >= 0)
			{
				ascent = Math.max(req.ascent, ascent);
				descent = Math.max(req.descent, descent);
				baseline = ascent;
			}
		}

		// Handle baselines of not baseline aligned components
		preferredSize.height = Math.max(preferredSize.height, ascent + descent);
		if (baseline >= 0)
		{
			// Extra height from taller non-baseline children is split above and below the baseline
			// band. Preferred height 30 against 22 moves the baseline down by 4. ascent is updated
			// too, since layoutContainer aligns children against it.
			if (preferredSize.height > ascent + descent)
				ascent = baseline += (preferredSize.height - (ascent + descent)) / 2;
		}

		mSummedRequirement = new SizeRequirement();
		mSummedRequirement.minimumSize = minimumSize;
		mSummedRequirement.preferredSize = preferredSize;
		mSummedRequirement.maximumSize = maximumSize;
		mSummedRequirement.ascent = ascent;
		mSummedRequirement.descent = descent;
		mSummedRequirement.baseline = baseline;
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
		// Summed as long and clamped, so Integer.MAX_VALUE widths from HORIZONTAL or BOTH stay at
		// Integer.MAX_VALUE instead of wrapping negative. Only the upper bound is clamped.
		long result = 0L;
		for (int val: pValues)
			result += (long) val;

		return (int) Math.min(result, (long) Integer.MAX_VALUE);
	}
}
