/*
 * Coordinates the product browser's actions for one panel. It registers the product operations in
 * the inherited registry, builds the toolbar and popup menu from them, and sends each selection
 * change to the registered file-selection listeners. Selection state lives in the BSSelection made
 * by createSelection. updateSelection loads it, turns its URLs into file infos and notifies
 * listeners while the global busy state is on. An optional favorites module, given through
 * setFavorites, is wired back to this object through four callback interfaces and adds its popup
 * items ahead of the core ones. getData, GetFile2JobLinks, getPartIDs and getProductIDs answer
 * those callbacks from the current selection.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.products.base.IProducts;
import com.ralletor.bg.core.server.products.base.ISelectionSource;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.ui.operations.AddProduct;
import com.ralletor.bg.core.server.products.bs.ui.operations.BaseFile;
import com.ralletor.bg.core.server.products.bs.ui.operations.CreateLocal;
import com.ralletor.bg.core.server.products.bs.ui.operations.CreateProduct;
import com.ralletor.bg.core.server.products.bs.ui.operations.DataZone;
import com.ralletor.bg.core.server.products.bs.ui.operations.DefineFilters;
import com.ralletor.bg.core.server.products.bs.ui.operations.Explore;
import com.ralletor.bg.core.server.products.bs.ui.operations.Favorites;
import com.ralletor.bg.core.server.products.bs.ui.operations.Find;
import com.ralletor.bg.core.server.products.bs.ui.operations.GoToProduct;
import com.ralletor.bg.core.server.products.bs.ui.operations.LinkToJob;
import com.ralletor.bg.core.server.products.bs.ui.operations.ManageStatuses;
import com.ralletor.bg.core.server.products.bs.ui.operations.OpenFile;
import com.ralletor.bg.core.server.products.bs.ui.operations.OpenFileWith;
import com.ralletor.bg.core.server.products.bs.ui.operations.Properties;
import com.ralletor.bg.core.server.products.bs.ui.operations.Refresh;
import com.ralletor.bg.core.server.products.bs.ui.operations.Remove;
import com.ralletor.bg.core.server.products.bs.ui.operations.Search;
import com.ralletor.bg.core.server.products.bs.ui.operations.SearchCriteria;
import com.ralletor.bg.core.server.products.bs.ui.operations.ShowInfo;
import com.ralletor.bg.core.server.products.bs.ui.operations.ShowSummary;
import com.ralletor.bg.core.server.products.bs.ui.operations.Upload2EC;
import com.ralletor.bg.core.server.products.bs.ui.operations.View;
import com.ralletor.bg.core.server.products.ui.OperationManager;
import com.ralletor.bg.core.server.products.ui.Selection;
import com.ralletor.bg.core.server.products.ui.operations.ProductOperation;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.tgf.TGFS_IAvailableActionsFilter;
import com.ralletor.bg.core.server.ui.tgf.TGFS_IDataInputProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_IFile2JobLinker;
import com.ralletor.bg.core.server.ui.tgf.TGFS_IFileSelectionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGFS_IProductsDataProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFavorites;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JMenuItem;

/*
 * This class manages the operations on Products.
 */
public class BSOperationManager extends OperationManager implements TGFS_IDataInputProvider, TGFS_IFile2JobLinker, TGFS_IAvailableActionsFilter, TGFS_IProductsDataProvider

	{
	/**
	 * Host name stored and returned through setHost and getHost; no other method in this class
	 * reads it.
	 */
	private String iHost;

	/**
	 * Runs once when the class loads, so the bsproducts resource bundle is registered before any
	 * Loc.translate call here, such as those for the toolbar labels.
	 */
	static
		{
		// Load the resource bundle
		Loc.addDatabase("bsproducts");
		}

	/**
	 * The panel must be a BSMainPanel, because getToolbarItems, updateSelection and getData cast
	 * getParentPanel to that type.
	 */
	public BSOperationManager( IProducts parentPanel)
		{
		super (parentPanel);
		}

	public void setHost (String host)
		{
		this.iHost = host;
		}
	
	public String getHost ()
		{
		return this.iHost;
		}

	/**
	 * Releases the favorites module and the lazily built info action before the inherited cleanup.
	 * Both fields are nulled, so a later getAction call for the info command builds a new action.
	 */
	public void BGFree()
		{
		if (iFavorites != null)
			iFavorites.BGFree ();

		iFavorites = null;

		if (iInfoAction != null)
			{
			iInfoAction.dispose();
			iInfoAction = null;
			}

		super.BGFree();
		}

	// Action
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Action getAction(String aCmd)
		{
		// The info command gets its own BG_TCommandAction, created on first request and reused
		// after that, so the toolbar adapter and later callers share one instance. Every other
		// command falls through to the inherited lookup.
		if (ACTION_CMD_PRODUCT_INFO.equals (aCmd))
			{
			if (iInfoAction == null)
				iInfoAction = new BG_TCommandAction(aCmd, getFrame());

			return iInfoAction;
			}

		return super.getAction(aCmd);
		}

	/**
	 * Reloads the selection, then runs updateSelection with the same source and clear set to true.
	 * This drops the selection's cached files, renotifies the listeners and, when the source is
	 * not null, updates the data zone.
	 */
	void refresh ()
		{
		BSSelection selection = (BSSelection) getSelection ();
		selection.refresh ();
		this.updateSelection (selection.getSource (), true);
		}


	// Operations
////////////////////////////////////////////////////////////////////////////////////////////////////

	protected void registerOperations()
		{
		// Inherited operations are registered first. The calls below add the product commands,
		// each bound to this manager.
		super.registerOperations();

		// Products
		registerOperation(new CreateProduct(this));
		registerOperation(new CreateLocal(this));
		
		registerOperation(new AddProduct(this));
		registerOperation(new LinkToJob(this)); 
		
		registerOperation(new OpenFile(this));
		registerOperation(new OpenFileWith(this));
		
		registerOperation(new ShowInfo(this));
		registerOperation(new ShowSummary(this));
		// Upload2EC is registered only when the aecloudproducts permission check returns true.
		if (BG_TPerm.FlexInfo("aecloudproducts"))
			registerOperation(new Upload2EC(this));

		registerOperation(new Remove(this));
		registerOperation(new Properties(this));
		
		// Explore is registered only when BGUtilities reports a site-local server host.
		if (BGUtilities.isSiteLocalServerHost())
			registerOperation(new Explore(this));
		
		registerOperation(new Refresh(this));
		registerOperation(new DefineFilters(this));
		registerOperation(new DataZone(this));

		// Admin
		registerOperation(new ManageStatuses(this));

		// Search
		registerOperation(new Find(this));
		registerOperation(new Search(this));
		registerOperation(new SearchCriteria(this));
		}

	/**
	 * Popup command names in display order, with null entries between groups. View, GoToProduct
	 * and the info command are listed here although registerOperations does not create them; they
	 * come from setViewerHandler, setEventConsumer and getAction.
	 */
	protected void initialPopupMenus()
		{
		// Create the menu items
		iMenuItems = new String[]{
				// Products
				ACTION_CMD_CREATE_PRODUCT,
				ACTION_CMD_CREATE_LOCAL,
				null,
				ACTION_CMD_ADD_PRODUCT,
				null,
				ACTION_CMD_OPEN_FILE,
				ACTION_CMD_OPEN_FILE_WITH,
				ACTION_CMD_VIEW_PRODUCT,
				null,
				ACTION_CMD_FILE_INFO,
				ACTION_CMD_GOTO_PRODUCT,
				ACTION_CMD_EXPLORE,
				null,
				ACTION_CMD_PRODUCT_INFO,
				ACTION_CMD_PRODUCT_SUMMARY,		
				null,
				ACTION_CMD_LINK_PRODUCT,
				ACTION_CMD_UPLOAD2EC_PRODUCT,
				ACTION_CMD_REMOVE_PRODUCT,
				null,

				"ProductPartPanelShow",
				};
		}

	/**
	 * Builds the toolbar on the first call and caches it in iToolbarItems, so later calls return
	 * the same array. Order: the new-product button, a null gap, the info button, another null
	 * gap, the inherited toolbar items, horizontal glue, and the parent BSMainPanel's search
	 * field.
	 */
	public Object[] getToolbarItems()
		{
		if (iToolbarItems == null)
			{
			ArrayList list = new ArrayList();
			
			list.add(new BG_TActionAdapter(this.getOperation(ACTION_CMD_CREATE_PRODUCT), Loc.translate("products.toolbar.newproduct"),  BG_TImageIcon.LoadImageFor("product_new_button")));
			list.add(null);
			// Wraps the info action, built through getAction(ACTION_CMD_PRODUCT_INFO) if it does
			// not exist yet.
			list.add(new BG_TActionAdapter(getAction(ACTION_CMD_PRODUCT_INFO), Loc.translate("applications.tooltip.information"),  BG_TImageIcon.LoadImageFor("f_info")));
			list.add(null);
			list.addAll(Arrays.asList(super.getToolbarItems()));
			
			list.add(Box.createHorizontalGlue());
			list.add(((BSMainPanel)this.getParentPanel()).getSearchField());
			
			// Copied into a fixed array because callers receive Object[].
			iToolbarItems = new Object [list.size()];
			list.toArray(iToolbarItems);
			}

		return iToolbarItems;
		}

	/**
	 * Puts the favorites module's items for the current file infos ahead of the inherited items.
	 * If there is no favorites module, or it returns null or an empty array, the core items are
	 * returned unchanged.
	 */
	public JMenuItem[] getPopupMenuItems()
		{
		JMenuItem[] coreItems = super.getPopupMenuItems();
		JMenuItem[] favItems = null;

		// Let the Favorite module computes its menu
		if (iFavorites != null)
			favItems = iFavorites.createFSPopupListener().popupSelectionChanged( ((BSSelection)getSelection()).getFileInfos() );

		// Build the final list of menu items.
		if (favItems != null && favItems.length != 0)
			{
			// One extra slot holds the separator. Example: 3 favorites items and 5 core items give
			// 9 slots; index 3 stays null and the core items fill indices 4 to 8.
			JMenuItem[] items = new JMenuItem[favItems.length + 1 + coreItems.length];
	
			int i = 0;
			for (JMenuItem item : favItems)
				items[i++] = item;
	
			// separator
			i++;
	
			for (JMenuItem item  : coreItems)
				items[i++] = item;
	
			return items;
			}
		else
			return coreItems;
		}

	/**
	 * Supplies the BSSelection subclass that the casts throughout this class depend on.
	 */
	protected Selection createSelection()
		{
		return new BSSelection ();
		}

	/**
	 * View needs the viewer handler, so it is registered here rather than in registerOperations;
	 * each call builds and registers a new View.
	 */
	public void setViewerHandler( FS_IViewerHandler arg)
		{
		registerOperation(new View(this, arg));
		}

	/**
	 * GoToProduct needs the event consumer, so it is registered here when the consumer arrives.
	 */
	public void setEventConsumer(TM_IEventConsumer arg)
		{
		registerOperation(new GoToProduct(this, arg));
		}

	/**
	 * Connects the favorites module back to this manager as its job linker, actions filter, data
	 * input provider and products data provider, then registers the Favorites operation. arg must
	 * not be null, because the first setter call dereferences it.
	 */
	public void setFavorites(TGFS_TFavorites arg)
		{
		iFavorites = arg;
		iFavorites.SetFile2JobLinker(this);
		iFavorites.SetAvailableActionsFilter(this);
		iFavorites.setDataInputProvider(this);
		iFavorites.setProductsDataProvider(this);
		registerOperation(new Favorites(this, iFavorites));
		}

	public BG_TOpenWithMenu.BG_IFileSelector getOpenWithFileSelector()
		{
		// The cast assumes the operation registered for openwith is the OpenFileWith created in
		// registerOperations.
		return (OpenFileWith) getOperation(ACTION_CMD_OPEN_FILE_WITH);
		}


	/**
	 * Clears the file lists of each registered operation that extends BaseFile and leaves other
	 * operations unchanged; the inherited resetOperations is not called.
	 */
	protected void resetOperations()
		{
		for ( ProductOperation op : iRegisteredOperations.values () )
			{
			if ( op instanceof BaseFile )
				((BaseFile)op).clearFiles ();
			}
		}

	/**
	 * Loads the selection from screen and notifies the listeners. When clear is true, the
	 * selection's cached files are dropped right after set. Each file is resolved to a file info
	 * by its index, and null results are skipped, so the array listeners get can be shorter than
	 * the file list.
	 */
	public void updateSelection( ISelectionSource screen, boolean clear)
		{
		BSSelection sel = (BSSelection)getSelection ();

		sel.set ( screen, clear );

		// if not a section but a list of files, then reset all files
		if ( clear )
			sel.clearFiles ();

		Vector<BG_TURL> files = sel.getFiles ( false );
		Vector<BG_TFileInfo> fis = new Vector<BG_TFileInfo> ();

		if ( files != null )
			{
			for ( int j=0;j<files.size ();j++ )
				{
				BG_TFileInfo fi = sel.getFileInfo ( j, files.get(j) );
				if ( fi != null )
					fis.add(fi);
				}
			}

		BG_TFileInfo[] array = new BG_TFileInfo[fis.size()];
		fis.toArray(array);

		// Busy state is on while listeners run and the data zone updates; the zone updates only
		// when screen is not null.
		BGUtilities.setGlobalBusyOn(getFrame());

		for(TGFS_IFileSelectionChangeListener x: iFileListeners)
			{
			// Each listener has its own try block, so a failing listener is logged and the
			// remaining ones still receive the array.
			try
				{
				x.FileSelectionChanged(array);
				}
			catch (Exception e)
				{
				ProductLog.error(e);
				}
			}
		
		if (screen != null)
			{
			BSMainPanel mp = (BSMainPanel)getParentPanel();
			mp.updateDataZone();
			}
		BGUtilities.setGlobalBusyOff(getFrame());
		}

	/**
	 * Listeners are kept in a Vector. Adding one twice makes it notified twice, and removeElement
	 * removes only its first occurrence.
	 */
	public void addFileSelectionChangeListener(TGFS_IFileSelectionChangeListener aListener)
		{
		ProductLog.debug("addFileSelectionChangeListener:" + aListener.getClass().getName());
		iFileListeners.addElement(aListener);
		}

	public void removeFileSelectionChangeListener(TGFS_IFileSelectionChangeListener aListener)
		{
		ProductLog.debug("removeFileSelectionChangeListener:" + aListener.getClass().getName());
		iFileListeners.removeElement(aListener);
		}

	// Data Input Provider
////////////////////////////////////////////////////////////////////////////////////////////////////

	public BG_TFileInfo[] getData()
		{
		// When the parent panel's data zone has focus, its selection is returned as is. Otherwise
		// each selected file is turned into a file info in order, and null is returned when the
		// selection has no file list.
		BG_TFileInfo[] result = null;

		BSMainPanel mp = (BSMainPanel)getParentPanel();
		if (!mp.isDataZoneFocused())
			{
			Vector<BG_TURL> files = ((BSSelection)getSelection()).getFiles(true);
			
			if (files == null)
				return result;

			result = new BG_TFileInfo[files.size()];
			for(int i = 0; i < files.size(); i++)
				result[i] = BSSelection.getFileInfo(files.elementAt(i));
			}
		else
			result = mp.getDataZoneSelection();
		
		return result;
		}

	// File 2 Job Linker
////////////////////////////////////////////////////////////////////////////////////////////////////

	public BG_TJFRef getJob()
		{
		// Delegates to the favorites module's job context, so setFavorites must have been called
		// first.
		return iFavorites.GetJobContext();
		}
	
	/**
	 * Get Links from selection passed in.
	 * 
	 * @param fis selection
	 * @return { { [ URLs ], job data } }
	 */
	public Object[] GetFile2JobLinks(BG_TFileInfo[] fis)
		{
		// Returns null when the job context has no JID or GetWhatEver gives null; otherwise the
		// outer array holds exactly one pair, with URLs in the same order as fis. Any exception
		// while building the result is logged and also gives null.
		BG_TJFRef ref = iFavorites.GetJobContext();
		if (ref.GetJID() == null)
			return null;

		try
			{
			// Get whatever from the given JID
			Object ww = ref.GetWhatEver();

			if (ww == null)
				return null;

			Object[] files = new Object[1];

			// Build an array containing the URLs
			Object[] data = new Object[2];
			data[0] = new BG_TURL[fis.length];
			data[1] = ww;
			files[0] = data;
			for (int i = 0; i < fis.length; i++)
				((BG_TURL[])data[0])[i] = fis[i].GetURL();

			return files;
			}
		catch (Exception e)
			{
			ProductLog.error(e);
			}

		return null;
		}

	/**
	 * Leaves the action vector unchanged; this is the filter that setFavorites hands to the
	 * favorites module.
	 */
	@Override
	public void FilterAvailableActions(Vector actions)
		{
		}
	
	/**
	 * Gathers distinct part IDs from the selection. A selected ProductPart adds its own part's ID,
	 * a selected Product adds the IDs of all its parts, and other objects are ignored. Returns
	 * null when there is no selection array or no ID was found. Example: product P with parts a
	 * and b, plus part a selected on its own, yields a and b once each, in no set order.
	 */
	public String[] getPartIDs ()
		 {
		 HashSet<String > ids = new HashSet<String >();
		 Vector[] selectedElements = getSelection ().getSelectedElements ();
		 if (selectedElements == null)
			 return null;

		 for (Vector disElements : selectedElements)
			{
			for (Object obj : disElements)
				{
				if (obj instanceof ProductPart)
					{
					ids.add(((ProductPart)obj).getPart().getId());					
					continue;
					}
				
				if ((obj instanceof Product))
					{
					for (ProductPart prt : ((Product)obj).getParts ())
						ids.add(prt.getPart().getId());
					}
				}
			}
			 
		 return !ids.isEmpty() ? ids.toArray(new String[ids.size()]) : null ;
		 }
	/**
	 * Counterpart of getPartIDs for products: a Product adds its own ID and a ProductPart adds its
	 * owning product's ID. Selecting a product and one of its parts therefore yields that
	 * product's ID once; null is returned on no selection array or no IDs.
	 */
	public String[] getProductIDs ()
		 {
		 HashSet<String > ids = new HashSet<String >();
		 Vector[] selectedElements = getSelection ().getSelectedElements ();
		 if (selectedElements == null)
			 return null;

		 for (Vector disElements : selectedElements)
			{
			for (Object obj : disElements)
				{
				if (obj instanceof Product)
					{
					ids.add(((Product)obj).getId());
					continue;
					}
				
				if ((obj instanceof ProductPart))
					ids.add(((ProductPart)obj).getProduct().getId());
				}
			}
			 
		 return !ids.isEmpty() ? ids.toArray(new String[ids.size()]) : null ;
		 }
	
/** Actions */
	 
	public static final String ACTION_CMD_ADD_PRODUCT 		= "AddProduct";
	public static final String ACTION_CMD_CREATE_LOCAL 		="CreateLocal";
	public static final String ACTION_CMD_CREATE_PRODUCT	= "CreateProduct";
	public static final String ACTION_CMD_LINK_PRODUCT		= "LinkProduct";
	public static final String ACTION_CMD_OPEN_FILE			= "open";
	public static final String ACTION_CMD_OPEN_FILE_WITH	= "openwith";
	public static final String ACTION_CMD_FILE_INFO			= "FileInfo";
	public static final String ACTION_CMD_REMOVE_PRODUCT	= "delete";
	public static final String ACTION_CMD_UPLOAD2EC_PRODUCT	= "Upload2ECProduct";
	/**
	 * getAction serves this command from iInfoAction instead of the inherited lookup.
	 */
	public static final String ACTION_CMD_PRODUCT_INFO		= "properties";
	public static final String ACTION_CMD_PRODUCT_SUMMARY	= "summary";

	// View file
	public static final String ACTION_CMD_VIEW_PRODUCT  	= "viewer";
	public static final String ACTION_CMD_GOTO_PRODUCT		= "GoToProduct";
	public static final String ACTION_CMD_EXPLORE			= "explorer";

	// favorites
	public static final String ACTION_CMD_FAVORITES			= "viewfavorites";

	/**
	 * Receivers of the file-info array built in updateSelection.
	 */
	private Vector<TGFS_IFileSelectionChangeListener> iFileListeners = new Vector<TGFS_IFileSelectionChangeListener>();
	/**
	 * Stays null until setFavorites; getPopupMenuItems and BGFree skip it while it is null.
	 */
	private TGFS_TFavorites iFavorites;
	// Refresh
	public static final String ACTION_CMD_REFRESH = "refresh";
	public static final String ACTION_CMD_DEFINE_FILTERS = "DefineFilters";
	public static final String ACTION_CMD_DATA_ZONE = "DataZone";
	public static final String ACTION_CMD_MANAGE_STATUSES = "ManageStatuses";
	public static final String ACTION_CMD_FIND = "find";
	public static final String ACTION_CMD_SEARCH = "search";
	public static final String ACTION_CMD_SEARCH_CRITERIA = "viewsearchcriteria";
	
	/**
	 * Filled on the first getToolbarItems call and never rebuilt.
	 */
	private Object[] iToolbarItems;
	/**
	 * Created on demand by getAction for the info command and disposed in BGFree.
	 */
	private BG_TCommandAction iInfoAction;
	}
