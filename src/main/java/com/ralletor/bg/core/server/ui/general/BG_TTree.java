package com.ralletor.bg.core.server.ui.general;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * <p>Adds
 * <ul>
 * <li>nicer scrolling (explained below)</li>
 * <li>support to get location of the {@link #getPopupLocation(MouseEvent)} call
 * correctly when the show popup menu trigger is pressed and focus request handling</li>
 * <li>support to show the selection background painter when tree focus is lost by
 * repainting it automatically.</li>
 * </ul>
 * </p>
 *
 * <p>Better scrolling: With this you can scroll a given path to visible and scroll
 * it upwards or center until it is align with the center of the scrollable.
 * In that way the selected item is on a nice position and you can see some
 * items above and some more below.</p>
 * <p>The new feature of the repainting on focus gained or lost is given by setting the
 * "paintInactiveSelectionBackground" property to true. This will install listeners to
 * get notified about focus gained and focus lost events.
 * In this listeners we do an additional repainting of the selected rows, which is cheaper than
 * repainting the whole tree and which is necessary to show the selection background color
 * on focus changes correctly.
 * </p>
 */
public class BG_TTree extends JTree
{
    /** Creates a default <code>BG_TTree</code> */
    public BG_TTree()
    {
        super();
        initialize();
    }

    /** Creates a <code>BG_TTree</code> with the specified model. */
    public BG_TTree(TreeModel newModel)
    {
        super(newModel);
        initialize();
    }

    /** Creates a <code>BG_TTree</code> which displays the root node. */
    public BG_TTree(TreeNode root)
    {
        super(root);
        initialize();
    }

    /** Creates a <code>BG_TTree</code> with the specified root node using a default tree model. */
    public BG_TTree(TreeNode root, boolean asksAllowsChildren)
    {
        super(root,asksAllowsChildren);
        initialize();
    }

    /** Creates a <code>BG_TTree</code> with the specified values. */
    public BG_TTree(Object[] value)
    {
        super(value);
        initialize();
    }

    /** Creates a <code>BG_TTree</code> with the specified values. */
    public BG_TTree(Vector<?> value)
    {
        super(value);
        initialize();
    }

    /** Creates a <code>BG_TTree</code> with the specified values. */
    public BG_TTree(Hashtable<?,?> value)
    {
        super(value);
        initialize();
    }

    // === better scrolling

    /**
     * Scrolls the item identified by path so that it is visible on the
     * viewport.
     * @param path the <code>TreePath</code> identifying the node to
     *             bring into view
     * @param center if the path should be vertically aligned in the center
     */
    public void scrollPathToVisible(TreePath path, boolean center)
    {
        // Without centring this is plain JTree scrolling. With centring, a null path is ignored.
        if (center)
        {
            if(path != null)
            {
                // Expands the ancestors; getPathBounds returns null for a path that is not
                // viewable.
                makeVisible(path);
                Rectangle bounds = getPathBounds(path);
                if (bounds != null)
                {
                    Rectangle visibleRectangle = getVisibleRect();

                    // Rows at least as tall as the viewport are scrolled to without centring.
                    if (center && bounds.height < visibleRectangle.height)
                    {
                        // scroll, so our item is align with the center of the scrollable

                        // translate
                        int diff = (visibleRectangle.height - bounds.height) / 2;

                        // align on row;
                        int rowHeight = getRowHeight();
                        // A row height of 0 or less means variable row heights, so the offset is
                        // not aligned to rows.
                        if (rowHeight > 0)
                        {
                            // With a 200 px viewport and 20 px rows, diff is (200-20)/2 = 90,
                            // rounded down to 80, which is 4 whole rows.
                            diff = (diff / rowHeight) * rowHeight;
                        }

                        // scroll by diff value
                        bounds.y = bounds.y - diff;
                        // The target rectangle starts diff above the row and is one viewport tall,
                        // so scrolling to it places the row near the middle.
                        bounds.height = visibleRectangle.height;
                    }

                    scrollRectToVisible(bounds);

                    // Tells assistive technologies that the visible rows changed.
                    if (this.accessibleContext != null)
                    {
                        ((AccessibleJTree)this.accessibleContext).fireVisibleDataPropertyChange();
                    }
                }
            }
        }
        else
        {
            scrollPathToVisible(path);
        }
    }


    @Override
    public Point getPopupLocation(MouseEvent event)
    {
        // On a popup trigger, focus the tree and select the row under the mouse before the popup is shown.
        if (event != null && event.isPopupTrigger() && event.getSource() == this)
        {
            requestFocusInWindow();

            // -1 means the pointer is over empty space, so the selection is cleared and the popup
            // acts on nothing.
            int row = getRowForLocation(event.getPoint().x, event.getPoint().y);
            if (row != -1)
            {
                // this row is not selected yet => change selection
                if (!isRowSelected(row))
                {
                    // Clicking inside an existing multi-selection keeps the whole selection.
                    setSelectionRow(row);
                }
            }
            else
            {
                // no selection
                if (!getSelectionModel().isSelectionEmpty())
                {
                    getSelectionModel().clearSelection();
                }
            }
        }

        // The location itself is left to JTree; only focus and selection are changed here.
        return super.getPopupLocation(event);
    }


    // === repaint selection if focus on "inactive selection painted" trees get lost ===

    private void initialize()
    {
        // Every constructor calls this. Focus listeners are installed only once the property turns
        // true.
        addPropertyChangeListener("paintInactiveSelectionBackground", new PropertyChangeHandler());
    }

    private class PropertyChangeHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent event)
        {
            if (event.getPropertyName().equals("paintInactiveSelectionBackground"))
            {
                // add logig to install/uninstall focus listeners
                if ((Boolean)event.getNewValue())
                {
                    // The handler and the window-focus repainting are set up only the first time
                    // the property turns true.
                    if (mFocusHandler == null)
                    {
                        mFocusHandler = new FocusHandler();

                        // make sure tree son't loose it selection
                        BG_TRepainter.repaintComponentOnWindowFocusChanges(BG_TTree.this);
                    }

                    addFocusListener(mFocusHandler);
                }
                else if (mFocusHandler != null)
                {
                    // The handler is kept, so turning the property back on reuses it. The
                    // window-focus repainting stays registered.
                    removeFocusListener(mFocusHandler);
                }
            }
        }
    }

    private class FocusHandler implements FocusListener
    {
        public void focusGained(FocusEvent e)
        {
            try
            {
                // Failures are printed, so a repaint error does not break focus event dispatch.
                repaintSelectedNodes();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        public void focusLost(FocusEvent e)
        {
            try
            {
                repaintSelectedNodes();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * Repaints all selected rows to display selection background correctly.
         * We do NOT call invalidate here, cause this does not seem to be necessary.
         */
        private void repaintSelectedNodes()
        {
            int nbrSelectedNodes = getSelectionCount();
            // With no selection, nothing is repainted.
            if (nbrSelectedNodes == 1)
            {
                // just the one selected => fast repainting
                int[] selectedRows = getSelectionRows();
                if (selectedRows != null && selectedRows.length == 1)
                {
                    Rectangle bounds = getRowBounds(selectedRows[0]);
                    if (bounds != null)
                    {
                        // extend bounds over complete component width
                        bounds.x = 0;
                        // Row bounds cover only the node cell. Widening them to the full tree
                        // width also repaints selection background painted beside the cell.
                        bounds.width = getWidth();

                        repaint(bounds);
                    }
                    else
                    {
                        repaint();
                    }
                }
                else
                {
                    // fallback
                    repaint();
                }
            }
            else if (nbrSelectedNodes > 1)
            {
                // finally repainting all selected nodes;
                repaint();
            }
        }
    }

    private FocusHandler mFocusHandler;
}
