/*
 * Builds and drives a Swing view of merge queues with three cards. The first card puts the queue
 * list beside a filtered table of queued images with a details pane. The second lists layout
 * proposals for one queue or for all queues, and the third edits a single proposal. User actions
 * and table or list events all lead to a few update methods, which check which card is visible;
 * remote work goes through the PL_TProxy fetched in init. Selecting a layout starts SwingWorkers
 * that fetch its press plates, then its previews and cut data, and each new selection cancels the
 * running ones. init must run before show, because build reads the context and template factory
 * that init sets up.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TMQSizeWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TMQWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TMQImageCutDataWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.fileinfo.def.FI_TData;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDataProvider;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDelegate;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBorderScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDimensionFormat;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBar;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarButton;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarLabel;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarActionButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTrackingHorizontalStrut;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.measure.BG_TUnitFormatSymbols;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_TPluginState;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues.editor.PL_TMQLayoutEditorCanvas;
import com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues.editor.PL_TMQLayoutEditorPanel;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Acts as a pilot plugin. The frame calls init once, show and hide as the view is switched, the
 * preference and state methods to save and restore it, and destroy at the end.
 */
public class PL_TMQPlugin extends PL_IPlugin implements PL_IMQIIF {
    static {
        // Runs once when the class loads, so these registrations happen before the constructor's
        // actions translate their names.
        Loc.addDatabase("mergequeues");
        Loc.addDatabase("icut");
    }
    /**
     * Shared by all instances and incremented in init, so each plugin instance in this process
     * gets a different suffix in its manual-merge identification: 0 for the first, 1 for the
     * second.
     */
    private static int sManualNesterIndex = 0;
    /**
     * Default preferred divider location of the main split pane, used when no saved splitter
     * position exists.
     */
    public static final int DEFAULT_DIVIDER_LOCATION = 200;
    /**
     * Default preferred size of the image details pane below the table, used until a saved size or
     * the pane's own size replaces it.
     */
    public static final int DEFAULT_IMAGE_DETAILS_SIZE = 200;
    private PL_TFrameContext iContext;
    private PL_TMQTemplateFactory iTemplateFactory;
    /**
     * Identification under which this instance registers with the manual merge service; if init
     * never sets it, destroy skips unregistering.
     */
    private String iManualNesterIdentification;
    private PL_TProxy iPLProxy;
    /**
     * Queue whose images the table shows. It is set by the queue selection handler and by
     * refreshAndSelect, and queue-update events from the event broker are compared against it.
     */
    private String iQueueName; 
    private PL_TMQImagesFilterProvider iFilterProvider;
    private SQL_TQueryBuilder iQueryBuilder;
    private BG_TPredicateDebouncer iPredicateDebouncer;
    /**
     * Tests single queue entries against a predicate in memory; ImagesFilterContext uses it to
     * decide whether a predicate is usable and to check entries in include.
     */
    private final BG_TPredicateEvaluator<MQ_TQEntryWrapper> iPredicateEvaluator;
    /**
     * Size of the image details pane remembered while the pane is hidden, so showing it again
     * restores that size.
     */
    private int iImageDetailsSize = DEFAULT_IMAGE_DETAILS_SIZE;
    /**
     * Last sort order chosen for the layouts list outside keep-together queues; it is restored
     * when the list leaves a keep-together queue, which forces order 2.
     */
    private int iLayoutsListSortOrder = 0;
    private JPanel iPanel;
    private JPanel iPressPlatesPanel;
    private JPanel iLayoutsPanel;
    private LayoutsPanelHeader iLayoutsPanelHeader;
    private JPanel iLayoutEditorPanel;
    private LayoutEditorPanelHeader iLayoutEditorPanelHeader;
    private PL_TMQLayoutEditorPanel iLayoutEditor;
    /**
     * Built lazily by getToolbarItems and reused, so the toolbar gets the same component instances
     * on every call.
     */
    private Object[] iToolbarItems;
    private PL_TMQQueueListModel iQueueListModel;
    private PL_TMQQueueList iQueueList;
    private BG_TScrollPane iScrollableQueueListPanel;
    private QueueActionPanel iQueueActionPanel;
    private PL_TMQImagesTable iImagesTable;
    private PL_TMQImagesTableModel iImagesTableModel;
    private ImageDetailsPanel iImageDetailsPanel;
    private PL_TScopeBar iScopeBar;
    private BG_TSearchField iSearchField;
    private BG_TSplitPane iSplitPane;
    private BG_TSplitPane iImagesSplitPane;
    /**
     * Switches iPanel between the cards ImagesPanel, LayoutsPanel and LayoutEditorPanel; the
     * update methods tell which card is active from the panels' visibility.
     */
    private CardLayout iCardLayout;
    private PL_TMQLayoutsList iLayoutsList;
    private PL_TMQLayoutDetailsPanel iLayoutDetailsPanel;
    private BG_TSplitPane iDetailsSplitPane;
    private JSlider iSlider;
    private JComponent iSliderToolbarItem;
    private JMenu iSortByMenu;
    private TogglePausedAction iTogglePausedAction;
    private LayoutsListTogglePauzeAction iLayoutsListTogglePauzeAction;
    private LayoutsListToggleAutoMergeAction iLayoutsListAutoMergeAction;
    private AddQueueAction iAddQueueAction;
    private EditQueueAction iEditQueueAction;
    private DeleteQueueAction iDeleteQueueAction;
    private DuplicateQueueAction iDuplicateQueueAction;
    private DisplayRejectedLayoutsAction iDisplayRejectedLayoutsAction;
    /**
     * Variant of the rejected-layouts action that is limited to the images selected in the table;
     * updateEnabledState sets its enabled state.
     */
    private DisplayRejectedLayoutsAction iDisplayRejectedLayoutsForImagesAction;
    private DisplayMergeQueuesAction iDisplayMergeQueuesAction;
    private DisplayLayoutEditorAction iDisplayLayoutEditorAction;
    private HoldImagesAction iHoldImagesAction;
    private ReleaseImagesAction iReleaseImagesAction;
    private ForceOutImagesAction iForceOutImagesAction;
    private DeleteImagesAction iDeleteImagesAction;
    private GoToFileAction iGoToFileAction;
    private FileInfoAction iFileInfoAction;
    private ExposeLayoutAction iForceOutLayoutAction;
    private ColumnsAction iColumnsAction;
    private RefreshAction iRefreshAction;
    /**
     * Frame-wide delete command fetched in init and returned for the delete menu item.
     */
    private BG_TCommandAction iDeleteAction;
    /**
     * Created on first request and then returned as the same list.
     */
    private ArrayList<String> iHiddenMenuItems;
    private QueueListDoubleClickHandler iQueueListDoubleClickHandler;
    private QueueListSelectionHandler iQueueListSelectionHandler;
    private ImagesListSelectionHandler iImagesListSelectionHandler;
    private ImagesTableModelHandler iImagesTableModelHandler;
    private SearchHandler iSearchHandler;
    private PreferenceHandler iPreferenceHandler;
    private CustomFieldsChangeHandler iCustomFieldsChangeHandler;
    /**
     * Token of the manual-merge session opened by RequestLayoutWorker. It is stopped and cleared
     * when returning to the queues view and in destroy.
     */
    private String mManualMergeToken;
    /**
     * Background workers for the selected layout, kept so updateLayoutsDetailsPanel can cancel
     * them before it starts new ones.
     */
    private PlatesFetcher mPlatesFetcher;
    private PreviewsFetcher mPreviewsFetcher;
    private CutDatasFetcher mCutDatasFetcher;
    /**
     * Added to the event broker listener in init and removed in destroy.
     */
    private EventBrokerHandler mEventBrokerHandler;
    /**
     * Creates every action up front, because build, which runs later from init, binds them into
     * menus, key maps and navigation bars. Actions that need a selection start disabled; the
     * selection handlers enable them.
     */
    public PL_TMQPlugin() {
        iTogglePausedAction = new TogglePausedAction();
        iLayoutsListTogglePauzeAction = new LayoutsListTogglePauzeAction();
        iLayoutsListAutoMergeAction = new LayoutsListToggleAutoMergeAction();
        iAddQueueAction = new AddQueueAction();
        iEditQueueAction = new EditQueueAction();
        iEditQueueAction.setEnabled(false);
        iDeleteQueueAction = new DeleteQueueAction();
        iDeleteQueueAction.setEnabled(false);
        iDuplicateQueueAction = new DuplicateQueueAction();
        iDuplicateQueueAction.setEnabled(false);
        iHoldImagesAction = new HoldImagesAction();
        iHoldImagesAction.setEnabled(false);
        iReleaseImagesAction = new ReleaseImagesAction();
        iReleaseImagesAction.setEnabled(false);
        iForceOutImagesAction = new ForceOutImagesAction();
        iForceOutImagesAction.setEnabled(false);
        iDeleteImagesAction = new DeleteImagesAction();
        iDeleteImagesAction.setEnabled(false);
        iGoToFileAction = new GoToFileAction();
        iGoToFileAction.setEnabled(false);
        iFileInfoAction = new FileInfoAction();
        iFileInfoAction.setEnabled(false);
        iForceOutLayoutAction = new ExposeLayoutAction();
        iForceOutLayoutAction.setEnabled(false);
        iDisplayMergeQueuesAction = new DisplayMergeQueuesAction();
        iDisplayRejectedLayoutsAction = new DisplayRejectedLayoutsAction(false);
        iDisplayRejectedLayoutsAction.setEnabled(false);
        iDisplayRejectedLayoutsForImagesAction = new DisplayRejectedLayoutsAction(true);
        iDisplayRejectedLayoutsAction.setEnabled(false);
        iDisplayLayoutEditorAction = new DisplayLayoutEditorAction();
        iColumnsAction = new ColumnsAction();
        iRefreshAction = new RefreshAction();
        // Taken from PL_TMQImagesFilter, the same class that supplies the SQL query builder in
        // build.
        iPredicateEvaluator = PL_TMQImagesFilter.getPredicateEvaluator();
    }
     
    /**
     * Wires the plugin to its frame. It stores the context, builds the components, connects the
     * filter provider to the scope bar, gets the PL proxy, registers a manual-merge identification
     * and subscribes to the event broker. Each remote step catches and prints its own exception,
     * so a failure there does not stop the rest of the setup.
     */
    @Override
    public void init(PL_IFrameContext inFrameContext) {
       // Only a PL_TFrameContext is stored; the rest of init uses its frame, job and proxy
       // provider.
       if (inFrameContext instanceof PL_TFrameContext) {
            iContext = (PL_TFrameContext) inFrameContext;
        }
        // The template factory must exist before build, which asks it for a template to seed the
        // layout editor's smart names model.
        iTemplateFactory = new PL_TMQTemplateFactory();
        iTemplateFactory.setResourceContainer(iContext.GetProxyProvider());
        build();
        // Starts with no queue and no predicate, so include rejects every entry until a queue is
        // selected and refreshImagesTable installs a real context.
        iImagesTable.setFilterContext(new ImagesFilterContext(null, null));
        iFilterProvider = new PL_TMQImagesFilterProvider();
        iFilterProvider.init(iContext);
        iScopeBar.setFilterProvider(iFilterProvider);
        iScopeBar.getPredicateEditor().setTemplates(iFilterProvider.getTemplates());
        // The delete menu item maps to the frame's own command action, not to one of this class's
        // delete actions.
        iDeleteAction = iContext.getFrame().getCommandAction("delete");
        // Attached after build, so the initial slider value set in build does not reach the
        // layouts list through this handler.
        iSlider.addChangeListener(new SliderChangeHandler());
        try {
            iPLProxy = iContext.GetProxyProvider().getResource(PL_TProxy.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Post-increment: the first instance gets index 0 and leaves the counter at 1.
            int index = sManualNesterIndex++;
            // Built from host name, user name and index; a host H and user U give Pilot-H-U-0 for
            // the first instance.
            iManualNesterIdentification = "Pilot-" + InetAddress.getLocalHost().getHostName() + "-" + System.getProperty("user.name") + "-" + index;
            // If a later session start fails, exposeLayout and RequestLayoutWorker register this
            // identification again before retrying.
            iPLProxy.ManMergeRegister(iManualNesterIdentification);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The queue list model and the layouts list reach the server through this same proxy.
        iQueueListModel.setPLProxy(iPLProxy);
        iLayoutsList.setPLProxy(iPLProxy);
        iLayoutDetailsPanel.init(iContext);
        mEventBrokerHandler = new EventBrokerHandler();
        try {
            // From here until destroy removes it, HandleEvent may receive proposal removals and
            // queue updates.
            BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shows this single part.
     */
    @Override
    public void show() {
        // A pending request left by another view on the frame's clipboard. With none, the view
        // simply refreshes; otherwise the request may select given queue entries.
        Hashtable<String, Object> request = (Hashtable<String, Object>) iContext.getClipboardElement("pendingRequest");
        // Resumes the table that hide suspended, before it is refreshed below.
        iImagesTable.setSuspended(false);
        if (request==null) {
            refresh();
        } else {
            refreshAndSelect(request);
        }
    }
    
    /**
     * Hides this single part.
     */
    @Override
    public void hide() {
        iImagesTable.setSuspended(true);
    }
    
    /**
     * Releases what init and build set up. Each field is checked for null and cleared after
     * disposal, so parts init never created are skipped. Listeners on the preference model, the
     * custom fields monitor and the event broker are removed here, because those singletons
     * outlive this plugin.
     */
    @Override
    public void destroy() {
        if (iTemplateFactory != null) {
            iTemplateFactory.dispose();
            iTemplateFactory = null;
        }
        if (iFilterProvider != null) {
            iFilterProvider.dispose();
            iFilterProvider = null;
        }
        try {
            // An open manual-merge session is stopped before the identification is unregistered.
            // If stopping fails, the error is printed and the token is cleared anyway, so
            // unregistering still happens.
            if (iManualNesterIdentification != null) {
                if (mManualMergeToken != null) {
                    try {
                        iPLProxy.ManMergeMQStop(iManualNesterIdentification, mManualMergeToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mManualMergeToken = null;
                }
                iPLProxy.ManMergeUnRegister(iManualNesterIdentification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (iQueueList != null) {
            if (iQueueListDoubleClickHandler != null) {
                iQueueList.removeMouseListener(iQueueListDoubleClickHandler);
                iQueueListDoubleClickHandler = null;
            }
            if (iQueueListSelectionHandler != null) {
                iQueueList.getSelectionModel().removeListSelectionListener(iQueueListSelectionHandler);
                iQueueListSelectionHandler = null;
            }
        }
        if (iQueueListModel != null) {
            iQueueListModel.dispose();
            iQueueListModel = null;
        }
        if (iPreferenceHandler != null) {
            PL_TPreferenceModel.getInstance().removePreferenceListener(iPreferenceHandler);
            iPreferenceHandler = null;
        }
        if (iCustomFieldsChangeHandler != null) {
            PL_TMQCustomFieldsMonitor.getInstance().removePropertyChangeListener(iCustomFieldsChangeHandler);
            iCustomFieldsChangeHandler = null;
        }
        if (iImagesTable != null) {
            if (iImagesListSelectionHandler != null) {
                iImagesTable.getSelectionModel().removeListSelectionListener(iImagesListSelectionHandler);
                iImagesListSelectionHandler = null;
            }
            if (iImagesTableModelHandler != null) {
                // Removed from the model before the table is disposed, so the handler no longer
                // calls back into this plugin.
                iImagesTable.getModel().removeTableModelListener(iImagesTableModelHandler);
                iImagesTableModelHandler = null;
            }
            iImagesTable.dispose();
            iImagesTable = null;
        }
        if (iImagesTableModel != null) {
            iImagesTableModel.dispose();
            iImagesTableModel = null;
        }
        if (iLayoutsList != null) {
            iLayoutsList.dispose();
            iLayoutsList = null;
        }
        try {
            // Runs even if adding the listener failed in init; any exception is only printed.
            BG_TEBListener.GetInstance().RemoveEBListener(mEventBrokerHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a menu item ID to an Action object realizing the behavior represented by the menu item.
     * @param inId the menu item ID.
     * @return an Action object or null if no Action object exists for this menu item.
     */
    @Override
    public Action GetActionForMenuItem(String inId) {
        // Compares with equals on inId, so a null ID throws; unknown IDs fall through to null.
        if (inId.equals("new")) {
            return iAddQueueAction;
        } else if (inId.equals("open")) {
            return iEditQueueAction;
        } else if (inId.equals("delete")) {
            return iDeleteAction;
        } else if (inId.equals("columns")) {
            return iColumnsAction;
        } else if (inId.equals("refresh")) {
            return iRefreshAction;
        } else if (inId.equals("find")) {
            // Find, search and the search-criteria toggle belong to the scope bar, which keeps
            // them in step with its own editors.
            return iScopeBar.getFindAction();
        } else if (inId.equals("search")) {
            return iScopeBar.getSearchAction();
        } else if (inId.equals("viewsearchcriteria")) {
            return iScopeBar.getToggleSearchCriteriaAction();
        } else if (inId.equals("properties")) {
            return iFileInfoAction;
        }
        return null;
    }

    /**
     * Returns a list of menu IDs that should not be shown when this part is activated.
     * @return an ArrayList of menu IDs.
     */
    @Override
    public ArrayList<String> GetHiddenMenuItems() {
        // Created on first call; later calls get the same list, whose only entry is viewtasks
        // unless a caller changes it.
        if (iHiddenMenuItems == null) {
            iHiddenMenuItems = new ArrayList<String>();
            iHiddenMenuItems.add("viewtasks");
        }
        return iHiddenMenuItems;
    }

    /**
     * Returns an array of objects that should be used to build a toolbar.
     * @return a array with all toolbar items.
     */
    @Override
    public Object[] getToolbarItems() {
        if (iToolbarItems == null) {
            ArrayList<Object> items = new ArrayList<Object>();
            if (BG_TSystem.MAC_OS_X) {
                items.add(new BG_TTrackingHorizontalStrut(iScrollableQueueListPanel, 0));
            }
            items.add(new BG_TActionAdapter(
                iHoldImagesAction,
                Loc.translate("mergequeues.tbi.HOLD"),
                BG_TImageIcon.LoadImageFor("tool_hold"),
                Loc.translate("mergequeues.tbi.HOLD")));
            items.add(new BG_TActionAdapter(
                iReleaseImagesAction,
                Loc.translate("mergequeues.tbi.RELEASE"),
                BG_TImageIcon.LoadImageFor("tool_release"),
                Loc.translate("mergequeues.tbi.RELEASE")));
            // The force-out button appears only when BG_TPerm.FlexInfo reports aeautomerging;
            // build applies the same test to the table's popup menu.
            if (BG_TPerm.FlexInfo("aeautomerging")) {
                items.add(new BG_TActionAdapter(
                    iForceOutImagesAction,
                    Loc.translate("mergequeues.tbi.FORCE_OUT"),
                    BG_TImageIcon.LoadImageFor("tool_forceout"),
                    Loc.translate("mergequeues.tbi.FORCE_OUT")));
            }
            items.add(new BG_TActionAdapter(
                iDeleteImagesAction,
                Loc.translate("pl.but.DEL"),
                BG_TImageIcon.LoadImageFor("delete_button"),
                Loc.translate("pl.but.DEL")));
            items.add(new BG_TActionAdapter(
                iFileInfoAction,
                Loc.translate("tgf.toolbar.info"),
                BG_TImageIcon.LoadImageFor("f_info"),
                Loc.translate("tgf.toolbar.info")));
            // Glue pushes the zoom slider and the search field to the far end of the toolbar; the
            // slider item is hidden except in the layouts card.
            items.add(Box.createHorizontalGlue());
            items.add(iSliderToolbarItem);
            items.add(iSearchField);
            // Converted once to an array; later calls return the cached array.
            iToolbarItems = new Object[items.size()];
            items.toArray(iToolbarItems);
        }
        return iToolbarItems;
    }
    
    /**
     * Returns the panel that should be shown in the mainframe.
     * @return the panel that should be shown in the mainframe.
     */
    @Override
    public JPanel getPanel() {
        return iPanel;
    }

    /**
     * Sets user preferences for this single part.
     * @param inPreferences an object that store user preferences. Always a hashtable for PL_TMQPlugin.
     */
    @Override
    public void SetUserPreferences(Object inPreferences) {
        // Passes display mode true, so saved preferences that name the layouts view and a queue
        // that can still be selected reopen that view.
        setUserPreferencesPrivate(inPreferences, true);
    }

    /**
     * Create a new object that can be used to restore the current configuration. 
     * @return an object with the current configuration. Always a hashtable for PL_TMQPlugin.
     */
    @Override
    public Object GetUserPreferences() {
        // Collects the values that setUserPreferencesPrivate reads back, under the same keys.
        Hashtable<String, Object> state = new Hashtable<String, Object>(2);
        Object imagesTableSettings = iImagesTable.getPreferences();
        if (imagesTableSettings != null) {
            state.put("ImagesTableSettings", imagesTableSettings);
        }
        state.put("SplitterPosition", iSplitPane.getPreferredDividerLocation());
        state.put("ViewDetailsPanel", isDetailsPanelVisible());
        // While the details pane is hidden its current size is not usable, so the size remembered
        // when it was hidden is saved instead.
        state.put("ImageDetailsSize", isDetailsPanelVisible() ? iImagesSplitPane.getPreferredBottomComponentSize() : iImageDetailsSize);
        String[] favoriteAttributes = iScopeBar.getPredicateEditor().getFavorites();
        if (favoriteAttributes != null) {
            // Stored as a Vector because setUserPreferencesPrivate casts the value back to
            // Vector<String>.
            state.put("FavoriteFilterAttributes", new Vector<String>(Arrays.asList(favoriteAttributes)));
        }
        String queueName = iQueueList.getSelectedQueueName();
        if (queueName != null) {
            state.put("SelectedQueueName", queueName);
        }
        // The layouts card and the editor card are both saved as Layouts, so on restore the
        // layouts card is shown, not the editor.
        if (iLayoutsPanel.isVisible() || iLayoutEditorPanel.isVisible()) {
            state.put("ViewMode", "Layouts");
        } else {
            state.put("ViewMode", "PressPlates");
        }
        state.put("LayoutsGroupPolicy", iLayoutsList.getGroupPolicy());
        state.put("OrganizeByLayouts", iLayoutsList.isOrganizeByLayout());
        Dimension previewSize = iLayoutsList.getPreviewSize();
        // Only the width is read back on restore; the height then follows from the slider as three
        // quarters of the width.
        state.put("PreviewSizeWidth", previewSize.width);
        state.put("PreviewSizeHeight", previewSize.height);
        return state;
    }
    
    /**
     * Gets the current state of the plugin.
     * @return the current state of this plugin.
     */
    @Override
    public PL_TPluginState getState() {
        // Volatile state holds a layouts context only while the layouts card shows. That context
        // has the queue name and, when the view was opened for selected images, those images;
        // setState uses it to reopen the same view.
        Hashtable<String, Object> volatileState = new Hashtable<String, Object>();
        if (iLayoutsPanel.isVisible()) {
            Hashtable<String, Object> layoutsContext = new Hashtable<String, Object>();
            if (iLayoutsList.getPressPlates() != null) {
                layoutsContext.put("Images", iLayoutsList.getPressPlates());
            }
            layoutsContext.put("MergeQueueName", iLayoutsList.getMergeQueueName());
            volatileState.put("DisplayedLayoutsContext", layoutsContext);
        }
        return new PL_TPluginState(GetUserPreferences(), volatileState);
    }
    
    /**
     * Restores the state of this plugin to the given state.
     * @param inState the state to restore.
     */
    @Override
    public void setState(PL_TPluginState inState) {
        // Restore the general user preferences.
        setUserPreferencesPrivate(inState.GetUserPreferences(), (inState.GetVolatileState() == null));
        // When a volatile state exists, display mode was passed as false above, so the layouts
        // context below, not the saved view mode, decides which card is shown.
        Hashtable<String, Object> volatileState = inState.GetVolatileState()!= null ? (Hashtable<String, Object>) inState.GetVolatileState() : null;
        if (volatileState != null) {
            Hashtable<String, Object> layoutsContext = (Hashtable<String, Object>) volatileState.get("DisplayedLayoutsContext");
            if (layoutsContext != null) {
                String queueName = (String) layoutsContext.get("MergeQueueName");
                Vector<MQ_TQEntryWrapper> pressPlates = (Vector<MQ_TQEntryWrapper>) layoutsContext.get("Images");
                // True only when the context names a non-empty set of images, meaning the view was
                // opened from selected table rows and focus should later return to the table.
                boolean initOnlyWithPressPlates = ((pressPlates != null) && (!pressPlates.isEmpty())) ? true : false;
                // Reloads layouts only when something differs from the screen: the layouts card is
                // hidden, the queue differs, or the image sets differ. The third test treats two
                // null sets as equal and otherwise compares with equals, so an unchanged view is
                // left as it is.
                if (!iLayoutsPanel.isVisible() 
                    || !queueName.equals(iLayoutsList.getMergeQueueName())
                    || ((pressPlates!=null || iLayoutsList.getPressPlates()!=null) && (pressPlates==null || !pressPlates.equals(iLayoutsList.getPressPlates())))) 
                {
                    try {
                        Vector<Hashtable<String, Object>> layouts;
                        // The sentinel name asks for proposals across all queues; any other name
                        // asks for that queue's proposals.
                        if ("@@ALL_MERGE_QUEUES@@".equals(queueName)) {
                            layouts = iPLProxy.getMPProposals();
                        } else {
                            layouts = iPLProxy.getMPProposals(queueName, null);
                        }
                        // Chooses where focus goes when the user later returns to the queues view.
                        if (initOnlyWithPressPlates) {
                            iDisplayMergeQueuesAction.setDefaultFocusedComponent(iImagesTable);
                        } else {
                            iDisplayMergeQueuesAction.setDefaultFocusedComponent(iQueueList);
                        }
                        displayLayouts(queueName, pressPlates, layouts);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Display images panel.
                if (iLayoutsPanel.isVisible()) {
                    // A volatile state without a layouts context means the queues view was active,
                    // so the layouts card is left.
                    displayPressPlates();
                }
            }
        }
    }
    
    /**
     * Returns the search handler for this single part.
     * @return search handler for this single part.
     */
    @Override
    public PL_ISearchHandler getSearchHandler() {
        return iSearchHandler;
    }

    /**
     * Creates every component and its wiring once; it reads iContext and iTemplateFactory, so init
     * must set those first. Handlers for the queue list and images table are created here but
     * attached only in refresh, which detaches and reattaches them around each reload.
     */
    private void build() {
        iQueueListModel = new PL_TMQQueueListModel();
        iQueueList = new PL_TMQQueueList(iQueueListModel);
        iQueueList.setOpaque(!BG_TSystem.MAC_OS_X);
        // F5 refreshes from the queue list in the same way as from the images table.
        iQueueList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
        iQueueList.getActionMap().put("refresh", iRefreshAction);
        // The rejected-layouts accelerator, down with the platform modifier, opens the layouts
        // card from the queue list.
        iQueueList.getInputMap().put((KeyStroke) iDisplayRejectedLayoutsAction.getValue(Action.ACCELERATOR_KEY), "displayRejectedLayouts");
        iQueueList.getActionMap().put("displayRejectedLayouts", iDisplayRejectedLayoutsAction);
        // Binds delete in the action map only; no keystroke is added for it here.
        iQueueList.getActionMap().put("delete", iDeleteQueueAction);
        iQueueList.setComponentPopupMenu(new QueueActionPopupMenu());
        BG_TScrollablePanel scrollablePanel = new BG_TScrollablePanel();
        scrollablePanel.setOpaque(!BG_TSystem.MAC_OS_X);
        scrollablePanel.setLayout(new BorderLayout());
        scrollablePanel.setBackground(UIManager.getColor("Table.background"));
        scrollablePanel.add(iQueueList, BorderLayout.CENTER);
        iScrollableQueueListPanel = new BG_TBottomBorderScrollPane(scrollablePanel);
        iScrollableQueueListPanel.getViewport().setOpaque(!BG_TSystem.MAC_OS_X);
        iScrollableQueueListPanel.setBorder(BorderFactory.createEmptyBorder());
        iScrollableQueueListPanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        iQueueActionPanel = new QueueActionPanel();
        JPanel queuesPanel = new JPanel();
        queuesPanel.setLayout(new BorderLayout());
        queuesPanel.setBackground(UIManager.getColor("Table.background"));
        queuesPanel.add(iScrollableQueueListPanel, BorderLayout.CENTER);
        queuesPanel.add(iQueueActionPanel, BorderLayout.SOUTH);
        if (!BG_TSystem.MAC_OS_X) {
            queuesPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.RIGHT));
        }
        // The query builder and the predicate debouncer form the filter path: scope bar predicate
        // changes go to the debouncer, and its predicate property change calls refreshImagesTable.
        iQueryBuilder = PL_TMQImagesFilter.getQueryBuilder();
        iPredicateDebouncer = new BG_TPredicateDebouncer();
        iPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());
        iSearchField = new BG_TSearchField();
        iScopeBar = createScopeBar(iSearchField);
        iScopeBar.setVisible(false);
        iSearchHandler = new SearchHandler(iScopeBar);
        iQueueListSelectionHandler = new QueueListSelectionHandler();
        iQueueListDoubleClickHandler = new QueueListDoubleClickHandler();
        iImagesListSelectionHandler = new ImagesListSelectionHandler();
        iImagesTableModelHandler = new ImagesTableModelHandler();
        // Kept inactive until the first refresh, so model events during construction do not run
        // the update methods before everything exists.
        iImagesTableModelHandler.setActive(false);
        iImagesTableModel = new PL_TMQImagesTableModel(iContext.GetProxyProvider());
        iImagesTable = new PL_TMQImagesTable(iImagesTableModel);
        iImagesTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
        iImagesTable.getActionMap().put("refresh", iRefreshAction);
        iImagesTable.getActionMap().put("delete", iDeleteImagesAction);
        // Moves the table behind the handler in the model's listener list, fixing the order in
        // which the two are notified of each change.
        iImagesTable.getModel().removeTableModelListener(iImagesTable);
        iImagesTable.getModel().addTableModelListener(iImagesTableModelHandler);
        iImagesTable.getModel().addTableModelListener(iImagesTable);
        JPopupMenu imagesTablePopupMenu = new JPopupMenu();
        imagesTablePopupMenu.add(iHoldImagesAction);
        imagesTablePopupMenu.add(iReleaseImagesAction);
        // Same permission test as the toolbar's force-out button; the separator is added only
        // together with that item.
        if (BG_TPerm.FlexInfo("aeautomerging")) {
            imagesTablePopupMenu.add(iForceOutImagesAction);
            imagesTablePopupMenu.addSeparator();
        }
        imagesTablePopupMenu.add(iDeleteImagesAction);
        imagesTablePopupMenu.addSeparator();
        imagesTablePopupMenu.add(iGoToFileAction);
        imagesTablePopupMenu.add(iFileInfoAction);
        iImagesTable.setComponentPopupMenu(imagesTablePopupMenu);
        iImagesTable.setResolutionFormat(createResolutionFormat());
        iImagesTable.setDistanceFormat(createDistanceFormat());
        BG_TScrollPane scrollPane = new BG_TScrollPane(iImagesTable);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        iImageDetailsPanel = new ImageDetailsPanel();
        iImageDetailsPanel.setResolutionFormat(createResolutionFormat());
        iImageDetailsPanel.setDimensionFormat(createDimensionFormat());
        iImagesSplitPane = new BG_TSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, iImageDetailsPanel);
        // A resize weight of 1.0 gives all extra height to the table, so the details pane keeps
        // its size when the window grows.
        iImagesSplitPane.setResizeWeight(1.0d);
        iImagesSplitPane.setContinuousLayout(true);
        iImagesSplitPane.setPreserveDividerLocation(true);
        iImagesSplitPane.setBorder(BorderFactory.createEmptyBorder());
        // The zero-width divider UI is the default; the branches below replace or keep it
        // depending on the platform look.
        iImagesSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
        if (BG_TSystem.MAC_OS_X) {
            iImagesSplitPane.setUI(new BG_TGradientSplitPaneUI());
            iImagesSplitPane.setBorder(BorderFactory.createEmptyBorder());
        } else if (BG_TSystem.useWindows7LookAndFeel()) {
            iImagesSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
            iImagesSplitPane.setBorder(BorderFactory.createEmptyBorder());
            iImageDetailsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.TOP));
        } else {
            iImagesSplitPane.setBorder(null);
        }
        iImagesSplitPane.setPreferredBottomComponentSize(DEFAULT_IMAGE_DETAILS_SIZE);
        iLayoutsPanelHeader = new LayoutsPanelHeader();
        iLayoutsPanelHeader.setTitlePopupMenu(new LayoutsListTitlePopupMenu());
        iLayoutsList = new PL_TMQLayoutsList();
        iLayoutsList.setDimensionFormat(createDimensionFormat());
        JMenu arrangeByMenu = new JMenu(Loc.translate("mergequeues.mi.ARRANGE_BY"));
        // The arrange-by and sort-by items use actions from the layouts list's own action map, so
        // checking an item changes the list directly.
        arrangeByMenu.add(new JCheckBoxMenuItem(iLayoutsList.getActionMap().get("groupByDevices")));
        arrangeByMenu.add(new JCheckBoxMenuItem(iLayoutsList.getActionMap().get("groupBySizes")));
        arrangeByMenu.addSeparator();
        arrangeByMenu.add(new JCheckBoxMenuItem(iLayoutsList.getActionMap().get("groupByNone")));
        // Kept in a field because updateLayoutsListSortOrder disables the whole menu for
        // keep-together queues.
        iSortByMenu = new JMenu(Loc.translate("mergequeues.mi.SORT_BY"));
        iSortByMenu.add(new JCheckBoxMenuItem(iLayoutsList.getActionMap().get("sortByWaste")));
        iSortByMenu.add(new JCheckBoxMenuItem(iLayoutsList.getActionMap().get("sortByDueDate")));
        JPopupMenu layoutsListPopupMenu = new JPopupMenu();
        layoutsListPopupMenu.add(iForceOutLayoutAction);
        layoutsListPopupMenu.addSeparator();
        layoutsListPopupMenu.add(arrangeByMenu);
        layoutsListPopupMenu.add(iSortByMenu);
        layoutsListPopupMenu.addSeparator();
        layoutsListPopupMenu.add(new JCheckBoxMenuItem(iLayoutsList.getActionMap().get("organizeByLayout")));
        iLayoutsList.setComponentPopupMenu(layoutsListPopupMenu);
        JScrollPane scrollPane2 = new JScrollPane(iLayoutsList);
        scrollPane2.setBorder(null);
        iLayoutDetailsPanel = new PL_TMQLayoutDetailsPanel();
        iLayoutDetailsPanel.setDimensionFormat(createDimensionFormat());
        iLayoutDetailsPanel.setResolutionFormat(createResolutionFormat());
        if (!BG_TSystem.MAC_OS_X) {
            iLayoutDetailsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.LEFT));
        }
        JScrollPane scrollPane3 = new JScrollPane(iLayoutDetailsPanel);
        scrollPane3.setBorder(new EmptyBorder(0, 0, 0, 0));
        iDetailsSplitPane = new BG_TSplitPane();
        iDetailsSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
        // Extra width goes to the layouts list on the left; the details panel keeps its width.
        iDetailsSplitPane.setResizeWeight(1.0d);
        iDetailsSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        iDetailsSplitPane.setLeftComponent(scrollPane2);
        iDetailsSplitPane.setRightComponent(scrollPane3);
        iSplitPane = new BG_TSplitPane(JSplitPane.HORIZONTAL_SPLIT, queuesPanel, iImagesSplitPane);
        iSplitPane.setContinuousLayout(true);
        iSplitPane.setPreserveDividerLocation(true);
        iSplitPane.setBorder(BorderFactory.createEmptyBorder());
        iSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
        iSplitPane.setPreferredDividerLocation(DEFAULT_DIVIDER_LOCATION);
        iLayoutEditorPanelHeader = new LayoutEditorPanelHeader();
        // The layout editor needs a smart names model, seeded from a template made by the factory
        // that init created.
        T_TName templateName = iTemplateFactory.createTemplate();
        SN_TModel smartNamesModel = new SN_TModel(templateName);
        iLayoutEditor = new PL_TMQLayoutEditorPanel(smartNamesModel, iContext);
        iLayoutEditor.setLengthFormat(createLengthFormat());
        iLayoutEditor.setDimensionFormat(createDimensionFormat());
        iLayoutEditor.setResolutionFormat(createResolutionFormat());
        JPopupMenu layoutEditorPopupMenu = new JPopupMenu();
        layoutEditorPopupMenu.add(iLayoutEditor.getRotateAction());
        layoutEditorPopupMenu.add(iLayoutEditor.getSwapAction());
        layoutEditorPopupMenu.add(iLayoutEditor.getRemoveAction());
        layoutEditorPopupMenu.addSeparator();
        layoutEditorPopupMenu.add(iLayoutEditor.getGoToFileAction());
        layoutEditorPopupMenu.add(iLayoutEditor.getFileInfoAction());
        layoutEditorPopupMenu.add(iLayoutEditor.getViewPressPlateAction());
        layoutEditorPopupMenu.addSeparator();
        layoutEditorPopupMenu.add(new ExposeCustomLayoutAction());
        iLayoutEditor.setComponentPopupMenu(layoutEditorPopupMenu);
        // Preview widths range from 80 to 400 and start at the maximum; SliderChangeHandler turns
        // these into heights of 60 to 300.
        iSlider = new Slider(80, 400);
        iSlider.setValue(400);
        // On Mac OS X the slider is wrapped in a labelled toolbar container; elsewhere the slider
        // itself is the toolbar item.
        if (BG_TSystem.MAC_OS_X) {
            BG_TToolbarItemContainer sliderContainer = new BG_TToolbarItemContainer(iSlider);
            sliderContainer.setText(Loc.translate("mergequeues.tbi.ZOOM"));
            iSliderToolbarItem = sliderContainer;
        } else {
            iSliderToolbarItem = iSlider;
        }
        // Hidden until displayLayouts shows it, since it only resizes the layouts list previews.
        iSliderToolbarItem.setVisible(false);
        iPressPlatesPanel = new JPanel();
        iPressPlatesPanel.setLayout(new BorderLayout());
        iPressPlatesPanel.add(iScopeBar, BorderLayout.NORTH);
        iPressPlatesPanel.add(iSplitPane, BorderLayout.CENTER);
        iLayoutsPanel = new JPanel();
        iLayoutsPanel.setLayout(new BorderLayout());
        iLayoutsPanel.add(iLayoutsPanelHeader, BorderLayout.NORTH);
        iLayoutsPanel.add(iDetailsSplitPane, BorderLayout.CENTER);
        // WHEN_IN_FOCUSED_WINDOW bindings make the up and down accelerators work for the whole
        // focused window: up returns to the queues, down opens the editor.
        iLayoutsPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put((KeyStroke) iDisplayMergeQueuesAction.getValue(Action.ACCELERATOR_KEY), "displayMergeQueues");
        iLayoutsPanel.getActionMap().put("displayMergeQueues", iDisplayMergeQueuesAction);
        iLayoutsPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put((KeyStroke) iDisplayLayoutEditorAction.getValue(Action.ACCELERATOR_KEY), "displayLayoutEditor");
        iLayoutsPanel.getActionMap().put("displayLayoutEditor", iDisplayLayoutEditorAction);
        iLayoutEditorPanel = new JPanel();
        iLayoutEditorPanel.setLayout(new BorderLayout());
        iLayoutEditorPanel.add(iLayoutEditorPanelHeader, BorderLayout.NORTH);
        iLayoutEditorPanel.add(iLayoutEditor, BorderLayout.CENTER);
        // The editor card's up keystroke uses the same modifier as the other accelerators, giving
        // a path from queues to layouts to editor and back with down and up.
        KeyStroke previousKeyStroke;
        if (BG_TSystem.MAC_OS_X) {
            previousKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        } else {
            previousKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK);
        }
        iLayoutEditorPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(previousKeyStroke, "displayRejectedLayouts");
        // The key name is reused here, but it is bound to DisplayLayoutsAction, which returns to
        // the layouts card.
        iLayoutEditorPanel.getActionMap().put("displayRejectedLayouts", new DisplayLayoutsAction());
        iCardLayout = new CardLayout();
        iPanel = new JPanel();
        iPanel.setLayout(iCardLayout);
        // CardLayout shows the first card added, so the images panel is visible until a display
        // method switches cards.
        iPanel.add(iPressPlatesPanel, "ImagesPanel");
        iPanel.add(iLayoutsPanel, "LayoutsPanel");
        iPanel.add(iLayoutEditorPanel, "LayoutEditorPanel");
        iPreferenceHandler = new PreferenceHandler();
        iCustomFieldsChangeHandler = new CustomFieldsChangeHandler();
        iQueueListModel.addListDataListener(new QueueListModelHandler());
        iLayoutsList.addListSelectionListener(new LayoutsListSelectionHandler());
        iLayoutsList.getModel().addListDataListener(new LayoutsListDataHandler());
        iLayoutsList.addMouseListener(new LayoutDoubleClickHandler());
        // Both singleton subscriptions are undone in destroy.
        PL_TPreferenceModel.getInstance().addPreferenceListener(iPreferenceHandler);
        PL_TMQCustomFieldsMonitor.getInstance().addPropertyChangeListener(iCustomFieldsChangeHandler);
        // Selection changes in the editor canvas only update the status text.
        iLayoutEditor.getCanvas().addSelectionChangeListener(new LayoutEditorSelectionChangeHandler());
    }
    
    /**
     * Builds the scope bar around the shared search field. The scope editor gets six column names
     * from PL_TProxy and six translated headers, paired by position. The default predicate is an
     * AND holding one string comparison on the first of those columns. Predicate changes go to
     * PredicateChangeHandler, which passes them to the debouncer.
     */
    private PL_TScopeBar createScopeBar(BG_TSearchField inSearchField) {
        BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
        BG_TScopeEditor scopeEditor = new BG_TScopeEditor(
            new String[] {
                PL_TProxy.MQImgsColumnName((short) 12),
                PL_TProxy.MQImgsColumnName((short) 8),
                PL_TProxy.MQImgsColumnName((short) 6),
                PL_TProxy.MQImgsColumnName((short) 10),
                PL_TProxy.MQImgsColumnName((short) 24),
                PL_TProxy.MQImgsColumnName((short) 33)
            },
            new String[] {
                Loc.translate("mergequeues.header.FILE_NAME"),
                Loc.translate("mergequeues.header.CUSTOMER_NAME"),
                Loc.translate("mergequeues.header.JOB_DESCRIPTION"),
                Loc.translate("mergequeues.header.INK"),
                Loc.translate("mergequeues.header.IMAGING_TECHNOLOGY"),
                Loc.translate("mergequeues.header.LABEL")
            });
        scopeEditor.setSearchField(inSearchField);
        BG_TCompoundPredicate predicate = new BG_TCompoundPredicate(
            BG_TCompoundPredicate.Operator.AND,
            new BG_IPredicate[] { new BG_TComparisonPredicate(PL_TProxy.MQImgsColumnName((short) 12), new BG_TStringRule()) });
        PL_TScopeBar scopeBar = new PL_TScopeBar();
        scopeBar.setScopeEditor(scopeEditor);
        scopeBar.setPredicateEditor(predicateEditor);
        scopeBar.setSearchField(inSearchField);
        scopeBar.setDefaultPredicate(predicate);
        scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
        return scopeBar;
    }
    
    /**
     * Reloads the queue list and then the images table with the handlers detached. This keeps
     * rebuilding the list and restoring its selection from causing a second table reload or early
     * status updates. The finally block reattaches them even if a reload throws, and removing each
     * handler before adding it means none is registered twice. The first call is also where these
     * handlers are first attached.
     */
    private void refresh() {
        iQueueList.getSelectionModel().removeListSelectionListener(iQueueListSelectionHandler);
        iQueueList.removeMouseListener(iQueueListDoubleClickHandler);
        iImagesTable.getSelectionModel().removeListSelectionListener(iImagesListSelectionHandler);
        iImagesTableModelHandler.setActive(false);
        try {
            // Refresh the list of available MergeQueues.
            refreshQueueNamesList();
            // Refresh the MergeQueue images table.
            refreshImagesTable();
        } finally {
            iQueueList.addMouseListener(iQueueListDoubleClickHandler);
            iQueueList.getSelectionModel().addListSelectionListener(iQueueListSelectionHandler);
            iImagesTable.getSelectionModel().addListSelectionListener(iImagesListSelectionHandler);
            iImagesTableModelHandler.setActive(true);
        }
    }

    /**
     * Remembers the selected queue by name so it can be reselected after the list is rebuilt, then
     * renames the three toggle actions to match the new state.
     */
    private void refreshQueueNamesList() {
        String queueName = iQueueList.getSelectedQueueName();
        iQueueList.refresh();
        if (queueName != null) {
            iQueueList.setSelectedQueueName(queueName);
        }
        iTogglePausedAction.update();
        iLayoutsListTogglePauzeAction.update();
        iLayoutsListAutoMergeAction.update();
    }
    
    /**
     * Builds a fresh filter context from the current queue name and scope bar predicate, then
     * reloads the table; a null queue name makes include match nothing.
     */
    private void refreshImagesTable() {
        ImagesFilterContext filterContext;
        filterContext = new ImagesFilterContext(iQueueName, iScopeBar.getPredicate());
        iImagesTable.setFilterContext(filterContext);
        iImagesTable.refresh();
    }

    /**
     * Handles a pending request from another view. Only a request with Action SelectQueueEntries
     * and a QueueName selects entries; anything else falls back to refresh. When it applies, the
     * queue is selected with the handlers detached, the table is reloaded, and then the rows with
     * the given QueueIds are selected.
     */
    private void refreshAndSelect(Hashtable<String, Object> inRequest) {
        if (inRequest == null ) {
            refresh();
            return;
        }
        // The images card is shown even when the request then turns out not to select entries.
        displayPressPlates();
        if (!("SelectQueueEntries".equals(inRequest.get("Action")))) {
            refresh();
            return;
        }
        // Select the requested entries of the given MergeQueue.
        String queueName = (String) inRequest.get("QueueName");
        if (queueName == null) {
            refresh();
            return;
        }
        // Deferred so that focus moves after the card switch and reload below have been processed.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                iImagesTable.requestFocusInWindow();
            }
        });
        iImagesTable.getSelectionModel().clearSelection();
        // Temporarily unregister the listeners.
        iQueueList.getSelectionModel().removeListSelectionListener(iQueueListSelectionHandler);
        iQueueList.removeMouseListener(iQueueListDoubleClickHandler);
        iImagesTable.getSelectionModel().removeListSelectionListener(iImagesListSelectionHandler);
        iImagesTableModelHandler.setActive(false);
        // Refresh the MergeQueue names list.
        refreshQueueNamesList();
        // Select the MergeQueue in the queue names list.
        iQueueList.setSelectedQueueName(queueName);            
        // Set directly, since the detached selection handler would normally do this.
        iQueueName = queueName;
        // Re-register the listeners.
        iQueueList.getSelectionModel().addListSelectionListener(iQueueListSelectionHandler);
        iQueueList.addMouseListener(iQueueListDoubleClickHandler);
        iImagesTable.getSelectionModel().addListSelectionListener(iImagesListSelectionHandler);
        iImagesTableModelHandler.setActive(true);
        // Now refresh the images table with the new filter context.
        List<String> ids = (List<String>) inRequest.get("QueueIds");
        // Selection must follow the reload, because rows are matched by their unique IDs in the
        // freshly loaded table.
        refreshImagesTable();
        if (ids != null && !ids.isEmpty()) {
            BG_TScrollableTableUtilities.selectRowsForUniqueIDs(iImagesTable, ids);
        }
    }
    
    /**
     * Starts from defaults and overrides each value whose key is present; an argument that is not
     * a Hashtable, null included, resets everything to defaults. Layout list settings are applied
     * as they are read, the rest after all keys are read. With inDisplayMode true and a saved
     * Layouts view, the layouts card opens only if the saved queue ended up selected.
     */
    private void setUserPreferencesPrivate(Object inPreferences, boolean inDisplayMode) {
        Hashtable<String, Object> userPreferences = null;
        Object imagesTableSettings = null;
        int splitterPosition = DEFAULT_DIVIDER_LOCATION;
        boolean viewDetailsPanel = true;
        int imageDetailsSize = DEFAULT_IMAGE_DETAILS_SIZE;
        Vector<String> favoriteAttributes = null;
        String queueName = null;
        String viewMode = "PressPlates";
        if (inPreferences instanceof Hashtable<?, ?>) {
            userPreferences = (Hashtable<String, Object>) inPreferences;
            if (userPreferences.containsKey("ImagesTableSettings")) {
                imagesTableSettings = userPreferences.get("ImagesTableSettings");
            }
            if (userPreferences.containsKey("SplitterPosition")) {
                splitterPosition = ((Integer) userPreferences.get("SplitterPosition")).intValue();
            }
            if (userPreferences.containsKey("ViewDetailsPanel")) {
                viewDetailsPanel = ((Boolean) userPreferences.get("ViewDetailsPanel")).booleanValue();
            }
            if (userPreferences.containsKey("ImageDetailsSize")) {
                imageDetailsSize = ((Integer) userPreferences.get("ImageDetailsSize")).intValue();
            }
            if (userPreferences.containsKey("FavoriteFilterAttributes")) {
                favoriteAttributes = (Vector<String>) userPreferences.get("FavoriteFilterAttributes");
            }
            if (userPreferences.containsKey("SelectedQueueName")) {
                queueName = (String) userPreferences.get("SelectedQueueName");
            }
            if (userPreferences.containsKey("ViewMode")) {
                viewMode = (String) userPreferences.get("ViewMode");
            }
            if (userPreferences.containsKey("LayoutsGroupPolicy")) {
                // Read as Number rather than Integer, so any numeric type stored under this key
                // works.
                int layoutsGroupPolicy = ((Number) userPreferences.get("LayoutsGroupPolicy")).intValue();
                iLayoutsList.setGroupPolicy(layoutsGroupPolicy);
            }
            if (userPreferences.containsKey("OrganizeByLayouts")) {
                boolean organizeByLayout = ((Boolean) userPreferences.get("OrganizeByLayouts")).booleanValue();
                iLayoutsList.setOrganizeByLayout(organizeByLayout);
            }
            if (userPreferences.containsKey("PreviewSizeWidth") && userPreferences.containsKey("PreviewSizeHeight")) {
                // Width and height are both needed before anything is applied.
                int previewWidth = ((Number) userPreferences.get("PreviewSizeWidth")).intValue();
                int previewHeight = ((Number) userPreferences.get("PreviewSizeHeight")).intValue();
                // Once init has attached SliderChangeHandler, this sets the preview size to this
                // width and three quarters of it, for example 240 by 180.
                iSlider.setValue(previewWidth);
            }
        }
        iImagesTable.setPreferences(imagesTableSettings);
        iSplitPane.setPreferredDividerLocation(splitterPosition);
        setDetailsPanelVisible(viewDetailsPanel);
        iImagesSplitPane.setPreferredBottomComponentSize(imageDetailsSize);
        if (favoriteAttributes != null) {
            String[] favoriteAttributeNames = new String[favoriteAttributes.size()];
            favoriteAttributes.toArray(favoriteAttributeNames);
            iScopeBar.getPredicateEditor().setFavorites(favoriteAttributeNames);
        }
        if (queueName != null) {
            iQueueList.setSelectedQueueName(queueName);
        }
        // The saved queue must be the one now selected, which is not so when the list could not
        // select that name.
        if ((inDisplayMode) && ("Layouts".equals(viewMode)) && queueName != null && (queueName.equals(iQueueList.getSelectedQueueName()))) {
            try {
                Vector<Hashtable<String, Object>> layouts;
                if ("@@ALL_MERGE_QUEUES@@".equals(queueName)) {
                    layouts = iPLProxy.getMPProposals();
                } else {
                    layouts = iPLProxy.getMPProposals(queueName, null);
                }
                iDisplayMergeQueuesAction.setDefaultFocusedComponent(iQueueList);
                displayLayouts(queueName, null, layouts);
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Cancels all three fetchers first; cancel(true) interrupts a PlatesFetcher still in its 200
     * ms sleep, so quick selection changes query only for the last one. With one selected stack,
     * its top layout goes to the details panel and a new PlatesFetcher starts. Previews and cut
     * data follow only after the plates arrive, in setPressPlates.
     */
    private void updateLayoutsDetailsPanel() {
        if (mPlatesFetcher != null) {
            mPlatesFetcher.cancel(true);
            mPlatesFetcher = null;
        }
        if (mPreviewsFetcher != null) {
            mPreviewsFetcher.cancel(true);
            mPreviewsFetcher = null;
        }
        if (mCutDatasFetcher != null) {
            mCutDatasFetcher.cancel(true);
            mCutDatasFetcher = null;
        }
        // Get the selection that is active.
        int[] selectionIndices = iLayoutsList.getSelectedIndices();
        // Zero or several selected stacks clear the details panel and start no fetch.
        if (selectionIndices.length != 1) {
            iLayoutDetailsPanel.setLayoutProposal(null);
            return;
        }
        int selectedIndex = selectionIndices[0];
        PL_TMQLayoutStack layoutStack = iLayoutsList.getModel().getElementAt(selectedIndex);
        Hashtable<String, Object> layout = layoutStack.getTopLayout();
        iLayoutDetailsPanel.setLayoutProposal(layout);
        // Clears the previous layout's plates so they are not shown against the new layout while
        // fetching.
        iLayoutDetailsPanel.setPressPlates(null);
        if (layout != null) {
            mPlatesFetcher = new PlatesFetcher(layout);
            mPlatesFetcher.execute();
        }
    }

    /**
     * Forces sort order 2 for a keep-together queue and disables the sort-by actions and menu.
     * Other queues and the all-queues view get back the order kept in iLayoutsListSortOrder. For
     * example, with order 1 active, entering a keep-together queue saves 1 and switches to 2, and
     * leaving it restores 1.
     */
    private void updateLayoutsListSortOrder(String inQueueName, MQ_TMQWrapper inQueueWrapper) {
        int sortOrder;
        if ("@@ALL_MERGE_QUEUES@@".equals(inQueueName)) {
            sortOrder = iLayoutsListSortOrder;
        } else {
            if (inQueueWrapper == null) {
                // Without a wrapper from the caller, the queue is fetched from the server.
                inQueueWrapper = getQueue(inQueueName).getQueueWrapper();
            }
            if (inQueueWrapper.isKeepTogether()) {
                sortOrder = iLayoutsList.getSortOrder();
                // The order is saved only when it is not already 2, so moving between two
                // keep-together queues keeps the earlier choice.
                if (sortOrder != 2) {
                    iLayoutsListSortOrder = sortOrder;
                }
                sortOrder = 2;
            } else {
                sortOrder = iLayoutsListSortOrder;
            }
        }
        iLayoutsList.setSortOrder(sortOrder);
        iLayoutsList.getActionMap().get("sortByWaste").setEnabled(sortOrder != 2);
        iLayoutsList.getActionMap().get("sortByDueDate").setEnabled(sortOrder != 2);
        iSortByMenu.setEnabled(sortOrder != 2);
    }

    /**
     * Sets the status text for the visible card: image counts for the table, layout counts for the
     * layouts list, image counts on the editor canvas. With no selection it reports the total,
     * using a singular message for exactly one; with a selection it reports selected and total,
     * for example 3 of 40.
     */
    private void updateStatus() {
        if (iPressPlatesPanel.isVisible()) {
            if (iImagesTable.getSelectedRowCount() == 0) {
                if (iImagesTable.getModel().getRowCount() == 1) {
                    setStatus(Loc.translate("mergequeues.status.ONE_IMAGE"));
                } else {
                    setStatus(Loc.translate("mergequeues.status.MULTIPLE_IMAGES", iImagesTable.getModel().getRowCount()));
                }
            } else {
                setStatus(Loc.translate("mergequeues.status.SELECTED_IMAGES", iImagesTable.getSelectedRowCount(), iImagesTable.getModel().getRowCount()));
            }
        } else if (iLayoutsPanel.isVisible()) {
            int layoutCount = iLayoutsList.getModel().getSize();
            int[] selectedIndices = iLayoutsList.getSelectedIndices();
            if (selectedIndices.length == 0) {
                if (layoutCount == 1) {
                    setStatus(Loc.translate("mergequeues.status.ONE_LAYOUT"));
                } else {
                    setStatus(Loc.translate("mergequeues.status.MULTIPLE_LAYOUTS", layoutCount));
                }
            } else {
                setStatus(Loc.translate("mergequeues.status.SELECTED_LAYOUTS", selectedIndices.length, layoutCount));
            }
        } else {
            PL_TMQLayoutEditorCanvas canvas = iLayoutEditor.getCanvas();
            // A canvas without images means no layout is loaded into the editor.
            if (canvas.getImages() == null) {
                setStatus(Loc.translate("mergequeues.status.LAYOUT_UNAVAILABLE"));
            } else {
                int imageCount = canvas.getImages().size();
                int selectedImageCount = canvas.getSelectedImages().size();
                if (selectedImageCount == 0) {
                    if (imageCount == 1) {
                        setStatus(Loc.translate("mergequeues.status.ONE_IMAGE"));
                    } else {
                        setStatus(Loc.translate("mergequeues.status.MULTIPLE_IMAGES", imageCount));
                    }
                } else {
                    setStatus(Loc.translate("mergequeues.status.SELECTED_IMAGES", selectedImageCount, imageCount));
                }
            }
        }
    }
    
    /**
     * Sets enabled states from the current selection. A DB_TFilterSet selection, or an entry array
     * containing null, gives no per-image state, so hold, release and force out are all enabled.
     * Otherwise hold and force out need an image neither forced out nor on hold, and release needs
     * one on hold and not forced out. So one waiting and one held image enable all three. Delete
     * is off while the queue is busy.
     */
    @SuppressWarnings("unchecked")
    private void updateEnabledState() {
        if (iPressPlatesPanel.isVisible()) {
            Object selectedImages = iImagesTable.getSelectedImages(false);
            String queueName = iQueueList.getSelectedQueueName();
            boolean isQueueBusy = iQueueListModel.isBusy(queueName);
            if (selectedImages instanceof DB_TFilterSet) {
                int[] rows = iImagesTable.getSelectedRows();
                iHoldImagesAction.setEnabled(true);
                iReleaseImagesAction.setEnabled(true);
                iForceOutImagesAction.setEnabled(true);
                iDeleteImagesAction.setEnabled(!isQueueBusy);
                iDisplayRejectedLayoutsForImagesAction.setEnabled(true);
                iFileInfoAction.setEnabled(rows.length == 1);
                iGoToFileAction.setEnabled(rows.length == 1);
            } else {
                MQ_TQEntryWrapper[] wrappers = (MQ_TQEntryWrapper[]) selectedImages;
                boolean singleImage = wrappers.length == 1;
                // Delete and request-layouts work for one or more images; file info and go-to-file
                // need exactly one.
                boolean anyImages = wrappers.length > 0;
                boolean holdEnabled = false;
                boolean releaseEnabled = false;
                for (MQ_TQEntryWrapper wrapper : wrappers) {
                    // A null entry leaves that image's state unknown, so the loop stops and the
                    // permissive settings used for a filter set apply.
                    if (wrapper == null) {
                        int[] rows = iImagesTable.getSelectedRows();
                        iHoldImagesAction.setEnabled(true);
                        iReleaseImagesAction.setEnabled(true);
                        iForceOutImagesAction.setEnabled(true);
                        iDeleteImagesAction.setEnabled(!isQueueBusy);
                        iDisplayRejectedLayoutsForImagesAction.setEnabled(true);
                        iFileInfoAction.setEnabled(rows.length == 1);
                        iGoToFileAction.setEnabled(rows.length == 1);
                        return;
                    }
                    // Forced-out images count towards neither hold nor release.
                    if (!wrapper.isForceOut()) {
                        if (wrapper.isOnHold()) {
                            releaseEnabled = true;
                        } else {
                            holdEnabled = true;
                        }
                    }
                }
                iHoldImagesAction.setEnabled(holdEnabled);
                iReleaseImagesAction.setEnabled(releaseEnabled);
                iForceOutImagesAction.setEnabled(holdEnabled);
                iDeleteImagesAction.setEnabled(anyImages && !isQueueBusy);
                iDisplayRejectedLayoutsForImagesAction.setEnabled(anyImages);
                iFileInfoAction.setEnabled(singleImage);
                iGoToFileAction.setEnabled(singleImage);
                iSearchField.setEnabled(true);
            }
        } else {
            // Outside the images card, every image action and the search field are disabled, and
            // expose needs exactly one selected layout.
            iHoldImagesAction.setEnabled(false);
            iReleaseImagesAction.setEnabled(false);
            iForceOutImagesAction.setEnabled(false);
            iDeleteImagesAction.setEnabled(false);
            iDisplayRejectedLayoutsForImagesAction.setEnabled(false);
            iFileInfoAction.setEnabled(false);
            iGoToFileAction.setEnabled(false);
            iSearchField.setEnabled(false);
            int[] selectedIndices = iLayoutsList.getSelectedIndices();
            iForceOutLayoutAction.setEnabled(selectedIndices.length == 1);
        }
    }
    
    /**
     * Refreshes the layouts header icon, the toggle action names and the details sentence, and
     * returns at once while the images card shows. The total is the shown queue's remaining count,
     * or for the all-queues view the sum over real queues, skipping queues with no count: 5, none
     * and 7 give 12. With images given, the sentence reports them against the total; otherwise it
     * reports the total and any on hold.
     */
    private void updateRejectedLayoutsHeader() {
        if (iPressPlatesPanel.isVisible()) {
            return;
        }
        String queueName = iLayoutsList.getMergeQueueName();
        ImageIcon icon = createHeaderIcon(queueName);
        iLayoutsPanelHeader.setIcon(icon);
        iLayoutsListTogglePauzeAction.update();
        iLayoutsListAutoMergeAction.update();
        Vector<MQ_TQEntryWrapper> images = iLayoutsList.getPressPlates();
        int totalImageCount = 0;
        if ("@@ALL_MERGE_QUEUES@@".equals(queueName)) {
            for (String name : iQueueListModel.getQueueNames()) {
                if ("@@ALL_MERGE_QUEUES@@".equals(name)) {
                    continue;
                }
                Integer imageCount = iQueueListModel.getRemainingImages(name);
                if (imageCount != null) {
                    totalImageCount += imageCount.intValue();
                }
            }
        } else if (queueName != null) {
            Integer imageCount = iQueueListModel.getRemainingImages(queueName);
            if (imageCount != null) {
                totalImageCount = imageCount.intValue();
            }
        }
        if (images != null) {
            iLayoutsPanelHeader.setDetails(Loc.translate("mergequeues.sentence.FILTERED_PRESS_PLATES", images.size(), totalImageCount));
        } else {
            int onHoldCount = 0;
            // For the all-queues view this asks the model with the sentinel name itself.
            Integer onHold = iQueueListModel.getOnHoldImages(queueName);
            if (onHold != null && onHold.intValue() > 0) {
                onHoldCount += onHold.intValue();
            }
            if (totalImageCount == 1) {
                if (onHoldCount == 0) {
                    iLayoutsPanelHeader.setDetails(Loc.translate("mergequeues.sentence.ONE_PRESS_PLATE"));
                } else {
                    iLayoutsPanelHeader.setDetails(Loc.translate("mergequeues.sentence.ONE_PRESS_PLATE_ON_HOLD"));
                }
            } else {
                if (onHoldCount == 0) {
                    iLayoutsPanelHeader.setDetails(Loc.translate("mergequeues.sentence.NUMBER_OF_PRESS_PLATES", totalImageCount));
                } else {
                    iLayoutsPanelHeader.setDetails(Loc.translate("mergequeues.sentence.NUMBER_OF_PRESS_PLATES_AND_ON_HOLD", totalImageCount, onHoldCount));
                }
            }
        }
    }
    
    /**
     * Chooses the header icon by priority: the all-queues view first, then busy, invalid, paused,
     * and the plain queue icon last. A queue that is both busy and paused therefore shows as busy.
     */
    private ImageIcon createHeaderIcon(String inQueueName) {
        ImageIcon icon;
        if ("@@ALL_MERGE_QUEUES@@".equals(inQueueName)) {
            icon = BG_TImageIcon.LoadImageFor("view_mergequeues");
        } else if (iQueueListModel.isBusy(inQueueName)) {
            icon = new BusyMergeQueueIcon();
        } else if (iQueueListModel.isInvalid(inQueueName)) {
            icon = BG_TImageIcon.LoadImageFor("view_mergequeues_warning");
        } else if (iQueueListModel.isPaused(inQueueName)) {
            icon = BG_TImageIcon.LoadImageFor("view_mergequeues_paused");
        } else {
            icon = BG_TImageIcon.LoadImageFor("view_mergequeues");
        }
        return icon;
    }
    
    /**
     * Saves the pane's size before hiding it and restores that size after showing it, so hiding
     * and showing keeps the size the user chose.
     */
    private void setDetailsPanelVisible(boolean inVisible) {
        if (!inVisible) {
            iImageDetailsSize = iImagesSplitPane.getPreferredBottomComponentSize();
        }
        iImagesSplitPane.setBottomComponentVisible(inVisible);
        if (inVisible) {
            iImagesSplitPane.setPreferredBottomComponentSize(iImageDetailsSize);
        }
    }
    
    private boolean isDetailsPanelVisible() {
        return iImagesSplitPane.isBottomComponentVisible();
    }
    
    /**
     * Fetches the queue definition and its sizes in two server calls. On any failure the stack
     * trace is printed and null is returned, so callers must handle null.
     */
    private PL_TMQQueue getQueue(String inName) {
        PL_TMQQueue queue = null;
        try {
            MQ_TMQWrapper queueWrapper = iPLProxy.FetchMQ(inName);
            Vector<MQ_TMQSizeWrapper> sizes = iPLProxy.ListMQSizes(inName);
            queue = new PL_TMQQueue(inName, queueWrapper, sizes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queue;
    }

    private void pauseQueue(String inQueueName, boolean inOnHold) {
        try {
            iPLProxy.PauseMQ(inQueueName, inOnHold);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Pauses or resumes every queue in one call, using a copy of the model's queue names.
     */
    private void pauseQueueAll(boolean inOnHold) {
        Vector<String> queueNames = new Vector<String>(iQueueListModel.getQueueNames());
        try {
            iPLProxy.PauseMQ(queueNames, inOnHold);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts auto-merging, or cancels it. A cancel that the server reports as not done is shown to
     * the user, while exceptions are only printed.
     */
    private void autoMergeQueue(String inQueueName, boolean inStart) {
        try {
            if (inStart) {
                iPLProxy.MergeMQ(inQueueName);
            } else {
                if (!iPLProxy.MergeMQCancel(inQueueName)) {
                    Msg.inf(
                        getPanel(),
                        Loc.translate("mergequeues.message.CANCEL_AUTOMERGE_FAILED"),
                        Loc.translate("mergequeues.info.CANCEL_AUTOMERGE_FAILED", inQueueName));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Cancelling sends all names at once and shows one message if any queue reports false; the
     * return then skips starting. Starting sends all names to MergeMQ.
     */
    private void autoMergeQueueAll(boolean inStart) {
        try {
            Vector<String> queueNames = new Vector<String>(iQueueListModel.getQueueNames());
            if (!inStart) {
                Hashtable<String, Boolean> wasCancelledTable = iPLProxy.MergeMQCancel(queueNames);
                boolean valid = true;
                // Any queue reporting false marks the whole cancel as failed: results true, false,
                // true show the message.
                for (Boolean wasCancelled : wasCancelledTable.values()) {
                    if (Boolean.FALSE.equals(wasCancelled)) {
                        valid = false;
                        break;
                    }
                }
                if (!valid) {
                    Msg.inf(
                        getPanel(),
                        Loc.translate("mergequeues.message.CANCEL_AUTOMERGEALL_FAILED"),
                        Loc.translate("mergequeues.info.CANCEL_AUTOMERGEALL_FAILED"));
                }
                return;
            }
            iPLProxy.MergeMQ(queueNames);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteQueue(PL_TMQQueue inQueue) {
        try {
            iPLProxy.DeleteMQ(inQueue.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setEntryWrapper(MQ_TQEntryWrapper inEntryWrapper) {
        iImageDetailsPanel.setEntryWrapper(inEntryWrapper);
    }
    
    /**
     * Holds or releases the selection in one call. Loaded entries are sent as explicit IDs;
     * otherwise the filter set describing the selection is sent. Exceptions go to the caller,
     * which prints them.
     */
    @SuppressWarnings("unchecked")
    private void holdSelectedImages(boolean inOnHold) throws Exception {
        Object selectedImages = iImagesTable.getSelectedImages(true);
        if (selectedImages instanceof MQ_TQEntryWrapper[]) {
            Vector<String> ids = new Vector<String>(((MQ_TQEntryWrapper[]) selectedImages).length);
            for (MQ_TQEntryWrapper wrapper : (MQ_TQEntryWrapper[]) selectedImages) {
                ids.add(wrapper.getId());
            }
            iPLProxy.HoldMQEntries(ids, inOnHold);
        } else if (selectedImages instanceof DB_TFilterSet) {
            iPLProxy.HoldMQEntries((DB_TFilterSet) selectedImages, inOnHold);
        }
    }
    
    private CMS_TProxy getCMSProxy() throws Exception {
        return iContext.GetProxyProvider().getResource(CMS_TProxy.class);
    }
    
    /**
     * Formats values stored in pixels per inch in the user's preferred resolution unit, with at
     * most DIST_PREC fraction digits.
     */
    private Format createResolutionFormat() {
        String resolutionUnitName = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");
        int distancePrecision = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
        Unit resolutionUnit = BG_TMeasureFormatAdapter.toUnit(resolutionUnitName);
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(distancePrecision);
        Format format = new BG_TMeasureFormatAdapter(Unit.getPixelsPerInchUnit(), resolutionUnit);
        ((BG_TMeasureFormatAdapter) format).setNumberFormat(numberFormat);
        return format;
    }

    /**
     * Formats millimetre values in the preferred distance unit, with at most DIST_PREC fraction
     * digits.
     */
    private Format createDistanceFormat() {
        String measurementUnitName = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        int distancePrecision = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
        Unit measurementSystem = BG_TMeasureFormatAdapter.toUnit(measurementUnitName);
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(distancePrecision);
        Format format = new BG_TMeasureFormatAdapter(Unit.getMillimeterUnit(), measurementSystem);
        ((BG_TMeasureFormatAdapter) format).setNumberFormat(numberFormat);
        return format;
    }
    
    /**
     * Unlike the other formats this one allows arithmetic; it is used only for the layout editor's
     * lengths.
     */
    private BG_TMeasureFormat createLengthFormat() {
        String measurementUnitName = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        int distancePrecision = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
        BG_TMeasureFormat format = BG_TMeasureFormat.getInstance(BG_TMeasureFormatAdapter.toUnit(measurementUnitName));
        format.getNumberFormat().setMaximumFractionDigits(distancePrecision);
        format.setArithmeticAllowed(true);
        return format;
    }
    
    /**
     * Multiplies millimetre values by the ratio of the millimetre scale to the chosen unit's scale
     * and appends a space and the unit symbol. If the chosen unit's scale were ten times the
     * millimetre scale, the factor would be 0.1.
     */
    private BG_TDimensionFormat createDimensionFormat() {
        String measurementUnitName = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        int distancePrecision = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
        Unit measurementSystem = BG_TMeasureFormatAdapter.toUnit(measurementUnitName);
        double multiplicationFactor = Unit.getMillimeterUnit().getScale() / measurementSystem.getScale();
        String sign = " " + BG_TUnitFormatSymbols.getInstance().getSymbol(measurementSystem);
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(distancePrecision);
        BG_TDimensionFormat format = new BG_TDimensionFormat(multiplicationFactor, sign);
        format.setNumberFormat(numberFormat);
        return format;
    }

    /**
     * Returns a URL only for exactly one selected row whose entry is loaded; a filter-set
     * selection, several rows or a failure building the URL give null.
     */
    private BG_TURL getSelectedFile() {
        if (iImagesTable.getSelectedRows().length != 1) {
            return null;
        }
        Object images = iImagesTable.getSelectedImages(true);
        if (!(images instanceof MQ_TQEntryWrapper[])) {
            return null;
        }
        if (((MQ_TQEntryWrapper[]) images).length != 1) {
            return null;
        }
        MQ_TQEntryWrapper wrapper = ((MQ_TQEntryWrapper[]) images)[0];
        try {
            return new BG_TURL(wrapper.getFolder(), wrapper.getFileName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Clearing the layouts list's queue name marks that no layouts view is active; the layouts
     * toggle actions read that name.
     */
    private void displayPressPlates() {
        iCardLayout.show(iPanel, "ImagesPanel");
        iSliderToolbarItem.setVisible(false);
        iLayoutsList.setMergeQueueName(null);
        updateStatus();
        updateEnabledState();
    }

    /**
     * Switches to the layouts card and loads the given proposals. inImages holds the images the
     * view was opened for, or null for the whole queue. The per-queue sort order goes through
     * updateLayoutsListSortOrder, the first stack is selected, and the editor is cleared before
     * details, status, actions and header are updated.
     */
    private void displayLayouts(String inQueueName, Vector<MQ_TQEntryWrapper> inImages, Vector<Hashtable<String, Object>> inLayouts) {
        iCardLayout.show(iPanel, "LayoutsPanel");
        iSliderToolbarItem.setVisible(true);
        if ("@@ALL_MERGE_QUEUES@@".equals(inQueueName)) {
            iLayoutsPanelHeader.setTitle(Loc.translate("mergequeues.mi.ALL_MERGE_QUEUES"));
        } else {
            iLayoutsPanelHeader.setTitle(inQueueName);
        }
        iLayoutsList.setMergeQueueName(inQueueName);
        iLayoutsList.setPressPlates(inImages);
        iLayoutsList.setLayouts(inLayouts);
        updateLayoutsListSortOrder(inQueueName, null);
        iLayoutDetailsPanel.setHighlightedImages(inImages);
        iLayoutsList.requestFocusInWindow();
        if (iLayoutsList.getModel().getSize() > 0) {
            // Selecting fires the list selection handler; if index 0 was already selected no event
            // fires, so the explicit update below still runs.
            iLayoutsList.setSelectedIndex(0);
        }
        iLayoutEditor.setLayoutProposal(null);
        updateLayoutsDetailsPanel();
        updateStatus();
        updateEnabledState();
        updateRejectedLayoutsHeader();
    }
    
    /**
     * Returns to the layouts card and keeps the list as it was, for example when leaving the
     * editor.
     */
    private void displayLayouts() { 
        iCardLayout.show(iPanel, "LayoutsPanel");
        iSliderToolbarItem.setVisible(true);
        iLayoutEditor.setLayoutProposal(null);
        updateLayoutsDetailsPanel();
        updateStatus();
        updateEnabledState();
        updateRejectedLayoutsHeader();
    }
    
    /**
     * Opens the editor on the top layout of the single selected stack, or on no layout when zero
     * or several stacks are selected; the zoom slider is hidden in the editor.
     */
    private void displayLayoutEditor() {
        Hashtable<String, Object> layout = null;
        int[] selectionIndices = iLayoutsList.getSelectedIndices();
        if (selectionIndices.length == 1) {
            int selectedIndex = selectionIndices[0];
            PL_TMQLayoutStack layoutStack = iLayoutsList.getModel().getElementAt(selectedIndex);
            layout = layoutStack.getTopLayout();
        }
        iLayoutEditor.setLayoutProposal(layout);
        iCardLayout.show(iPanel, "LayoutEditorPanel");
        iSliderToolbarItem.setVisible(false);
        updateStatus();
        iLayoutEditor.getCanvas().requestFocusInWindow();
    }
    
    /**
     * Second step of the fetch chain. It gives the plates to both views and, if the details panel
     * still holds a layout, starts the previews and cut data fetchers. These are stored in fields
     * so the next selection change cancels them.
     */
    private void setPressPlates(Vector<MQ_TQEntryWrapper> inPressPlates) {
        iLayoutDetailsPanel.setPressPlates(inPressPlates);
        iLayoutEditor.setPressPlates(inPressPlates);
        iLayoutEditor.setLoadMorePressPlatesEnabled(true);
        // Fetch the preview images and cut data of the displayed layout.
        Hashtable<String, Object> highlightedLayout = iLayoutDetailsPanel.getLayoutProposal();
        if (highlightedLayout != null) {
            mPreviewsFetcher = new PreviewsFetcher(highlightedLayout);
            mPreviewsFetcher.execute();
            mCutDatasFetcher = new CutDatasFetcher(highlightedLayout);
            mCutDatasFetcher.execute();
        }
    }
    
    private void setPreviewImages(Hashtable<String, Image> inPreviewImages) {
        iLayoutDetailsPanel.setPreviewImages(inPreviewImages);
        iLayoutEditor.setPreviewImages(inPreviewImages);
    }
    
    private void setCutDatas(Hashtable<String, PL_TMQImageCutDataWrapper> inCutDatas) {
        iLayoutDetailsPanel.setCutDatas(inCutDatas);
        iLayoutEditor.setCutDatas(inCutDatas);
    }

    /**
     * Asks for confirmation, and only option 0 continues. The worker runs in the background and
     * replaces the list's layouts when done, while the caller shows the current proposals right
     * away.
     */
    private boolean requestLayout(String inQueueName, Vector<MQ_TQEntryWrapper> inImages) {
        int option = Msg.yesc(
            getPanel(),
            Loc.translate("mergequeues.message.REQUEST_LAYOUTS"),
            Loc.translate("mergequeues.info.REQUEST_LAYOUTS"));
        if (option != 0) {
            return false;
        }
        new RequestLayoutWorker(inQueueName, inImages).execute();
        return true;
    }
    
    /**
     * Sends one layout to the server through a manual-merge session, using a copy without its
     * PreviewImage and Waste entries. If starting the session throws or returns no token, the
     * identification is registered again and the start is retried once. Once a token exists,
     * ManMergeMQMerged is sent and the session is stopped in finally, even if that call fails.
     */
    private void exposeLayout(Hashtable<String, Object> inLayout) {
        String mqId = (String) inLayout.get("mq-id");
        Hashtable<String, Object> exposedLayout = new Hashtable<String, Object>(inLayout);
        exposedLayout.remove("PreviewImage");
        exposedLayout.remove("Waste");
        try {
            String token;
            try {
                token = iPLProxy.ManMergeMQStart(iManualNesterIdentification, mqId, 4);
                // A null token is turned into an exception, so both kinds of failure take the same
                // retry path.
                if (token == null) {
                    throw new RuntimeException ("No token returned.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception from this retry is not caught here and reaches the outer handlers,
                // which show it to the user.
                iPLProxy.ManMergeRegister(iManualNesterIdentification);
                token = iPLProxy.ManMergeMQStart(iManualNesterIdentification, mqId, 4);
            }
            if (token != null) {
                try {
                    iPLProxy.ManMergeMQMerged(iManualNesterIdentification, token, exposedLayout);
                } finally {
                    iPLProxy.ManMergeMQStop(iManualNesterIdentification, token);
                }
            } else {
                Msg.err(getPanel(),
                    Loc.translate("mergequeues.mergelayoutfailed.MESSAGE"),
                    Loc.translate("mergequeues.mergelayoutfailed.info.NO_PERMISSION_ID", mqId));
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Msg.err(getPanel(),
                Loc.translate("mergequeues.mergelayoutfailed.MESSAGE"),
                Loc.translate("mergequeues.mergelayoutfailed.info.SERVER_NOT_RESPONDING"));
        } catch (Exception e) {
            e.printStackTrace();
            Msg.err(getPanel(),
                Loc.translate("mergequeues.mergelayoutfailed.MESSAGE"),
                e.getLocalizedMessage());
        }
    }
    
    /**
     * Navigation bar shown above the layouts list.
     */
    private class LayoutsPanelHeader extends BG_TNavigationBar {
        private JLabel mTitle;
        private JLabel mDetails;
        /**
         * Lays out the back button, title, details and the auto-merge and pause buttons, with glue
         * after the back button and after the title sharing any spare width.
         */
        public LayoutsPanelHeader() {
            mTitle = new BG_TNavigationBarLabel();
            mTitle.setMinimumSize(new Dimension(20, 0));
            mTitle.addMouseListener(new DoubleClickHandler());
            mDetails = new BG_TNavigationBarSoftLabel();
            BG_TNavigationBarButton backToMergeQueuesButton = new BG_TNavigationBarButton(iDisplayMergeQueuesAction);
            backToMergeQueuesButton.setBackButtonPainted(true);
            BG_TNavigationBarButton autoMergeButton = new BG_TNavigationBarButton(iLayoutsListAutoMergeAction);
            BG_TNavigationBarButton pauzeButton = new BG_TNavigationBarButton(iLayoutsListTogglePauzeAction);
            setLayout(new BG_TParameterBoxLayout());
            add(backToMergeQueuesButton);
            add(Box.createHorizontalStrut(13));
            add(Box.createHorizontalGlue());
            add(mTitle);
            add(Box.createHorizontalStrut(13));
            add(Box.createHorizontalGlue());
            add(mDetails);
            add(Box.createHorizontalStrut(13));
            add(autoMergeButton);
            add(Box.createHorizontalStrut(13));
            add(pauzeButton);
        }
        
        private void setIcon(Icon inIcon) {
            mTitle.setIcon(inIcon);
        }
        
        private void setTitle(String inTitle) {
            mTitle.setText(inTitle);
        }
        
        private void setTitlePopupMenu(JPopupMenu inPopupMenu) {
            mTitle.setComponentPopupMenu(inPopupMenu);
        }
        
        private void setDetails(String inDetails) {
            mDetails.setText(inDetails);
        }
        
        /**
         * On Mac OS X, a primary-button press with the menu-shortcut modifier opens the title's
         * popup menu. A double click on the title opens the edit dialog for the shown queue,
         * except in the all-queues view.
         */
        private class DoubleClickHandler extends MouseAdapter {
            @Override
            public void mousePressed(MouseEvent e) {
                if (BG_TSystem.MAC_OS_X) {
                    if ((e.getButton() == MouseEvent.BUTTON1) && ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)) {
                        mTitle.getComponentPopupMenu().show(mTitle, 0, 0);
                    }
                }
            }
            
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1
                    && e.getClickCount() == 2)
                {
                    String queueName = iLayoutsList.getMergeQueueName();
                    if (!"@@ALL_MERGE_QUEUES@@".equals(queueName)) {
                        PL_TMQQueue queue = getQueue(queueName);
                        PL_TMQQueueEditDialog.editQueue(
                            SwingUtilities.getWindowAncestor(iPressPlatesPanel),
                            iContext.GetProxyProvider(),
                            (PL_TJobElement)iContext.GetJob(), iQueueListModel,
                            queue,
                            false);
                    }
                }
            }
        }
    }
    
    /**
     * Navigation bar shown above the layout editor.
     */
    private class LayoutEditorPanelHeader extends BG_TNavigationBar {
        private JLabel mTitle;
        private JLabel mDetails;
        /**
         * Same arrangement as the layouts header, with a back button to the layouts card and the
         * pause toggle for the queue list's selection.
         */
        public LayoutEditorPanelHeader() {
            mTitle = new BG_TNavigationBarLabel();
            mTitle.setMinimumSize(new Dimension(20, 0));
            mTitle.addMouseListener(new DoubleClickHandler());
            mDetails = new BG_TNavigationBarSoftLabel();
            BG_TNavigationBarButton backToMergeQueuesButton = new BG_TNavigationBarButton(new DisplayLayoutsAction());
            backToMergeQueuesButton.setBackButtonPainted(true);
            BG_TNavigationBarButton pauzeButton = new BG_TNavigationBarButton(iTogglePausedAction);
            setLayout(new BG_TParameterBoxLayout());
            add(backToMergeQueuesButton);
            add(Box.createHorizontalStrut(13));
            add(Box.createHorizontalGlue());
            add(mTitle);
            add(Box.createHorizontalStrut(13));
            add(Box.createHorizontalGlue());
            add(mDetails);
            add(Box.createHorizontalStrut(13));
            add(pauzeButton);
        }
        
        /**
         * A double click on the title opens the edit dialog for the queue the layouts list was
         * shown for.
         */
        private class DoubleClickHandler extends MouseAdapter {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1
                    && e.getClickCount() == 2)
                {
                    String queueName = iLayoutsList.getMergeQueueName();
                    PL_TMQQueue queue = getQueue(queueName);
                    PL_TMQQueueEditDialog.editQueue(
                        SwingUtilities.getWindowAncestor(iPressPlatesPanel),
                        iContext.GetProxyProvider(),
                        (PL_TJobElement)iContext.GetJob(), iQueueListModel,
                        queue,
                        false);
                }
            }
        }
    }
    
    /**
     * Draws the plain queue icon shifted 4 pixels left, then the busy image clipped to a rectangle
     * inset 2 pixels on every side. For a 16 by 16 icon, the busy image shows in the 12 by 12
     * square at x+2, y+2.
     */
    private class BusyMergeQueueIcon extends ImageIcon {
        private ImageIcon mQueueIcon;
        public BusyMergeQueueIcon() {
            super(BG_TImageIcon.LoadImageFor("view_mergequeues_busy").getImage());
            mQueueIcon = BG_TImageIcon.LoadImageFor("view_mergequeues");
        }
        
        @Override
        public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
            mQueueIcon.paintIcon(c, g, x - 4, y);
            // Works on a copy of the graphics so the clip does not reach the caller; the copy is
            // disposed in finally.
            Graphics cg = g.create();
            try {
                cg.setClip(x + 2, y + 2, getIconWidth() - 4, getIconHeight() - 4);
                super.paintIcon(c, cg, x, y);
            } finally {
                cg.dispose();
            }
        }
    }
    
    /**
     * Holds one button that opens the queue action menu: a plain button that shows the menu on
     * press on Mac OS X, and elsewhere a toolbar action button inside a non-floating toolbar.
     */
    private class QueueActionPanel extends JPanel {
        public QueueActionPanel() {
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
            setBorder(BorderFactory.createEmptyBorder());
            add(Box.createHorizontalStrut(2));
            if (BG_TSystem.MAC_OS_X) {
                QueueActionButton button = new QueueActionButton();
                button.putClientProperty("hideActionText", Boolean.TRUE);
                button.setIcon(BG_TImageIcon.LoadImageFor("action_button_mac"));
                button.setBorder(new EmptyBorder(5, 5, 5, 5));
                button.setFocusable(false);
                button.setPopupMenu(new QueueActionPopupMenu());
                add(button);
            } else {
                BG_TToolbarActionButton button = new BG_TToolbarActionButton(new QueueActionPopupMenu());
                button.setArrowPainted(false);
                button.setIcon(BG_TImageIcon.LoadImageFor("action_button_win"));
                JToolBar toolBar = new JToolBar();
                toolBar.setOpaque(false);
                toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.LINE_AXIS));
                toolBar.setFloatable(false);
                toolBar.setRollover(true);
                toolBar.setFocusable(false);
                toolBar.add(button);
                add(toolBar);
            }
        }
    }
    
    /**
     * Shows its popup menu when the mouse is pressed rather than on click, at the location
     * BG_TSwingUtilities computes for this button and menu.
     */
    private class QueueActionButton extends JButton {
        private JPopupMenu iPopupMenu;
        
        public QueueActionButton() {
            addMouseListener(new MouseHandler());
        }
        
        public void setPopupMenu(JPopupMenu inPopupMenu) {
            iPopupMenu = inPopupMenu;
        }
        
        private class MouseHandler extends MouseAdapter {
            @Override
            public void mousePressed(MouseEvent e) {
                if (iPopupMenu != null) {
                    Point location = BG_TSwingUtilities.getPopupLocation(QueueActionButton.this, iPopupMenu);
                    iPopupMenu.show(QueueActionButton.this, location.x, location.y);
                }
            }
        }
    }
    
    /**
     * Each instance holds the shared queue actions, so the list's context menu and the action
     * button show the same enabled states and names.
     */
    private class QueueActionPopupMenu extends JPopupMenu {
        public QueueActionPopupMenu() {
            add(iAddQueueAction);
            add(iEditQueueAction);
            add(iDuplicateQueueAction);
            addSeparator();
            add(iTogglePausedAction);
            add(iDisplayRejectedLayoutsAction);
            addSeparator();
            add(iDeleteQueueAction);
        }
    }
    
    /**
     * Rebuilds its items each time it opens so names and counts are current: the shown queue
     * first, then one item per queue with its remaining images, then an all-queues item with the
     * sum. Counts of zero or unknown show no number, so queues with 5 and 0 images show 5,
     * nothing, and 5 on the all-queues item.
     */
    private class LayoutsListTitlePopupMenu extends JPopupMenu {
        @Override
        public void show(Component inInvoker, int inX, int inY) {
            removeAll();
            String selectedQueueName = iLayoutsList.getMergeQueueName();
            Icon selectedIcon = iQueueList.getQueueIconProvider().getIcon(selectedQueueName);
            add(new DisplayRejectedLayoutsForQueueAction(selectedQueueName, selectedIcon));
            int totalImageCount = 0;
            if (iQueueList != null && iQueueListModel != null) {
                for (String queueName : iQueueListModel.getQueueNames()) {
                    if ("@@ALL_MERGE_QUEUES@@".equals(queueName)) {
                        // Skip the entry that stands for all merge queues.
                        continue;
                    }
                    // At this point only the first item exists, so the separator is added once,
                    // before the first queue.
                    if (getComponentCount() == 1) {
                        addSeparator();
                    }
                    Icon icon = iQueueList.getQueueIconProvider().getIcon(queueName);
                    int imageCount = 0;
                    Integer remainingImages = iQueueListModel.getRemainingImages(queueName);
                    if (remainingImages != null) {
                        imageCount = remainingImages.intValue();
                    }
                    totalImageCount += imageCount;
                    add(new DetailedMenuItem(new DisplayRejectedLayoutsForQueueAction(queueName, icon), (imageCount > 0) ? String.valueOf(imageCount) : ""));
                }
            }
            addSeparator();
            Icon icon = iQueueList.getQueueIconProvider().getIcon("@@ALL_MERGE_QUEUES@@");
            add(new DetailedMenuItem(new DisplayRejectedLayoutsForQueueAction("@@ALL_MERGE_QUEUES@@", icon), (totalImageCount > 0) ? String.valueOf(totalImageCount) : ""));
            // The given coordinates are replaced by fixed negative offsets per platform, which
            // place the menu up and to the left of the invoker's origin.
            int x = inX;
            int y = inY;
            if (BG_TSystem.MAC_OS_X) {
                y = -5;
                x = -21;
            } else {
                y = -6;
                x = -6;
            }
            super.show(inInvoker, x, y);
        }
        
        /**
         * Adds a border that paints a detail text on the right, used here for image counts; an
         * empty text keeps the default border.
         */
        private class DetailedMenuItem extends JMenuItem {
            private DetailsBorder mDetailsBorder;
            public DetailedMenuItem(Action inAction, String inDetails) {
                super(inAction);
                mDetailsBorder = new DetailsBorder(inDetails);
                if (inDetails != null && !inDetails.isEmpty()) {
                    setBorder(new CompoundBorder(getBorder(), mDetailsBorder));
                    setBorderPainted(true);
                }
            }
            
            private class DetailsBorder implements Border {
                private Insets mBorderInsets;
                private String mDetails;
                /**
                 * Gap before the text and margin after it, in pixels.
                 */
                private int mGap = 5;
                private int mMargin = 4;
                
                public DetailsBorder(String inDetails) {
                    mDetails = inDetails;
                }
                
                @Override
                public void paintBorder(Component inComponent, Graphics inGraphics, int inX, int inY, int inWidth, int inHeight) {
                    Color color;
                    // Armed items use the theme's selection foreground, so the text stays readable
                    // on the highlight; other items use gray.
                    if (isArmed()) {
                        color = BG_TTheme.getMenuItemSelectionForeground(DetailedMenuItem.this);
                    } else {
                        color = Color.GRAY;
                    }
                    Graphics2D graphics = (Graphics2D) inGraphics.create();
                    try {
                        Insets borderInsets = getBorderInsets(inComponent);
                        // Applies the desktop font hints when they exist, so the text renders like
                        // the menu item's own label.
                        Map desktopHints = (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
                        if (desktopHints != null) {
                            graphics.addRenderingHints(desktopHints);
                        }
                        FontMetrics metrics = graphics.getFontMetrics(getFont());
                        // Centres the text vertically: a height of 20 with a font height of 15
                        // gives an offset of 3.
                        int yOffset = (inHeight - metrics.getHeight() + 1) / 2;
                        graphics.setColor(color);
                        graphics.setFont(getFont());
                        // Starts the text mGap pixels into the reserved right inset.
                        graphics.drawString(mDetails, inX + inWidth - borderInsets.right + mGap, inY + metrics.getAscent() + yOffset);
                    } finally {
                        graphics.dispose();
                    }
                }
                
                @Override
                public Insets getBorderInsets(Component inComponent) {
                    // Computed once from the text width, as gap plus width plus margin, so a text
                    // 12 pixels wide reserves 21. A clone is returned so callers cannot change the
                    // cached insets.
                    if (mBorderInsets == null) {
                        int width = getFontMetrics(getFont()).stringWidth(mDetails);
                        mBorderInsets = new Insets(0, 0, 0, mGap + width + mMargin);
                    }
                    return (Insets) mBorderInsets.clone();
                }
                
                @Override
                public boolean isBorderOpaque() {
                    return false;
                }
            }
        }
    }
    
    /**
     * Turns the slider value into a 4:3 preview size, so 400 gives 400 by 300. While dragging, the
     * adjusting flag is raised before the size is set. On release, the final size is set first and
     * the flag cleared after, so the list gets that last size still marked as adjusting and then
     * learns adjustment ended.
     */
    private class SliderChangeHandler implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            int width = iSlider.getValue();
            int height = width * 3 / 4;
            if (iSlider.getValueIsAdjusting()) {
                iLayoutsList.setPreviewSizeIsAdjusting(iSlider.getValueIsAdjusting());
            }
            iLayoutsList.setPreviewSize(new Dimension(width, height));
            if (!iSlider.getValueIsAdjusting()) {
                iLayoutsList.setPreviewSizeIsAdjusting(iSlider.getValueIsAdjusting());
            }
        }
    }
    
    /**
     * Describes which entries the images table shows: a queue name or the all-queues sentinel,
     * plus an optional predicate. createFilterSet builds the server-side filter, and include
     * applies the same test to a single entry.
     */
    private class ImagesFilterContext implements PL_IMQImagesFilterContext {
        private String mQueueName;
        private BG_IPredicate mPredicate;
        public ImagesFilterContext(String inQueueName, BG_IPredicate inPredicate) {
            mQueueName = inQueueName;
            // A predicate the evaluator cannot evaluate is not kept, which leaves mPredicate null
            // so no predicate filter applies.
            if (iPredicateEvaluator.canEvaluate(inPredicate)) {
                mPredicate = inPredicate;
            }
        }
        
        @Override
        public String getQueueName() {
            return mQueueName;
        }
        
        @Override
        public DB_TFilterSet createFilterSet() {
            DB_TFilterSet filterSet = new DB_TFilterSet();
            // The all-queues view excludes rows whose column 9 value is TestStrips. A single queue
            // requires that column to equal the queue name, or the empty string when no queue is
            // set.
            if ("@@ALL_MERGE_QUEUES@@".equals(mQueueName)) {
                String column = PL_TProxy.MQImgsColumnName((short) 9);
                filterSet.Add(new DB_TFilter(column, " != ", "TestStrips"));
            } else {
                String column = PL_TProxy.MQImgsColumnName((short) 9);
                String value = (mQueueName != null) ? mQueueName : "";
                filterSet.Add(new DB_TFilter(column, " = ", value));
            }
            if (mPredicate != null) {
                DB_TFilterSet predicateFilterSet = iQueryBuilder.createFilterSet(mPredicate);
                if (predicateFilterSet != null) {
                    filterSet.Add(predicateFilterSet);
                    // When the queue filter and the predicate filter set are both present, an AND
                    // is added to combine them.
                    if (filterSet.Size() > 1) {
                        filterSet.AddAnd();
                    }
                }
            }
            return filterSet;
        }
        
        @Override
        public boolean include(MQ_TQEntryWrapper inImage) {
            // Without a queue nothing is included, which matches the state before any queue is
            // selected.
            if (mQueueName == null) {
                return false;
            }
            if (!(mQueueName.equals("@@ALL_MERGE_QUEUES@@")) && !(mQueueName.equals(inImage.getMQName()))) {
                return false;
            }
            if (mPredicate != null && !iPredicateEvaluator.evaluate(inImage, mPredicate)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Uses the small size variant and a fixed preferred width of 110 pixels; the maximum equals
     * the preferred size, so the toolbar does not stretch it.
     */
    private class Slider extends JSlider {
        public Slider(int inMin, int inMax) {
            super(inMin, inMax);
            setOpaque(false);
            putClientProperty("JComponent.sizeVariant", "small");
        }
        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            size.width = 110;
            return size;
        }
        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }
    }
    
    /**
     * A double click opens the edit dialog only while the edit action is enabled, which excludes
     * the all-queues entry.
     */
    private class QueueListDoubleClickHandler extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1
                && e.getClickCount() == 2
                && iEditQueueAction.isEnabled())
            {
                // Called directly with a null event; EditQueueAction does not read its event.
                iEditQueueAction.actionPerformed(null);
            }
        }
    }
    
    /**
     * Keeps iQueueName equal to the selected queue and reloads the images table for it. Edit,
     * delete and duplicate are enabled only for real queues; the rejected-layouts action is
     * enabled for any selection, including all queues.
     */
    private class QueueListSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            String queueName = iQueueList.getSelectedQueueName();
            iQueueName = queueName;
            boolean isSelected = !"@@ALL_MERGE_QUEUES@@".equals(queueName);
            iEditQueueAction.setEnabled(isSelected);
            iDeleteQueueAction.setEnabled(isSelected);
            iDuplicateQueueAction.setEnabled(isSelected);
            iDisplayRejectedLayoutsAction.setEnabled(true);
            iTogglePausedAction.update();
            refreshImagesTable();
        }
    }
    
    /**
     * Any change to the queue list model renames the toggle actions and refreshes enabled states
     * and the layouts header.
     */
    private class QueueListModelHandler implements ListDataListener {
        @Override
        public void intervalAdded(ListDataEvent e) {
            update(e);
        }
        @Override
        public void intervalRemoved(ListDataEvent e) {
            update(e);
        }
        @Override
        public void contentsChanged(ListDataEvent e) {
            update(e);
        }
        
        private void update(ListDataEvent e) {
            iTogglePausedAction.update();
            iLayoutsListTogglePauzeAction.update();
            iLayoutsListAutoMergeAction.update();
            
            updateEnabledState();
            updateRejectedLayoutsHeader();
        }
    }
    
    /**
     * Status updates on every event; the rest waits until the selection settles. A single selected
     * row shows its cached entry in the details pane, and any other selection clears it.
     */
    private class ImagesListSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            updateStatus();
            if (!e.getValueIsAdjusting()) {
                updateEnabledState();
                int[] selectedRows = iImagesTable.getSelectedRows();
                if (selectedRows.length == 1) {
                    MQ_TQEntryWrapper wrapper = iImagesTableModel.getObjectInCacheAt(selectedRows[0]);
                    setEntryWrapper(wrapper);
                } else {
                    setEntryWrapper(null);
                }
            }
        }
    }   

    /**
     * Runs the update methods on each table change unless switched off; refresh and
     * refreshAndSelect switch it off while reloading, and build leaves it off until the first
     * refresh.
     */
    private class ImagesTableModelHandler implements TableModelListener {
        private boolean iListenerActive = true;
        public void setActive(boolean inActive) {
            iListenerActive = inActive;
        }
        @Override
        public void tableChanged(TableModelEvent e) {
            if (!iListenerActive) {
                return;
            }
            updateEnabledState();
            updateStatus();
        }
    }
    
    /**
     * Reacts only to settled selections, so dragging across the list starts the fetchers once.
     */
    private class LayoutsListSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (!e.getValueIsAdjusting()) {
                updateLayoutsDetailsPanel();
                updateStatus();
                updateEnabledState();
            }
        }
    }

    /**
     * When a content change covers the single selected stack, the details panel is given that
     * stack's current top layout, which may have changed.
     */
    private class LayoutsListDataHandler implements ListDataListener {
        @Override
        public void intervalAdded(ListDataEvent e) {
            listChanged(e);
        }
        @Override
        public void intervalRemoved(ListDataEvent e) {
            listChanged(e);
        }
        @Override
        public void contentsChanged(ListDataEvent e) {
            listChanged(e);
            
            int[] selectedIndices = iLayoutsList.getSelectedIndices();
            if (selectedIndices.length == 1) {
                int selectedIndex = selectedIndices[0];
                // For example, a change of rows 2 to 5 with row 4 selected updates the panel; with
                // row 7 selected it does not.
                if (e.getIndex0() <= selectedIndex && selectedIndex <= e.getIndex1()) {
                    PL_TMQLayoutStack layoutStack = iLayoutsList.getModel().getElementAt(selectedIndex);
                    Hashtable<String, Object> selectedLayout = layoutStack.getTopLayout();
                    iLayoutDetailsPanel.setLayoutProposal(selectedLayout);
                }
            }
        }
        
        private void listChanged(ListDataEvent event) {
            updateStatus();
            updateEnabledState();
        }
    }
    
    /**
     * Opens the editor on a double click inside a selected cell. locationToIndex returns the
     * nearest cell even for a point below the last one, so the cell bounds are checked to ignore
     * clicks in empty space.
     */
    private class LayoutDoubleClickHandler extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 2) && (!e.isConsumed())) {
                int rowIndex = iLayoutsList.locationToIndex(e.getPoint());
                if ((rowIndex >= 0) && (iLayoutsList.getSelectionModel().isSelectedIndex(rowIndex))) {
                    Rectangle bounds = iLayoutsList.getCellBounds(rowIndex, rowIndex);
                    if ((bounds != null) && (bounds.contains(e.getPoint()))) {
                        displayLayoutEditor();
                    }
                }
            }
        }
    }
    
    /**
     * When the resolution unit or distance precision changes, new formats are built and handed to
     * every component that shows measures, and the filter templates are reloaded.
     */
    private class PreferenceHandler implements PL_IPreferenceListener {
        public void preferenceChanged(String inName, Object inOldValue, Object inNewValue) {
            if ("RESOLUTION_UNIT".equals(inName) || "DIST_PREC".equals(inName)) {
                // Each format is built once and shared by all components that need that kind.
                BG_TMeasureFormat lengthFormat = createLengthFormat();
                Format resolutionFormat = createResolutionFormat();
                Format distanceFormat = createDistanceFormat();
                BG_TDimensionFormat dimensionFormat = createDimensionFormat();
                iImagesTable.setResolutionFormat(resolutionFormat);
                iImagesTable.setDistanceFormat(distanceFormat);
                iImageDetailsPanel.setResolutionFormat(resolutionFormat);
                iImageDetailsPanel.setDimensionFormat(dimensionFormat);
                iLayoutDetailsPanel.setResolutionFormat(resolutionFormat);
                iLayoutDetailsPanel.setDimensionFormat(dimensionFormat);
                iLayoutsList.setDimensionFormat(dimensionFormat);
                iLayoutEditor.setLengthFormat(lengthFormat);
                iLayoutEditor.setResolutionFormat(resolutionFormat);
                iLayoutEditor.setDimensionFormat(dimensionFormat);
                iScopeBar.getPredicateEditor().setTemplates(iFilterProvider.getTemplates());
            }
        }
    }
    
    /**
     * Reloads the predicate editor's templates from the filter provider on any change reported by
     * the custom fields monitor.
     */
    private class CustomFieldsChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
             iScopeBar.getPredicateEditor().setTemplates(iFilterProvider.getTemplates());
        }
    }
    
    /**
     * Last step of the filter path: it runs when the debouncer publishes a predicate and reloads
     * the table, which rereads the scope bar's predicate.
     */
    private class FilterChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent inEvent) {
            refreshImagesTable();
        }
    }
    
    /**
     * Passes each new scope bar predicate to the debouncer instead of reloading at once; the table
     * reloads when the debouncer fires its own predicate change.
     */
    private class PredicateChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent inEvent) {
            iPredicateDebouncer.setPredicate((BG_IPredicate) inEvent.getNewValue());
        }
    }
    
    private class SearchHandler extends PL_TSearchHandler {
        public SearchHandler(PL_TScopeBar inScopeBar) {
            super(inScopeBar);
        }
        
        @Override
        public void applyFilter(PL_TFilter inFilter, Object inFilterValue) {
            super.applyFilter(inFilter, inFilterValue);
            // Let the predicate debouncer pick up the new filter.
            iPredicateDebouncer.updatePredicate();
        }
    }
    
        
    /**
     * Pauses or resumes the queue selected in the queue list, or all queues for the all-queues
     * entry, by inverting the current state. update renames it to Pause or Resume to match, and
     * shows Pause when nothing is selected.
     */
    private class TogglePausedAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            String queueName = iQueueList.getSelectedQueueName();
            if ("@@ALL_MERGE_QUEUES@@".equals(queueName)) {
                pauseQueueAll(!iQueueListModel.isPausedAll());
            } else if (queueName != null) {
                pauseQueue(queueName, !iQueueListModel.isPaused(queueName));
            }
        }
        public void update() {
            String queueName = iQueueList.getSelectedQueueName();
            if ("@@ALL_MERGE_QUEUES@@".equals(queueName)) {
                if (iQueueListModel.isPausedAll()) {
                    putValue(NAME, Loc.translate("mergequeues.mi.RESUME_MERGE_QUEUE_ALL"));
                } else {
                    putValue(NAME, Loc.translate("mergequeues.mi.PAUSE_MERGE_QUEUE_ALL"));
                }
            } else if (queueName != null) {
                if (iQueueListModel.isPaused(queueName)) {
                    putValue(NAME, Loc.translate("mergequeues.mi.RESUME_MERGE_QUEUE"));
                } else {
                    putValue(NAME, Loc.translate("mergequeues.mi.PAUSE_MERGE_QUEUE"));
                }
            } else {
                putValue(NAME, Loc.translate("mergequeues.mi.PAUSE_MERGE_QUEUE"));
            }
        }
    }
    
    /**
     * The same toggle as TogglePausedAction, but for the queue the layouts list shows, so it works
     * from the layouts header.
     */
    private class LayoutsListTogglePauzeAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            String queueName = iLayoutsList.getMergeQueueName();
            if ("@@ALL_MERGE_QUEUES@@".equals(queueName)) {
                pauseQueueAll(!iQueueListModel.isPausedAll());
            } else if (queueName != null) {
                pauseQueue(queueName, !iQueueListModel.isPaused(queueName));
            }
        }
        public void update() {
            String queueName = iLayoutsList.getMergeQueueName();
            if ("@@ALL_MERGE_QUEUES@@".equals(queueName)) {
                if (iQueueListModel.isPausedAll()) {
                    putValue(NAME, Loc.translate("mergequeues.mi.RESUME_MERGE_QUEUE_ALL"));
                } else {
                    putValue(NAME, Loc.translate("mergequeues.mi.PAUSE_MERGE_QUEUE_ALL"));
                }
            } else if (queueName != null) {
                if (iQueueListModel.isPaused(queueName)) {
                    putValue(NAME, Loc.translate("mergequeues.mi.RESUME_MERGE_QUEUE"));
                } else {
                    putValue(NAME, Loc.translate("mergequeues.mi.PAUSE_MERGE_QUEUE"));
                }
            } else {
                putValue(NAME, Loc.translate("mergequeues.mi.PAUSE_MERGE_QUEUE"));
            }
        }
    }

    /**
     * Starts or cancels auto-merging for the shown queue. For all queues it cancels when any queue
     * is busy and starts all otherwise. Its name follows that state, and with no queue it shows
     * the cancel text.
     */
    private class LayoutsListToggleAutoMergeAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            String queueName = iLayoutsList.getMergeQueueName();
            if ("@@ALL_MERGE_QUEUES@@".equals(queueName)) {
                autoMergeQueueAll(!iQueueListModel.hasBusyQueue());
            } else if (queueName != null) {
                autoMergeQueue(queueName, !iQueueListModel.isBusy(queueName));
            }
        }
        public void update() {
            String queueName = iLayoutsList.getMergeQueueName();
            if ("@@ALL_MERGE_QUEUES@@".equals(queueName)) {
                if (iQueueListModel.hasBusyQueue()) {
                    putValue(NAME, Loc.translate("mergequeues.mi.CANCEL_AUTO_MERGE_ALL"));
                } else {
                    putValue(NAME, Loc.translate("mergequeues.mi.AUTO_MERGE_ALL"));
                }
            } else if (queueName != null) {
                if (iQueueListModel.isBusy(queueName)) {
                    putValue(NAME, Loc.translate("mergequeues.mi.CANCEL_AUTO_MERGE"));
                } else {
                    putValue(NAME, Loc.translate("mergequeues.mi.AUTO_MERGE"));
                }
            } else {
                putValue(NAME, Loc.translate("mergequeues.mi.CANCEL_AUTO_MERGE"));
            }
        }
    }
    
    /**
     * Opens the queue dialog without a queue. A returned queue is added to the model with its
     * paused flag and then selected, which also reloads the table through the selection handler.
     */
    private class AddQueueAction extends AbstractAction {
        public AddQueueAction() {
            putValue(NAME, Loc.translate("mergequeues.mi.NEW_MERGE_QUEUE"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }
        
        @Override
        public void actionPerformed(ActionEvent inEvent) {
            PL_TMQQueue newQueue = PL_TMQQueueEditDialog.editQueue(
                SwingUtilities.getWindowAncestor(iPressPlatesPanel),
                iContext.GetProxyProvider(),
                (PL_TJobElement)iContext.GetJob(), iQueueListModel, null,
                false);
            if (newQueue != null) {
                iQueueListModel.addQueueName(newQueue.getName(), newQueue.getQueueWrapper().isPaused());
                int index = iQueueList.indexOf(newQueue.getName());
                if (index != -1) {
                    iQueueList.getSelectionModel().setSelectionInterval(index, index);
                    iQueueList.ensureIndexIsVisible(index);
                }
            }
        }
    }
    
    /**
     * Edits the selected queue and reselects it by name afterwards; a null result leaves the
     * selection as it is.
     */
    private class EditQueueAction extends AbstractAction {
        public EditQueueAction() {
            putValue(NAME, Loc.translate("p.m.OPEN"));
        }
        
        @Override
        public void actionPerformed(ActionEvent inEvent) {
            PL_TMQQueue queue = getQueue(iQueueList.getSelectedQueueName());
            PL_TMQQueue editedQueue = PL_TMQQueueEditDialog.editQueue(
                SwingUtilities.getWindowAncestor(iPressPlatesPanel),
                iContext.GetProxyProvider(),
                (PL_TJobElement)iContext.GetJob(), iQueueListModel, queue,
                false);
            if (editedQueue != null) {
                int index = iQueueList.indexOf(editedQueue.getName());
                if (index != -1) {
                    iQueueList.getSelectionModel().setSelectionInterval(index, index);
                    iQueueList.ensureIndexIsVisible(index);
                }
            }
        }
    }
    
    /**
     * Asks for confirmation: a result of 2 returns without deleting, and any other result deletes.
     * Nothing happens if the queue could not be fetched.
     */
    private class DeleteQueueAction extends AbstractAction {
        public DeleteQueueAction() {
            putValue(NAME, Loc.translate("p.m.DEL"));
            putValue(ACTION_COMMAND_KEY, "delete");
        }
        
        @Override
        public void actionPerformed(ActionEvent inEvent) {
            PL_TMQQueue queue = getQueue(iQueueList.getSelectedQueueName());
            if (queue != null) {
                int result = Msg.yesc(
                    iPressPlatesPanel,
                    Loc.translate("mergequeues.message.DELETE_QUEUE", queue.getName()),
                    Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
                    Loc.translate("applications.caption.DELETE"));
                if (result == 2) {
                    return;
                }
                deleteQueue(queue);
            }
        }
    }
    
    /**
     * Opens the dialog with the selected queue and the duplicate flag set; the returned copy is
     * added and selected like a new queue.
     */
    private class DuplicateQueueAction extends AbstractAction {
        public DuplicateQueueAction() {
            putValue(NAME, Loc.translate("p.m.DUPLICATE"));
            putValue(ACTION_COMMAND_KEY, "duplicate");
        }
        
        @Override
        public void actionPerformed(ActionEvent inEvent) {
            PL_TMQQueue queue = getQueue(iQueueList.getSelectedQueueName());
            if (queue != null) {
                PL_TMQQueue duplicateQueue = PL_TMQQueueEditDialog.editQueue(
                    SwingUtilities.getWindowAncestor(iPressPlatesPanel),
                    iContext.GetProxyProvider(),
                    (PL_TJobElement)iContext.GetJob(), iQueueListModel, queue,
                    true);
                if (duplicateQueue != null) {
                    iQueueListModel.addQueueName(duplicateQueue.getName(), duplicateQueue.getQueueWrapper().isPaused());
                    int index = iQueueList.indexOf(duplicateQueue.getName());
                    if (index != -1) {
                        iQueueList.getSelectionModel().setSelectionInterval(index, index);
                        iQueueList.ensureIndexIsVisible(index);
                    }
                }
            }
        }
    }
    
    /**
     * Opens the layouts card for the selected queue. The restricted variant collects the selected
     * entries, and for a single queue with entries the user must confirm a layout request. All
     * queues, or no entries, skip the request. The source component is stored as the later focus
     * target.
     */
    private class DisplayRejectedLayoutsAction extends AbstractAction {
        private boolean mRestrictToSelectedImages;
        public DisplayRejectedLayoutsAction(boolean inRestrictToSelectedImages) {
            if (inRestrictToSelectedImages) {
                putValue(NAME, Loc.translate("mergequeues.mi.REQUEST_LAYOUTS"));
            } else {
                putValue(NAME, Loc.translate("mergequeues.mi.DISPLAY_REJECTED_LAYOUTS"));
            }
            if (BG_TSystem.MAC_OS_X) {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            } else {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK));
            }
            mRestrictToSelectedImages = inRestrictToSelectedImages;
        }
        
        @Override
        public void actionPerformed(ActionEvent inEvent) {
            String queueName = iQueueList.getSelectedQueueName();
            if (queueName != null) {
                try {
                    Vector<MQ_TQEntryWrapper> images = null;
                    if (mRestrictToSelectedImages) {
                        // A selection that is not returned as an entry array leaves images null,
                        // so no layouts are requested.
                        Object selectedImages = iImagesTable.getSelectedImages(true, false);
                        if (selectedImages instanceof MQ_TQEntryWrapper[]) {
                            images = new Vector<MQ_TQEntryWrapper>(Arrays.asList((MQ_TQEntryWrapper[]) selectedImages));
                        }
                    }
                    // Short-circuit order matters: requestLayout and its dialog run only for a
                    // single queue with an entry array, and a declined request stops here.
                    if ("@@ALL_MERGE_QUEUES@@".equals(queueName)
                        || images == null
                        || requestLayout(queueName, images))
                    {
                        Vector<Hashtable<String, Object>> layouts;
                        if ("@@ALL_MERGE_QUEUES@@".equals(queueName)) {
                            layouts = iPLProxy.getMPProposals();
                        } else {
                            layouts = iPLProxy.getMPProposals(queueName, null);
                        }
                        if (mRestrictToSelectedImages) {
                            iDisplayMergeQueuesAction.setDefaultFocusedComponent(iImagesTable);
                        } else {
                            iDisplayMergeQueuesAction.setDefaultFocusedComponent(iQueueList);
                        }
                        displayLayouts(queueName, images, layouts);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Used by the title popup menu; choosing the queue that is already shown does nothing.
     */
    private class DisplayRejectedLayoutsForQueueAction extends AbstractAction {
        private String mQueueName;
        public DisplayRejectedLayoutsForQueueAction(String inQueueName, Icon inIcon) {
            mQueueName = inQueueName;
            if ("@@ALL_MERGE_QUEUES@@".equals(inQueueName)) {
                putValue(NAME, Loc.translate("mergequeues.mi.ALL_MERGE_QUEUES"));
            } else {
                putValue(NAME, inQueueName);
            }
            putValue(SMALL_ICON, inIcon);
        }
        
        @Override
        public void actionPerformed(ActionEvent inEvent) {
            if (mQueueName.equals(iLayoutsList.getMergeQueueName())) {
                return;
            }
            try {
                Vector<Hashtable<String, Object>> layouts;
                if ("@@ALL_MERGE_QUEUES@@".equals(mQueueName)) {
                    layouts = iPLProxy.getMPProposals();
                } else {
                    layouts = iPLProxy.getMPProposals(mQueueName, null);
                }
                displayLayouts(mQueueName, null, layouts);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Leaves the layouts card. It stops any manual-merge session opened for a layout request,
     * reselects the queue the layouts were for, shows the images card and focuses the component
     * chosen when the layouts were opened.
     */
    private class DisplayMergeQueuesAction extends AbstractAction {
        private JComponent mDefaultFocusedComponent;
        public DisplayMergeQueuesAction() {
            putValue(NAME, Loc.translate("mergequeues.button.BACK_TO_MERGE_QUEUES"));
            if (BG_TSystem.MAC_OS_X) {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            } else {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK));
            }
        }
        
        public void setDefaultFocusedComponent(JComponent inComponent) {
            mDefaultFocusedComponent = inComponent;
        }
        
        @Override
        public void actionPerformed(ActionEvent inEvent) {
            if (mManualMergeToken != null) {
                try {
                    iPLProxy.ManMergeMQStop(iManualNesterIdentification, mManualMergeToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mManualMergeToken = null;
            }
            String mergeQueueName = iLayoutsList.getMergeQueueName();
            // Reselects only when the name differs, avoiding a selection event and a table reload
            // for the same queue.
            if (!mergeQueueName.equals(iQueueList.getSelectedQueueName())) {
                iQueueList.setSelectedQueueName(mergeQueueName);
            }
            displayPressPlates();
            if (mDefaultFocusedComponent != null) {
                mDefaultFocusedComponent.requestFocusInWindow();
            }
        }
    }
    
    /**
     * Down with the platform modifier opens the editor from the layouts card; this action is used
     * only through that key binding in build.
     */
    private class DisplayLayoutEditorAction extends AbstractAction {
        public DisplayLayoutEditorAction() {
            if (BG_TSystem.MAC_OS_X) {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            } else {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK));
            }
        }
        
        @Override
        public void actionPerformed(ActionEvent inEvent) {
            displayLayoutEditor();
        }
    }
    
    private class DisplayLayoutsAction extends AbstractAction {
        public DisplayLayoutsAction() {
            putValue(NAME, Loc.translate("mergequeues.mi.BACK_TO_LAYOUTS"));
        }
        
        @Override
        public void actionPerformed(ActionEvent inEvent) {
            displayLayouts();
            iLayoutsList.requestFocusInWindow();
        }
    }
    
    /**
     * Exceptions from the server call are only printed; the table shows the result when it next
     * updates.
     */
    private class HoldImagesAction extends AbstractAction {
        public HoldImagesAction() {
            putValue(NAME, Loc.translate("mergequeues.mi.HOLD"));
        }
        
        @Override
        public void actionPerformed(ActionEvent evt) {
            try {
                holdSelectedImages(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private class ReleaseImagesAction extends AbstractAction {
        public ReleaseImagesAction() {
            putValue(NAME, Loc.translate("mergequeues.mi.RELEASE"));
        }
        
        @Override
        public void actionPerformed(ActionEvent evt) {
            try {
                holdSelectedImages(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Forces out the selection: loaded entries by IDs together with the current queue name,
     * otherwise by the selection's filter set.
     */
    private class ForceOutImagesAction extends AbstractAction {
        public ForceOutImagesAction() {
            putValue(NAME, Loc.translate("mergequeues.mi.FORCE_OUT_IMAGES"));
        }
        
        @Override
        @SuppressWarnings("unchecked")
        public void actionPerformed(ActionEvent evt) {
            Object selectedImages = iImagesTable.getSelectedImages(true);
            if (selectedImages instanceof MQ_TQEntryWrapper[]) {
                Vector<String> ids = new Vector<String>(((MQ_TQEntryWrapper[]) selectedImages).length);
                for (MQ_TQEntryWrapper wrapper : (MQ_TQEntryWrapper[]) selectedImages) {
                    ids.add(wrapper.getId());
                }
                try {
                    iPLProxy.ForceoutMQEntries(iQueueName, ids);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (selectedImages instanceof DB_TFilterSet) {
                try {
                    iPLProxy.ForceoutMQEntries((DB_TFilterSet) selectedImages);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Confirms before deleting; a single entry is named by its file, other selections get a
     * general message. A result of 2 cancels. The selection is cleared before the server call,
     * after its IDs or filter set have been captured.
     */
    private class DeleteImagesAction extends AbstractAction {
        public DeleteImagesAction() {
            putValue(NAME, Loc.translate("pl.but.DEL"));
            putValue(ACTION_COMMAND_KEY, "delete");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        }
        
        @Override
        @SuppressWarnings("unchecked")
        public void actionPerformed(ActionEvent evt) {
            Object selectedImages = iImagesTable.getSelectedImages(true);
            if (selectedImages instanceof MQ_TQEntryWrapper[]) {
                int result = 2;
                if (((MQ_TQEntryWrapper[]) selectedImages).length == 1) {
                    MQ_TQEntryWrapper wrapper = ((MQ_TQEntryWrapper[]) selectedImages)[0];
                    result = Msg.yesc(
                        iPressPlatesPanel,
                        Loc.translate("mergequeues.message.DELETE_IMAGE", wrapper.getFileName()),
                        Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
                        Loc.translate("applications.caption.DELETE"));
                } else {
                    result = Msg.yesc(
                        iPressPlatesPanel,
                        Loc.translate("mergequeues.message.DELETE_MULTIPLE_IMAGES"),
                        Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
                        Loc.translate("applications.caption.DELETE"));
                }
                if (result == 2) {
                    return;
                }
                iImagesTable.clearSelection();
                Vector<String> ids = new Vector<String>(((MQ_TQEntryWrapper[]) selectedImages).length);
                for (MQ_TQEntryWrapper wrapper : (MQ_TQEntryWrapper[]) selectedImages) {
                    ids.add(wrapper.getId());
                }
                try {
                    iPLProxy.DeleteMQEntries(ids);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (selectedImages instanceof DB_TFilterSet) {
                int result = Msg.yesc(
                    iPressPlatesPanel,
                    Loc.translate("mergequeues.message.DELETE_MULTIPLE_IMAGES"),
                    Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
                    Loc.translate("applications.caption.DELETE"));
                if (result == 2) {
                    return;
                }
                iImagesTable.clearSelection();
                try {
                    iPLProxy.DeleteMQEntries((DB_TFilterSet) selectedImages);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Jumps to the file of the single selected entry through the task monitor's event consumer,
     * printing the target first.
     */
    private class GoToFileAction extends AbstractAction {
        public GoToFileAction() {
            putValue(NAME, Loc.translate("p.m.GoToFil"));
        }
        
        @Override
        public void actionPerformed(ActionEvent evt) {
            try {
                BG_TURL url = getSelectedFile();
                if (url != null) {
                    TM_IEventConsumer eventConsumer = iContext.GetTaskMonitorEventConsumer();
                    System.out.println("attempt to jump to "+ url.toString2());
                    eventConsumer.GoToFile(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Shows the file info dialog for the single selected entry, using the file server, CMS and
     * config server proxies; any failure is printed.
     */
    private class FileInfoAction extends AbstractAction {
        public FileInfoAction() {
            putValue(NAME, Loc.translate("tgf.toolbar.info"));
        }
        
        @Override
        public void actionPerformed(ActionEvent inEvent) {
            BG_TURL url = getSelectedFile();
            if (url != null) {
                requestFileInfo(url);
            }
        }
        
        private void requestFileInfo(BG_TURL inURL) {
            try {
                FS_TProxy fsProxy = iContext.GetProxyProvider().GetFileServerProxy();
                CMS_TProxy cmsProxy = getCMSProxy();
                CFS_TProxy cfsProxy = iContext.GetProxyProvider().GetConfigServerProxy();
                FS_TFileInfoDataProvider dataProvider = new FS_TFileInfoDataProvider(fsProxy, cmsProxy);
                FS_TFileInfoDelegate delegate = new FS_TFileInfoDelegate(cfsProxy);
                FI_TData data = new FI_TData(inURL, dataProvider);
                FI_TDialog.ShowInfo(getPanel(), data, delegate, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exposes the top layout of the single selected stack; it appears in the layouts list popup
     * menu.
     */
    private class ExposeLayoutAction extends AbstractAction {
        public ExposeLayoutAction() {
            putValue(NAME, Loc.translate("mergequeues.mi.EXPOSE"));
        }
        
        @Override
        public void actionPerformed(ActionEvent inEvent) {
            int[] selectionIndices = iLayoutsList.getSelectedIndices();
            if (selectionIndices.length != 1) {
                return;
            }
            int selectedIndex = selectionIndices[0];
            PL_TMQLayoutStack layoutStack = iLayoutsList.getModel().getElementAt(selectedIndex);
            Hashtable<String, Object> layout = layoutStack.getTopLayout();
            exposeLayout(layout);
        }
    }

    /**
     * Checks an edited layout before exposing it. No repositioned images, or clipped images, stop
     * with an error. Overlapping images stop with an error on a negative TIFF and otherwise need
     * confirmation. A layout without edit info is exposed with no checks.
     */
    private class ExposeCustomLayoutAction extends AbstractAction {
        public ExposeCustomLayoutAction() {
            putValue(NAME, Loc.translate("mergequeues.mi.EXPOSE"));
        }
        
        @Override
        public void actionPerformed(ActionEvent inEvent) {
            Hashtable<String, Object> layout = iLayoutEditor.getLayoutProposal();
            if (layout != null) {
                Hashtable<String, Object> proposal = (Hashtable<String, Object>) layout.get("Proposal");
                Hashtable<String, Object> editInfo = (Hashtable<String, Object>) proposal.get("Edited");
                if (editInfo != null) {
                    Vector<Hashtable<String, Object>> positionedImages = (Vector<Hashtable<String, Object>>) editInfo.get("RepositionedImages");
                    if (positionedImages.isEmpty()) {
                        Msg.err(getPanel(),
                            Loc.translate("mergequeues.message.EXPOSE_EMPTY_MERGED_PLATE"),
                            Loc.translate("mergequeues.info.EXPOSE_EMPTY_MERGED_PLATE"));
                        return;
                    }
                    Boolean clippedImages = (Boolean) editInfo.get("ClippedImages");
                    if (Boolean.TRUE.equals(clippedImages)) {
                        Msg.err(getPanel(),
                            Loc.translate("mergequeues.message.EXPOSE_CLIPPED_IMAGES"),
                            Loc.translate("mergequeues.info.EXPOSE_CLIPPED_IMAGES"));
                        return;
                    }
                    Boolean overlappingImages = (Boolean) editInfo.get("OverlappingImages");
                    if (Boolean.TRUE.equals(overlappingImages)) {
                        if (Boolean.TRUE.equals(proposal.get("NegativeTiff"))) {
                            Msg.err(getPanel(),
                                Loc.translate("mergequeues.message.EXPOSE_OVERLAPPING_ON_NEGATIVE_TIFF"),
                                Loc.translate("mergequeues.info.EXPOSE_OVERLAPPING_ON_NEGATIVE_TIFF"));
                            return;
                        }
                        // Only option 0 lets the expose continue.
                        int option = Msg.yesc(getPanel(),
                            Loc.translate("mergequeues.message.EXPOSE_OVERLAPPING_IMAGES"),
                            Loc.translate("mergequeues.info.EXPOSE_OVERLAPPING_IMAGES"),
                            Loc.translate("mergequeues.button.EXPOSE_ANYWAY"),
                            null,
                            true);
                        if (option != 0) {
                            return;
                        }
                    }
                }
                exposeLayout(layout);
            }
        }
    }

    /**
     * Opens the table's column selection dialog; it is mapped to the columns menu item.
     */
    private class ColumnsAction extends AbstractAction {
        public ColumnsAction() {
            putValue(NAME, Loc.translate("mergequeues.mi.SELECT_COLUMNS"));
            putValue(ACTION_COMMAND_KEY, "columns");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            iImagesTable.showColumnSelectionDialog();
        }
    }

    /**
     * Bound to F5 in the queue list and images table and to the refresh menu item.
     */
    private class RefreshAction extends AbstractAction {
        public RefreshAction() {
            putValue(ACTION_COMMAND_KEY, "refresh");
        }

        @Override
        public void actionPerformed(ActionEvent inActionEvent) {
            refresh();
        }
    }
    
    /**
     * Carries the removal reason to the Swing event thread, where the editor clears its proposal.
     */
    private class ClearLayoutEditorTask implements Runnable {
        private String mReason;
        
        public ClearLayoutEditorTask(String inReason) {
            mReason = inReason;
        }
         
        @Override
        public void run() {
            iLayoutEditor.clearLayoutProposal(mReason);
        }
    }
    
    /**
     * Opens a manual-merge session for the queue in the background, retrying once after
     * re-registering if the start fails or returns no token, then asks the server for layouts. The
     * token is kept for DisplayMergeQueuesAction and destroy to stop. done replaces the list's
     * layouts on the event thread unless cancelled.
     */
    private class RequestLayoutWorker extends SwingWorker<Vector<Hashtable<String, Object>>, Void> {
        private String mQueueName;
        public RequestLayoutWorker(String inQueueName, Vector<MQ_TQEntryWrapper> inImages) {
            mQueueName = inQueueName;
        }
        
        @Override
        @SuppressWarnings("unchecked")
        protected Vector<Hashtable<String, Object>> doInBackground() throws Exception {
            String token;
            try {
                token = iPLProxy.ManMergeMQStart(iManualNesterIdentification, mQueueName, 4);
                if (token == null) {
                    throw new RuntimeException("No token returned.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                iPLProxy.ManMergeRegister(iManualNesterIdentification);
                token = iPLProxy.ManMergeMQStart(iManualNesterIdentification, mQueueName, 4);
            }
            // Written from the worker thread and read on the event thread when the session is
            // stopped.
            mManualMergeToken = token;
            return iPLProxy.ManMergeMQLayout(iManualNesterIdentification, token, null);
        }
        
        @Override
        protected void done() {
            if (isCancelled()) {
                return;
            }
            try {
                Vector<Hashtable<String, Object>> layouts = get();
                iLayoutsList.setLayouts(layouts);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * First step of the fetch chain. It sleeps 200 ms so that a quick series of selections, each
     * cancelling the last, queries only once. It then looks up the entries whose IDs appear in the
     * proposal's PositionedImages.
     */
    private class PlatesFetcher extends SwingWorker<Vector<MQ_TQEntryWrapper>, Vector<MQ_TQEntryWrapper>> {
        private Hashtable<String, Object> mMergedPlate;
        public PlatesFetcher(Hashtable<String, Object> inPlateWrapper) {
            if(inPlateWrapper == null) {
                throw new NullPointerException("inPlateWrapper cannot be null");
            }
            mMergedPlate = inPlateWrapper;
        }
        
        @Override
        @SuppressWarnings("unchecked")
        protected Vector<MQ_TQEntryWrapper> doInBackground() throws Exception {
            // Wait 200 ms before querying the press plates.
            Thread.sleep(200);
            Vector<Hashtable<String, Object>> positionedImages = (Vector<Hashtable<String, Object>>) ((Hashtable<String, Object>) mMergedPlate.get("Proposal")).get("PositionedImages");
            String[] imageIds = new String[positionedImages.size()];
            for (int i = 0; i < positionedImages.size(); i++) {
                Hashtable<String, Object> positionedImage = positionedImages.get(i);
                imageIds[i] = (String) positionedImage.get("ID");
            }
            // One in filter on the first images column matches all the IDs in a single query.
            DB_TFilter databaseFilter = new DB_TFilter(PL_IIF.sMQImgsCols[0], " in ", imageIds);
            DB_TFilterSet filterSet = new DB_TFilterSet();
            filterSet.Add(databaseFilter);
            MQ_TQEntryWrapper[] wrappers = iPLProxy.QueryMQImgsAll(filterSet, new short[] { 12 });
            return new Vector<MQ_TQEntryWrapper>(Arrays.asList(wrappers));
        }
        
        @Override
        protected void done() {
            // A cancelled worker belongs to an older selection, so its result is dropped.
            if (isCancelled()) {
                return;
            }
            try {
                Vector<MQ_TQEntryWrapper> pressPlates = get();
                setPressPlates(pressPlates);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches preview bytes for each positioned image, decodes them with the toolkit and waits on
     * a MediaTracker, so the views receive the images keyed by ID only after loading has finished.
     */
    private class PreviewsFetcher extends SwingWorker<Hashtable<String, Image>, Hashtable<String, Image>> {
        private Hashtable<String, Object> mMergedPlate;
        public PreviewsFetcher(Hashtable<String, Object> inPlateWrapper) {
            if(inPlateWrapper == null) {
                throw new NullPointerException("inPlateWrapper cannot be null");
            }
            mMergedPlate = inPlateWrapper;
        }
        
        @Override
        @SuppressWarnings("unchecked")
        protected Hashtable<String, Image> doInBackground() throws Exception {
            Vector<Hashtable<String, Object>> positionedImages = (Vector<Hashtable<String, Object>>) ((Hashtable<String, Object>) mMergedPlate.get("Proposal")).get("PositionedImages");
            Vector<String> imageIds = new Vector<String>(positionedImages.size());
            for (int i = 0; i < positionedImages.size(); i++) {
                Hashtable<String, Object> positionedImage = positionedImages.get(i);
                imageIds.add((String) positionedImage.get("ID"));
            }
            // One server call returns the bytes for all IDs.
            Hashtable<String, byte[]> previewData = iPLProxy.FetchMQImgPreviews(imageIds);
            MediaTracker mediaTracker = new MediaTracker(getPanel());
            Hashtable<String, Image> previewImages = new Hashtable<String, Image>(previewData.size());
            for (Map.Entry<String, byte[]> entry : previewData.entrySet()) {
                Image image = Toolkit.getDefaultToolkit().createImage(entry.getValue());
                mediaTracker.addImage(image, 0);
                previewImages.put(entry.getKey(), image);
            }
            // Blocks the worker thread, not the event thread, until every image has loaded or
            // failed.
            mediaTracker.waitForAll();
            return previewImages;
        }

        @Override
        protected void done() {
            if (isCancelled()) {
                return;
            }
            try {
                Hashtable<String, Image> previewImages = get();
                setPreviewImages(previewImages);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches cut data for every positioned image of the layout in one call, keyed by image ID.
     */
    private class CutDatasFetcher extends SwingWorker<Hashtable<String, PL_TMQImageCutDataWrapper>, Void> {
        private Hashtable<String, Object> mMergedPlate;
        public CutDatasFetcher(Hashtable<String, Object> inMergedPlate) {
            if(inMergedPlate == null) {
                throw new NullPointerException("inMergedPlate cannot be null");
            }
            mMergedPlate = inMergedPlate;
        }
        
        @Override
        @SuppressWarnings("unchecked")
        protected Hashtable<String, PL_TMQImageCutDataWrapper> doInBackground() throws Exception {
            Vector<Hashtable<String, Object>> positionedImages = (Vector<Hashtable<String, Object>>) ((Hashtable<String, Object>) mMergedPlate.get("Proposal")).get("PositionedImages");
            Vector<String> imageIds = new Vector<String>(positionedImages.size());
            for (int i = 0; i < positionedImages.size(); i++) {
                Hashtable<String, Object> positionedImage = positionedImages.get(i);
                imageIds.add((String) positionedImage.get("ID"));
            }
            return iPLProxy.FetchMQImgCutDatas(imageIds);
        }

        @Override
        protected void done() {
            if (isCancelled()) {
                return;
            }
            try {
                Hashtable<String, PL_TMQImageCutDataWrapper> cutDatas = get();
                setCutDatas(cutDatas);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reacts to two operations in PlPlugIn or MQPlugIn events. When a removed proposal's Id
     * matches the editor's, the editor is cleared with the event's reason. When the shown queue is
     * updated with a KeepTogether change, the layouts sort order is recomputed. Both UI changes
     * are posted with invokeLater so they run on the Swing event thread.
     */
    private class EventBrokerHandler implements EB_IHandler {
        public void HandleEvent(Hashtable<?, ?> inEvtInfo) {
            Object type = inEvtInfo.get("Type");
            if (("PlPlugIn".equals(type)) || ("MQPlugIn".equals(type))) {
                Object operation = inEvtInfo.get("Operation");
                if ("mq-mpproposalremoved".equals(operation)) {
                    // Without a proposal in the editor, the removal cannot concern it.
                    String activeProposalId = iLayoutEditor.getLayoutProposalId();
                    if (activeProposalId == null) {
                        // No layout proposal is shown in the editor.
                        return;
                    }
                    Hashtable<String, Object> ppinst = (Hashtable<String, Object>) inEvtInfo.get("mppinst");
                    Hashtable<String, Object> proposal = (Hashtable<String, Object>) ppinst.get("Proposal");
                    String proposalId = (String) proposal.get("Id");
                    if (activeProposalId.equals(proposalId)) {
                        String reason = (String) inEvtInfo.get("removalreason");
                        SwingUtilities.invokeLater(new ClearLayoutEditorTask(reason));
                    }
                } else if ("MQUpdated".equals(operation)) {
                    MQ_TMQWrapper mqWrapper = (MQ_TMQWrapper) inEvtInfo.get("mq-inst");
                    // Only updates for the queue the images table shows are considered.
                    if (mqWrapper == null ||
                        !mqWrapper.getName().equals(iQueueName)) {
                        return;
                    }
                    Map<String, Object> changes = (Map<String, Object>) inEvtInfo.get("newValues");
                    if (changes != null && changes.containsKey("KeepTogether")) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // The wrapper from the event is passed in, so no server fetch is
                                // needed.
                                updateLayoutsListSortOrder(mqWrapper.getName(), mqWrapper);
                            }
                        });
                    }
                }
            }
        }
    }
    
    private class LayoutEditorSelectionChangeHandler implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            updateStatus();
        }
    }

    /**
     * Shows the attributes and a preview of one queue entry; the attributes are hidden while no
     * entry is set. The format setters redraw the current entry, so preference changes show at
     * once.
     */
    private class ImageDetailsPanel extends JPanel {
        private MQ_TQEntryWrapper mQueueEntry;
        private DateFormat mDateFormat = BG_TDateFormats.getPanelInstance();
        private Format mResolutionFormat = new BG_TMeasureFormatAdapter(Unit.getPixelsPerInchUnit(), Unit.getPixelsPerInchUnit());
        private BG_TDimensionFormat mDimensionFormat = new BG_TDimensionFormat();
        private JLabel mFileName;
        private JLabel mInk;
        private JLabel mCustomer;
        private JLabel mSubmitDate;
        private JLabel mDueDate;
        private JLabel mImageSize;
        private JLabel mResolution;
        private JLabel mState;
        private JPanel mAttributesContainer;
        private PL_TMQImagePreviewPanel mImagePreview;
        
        public ImageDetailsPanel() {
            mFileName = BG_TLabel.createValueLabel();
            mInk = BG_TLabel.createValueLabel();
            mCustomer = BG_TLabel.createValueLabel();
            mSubmitDate = BG_TLabel.createValueLabel();
            mDueDate = BG_TLabel.createValueLabel();
            mImageSize = BG_TLabel.createValueLabel();
            mResolution = BG_TLabel.createValueLabel();
            mState = BG_TLabel.createValueLabel();
            mImagePreview = new PL_TMQImagePreviewPanel();
            BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);
            mAttributesContainer = new JPanel();
            mAttributesContainer.setOpaque(false);
            mAttributesContainer.setLayout(new BG_TPageBoxLayout());
            mAttributesContainer.add(new BG_TParameterContainer(
                parameterGroup,
                mFileName,
                new BG_TSoftLabel(Loc.translate("mergequeues.label.FILE_NAME"))));
            mAttributesContainer.add(new BG_TParameterContainer(
                parameterGroup,
                mInk,
                new BG_TSoftLabel(Loc.translate("mergequeues.label.INK"))));
            mAttributesContainer.add(new BG_TParameterContainer(
                parameterGroup,
                mCustomer,
                new BG_TSoftLabel(Loc.translate("mergequeues.label.CUSTOMER_NAME"))));
            mAttributesContainer.add(new BG_TParameterContainer(
                parameterGroup,
                mSubmitDate,
                new BG_TSoftLabel(Loc.translate("mergequeues.label.SUBMIT_DATE"))));
            mAttributesContainer.add(new BG_TParameterContainer(
                parameterGroup,
                mDueDate,
                new BG_TSoftLabel(Loc.translate("mergequeues.label.DUE_DATE"))));
            mAttributesContainer.add(new BG_TParameterContainer(
                parameterGroup,
                mImageSize,
                new BG_TSoftLabel(Loc.translate("mergequeues.label.SIZE"))));
            mAttributesContainer.add(new BG_TParameterContainer(
                parameterGroup,
                mResolution,
                new BG_TSoftLabel(Loc.translate("mergequeues.label.RESOLUTION"))));
            mAttributesContainer.add(new BG_TParameterContainer(
                parameterGroup,
                mState,
                new BG_TSoftLabel(Loc.translate("mergequeues.label.STATE"))));
            mAttributesContainer.setVisible(false);
            JPanel imagePreviewContainer = new JPanel();
            imagePreviewContainer.setOpaque(false);
            imagePreviewContainer.setLayout(new BorderLayout());
            imagePreviewContainer.add(mImagePreview, BorderLayout.NORTH);
            JPanel detailsContainer = new JPanel();
            detailsContainer.setBackground(UIManager.getColor("Table.background"));
            detailsContainer.setBorder(new EmptyBorder(5, 5, 5, 5));
            detailsContainer.setLayout(new BorderLayout());
            detailsContainer.add(imagePreviewContainer, BorderLayout.EAST);
            detailsContainer.add(mAttributesContainer, BorderLayout.CENTER);
            JScrollPane scrollPane = new JScrollPane(detailsContainer);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            setLayout(new BorderLayout());
            add(scrollPane, BorderLayout.CENTER);
            if (!BG_TSystem.MAC_OS_X) {
                add(new TitlePanel(), BorderLayout.NORTH);
            }
        }
        
        public void setResolutionFormat(Format inFormat) {
            mResolutionFormat = inFormat;
            if (mQueueEntry != null) {
                updateEntryWrapperInfo(mQueueEntry);
            }
        }
        
        public void setDimensionFormat(BG_TDimensionFormat inFormat) {
            mDimensionFormat = inFormat;
            if (mQueueEntry != null) {
                updateEntryWrapperInfo(mQueueEntry);
            }
        }
        
        /**
         * The preview panel is cancelled on every call and restarted only for a non-null entry.
         */
        public void setEntryWrapper(MQ_TQEntryWrapper inEntryWrapper) {
            mQueueEntry = inEntryWrapper;
            if (inEntryWrapper != null) {
                updateEntryWrapperInfo(inEntryWrapper);
            }
            mAttributesContainer.setVisible(inEntryWrapper != null);
            mImagePreview.cancel();
            if (inEntryWrapper != null) {
                mImagePreview.updatePreviewIcon(inEntryWrapper);
            }
        }
        
        /**
         * States are checked in the order rejected, forced out, on hold, waiting; a rejected entry
         * with reason R reads as the rejected text followed by (R).
         */
        private String getStateText(MQ_TQEntryWrapper inEntryWrapper) {
            if (inEntryWrapper.isRejected()) {
                String text = Loc.translate("mergequeues.state.REJECTED");
                String rejectReason = inEntryWrapper.getRejReason();
                if (rejectReason != null && !rejectReason.isEmpty()) {
                    text += " (" + rejectReason + ")";
                }
                return text;
            } else if (inEntryWrapper.isForceOut()) {
                return Loc.translate("mergequeues.state.FORCED_OUT");
            } else if (inEntryWrapper.isOnHold()) {
                return Loc.translate("mergequeues.state.PAUSED");
            } else {
                return Loc.translate("mergequeues.state.WAITING");
            }
        }
        
        private void updateEntryWrapperInfo(MQ_TQEntryWrapper inEntryWrapper) {
            mFileName.setText(inEntryWrapper.getFileName());
            mInk.setText(inEntryWrapper.getInk());
            mCustomer.setText(inEntryWrapper.getCustomerName());
            // A missing date leaves the label empty.
            mSubmitDate.setText((inEntryWrapper.getSubmitDate() != null) ? mDateFormat.format(inEntryWrapper.getSubmitDate()) : null);
            mDueDate.setText((inEntryWrapper.getDueDate() != null) ? mDateFormat.format(inEntryWrapper.getDueDate()) : null);
            mImageSize.setText(mDimensionFormat.format(inEntryWrapper.getSizeH(), inEntryWrapper.getSizeV()));
            mResolution.setText(mResolutionFormat.format(Integer.valueOf(inEntryWrapper.getResolution())));
            mState.setText(getStateText(inEntryWrapper));
        }

        /**
         * Title strip, added only off Mac OS X; the Windows 7 look gives it a title border with 5
         * pixels of padding on each side.
         */
        private class TitlePanel extends JPanel {
            public TitlePanel() {
                if (BG_TSystem.useWindows7LookAndFeel()) {
                    setBorder(new CompoundBorder(BG_TTheme.createTitleBorder(), new EmptyBorder(0, 5, 0, 5)));
                }
                setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
                add(new JLabel(Loc.translate("mergequeues.title.DETAILS")));
                add(Box.createHorizontalGlue());
            }
        }
    }
}
