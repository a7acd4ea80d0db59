/*
 * Draws nothing and only supplies padding for a tab's content. The insets are larger when
 * BG_TSystem.MAC_OS_X is set, and are reduced by any margin the component reports through
 * BG_IInsetable.
 */
package com.ralletor.bg.core.server.ui.general.borders;

import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * A default tab border used for a 'tab' in a tabbed pane view
 */
public class BG_TDefaultTabBorder implements Border
{
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
    }

    public Insets getBorderInsets(Component c)
    {
        Insets insets = null;

        if (BG_TSystem.MAC_OS_X)
        {
            insets = new Insets(8, 20, 20, 20);
        }
        else
        {
            insets = new Insets(8, 12, 12, 12);
        }

        // The margin is subtracted side by side. For example, a base of 8,12,12,12 with a margin
        // of 2 on every side yields 6,10,10,10. A fresh Insets is built on each call, so no
        // subtraction carries over.
        if ((c instanceof BG_IInsetable))
        {
            Insets delta = ((BG_IInsetable) c).getInsetableMarginInsets();

            if (delta != null)
            {
                insets.top -= delta.top;
                insets.bottom -= delta.bottom;
                insets.left -= delta.left;
                insets.right -= delta.right;

            }
        }

        return insets;
    }

    public boolean isBorderOpaque()
    {
        return false;
    }
}
