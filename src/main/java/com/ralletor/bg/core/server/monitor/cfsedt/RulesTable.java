/*
 * A table of auto-move rules read from a RulesTableModel, whose columns are created here instead
 * of from the model. It shows an optional checkbox column for whether a rule is active, then the
 * rule name, then its action, with renderers that turn action codes into translated text. A popup
 * trigger first moves or clears the row selection, so a context menu acts on the rows under the
 * pointer.
 */
package com.ralletor.bg.core.server.monitor.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxCellEditor;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

public class RulesTable extends BG_TTable
{
  //
  // Class/public constants
  //
  public static final int sColEnabled = 0;
  /**
   * Model column indexes; each TableColumn below is created with one of them, so it reads that
   * model column whatever order the columns are added in.
   */
  public static final int sColName    = 1;
  public static final int sColAction  = 2;
  
  //
  // RulesTable
  //
  public RulesTable( RulesTableModel p_TableModel, boolean p_AllowDisableRules )
  {
    iTableModel = p_TableModel;
    sizeColumnsToFit( 4 );
    // Must be off before setModel, or the model would generate its own columns next to those added
    // below.
    setAutoCreateColumnsFromModel( false );
    setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
    // Rows are 4 pixels taller than the default height.
    setRowHeight( getRowHeight() + 4 );
    setModel( iTableModel );

    // Without permission to disable rules the checkbox column is not added, and the name column
    // comes first.
    if( p_AllowDisableRules )
    {
      TableColumn _EnabledColumn = new TableColumn( sColEnabled );
      _EnabledColumn.setCellRenderer( new BG_TCheckBoxTableCellRenderer() );
      _EnabledColumn.setCellEditor( new BG_TCheckBoxCellEditor() );
      _EnabledColumn.setHeaderValue( Loc.translate( "automove.column.active" ) );
      addColumn( _EnabledColumn );
      // None of the three columns can be sorted.
      setSortable( sColEnabled, false );
    }

    TableColumn _NameColumn = new TableColumn( sColName );
    _NameColumn.setCellRenderer( new NameRenderer() );
    _NameColumn.setPreferredWidth( 300 );
    _NameColumn.setHeaderValue( Loc.translate( "automove.column.name" ) );
    addColumn( _NameColumn );
    setSortable( sColName, false );

    TableColumn _ActionColumn = new TableColumn( sColAction );
    _ActionColumn.setCellRenderer( new ActionRenderer() );
    _ActionColumn.setPreferredWidth( 200 );
    _ActionColumn.setHeaderValue( Loc.translate( "automove.column.action" ) );
    addColumn( _ActionColumn );
    setSortable( sColAction, false );

    // getColumn takes a view index, so this fixes min, preferred and max width of the first column
    // added above to that column's measured preferred width.
    int _PrefWidth = BG_TSwingUtilities.getPreferredColumnWidth( this, sColEnabled );
    TableColumn _EnabledCol = getColumnModel().getColumn( sColEnabled );
    _EnabledCol.setPreferredWidth( _PrefWidth );
    _EnabledCol.setMinWidth( _PrefWidth );
    _EnabledCol.setMaxWidth( _PrefWidth );
    
  }
  
  //
  // JTable methods (overridden)
  //
  public Point getPopupLocation( MouseEvent e )
  {
    // Before the default popup location is computed, a popup trigger from this table adjusts the
    // selection: with rows 2 to 4 selected, a trigger on row 3 keeps all three, one on row 6
    // selects only row 6, and one below the last row clears the selection.
    if( e != null )
    { 
      if(     e.isPopupTrigger()   
          &&  (e.getSource() == this) )
      {
        int _Row = rowAtPoint( e.getPoint() );
        if( _Row != -1 )
        {
          // A row that is already selected keeps the whole selection, so a menu can act on several
          // rules.
          if( !getSelectionModel().isSelectedIndex( _Row ) )
          {
            getSelectionModel().setSelectionInterval( _Row, _Row );
          }
        } 
        else if( !getSelectionModel().isSelectionEmpty() )
        {
          getSelectionModel().clearSelection();
        }
      }
    }
    return super.getPopupLocation( e );
  }

  //
  // Private class ActionRenderer
  //
  private class ActionRenderer extends BG_TDefaultTableCellRenderer
  {
    //
    // BG_TDefaultTableCellRenderer methods (overridden)
    //
    public Component getTableCellRendererComponent( JTable p_Table,
                                                    Object p_Value,
                                                    boolean p_IsSelected,
                                                    boolean p_HasFocus,
                                                    int p_Row,
                                                    int p_Column )
    {
      super.getTableCellRendererComponent( p_Table,
                                           p_Value,
                                           p_IsSelected,
                                           p_HasFocus,
                                           p_Row,
                                           p_Column   );
      // The action value must be a String code; any code other than Trash or History, such as
      // Keep, is shown as "--".
      String _ActionName = (String)p_Value;
      if( _ActionName.equals( "Trash" ) )
      {
        setText( Loc.translate( "automove.action.trash" ) );
      }
      else
        if( _ActionName.equals( "History" ) )
      {
        setText( Loc.translate( "automove.action.history" ) );
      }
      else
      {
          setText("--");
      }
      
      return( this );
    }
  }

  //
  // Private class NameRenderer
  //
  private class NameRenderer extends BG_TDefaultTableCellRenderer
  {
    //
    // BG_TDefaultTableCellRenderer methods (overridden)
    //
    public Component getTableCellRendererComponent( JTable p_Table,
                                                    Object p_Value,
                                                    boolean p_IsSelected,
                                                    boolean p_HasFocus,
                                                    int p_Row,
                                                    int p_Column )
    {
      super.getTableCellRendererComponent( p_Table,
                                           p_Value,
                                           p_IsSelected,
                                           p_HasFocus,
                                           p_Row,
                                           p_Column   );
      // The name is shown as stored; the value must be a String.
      String _RuleName = (String)p_Value;
      setText( _RuleName );

      return( this );
    }
  }

  //
  // Private members
  //
  private RulesTableModel iTableModel;
}
