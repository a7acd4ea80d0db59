package com.ralletor.bg.core.server.ui.general.panel;

import com.ralletor.bg.core.server.ui.general.BG_IInsetable;

import java.awt.Container;
import java.awt.Insets;
import java.util.ArrayList;

/**
 * ParameterGroup represents a group of BG_TParameterLayout.<br>
 * <p>
 * This class registers all the BG_TParameterLayout objects in group, to account for the maximum width
 * of labels and values in the form, so that they can be aligned in columns.
 */
public class BG_TParameterGroup {

    private ArrayList<BG_TParameterLayout> mLayouts = new ArrayList<BG_TParameterLayout>();
    /**
     * -1 means no minimum. The > comparisons let any non-negative preferred width win over it.
     */
    private int mMinimumLabelWidth = -1;
    /**
     * When not set explicitly, -1 here means it must be recomputed from the labels.
     */
    private int mPreferredLabelWidth;
    private boolean mPreferredLabelWidthSet;
    /**
     * Starts at 0. The first add() sets it to -1 through invalidate().
     */
    private int mPreferredValueWidth;
    /**
     * null means the maximum insets must be recomputed.
     */
    private Insets mMaximumValueInsetableMarginInsets;
    private boolean mFillWidth;

    /**
     * Constructor.
     */
    public BG_TParameterGroup() {
        this(false);
    }

    /**
     * Constructor.
     *
     * @param fillWidth true to specify that all the value components in this parameter group grab
     * all the unused width in their respective containers; false otherwise.
     */
    public BG_TParameterGroup(boolean fillWidth) {
        mFillWidth = fillWidth;
    }

    /**
     * Adds a parameter layout to the parameter group.
     * @param layout the parameter layout to add
     */
    public void add(BG_TParameterLayout layout) {
        // A null layout is ignored and causes no invalidation.
        if (layout == null) {
            return;
        }

        mLayouts.add(layout);
        invalidate();
    }

    /**
     * Removes a parameter layout from the parameter group.
     * @param layout the parameter layout to remove
     */
    public void remove(BG_TParameterLayout layout) {
        if (layout == null) {
            return;
        }

        mLayouts.remove(layout);
        invalidate();
    }

    /**
     * Sets the minimum label width in pixels.
     *
     * @param minimumLabelWidth the minimum label width in pixels.
     */
    public void setMinimumLabelWidth(int minimumLabelWidth) {
        // Not cached, since it is applied every time getPreferredLabelWidth() is called.
        mMinimumLabelWidth = minimumLabelWidth;
    }

    /**
     * Sets the preferred label width in pixels.
     *
     * @param labelWidth the preferred label width in pixels
     */
    public void setPreferredLabelWidth(int labelWidth) {
        // A negative width switches back to computing the width from the labels.
        if (labelWidth >= 0) {
            mPreferredLabelWidth = labelWidth;
            mPreferredLabelWidthSet = true;
        } else {
            mPreferredLabelWidth = -1;
            mPreferredLabelWidthSet = false;
        }
    }

    /**
     * Gets the preferred label width in pixels.
     *
     * @return the preferred label width in pixels
     */
    public int getPreferredLabelWidth() {
        if (mPreferredLabelWidthSet) {
            // The minimum wins. Example: minimum 80, preferred 60 gives 80.
            return (mMinimumLabelWidth > mPreferredLabelWidth) ? mMinimumLabelWidth : mPreferredLabelWidth;
        } else {
            if (mPreferredLabelWidth == -1) {
                updatePreferredLabelWidth();
            }
            return (mMinimumLabelWidth > mPreferredLabelWidth) ? mMinimumLabelWidth : mPreferredLabelWidth;
        }
    }

    /**
     * Gets the preferred value width in pixels.
     *
     * @return the preferred value width in pixels
     */
    public int getPreferredValueWidth() {
        if (mPreferredValueWidth == -1) {
            updatePreferredValueWidth();
        }

        return mPreferredValueWidth;
    }

    /**
     * Gets the maximum insets across all of the value components
     *
     * @return the maximum insets across all of the value components
     */
    public Insets getMaximumValueInsetableMarginInsets() {
        if (mMaximumValueInsetableMarginInsets == null) {
            updateMaximumInsetableMarginInsets();
        }

        // Returns a copy so callers cannot change the cached insets.
        return (Insets)mMaximumValueInsetableMarginInsets.clone();
    }

    /**
     * Queries whether or not the value components in this parameter group fill in all the unused
     * space in their respective containers.
     *
     * @return true if value components in this parameter group fill in all the unused width in
     * their respective containers; false otherwise.
     */
    public boolean getFillWidth() {
        return mFillWidth;
    }

    /**
     * Invalidates the cache for this parameter group.
     */
    public void invalidate() {
        invalidate(null);
    }

    /**
     * Invalidates the cache for this parameter group.
     *
     * @param container the Container that is revalidating
     */
    public void invalidate(Container container) {

        // Checked before clearing: other containers only need updating if the old insets were
        // actually in use.
        boolean hasValueInsets = mMaximumValueInsetableMarginInsets != null;
        // A label width set explicitly survives invalidation.
        if (!mPreferredLabelWidthSet) {
            mPreferredLabelWidth = -1;
        }
        mPreferredValueWidth = -1;
        mMaximumValueInsetableMarginInsets = null;

        // Invalidate the other containers of the group if the value insets had been computed
        if (container != null && container.isValid() && hasValueInsets) {
            for (BG_TParameterLayout layout : mLayouts) {

                // Find the container of the layout through its label or value component
                Container layoutContainer = null;
                if (layout.getLabelComponent() != null) {
                    layoutContainer = layout.getLabelComponent().getParent();
                }
                if (layoutContainer == null && layout.getValueComponent() != null) {
                    layoutContainer = layout.getValueComponent().getParent();
                }
                // Skips the calling container and any container that is already invalid or hidden.
                if (layoutContainer != null && layoutContainer != container && layoutContainer.isValid() &&
                    layoutContainer.isVisible()) {
                    layoutContainer.invalidate();
                }
            }
        }
    }

    /**
     * Update the preferred label width in pixels.
     */
    private void updatePreferredLabelWidth() {
        if (mPreferredLabelWidthSet) {
            return;
        }

        // The automatic width is the widest label preferred width, or 0 without labels.
        mPreferredLabelWidth = 0;
        for (BG_TParameterLayout layout : mLayouts) {
            if (layout.getLabelComponent() != null) {
                mPreferredLabelWidth =
                        Math.max(mPreferredLabelWidth, layout.getLabelComponent().getPreferredSize().width);
            }
        }
    }

    /**
     * Update the preferred value width in pixels.
     */
    private void updatePreferredValueWidth() {
        mPreferredValueWidth = 0;
        for (BG_TParameterLayout layout : mLayouts) {
            if (layout.getValueComponent() != null) {
                mPreferredValueWidth =
                        Math.max(mPreferredValueWidth, layout.getValueComponent().getPreferredSize().width);
            }
        }
    }

    /**
     * Update the maximum insetable margin insets for this parameter group.
     */
    private void updateMaximumInsetableMarginInsets() {
        // Each side is maximised independently. Example: (2,4,0,0) and (0,1,3,5) give (2,4,3,5).
        Insets maximumInsets = new Insets(0, 0, 0, 0);
        for (BG_TParameterLayout layout : mLayouts) {
            if (layout.getValueComponent() instanceof BG_IInsetable) {
                Insets insets = ((BG_IInsetable)layout.getValueComponent()).getInsetableMarginInsets();
                if (insets != null) {
                    maximumInsets.top = Math.max(maximumInsets.top, insets.top);
                    maximumInsets.left = Math.max(maximumInsets.left, insets.left);
                    maximumInsets.bottom = Math.max(maximumInsets.bottom, insets.bottom);
                    maximumInsets.right = Math.max(maximumInsets.right, insets.right);
                }
            }
        }

        mMaximumValueInsetableMarginInsets = maximumInsets;
    }
}
