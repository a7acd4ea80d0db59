/*
 * Exposes a parameters model's list to Swing. There is one row per parameter, and each call reads
 * the list live.
 */
package com.ralletor.bg.core.server.ui.tgf;

import javax.swing.table.AbstractTableModel;

public class TGFS_TSWFTParametersListTableModel extends AbstractTableModel {

    private TGFS_TSWFTParametersModel iParametersModel;

    public TGFS_TSWFTParametersListTableModel(TGFS_TSWFTParametersModel aParametersModel) {
        super();

        iParametersModel = aParametersModel;
    }

    // AbstractTableModel implementation

    public int getRowCount() {
        return iParametersModel.getParameters().size();
    }

    public int getColumnCount() {
        // Reports a single column, while the table in this package sets up three.
        return 1;
    }

    /**
     * aColumn is ignored, so the renderers of every column receive the parameter object itself.
     */
    public TGFS_TSWFTParameter getValueAt(int aRow, int aColumn) {
        return iParametersModel.getParameters().get(aRow);
    }

    /**
     * Matches with equals and returns -1 when the parameter is absent.
     */
    public int getRowIndexOf(TGFS_TSWFTParameter aParameter) {
        return iParametersModel.getParameters().indexOf(aParameter);
    }
}
