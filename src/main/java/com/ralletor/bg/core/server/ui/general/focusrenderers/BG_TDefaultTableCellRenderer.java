package com.ralletor.bg.core.server.ui.general.focusrenderers;

import com.ralletor.bg.core.server.ui.general.BG_TColor;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Custom default table cell renderer that replaces {@link DefaultTableCellRenderer}.
 * This class uses custom colors for selected or not selected cell states. It is also able to paint icons in dedicated states.
 *
 */
public class BG_TDefaultTableCellRenderer extends DefaultTableCellRenderer
{
    /** The default cell border. */
    public static Border DEFAULT_BORDER;
    private boolean mAutoCreateDefaultToolTipText = true;
    static
    {
        if (BG_TSystem.MAC_OS_X)
        {
            // On Mac table cells should have a slightly larger border.
            DEFAULT_BORDER = BorderFactory.createEmptyBorder(0, 7, 0, 7);
        }
        else
        {
            DEFAULT_BORDER = BorderFactory.createEmptyBorder(0, 4, 0, 4);
        }
    }

    /**
     * Returns the icon for the desired selection state.
     *
     * @param pTable The current table. Never null.
     *
     * @param pIsSelected true if the current cell is already selected, otherwise false.
     *
     * @param pIcon Icon to paint in the selected state. Never null.
     *
     * @return Returns the icon for the desired selection state.
     */
    public static Icon getIcon(JTable pTable, boolean pIsSelected, Icon pIcon)
    {
        // By default the table foreground is lightened by 0.5.
        return getIcon(pTable, pIsSelected, pIcon, 0.5f);
    }

    /**
     * Returns the icon for the desired selection state. Selected cells of an active table get an icon in the selection
     * foreground color, all others get an icon in a lightened table foreground color.
     *
     * @param pTable The current table. Never null.
     *
     * @param pIsSelected true if the current cell is already selected, otherwise false.
     *
     * @param pIcon Icon to paint in the selected state. Never null.
     *
     * @param pSaturationPercentage Customizable saturation percentage. The table foreground is lightened by one minus this value.
     *
     * @return Returns the icon for the desired selection state.
     */
    public static Icon getIcon(JTable pTable, boolean pIsSelected, Icon pIcon, float pSaturationPercentage)
    {
        if (pIsSelected)
        {
            // Selected cells in an inactive table with this property set get the unselected icon,
            // matching the inactive selection colors used in getTableCellRendererComponent.
            Boolean mPaintInactiveSelectionBackground = (Boolean) pTable.getClientProperty("paintInactiveSelectionBackground");
            if (mPaintInactiveSelectionBackground != null && mPaintInactiveSelectionBackground && !BG_TFocusColor.isActive(pTable))
            {
                return getIcon(pTable, pIcon, pSaturationPercentage);
            }
            return getSelectedIcon(pTable, pIcon);
        }
        return getIcon(pTable, pIcon, pSaturationPercentage);
    }

    /**
     * Returns what the icon looks like when not selected: the icon shape filled with a lightened table foreground color.
     *
     * @param pTable The current table. Never null.
     *
     * @param pIcon Icon to paint in the selected state. Never null.
     *
     * @param pSaturationPercentage Customizable saturation percentage. The table foreground is lightened by one minus this value.
     *
     * @return Returns the not selected icon version.
     *
     * @see #getIcon(JTable, boolean, Icon, float)
     */
    private static Icon getIcon(JTable pTable, Icon pIcon, float pSaturationPercentage)
    {
        // The image takes the icon's size, so an icon reporting zero width or height makes
        // BufferedImage throw IllegalArgumentException.
        BufferedImage mBufferedImage = new BufferedImage(pIcon.getIconWidth(), pIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D mGraphics = mBufferedImage.createGraphics();
        // The lightening amount is one minus the percentage, e.g. 0.8 passes 0.2.
        mGraphics.setColor(BG_TColor.createLighterColor(pTable.getForeground(), (1f - pSaturationPercentage)));
        // Fill first, then paint the icon with DST_IN. The fill is kept only where the icon is
        // opaque, which gives the icon's outline in the fill color. In the opposite order the fill
        // would cover the icon.
        mGraphics.fillRect(0, 0, pIcon.getIconWidth(), pIcon.getIconHeight());
        mGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1));
        pIcon.paintIcon(pTable, mGraphics, 0, 0);
        mGraphics.dispose();
        return new ImageIcon(mBufferedImage);
    }

    /**
     * Returns what the icon looks like when selected: the icon shape filled with the table's selection foreground color.
     *
     * @param pTable The current table. Never null.
     *
     * @param pIcon Icon to paint in the selected state. Never null.
     *
     * @return Returns the selected icon version.
     */
    private static Icon getSelectedIcon(JTable pTable, Icon pIcon)
    {
        BufferedImage mBufferedImage = new BufferedImage(pIcon.getIconWidth(), pIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D mGraphics = mBufferedImage.createGraphics();
        mGraphics.setColor(pTable.getSelectionForeground());
        mGraphics.fillRect(0, 0, pIcon.getIconWidth(), pIcon.getIconHeight());
        // Same masking as for the unselected icon: only the icon's opaque pixels keep the
        // selection foreground.
        mGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1));
        pIcon.paintIcon(pTable, mGraphics, 0, 0);
        mGraphics.dispose();
        return new ImageIcon(mBufferedImage);
    }

    @Override
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn)
    {
        if (BG_TSystem.MAC_OS_X)
        {
            // On Mac OS X: focus won't be handled in this class.
            pHasFocus = false;
        }

        // The superclass sets its own colors and border in this call, so the overrides below must
        // follow it.
        super.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);

        if (pIsSelected)
        {
            Boolean mPaintInactiveSelectionBackground = (Boolean) pTable.getClientProperty("paintInactiveSelectionBackground");
            if (mPaintInactiveSelectionBackground != null && mPaintInactiveSelectionBackground && !BG_TFocusColor.isActive(pTable))
            {
                setBackground(BG_TFocusColor.getInactiveSelectionBackground());
                setForeground(BG_TFocusColor.getInactiveSelectionForeground());
            }
            else
            {
                setForeground(pTable.getSelectionForeground());
                setBackground(pTable.getSelectionBackground());
            }
        }
        else
        {
            setForeground(pTable.getForeground());
            setBackground(pTable.getBackground());
        }

        // Always the fixed empty border, replacing any focus border from the superclass.
        setBorder(DEFAULT_BORDER);
        setEnabled(pTable.isEnabled());

        if (mAutoCreateDefaultToolTipText)
        {
            // Runs last because the tool tip compares the preferred size, which depends on the
            // text and border set above.
            setToolTipText(createDefaultToolTipText(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn));
        }

        return this;
    }

    /**
     * Sets whether the default table cell renderer should automatically create default tool tip texts. The default is "true".
     * <p>
     * If you would like to use your own logic in the renderer to handle tool tip text, set this to false and override
     * {@link #createDefaultToolTipText(JTable, Object, boolean, boolean, int, int)}.
     *
     * @param pAutoCreateDefaultToolTipText True if default tool tips should be used, false otherwise.
     */
    public void setAutoCreateDefaultToolTipText(boolean pAutoCreateDefaultToolTipText)
    {
        mAutoCreateDefaultToolTipText = pAutoCreateDefaultToolTipText;
    }

    /**
     * Returns true if default tool tip texts will be created by the renderer.
     *
     * @return True if default tool tips are used, false otherwise.
     */
    public boolean isAutoCreateDefaultToolTipText()
    {
        return mAutoCreateDefaultToolTipText;
    }

    /**
     * Creates a default tool tip text for the table cell.
     *
     * @param pTable the current active table.
     * @param pValue the displayed value for the cell.
     * @param pIsSelected is true, if the cell is selected.
     * @param pHasFocus if true, draws focus border around cell.
     * @param pRow the row index of the cell being drawn.
     * @param pColumn the column index of the cell being drawn.
     *
     * @return A tool tip text or null if no tool tip should be shown.
     */
    protected String createDefaultToolTipText(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn)
    {
        String mText = getText();
        if (mText != null && mText.length() > 0)
        {
            // A negative or out-of-range column index gives no tool tip instead of an exception
            // from getColumn.
            if (pColumn >= 0 && pColumn < pTable.getColumnModel().getColumnCount())
            {
                // Compared with the raw column width. The preferred size includes DEFAULT_BORDER,
                // e.g. 4 + 4 pixels off Mac. So a 95 pixel text in a 100 pixel column prefers 103
                // and already gets a tool tip.
                int mWidth = pTable.getColumnModel().getColumn(pColumn).getWidth();
                Dimension mSize = getPreferredSize();
                if (mSize.width > mWidth)
                {
                    return mText;
                }
            }
        }
        return null;
    }
}
