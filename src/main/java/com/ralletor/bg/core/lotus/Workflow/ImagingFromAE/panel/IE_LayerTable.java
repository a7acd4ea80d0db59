package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The basic representation of the list of layers with customizable table columns.
 */
public class IE_LayerTable extends JPanel
{
    /**
     * Local referenece to the custom table model for the layer table.
     */
    protected IE_LayerTableModel iLayerTableModel;

    /**
     * Scrollable table showing the layers.
     */
    protected BG_TTable iLayerTable;

    /**
     * Associated options model of the dialog.
     */
    protected IE_OptionsModel iModel;

    /**
     * Constructor.
     *
     * @param aModel        options model of the dialog
     */
    public IE_LayerTable( IE_OptionsModel aModel )
    {
        iModel = aModel;
        // init builds the table model from iModel, so iModel has to be set first.
        init();
    }

    /**
     * Initializes panel components and properties. The layer table has only printable and type
     * columns and is not customizable.
     */
    protected void init()
    {
        iLayerTableModel = new IE_LayerTableModel( iModel );

        // Order is implicit by the ordering in the enum class LayerTableHeader.
        setupColumns();
        // Columns must exist in the model before the table is created, so the table builds its
        // column model from them. formatColumns then needs iLayerTable to exist.
        setupLayerTable();
        formatColumns();
    }

    /**
     * Sets up the layer table. No column is sortable.
     */
    protected void setupLayerTable()
    {
        // Setup the table with all layers.
        iLayerTable = new BG_TTable( iLayerTableModel );
        iLayerTable.setFocusable( false );
        iLayerTable.setRowSelectionAllowed( false );

        // Sorting is turned off column by column, which is why setupColumns must run first.
        int lColumns = iLayerTable.getColumnCount();
        for ( int i = 0; i < lColumns; i++ )
        {
            iLayerTable.setSortable( i, false );
        }

        // The printable column shows only a centred icon in its header.
        int lColIndex = iLayerTableModel.getColumnIndex( IE_LayerTableModel.LayerTableHeader.PRINTABLE.toString() );
        iLayerTable.setColumnHeaderIcon( lColIndex, new BG_TImageIcon( "layer_printable_1" ) );
        iLayerTable.setColumnHeaderAlignment( lColIndex, JLabel.CENTER );

        // The type column gets the renderer below, because the model fills its cells with JLabel
        // values.
        lColIndex = iLayerTableModel.getColumnIndex( IE_LayerTableModel.LayerTableHeader.TYPE.toString() );
        TableCellRenderer lCellRenderer = new CellRenderer();
        TableColumn lPrintableColumn = iLayerTable.getColumnModel().getColumn( lColIndex );
        lPrintableColumn.setCellRenderer( lCellRenderer );

        JScrollPane lScrollPane = new JScrollPane( iLayerTable );

        this.setOpaque( false );
        this.setLayout( new BorderLayout() );
        this.add( lScrollPane, BorderLayout.CENTER );
    }

    /**
     * Define all available table columns.
     */
    protected void setupColumns()
    {
        for ( IE_LayerTableModel.LayerTableHeader lKey : IE_LayerTableModel.LayerTableHeader.values() )
        {
          iLayerTableModel.addTableColumn( lKey.toString(), lKey.localizedName );
        }
    }

    /**
     * Customize column widths, resizability, cell formating etc.
     */
    protected void formatColumns()
    {
      // Printable column
        int lColumnIndex = iLayerTableModel.getColumnIndex(
        IE_LayerTableModel.LayerTableHeader.PRINTABLE.toString() );

        TableColumn lColumn = iLayerTable.getColumnModel().getColumn( lColumnIndex );

        // Min, max and preferred widths are equal, so the 20 pixel icon column cannot be resized.
        lColumn.setMinWidth( 20 );
        lColumn.setMaxWidth( 20 );
        lColumn.setPreferredWidth( 20 );

        //Type description
        lColumnIndex = iLayerTableModel.getColumnIndex(
        IE_LayerTableModel.LayerTableHeader.TYPE.toString() );
        lColumn = iLayerTable.getColumnModel().getColumn( lColumnIndex );
        // No maximum is set, so this column takes extra width but never shrinks under 60 pixels.
        lColumn.setMinWidth( 60 );
        lColumn.setPreferredWidth( 300 );
    }

    /**
     * Receive the information of all processing steps in the layer and update the layer table.
     *
     * @param aLayerList    list of layers, a processing step is contained in each layer.
     */
    public void setLayers( Vector<Hashtable<String, Object>> aLayerList )
    {
        // Show at least one row.
        int lRows;

        iLayerTableModel.setLayers( aLayerList );

        lRows = iLayerTableModel.getRowCount();
        if ( lRows < 1 )
        {
            lRows = 1;
        }

        // For example, 3 layers show 3 rows, and an empty list still reserves the height of 1 row.
        iLayerTable.setVisibleRowCount( lRows );
    }

    /**
     * If a layer has been defined, then there will be some rows in the layer table. Reverse
     * conclusion is true, too!
     *
     * @return number of layers/rows in the table
     */
    public int getNumberOfLayers()
    {
        return iLayerTableModel.getRowCount();
    }

    /**
     * An extended table cell renderer which handles the display of layer table cells which contain
     * <code>JLabel</code> objects.
     */
    private class CellRenderer extends DefaultTableCellRenderer
    {
        /**
         * <i>serialUID</i>
         */
        private static final long serialVersionUID = 1L;

        /**
         * Constructor
         */
        public CellRenderer()
        {
        }

        /**
         * Creates and configures a renderer for a cell.
         *
         * @param aTable    <i>table</i>
         * @param aValue    <i>value</i>
         * @param aSelected <i>isSelected</i>
         * @param aFocus    <i>hasFocus</i>
         * @param aRow      <i>row</i>
         * @param aCol      <i>column</i>
         * @return <code>Component</code>
         */
        @Override
        public Component getTableCellRendererComponent( JTable aTable,
        Object aValue, boolean aSelected,
        boolean aFocus, int aRow, int aCol )
        {
            // Labels from the model are returned as they are, so their icon, border and text show
            // without the default renderer's styling.
            if ( aValue instanceof JLabel )
            {
                return (JLabel) aValue;
            }
            else
            {
                return super.getTableCellRendererComponent( aTable, aValue, aSelected, aFocus,
                aRow, aCol );
            }
        }
    }
}
