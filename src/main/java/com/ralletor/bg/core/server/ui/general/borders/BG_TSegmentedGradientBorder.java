/*
 * Paints a one-pixel gray outline. When any of the listed BG_TSystem flags is set, it instead
 * paints a layered outline with extra shaded rows above and below. Colors are set once at class
 * load from QUARTZ_RENDERING and those flags.
 */
package com.ralletor.bg.core.server.ui.general.borders;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Button like border.
 */
public class BG_TSegmentedGradientBorder implements Border
{
    private static Color COLOR;
    private static Color SHADOW;
    private static Color TOP_SHADOW;
    private static Color TOP_COLOR;

    /**
     * Under both rendering settings the flagged case uses the same four colors; only the plain
     * COLOR differs. The other three stay null in the plain case because only the flagged branch
     * paints with them.
     */
    static
    {
        if (BG_TSystem.QUARTZ_RENDERING)
        {
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
                || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
            {
                COLOR = new Color(151, 151, 151);
                SHADOW = new Color(0xf4, 0xf4, 0xf4);
                TOP_SHADOW = new Color(0xd5, 0xd5, 0xd5);
                TOP_COLOR = new Color(126, 126, 126);
            }
            else
            {
                COLOR = new Color(165, 165, 165);
                SHADOW = null;
                TOP_SHADOW = null;
                TOP_COLOR = null;
            }
        }
        else
        {
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
                || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
            {
                COLOR = new Color(151, 151, 151);
                SHADOW = new Color(0xf4, 0xf4, 0xf4);
                TOP_SHADOW = new Color(0xd5, 0xd5, 0xd5);
                TOP_COLOR = new Color(126, 126, 126);
            }
            else
            {
                COLOR = new Color(180, 180, 180);
                SHADOW = null;
                TOP_SHADOW = null;
                TOP_COLOR = null;
            }
        }
    }


    public Insets getBorderInsets(Component c)
    {
        // The flagged case reserves two rows at the top and two at the bottom, matching the two
        // shaded rows painted at each edge.
        if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
            || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
        {
            return new Insets(2, 1, 2, 1);
        }
        return new Insets(1, 1, 1, 1);

    }

    public boolean isBorderOpaque()
    {
        return false;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        // The passed graphics is moved rather than copied, so the translation must be undone at
        // the end.
        g.translate(x, y);

        if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
            || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
        {
            // Top shadow
            g.setColor(TOP_SHADOW);
            g.fillRect(0, 0, width, 1);

            // Left and right lines
            g.setColor(COLOR);
            // The sides start at row 1 and span height minus 3 rows. For a height of 20 they cover
            // rows 1 to 17; row 18 gets the bottom line, row 19 the highlight, and row 1 is later
            // repainted with TOP_COLOR.
            g.fillRect(0, 1, 1, height - 3);
            g.fillRect(width - 1, 1, 1, height - 3);

            // Bottom line (above actual bottom line)
            g.fillRect(0, height - 2, width, 1);

            // Top line under shadow
            g.setColor(TOP_COLOR);
            g.fillRect(0, 1, width, 1);

            // Bottom highlight line
            g.setColor(SHADOW);
            g.fillRect(0, height - 1, width, 1);
        }
        else
        {
            // Top line
            g.setColor(COLOR);
            // The plain outline has top and bottom rows at full width, with sides running height
            // minus 1 rows from row 0.
            g.fillRect(0, 0, width, 1);

            // Left line
            g.fillRect(0, 0, 1, height - 1);

            // Right line
            g.fillRect(width - 1, 0, 1, height - 1);

            // Bottom line
            g.fillRect(0, height - 1, width, 1);
        }

        g.translate(-x, -y);
    }
}
