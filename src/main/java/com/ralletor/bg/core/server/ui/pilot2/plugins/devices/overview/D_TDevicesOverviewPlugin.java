/*
 * Builds a desktop plugin that shows devices as icons grouped into category sections, with
 * toolbar, menus, a popup and double-click to add, rename, remove, inspect and refresh devices.
 * init must run before anything else, because it creates the actions, the hidden scope bar with
 * its search field and filter provider, the list model and the OverviewList view that all other
 * methods read. Predicates from the scope bar pass through PredicateChangeHandler into a
 * DeviceFilter, which reads each device's fields through DeviceDictionary. Selection changes drive
 * the status text and action enabling. OverviewList hooks each device's category plugin for queue,
 * property and image-frame events, and timers repaint it every minute.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.overview;

import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TCompoundComparator;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSectionHeaderListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatedList;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IQueueStateListener;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceEditDialog;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceRenameDialog;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceUtilities;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDevicesListModel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TPluginProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueStateEvent;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Plugin with an icon overview of all the devices.
 * All the devices are split into category sections.
 * The sections are sorted based on category, and the icons are sorted based on device name.
 * <p>
 * The icon view is filterable.
 */
public class D_TDevicesOverviewPlugin extends PL_IPlugin {

	static {
		// Runs once when the class loads, so the "devices" translation keys used by the
		// Loc.translate calls below are registered before any instance is built.
		Loc.addDatabase("devices");
	}

	/** The context for the plugin. */
	private PL_TFrameContext mContext;

	/** The toolbar items to show in the desktop bar. */
	private Object[] mToolbarItems;

	/** The devices model. */
	private D_TDevicesListModel mDevicesModel;
	/** The devices icon view. */
	private OverviewList mDevicesIconView;

	/** Component panel. */
	private JPanel mPanel;

	/** Action for creating a new device. */
	private NewDeviceAction mNewDeviceAction;
	/** Action for renaming a selected device. */
	private RenameDeviceAction mRenameDeviceAction;
	/** Action for removing the selected devices. */
	private RemoveDeviceAction mRemoveDeviceAction;
	/** Action for viewing the device info on a selected device. */
	private InfoAction mInfoAction;
	/** Action for refreshing the devices. */
	private RefreshAction mRefreshAction;

	/** The search handler. */
	private PL_TSearchHandler mSearchHandler;
	/** The filter provider. */
	private D_TFilterProvider mFilterProvider;
	/** The search field in the toolbar. */
	private BG_TSearchField mSearchField;
	/** The scopebar for the plugin. */
	private PL_TScopeBar mScopeBar;
	/** Predicate evaluator. */
	private BG_TPredicateEvaluator<DEV_TDevice> mPredicateEvaluator;

	/** The auto repaint timer. */
	private Timer mAutoRepaintTimer;


	/**
	 * Must be called before any other method, since every field used by show, getPanel, the menus
	 * and the actions is created here. The order matters: the scope bar needs the search field and
	 * the initialised filter provider, the search handler wraps the finished scope bar, and
	 * updateStatus/updateActions need the view with its model already set.
	 */
	@Override
	public void init(PL_IFrameContext context) {
		// Only a PL_TFrameContext is accepted; any other PL_IFrameContext implementation fails
		// this cast with ClassCastException.
		mContext = (PL_TFrameContext) context;

		// Create actions.
		mNewDeviceAction = new NewDeviceAction();
		// The actions exist before the popup, toolbar and menus are built, and those all share
		// these same instances, so one setEnabled call updates every place they appear.
		mRemoveDeviceAction = new RemoveDeviceAction();
		mRenameDeviceAction = new RenameDeviceAction();
		mInfoAction = new InfoAction();
		mRefreshAction = new RefreshAction();

		// Create and setup scopebar.
		mSearchField = new BG_TSearchField();
		mFilterProvider = new D_TFilterProvider();
		// The provider gets the context before createScopeBar reads its templates.
		mFilterProvider.init( mContext );

		mScopeBar = createScopeBar( mSearchField, mFilterProvider );
		// The scope bar starts hidden but is still placed above the list by getPanel.
		mScopeBar.setVisible( false );

		mSearchHandler = new PL_TSearchHandler( mScopeBar );

		mPredicateEvaluator = new BG_TPredicateEvaluator<DEV_TDevice>();
		// The dictionary answers the scope names "Name" and "Category" declared in createScopeBar,
		// so those strings must stay in step.
		mPredicateEvaluator.setDictionary( new DeviceDictionary() );

		// Create model.
		mDevicesModel = new D_TDevicesListModel( getDevicesProxy() );

		// Create icon view.
		mDevicesIconView = new OverviewList();
		mDevicesIconView.setFillsViewportHeight( true );
		// The model is set after construction. OverviewList's property listener, registered in its
		// constructor, attaches mListDataHandler and the per-device listeners only when the list
		// reports a "model" change.
		mDevicesIconView.setModel( mDevicesModel );

		// Setup popup menu.
		BG_TPopupMenu menu = new BG_TPopupMenu();
		menu.add( mNewDeviceAction );
		menu.addSeparator();
		menu.add( mRemoveDeviceAction );
		menu.add( mRenameDeviceAction );
		menu.add( mInfoAction );

		// The popup holds the same action objects as the toolbar and menus, so its items enable
		// and disable with the selection.
		mDevicesIconView.setComponentPopupMenu( menu );

		// Watch over status.
		updateStatus();
		// Both are computed once for the initial empty selection, then again by
		// ListSelectionHandler on every selection change.
		updateActions();
		mDevicesIconView.addListSelectionListener( new ListSelectionHandler() );

		// Setup auto-repainter, default repaint is after every minute.
		mAutoRepaintTimer = new Timer( 60000, new AutoRepaintHandler() );

		// Install double click handler.
		mDevicesIconView.addMouseListener( new DoubleClickHandler() );
	}

	/**
	 * Start the plugin.
	 */
	@Override
	public void show() {
		// Only this plugin-level timer follows show/hide; OverviewList runs its own one-minute
		// timer tied to addNotify/removeNotify.
		mAutoRepaintTimer.start();
	}

	/**
	 * Pause the plugin.
	 */
	@Override
	public void hide() {
		// Stops only the plugin timer; the view's own timer keeps running while the view is
		// displayed.
		mAutoRepaintTimer.stop();
	}

	/**
	 * Destroy the plugin.
	 */
	@Override
	public void destroy() {
		// Only the model is disposed here; the timers are handled by hide and by the view's
		// removeNotify.
		mDevicesModel.dispose();
	}

	@Override
	public Object[] getToolbarItems() {
		// Built on the first call and cached, so later calls return the same array and the single
		// search field component is never added twice.
		if ( mToolbarItems == null ) {
			Vector items = new Vector();

			items.add( new BG_TActionAdapter( mNewDeviceAction, Loc.translate( "devices.tbi.NEW_DEVICE" ), BG_TImageIcon.LoadImageFor( "device_new_button" ) ) );
			items.add( null );
			items.add( new BG_TActionAdapter( mRemoveDeviceAction, Loc.translate( "devices.tbi.DELETE_DEVICE" ), BG_TImageIcon.LoadImageFor( "delete_button" ) ) );
			items.add( new BG_TActionAdapter( mInfoAction, Loc.translate( "tgf.toolbar.info" ), BG_TImageIcon.LoadImageFor( "f_info" ) ) );
			// The glue takes up the spare width so the search field is pushed to the far end of
			// the toolbar row.
			items.add( Box.createHorizontalGlue() );
			items.add( mSearchField );

			// The array is sized from the vector first, so toArray fills it in place, null entry
			// included, in insertion order.
			mToolbarItems = new Object[items.size()];
			items.toArray( mToolbarItems );
		}

		return mToolbarItems;
	}

	@Override
	public boolean usePanelBorder() {
		return false;
	}

	@Override
	public boolean useNativeToolbar() {
		return true;
	}

	@Override
	public boolean useStatusBar() {
		return true;
	}

	/**
	 * Maps menu command keys to this plugin's actions: "open" and "properties" both give the info
	 * action, the three search keys come from the scope bar, and any other key, for example
	 * "print", falls through to the superclass. Before init has run, the actions are still null
	 * and the scope bar calls throw NullPointerException.
	 */
	public Action GetActionForMenuItem( String value ) {
		if ( "refresh".equals( value ) ) {
			return mRefreshAction;
		} else if ( "open".equals( value ) ) {
			return mInfoAction;
		} else if ( "new".equals( value ) ) {
			return mNewDeviceAction;
		} else if ( "delete".equals( value ) ) {
			return mRemoveDeviceAction;
		} else if ( "rename".equals( value ) ) {
			return mRenameDeviceAction;
		} else if ( "properties".equals( value ) ) {
			return mInfoAction;
		} else if ( "find".equals( value ) ) {
			return mScopeBar.getFindAction();
		} else if ( "search".equals( value ) ) {
			return mScopeBar.getSearchAction();
		} else if ( "viewsearchcriteria".equals( value ) ) {
			return mScopeBar.getToggleSearchCriteriaAction();
		}

		return super.GetActionForMenuItem( value );
	}

	/**
	 * Builds new File and View menus on every call, but they hold the shared action instances, so
	 * their enabled state follows the selection like the toolbar does.
	 */
	public JMenu[] getToolMenus() {
		ArrayList list = new ArrayList();

		JMenu m1 = new JMenu( Loc.translate( "p.m.FILE" ) );
		m1.add( mNewDeviceAction );
		m1.addSeparator();
		m1.add( mRemoveDeviceAction );
		m1.add( mRenameDeviceAction );
		m1.addSeparator();
		m1.add( mInfoAction );

		JMenu m2 = new JMenu( Loc.translate( "p.m.VIEW" ) );
		m2.add( mScopeBar.getToggleSearchCriteriaAction() );
		m2.addSeparator();
		m2.add( mRefreshAction );

		list.add( m1 );
		list.add( m2 );

		JMenu[] result = new JMenu[list.size()];
		list.toArray( result );

		return result;
	}

	@Override
	public PL_ISearchHandler getSearchHandler() {
		return mSearchHandler;
	}

	/**
	 * Created lazily once, with the scope bar above the borderless scroll pane that wraps the icon
	 * view; requires init so both components exist.
	 */
	@Override
	public JPanel getPanel() {
		if ( mPanel == null ) {
			JScrollPane scroller = new JScrollPane( mDevicesIconView );
			scroller.setBorder( null );

			JPanel panel = new JPanel();
			panel.setLayout( new BorderLayout() );
			panel.add( mScopeBar, BorderLayout.NORTH );
			panel.add( scroller, BorderLayout.CENTER );

			mPanel = panel;
		}

		return mPanel;
	}

	/**
	 * The proxy is looked up from the context on every call rather than cached; any exception is
	 * printed and null is returned instead of propagating.
	 */
	private DEV_TProxy getDevicesProxy() {
		try {
			return mContext.GetProxyProvider().getResource( DEV_TProxy.class );
		} catch ( Exception e ) {
			e.printStackTrace();

			return null;
		}
	}

	/*
	 ****************************************************************
	 * Private methods.
	 ****************************************************************
	 */

	private PL_TScopeBar createScopeBar( BG_TSearchField searchField, D_TFilterProvider filterProvider ) {
		BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
		// The predicate editor offers the filter provider's templates, which is why the provider
		// must be initialised first.
		predicateEditor.setTemplates( filterProvider.getTemplates() );

		// These scope names are the ids DeviceDictionary.get understands; a scope added here
		// without a matching branch there is evaluated against null.
		String[] names = new String[]{ "Name", "Category" };
		String[] labels = new String[]{ Loc.translate( "devices.scope.NAME" ), Loc.translate( "devices.scope.CATEGORY" ) };

		BG_TScopeEditor scopeEditor = new BG_TScopeEditor( names, labels );
		scopeEditor.setSearchField( searchField );

		// Default predicate: an AND over a single comparison of "Name" with a default string rule,
		// installed as the scope bar's starting predicate.
		BG_IPredicate empty = new BG_TCompoundPredicate( BG_TCompoundPredicate.Operator.AND,
														 new BG_IPredicate[]{
																 new BG_TComparisonPredicate( "Name", new BG_TStringRule() )
														 } );

		// Create and attach the scopebar.
		PL_TScopeBar scopeBar = new PL_TScopeBar();
		scopeBar.setScopeEditor( scopeEditor );
		scopeBar.setPredicateEditor( predicateEditor );
		scopeBar.setSearchField( searchField );
		scopeBar.setDefaultPredicate( empty );
		scopeBar.setFilterProvider( filterProvider );
		// Every change of the "predicate" property becomes a new view filter through
		// PredicateChangeHandler.
		scopeBar.addPropertyChangeListener( "predicate", new PredicateChangeHandler() );

		return scopeBar;
	}

	private void updateActions() {
		// Remove works on any non-empty selection, while rename and info need exactly one.
		// Example: two selected icons enable remove and disable rename and info.
		boolean enableRemove = ( mDevicesIconView.getSelectedIndices().length > 0 );
		boolean enableInfo = ( mDevicesIconView.getSelectedIndices().length == 1 );

		mRemoveDeviceAction.setEnabled( enableRemove );
		mRenameDeviceAction.setEnabled( enableInfo );
		mInfoAction.setEnabled( enableInfo );
	}

	private void updateStatus() {
		// With nothing selected the text reports the total: exactly one device uses the singular
		// key, while 0 or 5 devices use the plural key with the count. With a selection, for
		// example 3 of 10, both the selected count and the total are passed.
		if ( mDevicesIconView.getSelectedIndices().length == 0 ) {
			if ( mDevicesIconView.getModel().getSize() == 1 ) {
				setStatus( Loc.translate( "devices.status.onedevice" ) );
			} else {
				setStatus( Loc.translate( "devices.status.multipledevices", Integer.valueOf( mDevicesIconView.getModel().getSize() ) ) );
			}
		} else {
			setStatus( Loc.translate( "devices.status.selecteddevices", Integer.valueOf( mDevicesIconView.getSelectedIndices().length ), Integer.valueOf( mDevicesIconView.getModel().getSize() ) ) );
		}
	}

	/*
	****************************************************************
	* Private classes.
	****************************************************************
	*/

	private class OverviewList extends BG_TSeparatedList<DEV_TDevice> {

		/**
		 * Shared by the renderer and the animation checks; the icon it returns for a device is
		 * what hasAnimatingStatusIcons and repaintAnimatingStatusIcons inspect.
		 */
		private BG_IIconProvider<DEV_TDevice> mStatusIconProvider;

		/**
		 * Each handler is created once and reused, which lets installListeners remove and re-add
		 * the same instance without piling up duplicates.
		 */
		private QueueListDataHandler mQueueListDataHandler;
		private DevicePropertyChangeHandler mDevicePropertyChangeHandler;
		private QueueStateHandler mQueueStateHandler;
		private ModelPropertyChangeHandler mModelPropertyChangeHandler;

		private ListDataHandler mListDataHandler;

		/** Whether there are animating status icons. */
		private Boolean mHasAnimatingStatusIcons;

		/** Auto repaint timer. */
		private Timer mAutoRepaintTimer;

		public OverviewList() {
			putClientProperty( "paintInactiveSelectionBackground", Boolean.TRUE );

			// The observer given to the provider is how animated status icons call back into this
			// view; hasAnimatingStatusIcons treats an ImageIcon carrying an observer as animating.
			mStatusIconProvider = D_TDeviceUtilities.createStatusIconProvider( D_TPluginProvider.getInstance(), new AnimatingDeviceIconImageObserver() );

			mQueueListDataHandler = new QueueListDataHandler();
			mDevicePropertyChangeHandler = new DevicePropertyChangeHandler();
			mQueueStateHandler = new QueueStateHandler();
			mModelPropertyChangeHandler = new ModelPropertyChangeHandler();
			mListDataHandler = new ListDataHandler();

			// Create cell renderer.
			D_TDevicesOverviewListCellRenderer renderer = new D_TDevicesOverviewListCellRenderer( D_TPluginProvider.getInstance(),
																								  D_TDeviceUtilities.createDeviceNameFormatter(),
																								  D_TDeviceUtilities.createQueueSizeProvider(
																										  D_TPluginProvider
																												  .getInstance() ),
																								  D_TDeviceUtilities
																										  .createQueueSizeUnitFormatter(
																												  D_TPluginProvider
																														  .getInstance() ),
																								  D_TDeviceUtilities.createEtaProvider( D_TPluginProvider.getInstance() ),
																								  mStatusIconProvider );

			// Setup layout orientation to flow layout which gives us a nice
			// grid view of the icons.
			setLayoutOrientation( JList.HORIZONTAL_WRAP );

			// Setup cell renderer and header renderer.
			setCellRenderer( renderer );
			// Section headers format the category with the same formatter DeviceDictionary uses,
			// so a "Category" search matches the header text.
			setSectionHeaderRenderer( new BG_TSectionHeaderListCellRenderer( D_TDeviceUtilities.createDeviceCategoryFormatter() ) );

			// Set sorting definitions: category, then device name.
			setSectionComparator( D_TDeviceUtilities.createDeviceCategoryComparator() );

			// Items are ordered by category, then by name within a category, which keeps them
			// aligned with the sections set by the section comparator.
			setComparator( new BG_TCompoundComparator( D_TDeviceUtilities.createDeviceCategoryComparator(),
													   D_TDeviceUtilities.createDeviceNameComparator() ) );

			// Listen for property changes.
			addPropertyChangeListener( mModelPropertyChangeHandler );

			// Update every minute.
			mAutoRepaintTimer = new Timer( 60000, new AutoRepaintHandler() );
		}

		/**
		 * Always returns 50 pixels, whatever the orientation or direction, so each scroll step
		 * moves a fixed distance regardless of cell size.
		 */
		@Override
		public int getScrollableUnitIncrement( Rectangle rec, int orientation, int direction ) {
			// Scroll a bit more.
			return 50;
		}

		@Override
		public void addNotify() {
			// The view's timer runs only while the view is in a displayed hierarchy: it starts
			// here once the component is added and stops in removeNotify.
			super.addNotify();

			// Start auto repainter.
			mAutoRepaintTimer.start();
		}

		@Override
		public void removeNotify() {
			// Stop auto repainter.
			mAutoRepaintTimer.stop();

			// The timer is stopped before the superclass detaches the component, so no tick
			// repaints a component being removed.
			super.removeNotify();
		}

		/**
		 * Answer whether there are animating status icons. This will look through the
		 * whole model to see whether there are any animating status icons.
		 * <p>
		 * If a status icon is an <tt>ImageIcon</tt> with an attached
		 * <tt>ImageObserver</tt>, it is considered animating.
		 *
		 * @return <tt>true</tt> if there are animating status icons
		 * 		   and <tt>false</tt> otherwise
		 */
		private boolean hasAnimatingStatusIcons() {
			DEV_TDevice device;
			Icon statusIcon;

			// Stops at the first match. With an empty model the loop never runs and the answer is
			// false.
			for ( int i = 0; i < getModel().getSize(); i++ ) {
				device = getModel().getElementAt( i );

				statusIcon = mStatusIconProvider.getIcon( device );
				if ( ( statusIcon instanceof ImageIcon ) && ( ( (ImageIcon) statusIcon ).getImageObserver() != null ) ) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Repaint animating status icons for this image.
		 * <p>
		 * If there are no animating status icons at all, we answer immediately.
		 *
		 * @param image The animating image.
		 */
		private void repaintAnimatingStatusIcons( Image image ) {
			// Lazy initialization.
			if ( mHasAnimatingStatusIcons == null ) {
				// Null means unknown: the first image update after a reset rescans the model once
				// and caches the answer. Device property events, queue state events and list
				// additions or removals set it back to null; contentsChanged does not.
				mHasAnimatingStatusIcons = hasAnimatingStatusIcons();
			}

			// If there are no animating status icons, we have nothing to do.
			if ( Boolean.FALSE.equals( mHasAnimatingStatusIcons ) ) {
				return;
			}

			DEV_TDevice device;
			Icon statusIcon;
			for ( int i = 0; i < getModel().getSize(); i++ ) {
				device = getModel().getElementAt( i );

				statusIcon = mStatusIconProvider.getIcon( device );
				// Identity check on the Image: only cells whose current status icon wraps this
				// exact image are repainted. For example, if three devices return icons sharing
				// the updated image, only those three cells are redrawn.
				if ( ( statusIcon instanceof ImageIcon ) && ( ( (ImageIcon) statusIcon ).getImage() == image ) ) {
					Rectangle rh = getCellBounds( i, i );
					// Cells for which getCellBounds returns null are skipped.
					if ( rh != null ) {
						repaint( rh );
					}
				}
			}
		}

		/**
		 * Install necessary listeners so that the icon view is updated
		 * when the actual device and its queue changes.
		 */
		private void installListeners() {
			DEV_TDevice device;

			// Runs on every list data event and every model change. Each listener is therefore
			// removed before it is added, so one registration remains however often this runs. The
			// queue state listener is registered per plugin, and devices of one category share a
			// plugin, so the same pair also prevents duplicates within a single pass.
			int numDevices = getModel().getSize();
			for ( int i = 0; i < numDevices; i++ ) {
				device = getModel().getElementAt( i );

				// The device might be removed already.
				if ( device == null ) {
					continue;
				}

				// Add listeners ...
				D_IPlugin plugin = D_TPluginProvider.getInstance().getPlugin( device.getCategory() );
				if ( plugin != null ) {
					ListModel queueListModel = plugin.getQueueListModel( device );
					if ( queueListModel != null ) {
						queueListModel.removeListDataListener( mQueueListDataHandler );
						queueListModel.addListDataListener( mQueueListDataHandler );
					}

					plugin.removeDevicePropertyChangeListener( device, mDevicePropertyChangeHandler );
					plugin.addDevicePropertyChangeListener( device, mDevicePropertyChangeHandler );

					plugin.removeQueueStateListener( mQueueStateHandler );
					plugin.addQueueStateListener( mQueueStateHandler );
				}
			}
		}

		/*
		****************************************************************
		* Private classes.
		****************************************************************
		*/

		private class QueueListDataHandler implements ListDataListener {

			/**
			 * Any change in any device queue repaints the whole view rather than just that
			 * device's cell.
			 */
			public void intervalAdded( ListDataEvent e ) {
				// Simply repaint for now.
				mDevicesIconView.repaint();
			}

			public void intervalRemoved( ListDataEvent e ) {
				// Simply repaint for now.
				mDevicesIconView.repaint();
			}

			public void contentsChanged( ListDataEvent e ) {
				// Simply repaint for now.
				mDevicesIconView.repaint();
			}
		}

		private class DevicePropertyChangeHandler implements PropertyChangeListener {


			/**
			 * Clears the cached animation flag, because a property change may switch a device's
			 * status icon between animated and static.
			 */
			public void propertyChange( PropertyChangeEvent evt ) {
				// Re-evaluate the animating status icons.
				mHasAnimatingStatusIcons = null;

				// Simply repaint for now.
				mDevicesIconView.repaint();
			}
		}

		private class QueueStateHandler implements D_IQueueStateListener {
			/**
			 * A queue state change may also change which status icon is shown, so the animation
			 * flag is cleared before repainting.
			 */
			public void queueStateUpdate( D_TQueueStateEvent e ) {
				// Re-evaluate the animating status icons.
				mHasAnimatingStatusIcons = null;

				// Simply repaint for now.
				mDevicesIconView.repaint();
			}
		}

		private class AnimatingDeviceIconImageObserver implements ImageObserver {
			/**
			 * Repaints when a frame (FRAMEBITS) or the whole image (ALLBITS) is ready. The return
			 * value tells AWT whether more updates are wanted: a frame-only update returns true,
			 * while ALLBITS or ABORT returns false and ends the callbacks for that image.
			 */
			public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height ) {
				// Check for image update of the areas that we actually show.
				if ( ( infoflags & ( ImageObserver.FRAMEBITS | ImageObserver.ALLBITS ) ) != 0 ) {
					repaintAnimatingStatusIcons( img );
				}

				// Return boolean to indicate the observer is done when the image is complete or aborted.
				return ( infoflags & ( ImageObserver.ALLBITS | ImageObserver.ABORT ) ) == 0;
			}
		}

		private class ListDataHandler implements ListDataListener {
			/**
			 * Additions and removals change the device count, so they refresh the status text and
			 * clear the animation cache; contentsChanged only re-registers listeners for the
			 * devices now present.
			 */
			public void intervalAdded( ListDataEvent e ) {
				update( e );

				installListeners();
			}

			public void intervalRemoved( ListDataEvent e ) {
				update( e );

				installListeners();
			}

			public void contentsChanged( ListDataEvent e ) {
				installListeners();
			}

			/**
			 * Update status bar.
			 *
			 * @param e The event.
			 */
			private void update( ListDataEvent e ) {
				// Calls the outer plugin's updateStatus, since the status bar belongs to the
				// plugin and not to the list.
				D_TDevicesOverviewPlugin.this.updateStatus();

				// Re-evaluate the animating status icons.
				mHasAnimatingStatusIcons = null;
			}
		}

		private class AutoRepaintHandler implements ActionListener {
			/**
			 * This inner handler is the one the view's own timer uses; the plugin's timer uses the
			 * outer class of the same name. Both redraw the whole view every minute.
			 */
			public void actionPerformed( ActionEvent e ) {
				// Simply repaint for now.
				mDevicesIconView.repaint();
			}
		}

		private class ModelPropertyChangeHandler implements PropertyChangeListener {
			/**
			 * On a "model" change, mListDataHandler moves from the old ListModel to the new one,
			 * and device listeners are installed for the new contents. Values that are not
			 * ListModels and other property names are ignored.
			 */
			public void propertyChange( PropertyChangeEvent evt ) {
				String prop = evt.getPropertyName();

				Object oldValue = evt.getOldValue();
				Object newValue = evt.getNewValue();

				// Listen for model changes.
				if ( "model".equals( prop ) ) {
					if ( oldValue != null ) {
						// Remove from the list data model.
						if ( ( oldValue instanceof ListModel ) ) {
							( (ListModel) oldValue ).removeListDataListener( mListDataHandler );
						}
					}

					if ( newValue != null ) {
						// Add from the list data model.
						if ( ( newValue instanceof ListModel ) ) {
							( (ListModel) newValue ).addListDataListener( mListDataHandler );

							installListeners();
						}
					}
				}
			}
		}
	}

	private class NewDeviceAction extends AbstractAction {
		public NewDeviceAction() {
			super( Loc.translate( "devices.menuitem.NEW_DEVICE" ) );
		}

		/**
		 * A null result from the edit dialog means nothing was created. Otherwise the device is
		 * added to the model locally and its model index is converted to a view index; a negative
		 * view index skips both selection and scrolling.
		 */
		public void actionPerformed( ActionEvent e ) {
			DEV_TDevice device = D_TDeviceEditDialog.editDevice( SwingUtilities.getWindowAncestor( getPanel() ), getDevicesProxy(), Finder.getConfigServer(), Finder.getFileServer() );
			if ( device != null ) {
				mDevicesModel.addDevice( device );

				// Select the new device.
				int index = mDevicesModel.indexOf( device );
				index = mDevicesIconView.convertToView( index );
				if ( index >= 0 ) {
					mDevicesIconView.setSelectedIndex( index );
				}

				// Scroll it into view.
				if ( index >= 0 ) {
					mDevicesIconView.ensureIndexIsVisible( index );
				}
			}
		}
	}

	private class RemoveDeviceAction extends AbstractAction {
		public RemoveDeviceAction() {
			super( Loc.translate( "devices.menuitem.DELETE" ) );
		}

		public void actionPerformed( ActionEvent e ) {
			// The selected indices are view positions, so they are resolved through the view's own
			// model rather than mDevicesModel.
			int[] indices = mDevicesIconView.getSelectedIndices();

			ArrayList devices = new ArrayList( indices.length );

			for ( int index : indices ) {
				devices.add( mDevicesIconView.getModel().getElementAt( index ) );
			}

			if ( devices.isEmpty() ) {
				return;
			}

			// Ask to remove the devices.
			String s;
			// One device names itself in the prompt; several use a generic message without names.
			if ( devices.size() == 1 ) {
				DEV_TDevice device = (DEV_TDevice) devices.get( 0 );
				s = Loc.translate( "devices.message.DELETE_DEVICE", device.getName() );
			} else {
				s = Loc.translate( "devices.message.DELETE_DEVICES" );
			}

			// Any answer other than Msg.YES leaves every device in place.
			if ( Msg.yesc( getPanel(), s, Loc.translate( "applications.info.ACTION_CANNOT_BE_UNDONE" ), Loc.translate( "applications.caption.DELETE" ) ) != Msg.YES ) {
				return;
			}

			// Remove the devices.
			DEV_TDevice device;
			String category;
			String deviceId;

			// Each device is removed by category and id through a fresh proxy lookup. A failure on
			// one device is printed and the loop moves on to the next. mDevicesModel is not
			// changed here.
			for ( Object item : devices ) {
				device = (DEV_TDevice) item;

				category = device.getCategory();
				deviceId = device.getId();

				try {
					getDevicesProxy().removeDevice( category, deviceId );
				} catch ( Exception e1 ) {
					e1.printStackTrace();
				}
			}
		}
	}

	private class RenameDeviceAction extends AbstractAction {
		public RenameDeviceAction() {
			super( Loc.translate( "applications.caption.RENAME" ) );
		}

		public void actionPerformed( ActionEvent e ) {
			int[] indices = mDevicesIconView.getSelectedIndices();
			// Rename works on exactly one device; any other selection count only beeps.
			if ( indices.length != 1 ) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}

			int index = indices[0];

			DEV_TDevice device = mDevicesIconView.getModel().getElementAt( index );

			D_TDeviceRenameDialog.rename( SwingUtilities.getWindowAncestor( getPanel() ), device, getDevicesProxy() );
		}
	}

	private class InfoAction extends AbstractAction {
		public InfoAction() {
			super( Loc.translate( "p.m.PROP" ) );
		}

		public void actionPerformed( ActionEvent e ) {
			int[] indices = mDevicesIconView.getSelectedIndices();
			// Unlike rename, a wrong selection count returns silently; DoubleClickHandler beeps
			// when this action is disabled.
			if ( indices.length != 1 ) {
				return;
			}

			int index = indices[0];

			DEV_TDevice device = mDevicesIconView.getModel().getElementAt( index );

			// The device's category picks the plugin whose editInfo shows the info dialog.
			D_IPlugin plugin = D_TPluginProvider.getInstance().getPlugin( device.getCategory() );

			plugin.editInfo( SwingUtilities.getWindowAncestor( getPanel() ), device );
		}
	}

	private class RefreshAction extends AbstractAction {
		public RefreshAction() {
			super( Loc.translate( "p.m.REFRESH" ) );
		}

		public void actionPerformed( ActionEvent e ) {
			// Refresh the devices.
			mDevicesModel.refresh();

			// Update all the plugins.
			for ( String category : D_TPluginProvider.getInstance().getCategories() ) {
				D_IPlugin plugin = D_TPluginProvider.getInstance().getPlugin( category );

				plugin.refresh(false);
			}
		}
	}

	private class DeviceFilter implements BG_IFilter<DEV_TDevice> {
		private BG_IPredicate mPredicate;

		public DeviceFilter( BG_IPredicate predicate ) {
			mPredicate = predicate;
		}

		/**
		 * The shared evaluator reads the device's fields through DeviceDictionary and tests them
		 * against this filter's predicate.
		 */
		public boolean include( DEV_TDevice device ) {
			return mPredicateEvaluator.evaluate( device, mPredicate );
		}

	}

	private class PredicateChangeHandler implements PropertyChangeListener {
		public void propertyChange( PropertyChangeEvent evt ) {
			// A null predicate gives a null filter, which is passed to the view as is; any other
			// predicate is wrapped in a new DeviceFilter on each change.
			BG_IPredicate predicate = (BG_IPredicate) evt.getNewValue();

			DeviceFilter filter = null;
			if ( predicate != null ) {
				filter = new DeviceFilter( predicate );
			}

			mDevicesIconView.setFilter( filter );
		}

	}

	private class ListSelectionHandler implements ListSelectionListener {
		/**
		 * Both the status text and the action states depend only on the selection count, so they
		 * are recomputed together.
		 */
		public void valueChanged( ListSelectionEvent e ) {
			updateStatus();
			updateActions();
		}
	}

	private class DeviceDictionary implements BG_IDictionary<DEV_TDevice> {

		/**
		 * Category matching uses the formatted category text rather than the raw value, so
		 * searches match what the section headers display.
		 */
		private BG_IFormatter<DEV_TDevice> mCategoryFormatter = D_TDeviceUtilities.createDeviceCategoryFormatter();

		public Object get( DEV_TDevice device, String id ) {
			if ( "Name".equals( id ) ) {
				return device.getName();
			}

			if ( "Category".equals( id ) ) {
				return mCategoryFormatter.getString( device );
			}

			// Any id other than "Name" or "Category" yields null.
			return null;
		}
	}

	private class AutoRepaintHandler implements ActionListener {
		/**
		 * Used by the plugin's own timer, started in show and stopped in hide.
		 */
		public void actionPerformed( ActionEvent e ) {
			// Simply repaint for now.
			mDevicesIconView.repaint();
		}
	}

	/**
	 * Mouse listener which can pick up a double click on a device which is shown in the icon view.
	 */
	private class DoubleClickHandler extends MouseAdapter {
		@Override
		public void mouseClicked( MouseEvent e ) {
			// Only a left-button click with a count of exactly 2 acts; a quick third click (count
			// 3) does nothing. When the info action is disabled, meaning the selection is not
			// exactly one device, it beeps instead. The command "properties" matches the key
			// GetActionForMenuItem maps to the same action.
			if ( e.getButton() == MouseEvent.BUTTON1 ) {
				if ( e.getClickCount() == 2 ) {
					// Bring up the default action if it is enabled.
					if ( mInfoAction.isEnabled() ) {
						mInfoAction.actionPerformed( new ActionEvent( e.getSource(), ActionEvent.ACTION_PERFORMED, "properties" ) );
					} else {
						Toolkit.getDefaultToolkit().beep();
					}
				}
			}
		}
	}
}
