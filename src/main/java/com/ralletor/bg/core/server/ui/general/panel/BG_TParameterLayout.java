package com.ralletor.bg.core.server.ui.general.panel;

import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_ILayoutManager;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Layout for a parameter label and value component
 */
public class BG_TParameterLayout implements LayoutManager2, BG_ILayoutManager {

    /** show layout by coloring label yellow and value orange */
    private static final boolean SHOW_LAYOUT;

    static {
        // Read once at class load; only the exact value "1" turns the debug coloring on, so a
        // restart is needed to change it.
        SHOW_LAYOUT = "1".equals(System.getProperty("pilot.showlayout"));
    }

    /** label constraint */
    public static final String LABEL = "Label";

    /** value constraint */
    public static final String VALUE = "Value";

    /** no horizontal components fill, label is fixed size to preferred label width */
    public static final int NONE = 0;

    /** horizontally fills value, label is fixed size to preferred label width */
    public static final int HORIZONTAL = 1;

    /** fills value horizontally and vertically, label is fixed size to preferred label width */
    public static final int BOTH = 2;

    /** parameter group, label and value */
    private BG_TParameterGroup mGroup;
    /**
     * Null until a component is added with LABEL, and again after it is removed.
     */
    private Component mLabel;
    private int mLabelAlignment = SwingConstants.RIGHT;
    /**
     * Null until a component is added with VALUE or with no constraint.
     */
    private Component mValue;

    /** fill state */
    private int mFill;
    /**
     * Negative means no height limit. It is only applied when the fill is BOTH.
     */
    private int mMaxHeight;

    /** gap between label and value [pixels] */
    private int mGap;

    /**
     * Uses fill NONE. A null group is replaced by a private one, so this layout aligns only with
     * itself.
     */
    public BG_TParameterLayout(BG_TParameterGroup group) {
        this(group, NONE);
    }

    /**
     * constructor
     */
    public BG_TParameterLayout(BG_TParameterGroup group, int fill) {
        super();
        mGroup = group;
        mFill = fill;
        mMaxHeight = -1;
        // prepare gap between label and value
        if (BG_TSystem.MAC_OS_X) {
            mGap = 6;
        } else {
            mGap = 5;
        }
        // if no parameter group was specified, create a local one
        if (mGroup == null) {
            // Every sizing method dereferences mGroup, so the constructor never leaves it null.
            mGroup = new BG_TParameterGroup();
        }
        // add to parameter group
        mGroup.add(this);
    }

    //##############################################################################################
    //  C O N F I G U R E

    public void setFill(int fill) {
        mFill = fill;
    }

    public void setLabelAlignment(int labelAlignment) {
        mLabelAlignment = labelAlignment;
    }

    public void setMaximumHeight(int maxHeight) {
        mMaxHeight = maxHeight;
    }

    public Component getLabelComponent() {
        return mLabel;
    }

    public Component getValueComponent() {
        return mValue;
    }

    public void setGroup(BG_TParameterGroup group) {
        // Leave the old group first so this layout is counted in only one group's shared widths.
        if (mGroup != null) {
            mGroup.remove(this);
        }
        mGroup = group;
        if (mGroup != null) {
            mGroup.add(this);
        }
    }

    //##############################################################################################
    //  AWT.CONTAINER.COMPONENT.LAYOUTMANAGER2

    /**
     * adds a component to the layout
     * 
     * @param name constraint
     * @param component label or value component
     */
    @Override
    public void addLayoutComponent(String name, Component component) {
        addLayoutComponent(component, name);
    }

    /**
     * adds a component to the layout
     * 
     * @param component label or value component
     * @param constraint label or value (use constants LABEL or VALUE)
     * @throws IllegalArgumentException if the constraint is neither LABEL nor VALUE
     */
    @Override
    public void addLayoutComponent(Component component, Object constraint) {
        // One component per slot: a second add with the same constraint replaces the stored
        // reference.
        if (LABEL.equals(constraint)) {
            mLabel = component;
            // The group is invalidated, not only this layout, because label and value widths are
            // shared by all layouts in the group.
            mGroup.invalidate();
        } else if ((constraint == null) || VALUE.equals(constraint)) {
            mValue = component;
            mGroup.invalidate();
        } else {
            // A string other than LABEL or VALUE is rejected before the debug coloring runs.
            throw new IllegalArgumentException("cannot add to layout: unknown constraint: " + constraint);
        }
        if (SHOW_LAYOUT) {
            if (component instanceof JComponent) {
                ((JComponent) component).setOpaque(true);
                ((JComponent) component).setBackground((LABEL.equals(constraint) ? Color.YELLOW : Color.ORANGE));
            }
        }
    }

    /**
     * removes a component from the layout
     * 
     * @param component label or value component
     */
    @Override
    public void removeLayoutComponent(Component component) {
        // Matched by identity; a component not held in either slot is ignored.
        if (component == mLabel) {
            mLabel = null;
            mGroup.invalidate();
        } else if (component == mValue) {
            mValue = null;
            mGroup.invalidate();
        }
    }

    /**
     * calculates the minimum layout size
     */
    @Override
    public Dimension minimumLayoutSize(Container parent) {
        Dimension minimumLayoutSize;
        synchronized (parent.getTreeLock()) {
            // labels and values may have different sizes so for a common alignment we need to take the maximum ascent and
            // descent of all labels and values and always align all on this common baseline
            minimumLayoutSize = new Dimension(0, 0);
            int baselineAscent = 0;
            int baselineDescent = 0;
            // label
            minimumLayoutSize.width += mGroup.getPreferredLabelWidth();
            if ((mLabel != null) && mLabel.isVisible()) {
                Dimension minimumLabelSize = mLabel.getMinimumSize();
                minimumLayoutSize.height = Math.max(minimumLabelSize.height, minimumLayoutSize.height);
                // A negative baseline means none; such a component adds only to the height, not to
                // the shared ascent or descent.
                int baseline = mLabel.getBaseline(minimumLabelSize.width, minimumLabelSize.height);
                if (baseline >= 0) {
                    baselineAscent = Math.max(baselineAscent, baseline);
                    baselineDescent = Math.max(baselineDescent, minimumLabelSize.height - baseline);
                }
            }
            // value
            minimumLayoutSize.width += mGroup.getPreferredValueWidth();
            if ((mValue != null) && mValue.isVisible()) {
                Dimension minimumValueSize = mValue.getMinimumSize();
                minimumLayoutSize.height = Math.max(minimumValueSize.height, minimumLayoutSize.height);
                int baseline = mValue.getBaseline(minimumValueSize.width, minimumValueSize.height);
                if (baseline >= 0) {
                    baselineAscent = Math.max(baselineAscent, baseline);
                    baselineDescent = Math.max(baselineDescent, minimumValueSize.height - baseline);
                }
            }
            // Ascent and descent may come from different components. Label height 20 with baseline
            // 16 and value height 22 with baseline 12 give 16 + 10 = 26, which is more than 22.
            minimumLayoutSize.height = Math.max(baselineAscent + baselineDescent, minimumLayoutSize.height);
            // takes insets from parent and value of parameter group into account
            Insets insetableInsets = mGroup.getMaximumValueInsetableMarginInsets();
            // With a label, the gap sits between the columns and layoutContainer moves the value's
            // left margin into it, so only the right margin is added. Without a label, the value
            // starts at the left edge and needs both margins.
            if (mGroup.getPreferredLabelWidth() != 0) {
                minimumLayoutSize.width += mGap;
                minimumLayoutSize.width += insetableInsets.right;
            } else {
                minimumLayoutSize.width += (insetableInsets.left + insetableInsets.right);
            }
            Insets parentInsets = parent.getInsets();
            minimumLayoutSize.width += (parentInsets.left + parentInsets.right);
            minimumLayoutSize.height += (parentInsets.top + parentInsets.bottom);
        }
        return minimumLayoutSize;
    }

    /**
     * calculates the preferred layout size
     */
    @Override
    public Dimension preferredLayoutSize(Container parent) {
        // Same rules as minimumLayoutSize but with preferred sizes; the two must stay in step.
        Dimension preferredLayoutSize;
        synchronized (parent.getTreeLock()) {
            preferredLayoutSize = new Dimension(0, 0);
            int baselineAscent = 0;
            int baselineDescent = 0;
            // label
            preferredLayoutSize.width += mGroup.getPreferredLabelWidth();
            if ((mLabel != null) && mLabel.isVisible()) {
                Dimension preferredLabelSize = mLabel.getPreferredSize();
                preferredLayoutSize.height = Math.max(preferredLabelSize.height, preferredLayoutSize.height);
                int baseline = mLabel.getBaseline(preferredLabelSize.width, preferredLabelSize.height);
                if (baseline >= 0) {
                    baselineAscent = Math.max(baselineAscent, baseline);
                    baselineDescent = Math.max(baselineDescent, preferredLabelSize.height - baseline);
                }
            }
            // value
            preferredLayoutSize.width += mGroup.getPreferredValueWidth();
            if ((mValue != null) && mValue.isVisible()) {
                Dimension preferredValueSize = mValue.getPreferredSize();
                preferredLayoutSize.height = Math.max(preferredValueSize.height, preferredLayoutSize.height);
                int baseline = mValue.getBaseline(preferredValueSize.width, preferredValueSize.height);
                if (baseline >= 0) {
                    baselineAscent = Math.max(baselineAscent, baseline);
                    baselineDescent = Math.max(baselineDescent, preferredValueSize.height - baseline);
                }
            }
            preferredLayoutSize.height = Math.max(baselineAscent + baselineDescent, preferredLayoutSize.height);
            // takes insets from parent and value of parameter group into account
            Insets insetableInsets = mGroup.getMaximumValueInsetableMarginInsets();
            if (mGroup.getPreferredLabelWidth() != 0) {
                preferredLayoutSize.width += mGap;
                preferredLayoutSize.width += insetableInsets.right;
            } else {
                preferredLayoutSize.width += (insetableInsets.left + insetableInsets.right);
            }
            Insets parentInsets = parent.getInsets();
            preferredLayoutSize.width += (parentInsets.left + parentInsets.right);
            preferredLayoutSize.height += (parentInsets.top + parentInsets.bottom);
        }
        return preferredLayoutSize;
    }

    /**
     * calculates the maximum layout size
     */
    @Override
    public Dimension maximumLayoutSize(Container parent) {
        Dimension maximumLayoutSize;
        synchronized (parent.getTreeLock()) {
            // BOTH grows without bound, capped by mMaxHeight. NONE and HORIZONTAL stay at
            // preferred size. The group's fill-width flag decides whether the width may grow.
            switch (mFill) {
            case BOTH:
                maximumLayoutSize = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
                if (mMaxHeight >= 0) {
                    maximumLayoutSize.height = mMaxHeight;
                }
                if (!mGroup.getFillWidth()) {
                    maximumLayoutSize.width = preferredLayoutSize(parent).width;
                }
                break;
            case HORIZONTAL:
            case NONE:
                maximumLayoutSize = preferredLayoutSize(parent);
                if (mGroup.getFillWidth()) {
                    maximumLayoutSize.width = Integer.MAX_VALUE;
                }
                break;
            default:
                // setFill accepts any int; only NONE, HORIZONTAL and BOTH pass here.
                throw new IllegalStateException("unknown fill state: " + mFill);
            }
        }
        return maximumLayoutSize;
    }

    /**
     * layouts the components of the container
     */
    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets parentInsets = parent.getInsets();
            int minY = parentInsets.top;
            int maxY = parent.getHeight() - parentInsets.bottom;
            int minX = parentInsets.left;
            int maxX = parent.getWidth() - parentInsets.right;
            int stretchedWidth = maxX - minX;
            int stretchedHeight = maxY - minY;
            int preferredLabelWidth = mGroup.getPreferredLabelWidth();
            Insets valueInsets = mGroup.getMaximumValueInsetableMarginInsets();
            // Without a label, the value's left margin takes the place of the gap.
            int gap = ((preferredLabelWidth == 0) ? valueInsets.left : mGap);
            // Example: width 300, no parent insets, label column 100 and gap 5 leave 195 for the
            // value.
            int preferredValueWidth = stretchedWidth - preferredLabelWidth - gap;
            // determine size, baseline
            int labelBaseline = -1;
            if ((mLabel != null) && mLabel.isVisible()) {
                Dimension labelSize = mLabel.getPreferredSize();
                labelBaseline = mLabel.getBaseline(labelSize.width, labelSize.height);
            }
            int valueBaseline = -1;
            if ((mValue != null) && mValue.isVisible()) {
                Dimension valueSize = mValue.getPreferredSize();
                valueBaseline = mValue.getBaseline(valueSize.width, valueSize.height);
            }
            Insets valueInsetableInsets = null;
            if ((mValue instanceof BG_IInsetable) && mValue.isVisible()) {
                valueInsetableInsets = ((BG_IInsetable) mValue).getInsetableMarginInsets();
            }
            // layout
            int labelAndValueBaseline = Math.max(labelBaseline, valueBaseline);
            if ((mLabel != null) && mLabel.isVisible()) {
                Dimension preferredLabelSize = mLabel.getPreferredSize();
                // Label alignment defaults to right: the label's right edge ends at the label
                // column edge.
                int x = minX + preferredLabelWidth - preferredLabelSize.width;
                int y = minY + labelAndValueBaseline - labelBaseline;
                // center label vertically if no baseline
                if ((labelBaseline < 0) || (valueBaseline < 0)) {
                    y = minY + (stretchedHeight - preferredLabelSize.height) / 2;
                }
                // if the labels preferred width is larger than the preferred label with, we shrink the label to make
                // space for the value and move it accordingly
                int w = preferredLabelSize.width;
                // Example: a label wanting 120 in a 100 column gets delta 20, width 100 and x at
                // minX, so it never spills into the gap.
                if (w > preferredLabelWidth) {
                    int delta = w - preferredLabelWidth;
                    w -= delta;
                    x += delta;
                }
                // if the label is aligned left or leading, it starts at the left edge
                if ((mLabelAlignment == SwingConstants.LEFT) || (mLabelAlignment == SwingConstants.LEADING)) {
                    x = minX;
                }
                mLabel.setBounds(x, y, w, preferredLabelSize.height);
            }
            if ((mValue != null) && mValue.isVisible()) {
                Dimension preferredValueSize = mValue.getPreferredSize();
                int x = minX + preferredLabelWidth + gap;
                int y = minY + labelAndValueBaseline - valueBaseline;
                // don't align baseline if no baseline
                if ((labelBaseline < 0) || (valueBaseline < 0)) {
                    // Without a common baseline the value is top-aligned, while the label is
                    // centered.
                    y = minY;
                }
                // calculate position and size
                int w = preferredValueSize.width;
                if ((mFill == HORIZONTAL) || (mFill == BOTH)) {
                    w = preferredValueWidth;
                }
                // if the components preferred width is larger than the available width, we shrink the component to the
                // available width
                if (w > preferredValueWidth) {
                    // Never below the component's minimum width, so the value can extend past the
                    // parent's right inset.
                    w = Math.max(mValue.getMinimumSize().width, preferredValueWidth);
                }
                int h = preferredValueSize.height;
                // only determine height if vertical filling is enabled
                if (mFill == BOTH) {
                    h = stretchedHeight;
                }
                // if the components preferred height is larger than the available height, we shrink the component to
                // the available height
                if (h > stretchedHeight) {
                    h = Math.max(mValue.getMinimumSize().height, stretchedHeight);
                }
                // Insetable values are moved left by their own left margin so the visible edges
                // line up. Their width is reduced by the gap between the group's largest right
                // margin and their own. Example: group right 4, own left 3 and right 1 gives w + 3
                // - 3.
                if (valueInsetableInsets != null) {
                    x -= valueInsetableInsets.left;
                    if ((mFill == HORIZONTAL) || (mFill == BOTH)) {
                        w += valueInsetableInsets.left - (valueInsets.right - valueInsetableInsets.right);
                    } else if ((mFill == NONE) && (w < preferredValueSize.width)) {
                        // don't always set the width to the maximum
                        w += (valueInsetableInsets.left - (valueInsets.right - valueInsetableInsets.right));
                        // With NONE the value never grows beyond its preferred width.
                        w = Math.min(w, preferredValueSize.width);
                    }
                } else if ((mFill == HORIZONTAL) || (mFill == BOTH)) {
                    // A value without margins leaves room for the group's largest right margin, so
                    // its edge lines up with the insetable values.
                    w -= valueInsets.right;
                }
                // finally layout the value
                mValue.setBounds(x, y, w, h);
            }
        }
    }

    /**
     * @return 0.5f [1] (centered)
     */
    @Override
    public float getLayoutAlignmentX(Container parent) {
        return 0.5f;
    }

    /**
     * @return 0.5f [1] (centered)
     */
    @Override
    public float getLayoutAlignmentY(Container parent) {
        return 0.5f;
    }

    /**
     * invalidates the layout
     */
    @Override
    public void invalidateLayout(Container parent) {
        // Delegated to the group so the shared label and value widths are recomputed.
        mGroup.invalidate(parent);
    }

    //##############################################################################################
    //  BG_IINSETABLE

    /**
     * @param parent parent container
     * @return right value insetable margin of the parameter group if a label width is given, otherwise all value
     *         insetable margins of the parameter group
     */
    @Override
    public Insets getInsetableMarginInsets(Container parent) {
        Insets insetableMarginInsets;
        synchronized (parent.getTreeLock()) {
            // Matches the width rule in the size methods: with a label, only the right margin
            // reaches outside.
            if (mGroup.getPreferredLabelWidth() != 0) {
                Insets parentInsets = mGroup.getMaximumValueInsetableMarginInsets();
                insetableMarginInsets = new Insets(0, 0, 0, parentInsets.right);
            } else {
                insetableMarginInsets = mGroup.getMaximumValueInsetableMarginInsets();
            }
        }
        return insetableMarginInsets;
    }

    //##############################################################################################
    //  BG_ILAYOUTMANAGER

    /**
     * @param parent parent container
     * @param width bounds width
     * @param height bounds height
     * @return baseline
     */
    @Override
    public int getBaseline(Container parent, int width, int height) {
        // Ignores width and height and always uses preferred sizes. When neither component has a
        // baseline, it returns the top inset instead of -1.
        int baseline;
        synchronized (parent.getTreeLock()) {
            int baselineAscent = 0;
            int baselineDescent = 0;
            if ((mLabel != null) && mLabel.isVisible()) {
                Dimension minimumLabelSize = mLabel.getPreferredSize();
                int b = mLabel.getBaseline(minimumLabelSize.width, minimumLabelSize.height);
                if (b >= 0) {
                    baselineAscent = Math.max(baselineAscent, b);
                    baselineDescent = Math.max(baselineDescent, minimumLabelSize.height - b);
                }
            }
            if ((mValue != null) && mValue.isVisible()) {
                Dimension minimumValueSize = mValue.getPreferredSize();
                int b = mValue.getBaseline(minimumValueSize.width, minimumValueSize.height);
                if (b >= 0) {
                    baselineAscent = Math.max(baselineAscent, b);
                    baselineDescent = Math.max(baselineDescent, minimumValueSize.height - b);
                }
            }
            // consider baseline relative to parent
            baseline = baselineAscent + parent.getInsets().top;
        }
        return baseline;
    }

}// BG_TParameterLayout
