/*
 * Panel meant as a scroll pane view: it tracks the viewport width, can stretch to the viewport
 * height when asked, and reports a configurable viewport height and vertical unit step. Its
 * answers to the Scrollable queries read the fields below and, for height tracking, the enclosing
 * JViewport.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * panel which implements the Scrollable interface
 */
public class BG_TScrollablePanel extends BG_TInsetablePanel implements Scrollable {

    /**
     * Zero or less means getPreferredScrollableViewportSize keeps the panel's own preferred
     * height.
     */
    private int mPreferredScrollableViewportHeight = 0;
    /**
     * With no setter this stays true, so the viewport sizes the panel to its own width.
     */
    private boolean mScrollableTracksViewportWidth = true;
    private int mVerticalUnitIncrement = 17;
    private boolean mFillsViewportHeight = false;

    public void setFillsViewportHeight(boolean fillsViewportHeight) {
        boolean oldValue = mFillsViewportHeight;
        mFillsViewportHeight = fillsViewportHeight;
        revalidate();
        repaint();
        firePropertyChange("fillsViewportHeight", oldValue, mFillsViewportHeight);
    }

    public boolean getFillsViewportHeight() {
        return mFillsViewportHeight;
    }

    /**
     * @see javax.swing.Scrollable#getPreferredScrollableViewportSize()
     */
    @Override
    public Dimension getPreferredScrollableViewportSize() {
        Dimension preferredSize = getPreferredSize();
        if (mPreferredScrollableViewportHeight > 0) {
            preferredSize.height = mPreferredScrollableViewportHeight;
        }
        return preferredSize;
    }

    /**
     * @see javax.swing.Scrollable#getScrollableBlockIncrement(java.awt.Rectangle, int, int)
     */
    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // block identical to view size so panel scrolls as a single block
        if (orientation == SwingConstants.HORIZONTAL) {
            // A block step equals the visible extent, e.g. a 300 px tall view moves 300 px per
            // page.
            return visibleRect.width;
        }
        else {
            return visibleRect.height;
        }
    }

    /**
     * @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Height is tracked only while the viewport is taller than the panel's preferred height,
        // so short content is stretched to fill it and tall content still scrolls.
        return getFillsViewportHeight() && getParent() instanceof JViewport &&
            ((JViewport) getParent()).getHeight() > getPreferredSize().height;
    }

    /**
     * @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return mScrollableTracksViewportWidth;
    }

    /**
     * @see javax.swing.Scrollable#getScrollableUnitIncrement(java.awt.Rectangle, int, int)
     */
    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        if (orientation == SwingConstants.VERTICAL) {
            return mVerticalUnitIncrement;
        }
        else {
            // Horizontal steps are fixed at 17 px; only the vertical step can be changed.
            return 17;
        }
    }

    public void setVerticalUnitIncrement(int verticalUnitIncrement) {
        mVerticalUnitIncrement = verticalUnitIncrement;
    }

    public void setPreferredScrollableViewportHeight(int preferredScrollableViewportHeight) {
        mPreferredScrollableViewportHeight = preferredScrollableViewportHeight;
        validate();
    }

}
