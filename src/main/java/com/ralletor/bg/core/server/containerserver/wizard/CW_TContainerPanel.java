/*
 * Shows the job containers known to the container server in a filterable table and drives
 * creating, removing, relocating and inspecting them. A SwingWorker loads the full list in the
 * background, and event-broker notifications of the container-server type then add, remove or
 * update single rows on the event thread. Selection changes enable or disable the shared Action
 * objects, which the popup menu and callers of GetAction reuse, and store the selected rows that
 * the actions later read. Removal runs on a daemon thread behind a modal progress dialog, while
 * relocation goes through a location dialog and a time-consuming action dialog that notifies the
 * job, container and hot-folder servers. Listeners follow the status text and busy flag through
 * "status" and "busy" property changes, and dispose unhooks the refresh key and the broker
 * listener that the constructor registered.
 */
package com.ralletor.bg.core.server.containerserver.wizard;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.containerserver.wizard.networkbrowser.CW_TDialogBrowse;
import com.ralletor.bg.core.server.containerserver.wizard.wizards.CW_TCreateWizard;
import com.ralletor.bg.core.server.containerserver.wizard.wizards.CW_TSharesTable;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.products.bs.session.ProductQuery;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TProgressBar;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTimeConsumingAcDialog;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.tools.PL_TToolDialog;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class CW_TContainerPanel extends JPanel
{
   /**
    * Permission checked before the new, remove and relocate commands; without it the user gets the
    * access-rights error and the command does nothing else. Rescan and info do not check it.
    */
   private static final String UAR_CW_MANAGE = "cw.manage";
   /**
    * Event type this panel registers as its broker filter and the only Type value
    * EventBrokerHandler accepts; String.equals makes that match case-sensitive.
    */
   private final static String TYPE_CONTAINER_SERVER = "Containerserver";
   /**
    * Key under which broker events carry the container map that EventBrokerHandler adds, removes
    * or updates.
    */
   private final static String KEY_CONTAINER = "Container";
   private final static String KEY_OPERATION = "Operation";
   /**
    * Only these three operation values lead to a table change; any other operation of the same
    * type is ignored.
    */
   private final static String OPERATION_ADD_JOB_CONTAINER = "AddJobContainer";
   private final static String OPERATION_REMOVE_JOB_CONTAINER = "RemoveJobContainer";
   private final static String OPERATION_JOB_CONTAINER_STATUS_CHANGED = "JobContainerStatusChanged";

   /**
    * Action command keys; each one also keys iActions, so GetAction and the dispatch in
    * ContainerAction both depend on these exact strings.
    */
   protected static final String sAcNew = "new";
   protected static final String sAcRemove = "delete";
   protected static final String sAcRescan = "refresh";
   protected static final String sAcRelocate = "Relocate";
   protected static final String sAcInfo = "properties";

   /**
    * Registers the localization database before any instance calls Loc.translate; a failure is
    * only printed, so the class still loads.
    */
   static
   {
      try
      {
         Loc.addDatabase("containerserver");
      }
      catch(Exception trw)
      {
         trw.printStackTrace();
      }
   }

   /**
    * Built once and shared by every panel, so the same KeyStroke instances are registered in the
    * constructor and unregistered in dispose.
    */
   private static KeyStroke[] sKeyStrokes;

   /**
    * Fills the one-element array on first call: F5 alone, or Shift+F5 when BG_TSystem reports Mac
    * OS X.
    */
   private static KeyStroke[] GetKeyStrokes()
   {
      if(sKeyStrokes == null)
      {
         sKeyStrokes = new KeyStroke[1];
         if(BG_TSystem.MAC_OS_X)
         {
            sKeyStrokes[0] = KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.SHIFT_DOWN_MASK);
         }
         else
         {
            sKeyStrokes[0] = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
         }
      }
      return sKeyStrokes;
   }

   private BG_TSearchField mSearchField;
   private PL_TScopeBar mScopeBar;

   private CW_TContainerTable iContainerTable;
   private BG_TScrollPane iScrollableContainerTable;
   private Hashtable<String, Action> iActions;
   private ListSelectionHandler iListSelectionHandler;
   /**
    * Last selection stored by ListSelectionHandler; the remove, relocate and info commands read it
    * instead of asking the table again, and it is null whenever the table returned no selection
    * list.
    */
   private List<Hashtable<String, Object>> iSelectedContainers;
   private BG_TPopupMenu iPopupMenu;
   /**
    * Both values change only through setStatus and setBusy, so every change is also fired as a
    * property change.
    */
   private String iStatus;
   private boolean iBusy;

   /**
    * Created with the panel so the same instance is added in initialize and removed again in
    * dispose.
    */
   private EventBrokerHandler iEventBrokerHandler = new EventBrokerHandler();

   /**
    * Decides whether a predicate coming from the scope bar can be turned into a table filter; see
    * PredicateChangeHandler.
    */
   private BG_TPredicateEvaluator<Hashtable<String, Object>> iPredicateEvaluator;
   private PL_TSearchHandler iSearchHandler;

   /**
    * The order matters: createActions runs first because the popup menu it fills is attached to
    * the table a few lines later, and it may call GetAction before mScopeBar exists only because
    * it asks for keys held in iActions.
    */
   public CW_TContainerPanel()
   {
      createActions();

      iListSelectionHandler = new ListSelectionHandler();

      mSearchField = new BG_TSearchField();
      mScopeBar = createScopeBar(mSearchField);
      // The scope bar starts hidden; its toggle action, reachable through
      // GetAction("viewsearchcriteria"), belongs to the bar itself.
      mScopeBar.setVisible(false);
      iPredicateEvaluator = CW_TContainerFilter.getPredicateEvaluator();
      iSearchHandler = new PL_TSearchHandler(mScopeBar);

      iContainerTable = new CW_TContainerTable();
      iContainerTable.setComponentPopupMenu(iPopupMenu);
      iScrollableContainerTable = new BG_TScrollPane(iContainerTable);
      iScrollableContainerTable.setBorder(BorderFactory.createEmptyBorder());

      setLayout(new BorderLayout());
      add(mScopeBar, BorderLayout.PAGE_START);
      add(iScrollableContainerTable, BorderLayout.CENTER);

      KeyStroke[] keyStrokes = GetKeyStrokes();
      // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the refresh key work while the table or any other
      // descendant of the panel has focus.
      registerKeyboardAction(new RefreshHandler(), keyStrokes[0], WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      // Starts the first background load; the selection and model listeners are added afterwards,
      // which still works because the loaded rows reach the table only later, in the worker's done
      // on the event thread.
      initialize();

      iContainerTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);
      iContainerTable.getModel().addTableModelListener(new TableModelHandler());

      // The resize gripper is only considered on Mac OS X; AncestorHandler decides the first time
      // the scroll pane is placed in a window.
      if(BG_TSystem.MAC_OS_X)
      {
         iScrollableContainerTable.addAncestorListener(new AncestorHandler());
      }

      // Sets an initial status from the still-empty table, so listeners have a text before the
      // first load completes.
      updateStatus();
   }

   public String getStatus()
   {
      return iStatus;
   }

   public boolean isBusy()
   {
      return iBusy;
   }

   public BG_TSearchField getSearchField()
   {
      return mSearchField;
   }

   public PL_ISearchHandler getSearchHandler()
   {
      return iSearchHandler;
   }

   public CW_TContainerTable getTable()
   {
      return iContainerTable;
   }

   /**
    * The three search names are served by the scope bar's own actions; every other name is looked
    * up in iActions, so an unknown name yields null and a null name throws NullPointerException at
    * the first equals.
    */
   public Action GetAction(String iAction)
   {
      if(iAction.equals("find"))
      {
         return mScopeBar.getFindAction();
      }
      else if(iAction.equals("search"))
      {
         return mScopeBar.getSearchAction();
      }
      else if(iAction.equals("viewsearchcriteria"))
      {
         return mScopeBar.getToggleSearchCriteriaAction();
      }
      else
      {
         return iActions.get(iAction);
      }
   }

   /**
    * Undoes what the constructor and initialize registered; each step has its own try so that a
    * failure while unregistering the keys still lets the broker listener be removed.
    */
   public void dispose()
   {
      try
      {
         for(KeyStroke keyStroke : GetKeyStrokes())
         {
            unregisterKeyboardAction(keyStroke);
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }

      try
      {
         final BG_TEBListener eb = BG_TEBListener.GetInstance();
         if(eb != null)
         {
            eb.RemoveEBListener(iEventBrokerHandler);
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Restricts the shared broker listener to events whose Type is the container-server value, then
    * hooks in the handler; a failure here is printed and the list load below still starts.
    */
   private void initialize()
   {
      try
      {
         Hashtable request = new Hashtable(1);
         request.put("Type", TYPE_CONTAINER_SERVER);
         final BG_TEBListener eb = Finder.getEBListener();
         eb.AddFilter(request);
         eb.AddEBListener(iEventBrokerHandler);
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }

      // true asks for the quick form of GetJobContainers on this first load; the rescan command
      // and the F5 handler pass false.
      refresh(true);
   }

   /**
    * Creates the five actions, all served by ContainerAction; remove, relocate and info start
    * disabled until ListSelectionHandler sees a suitable selection, while new and rescan stay
    * enabled. The Hashtable capacity only sizes the table.
    */
   private void createActions()
   {
      iActions = new Hashtable<String, Action>(3);

      final BG_TImageIcon containerNewImageIcon = BG_TImageIcon.LoadImageFor("container_new_button");
      final BG_TImageIcon containerDeleteImageIcon = BG_TImageIcon.LoadImageFor("delete_button");

      ContainerAction action = new ContainerAction(Loc.translate("cw.ac.new"), containerNewImageIcon, Loc.translate("cw.tt.new"), sAcNew);
      // getMenuShortcutKeyMask gives the platform's menu modifier, so the shortcut is Ctrl+N or
      // Command+N.
      action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      iActions.put(sAcNew, action);

      action = new ContainerAction(Loc.translate("cw.ac.remove"), containerDeleteImageIcon, Loc.translate("cw.tt.del"), sAcRemove);
      action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
      iActions.put(sAcRemove, action);
      action.setEnabled(false);

      action = new ContainerAction(Loc.translate("cw.ac.rescan"), null, Loc.translate("cw.tt.rescan"), sAcRescan);
      action.putValue(Action.ACCELERATOR_KEY, BG_TSwingUtilities.getRefreshKeyStroke());
      iActions.put(sAcRescan, action);

      action = new ContainerAction(Loc.translate("cw.ac.relocate"), null, Loc.translate("cw.tt.relocate"), sAcRelocate);
      iActions.put(sAcRelocate, action);
      action.setEnabled(false);

      ContainerAction infoAction = new ContainerAction(Loc.translate("containerserver.ac.INFO"), BG_TImageIcon.LoadImageFor("f_info"), Loc.translate("containerserver.tt.INFO"), sAcInfo);
      infoAction.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      iActions.put(sAcInfo, infoAction);
      infoAction.setEnabled(false);

      // The popup gets new, relocate, remove and info but not rescan; the icons are removed from
      // the menu items while the actions themselves keep them.
      iPopupMenu = new BG_TPopupMenu();
      iPopupMenu.setAutoSelect(true);
      iPopupMenu.setRequiresSelections(false);

      iPopupMenu.add(GetAction(sAcNew)).setIcon(null);
      iPopupMenu.addSeparator();
      iPopupMenu.add(GetAction(sAcRelocate));
      iPopupMenu.add(GetAction(sAcRemove)).setIcon(null);
      iPopupMenu.addSeparator();
      iPopupMenu.add(GetAction(sAcInfo)).setIcon(null);
   }

   /**
    * Builds the scope bar that filters the table: templates from CW_TContainerFilter feed the
    * predicate editor, the scope editor searches the Name or URL key, and the default predicate is
    * an AND with a single Name string comparison. Its "predicate" property changes become table
    * filters through PredicateChangeHandler.
    */
   private PL_TScopeBar createScopeBar(final BG_TSearchField theSearchField)
   {
      List<BG_TTemplate> templateList = CW_TContainerFilter.getTemplates();
      // Copied into an array because setTemplates takes BG_TTemplate[].
      BG_TTemplate[] templates = new BG_TTemplate[templateList.size()];
      templateList.toArray(templates);
      BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
      predicateEditor.setTemplates(templates);

      // keys and labels are paired by index: Name with the name label, URL with the URL label.
      String[] keys = {"Name", "URL"};
      String[] labels =
      {
         Loc.translate("containerserver.scope.name"),
         Loc.translate("containerserver.scope.url")
      };
      BG_TScopeEditor scopeEditor = new BG_TScopeEditor(keys, labels);
      scopeEditor.setSearchField(theSearchField);

      BG_TStringRule rule = new BG_TStringRule();
      BG_IPredicate pred = new BG_TComparisonPredicate("Name", rule);
      BG_IPredicate predArray[] = new BG_IPredicate[1];
      predArray[0] = pred;
      BG_TCompoundPredicate defaultPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, predArray);

      PL_TScopeBar scopeBar = new PL_TScopeBar();
      scopeBar.setScopeEditor(scopeEditor);
      scopeBar.setPredicateEditor(predicateEditor);
      scopeBar.setSearchField(theSearchField);
      scopeBar.setDefaultPredicate(defaultPredicate);
      scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
      return scopeBar;
   }

   /**
    * Shows the yes/cancel prompt for one container and returns true only for YES_OPTION. Non-job
    * containers get the fixed cannot-be-undone text; job containers list job names for 1 to 9
    * jobs, show only the count for 10 or more, and add the remove-jobs line in both cases. For
    * example, 3 jobs give the contains-jobs line, a blank line, three tab-indented names, a blank
    * line and the remove-jobs line.
    */
   private boolean confirm(String name, int nrOfJobs, J_TJobWrapper[] jobs, String type)
   {
      int response;
      if(!"Job".equals(type))
      {
         response = Msg.yesc(this, Loc.translate("cw.lab.sure", name), Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("applications.caption.REMOVE"));
      }
      else
      {
         StringBuffer msg = new StringBuffer();
         if(nrOfJobs != 0)
         {
            // The name list walks the whole jobs array, so for a count from 1 to 9 jobs must be
            // non-null here; Deleter fetches up to ten jobs for counts from 1 to 10.
            if(nrOfJobs < 10)
            {
               msg.append(Loc.translate("cw.lab.containsjobs"));
               msg.append("\n\n");
               for(int i = 0; i < jobs.length; ++i)
               {
                  msg.append("\t");
                  msg.append(jobs[i].getName());
                  msg.append("\n");
               }
            }
            else
            {
               msg.append(Loc.translate("cw.lab.containsnrofjobs", Integer.toString(nrOfJobs)));
               msg.append("\n");
            }
            msg.append("\n");
            msg.append(Loc.translate("cw.lab.removejobs"));
         }
         else
         {
            // With zero jobs only the cannot-be-undone text is shown, the same as for other
            // container types.
            msg.append(Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"));
         }

         response = Msg.yesc(this, Loc.translate("cw.lab.sure", name), msg.toString(),
            Loc.translate("applications.caption.REMOVE"));
      }

      return response == JOptionPane.YES_OPTION;
   }

   /**
    * Keeps at most one load running: a pending worker is cancelled with interruption and dropped
    * before a new one starts. The new worker's constructor sets busy to true at once.
    */
   private void refresh(boolean firstTime)
   {
      if(iRefreshWorker != null)
      {
         iRefreshWorker.cancel(true);
         iRefreshWorker = null;
      }

      iRefreshWorker = new RefreshWorker(firstTime);
      iRefreshWorker.execute();
   }

   private RefreshWorker iRefreshWorker;

   /**
    * Fetches the job containers off the event thread; done, which SwingWorker runs on the event
    * thread, hands them to the table or reports the failure.
    */
   private class RefreshWorker extends SwingWorker<List<Hashtable<String, Object>>, Void>
   {
      /**
       * Passed unchanged to GetJobContainers; true only for the initial load from initialize.
       */
      private boolean iQuick;

      public RefreshWorker(boolean theQuick)
      {
         iQuick = theQuick;
         setBusy(true);
      }

      protected List<Hashtable<String, Object>> doInBackground()
         throws Exception
      {
         List<Hashtable<String, Object>> containerList = new ArrayList<Hashtable<String, Object>>();

         CW_TProxy proxy = Finder.getContainerServer();
         // Only the map's values are used; each one is copied into a new typed Hashtable and
         // tagged ContainerType Job, the tag Deleter checks before it queries jobs and removes the
         // container.
         Map jobContainers = proxy.GetJobContainers(iQuick);
         for(Iterator it = jobContainers.values().iterator(); it.hasNext(); )
         {
            Hashtable jobContainer = (Hashtable) it.next();
            Hashtable<String, Object> container = new Hashtable<String, Object>(jobContainer);
            container.put("ContainerType", "Job");
            containerList.add(container);
         }

         return containerList;
      }

      /**
       * Clears busy before the cancel check, so a cancelled worker also reports not busy, but a
       * cancelled worker leaves the table untouched.
       */
      protected void done()
      {
         setBusy(false);
         if(isCancelled())
         {
            return;
         }
         try
         {
            // get rethrows a failure from doInBackground, which lands in the catch below and is
            // shown to the user with its message.
            List<Hashtable<String, Object>> containers = get();
            iContainerTable.setContainers(containers);
         }
         catch(Exception e)
         {
            e.printStackTrace();
            Msg.error(CW_TContainerPanel.this, Loc.translate("containerserver.error.couldnotretrievethejobcontainers", e.getMessage()));
         }

         super.done();
      }

   }

   /**
    * Picks the status text: with no selection, the single-container text only when there is
    * exactly one row and the count form otherwise, including 0; with a selection, the selected and
    * total counts, e.g. 2 of 7. The total is always the model's row count.
    */
   private void updateStatus()
   {
      if(iContainerTable.getSelectedRowCount() == 0)
      {
         if(iContainerTable.getModel().getRowCount() == 1)
         {
            setStatus(Loc.translate("containerserver.status.onecontainer"));
         }
         else
         {
            setStatus(Loc.translate("containerserver.status.multiplecontainers", iContainerTable.getModel().getRowCount()));
         }
      }
      else
      {
         setStatus(Loc.translate("containerserver.status.selectedcontainers", iContainerTable.getSelectedRowCount(),
            iContainerTable.getModel().getRowCount()));
      }
   }

   /**
    * firePropertyChange sends nothing when old and new are equal non-null strings, so setting the
    * same text twice raises one event.
    */
   private void setStatus(String status)
   {
      String oldStatus = iStatus;
      iStatus = status;
      firePropertyChange("status", oldStatus, status);
   }

   /**
    * For booleans firePropertyChange fires only on an actual change, so two calls of
    * setBusy(false) in a row produce a single event.
    */
   private void setBusy(boolean busy)
   {
      boolean oldBusy = iBusy;
      iBusy = busy;
      firePropertyChange("busy", oldBusy, busy);
   }

   /**
    * Blocks until the modal dialog closes; returns host, share name and the share's second value,
    * or null when no complete location was chosen.
    */
   private String[] selectNewLocation(java.awt.Window owner)
   {
      return new SelectNewLocationDialog(owner).Select();
   }

   /**
    * Modal dialog for picking a computer and one of its shares. iSelection holds the host at index
    * 0, the share name at 1 and the second value returned by SelectShareDialog at 2; index 0
    * follows the host field through hostChanged and index 1 follows the read-only share field
    * through shareChanged.
    */
   private class SelectNewLocationDialog extends BG_TOptionDialog
   {
      private javax.swing.JTextField iTHost;
      private BG_TButton iBSelect;
      private javax.swing.JTextField iTShare;
      private String iSelection[];

      public SelectNewLocationDialog(java.awt.Window owner)
      {
         super(owner, Loc.translate("cs.tit.SELECT_LOC"));
         setModal(true);
         setDefaultCloseOperation(BG_TOptionDialog.DISPOSE_ON_CLOSE);
         build();
         // setLocationRelativeTo(null) centres the dialog on the screen rather than on its owner.
         this.setLocationRelativeTo(null);
      }

      /**
       * Returns only after the modal dialog is hidden; a missing host or share gives null, as does
       * cancel, which sets iSelection to null first.
       */
      public String[] Select()
      {
         setVisible(true);
         if(iSelection != null && (iSelection[0] == null || iSelection[1] == null))
         {
            return null;
         }
         else
         {
            return iSelection;
         }
      }

      /**
       * Refuses to close while the host or share field is empty and warns instead; the share field
       * is not editable, so it is filled only through the select-share button.
       */
      public void yes()
      {
         if(iTHost.getText().isEmpty())
         {
            Msg.warning(CW_TContainerPanel.this, "cw.message.fillincomputername", (Object[]) null);
            return;
         }

         if(iTShare.getText().isEmpty())
         {
            Msg.warning(CW_TContainerPanel.this, "cw.message.fillinsharename", (Object[]) null);
            return;
         }

         super.yes();
      }

      /**
       * Clears the selection before hiding so that Select returns null after a cancel.
       */
      public void cancel()
      {
         iSelection = null;
         setVisible(false);
         super.cancel();
      }

      private void build()
      {
         BG_TButton bBrowse = new BG_TButton(Loc.translate("cw.but.BROWSE"));
         // Replaces the host field with the browser's result; if the browse dialog throws,
         // showAvailableComputers returns null and the field is cleared.
         bBrowse.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               String newHost = showAvailableComputers();
               iTHost.setText(newHost);
            }
         });

         iBSelect = new BG_TButton(Loc.translate("cw.but.SELECT_SHARE"));
         iBSelect.setEnabled(false);
         // Enabled by hostChanged only while the host field is non-empty, which is also when
         // iSelection exists, so iSelection[0] is set when this runs. The chosen share's first
         // value goes into the field, its second into iSelection[2]; a cancelled share dialog
         // changes nothing.
         iBSelect.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               String share[] = getShare(iSelection[0]);
               if(share != null)
               {
                  iTShare.setText(share[0]);
                  iSelection[2] = share[1];
               }
            }
         });

         iTHost = new javax.swing.JTextField(18);
         // Every change of the host text, including the browse result, runs hostChanged.
         iTHost.getDocument().addDocumentListener(new DocumentListener()
         {
            public void changedUpdate(DocumentEvent e)
            {
               update();
            }

            public void insertUpdate(DocumentEvent e)
            {
               update();
            }

            public void removeUpdate(DocumentEvent e)
            {
               update();
            }

            private void update()
            {
               hostChanged();
            }
         });

         iTShare = new javax.swing.JTextField();
         iTShare.setEditable(false);
         // Runs shareChanged for every change of the share text, including the clearing done by
         // hostChanged.
         iTShare.getDocument().addDocumentListener(new DocumentListener()
         {
            public void changedUpdate(DocumentEvent e)
            {
               update();
            }

            public void insertUpdate(DocumentEvent e)
            {
               update();
            }

            public void removeUpdate(DocumentEvent e)
            {
               update();
            }

            private void update()
            {
               shareChanged();
            }
         });

         JLabel lNewHost = new JLabel(Loc.translate("cw.lab.newhost"));
         JLabel lNewShare = new JLabel(Loc.translate("cw.lab.newshare"));

         // Three-column grid: label, stretching text field, button, with the host on row 0, the
         // share on row 1 and a glue row 2 taking the spare height.
         JPanel content = new JPanel(new GridBagLayout());
         GridBagConstraints gc = new GridBagConstraints();
         gc.insets = new Insets(0, 0, 0, 0);
         gc.gridx = 0;
         gc.gridy = 0;
         gc.weightx = 0.0;
         gc.weighty = 0.0;
         gc.anchor = GridBagConstraints.EAST;
         content.add(lNewHost, gc);
         // insets is a single shared object, so each change here stays in force for the following
         // adds until it is set back.
         gc.insets.left = 5;
         gc.gridx = 1;
         gc.weightx = 1.0;
         gc.fill = GridBagConstraints.HORIZONTAL;
         content.add(iTHost, gc);
         gc.gridx = 2;
         gc.weightx = 0.0;
         content.add(bBrowse, gc);
         gc.insets.left = 0;

         gc.insets.top = 5;
         gc.gridy = 1;
         gc.gridx = 0;
         gc.fill = GridBagConstraints.NONE;
         content.add(lNewShare, gc);
         gc.insets.left = 5;
         gc.gridx = 1;
         gc.weightx = 1.0;
         gc.fill = GridBagConstraints.HORIZONTAL;
         content.add(iTShare, gc);
         gc.gridx = 2;
         gc.weightx = 0.0;
         content.add(iBSelect, gc);

         gc.gridy = 2;
         gc.fill = GridBagConstraints.VERTICAL;
         gc.weighty = 1.0;
         gc.gridwidth = 3;
         gc.gridx = 0;
         gc.insets.top = 30;
         content.add(Box.createGlue(), gc);        // fill any gap

         setContent(content);

         getYesButton().setText(Loc.translate("cs.tit.relocate"));
         getYesButton().setVisible(true);
         getCancelButton().setVisible(true);

         pack();
      }

      /**
       * Any host change clears the share field, because a share picked for the previous host no
       * longer applies; that clearing in turn runs shareChanged and empties iSelection[1]. The
       * select-share button is enabled only for a non-empty host.
       */
      private void hostChanged()
      {
         String host = iTHost.getText();
         if(host == null || host.equals(""))
         {
            iBSelect.setEnabled(false);
         }
         else
         {
            iBSelect.setEnabled(true);
         }
         if(host != null)
         {
            // The array is created once and reused, so index 2 keeps its last value across host
            // changes until a new share is picked.
            if(iSelection == null)
            {
               iSelection = new String[3];
            }
            iSelection[0] = host;
            iTShare.setText(null);
         }
         else
         {
            iSelection = null;
         }
      }

      /**
       * Depends on iSelection existing; hostChanged creates it before it clears the share text,
       * and the field is otherwise written only by the select-share button.
       */
      private void shareChanged()
      {
         iSelection[1] = iTShare.getText();
      }

      /**
       * Returns null when the browse dialog throws, otherwise whatever showDialog returns.
       */
      private String showAvailableComputers()
      {
         String server = null;
         try
         {
            server = CW_TDialogBrowse.GetInstance(this).showDialog();
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
         return server;
      }

      /**
       * Returns the two-element share chosen in SelectShareDialog, or null on cancel or when the
       * dialog throws.
       */
      private String[] getShare(String host)
      {
         String share[] = null;
         try
         {
            share = new SelectShareDialog(this, host).showDialog();
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
         return share;
      }

      /**
       * Modal list of the host's shares from CW_TSharesTable; the select button is enabled only
       * while a row is selected, and a double-click with the first mouse button acts as select.
       */
      private class SelectShareDialog extends BG_TOptionDialog
      {
         private CW_TSharesTable iTable;
         private String iShare[];

         public SelectShareDialog(java.awt.Dialog owner, String host)
         {
            super(owner, Loc.translate("cw.tit.selectshare"));
            setModal(true);

            iTable = new CW_TSharesTable();
            iTable.SetHost(host);
            BG_TScrollPane sp = new BG_TScrollPane(iTable);

            JPanel p = new JPanel(new GridBagLayout());
            GridBagConstraints gc = new GridBagConstraints();
            gc.insets = new Insets(0, 0, 0, 0);
            gc.gridx = 0;
            gc.gridy = 0;
            gc.anchor = GridBagConstraints.WEST;
            p.add(new JLabel(Loc.translate("cw.cap.selectshare")), gc);
            gc.insets.top = 5;
            gc.gridy = 1;
            gc.weightx = 1.0;
            gc.weighty = 1.0;
            gc.fill = GridBagConstraints.BOTH;
            p.add(sp, gc);

            getYesButton().setText(Loc.translate("cw.but.select"));
            getYesButton().setVisible(true);
            getYesButton().setEnabled(false);
            getCancelButton().setVisible(true);

            setContent(p);
            pack();
            setLocationRelativeTo(null);

            iTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
            iTable.addMouseListener(new DoubleClickHandler());
         }

         /**
          * Fixed 550 by 400 regardless of content, so the pack call in the constructor uses this
          * size.
          */
         @Override
         public Dimension getPreferredSize()
         {
            return new Dimension(550, 400);
         }

         /**
          * Reads the selection before super.yes closes the dialog, so showDialog can return it
          * afterwards.
          */
         public void yes()
         {
            iShare = iTable.getSelectedShare();
            super.yes();
         }

         public void cancel()
         {
            iShare = null;
            super.cancel();
         }

         /**
          * setVisible blocks because the dialog is modal, so iShare is read only after yes or
          * cancel has run.
          */
         public String[] showDialog()
         {
            setVisible(true);
            return iShare;
         }

         private class DoubleClickHandler extends java.awt.event.MouseAdapter
         {
            public void mouseClicked(java.awt.event.MouseEvent e)
            {
               // Checks the button state so that a double-click with no row selected does nothing.
               if(e.getButton() == 1 && e.getClickCount() == 2)
               {
                  if(getYesButton().isEnabled())
                  {
                     yes();
                  }
               }
            }
         }

         private class ListSelectionHandler implements ListSelectionListener
         {
            public void valueChanged(ListSelectionEvent e)
            {
               getYesButton().setEnabled(iTable.getSelectedRowCount() > 0);
            }
         }
      }
   }

   /**
    * Keeps the status text in step with row additions, removals and full reloads.
    */
   private class TableModelHandler implements TableModelListener
   {
      public void tableChanged(TableModelEvent e)
      {
         updateStatus();
      }
   }

   /**
    * Enables actions from the current selection and stores it in iSelectedContainers. Remove needs
    * any non-null selection list, info exactly one row, and relocate exactly one row whose status
    * is not ACC while needsTunnel is true.
    */
   private class ListSelectionHandler implements ListSelectionListener
   {
      public void valueChanged(ListSelectionEvent e)
      {
         List<Hashtable<String, Object>> selectedContainers = iContainerTable.getSelectedContainers();
         if(selectedContainers != null)
         {
            // Relocation is not offered for these licenses when the tunnel is in use
            boolean needsTunnel;
            // needsTunnel is true when neither license flag is held; with aesaas or aeps2 it is
            // false only when the system property bgm.usetunnel is exactly "1".
            if(!BG_TPerm.FlexInfo("aesaas") && !BG_TPerm.FlexInfo("aeps2"))
            {
               needsTunnel = true;
            }
            else if("1".equals(System.getProperty("bgm.usetunnel")))
            {
               needsTunnel = false;
            }
            else
            {
               needsTunnel = true;
            }

            GetAction(sAcRemove).setEnabled(true);
            GetAction(sAcInfo).setEnabled(selectedContainers.size() == 1);
            if(selectedContainers.size() == 1)
            {
               // The status value is cast to String and compared directly, so a single selected
               // row must carry a status entry.
               if(((String) (selectedContainers.get(0)).get("status")).equals("ACC"))
               {
                  GetAction(sAcRelocate).setEnabled(false);     //we don't relocate an account
               }
               else
               {
                  GetAction(sAcRelocate).setEnabled(needsTunnel);
               }
            }
            else
            {
               GetAction(sAcRelocate).setEnabled(false);
            }
         }
         else
         {
            GetAction(sAcRemove).setEnabled(false);
            GetAction(sAcRelocate).setEnabled(false);
            GetAction(sAcInfo).setEnabled(false);
         }

         iSelectedContainers = selectedContainers;

         updateStatus();
      }
   }

   /**
    * One class serves all five actions; actionPerformed branches on the event's action command,
    * which buttons and menu items take from the ACTION_COMMAND_KEY set in the constructor.
    */
   private class ContainerAction extends AbstractAction
   {
      public ContainerAction(String name, Icon icon, String shortDescription, String iActionCommandKey)
      {
         super(name);

         if(shortDescription != null)
         {
            putValue(Action.SHORT_DESCRIPTION, shortDescription);
         }
         if(icon != null)
         {
            putValue(Action.SMALL_ICON, icon);
         }
         putValue(Action.ACTION_COMMAND_KEY, iActionCommandKey);
      }

      public void actionPerformed(ActionEvent e)
      {
         String command = e.getActionCommand();
         if(command.equals(sAcNew))
         {
            // Global busy is switched on before the permission check and off in finally, so the
            // early returns clear it too.
            BGUtilities.setGlobalBusyOn(CW_TContainerPanel.this);
            try
            {
               if(!BG_TPerm.UAR(UAR_CW_MANAGE))
               {
                  BG_EUARException.Msg(CW_TContainerPanel.this, new BG_EUARException(UAR_CW_MANAGE));
                  return ;
               }

               iContainerTable.clearSelection();

               // The nearest Frame ancestor owns the wizard; the cast yields null when the panel
               // is not inside a Frame.
               Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, CW_TContainerPanel.this);
               CW_TCreateWizard wizard = new CW_TCreateWizard(frame);
               wizard.setVisible(true);
            }
            finally
            {
               BGUtilities.setGlobalBusyOff(CW_TContainerPanel.this);
            }
         }
         else if(command.equals(sAcRemove))
         {
            BGUtilities.setGlobalBusyOn(CW_TContainerPanel.this);
            try
            {
               if(!BG_TPerm.UAR(UAR_CW_MANAGE))
               {
                  BG_EUARException.Msg(CW_TContainerPanel.this, new BG_EUARException(UAR_CW_MANAGE));
                  return ;
               }

               // A null selection means ListSelectionHandler received no selection list, so there
               // is nothing to remove.
               if(iSelectedContainers == null)
               {
                  Msg.error(CW_TContainerPanel.this, Loc.translate("containerserver.error.NO_CONTAINER_TOREMOVE"));
                  return ;
               }

               // Works on a copy so containers holding products can be taken out while
               // iSelectedContainers is still being iterated.
               List<Hashtable<String, Object>> containersToRemove = new ArrayList<Hashtable<String, Object>>(iSelectedContainers);
               int status = JOptionPane.YES_OPTION;

               // Containers holding products are kept; only checked when products are licensed.
               if(BG_TPerm.FlexInfo("BSProducts"))
               {
                  List<Hashtable<String, Object>> repairList = new ArrayList<Hashtable<String, Object>>();

                  // Cycle through containers to be deleted and check for contained product files:
                  for(Hashtable<String, Object> iter : iSelectedContainers)
                  {
                     BG_TURL url = (BG_TURL) iter.get("URL");
                     // An exception from the product query leaves the loop through the outer
                     // catch, so in that case nothing is removed.
                     int pcount = getProductCountInFolder(url);
                     // For example, selecting A, B and C where only B's folder holds products
                     // leaves A and C to remove and lists B in the question.
                     if(pcount > 0)
                     {
                        containersToRemove.remove(iter);
                        repairList.add(iter);
                     }
                  }

                  // Message about containers not being removed:
                  if(containersToRemove.size() < iSelectedContainers.size())
                  {
                     // Some removable containers left:
                     if(!containersToRemove.isEmpty())
                     {
                        StringBuffer buf = new StringBuffer();
                        buf.append(Loc.translate("cw.prd.yn.someremoval1"));
                        for(Hashtable<String, Object> iter : repairList)
                           buf.append("   * " + (String) iter.get("Name") + "\n");
                        buf.append(Loc.translate("cw.prd.yn.someremoval2"));
                        // The user answers yes or no for removing only the remaining containers;
                        // if every one was excluded, the error appears instead and the empty list
                        // below prevents removal.
                        status = Msg.yesno(CW_TContainerPanel.this, buf.toString());
                     }
                     else // No removable containers left:
                     {
                        Msg.error(CW_TContainerPanel.this, Loc.translate("cw.prd.err.noremoval"));
                     }
                  }
               }

               // Remove remaining containers if user agrees:
               if(!containersToRemove.isEmpty() && (status == 0))
               {
                  // status starts at YES_OPTION, whose value is 0, so without the products license
                  // or without product folders removal goes ahead; each container is still
                  // confirmed one by one inside DeleteDialog.
                  Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, CW_TContainerPanel.this);
                  // The constructor starts the deleter thread itself, so creating the dialog is
                  // enough; it becomes visible from that thread once a container is confirmed.
                  new DeleteDialog(frame, new ArrayList<Map<String, Object>>(containersToRemove));
               }
            }
            catch(Exception e1)
            {
               e1.printStackTrace();
            }
            finally
            {
               BGUtilities.setGlobalBusyOff(CW_TContainerPanel.this);
            }
         }
         else if(command.equals(sAcRelocate))
         {
            BGUtilities.setGlobalBusyOn(CW_TContainerPanel.this);
            try
            {
               if(!BG_TPerm.UAR(UAR_CW_MANAGE))
               {
                  BG_EUARException.Msg(CW_TContainerPanel.this, new BG_EUARException(UAR_CW_MANAGE));
                  return ;
               }

               // Relocation handles exactly one container, whatever enabled the action.
               if(iSelectedContainers == null || iSelectedContainers.size() != 1)
               {
                  Msg.error(CW_TContainerPanel.this, Loc.translate("containerserver.error.SELECT_CONTAINER"));
                  return ;
               }

               Window window = BGUtilities.WindowForComponent(CW_TContainerPanel.this);

               // The modal location dialog blocks here; null means cancel or an incomplete choice
               // and ends the command.
               String newLocation[] = selectNewLocation(window);
               if(newLocation == null)
               {
                  return ;
               }

               // The four list entries are read by index in PerformAction: container map, host,
               // share name and the share's second value.
               RelocateDialog dialog = new RelocateDialog(window, Loc.translate("cs.tit.relocate"));
               List<Object> relocObjects = new ArrayList<Object>(4);
               relocObjects.add(iSelectedContainers.get(0));
               relocObjects.add(newLocation[0]);
               relocObjects.add(newLocation[1]);
               relocObjects.add(newLocation[2]);
               dialog.SetObjects(relocObjects);
               dialog.SetIndeterminate();
               dialog.StartAction();
            }
            finally
            {
               BGUtilities.setGlobalBusyOff(CW_TContainerPanel.this);
            }
         }
         else if(command.equals(sAcRescan))
         {
            refresh(false);
         }
         else if(sAcInfo.equals(command))
         {
            // Info does nothing unless exactly one container is selected.
            if(iSelectedContainers == null)
            {
               return ;
            }
            if(iSelectedContainers.size() != 1)
            {
               return ;
            }
            Hashtable container = iSelectedContainers.get(0);

            final Window owner =  SwingUtilities.getWindowAncestor(CW_TContainerPanel.this);
            // Non-modal, so the panel stays usable while it is open; each invocation opens a new
            // dialog.
            final BG_TOptionDialog dialog = new BG_TOptionDialog(owner);
            dialog.setTitle(Loc.translate("containerserver.tit.INFO", container.get("Name")));
            dialog.setModal(false);
            dialog.setContent(new CW_TInfoPanel(container));
            dialog.setMinimumSize(new Dimension(380, 200));

            dialog.getYesButton().setVisible(true);
            dialog.getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
            // The close button also serves as the default cancel button.
            dialog.setDefaultCancelButton(dialog.getYesButton());
            // Help is offered only when the status is not ACC, and opens the containeroffline
            // topic.
            if(!"ACC".equals(container.get("status")))
            {
               dialog.getHelpButton().setVisible(true);
               dialog.getHelpButton().addActionListener(new HelpActionHandler());
            }

            // Packed once now and once more after pending events have run, when the content panel
            // has settled; that second pass also moves focus to the close button.
            dialog.pack();
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  dialog.pack();
                  dialog.getYesButton().requestFocusInWindow();
               }
            });

            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
         }
      }

   }

   /**
    * Holds no state, so it is static and can be created for each info dialog.
    */
   private static class HelpActionHandler implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         BG_THelpManager.getInstance().openContextHelp("containeroffline");
      }
   }

   private class RelocateDialog extends BG_TTimeConsumingAcDialog<Object>
   {
      /**
       * Runs the relocation for the list passed to SetObjects; the description text is shown while
       * it works.
       */
      public RelocateDialog(Window owner, String title)
      {
         super(owner, title);

         // description:
         SetDescription(Loc.translate("cs.desc.relocate"));
      }

      /**
       * Overrides Cancel with an empty body, so nothing is stopped or undone here.
       */
      public void Cancel()
      {
      }

  /**
   * Moves one not-accessible container to a new share in this order: build the new file URL, tell
   * the job server, remove the old container entry, add the new one, tell the hot-folder server
   * and broadcast ContainerRelocated. A failure stops the remaining steps and is reported on the
   * event thread; steps already done are not reversed.
   */
  public void PerformAction(List<Object> objects)
   {
      String name = (String)((Map)objects.get(0)).get("Name");
      BG_TURL oldUrl = (BG_TURL) ((Map)objects.get(0)).get("URL");
   
      // Only status NACC may be relocated; any other status, such as ACC, gives an error and
      // changes nothing.
      if(!((String)((Map)objects.get(0)).get("status")).equals("NACC"))
      {
         Msg.error(this, Loc.translate("cs.err.CONTAINER_ACC"));
         return;
      }
   
      String newHost = (String) objects.get(1);
      String newShare = (String) objects.get(2);
      String newDesc = (String) objects.get(3);
   
      StringBuilder url = new StringBuilder("file://").append(newHost).append("/").append(BG_TURL.ToHex(newShare));
   
      try
         {
         BG_TURL newUrl = new BG_TURL(url.toString());
         Finder.getJobServer().ContainerRelocated(oldUrl,newUrl);
         CW_TProxy contSrv = Finder.getContainerServer();
         // 0 is passed as the BG_TUInt32 argument, the same value Deleter uses when removing
         // containers.
         contSrv.RemJob(name, oldUrl, new BG_TUInt32(0));

         contSrv.AddRemJob(newHost, newShare, newDesc);
         try
         {
            // A hot-folder server that could not start is skipped; any other failure from it goes
            // to the outer catch after the container server has already been updated.
            Finder.getHotFolderServer().ContainerRelocated(oldUrl,newUrl);
         }
         catch(BGM_TProxy.BGM_EServerCouldNotStart ex)
         {
            //Corresponding hotfolder has not been started.
         }

         Map<String, Object> note = new HashMap<String, Object>(4);
         // The Type here is ContainerServer, which differs in case from TYPE_CONTAINER_SERVER, so
         // this panel's EventBrokerHandler does not act on this broadcast.
         note.put("Type", "ContainerServer");
         note.put("Operation", "ContainerRelocated");
         note.put("OldURL", oldUrl);
         note.put("NewURL", newUrl);
         Finder.getEBListener().Broadcast(note);
      }
      catch(Exception e)
      {
         e.printStackTrace();
         String msg = e.getMessage();
         // Some exceptions carry no message; toString at least gives the exception class.
         if(msg == null)
         {
            msg = e.toString();
         }
         final String finalMsg = msg;
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               Msg.error(CW_TContainerPanel.this, Loc.translate("cw.err.RELOCATE", finalMsg));
            }
         });
      }
   }
}

   /**
    * Modal progress dialog that removes containers on a daemon thread started in the constructor;
    * the constructor returns without showing it. Cancel sets iCanceled and hides the dialog, and
    * the thread checks the flag only between containers, so the one in progress still finishes.
    */
   private class DeleteDialog extends JDialog
   {
      private List<Map<String, Object>> iContainersToDelete;
      /**
       * Set by the cancel button and read by Deleter before each container.
       */
      private boolean iCanceled = false;
      private BG_TProgressBar iProgressBar;
      private JTextArea iTextArea;

      public DeleteDialog(Frame owner, List<Map<String, Object>> containers)
      {
         super(owner, "");
         setModal(true);

         iContainersToDelete = containers;

         BG_TButton cancelButton = new BG_TButton(Loc.translate("applications.caption.CANCEL"));
         cancelButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               iCanceled = true;
               setVisible(false);
            }
         });
         
         iProgressBar = new BG_TProgressBar();
         iProgressBar.setIndeterminate(true);
         
         JSeparator jSeparator = new JSeparator();
         
         iTextArea = new JTextArea();
         // Styled like a label so the wrapped message reads as plain text.
         iTextArea.setBackground(UIManager.getColor("Label.background"));
         iTextArea.setFont(UIManager.getFont("Label.font"));
         iTextArea.setEditable(false);
         iTextArea.setWrapStyleWord(true);
         iTextArea.setLineWrap(true);
         
         JPanel content = new JPanel(new GridBagLayout());
         GridBagConstraints gc = new GridBagConstraints();
         gc.insets = new Insets(2, 2, 2, 2);
         
         content.setBorder(new EmptyBorder(6, 6, 6, 6));
         
         gc.anchor = GridBagConstraints.NORTHWEST;
         gc.weightx = 1.0;
         gc.weighty = 1.0;
         gc.fill = GridBagConstraints.BOTH;
         content.add(iTextArea, gc);
         
         gc.gridy = 1;
         gc.weighty = 0.0;
         gc.fill = GridBagConstraints.HORIZONTAL;
         content.add(iProgressBar, gc);
         
         gc.gridy = 2;
         gc.anchor = GridBagConstraints.EAST;
         content.add(jSeparator, gc);
         
         gc.gridy = 3;
         gc.fill = GridBagConstraints.NONE;
         gc.weightx = 0.0;
         content.add(cancelButton, gc);
         
         setContentPane(content);
         pack();
         
         BGUtilities.setLocationCentered(owner, this);
         
         Thread deleterThread = new Thread(new Deleter());
         // Daemon, so a deletion still running does not keep the JVM alive.
         deleterThread.setDaemon(true);
         deleterThread.start();
      }
      
      /**
       * Fixed 300 by 150, which the pack call in the constructor uses.
       */
      @Override
      public Dimension getPreferredSize()
      {
         return new Dimension(300, 150);
      }
      
      /**
       * Walks the containers in order, confirming, then removing each one; every UI change goes
       * through invokeLater.
       */
      private class Deleter implements Runnable
      {
         public void run()
         {
            Iterator<Map<String, Object>> it = iContainersToDelete.iterator();
            CW_TProxy cwServer = Finder.getContainerServer();
         
            while(it.hasNext() && !iCanceled)
            {
               Map iContainerToDelete = it.next();
               final String contname = (String)iContainerToDelete.get("Name");
               BG_TURL containerURL = (BG_TURL) iContainerToDelete.get("URL");  
               // Containers without a ContainerType entry get "", which skips the job query and
               // the removal call below.
               String type = "";
               if(iContainerToDelete.containsKey("ContainerType"))
               {
                  type = (String) iContainerToDelete.get("ContainerType");
               }
   
               J_TJobWrapper[] jobs = null;
               J_TProxy jobProxy = null;
               int nrOfJobs = 0;
               if(type.equals("Job"))
               {
                  try
                  {
                      jobProxy = Finder.getJobServer();
                      // Opens a job query for jobs inside the container; for 1 to 10 jobs rows 1
                      // to 10 are fetched, while above 10 jobs stays null, so only the count is
                      // shown and RemJob runs without deleting jobs one by one. The query is
                      // closed unless an earlier call throws.
                      nrOfJobs = jobProxy.QueryJobsOpen(J_TProxy.FilterOnContainedJobs(containerURL), J_TProxy.FilterOnContainedJobsOrderBy());
                      if(nrOfJobs != 0 && nrOfJobs <= 10)
                      {
                          jobs = jobProxy.QueryJobs(1, 10);
                      }
                      jobProxy.QueryJobsClose();
                  }
                  catch(Exception e)
                  {
                      e.printStackTrace();
                  }
               }
               
               // Each container is confirmed separately; declining skips it and moves on to the
               // next.
               if(confirm(contname, nrOfJobs, jobs, type))
               {
                  // Dialog changes are posted to the event thread; the dialog is modal, so
                  // setVisible(true) there keeps that runnable waiting until the dialog is hidden.
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        setTitle(Loc.translate("cw.removing"));
                        iTextArea.setText(Loc.translate("cw.deletingcontainer", contname));                        
                        setVisible(true);
                     }
                  });
                  try
                  {                  
                     if(type.equals("Job"))
                     {
                        
                        if(jobs != null)
                        {
                           if(jobProxy != null)
                           {
                              for(int i=0; i < jobs.length; i++)
                              {
                                 try
                                 {
                                    // DeleteJob receives a two-flag array, false at index 0 and
                                    // true at index 1.
                                    boolean bits[] = new boolean[2];
                                    bits[0] = false;
                                    bits[1] = true;
                                    jobProxy.DeleteJob(jobs[i].getJID(), bits);
                                 }
                                 catch(Exception e)
                                 {
                                    e.printStackTrace();
                                    // A failed job deletion is reported and the loop goes on with
                                    // the next job, then the container itself.
                                    Msg.error(CW_TContainerPanel.this, Loc.translate("cw.error.REMJOB", jobs[i].getName(), e.toString()));
                                 }
                              }
                           }
                        }
                        // Removal happens only for Job containers; other types pass the
                        // confirmation and show the dialog without a server call.
                        cwServer.RemJob(contname, containerURL, new BG_TUInt32(0));
                     }
                  }
                  catch(Exception e)
                  {
                     e.printStackTrace();
                     // A failure of the container removal is reported and progress is set to 100;
                     // the loop then continues with the next container.
                     Msg.error(CW_TContainerPanel.this, Loc.translate("cw.error.DELETE", contname, e.toString()));
                     iProgressBar.setValue(100);
                  }
                  // Posts another show request after each confirmed container.
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        setVisible(true);
                     }
                  });
               }
            }
            
            // When the loop ends, by completion or by cancel, the dialog is hidden on the event
            // thread.
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  setVisible(false);
               }
            });
         }
      }
   }

   private class RefreshHandler implements ActionListener
   {
      public void actionPerformed(ActionEvent ae)
      {
         refresh(false);
      }
   }

   /**
    * Receives broker events, filters them on the calling thread and applies table changes on the
    * event thread. The event's container map is tagged ContainerType Job before it is added,
    * removed or updated, matching the rows built by RefreshWorker.
    */
   private class EventBrokerHandler implements EB_IHandler
   {
      public void HandleEvent(final Hashtable<?, ?> inEvent)
      {
         try
         {
            // Checked again here although initialize registers the same Type as filter on the
            // shared listener.
            if(!TYPE_CONTAINER_SERVER.equals(inEvent.get("Type")))
            {
               return ;
            }

            final String operation = (String) inEvent.get(KEY_OPERATION);
            if(!OPERATION_ADD_JOB_CONTAINER.equals(operation)
               && !OPERATION_REMOVE_JOB_CONTAINER.equals(operation)
               && !OPERATION_JOB_CONTAINER_STATUS_CHANGED.equals(operation))

            {
               return ;
            }

            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  // The map carried by the event itself is modified, not a copy of it.
                  @SuppressWarnings("unchecked")
                  Hashtable<String, Object> container = (Hashtable<String, Object>) inEvent.get(KEY_CONTAINER);
                  if(OPERATION_ADD_JOB_CONTAINER.equals(operation))
                  {
                     container.put("ContainerType", "Job");
                     iContainerTable.addElement(container);
                  }
                  else if(OPERATION_REMOVE_JOB_CONTAINER.equals(operation))
                  {
                     container.put("ContainerType", "Job");
                     iContainerTable.removeElement(container);
                  }
                  else if(OPERATION_JOB_CONTAINER_STATUS_CHANGED.equals(operation))
                  {
                     container.put("ContainerType", "Job");
                     iContainerTable.updateElement(container);
                  }
               }
            }
            );
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
      }
   }

   /**
    * Runs its check only at the first ancestorAdded; mInitialized is set even when the window is
    * not a PL_TToolDialog, so a later move into such a dialog adds no gripper.
    */
   private class AncestorHandler implements AncestorListener
   {
      private boolean mInitialized = false;
      
      public void ancestorAdded(AncestorEvent event)
      {
         if(mInitialized)
         {
            return;
         }
         
         Object parent = SwingUtilities.getWindowAncestor(iScrollableContainerTable);
         if(parent instanceof PL_TToolDialog)
         {
            iScrollableContainerTable.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
            iScrollableContainerTable.setLowerRightCornerPolicy(1);
         }
         
         mInitialized = true;
      }

      public void ancestorMoved(AncestorEvent event)
      {
      }

      public void ancestorRemoved(AncestorEvent event)
      {
      }
   }
   
   /**
    * Turns the scope bar's "predicate" value into a table filter; a null or unsupported predicate
    * passes null to setFilter instead.
    */
   private class PredicateChangeHandler implements PropertyChangeListener
   {
      public void propertyChange(PropertyChangeEvent evt)
      {
         BG_IPredicate newPredicate = (BG_IPredicate) evt.getNewValue();
         if(newPredicate != null && iPredicateEvaluator.canEvaluate(newPredicate))
         {
            iContainerTable.setFilter(BG_IFilter.<Hashtable<String, Object>>filtering(iPredicateEvaluator, newPredicate));
         }
         else
         {
            iContainerTable.setFilter(null);
         }
      }
   }

   // Counts the products stored below the given folder.
   private int getProductCountInFolder(BG_TURL folderURL) throws Exception
   {
      ProductFilter productFilter = new ProductFilter();
      // Adds a trailing slash when missing, e.g. a folder ending in /box becomes /box/, so the
      // part URL always ends at the folder boundary.
      String folderURLString = folderURL.toString2();
      if(!folderURLString.endsWith("/"))
         folderURLString += "/";
      productFilter.setPartUrl(folderURLString);
      P_TProxy pproxy = Finder.getProductProxy();
      ProductQuery productQuery = pproxy.createProductQuery();
      // The query is released in finally whether execute succeeds or throws; each release step has
      // its own try, so one failure does not skip the other and neither replaces the count or the
      // original exception.
      try
      {
         productQuery.execute(productFilter);
         return productQuery.size();
      }
      finally
      {
         try
         {
            productQuery.remove();
         }
         catch(Exception trw)
         {
            trw.printStackTrace();
         }
         try
         {
            pproxy.removeProductQuery(productQuery);
         }
         catch(Exception trw)
         {
            trw.printStackTrace();
         }
      }
   }
}
