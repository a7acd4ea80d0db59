/*
 * Provides a plugin panel for browsing products held in cloud storage, either as an icon list or
 * as a table, showing details of one selected product, opening its parts, and sending download or
 * delete requests for the selection to a cloud proxy. init builds every component and sets the
 * fields that all later methods read, so it must run before any of them. Scope bar predicates pass
 * through a debouncer into both product views, and a listener on the product storage monitor
 * switches between the browsing panel and a configuration prompt. A CardLayout flips between a
 * products card and a product-parts card, while mViewMode decides whether the list or the table
 * drives selection, status text, refresh and the enabled actions. One preview manager is shared by
 * the list, table, details panel, parts list and info dialog.
 */
package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.base.ProductStorageMonitor;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TManager;
import com.ralletor.bg.core.server.ui.fileselector.FS_TCloudTable;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TColumnUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListBottomContainer;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBar;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarButton;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarLabel;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTableBottomContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollListModel;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollListUtilities;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableUtilities;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBoxLayout;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCloudFilePickDialog;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.cloud.map.clt.CM_TCloudProduct;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The show and hide hooks are empty, so all setup happens in init and all teardown in destroy.
 */
public class CL_TProductsPlugin extends PL_IPlugin {

    /**
     * The two view-mode keys. mViewMode holds one of them and is compared with equals, and the
     * same strings are saved as the viewMode preference, so changing a value stops older saved
     * preferences from matching it.
     */
    private static final String VIEW_MODE_ICONS = "icons";
    private static final String VIEW_MODE_LIST = "list";

    /**
     * Frame context passed to init; used here to initialise the filter provider and to look up the
     * cloud proxy in getCMProxy.
     */
    private PL_IFrameContext mContext;
    /**
     * Shared preview source for every view that shows product or part previews; refresh clears it
     * before reloading the active view.
     */
    private CL_TProductPartPreviewManager mPreviewManager;
    /**
     * Kept in a field so destroy can remove exactly the instance that init registered on the
     * storage monitor singleton.
     */
    private PropertyChangeHandler mPropertyChangeHandler;

    /**
     * Selects whether mProductsList or mProductsTable is read for selection, status, refresh and
     * the actions. Both components exist the whole time, but only the scroll pane of the active
     * one sits in the left side of the details split pane.
     */
    private String mViewMode;
    private BG_TSearchField mSearchField;
    private PL_TScopeBar mScopeBar;
    private CL_TProductsList mProductsList;
    /**
     * Scroll pane around the icons view; setViewMode swaps this scroll pane, not the list itself,
     * into the split pane.
     */
    private JScrollPane mScrollableProductsList;
    private CL_TProductsTable mProductsTable;
    /**
     * Scroll pane around the table view, swapped into the split pane in list mode.
     */
    private JScrollPane mScrollableProductsTable;
    /**
     * Labels shown beneath the list and the table only when the model's total exceeds the number
     * of loaded products; updateStatus sets their text and visibility.
     */
    private JLabel mProductsListStatus;
    private JLabel mProductsTableStatus;
    private CL_TProductDetailsPanel mProductDetailsPanel;
    private BG_TSplitPane mProductDetailsSplitPane;
    private JPanel mProductsPanel;
    /**
     * Header of the parts card, holding the back button and the name of the product being shown.
     */
    private ProductPartsNavigationBar mProductPartsNavigationBar;
    private CL_TProductPartsList mProductPartsList;
    private CL_TProductPartDetailsPanel mProductPartDetailsPanel;
    private BG_TSplitPane mProductPartDetailsSplitPane;
    private JPanel mProductPartsPanel;
    /**
     * Preview size slider shared by both cards. Its value is applied to whichever card is visible,
     * and it is reset from that card's preview width whenever the card changes.
     */
    private JSlider mSlider;
    /**
     * Either the slider itself or, on macOS, a labelled container around it; setViewMode hides
     * this item outside icons mode.
     */
    private JComponent mSliderToolbarItem;

    /**
     * Sits between the scope bar and the views: scope bar predicate changes go in through
     * setPredicate, and the debouncer's own predicate property change runs FilterChangeHandler,
     * which pushes the result to both views.
     */
    private BG_TPredicateDebouncer mDebouncer;

    /**
     * Built on the first getToolbarItems call and then reused, so the toolbar always receives the
     * same button instances.
     */
    private Object[] mToolbarItems;
    private CL_TProductsFilterProvider mFilterProvider;
    private PL_TSearchHandler mSearchHandler;

    /**
     * Layout of mPanel, with the cards named ProductsPanel and ProductPartsPanel.
     */
    private CardLayout mCardLayout;

    private RefreshAction mRefreshAction;
    private InfoAction mInfoAction;
    private ViewModeAction mViewAsIconsAction;
    private ViewModeAction mViewAsListAction;
    private JPanel mViewModeButtonsToolbarItem;
    private ExploreAction mExploreAction;
    private DisplayProductsAction mDisplayProductsAction;
    private DisplayProductPartsAction mDisplayProductPartsAction;
    private DownloadProductsAction mDownloadProductsAction;
    private DeleteProductsAction mDeleteAction;

    private JPanel mConfigurationPanel;
    private JPanel mPanel;
    private JPanel mRootPanel;
    /**
     * Copy of the monitor's storage flag, written only by configureRootPanel; refresh uses it to
     * choose between reloading products and asking the monitor to check again.
     */
    private boolean mProductStorageEnabled = false;

    public void init(PL_IFrameContext context) {
        // The clproducts localization database is registered before anything else because the
        // action constructors called below already translate clproducts keys.
        Loc.addDatabase("clproducts");
        mContext = context;
        // Icons mode is the starting mode, matching the selected state put on mViewAsIconsAction
        // below; SetUserPreferences may switch it later.
        mViewMode = VIEW_MODE_ICONS;
        mPreviewManager = new CL_TProductPartPreviewManager();
        mPreviewManager.setParallelism(8);
        mDebouncer = new BG_TPredicateDebouncer();
        // When the debouncer's predicate property changes, FilterChangeHandler applies the settled
        // predicate to both views and refreshes the active one.
        mDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());
        mFilterProvider = new CL_TProductsFilterProvider();
        mFilterProvider.init(mContext);
        mSearchField = new BG_TSearchField();
        // The scope bar and its scope editor are both given this search field; the bar starts
        // hidden.
        mScopeBar = createScopeBar(mSearchField);
        mScopeBar.setFilterProvider(mFilterProvider);
        mScopeBar.setVisible(false);
        // SearchHandler applies chosen filters to the scope bar and then nudges the debouncer.
        mSearchHandler = new SearchHandler(mScopeBar);
        mRefreshAction = new RefreshAction();
        mInfoAction = new InfoAction();
        // Actions that need a selection start disabled; updateEnabledState turns them on and off
        // as the selection changes.
        mInfoAction.setEnabled(false);
        mViewAsIconsAction = new ViewModeAction(VIEW_MODE_ICONS);
        mViewAsIconsAction.putValue(Action.SELECTED_KEY, true);
        mViewAsListAction = new ViewModeAction(VIEW_MODE_LIST);
        mViewModeButtonsToolbarItem = new JPanel();
        mViewModeButtonsToolbarItem.setOpaque(false);
        mViewModeButtonsToolbarItem.setLayout(new BoxLayout(mViewModeButtonsToolbarItem, BoxLayout.LINE_AXIS));
        mExploreAction = new ExploreAction();
        mExploreAction.setEnabled(false);
        mDisplayProductsAction = new DisplayProductsAction();
        mDisplayProductPartsAction = new DisplayProductPartsAction();
        mDownloadProductsAction = new DownloadProductsAction();
        mDownloadProductsAction.setEnabled(false);
        mDeleteAction = new DeleteProductsAction();
        mDeleteAction.setEnabled(false);
        // Slider range 50 to 400 with a starting value of 100; SliderChangeHandler uses the value
        // for both width and height of the previews.
        mSlider = new Slider(50, 400);
        mSlider.setValue(100);
        // On macOS the slider is wrapped in a toolbar container carrying a translated zoom label;
        // elsewhere the bare slider goes into the toolbar.
        if (BG_TSystem.MAC_OS_X) {
            BG_TToolbarItemContainer sliderContainer = new BG_TToolbarItemContainer(mSlider);
            sliderContainer.setText(Loc.translate("clproducts.toolbaritem.ZOOM"));
            mSliderToolbarItem = sliderContainer;
        } else {
            mSliderToolbarItem = mSlider;
        }
        // Both panels must exist before configureRootPanel runs at the end of init, since it
        // toggles their visibility.
        mConfigurationPanel = createConfigurationPanel();
        mPanel = createPanel();
        mRootPanel = new JPanel();
        mRootPanel.setBackground(UIManager.getColor("Table.background"));
        // OverlayLayout stacks the browsing panel and the configuration prompt in the same area;
        // configureRootPanel makes exactly one of them visible.
        mRootPanel.setLayout(new OverlayLayout(mRootPanel));
        mRootPanel.add(mPanel);
        mRootPanel.add(mConfigurationPanel);
        // The slider listener is attached only after createPanel because it reads mProductsPanel,
        // mProductPartsPanel and the lists; the earlier setValue(100) therefore reaches no view.
        mSlider.addChangeListener(new SliderChangeHandler());
        mPropertyChangeHandler = new PropertyChangeHandler();
        // The monitor is subscribed first and its current state applied once, so the initial
        // visibility matches storage even before any change event arrives.
        ProductStorageMonitor.getInstance().addPropertyChangeListener(mPropertyChangeHandler);
        configureRootPanel(ProductStorageMonitor.getInstance().isProductStorageEnabled());
    }

    public void show() {
    }

    public void hide() {
    }

    /**
     * Releases the filter provider and the monitor subscription, each inside its own try so a
     * failure in one still lets the other and the component disposals run. mFilterProvider is set
     * to null only after dispose returns normally, so a later destroy calls dispose on it again if
     * it threw.
     */
    public void destroy() {
        if (null != mFilterProvider) {
            try {
                mFilterProvider.dispose();
                mFilterProvider = null;
            }
            catch (final Exception e) {
                e.printStackTrace();
            }
        }
        try {
            ProductStorageMonitor.getInstance().removePropertyChangeListener(mPropertyChangeHandler);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        mProductsList.dispose();
        mProductsTable.dispose();
        mProductDetailsPanel.dispose();
        mProductPartsList.dispose();
    }

    @Override
    public JPanel getPanel() {
        return mRootPanel;
    }

    /**
     * Builds a new map of plain values under string keys that SetUserPreferences reads back: view
     * options of list and table, width and height of the parts previews, the preferred right-hand
     * size of both split panes, and the view mode. Key names here and there must stay identical.
     */
    public Object GetUserPreferences() {
        Object result = null;
        Map<String, Object> preferences = new HashMap<>();
        preferences.put("productsListViewOptions", mProductsList.getViewOptions());
        preferences.put("productsTableViewOptions", mProductsTable.getViewOptions());
        Dimension previewSize = mProductPartsList.getPreviewSize();
        preferences.put("productPartsPreviewSizeWidth", previewSize.width);
        preferences.put("productPartsPreviewSizeHeight", previewSize.height);
        // The split panes are stored by the size of their right-hand component rather than by
        // divider position; SetUserPreferences reads these two entries back with an Integer cast.
        preferences.put("productDetailsDividerLocation", mProductDetailsSplitPane.getPreferredRightComponentSize());
        preferences.put("productPartDetailsDividerLocation", mProductPartDetailsSplitPane.getPreferredRightComponentSize());
        preferences.put("viewMode", mViewMode);
        result = preferences;
        return result;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void SetUserPreferences(Object preferences) {
        if (preferences instanceof Map) {
            Map preferencesMap = (Map) preferences;
            // A missing viewMode falls back to icons. When the stored mode equals the current one,
            // setViewMode only resyncs the toggle states and does not refresh any view.
            setViewMode((String) preferencesMap.getOrDefault("viewMode", VIEW_MODE_ICONS));
            Map productsListViewOptions = (Map<?, ?>) preferencesMap.get("productsListViewOptions");
            if (null != productsListViewOptions) {
                mProductsList.setViewOptions(productsListViewOptions);
            }
            Map productsTableViewOptions = (Map<?, ?>) preferencesMap.get("productsTableViewOptions");
            if (null != productsTableViewOptions) {
                mProductsTable.setViewOptions(productsTableViewOptions);
            }
            if (preferencesMap.containsKey("productDetailsDividerLocation")) {
                // The divider entries must be Integer instances, whereas the preview size entries
                // below accept any Number and take intValue, so a stored 120.0 restores as 120.
                int value = (Integer) preferencesMap.get("productDetailsDividerLocation");
                mProductDetailsSplitPane.setPreferredRightComponentSize(value);
            }
            // Width and height are restored only as a pair; if either key is absent the parts
            // preview size is left alone.
            if (preferencesMap.containsKey("productPartsPreviewSizeWidth") && preferencesMap.containsKey("productPartsPreviewSizeHeight")) {
                int width = ((Number) preferencesMap.get("productPartsPreviewSizeWidth")).intValue();
                int height = ((Number) preferencesMap.get("productPartsPreviewSizeHeight")).intValue();
                mProductPartsList.setPreviewSize(new Dimension(width, height));
            }
            if (preferencesMap.containsKey("productPartDetailsDividerLocation")) {
                int value = (Integer) preferencesMap.get("productPartDetailsDividerLocation");
                mProductPartDetailsSplitPane.setPreferredRightComponentSize(value);
            }
            // CardLayout keeps only the shown card visible, so isVisible tells which card is
            // active and the slider takes that card's preview width.
            if (mProductsPanel.isVisible()) {
                mSlider.setValue(mProductsList.getPreviewSize().width);
            } else if (mProductPartsPanel.isVisible()) {
                mSlider.setValue(mProductPartsList.getPreviewSize().width);
            }
        }
    }

    @Override
    public Action GetActionForMenuItem(String name) {
        if ("refresh".equals(name)) {
            return mRefreshAction;
        } else if ("properties".equals(name)) {
            return mInfoAction;
        } else if ("delete".equals(name)) {
            return mDeleteAction;
        } else if ("find".equals(name)) {
            return mScopeBar.getFindAction();
        } else if ("search".equals(name)) {
            return mScopeBar.getSearchAction();
        } else {
            return super.GetActionForMenuItem(name);
        }
    }

    public Object[] getToolbarItems() {
        // The toggle buttons are added to mViewModeButtonsToolbarItem only inside this first
        // build; caching the array keeps repeated calls from adding them to that panel again.
        if (null == mToolbarItems) {
            List<Object> temp = new ArrayList<>();
            temp.add(mDeleteAction);
            temp.add(mInfoAction);
            temp.add(null);
            BG_TToolbarIconToggleButton button1 = new BG_TToolbarIconToggleButton(mViewAsIconsAction);
            button1.setIcon(new BG_TImageIcon("icon_view_template"));
            BG_TToolbarIconToggleButton button2 = new BG_TToolbarIconToggleButton(mViewAsListAction);
            button2.setIcon(new BG_TImageIcon("list_view_template"));
            // On macOS the two toggles get the Aqua segmented-button client properties, first and
            // last, and are grouped in one labelled container so they draw as a single segmented
            // control; elsewhere they are separate toolbar items.
            if (BG_TSystem.MAC_OS_X) {
                button1.setFocusable(false);
                button1.putClientProperty("JButton.buttonType", "segmentedTextured");
                button1.putClientProperty("JButton.segmentPosition", "first");
                button2.setFocusable(false);
                button2.putClientProperty("JButton.buttonType", "segmentedTextured");
                button2.putClientProperty("JButton.segmentPosition", "last");
                mViewModeButtonsToolbarItem.add(button1);
                mViewModeButtonsToolbarItem.add(button2);
                BG_TToolbarItemContainer container = new BG_TToolbarItemContainer(mViewModeButtonsToolbarItem);
                container.setText(Loc.translate("clproducts.toolbaritem.VIEW"));
                temp.add(container);
            } else {
                temp.add(button1);
                temp.add(button2);
            }
            temp.add(Box.createHorizontalGlue());
            temp.add(mSliderToolbarItem);
            temp.add(mSearchField);
            // Toolbar order: delete, info, a null entry, the view toggles, glue, the zoom item and
            // the search field.
            mToolbarItems = temp.toArray(new Object[temp.size()]);
        }
        return mToolbarItems;
    }

    public PL_ISearchHandler getSearchHandler() {
        return mSearchHandler;
    }

    public boolean ShowMonitor() {
        return true;
    }

    /**
     * Builds the prompt shown while product storage is off: a title at twice the default font
     * size, a centred read-only message and a button running ConfigureAction, stacked between
     * vertical glue so the group sits in the vertical middle. The outer panel starts hidden;
     * configureRootPanel shows it.
     */
    private JPanel createConfigurationPanel() {
        JLabel infoLabel1 = new JLabel(Loc.translate("clproducts.title.PRODUCTS_ON_ESKO_CLOUD"));
        infoLabel1.setOpaque(false);
        // deriveFont takes a float size, so the title size is the current size times 2.0, e.g. 13
        // becomes 26.
        infoLabel1.setFont(infoLabel1.getFont().deriveFont(infoLabel1.getFont().getSize2D() * 2.0f));
        infoLabel1.setForeground(new Color(0x27, 0x27, 0x27));
        JTextPane infoLabel2 = new JTextPane();
        infoLabel2.setOpaque(false);
        infoLabel2.setEditable(false);
        infoLabel2.setFocusable(false);
        infoLabel2.setBorder(new EmptyBorder(0, 0, 0, 0));
        infoLabel2.setText(Loc.translate("clproducts.message.TURN_ON_PRODUCT_STORAGE"));
        // The centre alignment covers the document from 0 to its current length, so it must be
        // applied after setText; text set later would not be covered.
        StyledDocument doc = infoLabel2.getStyledDocument();
        SimpleAttributeSet center = new SimpleAttributeSet();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
        doc.setParagraphAttributes(0, doc.getLength(), center, false);
        BG_TButton configureButton = new BG_TButton(new ConfigureAction());
        JPanel panel1 = new JPanel();
        panel1.setLayout(new BG_TPageBoxLayout());
        panel1.setOpaque(false);
        panel1.add(Box.createVerticalGlue());
        panel1.add(infoLabel1);
        panel1.add(Box.createVerticalStrut(10));
        panel1.add(infoLabel2, "Horizontal");
        panel1.add(Box.createVerticalStrut(23));
        panel1.add(configureButton);
        panel1.add(Box.createVerticalGlue());
        int w1 = 450;
        Number componentScale = (Number) UIManager.get("Desktop.scale");
        if (null != componentScale) {
            // w1 is an int, so the compound assignment truncates the scaled width: scale 1.5 gives
            // 675 and scale 1.25 gives 562 from 562.5. Without a Desktop.scale value the width
            // stays 450.
            w1 *= componentScale.doubleValue();
        }
        JPanel panel2 = new JPanel();
        panel2.setOpaque(false);
        panel2.setLayout(new BorderLayout());
        panel2.add(panel1, BorderLayout.CENTER);
        // Only the width is capped and the height may grow without limit, so under OverlayLayout
        // the prompt stays narrow while spanning the full height over the browsing panel.
        panel2.setMaximumSize(new Dimension(w1, Integer.MAX_VALUE));
        panel2.setVisible(false);
        return panel2;
    }

    /**
     * Builds both cards. The products card has the scope bar on top and a split pane with the
     * active product view on the left, the list at first, and the details panel on the right. The
     * parts card has the navigation bar on top and a split pane of parts list and part details.
     * Listeners are registered at the end, and the returned CardLayout container becomes mPanel in
     * init.
     */
    private JPanel createPanel() {
        // The list, table, details panel and parts list all receive the same preview manager.
        mProductsList = new CL_TProductsList(mPreviewManager);
        mProductsListStatus = new JLabel();
        mProductsListStatus.setBorder(new EmptyBorder(14, 5, 16, 5));
        mProductsListStatus.setForeground(Color.GRAY);
        mProductsListStatus.setHorizontalAlignment(SwingConstants.CENTER);
        mProductsListStatus.setVisible(false);
        BG_TListBottomContainer productsListContainer = new BG_TListBottomContainer(mProductsList, mProductsListStatus);
        productsListContainer.setBackground(mProductsList.getBackground());
        mScrollableProductsList = new JScrollPane(productsListContainer);
        mScrollableProductsList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        mScrollableProductsList.setBorder(new EmptyBorder(0, 0, 0, 0));
        mProductsTable = new CL_TProductsTable(mPreviewManager);
        mProductsTableStatus = new JLabel();
        mProductsTableStatus.setBorder(new EmptyBorder(14, 5, 16, 5));
        mProductsTableStatus.setForeground(Color.GRAY);
        mProductsTableStatus.setHorizontalAlignment(SwingConstants.CENTER);
        mProductsTableStatus.setVisible(false);
        BG_TTableBottomContainer productsTableContainer = new BG_TTableBottomContainer(mProductsTable, mProductsTableStatus);
        // The table container also takes the list's background colour, so both views present the
        // same backdrop.
        productsTableContainer.setBackground(mProductsList.getBackground());
        mScrollableProductsTable = new BG_TScrollPane(productsTableContainer);
        // The table is wrapped in a container that is the viewport view, so its header is
        // installed explicitly as the column header view; it then stays fixed while rows scroll.
        mScrollableProductsTable.setColumnHeaderView(mProductsTable.getTableHeader());
        mScrollableProductsTable.setBorder(BorderFactory.createEmptyBorder());
        mProductDetailsPanel = new CL_TProductDetailsPanel(mPreviewManager);
        // Off macOS the details panel gets a divider border, since the split pane itself uses
        // BG_TZeroWidthSplitPaneUI.
        if (!BG_TSystem.MAC_OS_X) {
            mProductDetailsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
        }
        JScrollPane scrollablePanel = new JScrollPane(mProductDetailsPanel);
        scrollablePanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        mProductDetailsSplitPane = new BG_TSplitPane();
        mProductDetailsSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
        // A resize weight of 1.0 gives all extra width to the left view, so the details pane keeps
        // its width as the window grows; continuous layout redraws while the divider is dragged.
        mProductDetailsSplitPane.setResizeWeight(1.0);
        mProductDetailsSplitPane.setContinuousLayout(true);
        mProductDetailsSplitPane.setPreserveDividerLocation(true);
        mProductDetailsSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        mProductDetailsSplitPane.setLeftComponent(mScrollableProductsList);
        mProductDetailsSplitPane.setRightComponent(scrollablePanel);
        mProductsPanel = new JPanel();
        mProductsPanel.setLayout(new BorderLayout());
        mProductsPanel.add(mScopeBar, BorderLayout.NORTH);
        mProductsPanel.add(mProductDetailsSplitPane, BorderLayout.CENTER);
        mProductPartsNavigationBar = new ProductPartsNavigationBar();
        mProductPartsList = new CL_TProductPartsList(mPreviewManager);
        BG_TScrollablePanel productPartsScrollableContainer = new BG_TScrollablePanel();
        productPartsScrollableContainer.setOpaque(false);
        productPartsScrollableContainer.setLayout(new BG_TPageBoxLayout());
        // The parts list sits inside a padded scrollable container with a 23 margin on every side
        // and only vertical scrolling.
        productPartsScrollableContainer.setBorder(new EmptyBorder(23, 23, 23, 23));
        productPartsScrollableContainer.add(mProductPartsList, "Both");
        JScrollPane partListScroller = new JScrollPane(productPartsScrollableContainer);
        partListScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        partListScroller.setBorder(new EmptyBorder(0, 0, 0, 0));
        mProductPartDetailsPanel = new CL_TProductPartDetailsPanel();
        if (!BG_TSystem.MAC_OS_X) {
            mProductPartDetailsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
        }
        JScrollPane partDetailsScroller = new JScrollPane(mProductPartDetailsPanel);
        partDetailsScroller.setBorder(new EmptyBorder(0, 0, 0, 0));
        mProductPartDetailsSplitPane = new BG_TSplitPane();
        // The parts split pane repeats the settings of the product details split pane so both
        // cards behave alike.
        mProductPartDetailsSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
        mProductPartDetailsSplitPane.setResizeWeight(1.0);
        mProductPartDetailsSplitPane.setContinuousLayout(true);
        mProductPartDetailsSplitPane.setPreserveDividerLocation(true);
        mProductPartDetailsSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        mProductPartDetailsSplitPane.setLeftComponent(partListScroller);
        mProductPartDetailsSplitPane.setRightComponent(partDetailsScroller);
        mProductPartsPanel = new JPanel();
        mProductPartsPanel.setLayout(new BorderLayout());
        mProductPartsPanel.add(mProductPartsNavigationBar, BorderLayout.NORTH);
        mProductPartsPanel.add(mProductPartDetailsSplitPane, BorderLayout.CENTER);
        // Each view gets its own popup, but both menus share the same action instances, so
        // enabling an action updates the menus and the toolbar together.
        mProductsTable.setComponentPopupMenu(createProductsTablePopupMenu());
        mProductsList.setComponentPopupMenu(createProductsListPopupMenu());
        // The back shortcut, Up with the menu key on macOS or Alt+Up elsewhere, is bound on the
        // parts card in the focused-window scope, reusing the accelerator stored on
        // mDisplayProductsAction.
        mProductPartsPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put((KeyStroke) mDisplayProductsAction.getValue(Action.ACCELERATOR_KEY), "displayProducts");
        mProductPartsPanel.getActionMap().put("displayProducts", mDisplayProductsAction);
        // Card names must match the strings passed to mCardLayout.show in displayProduct and
        // DisplayProductsAction; the first card added is the one shown initially.
        mCardLayout = new CardLayout();
        JPanel result = new JPanel();
        result.setLayout(mCardLayout);
        result.add(mProductsPanel, "ProductsPanel");
        result.add(mProductPartsPanel, "ProductPartsPanel");
        // Scope bar predicate changes go to the debouncer rather than straight to the views.
        mScopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
        @SuppressWarnings("unchecked")
        BG_TScrollListModel<CM_TCloudProduct> productsListModel = (BG_TScrollListModel<CM_TCloudProduct>) mProductsList.getModel();
        // Model changes refresh the status text, and page fetch events toggle the busy state; the
        // table below gets its own ScrollPageHandler instance.
        productsListModel.addListDataListener(new ProductsListDataHandler());
        productsListModel.addScrollPageListener(new ScrollPageHandler());
        // One selection handler instance serves both the list and the table's selection model.
        ProductsListSelectionHandler listSelectionHandler = new ProductsListSelectionHandler();
        mProductsList.addMouseListener(new ProductsDoubleClickHandler());
        mProductsList.addListSelectionListener(listSelectionHandler);
        // When the list changes its own preview size, ProductsListPreviewSizeHandler moves the
        // slider to match.
        mProductsList.addPropertyChangeListener("previewSize", new ProductsListPreviewSizeHandler());
        @SuppressWarnings("unchecked")
        BG_TScrollTableModel<CM_TCloudProduct> productsTableModel = (BG_TScrollTableModel<CM_TCloudProduct>) mProductsTable.getModel();
        productsTableModel.addTableModelListener(new ProductsTableModelHandler());
        productsTableModel.addScrollPageListener(new ScrollPageHandler());
        mProductsTable.addMouseListener(new ProductsDoubleClickHandler());
        mProductsTable.getSelectionModel().addListSelectionListener(listSelectionHandler);
        mProductPartsList.addListSelectionListener(new ProductPartListSelectionHandler());
        return result;
    }

    /**
     * Applies the storage state. Disabled hides the browsing panel, shows the configuration
     * prompt, disables search, find, the view toggles and the slider, and clears both product
     * selections; enabled reverses all of this. Clearing a selection fires the selection handler,
     * which disables the selection-based actions, and updateStatus runs last so the status text
     * reflects the cleared selection.
     */
    private void configureRootPanel(boolean enabled) {
        mProductStorageEnabled = enabled;
        mConfigurationPanel.setVisible(!mProductStorageEnabled);
        mSearchField.setEnabled(mProductStorageEnabled);
        mScopeBar.getFindAction().setEnabled(mProductStorageEnabled);
        mScopeBar.getSearchAction().setEnabled(mProductStorageEnabled);
        mViewModeButtonsToolbarItem.setEnabled(mProductStorageEnabled);
        mViewAsIconsAction.setEnabled(mProductStorageEnabled);
        mViewAsListAction.setEnabled(mProductStorageEnabled);
        mSlider.setEnabled(mProductStorageEnabled);
        if (!mProductStorageEnabled) {
            mProductsTable.clearSelection();
            mProductsList.clearSelection();
        }
        mPanel.setVisible(mProductStorageEnabled);
        updateStatus();
    }

    /**
     * Looks up the cloud proxy from the frame's proxy provider on every call; any lookup exception
     * is printed and the method returns null.
     */
    private CM_TProxy getCMProxy() {
        CM_TProxy result = null;
        try {
            result = mContext.GetProxyProvider().getResource(CM_TProxy.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Sets up filtering: a predicate editor with the product filter relationships and templates,
     * and a scope editor offering five searchable attributes. The default predicate is an AND with
     * a single string comparison on the first scope key, and the scope bar's save button is made
     * visible.
     */
    private PL_TScopeBar createScopeBar(BG_TSearchField searchField) {
        BG_TRelationship[] relationships = CL_TProductsFilter.getRelationships();
        List<BG_TTemplate> templates = CL_TProductsFilter.getTemplates();
        BG_TTemplate[] templates2 = new BG_TTemplate[templates.size()];
        templates.toArray(templates2);
        BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
        predicateEditor.setRelationships(relationships);
        predicateEditor.setTemplates(templates2);
        // The key array and the label array are parallel, key i being shown with label i, so they
        // must keep the same length and order.
        final BG_TScopeEditor scopeEditor = new BG_TScopeEditor(new String[] { "ec_s@descriptiveName", "ec_s@AEProd-Prodid", "ec_t@description", "ec_s@AEProd-Cusref",
                "ec_no@AEProd-Parts.ec_no@AEProd-Barcodes.ec_s@code" }, new String[] { Loc.translate("clproducts.scope.PRODUCT_NAME"), Loc.translate("clproducts.scope.PRODUCT_ID"),
                        Loc.translate("clproducts.scope.PRODUCT_DESCRIPTION"), Loc.translate("clproducts.scope.CUSTOMER_REFERENCE"), Loc.translate("clproducts.scope.BARCODE_CODE") });
        scopeEditor.setRelationships(relationships);
        scopeEditor.setSearchField(searchField);
        BG_IPredicate defaultPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] { new BG_TComparisonPredicate("ec_s@descriptiveName",
                new BG_TStringRule()) });
        PL_TScopeBar scopeBar = new PL_TScopeBar();
        scopeBar.setScopeEditor(scopeEditor);
        scopeBar.setPredicateEditor(predicateEditor);
        scopeBar.setSearchField(searchField);
        scopeBar.setDefaultPredicate(defaultPredicate);
        scopeBar.getSaveButton().setVisible(true);
        return scopeBar;
    }

    private BG_TPopupMenu createProductsTablePopupMenu() {
        BG_TPopupMenu result = new BG_TPopupMenu();
        // setIcon(null) removes the icon from this menu item only; the action keeps its small icon
        // for the toolbar.
        result.add(mInfoAction).setIcon(null);
        result.add(mExploreAction);
        result.addSeparator();
        result.add(mDownloadProductsAction);
        result.add(mDeleteAction).setIcon(null);
        result.addSeparator();
        // The table popup differs from the list popup only in its last entry, which opens the
        // table's view options.
        result.add(new ShowViewOptionsForProductTableAction());
        return result;
    }

    private BG_TPopupMenu createProductsListPopupMenu() {
        BG_TPopupMenu result = new BG_TPopupMenu();
        result.add(mInfoAction).setIcon(null);
        result.add(mExploreAction);
        result.addSeparator();
        result.add(mDownloadProductsAction);
        result.add(mDeleteAction).setIcon(null);
        result.addSeparator();
        // The last entry opens the view options of the icons list.
        result.add(new ShowViewOptionsForProductListAction());
        return result;
    }

    /**
     * With storage on, cached previews are cleared and only the active view reloads; the other
     * reloads when setViewMode switches to it. With storage off, the monitor is asked to check
     * again, and its property change may then call configureRootPanel.
     */
    private void refresh() {
        if (mProductStorageEnabled) {
            mPreviewManager.clear();
            if (VIEW_MODE_ICONS.equals(mViewMode)) {
                mProductsList.refresh();
            } else if (VIEW_MODE_LIST.equals(mViewMode)) {
                mProductsTable.refresh();
            }
        } else {
            ProductStorageMonitor.getInstance().refresh();
        }
    }

    /**
     * Shows a product only when exactly one item is selected in the active view, while zero or
     * several selections clear the panel. The product comes from getCachedElementAt on the paging
     * model; a mode matching neither constant leaves the panel as it is.
     */
    private void updateProductDetailsPanel() {
        if (VIEW_MODE_ICONS.equals(mViewMode)) {
            int[] selectedIndices = mProductsList.getSelectedIndices();
            if (selectedIndices.length != 1) {
                mProductDetailsPanel.setProduct(null);
            } else {
                int selectedIndex = selectedIndices[0];
                @SuppressWarnings("unchecked")
                BG_TScrollListModel<CM_TCloudProduct> productsListModel = (BG_TScrollListModel<CM_TCloudProduct>) mProductsList.getModel();
                CM_TCloudProduct product = productsListModel.getCachedElementAt(selectedIndex);
                mProductDetailsPanel.setProduct(product);
            }
        } else if (VIEW_MODE_LIST.equals(mViewMode)) {
            int[] selectedRows = mProductsTable.getSelectedRows();
            if (selectedRows.length != 1) {
                mProductDetailsPanel.setProduct(null);
            } else {
                int selectedRow = selectedRows[0];
                @SuppressWarnings("unchecked")
                BG_TScrollTableModel<CM_TCloudProduct> productsTableModel = (BG_TScrollTableModel<CM_TCloudProduct>) mProductsTable.getModel();
                CM_TCloudProduct product = productsTableModel.getCachedElementAt(selectedRow);
                mProductDetailsPanel.setProduct(product);
            }
        }
    }

    /**
     * Uses the same single-selection rule for parts, reading the parts model with getElementAt.
     */
    private void updateProductPartDetailsPanel() {
        int[] selectedIndices = mProductPartsList.getSelectedIndices();
        if (selectedIndices.length != 1) {
            mProductPartDetailsPanel.setProductPart(null);
        } else {
            int selectedIndex = selectedIndices[0];
            ProductPart productPart = mProductPartsList.getModel().getElementAt(selectedIndex);
            mProductPartDetailsPanel.setProductPart(productPart);
        }
    }

    /**
     * Sets the plugin status from the active view. With nothing selected it reports one product
     * when exactly one is loaded, and otherwise the model total; with a selection it reports the
     * selected count against the total. Any mode other than icons reads the table.
     */
    private void updateStatus() {
        if (VIEW_MODE_ICONS.equals(mViewMode)) {
            @SuppressWarnings("unchecked")
            BG_TScrollListModel<CM_TCloudProduct> productsListModel = (BG_TScrollListModel<CM_TCloudProduct>) mProductsList.getModel();
            int[] selectedIndices = mProductsList.getSelectedIndices();
            if (0 == selectedIndices.length) {
                // The one-product case checks the loaded size, while the other messages report
                // getTotal.
                if (productsListModel.getSize() == 1) {
                    setStatus(Loc.translate("clproducts.status.ONE_PRODUCT"));
                } else {
                    setStatus(Loc.translate("clproducts.status.MULTIPLE_PRODUCTS", productsListModel.getTotal()));
                }
            } else {
                setStatus(Loc.translate("clproducts.status.SELECTED_PRODUCTS", selectedIndices.length, productsListModel.getTotal()));
            }
            // Products beyond those loaded, e.g. a total of 250 with 100 loaded gives 150, shown
            // with the model's maximum size; the label is hidden when the result is zero or less
            // and keeps its old text.
            int moreSize = productsListModel.getTotal() - productsListModel.getSize();
            if (moreSize > 0) {
                mProductsListStatus.setText(Loc.translate("clproducts.status.MORE_PRODUCTS", moreSize, productsListModel.getMaximumSize()));
            }
            mProductsListStatus.setVisible(moreSize > 0);
        } else {
            @SuppressWarnings("unchecked")
            BG_TScrollTableModel<CM_TCloudProduct> productsTableModel = (BG_TScrollTableModel<CM_TCloudProduct>) mProductsTable.getModel();
            int[] selectedRows = mProductsTable.getSelectedRows();
            if (0 == selectedRows.length) {
                if (productsTableModel.getRowCount() == 1) {
                    setStatus(Loc.translate("clproducts.status.ONE_PRODUCT"));
                } else {
                    setStatus(Loc.translate("clproducts.status.MULTIPLE_PRODUCTS", productsTableModel.getTotal()));
                }
            } else {
                setStatus(Loc.translate("clproducts.status.SELECTED_PRODUCTS", selectedRows.length, productsTableModel.getTotal()));
            }
            int moreSize = productsTableModel.getTotal() - productsTableModel.getRowCount();
            if (moreSize > 0) {
                mProductsTableStatus.setText(Loc.translate("clproducts.status.MORE_PRODUCTS", moreSize, productsTableModel.getMaximumRowCount()));
            }
            mProductsTableStatus.setVisible(moreSize > 0);
        }
    }

    /**
     * Info and Explore need exactly one selected product; Download and Delete need at least one.
     * Any mode other than icons reads the table selection.
     */
    private void updateEnabledState() {
        int[] selectedRows;
        if (VIEW_MODE_ICONS.equals(mViewMode)) {
            selectedRows = mProductsList.getSelectedIndices();
        } else {
            selectedRows = mProductsTable.getSelectedRows();
        }
        mInfoAction.setEnabled(selectedRows.length == 1);
        mExploreAction.setEnabled(selectedRows.length == 1);
        mDownloadProductsAction.setEnabled(selectedRows.length > 0);
        mDeleteAction.setEnabled(selectedRows.length > 0);
    }

    /**
     * Opens the parts card for the single product selected in the icons list; with zero or several
     * selected, the parts list gets null and the title shows "--". It reads mProductsList whatever
     * mViewMode is, using getElementAt.
     */
    private void displayProduct() {
        CM_TCloudProduct product = null;
        int[] selectedIndices = mProductsList.getSelectedIndices();
        if (selectedIndices.length == 1) {
            int selectedIndex = selectedIndices[0];
            product = mProductsList.getModel().getElementAt(selectedIndex);
        }
        mProductPartsList.setProduct(product);
        mProductPartsNavigationBar.setTitle(product == null ? "--" : product.getName());
        // The card is shown before the slider is set so that SliderChangeHandler, which checks
        // visibility, applies the new value to the parts list rather than the products list.
        mCardLayout.show(mPanel, "ProductPartsPanel");
        mSlider.setValue(mProductPartsList.getPreviewSize().width);
        updateStatus();
    }

    /**
     * For the current mode it only resyncs both toggle actions' selected state; this restores a
     * toggle button that was clicked while already selected and so turned itself off. For a new
     * mode it stores the mode, swaps in the matching scroll pane and refreshes that view, then
     * updates the toggles, the slider item, shown in icons mode only, the status, the actions and
     * the details.
     */
    private void setViewMode(String viewMode) {
        if (viewMode.equals(mViewMode)) {
            mViewAsIconsAction.putValue(Action.SELECTED_KEY, VIEW_MODE_ICONS.equals(mViewMode));
            mViewAsListAction.putValue(Action.SELECTED_KEY, VIEW_MODE_LIST.equals(mViewMode));
        } else {
            mViewMode = viewMode;
            if (VIEW_MODE_ICONS.equals(mViewMode)) {
                mProductDetailsSplitPane.setLeftComponent(mScrollableProductsList);
                mProductsList.refresh();
            } else if (VIEW_MODE_LIST.equals(mViewMode)) {
                mProductDetailsSplitPane.setLeftComponent(mScrollableProductsTable);
                mProductsTable.refresh();
            }
            mViewAsIconsAction.putValue(Action.SELECTED_KEY, VIEW_MODE_ICONS.equals(mViewMode));
            mViewAsListAction.putValue(Action.SELECTED_KEY, VIEW_MODE_LIST.equals(mViewMode));
            mSliderToolbarItem.setVisible(VIEW_MODE_ICONS.equals(mViewMode));
            updateStatus();
            updateEnabledState();
            updateProductDetailsPanel();
        }
    }

    /**
     * Turns a product list into one predicate that matches those products by name within their
     * location. Products are grouped by location; each group becomes an AND of a location test and
     * the name test, with several names ORed, and the groups are then ORed, single entries being
     * used without wrapping. Example: A and B in X plus C in Y give OR(AND(loc X, OR(A, B)),
     * AND(loc Y, C)), ordered by HashMap iteration.
     */
    private static BG_IPredicate asPredicate(List<CM_TCloudProduct> products) {
        Map<String, List<BG_IPredicate>> scopePredicates = new HashMap<>();
        for (CM_TCloudProduct product : products) {
            // Null entries are skipped; a list that is empty or all null reaches the final step
            // with no groups and yields an OR compound without children.
            if (null != product) {
                String scope = product.getLocation();
                // Each name goes through BG_TStringRule.escape for the IS operator before it
                // becomes the rule value; the location gets the same treatment below.
                String productName = BG_TStringRule.escape(product.getName(), BG_TStringRule.Operator.IS);
                BG_TStringRule filterRule = new BG_TStringRule(BG_TStringRule.Operator.IS, productName);
                BG_IPredicate filterPredicate = new BG_TComparisonPredicate("ec_s@descriptiveName", filterRule);
                List<BG_IPredicate> scopePredicate = scopePredicates.get(scope);
                // The first product seen in a location creates that location's list; later
                // products in the same location append to it.
                if (null == scopePredicate) {
                    scopePredicate = new ArrayList<>();
                    scopePredicates.put(scope, scopePredicate);
                }
                scopePredicate.add(filterPredicate);
            }
        }
        List<BG_IPredicate> finalPredicates = new ArrayList<>();
        for (Map.Entry<String, List<BG_IPredicate>> entry : scopePredicates.entrySet()) {
            String scope = entry.getKey();
            List<BG_IPredicate> productNamePredicates = entry.getValue();
            String scopeName = BG_TStringRule.escape(scope, BG_TStringRule.Operator.IS);
            BG_TStringRule scopeRule = new BG_TStringRule(BG_TStringRule.Operator.IS, scopeName);
            // Locations are matched on their own key, separate from the name key used above.
            BG_IPredicate scopePredicate = new BG_TComparisonPredicate("ec_s@AEProd-Location", scopeRule);
            BG_IPredicate productNamePredicate = null;
            if (productNamePredicates.size() == 1) {
                productNamePredicate = productNamePredicates.get(0);
            } else {
                BG_IPredicate[] temp = new BG_IPredicate[productNamePredicates.size()];
                productNamePredicates.toArray(temp);
                productNamePredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, temp);
            }
            BG_IPredicate finalPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] { scopePredicate, productNamePredicate });
            finalPredicates.add(finalPredicate);
        }
        BG_IPredicate result = null;
        if (finalPredicates.size() == 1) {
            result = finalPredicates.get(0);
        } else {
            BG_IPredicate[] temp = new BG_IPredicate[finalPredicates.size()];
            finalPredicates.toArray(temp);
            result = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, temp);
        }
        return result;
    }

    /**
     * Slider whose preferred width is fixed at 110, keeping the height the look and feel computes,
     * and whose maximum size equals the preferred size so toolbar layouts cannot stretch it.
     */
    private class Slider extends JSlider {

        public Slider(int min, int max) {
            super(min, max);
            setOpaque(false);
            // The small sizeVariant is the Aqua look and feel's client property for a small
            // control.
            putClientProperty("JComponent.sizeVariant", "small");
        }

        /** @see javax.swing.JComponent#getPreferredSize() */
        @Override
        public Dimension getPreferredSize() {
            Dimension preferredSize = super.getPreferredSize();
            preferredSize.width = 110;
            return preferredSize;
        }

        /** @see javax.swing.JComponent#getMaximumSize() */
        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }
    }

    /**
     * Opens the configuration editor for the named cloud service class, owned by the window that
     * contains this plugin's panel.
     */
    private class ConfigureAction extends AbstractAction {

        public ConfigureAction() {
            super(Loc.translate("applications.button.configure"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            Window owner = SwingUtilities.getWindowAncestor(getPanel());
            CFS_TManager.getInstance().openConfig(owner, "com.dorviza.server.cloud.map.cfsedt.CFS_TEskoCloudService", null);
        }
    }

    /**
     * Confirms with the user and sends a download request for the active view's selection to the
     * cloud proxy, with LIMIT set to 100. More than 100 selected with every item in the model
     * selected downloads by the scope bar's current predicate; more than 100 with only some
     * selected is refused with a message; 100 or fewer builds a predicate through asPredicate.
     * Example: 150 of 150 selected downloads by filter, while 150 of 200 is refused.
     */
    private class DownloadProductsAction extends AbstractAction {

        public DownloadProductsAction() {
            putValue(NAME, Loc.translate("clproducts.menuitem.DOWNLOAD"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            final int LIMIT = 100;
            BG_IPredicate predicate = null;
            // The checkbox is placed in the confirm dialog, and its state after the dialog is
            // passed as the second argument of DownloadProductFromCloud.
            BG_TCheckBox checkBox = new BG_TCheckBox(Loc.translate("clproducts.checkbox.DOWNLOAD_DATA_ZONE"));
            if (VIEW_MODE_ICONS.equals(mViewMode)) {
                int[] selectedIndices = mProductsList.getSelectedIndices();
                if (selectedIndices.length > LIMIT && selectedIndices.length == mProductsList.getModel().getSize()) {
                    predicate = mScopeBar.getPredicate();
                    // Any non-zero answer from Msg.yesc returns without sending a request.
                    if (0 != Msg.yesc(getPanel(), Loc.translate("clproducts.message.DOWNLOADPRODUCTSBYFILTER"), Loc.translate("clproducts.info.DOWNLOADPRODUCTSBYFILTER"), null, checkBox)) {
                        return;
                    }
                } else if (selectedIndices.length > LIMIT) {
                    Msg.inf(getPanel(), Loc.translate("clproducts.message.DOWNLOADPRODUCTSLIMIT", LIMIT), Loc.translate("clproducts.info.DOWNLOADPRODUCTSLIMIT"));
                    return;
                } else {
                    @SuppressWarnings("unchecked")
                    List<CM_TCloudProduct> products = BG_TScrollListUtilities.getSelectedElements(mProductsList);
                    predicate = asPredicate(products);
                    // A single product is named in the confirmation text; several products get a
                    // generic message.
                    if (products.size() == 1) {
                        String productname = products.get(0).getName();
                        if (0 != Msg.yesc(getPanel(), Loc.translate("clproducts.message.DOWNLOADPRODUCT", productname), Loc.translate("clproducts.info.DOWNLOADPRODUCT"), null, checkBox)) {
                            return;
                        }
                    } else if (0 != Msg.yesc(getPanel(), Loc.translate("clproducts.message.DOWNLOADPRODUCTS"), Loc.translate("clproducts.info.DOWNLOADPRODUCTS"), null, checkBox)) {
                        return;
                    }
                }
            } else if (VIEW_MODE_LIST.equals(mViewMode)) {
                int[] selectedRows = mProductsTable.getSelectedRows();
                if (selectedRows.length > LIMIT && selectedRows.length == mProductsTable.getModel().getRowCount()) {
                    predicate = mScopeBar.getPredicate();
                    if (0 != Msg.yesc(getPanel(), Loc.translate("clproducts.message.DOWNLOADPRODUCTSBYFILTER"), Loc.translate("clproducts.info.DOWNLOADPRODUCTSBYFILTER"), null, checkBox)) {
                        return;
                    }
                } else if (selectedRows.length > LIMIT) {
                    Msg.inf(getPanel(), Loc.translate("clproducts.message.DOWNLOADPRODUCTSLIMIT", LIMIT), Loc.translate("clproducts.info.DOWNLOADPRODUCTSLIMIT"));
                    return;
                } else {
                    @SuppressWarnings("unchecked")
                    List<CM_TCloudProduct> products = BG_TScrollTableUtilities.getSelectedElements(mProductsTable);
                    predicate = asPredicate(products);
                    if (products.size() == 1) {
                        String productname = products.get(0).getName();
                        if (0 != Msg.yesc(getPanel(), Loc.translate("clproducts.message.DOWNLOADPRODUCT", productname), Loc.translate("clproducts.info.DOWNLOADPRODUCT"), null, checkBox)) {
                            return;
                        }
                    } else if (0 != Msg.yesc(getPanel(), Loc.translate("clproducts.message.DOWNLOADPRODUCTS"), Loc.translate("clproducts.info.DOWNLOADPRODUCTS"), null, checkBox)) {
                        return;
                    }
                }
            }
            // The request is made on the calling thread with the string from
            // UserInfo.Who().toString2(); any exception is printed and shown in an error dialog.
            try {
                boolean downloadDataZoneResources = checkBox.isSelected();
                getCMProxy().DownloadProductFromCloud(predicate, downloadDataZoneResources, UserInfo.Who().toString2());
            } catch (Exception e) {
                e.printStackTrace();
                Msg.err(getPanel(), Loc.translate("clproducts.title.FAILED_TO_DOWNLOAD_PRODUCT"), e.getLocalizedMessage());
            }
        }
    }

    /**
     * Follows the same three selection cases and LIMIT of 100 as DownloadProductsAction, but its
     * confirm dialogs carry a Delete caption instead of a checkbox and it calls
     * removeProductFromCloud.
     */
    private class DeleteProductsAction extends AbstractAction {

        public DeleteProductsAction() {
            putValue(NAME, Loc.translate("clproducts.menuitem.DELETE"));
            putValue(SMALL_ICON, BG_TImageIcon.LoadImageFor("delete_button"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            final int LIMIT = 100;
            BG_IPredicate predicate = null;
            if (VIEW_MODE_ICONS.equals(mViewMode)) {
                int[] selectedIndices = mProductsList.getSelectedIndices();
                if (selectedIndices.length > LIMIT && selectedIndices.length == mProductsList.getModel().getSize()) {
                    predicate = mScopeBar.getPredicate();
                    if (0 != Msg.yesc(getPanel(), Loc.translate("clproducts.message.DELETEPRODUCTSBYFILTER"), Loc.translate("clproducts.info.DELETEPRODUCTSBYFILTER"), Loc
                            .translate("applications.caption.DELETE"))) {
                        return;
                    }
                } else if (selectedIndices.length > LIMIT) {
                    Msg.inf(getPanel(), Loc.translate("clproducts.message.DELETEPRODUCTSLIMIT", LIMIT), Loc.translate("clproducts.info.DELETEPRODUCTSLIMIT"));
                    return;
                } else {
                    @SuppressWarnings("unchecked")
                    List<CM_TCloudProduct> products = BG_TScrollListUtilities.getSelectedElements(mProductsList);
                    predicate = asPredicate(products);
                    if (products.size() == 1) {
                        String productname = products.get(0).getName();
                        if (0 != Msg.yesc(getPanel(), Loc.translate("clproducts.message.DELETEPRODUCT", productname), Loc.translate("clproducts.info.DELETEPRODUCT"), Loc
                                .translate("applications.caption.DELETE"))) {
                            return;
                        }
                    } else if (0 != Msg.yesc(getPanel(), Loc.translate("clproducts.message.DELETEPRODUCTS"), Loc.translate("clproducts.info.DELETEPRODUCTS"), Loc.translate("applications.caption.DELETE"))) {
                        return;
                    }
                }
            } else if (VIEW_MODE_LIST.equals(mViewMode)) {
                int[] selectedRows = mProductsTable.getSelectedRows();
                if (selectedRows.length > LIMIT && selectedRows.length == mProductsTable.getModel().getRowCount()) {
                    predicate = mScopeBar.getPredicate();
                    if (0 != Msg.yesc(getPanel(), Loc.translate("clproducts.message.DELETEPRODUCTSBYFILTER"), Loc.translate("clproducts.info.DELETEPRODUCTSBYFILTER"), Loc
                            .translate("applications.caption.DELETE"))) {
                        return;
                    }
                } else if (selectedRows.length > LIMIT) {
                    Msg.inf(getPanel(), Loc.translate("clproducts.message.DELETEPRODUCTSLIMIT", LIMIT), Loc.translate("clproducts.info.DELETEPRODUCTSLIMIT"));
                    return;
                } else {
                    @SuppressWarnings("unchecked")
                    List<CM_TCloudProduct> products = BG_TScrollTableUtilities.getSelectedElements(mProductsTable);
                    predicate = asPredicate(products);
                    if (products.size() == 1) {
                        String productname = products.get(0).getName();
                        if (0 != Msg.yesc(getPanel(), Loc.translate("clproducts.message.DELETEPRODUCT", productname), Loc.translate("clproducts.info.DELETEPRODUCT"), Loc
                                .translate("applications.caption.DELETE"))) {
                            return;
                        }
                    } else if (0 != Msg.yesc(getPanel(), Loc.translate("clproducts.message.DELETEPRODUCTS"), Loc.translate("clproducts.info.DELETEPRODUCTS"), Loc.translate("applications.caption.DELETE"))) {
                        return;
                    }
                }
            }
            // As with download, the request runs on the calling thread, and any exception is
            // printed and reported with an error dialog.
            try {
                getCMProxy().removeProductFromCloud(predicate, UserInfo.Who().toString2());
            } catch (Exception e) {
                e.printStackTrace();
                Msg.err(getPanel(), Loc.translate("clproducts.title.FAILED_TO_DELETE_PRODUCT"), e.getLocalizedMessage());
            }
        }
    }

    private class ShowViewOptionsForProductListAction extends AbstractAction {

        public ShowViewOptionsForProductListAction() {
            putValue(NAME, Loc.translate("clproducts.menuitem.SHOW_VIEW_OPTIONS"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            Window owner = SwingUtilities.getWindowAncestor(getPanel());
            // Opens the list's view options dialog, owned by the plugin's window.
            CL_TProductsList.showViewOptions(owner, mProductsList);
        }
    }

    private class ShowViewOptionsForProductTableAction extends AbstractAction {

        public ShowViewOptionsForProductTableAction() {
            putValue(NAME, Loc.translate("clproducts.menuitem.SHOW_VIEW_OPTIONS"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            Window owner = SwingUtilities.getWindowAncestor(getPanel());
            // Opens the table's view options dialog, owned by the plugin's window.
            CL_TProductsTable.showViewOptions(owner, mProductsTable);
        }
    }

    /**
     * Drill-down action: Down with the menu shortcut key on macOS, Alt+Down elsewhere. It opens
     * the parts card through displayProduct and then moves focus to the parts list; its name uses
     * the same PRODUCTS label key as the back action.
     */
    private class DisplayProductPartsAction extends AbstractAction {

        public DisplayProductPartsAction() {
            putValue(NAME, Loc.translate("clproducts.button.PRODUCTS"));
            if (BG_TSystem.MAC_OS_X) {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            } else {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK));
            }
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            displayProduct();
            mProductPartsList.requestFocusInWindow();
        }
    }

    /**
     * Back action used by the navigation bar button and the parts card key binding: it shows the
     * products card, resyncs the slider to the products list preview width, updates the status and
     * focuses the products list. The card switch comes before the slider for the same reason as in
     * displayProduct.
     */
    private class DisplayProductsAction extends AbstractAction {

        public DisplayProductsAction() {
            putValue(NAME, Loc.translate("clproducts.button.PRODUCTS"));
            if (BG_TSystem.MAC_OS_X) {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            } else {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK));
            }
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            mCardLayout.show(mPanel, "ProductsPanel");
            mSlider.setValue(mProductsList.getPreviewSize().width);
            updateStatus();
            mProductsList.requestFocusInWindow();
        }
    }

    /**
     * Parts card header with a back button and a title between struts and glue. It reads
     * mDisplayProductsAction when constructed, so that action must exist before createPanel runs,
     * as init ensures.
     */
    private class ProductPartsNavigationBar extends BG_TNavigationBar {

        private JLabel mTitle;

        public ProductPartsNavigationBar() {
            mTitle = new BG_TNavigationBarLabel();
            // A minimum width of 20 and height of 0 let the layout squeeze a long product name.
            mTitle.setMinimumSize(new Dimension(20, 0));
            BG_TNavigationBarButton backButton = new BG_TNavigationBarButton(mDisplayProductsAction);
            backButton.setBackButtonPainted(true);
            setLayout(new BG_TParameterBoxLayout());
            add(backButton);
            add(Box.createHorizontalStrut(13));
            add(Box.createHorizontalGlue());
            add(mTitle);
            add(Box.createHorizontalStrut(13));
            add(Box.createHorizontalGlue());
        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }
    }

    /**
     * Reacts only to productStorageEnabled; any new value other than Boolean.TRUE, including null,
     * is treated as disabled.
     */
    private class PropertyChangeHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if ("productStorageEnabled".equals(event.getPropertyName())) {
                Object value = event.getNewValue();
                configureRootPanel(Boolean.TRUE.equals(value));
            }
        }
    }

    private class SearchHandler extends PL_TSearchHandler {

        public SearchHandler(PL_TScopeBar scopeBar) {
            super(scopeBar);
        }

        @Override
        public void applyFilter(PL_TFilter filter, Object context) {
            // The base class applies the filter to the scope bar first, so the debouncer's
            // updatePredicate runs with that filter already in place.
            super.applyFilter(filter, context);
            mDebouncer.updatePredicate();
        }
    }

    private class ProductsDoubleClickHandler extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent event) {
            // Only an unconsumed left double-click opens the info dialog, and only while
            // InfoAction is enabled, which means exactly one product is selected. The new
            // ActionEvent reuses the mouse event's source and id.
            if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2 && !event.isConsumed() && mInfoAction.isEnabled()) {
                mInfoAction.actionPerformed(new ActionEvent(event.getSource(), event.getID(), (String) mInfoAction.getValue(Action.ACTION_COMMAND_KEY)));
            }
        }
    }

    private class ProductsTableModelHandler implements TableModelListener {

        @Override
        public void tableChanged(TableModelEvent event) {
            // Any table model change updates the status counts.
            updateStatus();
        }
    }

    private class ProductsListDataHandler implements ListDataListener {

        @Override
        public void intervalAdded(ListDataEvent event) {
            listChanged(event);
        }

        @Override
        public void intervalRemoved(ListDataEvent event) {
            listChanged(event);
        }

        @Override
        public void contentsChanged(ListDataEvent event) {
            listChanged(event);
        }

        /**
         * All three list data events lead to the same status update.
         */
        private void listChanged(ListDataEvent event) {
            updateStatus();
        }
    }

    private class ProductsListSelectionHandler implements ListSelectionListener {

        /**
         * Serves both the list and the table and reacts to adjusting events too, unlike the parts
         * handler, so details, status and actions follow the selection while it is still being
         * dragged.
         */
        @Override
        public void valueChanged(ListSelectionEvent event) {
            updateProductDetailsPanel();
            updateStatus();
            updateEnabledState();
        }
    }

    private class ProductsListPreviewSizeHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Only the width is read. If it differs from the slider, SliderChangeHandler sets a
            // square size of that width while the products card is visible, e.g. 120 by 90 becomes
            // 120 by 120; an unchanged slider value fires no change event.
            mSlider.setValue(mProductsList.getPreviewSize().width);
        }
    }

    private class ProductPartListSelectionHandler implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent event) {
            // Intermediate adjusting events are skipped, so the part details update once the
            // selection settles.
            if (!event.getValueIsAdjusting()) {
                updateProductPartDetailsPanel();
                updateStatus();
            }
        }
    }

    private class PredicateChangeHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Hands each new scope bar predicate to the debouncer; the views receive it only when
            // FilterChangeHandler fires.
            mDebouncer.setPredicate((BG_IPredicate) event.getNewValue());
        }
    }

    private class FilterChangeHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Both views get the debounced predicate so the inactive one is already current when
            // switched to, but only the active view refreshes now; setViewMode refreshes the other
            // on a switch.
            mProductsList.setPredicate(mDebouncer.getPredicate());
            mProductsTable.setPredicate(mDebouncer.getPredicate());
            if (VIEW_MODE_ICONS.equals(mViewMode)) {
                mProductsList.refresh();
            } else if (VIEW_MODE_LIST.equals(mViewMode)) {
                mProductsTable.refresh();
            }
        }
    }

    private class SliderChangeHandler implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent event) {
            // The value becomes a square preview size for whichever card is visible, e.g. 150
            // gives 150 by 150; CardLayout normally leaves just one of the two cards visible.
            int newSize = mSlider.getValue();
            if (mProductsPanel.isVisible()) {
                mProductsList.setPreviewSize(new Dimension(newSize, newSize));
            }
            if (mProductPartsPanel.isVisible()) {
                mProductPartsList.setPreviewSize(new Dimension(newSize, newSize));
            }
        }
    }

    private class ScrollPageHandler implements BG_IScrollPageListener<CM_TCloudProduct> {

        /**
         * Sets the plugin busy while a page of products is being fetched and clears it once the
         * page arrives.
         */
        public void scrollPageFetching(BG_TScrollPageEvent<CM_TCloudProduct> event) {
            setBusy(true);
        }

        public void scrollPageFetched(BG_TScrollPageEvent<CM_TCloudProduct> event) {
            setBusy(false);
        }
    }

    private class RefreshAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent event) {
            // Delegates to refresh, which reloads products or rechecks storage depending on the
            // storage state.
            refresh();
        }
    }

    private class InfoAction extends AbstractAction {

        public InfoAction() {
            putValue(NAME, Loc.translate("p.m.PROP"));
            putValue(SMALL_ICON, BG_TImageIcon.LoadImageFor("f_info"));
        }

        /**
         * Opens the info dialog for the single selected product of the active view, read with
         * getCachedElementAt; any other selection count does nothing.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            if (VIEW_MODE_ICONS.equals(mViewMode)) {
                int[] selectedIndices = mProductsList.getSelectedIndices();
                if (1 == selectedIndices.length) {
                    Window owner = SwingUtilities.getWindowAncestor(getPanel());
                    int index = selectedIndices[0];
                    @SuppressWarnings("unchecked")
                    BG_TScrollListModel<CM_TCloudProduct> productsListModel = (BG_TScrollListModel<CM_TCloudProduct>) mProductsList.getModel();
                    CM_TCloudProduct product = productsListModel.getCachedElementAt(index);
                    CL_TProductInfoDialog.showInfo(owner, product, mPreviewManager);
                }
            } else if (VIEW_MODE_LIST.equals(mViewMode)) {
                int[] selectedRows = mProductsTable.getSelectedRows();
                if (1 == selectedRows.length) {
                    Window owner = SwingUtilities.getWindowAncestor(getPanel());
                    int row = selectedRows[0];
                    @SuppressWarnings("unchecked")
                    BG_TScrollTableModel<CM_TCloudProduct> productsTableModel = (BG_TScrollTableModel<CM_TCloudProduct>) mProductsTable.getModel();
                    CM_TCloudProduct product = productsTableModel.getCachedElementAt(row);
                    CL_TProductInfoDialog.showInfo(owner, product, mPreviewManager);
                }
            }
        }
    }

    private class ViewModeAction extends AbstractAction {

        /**
         * Fixed at construction; each toggle action always requests the same mode.
         */
        private String mTargetViewMode;

        public ViewModeAction(String viewMode) {
            mTargetViewMode = viewMode;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            setViewMode(mTargetViewMode);
        }
    }

    private class ExploreAction extends AbstractAction {

        public ExploreAction() {
            putValue(NAME, Loc.translate("p.m.EXPLORER"));
        }

        /**
         * Opens a non-modal cloud file browser rooted at the cloud path and node of the single
         * product selected in the active view. The column at model index 3 of the file table is
         * hidden, and the popup offers saving to the downloads folder, plus viewing files when
         * allowed. The yes button is relabelled Close and made the default cancel button, and the
         * cancel button is hidden.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            CM_TCloudProduct product = null;
            if (VIEW_MODE_ICONS.equals(mViewMode)) {
                int[] selectedIndices = mProductsList.getSelectedIndices();
                if (1 == selectedIndices.length) {
                    int index = selectedIndices[0];
                    @SuppressWarnings("unchecked")
                    BG_TScrollListModel<CM_TCloudProduct> productsListModel = (BG_TScrollListModel<CM_TCloudProduct>) mProductsList.getModel();
                    product = productsListModel.getCachedElementAt(index);
                }
            } else if (VIEW_MODE_LIST.equals(mViewMode)) {
                int[] selectedRows = mProductsTable.getSelectedRows();
                if (1 == selectedRows.length) {
                    int index = selectedRows[0];
                    @SuppressWarnings("unchecked")
                    BG_TScrollTableModel<CM_TCloudProduct> productsTableModel = (BG_TScrollTableModel<CM_TCloudProduct>) mProductsTable.getModel();
                    product = productsTableModel.getCachedElementAt(index);
                }
            }
            if (product != null) {
                Window owner = SwingUtilities.getWindowAncestor(getPanel());
                TGFS_TCloudFilePickDialog dialog = new TGFS_TCloudFilePickDialog(owner);
                dialog.setModal(false);
                dialog.setRootJobFolder(false);
                dialog.setRoot(product.getCloudPath(), product.getNodeID());
                FS_TCloudTable table = dialog.getTable();
                BG_TColumnUtilities.hideColumn(table, 3);
                JPopupMenu popupMenu = new JPopupMenu();
                // The setting is read as a string with a default of "0"; only the exact value "1"
                // adds the viewFiles action.
                String canBeDownloadedNow = BGUtilities.GetString("pilot.viewcloudfiles", "0");
                if ("1".equals(canBeDownloadedNow)) {
                    popupMenu.add(table.getActionMap().get("viewFiles"));
                }
                popupMenu.add(table.getActionMap().get("saveToDownloadsFolder"));
                table.setComponentPopupMenu(popupMenu);
                dialog.setTitle(Loc.translate("applications.fileselector.popup.Explore"));
                dialog.getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
                dialog.getCancelButton().setVisible(false);
                dialog.setDefaultCancelButton(dialog.getYesButton());
                dialog.setVisible(true);
            }
        }
    }
}
