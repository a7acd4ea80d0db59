package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * The BG_TNavigationBarLabel has an unified look on different OS (Mac, Windows, Linux).
 * 
 * On Mac OS X (Mavericks and below), this label is white.
 * 
 * On Mac OS X (Yosemite and above), this label is a Dark Gray Custom Color.
 * 
 */
public class BG_TNavigationBarLabel extends JLabel {
    public BG_TNavigationBarLabel() {
        super();
        initialize();
    }


    public BG_TNavigationBarLabel(Icon image, int horizontalAlignment) {
        super(image, horizontalAlignment);
        initialize();
    }


    public BG_TNavigationBarLabel(Icon image) {
        super(image);
        initialize();
    }


    public BG_TNavigationBarLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
        initialize();
    }


    public BG_TNavigationBarLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
        initialize();
    }


    public BG_TNavigationBarLabel(String text) {
        super(text);
        initialize();
    }


    /**
     * The text colour matches the bar background of the same release: white on the dark gradient,
     * dark grey on the light bar.
     */
    private void initialize() {
        if (BG_TSystem.MAC_OS_X) {
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
                setForeground(Color.WHITE);
            } else if (BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) {
                setForeground(new Color(63, 63, 63));
            } else {
                // Mac releases newer than those listed get a lighter grey.
                setForeground(new Color(92, 92, 92));
            }
        } else {
            // Paired with the ToolTip.background that BG_TNavigationBar uses on non-Mac platforms.
            setForeground(UIManager.getColor("ToolTip.foreground"));
        }
    }
}
