/*
 * Lists the roles of a PL_TRolesTableModel in two view columns, the name with a colored role icon
 * and the description. The model exposes one column holding the PL_TRole itself, so both columns
 * format the same role object. The comparators and the matcher reuse those formatters, so sorting
 * and matching follow the text that is displayed. refresh reloads the model, the selection helpers
 * translate between view and model rows, and table model and selection events recompute a status
 * text published as the "status" property.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;

import javax.swing.Icon;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PL_TRolesTable extends BG_TListTable
{
  public static final int    sColName         = 0;
  public static final int    sColDescription  = 1;
  public static final int    sColCount        = 2;
  
  private PL_TRolesTableModel   mUserModel;
  private String                mStatus;
  
  public PL_TRolesTable( PL_TRolesTableModel aUserModel )
  {
    super( aUserModel );
    mUserModel = aUserModel;
    putClientProperty( "paintInactiveSelectionBackground", Boolean.TRUE );
    setColumnCount( sColCount );
    selectColumnHeader( sColName );

    NameFormatter              vNameFormatter = new NameFormatter();
    NameIconProvider           vNameIconProvider = new NameIconProvider();
    DescriptionFormatter       vDescriptionFormatter = new DescriptionFormatter();
    TableColumn                vColumn;
    
    TableColumnModel           vColModel = getColumnModel();
    vColumn                    = vColModel.getColumn( sColName );
    vColumn.setCellRenderer( new BG_TTextTableRenderer( vNameFormatter, vNameIconProvider ) );
    vColumn.setHeaderValue( Loc.translate("users.roles.col.Name") );
    vColumn.setPreferredWidth( 300 );
    
    // Only the name column gets a matcher; the description column can be sorted but has no
    // matcher.
    setComparator( sColName, new BG_TTextComparator( vNameFormatter ) );
    setMatcher( sColName, new BG_TMatcher( vNameFormatter ) );
    
    vColumn                    = vColModel.getColumn( sColDescription );
    vColumn.setCellRenderer( new BG_TTextTableRenderer( vDescriptionFormatter ) );
    vColumn.setHeaderValue( Loc.translate("users.roles.col.Desc") );
    vColumn.setPreferredWidth( 750 );
    
    setComparator( sColDescription, new BG_TTextComparator( vDescriptionFormatter ) );

    
    getModel().addTableModelListener( new TableModelHandler() );
    getSelectionModel().addListSelectionListener( new ListSelectionHandler() );
    
    updateStatus();
  }
  

  public void refresh()
  {
    try
    {
      // On failure the model is emptied, so the table shows no roles rather than a list that may
      // be stale.
      mUserModel.refresh();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      mUserModel.clear();
    }
  }
  

  public String getStatus()
  {
    return mStatus;
  }
  

  public void setSelectedRole( PL_TRole aRole )
  {
    // Walks the model rows and converts the match to a view row, since the selection model works
    // in view order; the first equal role wins, and no match leaves the selection unchanged.
    for (int vRow = 0;  vRow < mUserModel.getRowCount();  vRow++)
    {
      PL_TRole        vRole = (PL_TRole) mUserModel.getValueAt( vRow, 0 );
      
      if (vRole.equals( aRole ))
      {
        vRow = convertToView( vRow );
        getSelectionModel().setSelectionInterval( vRow, vRow );
        return;
      }
    }
  }
  

  public PL_TRole[] getSelectedRoles()
  {
    // Converts each selected view row to its model row; the result keeps view order and is an
    // empty array when nothing is selected.
    int[]   vViewrows = getSelectedRows();
    PL_TRole[]    vRoles = new PL_TRole[vViewrows.length];
    
    for (int vRow = 0;  vRow < vViewrows.length;  vRow++)
    {
      int             vModelRow = convertToModel( vViewrows[vRow] );
      PL_TRole        vRole = (PL_TRole) mUserModel.getValueAt( vModelRow, 0 );
      
      vRoles[vRow] = vRole;
    }
    return vRoles;
  }
  

  private static class NameFormatter 
  implements BG_IFormatter<PL_TRole> 
  {
    public String getString( PL_TRole aRole )
    {
      // A null name becomes an empty string, so the renderer, comparator and matcher always get
      // text.
      return aRole.getName() == null  ? ""
                                      : aRole.getName();
    }
  }
  
  
  private static class NameIconProvider 
  implements BG_IIconProvider<PL_TRole>
  {
    public Icon getIcon( PL_TRole aRole )
    {
      return new PL_TRolePanel.RoleIcon( aRole.getColor(), false );
    }

    public Icon getPrototypeIcon()
    {
      return new PL_TRolePanel.RoleIcon( null, false );
    }
  }
  
  
  private static class DescriptionFormatter 
  implements BG_IFormatter<PL_TRole> 
  {
    public String getString( PL_TRole aRole )
    {
      // A null description becomes an empty string, as with the name.
      return aRole.getDescription() == null  ? ""
                                             : aRole.getDescription();
    }
  }
  
  
  private class TableModelHandler implements TableModelListener
  {
    public void tableChanged( TableModelEvent evt )
    {
      updateStatus();
    }
  }

  
  private class ListSelectionHandler implements ListSelectionListener
  {
    public void valueChanged( ListSelectionEvent evt )
    {
      updateStatus();
    }
  }
  

  /**
   * For example, no selection with 1 role gives users.status.onerole, no selection with 5 roles
   * gives users.status.multipleroles with 5, and 2 of 5 selected gives users.status.selectedroles
   * with 2 and 5.
   */
  private void updateStatus()
  {
    if (getSelectedRowCount() == 0)
    {
      if (getModel().getRowCount() == 1)
        setStatus( Loc.translate( "users.status.onerole" ) );
      else
        setStatus( Loc.translate( "users.status.multipleroles", getModel().getRowCount() ) );
    }
    else
      setStatus( Loc.translate( "users.status.selectedroles", getSelectedRowCount(), getModel().getRowCount() ) );
  }
  
  
  private void setStatus( String aStatus )
  {
    String  vOld = mStatus;
    
    mStatus = aStatus;
    firePropertyChange( "status", vOld, mStatus );
  }
  
}
