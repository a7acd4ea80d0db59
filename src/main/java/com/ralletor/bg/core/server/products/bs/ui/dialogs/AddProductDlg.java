/*
 * A modal dialog for picking one or more products from a filterable list, with the picks read
 * through getSelectedProducts after OK. A filter combo box and a scope bar each supply a
 * predicate. updateFilter ANDs them into a fresh ProductFilter and passes it to the shared
 * products model. Scope-bar changes go through a debouncer first, while combo changes refilter at
 * once and store the chosen filter ID in a system property, which the next dialog in the same JVM
 * restores. The table and the thumbnail list share one model and one selection model, and the view
 * buttons only swap which of them sits in the scroll pane. The static hashToProductFilter turns a
 * map holding a job sub-map and a predicate into an HQL query on a ProductFilter. dispose detaches
 * listeners and frees or closes the providers, views, product source and models.
 */
package com.ralletor.bg.core.server.products.bs.ui.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.filter.hql.HQL_TParameters;
import com.ralletor.bg.core.server.filter.hql.HQL_TQueryContext;
import com.ralletor.bg.core.server.products.api.IProduct;
import com.ralletor.bg.core.server.products.base.IProducts;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.base.BSProducts;
import com.ralletor.bg.core.server.products.bs.comps.BSProductsModel;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.products.bs.ui.BSProductListRenderer;
import com.ralletor.bg.core.server.products.bs.ui.BSProductsPLFilterProvider;
import com.ralletor.bg.core.server.products.bs.ui.BSProductsScopeBar;
import com.ralletor.bg.core.server.products.bs.ui.BSProductsSelectionModel;
import com.ralletor.bg.core.server.products.bs.ui.BSProductsTable;
import com.ralletor.bg.core.server.products.bs.ui.filter.BSFilterJob;
import com.ralletor.bg.core.server.products.bs.ui.filter.BSProductFilter;
import com.ralletor.bg.core.server.products.comps.ProductsList;
import com.ralletor.bg.core.server.products.comps.ProductsModel;
import com.ralletor.bg.core.server.products.comps.ProductsTable;
import com.ralletor.bg.core.server.products.thumbs.P_ThumbnailProxy;
import com.ralletor.bg.core.server.products.ui.PopupMouseListener;
import com.ralletor.bg.core.server.ui.general.BG_TDropButton2;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToggleButton;
import com.ralletor.bg.core.server.ui.general.borders.BG_TTableBorder;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilterComboBox;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This dialog allows the user to choose a product
 *
 */
public class AddProductDlg extends BG_TOptionDialog {
  /**
   * Indices into the drop button's action array; they must match the order createViewButtons fills
   * it in (list action at 0, table action at 1).
   */
  private static final int LISTLAYOUT_IDX_THUMBS = 0;
  private static final int LISTLAYOUT_IDX_TABLE = 1;
  /**
   * Action command keys that let the drop button tell its two layout actions apart.
   */
  private static final String ACTION_CMD_LISTLAYOUT_TABLE = "ListLayoutTable";
  private static final String ACTION_CMD_LISTLAYOUT_THUMBS = "ListLayoutThumbs";
  /**
   * Values for setListLayout, also reused as array indices in createViewButtons, so LIST must stay
   * 0 and TABLE 1.
   */
  private static final int PANEL_LAYOUT_LIST = 0;
  private static final int PANEL_LAYOUT_TABLE = 1;
  
  /**
   * Set only by yes(); stays null unless OK or a double-click confirmed a selection.
   */
  private IProduct[] mSelectedProducts;
  /**
   * One model serves both the table and the thumbnail list, and it also listens to product events
   * from iProducts.
   */
  private BSProductsModel iProductsModel;
  /**
   * Shared by table and list, so both views show the same selection.
   */
  private BSProductsSelectionModel iProductsSelectionModel;
  private ProductsList iProductsList;
  private ProductsTable iTable;
  /**
   * Created lazily by getProducts and closed in dispose.
   */
  private IProducts iProducts;
  /**
   * Its viewport is swapped between iTable and iProductsList by setListLayout.
   */
  private JScrollPane iProductsScroll;
  // toolbar buttons
  private BG_TDropButton2 iListLayoutToolBtn;
  // Mac specific OS X segmented buttons
  private BG_TToggleButton iListViewButton;
  /**
   * The two toggles exist only on Mac OS X and iListLayoutToolBtn only elsewhere, so on each
   * platform the other field stays null; setListLayout branches on the same test.
   */
  private BG_TToggleButton iTableViewButton;
  
  /**
   * Owns the predefined filters looked up by ID in getProductFilter; disposed in dispose.
   */
  private BSProductsPLFilterProvider mFilterProvider;
  private PL_TFilterComboBox mFilterComboBox;
  private BG_TSearchField mSearchField;
  private BSProductsScopeBar mScopeBar;
  
  /**
   * Receives the debouncer's settled predicate events and triggers a refilter.
   */
  private FilterChangeHandler mFilterChangeHandler = new FilterChangeHandler();
  
  /**
   * Buffers scope-bar predicate changes and fires its own "predicate" event once the value has
   * settled.
   */
  private BG_TPredicateDebouncer mPredicateDebouncer;

  /**
   * Forwards the raw scope-bar predicate to the debouncer instead of refiltering, so rapid edits
   * cause one refilter rather than many.
   */
  private class PredicateChangeHandler implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent e) {
      mPredicateDebouncer.setPredicate((BG_IPredicate)e.getNewValue());
    }
  }
  
  /**
   * The event value is ignored; updateFilter reads the current predicates from the scope bar and
   * combo box itself.
   */
  private class FilterChangeHandler implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent e) {
      updateFilter();
    }
  }
  
  /**
   * Listener instances are kept in fields so dispose can remove the same objects it added.
   */
  private TableMouseListener iTableMouseListener = new TableMouseListener();
  private ListMouseListener iListMouseListener = new ListMouseListener();
  /**
   * OK is enabled only while at least one row is selected; since the selection model is shared,
   * picking items in the thumbnail view also enables it.
   */
  private ListSelectionListener iListSelectionListener = new ListSelectionListener() {
    public void valueChanged(ListSelectionEvent e) {
      getYesButton().setEnabled(iTable.getSelectedRowCount() > 0);
    }
  };
  /**
   * Hover effect for the non-Mac drop button: border and background are painted only while the
   * mouse is over it.
   */
  private MouseAdapter iListLayoutBtnListener = new MouseAdapter() {
    /*
     * @see java.awt.event.MouseAdapter#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered(MouseEvent e) {
      setBord((BG_TDropButton2)e.getSource(), true);     
    }

    /*
     * @see java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited(MouseEvent e) {
      setBord((BG_TDropButton2)e.getSource(), false);     
    }
    
    // Both border and content area are toggled together so the button looks flat when the mouse
    // leaves.
    private void setBord(BG_TDropButton2 dropBtn, boolean isBord) {
      dropBtn.setBorderPainted(isBord);
      dropBtn.setContentAreaFilled(isBord);
    }
  };

  /**
   * Handed to the thumbnail list so it can load product thumbnails.
   */
  private final P_ThumbnailProxy iThumbnailProxy;
  /**
   * Registers the localization databases that the translate calls in this class rely on.
   */
  private static void initLoc() {
    Loc.addDatabase("bsproducts");
    Loc.addDatabase("msnames");
  }
  
  static {
    // Runs once when the class loads, before any dialog is built and translates its labels.
    initLoc();
  }
  

  /**
   * Create a ProductFilter from a hash table
   * @param aHTable the hash table
   * @return the product filter
   */
  public static ProductFilter hashToProductFilter(Map<String, Object> aHTable) {
    // Passes a null filter, so a new filter ordered by product name is created and returned.
    return hashToProductFilter(aHTable, null);
  }
  
  /**
   * Create a ProductFilter from a hash table
   * @param aHTable the hash table
   * @param aFilter the product filter
   *
   * @return the product filter
   */
  public static ProductFilter hashToProductFilter(Map<String, Object> aHTable, ProductFilter aFilter) {
    // default to named order
    if (aFilter == null) {
      // Only a newly created filter gets the name order; a filter passed in keeps whatever order
      // it already has.
      aFilter = new ProductFilter();
      aFilter.addOrder(ProductFilter.ProductColumn.PRODUCT_NAME.ordinal(), true);
    }
    
    // With no map, the result is just the default or given filter, untouched.
    if (aHTable == null) {
      return aFilter;
    }
    
    // The "BSFilterJob" entry is read as a nested map and applied to the filter by BSFilterJob.
    Map<String, Object> filterHash = (Map<String, Object>)aHTable.get("BSFilterJob");
    BSFilterJob.hashToProductFilter(filterHash, aFilter);

    // The "predicate" entry is compiled to an HQL query string, and the builder collects named
    // parameter values into params.
    BG_IPredicate predicate = (BG_IPredicate) aHTable.get("predicate");
    if (predicate != null) {
      HQL_TParameters params = new HQL_TParameters();
      String query = BSProductFilter.getHqlQueryBuilder().createQuery(predicate, params, new HQL_TQueryContext());
      // When no query comes back, the filter keeps any query and parameters it already had.
      if (query != null) {
        aFilter.setQuery(query);
        // The parameters are copied into a new Hashtable owned by the filter.
        aFilter.setParameters(new Hashtable<String, Object>(params.getParameters()));
        System.out.println(query);
        System.out.println(params.getParameters());
      }
    }

    // The predicate is stored even when it is null or produced no query, so the filter always
    // reflects the map's predicate entry.
    aFilter.setPredicate(predicate);
    
    return aFilter;
  }
  
  /**
   * Creates a <code>AddProductDlg</code> object 
   *
   * @param aParent The window that owns this dialog
   * @param aTitle the title for the add product dialog
   * @param aThumbnail new thumbnail proxy
   */
  public AddProductDlg(Window aParent, String aTitle, P_ThumbnailProxy aThumbnail) {
    // Without a frame context, the filter provider is initialised with null and the scope bar gets
    // no server proxy.
    this(aParent, aTitle, null, aThumbnail);
  }
  
  /**
   * Creates a <code>AddProductDlg</code> object
   *
   * @param aParent The window that owns this dialog
   * @param aTitle the title for the add product dialog
   * @param context Context used to construct the predicate filter
   * @param aThumbnailProxy Proxy used to access the product thumbnail
   */
  public AddProductDlg(Window aParent, String aTitle, PL_IFrameContext context, P_ThumbnailProxy aThumbnailProxy) {
    super(aParent);
    setTitle(aTitle);
    setModal(true);
    // The proxy must be set before init, because initialize passes it to the thumbnail list.
    iThumbnailProxy = aThumbnailProxy;
    init(context);
  }

  /**
   * Gets the selected products links.
   * 
   * @return the selected products links.
   */
  public IProduct[] getSelectedProducts() {
    // Products in the order of the selected row indices at the time yes() ran; null before that.
    return mSelectedProducts;
  }
  
  /**
   * Returns the preferred size of the <code>AddProductDlg</code>
   *
   * @return the preferred size
   */
  public Dimension getPreferredSize() {
    // Width is at least 650 and height is always 600; for example, a content size of 500x400
    // becomes 650x600, and 800x900 becomes 800x600.
    Dimension result = super.getPreferredSize();
    result.width = Math.max(650, result.width);
    result.height = 600;
    return result;

  }
  
  /**
   * Stores the products selected in the table and closes the dialog
   *
   * @see com.ralletor.bg.core.server.ui.general.BG_TOptionDialog#yes()
   */
  public void yes() {
    // Each selected row is mapped to the product held in column 0 of the model's cached row.
    int[] idxs = iTable.getSelectedRows();
    IProduct[] refs = new IProduct[idxs.length];
    BSProductsModel model = (BSProductsModel)iTable.getModel();
    for (int i = 0; i < idxs.length; i++) {
      Object[] row = model.getCacheRow(idxs[i]);
      IProduct product = (IProduct)row[0];
      refs[i] = product;
    }
    mSelectedProducts = refs;

    // The result is stored before the base class closes the dialog, so callers can read it right
    // after the modal call returns.
    super.yes();
  }

  public void dispose() {
    // Each block checks for null and then clears its field, so a second dispose call skips the
    // parts already freed.
    if (mFilterProvider != null) { 
      mFilterProvider.dispose();
      mFilterProvider = null;
    }
    
    if (iTable != null) {
      iTable.removeMouseListener(iTableMouseListener);
      iTable.BGFree();
      iTable = null;
    }
    if (iProductsList != null) {
      iProductsList.removeMouseListener(iListMouseListener);
      iProductsList.BGFree();
      iProductsList = null;
    }
    if (iProducts != null) {
      // Both models are detached from the product source before it is closed.
      iProducts.removeEventListener(iProductsModel);
      iProducts.removeEventListener(iProductsSelectionModel);
      iProducts.close();
      iProducts = null;
    }
    if (iProductsModel != null) {
      iProductsModel.close();
      iProductsModel = null;
    }
    if (iProductsSelectionModel != null) {
      iProductsSelectionModel.removeListSelectionListener(iListSelectionListener);
      iProductsSelectionModel.BGFree();
      iProductsSelectionModel = null;
    }
    
    // The listener fields are cleared only after the components holding them were detached above.
    iTableMouseListener = null;
    iListMouseListener = null;
    iListSelectionListener = null;
    super.dispose();
  }
  
  private void init(PL_IFrameContext context) {
    // initialize must run first: setListLayout below needs the scroll pane, table, list and view
    // buttons it creates.
    initialize(context);

    // "Table view" is hard coded as the default
    setListLayout(PANEL_LAYOUT_TABLE);
    
    getYesButton().setText(Loc.translate("BSProducts.Dialog.Select.Ok"));
    // OK starts disabled; the selection listener enables it once a row is selected.
    getYesButton().setEnabled(false);
    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);
    pack();
    // A null argument centres the dialog on the screen.
    setLocationRelativeTo(null);
    mSearchField.requestFocusInWindow();
    // The scope bar starts hidden, but its current predicate was already read when the initial
    // filter was built.
    mScopeBar.setVisible(false);
  }

  /**
   * Creates the contents of the dialog, lays them out and registers
   * the listeners and key bindings.
   */
  private void initialize(PL_IFrameContext context) {
    JPanel main = new JPanel();
    
    mFilterProvider = new BSProductsPLFilterProvider();
    // The context may be null when the three-argument constructor was used.
    mFilterProvider.init(context);
    
    mFilterComboBox = new PL_TFilterComboBox(mFilterProvider);
    mFilterComboBox.setEmptyValueText(Loc.translate("BSProducts.Dialog.Filters.NoFilter"));
    
    mSearchField = new BG_TSearchField();
    mScopeBar = new BSProductsScopeBar(context == null? null:context.GetProxyProvider().GetElemServerProxy());
    mScopeBar.setSearchField(mSearchField);
    mScopeBar.setFilterProvider(mFilterProvider);
    //mPredicateDebouncer sends a property change event once the predicate has settled
    mPredicateDebouncer = new BG_TPredicateDebouncer();
    // Only "predicate" events from the debouncer trigger updateFilter.
    mPredicateDebouncer.addPropertyChangeListener("predicate", mFilterChangeHandler); 
 
    //selection of the filter stored in the system properties
    try {
      PL_TFilter filter = null;
      // Restores the filter chosen in an earlier dialog; the literal string "null" is the marker
      // ProductFilterHandler writes for no filter.
      String sSelectedFilterId = System.getProperty("pilot.productfilter");
      if ("null".equals(sSelectedFilterId))
        sSelectedFilterId = null;
      mFilterComboBox.setSelectedFilterID(sSelectedFilterId);
    } catch (Exception e) {
      // Any failure while restoring is printed and the dialog carries on with the combo box's
      // current state.
      e.printStackTrace();
    }
    
    // register listeners on product list
    ProductFilter filter = getProductFilter();
    // The initial filter is built directly here, because the change listeners that normally call
    // updateFilter are registered only further down.
    iProductsModel = new BSProductsModel(getProducts(), filter);
    iProductsSelectionModel = new BSProductsSelectionModel(iProductsModel);
    iTable = new BSProductsTable(iProductsModel);
    iTable.selectColumnHeader(iProductsModel.getSortedColumn());
    iTable.setSelectionModel(iProductsSelectionModel);
    iTable.addMouseListener(iTableMouseListener);
    // Attached through the table's selection model, which is the shared one set on the line
    // before.
    iTable.getSelectionModel().addListSelectionListener(iListSelectionListener);
    // Both models listen to product events; dispose removes them again before closing the source.
    getProducts().addEventListener(iProductsModel);
    getProducts().addEventListener(iProductsSelectionModel);
    iProductsList = new AddProductsList(iProductsModel, iThumbnailProxy);
    iProductsList.setSelectionModel(iProductsSelectionModel);
    iProductsList.setCellRenderer(new BSProductListRenderer());
    iProductsList.addMouseListener(iListMouseListener);
    
    // insert list/table
    iProductsScroll = new JScrollPane();
    
    // The top row holds the filter combo, the view buttons and the search field, with glue pushing
    // the search field to the right edge.
    JPanel filterPanel = new BG_TParameterBox();
    filterPanel.add(mFilterComboBox);
    filterPanel.add(createViewButtons());
    filterPanel.add(Box.createHorizontalGlue());
    filterPanel.add(mSearchField);
    
    JPanel tableControlPanel = new JPanel();
    tableControlPanel.setLayout(new BorderLayout());
    tableControlPanel.add(mScopeBar, BorderLayout.NORTH);
    tableControlPanel.add(iProductsScroll, BorderLayout.CENTER);
    
    // A 7-pixel vertical gap separates the filter row from the table area.
    main.setLayout(new BorderLayout(0, 7));
    main.add(filterPanel, BorderLayout.NORTH);
    main.add(tableControlPanel, BorderLayout.CENTER);
    
    // On Mac OS X, a one-pixel top and bottom line frames the table area, the scroll pane loses
    // its own border, and the content insets keep only their bottom value plus a top inset of 7.
    if (BG_TSystem.MAC_OS_X) {
      Insets contentInsets = getContentInsets();
      tableControlPanel.setBorder(new MatteBorder(1, 0, 1, 0, BG_TTableBorder.COLOR));
      iProductsScroll.setBorder(BorderFactory.createEmptyBorder());
      filterPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
      setContentInsets(new Insets(7, 0, contentInsets.bottom, 0));
    } else {
      // Elsewhere, the left and right insets of the scope bar header and predicate rows are zeroed
      // so they line up with the table edges.
      mScopeBar.setBorder(new EmptyBorder(0, 0, 0, 0));
      Insets insets = mScopeBar.getHeaderInsets();
      if (insets != null) { // header
        insets.left = 0;
        insets.right = 0;
        mScopeBar.setHeaderInsets(insets);
      }
      BG_TPredicateEditor predicateEditor = mScopeBar.getPredicateEditor();
      if (predicateEditor != null) { // D/F list
        insets = predicateEditor.getRowInsets();
        if (insets != null) {
          insets.left = 0;
          insets.right = 0;
          predicateEditor.setRowInsets(insets);
        }
      }
    }
    
    setContent(main);
    
    // Registered after setSelectedFilterID ran, so restoring the saved filter neither refilters
    // nor rewrites the property.
    mFilterComboBox.addPropertyChangeListener("selectedFilterID",
        new ProductFilterHandler());
    mScopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler()); //$NON-NLS-1$
    
    // Menu shortcut plus F opens find; with Alt added it opens search. The masks use distinct
    // bits, so adding them equals OR-ing them (Ctrl+F and Ctrl+Alt+F on Windows).
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "find");     //$NON-NLS-1$
    getRootPane().getActionMap().put("find", mScopeBar.getFindAction()); //$NON-NLS-1$
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.ALT_MASK), "search"); //$NON-NLS-1$
    getRootPane().getActionMap().put("search", mScopeBar.getSearchAction()); //$NON-NLS-1$
  }

  /**
   * Sets the list layout of the multiple products list
   *
   * @param aState either PANEL_LAYOUT_TABLE or PANEL_LAYOUT_LIST
   */
  private void setListLayout(int aState) {
    // Any value other than PANEL_LAYOUT_TABLE shows the thumbnail list.
    if(aState == PANEL_LAYOUT_TABLE) {
      iProductsScroll.setViewportView(iTable);
      iTable.visibleSelection();
      // Updates the platform's view control to match, so the button state follows the view even
      // when the layout is set from code.
      if (BG_TSystem.MAC_OS_X) {
        iTableViewButton.setSelected(true);
      } else {
        iListLayoutToolBtn.setSelectedIndex(LISTLAYOUT_IDX_TABLE);
      }
    } else {
      iProductsScroll.setViewportView(iProductsList);
      iProductsList.visibleSelection();
      if (BG_TSystem.MAC_OS_X) {
        iListViewButton.setSelected(true);
      } else {
        iListLayoutToolBtn.setSelectedIndex(LISTLAYOUT_IDX_THUMBS);
      }
    }
  }

  
  /**
   * Creates the buttons to switch between the list and the table layout
   * 
   * @return the component holding the buttons
   */
  private Component createViewButtons() {
    // On Mac OS X, two segmented toggles in a ButtonGroup allow only one view to be selected at a
    // time; the table is the first segment.
    if (BG_TSystem.MAC_OS_X) {
      iTableViewButton = new BG_TToggleButton(new LayoutTableAction());
      iTableViewButton.setText(null);
      iTableViewButton.putClientProperty("JButton.buttonType", "segmented");
      iTableViewButton.putClientProperty("JButton.segmentPosition", "first");
      iListViewButton = new BG_TToggleButton(new LayoutListAction());
      iListViewButton.setText(null);
      iListViewButton.putClientProperty("JButton.buttonType", "segmented");
      iListViewButton.putClientProperty("JButton.segmentPosition", "last");
      ButtonGroup group = new ButtonGroup();
      group.add(iListViewButton);
      group.add(iTableViewButton);
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
      panel.add(iTableViewButton);
      panel.add(iListViewButton);
      return panel;
    } else {
      // Elsewhere, a single drop button offers both actions, stored at the PANEL_LAYOUT indices
      // that LISTLAYOUT_IDX_* later select by.
      Action[] actions = new Action[2];
      actions[PANEL_LAYOUT_LIST] = new LayoutListAction();
      actions[PANEL_LAYOUT_TABLE] = new LayoutTableAction();
      // The initial icon comes from the list action; setListLayout then selects the matching
      // entry.
      iListLayoutToolBtn = new BG_TDropButton2((BG_TImageIcon)actions[PANEL_LAYOUT_LIST].getValue(Action.SMALL_ICON), null);
      iListLayoutToolBtn.SetActions(actions);
      // only show borders/background when mouse is over
      iListLayoutToolBtn.setBorderPainted(false);
      iListLayoutToolBtn.setContentAreaFilled(false);
      iListLayoutToolBtn.setFocusPainted(false);
      iListLayoutToolBtn.addMouseListener(iListLayoutBtnListener);
      return iListLayoutToolBtn;
    }
  }

  
  /**
   * Gets the Products object. Creates one if necessary.
   *
   * @return the Products object
   */
  private IProducts getProducts() {
    // Created on first use; if construction throws, the error is logged, null is returned and the
    // next call tries again.
    if (iProducts == null) {
      try {
        iProducts = new BSProducts();
      } catch (Exception aException) {
        ProductLog.error(aException);
      }
    }
    return iProducts;
  }

  /**
   * Gets a product filter
   *
   * @return the filter
   */
  private ProductFilter getProductFilter() {
    // A fresh filter sorted by product name is built on every call, so nothing carries over from
    // earlier filters.
    ProductFilter filter = new ProductFilter();
    filter.setJobLocal(false);
    filter.addOrder(ProductFilter.ProductColumn.PRODUCT_NAME.ordinal(), true);
    
    // create unified predicate
    ArrayList<BG_IPredicate> predicateList = new ArrayList<BG_IPredicate>();
    
    // predicate from d/f
    BG_IPredicate predicate = mScopeBar.getPredicate();
    if (predicate != null) {
      predicateList.add(predicate);
    }

    // predicate from pre-def filter
    String filterID = mFilterComboBox.getSelectedFilterID();
    if (filterID != null) {
      // An ID the provider does not know is skipped, so no predefined predicate is added.
      PL_TFilter preDefFilterModel = mFilterProvider.getFilters().get(filterID);
      if (preDefFilterModel != null) {
        predicate = (BG_TCompoundPredicate) preDefFilterModel.getPredicate();
        predicateList.add(predicate);
      }
    }

    // With no predicates, the filter keeps only its name order. Otherwise they are ANDed, e.g.
    // scope predicate P and predefined F give AND(P, F), and P alone gives AND(P).
    if (!predicateList.isEmpty()) {
      // AND all the predicates together
      BG_IPredicate[] predicateArray = new BG_IPredicate[predicateList.size()];
      predicateList.toArray(predicateArray);
      predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, predicateArray);

      Map<String, Object> filterMap = new Hashtable<String, Object>();
      filterMap.put("predicate", predicate);
      // Fills in the HQL query, parameters and predicate on this same filter through the map form.
      AddProductDlg.hashToProductFilter(filterMap, filter);
    }

    return filter;
  }

  /**
   * Updates the filter of the products table
   */
  private void updateFilter() {
    // The model receives a completely new filter, so both the table and the list show the new
    // result.
    ProductFilter filter = getProductFilter();
    
    ((ProductsModel) iTable.getModel()).setFilter(filter);
  }

  
  /**
   * Custom ProductsList
   * 
   */
  private static class AddProductsList extends ProductsList {
    /**
     * Constructor for AddProductsList.
     * @param aModel Model of products
     * @param aThumbnailProxy
     */
    public AddProductsList(ListModel aModel, P_ThumbnailProxy aThumbnailProxy) {
      // Differs from ProductsList only in how thumbnail changes are repainted.
      super(aModel, aThumbnailProxy);
    }

    /**
     * Notification from aThumbnail model - a thumbnail has changed
     *
     * @param aPartURL the url of a part that has had its thumbnail changed
     */
    protected void thumbnailChanged(BG_TURL aPartURL) {
      // A hidden list skips the repaint work entirely.
      if (!isVisible()) {
        return;
      }
      // Only visible cells are checked. The first index is clamped to 0 because it can be -1; in
      // that case the last is -1 as well and the loop does not run.
      int visFirst = getFirstVisibleIndex();
      int visLast = getLastVisibleIndex();
      ListModel model = getModel();
      int firstIndex = Math.max(visFirst, 0);

      for (int i = firstIndex; i <= visLast; i++) {
        // Model elements are expected to be Product instances; empty slots are skipped.
        Product product = (Product) model.getElementAt(i);
        if (product == null) {
          continue;
        }
        BG_TURL partURL = null;
        Collection<ProductPart> aProductParts = product.getParts();
        if (aProductParts.size() > 0) {
          // get first product part
          Iterator<ProductPart> pp = aProductParts.iterator();
          // Only the first part in iteration order is compared; the first visible matching cell is
          // repainted and the search stops there.
          ProductPart part = pp.next();
          // get URL
          partURL = part.getPart().getURL();
        }
        // check if parts	has same URL
        if (partURL != null && partURL.equals(aPartURL)) {
          // get bounds of the cell to repaint
          repaint(getCellBounds(i, i));
          // aThumbnail has changed so exit
          break;
        }
      }
    }
  }
  
  /**
   * Mouse listener of the table
   * 
   */
  private class TableMouseListener extends PopupMouseListener.TableListener {
    public void mouseClicked(MouseEvent aEvent) {
      // The base listener runs first for its own click handling; then a double left-click confirms
      // only when exactly one row is selected.
      super.mouseClicked(aEvent);
      int button = aEvent.getButton();
      int clicks = aEvent.getClickCount();
      if (button != MouseEvent.BUTTON1) {
        return;
      }
      if (clicks == 2) {
        int rowCount = iTable.getSelectedRowCount();
        if (rowCount == 1) {
          yes();
        }
      }
    }
  }
  
  /**
   * Mouse listener of the multiple products list
   * 
   */
  private class ListMouseListener extends PopupMouseListener.ListListener {
    public void mouseClicked(MouseEvent aEvent) {
      // nrOfClicks holds 1 and serves as the required selection count: a double left-click
      // confirms only when exactly one item is selected.
      int nrOfClicks = 1;
      super.mouseClicked(aEvent);
      int button = aEvent.getButton();
      int clicks = aEvent.getClickCount();
      if (button != MouseEvent.BUTTON1) {
        return;
      }
      if (clicks == 2) {
        int indices[] = iProductsList.getSelectedIndices();
        if (indices.length == nrOfClicks) {
          yes();
        }
        return;
      }
    }
  }

  
  /**
   * Action to set the layout to table
   */
  private class LayoutTableAction extends AbstractAction {
    /**
     * Creates a <code>LayoutTableAction</code>
     */
    public LayoutTableAction() {
      // Name and icon show in the view controls; the command key identifies this entry inside the
      // drop button.
      putValue(Action.NAME, Loc.translate("Products.Operation.ListLayout.Table"));
      putValue(Action.SMALL_ICON, new BG_TImageIcon("list_view_template"));
      // for use as a BG_TDropButton2 element (to identify the action)
      putValue(Action.ACTION_COMMAND_KEY, ACTION_CMD_LISTLAYOUT_TABLE);
    }

    /**
     * Performs the action when this action is invoked.
     *
     * @param aEvent the ActionEvent
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent aEvent) {
      // Shows the table and syncs the view controls.
      setListLayout(PANEL_LAYOUT_TABLE);
    }
  }
  
  
  /**
   * Action to set the layout to list
   */
  private class LayoutListAction extends AbstractAction {
    /**
     * Creates a <code>LayoutListAction</code>
     */
    public LayoutListAction() {
      // Name and icon show in the view controls; the command key identifies this entry inside the
      // drop button.
      putValue(Action.NAME, Loc.translate("Products.Operation.ListLayout.Thumbs"));
      putValue(Action.SMALL_ICON, new BG_TImageIcon("icon_view_template"));

      // for use as a BG_TDropButton2 element (to identify the action)
      putValue(Action.ACTION_COMMAND_KEY, ACTION_CMD_LISTLAYOUT_THUMBS);
    }

    /**
     * Performs the action when this action is invoked.
     *
     * @param aEvent the ActionEvent
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent aEvent) {
      // Shows the thumbnail list and syncs the view controls.
      setListLayout(PANEL_LAYOUT_LIST);
    }
  }

  /**
   * Refresh preview on filter selection changes
   */
  private class ProductFilterHandler implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent aEvent) {
      // The new ID is saved after refiltering; updateFilter reads the combo's current value
      // itself.
      String selectedFilterId = (String) aEvent.getNewValue();
      updateFilter();
      if (selectedFilterId != null) {
        // The ID is kept in a JVM system property, so a later dialog in the same process reopens
        // with it. A cleared selection is stored as the string "null", which initialize turns back
        // into null.
        System.setProperty("pilot.productfilter", selectedFilterId);
      } else {
        System.setProperty("pilot.productfilter", "null");
      }
    }
  }
}
