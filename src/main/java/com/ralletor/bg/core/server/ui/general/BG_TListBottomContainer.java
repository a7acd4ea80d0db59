/*
 * Wraps a list and a component placed under it in one panel that a scroll pane can show as a
 * single view. Its sizes and scroll steps come from the list, so scrolling feels like scrolling
 * the list alone, and the panel stretches to a taller viewport so the bottom component sits at the
 * viewport's bottom edge.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

public class BG_TListBottomContainer
    extends JPanel
    implements Scrollable
{
    /**
     * The list supplies every Scrollable answer apart from the height-tracking rule.
     */
    private JList<?> mList;

    public BG_TListBottomContainer(JList<?> list, Component bottomComponent)
    {
        mList = list;

        setLayout(new BorderLayout());

        add(list, BorderLayout.CENTER);
        add(bottomComponent, BorderLayout.PAGE_END);
    }

    /**
     * The bottom component is not counted here; the viewport is sized for the list only.
     */
    @Override
    public Dimension getPreferredScrollableViewportSize()
    {
        return mList.getPreferredScrollableViewportSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        return mList.getScrollableUnitIncrement(visibleRect, orientation, direction);
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        return mList.getScrollableBlockIncrement(visibleRect, orientation, direction);
    }

    @Override
    public boolean getScrollableTracksViewportWidth()
    {
        return mList.getScrollableTracksViewportWidth();
    }

    @Override
    public boolean getScrollableTracksViewportHeight()
    {
        // A VERTICAL_WRAP list with no fixed row count wraps to the available height, so it must
        // always fill the viewport height.
        if((mList.getLayoutOrientation() == JList.VERTICAL_WRAP) && (mList.getVisibleRowCount() <= 0))
        {
            return true;
        }

        // getUnwrappedParent skips any JLayer wrapping, so the check finds the real viewport.
        Container parent = SwingUtilities.getUnwrappedParent(this);
        if(parent instanceof JViewport)
        {
            // Stretch only when the viewport is taller than the content; otherwise scroll at
            // preferred height.
            return parent.getHeight() > getPreferredSize().height;
        }

        return false;
    }
}
