/*
 * Builds a non-focusable button styled by platform: small round-rect on macOS with a preferred
 * height 3 pixels shorter, a small soft UI under the WINDOWS_7 theme flag, and the theme's
 * gradient UI otherwise.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class BG_TRoundRectButton extends JButton {

    public BG_TRoundRectButton() {
        this(null, null);
    }

    public BG_TRoundRectButton(String text) {
        this(text, null);
    }

    public BG_TRoundRectButton(Icon icon) {
        this(null, icon);
    }

    public BG_TRoundRectButton(String text, Icon icon) {
        super(text, icon);
        setFocusable(false);
        if (BG_TSystem.MAC_OS_X) {
            putClientProperty("JButton.buttonType", "roundRect");
            putClientProperty("JComponent.sizeVariant", "small");
        } else if (BG_TTheme.WINDOWS_7) {
            putClientProperty("JComponent.sizeVariant", "small");
            setUI(new BG_TSoftButtonUI());
        } else {
            setUI(BG_TTheme.createGradientButtonUI());
        }
    }

    public BG_TRoundRectButton(Action a) {
        // Platform styling runs through this() before the action is set.
        this();
        setAction(a);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        if (BG_TSystem.MAC_OS_X) {

            size.height -= 3;
        }
        return size;
    }
}
