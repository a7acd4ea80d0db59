/*
 * Builds the BS products main panel: a scope bar with a search field and predicate editor on top,
 * and below it a vertical split of the inherited products/parts area over a data zone file
 * browser, placed to the left of the favorites panel. Predicate edits in the scope bar pass
 * through a debouncer to updateFilter, which combines the predicate with the frame's current job
 * into a property map, turns it into a ProductFilter and sets it on both the products model and
 * its selection model. A single selected product or part drives updateDataZone, which shows the
 * part folders as roots of the data zone and selects the part files there. Event broker messages
 * about category settings reload the predicate templates on the Swing thread, and BGFree removes
 * that listener registration again.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.products.base.IProducts;
import com.ralletor.bg.core.server.products.base.ProductConfig;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.base.BSProducts;
import com.ralletor.bg.core.server.products.bs.comps.BSProductPartsModel;
import com.ralletor.bg.core.server.products.bs.comps.BSProductsModel;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.products.bs.ui.dialogs.AddProductDlg;
import com.ralletor.bg.core.server.products.bs.ui.filter.BSProductFilter;
import com.ralletor.bg.core.server.products.comps.ProductPartsList;
import com.ralletor.bg.core.server.products.comps.ProductPartsModel;
import com.ralletor.bg.core.server.products.comps.ProductPartsSelectionModel;
import com.ralletor.bg.core.server.products.comps.ProductsList;
import com.ralletor.bg.core.server.products.comps.ProductsModel;
import com.ralletor.bg.core.server.products.comps.ProductsSelectionModel;
import com.ralletor.bg.core.server.products.comps.ProductsTable;
import com.ralletor.bg.core.server.products.ui.DefaultThumbnailProxy;
import com.ralletor.bg.core.server.products.ui.MainPanel;
import com.ralletor.bg.core.server.products.ui.OperationManager;
import com.ralletor.bg.core.server.products.ui.operations.ProductOperation;
import com.ralletor.bg.core.server.ui.fileselector.FS_IFileHandler;
import com.ralletor.bg.core.server.ui.fileselector.FS_IListener;
import com.ralletor.bg.core.server.ui.fileselector.FS_IPopupListener;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileSelectorBox;
import com.ralletor.bg.core.server.ui.fileselector.FS_TSelectionEvent;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_IFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_IFileSelectionChangeListener;
import com.dorviza.core.predicate.BG_IPredicate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The main panel for the BS products.
 * @see MainPanel
 */
public class BSMainPanel extends MainPanel implements SortByListener {

    /**
     * Preference key under which the data zone visibility is written by getUserPreferences and
     * read back as a boolean by setUserPreferences.
     */
    public static final String DATAZONE_PANEL_VISIBLE = "DataZonePanelVisible"; 
    
	//**********************************************************************
	//							   Attributes
	//**********************************************************************
    
	private static final String DIVIDER_PRODUCTS_DATA = "DividerProductsData";  
    /**
     * Preference key for the favorites panel size; getUserPreferences writes it only when the
     * split reports a size other than -1.
     */
    private static final String SIZE_FAVORITES = "SizeFavorites";
    
    /**
     * Divider position for the products/data split used until preferences supply another value; it
     * seeds both the split's preferred location and the cached iProductsDataSplitLocation.
     */
    private static final int DIVIDER_PRODUCTS_DATA_DEFAULT = 200; 
    /**
     * Created and initialized in initialize, disposed and set to null in BGFree.
     */
    private BSProductsPLFilterProvider iFilterProvider;
    private BG_TSearchField iSearchField;
    private PL_TScopeBar iScopeBar;    
    /**
     * Sits between the scope bar and the filter: PredicateChangeHandler hands it each new
     * predicate, and its own "predicate" property change is what triggers updateFilter through
     * FilterChangeHandler.
     */
    private BG_TPredicateDebouncer iPredicateDebouncer;
    
    /**
     * Created in createDataZonePanel; updateDataZone, refresh, isDataZoneFocused and the data zone
     * selection methods all go through it.
     */
    private FileSelectorPanel iFileSelector;

    /** Previous URL cache */
    private LinkedHashSet<BG_TURL> iPrevUrl = new LinkedHashSet<BG_TURL>();
    
    /** Split pane between products part and data zone */
    private BG_TSplitPane iProductsDataSplit;
    
    /** Products - Data split location */
    private int iProductsDataSplitLocation=DIVIDER_PRODUCTS_DATA_DEFAULT;

    /** Favorites split containing the above mentioned split and the favorites panel */
    private BG_TSplitPane iFavoritesSplit;
    
    /**
     * Created lazily by getListMouseListener and shared by the products list and the parts list;
     * destroyProductsPartsList sets it back to null so the next list creation makes a new one.
     */
    private ListMouseListener iListMouseListener;
    /**
     * Created lazily by getBSPartSelectionListener and attached to the parts selection model in
     * createProductPartsSelectionModel.
     */
    private BSPartSelectionListener iBSPartSelectionListener;
    
    /** the preference state, default not visible */
    private boolean iDataZonePanelVisible = false;  
    
    /**
     * Created lazily by getTaskMonitorEventConsumer as a wrapper around the frame's own consumer.
     */
    private TM_IEventConsumer iTaskMonitorEventConsumer;
    
    /** Event broker handler for category changing events. */
    private EventBrokerHandler iEventBrokerHandler = new EventBrokerHandler();
    /**
     * Handed out by getSearchHandler; after the base handler applies a filter it makes the
     * debouncer update its predicate.
     */
    private SearchHandler iSearchHandler;
    //**********************************************************************
	//							Constructor
	//**********************************************************************	
    /** Constructor */
    public BSMainPanel(PL_IFrameContext aFrameContext) {
        // initialize uses inherited members such as iProductsPartsSplit, iFavoritesPanel,
        // getOperations() and getFavorites(), so it runs only after the super constructor has
        // returned.
        super(aFrameContext);
        initialize(aFrameContext);
    }

	//**********************************************************************
	//				   Own
	//**********************************************************************
    private void initialize(PL_IFrameContext aFrameContext) {

        // Holds only the favorites split; the scope bar is added to this panel's own north area at
        // the end of initialize.
        JPanel lProductDataPanel = new JPanel(new BorderLayout());

        //filters
        iPredicateDebouncer = new BG_TPredicateDebouncer();
        // The debouncer's "predicate" change is the single point where filtering is applied; scope
        // bar edits reach it only through PredicateChangeHandler.
        iPredicateDebouncer.addPropertyChangeListener(
            "predicate", new FilterChangeHandler());

        iSearchField = new BG_TSearchField();
        iFilterProvider = new BSProductsPLFilterProvider();
        // The provider is initialized with the frame context before it is handed to the scope bar
        // below.
        iFilterProvider.init(aFrameContext);
        
        // The scope bar starts hidden and is wired to the search field and filter provider before
        // any handler is attached to it.
        iScopeBar = new BSProductsScopeBar(aFrameContext.GetProxyProvider().GetElemServerProxy());
        iScopeBar.setSearchField(iSearchField);
        iScopeBar.setVisible(false);
        iScopeBar.setFilterProvider(iFilterProvider);
        iSearchHandler = new SearchHandler(iScopeBar);
        // Each predicate the scope bar produces goes to the debouncer rather than straight to the
        // models, so a burst of edits can be merged into one re-filter.
        iScopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
        //load templates
        ArrayList lTemplatesList = new ArrayList();
        // Templates are read from the element server proxy; EventBrokerHandler.updateTemplates
        // repeats the same load when category settings change.
        lTemplatesList.addAll(BSProductFilter.getTemplates(aFrameContext.GetProxyProvider().GetElemServerProxy()));
        
        // The list is copied into an array because setTemplates takes a BG_TTemplate array; an
        // empty template list gives a zero-length array.
        BG_TTemplate[] lTemplatesArray = new BG_TTemplate[lTemplatesList.size()];
        lTemplatesList.toArray(lTemplatesArray);
        iScopeBar.getPredicateEditor().setTemplates(lTemplatesArray);
        
        // file selector
        JPanel lFileSelectorPanel = createDataZonePanel(aFrameContext);
         
        //panel
        iProductsDataSplit = createSplitPane();
        iProductsDataSplit.setPreferredDividerLocation(DIVIDER_PRODUCTS_DATA_DEFAULT);
        // The data zone always starts hidden; setUserPreferences later decides its visibility
        // through setDataZonePanelVisible, which also fills it.
        iProductsDataSplit.setBottomComponentVisible(false);
        iProductsDataSplit.setPreserveDividerLocation(true);
        // iProductsPartsSplit is the inherited products/parts area; it becomes the upper half, and
        // the data zone panel the lower half.
        iProductsDataSplit.setTopComponent(iProductsPartsSplit);
        iProductsDataSplit.setBottomComponent(lFileSelectorPanel);

        // divide between Service Panel and Favorites Panel
        iFavoritesSplit = new BG_TSplitPane(JSplitPane.HORIZONTAL_SPLIT); 
        iFavoritesSplit.setContinuousLayout(true);
        iFavoritesSplit.setPreserveDividerLocation(true);
        // A resize weight of 1.0 gives all extra width to the left products/data split, so the
        // favorites panel keeps its width when the window grows.
        iFavoritesSplit.setResizeWeight(1.0);
        iFavoritesSplit.setBorder(BorderFactory.createEmptyBorder());
        iFavoritesSplit.setUI(new BG_TZeroWidthSplitPaneUI()); // this applies to all operating systems

        iFavoritesSplit.setLeftComponent(iProductsDataSplit);
        iFavoritesSplit.setRightComponent(iFavoritesPanel);
        
        lProductDataPanel.add(iFavoritesSplit, BorderLayout.CENTER);

        add(iScopeBar, BorderLayout.NORTH);
        add(lProductDataPanel, BorderLayout.CENTER);
        
        // A registration failure is only printed; the panel still works but then no longer reloads
        // templates on category events.
        try {
            BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	//**********************************************************************
	//						   Overwrites
	//**********************************************************************
	/** Free all BG allocated data. */
    public void BGFree() {
        // Teardown order is filter provider, then event broker listener, then super.BGFree; each
        // failing step is printed and does not stop the later ones.
        try {
            if (iFilterProvider != null) {
                iFilterProvider.dispose();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        iFilterProvider = null;
       
        if (iEventBrokerHandler != null) {
            try {
                BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Setting the handler to null makes a second BGFree call skip the removal.
            iEventBrokerHandler = null;
        }
        super.BGFree();
    }
	

    //**********************************************************************
    //		                    IMPLEMENTATION
    //**********************************************************************

    /** Return the search field. */
    public BG_TSearchField getSearchField() {
        return iSearchField;
    }

    /** Return the filter provider. */
    public PL_IFilterProvider getFilterProvider() {
        return iFilterProvider;
    }

    /** Return the scope bar. */
    public PL_TScopeBar getScopeBar() {
        return iScopeBar;
    }

    protected OperationManager initOperations() {
        // The manager is wired to the host and favorites; the favorites' file selection listener
        // added here is removed again in destroyOperations.
        BSOperationManager lOperManager = new BSOperationManager(getProducts());
        lOperManager.setHost(getFrameContext().GetProxyProvider().GetHost());
        lOperManager.setFavorites(getFavorites());
        lOperManager.addFileSelectionChangeListener(getFavorites().GetFileSelectionChangeListener());
        return lOperManager;
    }
    
    protected void destroyOperations() {
        // The cast expects the manager made by initOperations; the null check covers the case
        // where no operations exist.
        BSOperationManager aOperMgr = (BSOperationManager)getOperations();
        if (aOperMgr != null) {
            aOperMgr.removeFileSelectionChangeListener(getFavorites().GetFileSelectionChangeListener());    
            aOperMgr.BGFree();
        }
    }

    /**
     * Converts the map built by updateFilter and setJobContext, which may hold "predicate" with a
     * BG_IPredicate and "BSFilterJob" with a map holding "JobId".
     */
    public ProductFilter getProductFilter(Map<String, Object> aFilterProperties) {
        return AddProductDlg.hashToProductFilter(aFilterProperties);
    }
        
    private void applyProductFilter(Map<String, Object> aFilterProperties) {
        try {
            // The busy indicator is switched on before filtering, and the finally block switches
            // it off even when conversion or setFilter throws; the same filter object goes to both
            // models so list and selection agree.
            BGUtilities.setGlobalBusyOn(this);
            ProductFilter lFilter = getProductFilter(aFilterProperties);
            getProductsModel().setFilter(lFilter);
            getProductsSelectionModel().setFilter(lFilter);
        } finally {
            BGUtilities.setGlobalBusyOff(this);
        }
    }
    
    public void setViewerHandler(FS_IViewerHandler aViewerHandler) {
        // Forwards to the BSOperationManager; getOperations() must already return the manager when
        // this is called, as in setEventConsumer below.
        BSOperationManager aOperMgr = (BSOperationManager)getOperations();
        aOperMgr.setViewerHandler(aViewerHandler);
    }
    
    public void setEventConsumer(TM_IEventConsumer aEventConsumer) {
        BSOperationManager aOperMgr = (BSOperationManager)getOperations();
        aOperMgr.setEventConsumer(aEventConsumer);
    }
    
    protected IProducts createProducts() {
        IProducts lProducts = null;
        try {
            // A failure while constructing BSProducts is logged and null is returned, so the
            // caller receives no products object.
            lProducts = new BSProducts();
        } catch(Exception e) {
            ProductLog.error(e);
        }
        return lProducts;
    }
    
    protected ProductsModel createProductsModel() {
        return new BSProductsModel(getProducts(), null);
    }

    protected void destroyProductsModel() {
        ProductsModel aModel = getProductsModel();
        if (aModel != null) {
            // Closes the model only if one was created.
            aModel.close(); 
        }
    }
    
    protected ProductsSelectionModel createProductsSelectionModel() {
        return new BSProductsSelectionModel(getProductsModel());
    }
    
    protected ProductsList createProductsList() {
        BSProductsList aList = new BSProductsList(getProductsModel(), getThumbnailFactory());
        aList.setCellRenderer(new BSProductListRenderer());
        aList.addMouseListener(getListMouseListener());
        // Puts the shared "properties" operation into the list's action map so bindings looking up
        // that name run it; the parts list and both tables do the same.
        ProductOperation lAction = getOperations().getOperation("properties");
        aList.getActionMap().put("properties", lAction);
        
        return aList;
    }
    
    protected void destroyProductsList() {
        BSProductsList aList = (BSProductsList)getProductsList();
        if (aList != null) {
            // Removes the shared mouse listener but keeps the field, because the parts list may
            // still use it; destroyProductsPartsList is the one that clears it.
            aList.removeMouseListener(iListMouseListener);
        }
        super.destroyProductsList();
    }

    protected ProductsTable createProductsTable() {
        ProductsModel aModel = getProductsModel();
        BSProductsTable aTable = new BSProductsTable(aModel);
        // The header highlight starts on the column the model is already sorted by, so table and
        // model agree from creation.
        aTable.selectColumnHeader(aModel.getSortedColumn());
        ProductOperation lAction = getOperations().getOperation("properties");
        aTable.getActionMap().put("properties", lAction);
        
        return aTable;
    }


    
    protected ProductPartsModel createProductPartsModel() {
        return new BSProductPartsModel();
    }
    
    protected ProductPartsSelectionModel createProductPartsSelectionModel() {
        BSProductPartsSelectionModel aPartsSelectModel 
            = new BSProductPartsSelectionModel(getProductPartsModel());
        // Attaches BSPartSelectionListener, whose valueChanged currently does nothing with the
        // event.
        aPartsSelectModel.addListSelectionListener(getBSPartSelectionListener());
        
        return aPartsSelectModel;
    }
    
    protected ProductPartsList createProductPartsList() {
        BSProductPartsList aList = new BSProductPartsList(getProductPartsModel(), getThumbnailFactory());
        aList.setCellRenderer(new BSProductPartListRenderer());
        aList.addMouseListener(getListMouseListener());
        ProductOperation lAction = getOperations().getOperation("properties");
        aList.getActionMap().put("properties", lAction);
        
        return aList;
    }
    
    protected void destroyProductsPartsList() {
        BSProductPartsList lPartList = (BSProductPartsList)getProductPartsList();
        if (lPartList != null) {
            lPartList.removeMouseListener(iListMouseListener);
        }
        iListMouseListener = null;
        super.destroyProductsPartsList();       
    }

    protected ProductsTable createProductPartsTable() {
        ProductPartsModel aModel = getProductPartsModel();
        BSProductPartsTable aTable = new BSProductPartsTable(aModel);
        ProductOperation lAction = getOperations().getOperation("properties"); 
        aTable.getActionMap().put("properties", lAction);
        
        return aTable;        
    }

    protected JPanel createDataZonePanel(PL_IFrameContext aFrameContext) {
        JPanel lDataZonePanel = new JPanel();
        lDataZonePanel.setLayout(new BorderLayout());
        iFileSelector = new FileSelectorPanel(aFrameContext.GetProxyProvider());
        // The file selector's close button runs the "DataZone" operation, so that operation must
        // already exist when this panel is built.
        iFileSelector.setCloseAction(getOperations().getOperation("DataZone"));
        FS_IPopupListener lPopupListener = getFavorites().createFSPopupListener();
        iFileSelector.addPopupListener(lPopupListener);
        // Data zone selections are forwarded to the favorites' file selection listener, but only
        // while the file selector has focus (see FileSelectorPanel.selectionChanged).
        iFileSelector.addFileSelectionChangeListener(getFavorites().GetFileSelectionChangeListener());
        iFileSelector.getFileSelectorBox().SetViewerHandler(iFrameContext.GetViewerHandler());
        iFileSelector.getFileSelectorBox().SetFolderEventProvider(iFrameContext.GetFolderEventProvider());
        iFileSelector.getFileSelectorBox().setFileHandler(new FileHandler());
        iFileSelector.getFileSelectorBox().SetFileServerProxy(iFrameContext.GetProxyProvider().GetFileServerProxy());
        lDataZonePanel.add(iFileSelector, BorderLayout.CENTER);
             
        //separator
        if(!BG_TSystem.MAC_OS_X) {
            lDataZonePanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.TOP));
        }
        
        return lDataZonePanel;
    }
    
    protected TM_IEventConsumer getTaskMonitorEventConsumer() {
        // Built once and cached; the file selector box is captured at the first call, or null if
        // the data zone panel has not been created by then.
        if (iTaskMonitorEventConsumer == null) {
            iTaskMonitorEventConsumer = new TaskMonitorEventConsumer(iFrameContext.GetTaskMonitorEventConsumer(),
                    iFileSelector == null ? null : iFileSelector.getFileSelectorBox());
        }
        return iTaskMonitorEventConsumer;
    }
    
    protected ListMouseListener getListMouseListener() {
        if (iListMouseListener == null) {
            iListMouseListener = new ListMouseListener();
        }
        
        return iListMouseListener;
    }
    
    protected BSPartSelectionListener getBSPartSelectionListener() {
        if (iBSPartSelectionListener == null) {
            iBSPartSelectionListener= new BSPartSelectionListener();
        }
        
        return iBSPartSelectionListener;
    }
    protected ProductSelectionListener createProductSelectionListener() {
        return new BSProductSelectionListener();
    }
    
    /**
     * Sets/removes the active job. If set it filters all 
     * products with content belonging to this job.
     * @param aJobElement may be null
     */
    public void setJobContext(PL_TJobElement aJobElement) {
        // Builds the same property map as updateFilter, but from the given job element instead of
        // the frame's job, then refreshes the data zone because the job folder is one of its
        // roots. Example: predicate P and a job whose ID is J gives {"predicate": P,
        // "BSFilterJob": {"JobId": J}}; a null job gives only "predicate"; a null predicate and
        // null job give an empty map.
        super.setJobContext(aJobElement);
        
        Map<String, Object> lFilterProperties = new HashMap<String, Object>();
        
        BG_IPredicate lPredicate = getScopeBar().getPredicate();
        
        if (lPredicate != null) {
            lFilterProperties.put("predicate", lPredicate);
        }
        
        if (aJobElement != null) {
            Object jobID = aJobElement.GetUniqueID();
            if (jobID != null) {
                Map jobIDHash = new HashMap();
                jobIDHash.put("JobId", jobID);
                lFilterProperties.put("BSFilterJob", jobIDHash);
            }
        }
        
        applyProductFilter(lFilterProperties);
        updateDataZone();
    }
        
    public PL_ISearchHandler getSearchHandler() {
    	return iSearchHandler;
    }
    
    public void sortBy(int aColumn) {
    	ProductsModel model = getProductsModel();
        
        // Re-sorts the model by the new column while keeping its current direction before the
        // table's header state is adjusted.
        model.setSortedBy(aColumn, model.getSortedAscent());
        BG_TTable.SortOrder order = getProductsTable().getSortOrder(model.getSortedColumn());
        // The table column is toggled when both sides agree on ascending or both agree on not
        // ascending; for example, a model sorted ascending with the table reporting ASCENDING for
        // that column triggers toggleSortOrder.
        if (order.equals(BG_TTable.SortOrder.ASCENDING) == model.getSortedAscent()){
            getProductsTable().toggleSortOrder(model.getSortedColumn());
        }
        getProductsTable().selectColumnHeader(model.getSortedColumn());
    }
	
	//**********************************************************************
	//				   Own
	//**********************************************************************
    /** Return if the two data zone are the same. */
    private boolean equalDataZones(LinkedHashSet<BG_TURL> aDataZone1, LinkedHashSet<BG_TURL> aDataZone2) {
        // Comparison is order sensitive; the size check first lets both iterators advance in step
        // without running past the end. Example: {A, B} against {B, A} returns false, so
        // updateDataZone resets the roots even though the folders are the same.
        if (aDataZone1.size() != aDataZone2.size()) {
            return false;
        }
        Iterator<BG_TURL> it1 = aDataZone1.iterator();
        Iterator<BG_TURL> it2 = aDataZone2.iterator();
        
        while(it1.hasNext() ) {
            if (!it1.next().equals(it2.next())) {
                return false;
            }
        }
        return true;
    }
    
    public boolean isDataZonePanelVisible() {
        // Reads the split pane's actual state rather than the iDataZonePanelVisible flag.
        return iProductsDataSplit.isBottomComponentVisible();
    }
    
    public void setDataZonePanelVisible(boolean aVisible) {
    	// Returns at once when the flag already matches; because the flag starts false, calling
    	// this with false on a fresh panel does nothing.
    	if(iDataZonePanelVisible==aVisible)return;
    	// if the divider was already visible we can safely store the product
    	// data split location - otherwise we keep the previously stored one
    	if(isDataZonePanelVisible())
    		iProductsDataSplitLocation = iProductsDataSplit.getPreferredDividerLocation();
    	iDataZonePanelVisible = aVisible;
        // Keeps the "DataZone" operation's selected state in step with the panel, since its close
        // button runs that same operation.
        getOperations().getOperation("DataZone").setSelected(iDataZonePanelVisible);
        iProductsDataSplit.setBottomComponentVisible(iDataZonePanelVisible); 
        // When the panel has just been shown this fills it; when hidden, updateDataZone returns
        // immediately.
        updateDataZone();
    }
    
    /** Update the data zone. */
    public void updateDataZone() {  
        // Nothing is computed while hidden, so roots can be stale until the panel is shown, at
        // which point setDataZonePanelVisible calls this again.
        if (!iDataZonePanelVisible) {
            return;
        }
        
        // The selection is an array of vectors; parts are taken only when it holds exactly one
        // vector with exactly one element, otherwise only the job folder (if any) becomes a root.
        Vector<?>[] lSelectedElements = getOperations().getSelection().getSelectedElements();
        LinkedHashSet<BG_TURL> lURL = new LinkedHashSet<BG_TURL>();
        Vector<BG_TURL> lSelectedFiles = new Vector<BG_TURL>();
        boolean lJob = false;
        boolean lUseJobFolder = false;

        // check active job
        PL_TJobElement lJobElement = (PL_TJobElement) iFrameContext.GetJob();
        // The job folder is added first, so it appears before any part folder; the LinkedHashSet
        // keeps insertion order and drops duplicate folders.
        BG_TURL lURLJob = (lJobElement == null) ? null : lJobElement.GetJobFolder();
        lUseJobFolder = lURLJob != null;
        if (lUseJobFolder) {
            lURL.add(lURLJob);
            lJob = true;
        }
        
        List<ProductPart> lParts = null;
        boolean lHasParentProduct = false;

        if ((lSelectedElements != null) && (lSelectedElements.length == 1)) {
            Vector<?> lSelectedProduct = lSelectedElements[0];
            if (lSelectedProduct.size() == 1) {
                Object lObject = lSelectedProduct.elementAt(0);
                if (lObject instanceof Product) {
                    Product lProduct = (Product) lObject;
                    // A selected product contributes all its parts, a selected part only itself;
                    // in both cases the parent check looks at the owning product.
                    lParts = lProduct.getParts();
                    lHasParentProduct = lProduct.getParent() != null;
                } else if (lObject instanceof ProductPart) {
                    ProductPart lPart = (ProductPart) lObject;
                    lParts = new Vector<ProductPart>();
                    lParts.add(lPart);
                    lHasParentProduct = lPart.getProduct().getParent() != null;
                }
            }
        }

        if (lParts != null) {
            for (Iterator<ProductPart> lIt = lParts.iterator(); lIt.hasNext();) {
                Part lPart = lIt.next().getPart();
                BG_TURL lPartFolder  = lPart.getFolder();
                BG_TURL lPartURL = lPart.getURL(); 
                // A part without its own folder falls back to the parent of its URL; if that
                // lookup throws, the error is logged and the folder stays null.
                if ((lPartFolder == null) && (lPartURL != null)) {
                    try {
                        lPartFolder = lPartURL.Parent();
                    } catch (Exception e ) {
                       ProductLog.error(e);
                    }
                }
                if (lPartURL != null) {
                    lSelectedFiles.add(lPartURL);
                }
                if (lPartFolder != null) {
                    // Since lJob and lUseJobFolder are set together, a part folder is added unless
                    // a job folder is in use and the selected product has a parent. Example: job
                    // folder J and a child product with parts in F1 and F2 give roots {J}; a
                    // top-level product gives {J, F1, F2}.
                    if (!lJob || (lJob && (!lUseJobFolder || !lHasParentProduct))) {
                        lURL.add(lPartFolder);
                    }
                }
            }
        }

        // Roots are replaced only when the ordered set changed; iPrevUrl starts empty, so with no
        // job and no selection setRoots is never called.
        if (!equalDataZones(iPrevUrl, lURL)) {
            BG_TURL lUrlArray[] = new BG_TURL[lURL.size()];
            lURL.toArray(lUrlArray);
            iPrevUrl = lURL;
            iFileSelector.setRoots(lUrlArray);
        }

        // The file selection is redone on every call, cleared first so files from the previous
        // selection do not stay selected.
        iFileSelector.clearSelection();
        iFileSelector.getFileSelectorBox().selectFilesByUrl(lSelectedFiles);
    }

    public Hashtable<String,Object> getUserPreferences() {
        Hashtable<String,Object> lPrefs = super.getUserPreferences();
        // While the data zone is hidden the split's own preferred location may not be the user's,
        // so the cached location is saved instead.
        if(isDataZonePanelVisible())
        	lPrefs.put(DIVIDER_PRODUCTS_DATA, iProductsDataSplit.getPreferredDividerLocation());
        else
        	lPrefs.put(DIVIDER_PRODUCTS_DATA, iProductsDataSplitLocation);
        lPrefs.put(DATAZONE_PANEL_VISIBLE, iDataZonePanelVisible);
        
        int lSize = iFavoritesSplit.getPreferredRightComponentSize();
        if (lSize != -1) {
            lPrefs.put(SIZE_FAVORITES, lSize);
        }

        return lPrefs;
    }
    
    public void setUserPreferences(Hashtable<String,Object> aHashPrefs) {
        super.setUserPreferences(aHashPrefs);
        // Missing values fall back to 200; both the split and the cached location are set, so
        // hiding the panel before it is ever shown keeps this value.
        int lDivider = ProductConfig.getIntProperty(aHashPrefs, DIVIDER_PRODUCTS_DATA, DIVIDER_PRODUCTS_DATA_DEFAULT);
        iProductsDataSplit.setPreferredDividerLocation(lDivider);
        iProductsDataSplitLocation = lDivider;
        // Visibility defaults to true when no preference exists; since the flag starts false, this
        // normally shows the data zone and fills it.
        setDataZonePanelVisible(ProductConfig.getBoolProperty(aHashPrefs, 
        		DATAZONE_PANEL_VISIBLE, true));
        
        // -1 marks an absent size; the favorites split then keeps its own width.
        Integer lSize = ProductConfig.getIntProperty(aHashPrefs, SIZE_FAVORITES, -1);
        if (lSize.intValue()!=-1) {
            iFavoritesSplit.setPreferredRightComponentSize(lSize.intValue());
        }
    }

    public boolean isDataZoneFocused() {
    	// False when the file selector has not been created yet.
    	return ((iFileSelector != null) ? iFileSelector.hasFocus() : false);
    }

	/** refresh the panel */
    public void refresh() {
        // redirect the refresh action either to data zone folder panel or to default implementation
        if(isDataZoneFocused()) {
        	// Refresh goes to the data zone only when it has focus; otherwise the thumbnail cache
        	// is cleared, the operations refresh and the frame repaints.
        	iFileSelector.refresh();
        } else {
            if (iThumbnailFactory != null) {
                ((DefaultThumbnailProxy)iThumbnailFactory).clearThumbnailCache();
            }
            BSOperationManager lOperManager = (BSOperationManager)getOperations(); 
            lOperManager.refresh();

            Frame aFrame = getFrame();
            if (aFrame != null) {
                aFrame.repaint();
            }
        }  
    }        

    public BG_TFileInfo[] getDataZoneSelection() {
    	// Returns the data zone's selected files as an array in the order the selector reports
    	// them; an empty selection gives a zero-length array.
    	return iFileSelector.getSelectedObjects();	
    }
    
    public void removeSelectedNodes() {
    	iFileSelector.removeSelectedNodes();
    }
    
    private class SearchHandler extends PL_TSearchHandler {

        public SearchHandler(PL_TScopeBar aScopeBar) {
            super(aScopeBar);
        }

        public void applyFilter(PL_TFilter filter, Object criteria) {
            super.applyFilter(filter, criteria);
            // After the base class applies the filter, the debouncer is asked to update its
            // predicate, so any resulting change reaches FilterChangeHandler and updateFilter.
            iPredicateDebouncer.updatePredicate();
        }
    }
    
    /** 
     * Listens to changes in the PredicateEditor and sets the predicate to 
     * the debouncer.  
     */
    private class PredicateChangeHandler implements PropertyChangeListener {    
        /**
         * The cast expects a BG_IPredicate; any other value type would raise ClassCastException
         * here.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            //evt.getNewValue returns the BG_IPredicate
            iPredicateDebouncer.setPredicate((BG_IPredicate)evt.getNewValue());
        }  
    }
    
    /** 
     * Listens to changes of the debounced predicate and updates 
     * the filter.
     */
    private class FilterChangeHandler implements PropertyChangeListener {    
        public void propertyChange(PropertyChangeEvent evt) {
            // The event's value is ignored; updateFilter re-reads the predicate from the scope bar
            // and the job from the frame context.
            updateFilter();
        }  
    }
    /**
     * Same map layout as setJobContext: "predicate" only when the scope bar holds one,
     * "BSFilterJob" only when the job and its unique ID are both non-null.
     */
    private void updateFilter(PL_TJobElement aJobElement) {
        Map<String, Object> lFilterProperties = new HashMap<String, Object>();
        
        BG_IPredicate lPredicate = getScopeBar().getPredicate();
        
        if (lPredicate != null) {
            lFilterProperties.put("predicate", lPredicate);
        }
        
        if (aJobElement != null) {
            Object lJobId = aJobElement.GetUniqueID();
            if (lJobId != null) {
                Map<String, Object> lMap = new HashMap<String, Object>();
                lMap.put("JobId", lJobId);
                lFilterProperties.put("BSFilterJob", lMap);
            }
        }
        applyProductFilter(lFilterProperties);
    }

    private void updateFilter() {
        // The job is taken from the frame context at the time of the call, so filtering follows
        // whichever job the frame holds then.
        PL_TJobElement lJobElement = (PL_TJobElement)iFrameContext.GetJob();
        updateFilter(lJobElement);
    }
    //**********************************************************************
	//
	//**********************************************************************
    /**
     * Product selection listener with the default behaviour.
     */  
    private class BSProductSelectionListener extends ProductSelectionListener {
    }
    
    private class BSPartSelectionListener implements ListSelectionListener{

        public void valueChanged(ListSelectionEvent arg0) {
        }
        
    }
      
    //**********************************************************************
    //                           INTERNAL CLASSES
    //**********************************************************************
    
    private class FileHandler implements FS_IFileHandler {
        /**
         * Shows the URL in the frame's files view; the frame context must be a PL_TFrameContext
         * for the cast to succeed.
         */
        public void showFile(BG_TURL url) {
            ((PL_TFrameContext) iFrameContext).showInFilesView(url);
        }
    }
    /** This listener opens the selected object on double click. */
    private class ListMouseListener extends MouseAdapter {
        /**
         * Reacts only to the left button with more than one click, and runs "open" only if that
         * operation exists and is enabled.
         */
        public void mouseClicked(MouseEvent me) {
            if (me.getButton() == MouseEvent.BUTTON1) {
                if (me.getClickCount() > 1) {
                    // default operation is open
                    ProductOperation lAction = getOperations().getOperation("open");
                    if (lAction != null) {
                        if (lAction.isEnabled()) {
                            // The action event's source is always the products list and its
                            // command "open", even when the click came from the parts list.
                            ActionEvent lActionEvent = new ActionEvent(getProductsList(), me.getID(), "open");
                            lAction.actionPerformed(lActionEvent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps an FS_TFileSelectorBox for the data zone, forwards its roots, selection and actions,
     * and passes selection changes on to its own listeners only while the box has focus.
     */
    private class FileSelectorPanel extends JPanel implements FS_IListener, FocusListener {
    	private  FS_TFileSelectorBox iFileSelectorBox;
    	private Vector<TGFS_IFileSelectionChangeListener> iListeners = new Vector<TGFS_IFileSelectionChangeListener>();  
    	private boolean iFocused = false;
        public FileSelectorPanel(PL_TProxyProvider aProxyProvider) {
    		super(new BorderLayout());
    		iFileSelectorBox = new FS_TFileSelectorBox(aProxyProvider, null, 
                    (byte) 3, false, false);
            iFileSelectorBox.setFolderTitle(Loc.translate("BSProducts.DataZone"));
            iFileSelectorBox.setCloseButtonVisible(true);
            // The panel listens to both selection and focus of the box; the focus flag decides
            // whether selection changes are forwarded.
            iFileSelectorBox.addListener(this);
            iFileSelectorBox.addFocusListener(this);          
            add(BorderLayout.CENTER, iFileSelectorBox);
        }
        
        public void setRoots(BG_TURL[] aUrls) {
        	iFileSelectorBox.setRoots(aUrls, true);
        }
        
        public void clearSelection() {
        	iFileSelectorBox.clearSelection();
        }
        
        /** Return the file selector */
        public  FS_TFileSelectorBox getFileSelectorBox() {
        	return iFileSelectorBox;
        }
        
        public Dimension getPreferredSize() {
        	// Fixed preferred size of 600 by 300 whatever the content.
        	return new Dimension(600, 300);
        }

        public void setCloseAction(Action aCloseAction) {
        	iFileSelectorBox.setCloseAction(aCloseAction);
        }

        public void addPopupListener(FS_IPopupListener aCM) {
        	iFileSelectorBox.addPopupListener(aCM);
        }
        
        public void addFileSelectionChangeListener(TGFS_IFileSelectionChangeListener aListener)  {
        	// Listeners are kept in a Vector with no duplicate check; one added twice is notified
        	// twice, in the order added.
        	iListeners.addElement(aListener);
        }
        
        /** refresh the panel */
        public void refresh() {
            iFileSelectorBox.refreshComponentWithFocus();
        }
        
        public void removeSelectedNodes() {
            iFileSelectorBox.removeSelectedNodes();
        }
        
        public boolean hasFocus() {
            return iFileSelectorBox.hasFocus();
        }


		/**
		 * Adjusting events are dropped and nothing is sent while unfocused; every listener
		 * receives the same array, and an exception from one is logged and stops notification of
		 * the rest.
		 */
		public void selectionChanged(FS_TSelectionEvent aEvent) {
			// make sure only the last notification is processed
			if(aEvent.getValueIsAdjusting())return;
        	if(iFocused) {
        		try {
	                BG_TFileInfo[] lSelection = getSelectedObjects();
	                Iterator lIt = iListeners.iterator();
	                while(lIt.hasNext()) {
	                    TGFS_IFileSelectionChangeListener listener = (TGFS_IFileSelectionChangeListener)lIt.next();
	                    listener.FileSelectionChanged(lSelection);
	                }
        		} catch (Exception e) {
        			ProductLog.error(e);
        		}
        	}
		}
        
        private  BG_TFileInfo[] getSelectedObjects() {
            Vector lSelected = iFileSelectorBox.getSelected();
            // Copies the box's selection Vector into a new array of the same size.
            BG_TFileInfo[] lResult = new BG_TFileInfo[lSelected.size()];
            lSelected.copyInto(lResult);
            return lResult;
        }

		public void focusGained(FocusEvent aEvent) {
			iFocused = true;
			// On focus a synthetic, non-adjusting event pushes the current selection to the
			// listeners, so they see the data zone selection as soon as the user enters it.
			selectionChanged(new FS_TSelectionEvent(aEvent.getSource(), null, false));
		}


		public void focusLost(FocusEvent e) {
			iFocused = false;
		}
    }
    
    /**
     * Forwards task monitor requests to the frame's consumer, but for files first selects the file
     * in the data zone box and calls the delegate only from the selection callback.
     */
    private static class TaskMonitorEventConsumer implements TM_IEventConsumer {

        private final FS_TFileSelectorBox iFileSelectorBox;
        private final TM_IEventConsumer iDelegate;

        private TaskMonitorEventConsumer(TM_IEventConsumer aDelegate, FS_TFileSelectorBox aFileSelectorBox) {
            iFileSelectorBox = aFileSelectorBox;
            iDelegate = aDelegate;
        }

        public void GoToFile(final BG_TURL aUrl) {
            // The delegate receives the original URL, not the file info passed to the callback.
            iFileSelectorBox.selectFileByUrl(aUrl, lFileInfo -> iDelegate.GoToFile(aUrl));
        }

        public void GoToTask(String aTaskID) {
            // The one-argument form forwards with aSelectCallNode set to false.
            iDelegate.GoToTask(aTaskID, false);
        }

        public void GoToTask(String aTaskID, boolean aSelectCallNode) {
            iDelegate.GoToTask(aTaskID, aSelectCallNode);
        }
    }
    
    /**
     * Listens to event broker events and updates the category templates.
     */
    private class EventBrokerHandler implements EB_IHandler {

        /**
         * The six category keys whose "miscstore" updates under "ProductSetup" trigger a template
         * reload.
         */
        private HashSet<String> mCategoryTypes = new HashSet<String>(6);
        /**
         * Constructor
         */
        public EventBrokerHandler() {
            mCategoryTypes.add("PrC1");
            mCategoryTypes.add("PrC2");
            mCategoryTypes.add("PrC3");
            mCategoryTypes.add("PaC1");
            mCategoryTypes.add("PaC2");
            mCategoryTypes.add("PaC3");
        }
        
        public void HandleEvent(Hashtable<?, ?> aEvent) {
            // Both checks guard against events arriving before the scope bar and its predicate
            // editor exist.
            if (iScopeBar == null) {
                return;   
            }
            if (iScopeBar.getPredicateEditor() == null) {
                return;
            }
            // Only events whose "Type" is "ElemServer" are considered; everything else returns at
            // once.
            boolean lIsElemServerEvent = "ElemServer".equals(aEvent.get("Type"));
            if (!lIsElemServerEvent) {
                return;
            }
            String lElementType = (String)aEvent.get("ElemType");
            boolean lIsMachineSetup = "ms".equals(lElementType);
            // For element type "ms", any of the three name operations (created, updated, deleted)
            // reloads the templates.
            if (lIsMachineSetup) { // custom category
                String lOperation = (String)aEvent.get("Operation");
                boolean lIsCategoryListCreated = "MSNameCreated".equals(lOperation);
                boolean lIsCategoryListUpdated = "MSNameUpdated".equals(lOperation);
                boolean lIsCategoryListDeleted = "MSNameDeleted".equals(lOperation);
                if (lIsCategoryListCreated || lIsCategoryListUpdated || lIsCategoryListDeleted) {
                    updateTemplates();
                }
            } else {
                boolean lIsStandardCategoryUpdated = false;
                boolean lIsElement = "elm".equals(lElementType);
                // For element type "elm" a reload needs operation "miscstore", parent
                // "ProductSetup" and a key from mCategoryTypes; a missing key counts as no update.
                if (lIsElement) { // standard category
                    String lOperation = (String)aEvent.get("Operation");
                    boolean lIsMiscStore = "miscstore".equals(lOperation);
                    if (lIsMiscStore) {
                        String lParent = (String)aEvent.get("miscsettingp");
                        boolean lIsProductSetup = "ProductSetup".equals(lParent);
                        if (lIsProductSetup) {
                            String lCategoryType = (String)aEvent.get("miscsettingk");
                            lIsStandardCategoryUpdated = (lCategoryType != null) && mCategoryTypes.contains(lCategoryType);
                        }
                    }
                }
                if (lIsStandardCategoryUpdated) {
                    updateTemplates();
                }
            }
        }
        
        /**
         * The reload is posted with invokeLater so the scope bar is touched on the Swing event
         * thread; the null checks run again because state may change before the task runs.
         */
        private void updateTemplates() {
            // update the predicates in the search's widget. 
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (iScopeBar == null) {
                        return;   
                    }
                    if (iScopeBar.getPredicateEditor() == null) {
                        return;
                    }
                    ArrayList lTemplatesList = new ArrayList();
                    lTemplatesList.addAll(BSProductFilter.getTemplates(iFrameContext.GetProxyProvider().GetElemServerProxy()));
                    BG_TTemplate[] lTemplatesArray = new BG_TTemplate[lTemplatesList.size()];
                    lTemplatesList.toArray(lTemplatesArray);
                    iScopeBar.getPredicateEditor().setTemplates(lTemplatesArray);
                }
            });
        }
    }
}
