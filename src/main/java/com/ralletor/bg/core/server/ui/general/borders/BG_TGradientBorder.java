/*
 * Fills the whole border area with a light vertical gradient, cached in a one-pixel-wide image and
 * stretched to the painted width. The image is rebuilt only when the height changes. The two
 * colors depend on the listed BG_TSystem flags and on QUARTZ_RENDERING, and are chosen only during
 * a rebuild.
 */
package com.ralletor.bg.core.server.ui.general.borders;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.border.Border;

/**
 * Simple vertical gradient border.
 */
public class BG_TGradientBorder implements Border
{
    private BufferedImage mGradientImage;
    private int mGradientHeight = -1;


    /**
     * Empty constructor.
     */
    public BG_TGradientBorder()
    {
        super();
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Graphics2D g2 = (Graphics2D) g.create();

        // The initial height of -1 and the null image both force a build on the first paint.
        if ((mGradientImage == null) || (mGradientHeight != height))
        {
            Color color1, color2;
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
                || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
            {
                color1 = BG_TSystem.QUARTZ_RENDERING ? new Color(0xe8, 0xe8, 0xe8) : new Color(0xed, 0xed, 0xed);
                color2 = BG_TSystem.QUARTZ_RENDERING ? new Color(0xcf, 0xcf, 0xcf) : new Color(0xd8, 0xd8, 0xd8);
            }
            else
            {
                color1 = BG_TSystem.QUARTZ_RENDERING ? new Color(0xf4, 0xf4, 0xf4) : new Color(0xf6, 0xf6, 0xf6);
                color2 = BG_TSystem.QUARTZ_RENDERING ? new Color(0xe3, 0xe3, 0xe3) : new Color(0xe9, 0xe9, 0xe9);
            }

            // The cyclic paint runs from row 0 to row height. A 30-pixel border therefore gets a
            // 1x30 image running from color1 at the top to color2 at the bottom.
            GradientPaint paint = new GradientPaint(0, 0, color1, 0, height, color2, true);
            mGradientHeight = height;
            mGradientImage = new BufferedImage(1, height, BufferedImage.TYPE_INT_ARGB);

            Graphics2D imageGraphics = mGradientImage.createGraphics();
            imageGraphics.setPaint(paint);
            imageGraphics.fillRect(0, 0, 1, height);
            imageGraphics.dispose();
        }

        g2.drawImage(mGradientImage, x, y, width, height, null);
        g2.dispose();
    }


    public Insets getBorderInsets(Component c)
    {
        return new Insets(0, 0, 0, 0);
    }


    /**
     * Zero insets combined with opaque painting means the border covers every pixel of its area
     * without taking any space from the content.
     */
    public boolean isBorderOpaque()
    {
        return true;
    }
}
