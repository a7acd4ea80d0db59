/*
 * Shows the barcodes of a product part in a four-column sortable table: type, symbol subtype, code
 * and composite code. The model holds one Barcode per CM_TBarcode, parsed from its XML value, and
 * exposes it as a single model column. Each view column's formatter then pulls its text from that
 * one object, and the same formatters drive sorting. setBarcodes replaces the model's list and
 * fires a data change, and copying from the table uses the code formatter.
 */
package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.pack.lwbrix_addons.barcode.panel.BarCode_TTypes;
import com.ralletor.bg.pack.lwbrix_addons.barcode.panel.Barcode;
import com.dorviza.server.cloud.map.clt.CM_TBarcode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class CL_TProductPartBarcodesTable extends BG_TListTable<Barcode>
{
  /**
   * View column indexes; COLUMN_COUNT is the number of view columns, while the model itself
   * reports only one.
   */
  private final static int COLUMN_COMPOSITE_TYPE = 0;
  private final static int COLUMN_COMPOSITE_SUB_TYPE = 1;
  private final static int COLUMN_CODE           = 2;
  private final static int COLUMN_COMPOSITE_CODE = 3;
  private final static int COLUMN_COUNT          = 4;

  /**
   * Registers the localization databases used for the header texts when the class is first
   * initialized; a failure is printed and initialization goes on.
   */
  static
  {
    try
    {
      Loc.addDatabase( "jobparams" );
      Loc.addDatabase( "barcodepanel" );
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
  }

  public CL_TProductPartBarcodesTable( List<CM_TBarcode> barcodes )
  {
    super( new BarcodesTableModel( barcodes ) );

    putClientProperty( "paintInactiveSelectionBackground", Boolean.TRUE );

    // The view gets four columns although the model has one; each column renders the whole Barcode
    // object through its own formatter.
    setColumnCount( COLUMN_COUNT );

    // Raw casts let these lambdas be shared, untyped, by the renderers, the comparators and the
    // copy handler.
    BG_IFormatter typeFormatter = (BG_IFormatter<Barcode>)element -> element.getType();
    BG_IFormatter subTypeFormatter = new SubTypeFormatter();
    BG_IFormatter codeFormatter = (BG_IFormatter<Barcode>)element -> element.getCode();
    BG_IFormatter compositeCodeFormatter = (BG_IFormatter<Barcode>)element -> element.getCompositeCode();

    TableColumn column;

    column = getColumnModel().getColumn( COLUMN_COMPOSITE_TYPE );
    column.setCellRenderer( new BG_TFormattedTableCellRenderer( typeFormatter ) );
    column.setHeaderValue( Loc.translate("bc.header.Type") );
    // Each comparator uses the column's own formatter, so sorting compares the same text the cell
    // shows.
    setComparator( COLUMN_COMPOSITE_TYPE, new BG_TTextComparator( typeFormatter ) );

    column = getColumnModel().getColumn( COLUMN_COMPOSITE_SUB_TYPE );
    column.setCellRenderer( new BG_TFormattedTableCellRenderer( subTypeFormatter ) );
    column.setHeaderValue( Loc.translate("bc.header.SubType") );
    setComparator( COLUMN_COMPOSITE_SUB_TYPE, new BG_TTextComparator( subTypeFormatter ) );

    column = getColumnModel().getColumn( COLUMN_CODE );
    column.setCellRenderer( new BG_TFormattedTableCellRenderer( codeFormatter ) );
    column.setHeaderValue( Loc.translate("bc.header.Code") );
    setComparator( COLUMN_CODE, new BG_TTextComparator( codeFormatter ) );

    column = getColumnModel().getColumn( COLUMN_COMPOSITE_CODE );
    column.setCellRenderer( new BG_TFormattedTableCellRenderer( compositeCodeFormatter ) );
    column.setHeaderValue( Loc.translate("bc.header.CompositeCode") );
    setComparator( COLUMN_COMPOSITE_CODE, new BG_TTextComparator( compositeCodeFormatter ) );

    // Copied text is produced by the code formatter.
    setTransferHandler( new BG_TTableCopyTextTransferHandler( codeFormatter ) );

    selectColumnHeader( COLUMN_COMPOSITE_TYPE );
  }

  /**
   * Casts the user model to BarcodesTableModel, the type the constructor passed to super.
   */
  public void setBarcodes( List<CM_TBarcode> barcodes )
  {
    ( (BarcodesTableModel)getUserModel() ).setBarcodes( barcodes );
  }

  /**
   * Returns "" when the type or the symbol type is null or empty, so the GUI name lookup runs only
   * when both are present.
   */
  private static class SubTypeFormatter implements BG_IFormatter<Barcode>
  {
    @Override
    public String getString( Barcode part )
    {
      String type = part.getType();
      if ( type == null || type.equals( "" ) )
      {
        return "";
      }

      String symbolType = part.getSymbolType();
      if ( symbolType == null || symbolType.equals( "" ) )
      {
        return "";
      }

      String symbolName = BarCode_TTypes.SymbolTypeToGUIString( type, symbolType );
      return symbolName;
    }
  }

  /**
   * A null input list leaves the model empty rather than failing.
   */
  private static class BarcodesTableModel extends AbstractTableModel
  {
    private List<Barcode> mBarcodes = new ArrayList<>();

    public BarcodesTableModel( List<CM_TBarcode> clBarcodes )
    {
      if (clBarcodes != null)
      {
        for ( CM_TBarcode clBarcode : clBarcodes )
        {
          mBarcodes.add( Barcode.Xml2Barcode( clBarcode.getValue() ) );
        }
      }
    }

    public void setBarcodes( List<CM_TBarcode> clBarcodes )
    {
      // Clears before refilling, so a null list empties the table; fireTableDataChanged then makes
      // the view reload all rows.
      mBarcodes.clear();
      if (clBarcodes != null)
      {
        for ( CM_TBarcode clBarcode : clBarcodes )
        {
          mBarcodes.add( Barcode.Xml2Barcode( clBarcode.getValue() ) );
        }
      }
      fireTableDataChanged();
    }

    @Override
    public int getRowCount()
    {
      return mBarcodes.size();
    }

    @Override
    public int getColumnCount()
    {
      // One model column only; every view column reads this whole Barcode and formats it.
      return 1;
    }

    @Override
    public Object getValueAt( int rowIndex, int columnIndex )
    {
      // The column index is ignored; the row's Barcode is returned for any column.
      return mBarcodes.get( rowIndex );
    }
  }
}
