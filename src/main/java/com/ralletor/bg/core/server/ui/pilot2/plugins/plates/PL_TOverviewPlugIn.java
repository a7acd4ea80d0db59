/*
 * Shows plate separations in a filterable table, with a details panel beside it and a second card
 * that lists the plates of one job or plate group. The host must call init before show; init
 * builds the whole UI, and that UI needs the frame context stored first. Changes to the scope bar
 * or search travel through the predicate debouncer into the table's predicate. A change of table
 * selection reloads the details panel through a background worker and updates which actions are
 * enabled. Menu and popup items are DefaultAction instances, and each one dispatches on its action
 * command string.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TFlexoPlateWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBar;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarButton;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TCompoundPredicate;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * PlugIn to display, filter and perform various actions on plates.
 */
public class PL_TOverviewPlugIn extends PL_IPlugin
{

  /**
   * Matched in DefaultAction.actionPerformed, where this branch opens the selected plate's job
   * with auto setup turned off.
   */
  private static final String sAcOpenJob2 = "123";
  /**
   * Each command string is set as the ACTION_COMMAND_KEY of its action in createActions and
   * compared again in DefaultAction.actionPerformed, so the two uses must stay identical.
   */
  private static final String sAcGoToFold = "gtf";
  private static final String sAcGoToPressPlates = "gotopressplates";
  private static final String sAcChangeDueDate = "changeDueDate";

  // User preferences
  private static final String sTablePrefs = "TablePrefs";
  /**
   * Like sTablePrefs, this is a key of the Hashtable built by GetUserPreferences and read back by
   * SetUserPreferences; maps stored under an older key string would not be found.
   */
  private static final String sJobOfflTablePrefs = "JobOfflTablePrefs";

  /**
   * True only between show and hide. PilotEventsHandler ignores JobSelected events while it is
   * false.
   */
  private boolean iActive = false;

  /**
   * Set only when init receives a PL_TFrameContext. createMainPanel, JobSeparationsPanel and the
   * actions all dereference it.
   */
  private PL_TFrameContext iContext;
  /**
   * Root panel built in init, handed out by getPanel and released through BG_TFree in destroy.
   */
  private JPanel iContent;

  // Actions
  private DefaultAction iAcColumns;
  /**
   * Created in the constructor, so they exist before init. updateEnabledState switches them
   * according to the table selection.
   */
  private DefaultAction iAcOpenPlatesPerJob;
  private DefaultAction iAcViewer;
  private DefaultAction iAcRefresh;
  private DefaultAction iAcGoToFold;
  private DefaultAction iAcGoToPressPlates;
  private DefaultAction iAcChangeDueDate;

  /**
   * Registered with the context in init and removed again in destroy.
   */
  private PilotEventsHandler iEvHandler;
  /**
   * Listens to the embedded job plates plug-in and refreshes the status line when that plug-in's
   * status property changes.
   */
  private JobSeparationStatusHandler iJobSeparationStatusHandler;
  /**
   * Main table of plate separations. Its selection drives the details panel, the enabled state of
   * the actions and the popup menu.
   */
  private PL_TPlateSepsTable iPlateSepsTable;
  private PL_TOverviewDetailsPanel iDetailsPanel;
  /**
   * Switches between the table card and the job separations card; other code branches on
   * isSeparationPanelActive.
   */
  private CardContainer iCardContainer;
  private JobOfflineNavigationBar iJobOfflineNavigationBar;
  private JobSeparationsPanel iJobSeparationsPanel;
  /**
   * Supplies the predicate editor's templates and is disposed in destroy.
   */
  private PL_TOverviewFilterProvider iFilterProvider;
  private BG_TSearchField iSearchField;
  private PL_TScopeBar iScopeBar;
  /**
   * Sits between the scope bar's predicate events and the table; the table only receives a
   * predicate when the debouncer fires.
   */
  private BG_TPredicateDebouncer iPredicateDebouncer;
  private PL_ISearchHandler iSearchHandler;
  /**
   * Holds at most one running fetcher; setPressPlateSet cancels it and replaces it.
   */
  private PressPlateSetDetailsFetcher iPressPlateSetDetailsFetcher;

  /**
   * Registers the imgset and devices translation databases once, when the class loads, ahead of
   * the translations made in createActions, such as the devices.* keys.
   */
  static
  {
    Loc.addDatabase("imgset");
    Loc.addDatabase("devices");
  }

  /**
   * Only the actions are built here; panels, listeners and the context arrive in init.
   */
  public PL_TOverviewPlugIn()
  {
    createActions();
  }

  /**
   * The order matters: the context is stored first because createMainPanel uses it, and the
   * debouncer is created before any predicate event can reach PredicateChangeHandler. The details
   * are cleared and the enabled state computed last, once every component exists.
   */
  @Override
  public void init(PL_IFrameContext inFrameContext)
  {
    // Precondition: the context must be a PL_TFrameContext, because createMainPanel and
    // AddListener below use iContext.
    if (inFrameContext instanceof PL_TFrameContext)
    {
      iContext = (PL_TFrameContext) inFrameContext;
    }

    // Builds the table, scope bar, search field, card container and every listener that depends on
    // them.
    iContent = createMainPanel();

    iPredicateDebouncer = new BG_TPredicateDebouncer();
    // When the debouncer fires, FilterChangeHandler copies the scope bar's current predicate into
    // the table.
    iPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());

    iPlateSepsTable.setHost(inFrameContext.GetProxyProvider().GetHost());
    iPlateSepsTable.setViewerHandler(inFrameContext.GetViewerHandler());

    // The mask carries Type PlPlugIn, the same value HandleEBEvent checks before it forwards an
    // event to the table.
    final Hashtable ht = new Hashtable(2);
    ht.put("Type", "PlPlugIn");
    // A failure here is only printed; the plug-in then runs without context events.
    try
    {
      iEvHandler = new PilotEventsHandler(ht);
      iContext.AddListener(iEvHandler);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // Set up filter provider and scope bar
    iFilterProvider = new PL_TOverviewFilterProvider();
    // Must run before setTemplates on the next lines, which reads the provider's templates.
    iFilterProvider.init(iContext);
    iScopeBar.setFilterProvider(iFilterProvider);
    iScopeBar.getPredicateEditor().setTemplates(iFilterProvider.getTemplates());

    // Initializes the embedded job plates plug-in with the frame context passed to this method.
    iJobSeparationsPanel.getJobPlatesPlugIn().init(inFrameContext);

    // Passing null clears the details panel and cancels any fetch still pending.
    setPressPlateSet(null);

    // With no selection yet, every single-row action starts out disabled.
    updateEnabledState();
  }

  @Override
  public void show()
  {
    // Marks the plug-in active and reloads the table for the job currently open in the context.
    // Null extras means that no plate or group is preselected.
    this.iActive = true;
    iPlateSepsTable.setActive(true);
    reconfigure(null);
  }

  @Override
  public void hide()
  {
    // Deactivates the table first; context events that arrive afterwards are ignored because
    // iActive is false.
    iPlateSepsTable.setActive(false);
    this.iActive = false;
  }

  @Override
  public void destroy()
  {
    // The teardown uses two try blocks, so an exception while freeing the filter provider,
    // listener or panel does not skip the embedded plug-in's teardown.
    try
    {
      if (iFilterProvider != null)
      {
        iFilterProvider.dispose();
      }

      if (iContext != null)
      {
        iContext.RemoveListener(iEvHandler);
      }

      if (iContent != null)
      {
        BG_TFree.BGFree(iContent);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    try
    {
      if (iJobSeparationsPanel != null)
      {
        // The listener is removed before destroy, so status events fired during the embedded
        // plug-in's destroy no longer reach updateStatus.
        iJobSeparationsPanel.getJobPlatesPlugIn().removePropertyChangeListener(iJobSeparationStatusHandler);
        iJobSeparationStatusHandler = null;
        iJobSeparationsPanel.getJobPlatesPlugIn().destroy();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Drops the panel references; code that uses these fields must not run after destroy.
    iCardContainer = null;
    iJobOfflineNavigationBar = null;
    iJobSeparationsPanel = null;
  }

  @Override
  public JPanel getPanel()
  {
    return iContent;
  }

  @Override
  public Object[] getToolbarItems()
  {
    // The horizontal glue takes the spare width ahead of the search field, so the field sits at
    // the trailing end of the toolbar.
    ArrayList planningToolbarItems = new ArrayList();
    planningToolbarItems.add(Box.createHorizontalGlue());
    planningToolbarItems.add(iSearchField);

    // The toolbar expects a plain Object array, so the list is copied into one of exactly its
    // size.
    Object[] prodObjs = new Object[planningToolbarItems.size()];
    planningToolbarItems.toArray(prodObjs);
    return prodObjs;
  }

  @Override
  public Action GetActionForMenuItem(String inMenuId)
  {
    // The first four menu ids equal the command strings of this plug-in's own actions. find,
    // search and viewsearchcriteria come from the scope bar, and any other id returns null.
    if ("columns".equals(inMenuId))
    {
      return iAcColumns;
    }
    if ("openjob".equals(inMenuId))
    {
      return iAcOpenPlatesPerJob;
    }
    if ("viewer".equals(inMenuId))
    {
      return iAcViewer;
    }
    if ("refresh".equals(inMenuId))
    {
      return iAcRefresh;
    }
    if ("find".equals(inMenuId))
    {
      return iScopeBar.getFindAction();
    }
    if ("search".equals(inMenuId))
    {
      return iScopeBar.getSearchAction();
    }
    if ("viewsearchcriteria".equals(inMenuId))
    {
      return iScopeBar.getToggleSearchCriteriaAction();
    }
    return null;
  }

  @Override
  public Object GetUserPreferences()
  {
    // Only non-null preferences are stored, so the result may be an empty map.
    Hashtable result = new Hashtable(2);
    // Table view preferences
    Object tablePrefs = iPlateSepsTable.getPreferences();
    if (tablePrefs != null)
    {
      result.put(sTablePrefs, tablePrefs);
    }
    // Job offline table preferences
    Object jobOffTablePrefs = this.iJobSeparationsPanel.getJobPlatesPlugIn().GetUserPreferences();
    if (jobOffTablePrefs != null)
    {
      result.put(sJobOfflTablePrefs, jobOffTablePrefs);
    }
    return result;
  }

  @Override
  public void SetUserPreferences(Object inPreferences)
  {
    Object tablePrefs = null;
    Object jobOffTablePrefs = null;
    // Anything other than a Map leaves both values null, and null is then passed on to the table
    // and to the embedded plug-in.
    if (inPreferences instanceof Map)
    {
      Map preferences = (Map) inPreferences;
      tablePrefs = preferences.get(sTablePrefs);
      jobOffTablePrefs = preferences.get(sJobOfflTablePrefs);
    }
    iPlateSepsTable.setPreferences(tablePrefs);
    iJobSeparationsPanel.getJobPlatesPlugIn().SetUserPreferences(jobOffTablePrefs);
  }

  @Override
  public PL_ISearchHandler getSearchHandler()
  {
    return iSearchHandler;
  }


  /**
   * Reads the open job's id from the context and the optional plate or group to preselect from the
   * extras. Example: extras {SelectPlate: P1} with job J gives setJobAndSelect(J, false, P1,
   * null). With no job open, the JID passed on is null.
   */
  private void reconfigure(Map<String, Object> inExtrData)
  {
    try
    {
      // Use the job id from the reopened job (if any) to change the table
      // content
      PL_TJobElement job = (PL_TJobElement) iContext.GetJob();
      J_TJobWrapper jobWrapper = job != null ? job.GetWrapper() : null;
      // From the resume parameters, extract the passed plate name and group
      String selectPlate = null;
      String selectPlateGroup = null;
      if (inExtrData != null)
      {
        selectPlate = (String) inExtrData.get("SelectPlate");
        selectPlateGroup = (String) inExtrData.get("SelectPlateGroup");
      }
      setJobAndSelect(jobWrapper != null ? jobWrapper.getJID() : null, false, selectPlate, selectPlateGroup);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Thin wrapper that prints any exception from the table so that callers continue.
   */
  private void setJobAndSelect(String inJID, boolean inPressPlatesOnly, String inSelectPlate, String inSelectPlateGroup)
  {
    try
    {
      iPlateSepsTable.setJobAndSelect(inJID, inPressPlatesOnly, inSelectPlate, inSelectPlateGroup);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The proxy is looked up from the context's proxy provider on every call rather than kept in a
   * field.
   */
  private PL_TProxy getPLProxy() throws Exception
  {
    // When the host is somehow not set, prevent a BGCommandException.
    if (iContext == null)
    {
      return null;
    }
    else
    {
      return iContext.GetProxyProvider().getResource(PL_TProxy.class);
    }
  }

  /**
   * Builds the scope bar. Its predicate events go to PredicateChangeHandler, then to the
   * debouncer, then to FilterChangeHandler, and finally to the table.
   */
  private PL_TScopeBar createScopeBar(BG_TSearchField inSearchField)
  {
    BG_TPredicateEditor predEditor = new BG_TPredicateEditor();
    // The two arrays are parallel: each of the five column names is paired with the translated
    // label in the same position, so they must keep the same length and order.
    BG_TScopeEditor scopeEditor = new BG_TScopeEditor(
      new String[]{PL_IIF.sPlateSepsCols[3], PL_IIF.sPlateSepsCols[6],
                   PL_IIF.sPlateSepsCols[10], PL_IIF.sPlateSepsCols[12], PL_IIF.sPlateSepsCols[17]},
      new String[]{Loc.translate("p.col.ordernr"), Loc.translate("p.col.customer"),
                   Loc.translate("p.col.manufacturer"), Loc.translate("p.col.brand"),Loc.translate("monitor.column.filename")});
    scopeEditor.setSearchField(inSearchField);
    // Default predicate: an AND compound holding a single comparison on plate separation column 55
    // with a compound choice rule.
    BG_IPredicate pred = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
            new BG_IPredicate[]{new BG_TComparisonPredicate(PL_IIF.sPlateSepsCols[55], new BG_TCompoundChoiceRule())});

    PL_TScopeBar result = new PL_TScopeBar();
    result.setScopeEditor(scopeEditor);
    result.setPredicateEditor(predEditor);
    result.setSearchField(inSearchField);
    result.setDefaultPredicate(pred);
    // Shows the save button, which is presumably hidden by default.
    result.getSaveButton().setVisible(true);
    result.addPropertyChangeListener("predicate", new PredicateChangeHandler());

    return result;
  }

  /**
   * Each action gets a translated label and the command string that actionPerformed compares; the
   * columns label nests the translated flexo plates caption as its argument.
   */
  private void createActions()
  {
    // Actions
    iAcColumns = new DefaultAction(Loc.translate("p.m.SELCOLS", Loc.translate("p.lab.flexoplates")), "columns");
    iAcOpenPlatesPerJob = new DefaultAction(Loc.translate("p.m.JOPEN"), "openjob");
    iAcViewer = new DefaultAction(Loc.translate("p.m.VIEW"), "viewer");
    iAcRefresh = new DefaultAction(Loc.translate("p.m.REFRESH"), "refresh");
    iAcGoToFold = new DefaultAction(Loc.translate("p.m.GoToFold"), sAcGoToFold);
    iAcGoToPressPlates = new DefaultAction(Loc.translate("devices.menuitem.GO_TO_FLEXO_PLATE"), sAcGoToPressPlates);
    iAcChangeDueDate = new DefaultAction(Loc.translate("devices.menuitem.ChangeDueDate"), sAcChangeDueDate);
  }

  /**
   * Component tree: the result panel holds the job navigation bar at the top and the card
   * container in the centre. The table card holds the scope bar above a split pane, with the table
   * scroller on the left and the scrolling details panel on the right.
   */
  private JPanel createMainPanel()
  {
    iSearchField = new BG_TSearchField();
    // The search field must exist first because the scope bar, the scope editor and the toolbar
    // share this instance.
    iScopeBar = createScopeBar(iSearchField);
    // initially hide the scope bar, the user needs to specifically enable
    // it before using it...
    iScopeBar.setVisible(false);
    // Create search handler that uses the scope bar
    iSearchHandler = new SearchHandler(iScopeBar);

    // The grouping keys are fetched from the config server while the UI is being built, which
    // needs iContext to be set.
    iPlateSepsTable = new PL_TPlateSepsTable((byte) 1,
                                             PL_TPlateSepsTable.fetchGroupingKeys(iContext.GetProxyProvider().GetConfigServerProxy()));
    iJobSeparationsPanel = new JobSeparationsPanel();
    // Created here but only attached to the embedded plug-in at the end of this method.
    iJobSeparationStatusHandler = new JobSeparationStatusHandler();

    BG_TScrollPane sp = new BG_TScrollPane(iPlateSepsTable);
    sp.getViewport().setBackground(iPlateSepsTable.getBackground());
    // The popup is attached to the viewport; setInheritsPopupMenu below lets clicks on table rows
    // use the same menu.
    sp.getViewport().setComponentPopupMenu(new PlatesPopupMenu());
    sp.setBorder(BorderFactory.createEmptyBorder());

    iDetailsPanel = new PL_TOverviewDetailsPanel(iContext);
    // The divider border on the details panel is applied only off Mac OS X.
    if (!BG_TSystem.MAC_OS_X)
    {
      iDetailsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
    }
    JScrollPane rightPane = new JScrollPane(iDetailsPanel);
    rightPane.setBorder(new EmptyBorder(0, 0, 0, 0));

    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    splitPane.setUI(new BG_TZeroWidthSplitPaneUI());
    splitPane.setContinuousLayout(true);
    splitPane.setLeftComponent(sp);
    splitPane.setRightComponent(rightPane);
    splitPane.setBorder(null);
    // A resize weight of 1.0 gives all extra width to the table side, so the details panel keeps
    // its width when the window grows.
    splitPane.setResizeWeight(1.0);

    JPanel plateSeps = new JPanel();
    plateSeps.setLayout(new BorderLayout());
    plateSeps.add(iScopeBar, BorderLayout.NORTH);
    plateSeps.add(splitPane, BorderLayout.CENTER);
    iPlateSepsTable.setInheritsPopupMenu(true);

    iCardContainer = new CardContainer(plateSeps, iJobSeparationsPanel);

    iJobOfflineNavigationBar = new JobOfflineNavigationBar();
    // Stays hidden until CardContainer shows a separation.
    iJobOfflineNavigationBar.setVisible(false);

    JPanel result = new JPanel();
    result.setLayout(new BorderLayout());
    result.add(iJobOfflineNavigationBar, BorderLayout.NORTH);
    result.add(iCardContainer, BorderLayout.CENTER);

    // Selection events refresh the details and the actions, model events refresh the status and
    // the details of an updated row, and model property events switch the busy state.
    iPlateSepsTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
    BG_TTableModel plateSepsTableModel = (BG_TTableModel) iPlateSepsTable.getModel();
    plateSepsTableModel.addTableModelListener(new TableModelHandler());
    plateSepsTableModel.addPropertyChangeListener(new ScrollPageHandler());

    iJobSeparationsPanel.getJobPlatesPlugIn().addPropertyChangeListener(iJobSeparationStatusHandler);

    return result;
  }

  /**
   * Updates the panel at once, then cancels any earlier fetch so that its result is dropped in
   * done. A new fetch starts only for a non-null set. Example: select row A and then row B within
   * 200 ms; A's fetcher is cancelled during its sleep and only B's details arrive.
   */
  private void setPressPlateSet(PL_TPlateSepWrapper inPressPlateSet)
  {
    iDetailsPanel.setPressPlateSet(inPressPlateSet);
    if (iPressPlateSetDetailsFetcher != null)
    {
      iPressPlateSetDetailsFetcher.cancel(true);
      iPressPlateSetDetailsFetcher = null;
    }
    if (inPressPlateSet != null)
    {
      iPressPlateSetDetailsFetcher = new PressPlateSetDetailsFetcher(inPressPlateSet);
      iPressPlateSetDetailsFetcher.execute();
    }
  }

  /**
   * Called from PressPlateSetDetailsFetcher.done with the list stored under the key PressPlates.
   */
  private void setPressPlates(List<PL_TPlateSepWrapper> inPressPlates)
  {
    iDetailsPanel.setPressPlates(inPressPlates);
  }

  /**
   * Called from PressPlateSetDetailsFetcher.done with the list stored under the key MergedPlates.
   */
  private void setMergedPlates(List<PL_TFlexoPlateWrapper> inMergedPlates)
  {
    iDetailsPanel.setMergedPlates(inMergedPlates);
  }

  /**
   * JobSeparationsPanel passes true only when returning to the table, so the search field is
   * disabled while the separations card is shown.
   */
  private void updateToolbarItems(boolean inEnabled)
  {
    iSearchField.setEnabled(inEnabled);
  }

  /**
   * Open plates per job needs exactly one selected row whose plate has a job id; viewer, go to
   * folder and go to press plates need exactly one row. Example: with two rows selected, all four
   * actions are disabled.
   */
  private void updateEnabledState()
  {
    // Open plates per job
    int[] rows = iPlateSepsTable.getSelectedRows();
    boolean openJobEnabled = false;
    if (rows.length == 1)
    {
      PL_TPlateSepWrapper plateSepWrapper = iPlateSepsTable.getSelectedPlate();
      if (plateSepWrapper != null && plateSepWrapper.getJobId() != null)
      {
        openJobEnabled = true;
      }
    }
    iAcOpenPlatesPerJob.setEnabled(openJobEnabled);
    // Viewer menu item
    iAcViewer.setEnabled(rows.length == 1);
    // Go to the folder
    iAcGoToFold.setEnabled(rows.length == 1);
    iAcGoToPressPlates.setEnabled(rows.length == 1);

    // Go to Pressplates menu item
    iAcGoToPressPlates.setEnabled(rows.length == 1);

  }

  /**
   * Table card: no selection with one row shows the one-item text; no selection with five rows
   * shows the multiple-items text with 5; two of five selected shows selecteditems with 2 and 5.
   * On the separations card the embedded plug-in's status is shown instead.
   */
  private void updateStatus()
  {
    if (!iCardContainer.isSeparationPanelActive())
    {
      if (iPlateSepsTable.getSelectedRowCount() == 0)
      {
        if (iPlateSepsTable.getModel().getRowCount() == 1)
        {
          setStatus(Loc.translate("pilot2.status.oneitem"));
        }
        else
        {
          setStatus(Loc.translate("pilot2.status.multipleitems", iPlateSepsTable.getModel().getRowCount()));
        }
      }
      else
      {
        setStatus(Loc.translate("pilot2.status.selecteditems", iPlateSepsTable.getSelectedRowCount(), iPlateSepsTable.getModel().getRowCount()));
      }
    }
    else
    {
      setStatus(iJobSeparationsPanel.getJobPlatesPlugIn().getStatus());
    }
  }

  /**
   * Hands the new predicate to the debouncer rather than to the table; the table changes only when
   * the debouncer fires.
   */
  private class PredicateChangeHandler implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      iPredicateDebouncer.setPredicate((BG_IPredicate) evt.getNewValue());
    }
  }

  /**
   * Reads the scope bar's current predicate instead of the event value, so the table always gets
   * the latest state.
   */
  private class FilterChangeHandler implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent inEvent)
    {
      iPlateSepsTable.setPredicate(iScopeBar.getPredicate());
    }
  }

  /**
   * After the base class applies the filter, updatePredicate pushes the result through the
   * debouncer to the table.
   */
  private class SearchHandler extends PL_TSearchHandler
  {
    public SearchHandler(PL_TScopeBar inScopeBar)
    {
      super(inScopeBar);
    }

    @Override
    public void applyFilter(PL_TFilter inFilter, Object inValue)
    {
      super.applyFilter(inFilter, inValue);
      iPredicateDebouncer.updatePredicate();
    }
  }

  /**
   * Bar shown above the separations card; its back button returns to the table card.
   */
  private class JobOfflineNavigationBar extends BG_TNavigationBar implements ActionListener
  {
    private JLabel iLabel;

    JobOfflineNavigationBar()
    {
      iLabel = new BG_TNavigationBarLabel();
      BG_TNavigationBarButton btn = new BG_TNavigationBarButton(Loc.translate("devices.button.PRESS_PLATE_SETS"));
      btn.setBackButtonPainted(true);
      btn.addActionListener(this);
      setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
      add(btn);
      add(Box.createHorizontalStrut(10));
      add(iLabel);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Null restores the table card, hides this bar and the embedded plug-in, and enables the
      // search field again.
      iCardContainer.setPlateSeparation(null, false);

    }

    /**
     * With a job, the label shows its order id and job description; without a job, it shows the
     * no-job caption; a null wrapper leaves the text unchanged.
     */
    void refresh(PL_TPlateSepWrapper inPSWrapper)
    {
      if (inPSWrapper != null)
      {
        String label = null;
        if (inPSWrapper.getJobId() != null)
        {
          label = Loc.translate("p.cap.joboffl", inPSWrapper.getOrderId(), inPSWrapper.getJobDesc());
        }
        else
        {
          label = Loc.translate("p.cap.nojobctx");
        }

        iLabel.setText(label);
      }
    }
  }

  /**
   * iSepsActive mirrors which card is visible; updateStatus and the columns action branch on it.
   */
  private class CardContainer extends JPanel
  {
    private CardLayout iCardLayout;
    private boolean iSepsActive = false;

    public CardContainer(JComponent inPlateSepsTable, JComponent inSeparationsPanel)
    {
      iCardLayout = new CardLayout();
      setLayout(iCardLayout);
      add(inPlateSepsTable, "no seps");
      add(inSeparationsPanel, "seps");
    }

    public boolean isSeparationPanelActive()
    {
      return iSepsActive;
    }

    /**
     * The embedded panel is updated first, then the card is switched, then the flag is set, and
     * finally updateStatus reads that flag.
     */
    public void setPlateSeparation(PL_TPlateSepWrapper iPlateSep, boolean inPressPlate)
    {
      iJobSeparationsPanel.setPlateSeparation(iPlateSep, inPressPlate);

      if (iPlateSep != null)
      {
        iJobOfflineNavigationBar.refresh(iPlateSep);
        iCardLayout.show(this, "seps");
      }
      else
      {
        iCardLayout.show(this, "no seps");
      }
      iSepsActive = iPlateSep != null;
      iJobOfflineNavigationBar.setVisible(iSepsActive);
      updateStatus();
    }
  }

  /**
   * Wraps a PL_TJobPlatesPlugIn that fills the whole panel; its constructor uses iContext, so it
   * must be built after init has stored the context.
   */
  private class JobSeparationsPanel extends JPanel
  {
    private PL_TJobPlatesPlugIn iJobPlatesPlugIn;

    public JobSeparationsPanel()
    {
      iJobPlatesPlugIn = new PL_TJobPlatesPlugIn(false);
      iJobPlatesPlugIn.init(iContext);

      setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      add(iJobPlatesPlugIn.getPanel(), constraints);
    }

    public PL_TJobPlatesPlugIn getJobPlatesPlugIn()
    {
      return iJobPlatesPlugIn;
    }

    /**
     * When inPressPlate is true, the plate is selected by its id and the group is null; otherwise
     * it is selected by group id. Example: a wrapper with job J, group G and inPressPlate false
     * calls setJobAndSelect(J, true, null, G). Without a job, setGroupIdAndSelect receives the
     * same group and name.
     */
    public void setPlateSeparation(PL_TPlateSepWrapper inPSWrapper, boolean inPressPlate)
    {
      if (inPSWrapper != null)
      {
        String selectPlateName = inPressPlate ? inPSWrapper.getId() : null;
        String selectPlateGroup = selectPlateName == null ? inPSWrapper.getGroupId() : null;

        if (inPSWrapper.getJobId() != null)
        {
          iJobPlatesPlugIn.setJobAndSelect(inPSWrapper.getJobId(), true, selectPlateName, selectPlateGroup);
          iJobPlatesPlugIn.show();
        }
        else
        {
          iJobPlatesPlugIn.setGroupIdAndSelect(selectPlateGroup, selectPlateName);
          iJobPlatesPlugIn.show();
        }
      }
      else
      {
        iJobPlatesPlugIn.hide();
      }
      // The search field is enabled only when the table card is shown again.
      updateToolbarItems(inPSWrapper == null);
    }
  }

  private class JobSeparationStatusHandler implements PropertyChangeListener
  {

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      // Only the status property is handled; other property changes of the embedded plug-in are
      // ignored.
      if ("status".equals(evt.getPropertyName()))
      {
        updateStatus();
      }
    }
  }

  /**
   * Only an UPDATE range that contains the single selected row reloads its details. Example: with
   * row 4 selected, an update of rows 2 to 6 reloads it, while rows 5 to 9 do not. Every event
   * type updates the status.
   */
  private class TableModelHandler implements TableModelListener
  {
    @Override
    public void tableChanged(TableModelEvent inEvent)
    {
      switch (inEvent.getType())
      {
        case TableModelEvent.UPDATE:
          int[] rows = iPlateSepsTable.getSelectedRows();
          if (rows.length == 1 && inEvent.getFirstRow() <= rows[0] && rows[0] <= inEvent.getLastRow())
          {
            PL_TPlateSepWrapper plateSepWrapper = (PL_TPlateSepWrapper) ((BG_TTableModel) iPlateSepsTable.getModel())
              .getObjectInCacheAt(rows[0]);
            if (plateSepWrapper != null)
            {
              setPressPlateSet(plateSepWrapper);
            }
          }
          break;
      }
      updateStatus();
    }
  }

  /**
   * Turns the table model's QUERY codes into the plug-in's busy state; codes not listed here leave
   * the state unchanged.
   */
  private class ScrollPageHandler implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent inEvent)
    {
      // Check wether the table model started/stopped a query
      if ("QUERY".equals(inEvent.getPropertyName()))
      {
        // The new value must be an Integer, because the cast here assumes it.
        long queryMsg = ((Integer) inEvent.getNewValue()).longValue();
        switch ((int) queryMsg)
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

  private class PilotEventsHandler extends PL_IHandler
  {
    public PilotEventsHandler(Hashtable<?, ?> inMask)
    {
      super(inMask);
    }

    @Override
    public void HandleCEEvent(Hashtable<?, ?> inEvent)
    {
      String operation = (String) inEvent.get("Operation");
      // JobSelected is handled only while the plug-in is shown; while it is hidden the table is
      // not reloaded until show calls reconfigure again.
      if ("JobSelected".equals(operation) && iActive)
      {
        // Set the new job in the table.
        Map<String, Object> extrData = null;
        Object oExtrData = inEvent.get("openjob.extrdata");
        // The extras are used only when they arrive as a Hashtable; otherwise reconfigure gets
        // null and preselects nothing.
        if (oExtrData instanceof Hashtable)
        {
          extrData = (Map<String, Object>) oExtrData;
        }
        reconfigure(extrData);
      }
    }

    @Override
    public void HandleEBEvent(Hashtable<?, ?> inEvent)
    {
      // Only events of Type PlPlugIn are forwarded to the table.
      if ("PlPlugIn".equals(inEvent.get("Type")))
      {
        iPlateSepsTable.handleEventBrokerEvent(inEvent);
      }
    }
  }

  private class ListSelectionHandler implements ListSelectionListener
  {
    @Override
    public void valueChanged(ListSelectionEvent inEvent)
    {
      // Details and actions change only once the selection has settled, while the status is
      // refreshed on every event.
      if (!inEvent.getValueIsAdjusting())
      {
        // Get the selected plate/separation and update details panel
        PL_TPlateSepWrapper plateSepWrapper = iPlateSepsTable.getSelectedPlate();
        setPressPlateSet(plateSepWrapper);
        updateEnabledState();
      }
      updateStatus();
    }
  }

  /**
   * One action class serves every menu item; actionPerformed chooses its work by the action
   * command string.
   */
  private class DefaultAction extends AbstractAction
  {
    DefaultAction(String inLabel, String inAcId)
    {
      this(inLabel, inAcId, null, null);
    }

    DefaultAction(String inLabel, String inAcId, BG_TImageIcon inIcon, String inToolTip)
    {
      super(inLabel);
      putValue(ACTION_COMMAND_KEY, inAcId);
      if (inIcon != null)
      {
        putValue(SMALL_ICON, inIcon);
      }
      if (inToolTip != null)
      {
        putValue(SHORT_DESCRIPTION, inToolTip);
      }
    }

    @Override
    public void actionPerformed(ActionEvent inEvent)
    {
      // The busy indicator goes on before any work and off in the finally block, so every path
      // clears it, including the early returns in the due date branch.
      JFrame ownerFrame = (JFrame) BGUtilities.FrameForComponent((Component) inEvent.getSource());
      BGUtilities.setGlobalBusyOn(ownerFrame.getContentPane());
      String action = inEvent.getActionCommand();
      try
      {
        if (action.equals("columns"))
        {
          // While the separations card is shown, column selection goes to the embedded plug-in's
          // own columns action.
          if (iCardContainer.isSeparationPanelActive())
          {
            iJobSeparationsPanel.getJobPlatesPlugIn().GetActionForMenuItem("columns").actionPerformed(inEvent);
          }
          else
          {
            iPlateSepsTable.showColumnSelectionDialog();
          }
        }
        else if (action.equals("viewer"))
        {
          iPlateSepsTable.viewSelectedPlates();
        }
        else if (action.equals("refresh"))
        {
          iPlateSepsTable.refresh();
        }
        else if (action.equals("openjob"))
        {
          boolean openInNewTabSupported = false;
          if ((inEvent.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
          {
            // Hold down meta key (CMD on MAC) to open in new tab
            openInNewTabSupported = true;
          }
          PL_TPlateSepWrapper selectedPlate = iPlateSepsTable.getSelectedPlate();
          if (selectedPlate != null)
          {
            try
            {
              // Auto setup is true here, whereas the sAcOpenJob2 branch passes false.
              openJobSelectPlateGroup(selectedPlate, true, openInNewTabSupported);
            }
            catch (Exception e)
            {
              e.printStackTrace();
              // Problem opening the job, report this to the user (only single
              // selection)
              Msg.error(ownerFrame.getContentPane(), Loc.translate("p.err.JOPEN", selectedPlate.getOrderId(), e.getMessage()), e);
            }
          }
        }
        else if (action.equals(sAcOpenJob2))
        {
          boolean openInNewTabSupported = false;
          if ((inEvent.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
          {
            // Hold down meta key (CMD on MAC) to open in new tab
            openInNewTabSupported = true;
          }
          PL_TPlateSepWrapper selectedPlate = iPlateSepsTable.getSelectedPlate();
          if (selectedPlate != null)
          {
            openJobSelectPlateGroup(selectedPlate, false, openInNewTabSupported);
          }
        }
        else if (action.equals(sAcGoToPressPlates))
        {
          PL_TPlateSepWrapper selectedPlate = iPlateSepsTable.getSelectedPlate();
          if (selectedPlate != null)
          {
            try
            {
              // The query selects the separations of the same group whose column 18 is at most
              // 100, and the ids found are shown in the flexo plates view.
              DB_TFilter filterGroupId = new DB_TFilter(PL_IIF.sPlateSepsCols[1], " = ",
                                                        selectedPlate.getGroupId());
              DB_TFilter filter2 = new DB_TFilter(PL_IIF.sPlateSepsCols[18], " <= ", 100);
              DB_TFilterSet fset = new DB_TFilterSet();
              fset.Add(filterGroupId);
              fset.Add(filter2);
              fset.AddAnd();
              short[] PressplateColumn = new short[]{-8};
              // query all plateseps with same groupid
              PL_TPlateSepWrapper[] wrappers = getPLProxy().QueryPlateSepsAll(fset, PressplateColumn);
              // Sized to the query result, with one id per separation returned.
              List<String> plateIDs = new ArrayList<String>(wrappers.length);

              for (PL_TPlateSepWrapper w : wrappers)
              {
                plateIDs.add(w.getId());
              }
              iContext.showInFlexoPlatesView(plateIDs);
            }
            catch (Exception e)
            {
              e.printStackTrace();
              // Problem opening the job, report this to the user (only single
              // selection)
              Msg.error(ownerFrame.getContentPane(), Loc.translate("p.err.JOPEN", selectedPlate.getOrderId(), e.getMessage()), e);
            }
          }
        }
        else if (action.equals(sAcGoToFold))
        {
          PL_TPlateSepWrapper selectedPlate = iPlateSepsTable.getSelectedPlate();
          if (selectedPlate != null)
          {
            try
            {
              // Opens the plate's folder URL through the task monitor; errors are only printed.
              iContext.GetTaskMonitorEventConsumer().GoToFile(selectedPlate.getFolderUrl());
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
        }
        else if (action.equals(sAcChangeDueDate))
        {
          // Refuses when the group follows the job's due date or when no separation of the group
          // is in the required state. Otherwise it shows the dialog and, if the user confirms a
          // new date, writes that date to every separation of the group.
          PL_TPlateSepWrapper selectedPlate = iPlateSepsTable.getSelectedPlate();
          if (selectedPlate == null)
          {
            return;
          }
          try
          {
            String groupId = selectedPlate.getGroupId();
            if (shouldFollowJobDueDate(groupId))
            {
              Msg.error(ownerFrame.getContentPane(), Loc.translate("devices.message.UNABLE_SET_DUE_DATE_JOB_DATE"));
              return;
            }
            DB_TFilter filterGroupId = new DB_TFilter(PL_IIF.sPlateSepsCols[1], " = ", groupId);
            DB_TFilterSet fset = new DB_TFilterSet();
            fset.Add(filterGroupId);

            short[] PressplateColumn = new short[]{-8};
            // query all plateseps with same groupid
            PL_TPlateSepWrapper[] wrappers = getPLProxy().QueryPlateSepsAll(fset, PressplateColumn);
            // Counts the separations whose export state equals the fixed state value; none means
            // the due date cannot be set.
            int mqCount = 0;
            for (PL_TPlateSepWrapper w : wrappers)
            {
              if ("ST05:MQ".equals(w.getExpState()))
              {
                mqCount++;
              }
            }
            if (mqCount == 0)
            {
              Msg.error(ownerFrame.getContentPane(), Loc.translate("devices.message.UNABLE_SET_DUE_DATE_NOT_IN_MERGER"));
              return;
            }

            Window windowForComponent = SwingUtilities.windowForComponent(iContent);
            PL_TSetDueDate setdueDate = new PL_TSetDueDate(windowForComponent, selectedPlate);
            setdueDate.setVisible(true);
            if (setdueDate.getOption() == BG_TOptionPane.Option.YES)
            {
              Date resultDate = setdueDate.getResultDate();
              // Objects.equals also treats two null dates as equal, so an unchanged empty date
              // writes nothing.
              if (Objects.equals(resultDate, selectedPlate.getDueDate()))
              {
                // no changes
                return;
              }
              List<PL_TPlateSepWrapper> toUpdate = new ArrayList<PL_TPlateSepWrapper>();
              // Every separation of the group gets the new date, not only those in the counted
              // state, and all of them go to the proxy in one update call.
              for (PL_TPlateSepWrapper w : wrappers)
              {
                w.setDueDate(resultDate);
                toUpdate.add(w);
              }
              if (!toUpdate.isEmpty())
              {
                getPLProxy().UpdatePlateSep(toUpdate);
              }
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        BGUtilities.setGlobalBusyOff(ownerFrame.getContentPane());
      }
    }

    /**
     * Opens the plate's job with its group preselected. When there is no job id, OpenJob2 returns
     * false or an exception occurs, it falls back to the separations card, selecting by group id.
     */
    private void openJobSelectPlateGroup(PL_TPlateSepWrapper inPlateSep, boolean inAutoSetup, boolean openInNewTab)
    {
      boolean result = false;
      try
      {
        if (inPlateSep.getJobId() != null)
        {
          // SelectPlateGroup is the same key that reconfigure reads from the resume data.
          Hashtable data = new Hashtable(3);
          data.put("SelectPlateGroup", inPlateSep.getGroupId());
          if (openInNewTab)
          {
            data.put("OpenIn", "NewTab");
          }
          result = iContext.OpenJob2(inPlateSep.getJobId(), inAutoSetup, data);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      if (!result)
      {
        iCardContainer.setPlateSeparation(inPlateSep, false);
      }
    }

    /**
     * Queries the images whose column 36 is in the single-element group list, and takes the
     * follow-job-due flag from the first result only. An empty or null result gives false.
     */
    private boolean shouldFollowJobDueDate(String groupId) throws Exception
    {
      DB_TFilter filterGroupId = new DB_TFilter(PL_IIF.sMQImgsCols[36], " in ", new String[]{groupId});
      DB_TFilterSet fset = new DB_TFilterSet();
      fset.Add(filterGroupId);

      short[] imagesColumn = {0};
      MQ_TQEntryWrapper[] qwrappers = getPLProxy().QueryMQImgsAll(fset, imagesColumn);
      boolean followJobDue = false;
      if (qwrappers != null && qwrappers.length >= 1)
      {
        followJobDue = qwrappers[0].isFollowJobDue();
      }
      return followJobDue;
    }

  }

  private class PlatesPopupMenu extends BG_TPopupMenu
  {
    PlatesPopupMenu()
    {
      setAutoSelect(true);
    }

    @Override
    protected void preShow(Component inInvoker, int inX, int inY)
    {
      // Before opening the popup, the row under the mouse will be selected
      // if no selected row contains that location already.
      if (inInvoker != iPlateSepsTable)
      {
        // An invoker other than the table, such as the empty viewport area, clears the selection,
        // so createPopup then finds no selected rows.
        iPlateSepsTable.clearSelection();
      }
      // The menu is rebuilt on every show, so its items always match the current selection and
      // never accumulate.
      removeAll();
      createPopup(this, iPlateSepsTable.rowAtPoint(new Point(inX, inY)));
    }

    private JPopupMenu createPopup(JPopupMenu inMenu, int inSelRow)
    {
      JPopupMenu menu = inMenu;

      if (menu == null)
      {
        menu = new JPopupMenu();
      }

      // With no selection the menu stays empty; with more than one row the single-row branch is
      // skipped, so it is empty too. Example: three selected rows give an empty menu.
      int[] selRows = iPlateSepsTable.getSelectedRows();
      if (selRows.length == 0)
      {
        return menu;
      }
      BGUtilities.setGlobalBusyOn(iPlateSepsTable);
      if (selRows.length == 1)
      {
        // Open job appears only when no job is open in the context and jobs are enabled.
        if (iContext.GetJob() == null && iContext.IsJobEnabled())
        {
          // The add call returns the menu item, and clearing its icon keeps the popup text-only.
          menu.add(iAcOpenPlatesPerJob).setIcon(null);
        }
        menu.add(iAcGoToFold).setIcon(null);
        menu.add(iAcGoToPressPlates).setIcon(null);
        menu.addSeparator();
        menu.add(iAcViewer).setIcon(null);
        menu.addSeparator();
        menu.add(iAcChangeDueDate).setIcon(null);
      }
      BGUtilities.setGlobalBusyOff(iPlateSepsTable);
      return menu;
    }
  }

  private class PressPlateSetDetailsFetcher extends SwingWorker<Map<String, Object>, Void>
  {
    /**
     * The press plate set whose group id is passed to the details query.
     */
    private PL_TPlateSepWrapper mOrder;

    public PressPlateSetDetailsFetcher(PL_TPlateSepWrapper inPressPlateSet)
    {
      if (inPressPlateSet == null)
      {
        throw new NullPointerException("inPressPlateSet cannot be null");
      }
      this.mOrder = inPressPlateSet;
    }

    @Override
    protected Map<String, Object> doInBackground() throws Exception
    {
      // The 200 ms pause lets setPressPlateSet's cancel(true) interrupt this worker when the
      // selection changes quickly, before any proxy call is made.
      Thread.sleep(200);
      return getPLProxy().FetchPressPlateSetDetails(mOrder.getGroupId());
    }

    @Override
    protected void done()
    {
      // A cancelled worker's result is dropped, which also avoids the CancellationException that
      // get would throw.
      if (isCancelled())
      {
        return;
      }
      try
      {
        // done runs after the background work has finished, so get returns at once; the map's keys
        // are PressPlates and MergedPlates.
        Map<String, Object> result = get();
        List<PL_TPlateSepWrapper> pressPlates = (List<PL_TPlateSepWrapper>) result.get("PressPlates");
        List<PL_TFlexoPlateWrapper> mergedPlates = (List<PL_TFlexoPlateWrapper>) result.get("MergedPlates");
        setPressPlates(pressPlates);
        setMergedPlates(mergedPlates);
      }
      catch (InterruptedException ex)
      {
        ex.printStackTrace();
      }
      catch (ExecutionException ex)
      {
        ex.printStackTrace();
      }
    }
  }
}
