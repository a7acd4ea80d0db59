/*
 * Shows a definition's display name with its icon, which is decoded from the stored bytes, in
 * front of the text; a null definition clears both the text and the icon. The icon is wrapped so
 * that it reports a fixed 16 by 16 size while painting the decoded image at the given origin.
 */
package com.ralletor.bg.core.server.ui.statusdef;

import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * <code>SD_TNameLabel</code> is a specialisation of <code>JLabel</code>
 * to display a milestone definition's name with its
 * icon in front of the text.
 *
 */
public class SD_TNameLabel extends JLabel {
    private static final int ICON_WIDTH = 16;
    private static final int ICON_HEIGHT = 16;

    /**
     * @param pMSDef a milestone definition wrapper object
     */
    public void setMilestoneDefinition(MS_TNameWrapper pMSDef) {
        String text = null;
        Icon icon = null;

        // Null or empty icon data leaves the label with text only.
        if (pMSDef != null) {
            text = pMSDef.getDisplayName();

            byte[] iconData = pMSDef.getIcon();
            if (iconData != null && iconData.length > 0) {
                icon = new IconAdapter(new ImageIcon(iconData));
            }
        }

        setIcon(icon);
        setText(text);
    }

    /**
     * Reports 16 by 16 whatever the real image size, so the text starts at the same offset;
     * painting is passed through at the given origin without scaling.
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
