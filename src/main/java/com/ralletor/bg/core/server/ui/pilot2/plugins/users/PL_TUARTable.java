/*
 * Shows a two-column Swing table of access rights, with a checkbox saying whether the current user
 * holds each right and a localized description beside it. The row list and the child-to-parent
 * right map are loaded from PL_TModel by refresh. Each user's granted rights are fetched on demand
 * through ModelProxy and cached until the next refresh. Ticking a box rewrites the right's
 * granted-user list on the logon server, updates dependent rights through the model, then reloads.
 * Both renderers grey out rows whose box is locked by admin status, roles or an already granted
 * parent right.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.utl.SortVector;

import java.awt.Component;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

class PL_TUARTable extends BG_TTable
{
  /**
   * Model column indices; sColCount must equal the length of cNames and cTypes, which are indexed
   * by these values.
   */
  private static final short sColCB = 0;
  private static final short sColUAR = 1;
  private static final short sColCount = 2;
  
  protected static String cNames[] = {"", "Access Right"} ;
  protected static Class cTypes[] = {Boolean.class, String.class} ;
  private BG_TUserInfo iUser = null;
  /**
   * When true, every checkbox reads as checked and none can be edited.
   */
  private boolean iAdmin = false;
  private boolean iHasRoles = false;
  
  private Model iTableModel;
  private PL_TModel iModel;
  private ModelProxy iModelProxy;
  private boolean iCBShown = true;
  /**
   * Kept so the checkbox column can be put back after ShowCheckBoxColumn removes it from the
   * column model.
   */
  private TableColumn iCBCol;
  
  PL_TUARTable(PL_TModel model)
  {
    iModel = model;
    iModelProxy = new ModelProxy();
    iTableModel = new Model();
    setModel(iTableModel);
    setDefaultRenderer(String.class, new Renderer());
    setDefaultRenderer(Boolean.class, new BooleanRenderer());
    
    // Taken in the constructor, while every model column is still present in view order.
    iCBCol = getColumnModel().getColumn(sColCB);
    iCBCol.setMaxWidth(20);
    
    // sorting disabled on all columns.
    for (int i=0; i<getModel().getColumnCount(); i++) setSortable(i, false);
  }
  
  /**
   * Returns the selected row's right map, read elsewhere through its "UAR" and "DESC" keys, or
   * null when no row is selected.
   */
  public Hashtable GetSelectedUAR()
  {
    Hashtable uar = null;
    int row = getSelectedRow();
    if ( (row >= 0) && (row < getRowCount()) )
    {
      uar = iTableModel.GetUAR(row);
    }
    
    return uar;
  }
  
  /**
   * Until this runs, the model holds an empty SortVector and the table shows no rows.
   */
  public void refresh()
  {
    iTableModel.refresh();
  }
  
  /**
   * The guard stops the column from being added twice or removed when absent.
   */
  public void ShowCheckBoxColumn(boolean cbShown)
  {
    if (cbShown != iCBShown)
    {
      iCBShown = cbShown;
      if (iCBShown)
      {
        getColumnModel().addColumn(iCBCol);
        // addColumn appends at the end, so the column is moved back to view position 0.
        getColumnModel().moveColumn(getColumnModel().getColumnCount()-1, 0);
      }
      else
      {
        getColumnModel().removeColumn(iCBCol);
      }
    }
  }
  
  /**
   * The proxy cache is keyed by user and is not cleared here, so a user seen before reuses the
   * rights cached for them.
   */
  public void SetUser(BG_TUserInfo user, boolean byAdmin, boolean byRole)
  {
    iUser = user;
    iAdmin = byAdmin;
    iHasRoles = byRole;
    
    iTableModel.fireTableDataChanged();
  }
  
  public void setHasRoles(boolean byRole)
  {
    iHasRoles = byRole;
    iTableModel.fireTableDataChanged();
  }
  
  /**
   * Cache of each user's granted rights; it is emptied only by refresh.
   */
  private class ModelProxy
  {
    private Hashtable<BG_TUserInfo, Collection<String>> iGrantedUserAccessRights;
    
    public ModelProxy() 
    {
      iGrantedUserAccessRights = new Hashtable<BG_TUserInfo, Collection<String>>();
    }
    
    public void refresh()
    {
      iGrantedUserAccessRights.clear();
    }
    
    /**
     * A null user, or an exception while loading, yields false, so the box shows unchecked.
     */
    public boolean HasUAR(BG_TUserInfo user, String UAR)
    {
      boolean rslt = false;
      if (user == null) return rslt;
      
      try
      {
        Collection<String> uarList = getGrantedUserAccessRights(user);
        if ( (uarList != null) && ( uarList.contains(UAR)) ) rslt = true;
      }
      catch (Exception ex) 
      {
        ex.printStackTrace();
      }
      return rslt;
    }
    
    /**
     * Hashtable lookup depends on BG_TUserInfo's equals and hashCode.
     */
    private Collection<String> getGrantedUserAccessRights(BG_TUserInfo user) throws Exception
    {
      Collection<String> uarList = iGrantedUserAccessRights.get(user);
      if (uarList == null)
      {
        uarList = iModel.getGrantedUserAccessRights(user);
        // A null result is cached as an empty Vector, so the model is not queried again for each
        // rendered cell.
        if (uarList == null) uarList = new Vector<String>();
        iGrantedUserAccessRights.put(user, uarList);
      }
      
      return uarList;
    }
  }
  
  private class Model extends AbstractTableModel 
  { 
    private SortVector iEntries = new SortVector(new UARCompare());
    /**
     * Maps a right code to the code of its parent right.
     */
    private Hashtable<String, String> iParentUarInfo;
    
    Model()
    {      
      super();
      iParentUarInfo = new Hashtable<String, String>();
    }
    
    public Hashtable GetUAR(int row)
    {
      return (Hashtable)iEntries.get(row);
    }
    
    private String GetUARLoc(int row)
    {
      Hashtable uar = (Hashtable)iEntries.get(row);
      String desc = (String)uar.get("DESC");
      desc = Loc.translate(desc);
      
      return desc;
    }
    
    public void refresh()
    {
      iModelProxy.refresh();
      // The proxy is cleared first, so the new rows are checked against freshly loaded rights.
      iEntries = iModel.GetAccessRights();
      iParentUarInfo = iModel.getParentAccessRightInfo();
      fireTableDataChanged();
    }
    
    @Override
    public Object getValueAt(int row, int col) 
    {
      Object rslt = null;
      
      if (col == sColUAR)
      {
        rslt = GetUARLoc(row);
      }
      else
      if (col == sColCB)
      {
        // Admin users skip the rights lookup entirely.
        if (iAdmin) return Boolean.TRUE;
        Hashtable uar = GetUAR(row);
        // For example, if this row's "UAR" is A and the user's cached list contains A, the box
        // renders checked.
        rslt = ( iModelProxy.HasUAR(iUser, (String)uar.get("UAR")) ) ? Boolean.TRUE : Boolean.FALSE;
      }
      
      return rslt;
    }
    
    @Override  
    public void setValueAt(Object value, int row, int column)
    {
      if (column == sColCB)
      {
        // Checks the logged-in operator through the model, not the edited user held in iAdmin.
        if (!iModel.AmIAdmin())
        {
          Msg.error(PL_TUARTable.this, Loc.translate("users.err.NOTADMIN"));
          return;
        }
        
        boolean grantUAR = ((Boolean) value).booleanValue();
        Hashtable ht_uar = GetUAR(row);
        String UAR = (String)ht_uar.get("UAR");
        Logon_TProxy lgSrv = UserInfo.GetLogonServer();
        try
        {
          // Read-modify-write of the whole granted-user list for this one right.
          BG_TList uarList = lgSrv.GetGrantedUsers(UAR); // get already granted users
          if (grantUAR)
          {
            int index = uarList.indexOf2(iUser);
            // If the user is already present, nothing is saved and nothing is reloaded.
            if (index == -1) // not yet in the list
            {
              uarList.addElement(iUser); // add new 
              lgSrv.SaveGrantedUsers(UAR, uarList);
              
              // Runs only after the save succeeds; true grants the dependent rights, and false in
              // the revoke branch removes them.
              iModel.grantDependentAccessRights(UAR, iUser, true);
              
              // Reload model data.
              refresh();
            }
          }
          else
          {
            int index = uarList.indexOf2(iUser);
            if (index != -1) // already in the list
            {
              uarList.removeElementAt(index);
              lgSrv.SaveGrantedUsers(UAR, uarList);
              
              iModel.grantDependentAccessRights(UAR, iUser, false);
              
              // Reload model data.
              refresh();
            }
          }
        }
        catch (Exception ex)
        {
          // Nothing is reloaded here, so the table keeps its cached state after a failure.
          ex.printStackTrace();
          Msg.error(PL_TUARTable.this, Loc.translate("users.err.SETUAR", ex.getMessage()), ex);
        }
      }
    }

    @Override  
    public String getColumnName(int col) 
    {
      return cNames[col];
    }
    
    @Override  
    public Class getColumnClass(int col) 
    {
      return cTypes[col];
    }

    @Override  
    public int getColumnCount() 
    {
      return sColCount;
    }
    
    /**
     * Checks run in order, and any of them locks the box: description column, no user, admin user,
     * user with roles, then a granted parent right.
     */
    @Override
    public boolean isCellEditable(int row, int col)
    {
      // UAR description text column is not editable
      if (col == sColUAR) return false;
      
      // first col cannot be modified => current user not selected
      if (iUser == null) return false;
      
      // if admin, everything is granted
      if (iAdmin) return false;
      
      // if has roles, current selected user has roles
      if (iHasRoles) return false;
      
      // first col cannot be modified => parent UAR for current UAR is already granted
      if (col == sColCB && isParentUARGranted(row, iUser)) return false;
      
      return true;
    }
    
    
    /**
     * True only when the row's right has a parent entry and the user holds that parent. For
     * example, if child B maps to parent A and the user holds A, row B is locked.
     */
    public boolean isParentUARGranted(int row, BG_TUserInfo ui){
      boolean isGranted = false;
      Hashtable uar = GetUAR(row);
      String uarToCheck = (String)uar.get("UAR");
      
      if(iParentUarInfo.containsKey(uarToCheck)){
        String parentUar = iParentUarInfo.get(uarToCheck);
        if( iModelProxy.HasUAR(ui, parentUar)){
          isGranted = true;
        }
      }
      
      return isGranted;
    }
    
    @Override
    public int getRowCount() 
    {
      return iEntries.size();
    }
  }
    
  /**
   * Greys the description text for locked rows, but only while the checkbox column is shown.
   */
  private class Renderer extends BG_TDefaultTableCellRenderer
  {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
    {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      
      setEnabled(table.isEnabled());
      if ( isEnabled() && iCBShown && iUser != null && (iAdmin||iHasRoles||iTableModel.isParentUARGranted(row, iUser)) ) setEnabled(false);
      return this;
    }
  }
  
  @SuppressWarnings("serial")
  private class BooleanRenderer extends JCheckBox implements TableCellRenderer 
  {
    public BooleanRenderer() 
    {
      super();
      setFocusable(false);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) 
    {
      // getValueAt returns null for any column it does not handle, so such a value renders as
      // unchecked.
      if (value == null) value = Boolean.FALSE;
      
      setSelected(((Boolean) value).booleanValue());

      setHorizontalAlignment(SwingConstants.CENTER);
      setVerticalAlignment(SwingConstants.CENTER);

      // Uses the table's background, so a selected row does not tint the checkbox.
      setBackground(table.getBackground());
      
      setEnabled(table.isEnabled());
      // Same locking rule as the text renderer, but applied whether or not the checkbox column is
      // shown.
      if ( isEnabled() && iUser != null && (iAdmin||iHasRoles||iTableModel.isParentUARGranted(row, iUser)) ) setEnabled(false);
      return this;
    }
  }
}
