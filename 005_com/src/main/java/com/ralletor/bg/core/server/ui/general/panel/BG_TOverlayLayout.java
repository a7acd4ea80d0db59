/*
 * Lays out every child of a container on top of the others, all starting at the same top edge
 * inside the container insets, each at its own preferred height and at a width capped by its
 * maximum width, centered when narrower. updateSizeRequirements measures each child into
 * mSizeRequirements and folds those entries into mMaximumRequirement by taking the largest value
 * per dimension. The size queries read that combined entry and add the container insets, while
 * layoutContainer reads the per-child entries by index. When shrinking is disallowed, the previous
 * combined entry is merged in, so the reported sizes only grow.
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
import java.util.List;

/**
 * Layout manager for overlaying components.
 * <p>
 * The components are placed over each other, horizontally centered,
 * with their preferred height.
 * </p>
 */
public class BG_TOverlayLayout implements LayoutManager2, BG_ILayoutManager {

    /**
     * Holds one child's measured sizes, or the combined maximum over all children;
     * insetableMarginInsets stays null for a child that is not BG_IInsetable.
     */
    private static class SizeRequirement {

        public Dimension minimumSize;
        public Dimension preferredSize;
        public Dimension maximumSize;

        public Insets insetableMarginInsets;
    }

    // tell whether requirements are cached instead of computed each time
    private boolean mCacheSizeRequirements = false;

    // if false, the maximum requirement only grows during the layout and never shrinks.
    private boolean mShrinkingAllowed = true;

    /**
     * Entries follow the order of container.getComponents(), and layoutContainer depends on that
     * same order and count.
     */
    private List<SizeRequirement> mSizeRequirements = new ArrayList<>();

    /**
     * Stays null until the first measurement; invalidateLayout clears it only while shrinking is
     * allowed.
     */
    private SizeRequirement mMaximumRequirement;

    /**
     * Construct a {@link BG_TOverlayLayout}.
     */
    public BG_TOverlayLayout() {
        this(true);
    }

    /**
     * Construct a {@link BG_TOverlayLayout} with shrinking property switch.
     * @param shrinkingAllowed the shrinking property switch
     */
    public BG_TOverlayLayout(final boolean shrinkingAllowed) {
        super();
        mShrinkingAllowed = shrinkingAllowed;
    }

    /**
     * Changes the set shrinking allowed.
     * @param shrinkingAllowed the shrinking property switch
     */
    public void setShrinkingAllowed(final boolean shrinkingAllowed) {
        mShrinkingAllowed = shrinkingAllowed;

        // Invalidating makes the next query remeasure; switching shrinking on also drops the
        // retained maximum at once.
        invalidateLayout();
    }

    /** {@inheritDoc} */
    @Override
    public Insets getInsetableMarginInsets(final Container container) {
        // With no children, no margin insets are reported and nothing is measured.
        if (container.getComponentCount() == 0) {
            return null;
        }

        updateSizeRequirements(container);

        return mMaximumRequirement.insetableMarginInsets;
    }

    /** {@inheritDoc} */
    @Override
    public int getBaseline(final Container container, final int width,
                           final int height) {
        // -1 is the Swing value for "no baseline".
        return -1;
    }

    /** {@inheritDoc} */
    @Override
    public void addLayoutComponent(final String name,
                                   final Component component) {
        // String constraints are forwarded and then ignored, because every child is placed by the
        // same rule.
        addLayoutComponent(component, name);
    }

    /** {@inheritDoc} */
    @Override
    public void addLayoutComponent(final Component component,
                                   final Object constraints) {
        // not used
    }

    /** {@inheritDoc} */
    @Override
    public void removeLayoutComponent(final Component component) {
        // not used
    }

    /** {@inheritDoc} */
    @Override
    public Dimension minimumLayoutSize(final Container container) {
        // Holding the tree lock keeps the child list stable while it is measured and read.
        synchronized (container.getTreeLock()) {
            updateSizeRequirements(container);

            Dimension rv = new Dimension(mMaximumRequirement.minimumSize);

            final Insets insets = container.getInsets();

            // add saturates, so a maximum width of Integer.MAX_VALUE plus insets 5 and 5 stays
            // Integer.MAX_VALUE instead of wrapping to a negative width.
            rv.width = add(rv.width, insets.left, insets.right);
            rv.height = add(rv.height, insets.top, insets.bottom);
            return rv;
        }
    }

    /** {@inheritDoc} */
    @Override
    public Dimension preferredLayoutSize(Container container) {
        synchronized (container.getTreeLock()) {
            updateSizeRequirements(container);

            Dimension rv = new Dimension(mMaximumRequirement.preferredSize);

            final Insets insets = container.getInsets();

            rv.width = add(rv.width, insets.left, insets.right);
            rv.height = add(rv.height, insets.top, insets.bottom);

            return rv;
        }
    }

    /** {@inheritDoc} */
    @Override
    public Dimension maximumLayoutSize(final Container container) {
        synchronized (container.getTreeLock()) {
            updateSizeRequirements(container);

            Dimension rv = new Dimension(mMaximumRequirement.maximumSize);

            final Insets insets = container.getInsets();

            rv.width = add(rv.width, insets.left, insets.right);
            rv.height = add(rv.height, insets.top, insets.bottom);

            return rv;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void layoutContainer(final Container container) {
        synchronized (container.getTreeLock()) {
            if (container.getComponentCount() == 0) {
                return;
            }

            updateSizeRequirements(container);

            Insets insets = container.getInsets();
            int y = insets.top;
            int x = insets.left;
            // The inner width is the container width minus the left and right insets.
            int width = container.getWidth() - insets.right - x;

            // componentY never advances, so all children share one top edge; this sharing is what
            // makes them overlay.
            int componentY = y;

            Component[] components = container.getComponents();
            for (int index = 0; index < components.length; index++) {
                // The index lines up because updateSizeRequirements rebuilt the list from the same
                // getComponents under the same lock.
                SizeRequirement sizeRequirement = mSizeRequirements.get(index);
                Component component = components[index];
                int componentHeight = sizeRequirement.preferredSize.height;
                // Example: with an inner width of 300 and a maximum width of 200, the child is 200
                // wide and shifted right by 50.
                int componentWidth = Math.min(width, sizeRequirement.maximumSize.width);
                int componentX = x;
                if (componentWidth < width) {
                    componentX += (width - componentWidth) / 2;

                }
                // When any child has margin insets, each child is moved so its content edges line
                // up with the widest margins. For example, a child with a left inset of 4, when
                // the maximum is 10, moves right by 6 and becomes 6 narrower, plus the right
                // delta. Children without insets count as 0.
                if (mMaximumRequirement.insetableMarginInsets != null) {
                    int componentLeftInset = 0;
                    int componentRightInset = 0;

                    if (sizeRequirement.insetableMarginInsets != null) {
                        componentLeftInset = sizeRequirement.insetableMarginInsets.left;
                        componentRightInset = sizeRequirement.insetableMarginInsets.right;
                    }

                    // respect overall insets
                    int deltaLeft =
                        mMaximumRequirement.insetableMarginInsets.left - componentLeftInset;
                    int deltaRight =
                        mMaximumRequirement.insetableMarginInsets.right
                            - componentRightInset;

                    componentX += deltaLeft;
                    componentWidth -= deltaLeft + deltaRight;
                }

                // The height is the preferred height and is not clamped to the container height.
                component.setBounds(componentX, componentY, componentWidth, componentHeight);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public float getLayoutAlignmentX(Container container) {
        // Reports centered alignment on both axes.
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
     * When shrinking is disallowed, mMaximumRequirement is kept so the next update can merge it.
     */
    private void invalidateLayout() {
        mSizeRequirements.clear();

        if (mShrinkingAllowed) {
            mMaximumRequirement = null;
        }
    }

    private void updateSizeRequirements(final Container container) {
        // While caching is off, the list is cleared on every call, so the isEmpty shortcut below
        // only applies when caching is on. An empty container leaves the list empty, so it is
        // measured again each time.
        if (!mCacheSizeRequirements) {
            invalidateLayout();
        }

        if (!mSizeRequirements.isEmpty()) {
            return; // cached values are still valid
        }

        // create and fill mSizeRequirements list
        for (Component component : container.getComponents()) {
            SizeRequirement sizeRequirement = new SizeRequirement();
            sizeRequirement.minimumSize = component.getMinimumSize();
            sizeRequirement.preferredSize = component.getPreferredSize();
            sizeRequirement.maximumSize = component.getMaximumSize();

            // Only BG_IInsetable children contribute margin insets.
            if (component instanceof BG_IInsetable) {
                sizeRequirement.insetableMarginInsets =
                    ((BG_IInsetable) component).getInsetableMarginInsets();
            }

            mSizeRequirements.add(sizeRequirement);
        }

        Dimension minimumSize = new Dimension(0, 0);
        Dimension preferredSize = new Dimension(0, 0);
        Dimension maximumSize = new Dimension(0, 0);
        // Stays null unless some child supplies insets, and the combined entry then reports null.
        Insets insetableMarginInsets = null;

        for (SizeRequirement sizeRequirement : mSizeRequirements) {
            // Taking the maximum rather than the sum fits overlapping children: preferred heights
            // of 40 and 60 give 60.
            minimumSize.height = Math.max(minimumSize.height, sizeRequirement.minimumSize.height);
            preferredSize.height = Math.max(preferredSize.height, sizeRequirement.preferredSize.height);
            maximumSize.height = Math.max(maximumSize.height, sizeRequirement.maximumSize.height);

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

        // The previous maximum keeps the sizes from shrinking: an earlier width of 80 and a new
        // width of 50 give 80. Margin insets are not carried over.
        if ((!mShrinkingAllowed) && (mMaximumRequirement != null)) {
            minimumSize.height = Math.max(minimumSize.height, mMaximumRequirement.minimumSize.height);
            preferredSize.height = Math.max(preferredSize.height, mMaximumRequirement.preferredSize.height);
            maximumSize.height = Math.max(maximumSize.height, mMaximumRequirement.maximumSize.height);

            minimumSize.width = Math.max(minimumSize.width, mMaximumRequirement.minimumSize.width);
            preferredSize.width = Math.max(preferredSize.width, mMaximumRequirement.preferredSize.width);
            maximumSize.width = Math.max(maximumSize.width, mMaximumRequirement.maximumSize.width);
        }

        mMaximumRequirement = new SizeRequirement();
        mMaximumRequirement.minimumSize = minimumSize;
        mMaximumRequirement.preferredSize = preferredSize;
        mMaximumRequirement.maximumSize = maximumSize;
        mMaximumRequirement.insetableMarginInsets = insetableMarginInsets;
    }

    /**
     * add sums in a long and clamps the result to Integer.MAX_VALUE, so Integer.MAX_VALUE plus 10
     * gives Integer.MAX_VALUE. Sums below zero are not clamped.
     */
    private static int add(final int... addends) {
        long sum = 0;
        for (int addend : addends) {
            sum += addend;
        }
        return (int) Math.min(sum, Integer.MAX_VALUE);
    }
}
