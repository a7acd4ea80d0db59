/*
 * Reserves blank space around tab content without drawing anything: it returns fixed insets of 8
 * at the top and 20 on the other sides, less the component's insetable margin when it reports one.
 */
package com.ralletor.bg.core.server.ui.general.borders;

import com.ralletor.bg.core.server.ui.general.BG_IInsetable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public class BG_TDefaultTabBorder implements Border {
    public void paintBorder(Component aComponent, Graphics aGraphics, int aX, int aY, int aWidth, int aHeight) {
    }

    public Insets getBorderInsets(Component aComponent) {
        // Base insets, built fresh on each call so callers may change the result.
        Insets retVal = new Insets(8, 20, 20, 20);

        if (aComponent instanceof BG_IInsetable) {
            Insets insetableInsets = ((BG_IInsetable) aComponent).getInsetableMarginInsets();

            // A margin of 4 on every side gives insets of 4, 16, 16, 16; larger margins can make a
            // side negative.
            if (insetableInsets != null) {
                retVal.top -= insetableInsets.top;
                retVal.bottom -= insetableInsets.bottom;
                retVal.left -= insetableInsets.left;
                retVal.right -= insetableInsets.right;
            }
        }

        return retVal;
    }

    public boolean isBorderOpaque() {
        return false;
    }
}
