/*
 * Shows access points in a scrollable table, with a workflow-tasks monitor below it in a vertical
 * split and a scope bar above it for filtering. Filter edits go from the scope bar through a
 * predicate debouncer into refresh(), which turns the current predicate into a DB_TFilterSet for
 * the table. Selecting exactly one row passes that point to FilterContext, so the task monitor
 * shows only tasks for it. Menu, toolbar, popup and double-click mostly end in AccessPointAction,
 * which checks permissions and calls the BUC_TProxy. BUC events from the frame context trigger
 * reloads or busy markers, and TemplateFactory keeps the edit dialog's smart-name template in step
 * with the smart-name monitor. The constructor builds the widgets, and init then supplies the
 * frame context and proxy provider that the table, monitor, templates and actions read.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.table.TM_TSimpleFilterContext;
import com.ralletor.bg.core.server.monitor.application.table.TM_TTable;
import com.ralletor.bg.core.server.taskmanager.filter.TM_TFilter;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.templatenames.T_ISmartNameProvider;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_ISmartNameListener;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameEvent;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TAlertHandler;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_TTasksMonitor;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.server.buc.clt.BUC_TProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class UPLC_TPlugIn extends PL_IPlugin
{
	/**
	 * Registers the upl and workflowtasks localization databases once, at class load. A static
	 * block runs before any instance field initializer, which matters because iNewPointAction's
	 * initializer already calls Loc.translate with upl keys.
	 */
	static
	{
		Loc.addDatabase("upl");
		Loc.addDatabase("workflowtasks");
	}

	/**
	 * Action command strings shared by the action constructors and the dispatch in
	 * AccessPointAction.actionPerformed, so both sides must use these constants and not literal
	 * copies.
	 */
	private static final String sAcActivate = "UPAct";
	private static final String sAcDeactivate = "UPDeAct";
	private static final String sAcScanNow = "UPScan";

	//============================================================
	// Preferences keys

	private static final String KEY_TABLE_PREFERENCES = "TablePrefs"; 

	/**
	 * Permission key checked with BG_TPerm.UAR before new, open, duplicate, delete, activate and
	 * deactivate. A failed check raises BG_EUARException, which actionPerformed reports to the
	 * user.
	 */
	private static final String UAR_UPLC = "uplc.manage";

	//============================================================
	// Form contents
	
	private PL_TFrameContext iContext;
	/**
	 * Receives frame-context events filtered to Type BUC. It is registered in init and removed in
	 * destroy.
	 */
	private FrameContextHandler iContextHandler;
	private UPLC_TTable iTable;
	private JPanel iContent;
	/**
	 * Built on the first getToolbarItems call and reused on every later call.
	 */
	private Object[] iToolbarItems;
	private BG_TSplitPane iSplit;
	/**
	 * Shared with iTasksMonitor. setTasksForPoint writes the selected point into it before
	 * refreshing the monitor.
	 */
	private FilterContext iTasksFilterContext;
    private PL_TTasksMonitor iTasksMonitor;
    /**
     * True while the plugin is hidden, so FrameContextHandler drops BUC events. show clears it
     * only after its own reload.
     */
    private boolean iIgnoreEvents = false;
    /**
     * Smart-name model shared by the table and the edit dialog. It starts with an empty T_TName
     * and gets the real template in init.
     */
    private SN_TModel iTemplateModel;
	
	//============================================================
	// Navigation
	
	private AccessPointAction
		iNewPointAction     = new AccessPointAction(Loc.translate("upl.menu.file.new")      , "new"      , Loc.translate("upl.tt.newaccesspoint"));
	private AccessPointAction iOpenPointAction;
	private AccessPointAction iDuplicatePointAction;
	private AccessPointAction iDeletePointAction;
	private AccessPointAction iActivatePointAction;
	private AccessPointAction iDeactivatePointAction;
	private AccessPointAction iScanNowAction;
	private AccessPointAction iColumnsAction;
	private AccessPointAction iRefreshAction;
	/**
	 * Frame-level delete command, fetched lazily by getDeleteAction because the frame can only be
	 * found once the panel sits inside it.
	 */
	private BG_TCommandAction iDeleteAction;

	//============================================================
	// Filters
	
	private UPLC_TFilterProvider iFilterProvider;
	/**
	 * Holds the scope editor, predicate editor and search field. Its predicate is what refresh
	 * turns into the table filter.
	 */
	private PL_TScopeBar iScopeBar;
	private SQL_TQueryBuilder iQueryBuilder;
	/**
	 * Sits between the scope bar and refresh. PredicateChangeHandler feeds it each new predicate,
	 * and its own predicate event fires FilterChangeHandler.
	 */
	private BG_TPredicateDebouncer iPredicateDebouncer;
	private BG_TSearchField iSearchField;
	private SearchHandler iSearchHandler;
    private TemplateFactory iTemplateFactory;

	
	//############################################################
	
	public UPLC_TPlugIn()
	{
		// iNewPointAction is built in its field initializer, so only its accelerator is set here.
		// The platform menu shortcut mask gives the usual modifier for the system, such as Ctrl or
		// Command.
		iNewPointAction.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		iDuplicatePointAction = new AccessPointAction(Loc.translate("upl.menu.file.duplicate"), "duplicate", Loc.translate("upl.tt.duplicate"));
	    iDuplicatePointAction.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		iOpenPointAction     = new AccessPointAction(Loc.translate("upl.menu.file.open")     , "open"     , null);
	    iOpenPointAction.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		iDeletePointAction    = new AccessPointAction(Loc.translate("upl.menu.file.delete")  , "delete"   , Loc.translate("upl.tt.delete"));
	    // Delete uses the bare key with no modifier.
	    iDeletePointAction.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
	    iColumnsAction = new AccessPointAction(Loc.translate("upl.menu.view.columns", Loc.translate("upl.lab.points")), "columns", null);
	    iRefreshAction = new AccessPointAction(Loc.translate("upl.menu.view.refresh")      , "refresh"  , null);
		iRefreshAction.putValue("AcceleratorKey", BG_TSwingUtilities.getRefreshKeyStroke());
		// Activate, deactivate and scan now carry the command constants that actionPerformed
		// compares against.
		iActivatePointAction    = new AccessPointAction(Loc.translate("upl.point.action.activate")  , sAcActivate   , null);
		iDeactivatePointAction    = new AccessPointAction(Loc.translate("upl.point.action.deactivate")  , sAcDeactivate   , null);
		iScanNowAction    = new AccessPointAction(Loc.translate("upl.point.action.scannow")  , sAcScanNow   , Loc.translate("upl.tt.scannow"));


		iContent = new JPanel();
		
		// UPLC_TFilter's builder converts scope bar predicates into table filter sets in refresh.
		iQueryBuilder = UPLC_TFilter.getQueryBuilder();
        iPredicateDebouncer = new BG_TPredicateDebouncer();
        // The debouncer is created before createScopeBar, so PredicateChangeHandler always has a
        // target when the scope bar fires.
        iPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());
        iSearchField = new BG_TSearchField();
		iScopeBar = createScopeBar(iSearchField);
		iScopeBar.setVisible(false);
		iSearchHandler = new SearchHandler(iScopeBar);

		// Placeholder template that init replaces with the one built by TemplateFactory.
		iTemplateModel = new SN_TModel(new T_TName());
		iTemplateModel.SetURLAllowed(false);
		iTable = new UPLC_TTable(iTemplateModel);
		// F5 is bound to the plugin's refresh action, so it goes through actionPerformed just like
		// the menu item.
		iTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
		iTable.getActionMap().put("refresh", iRefreshAction);
		// The table's delete entry points at iDeletePointAction, not at the frame command returned
		// by getDeleteAction.
		iTable.getActionMap().put("delete", iDeletePointAction);
		// Selection changes drive the task monitor, the enabled states and the status line. The
		// model listeners below drive the status counts, the busy state, invalid-point marking and
		// reselection after saving.
		iTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
		BG_TTableModel model = (BG_TTableModel)iTable.getModel();
		model.addTableModelListener(new TableModelHandler());
		model.addPropertyChangeListener(new ScrollPageHandler());
		model.addPropertyChangeListener(new ScrollPageFetchedHandler());
		iTable.addMouseListener(new DoubleClickHandler());

		BG_TScrollPane pane = new BG_TScrollPane(iTable);
		pane.getViewport().setBackground(iTable.getBackground());
		// The popup sits on the viewport and the table inherits it. A right-click on a row or on
		// the empty space below the rows opens the same menu.
		pane.getViewport().setComponentPopupMenu(new AccessPointPopupMenu());
		pane.setBorder(BorderFactory.createEmptyBorder());
		iTable.setInheritsPopupMenu(true);
		
		// The tasks monitor is built around FilterContext, so the detail pane can be narrowed to
		// the selected point.
		iTasksFilterContext = new FilterContext();
        iTasksMonitor = new PL_TTasksMonitor(iTasksFilterContext);
        iTemplateFactory = new TemplateFactory();

        // tasks table
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBackground(Color.WHITE);
        // On Mac OS X the monitor is added without a border. Elsewhere a top divider border
        // separates it from the table.
        if(BG_TSystem.MAC_OS_X)
        {
            panel.add(iTasksMonitor, BorderLayout.CENTER);
        }
        else
        {
        	JPanel labelPanel = new JPanel(new GridBagLayout());
        	GridBagConstraints constraints = new GridBagConstraints();
			constraints.insets = new Insets(0, 1, 0, 0);
        	constraints.gridx = 0;
        	constraints.gridy = 0;
        	constraints.weightx = 1;
        	constraints.fill = GridBagConstraints.HORIZONTAL;
        	labelPanel.add(new JLabel(Loc.translate("upl.lab.details")), constraints);        	

			labelPanel.setBorder(new CompoundBorder(BG_TTheme.createTitleBorder(), new EmptyBorder(0, 5, 0, 5)));
        	panel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.TOP));
        	panel.add(iTasksMonitor, BorderLayout.CENTER);
        }
		
		iSplit = new BG_TSplitPane(BG_TSplitPane.VERTICAL_SPLIT, pane, panel);
		// A resize weight of 1 gives all extra height to the access point table, so the task pane
		// keeps its size when the window grows.
		iSplit.setResizeWeight(1);
		iSplit.setContinuousLayout(true);
		iSplit.setPreserveDividerLocation(true);

		// Mac OS X gets a gradient divider and other systems a zero-width one. Both drop the split
		// pane's border.
		if(BG_TSystem.MAC_OS_X)
		{
			iSplit.setUI(new BG_TGradientSplitPaneUI());
			iSplit.setBorder(BorderFactory.createEmptyBorder());
		}
		else
		{
			iSplit.setUI(new BG_TZeroWidthSplitPaneUI());
			iSplit.setBorder(BorderFactory.createEmptyBorder());
		}
		
		iContent.setLayout(new BorderLayout());
		iContent.add(iScopeBar, BorderLayout.NORTH);
		iContent.add(iSplit, BorderLayout.CENTER);
	}
	
	//############################################################
	//		Public API
	//############################################################

	/////////////////////////////////////////////////////////////

	public void init(PL_IFrameContext context)
	{
		// Only a PL_TFrameContext is stored, and the rest of init and most of the plugin read
		// iContext, so init expects that type.
		if(context instanceof PL_TFrameContext)
			iContext = (PL_TFrameContext)context;
		iTable.setProxyProvider(iContext.GetProxyProvider());

		// The factory needs the proxy provider before createTemplate runs, because that method
		// reads the config server and the smart-name monitor through it.
		iTemplateFactory.setProxyProvider(iContext.GetProxyProvider());
		T_TName template = iTemplateFactory.createTemplate();
		iTemplateModel.SetTName(template);
		
		iContextHandler = new FrameContextHandler();
		
		try
		{
			// Restricts the context handler to events whose Type is BUC before the handler is
			// registered.
			Hashtable filter = new Hashtable(1);
			filter.put("Type", "BUC");
			iContextHandler.AddFilter(filter);
			iContext.AddListener(iContextHandler);
		}
		catch(Exception e)
		{
			// A failure while registering the listener is logged and init goes on, so the plugin
			// then gets no live BUC updates.
			e.printStackTrace();
		}
		
		// The filter provider supplies the templates offered in the predicate editor.
		iFilterProvider = new UPLC_TFilterProvider();
		iFilterProvider.init(iContext);
		iScopeBar.getPredicateEditor().setTemplates(iFilterProvider.getTemplates());

		// Nothing is selected yet, so this disables every point action that needs a selection.
		updateEnabledState();
		
		iTasksMonitor.init(iContext);
		iTasksMonitor.hideCloseButton();
		// The task table is made unsortable and loaded with FilterContext's sorting. With no point
		// selected yet, FilterContext returns its fallback filter set.
		TM_TTable table = (TM_TTable)iTasksMonitor.getTable();
		table.setUnsortable();
		table.refresh(iTasksFilterContext.getSorting());
		// The task table's delete binding uses the task table's own delete action.
		table.getActionMap().put("delete", table.getTableActions().get("delete"));
		// The edit dialog gets the proxy provider, job context and template model through static
		// setters before any dialog opens.
		UPLC_TPointEditDialog.setProxyProvider(iContext.GetProxyProvider());
		UPLC_TPointEditDialog.setJobContext((PL_TJobElement)iContext.GetJob());
		UPLC_TPointEditDialog.setTemplateModel(iTemplateModel);
	}
	
	/////////////////////////////////////////////////////////////
	
	public void show()
	{
		// Reloads before clearing iIgnoreEvents, so this reload covers any BUC events that were
		// dropped while the plugin was hidden.
		refresh();
		iIgnoreEvents = false;
	}
	
	/////////////////////////////////////////////////////////////
	
	public void hide()
	{
		// Events that arrive while the plugin is hidden are dropped; show reloads the table
		// instead.
		iIgnoreEvents = true;
	}
	
	/////////////////////////////////////////////////////////////
	
	public void destroy()
	{
		try 
		{
		    // Releases resources in a fixed order and nulls each reference, so a second destroy
		    // skips what is already released.
		    if (iFilterProvider != null)
		    {
		        iFilterProvider.dispose();
		        iFilterProvider = null;
		    }
			// Listener removal has its own try, so a failure there still lets the monitor, the
			// content panel and the template factory be freed.
			try {
				if(iContext != null)
				{
					iContext.RemoveListener(iContextHandler);
					iContext = null;
				}
			}
			catch(Exception e)
			{e.printStackTrace();}
			
			if(iTasksMonitor != null)
			    iTasksMonitor.BGFree();
			
			if(iContent != null)
			    BG_TFree.BGFree(iContent);

			if (iTemplateFactory != null)
			{
			    // Unhooks the smart-name listener from the monitor if one was registered.
			    iTemplateFactory.dispose();
			    iTemplateFactory = null;
			}

			iTasksMonitor = null;
			iTable = null;
			iContent = null;
		}
		catch(Exception e) {e.printStackTrace();}
	}

	/////////////////////////////////////////////////////////////
	
	public JPanel getPanel()
	{
		return iContent;
	}

	/////////////////////////////////////////////////////////////

	public PL_ISearchHandler getSearchHandler()
	{
		return iSearchHandler;
	}

	/////////////////////////////////////////////////////////////
	
	public boolean usePanelBorder()
	{
		return false;
	}
	
	/////////////////////////////////////////////////////////////

	public boolean useNativeToolbar() 
	{
		return true;
	}
	
	/////////////////////////////////////////////////////////////
	
	public boolean useStatusBar() 
	{
		return true;
	}

	/////////////////////////////////////////////////////////////
	
	public JMenu[] getToolMenus() 
	{
		// Builds new menus on each call, but they share the same action objects, so their enabled
		// states stay in sync across every copy.
		JMenu menuFile = new JMenu(Loc.translate("upl.menu.file"));
		menuFile.add(iNewPointAction);
		menuFile.add(iOpenPointAction);
		menuFile.addSeparator();

		menuFile.add(iDuplicatePointAction);
		// Delete uses the frame command from getDeleteAction, which needs the panel to already be
		// inside a BG_TFrame.
		menuFile.add(getDeleteAction());
		KeyStroke alternateDeleteKeyStroke = BG_TSwingUtilities.getAlternateDeleteKeyStroke();
        if (alternateDeleteKeyStroke != null)
        {
    		// The alternate keystroke is bound with WHEN_IN_FOCUSED_WINDOW, so it fires wherever
    		// focus is in the window and not only on the menu.
    		menuFile.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(alternateDeleteKeyStroke, "delete");
    		menuFile.getActionMap().put("delete", getDeleteAction());
        }
		
		JMenu menuView = new JMenu(Loc.translate("upl.menu.view"));
		menuView.add(iColumnsAction);
		menuView.addSeparator();
		menuView.add(iRefreshAction);
        KeyStroke alternateRefreshKeyStroke = BG_TSwingUtilities.getAlternateRefreshKeyStroke();
        if (alternateRefreshKeyStroke != null)
        {
    		menuView.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(alternateRefreshKeyStroke, "refresh");
    		menuView.getActionMap().put("refresh", iRefreshAction);
        }
		return new JMenu[] { menuFile, menuView };
	}
    
    public Object[] getToolbarItems() 
    {
        // Built once and cached, so later calls return the same array and the adapters and search
        // field are not recreated.
        if(iToolbarItems == null)
        {
            List items = new ArrayList();
			items.add(new BG_TActionAdapter(iNewPointAction     , 
				Loc.translate("upl.tool.newaccesspoint"),
				BG_TImageIcon.LoadImageFor("uplp_new_btn")
			));
			// A null entry sits between the new button and the remaining buttons.
			items.add(null);
			items.add(new BG_TActionAdapter(iDuplicatePointAction    , 
				Loc.translate("upl.tool.duplicate"),
				BG_TImageIcon.LoadImageFor("uplp_dup_btn")
			));
			items.add(new BG_TActionAdapter(getDeleteAction(), 
				Loc.translate("upl.tool.delete"),
				BG_TImageIcon.LoadImageFor("delete_button")
			));
			items.add(new BG_TActionAdapter(iScanNowAction, 
				Loc.translate("upl.tool.scannow"), 
				BG_TImageIcon.LoadImageFor("uplp_scannow_btn")
			));
			// The glue pushes the search field to the far right of the toolbar.
			items.add(Box.createHorizontalGlue());
        	items.add(iSearchField);
            
            iToolbarItems = new Object[items.size()];
            items.toArray(iToolbarItems);
        }
        
        return iToolbarItems;
    }
    
	/////////////////////////////////////////////////////////////
    
    public Action GetActionForMenuItem(String name)
    {
        // Maps menu item names to actions, and unknown names return null. The find, search and
        // viewsearchcriteria names are served by the scope bar's own actions.
        if(name.equals("new"))
        {return iNewPointAction;}
        if(name.equals("open"))		 {return iOpenPointAction;}
        if(name.equals("duplicate")) {return iDuplicatePointAction;}
        if(name.equals("delete"))    {return getDeleteAction();}
        if(name.equals("columns"))   {return iColumnsAction;}
        if(name.equals("refresh"))   {return iRefreshAction;}
        if(name.equals("find"))      {return iScopeBar.getFindAction();}
        if(name.equals("search"))    {return iScopeBar.getSearchAction();}
        if(name.equals("viewsearchcriteria")) {return iScopeBar.getToggleSearchCriteriaAction();}

        return null;
    }
    
	/////////////////////////////////////////////////////////////
    
	public Object GetUserPreferences()
	{
		// Stores TablePrefs only when the table returns preferences, and always stores
		// detailsSize. favorite_attributes is added only when the predicate editor has favorites.
		Hashtable ht = new Hashtable(3);

		Object tablePreferences = iTable.getPreferences();
		if(tablePreferences != null)
		    ht.put(KEY_TABLE_PREFERENCES, tablePreferences);

		// The autoboxed Integer is what SetUserPreferences casts back. 200 is stored when no split
		// pane exists.
		ht.put("detailsSize", (iSplit == null) ? 200 : iSplit.getPreferredBottomComponentSize());
		
		if(ht.isEmpty())
		{
			ht = null;
		}
		else
		{
			String[] favorites = iScopeBar.getPredicateEditor().getFavorites();
			if(favorites != null)
			{
				// Favorites are stored as a Vector, the type SetUserPreferences casts them back
				// to.
				ht.put("favorite_attributes", new Vector(Arrays.asList(favorites)));
			}
		}
		
		return ht;
	}
    
	/////////////////////////////////////////////////////////////
    
	public void SetUserPreferences(Object prefs)
	{
		Hashtable ht = null;
		Object tablePrefs = null;
		int detailsSize = -1;
		Vector favorites = null;

		// Anything other than a Hashtable leaves every value at its default, so the table gets
		// null preferences and the split pane gets -1.
		if(prefs instanceof Hashtable)
		{
			ht = (Hashtable)prefs;

			tablePrefs = ht.get(KEY_TABLE_PREFERENCES);

			if(ht.containsKey("detailsSize"))
				detailsSize = (Integer)ht.get("detailsSize");

			favorites = (Vector)ht.get("favorite_attributes");
		}
		
		// Applied every time, even when tablePrefs is null.
		iTable.setPreferences(tablePrefs);
		iSplit.setPreferredBottomComponentSize(detailsSize);
		if(favorites != null)
		{
			String[] anArray = new String[favorites.size()];
			favorites.toArray(anArray);
			iScopeBar.getPredicateEditor().setFavorites(anArray);
		}

		// Task monitor settings are applied only when the TaskMonitorSettings key is present and
		// the monitor still exists.
		if(ht != null && ht.containsKey("TaskMonitorSettings"))
		{
		    Map taskMonitorSettings = (Map)ht.get("TaskMonitorSettings");
		    if(iTasksMonitor != null)
		        iTasksMonitor.setPreferences(taskMonitorSettings);
		}
	}

    //############################################################
    //		Internal implementation
    //############################################################

    /////////////////////////////////////////////////////////////

	private void refresh()
	{
		// Builds the table filter from the scope bar's current predicate. A null predicate, or a
		// null result from the builder, falls back to a new empty DB_TFilterSet, so iTable.refresh
		// always receives a set.
		DB_TFilterSet set = null;
		BG_IPredicate predicate = iScopeBar.getPredicate();

		if (predicate != null)
	    {
	        set = iQueryBuilder.createFilterSet(predicate);
	    }

		if(set == null)
		    set = new DB_TFilterSet();

	    // iTable is null after destroy, so a late call does nothing.
	    if(iTable != null)
		    iTable.refresh(set);
	}
	
    /////////////////////////////////////////////////////////////

    private void setTasksForPoint(BUC_TPoint aPoint)
    {
        // The point must be stored before the monitor refreshes, because FilterContext reads it
        // when building the task query. Passing null clears it.
        iTasksFilterContext.setPoint(aPoint);
        iTasksMonitor.refresh();
    }
    
	/////////////////////////////////////////////////////////////

	private PL_TScopeBar createScopeBar(BG_TSearchField aSearchField)
	{
		BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();

		// Attributes and labels are parallel arrays: the label at each index names the column at
		// the same index.
		String[] attributes = new String[] {
			BUC_TProxy.PColumnName((short) 1),
			BUC_TProxy.PColumnName((short) 16),
			BUC_TProxy.PColumnName((short) 10),
			BUC_TProxy.PColumnName((short) 17),
			BUC_TProxy.PColumnName((short) 4),
		};
		
		String[] labels = new String[] {
				Loc.translate("upl.column.name"),
				Loc.translate("upl.column.description"),
				Loc.translate("upl.column.customer"),
				Loc.translate("upl.column.action"),
				Loc.translate("upl.column.type")
			};

		BG_TScopeEditor scopeEditor = new BG_TScopeEditor(attributes, labels);
		// The column that is also the fifth attribute gets a token converter from UPLC_TFilter.
		scopeEditor.setTokenConverter(BUC_TProxy.PColumnName((short) 4), UPLC_TFilter.createTypeTokenConverter());
		scopeEditor.setSearchField(aSearchField);

		// The default predicate is an AND of a single comparison on the first attribute, using an
		// empty BG_TStringRule.
		BG_TCompoundPredicate predicate = new BG_TCompoundPredicate(
			BG_TCompoundPredicate.Operator.AND,
			new BG_IPredicate[] {
				new BG_TComparisonPredicate(
					BUC_TProxy.PColumnName((short) 1),
					new BG_TStringRule()
				)
			}
		);

		PL_TScopeBar bar = new PL_TScopeBar();
		bar.setScopeEditor(scopeEditor);
		bar.setPredicateEditor(predicateEditor);
		bar.setSearchField(aSearchField);
		bar.setDefaultPredicate(predicate);

		// Each predicate change goes to the debouncer rather than straight to refresh.
		bar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
		
		return bar;
	}

    /////////////////////////////////////////////////////////////

	private void updateStatus()
	{	
		// There are three cases. With no selection and one row, the singular message is shown.
		// With no selection otherwise, the row count is shown, 0 included. With any selection, the
		// selected and total counts are shown, for example 3 and 10 when three of ten rows are
		// selected.
		if(iTable.getSelectedRowCount() == 0)
		{
			if(iTable.getModel().getRowCount() == 1)
			{
				setStatus(Loc.translate("upl.status.oneaccesspoint"));
			}
			else
			{
				setStatus(Loc.translate(
					"upl.status.multipleaccesspoints",
					iTable.getModel().getRowCount()
				));
			}
		}
		else
		{
			setStatus(Loc.translate(
				"upl.status.selectedaccesspoints",
				iTable.getSelectedRowCount(),
				iTable.getModel().getRowCount()
			));
		}
	}
	
    /////////////////////////////////////////////////////////////

	private void updateEnabledState()
	{
		// Point actions are enabled only for a single selection. Scan Now also needs a point whose
		// protocol is neither H_POST nor SAP. For example, one selected SAP point enables open,
		// duplicate, delete, activate and deactivate, but not Scan Now.
		if(iTable.getSelectedRowCount() == 1)
		{
			iDeletePointAction.setEnabled(true);
			iOpenPointAction.setEnabled(true);
			iDuplicatePointAction.setEnabled(true);
		    iActivatePointAction.setEnabled(true);
		    iDeactivatePointAction.setEnabled(true);
		    // getSelectedPoint can still return null here, and that case keeps Scan Now disabled.
		    BUC_TPoint selectedPoint = iTable.getSelectedPoint();
		    if (selectedPoint == null ||
		        "H_POST".equals(selectedPoint.getProtocol()) ||
		        "SAP".equals(selectedPoint.getProtocol()))
		    {
		        iScanNowAction.setEnabled(false);
		    }
		    else
		    {
	            iScanNowAction.setEnabled(true);
		    }
		}
		else
		{
			iDeletePointAction.setEnabled(false);
			iOpenPointAction.setEnabled(false);
			iDuplicatePointAction.setEnabled(false);
            iActivatePointAction.setEnabled(false);
            iDeactivatePointAction.setEnabled(false);
			iScanNowAction.setEnabled(false);
		}
	}

    /////////////////////////////////////////////////////////////

	private BUC_TProxy getBUCProxy() throws Exception
	{
		// Looked up on every call, and any lookup failure propagates to the caller's catch block.
		return iContext.GetProxyProvider().getResource(BUC_TProxy.class);
	}
	
    /////////////////////////////////////////////////////////////

	private BG_TCommandAction getDeleteAction()
	{
		// Created on first use from the frame command named delete, then relabelled with this
		// plugin's text, accelerator and tooltip. Later calls return the cached action.
		if (iDeleteAction == null)
		{
			// The panel must already be inside a BG_TFrame, otherwise no frame is found.
			BG_TFrame frame = (BG_TFrame)SwingUtilities.getAncestorOfClass(BG_TFrame.class, getPanel());
			iDeleteAction = frame.getCommandAction("delete");
			iDeleteAction.putValue(Action.NAME, Loc.translate("upl.menu.file.delete"));
			iDeleteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			iDeleteAction.putValue(Action.SHORT_DESCRIPTION, Loc.translate("upl.tt.delete"));
		}
		return iDeleteAction;
	}

	
    //############################################################
    //		Helper classes
    //############################################################

    /////////////////////////////////////////////////////////////

    private class SelectAfterRefreshHandler implements PropertyChangeListener
	{
		/**
		 * Unique id of the point to select once the model reports the awaited QUERY value.
		 */
		private String mUniqueId;
		
		//============================================================
		
		public SelectAfterRefreshHandler(String aUniqueId)
		{
			mUniqueId = aUniqueId;
		}
		
		//============================================================

		public void propertyChange(PropertyChangeEvent pEvent)
		{
			if("QUERY".equals(pEvent.getPropertyName()))
			{
				// On QUERY value -3 the handler first removes itself, so it acts at most once. It
				// then selects the row with the stored id and gives the table focus.
				if(((Integer)pEvent.getNewValue()).intValue() == -3)
				{
					((BG_TTableModel)iTable.getModel()).removePropertyChangeListener(this);
					BG_TScrollableTableUtilities.selectRowForUniqueID(iTable, mUniqueId);
					iTable.requestFocusInWindow();
				}
			}
		}
	}

    /////////////////////////////////////////////////////////////

    private class FrameContextHandler extends PL_IHandler
	{
		/**
		 * CE events are ignored.
		 */
		public void HandleCEEvent(Hashtable<?, ?> inEvent)
		{
		}

		public void HandleEBEvent(final Hashtable<?, ?> inEvent)
		{
		    // Checked on the calling thread before anything is queued, so events for a hidden
		    // plugin are skipped entirely.
		    if (iIgnoreEvents)
		        return;
		    
			if("BUC".equals(inEvent.get("Type")))
			{
				final String operation = (String)inEvent.get("Operation");
				// The work runs later on the Swing event dispatch thread through invokeLater,
				// because it touches the table.
				Runnable runnable = new Runnable()
				{
				    public void run()
				    {
				        // Create, delete and change operations reload the whole table. Scan start
				        // and stop only toggle the busy marker on the row whose id is in pointid.
				        // Any other operation does nothing.
				        if ("PCreated".equals(operation)||
				            "PDeleted".equals(operation)||
				            "PChange" .equals(operation))
				        {
							refresh();
				        }
				        else if(
				            "PScanStarted".equals(operation) ||
				            "PScanStopped".equals(operation)
				        )
				        {
				            String pointId = (String)inEvent.get("pointid");
				            // Busy is true for PScanStarted and false for PScanStopped.
				            boolean busy = "PScanStarted".equals(operation);
				            iTable.setBusy(pointId, busy);
				        }
				    }
				};

				SwingUtilities.invokeLater(runnable);
			}
		}
	}

    /////////////////////////////////////////////////////////////
	
    private class PredicateChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent pEvent)
		{
			// Passes the new predicate to the debouncer, which later fires its own predicate
			// event.
			iPredicateDebouncer.setPredicate((BG_IPredicate)pEvent.getNewValue());
		}
	}

    /////////////////////////////////////////////////////////////

    private class FilterChangeHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent pEvent)
        {
            // Reached through the debouncer's predicate event. refresh reads the scope bar's
            // predicate again rather than using the event value.
            refresh();
        }
    }

    /////////////////////////////////////////////////////////////
	
	private class SearchHandler extends PL_TSearchHandler
	{
		public SearchHandler(PL_TScopeBar aScopeBar)
		{
			super(aScopeBar);
		}

		public void applyFilter(PL_TFilter aFilter, Object value)
		{
			// After the base class applies the filter, the debouncer is asked to update its
			// predicate from the scope bar.
			super.applyFilter(aFilter, value);
		    iPredicateDebouncer.updatePredicate();
		}
	}
	
    /////////////////////////////////////////////////////////////

    private class DoubleClickHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent pEvent)
		{
			// Only a left double-click opens a point, and only while Open is enabled, which means
			// exactly one row is selected.
			if(pEvent.getButton() == MouseEvent.BUTTON1 && pEvent.getClickCount() == 2)
			{
				if(iOpenPointAction.isEnabled())
				{
					// The synthetic event keeps the clicked component as its source, and
					// actionPerformed uses that source to find the frame.
					ActionEvent	actionEvent = new ActionEvent(
						pEvent.getSource(), 
						ActionEvent.ACTION_PERFORMED, 
						"open", 
						pEvent.getModifiers()
					);
					iOpenPointAction.actionPerformed(actionEvent);
				}
			}
		}
	}
	
    /////////////////////////////////////////////////////////////

    private class ListSelectionHandler implements ListSelectionListener
	{
	    public void valueChanged(ListSelectionEvent pEvent)
		{
	        // The task monitor and the enabled states update only once the selection settles. The
	        // status line updates on every event, adjusting ones included.
	        if(!pEvent.getValueIsAdjusting())
	        {
			    if (iTable.getSelectedRowCount() == 1)
			    {
			        BUC_TPoint point = iTable.getSelectedPoint();
			        // One selected row shows that point's tasks. Zero or several selected rows
			        // pass null, which gives the task list its fallback filter.
			        setTasksForPoint(point);
			    }
			    else
			    {
			        setTasksForPoint(null);
			    }
			    
				updateEnabledState();
	        }
			updateStatus();
		}
	}
	
    /////////////////////////////////////////////////////////////

    private class TableModelHandler implements TableModelListener
	{
		public void tableChanged(TableModelEvent pEvent)
		{
			// Any model change, such as a page load or a removed row, updates the row counts in
			// the status line.
			updateStatus();
		}
	}
	
    /////////////////////////////////////////////////////////////
	
	private class ScrollPageHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent pEvent)
		{
			if("QUERY".equals(pEvent.getPropertyName()))
			{
				// QUERY values -10, -9 and -6 clear the busy state, and -7 and -3 set it. Other
				// values leave it as it is.
				switch(((Integer)pEvent.getNewValue()).intValue())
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

    //############################################################
    //      Invalid point detection
    //############################################################

	/////////////////////////////////////////////////////////////
	
	private class ScrollPageFetchedHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent pEvent)
		{
			if("QUERY".equals(pEvent.getPropertyName()))
			{
				// Invalid markers are recomputed only for QUERY value -9.
				if (((Integer)pEvent.getNewValue()).intValue() == -9)
				{
				    updateInvalidAccessPoints();
				}
			}
		}

        private void updateInvalidAccessPoints()
        {
            // All markers are cleared first, and then each cached row gets a fresh setInvalid
            // call, so flags from an earlier load do not linger.
            iTable.clearInvalidAccessPoints();
            BG_TTableModel model = (BG_TTableModel)iTable.getModel();
            for(int index = 0; index < model.getRowCount(); index++)
            {
                // Rows not yet in the model cache come back null and are skipped.
                BUC_TPoint p = (BUC_TPoint)model.getObjectInCacheAt(index);
                if (p != null)
                {
                    String actionType = getAutomaticActionType(p);
                    boolean valid = true;
                    String tooltip = null;
                    
                    // Only LWF points with a non-empty Ac2Dest are checked. Every other point
                    // stays valid, with no tooltip.
                    if("LWF".equals(actionType))
                    {
                        String ticketName = p.getAc2Dest();
                        if (ticketName != null && !ticketName.isEmpty())
                        {
                            // If the monitor returns no ticket proxy for the named ticket, the
                            // point is marked invalid, with a tooltip built from the short ticket
                            // name.
                            TGFS_TTicketMonitor ticketMonitor = TGFS_TTicketMonitor.getRegisteredInstance(iContext.GetProxyProvider());
                            if (ticketMonitor.getTicketProxy(ticketName) == null)
                            {
                                valid = false;
                                tooltip = Loc.translate("upl.point.warning.workflow.doesnotexist", TGFS_TTicket.ShortTicketName(ticketName));
                            }
                        }
                    }
                    // Passes the inverse of valid, so valid rows are sent false and a null
                    // tooltip.
                    iTable.setInvalid(p.getId(), !valid, tooltip);
                }
            }
        }

        private String getAutomaticActionType(BUC_TPoint aPoint)
        {
          // Falls back to Non when no type is set, and Non never matches LWF.
          return (aPoint.getAc2Type() != null) ? aPoint.getAc2Type() : "Non";
        }
	}

    //############################################################
    //      Actions
    //############################################################

	/////////////////////////////////////////////////////////////

	private class AccessPointAction extends AbstractAction
	{
		/**
		 * Takes a name, a command and an optional tooltip. The command string is how
		 * actionPerformed tells the actions apart.
		 */
		public AccessPointAction(String aName, String aCommand, String aToolTip)
		{
			super(aName);
			putValue(Action.ACTION_COMMAND_KEY, aCommand);
			if (aToolTip != null)
				putValue(Action.SHORT_DESCRIPTION, aToolTip);
		}
		
		//////////////////////////////////////////////////////////

		public void actionPerformed(ActionEvent pEvent)
		{
			// The event source must be a Component inside a JFrame. The content pane is marked
			// busy for the whole action and released in finally.
			Frame frame = BGUtilities.FrameForComponent((Component)pEvent.getSource());
			BGUtilities.setGlobalBusyOn(((JFrame)frame).getContentPane());
			String command = pEvent.getActionCommand();
			try
			{
				if ("new".equals(command))
				{
					// Permission check. A BG_EUARException jumps to the catch below, which reports
					// it to the user.
					if (!BG_TPerm.UAR(UAR_UPLC))
					    throw new BG_EUARException(UAR_UPLC);
					// A new point has no source, so null is passed. The observer selects the saved
					// point after the next reload.
					UPLC_TPointEditDialog.editPoint(frame, null, false, new PointEditDialogObserver());
				}
				else if ("open".equals(command))
				{
					if (!BG_TPerm.UAR(UAR_UPLC))
					    throw new BG_EUARException(UAR_UPLC);

					// Open passes no observer, so no reselection is scheduled.
					UPLC_TPointEditDialog.editPoint(frame, iTable.getSelectedPoint(), false, null);
				}
				else if ("duplicate".equals(command))
				{
					if (!BG_TPerm.UAR(UAR_UPLC))
					    throw new BG_EUARException(UAR_UPLC);
					// Duplicate passes true along with the selected point as its source.
					UPLC_TPointEditDialog.editPoint(frame, iTable.getSelectedPoint(), true, new PointEditDialogObserver());
				}
				else if ("delete".equals(command))
				{
					if (!BG_TPerm.UAR(UAR_UPLC))
					    throw new BG_EUARException(UAR_UPLC);
					BUC_TPoint selectedPoint = iTable.getSelectedPoint();
					if (selectedPoint != null)
					{
						// Deletion goes ahead only when Msg.yesc returns 0.
						boolean doDelete = ( Msg.yesc(frame, 
								Loc.translate("upl.msg.POINT_DEL_CONFIRM", selectedPoint.getName()),
								Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
								Loc.translate("applications.caption.DELETE")) == 0);

						if(doDelete)
						{
							try
							{
						    	// The row is removed from the model only when DeletePoint returns
						    	// a value above zero; otherwise the table is left unchanged.
						    	if(getBUCProxy().DeletePoint(selectedPoint.getId()) > 0)
						    	    ((BG_TTableModel)iTable.getModel()).remove(selectedPoint.getId());
							}
							catch(Exception e)
							{
								e.printStackTrace();
								// Proxy failures are reported with the exception message and do
								// not reach the outer catch.
								Msg.error(frame, "upl.err.DEL_POINT", new Object[] { e.getMessage()});
							}
						}
					}
				}
				else if ("columns".equals(command))
				{
                    iTable.showColumnSelectionDialog();
				}
				else if ("refresh".equals(command))
				{
				    refresh();
				}
				else if(sAcActivate.equals(command) || sAcDeactivate.equals(command))
				{
					if (!BG_TPerm.UAR(UAR_UPLC))
					    throw new BG_EUARException(UAR_UPLC);
					BUC_TPoint selectedPoint = iTable.getSelectedPoint();
					if (selectedPoint != null)
					{
					    try
					    {
					        // The same proxy call serves both commands, with the flag true for
					        // activate. On a positive result the local point is set to Y or N
					        // without reloading the table.
					        if (getBUCProxy().ActivatePoint(selectedPoint.getId(), sAcActivate.equals(command)) > 0)
					            selectedPoint.setActive(sAcActivate.equals(command) ? "Y" : "N");
					    }
					    catch(Exception e)
					    {
					        e.printStackTrace();
					        Msg.error(frame, "upl.err.ACT_POINT", new Object[] { e.getMessage()});
					    }
					}
				}
				else if (sAcScanNow.equals(command))
				{
					BUC_TPoint selectedPoint = iTable.getSelectedPoint();
					if (selectedPoint != null)
					{
					    try
					    {
				            // Passes the alert handler's listening point along with the point id.
				            getBUCProxy().ScanPoint(selectedPoint.getId(), 
				                    BG_TAlertHandler.GetInstance().GetListeningPoint());
					    }
					    catch(Exception e)
					    {
					        e.printStackTrace();
					        Msg.error(frame, "upl.err.SCAN_POINT", new Object[] { e.getMessage()});
					    }
					}
				}
			}
			catch(BG_EUARException e)
			{
				// Permission failures are shown to the user, while other exceptions are only
				// logged.
				BG_EUARException.Msg(frame, e);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Runs on every exit from the try, so the busy state set at the start is released.
				BGUtilities.setGlobalBusyOff(((JFrame)frame).getContentPane());			
			}
		}
	}

    //############################################################
    //      Table Menu
    //############################################################

	/////////////////////////////////////////////////////////////

	private class AccessPointPopupMenu extends BG_TPopupMenu
	{
		public AccessPointPopupMenu()
		{
			setAutoSelect(true);
			setRequiresSelections(false);
		}
		
		protected void preShow(Component source, int x, int y)
		{
			// A right-click outside the table, on the empty viewport, clears the selection, so the
			// point actions are disabled.
			if(source != iTable)
			{
				iTable.clearSelection();
			}
			
			// The menu is rebuilt on each show, so the activate or deactivate entry matches the
			// current selection.
			removeAll();
			
			add(iOpenPointAction);
			add(iDuplicatePointAction);
			add(iDeletePointAction);
			addSeparator();
			// Activate is offered only for a selected point that is inactive. An active point, or
			// no selection, shows Deactivate.
			if (iTable.getSelectedPoint() != null
			    && iTable.getSelectedPoint().isActive() == false)
			    add(iActivatePointAction);
			else
			    add(iDeactivatePointAction);
		}
	}
	
    //############################################################
    //      Access point edit dialog observer.
    //############################################################

	/////////////////////////////////////////////////////////////

	private class PointEditDialogObserver implements UPLC_IPointEditDialogObserver
	{
		public void editingStopped(BUC_TPoint aPoint) 
		{
			// The handler registered below is one-shot: it removes itself from the model after
			// selecting the row.
			String accessPointId = aPoint.getId();
			
			// The table will be refreshed.. make sure the table selects the saved point after refreshing
			((BG_TTableModel)iTable.getModel()).addPropertyChangeListener(new SelectAfterRefreshHandler(accessPointId));
		}
		
		public void editingCanceled() 
		{
			// nothing to do
		}
	}
    
    //############################################################
    //      Template model.
    //############################################################

    /** Builds the smart name template used by the point edit dialog and keeps it in sync with smart name changes. */
    private static class TemplateFactory
    {
        /**
         * Cached template. createTemplate sets it once, and SmartNameHandler then edits it in
         * place.
         */
        private T_TName iTemplate;
        private PL_TProxyProvider iProxyProvider;
        /**
         * Registered with the smart-name monitor only after a build that succeeds, and
         * unregistered by dispose.
         */
        private SmartNameHandler iSmartNameHandler;

        /////////////////////////////////////////////////////////////

        public void setProxyProvider(PL_TProxyProvider aProxyProvider)
        {
            iProxyProvider = aProxyProvider;
        }

        /////////////////////////////////////////////////////////////
        
        public T_TName createTemplate()
        {
            // Later calls return the first template, even one left partial by an exception.
            if (iTemplate != null)
            {
                return iTemplate;
            }

            T_TName template = new T_TName();

            try
            {
                T_TSmartNameMonitor monitor = getSmartNameMonitor();
                CFS_TProxy configServerProxy = iProxyProvider.GetConfigServerProxy();
                // The lower-cased server tree name is passed to every addAll call below.
                String compactTreeName = configServerProxy.GetServerTreeName().toLowerCase();

                // The global, user and several file-related scopes are loaded in turn into the
                // same template.
                T_TNameUtilities.addAll(template, monitor, configServerProxy, compactTreeName, "TemplateNames", "global", null, "date,misc");
                T_TNameUtilities.addAll(template, monitor, configServerProxy, compactTreeName, "TemplateNames", "user", null);
                T_TNameUtilities.addAll(template, monitor, configServerProxy, compactTreeName, "TemplateNames", "global", "file", "fileinfo");
                T_TNameUtilities.addAll(template, monitor, configServerProxy, compactTreeName, "TemplateNames", "global", "fileext", "fileinfo");
                T_TNameUtilities.addAll(template, monitor, configServerProxy, compactTreeName, "TemplateNames", "global", "filefolder", "fileinfo");
                T_TNameUtilities.addAll(template, monitor, configServerProxy, compactTreeName, "TemplateNames", "global", "filelocationname", "fileinfo");
                T_TNameUtilities.addAll(template, monitor, configServerProxy, compactTreeName, "TemplateNames", "global", "file1stfolder", "fileinfo");

                // jobid is removed after the config-server loads and before the upload-center
                // scopes are added.
                template.UnDefine("jobid");
                addAll(template, monitor, Arrays.asList(new String[] { "tname_uploadcenter_v010", "tname_user_uploadcenter" }));
                // The listener is registered only if every step above succeeded. An exception
                // leaves the template unmonitored and gives dispose nothing to remove.
                iSmartNameHandler = new SmartNameHandler();
                monitor.addSmartNameListener(iSmartNameHandler);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            // Cached even after an exception, so a failed build is not retried.
            iTemplate = template;
            return template;
        }

        /////////////////////////////////////////////////////////////
        
        public void dispose()
        {
            // Skipped when no listener was registered. The field is cleared only after removal
            // succeeds.
            if (iSmartNameHandler != null)
            {
                try
                {
                    getSmartNameMonitor().removeSmartNameListener(iSmartNameHandler);
                    iSmartNameHandler = null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        //############################################################
        // Implementation
        //############################################################
        
        private T_TSmartNameMonitor getSmartNameMonitor() throws Exception
        {
            // Looked up on each call through the proxy provider, so setProxyProvider must run
            // first.
            return iProxyProvider.getResource(T_TSmartNameMonitor.class);
        }

        /////////////////////////////////////////////////////////////
        
        private void addAll(T_TName aTemplate, T_ISmartNameProvider aProvider, List<String> aScopes)
        {
            // Each value in the returned map is a list handed to Define. A null map adds nothing,
            // and a failing entry is logged without stopping the rest.
            Map scopedNames = aProvider.getSmartNames(aScopes);
            if (scopedNames != null)
            {
                Iterator iter = scopedNames.values().iterator();
                while (iter.hasNext())
                {
                    try
                    {
                        aTemplate.Define((List)iter.next());
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        //============================================================

        private class SmartNameHandler implements T_ISmartNameListener
        {
            public void smartNameAdded(T_TSmartNameEvent aEvent)
            {
                // Names already in the template are skipped, and only names from the three listed
                // scopes are added.
                if (iTemplate.IsDefined(aEvent.getSmartName().getID()))
                    return; //	smartname is already defined

                String compactSnScope = aEvent.getSmartName().getScope();
                if ("tname_user_v010".equals(compactSnScope) ||
                    "tname_uploadcenter_v010".equals(compactSnScope) ||
                    "tname_user_uploadcenter".equals(compactSnScope))
                {
                    iTemplate.Define(aEvent.getSmartName());
                }
            }

            /////////////////////////////////////////////////////////////
            
            public void smartNameUpdated(T_TSmartNameEvent aEvent)
            {
                // Only names already in the template are replaced, by undefining them and defining
                // them again with the new data.
                if (!iTemplate.IsDefined(aEvent.getSmartName().getID()))
                    return;

                iTemplate.UnDefine(aEvent.getSmartName().getID());
                iTemplate.Define(aEvent.getSmartName());
            }
            
            /////////////////////////////////////////////////////////////
            
            public void smartNameRemoved(T_TSmartNameEvent aEvent)
            {
                // Removal runs whether or not the name was defined.
                iTemplate.UnDefine(aEvent.getSmartName().getID());
            }
        }
    }
    
    //############################################################
    //      Filtercontext of workflow tasks
    //############################################################

    private static class FilterContext extends TM_TSimpleFilterContext
    {
        /**
         * Source type a task must carry in column 23 to count as coming from an upload point.
         */
        private static final String SOURCE_TYPE_UPLOAD_POINT = "UploadPoint";
        /**
         * Point whose tasks are shown; null when no single point is selected.
         */
        private BUC_TPoint iSelectedPoint;
        private SQL_TQueryBuilder iQueryBuilder;
        
        public FilterContext()
        {
            // Uses the task filter's query builder, which is separate from the plugin's point
            // query builder.
            iQueryBuilder = TM_TFilter.getQueryBuilder();
        }

        /////////////////////////////////////////////////////////////
        
        public void setJID(String pNewJID)
        {
        }

        /////////////////////////////////////////////////////////////
        
        void setPoint(BUC_TPoint aPoint)
        {
            iSelectedPoint = aPoint;
        }

        /////////////////////////////////////////////////////////////
        
        public DB_TFilterSet getFilterSet()
        {
            DB_TFilterSet result;

            // With no point selected, the set filters task column 25 on a fixed value instead of
            // on a point.
            if (iSelectedPoint == null)
            {
                DB_TFilter filter = new DB_TFilter(TM_TProxy.ColumnName((short) 25), " = ", "aa");
                result = new DB_TFilterSet();
                result.Add(filter);
            }
            else
            {
                String pointName = iSelectedPoint.getName();
                // The point name is escaped before it becomes the IS operand of the upload point
                // comparison.
                pointName = BG_TStringRule.escape(pointName);
                BG_TComparisonPredicate predicate = new BG_TComparisonPredicate(
                    "upload point",
                    new BG_TStringRule(BG_TStringRule.Operator.IS, pointName));
                result = iQueryBuilder.createFilterSet(predicate);
            }
            return result;
        }

        /////////////////////////////////////////////////////////////
        
        public boolean isFiltered(Object aObject)
        {
            // Returns true only when a point is selected, the base class returns true, column 23
            // equals UploadPoint, and column 24 is a String equal to the raw, unescaped point
            // name. Every other case, exceptions included, gives false.
            if (iSelectedPoint == null)
                return false;

            try
            {
                if (!super.isFiltered(aObject)) return false;
                TM_TTask task = (TM_TTask)aObject;

                Object type = task.GetDataInColumn(23);
                if (!SOURCE_TYPE_UPLOAD_POINT.equals(type)) return false;
                
                Object data = task.GetDataInColumn(24);
                if (!(data instanceof String))
                    return false;
                
                return ((String)data).equals(iSelectedPoint.getName());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }
    }
}
