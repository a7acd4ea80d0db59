/*
 * Lays out a container's children in a single left-to-right row, aligning them by baseline where
 * they report one and centering them vertically otherwise. Per-child size requirements and their
 * summed total are computed lazily by updateSizeRequirements and cached. The cache is cleared by
 * invalidateLayout or by changing the gap. Any width beyond or below the preferred total is shared
 * among the children that can grow or shrink. The string constraints control how far a child may
 * stretch.
 */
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

public class BG_TParameterBoxLayout implements LayoutManager2, BG_ILayoutManager {
	
	/**
	 * A child added with this constraint never grows beyond its preferred size.
	 */
	public static final String NONE = "None";
	/**
	 * A child added with this constraint may grow horizontally without limit.
	 */
	public static final String HORIZONTAL = "Horizontal";

	/**
	 * Size data for one child, or for the row as a whole in mSummedRequirement. A baseline below
	 * zero means there is no baseline, and then ascent and descent are zero.
	 */
	private class SizeRequirement {
		public Dimension minimumSize;
		public Dimension preferredSize;
		public Dimension maximumSize;
		public int baseline;
		public int ascent;
		public int descent;
	}

	/**
	 * Constraint for each child as given when it was added; children without an entry are laid out
	 * with their own maximum size.
	 */
	private HashMap<Component, Object> mConstraints = new HashMap<Component, Object>();
	/**
	 * Cached requirements in the same order as the container's children; an empty list means the
	 * cache must be rebuilt.
	 */
	private ArrayList<SizeRequirement> mSizeRequirements = new ArrayList<SizeRequirement>();
	private SizeRequirement mSummedRequirement;
	private int mGap;

	public BG_TParameterBoxLayout() {
		this(0);
	}

	public BG_TParameterBoxLayout(int aGap) {
		super();
		mGap = aGap;
	}

	/**
	 * Setting a different gap clears the cached sizes so the next query recomputes them.
	 */
	public void setGap(int aGap) {
		if (mGap != aGap) {
			mGap = aGap;
			invalidateLayout();
		}
	}

	public int getGap() {
		return mGap;
	}

	@Override
	public Insets getInsetableMarginInsets(Container aComponent) {
		Insets ret = null;
		Component[] children = aComponent.getComponents();

		if (children.length == 0)
			return null;

		Component child = children[0];

		if (child instanceof BG_IInsetable) {
			Insets insetableInsets = ((BG_IInsetable) child).getInsetableMarginInsets();

			if (insetableInsets != null) {
				if (ret == null)
					ret = new Insets(0, 0, 0, 0);

				ret.left = insetableInsets.left;
			}
		}
		
		child = children[children.length-1];

		if (child instanceof BG_IInsetable) {
			Insets insetableInsets = ((BG_IInsetable) child).getInsetableMarginInsets();

			if (insetableInsets != null) {
				if (ret == null)
					ret = new Insets(0, 0, 0, 0);

				ret.right = insetableInsets.right;
			}
		}

		return ret;
	}

	@Override
	public int getBaseline(Container aParent, int aWidth, int aHeight) {
		// Returns -1 when no child has a baseline.
		updateSizeRequirements(aParent);
		return mSummedRequirement.baseline;
	}
	
	@Override
	public void addLayoutComponent(String aName, Component aComponent) {
		addLayoutComponent(aComponent, aName);
	}

	@Override
	public void addLayoutComponent(Component aComponent, Object aConstraints) {
		mConstraints.put(aComponent, aConstraints);
	}

	@Override
	public void removeLayoutComponent(Component aComponent) {
		mConstraints.remove(aComponent);
	}

	@Override
	public Dimension minimumLayoutSize(Container aParent) {
		synchronized (aParent.getTreeLock()) {
			updateSizeRequirements(aParent);
			Dimension ret = new Dimension(mSummedRequirement.minimumSize);
			Insets i = aParent.getInsets();
			// add clamps at Integer.MAX_VALUE, so a child with unlimited width does not wrap the
			// total into a negative value.
			ret.width = add(ret.width, i.left, i.right);
			ret.height = add(ret.height, i.top, i.bottom);
			return ret;
		}
	}

	@Override
	public Dimension preferredLayoutSize(Container aParent) {
		synchronized (aParent.getTreeLock()) {
			updateSizeRequirements(aParent);
			Dimension ret = new Dimension(mSummedRequirement.preferredSize);
			Insets i = aParent.getInsets();
			ret.width = add(ret.width, i.left, i.right);
			ret.height = add(ret.height, i.top, i.bottom);
			return ret;
		}
	}

	@Override
	public Dimension maximumLayoutSize(Container aTarget) {
		synchronized (aTarget.getTreeLock()) {
			updateSizeRequirements(aTarget);
			Dimension ret = new Dimension(mSummedRequirement.maximumSize);
			Insets i = aTarget.getInsets();
			ret.width = add(ret.width, i.left, i.right);
			ret.height = add(ret.height, i.top, i.bottom);
			return ret;
		}
	}
	
	@Override
	public void layoutContainer(Container aParent) {
		synchronized (aParent.getTreeLock()) {
			if (aParent.getComponentCount() == 0)
				return;
			
			updateSizeRequirements(aParent);

			Insets in = aParent.getInsets();
			int top = in.top;
			int bottom = aParent.getHeight() - in.bottom;
			int left = in.left;
			// Despite the name, this is the width available inside the insets.
			int right = aParent.getWidth() - in.right - left;
			int height = bottom - top;
			// Positive spread is width to hand out, negative spread is width to take back, both
			// measured against the summed preferred width.
			int spread = right - mSummedRequirement.preferredSize.width;
			int numStretchable = 0;

			if (spread > 0) {
				for (SizeRequirement requirement : mSizeRequirements) {
					if (requirement.maximumSize.width > requirement.preferredSize.width) {
						++numStretchable;
					}
				}
			} else if (spread < 0) {
				for (SizeRequirement requirement : mSizeRequirements) {
					if (requirement.minimumSize.width < requirement.preferredSize.width) {
						++numStretchable;
					}
				}
			}
			
			// When no child can absorb the difference, every child keeps its preferred width.
			if (numStretchable == 0)
				spread = 0;

			boolean first = true;
						
			int x = left;
			Component[] components = aParent.getComponents();
			
			for (int i=0; i < components.length; ++i) {
				SizeRequirement requirement = mSizeRequirements.get(i);
				Component component = components[i];
				
				// Children with a baseline share the row's summed ascent, so their baselines line
				// up; the others are centered in the available height.
				int y = 0;
				if (requirement.baseline >= 0)
					y = top + mSummedRequirement.ascent - requirement.ascent;
				else
					y = top + (height-requirement.preferredSize.height)/2;
				
				int width = requirement.preferredSize.width;
				
				if (spread > 0 && requirement.maximumSize.width > requirement.preferredSize.width) {
					// Each stretchable child takes the ceiling of an even share, capped at its
					// maximum. For example, a spread of 60 over 2 children gives the first 30; the
					// last stretchable child receives whatever remains.
					width = Math.min(width + (spread + numStretchable - 1)/numStretchable, requirement.maximumSize.width);
					spread -= width - requirement.preferredSize.width;
					--numStretchable;
				} else if (spread < 0 && requirement.minimumSize.width < requirement.preferredSize.width) {
					// Shrinking mirrors growing: each child gives up the ceiling of an even share
					// of the deficit but never goes below its minimum width.
					width = Math.max(width - (-spread + numStretchable - 1)/numStretchable, requirement.minimumSize.width);
					spread -= width - requirement.preferredSize.width;
					--numStretchable;
				}

				int h = Math.min(height, requirement.preferredSize.height);
				int gap = mGap;
				
				// Width already includes the gap for each visible child after the first, so the
				// gap is cut from the front of the slot. Zero-width (hidden) children get no gap.
				if (first || width <= 0)
					gap = 0;
				
				component.setBounds(x+gap, y, width-gap, h);
				
				if (width > 0)
					first = false;
				
				x += width;
			}
        }
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		// The row asks to be centered in both directions.
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container aTarget) {
		invalidateLayout();
	}
	
	/**
	 * Drops both caches; every size or layout query that follows recomputes them.
	 */
	private void invalidateLayout() {
		mSizeRequirements.clear();
		mSummedRequirement = null;
	}

	private void updateSizeRequirements(Container aParent) {
		// The cache is reused until invalidateLayout clears it.
		if (!mSizeRequirements.isEmpty())
			return;

		boolean first = true;
		
		Component[] components = aParent.getComponents();
		
		for (Component component : components) {
			SizeRequirement requirement = new SizeRequirement();
			requirement.minimumSize = component.getMinimumSize();
            requirement.preferredSize = component.getPreferredSize();
            requirement.maximumSize = component.getMaximumSize();
            
            // Only visible children after the first visible one carry the gap in their widths, so
            // there is one gap between each pair of visible children.
            if (component.isVisible()) {
				if (first)
					first = false;
				else {
					requirement.minimumSize.width = add(requirement.minimumSize.width, mGap);
					requirement.preferredSize.width = add(requirement.preferredSize.width, mGap);
					requirement.maximumSize.width = add(requirement.maximumSize.width, mGap);
				}
            }

            int baseline = component.getBaseline(requirement.preferredSize.width, requirement.preferredSize.height);

            if (baseline >= 0) {
				requirement.ascent = baseline;
				requirement.descent = requirement.preferredSize.height - baseline;
            } else {
            	requirement.ascent = 0;
            	requirement.descent = 0;
            }
            
            requirement.baseline = baseline;
            
            Object constraint = mConstraints.get(component);
            
            // Constraints are applied after the gap, so a NONE child's maximum equals its
            // preferred width including any gap.
            if (NONE.equals(constraint)) {
            	requirement.maximumSize = new Dimension(requirement.preferredSize);
            }
            else if (HORIZONTAL.equals(constraint)) {
            	requirement.maximumSize.width = Integer.MAX_VALUE;
            }
            
            // Hidden children take no width, but they keep a list entry so indexes still match the
            // component array.
            if (!component.isVisible()) {
            	requirement.minimumSize.width = 0;
            	requirement.preferredSize.width = 0;
            	requirement.maximumSize.width = 0;
            }
            
            mSizeRequirements.add(requirement);
		}

		Dimension minimumSize = new Dimension(0, 0);
		Dimension preferredSize = new Dimension(0, 0);
		Dimension maximumSize = new Dimension(0, 0);
		int ascent = 0;
		int descent = 0;
		int baseline = -1;

		// Widths add up along the row, while heights take the tallest child.
		for (SizeRequirement requirement : mSizeRequirements) {
			minimumSize.width = add(minimumSize.width, requirement.minimumSize.width);
			preferredSize.width = add(preferredSize.width, requirement.preferredSize.width);
			maximumSize.width = add(maximumSize.width, requirement.maximumSize.width);
	        minimumSize.height = Math.max(minimumSize.height, requirement.minimumSize.height);
	        preferredSize.height = Math.max(preferredSize.height, requirement.preferredSize.height);
	        maximumSize.height = Math.max(maximumSize.height, requirement.maximumSize.height);
	        
			if (requirement.baseline >= 0) {
	            ascent = Math.max(requirement.ascent, ascent);
	            descent = Math.max(requirement.descent, descent);
	            baseline = ascent;
			}			
		}
		
        // The row must be tall enough for the deepest ascent plus the deepest descent, even when
        // those come from different children.
        preferredSize.height = Math.max(preferredSize.height, ascent + descent);

        if (baseline >= 0) {
            if (preferredSize.height > ascent + descent) {
                // Centers the ascent-plus-descent band in any extra height. For example, ascent
                // 12, descent 4 and height 24 give a baseline of 12 + 8/2 = 16.
                baseline += (preferredSize.height - (ascent + descent)) / 2;
                ascent = baseline;
            }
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
	 * Sums in a long and clamps at Integer.MAX_VALUE, so unlimited maximum widths stay saturated
	 * instead of overflowing.
	 */
	private static int add(int... aAddends) {
		long sum = 0;

		for (int addend : aAddends) {
			sum += addend;
		}

		return (int) Math.min(sum, Integer.MAX_VALUE);
	}
}
