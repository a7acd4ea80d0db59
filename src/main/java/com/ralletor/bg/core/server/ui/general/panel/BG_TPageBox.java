package com.ralletor.bg.core.server.ui.general.panel;

import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;

import java.awt.LayoutManager;

/**
 * BG_TPageBox is a vertical page layout.<br>
 * The supported constraints are BG_TPageBoxLayout.NONE,
 * BG_TPageBoxLayout.HORIZONTAL, BG_TPageBoxLayout.VERTICAL,
 * and BG_TPageBoxLayout.BOTH.
 */
public class BG_TPageBox  extends BG_TInsetablePanel {

    /**
     * Creates a BG_TPageBox with no spacing between Components.
     */
    public BG_TPageBox() {
        this(0);
    }

    /**
     * Creates a BG_TPageBox with a specific spacing between Components.
     *
     * @param gap the number of pixels to insert between Components
     */
    public BG_TPageBox(int gap) {
        // Not opaque, so the parent's background shows through the panel.
        setOpaque(false);
        // The setters and getGap below only work while this layout stays installed; they throw if
        // another one replaces it.
        setLayout(new BG_TPageBoxLayout(gap));
    }

    /**
     * BG_TPageBox can optionally cache its size requirements information.<br>
     * WARNING: This method requires that you call invalidate() before making any changes
     * for the BG_TPageBox to adjust to new changes.
     * @param cacheSizeRequirements true to cache a layout's size requirements or false otherwise
     * @see com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout#setCacheSizeRequirements(boolean)
     */
    public void setCacheSizeRequirements(boolean cacheSizeRequirements) {
        LayoutManager layout = getLayout();
        // Throws instead of silently ignoring the call when setLayout has installed a different
        // layout manager.
        if (!(layout instanceof BG_TPageBoxLayout)) {
            throw new IllegalStateException("Caching requires a BG_TPageBoxLayout to be installed.");
        }
        ((BG_TPageBoxLayout)layout).setCacheSizeRequirements(cacheSizeRequirements);
    }

    /**
     * Sets the space between Components.
     * @param gap the spacing between Components
     */
    public void setGap(int gap) {
        LayoutManager layout = getLayout();
        if (!(layout instanceof BG_TPageBoxLayout)) {
            throw new IllegalStateException("Gap requires a BG_TPageBoxLayout to be installed.");
        }
        ((BG_TPageBoxLayout)layout).setGap(gap);
    }

    /**
     * Gets the space between Components.
     * @return the spacing between Components
     */
    public int getGap() {
        LayoutManager layout = getLayout();
        if (!(layout instanceof BG_TPageBoxLayout)) {
            throw new IllegalStateException("Gap requires a BG_TPageBoxLayout to be installed.");
        }
        return ((BG_TPageBoxLayout)layout).getGap();
    }

    /**
     * Returns the baseline for this page box.
     * @param width The Component width.
     * @param height The Component height.
     * @return The baseline or < 0 if no baseline could be determined.
     */
    @Override
    public int getBaseline(int width, int height) {
        LayoutManager layout = getLayout();
        // This defers to the page layout, which takes the baseline from the first component. Any
        // other layout falls back to the default Swing behaviour.
        if (layout instanceof BG_TPageBoxLayout) {
            return ((BG_TPageBoxLayout)layout).getBaseline(this, width, height);
        } else {
            return super.getBaseline(width, height);
        }
    }
}
