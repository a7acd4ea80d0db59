package com.ralletor.bg.core.server.ui.statusdef;

import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Component;
import java.awt.Graphics;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;

/**
 * <code>SD_TNameRenderer</code> is a specialisation of <code>BG_TDefaultTableCellRenderer</code>
 * to display a milestone or product status definition's name with its icon in front of the text.
 * <p>
 * Icons are optional.
 *
 */
public class SD_TNameRenderer extends BG_TDefaultTableCellRenderer {
    private static final int ICON_WIDTH = 16;
    private static final int ICON_HEIGHT = 16;

    //
    // Define the dummy icon for table cells with no icons.
    private static final Icon EMPTY_ICON = BG_TImageIcon.GetEmptyIcon(ICON_WIDTH, ICON_HEIGHT);

    /**
     * Sort the milestone definitions in an array.
     *
     * @param pDefinitions an array of <code>MS_TNameWrapper</code> objects wrapping milestone definitions
     */
    static void sortDefinitions(MS_TNameWrapper[] pDefinitions) {
        // Sorts the caller's array in place by display name, in the order of the default locale.
        Arrays.sort(pDefinitions, new MSNameComparator());
    }

    public Component getTableCellRendererComponent(
            JTable pTable, Object pValue,
            boolean pIsSelected, boolean pHasFocus,
            int pRow, int pColumn) {
        String text = null;
        Icon icon = null;

        // String values are shown as given, with the empty icon.
        if (pValue instanceof String) {
            text = (String) pValue;
        } else {
            MS_TNameWrapper def = (MS_TNameWrapper) pValue;
            if (def != null) {
                text = def.getDisplayName();

                byte[] iconData = def.getIcon();
                if (iconData != null && iconData.length > 0) {
                    icon = new IconAdapter(new ImageIcon(iconData));
                }
            }
        }

        // Cells without an icon get a blank 16x16 icon so their text lines up with cells that have
        // one.
        if (icon == null) {
            icon = EMPTY_ICON;
        }

        super.getTableCellRendererComponent(pTable, text, pIsSelected, pHasFocus, pRow, pColumn);

        // The icon is set on every call because this single component is returned for every cell.
        // Otherwise an icon from an earlier cell could carry over.
        setIcon(icon);

        return this;
    }

    /**
     * Reports a fixed 16x16 size whatever the image size is. The image is painted unscaled at its
     * top-left corner.
     */
    private class IconAdapter implements Icon {
        //
        // Members
        private Icon mDelegate;

        public IconAdapter(Icon pDelegate) {
            mDelegate = pDelegate;
        }

        public void paintIcon(Component pC, Graphics pG, int pX, int pY) {
            mDelegate.paintIcon(pC, pG, pX, pY);
        }

        public int getIconWidth() {
            return ICON_WIDTH;
        }

        public int getIconHeight() {
            return ICON_HEIGHT;
        }
    }

    /**
     * <code>MSNameComparator</code> compares the display names of
     * two milestone wrapper objects.
     */
    private static class MSNameComparator implements Comparator<MS_TNameWrapper> {
        public int compare(MS_TNameWrapper pFirst, MS_TNameWrapper pSecond) {
            // A collator for the default locale is fetched on every comparison, so the order
            // follows that locale's rules rather than plain character codes.
            return Collator.getInstance().compare(pFirst.getDisplayName(), pSecond.getDisplayName());
        }
    }
}
