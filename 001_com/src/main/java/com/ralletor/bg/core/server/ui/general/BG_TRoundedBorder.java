/*
 * Draws a gray antialiased rounded rectangle as a Swing border and reserves 8 pixels on every
 * side.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

public class BG_TRoundedBorder extends AbstractBorder
{
    private final static Color LINE_COLOLR = new Color(153, 153, 153);

    @Override
    public void paintBorder(final Component aC, final Graphics aG, final int aX, final int aY, final int aWidth,
            final int aHeight)
    {
        // Works on a copy so the antialiasing hint and color don't carry over to later painting.
        final Graphics2D g2d = (Graphics2D)aG.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(LINE_COLOLR);
        // Width and height minus one keep the right and bottom stroke inside the component; the
        // 16-pixel arc gives an 8-pixel corner radius, matching the insets.
        g2d.drawRoundRect(aX, aY, aWidth - 1, aHeight - 1, 16, 16);
        g2d.dispose();
        super.paintBorder(aC, aG, aX, aY, aWidth, aHeight);
    }

    @Override
    public Insets getBorderInsets(final Component c, final Insets aInsets)
    {
        return new Insets(8, 8, 8, 8);
    }
}
