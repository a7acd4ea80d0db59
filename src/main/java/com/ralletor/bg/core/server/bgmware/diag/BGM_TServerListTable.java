/*
 * Sets up a Swing table over a server-list model for the given service. The PID column is pinned
 * to 45 pixels with right-aligned values. A debug-level column, edited through a combo box of the
 * model's levels, is built and sized, then removed from the column model so that it starts hidden.
 * toggleDebugLevelColumn later adds or removes that same column object.
 */
package com.ralletor.bg.core.server.bgmware.diag;

import com.ralletor.bg.core.server.ui.general.BG_TTable;

import java.awt.Color;
import java.awt.FontMetrics;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

@SuppressWarnings("serial")
class BGM_TServerListTable extends BG_TTable 
{
    /**
     * Must match whether iCol1 is in the column model, because toggling trusts this flag instead
     * of querying the model.
     */
    private boolean iVis1;
    
    private TableColumn iCol1;

    BGM_TServerListTable(String aService) 
    {
        // Construct the superclass...
        super(new BGM_TServerListTableModel(aService));
        
        iVis1 = false;
        
        setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);
        setBackground(Color.white);
        setRowSelectionAllowed(false);
        setColumnSelectionAllowed(false);
        // no column rearrangement
        getTableHeader().setReorderingAllowed(false);        

        TableColumn c;
        FontMetrics fm = getFontMetrics(getFont());
        TableColumnModel tcm = getColumnModel();
        
        // column #2 is PID
        c = tcm.getColumn(BGM_TServerListTableModel.sColPID);
        c.setMinWidth(45);
        c.setMaxWidth(45);
        c.setWidth(45);
        // right aligned
        DefaultTableCellRenderer tcr = new DefaultTableCellRenderer();
        tcr.setHorizontalAlignment(SwingConstants.RIGHT);
        c.setCellRenderer(tcr);

        // column #3 is Debug level
        String number = "10";
        // The width fits the header text plus a two-digit sample, so "Required DBG Level" is
        // measured as "Required DBG Level10". Equal min and max widths stop the column from being
        // resized.
        final int w = SwingUtilities.computeStringWidth(fm, getModel().getColumnName(
            BGM_TServerListTableModel.sColDBG) +
            number);
        c = tcm.getColumn(BGM_TServerListTableModel.sColDBG);
        c.setMinWidth(w);
        c.setMaxWidth(w);
        c.setPreferredWidth(w);
        c.setResizable(false);
        // Combo box
        c.setCellEditor(new DefaultCellEditor(
            new JComboBox(BGM_TServerListTableModel.sLevels)));

        // Kept because once the column is removed it can no longer be reached through the column
        // model.
        iCol1 = c;
        
        // hide the debug level column until it is toggled on
        removeColumn(c);
    }
    
    
    void toggleDebugLevelColumn()
    {
        // addColumn appends the column after the visible ones. Since the debug column is the
        // model's last column, it reappears at the right edge.
        if(iVis1)
            removeColumn(iCol1);
        else
            addColumn(iCol1);
            
        iVis1 = !iVis1;
    }
    
}
