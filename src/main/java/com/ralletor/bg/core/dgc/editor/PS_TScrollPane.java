package com.ralletor.bg.core.dgc.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneLayout;

/**
 * Scroll pane of the zoomable graphs. Beside the row header it has a column footer: a viewport
 * below the center one that scrolls with it horizontally (the horizontal axis of a graph). The
 * lower left corner sits left of the footer, under the row header.
 * When snapping is on, each layout passes the viewport extent to calcSnappedToGridSize, so the
 * graph can fit its size to the visible area.
 */
class PS_TScrollPane extends JScrollPane
{
    private JViewport mColumnFooter;
    private final boolean mSnapToGrid;

    public PS_TScrollPane(boolean aSnapToGrid)
    {
        super();
        mSnapToGrid = aSnapToGrid;
        setLayout(new PS_TScrollPaneLayout());
    }

    /**
     * Puts a component in the column footer; its viewport follows the center viewport
     * horizontally.
     */
    public void setColumnFooterView(Component aView)
    {
        if (mColumnFooter == null)
        {
            mColumnFooter = createViewport();
            add(mColumnFooter);
            // keep the footer in step with the horizontal scroll position
            getViewport().addChangeListener(e -> {
                if (mColumnFooter != null && getViewport() != null)
                {
                    int x = getViewport().getViewPosition().x;
                    if (mColumnFooter.getViewPosition().x != x)
                        mColumnFooter.setViewPosition(new java.awt.Point(x, 0));
                }
            });
        }
        mColumnFooter.setView(aView);
        revalidate();
        repaint();
    }

    public JViewport getColumnFooter()
    {
        return mColumnFooter;
    }

    /**
     * Called on each layout with the extent of the center viewport when snapping is on.
     * Subclasses fit the graph to it; returns the size the view takes.
     */
    protected Dimension calcSnappedToGridSize(Dimension aViewportExtent)
    {
        return aViewportExtent;
    }

    /**
     * Scroll pane layout that takes the column footer's height off the bottom of the center area.
     */
    private class PS_TScrollPaneLayout extends ScrollPaneLayout
    {
        @Override
        public Dimension preferredLayoutSize(Container aParent)
        {
            Dimension d = super.preferredLayoutSize(aParent);
            if (mColumnFooter != null && mColumnFooter.isVisible())
                d.height += mColumnFooter.getPreferredSize().height;
            return d;
        }

        @Override
        public Dimension minimumLayoutSize(Container aParent)
        {
            Dimension d = super.minimumLayoutSize(aParent);
            if (mColumnFooter != null && mColumnFooter.isVisible())
                d.height += mColumnFooter.getMinimumSize().height;
            return d;
        }

        @Override
        public void layoutContainer(Container aParent)
        {
            super.layoutContainer(aParent);

            if (mColumnFooter != null && mColumnFooter.isVisible() && viewport != null)
            {
                int footerHeight = mColumnFooter.getPreferredSize().height;
                Rectangle vp = viewport.getBounds();
                footerHeight = Math.min(footerHeight, vp.height);
                vp.height -= footerHeight;
                viewport.setBounds(vp);
                if (rowHead != null)
                {
                    Rectangle rh = rowHead.getBounds();
                    rh.height = vp.height;
                    rowHead.setBounds(rh);
                }
                mColumnFooter.setBounds(vp.x, vp.y + vp.height, vp.width, footerHeight);

                Component corner = lowerLeft;
                if (corner != null)
                {
                    int cornerX = (rowHead != null) ? rowHead.getX() : getInsets().left;
                    int cornerWidth = (rowHead != null) ? rowHead.getWidth() : 0;
                    corner.setBounds(cornerX, vp.y + vp.height, cornerWidth, footerHeight);
                }
            }

            if (mSnapToGrid && viewport != null)
            {
                calcSnappedToGridSize(viewport.getExtentSize());
            }
        }
    }
}
