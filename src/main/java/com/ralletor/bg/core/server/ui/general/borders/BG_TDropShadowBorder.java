/*
 * Paints a soft shadow by stacking eight translucent black rounded rectangles inside the border
 * area. It works on a copy of the graphics, so its antialiasing and half-pixel translation never
 * reach the caller.
 */
package com.ralletor.bg.core.server.ui.general.borders;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

public class BG_TDropShadowBorder implements Border
{
    public Insets getBorderInsets(Component c)
    {
        return new Insets(4, 6, 8, 6);
    }

    public boolean isBorderOpaque()
    {
        return false;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Graphics2D g2d = (Graphics2D) g.create();

        try
        {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (BG_TSystem.QUARTZ_RENDERING)
            {
                g2d.translate(-0.5, -0.5);
            }

            int arc = 20;
            // Layer i is inset i pixels on each side, with alpha 0.006 times i. That runs from 0
            // for the outer layer to 0.042 for the innermost, and the overlapping layers
            // accumulate, so the shadow darkens toward the middle.
            for (int i = 0; i < 8; i++)
            {
                g2d.setPaint(new Color(0.0f, 0.0f, 0.0f, 0.005f * (1.2f * i)));
                g2d.fillRoundRect(x + i, y + i, width - (i * 2), height - (i * 2), arc, arc);
            }
        }
        finally
        {
            g2d.dispose();
        }
    }
}
