/*
 * Builds the job summary tab. Fill takes the Vector of per-file info hashes from iData, turns each
 * one into a single row and hands the rows to JobTableModel for a sortable four-column JTable. A
 * file whose Job entry is a Hashtable contributes that hash itself as its row, with FileName
 * written into it, while other files get a row holding only FileName. The column layout is fixed,
 * so visible indexes serve directly as column ids, and SetData must be called before the table
 * shows any rows.
 */
package com.ralletor.bg.core.server.ui.fileinfo.summary;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class FI_TSumJob extends FI_ITab {
    static {
        // Registers the localization databases before getName and getColumnName translate their
        // keys.
        Loc.addDatabase("summary");
        Loc.addDatabase("fileinfo");
    }

    /**
     * Column ids double as visible column indexes; sColCount is the number of columns.
     */
    public static final short sColFileName = 0;
    public static final short sColName = 1;
    public static final short sColOrderID = 2;
    public static final short sColURL = 3;
    public static final short sColCount = 4;

    JTable iTable;
    JobTableModel iModel;
    FI_IData iData;
    JPanel iPanel;
    BG_TSortTableHeaderRenderer iHeaderRenderer;

    //**************************************************************************
    public FI_TSumJob() {
        Build();
    }

    //**************************************************************************
    public boolean SetData(FI_IData data) {
        iData = data;
        return Fill();
    }

    //**************************************************************************
    public String getName() {
        return Loc.translate("fi.name.JOB");
    }

    //**************************************************************************
    public JPanel getPanel() {
        return iPanel;
    }

    //**************************************************************************
    public void SetUnit(int aUnit) {
    }

    //**************************************************************************
    private void Build() {
        iTable = new JTable();
        iTable.setShowVerticalLines(false);
        iTable.sizeColumnsToFit(2);
        iTable.setColumnSelectionAllowed(false);
        // All columns report String.class, so this renderer draws every cell.
        iTable.setDefaultRenderer(String.class, new StringRenderer());
        iTable.getTableHeader().setReorderingAllowed(false);
        // The same header renderer is passed to the sort listener in Fill.
        iHeaderRenderer = new BG_TSortTableHeaderRenderer();
        iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);

        JScrollPane Scroller = new JScrollPane(iTable);
        Scroller.getViewport().setBackground(iTable.getBackground());
        iPanel = new JPanel();
        iPanel.setLayout(new GridBagLayout());

        GridBagConstraints Constraints = new GridBagConstraints();
        Constraints.anchor = GridBagConstraints.NORTHWEST;
        Constraints.weightx = 1;
        Constraints.weighty = 1;
        Constraints.fill = GridBagConstraints.BOTH;

        iPanel.add(Scroller, Constraints);
    }

    //**************************************************************************
    private boolean Fill() {
        // Info that is not a Vector leaves the table as it was and returns false.
        if ( !(iData.getInfo() instanceof Vector) ) return false;
        Vector fileinfos = (Vector)iData.getInfo();

        Vector tabledata = new Vector(); //vector of Hashtables, each hash containing a FileName and the job data

        Iterator iter1 = fileinfos.iterator();
        while (iter1.hasNext()) {
            Hashtable fileinfo = (Hashtable)iter1.next();
            Object jobobj = fileinfo.get("Job");
            // A file without a job gets a row holding only FileName; its Name, OrderID and URL
            // cells show empty.
            if (jobobj == null) {
                Hashtable newrow = new Hashtable();
                newrow.put("FileName", ((BG_TURL)fileinfo.get("URL")).FileName());
                tabledata.add(newrow);
            }
            else if (jobobj instanceof Hashtable) {
                ((Hashtable)jobobj).put("FileName", ((BG_TURL)fileinfo.get("URL")).FileName());
                // The job hash becomes the row itself, so FileName is written into the source data
                // rather than into a copy, and each later fill overwrites that key.
                tabledata.add(jobobj);
            }
            else {
                // A job value that is not a Hashtable is treated the same way as a missing job.
                Hashtable newrow = new Hashtable();
                newrow.put("FileName", ((BG_TURL)fileinfo.get("URL")).FileName());
                tabledata.add(newrow);
            }
        }

        // A new model, and a new header listener for it, are created on each fill.
        iModel = new JobTableModel(tabledata);
        iTable.setModel(iModel);
        iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));
        for (int i = 0; i < iModel.getColumnCount(); i++) {
            // Preferred widths come from getColumnWidth, for example 500 pixels for the URL
            // column.
            iTable.getColumn(iTable.getColumnName(i)).setPreferredWidth(iModel.getColumnWidth(i));
        }
        // The last column, the URL, is fixed against resizing by the user.
        iTable.getColumn(iTable.getColumnName(iTable.getColumnCount() - 1)).setResizable(false);
        return true;
    }

    //**************************************************************************
    public void BGFree() {
    }

    class StringRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // A null value, such as a missing Name, shows as empty text.
            setText((String) value);
            // Adds 3 pixels of padding on the left and right inside the default border.
            setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
            return this;
        }
    }

    class JobTableModel extends BG_ISortTableModel {
        //**************************************************************************
        JobTableModel(Vector theTableData) {
            super.setTableData(theTableData, true);
        }

        //**************************************************************************
        /**
         * Value of a cell, by row index into the unsorted table data
         */
        public Object getRealValueAt(int row, int column) {
            Hashtable rowData = (Hashtable)iTableData.get(row);
            Object retValue = null;

            // A null row entry shows "-" in every column.
            if (rowData == null) {
                retValue = "-";
            }
            else {
                String name = (String)rowData.get("Name");
                String orderid = (String)rowData.get("OrderID");
                BG_TURL url = (BG_TURL)rowData.get("URL");

                // The column index is used directly as a column id, because the layout never
                // changes.
                switch (column) {
                    case sColFileName:
                        retValue = rowData.get("FileName");
                        break;
                    case sColName:
                        retValue = name;
                        break;
                    case sColOrderID:
                        retValue = orderid;
                        break;
                    case sColURL:
                        // The URL cell uses toString2 and is empty when the job has no URL.
                        retValue = (url == null) ? "" : url.toString2();
                }
            }
            return retValue;
        }

        public int getRowCount() {
            return iTableData.size();
        }

        /**
         * Always four columns, unlike the ink tab, where the count depends on the data.
         */
        public int getColumnCount() {
            return sColCount;
        }

        /**
         * Pixel widths by column id; any other id falls back to 50.
         */
        public int getColumnWidth(int column) {
            switch (column) {
                case sColFileName:
                    return 200;
                case sColName:
                    return 200;
                case sColOrderID:
                    return 200;
                case sColURL:
                    return 500;
                default:
                    return 50;
            }
        }

        public String getColumnName(int column) {
            switch (column) {
                case sColFileName:
                    return Loc.translate("sum.col.filename");
                case sColName:
                    return Loc.translate("sum.col.name");
                case sColOrderID:
                    return Loc.translate("sum.col.orderid");
                case sColURL:
                    return Loc.translate("sum.col.url");
                default:
                    return "";
            }
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        //**************************************************************************
        /**
         * Selection saving is not supported
         */
        public Vector saveSelected(int[] selectedrows) {
            return null;
        }

        public void setSelected(Vector theSavedSelection, JTable theTable) {
        }

        /**
         * Every column may be sorted.
         */
        public boolean sortingAllowed(int col) {
            return true;
        }
    }
}
