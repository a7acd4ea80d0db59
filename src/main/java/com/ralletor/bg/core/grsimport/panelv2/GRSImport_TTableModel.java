package com.ralletor.bg.core.grsimport.panelv2;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Table model of the "From"/"To" path tables: the rows are changed through the path dialogs,
 * never by typing in a cell.
 */
public class GRSImport_TTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    public GRSImport_TTableModel(Vector columnNames, int rowCount) {
        super(columnNames, rowCount);
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
