/*
 * Styles a path bar for the current platform and adds one root level labelled "Canvas". On Mac OS
 * X the background and bottom rule depend on which release flags are set. Windows 7 and Windows 8
 * themes get a fixed background and the theme's title underline border. Any other platform keeps
 * the base class's look.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPathBar;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;

import java.awt.Color;

import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * SWFT path bar.
 *
 */
public class TGFS_TSWFTPathBar extends BG_TPathBar {

    public TGFS_TSWFTPathBar() {
        if (BG_TSystem.MAC_OS_X) {
            // When one of these release flags is set, the bar gets a light grey background with a
            // 1-pixel grey bottom line. Otherwise it is white with a paler line. Both cases add 3
            // pixels of padding top and bottom and 8 pixels left and right.
            if (BG_TSystem.TIGER ||
                BG_TSystem.LEOPARD ||
                BG_TSystem.SNOW_LEOPARD ||
                BG_TSystem.LION ||
                BG_TSystem.MOUNTAIN_LION ||
                BG_TSystem.MAVERICKS ||
                BG_TSystem.YOSEMITE ||
                BG_TSystem.EL_CAPITAN ||
                BG_TSystem.SIERRA ||
                BG_TSystem.HIGH_SIERRA ||
                BG_TSystem.MOJAVE ||
                BG_TSystem.CATALINA) {

                setBackground(new Color(244, 244, 244));
                setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, new Color(193, 193, 193)), new EmptyBorder(3, 8, 3, 8)));
            } else {
                setBackground(new Color(255, 255, 255));
                setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, new Color(230, 230, 230)), new EmptyBorder(3, 8, 3, 8)));
            }
        } else if (BG_TTheme.WINDOWS_7) {
            // A very light blue background under the theme's title underline border.
            setBackground(new Color(0xf8, 0xfa, 0xfd));
            setBorder(BG_TTheme.createTitleUnderlineBorder());
        } else if (BG_TTheme.WINDOWS_8) {
            setBackground(Color.WHITE);
            setBorder(BG_TTheme.createTitleUnderlineBorder());
        }

        // This is the first and only level added here.
        addLevel(BG_TImageIcon.LoadImageFor("ticket_new_16x16"), "Canvas");
    }
}
