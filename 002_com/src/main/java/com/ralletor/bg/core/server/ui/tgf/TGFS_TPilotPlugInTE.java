/*
 * Builds the ticket browsing panel for a pilot frame: a multi-select ticket table with a scope and
 * search bar, toolbar items, a popup menu and a dedicated menu, all fed from one table of named
 * actions. The constructor builds the table and registers the actions, init then wires the frame
 * context, scope bar and ticket monitor, and destroy with BGFree detaches and releases them, so
 * calls must run constructor, init, show or hide, then destroy. Every settled selection change
 * recomputes which actions are enabled. Actions read the selected rows, call ticket, favorite and
 * cloud services, then recall the table model and reselect tickets by spec. Ticket monitor events
 * and context events take the same recall-and-reselect path, so the selection survives model
 * rebuilds.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TFilteredTextField;
import com.ralletor.bg.core.server.ui.general.BG_TFocusGrabber;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TRichTextField;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSwingWorkerProgressDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTransferHandler;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.ticketexchange.TE_TBUHandler;
import com.ralletor.bg.core.server.ui.tgf.ticketexchange.TE_TWorker;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * This encapsulates the content of the Ticket Explorer as a PilotPlugIn
 */
public class TGFS_TPilotPlugInTE
extends PL_IPlugin
implements BG_IFreeable {
    /**
     * User access right checked once in the constructor; it decides whether copy, delete, rename
     * and tags exist, and gates visibility changes, renames and property saves on global tickets.
     */
    private static final String sUAR = "tgf.manage";
    /**
     * Right that, without sUAR, still allows managing tickets that belong to a job folder; the
     * same string is also written literally in several checks below, so a rename of the right must
     * change those too.
     */
    private static final String sJobTicketUAR = "tgf.manage.job";
    /**
     * License flag read once in the static block; when false the new-canvas action is never
     * registered, so neither the toolbar nor actionPerformed can reach it.
     */
    private static boolean sFLSWFTLic = false;
    /**
     * Action command keys: each TicketAction stores its key under ActionCommandKey, registerAction
     * files it in iActions under that key, and actionPerformed dispatches on the same string, so
     * every key must stay unique.
     */
    static final String sAcNewCanvas = "new";
    static final String sAcOpenTic = "open";
    static final String sAcCopyTic = "CCT";
    static final String sAcDelTic = "delete";
    static final String sAcRenameTic = "rename";
    static final String sAcImportJobTic = "AIJT";
    static final String sAcImportTic = "AIT";
    static final String sAcExportTic = "AET";
    static final String sAcImportFromEskoCloud = "importFromEskoCloud";
    static final String sAcGetLatestRevisionFromEskoCloud = "getLatestRevisionFromEskoCloud";
    static final String sAcSubmitToEskoCloud = "submitToEskoCloud";
    static final String sAcRemoveFromEskoCloud = "removeFromEskoCloud";
    static final String sAcShowProperties = "properties";
    static final String sAcColumns = "columns";
    static final String sAcTags = "tags";
    /**
     * Task name whose tickets open in the SWFT ticket frame instead of the general ticket frame,
     * except in shuttle mode.
     */
    private static final String sSwftTask = "swft";
    /**
     * Set from sUAR in the constructor before createActions, which relies on it.
     */
    private boolean iHasUserAccessRight = false;
    /**
     * Lazily filled cache for hasImportTickets; null means the configuration has not been read
     * yet.
     */
    private Boolean iHasImportTickets = null;
    // Components:
    private TGFS_TBTicketTable iTicketTable;
    /**
     * Same object as the ticket table's model, kept under its concrete type for ticket lookups by
     * row and by spec.
     */
    private TGFS_TTicketSelectionModel iTicketSelectionModel1;
    /**
     * Holds the current job folder, proxy provider, ticket filter model and action availability
     * that the table and the ticket frames share.
     */
    private TGFS_TMain iMain;
    // Framework:
    private JPanel iPanel;
    /**
     * One instance serves as frame context listener, filter model listener and ticket frame
     * listener; it is created in init.
     */
    private ContextHandler iContextListener;
    private TicketMonitorHandler iTicketMonitorHandler;
    // Other:
    private PL_IFrameContext iContext;
    /**
     * Registry of actions keyed by command; an absent key means the action was not created for
     * this user or license, and the menu and toolbar builders skip it.
     */
    private Hashtable<String, Action> iActions;
    /**
     * Built once on first request and released by freeToolbarItems.
     */
    private Object[] iToolbarItems;
    private JMenu iDedicatedMenu;
    /**
     * Read from a license flag in the constructor and passed to each ticket frame this class
     * creates; it stays true if the configuration step throws before that read.
     */
    private boolean iJobEnabled = true;
    private AT_ISWFTPPHelperFactory iSWFTPPHelperFactory;
    private BG_TSearchField iSearchField;
    /**
     * Created in createScopeBar during init and disposed in destroy.
     */
    private TGFS_TPilotPlugInTEFilterProvider iFilterProvider;
    private PL_TScopeBar iScopeBar;
    private PL_TSearchHandler iSearchHandler;
    /**
     * Both are always created in createActions, so the menus add them without null checks; their
     * labels and enabled state follow the selection.
     */
    private AddRemoveAsFavoriteAction iAddRemoveAsFavoriteAction;
    private ChangeVisibilityAction iChangeVisibilityAction;

    static {
        // Evaluated once when the class loads, so every plug-in instance shares the same result.
        sFLSWFTLic = BG_TPerm.FlexInfo("flswft");
        // A failure loading the applications strings is printed and ignored, so the tgf and tgc
        // databases are still added.
        try {
            Loc.addDatabase("applications");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Loc.addDatabase("tgf");
        Loc.addDatabase("tgc");
    }

    /**
     * Builds everything that does not need the frame context: access rights, configuration, the
     * main ticket state, the table and the actions. iActions must exist before createActions, and
     * createActions must run before createPopupMenu, because the popup looks actions up by key and
     * leaves out any that are missing.
     */
    public TGFS_TPilotPlugInTE(PL_IFrameContext pContext) {
        // 1) Security checks:
        iHasUserAccessRight = BG_TPerm.UAR(sUAR);
        JP_TSys.Initialize(Finder.getConfigServer());
        try {
            // CalcCFG returns null when the configuration read fails; GetChild on that null
            // throws, the catch below prints it, and then no task-info provider is installed.
            BG_TTree config = TGFS_TPilotPlugInTE.CalcCFG(pContext);
            iJobEnabled = BG_TPerm.FlexInfo("fljobenabled");
            BG_TTree ticketsConfig = config.GetChild("Tasks", 47);
            if (ticketsConfig != null) {
                // Installs a task-info provider built from the child list of the Tasks node of the
                // frame's configuration.
                TGFS_TActions.InstallTaskInfoProvider(new TGFS_TTIPExclAllBut(ticketsConfig.GetChildrenList()));
            }
            config.GetChild("ZZ_Tickets", 47);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // 2) Init main and main-related members:
        iMain = new TGFS_TMain(true);
        iMain.SetProxyProvider(pContext.GetProxyProvider());
        iMain.SetTicketFilterModel(TGFS_TTicketFilterModel.GetInstance());
        iSWFTPPHelperFactory = new TGFS_TSWFTHelperFactory(pContext.GetProxyProvider());
        // 3) Init non-GUI members:
        iActions = new Hashtable<>(10);
        // 4) Init GUI elements:
        Boolean has2Show = (Boolean)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "SHOW_DEFTIC");
        boolean toShow = null != has2Show ? has2Show : true;
        iMain.SetIncludeDefaultTickets(toShow);
        // ticket table:
        iTicketTable = new TGFS_TBTicketTable();
        iTicketTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Drops the model's first column from the view, then moves what is now the second view
        // column to the front; the model keeps all of its columns.
        iTicketTable.removeColumn(iTicketTable.getColumnModel().getColumn(0));
        iTicketTable.moveColumn(1, 0);
        // Tickets can be dragged out of the table, but its drop target is switched off, so nothing
        // can be dropped onto it.
        iTicketTable.setTransferHandler(new TicketTransferHandler());
        iTicketTable.setDragEnabled(true);
        iTicketTable.getDropTarget().setActive(false);
        // Model changes and selection changes both refresh the status text through updateStatus.
        iTicketTable.getModel().addTableModelListener(new TicketTableModelHandler());
        iTicketTable.getSelectionModel().addListSelectionListener(new TicketLisSelectionHandler());
        iTicketSelectionModel1 = (TGFS_TTicketSelectionModel)iTicketTable.getModel();
        iTicketSelectionModel1.SetIncludeDefTickets(iMain.IsIncludeDefaultTickets());
        // Makes the model follow changes in the available actions; BGFree removes this listener
        // again.
        iMain.getActions().addAvailableActionsChangeListener(iTicketSelectionModel1);
        TGFS_TTicketSelectionPanel jobPanel = new TGFS_TTicketSelectionPanel(iTicketTable);
        jobPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        iPanel = new JPanel();
        iPanel.setLayout(new BorderLayout());
        iPanel.add(jobPanel, BorderLayout.CENTER);
        createActions();
        JPopupMenu popupMenu = createPopupMenu();
        iTicketTable.setComponentPopupMenu(popupMenu);
        iTicketTable.addMouseListener(new DoubleClickHandler());
        // This second selection listener recomputes the enabled state of every action, next to the
        // status listener added above on the same selection model.
        iTicketTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        iSearchField = new BG_TSearchField();
    }

    /**
     * Second construction step, needing the frame context: registers the context listener, applies
     * the current job, builds the scope bar and subscribes to ticket monitor events. iContext must
     * be set first because createScopeBar passes it to the filter provider, and destroy later
     * reads it.
     */
    public void init(PL_IFrameContext pContext) {
        this.iContext = pContext;
        this.iContextListener = new ContextHandler();
        try {
            iContext.AddListener(iContextListener);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Applies the job current at startup, which sets the job folder and the enabled state of
        // the job import action.
        setJobContext((PL_TJobElement)pContext.GetJob());
        // scope bar:
        iScopeBar = createScopeBar(iSearchField);
        // The scope bar starts hidden and is placed above the table.
        iScopeBar.setVisible(false);
        iSearchHandler = new PL_TSearchHandler(iScopeBar);
        iPanel.add(iScopeBar, BorderLayout.NORTH);
        // ticket monitor:
        iTicketMonitorHandler = new TicketMonitorHandler();
        // The monitor is looked up per proxy provider; destroy removes this handler from the
        // instance registered for the same provider.
        TGFS_TTicketMonitor.getRegisteredInstance(pContext.GetProxyProvider()).addTicketListener(iTicketMonitorHandler);
        // The context handler also listens to the filter model, so a TF property change pushes the
        // new filter state into the table model.
        iMain.getTicketFilterModel().addPropertyChangeListener(iContextListener);
        TGFS_TFripInfoLoader.StartLoading();
    }

    /**
     * Marks every action available again, then moves focus to the table once pending events have
     * been processed.
     */
    public void show() {
        this.recall();
        SwingUtilities.invokeLater(new BG_TFocusGrabber(iTicketTable));
    }

    public void hide() {
    }

    /**
     * Tears down in roughly the reverse order of init. It reads iContext, so it must run after
     * init and before BGFree, which clears that field.
     */
    public void destroy() {
        this.hide();
        // filter provider:
        try {
            if (iFilterProvider != null) iFilterProvider.dispose();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        iFilterProvider = null;
        // context listener:
        try {
            if (iContextListener != null) iContext.RemoveListener(iContextListener);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // ticket monitor:
        TGFS_TTicketMonitor.getRegisteredInstance(iContext.GetProxyProvider()).removeTicketListener(iTicketMonitorHandler);
        this.BGFree();
    }

    /**
     * Returns a table with two entries: whether the last save-as targeted a job, and the table's
     * own preferences.
     */
    public Object GetUserPreferences() {
        Hashtable result = new Hashtable(3);
        result.put("saveasjobtic", TGFS_TTicketSaveAsDialog2.GetWasPrevJob() ? Boolean.TRUE : Boolean.FALSE);
        result.put("TicketTable", iTicketTable.getPreferences());
        return result;
    }

    /**
     * Restores what GetUserPreferences saved; a null argument leaves everything unchanged, and a
     * missing saveasjobtic entry passes null to SetWasPrevJob.
     */
    public void SetUserPreferences(Object pPrefs) {
        Hashtable prefs = (Hashtable)pPrefs;
        if (prefs != null) {
            TGFS_TTicketSaveAsDialog2.SetWasPrevJob((Boolean)prefs.get("saveasjobtic"));
            iTicketTable.setPreferences(prefs.get("TicketTable"));
        }
    }

    /**
     * Handles only the Select request: each id in the Ids list that the model can find is added to
     * the current selection, then the lowest selected row is scrolled into view. Other requests
     * and a null table are ignored.
     */
    public void performRequest(Hashtable<String, Object> pRequest) {
        if (pRequest != null && "Select".equals(pRequest.get("Action"))) {
            selectTicketIds((List)pRequest.get("Ids"));
            int[] rows = iTicketTable.getSelectedRows();
            if (rows.length > 0) {
                iTicketTable.ensureRowIsVisible(rows[0]);
            }
        }
    }

    /**
     * Builds the toolbar once and caches it. Entries come in the order new canvas, copy, tags,
     * delete and properties, each only if its action is registered, with a null entry right after
     * new canvas. Horizontal glue follows when any entry exists, pushing the search field to the
     * right, with a 5-pixel strut before it except on macOS.
     */
    public Object[] getToolbarItems() {
        if (iToolbarItems == null) {
            List items = new ArrayList();
            if (sFLSWFTLic) {
                Action action = this.GetAction(sAcNewCanvas);
                if (action != null) {
                    items.add(new BG_TActionAdapter(action, Loc.translate("tgf.toolbar.newcanvas")));
                    items.add(null);
                }
            }
            Action action = this.GetAction(sAcCopyTic);
            if (action != null) {
                items.add(new BG_TActionAdapter(action, Loc.translate("tgf.toolbar.copytic")));
            }
            action = this.GetAction(sAcTags);
            if (action != null) {
                items.add(new BG_TActionAdapter(action, Loc.translate("tgf.toolbar.tagtic")));
            }
            action = this.GetAction(sAcDelTic);
            if (action != null) {
                items.add(new BG_TActionAdapter(action, Loc.translate("tgf.toolbar.deltic")));
            }
            action = this.GetAction(sAcShowProperties);
            if (action != null) {
                items.add(new BG_TActionAdapter(action, Loc.translate("tgf.toolbar.info")));
            }
            if (!items.isEmpty()) items.add(Box.createHorizontalGlue());
            if (iSearchField != null) {
                if (!BG_TSystem.MAC_OS_X) items.add(Box.createHorizontalStrut(5));
                items.add(iSearchField);
            }
            iToolbarItems = new Object[items.size()];
            items.toArray(iToolbarItems);
        }
        return iToolbarItems;
    }

    /**
     * Maps frame menu ids to actions: duplicate is an alias for copy, and find, search and
     * viewsearchcriteria come from the scope bar, so they need init to have run; any other id is
     * looked up in the action table and may yield null.
     */
    public Action GetActionForMenuItem(String pId) {
        if (pId.equals("duplicate")) {
            return this.GetAction(sAcCopyTic);
        }
        if (pId.equals("find")) {
            return iScopeBar.getFindAction();
        }
        if (pId.equals("search")) {
            return iScopeBar.getSearchAction();
        }
        if (pId.equals("viewsearchcriteria")) {
            return iScopeBar.getToggleSearchCriteriaAction();
        }
        return this.GetAction(pId);
    }

    /**
     * Builds the Ticket menu once and reuses it. The job import group, the import and export group
     * with its cloud items, the favorite action and the visibility action are separated from each
     * other, and every menu item has its icon removed.
     */
    public JMenu GetDedicatedMenu() {
        if (iDedicatedMenu == null) {
            iDedicatedMenu = new JMenu(Loc.translate("p.m.TICKET"));
            Action action = null;
            boolean hasItems = false;
            // Job related
            action = this.GetAction(sAcImportJobTic);
            if (action != null) {
                if (hasItems) iDedicatedMenu.addSeparator();
                iDedicatedMenu.add(action).setIcon(null);
                hasItems = true;
            }
            // General Ticket Import/Export actions
            action = this.GetAction(sAcImportTic);
            if (action != null) {
                if (hasItems) iDedicatedMenu.addSeparator();
                // Standard ticket import action
                iDedicatedMenu.add(action).setIcon(null);
                // Import ticket from  cloud action
                if (BG_TPerm.FlexInfo("aecloudenable")) {
                    action = this.GetAction(sAcImportFromEskoCloud);
                    iDedicatedMenu.add(action).setIcon(null);
                }
                // Export ticket action
                action = this.GetAction(sAcExportTic);
                iDedicatedMenu.add(action).setIcon(null);
                // Cloud menu items
                if (BG_TPerm.FlexInfo("aecloudenable")) {
                    iDedicatedMenu.addSeparator();
                    action = this.GetAction(sAcGetLatestRevisionFromEskoCloud);
                    iDedicatedMenu.add(action).setIcon(null);
                    action = this.GetAction(sAcSubmitToEskoCloud);
                    iDedicatedMenu.add(action).setIcon(null);
                    action = this.GetAction(sAcRemoveFromEskoCloud);
                    iDedicatedMenu.add(action).setIcon(null);
                }
                hasItems = true;
            }
            if (hasItems) iDedicatedMenu.addSeparator();
            iDedicatedMenu.add(iAddRemoveAsFavoriteAction).setIcon(null);
            hasItems = true;
            if (hasItems) iDedicatedMenu.addSeparator();
            iDedicatedMenu.add(iChangeVisibilityAction).setIcon(null);
        }
        return iDedicatedMenu;
    }

    public JPanel getPanel() {
        return iPanel;
    }

    public PL_ISearchHandler getSearchHandler() {
        return iSearchHandler;
    }

    /**
     * Passes the folder to the table only when the main state reports that it accepted it; a table
     * failure is printed while the main state keeps the new folder.
     */
    public void SetJobFolder(BG_TJFRef pJobF) {
        if (iMain.SetJobFolder(pJobF)) {
            try {
                iTicketTable.SetJobFolder(pJobF);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Frees all possible resources.
     */
    @Override
    public void BGFree() {
        try {
            if (iMain != null) {
                if (iMain.getActions() != null) {
                    iMain.getActions().removeAvailableActionsChangeListener(iTicketSelectionModel1);
                }
                if (iMain.getTicketFilterModel() != null) {
                    iMain.getTicketFilterModel().removePropertyChangeListener(iContextListener);
                }
            }
            if (iMain != null) {
                iMain.BGFree();
            }
            this.freeToolbarItems();
            iTicketTable = null;
            iTicketSelectionModel1 = null;
            iMain = null;
            iContext = null;
            iContextListener = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an id that was never registered, which is how callers learn that an action
     * is unavailable.
     */
    Action GetAction(String pId) {
        return iActions.get(pId);
    }

    /**
     * Get the config tree
     * @param pContext the frame context containing the settings to be used
     * @return the configuration tree
     */
    private static BG_TTree CalcCFG(PL_IFrameContext pContext) {
        BG_TTree result = null;
        try {
            // Reads the tree stored at the frame's configuration path; on any failure the error is
            // printed and null is returned.
            result = (BG_TTree) Finder.getConfigServer().Get(pContext.GetConfigurationPath());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Marks every action in the main state as available; failures are printed only.
     */
    private void recall() {
        try {
            iMain.getActions().SetAllActionsAsAvailable();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees only the items that implement BG_IFreeable, then drops the cache so the next
     * getToolbarItems call rebuilds the array.
     */
    private void freeToolbarItems() {
        if (iToolbarItems != null) {
            for (int i = 0; i < iToolbarItems.length; ++i) {
                if (iToolbarItems[i] instanceof BG_IFreeable) {
                    ((BG_IFreeable)iToolbarItems[i]).BGFree();
                }
            }
        }
        iToolbarItems = null;
    }

    /**
     * Packs the job into the five-slot array that BG_TJFRef takes: slot 0 the wrapper name, 1 the
     * job folder, 2 the job-folder type, 3 the job id, 4 the wrapper. Without a job every slot
     * stays null, the job import action is disabled, and a reference built from the all-null array
     * is still applied.
     */
    private void setJobContext(PL_TJobElement pJob) {
        Object[] oa = new Object[5];
        Action action = this.GetAction(sAcImportJobTic);
        boolean bEnable = false;
        if (pJob != null) {
            oa[2] = BG_TJFRef.sTypeJF;
            oa[1] = pJob.GetJobFolder();
            oa[0] = pJob.GetWrapper().getName();
            oa[3] = pJob.GetWrapper().getJID();
            oa[4] = pJob.GetWrapper();
            bEnable = true;
        }
        // Activate available job actions:
        if (action != null) {
            action.setEnabled(bEnable);
        }
        SetJobFolder(new BG_TJFRef(oa));
    }

    /**
     * Creates each action with its localized label and command key and files it in iActions. Copy,
     * delete, rename and tags exist only with sUAR or tgf.manage.job, and new canvas also needs
     * the SWFT license; the rest are created for everyone. Selection-dependent actions and job
     * import start disabled until the selection handler or the job context enables them.
     */
    private void createActions() {
        if (this.iHasUserAccessRight || BG_TPerm.UAR("tgf.manage.job")) {
            // Le Swoft:
            Action action = null;
            if (sFLSWFTLic) {
                action = new TicketAction(Loc.translate("tgf.men.newcanvas"), sAcNewCanvas, BG_TImageIcon.LoadImageFor("workflow_new_button"), null);
                registerAction(action);
            }
            action = new TicketAction(Loc.translate("tgf.men.copytic"), sAcCopyTic, BG_TImageIcon.LoadImageFor("ticket_copy_button"), null);
            // Command-D on macOS, Control-D elsewhere, through the toolkit's menu shortcut
            // modifier.
            action.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            registerAction(action);
            action.setEnabled(false);
            action = new TicketAction(Loc.translate("tgf.men.deltic"), sAcDelTic, BG_TImageIcon.LoadImageFor("delete_button"), null);
            registerAction(action);
            action.setEnabled(false);
            action = new TicketAction(Loc.translate("tgf.men.renametic"), sAcRenameTic, null, null);
            registerAction(action);
            action.setEnabled(false);
            action = new TicketAction(Loc.translate("tgf.men.tagtic"), sAcTags, BG_TImageIcon.LoadImageFor("tags_button"), null);
            registerAction(action);
            action.setEnabled(false);
        }
        iAddRemoveAsFavoriteAction = new AddRemoveAsFavoriteAction();
        iChangeVisibilityAction = new ChangeVisibilityAction();
        // Without sUAR the visibility action starts disabled, and the selection handler also
        // requires sUAR before enabling it.
        if (!iHasUserAccessRight) {
            iChangeVisibilityAction.setEnabled(false);
        }
        Action action = new TicketAction(Loc.translate("tgf.men.opentic"), sAcOpenTic, null, null);
        registerAction(action);
        action.setEnabled(false);
        action = new TicketAction(Loc.translate("tgf.men.importjobtic"), sAcImportJobTic, null, null);
        registerAction(action);
        action.setEnabled(false);
        action = new TicketAction(Loc.translate("tgf.men.importtics"), sAcImportTic, null, null);
        registerAction(action);
        action.setEnabled(true);
        action = new TicketAction(Loc.translate("tgf.men.importticfromeskocloud"), sAcImportFromEskoCloud, null, null);
        registerAction(action);
        action.setEnabled(true);
        action = new TicketAction(Loc.translate("tgf.men.exporttic"), sAcExportTic, null, null);
        registerAction(action);
        action.setEnabled(false);
        action = new TicketAction(Loc.translate("tgf.men.GET_LATEST_TICKET_FROM_ESKO_CLOUD"), sAcGetLatestRevisionFromEskoCloud, null, null);
        registerAction(action);
        action.setEnabled(false);
        action = new TicketAction(Loc.translate("tgf.men.SUBMIT_TICKET_TO_ESKO_CLOUD"), sAcSubmitToEskoCloud, null, null);
        registerAction(action);
        action.setEnabled(false);
        action = new TicketAction(Loc.translate("tgf.men.REMOVE_TICKET_FROM_ESKO_CLOUD"), sAcRemoveFromEskoCloud, null, null);
        registerAction(action);
        action.setEnabled(false);
        action = new TicketAction(Loc.translate("tgf.toolbar.info"), sAcShowProperties, BG_TImageIcon.LoadImageFor("f_info"), null);
        registerAction(action);
        action.setEnabled(false);
        action = new TicketAction(Loc.translate("tgf.men.SELECT_COLUMNS_IN_TICKETS"), sAcColumns, null, null);
        registerAction(action);
        action.setEnabled(true);
        // Refresh uses a literal command key rather than a constant; actionPerformed matches the
        // same literal.
        action = new TicketAction(Loc.translate("p.m.REFRESH"), "refresh", null, null);
        registerAction(action);
        action.setEnabled(true);
    }

    /**
     * Builds the table's popup from the registered actions, skipping missing ones. Open comes
     * first, then the visibility action, copy, delete, rename, tags, export, the cloud items when
     * licensed, and finally the favorite action.
     */
    private JPopupMenu createPopupMenu() {
        JPopupMenu result = new JPopupMenu();
        boolean first = true;
        // Open Ticket
        Action action = this.GetAction(sAcOpenTic);
        if (action != null) {
            result.add(action).setIcon(null);
            first = false;
        }
        if (!first) {
            result.addSeparator();
        }
        result.add(iChangeVisibilityAction).setIcon(null);
        // With all actions present, copy gets a separator before it and clears sepNeeded, so
        // delete and rename follow copy in the same group; tags, export, the cloud group and
        // favorites each get a separator before them.
        boolean sepNeeded = true;
        action = this.GetAction(sAcCopyTic);
        if (action != null) {
            if (sepNeeded) {
                result.addSeparator();
            }
            result.add(action).setIcon(null);
            sepNeeded = false;
        }
        // Delete Ticket
        action = this.GetAction(sAcDelTic);
        boolean hasDelete = false;
        if (action != null) {
            hasDelete = true;
            if (sepNeeded) {
                result.addSeparator();
            }
            result.add(action).setIcon(null);
        }
        // Rename Ticket
        action = this.GetAction(sAcRenameTic);
        if (action != null) {
            // Rename shares delete's group: it adds a separator only when delete was absent and
            // one is still pending.
            if (sepNeeded && !hasDelete) {
                result.addSeparator();
            }
            result.add(action).setIcon(null);
            sepNeeded = true;
        }
        // Edit Tags
        action = this.GetAction(sAcTags);
        if (action != null) {
            if (sepNeeded) {
                result.addSeparator();
            }
            result.add(action).setIcon(null);
            sepNeeded = true;
        }
        // Export Ticket
        action = this.GetAction(sAcExportTic);
        if (action != null) {
            if (sepNeeded) {
                result.addSeparator();
            }
            result.add(action).setIcon(null);
            sepNeeded = true;
        }
        // Cloud items
        if (BG_TPerm.FlexInfo("aecloudenable")) {
            action = this.GetAction(sAcGetLatestRevisionFromEskoCloud);
            if (action != null) {
                if (sepNeeded) {
                    result.addSeparator();
                }
                result.add(action).setIcon(null);
                action = this.GetAction(sAcSubmitToEskoCloud);
                result.add(action).setIcon(null);
                action = this.GetAction(sAcRemoveFromEskoCloud);
                result.add(action).setIcon(null);
                sepNeeded = true;
            }
        }
        if (sepNeeded) {
            result.addSeparator();
        }
        result.add(iAddRemoveAsFavoriteAction).setIcon(null);
        return result;
    }

    /**
     * Chooses one of three status texts: with nothing selected, a singular text for exactly one
     * row or a count text otherwise, zero rows included; with a selection, a selected-of-total
     * text. Example: 2 of 15 rows selected passes 2 and 15 to tgf.status.selectedtickets.
     */
    private void updateStatus() {
        if (iTicketTable.getSelectedRowCount() == 0) {
            if (iTicketTable.getModel().getRowCount() == 1) {
                this.setStatus(Loc.translate("tgf.status.oneticket"));
            } else {
                this.setStatus(Loc.translate("tgf.status.multipletickets", Integer.valueOf(iTicketTable.getModel().getRowCount())));
            }
        } else {
            this.setStatus(Loc.translate("tgf.status.selectedtickets", Integer.valueOf(iTicketTable.getSelectedRowCount()), Integer.valueOf(iTicketTable.getModel().getRowCount())));
        }
    }

    /**
     * Files the action under its ActionCommandKey value; a second action with the same key
     * replaces the first.
     */
    private void registerAction(Action pAction) {
        iActions.put((String)pAction.getValue("ActionCommandKey"), pAction);
    }

    /**
     * Invoke the column selection dialog for the ticket table.
     */
    private void customizeColumns() {
        iTicketTable.showColumnSelectionDialog();
    }

    /**
     * Returns the full name at the lowest selected row, or null with no selection; in a multiple
     * selection the other rows are ignored.
     */
    private String getSelectedTicketId() {
        String result = null;
        int row = iTicketTable.getSelectedRow();
        if (row >= 0) {
            result = iTicketSelectionModel1.getFullTicketNameAt(row);
        }
        return result;
    }

    /**
     * Returns the full names of all selected rows in ascending row order, or an empty array, never
     * null.
     */
    private String[] getSelectedTicketIds() {
        String[] result;
        int[] selectedRows = iTicketTable.getSelectedRows();
        if (selectedRows.length > 0) {
            result = new String[selectedRows.length];
            for (int i = 0; i < selectedRows.length; ++i) {
                result[i] = iTicketSelectionModel1.getFullTicketNameAt(selectedRows[i]);
            }
        } else {
            result = new String[]{};
        }
        return result;
    }

    /**
     * Reloads job-folder tickets for a non-null job id and global tickets for null; the id itself
     * is not passed on, only its nullness picks the call. Failures are printed.
     */
    private void recallTable(String pJobId) {
        try {
            if (pJobId != null) {
                iTicketSelectionModel1.RecallJFTickets(true);
            } else {
                iTicketSelectionModel1.RecallGTickets(true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the row holding the spec to the selection and scrolls to it; a spec the model cannot
     * find is ignored.
     */
    private void selectTicketId(String pTicId) {
        int row = iTicketSelectionModel1.findBySpec(pTicId);
        selectRow(row);
    }

    private void selectRow(int pRow) {
        if (pRow >= 0) {
            iTicketTable.getSelectionModel().addSelectionInterval(pRow, pRow);
            iTicketTable.ensureRowIsVisible(pRow);
        }
    }

    // Selects the given tickets, merging consecutive rows into one interval
    private void selectTicketIds(List pTicIds) {
        // Example: specs found at rows 3, 4, 5 and 9 give intervals 3-5 and 9-9. Only ascending
        // runs merge, so rows 5 then 4 give two one-row intervals covering the same rows. Specs
        // not found are skipped, and nothing already selected is deselected.
        int first = -1;
        int last = -1;
        for (int i = 0; i < pTicIds.size(); ++i) {
            String ticSpec = (String)pTicIds.get(i);
            int ticketIdx = iTicketSelectionModel1.findBySpec(ticSpec);
            if (ticketIdx >= 0) {
                if (first == -1) {
                    first = ticketIdx;
                    last = ticketIdx;
                } else if (ticketIdx == last + 1) {
                    last = ticketIdx;
                } else {
                    iTicketTable.getSelectionModel().addSelectionInterval(first, last);
                    first = ticketIdx;
                    last = ticketIdx;
                }
            }
        }
        if (first != -1) {
            iTicketTable.getSelectionModel().addSelectionInterval(first, last);
        }
    }

    /**
     * Opens a frame for the default ticket of the swft task.
     */
    private void createNewWorkflow() {
        createTicketFrame("/swft/Default");
    }

    /**
     * Reuses a visible frame already showing the spec, restoring it from minimized and bringing it
     * forward; otherwise a new frame is created.
     */
    private void openTicket(String pSpec) {
        Frame frame = this.getTicketFrame(pSpec);
        if (frame != null) {
            frame.setExtendedState(Frame.NORMAL);
            frame.toFront();
        } else {
            this.createTicketFrame(pSpec);
        }
    }

    /**
     * Searches the open frames of the matching type: SWFT frames for swft tickets outside shuttle
     * mode, general ticket frames otherwise. A frame matches when its spec equals the argument or
     * the argument equals its spec with a leading slash, so /swft/A matches a frame holding
     * swft/A. Only visible frames count.
     */
    private Frame getTicketFrame(String pSpec) {
        String task = pSpec != null ? TGFS_TTicket.TaskNameFromTicketName(pSpec) : null;
        if (TGFS_TPilotPlugInTE.sSwftTask.equals(task) && !TGFS_TUtl.isShuttleMode()) {
            Frame[] frames = Frame.getFrames();
            for (int i = 0; i < frames.length; ++i) {
                Frame frame = frames[i];
                if (frame.isVisible() && frame instanceof TGFS_TSWFTTicketFrame) {
                    TGFS_TSWFTTicketFrame tf = (TGFS_TSWFTTicketFrame)frame;
                    String ticketSpec = tf.getTicketSpec();
                    if (pSpec.equals(ticketSpec) || pSpec.equals("/" + ticketSpec)) return frame;
                }
            }
        } else {
            Frame[] frames = Frame.getFrames();
            for (int i = 0; i < frames.length; ++i) {
                Frame frame = frames[i];
                if (frame.isVisible() && frame instanceof TGFS_TNewTicketFrame) {
                    TGFS_TNewTicketFrame tf = (TGFS_TNewTicketFrame)frame;
                    String ticketSpec = tf.getTicketSpec();
                    if (pSpec.equals(ticketSpec) || pSpec.equals("/" + ticketSpec)) return frame;
                }
            }
        }
        return null;
    }

    /**
     * Shows a busy cursor on the plug-in's window while the frame is built and clears it in
     * finally. Swft tickets outside shuttle mode that the monitor does not mark as a chain get the
     * SWFT frame; all others get the general frame, packed and centered on the panel. Both frames
     * report property changes to the context handler, which reloads the table on TM_SA. Returns
     * null if building fails.
     */
    private JFrame createTicketFrame(String pSpec) {
        JFrame result = null;
        JFrame parent = null;
        try {
            parent = (JFrame)BGUtilities.FrameForComponent(iPanel);
            if (parent != null) {
                BGUtilities.setGlobalBusyOn(parent.getContentPane());
            }
            TGFS_ITicketProxy proxy = TGFS_TTicketMonitor.getRegisteredInstance(iMain.GetProxyProvider()).getTicketProxy(pSpec);
            String task = pSpec != null ? TGFS_TTicket.TaskNameFromTicketName(pSpec) : null;
            if (TGFS_TPilotPlugInTE.sSwftTask.equals(task) && !TGFS_TUtl.isShuttleMode() && (proxy == null || !proxy.isChain())) {
                TGFS_TSWFTTicketFrame frame = new TGFS_TSWFTTicketFrame(iJobEnabled, iMain.GetProxyProvider());
                frame.Set(iMain.GetCurrJobFolder(), pSpec);
                frame.setVisible(true);
                frame.AddPropertyChangeListener(iContextListener);
                result = frame;
            } else {
                TGFS_TNewTicketFrame frame = new TGFS_TNewTicketFrame(iJobEnabled, iMain.GetProxyProvider(), TGFS_TUtl.isShuttleMode());
                frame.Set(iMain.GetCurrJobFolder(), pSpec);
                frame.pack();
                frame.setLocationRelativeTo(iPanel);
                frame.setVisible(true);
                frame.AddPropertyChangeListner(iContextListener);
                result = frame;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parent != null) {
                BGUtilities.setGlobalBusyOff(parent.getContentPane());
            }
        }
        return result;
    }

    /**
     * Builds the scope bar from a new filter provider, a scope editor over six ticket fields and a
     * predicate editor seeded with the provider's templates. Field keys and their localized labels
     * are paired by position, so both arrays must keep the same order and length. Each change of
     * the bar's predicate property is pushed into the table model by PredicateChangeHandler.
     */
    private PL_TScopeBar createScopeBar(BG_TSearchField pSearchField) {
        iFilterProvider = new TGFS_TPilotPlugInTEFilterProvider();
        iFilterProvider.init(iContext);
        BG_TScopeEditor scopeEditor = new BG_TScopeEditor(new String[]{"TaskType", "TicketName", "Tags", "Description", "User", "MasterLocation"}, new String[]{Loc.translate("tgf.column.Task"), Loc.translate("tgf.column.TicketGallery"), Loc.translate("tgf.column.Tags"), Loc.translate("tgf.column.Description"), Loc.translate("tgf.column.User"), Loc.translate("tgf.column.MasterLocation")});
        scopeEditor.setSearchField(iSearchField);
        // Default filter: an AND of a single comparison on FileType using a choice rule created
        // with no arguments.
        BG_TCompoundPredicate defaultPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]{new BG_TComparisonPredicate("FileType", new BG_TChoiceRule())});
        BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
        predicateEditor.setTemplates(iFilterProvider.getTemplates());
        PL_TScopeBar result = new PL_TScopeBar();
        result.setSearchField(iSearchField);
        result.setScopeEditor(scopeEditor);
        result.setPredicateEditor(predicateEditor);
        result.setDefaultPredicate(defaultPredicate);
        result.setFilterProvider(iFilterProvider);
        result.getSaveButton().setVisible(true);
        result.addPropertyChangeListener("predicate", new PredicateChangeHandler());
        return result;
    }

    // Polls the ticket monitor until the ticket shows up (at most 20 x 50 ms)
    private void waitForTicSpec(String pTicketSpec) {
        TGFS_TTicketMonitor monitor = TGFS_TTicketMonitor.getRegisteredInstance(iContext.GetProxyProvider());
        for (int count = 0; count < 20; ++count) {
            TGFS_ITicketProxy proxy = monitor.getTicketProxy(pTicketSpec);
            // The method returns silently on timeout as well as on success, so callers still
            // recall the table even if the ticket never showed up.
            if (proxy != null) {
                return;
            }
            try {
                Thread.sleep(50L);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads ImportTicketsEnabled once and caches it. Only the string 0 disables import; a missing
     * configuration path, any other value or any other failure leaves import enabled. Example: a
     * value of 1, or no such child, yields true.
     */
    private boolean hasImportTickets() {
        if (iHasImportTickets == null) {
            // Set to true before reading, so any exception below leaves the cache at true rather
            // than null.
            iHasImportTickets = Boolean.TRUE;
            try {
                BG_TTree config = (BG_TTree)Finder.getConfigServer().Get("/Resources/PilotPlus/Tickets/");
                Object hasImport = config.GetDataOfChild("ImportTicketsEnabled");
                if ("0".equals(hasImport)) {
                    iHasImportTickets = Boolean.FALSE;
                }
            }
            catch (CFS_TProxy.CFS_EIllegalPath illegalPath) {
                // no such configuration: import stays enabled
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return iHasImportTickets;
    }

    /**
     * Looks up the cloud proxy in the shared resource container; a lookup failure propagates to
     * the caller's catch.
     */
    private CM_TProxy getCloudProxy() throws Exception {
        return (CM_TProxy)BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
    }

    /**
     * Reloads the table after an import and selects the given tickets. It collects the distinct
     * job folders of the tickets, ignoring global ones: exactly one folder means a job-ticket
     * recall, none or several a global one. Example: two tickets of one job plus one global ticket
     * still yields one folder and a job recall. The delay, when positive, runs on the calling
     * thread before the reload, and the first ticket is scrolled into view if found.
     */
    private void ensureTicketsVisible(List<String> tickets, long delayMiliseconds) {
        if (null == tickets || tickets.isEmpty()) return;
        List jobFolders = null;
        for (String ticketSpec : tickets) {
            String jobFolder = TGFS_TTicket.JobFolderFromTicketName((String)ticketSpec);
            if (jobFolder == null) continue;
            if (jobFolders == null) jobFolders = new ArrayList();
            if (jobFolders.contains(jobFolder)) continue;
            jobFolders.add(jobFolder);
        }
        if (delayMiliseconds > 0L) {
            try {
                Thread.sleep(delayMiliseconds);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (jobFolders != null && jobFolders.size() == 1) {
            recallTable((String)jobFolders.get(0));
        } else {
            recallTable(null);
        }
        selectTicketIds(tickets);
        if (!tickets.isEmpty()) {
            int idx = iTicketSelectionModel1.findBySpec((String)tickets.get(0));
            if (idx != -1) {
                iTicketTable.ensureRowIsVisible(idx);
            }
        }
    }

    /**
     * Recomputes which actions apply once the selection settles, ignoring events while the user is
     * still adjusting it.
     */
    private class ListSelectionHandler
    implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent pE) {
            if (pE.getValueIsAdjusting()) {
                return;
            }
            int[] indexes = iTicketTable.getSelectedRows();
            boolean anyHasCloudLink = false;
            boolean canExport = false;
            boolean anyIsLockedByOther = false;
            boolean anyIsDefault = false;
            boolean anyIsLockedNoOwner = false;
            boolean canDelete = false;
            boolean anyIsJob = false;
            boolean canChangeVisibility = false;
            boolean anyIsPrivate = false;
            boolean anyNotFavorite = false;
            List favoriteTickets = this.getFavoriteTickets();
            // Folds the selected rows into flags. A job ticket always allows export and delete. A
            // global ticket counts as locked when locked or default; unlocked allows delete,
            // export and visibility change; locked with an owner allows export and visibility, and
            // delete only for an administrator or the owner; locked without an owner allows none
            // of these. One permissive row is enough to set a can flag.
            for (int anIndex : indexes) {
                String ticketSpec = iTicketSelectionModel1.getFullTicketNameAt(anIndex);
                String cloudStatus = iTicketSelectionModel1.getCloudStatus(anIndex);
                boolean isJobTicket = TGFS_TTicket.JobFolderFromTicketName((String)ticketSpec) != null;
                if (isJobTicket) {
                    anyIsJob = true;
                    canExport = true;
                    canDelete = true;
                } else {
                    boolean isDefault = TGFS_TTicket.IsDefaultTicketName(ticketSpec);
                    boolean isLocked = iTicketSelectionModel1.isLockedAt(anIndex) || isDefault;
                    boolean isPublic = iTicketSelectionModel1.isPublicAt(anIndex);
                    if (isDefault) {
                        anyIsDefault = true;
                    }
                    if (!isPublic) {
                        anyIsPrivate = true;
                    }
                    if (isLocked == false) {
                        canDelete = true;
                        canExport = true;
                        canChangeVisibility = true;
                    } else {
                        BG_TUserInfo lockedBy = iTicketSelectionModel1.getLockedByAt(anIndex);
                        if (lockedBy != null) {
                            if (BG_TPerm.IsAdministrator() || lockedBy.equals(UserInfo.Who())) {
                                canDelete = true;
                            } else {
                                anyIsLockedByOther = true;
                            }
                            canExport = true;
                            canChangeVisibility = true;
                        } else {
                            anyIsLockedNoOwner = true;
                        }
                    }
                }
                // Any cloud status other than empty or Removed counts as a cloud link.
                if (!"".equals(cloudStatus) && !"Removed".equals(cloudStatus)) {
                    anyHasCloudLink = true;
                }
                // anyNotFavorite switches the favorite action to Add as soon as one selected
                // ticket is missing from the favorites list.
                if (!anyNotFavorite && !favoriteTickets.contains(ticketSpec)) {
                    anyNotFavorite = true;
                }
            }
            // Example: one unlocked global ticket sets canExport and canDelete, so rename is
            // enabled; the same ticket locked by another user leaves canDelete false, disabling
            // delete, rename, tags and submit while export stays on.
            boolean singleSelection = indexes.length == 1;
            boolean canRename = singleSelection && canExport && canDelete;
            Action action = TGFS_TPilotPlugInTE.this.GetAction(sAcOpenTic);
            if (action != null) {
                action.setEnabled(singleSelection);
            }
            action = TGFS_TPilotPlugInTE.this.GetAction(sAcCopyTic);
            if (action != null) {
                action.setEnabled(singleSelection);
            }
            iAddRemoveAsFavoriteAction.setAddAsFavorite(anyNotFavorite);
            iAddRemoveAsFavoriteAction.setEnabled(indexes.length > 0);
            // Visibility change needs a selection, sUAR, and no job, default, ownerless-locked or
            // foreign-locked ticket among the rows; its label offers Make Public when any row is
            // private, default or a job ticket.
            iChangeVisibilityAction.setEnabled(indexes.length > 0 && iHasUserAccessRight && !(anyIsDefault || anyIsLockedNoOwner || anyIsLockedByOther || anyIsJob));
            iChangeVisibilityAction.setMakePublic(anyIsPrivate || anyIsDefault || anyIsJob);
            action = TGFS_TPilotPlugInTE.this.GetAction(sAcDelTic);
            if (action != null) {
                action.setEnabled(canDelete);
            }
            action = TGFS_TPilotPlugInTE.this.GetAction(sAcRenameTic);
            if (action != null) {
                action.setEnabled(canRename);
            }
            action = TGFS_TPilotPlugInTE.this.GetAction(sAcExportTic);
            if (action != null) {
                action.setEnabled(canExport);
                // The export label switches to its plural text for any selection other than
                // exactly one row, an empty one included.
                if (indexes.length == 1) {
                    action.putValue("Name", Loc.translate("tgf.men.exporttic"));
                    action.putValue("ShortDescription", Loc.translate("tgf.men.exporttic"));
                } else {
                    action.putValue("Name", Loc.translate("tgf.men.exporttics"));
                    action.putValue("ShortDescription", Loc.translate("tgf.men.exporttics"));
                }
            }
            action = TGFS_TPilotPlugInTE.this.GetAction(sAcGetLatestRevisionFromEskoCloud);
            if (action != null) {
                // Get latest needs a single row that the user may delete and that has a cloud
                // link.
                action.setEnabled(canDelete && singleSelection && anyHasCloudLink);
            }
            action = TGFS_TPilotPlugInTE.this.GetAction(sAcSubmitToEskoCloud);
            if (action != null) {
                action.setEnabled(canChangeVisibility && canDelete);
                if (indexes.length == 1) {
                    action.putValue("Name", Loc.translate("tgf.men.SUBMIT_TICKET_TO_ESKO_CLOUD"));
                    action.putValue("ShortDescription", Loc.translate("tgf.men.SUBMIT_TICKET_TO_ESKO_CLOUD"));
                } else {
                    action.putValue("Name", Loc.translate("tgf.men.SUBMIT_TICKET_TO_ESKO_CLOUD"));
                    action.putValue("ShortDescription", Loc.translate("tgf.men.SUBMIT_TICKET_TO_ESKO_CLOUD"));
                }
            }
            action = TGFS_TPilotPlugInTE.this.GetAction(sAcRemoveFromEskoCloud);
            if (action != null) {
                action.setEnabled(canDelete && anyHasCloudLink);
            }
            action = TGFS_TPilotPlugInTE.this.GetAction(sAcTags);
            if (action != null) {
                action.setEnabled(canChangeVisibility && canDelete);
            }
            action = TGFS_TPilotPlugInTE.this.GetAction(sAcShowProperties);
            if (action != null) {
                action.setEnabled(singleSelection);
            }
        }

        /**
         * Returns a read-only snapshot of the ticket specs in the favorite model at this moment.
         */
        private List<String> getFavoriteTickets() {
            TGFS_TFavoriteTicketModel model = TGFS_TFavoriteTicketModel.GetInstance();
            List<String> result = new ArrayList<String>(model.getSize());
            for (int i = 0; i < model.getSize(); ++i) {
                result.add(model.getElementAt(i).getTicket());
            }
            return Collections.unmodifiableList(result);
        }
    }

    /**
     * Generic action whose behavior is chosen by its command key in actionPerformed; the short
     * description falls back to the name when no description is given.
     */
    private class TicketAction
    extends AbstractAction {
        public TicketAction(String pName, String pCmd, Icon pIcon, String pDesc) {
            super(pName);
            this.putValue("ActionCommandKey", pCmd);
            if (pDesc != null) {
                this.putValue("ShortDescription", pDesc);
            } else {
                this.putValue("ShortDescription", pName);
            }
            if (pIcon != null) {
                this.putValue("SmallIcon", pIcon);
            }
        }

        /**
         * Resolves the frame of the event source and the first selected spec up front, then
         * dispatches on the command; commands acting on several rows read the selection again
         * themselves.
         */
        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();
            Frame frame = BGUtilities.FrameForComponent((Component)e.getSource());
            String spec = TGFS_TPilotPlugInTE.this.getSelectedTicketId();
            if (sAcNewCanvas.equals(cmd)) {
                TGFS_TPilotPlugInTE.this.createNewWorkflow();
            } else if (sAcCopyTic.equals(cmd)) {
                this.duplicateTicket(frame, spec);
            } else if (sAcRenameTic.equals(cmd)) {
                this.renameTicket(frame, spec);
            } else if (sAcOpenTic.equals(cmd)) {
                TGFS_TPilotPlugInTE.this.openTicket(spec);
            } else if (sAcImportJobTic.equals(cmd)) {
                this.importJobTicket(frame);
            } else if (sAcExportTic.equals(cmd)) {
                this.exportTicket(frame);
            } else if (sAcGetLatestRevisionFromEskoCloud.equals(cmd)) {
                this.getLatestRevisionFromEskoCloud(frame);
            } else if (sAcSubmitToEskoCloud.equals(cmd)) {
                this.submitTicketToEskoCloud(frame);
            } else if (sAcRemoveFromEskoCloud.equals(cmd)) {
                this.removeTicketFromEskoCloud(frame);
            } else if (sAcImportTic.equals(cmd)) {
                if (!TGFS_TPilotPlugInTE.this.hasImportTickets()) {
                    Msg.err(TGFS_TPilotPlugInTE.this.getPanel(), Loc.translate("tgf.message.importticketsdisabled"), Loc.translate("tgf.info.importticketsdisabled"));
                } else if ((e.getModifiers() & 8) > 0) {
                    this.importTicket2(frame);
                } else {
                    this.importTicket(frame);
                }
            } else if (sAcImportFromEskoCloud.equals(cmd)) {
                this.importTicketFromEskoCloud(frame);
            } else if (sAcDelTic.equals(cmd)) {
                this.deleteTickets();
            } else if (sAcShowProperties.equals(cmd)) {
                this.showTicketProperties(frame, spec);
            } else if (sAcColumns.equals(cmd)) {
                TGFS_TPilotPlugInTE.this.customizeColumns();
            } else if ("refresh".equals(cmd)) {
                // The monitor is refreshed before the table recall so the reload reads current
                // data.
                try {
                    TGFS_TTicketMonitor monitor = TGFS_TTicketMonitor.getRegisteredInstance(iContext.GetProxyProvider());
                    monitor.refresh();
                    iTicketTable.Recall();
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else if (TGFS_TPilotPlugInTE.sAcTags.equals(cmd)) {
                this.editTags();
            }
        }

        /**
         * Copies a ticket under a name chosen in the save-as dialog. The dialog is prefilled with
         * the source's task, visibility, lock state, owner and tags, a default ticket being
         * offered as unlocked. Show returns seven values: name, job folder, add-to-favorites,
         * public, tags, locked and lock owner, a null name meaning cancel. The copy is the source
         * loaded and saved under the new spec with the chosen attributes, after which the table is
         * recalled and the copy selected.
         */
        private void duplicateTicket(Window pParent, String pSrcTicket) {
            TGFS_TTicketMonitor ticketMonitor = TGFS_TTicketMonitor.getRegisteredInstance(iMain.GetProxyProvider());
            TGFS_ITicketProxy ticketProxy = ticketMonitor.getTicketProxy(pSrcTicket);
            String taskName = ticketProxy.getTask().getID();
            TGFS_TTicketSaveAsDialog2 dialog = new TGFS_TTicketSaveAsDialog2(pParent, iMain.GetCurrJobFolder(), ticketProxy.getName());
            dialog.SetTaskName(taskName);
            dialog.setPublic(ticketProxy.isPublic());
            dialog.setLocked(ticketProxy.isLocked() && !ticketProxy.isDefault());
            dialog.setLockedBy(ticketProxy.getLockedBy());
            dialog.setTags(ticketProxy.getTags());
            dialog.setTicketMonitor(ticketMonitor);
            dialog.SetShowSaveOptions(true);
            Object[] strings = dialog.Show();
            dialog.dispose();
            String Name = (String)strings[0];
            BG_TJFRef jf = (BG_TJFRef)strings[1];
            boolean addToFav = (Boolean)strings[2];
            boolean isPublic = (Boolean)strings[3];
            String[] tags = (String[])((String[])strings[4]);
            Boolean isLocked = (Boolean)strings[5];
            BG_TUserInfo user = (BG_TUserInfo)strings[6];
            if (Name != null) {
                try {
                    // A null job folder makes the new spec global.
                    String jid = jf != null ? jf.GetJID() : null;
                    String ticSpec = TGFS_TTicket.MakeFullTicketName(jid, taskName, Name);
                    AT_TTicket ticket = TGFS_TTicket.LoadTicket(pSrcTicket);
                    // update with filled in values
                    ticket.setTags(tags);
                    // Keeps the source's creation time and fills one in only when the source had
                    // none.
                    if (ticket.CreationTime() == null) {
                        ticket.SetCreationTime(new Date());
                    }
                    ticket.SetLocked(isLocked);
                    ticket.SetPublic(isPublic);
                    ticket.SetLockedBy(user);
                    TGFS_TTicket.SaveTicket(ticket, ticSpec);
                    // Waits for the monitor to report the new spec before recalling, so the reload
                    // includes the copy.
                    if (ticSpec != null) {
                        TGFS_TPilotPlugInTE.this.waitForTicSpec(ticSpec);
                        TGFS_TPilotPlugInTE.this.recallTable(jid);
                        TGFS_TPilotPlugInTE.this.selectTicketId(ticSpec);
                    }
                    if (addToFav) {
                        // A favorite failure is reported on its own and does not undo the copy.
                        try {
                            TGFS_TFavoriteTicket newFavorite = new TGFS_TFavoriteTicket(ticSpec, null);
                            TGFS_TFavoriteTicketModel.GetInstance().AddFavorites(Collections.singletonList(newFavorite));
                        }
                        catch (Exception e) {
                            String msg = e.getMessage();
                            if (msg == null) {
                                msg = e.toString();
                            }
                            Msg.error(SwingUtilities.getWindowAncestor(TGFS_TPilotPlugInTE.this.getPanel()), "tgf.msg.COULD_NOT_ADDFAV", msg, e);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                    if (msg == null) {
                        msg = e.toString();
                    }
                    Msg.error(pParent, "tgf.msg.COULD_NOT_COPY_TICKET", msg, e);
                }
            }
        }

        /**
         * Asks for a new name, refuses to name a global ticket default in any letter case, and
         * checks rights: without sUAR only job tickets may be renamed, and only with
         * tgf.manage.job. Once RenameTicket returns the new spec, the table is recalled for that
         * spec's job folder or globally and the renamed ticket is selected. Rights errors get
         * their own message; other failures report the exception text.
         */
        private void renameTicket(Window pParent, String pSpec) {
            RenameTicketDialog dialog = new RenameTicketDialog(pParent, pSpec);
            String Name = dialog.Show();
            if (Name != null) {
                try {
                    if (Name.equalsIgnoreCase("default") && TGFS_TTicket.JobFolderFromTicketName((String)pSpec) == null) {
                        throw new Exception("Default may not be changed.");
                    }
                    if (!iHasUserAccessRight) {
                        if (TGFS_TTicket.JobFolderFromTicketName(pSpec) == null) {
                            throw new BG_EUARException(TGFS_TPilotPlugInTE.sUAR);
                        }
                        if (!BG_TPerm.UAR("tgf.manage.job")) {
                            throw new BG_EUARException("tgf.manage.job");
                        }
                    }
                    String ticSpec = TGFS_TTicket.RenameTicket(pSpec, Name);
                    if (ticSpec != null) {
                        TGFS_TPilotPlugInTE.this.waitForTicSpec(ticSpec);
                        String jid = TGFS_TTicket.JobFolderFromTicketName(ticSpec);
                        TGFS_TPilotPlugInTE.this.recallTable(jid);
                        TGFS_TPilotPlugInTE.this.selectTicketId(ticSpec);
                    }
                }
                catch (BG_EUARException uarEx) {
                    BG_EUARException.Msg(pParent, uarEx);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                    if (msg == null) {
                        msg = e.toString();
                    }
                    Msg.error(pParent, "tgf.msg.COULD_NOT_RENAME_TICKET", msg, e);
                }
            }
        }

        /**
         * Opens the import dialog for the current job folder; the context handler listens to it,
         * so its property changes refresh the table.
         */
        private void importJobTicket(Frame pParent) {
            BG_TJFRef jframe = TGFS_TPilotPlugInTE.this.iMain.GetCurrJobFolder();
            TGFS_TTicketImportDialog tid = new TGFS_TTicketImportDialog(pParent, jframe.GetJID());
            tid.AddPropertyChangeListner(TGFS_TPilotPlugInTE.this.iContextListener);
            tid.Show();
        }

        /**
         * Nothing is reloaded when the dialog imports no tickets or returns null.
         */
        private void importTicketFromEskoCloud(Window pParent) {
            List<String> importedTickets = TGFS_TCloudTicketImportDialog.importTicket(pParent);
            if (null != importedTickets && !importedTickets.isEmpty()) {
                TGFS_TPilotPlugInTE.this.ensureTicketsVisible(importedTickets, 200L);
            }
        }

        /**
         * Runs the import under a busy cursor on the window's content pane, cleared in finally
         * even when the import throws. The returned specs are shown after a 200 ms delay; a null
         * result leaves the table alone.
         */
        private void importTicket(Window pParent) {
            Container parent = pParent;
            if (parent instanceof JFrame) {
                parent = ((JFrame)parent).getContentPane();
            }
            BGUtilities.setGlobalBusyOn(parent);
            try {
                String[] importedTickets = TE_TWorker.ImportTicket(pParent, TGFS_TPilotPlugInTE.this.iMain.GetCurrJobFolder(), TGFS_TPilotPlugInTE.this.iSWFTPPHelperFactory, TGFS_TPilotPlugInTE.this.iMain.GetProxyProvider(), UserInfo.Who());
                if (null != importedTickets) {
                    TGFS_TPilotPlugInTE.this.ensureTicketsVisible(Arrays.asList(importedTickets), 200L);
                }
            }
            finally {
                BGUtilities.setGlobalBusyOff(parent);
            }
        }

        /**
         * Alternative import reached through the modifier key; it does not reload or select
         * anything afterwards.
         */
        private void importTicket2(Window pParent) {
            Container parent = pParent;
            if (parent instanceof JFrame) {
                parent = ((JFrame)parent).getContentPane();
            }
            BGUtilities.setGlobalBusyOn(parent);
            try {
                TE_TBUHandler.ImportSNTic(pParent, TGFS_TPilotPlugInTE.this.iMain.GetProxyProvider());
            }
            finally {
                BGUtilities.setGlobalBusyOff(parent);
            }
        }

        /**
         * Exports every selected ticket by full name, in row order, under a busy cursor cleared in
         * finally.
         */
        private void exportTicket(Window pParent) {
            Container parent = pParent;
            if (parent instanceof JFrame) {
                parent = ((JFrame)parent).getContentPane();
            }
            BGUtilities.setGlobalBusyOn(parent);
            try {
                int[] indexes = iTicketTable.getSelectedRows();
                Vector tickets = new Vector(1 + indexes.length);
                for (int i = 0; i < indexes.length; ++i) {
                    tickets.addElement(iTicketSelectionModel1.getFullTicketNameAt(indexes[i]));
                }
                TE_TWorker.ExportTicket(pParent, tickets, TGFS_TPilotPlugInTE.this.iMain.GetProxyProvider());
            }
            finally {
                BGUtilities.setGlobalBusyOff(parent);
            }
        }

        /**
         * Replaces one local ticket with its latest cloud revision. When the cloud status is
         * NeedsResolving or Updated the user must confirm, since local changes are lost, and any
         * answer but 0 cancels. The worker runs in the background while a non-cancelable progress
         * dialog is shown, and get then rethrows a worker failure, wrapped by SwingWorker, into
         * the catch that reports it.
         */
        private void getLatestRevisionFromEskoCloud(Window pParent) {
            try {
                int[] indexes = iTicketTable.getSelectedRows();
                if (indexes.length != 1) {
                    return;
                }
                String status = iTicketSelectionModel1.getCloudStatus(indexes[0]);
                if (("NeedsResolving".equals(status) || "Updated".equals(status)) && Msg.yesc(getPanel(), "The local ticket was updated", "All your changes will be lost.", "Get Latest Revision Anyway") != 0) {
                    return;
                }
                String ticket = iTicketSelectionModel1.getFullTicketNameAt(indexes[0]);
                String shortName = TGFS_TTicket.ShortTicketName(ticket);
                // The node id comes from the monitor registered for the resource container
                // instance, not for the proxy provider used elsewhere in this class.
                String nodeId = TGFS_TTicketMonitor.getRegisteredInstance(BG_TResourceContainer.getInstance()).getTicketProxy(ticket).getNodeId();
                CM_TProxy cloudProxy = TGFS_TPilotPlugInTE.this.getCloudProxy();
                GetLatestRevisionWorker worker = new GetLatestRevisionWorker(cloudProxy, nodeId, UserInfo.Who().toString2());
                Window window = SwingUtilities.getWindowAncestor(TGFS_TPilotPlugInTE.this.getPanel());
                BG_TSwingWorkerProgressDialog dlg = new BG_TSwingWorkerProgressDialog(window);
                dlg.setCancelSwingWorkerAllowed(false);
                dlg.setSwingWorker(worker);
                dlg.setTitle(Loc.translate("tgf.title.GET_LATEST_REVISION"));
                dlg.setMessage(Loc.translate("tgf.message.GETTING_LATEST_REVISION"));
                dlg.setStage(Loc.translate("tgf.stage.COPYING_TICKET_FROM_ESKO_CLOUD", shortName));
                dlg.getProgressBar().setIndeterminate(true);
                dlg.pack();
                dlg.setLocationRelativeTo(null);
                worker.execute();
                dlg.setVisible(true);
                worker.get();
            }
            catch (Exception e) {
                e.printStackTrace();
                Msg.exerr(pParent, Loc.translate("tgf.message.FAILED_TO_SYNC_TICKET_FROM_ESKO_CLOUD"), e.getLocalizedMessage(), e);
            }
        }

        /**
         * Removes selected cloud-linked tickets from the cloud, but only those mastered at this
         * location or with no master location; a missing local location name ends the call
         * silently. Distinct master locations of the skipped tickets are collected. If nothing
         * remains, the error names the master: one text for a one-row selection, another for one
         * location, a generic one for several. Example: rows mastered here, at B and at B remove
         * one ticket and record B once.
         */
        private void removeTicketFromEskoCloud(Window pParent) {
            try {
                String mLocation;
                CM_TProxy cloudProxy = TGFS_TPilotPlugInTE.this.getCloudProxy();
                String omitRemove = cloudProxy.getLocationName();
                if (omitRemove == null) {
                    return;
                }
                int[] indexes = iTicketTable.getSelectedRows();
                List mLocations = new Vector();
                List mShouldRemove = new Vector(indexes.length);
                for (int i = 0; i < indexes.length; ++i) {
                    String status = iTicketSelectionModel1.getCloudStatus(indexes[i]);
                    if ("".equals(status) || "Removed".equals(status)) continue;
                    mLocation = iTicketSelectionModel1.getMasterLocation(indexes[i]);
                    // tickets mastered at another location can only be removed there
                    if (mLocation != null && !mLocation.equals(omitRemove)) {
                        if (mLocations.contains(mLocation)) continue;
                        mLocations.add(mLocation);
                        continue;
                    }
                    mShouldRemove.add(iTicketSelectionModel1.getFullTicketNameAt(indexes[i]));
                }
                if (mShouldRemove.isEmpty()) {
                    String masterName;
                    if (indexes.length == 1) {
                        masterName = (String)mLocations.get(0);
                        Msg.err(pParent, Loc.translate("tgf.message.MASTER_SHOULD_REMOVE_FROM_ESKO_CLOUD"), Loc.translate("tgf.info.MASTER_SHOULD_REMOVE_TICKET_FROM_ESKO_CLOUD", masterName));
                    } else if (mLocations.size() == 1) {
                        masterName = (String)mLocations.get(0);
                        Msg.err(pParent, Loc.translate("tgf.message.MASTER_SHOULD_REMOVE_FROM_ESKO_CLOUD"), Loc.translate("tgf.info.MASTER_SHOULD_REMOVE_TICKETS_FROM_ESKO_CLOUD", masterName));
                    } else {
                        Msg.err(pParent, Loc.translate("tgf.message.MASTER_SHOULD_REMOVE_FROM_ESKO_CLOUD"), Loc.translate("tgf.info.MASTERS_SHOULD_REMOVE_TICKETS_FROM_ESKO_CLOUD"));
                    }
                } else {
                    String message;
                    if (mShouldRemove.size() == 1) {
                        message = Loc.translate("tgf.message.TICKET_REMOVE_FROM_ESKOCLOUD", TGFS_TTicket.ShortTicketName((String)mShouldRemove.get(0)));
                    } else {
                        message = Loc.translate("tgf.message.TICKETS_REMOVE_FROM_ESKOCLOUD");
                    }
                    // Only answer 0 proceeds; everything else returns without removing anything.
                    int result = Msg.yesc(pParent, message, Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("applications.caption.REMOVE"));
                    if (result != 0) {
                        return;
                    }
                    cloudProxy.RemoveTicketFromCloud(mShouldRemove, UserInfo.Who().toString2());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Msg.exerr(pParent, Loc.translate("tgf.message.FAILED_TO_REMOVE_TICKETS_FROM_ESKO_CLOUD"), e.getLocalizedMessage(), e);
            }
        }

        /**
         * Uploads the selected tickets with one change-log text after the user confirms in the
         * dialog. Job, default and locked tickets are silently left out of the upload list. The
         * stage text shows the single spec or the ticket count, and the worker and progress dialog
         * follow the same pattern as get latest.
         */
        private void submitTicketToEskoCloud(Window pParent) {
            try {
                SumbitTicketToEskoCloudDialog dlg = new SumbitTicketToEskoCloudDialog(pParent);
                dlg.setVisible(true);
                String changelog = null;
                if (!BG_TOptionPane.Option.YES.equals(dlg.getOption())) {
                    return;
                }
                changelog = dlg.getChangeLog();
                int[] indexes = iTicketTable.getSelectedRows();
                List<String> tickets = new Vector<String>(indexes.length);
                for (int i = 0; i < indexes.length; ++i) {
                    String ticket = iTicketSelectionModel1.getFullTicketNameAt(indexes[i]);
                    boolean isJob = TGFS_TTicket.JobFolderFromTicketName((String)ticket) != null;
                    boolean isDefault = TGFS_TTicket.IsDefaultTicketName(ticket);
                    boolean isLocked = iTicketSelectionModel1.isLockedAt(indexes[i]);
                    if (isJob || isDefault || isLocked) continue;
                    tickets.add(ticket);
                }
                CM_TProxy cloudProxy = TGFS_TPilotPlugInTE.this.getCloudProxy();
                SubmitToEskoCloudWorker worker = new SubmitToEskoCloudWorker(cloudProxy, tickets, changelog, UserInfo.Who().toString2());
                String stage = tickets.size() == 1 ? Loc.translate("tgf.stage.COPYING_TICKET_TO_ESKO_CLOUD", tickets.get(0)) : Loc.translate("tgf.stage.COPYING_TICKETS_TO_ESKO_CLOUD", Integer.valueOf(tickets.size()));
                Window window = SwingUtilities.getWindowAncestor(TGFS_TPilotPlugInTE.this.getPanel());
                BG_TSwingWorkerProgressDialog bar = new BG_TSwingWorkerProgressDialog(window);
                bar.setCancelSwingWorkerAllowed(false);
                bar.setSwingWorker(worker);
                bar.setTitle(Loc.translate("tgf.title.SUBMIT_TO_ESKO_CLOUD"));
                bar.setMessage(Loc.translate("tgf.message.SUBMITTInG_TO_ESKO_CLOUD"));
                bar.setStage(stage);
                bar.getProgressBar().setIndeterminate(true);
                bar.pack();
                bar.setLocationRelativeTo(null);
                worker.execute();
                bar.setVisible(true);
                worker.get();
            }
            catch (Exception e) {
                e.printStackTrace();
                Msg.exerr(pParent, Loc.translate("tgf.message.failedtouploadticketstocloud"), e.getLocalizedMessage(), e);
            }
        }

        /**
         * Deletion and any confirmations are left to the table, which acts on its own selection.
         */
        private void deleteTickets() {
            TGFS_TPilotPlugInTE.this.iTicketTable.DeleteSelectedTickets();
        }

        /**
         * Job tickets are loaded in full. For global tickets a ticket object is built from the
         * stored attribute table instead: missing Public and Locked become false, a missing user
         * description becomes empty, and absent or empty tags stay null. A Description containing
         * a semicolon marks a chain, recorded by setting a chain table with one placeholder
         * ticket. Nothing is shown when no ticket could be built, and errors are printed only.
         */
        private void showTicketProperties(Window pParent, String pSpec) {
            try {
                AT_TTicket ticket = null;
                String jid = TGFS_TTicket.JobFolderFromTicketName(pSpec);
                if (jid != null) {
                    ticket = TGFS_TTicket.LoadTicket(pSpec);
                } else {
                    Hashtable attrs = TGFS_TTicket.GetTicketAttributes(pSpec);
                    if (attrs != null) {
                        Date creationDate = (Date)attrs.get("CreationTime");
                        BG_TUserInfo userName = (BG_TUserInfo)attrs.get("UserName");
                        String[] stringTags = null;
                        Vector tags = (Vector)attrs.get("Tags");
                        if (tags != null && !tags.isEmpty()) {
                            stringTags = new String[tags.size()];
                            tags.toArray(stringTags);
                        }
                        Boolean isPublic = (Boolean)attrs.get("Public");
                        if (null == isPublic) {
                            isPublic = Boolean.FALSE;
                        }
                        Boolean isLocked = (Boolean)attrs.get("Locked");
                        if (null == isLocked) {
                            isLocked = Boolean.FALSE;
                        }
                        BG_TUserInfo lockedBy = (BG_TUserInfo)attrs.get("LockedBy");
                        String usrDesc = (String)attrs.get("UsrDesc");
                        if (null == usrDesc) {
                            usrDesc = "";
                        }
                        String description = (String)attrs.get("Description");
                        boolean isChain = null != description ? description.contains(";") : false;
                        AT_TTicket ticket2 = new AT_TTicket();
                        ticket2.SetName(pSpec);
                        ticket2.SetTaskName(TGFS_TTicket.TaskNameFromTicketName(pSpec));
                        ticket2.SetCreationTime(creationDate);
                        ticket2.SetUserName(userName);
                        ticket2.setTags(stringTags);
                        ticket2.SetPublic(isPublic);
                        ticket2.SetUsrDescription(usrDesc);
                        ticket2.SetLocked(isLocked);
                        ticket2.SetLockedBy(lockedBy);
                        if (isChain) {
                            Hashtable chain = new Hashtable();
                            chain.put("chain", new AT_TTicket());
                            ticket2.SetTicketChain(chain);
                        }
                        ticket = ticket2;
                    }
                }
                if (ticket != null) {
                    TicketPropertiesDialog dlg = new TicketPropertiesDialog(pParent);
                    dlg.setTicket(ticket);
                    dlg.setVisible(true);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Collects the full names of the selected rows and hands them, with the ticket monitor, to
         * the shared tags dialog.
         */
        private void editTags() {
            Window window = SwingUtilities.getWindowAncestor(iPanel);
            int[] indexes = iTicketTable.getSelectedRows();
            String[] ticSpecs = new String[indexes.length];
            for (int idx = 0; idx < indexes.length; ++idx) {
                int index = indexes[idx];
                ticSpecs[idx] = iTicketTable.getFullTicketNameAt(index);
            }
            TGFS_TTicketTagsDialog.edit(window, ticSpecs, TGFS_TTicketMonitor.getRegisteredInstance(iContext.GetProxyProvider()));
        }

        /**
         * Background upload of a ticket list, run off the event thread so the progress dialog
         * stays responsive.
         */
        private class SubmitToEskoCloudWorker
        extends SwingWorker<Void, Void> {
            private CM_TProxy mProxy;
            private List<String> mTicketIds;
            private String mChangelogDescription;
            private String mUser;

            public SubmitToEskoCloudWorker(CM_TProxy pProxy, List<String> pTicketIds, String pChangelogDescription, String pUser) {
                mProxy = pProxy;
                mTicketIds = pTicketIds;
                mChangelogDescription = pChangelogDescription;
                mUser = pUser;
            }

            protected Void doInBackground() throws Exception {
                // The change-log list carries one entry, the single text typed in the dialog,
                // whatever the ticket count.
                List changeLogDescriptions = new ArrayList(mTicketIds.size());
                changeLogDescriptions.add(mChangelogDescription);
                mProxy.UploadTicket2Cloud(mTicketIds, changeLogDescriptions, mUser);
                return null;
            }
        }

        /**
         * Background import of the latest revision of one cloud node, made as two
         * ImportTicketFromCloud calls with the PF and IMP arguments, in that order.
         */
        private class GetLatestRevisionWorker
        extends SwingWorker<Void, Void> {
            private CM_TProxy mProxy;
            private String mNodeId;
            private String mUser;

            public GetLatestRevisionWorker(CM_TProxy pProxy, String pNodeId, String pUser) {
                mProxy = pProxy;
                mNodeId = pNodeId;
                mUser = pUser;
            }

            protected Void doInBackground() throws Exception {
                mProxy.ImportTicketFromCloud(mNodeId, "PF", mUser);
                mProxy.ImportTicketFromCloud(mNodeId, "IMP", mUser);
                return null;
            }
        }
    }

    /**
     * Handles frame context events and property changes of the ticket filter and ticket frames.
     */
    private class ContextHandler
    extends PL_IHandler
    implements PropertyChangeListener {
        public ContextHandler() {
            super(null);
        }

        @Override
        public void HandleEBEvent(Hashtable<?, ?> pE) {
        }

        @Override
        public void HandleCEEvent(Hashtable<?, ?> pE) {
            // Reacts to three context operations: a selected job replaces the job context, a
            // SHOW_DEFTIC preference change updates the main state and the table model, and
            // WindowClosing unregisters this handler. Other operations are ignored; a missing
            // Operation entry throws, which is caught and printed.
            String op = (String)pE.get("Operation");
            try {
                if (op.equals("JobSelected")) {
                    TGFS_TPilotPlugInTE.this.setJobContext((PL_TJobElement)pE.get("Job"));
                } else if (op.equals("PreferenceChanged")) {
                    if ("SHOW_DEFTIC".equals((String)pE.get("Key"))) {
                        Boolean toShow = (Boolean)pE.get("NewVal");
                        // The main state is updated first and the model then reads the value back
                        // from it, so both agree.
                        iMain.SetIncludeDefaultTickets(toShow);
                        iTicketSelectionModel1.SetIncludeDefTickets(iMain.IsIncludeDefaultTickets());
                    }
                } else if (op.equals("WindowClosing") && TGFS_TPilotPlugInTE.this.iContext != null) {
                    iContext.RemoveListener(this);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * TF pushes the current actions, job folder and filter switches into the model. TM_SA
         * reloads the model and then selects the spec carried as the new value, or, when the value
         * is not a string, the row that was lowest selected before the reload.
         */
        public void propertyChange(PropertyChangeEvent pE) {
            String prop = pE.getPropertyName();
            try {
                if ("TF".equals(prop)) {
                    iTicketSelectionModel1.SetContext(iMain.getActions().getCurrentAvailableActions(), iMain.GetCurrJobFolder(), iMain.getTicketFilterModel().IsIncludeJobT(), iMain.getTicketFilterModel().IsIncludeGlobalT(), iMain.IsIncludeDefaultTickets(), iMain.getTicketFilterModel().IsPublicTicketsOnly());
                } else if ("TM_SA".equals(prop)) {
                    // Captured before Recall so it reflects the selection from before the reload.
                    int row = iTicketTable.getSelectionModel().getMinSelectionIndex();
                    iTicketSelectionModel1.Recall();
                    Object o = pE.getNewValue();
                    if (o instanceof String) {
                        String toSelect = (String)o;
                        TGFS_TPilotPlugInTE.this.selectTicketId(toSelect);
                    } else if (row >= 0) {
                        TGFS_TPilotPlugInTE.this.selectRow(row);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class PredicateChangeHandler
    implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent pE) {
            // Each new predicate from the scope bar replaces the model's filter; a null value is
            // passed through unchanged.
            BG_IPredicate p = (BG_IPredicate)pE.getNewValue();
            iTicketSelectionModel1.setPredicate(p);
        }
    }

    private class DoubleClickHandler
    extends MouseAdapter {
        /**
         * Opens the first selected ticket on a double click of button 1, the primary button;
         * single clicks, other buttons and clicks with no selection do nothing.
         */
        public void mouseClicked(MouseEvent pE) {
            if (pE.getClickCount() < 2) {
                return;
            }
            if (iTicketTable.getSelectedRowCount() < 1) {
                return;
            }
            if (pE.getButton() == 1) {
                TGFS_TPilotPlugInTE.this.openTicket(TGFS_TPilotPlugInTE.this.getSelectedTicketId());
            }
        }
    }

    private class TicketMonitorHandler
    implements TGFS_TTicketMonitor.TicketListener {
        @Override
        public void ticketAdded(TGFS_TTicketMonitor.TicketEvent pEvent) {
            this.update(pEvent);
        }

        @Override
        public void ticketUpdated(TGFS_TTicketMonitor.TicketEvent pEvent) {
            this.update(pEvent);
        }

        @Override
        public void ticketRemoved(TGFS_TTicketMonitor.TicketEvent pEvent) {
            this.update(pEvent);
        }

        /**
         * Remembers the selected specs, reloads the part of the table the event concerns, global
         * tickets or the event ticket's job folder, then reselects the remembered specs, since a
         * reload rebuilds the rows.
         */
        private void update(TGFS_TTicketMonitor.TicketEvent pEvent) {
            String[] selectedTicketIds = TGFS_TPilotPlugInTE.this.getSelectedTicketIds();
            if (pEvent.getTicket().isGlobal()) {
                TGFS_TPilotPlugInTE.this.recallTable(null);
            } else {
                String jobId = TGFS_TTicket.JobFolderFromTicketName((String)pEvent.getTicket().getID());
                TGFS_TPilotPlugInTE.this.recallTable(jobId);
            }
            List selectedTicketId = Arrays.asList(selectedTicketIds);
            TGFS_TPilotPlugInTE.this.selectTicketIds(selectedTicketId);
        }
    }

    private class TicketLisSelectionHandler
    implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent pE) {
            TGFS_TPilotPlugInTE.this.updateStatus();
        }
    }

    private class TicketTableModelHandler
    implements TableModelListener {
        /**
         * Row count changes alter the status text even when the selection stays the same.
         */
        public void tableChanged(TableModelEvent pE) {
            TGFS_TPilotPlugInTE.this.updateStatus();
        }
    }

    private class SumbitTicketToEskoCloudDialog
    extends BG_TOptionDialog {
        private BG_TRichTextField mChangeLog;

        /**
         * Modal dialog with a three-row change-log field, whose size after packing becomes its
         * minimum size. The caller checks getOption for YES and then reads getChangeLog.
         */
        public SumbitTicketToEskoCloudDialog(Window pParent) {
            super(pParent);
            setModal(true);
            setTitle(Loc.translate("tgf.title.SUBMIT_TICKET_TO_ESKO_CLOUD"));
            mChangeLog = new BG_TRichTextField();
            mChangeLog.setMultiline(true);
            mChangeLog.setRows(3);
            mChangeLog.setColumns(25);
            BG_TParameterGroup pg = new BG_TParameterGroup(true);
            setContent(new BG_TParameterContainer(pg, mChangeLog.getScrollPane(), new JLabel(Loc.translate("tgf.label.CHANGELOG_DESCRIPTION")), 2));
            getYesButton().setText(Loc.translate("tgf.button.SUBMIT"));
            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);
            pack();
            setMinimumSize(getSize());
            setLocationRelativeTo(null);
        }

        public String getChangeLog() {
            return mChangeLog.getText();
        }
    }

    private class RenameTicketDialog
    extends BG_TOptionDialog {
        private String iTicketId;
        private BG_TFilteredTextField iName;
        private String iResult;

        /**
         * Prefills the short name of the ticket, limits typing to the ticket name characters, and
         * enables Rename only while the field is not empty.
         */
        public RenameTicketDialog(Window pParent, String pSpec) {
            super(pParent);
            setModal(true);
            setTitle(Loc.translate("tgf.tit.rentic"));
            setResizable(false);
            this.iTicketId = pSpec;
            String curName = TGFS_TTicket.ShortTicketName(pSpec);
            this.iName = new BG_TFilteredTextField(30);
            this.iName.SetFilter(TGFS_TTicket.sTicketNameChars);
            this.iName.setText(curName);
            BG_TParameterGroup pg = new BG_TParameterGroup(true);
            BG_TPageBox pageBox = new BG_TPageBox();
            pageBox.add(new BG_TParameterContainer(pg, this.iName, new JLabel(Loc.translate("tgf.label.NAME")), 1));
            this.setContent(pageBox);
            this.getYesButton().setText(Loc.translate("tgf.button.RENAME"));
            this.getYesButton().setEnabled(this.iName.getText() != null && this.iName.getText().length() > 0);
            this.getYesButton().setVisible(true);
            this.getCancelButton().setVisible(true);
            this.iName.selectAll();
            this.pack();
            this.iName.getDocument().addDocumentListener(new DocumentHandler());
        }

        /**
         * Blocks while the modal dialog is open and returns the accepted name, or null when it
         * closes without a successful yes.
         */
        public String Show() {
            this.setLocationRelativeTo(null);
            this.setVisible(true);
            return this.iResult;
        }

        /**
         * Validates before accepting. Renaming a locked source needs confirmation first. The
         * target spec is rebuilt from the source's job folder and task with the new name; if a
         * ticket exists there, a default, an ownerless locked ticket or one locked by someone else
         * for a non-administrator is refused, one locked by an owner that is allowed needs a
         * replace-anyway confirmation, and any other a replace confirmation. A refusal or declined
         * prompt keeps the dialog open.
         */
        @Override
        public void yes() {
            TGFS_ITicketProxy ticketProxy = TGFS_TTicketMonitor.getRegisteredInstance(iMain.GetProxyProvider()).getTicketProxy(iTicketId);
            if (null != ticketProxy && ticketProxy.isLocked()) {
                int answer = Msg.yesc(this, Loc.translate("tgf.message.RENAME_LOCKED_TICKET", TGFS_TTicket.ShortTicketName(this.iTicketId)), Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("tgf.button.RENAME_ANYWAY"), null, true);
                if (answer != 0) {
                    return;
                }
            }
            String Name = this.iName.getText();
            // Empty text becomes null here, though the Rename button is disabled while the field
            // is empty.
            if (Name.length() == 0) {
                Name = null;
            }
            String jobId = TGFS_TTicket.JobFolderFromTicketName(this.iTicketId);
            String task = TGFS_TTicket.TaskNameFromTicketName(this.iTicketId);
            String ticketName = TGFS_TTicket.MakeFullTicketName(jobId, task, Name);
            TGFS_ITicketProxy ticketProxy2 = TGFS_TTicketMonitor.getRegisteredInstance(iMain.GetProxyProvider()).getTicketProxy(ticketName);
            if (ticketProxy2 != null) {
                if (ticketProxy2.isDefault()) {
                    Msg.err(this, Loc.translate("tgf.message.OVERWRITE_DEFAULT_TICKET"), Loc.translate("tgf.info.OVERWRITE_DEFAULT_TICKET"));
                    return;
                }
                if (ticketProxy2.isLocked() && ticketProxy2.getLockedBy() == null) {
                    Msg.err(this, Loc.translate("tgf.message.OVERWRITE_SYSTEM_TICKET", Name), Loc.translate("tgf.info.OVERWRITE_SYSTEM_TICKET"));
                    return;
                }
                if (ticketProxy2.isLocked() && ticketProxy2.getLockedBy() != null && !UserInfo.Who().equals(ticketProxy2.getLockedBy()) && !BG_TPerm.IsAdministrator()) {
                    Msg.err(this, Loc.translate("tgf.message.OVERWRITE_LOCKED_BY_TICKET", Name, ticketProxy2.getLockedBy().toString2()), Loc.translate("tgf.info.OVERWRITE_LOCKED_BY_TICKET"));
                    return;
                }
                boolean okToOverwrite = false;
                if (!okToOverwrite && ticketProxy2.isLocked() && ticketProxy2.getLockedBy() != null) {
                    int answer;
                    answer = Msg.yesc(this, Loc.translate("tgf.message.REPLACE_LOCKED_TICKET", Name), Loc.translate("tgf.info.TICKET_ALREADY_EXISTS"), Loc.translate("tgf.button.REPLACE_ANYWAY"), null, true);
                    if (answer != 0) {
                        return;
                    }
                    okToOverwrite = true;
                }
                // okToOverwrite is true here only after the locked-ticket prompt, so exactly one
                // replace prompt is shown for an existing target.
                if (!okToOverwrite) {
                    int answer;
                    answer = Msg.yesc(this, Loc.translate("tgf.message.REPLACE_TICKET", Name), Loc.translate("tgf.info.TICKET_ALREADY_EXISTS"), Loc.translate("tgf.button.REPLACE"));
                    if (answer != 0) {
                        return;
                    }
                    okToOverwrite = true;
                }
            }
            // The name is stored only after every check passed, just before the base yes handling.
            this.iResult = Name;
            super.yes();
        }

        private class DocumentHandler
        implements DocumentListener {
            public void insertUpdate(DocumentEvent pE) {
                update();
            }

            public void removeUpdate(DocumentEvent pE) {
                update();
            }

            public void changedUpdate(DocumentEvent pE) {
                update();
            }

            /**
             * Keeps Rename enabled only while the field holds at least one character.
             */
            private void update() {
                RenameTicketDialog.this.getYesButton().setEnabled(RenameTicketDialog.this.iName.getText() != null && RenameTicketDialog.this.iName.getText().length() > 0);
            }
        }

    }

    /**
     * Adds or removes the selected tickets as favorites; setAddAsFavorite, called by the selection
     * handler, picks the mode and the matching label.
     */
    private class AddRemoveAsFavoriteAction
    extends AbstractAction {
        private boolean iAddAsFavorite;

        public AddRemoveAsFavoriteAction() {
            this.setAddAsFavorite(false);
        }

        public void setAddAsFavorite(boolean pAddAsFavorite) {
            iAddAsFavorite = pAddAsFavorite;
            if (iAddAsFavorite) {
                this.putValue("Name", Loc.translate("p.m.ADDTOFAV"));
            } else {
                this.putValue("Name", Loc.translate("p.m.REMOVEFROMFAV"));
            }
        }

        /**
         * Reads the mode and flips the label before acting. Adding asks for a group and adds one
         * favorite per selected spec only when the user answers YES; removing drops all selected
         * specs at once. Errors report adding or removing according to the mode read at the start.
         */
        public void actionPerformed(ActionEvent pEvent) {
            boolean addAsFav = iAddAsFavorite;
            this.setAddAsFavorite(!addAsFav);
            String[] ticketIDs = TGFS_TPilotPlugInTE.this.getSelectedTicketIds();
            try {
                if (addAsFav) {
                    Window window = SwingUtilities.getWindowAncestor(TGFS_TPilotPlugInTE.this.getPanel());
                    TGFS_TFavoriteGroupSelectionDialog groupDialog = new TGFS_TFavoriteGroupSelectionDialog(window);
                    groupDialog.setVisible(true);
                    if (BG_TOptionPane.Option.YES.equals(groupDialog.getOption())) {
                        String groupName = groupDialog.getGroupName();
                        List<TGFS_TFavoriteTicket> favorites = new ArrayList<TGFS_TFavoriteTicket>();
                        for (String spec : ticketIDs) {
                            TGFS_TFavoriteTicket favTicket = new TGFS_TFavoriteTicket(spec, groupName);
                            favorites.add(favTicket);
                        }
                        TGFS_TFavoriteTicketModel.GetInstance().AddFavorites(favorites);
                    }
                } else {
                    TGFS_TFavoriteTicketModel.GetInstance().RemoveFavorites(ticketIDs);
                }
            }
            catch (Exception e) {
                String msg = e.getMessage();
                if (msg == null) {
                    msg = e.toString();
                }
                Window window = SwingUtilities.getWindowAncestor(TGFS_TPilotPlugInTE.this.getPanel());
                if (addAsFav) {
                    Msg.error(window, "tgf.msg.COULD_NOT_ADDFAV", msg, e);
                } else {
                    Msg.error(window, "tgf.msg.COULD_NOT_REMOVEFAV", msg, e);
                }
            }
        }
    }

    /**
     * Makes the selected tickets public or private; setMakePublic, called by the selection
     * handler, picks the direction and the label.
     */
    private class ChangeVisibilityAction
    extends AbstractAction {
        private boolean iMakePublic;

        public ChangeVisibilityAction() {
            this.setMakePublic(false);
        }

        public void setMakePublic(boolean pMakePublic) {
            iMakePublic = pMakePublic;
            if (iMakePublic) {
                this.putValue("Name", Loc.translate("tgf.men.MakePublic"));
            } else {
                this.putValue("Name", Loc.translate("tgf.men.MakePrivate"));
            }
        }

        /**
         * Flips its label, then filters the selection: without sUAR only job tickets are kept, and
         * only with tgf.manage.job, each refused ticket getting its own rights message. All kept
         * specs are changed in one MakePublic call, which also runs when none were kept.
         */
        public void actionPerformed(ActionEvent pEvent) {
            Frame frame = BGUtilities.FrameForComponent((Component)pEvent.getSource());
            boolean makePubl = iMakePublic;
            this.setMakePublic(!makePubl);
            Vector tics2Affect = new Vector();
            int[] indexes = iTicketTable.getSelectedRows();
            for (int index : indexes) {
                String ticketSpec = iTicketSelectionModel1.getFullTicketNameAt(index);
                try {
                    if (!iHasUserAccessRight) {
                        if (TGFS_TTicket.JobFolderFromTicketName(ticketSpec) == null) {
                            throw new BG_EUARException(TGFS_TPilotPlugInTE.sUAR);
                        }
                        if (!BG_TPerm.UAR("tgf.manage.job")) {
                            throw new BG_EUARException("tgf.manage.job");
                        }
                    }
                    tics2Affect.add(ticketSpec);
                }
                catch (BG_EUARException uarEx) {
                    BG_EUARException.Msg(frame, uarEx);
                }
                catch (Exception e) {
                    String msg = e.getMessage();
                    if (msg == null) {
                        msg = e.toString();
                    }
                    if (makePubl) {
                        Msg.error(frame, "tgf.error.CouldNotMakeTicketPublic", msg, e);
                        continue;
                    }
                    Msg.error(frame, "tgf.error.CouldNotMakeTicketPrivate", msg, e);
                }
            }
            try {
                TGFS_TTicket.MakePublic(tics2Affect, makePubl);
            }
            catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg == null) {
                    msg = e.toString();
                }
                if (makePubl) {
                    Msg.error(frame, "tgf.error.CouldNotMakeTicketPublic", msg, e);
                } else {
                    Msg.error(frame, "tgf.error.CouldNotMakeTicketPrivate", msg, e);
                }
            }
        }
    }

    private class TicketTransferHandler
    extends BG_TTransferHandler {
        public TicketTransferHandler() {
        }

        public int getSourceActions(JComponent pComp) {
            // COPY_OR_MOVE | LINK
            return 1073741827;
        }

        /**
         * Packs the monitor's proxy for each selected row, in row order, into the transferable.
         */
        protected Transferable createTransferable(JComponent pComp) {
            int[] indexes = iTicketTable.getSelectedRows();
            List allTickets = new ArrayList();
            for (int i = 0; i < indexes.length; ++i) {
                String ticketName = iTicketSelectionModel1.getFullTicketNameAt(indexes[i]);
                TGFS_ITicketProxy ticketProxy = TGFS_TTicketMonitor.getRegisteredInstance(iMain.GetProxyProvider()).getTicketProxy(ticketName);
                allTickets.add(ticketProxy);
            }
            return new TGFS_TTicketTransferable(allTickets);
        }

        /**
         * Shows the task icon of the first dragged ticket, or no icon for an empty drag.
         */
        public Icon getVisualRepresentation(Transferable pT) {
            TGFS_TTicketTransferable transferable = (TGFS_TTicketTransferable)pT;
            if (!transferable.getTickets().isEmpty()) {
                return ((TGFS_ITicketProxy)transferable.getTickets().get(0)).getTask().getIcon();
            }
            return null;
        }
    }

    /**
     * Shows and edits one ticket's attributes; setTicket decides which fields may be edited and
     * yes saves them.
     */
    private class TicketPropertiesDialog
    extends BG_TOptionDialog {
        private boolean mTicketWasLocked;
        private AT_TTicket mTicket;
        private boolean mPersist = false;
        private TGFS_TTicketPropertiesPanel mContent;

        public TicketPropertiesDialog(Window pParent) {
            super(pParent);
            this.getYesButton().setVisible(true);
            this.getCancelButton().setVisible(true);
            this.mContent = new TGFS_TTicketPropertiesPanel();
            this.mContent.getTagsField().setTagsProvider(new TGFS_TTicketTagsProvider(TGFS_TTicketMonitor.getRegisteredInstance(iContext.GetProxyProvider())));
            this.setContent(this.mContent);
            this.pack();
            this.setMinimumSize(this.getSize());
            this.setLocationRelativeTo(null);
            this.getRootPane().requestFocusInWindow();
        }

        /**
         * Edits are allowed unless the ticket is a global default, locked with no owner, or locked
         * by another user while the current user is not an administrator. Tags and the public and
         * locked toggles also need a global ticket, so only the description can change on job
         * tickets. Example: a global ticket locked by the current user enables all four fields.
         * mPersist records whether yes will save.
         */
        public void setTicket(AT_TTicket pTicket) {
            this.setTitle(Loc.translate("tgf.title.TICKET_INFO", TGFS_TTicket.ShortTicketName((String)pTicket.Name())));
            this.mTicket = pTicket;
            this.mTicketWasLocked = pTicket.Locked();
            this.mContent.setTicket(pTicket);
            String name = pTicket.Name();
            String jobFolder = TGFS_TTicket.JobFolderFromTicketName((String)name);
            boolean isDefault = TGFS_TTicket.IsDefaultTicketName(name) && jobFolder == null;
            boolean isLocked = pTicket.Locked() && pTicket.LockedBy() == null;
            boolean isGlobal = jobFolder == null;
            boolean enabled = !(isDefault || isLocked) && (!(pTicket.Locked() && !BG_TPerm.IsAdministrator() && !UserInfo.Who().equals(pTicket.LockedBy())));
            this.mContent.getTagsField().setEnabled(isGlobal && enabled);
            this.mContent.getPublicToggle().setEnabled(isGlobal && enabled);
            this.mContent.getLockedToggle().setEnabled(isGlobal && enabled);
            this.mContent.getDescriptionArea().setEnabled(enabled);
            this.mPersist = enabled;
            this.pack();
        }

        @Override
        public void dispose() {
            // Disposes the properties panel together with the dialog.
            this.mContent.dispose();
            super.dispose();
        }

        @Override
        public void yes() {
            // Without mPersist yes just completes. Otherwise pending edits are committed, a ticket
            // locked when opened needs save-anyway confirmation, and the same rights check as
            // rename applies. A ticket locked during this edit gets the current user as owner
            // before the attributes are saved; any failure shows a message and keeps the dialog
            // open.
            if (this.mPersist && this.mTicket != null) {
                // The window-level commit runs before the lock prompt, while the panel's own
                // commit runs only once the user has agreed.
                BG_TSwingUtilities.commitWindow(this);
                if (this.mTicketWasLocked) {
                    int result = Msg.yesc(this, Loc.translate("tgf.message.OVERWRITE_LOCKED_TICKET", TGFS_TTicket.ShortTicketName((String)this.mTicket.Name())), Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("applications.caption.SAVE_ANYWAY"), null, true);
                    if (result != 0) {
                        return;
                    }
                }
                this.mContent.commit();
                try {
                    if (!iHasUserAccessRight) {
                        if (TGFS_TTicket.JobFolderFromTicketName(this.mTicket.Name()) == null) {
                            throw new BG_EUARException(TGFS_TPilotPlugInTE.sUAR);
                        }
                        if (!BG_TPerm.UAR("tgf.manage.job")) {
                            throw new BG_EUARException("tgf.manage.job");
                        }
                    }
                    if (this.mTicket.Locked() && !this.mTicketWasLocked) {
                        this.mTicket.SetLockedBy(UserInfo.Who());
                    }
                    TGFS_TTicket.SaveTicketAttributes(this.mTicket, this.mTicket.Name());
                    super.yes();
                }
                catch (BG_EUARException uarEx) {
                    BG_EUARException.Msg(this, uarEx);
                }
                catch (Exception e) {
                    String msg = e.getMessage();
                    if (msg == null) {
                        msg = e.toString();
                    }
                    Msg.error(this, "tgf.error.CouldNotSaveTicketAttributes", msg, e);
                }
            } else {
                super.yes();
            }
        }
    }

}
