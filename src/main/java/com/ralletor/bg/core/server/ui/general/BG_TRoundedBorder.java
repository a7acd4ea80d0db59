/*
 * Paints an antialiased rounded rectangle outline with 16-pixel arcs in the table border's top
 * color and reserves 8 pixels on every side.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.borders.BG_TTableBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * Border painting a rounded rectangle outline.
 */
public class BG_TRoundedBorder extends AbstractBorder {

    private static final Color LINE_COLOLR = BG_TTableBorder.TOP_COLOR;

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // A copy, so the hint and color stay off the caller's graphics; disposed after drawing.
        Graphics2D g2 = (Graphics2D) g.create();

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setColor(LINE_COLOLR);
        // Width and height minus one keep the right and bottom edges inside the area.
        g2.drawRoundRect(x, y, width - 1, height - 1, 16, 16);

        g2.dispose();

        super.paintBorder(c, g, x, y, width, height);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {

        // The passed Insets object is not filled; a new one is returned.
        return new Insets(8, 8, 8, 8);
    }
}
