/*
 * Provides a panel for administering users, roles and UAR entries. It switches among three views
 * that reuse one set of tables over a shared PL_TModel. init builds named actions shared by the
 * menus, toolbar, popup menus and table action maps, so one setEnabled call updates every control
 * bound to an action. View actions rebuild the panel, and selection handlers call setUser and
 * enableActions to decide what may run. Copy actions store a source user in a field; the matching
 * paste applies it to the selected users and then clears it. init, getToolbarItems and getPanel
 * must run before show, a view switch or GetUserPreferences, because those dereference the
 * actions, toggle buttons, tables and splitters.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.mail.M_TAddressValidator;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.todo.utl.TD_TTodoCreator;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPasswordField;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPluginHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TDBG;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_IFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TClassLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class PL_TUsersPlugin extends PL_IPlugin
{
	/**
	 * Command keys. Each UserAction stores its key as ACTION_COMMAND_KEY and is filed under the
	 * same key in iActions. UserAction.actionPerformed dispatches on the event's command string,
	 * so a key here and its branch there must stay identical. sAcNew, sAcDelete and sAcProp have
	 * no branch; they name the adapter and command actions, and sAcDelete and sAcProp are also the
	 * table action-map keys.
	 */
	private static final String					sAcNew					= "new";
	private static final String					sAcAddUser				= "AddUser";
	private static final String					sAcDelete				= "delete";
	private static final String					sAcRemUser				= "RemUser";
	private static final String					sAcTodo					= "Todo";
	private static final String					sAcProp					= "properties";
	private static final String					sAcUserProp				= "UserProp";
	private static final String					sAcViewUsers			= "Users";
	private static final String					sAcViewUAR				= "UAR";
	private static final String					sAcViewRoles			= "Roles";
	private static final String					sAcCopyFavs				= "CopyFavs";
	private static final String					sAcPasteFavs			= "PasteFavs";
	private static final String					sAcCopyRoles			= "CopyRoles";
	private static final String					sAcPasteRoles			= "PasteRoles";
	private static final String					sAcCopySmartViews		= "CopySmartViews";
	private static final String					sAcPasteSmartViews		= "PasteSmartViews";
	private static final String					sAcCopyViewPrefs		= "CopyViewPrefs";
	private static final String					sAcPasteViewPrefs		= "PasteViewPrefs";
	private static final String					sAcCopyRedAlerts 		= "CopyRedAlerts";
	private static final String					sAcPasteRedAlerts 		= "PasteRedAlerts";
	private static final String					sAcAddRole				= "AddRole";
	private static final String					sAcRemRole				= "RemRole";
	private static final String					sAcRoleProp				= "RoleProp";
	private static final String					sAcRefresh				= "refresh";

	/**
	 * The panel.
	 */
	private JPanel iPanel = null;
	/**
	 * Single model instance handed to every table, to the view preferences panel and to the
	 * property dialogs, so they all read the same user and role data.
	 */
	private PL_TModel					iModel;
	private PL_TUsersTable				iUsersTable;
	private BG_TSplitPane				iUARSplitter;
	private BG_TSplitPane				iRoleSelectionSplitter;
	private BG_TSplitPane				iRoleSplitter;
	/**
	 * Divider positions used when a splitter is created. SetUserPreferences overwrites them, and
	 * the view actions save them from the live splitters before a rebuild, because each build
	 * creates new splitters.
	 */
	private int							iUARSplitPos		= 120;
	private int							iRoleSelectionSplitPos = 240;
	private int							iRoleSplitPos		= 120;
	private PL_TUARTable				iUARTable;
	private PL_TViewPreferencesPanel	iViewPreferencesPanel;
	private PL_TUsersRedAlertPanel 		iRedAlertPanel;
	private PL_TRolesTable				iRolesTable;
	private PL_TRoleUsersTable			iRoleUsersTable;
	private PL_TRoleSelectionTable		iRoleSelectionTable;
	private PL_TRoleSelectionTableModel	iRoleSelectionTableModel;
	private JTabbedPane					iTabbedPane;
	private JPopupMenu					iPMenu = null;
	private JPopupMenu					iRolesPopupMenu = null;
	private JToggleButton				iViewUsersButton;
	private JToggleButton				iUserAccesRightsButton;
	private JToggleButton				iViewRolesButton;
	private Hashtable<String, Action>			iActions;
	/**
	 * Generic delete and properties commands shown in the File menu and toolbar. show gives them
	 * the owning window, and the view actions switch their tooltip to match the view.
	 */
	private BG_TCommandAction           iDeleteAction;
	private BG_TCommandAction			iPropertiesAction;
	/**
	 * Command string of the current view. It starts as the users view, which is the view getPanel
	 * builds first; the view actions compare against it to skip rebuilding the view already shown.
	 */
	private String						iView				= "Users";
    private PL_IFrameContext context;
    private PL_IPluginHandler           pluginHandler;
	/**
	 * Fetched lazily from UserInfo.GetLogonServer on the first user deletion or creation, then
	 * reused.
	 */
	private Logon_TProxy                iLogonProxy;
	/**
	 * Last preferences received or produced. GetUserPreferences writes the three divider positions
	 * into it and returns this same table.
	 */
	private Hashtable<String, Object>   iPreferences         = new Hashtable<>();

	/**
	 * Listener instances kept in fields so each build method can remove and then re-add the very
	 * same object; a view rebuilt several times therefore keeps at most one registration per
	 * table.
	 */
	private AccessRightSelectedHandler	iUARSelectionHandler	= new AccessRightSelectedHandler();
	private UserSelectedHandler			iUsersSelectionHandler	= new UserSelectedHandler();
	private RoleSelectedHandler			iRolesSelectionHandler	= new RoleSelectedHandler();
	private PopupHandler				iML						= new PopupHandler();
	private StatusChangedHandler		iStatusChangedHandler	= new StatusChangedHandler();
	private RoleSelectionChangeHandler	iRoleSelectionChangeHandler = new RoleSelectionChangeHandler();

	/**
	 * Copy sources recorded by the copy actions. Null means nothing to paste, and it also keeps
	 * the matching paste action disabled in enableActions. Each paste clears its source after
	 * running.
	 */
	private BG_TUserInfo				iCopyRolesFrom = null;
	private BG_TUserInfo				iCopyRedAlertsFrom = null;
	private BG_TUserInfo				iCopyViewPreferencesFrom = null;
	private BG_TUserInfo				iCopyFavoritesFrom = null;
    private BG_TUserInfo                iCopySmartViewsFrom = null;
	/**
	 * Toolbar items built once by getToolbarItems and returned on later calls.
	 */
	private Object[]					iToolbarItems;

	static {
		// Registers the "users" translation database when the class loads, before init or any
		// dialog translates its keys.
		Loc.addDatabase("users");
	}

	@Override
    public void init(PL_IFrameContext context) {
		iModel = new PL_TModel();
        this.context = context;
        pluginHandler = this.context.getPluginHandler();

        iActions = new Hashtable<>(4);

		// new user action
		iActions.put(sAcAddUser,
			new UserAction(
					Loc.translate("users.ac.ADD"),
					BG_TImageIcon.LoadImageFor("user_new_button"),
					Loc.translate("users.actt.ADD"),
					sAcAddUser
			)
		);
		// Non-admins may never add or remove users through these actions; enableActions also only
		// re-enables RemUser on the admin path.
		if (!iModel.AmIAdmin()) {
			iActions.get(sAcAddUser).setEnabled(false);
		}
		// sAcNew is an adapter whose delegate the view actions re-point, to AddRole in the roles
		// view and AddUser otherwise, so the File menu's "new" item follows the current view.
		Action act2 = new BG_TActionAdapter(iActions.get(sAcAddUser), (String) iActions.get(sAcAddUser).getValue(Action.NAME));
		iActions.put(sAcNew, act2);

		// Menu shortcut key plus N, using the platform's shortcut modifier as reported by the
		// toolkit.
		act2.putValue(Action.ACCELERATOR_KEY,
			KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())
		);

		iActions.put(sAcRemUser,
			new UserAction(
					Loc.translate("users.ac.DEL"),
					BG_TImageIcon.LoadImageFor("delete_button"),
					Loc.translate("users.actt.REM"),
					sAcRemUser
			)
		);

		if (!iModel.AmIAdmin()) {
			iActions.get(sAcRemUser).setEnabled(false);
		}

        if (this.context.IsTodoEnabled())
		iActions.put(sAcTodo,
				new UserAction(
						Loc.translate("users.ac.TODO"),
						null,
						Loc.translate("users.actt.TODO"),
						sAcTodo
				)
		);

		iActions.put(sAcUserProp,
				new UserAction(
						Loc.translate("users.ac.PROP"),
						null,
						Loc.translate("users.actt.PROP"),
						sAcUserProp
				)
		);

		iActions.put(sAcRoleProp,
			new UserAction(
				Loc.translate("users.ac.PROP"),
				null,
				Loc.translate("users.actt.ROLEPROP"),
				sAcRoleProp
			)
		);
		//---------------------
		// Users action
		iActions.put(sAcViewUsers,
			new UserAction(
				Loc.translate("users.ac.VIEWUSERS"),
				null,
				Loc.translate("users.tt.VIEWUSERS"),
				sAcViewUsers)
		);
		//---------------------
		// UAR action
		iActions.put(sAcViewUAR,
				new UserAction(
						Loc.translate("users.ac.VIEWUAR"),
						null,
						Loc.translate("users.tt.VIEWUAR"),
						sAcViewUAR)
		);
		//---------------------
		// Roles action
		iActions.put(sAcViewRoles,
				new UserAction(
						Loc.translate("users.ac.VIEWROLES"),
						null,
						Loc.translate("users.tt.VIEWROLES"),
						sAcViewRoles)
		);
		iActions.put(sAcCopyFavs,
				new UserAction(
						Loc.translate("users.ac.COPYFAVS"),
						null,
						Loc.translate("users.tt.COPYFAVS"),
						sAcCopyFavs)
		);
		iActions.put(sAcPasteFavs,
				new UserAction(
						Loc.translate("users.ac.PASTEFAVS"),
						null,
						Loc.translate("users.tt.PASTEFAVS"),
						sAcPasteFavs)
		);
		// Paste actions start disabled; they are enabled only once a copy has recorded a source
		// user.
		iActions.get(sAcPasteFavs).setEnabled(false);

        iActions.put(sAcCopySmartViews,
                new UserAction(
                        Loc.translate("users.ac.COPYSMARTVIEWS"),
                        null,
                        Loc.translate("users.tt.COPYSMARTVIEWS"),
                        sAcCopySmartViews)
        );
        iActions.put(sAcPasteSmartViews,
                new PasteSmartViewsAction(
                        Loc.translate("users.ac.PASTESMARTVIEWS"),
                        null,
                        Loc.translate("users.tt.PASTESMARTVIEWS"),
                        sAcPasteSmartViews)
        );
        iActions.get(sAcPasteSmartViews).setEnabled(false);

		iActions.put(sAcCopyViewPrefs,
				new UserAction(
						Loc.translate("users.ac.COPYVIEWPREFS"),
						null,
						Loc.translate("users.tt.COPYVIEWPREFS"),
						sAcCopyViewPrefs)
		);
		// Copying view preferences stays off until enableActions(true) runs for an admin with one
		// user selected.
		iActions.get(sAcCopyViewPrefs).setEnabled(false);
        iActions.put(sAcPasteViewPrefs,
                new UserAction(
                        Loc.translate("users.ac.PASTEVIEWPREFS"),
                        null,
                        Loc.translate("users.tt.PASTEVIEWPREFS"),
                        sAcPasteViewPrefs)
        );
        iActions.get(sAcPasteViewPrefs).setEnabled(false);
		iActions.put(sAcCopyRoles,
				new UserAction(
						Loc.translate("users.ac.COPYROLES"),
						null,
						Loc.translate("users.tt.COPYROLES"),
						sAcCopyRoles)
		);
		iActions.get(sAcCopyRoles).setEnabled(false);
		iActions.put(sAcPasteRoles,
				new UserAction(
						Loc.translate("users.ac.PASTEROLES"),
						null,
						Loc.translate("users.tt.PASTEROLES"),
						sAcPasteRoles)
		);
		iActions.get(sAcPasteRoles).setEnabled(false);
        iActions.put(sAcCopyRedAlerts,
                new UserAction(
                        Loc.translate("Users.RedAlert.Copy"),
                        null,
                        Loc.translate("Users.RedAlert.Copy.ToolTip"),
                        sAcCopyRedAlerts)
        );
        iActions.get(sAcCopyRedAlerts).setEnabled(false);
        iActions.put(sAcPasteRedAlerts,
                new UserAction(
                        Loc.translate("Users.RedAlert.Paste"),
                        null,
                        Loc.translate("Users.RedAlert.Paste.ToolTip"),
                        sAcPasteRedAlerts)
        );
        iActions.get(sAcPasteRedAlerts).setEnabled(false);
		iActions.put(sAcAddRole,
				new UserAction(
						Loc.translate("users.ac.ADDROLE"),
						BG_TImageIcon.LoadImageFor("role_new_button"),
						Loc.translate("users.actt.ADDROLE"),
						sAcAddRole)
		);
		// Role creation and removal follow admin rights directly, so non-admins see them disabled
		// from the start.
		iActions.get(sAcAddRole).setEnabled(iModel.AmIAdmin());
		iActions.put(sAcRemRole,
				new UserAction(
						Loc.translate("users.ac.DEL"),
						BG_TImageIcon.LoadImageFor("delete_button"),
						Loc.translate("users.actt.REMROLE"),
						sAcRemRole)
		);
		iActions.get(sAcRemRole).setEnabled(iModel.AmIAdmin());

		iActions.put(sAcRefresh,
				new UserAction(
						Loc.translate("p.m.REFRESH"),
						null,
						null,
						sAcRefresh)
		);

        // Generic delete and properties commands take their name and tooltip from the user
        // actions, matching the users view shown first.
        iDeleteAction = new BG_TCommandAction(sAcDelete, null);
        iDeleteAction.putValue(Action.NAME, iActions.get(sAcRemUser).getValue(Action.NAME));
        iDeleteAction.putValue(Action.SHORT_DESCRIPTION, iActions.get(sAcRemUser).getValue(Action.SHORT_DESCRIPTION));
		iActions.put(sAcDelete, iDeleteAction);

        iPropertiesAction = new BG_TCommandAction(sAcProp, null);
		iPropertiesAction.putValue(Action.NAME, iActions.get(sAcUserProp).getValue(Action.NAME));
		iPropertiesAction.putValue(Action.SHORT_DESCRIPTION, iActions.get(sAcUserProp).getValue(Action.SHORT_DESCRIPTION));
        iActions.put(sAcProp, iPropertiesAction);

		enableActions(false);
	}

	/**
	 * Called each time the plugin becomes visible; requires getPanel to have run. It hands the
	 * owning window to the generic actions and reloads all tables from the model.
	 */
	public void show()
    {
        Window wnd = SwingUtilities.getWindowAncestor(iPanel);
        // getWindowAncestor is null while the panel is not yet inside a window; the command
        // actions then keep their previous window.
        if (wnd != null)
        {
        	iDeleteAction.setWindow(wnd);
            iPropertiesAction.setWindow(wnd);
        }

        iUsersTable.refresh();
		iUARTable.refresh();
		iRolesTable.refresh();
		iRoleUsersTable.refresh();
		refreshRoleSelectionTable();

		// When the handler reports state 1, the logged-in user is selected and scrolled into view,
		// and the second tab is chosen if the tabbed pane has one.
		if (pluginHandler.getUsersPluginState() == 1)
		{
			if (iTabbedPane.getTabCount() > 1) iTabbedPane.setSelectedIndex(1);
			iUsersTable.SetSelectedUser(PL_TFrameContext.GetUser());
			iUsersTable.scrollRectToVisible(iUsersTable.getCellRect(iUsersTable.getSelectedRow(), 0, true));
		}
    }

    public void hide()
    {
        
    }

    public void destroy()
    {
        // Releases the window links given in show. It then reports changed settings to the handler
        // only when the view preferences panel flags them, for example after an admin pasted view
        // preferences onto themself.
        iDeleteAction.dispose();
        iPropertiesAction.dispose();

		// store setttings
		if (iViewPreferencesPanel.areMyPluginSettingsChanged())
		{
			pluginHandler.firePluginSettingsChanged();
		}
    }

    /**
     * Builds fresh File, Edit and View menus on every call. The items are bound to the shared
     * action objects, so their enabled state follows enableActions and the handlers.
     */
    public JMenu[] getToolMenus()
    {
        JMenu[] result = new JMenu[3];
        // insert menus here

		// File menu
		JMenu m;
		JMenuItem mi;

		m = new JMenu(Loc.translate("users.m.file"));
		//-------------
		mi = m.add(getAction(sAcNew));
		mi.setIcon(null);
		if (getAction(sAcTodo) != null) m.add(getAction(sAcTodo));
		m.addSeparator();
		// The Delete key accelerator is put on a separate adapter, leaving iDeleteAction itself
		// without one. The File menu item shows no icon, while the toolbar adapter built in
		// getToolbarItems does.
		BG_TActionAdapter action = new BG_TActionAdapter(iDeleteAction, Loc.translate("users.ac.DEL"));
		action.putValue(Action.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		mi = m.add(action);
		mi.setIcon(null);
		m.addSeparator();
        action = new BG_TActionAdapter(iPropertiesAction, Loc.translate("users.ac.PROP"));
		action.putValue(Action.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		m.add(action);

		result[0] = m;

		//---------------------
		// Edit menu
		m = new JMenu(Loc.translate("users.m.edit"));
		//-------------
		m.add(getAction(sAcCopyRoles));
		m.add(getAction(sAcPasteRoles));
		m.addSeparator();
		m.add(getAction(sAcCopyFavs));
		m.add(getAction(sAcPasteFavs));
        m.addSeparator();
        m.add(getAction(sAcCopySmartViews));
        m.add(getAction(sAcPasteSmartViews));

		m.addSeparator();
		m.add(getAction(sAcCopyViewPrefs));
		m.add(getAction(sAcPasteViewPrefs));
        m.addSeparator();
        m.add(getAction(sAcCopyRedAlerts));
        m.add(getAction(sAcPasteRedAlerts));
		result[1] = m;

		//---------------------
		// View menu
		ButtonGroup group = new ButtonGroup();
		JRadioButtonMenuItem rmi;

		m = new JMenu(Loc.translate("users.m.view"));
		//-------------
		rmi = new JRadioButtonMenuItem(getAction(sAcViewUsers));
		group.add(rmi);
		rmi.setSelected(true);
		m.add(rmi);
		//-------------
		rmi = new JRadioButtonMenuItem(getAction(sAcViewUAR));
		group.add(rmi);
		rmi.setSelected(false);
		m.add(rmi);
		//-------------
		rmi = new JRadioButtonMenuItem(getAction(sAcViewRoles));
		group.add(rmi);
		rmi.setSelected(false);
		m.add(rmi);

		result[2] = m;

        return result;
    }

    /**
     * Builds the items once. The toggle buttons created here are the ones the view branches of
     * UserAction select and deselect, so this must run before any view action fires.
     */
    public Object[] getToolbarItems()
    {
        if (iToolbarItems == null)
	{
            ArrayList<Object> items = new ArrayList<>();

		iViewUsersButton = new BG_TToggleButton(getAction(sAcViewUsers));
		iUserAccesRightsButton = new BG_TToggleButton(getAction(sAcViewUAR));
		iViewRolesButton = new BG_TToggleButton(getAction(sAcViewRoles));

		iViewUsersButton.setSelected(true);
		iUserAccesRightsButton.setSelected(false);
		iViewRolesButton.setSelected(false);
		iViewUsersButton.setFocusable(false);
		iUserAccesRightsButton.setFocusable(false);
		iViewRolesButton.setFocusable(false);

		// These Aqua look-and-feel client properties draw the three toggles as one segmented
		// control with first, middle and last segments; other look-and-feels ignore them.
		iViewUsersButton.putClientProperty("JButton.buttonType", "segmentedTextured");
		iUserAccesRightsButton.putClientProperty("JButton.buttonType", "segmentedTextured");
		iViewRolesButton.putClientProperty("JButton.buttonType", "segmentedTextured");
		iViewUsersButton.putClientProperty("JButton.segmentPosition", "first");
		iUserAccesRightsButton.putClientProperty("JButton.segmentPosition", "middle");
		iViewRolesButton.putClientProperty("JButton.segmentPosition", "last");

		JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		buttons.add(iViewUsersButton);
		buttons.add(iUserAccesRightsButton);
		buttons.add(iViewRolesButton);

		BG_TToolbarItemContainer tc = new BG_TToolbarItemContainer(buttons);
        // Resulting item order: new user, new role, null, delete, null, view buttons, horizontal
        // glue.
        tc.setText(Loc.translate("View"));

        BG_TActionAdapter ac = new BG_TActionAdapter(getAction(sAcAddUser), Loc.translate("users.tbi.NEW_USER"));
        items.add(ac);

        ac = new BG_TActionAdapter(getAction(sAcAddRole), Loc.translate("users.tbi.NEW_ROLE"));
        items.add(ac);

        ac = new BG_TActionAdapter(iDeleteAction, Loc.translate("users.ac.DEL"), BG_TImageIcon.LoadImageFor("delete_button"));

        items.add(null);
		items.add(ac);
		items.add(null);
		items.add(tc);
        items.add(Box.createHorizontalGlue());

        iToolbarItems = new Object[items.size()];
        items.toArray(iToolbarItems);
	}

        return iToolbarItems;
    }

    public javax.swing.Action GetActionForMenuItem(String key)
    {
        return getAction(key);
    }

    public void SetUserPreferences(Object prefs)
    {
        // Anything other than a Hashtable is ignored, leaving the current positions and
        // preferences unchanged.
        if (!(prefs instanceof Hashtable)) return;

		// Copied into a new table, so later puts in GetUserPreferences do not write into the
		// caller's map.
		iPreferences = new Hashtable<>((Hashtable<String, Object>) prefs);
		if (iPreferences.containsKey("UARSplitPos"))
		{
			iUARSplitPos = ((Integer) iPreferences.get("UARSplitPos")).intValue();
			// The splitters are null before getPanel. The value kept in the field is then applied
			// when getPanel creates them.
			if (iUARSplitter != null) iUARSplitter.setPreferredDividerLocation(iUARSplitPos);
		}
		if (iPreferences.containsKey("RoleSelectionSplitPos"))
		{
			iRoleSelectionSplitPos = ((Integer) iPreferences.get("RoleSelectionSplitPos")).intValue();
			if (iRoleSelectionSplitter != null) iRoleSelectionSplitter.setPreferredDividerLocation(iRoleSelectionSplitPos);
		}
		if (iPreferences.containsKey("RoleSplitPos"))
		{
			iRoleSplitPos = ((Integer) iPreferences.get("RoleSplitPos")).intValue();
			if (iRoleSplitter != null) iRoleSplitter.setPreferredDividerLocation(iRoleSplitPos);
		}
	}

    public Object GetUserPreferences()
    {
		// A splitter missing a top or bottom component is one of the empty placeholders from
		// getPanel, which has never been shown. Its stored field value is saved instead of its own
		// location; for example, before the UAR view is first opened, UARSplitPos saves as 120.
		if (iUARSplitter.getTopComponent() != null && iUARSplitter.getBottomComponent() != null)
		{
			iPreferences.put("UARSplitPos", Integer.valueOf(iUARSplitter.getPreferredDividerLocation()));
		}
		else {
			iPreferences.put("UARSplitPos", Integer.valueOf(iUARSplitPos));
		}

		if (iRoleSelectionSplitter.getTopComponent() != null && iRoleSelectionSplitter.getBottomComponent() != null)
		{
			iPreferences.put("RoleSelectionSplitPos", Integer.valueOf(iRoleSelectionSplitter.getPreferredDividerLocation()));
		}
		else {
			iPreferences.put("RoleSelectionSplitPos", Integer.valueOf(iRoleSelectionSplitPos));
		}

		if (iRoleSplitter.getTopComponent() != null && iRoleSplitter.getBottomComponent() != null)
		{
			iPreferences.put("RoleSplitPos", Integer.valueOf(iRoleSplitter.getPreferredDividerLocation()));
		}
		else {
			iPreferences.put("RoleSplitPos", Integer.valueOf(iRoleSplitPos));
		}

        return iPreferences;
    }

	/**
	 * This method initializes iPanel.
	 *
	 * @return javax.swing.JPanel
	 */
	public JPanel getPanel() {
		if (iPanel == null) {

			iTabbedPane = new JTabbedPane();
			// Users table
			iUsersTable = new PL_TUsersTable(iModel);
			// General Access rights table
			iUARTable = new PL_TUARTable(iModel);
			// Role table
			iRolesTable = new PL_TRolesTable(new PL_TRolesTableModel(iModel));
			iRoleUsersTable = new PL_TRoleUsersTable(iModel);

			// F5 fires while focus is anywhere inside the table; this Refresher reloads only the
			// users table, not the UAR table itself.
			iUARTable.registerKeyboardAction(new Refresher(),
					   KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
					   JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

			// Empty placeholder splitters. They let GetUserPreferences and the view actions read
			// divider locations before the UAR or roles view has been built for the first time.
			iUARSplitter = createSplitPane();
			iUARSplitter.setPreferredDividerLocation(iUARSplitPos);

			// Register F5 on the users table too
			iUsersTable.registerKeyboardAction(new Refresher(),
											   KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
											   JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			// The users table gets two mouse listeners: MouseHandler opens properties on a double
			// click, and iML, added below, shows the popup menu.
			iUsersTable.addMouseListener(new MouseHandler());

			// The same sAcDelete and sAcProp keys resolve to the user actions on this table and to
			// the role actions on the roles table, so each table acts on its own kind of
			// selection.
			iUsersTable.getActionMap().put(PL_TUsersPlugin.sAcDelete, getAction(PL_TUsersPlugin.sAcRemUser));
			iUsersTable.getActionMap().put(PL_TUsersPlugin.sAcProp,   getAction(PL_TUsersPlugin.sAcUserProp));

			//
			// Build the main layout
			//
			iPanel = new JPanel(new BorderLayout());
			iPanel.setBorder(BorderFactory.createEmptyBorder());
			// Installing popup listener on tables
			iUsersTable.addMouseListener(iML);

			// These panels are not placed in any view built here. They are driven through setUser,
			// and they take the UAR table's background for their toggle area.
			iViewPreferencesPanel = new PL_TViewPreferencesPanel(iModel, pluginHandler);
			iViewPreferencesPanel.setBorder(BorderFactory.createEmptyBorder(7, 13, 13, 13));
			iViewPreferencesPanel.setTogglesPanelBackground(iUARTable.getBackground());
            iRedAlertPanel = new PL_TUsersRedAlertPanel();
            iRedAlertPanel.setBorder(BorderFactory.createEmptyBorder(7, 13, 13, 13));
            iRedAlertPanel.setTogglesPanelBackground(iUARTable.getBackground());
			iRolesTable.setFillsViewportHeight(true);
			iRolesTable.getActionMap().put(PL_TUsersPlugin.sAcDelete, getAction(PL_TUsersPlugin.sAcRemRole));
			iRolesTable.getActionMap().put(PL_TUsersPlugin.sAcProp,   getAction(PL_TUsersPlugin.sAcRoleProp));
			iRolesTable.addMouseListener(new MouseHandler());
			// The roles table uses Swing's component popup menu, whereas the users table's popup
			// comes from PopupHandler, which also adjusts the selection first.
			iRolesTable.setComponentPopupMenu(getRolesPopupMenu());

			iRoleSelectionTableModel = new PL_TRoleSelectionTableModel();
			iRoleSelectionTable = new PL_TRoleSelectionTable(iRoleSelectionTableModel);

			iRoleSelectionSplitter = createSplitPane();
			iRoleSelectionSplitter.setPreferredDividerLocation(iRoleSelectionSplitPos);

			iRoleSplitter = createSplitPane();
			iRoleSplitter.setPreferredDividerLocation(iRoleSplitPos);
			
			// Must come last: buildUserView removes and re-adds components of iPanel and reads the
			// users table status, so both must already exist.
			buildUserView();
		}
		return iPanel;
	}

	@Override
	public boolean usePanelBorder()
    {
		// NO boder for panel.
	    return false;
    }
	
	@Override
	public boolean useNativeToolbar()
	{
		return true;
	}

	@Override
	public boolean useStatusBar()
	{
		return true;
	}

	//////////////////////////////////////////////////////////////////////////
	// User processing code																	//
	//////////////////////////////////////////////////////////////////////////
	private void buildUserView()
	{

		// The users view shows only the users table, with row selection enabled. Its selection
		// drives setUser, and the status bar follows the users table.
		iPanel.removeAll();

		// UAR table settings
		iUARTable.ShowCheckBoxColumn(true);
		// The UAR handler is detached here, so UAR selection no longer touches the users table
		// while this view is active.
		iUARTable.getSelectionModel().removeListSelectionListener(iUARSelectionHandler);
		iUARTable.setRowSelectionAllowed(false);

		// User table Settings
		iUsersTable.ShowCheckBoxColumn(false);
		// Remove before add, so rebuilding this view repeatedly never registers the handler twice.
		iUsersTable.getSelectionModel().removeListSelectionListener(iUsersSelectionHandler);
		iUsersTable.getSelectionModel().addListSelectionListener(iUsersSelectionHandler);
		iUsersTable.setRowSelectionAllowed(true);
		iUsersTable.setVisible(true);
		iUsersTable.removePropertyChangeListener("status", iStatusChangedHandler);
		iUsersTable.addPropertyChangeListener("status", iStatusChangedHandler);

		// Listeners that belong to the other views are detached. The role selection listener in
		// particular must stay off here, because it writes grants to the server.
		iRolesTable.removePropertyChangeListener("status", iStatusChangedHandler);
		iRoleSelectionTableModel.removeTableModelListener(iRoleSelectionChangeHandler);

		JScrollPane uscroll = new BG_TScrollPane(iUsersTable);
        uscroll.getViewport().setBackground(iUsersTable.getBackground());
		uscroll.setBorder(BorderFactory.createEmptyBorder());
		// Preferred viewport of 100 pixels wide by four row heights, giving the scroll pane a
		// small minimum before the BorderLayout stretches it.
		uscroll.getViewport().setPreferredSize(new Dimension(100, 4 * iUsersTable.getRowHeight()));
		iPanel.add(uscroll, BorderLayout.CENTER);

		// Shows the table's current status at once instead of waiting for its next "status"
		// property change.
		setStatus(iUsersTable.getStatus());

		// After removeAll and add on a container already showing, validate redoes the layout and
		// repaint clears what was drawn before.
		iPanel.validate();
		iPanel.repaint();
	}

	/**
	 * The UAR view stacks the UAR table over the users table, with the role selection table below
	 * both. Picking one UAR filters the users and marks its roles, and toggling a role check
	 * writes the grant to the server.
	 */
	private void buildUARView()
	{
		iPanel.removeAll();

		iUARTable.ShowCheckBoxColumn(false);
		iUARTable.getSelectionModel().removeListSelectionListener(iUARSelectionHandler);
		iUARTable.getSelectionModel().addListSelectionListener(iUARSelectionHandler);
		// Single selection, because AccessRightSelectedHandler acts only when exactly one UAR row
		// is selected.
		iUARTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		iUARTable.setRowSelectionAllowed(true);

		// In this view the users table shows a check column instead of row selection, and
		// SetUAR(null) clears any UAR it showed before.
		iUsersTable.ShowCheckBoxColumn(true);
		iUsersTable.setRowSelectionAllowed(false);
		iUsersTable.getSelectionModel().removeListSelectionListener(iUsersSelectionHandler);

		iUsersTable.removePropertyChangeListener("status", iStatusChangedHandler);
		iUsersTable.SetUAR(null);

		iRolesTable.removePropertyChangeListener("status", iStatusChangedHandler);
		iRoleSelectionTableModel.removeTableModelListener(iRoleSelectionChangeHandler);
		// Attached only in this view, so role check edits reach the server only while the UAR view
		// is shown.
		iRoleSelectionTableModel.addTableModelListener(iRoleSelectionChangeHandler);

		JScrollPane uscroll = new BG_TScrollPane(iUsersTable);
		uscroll.setBorder(BorderFactory.createEmptyBorder());
        uscroll.getViewport().setBackground(iUsersTable.getBackground());
        uscroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		JScrollPane uarscroll = new BG_TScrollPane(iUARTable);
		uarscroll.setBorder(BorderFactory.createEmptyBorder());
        uarscroll.getViewport().setBackground(iUsersTable.getBackground());

        JScrollPane roleSelectionScroll = new BG_TScrollPane(iRoleSelectionTable);
        roleSelectionScroll.setBorder(BorderFactory.createEmptyBorder());
        roleSelectionScroll.getViewport().setBackground(iRoleSelectionTable.getBackground());
        roleSelectionScroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

        JPanel scrollPanel = new JPanel(new GridBagLayout());

        // On macOS the scroll panes are added without a title strip. Other platforms get a
        // labelled title bar and a top divider border.
        if (BG_TSystem.MAC_OS_X)
        {
        	GridBagConstraints constraints = new GridBagConstraints();
        	constraints.anchor = GridBagConstraints.WEST;
        	constraints.weightx = 1.0;
        	constraints.weighty = 1.0;
        	constraints.fill = GridBagConstraints.BOTH;
            scrollPanel.add(uscroll, constraints);
        }
        else
        {
        	JPanel title = new JPanel();
        	title.setLayout(new BoxLayout(title, BoxLayout.X_AXIS));
        	title.setBorder(BG_TTheme.createTitleBorder());
        	title.add(Box.createHorizontalStrut(5));
        	title.add(new JLabel(Loc.translate("users.user")));

        	GridBagConstraints gc = new GridBagConstraints();
        	gc.gridx = 0;
        	gc.gridy = 0;
        	gc.weightx = 1.0;
        	gc.fill = GridBagConstraints.HORIZONTAL;
        	scrollPanel.add(title, gc);
        	gc.gridy++;
        	gc.weighty = 1.0;
        	gc.fill = GridBagConstraints.BOTH;
            scrollPanel.add(uscroll, gc);

        	scrollPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.TOP));
        }

        JPanel roleSelectionPanel = new JPanel(new BorderLayout());

        if (BG_TSystem.MAC_OS_X)
        {
        	roleSelectionPanel.add(roleSelectionScroll, BorderLayout.CENTER);
        }
        else
        {
        	JPanel title = new JPanel();
        	title.setLayout(new BoxLayout(title, BoxLayout.X_AXIS));
        	title.setBorder(BG_TTheme.createTitleBorder());
        	title.add(Box.createHorizontalStrut(5));
        	title.add(new JLabel(Loc.translate("users.tab.roles")));
        	roleSelectionPanel.add(title, BorderLayout.NORTH);

            roleSelectionPanel.add(roleSelectionScroll, BorderLayout.CENTER);
        	roleSelectionPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.TOP));
        }

		// New splitters are built on every entry into this view and placed at the positions saved
		// when the view was last left. The UAR splitter is nested as the top half of the role
		// selection splitter.
		iUARSplitter = createSplitPane();
		iUARSplitter.setTopComponent(uarscroll);
        iUARSplitter.setBottomComponent(scrollPanel);
        iUARSplitter.setPreferredDividerLocation(iUARSplitPos);

		iRoleSelectionSplitter = createSplitPane();
		iRoleSelectionSplitter.setTopComponent(iUARSplitter);
        iRoleSelectionSplitter.setBottomComponent(roleSelectionPanel);
        iRoleSelectionSplitter.setPreferredDividerLocation(iRoleSelectionSplitPos);

		iPanel.add(BorderLayout.CENTER, iRoleSelectionSplitter);

		// visible/invisible role pane
		iUsersTable.setVisible(iUARTable.getSelectedRowCount() > 0 ? true : false);
        iRoleSelectionTable.setVisible(iUARTable.getSelectedRowCount() > 0 ? true : false);

		// This view has no table status to show, so the status bar is blanked.
		setStatus("");

		iPanel.validate();
		iPanel.repaint();
	}

	/**
	 * The roles view shows the roles table above the users of the selected role.
	 * RoleSelectedHandler feeds that lower table, and the status bar follows the roles table.
	 */
	private void buildRolesView()
	{
		iPanel.removeAll();

		iUsersTable.removePropertyChangeListener("status", iStatusChangedHandler);

		iRolesTable.removePropertyChangeListener("status", iStatusChangedHandler);
		iRolesTable.addPropertyChangeListener("status", iStatusChangedHandler);
		//
		iRolesTable.getSelectionModel().removeListSelectionListener(iRolesSelectionHandler);
		iRolesTable.getSelectionModel().addListSelectionListener(iRolesSelectionHandler);
		//
		iRoleUsersTable.ShowCheckBoxColumn(true);
		iRoleUsersTable.setRowSelectionAllowed(false);
		// Cleared here and set again by RoleSelectedHandler once exactly one role is selected.
		iRoleUsersTable.setRole(null);

        // Role selection edits must not reach the server from this view, so their listener is
        // detached.
        iRoleSelectionTableModel.removeTableModelListener(iRoleSelectionChangeHandler);

		JScrollPane rscroll = new BG_TScrollPane(iRolesTable);
		rscroll.setBorder(BorderFactory.createEmptyBorder());

		JScrollPane ruscroll = new BG_TScrollPane(iRoleUsersTable);
		ruscroll.setBorder(BorderFactory.createEmptyBorder());
        ruscroll.getViewport().setBackground(iRoleUsersTable.getBackground());
        ruscroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		JPanel scrollPanel = new JPanel(new BorderLayout());

        if (BG_TSystem.MAC_OS_X)
        {
        	scrollPanel.add(ruscroll, BorderLayout.CENTER);
        }
        else
        {
        	JPanel title = new JPanel();
        	title.setLayout(new BoxLayout(title, BoxLayout.X_AXIS));
        	title.setBorder(BG_TTheme.createTitleBorder());
        	title.add(Box.createHorizontalStrut(5));
        	title.add(new JLabel(Loc.translate("users.user")));
            scrollPanel.add(title, BorderLayout.NORTH);
            scrollPanel.add(ruscroll, BorderLayout.CENTER);
        	scrollPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.TOP));
        }

		iRoleSplitter = createSplitPane();
		iRoleSplitter.setTopComponent(rscroll);
		iRoleSplitter.setBottomComponent(scrollPanel);
		iRoleSplitter.setPreferredDividerLocation(iRoleSplitPos);

		iPanel.add(iRoleSplitter, BorderLayout.CENTER);

		// Visibility of roles users pane
		iRoleUsersTable.setVisible(iRolesTable.getSelectedRowCount() > 0 ? true : false);

		setStatus(iRolesTable.getStatus());

		iPanel.validate();
		iPanel.repaint();
	}

	private Action getAction(String name)
	{
		return iActions.get(name);
	}
	
	/**
	 * Sets the enabled state of the user actions. state is true when exactly one user is selected,
	 * via setUser or UserSelectedHandler, and false for none or several. Copy-source fields and
	 * admin rights then narrow the result. The copy and paste roles actions are recomputed first
	 * from scratch on every call.
	 */
	private void enableActions(boolean state)
	{
		if(!iModel.AmIAdmin()){
			getAction(sAcPasteFavs).setEnabled(false);
            getAction(sAcPasteSmartViews).setEnabled(false);
		}

		getAction(sAcCopyRoles).setEnabled(false);
		Action a = getAction(sAcPasteRoles);
		a.setEnabled(false);

		if (iUsersTable != null)
		{
			// Paste roles is enabled when a roles source exists and at least one selected user is
			// not an admin. For example, a selection of one admin and one ordinary user enables
			// it, while a selection of admins only leaves it off. The paste itself skips the admin
			// targets.
			ArrayList<Hashtable<String, Object>> al = iUsersTable.GetSelectedUsers();

			if (al != null && al.size() > 0) {
				boolean allAdmins = true;
				for (int i = 0; i < al.size(); i++)
				{
					Hashtable<String, Object> l = al.get(i);
					if (!((String)l.get("Admin")).equals(PL_TModel.sAdmin)) {
						allAdmins = false;
						break;
					}
				}
				if (!allAdmins && iCopyRolesFrom != null) a.setEnabled(true);
			}
		}

		// Single-selection case. Admins get the add, remove and copy actions, but copy roles only
		// when the selected user is not an admin. Each paste is enabled only when its source is
		// recorded.
		if (state)
		{
			if (iModel.AmIAdmin())
			{
				getAction(sAcRemUser).setEnabled(state);
				getAction(sAcAddUser).setEnabled(state);
				getAction(sAcCopyViewPrefs).setEnabled(state);
                getAction(sAcCopyRedAlerts).setEnabled(state);
				getAction(sAcAddRole).setEnabled(state);
				if (iUsersTable != null)
				{
					ArrayList<Hashtable<String, Object>> al = iUsersTable.GetSelectedUsers();
					if (al != null && al.size() == 1)
						if (!((String)al.get(0).get("Admin")).equals(PL_TModel.sAdmin)) getAction(sAcCopyRoles).setEnabled(state);
				}
                a = getAction(sAcPasteFavs);
                a.setEnabled(state && iCopyFavoritesFrom != null);
                a = getAction(sAcPasteSmartViews);
                a.setEnabled(state && iCopySmartViewsFrom != null);
				a = getAction(sAcPasteViewPrefs);
				a.setEnabled(state && iCopyViewPreferencesFrom != null);
                a = getAction(sAcPasteRedAlerts);
                a.setEnabled(state && iCopyRedAlertsFrom != null);
			}
			else {
				if (iCopyFavoritesFrom != null)
				{
					BG_TUserInfo user = PL_TFrameContext.GetUser();
					ArrayList<Hashtable<String, Object>> al = iUsersTable.GetSelectedUsers();
					if (al != null && al.size() == 1)
					{
						Hashtable<String, Object> h = al.get(0);
						BG_TUserInfo targetUser = (BG_TUserInfo)h.get("Info");

						// You can only give yourself the privilege of copying your own favs
						if (user.GetUserId().equals(targetUser.GetUserId()))
							getAction(sAcPasteFavs).setEnabled(state);
					}
				}
                if (iCopySmartViewsFrom != null)
                {
                    BG_TUserInfo user = PL_TFrameContext.GetUser();
                    ArrayList<Hashtable<String, Object>> al = iUsersTable.GetSelectedUsers();
                    if (al != null && al.size() == 1)
                    {
                        Hashtable<String, Object> h = al.get(0);
                        BG_TUserInfo targetUser = (BG_TUserInfo)h.get("Info");

                        // You can only give yourself the privilege of copying your own smart views
                        if (user.GetUserId().equals(targetUser.GetUserId()))
                            getAction(sAcPasteSmartViews).setEnabled(state);
                    }
                }
            }
		}
		else
		{
			// Admin with zero or several users selected: removal needs at least one user, and each
			// paste needs at least one target plus a recorded source, so pasting to several users
			// at once is possible.
			if (iModel.AmIAdmin() && iUsersTable != null)
			{
				// More then 1
				int selectedCount = iUsersTable.getSelectedRowCount();
				// Admin can delete whomever she wants
				getAction(sAcRemUser).setEnabled(selectedCount > 0);
				getAction(sAcPasteFavs).setEnabled(selectedCount > 0 && iCopyFavoritesFrom != null);
                getAction(sAcPasteSmartViews).setEnabled(selectedCount > 0 && iCopySmartViewsFrom != null);
				getAction(sAcPasteViewPrefs).setEnabled(selectedCount > 0 && iCopyViewPreferencesFrom != null);
                getAction(sAcPasteRedAlerts).setEnabled(selectedCount > 0 && iCopyRedAlertsFrom != null);
            }
			else {
				getAction(sAcRemUser).setEnabled(state);
				getAction(sAcPasteFavs).setEnabled(state);
                getAction(sAcPasteSmartViews).setEnabled(state);
				getAction(sAcPasteViewPrefs).setEnabled(state);
                getAction(sAcPasteRedAlerts).setEnabled(state);
            }
            // These copy actions need exactly one source user, so they go off whenever the
            // selection is not single.
            getAction(sAcCopyViewPrefs).setEnabled(state);
            getAction(sAcCopyRedAlerts).setEnabled(state);
        }

		a = getAction(sAcTodo);

		if (a != null) a.setEnabled(state);
		getAction(sAcUserProp).setEnabled(state);
		getAction(sAcCopyFavs).setEnabled(state);
        getAction(sAcCopySmartViews).setEnabled(state);
	}

	/**
	 * Pushes one selected user, or null for none, into the UAR table and both preference panels,
	 * then refreshes action states. The "Admin" entry is compared with PL_TModel.sAdmin to decide
	 * admin status.
	 */
	private void setUser(Hashtable<String, Object> userInfo)
	{
		boolean isAdmin = false;
		boolean hasRoles = false;
		BG_TUserInfo info = null;

		if (userInfo != null)
		{
			isAdmin = ((String)userInfo.get("Admin")).equals(PL_TModel.sAdmin);
			info = (BG_TUserInfo)userInfo.get("Info");

			// hasRoles is true when the model reports at least one granted role. If reading the
			// roles fails, the error is printed and hasRoles stays false, so the panels still
			// update.
			try {
				Collection<String> c = iModel.getGrantedRoles(info);
				hasRoles = !c.isEmpty();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		iUARTable.SetUser(info, isAdmin, hasRoles);
		//
        iViewPreferencesPanel.setUser(info, isAdmin, PL_TFrameContext.GetUser(), iModel.AmIAdmin());
        iRedAlertPanel.setUser(info, isAdmin, PL_TFrameContext.GetUser(), iModel.AmIAdmin());

		if(userInfo == null)
			enableActions(false);
		else
			enableActions(true);
	}

	//////////////////////////////////////////////////////////////////////////
	// Utilities code																			//
	//////////////////////////////////////////////////////////////////////////
    private BG_TSplitPane createSplitPane()
    {
        // Vertical splitter with continuous layout that keeps its divider location. It uses a
        // gradient UI on macOS, a zero-width UI on the Windows 7 look, and the default UI
        // elsewhere.
        BG_TSplitPane splitter = new BG_TSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitter.setOpaque(false);
		splitter.setContinuousLayout(true);
		splitter.setPreserveDividerLocation(true);
        if (BG_TSystem.MAC_OS_X)
        {
        	splitter.setUI(new BG_TGradientSplitPaneUI());
        	splitter.setBorder(BorderFactory.createEmptyBorder());
        }
        else if (BG_TSystem.useWindows7LookAndFeel())
		{
			splitter.setUI(new BG_TZeroWidthSplitPaneUI());
        	splitter.setBorder(BorderFactory.createEmptyBorder());
		}
        return splitter;
    }

	/**
	 * Builds two parallel arrays over every role in the model, with each flag true when the
	 * selected UAR grants that role. For example, roles [A, B, C] with the UAR granted to {B} give
	 * [false, true, false]; with no UAR selected, every flag is false.
	 */
	private void refreshRoleSelectionTable()
	{
		try
		{
			Collection<PL_TRole> c = iModel.getRoles();
			boolean[] selected = new boolean[c.size()];
			PL_TRole[] allRoles = c.toArray(new PL_TRole[c.size()]);

			Hashtable<String, Object> h = iUARTable.GetSelectedUAR();
			if (h != null)
			{
        	    Collection<String> c1 = iModel.getGrantedRoles((String)h.get("UAR"));
				for (int i = 0; i < allRoles.length; i++)
				{
					selected[i] = c1.contains(allRoles[i].getName());
				}
			}
			iRoleSelectionTableModel.setRoleSelection(allRoles, selected);
		} catch (Exception e)
		{
			e.printStackTrace();
			// On any failure the table is emptied, so it never shows check marks that disagree
			// with the model.
			iRoleSelectionTableModel.setRoleSelection(new PL_TRole[0], new boolean[0]);
		}
	}

	/**
	 * Built once on first use. The add and remove items drop their icons, while the properties
	 * item keeps the action as is.
	 */
	private JPopupMenu getRolesPopupMenu()
	{
		if (iRolesPopupMenu == null)
		{
			iRolesPopupMenu = new JPopupMenu();

            JMenuItem mi = iRolesPopupMenu.add(getAction(PL_TUsersPlugin.sAcAddRole));
			mi.setIcon(null);
			mi = iRolesPopupMenu.add(getAction(PL_TUsersPlugin.sAcRemRole));
			mi.setIcon(null);
			iRolesPopupMenu.add(getAction(PL_TUsersPlugin.sAcRoleProp));
		}

		return iRolesPopupMenu;
	}

	/**
	 * Reloads all four tables and re-derives the role check marks. This is the sAcRefresh command,
	 * unlike F5, which reloads only the users table.
	 */
	private void refresh()
	{
		iUsersTable.refresh();
		iUARTable.refresh();
		iRolesTable.refresh();
		iRoleUsersTable.refresh();
		refreshRoleSelectionTable();
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Private classez																			//
	//////////////////////////////////////////////////////////////////////////
	/**
	   Mouse listener
	 */
	private class MouseHandler extends MouseAdapter
	{
		public MouseHandler() {
			super();
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			// Only a left double click counts. It builds an ActionEvent carrying the properties
			// command, so UserAction's dispatch reaches the properties branch for the user or role
			// table that was clicked.
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
			{
				if (e.getSource() == iUsersTable)
				{
					ActionEvent ae = new ActionEvent(e.getSource(),
						ActionEvent.ACTION_PERFORMED, PL_TUsersPlugin.sAcUserProp);
					getAction(PL_TUsersPlugin.sAcUserProp).actionPerformed(ae);
				}
				else if (e.getSource() == iRolesTable)
				{
					ActionEvent ae = new ActionEvent(e.getSource(),
						ActionEvent.ACTION_PERFORMED, PL_TUsersPlugin.sAcRoleProp);
					getAction(PL_TUsersPlugin.sAcRoleProp).actionPerformed(ae);
				}
			}
		}
	} // MouseHandler

	/**
	 * Shows the user popup menu. Both press and release are checked because platforms differ on
	 * which of them is the popup trigger.
	 */
	private class PopupHandler extends MouseAdapter
	{
		public PopupHandler() { }

		@Override
		public void mouseReleased(MouseEvent e)
		{
			if (e.isPopupTrigger()) DoPopup(e);
		}
		@Override
		public void mousePressed(MouseEvent e)
		{
			if (e.isPopupTrigger()) DoPopup(e);
		}

		private void DoPopup(MouseEvent e)
		{
			// The menu is built on the first popup and reused. It is bound to the shared actions,
			// so their current enabled state shows in it.
			if(iPMenu == null){

				iPMenu = new JPopupMenu();

                JMenuItem mi = iPMenu.add(
                    getAction(PL_TUsersPlugin.sAcAddUser));
                mi.setIcon(null);
				if (getAction(PL_TUsersPlugin.sAcTodo) != null) {
					iPMenu.add(getAction(PL_TUsersPlugin.sAcTodo));
				}
				iPMenu.addSeparator();
				mi = iPMenu.add(getAction(PL_TUsersPlugin.sAcRemUser));
				mi.setIcon(null);
				iPMenu.addSeparator();

				iPMenu.add(getAction(PL_TUsersPlugin.sAcCopyRoles));
				iPMenu.add(getAction(PL_TUsersPlugin.sAcPasteRoles));
				iPMenu.addSeparator();

				iPMenu.add(getAction(PL_TUsersPlugin.sAcCopyFavs));
				iPMenu.add(getAction(PL_TUsersPlugin.sAcPasteFavs));
                iPMenu.addSeparator();

                iPMenu.add(getAction(PL_TUsersPlugin.sAcCopySmartViews));
                iPMenu.add(getAction(PL_TUsersPlugin.sAcPasteSmartViews));
				iPMenu.addSeparator();

				iPMenu.add(getAction(PL_TUsersPlugin.sAcCopyViewPrefs));
				iPMenu.add(getAction(PL_TUsersPlugin.sAcPasteViewPrefs));
                iPMenu.addSeparator();

                iPMenu.add(getAction(PL_TUsersPlugin.sAcCopyRedAlerts));
                iPMenu.add(getAction(PL_TUsersPlugin.sAcPasteRedAlerts));
                iPMenu.addSeparator();

                iPMenu.add(getAction(PL_TUsersPlugin.sAcUserProp));
			}

			// Checking if the selection contains te right user
			// if not select user
			int rowNr = iUsersTable.rowAtPoint(new java.awt.Point(e.getX(), e.getY()));
			int rowSelected = 0;
			int[] selRows = iUsersTable.getSelectedRows();

			for (int i = 0; i < selRows.length; i++)
				if (selRows[i] == rowNr)
					rowSelected = 1;

			if (0 == rowSelected)
			{
				try
				{
					iUsersTable.setRowSelectionInterval(rowNr, rowNr);
				} catch (Exception ex) {}
			}

			iPMenu.show((Component) e.getSource(), e.getX(), e.getY());
		}
	} // PopupHandler


	//////////////////////////////////////////////////////////////////////////
	// inner class																						//
	//////////////////////////////////////////////////////////////////////////
	/**
	 * User selection ( personell ) handler.
	 */
	private class UserSelectedHandler implements ListSelectionListener {

		/**
		 * Ignores events while the selection is still adjusting. In the users view, exactly one
		 * selected row goes to setUser and anything else clears it. Other views only recompute
		 * action states, since there the users table is not the driver.
		 */
		public void valueChanged(ListSelectionEvent e)
		{
			if (e.getValueIsAdjusting()) return;

			if (e.getSource() == iUsersTable.getSelectionModel())
			{
				if (iView.equals(sAcViewUsers))
				{
					if (iUsersTable.getSelectedRows().length != 1)
					{
						setUser(null);
					}
					else {
						Hashtable<String, Object> l = iUsersTable.GetSelectedUser();
						setUser(l);
					}
				}
				else // other views
				{
					if (iUsersTable.getSelectedRows().length == 1)
					{
						enableActions(true);
					}
					else {
						enableActions(false);
					}
				}
			}
		}
	} // UserSelectedHandler

	/**
	 * Refresher implementation.
	 */
	private class Refresher implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Turns the busy indicator on around a reload of the users table alone.
			BGUtilities.setGlobalBusyOn(iUsersTable);
			iUsersTable.refresh();
			BGUtilities.setGlobalBusyOff(iUsersTable);
		}
	}

	// Inner classes
	private class RoleSelectedHandler implements ListSelectionListener {

		/**
		 * Remove role needs admin rights and at least one selected role, while properties needs
		 * exactly one. The users pane is shown only for a single role, because setRole takes one
		 * role.
		 */
		public void valueChanged(ListSelectionEvent e)
		{
			if (e.getValueIsAdjusting()) return;
			int i = iRolesTable.getSelectedRowCount();

			if (iModel.AmIAdmin() && i > 0)
				getAction(PL_TUsersPlugin.sAcRemRole).setEnabled(true);
			else
				getAction(PL_TUsersPlugin.sAcRemRole).setEnabled(false);

			if (i == 1)
				getAction(PL_TUsersPlugin.sAcRoleProp).setEnabled(true);
			else
				getAction(PL_TUsersPlugin.sAcRoleProp).setEnabled(false);

			// Users of role pane visibility
			if (i == 1)
			{
				iRoleUsersTable.setRole(iRolesTable.getSelectedRoles()[0]);
				iRoleUsersTable.setVisible(true);
			}
			else
			{
				iRoleUsersTable.setRole(null);
				iRoleUsersTable.setVisible(false);
			}
		}
	}

	// Inner classes
	private class StatusChangedHandler implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent evt)
		{
			// Forwards the new "status" value to the status bar. It is registered only on the
			// table of the current view, so only that table's status is shown.
			setStatus((String)evt.getNewValue());
		}
	}

	// Inner classes
	private class AccessRightSelectedHandler implements ListSelectionListener {

		/**
		 * Exactly one selected UAR filters the users table to it and shows both lower tables; none
		 * or several hides them and clears the filter. The role check marks are rebuilt in every
		 * case, so they always match the current selection.
		 */
		public void valueChanged(ListSelectionEvent e)
		{
			if (e.getValueIsAdjusting()) return;

			if (iUARTable.getSelectedRows().length != 1)
			{
				iUsersTable.SetUAR(null);

				iUsersTable.setVisible(false);
                iRoleSelectionTable.setVisible(false);
            }
			else
			{
				iUsersTable.SetUAR((String)iUARTable.GetSelectedUAR().get("UAR"));

				iUsersTable.setVisible(true);
                iRoleSelectionTable.setVisible(true);
            }

            refreshRoleSelectionTable();
		}
	} // AccessRightSelectedHandler

    private class RoleSelectionChangeHandler implements TableModelListener
    {
        public void tableChanged(TableModelEvent e)
        {
            // Acts only on a single-row UPDATE inside the model, such as one check toggled. A
            // whole-table change (first row 0, last row Integer.MAX_VALUE) or an insert or delete
            // is ignored, so reloading the selection never writes to the server.
            if (e.getType() != TableModelEvent.UPDATE ||
                e.getFirstRow() != e.getLastRow() ||
                e.getLastRow() < 0 ||
                e.getLastRow() >= iRoleSelectionTableModel.getRowCount())
            {
                return;
            }

            Hashtable<String, Object> h = iUARTable.GetSelectedUAR();

            if (h != null)
            {
	            // A non-admin's toggle is rejected and the table is rebuilt from the model, which
	            // reverts the check mark on screen.
	            if (!iModel.AmIAdmin())
            	{
					Msg.error(iPanel, Loc.translate("users.roles.err.NOTADMIN"));
					refreshRoleSelectionTable();
					return;
            	}
				PL_TRole role = iRoleSelectionTableModel.getRole(e.getLastRow());
				try
				{
           			// HasUAR compares the check with the model's current state, so only a real
           			// change calls the logon server, followed by grantDependentAccessRights with
           			// true for an added right or false for a removed one. Failures are only
           			// printed, so the check may then differ from the server until the next
           			// refresh.
           			if (iRoleSelectionTableModel.isRoleSelected(role))
            		{
            			if (!iModel.HasUAR(role, (String) h.get("UAR")))
						{
							Finder.getLogonServer().AddAccessRightToRole(
								role.getName(),
								(String) h.get("UAR")
							);
							iModel.grantDependentAccessRights(
								(String)h.get("UAR"), role, true
							);
						}
					}
					else
					{
						if (iModel.HasUAR(role, (String) h.get("UAR")))
						{
	    					Finder.getLogonServer().RemoveAccessRightFromRole(
		    					role.getName(),
    	    					((String) h.get("UAR"))
        					);
        					iModel.grantDependentAccessRights(
	        					(String)h.get("UAR"), role, false
        					);
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
        }
    }

	// Inner class
	private class UserAction extends AbstractAction {

		/**
		 * Name is mandatory; the tooltip and icon are stored only when not null. The command
		 * becomes ACTION_COMMAND_KEY, which actionPerformed dispatches on.
		 */
		public UserAction(String txt, Icon icon, String shortTxt, String command)
		{
			super(txt);
			if (shortTxt != null) putValue(SHORT_DESCRIPTION, shortTxt);
			if (icon != null) putValue(SMALL_ICON, icon);
			this.putValue(ACTION_COMMAND_KEY, command);
		}

		/**
		 * Dispatches on the command string to the branch for each action key. Most branches read
		 * the users or roles table selection at the moment of the call, not the selection seen
		 * when the action was enabled.
		 */
		public void actionPerformed(ActionEvent ev)
		{
			String command = ev.getActionCommand();

			if (command.equals(sAcViewUsers))
			{
				// button appearance
				iViewUsersButton.setSelected(true);
				iUserAccesRightsButton.setSelected(false);
				iViewRolesButton.setSelected(false);

				if (iView.equals(sAcViewUsers)) return;

				// save position of dvider
				iUARSplitPos = iUARSplitter.getPreferredDividerLocation();
				iRoleSelectionSplitPos = iRoleSelectionSplitter.getPreferredDividerLocation();
				iRoleSplitPos = iRoleSplitter.getPreferredDividerLocation();

				// Selections from the other views are cleared, so their handlers do not act on
				// stale rows after the switch.
				iUARTable.clearSelection();
				iRolesTable.clearSelection();
				iView = sAcViewUsers;

				Action a = getAction(sAcAddUser);
				BG_TActionAdapter adapter = (BG_TActionAdapter) getAction(sAcNew);

				// "New" keeps creating users here, with no icon on the adapter; the generic delete
				// and properties commands take the user tooltips.
				adapter.setDelegate(a);
				adapter.putValue(Action.NAME, a.getValue(Action.NAME));
				adapter.putValue(Action.SMALL_ICON, null);
                iDeleteAction.putValue(Action.SHORT_DESCRIPTION,
                        getAction(sAcRemUser).getValue(Action.SHORT_DESCRIPTION));
                iPropertiesAction.putValue(Action.SHORT_DESCRIPTION,
                        getAction(sAcUserProp).getValue(Action.SHORT_DESCRIPTION));

				buildUserView();
                iUsersTable.requestFocusInWindow();
            }
            else if (command.equals(sAcViewUAR))
            {
	    		// button appearance
    			iViewUsersButton.setSelected(false);
				iUserAccesRightsButton.setSelected(true);
				iViewRolesButton.setSelected(false);

				if (iView.equals(PL_TUsersPlugin.sAcViewUAR)) return;

				// save position of dvider
				iRoleSplitPos = iRoleSplitter.getPreferredDividerLocation();

				iUsersTable.clearSelection();
				iRolesTable.clearSelection();
				iView = sAcViewUAR;

				Action a = getAction(sAcAddUser);
				BG_TActionAdapter adapter = (BG_TActionAdapter) getAction(sAcNew);

				adapter.setDelegate(a);
				adapter.putValue(Action.NAME, a.getValue(Action.NAME));
				adapter.putValue(Action.SMALL_ICON, null);
                // In this view the generic delete and properties commands show no tooltip.
                iDeleteAction.putValue(Action.SHORT_DESCRIPTION, null);
                iPropertiesAction.putValue(Action.SHORT_DESCRIPTION, null);

				buildUARView();
                iUARTable.requestFocusInWindow();
            }
            else if (command.equals(sAcViewRoles))
            {
	    		// button appearance
    			iViewUsersButton.setSelected(false);
				iUserAccesRightsButton.setSelected(false);
				iViewRolesButton.setSelected(true);

				if (iView.equals(sAcViewRoles)) return;

				// save position of dvider
				iUARSplitPos = iUARSplitter.getPreferredDividerLocation();
				iRoleSelectionSplitPos = iRoleSelectionSplitter.getPreferredDividerLocation();

				iUsersTable.clearSelection();
				iUARTable.clearSelection();

				iView = sAcViewRoles;

				Action a = getAction(sAcAddRole);
				BG_TActionAdapter adapter = (BG_TActionAdapter) getAction(sAcNew);

				// In the roles view, "new" creates roles and the generic commands take the role
				// tooltips.
				adapter.setDelegate(a);
				adapter.putValue(Action.NAME, a.getValue(Action.NAME));
				adapter.putValue(Action.SMALL_ICON, null);
                iDeleteAction.putValue(Action.SHORT_DESCRIPTION,
                    getAction(sAcRemRole).getValue(Action.SHORT_DESCRIPTION));
				iPropertiesAction.putValue(Action.SHORT_DESCRIPTION,
                    getAction(sAcRoleProp).getValue(Action.SHORT_DESCRIPTION));

				buildRolesView();
                iRolesTable.requestFocusInWindow();
            }
            else if (command.equals(sAcCopyFavs))
			{
				// Records the selected user as the favorites source, or clears it when none is
				// returned. Only admins get paste enabled here; for non-admins, enableActions
				// enables it only when the selected target is themself.
				Hashtable<String, Object> l = iUsersTable.GetSelectedUser();
				Action a = getAction(sAcPasteFavs);

				if(l != null)
				{
					iCopyFavoritesFrom = (BG_TUserInfo)l.get("Info");
					if (PL_TUsersPlugin.this.iModel.AmIAdmin()) a.setEnabled(true);
				}
				else
				{
					iCopyFavoritesFrom = null;
					a.setEnabled(false);
				}
			}
			else if (command.equals(sAcPasteFavs))
			{
				// Copies favorites to each selected user. An admin target other than the logged-in
				// user is skipped and listed, since the condition reduces to isAdmin and not self.
				// numberOfCopies holds the count returned by the last successful copy call. A
				// failure on one target is reported and the loop goes on.
				if (iCopyFavoritesFrom != null)
				{
					ArrayList<Hashtable<String, Object>> al = iUsersTable.GetSelectedUsers();
					Iterator<Hashtable<String, Object>> it = al.iterator();
					int numberOfCopies = 0;
					Vector<String> warns = new Vector<>();
					boolean atLeastOneCopy = false;
					while(it.hasNext())
					{
						Hashtable<String, Object> l = it.next();
						BG_TUserInfo info = (BG_TUserInfo)l.get("Info");
						boolean isAdmin = ((String)l.get("Admin")).equals(PL_TModel.sAdmin);
						BG_TUserInfo ui = PL_TFrameContext.GetUser();

						// Admin allowed to copy tic fav to himself only
						if (isAdmin && !(isAdmin && info.GetUserId().equals(ui.GetUserId())))
						{
							warns.add(info.GetUserId());
							continue;
						}

						atLeastOneCopy = true;
						J_TProxy jp = context.GetProxyProvider().GetJobProxy();
						try
						{
							numberOfCopies = jp.CopyTicFavorites(iCopyFavoritesFrom.toString2(), info.toString2());
						}
						catch (Throwable e)
						{
							e.printStackTrace();
							Msg.error(iUsersTable, Loc.translate("users.err.favs"), e);
						}
					}
					String mess = Loc.translate("users.info.copiedfavs", new Integer(numberOfCopies));
					// Three outcomes: some skipped and some copied gives one info message with the
					// skipped ids; all skipped gives an error; none skipped gives the count
					// followed by a period. The source is cleared afterwards either way.
					if (warns.size() > 0)
					{
						String endMes;
						if (atLeastOneCopy)
						{
							endMes = mess + ", " + Loc.translate("users.info.copiedfavsexceptfor", warns);
							Msg.info(iUsersTable, endMes);
						}
						else
						{
							endMes = Loc.translate("users.err.pastefavstoadmin");
							Msg.error(iUsersTable, endMes);
						}
					}
					else
					{
						mess += ".";
						Msg.info(iUsersTable, mess);
					}
					iCopyFavoritesFrom = null;
					getAction(sAcPasteFavs).setEnabled(false);
				}
			}
            else if (command.equals(sAcCopySmartViews))
            {
                // Same pattern as copying favorites: records the smart-views source, with paste
                // enabled immediately only for admins.
                Hashtable<String, Object> l = iUsersTable.GetSelectedUser();
                Action a = getAction(sAcPasteSmartViews);

                if (l != null)
                {
                    iCopySmartViewsFrom = (BG_TUserInfo)l.get("Info");
                    if (PL_TUsersPlugin.this.iModel.AmIAdmin()) a.setEnabled(true);
                }
                else
                {
                    iCopySmartViewsFrom = null;
                    a.setEnabled(false);
                }
            }
            else if (command.equals(sAcUserProp))
			{
				// The busy indicator is turned off in finally, so returning early because nothing
				// is selected still clears it.
				BGUtilities.setGlobalBusyOn(iPanel);
				try
				{
					Hashtable<String, Object> l = iUsersTable.GetSelectedUser();
					if (l == null) return;
                    Window wnd = SwingUtilities.getWindowAncestor(iPanel);
                    // When getDialog returns a window it is made visible and brought to the front;
                    // otherwise ShowDialog is used for the same user.
                    Window dlg = PL_TUserProperties.getDialog(wnd, PL_TUsersPlugin.this.context, PL_TUsersPlugin.this.iModel, l);
                    if (dlg != null)
                    {
                        dlg.setVisible(true);
                        dlg.toFront();
                    }
                    else PL_TUserProperties.ShowDialog(wnd,
                            PL_TUsersPlugin.this.context,
						PL_TUsersPlugin.this.iModel, l
					);
                } finally
				{
					BGUtilities.setGlobalBusyOff(iPanel);
				}
			}
			else if (command.equals(sAcRoleProp))
			{
				BGUtilities.setGlobalBusyOn(iPanel);
				try
				{
					PL_TRole[] roles = iRolesTable.getSelectedRoles();
					// Properties open only for exactly one selected role; otherwise the branch
					// returns and finally clears the busy indicator.
					if (roles.length != 1) return;
                    Window wnd = SwingUtilities.getWindowAncestor(iPanel);
                    Window dlg = PL_TRoleProperties.getDialog(wnd, PL_TUsersPlugin.this.iModel, roles[0]);
                    if (dlg != null)
                    {
                        dlg.setVisible(true);
                        dlg.toFront();
                    }
                    else PL_TRoleProperties.showDialog(wnd, PL_TUsersPlugin.this.iModel, roles[0]);

                }
				finally
				{
					BGUtilities.setGlobalBusyOff(iPanel);
				}
			}
			else if (command.equals(sAcAddUser))
			{
                Window wnd = SwingUtilities.getWindowAncestor(iPanel);
				// The dialog is modal, so setVisible blocks until it closes. getUser is non-null
				// only when a user was created.
				NewUserDialog newUserDialog = new NewUserDialog(wnd);
				newUserDialog.setVisible(true);
				BG_TUserInfo u = newUserDialog.getUser();

				if (u != null)
				{
					// User is created
					if (!iView.equals(sAcViewUsers))
					{
						// doClick on the users toggle runs this action's users-view branch, so the
						// new user is selected in a table that is actually shown.
						iViewUsersButton.doClick();
					}
					iUsersTable.refresh();
                    iUsersTable.SetSelectedUser(u);
				}
			}
			else if (command.equals(sAcRemUser))
			{
				// Are you sure to delete?
				ArrayList<Hashtable<String, Object>> al = iUsersTable.GetSelectedUsers();
				// One confirmation covers the whole selection; it names the user for a single
				// deletion. Only CANCEL_OPTION aborts; every other answer proceeds.
				if (al == null || al.size() == 0) return;

				int proceed = JOptionPane.CANCEL_OPTION;
				if (al.size() == 1)
				{
					BG_TUserInfo info = (BG_TUserInfo)(al.get(0)).get("Info");
					proceed = Msg.yesc(iPanel,
							Loc.translate("users.message.deluser", info.GetUserId()),
							Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
							Loc.translate("applications.caption.DELETE")
					);
				}
				else {
					proceed = Msg.yesc(iPanel,
							Loc.translate("users.message.delusers"),
							Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
							Loc.translate("applications.caption.DELETE")
					);
				}

				if (proceed == JOptionPane.CANCEL_OPTION) return;

				boolean modificationsDone = false;

				Iterator<Hashtable<String, Object>> it = al.iterator();
				while(it.hasNext())
				{
					Hashtable<String, Object> l = null;
					BG_TUserInfo info = null;
					l = it.next();

					if (l != null)
					{
						info = (BG_TUserInfo)l.get("Info");
					}
					if (info != null)
					{
						try
						{
							// A user with open connections is not deleted. A warning lists one
							// indented "application on host" line per connection, with application
							// names mapped through sApplications when a mapping exists. Other
							// users are deleted and the loop continues.
							ArrayList<Hashtable<Object, Object>> connections = PL_TUserProperties.GetConnections(UserInfo.GetLogonServer(), info);
							if (connections != null && connections.size() != 0)
							{
								StringBuffer buf = new StringBuffer();
								Iterator<Hashtable<Object, Object>> it1 = connections.iterator();
								while(it1.hasNext())
								{
									Hashtable<Object, Object> crec = it1.next();
									buf.append("    ");
									String s = (String)crec.get("ApplicationName");
									if (PL_TUserProperties.sApplications.containsKey(s))
										s = PL_TUserProperties.sApplications.get(s);
									buf.append(s);
									buf.append(" on ");
									buf.append(crec.get("Host"));
									buf.append("\n");
								}
								Msg.warning(iPanel, Loc.translate("users.war.connections", buf.toString()));
							}
							else {
								if (iLogonProxy == null)
									iLogonProxy = UserInfo.GetLogonServer();
								iLogonProxy.DeleteWindowsUser(info);
								modificationsDone = true;
							}
						}
						catch (Logon_TProxy.BG_ECouldNotDeleteUser e)
						{
							e.printStackTrace();
							String rtrnTxt = Loc.translate("users.err.DELETE_USER", info.GetUserId());
							// For that server message key, the text names the group picked from
							// the target's Admin flag; any other message key is translated as it
							// is.
							if (("appl.logon.CannotDeleteDomainUser").equals(e.GetMessage()))
							{
								Object a = (String)l.get("Admin");
								rtrnTxt = Loc.translate(
									"appl.logon.err.cannotdeletedomainuser",
									a.equals(PL_TModel.sAdmin) ? "BGADMIN" : "BGUSERS"
								);
							}
							else rtrnTxt = Loc.translate(e.GetMessage());
							Msg.exerr(iPanel, Loc.translate("users.err.DELETE_USER", info.GetUserId()), rtrnTxt, e);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Msg.error(iPanel, Loc.translate("users.err.del", info.GetUserId(), e.toString()), e);
						}

					}
					else Msg.error(iPanel, Loc.translate("users.del.selectuser"));
				}

				// The table is reloaded, and red alerts checked against the model's users, only
				// when at least one deletion went through.
				if (modificationsDone)
				{
					iUsersTable.refresh();
                    iRedAlertPanel.checkUsers(iModel.GetUsers());
                }
			}
			else if (command.equals(sAcTodo))
			{
				BGUtilities.setGlobalBusyOn(iPanel);

				try
				{
					BG_TUserInfo ui = null;
					Hashtable<String, Object> l = iUsersTable.GetSelectedUser();

					if (l != null) ui = (BG_TUserInfo)l.get("Info");

					Object w = SwingUtilities.getAncestorOfClass(Window.class, iPanel);
					TD_TTodoWrapper todo = null;

					if (w instanceof Dialog)
					{
						todo = TD_TTodoCreator.CreateTodo(
							(Dialog) w, Loc.translate("users.title.todo"), ui, null
						);
					}
					else if (w instanceof Frame)
					{
						todo = TD_TTodoCreator.CreateTodo(
							(Frame) w, Loc.translate("users.title.todo"), ui, null
						);
					}
                    if (todo != null)
                    {
                        todo.setType("UserAction");
                        TD_TProxy todoServer = null;
                        try
                        {
                            todoServer = new TD_TProxy(PL_TUsersPlugin.this.context.GetProxyProvider().GetHost());
                            todoServer.CreateTodo(todo);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Msg.error(iPanel, Loc.translate("users.err.TODO", e.getMessage()), e);
                        }
                        finally
                        {
                            if (todoServer != null) todoServer.CancelConnection();
                        }
                    }
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iPanel);
				}
			}
			else if (command.equals(PL_TUsersPlugin.sAcCopyViewPrefs))
			{
				// Unlike favorites, paste view preferences is enabled at once for any caller who
				// reaches this branch.
				Hashtable<String, Object> copyFrom = iUsersTable.GetSelectedUser();
				Action a = getAction(PL_TUsersPlugin.sAcPasteViewPrefs);

				if(copyFrom != null)
				{
					BG_TUserInfo info = (BG_TUserInfo)copyFrom.get("Info");
					iCopyViewPreferencesFrom = info;
					a.setEnabled(true);
				}
				else
				{
					iCopyViewPreferencesFrom = null;
					a.setEnabled(false);
				}
			}
			else if (command.equals(PL_TUsersPlugin.sAcPasteViewPrefs))
			{
				if (iCopyViewPreferencesFrom != null)
				{
                    // The source's settings are retrieved first, so isPluginAllowedByAdmins reads
                    // the source's values for every target.
                    PL_TUsersPlugin.this.pluginHandler.retrieveGlobalPluginSettings(iCopyViewPreferencesFrom.GetUserId());
					ArrayList<Hashtable<String, Object>> al = iUsersTable.GetSelectedUsers();
					Iterator<Hashtable<String, Object>> it = al.iterator();
					Vector<?> toggles = iViewPreferencesPanel.getToggles();
					boolean winnerIsMe = false;
					Vector<String> warns = new Vector<>();
					boolean atLeastOneCopy = false;

					while(it.hasNext())
					{
						Hashtable<String, Object> l = it.next();
						BG_TUserInfo targetUser = (BG_TUserInfo)l.get("Info");
						boolean isAdmin = ((String)l.get("Admin")).equals(PL_TModel.sAdmin);
						BG_TUserInfo ui = PL_TFrameContext.GetUser();

						// Admin allowed to copy view pref to himself only
						if (isAdmin && !(isAdmin && targetUser.GetUserId().equals(ui.GetUserId())))
						{
							warns.add(targetUser.GetUserId());
							continue;
						}

                        PL_TUsersPlugin.this.pluginHandler.retrieveGlobalPluginSettings(targetUser.GetUserId());

						atLeastOneCopy = true;
						// For each plugin toggle, named by its check box, indices 0 to 2 copy the
						// source's "allowed by admins" flag into the target's "admins" settings;
						// the target's settings are stored once after all toggles.
						for (Enumeration<?> e = toggles.elements(); e.hasMoreElements();)
						{
							javax.swing.JCheckBox check = (javax.swing.JCheckBox) e.nextElement();
							for(int i=0; i < 3; i++)
							{
								PL_TUsersPlugin.this.pluginHandler.setPluginVisible(
									targetUser.GetUserId(),
									check.getName(),
									i, PL_TUsersPlugin.this.pluginHandler.isPluginAllowedByAdmins(
									iCopyViewPreferencesFrom.GetUserId(), check.getName(), i),
									"admins"
								);
							}
						}
                        PL_TUsersPlugin.this.pluginHandler.storeGlobalPluginSettings(targetUser.GetUserId());

                        // When the logged-in admin pasted onto themself, the panel is flagged, so
                        // destroy reports the changed settings to the handler.
                        if (isAdmin && targetUser.GetUserId().equals(ui.GetUserId()))
						{
							winnerIsMe = true;
						}
					}

					String notifyWinnerMessage;
					String mess = Loc.translate("users.info.copiedviewprefs", iCopyViewPreferencesFrom.GetUserId());

					if (warns.size() > 0)
					{
						if (atLeastOneCopy)
						{
							notifyWinnerMessage = mess + ", " +
								Loc.translate("users.info.copiedviewprefsexceptfor", warns);
							Msg.info(iUsersTable, notifyWinnerMessage);
						}
						else
						{
							notifyWinnerMessage = Loc.translate("users.err.pasteviewprefstoadmin");

							Msg.error(iUsersTable, notifyWinnerMessage);
						}
					}
					else
					{
						// With no skipped targets, the confirmation is shown only for several
						// targets; a single target just sees its panels refresh through setUser
						// below.
						if (al.size() > 1)
						{
							mess += ".";
							Msg.info(iUsersTable, mess);
						}
					}

					if (winnerIsMe)
					{
						iViewPreferencesPanel.setMyPluginSettingsChanged(true);
					}

					iCopyViewPreferencesFrom = null;
					getAction(PL_TUsersPlugin.sAcPasteViewPrefs).setEnabled(false);
					if (al.size() == 1)
					{
						Hashtable<String, Object> l = al.get(0);
						setUser(l);
					}
				}
			}
			else if (command.equals(PL_TUsersPlugin.sAcCopyRoles))
			{
				// Copy roles records a source only when exactly one non-admin user is selected;
				// anything else leaves the source null and so disables pasting.
				if (!iModel.AmIAdmin()) return;

				ArrayList<Hashtable<String, Object>> al = iUsersTable.GetSelectedUsers();
				iCopyRolesFrom = null;
				if (al != null && al.size() == 1)
				{
					Hashtable<String, Object> l = al.get(0);
					if (!((String)l.get("Admin")).equals(PL_TModel.sAdmin))
						iCopyRolesFrom = (BG_TUserInfo)l.get("Info");
				}
			}
			else if (command.equals(PL_TUsersPlugin.sAcPasteRoles))
			{
				if (!iModel.AmIAdmin()) return;
				if (iCopyRolesFrom == null) return;

				ArrayList<Hashtable<String, Object>> al = iUsersTable.GetSelectedUsers();
				if (al == null || al.size() <= 0) return;

				// A failure on one target is reported and the paste goes on with the remaining
				// targets. A failure reading the source roles stops the paste and is reported.
				try
				{
					BGUtilities.setGlobalBusyOn(iPanel);

					Collection<String> copyFromRoles = iModel.getGrantedRoles(iCopyRolesFrom);
					Iterator<String> newRoles = null;

					// Each non-admin target other than the source gets its roles replaced, not
					// merged. A target holding {A, B}, pasted from a source holding {B, C}, first
					// gains C, then loses A, and ends with {B, C}.
					for (int i = 0; i < al.size(); i++)
					{
						Hashtable<String, Object> l = al.get(i);
						if (!((String)l.get("Admin")).equals(PL_TModel.sAdmin))
						{
							BG_TUserInfo toGrantTo = (BG_TUserInfo)l.get("Info");
							// You shouln't copy roles to yourself - danger of locking out!
							if (iCopyRolesFrom.equals(toGrantTo)) continue;

                            try
                            {
                                Collection<String> oldRoles = iModel.getGrantedRoles(toGrantTo);

                                // Generate new roles
                                newRoles = copyFromRoles.iterator();
                                while (newRoles.hasNext())
                                {
                                    String r = newRoles.next();
                                    if (!oldRoles.contains(r)) Finder.getLogonServer().AddUserToRole(r, toGrantTo);
                                }

                                // Cancel previously granted roles that are not in the new set
                                Iterator<String> it = oldRoles.iterator();
                                while (it.hasNext())
                                {
                                    String r = it.next();
                                    if (!copyFromRoles.contains(r)) Finder.getLogonServer().RemoveUserFromRole(r, toGrantTo);
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                Msg.error(iPanel, e.toString(), e);
                            }
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    Msg.error(iPanel, e.toString(), e);
                } finally
                {
                    BGUtilities.setGlobalBusyOff(iPanel);
                }
            }
            else if (command.equals(sAcCopyRedAlerts))
            {
                Hashtable<String, Object> copyFrom = iUsersTable.GetSelectedUser();
                Action a = getAction(PL_TUsersPlugin.sAcPasteRedAlerts);
                // A red-alerts source is recorded from the selected user, and paste is enabled
                // exactly when one was found.
                iCopyRedAlertsFrom = (copyFrom != null) ? (BG_TUserInfo) copyFrom.get("Info") : null;
                a.setEnabled(iCopyRedAlertsFrom != null);
            }
            else if (command.equals(sAcPasteRedAlerts))
            {
                if (iCopyRedAlertsFrom == null) return;

                ArrayList<Hashtable<String, Object>> al = iUsersTable.GetSelectedUsers();
                Iterator<Hashtable<String, Object>> it = al.iterator();
                Vector<String> warns = new Vector<>();
                boolean atLeastOneCopy = false;

                while(it.hasNext())
                {
                    Hashtable<String, Object> l = it.next();
                    BG_TUserInfo info = (BG_TUserInfo)l.get("Info");
                    boolean isAdmin = ((String)l.get("Admin")).equals(PL_TModel.sAdmin);
                    BG_TUserInfo ui = PL_TFrameContext.GetUser();

                    // Admin allowed to copy red alerts to himself only
                    if (isAdmin && !(isAdmin && info.GetUserId().equals(ui.GetUserId())))
                    {
                        warns.add(info.GetUserId());
                        continue;
                    }
                    iRedAlertPanel.copyUser(iCopyRedAlertsFrom, info);
                    atLeastOneCopy = true;
                }

                String mess = Loc.translate("Users.RedAlert.Copied", iCopyRedAlertsFrom.GetUserId());
                // Several targets with none skipped get a count-free info message; a single target
                // gets no message, only the setUser refresh below.
                if (warns.size() > 0)
                {
                    if (atLeastOneCopy)
                    {
                        Msg.info(iUsersTable, mess + ", " +
                            Loc.translate("Users.RedAlert.Copied.ExceptFor", warns));
                    }
                    else
                    {
                        Msg.error(iUsersTable, Loc.translate("Users.RedAlert.Paste.Error"));
                    }
                }
                else if (al.size() > 1)
                {
                    Msg.info(iUsersTable, mess + ".");
                }
                iCopyRedAlertsFrom = null;
                getAction(PL_TUsersPlugin.sAcPasteRedAlerts).setEnabled(false);
                if (al.size() == 1)
                {
                    setUser(al.get(0));
                }
            }
            else if (command.equals(sAcAddRole))
            {
                Window wnd = SwingUtilities.getWindowAncestor(iPanel);
				NewRoleDialog newRoleDialog = new NewRoleDialog(wnd);
				newRoleDialog.setVisible(true);
				PL_TRole role = newRoleDialog.getRole();
				if (role != null)
				{
					try
					{
                        // The role is added first; any exception is printed, and the view switch
                        // and selection are then skipped.
                        iModel.addRole(role);
						if (!iView.equals(sAcViewRoles)) iViewRolesButton.doClick();
                        iRolesTable.refresh();
                        iRolesTable.setSelectedRole(role);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
					}
				}
			}
			else if (command.equals(sAcRemRole))
			{
				PL_TRole[] roles = iRolesTable.getSelectedRoles();
				// The confirmation names the role when one is selected; a refusal aborts, and
				// every other answer removes all selected roles and reloads the roles table.
				if (roles.length <= 0) return;

				int proceed = JOptionPane.CANCEL_OPTION;
				if (roles.length == 1)
					proceed = Msg.yesc(iPanel,
							Loc.translate("users.message.delrole", roles[0].getName()),
							Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
							Loc.translate("applications.caption.DELETE")
					);
				else
					proceed = Msg.yesc(iPanel,
							Loc.translate("users.message.delroles"),
							Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
							Loc.translate("applications.caption.DELETE")
					);

				if (proceed == JOptionPane.CANCEL_OPTION) return;

				try {
					iModel.removeRoles(roles);

					iRolesTable.refresh();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (command.equals(sAcRefresh))
			{
				// Reloads every table and the role check marks.
				refresh();
			}
		}
	} // UserAction

    /**
     * Separate action class for pasting smart views, which go through filter providers loaded per
     * configuration entry instead of through a job proxy.
     */
    private class PasteSmartViewsAction extends AbstractAction {
        public PasteSmartViewsAction(String txt, Icon icon, String shortTxt, String command)
        {
            super(txt);
            if (shortTxt != null) putValue(SHORT_DESCRIPTION, shortTxt);
            if (icon != null) putValue(SMALL_ICON, icon);
            this.putValue(ACTION_COMMAND_KEY, command);
        }

        /**
         * For each config entry with a "filter" class, it loads that provider and copies the
         * source's smart views to each allowed target. n is the largest count over targets for one
         * provider, and the totals add up over providers. For example, two providers returning 2,
         * 5, 3 and 1, 1, 0 give 5 + 1 = 6.
         */
        public void actionPerformed(ActionEvent e)
        {
            if (iCopySmartViewsFrom == null) return;

            ArrayList<Hashtable<String, Object>> al = iUsersTable.GetSelectedUsers();
            if (al.isEmpty()) return;
            int numberOfCopies = 0;
            Vector<String> warns = new Vector<>();
            boolean atLeastOneCopy = false;
            try
            {
                Iterator<Hashtable<String, Object>> it = pluginHandler.getConfigServerData(false).values().iterator();
                while (it.hasNext())
                {
                    Object cls = it.next().get("filter");
                    if (cls == null) continue;

                    int n = 0;
                    PL_IFilterProvider provider = getFilterProvider((String) cls);
                    try
                    {
                        Iterator<Hashtable<String, Object>> it2 = al.iterator();
                        while(it2.hasNext())
                        {
                            Hashtable<String, Object> l = it2.next();
                            BG_TUserInfo info = (BG_TUserInfo)l.get("Info");
                            boolean isAdmin = ((String)l.get("Admin")).equals(PL_TModel.sAdmin);
                            BG_TUserInfo ui = PL_TFrameContext.GetUser();

                            // Admin allowed to copy smart views to himself only
                            if (isAdmin && !(isAdmin && info.GetUserId().equals(ui.GetUserId())))
                            {
                                // The target loop runs once per provider, so a skipped admin is
                                // listed only the first time it is met.
                                if (!warns.contains(info.GetUserId()))
                                {
                                    warns.add(info.GetUserId());
                                }
                                continue;
                            }

                            atLeastOneCopy = true;
                            try
                            {
                                n = Math.max(n, provider.copyFavorites(iCopySmartViewsFrom.GetUserId(), info.GetUserId()));
                            }
                            catch (Throwable eh)
                            {
                                eh.printStackTrace();
                                Msg.error(iUsersTable, Loc.translate("users.err.smartviews"), eh);
                            }
                        }
                    }
                    finally
                    {
                        // Each provider is disposed in finally once all targets have been
                        // processed, even when a copy throws.
                        provider.dispose();
                    }
                    numberOfCopies += n;
                }
            }
            catch (Exception eh)
            {
                eh.printStackTrace();
                Msg.error(iUsersTable, Loc.translate("users.err.pastesmartviewstoadmin"));
            }
            // Same message rules as the favorites paste, using the provider total; the source is
            // cleared and paste disabled afterwards.
            String mess = Loc.translate("users.info.copiedsmartviews", new Integer(numberOfCopies));
            if (warns.size() > 0)
            {
                String endMes;
                if (atLeastOneCopy)
                {
                    endMes = mess + ", " + Loc.translate("users.info.copiedsmartviewsexceptfor", warns);
                    Msg.info(iUsersTable, endMes);
                }
                else
                {
                    endMes = Loc.translate("users.err.pastesmartviewstoadmin");
                    Msg.error(iUsersTable, endMes);
                }
            }
            else
            {
                mess += ".";
                Msg.info(iUsersTable, mess);
            }
            iCopySmartViewsFrom = null;
            getAction(PL_TUsersPlugin.sAcPasteSmartViews).setEnabled(false);
        }

        /**
         * Returns null for a null or empty class name. Otherwise it loads the class through a
         * constructor taking the frame context and calls init with the same context. If the object
         * is not a PL_IFilterProvider, or loading throws, an error dialog is shown and null is
         * returned.
         */
        private PL_IFilterProvider getFilterProvider(String cls)
        {
            if (cls == null || cls.length() == 0) return null;
            PL_IFilterProvider filterProvider = null;
            PL_TDBG.Type(3, "PL_TUsersPlugin", "LOADING CLASS  " + cls);
            try
            {
                Object filterProviderObject = PL_TClassLoader.LoadObject4Class(cls,
                    new Class[]{PL_IFrameContext.class},
                    new Object[]{context}
                );
                if (filterProviderObject instanceof PL_IFilterProvider)
                {
                    filterProvider = (PL_IFilterProvider) filterProviderObject;
                    filterProvider.init(context);
                }
                else Msg.error(null, Loc.translate("p.err.EXC_PLUGIN_UNEXPCLS", cls));
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                Msg.error(null, Loc.translate("p.err.LOAD_PLUGIN", cls, e.toString()), e);
            }
            return filterProvider;
        }
    }




    /**
	 * New User dialogq.
	 */
	private class NewUserDialog extends BG_TOptionDialog {

		/**
		 * Dialog for creating a user. getUser returns the created user only after yes succeeded,
		 * and null after a cancel or a failed attempt.
		 */
		private BG_TTextField       iTName;
		private BG_TTextField       iTFullName;
		private BG_TPasswordField	iTPassword;
		private BG_TPasswordField	iTPassword2;
		private JCheckBox			iCBAdmin;
		private BG_TTextField       iTEmail;
		private JTextArea			iTDescription;
		private BG_TUserInfo            iNewUser = null;

		public NewUserDialog(Window wnd) {
			super(wnd);
			setTitle(Loc.translate("users.dlg.title"));
			this.setModal(true);
			build();
		}

		public BG_TUserInfo getUser() {
			return iNewUser;
		}

		//////////////////////////////////////////////////////////////////////////
		// Private code																			//
		//////////////////////////////////////////////////////////////////////////
		private void build()
		{
			iTName = new BG_TTextField(20);
			iTFullName = new BG_TTextField(20);
			iTPassword = new BG_TPasswordField(20);
			iTPassword2 = new BG_TPasswordField(20);
			iCBAdmin = new BG_TCheckBox(Loc.translate("users.lab5"));
            // When jobs are disabled, the admin box starts checked; the user may still change it.
            if (!context.IsJobEnabled()) iCBAdmin.setSelected(true);
            iTEmail = new BG_TTextField(20);
            iTDescription = new JTextArea(3, 0);
            iTDescription.setLineWrap(true);

            BG_TParameterGroup login = new BG_TParameterGroup(true);
            BG_TParameterGroup group = new BG_TParameterGroup(true);
            JPanel editPanel = new BG_TPageBox();

			editPanel.add(new BG_TParameterContainer(login, iTName, new JLabel(Loc.translate("users.lab1")), 1));
			editPanel.add(new BG_TParameterContainer(login, iTFullName, new JLabel(Loc.translate("users.lab2")), 1));
			editPanel.add(new BG_TParameterContainer(login, iTPassword, new JLabel(Loc.translate("users.lab3")), 1));
			editPanel.add(new BG_TParameterContainer(login, iTPassword2, new JLabel(Loc.translate("users.lab4")), 1));
			editPanel.add(new BG_TParameterContainer(login, new BG_TTextAreaScrollPane(iTDescription), new JLabel(Loc.translate("users.description")), 2));
            editPanel.add(new BG_TParameterContainer(login, iTEmail, new JLabel(Loc.translate("users.email")), 1));
            editPanel.add(Box.createVerticalStrut(23));
            editPanel.add(new BG_TParameterContainer(group, iCBAdmin));

            setContent(editPanel);

			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			pack();
			this.setMinimumSize(this.getSize());
			setLocationRelativeTo(null);
		}

        /**
         * Validate returns null for an acceptable address, or an array whose second entry is the
         * message shown as a warning; nothing is saved then. A failure saving the mail entry is
         * shown, while a failure notifying about the mail change is only printed.
         */
        private void applyEmail(BG_TUserInfo ui, String email) {
            String[] result = M_TAddressValidator.Validate(email);

            if (result != null) {

                String type = result[0];
                String errorMessage = result[1];

                Msg.warning(this, errorMessage);
            } else {
                try {
                    PL_TUserProperties.MakeCFSUserMailEntry(context.GetProxyProvider().GetConfigServerProxy(), ui, email);
                } catch (Exception e) {
                    e.printStackTrace();
                    Msg.error(this, Loc.translate("users.err.SAVE_MAIL", e.getMessage()), e);
                }

                try {
                    PL_TUserProperties.NotifyUsersMailChange(context.GetProxyProvider().GetConfigServerProxy(), context.GetProxyProvider().GetHost());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

		@Override
        public void yes()
		{
			// Cleared first, so a failed attempt leaves getUser null. The checks run in order
			// (name present, password present, both passwords equal), and each failure focuses the
			// offending field and keeps the dialog open.
			iNewUser = null;
			String name = iTName.getText();
			String pass = new String(iTPassword.getPassword());
			String pass1 = new String(iTPassword2.getPassword());
			String descr = iTDescription.getText();
			boolean isAdmin = iCBAdmin.isSelected();
            String fullName = iTFullName.getText();
			if (name == null || name.equals("")) {
				Msg.error(this.getContentPane(), Loc.translate("users.err.noname"));
				this.iTName.grabFocus();
				return;
			}

			if (pass.equals("")) {
				Msg.error(this.getContentPane(), Loc.translate("users.err.nopass"));
				this.iTPassword.grabFocus();
				return;
			}

			if (!pass.equals(pass1)) {
				Msg.error(this.getContentPane(), Loc.translate("users.err.passw"));
				this.iTPassword.selectAll();
				this.iTPassword.grabFocus();
				return;
			}
			// Now CREATE USER!

			if (iLogonProxy == null)
				iLogonProxy = UserInfo.GetLogonServer();

			try
			{
				// The email step runs only after the user was created and only for a non-empty
				// address; its errors do not undo the creation. super.yes is reached only when
				// nothing threw.
				iNewUser = iLogonProxy.CreateWindowsUserEx(name, pass, isAdmin, fullName, descr);


				String email = iTEmail.getText();
				if (iNewUser != null && email != null && !email.equals("")) {
					applyEmail(iNewUser, iTEmail.getText());
				}

				super.yes();

			} catch (Exception e)
			{
				e.printStackTrace();
				String t = e.getMessage();
				if (t == null) t = e.toString();
				Msg.error(this.getContentPane(), Loc.translate("users.err.createuser", t), e);
			}
		}

		public void cancel()
		{
			iNewUser = null;
			super.cancel();
		}
	}

	/**
	 * Static, so unlike NewUserDialog it uses no outer plugin state; it only returns the role to
	 * add.
	 */
	private static class NewRoleDialog extends BG_TOptionDialog
	{
		private PL_TRolePanel	iRolePanel;
		private PL_TRole		iRole = null;

		public NewRoleDialog(Window wnd)
		{
			super(wnd);
			initialize();
		}

		@Override
        public void yes()
		{
			// A null name is rejected. A role that already exists on the logon server is rejected
			// with its name selected for editing. If that lookup throws, the check is skipped and
			// the role is accepted.
			PL_TRole role = iRolePanel.getRole();
			if (role.getName() == null)
			{
				Msg.err(this,
					Loc.translate("users.roles.err.noname"),
					null);
				iRolePanel.getNameField().requestFocusInWindow();
				return;
			}
			try
			{
				if (Finder.getLogonServer().GetRole(role.getName()) != null)
				{
					Msg.err(this,
						Loc.translate("users.roles.err.alreadyexists", role.getName()),
						null
					);
					iRolePanel.getNameField().requestFocusInWindow();
					iRolePanel.getNameField().selectAll();
					return;
				}
			}
 			catch (Exception e1) {}
			iRole = role;
			super.yes();
		}

		@Override
		public void cancel()
		{
			iRole = null;
			super.cancel();
		}

		public PL_TRole getRole()
		{
			return iRole;
		}

		/**
		 * Builds a modal dialog around a role panel, sized to its packed size, which also becomes
		 * the minimum size.
		 */
		private void initialize()
		{
			setTitle(Loc.translate("users.roles.title.NewRole"));
			setModal(true);
			iRolePanel = new PL_TRolePanel();
			setContent(iRolePanel);
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			pack();
			setMinimumSize(getSize());
			setLocationRelativeTo(null);
		}
	}
}
