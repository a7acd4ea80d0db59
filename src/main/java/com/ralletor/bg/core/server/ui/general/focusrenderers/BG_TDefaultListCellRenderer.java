package com.ralletor.bg.core.server.ui.general.focusrenderers;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.Border;

/**
 * Custom default list cell renderer that replaces {@link DefaultListCellRenderer}.
 * This class uses custom colors for selected or not selected cell states.
 *
 */
public class BG_TDefaultListCellRenderer extends DefaultListCellRenderer
{
    /** The default cell border. */
    public static Border DEFAULT_BORDER;
    private boolean mAutoCreateDefaultToolTipText = true;
    static
    {
        if (BG_TSystem.MAC_OS_X)
        {
            // On Mac list cells should have a slightly larger border.
            DEFAULT_BORDER = BorderFactory.createEmptyBorder(1, 7, 1, 5);
        }
        else
        {
            DEFAULT_BORDER = BorderFactory.createEmptyBorder(1, 4, 1, 4);
        }
    }

    @Override
    public Component getListCellRendererComponent(JList< ? > list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        if (BG_TSystem.MAC_OS_X)
        {
            // On Mac OS X: focus won't be handled in this class.
            cellHasFocus = false;
        }

        // The superclass sets its own colors and border in this call, so every color and border
        // setting below must come after it to take effect.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        if (isSelected)
        {
            // A missing property gives null and keeps the normal selection colors. A value that is
            // not a Boolean would fail the cast.
            Boolean mPaintInactiveSelectionBackground = (Boolean) list.getClientProperty("paintInactiveSelectionBackground");
            if (mPaintInactiveSelectionBackground != null && mPaintInactiveSelectionBackground && !BG_TFocusColor.isActive(list))
            {
                setBackground(BG_TFocusColor.getInactiveSelectionBackground());
                setForeground(BG_TFocusColor.getInactiveSelectionForeground());
            }
            else
            {
                setForeground(list.getSelectionForeground());
                setBackground(list.getSelectionBackground());
            }
        }
        else
        {
            setForeground(list.getForeground());
            setBackground(list.getBackground());
        }

        // Always the fixed empty border, replacing any focus border the superclass chose, so list
        // cells never show a focus outline.
        setBorder(DEFAULT_BORDER);
        setEnabled(list.isEnabled());

        if (mAutoCreateDefaultToolTipText)
        {
            // Runs last because the default tool tip reads the text and preferred size, which
            // depend on the value and border set above.
            setToolTipText(createDefaultToolTipText(list, value, index, isSelected, cellHasFocus));
        }

        return this;
    }

    /**
     * Sets whether the default list cell renderer should automatically create default tool tip texts. The default is "true".
     * <p>
     * If you would like to use your own logic in the renderer to handle tool tip text, set this to false and override
     * {@link #createDefaultToolTipText(JList, Object, int, boolean, boolean)}.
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
     * Creates a default tool tip text for the list cell.
     *
     * @param pList the current active list.
     * @param pValue the displayed value for the entry.
     * @param pIndex the index of the list entry.
     * @param pIsSelected is true, if the entry is selected.
     * @param pCellHasFocus if true, draws focus border around cell.
     *
     * @return A tool tip text or null if no tool tip should be shown.
     */
    protected String createDefaultToolTipText(JList< ? > pList, Object pValue, int pIndex, boolean pIsSelected, boolean pCellHasFocus)
    {
        String mText = getText();
        if (mText == null || mText.isEmpty())
        {
            return null;
        }

        // getFixedCellWidth returns -1 when no fixed width is set. The usable width is then the
        // list width minus its border insets. Example: a 200 pixel list with 2 pixel insets on
        // each side leaves 196, so a cell preferring 210 gets its text as tool tip.
        int mWidth = pList.getFixedCellWidth();
        if (mWidth == -1)
        {
            mWidth = pList.getWidth();
            Border mBorder = pList.getBorder();
            if (mBorder != null)
            {
                Insets mInsets = mBorder.getBorderInsets(pList);
                if (mInsets != null)
                {
                    mWidth = mWidth - (mInsets.left + mInsets.right);
                }
            }
        }

        Dimension mSize = getPreferredSize();
        if (mSize.width > mWidth)
        {
            return mText;
        }
        return null;
    }
}
