package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A table showing the list of users and their status.
 */
@SuppressWarnings(
{ "unchecked", "serial", "rawtypes" })
class PL_TUsersTable extends BG_TTable
{
    private static final BG_TImageIcon sUserIcon = BG_TImageIcon
            .LoadImageFor("user");
    
    // The columns of our table
    protected final static int sColCB       = 0;
    protected final static int sColName     = 1;
    protected final static int sColGroup    = 2;
    protected final static int sColFullName = 3;
    protected final static int sColDomain   = 4;
    protected final static int sColState    = 5;
    // Number of columns including the checkbox column; it sizes cNames.
    protected final static int sColCount    = 6;
    
    protected static String[] cNames = new String[sColCount];
    static
    {
        cNames[sColCB]       = " ";
        cNames[sColName]     = Loc.translate("users.colname.name");
        cNames[sColGroup]    = Loc.translate("users.colname.group");
        cNames[sColFullName] = Loc.translate("users.colname.fullname");
        cNames[sColDomain]   = Loc.translate("users.colname.domain");
        cNames[sColState]    = Loc.translate("users.colname.state");
    }
    
    // Order must match the column constants. Boolean selects CheckBoxRenderer and String selects
    // DefaultRenderer through setDefaultRenderer.
    protected static Class<?>[] cTypes =
    {
        Boolean.class,
        String.class, // Name
        String.class, // Group
        String.class, // Full Name
        String.class, // Domain
        String.class  // Status
    };
    
    /**
     * PL_TModel
     */
    private PL_TModel iModel;
    
    /**
     * Proxy class to cache requests to iModel.
     */
    private ModelProxy iModelProxy;
    private TableModel iTableModel;

    /**
     * Desired checkbox column
     */
    private TableColumn iCBCol;
    private boolean iCBShown = true;

    /**
     * Which UAR's are we showing in the table?
     * Used to determine which UAR's will be changed when toggling the checkbox.
     * Also used in TableModel.getValueAt to get the uar for checkbox<br/>
     * (it's null if no role is selected)
     */
    private String iUAR = null;

    /**
     * One line state for the selection.
     */
    private String mStatus;

    // setModel must run first, because the column model only holds column 0 (the checkbox column,
    // since iCBShown starts true) after the table model has been installed.
    PL_TUsersTable(PL_TModel theModel)
    {
        super();
        
        iModel = theModel;
        iModelProxy = new ModelProxy();
        iTableModel = new TableModel();
        setModel(iTableModel);

        iCBCol = getColumnModel().getColumn(0);
        iCBCol.setMaxWidth(30);
        
        setDefaultRenderer(String.class, new DefaultRenderer());
        setDefaultRenderer(Boolean.class, new CheckBoxRenderer());

        // Tell the LookAndFeel to decide how the selected row must look
        putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

        addPropertyChangeListener(new HeaderListener());
        
        PL_TUsersTable.this.getModel().addTableModelListener(new TableModelHandler());
        PL_TUsersTable.this.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        
        // Sets an initial status so getStatus does not return null before the first change.
        updateStatus();
    }

    /**
     * Show or Hide the CheckBox column
     *
     * @param   cbShown
     */
    public void ShowCheckBoxColumn(boolean cbShown)
    {
        // Returns early when nothing changes, so the checkbox column is never added twice or
        // removed when it is absent.
        if (cbShown != iCBShown)
        {
            iCBShown = cbShown;
            if (iCBShown)
            {
                getColumnModel().addColumn(iCBCol);
                // addColumn appends at the end, so the column is moved back to position 0. The
                // renderer's hidden-column mapping and getColumnCount assume the checkbox is the
                // first column.
                getColumnModel().moveColumn(getColumnModel().getColumnCount()-1, 0);
            }
            else
            {
                getColumnModel().removeColumn(iCBCol);
            }
            iTableModel.fireTableDataChanged();
        }
    }

    // Clears the grant cache before reloading the rows, so the checkboxes query again.
    public void refresh()
    {
        iModelProxy.refresh();
        iTableModel.refresh();
    }
    /**
     * Shows the access rights of the given role in the checkbox column.
     *
     * @param   theUAR
     */
    public void SetUAR(final String theUAR)
    {
        // A null role leaves every checkbox unchecked and read-only. The cache is cleared because
        // it holds answers per role.
        iUAR = theUAR;
        iModelProxy.refresh();
        iTableModel.fireTableDataChanged();
    }

    /**
     * Returns the properties of the selected user or null.
     *
     * @return the properties of the selected user or null
     */
    public Hashtable<String,Object> GetSelectedUser()
    {
        int theIndex = getSelectedRow();
        if (theIndex < 0 || theIndex >= getRowCount())
            return null;
        return iTableModel.getUser(theIndex);
    }

    /**
     * Returns the properties of the selected users or null.
     *
     * @return the properties of the selected users or null
     */
    public ArrayList<Hashtable<String,Object>> GetSelectedUsers()
    {
        // Returns null rather than an empty list when nothing is selected. Out-of-range indexes
        // are skipped, so the list can be shorter than the selection.
        int [] theSelected = getSelectedRows();
        if (theSelected.length == 0)
            return null;

        ArrayList<Hashtable<String,Object>> theUsers = new ArrayList<Hashtable<String,Object>>(theSelected.length);
        for (int i = 0; i < theSelected.length; i++)
        {
            int theIndex = theSelected[i];
            if (theIndex >= 0 && theIndex < getRowCount())
                theUsers.add(iTableModel.getUser(theIndex));
        }
        return theUsers;
    }
    
    /**
     * @return one line states for the current selection.
     */
    public String getStatus()
    {
        return mStatus;
    }
    
    /**
     * Select a given user if that's possible
     * 
     * @param matu
     */
    public void SetSelectedUser(BG_TUserInfo matu)
    {
        // Matches on toString2, ignoring case. setSelectionInterval replaces the selection, so if
        // several rows match, the last one stays selected. matu must be non-null.
        for (int i = 0; i < getRowCount(); i++)
        {
            Hashtable user = iTableModel.getUser(i);
            BG_TUserInfo ui = (BG_TUserInfo) user.get("Info");
            if (ui.toString2().equalsIgnoreCase(matu.toString2()))
            {
                getSelectionModel().setSelectionInterval(i, i);
            }
        }
    }
    
    // No selection with 1 row gives the one-user text. No selection with 5 rows, or with 0 rows,
    // gives the multiple-users text with that count. 2 of 5 selected gives selected-users with (2,
    // 5).
    private void updateStatus()
    {
        if (0 == getSelectedRowCount())
        {
            if (getModel()
                    .getRowCount() == 1)
            {
                setStatus(Loc.translate("users.status.oneuser"));
            }
            else
            {
                setStatus(Loc.translate("users.status.multipleusers", Integer.valueOf(getModel().getRowCount())));
            }
        }
        else
        {
            setStatus(Loc.translate("users.status.selectedusers",
                    Integer.valueOf(getSelectedRowCount()),
                    Integer.valueOf(getModel().getRowCount())));
        }
    }
    
    private void setStatus(String theStatus)
    {
        String oldStatus = mStatus;
        mStatus = theStatus;
        // Listeners see the old and the new text under "status". Equal non-null values fire
        // nothing.
        firePropertyChange("status", oldStatus, theStatus);
    }
    /**
     * Proxy class to cache requests to iModel.
     * User PL_TUsersTable's methods for refresh().
     */
    private class ModelProxy
    {
        /**
         * Grant lists cached per UAR. Hashtable rejects a null key, so lookups need a non-null
         * UAR.
         */
        private Hashtable<String,Collection<BG_TUserInfo>> iGrantedUsers = new Hashtable<String,Collection<BG_TUserInfo>>();

        /**
         * Default Constructor
         */
        public ModelProxy()
        {
        }

        /**
         * Reset the whole cache.
         */
        public void refresh()
        {
            iGrantedUsers.clear();
        }

        /**
         * Returns whether a user has a specific Access Rights
         *
         * @param   user
         * @param   theUAR
         *
         * @return  true if this user has this UAR
         */
        public boolean HasUAR(BG_TUserInfo user, final String theUAR)
        {
            if (user == null)
                return false;

            // Any lookup failure, including a null UAR, is logged and reported as not granted. The
            // checkbox then shows unchecked.
            try
            {
                Collection users = getGrantedUsers(theUAR);
                if (users != null && users.contains(user))
                    return true;
                return false;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return false;
            }
        }

        /**
         * Call PL_TModel for the list of all user with the given uar if required.
         *
         * @param   theUAR
         *
         * @return  list of granted users
         */
        private Collection<BG_TUserInfo> getGrantedUsers(final String theUAR)
        {
            Collection<BG_TUserInfo> users = iGrantedUsers.get(theUAR);
            if (users == null)
            {
                users = iModel.getGrantedUsers(theUAR);
                if (users == null)
                {
                    // A null answer is cached as an empty list, so it is not asked for again until
                    // refresh().
                    users = new Vector<BG_TUserInfo>();
                }
                iGrantedUsers.put(theUAR, users);
            }
            return users;
        }
    }

    private class TableModel extends BG_ISortTableModel
    {
        /**
         * Defines the parent access right for each access right.
         */
        private Hashtable<String,String> iParentUarInfo = new Hashtable<String,String>();

        public TableModel()
        {
        }

        public int getColumnCount()
        {
            if (!iCBShown)
            {
                return sColCount-1;
            }
            return sColCount;
        }

        public String getColumnName(int theColumn)
        {
            return cNames[theColumn];
        }

        public Class<?> getColumnClass(int theColumn)
        {
            return cTypes[theColumn];
        }

        /**
         * Returns the real value for the given cell, before it is sorted
         *
         * @param   theRow
         * @param   theColumn
         *
         * @return  The cell value at row and column.
         */
        public Object getRealValueAt(int theRow, int theColumn)
        {
            if (iTableData == null)
                return null;

            Hashtable theUser = (Hashtable)iTableData.get(theRow);

            BG_TUserInfo theUserInfo = (BG_TUserInfo)theUser.get("Info");
            switch (theColumn)
            {
                // No role selected means unchecked. Admin group members always show as granted.
                // Everyone else is answered from the grant cache.
                case sColCB:
                {
                    if (PL_TUsersTable.this.iUAR == null)
                        return Boolean.FALSE;

                    // Every row must carry a non-null "Admin" value, or this throws.
                    if (theUser.get("Admin")
                            .equals(PL_TModel.sAdmin))
                        return Boolean.TRUE;

                    return PL_TUsersTable.this.iModelProxy.HasUAR(theUserInfo, PL_TUsersTable.this.iUAR);
                }
                case sColName:
                {
                    return theUserInfo.GetUserId();
                }
                case sColGroup:
                {
                    return theUser.get("Admin");
                }
                case sColFullName:
                {
                    return theUserInfo.GetFullName();
                }
                case sColDomain:
                {
                    return theUserInfo.GetDomain();
                }
                case sColState:
                {
                    return theUser.get("State");
                }
            }
            return null;
        }

        public boolean sortingAllowed(int aCol)
        {
            // Allow column's sorting
            return true;
        }

        /**
         * The parent-UAR map is reloaded together with the rows, so editability and greying use
         * the same snapshot.
         */
        public void refresh()
        {
            iParentUarInfo = PL_TUsersTable.this.iModel.getParentAccessRightInfo();
            ArrayList<Hashtable<String,Object>> theUsers = iModel.GetUsers();
            Vector<Object> theData = new Vector<Object>(theUsers.size());
            for (int i = 0; i < theUsers.size(); i++)
                theData.add(theUsers.get(i));
            super.setTableData(theData, true);
            
            // Select the the user column header initially
            PL_TUsersTable.this.selectColumnHeader(1);
        }

        /**
         * This model keeps no selection state: nothing is saved and nothing is restored.
         */
        @Override
        public Vector saveSelected(int[] aSelected)
        {
            return null;
        }

        @Override
        public void setSelected(Vector aSelected, JTable theTable)
        {

        }

        /**
         * Only the checkbox column is written, and only by an admin. The grant list is read fresh
         * from the logon server rather than from the cache. A user is added only if absent and
         * removed only if present, so repeating a toggle saves nothing.
         */
        @Override
        public void setValueAt(Object aValue, int theRow, int theCol)
        {
            if (theCol != sColCB)
                return;

            if (iModel.AmIAdmin() == false)
            {
                Msg.error(PL_TUsersTable.this, 
                          Loc.translate("users.err.NOTADMIN"));
                return;
            }

            Boolean isSelected = (Boolean)aValue;
            BG_TUserInfo theUserInfo = (BG_TUserInfo)getUser(theRow).get("Info");
            Logon_TProxy theServer = UserInfo.GetLogonServer();
            try
            {
                BG_TList theUsers = theServer.GetGrantedUsers(iUAR);
                if (isSelected.booleanValue())
                {
                    // -1 means the user is not yet in the granted list.
                    int theIndex = theUsers.indexOf2(theUserInfo);
                    if (theIndex == -1)
                    {
                        theUsers.addElement(theUserInfo);
                        theServer.SaveGrantedUsers(iUAR, theUsers);

                        // Update the cached dependent user access rights
                        iModel.grantDependentAccessRights(iUAR, theUserInfo, true);

                        // Update the model to reload the next time the check boxes have to be updated
                        iModelProxy.refresh();
                    }
                }
                else
                {
                    int theIndex = theUsers.indexOf2(theUserInfo);
                    if (theIndex != -1)
                    {
                        theUsers.removeElementAt(theIndex);
                        theServer.SaveGrantedUsers(iUAR, theUsers);

                        // Update the cached dependent user access rights
                        iModel.grantDependentAccessRights(iUAR, theUserInfo, false);

                        // Update the model to reload the next time the check boxes have to be updated
                        iModelProxy.refresh();
                    }
                }
            }
            catch (Exception ex)
            {
                // On failure nothing is cleared in the cache, and the error is shown to the user.
                ex.printStackTrace();
                Msg.error(PL_TUsersTable.this, Loc.translate("users.err.SETUAR", ex.getMessage()), ex);
            }
        }
        /**
         * theRow is a view (sorted) row; iIndexes maps it to the position in iTableData. Returns
         * null before any data has been loaded.
         */
        public Hashtable<String,Object> getUser(int theRow)
        {
            if (iTableData == null)
                return null;

            // Find theRow to retrieve the user data
            int theModelRow = iIndexes[theRow];
            return (Hashtable<String,Object>)iTableData.get(theModelRow);
        }

        public boolean isCellEditable(int theRow, int theCol)
        {
            // only the checkbox column is editable, and only if:
            // . a role has been selected
            // . the user isn't in the admin group
            // . the user hasn't been granted the parent access right
            if (theCol != PL_TUsersTable.sColCB)
                return false;

            if (PL_TUsersTable.this.iUAR == null)
                return false;

            if (((String)getUser(theRow).get("Admin")).equals(PL_TModel.sAdmin))
                return false;

            // CheckBoxes of parent UAR's are read-only
            if (theCol == PL_TUsersTable.sColCB && isParentUARGranted(theRow, iUAR))
                return false;

            return true;
        }

        /**
         * True only when theUAR has a parent entry and this user holds that parent right. With no
         * entry, or no data loaded, it returns false.
         */
        public boolean isParentUARGranted(int theRow, String theUAR)
        {
            boolean theParentUARGranted = false;
            Hashtable<String,Object> theUserData = getUser(theRow);
            if (theUserData != null)
            {
                BG_TUserInfo theUserInfo = (BG_TUserInfo)theUserData.get("Info");
                if (iParentUarInfo.containsKey(theUAR))
                {
                    String theParentUAR = iParentUarInfo.get(theUAR);
                    // If the user has the parent access right then request is Read only
                    if (PL_TUsersTable.this.iModelProxy.HasUAR(theUserInfo, theParentUAR))
                        theParentUARGranted = true;
                }
            }

            return theParentUARGranted;
        }
    }

    private class DefaultRenderer extends BG_TDefaultTableCellRenderer
    {
        public DefaultRenderer()
        {
            super();
            // Automatic tooltips are off; the tooltip is set explicitly at the end of
            // getTableCellRendererComponent.
            setAutoCreateDefaultToolTipText(false);
        }

        public Component getTableCellRendererComponent(JTable theTable, Object theValue, boolean theSelected, boolean hasFocus, int theRow,int theCol)
        {
            super.getTableCellRendererComponent(theTable, theValue, theSelected, hasFocus, theRow, theCol);

            // Map the view column to the model column when the checkbox column is hidden
            int theModelCol = theCol;
            if (!iCBShown)
                theModelCol += 1;
            switch (theModelCol)
            {
                case sColName:
                {
                    setIcon(sUserIcon);
                    break;
                }
                default:
                {
                    setIcon(null);
                }
            }

            // Grey out the cell if a parent access right is granted
            setEnabled(theTable.isEnabled());
            // Enabled is reset on every call because the renderer instance is reused. The whole
            // row greys out when the parent right is granted, matching the read-only checkbox.
            if (isEnabled() && iCBShown && iUAR != null && iTableModel.isParentUARGranted(theRow, iUAR))
                setEnabled(false);

            setToolTipText(createDefaultToolTipText(theTable, theValue, theSelected, hasFocus, theRow, theCol));

            return this;
        }
    }

    private class CheckBoxRenderer extends JCheckBox implements TableCellRenderer
    {
        public CheckBoxRenderer()
        {
            super();
            setFocusable(false);
            setHorizontalAlignment(CENTER);
            setVerticalAlignment(CENTER);
        }

        public Component getTableCellRendererComponent(JTable theTable, Object theValue, boolean theSelected, boolean hasFocus, int theRow,int theCol)
        {
            Object theGraphValue = theValue;
            // A null value is drawn as unchecked.
            if (theGraphValue == null)
                theGraphValue = Boolean.FALSE;

            setSelected(((Boolean)theGraphValue).booleanValue());

            // The table background is used regardless of selection, so the checkbox cell is not
            // highlighted.
            setBackground(theTable.getBackground());
            setEnabled(theTable.isEnabled());

            // CheckBoxes of parent UAR's are read-only
            if (isEnabled() && iCBShown && iUAR != null && iTableModel.isParentUARGranted(theRow, iUAR))
                setEnabled(false);

            return this;
        }
    }

    /**
     * Listener for the table header
     */
    private class HeaderListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent theEvent)
        {
            if (theEvent.getPropertyName().equals("selectedColumnHeader")
                    || theEvent.getPropertyName().equals("sortOrder"))
            {
                int theCol = getSelectedColumnHeader();
                boolean sortLessThan = false;
                // Any order other than ASCENDING sorts descending. getSortOrder must not return
                // null here.
                SortOrder theSortOrder = getSortOrder(theCol);
                if (theSortOrder.equals(SortOrder.ASCENDING))
                    sortLessThan = true;

                iTableModel.sortByColumn(theCol, sortLessThan);
            }
        }
    }
    
    private class TableModelHandler implements TableModelListener
    {

        public void tableChanged(TableModelEvent e)
        {
            // Status follows row changes, including refresh and setTableData.
            updateStatus();
        }
        
    }
    
    private class ListSelectionHandler implements ListSelectionListener
    {

        public void valueChanged(ListSelectionEvent e)
        {
            // Status follows the selection count.
            updateStatus();
        }
        
    }
}
