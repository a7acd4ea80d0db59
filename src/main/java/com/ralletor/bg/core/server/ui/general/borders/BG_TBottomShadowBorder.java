/*
 * Paints a shadow image along the bottom edge of a component. The image is loaded once in the
 * constructor, and each paint stretches it across the full width with its lower edge on the bottom
 * edge.
 */
package com.ralletor.bg.core.server.ui.general.borders;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Bottom shadow border for scroll panes.
 */
public class BG_TBottomShadowBorder implements Border
{
    private Image mShadowImage;


    /**
     * Bottom shadow border constructor.
     */
    public BG_TBottomShadowBorder()
    {
        mShadowImage = new BG_TImageIcon("scrollpane-bottom-shadow").getImage();
    }


    @Override
    public void paintBorder(Component c, Graphics graph, int x, int y, int width, int height)
    {
        // The image keeps its own height, but only one pixel of bottom inset is reserved, so any
        // taller image overlaps the component's content area.
        int shadowHeight = mShadowImage.getHeight(null);

        ((Graphics2D) graph).drawImage(mShadowImage, x, y + height - shadowHeight, width, shadowHeight, null);
    }


    @Override
    public Insets getBorderInsets(Component c)
    {
        return new Insets(0, 0, 1, 0);
    }


    @Override
    public boolean isBorderOpaque()
    {
        return false;
    }
}
