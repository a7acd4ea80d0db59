/*
 * Shows a list of product parts as a one-column Swing table in which each row is a card drawn by a
 * single shared renderer: a preview thumbnail, then one text line per formatter (part name,
 * decoded cloud file path, status text), plus a coloured status dot. The icon provider asks the
 * preview manager for each part's thumbnail and requests a fetch when none is available yet. The
 * manager notifies the registered PreviewHandler, which repaints the table, so the renderer
 * queries the manager again. Callers supply rows through setParts and must call dispose to
 * unregister the listener from the manager.
 */
package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TColor;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.dorviza.server.cloud.map.clt.CM_TCloudPart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class CL_TProductPartsTable extends BG_TListTable<ProductPart> {
    /**
     * Also installed as the user model; setParts reaches it through getUserModel rather than this
     * field.
     */
    private PartsTableModel mPartsModel;
    private PartsRenderer mPartsRenderer;
    private CL_TProductPartPreviewManager mPreviewManager;
    /**
     * Created at field initialisation so the constructor can register it before anything else
     * runs; dispose removes the same instance.
     */
    private PreviewHandler mPreviewHandler = new PreviewHandler();

    public CL_TProductPartsTable(CL_TProductPartPreviewManager pm) {
        this.mPreviewManager = Objects.requireNonNull(pm);
        this.mPreviewManager.addPreviewListener(this.mPreviewHandler);
        this.mPartsModel = new PartsTableModel();
        this.setUserModel(this.mPartsModel);
        // Read back by PartsRenderer: when set and the table lacks focus, selected rows use the
        // inactive selection colours instead of the normal selection colours.
        this.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
        // Takes the font of a details-pane value component so the card text matches that styling;
        // the renderer labels copy this font when they are built.
        this.setFont(BG_TDetailsPane.createValueComponent("").getFont());
        this.setColumnCount(1);
        this.setOpaque(false);
        // The formatter list fixes how many text lines each card has and their order, so the
        // renderer creates exactly three labels here.
        this.mPartsRenderer = new PartsRenderer(new PartsIconProvider(),
                Arrays.asList(
                        part -> part.getPart().getName(),
                        part -> CL_TProductUtilities.formatProductPartFile((CM_TCloudPart) part.getPart()),
                        new CL_TProductPartsTable.PartStatusFormatter()
                )
        );
        this.getColumnModel().getColumn(0).setCellRenderer(this.mPartsRenderer);
        // Selects the header of the single card column.
        this.selectColumnHeader(0);
        // Adds one pixel to the preferred row height, taking the font set above into account.
        this.setRowHeight(this.getPreferredRowHeight() + 1);
    }

    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        // Shrinks the reported height by one pixel, but only when it is positive, so an empty
        // table never reports a negative height.
        if (preferredSize.height > 0) {
            --preferredSize.height;
        }

        return preferredSize;
    }

    public void setRounded(boolean rounded) {
        this.mPartsRenderer.setRounded(rounded);
    }

    public void setParts(List<ProductPart> ps) {
        ((PartsTableModel)this.getUserModel()).setParts(ps);
    }

    /**
     * Without this, the preview manager keeps a reference to the handler and through it to this
     * table.
     */
    public void dispose() {
        this.mPreviewManager.removePreviewListener(this.mPreviewHandler);
    }

    private class PreviewHandler implements CL_IProductPartPreviewListener {
        private PreviewHandler() {
        }

        public void previewsFetched(CL_TProductPartPreviewEvent event) {
            // Repaints the whole table rather than single rows, so every visible card asks the
            // icon provider again and picks up any fetched previews.
            CL_TProductPartsTable.this.repaint();
        }
    }

    /**
     * One instance stamps every cell, so each call to getTableCellRendererComponent must reset all
     * colours, texts and icons, or values from the previous row would remain.
     */
    private class PartsRenderer extends JPanel implements TableCellRenderer {
        private BG_IIconProvider<? super ProductPart> mIconProvider;
        private List<BG_IFormatter<? super ProductPart>> mLineFormatters;
        private JLabel mIcon;
        private List<JLabel> mLines;
        private JLabel mStatus;
        private boolean mRounded;
        /**
         * Horizontal gap, in pixels, between the cell edges and the rounded selection fill; the
         * border insets also grow by this amount.
         */
        private int mRoundedInset;

        public PartsRenderer(BG_IIconProvider<? super ProductPart> iconProvider,
                             List<BG_IFormatter<? super ProductPart>> lineFormatters) {
            this.setOpaque(false);
            this.mRounded = true;
            this.mRoundedInset = 5;
            this.mIconProvider = iconProvider;
            this.mLineFormatters = lineFormatters;
            this.mIcon = new JLabel();
            this.mLines = new ArrayList<>(this.mLineFormatters.size());

            for (int i = 0; i < this.mLineFormatters.size(); ++i) {
                JLabel label = new JLabel();
                // Uses the outer table's font, which was set before this renderer is built in the
                // table constructor.
                label.setFont(CL_TProductPartsTable.this.getFont());
                this.mLines.add(label);
            }

            // The status dot is placed on the first line, the one carrying the part name, not on a
            // separate label.
            this.mStatus = this.mLines.get(0);
            // Stacks the lines vertically, with 4 pixels of padding above and below.
            BG_TPageBox pageBox = new BG_TPageBox(2);
            pageBox.setBorder(new EmptyBorder(4, 0, 4, 0));

            for (JLabel line : this.mLines) {
                pageBox.add(line, "Horizontal");
            }

            this.setLayout(new BorderLayout(4, 0));
            this.add(this.mIcon, "Before");
            this.add(pageBox, "Center");
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) {
                Boolean b = (Boolean)table.getClientProperty("paintInactiveSelectionBackground");
                // Takes the inactive colours only when the flag exists and is true and the table
                // is not focus-active; otherwise selected rows use the table's selection colours.
                if (b != null && b && !BG_TFocusColor.isActive(table)) {
                    this.setBackground(BG_TFocusColor.getInactiveSelectionBackground());
                    this.setForeground(BG_TFocusColor.getInactiveSelectionForeground());
                } else {
                    this.setForeground(table.getSelectionForeground());
                    this.setBackground(table.getSelectionBackground());
                }
            } else {
                this.setForeground(table.getForeground());
                this.setBackground(table.getBackground());
            }

            for (int i = 0; i < this.mLines.size(); ++i) {
                JLabel line = this.mLines.get(i);
                if (i == 0) {
                    line.setForeground(this.getForeground());
                } else {
                    // Secondary lines blend the foreground with the background at 0.5, so they
                    // look dimmer than the first line in both selected and unselected rows.
                    line.setForeground(BG_TColor.createAlphaBlendColor(this.getForeground(), 0.5F, this.getBackground()));
                }
            }

            // Any other value, including null, gets an empty frame icon, blank lines and no status
            // dot.
            if (value instanceof ProductPart) {
                ProductPart pp = (ProductPart)value;
                // May trigger an asynchronous preview fetch through the preview manager.
                this.mIcon.setIcon(this.mIconProvider.getIcon(pp));

                for(int i = 0; i < this.mLines.size(); ++i) {
                    String line = this.mLineFormatters.get(i).getString(pp);
                    this.mLines.get(i).setText(line);
                }

                // Colour comes from the part's status definition, or light grey when there is
                // none.
                Color status = CL_TProductUtilities.getPartStatusColor((CM_TCloudPart)pp.getPart());
                this.mStatus.setIcon(new PartsRenderer.StatusIcon(status));
            } else {
                this.mIcon.setIcon(this.mIconProvider.getPrototypeIcon());

                for(int i = 0; i < this.mLines.size(); ++i) {
                    this.mLines.get(i).setText("");
                }

                this.mStatus.setIcon(null);
            }

            // A new border per call carries the selection state; because the panel is not opaque,
            // only this border paints a background, and only for selected rows.
            this.setBorder(new PartsRenderer.SelectionBorder(isSelected));
            return this;
        }

        public void setRounded(boolean rounded) {
            this.mRounded = rounded;
        }

        /**
         * Deliberate no-ops, like Swing's default renderer: the stamp is painted directly by the
         * table, so layout and repaint requests on it would only waste work.
         */
        public void revalidate() {
        }

        public void repaint() {
        }

        private class SelectionBorder implements Border {
            private boolean mSelected;

            public SelectionBorder(boolean selected) {
                this.mSelected = selected;
            }

            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                if (this.mSelected) {
                    Graphics g2 = g.create();

                    try {
                        g2.setColor(c.getBackground());
                        ((Graphics2D)g2).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        if (PartsRenderer.this.mRounded) {
                            // Fills the selected cell with a rounded rectangle of arc 13, inset
                            // mRoundedInset (5) pixels on the left and right; when not rounded,
                            // the whole cell is filled.
                            int arc = 13;
                            g2.fillRoundRect(x + PartsRenderer.this.mRoundedInset, y, width - 2 * PartsRenderer.this.mRoundedInset, height, arc, arc);
                        } else {
                            g2.fillRect(x, y, width, height);
                        }
                    } finally {
                        g2.dispose();
                    }
                }

            }

            public Insets getBorderInsets(Component c) {
                // Rounded mode widens the left and right insets to 4 + 5 = 9 so that content stays
                // inside the rounded fill; otherwise there is a flat 4 on each side.
                return PartsRenderer.this.mRounded ? new Insets(4, 4 + PartsRenderer.this.mRoundedInset, 4, 4 + PartsRenderer.this.mRoundedInset) : new Insets(4, 4, 4, 4);
            }

            public boolean isBorderOpaque() {
                return false;
            }
        }

        private class StatusIcon implements Icon {
            private Color mColor;

            public StatusIcon(Color color) {
                this.mColor = color;
            }

            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D)g.create();

                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    // A white disc with the status colour drawn one pixel smaller inside it,
                    // giving a one-pixel white ring around a 10×10 dot.
                    g2.setColor(Color.WHITE);
                    g2.fillOval(x, y, this.getIconWidth(), this.getIconHeight());
                    g2.setColor(this.mColor);
                    g2.fillOval(x + 1, y + 1, this.getIconWidth() - 2, this.getIconHeight() - 2);
                } finally {
                    g2.dispose();
                }

            }

            public int getIconWidth() {
                return 12;
            }

            public int getIconHeight() {
                return 12;
            }
        }
    }

    private class PartsTableModel extends AbstractTableModel {
        private List<ProductPart> mProductParts = new ArrayList<>();

        public PartsTableModel() {
        }

        /**
         * Copies the given list into an internal list, so later changes to the caller's list do
         * not affect the rows; a null list throws from addAll.
         */
        public void setParts(List<ProductPart> ps) {
            this.mProductParts.clear();
            this.mProductParts.addAll(ps);
            this.fireTableDataChanged();
        }

        public int getRowCount() {
            return this.mProductParts.size();
        }

        public int getColumnCount() {
            return 1;
        }

        /**
         * The column index is ignored; each row's single value is the whole ProductPart for the
         * renderer.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            return this.mProductParts.get(rowIndex);
        }
    }

    private class PartsIconProvider implements BG_IIconProvider<ProductPart> {
        /**
         * Used only to size the empty icon returned for null parts; real rows use PartIcon's 50×50
         * box.
         */
        private Dimension mPreviewSize = new Dimension(40, 40);
        private Icon mPrototypeIcon = BG_TImageIcon.GetEmptyIcon(mPreviewSize.height, mPreviewSize.width);

        public PartsIconProvider() {
        }

        public Icon getIcon(ProductPart pp) {
            if (pp == null) {
                return this.mPrototypeIcon;
            } else {
                String id = pp.getPart().getId();
                // A null result means no preview is available yet, so a fetch is requested with
                // this table and the part.
                ImageIcon icon = CL_TProductPartsTable.this.mPreviewManager.get(id);
                if (icon == null) {
                    CL_TProductPartsTable.this.mPreviewManager.fetch(CL_TProductPartsTable.this, id, pp);
                }

                // The manager's placeholder and error icons, like a null result, become an empty
                // framed PartIcon; only a real preview image is drawn inside the frame.
                return (Icon)(icon != CL_TProductPartsTable.this.mPreviewManager.getPrototypeImageIcon() && icon != CL_TProductPartsTable.this.mPreviewManager.getErrorImageIcon() ? new CL_TProductPartsTable.PartIcon(icon) : new CL_TProductPartsTable.PartIcon(null));
            }
        }

        public Icon getPrototypeIcon() {
            return new CL_TProductPartsTable.PartIcon(null);
        }
    }

    private class PartIcon implements Icon {
        private ImageIcon mIcon;
        /**
         * The image is fitted into 50×50, and the 4-pixel margin on each side gives an icon of
         * 58×58.
         */
        private Dimension mIconSize = new Dimension(50, 50);
        private int mMargin;

        public PartIcon(ImageIcon icon) {
            this.mIcon = icon;
            this.mMargin = 4;
        }

        public int getIconWidth() {
            return this.mIconSize.width + 2 * this.mMargin;
        }

        public int getIconHeight() {
            return this.mIconSize.height + 2 * this.mMargin;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D)g.create();

            try {
                if (this.mIcon != null) {
                    int iconWidth = this.mIconSize.width;
                    int iconHeight = this.mIconSize.height;
                    int w = this.mIcon.getIconWidth();
                    int h = this.mIcon.getIconHeight();
                    double ratioIcon = (double)iconWidth / (double)iconHeight;
                    double ratioImage = (double)w / (double)h;
                    // Keeps the aspect ratio: for a 100×50 image, ratioImage is 2 and ratioIcon is
                    // 1, so the height becomes 50 / 2 = 25 and the width stays 50; it is then
                    // centred with startY = y + 4 + (50 − 25) / 2 = y + 16.
                    if (ratioIcon > ratioImage) {
                        iconWidth = (int)((double)iconHeight * ratioImage);
                    } else {
                        iconHeight = (int)((double)iconWidth / ratioImage);
                    }

                    int startX = x + this.mMargin + (this.mIconSize.width - iconWidth) / 2;
                    int startY = y + this.mMargin + (this.mIconSize.height - iconHeight) / 2;
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g2.setColor(new Color(0, 0, 0, 30));
                    // A faint translucent black rounded rectangle one pixel larger than the image
                    // forms a soft outline behind it.
                    g2.fillRoundRect(startX - 1, startY - 1, iconWidth + 2, iconHeight + 2, 3, 3);
                    g2.drawImage(this.mIcon.getImage(), startX, startY, iconWidth, iconHeight, null);
                } else {
                    int w = this.mIconSize.width;
                    int h = this.mIconSize.height;
                    int startX = x + this.mMargin;
                    int startY = y + this.mMargin;
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(new Color(0, 0, 0, 30));
                    // With no image, only the same faint outline is drawn as an empty placeholder
                    // frame.
                    g2.drawRoundRect(startX - 1, startY - 1, w + 2, h + 2, 3, 3);
                }
            } finally {
                g2.dispose();
            }

        }
    }

    private class PartStatusFormatter implements BG_IFormatter<ProductPart> {
        PartStatusFormatter() {
        }

        public String getString(ProductPart value) {
            ProductPart pp = value;
            // A single space keeps the line's height for a null part, and "--" stands in when the
            // part has no readable status.
            return pp == null ? " " : CL_TProductUtilities.formatPartStatus((CM_TCloudPart)pp.getPart(), "--");
        }
    }
}
