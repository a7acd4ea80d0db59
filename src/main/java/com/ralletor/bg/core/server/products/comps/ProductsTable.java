/*
 * A Swing table for product rows. It gets special handling when its model is a CachedTableModel.
 * setModel then carries the old model's sort column and direction over to the new model and builds
 * a column selector. That selector backs the header popup menu and the column dialog. setModel
 * also applies each column's resizable, header, sortable and visible settings. A property listener
 * turns header sort clicks into sortByColumn calls on the model. The other overrides adjust
 * selection, key handling and rendering, and run an optional hook after each model change.
 */
package com.ralletor.bg.core.server.products.comps;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.base.ProductTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.BitSet;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ProductsTable extends BG_TTable implements BG_IFreeable
{
    /**
     * Read once from the default toolkit. It decides which modifier counts as the menu shortcut
     * key below.
     */
    private static final int MENU_SHORTCUT_KEY_MASK = Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask();

    /**
     * Tests the extended modifier that matches the platform's menu shortcut: META_DOWN_MASK when
     * the shortcut mask is META_MASK, otherwise CTRL_DOWN_MASK.
     */
    public static boolean isMenuShortcutKeyDown(MouseEvent anEvent)
    {
        return (anEvent.getModifiersEx() & (MENU_SHORTCUT_KEY_MASK == InputEvent.META_MASK ? InputEvent.META_DOWN_MASK
                : InputEvent.CTRL_DOWN_MASK)) != 0;
    }

    private ColumnSelector iColumnSelector;
    /**
     * When non-null, isCellSelected answers from these bit sets instead of the selection models.
     * Rows are indexed by view row and columns by view column.
     */
    private BitSet iTemporaryRowSelection;
    private BitSet iTemporaryColSelection;
    /**
     * Optional callback run after every table model change.
     */
    private Runnable iDataHook;

    public ProductsTable(TableModel aModel)
    {
        super();

        // Client property for painting the selection background while the table lacks focus.
        putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

        // Allow the user to change the column order.
        getTableHeader().setReorderingAllowed(true);

        setDragEnabled(false);
        setRowSelectionAllowed(true);

        sizeColumnsToFit(2);

        getColumnModel().setColumnMargin(0);

        // Set preferred renderers for column class types.
        setDefaultRenderer(Icon.class, ProductTableRenderer.getIconRenderer());
        // Renderers are chosen by a column's class, so a model column class must match one of
        // these types to use them.
        setDefaultRenderer(String.class, ProductTableRenderer.getStringRenderer());
        setDefaultRenderer(JLabel.class, ProductTableRenderer.getLabelRenderer());
        setDefaultRenderer(Number.class, ProductTableRenderer.getNumberRenderer());
        setDefaultRenderer(BG_TURL.class, ProductTableRenderer.getUrlRenderer());
        setDefaultRenderer(MS_TNameWrapper.class, ProductTableRenderer.getStatusRenderer());
        setDefaultRenderer(Date.class, ProductTableRenderer.getDateRenderer());

        // Set after the renderers, so the setModel override below configures columns with them
        // already installed.
        setModel(aModel);

        addPropertyChangeListener(new SortHandler());
    }

    public void setDataHook(Runnable aDataHook)
    {
        iDataHook = aDataHook;
    }

    /** {@inheritDoc} */
    public void setModel(TableModel aModel)
    {
        // Only a CachedTableModel gets the sorting and column configuration below.
        if (!(aModel instanceof CachedTableModel))
        {
            super.setModel(aModel);
            return;
        }
        CachedTableModel model = (CachedTableModel)aModel;

        // Copy the sort state before installing the new model, so the new data arrives already
        // sorted. A negative sorted column means unsorted, so no sort is run then.
        if (getModel() instanceof CachedTableModel)
        {
            final CachedTableModel oldModel = (CachedTableModel)getModel();

            model.setSortedAscent(oldModel.getSortedAscent());
            model.setSortedColumn(oldModel.getSortedColumn());

            if (oldModel.getSortedColumn() >= 0)
            {
                model.sortByColumn();
            }
        }

        // Set the model.
        super.setModel(model);

        // Get new column model.
        TableColumnModel newColModel = getColumnModel();

        // Create the column selector. The column selector doesn't need to be visible on the screen.
        // Adding all new columns completes the column selector which backs the header popup menu.
        TableColumn[] columns = new TableColumn[newColModel.getColumnCount()];
        iColumnSelector = new ColumnSelector(this, columns);

        // Walks view columns and records each under its model index, with whether the model lets
        // it be hidden.
        for (int index = 0; index < newColModel.getColumnCount(); index++)
        {
            TableColumn column = newColModel.getColumn(index);
            int columnModelIndex = column.getModelIndex();
            iColumnSelector.setTableColumn(columnModelIndex, column);
            iColumnSelector.setColumnHidable(columnModelIndex, model.isColumnCanHide(columnModelIndex));
        }

        // Configure columns
        for (int index = 0; index < model.getColumnCount(); index++)
        {
            TableColumn column = newColModel.getColumn(index);
            int columnModelIndex = column.getModelIndex();
            column.setResizable(model.isResizable(columnModelIndex));
            column.setHeaderValue(model.getColumnName(columnModelIndex));
            setSortable(index, model.sortingAllowed(columnModelIndex));
        }
        // Hide unselected columns.
        for (int index = 0; index < model.getColumnCount(); index++)
        {
            if (!model.isColumnVisible(index))
            {
                removeColumn(iColumnSelector.getTableColumn(index));
            }
        }

        // Table header context menu
        BG_TColumnSelectionPopupMenu contextMenu = new BG_TColumnSelectionPopupMenu(iColumnSelector);
        BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), contextMenu);
    }

    // ===============================================
    // Table editing and selection of specific columns
    // ===============================================

    public boolean isSelectable(int aRow, int aColumn)
    {
        // Requires a CachedTableModel, otherwise the cast throws. The view column is converted to
        // its model index first.
        CachedTableModel model = (CachedTableModel)getModel();
        return model.isSelectable(convertColumnIndexToModel(aColumn));
    }

    public void clearSelection()
    {
        super.clearSelection();
        // Keep the first model column selected after clearing.
        if (getColumnCount() > 0)
        {
            // convertColumnIndexToView returns -1 when model column 0 is hidden. The bounds check
            // then skips the column selection.
            int columnIndex = convertColumnIndexToView(0);
            if (columnIndex >= 0 && columnIndex < getColumnCount())
            {
                setColumnSelectionInterval(columnIndex, columnIndex);
            }
        }
    }

    public void selectAll()
    {
        super.selectAll();
        // After selecting all, only view column 0 stays in the column selection.
        if (getColumnSelectionAllowed())
        {
            setColumnSelectionInterval(0, 0);
        }
    }

    public boolean getScrollableTracksViewportHeight()
    {
        if (!(getParent() instanceof JViewport))
        {
            return false;
        }
        // Stretches the table to the viewport height only when the viewport is taller than the
        // table's preferred height. Example: viewport 400, table 250 gives true.
        return ((JViewport)getParent()).getHeight() > getPreferredSize().height;
    }

    /**
     * Lays out the cell's rendered panel at the cell's bounds and converts aPoint into cell
     * coordinates. Example: cell at (100,32) with point (110,40) gives (10,8). It returns true
     * only when the child found there is itself a JPanel.
     */
    public boolean isForcedBackground(int row, int col, Point aPoint)
    {
        if (row < 0 || col < 0)
        {
            return false;
        }

        Component renderedComp = prepareRenderer(getCellRenderer(row, col), row, col);

        if (renderedComp instanceof JPanel)
        {
            Rectangle rect = getCellRect(row, col, true);
            renderedComp.setBounds(rect);
            ((JPanel)renderedComp).getLayout().layoutContainer((JPanel)renderedComp);

            Point position = new Point(aPoint.x - (int)rect.getX(), aPoint.y - (int)rect.getY());
            if (((JPanel)renderedComp).getComponentAt(position) instanceof JPanel)
            {
                return true;
            }
        }
        return false;
    }

    public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
    {
        // Held under the AWT tree lock while preparing. Returns null instead of a component when
        // the row no longer exists in the model.
        synchronized (getTreeLock())
        {
            // The model may have shrunk since the view asked for this row.
            if (row >= getModel().getRowCount())
            {
                ProductLog.error("prepareRenderer: Row index is not valid anymore.");
                return null;
            }

            Component comp;
            if (renderer instanceof ProductTableRenderer)
            {
                final ProductTableRenderer otherRenderer = (ProductTableRenderer)renderer;
                comp = super.prepareRenderer(otherRenderer, row, column);
                // Clears the renderer's empty flag after the base class has configured it for this
                // cell.
                otherRenderer.setEmpty(false);
            }
            else
            {
                comp = super.prepareRenderer(renderer, row, column);
            }
            return comp;
        }
    }

    public boolean isCellSelected(int aRow, int aColumn)
    {
        if (iTemporaryRowSelection == null)
        {
            return super.isCellSelected(aRow, aColumn);
        }

        // A cell counts as selected only if it passes both tests. Each test counts only when its
        // selection kind is allowed. Example: with rows allowed and columns not, row 3 set in the
        // bit set selects every cell of row 3.
        return (!getRowSelectionAllowed() || iTemporaryRowSelection.get(aRow))
                && (!getColumnSelectionAllowed() || iTemporaryColSelection.get(aColumn));
    }

    /** {@inheritDoc} */
    public void tableChanged(TableModelEvent e)
    {
        // The hook runs after the base class has processed the change, so it sees the updated
        // table.
        super.tableChanged(e);
        if (iDataHook != null)
        {
            iDataHook.run();
        }
    }

    public void visibleSelection()
    {
        ListSelectionModel lsm = getSelectionModel();
        int minSelectionIdx = lsm.getMinSelectionIndex();
        int maxSelectionIdx = lsm.getMaxSelectionIndex();
        if (minSelectionIdx >= 0 && maxSelectionIdx >= 0)
        {
            // Builds the union of the first and last selected rows' column-0 rectangles. Example:
            // rows 5 to 9 at height 16 give y=80 and height 80, and the whole range scrolls into
            // view.
            Rectangle rect0 = getCellRect(minSelectionIdx, 0, true);
            Rectangle rect1 = getCellRect(maxSelectionIdx, 0, true);
            scrollRectToVisible(new Rectangle(rect0.x, rect0.y, rect1.x + rect1.width - rect0.x, rect1.y + rect1.height - rect0.y));
        }
    }

    public void showColumnSelectionDialog()
    {
        Window ancestor = SwingUtilities.getWindowAncestor(this);
        // The dialog is owned by this table's window and edits the same selector as the header
        // menu.
        BG_TColumnSelectionDialog dialog = new BG_TColumnSelectionDialog(ancestor, iColumnSelector);
        dialog.ShowDialog();
    }

    public BG_TDefaultColumnSelector getColumnSelector()
    {
        return iColumnSelector;
    }

    /** {@inheritDoc} */
    public void BGFree()
    {
        // Unsets the default renderers for these six types.
        setDefaultRenderer(Icon.class, null);
        setDefaultRenderer(String.class, null);
        setDefaultRenderer(JLabel.class, null);
        setDefaultRenderer(Number.class, null);
        setDefaultRenderer(BG_TURL.class, null);
        setDefaultRenderer(MS_TNameWrapper.class, null);
    }

    /** {@inheritDoc} */
    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
    {
        // Returning true marks the left and right keys as handled, so no binding moves the
        // selection sideways.
        switch (e.getKeyCode())
        {
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_RIGHT:
                // Left and right keys are consumed without any action.
                return true;
            default:
                break;
        }

        return super.processKeyBinding(ks, e, condition, pressed);
    }

    protected String getIdentification()
    {
        return this.getClass().getSimpleName();
    }

    /**
     * Subclass of the default selector that only forwards the table and column array.
     */
    private class ColumnSelector extends BG_TDefaultColumnSelector
    {
        public ColumnSelector(JTable aTable, TableColumn[] aColumnSet)
        {
            super(aTable, aColumnSet);
        }
    }

    private class SortHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent aEvent)
        {
            // Any of "selectedColumnHeader" or "sortOrder" can set the column
            // to sort.
            if (aEvent.getPropertyName().equals("selectedColumnHeader")
                    || aEvent.getPropertyName().equals("sortOrder"))
            {
                // A negative selected header means no column, so nothing is sorted. A column whose
                // model disallows sorting is also skipped.
                int colID = getSelectedColumnHeader();
                if (colID < 0)
                {
                    return;
                }

                CachedTableModel model = (CachedTableModel)getModel();
                if (!model.sortingAllowed(colID))
                {
                    return;
                }

                // Writes the column and direction into the model, then sorts. Only ASCENDING
                // counts as ascending; any other order sorts descending.
                SortOrder sort = getSortOrder(colID);
                model.setSortedColumn(colID);
                model.setSortedAscent(sort.equals(SortOrder.ASCENDING));
                model.sortByColumn();
            }
        }
    }

    /**
     * Paints a 10 by 10 square of one color. The components go to java.awt.Color's float
     * constructor, which throws unless each is within 0 to 1.
     */
    public static class RGBIcon implements Icon
    {
        int iHeight = 10;
        int iWidth = 10;

        float iR, iB, iG;

        public RGBIcon(float aR, float aG, float aB)
        {
            iR = aR;
            iB = aB;
            iG = aG;
        }

        public int getIconHeight()
        {
            return iHeight;
        }

        public int getIconWidth()
        {
            return iWidth;
        }

        public void paintIcon(Component aComponent, Graphics g, int x, int y)
        {
            g.setColor(new Color(iR, iG, iB));
            g.fillRect(x, y, iWidth, iHeight);
        }
    }
}
