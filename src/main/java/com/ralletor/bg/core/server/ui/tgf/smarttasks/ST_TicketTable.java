/*
 * Sets up the ticket table's column layout on top of ST_TicketTableModel. It drops, swaps and
 * hides columns by view index, sets fixed widths, attaches custom renderers, left-aligns Boolean
 * checkboxes and enables multi-interval selection. One smart-names model is shared by the
 * renderers of the two leading columns. setJobFolderRef refreshes that model, then passes the job
 * folder ref to the table model. Each column step looks up view positions left by the previous
 * removal or move, so the steps depend on their order.
 */
package com.ralletor.bg.core.server.ui.tgf.smarttasks;

import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TBTicketTable;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ST_TicketTable extends TGFS_TBTicketTable {
    /**
     * Created in the constructor before any renderer uses it, and refreshed with the current JID
     * by setJobFolderRef.
     */
    private ST_SmartNamesModel iSNModel = null;

    public ST_TicketTable(ST_TicketTableModel inModel, boolean inShowSecondToLast, boolean inShowLast) {
        super(inModel, false);

        setRowHeight(24);

        TableColumnModel lColumnModel = getColumnModel(); // TODO remove dependance on columnIndexes

        // move first columns & set preferred widths
        {
            iSNModel = new ST_SmartNamesModel();
            SN_TTableCellRenderer lSNRenderer = new SN_TTableCellRenderer(iSNModel);

            // Indexes here are view positions, which shift after every removeColumn and
            // moveColumn. Example: with view columns A, B, C, removing A leaves B at 0 and C at 1.
            // C gets width 200 and B gets 100, and the swap then puts C first.
            removeColumn(lColumnModel.getColumn(0));
            TableColumn lColumn;
            lColumn = lColumnModel.getColumn(1);
            lColumn.setPreferredWidth(200);
            lColumn.setCellRenderer(lSNRenderer);

            lColumn = lColumnModel.getColumn(0);
            lColumn.setPreferredWidth(100);
            lColumn.setCellRenderer(lSNRenderer);

            // swap the first two columns
            moveColumn(1, 0);
        }

        // Show or hide the trailing columns
        int lFirstFreeIndex = lColumnModel.getColumnCount() - 3;
        // With n view columns at this point, index n-3 is chosen. If shown, it is fixed at 20 px
        // and moved to the front, pushing the swapped pair to positions 1 and 2. Otherwise it is
        // removed. Either way, the two columns after it keep their order at the end of the view.
        TableColumn lSecondToLastColumn = lColumnModel.getColumn(lFirstFreeIndex);
        if (inShowSecondToLast) {
            lSecondToLastColumn.setMinWidth(20);
            lSecondToLastColumn.setPreferredWidth(20);
            lSecondToLastColumn.setMaxWidth(20);
            moveColumn(lFirstFreeIndex, 0); // moves this column to the front
        } else {
            removeColumn(lSecondToLastColumn);
        }

        // Picks the column that stood at n-2 before the previous step. It is still at n-2 when the
        // earlier column moved to the front, and at n-3 when the earlier column was removed.
        TableColumn lLastColumn = lColumnModel.getColumn(lColumnModel.getColumnCount() - 2);
        if (inShowLast) {
            lLastColumn.setMinWidth(20);
            lLastColumn.setPreferredWidth(20);
            lLastColumn.setMaxWidth(20);
        } else {
            removeColumn(lLastColumn);
        }

        // SmartName/Small Icon column
        TableColumn lColumn;
        // Both branches above leave the original final column last, so this always reaches it.
        lColumn = lColumnModel.getColumn(lColumnModel.getColumnCount() - 1);
        lColumn.setPreferredWidth(50);
        lColumn.setCellRenderer(new SNCellRenderer());
        lColumn.setHeaderRenderer(new SNHeaderRenderer());


        // set CheckBox Alignment
        // Renderer
        TableCellRenderer lRenderer = this.getDefaultRenderer(Boolean.class);
        // The instanceof checks change only the standard checkbox-based default Boolean renderer
        // and editor. Any other renderer or editor type is left as it is.
        if(lRenderer instanceof JCheckBox) {
            JCheckBox lCBRenderer = (JCheckBox)lRenderer;
            lCBRenderer.setHorizontalAlignment(JCheckBox.LEFT);
        }
        // Editor
        TableCellEditor lEditor = this.getDefaultEditor(Boolean.class);
        if(lEditor instanceof DefaultCellEditor) {
            DefaultCellEditor lCBEditor = (DefaultCellEditor)lEditor;
            if(lCBEditor.getComponent() instanceof JCheckBox)
                ((JCheckBox)(lCBEditor.getComponent())).setHorizontalAlignment(JCheckBox.LEFT);
        }

        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    public void setJobFolderRef(BG_TJFRef inJFRef) {
        // A null ref passes a null JID to the smart-names model. The names update runs before
        // SetJobFolder, so it still takes effect if that call fails.
        iSNModel.update(inJFRef != null ? inJFRef.GetJID() : null);

        // Any exception, including a failed cast of the model, is printed and swallowed, so the
        // caller never sees it.
        try {
            ((ST_TicketTableModel)getModel()).SetJobFolder(inJFRef);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private class SNCellRenderer extends BG_TDefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable inTable, Object inValue, boolean inIsSelected, boolean inHasFocus, int inRow, int inColumn) {
            // Super runs first to apply selection and focus styling. A value that is not a JLabel
            // keeps whatever text super set.
            super.getTableCellRendererComponent(inTable, inValue, inIsSelected, inHasFocus, inRow, inColumn);

            if(inValue instanceof JLabel) {
                JLabel lLabelValue = (JLabel)inValue;
                setText(lLabelValue.getText());
                setIcon(lLabelValue.getIcon());
            }

            return this;
        }
    }

    private class SNHeaderRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable inTable, Object inValue, boolean inIsSelected, boolean inHasFocus, int inRow, int inColumn) {
            // Delegates to the header's default renderer so the look-and-feel header style is
            // kept, then centres the label text.
            Component rComp = inTable.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(inTable, inValue, inIsSelected, inHasFocus, inRow, inColumn);
            ((JLabel)rComp).setHorizontalAlignment(JLabel.CENTER);
            return rComp;
        }
    }

}
