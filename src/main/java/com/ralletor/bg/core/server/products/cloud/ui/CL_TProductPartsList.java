/*
 * Shows the parts of a cloud product as a wrapping grid of cells, each with a preview thumbnail
 * inside a selection frame and the part's name next to a status dot. ProductPartsModel holds the
 * parts of the current product, and setProduct replaces them with remove and add events. The
 * renderer asks the preview manager for each part's cached image and schedules a fetch when there
 * is none. The PreviewHandler, registered in the constructor, repaints the list when previews
 * arrive, so later renders find the image. Call dispose to unregister it; setPreviewSize rebuilds
 * the renderer and fixes every cell to the size it measures.
 */
package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.ui.general.BG_TDimensionFormat;
import com.ralletor.bg.core.server.ui.general.BG_TList;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.dorviza.server.cloud.map.clt.CM_TCloudPart;
import com.dorviza.server.cloud.map.clt.CM_TCloudProduct;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Product parts list
 * 
 */
public class CL_TProductPartsList extends BG_TList<ProductPart> {

    /**
     * Kept as one instance so that dispose can remove the same listener object that the
     * constructor added.
     */
    private PreviewHandler mPreviewHandler = new PreviewHandler();
    private CL_TProductPartPreviewManager mPreviewManager;
    private ProductPartsModel mModel;
    /**
     * The default preview area is 200x200. Each image cell adds mImageCellMargin on both axes,
     * giving 228x228.
     */
    private Dimension mPreviewSize = new Dimension(200, 200);
    /**
     * Added to the preview width and height to form the image cell. Half of it, 14 by default,
     * becomes the SelectionBorder inset on each side, which leaves room for the frame.
     */
    private int mImageCellMargin = 28;

    public CL_TProductPartsList(CL_TProductPartPreviewManager previewManager) {
        super();
        mModel = new ProductPartsModel();

        // A null manager throws here, before any listener is registered.
        mPreviewManager = Objects.requireNonNull(previewManager);
        mPreviewManager.addPreviewListener(mPreviewHandler);

        // The renderer reads this property back. When it is TRUE, selected cells in a list without
        // focus use the inactive selection colour instead of the list's selection background.
        putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE); //NON-NLS
        // HORIZONTAL_WRAP with a visible row count of -1 lets the list fit as many cells per row
        // as its width allows, then wrap to the next row.
        setLayoutOrientation(HORIZONTAL_WRAP);
        setVisibleRowCount(-1);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setCellRenderer(createRenderer());
        setModel(mModel);
    }

    public void setProduct(CM_TCloudProduct product) {
        mModel.setProduct(product);
    }

    /**
     * Sets the preview image size
     * 
     * @param previewSize The preview size, must not be {@code null}
     */
    public void setPreviewSize(Dimension previewSize) {
        // Returns early when the size is unchanged, so the renderer is not rebuilt and the cell
        // sizes are not reset.
        if (mPreviewSize != null && mPreviewSize.equals(previewSize)) return;
        mPreviewSize = previewSize;

        // Force "createRenderer" to execute before calling "setFixedCellHeight"
        setCellRenderer(createRenderer());

        // Measures a throwaway cell with a null value. This schedules no fetch and shows a blank
        // name, so the measured size depends only on the preview size and margin. Fixing width and
        // height spares the list from measuring each cell.
        ProductPartRenderer renderer = (ProductPartRenderer) getCellRenderer();
        if (renderer != null) {
            Component rendererComponent = renderer.getListCellRendererComponent(this, null, 0, false, false);
            Dimension preferredSize = rendererComponent.getPreferredSize();
            setFixedCellWidth(preferredSize.width);
            setFixedCellHeight(preferredSize.height);
        }
    }

    /**
     * Get the preview size
     * 
     * @return The preview size
     */
    public Dimension getPreviewSize() {
        return mPreviewSize;
    }

    /**
     * Stops listening to the preview manager.
     */
    public void dispose() {
        // After this the list no longer repaints when previews arrive. The manager is not
        // otherwise released.
        mPreviewManager.removePreviewListener(mPreviewHandler);
    }

    private ProductPartRenderer createRenderer() {
        // Every call builds a new renderer from the current mPreviewSize and mImageCellMargin, so
        // a size change only takes effect through a new renderer.
        return new ProductPartRenderer(new BG_TDimensionFormat(), new int[]{ProductPartRenderer.SIZE, ProductPartRenderer.DUE_DATE, ProductPartRenderer.WASTE}, mPreviewSize, mImageCellMargin);
    }


    /**
     * Cell renderer for product parts
     */
    private class ProductPartRenderer extends JPanel implements ListCellRenderer<ProductPart> {

        /**
         * Field codes that callers place in the infoFields array handed to InfoPanel.
         */
        public static final int SIZE = 0;
        public static final int DUE_DATE = 1;
        public static final int WASTE = 2;
        public static final int DEVICE = 3;

        private PreviewPanel mPreviewPanel;
        private InfoPanel mInfoPanel;
        private int mImageCellWidth;
        private int mImageCellHeight;
        private int mMargin;

        public ProductPartRenderer(BG_TDimensionFormat dimensionFormat, int[] infoFields, Dimension previewSize, int imageCellMargin) {
            setOpaque(false);

            // With a 200x200 preview and a 28 margin, the image cell is 228x228.
            mImageCellWidth = previewSize.width + imageCellMargin;
            mImageCellHeight = previewSize.height + imageCellMargin;
            mMargin = imageCellMargin;

            mPreviewPanel = new PreviewPanel();
            mInfoPanel = new InfoPanel(dimensionFormat, infoFields);

            setLayout(new BorderLayout());
            add(mPreviewPanel, BorderLayout.CENTER);
            add(mInfoPanel, BorderLayout.SOUTH);
        }

        /**
         * One panel is reused for every cell, so each call must reset the border, image and info
         * text. Otherwise a previous cell's state would show through.
         */
        @Override
        public Component getListCellRendererComponent(JList<? extends ProductPart> list, ProductPart value, int index, boolean selected, boolean hasFocus) {
            // Fetch image
            ImageIcon previewImageIcon = null;
            String partId = null;
            if (value != null) {
                partId = value.getPart().getId();
                previewImageIcon = mPreviewManager.get(partId);
            }

            // Scale preview size from device coordinates to Java2D space
            double scaleFactor = BG_TSwingUtilities.getScaleFactor(list);
            int w = mPreviewSize.width;
            int h = mPreviewSize.height;
            int scaledWidth = (int) (w * scaleFactor);
            int scaledHeight = (int) (h * scaleFactor);

            // Only a non-null part whose icon is not yet cached triggers a fetch. Once the fetch
            // completes, PreviewHandler repaints and this method runs again with the cached icon.
            if (previewImageIcon == null && partId != null) {
                // Schedule image fetch
                mPreviewManager.fetch(list, partId, value);
            }

            // Background color
            Color background = null;
            // Unselected cells keep a null background. SelectionBorder then draws no frame and
            // only clears the area around the image.
            if (selected) {
                Boolean paintInactiveSelectionBackground = (Boolean) list.getClientProperty("paintInactiveSelectionBackground"); //NON-NLS
                if (paintInactiveSelectionBackground != null && paintInactiveSelectionBackground && !BG_TFocusColor.isActive(list)) {
                    background = BG_TFocusColor.getInactiveSelectionBackground();
                } else {
                    background = list.getSelectionBackground();
                }
            }
            // A new border is built per render because the frame colour depends on the selection
            // and focus state of that call.
            mPreviewPanel.setSelectionBorder(new SelectionBorder(background, list.getBackground(), mImageCellMargin / 2));

            // Draw image
            ImageIcon previewImage = null;
            // The manager's error and prototype icons count as no image. The cell then shows an
            // empty area shaped by the preview size instead.
            if (previewImageIcon != null && previewImageIcon != mPreviewManager.getErrorImageIcon() && previewImageIcon != mPreviewManager.getPrototypeImageIcon()) {
                previewImage = previewImageIcon;
            }
            mPreviewPanel.setPreviewImage(previewImage, new Dimension(w, h));

            // Item
            mInfoPanel.setProduct(value);
            return this;
        }

        /**
         * A point inside the renderer counts only if it also falls on the image component, after
         * translating it into the preview panel's coordinates. Points in the margins or on the
         * info panel return false.
         */
        @Override
        public boolean contains(int x, int y) {
            boolean result = super.contains(x, y);

            if (result) {
                x = x - mPreviewPanel.getX();
                y = y - mPreviewPanel.getY();
                result = mPreviewPanel.contains(x, y);
            }

            return result;
        }


        /**
         * GridBagLayout with default constraints centres the image container at its preferred size
         * within the fixed image cell. The container's border then hugs the fitted image rather
         * than the whole cell.
         */
        private class PreviewPanel extends JPanel {

            private JPanel mImageContainer;
            private ImageComponent mImageComponent;

            public PreviewPanel() {
                setOpaque(false);

                mImageComponent = new ImageComponent();
                mImageContainer = new JPanel();
                mImageContainer.setOpaque(false);
                mImageContainer.setLayout(new BorderLayout());
                mImageContainer.add(mImageComponent, BorderLayout.CENTER);

                setLayout(new GridBagLayout());

                GridBagConstraints constraints = new GridBagConstraints();
                constraints.anchor = GridBagConstraints.CENTER;

                add(mImageContainer, constraints);
            }

            /**
             * Both panels are revalidated because the image component's preferred size depends on
             * the image's aspect ratio.
             */
            public void setPreviewImage(ImageIcon previewImage, Dimension previewSize) {
                mImageComponent.setImageIcon(previewImage);
                mImageComponent.setImageSize(previewSize);
                mImageContainer.revalidate();
                revalidate();
            }

            public void setSelectionBorder(Border selectionBorder) {
                mImageContainer.setBorder(selectionBorder);
            }

            /**
             * Constant for every part, 228x228 by default, so all cells line up regardless of
             * their image shape.
             */
            @Override
            public Dimension getPreferredSize() {
                // Preferred size is the image cell size derived from the preview size
                return new Dimension(mImageCellWidth, mImageCellHeight);
            }

            /**
             * Translates the point twice, first into the container and then into the image
             * component, because each sits at its own offset.
             */
            @Override
            public boolean contains(int x, int y) {
                boolean result;
                x = x - mImageContainer.getX();
                y = y - mImageContainer.getY();
                x = x - mImageComponent.getX();
                y = y - mImageComponent.getY();
                result = mImageComponent.contains(x, y);
                if (result) return result;
                return false;
            }
        }

        private class ImageComponent extends JPanel {

            private ImageIcon mImage;
            private Dimension mImageSize;

            public ImageComponent() {
                setOpaque(false);
            }

            public void setImageIcon(ImageIcon image) {
                mImage = image;
            }

            public void setImageSize(Dimension imageSize) {
                mImageSize = imageSize;
            }

            /**
             * Fits the image's aspect ratio into the preview box (cell minus margin). For a
             * 200x200 box and a 400x200 icon, the ratio is 2.0 and the target ratio is 1.0, so h =
             * 200 / 2.0 = 100, giving 200x100. A 100x200 icon has ratio 0.5, so w = 200 * 0.5 =
             * 100, giving 100x200.
             */
            @Override
            public Dimension getPreferredSize() {
                int w = mImageCellWidth - mMargin;
                int h = mImageCellHeight - mMargin;

                double targetRatio = (double) w / (double) h;
                if (mImage != null) {
                    // Take into account image aspect ratio
                    double ratio = (double) mImage.getIconWidth() / (double) mImage.getIconHeight();
                    if (targetRatio > ratio) {
                        w = (int) (h * ratio);
                    } else {
                        h = (int) (w / ratio);
                    }
                } else if (mImageSize != null) {
                    // No image available, use the given image size
                    double ratio = (double) mImageSize.width / (double) mImageSize.height;
                    if (targetRatio > ratio) {
                        w = (int) (h * ratio);
                    } else {
                        h = (int) (w / ratio);
                    }
                }

                return new Dimension(w, h);
            }

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                // Repeats the fitting done in getPreferredSize, so the image is drawn at the
                // component's own size from its top-left corner.
                if (mImage != null) {
                    int w = mImageCellWidth - mMargin;
                    int h = mImageCellHeight - mMargin;

                    int iconWidth = mImage.getIconWidth();
                    int iconHeight = mImage.getIconHeight();

                    double targetRatio = (double) w / (double) h;
                    double ratio = (double) iconWidth / (double) iconHeight;
                    if (targetRatio > ratio) {
                        w = (int) (h * ratio);
                    } else {
                        h = (int) (w / ratio);
                    }

                    Image image = mImage.getImage();
                    int x = 0;
                    int y = 0;
                    g.drawImage(image, x, y, w, h, null);
                }
            }
        }

        /**
         * Panel showing information about a product part
         */
        @SuppressWarnings("UnusedParameters")
        private class InfoPanel extends BG_TPageBox {

            private JLabel mName;

            public InfoPanel(BG_TDimensionFormat dimensionFormat, int[] infoFields) {
                setOpaque(false);

                mName = BG_TDetailsPane.createValueComponent(" ");
                mName.setHorizontalAlignment(SwingConstants.CENTER);

                add(mName);
            }

            /**
             * Works out the status colour only for a non-null part. The single space keeps the
             * label's height when no part is shown, as in the measuring render in setPreviewSize.
             */
            public void setProduct(ProductPart product) {
                Color statusColor = null;
                if (product != null) {
                    statusColor = CL_TProductUtilities.getPartStatusColor((CM_TCloudPart) (Object) product.getPart());
                }
                // The dot is dropped entirely when there is no part, not painted in a default
                // colour.
                mName.setIcon(product != null ? new StatusIcon(statusColor) : null);
                mName.setText(product != null ? product.getPart().getName() : " ");
                revalidate();
            }


            /**
             * Icon for showing product part workflow status
             */
            private class StatusIcon implements Icon {

                /**
                 * Colour of the filled 10x10 circle, antialiased so its edge stays smooth.
                 */
                private Color mColor;

                public StatusIcon(Color color) {
                    mColor = color;
                }

                @Override
                public void paintIcon(Component c, Graphics _g, int x, int y) {
                    // Draws on a copy so that the rendering hint and colour do not leak into the
                    // label's painting. The finally block releases the copy even if painting
                    // throws.
                    Graphics2D g = (Graphics2D) _g.create();
                    try {
                        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                        g.setColor(mColor);
                        g.fillOval(x, y, getIconWidth(), getIconHeight());
                    } finally {
                        g.dispose();
                    }
                }

                @Override
                public int getIconWidth() {
                    return 10;
                }

                @Override
                public int getIconHeight() {
                    return 10;
                }
            }
        }

        /**
         * Paints a thin light grey outline, clears the band next to the content to the list
         * background, then draws a rounded frame in the selection colour when one is given. All of
         * this lies inside the inset returned by getBorderInsets.
         */
        private class SelectionBorder implements Border {

            private Color mBorder;
            private Color mBackground;
            private int mMargin;

            public SelectionBorder(Color border, Color background, int margin) {
                super();
                mBorder = border;
                mBackground = background;
                mMargin = margin;
            }

            @Override
            public Insets getBorderInsets(Component c) {
                int margin = mMargin;
                return new Insets(margin, margin, margin, margin);
            }

            @Override
            public boolean isBorderOpaque() {
                // Reports itself opaque because the cleared band and the frame cover the area just
                // outside the content.
                return true;
            }

            @Override
            public void paintBorder(Component c, Graphics _g, int x, int y, int w, int h) {
                Graphics2D g = (Graphics2D) _g.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                Insets insets = getBorderInsets(c);
                paintOutline(c, g, x, y, w, h);

                // Clear selection background
                g.setColor(mBackground);
                g.fillRect(x + insets.left - 1, y + insets.top - 1, w - insets.left - insets.right + 2, h - insets.top - insets.bottom + 2);

                // Paint border
                if (mBorder != null) {
                    g.setColor(mBorder);

                    int arcs = 6;
                    int thickness = 3;
                    int margin = 1;
                    // With a 14 inset, thickness 3 and margin 1, the frame's outer edge sits 4
                    // pixels outside the content: x + 10 with width w - 20.
                    x = x + (insets.left - thickness - margin);
                    y = y + (insets.top - thickness - margin);
                    w = w - (insets.left + insets.right - (2 * (thickness + margin)));
                    h = h - (insets.top + insets.bottom - (2 * (thickness + margin)));

                    if (BG_TSystem.QUARTZ_RENDERING) {
                        g.translate(-0.5, -0.5);
                    }

                    g.fillRoundRect(x, y, w, h, arcs, arcs);

                    // Cut-out center
                    x += thickness;
                    y += thickness;
                    w -= 2 * thickness;
                    h -= 2 * thickness;
                    arcs = 2;

                    g.setColor(mBackground);
                    g.fillRoundRect(x, y, w, h, arcs, arcs);
                }

                g.dispose();
            }

            private void paintOutline(Component c, Graphics2D g, int x, int y, int w, int h) {
                Insets insets = getBorderInsets(c);
                g.setColor(new Color(224, 224, 224));

                // Paint light gray outline
                g.fillRect(x + insets.left - 2, y + insets.top - 2, w - insets.left - insets.right + 2 + 2, h - insets.top - insets.bottom + 2 + 2);
            }
        }
    }

    /**
     * List model that holds the parts of the product last set. It is owned by the enclosing list
     * and replaced in place rather than recreated.
     */
    private class ProductPartsModel extends AbstractListModel<ProductPart> {

        private List<ProductPart> mProductParts = new ArrayList<>();

        public ProductPartsModel() {
            super();
        }

        public void setProduct(CM_TCloudProduct product) {
            setProductParts(product == null ? null : product.getParts());
        }

        /**
         * Empties the list before firing the removal so that listeners see size 0 during the
         * event. The new parts are only added and announced afterwards. A null list becomes an
         * empty one, and a non-null list is stored as given, not copied.
         */
        private void setProductParts(List<ProductPart> productParts) {
            int previousSize = mProductParts.size();

            if (previousSize > 0) {
                mProductParts = new ArrayList<>();
                // The removed range covers every old index, for example 0 to 4 for five parts.
                fireIntervalRemoved(this, 0, previousSize - 1);
            }

            mProductParts = productParts;
            if (mProductParts == null) mProductParts = new ArrayList<>();
            int currentSize = mProductParts.size();
            // An empty new list fires no event, since an interval from 0 to -1 would be invalid.
            if (currentSize > 0) {
                fireIntervalAdded(this, 0, currentSize - 1);
            }
        }

        @Override
        public int getSize() {
            return mProductParts.size();
        }

        @Override
        public ProductPart getElementAt(int index) {
            // An index outside 0 to getSize() - 1 throws IndexOutOfBoundsException from the
            // backing list.
            return mProductParts.get(index);
        }
    }

    /**
     * Bound to the enclosing list's repaint, so every fetch repaints all visible cells rather than
     * only the parts it concerns.
     */
    private class PreviewHandler implements CL_IProductPartPreviewListener {

        @Override
        public void previewsFetched(CL_TProductPartPreviewEvent event) {
            // Simply repaint each time something has been fetched
            repaint();
        }
    }
}
