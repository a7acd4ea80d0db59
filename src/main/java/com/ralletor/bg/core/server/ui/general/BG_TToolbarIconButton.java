/*
 * Icon button for toolbars that never takes keyboard focus, paints no focus ring and is not
 * opaque. On Mac it shows action text and uses a custom UI; elsewhere it hides action text. With
 * the WINDOWS flag set, its minimum and maximum sizes are pinned to a padded preferred size.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button with minimum borders used in toolbars
 *
 */
public class BG_TToolbarIconButton extends JButton {
    // ===========================================================
    // Constructor(s)
    // ===========================================================
    public BG_TToolbarIconButton() {
        // Every constructor ends in the (text, icon) one, so focus, opacity and platform setup
        // apply to each.
        this(null, null);
    }

    public BG_TToolbarIconButton(Action n_pAction) {
        this();
        // The action is set after setup, so the "hideActionText" value chosen there decides
        // whether the action's name appears.
        setAction(n_pAction);
    }

    public BG_TToolbarIconButton(Icon n_pIcon) {
        this(null, n_pIcon);
    }

    public BG_TToolbarIconButton(String n_pText) {
        this(n_pText, null);
    }

    public BG_TToolbarIconButton(String n_pText, Icon n_pIcon) {
        super(n_pText, n_pIcon);

        setFocusable(false);
        setFocusPainted(false);
        setOpaque(false);

        if (BG_TSystem.MAC_OS_X) {
            // Show the action text
            putClientProperty("hideActionText", false);
            // used custom UI
            setUI(new BG_TUnifiedToolbarButtonUI());
        } else {
            // Hide the action text
            putClientProperty("hideActionText", true);
        }
    }

    @Override
    public Dimension getMinimumSize() {
        if (BG_TSystem.WINDOWS) {
            // Pinning the minimum and maximum to the preferred size keeps layouts from shrinking
            // or stretching the button.
            return getPreferredSize();
        } else {
            return super.getMinimumSize();
        }
    }

    @Override
    public Dimension getPreferredSize() {
        if (BG_TSystem.WINDOWS) {
            Dimension lPrefSize = super.getPreferredSize();
            // For a super preferred size of 24x22 this returns 32x29; at least 29 high, keeping
            // the taller height if larger.
            lPrefSize.width += 8; // +4 on each end
            lPrefSize.height = Math.max(29, lPrefSize.height); // at least 29 pixels high
            return lPrefSize;
        } else {
            return super.getPreferredSize();
        }
    }

    @Override
    public Dimension getMaximumSize() {
        if (BG_TSystem.WINDOWS) {
            return getPreferredSize();
        } else {
            return super.getMaximumSize();
        }
    }
}
