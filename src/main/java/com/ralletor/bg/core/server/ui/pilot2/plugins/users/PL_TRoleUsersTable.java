/*
 * Shows the users from a PL_TModel in a sortable table and, for the role set with setRole, lets an
 * admin grant or withdraw that role per user through a check box column. TableModel reads the user
 * rows from iModel.GetUsers() on refresh. ModelProxy caches each role's user collection, so the
 * check box values need not query iModel for every painted cell. Granting a role goes through
 * iModel and then clears that cache, as do refresh and setRole. Table model and selection events
 * recompute a status text that is published as the "status" property.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

class PL_TRoleUsersTable extends BG_TTable
{
  private final static BG_TImageIcon sUserIcon = BG_TImageIcon.LoadImageFor( "user" );
  
  /**
   * Model column indexes: cNames and cTypes are indexed by these, and sColCount is the column
   * count while the check box column is shown.
   */
  protected final static int       sColCB      = 0;
  protected final static int       sColName    = 1;
  protected final static int       sColGroup   = 2;
  protected final static int       sColFullName= 3;
  protected final static int       sColDomain  = 4;
  protected final static int       sColState   = 5;
  protected final static int       sColCount   = 6;
  
  /**
   * The check box column has a blank header; the other headers are translated once, when the class
   * is initialized.
   */
  protected static String[]        cNames = { " ",                            Loc.translate( "users.colname.name"     ),
                                              Loc.translate( "users.colname.group"    ),
                                              Loc.translate( "users.colname.fullname" ),
                                              Loc.translate( "users.colname.domain"   ),
                                              Loc.translate( "users.colname.state"    )  };
  
 
  protected static Class[]    cTypes = { Boolean.class,   String.class,   String.class,   String.class,   String.class, String.class };

  private PL_TModel            iModel;
  private TableModel           iTableModel;
  /**
   * Per-role cache of user collections, read by the check box column.
   */
  private ModelProxy           iModelProxy;
  /**
   * Kept so the check box column can be removed from the column model and later re-added.
   */
  private TableColumn          iCBCol;
  private boolean              iCBShown = true;
  /**
   * Role whose membership the check box column shows; while null every box reads false and no cell
   * is editable.
   */
  private PL_TRole             iRole = null;
  private String               mStatus; 
  
  PL_TRoleUsersTable( PL_TModel aModel )
  {
    super();
    iModel      = aModel;
    iModelProxy = new ModelProxy();
    iTableModel = new TableModel();
    
    setModel( iTableModel );
    
    // Taken right after setModel, while column 0 of the column model is still the check box
    // column.
    iCBCol = getColumnModel().getColumn( 0 );
    iCBCol.setMaxWidth( 30 );
    
    setDefaultRenderer( String.class, new Renderer() );
    setDefaultRenderer( Boolean.class, new CheckBoxRenderer() );
    putClientProperty( "paintInactiveSelectionBackground", Boolean.TRUE );
    
    addPropertyChangeListener( new HeaderListener() );
    getModel().addTableModelListener( new TableModelHandler() );
    getSelectionModel().addListSelectionListener( new ListSelectionHandler() );
    
    // Sets the first status text, since no model or selection event has reached the listeners just
    // added.
    updateStatus();
    }


  public void ShowCheckBoxColumn(boolean aShow)
  {
    if (aShow != iCBShown)
    {
      iCBShown = aShow;
      // addColumn appends at the end of the column model, so the column is then moved back to
      // position 0.
      if (aShow)
      {
        getColumnModel().addColumn( iCBCol );
        getColumnModel().moveColumn( getColumnModel().getColumnCount() - 1, 0 );
      }
      else
        getColumnModel().removeColumn( iCBCol );
      // While the box is hidden the model reports five columns instead of six, and the renderer
      // shifts its column index to match.
      iTableModel.fireTableDataChanged();
    }
  }

  
  public void refresh()
  {
    // The role cache is cleared before the users are reloaded, so check box values are fetched
    // again for the new data.
    iModelProxy.refresh();
    iTableModel.refresh();
  }


  public void setRole( PL_TRole aRole )
  {
    iRole = aRole;
    // Clearing the cache makes membership be read fresh for the new role, and the data-changed
    // event repaints every check box.
    iModelProxy.refresh();
    iTableModel.fireTableDataChanged();
  }


  public Hashtable<String, Object> GetSelectedUser()
  {
    // With no selection getSelectedRow gives -1, so this and any out-of-range row return null.
    int	vRow = getSelectedRow();
    if (vRow >= 0  &&  vRow < getRowCount())
    	return iTableModel.getUser( vRow );
    return null;
  }


  public ArrayList<Hashtable<String, Object>> GetSelectedUsers()
  {
    int   vRows[];
    
    vRows = getSelectedRows();
    // Returns null rather than an empty list when nothing is selected; selected rows outside the
    // row count are skipped.
    if (vRows.length == 0)
    	return null;
    ArrayList<Hashtable<String, Object>>   vUsers = new ArrayList<Hashtable<String, Object>>( vRows.length );
    int	vRow = -1;
    for (int ii = 0; ii < vRows.length; ii++)
    {
    	vRow = vRows[ii];
      if (vRow >= 0  &&  vRow < getRowCount())
      	vUsers.add( iTableModel.getUser( vRow ) );
    }
    return vUsers;
  }
  
  
  public String getStatus()
  {
    return mStatus;
  }
  

  public void SetSelectedUser( BG_TUserInfo aUserInfo )
  {
    
    // Matches on toString2 ignoring case; setSelectionInterval replaces the selection each time,
    // so when several rows match only the last one stays selected.
    for (int ii=0; ii<getRowCount(); ii++)
    {
      Hashtable<String, Object>   vData = iTableModel.getUser(ii);
      BG_TUserInfo                vUserInfo = (BG_TUserInfo) vData.get("Info");
      if (vUserInfo.toString2().equalsIgnoreCase(aUserInfo.toString2()))
      {
        getSelectionModel().setSelectionInterval(ii, ii);
      }
    }
    
    
  }

  
  
  /**
   * Fills iUsersForRole lazily, one role at a time; an entry stays until refresh clears the whole
   * map.
   */
  private class ModelProxy
  {
    private Hashtable<PL_TRole, Collection<BG_TUserInfo>>   iUsersForRole = new Hashtable<PL_TRole, Collection<BG_TUserInfo>>();
    
    public ModelProxy()
    {
    }


    public void refresh()
    {
      iUsersForRole.clear();
    }
    

    public boolean hasRole( BG_TUserInfo aUser, PL_TRole aRole )
      throws Exception
    {
      Collection<BG_TUserInfo> vUsers = getUsersForRole( aRole );
      return vUsers.contains( aUser );
    }


    public Collection<BG_TUserInfo> getUsersForRole( PL_TRole aRole )
    {
      Collection<BG_TUserInfo>      vUsers = iUsersForRole.get( aRole );
      
      // If iModel throws or returns null, an empty Vector is cached, so the role reads as having
      // no users until the next refresh instead of being queried again on every call.
      if (vUsers == null)
      {
        try
        {
          vUsers = iModel.getUsersForRole( aRole );
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }
        if (vUsers == null)
          vUsers = new Vector<BG_TUserInfo>();
        iUsersForRole.put( aRole, vUsers );
      }
      
      return vUsers;
    }
  }
  
  
  /**
   * Sortable model over user hashtables; each row holds a BG_TUserInfo under "Info" plus the
   * "Admin" and "State" entries read below.
   */
  private class TableModel extends BG_ISortTableModel
  {
    public TableModel()
    {
    }
    
    
    public String getColumnName( int aColumn )
    {
      return cNames[aColumn];
    }
    
    
    public Class getColumnClass( int aColumn )
    {
      return cTypes[aColumn];
    }
    
    
    public int getColumnCount()
    {
      if (!iCBShown)
        return 5;
      return sColCount;
    }
    
    
    public Object getRealValueAt( int aRow, int aColumn )
    {
      if (iTableData == null)
        return null;
      // The check box column asks ModelProxy whether the role's cached users contain this user,
      // and an exception shows as an unticked box; the other columns read the user info or the
      // "Admin" and "State" entries.
      Hashtable     vUser = (Hashtable) iTableData.get( aRow );
      BG_TUserInfo  vUI = (BG_TUserInfo) vUser.get( "Info" );
      
      switch( aColumn )
      {
        case sColCB    : if (iRole == null)
                           return Boolean.FALSE;
                         try
                         {
                          return Boolean.valueOf( iModelProxy.hasRole( vUI, iRole ) );
                        }
                        catch(Exception ex)
                        {
                          ex.printStackTrace();
                        }
                        return Boolean.FALSE;
        
        case sColName  : return vUI.GetUserId();
        case sColGroup : return vUser.get( "Admin" );
        case sColFullName: return vUI.GetFullName();
        case sColDomain: return vUI.GetDomain();
        case sColState : return vUser.get( "State" );
      }
      
      return null;
    }
    

    /**
     * setValueAt - called if user grants/retracts a role to/from a user.
     */
    public void setValueAt( Object aValue, int aRow, int aColumn )
    {
      if (aColumn == sColCB)
      {
      	// A non-admin caller gets an error message and no change; isCellEditable has already
      	// limited edits to check boxes of non-admin rows while a role is set.
      	if (!iModel.AmIAdmin())
      	{
      		Msg.error( PL_TRoleUsersTable.this, Loc.translate( "users.err.NOTADMIN" ) );
      		return;
      	}
        Boolean         vFlag = (Boolean) aValue;
        Hashtable       vUser;
        BG_TUserInfo    vUI;
        
        vUser = getUser( aRow );
        vUI = (BG_TUserInfo) vUser.get( "Info" );
        try
        {
          // The cache is cleared only when grantRoleToUser returns true, so the box is redrawn
          // from the new membership; on false or an exception the cached membership stays as it
          // was.
          if (iModel.grantRoleToUser( iRole, vUI, vFlag ))
            iModelProxy.refresh();
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
          Msg.error( PL_TRoleUsersTable.this, Loc.translate( "users.err.SETROLE", ex.getMessage() ), ex );
        }
      }
    }
    
    
    public Vector saveSelected(int[] viewRows)
    {
      return null;
    }
    
    
    public void setSelected(Vector selectedRows, JTable table)
    {
    }
    
    
    public boolean sortingAllowed( int aColumn )
    {      
      return true;
    }
    
    
    public void refresh()
    {
      // Copies the user list into a Vector, the type setTableData takes here.
      ArrayList vUsers = iModel.GetUsers();
      Vector    vData = new Vector( vUsers.size() );

      for (int ii = 0;  ii < vUsers.size();  ii++)
      {
        vData.add( vUsers.get(ii) );
      }
      
      super.setTableData( vData, true );
      selectColumnHeader( sColName ); 
    }
    
    
    
    /**
     * Maps the row through the inherited iIndexes before reading iTableData; returns null while no
     * table data is set.
     */
    public Hashtable getUser( int aRow )
    {
      if (iTableData == null)
        return null;
      return (Hashtable) iTableData.get( iIndexes[aRow] );
    }
    
    
    public boolean isCellEditable( int aRow, int aCol )
    {
    	// A cell is editable only in the check box column, only while a role is set, and never for
    	// rows whose "Admin" value equals PL_TModel.sAdmin.
    	if (aCol != sColCB)
    		return false;
    	
      if (iRole == null)
        return false;
      Hashtable   vUser = getUser( aRow );
      String      vGroup = (String) vUser.get( "Admin" );
      if (vGroup.equals( PL_TModel.sAdmin ))
        return false;
      return true;
    }
  }


  /**
   * Puts the user icon on the name column and greys out admin rows while check boxes are shown for
   * a role, the same rows isCellEditable refuses.
   */
  private class Renderer extends BG_TDefaultTableCellRenderer
  {
    public Component getTableCellRendererComponent( JTable aTable, Object aObj, boolean aSelected, boolean aFocus, int aRow, int aCol )
    {
      super.getTableCellRendererComponent( aTable, aObj, aSelected, aFocus, aRow, aCol );
      
      // shift to the model column index when the check box column is hidden
      if (!iCBShown)
        aCol++;
      if (aCol == sColName)
        setIcon( sUserIcon );
      else
        setIcon( null );
      
      setEnabled( aTable.isEnabled() );
      
      if (isEnabled() &&  iCBShown &&  iRole != null)
      {
        Hashtable   vUser = iTableModel.getUser( aRow );
        String      vGroup = (String) vUser.get( "Admin" );
        if (vGroup.equals( PL_TModel.sAdmin ))
          setEnabled( false );
      }
      
      return this;
    }
  }

  
  /**
   * Draws a null value as an unticked box and disables admin rows under the same rule as the text
   * renderer.
   */
  private class CheckBoxRenderer extends JCheckBox implements TableCellRenderer
  {
    public CheckBoxRenderer()
    {
      setFocusable( false );
      setHorizontalAlignment( SwingConstants.CENTER );
      setVerticalAlignment( SwingConstants.CENTER );
    }
    
    
    public Component getTableCellRendererComponent( JTable aTable, Object aObj, boolean aSelected, boolean aFocus, int aRow, int aCol )
    {
      Boolean     vObj = (Boolean) aObj;
      
      if (vObj == null)
        vObj = Boolean.FALSE;
      setSelected( vObj.booleanValue() );
      
      setBackground( aTable.getBackground() );
      setEnabled( aTable.isEnabled() );
      
      if (isEnabled()  &&  iCBShown  &&  iRole != null)
      {
        Hashtable   vUser = iTableModel.getUser( aRow );
        String      vGroup = (String) vUser.get( "Admin" );
        if (vGroup.equals( PL_TModel.sAdmin ))
          setEnabled( false );
      }
      
      return this;
    }
  }
  

  private class HeaderListener implements PropertyChangeListener
  {
    /**
     * Re-sorts the model when the selected header or its sort order changes, ascending exactly
     * when getSortOrder reports ASCENDING for that column.
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
      if (evt.getPropertyName().equals( "selectedColumnHeader" )  ||
          evt.getPropertyName().equals( "sortOrder" ))
      {
        int vCol = getSelectedColumnHeader();
        iTableModel.sortByColumn( vCol, getSortOrder( vCol ).equals(SortOrder.ASCENDING ));
      }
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
   * For example, no selection with 1 row gives users.status.oneuser, no selection with 4 rows
   * gives users.status.multipleusers with 4, and 2 of 4 rows selected gives
   * users.status.selectedusers with 2 and 4.
   */
  private void updateStatus()
  {
    if (getSelectedRowCount() == 0)
    {
      if (getModel().getRowCount() == 1)
        setStatus( Loc.translate( "users.status.oneuser" ) );
      else
        setStatus( Loc.translate( "users.status.multipleusers", getModel().getRowCount() ) );
    }
    else
      setStatus( Loc.translate( "users.status.selectedusers", getSelectedRowCount(), getModel().getRowCount() ) );
  }
  
  
  /**
   * Passes the old and new text, so listeners on "status" see the change; equal non-null values
   * fire no event.
   */
  private void setStatus( String aStatus )
  {
    String  vOld = mStatus;
    
    mStatus = aStatus;
    firePropertyChange( "status", vOld, mStatus );
  }
  
  

}
