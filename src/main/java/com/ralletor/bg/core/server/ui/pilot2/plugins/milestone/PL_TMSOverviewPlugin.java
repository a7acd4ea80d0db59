/*
 * Displays job milestones in one of two switchable views, a beams view and a tables view, which
 * share a single PL_TMSModel and sit below a scope bar used for filtering. The constructor builds
 * the actions first and then the components. init() then supplies the frame context's proxy
 * provider, registers for event-broker events and creates the filter provider, and destroy()
 * undoes this and frees everything. A predicate change in the scope bar goes to a debouncer, and
 * the debouncer's own "predicate" change calls refresh(), which turns the predicate into a
 * DB_TFilterSet for both views. Model and selection changes in the visible table update the status
 * text, and job or milestone selection reported by that view is passed on to the PL_TMSActions
 * object.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobSelection;
import com.ralletor.bg.core.server.ui.pilot2.jobs.filters.PL_TJobOverviewFilter;
import com.ralletor.bg.core.server.ui.statusdef.SD_TOverviewDlg;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class PL_TMSOverviewPlugin extends PL_IPlugin implements BG_IFreeable
{
	static { Loc.addDatabase( "milestone" );	}
	
	/**
	 * The two views are built on the same iModel; only one of them is in the centre of iContent at
	 * a time.
	 */
	private PL_TMSOverviewBeamsView		iBeamsView;
	private PL_TMSOverviewTablesView	iTablesView;
	private PL_TMSActions				iMSActions;
	
	private PL_TMSModel iModel;
	
	private PL_IFrameContext			iContext;
	private JPanel						iContent;
	
	/**
	 * True while the beams view is in the centre. Delete routing, status text, double-click
	 * handling, the optimize action and the saved "TableViewSelected" preference all depend on it.
	 */
	private boolean						iBeamsShown;
	
	/**
	 * Passed to whichever view is shown through afterShow, so selection callbacks come from the
	 * visible view only.
	 */
	private
    OverviewSelectionHandler iOSL;
	
	/**
	 * Built on the first call to getToolbarItems and reused after that; BGFree frees the freeable
	 * entries.
	 */
	private Object[]					iToolbarItems;
	
	
	private JMenu						iJMenu;
	private JRadioButtonMenuItem		iJDayView;
	private JRadioButtonMenuItem		iJWeekView;
	private JRadioButtonMenuItem		iJ2WeekView;
	private JRadioButtonMenuItem		iJMonthView;
	
	/**
	 * Each view-switch action is shared by one toggle button and one radio menu item, so both
	 * controls fire the same command.
	 */
	private JToggleButton 				iBTablesView, iBBeamsView;
	private JRadioButtonMenuItem		iJTablesView, iJBeamsView;
	private Action						iAcDelete, iAcColumns, iAcManage, iAcRefresh;
	
	/**
	 * The last job reported through jobSelected; milestonesSelected passes it as the job context.
	 */
	private PL_TJobElement				iSelectedJob;
	
	private EventBrokerHandler			iHandler;
	/**
	 * The mouse handler stays on both tables. The model and selection handlers are moved between
	 * the two tables on every view switch.
	 */
	private MouseHandler				iML;
	private TableModelHandler			iTableModelHandler;
	private ListSelectionHandler		iListSelectionHandler;
	
	
	private PL_TMSOverviewFilterProvider iFilterProvider;
	private PL_TScopeBar	iScopeBar;
	private SQL_TQueryBuilder iQueryBuilder;	
	private BG_TPredicateDebouncer iPredicateDebouncer;
	private BG_TSearchField iSearchField;
	private SearchHandler	iSearchHandler;
	
	public PL_TMSOverviewPlugin()
	{
	    // createActions must run before build: build passes iMSActions to the tables view, and
	    // showBeamsView uses iAcColumns and the view-switch buttons and menu items that
	    // createActions creates.
	    createActions();
		build();
	}
	
	

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#init(com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext)
	 */
	




	public void init( PL_IFrameContext aContext )
	{
	    // The actions, model and both views get the proxy provider before the listener is
	    // registered and before milestone definitions are retrieved, which needs it.
	    iMSActions.setFrameContext( aContext );
	    iModel.setProxyProvider( aContext.GetProxyProvider() );
	    iTablesView.setProxyProvider( aContext.GetProxyProvider() );
	    iBeamsView.setProxyProvider( aContext.GetProxyProvider() );
	    
	    
		iContext = aContext; // application context
		iHandler = new EventBrokerHandler();
		
		// An exception while registering the listener, retrieving definitions or initialising the
		// tables view is only printed; the filter provider below is still set up.
		try
		{
			iContext.AddListener( iHandler );
			iModel.retrieveMilestoneDefinitions();
			iTablesView.initialize();
		} catch( Exception e )
		{
			e.printStackTrace();
		}
		
	    // A new filter provider is created on each init, and its templates seed the scope bar's
	    // predicate editor; destroy disposes it.
	    iFilterProvider = new PL_TMSOverviewFilterProvider();
	    iFilterProvider.init( iContext );
	    iScopeBar.setFilterProvider( iFilterProvider );
	    iScopeBar.getPredicateEditor().setTemplates( iFilterProvider.getTemplates() );		
	}
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#show()
	 */
	public void show() { }
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#hide()
	 */
	public void hide() { }
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#destroy()
	 */
	public void destroy()
	{

	    // The listeners are detached and the context listener removed before BGFree, because
	    // BGFree nulls iBeamsView, iTablesView and iContext.
	    if ( iFilterProvider != null )
	        iFilterProvider.dispose();
	    
		if( iBeamsView != null )
			iBeamsView.removeTableMouseListener( iML );
		if( iTablesView != null )
			iTablesView.removeTableMouseListener( iML );
		iML = null;
		try
		{
			iContext.RemoveListener( iHandler );
		} catch( Exception e )
		{
			e.printStackTrace();
		}
		BGFree();
	}
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#getPanel()
	 */
	public JPanel getPanel()
	{
		return iContent;
	}
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#getToolbarItems()
	 */
	public Object[] getToolbarItems()
	{
		// Built only once, so later changes to the beams view's toolbar items are not picked up.
		if( iToolbarItems == null )
		{
			List<Object> lItems = new ArrayList<Object>();

			// On macOS the two view toggles are styled as a segmented pair and wrapped in one
			// container with a translated label; elsewhere they are added as two separate items.
			if( BG_TSystem.MAC_OS_X )
			{
				iBBeamsView.setFocusable( false );
				iBTablesView.setFocusable( false );

				iBBeamsView.putClientProperty( "JButton.buttonType", "segmentedTextured");
				iBTablesView.putClientProperty( "JButton.buttonType", "segmentedTextured");
				iBBeamsView.putClientProperty( "JButton.segmentPosition", "first");
				iBTablesView.putClientProperty( "JButton.segmentPosition", "last");

				JPanel lPanel = new JPanel();
				lPanel.setOpaque( false );
				lPanel.setLayout( new BoxLayout( lPanel, BoxLayout.X_AXIS ) );
				lPanel.add( iBBeamsView );
				lPanel.add( iBTablesView );
				
				BG_TToolbarItemContainer lContainer = new BG_TToolbarItemContainer( lPanel );
				lContainer.setText( Loc.translate( "milestone.toolbar.view" ) );
				lItems.add( lContainer );
			}
			else
			{
				lItems.add( iBBeamsView );
				lItems.add( iBTablesView );
			}

			Object[] lBeamsViewItems = iBeamsView.getToolbarItems();
			if( lBeamsViewItems.length > 0 )
			{
				// A null entry is added before the beams view's own items, and only when that view
				// supplies at least one item.
				lItems.add( null );
				lItems.addAll( Arrays.asList( lBeamsViewItems ) );
			}
			
			// The search field is always the last item.
			lItems.add( iSearchField );
			
			iToolbarItems = new Object[lItems.size()];
			lItems.toArray( iToolbarItems );
		}
		return iToolbarItems;
	}
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#GetActionForMenuItem(java.lang.String)
	 */
	public Action GetActionForMenuItem( String aCommand )
	{
	    // Find, search and search-criteria commands go to the scope bar's actions, the milestone
	    // and job commands to iMSActions, and the rest to this plugin's own actions; any other
	    // command returns null.
	    if ( "find".equals( aCommand ) )
	        return iScopeBar.getFindAction();
	    else if ( "search".equals( aCommand ) )
	        return iScopeBar.getSearchAction();        
	    else if ( "viewsearchcriteria".equals(aCommand))
	        return iScopeBar.getToggleSearchCriteriaAction();
	    
		else if( "delete".equals( aCommand ) )
			return iAcDelete;
		else if( "open".equals( aCommand ) )
			return iMSActions.getOpenMilestoneAction();
		else if( "new".equals( aCommand ) )
			return iMSActions.getNewMilestoneAction();
		else if( "openjob".equals( aCommand ) )
			return iMSActions.getOpenJobAction();
		else if( "removejob".equals( aCommand ) )
			return iMSActions.getRemoveJobAction();
		else if( "refresh".equals( aCommand ) )
			return iAcRefresh;
		else if( "columns".equals( aCommand ) )
			return iAcColumns;
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#GetDedicatedMenu()
	 */
	public JMenu GetDedicatedMenu()
	{
		// Built once: the four range items, the beams view's navigation, optimize and date
		// actions, the two view switches, then Manage. setIcon(null) on each returned menu item
		// keeps the icons out of the menu.
		if( iJMenu == null )
		{
			iJMenu = new JMenu( Loc.translate( "p.m.MILESTONES" ) );
			iJMenu.add( iJDayView ).setIcon( null );
			iJMenu.add( iJWeekView ).setIcon( null );
			iJMenu.add( iJ2WeekView ).setIcon( null );
			iJMenu.add( iJMonthView ).setIcon( null );
			iJMenu.addSeparator();
			iJMenu.add( iBeamsView.getPrevWeekAction() ).setIcon( null );
			iJMenu.add( iBeamsView.getPrevDayAction() ).setIcon( null );
			iJMenu.add( iBeamsView.getNextDayAction() ).setIcon( null );
			iJMenu.add( iBeamsView.getNextWeekAction() ).setIcon( null );
			iJMenu.addSeparator();
			iJMenu.add( iBeamsView.getOptimizeViewAction() ).setIcon( null );
			iJMenu.add( iBeamsView.getToDateAction() ).setIcon( null );
			iJMenu.add( iBeamsView.getToTodayAction() ).setIcon( null );
			iJMenu.addSeparator();
			iJMenu.add( iJBeamsView ).setIcon( null );
			iJMenu.add( iJTablesView ).setIcon( null );
			iJMenu.addSeparator();
			iJMenu.add( iAcManage );
		}
		return iJMenu;
	}
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#GetUserPreferences()
	 */
	public Object GetUserPreferences()
	{
		// Keys written are "BeamsView", "TablesView", "TableViewSelected" and, when present,
		// "favorite_attributes"; SetUserPreferences reads the same keys.
		Hashtable<String, Object> lPrefs = new Hashtable<String, Object>();
		
		lPrefs.put( "BeamsView", iBeamsView.getUserPreferences() );
		lPrefs.put( "TablesView", iTablesView.getUserPreferences() );
		// Stored as the inverse of iBeamsShown, so true means the tables view was showing.
		lPrefs.put( "TableViewSelected" , iBeamsShown ? Boolean.FALSE : Boolean.TRUE );
		
        // favorites
        String lFavorites[] = iScopeBar.getPredicateEditor().getFavorites();
        // Hashtable does not accept null values, so favorites are stored only when the editor
        // returns an array, copied into a Vector.
        if ( lFavorites != null )
            lPrefs.put("favorite_attributes",new Vector<String>( Arrays.asList( lFavorites ) ));

        return lPrefs;
	}
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#SetUserPreferences(java.lang.Object)
	 */
	public void SetUserPreferences( Object oPrefs )
	{
		// Anything other than a Hashtable is ignored, and each key is applied only when present,
		// so a missing key leaves the current state.
		if( !(oPrefs instanceof Hashtable) )
			return;
		
		Hashtable<?,?> lPrefs = ( Hashtable<?,?>) oPrefs;
		
		if( lPrefs.containsKey( "BeamsView" ) )
			iBeamsView.setUserPreferences( lPrefs.get( "BeamsView" ) );
		if( lPrefs.containsKey( "TablesView" ) )
			iTablesView.setUserPreferences( lPrefs.get( "TablesView" ) );
		if( lPrefs.containsKey( "TableViewSelected" ) )
		{
			// Only true switches views. False keeps the current view, which right after
			// construction is the beams view.
			boolean lSelected = ((Boolean) lPrefs.get( "TableViewSelected" )).booleanValue();
			if( lSelected )
				showTablesView();
		}

        // favorites
        if ( lPrefs.containsKey( "favorite_attributes" ) )
        {
            // Expects the Vector of strings that GetUserPreferences writes; its elements are
            // copied into a String array for the editor.
            Vector<?> lFavorites = (Vector<?>)lPrefs.get( "favorite_attributes" );
            String[] lArray = new String[lFavorites.size()];
            lFavorites.toArray( lArray );
            iScopeBar.getPredicateEditor().setFavorites( lArray );
        }
	}
	
	public PL_ISearchHandler getSearchHandler()
	{
	    return iSearchHandler;
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
	 */
	public void BGFree()
	{
	    
		// Frees the views, menu, content panel, freeable toolbar items and model, and clears the
		// references so they can be collected.
		if( iBeamsView != null )
			iBeamsView.BGFree();
		iBeamsView = null;
		if( iTablesView != null )
			iTablesView.BGFree();
		iTablesView = null;
		if( iJMenu != null )
			BG_TFree.BGFree( iJMenu );
		iJMenu = null;
		
		// Failures while freeing the content or toolbar items are printed, and the references
		// after this block are still cleared.
		try
		{
			if( iContent != null )
				BG_TFree.BGFree( iContent );
			if( iToolbarItems != null )
			{
				for( int i = 0; i < iToolbarItems.length; i++ )
				{
					// Null separator entries fail the instanceof test and are skipped.
					if( iToolbarItems[ i ] instanceof BG_IFreeable )
						((BG_IFreeable) iToolbarItems[ i ]).BGFree();
				}
			}
		} catch( Exception e )
		{
			e.printStackTrace();
		}

		iToolbarItems = null;
		
		iHandler = null;
		iContext = null;
		iContent = null;
		if( iModel != null )
		{
			iModel.BGFree();
			iModel = null;
		}
	}
	
	private void build()
	{
	    // Sets up the filter chain: scope bar "predicate" change, then PredicateChangeHandler,
	    // then the debouncer, then FilterChangeHandler, then refresh().
	    iQueryBuilder = PL_TJobOverviewFilter.getQueryBuilder();
	    iPredicateDebouncer = new BG_TPredicateDebouncer();
	    iPredicateDebouncer.addPropertyChangeListener( "predicate", new FilterChangeHandler() );
	    iSearchField = new BG_TSearchField();
	    iScopeBar = createScopeBar( iSearchField );
	    // The scope bar starts hidden.
	    iScopeBar.setVisible( false );
	    iSearchHandler = new SearchHandler( iScopeBar );
	    
		iModel = new PL_TMSModel();
		iML = new MouseHandler();
		iTableModelHandler = new TableModelHandler();
		iListSelectionHandler = new ListSelectionHandler();
		
		// The mouse handler is attached to both tables so a double-click works in either view.
		iBeamsView = new PL_TMSOverviewBeamsView( iModel );
		iBeamsView.addTableMouseListener( iML );
	
		iTablesView = new PL_TMSOverviewTablesView( iMSActions, iModel );
		iTablesView.addTableMouseListener( iML );
				
		// The four range items wrap the beams view's actions. Week view starts selected, and each
		// item then follows its action's "selected" property.
		iJWeekView = new MyRadioButtonMenuItem( iBeamsView.getWeekViewAction() );
		iJWeekView.setSelected( true );
		iJ2WeekView = new MyRadioButtonMenuItem( iBeamsView.getToWeekViewAction() );
		iJMonthView = new MyRadioButtonMenuItem( iBeamsView.getMonthViewAction() );
		iJDayView = new MyRadioButtonMenuItem( iBeamsView.getDayViewAction() );
		// Must exist before showBeamsView, which passes it to the beams view's afterShow.
		iOSL = new OverviewSelectionHandler();
				
		iContent = new JPanel( new BorderLayout() );
        iContent.add( iScopeBar, BorderLayout.NORTH );
		
		// Shows the beams view first; this needs the content panel, both views, the handlers and
		// iOSL, all created above.
		showBeamsView();
	}
	
	private void createActions()
	{
		iMSActions = new PL_TMSActions();
		
		// Delete starts disabled; milestonesSelected enables it once milestones are selected.
		iAcDelete = new MilestoneAction( "delete", Loc.translate( "ms.ac.DEL" ), Loc.translate( "ms.tt.DEL" ), null );
		iAcDelete.setEnabled( false );
		iAcColumns  = new MilestoneAction( "columns", Loc.translate( "p.m.COLS" ), null, null );
		iAcRefresh  = new MilestoneAction( "refresh", Loc.translate( "p.m.REFRESH" ), null, null );
		// The toolbar toggles show only the icon (text set to null), while the menu items keep the
		// translated label.
		MilestoneAction lAcBeams = new MilestoneAction( "beamsview", Loc.translate( "p.ac.BEAMVIEW" ), Loc.translate( "p.tt.BEAMVIEW" ), "view_timeline" );
		iJBeamsView = new MyRadioButtonMenuItem( lAcBeams );
		iBBeamsView = new MyToggleButton( lAcBeams );
		iBBeamsView.setText( null );
		MilestoneAction lAcTables = new MilestoneAction( "tablesview", Loc.translate( "p.ac.TABLESVIEW" ), Loc.translate( "p.tt.TABLESVIEW" ), "view_table" );
		iJTablesView = new MyRadioButtonMenuItem( lAcTables );
		iBTablesView = new MyToggleButton( lAcTables );
		iBTablesView.setText( null );
		iAcManage = new MilestoneAction( "manage", Loc.translate( "p.ac.managems" ), "", null );
	}
	
	private void showBeamsView()
	{
		// The selected job is read from the tables view before it is hidden, so the beams view can
		// show the same job.
		PL_TJobElement lSelectedJob = iTablesView.getSelectedJob();	

		iBeamsShown = true;
		iContent.remove( iTablesView );
		iContent.add( iBeamsView, BorderLayout.CENTER );
		// The status handlers are moved from the hidden table to the shown one, so the status
		// reflects only the visible table.
		iTablesView.getTable().getModel().removeTableModelListener( iTableModelHandler );
		iTablesView.getTable().getSelectionModel().removeListSelectionListener( iListSelectionHandler );
		iTablesView.afterHide();
		iBeamsView.afterShow( iOSL, lSelectedJob );
		iBeamsView.getTable().getModel().addTableModelListener( iTableModelHandler );
		iBeamsView.getTable().getSelectionModel().addListSelectionListener( iListSelectionHandler );
		// Columns is disabled because only the tables view has a column dialog.
		iAcColumns.setEnabled( false );
		iJBeamsView.setSelected( true );
		iBBeamsView.setSelected( true );
		iJTablesView.setSelected( false );
		iBTablesView.setSelected( false );
		// revalidate and repaint are needed because the centre component of a panel that is
		// already displayed was replaced.
		iContent.revalidate();
		iContent.repaint();
		updateStatus();
	}
	
	private void showTablesView()
	{
		// Returns at once if the tables view is already showing, so selecting it again does not
		// repeat the swap.
		if( !iBeamsShown )
			return;

		PL_TJobElement lSelectedJob = null;
		if( iBeamsShown )
			lSelectedJob = iBeamsView.getSelectedJob();	
		iBeamsShown = false;

		iContent.remove( iBeamsView );
		iContent.add( iTablesView, BorderLayout.CENTER );
		iBeamsView.getTable().getModel().removeTableModelListener( iTableModelHandler );
		iBeamsView.getTable().getSelectionModel().removeListSelectionListener( iListSelectionHandler );
		iBeamsView.afterHide();
		iTablesView.afterShow( iOSL, lSelectedJob );
		iTablesView.getTable().getModel().addTableModelListener( iTableModelHandler );
		iTablesView.getTable().getSelectionModel().addListSelectionListener( iListSelectionHandler );
		iAcColumns.setEnabled( true );
		// Delete is disabled after the switch until the tables view reports a milestone selection
		// through iOSL.
		iAcDelete.setEnabled( false );
		iJBeamsView.setSelected( false );
		iBBeamsView.setSelected( false );
		iJTablesView.setSelected( true );
		iBTablesView.setSelected( true );
		iContent.revalidate();
		iContent.repaint();
		updateStatus();
	}
	
	private PL_TScopeBar createScopeBar( BG_TSearchField aSearchField )
	{
	    // Uses the job overview's relationships and query builder, so predicates are expressed in
	    // job column names.
	    BG_TRelationship lRelationships[] = PL_TJobOverviewFilter.getRelationships();
	    
	    BG_TPredicateEditor lPredEditor = new BG_TPredicateEditor();
	    // The default list of favorite job columns; SetUserPreferences can replace it with saved
	    // favorites.
	    lPredEditor.setFavorites( new String[] {
	            J_TProxy.JobColumnName( (short) 1 ),
	            J_TProxy.JobColumnName( (short) 3 ),
	            J_TProxy.JobColumnName( (short) 20 ),
	            J_TProxy.JobColumnName( (short) 13 ),
	    	    J_TProxy.JobColumnName( (short) 6 ),
	    		J_TProxy.JobColumnName( (short) 5 ),
	    		J_TProxy.JobColumnName( (short) 7 ),
	    		J_TProxy.JobColumnName( (short) 11 ),
	    		J_TProxy.JobColumnName( (short) 0 ),
	    		J_TProxy.JobColumnName( (short) 2 )
	    } );
		lPredEditor.setRelationships( lRelationships );
       
	    // The search-field columns and their translated labels are paired by position, four of
	    // each.
	    BG_TScopeEditor lScopeEditor = new BG_TScopeEditor(
              		new String[] { J_TProxy.JobColumnName( (short) 1 ),
					               J_TProxy.JobColumnName( (short) 3 ),
					               J_TProxy.JobColumnName( (short) 20 ),
					               J_TProxy.JobColumnName( (short) 13 )  },
		       new String[] { Loc.translate( "p.col.ordernr" ), 
				              Loc.translate( "p.col.jobname" ), 
				              Loc.translate( "p.col.projectid" ),
				              Loc.translate( "p.col.customerjobref" ) } );
	    lScopeEditor.setSearchField( aSearchField );
	    
	    // default predicate
	    BG_TCompoundPredicate lPred = new BG_TCompoundPredicate( BG_TCompoundPredicate.Operator.AND,
	            new BG_IPredicate[] {	new BG_TComparisonPredicate( 
	                                        J_TProxy.JobColumnName( (short) 6 ),
                							new BG_TDateRule( BG_TDateRule.Operator.WITHIN_NEXT, 0, BG_TDateRule.Unit.DAY ) )
                                    } );
	    
	    PL_TScopeBar lScopeBar = new PL_TScopeBar();
	    lScopeBar.setScopeEditor( lScopeEditor );
	    lScopeBar.setPredicateEditor( lPredEditor );
	    lScopeBar.setSearchField( aSearchField );
	    lScopeBar.setDefaultPredicate( lPred );
        lScopeBar.getSaveButton().setVisible( true );
	    
	    // Predicate changes go to the debouncer and not straight to refresh.
	    lScopeBar.addPropertyChangeListener( "predicate", new PredicateChangeHandler() );
	    
	    return lScopeBar;
	}
	
	/**
	 * Hands each new predicate to the debouncer. A refresh follows only when the debouncer fires
	 * its own "predicate" change.
	 */
	private class PredicateChangeHandler implements PropertyChangeListener
	{
        @Override
        public void propertyChange(PropertyChangeEvent aEvent)
        {
            iPredicateDebouncer.setPredicate( (BG_IPredicate)aEvent.getNewValue() );
        }        
	}
	
    /**
     * Ignores the event's value; refresh() reads the current predicate from the scope bar.
     */
    private class FilterChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent aEvent)
        {
            refresh();
        }
    }
	
    
    /**
     * After the base class applies a saved filter, updatePredicate asks the debouncer to
     * re-evaluate, which leads to a refresh through FilterChangeHandler.
     */
    private class SearchHandler extends PL_TSearchHandler
    {
        public SearchHandler( PL_TScopeBar aScopeBar )
        {
            super( aScopeBar );
        }

        @Override
        public void applyFilter( PL_TFilter aFilter, Object oSettings )
        {
            super.applyFilter( aFilter, oSettings );
            iPredicateDebouncer.updatePredicate();
        }
    }
    
	
	/**
	 * Returns the event-broker listener singleton, or null if GetInstance throws; the Manage
	 * dialog receives that value.
	 */
	private BG_TEBListener getEBListener()
	{
		try
		{
			return BG_TEBListener.GetInstance();
		} catch( Exception e )
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A null predicate, or a predicate the query builder turns into null, becomes an empty
	 * DB_TFilterSet, so both views always receive a non-null set, and the same object.
	 */
	private void refresh()
	{
	    DB_TFilterSet lFilterSet = null;
	    
	    BG_IPredicate lPredicate = iScopeBar.getPredicate();
	    if ( lPredicate != null )
	        lFilterSet = iQueryBuilder.createFilterSet( lPredicate );
	    
	    if ( lFilterSet == null )
	        lFilterSet = new DB_TFilterSet();
	    iBeamsView.filterSelected( lFilterSet );
	    iTablesView.filterSelected( lFilterSet );
	}
	
	/**
	 * Reads counts from the visible table. With no selection it shows "onejob" for exactly one row
	 * and "multiplejobs" for any other count, zero included. With a selection it shows both
	 * counts; for example, 3 rows selected out of 10 gives "selectedjobs" with 3 and 10.
	 */
	private void updateStatus()
	{
		Object lSelected = null;
		JTable lTable;
    		if( iBeamsShown )
    			lTable = iBeamsView.getTable();
    		else
    			lTable = iTablesView.getTable();
    		if( lTable.getSelectedRowCount() == 0 )
    		{
    			if( lTable.getModel().getRowCount() == 1 ) 
    				setStatus( Loc.translate( "pilot2.status.onejob" ) );
    			else
    				setStatus( Loc.translate( "pilot2.status.multiplejobs", Integer.valueOf( lTable.getModel().getRowCount() ) ) );
    		}	
		else
            setStatus( Loc.translate( "pilot2.status.selectedjobs", Integer.valueOf( lTable.getSelectedRowCount() ), Integer.valueOf( lTable.getModel().getRowCount() ) ) );
	}
	
	/**
	 * Receives callbacks from whichever view was last shown through afterShow.
	 */
	private class OverviewSelectionHandler implements PL_IMSOverviewSelectionListener
	{
		public void milestonesSelected( MS_TWrapper[] aWrappers )
		{
			// Maps the selected milestone wrappers to their definition names through the model, so
			// the actions get the job, the wrappers and the names together.
			MS_TNameWrapper[] lMSNames = iModel.getCorrespondingMSDefs( aWrappers );
			iMSActions.setContext( iSelectedJob == null ? null : iSelectedJob, 
			                       aWrappers, 
								  	lMSNames );
			// A null or empty selection disables Delete.
			iAcDelete.setEnabled( aWrappers != null && aWrappers.length > 0 );
		}
		
		public void jobSelected( PL_TJobElement aJob )
		{
		    // Stored before the actions are updated, so a later milestonesSelected uses this job.
		    iSelectedJob = aJob;
		    iMSActions.setJobContext( iSelectedJob == null ? null : iSelectedJob );

			if( aJob == null )
			{
			    // With no job, optimize is disabled and the frame's job actions are reset with
			    // null.
			    iBeamsView.getOptimizeViewAction().setEnabled( false );
				try
				{
					iContext.InitJobActions( null );
				} catch( Exception e )
				{
					e.printStackTrace();
				}
			}
			else
			{
				// Wraps the job in a PL_TJobSelection that carries the file server proxy before
				// handing it to the frame's job actions.
				PL_TJobSelection lMSJob = new PL_TJobSelection( aJob );
				lMSJob.SetFSProxy( iContext.GetProxyProvider().GetFileServerProxy() );
				iContext.InitJobActions( lMSJob );
				// Optimize is enabled only while the beams view is shown, since it is that view's
				// action.
				if( iBeamsShown )
					iBeamsView.getOptimizeViewAction().setEnabled( true );
			}				
		}
	}

	/**
	 * One action class serves all of this plugin's commands. The id becomes the ACTION_COMMAND_KEY
	 * that actionPerformed switches on; the icon is loaded only when a name is given, and the
	 * tooltip is set only when it is not null.
	 */
	private class MilestoneAction extends AbstractAction
	{
		public MilestoneAction( String aId, String aName, String aTT, String aIconName )
		{
			super( aName,  ( aIconName == null ) ? null : BG_TImageIcon.LoadImageFor( aIconName ) );
			putValue( ACTION_COMMAND_KEY, aId );
			if( aTT != null )
				putValue( SHORT_DESCRIPTION, aTT );
		}

		public void actionPerformed( ActionEvent aEvent )
		{
			// Swing buttons and menu items built from an Action use its ACTION_COMMAND_KEY as the
			// event's action command.
			String lCommand = aEvent.getActionCommand();
            if( lCommand.equals( "delete" ) )
            {
                // Delete goes to whichever view is visible, each with its own method.
                if( iBeamsShown )
                	iBeamsView.doDelete( aEvent );
                else
                	iTablesView.performDelete( aEvent );
            }
            else if( "columns".equals( lCommand ) )
            	iTablesView.showColumnSelectionDialog();
            else if( "refresh".equals( lCommand ) )
            	refresh();
            else if( "beamsview".equals( lCommand ) )
            {
            	// Clicking an already selected toggle or radio item turns it off. In that case it
            	// is reselected and no switch happens, so one view control always stays selected;
            	// otherwise the matching view is shown.
            	AbstractButton lButton = (AbstractButton) aEvent.getSource();
            	if( !lButton.isSelected() )
            		lButton.setSelected( true );
            	else
            		showBeamsView();
            }
            else if( "tablesview".equals( lCommand ) )
            {
            	AbstractButton lButton = (AbstractButton) aEvent.getSource();
            	if( !lButton.isSelected() )
            		lButton.setSelected( true );
            	else
            		showTablesView();
            }
            else if( "manage".equals( lCommand ) )
            {
				// The dialog is given the milestone proxy and the event-broker listener, which may
				// be null, and usage 1.
				Frame lFrame = BGUtilities.FrameForComponent( (Component) aEvent.getSource() );
				SD_TOverviewDlg lDlg = new SD_TOverviewDlg( lFrame, false,
						iContext.GetProxyProvider().getMilestoneProxy(), 
						getEBListener() );
				lDlg.setUsage( (short) 1 );
				// When BG_TPerm.FlexInfo returns false for "BSProducts", the dialog is told
				// through noBSProductsLic before it is shown.
				if( !BG_TPerm.FlexInfo( "BSProducts" ) )
					lDlg.noBSProductsLic();
				lDlg.setVisible( true );
            }
		}
	}
	
	/**
	 * A radio menu item that mirrors every "selected" property change its action fires, so the
	 * controls stay in step when the selection is changed elsewhere.
	 */
	private class MyRadioButtonMenuItem extends JRadioButtonMenuItem
	{
		public MyRadioButtonMenuItem( Action aAction )
		{
			super( aAction );
			aAction.addPropertyChangeListener( new SelectedChangeHandler() );
		}

		private class SelectedChangeHandler implements PropertyChangeListener
		{
			public void propertyChange( PropertyChangeEvent oEvent )
			{
				String lKey = oEvent.getPropertyName();
				if( "selected".equals( lKey ) )
				{
					boolean lSelected = ((Boolean) oEvent.getNewValue()).booleanValue();
					setSelected( lSelected );
				}
			}
		}
	}
	
	/**
	 * Does the same for a toolbar toggle, with the button itself as the action's listener.
	 */
	private class MyToggleButton extends BG_TToolbarIconToggleButton implements PropertyChangeListener
	{
		public MyToggleButton( Action aAction )
		{
			super( aAction );
			aAction.addPropertyChangeListener( this );
		}

		public void propertyChange( PropertyChangeEvent oEvent )
		{
			String lKey = oEvent.getPropertyName();
			if( "selected".equals( lKey ) )
				setSelected( ((Boolean) oEvent.getNewValue()).booleanValue() );
		}
	}
	
	/**
	 * Reacts only to event-broker events whose "Type" is "ElemServer"; CE events are ignored.
	 */
	private class EventBrokerHandler extends PL_IHandler
	{
		public EventBrokerHandler()
		{
			super( null );
		}

		public void HandleCEEvent( Hashtable<?,?> aEvent )
		{
		}

		public void HandleEBEvent( Hashtable<?,?> aEvent )
		{
			// The containsKey check means events without a "Type" are skipped before the cast.
			if( aEvent.containsKey( "Type" ) && ((String) aEvent.get( "Type" )).equals( "ElemServer" ) )
			{
				String lOperation = (String) aEvent.get( "Operation" );
				if( "JobDeleted".equals( lOperation ) )
				{
					// A deleted job is removed by its ID from both views, not only the visible
					// one, so both stay current.
					String lJobID = (String) aEvent.get( "ID" );
					iBeamsView.removeJob( lJobID );
					iTablesView.removeJob( lJobID );
				}
				else if( "JobCreated".equals( lOperation ) )
				{
					// JobCreated carries no ID here; both views are only told that a job was
					// added.
					iBeamsView.addJob();
					iTablesView.addJob();
				}
			}
		}
	}
	
	private class MouseHandler extends MouseAdapter
	{
		
		public void mouseClicked( MouseEvent aEvent )
		{
			if( aEvent.getButton() == MouseEvent.BUTTON1 && aEvent.getClickCount() == 2 )
			{
				// With the menu shortcut key held (Command on macOS, Control elsewhere), the row
				// under the pointer is selected first, so the job opened is the clicked one.
				boolean lShortcutDown = ( aEvent.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) != 0;
				boolean lChange = false;
				if( lShortcutDown )
				{
					JTable lTable = null;
					if( iBeamsShown )
						lTable = iBeamsView.getTable();
					else
						lTable = iTablesView.getTable();
					// rowAtPoint returns -1 below the last row; then the selection is left as it
					// is and the job opens at once.
					int lTmp = lTable.rowAtPoint( aEvent.getPoint() );
					if( lTmp != -1 )
					{
						lTable.getSelectionModel().setSelectionInterval( lTmp, lTmp );
						lChange = true;
					}
				}
				// The event keeps the table as its source and the mouse modifiers, with "openjob"
				// as its command.
				final ActionEvent lEvent = new ActionEvent( aEvent.getSource(), ActionEvent.ACTION_FIRST, "openjob", aEvent.getModifiers() );
				// after a selection change, open the job once the selection has been processed
				if( lChange )
					SwingUtilities.invokeLater( new Runnable()
					{
						public void run()
						{
							iMSActions.getOpenJobAction().actionPerformed( lEvent );
						}
					} );
				else
					iMSActions.getOpenJobAction().actionPerformed( lEvent );
			}
		}
	}
	
	private class ListSelectionHandler implements ListSelectionListener
	{
		/**
		 * Keeps the status text in step with selection changes in the visible table.
		 */
		public void valueChanged( ListSelectionEvent oEvent )
		{
			updateStatus();
		}
	}
	
	private class TableModelHandler implements TableModelListener
	{
		/**
		 * Keeps the row counts in the status text current when the visible table's model changes.
		 */
		public void tableChanged( TableModelEvent oEvent )
		{
			updateStatus();
		}
	}
}
