/*
 * Renders table cells either as a source-list entry (when BG_TSystem.MAC_OS_X is set) or through
 * BG_TTextTableRenderer, choosing once in the constructor and forwarding every
 * getTableCellRendererComponent call to that choice. The source-list renderer keeps three
 * preconfigured labels (unselected, selected, focused-selected) and one transparent container, and
 * reuses them for every cell. Each call fills icon and text from the icon provider and formatter,
 * and picks a label by selection and focus. It then copies the table's "Frame.active" property
 * onto all of these components and rebuilds the container with a selection border taken from
 * UIManager or with a gradient painter. Because the same container is returned for every cell, a
 * returned component only holds its content until the next call.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Provides cell renderers for source lists. This function
 * is only for Mac OS X; elsewhere, it will behave as a regular text/image table renderer.
 *
 */
public class BG_TSourceListTableCellRenderer<T> implements TableCellRenderer {
    /**
     * Delegate set once by the constructor; every rendering call is forwarded to it.
     */
    private TableCellRenderer mRenderer = null;

    public BG_TSourceListTableCellRenderer(BG_IFormatter<? super T> formatter) {
        // The cast makes the null argument resolve to the two-argument constructor, so no icon
        // provider is given.
        this(formatter, ( BG_IIconProvider ) null);
    }

    public BG_TSourceListTableCellRenderer(BG_IFormatter<? super T> formatter, BG_IIconProvider<? super T> provider) {
        if (BG_TSystem.MAC_OS_X) {
            mRenderer = new MacSourceListTableCellRenderer<T>(formatter, provider);
        } else {
            mRenderer = new BG_TTextTableRenderer<T>(formatter, provider);
        }
    }


    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column)
    {
        return mRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    /**
     * Builds its components once and only refills them per cell, so no component is allocated
     * while painting.
     */
    private static class MacSourceListTableCellRenderer<T> implements TableCellRenderer {
        private BG_IFormatter<? super T> mFormatter;
        private BG_IIconProvider<? super T> mIconProvider;
        /**
         * Text shown when the cell value is null; nothing in this class assigns it again.
         */
        private String mPrototypeText = "";
        private JLabel mSelectedLabel = new JLabel();
        private JLabel mFocusedSelectedLabel = new JLabel();
        private JLabel mUnselectedLabel = new JLabel();
        private JPanel mContainer = new JPanel();

        public MacSourceListTableCellRenderer(BG_IFormatter<? super T> formatter,
                BG_IIconProvider<? super T> iconProvider)
        {
            this.mIconProvider = iconProvider;
            this.mFormatter = formatter;

            // On any listed release flag, the unselected label draws through BG_TEmphasizedLabelUI
            // with black colours and a fully transparent third colour (alpha 0); otherwise it only
            // gets a dark grey foreground of 60,60,60.
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
                                 || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
            {
                mUnselectedLabel.setUI(new BG_TEmphasizedLabelUI(Color.BLACK, Color.BLACK, new Color(0, 0, 0, 0)));
            } else {
                mUnselectedLabel.setForeground(new Color(60, 60, 60));
            }
            // All three labels use an 11-point font derived from Label.font and the same empty
            // border of 3, 7, 3, 5 (top, left, bottom, right), so the text keeps its position when
            // the selection state changes.
            mUnselectedLabel.setFont(UIManager.getFont("Label.font").deriveFont(11.0f));
            mUnselectedLabel.setBorder(BorderFactory.createEmptyBorder(3, 7, 3, 5));

            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
                                 || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
            {
                // On the listed flags, both selected labels are bold white with a third colour of
                // alpha 110; otherwise they differ only in the first colour, white for
                // focused-selected and 18,18,18 for selected.
                mSelectedLabel.setUI(new BG_TEmphasizedLabelUI(Color.WHITE, Color.WHITE, new Color(0, 0, 0, 110)));
                mSelectedLabel.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD, 11.0f));
            } else {
                mSelectedLabel.setUI(new BG_TEmphasizedLabelUI(new Color(18, 18, 18), new Color(18, 18, 18),
                        new Color(0, 0, 0, 0)));
                mSelectedLabel.setFont(UIManager.getFont("Label.font").deriveFont(11.0f));
            }
            mSelectedLabel.setBorder(BorderFactory.createEmptyBorder(3, 7, 3, 5));

            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
                                 || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
            {
                mFocusedSelectedLabel.setUI(new BG_TEmphasizedLabelUI(Color.WHITE, Color.WHITE, new Color(0, 0, 0, 110)));
                mFocusedSelectedLabel.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD, 11.0f));
            } else {
                mFocusedSelectedLabel.setUI(new BG_TEmphasizedLabelUI(Color.WHITE, new Color(18, 18, 18),
                        new Color(0, 0, 0, 0)));
                mFocusedSelectedLabel.setFont(UIManager.getFont("Label.font").deriveFont(11.0f));
            }
            mFocusedSelectedLabel.setBorder(BorderFactory.createEmptyBorder(3, 7, 3, 5));

           // A non-opaque container lets the table background show through unless a selection
           // border paints over it; BorderLayout.CENTER makes the label fill the cell.
           mContainer.setOpaque(false);
           mContainer.setLayout(new BorderLayout());
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column)
        {
            Icon icon = null;
            String text = null;
            // A null value falls back to the prototype icon and mPrototypeText; for a non-null
            // value, a missing formatter leaves the text null, so the label shows no text.
            if (value != null) {
                if (mIconProvider != null) {
                    icon = mIconProvider.getIcon((T) value);
                }
                if (mFormatter != null) {
                    text = mFormatter.getString((T) value);
                }
            } else {
                if (mIconProvider != null) {
                    icon = mIconProvider.getPrototypeIcon();
                }
                text = mPrototypeText;
            }
            
            // Decides both which selected label is used and which UIManager border key is looked
            // up.
            Boolean focused = BG_TFocusColor.isActive(table);


            // A disabled table always counts as inactive; an enabled one passes its "Frame.active"
            // client property through unchanged, which may be null.
            Boolean active = table.isEnabled() ? (Boolean) table.getClientProperty("Frame.active") : Boolean.FALSE;

            if (isSelected) {
                if (focused) {
                    mFocusedSelectedLabel.setIcon(icon);
                    mFocusedSelectedLabel.setText(text);
                } else {
                    mSelectedLabel.setIcon(icon);
                    mSelectedLabel.setText(text);
                }
            } else {
                mUnselectedLabel.setIcon(icon);
                mUnselectedLabel.setText(text);
            }
            // Set on all three labels and on the container each call, since these components are
            // shared by every cell.
            mSelectedLabel.putClientProperty("Frame.active", active);
            mFocusedSelectedLabel.putClientProperty("Frame.active", active);
            mUnselectedLabel.putClientProperty("Frame.active", active);
            mContainer.putClientProperty("Frame.active", active);

            // Clears the previous cell's label and border from the reused container.
            mContainer.removeAll();
            mContainer.setBorder(null);
            if (isSelected) {
                Border border;
                if (focused) {
                    border = UIManager.getBorder("List.sourceListFocusedSelectionBackgroundPainter");
                } else {
                    border = UIManager.getBorder("List.sourceListSelectionBackgroundPainter");
                }
                // When no border is registered under the chosen key, a new painter is created and
                // stored under the non-focused key, so later lookups of that key reuse it.
                if (border == null) {
                    border = new SelectionBackgroundPainter();
                    UIManager.put("List.sourceListSelectionBackgroundPainter", border);
                }
                mContainer.setBorder(border);

                if (focused) {
                    mContainer.add(mFocusedSelectedLabel, BorderLayout.CENTER);
                } else {
                    mContainer.add(mSelectedLabel, BorderLayout.CENTER);
                }
            } else {
                mContainer.add(mUnselectedLabel, BorderLayout.CENTER);
            }
            return mContainer;
        }

        /**
         * Fills the whole cell with a vertical gradient and a top line; zero insets keep the label
         * from shifting.
         */
        private static class SelectionBackgroundPainter implements Border {
            private final Color mTopLineColor = new Color(145, 160, 192);
            private final Color mTopGradientColor = new Color(162, 177, 207);
            private final Color mBottomGradientColor = new Color(110, 129, 169);

            private GradientPaint mCachedPaint;

            public Insets getBorderInsets(Component c) {
                return new Insets(0, 0, 0, 0);
            }

            public boolean isBorderOpaque() {
                return false;
            }

            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                // Works on a copy of the Graphics, disposed at the end, so the paint and colour
                // changes do not reach the caller's Graphics.
                Graphics2D g2 = (Graphics2D) g.create();

                // The gradient runs from y to y+height at x=0; for a cell at y=40 with height 20
                // the points are (0,40) and (0,60), and a new GradientPaint is built only when
                // these differ from the cached ones.
                Point topLeft = new Point(0, y);
                Point bottomLeft = new Point(0, y + height);
                if (mCachedPaint == null) {
                    mCachedPaint = new GradientPaint(topLeft, mTopGradientColor, bottomLeft,
                            mBottomGradientColor);
                } else if (!mCachedPaint.getPoint1().equals(topLeft)
                           || !mCachedPaint.getPoint2().equals(bottomLeft))
                {
                    // Rebuild the gradient when the painted area has moved or resized
                    mCachedPaint = new GradientPaint(topLeft, mTopGradientColor,
                            bottomLeft, mBottomGradientColor);
                }

                g2.setPaint(mCachedPaint);
                g2.fillRect(x, y, width, height);

                // One-pixel line along the top edge, from x to x+width.
                g2.setColor(mTopLineColor);
                g2.drawLine(x, y, x + width, y);

                g2.dispose();
            }
        }
    }
}
