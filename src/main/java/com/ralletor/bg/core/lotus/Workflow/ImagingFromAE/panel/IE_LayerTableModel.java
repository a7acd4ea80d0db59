package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLayerUtilities;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang.StringUtils;

/**
 * The aim of this class is to contain and handle rows to be displayed in the layer table.
 */
public class IE_LayerTableModel extends DefaultTableModel
{
    /**
     * The parent model.
     */
    protected IE_OptionsModel iModel = null;

    /**
     * Static definitions, to hold names of the table's columns.
     */
    private static String sPrintable = "Printable";
    /**
     * Besides naming a column, sPrintable is also the key of the printable flag in each layer
     * hashtable.
     */
    private static String sProcStep = "ProcStep";

    /**
     * The column IDs (some of which will be displayed, some not) that are required. This list will
     * be used to read values from a layer hashtable and to assign the column values in the tabel
     * model.
     */
    private Vector<String> iDefinedColumns = new Vector<String>();

    /**
     * Group names of the processing steps.
     */
    protected Set<String> iProcessingStepGroups = null;

    /**
     * All types of the processing steps per group.
     */
    protected Hashtable<String, String[]> iProcessingStepTypes = null;

    /**
     * All layers.
     */
    protected Vector<Hashtable<String, Object>> iLayers = null;

    /**
     * All data rows that are currently displayed.
     */
    private Vector<HashMap<String, Object>> iRowsData = new Vector<HashMap<String, Object>>();

    /**
     * Colored icon for printable layers.
     */
    private BG_TImageIcon iPrintableIcon = new BG_TImageIcon( "layer_printable_1" );
    /**
     * Colored icon for not printable layers.
     */
    private BG_TImageIcon iNotprintableIcon = new BG_TImageIcon( "layer_printable_0" );
    /**
     * Colored icon for undefined layers.
     */
    private BG_TImageIcon iUndefinedIcon = new BG_TImageIcon( "layer_locked" );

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
            super( key, value );
        }
    }

    /**
     * Header for the columns in the table. Header text will be localized here.
     */
    private static String sBase = "ie.layers.column.";

    /**
     * Localized names for all columns.
     */
    public static enum LayerTableHeader
    {
        /**
         * toString() of each constant is the column ID. PRINTABLE comes first, at index 0, which
         * getColumnClass relies on.
         */
        PRINTABLE( sPrintable ),            // 0
        TYPE( sProcStep );                  // 1

        /**
         * Definition of the string that will be displayed in the column.
         */
        String localizedName;

        /**
         * Constructor, adding localized header depending on the sBase and columnName.
         *
         * @param columnName   the shortname of the column translated button text.
         */
        private LayerTableHeader( String columnName )
        {
            // For example, PRINTABLE looks up "ie.layers.column.Printable".
            localizedName = Loc.translate( sBase + columnName );
        }
    }

    /**
     * Store the parent model and get processing step information.
     */
    public IE_LayerTableModel( IE_OptionsModel aModel )
    {
        iModel = aModel;

        // Group names are the keys of the processing step type table. keySet returns a view of
        // that table.
        iProcessingStepTypes = TGC_TLayerUtilities.getProcessingStepTypes();
        iProcessingStepGroups = iProcessingStepTypes.keySet();
    }

    /**
     * Retrieve the index of the column.
     *
     * @param aColumnID      ID of the column requested.
     * @return column index
     */
    public int getColumnIndex( String aColumnID )
    {
        // The comparison ignores case. Returns -1 when the ID was never added.
        int lIndex = 0;
        for ( String lColumnID : iDefinedColumns )
        {
            if ( lColumnID.equalsIgnoreCase( aColumnID ) )
            {
                return lIndex;
            }
            lIndex += 1;
        }
        return -1;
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
        iDefinedColumns.add( aColumnID );
        this.addColumn( aColumnName );
    }

    /**
     * Convert the layers to the table's format.
     *
     * @param aLayerList    list of layers, a processing step is contained in each layer.
     */
    public void setLayers( Vector<Hashtable<String, Object>> aLayerList )
    {
        // The list is rebuilt from scratch on each call. lCurrentGrouping holds the group of the
        // last added row, so that a group header is added once per run of steps.
        iLayers = new Vector<Hashtable<String, Object>>();
        String lCurrentGrouping = null;

        for ( int i = 0; i < aLayerList.size(); i++ )
        {
            Hashtable<String, Object> lLayer = aLayerList.get( i );
            try
            {
                // Non-printable layers are skipped. An exception in the checks below, such as a
                // missing key or a wrong type, drops only this layer.
                if ( (Boolean) lLayer.get( sPrintable ) )
                {
                    String lGrouping = (String) lLayer.get( "ProcStepsGroup" );
                    // An empty group marks a candidate group layer. Its name must be a known
                    // processing step group.
                    if ( lGrouping.isEmpty() )
                    {
                        String lName = (String) lLayer.get( "Name" );
                        if ( (lName != null) && iProcessingStepGroups.contains( lName ) )
                        {
                            if ( lName.equalsIgnoreCase( (String) aLayerList.get( i + 1 ).get( "ProcStepsGroup" ) ) )
                            {
                                // Only add the group layer if the next layer belongs to this group.
                                iLayers.add( lLayer );
                                // Recording the group stops the next step from adding a second,
                                // synthesized header for it.
                                lCurrentGrouping = lName;
                            }
                        }
                    }
                    else
                    {
                        // Regular processing step.
                        String lProcessingStepType = (String) lLayer.get( "ProcStepsType" );
                        if ( lProcessingStepType.isEmpty() )
                        {
                            // No grouping.
                            addLayer( lLayer );
                            // An ungrouped step ends the current run, so a later step of the same
                            // group gets a new header.
                            lCurrentGrouping = null;
                        }
                        else
                        {
                            // A header is synthesized when a grouped step starts a different group
                            // from the previous row. For example, steps A/x, A/y, B/z give rows A,
                            // x, y, B, z.
                            if ( !StringUtils.equalsIgnoreCase( lGrouping, lCurrentGrouping ) )
                            {
                                addGroupingLayer( lGrouping );
                                lCurrentGrouping = lGrouping;
                            }
                            addLayer( lLayer );
                        }
                    }
                }
            }
            catch ( Exception ex )
            {
            }
        }

        // Rows are rebuilt only after the whole list is processed.
        updateRows();
    }

    /**
     * Add all retrieved items to the table.
     */
    protected void updateRows()
    {
        // Clear the table contents.
        removeAllRows();

        // A layer that fails to convert is left out without stopping the others.
        for ( Hashtable<String, Object> lLayer : iLayers )
        {
            try
            {
                HashMap<String, DataEntry> lRow = convertLayerToDataRow( lLayer );
                // Add the row to the model.
                addTableRow( lRow );
            }
            catch ( Exception ex )
            {
            }
        }
    }

    /**
     * Prevent any modification of the table matrix.
     *
     * @param row       row index of underlying table element.
     * @param column    column index of underlying table element.
     * @return always false.
     */
    @Override
    public boolean isCellEditable( int row, int column )
    {
        return false;
    }

    /**
     * Return the class type of the inner value types ans assures correct handling of these types.
     *
     * @param aColumnIndex   requested column index.
     * @return <p>The object class of the requested column.</p>
     */
    @Override
    public Class<? extends Object> getColumnClass( int aColumnIndex )
    {
        // Column 0 is typed by its actual cell values, the printable icons, rather than as Object.
        if ( aColumnIndex == 0 )
        {
            // Use the value in the first row
            return this.getValueAt( 0, aColumnIndex ).getClass();
        }

        return super.getColumnClass( aColumnIndex );
    }

    /**
     * Add the <code>layer</code> to the table model. Note that layers which list the same
     * processing steps group and type as already present layers will be combined to one row to
     * prevent redundant entries. This should not happen for typical printing plans which are set up
     * correctly!
     *
     * @param aLayer        <code>layer</code> to be added to the table model.
     */
    private void addLayer( Hashtable<String, Object> aLayer )
    {
        boolean lAppend = true;
        // A layer with the same group and type as an existing one (case is ignored) merges into it
        // instead of adding a row.
        for ( Hashtable<String, Object> lExistingLayer : iLayers )
        {
            String lProcessingStep = (String) aLayer.get( "ProcStepsGroup" );
            String lGrouping = (String) aLayer.get( "ProcStepsType" );

            if ( StringUtils.equalsIgnoreCase( lProcessingStep, (String) lExistingLayer.get( "ProcStepsGroup" ) )
            && StringUtils.equalsIgnoreCase( lGrouping, (String) lExistingLayer.get( "ProcStepsType" ) ) )
            {

                // Remove all different keys.
                lAppend = false;
                Enumeration<String> lKeys = aLayer.keys();
                while ( lKeys.hasMoreElements() )
                {
                    String lKey = lKeys.nextElement();
                    // Keys of the new layer whose values differ are removed from the existing
                    // layer, so the merged row keeps only values both layers share.
                    if ( !aLayer.get( lKey ).equals( lExistingLayer.get( lKey ) ) )
                    {
                        lExistingLayer.remove( lKey );
                    }
                }
            }
        }
        if ( lAppend )
        {
            iLayers.add( aLayer );
        }
    }

    /**
     * Add the layer representing a processing steps group do the table model.
     *
     * @param aGroup    group to add.
     */
    private void addGroupingLayer( String aGroup )
    {
        Hashtable<String, Object> lLayer = new Hashtable<String, Object>();
        // An empty group and type make getProcessingStep return the name, so the header row is
        // identified by the group name.
        lLayer.put( "Name", aGroup );
        lLayer.put( "ProcStepsGroup", "" );
        lLayer.put( "ProcStepsType", "" );
        // Marked printable so the header row shows the printable icon.
        lLayer.put( sPrintable, true );
        iLayers.add( lLayer );
    }

    /**
     * Write all values received for each column as a complete DataRow. If everything has been
     * correctly defined, all rows (tables) will have the same size and the same ordering of the
     * columns.
     *
     * @param aRow   the table contents to display, only columns with defined <code>aRow</code>
     *               values will be displayed.
     */
    private void addTableRow( HashMap<String, DataEntry> aRow )
    {
        // Every defined column ID must have an entry in aRow. The values follow iDefinedColumns
        // order.
        Object[] lDataRow = new Object[iDefinedColumns.size()];
        HashMap<String, Object> lRawData = new HashMap<String, Object>();
        int lValuIdx = 0;
        for ( String lKey : iDefinedColumns )
        {
            // Write data to raw data storage and to a cleaner format for AbstractTableModel.
            DataEntry lKeyVal = aRow.get( lKey );

            lRawData.put( lKey, lKeyVal.getKey() );
            lDataRow[lValuIdx] = lKeyVal.getValue();
            lValuIdx += 1;
        }

        iRowsData.add( lRawData );
        this.addRow( lDataRow );
    }

    /**
     * Remove all table entries.
     */
    private void removeAllRows()
    {
        // Row 0 is removed each time, because indices shift down after each removal. The raw rows
        // are cleared to stay aligned.
        int lRows = getRowCount();
        for ( int i = 0; i < lRows; i++ )
        {
            removeRow( 0 );
        }
        iRowsData.clear();
    }

    /**
     * Retrieve the data row matching the the given processing step.
     *
     * @param aProcessingStepType    processing step type
     * @return The requested row.
     */
    private HashMap<String, Object> getRow( String aProcessingStepType )
    {
        int lRows = getRowCount();
        for ( int i = 0; i < lRows; i++ )
        {
            String lTypeName = (String) getDataValue( i, LayerTableHeader.TYPE.toString() );
            // Matches the raw type exactly, with case, unlike the case-insensitive lookups
            // elsewhere. Returns null when no row matches.
            if ( lTypeName.contentEquals( aProcessingStepType ) )
            {
                return iRowsData.get( i );
            }
        }
        return null;
    }

    /**
     * Get the some Value from the raw table data.
     *
     * @param aRow          index of the data row.
     * @param aColumnName   column name to be retrieved from the data.
     * @return The requested value from the data row.
     */
    protected Object getDataValue( int aRow, String aColumnName )
    {
        HashMap<String, Object> lDataRow = iRowsData.get( aRow );
        return lDataRow.get( aColumnName );
    }

    /**
     * Process layerDescription to generate the row content in varying formats.
     *
     * @param aLayerDescription       <i>layerDescription</i>
     * @return the HashMap of which the content will be segmented.
     */
    protected HashMap<String, DataEntry> convertLayerToDataRow( Hashtable<String, Object> aLayerDescription )
    {
        HashMap<String, DataEntry> lDataRow = new HashMap<String, DataEntry>();

        // Get printability.
        try
        {
            // A missing or non-boolean flag lands in the catch and shows the undefined icon with a
            // null raw value.
            boolean lPrintable = (Boolean) aLayerDescription.get( sPrintable );
            if ( lPrintable )
            {
                DataEntry lKeyVal = new DataEntry( lPrintable, iPrintableIcon );
                lDataRow.put( LayerTableHeader.PRINTABLE.toString(), lKeyVal );
            }
            else
            {
                DataEntry lKeyVal = new DataEntry( lPrintable, iNotprintableIcon );
                lDataRow.put( LayerTableHeader.PRINTABLE.toString(), lKeyVal );
            }
        }
        catch ( Exception ex )
        {
            DataEntry lKeyVal = new DataEntry( null, iUndefinedIcon );
            lDataRow.put( LayerTableHeader.PRINTABLE.toString(), lKeyVal );
        }

        // Get processing step.
        String lProcessingStepType = (String) aLayerDescription.get( "Name" );

        String lText = null;
        JLabel lLabel = new JLabel();
        // Group layers are recognized by name, and their text is the localized group.
        if ( (lProcessingStepType != null) && iProcessingStepGroups.contains( lProcessingStepType ) )
        {
            lText = localizedProcessingStep( lProcessingStepType );
        }
        else
        {
            try
            {
                String lProcessingStepGroup = (String) aLayerDescription.get( "ProcStepsGroup" );
                // A group outside the known set still gets text: its localized form, or the raw
                // group name.
                if ( iProcessingStepGroups.contains( lProcessingStepGroup ) )
                {
                    String lGrouping = (String) aLayerDescription.get( "ProcStepsType" );
                    // A grouped step with a type is indented 20 pixels on the left under its group
                    // header.
                    if ( lGrouping.isEmpty() )
                    {
                        lText = localizedProcessingStep( lProcessingStepGroup );
                    }
                    else
                    {
                        lText = localizedProcessingStep( lGrouping );
                        lLabel.setBorder( BorderFactory.createEmptyBorder( 0, 20, 0, 0 ) );
                    }
                }
                else
                {
                    lText = localizedProcessingStep( lProcessingStepGroup );
                }

            }
            catch ( Exception ex )
            {
            }
        }
        // If the lookup failed, lText stays null and the label is empty.
        lLabel.setText( lText );
        // The raw value is the processing step ID, which getRow compares against.
        DataEntry lKeyVal = new DataEntry( getProcessingStep( aLayerDescription ), lLabel );
        lDataRow.put( LayerTableHeader.TYPE.toString(), lKeyVal );

        return lDataRow;
    }

    /**
     * Get the layer representing the processing step.
     *
     * @param aProcessingStep    processing step
     * @return The layer.
     */
    protected Hashtable<String, Object> getLayer( String aProcessingStep )
    {
        for ( Hashtable<String, Object> lLayer : iLayers )
        {
            // Matches the name ignoring case. The first match wins, and null is returned if none
            // matches.
            if ( StringUtils.equalsIgnoreCase( (String) lLayer.get( "Name" ), aProcessingStep ) )
            {
                return lLayer;
            }
        }
        return null;
    }

    /**
     * Get the processing step represented by the <code>layer</code>.
     *
     * @param aLayer        <code>layer</code>
     * @return The processing step.
     */
    protected static String getProcessingStep( Hashtable<String, Object> aLayer )
    {
        try
        {
            String lGrouping = (String) aLayer.get( "ProcStepsGroup" );

            // For example, Name "N" with an empty group gives "N". Group "G" with type "T" gives
            // "T". Group "G" with an empty type gives "G". A missing group ends in the catch and
            // gives null.
            if ( lGrouping.isEmpty() )
            {
                return (String) aLayer.get( "Name" );
            }
            else
            {
                // A grouped processing step has a non-empty type; otherwise the group itself
                // is the processing step.
                String lProcessingStepType = (String) aLayer.get( "ProcStepsType" );
                if ( !lProcessingStepType.isEmpty() )
                {
                    return lProcessingStepType;
                }
                return lGrouping;
            }
        }
        catch ( Exception ex )
        {
        }
        return null;
    }

    /**
     * Get the localized text of a processing step.
     *
     * @param aProcessingStep   processing step
     * @return Localized text of the processing step.
     */
    private static String localizedProcessingStep( String aProcessingStep )
    {
        // Both arrays are fetched again on each call and are read as parallel arrays.
        String[] lProcessingSteps = TGC_TLayerUtilities.getProcessingSteps();
        String[] lLocalizedProcessingSteps = TGC_TLayerUtilities.getLocalizedProcessingSteps();

        int lIndex = Arrays.asList( lProcessingSteps ).indexOf( aProcessingStep );
        if ( lIndex >= 0 )
        {
            return lLocalizedProcessingSteps[lIndex];
        }
        // An unknown step is shown as its own ID.
        return aProcessingStep;
    }

}
