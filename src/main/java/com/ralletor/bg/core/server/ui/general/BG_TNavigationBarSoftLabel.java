/*
 * Creates a label whose text color is chosen once, in initialize, from the BG_TSystem flags: light
 * gray for TIGER through MAVERICKS, medium gray for any other Mac flag, and the look and feel's
 * tooltip foreground elsewhere. Every constructor calls the JLabel constructor first and then
 * initialize, so the color applies whatever content is given.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * The BG_TNavigationBarSoftLabel has an unified look on different OS (Mac, Windows, Linux).
 * 
 * On Mac OS X (Tiger to Mavericks), this label is a Light Gray Color.
 * 
 */
public class BG_TNavigationBarSoftLabel extends JLabel {
    public BG_TNavigationBarSoftLabel() {
        super();
        initialize();
    }


    public BG_TNavigationBarSoftLabel(Icon image, int horizontalAlignment) {
        super(image, horizontalAlignment);
        initialize();
    }


    public BG_TNavigationBarSoftLabel(Icon image) {
        super(image);
        initialize();
    }


    public BG_TNavigationBarSoftLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
        initialize();
    }


    public BG_TNavigationBarSoftLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
        initialize();
    }


    public BG_TNavigationBarSoftLabel(String text) {
        super(text);
        initialize();
    }


    private void initialize() {
        if (BG_TSystem.MAC_OS_X) {
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
                setForeground(Color.LIGHT_GRAY);
            } else {
                setForeground(new Color(104, 104, 104));
            }
        } else {
            // Reads the color from UIManager at construction time, so it reflects the look and
            // feel active at that moment.
            setForeground(UIManager.getColor("ToolTip.foreground"));
        }
    }
}
