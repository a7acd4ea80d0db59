/*
 * Shows cloud products in a sortable, paged Swing table whose rows are whole CM_TCloudProduct
 * objects, not per-column values. ScrollDataProvider builds a JSON search request from the current
 * predicate and the selected sort header, and sends it through the cloud proxy one page at a time.
 * The renderers then read each column's value from the product. NameRenderer adds a preview
 * thumbnail, fetched on demand from the preview manager, and a row of status dots. View options
 * (icon size, preview, status) travel as a string-keyed map between the table and a modal dialog,
 * and each change rebuilds the name renderer and the row height.
 */
package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.es.ES_TQueryClauseBuilder;
import com.ralletor.bg.core.server.products.bs.base.CustomFields;
import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.OrderMaterial;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollDataProvider;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPage;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.cloud.map.clt.CM_TCloudProduct;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Table for displaying AE products from the cloud.
 */
public class CL_TProductsTable extends BG_TTable {

    /**
     * Model column indices. The switch statements in getColumnName, getColumnValue and
     * getAttributeName key on these values, so renumbering one column means changing all three.
     */
    public static final int COLUMN_NAME = 0;
    public static final int COLUMN_PRODUCT_ID = 1;
    public static final int COLUMN_PRODUCT_DESCRIPTION = 2;
    public static final int COLUMN_ORDER_MATERIAL = 3;
    public static final int COLUMN_CUSTOMER_NAME = 4;
    public static final int COLUMN_CUSTOMER_REFERENCE = 5;
    public static final int COLUMN_CREATION_DATE = 6;
    public static final int COLUMN_CATEGORY_1 = 7;
    public static final int COLUMN_CATEGORY_2 = 8;
    public static final int COLUMN_CATEGORY_3 = 9;
    public static final int COLUMN_STATUS = 10;
    public static final int COLUMN_UPLOADED_FROM = 11;
    public static final int COLUMN_UPLOAD_DATE = 12;
    public static final int COLUMN_LOCATION_CATEGORY = 13;

    /**
     * Must equal the number of indices above, 14, because the model is sized from it and the
     * constructor creates one TableColumn per model column.
     */
    public static final int COLUMN_COUNT = 14;

    /**
     * Read by ScrollDataProvider on every page request, so a new predicate only affects rows
     * loaded after the next refresh.
     */
    private BG_IPredicate mPredicate;
    private ColumnSelector mColumnSelector;
    private CL_TProductPartPreviewManager mPreviewManager;
    private PreviewHandler mPreviewHandler;
    /**
     * Starts at 14x14, the same size as the dialog's "small" entry. Replaced, not mutated, by
     * setViewOptions, and copied into each NameRenderer.
     */
    private Dimension mIconSize = new Dimension(14, 14);
    /**
     * These flags are copied into a NameRenderer when it is built, so changing them has no visible
     * effect until reconfigureCellRenderer creates a new renderer.
     */
    private boolean mShowPreview = true;
    private boolean mShowStatus = true;

    /**
     * Shows a dialog for configuring view options for the given products table.
     */
    public static void showViewOptions(Window parent, CL_TProductsTable table) {
        // The dialog is seeded with the table's current options. It is modal, so setVisible
        // blocks, and getOption can be read right after it returns.
        Map<String, Object> data = table.getViewOptions();
        ViewOptionsDialog dialog = new ViewOptionsDialog(parent, data);
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        // Options are applied only when the dialog closes with YES; cancelling leaves the table
        // unchanged.
        if (BG_TOptionPane.Option.YES.equals(dialog.getOption())) {
            table.setViewOptions(dialog.getViewOptions());
        }
    }

    /**
     * The preview manager is required and shared. Registering a listener here means dispose must
     * be called later to unregister it.
     */
    public CL_TProductsTable(CL_TProductPartPreviewManager previewManager) {
        mPreviewHandler = new PreviewHandler();

        mPreviewManager = Objects.requireNonNull(previewManager);
        mPreviewManager.addPreviewListener(mPreviewHandler);

        putClientProperty("paintInactiveSelectionBackground", true);

        getTableHeader().setReorderingAllowed(true);

        ProductsTableModel model = new ProductsTableModel();

        // Columns are built by hand below, so automatic creation is turned off before the model is
        // set; otherwise setModel would add all 14 columns.
        setAutoCreateColumnsFromModel(false);
        setModel(model);

        TableColumn columns[] = new TableColumn[model.getColumnCount()];
        mColumnSelector = new ColumnSelector(this, columns);

        DefaultRenderer defaultRenderer = new DefaultRenderer();

        // Column 0 gets the name renderer, column 10 gets a formatter-based status renderer, and
        // every other column shares the one DefaultRenderer.
        for (short i = 0; i < model.getColumnCount(); i++) {
            TableCellRenderer cellRenderer = defaultRenderer;
            if (i == COLUMN_NAME) {
                cellRenderer = new NameRenderer(mIconSize, mShowPreview, mShowStatus);
            } else if (i == COLUMN_STATUS) {
                cellRenderer = new BG_TFormattedTableCellRenderer(new StatusFormatter());
            }
            if (mColumnSelector.isColumnShowable(i)) {
                // Each showable column is added and then removed straight away. It starts hidden
                // and is kept only in the selector, which the header popup uses to show and hide
                // it.
                TableColumn column = new TableColumn(i, 100, cellRenderer, null);
                column.setIdentifier(i);
                addColumn(column);
                mColumnSelector.setTableColumn(i, column);
                removeColumn(column);
            }
        }

        // Shown by default
        addColumn(mColumnSelector.getTableColumn(COLUMN_NAME));
        addColumn(mColumnSelector.getTableColumn(COLUMN_PRODUCT_ID));
        addColumn(mColumnSelector.getTableColumn(COLUMN_CUSTOMER_NAME));
        addColumn(mColumnSelector.getTableColumn(COLUMN_CUSTOMER_REFERENCE));

        BG_TColumnSelectionPopupMenu columnSelectionPopup = new BG_TColumnSelectionPopupMenu(mColumnSelector);
        BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), columnSelectionPopup);

        // Status has no sort attribute in getAttributeName, so sorting is turned off for it in the
        // header.
        setSortable(COLUMN_STATUS, false);

        selectColumnHeader(COLUMN_NAME);

        // Copying rows as text puts each selected product's name on the clipboard.
        setTransferHandler(new BG_TTableCopyTextTransferHandler(currentObject -> ((Product) currentObject).getName()));

        // The row height comes from the name renderer's preferred height for an empty row, which
        // shows the prototype icon, plus one pixel. Rows are therefore tall enough for the preview
        // icon, for example 14 + 2*2 = 18 pixels of icon at the small size.
        setRowHeight(mColumnSelector.getTableColumn(COLUMN_NAME).getCellRenderer()
                                    .getTableCellRendererComponent(this, null, true, false, 0, 0).getPreferredSize()
                                    .height + 1);

        // A change of sort header or sort order reloads the data; see HeaderSelectionHandler.
        addPropertyChangeListener(new HeaderSelectionHandler());
    }

    public void setPredicate(BG_IPredicate predicate) {
        this.mPredicate = predicate;
    }

    /**
     * Keys that are missing fall back to 14, true and true. A value under "iconSize" must be an
     * Integer and the flags must be Booleans, or the casts throw.
     */
    public void setViewOptions(Map<String, Object> viewOptions) {
        setPreferences(viewOptions.get("tablePreferences"));
        int iconSize = (Integer) viewOptions.getOrDefault("iconSize", 14);
        mIconSize = new Dimension(iconSize, iconSize);
        mShowPreview = (Boolean) viewOptions.getOrDefault("showPreview", Boolean.TRUE);
        mShowStatus = (Boolean) viewOptions.getOrDefault("showStatus", Boolean.TRUE);
        reconfigureCellRenderer();
    }

    public Map<String, Object> getViewOptions() {
        Map<String, Object> viewOptions = new HashMap<>();
        viewOptions.put("tablePreferences", getPreferences());
        // Only the height is stored, because the icon size is always square here.
        viewOptions.put("iconSize", mIconSize.height);
        viewOptions.put("showPreview", mShowPreview);
        viewOptions.put("showStatus", mShowStatus);
        return viewOptions;
    }

    /**
     * The model is reloaded from the provider first, then the selection is cleared, because old
     * row indices would no longer point at the same products.
     */
    public void refresh() {
        ((ProductsTableModel) getModel()).refresh();
        clearSelection();
    }

    /**
     * Stops preview events from repainting this table. Call it when the table is discarded, or the
     * manager keeps a reference to it.
     */
    public void dispose() {
        mPreviewManager.removePreviewListener(mPreviewHandler);
    }

    /**
     * A fresh NameRenderer is built because each one fixes its layout (whether the status label is
     * added) and its icon size in its constructor.
     */
    private void reconfigureCellRenderer() {
        mColumnSelector.getTableColumn(COLUMN_NAME).setCellRenderer(new NameRenderer(mIconSize,
                                                                                     mShowPreview,
                                                                                     mShowStatus));
        if (mShowPreview) {
            setRowHeight(mColumnSelector.getTableColumn(COLUMN_NAME).getCellRenderer()
                                        .getTableCellRendererComponent(this, null, true, false, 0, 0).getPreferredSize()
                                        .height + 1);
        } else {
            // Without previews the row height returns to the look-and-feel default. If that value
            // is missing or not positive, the current height is kept.
            int height = UIManager.getInt("Table.rowHeight");
            if (height > 0) {
                setRowHeight(height);
            }
        }
    }

    private CM_TProxy getCloudProxy() throws Exception {
        return BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
    }

    /**
     * A custom field name that is configured and not blank wins. Otherwise the localization key
     * for the category id is used.
     */
    private static String getCategoryName(String categoryId) {
        String columnName = CustomFields.getInstance().getCustomFieldName(categoryId);
        if (columnName == null || columnName.trim().isEmpty()) {
            columnName = Loc.translate("clproducts.column.CATEGORY." + categoryId);
        }
        return columnName;
    }

    /**
     * Renders the name column as a label with a preview icon on the left and, optionally, status
     * dots pushed to the right edge.
     */
    private class NameRenderer extends JPanel implements TableCellRenderer {

        private Icon mPrototypeIcon;
        private BG_TLabel mName;
        private JLabel mStatus;
        private Dimension mIconSize;
        private boolean mShowPreview;
        private boolean mShowStatus;
        private Icon mLoadingIcon;

        public NameRenderer(Dimension iconSize, boolean showPreview, boolean showStatus) {
            mIconSize = iconSize;
            mShowPreview = showPreview;
            mShowStatus = showStatus;

            // A PartIcon with no image paints only a faint outline at the full icon size plus
            // margins. It stands in while a preview is missing, still loading or failed.
            mLoadingIcon = new PartIcon(null, mIconSize);
            // An empty icon with the loading icon's dimensions keeps rows with no product at the
            // same height and text indent as loaded rows.
            mPrototypeIcon = BG_TImageIcon.GetEmptyIcon(mLoadingIcon.getIconHeight(), mLoadingIcon.getIconWidth());

            mName = new BG_TLabel();
            mName.setMinimumWidth(mLoadingIcon.getIconWidth() + 4);
            mStatus = new JLabel();

            setLayout(new BG_TLineBoxLayout());
            add(mName, "Vertical");

            // The status label is added to the layout only when status is enabled. Turning it on
            // later therefore needs a new renderer.
            if (mShowStatus) {
                add(Box.createHorizontalGlue());
                add(Box.createHorizontalStrut(4));
                add(mStatus, "Vertical");
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int rowIndex,
                                                       int columnIndex) {
            // When the "paintInactiveSelectionBackground" client property is true and the table is
            // not focus-active, selected rows use the inactive selection colors instead of the
            // normal selection colors.
            if (isSelected) {

                Boolean paintInactiveSelectionBackground = (Boolean) table.getClientProperty(
                        "paintInactiveSelectionBackground");
                if (paintInactiveSelectionBackground != null && paintInactiveSelectionBackground && !BG_TFocusColor.isActive(
                        table)) {
                    setBackground(BG_TFocusColor.getInactiveSelectionBackground());
                    setForeground(BG_TFocusColor.getInactiveSelectionForeground());
                } else {
                    setForeground(table.getSelectionForeground());
                    setBackground(table.getSelectionBackground());
                }
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }

            setBorder(BG_TDefaultTableCellRenderer.DEFAULT_BORDER);

            mName.setFont(table.getFont());
            mName.setForeground(getForeground());
            mStatus.setFont(table.getFont());

            // The cell value is the whole product, because the model stores one product per row. A
            // null value is a row that has not been loaded yet.
            CM_TCloudProduct product = (CM_TCloudProduct) value;
            String name = null;
            List<java.awt.Color> statusColors = null;
            if (product != null) {
                name = product.getName();
                if (mShowStatus) {
                    statusColors = CL_TProductUtilities.getPartStatusColors(product);
                }
            }
            if (product != null) {
                // The preview always comes from the product's first part, so a product with an
                // empty parts list makes this get(0) throw.
                ProductPart part = product.getParts().get(0);
                String partId = part.getPart().getId();
                if (mShowPreview) {
                    ImageIcon icon = mPreviewManager.get(partId);
                    // On a cache miss a fetch is requested for this table. PreviewHandler repaints
                    // on each previewsFetched event, so this lookup runs again on the next paint.
                    if (icon == null) {
                        mPreviewManager.fetch(table, partId, part);
                    }
                    // The manager's prototype and error icons, like a miss, are shown as the
                    // outlined loading box rather than being scaled as a thumbnail.
                    if (icon == null ||
                        icon == mPreviewManager.getPrototypeImageIcon() ||
                        icon == mPreviewManager.getErrorImageIcon()) {
                        mName.setIcon(mLoadingIcon);
                    } else {
                        mName.setIcon(new PartIcon(icon, mIconSize));
                    }
                }
                if (mShowStatus) {
                    mStatus.setIcon(new StatusIcon(statusColors));
                }
            } else {
                if (mShowPreview) {
                    mName.setIcon(mPrototypeIcon);
                }
                if (mShowStatus) {
                    mStatus.setIcon(null);
                }
            }

            mName.setText(name);
            setToolTipText(createDefaultToolTipText(table, value, isSelected, hasFocus, rowIndex, columnIndex));

            return this;
        }

        /**
         * Returns the full name as a tooltip only when the renderer's preferred width is wider
         * than the column, that is, when the text is cut off. It returns null for empty text or a
         * column index outside the column model.
         */
        protected String createDefaultToolTipText(JTable table,
                                                  Object value,
                                                  boolean isSelected,
                                                  boolean hasFocus,
                                                  int rowIndex,
                                                  int columnIndex) {
            //To manage tooltip in case isn't large enough.
            if (mName.getText() == null || mName.getText().length() <= 0 || columnIndex < 0 ||
                columnIndex >= table.getColumnModel().getColumnCount() || getPreferredSize().width <= table
                    .getColumnModel()
                    .getColumn(
                            columnIndex).getWidth()) {
                return null;
            } else {
                return mName.getText();
            }
        }

        /**
         * Draws one 12-pixel dot per status color, each shifted 4 pixels right of the previous
         * one, so the dots overlap.
         */
        private class StatusIcon implements Icon {

            private List<Color> mColor;

            public StatusIcon(List<Color> color) {
                this.mColor = color;
                if (this.mColor == null) {
                    this.mColor = Collections.emptyList();
                }
            }

            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                // Hints are set on a copy of the graphics, which is disposed in finally, so
                // antialiasing does not leak into the caller's context.
                Graphics2D graphics = (Graphics2D) g.create();
                try {
                    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                              RenderingHints.VALUE_ANTIALIAS_ON);

                    // Drawing starts at the rightmost dot and moves left, so earlier colors are
                    // painted on top. With three colors, dots go at x+8, x+4 and then x, and color
                    // 0 ends up uppermost.
                    int startX = x + (mColor.size() - 1) * 4;

                    for (int i = mColor.size() - 1; i >= 0; i--) {
                        Color color = mColor.get(i);
                        graphics.setColor(java.awt.Color.WHITE);
                        // A white 12-pixel disc under a 10-pixel colored disc inset by one pixel
                        // gives each dot a white ring that separates it from its neighbour.
                        graphics.fillOval(startX, y, getIconHeight(), getIconHeight());
                        graphics.setColor(color);
                        graphics.fillOval(startX + 1, y + 1, getIconHeight() - 2, getIconHeight() - 2);
                        startX -= 4;
                    }

                } finally {
                    graphics.dispose();
                }
            }

            @Override
            public int getIconWidth() {
                // Matches the painting: 12 pixels for the first dot plus 4 for each further dot,
                // for example 20 for three colors.
                return 12 + (mColor.size() - 1) * 4;
            }

            @Override
            public int getIconHeight() {
                return 12;
            }
        }
    }

    /**
     * Paints a preview thumbnail fitted inside mIconSize with a 2-pixel margin on every side. With
     * no image it paints only an outline.
     */
    private class PartIcon implements Icon {

        private ImageIcon mIcon;
        private Dimension mIconSize;
        private int mMargin;

        public PartIcon(ImageIcon icon, Dimension iconSize) {
            mIcon = icon;
            // The size is copied, so later changes to the caller's Dimension do not resize an icon
            // that already exists.
            mIconSize = new Dimension(iconSize);
            mMargin = 2;
        }

        @Override
        public int getIconWidth() {
            return mIconSize.width + 2 * mMargin;
        }

        @Override
        public int getIconHeight() {
            return mIconSize.height + 2 * mMargin;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D graphics = (Graphics2D) g.create();
            try {
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                          RenderingHints.VALUE_ANTIALIAS_ON);
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                          RenderingHints.VALUE_INTERPOLATION_BICUBIC);

                short shadowPixels = 1;

                if (mIcon != null) {
                    int r_width = mIconSize.width;
                    int r_height = mIconSize.height;
                    int i_width = mIcon.getIconWidth();
                    int i_height = mIcon.getIconHeight();
                    // The two aspect ratios decide which side of the box limits the image. A box
                    // wider than the image fits by height, and otherwise it fits by width.
                    Double r = (double) r_width / (double) r_height;
                    Double i = (double) i_width / (double) i_height;

                    if (r > i) {
                        r_width = (int) (r_height * i);
                    } else {
                        // For example, a 14x14 box and a 40x20 image give r = 1 and i = 2. The
                        // height becomes 14 / 2 = 7, the width stays 14, and the image is centred
                        // 3 pixels down.
                        r_height = (int) (r_width / i);
                    }

                    int startX = x + mMargin + (mIconSize.width - r_width) / 2;
                    int startY = y + mMargin + (mIconSize.height - r_height) / 2;

                    // A translucent black rounded rectangle, one pixel larger on each side, is
                    // filled behind the image as a soft shadow.
                    graphics.setColor(new java.awt.Color(0, 0, 0, 30));
                    graphics.fillRoundRect(startX - shadowPixels,
                                           startY - shadowPixels,
                                           r_width + shadowPixels * 2,
                                           r_height + shadowPixels * 2,
                                           3,
                                           3);

                    graphics.drawImage(mIcon.getImage(), startX, startY, r_width, r_height, null);
                } else {
                    // The no-image case draws just the outline of that shadow box at full size.
                    // This is the loading placeholder.
                    int w = mIconSize.width;
                    int h = mIconSize.height;
                    int startX = x + mMargin;
                    int startY = y + mMargin;
                    graphics.setColor(new java.awt.Color(0, 0, 0, 30));
                    graphics.drawRoundRect(startX - shadowPixels,
                                           startY - shadowPixels,
                                           w + shadowPixels * 2,
                                           h + shadowPixels * 2,
                                           3,
                                           3);
                }

            } finally {
                graphics.dispose();
            }
        }
    }

    /**
     * Used by the status column's formatted renderer, so status text comes from the shared product
     * utilities.
     */
    private class StatusFormatter implements BG_IFormatter<CM_TCloudProduct> {

        @Override
        public String getString(CM_TCloudProduct value) {
            return CL_TProductUtilities.formatProductStatus(value);
        }
    }

    private class ProductsTableModel extends BG_TScrollTableModel<CM_TCloudProduct> {

        public ProductsTableModel() {
            // The data provider is set before the column count and the 10000 row limit, so the
            // model always has a source for its pages.
            setScrollDataProvider(new ScrollDataProvider());
            setColumnCount(COLUMN_COUNT);
            setMaximumRowCount(10000);
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case COLUMN_NAME:
                    return Loc.translate("clproducts.column.NAME");
                case COLUMN_PRODUCT_ID:
                    return Loc.translate("clproducts.column.PRODUCT_ID");
                case COLUMN_PRODUCT_DESCRIPTION:
                    return Loc.translate("clproducts.column.PRODUCT_DESCRIPTION");
                case COLUMN_ORDER_MATERIAL:
                    return Loc.translate("clproducts.column.ORDER_MATERIAL");
                case COLUMN_CUSTOMER_NAME:
                    return Loc.translate("clproducts.column.CUSTOMER_NAME");
                case COLUMN_CUSTOMER_REFERENCE:
                    return Loc.translate("clproducts.column.CUSTOMER_REFERENCE");
                case COLUMN_CREATION_DATE:
                    return Loc.translate("clproducts.column.CREATION_DATE");
                case COLUMN_CATEGORY_1:
                    // Category headers use getCategoryName, so configured custom field names
                    // replace the default translations.
                    return getCategoryName("PrC1");
                case COLUMN_CATEGORY_2:
                    return getCategoryName("PrC2");
                case COLUMN_CATEGORY_3:
                    return getCategoryName("PrC3");
                case COLUMN_STATUS:
                    return Loc.translate("clproducts.column.STATUS");
                case COLUMN_UPLOADED_FROM:
                    return Loc.translate("clproducts.column.UPLOADED_FROM");
                case COLUMN_UPLOAD_DATE:
                    return Loc.translate("clproducts.column.UPLOAD_DATE");
                case COLUMN_LOCATION_CATEGORY:
                    return Loc.translate("clproducts.column.LOCATION_CATEGORY");
                default:
                    return "";
            }
        }
    }

    /**
     * A single instance is shared by every column except name and status. It derives the cell text
     * from the row's product for whichever column is being painted.
     */
    private class DefaultRenderer extends BG_TDefaultTableCellRenderer {

        private DateFormat mDateFormat = BG_TDateFormats.getTableInstance();

        public DefaultRenderer() {
            super();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int rowIndex,
                                                       int columnIndex) {
            // The view index is converted to the model index because headers can be reordered. The
            // switch in getColumnValue uses model indices.
            value = getColumnValue(table, value, isSelected, hasFocus, rowIndex,
                                   convertColumnIndexToModel(columnIndex));
            if (value instanceof Date) {
                // Dates, which come from the creation date and upload date columns, are formatted
                // with the shared table date format before the base renderer shows them.
                value = mDateFormat.format((Date) value);
            }
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);
            // The icon is cleared on each call so that an icon the base renderer might set never
            // carries over between cells.
            setIcon(null);
            return this;
        }

        private Object getColumnValue(JTable table,
                                      Object value,
                                      boolean isSelected,
                                      boolean hasFocus,
                                      int rowIndex,
                                      int columnIndex) {
            // An unloaded row gives null. Any column not listed, such as status, falls through and
            // returns the product object itself.
            CM_TCloudProduct product = (CM_TCloudProduct) value;
            if (product == null) {
                return null;
            }

            switch (columnIndex) {
                case COLUMN_NAME:
                    return product.getName();
                case COLUMN_PRODUCT_ID:
                    return product.getProdid();
                case COLUMN_PRODUCT_DESCRIPTION:
                    return product.getDescr();
                case COLUMN_ORDER_MATERIAL:
                    OrderMaterial orderMaterial = product.getOrderMaterial();
                    // A missing order material or customer shows as an empty cell rather than
                    // throwing.
                    if (orderMaterial == null) {
                        return null;
                    }
                    return orderMaterial.getName();
                case COLUMN_CUSTOMER_NAME:
                    Customer customer = product.getCustomer();
                    if (customer == null) {
                        return null;
                    }
                    return customer.getName();
                case COLUMN_CUSTOMER_REFERENCE:
                    return product.getCusref();
                case COLUMN_CREATION_DATE:
                    return product.getCreated();
                case COLUMN_CATEGORY_1:
                    return product.getCategory1();
                case COLUMN_CATEGORY_2:
                    return product.getCategory2();
                case COLUMN_CATEGORY_3:
                    return product.getCategory3();
                case COLUMN_UPLOADED_FROM:
                    return product.getLocation();
                case COLUMN_UPLOAD_DATE:
                    return product.getCloudModificationDate();
                case COLUMN_LOCATION_CATEGORY:
                    return product.getLocationCategory();
            }

            return value;
        }
    }

    private class PreviewHandler implements CL_IProductPartPreviewListener {

        @Override
        public void previewsFetched(CL_TProductPartPreviewEvent event) {
            // The whole table is repainted, so every visible NameRenderer looks up its preview
            // again and picks up new images.
            repaint();
        }
    }

    private class HeaderSelectionHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Page requests read the selected header and its sort order, so any change to either
            // reloads from the first page. An active edit is stopped first so it is not lost or
            // left on a stale row.
            if (event.getPropertyName().equals("selectedColumnHeader") || event.getPropertyName().equals("sortOrder")) {
                if (isEditing()) {
                    getCellEditor().stopCellEditing();
                }
                refresh();
            }
        }
    }

    private class ScrollDataProvider implements BG_IScrollDataProvider<CM_TCloudProduct> {

        private ES_TQueryClauseBuilder mQueryClauseBuilder = CL_TProductsFilter.getQueryClauseBuilder();

        public ScrollDataProvider() {
            super();
        }

        /**
         * Builds one search request per page. The request has from and size, a bool query whose
         * must array holds a product-type term and the predicate's clause, and an optional
         * single-field sort.
         */
        @Override
        public BG_TScrollPage<CM_TCloudProduct> getPage(int from, int size) {
            // Filter by type
            JsonObject typeFilter = Json.createObjectBuilder().add("term",
                                                                   Json.createObjectBuilder()
                                                                       .add("nodeType", "PDM:AEProduct")).build();
            // Predicate filters
            JsonObject predicateQuery = mQueryClauseBuilder.createQueryClause(mPredicate);

            JsonArrayBuilder filters = Json.createArrayBuilder()
                                           .add(typeFilter);
            if (predicateQuery != null) {
                filters.add(predicateQuery);
            }

            JsonObject boolQuery = Json.createObjectBuilder().add("bool", Json.createObjectBuilder()
                                                                              .add("must", filters)).build();

            JsonArray sort = null;
            // Sorting is added only when a header is selected and its column has an attribute
            // name. Status has none, so selecting it sends no sort.
            int columnIndex = getSelectedColumnHeader();
            if (columnIndex >= 0) {
                String primarySort = getAttributeName(columnIndex);
                if (primarySort != null) {
                    SortOrder order = getSortOrder(columnIndex);
                    boolean isAscending = BG_TTable.SortOrder.ASCENDING.equals(order);
                    // For example, descending by customer name with from 0 and size 50 gives
                    // {"from":0,"size":50,"query":{...},"sort":[{"ec_s@AEProd-CustomerName.norm":"desc"}]}.
                    sort = Json.createArrayBuilder().add(Json.createObjectBuilder()
                                                             .add(primarySort, isAscending ? "asc" : "desc")).build();
                }
            }

            JsonObjectBuilder requestBuilder = Json.createObjectBuilder()
                                     .add("from", from)
                                     .add("size", size)
                                     .add("query", boolQuery);
            if (sort != null) {
                requestBuilder.add("sort", sort);
            }
            JsonObject request = requestBuilder.build();
            try {
                String query = request.toString();
                List<CM_TCloudProduct> products = new ArrayList<>();
                // The proxy fills the list with this page's products and returns the total match
                // count. The page carries that total, the start offset and a copy of the list.
                int count = getCloudProxy().ListProductsInCloud(products, query);
                return new BG_TScrollPage<>(count, from, new ArrayList<>(products));
            } catch (Exception e) {
                // Failures are rethrown unchecked because getPage declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }

        /**
         * Maps a model column to the field name the search request sorts on. It returns null for
         * status and any unknown index, which means no sort.
         */
        private String getAttributeName(int columnIndex) {
            switch (columnIndex) {
                case COLUMN_NAME:
                    return "ec_s@descriptiveName.norm";
                case COLUMN_PRODUCT_ID:
                    return "ec_s@AEProd-Prodid.norm";
                case COLUMN_PRODUCT_DESCRIPTION:
                    return "ec_t@description.norm";
                case COLUMN_ORDER_MATERIAL:
                    return "ec_s@AEProd-OrderMaterial.norm";
                case COLUMN_CUSTOMER_NAME:
                    return "ec_s@AEProd-CustomerName.norm";
                case COLUMN_CUSTOMER_REFERENCE:
                    return "ec_s@AEProd-Cusref.norm";
                case COLUMN_CREATION_DATE:
                    return "contentCreationInfo.ec_da@creationDate";
                case COLUMN_CATEGORY_1:
                    return "ec_s@AEProd-CustomField1.norm";
                case COLUMN_CATEGORY_2:
                    return "ec_s@AEProd-CustomField2.norm";
                case COLUMN_CATEGORY_3:
                    return "ec_s@AEProd-CustomField3.norm";
                case COLUMN_UPLOADED_FROM:
                    return "ec_s@AEProd-Location.norm";
                case COLUMN_UPLOAD_DATE:
                    return "modificationDate";
                case COLUMN_LOCATION_CATEGORY:
                    return "ec_s@AEProd-LocationCategory.norm";
                default:
                    return null;
            }
        }
    }

    private class ColumnSelector extends BG_TDefaultColumnSelector {

        /**
         * The column array is still empty here; the table's constructor fills it later through
         * setTableColumn.
         */
        public ColumnSelector(JTable table, TableColumn[] tableColumns) {
            super(table, tableColumns);
        }
    }

    /**
     * Modal dialog that edits icon size, preview and status. It reads its starting values from the
     * map it is given and returns a new map containing only those three keys.
     */
    private static class ViewOptionsDialog extends BG_TOptionDialog {

        private BG_TCheckBox mShowPreview;
        private BG_TComboBox<BG_TLocalizedValue<Integer>> mIconSize;
        private BG_TCheckBox mShowStatus;

        public ViewOptionsDialog(Window parent, Map<String, Object> map) {
            super(parent);
            setModal(true);
            setTitle(Loc.translate("clproducts.title.VIEW_OPTIONS"));

            Vector<BG_TLocalizedValue<Integer>> sizes = new Vector<>();
            // Only two icon sizes are offered, 14 for small and 28 for large. At 28 the loading
            // icon becomes 32 pixels square with its margins.
            sizes.add(new BG_TLocalizedValue<>(14, Loc.translate("clproducts.iconsize.SMALL")));
            sizes.add(new BG_TLocalizedValue<>(28, Loc.translate("clproducts.iconsize.LARGE")));

            mIconSize = new BG_TComboBox<>(sizes);

            mShowPreview = new BG_TCheckBox(Loc.translate("clproducts.checkbox.SHOW_PREVIEW"));
            mShowStatus = new BG_TCheckBox(Loc.translate("clproducts.checkbox.SHOW_STATUS"));

            BG_TParameterGroup group = new BG_TParameterGroup(true);
            BG_TPageBox content = new BG_TPageBox();
            content.add(new BG_TParameterContainer(group, mIconSize,
                                                   new JLabel(Loc.translate("clproducts.label.ICON_SIZE"))));
            content.add(BG_TParameterSeparator.createGradientSeparator());
            content.add(new BG_TParameterContainer(group, mShowPreview));
            content.add(new BG_TParameterContainer(group, mShowStatus));

            setContent(content);

            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);

            // A new value holding only the current size, with no label, is passed as the item to
            // select. The flags are unboxed directly, so the map must contain both Boolean keys.
            mIconSize.setSelectedItem(new BG_TLocalizedValue<>((Integer) map.get("iconSize"), null));
            mShowPreview.setSelected((Boolean) map.get("showPreview"));
            mShowStatus.setSelected((Boolean) map.get("showStatus"));

            pack();
            setResizable(false);
        }

        public Map<String, Object> getViewOptions() {
            Map<String, Object> data = new HashMap<>();
            // The selected item is cast back to an Integer-valued entry, and its raw size is
            // stored under "iconSize", the key setViewOptions reads.
            data.put("iconSize", ((BG_TLocalizedValue<Integer>) mIconSize.getSelectedItem()).get());
            data.put("showPreview", mShowPreview.isSelected());
            data.put("showStatus", mShowStatus.isSelected());
            return data;
        }
    }
}
