/*
 * Builds the user-accounts panel of a frame plugin: a paged users table with a context menu,
 * toolbar buttons and a scope bar for filtering. It also holds the actions that add, edit, delete,
 * copy settings between, reset, migrate and re-password users. init fills every field and must run
 * before any other method, since they all read those fields. Selection and table-model events
 * drive updateStatus and updateActions, which rebuild the status text and the enabled state of the
 * actions from the current user's rights. Filter predicates flow from the scope bar through a
 * debouncer into the table, and user-migration events from the event broker are written into the
 * cached table rows.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableUtilities;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.server.auth.clt.A_IIF;
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * The inner action and listener classes are non-static and read mTable, mContext, mUsersMonitor
 * and mClipboardData directly, so they only work after init has assigned those fields.
 */
public class PL_TUsersPlugin extends PL_IPlugin
{
  private PL_IFrameContext mContext;
  private PL_TUsersMonitor mUsersMonitor;
  private JPanel mPanel;
  private PL_TUsersTable mTable;
  private BG_TSearchField mSearchField;
  private PL_TScopeBar mScopeBar;
  private PL_TSearchHandler mSearchHandler;
  private BG_TPredicateDebouncer mPredicateDebouncer;
  private Object[] mToolbarItems;
  private EditColumnsAction mEditColumnsAction;
  private AddAction mAddAction;
  private DeleteAction mDeleteAction;
  private EditAction mEditAction;
  private EditPermissionsAction mEditPermissionsAction;
  private EditViewsAction mEditViewsAction;
  private EditRedAlertsAction mEditRedAlertsAction;
  private ShowConnectionsAction mShowConnectionsAction;
  private ShowAllConnectionsAction mShowAllConnectionsAction;
  private Action mRefreshAction;
  private CopyAction mCopyAction;
  private PasteAction mPasteFavoritesAction;
  private PasteAction mPasteViewsAction;
  private PasteAction mPasteSmartViewsAction;
  private PasteAction mPasteRedAlertsAction;
  private PasteAction mPasteOtherAction;
  private ResetAction mResetFavoritesAction;
  private ResetAction mResetSmartViewsAction;
  private MigrateUsersAction mMigrateUsersAction;
  private ChangePasswordAction mChangePasswordAction;
  /**
   * Source user for the paste actions: CopyAction sets it, updateActions needs it non-null to
   * enable pasting, and PasteAction reads settings from it and removes it from the targets.
   */
  private A_TUser mClipboardData;
  /**
   * Kept so destroy can unregister the same handler; it stays null when no broker listener exists
   * or registration throws, and destroy then skips the removal.
   */
  private EventBrokerHandler mEventBrokerHandler;

  /**
   * Loads the two translation databases when the class loads, so the Loc.translate calls in init
   * and in the action constructors can resolve their keys.
   */
  static
  {
    Loc.addDatabase("accounts");
    Loc.addDatabase("predicate");
  }

  @Override
  public void init(PL_IFrameContext iContext)
  {
    // The actions are built before the table and menus because the popup, action map and toolbar
    // hold these same instances, and updateActions later toggles them in place.
    mContext = iContext;
    mUsersMonitor = new PL_TUsersMonitor();
    mEditColumnsAction = new EditColumnsAction();
    mAddAction = new AddAction();
    mDeleteAction = new DeleteAction();
    mEditAction = new EditAction();
    mEditPermissionsAction = new EditPermissionsAction();
    mEditViewsAction = new EditViewsAction();
    mEditRedAlertsAction = new EditRedAlertsAction();
    mShowConnectionsAction = new ShowConnectionsAction();
    mShowAllConnectionsAction = new ShowAllConnectionsAction();
    mRefreshAction = new RefreshAction();
    mCopyAction = new CopyAction();
    mPasteFavoritesAction = new PasteAction("favorites");
    mPasteViewsAction = new PasteAction("views");
    mPasteSmartViewsAction = new PasteAction("smartviews");
    mPasteRedAlertsAction = new PasteAction("redalerts");
    mPasteOtherAction = new PasteAction("other");
    mResetFavoritesAction = new ResetAction("favorites");
    mResetSmartViewsAction = new ResetAction("smartviews");
    mMigrateUsersAction = new MigrateUsersAction();
    mChangePasswordAction = new ChangePasswordAction();
    mTable = new PL_TUsersTable(mUsersMonitor);
    // Binding CopyAction under the table's copy key makes any input binding that looks up that key
    // run CopyAction, so it also records mClipboardData.
    mTable.getActionMap().put(BG_TCommandAction.COPY_ACTION, mCopyAction);

    JMenu pastePopup = new JMenu(Loc.translate("p.ac.paste"));

    pastePopup.add(mPasteFavoritesAction);
    pastePopup.add(mPasteViewsAction);
    pastePopup.add(mPasteSmartViewsAction);
    pastePopup.add(mPasteRedAlertsAction);
    pastePopup.addSeparator();
    pastePopup.add(mPasteOtherAction);

    JMenu resetPopup = new JMenu(Loc.translate("accounts.menu.reset"));

    resetPopup.add(mResetFavoritesAction);
    resetPopup.add(mResetSmartViewsAction);

    JPopupMenu popup = new JPopupMenu();
    popup.add(mEditAction);
    popup.add(mEditViewsAction);
    popup.add(mEditPermissionsAction);
    popup.add(mEditRedAlertsAction);
    popup.addSeparator();
    popup.add(mShowConnectionsAction);
    popup.add(mShowAllConnectionsAction);
    popup.addSeparator();
    popup.add(mCopyAction);
    popup.add(pastePopup);
    popup.add(resetPopup);
    popup.addSeparator();
    popup.add(mAddAction);
    popup.add(mDeleteAction);
    popup.addSeparator();
    popup.add(mMigrateUsersAction);
    popup.add(mChangePasswordAction);
    mTable.setComponentPopupMenu(popup);
    mSearchField = new BG_TSearchField();
    // The scope bar must exist before mSearchHandler, which is built around it; it starts hidden.
    mScopeBar = createScopeBar(mSearchField);
    mScopeBar.setVisible(false);
    mSearchHandler = new PL_TSearchHandler(mScopeBar);
    mPredicateDebouncer = new BG_TPredicateDebouncer();
    // Only the debouncer's predicate events reach the table: the scope bar's events go through
    // PredicateChangeHandler into the debouncer, and FilterChangeHandler applies what the
    // debouncer emits.
    mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());

    BG_TScrollPane scrollPane = new BG_TScrollPane(mTable);

    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    mPanel = new JPanel(new BorderLayout());
    mPanel.add(mScopeBar, BorderLayout.NORTH);
    mPanel.add(scrollPane, BorderLayout.CENTER);

    // The cast requires the table's model to be a BG_TScrollTableModel, and throws
    // ClassCastException otherwise; userChanged and EditAction make the same cast.
    BG_TScrollTableModel tableModel = (BG_TScrollTableModel)mTable.getModel();

    mTable.addMouseListener(new DoubleClickHandler());
    mTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
    tableModel.addTableModelListener(new TableModelHandler());
    tableModel.addScrollPageListener(new ScrollPageHandler());
    mUsersMonitor.addChangeListener(new UsersChangeHandler());
    // No event has fired yet, so these two direct calls set the first status text and the first
    // enabled state of every action.
    updateStatus();
    updateActions();

    try
    {
      // Registration is optional: a null instance or any exception leaves mEventBrokerHandler
      // null, and the plugin then works without migration updates.
      BG_TEBListener listener = BG_TEBListener.GetInstance();
      if (listener != null)
      {
        Hashtable filters = new Hashtable();

        // The filter limits delivered events to type AAServer, the same type EventBrokerHandler
        // checks again.
        filters.put("Type", "AAServer");

        listener.AddFilter(filters);
        mEventBrokerHandler = new EventBrokerHandler();
        listener.AddEBListener(mEventBrokerHandler);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Showing or hiding does no work; the table, monitor and listeners stay live between the two
   * calls.
   */
  @Override
  public void show()
  {
  }

  @Override
  public void hide()
  {
  }

  @Override
  public void destroy()
  {
    // Both are disposed before the broker removal, which is wrapped so that a failure there is
    // only printed.
    mUsersMonitor.dispose();
    mTable.dispose();

    try
    {
      if (mEventBrokerHandler != null)
        BG_TEBListener.GetInstance().RemoveEBListener(mEventBrokerHandler);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public Object[] getToolbarItems()
  {
    // Built on the first call and cached, so every call returns the same array and the same
    // adapters around mAddAction and mDeleteAction; the null entry is passed through as it stands.
    if (mToolbarItems == null)
    {
      List items = new ArrayList();

      items.add(new BG_TActionAdapter(mAddAction, Loc.translate("accounts.button.adduser"), BG_TImageIcon.LoadImageFor("user_new_button")));
      items.add(null);
      items.add(new BG_TActionAdapter(mDeleteAction, Loc.translate("applications.caption.DELETE"), BG_TImageIcon.LoadImageFor("delete_button")));
      items.add(Box.createHorizontalGlue());
      items.add(mSearchField);
      mToolbarItems = new Object[items.size()];
      items.toArray(mToolbarItems);
    }
    return mToolbarItems;
  }

  @Override
  public Action GetActionForMenuItem(String iKey)
  {
    // The keys "refresh", "columns", "new", "open" and "delete" match the ActionCommandKey values
    // set in those actions' constructors; find and search come from the scope bar, and any other
    // key gets null.
    if ("refresh".equals(iKey))
      return mRefreshAction;
    if ("columns".equals(iKey))
      return mEditColumnsAction;
    if ("new".equals(iKey))
      return mAddAction;
    if ("open".equals(iKey))
      return mEditAction;
    if ("delete".equals(iKey))
      return mDeleteAction;
    if ("find".equals(iKey))
      return mScopeBar.getFindAction();
    if ("search".equals(iKey))
      return mScopeBar.getSearchAction();
    return null;
  }

  @Override
  public Object GetUserPreferences()
  {
    // The table preferences are stored under the key "Table", which SetUserPreferences reads back.
    Hashtable prefs = new Hashtable();

    prefs.put("Table", mTable.getPreferences());
    return prefs;
  }

  @Override
  public void SetUserPreferences(Object iPreferences)
  {
    // A value that is not a Hashtable, or a call before init created mTable, is ignored; a
    // Hashtable without a "Table" entry passes null to setPreferences.
    if (iPreferences instanceof Hashtable && mTable != null)
    {
      Hashtable prefs = (Hashtable)iPreferences;
      Object tablePrefs = prefs.get("Table");

      mTable.setPreferences(tablePrefs);
    }
  }

  @Override
  public JPanel getPanel()
  {
    return mPanel;
  }

  @Override
  public PL_ISearchHandler getSearchHandler()
  {
    return mSearchHandler;
  }

  private PL_TScopeBar createScopeBar(BG_TSearchField iSearchField)
  {
    // The filter templates are copied into an array for BG_TPredicateEditor.setTemplates.
    List templates = PL_TUsersFilter.getTemplates();
    BG_TTemplate[] templatesArray = new BG_TTemplate[templates.size()];

    templates.toArray(templatesArray);

    BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();

    predicateEditor.setTemplates(templatesArray);

    // The scope editor searches the columns at indices 7, 10 and 5 of A_IIF.sAEUsersCols, paired
    // by position with the three translated labels; reordering one array without the other
    // mislabels a column.
    BG_TScopeEditor scopeEditor = new BG_TScopeEditor(new String[] { A_IIF.sAEUsersCols[7], A_IIF.sAEUsersCols[10], A_IIF.sAEUsersCols[5] },
                                                      new String[] { Loc.translate("accounts.column.username"), Loc.translate("accounts.column.displayname"), Loc.translate("accounts.column.email") });

    scopeEditor.setSearchField(iSearchField);

    // The default predicate is an AND compound holding a single comparison: the column at index 3
    // tested with BG_TDateRule's default rule.
    BG_TComparisonPredicate predicate = new BG_TComparisonPredicate(A_IIF.sAEUsersCols[3], BG_IRule.createDefaultRule(BG_TDateRule.class));
    BG_IPredicate defaultAndPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] { predicate });
    PL_TScopeBar scopeBar = new PL_TScopeBar();

    scopeBar.setScopeEditor(scopeEditor);
    scopeBar.setSearchField(iSearchField);
    scopeBar.setPredicateEditor(predicateEditor);
    scopeBar.setDefaultPredicate(defaultAndPredicate);
    scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
    return scopeBar;
  }

  private void updateStatus()
  {
    String status;

    // Example: nothing selected with 1 row gives "oneuser"; nothing selected with 0 or 12 rows
    // gives "multipleusers" with that count; 3 selected of 12 gives "selectedusers" with 3 and 12.
    if (mTable.getSelectedRowCount() == 0)
    {
      if (mTable.getModel().getRowCount() == 1)
        status = Loc.translate("accounts.status.oneuser");
      else
        status = Loc.translate("accounts.status.multipleusers", Integer.valueOf(mTable.getModel().getRowCount()));
    }
    else
    {
      status = Loc.translate("accounts.status.selectedusers", Integer.valueOf(mTable.getSelectedRowCount()), Integer.valueOf(mTable.getModel().getRowCount()));
    }
    // The online count is the size of mUsersMonitor.getActiveUserIds(), appended after a comma to
    // every variant.
    status = status + ", " + Loc.translate("accounts.status.onlinecount", Integer.valueOf(mUsersMonitor.getActiveUserIds().size()));
    setStatus(status);
  }

  private void updateActions()
  {
    List selectedUsers = mTable.getSelectedUsers();
    // Set only when exactly one user is selected; two or more leave it null, which disables the
    // four edit actions.
    A_TUser oneSelectedUser = selectedUsers.size() == 1 ? (A_TUser)selectedUsers.get(0) : null;
    A_TUser whoami = UserInfo.getCurrentUser();
    // A null current user counts as neither admin nor the selected user, so only actions with no
    // rights check stay enabled.
    boolean currentUserIsAdmin = (whoami != null) && (whoami.isAdmin());
    boolean currentUserIsSysAdm = isSystemAdministrator();
    boolean oneUserIsCurrentUser = (whoami != null) && (whoami.equals(oneSelectedUser));
    // true when at least one selected user is not a system administrator
    boolean isEnabled = false;

    // An empty selection leaves isEnabled false, so for a user who is not a system administrator
    // every rule below that needs "currentUserIsSysAdm || isEnabled" fails.
    for (A_TUser user : (List<A_TUser>)selectedUsers)
    {
      isEnabled |= !user.isSysAdm();
    }

    // Example: an admin who is not a system administrator selects two "W" users in one domain, one
    // of them a system administrator; isEnabled is true, so migrate is enabled, and
    // MigrateUsersAction drops the system administrator before opening the dialog.
    boolean canMigrateUsers = (currentUserIsAdmin) && (canMigrateUsers(selectedUsers)) &&
        (currentUserIsSysAdm || isEnabled);
    boolean canChangePassword = (currentUserIsAdmin) && (canChangePassword(selectedUsers)) &&
        (currentUserIsSysAdm || isEnabled);
    // Lets a non-admin edit their own account, but only when it is the single selected user.
    boolean canAdminUser = (oneUserIsCurrentUser) || (currentUserIsAdmin);

    // Example: an admin who is not a system administrator selecting one system-administrator user
    // gets canAdminUser true but isEnableEdit false.
    boolean isEnableEdit = canAdminUser && (oneSelectedUser != null) &&
        (currentUserIsSysAdm || !oneSelectedUser.isSysAdm());
    boolean isPasteable = currentUserIsAdmin && mClipboardData != null && !selectedUsers.isEmpty() &&
        (currentUserIsSysAdm || isEnabled);
    boolean isCanReset = currentUserIsAdmin && !selectedUsers.isEmpty() &&
        (currentUserIsSysAdm || isEnabled);
    boolean canMove = currentUserIsAdmin && !selectedUsers.isEmpty() &&
        (currentUserIsSysAdm || isEnabled);

    mAddAction.setEnabled(currentUserIsAdmin);
    mEditAction.setEnabled(isEnableEdit);
    mEditPermissionsAction.setEnabled(isEnableEdit);
    mEditViewsAction.setEnabled(isEnableEdit);
    mEditRedAlertsAction.setEnabled(isEnableEdit);
    // Showing one user's connections needs exactly one selected row and no rights;
    // ShowAllConnectionsAction is never disabled here.
    mShowConnectionsAction.setEnabled(selectedUsers.size() == 1);
    // Deleting uses the same rule as canMove: admin, a non-empty selection, and
    // system-administrator rights or at least one deletable user.
    mDeleteAction.setEnabled(canMove);
    // Copying needs an admin and exactly one selected user, since the copied user becomes the
    // single paste source.
    mCopyAction.setEnabled((currentUserIsAdmin) && (selectedUsers.size() == 1));
    mPasteFavoritesAction.setEnabled(isPasteable);
    mPasteViewsAction.setEnabled(isPasteable);
    mPasteSmartViewsAction.setEnabled(isPasteable);
    mPasteRedAlertsAction.setEnabled(isPasteable);
    mPasteOtherAction.setEnabled(isPasteable);
    mResetFavoritesAction.setEnabled(isCanReset);
    mResetSmartViewsAction.setEnabled(isCanReset);
    mMigrateUsersAction.setEnabled(canMigrateUsers);
    mChangePasswordAction.setEnabled(canChangePassword);
  }

  /**
   * Scans the rows in order and replaces the first cached element equal to oldUser with newUser,
   * then stops; rows whose cached element is null are skipped, and any exception from the model is
   * printed, not rethrown.
   */
  private void userChanged(A_TUser oldUser, A_TUser newUser)
  {
    try
    {
      BG_TScrollTableModel tableModel = (BG_TScrollTableModel)mTable.getModel();

      for (int i = 0; i < tableModel.getRowCount(); i++)
      {
        A_TUser user = (A_TUser)tableModel.getCachedElementAt(i);

        if ((user != null) && (user.equals(oldUser)))
        {
          tableModel.setCachedElementAt(newUser, i);
          return;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * True only for exactly one user whose type is "I"; an empty list, two users, or one user of
   * type "W" all give false.
   */
  private static boolean canChangePassword(List<A_TUser> pUsers)
  {
    if (pUsers.size() != 1)
      return false;
    if (!"I".equals(pUsers.get(0).getType()))
      return false;
    return true;
  }

  /**
   * Returns false only when one of the two BG_TPerm.FlexInfo checks passes and the system property
   * bgm.usetunnel is exactly "1"; every other case, including an unset property or neither check
   * passing, returns true.
   */
  private static boolean isSystemAdministrator()
  {
    if ((BG_TPerm.FlexInfo("aesaas")) || (BG_TPerm.FlexInfo("aeps2")))
    {
      String isTunnelUsed = System.getProperty("bgm.usetunnel");

      if (!"1".equals(isTunnelUsed))
        return true;
      return false;
    }
    else
    {
      return true;
    }
  }

  private static boolean canMigrateUsers(List<A_TUser> pUsers)
  {
    if (pUsers.isEmpty())
      return false;

    String domain = null;
    boolean isFirst = true;

    for (A_TUser user : pUsers)
    {
      if (!Objects.equals(user.getType(), "W"))
        return false;

      String nextDomain = getDomain(user);

      if (isFirst)
      {
        domain = nextDomain;
        isFirst = false;
      }
      else if (!Objects.equals(domain, nextDomain))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Takes the text after the last "@"; "u@sub@dom" gives "dom", "u@" gives "", and a name with no
   * "@" gives "".
   */
  private static String getDomain(A_TUser pUser)
  {
    String loginName = pUser.getName();
    int index = loginName.lastIndexOf('@');

    if (index == -1)
      return "";
    return loginName.substring(index + 1);
  }

  private class EditColumnsAction extends AbstractAction
  {
    public EditColumnsAction()
    {
      putValue("Name", Loc.translate("accounts.menuitem.selectcolumnsinusers"));
      putValue("ActionCommandKey", "columns");
    }

    public void actionPerformed(ActionEvent e)
    {
      // Opens the table's column chooser; reached through the "columns" menu key.
      mTable.showColumnSelectionDialog();
    }
  }

  private class AddAction extends AbstractAction
  {
    public AddAction()
    {
      putValue("Name", Loc.translate("accounts.menuitem.adduser"));
      putValue("ActionCommandKey", "new");
      // The accelerator combines N with the platform's menu shortcut modifier from
      // Toolkit.getMenuShortcutKeyMask.
      putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }

    public void actionPerformed(ActionEvent e)
    {
      A_TUser user = PL_TUsersAddDialog.addUser(SwingUtilities.getWindowAncestor(getPanel()));

      // A non-null result from the add dialog is selected in the table through
      // requestSelectElement and the table takes focus; a null result does nothing.
      if (user != null)
      {
        BG_TScrollTableUtilities.requestSelectElement(mTable, user);
        mTable.requestFocusInWindow();
      }
    }
  }

  private class DeleteAction extends AbstractAction
  {
    public DeleteAction()
    {
      putValue("Name", Loc.translate("accounts.menuitem.deleteuser"));
      putValue("ActionCommandKey", "delete");
      putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    }

    public void actionPerformed(ActionEvent e)
    {
      List selectedUsers = mTable.getSelectedUsers();

      // Guards against a call with nothing selected, even though updateActions disables the action
      // in that case.
      if (selectedUsers.isEmpty())
        return;

      Window iParent = SwingUtilities.getWindowAncestor(getPanel());

      String longText;

      // One selected user names that user in the confirmation; more than one uses the generic
      // plural text.
      if (selectedUsers.size() == 1)
        longText = Loc.translate("accounts.message.deleteuser", ((A_TUser)selectedUsers.get(0)).getName());

      else
        longText = Loc.translate("accounts.message.deleteusers");

      boolean iConfirm = Msg.yesc(iParent, longText, Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("applications.caption.DELETE")) == Msg.YES;

      // Only a YES answer from Msg.yesc proceeds; any other answer deletes nothing.
      if (iConfirm)
      {
        try
        {
          boolean currentUserIsSysAdm = PL_TUsersPlugin.isSystemAdministrator();
          List deletableUserIds = new ArrayList(selectedUsers.size());

          // Users who are not system administrators silently skip system-administrator accounts;
          // if all selected users are skipped, removeUsers receives an empty list.
          for (A_TUser user : (List<A_TUser>)selectedUsers)
            if ((currentUserIsSysAdm) || (!user.isSysAdm()))
              deletableUserIds.add(user.getId());
          int countUserDeleted = UserInfo.getAuthenticateServer().removeUsers(deletableUserIds);

          // The table is refetched only when the server reports at least one deletion.
          if (countUserDeleted > 0)
            mTable.refresh();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();

          String shortText;

          // The failure text follows the same one-versus-many choice as the confirmation text.
          if (selectedUsers.size() == 1)
            shortText = Loc.translate("accounts.message.failedtodeleteuser", ((A_TUser)selectedUsers.get(0)).getName());
          else
            shortText = Loc.translate("accounts.message.failedtodeleteusers");
          Msg.exerr(getPanel(), shortText, ex.getLocalizedMessage(), ex);
        }
      }
    }
  }

  private class EditAction extends AbstractAction
  {
    public EditAction()
    {
      putValue("Name", Loc.translate("accounts.menuitem.edituser"));
      putValue("ActionCommandKey", "open");
      putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }

    public void actionPerformed(ActionEvent e)
    {
      int[] rows = mTable.getSelectedRows();

      // Acts only on a single selected row, and a null user at that row ends the action.
      if (rows.length != 1)
        return;
      A_TUser user = mTable.getUserAt(rows[0]);

      if (user == null)
        return;
      user = PL_TUsersEditDialog.editUser(SwingUtilities.getWindowAncestor(getPanel()), user);
      // The edited user returned by the dialog is written into the cached row at the same index,
      // so the table shows it without a refetch; a null result leaves the row as it was.
      if (user != null)
        try
        {
          BG_TScrollTableModel tableModel = (BG_TScrollTableModel)mTable.getModel();

          tableModel.setCachedElementAt(user, rows[0]);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
    }
  }

  private class EditPermissionsAction extends AbstractAction
  {
    public EditPermissionsAction()
    {
      putValue("Name", Loc.translate("accounts.menuitem.editpermissions"));
    }

    public void actionPerformed(ActionEvent e)
    {
      int[] rows = mTable.getSelectedRows();

      if (rows.length != 1)
        return;
      A_TUser user = mTable.getUserAt(rows[0]);

      if (user == null)
        return;
      // Unlike EditAction, the dialog's outcome is not written back into the table.
      PL_TUsersEditPermissionsDialog.editPermissions(SwingUtilities.getWindowAncestor(getPanel()), user);
    }
  }

  private class EditViewsAction extends AbstractAction
  {
    public EditViewsAction()
    {
      putValue("Name", Loc.translate("accounts.menuitem.editviews"));
    }

    public void actionPerformed(ActionEvent e)
    {
      int[] rows = mTable.getSelectedRows();

      if (rows.length != 1)
        return;
      A_TUser user = mTable.getUserAt(rows[0]);

      if (user == null)
        return;
      // The views editor also receives the frame's plugin handler from mContext.
      PL_TUsersEditViewsDialog.editViews(SwingUtilities.getWindowAncestor(getPanel()), mContext.getPluginHandler(), user);
    }
  }

  private class EditRedAlertsAction extends AbstractAction
  {
    public EditRedAlertsAction()
    {
      putValue("Name", Loc.translate("accounts.menuitem.editredalerts"));
    }

    public void actionPerformed(ActionEvent e)
    {
      int[] rows = mTable.getSelectedRows();

      if (rows.length != 1)
        return;
      A_TUser user = mTable.getUserAt(rows[0]);

      if (user == null)
        return;
      PL_TUsersEditRedAlertsDialog.editRedAlerts(SwingUtilities.getWindowAncestor(getPanel()), user);
    }
  }

  private class ShowConnectionsAction extends AbstractAction
  {
    public ShowConnectionsAction()
    {
      putValue("Name", Loc.translate("accounts.menuitem.showconnections"));
    }

    public void actionPerformed(ActionEvent e)
    {
      int[] rows = mTable.getSelectedRows();

      if (rows.length != 1)
        return;
      A_TUser user = mTable.getUserAt(rows[0]);

      if (user == null)
        return;
      PL_TUsersConnectionsDialog.showConnections(SwingUtilities.getWindowAncestor(getPanel()), user);
    }
  }

  private class ShowAllConnectionsAction extends AbstractAction
  {
    public ShowAllConnectionsAction()
    {
      putValue("Name", Loc.translate("accounts.menuitem.showallconnections"));
    }

    public void actionPerformed(ActionEvent e)
    {
      // Needs no selection, so it works on an empty table.
      PL_TUsersConnectionsDialog.showAllConnections(SwingUtilities.getWindowAncestor(getPanel()));
    }
  }

  private class ChangePasswordAction extends AbstractAction
  {
    public ChangePasswordAction()
    {

      putValue("Name", Loc.translate("accounts.menuitem.changepassword"));
    }

    public void actionPerformed(ActionEvent e)
    {
      Window parent = SwingUtilities.getWindowAncestor(getPanel());
      List<A_TUser> users = mTable.getSelectedUsers();

      // Only the single-user check is repeated here; the type "I" rule is enforced only through
      // updateActions disabling the action.
      if (users.size() != 1)
        return;
      A_TUser user = users.get(0);

      PL_TUsersChangePasswordDialog.changePassword(parent, user);
    }
  }

  private class MigrateUsersAction extends AbstractAction
  {
    public MigrateUsersAction()
    {
      putValue("Name", Loc.translate("accounts.menuitem.migrateusers"));
    }

    public void actionPerformed(ActionEvent e)
    {
      Window parent = SwingUtilities.getWindowAncestor(getPanel());
      List<A_TUser> users = mTable.getSelectedUsers();
      boolean systemAdmin = PL_TUsersPlugin.isSystemAdministrator();

      // Users who are not system administrators have system-administrator accounts removed from
      // the list handed to the dialog, so that list must support removal.
      if (!systemAdmin)
      {
        users.removeIf(A_TUser::isSysAdm);
      }

      // The table is only repainted, and only when the dialog returns a non-null result.
      if (PL_TUsersMigrateDialog.migrateUsers(parent, users) != null)
      {
        mTable.repaint();
      }
    }
  }

  private class RefreshAction extends AbstractAction
  {
    public RefreshAction()
    {
      putValue("Name", Loc.translate("p.m.REFRESH"));
      putValue("ActionCommandKey", "refresh");
    }

    public void actionPerformed(ActionEvent e)
    {
      // Refreshes both the table rows and the monitor, whose change event then updates the online
      // count in the status.
      mTable.refresh();
      mUsersMonitor.refresh();
    }
  }

  private class CopyAction extends AbstractAction
  {
    public CopyAction()
    {
      putValue("Name", Loc.translate("p.m.COPY"));
      putValue("ActionCommandKey", "copy");
    }

    public void actionPerformed(ActionEvent e)
    {
      int[] selectedRows = mTable.getSelectedRows();

      if (selectedRows.length != 1)
        return;
      A_TUser user = mTable.getUserAt(selectedRows[0]);
      if (user != null)
        try
        {
          // The user's name goes to the system clipboard, with a null name written as ""; a
          // clipboard failure is printed and does not stop the copy.
          StringSelection selection = new StringSelection(Objects.toString(user.getName(), ""));

          Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      // Runs even when getUserAt returned null, which clears the paste source; updateActions then
      // enables or disables the paste actions to match.
      PL_TUsersPlugin.this.mClipboardData = user;
      updateActions();
    }
  }

  private class PasteAction extends AbstractAction
  {
    /**
     * Selects the branch in actionPerformed; the same flavor also forms the menu label key
     * "accounts.menuitem." plus the flavor.
     */
    private String mFlavor;

    public PasteAction(String iFlavor)
    {
      mFlavor = iFlavor;
      putValue("Name", Loc.translate("accounts.menuitem." + iFlavor));
      putValue("ActionCommandKey", "paste");
    }

    public void actionPerformed(ActionEvent e)
    {
      List users = mTable.getSelectedUsers();

      // The source user is removed from the targets. Example: copying from A, then selecting A and
      // B, pastes only to B; selecting only A leaves an empty list and the action returns.
      users.remove(mClipboardData);

      if (!PL_TUsersPlugin.isSystemAdministrator())
      {
        users.removeIf((Predicate<A_TUser>)A_TUser::isSysAdm);
      }

      if (users.isEmpty())
        return;
      Window parent;
      switch (mFlavor)
      {
        case "favorites":

          try
          {
            int copied = PL_TUsers.pasteFavorites(mClipboardData, users);
            String longText;

            // The count decides the message: 0 names the source user, 1 uses the singular text,
            // and 3 passes the number 3 into the plural text.
            if (copied == 0)
              longText = Loc.translate("accounts.info.nofavoritescopied", mClipboardData.getName());
            else if (copied == 1)
              longText = Loc.translate("accounts.info.onefavoritecopied");
            else
              longText = Loc.translate("accounts.info.multiplefavoritescopied", Integer.valueOf(copied));
            Msg.inf(getPanel(), Loc.translate("accounts.message.favoritescopied"), longText);
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
            Msg.err(getPanel(), Loc.translate("accounts.message.failedtopastefavorites"), ex.getLocalizedMessage());
          }

          break;
        case "views":

          try
          {
            // Views and red alerts report nothing on success; only a failure shows a message.
            PL_TUsers.pasteViews(mContext, mClipboardData, users);
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
            Msg.err(getPanel(), Loc.translate("accounts.message.pasteviewsfailed"), ex.getLocalizedMessage());
          }
          break;

        case "smartviews":
          try
          {
            int copied = PL_TUsers.pasteSmartViews(mContext, mClipboardData, users);
            String longText;

            // Same 0, 1 or many message choice as the favorites branch, using the smart-view
            // texts.
            if (copied == 0)
              longText = Loc.translate("accounts.info.nosmartviewscopied", mClipboardData.getName());
            else if (copied == 1)
              longText = Loc.translate("accounts.info.onesmartviewcopied");
            else
              longText = Loc.translate("accounts.info.multiplesmartviewscopied", Integer.valueOf(copied));
            Msg.inf(getPanel(), Loc.translate("accounts.message.smartviewscopied"), longText);
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
            Msg.err(getPanel(), Loc.translate("accounts.message.failedtopastesmartviews"), ex.getLocalizedMessage());
          }
          break;

        case "redalerts":

          try
          {
            PL_TUsers.pasteRedAlerts(mContext, mClipboardData, users);
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
            Msg.err(getPanel(), Loc.translate("accounts.message.failedtopasteredalerts"), ex.getLocalizedMessage());
          }
          break;
        case "other":

          // "other" hands the same filtered target list to CopyFlavorsDialog, where the user picks
          // several settings at once.
          parent = SwingUtilities.getWindowAncestor(getPanel());
          new CopyFlavorsDialog(parent, mContext, mClipboardData, users).setVisible(true);
      }
    }
  }

  private class ResetAction extends AbstractAction
  {
    private String mFlavor;

    public ResetAction(String iFlavor)
    {
      mFlavor = iFlavor;
      putValue("Name", Loc.translate("accounts.menuitem." + iFlavor));
      putValue("ActionCommandKey", "paste");
    }

    public void actionPerformed(ActionEvent e)
    {
      // Resetting needs no clipboard source; only system-administrator accounts are filtered out
      // for users who are not system administrators.
      List users = mTable.getSelectedUsers();

      if (!PL_TUsersPlugin.isSystemAdministrator())
      {
        users.removeIf((Predicate<A_TUser>)A_TUser::isSysAdm);
      }

      if (users.isEmpty())
        return;
      switch (mFlavor)
      {
        case "favorites":

          try
          {
            PL_TUsers.resetFavorites(users);
            // The reported count is the number of users left after filtering, not a count returned
            // by the server.
            Msg.inf(getPanel(), Loc.translate("accounts.message.favoritesremoved"), Loc.translate("accounts.info.favoritesremoved", Integer.valueOf(users.size())));
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
            Msg.err(getPanel(), Loc.translate("accounts.message.failedtoresetfavorites"), ex.getLocalizedMessage());
          }
          break;

        case "smartviews":
          try
          {
            PL_TUsers.resetSmartViews(mContext, users);
            Msg.inf(getPanel(), Loc.translate("accounts.message.smartviewsremoved"), Loc.translate("accounts.info.smartviewsremoved", Integer.valueOf(users.size())));
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
            Msg.err(getPanel(), Loc.translate("accounts.message.failedtoresetsmartviews"), ex.getLocalizedMessage());
          }
      }
    }
  }

  /**
   * Receives event-broker events; only type AAServer with operation "userMigrated" leads to any
   * work.
   */
  private class EventBrokerHandler implements EB_IHandler
  {
    public void HandleEvent(Hashtable<?, ?> iEvent)
    {
      if ("AAServer".equals(iEvent.get("Type")))
      {
        if ("userMigrated".equals(iEvent.get("Operation")))
        {
          // Objects.requireNonNull throws NullPointerException here, before anything is scheduled,
          // when the event lacks either user.
          final A_TUser oldUser = (A_TUser)Objects.requireNonNull(iEvent.get("oldUser"));
          final A_TUser newUser = (A_TUser)Objects.requireNonNull(iEvent.get("newUser"));

          // invokeLater runs userChanged on the Swing event thread, where the table model may be
          // changed.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              PL_TUsersPlugin.this.userChanged(oldUser, newUser);
            }
          });
        }
      }
    }
  }

  private class UsersChangeHandler implements ChangeListener
  {
    /**
     * Monitor changes only affect the online count in the status, so the actions are not
     * recomputed.
     */
    public void stateChanged(ChangeEvent e)
    {
      updateStatus();
    }
  }

  private class TableModelHandler implements TableModelListener
  {
    /**
     * Row changes can alter both the counts and the selected users, so both status and actions are
     * recomputed.
     */
    public void tableChanged(TableModelEvent e)
    {
      updateStatus();
      updateActions();
    }
  }

  private class ScrollPageHandler implements BG_IScrollPageListener<A_TUser>
  {
    /**
     * Marks the plugin busy while a page of users is fetched and clears it once the page arrives.
     */
    public void scrollPageFetching(BG_TScrollPageEvent<A_TUser> pEvent)
    {
      setBusy(true);
    }

    public void scrollPageFetched(BG_TScrollPageEvent<A_TUser> pEvent)
    {
      setBusy(false);
    }
  }

  private class ListSelectionHandler implements ListSelectionListener
  {
    public void valueChanged(ListSelectionEvent e)
    {
      // Actions are recomputed only once the selection stops adjusting, while the status is
      // updated on every selection event.
      if (!e.getValueIsAdjusting())
        updateActions();
      PL_TUsersPlugin.this.updateStatus();
    }
  }

  private class PredicateChangeHandler implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent e)
    {
      // Forwards each scope-bar predicate to the debouncer instead of filtering the table
      // directly.
      mPredicateDebouncer.setPredicate((BG_IPredicate)e.getNewValue());
    }
  }

  private class FilterChangeHandler implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent pEvent)
    {
      BG_IPredicate predicate = (BG_IPredicate)pEvent.getNewValue();

      // The predicate must be set before refresh, so the refetch uses the new filter.
      mTable.setPredicate(predicate);
      mTable.refresh();
    }
  }

  private class DoubleClickHandler extends MouseAdapter
  {
    public void mouseClicked(MouseEvent e)
    {
      // Reacts to a double-click of the first mouse button, only while editing is enabled, by
      // sending EditAction an ACTION_PERFORMED event with the "open" command.
      if ((e.getButton() == 1) && (e.getClickCount() == 2) && (mEditAction.isEnabled()))
      {
        ActionEvent event = new ActionEvent(e.getSource(), 1001, "open", e.getWhen(), e.getModifiers());

        mEditAction.actionPerformed(event);
      }
    }
  }

  /**
   * Modal dialog for pasting several kinds of settings from one source user to a list of targets;
   * each check box picks one kind.
   */
  private static class CopyFlavorsDialog extends BG_TOptionDialog
  {
    private PL_IFrameContext mContext;
    private A_TUser mFrom;
    private List<A_TUser> mSelectedUsers;
    private BG_TCheckBox mFavorites;
    private BG_TCheckBox mViews;
    private BG_TCheckBox mSmartViews;
    private BG_TCheckBox mRedAlerts;

    public CopyFlavorsDialog(Window iParent, PL_IFrameContext iContext, A_TUser iFrom, List<A_TUser> iSelectedUsers)
    {
      super(iParent);
      setModal(true);
      setTitle(Loc.translate("accounts.title.pastesettings"));
      mContext = iContext;
      mFrom = iFrom;
      mSelectedUsers = iSelectedUsers;
      mFavorites = new BG_TCheckBox(Loc.translate("accounts.checkbox.favorites"));
      mViews = new BG_TCheckBox(Loc.translate("accounts.checkbox.views"));
      mSmartViews = new BG_TCheckBox(Loc.translate("accounts.checkbox.smartviews"));
      mRedAlerts = new BG_TCheckBox(Loc.translate("accounts.checkbox.redalerts"));

      BG_TParameterGroup group = new BG_TParameterGroup(true);
      BG_TPageBox page = new BG_TPageBox();

      page.add(new BG_TParameterContainer(group, mFavorites));
      page.add(new BG_TParameterContainer(group, mViews));
      page.add(new BG_TParameterContainer(group, mSmartViews));
      page.add(new BG_TParameterContainer(group, mRedAlerts));
      setContent(page);
      getYesButton().setVisible(true);
      getCancelButton().setVisible(true);
      pack();
      // The minimum size is the preferred size, which getPreferredSize widens to at least 380
      // pixels.
      setMinimumSize(getPreferredSize());
      setLocationRelativeTo(null);
    }

    public Dimension getPreferredSize()
    {
      Dimension dimension = super.getPreferredSize();

      // Example: a packed width of 300 becomes 380, while a width of 450 stays 450.
      dimension.width = Math.max(380, dimension.width);
      return dimension;
    }

    public void yes()
    {
      // Pastes run in the order favorites, smart views, views, red alerts, and their copy counts
      // are ignored; a failure shows an error and returns, leaving earlier pastes applied.
      if (mFavorites.isSelected())
      {
        try
        {
          PL_TUsers.pasteFavorites(mFrom, mSelectedUsers);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          Msg.err(this, Loc.translate("accounts.message.failedtopastefavorites"), ex.getLocalizedMessage());
          return;
        }
      }
      if (mSmartViews.isSelected())
      {
        try
        {
          PL_TUsers.pasteSmartViews(mContext, mFrom, mSelectedUsers);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          Msg.err(this, Loc.translate("accounts.message.failedtopastesmartviews"), ex.getLocalizedMessage());
          return;
        }
      }
      if (mViews.isSelected())
      {
        try
        {
          PL_TUsers.pasteViews(mContext, mFrom, mSelectedUsers);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          Msg.err(this, Loc.translate("accounts.message.pasteviewsfailed"), ex.getLocalizedMessage());
          return;
        }
      }
      if (mRedAlerts.isSelected())
      {
        try
        {
          PL_TUsers.pasteRedAlerts(mContext, mFrom, mSelectedUsers);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          Msg.err(this, Loc.translate("accounts.message.failedtopasteredalerts"), ex.getLocalizedMessage());
          return;
        }
      }
      // Reached only when every chosen paste succeeded, or when no box was checked.
      super.yes();
    }
  }
}
