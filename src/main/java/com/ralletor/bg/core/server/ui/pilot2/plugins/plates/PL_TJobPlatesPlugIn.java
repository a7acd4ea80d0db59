/*
 * Builds and runs a Swing plug-in that lists plate separations in a table, shows details and a
 * preview image for a single selected plate, and offers actions on the selection. `init` wires the
 * parts together. A scope bar with a search field feeds predicate changes through a debouncer into
 * the table. Table selection drives the details panel, a background preview fetch, action
 * enablement and the status line. Frame-context events, event-broker events, broker reconnects and
 * preference changes refresh the table or rebuild the number formats. The plug-in is expected to
 * go through `init`, then `show` and `hide` while in use, and finally `destroy`, which unregisters
 * the global listeners added in `init`.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.fileinfo.def.FI_TData;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDataProvider;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDelegate;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TDimensionFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTableSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.measure.BG_TUnitFormatSymbols;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrame;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Plug-in for the plates view. It can run standalone or embedded in an overview plug-in. When
 * embedded, it skips its own job reconfiguration and frame-context handling, and the host drives
 * it through `setJobAndSelect` and `setGroupIdAndSelect`.
 */
@SuppressWarnings("deprecation")
public class PL_TJobPlatesPlugIn
    extends PL_IPlugin
{
    static
    {
        // Registers the localization databases once, at class load, so every `Loc.translate` call
        // made by instances can resolve its keys.
        Loc.addDatabase("imgset");
        Loc.addDatabase("devices");
    }

    /**
     * Key under which the table's own preferences are stored in the hashtable built by
     * `GetUserPreferences` and read back by `SetUserPreferences`.
     */
    private static final String sTablePrefs  = "TablePrefs";
    
    /**
     * Action command strings. `DefaultAction.actionPerformed` compares against these to decide
     * which branch runs, so each must stay unique among the commands created in `init`.
     */
    private static final String sAcResubmitPressPlates = "resubmitPressPlates";
    private static final String sAcDFSReport = "DFSReport";
    private static final String sAcGoToFil   = "gtf";
    private static final String sAcFileInfo  = "finfo";
    private static final String sAcGoToMP    = "gtmp";
    private static final String sAcShowRelatedTasks = "showRelatedTasks";

    /**
     * True between `show` and `hide`. `JobSelected` context events are acted on only while this is
     * set; a hidden plug-in catches up in `show` instead.
     */
    private boolean                iActive = false;

    /**
     * Listens for frame-context and event-broker events with the selector built in `init`; it is
     * removed from the context in `destroy`.
     */
    private FrameContextHandler    iEvHandler;
    private PL_TFrameContext       iContext;
    private JPanel                 iContent;
    /**
     * Toolbar items, built lazily on the first `getToolbarItems` call and returned as the same
     * array afterwards.
     */
    private Object[]               iToolbarItems;

    // Actions
    private DefaultAction          iAcColumns;
    private DefaultAction          iAcViewer;
    private DefaultAction          iAcDFSReport;
    private DefaultAction          iAcRefresh;
    private DefaultAction          iAcResubmitPressPlates;
    private DefaultAction          iAcOpenJob;
    private DefaultAction          iAcGoToFil;
    private DefaultAction          iAcFileInfo;
    private DefaultAction          iAcGoToMP;
    private DefaultAction          iAcShowRelatedTasks;
    /**
     * Enabled only when at least one selected plate has the ST05:MQ expose state, as decided in
     * `whenPlatesSelected`.
     */
    private ShowInPlateMergerAction iAcShowInPlateMerger;

    private PL_TScopeBar                   mScopeBar;
    private BG_TSearchField                mSearchField;
    private PL_TPlateSepsFilterProvider    mFilterProvider;
    /**
     * Sits between the scope bar and the table. The scope bar's predicate changes go in, and its
     * own `predicate` property change triggers the table filter update.
     */
    private BG_TPredicateDebouncer         mPredicateDebouncer;
    private SearchHandler                  mSearchHandler;

    private EventBrokerConnectionHandler   iEventBrokerConnectionHandler;
    private PreferenceChangeHandler        mPreferenceChangeHandler;

    private PL_TPlateSepsTable     iPlateSepsTable;
    /**
     * Set from the constructor flag. When true, `reconfigure` and
     * `FrameContextHandler.HandleCEEvent` return at once.
     */
    private boolean                iEmbeddedInOverviewPlugin;
    /**
     * Read once per instance from the `fp.dfsreport` setting. It controls whether the popup menu
     * gets the DFS report entry.
     */
    private boolean                iAcDFSReportSupported;

    // Details content.
    private PL_TPlateSepDetailsPanel iPlateSepDetailsPanel;
    /**
     * The preview fetch currently in flight, if any. `whenPlatesSelected` cancels it before
     * starting a new one, so at most one runs per plug-in.
     */
    private PreviewFetcher           mPreviewFetcher;

    public PL_TJobPlatesPlugIn()
    {
        // The public no-argument constructor passes true, which means not embedded; the flag is
        // inverted when stored in the field.
        this(true);
    }

    PL_TJobPlatesPlugIn(boolean inIsNotEmbeddededInOverviewPlugin)
    {
        iEmbeddedInOverviewPlugin = !inIsNotEmbeddededInOverviewPlugin;
        // `GetInteger` falls back to 0 when the setting is absent, so the report entry stays off
        // unless the value is a positive integer.
        iAcDFSReportSupported = BGUtilities.GetInteger("fp.dfsreport" , 0) > 0;
    }

    /**
     * Builds all actions, the scope bar, the table and the details panel, and registers the
     * listeners. The order matters: actions and the details panel must exist before the final
     * `whenPlatesSelected(null)` call sets their initial state. The rest of the method relies on
     * `iContext` having been set here.
     */
    @Override
    public void init(PL_IFrameContext inContext)
    {
        if (inContext instanceof PL_TFrameContext)
            iContext = (PL_TFrameContext) inContext;

        iAcColumns             = new DefaultAction(Loc.translate("p.m.SELCOLS" , Loc.translate("p.lab.flexoplates")) , "columns");
        iAcViewer              = new DefaultAction(Loc.translate("p.m.VIEW") , "viewer");
        iAcDFSReport           = new DefaultAction(Loc.translate("p.m.DFSReport") , sAcDFSReport);
        iAcRefresh             = new DefaultAction(Loc.translate("p.m.REFRESH") , "refresh");
        iAcResubmitPressPlates = new DefaultAction(Loc.translate("devices.tbi.RESUBMIT_PLATES"), sAcResubmitPressPlates);
        iAcOpenJob             = new DefaultAction(Loc.translate("p.m.JOPEN") , "openjob");
        iAcGoToFil             = new DefaultAction(Loc.translate("p.m.GoToFil") , sAcGoToFil);
        iAcFileInfo            = new DefaultAction(Loc.translate("p.m.FileInfo") , sAcFileInfo);
        iAcGoToMP              = new DefaultAction(Loc.translate("p.m.GoToMP") , sAcGoToMP);
        iAcShowRelatedTasks    = new DefaultAction(Loc.translate("devices.menuitem.SHOW_RELATED_TASKS"), sAcShowRelatedTasks);
        iAcShowInPlateMerger   = new ShowInPlateMergerAction();

        //
        mFilterProvider = new PL_TPlateSepsFilterProvider();
        // The filter provider supplies the templates and filters that the scope bar and its
        // predicate editor use in the next lines, so it is created and initialised first.
        mFilterProvider.init(iContext);

        mSearchField = new BG_TSearchField();
        mScopeBar = createScopeBar(mSearchField);
        // The scope bar starts hidden. Its find, search and criteria actions are exposed through
        // `GetActionForMenuItem`.
        mScopeBar.setVisible(false);
        mScopeBar.setFilterProvider(mFilterProvider);
        mScopeBar.getPredicateEditor().setTemplates(mFilterProvider.getTemplates());
        mSearchHandler = new SearchHandler(mScopeBar);

        // The table's grouping keys are read from the config server through the context's proxy
        // provider at construction time.
        iPlateSepsTable = new PL_TPlateSepsTable((byte) 2, PL_TPlateSepsTable.fetchGroupingKeys(iContext.GetProxyProvider().
            GetConfigServerProxy()));
        // Selection changes update the details, the actions and the status. Model changes update
        // the status, and the model's QUERY property toggles the busy state.
        iPlateSepsTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        
        BG_TTableModel tableModel = (BG_TTableModel) iPlateSepsTable.getModel();
        tableModel.addTableModelListener(new TableModelHandler());
        tableModel.addPropertyChangeListener(new ScrollPageHandler());
        // Makes the table use its parent's popup menu, which is the `TablePopupMenu` set on the
        // viewport below. Right-clicks on rows and on the empty area then show the same menu.
        iPlateSepsTable.setInheritsPopupMenu(true);

        //
        BG_TMeasureFormatAdapter resolutionFormat = createResolutionFormat();
        BG_TMeasureFormatAdapter areaFormat = createAreaFormat();
        BG_TDimensionFormat dimensionFormat = createDimensionFormat();
        iPlateSepDetailsPanel = new PL_TPlateSepDetailsPanel(resolutionFormat, areaFormat, dimensionFormat);
        if (!BG_TSystem.MAC_OS_X)
        {
            // On platforms other than macOS, a left divider border is added around the details
            // panel's existing border; on macOS the border is left unchanged.
            iPlateSepDetailsPanel.setBorder(new CompoundBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.LEFT), iPlateSepDetailsPanel.getBorder()));
        }
        JScrollPane details = new JScrollPane(iPlateSepDetailsPanel);
        details.setBorder(new EmptyBorder(0, 0, 0, 0));
        
        BG_TScrollPane spTable = new BG_TScrollPane(iPlateSepsTable);
        // Gives the viewport the table's background, so the empty area below the last row matches
        // the table.
        spTable.getViewport().setBackground(iPlateSepsTable.getBackground());
        spTable.getViewport().setComponentPopupMenu(new TablePopupMenu());
        spTable.setBorder(BorderFactory.createEmptyBorder());
        
        JSplitPane splitPane = new JSplitPane(); 
        splitPane.setUI(new BG_TZeroWidthSplitPaneUI());
        splitPane.setContinuousLayout(true);
        splitPane.setLeftComponent(spTable);
        splitPane.setRightComponent(details);
        splitPane.setBorder(null);
        // A resize weight of 1 gives all extra width to the table on the left, so the details pane
        // keeps its size when the window grows.
        splitPane.setResizeWeight(1D);

        //
        iContent = new JPanel(new BorderLayout());
        iContent.add(mScopeBar, BorderLayout.NORTH);
        iContent.add(splitPane, BorderLayout.CENTER);

        //
        mPredicateDebouncer = new BG_TPredicateDebouncer();

        // Register listeners.
        iPlateSepsTable.setHost(inContext.GetProxyProvider().GetHost());
        // Host and viewer handler come from the passed-in context rather than `iContext`. This
        // matters only when the context is not a `PL_TFrameContext`.
        iPlateSepsTable.setViewerHandler(inContext.GetViewerHandler());

        Hashtable<String, String> selector = new Hashtable<String, String>(2);
        selector.put("Type", "PlPlugIn");

        iEvHandler = new FrameContextHandler(selector);

        // The table filter changes only when the debouncer fires, not on every scope bar edit. See
        // `PredicateChangeHandler` and `FilterChangeHandler`.
        mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());

        try
        {
            iContext.AddListener(iEvHandler);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        iEventBrokerConnectionHandler = new EventBrokerConnectionHandler();

        try
        {
            BG_TEBListener.GetInstance().addConnectionListener(iEventBrokerConnectionHandler);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        //
        mPreferenceChangeHandler = new PreferenceChangeHandler();
        // Registers with the global preference model. `destroy` removes this listener, since the
        // model holds it beyond the plug-in's lifetime.
        PL_TPreferenceModel.getInstance().addPreferenceListener(mPreferenceChangeHandler);

        // With null, no plate is treated as selected. The details panel is cleared, no preview is
        // fetched, and every selection-dependent action starts disabled.
        whenPlatesSelected(null);
    }

    @Override
    public void show()
    {
        // Set before `reconfigure`, so a `JobSelected` event that arrives afterwards is handled
        // right away.
        iActive = true;
        iPlateSepsTable.setActive(true);

        // Handle job changes while not visible.
        reconfigure(null);
    }

    @Override
    public void hide()
    {
        // Deactivates the table first; `JobSelected` events are ignored from here until the next
        // `show`.
        iPlateSepsTable.setActive(false);
        iActive = false;
    }

    @Override
    public void destroy()
    {
        // Each listener removal has its own try block, so a failure removing one does not skip the
        // others. The outer catch covers the context and panel teardown.
        try
        {
            // Remove preference listener.

            try
            {
                // The handler field is nulled only after a successful removal, so a failed removal
                // leaves the reference in place.
                PL_TPreferenceModel.getInstance().removePreferenceListener(mPreferenceChangeHandler);
                mPreferenceChangeHandler = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Remove connection listener from event broker.

            try
            {
                BG_TEBListener.GetInstance().removeConnectionListener(iEventBrokerConnectionHandler);
                iEventBrokerConnectionHandler = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            //
            if (iContext != null)
                iContext.RemoveListener(iEvHandler);

            // After this, fields such as `iContext` and `iPlateSepsTable` are null, so no other
            // method of this plug-in may be called once it is destroyed.
            iContext = null;
            iEvHandler = null;
            
            // `BG_TFree.BGFree` is applied to the whole content panel before the reference is
            // dropped.
            if (iContent != null)
                BG_TFree.BGFree(iContent);

            iPlateSepsTable = null;
            iContent = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public JPanel getPanel()
    {
        return (iContent);
    }

    @Override
    public Object[] getToolbarItems()
    {
        // The array is built once and then reused, so later enablement changes reach the toolbar
        // through the shared action objects, not by rebuilding.
        if (iToolbarItems == null)
        {
            // Build toolbar items.
            ArrayList<Object> list = new ArrayList<>();
            // The adapter takes its label from the action's NAME, so renaming the action changes
            // the toolbar text too.
            list.add(new BG_TActionAdapter(iAcResubmitPressPlates, (String) iAcResubmitPressPlates.getValue(Action.NAME), BG_TImageIcon.LoadImageFor("Resubmit_to_merger")));
            // Horizontal glue absorbs spare space between the resubmit button and the search
            // field.
            list.add(Box.createHorizontalGlue());
            list.add(mSearchField);
            
            // Make array of items.
            iToolbarItems = new Object[list.size()];
            list.toArray(iToolbarItems);
        }
        return (iToolbarItems);
    }

    @Override
    public Hashtable<String, ArrayList<Object[]>> GetExtraMenuItems()
    {
        // Positions in the View menu start at 4 and increase by one per item: the separator goes
        // at 4, group-by-submit at 5 and group-by-merged-plate at 6.
        int i = 4;

        // Fetch the grouping actions of the table.
        Action acGroupByMergedPlate = iPlateSepsTable.getActionMap().get("gbmp");
        Action acGroupBySubmit = iPlateSepsTable.getActionMap().get("gbsubmit");
        
        //
        ArrayList<Object[]> items = new ArrayList<Object[]>();
        // The grouping actions are owned by the table's action map. The check-box items only wrap
        // them, so their checked state follows the table's actions.
        items.add(new Object[]{ i++, new JPopupMenu.Separator()});
        items.add(new Object[]{ i++, new JCheckBoxMenuItem(acGroupBySubmit) });
        items.add(new Object[]{ i++, new JCheckBoxMenuItem(acGroupByMergedPlate) });
        
        //
        Hashtable<String, ArrayList<Object[]>> ht = new Hashtable<String, ArrayList<Object[]>>();
        ht.put("ViewMenu", items);
        return ht;
    }

    @Override
    public Action GetActionForMenuItem(String inId)
    {
        // Maps host menu ids to this plug-in's actions. `properties` maps to the file-info action;
        // the `find`, `search` and `viewsearchcriteria` actions belong to the scope bar.
        if ("columns".equals(inId))
        {
            return (iAcColumns);
        }
        else if ("refresh".equals(inId))
        {
            return (iAcRefresh);
        }
        else if ("openjob".equals(inId))
        {
            return (iAcOpenJob);
        }
        else if ("properties".equals(inId))
        {
            return (iAcFileInfo);
        }
        else if ("viewer".equals(inId))
        {
            return (iAcViewer);
        }
        else if ("find".equals(inId))
        {
            return (mScopeBar.getFindAction());
        }
        else if ("search".equals(inId))
        {
            return (mScopeBar.getSearchAction());
        }
        else if ("viewsearchcriteria".equals(inId))
        {
            return (mScopeBar.getToggleSearchCriteriaAction());
        }
        // Any other id, including null, gets null, which leaves that menu item without an action
        // from this plug-in.
        return (null);
    }
    
    @Override
    public PL_ISearchHandler getSearchHandler()
    {
        return mSearchHandler;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object GetUserPreferences()
    {
        Hashtable<String, Object> ht = new Hashtable<>(2);
        
        // Table preferences are stored only when the table returns some; `GroupPolicy` is always
        // stored.
        Object prefs = iPlateSepsTable.getPreferences();
        if (prefs != null)
            ht.put(sTablePrefs, prefs);

        // `SetUserPreferences` reads this back as a `Number`, so whatever numeric type the table
        // returns is accepted on restore.
        ht.put("GroupPolicy", iPlateSepsTable.getGroupPolicy());
        
        return (ht);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void SetUserPreferences(Object inData)
    {
        // Anything that is not a `Hashtable`, null included, resets the group policy to 1 and
        // leaves the table preferences untouched.
        if (inData instanceof Hashtable)
        {
            Hashtable<String, Object> ht = (Hashtable<String, Object>) inData;

            Object prefs = ht.get(sTablePrefs);
            // The table preferences are passed through even when the key is missing, so the table
            // receives null in that case.
            iPlateSepsTable.setPreferences(prefs);

            // A stored map without `GroupPolicy` keeps the table's current policy instead of
            // resetting it.
            Number groupPolicy = (Number) ht.get("GroupPolicy");
            if (groupPolicy != null)
            {
                iPlateSepsTable.setGroupPolicy(groupPolicy.intValue());
            }
            
        }
        else
        {
            iPlateSepsTable.setGroupPolicy(1);
        }

    }

    @Override
    @SuppressWarnings("unchecked")
    public void performRequest(Hashtable<String, Object> inData)
    {
        // Handles two request kinds. `SelectPlate` uses `PlateID`, and `SelectPlates` uses the
        // `PlateIDs` list. Any other `Action` value is ignored.
        Object action = inData.get("Action");
        if ("SelectPlate".equals(action))
        {
            String plateId = (String) inData.get("PlateID");
            BG_TScrollableTableUtilities.selectRowForUniqueID(iPlateSepsTable, plateId);

            iPlateSepsTable.requestFocusInWindow();
        }
        else if ("SelectPlates".equals(action))
        {
            // The cast is unchecked; the caller must put a list of strings under `PlateIDs`.
            List<String> plateIds = (List<String>) inData.get("PlateIDs");
            BG_TScrollableTableUtilities.selectRowsForUniqueIDs(iPlateSepsTable, plateIds, null);

            iPlateSepsTable.requestFocusInWindow();
        }
    }

    /**
     * Entry point for setting the job and selection from outside this class. A null job id is
     * passed straight to the table, and any exception is printed and swallowed.
     */
    void setJobAndSelect(String inId, boolean inUserDriven, String inPlateId, String inGroupId)
    {
        try
        {
            iPlateSepsTable.setJobAndSelect(inId, inUserDriven, inPlateId, inGroupId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Same error handling as `setJobAndSelect`, but it changes only the group and the plate
     * selection.
     */
    void setGroupIdAndSelect(String inGroupId, String inPlateId)
    {
        try
        {
            iPlateSepsTable.setGroupIdAndSelect(inGroupId, inPlateId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the table for the job currently in the frame context. The optional extra data can
     * name a plate (`SelectPlate`) and a plate group (`SelectPlateGroup`) to select after loading.
     */
    private void reconfigure(Hashtable<String, ?> inExtraData)
    {
        // When embedded, initialization will always be done from
        // JobPlatesOverview.
        if (iEmbeddedInOverviewPlugin)
            return;

        try
        {
            // Use the selection instructions from the extra data, if any.
            PL_TJobElement job = (PL_TJobElement) iContext.GetJob();
            // With no job in the context, the job id passed on is null.
            J_TJobWrapper wrapper = (job != null ? job.GetWrapper() : null);

            String selectPlateId = null;
            String selectPlateGroupId = null;
            if (inExtraData != null)
            {
                selectPlateId = (String) inExtraData.get("SelectPlate");
                selectPlateGroupId = (String) inExtraData.get("SelectPlateGroup");
            }

            // The `false` marks this as not driven by the user. It applies both to `JobSelected`
            // events and to the catch-up done in `show`.
            setJobAndSelect(wrapper != null ? wrapper.getJID() : null, false, selectPlateId, selectPlateGroupId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Called from `PreviewFetcher.done`, which runs on the Swing event thread; a null image from
     * an empty fetch is passed on as is.
     */
    private void setPreviewImage(Image image)
    {
        iPlateSepDetailsPanel.setPreviewImage(image);
    }


    /**
     * Define behaviour when plate separations are selected.
     */
    private void whenPlatesSelected(PL_TPlateSepWrapper[] selectedPlates)
    {
        PL_TPlateSepWrapper plate = null;
        // Details, preview and the single-plate actions need exactly one selection. With three
        // plates selected, `plate` stays null, so the details are cleared while viewer and
        // resubmit remain enabled.
        if (selectedPlates != null && selectedPlates.length == 1)
        {
            plate = selectedPlates[0];
        }

        //
        if (plate != null)
        {
            // For a single plate, a hosting `PL_TFrame` also selects the task with the plate's id
            // in its monitor panel; other frame types are skipped.
            JFrame frame = (JFrame)BGUtilities.FrameForComponent(iContent);
            if (frame instanceof PL_TFrame)
            {
                ((PL_TFrame) frame).SelectTaskInMonitorPanelViaId(plate.getId());
            }
        }
        
        //
        iPlateSepDetailsPanel.setPlateSeparation(plate);
        
        //
        if (mPreviewFetcher != null)
        {
            // Any running fetch is cancelled with interruption before a new one starts, so a slow
            // fetch for an earlier selection cannot overwrite the newer preview.
            mPreviewFetcher.cancel(true);
            mPreviewFetcher = null;
        }
        
        // No fetch runs for zero or multiple selections. The details panel has already been given
        // null above in those cases.
        if (plate != null)
        {
            mPreviewFetcher = new PreviewFetcher(plate);
            mPreviewFetcher.execute();
        }
        
        //
        boolean hasFilesInMQ = false;
        boolean hasRelatedTasks = false;
        // Scans the selection for two flags: any ST05:MQ expose state, and any non-null OWF task
        // id. Null entries are skipped.
        if (selectedPlates != null) 
        {
            for (PL_TPlateSepWrapper pcpd : selectedPlates)
            {
                if (pcpd == null)
                    continue;
                
                if ("ST05:MQ".equals(pcpd.getExpState()))
                {
                    hasFilesInMQ = true;
                }
                
                if (pcpd.getTaskIdOWF() != null)
                {
                    hasRelatedTasks = true;
                }
                
                // Stops as soon as both flags are set, since further plates cannot change either
                // one.
                if (hasRelatedTasks && hasFilesInMQ)
                    break;
            }
        }
        
        iAcViewer.setEnabled(selectedPlates != null && selectedPlates.length > 0);
        // The DFS report needs one plate that also has a flexo id; a single plate without one
        // leaves it disabled.
        iAcDFSReport.setEnabled(plate != null && plate.getFlexoId() != null);
        
        iAcGoToFil.setEnabled(plate != null);
        iAcFileInfo.setEnabled(plate != null);
        iAcGoToMP.setEnabled(plate != null);

        iAcShowRelatedTasks.setEnabled(hasRelatedTasks);

        // Resubmit needs at least one plate. Show-in-plate-merger needs at least one plate in the
        // ST05:MQ state; other plates in the selection are filtered out later by that action.
        iAcResubmitPressPlates.setEnabled(selectedPlates != null && selectedPlates.length > 0);
        iAcShowInPlateMerger.setEnabled(hasFilesInMQ);
    }

    /**
     * Creates the scope bar with the search scopes and the default predicate.
     */
    private PL_TScopeBar createScopeBar(BG_TSearchField inSearchField)
    {
        // The search keys and the labels pair up by position, so both arrays must keep the same
        // length and order.
        BG_TPredicateEditor editor = new BG_TPredicateEditor();
        String[] keys = new String[] {
            PL_TProxy.PlateSepsColumnName((short) 17),
            PL_TProxy.PlateSepsColumnName((short) 3),
            PL_TProxy.PlateSepsColumnName((short) 26),
            PL_TProxy.PlateSepsColumnName((short) 14),
            PL_TProxy.PlateSepsColumnName((short) 5),
            PL_TProxy.PlateSepsColumnName((short) 6)
        };
        String[] labels = new String[] {
            Loc.translate("devices.column.FILE_NAME"),
            Loc.translate("devices.column.ORDER_ID"),
            Loc.translate("devices.column.PRESS_PLATE_ID"),
            Loc.translate("devices.column.INK_NAME"),
            Loc.translate("devices.column.CUSTOMER_ID"),
            Loc.translate("devices.column.CUSTOMER_NAME")
        };
        // The scope editor is tied to the same search field that the toolbar shows, so typing
        // there searches the selected scope.
        BG_TScopeEditor scopeEditor = new BG_TScopeEditor(keys, labels);
        // Default predicate: an AND compound holding one comparison on a plate-separation column
        // with a default date rule. The scope bar starts from it.
        scopeEditor.setSearchField(inSearchField);
        
        //
        BG_TCompoundPredicate defaultPredicate = 
            new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
                new BG_IPredicate[] {
                    new BG_TComparisonPredicate(PL_TProxy.PlateSepsColumnName((short) 8), 
                        new BG_TDateRule()) });
        
        //
        PL_TScopeBar bar = new PL_TScopeBar();
        bar.getSaveButton().setVisible(true);
        bar.setScopeEditor(scopeEditor);
        bar.setPredicateEditor(editor);
        bar.setSearchField(inSearchField);
        bar.setDefaultPredicate(defaultPredicate);
        // The bar's `predicate` changes go to `PredicateChangeHandler`, which hands them to the
        // debouncer instead of the table.
        bar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
        return bar;
    }

    /**
     * Shortcut for fetching {@link PL_TProxy}.
     */
    private PL_TProxy getPlatesProxy() throws Exception
    {
        // Looks up the proxy through the context on each call. It throws if the context is null,
        // for example after `destroy`.
        return iContext.GetProxyProvider().getResource(PL_TProxy.class);
    }

    /**
     * Shortcut for fetching {@link CMS_TProxy}.
     */
    private CMS_TProxy getCMSProxy() throws Exception
    {
        return iContext.GetProxyProvider().getResource(CMS_TProxy.class);
    }

    /**
     * The status reports the number of plates and the number of selected plates.
     */
    private void updateStatus()
    {
        // Status text cases: no selection with exactly one row uses the one-plate text. No
        // selection with any other count, zero included, uses the count text, for example 5. With
        // 2 of 5 rows selected, the selected text gets 2 and 5.
        if (iPlateSepsTable.getSelectedRowCount() == 0)
        {
            if (iPlateSepsTable.getModel().getRowCount() == 1)
                setStatus(Loc.translate("pilot2.status.oneplate"));
            else
                setStatus(Loc.translate("pilot2.status.multipleplates", iPlateSepsTable.getModel().getRowCount()));
        }
        else
        {
            setStatus(Loc.translate("pilot2.status.selectedplates", iPlateSepsTable.getSelectedRowCount(), iPlateSepsTable.getModel().getRowCount()));
        }
    }

    /**
     * Returns a {@link BG_TMeasureFormatAdapter} for resolution values based on the user's preferred resolution units.
     */
    private BG_TMeasureFormatAdapter createResolutionFormat()
    {
        // Get resolution-related preferences.
        String preferredResolutionUnitName = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");
        // Reads the precision as an `Integer`. The same `DIST_PREC` preference sets the fraction
        // digits for resolution, dimension and area alike.
        int numFractionDigits = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");

        //
        Unit preferredResolutionUnit = BG_TMeasureFormatAdapter.toUnit(preferredResolutionUnitName);

        // Compose number format.
        NumberFormat numberFormat = NumberFormat.getInstance();
        // Maximum fraction digits only; shorter values are not padded with zeros.
        numberFormat.setMaximumFractionDigits(numFractionDigits);

        // Compose measure format.
        BG_TMeasureFormatAdapter resolutionFormat = new BG_TMeasureFormatAdapter(Unit.getPixelsPerInchUnit(), preferredResolutionUnit);
        resolutionFormat.setNumberFormat(numberFormat);

        return (resolutionFormat);
    }

    /**
     * Returns a {@link BG_TDimensionFormat} for dimension values based on the user's preferred distance units.
     */
    private BG_TDimensionFormat createDimensionFormat()
    {
        // Get distance-related preferences.
        String preferredDistanceUnitName = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        // Dimensions are given in millimetres. Unlike the other two formats, this one uses a plain
        // scale factor and a symbol instead of a measure adapter.
        int numFractionDigits = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");

        //
        Unit sourceUnit = Unit.getMillimeterUnit();
        Unit targetUnit = BG_TMeasureFormatAdapter.toUnit(preferredDistanceUnitName);
        // Factor from millimetres to the target unit. When the preferred unit is millimetres, both
        // scales are equal and the factor is 1, so values pass unchanged.
        double scale = sourceUnit.getScale() / targetUnit.getScale();
        String unitSymbol = BG_TUnitFormatSymbols.getInstance().getSymbol(targetUnit);
        // A space is prefixed so the symbol is separated from the number in the output.
        unitSymbol = " " + unitSymbol;

        // Compose number format.
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(numFractionDigits);

        // Compose dimension format.
        BG_TDimensionFormat dimensionFormat = new BG_TDimensionFormat(scale, unitSymbol);
        dimensionFormat.setNumberFormat(numberFormat);

        return (dimensionFormat);
    }

    /**
     * Returns a {@link BG_TMeasureFormatAdapter} for area values based on the user's preferred distance units.
     */
    private BG_TMeasureFormatAdapter createAreaFormat()
    {
        // Get distance-related preferences.
        String preferredDistanceUnitName = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        int numFractionDigits = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");

        //
        Unit targetUnit = Unit.getSquareCentimeterUnit();
        // Only the exact name `inch` switches to square inches. Any other distance unit,
        // millimetres included, shows areas in square centimetres.
        if ("inch".equals(preferredDistanceUnitName))
        {
            targetUnit = Unit.getSquareInchUnit();
        }

        // Compose number format.
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(numFractionDigits);

        // Compose measure format.
        BG_TMeasureFormatAdapter areaFormat = new BG_TMeasureFormatAdapter(Unit.getSquareMillimeterUnit(), targetUnit);
        areaFormat.setNumberFormat(numberFormat);

        return (areaFormat);
    }

    /**
     * Query merge queue entries for a given set of plate separation IDs.
     */
    private List<MQ_TQEntryWrapper> getMergeQueueEntries(List<String> inPlateSeparationIds) throws Exception
    {
        PL_TProxy platesProxy = getPlatesProxy();

        // Create filter set for the plate separation ids.
        DB_TFilterSet filterSet = new DB_TFilterSet();
        // One filter selects merge-queue image rows whose first column is in the given plate
        // separation ids.
        filterSet.Add(new DB_TFilter(PL_IIF.sMQImgsCols[0], " in ", inPlateSeparationIds.toArray()));

        // Query data.
        MQ_TQEntryWrapper[] entryWrappers = platesProxy.QueryMQImgsAll(filterSet, new short[] { 0 });

        // The returned list is fixed-size, so callers build new lists instead of removing entries
        // from it.
        return (Arrays.asList(entryWrappers));
    }

    /**
     * Delegates to the context; the queue name and entry ids come from `ShowInPlateMergerAction`.
     */
    private void showInPlateMerger(String inQueueName, List<String> inEntryIds)
    {
        iContext.showInPlateMerger(inQueueName, inEntryIds);
    }

    /**
     * Description of an action.
     */
    private class DefaultAction
        extends AbstractAction
    {
        public DefaultAction(String inName, String inAc)
        {
            this(inName, inAc, null);
        }

        public DefaultAction(String inName, String inAc, BG_TImageIcon inSmallIcon)
        {
            this(inName, inAc, inSmallIcon, null);
        }

        /**
         * The action command chooses the branch in `actionPerformed`. Without an explicit tooltip,
         * the display name doubles as the tooltip.
         */
        public DefaultAction(String inName, String inAc, BG_TImageIcon inSmallIcon, String inToolTip)
        {
            super(inName);

            putValue(Action.ACTION_COMMAND_KEY, inAc);
            if (inSmallIcon != null)
                putValue(SMALL_ICON, inSmallIcon);
            if (inToolTip != null)
                putValue(Action.SHORT_DESCRIPTION, inToolTip);
            else
                putValue(Action.SHORT_DESCRIPTION, inName);
        }

        @Override
        public void actionPerformed(ActionEvent ev)
        {
            JFrame frame = (JFrame)BGUtilities.FrameForComponent((Component)ev.getSource());
            // The frame's content pane is marked busy for the whole action. The `finally` clause
            // turns it off again, including on the early returns in the resubmit and open-job
            // branches.
            BGUtilities.setGlobalBusyOn(frame.getContentPane());

            // Only commands set by the constructors in `init` reach this point; a command with no
            // matching branch does nothing besides the busy toggle.
            String ac = ev.getActionCommand();

            try
            {
                if (ac.equals("columns"))
                {
                    iPlateSepsTable.showColumnSelectionDialog();
                }
                else if (ac.equals("viewer"))
                {
                    iPlateSepsTable.viewSelectedPlates();
                }
                else if (ac.equals(sAcGoToMP))
                {
                    // The merged-plates view is given the plate's flexo id and its own id; this
                    // branch runs only when one plate is selected.
                    PL_TPlateSepWrapper wrapper = iPlateSepsTable.getSelectedPlate();

                    if (wrapper != null)
                    {
                        try
                        {
                            String refId = wrapper.getFlexoId();
                            String plateId = wrapper.getId();
                            iContext.showInMergedPlatesView(refId, plateId);
                        }
                        catch (Exception exc)
                        {
                            exc.printStackTrace();
                        }
                    }
                }
                else if (ac.equals(sAcShowRelatedTasks))
                {
                    // Builds a task filter from every selected plate and opens the tasks view with
                    // it. Any exception is printed.
                    PL_TPlateSepWrapper[] wrappers = iPlateSepsTable.getSelectedPlates();
                    if (wrappers.length > 0)
                    {
                        try
                        {
                            // Both lists drop duplicates, so three plates sharing one OWF task id
                            // contribute that id once.
                            List<String> ids = new ArrayList<>();
                            List<String> refFTPBProcess = new ArrayList<>();

                            for (PL_TPlateSepWrapper wrapper : wrappers)
                            {
                                String taskOwfId = wrapper.getTaskIdOWF();
                                if (taskOwfId != null && !ids.contains(taskOwfId))
                                {
                                    ids.add(taskOwfId);
                                }

                                String refId = wrapper.getFlexoId();
                                if (refId != null)
                                {
                                    // Each flexo id is wrapped in double quotes and followed by
                                    // CRLF before it is compared and stored. For example, A
                                    // becomes "A" plus CRLF, and duplicates are checked in that
                                    // wrapped form.
                                    refId = "\"" + refId + "\"\r\n";
                                    if (!refFTPBProcess.contains(refId))
                                    {
                                        refFTPBProcess.add(refId);
                                    }
                                }
                            }

                            //
                            String[] idArr = new String[ids.size()];
                            ids.toArray(idArr);
                            // Matches tasks whose first task column is one of the OWF ids.
                            DB_TFilter filter1 = new DB_TFilter(TM_TProxy.ColumnName((short) 0), " in ", idArr);

                            DB_TFilterSet filterSet1 = null;
                            // The second branch is built only when some plate has a flexo id. It
                            // needs both the MP-CUTWF value and a wrapped reference id, and
                            // `AddAnd` follows its two filters.
                            if (!refFTPBProcess.isEmpty())
                            {
                                DB_TFilter filter2 = new DB_TFilter(TM_TProxy.ColumnName((short) 21), " = ", "MP-CUTWF");
                                String[] refFTPBProcessArr = new String[refFTPBProcess.size()];
                                refFTPBProcess.toArray(refFTPBProcessArr);
                                DB_TFilter filter3 = new DB_TFilter(TM_TProxy.ColumnName((short) 22), " in ",
                                        refFTPBProcessArr);

                                //
                                filterSet1 = new DB_TFilterSet();
                                filterSet1.Add(filter2);
                                filterSet1.Add(filter3);
                                filterSet1.AddAnd();
                            }

                            // The final set has the id filter alone, or, when there is a reference
                            // branch, the id filter and that branch followed by `AddOr`.
                            DB_TFilterSet filterSet2 = new DB_TFilterSet();
                            filterSet2.Add(filter1);
                            if (filterSet1 != null)
                            {
                                filterSet2.Add(filterSet1);
                                filterSet2.AddOr();
                            }

                            iContext.showInTasksView(filterSet2);
                        }
                        catch (Exception exc)
                        {
                            exc.printStackTrace();
                        }
                    }
                }
                else if (ac.equals("refresh"))
                {
                    iPlateSepsTable.refresh();
                }
                else if (ac.equals(sAcResubmitPressPlates))
                {
                    // Resubmits every selected plate after the user confirms.
                    PL_TPlateSepWrapper[] wrappers = iPlateSepsTable.getSelectedPlates();
                    if (wrappers.length > 0)
                    {
                        // The check box starts cleared, so the default is to keep the same device.
                        BG_TCheckBox sameDeviceCheckBox = new BG_TCheckBox(Loc.translate("devices.checkbox.ALLOW_DIFFERENT_DEVICE"));
                        sameDeviceCheckBox.setSelected(false);

                        int retValue = Msg.yesc(getPanel(), Loc.translate("devices.message.RESUBMIT_PLATES"),
                                Loc.translate("devices.info.RESUBMIT_PLATES"), Loc.translate("devices.button.RESUBMIT"), sameDeviceCheckBox);
                        // Any result other than 0 is treated as a cancel and leaves without
                        // resubmitting.
                        if (retValue != 0)
                        {
                            // User has cancelled the confirm dialog.
                            return;
                        }

                        // Device choice for the resubmitted plates.
                        String change = sameDeviceCheckBox.isSelected() ? "@@\\ANY" : "@@\\SAME";

                        // A selected check box sends the ANY device marker, a cleared one sends
                        // the SAME marker. All selected plate ids go in one call under the current
                        // user.
                        try
                        {
                            Vector<String> items = new Vector<String>(wrappers.length);
                            for (PL_TPlateSepWrapper wrapper : wrappers)
                            {
                                items.add(wrapper.getId());
                            }

                            getPlatesProxy().ResubmitPlateSeps(UserInfo.Who(), items, false, change);
                        }
                        catch (Exception exc)
                        {
                            exc.printStackTrace();
                        }
                    }
                }
                else if (ac.equals("openjob"))
                {
                    // Without a job in the context, open the job of the selected plate.

                    try
                    {
                        // With no job in the context, opens the selected plate's job directly when
                        // it has a non-empty job id. In every other case the job selection dialog
                        // is shown.
                        if (iContext.GetJob() == null)
                        {
                            PL_TPlateSepWrapper wrapper = iPlateSepsTable.getSelectedPlate();
                            if (wrapper != null)
                            {
                                String jobId = wrapper.getJobId();
                                if (jobId != null && !jobId.isEmpty())
                                {
                                    iContext.OpenJob(jobId);
                                    return;
                                }
                            }
                        }

                        // Show job selection dialog.
                        iContext.SelectJob(frame);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Msg.error(frame, Loc.translate("p.err.JOPEN", e.getMessage()), e);
                    }

                }
                else if (ac.equals(sAcGoToFil))
                {
                    PL_TPlateSepWrapper wrapper = iPlateSepsTable.getSelectedPlate();
                    if (wrapper != null)
                    {
                        try
                        {
                            // Get access to consumer for task monitor view.
                            TM_IEventConsumer consumer = iContext.GetTaskMonitorEventConsumer();

                            // Instruct consumer to jump to text panel of file.
                            BG_TURL fileUrl = wrapper.getFileUrl();
                            System.out.println("attempt to jump to " + fileUrl.toString2());
                            consumer.GoToFile(fileUrl);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else if (ac.equals(sAcFileInfo))
                {
                    PL_TPlateSepWrapper wrapper = iPlateSepsTable.getSelectedPlate();
                    if (wrapper != null)
                    {
                        try
                        {
                            // `requestFileInfo` catches its own exceptions, so this catch only
                            // sees failures from reading the file URL.
                            requestFileInfo(wrapper.getFileUrl());
                        }
                        catch (Exception exc)
                        {
                            exc.printStackTrace();
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                // Runs on every path, so the busy state set at the start is always cleared.
                BGUtilities.setGlobalBusyOff(frame.getContentPane());
            }
        }

        /**
         * Builds the file-info dialog from the file-server, colour-management and config-server
         * proxies for the given file URL; failures are printed.
         */
        private void requestFileInfo(BG_TURL inFileRef)
        {
            try
            {
                FS_TProxy fsProxy = iContext.GetProxyProvider().GetFileServerProxy();
                CMS_TProxy cmsProxy = getCMSProxy();
                CFS_TProxy cfgProxy = iContext.GetProxyProvider().GetConfigServerProxy();

                FS_TFileInfoDataProvider fiDataProvider = new FS_TFileInfoDataProvider(fsProxy, cmsProxy);
                FS_TFileInfoDelegate fiDelegate = new FS_TFileInfoDelegate(cfgProxy);

                FI_TData fiData = new FI_TData(inFileRef, fiDataProvider);
                FI_TDialog.ShowInfo(getPanel(), fiData, fiDelegate, true);
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }

        }
    }

    /**
     * Pop-up menu for the plate separations table.
     */
    private class TablePopupMenu
        extends BG_TPopupMenu
    {
        TablePopupMenu()
        {
            // Auto-select lets a right-click select the row under the pointer before the menu
            // appears.
            setAutoSelect(true);
        }

        @Override
        protected void preShow(Component inViewPort, int inX, int inY)
        {
            // A click anywhere other than the table itself, such as the empty viewport, clears the
            // selection, so the menu then reflects an empty selection.
            if (inViewPort != iPlateSepsTable)
            {
                // Make sure we clear the table selection if the user has
                // clicked in the empty space around the table. Since the
                // popup menu handles clearing the table selection and
                // then registering the table selection for sub-popup items,
                // we need to do everything here.
                iPlateSepsTable.clearSelection();
            }

            // The menu is rebuilt on every show, so the enabled states match the selection at that
            // moment.
            removeAll();
            createPopup(this, iPlateSepsTable.rowAtPoint(new Point(inX, inY)));
        }

        private JPopupMenu createPopup(JPopupMenu inPopup, int inTableRowIndex)
        {
            JPopupMenu popup = inPopup;
            JMenuItem item;

            // Create a pop-up if necessary.
            if (popup == null)
            {
                popup = new JPopupMenu();
            }

            //
            int[] selection = iPlateSepsTable.getSelectedRows();
            // Single-plate items depend on `wrapper`, which is non-null only for one selected
            // plate; resubmit depends on the row count instead.
            PL_TPlateSepWrapper wrapper = iPlateSepsTable.getSelectedPlate();
            Action acGroupByMergedPlate = iPlateSepsTable.getActionMap().get("gbmp");
            Action acGroupBySubmit = iPlateSepsTable.getActionMap().get("gbsubmit");

            // Resubmit plates
            item = popup.add(iAcResubmitPressPlates);
            // Icons are removed from menu items that come from shared actions, so the menu shows
            // text only even though the toolbar uses icons.
            item.setIcon(null);
            item.setEnabled(selection.length > 0);
            popup.addSeparator();

            // GO TO context
            if (iContext.GetJob() == null && iContext.IsJobEnabled())
            {
                // Open-job is listed only when the context has no job yet and the context allows
                // jobs.
                item = popup.add(iAcOpenJob);
                item.setIcon(null);
                item.setEnabled(wrapper != null);
            }

            item = popup.add(iAcGoToFil);
            item.setIcon(null);
            item.setEnabled(wrapper != null);

            item = popup.add(iAcFileInfo);
            item.setIcon(null);
            item.setEnabled(wrapper != null);

            // These two items keep the enablement computed in `whenPlatesSelected`, since no
            // override is applied here.
            popup.add(iAcShowInPlateMerger);

            item = popup.add(iAcGoToMP);
            item.setIcon(null);
            // Go-to-merged-plate needs one plate that also has a flexo id.
            item.setEnabled(wrapper != null && wrapper.getFlexoId() != null);

            popup.add(iAcShowRelatedTasks);

            popup.addSeparator();

            // Viewer
            item = popup.add(iAcViewer);
            item.setIcon(null);
            item.setEnabled(wrapper != null);
            popup.addSeparator();

            // Group by
            popup.add(new JCheckBoxMenuItem(acGroupBySubmit)).setIcon(null);
            // The group-by items wrap the table's own actions, the same ones the View menu uses.
            popup.add(new JCheckBoxMenuItem(acGroupByMergedPlate)).setIcon(null);
            
            // Also DFSReport if supported
            if (iAcDFSReportSupported)
            {
                // The report entry appears only when `iAcDFSReportSupported` was set at
                // construction, after its own separator.
                popup.addSeparator();
                item = popup.add(iAcDFSReport);
                item.setIcon(null);
                item.setEnabled(wrapper != null);
            }

            return (popup);
        }
    }

    /**
     * Receives context and event-broker events through the frame context for the selector with
     * `Type` set to PlPlugIn.
     */
    private class FrameContextHandler
        extends PL_IHandler
    {
        public FrameContextHandler(@SuppressWarnings("rawtypes")
        Hashtable inSelector)
        {
            super(inSelector);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void HandleCEEvent(@SuppressWarnings("rawtypes")
        Hashtable inData)
        {
            // When embedded, the overview plug-in handles context events, so they are ignored
            // here.
            if (iEmbeddedInOverviewPlugin)
                return;

            String op =(String) inData.get("Operation"); 
            if ("ContextJobUpdated".equals(op))
            {
                iPlateSepsTable.refresh();
            }
            else if ("JobSelected".equals(op))
            {
                // A job change while hidden is not lost, because `show` calls `reconfigure`
                // itself.
                if (iActive)
                {
                    Object extra = inData.get("openjob.extrdata");
                    // Only a `Hashtable` under `openjob.extrdata` is passed on as extra data;
                    // anything else counts as none.
                    Hashtable<String, ?> extraData = extra instanceof Hashtable ? (Hashtable<String, ?>) extra : null;
                    
                    reconfigure(extraData);
                }
            }
        }
        
        @Override
        public void HandleEBEvent(@SuppressWarnings("rawtypes")
        Hashtable inData)
        {
            // The event type is checked again before the raw event data is forwarded to the table.
            if ("PlPlugIn".equals(inData.get("Type")))
            {
                iPlateSepsTable.handleEventBrokerEvent(inData);
            }
        }
    }

    /**
     * Details, preview and actions are updated only once a selection gesture completes; the status
     * line updates on every event.
     */
    private class ListSelectionHandler
        implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent inEvent)
        {
            // Update plate detail content - when selection is fully
            // performed.
            if (!inEvent.getValueIsAdjusting())
            {
                // `getSelectedPlates` is read here rather than from the event, so it reflects the
                // final selection.
                PL_TPlateSepWrapper[] plates = iPlateSepsTable.getSelectedPlates();
                whenPlatesSelected(plates);
            }
            
            // Update status
            updateStatus();
        }
    }

    /**
     * Keeps the plate count in the status line in step with row additions and removals.
     */
    private class TableModelHandler
        implements TableModelListener
    {
        @Override
        public void tableChanged(TableModelEvent inEvent)
        {
            // Update status.
            updateStatus();
        }
    }

    /**
     * Fires when the debouncer publishes. It pushes the scope bar's current predicate to the
     * table, not the event's value.
     */
    private class FilterChangeHandler
        implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent inEvent)
        {
            iPlateSepsTable.setPredicate(mScopeBar.getPredicate());
        }
    }

    /**
     * Turns the QUERY status codes published by the table model into the plug-in busy indicator.
     */
    private class ScrollPageHandler
        implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent inEvent)
        {
            if ("QUERY".equals(inEvent.getPropertyName()))
            {
                // Three of the listed codes clear busy and two set it; any other value leaves the
                // busy state as it was.
                switch ((Integer)inEvent.getNewValue())
                {
                case -10:
                case -9:
                case -6:
                    setBusy(false);
                    break;
                case -7:
                case -3:
                    setBusy(true);
                    break;
                }
            }
        }
    }

    /**
     * Forwards each new scope bar predicate to the debouncer instead of applying it to the table
     * directly.
     */
    private class PredicateChangeHandler
        implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent inEvent)
        {
            mPredicateDebouncer.setPredicate((BG_IPredicate) inEvent.getNewValue());
        }
    }

    /**
     * Opens the plate merger on the merge-queue entries of the selected plates that are in the
     * ST05:MQ state.
     */
    private class ShowInPlateMergerAction
        extends AbstractAction
    {
        public ShowInPlateMergerAction()
        {
            putValue(NAME, Loc.translate("devices.menuitem.SHOW_IN_PLATE_MERGER"));
        }

        @Override
        public void actionPerformed(ActionEvent inEvent)
        {
            try
            {
                // Plates in other expose states are skipped, so only ST05:MQ plates are looked up
                // in the merge queue.
                PL_TPlateSepWrapper[] wrappers = iPlateSepsTable.getSelectedPlates();
                List<String> ids = new ArrayList<>(wrappers.length);
                for (PL_TPlateSepWrapper wrapper : wrappers)
                {
                    if ("ST05:MQ".equals(wrapper.getExpState()))
                        ids.add(wrapper.getId());
                }

                // Fetch all related merge queue entries.
                List<MQ_TQEntryWrapper> mergeQueueEntries = getMergeQueueEntries(ids);

                //
                HashSet<String> queueNames = new HashSet<>();
                // Collects the distinct queue names, so entries from the same queue are counted
                // once.
                for (MQ_TQEntryWrapper mqe : mergeQueueEntries)
                {
                    queueNames.add(mqe.getMQName());
                }

                // If the selected elements come from more than one queue, take
                // the queue the user wants.
                String targetQueue = null;
                // With entries from several queues, the user picks one. For example, entries in
                // Q1, Q1 and Q2 open the dialog, and picking Q2 keeps only the Q2 entry.
                if (queueNames.size() > 1)
                {
                    // Copy to array.
                    String[] queuesArr = new String[queueNames.size()];
                    queueNames.toArray(queuesArr);

                    Window window = SwingUtilities.getWindowAncestor(getPanel());
                    BG_TTableSelectionDialog dialog = new BG_TTableSelectionDialog(window, Loc.translate("devices.column.MERGE_QUEUE_NAME"), (BG_IFormatter) new BG_TDefaultFormatter());
                    dialog.setTitle(Loc.translate("applications.title.SELECT"));
                    dialog.setMessage(Loc.translate("devices.message.SELECT_MERGE_QUEUE"));
                    dialog.setValues(Arrays.asList(queuesArr));
                    dialog.setVisible(true);

                    List<?> list = dialog.getSelectedValues();
                    // Closing the dialog, or selecting anything other than exactly one queue, ends
                    // the action without opening the merger.
                    if (list == null || list.size() != 1)
                        return;

                    // Take the first item
                    targetQueue = (String) list.get(0);
                    
                    // Select the entries for the target queue.
                    List<MQ_TQEntryWrapper> entries = new ArrayList<>(mergeQueueEntries.size());
                    // Only entries from the chosen queue remain, so the ids sent to the merger all
                    // belong to one queue.
                    for (MQ_TQEntryWrapper mqe : mergeQueueEntries)
                    {
                        if (targetQueue.equals(mqe.getMQName()))
                            entries.add(mqe);
                    }
                    mergeQueueEntries = entries;
                }
                else
                {
                    // Here all entries share one queue name. If the query returned no entries,
                    // `get(0)` throws and the outer catch prints it, so nothing is opened.
                    targetQueue = mergeQueueEntries.get(0).getMQName();
                }

                // Fetch the IDs from the merge queue entries for the
                // identified queue.
                List<String> entryIds = new ArrayList<>();
                for (MQ_TQEntryWrapper mqe : mergeQueueEntries)
                {
                    entryIds.add(mqe.getId());
                }

                // Opens the merger with the chosen queue and the ids of its entries.
                showInPlateMerger(targetQueue, entryIds);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a filter through the scope bar as the base class does, then forces the debouncer to
     * publish, so the table updates for filters applied through this handler.
     */
    private class SearchHandler
        extends PL_TSearchHandler
    {
        public SearchHandler(PL_TScopeBar inScopeBar)
        {
            super(inScopeBar);
        }
        
        @Override
        public void applyFilter(PL_TFilter inFilter, Object inFilterValue)
        {
            super.applyFilter(inFilter, inFilterValue);
            mPredicateDebouncer.updatePredicate();
        }
    }

    /**
     * Ignores connection loss; when the event broker connection comes back, the table reloads.
     */
    private class EventBrokerConnectionHandler
        implements EB_IConnectionListener
    {
        @Override
        public void connectionLost(EB_TConnectionEvent inEvent)
        {
            // Do nothing here.
        }

        @Override
        public void connectionRestored(EB_TConnectionEvent inEvent)
        {
            // The refresh is posted to the Swing event thread, so the table is changed only there.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    iPlateSepsTable.refresh();
                }
            });
        }
    }

    /**
     * Rebuilds the number formats from current preferences and hands them to the details panel.
     */
    private class PreferenceChangeHandler
        implements PL_IPreferenceListener
    {
        @Override
        public void preferenceChanged(String inKey, Object oldValue, Object newValue)
        {
            // A distance unit change rebuilds the area and dimension formats. A precision change
            // rebuilds these and also the resolution format in the next block.
            if ("DIST_UNIT".equals(inKey) || "DIST_PREC".equals(inKey))
            {
                BG_TMeasureFormatAdapter areaFormat = createAreaFormat();
                BG_TDimensionFormat dimensionFormat = createDimensionFormat();

                iPlateSepDetailsPanel.setAreaFormat(areaFormat);
                iPlateSepDetailsPanel.setDimensionFormat(dimensionFormat);
            }
            
            // `DIST_PREC` is tested in both conditions because every format reads its fraction
            // digits from it.
            if ("RESOLUTION_UNIT".equals(inKey) || "DIST_PREC".equals(inKey))
            {
                BG_TMeasureFormatAdapter resolutionFormat = createResolutionFormat();
                iPlateSepDetailsPanel.setResolutionFormat(resolutionFormat);
            }
        }
    }

    /**
     * Loads one plate's preview image off the Swing event thread and hands it to the details panel
     * when done.
     */
    private class PreviewFetcher extends SwingWorker<Image, Image>
    {
        private PL_TPlateSepWrapper mPlateSeparation;
        
        public PreviewFetcher(PL_TPlateSepWrapper inPlate)
        {
            // Rejects a null plate up front, because `doInBackground` reads its id without
            // checking.
            if (inPlate == null)
                throw new NullPointerException("inPlate cannot be null");
            mPlateSeparation = inPlate;
        }

        @Override
        protected Image doInBackground() throws Exception
        {
            // The 200 ms delay lets `whenPlatesSelected` cancel this worker with interruption
            // during quick selection changes, before any server request is made.
            Thread.sleep(200);

            String refId = mPlateSeparation.getId();
            PL_TProxy proxy = getPlatesProxy();
            // The preview is fetched by the plate separation id.
            byte[] imgData = proxy.FetchMQImgPreview(refId);
            
            // No data yields a null image, which `done` passes to the details panel.
            if (imgData == null)
                return null;
            
            //
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Image image = toolkit.createImage(imgData);

            // Wait until the image data is loaded.
            MediaTracker tracker = new MediaTracker(iContent);
            tracker.addImage(image, 0);

            // Blocks the worker thread until the image is fully decoded, so the panel receives a
            // complete image.
            tracker.waitForAll();

            return image;
        }
        
        @Override
        protected void done()
        {
            // A cancelled worker shows nothing, so a superseded selection cannot replace the
            // current preview.
            if (isCancelled())
                return;
            
            try
            {
                // `get` rethrows failures from `doInBackground`, such as a proxy error, as
                // `ExecutionException`; they are printed and the preview is left unchanged.
                Image image = get();
                setPreviewImage(image);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
            }
        }
    }
}
