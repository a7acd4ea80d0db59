/*
 * Extends JList with click handling based on the area a cell renderer actually paints rather than
 * the whole cell, gray placeholder text for an empty list, centring scroll, and optional
 * stretching of a vertical list to the viewport width. locationToIndex2 is the shared hit test:
 * mouse presses, drags and popup triggers use it to decide whether a point is on an item, and
 * clear or keep the selection accordingly. Setting the "paintInactiveSelectionBackground" client
 * property to TRUE attaches a focus listener that repaints the selected range when focus changes.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Vector;

import javax.swing.CellRendererPane;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class BG_TList<E>
    extends JList<E>
{
    private String mPlaceholderText;
    /**
     * Set through setAutoResizeVerticalColumn; read on every viewport layout.
     */
    private boolean mAutoResizeVerticalColumn = false;
    /**
     * Created lazily the first time the inactive-selection property is set to TRUE, then reused.
     */
    private FocusHandler mFocusHandler;

    public BG_TList()
    {
        initialize();
    }

    public BG_TList(ListModel<E> model)
    {
        super(model);
        initialize();
    }

    public BG_TList(E[] listData)
    {
        super(listData);
        initialize();
    }

    public BG_TList(Vector<? extends E> listData)
    {
        super(listData);
        initialize();
    }

    public void setAutoResizeVerticalColumn(boolean value)
    {
        mAutoResizeVerticalColumn = value;
    }

    /**
     * With VERTICAL layout and the flag set, cells stretch to the viewport width and no horizontal
     * scroll bar appears.
     */
    @Override
    public boolean getScrollableTracksViewportWidth()
    {
        if(mAutoResizeVerticalColumn && (getLayoutOrientation() == JList.VERTICAL))
        {
            return true;
        }

        return super.getScrollableTracksViewportWidth();
    }

    /**
     * Returns -1 unless the point is inside the component the renderer produces for that cell;
     * locationToIndex alone also returns the nearest cell for points in empty space below the last
     * item.
     */
    public int locationToIndex2(Point location)
    {
        int index = locationToIndex(location);
        if(index < 0)
        {
            return -1;
        }

        Rectangle cellBounds = getCellBounds(index, index);
        if((cellBounds == null) || !cellBounds.contains(location))
        {
            return -1;
        }

        ListCellRenderer<? super E> cellRenderer = getCellRenderer();
        if(cellRenderer == null)
        {
            return -1;
        }

        // The renderer component has to be in the list's renderer pane to be laid out like a
        // painted cell.
        CellRendererPane rendererPane = null;
        for(Component component : getComponents())
        {
            if(component instanceof CellRendererPane)
            {
                rendererPane = (CellRendererPane)component;
                break;
            }
        }

        // With no renderer pane, being inside the cell bounds counts as a hit.
        if(rendererPane == null)
        {
            return index;
        }

        // Rendered as not selected and not focused, so selection styling does not change the hit
        // area.
        Component renderedComponent = cellRenderer.getListCellRendererComponent(this, getModel().getElementAt(index), index, false, false);
        if(renderedComponent.getParent() != rendererPane)
        {
            rendererPane.add(renderedComponent);
        }

        // The size matches how the cell is painted: full list width in vertical layout, otherwise
        // the cell's own width.
        renderedComponent.setBounds(0, 0, (getLayoutOrientation() == VERTICAL) ? getWidth() : cellBounds.width, cellBounds.height);
        renderedComponent.validate();

        // The point is converted to the cell's coordinates, and the renderer's own contains
        // decides whether it is a hit.
        boolean pointInRenderer = renderedComponent.contains(location.x - cellBounds.x, location.y - cellBounds.y);
        rendererPane.remove(renderedComponent);

        return pointInRenderer ? index : -1;
    }

    /**
     * On a popup trigger the item under the mouse becomes the selection before the menu opens; a
     * click on empty space clears the selection, so menu actions apply to what was clicked.
     */
    @Override
    public Point getPopupLocation(MouseEvent event)
    {
        if((event != null) && event.isPopupTrigger() && (event.getSource() == this))
        {
            requestFocusInWindow();

            int index = locationToIndex2(event.getPoint());
            if(index >= 0)
            {
                // Clicking an item that is already selected keeps a multi-item selection intact.
                if(!getSelectionModel().isSelectedIndex(index))
                {
                    getSelectionModel().setSelectionInterval(index, index);
                }
            }
            else
            {
                if(!getSelectionModel().isSelectionEmpty())
                {
                    getSelectionModel().clearSelection();
                }
            }
        }

        return super.getPopupLocation(event);
    }

    /**
     * With center true and the cell shorter than the visible area, a rectangle as tall as the view
     * with the cell in its middle is scrolled into view; for example, a 200 pixel view and a 20
     * pixel cell at y 500 give y 410, height 200. An invalid index does nothing.
     */
    public void ensureIndexIsVisible(int index, boolean center)
    {
        Rectangle bounds = getCellBounds(index, index);
        if(bounds != null)
        {
            Rectangle visibleRect = getVisibleRect();
            if(center && (bounds.height < visibleRect.height))
            {
                // Half the spare height goes above the cell.
                int offsetWithinCellViewPort = (visibleRect.height - bounds.height) / 2;

                bounds.y = bounds.y - offsetWithinCellViewPort;
                bounds.height = visibleRect.height;
            }

            scrollRectToVisible(bounds);
        }
    }

    public void setPlaceholderText(String text)
    {
        mPlaceholderText = text;

        repaint();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        paintPlaceholderText(g);
    }

    @Override
    protected void processMouseEvent(MouseEvent e)
    {
        // A left press outside every rendered item clears the selection; BG_TSeparatedList
        // instances keep the default handling.
        if((e.getID() == MouseEvent.MOUSE_PRESSED) && (e.getButton() == MouseEvent.BUTTON1) && !(this instanceof BG_TSeparatedList))
        {
            int index = locationToIndex2(e.getPoint());
            if(index == -1)
            {
                requestFocusInWindow();
                clearSelection();
                // The event is consumed but still goes to super, so listeners still receive it and
                // those that check isConsumed can skip it.
                e.consume();
            }
        }

        super.processMouseEvent(e);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e)
    {
        // Drags over empty space are consumed so they do not extend the selection.
        if((e.getID() == MouseEvent.MOUSE_DRAGGED) && !(this instanceof BG_TSeparatedList))
        {
            int index = locationToIndex2(e.getPoint());
            if(index == -1)
            {
                e.consume();
            }
        }

        super.processMouseMotionEvent(e);
    }

    private void initialize()
    {
        BG_TPenClickRecognizer.installRecognizer(this);
        // putClientProperty fires a property change under its key, so this listener sees the
        // client property being set.
        addPropertyChangeListener("paintInactiveSelectionBackground", new PropertyChangeHandler());
    }

    /**
     * Draws only when the text is non-empty and the model has no elements, on a copy of the
     * Graphics that is disposed afterwards, so the hints, clip and colour do not leak into other
     * painting.
     */
    private void paintPlaceholderText(Graphics g)
    {
        if(mPlaceholderText == null)
        {
            return;
        }

        if(mPlaceholderText.isEmpty())
        {
            return;
        }

        if(getModel().getSize() != 0)
        {
            return;
        }

        Graphics2D g2 = (Graphics2D)g.create();
        // The desktop's font hints make the placeholder antialias like other text on the platform.
        @SuppressWarnings("unchecked")
        Map<RenderingHints.Key, ?> desktopHints = (Map<RenderingHints.Key, ?>)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if(desktopHints != null)
        {
            g2.addRenderingHints(desktopHints);
        }

        Font font = UIManager.getFont("Label.font");

        g2.setFont(font);
        g2.setColor(Color.GRAY);

        // Positions start from the border's top-left inset, and drawing is clipped to the area
        // inside the border.
        int x = 0;
        int y = 0;

        Border border = getBorder();
        if(border != null)
        {
            Insets insets = border.getBorderInsets(this);
            if(insets != null)
            {
                x += insets.left;
                y += insets.top;

                g2.clipRect(insets.left, insets.top, getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
            }
        }

        FontMetrics fontMetrics = g2.getFontMetrics(font);
        Rectangle2D bounds2d = fontMetrics.getStringBounds(mPlaceholderText, g2);
        Dimension size = getSize();

        // Centred horizontally; the + 0.5 rounds the text width to the nearest pixel.
        x += (size.width - (int)(bounds2d.getWidth() + 0.5)) / 2;
        // Placed a quarter of the way down the free space instead of at its middle; with height
        // 200 and text 20 high, y is 45 plus the top inset before the ascent turns it into a
        // baseline.
        y += (size.height - (int)(bounds2d.getHeight() + 0.5)) / 4;

        int baseLineOffset = fontMetrics.getAscent();

        g2.drawString(mPlaceholderText, x, y + baseLineOffset);
        g2.dispose();
    }

    /**
     * Repaints one rectangle from the first to the last selected index, covering the whole
     * selected range, so selection colours follow focus.
     */
    private void repaintCellFocus()
    {
        int[] selectedIndices = getSelectedIndices();
        if(selectedIndices.length == 0)
        {
            return;
        }

        Rectangle bounds = getCellBounds(selectedIndices[0], selectedIndices[(selectedIndices.length - 1)]);
        if(bounds != null)
        {
            repaint(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    /**
     * Responds to the "paintInactiveSelectionBackground" client property: TRUE adds the focus
     * listener, any other value removes it.
     */
    private class PropertyChangeHandler
        implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            if(event.getPropertyName().equals("paintInactiveSelectionBackground"))
            {
                if(Boolean.TRUE.equals(event.getNewValue()))
                {
                    // The window-focus repainter is registered once, together with the handler's
                    // creation.
                    if(mFocusHandler == null)
                    {
                        mFocusHandler = new FocusHandler();
                        BG_TRepainter.repaintComponentOnWindowFocusChanges(BG_TList.this);
                    }
                    addFocusListener(mFocusHandler);
                }
                else if(mFocusHandler != null)
                {
                    // Only removes the listener; the handler object is kept for later reuse.
                    removeFocusListener(mFocusHandler);
                }
            }
        }
    }

    /**
     * Repaints on both gaining and losing focus, since the selection is painted differently in
     * each state.
     */
    private class FocusHandler
        implements FocusListener
    {
        @Override
        public void focusGained(FocusEvent event)
        {
            // Errors while repainting are printed instead of thrown, so focus event delivery
            // carries on.
            try
            {
                repaintCellFocus();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void focusLost(FocusEvent event)
        {
            try
            {
                repaintCellFocus();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
