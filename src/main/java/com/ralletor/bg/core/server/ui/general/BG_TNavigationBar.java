/*
 * Styles a panel used as a navigation bar according to the BG_TSystem platform flags, choosing its
 * background, bottom border and padding once in the constructor.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * The BG_TNavigationBar has an unified look on different OS (Mac, Windows, Linux).
 * 
 */
public class BG_TNavigationBar extends JPanel {
    public BG_TNavigationBar() {
        if (BG_TSystem.MAC_OS_X) {
            // With the TIGER through MAVERICKS flags the bar gets a dark gradient border and is
            // registered with BG_TRepainter so it repaints on window focus changes.
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
                setBorder(new CompoundBorder(BG_TBorderFactory.createDarkGradientBorder(), new EmptyBorder(4, 10, 4, 10)));
                BG_TRepainter.repaintComponentOnWindowFocusChanges(this);
            } else if (BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) {
                setBackground(new Color(244, 244, 244));
                // Draws a 1-pixel matte line at the bottom only, then adds 3 pixels of vertical
                // and 8 of horizontal padding.
                setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, new Color(193, 193, 193)), new EmptyBorder(3, 8, 3, 8)));
            } else {
                setBackground(UIManager.getColor("Table.background"));
                setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, new Color(230, 230, 230)), new EmptyBorder(3, 8, 3, 8)));
            }
        } else {
            // Off Mac, the colors follow the look and feel's tooltip background and the theme's
            // title underline border.
            setBackground(UIManager.getColor("ToolTip.background"));
            setBorder(new CompoundBorder(BG_TTheme.createTitleUnderlineBorder(), new EmptyBorder(5, 10, 5, 10)));
        }
    }
}
