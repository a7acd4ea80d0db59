package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * A super-simple JPanel class that displays a color square.
 */
class PS_TMVColorPatch
extends JPanel
{
    /**
     * Construct a square color panel of fixed size
     * and set its color.
     * @param _color Color for panel
     */
    public PS_TMVColorPatch(Color _color)
    {
        setOpaque(true);
        super.setBackground(_color);
        // Declaring WIDTH here hides the ImageObserver.WIDTH constant that every component
        // inherits, so the patch is a 24 by 24 pixel square.
        setPreferredSize(new Dimension(WIDTH, WIDTH));
    }

    private static final int WIDTH = 24;
}
