/*
 * Paints a dark vertical gradient band with a one-pixel highlight at the top and a one-pixel
 * shadow at the bottom. The color set is picked by the component's "Frame.active" client property.
 * Colors are fixed once at class load, depending on BG_TSystem.QUARTZ_RENDERING. Each state
 * renders its gradient into its own one-pixel-wide cached image. That image is rebuilt only when
 * the painted height changes, and is then stretched across the width.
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

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Dark gradient painting border.
 */
public class BG_TDarkGradientBorder implements Border
{
    private static Color ACTIVE_GRADIENT_COLOR1;
    private static Color ACTIVE_GRADIENT_COLOR2;
    private static Color ACTIVE_TOP_HIGHLIGHT;
    private static Color ACTIVE_BOTTOM_SHADOW;

    private static Color INACTIVE_GRADIENT_COLOR1;
    private static Color INACTIVE_GRADIENT_COLOR2;
    private static Color INACTIVE_TOP_HIGHLIGHT;
    private static Color INACTIVE_BOTTOM_SHADOW;

    /**
     * Runs once per class load, so every instance shares the colors picked here.
     */
    static
    {
        if (BG_TSystem.QUARTZ_RENDERING)
        {
            ACTIVE_GRADIENT_COLOR1 = new Color(97, 97, 97);
            ACTIVE_GRADIENT_COLOR2 = new Color(64, 64, 64);
            ACTIVE_TOP_HIGHLIGHT = new Color(0x6d, 0x6d, 0x6d);
            ACTIVE_BOTTOM_SHADOW = new Color(53, 53, 53);

            INACTIVE_GRADIENT_COLOR1 = new Color(139, 139, 139);
            INACTIVE_GRADIENT_COLOR2 = new Color(102, 102, 102);
            INACTIVE_TOP_HIGHLIGHT = new Color(0x9b, 0x9b, 0x9b);
            INACTIVE_BOTTOM_SHADOW = new Color(84, 84, 84);
        }
        else
        {
            ACTIVE_GRADIENT_COLOR1 = new Color(113, 113, 113);
            ACTIVE_GRADIENT_COLOR2 = new Color(81, 81, 81);
            ACTIVE_TOP_HIGHLIGHT = new Color(128, 128, 128);
            ACTIVE_BOTTOM_SHADOW = new Color(69, 69, 69);

            INACTIVE_GRADIENT_COLOR1 = new Color(156, 156, 156);
            INACTIVE_GRADIENT_COLOR2 = new Color(121, 121, 121);
            INACTIVE_TOP_HIGHLIGHT = new Color(0xab, 0xab, 0xab);
            INACTIVE_BOTTOM_SHADOW = new Color(103, 103, 103);
        }
    }

    /**
     * A value of -1 matches no painted height, so the first paint of each state always builds its
     * image.
     */
    private int mActiveGradientHeight = -1;
    private int mInactiveGradientHeight = -1;

    private BufferedImage mActiveGradientImage;
    private BufferedImage mInactiveGradientImage;


    public void paintBorder(Component c, Graphics graph, int x, int y, int width, int height)
    {
        Graphics2D g2 = (Graphics2D) graph;
        // Components that are not JComponents, or that lack the property, are painted as active.
        Boolean isActive = true;

        if (c instanceof JComponent)
        {
            JComponent jc = (JComponent) c;
            isActive = (Boolean) jc.getClientProperty("Frame.active");
            if (isActive == null)
            {
                isActive = true;
            }
        }

        if (isActive)
        {
            // Separate caches per state let a frame switch between active and inactive without
            // rebuilding either image, as long as its height stays the same.
            if ((mActiveGradientImage == null) || (mActiveGradientHeight != height))
            {
                // The cyclic paint runs from row 0 to row height. For a height of 22 the image
                // holds rows 0-21; row 0 is then overwritten with the highlight and row 21 with
                // the shadow, leaving the gradient in rows 1-20.
                GradientPaint paint = new GradientPaint(0, 0, ACTIVE_GRADIENT_COLOR1, 0, height,
                    ACTIVE_GRADIENT_COLOR2, true);
                mActiveGradientHeight = height;
                mActiveGradientImage = new BufferedImage(1, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D imageGraphics = mActiveGradientImage.createGraphics();
                imageGraphics.setPaint(paint);
                imageGraphics.fillRect(0, 0, 1, height);

                // Top highlight line
                imageGraphics.setColor(ACTIVE_TOP_HIGHLIGHT);
                imageGraphics.fillRect(0, 0, 1, 1);

                // Bottom shadow line
                imageGraphics.setColor(ACTIVE_BOTTOM_SHADOW);
                imageGraphics.fillRect(0, height - 1, 1, 1);

                imageGraphics.dispose();
            }

            // The one-pixel column is scaled horizontally to the full width. It is drawn at the
            // origin of the graphics rather than at x and y.
            g2.drawImage(mActiveGradientImage, 0, 0, width, height, null);
        }
        else
        {
            // Same construction as the active branch, using the inactive colors and their own
            // cache fields.
            if ((mInactiveGradientImage == null) || (mInactiveGradientHeight != height))
            {
                GradientPaint paint = new GradientPaint(0, 0, INACTIVE_GRADIENT_COLOR1, 0, height,
                    INACTIVE_GRADIENT_COLOR2, true);
                mInactiveGradientHeight = height;
                mInactiveGradientImage = new BufferedImage(1, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D imageGraphics = mInactiveGradientImage.createGraphics();
                imageGraphics.setPaint(paint);
                imageGraphics.fillRect(0, 0, 1, height);

                // Top highlight line
                imageGraphics.setColor(INACTIVE_TOP_HIGHLIGHT);
                imageGraphics.fillRect(0, 0, 1, 1);

                // Bottom shadow line
                imageGraphics.setColor(INACTIVE_BOTTOM_SHADOW);
                imageGraphics.fillRect(0, height - 1, 1, 1);

                imageGraphics.dispose();
            }

            g2.drawImage(mInactiveGradientImage, 0, 0, width, height, null);
        }
    }


    /**
     * One pixel at the top and one at the bottom match the highlight and shadow rows.
     */
    public Insets getBorderInsets(Component c)
    {
        return new Insets(1, 0, 1, 0);
    }


    /**
     * Reports opaque because the stretched image covers the whole painted area.
     */
    public boolean isBorderOpaque()
    {
        return true;
    }
}
