package com.ralletor.bg.core.server.ui.general.panel;

import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_ILayoutManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A page-box-style layout manager that works with a vertical layout of
 * components (in the style of {@link javax.swing.BoxLayout}).
 * <p>
 * The component alignments (the values returned by {@link Component#getAlignmentX}
 * and {@link Component#getAlignmentY}) are ignored,
 * but the component maximum sizes
 * (the values returned by {@link Component#getMaximumSize}) are respected.
 * </p>
 * <p> {@link #NONE}, causes the component to keep its preferred size both horizontally
 * and vertically.
 * <p> {@link #HORIZONTAL}, causes the component to be as wide as
 *     possible, but with the preferred height.
 * <p> {@link #VERTICAL}, causes the component to be high as possible.
 * <p> {@link #BOTH}, causes the component to be as large as possible in both
 *     dimensions.
 * <p>
 * Constraints can be set by a String parameter to the {@code add} call.
 * <p>
 * The baseline of the container is the baseline of the first component
 * at its preferred height.
 * </p>
 */
public class BG_TPageBoxLayout implements LayoutManager2, BG_ILayoutManager {

    /**
     * Constraint values are compared with equals. Any other value, including null, leaves the
     * component's own maximum size untouched.
     */
    public static final String NONE = "None";
    public static final String HORIZONTAL = "Horizontal";
    public static final String VERTICAL = "Vertical";
    public static final String BOTH = "Both";

    private static class SizeRequirement {
        public Dimension minimumSize;
        public Dimension preferredSize;
        public Dimension maximumSize;

        public Insets insetableMarginInsets;
    }

    /** Gap between two visible components. */
    private int mGap;

    /** Whether requirements are cached instead of computed each time. */
    private boolean mCacheSizeRequirements = false;

    /**
     * Filled by addLayoutComponent. A null constraint is stored as well and behaves like an
     * unknown value.
     */
    private Map<Component, Object> mConstraints = new HashMap<Component, Object>();
    /**
     * One entry per child in getComponents() order. Heights already include the gap in front of
     * the component.
     */
    private List<SizeRequirement> mSizeRequirements = new ArrayList<SizeRequirement>();
    /**
     * Heights are summed over children, widths are the maximum over children.
     */
    private SizeRequirement	mSummedRequirement;

    /**
     * Null whenever no component has requested height-for-width; emptying the set resets it to
     * null.
     */
    private Set<Component> mHeightForWidthComponents;

    /**
     * Construct a {@link BG_TPageBoxLayout}.
     */
    public BG_TPageBoxLayout() {
        this(0);
    }

    /**
     * Construct a {@link BG_TPageBoxLayout} with the given {@code gap}.
     * @param gap the gap between components
     */
    public BG_TPageBoxLayout(int gap) {
        mGap = gap;
    }

    /**
     * Set whether requirements are cached instead of computed each time.
     * @param cacheSizeRequirements true to cache requirements, false to recompute
     */
    public void setCacheSizeRequirements(boolean cacheSizeRequirements) {
        mCacheSizeRequirements = cacheSizeRequirements;
    }

    /**
     * Changes the gap.
     * @param gap the gap between components
     */
    public void setGap(final int gap) {
        // Skip invalidation when the gap is unchanged.
        if (mGap == gap) {
            return;
        }

        mGap = gap;
        // The gap is folded into the cached heights, so they must be measured again.
        invalidateLayout();
    }

    /**
     * Returns the value of the gap.
     * @return the value of the gap
     */
    public int getGap() {
        return mGap;
    }

    /** {@inheritDoc} */
    @Override
    public Insets getInsetableMarginInsets(final Container container) {
        if (container.getComponentCount() == 0) {
            return null;
        }
        updateSizeRequirements(container);
        return mSummedRequirement.insetableMarginInsets;
    }

    /** {@inheritDoc} */
    @Override
    public int getBaseline(final Container container, final int width,
                           final int height) {
        if (container.getComponentCount() == 0) {
            return -1;
        }

        updateSizeRequirements(container);

        Insets insets = container.getInsets();
        int componentWidth = width - insets.left - insets.right;

        // The first child at its preferred height; the height argument is not used. That entry
        // carries no gap, and it is 0 when the child is invisible.
        int componentHeight = mSizeRequirements.get(0).preferredSize.height;

        Component component = container.getComponent(0);

        return component.getBaseline(componentWidth, componentHeight);
    }

    /** {@inheritDoc} */
    @Override
    public void addLayoutComponent(String name, Component component) {
        addLayoutComponent(component, name);
    }

    /** {@inheritDoc} */
    @Override
    public void addLayoutComponent(Component component, Object constraints) {
        mConstraints.put(component, constraints);
    }

    /** {@inheritDoc} */
    @Override
    public void removeLayoutComponent(Component component) {
        mConstraints.remove(component);
    }

    /** {@inheritDoc} */
    @Override
    public Dimension minimumLayoutSize(Container container) {
        synchronized (container.getTreeLock()) {
            updateSizeRequirements(container);

            Dimension dimension = new Dimension(mSummedRequirement.minimumSize);

            Insets insets = container.getInsets();

            dimension.width = add(dimension.width, insets.left, insets.right);
            dimension.height = add(dimension.height, insets.top, insets.bottom);
            return dimension;
        }
    }

    /** {@inheritDoc} */
    @Override
    public Dimension preferredLayoutSize(Container container) {
        synchronized (container.getTreeLock()) {
            updateSizeRequirements(container);

            Dimension dimension = new Dimension(mSummedRequirement.preferredSize);

            Insets insets = container.getInsets();

            dimension.width = add(dimension.width, insets.left, insets.right);
            dimension.height = add(dimension.height, insets.top, insets.bottom);

            return dimension;
        }
    }

    /** {@inheritDoc} */
    @Override
    public Dimension maximumLayoutSize(Container container) {
        synchronized (container.getTreeLock()) {
            updateSizeRequirements(container);

            Dimension dimension = new Dimension(mSummedRequirement.maximumSize);

            Insets insets = container.getInsets();

            dimension.width = add(dimension.width, insets.left, insets.right);
            dimension.height = add(dimension.height, insets.top, insets.bottom);

            return dimension;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void layoutContainer(Container container) {
        synchronized (container.getTreeLock()) {
            if (container.getComponentCount() == 0) {
                return;
            }

            updateSizeRequirements(container);

            List<SizeRequirement> requirements = new ArrayList<SizeRequirement>(mSizeRequirements);
            SizeRequirement sizeRequirement = mSummedRequirement;

            Insets insets = container.getInsets();

            int y = insets.top;
            int topEdge = insets.top;
            int bottomEdge = container.getHeight() - insets.bottom;
            int x = insets.left;
            int width = container.getWidth() - insets.right - x;

            // Positive means spare space to distribute, negative means space to take away.
            // Example: 500 available and 420 preferred give +80.
            int heightAdjustBy = (bottomEdge - topEdge) - sizeRequirement.preferredSize.height;
            int adjustmentsNeeded = 0;
            // Only children that can grow (maximum above preferred) or shrink (minimum below
            // preferred) share the adjustment.
            if (heightAdjustBy > 0) {
                // making bigger, count number of resizable components
                for (SizeRequirement req : requirements) {
                    if (req.maximumSize.height > req.preferredSize.height ) {
                        adjustmentsNeeded++;
                    }
                }
            } else if (heightAdjustBy < 0) {
                // making smaller, count number of resizable components
                for (SizeRequirement req : requirements) {
                    if (req.minimumSize.height < req.preferredSize.height ) {
                        adjustmentsNeeded++;
                    }
                }
            }

            // With no adjustable child, every child keeps its preferred height even if that
            // overflows or leaves space at the bottom.
            if (adjustmentsNeeded == 0) {
                // nothing can be adjusted, so we won't try
                heightAdjustBy = 0;
            }

            // Becomes true after the first child that got a non-zero slot; until then no gap is
            // applied.
            boolean hasPrior = false;
            int componentY = y;

            Component[] components = container.getComponents();
            for (int index = 0; index < components.length; index++) {
                SizeRequirement requirement = requirements.get(index);
                Component component = components[index];

                // Height-for-width: fix the width first, then ask for the preferred size, so the
                // height reflects wrapping at that width.
                if ((mHeightForWidthComponents != null)
                        && (mHeightForWidthComponents.contains(component))) {
                    component.setSize(width, 0);
                    // A copy, so the cached requirement keeps its measured size.
                    SizeRequirement adjusted = new SizeRequirement();
                    adjusted.minimumSize = requirement.minimumSize;
                    adjusted.maximumSize = requirement.maximumSize;
                    adjusted.insetableMarginInsets = requirement.insetableMarginInsets;
                    adjusted.preferredSize = new Dimension(component.getPreferredSize());
                    adjusted.preferredSize.height = heightForWidthHeight(components, index, adjusted.preferredSize.height);
                    requirement = adjusted;
                }

                int componentHeight = requirement.preferredSize.height;
                if (heightAdjustBy > 0 &&
                    requirement.maximumSize.height > requirement.preferredSize.height) {
                    // expand this slot
                    int givenSlack = (heightAdjustBy + (adjustmentsNeeded-1))/adjustmentsNeeded;
                    componentHeight = Math.min(componentHeight+givenSlack, requirement.maximumSize.height);
                    heightAdjustBy -= componentHeight - requirement.preferredSize.height;
                    adjustmentsNeeded--;
                } else if (heightAdjustBy < 0 &&
                    requirement.minimumSize.height < requirement.preferredSize.height) {
                    // shrink this slot
                    int cutBack = (-heightAdjustBy + (adjustmentsNeeded-1))/adjustmentsNeeded;
                    componentHeight = Math.max(componentHeight - cutBack, requirement.minimumSize.height);
                    heightAdjustBy -= componentHeight - requirement.preferredSize.height;
                    adjustmentsNeeded--;
                }

                // Width is capped at the maximum; narrower children are centred below.
                int componentWidth = Math.min(width, requirement.maximumSize.width);

                // respect gap between components
                int g = mGap;
                if (!hasPrior) {
                    // the first visible component gets no gap
                    g = 0;
                } else if (componentHeight <= 0) {
                    // appears we get invisible because max height == 0
                    // don't add gap for them
                    g = 0;
                }

                int componentX = x;
                if (componentWidth < width) {
                    componentX += (width - componentWidth) / 2;
                } else if (mSummedRequirement.insetableMarginInsets != null) {
                    // horizontal component size equals horizontal panel size:
                    // respect overall insets
                    int componentLeftInset = 0;
                    int componentRightInset = 0;

                    if (requirement.insetableMarginInsets != null) {
                        componentLeftInset = requirement.insetableMarginInsets.left;
                        componentRightInset = requirement.insetableMarginInsets.right;
                    }

                    int deltaLeft =
                        mSummedRequirement.insetableMarginInsets.left
                            - componentLeftInset;
                    int deltaRight =
                        mSummedRequirement.insetableMarginInsets.right
                            - componentRightInset;

                    componentX += deltaLeft;
                    componentWidth -= deltaLeft + deltaRight;
                }

                component.setBounds(componentX, componentY + g, componentWidth, componentHeight - g);

                // Only a non-zero slot counts as a prior component, so invisible leading children
                // do not use up the first-no-gap rule.
                if (componentHeight > 0) {
                    hasPrior = true;
                }
                // Advance by the whole slot, gap included.
                componentY += componentHeight;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public float getLayoutAlignmentX(Container container) {
        return 0.5f;
    }

    /** {@inheritDoc} */
    @Override
    public float getLayoutAlignmentY(Container container) {
        return 0.5f;
    }

    /** {@inheritDoc} */
    @Override
    public void invalidateLayout(Container container) {
        invalidateLayout();
    }

    /**
     * Indicates that the component requests height for width calculation.
     * @param component the component
     * @param request {@code true}, enable; {@code false}, disable
     */
    public void setRequestHeightForWidthFor(final Component component, final boolean request) {
        // The set is created lazily and reset to null once empty. Registration does not invalidate
        // a cached measurement.
        if (request) {
            if (mHeightForWidthComponents == null) {
                mHeightForWidthComponents = new HashSet<Component>();
            }
            mHeightForWidthComponents.add(component);
        } else {
            if (mHeightForWidthComponents != null) {
                mHeightForWidthComponents.remove(component);
                if (mHeightForWidthComponents.isEmpty()) {
                    mHeightForWidthComponents = null;
                }
            }
        }
    }

    /** Reinitialise the layout engine cache. */
    private void invalidateLayout() {
        mSizeRequirements.clear();
        mSummedRequirement = null;
    }

    /**
     * Update the internal cache as defined by {@link #mCacheSizeRequirements}
     * @param container the container to check
     */
    private void updateSizeRequirements(Container container) {
        // With caching off (the default), every query measures all children again.
        if (!mCacheSizeRequirements) {
            invalidateLayout();
        }

        if (!mSizeRequirements.isEmpty()) {
            // We already cached values and they are still valid. Do nothing.
            return;
        }
        boolean isFirst = true;

        for (Component component : container.getComponents()) {
            SizeRequirement sizeRequirement = new SizeRequirement();

            // Zero size first, so the component reports its unwrapped size.
            if ((mHeightForWidthComponents != null)
                    && (mHeightForWidthComponents.contains(component))) {
                // prepare request for unwrapped size
                component.setSize(0, 0);
            }

            sizeRequirement.minimumSize = component.getMinimumSize();
            sizeRequirement.preferredSize = component.getPreferredSize();
            sizeRequirement.maximumSize = component.getMaximumSize();

             if ( component instanceof BG_IInsetable ) {
                sizeRequirement.insetableMarginInsets = ( (BG_IInsetable) component ).getInsetableMarginInsets();
            }

            // The gap goes in front of every visible child except the first visible one. Example:
            // gap 5 and three visible children of preferred height 20 sum to 20 + 25 + 25 = 70.
            if (component.isVisible()) // Make sure invisible get 0 gap
            {
                // skip first gap
                if (isFirst) {
                    isFirst = false;
                } else {
                    sizeRequirement.minimumSize.height = add(sizeRequirement.minimumSize.height, mGap);
                    sizeRequirement.preferredSize.height = add(sizeRequirement.preferredSize.height, mGap);
                    sizeRequirement.maximumSize.height = add(sizeRequirement.maximumSize.height, mGap);
                }
            }

            Object value = mConstraints.get(component);

            // Constraints are applied after the gap, so NONE and HORIZONTAL pin the maximum height
            // to a preferred height that already includes the gap.
            if ( NONE.equals( value ) ) {
                // Separate Dimension, so the maximum does not alias the preferred size.
                sizeRequirement.maximumSize = new Dimension(sizeRequirement.preferredSize);
            } else if ( HORIZONTAL.equals( value ) ) {
                sizeRequirement.maximumSize.width = Integer.MAX_VALUE;
                sizeRequirement.maximumSize.height = sizeRequirement.preferredSize.height;
            } else if ( VERTICAL.equals( value ) ) {
                sizeRequirement.maximumSize.height = Integer.MAX_VALUE;
            } else if ( BOTH.equals( value ) ) {
                sizeRequirement.maximumSize.width = Integer.MAX_VALUE;
                sizeRequirement.maximumSize.height = Integer.MAX_VALUE;
            }

            // Update size requirements of invisible components - set dimensions to 0.
            if (!component.isVisible()) {
                sizeRequirement.minimumSize.height = 0;
                sizeRequirement.preferredSize.height = 0;
                sizeRequirement.maximumSize.height = 0;
            }

            mSizeRequirements.add(sizeRequirement);
        }

        Dimension minimumSize = new Dimension(0, 0);
        Dimension preferredSize = new Dimension(0, 0);
        Dimension maximumSize = new Dimension(0, 0);
        Insets insetableMarginInsets = null;

        // Saturating sum for heights, maximum for widths.
        for (SizeRequirement sizeRequirement : mSizeRequirements) {
            minimumSize.height = add(minimumSize.height, sizeRequirement.minimumSize.height);
            preferredSize.height = add(preferredSize.height, sizeRequirement.preferredSize.height);
            maximumSize.height = add(maximumSize.height, sizeRequirement.maximumSize.height);

            minimumSize.width = Math.max(minimumSize.width, sizeRequirement.minimumSize.width);
            preferredSize.width = Math.max(preferredSize.width, sizeRequirement.preferredSize.width);
            maximumSize.width = Math.max(maximumSize.width, sizeRequirement.maximumSize.width);

            if (sizeRequirement.insetableMarginInsets != null) {
                if (insetableMarginInsets == null) {
                    insetableMarginInsets = new Insets(0, 0, 0, 0);
                }
                insetableMarginInsets.left =
                    Math.max(insetableMarginInsets.left, sizeRequirement.insetableMarginInsets.left);
                insetableMarginInsets.right =
                    Math.max(insetableMarginInsets.right, sizeRequirement.insetableMarginInsets.right);
            }
        }

        // Second pass for height-for-width: once the column width (widest preferred width) is
        // known, ask again at that width and correct the summed preferred height. Example:
        // unwrapped 20, wrapped to 60 at width 300, so the sum grows by 40. A registered
        // component that is not a child of the container is skipped.
        if (mHeightForWidthComponents != null) {
            for (Component component : mHeightForWidthComponents) {
                Component[] children = container.getComponents();
                int componentIndex =
                    Arrays.asList(children).
                        indexOf(component);
                if (componentIndex < 0) {
                    continue;
                }
                SizeRequirement sizeRequirement = mSizeRequirements.get(componentIndex);

                Dimension oldPreferredSize = sizeRequirement.preferredSize;
                component.setSize(preferredSize.width, 0);
                Dimension newPreferredSize = new Dimension(component.getPreferredSize());
                newPreferredSize.height = heightForWidthHeight(children, componentIndex, newPreferredSize.height);
                preferredSize.height =
                    add(preferredSize.height,
                            (newPreferredSize.height - oldPreferredSize.height));
                sizeRequirement.preferredSize = newPreferredSize;
            }
        }

        mSummedRequirement = new SizeRequirement();
        mSummedRequirement.minimumSize = minimumSize;
        mSummedRequirement.preferredSize = preferredSize;
        mSummedRequirement.maximumSize = maximumSize;
        mSummedRequirement.insetableMarginInsets = insetableMarginInsets;
    }

    /**
     * Gives the slot height of a height-for-width child: 0 when hidden, plus the gap when a
     * visible component precedes it.
     */
    private int heightForWidthHeight(Component[] components, int index, int height) {
        if (!components[index].isVisible()) {
            return 0;
        }
        for (int i = 0; i < index; i++) {
            if (components[i].isVisible()) {
                return add(height, mGap);
            }
        }
        return height;
    }

    /**
     * Adds the values saturated to Integer.MAX_VALUE.
     * @param addends the values
     * @return the new value
     */
    private static int add(int... addends) {
        long sum = 0;
        for (int addend : addends) {
            sum += addend;
        }
        return (int)Math.min(sum, Integer.MAX_VALUE);
    }

}
