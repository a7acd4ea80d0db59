package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TInkUtilities;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableModel;

/**
 * The aim of this class is to contain and handle rows to be displayed in the ink table.
 */
public class IE_InkTableModel extends DefaultTableModel
{
    /**
     * Static definitions, mainly to hold names of keys of the DataRow.
     */
    private static String sInkName = "ColorUI";
    /**
     * These keys are read from the ink description passed to fillInDataRow.
     */
    private static String sInkBook = "BookUI";
    private static String sAttribute = "Attribute";
    private static String sAttributeOrig = "OrigAttribute";
    private static String sPrintingMethod = "PrintingMethod";

    /**
     * The column IDs (some of which will be displayed, some not) that are required. This list will
     * be used to read values from a layer hashtable and to assign the column values in the tabel
     * model.
     */
    private Vector<String> iDefinedColumns = new Vector<String>();

    /**
     * All data rows that are currently displayed.
     */
    Vector<HashMap<String, Object>> iRowsData = new Vector<HashMap<String, Object>>();

    /**
     * Local copy of available printing methods.
     */
    private String[] iPrintingMethods = null;
    /**
     * Both arrays are filled lazily and read as parallel arrays: entry i of the localized array is
     * the text for entry i of iPrintingMethods.
     */
    private String[] iLocalizedPrintingMethods = null;

    /**
     * Local class to hold columnID and columnValue have been added as row values.
     */
    public static class DataEntry extends AbstractMap.SimpleEntry<Object, Object>
    {
        /**
         * Constructs an entry with the given key and value.
         *
         * @param key   <i>key</i>
         * @param value <i>value</i>
         */
        public DataEntry( Object key, Object value )
        {
            // The key holds the raw value kept in iRowsData. The value is what the table displays.
            super( key, value );
        }
    }

    /**
     * Header for the columns in the table. Header text will be localized here.
     */
    private static String sBase = "ie.documentInks.column.";

    /**
     * Localized names for all columns.
     */
    public static enum InkTableHeader
    {
        /**
         * toString() of each constant is the column ID used as the key in row maps. Renaming a
         * constant changes the keys that fillInDataRow writes.
         */
        INKNAME( "inkName" ),               // 0
        INKBOOK( "inkBook" ),               // 1
        INKINDEX( "inkIndex" ),             // 2
        SPOTINKINDEX( "spotInkIndex" ),     // 3
        INKTYPE( "inkType" ),               // 4
        PRINTINGMETHOD( "printingMethod" ); // 5

        /**
         * Definition of the string that will be displayed in the column.
         */
        String localizedName;

        /**
         * Constructor, adding localized header depending on the sBase and columnName.
         *
         * @param columnName   the shortname of the column translated button text.
         */
        private InkTableHeader( String columnName )
        {
            // Translated when the enum is initialized, e.g. INKBOOK looks up
            // "ie.documentInks.column.inkBook".
            localizedName = Loc.translate( sBase + columnName );
        }
    }

    /**
     * Add a new column to the model.
     * <ul>
     * <li>this method should only be called once for each column definition!</li>
     * </ul>
     *
     * @param aColumnID     ID of the column.
     * @param aColumnName   displayed name of the column.
     */
    public void addTableColumn( String aColumnID, String aColumnName )
    {
        // IDs must be added in the same order as the columns, because addTableRow places each
        // value by its position in this list.
        iDefinedColumns.add( aColumnID );
        this.addColumn( aColumnName );
    }

    /**
     * Write all values received for each column as a complete DataRow. If everything has been
     * correctly defined, all rows (tables) will have the same size and the same ordering of the
     * columns.
     *
     * @param aRow   the table contents to display, only columns with defined <code>aRow</code>
     *               values will be displayed.
     */
    public void addTableRow( HashMap<String, DataEntry> aRow )
    {
        // Every defined column ID must have an entry in aRow. The row array follows
        // iDefinedColumns order.
        Object[] lDataRow = new Object[iDefinedColumns.size()];
        HashMap<String, Object> lRawData = new HashMap<String, Object>();
        int lValuIdx = 0;
        for ( String lKey : iDefinedColumns )
        {
            // Write data to raw data storage and to a cleaner format for AbstractTableModel.
            DataEntry lKeyVal = aRow.get( lKey );

            // The raw key goes to iRowsData and the display value goes to the Swing model, so both
            // stay index-aligned for getDataValue.
            lRawData.put( lKey, lKeyVal.getKey() );
            lDataRow[lValuIdx] = lKeyVal.getValue();
            lValuIdx += 1;
        }

        iRowsData.add( lRawData );
        this.addRow( lDataRow );
    }

    /**
     * Get the some Value from the raw table data.
     *
     * @param aRow          index of the data row.
     * @param aColumnName   column name to be retrieved from the data.
     * @return The requested value from the data row.
     */
    public Object getDataValue( int aRow, String aColumnName )
    {
        HashMap<String, Object> lDataRow = iRowsData.get( aRow );
        return lDataRow.get( aColumnName );
    }

    /**
     * Get the raw data of all rows.
     *
     * @return Vector containing the table data.
     */
    public Vector<HashMap<String, Object>> getRowsData()
    {
        return iRowsData;
    }

    /**
     * Remove all table entries.
     */
    public void removeAllRows()
    {
        // The count is read once and row 0 is removed each time, because the remaining indices
        // shift down after every removal.
        int lRows = getRowCount();
        for ( int i = 0; i < lRows; i++ )
        {
            removeRow( 0 );
        }
        // Clearing the raw rows as well keeps iRowsData aligned with the displayed rows.
        iRowsData.clear();
    }

    /**
     * Process inkDescription to generate the row content in varying formats.
     *
     * @param aInkDescription       <i>inkDescription</i>
     * @return the HashMap of which the content will be segmented.
     */
    public HashMap<String, DataEntry> fillInDataRow( Hashtable<String, Object> aInkDescription )
    {
        HashMap<String, DataEntry> lDataRow = new HashMap<String, DataEntry>();
        // Add the ink/spot color name.
        String lInkName = ((String) aInkDescription.get( sInkName ));
        Double lRed = ((Double) aInkDescription.get( "R" ));
        Double lGreen = ((Double) aInkDescription.get( "G" ));
        Double lBlue = ((Double) aInkDescription.get( "B" ));
        // The icon is kept in a local so its shape can still be changed below, once the ink type
        // is known.
        IE_ColorIcon lColoredOverlay = new IE_ColorIcon( lRed, lGreen, lBlue );
        JLabel lLabel = new JLabel( " " + lInkName );
        lLabel.setIcon( lColoredOverlay );
        // The raw key is the plain ink name. The shown value is a label with a leading space and
        // the colour icon.
        lDataRow.put( InkTableHeader.INKNAME.toString(), new DataEntry( lInkName, lLabel ) );

        // Add the ink/spot color book name. Unregistered inks used a unique book name to
        // show that they are local document booknames. We will assume that this book is indeed
        // unregistered.
        String lInkBook = ((String) aInkDescription.get( sInkBook ));
        String lBookName = lInkBook;
        // For example, book "X" that is not registered is shown as <unregistered "X">, while the
        // raw key stays "X".
        if ( !(Boolean) aInkDescription.get( "Registered" ) )
        {
            // Format the booktitle for special purpose inks.
            lBookName = "<unregistered \"" + lInkBook + "\">";
        }
        lDataRow.put( InkTableHeader.INKBOOK.toString(), new DataEntry( lInkBook, lBookName ) );

        // Index values are stored unchanged as both the raw value and the shown value.
        lDataRow.put( InkTableHeader.INKINDEX.toString(), new DataEntry(
        aInkDescription.get( IE_OptionsModel.sInkIndex ),
        aInkDescription.get( IE_OptionsModel.sInkIndex ) ) );
        lDataRow.put( InkTableHeader.SPOTINKINDEX.toString(), new DataEntry(
        aInkDescription.get( IE_OptionsModel.sSpotInkIndex ),
        aInkDescription.get( IE_OptionsModel.sSpotInkIndex ) ) );

        String lAttributeVal = (String) aInkDescription.get( sAttribute );
        String lOrigAttribute = (String) aInkDescription.get( sAttributeOrig );
        // Without an original attribute, the current attribute is used for both sets of checks
        // below.
        if ( lOrigAttribute == null )
        {
            lOrigAttribute = lAttributeVal;
        }
        // Technical and varnish inks, by either attribute, and knife or background inks, by
        // original attribute only, are drawn as a circle. All checks ignore case.
        if ( (lAttributeVal.equalsIgnoreCase( "technical" ))
        || (lAttributeVal.equalsIgnoreCase( "varnish" ))
        || (lOrigAttribute.equalsIgnoreCase( "technical" ))
        || (lOrigAttribute.equalsIgnoreCase( "varnish" ))
        || (lOrigAttribute.equalsIgnoreCase( "knife" ))
        || (lOrigAttribute.equalsIgnoreCase( "background" )) )
        {
            lColoredOverlay.setCircle( true );
        }
        // For example, attribute "Varnish" looks up "tgc.inktype.varnish".
        String lLocalizedInkType = Loc.translate( "tgc.inktype." + lAttributeVal.toLowerCase() );
        lDataRow.put( InkTableHeader.INKTYPE.toString(), new DataEntry( lAttributeVal, lLocalizedInkType ) );

        Object lPrintingMethodObj = aInkDescription.get( sPrintingMethod );
        String printingMethodId = "";
        String printingMethodText = "";
        // A missing or non-string printing method leaves both the ID and the text empty.
        if ( lPrintingMethodObj instanceof String )
        {
            printingMethodId = (String) lPrintingMethodObj;
            printingMethodText = printingMethodId;
            // The text falls back to the raw ID when either list is unavailable or no entry
            // matches (case is ignored).
            if ( (getPrintingMethods() != null) && (getLocalizedPrintingMethods() != null) )
            {
                for ( int i = 0; i < getPrintingMethods().length; i++ )
                {
                    if ( printingMethodId.equalsIgnoreCase( getPrintingMethods()[i] ) )
                    {
                        printingMethodText = getLocalizedPrintingMethods()[i];
                        break;
                    }
                }
            }
        }
        lDataRow.put( InkTableHeader.PRINTINGMETHOD.toString(), new DataEntry( printingMethodId, printingMethodText ) );
        return lDataRow;
    }

    /**
     * Cache the available printing methods (optimization).
     *
     * @return list of printing methods.
     */
    public String[] getPrintingMethods()
    {
        // A failed lookup leaves the field null, so the next call tries again.
        if ( iPrintingMethods == null )
        {
            try
            {
                iPrintingMethods = TGC_TInkUtilities.getPrintingMethods();
            }
            catch ( Exception ex )
            {
                iPrintingMethods = null;
            }
        }
        return iPrintingMethods;
    }

    /**
     * Cache the available localized printing methods (optimization).
     *
     * @return list of localized printing methods.
     */
    public String[] getLocalizedPrintingMethods()
    {
        if ( iLocalizedPrintingMethods == null )
        {
            try
            {
                iLocalizedPrintingMethods = TGC_TInkUtilities.getLocalizedPrintingMethods();
            }
            catch ( Exception ex )
            {
                iLocalizedPrintingMethods = null;
            }
        }
        return iLocalizedPrintingMethods;
    }

}
