/*
 * Shows tasks in a Swing plugin panel: a server-backed task table, an optional details pane, a
 * scope/search bar, and a "focused" mode that limits rows to chosen workflows. init builds the
 * panel through createPanel, registers connection and frame listeners, and applies the current
 * job; destroy removes those registrations, then BGFree drops the references. FilterContext is the
 * single place the table model asks for criteria, both as a DB filter set for the server and as a
 * per-task check, and it reads shared state: iJob, iShowSubtasks, the scope bar predicate and
 * iFocusedTasksContext. Scope bar predicate changes go through PredicateChangeHandler to the
 * debouncer, whose own "predicate" event reaches FilterChangeHandler and refresh. focusOnTasks
 * enters focused mode and showAllTasks leaves it, restoring the saved search state and reselecting
 * the earlier tasks through recallModel and a TableModelObserver.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.tasks;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_TRequest;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_TServerConn;
import com.ralletor.bg.core.server.monitor.application.table.TM_IFilterContext;
import com.ralletor.bg.core.server.monitor.application.table.TM_ITableSelectionListener;
import com.ralletor.bg.core.server.monitor.application.table.TM_TScrollDataReader;
import com.ralletor.bg.core.server.monitor.application.table.TM_TTable;
import com.ralletor.bg.core.server.monitor.application.table.TM_TTableModel;
import com.ralletor.bg.core.server.monitor.application.view.TM_TDetailsGUI;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TFactory;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFocusGrabber;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBar;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarButton;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableModelObserver;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TPluginState;
import com.ralletor.bg.core.server.ui.pilot2.PL_TTasksMonitor;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilterManagerDialog;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.menus.PL_TTasksMenu;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class PL_TTasksPlugin
    extends PL_IPlugin
    implements BG_IFreeable {

  static {
    // Runs once when the class loads, before any instance translates the "tasksplugin." keys used
    // throughout this class.
    Loc.addDatabase("tasksplugin");
  }

  /**
   * Builds the toolbar list on the first call and caches it in iToolbarItems; BGFree resets the
   * cache. iTable must already exist, so createPanel has to run first.
   */
  @Override
  public Object[] getToolbarItems() {
    if (iToolbarItems == null) {
      // Order of items: relaunch, separator, the optional move2his action, delete, glue, then the
      // search field.
      ArrayList<Object> ToolbarActions = new ArrayList<Object>();
      Hashtable trad = iTable.getTableActions();
      ToolbarActions.add(trad.get("relaunch"));
      ToolbarActions.add(null); // becomes a separator
      // move2his is added only when the table supplies it, so the toolbar may hold one item fewer.
      Action ac = (Action)trad.get("move2his");
      if (ac != null) {
        ToolbarActions.add(ac);
      }
      ToolbarActions.add(trad.get("delete"));
      // The glue takes up the spare width, which pushes the search field to the trailing end when
      // the toolbar lays its items out along a line.
      ToolbarActions.add(Box.createHorizontalGlue());
      if (iSearchField != null) {
        ToolbarActions.add(iSearchField);
      }
      // The array is sized exactly to the list, so toArray fills this array instead of allocating
      // a new one.
      iToolbarItems = new Object[ToolbarActions.size()];
      ToolbarActions.toArray(iToolbarItems);
    }
    return iToolbarItems;
  }

  /**
   * Resolves a menu item name in a fixed order: first the plugin's own actions from createActions,
   * then the table's delete action, then the scope bar's find, search and criteria-toggle actions.
   * An unknown name gives null.
   */
  @Override
  public Action GetActionForMenuItem(String ac_name) {
    if (iActions.containsKey(ac_name)) {
      return iActions.get(ac_name);
    }
    // "delete" is never put in iActions, so it always falls through to the table's own action.
    if (ac_name.equals("delete")) {
      return iTable.getTableActions().get("delete");
    }

    if (ac_name.equals("find")) {
      return iScopeBar.getFindAction();
    }
    if (ac_name.equals("search")) {
      return iScopeBar.getSearchAction();
    }
    if (ac_name.equals("viewsearchcriteria")) {
      return iScopeBar.getToggleSearchCriteriaAction();
    }

    return null;
  }

  /**
   * Adds four plugin actions to the map returned by getTableActions under the keys details,
   * tfilters, wftasks and alltasks. PL_TTasksMenu can then find them next to the table actions by
   * those keys.
   */
  @Override
  public JMenu GetDedicatedMenu() {
    Hashtable act = (Hashtable) iTable.getTableActions();
    act.put("details", iDetailsAc);
    act.put("tfilters", iFiltersAc);
    act.put("wftasks", iDisplayRelatedTasks);
    act.put("alltasks", iDisplayAllTasks);
    return new PL_TTasksMenu(act, iTable.getOpenLogWithFileSelector());
  }

  /**
   * Call order matters: createPanel must run first, because every later step dereferences iTable
   * or the actions it creates.
   */
  @Override
  public void init(PL_IFrameContext ctx) {
    iContext = ctx;
    createPanel();
    iTable.setEventConsumer(ctx.GetTaskMonitorEventConsumer());

    // Hands the frame context's column action plug-in for index 15 to the table for the same
    // index.
    iTable.setColumnActionPlugIns(15,
                              ctx.GetTMColActionPlugIn(15));

    // These popup items are appended after the table's own items; setJob may later insert the
    // open-job item at index 0.
    iTable.getPopupMenu().addSeparator();
    iTable.getPopupMenu().add(iDisplayRelatedTasks);
    iTable.getPopupMenu().add(iDisplayAllTasks);

    // register ourselves with the EB connection so that we reload the data
    // when the connection is restored.
    iConnectionHandler = new EventBrokerConnectionHandler();
    // A failed registration is only printed. The plugin keeps working but will not reload when the
    // event broker connection comes back.
    try {
      BG_TEBListener.GetInstance().addConnectionListener(iConnectionHandler);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // create our eb listener and register ourselves
    iHandler = new PilotEventHandler();
    try {
      iContext.AddListener(iHandler);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // get the current job
    setJob( (PL_TJobElement) iContext.GetJob());

    // Sets the initial status text from the row and selection counts.
    updateStatus();
  }

  /**
   * Runs each time the plugin is shown: it asks for table focus and reselects the task whose
   * unique ID is stored in the "Task" clipboard slot.
   */
  @Override
  public void show() {
    // The focus grab is queued with invokeLater, so it runs after the current event has finished
    // and the panel has been displayed.
    SwingUtilities.invokeLater(new BG_TFocusGrabber(iTable));
    // check the clipboard for any selection to apply.
    if (iContext != null) {
      // TasksListSelectionHandler keeps this slot updated, so the last task selected stays
      // selected when the user comes back to this plugin.
      String id = (String)iContext.getClipboardElement("Task");
      if (id != null) {
        System.out.println("PL_TTaskPlugin - SelectTaskViaID(" + id + ")");
        iTable.selectTask(id);
      }
    }

  }

  @Override
  public void hide() {
  }

  /**
   * Tears down in reverse of init: dispose the filter provider, unregister the connection
   * listener, unregister the frame listener, then free the UI. Each step catches its own failure
   * so that the later steps still run.
   */
  @Override
  public void destroy() {
    try {
      if (iFilterProvider != null) {
        iFilterProvider.dispose();
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
    iFilterProvider = null;

    try {
      BG_TEBListener.GetInstance().removeConnectionListener(iConnectionHandler);
    } catch (Exception e) {
      e.printStackTrace();
    }
    iConnectionHandler = null;

    try {
      if (iHandler != null) {
        iContext.RemoveListener(iHandler);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
    iHandler = null;

    BGFree();
  }

  /**
   * Closes the details panel, frees the component tree and disposes the table model, then nulls
   * the references. After this call the plugin cannot be reused, because methods such as
   * getToolbarItems and updateStatus dereference iTable.
   */
  @Override
  public void BGFree() {
    try {
      if (iDetailsPanel != null) {
        iDetailsPanel.close();
      }
      if (iPanel != null) {
        BG_TFree.BGFree(iPanel);
      }

      if (iTableModel != null) {
        iTableModel.dispose();
      }

    } catch (Throwable t) {
      t.printStackTrace();
    }

    // The references are nulled after the try block, so they are cleared even if closing or
    // disposing threw.
    iTable = null;
    iDetailsPanel = null;
    iPanel = null;
    iContext = null;
    iToolbarItems = null;
    iJob = null;
    iTableModel = null;
    iTableContext = null;
    iDetailsPanel = null;
    iDetailsAc = null;
    iActions = null;
  }

  /**
   * Builds the panel on first request, for callers that ask for it before init.
   */
  @Override
  public JPanel getPanel() {
    if (iPanel == null) {
      createPanel();
    }
    return iPanel;
  }

  /**
   * Handles external requests keyed by the "Action" entry; a null map or any other action value is
   * ignored.
   */
  @Override
  public void performRequest(Hashtable<String, Object> info) {
    if (info == null) {
      return;
    }

    Object request = info.get("Action");
    if ("FocusOnTaskIds".equals(request)) {
      /*
       * Focus on some tasks: the IDs are passed to the request as a LIST.
       */
      List taskIds = (List)info.get("TaskIds");

      try {
        Vector tasks = getTasks(taskIds);

        // Messages are chosen by count. If 1 of 1 ID is missing, TASK_NOT_FOUND names that ID; if
        // 4 of 4 are missing, TASKS_NOT_FOUND gives 4; if 3 of 5 are found, the table focuses on
        // those 3 and SOME_TASKS_NOT_FOUND reports 2 of 5.
        if (tasks.isEmpty()) {
          if (taskIds.size() == 1) {
            Msg.inf(getPanel(),
                    Loc.translate("tasksplugin.message.TASK_NOT_FOUND"),
                    Loc.translate("tasksplugin.info.TASK_NOT_FOUND", new Object[] {taskIds.get(0)}));
          }
          else {
            Msg.inf(getPanel(),
                    Loc.translate("tasksplugin.message.TASKS_NOT_FOUND"),
                    Loc.translate("tasksplugin.info.TASKS_NOT_FOUND",
                                  new Object[] {new Integer(taskIds.size())}));
          }
        }
        else {
          focusOnTasks(tasks);
          // Enabling "display all tasks" gives the user a way back out of the focus just entered.
          iDisplayAllTasks.setEnabled(true);
          if (tasks.size() < taskIds.size()) {
            Msg.inf(getPanel(),
                    Loc.translate("tasksplugin.message.SOME_TASKS_NOT_FOUND"),
                    Loc.translate("tasksplugin.info.SOME_TASKS_NOT_FOUND",
                                  new Object[] {
                                  new Integer(taskIds.size() - tasks.size()),
                                  new Integer(taskIds.size())})
                   );
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    else if ("FocusOnFilterSet".equals(request)) {
      /*
       * Focus on some tasks: a DB_TFilterSet instance is passed, the tasks to focus on are the
       * result obtained by applying the filter set onto the task DB table. Please note that we
       * filter on the actual DB tables, i.e. the ones accessible by the task monitor and NOT the
       * pilot ones (which is possibly another DB connection).
       */
      DB_TFilterSet filterSet = (DB_TFilterSet)info.get("FilterSet");
      try {
        // The filter set is applied on the server, and the tasks it returns decide which workflows
        // get focus.
        focusOnTasks(getTasks(filterSet));
        iDisplayAllTasks.setEnabled(true);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  // - Inner classes
  //---------------------------------------------------------------------------
  /**
   * FilterContext
   *
   *
   */
  private class FilterContext
      implements TM_IFilterContext {

    /**
     * Appends each applicable criterion in this order: search predicate, subtask exclusion, job,
     * focused workflows. Once the set holds more than one entry, each new criterion is followed by
     * AddAnd, chaining them with AND. For example, a predicate with subtasks hidden gives [P, type
     * != sub, AND]. When no criterion applies, the set returned is empty.
     */
    public DB_TFilterSet getFilterSet() {
      DB_TFilterSet result = new DB_TFilterSet();

      BG_IPredicate predicate = iScopeBar.getPredicate();
      if (predicate != null) {
        // The factory turns the scope bar predicate into DB filters; a null result adds nothing.
        DB_TFilterSet filterSet = iFilterSetFactory.createFilterSet(predicate);
        if (filterSet != null) {
          result.Add(filterSet);
          // The first entry added needs no AND, since there is nothing before it to join.
          if (result.Size() > 1) {
            result.AddAnd();
          }
        }
      }

      // Unless subtasks are shown, rows whose column-2 value is "sub" are excluded;
      // SetShowSubtasks flips this flag and refreshes.
      if (!iShowSubtasks) {
        result.Add(new DB_TFilter(TM_TProxy.ColumnName((short) 2),
                                  " != ", "sub"));
        if (result.Size() > 1) {
          result.AddAnd();
        }
      }

      if (iJob != null) {
        result.Add(iJob.getTasksFilter());
        if (result.Size() > 1) {
          result.AddAnd();
        }
      }

      // Only a non-empty focused set restricts rows, which is why focusOnTasks never stores an
      // empty one.
      if (iFocusedTasksContext != null) {
        Set<String> focusedWorkflowIDs = iFocusedTasksContext.getFocusedWorkflowIDs();
        if ( (focusedWorkflowIDs != null) && !focusedWorkflowIDs.isEmpty()) {
          Object[] ids = new Object[focusedWorkflowIDs.size()];
          focusedWorkflowIDs.toArray(ids);

          result.Add(new DB_TFilter(TM_TProxy.ColumnName((short) 28),
                                    " in ", ids));
          if (result.Size() > 1) {
            result.AddAnd();
          }

        }
      }

      return result;
    }

    /**
     * Answers true only when the object is a TM_TTask that passes every active criterion; any
     * other object gives false. The checks run in order: job ID, subtasks, predicate, focused
     * workflows.
     */
    public boolean isFiltered(Object obv) {
      if (!(obv instanceof TM_TTask)) {
        return false;
      }

      TM_TTask task = (TM_TTask)obv;

      // With a job selected, the task's column-27 value must equal the job's JID, ignoring case.
      if ( (iJob != null) &&
          !((String)task.GetDataInColumn(27)).equalsIgnoreCase(
          iJob.GetWrapper().getJID())) {
        return false;
      }

      // With subtasks hidden, a task with no type is rejected as well as one typed "sub".
      if (!iShowSubtasks) {
        String type = (String)task.GetDataInColumn(2);
        if (type == null) {
          return false;
        }

        if (type.equals("sub")) {
          return false;
        }
      }

      BG_IPredicate predicate = iScopeBar.getPredicate();
      // The evaluator applies the same scope bar predicate that getFilterSet turns into DB
      // filters, so both paths agree on the search.
      if ( (predicate != null) && !iPredicateEvaluator.evaluate(task, predicate)) {
        return false; // task does not satisfy search predicate
      }

      if (iFocusedTasksContext != null) {
        Set<String> focusedWorkflowIDs = iFocusedTasksContext.getFocusedWorkflowIDs();
        if ( (focusedWorkflowIDs != null) && !focusedWorkflowIDs.isEmpty()) {
          Object[] workflowIds = new Object[focusedWorkflowIDs.size()];
          focusedWorkflowIDs.toArray(workflowIds);

          // The task's column-30 value must be one of the focused workflow IDs.
          if (!focusedWorkflowIDs.contains( (String)
                                           task.GetDataInColumn(30))) {
            return false;
          }
        }
      }

      return true;
    }

    /**
     * Uses the model's current sort order, or the fixed order {-28, -9, -1} when the model has
     * none. Refreshes after a job change or reconnection use this order.
     */
    public short[] getSorting() {
      short[] result = ( (TM_TTableModel)iTable.getModel()).getSortOrder();
      if (result == null) {
        result = new short[] {
            -28, -9, -1};
      }
      return result;
    }

    public boolean showSubTasks() {
      return iShowSubtasks;
    }
  }

  /**
   * TableSelectionHandler
   *
   *
   */

  private class TableSelectionHandler
      implements TM_ITableSelectionListener {

    public TableSelectionHandler() {
    }

    /**
     * Selecting all, selecting nothing, or an unspecified selection all clear the details and
     * disable the related-tasks action.
     */
    public void AllSelected(DB_TFilterSet filter) {
      iDetailsPanel.SetTask(null);
      iDisplayRelatedTasks.setEnabled(false);

    }

    public void NoSelection() {
      iDetailsPanel.SetTask(null);
      iDisplayRelatedTasks.setEnabled(false);
    }

    public void UnspecifiedSelection() {
      iDetailsPanel.SetTask(null);
      iDisplayRelatedTasks.setEnabled(false);
    }

    /**
     * The details panel shows a task only when exactly one is selected. Any Vector selection
     * enables the related-tasks action, because update ignores its argument; with two rows
     * selected the details are empty but the action is enabled.
     */
    public void SpecifiedSelection(Object task) {
      if (task instanceof Vector) {
        Vector tasks = (Vector)task;
        if (tasks.size() == 1) {
          try {
            TM_TTask t = (TM_TTask)tasks.elementAt(0);
            iDetailsPanel.SetTask(t);
          }
          catch (Exception e) {
            /* Should never happen */
            iDetailsPanel.SetTask(null);
          }
        }
        else {
          // not exactly one task selected => display empty
          iDetailsPanel.SetTask(null);
        }
        iDisplayRelatedTasks.update(tasks);
      }
      else {
        iDetailsPanel.SetTask(null);
        iDisplayRelatedTasks.setEnabled(false);
      }
    }
  }

  /**
   * EventBrokerConnectionHandler
   *
   *
   */

  private class EventBrokerConnectionHandler
      implements EB_IConnectionListener {

    public void connectionLost(EB_TConnectionEvent e) {
    }

    public void connectionRestored(EB_TConnectionEvent e) {
      iTable.refresh(iTableContext.getSorting()); // load the data
    }
  }

  /**
   * PilotEventHandler
   *
   *
   */
  private class PilotEventHandler
      extends PL_IHandler {

    public PilotEventHandler() {
      super(null);
    }

    @Override
    public void HandleCEEvent(Hashtable<?, ?> info) {
      String op = (String)info.get("Operation");
      // A JobSelected event without a "Job" entry clears the job, so tasks are no longer limited
      // to one job.
      if (op.equals("JobSelected")) {
        PL_TJobElement job = null;
        if (info.containsKey("Job")) {
          job = (PL_TJobElement)info.get("Job");
        }
        setJob(job);
      }
      else if (op.equals("WindowClosing")) {
        try {
          // iContext is checked because BGFree may already have cleared it.
          if (iContext != null) {
            iContext.RemoveListener(this);
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }

    @Override
    public void HandleEBEvent(Hashtable<?, ?> info) {
    }
  }

  /**
   * Toggles the details panel. Its first name, HIDEDETAILS, matches createPanel, which starts with
   * the details shown; showDetails renames it after every toggle.
   */
  private class ShowDetailsAction
      extends AbstractAction {
    public ShowDetailsAction() {
      super(Loc.translate("p.m.HIDEDETAILS"));
      putValue("SmallIcon", BG_TImageIcon.LoadImageFor("close"));
    }

    public void actionPerformed(ActionEvent e) {
      // The divider position is kept across the toggle, or 200 when no split pane currently
      // exists.
      showDetails(!iDetailsPanel.isVisible(),
                  iSplit == null ? 200 : iSplit.getPreferredDividerLocation());
    }
  }

  /**
   * One action class for several commands, told apart by the action command given at construction
   * in createActions.
   */
  private class TaskAction
      extends AbstractAction {
    TaskAction(String cmd, String name) {
      super(name);
      putValue(ACTION_COMMAND_KEY, cmd);
    }

    public void actionPerformed(ActionEvent e) {
      String cmd = e.getActionCommand();
      if (cmd.equals("tfilters")) {
        filter();
      }
      else if (cmd.equals("columns")) {
        iTable.showColumnSelectionDialog();
      }
      else if (cmd.equals("showselection")) {
        iTable.ensureRowIsVisible();
      }
      else if (cmd.equals("refresh")) {
        iTable.refresh();
      }
      else if (cmd.equals("openjob")) {
        // With a job open, a job selector opens. Otherwise the selected task's JID (column 27,
        // trimmed) opens that job directly; a blank JID or no selection falls back to the
        // selector.
        Frame f = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, iTable);
        try {
          if (iContext.GetJob() != null) {
            iContext.SelectJob(f);
          }
          else {
            // no job open => directly open selected task.
            TM_TTask task = iTable.getSelectedTask();
            if ( (task != null) && (task instanceof TM_TTask)) {
              String jid = (String)task.GetDataInColumn(27);
              if (jid != null) {
                jid = jid.trim();
              }
              System.out.println("Jid = '" + jid + "'");
              if ( (jid == null) || (jid.length() == 0)) {
                iContext.SelectJob(f);
              }
              else {
                iContext.OpenJob(jid);
              }
            }
            else {
              // no task selected
              iContext.SelectJob(f);
            }
          }
        }
        catch (Exception ex) {
          ex.printStackTrace();
          // Failures are printed and also shown to the user, parented to the table's frame.
          Msg.error(f, Loc.translate("p.err.JOPEN", ex.getMessage()), ex);
        }
      }
    }
  }

  /**
   * Publishes the selected task's unique ID to the "Task" clipboard slot that show() reads, but
   * only once the selection has settled and the table is visible. The status line is updated on
   * every event, including adjusting ones.
   */
  private class TasksListSelectionHandler
      implements ListSelectionListener {
    public void valueChanged(ListSelectionEvent e) {
      if (!e.getValueIsAdjusting() && iTable.isVisible()) {
        TM_TTask task = iTable.getSelectedTask();
        if (task != null) {
          iContext.addClipboardElement("Task", task.GetUniqueID());
        }
        else {
          iContext.clearClipboardElement("Task");
        }
      }
      updateStatus();
    }
  }

  private class TasksTableModelHandler
      implements TableModelListener {
    /**
     * Row count changes in the model update the status line.
     */
    public void tableChanged(TableModelEvent e) {
      updateStatus();
    }
  }

  /**
   * FilterChangeHandler
   *
   *
   */
  private class FilterChangeHandler
      implements PropertyChangeListener {
    /**
     * Fires when the debouncer publishes a predicate, and reloads the table while keeping the
     * selected task.
     */
    public void propertyChange(PropertyChangeEvent event) {
      refresh();
    }
  }

  /**
   * PredicateChangeHandler
   *
   *
   */
  private class PredicateChangeHandler
      implements PropertyChangeListener {
    /**
     * Forwards each scope bar predicate to the debouncer instead of refreshing directly; the
     * refresh happens only when the debouncer fires its own "predicate" event.
     */
    public void propertyChange(PropertyChangeEvent event) {
      iPredicateDebouncer.setPredicate( (BG_IPredicate)event.getNewValue());
    }
  }

  /**
   * Bound to menu-shortcut+Delete in createPanel. It asks the server to force-delete each selected
   * task.
   */
  private class ForceDeleteAction
      extends AbstractAction {
    /**
     * actionPerformed
     */
    public void actionPerformed(ActionEvent e) {
      try {
        // Tries the cached rows first. A null answer means the selection is not in the cache, and
        // the server is asked only if the user answers 0 to the yes/no prompt.
        Object tsks = iTable.getSelectedTasks(false,
                                              ( (TM_TTableModel)iTable.getModel()).
                                              getFilterSet());

        if (tsks == null) {
          if (Msg.yesno(iPanel, Loc.translate("tasks.yesno.NOT_IN_CACHE")) ==
              0) {
            tsks = iTable.getSelectedTasks(true,
                                           ( (TM_TTableModel)iTable.getModel()).
                                           getFilterSet());
          }
        }

        // A result that is not a Vector sends nothing. Otherwise one asynchronous FORCE_DELETE
        // request is sent per task, carrying the column-0 value as the ID.
        if (tsks instanceof Vector) {
          Iterator itr = ( (Vector)tsks).iterator();
          TM_TRequest req = null;
          TM_TTask tsk = null;
          String uid = null;
          while (itr.hasNext()) {
            tsk = (TM_TTask)itr.next();
            uid = (String)tsk.GetDataInColumn(0);
            req = new TM_TRequest("TASK_EVENT", "FORCE_DELETE", uid);
            TM_TServerConn.GetInstance().DoAsyncRequest(req);
          }
        }

      }
      catch (Exception ex) {
        ex.printStackTrace();

        Msg.error(iPanel, Loc.translate("tasks.err.FORCE_DELETE_ALL", ex.getMessage()),
                  ex);
      }
    }

  }

  /**
   * Warns the user and shows subtasks. The warning text names the menu-shortcut+Shift+F12 stroke
   * that createPanel binds to switching subtasks off again.
   */
  private class SetSubtasksOnAction extends AbstractAction {
    public SetSubtasksOnAction() {
      super();
    }

    public void actionPerformed(ActionEvent ae) {
      KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F12,
                                            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() +
                                            ActionEvent.SHIFT_MASK);
      Msg.warning(iPanel, Loc.translate("tasks.info.subtaskson",
                  KeyEvent.getKeyModifiersText(ks.getModifiers()) + " " +
                  KeyEvent.getKeyText(ks.getKeyCode())));
      SetShowSubtasks(true);
    }
  }

  private class SetSubtasksOffAction extends AbstractAction {
    public SetSubtasksOffAction() {
      super();
    }

    public void actionPerformed(ActionEvent ae) {
      Msg.warning(iPanel, Loc.translate("tasks.info.subtasksoff"));
      SetShowSubtasks(false);
    }
  }

  /**
   * Focuses the table on the workflows of the selected tasks. The accelerator is
   * menu-shortcut+Down on macOS and Alt+Down elsewhere; the action stays disabled until
   * TableSelectionHandler sees a selection.
   */
  private class DisplayRelatedTasksAction
      extends AbstractAction {
    public DisplayRelatedTasksAction() {
      putValue(NAME, Loc.translate("tasksplugin.mi.DISPLAY_RELATED_TASKS"));
      putValue(SHORT_DESCRIPTION, Loc.translate("p.tt.WFTASKS"));
      if (BG_TSystem.MAC_OS_X) {
        putValue(ACCELERATOR_KEY,
                 KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
                                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      }
      else {
        putValue(ACCELERATOR_KEY,
                 KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK));
      }
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
      // Get selected tasks
      Object tsks = iTable.getSelectedTasks(false,
                                            ( (TM_TTableModel)iTable.getModel()).
                                            getFilterSet());
      // A selection that is null or not a Vector only beeps and changes nothing.
      if (tsks == null) {
        Toolkit.getDefaultToolkit().beep(); // should be disabled
        return;
      }
      else if (! (tsks instanceof Vector)) {
        Toolkit.getDefaultToolkit().beep(); // should be disabled
        return;
      }

      Vector tasks = (Vector)tsks;
      focusOnTasks(tasks);
      // Once focused, "display all tasks" is enabled as the way back.
      iDisplayAllTasks.setEnabled(true);
    }

    public void update(Vector<TM_TTask> selectedTasks) {
      setEnabled(true);
    }
  }

  /**
   * Returns the tasks with the given task IDs.
   * @param taskIds List
   * @throws Exception in case something goes wrong with the communication with the task manager
   * server
   * @return Vector
   */
  private Vector<TM_TTask> getTasks(List<String> taskIds)
      throws Exception {
    /*
     Find tasks from the task manager DB using a filter
     */
    String[] uids = new String[taskIds.size()];
    taskIds.toArray(uids);

    DB_TFilter tFilter = new DB_TFilter(
        TM_TProxy.ColumnName((short) 0),
        " in ", uids);

    DB_TFilterSet filter = new DB_TFilterSet(new DB_TFilter[] {tFilter});
    return getTasks(filter);
  }

  /**
   * Opens a server query sorted by {1} and reads it in blocks of 1000 rows, using 1-based
   * inclusive ranges. With 2500 matches the calls are (1,1000), (1001,2000) and (2001,2500); with
   * 0 matches Query is never called and the result is empty.
   */
  private Vector<TM_TTask> getTasks(DB_TFilterSet filterSet)
      throws Exception {
    TM_TProxy proxy = iContext.GetProxyProvider().GetTMProxy();

    short[] t = new short[] {1};
    int block_size = 1000;

    /*
     * Find tasks from the task manager DB using a filter
     */
    Vector<TM_TTask> result = new Vector<TM_TTask>();

    int node_count = proxy.QueryTasksOpen(filterSet, t);
    try {
      int start_n = 0;
      int last_n = start_n + block_size;

      if (last_n > node_count) {
        last_n = node_count;
      }

      while (last_n > start_n) {
        // Row 0 of each returned block is a header and is skipped; every other row becomes a
        // TM_TTask.
        Object[][] nodes = proxy.Query(start_n + 1, last_n);

        boolean first = true;
        for (Object[] node : nodes) {
          if (first) {
            first = false;
            continue; /* Skip header item */
          }

          TM_TTask task = new TM_TTask(node);
          result.add(task);
        }

        // Both bounds move by one block. last_n is clamped to node_count, so the loop ends once
        // start_n reaches or passes the total.
        start_n += block_size;
        last_n += block_size;

        if (last_n > node_count) {
          last_n = node_count;
        }

      }
    } finally {
      // The query is closed in finally, so a failing block read still releases the open query.
      proxy.QueryTasksClose();
    }
    return result;
  }

  /**
   * Leaves focused mode. The accelerator mirrors the related-tasks action with the Up key; the
   * action starts disabled and disables itself after use.
   */
  private class DisplayAllTasksAction
      extends AbstractAction {
    public DisplayAllTasksAction() {
      putValue(NAME, Loc.translate("tasksplugin.mi.DISPLAY_ALL_TASKS"));
      if (BG_TSystem.MAC_OS_X) {
        putValue(ACCELERATOR_KEY,
                 KeyStroke.getKeyStroke(KeyEvent.VK_UP,
                                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      }
      else {
        putValue(ACCELERATOR_KEY,
                 KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK));
      }
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
      showAllTasks();
      iDisplayAllTasks.setEnabled(false);
    }

  }

  /**
   * Drives the navigation bar's back button with the same effect as "display all tasks".
   * focusOnTasks sets its label depending on whether search criteria were active.
   */
  private class BackAction
      extends AbstractAction {
    public BackAction() {
      putValue(NAME, Loc.translate("tasksplugin.button.TASKS"));
    }

    public void actionPerformed(ActionEvent e) {
      showAllTasks();
      iDisplayAllTasks.setEnabled(false);
    }
  }

  /**
   * An instance of this class is used to manage the context of a focused workflow.
   *
   *
   */
  private static class FocusedTasksContext {
    private Set<String> iFocusedWorkflowIDs;
    private Vector<String> iSelectedTaskIDs;
    private String iSearchFieldText;
    private BG_IPredicate iImplicitPredicate;
    private BG_IPredicate iPredicate;

    public FocusedTasksContext(Set<String> focusedWorkflowIDs,
                               Vector<String> selectedTaskIDs,
                               String searchFieldText,
                               BG_IPredicate predicate,
                               BG_IPredicate implicitPredicate) {
      super();
      iFocusedWorkflowIDs = focusedWorkflowIDs;
      iSelectedTaskIDs = selectedTaskIDs;
      iSearchFieldText = searchFieldText;
      iImplicitPredicate = implicitPredicate;
      iPredicate = predicate;
    }

    public Vector<String> getPreviousSelectedTaskIDs() {
      return iSelectedTaskIDs;
    }

    public Set<String> getFocusedWorkflowIDs() {
      return iFocusedWorkflowIDs;
    }

    public String getSearchFieldText() {
      return iSearchFieldText;
    }

    public BG_IPredicate getPredicate() {
      return iPredicate;
    }

    public BG_IPredicate getImplicitPredicate() {
      return iImplicitPredicate;
    }
  }

  /**
   * Applies a filter from the search bar and, if focused mode is active, leaves it. Unlike
   * showAllTasks, it does not restore the saved search text or predicates; the newly applied
   * filter stays.
   */
  private class SearchHandler
      extends PL_TSearchHandler {

    public SearchHandler(PL_TScopeBar scopeBar) {
      super(scopeBar);
    }

    /**
     * When we explicitly click find (or change the search criteria) when in a focused workflow, we
     * must return to the general task list.
     *
     */
    public void applyFilter(PL_TFilter filter,
                            Object txt) {
      super.applyFilter(filter, txt);
      // The worker captures the focus context before it is cleared, so it can later tell whether
      // the focused workflows changed.
      AutoRefreshWorker worker = new AutoRefreshWorker(iFocusedTasksContext);
      if (iFocusedTasksContext != null) {
        iFocusedTasksContext = null;
        iDisplayAllTasks.setEnabled(false);
        iNavigationBar.setVisible(false);
      }
      // The refresh decision is queued with invokeLater, so it runs after the current event has
      // finished.
      SwingUtilities.invokeLater(worker);
    }
  }

  /**
   * Reloads the table model when the predicate is unchanged but the focused workflows differ
   * from those at creation time.
   *
   *
   */
  private class AutoRefreshWorker
      implements Runnable {
    private FocusedTasksContext iBeginContext;

    public AutoRefreshWorker(FocusedTasksContext beginContext) {
      super();
      iBeginContext = beginContext;
    }

    /**
     * Reloads only when the debouncer's updatePredicate answers false and the focused workflows
     * differ between the captured and the current context.
     */
    public void run() {
      if (!iPredicateDebouncer.updatePredicate() &&
          differentFocusedTasks(iBeginContext, iFocusedTasksContext)) {
        iTableModel.refreshModel();
      }
    }

    /**
     * A null context or null set counts as empty, and the sets are compared with Set.equals. For
     * example, {A} at the start and no context at the end give {A} versus {}, which is different;
     * two null contexts are equal.
     */
    private boolean differentFocusedTasks(FocusedTasksContext begin,
                                          FocusedTasksContext end) {
      Set<String> beginWorkflows = null;
      if (begin != null) {
        beginWorkflows = begin.getFocusedWorkflowIDs();
      }
      if (beginWorkflows == null) {
        beginWorkflows = Collections.emptySet();
      }

      Set<String> endWorkflows = null;
      if (end != null) {
        endWorkflows = end.getFocusedWorkflowIDs();
      }
      if (endWorkflows == null) {
        endWorkflows = Collections.emptySet();
      }

      if (beginWorkflows.equals(endWorkflows)) {
        return false;
      }

      return true;
    }
  }

  /**
   * A table model observer which observes a specific task identified by its task ID. Whenever the
   * latter is found in a new table model, it is made visible and selected.
   *
   *
   */
  private class TableModelObserver
      implements BG_ITableModelObserver {
    private String mTaskID;
    private Vector<String> mTaskIDs;

    public TableModelObserver(String taskID) {
      mTaskID = taskID;
    }

    /**
     * The vector must be non-empty, since its first ID becomes the primary one; showAllTasks only
     * passes a non-empty vector.
     */
    public TableModelObserver(Vector<String> aTaskIDs) {
      mTaskIDs = aTaskIDs;
      mTaskID = mTaskIDs.get(0);
    }

    public boolean stateChanged(BG_TTableModel model,
                                int rowCount,
                                int eventId) {
      // Event -10 selects the primary task and scrolls to it but keeps listening. Event -9 selects
      // it, adds every other ID found in the cache to the selection, and stops. Event -6 stops
      // with no change. Any other event keeps listening.
      if (eventId == -10) {
        iTable.selectTask(mTaskID);
        iTable.ensureRowIsVisible();
      }
      else if (eventId == -9) {
        iTable.selectTask(mTaskID);
        if ( (mTaskIDs != null) && (mTaskIDs.size() > 1)) {
          // add selection
          for (int idx = 1; idx < mTaskIDs.size(); idx++) {
            String id = mTaskIDs.get(idx);
            int rowIndex = iTableModel.getRowForUniqueIDInCache(id);
            // IDs that are not in the cache give -1 and are left out of the selection.
            if (rowIndex != -1) {
              iTable.getSelectionModel().addSelectionInterval(rowIndex, rowIndex);
            }
          }
        }
        return false;
      }
      else if (eventId == -6) {
        return false;
      }
      return true;
    }
  }

  /**
   * A horizontal bar holding only the back button for iBackAction; createPanel creates it hidden,
   * and focused mode shows it.
   */
  private class AllTasksNavigationBar
      extends BG_TNavigationBar {
    public AllTasksNavigationBar() {
      super();
      BG_TNavigationBarButton button = new BG_TNavigationBarButton(iBackAction);
      button.setBackButtonPainted(true);
      setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
      add(button);
    }
  }

  //- Member variables
  //---------------------------------------------------------------------------

  private PL_TJobElement iJob;
  private PL_TTasksPlugin.EventBrokerConnectionHandler iConnectionHandler;
  private JPanel iPanel = null;
  private PilotEventHandler iHandler = null;
  private TM_TTable iTable = null;
  private PL_IFrameContext iContext;
  private TM_TDetailsGUI iDetailsPanel = null;
  /**
   * The action fields are created at construction, before init, so menus and the popup can refer
   * to them before createPanel runs.
   */
  private ShowDetailsAction iDetailsAc = new ShowDetailsAction();
  private BackAction iBackAction = new BackAction();

  private DisplayRelatedTasksAction iDisplayRelatedTasks = new
      DisplayRelatedTasksAction();
  private DisplayAllTasksAction iDisplayAllTasks = new DisplayAllTasksAction();
  private AllTasksNavigationBar iNavigationBar;
  private PL_TTasksFilterProvider iFilterProvider;
  private BG_TPredicateEvaluator<TM_TTask> iPredicateEvaluator = null;
  private PL_TScopeBar iScopeBar = null;
  private FF_TFactory iFilterSetFactory = null;
  private BG_TPredicateDebouncer iPredicateDebouncer = null;
  private BG_TSearchField iSearchField = null;
  private SearchHandler iSearchHandler;

  private TM_TTableModel iTableModel = null;
  private FilterContext iTableContext = null;

  /**
   * False by default, so subtasks are hidden until SetShowSubtasks(true).
   */
  private boolean iShowSubtasks = false;
  private BG_TSplitPane iSplit = null;
  private TaskAction iFiltersAc = null;

  /**
   * Non-null exactly while focused mode is active; FilterContext reads it on every query and
   * check.
   */
  private FocusedTasksContext iFocusedTasksContext;
  private static final String sTableCols = "TableColumns";
  /**
   * Filled by createActions with five TaskActions keyed by their command names.
   */
  private Hashtable<String, Action> iActions = new Hashtable<String, Action> ();

  private Object[] iToolbarItems = null;

  /**
   * Tracks whether the open-job item currently sits at index 0 of the table popup, so setJob
   * inserts or removes it only once.
   */
  private boolean iPopupGoToJobAdded = false;

  //- Member methods
  //---------------------------------------------------------------------------

  @Override
  public Object GetUserPreferences() {
    Hashtable result = new Hashtable();
    result.put(sTableCols, iTable.getColumnSettings());
    result.put("fv", Boolean.valueOf(iDetailsPanel.isVisible()));
    result.put("splitpos", iSplit == null ?
               200 : iSplit.getPreferredDividerLocation());
    return result;
  }

  @Override
  public void SetUserPreferences(Object prefs) {
    // Anything other than a Hashtable is ignored. A missing "fv" hides the details and a missing
    // "splitpos" uses 200. showDetails then rebuilds the layout.
    if (prefs instanceof Hashtable) {
      Hashtable hts = (Hashtable)prefs;
      iTable.setColumnSettings(hts.get(sTableCols));
      Boolean v = (Boolean)hts.get("fv");
      if (v == null) {
        v = Boolean.FALSE; // default: hide the details.
      }
      int pos = 200;
      if (hts.containsKey("splitpos")) {
        pos = ( (Integer)hts.get("splitpos")).intValue();
      }
      showDetails(v.booleanValue(), pos);
    }
  }

  /**
   * The volatile part holds the focus context only while focused, so restoring state from
   * unfocused mode leaves it out.
   */
  public PL_TPluginState getState() {
    Hashtable volstate = new Hashtable();
    if (iFocusedTasksContext != null) {
      volstate.put("FocusedTasksContext", iFocusedTasksContext);
    }
    return new PL_TPluginState(GetUserPreferences(),
                               volstate);
  }

  /**
   * Applies the preferences first, then the volatile state. A null volatile map leaves the focus
   * as it is; a map without a context calls showAllTasks, which does nothing if not focused.
   */
  public void setState(PL_TPluginState state) {
    SetUserPreferences(state.GetUserPreferences());

    Hashtable volstate = (Hashtable)state.GetVolatileState();
    if (volstate != null) {

      FocusedTasksContext context = (FocusedTasksContext)volstate.get("FocusedTasksContext");
      if (context != null) {
        // show focused tasks
        iPredicateDebouncer.setLiveUpdatingEnabled(false);
        try {
          iNavigationBar.setVisible(true);
          iScopeBar.setImplicitPredicate(null);

          // The context is set before refreshModel, so the reload already applies the focused
          // workflows.
          iFocusedTasksContext = context;
          iTableModel.refreshModel();
          iDisplayAllTasks.setEnabled(true);
        }
        finally {
          iPredicateDebouncer.setLiveUpdatingEnabled(true);
        }
      }
      else {
        // show all tasks
        showAllTasks();
        iDisplayAllTasks.setEnabled(false);
      }
    }
  }

  /**
   * SetShowSubtasks
   *
   * @param show
   *            boolean
   */
  public void SetShowSubtasks(boolean show) {
    iShowSubtasks = show;
    ( (TM_TTableModel)iTable.getModel()).refreshModel();
  }

  @Override
  public PL_ISearchHandler getSearchHandler() {
    return iSearchHandler;
  }

  /**
   * Creates the five command actions used by the menu lookup and the popup; this must run before
   * GetActionForMenuItem or setJob needs them.
   */
  private void createActions() {
    iFiltersAc = new TaskAction("tfilters", Loc.translate("p.m.TFILTERS"));
    iActions.put("tfilters", iFiltersAc);

    TaskAction columns = new TaskAction("columns",
                                        Loc.translate("p.m.SELCOLS",
        Loc.translate("tasks.lab.tm")));
    iActions.put("columns", columns);

    Action showSel = new TaskAction("showselection",
                                    Loc.translate("p.m.SHOWSELECTION"));
    showSel.putValue(Action.SHORT_DESCRIPTION,
                     Loc.translate("pilot2.tt.SHOWSELECTION"));
    iActions.put("showselection", showSel);

    TaskAction ref = new TaskAction("refresh", Loc.translate("p.m.REFRESH"));
    iActions.put("refresh", ref);

    TaskAction openJob = new TaskAction("openjob", Loc.translate("p.m.JOPEN"));
    iActions.put("openjob", openJob);
  }

  /**
   * Order matters: the evaluator, factory and debouncer are created before the scope bar and table
   * model, whose handlers and FilterContext use them. The scope bar starts hidden.
   */
  private void createPanel() {
    iNavigationBar = new AllTasksNavigationBar();
    iNavigationBar.setVisible(false);

    iPredicateEvaluator = PL_TTasksFilter.getPredicateEvaluator(iContext);
    iFilterSetFactory = PL_TTasksFilter.getFilterSetFactory(iContext);

    iPredicateDebouncer = new BG_TPredicateDebouncer();
    iPredicateDebouncer.addPropertyChangeListener("predicate", new
        FilterChangeHandler());

    iPanel = new JPanel( new GridBagLayout());

    iSearchField = new BG_TSearchField();
    iScopeBar = createScopeBar(iSearchField);
    iScopeBar.setVisible(false);
    iSearchHandler = new SearchHandler(iScopeBar);

    createActions();

    TM_TScrollDataReader scrollDataReader = null;
    // If the data reader or model cannot be created, the error is printed and the table is left
    // without this model.
    try {
      scrollDataReader = new TM_TScrollDataReader(iContext.GetProxyProvider());
      iTableContext = new FilterContext();
      iTableModel = new TM_TTableModel(scrollDataReader, iTableContext);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    iTable = new TM_TTable();
    if (iTableModel != null) {
      iTable.setTableModel(iTableModel);
    }
    iTable.addTableSelectionListener(new TableSelectionHandler());

    try {
      // Starts with the default columns that include the job column; setJob hides or shows column
      // 28 later.
      iTable.setColumnSettings(PL_TTasksMonitor.GetDefaultTableColumnsWithJob());

      iTable.getSelectionModel().addListSelectionListener(new
          TasksListSelectionHandler());

      iTable.getModel().addTableModelListener(new TasksTableModelHandler());

      ActionMap amap = iTable.getActionMap();
      InputMap imap = iTable.getInputMap();
      amap.put("ShowSubTasksOn", new SetSubtasksOnAction());
      amap.put("ShowSubTasksOff", new SetSubtasksOffAction());
      amap.put("ForceDelete", new ForceDeleteAction());

      // <ctrl + shift + F11>
      imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11,
                                      Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() +
                                      ActionEvent.SHIFT_MASK), "ShowSubTasksOn");

      // <ctrl + shift + F12>
      imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F12,
                                      Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() +
                                      ActionEvent.SHIFT_MASK),
               "ShowSubTasksOff");
      imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                                      Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
               "ForceDelete");

      iTable.setActionMap(amap);
      // The bindings use the WHEN_FOCUSED map, so the shortcuts work only while the table itself
      // has focus.
      iTable.setInputMap(JComponent.WHEN_FOCUSED, imap);
    }
    catch (Throwable t) {
      t.printStackTrace();
    }

    // detail panel
    iDetailsPanel = new TM_TDetailsGUI();
    iDetailsPanel.setMinimumSize(new Dimension(10, 30));
    iDetailsPanel.init(iDetailsAc);
    // On the first build iSplit is still null, so the divider starts at 200.
    showDetails(true, iSplit == null ? 200 : iSplit.getPreferredDividerLocation());

  }

  /**
   * Rebuilds the whole panel on every call. The table goes in a scroll pane, optionally split
   * vertically above the details panel, under the stacked navigation and scope bars. Because
   * iSplit is recreated or set to null here, preferences read afterwards reflect the current
   * layout.
   */
  private void showDetails(boolean b,
                           int pos) {
    iPanel.removeAll();

    GridBagConstraints c = new GridBagConstraints();
    // The thin insets apply only when neither the macOS nor the Windows 7 look is in use.
    if (! (BG_TSystem.MAC_OS_X || BG_TSystem.useWindows7LookAndFeel())) {
      c.insets = new Insets(0, 1, 0, 0);
    }

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;

    BG_TScrollPane p = new BG_TScrollPane(iTable);
    p.getViewport().setBackground(iTable.getBackground());
    if (BG_TSystem.MAC_OS_X) {
      p.setBorder(BorderFactory.createEmptyBorder());
    }
    else if (BG_TSystem.useWindows7LookAndFeel()) {
      p.setBorder(BorderFactory.createEmptyBorder());
    }

    Container paneToDisplay = null;

    iSplit = null;
    if (b) {
      // On macOS and the Windows 7 look the split pane gets its own divider UI and no border;
      // elsewhere the border is removed.
      iSplit = new BG_TSplitPane(JSplitPane.VERTICAL_SPLIT, p, iDetailsPanel);
      iSplit.setContinuousLayout(true);
      iSplit.setPreserveDividerLocation(true);
      if (BG_TSystem.MAC_OS_X) {
        iSplit.setUI(new BG_TGradientSplitPaneUI());
        iSplit.setBorder(BorderFactory.createEmptyBorder());
      }
      else if (BG_TSystem.useWindows7LookAndFeel()) {
        iSplit.setUI(new BG_TZeroWidthSplitPaneUI());
        iSplit.setBorder(BorderFactory.createEmptyBorder());
        iDetailsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(1));
      }
      else {
        iSplit.setBorder(null);
      }
      // The divider location is set here and again after validate and setVisible, so the requested
      // position is applied once the details panel's visibility is final.
      iSplit.setPreferredDividerLocation(pos);
      paneToDisplay = iSplit;
    }
    else {
      paneToDisplay = p;
    }

    JPanel search = new JPanel(new BorderLayout());
    search.add(iNavigationBar, BorderLayout.NORTH);
    search.add(iScopeBar, BorderLayout.SOUTH);

    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(search, BorderLayout.NORTH);
    mainPanel.add(paneToDisplay, BorderLayout.CENTER);
    paneToDisplay = mainPanel;

    if (! (BG_TSystem.MAC_OS_X || BG_TSystem.useWindows7LookAndFeel())) {
      c.insets = new Insets(1, 0, 0, 0);
    }
    c.gridy = 1;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    iPanel.add(paneToDisplay, c);
    iPanel.validate();
    iPanel.repaint();
    iDetailsPanel.setVisible(b);

    if (iSplit != null) {
      iSplit.setPreferredDividerLocation(pos);
    }

    // The toggle's name always offers the opposite of the current state.
    iDetailsAc.putValue(Action.NAME,
                        Loc.translate(b ? "p.m.HIDEDETAILS" : "p.m.SHOWDETAILS"));
  }

  /**
   * Column 28 is hidden when a job becomes selected and shown again at position 0 when the job is
   * cleared, only on those changes. The open-job popup item exists only while no job is selected.
   * It ends with a refresh in the current sort order.
   */
  private void setJob(PL_TJobElement job) {

    if ( (iJob != null) && (job == null)) { // layout change
      iTable.showColumn(28, 0);
    }
    else if ( (iJob == null) && (job != null)) {
      iTable.hideColumn(28);
    }

    if ( (job == null) && !iPopupGoToJobAdded) {
      JPopupMenu menu = iTable.getPopupMenu();
      if (menu != null) {
        menu.insert(iActions.get("openjob"), 0);
        iPopupGoToJobAdded = true;
      }
    }
    else if ( (job != null) && iPopupGoToJobAdded) {
      JPopupMenu menu = iTable.getPopupMenu();
      if (menu != null) {
        menu.remove(0);
        iPopupGoToJobAdded = false;
      }
    }

    iJob = job;
    iTable.refresh(iTableContext.getSorting());
  }

  /**
   * Focus the task list on a specific group of tasks: this is performed by setting up a specific
   * predicate which will apply only on the tasks present in the list.
   *
   * @param tasks Vector
   */
  private void focusOnTasks(Vector<TM_TTask> tasks) {
    /*
     Construct a filter set that will focus on the workflow members
     */
    Set<String> workflowIDs = new HashSet<String> ();

    for (TM_TTask task : tasks) {

      Object type = task.GetDataInColumn(5);
      if ("swft".equals(type) || //is it a workflow?
          (task.GetDataInColumn(31) != null)) { //is it a wfa?
        workflowIDs.add( (String)task.GetDataInColumn(30));
      }
    }
    // A placeholder ID keeps the set non-empty, so FilterContext still applies the focus
    // restriction instead of skipping it.
    if (workflowIDs.isEmpty()) {
      workflowIDs.add("impossible"); // no workflow specified, identify it with this id.

    }
    // Live updating is off while the scope bar is cleared and the context is swapped, and turned
    // back on in finally.
    iPredicateDebouncer.setLiveUpdatingEnabled(false);
    try {
      Vector<String> taskIDs = new Vector<String> (tasks.size());
      for (TM_TTask task : tasks) {
        taskIDs.add( (String)task.GetUniqueID());
      }
      // save the search field text, predicate and implicit predicate:
      String searchFieldText = iScopeBar.getSearchField().getText();
      BG_IPredicate implicitPredicate = iScopeBar.getImplicitPredicate();
      BG_IPredicate predicate = iScopeBar.getPredicateEditor().getPredicate();

      // reinitialize the search filter and switch the predicate bar into the show/hide mode
      if (iFocusedTasksContext == null) { // set the name of the return button correctly.
        if (iScopeBar.getPredicate() == null) { // no predicate, no search text
          iBackAction.putValue(Action.NAME, Loc.translate("tasksplugin.button.ALL_TASKS"));
        }
        else { // display as if there is search criteria defined.
          iBackAction.putValue(Action.NAME, Loc.translate("tasksplugin.button.TASKS"));
        }
      }
      iNavigationBar.setVisible(true);
      iScopeBar.setVisible(false);
      iScopeBar.getSearchField().setText("");
      iScopeBar.setImplicitPredicate(null);
      iScopeBar.getPredicateEditor().setPredicate(null);

      // already focused: keep the previous selection and predicates
      if (iFocusedTasksContext != null) {
        iFocusedTasksContext.getImplicitPredicate();

        taskIDs = iFocusedTasksContext.getPreviousSelectedTaskIDs();
        predicate = iFocusedTasksContext.getPredicate();
        implicitPredicate = iFocusedTasksContext.getImplicitPredicate();
      }

      iFocusedTasksContext = new FocusedTasksContext(workflowIDs, taskIDs, searchFieldText,
          predicate, implicitPredicate);

      // The new context is already in place, so this reload applies the focused workflows.
      iTableModel.refreshModel();
    }
    finally {
      iPredicateDebouncer.setLiveUpdatingEnabled(true);
    }
  }

  /**
   * Does nothing unless focused. It restores the saved search text and predicates, shows the scope
   * bar only if a predicate or search text remains, and hides the navigation bar.
   */
  private void showAllTasks() {
    if (iFocusedTasksContext == null) {
      return;
    }
    iPredicateDebouncer.setLiveUpdatingEnabled(false);
    try {
      // restore the search field and remove the table filtering according to the selected workflows:
      iScopeBar.getSearchField().setText(iFocusedTasksContext.getSearchFieldText());
      iScopeBar.setImplicitPredicate(iFocusedTasksContext.getImplicitPredicate());
      iScopeBar.getPredicateEditor().setPredicate(iFocusedTasksContext.getPredicate());
      iScopeBar.setVisible(iScopeBar.getPredicateEditor().getPredicate() != null
                        || !iScopeBar.getSearchField().getText().isEmpty());
      iNavigationBar.setVisible(false);

      // get a hold on the previously selected task IDs and reset the context
      Vector<String> taskIds = iFocusedTasksContext.getPreviousSelectedTaskIDs();
      // The context is cleared before the reload, so FilterContext no longer restricts by
      // workflow.
      iFocusedTasksContext = null;

      // reload the model and restore selection
      if ( (taskIds == null) || taskIds.isEmpty()) {
        iTableModel.refreshModel();
      }
      else {
        // With saved IDs, the reload goes through recallModel so those tasks are selected again
        // once rows arrive.
        recallModel(new PL_TTasksPlugin.TableModelObserver(taskIds));
      }
    }
    finally {
      iPredicateDebouncer.setLiveUpdatingEnabled(true);
    }
  }

  /**
   * Reloads the model and hands each state change of the reload to pObserver, until it answers
   * false.
   */
  private void recallModel(final BG_ITableModelObserver pObserver) {
    iTableModel.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if (!"QUERY".equals(e.getPropertyName()) || !(e.getNewValue() instanceof Integer)) {
          return;
        }
        if (!pObserver.stateChanged(iTableModel, iTableModel.getRowCount(),
                                    ((Integer) e.getNewValue()).intValue())) {
          iTableModel.removePropertyChangeListener(this);
        }
      }
    });
    iTableModel.refreshModel();
  }

  /**
   * Three messages: a single row with nothing selected, any other row count (including 0) with
   * nothing selected, or "selected of total", such as 3 of 120.
   */
  private void updateStatus() {
    if (iTable.getSelectedRowCount() == 0) {
      if (iTable.getModel().getRowCount() == 1) {
        setStatus(Loc.translate("tasksplugin.status.onetask"));
      }
      else {
        setStatus(Loc.translate("tasksplugin.status.multipletasks", new Object[]{
            new Integer(iTable.getModel().getRowCount())}));
      }
    }
    else {
      setStatus(Loc.translate("tasksplugin.status.selectedtasks",
                              new Object[] {
                              new Integer(iTable.getSelectedRowCount()),
                              new Integer(iTable.getModel().getRowCount()),}));
    }

  }

  /**
   * Opens the filter manager for the tasks filter provider, parented to the table's frame.
   */
  private void filter() {
    Frame f = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, iTable);
    PL_TFilterManagerDialog dlg = new PL_TFilterManagerDialog(f, iFilterProvider);
    dlg.setVisible(true);
  }

  /**
   * Creates the filter provider, which destroy disposes, and wires its templates and a predicate
   * listener into the new scope bar.
   */
  private PL_TScopeBar createScopeBar(BG_TSearchField searchField) {
    iFilterProvider = new PL_TTasksFilterProvider();
    iFilterProvider.init(iContext);
    PL_TScopeBar scopeBar = new PL_TTasksScopeBar();
    scopeBar.setSearchField(searchField);
    scopeBar.setFilterProvider(iFilterProvider);
    scopeBar.getPredicateEditor().setTemplates(iFilterProvider.getTemplates());
    scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
    return scopeBar;
  }

  /**
   * Reloads the table. If a task is selected, the reload goes through a TableModelObserver for its
   * unique ID so it stays selected; otherwise it is a plain refresh.
   */
  private void refresh() {
    if (iTableModel != null) {
      TM_TTask task = iTable.getSelectedTask();
      if (task != null) {
        recallModel(new PL_TTasksPlugin.TableModelObserver( (String)
            task.GetUniqueID()));
      }
      else {
        iTableModel.refreshModel();
      }
    }
  }

  /**
   * UseOpenShortcut
   *
   * @return boolean
   */
  public boolean UseOpenShortcut() {
    return true;
  }

}
