/*
 * Shows ink coverage as a sortable four-column Swing table inside a panel. The constructor builds
 * the table and panel once. SetData stores the data source and calls Fill, which turns a Vector of
 * per-file Hashtables into one row per ink, or a single file-name-only row for a file without
 * inks. Fill then wraps those rows in an InkTableModel and sets it on the table. The model turns
 * each row's "Ink" Hashtable into display strings, and StringRenderer asks iModel, which Fill
 * creates, for a colored square icon in the ink name column.
 */
package com.ralletor.bg.core.server.ui.fileinfo.summary;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class FI_TSumInkCoverage extends FI_ITab {

    /**
     * Runs once at class load, so both databases are added before getName or getColumnName call
     * Loc.translate.
     */
    static
    {
        Loc.addDatabase("summary");
        Loc.addDatabase("fileinfo");
    }

    /**
     * Always two decimals with digit grouping; in an English locale 1234.5 formats as "1,234.50".
     */
    protected static String numberFormat = "###,###,###,##0.00";

    /**
     * These are column indices from 0 to 3. sColCount is the column count, not a column, and the
     * default branches answer for any index at or above it.
     */
    public final static short sColFileName = 0;
    public final static short sColName = 1;
    public final static short sColMM = 2;
    public final static short sColPercentage = 3;
    public final static short sColCount = 4;

    JTable iTable;

    InkTableModel iModel;
    FI_IData iData;
    JPanel iPanel;

    BG_TSortTableHeaderRenderer iHeaderRenderer;

    

    public FI_TSumInkCoverage() {

        Build();        
        
    }

    
    /**
     * Returns false and keeps the previous model on the table when the info is not a Vector.
     */
    public boolean SetData(FI_IData data) {
        iData = data;
        return Fill();
    }
    

    public String getName() {
        return Loc.translate("fi.name.INKCOVERAGE");
    }
 
    public JPanel getPanel() {
        return iPanel;
    }
    
    public void SetUnit(int unit) {
    }
    
    private void Build() {
        
        iTable = new JTable();
        
        iTable.setShowVerticalLines(false);
        iTable.sizeColumnsToFit(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        iTable.setColumnSelectionAllowed(false);
        iTable.setDefaultRenderer(String.class, new StringRenderer());
        iTable.getTableHeader().setReorderingAllowed(false);
        iHeaderRenderer = new BG_TSortTableHeaderRenderer();
        iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);

        JScrollPane pane = new JScrollPane(iTable);
        // Gives the viewport the table's background, so the area below the last row matches the
        // rows.
        pane.getViewport().setBackground(iTable.getBackground());

        iPanel = new JPanel();
        iPanel.setLayout(new GridBagLayout());

        // A single grid cell with both weights at 1 and fill BOTH makes the scroll pane fill the
        // whole panel.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1.0d;
        c.weighty = 1.0d;
        c.fill = GridBagConstraints.BOTH;

        iPanel.add(pane, c);
        
    }
    
    private boolean Fill() {
        
        if (!(iData.getInfo() instanceof Vector))
            return false;
        
        Vector FilesInfo = (Vector)iData.getInfo();

        Vector tableData = new Vector();

        Iterator iter = FilesInfo.iterator();

        while (iter.hasNext()) {
            // Each element must be a Hashtable whose "URL" is a BG_TURL. A file whose "Inks" is a
            // Vector [A, B] yields two rows, each with the file name. A missing "Inks", an empty
            // Vector or any other type yields one row holding only the file name.
            Hashtable lFileInfo = (Hashtable)iter.next();
       
            Object InksVV = lFileInfo.get("Inks");
            
            if (InksVV == null) {
                Hashtable inkHash = new Hashtable();
                inkHash.put("FileName", ((BG_TURL)lFileInfo.get("URL")).FileName());
                tableData.add(inkHash);
            }
            else if (InksVV instanceof Vector && !((Vector)InksVV).isEmpty()) {
                Iterator iter2 = ((Vector)InksVV).iterator();
        
                while (iter2.hasNext()) {
                
                    Hashtable inkHash = new Hashtable();
                    inkHash.put("FileName", ((BG_TURL)lFileInfo.get("URL")).FileName());
                    inkHash.put("Ink", iter2.next());
                    tableData.add(inkHash);
                }
            
            }
            else {
                    //-> Print the filename with an empty inkrow
                    Hashtable inkHash = new Hashtable();
                    inkHash.put("FileName", ((BG_TURL)lFileInfo.get("URL")).FileName());
                    tableData.add(inkHash);
            }
               
        }
      
        iModel = new InkTableModel(tableData);
        iTable.setModel(iModel); 
        
        // Header clicks sort through the model, and iHeaderRenderer shows the sort state.
        iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));

        // Columns are looked up by their translated header names and get the model's pixel widths.
        for (int i = 0; i < iModel.getColumnCount(); i++) {
            iTable.getColumn(iTable.getColumnName(i)).setPreferredWidth(iModel.getColumnWidth(i));
        }
        
        // With four columns this fixes the width of the percentage column.
        iTable.getColumn(iTable.getColumnName(iTable.getColumnCount() - 1)).setResizable(false);

        return true;        
    }

    public void BGFree() {
        
    }

    /**
     * The cellrenderer used for showing the strings in a table
     */
    class StringRenderer extends DefaultTableCellRenderer {
        
        public StringRenderer() {
            
        }
        
        public Component getTableCellRendererComponent(JTable aTable, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {

            super.getTableCellRendererComponent(aTable, value , isSelected, hasFocus, row, column);

            // File-only rows show "-" in this column, so the icon lookup runs only for rows that
            // hold an ink Hashtable. getRGBIcon may still return null, which clears the icon.
            if (column == sColName && value != null && !value.equals("-")) {
                setIcon(iModel.getRGBIcon(row));
            }
            else {
                setIcon(null);                
            }

            // Every model value is a String or null, so the cast holds.
            setText((String)value);
            
            // super.getTableCellRendererComponent sets the border anew on each call, so the
            // 3-pixel left and right padding wraps it once and never piles up.
            setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
            
            return this;           
            
        }   
        
    }  
    
    /**
     * Tablemodel
     */
    class InkTableModel extends BG_ISortTableModel {
        
        InkTableModel(Vector aData) {
            super.setTableData(aData,true);
        }
        
        /**
         * @param aRow The row allways counting from 0
         * @return the RGB icon
         */
        Icon getRGBIcon(int aRow) {
            // The view row is mapped through iIndexes to a data row. aInk is never null here,
            // because the renderer only calls this for cells that are not "-", which are always
            // ink rows.
            Hashtable myData = (Hashtable)iTableData.get(iIndexes[aRow]);
            Hashtable aInk = (Hashtable)myData.get("Ink");
            
            // A missing or non-Double component becomes -1, and such an ink gets no icon. The
            // ink's "R", "G" and "B" values must be Doubles to show a color.
            float myR = getDouble(aInk, "R", -1d).floatValue();
            float myG = getDouble(aInk, "G", -1d).floatValue();
            float myB = getDouble(aInk, "B", -1d).floatValue();
            // Color's float constructor takes components from 0 to 1, so R, G and B are expected
            // in that range.
            if (myR < 0f || myG < 0f || myB < 0f)
                return null;
            
            RGBIcon icon = new RGBIcon(myR, myG, myB);
            
            return icon;
            
        }
        
        /**
         * aRow indexes iTableData directly, unlike getRGBIcon, which maps a view row through
         * iIndexes.
         */
        public Object getRealValueAt(int aRow, int aCol) {

            Hashtable myData = (Hashtable)iTableData.get(aRow);
            Hashtable aInk = (Hashtable)myData.get("Ink");

            if (aInk != null) {

                // A missing or non-Double value becomes -1, and the negative check below turns it
                // into an empty (null) cell rather than a formatted number.
                Double iInkCovMM = getDouble(aInk, "CoverageMM2", -1d);
                Double iInkCovPct = getDouble(aInk, "CoveragePct", -1d);
                String iType = (String)aInk.get("Type");
                String iColor = (String)aInk.get("Color");
                       

                switch (aCol) 
                {
                    case sColFileName :
                        return (String)myData.get("FileName");
                    case sColName :
                        // The data source builds the shown name from the ink's "Type" and "Color"
                        // strings.
                        return iData.translateInkName(iType, iColor);
                    case sColMM :
                        // A new DecimalFormat is made per cell, so no formatter is shared between
                        // calls.
                        return iInkCovMM.doubleValue() >= 0d ? new DecimalFormat(numberFormat).format(iInkCovMM) : null;
                    case sColPercentage :
                        return iInkCovPct.doubleValue() >= 0d ? new DecimalFormat(numberFormat).format(iInkCovPct) : null;
                    default :
                        return null;
                }
            }
            else {
                // A file-only row shows its file name, and "-" in every other column, which also
                // tells the renderer to skip the icon.
                switch (aCol) {
                    case sColFileName  :
                        return (String)myData.get("FileName");
                    default :
                        return "-";
                }
            }
                        
        }

        public int getRowCount() {
            return iTableData.size();
        }

        public int getColumnCount() {
            return sColCount;
        }

        /**
         * Preferred widths in pixels; the four columns total 560.
         */
        public int getColumnWidth(int aColumn) {
            switch (aColumn) {
                case sColFileName :
                    return 200;
                case sColName:
                    return 200;
                case sColMM:
                    return 80;
                case sColPercentage:
                    return 80;
                default:
                    return 50;
            }
        }

        public String getColumnName(int aCol) {
            switch (aCol) 
            {
                case sColFileName :
                    return Loc.translate("sum.col.filename");
                case sColName :
                    return Loc.translate("fi.ink.name");
                case sColMM :
                    return Loc.translate("fi.inkcov.mm");
                case sColPercentage :
                    return Loc.translate("fi.inkcov.percentage");
                default :
                    return "";
            }
        }

        /**
         * Every column reports String, so the StringRenderer registered for String.class draws
         * every cell.
         */
        public Class getColumnClass(int aCol) {
            return String.class;
        }

        public Vector saveSelected(int[] aRows) {
            return null;
        }

    public void setSelected(Vector aData, JTable aTable) {
    }

    /**
     * Every column can be sorted.
     */
    public boolean sortingAllowed(int aCol) {
            return true;
        }
    }
    
    
    /**
     * Returns the stored Double itself. A missing key or any other type, such as an Integer, gives
     * aDefault boxed.
     */
    private static Double getDouble(Hashtable aHT, String aField, double aDefault) {
        
        Object d = aHT.get(aField);
        if (!(d instanceof Double)) return aDefault;
        
        return (Double)d;
        
    }
    
    /**
     * An Icon that paints a square in the given RGB color
     */
    public static class RGBIcon implements Icon {
        
        /**
         * The square is always 13 by 13 pixels, with no setter to change it.
         */
        int iHeight = 13;
        int iWidth = 13;
        
        float iR, iB, iG;
        
        
        /**
         * Takes the components in R, G, B order and stores each in the field of the same letter,
         * whatever the field declaration order.
         */
        public RGBIcon(float aR, float aG, float aB) {
            
            iR = aR;
            iB = aB;
            iG = aG;

            
        }
        
        /** Returns the icon's height.
         *
         * @return an int specifying the fixed height of the icon.
         */
        public int getIconHeight() {
            return iHeight;
        }
        
        /** Returns the icon's width.
         *
         * @return an int specifying the fixed width of the icon.
         */
        public int getIconWidth() {
            return iWidth;
        }
        
        /** Draw the icon at the specified location.  Icon implementations
         * may use the Component argument to get properties useful for
         * painting, e.g. the foreground or background color.
         */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            
            // Uses the float Color constructor, so (1, 0, 0) paints pure red, filling the full
            // icon area at x, y.
            g.setColor(new Color(iR, iG, iB));
            g.fillRect(x, y, iWidth, iHeight);
            
        }
        
    }
    
}
