/*
 * Swing plugin that lists groups in a paged table and lets an admin add, edit, rename and delete
 * them, plus refresh and choose columns. init must run first: it creates the actions, table, popup
 * menu, scope bar and debouncer and wires every listener, and the other methods read those fields.
 * Filter changes travel from the scope bar through PredicateChangeHandler into the debouncer,
 * whose "predicate" event reaches FilterChangeHandler, which sets the table's predicate and
 * refreshes it. Table-model and selection events keep the status text and the enabled state of the
 * actions in step with the rows and the selection.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableUtilities;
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
import com.dorviza.server.auth.clt.A_TGroup;
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/*****************************************************************************
 * Plugin for managing groups.
 ****************************************************************************/
public class PL_TGroupsPlugin extends PL_IPlugin {

   static {
      // Runs once when the class loads, so both localization databases are registered before any
      // instance calls Loc.translate.
      Loc.addDatabase("accounts");
      Loc.addDatabase("predicate");
   }

   private JPanel mPanel;
   private PL_TGroupsTable mTable;
   private BG_TSearchField mSearchField;
   private PL_TScopeBar mScopeBar;
   private PL_TSearchHandler mSearchHandler;
   private BG_TPredicateDebouncer mPredicateDebouncer;
   /**
    * Built lazily by getToolbarItems and then reused, so every call returns the same array.
    */
   private Object[] mToolbarItems;
   
   private PL_TGroupsPlugin.EditColumnsAction mEditColumnsAction;
   private PL_TGroupsPlugin.AddAction mAddAction;
   private PL_TGroupsPlugin.DeleteAction mDeleteAction;
   private PL_TGroupsPlugin.EditAction mEditAction;
   private PL_TGroupsPlugin.RenameAction mRenameAction;
   private Action mRefreshAction;

   /*****************************************************************************
    * {@inheritDoc}
    ****************************************************************************/
   @Override
   public void init(PL_IFrameContext context) {
      // The actions are created before the popup menu and before updateActions, both of which need
      // them to be non-null.
      mEditColumnsAction = new EditColumnsAction();
      mAddAction = new AddAction();
      mDeleteAction = new DeleteAction();
      mEditAction = new EditAction();
      mRenameAction = new RenameAction();
      mRefreshAction = new PL_TGroupsPlugin.RefreshAction();

      mTable = new PL_TGroupsTable();
      JPopupMenu jpm = new JPopupMenu();
      jpm.add(mEditAction);
      jpm.addSeparator();
      jpm.add(mRenameAction);
      jpm.addSeparator();
      jpm.add(mAddAction);
      jpm.add(mDeleteAction);
      mTable.setComponentPopupMenu(jpm);
      mSearchField = new BG_TSearchField();
      // The scope bar shares the same search field that getToolbarItems later places on the
      // toolbar, and it starts hidden.
      mScopeBar = createScopeBar(mSearchField);
      mScopeBar.setVisible(false);
      mSearchHandler = new PL_TSearchHandler(mScopeBar);
      mPredicateDebouncer = new BG_TPredicateDebouncer();
      // The debouncer is the only source of predicate changes that reach the table, through
      // FilterChangeHandler.
      mPredicateDebouncer.addPropertyChangeListener("predicate", new PL_TGroupsPlugin.FilterChangeHandler());

      BG_TScrollPane s = new BG_TScrollPane(mTable);
      s.setBorder(BorderFactory.createEmptyBorder());

      mPanel = new JPanel(new BorderLayout());
      mPanel.add(mScopeBar, BorderLayout.NORTH);
      mPanel.add(s, BorderLayout.CENTER);

      // Assumes the groups table is backed by a BG_TScrollTableModel; the model listeners keep the
      // status and busy state current.
      BG_TScrollTableModel tableModel = (BG_TScrollTableModel) mTable.getModel();
      mTable.addMouseListener(new PL_TGroupsPlugin.DoubleClickHandler());
      mTable.getSelectionModel().addListSelectionListener(new PL_TGroupsPlugin.ListSelectionHandler());
      tableModel.addTableModelListener(new PL_TGroupsPlugin.TableModelHandler());
      tableModel.addScrollPageListener(new PL_TGroupsPlugin.ScrollPageHandler());

      // Sets the status text and action states once up front, before any table or selection event
      // has fired.
      updateStatus();
      updateActions();
   }

   /*****************************************************************************
    * {@inheritDoc}
    ****************************************************************************/
   @Override
   public void show() {

   }

   /*****************************************************************************
    * {@inheritDoc}
    ****************************************************************************/
   @Override
   public void hide() {

   }

   /*****************************************************************************
    * {@inheritDoc}
    ****************************************************************************/
   @Override
   public void destroy() {
      // Precondition: init must have run, since mTable is only assigned there.
      mTable.dispose();
   }

   /*****************************************************************************
    * {@inheritDoc}
    ****************************************************************************/
   @Override
   public Object[] getToolbarItems() {
      // Built on the first call only: an Add button, a null separator, a Delete button, horizontal
      // glue, then the shared search field.
      if (mToolbarItems == null) {
         List<Object> l = new ArrayList<Object>();
         l.add(new BG_TActionAdapter(
            mAddAction,
            Loc.translate("accounts.button.addgroup"),
            BG_TImageIcon.LoadImageFor("group_new_button")));
         l.add(null);   // separator
         l.add(new BG_TActionAdapter(
            mDeleteAction,
            Loc.translate("applications.caption.DELETE"),
            BG_TImageIcon.LoadImageFor("delete_button")));
         l.add(Box.createHorizontalGlue());
         l.add(mSearchField);

         mToolbarItems = new Object[l.size()];
         l.toArray(mToolbarItems);
      }
      return mToolbarItems;
   }

   /*****************************************************************************
    * {@inheritDoc}
    ****************************************************************************/
   @Override
   public Action GetActionForMenuItem(String actionID) {
      // Each id matches the ACTION_COMMAND_KEY of the action it returns; "find" and "search" come
      // from the scope bar, and any other id yields null.
      if ("refresh".equals(actionID)) {
         return mRefreshAction;
      }
      if ("columns".equals(actionID)) {
         return mEditColumnsAction;
      }
      if ("new".equals(actionID)) {
         return mAddAction;
      }
      if ("open".equals(actionID)) {
         return mEditAction;
      }
      if ("rename".equals(actionID)) {
         return mRenameAction;
      }
      if ("delete".equals(actionID)) {
         return mDeleteAction;
      }
      if ("find".equals(actionID)) {
         return mScopeBar.getFindAction();
      }
      if ("search".equals(actionID)) {
         return mScopeBar.getSearchAction();
      }
      return null;
   }

     /*****************************************************************************
    * {@inheritDoc}
    ****************************************************************************/
   @Override
   public Object GetUserPreferences() {
      // The table preferences are stored under the key "Table", which is the same key
      // SetUserPreferences reads back.
      Hashtable<String, Object> ht = new Hashtable<String, Object>();
      ht.put("Table", mTable.getPreferences());
      return ht;
   }

   /*****************************************************************************
    * {@inheritDoc}
    ****************************************************************************/
   @Override
   public void SetUserPreferences(Object p) {
      // Input that is not a Hashtable is ignored, and the mTable check skips calls made before
      // init; a missing "Table" key passes null on to setPreferences.
      if (p instanceof Hashtable) {
         Hashtable<?, ?> ht = (Hashtable<?, ?>) p;
         if (mTable != null) {
            Object o = ht.get("Table");
            mTable.setPreferences(o);
         }
      }
   }
   
   /*****************************************************************************
    * {@inheritDoc}
    ****************************************************************************/
   @Override
   public JPanel getPanel() {
      return mPanel;
   }

   /*****************************************************************************
    * {@inheritDoc}
    ****************************************************************************/
   @Override
   public PL_ISearchHandler getSearchHandler() {
      return mSearchHandler;
   }
   
   /*****************************************************************************
    * Create the scope bar.
    * 
    * @param searchField the search field. Will be used to filter the groups.
    * @return a scope bar.
    ****************************************************************************/
   private PL_TScopeBar createScopeBar(BG_TSearchField searchField) {
      // create the templates for the predicate editor.
      List<BG_TTemplate> templateList = PL_TGroupsFilter.getTemplates();
      // The list is copied into an array because setTemplates takes an array.
      BG_TTemplate[] templates = new BG_TTemplate[templateList.size()];
      templateList.toArray(templates);

      BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
      predicateEditor.setTemplates(templates);

      // create the scope editor.
      BG_TScopeEditor scopeEditor = new BG_TScopeEditor(
         new String[]{A_IIF.sAEGroupsCols[4]},
         new String[]{Loc.translate("accounts.column.name")});
      // Quick search through the scope editor covers only column index 4, which is labelled as the
      // name column.
      scopeEditor.setSearchField(searchField);

      // default predicate.
      BG_TCompoundPredicate defaultPredicate = new BG_TCompoundPredicate(
         BG_TCompoundPredicate.Operator.AND,
         new BG_IPredicate[]{
            new BG_TComparisonPredicate(
               A_IIF.sAEGroupsCols[2],
               BG_IRule.createDefaultRule(BG_TDateRule.class)),
         });

      PL_TScopeBar sb = new PL_TScopeBar();
      sb.setScopeEditor(scopeEditor);
      sb.setSearchField(searchField);
      sb.setPredicateEditor(predicateEditor);
      // The default predicate is an AND holding a single comparison on column index 2 with a
      // default date rule.
      sb.setDefaultPredicate(defaultPredicate);
      // Scope-bar changes go to the debouncer instead of straight to the table, so the table is
      // only refreshed when the debouncer fires.
      sb.addPropertyChangeListener("predicate", new PL_TGroupsPlugin.PredicateChangeHandler());
      return sb;
   }

   /*****************************************************************************
    * Update the status text.
    ****************************************************************************/
   private void updateStatus() {      
      String status;
      
      // Three cases: no selection and exactly one row gives the single-group text; no selection
      // otherwise, including zero rows, gives the count text; any selection gives selected and
      // total counts, for example 3 and 40.
      if (mTable.getSelectedRowCount() == 0) {
         if (mTable.getModel().getRowCount() == 1) {
            status = Loc.translate("accounts.status.onegroup");
         }
         else  {
            status = Loc.translate("accounts.status.multiplegroups", mTable.getModel().getRowCount());
         }
      }
      else {
         status = Loc.translate("accounts.status.selectedgroups", mTable.getSelectedRowCount(), mTable.getModel().getRowCount());
      }
      setStatus(status);
   }

   /*****************************************************************************
    * Update the state of various actions.
    ****************************************************************************/
   private void updateActions() {
      // A null current user counts as non-admin, so every action listed here is disabled. For an
      // admin, edit and rename need exactly one selected group and delete needs one or more: with
      // 2 selected, only add and delete are enabled.
      List<A_TGroup> l = mTable.getSelectedGroups();
      A_TUser u = UserInfo.getCurrentUser();
      boolean admin = u != null && u.isAdmin();
      mAddAction.setEnabled(admin);
      mEditAction.setEnabled(admin && l.size() == 1);
      mRenameAction.setEnabled(admin && l.size() == 1);
      mDeleteAction.setEnabled(admin && l.size() > 0);
   }

   /*****************************************************************************
    * Apply new predicate.
    ****************************************************************************/
   private class FilterChangeHandler implements PropertyChangeListener {

      public FilterChangeHandler() {
         super();
      }

      @Override
      public void propertyChange(PropertyChangeEvent pce) {
         // The event value is cast to a predicate, stored on the table, and then the table is
         // reloaded with it.
         final BG_IPredicate newFilter = (BG_IPredicate) pce.getNewValue();
         mTable.setPredicate(newFilter);
         mTable.refresh();
      }

   }

   /*****************************************************************************
    * Listen for predicate changes.
    ****************************************************************************/
   private class PredicateChangeHandler implements PropertyChangeListener {

      public PredicateChangeHandler() {
         super();
      }

      @Override
      public void propertyChange(PropertyChangeEvent pce) {
         // Passes the scope bar's new predicate to the debouncer, which decides when
         // FilterChangeHandler sees it.
         mPredicateDebouncer.setPredicate((BG_IPredicate) pce.getNewValue());
      }

   }

   /*****************************************************************************
    * Listen to table model events.
    ****************************************************************************/
   private class TableModelHandler implements TableModelListener {

      public TableModelHandler() {
      }

      @Override
      public void tableChanged(TableModelEvent tme) {
         // Every model change, such as rows arriving or being removed, recounts the status.
         updateStatus();
      }

   }

   /*****************************************************************************
    * Listen to row selection changes.
    ****************************************************************************/
   private class ListSelectionHandler implements ListSelectionListener {

      public ListSelectionHandler() {
         super();
      }

      @Override
      public void valueChanged(ListSelectionEvent lse) {
         // Actions are updated only once the selection settles, while the status text follows
         // every selection event, including intermediate ones.
         if (!lse.getValueIsAdjusting()) {
            updateActions();
         }
         updateStatus();
      }

   }

   /*****************************************************************************
    * Call extra code for pending tasks on the scroll table model.
    ****************************************************************************/
   private class ScrollPageHandler implements BG_IScrollPageListener<A_TGroup> {

      public ScrollPageHandler() {
         super();
      }

      @Override
      public void scrollPageFetching(BG_TScrollPageEvent<A_TGroup> thiEvent) {
         // Marks the plugin busy while a page is fetched; scrollPageFetched clears the flag again.
         setBusy(true);
      }

      @Override
      public void scrollPageFetched(BG_TScrollPageEvent<A_TGroup> thiEvent) {
         setBusy(false);
      }

   }

   private class DoubleClickHandler extends MouseAdapter {

      public DoubleClickHandler() {
         super();
      }

      @Override
      public void mouseClicked(MouseEvent e) {
         // A left double-click opens the editor only when the edit action is enabled, which means
         // an admin with exactly one row selected.
         if ((e.getButton() == MouseEvent.BUTTON1)
            && (e.getClickCount() == 2)
            && mEditAction.isEnabled()) {
            // Builds an event with the "open" command, which matches the edit action's own command
            // key.
            ActionEvent ae = new ActionEvent(
               e.getSource(),
               ActionEvent.ACTION_PERFORMED,
               "open",
               e.getWhen(),
               e.getModifiers());
            mEditAction.actionPerformed(ae);
         }
      }
   }

   private class RefreshAction extends AbstractAction {

      public RefreshAction() {
         super();
         this.putValue(AbstractAction.NAME, Loc.translate("p.m.REFRESH"));
         this.putValue(AbstractAction.ACTION_COMMAND_KEY, "refresh");
      }

      @Override
      public void actionPerformed(ActionEvent ae) {
         // Reloads the rows using the predicate currently set on the table.
         mTable.refresh();
      }

   }

   private class EditColumnsAction extends AbstractAction {

      public EditColumnsAction() {
         super();
         this.putValue(AbstractAction.NAME, Loc.translate("accounts.menuitem.selectcolumnsingroups"));
         this.putValue(AbstractAction.ACTION_COMMAND_KEY, "columns");
      }

      @Override
      public void actionPerformed(ActionEvent ae) {
         mTable.showColumnSelectionDialog();
      }

   }

   private class AddAction extends AbstractAction {

      public AddAction() {
         super();
         putValue(AbstractAction.NAME, Loc.translate("accounts.menuitem.addgroup"));
         putValue(AbstractAction.ACTION_COMMAND_KEY, "new");
         putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      }

      @Override
      public void actionPerformed(ActionEvent ae) {
         // A null result skips the selection step; otherwise the new group is selected in the
         // table and focus returns to the table.
         A_TGroup g = PL_TGroupsAddDialog.addGroup(SwingUtilities.getWindowAncestor(getPanel()));
         if (g != null) {
            BG_TScrollTableUtilities.requestSelectElement(mTable, g);
            mTable.requestFocusInWindow();
         }
      }

   }

   private class DeleteAction extends AbstractAction {

      public DeleteAction() {
         super();
         putValue(AbstractAction.NAME, Loc.translate("applications.caption.DELETE"));
         putValue(AbstractAction.ACTION_COMMAND_KEY, "delete");
         putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
      }

      @Override
      public void actionPerformed(ActionEvent ae) {
         // With nothing selected the action returns before any prompt is shown.
         List<A_TGroup> l = mTable.getSelectedGroups();
         if (l.isEmpty()) {
            return;
         }
         Window w = SwingUtilities.getWindowAncestor(getPanel());
         int answer;
         String msg;
         // One group names that group in the prompt; several groups get a generic message.
         if (l.size() == 1) {
            msg = Loc.translate("accounts.message.deletegroup", l.get(0).getName());
         }
         else {
            msg = Loc.translate("accounts.message.deletegroups");
         }
         answer = Msg.yesc(
            w,
            msg,
            Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
            Loc.translate("applications.caption.DELETE"));
         // Only an answer of 0 proceeds with the delete; any other answer leaves the groups as
         // they are.
         if (answer != 0) {
            return;
         }
         try {
            // The ids are collected in selection order and removed in one server call; the table
            // is refreshed only when the returned count is above 0.
            List<String> ids = new ArrayList<String>(l.size());
            for (A_TGroup g : l) {
               ids.add(g.getId());
            }
            int count = UserInfo.getAuthenticateServer().removeGroups(ids);
            if (count > 0) {
               mTable.refresh();
            }
         } catch (Exception e) {
            // Any failure is logged and then reported, again naming the group when only one was
            // selected.
            e.printStackTrace();
            if (l.size() == 1) {
               msg = Loc.translate("accounts.message.failedtodeletegroup", l.get(0).getName());
            }
            else {
               msg = Loc.translate("accounts.message.failedtodeletegroups");
            }
            Msg.exerr(getPanel(), msg, e.getLocalizedMessage(), e);
         }
      }

   }

   private class EditAction extends AbstractAction {

      public EditAction() {
         super();
         putValue(AbstractAction.NAME, Loc.translate("accounts.menuitem.editgroup"));
         putValue(AbstractAction.ACTION_COMMAND_KEY, "open");
         putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      }

      @Override
      public void actionPerformed(ActionEvent ae) {
         // Works on the single selected view row; zero or several selected rows do nothing.
         int[] sel = mTable.getSelectedRows();
         if (sel.length != 1) {
            return;
         }
         A_TGroup g = mTable.getGroupAt(sel[0]);
         // A null group at that row stops the action before the dialog opens.
         if (g == null) {
            return;
         }
         // The dialog returns the updated group, or null when nothing was saved.
         g = PL_TGroupsEditDialog.editGroup(SwingUtilities.getWindowAncestor(getPanel()), g);
         if (g != null) {
            BG_TScrollTableModel<A_TGroup> model = (BG_TScrollTableModel) mTable.getModel();
            try {
               // Writes the returned group into the model's cache at the same row, so the row
               // shows it without a reload; a failure here is only logged.
               model.setCachedElementAt(g, sel[0]);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

   }

   private class RenameAction extends AbstractAction {

      public RenameAction() {
         super();
         putValue(AbstractAction.NAME, Loc.translate("applications.menuitem.RENAME"));
         putValue(AbstractAction.ACTION_COMMAND_KEY, "rename");
      }

      @Override
      public void actionPerformed(ActionEvent ae) {
         // Same flow as editing: exactly one selected row and a non-null group are required before
         // the rename dialog opens.
         int[] sel = mTable.getSelectedRows();
         if (sel.length != 1) {
            return;
         }
         A_TGroup g = mTable.getGroupAt(sel[0]);
         if (g == null) {
            return;
         }
         g = PL_TGroupsRenameDialog.renameGroup(SwingUtilities.getWindowAncestor(getPanel()), g);
         if (g != null) {
            BG_TScrollTableModel<A_TGroup> model = (BG_TScrollTableModel) mTable.getModel();
            try {
               // The renamed group replaces the cached row in place; a failure here is only
               // logged.
               model.setCachedElementAt(g, sel[0]);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

   }
}
