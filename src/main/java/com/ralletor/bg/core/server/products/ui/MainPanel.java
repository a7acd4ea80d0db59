package com.ralletor.bg.core.server.products.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.api.IProduct;
import com.ralletor.bg.core.server.products.api.IProductPart;
import com.ralletor.bg.core.server.products.base.IProducts;
import com.ralletor.bg.core.server.products.base.ProductConfig;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.comps.ProductPartsList;
import com.ralletor.bg.core.server.products.comps.ProductPartsModel;
import com.ralletor.bg.core.server.products.comps.ProductPartsSelectionModel;
import com.ralletor.bg.core.server.products.comps.ProductsList;
import com.ralletor.bg.core.server.products.comps.ProductsModel;
import com.ralletor.bg.core.server.products.comps.ProductsQueryEvent;
import com.ralletor.bg.core.server.products.comps.ProductsQueryListener;
import com.ralletor.bg.core.server.products.comps.ProductsSelectionModel;
import com.ralletor.bg.core.server.products.comps.ProductsTable;
import com.ralletor.bg.core.server.products.thumbs.P_ThumbnailProxy;
import com.ralletor.bg.core.server.products.ui.operations.PartsPanelPin;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFavorites;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Abstract class for product manager application.
 */
public abstract class MainPanel extends JPanel implements BG_IFreeable
{
    // Preference key and values of the products layout.
    public static final String PANEL_LAYOUT = "PanelLayout";

    /**
     * Value stored under PANEL_LAYOUT for the thumbnail list layout.
     */
    public static final int PANEL_LAYOUT_LIST = 0;

    /**
     * Value stored under PANEL_LAYOUT for the table layout.
     */
    public static final int PANEL_LAYOUT_TABLE = 1;

    /**
     * Preference key for the parts panel mode 0, 1 or 2.
     */
    public static final String PARTPANEL_VISIBLE = "PartPanelVisible";

    /**
     * BG synchronization.
     */
    protected final Integer iSynchroVar = 0;

    // ----- products list representation
    // Products data representation object.
    private ProductsList<IProduct> iProductsList;

    // Products table and data representation.
    private ProductsTable iProductsTable;

    // Products model representation.
    private ProductsModel iProductsModel;

    // Products model selection.
    private ProductsSelectionModel iProductsSelectionModel;

    // Scroll pane to contain products component (list or table).
    private JScrollPane iProductsScroll;

    // ----- product parts list representation
    // Product parts data representation object.
    private ProductPartsList<IProductPart> iProductPartsList;

    // Product parts table and data representation.
    private ProductsTable iProductPartsTable;

    // Products' parts data model.
    private ProductPartsModel iProductPartsModel;

    // Product parts model selection.
    private ProductPartsSelectionModel iProductPartsSelectionModel;

    // Scroll pane to contain product part component (list or table).
    private JScrollPane iProductPartsScroll;

    // Split pane to contain products object.
    protected BG_TSplitPane iProductsPartsSplit;
    
    // Favorites list.
    private TGFS_TFavorites iFavorites;

    // Frame context to application.
    protected PL_IFrameContext iFrameContext;

    protected JPanel iFavoritesPanel;

    // Defines operation logic.
    protected OperationManager iOperations;

    private IProducts iProducts;

    // store preferred data (1st panel or 2nd panel location)
    private static final String DIVIDER_PRODUCTS_PARTS = "DividerProductsParts";

    /**
     * Divider location in pixels used when no preference is stored.
     */
    private static final int DIVIDER_PRODUCTS_PARTS_DEFAULT = 200;

    private static final String PRODUCTS_TABLE_SETTINGS = "ProductsTableSettings";

    private static final String PRODUCT_PARTS_TABLE_SETTINGS = "ProductPartsTableSettings";

    private static final String PRODUCTS_LIST_SETTINGS = "ProductsListSettings";

    private static final String PRODUCTS_FAVORITES_SETTINGS = "ProductsFavoritesSettings";

    // 0 == never visible, 1 == only visible when more than one part available,
    // 2 == always visible (pinned)
    private int iPartsPanelVisible = 1;

    private Frame iFrame;

    // Model change listener.
    private ModelChangeListener iModelChangeListener;

    // Product selection listener.
    private ProductSelectionListener iProductSelectionListener;

    /**
     * Thumbnails factory.
     */
    protected P_ThumbnailProxy iThumbnailFactory;
    
    /**
     * Status message. Must not be <code>null</code>.
     */
    private String mStatusMessage = "";

    /**
     * Creates a new panel for showing and working on products.
     * 
     * @param aFrameContext
     *            frame context assigned to application.
     */
    public MainPanel(final PL_IFrameContext aFrameContext)
    {
        setLayout(new BorderLayout());

        // Assign frame context object for further use.
        iFrameContext = aFrameContext;

        // Runs from the constructor, so the overridable create methods called from here execute
        // before any subclass constructor body or field initializer.
        initialize();
    }

    /**
     * Creates and initializes GUI elements, listeners and data models.
     */
    private void initialize()
    {
        // local panel.
        JPanel productMain = new JPanel(new BorderLayout());

        final JPanel panelProducts = createProductsPanel();
        final JPanel panelProductPart = createProductPartPanel();

        // Only platforms other than Mac OS X and the Windows 7 look and feel use the overridable
        // createSplitPane(). The others get a horizontal split with a zero-width divider.
        if (!BG_TSystem.MAC_OS_X && !BG_TSystem.useWindows7LookAndFeel())
        {
            // Create products parts categories split pane.
            iProductsPartsSplit = createSplitPane();
        }
        else
        {
            iProductsPartsSplit = new BG_TSplitPane();
            // Horizontal split: products on the left, parts on the right. In the vertical split
            // from createSplitPane the left component is shown on top.
            iProductsPartsSplit.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
            iProductsPartsSplit.setContinuousLayout(true);
            iProductsPartsSplit.setPreserveDividerLocation(true);
            iProductsPartsSplit.setUI(new BG_TZeroWidthSplitPaneUI());
            iProductsPartsSplit.setBorder(BorderFactory.createEmptyBorder());
        }
        // set left component in split pane.
        iProductsPartsSplit.setLeftComponent(panelProducts);
        iProductsPartsSplit.setRightComponent(panelProductPart);
        // Initial preferred divider location of 200 pixels, until stored user preferences replace
        // it.
        iProductsPartsSplit.setPreferredDividerLocation(DIVIDER_PRODUCTS_PARTS_DEFAULT);

        // add products and parts panel to main panel.
        productMain.add(iProductsPartsSplit, BorderLayout.CENTER);

        // add favorites panel to main panel.
        iFavoritesPanel = createFavoritesPanel();
        productMain.add(iFavoritesPanel, BorderLayout.EAST);

        add(productMain, BorderLayout.CENTER);
    }

    /**
     * Creates a split pane to contain products.
     * 
     * @return split pane
     */
    protected BG_TSplitPane createSplitPane()
    {
        final BG_TSplitPane rResult = new BG_TSplitPane();
        rResult.setOrientation(JSplitPane.VERTICAL_SPLIT);
        rResult.setContinuousLayout(true);
        rResult.setPreserveDividerLocation(true);

        if (BG_TSystem.MAC_OS_X)
        {
            rResult.setUI(new BG_TGradientSplitPaneUI());
            rResult.setBorder(BorderFactory.createEmptyBorder());
        }
        else if (BG_TSystem.useWindows7LookAndFeel())
        {
            rResult.setUI(new BG_TZeroWidthSplitPaneUI());
            rResult.setBorder(BorderFactory.createEmptyBorder());
        }
        else
        {
            rResult.setBorder(null);
        }
        return rResult;
    }

    /**
     * Gets thumbnails factory.
     * 
     * @return the factory.
     */
    public P_ThumbnailProxy getThumbnailFactory()
    {
        if (iThumbnailFactory == null)
        {
            // Lazily falls back to the default proxy. A subclass may assign iThumbnailFactory
            // before the first call.
            iThumbnailFactory = new DefaultThumbnailProxy();
        }
        return iThumbnailFactory;
    }

    /**
     * Creates products data representation object.
     * 
     * @return products object.
     */
    protected abstract IProducts createProducts();

    /**
     * Creates object manager.
     * 
     * @return object manager.
     */
    protected abstract OperationManager initOperations();

    /**
     * Stops and frees object manager.
     */
    protected abstract void destroyOperations();

    /**
     * Gets once created and reused operation object manager.
     * 
     * @return operation object manager.
     */
    public OperationManager getOperations()
    {
        if (iOperations == null)
        {
            // Double-checked lazy creation that locks on the products object. Every component
            // getter uses this same lock. Java monitors are reentrant, so the nested getters
            // called while it is held, such as getOperations inside getProductsSelectionModel, do
            // not deadlock.
            synchronized (getProducts())
            {
                if (iOperations == null)
                {
                    // The parent panel is set before the manager is registered for product events.
                    iOperations = initOperations();
                    iOperations.setParentPanel(this);
                    // register operation manager as product listener.
                    this.getProducts().addEventListener(iOperations);
                }
            }
        }
        return iOperations;
    }

    /**
     * Gets model change event listener.
     * 
     * @return model change event listener.
     */
    protected ModelChangeListener getModelChangeListener()
    {
        if (iModelChangeListener == null)
        {
            iModelChangeListener = new ModelChangeListener();
        }
        return iModelChangeListener;
    }

    /**
     * Creates a products selection listener.
     * 
     * @return listener
     */
    protected ProductSelectionListener createProductSelectionListener()
    {
        return new ProductSelectionListener();
    }

    /**
     * Gets products selection listener. Instantiates the listener if not yet
     * done.
     * 
     * @return products selection listener.
     */
    protected ProductSelectionListener getProductSelectionListener()
    {
        if (iProductSelectionListener == null)
        {
            iProductSelectionListener = createProductSelectionListener();
        }
        return iProductSelectionListener;
    }

    /**
     * Creates products data model.
     * 
     * @return data model.
     */
    protected abstract ProductsModel createProductsModel();

    /**
     * Stops and frees products' data model.
     */
    protected abstract void destroyProductsModel();

    /**
     * Gets products' data model.
     * 
     * @return products data model.
     */
    protected ProductsModel getProductsModel()
    {
        if (iProductsModel == null)
        {
            synchronized (getProducts())
            {
                if (iProductsModel == null)
                {
                    // The model drives selection checks, the status message and the placeholder
                    // text. It is also registered with the products object to receive product
                    // events.
                    iProductsModel = createProductsModel();
                    iProductsModel.addListDataListener(getModelChangeListener());
                    iProductsModel.addTableModelListener(new ProductsTableModelHandler());
                    iProductsModel.addProductsQueryListener(new ProductsQueryHandler());
                    // products model works also as a product list event
                    // handler.
                    getProducts().addEventListener(iProductsModel);
                }
            }
        }
        return iProductsModel;
    }

    /**
     * Creates products model selection object.
     * 
     * @return products selection model.
     */
    protected abstract ProductsSelectionModel createProductsSelectionModel();

    /**
     * Gets products model selection object.
     * 
     * @return products model selection object.
     */
    protected ProductsSelectionModel getProductsSelectionModel()
    {
        if (iProductsSelectionModel == null)
        {
            synchronized (getProducts())
            {
                if (iProductsSelectionModel == null)
                {
                    // The operations manager and the parts visibility listener both follow product
                    // selection changes.
                    iProductsSelectionModel = createProductsSelectionModel();
                    iProductsSelectionModel.addListSelectionListener(getOperations());
                    iProductsSelectionModel.addListSelectionListener(getProductSelectionListener());
                    getProducts().addEventListener(iProductsSelectionModel);
                }
            }
        }
        return iProductsSelectionModel;
    }

    /**
     * Creates products' list.
     * 
     * @return products' list
     */
    protected ProductsList<IProduct> createProductsList()
    {
        // The list and the table are built on the same products model returned by
        // getProductsModel.
        return new ProductsList<>(getProductsModel(), getThumbnailFactory());
    }
    
    /**
     * Stops and frees products' list.
     * <p>
     * Override.
     * 
     * @see ProductsList
     * @see BG_IFreeable
     */
    protected void destroyProductsList()
    {
        if (iProductsList != null)
        {
            iProductsList.BGFree();
        }
    }

    protected ProductsList<IProduct> getProductsList()
    {
        if (iProductsList == null)
        {
            synchronized (getProducts())
            {
                if (iProductsList == null)
                {
                    iProductsList = createProductsList();
                    // The list and the table share one selection model, so a selection survives
                    // switching between thumbnail and table layout.
                    iProductsList.setSelectionModel(getProductsSelectionModel());
                    iProductsList.addFocusListener(getOperations());
                    iProductsList.addMouseListener(new PopupMouseListener.ListListener());
                }
            }
        }
        return iProductsList;
    }

    /**
     * Creates products table.
     * 
     * @return products table object.
     */
    protected ProductsTable createProductsTable()
    {
        return new ProductsTable(getProductsModel());
    }

    protected ProductsTable getProductsTable()
    {
        if (iProductsTable == null)
        {
            synchronized (getProducts())
            {
                if (iProductsTable == null)
                {
                    iProductsTable = createProductsTable();
                    // Uses the same selection model instance as the products list.
                    iProductsTable.setSelectionModel(getProductsSelectionModel());
                    iProductsTable.addFocusListener(getOperations());
                    iProductsTable.addMouseListener(new PopupMouseListener.TableListener());
                    // The status handler is added to the table's selection model, which is the
                    // shared products selection model.
                    iProductsTable.getSelectionModel().addListSelectionListener(new ProductsListSelectionHandler());
                }
            }
        }
        return iProductsTable;
    }

    /**
     * Creates products parts data model.
     * 
     * @return products parts data model.
     */
    protected abstract ProductPartsModel createProductPartsModel();

    /**
     * Gets products parts data model.
     * 
     * @return products parts data model.
     */
    protected ProductPartsModel getProductPartsModel()
    {
        if (iProductPartsModel == null)
        {
            synchronized (getProducts())
            {
                if (iProductPartsModel == null)
                {
                    iProductPartsModel = createProductPartsModel();
                    iProductPartsModel.addListDataListener(getModelChangeListener());
                }
            }
        }
        return iProductPartsModel;
    }

    /**
     * Creates product parts model selection.
     * 
     * @return product parts model selection.
     */
    protected abstract ProductPartsSelectionModel createProductPartsSelectionModel();

    /**
     * Gets product part model selection.
     * 
     * @return product part model selection.
     */
    protected ProductPartsSelectionModel getProductPartsSelectionModel()
    {
        if (iProductPartsSelectionModel == null)
        {
            synchronized (getProducts())
            {
                if (iProductPartsSelectionModel == null)
                {
                    // Part selection changes go only to the operations manager; the parts panel
                    // visibility is not recomputed here.
                    iProductPartsSelectionModel = createProductPartsSelectionModel();
                    iProductPartsSelectionModel.addListSelectionListener(getOperations());
                    // register the selection model as products event listener.
                    getProducts().addEventListener(iProductPartsSelectionModel);
                }
            }
        }
        return iProductPartsSelectionModel;
    }

    /**
     * Creates product parts list.
     * 
     * @return product parts list component.
     */
    protected ProductPartsList<IProductPart> createProductPartsList()
    {
        return new ProductPartsList<>(getProductPartsModel(), getThumbnailFactory());
    }
    
    /**
     * Stops and frees product parts list.
     * <p>
     * Override.
     * 
     * @see ProductPartsList
     * @see BG_IFreeable
     */
    protected void destroyProductsPartsList()
    {
        if (iProductPartsList != null)
        {
            iProductPartsList.BGFree();
        }
    }

    /**
     * Gets product parts list and instantiates list component if required.
     * 
     * @return product parts list component.
     */
    protected ProductPartsList<IProductPart> getProductPartsList()
    {
        if (iProductPartsList == null)
        {
            synchronized (getProducts())
            {
                if (iProductPartsList == null)
                {
                    iProductPartsList = createProductPartsList();
                    iProductPartsList.setSelectionModel(getProductPartsSelectionModel());
                    iProductPartsList.addFocusListener(getOperations());
                    iProductPartsList.addMouseListener(new PopupMouseListener.ListListener());
                }
            }
        }
        return iProductPartsList;
    }

    /**
     * Creates product parts table.
     * 
     * @return product parts table object.
     */
    protected ProductsTable createProductPartsTable()
    {
        return new ProductsTable(getProductPartsModel());
    }

    /**
     * Gets product parts table object and does all required initializations.
     * 
     * @return initialized product parts table object.
     */
    protected ProductsTable getProductPartsTable()
    {
        if (iProductPartsTable == null)
        {
            synchronized (getProducts())
            {
                if (iProductPartsTable == null)
                {
                    iProductPartsTable = createProductPartsTable();
                    iProductPartsTable.setSelectionModel(getProductPartsSelectionModel());
                    iProductPartsTable.addFocusListener(getOperations());
                    iProductPartsTable.addMouseListener(new PopupMouseListener.TableListener());
                }
            }
        }
        return iProductPartsTable;
    }

    /**
     * Gets favorites list.
     * 
     * @return favorites list.
     */
    protected TGFS_TFavorites getFavorites()
    {
        if (iFavorites == null)
        {
            iFavorites = new TGFS_TFavorites(TGFS_TTicketFilterModel.GetInstance(), iFrameContext.GetProxyProvider());
        }
        return iFavorites;
    }

    /**
     * Gets lazy instantiated products object.
     * 
     * @return products object.
     */
    public IProducts getProducts()
    {
        if (iProducts == null)
        {
            // Locks on the panel itself, not on the products object. The component getters can
            // only take their lock after this method has returned a products instance.
            synchronized (this)
            {
                if (iProducts == null)
                {
                    iProducts = createProducts();
                }
            }
        }
        return iProducts;
    }

    /**
     * Creates product overview panel in which products can be shown as thumbnail or in a table.
     * 
     * @return product panel.
     */
    protected JPanel createProductsPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        // create scrollpane to contain products.
        iProductsScroll = new BG_TScrollPane();
        iProductsScroll.setBorder(BorderFactory.createEmptyBorder());
        // The vertical scroll bar is always shown, so the viewport width stays the same when rows
        // are added or removed.
        iProductsScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;

        panel.add(iProductsScroll, gridBagConstraints);

        return panel;
    }

    /**
     * Favorites panel. 
     * 
     * @return favorites panel.
     */
    protected JPanel createFavoritesPanel()
    {
        JPanel favoritesPanel = new JPanel(new GridBagLayout());
        
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        
        JPanel f = getFavorites().GetFavPanel();
        
        if (BG_TSystem.WINDOWS)
        {
            f.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.LEFT));
        }
        
        favoritesPanel.add(f, gridBagConstraints);

        Dimension sizeFav = f.getPreferredSize();
        // The minimum width is the favorites panel's preferred width plus 4 pixels, e.g. 180
        // becomes 184.
        sizeFav.width += 4;
        favoritesPanel.setMinimumSize(sizeFav);
        
        return favoritesPanel;
    }
    
    /**
     * Creates panel to contain products' parts representation.
     * 
     * @return product part panel.
     */
    protected JPanel createProductParts()
    {
        JPanel productParts = new JPanel();
        productParts.setLayout(new BorderLayout());
        // The parts view starts as the thumbnail list; setListLayout() swaps it to the table when
        // that layout is active.
        iProductPartsScroll = new JScrollPane(getProductPartsList());
        
        if (BG_TSystem.MAC_OS_X)
        {
            iProductPartsScroll.setBorder(BorderFactory.createEmptyBorder());
        }
        else if (BG_TSystem.useWindows7LookAndFeel())
        {
            iProductPartsScroll.setBorder(BorderFactory.createEmptyBorder());
        }
        
        productParts.add(iProductPartsScroll, BorderLayout.CENTER);

        return productParts;
    }
    
    /**
     * Creates and returns product parts buttons.
     * 
     * @return product parts buttons.
     */
    protected JPanel createProductPartsButtons()
    {
        final JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.setOpaque(false);

        final JButton closeButton = new JButton();
        closeButton.setAction(getOperations().getOperation("ProductPartPanelClose"));
        // The text is cleared after setAction, because setAction copies the action's name into the
        // button text. The button therefore shows only the action's icon.
        closeButton.setText(null);
        closeButton.setMargin(new Insets(0, 0, 0, 0));
        closeButton.setBorder(null);
        closeButton.setContentAreaFilled(false);
        closeButton.setFocusable(false);
        closeButton.setFocusPainted(false);
        buttons.add(closeButton);

        return buttons;
    }
    
    /**
     * Creates products' parts panel.
     * 
     * @return products' parts panel.
     */
    protected JPanel createProductPartPanel()
    {
        // create product parts right panel.
        JPanel productPart = new JPanel();

        // create label regarding product parts representation.
        if (BG_TSystem.MAC_OS_X)
        {
            productPart.setLayout(new BorderLayout());
            productPart.add(createProductParts(), BorderLayout.CENTER);
        }
        else if (BG_TSystem.useWindows7LookAndFeel())
        {
            productPart.setLayout(new BorderLayout());
            
            final JLabel titleLabel = new JLabel();
            titleLabel.setText(Loc.translate("ProductParts.Gallery"));
            
            final JPanel titlePanel = new JPanel();
            titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
            titlePanel.setBorder(BG_TTheme.createTitleBorder());
            titlePanel.add(Box.createHorizontalStrut(5));
            titlePanel.add(titleLabel);
            titlePanel.add(Box.createHorizontalGlue());
            titlePanel.add(createProductPartsButtons());
            titlePanel.add(Box.createHorizontalStrut(5));
            
            productPart.add(titlePanel, BorderLayout.NORTH);
            productPart.add(createProductParts(), BorderLayout.CENTER);
        }
        else
        {
            productPart.setLayout(new GridBagLayout());

            // create label.
            JLabel productPartLabel = new JLabel();
            productPartLabel.setText(Loc.translate("ProductParts.Gallery"));
            GridBagConstraints visualAllConstraints = new GridBagConstraints();
            visualAllConstraints.insets = new Insets(0, 1, 1, 5);
            visualAllConstraints.gridx = 0;
            visualAllConstraints.gridy = 0;
            visualAllConstraints.anchor = GridBagConstraints.WEST;
            productPart.add(productPartLabel, visualAllConstraints);
            
            // create buttons
            final JPanel buttons = createProductPartsButtons();
            final GridBagConstraints buttonConstraints = new GridBagConstraints();
            buttonConstraints.insets = new Insets(0, 2, 0, 0);
            buttonConstraints.gridx = 1;
            buttonConstraints.gridy = 0;
            buttonConstraints.anchor = GridBagConstraints.EAST;
            productPart.add(buttons, buttonConstraints);
            
            // create product parts representation panel. placed below title and
            // close button.
            JPanel visualAllPanel = createProductParts();
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            productPart.add(visualAllPanel, gridBagConstraints);
        }

        return productPart;
    }

    /**
     * Frees used resources.
     * 
     * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
     */
    public void BGFree()
    {
        // Model listeners are removed before the products object is closed and dropped.
        if (iProducts != null)
        {
            // free and close product data representation.
            iProducts.removeEventListener(iProductsModel);
            iProducts.removeEventListener(iProductsSelectionModel);
            iProducts.close();
            iProducts = null;
        }
        if (iProductsList != null)
        {
            iProductsList.removeListSelectionListener(getOperations());
            iProductsList.removeFocusListener(getOperations());
            destroyProductsList();
            iProductsList = null;
        }
        if (iProductsTable != null)
        {
            iProductsTable.getSelectionModel().removeListSelectionListener(getOperations());
            iProductsTable.removeFocusListener(getOperations());
            iProductsTable.BGFree();
            iProductsTable = null;
        }
        if (iProductsModel != null)
        {
            iProductsModel.removeListDataListener(iModelChangeListener);
            destroyProductsModel();
            iProductsModel = null;
        }
        if (iProductsSelectionModel != null)
        {
            iProductsSelectionModel.close();
            iProductsSelectionModel.removeListSelectionListener(getOperations());
            iProductsSelectionModel.removeListSelectionListener(iProductSelectionListener);
            iProductsSelectionModel = null;
        }
        if (iProductPartsList != null)
        {
            iProductPartsList.removeListSelectionListener(getOperations());
            iProductPartsList.removeFocusListener(getOperations());
            destroyProductsPartsList();
            iProductPartsList = null;
        }
        if (iProductPartsTable != null)
        {
            iProductPartsTable.getSelectionModel().removeListSelectionListener(getOperations());
            iProductPartsTable.removeFocusListener(getOperations());
            iProductPartsTable.BGFree();
            iProductPartsTable = null;
        }
        if (iProductPartsModel != null)
        {
            iProductPartsModel.close();
            iProductPartsModel.removeListDataListener(iModelChangeListener);
            iProductPartsModel = null;
        }
        if (iProductPartsSelectionModel != null)
        {
            iProductPartsSelectionModel.close();
            iProductPartsSelectionModel = null;
        }
        // The operations manager is destroyed last. Every earlier step calls getOperations(),
        // which would create a new manager if the field were already null.
        if (iOperations != null)
        {
            destroyOperations();
            iOperations = null;
        }
        // Cleared so that the getters create fresh listeners if the panel is built up again.
        iModelChangeListener = null;
        iProductSelectionListener = null;
    }

    /**
     * Reads the plugin configuration from the configuration server.
     * 
     * @param aFrameContext
     *            frame context providing the configuration path.
     * @return configuration tree or <code>null</code> if it could not be read.
     */
    private static BG_TTree getPluginConfig(final PL_IFrameContext aFrameContext)
    {

        BG_TTree config = null;
        try
        {
            // Any failure while reading or casting the configuration is logged, and null is
            // returned.
            config = (BG_TTree) Finder.getConfigServer().Get(aFrameContext.GetConfigurationPath());
        }
        catch (final Exception exc)
        {
            ProductLog.error(exc.getMessage(), exc);
        }
        return config;
    }

    /**
     * @return the frame, or <code>null</code> if not assigned.
     */
    protected Frame getFrame()
    {
        if (iFrame == null)
        {
            final Frame[] frames = Frame.getFrames();
            for (final Frame f : frames)
            {
                if (f != null
                    && f.getClass().getName().equals("com.ralletor.bg.core.server.ui.pilot2.PL_TFrame"))
                {
                    iFrame = f;
                    break;
                }
            }
        }
        return iFrame;
    }

    /**
     * This function has to be called at the end of the panel initialization in the extending panel.
     * <p>
     * If not called some services in the panel, frame and/or the super class's favorites list does not work properly.
     */
    public void initializeFavorites() {
        final PL_IFrameContext fc = this.iFrameContext;
        final BG_TTree pluginConfig = MainPanel.getPluginConfig(fc);
        // A missing "JobEnabled" entry enables jobs. A present value must be a Boolean for the
        // cast.
        final Object jobEnabled = pluginConfig != null ? pluginConfig.GetDataOfChild("JobEnabled", 47) : null;
        this.getFavorites().SetJobEnabled(jobEnabled != null ? (Boolean) jobEnabled : true);
        this.getFavorites().SetUser(UserInfo.Who().toString2());
    }

    /**
     * Gets action registrated under given key in operation manager.
     * 
     * @param aKey
     *            key to registrated action.
     * @return action object or <CODE>null</CODE> if registration not found.
     */
    public Action getAction(final String aKey)
    {
        return getOperations().getAction(aKey);
    }

    /**
     * Creates and returns menu item for further use in popup or other menues.
     * 
     * @param aKey
     *            key to registrated action.
     * @return menu item to registrated action or <CODE>null</CODE> if no
     *         action was found.
     */
    public JMenuItem getMenuItem(final String aKey)
    {
        return getOperations().getMenuItem(aKey);
    }

    /**
     * Gets dedicated menu that has to be added to menu bar.
     * 
     * @return dedicated menu.
     */
    public JMenu getDedicatedMenu()
    {
        return getOperations().getDedicatedMenu();
    }

    /**
     * Gets extra menu items to be added to menu bar menus.
     * 
     * @return extra menu items.
     */
    public Hashtable<String, ArrayList<Object[]>> getExtraMenuItems()
    {
        return getOperations().getExtraMenuItems();
    }

    /**
     * Gets menu items to be hidden.
     * 
     * @return list of menu items to hide.
     */
    public ArrayList<String> getHiddenMenuItems()
    {
        return getOperations().getHiddenMenuItems();
    }

    /**
     * Gets toolbar items.
     * 
     * @return toolbar items.
     */
    public Object[] getToolbarItems()
    {
        return getOperations().getToolbarItems();
    }

    /**
     * Gets open with menu file selector.
     * 
     * @return file selector interface.
     */
    public BG_TOpenWithMenu.BG_IFileSelector getOpenWithFileSelector()
    {
        return getOperations().getOpenWithFileSelector();
    }

    /**
     * Sets job context.
     * 
     * @param aJobElement
     *            selected job.
     */
    public void setJobContext(PL_TJobElement aJobElement)
    {
        String jid = "";
        // Slots: 0 name, 1 job folder, 2 reference type, 3 job id, 4 wrapper. With no job all
        // slots stay null and jid stays empty.
        Object[] JF = new Object[5];
        if (aJobElement != null)
        {
            jid = aJobElement.GetWrapper().getJID();

            JF[0] = aJobElement.GetWrapper().getName();
            JF[1] = aJobElement.GetJobFolder();
            JF[2] = BG_TJFRef.sTypeJF;
            JF[3] = jid;
            JF[4] = aJobElement.GetWrapper();
        }
        BG_TJFRef jf = new BG_TJFRef(JF);

        getFavorites().SetJobContext(jf);
    }

    /**
     * Modifies products view depending to user preferences.
     */
    public void setListLayout()
    {
        // The table layout is checked before thumbnails. When neither is active, the products view
        // gets an empty panel and the parts view is left as it was.
        if (getOperations().isTableLayout())
        {
            iProductsScroll.setViewportView(getProductsTable());
            getProductsTable().visibleSelection();
            getProductsTable().requestFocus();
            iProductPartsScroll.setViewportView(getProductPartsTable());
            getProductPartsTable().visibleSelection();
            
            // Keep the layout buttons in sync with the current layout.
            getOperations().getLayoutThumbsBtn().setSelected(false);
            getOperations().getLayoutTableBtn().setSelected(true);
        }
        else if (getOperations().isThumbsLayout())
        {
            iProductsScroll.setViewportView(getProductsList());
            getProductsList().visibleSelection();
            getProductsList().requestFocus();
            iProductPartsScroll.setViewportView(getProductPartsList());
            getProductPartsList().visibleSelection();

            // Keep the layout buttons in sync with the current layout.
            getOperations().getLayoutThumbsBtn().setSelected(true);
            getOperations().getLayoutTableBtn().setSelected(false);
        }
        else
        {
            iProductsScroll.setViewportView(new JPanel());
        }
        // Operations are recalculated after the views were swapped, since the focused component
        // has changed.
        getOperations().recalculateOperations();
    }

    /**
     * Returns the mode: 0 never visible, 1 visible for several parts, 2 pinned.
     */
    public int getPartsPanelVisible()
    {
        return iPartsPanelVisible;
    }

    public boolean isPartsPanelVisible()
    {
        // Reports the split pane's actual state, which may differ from the mode returned by
        // getPartsPanelVisible().
        return iProductsPartsSplit.isRightComponentVisible();
    }
    
    public void setPartsPanelVisible(int aVisible)
    {
        // The mode is stored before the pin button and the panel are updated, because
        // setPartsPanelVisible() reads this field.
        iPartsPanelVisible = aVisible;

        PartsPanelPin partsPanelPinButton =
            (PartsPanelPin) getOperations().getOperation("ProductPartPanelPin");

        // Only mode 2 counts as pinned; modes 0 and 1 show the unpin icon.
        boolean selected = aVisible == 2;
        
        partsPanelPinButton.setIcon(selected ? PartsPanelPin.PIN : PartsPanelPin.UNPIN);
        partsPanelPinButton.setSelected(selected);

        setPartsPanelVisible();
    }
    
    /**
     * Gets the single selected product.
     * 
     * @return the single selected product or <code>null</code>.
     */
    protected IProduct getSelectedProduct()
    {
        IProduct rResult = null;

        final ProductsSelectionModel model = getProductsSelectionModel();
        final int iMax = model.getMaxSelectionIndex();
        final int iMin = model.getMinSelectionIndex();
        
        // Both indices are -1 when nothing is selected. A single selection has equal indices: rows
        // 3..3 yield a product, while rows 2..5 yield null.
        if ((iMax >= 0) && (iMin >= 0) && (iMax == iMin))
        {
            // An InterruptedException from getSelection is treated as no selection, so null is
            // returned.
            try
            {
                final Object obj = model.getSelection();
                // The selection must be a Vector with exactly one element of the expected type;
                // anything else leaves the result null.
                if (obj instanceof Vector<?> && ((Vector<?>) obj).size() == 1)
                {
                    final Object element = ((Vector<?>) obj).get(0);
                    if (element instanceof IProduct)
                    {
                        rResult = (IProduct) element;
                    }
                }
            }
            catch (final InterruptedException e)
            {
                // Indicates that no selection is possible.
            }
        }
        return rResult;
    }

    /**
     * Gets the single selected product part.
     * 
     * @return the single selected product part or <code>null</code>.
     */
    protected IProductPart getSelectedProductPart()
    {
        IProductPart rResult = null;

        final ProductPartsSelectionModel model = getProductPartsSelectionModel();
        final int iMax = model.getMaxSelectionIndex();
        final int iMin = model.getMinSelectionIndex();
        
        // Same single-selection rule as getSelectedProduct: both indices must be non-negative and
        // equal.
        if ((iMax >= 0) && (iMin >= 0) && (iMax == iMin))
        {
            // An InterruptedException from getSelection is treated as no selection, so null is
            // returned.
            try
            {
                final Object obj = model.getSelection();
                if (obj instanceof Vector<?> && ((Vector<?>) obj).size() == 1)
                {
                    final Object element = ((Vector<?>) obj).get(0);
                    if (element instanceof IProductPart)
                    {
                        rResult = (IProductPart) element;
                    }
                }
            }
            catch (final InterruptedException e)
            {
                // Indicates that no selection is possible.
            }
        }
        return rResult;
    }
    
    public void setPartsPanelVisible()
    {
        IProduct product = null;
        // Mode 0 never looks up the selection, so product stays null and the parts model below is
        // cleared.
        boolean showParts = iPartsPanelVisible != 0;

        if (showParts)
        {
            product = getSelectedProduct();
        }
        if (iPartsPanelVisible == 1)
        {
            // In mode 1 the parts panel shows only when exactly one product is selected and it has
            // more than one part. For example, a product with 3 parts shows the panel, while one
            // with a single part or no single selection hides it.
            showParts = product != null ? product.getParts().size() > 1 : false;
        }

        // The parts model gets the product even when the panel stays hidden, so it always matches
        // the current single selection, or holds null.
        getProductPartsModel().setProduct(product);
        iProductsPartsSplit.setRightComponentVisible(showParts);
    }

    /**
     * Sets a status message and fires a property change.
     * 
     * @param aStatusMessage
     *            status message.
     */
    private void setStatusMessage(final String aStatusMessage)
    {
        // The old value is kept for the property change event. With equal non-null old and new
        // values, firePropertyChange sends nothing.
        final String statusMessage = mStatusMessage;
        mStatusMessage = aStatusMessage;
        firePropertyChange("statusmessage", statusMessage, mStatusMessage);
    }
    
    /**
     * @return the status message which indicates the state of the model.
     */
    public String getStatusMessage()
    {
        return mStatusMessage;
    }
    
    /**
     * Gets user preferences that has to be or are planned to be stored. Used by derived panel to store private
     * attributes. Derived panels must as well call the corresponding method of their super class.
     * 
     * @return user preferences.
     */
    public Hashtable<String, Object> getUserPreferences()
    {
        Hashtable<String, Object> rHash = new Hashtable<String, Object>();

        // store information of current layout.
        int layout = MainPanel.PANEL_LAYOUT_LIST;
        // The layout is stored as PANEL_LAYOUT_TABLE (1) only when the table action is selected in
        // the "ListLayout" group; otherwise it is PANEL_LAYOUT_LIST (0).
        if (getOperations().isGroupSelected("ListLayout",
            getOperations().getOperation("ListLayoutTable")))
        {
            layout = MainPanel.PANEL_LAYOUT_TABLE;
        }
        rHash.put(MainPanel.PANEL_LAYOUT, layout);        
        
        int preferredDivLoc = iProductsPartsSplit.getPreferredDividerLocation();
               
        // -1 means no preferred location is set. The key is then left out, and restoring falls
        // back to DIVIDER_PRODUCTS_PARTS_DEFAULT (200).
        if (preferredDivLoc != -1)
            rHash.put(MainPanel.DIVIDER_PRODUCTS_PARTS, preferredDivLoc);
        
        
        rHash.put(MainPanel.PARTPANEL_VISIBLE, iPartsPanelVisible);

        rHash.put(MainPanel.PRODUCTS_TABLE_SETTINGS, getProductsTable().getPreferences());
        rHash.put(MainPanel.PRODUCT_PARTS_TABLE_SETTINGS, getProductPartsTable().getPreferences());

        rHash.put(MainPanel.PRODUCTS_LIST_SETTINGS, getProductsList().getPreferences());

        // Save favorites sizes and visibilities.
        rHash.put(MainPanel.PRODUCTS_FAVORITES_SETTINGS, iFavorites.getPreferences());

        return rHash;
    }

    /**
     * Set user preferences that has to be stored. Used by derived panel to store private attributes. Derived panels
     * must as well call the corresponding method of their super class.
     * 
     * @param aHash
     *            user preferences.
     */
    public void setUserPreferences(Hashtable<String, Object> aHash)
    {
        // A missing value falls back to the list layout. Any value other than PANEL_LAYOUT_TABLE
        // selects the thumbnail layout.
        int panelLayout = ProductConfig.getIntProperty(aHash, MainPanel.PANEL_LAYOUT, MainPanel.PANEL_LAYOUT_LIST);
        if (panelLayout == MainPanel.PANEL_LAYOUT_TABLE)
        {
            getOperations().setGroupSelected("ListLayout",
                getOperations().getOperation("ListLayoutTable"));
        }
        else
        {
            getOperations().setGroupSelected("ListLayout",
                getOperations().getOperation("ListLayoutThumbs"));
        }
        // Applied right after the group selection so the views follow the restored layout before
        // the parts panel is updated.
        setListLayout();

        // The local variable shadows the field. The default of 1 shows parts only for a single
        // product with several parts.
        int iPartsPanelVisible = ProductConfig.getIntProperty(aHash, MainPanel.PARTPANEL_VISIBLE, 1);
        setPartsPanelVisible(iPartsPanelVisible);

        int preferredDividerLocation =
            ProductConfig.getIntProperty(aHash, MainPanel.DIVIDER_PRODUCTS_PARTS, MainPanel.DIVIDER_PRODUCTS_PARTS_DEFAULT);
        // Falls back to 200 when no divider location was stored.
        iProductsPartsSplit.setPreferredDividerLocation(preferredDividerLocation);

        // Component settings are applied only when a map is given. The getters create the
        // components if they do not exist yet.
        if (aHash != null)
        {
            Object obj = aHash.get(MainPanel.PRODUCTS_TABLE_SETTINGS);
            getProductsTable().setPreferences(obj);
        }

        if (aHash != null)
        {
            Object obj = aHash.get(MainPanel.PRODUCT_PARTS_TABLE_SETTINGS);
            getProductPartsTable().setPreferences(obj);
        }

        if (aHash != null)
        {
            Object obj = aHash.get(MainPanel.PRODUCTS_LIST_SETTINGS);
            getProductsList().setPreferences(obj);
        }

        if (aHash != null)
        {
            Object obj = aHash.get(MainPanel.PRODUCTS_FAVORITES_SETTINGS);
            iFavorites.setPreferences(obj);
        }
        
    }

    /**
     * Shows the column selection dialog.
     */
    public void showColumnSelectionDialog(ActionEvent e)
    {
        // Only the action commands "Product" and "Part" are handled; any other command does
        // nothing.
        String aCommand = e.getActionCommand();
        if (getOperations().isTableLayout())
        {
            if ("Product".equals(aCommand))
                getProductsTable().showColumnSelectionDialog();
            else if ("Part".equals(aCommand))
                getProductPartsTable().showColumnSelectionDialog();
        }
        else if (getOperations().isThumbsLayout())
        {
            if ("Product".equals(aCommand))
                getProductsList().showColumnSelectionDialog();
            else if ("Part".equals(aCommand))
                getProductPartsList().showColumnSelectionDialog();
        }
        
    }

    /**
     * Refreshes user interface.
     * <p>
     * Override.
     */
    public void refresh()
    {
        // Nothing by default.
    }

    /**
     * Gets whether the table is focused.
     *
     * @return <code>true</code> if table is focused, <code>false</code> if not.
     */
    public boolean isTableFocused()
    {
        // Calling this creates any of the four components that do not exist yet.
        return getProductsTable().hasFocus() || getProductPartsTable().hasFocus() || getProductsList().hasFocus() || getProductPartsList().hasFocus();
    }

    /**
     * Gets the number of rows of the products table.
     *
     * @return number of rows of the table.
     */
    public int getTableRowCount()
    {
        // Creates the products table if needed, so the count reflects the shared products model.
        return getProductsTable().getRowCount();
    }

    /**
     * Gets the number of selected rows of the products table.
     *
     * @return number of selected rows of the table.
     */
    public int getTableSelectedRowCount()
    {
        return getProductsTable().getSelectedRowCount();
    }    
    
    /**
     * @return the context
     */
    public PL_IFrameContext getFrameContext()
    {
        return iFrameContext;
    }
    
    /**
     * Updates the status message from the products table and model.
     */
    private void updateStatusMessage()
    {
        // Returns early until both table and model exist, so that table or selection events never
        // create them lazily here.
        if (iProductsTable == null || iProductsModel == null)
            return;

        if (getProductsTable().getSelectedRowCount() == 0)
        {
            // no products are selected
            if (getProductsModel().getRowCount() == 1)
            {
                // one product
                setStatusMessage(Loc.translate("products.status.oneproduct"));
            }
            else
            {
                // multiple products
                setStatusMessage(Loc.translate("products.status.multipleproducts",
                    Integer.valueOf(getProductsModel().getRowCount())));
            }
        }
        else
        {
            // product(s) are selected
            setStatusMessage(Loc.translate("products.status.selectedproducts",
                Integer.valueOf(getProductsTable().getSelectedRowCount()),
                Integer.valueOf(getProductsModel().getRowCount())));
        }
    }
    
    /**
     * Model change listener.
     */
    private class ModelChangeListener implements ListDataListener, TableModelListener
    {
        /**
         * Checks selection and clears it if it is not valid.
         */
        private void checkSelection()
        {
            // A selection index past the end of the list is cleared. For example, max index 7 with
            // 5 elements clears it, while an empty selection (-1) is kept. Only the products list
            // is checked, even when the event comes from the parts model.
            if (getProductsList().getMaxSelectionIndex() >= getProductsList().getModel().getSize())
            {
                getProductsList().clearSelection();
            }
        }

        /**
         * @see javax.swing.event.ListDataListener#contentsChanged(javax.swing.event.ListDataEvent)
         */
        public void contentsChanged(ListDataEvent aListDataEvent)
        {
            checkSelection();
        }

        /**
         * @see javax.swing.event.ListDataListener#intervalAdded(javax.swing.event.ListDataEvent)
         */
        public void intervalAdded(ListDataEvent aListDataEvent)
        {
            checkSelection();
        }

        /**
         * @see javax.swing.event.ListDataListener#intervalRemoved(javax.swing.event.ListDataEvent)
         */
        public void intervalRemoved(ListDataEvent aListDataEvent)
        {
            checkSelection();
        }

        /**
         * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
         */
        public void tableChanged(TableModelEvent aTableModelEvent)
        {
            checkSelection();
        }
    }

    /**
     * Recomputes parts panel visibility whenever the product selection settles.
     */
    protected class ProductSelectionListener implements ListSelectionListener
    {

        @Override
        public void valueChanged(final ListSelectionEvent event)
        {
            // Adjusting events are ignored, so the parts panel is updated once, when a drag
            // selection ends.
            if (event.getValueIsAdjusting())
                return;

            setPartsPanelVisible();
        }
    }

    /**
     * Keeps the status message in line with the products model rows.
     */
    private class ProductsTableModelHandler implements TableModelListener
    {
        /**
         * {@inheritDoc}
         * 
         * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
         */
        public void tableChanged(final TableModelEvent e)
        {
            updateStatusMessage();
        }
    }
    
    /**
     * Shows loading and failure text in the products views while a query runs.
     */
    private class ProductsQueryHandler implements ProductsQueryListener
    {

        /**
         * {@inheritDoc}
         * <p>
         * Sets localizable text of and initializing to the table representation.
         * 
         * @see com.ralletor.bg.core.server.products.comps.ProductsQueryListener#queryInitializing(com.ralletor.bg.core.server.products.comps.ProductsQueryEvent)
         */
        @Override
        public void queryInitializing(final ProductsQueryEvent aEvent)
        {
            setPlaceholderText(Loc.translate("applications.placeholder.LOADING"));
        }

        /**
         * {@inheritDoc}
         * <p>
         * Sets the localized failure text to the table representation, or clears it if no exception occurred.
         * 
         * @see com.ralletor.bg.core.server.products.comps.ProductsQueryListener#queryInitialized(com.ralletor.bg.core.server.products.comps.ProductsQueryEvent)
         */
        @Override
        public void queryInitialized(final ProductsQueryEvent aEvent)
        {
            String text = null;
            // With no exception the text stays null, which clears the placeholder.
            if (aEvent.getException() != null) {
                text = Loc.translate("applications.placeholder.LOADING_FAILED");
            }
            setPlaceholderText(text);
        }

        @Override
        public void queryFailed(final ProductsQueryEvent event)
        {
            // A failed query makes the products model refresh.
            iProductsModel.refresh();
        }

        private void setPlaceholderText(final String aText)
        {
            // Only components that already exist get the text; this never creates them.
            if (iProductsTable != null)
                iProductsTable.setPlaceholderText(aText);
            if (iProductsList != null)
                iProductsList.setPlaceholderText(aText);
        }
    }

    /**
     * Updates the status message whenever the products selection changes.
     */
    private class ProductsListSelectionHandler implements ListSelectionListener
    {
        @Override
        public void valueChanged(final ListSelectionEvent e)
        {
            updateStatusMessage();
        }
    }
}
