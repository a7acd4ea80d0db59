/*
 * Shows the job list as a plugin panel: a scope bar of filter criteria sits above a split pane.
 * The top of the split pane holds the job table, and the bottom shows the details and a preview
 * icon of the one selected job. A predicate change in the scope bar passes through a debouncer to
 * refresh(), which turns the predicate into a DB_TFilterSet and reloads the table. Selection
 * changes then re-enable the actions, update the status text and fill the details. The host calls
 * init before show, hide and destroy, because init wires the frame context, the server-event
 * listener and the filter provider that the rest relies on. Server events for jobs and customers
 * patch the table on the Swing event thread unless the plugin is hidden.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.joboverview;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileselector.FS_IPopupListener;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TRoundRectButton;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TURILabel;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IJobSelection;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobSelection;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobStorageMonitor;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobTable;
import com.ralletor.bg.core.server.ui.pilot2.jobs.filters.PL_TJobOverviewFilter;
import com.ralletor.bg.core.server.ui.pilot2.menus.PL_TJobMenu;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TNoPreviewIcon;
import com.ralletor.bg.core.server.ui.tgf.TGFS_IDataInputProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFavorites;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterModel;
import com.dorviza.core.predicate.BG_ICollectionConverter;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IPredicateConverter;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TPredicateConverter;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * The inner classes below read and write this instance's fields directly. Most of them need
 * iContext and so depend on init having run, while the table, scope bar and detail labels already
 * exist after the constructor.
 */
public class PL_TJobOverviewPlugin extends PL_IPlugin {
   /**
    * Key under which the job table's own preferences are stored in the Hashtable built by
    * GetUserPreferences and read back by SetUserPreferences.
    */
   private static final String sTablePrefs = "TablePrefs";

   //actions
   private static final String sAcTransferJob = "transferjob";
   /**
    * These command strings serve both as the ACTION_COMMAND_KEY given to a JobAction and as the
    * value JobAction.actionPerformed compares against, so the two sides stay in step through the
    * constant.
    */
   private static final String sAcSharing = "sharing";
   private static final String sAcMoveJobs = "moveJobs";
   /**
    * Command of the header button that createScopeBar adds only when
    * BG_TPerm.FlexInfo("aecloudjobs") is true; no action field holds it.
    */
   private static final String sAcSearchInCloudJobs = "searchincloudjobs";

   /**
    * The job table.
    */
   private PL_TJobTable iJobTable;

   /**
    * The {@link PL_TFrameContext}.
    */
   private PL_TFrameContext iContext;

   /**
    * The content panel.
    */
   private JPanel iContent;

   /**
    * The event broker handler.
    */
   private EventBrokerHandler iHandler;

   /**
    * The toolbar items.
    */
   private Object[] iToolbarItems = null;

   /**
    * Remove action.
    */
   private JobAction iAcRemove;

   /**
    * New Job action.
    */
   private JobAction iAcNew;

   /**
    * Job Properties action.
    */
   private JobAction iAcProperties;

   /**
    * Open action.
    */
   private JobAction iAcOpen;

   /**
    * Open In New Tab action.
    */
   private JobAction iAcOpenInNewTab;

   /**
    * Open job action.
    */
   private JobAction iAcOpenJob;

   /**
    * Select columns action.
    */
   private JobAction iAcColumns;

   /**
    * Clean view files action.
    */
   private JobAction iAcCleanViewFiles;

   /**
    * Transfer job action.
    */
   private JobAction iAcTransferJob;

   /**
    * Share the job.
    */
   private JobAction iAcSharing;

   /**
    * Synchronize the Job.
    */
   private JobAction iAcSynchronizeJob;

   /**
    * Move job(s) to cloud.
    */
   private JobAction iAcMoveJobs;

   /**
    * Refresh action.
    */
   private JobAction iAcRefresh;


   /**
    * Job details panel.
    */
   private JPanel iDetails;

   /**
    * Card layout.
    */
   private CardLayout iCardLayout;

   /**
    * Job name.
    */
   private JLabel iJobName;

   /**
    * Order Id.
    */
   private JLabel iOrderId;

   /**
    * Sub order Id.
    */
   private JLabel iSubOrderId;

   /**
    * Location category.
    */
   private JLabel iLocationCategory;

   /**
    * Folder.
    */
   private BG_TURILabel iFolder;

   /**
    * Description.
    */
   private JTextArea iDescription;

   /**
    * Due date.
    */
   private JLabel iDueDate;

   /**
    * Category.
    */
   private JLabel iCategory;

   /**
    * Customer id.
    */
   private JLabel iCustomer;

   /**
    * Customer name.
    */
   private JLabel iCustomerName;

   /**
    * Last actor
    */
   private JLabel iLastActor;

   /**
    * The no preview icon.
    */
   private PL_TNoPreviewIcon iNoPreviewIcon = new PL_TNoPreviewIcon(Loc.translate("pilot2.nopreview"));

   /**
    * The preview.
    */
   private JPanel iPreview;

   /**
    * Split pane.
    */
   private BG_TSplitPane iSplit;

   /**
    * Created in init and disposed in destroy; it supplies the scope bar with its filters and the
    * predicate editor with its templates.
    */
   private PL_TJobOverviewFilterProvider iFilterProvider;
   /**
    * Holds the current predicate that refresh turns into the table's filter set; it also provides
    * the find, search and criteria-toggle actions returned by GetActionForMenuItem.
    */
   private PL_TScopeBar iScopeBar;
   /**
    * Translates the scope bar predicate into a DB_TFilterSet in refresh; obtained once from
    * PL_TJobOverviewFilter in build.
    */
   private SQL_TQueryBuilder iQueryBuilder;
   /**
    * Sits between the scope bar and refresh: PredicateChangeHandler feeds it every predicate
    * change, and its own "predicate" property change triggers FilterChangeHandler, which reloads
    * the table.
    */
   private BG_TPredicateDebouncer iPredicateDebouncer;
   /**
    * One instance is shared by the scope bar, its scope editor and the toolbar; its text is also
    * what the cloud search action hands on.
    */
   private BG_TSearchField iSearchField;
   /**
    * Returned by getSearchHandler and also used by refresh to apply the search state carried by a
    * pending request.
    */
   private SearchHandler iSearchHandler;
   /**
    * Built in init because it needs the context's proxy provider. It is null before init and after
    * destroy, which createPopup checks before using it.
    */
   private NewTaskLauncher iNewTaskHandler;

   /**
    * When hiding, ignore update events.
    */
   private boolean iIgnoreEvents = false;

   /**
    * The icon fetch running for the current selection, if any; loadJobIcon cancels it before
    * starting the next one.
    */
   private JobIconLoader iJobIconLoader;

   /**
    * Constructor.
    */
   public PL_TJobOverviewPlugin() {
      // Actions come first, then the component tree. No context exists yet, so everything that
      // needs one waits for init.
      createActions();
      build();
   }

   //=== section IPlugin ===========================================================

   /**
    * @see PL_IPlugin#init(PL_IFrameContext)
    */
   public void init(PL_IFrameContext aContext) {
      // Only a PL_TFrameContext is kept, since the code below calls its own methods such as
      // GetProxyProvider and InitJobActions.
      if (aContext instanceof PL_TFrameContext) {
         iContext = (PL_TFrameContext) aContext;
      }
      iHandler = new EventBrokerHandler();
      try {
         // Registering the handler lets server events reach HandleEBEvent. A failure here is only
         // printed, and the plugin then carries on without that registration.
         iContext.AddListener(iHandler);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Needs the proxy provider, so it is built here rather than in the constructor; createPopup
      // asks it for a task-launch entry.
      iNewTaskHandler = new NewTaskLauncher( iContext.GetProxyProvider());

      iFilterProvider = new PL_TJobOverviewFilterProvider();
      // The provider is initialised with the context before the scope bar and its predicate editor
      // receive the provider and its templates.
      iFilterProvider.init(iContext);
      iScopeBar.setFilterProvider(iFilterProvider);
      iScopeBar.getPredicateEditor().setTemplates(iFilterProvider.getTemplates());

      // Sets the initial enabled state and the detail card from the table's current selection;
      // InitJobActions inside needs the context set above.
      updateActions();
   }

   /**
    * @see PL_IPlugin#show()
    */
   public void show() {
      //get the pending request, if any
      Hashtable<String,Object> h = (Hashtable<String,Object>) iContext.getClipboardElement("pendingRequest");
      // A pending request whose "Action" is "Search" applies its "SearchState" through the search
      // handler, and a null request just reloads with the scope bar predicate. The ignore flag is
      // cleared only after this call, so server events stay ignored while the reload runs.
      refresh(h);

      //reenable
      iIgnoreEvents = false;
   }

   /**
    * @see PL_IPlugin#hide()
    */
   public void hide() {
      // While the flag is set, HandleEBEvent drops every job and customer event. show then reloads
      // the table instead of replaying them.
      iIgnoreEvents = true;
   }

   /**
    * @see PL_IPlugin#destroy()
    */
   public void destroy() {
      // Each step checks its own field, so destroy copes with fields that were never set. An
      // exception stops the rest of the teardown and is only printed.
      try {
         if (iFilterProvider!=null) {
            iFilterProvider.dispose();
            iFilterProvider = null;
         }
         if (iContext!=null) {
            // The handler is removed while the context is still referenced; afterwards the context
            // and handler fields are cleared.
            iContext.RemoveListener(iHandler);
            iContext = null;
         }
         iHandler = null;
         if (iContent!=null) {
            // Releases the component tree through BG_TFree, while iContent itself stays referenced
            // for getPanel.
            BG_TFree.BGFree(iContent);
         }
         if (iNewTaskHandler!=null) {
            iNewTaskHandler.BGFree();
            iNewTaskHandler = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * @see PL_IPlugin#getPanel()
    */
   public JPanel getPanel() {
      return iContent;
   }

   /**
    * @see PL_IPlugin#getToolbarItems()
    */
   public Object[] getToolbarItems() {
      // Built once on first request and then cached. The glue pushes the search field to the far
      // end of the toolbar, after the properties action.
      if (iToolbarItems==null) {
         ArrayList<Object> list = new ArrayList<Object>();
         list.add(GetActionForMenuItem("properties"));
         list.add(Box.createHorizontalGlue());
         list.add(iSearchField);
         iToolbarItems = new Object[list.size()];
         list.toArray(iToolbarItems);
      }
      return iToolbarItems;
   }

   /**
    * @see PL_IPlugin#GetActionForMenuItem(String)
    */
   public Action GetActionForMenuItem(String aID) {
      // "removejob" and "delete" both map to the remove action, and "find", "search" and
      // "viewsearchcriteria" come from the scope bar. The sharing, synchronize and move actions
      // are created only when BG_TPerm.FlexInfo("aecloudenable") is true, so otherwise those ids
      // give null, as any unknown id does.
      if (aID.equals("new")) {
         return iAcNew;
      } else if (aID.equals("properties")) {
         return iAcProperties;
      } else if (aID.equals("removejob")) {
         return iAcRemove;
      } else if (aID.equals("openjob")) {
         return iAcOpenJob;
      } else if (aID.equals("open")) {
         return iAcOpen;
      } else if (aID.equals("openinnewtab")) {
         return iAcOpenInNewTab;
      } else if (aID.equals("columns")) {
         return iAcColumns;
      } else if (aID.equals("delete")) {
         return iAcRemove;
      } else if(aID.equals("cleanviewfiles")) {
         return iAcCleanViewFiles;
      } else if (aID.equals("refresh")) {
         return iAcRefresh;
      } else if (aID.equals("sharing")) {
         return iAcSharing;
      } else if (aID.equals("synchronizejob")) {
         return iAcSynchronizeJob;
      } else if (aID.equals("moveJobs")) {
         return iAcMoveJobs;
      } else if (aID.equals("find")) {
         return iScopeBar.getFindAction();
      } else if (aID.equals("search")) {
         return iScopeBar.getSearchAction();
      } else if (aID.equals("viewsearchcriteria")) {
         return iScopeBar.getToggleSearchCriteriaAction();
      }
      return null;
   }

   /**
    * Collects the table preferences, the details size and the favorite attributes.
    */
   public Object GetUserPreferences() {
      Hashtable<Object,Object> h = new Hashtable<Object,Object>(2);

      // The table's preferences are stored only when it returns something.
      Object o  = iJobTable.GetUserPreferences();
      if (o!=null) {
         h.put(sTablePrefs, o);
      }

      // The detail pane height is stored on every call, with 200 used when iSplit is null.
      h.put("detailsSize", iSplit==null? 200 : iSplit.getPreferredBottomComponentSize());

      if (h.isEmpty()) {
         return null;
      }

      // Favorite attribute names go in as a Vector, which SetUserPreferences turns back into a
      // String array.
      String[] favs = iScopeBar.getPredicateEditor().getFavorites();
      if (favs!=null) {
         h.put("favorite_attributes", new Vector<String>(Arrays.asList(favs)));
      }

      return h;
   }

   /**
    * Restores the preferences collected by {@link #GetUserPreferences()}.
    */
   public void SetUserPreferences(Object aPrefs) {
      // Anything other than a Hashtable, null included, is ignored and leaves the current layout
      // as it is.
      if (aPrefs instanceof Hashtable ) {
         Hashtable<?,?> h = (Hashtable<?,?>) aPrefs;
         if (h.containsKey(sTablePrefs)) {
            Object o = h.get(sTablePrefs);
            iJobTable.SetUserPreferences(o);
         }

         // Without a stored size, -1 is handed to the split pane instead of a height.
         int size = -1;
         if (h.containsKey("detailsSize")) {
            size = ((Integer)h.get("detailsSize")).intValue();
         }
         iSplit.setPreferredBottomComponentSize(size);
         if (h.containsKey("favorite_attributes")) {
            // Expects the Vector of Strings that GetUserPreferences stored; toArray into a String
            // array throws ArrayStoreException for any other element type.
            Vector favs = (Vector) h.get("favorite_attributes");
            String[] names = new String[favs.size()];
            favs.toArray(names);
            iScopeBar.getPredicateEditor().setFavorites(names);
         }
      }
   }

   //--- section search --------------------------------------------

   public PL_ISearchHandler getSearchHandler() {
      return iSearchHandler;
   }

   //=== section private helpers =======================================================

   /**
    * Refresh the content.
    */
   private void refresh() {
      // Reloads with the scope bar's current predicate; used by the refresh action and by
      // FilterChangeHandler.
      refresh(null);
   }

   private void refresh(Hashtable<String,Object> aParameters) {
      // A search request has the shape searchInCloudJobs builds: "Action" set to "Search" and the
      // state under "SearchState". It goes through the search handler, whose applyFilter then
      // calls iPredicateDebouncer.updatePredicate.
      if (aParameters!=null && "Search".equals(aParameters.get("Action"))) {
         Object state = aParameters.get("SearchState");
         iSearchHandler.applyFilter(null, state);
      } else {
         DB_TFilterSet fset = null;
         BG_IPredicate predicate = iScopeBar.getPredicate();
         // No predicate, or a null result from the query builder, leaves fset null, and the table
         // is then initialised with an empty DB_TFilterSet.
         if (predicate!=null) {
            fset = iQueryBuilder.createFilterSet(predicate);
         }
         if (fset==null) {
            fset = new DB_TFilterSet();
         }
         // The table is checked because the debouncer listener is registered in build before the
         // table is created.
         if (iJobTable!=null) {
            iJobTable.initialize(fset);
         }
      }
   }

   /**
    * Create the actions.
    */
   private void createActions() {
      // Each action's second argument becomes its ACTION_COMMAND_KEY, the string
      // JobAction.actionPerformed branches on and that GetActionForMenuItem maps from.
      iAcNew = new JobAction(Loc.translate("p.m.JNEW"), "new");
      iAcProperties = new JobAction(Loc.translate("p.m.PROP"), "properties", BG_TImageIcon.LoadImageFor("f_info"));
      iAcRemove = new JobAction(Loc.translate("p.m.JREMOVE"), "removejob");
      iAcOpenJob = new JobAction(Loc.translate("p.m.JOPEN"), "openjob");
      iAcOpen = new JobAction(Loc.translate("p.m.OPEN"), "open");
      iAcOpenInNewTab = new JobAction(Loc.translate("p.m.OPEN_IN_NEW_TAB"), "openinnewtab");
      iAcColumns = new JobAction(Loc.translate("p.m.SELCOLS", Loc.translate("p.lab.joboverview")), "columns");
      iAcCleanViewFiles = new JobAction(Loc.translate("appl.fs.popup.cleanviewfiles"),"cleanviewfiles");

      // Starts disabled. Only a Shift+Alt click in MouseHandler enables it, and nothing here
      // disables it again.
      iAcTransferJob = new JobAction(Loc.translate("Transfer Job"),sAcTransferJob);
      iAcTransferJob.setEnabled(false);

      // These three actions exist only when this check is true and stay null otherwise.
      // updateActions touches them under the same check, while createPopup adds iAcMoveJobs under
      // BG_TPerm.FlexInfo("aecloudjobs").
      if (BG_TPerm.FlexInfo("aecloudenable") ) {
         iAcSharing = new JobAction(Loc.translate("p.m.SHARING"), sAcSharing);
         iAcSharing.setEnabled(false);

         iAcSynchronizeJob = new JobAction(Loc.translate("p.m.JSYNCHRONIZE"), "synchronizejob");
         iAcSynchronizeJob.setEnabled(false);

         iAcMoveJobs = new JobAction(Loc.translate("pilot2.menuitem.movejobs"), sAcMoveJobs);
         iAcMoveJobs.setEnabled(false);

      }

      iAcRefresh = new JobAction(Loc.translate("p.m.REFRESH"), "refresh");
   }

   /**
    * Build the panel.
    */
   private void build() {
      // Only components and listeners are set up here; nothing in build uses the context.
      iContent = new JPanel();
      iQueryBuilder = PL_TJobOverviewFilter.getQueryBuilder();
      iPredicateDebouncer = new BG_TPredicateDebouncer();
      // Scope bar changes reach refresh only through this debouncer property, and
      // PredicateChangeHandler feeds it.
      iPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());
      iSearchField = new BG_TSearchField();
      iScopeBar = createScopeBar(iSearchField);
      iScopeBar.setVisible(false);
      iSearchHandler = new SearchHandler(iScopeBar);

      iJobTable = new PL_TJobTable();
      BG_TTableModel model = (BG_TTableModel)iJobTable.getModel();
      // Two selection listeners are added. ListSelectionHandler rebuilds the actions and details
      // once adjusting ends, and JobOverviewListSelectionHandler updates the status text on every
      // event.
      iJobTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
      iJobTable.getSelectionModel().addListSelectionListener(new JobOverviewListSelectionHandler());
      model.addTableModelListener(new JobOverviewTableModelHandler());
      // The model reports query progress as "QUERY" property changes, which ScrollPageHandler maps
      // to the busy state.
      model.addPropertyChangeListener(new ScrollPageHandler());

      iJobName = BG_TLabel.createValueLabel();
      iJobName.setFont(iJobName.getFont().deriveFont(Font.BOLD));
      
      iOrderId = BG_TLabel.createValueLabel();
      iSubOrderId = BG_TLabel.createValueLabel();
      iLocationCategory = BG_TLabel.createValueLabel();
      iFolder = BG_TURILabel.createURIValueLabel();
      iCategory = BG_TLabel.createValueLabel();
      iCustomer = BG_TLabel.createValueLabel();
      iCustomerName = BG_TLabel.createValueLabel();
      iDueDate = BG_TLabel.createValueLabel();
      iLastActor = BG_TLabel.createValueLabel();

      iPreview = new JPanel(new BorderLayout());
      // Minimum, maximum and preferred size are all pinned to the placeholder icon, so the preview
      // box keeps that size whether it shows the placeholder or a loaded image.
      iPreview.setMaximumSize(iNoPreviewIcon.getPreferredSize());
      iPreview.setMinimumSize(iNoPreviewIcon.getPreferredSize());
      iPreview.setPreferredSize(iNoPreviewIcon.getPreferredSize());
      iPreview.setBorder(new LineBorder(new Color(229, 229, 229)));
      iPreview.setBackground(UIManager.getColor("Table.background"));

      iDescription = new BG_TTextArea();
      iDescription.setFont(iDueDate.getFont());
      iDescription.setLineWrap(true);
      iDescription.setWrapStyleWord(true);
      iDescription.setEditable(false);
      iDescription.setBorder(null);

      BG_TParameterGroup group = new BG_TParameterGroup(true);
      BG_TPageBox details = new BG_TPageBox();
      details.add(new BG_TParameterContainer(group, iJobName, new BG_TSoftLabel(Loc.translate("pilot2.label.jobname")), 0));
      details.add(new BG_TParameterContainer(group, iOrderId, new BG_TSoftLabel(Loc.translate("pilot2.label.orderid")), 0));
      details.add(new BG_TParameterContainer(group, iSubOrderId, new BG_TSoftLabel(Loc.translate("pilot2.label.suborderid")), 0));
      details.add(new BG_TParameterContainer(group, iLocationCategory, new BG_TSoftLabel(Loc.translate("pilot2.label.locationcategory")), 0));
      details.add(new BG_TParameterContainer(group, iLastActor, new BG_TSoftLabel(Loc.translate("pilot2.lab.lastactor")), 0));
      details.add(new BG_TParameterContainer(group, iDueDate, new BG_TSoftLabel(Loc.translate("pilot2.label.due")), 0));
      details.add(new BG_TParameterContainer(group, iCategory, new BG_TSoftLabel(Loc.translate("pilot2.label.category")), 0));
      details.add(new BG_TParameterContainer(group, iCustomer, new BG_TSoftLabel(Loc.translate("p.lab.cusid")), 0));
      details.add(new BG_TParameterContainer(group, iCustomerName, new BG_TSoftLabel(Loc.translate("p.lab.cusnam")), 0));

      JPanel thumb = new JPanel(new BorderLayout());
      thumb.setOpaque(false);
      thumb.setBorder(new EmptyBorder(5,0,0,0));
      thumb.add(iPreview, BorderLayout.PAGE_START);

      JPanel header = new JPanel();
      header.setOpaque(false);
      header.setLayout(new BorderLayout());
      header.add(details, BorderLayout.CENTER);
      header.add(thumb, BorderLayout.LINE_END);

      BG_TPageBox properties = new BG_TPageBox();
      properties.add(new BG_TParameterContainer(group, iFolder, new BG_TSoftLabel(Loc.translate("pilot2.label.folder")), 0));
      properties.add(new BG_TParameterContainer(group, iDescription, new BG_TSoftLabel(Loc.translate("pilot2.label.description")), 1));

      BG_TScrollablePanel p = new BG_TScrollablePanel();
      p.setVerticalUnitIncrement(17);
      p.setLayout(new BG_TPageBoxLayout());
      p.setOpaque(true);
      p.setBackground(UIManager.getColor("Table.background"));
      p.setBorder(new EmptyBorder(5, 10, 10, 10));
      p.add(header);
      p.add(properties);
      // Measured after both page boxes are added, so the viewport asks for the full height of all
      // detail fields.
      p.setPreferredScrollableViewportHeight(p.getPreferredSize().height);

      MouseHandler mh = new MouseHandler();
      // The same handler goes on the table and on its scroll pane, so double clicks and Shift+Alt
      // clicks count on either.
      iJobTable.addMouseListener(mh);

      BG_TScrollPane ps = new BG_TScrollPane(iJobTable);
      ps.getViewport().setBackground(iJobTable.getBackground());
      ps.addMouseListener(mh);
      // The popup sits on the viewport and the table inherits it, so one menu serves rows and
      // empty space, and JobOverviewPopupMenu.preShow tells them apart.
      ps.getViewport().setComponentPopupMenu(new JobOverviewPopupMenu());
      ps.setBorder(BorderFactory.createEmptyBorder());

      iJobTable.setInheritsPopupMenu(true);

      iCardLayout = new CardLayout();
      BG_TScrollPane scrollPane = new BG_TScrollPane(p);
      scrollPane.setHorizontalScrollBarPolicy(BG_TScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.setBorder(BorderFactory.createEmptyBorder());
      JPanel panel = new JPanel();
      panel.setBackground(UIManager.getColor("Table.background"));
      iDetails = new JPanel();
      iDetails.setLayout(iCardLayout);
      // These card names must match the strings setDetails passes to iCardLayout.show.
      iDetails.add(panel, "no details");
      iDetails.add(scrollPane, "details");

      JPanel pref = new JPanel();
      pref.setMinimumSize(new Dimension(10, 30));
      // On macOS the details pane has no title. Elsewhere a titled header with the "details" label
      // and a divider border sit above the cards.
      if (BG_TSystem.MAC_OS_X) {
         pref.setLayout(new BorderLayout());
         pref.setBackground(UIManager.getColor("Table.background"));
         pref.add(iDetails, BorderLayout.CENTER);
      } else {
         JPanel top = new JPanel(new BorderLayout());
         top.setBorder(new CompoundBorder(BG_TTheme.createTitleBorder(), new EmptyBorder(0, 5, 0, 5)));
         top.add(new JLabel(Loc.translate("p.lab.details")), BorderLayout.PAGE_START);

         pref.setLayout(new BorderLayout());
         pref.setBackground(UIManager.getColor("Table.background"));
         pref.setBorder(BG_TTheme.createZeroWidthDividerBorder(1));
         pref.add(top, BorderLayout.NORTH);
         pref.add(iDetails, BorderLayout.CENTER);
      }

      iSplit = new BG_TSplitPane(BG_TSplitPane.VERTICAL_SPLIT, ps, pref);
      // A resize weight of 1 gives all extra height to the table on top, so the detail pane keeps
      // the size that the preferences store and restore.
      iSplit.setResizeWeight(1);
      iSplit.setContinuousLayout(true);
      iSplit.setPreserveDividerLocation(true);
      if (BG_TSystem.MAC_OS_X) {
         iSplit.setUI(new BG_TGradientSplitPaneUI());
         iSplit.setBorder(BorderFactory.createEmptyBorder());
      } else {
         iSplit.setUI(new BG_TZeroWidthSplitPaneUI());
         iSplit.setBorder(BorderFactory.createEmptyBorder());
      }


      iContent.setLayout(new BorderLayout());
      iContent.add(iScopeBar, BorderLayout.NORTH);
      iContent.add(iSplit, BorderLayout.CENTER);
   }

   /**
    * Fills the detail labels from one job, or shows the empty card and clears every label for
    * null. updateActions passes null whenever the selection is not exactly one row.
    */
   private void setDetails(PL_TJobElement e) {
      if (e != null) {
         iCardLayout.show(iDetails, "details");

         J_TJobWrapper w = e.GetWrapper();
         iJobName.setText(e.getName());
         iOrderId.setText(w.getOrderId());
         iSubOrderId.setText(w.getSubOrderId());
         iLocationCategory.setText(w.getLocationCategory());
         // A job without URL gets empty text and URI rather than stale values from the previous
         // job.
         if (w.getUrl() != null) {
            iFolder.setText(w.getUrl().toString2());
            iFolder.setURI(w.getUrl().toString());
         } else {
            iFolder.setText("");
            iFolder.setURI("");
         }
         if (w.getDueDate() != null) {
            // Formatted with the default locale's date-time format; a missing due date gives empty
            // text.
            iDueDate.setText(DateFormat.getDateTimeInstance().format(w.getDueDate()));
         } else {
            iDueDate.setText("");
         }
         iCategory.setText(w.getCategory());

         J_TCustomerWrapper cw = e.GetCustomerWrapper();
         // A job without customer wrapper leaves both customer labels empty.
         iCustomer.setText(cw != null ? cw.getId() : null);
         iCustomerName.setText(cw != null ? cw.getName() : null);
         String s = w.getActor();
         if (s != null) {
            // The stored actor string is parsed into user info so it can be shown in its UI form.
            iLastActor.setText(BG_TUserInfo.FromString(s).toUIString());
         } else {
            iLastActor.setText(null);
         }
         iDescription.setText(w.getDescription());
         // The placeholder shows at once, and loadJobIcon replaces it when the fetch for this job
         // ends.
         setIcon(null);   // reset icon
         loadJobIcon(w.getJID());
      } else {
         iCardLayout.show(iDetails, "no details");

         // The previous preview is dropped entirely, so neither an icon nor the placeholder
         // remains behind the empty card.
         iPreview.removeAll();  // drop the previous preview
         iPreview.revalidate();
         iPreview.repaint();
         iJobName.setText(null);
         iOrderId.setText(null);
         iSubOrderId.setText(null);
         iLocationCategory.setText(null);
         iFolder.setText(null);
         iDueDate.setText(null);
         iCategory.setText(null);
         iCustomer.setText(null);
         iCustomerName.setText(null);
         iDescription.setText(null);
         iLastActor.setText(null);
      }
   }

   /**
    * Replaces the preview with an image built from the icon table. It uses the placeholder instead
    * for null, for a table without "Data", for a "Type" other than "RGB", and for any exception
    * while decoding.
    */
   private void setIcon(Hashtable<String,Object> h) {
      iPreview.removeAll();
      if (h == null) {
         iPreview.add(iNoPreviewIcon);
      } else if (h.containsKey("Data")) {
         try {
            String type = (String)h.get("Type");
            if (type.equals("RGB")) {
               int width = ((BG_TUInt32)h.get("Columns")).intValue();
               int height = ((BG_TUInt32)h.get("Rows")).intValue();
               // "Data" holds three bytes per pixel in red, green, blue order, row after row. For
               // example, width 4 and height 2 need 24 bytes, and a shorter block throws, which
               // ends in the placeholder.
               byte[] byteData = ((BG_TDataBlock)h.get("Data")).GetData();
               int[] pixels = new int[width * height];
               for (int i = 0; i < width * height; i++) {
                  // Each byte is masked with 0xFF to undo Java's sign extension, and alpha is set
                  // fully opaque. For example, bytes 0x10, 0x80, 0xFF give pixel 0xFF1080FF.
                  pixels[i] = 0xFF000000 | ((0xFF & byteData[3 * i]) << 16)
                        | ((0xFF & byteData[3 * i + 1]) << 8) | (0xFF & byteData[3 * i + 2]);
               }
               // Offset 0 and a scan width equal to width match the packed row layout of the pixel
               // array.
               MemoryImageSource mis = new MemoryImageSource(width, height, pixels, 0, width);
               Image img = Toolkit.getDefaultToolkit().createImage(mis);
               iPreview.add(new JLabel(new ImageIcon(img)));
            } else {
               iPreview.add(iNoPreviewIcon);
            }
         } catch (Exception e) {
            e.printStackTrace();
            iPreview.add(iNoPreviewIcon);
         }
      } else {
         iPreview.add(iNoPreviewIcon);
      }
      // The children changed after layout, so revalidate and repaint are both needed for the
      // change to show.
      iPreview.revalidate();
      iPreview.repaint();
   }

   /**
    * With no selection, one row gives the single-job text and any other count, 0 included, the
    * plural text with that count. With a selection, e.g. 3 of 120 rows, both numbers go into the
    * selected-jobs text.
    */
   private void updateStatus() {
      if (iJobTable.getSelectedRowCount() == 0) {
         if (iJobTable.getModel().getRowCount() == 1) {
            setStatus(Loc.translate("pilot2.status.onejob"));
         } else {
            setStatus(Loc.translate("pilot2.status.multiplejobs", Integer.valueOf(iJobTable.getModel().getRowCount())));
         }
      } else {
         setStatus(Loc.translate("pilot2.status.selectedjobs", Integer.valueOf(iJobTable.getSelectedRowCount()), Integer.valueOf(iJobTable.getModel().getRowCount())));
      }

   }

   /**
    * Creates a popup menu with a list of tasks depending on the selected Jobs.
    */
   private JPopupMenu createPopup(JPopupMenu aMenu, int aClickedRow) {
      // Fills the menu passed in, or a new one for null. JobOverviewPopupMenu removes its old
      // items before each call.
      if (aMenu == null) {
         aMenu = new JPopupMenu();
      }
      int[] tmp = iJobTable.getSelectedRows();
      if (tmp.length == 0) {
         //nothing selected: only the general job actions
         aMenu.add(iContext.GetAction("newjob")).setIcon(null);
         aMenu.add(iContext.GetAction("findjob")).setIcon(null);
         aMenu.addSeparator();
         aMenu.add(iContext.GetAction("jobfilters"));
         return aMenu;
      }

      // The busy indicator covers the whole menu build and is switched off in finally, even when a
      // step throws.
      BGUtilities.setGlobalBusyOn(iJobTable);
      try {

         aMenu.add(iAcOpen);
         aMenu.add(iAcOpenInNewTab);
         aMenu.addSeparator();
         aMenu.add(iContext.GetAction("newjob")).setIcon(null);
         aMenu.add(iContext.GetAction("findjob")).setIcon(null);
         aMenu.addSeparator();

         //Properties
         if (tmp.length == 1) {
            // The properties entry appears only for exactly one selected job.
            aMenu.add(iContext.GetAction("propertiesjob")).setIcon(null);
            aMenu.addSeparator();
         }

         // Application tasks menus
         PL_IJobSelection selection = createJobSelection();

         // The launcher gets the current selection first, because its data provider hands that
         // selection's file infos to the favorites when asked.
         if (iNewTaskHandler != null) {
            iNewTaskHandler.setJobSelection(selection);
            try {
               // build a file info describing the job folder and let the favorites/launcher
               // generate the task menu items for it.
               PL_TJobElement jobElement = iJobTable.getAnySelectedJob(aClickedRow);
               Date currentDate = new Date();
               BG_TFileInfo fInfo = new BG_TFileInfo();
               // The file info is made up on the spot: type 0, size 1024, the current user as
               // owner, every time set to now and file type "jobfolder". Only the folder URL comes
               // from the job.
               fInfo.SetType((byte) 0);
               fInfo.SetURL( (jobElement == null) ? null : jobElement.GetJobFolder() );
               fInfo.SetOwner(UserInfo.Who());
               fInfo.SetSize( (double) 1024);
               fInfo.SetAccessTime(currentDate) ;
               fInfo.SetModificationTime(currentDate);
               fInfo.SetCreationTime(currentDate);
               fInfo.SetFileType("jobfolder");

               BG_TFileInfo fileInfoItems[] = { fInfo };
               JMenuItem[] itms = iNewTaskHandler.getLaunchMenuItems( fileInfoItems );
               // Only the first launch item is used, with its icon removed like the other entries.
               if (itms!=null && itms.length>=1) {
                  itms[0].setIcon(null);
                  aMenu.add(itms[0]);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         JMenu[] menus = iContext.GetJobTaskMenus(selection);
         if(menus != null){
            for ( int i = 0; i < menus.length; i++) {
               aMenu.add(menus[i]);
            }
         }
         // The export entry appears only when the context offers that action.
         if(iContext.GetAction("exportjob") != null){
            aMenu.add(iContext.GetAction("exportjob"));
         }

         // Add move job to cloud menu item.
         if (BG_TPerm.FlexInfo("aecloudjobs")) {
            aMenu.add(iAcMoveJobs);
         }

         // The transfer entry needs exactly one selected job and an action already enabled by a
         // Shift+Alt click.
         if(tmp.length==1 && iAcTransferJob.isEnabled()){
            aMenu.add(iAcTransferJob).setIcon(null);
         }

         aMenu.add(iAcRemove).setIcon(null);

         if (BG_TPerm.FlexInfo("aecloudenable")) {
            aMenu.addSeparator();
            aMenu.add(iAcSharing);
            aMenu.add(iAcSynchronizeJob);
         }

         aMenu.addSeparator();
         // The clean-view-files entry and its separator appear only when
         // PL_TJobMenu.HasViewerLic() is true.
         if(PL_TJobMenu.HasViewerLic()){
            aMenu.add(iContext.GetAction("cleanviewfiles"));
            aMenu.addSeparator();
         }

         aMenu.add(iContext.GetAction("jobfilters"));

      } finally {
         BGUtilities.setGlobalBusyOff(iJobTable);
      }

      return aMenu;
   }

   /**
    * Update the enabled status of the actions.
    */
   private void updateActions() {
      // The selection count drives everything: 0 hands the context no job, 1 the selected job, and
      // more a job selection. With 3 rows, for example, remove, open in new tab and clean view
      // files are on, while properties, open and open job are off.
      int i = iJobTable.getSelectedRowCount();

      PL_TJobElement selJob = null;
      if (i==1) {
         // The selected job is fetched only for exactly one row. Otherwise selJob stays null and
         // setDetails shows the empty card.
         selJob = iJobTable.getSelectedJob();
      }

      if (i <= 0) {
         iContext.InitJobActions((PL_TJobElement)null);
      } else if (i == 1) {
         iContext.InitJobActions(selJob);
      } else {
         iContext.InitJobActions(createJobSelection());
      }
      iAcRemove.setEnabled(i > 0);
      iAcProperties.setEnabled(i == 1);
      iAcOpenJob.setEnabled(i == 1);
      iAcOpen.setEnabled(i == 1);
      iAcOpenInNewTab.setEnabled(i > 0);
      iAcCleanViewFiles.setEnabled(i > 0);

      // Same check as in createActions, the only place these three actions are created.
      if (BG_TPerm.FlexInfo("aecloudenable")) {
         iAcSharing.setEnabled(i > 0);
         iAcSynchronizeJob.setEnabled(i == 1);

         //job move to Cloud.
         iAcMoveJobs.setEnabled(i > 0);

      }

      setDetails(selJob);
   }

   /**
    * Create a job selection based on the selected rows in the job table.
    * @return The job selection.
    */
   private PL_IJobSelection createJobSelection() {
      // The selection reads its rows from the table and gets the context's file server proxy.
      PL_TJobSelection rval = new PL_TJobSelection(iJobTable);
      rval.SetFSProxy(iContext.GetProxyProvider().GetFileServerProxy());
      return rval;
   }

   /**
    * Creates the scope bar with its predicate editor, scope editor and default filter.
    * @param aSearchField the search field used by the scope bar.
    * @return the scope bar.
    */
   private PL_TScopeBar createScopeBar(BG_TSearchField aSearchField) {
      BG_TRelationship relationships[] = PL_TJobOverviewFilter.getRelationships(); 
      
      BG_TPredicateEditor editor = new BG_TPredicateEditor();
      // The first four favorites are also the four scopes below, in the same order; all names come
      // from J_TProxy.JobColumnName.
      editor.setFavorites(new String[] {
            J_TProxy.JobColumnName((short) 1),
            J_TProxy.JobColumnName((short) 3),
            J_TProxy.JobColumnName((short) 20),
            J_TProxy.JobColumnName((short) 13),
            J_TProxy.JobColumnName((short) 6),
            J_TProxy.JobColumnName((short) 5),
            J_TProxy.JobColumnName((short) 7),
            J_TProxy.JobColumnName((short) 11),
            J_TProxy.JobColumnName((short) 0),
            J_TProxy.JobColumnName((short) 2),
      });
      editor.setRelationships(relationships);

      // prepare predicate scope bar with available scopes
      BG_TScopeEditor scope = new BG_TScopeEditor(new String[] {
            J_TProxy.JobColumnName((short) 1),
            J_TProxy.JobColumnName((short) 3),
            J_TProxy.JobColumnName((short) 20),
            J_TProxy.JobColumnName((short) 13)
      }, new String[] {
            Loc.translate("p.col.ordernr"),
            Loc.translate("p.col.jobname"),
            Loc.translate("p.col.projectid"),
            Loc.translate("p.col.customerjobref"),
      });
      // The scope editor shares the search field that the scope bar and the toolbar also hold.
      scope.setSearchField(aSearchField);

      // Default filter applied when the jobs are loaded.
      BG_TCompoundPredicate defaultFilterPredicate =
            new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] {
            new BG_TComparisonPredicate(J_TProxy.JobColumnName((short) 6), new BG_TDateRule(BG_TDateRule.Operator.WITHIN_NEXT, 0, BG_TDateRule.Unit.DAY))
      });

      PL_TScopeBar rval = new PL_TScopeBar();
      rval.setScopeEditor(scope);
      rval.setPredicateEditor(editor);
      rval.setSearchField(aSearchField);
      // The default predicate is an AND of one comparison: column 6 against a WITHIN_NEXT date
      // rule with amount 0 in days.
      rval.setDefaultPredicate(defaultFilterPredicate);

      if (BG_TPerm.FlexInfo("aecloudjobs")) {
         // The button runs a JobAction with sAcSearchInCloudJobs, handled at the end of
         // JobAction.actionPerformed.
         BG_TRoundRectButton searchincloud = new BG_TRoundRectButton(new JobAction(Loc.translate("pilot2.button.searchincloudjobs"), sAcSearchInCloudJobs));
         rval.addHeaderComponent(searchincloud);
      }

      rval.getSaveButton().setVisible(true);
      // Each predicate change of the scope bar goes to the debouncer rather than straight to
      // refresh.
      rval.addPropertyChangeListener("predicate", new PredicateChangeHandler() );

      return rval;

   }

   /**
    * Cancelling with interruption stops the previous loader during its wait or its server call. If
    * it has already finished, its done() returns early, so a cancelled loader does not set its
    * icon.
    */
   private void loadJobIcon(String aJobID) {
      if (iJobIconLoader!=null) {
         iJobIconLoader.cancel(true);
      }
      iJobIconLoader = new JobIconLoader(aJobID);
      iJobIconLoader.execute();
   }

   /**
    * Search in cloud jobs.
    * Opens the Cloud jobs plugin with the given search field text and predicate.
    * @param aSearchStr search field text.
    * @param aPredicate predicate, already converted for cloud jobs.
    * @param aOpenInNewTab whether to open the Cloud jobs plugin in a new tab.
    */
   private void searchInCloudJobs(String aSearchStr, BG_IPredicate aPredicate, boolean aOpenInNewTab) {
      // Packs the state in the shape refresh(Hashtable) reads: "Action" set to "Search" with the
      // state under "SearchState". It then asks the frame to select the cloud jobs plugin by class
      // name with that data.
      Map<String, Object> jobState = new HashMap<String, Object>();
      // Pass a flag to tell wether the predicate editor was visible for job overview
      jobState.put("predicateEditorVisible", iScopeBar.getPredicateEditor().isVisible());

      // add search field text
      if (aSearchStr!=null) {
         jobState.put("searchFieldText", aSearchStr);
      }

      // add predicate
      if (aPredicate!=null) {
         jobState.put("predicate", aPredicate);
      }

      Hashtable<String, Object> searchState = new Hashtable<String,Object>();
      searchState.put("Action", "Search");
      searchState.put("SearchState", jobState);
      if (aOpenInNewTab) {
         // The same "OpenIn" = "NewTab" entry JobAction passes when opening jobs in a new tab.
         searchState.put("OpenIn", "NewTab");
      }
      // open cloud jobs plugin with data.
      iContext.getFrame().SelectPlugin("com.ralletor.bg.core.server.ui.pilot2.plugins.cloudjobs.PL_TCloudJobsPlugin", null, searchState);
   }

   //=== section helper classes ========================================================

   private class JobIconLoader extends SwingWorker<Hashtable<String,Object>,Void> {
      /**
       * Id of the job whose icon is fetched; each request gets a new loader, so it never changes.
       */
      private String mJobId;

      public JobIconLoader(String aJobId) {
         mJobId = aJobId;
      }

      protected Hashtable<String,Object> doInBackground() throws Exception {
         // The 200 ms wait lets a quick selection change cancel this loader before any server
         // call. cancel(true) interrupts the sleep, and the InterruptedException ends
         // doInBackground.
         Thread.sleep(200);
         J_TProxy jobProxy = iContext.GetProxyProvider().GetJobProxy();
         try {
            // A failing server call is printed and yields null, which done() turns into the
            // placeholder.
            return (Hashtable<String,Object>)jobProxy.GetJobIcon(mJobId);
         } catch (Exception e) {
            e.printStackTrace();
         }
         return null;
      }

      /**
       * @see javax.swing.SwingWorker#done()
       */
      protected void done() {
         // Runs on the event thread; a cancelled loader leaves the preview to the loader that
         // replaced it.
         if (isCancelled()) {
            return;
         }
         try {
            Hashtable<String,Object> h = get();

            // A null result from doInBackground also ends here and shows the placeholder.
            setIcon(h);
         } catch (InterruptedException e) {
         } catch (ExecutionException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * First link of the filter chain: scope bar, then debouncer, then FilterChangeHandler, then
    * refresh.
    */
   private class PredicateChangeHandler implements PropertyChangeListener {

      public void propertyChange(PropertyChangeEvent aEvent) {
         // The event's new value is cast to BG_IPredicate and handed to the debouncer.
         iPredicateDebouncer.setPredicate((BG_IPredicate) aEvent.getNewValue());
      }

   }

   /**
    * refreshes the job list every time when a new predicate is set
    */
   private class FilterChangeHandler implements PropertyChangeListener {

      /**
       * Ignores the event's values; refresh reads the predicate from iScopeBar again.
       */
      public void propertyChange(PropertyChangeEvent aEvent) {
         refresh();
      }

   }

   private class SearchHandler extends PL_TSearchHandler {

      public SearchHandler(PL_TScopeBar aScopeBar) {
         super(aScopeBar);
      }

      /**
       * @see com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler#applyFilter(PL_TFilter,java.lang.Object)
       */
      public void applyFilter(PL_TFilter aFilter, Object aSearchData) {
         // The base class applies the search first, so the following updatePredicate call works on
         // the state it leaves behind.
         super.applyFilter(aFilter, aSearchData);
         //update table for search
         iPredicateDebouncer.updatePredicate();
      }

   }

   private class EventBrokerHandler extends PL_IHandler {
      public EventBrokerHandler() {
         super(null);
      }
      /**
       * Events of this kind are ignored.
       */
      public void HandleCEEvent(Hashtable<?,?> aValue) {}

      /**
       * Reacts only to "ElemServer" events while shown. Each table change is posted with
       * invokeLater, so it runs on the event thread whatever thread delivered the event.
       */
      public void HandleEBEvent(Hashtable<?,?> aValue) {
         String type = (String)aValue.get("Type");
         if("ElemServer".equals(type) && !iIgnoreEvents) {
            String op = (String)aValue.get("Operation");
            if("JobDeleted".equals(op)) {
               final String id = (String)aValue.get("ID");
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     iJobTable.RemoveJob(id);
                  }
               });
            } else if("JobCreated".equals(op)) {
               final String id = (String)aValue.get("ID");
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     iJobTable.AddJob(id);
                  }
               });
            } else if(op.equals("JobUpdated")) {
               final String id = (String)aValue.get("ID");
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     iJobTable.UpdateJob(id);
                     // An updated job may be the selected one, so the actions and details are
                     // recomputed after the row changes.
                     updateActions();
                  }
               });
            } else if(op.equals("JobIconSet")) {
               final String id = (String)aValue.get("ID");
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     // The selection is read when the Runnable runs on the event thread, not when
                     // the event arrived.
                     final PL_TJobElement selectedJob = iJobTable.getSelectedJob();
                     if (selectedJob != null) {
                        // The icon is reloaded only when the changed icon belongs to the job shown
                        // in the details.
                        if (selectedJob.GetWrapper().getJID().equals(id)) {
                           loadJobIcon(id);
                        }
                     }
                  }
               });
            } else if(op.equals("CustomerUpdated")){
               final J_TCustomerWrapper customer = (J_TCustomerWrapper)aValue.get("Instance");
               // A customer event without "Instance" is dropped.
               if(customer != null) {
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        iJobTable.updateCustomer(customer);
                     }
                  });
               }
            }
         }
      }
   }

   private class MouseHandler extends MouseAdapter {
      /**
       * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
       */
      public void mouseClicked(MouseEvent aEvent) {
         // A double left click opens. With the menu shortcut key (Ctrl, or Command on macOS), the
         // row under the pointer becomes the only selection and the jobs open in a new tab;
         // otherwise the selected job opens in place.
         if ((aEvent.getButton() == MouseEvent.BUTTON1) && (aEvent.getClickCount() == 2)) {
            boolean delayedUpdate = false;
            if ((aEvent.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
               int row = iJobTable.rowAtPoint(aEvent.getPoint());
               if (row != -1) {
                  iJobTable.getSelectionModel().setSelectionInterval(row, row);
                  // After the selection is changed here, the action runs on a later event-queue
                  // turn, so the handling of this mouse event finishes first.
                  delayedUpdate = true;
               }
            }
            final Action preferredAction;
            final ActionEvent actionEvent;
            if ((aEvent.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
               preferredAction = iAcOpenInNewTab;
               // The command string is built here rather than taken from the action, so it must
               // match what JobAction.actionPerformed compares against.
               actionEvent = new ActionEvent(aEvent.getSource(), ActionEvent.ACTION_PERFORMED, "openinnewtab", aEvent.getModifiers());
            }else {
               preferredAction = iAcOpen;
               actionEvent = new ActionEvent(aEvent.getSource(), ActionEvent.ACTION_PERFORMED, "open", aEvent.getModifiers());
            }

            if (delayedUpdate) {
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        preferredAction.actionPerformed(actionEvent);
                     }
                  });
            } else {
               preferredAction.actionPerformed(actionEvent);
            }

         } else if ((aEvent.isShiftDown()) && (aEvent.isAltDown())) { // Allow job transfers *only* by using Shift+Alt
            // Once enabled, the transfer action stays enabled for the life of the plugin;
            // createPopup then offers it whenever one job is selected.
            iAcTransferJob.setEnabled(true);
         }
      }
   }

   private class ListSelectionHandler implements ListSelectionListener {
      /**
       * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
       */
      public void valueChanged(ListSelectionEvent aEvent) {
         // Waits for the end of an adjusting selection, such as a drag, so the actions and details
         // are rebuilt once.
         if (!aEvent.getValueIsAdjusting()) {
            updateActions();
         }
      }
   }

   private class ScrollPageHandler implements PropertyChangeListener {

      public void propertyChange(PropertyChangeEvent aEvent) {
         // Only "QUERY" changes count, and their new value is unboxed as an Integer code.
         if ("QUERY".equals(aEvent.getPropertyName())) {
            // query state codes reported by the table model
            switch ( (Integer) aEvent.getNewValue()) {
               // Codes -10, -9 and -6 fall through to clearing the busy state, and -7 and -3 to
               // setting it; every other code changes nothing.
               case -10:

               case -9:

               case -6:
                  setBusy(false);
                  break;
               case -7:

               case -3:
                  setBusy(true);
                  break;
               default:
                  //ignore
            }
         }
      }

   }

   /**
    * {@link Action} used in the joboverview.
    */

   private class JobAction extends AbstractAction {

      /**
       * Initialize action.
       * @param aName action name.
       * @param aKey id.
       */
      public JobAction(String aName, String aKey) {
         // Delegates to the three-argument constructor with no icon.
         this(aName, aKey, null);
      }

      /**
       * Initialize action.
       * @param aName action name.
       * @param aKey id.
       * @param aSmall small icon.
       */
      public JobAction(String aName, String aKey, BG_TImageIcon aSmall) {
         super(aName);
         // Stored as ACTION_COMMAND_KEY, so Swing buttons and menu items built from this action
         // send the key as the event's command.
         putValue(Action.ACTION_COMMAND_KEY, aKey);
         if (aSmall != null) {
            putValue(Action.SMALL_ICON, aSmall);
         }
      }

      /**
       * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
       */
      public void actionPerformed(ActionEvent aEvent) {
         // The window comes from the event source and is cast to JFrame for its content pane.
         // Every command runs between busy on and off, and exceptions no branch catches are
         // printed while finally still clears the busy state.
         Frame win = BGUtilities.FrameForComponent((Component)aEvent.getSource());
         BGUtilities.setGlobalBusyOn( ( (JFrame) win).getContentPane());
         try {
            String cmd = aEvent.getActionCommand();
            if(cmd.equals("new")) {
               //new job, new{JOB} action does not exist, forward
               // Passing only the command to the action is not recognized by the sub classes, we have to create
               // an action event indicating 'newjob' as the command itself.
               ActionEvent myEvent = new ActionEvent( aEvent.getSource(), aEvent.getID(), "newjob");
               iContext.GetAction("newjob").actionPerformed( myEvent);
            } else if(cmd.equals("openjob") || cmd.equals("open")) {
               // "open" and "openjob" do the same thing, and nothing happens when getSelectedJob
               // returns null.
               PL_TJobElement je = iJobTable.getSelectedJob();
               if(je != null) {
                  try {
                     iContext.OpenJob(je);
                  } catch (Exception e) {
                     e.printStackTrace();
                     Msg.error(iContent, Loc.translate("p.err.JOPEN", je.getName(), e.getMessage()), e);
                  }
               }
            } else if(cmd.equals("openinnewtab")) {
               // Opens every selected cached job at once with "OpenIn" set to "NewTab"; a null or
               // empty list does nothing.
               List jobElements = iJobTable.getSelectedCachedJobs();
               if (jobElements!=null && !jobElements.isEmpty()) {
                  PL_TJobElement[] pl_tjej = new PL_TJobElement[jobElements.size()];
                  jobElements.toArray(pl_tjej);
                  Hashtable<String,Object> parameters = new Hashtable<String,Object>();
                  parameters.put("OpenIn", "NewTab");
                  try {
                     iContext.OpenJobs(pl_tjej, parameters );
                  }catch(Exception e){
                     e.printStackTrace();
                  }
               }
            } else if (cmd.equals("removejob") || cmd.equals("delete")) {
               try {
                  // Failures are printed and also shown as an error message in the window.
                  iContext.DeleteJobs(win, createJobSelection());
               } catch (Exception e) {
                  e.printStackTrace();
                  Msg.error(win, Loc.translate("p.err.JDELETES", e.getMessage()), e);
               }
            } else if(cmd.equals("cleanviewfiles")) {
               try{
                  iContext.CleanViewFilesForJobs(win,createJobSelection());
               } catch(Exception e) {
                 e.printStackTrace();
                 Msg.error(win, Loc.translate("p.err.JCVF", e.getMessage()), e);
               }
            } else if (cmd.equals("properties")) {
               PL_TJobElement je = iJobTable.getSelectedJob();
               if(je != null) {
                  try {
                     iContext.PropertiesJob(win, je);
                  } catch (Exception e) {
                     e.printStackTrace();
                     Msg.error(win, Loc.translate("p.err.JPROP", je.getName(), e.getMessage()), e);
                  }
               }
            } else if(cmd.equals("columns")){
               iJobTable.ShowColumnSelectionDialog();
            } else if (cmd.equals("refresh")) {
              refresh();
            } else if (cmd.equals(sAcTransferJob)) {
               PL_TJobElement je = iJobTable.getSelectedJob();
               if (je != null) {
                  // Asks for the target; a null result means the dialog was cancelled and nothing
                  // happens.
                  String resultName = (String)JOptionPane.showInputDialog(win, "Remote AE:",
                        "Transfer Job", JOptionPane.PLAIN_MESSAGE, null, null,
                        "");
                  if (resultName != null) {
                     PL_TProxyProvider pp = iContext.GetProxyProvider();
                     String toHost = resultName;
                     int pInd = resultName.indexOf(":");
                     // The host is the part before the first colon, e.g. "hostB:8080" gives
                     // "hostB". A colon at index 0 keeps the whole text.
                     if (pInd>0) toHost = resultName.substring(0, pInd);
                     // A target naming this context's own host, ignoring case, is not uploaded;
                     // only a printed line records it. Otherwise the full input, port included,
                     // goes to UploadJob.
                     if (toHost.equalsIgnoreCase(pp.GetHost()) == false) {
                        Boolean result = pp.GetJobProxy().UploadJob(je.GetWrapper().getJID(), resultName);
                        System.out.println("UploadJob:" + result);
                     } else {
                        System.out.println("transfer to this host canceled.");
                     }
                  }
               }
            } else if (cmd.equals(sAcSharing)) { // share job
               List js = iJobTable.getSelectedJobs();
               if (js!=null && !js.isEmpty()) {
                  iContext.ShareJobs(win, js);
               }
            } else if (cmd.equals("synchronizejob")) { // synchronize job
               PL_TJobElement je = iJobTable.getSelectedJob();
               if (je != null) {
                  iContext.SynchronizeJob(win, je);
               }
            } else if (cmd.equals(sAcMoveJobs)) {
               // Moving needs the "jobs.manage" right. Without it an access message shows and
               // nothing else happens.
               if (!BG_TPerm.UAR("jobs.manage")) {
                  BG_EUARException.Msg(getPanel(), new BG_EUARException("jobs.manage"));
               } else {
                  PL_TJobStorageMonitor jsm = PL_TJobStorageMonitor.getInstance();
                  if (jsm.isJobStorageEnabled()) {
                     int[] sr = iJobTable.getSelectedRows();
                     // At most 100 jobs move by selection. All 150 of 150 rows selected offers a
                     // move by the current filter, 150 of 400 shows the limit, and 40 moves those
                     // jobs through the context.
                     int maxjobs = 100;
                     if ((sr.length > maxjobs) && (sr.length == iJobTable.getModel().getRowCount())) {
                        /**
                         * When all jobs are selected and their number exceeds the max number of jobs to be moved,
                         * prompt for confirmation to move all jobs matching the current filter instead.
                         */
                        BG_IPredicate predicate = iScopeBar.getPredicate();
                        // Only a return value of 0 from the confirmation starts the filter move,
                        // which gets the scope bar predicate read above and the current user's
                        // name.
                        if (0 == Msg.yesc(getPanel(), Loc.translate("pilot2.message.movejobsbyfilter"), Loc.translate("pilot2.info.movejobsbyfilter"))) {

                           try {
                              //use predicate to move all jobs to cloud.
                              CM_TProxy cmProxy = iContext.GetProxyProvider().getResource(CM_TProxy.class);
                              // The filter move calls the CM_TProxy resource directly instead of
                              // MoveJobs, and its failures are only printed.
                              cmProxy.NearlineJobToCloud(predicate, UserInfo.Who().toString2());
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        }
                     } else if (sr.length > maxjobs) {
                        // selected jobs exceed 100 limit and all jobs are not selected; alert the limit
                        Msg.inf(getPanel(), Loc.translate("pilot2.message.movejobslimit", maxjobs), Loc.translate("pilot2.info.movejobslimit"));
                     } else {
                        List seljobs = iJobTable.getSelectedJobs();
                        iContext.MoveJobs(win, seljobs);
                     }
                  } else { //job storage not enabled
                     Msg.err(win, 
                           Loc.translate("pilot2.message.jobstoragenotenabled.movejob"), 
                           Loc.translate("pilot2.info.jobstoragenotenabled.movejob"));
                  }
               }
            } else if (cmd.equals(sAcSearchInCloudJobs)) {
               String str = iSearchField.getText();
               // The editor's predicate is rewritten for cloud jobs: known attribute names and the
               // "JobParams" collection are mapped, then the result goes on with the search text.
               BG_IPredicate predicate = iScopeBar.getPredicateEditor().getPredicate();
               BG_TPredicateConverter converter = new BG_TPredicateConverter();
               converter.setConverter(BG_IRule.class, new AttributeNameConverter());
               converter.setConverter(new CollectionNameConverter());
               predicate = converter.convert(predicate);
               boolean openInNwTab = false;
               // Ctrl, or Command on macOS, held during the click opens the cloud jobs in a new
               // tab.
               if((Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() & aEvent.getModifiers()) !=0) { // control/meta down.
                  openInNwTab = true;
               }
               searchInCloudJobs(str, predicate, openInNwTab);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            BGUtilities.setGlobalBusyOff( ( (JFrame) win).getContentPane());
         }
      }
   }

   /**
    * Wraps a TGFS_TFavorites so createPopup can offer a task entry for the selected job folder;
    * destroy frees it through BGFree.
    */
   private class NewTaskLauncher implements BG_IFreeable {
      private TGFS_TFavorites iFavorites;
      private DataInputProvider iDataInputProvider;
      private FS_IPopupListener iPUListener;

      /**
       * Constructor
       */
      public NewTaskLauncher(PL_TProxyProvider aProxyProvider) {
         iDataInputProvider = new DataInputProvider();
         // Job mode is turned off, the current user is set, and the plugin panel becomes the
         // parent component.
         iFavorites = new TGFS_TFavorites(TGFS_TTicketFilterModel.GetInstance(), true, aProxyProvider);
         iFavorites.SetJobEnabled(false);
         iFavorites.SetUser(UserInfo.Who().toString2());
         iFavorites.SetParentJComponent(getPanel());
         // The favorites read their input through iDataInputProvider, which createPopup fills by
         // calling setJobSelection.
         iFavorites.setDataInputProvider(iDataInputProvider);
      }

      public void setJobSelection(PL_IJobSelection aSelection) {
         iDataInputProvider.setJobSelection(aSelection);
      }

      /**
       * @param aFileInfoItems the file infos to get launch items for.
       * @return the launch menu items, or null.
       */
      public JMenuItem[] getLaunchMenuItems(BG_TFileInfo[] aFileInfoItems) {
         JMenuItem[] rval = null;
         try {



            if (iFavorites!=null) {
               // The favorites first learn the file selection, then the popup listener turns the
               // same infos into menu items.
               iFavorites.GetFileSelectionChangeListener().FileSelectionChanged(aFileInfoItems);
               if(iPUListener == null)   // don't recreate it each time
                  iPUListener = iFavorites.createFSPopupListener();
               rval = iPUListener.popupSelectionChanged(aFileInfoItems);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         // Null after BGFree, and also when any step throws.
         return rval;

      }

      /**
       * After this, getLaunchMenuItems returns null, since iFavorites is cleared.
       */
      public void BGFree() {
         if (iFavorites!=null) {
            iFavorites.BGFree();
         }
         iFavorites = null;
         iPUListener = null;
      }
   }


   private class JobOverviewPopupMenu extends BG_TPopupMenu {
      public JobOverviewPopupMenu() {
         setAutoSelect(true);
         setRequiresSelections(false);
      }

      /**
       * Runs before every showing, and the menu is rebuilt each time so it follows the current
       * selection.
       */
      protected void preShow(Component aComponent, int aX, int aY) {
         // deselect whole table
         if (aComponent != iJobTable) {
            // A popup opened on empty viewport space clears the selection, so createPopup builds
            // only the general entries.
            iJobTable.clearSelection();
         }

         removeAll();
         // The row under the pointer, or -1 where there is none, goes on to pick the job whose
         // folder is described.
         createPopup(this, iJobTable.rowAtPoint(new Point(aX,aY)));
      }
   }

   private class JobOverviewListSelectionHandler implements ListSelectionListener {
      public void valueChanged(ListSelectionEvent aEvent) {
         // Runs on every selection event, adjusting or not, unlike ListSelectionHandler.
         updateStatus();
      }
   }

   private class JobOverviewTableModelHandler implements TableModelListener {
      public void tableChanged(TableModelEvent aEvent) {
         // Keeps the job count in the status current when rows are added, removed or reloaded.
         updateStatus();
      }
   }

   /**
    * Static, so it keeps no reference to the plugin. setJobSelection clears the cached file infos.
    */
   private static class DataInputProvider implements TGFS_IDataInputProvider {

      private PL_IJobSelection iJobSelection;
      private BG_TFileInfo[] iData;

      /**
       * Sets the job selection and clears the cached data.
       */
      public void setJobSelection(PL_IJobSelection aJobSelection) {
         iJobSelection = aJobSelection;
         iData = null;
      }

      /**
       * @see com.ralletor.bg.core.server.ui.tgf.TGFS_IDataInputProvider#getData()
       */
      public BG_TFileInfo[] getData() {
         // File infos are fetched once per selection and reused afterwards; setJobSelection must
         // have been called first.
         if (iData==null) {
            iData = iJobSelection.getSelectedFInfos();
         }
         return iData;
      }

   }

   private static class CollectionNameConverter implements BG_ICollectionConverter {
      private Map<String, String> mCollectionMap;

      /**
       * Constructor
       */
      public CollectionNameConverter() {
         mCollectionMap = new HashMap<String,String>();
         // Maps the "JobParams" collection name to its cloud counterpart; convert returns any
         // other name unchanged.
         mCollectionMap.put("JobParams", "ec_no@AEJob-Parameters");
         }

      /**
       * @see com.dorviza.core.predicate.BG_ICollectionConverter#convert(java.lang.String)
       */
      public String convert(String aCollection) {
         String rval = mCollectionMap.get(aCollection);
         if (rval!=null) {
            return rval;
         }
         return aCollection;
      }
   }

   private static class AttributeNameConverter implements BG_IPredicateConverter {
      private Map<String,String> mAttributeMap;

      public AttributeNameConverter() {
         mAttributeMap = new HashMap<String,String>();
         mAttributeMap.put("OrderId", "ec_s@jobId");
         mAttributeMap.put("Name", "ec_s@descriptiveName");
         mAttributeMap.put("LocationCategory", "ec_s@AEJob-LocationCategory");
         mAttributeMap.put("ProjectId", "ec_o@generalIDs.Project");
         mAttributeMap.put("DueDate", "ec_da@dueDate");
         mAttributeMap.put("CreationDate", "ec_o@contentCreationInfo.creationDate");
         mAttributeMap.put("Description", "ec_t@description");
         mAttributeMap.put("Actor", "ec_s@AEJob-Actor");
         mAttributeMap.put("ActorDate", "ec_da@AEJob-ActorDate");
         mAttributeMap.put("JID", "ec_s@AEJob-JID");
         mAttributeMap.put("SubOrderId", "ec_s@jobPartId");
         mAttributeMap.put("Category", "ec_s@AEJob-Category");
         mAttributeMap.put("Category2", "ec_s@AEJob-Category2");
         mAttributeMap.put("Category3", "ec_s@AEJob-Category3");
         mAttributeMap.put("Category4", "ec_s@AEJob-Category4");
         mAttributeMap.put("Category5", "ec_s@AEJob-Category5");
         mAttributeMap.put("Category6", "ec_s@AEJob-Category6");
         mAttributeMap.put("Category7", "ec_s@AEJob-Category7");
         mAttributeMap.put("Customer", "ec_s@AEJob-CustomerId");
         // The first customer column maps to the same value as the plain "Customer" key above.
         mAttributeMap.put(J_IIF.sCusCols[0]+"@Customers", "ec_s@AEJob-CustomerId");
         mAttributeMap.put(J_IIF.sCusCols[1]+"@Customers", "ec_s@AEJob-CustomerName");
         mAttributeMap.put("CustomerRef", "ec_o@generalIDs.PrintBuyerReference");
         mAttributeMap.put("CSR", "ec_s@AEJob-CSR");
         mAttributeMap.put("CSREMail", "ec_s@AEJob-CSREMail");
         // Job parameter columns 1 and 4 map into the parameters collection, the same target
         // CollectionNameConverter gives "JobParams".
         mAttributeMap.put(J_IIF.sJobParamCols[1]+"@JobParams", "ec_no@AEJob-Parameters.ec_s@Name");
         mAttributeMap.put(J_IIF.sJobParamCols[4]+"@JobParams", "ec_no@AEJob-Parameters.ec_s@Value");
      }

      /**
       * @see com.dorviza.core.predicate.BG_IPredicateConverter#convert(com.dorviza.core.predicate.BG_IPredicate)
       */
      public BG_IPredicate convert(BG_IPredicate aPredicate) {
         // Only comparison predicates are renamed, through withAttribute. An unmapped attribute
         // yields null, and any other predicate comes back as it is.
         if (aPredicate instanceof BG_TComparisonPredicate) {
            BG_TComparisonPredicate cp = (BG_TComparisonPredicate) aPredicate;
            String attributeName = cp.getAttribute();
            String newName = mAttributeMap.get(attributeName);
            if (newName==null) {
               return null;
            }
            return cp.withAttribute(newName);
         }
         return aPredicate;
      }
   }
}
