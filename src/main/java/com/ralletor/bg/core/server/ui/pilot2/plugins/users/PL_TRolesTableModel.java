/*
 * Holds the roles read from PL_TModel as a one-column table model whose only column returns the
 * row's PL_TRole; refresh and clear change the list and fire a data-changed event.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * PL_TRolesTableModel - table model used for showing roles.
 */
public class PL_TRolesTableModel extends AbstractTableModel
{
  private PL_TModel             mModel;
  private ArrayList<PL_TRole>   mRoles = new ArrayList<PL_TRole>();
  
  public PL_TRolesTableModel( PL_TModel aModel )
  {
    mModel = aModel;
  }

  
  public int getRowCount()
  {
    return mRoles.size();
  }

  
  public int getColumnCount()
  {
    return 1;
  }

  
  public Object getValueAt( int aRow, int aCol )
  {
    return mRoles.get( aRow );
  }
  
  
  public void refresh()
    throws Exception
  {
    // If getRoles throws, the exception propagates before the assignment, which keeps the previous
    // list and fires no event.
    mRoles = new ArrayList<PL_TRole>( mModel.getRoles() );
    fireTableDataChanged();
  }

  public void clear()
  {
    mRoles.clear();
    fireTableDataChanged();
  }

}
