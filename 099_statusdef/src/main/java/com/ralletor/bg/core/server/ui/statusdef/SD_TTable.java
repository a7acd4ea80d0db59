/*
 * A Swing table for a milestone-definition model that draws colour cells as filled squares and
 * true booleans as a checkmark icon. It sizes columns from the model's longest value per column,
 * capped by a fixed width table. When its selected header or sort order changes, it re-sorts rows
 * through the model and keeps the prior selection. Selection helpers act only when the model is an
 * SD_TTableModel, and the visibility helpers act only when the parent is a JViewport.
 */
package com.ralletor.bg.core.server.ui.statusdef;

import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class SD_TTable extends BG_TTable implements BG_IFreeable
{
    //
    //  private klass
    //
    private class HeaderListener implements PropertyChangeListener
    {
        public HeaderListener()
        {
            super();
        }

        public void propertyChange(final PropertyChangeEvent propertyChangeEvent)
        {
            // Only these two table properties trigger a sort, using the currently selected header
            // column. The sort is ascending when that column's order equals ASCENDING and
            // descending for any other order.
            if (propertyChangeEvent.getPropertyName().equals("selectedColumnHeader") || propertyChangeEvent.getPropertyName().equals("sortOrder"))
            {
                int column = getSelectedColumnHeader();
                sortColumn(column, (getSortOrder(column).equals(BG_TTable.SortOrder.ASCENDING)));
            }
        }
    }

    private class ColorRenderer extends DefaultTableCellRenderer
    {
        public ColorRenderer()
        {
            super();
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.CENTER);
        }

        public void setValue(Object value)
        {
            if (value != null)
            {
                final Color color = (Color) value;
                // The swatch side is the row height minus 5, so a 16-pixel row gives an 11 by 11
                // square. A row height of 5 or less gives a non-positive size, which the
                // BufferedImage constructor rejects with an exception.
                final int width = getRowHeight() - 5;
                final BufferedImage image = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
                final Graphics2D g2 = image.createGraphics();
                g2.setColor(color);
                g2.fillRect(0, 0, width, width);
                g2.dispose();
                // No text is set in this override, so the cell shows the swatch icon as its
                // content.
                setIcon(new ImageIcon(image));
            }
            else
            {
                setIcon(null);
            }
        }
    }

    private class BooleanRenderer extends DefaultTableCellRenderer
    {
        public BooleanRenderer()
        {
            super();
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.CENTER);
        }

        public void setValue(Object value)
        {
            if (value != null)
            {
                // False and null both leave the cell without an icon, and no text is set here, so
                // only true values show anything.
                setIcon(((Boolean) value).booleanValue() ? sIconCheckmark : null);
            }
            else
            {
                setIcon(null);
            }
        }
    }

    //
    //  class constants
    //
    private static final int sMaxColWidths[] = { 150, 150, 35, 35, 230, 50, 50 };
    /**
     * Loaded once and shared by every BooleanRenderer instance.
     */
    private static final BG_TImageIcon sIconCheckmark = BG_TImageIcon.LoadImageFor("check_ok");

    //
    //  constructors
    //
    public SD_TTable()
    {
        super();
        // Both constructors run init so the renderers and the header listener exist however the
        // table is built.
        init();
    }

    public SD_TTable(SD_TTableModel dm)
    {
        super(dm);
        init();
    }

    //
    //  initialization
    //
    private void init()
    {
        // Renderers are chosen by the class that the model reports for each column.
        setDefaultRenderer(String.class, new BG_TDefaultTableCellRenderer());
        setDefaultRenderer(Color.class, new ColorRenderer());
        setDefaultRenderer(Boolean.class, new BooleanRenderer());
        
        setShowHorizontalLines(true);
        setGridColor(Color.LIGHT_GRAY);
        // The listener is registered on the table itself, so sorting follows the table's own
        // property events.
        addPropertyChangeListener(new HeaderListener());
    }

    //
    //  overwrites from base class
    //
    protected void initColumnSizes()
    {
        TableModel m = getModel();
        if (m != null && m instanceof SD_TTableModel)
        {
            final SD_TTableModel sdtm = (SD_TTableModel) m;
            TableColumn column = null;
            int headerWidth = 0;
            int cellWidth = 0;
            // Each visible column gets the larger of its header width and its longest-value width,
            // each first capped by sMaxColWidths[col]. For column 4, a header of 80 and a value of
            // 200 give 200 under the 230 cap; a 300-pixel value in column 0 is capped at 150. The
            // model must have no more than seven columns, and longValues must cover each of them.
            final Object[] longValues = sdtm.getLongestValuePerColumn();
            final TableCellRenderer headerRenderer = (TableCellRenderer) getTableHeader().getDefaultRenderer();

            for (int col = 0; col < sdtm.getColumnCount(); col++)
            {
                final int viewCol = convertColumnIndexToView(col);
                // Columns removed from the column model convert to -1 and are skipped.
                if (viewCol >= 0)
                {
                    column = getColumnModel().getColumn(viewCol);
                    int comp_width = 0;
                    final Component comp2 = headerRenderer.getTableCellRendererComponent(this,
                                                column.getHeaderValue(),
                                                false, false, 0, 0);
                    comp_width = sMaxColWidths[col];
                    // Header text wider than the cap is clipped to the cap, for example 150 for
                    // column 0.
                    headerWidth = java.lang.Math.min(comp_width, comp2.getPreferredSize().width);

                    cellWidth = 0;
                    if (longValues[col] != null)
                    {
                        TableCellRenderer r = getDefaultRenderer(sdtm.getColumnClass(col));
                        Component c = r.getTableCellRendererComponent(this, longValues[col],
                                       false, false, 0, col);
                        comp_width = sMaxColWidths[col];
                        cellWidth = java.lang.Math.min(comp_width, c.getPreferredSize().width);
                    }
                    column.setPreferredWidth(java.lang.Math.max(headerWidth, cellWidth));
                    // these columns always use their fixed width
                    if (col == 2 || col == 3 || col == 5 || col == 6)
                    {
                        // This overrides the measured width just set, so these columns take their
                        // cap value whatever their content.
                        column.setPreferredWidth(sMaxColWidths[col]);
                    }
                }
            }
        }
    }
    /**
     * No resources are held, so there is nothing to release.
     */
    public void BGFree(){}

    //
    //  select milestones by their values
    //
    public void setSelectedValues(Vector<MS_TNameWrapper> values)
    {
        TableModel m = getModel();
        if (m != null && m instanceof SD_TTableModel)
        {
            final SD_TTableModel sdtm = (SD_TTableModel) m;
            // The old selection is dropped first. Values the model cannot find, or whose index is
            // out of range, are silently skipped, so the result can be an empty selection.
            getSelectionModel().clearSelection();
            for (Enumeration<MS_TNameWrapper> e = values.elements(); e.hasMoreElements();)
            {
                final int index = sdtm.indexOf(e.nextElement());
                int rowCount = sdtm.getRowCount();
                if (index >=0 && index < rowCount) 
                {
                    // The model index is used directly as the selection row.
                    getSelectionModel().addSelectionInterval(index, index);
                }
            }
        }
    }

    public int setSelectedValue(String value)
    {
        TableModel m = getModel();
        if (m != null && m instanceof SD_TTableModel)
        {
            final SD_TTableModel sdtm = (SD_TTableModel) m;
            getSelectionModel().clearSelection();
            final int index = sdtm.indexOf(value);
            int rowCount = sdtm.getRowCount();
            if (index >=0 && index < rowCount) 
            {
                getSelectionModel().addSelectionInterval(index, index);
            }
            // The found index is returned even when it falls outside the row range and selects
            // nothing. The method gives -1 when the model is not an SD_TTableModel.
            return index;
        }
        return -1;
    }
    
    public boolean isRowVisible(int row)
    {
        if (!(getParent() instanceof JViewport))
        {
            return false;
        }
        JViewport viewport = (JViewport)(getParent());
        // The cell rectangle of column 0 is in table coordinates and is shifted by the view
        // position into viewport coordinates. The row counts as visible only if that whole
        // rectangle, spacing included, fits in the visible extent.
        Rectangle r = getCellRect(row, 0, true);
        Point pt = viewport.getViewPosition();
        r.setLocation(r.x - pt.x, r.y - pt.y);
        return new Rectangle(viewport.getExtentSize()).contains(r);
    }

    public void scrollRowToVisible(int row)
    {
        if (!(getParent() instanceof JViewport))
        {
            return;
        }
        JViewport viewport = (JViewport)(getParent());
        Rectangle r = getCellRect(row, 0, true);
        Point pt = viewport.getViewPosition();
        r.setLocation(r.x - pt.x, r.y - pt.y);
        // The rectangle was converted to viewport coordinates first because the viewport scrolls
        // relative to its own coordinate space.
        viewport.scrollRectToVisible(r);
    }

    //
    //  handling of columns
    //
    protected void hideColumn(int colIndex)
    {
        TableColumn column;
        boolean columnExists = false;
        
        // The search matches on model index and stops at the first match, so at most one column is
        // removed. Nothing happens when no shown column has that index.
        for (Enumeration<TableColumn> e = getColumnModel().getColumns(); e.hasMoreElements()&& !columnExists;)
        {
            column = e.nextElement();
            if (column.getModelIndex() == colIndex)
            {
                columnExists = true;
                getColumnModel().removeColumn(column);
            }
        }
    }

    protected void addSortableColumn(int colIndex, boolean select)
    {
        // column not shown
        if (getColumn(colIndex) == null)
        {
            return;
        }
        if (select)
        {
            selectColumnHeader(colIndex);
        }
    }

    /**
     * Despite the parameter name, this matches on model index. It returns null when no column in
     * the column model has that index.
     */
    private TableColumn getColumn(int vColIndex)
    {
        TableColumn column = null;
        boolean columnExists = false;
        
        for (Enumeration<TableColumn> e = getColumnModel().getColumns(); e.hasMoreElements() && !columnExists;)
        {
            column = e.nextElement();
            if (column.getModelIndex() == vColIndex)
            {
                columnExists = true;
            }
        }
        if (columnExists)
        {
            return column;
        }
        else
        {
            return null;
        }
    }

    //
    //  handling of rows
    //
    private void sortColumn(int column, Boolean ascending)
    {
        TableModel m = getModel();
        if (m != null && m instanceof SD_TTableModel)
        {
            final SD_TTableModel sdtm = (SD_TTableModel) m;
            Vector selectedValues = null;
            // Selected rows are saved as milestone definitions because row indices change once the
            // rows are reordered.
            final int[] selectedRows = getSelectedRows();
            if (selectedRows != null && selectedRows.length > 0)
            {
                selectedValues = new Vector(selectedRows.length);
                for (int i : selectedRows)
                {
                    selectedValues.addElement(sdtm.getMilestoneDefinition(i));
                }
            }
            sdtm.sortMilestoneDefinitions(column, ascending);
            // JTable drops its selection on a full data-changed event, so the saved definitions
            // are looked up again afterwards.
            sdtm.fireTableDataChanged();
            if (selectedValues != null)
            {
                // Definitions that were selected before the sort are reselected at their new row
                // positions.
                setSelectedValues(selectedValues);
            }
        }
    }
}
