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
 * BG_TPageBoxLayout is a vertical box layout.<br>
 * The supported constraints are NONE, HORIZONTAL, VERTICAL, and BOTH.<br>
 *
 * <ul>
 * <li>NONE Components will be displayed at their preferred width and height.</li>
 * <li>HORIZONTAL Components will be displayed at their preferred height
 * but will stretch across the width of the container.</li>
 * <li>VERTICAL Components will stretch down vertically if there is enough space available.</li>
 * <li>BOTH Components will stretch horizontally and vertically if there is enough space available.</li>
 * </ul>
 *
 * Components without a constraint are limited by their own maximum size.
 *
 * BG_TPageBoxLayout also doesn't follow Component alignments exactly. All
 * Components are centered horizontally if space is available.
 */
public class BG_TPageBoxLayout implements LayoutManager2,
                                          BG_ILayoutManager {

    /**
     * Constraint which prevents the Component from stretching at all.
     */
    public static final String NONE = "None";
    /**
     * Constraint which makes the Component stretch horizontally only.
     */
    public static final String HORIZONTAL = "Horizontal";
    /**
     * Constraint which makes the Component stretch vertically.
     */
    public static final String VERTICAL = "Vertical";
    /**
     * Constraint which makes the Component stretch horizontally and vertically.
     */
    public static final String BOTH = "Both";

    private int mGap;
    /**
     * Off by default, so every size query and layout pass rebuilds the requirements from the
     * components.
     */
    private boolean mCacheSizeRequirements = false;
    /**
     * Constraints are compared with equals. A missing, null or unknown constraint leaves the
     * component at its own maximum size.
     */
    private Map<Component,Object> mConstraints = new HashMap<Component,Object>();
    /**
     * Holds one entry per child, in getComponents() order. An empty list means the requirements
     * have not been computed.
     */
    private List<SizeRequirement> mSizeRequirements = new ArrayList<SizeRequirement>();
    private SizeRequirement mSummedRequirement;
    /**
     * This is null while no component is registered. It is created on first use and set back to
     * null when emptied.
     */
    private Set<Component> mHeightForWidthComponents;

    /**
     * Creates a BG_TPageBoxLayout with no spacing between Components.
     */
    public BG_TPageBoxLayout() {
        this(0);
    }

    /**
     * Creates a BG_TPageBoxLayout with a specific spacing between Components.
     *
     * @param gap the number of pixels to insert between Components
     */
    public BG_TPageBoxLayout(int gap) {
        mGap = gap;
    }

    /**
     * BG_TPageBoxLayout can optionally cache its size requirements information.<br>
     * WARNING: This method requires that you call invalidateLayout() before making any changes
     * for the BG_TPageBoxLayout to adjust to new changes.
     * @param cacheSizeRequirements true to cache a layout's size requirements or false otherwise
     */
    public void setCacheSizeRequirements(boolean cacheSizeRequirements) {
        mCacheSizeRequirements = cacheSizeRequirements;
    }

    /**
     * Sets the space between Components.
     * @param gap the spacing between Components
     */
    public void setGap(int gap) {
        // Returning early keeps cached requirements when the gap does not change.
        if (mGap == gap) {
            return;
        }

        mGap = gap;
        invalidateLayout();
    }

    /**
     * Gets the space between Components.
     * @return the spacing between Components
     */
    public int getGap() {
        return mGap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Insets getInsetableMarginInsets(Container container) {
        // An empty box reports null, so it takes no part in margin alignment.
        if (container.getComponentCount() == 0) {
            return null;
        }
        updateSizeRequirements(container);
        return mSummedRequirement.insetableMarginInsets;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBaseline(Container target, int width, int height) {

        if (target.getComponentCount() == 0) {
            // There is nothing to return baseline for!
            return -1;
        }

        // Calculate the layout info..
        updateSizeRequirements(target);

        Insets insets = target.getInsets();
        width -= insets.left + insets.right;
        // The height argument is replaced by the first component's preferred height. The result
        // therefore never depends on the height passed in.
        height = mSizeRequirements.get(0).preferredSize.height;

        // Return the baseline of the first component
        return target.getComponent(0).getBaseline(width, height);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addLayoutComponent(String name, Component comp) {
        // The name becomes the constraint, so add("Vertical", comp) works like add(comp,
        // VERTICAL).
        addLayoutComponent(comp, name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        mConstraints.put(comp, constraints);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeLayoutComponent(Component comp) {
        mConstraints.remove(comp);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension minimumLayoutSize(Container target) {
        // Holds the AWT tree lock while child sizes are read, as the other size queries and
        // layoutContainer do.
        synchronized (target.getTreeLock()) {
            updateSizeRequirements(target);

            Dimension minSize = new Dimension(mSummedRequirement.minimumSize);
            Insets insets = target.getInsets();
            minSize.width = add(minSize.width, insets.left, insets.right);
            minSize.height = add(minSize.height, insets.top, insets.bottom);

            return minSize;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension preferredLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            updateSizeRequirements(target);

            Dimension prefSize = new Dimension(mSummedRequirement.preferredSize);
            Insets insets = target.getInsets();
            prefSize.width = add(prefSize.width, insets.left, insets.right);
            prefSize.height = add(prefSize.height, insets.top, insets.bottom);

            return prefSize;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension maximumLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            updateSizeRequirements(target);

            Dimension maxSize = new Dimension(mSummedRequirement.maximumSize);
            Insets insets = target.getInsets();
            // add() caps at Integer.MAX_VALUE. An unbounded maximum from VERTICAL or BOTH plus
            // insets does not wrap to a negative size.
            maxSize.width = add(maxSize.width, insets.left, insets.right);
            maxSize.height = add(maxSize.height, insets.top, insets.bottom);

            return maxSize;
        }
    }

    /**
     * {@inheritDoc}
     * @param host {@inheritDoc}
     */
    @Override
    public void layoutContainer(Container host) {

        synchronized (host.getTreeLock()) {
            if (host.getComponentCount() == 0) {
                return;
            }

            updateSizeRequirements(host);

            // Work on a copy of the size requirements
            List<SizeRequirement> currentSizeRequirements = new ArrayList<SizeRequirement>(mSizeRequirements);

            BG_TPageBoxLayout.SizeRequirement sumReq = mSummedRequirement;

            // Calculate the space available to the components
            Insets insets = host.getInsets();
            int topInset = insets.top;
            int bottomInset = host.getHeight() - insets.bottom;
            int yCurrent = topInset;
            int xCurrent = insets.left;
            int hostWidth = host.getWidth();
            int availableWidth = hostWidth - insets.right - xCurrent;

            // Positive means spare height and negative means missing height. Example: host height
            // 200, insets 10 and 10, summed preferred 150 gives diff 30.
            int diff = bottomInset - topInset - sumReq.preferredSize.height;

            // Count the components that can absorb the extra or missing height
            int verticalManagement = 0;
            if (diff > 0) {
                for (BG_TPageBoxLayout.SizeRequirement sizes : currentSizeRequirements) {
                    if (sizes.maximumSize.height > sizes.preferredSize.height) {
                        verticalManagement++;
                    }
                }
            } else if (diff < 0) {
                for (BG_TPageBoxLayout.SizeRequirement sizes : currentSizeRequirements) {
                    if (sizes.minimumSize.height < sizes.preferredSize.height) {
                        verticalManagement++;
                    }
                }
            }
            // When no component can grow or shrink, every component gets its preferred height.
            if (verticalManagement == 0) {
                diff = 0;
            }

            boolean firstComponent = true;
            int minY = yCurrent;
            Component[] components = host.getComponents();
            for (int i = 0; i < components.length; i++) {
                BG_TPageBoxLayout.SizeRequirement r = currentSizeRequirements.get(i);
                Component component = components[i];

                // Height-for-width components are sized to the real available width first, so
                // their preferred height matches that width.
                if (mHeightForWidthComponents != null && mHeightForWidthComponents.contains(component)) {
                    component.setSize(availableWidth,0);
                    // A copy, so the cached requirement keeps its measured size.
                    BG_TPageBoxLayout.SizeRequirement adjusted = new BG_TPageBoxLayout.SizeRequirement();
                    adjusted.minimumSize = r.minimumSize;
                    adjusted.maximumSize = r.maximumSize;
                    adjusted.insetableMarginInsets = r.insetableMarginInsets;
                    adjusted.preferredSize = new Dimension(component.getPreferredSize());
                    adjusted.preferredSize.height = heightForWidthHeight(components, i, adjusted.preferredSize.height);
                    r = adjusted;
                }

                int prefHeight = r.preferredSize.height;
                if (diff > 0 && r.maximumSize.height > r.preferredSize.height) {
                    // Rounded-up share of what is left, capped by this component's room to grow.
                    // Example: diff 10 over 3 flexible components gives 4, then 3, then 3.
                    int delta = Math.min(((diff + verticalManagement - 1)/ verticalManagement), r.maximumSize.height-r.preferredSize.height);
                    prefHeight += delta;
                    diff -= delta;
                    verticalManagement--;
                } else if (diff < 0 && r.minimumSize.height < r.preferredSize.height) {
                    int delta = Math.min(((-diff + verticalManagement - 1)/ verticalManagement), r.preferredSize.height-r.minimumSize.height);
                    prefHeight -= delta;
                    // prefHeight is below the preferred height here, so this raises diff by delta
                    // and moves it towards 0.
                    diff -= (prefHeight-r.preferredSize.height);
                    verticalManagement--;
                }

                // The width never exceeds the component's maximum; a narrower component is centred
                // below.
                int pWidth = Math.min(availableWidth, r.maximumSize.width);

                // No gap above the first visible component or above empty ones
                int localYGap = mGap;
                // The gap is already included in the heights from updateSizeRequirements. Here it
                // only moves the component down and shortens its bounds.
                if (firstComponent || prefHeight <= 0) {
                    localYGap = 0;
                }

                int thisX = xCurrent;
                if (pWidth < availableWidth) {
                    // Example: available 300, width 200 gives an offset of 50.
                    thisX += (availableWidth - pWidth) / 2;
                } else if (sumReq.insetableMarginInsets != null) {

                    // Align the component's insetable margins with the composed margins
                    int pPrimaryInsetLeft = 0;
                    int pPrimaryInsetRight = 0;
                    if (r.insetableMarginInsets != null) {
                        pPrimaryInsetLeft = r.insetableMarginInsets.left;
                        pPrimaryInsetRight = r.insetableMarginInsets.right;
                    }

                    // Shifts the component right by the margin it lacks on the left and narrows it
                    // for both sides. Example: composed margins 8 and 6, own margins 3 and 2 give
                    // x + 5 and width - 9.
                    int pPrimaryInsetLeftOffset = sumReq.insetableMarginInsets.left - pPrimaryInsetLeft;
                    thisX += pPrimaryInsetLeftOffset;
                    pWidth -= pPrimaryInsetLeftOffset + (sumReq.insetableMarginInsets.right - pPrimaryInsetRight);

                }

                // The bounds start below the gap and are that much shorter, so the gap stays
                // empty.
                component.setBounds(thisX,minY+localYGap,pWidth,prefHeight-localYGap);
                if (prefHeight > 0) {
                    firstComponent = false;
                }
                // Advances by the full height, gap included, so the next component starts right
                // after this slot.
                minY += prefHeight;

            }
        }
    }

    /**
     * {@inheritDoc}
     * @param target {@inheritDoc}
     */
    @Override
    public float getLayoutAlignmentX(Container target) {
        // Both alignments are 0.5, so the box asks its parent to be centred.
        return 0.5f;
    }

    /**
     * {@inheritDoc}
     * @param target {@inheritDoc}
     */
    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    /**
     * {@inheritDoc}
     * @param target {@inheritDoc}
     */
    @Override
    public void invalidateLayout(Container target) {
        // Drops the requirements whether or not caching is enabled.
        invalidateLayout();
    }

    /**
     * Sets a component as height for width.
     *
     * @param component the component to be set to height for width
     * @param heightForWidthSet set to true if this component is to be set to height for width; otherwise false
     */
    public void setRequestHeightForWidthFor(Component component, boolean heightForWidthSet) {
        // Does not invalidate the requirements. With caching on, the change takes effect after the
        // next invalidation.
        if (heightForWidthSet) {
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

    /**
     * Marks the layout as needing to rebuild the size requirements.
     */
    private void invalidateLayout() {
        // An empty list is the "not computed" marker checked in updateSizeRequirements.
        mSizeRequirements.clear();
        mSummedRequirement = null;
    }

    /**
     * Creates the size requirements for the box.
     * @param target the container that needs to be layed out
     */
    private void updateSizeRequirements(Container target) {
        // If we aren't caching the size requirement information than we assume that it will be invalid!
        if (!mCacheSizeRequirements) {
            invalidateLayout();
        }

        // If the requirements have already been set...
        if (!mSizeRequirements.isEmpty()) {
            // A container with no children never fills the list, so it recomputes every time.
            return;
        }


        // Create size requirements for the components
        boolean firstComponent = true;
        for (Component component : target.getComponents()) {
            SizeRequirement r = new SizeRequirement();

            if (mHeightForWidthComponents != null && mHeightForWidthComponents.contains(component)) {
                // Zero size first, so the preferred size does not depend on a previous width. It
                // is measured again at the box width further down.
                component.setSize(0,0);
            }
            r.minimumSize = component.getMinimumSize();
            r.preferredSize = component.getPreferredSize();
            r.maximumSize = component.getMaximumSize();
            if (component instanceof BG_IInsetable) {
                r.insetableMarginInsets = ((BG_IInsetable)component).getInsetableMarginInsets();
            }


            // Apply the user defined spacing only to visible components, gets rid of extra space around invisible components
            if (component.isVisible()) {
                if (firstComponent) {
                    firstComponent = false;
                } else {
                    r.minimumSize.height = add(r.minimumSize.height, mGap);
                    r.preferredSize.height = add(r.preferredSize.height, mGap);
                    r.maximumSize.height = add(r.maximumSize.height, mGap);
                }
            }

            Object constraints = mConstraints.get(component);
            // NONE pins the maximum to the preferred size. HORIZONTAL lets only the width grow,
            // and VERTICAL and BOTH remove the height limit.
            if (NONE.equals(constraints)) {
                r.maximumSize = new Dimension(r.preferredSize);
            } else if (HORIZONTAL.equals(constraints)) {
                r.maximumSize.width = Integer.MAX_VALUE;
                r.maximumSize.height = r.preferredSize.height;
            } else if (VERTICAL.equals(constraints)) {
                r.maximumSize.height = Integer.MAX_VALUE;
            } else if (BOTH.equals(constraints)) {
                r.maximumSize.width = Integer.MAX_VALUE;
                r.maximumSize.height = Integer.MAX_VALUE;
            }
            // Invisible components are not part of the layout
            if (!component.isVisible()) {
                r.minimumSize.height = 0;
                r.preferredSize.height = 0;
                r.maximumSize.height = 0;
            }

            mSizeRequirements.add(r);
        }

        // Calculate the composed primary insetable margin insets
        Insets primaryComposedInsetableMarginInsets = null;
        // The composed margin is the largest left and right margin of any insetable component. Top
        // and bottom stay 0.
        for (BG_TPageBoxLayout.SizeRequirement sizes : mSizeRequirements) {
            if (sizes.insetableMarginInsets != null) {
                if (primaryComposedInsetableMarginInsets == null) {
                    primaryComposedInsetableMarginInsets = new Insets(0,0,0,0);
                }
                primaryComposedInsetableMarginInsets.left = Math.max(primaryComposedInsetableMarginInsets.left, sizes.insetableMarginInsets.left);
                primaryComposedInsetableMarginInsets.right = Math.max(primaryComposedInsetableMarginInsets.right, sizes.insetableMarginInsets.right);
            }
        }

        Dimension summedMin = new Dimension(0, 0);
        Dimension summedPreff = new Dimension(0, 0);
        Dimension summedMax = new Dimension(0, 0);
        for (BG_TPageBoxLayout.SizeRequirement sizes : mSizeRequirements) {
            summedMin.height = add(summedMin.height, sizes.minimumSize.height);
            summedPreff.height = add(summedPreff.height, sizes.preferredSize.height);
            summedMax.height = add(summedMax.height, sizes.maximumSize.height);

            // Adjust width based on self insets and composite insets
            int insetOffset = 0;
            // Widens each component by the margin it lacks relative to the composed one. Example:
            // composed 8 and 6, own 3 and 2, preferred width 100 count as 109. A component without
            // insets counts as 114.
            if (primaryComposedInsetableMarginInsets != null) {
                if (sizes.insetableMarginInsets != null) {
                    insetOffset = (primaryComposedInsetableMarginInsets.left - sizes.insetableMarginInsets.left);
                    insetOffset += (primaryComposedInsetableMarginInsets.right - sizes.insetableMarginInsets.right);
                } else {
                    insetOffset = (primaryComposedInsetableMarginInsets.left + primaryComposedInsetableMarginInsets.right);
                }
            }
            // Children are stacked, so heights add up while the widths take the largest one.
            summedMin.width = Math.max(summedMin.width, add(sizes.minimumSize.width, insetOffset));
            summedPreff.width = Math.max(summedPreff.width, add(sizes.preferredSize.width, insetOffset));
            summedMax.width = Math.max(summedMax.width, add(sizes.maximumSize.width, insetOffset));
        }

        if (mHeightForWidthComponents != null) {
            for (Component component : mHeightForWidthComponents) {
                // A height-for-width component that is not a child of target is skipped.
                Component[] children = target.getComponents();
                int index = Arrays.asList(children).indexOf(component);
                if (index < 0) {
                    continue;
                }
                // Update the preferred size...
                SizeRequirement r = mSizeRequirements.get(index);
                Dimension oldDim = r.preferredSize;
                // Adjust the component's dimension
                component.setSize(summedPreff.width,0);
                Dimension newDim = new Dimension(component.getPreferredSize());
                newDim.height = heightForWidthHeight(children, index, newDim.height);
                summedPreff.height = add(summedPreff.height,(newDim.height-oldDim.height));
                r.preferredSize = newDim;
            }
        }

        mSummedRequirement = new SizeRequirement();
        mSummedRequirement.minimumSize = summedMin;
        mSummedRequirement.preferredSize = summedPreff;
        mSummedRequirement.maximumSize = summedMax;
        mSummedRequirement.insetableMarginInsets = primaryComposedInsetableMarginInsets;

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
     * Sums a list of integers and caps the max value to minimize overflow.
     * @param values the list of integers to add
     * @return the sum of the integers
     */
    private static int add(int... values) {
        // A long accumulator with a cap at Integer.MAX_VALUE. Example: MAX_VALUE + 10 gives
        // MAX_VALUE. Negative sums are not clamped.
        long sum = 0;
        for (int v : values) {
            sum += v;
        }
        return (int)Math.min(sum, Integer.MAX_VALUE);
    }


    /**
     * Per-component sizes and margins. In mSummedRequirement, heights are summed and widths are
     * the maxima.
     */
    private static class SizeRequirement {

        public Dimension minimumSize;
        public Dimension preferredSize;
        public Dimension maximumSize;
        public Insets insetableMarginInsets;
    }

}
