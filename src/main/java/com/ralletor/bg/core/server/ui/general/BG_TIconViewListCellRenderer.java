/*
 * Renders list cells as a large centred icon with its caption below, reusing this one label for
 * every cell. getListCellRendererComponent sets the icon from the provider and the text from the
 * formatter, records the selection flag and the list in fields, and returns the label. The label
 * UI chosen in updateUI then reads those fields while painting. On Mac OS X the Aqua UI draws a
 * rounded highlight behind the text, and the icon is wrapped in an adapter that pads it and paints
 * a rounded backdrop when selected. The Windows UI paints the theme's selection painter over the
 * cell, so painting relies on the renderer call made just before it for the same cell.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 *
 * <b>Listcell renderer that focuses on large icons</b>
 */
public class BG_TIconViewListCellRenderer<E> extends JLabel implements ListCellRenderer<E>
{
    /**
     * Supplies each cell's icon from the cell value.
     */
    private BG_IIconProvider<? super E> mIconProvider; // icon provider
    /**
     * Supplies each cell's caption from the cell value.
     */
    private BG_IFormatter<? super E> mFormatter; // formatter
    /**
     * Written on every render call and read by the Windows label UI to decide whether to paint the
     * selection.
     */
    private boolean mSelected; // TRUE if selected
    /**
     * List of the most recent render call; the Windows UI passes it to the selection painter as
     * the target component.
     */
    private JList<? extends E> mList;

    public BG_TIconViewListCellRenderer(BG_IIconProvider<? super E> aProvider, BG_IFormatter<? super E> aFormatter)
    {
        mIconProvider = aProvider;
        mFormatter = aFormatter;
        // Select font based on the list font.
        setFont(UIManager.getFont("List.font"));
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends E> aList, E aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus)
    {
        if (BG_TSystem.MAC_OS_X)
        {
            aCellHasFocus = false;
        }
        Icon lIcon = mIconProvider.getIcon(aValue);
        if (BG_TSystem.MAC_OS_X)
        {
            // A new adapter is created on each call, adding 4 pixels of padding and the selected
            // backdrop around the provider's icon.
            setIcon(new AquaIconAdapter(lIcon, aIsSelected));
        }
        else
        {
            setIcon(lIcon);
        }
        //
        setText(mFormatter.getString(aValue));
        //
        if (BG_TSystem.MAC_OS_X)
        {
            // Colours are set only on Mac OS X. On other platforms the label keeps its own
            // colours, and selection is shown only by the Windows UI's paint.
            if (aIsSelected)
            {
                Boolean lPaintInactiveSelection = (Boolean)aList.getClientProperty("paintInactiveSelectionBackground");
                // Inactive selection colours are used only if the list sets this client property
                // to TRUE and BG_TFocusColor reports the list as not active.
                if ((lPaintInactiveSelection != null) && lPaintInactiveSelection && !BG_TFocusColor.isActive(aList))
                {
                    setBackground(BG_TFocusColor.getInactiveSelectionBackground());
                    setForeground(BG_TFocusColor.getInactiveSelectionForeground());
                }
                else
                {
                    setForeground(aList.getSelectionForeground());
                    setBackground(aList.getSelectionBackground());
                }
            }
            else
            {
                setForeground(aList.getForeground());
                setBackground(aList.getBackground());
            }
        }
        //
        setEnabled(aList != null ? aList.isEnabled() : true);
        //
        mSelected = aIsSelected;
        // Both fields must be set before returning, because the label UI reads them when the list
        // paints the returned component.
        mList = aList;
        //
        return this;
    }

    @Override
    public void updateUI()
    {
        // The UI is chosen by platform flag, not through UIManager. The JLabel constructor already
        // calls this method, so one of these two UIs is installed from the start.
        if (BG_TSystem.MAC_OS_X)
        {
            setUI(new AquaIconViewLabelUI());
        }
        else
        {
            setUI(new WinIconViewLabelUI());
        }
    }

    // INNER CLASSES //////////
    //
    private class AquaIconViewLabelUI extends BasicLabelUI
    {
        private Insets mInsets; // insets around background
        private Insets mSelectionInsets; // insets of selection
        private int mArc; // arc radius

        public AquaIconViewLabelUI()
        {
            // Under any of these OS flags the text highlight is pill-shaped: arc -1 is resolved to
            // the full highlight height when painting. Other versions get a fixed 6-pixel arc and
            // narrower side insets.
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
            {
                mInsets = new Insets(4, 7, 4, 7);
                mSelectionInsets = new Insets(1, 7, 1, 7);
                mArc = -1;
            }
            else
            {
                mInsets = new Insets(4, 7, 4, 7);
                mSelectionInsets = new Insets(0, 3, 0, 3);
                mArc = 6;
            }
        }

        @Override
        public void installUI(final JComponent c)
        {
            super.installUI(c);
            JLabel lLabel = (JLabel )c;
            // The border adds the selection insets on every side except the top. With insets
            // (4,7,4,7) and selection insets (1,7,1,7) the border is 4,14,5,14. The top selection
            // inset goes into the icon-text gap instead.
            lLabel.setBorder(new EmptyBorder(mInsets.top, mInsets.left + mSelectionInsets.left, mInsets.bottom + mSelectionInsets.bottom, mInsets.right + mSelectionInsets.right));
            // The label itself fills no background; its background colour is used only by the
            // rounded text highlight.
            lLabel.setOpaque(false);
            // The gap leaves room for the highlight above the text: 3 pixels in the pill case, 2
            // otherwise.
            lLabel.setIconTextGap(2 + mSelectionInsets.top); // small gap
            lLabel.setVerticalAlignment(SwingConstants.CENTER);
            lLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
            lLabel.setHorizontalAlignment(SwingConstants.CENTER);
            lLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        }

        /**
         * Capping the maximum at the preferred size keeps layouts from stretching cells.
         */
        @Override
        public Dimension getMaximumSize(final JComponent c)
        {
            return getPreferredSize(c);
        }

        // PAINT ///////////////

        @Override
        protected void paintEnabledText(final JLabel l, final Graphics g, final String s, final int textX, final int textY)
        {
            // The highlight is filled before the text so the text sits on top; the disabled path
            // does the same.
            paintTextSelection(l, g, s, textX, textY);
            super.paintEnabledText(l, g, s, textX, textY);
        }

        @Override
        protected void paintDisabledText(final JLabel l, final Graphics g, final String s, final int textX, final int textY)
        {
            paintTextSelection(l, g, s, textX, textY);
            super.paintDisabledText(l, g, s, textX, textY);
        }

        private void paintTextSelection(final JLabel l, final Graphics g1, final String s, final int textX, final int textY)
        {
            Graphics2D g2 = (Graphics2D )g1.create();
            // The label background is the selection colour or the list background set by the
            // renderer, so unselected cells also get a rounded fill in the list colour.
            g2.setColor(l.getBackground());
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (BG_TSystem.QUARTZ_RENDERING)
            {
                g2.translate(-0.5, -0.5); // align pixels
            }
            //
            // calculate text height
            FontMetrics lMetrics = l.getFontMetrics(l.getFont());
            int lHeight = lMetrics.getHeight();
            // calculate bounds
            int lX = textX - mSelectionInsets.left;
            // textY is the baseline. With baseline 60, height 16 and top inset 1, the highlight
            // starts at y 46.
            int lY = (textY + 3 - lHeight) - mSelectionInsets.top;
            // The label centres the text, so subtracting twice the text x gives a highlight
            // centred on the label. With width 100, text x 30 and insets 7+7, the width is 54,
            // starting at 23 and ending at 77.
            int lWidth = l.getWidth() + mSelectionInsets.left + mSelectionInsets.right - 2 * textX;
            int lHeight2 = lHeight + mSelectionInsets.top + mSelectionInsets.bottom;
            //
            int lArc = mArc;
            if (lArc == -1)
            {
                // An arc equal to the highlight height rounds both ends into a pill.
                lArc = lHeight2;
            }
            g2.fillRoundRect(lX, lY, lWidth, lHeight2, lArc, lArc);
            g2.dispose();
        }
    }

    // Windows implementation
    private class WinIconViewLabelUI extends BasicLabelUI
    {
        private Insets mInsets; // insets around background
        private Insets mSelectionInsets;

        public WinIconViewLabelUI()
        {
            mInsets = new Insets(4, 7, 4, 7);
            mSelectionInsets = new Insets(1, 1, 1, 1);
        }

        @Override
        public void installUI(final JComponent c)
        {
            super.installUI(c);
            JLabel lLabel = (JLabel )c;
            // The border is the outer insets plus the selection insets on every side: 5,8,5,8 with
            // these values.
            lLabel.setBorder(new EmptyBorder(mInsets.top + mSelectionInsets.top, mInsets.left + mSelectionInsets.left, mInsets.bottom + mSelectionInsets.bottom, mInsets.right + mSelectionInsets.right));
            lLabel.setOpaque(false);
            lLabel.setIconTextGap(2); // small gap
            lLabel.setVerticalAlignment(SwingConstants.CENTER);
            lLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
            lLabel.setHorizontalAlignment(SwingConstants.CENTER);
            lLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        }

        // PAINT ///////////////

        @Override
        public void paint(final Graphics aG, final JComponent c)
        {

            // The selection is drawn inside the outer insets only, one pixel outside the content
            // area. An 80x60 cell gives the rectangle (7,4,66,52).
            if (mSelected)
            {
                int lX = mInsets.left;
                int lY = mInsets.top;
                int lWidth = c.getWidth() - mInsets.left - mInsets.right;
                int lHeight = c.getHeight() - mInsets.top - mInsets.bottom;
                BG_TTheme.createSelectionBackgroundPainter().paintBorder(mList, aG, lX, lY, lWidth, lHeight);
            }
            // The label content is painted after the selection so it stays on top.
            super.paint(aG, c);
        }
    }

    private class AquaIconAdapter implements Icon
    {
        private Insets mBorderInsets; // insets around icon
        private Icon mIcon; // original icon
        private int mArc; // rounded selection arc radius
        private boolean mSelected; // TRUE if selected item

        public AquaIconAdapter(final Icon aIcon, final boolean aSelected)
        {
            mIcon = aIcon;
            mBorderInsets = new Insets(4, 4, 4, 4);
            // The arc is the sum of the left and top padding: 8 with 4-pixel padding.
            mArc = mBorderInsets.left + mBorderInsets.top;
            mSelected = aSelected;
        }

        @Override
        public void paintIcon(final Component c, final Graphics g, final int x, final int y)
        {
            // The adapter's own flag is used here. The backdrop is always the inactive selection
            // colour, whatever the focus state.
            if (mSelected)
            {
                // Paint selection background
                Graphics2D g2 = (Graphics2D )g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                if (BG_TSystem.QUARTZ_RENDERING)
                {
                    g2.translate(-0.5, -0.5); // align pixels
                }
                g2.setColor(BG_TFocusColor.getInactiveSelectionBackground());
                // The backdrop covers the padded size, so a 32x32 icon gets a 40x40 rounded
                // rectangle.
                g2.fillRoundRect(x, y, getIconWidth(), getIconHeight(), mArc, mArc);
                g2.dispose();
            }
            //
            // Paint icon
            mIcon.paintIcon(c, g, x + mBorderInsets.left, y + mBorderInsets.top);
        }

        @Override
        public int getIconWidth()
        {
            return mBorderInsets.left + mIcon.getIconWidth() + mBorderInsets.right;
        }

        @Override
        public int getIconHeight()
        {
            return mBorderInsets.top + mIcon.getIconHeight() + mBorderInsets.bottom;
        }
    }
}
