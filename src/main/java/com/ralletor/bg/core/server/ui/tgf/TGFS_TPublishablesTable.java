/*
 * Shows publishables in one headerless column with multi-row selection and lets them be dragged
 * out as a copy. A drag carries only the selected rows that TGFS_TPublishableEnabler still allows,
 * and the selection is cleared when the export ends. Mouse presses are adjusted before default
 * handling so that drags work from both a single row and a multi-row selection.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TListTable;

import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;

public class TGFS_TPublishablesTable extends BG_TListTable<TGFS_IPublishable> {
    
    
    TGFS_TPublishablesTable(TGFS_TPublishableListModel aListModel) {
        super(aListModel);
        
        putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
        
        setColumnCount(1);
        setTableHeader(null);
        
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        
        // set a renderer on the sole column
        getColumnModel().getColumn(0).setCellRenderer(new TGFS_TPublishableRenderer(new TGFS_TPublishableNameFormatter(), new TGFS_TPublishableIconProvider()));
        
        int rowHeight = getRowHeight();
        rowHeight += 2;
        setRowHeight(rowHeight);
        
        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(false);
        setTransferHandler(new TransferHandler() {

            @Override
            protected Transferable createTransferable(JComponent aContent) {
                Vector selectedPublishables = TGFS_TPublishablesTable.this.getSelectedPublishables();
                if(selectedPublishables.isEmpty()) {
                    // Returning null when no enabled row is selected means no transfer is created,
                    // so dragging only disabled rows does nothing.
                    return null;
                }
                return new TGFS_TTransferablePublishables(selectedPublishables);
            }
            
            @Override
            protected void exportDone(JComponent aSource, Transferable aData, int aAction) {
                // Called whether or not the drop succeeded, so the selection is cleared either
                // way.
                TGFS_TPublishablesTable.this.clearSelection();
            }
            
            @Override
            public int getSourceActions(JComponent aContent) {
                return COPY;
            }
        });
        
    }
    
    // @formatter:off
    // ----------------------------------------------------------------------------
    // overrides JTable
    // ----------------------------------------------------------------------------
    // @formatter:on
    
    public Vector<TGFS_IPublishable> getSelectedPublishables() {
        
        // A raw Vector that is filled only with publishables that pass the enabler, so it can hold
        // fewer items than there are selected rows.
        Vector vector = new Vector();
        
        int[] selectedRows = this.getSelectedRows();
        for (int rowIndex : selectedRows) {
            TGFS_IPublishable publishable = (TGFS_IPublishable) this.getValueAt(rowIndex, 0);
            if(TGFS_TPublishableEnabler.isEnabled(publishable)) {
                vector.add(publishable);
            }
        }
        return vector;
    }
    
    @Override
    protected void processMouseEvent(MouseEvent aEvent) {
        if(aEvent.getID() == MouseEvent.MOUSE_PRESSED) {
            // A plain press on an unselected row makes that row the only selection. A press on a
            // selected row, or with Ctrl, Shift or Meta held, is left to the default handling, so
            // an existing multi-row selection can be dragged intact.
            if(!aEvent.isControlDown() && !aEvent.isShiftDown() && !aEvent.isMetaDown()) {
                int rowAtPoint = rowAtPoint(aEvent.getPoint());
                if(rowAtPoint >= 0 && !isRowSelected(rowAtPoint)) {
                    setRowSelectionInterval(rowAtPoint, rowAtPoint);
                }
            }
        }
        
        super.processMouseEvent(aEvent);
    }


}
