/*
 * Builds the ink and separation summary tab. Fill turns each file's info hash from iData into
 * table rows, one per ink or one bare FileName row when a file has no inks, and hands them to
 * InkTableModel for a sortable JTable. A PDF file counts as PDFPlus when it has screen sets or
 * when none of its inks has a positive lineature or angle. PDFPlus separations are copied,
 * stripped of screening data, merged by Type and Color, and have their Knife or Background
 * attributes rewritten. The containsPDFPlus bitmask records which kinds of file were seen and
 * drives the tab name, the column count and translateColumn, so SetData must run before the model
 * is queried.
 */
package com.ralletor.bg.core.server.ui.fileinfo.summary;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TChoiceFormat;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class FI_TSumInks extends FI_ITab {

    /**
     * Pattern for the lineature and angle cells, with two decimals and grouping: in an English
     * locale 150.0 becomes "150.00" and 1234.5 becomes "1,234.50".
     */
    protected static String numberFormat ="###,###,###,##0.00";
    /**
     * Maps printing method keys such as "offset" to their localized names; it is built once in the
     * static block below.
     */
    private static BG_TChoiceFormat sPrintingMethodFormat;

    static {
        // The databases are registered before any translate call, including the printing method
        // names built just after.
        Loc.addDatabase("summary");
        Loc.addDatabase("fileinfo");
        String[] methods = { "offset", "gravure", "flexo", "letterpress", "screen", "inkjet", "toner", "thermaltransfer", "other", "unknown" };
        String[] methodnames = new String[methods.length];
        for(int i=0; i<methods.length; i++)
            methodnames[i] = Loc.translate( "tgc.printingmethod." + methods[i] );

        sPrintingMethodFormat = new BG_TChoiceFormat(methods, methodnames);
    };

    /**
     * Column ids, independent of display position; translateColumn maps a visible column index to
     * one of these.
     */
    public static final short sColFileName = 0;
    public static final short sColName = 1;
    public static final short sColGroup = 2;
    public static final short sColLineature = 3;
    public static final short sColAngle = 4;
    public static final short sColDotshape = 5;
    public static final short sColAttr = 6;
    public static final short sColPrintingMethod = 7;
    public static final short sColPrintingUnit = 8;
    public static final short sColCount = 9;

    /**
     * Visible column order for files without PDFPlus data: the screening columns are shown and
     * there is no printing unit column.
     */
    private static final short[] regularColumns = { sColFileName, sColName, sColGroup, sColLineature, sColAngle, sColDotshape, sColAttr, sColPrintingMethod };
    /**
     * Layout used when both PDFPlus and regular files are present; visible index 8 is the printing
     * unit column.
     */
    private static final short[] mixColumns = { sColFileName, sColName, sColGroup, sColLineature, sColAngle, sColDotshape, sColAttr, sColPrintingMethod, sColPrintingUnit };
    private static final short sMixIndexOfPrintingUnitCol = 8;

    /**
     * The PDFPlus-only layout leaves out lineature, angle and dot shape, because Fill removes
     * those keys from merged separations.
     */
    private static final short[] pdfPlusColumns = { sColFileName, sColName, sColGroup, sColAttr, sColPrintingMethod, sColPrintingUnit };
    private static final short sPDFPlusIndexOfPrintingUnitCol = 5;

    JTable iTable;
    InkTableModel iModel;
    FI_IData iData;
    JPanel iPanel;
    BG_TSortTableHeaderRenderer iHeaderRenderer;

    /**
     * Bitmask over the files that have a non-empty ink list: a PDFPlus file sets bit 1 and a
     * regular file sets bit 2. So 1 means only PDFPlus, 2 only regular and 3 mixed, while 0 means
     * no inks at all; 0 and 2 both select the regular columns.
     */
    int containsPDFPlus = 0;

    //**************************************************************************
    public FI_TSumInks() {
        Build();
    }

    //**************************************************************************
    public boolean SetData(FI_IData data) {
        iData = data;
        // Fill recomputes containsPDFPlus, so getName and the column layout reflect the data only
        // after this call.
        return Fill();
    }

    //**************************************************************************
    public String getName() {
        // Mixed content (value 3) shows both labels joined by a slash; PDFPlus-only content shows
        // only the separations label.
        if (containsPDFPlus == 3)
            return Loc.translate("fi.name.INKS") + '/' + Loc.translate("fi.name.SEPARATIONS");
        if (containsPDFPlus == 1)
            return Loc.translate("fi.name.SEPARATIONS");
        return Loc.translate("fi.name.INKS");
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
        // Every model column reports String.class, so this renderer draws all cells.
        iTable.setDefaultRenderer(String.class, new StringRenderer());
        iTable.getTableHeader().setReorderingAllowed(false);
        // This renderer centers the printing unit header; Fill also passes it to the sort
        // listener.
        iHeaderRenderer = new AlignedSortTableHRenderer();
        iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);

        JScrollPane Scroller = new JScrollPane(iTable);
        // Paints the viewport area below the last row in the table's background colour.
        Scroller.getViewport().setBackground(iTable.getBackground());
        iPanel = new JPanel();
        iPanel.setLayout(new GridBagLayout());

        GridBagConstraints Constraints = new GridBagConstraints();
        Constraints.anchor = GridBagConstraints.NORTHWEST;
        // Weights of 1 together with fill BOTH let the scroll pane take all the space the panel
        // gets.
        Constraints.weightx = 1;
        Constraints.weighty = 1;
        Constraints.fill = GridBagConstraints.BOTH;

        iPanel.add(Scroller, Constraints);
    }

    //**************************************************************************
    private boolean Fill() {
        // Info that is not a Vector of per-file hashes leaves the table untouched and reports
        // failure.
        if ( !(iData.getInfo() instanceof Vector) ) return false;
        Vector fileinfos = (Vector)iData.getInfo();

        // Reset before the loop so that the classification from a previous SetData cannot carry
        // over.
        containsPDFPlus = 0;
        Vector tabledata = new Vector(); //vector of Hashtables, each hash containing a FileName and an Ink

        Iterator iter1 = fileinfos.iterator();
        while (iter1.hasNext())
        {
            Hashtable fileinfo = (Hashtable)iter1.next();
            // A missing ink list gives a row with only FileName; the other cells of that row show
            // "-".
            Object inksobj = fileinfo.get("Inks");
            if (inksobj == null) {
                Hashtable newrow = new Hashtable();
                newrow.put("FileName", ((BG_TURL)fileinfo.get("URL")).FileName());
                tabledata.add(newrow);
            }
            else if ( (inksobj instanceof Vector) && !((Vector)inksobj).isEmpty() ) {
                Vector inks = (Vector)inksobj;

                // check if the file contains PDFPlus stuff
                boolean containsPDFPlus = false;
                // Only PDF files can be PDFPlus; files of any other type set bit 2 as regular
                // files.
                if ("PDF".equals((String)fileinfo.get("Type")))
                {
                    // A non-empty ScreenSetsEx list on its own is enough to mark the file as
                    // PDFPlus.
                    if ( fileinfo.containsKey("ScreenSetsEx") &&
                         (fileinfo.get("ScreenSetsEx") instanceof BG_TList) &&
                         (!((BG_TList)fileinfo.get("ScreenSetsEx")).isEmpty())
                    ) {
                        containsPDFPlus = true;
                    }
                    if (!containsPDFPlus)
                    {
                        // check for lineature and angle of the inks/separations;
                        // if none of them has one, treat the file as PDFPlus
                        boolean hasDotshapes = false;
                        for (int i = 0; i < inks.size(); i++) {
                            Hashtable ink = (Hashtable)inks.elementAt(i);
                            double lpi = FI_IData.getDouble(ink, "LPI", -1.0);
                            double angle = FI_IData.getDouble(ink, "Angle", -1.0);
                            // A value of 0 counts as undefined as well: inks with LPI -1 and Angle
                            // 0 fail both tests, so the file is treated as PDFPlus.
                            if ((lpi > 0) | (angle > 0)) { // PDFPlus if all lpi and angle values are not set (undefined)
                                hasDotshapes = true;
                                break;
                            }
                        }
                        if (!hasDotshapes)
                            containsPDFPlus = true;
                    }

                }
                // Each inked file contributes one bit; a PDFPlus file followed by a regular one
                // gives 1 | 2 = 3.
                this.containsPDFPlus |= containsPDFPlus ? 1 : 2;

                Iterator iter = inks.iterator();
                while (iter.hasNext()) {
                    boolean isDuplicate = false;

                    Hashtable newink = (Hashtable)iter.next();

                    // Only PDFPlus separations are merged and rewritten; regular inks are listed
                    // as they come.
                    if (containsPDFPlus) {
                        // Scans the inks that come before the current one, stopping when it
                        // reaches the current hash by identity, so the first ink of a Type and
                        // Color pair is always kept.
                        for (Hashtable previousInk : (Vector<Hashtable>)inks) {
                            if (previousInk == newink)
                                break;
                            if (newink.get("Type").equals(previousInk.get("Type")) &&
                                 newink.get("Color").equals(previousInk.get("Color"))) {

                                isDuplicate = true;
                                // Example: Cyan in unit 0 and Cyan in unit 1 both stay. Cyan
                                // without a unit followed by Cyan in unit 1 collapses to the
                                // first, because the unit check applies only when both inks have
                                // the key.
                                if (newink.containsKey("PrintingUnit") && previousInk.containsKey("PrintingUnit")) {
                                    // do not group seps with different printingunits
                                    if (((Integer)newink.get("PrintingUnit")).intValue() != ((Integer)previousInk.get("PrintingUnit")).intValue())
                                        isDuplicate = false;
                                }
                                if (isDuplicate)
                                    break;
                            }
                        }

                        // work on a *copy* of the original hash, so that the original ink data stays untouched
                        newink = (Hashtable)newink.clone();

                        // merged separations are listed without screening info
                        newink.remove("LPI");
                        newink.remove("Dotshape");
                        newink.remove("Angle");

                        String attr = (String)newink.get("Attribute");
                        // Knife and Background mark processing steps; the flag later makes RGBIcon
                        // draw a circle instead of a square.
                        boolean isProcessingStep = "Knife".equals(attr) || "Background".equals(attr);
                        newink.put("ProcessingStep", isProcessingStep);

                        if (isProcessingStep) {
                            // The attribute of a processing step is replaced according to opacity:
                            // above 0.95 gives "Opaque", and anything else, including the 0.0
                            // default, gives "Normal".
                            if (FI_IData.getDouble(newink, "Opacity", 0.0) > 0.95) {
                                newink.put("Attribute", "Opaque");
                            }
                            else {
                                newink.put("Attribute", "Normal");
                            }
                        }
                    }

                    // Duplicates are dropped only here, after the clone, so the file's original
                    // ink list is left as it was in both cases.
                    if (isDuplicate) {
                        continue;
                    }
                    // Each row pairs the file name with one ink hash, which is a copy for PDFPlus
                    // files; a file with three kept inks yields three rows that repeat its name.
                    Hashtable newrow = new Hashtable();
                    newrow.put("FileName", ((BG_TURL)fileinfo.get("URL")).FileName());
                    newrow.put("Ink", newink);
                    tabledata.add(newrow);
                }
            }
            else {
                // An ink value that is not a Vector, or an empty Vector, is shown the same way as
                // a file without inks.
                Hashtable newrow = new Hashtable();
                newrow.put("FileName", ((BG_TURL)fileinfo.get("URL")).FileName());
                tabledata.add(newrow);
            }
        }

        // The model reads containsPDFPlus for its column count, so it must be built after the loop
        // has finished.
        iModel = new InkTableModel(tabledata);
        iTable.setModel(iModel);
        iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));

        int i;
        // Widths are set by visible index; getColumnName supplies the header text that getColumn
        // looks up.
        for ( i = 0; i < iModel.getColumnCount(); i++ ) {
            iTable.getColumn(iTable.getColumnName(i)).setPreferredWidth(iModel.getColumnWidth(i));
        }
        // The last column is fixed against resizing by the user.
        iTable.getColumn(iTable.getColumnName(iTable.getColumnCount()-1)).setResizable(false);

        return true;
    }

    //**************************************************************************
    public void BGFree() {
    }

    /**
     * Draws all String cells, adding a colour swatch to ink names and centering the printing unit
     * column.
     */
    class StringRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);

            // column is the view index here; header reordering is disabled, so it matches the
            // model index that translateColumn expects.
            short col = translateColumn(column);

            // The "-" placeholder rows get no icon, and neither do inks without valid RGB values,
            // since getRGBIcon returns null for them.
            if (col == sColName && value != null && !value.equals("-")) {
                setIcon(iModel.getRGBIcon(row));
            } else {
                setIcon(null);
            }
            setText((String) value);
            // Pads the text by 3 pixels on the left and right inside the default border.
            setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0,
                    3, 0, 3)));

            // The value 8 equals sColPrintingUnit, so this matches the printing unit column in any
            // layout that has one. Alignment and tooltip are reset in the else branch because the
            // same renderer instance draws every cell.
            if (col == sMixIndexOfPrintingUnitCol) {
                setHorizontalAlignment(JLabel.CENTER);
                setToolTipText(Loc.translate("fi.ink.tooltip.printingunit"));
            } else {
                setHorizontalAlignment(JLabel.LEFT);
                setToolTipText(null);
            }
            return this;
        }
    }

    /**
     * Table model over the row hashes built by Fill; it reads iTableData and the iIndexes order
     * from BG_ISortTableModel.
     */
    class InkTableModel extends BG_ISortTableModel {

        //**************************************************************************
        InkTableModel(Vector theTableData)
        {
            // Stores a translated book name for each ink row under Type_Translated, which the
            // group column reads.
            if (theTableData != null)
            {
                for (int i=0; i<theTableData.size(); ++i)
                {
                    Hashtable rowht = (Hashtable)theTableData.elementAt(i);
                    Hashtable inkht = (Hashtable)rowht.get("Ink");
                    if (inkht == null)
                        continue;
                    String t = (String)inkht.get("Type");
                    try
                    {
                        String t1 = FI_TSumInks.this.iDataProvider.translateInkBookName(t);
                        rowht.put("Type_Translated", t1);
                    }
                    catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
            super.setTableData(theTableData, true);
        }

        /**
         * row is a display row: iIndexes maps it to its entry in iTableData, whereas
         * getRealValueAt takes the unsorted index.
         */
        Icon getRGBIcon(int row) {
            Hashtable inkhash = (Hashtable)((Hashtable)iTableData.get(iIndexes[row])).get("Ink");

            float R = (float)FI_TSumInks.getDouble(inkhash, "R", -1.0).doubleValue();
            float G = (float)FI_TSumInks.getDouble(inkhash, "G", -1.0).doubleValue();
            float B = (float)FI_TSumInks.getDouble(inkhash, "B", -1.0).doubleValue();
            // A component that is missing or not a Double yields no swatch.
            if (R < 0 || G < 0 || B < 0)
                return null;
            // Only PDFPlus rows carry ProcessingStep, so the swatches of regular inks are always
            // squares.
            boolean isProcessingStep = (inkhash.containsKey("ProcessingStep") && (Boolean)inkhash.get("ProcessingStep") != false);
            return new RGBIcon(R, G, B, isProcessingStep);
        }

        //**************************************************************************
        /**
         * Value of a cell, by row index into the unsorted table data
         */
        public Object getRealValueAt(int row, int column)
        {
            Object retValue = null;

            // column is a visible index and is mapped to a column id before the switch.
            short col = translateColumn(column);

            Hashtable rowData = (Hashtable)iTableData.get(row);

            Hashtable inkhash = (Hashtable) rowData.get("Ink");
            if (inkhash != null)
            {
                double lineature = FI_TSumInks.getDouble(inkhash, "LPI", -1.0).doubleValue();
                double angle = FI_TSumInks.getDouble(inkhash, "Angle", -1.0).doubleValue();
                String dotshape = (String)inkhash.get("Dotshape");
                String attrName = (String)inkhash.get("Attribute");
                // Attribute names are localized by key, so "Opaque" is looked up as
                // "fi.ink.attr.Opaque".
                attrName = Loc.translate("fi.ink.attr." + attrName);

                String booktype = (String) inkhash.get("Type");
                String color = (String) inkhash.get("Color");

                switch (col)
                {
                    case sColFileName:
                        retValue = (String) rowData.get("FileName");
                        break;
                    case sColName:
                    {
                         // The ink name comes from iData, built from the book type and the colour.
                         retValue = FI_TSumInks.this.iData.translateInkName(booktype, color);
                        break;
                    }
                    case sColGroup:
                    {
                        String booktype_translated = booktype;
                        if (rowData.containsKey("Type_Translated"))
                            booktype_translated = (String) rowData.get("Type_Translated");
                        retValue = booktype_translated;
                        break;
                    }
                    case sColLineature:
                        // -1 is the default when LPI is absent, so an undefined value leaves the
                        // cell null and the cell shows blank.
                        if (lineature >= 0) // is defined
                            retValue = (new DecimalFormat(numberFormat)).format(lineature);
                        break;
                    case sColAttr:
                        retValue = attrName;
                        break;
                    case sColAngle:
                        if (angle >= 0) // is defined
                            retValue = (new DecimalFormat(numberFormat)).format(angle);
                        break;
                    case sColDotshape:
                        retValue = dotshape;
                        break;
                    case sColPrintingMethod:
                    {
                        // The printing method key is shown localized; a key the format cannot map
                        // is shown raw, and a missing key is shown as "".
                        String method = (String)inkhash.get("PrintingMethod");
                        if (method == null)
                            retValue = "";
                        else {
                            method = sPrintingMethodFormat.format(method);
                            if ( method == null )
                                method = (String)inkhash.get("PrintingMethod");
                            retValue = method;
                        }
                        break;
                    }
                    case sColPrintingUnit:
                    {
                        if (inkhash.containsKey("PrintingUnit")) {
                            // Printing units are stored zero-based and shown one-based, so 0
                            // displays "1"; negative values display "".
                            int index = ((Integer)inkhash.get("PrintingUnit")).intValue();
                            if ( index >= 0)
                                retValue = String.valueOf(index + 1);
                            else
                                retValue = "";
                        }
                        else
                            retValue = "";
                        break;
                    }
                } // switch
            }
            else
            {
                // Rows without an ink show the file name, and "-" in every other column.
                switch (col)
                {
                    case sColFileName:
                        retValue = (String) rowData.get("FileName");
                        break;
                    default:
                        retValue = "-";
                }
            }
            return retValue;
        }

        public int getRowCount()
        {
            return iTableData.size();
        }

        /**
         * Must agree with translateColumn, since both switch on the same containsPDFPlus values;
         * for example, 1 gives six columns.
         */
        public int getColumnCount()
        {
            if (containsPDFPlus == 1)
                return pdfPlusColumns.length;
            if (containsPDFPlus == 3)
                return mixColumns.length;
            return regularColumns.length;
        }

        /**
         * Preferred pixel widths by column id, applied once in Fill.
         */
        public int getColumnWidth(int column)
        {
            short col = translateColumn(column);
            switch (col)
            {
                case sColFileName:
                    return 200;
                case sColName:
                    return 200;
                case sColGroup:
                    return 80;
                case sColLineature:
                    return 80;
                case sColAngle:
                    return 50;
                case sColAttr:
                    return 80;
                case sColDotshape:
                    return 80;
                case sColPrintingMethod:
                    return 100;
                case sColPrintingUnit:
                    return 80;
                default:
                    return 50;
            }
        }

        public String getColumnName(int column)
        {
            short col = translateColumn(column);

            switch (col)
            {
                case sColFileName:
                    return Loc.translate("sum.col.filename");
                case sColName:
                    return Loc.translate("fi.ink.name");
                case sColGroup:
                    return Loc.translate("fi.ink.type");
                case sColLineature:
                    return Loc.translate("fi.ink.lineature");
                case sColAngle:
                    return Loc.translate("fi.ink.angle");
                case sColDotshape:
                    return Loc.translate("fi.ink.dotshape");
                case sColAttr:
                    return Loc.translate("fi.ink.attr");
                case sColPrintingUnit:
                    return Loc.translate("fi.ink.printingunit");
                case sColPrintingMethod:
                    return Loc.translate("fi.ink.printingmethod");
                default:
                    return "";
            }
        }

        /**
         * Every column reports String, which sends all cells to StringRenderer.
         */
        public Class getColumnClass(int column)
        {
            short col = translateColumn(column);
            return String.class;
        }

        //**************************************************************************
        /**
         * Selection saving is not supported
         */
        public Vector saveSelected(int[] selectedrows)
        {
            return null;
        }

        public void setSelected(Vector theSavedSelection, JTable theTable)
        {
        }

        public boolean sortingAllowed(int col)
        {
            return true;
        }
    }

    /**
     * 13 by 13 colour swatch drawn to the left of an ink name.
     */
    public static class RGBIcon implements Icon {
       int iHeight = 13;
       int iWidth = 13;
       float iR;
       float iG;
       float iB;
       boolean isProcStep;

       //**************************************************************************
       public RGBIcon(float R,float G,float B, boolean isProcessingStep)
       {
           iR = R;
           iB = B;
           iG = G;
           isProcStep = isProcessingStep;
       }

       //**************************************************************************
       public int getIconHeight()
       {
           return iHeight;
       }

       //**************************************************************************
       public int getIconWidth()
       {
           return iWidth;
       }

       //**************************************************************************
       public void paintIcon(Component c, Graphics g, int x, int y)
       {
           // The components are floats, so Color expects each of them in 0.0 to 1.0 and throws for
           // values outside that range. Processing steps draw as a filled circle and other inks as
           // a filled square.
           g.setColor(new Color(iR,iG,iB));
           if (isProcStep)
                g.fillOval(x,y,iWidth,iHeight);
           else
                g.fillRect(x,y,iWidth,iHeight);
       }
    }

    // ***************************************************************************************
    // header renderer that centers the printing unit column
    private class AlignedSortTableHRenderer extends BG_TSortTableHeaderRenderer
    {
        public Component getTableCellRendererComponent(
                                               JTable table, Object value, boolean isSelected,
                                               boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // The view index is converted before translating, whereas StringRenderer passes the
            // view index directly.
            int modelIndex = table.convertColumnIndexToModel(column);
            short col = translateColumn(modelIndex);

            // Headers other than the printing unit keep whatever alignment the base renderer sets.
            if (col == sMixIndexOfPrintingUnitCol)
            {
                setHorizontalAlignment(JLabel.CENTER);
                setToolTipText(Loc.translate("fi.ink.tooltip.printingunit"));
            }

            return this;
        }
    }

    /**
     * Maps a visible column index to a column id for the current layout; in PDFPlus mode, for
     * example, index 3 gives sColAttr. An index past the length of the layout throws
     * ArrayIndexOutOfBoundsException.
     */
    private short translateColumn(int column) {
        if (containsPDFPlus == 1)
            return pdfPlusColumns[column];
        if (containsPDFPlus == 3)
            return mixColumns[column];
        return regularColumns[column];
    }

    /**
     * Returns the value only when it is a Double; an Integer or a String stored under the key
     * counts as missing and yields the boxed default.
     */
    private static Double getDouble(Hashtable p1, String key, double defaultvalue) {
        Object x = p1.get(key);
        if (!(x instanceof Double))
            return defaultvalue;
        return (Double)x;
    }
}
