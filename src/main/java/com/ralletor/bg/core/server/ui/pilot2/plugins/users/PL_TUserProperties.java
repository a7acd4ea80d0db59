/*
 * Shows a tabbed properties dialog for one user and keeps a registry of open dialogs keyed by
 * parent window and user table. ShowDialog builds the dialog, fills every tab from the user's
 * BG_TUserInfo through setUser, shows it, and registers it until its windowClosed event removes
 * it. The tabs cover general details, granted roles, view preferences, access rights, red alerts
 * and live connections. The email address is read from and written to the configuration server,
 * after which the notification service is reconfigured. Role check boxes call the model to grant
 * or revoke a role, then re-read the granted roles so the role and access-rights tables stay in
 * step.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.mail.M_TAddressValidator;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPluginHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class PL_TUserProperties extends JDialog
{
    /**
     * Open dialogs, keyed by a two-element list of parent window and user table as passed to
     * ShowDialog. ArrayList and Hashtable both compare by content, so an equal parent and an equal
     * user table find the same entry.
     */
    private static Hashtable<ArrayList<Object>,PL_TUserProperties> sDialogs = new Hashtable<ArrayList<Object>,PL_TUserProperties>();
    
    /**
     * Maps an application's class name to a localized display name, which the connections table
     * shows in place of the raw class name.
     */
    public static final Hashtable<String,String> sApplications = new Hashtable<String,String>();
    static
    {
        // The "users" translation database is added first because every translate call below, and
        // the button captions, read from it.
        Loc.addDatabase("users");
        sApplications.put("com.ralletor.bg.core.server.ui.pilot2.PL_TApplication", Loc.translate("applications.app.pilot"));
        sApplications.put("com.ralletor.bg.core.server.monitor.application.TM_TMain", Loc.translate("applications.app.monitor"));
        sApplications.put("com.ralletor.bg.core.server.ui.cfsedt.CFS_TApplet", Loc.translate("applications.app.configure"));
        sApplications.put("com.ralletor.bg.core.server.ui.CFSEdit.CFS_TEdit", Loc.translate("applications.app.config_editor"));
        sApplications.put("com.ralletor.bg.core.fontmanager.fontmanager.FM_TMain", Loc.translate("applications.app.fntmanager"));
        sApplications.put("com.ralletor.bg.core.server.his.monitor.HIS_TApplet", Loc.translate("applications.app.hismonitor"));
        sApplications.put("com.ralletor.bg.core.server.mergermon.MRGM_TApplet", Loc.translate("applications.app.mergermonitor"));
        sApplications.put("com.ralletor.bg.core.server.todo.todolist.TD_TApplet",Loc.translate("applications.app.todolist"));
    }
    
    /**
     * Button captions for the email field's two states, translated once when the class loads.
     */
    private static final String sChange = Loc.translate("users.button.change");
    private static final String sApply = Loc.translate("users.button.apply");
    
    //-------------------------------------------------- PRIVATE MEMBERS
    
    private ConnectionsModel iConnectionsModel;
    private BG_TUserInfo iUserInfo;
    private Hashtable<String,Object> iUser;
    private PL_TUARTable iUARTable;
    private GeneralPanel iGenPanel;
    private PL_TViewPreferencesPanel iViewPreferencesPanel;
    private PL_TUsersRedAlertPanel iRedAlertPanel;
    private UserAccessRightsPanel iUserAccessRightsPanel;
    private PL_IFrameContext iContext;
    private PL_IPluginHandler iPluginHandler;
    private PL_TModel iModel;
    
    private JTabbedPane iTabbedPane;
    private PL_TRoleSelectionTable iRoleSelectionTable;
    private PL_TRoleSelectionTableModel iRoleSelectionTableModel;
    
    /**
     * Builds the user table expected by setUser from an info object: "Info" holds the info,
     * "Admin" holds the admin or user marker, and "State" holds the logged-on marker. The admin
     * marker comes from the model's AmIAdmin, so this is only meaningful for the current user,
     * which is how ShowDialog uses it.
     */
    private static Hashtable<String,Object> getUser(PL_TModel rModel, BG_TUserInfo rInfo)
    {
        Hashtable<String,Object> vUser = new Hashtable<String,Object>();
        vUser.put("Info",rInfo);
        if (rModel.AmIAdmin())
            vUser.put("Admin",PL_TModel.sAdmin);
        else
            vUser.put("Admin",PL_TModel.sUser);
        vUser.put("State",PL_TModel.sLoggedOn);
        return vUser;
    }
    
    /**
     * Looks up an already open dialog for this parent and user table and returns null when there
     * is none; it never creates one. The context and model arguments are not consulted.
     */
    public static PL_TUserProperties getDialog(Window rParent, PL_IFrameContext rContext, PL_TModel rModel, Hashtable<String,Object> rUser)
    {
        ArrayList<Object> vKey = new ArrayList<Object>(2);
        vKey.add(rParent);
        vKey.add(rUser);
        
        PL_TUserProperties vDialog = sDialogs.get(vKey);
        return vDialog;
    }
    
    public static void ShowDialog(Window rParent, PL_IFrameContext rContext, PL_TModel rModel, Hashtable<String,Object> rUser)
    {
        ShowDialog(rParent, rContext, rModel, rUser, null);
    }
    
    /**
     * A null model is replaced by a fresh PL_TModel, and a null user by the logged-on user. The
     * parent must be a JDialog or a JFrame, because any other Window fails the cast below.
     */
    public static void ShowDialog(Window rParent, PL_IFrameContext rContext, PL_TModel rModel, Hashtable<String,Object> rUser, String rTabName)
    {
        PL_TModel vModel = rModel;
        if (vModel == null)
            vModel = new PL_TModel();
        Hashtable<String,Object> vUser = rUser;
        if (vUser == null)
            vUser = getUser(vModel, PL_TFrameContext.GetUser());
        
        PL_TUserProperties vDialog = null;
        if (rParent instanceof JDialog)
            vDialog = new PL_TUserProperties((JDialog)rParent, rContext, vModel, vUser);
        else 
            vDialog = new PL_TUserProperties((JFrame)rParent, rContext, vModel, vUser);
        // The constructor already ran setUser, so this call loads the same user a second time,
        // including another round of server reads.
        vDialog.setUser(vUser);
        if (rTabName != null)
            vDialog.selectTab(rTabName);
        
        // With a null component the overridden setLocationRelativeTo passes null on to
        // BG_TSwingUtilities.
        vDialog.setLocationRelativeTo(null);
        vDialog.setVisible(true);
        
        // The key uses rUser as passed, which may be null, not the substituted vUser, so getDialog
        // must be called with the same argument. The dialog is modeless because it was built with
        // the single-argument JDialog constructor, so setVisible returns and registration happens
        // while the dialog is open.
        ArrayList<Object> vKey = new ArrayList<Object>(2);
        vKey.add(rParent);
        vKey.add(rUser);
        sDialogs.put(vKey,vDialog);
        // The handler removes this key once the dialog is disposed.
        vDialog.addWindowListener(new WindowClosedHandler(vKey));
    }
    
    public void selectTab(String rName)
    {
        iTabbedPane.setSelectedComponent(iViewPreferencesPanel);
    }
    
    /**
     * Overridden so that every placement, including the one in ShowDialog, goes through
     * BG_TSwingUtilities.
     */
    public void setLocationRelativeTo(Component c)
    {
        BG_TSwingUtilities.setWindowLocationRelativeTo(this, c);
    }
    
    private PL_TUserProperties(Dialog rParent, PL_IFrameContext rContext, PL_TModel rModel, Hashtable<String,Object> rUser)
    {
        super(rParent);
        initialize(rContext, rModel, rUser);
    }
    
    private PL_TUserProperties(Frame rParent, PL_IFrameContext rContext, PL_TModel rModel, Hashtable<String,Object> rUser)
    {
        super(rParent);
        initialize(rContext, rModel, rUser);
    }
    
    /**
     * The plugin handler comes from the context, so the context must be non-null. Build must run
     * before setUser because setUser fills the panels it creates.
     */
    private void initialize(PL_IFrameContext rContext, PL_TModel rModel, Hashtable<String,Object> rUser)
    {
        iContext = rContext;
        iPluginHandler = iContext.getPluginHandler();
        iModel = rModel;
        Build();
        setUser(rUser);
        pack();
        // The packed size becomes the minimum size, so the user can enlarge the dialog but cannot
        // shrink it below its initial layout.
        setMinimumSize(getSize());
    }

    private void Build()
    {
        // Disposing on close fires windowClosed, which lets WindowClosedHandler drop the registry
        // entry.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);    
        
        iGenPanel = new GeneralPanel();
        
        iConnectionsModel = new ConnectionsModel();
        BG_TTable vTable = new BG_TTable(iConnectionsModel);
        vTable.setDefaultRenderer(String.class, new Renderer());
        // Sorting is switched off on every column, so rows stay in the order GetConnections found
        // them.
        for (int i = 0; i < vTable.getColumnCount(); i++) 
            vTable.setSortable(i, false);

        JScrollPane vScrollPane = new BG_TScrollPane(vTable);
        vScrollPane.getViewport().setBackground(vTable.getBackground());
        // The viewport's preferred height is ten table rows, which sets the connections tab's
        // share of the packed dialog size.
        vScrollPane.getViewport().setPreferredSize(new Dimension(100, vTable.getRowHeight() * 10));
        
        iViewPreferencesPanel = new PL_TViewPreferencesPanel(iModel, iPluginHandler);
        iViewPreferencesPanel.setBorder(BorderFactory.createEmptyBorder(7,13,13,13));
        iViewPreferencesPanel.setTogglesPanelBackground(Color.WHITE);
        
        iRedAlertPanel = new PL_TUsersRedAlertPanel();
        iRedAlertPanel.setBorder(BorderFactory.createEmptyBorder(7,13,13,13));
        iRedAlertPanel.setTogglesPanelBackground(Color.WHITE);
        
        // tab in properties dialog
        iUARTable = new PL_TUARTable(iModel);
        iUARTable.ShowCheckBoxColumn(true);
        iUARTable.setRowSelectionAllowed(false);
        iUARTable.setEnabled(true);
        iUserAccessRightsPanel = new UserAccessRightsPanel(iUARTable);
        
        JPanel vPanel = new JPanel(new BorderLayout());
        vPanel.setOpaque(false);
        vPanel.setBorder(new EmptyBorder(7,13,13,13));
        vPanel.add(vScrollPane, BorderLayout.CENTER);
        
        iRoleSelectionTableModel = new PL_TRoleSelectionTableModel();
        iRoleSelectionTable = new PL_TRoleSelectionTable(iRoleSelectionTableModel);
        
        iTabbedPane = new JTabbedPane();
        
        if (BG_TSystem.MAC_OS_X)
        {
            iTabbedPane.setBorder(new EmptyBorder(15, 18, 18, 18));
        }
        else
        {
            iTabbedPane.setBorder(new EmptyBorder(7, 7, 7, 7));
        }
        
        iTabbedPane.addTab(Loc.translate("users.tab.gen"),iGenPanel);
        // The roles tab wraps its table in a panel created on the spot, while the access-rights
        // panel is kept in a field.
        iTabbedPane.addTab(Loc.translate("users.tab.roles"),new UserAccessRightsPanel(iRoleSelectionTable));
        iTabbedPane.addTab(Loc.translate("users.properties.views"),iViewPreferencesPanel);
        iTabbedPane.addTab(Loc.translate("users.properties.accessrights"),iUserAccessRightsPanel);
        iTabbedPane.addTab(Loc.translate("users.properties.redalerts"),iRedAlertPanel);
        iTabbedPane.addTab(Loc.translate("users.tab.conn"),vPanel);
        setContentPane(iTabbedPane);
        
        // Put closing action with cmd + w (on mac)
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
        getRootPane().getActionMap().put("close", new CloseWindowAction());
        
        // The listener is attached only after the tabs are built, so any later row edit in the
        // role table goes to RoleSelectionChangeHandler.
        iRoleSelectionTableModel.addTableModelListener(new RoleSelectionChangeHandler());
    }
    
    /**
     * Loads a user table into every tab. rUser must be non-null: with null, vUserInfo stays null
     * and the title line throws. vAmAdmin describes the displayed user, while iModel.AmIAdmin
     * describes the current user, and the panels receive both.
     */
    private void setUser(Hashtable<String,Object> rUser)
    {
        iUser = rUser;
        
        boolean vAmAdmin = false;
        boolean vHasRoles = false;
        BG_TUserInfo vUserInfo = null;
        if (rUser != null)
        {
            vAmAdmin = ((String)rUser.get("Admin")).equals(PL_TModel.sAdmin);
            vUserInfo = (BG_TUserInfo)rUser.get("Info");
            
            try 
            {
                
                // If the granted roles cannot be read, vHasRoles stays false and loading goes on.
                vHasRoles = !iModel.getGrantedRoles(vUserInfo).isEmpty();
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
        
        setTitle(Loc.translate("users.title.properties", vUserInfo.GetUserId()));
        
        iViewPreferencesPanel.setUser(vUserInfo, vAmAdmin, PL_TFrameContext.GetUser(), iModel.AmIAdmin());
        iRedAlertPanel.setUser(vUserInfo, vAmAdmin, PL_TFrameContext.GetUser(), iModel.AmIAdmin());
        
        iUARTable.SetUser(vUserInfo, vAmAdmin, vHasRoles);
        iUARTable.refresh();
        
        // iUserInfo must be set before recall and refreshRoleSelection run, because both read it.
        iUserInfo = vUserInfo;
        
        
        // Returns null when the user has no connection or the lookup fails, and Init treats null
        // as an empty table.
        ArrayList<Hashtable<Object,Object>> vConnections = GetConnections(UserInfo.GetLogonServer(), vUserInfo);
        
        System.out.println("GetConnections returned: " + vConnections);
        
        iConnectionsModel.Init(vConnections);
                
	    iGenPanel.recall();
	    
	    refreshRoleSelection();
	    
	    // Only an administrator can edit roles, and only for a user who is not an administrator.
	    iRoleSelectionTable.setEnabled(iModel.AmIAdmin() && !vAmAdmin);
    }
    
    /**
     * Fills the role table with every role known to the model, each ticked when the user holds it,
     * and returns the granted role names. For example, roles [A, B, C] with granted {B} give the
     * flags [false, true, false].
     */
    private Collection<String> refreshRoleSelection()
    {
        Collection<String> roleSet = null;
        try
        {
            Collection<PL_TRole> vRoles = iModel.getRoles();
            
            boolean vRolesBool[] = new boolean[vRoles.size()];    
            PL_TRole[] vRolesArray = vRoles.toArray(new PL_TRole[vRoles.size()]);  
            
            roleSet = iModel.getGrantedRoles(iUserInfo);
            
            // The flags are aligned by index with vRolesArray, which is why both arrays come from
            // the same collection in the same order.
            for (int i = 0; i < vRolesArray.length; i++)
            {
                vRolesBool[i] = roleSet.contains(vRolesArray[i].getName());
            }
            
            iRoleSelectionTableModel.setRoleSelection(vRolesArray, vRolesBool);
        }
        catch (Exception exc)
        {
            // On failure the table is emptied rather than left showing another user's roles, and
            // null is returned when the roles or granted roles could not be read.
            exc.printStackTrace();
            iRoleSelectionTableModel.setRoleSelection(new PL_TRole[0], new boolean[0]);
        }
        
        return roleSet;
    }
    
    /**
     * Scans the logon server's connection table, which is keyed by host with one inner table of
     * entries per host, and collects each entry whose "UserID" equals the given user. The result
     * is null when nothing matches or the call throws, never an empty list.
     */
    static ArrayList<Hashtable<Object,Object>> GetConnections(Logon_TProxy rLogonServer, BG_TUserInfo rUserInfo)
    {
        ArrayList<Hashtable<Object,Object>> vConnections = null;
        
        try 
        {
            Hashtable<String,Hashtable<String,Hashtable<Object,Object>>> vUsers = (Hashtable) rLogonServer.GetConnections(true);
            
            for (Enumeration<String> vHosts = vUsers.keys(); vHosts.hasMoreElements(); ) 
            {
                String vHost = vHosts.nextElement();
                Enumeration<Hashtable<Object,Object>> vApplications = vUsers.get(vHost).elements();
                while (vApplications.hasMoreElements())
                {
                    Hashtable<Object,Object> vApplUser = vApplications.nextElement();
            
                    // An entry with no "UserID" value throws a NullPointerException here, which
                    // the catch below absorbs, losing any matches not yet collected.
                    if (((BG_TUserInfo)vApplUser.get("UserID")).equals(rUserInfo))
                    {
                        if (vConnections == null)
                            vConnections = new ArrayList<Hashtable<Object,Object>>();
                        // The host is written into the server's entry table itself, so the entry
                        // carries its host into the table model's first column.
                        vApplUser.put("Host", vHost);
                        vConnections.add(vApplUser);
                    }    
                }
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return vConnections;
    }
    
    /**
     * Presents the connection entries as three string columns: host, application and logon time.
     */
    private class ConnectionsModel extends AbstractTableModel
    {
        ArrayList<Hashtable<Object,Object>> iEntries = null;
        /**
         * Replaces the whole entry list, which may be null, and tells the table to reload all
         * rows.
         */
        void Init(ArrayList<Hashtable<Object,Object>> rEntries)
        {
            iEntries = rEntries;
            fireTableDataChanged();
        }
        
        // AbstractTableModel
        public String getColumnName(int col) 
        {
            switch (col)
            {
                case 0:
                    return Loc.translate("users.col.host");          
                case 1:
                    return Loc.translate("users.col.applname");
                case 2:
                    return Loc.translate("users.col.since");
            }
            return "";
        }
        
        public int getColumnCount() 
        {
            return 3;
        }
        
        public Class<?> getColumnClass(int col)
        {
            return String.class;
        }
        
        public int getRowCount() 
        {   
            return iEntries == null ? 0 : iEntries.size();
        }
        
        /**
         * Only rows below getRowCount are requested, so iEntries is non-null whenever this runs.
         */
        public Object getValueAt(int rowIndex, int colIndex) 
        {
            Hashtable<Object,Object> vEntry = iEntries.get(rowIndex);
            
            switch(colIndex)
            {
                case 0:
                    return vEntry.get("Host");
                case 1:
                    String vName = (String)vEntry.get("ApplicationName");
                    // A class name listed in sApplications shows its localized label, and any
                    // other name is shown as sent.
                    if (sApplications.containsKey(vName))
                        vName = sApplications.get(vName);
                    return vName;
                case 2:
                    // The logon time is formatted with the default locale's date and time style,
                    // and a missing time throws.
                    return DateFormat.getDateTimeInstance().format((Date)vEntry.get("LogonTime"));
            }        
            return "";        
        }
    }
    
    private class Renderer extends BG_TDefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable rTable, Object rValue, boolean rIsSelected, boolean rHasFocus, int rRow, int rColumn )
        {
            // The base renderer configures itself for the cell, and returning this hands that same
            // configured component to the table.
            super.getTableCellRendererComponent(rTable, rValue, rIsSelected, rHasFocus, rRow, rColumn);
            return this;
        }
    }
    
    private class GeneralPanel extends JPanel
    {
        private BG_TTextField iTEmail;
        private JButton iButton;
        
        private JLabel iLName;
        private JLabel iLFullName;
        private JLabel iLDomain;
        
        private JTextArea iLDescription;
        
        GeneralPanel()
        {
            setOpaque(false);
            setBorder(new EmptyBorder(8,13,13,13));
            Build();    
        }
        
        /**
         * Refreshes the general tab from iUserInfo and the configuration server, and resets the
         * email field to its locked Change state. If the address cannot be read, the field keeps
         * its previous text.
         */
        void recall()
        {
            CFS_TProxy vProxy = iContext.GetProxyProvider().GetConfigServerProxy();
            StringBuffer vPath = new StringBuffer("Users/");
            vPath.append(iUserInfo.toString2());
            vPath.append("/EMail");
            try 
            {
                String vMail = (String) vProxy.Get(vPath.toString());
                iTEmail.setText(vMail);
            }
            catch (Exception e) 
            {
                // Nothing to do here
            }
            iButton.setText(sChange);
            iTEmail.setEnabled(false);
            
            iLName.setText(iUserInfo.GetUserId());
            iLFullName.setText(iUserInfo.GetFullName());
            iLDomain.setText(iUserInfo.GetDomain());
                
            iLDescription.setText(iUserInfo.GetDescription());
            
            // The Change button is hidden unless the current user is an administrator or is
            // viewing their own record. Nothing here makes it visible again.
            if (!iModel.AmIAdmin() && !iUserInfo.equals(PL_TFrameContext.GetUser()))
            {
                iButton.setVisible(false);
            }
        }
        
        /**
         * Lays out a two-column grid, with right-aligned captions in column 0 and values spanning
         * columns 1 and 2. The email field takes column 1 and its button takes column 2.
         */
        private void Build()
        {
            JLabel iLabel;
            iLName = new JLabel();
            iLFullName = new JLabel();
            iLDomain = new JLabel();
            iLDescription = new JTextArea(3,0);
            iLDescription.setLineWrap(true);
            iLDescription.setWrapStyleWord(true);
            iLDescription.setEditable(false);
            iLDescription.setOpaque(false);
            iLDescription.setFocusable(false);
            iTEmail = new BG_TTextField(20);
            iTEmail.setPlaceholderText(Loc.translate("users.email.notdef"));
            iButton = new BG_TButton(sChange);
            iButton.setActionCommand("Change");
            
            setLayout(new GridBagLayout());
            GridBagConstraints vConstraints = new GridBagConstraints();
            
            // Labels
                vConstraints.gridx = 0;
                vConstraints.gridy = 0;
                vConstraints.insets = new Insets(0,0,5,5);
                vConstraints.anchor = GridBagConstraints.EAST;
                
                iLabel = new JLabel(Loc.translate("users.lab.name"));
                
                add(iLabel, vConstraints);
                vConstraints.gridy++;
                
                iLabel = new JLabel(Loc.translate("users.lab.fullname"));
                add(iLabel, vConstraints);
                vConstraints.gridy++;
                
                iLabel = new JLabel(Loc.translate("users.lab.domain"));
                add(iLabel, vConstraints);
                vConstraints.gridy++;
                
                iLabel = new JLabel(Loc.translate("user.lab.email"));
                add(iLabel, vConstraints);
                vConstraints.gridy++;
                
                vConstraints.anchor = GridBagConstraints.NORTHEAST;
                iLabel = new JLabel(Loc.translate("users.lab.description"));
                add(iLabel, vConstraints);
            
            // JLabels
                vConstraints.gridy = 0;
                vConstraints.gridx = 1;
                vConstraints.gridwidth = 2;
                // GridBagLayout clones the constraints, including the Insets, on each add, so
                // setting the right inset to zero here leaves the caption cells at five pixels.
                vConstraints.insets.right = 0;
                vConstraints.anchor = GridBagConstraints.WEST;
                vConstraints.weightx = 1.0;
                vConstraints.fill = GridBagConstraints.HORIZONTAL;
                
                add(iLName, vConstraints);
                vConstraints.gridy++;
                
                add(iLFullName, vConstraints);
                vConstraints.gridy++;
                
                add(iLDomain, vConstraints);
                vConstraints.gridy++;
                
                // Only the email row splits columns 1 and 2 between the field and the button.
                vConstraints.gridwidth = 1;
                
                add(iTEmail, vConstraints);
                vConstraints.weightx = 0.0;
                vConstraints.fill = GridBagConstraints.NONE;
                vConstraints.gridx = 2;
                add(iButton, vConstraints);
            // Description
                vConstraints.gridx = 1;
                vConstraints.gridy++;
                // The description takes all spare vertical space and stretches both ways, so
                // enlarging the dialog grows it.
                vConstraints.fill = GridBagConstraints.BOTH;
                vConstraints.weightx = 1.0;
                vConstraints.weighty = 1.0;
                vConstraints.gridwidth = 2;
                add(iLDescription, vConstraints);
                
                iTEmail.setEnabled(false);
                
                // The button toggles on its action command. "Change" unlocks and selects the field
                // and relabels the button Apply, and "Apply" locks the field, restores Change and
                // saves.
                iButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        String vAction = e.getActionCommand();
                        if (vAction.equals("Change"))
                        {
                            iTEmail.setEnabled(true);
                            iTEmail.grabFocus();
                            iTEmail.selectAll();
                            iButton.setText(sApply);
                            iButton.setActionCommand("Apply");
                        }
                        else if (vAction.equals("Apply"))
                        {
                            // The field is locked and the button reset before validation, so a
                            // rejected address stays in the field but is not saved.
                            iTEmail.setEnabled(false);
                            iButton.setText(sChange);
                            iButton.setActionCommand("Change");
                            apply();
                        }
                    }
                });
        }
        
        private void apply()
        {
            // Perform sanity check
            String vEMail = iTEmail.getText();
            // The validator returns null for an acceptable address. Otherwise index 1 holds the
            // message shown to the user.
            String vFeedback[] = M_TAddressValidator.Validate(vEMail);
            if (vFeedback != null)
            {
                String iErrorCode = vFeedback[0];
                Msg.warning(this, vFeedback[1]);
            }
            else
            {
                try
                {
                    MakeCFSUserMailEntry(iContext.GetProxyProvider().GetConfigServerProxy(), iUserInfo, vEMail);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Msg.error(this, Loc.translate("users.err.SAVE_MAIL",e.getMessage()),e);
                }
                
                // The notification runs in its own try block, so it is attempted even when saving
                // the address threw.
                try
                {
                    NotifyUsersMailChange(iContext.GetProxyProvider().GetConfigServerProxy(), iContext.GetProxyProvider().GetHost());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
    }
    
    /**
     * Writes the address to the EMail leaf under Users/ plus the user's toString2 form. BranchAt
     * is called on the user's node before SetAt writes the leaf beneath it.
     */
    static void MakeCFSUserMailEntry(CFS_TProxy rProxy, BG_TUserInfo rUserInfo, String rEMail) throws Exception
    {
        String vMailPath = "Users/" + rUserInfo.toString2();
        System.out.println("Applying the new email address: " + vMailPath + "/EMail");
        rProxy.BranchAt(vMailPath);
        System.out.println("Applying the new email address: " + rEMail);
        rProxy.SetAt(vMailPath + "/EMail", rEMail);
    }
    
    /**
     * Reads the whole Users tree from the configuration server and hands it to the notification
     * service on the given host. The finally block cancels the connection whenever the proxy was
     * created, even if Reconfigure threw.
     */
    static void NotifyUsersMailChange(CFS_TProxy rProxy, String rHost) throws Exception
    {
        NTF_TProxy vNotiProxy = null;
        try
        {
            BG_TTree vUsers = (BG_TTree) rProxy.Get("Users");
            vNotiProxy = new NTF_TProxy(rHost);
            vNotiProxy.Reconfigure(null, vUsers);
        }
        finally
        {
            if (vNotiProxy != null)
                vNotiProxy.CancelConnection();
        }
    }
    
    private class UserAccessRightsPanel extends JPanel
    {
        UserAccessRightsPanel(JTable rTable)
        {
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(7,13,13,13));

            BG_TScrollPane vTablePanel = new BG_TScrollPane(rTable); 
            setLayout(new BorderLayout());
            add(vTablePanel, BorderLayout.CENTER);
        }
    }
    
    private class CloseWindowAction extends AbstractAction 
	{
	    public void actionPerformed(ActionEvent e) 
	    {
	        // A WINDOW_CLOSING event follows the same path as the title-bar close button, so
	        // DISPOSE_ON_CLOSE disposes the dialog and the registry entry is removed.
	        dispatchEvent(new WindowEvent(PL_TUserProperties.this, WindowEvent.WINDOW_CLOSING));
        }
    } 
	 
	 /**
	  * Static because it only needs the shared registry and the key it was given.
	  */
	 private static class WindowClosedHandler extends WindowAdapter
	 {
		 private Object mKey;

		 WindowClosedHandler(Object rKey)
		 {
			 mKey = rKey;
		 }
		 
		 public void windowClosed(WindowEvent rE)
		 {
			 sDialogs.remove(mKey);
		 }
	 }
	 
	 private class RoleSelectionChangeHandler implements TableModelListener 
	 {
        public void tableChanged(TableModelEvent rE) 
        {
            // Only a single-row update with a row inside the model is treated as a user edit. A
            // whole-table change, which AbstractTableModel.fireTableDataChanged reports as rows 0
            // to Integer.MAX_VALUE, fails the range check and grants nothing.
            if (   (rE.getType() == TableModelEvent.UPDATE)
                 &&(rE.getFirstRow() == rE.getLastRow())
                 &&(rE.getLastRow() >= 0)
                 &&(rE.getLastRow() < iRoleSelectionTableModel.getRowCount())   )
            {
                PL_TRole vRole = iRoleSelectionTableModel.getRole(rE.getLastRow());
                try 
                { 
                    // The box's new state decides the grant: ticked grants the role and cleared
                    // revokes it.
                    iModel.grantRoleToUser(vRole, iUserInfo, iRoleSelectionTableModel.isRoleSelected(vRole)); 
                } 
                catch (Exception exc) 
                { 
                    exc.printStackTrace(); 
                }
                
                // Re-reading from the model makes the table show the stored grants even if the
                // grant call failed. The access-rights table learns whether any role remains, and
                // is skipped when the roles could not be read.
                Collection<String> vRolesSet = refreshRoleSelection();
                
                if (vRolesSet != null)
                    iUARTable.setHasRoles(vRolesSet.size() > 0);
            }
        }
    }
}
