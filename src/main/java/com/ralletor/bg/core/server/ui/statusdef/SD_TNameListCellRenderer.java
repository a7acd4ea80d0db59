/*
 * Wraps an existing list cell renderer, such as the combo box's original one, and adds a
 * definition's icon to it. Each value is turned into text and an icon, the delegate builds the
 * label from the text alone, and the icon is then set on the returned label.
 */
package com.ralletor.bg.core.server.ui.statusdef;

import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * <code>SD_TNameListCellRenderer</code> is a specialisation of
 * <code>ListCellRenderer</code> to display a milestone definition's name with its
 * icon in front of the text.
 *
 */
public class SD_TNameListCellRenderer implements ListCellRenderer {
    private static final int ICON_WIDTH = 16;
    private static final int ICON_HEIGHT = 16;

    //
    // Define the dummy icon for list items with no icons.
    private static final Icon EMPTY_ICON = BG_TImageIcon.GetEmptyIcon(ICON_WIDTH, ICON_HEIGHT);

    //
    // Members
    private ListCellRenderer mListCellRendererDelegate;

    /**
     * Constructs the new milestone definition renderer for list cells.
     *
     * @param pListCellRendererDelegate the renderer to delegate to
     */
    public SD_TNameListCellRenderer(ListCellRenderer pListCellRendererDelegate) {
        super();

        // The delegate supplies the label's look, including colors for the selected state.
        mListCellRendererDelegate = pListCellRendererDelegate;
    }

    public Component getListCellRendererComponent(JList pList, Object pValue, int pIndex, boolean pIsSelected, boolean pCellHasFocus) {
        String text = null;
        Icon icon = null;

        // Strings are shown as they are, and any other non-null value must be an MS_TNameWrapper;
        // a null value, such as an empty combo selection, gives null text with the placeholder
        // icon.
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

        // A blank icon of the same 16 by 16 size keeps the text aligned in rows that have no icon.
        if (icon == null) {
            icon = EMPTY_ICON;
        }

        // The delegate gets the text rather than the wrapper, and its component is cast to JLabel,
        // so the delegate must return a label.
        JLabel label = (JLabel) mListCellRendererDelegate.getListCellRendererComponent(pList, text, pIndex, pIsSelected, pCellHasFocus);
        label.setIcon(icon);

        return label;
    }

    /**
     * Forces a 16 by 16 reported size for every decoded icon and paints the image without scaling.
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
}
