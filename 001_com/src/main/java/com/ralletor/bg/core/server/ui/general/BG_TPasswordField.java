/*
 * Adjusts a password field per platform. On Mac under JRE8 it turns non-opaque and wraps its
 * border in a BorderAdapter, and paintComponent then fills the background itself just inside the
 * outer border. Off Mac, a focus listener selects all text when focus arrives by forward or
 * backward traversal. Margin insets are 3 pixels per side on Mac and absent elsewhere.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;

import javax.swing.JPasswordField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Document;

public class BG_TPasswordField extends JPasswordField implements BG_IInsetable {

    public BG_TPasswordField () {
        super();
        initialize();
    }

    public BG_TPasswordField (int columns) {
        super(columns);
        initialize();
    }

    public BG_TPasswordField (String text) {
        super(text);
        initialize();
    }

    public BG_TPasswordField (Document document, String text, int columns) {
        super(document, text, columns);
        initialize();
    }

    public BG_TPasswordField (String text, int columns) {
        super(text, columns);
        initialize();
    }
    
    public Insets getInsetableMarginInsets() {
        return(BG_TSystem.MAC_OS_X ? new Insets(0,3,0,3) : null);
    }    
    
    protected void paintComponent (Graphics g) {
        int x = 0, y = 0;
        int w = 0, h = 0;
        Border border = getBorder();
        // The fill happens only when initialize installed a BorderAdapter; otherwise the
        // superclass paints as usual.
        if (border instanceof BorderAdapter) {
            Insets insets = ((BorderAdapter)border).getOutsideBorder().getBorderInsets(this);
            // The fill extends 2 pixels past the outer border's insets on each side: with insets
            // of 3 and a width of 100, x is 1 and w is 98.
            x = insets.left - 2;
            y = insets.top - 2;
            w = getWidth() - insets.left - insets.right + 4;
            h = getHeight() - insets.top - insets.bottom + 4;
            if (BG_TSystem.MAC_OS_X) {
                // At a scale factor of 2.0, the fill is pulled in by 1.5 pixels per side using
                // fractional coordinates.
                if (BG_TSwingUtilities.getScaleFactor(g) == 2.0D) {
                    g.setColor(getBackground());
                    ((Graphics2D)g).fill(new Rectangle2D.Float(x + 1.5F, y + 1.5F, w - 3.0F, h - 3.0F));
                } else {
                    g.setColor(getBackground());
                    g.fillRect(x, y, w, h);
                }
            } else {
                g.setColor(getBackground());
                g.fillRect(x, y, w, h);
            }
        }
        // Runs after the fill, so text and caret are drawn on top of it.
        super.paintComponent(g);
    }

    private void initialize () {
        // Mac without JRE8 gets neither the border change nor the focus handler.
        if (BG_TSystem.MAC_OS_X) {
            if (BG_TSystem.JRE8) {
                setOpaque(false);
                // The outer border keeps the existing border, and the inner empty border adds 1
                // pixel top and bottom and 2 on the left.
                setBorder(new BorderAdapter(getBorder(), new EmptyBorder(1,2,1,0)));
            }
        } else addFocusListener(new FocusHandler());
    }

    private class FocusHandler extends FocusAdapter {

        public void focusGained (FocusEvent event) {
            try {
                // getCause is looked up by reflection; a missing method, a null cause or a failed
                // call all end in the catch below.
                Method method = event.getClass().getMethod("getCause", (Class[])null);
                Object cause = method.invoke(event, (Object[])null);
                // Compares the cause by name, so focus gained any other way leaves the selection
                // alone.
                if ("TRAVERSAL_FORWARD".equals(cause.toString()) || "TRAVERSAL_BACKWARD".equals(cause.toString())) {
                    selectAll();
                }
            } catch (Exception e) {
                // the focus cause is not available, so nothing is selected
            }
        }
    }

    /**
     * Used as a marker type, so paintComponent can tell the border installed by initialize from
     * one set by callers.
     */
    private class BorderAdapter extends CompoundBorder {

        public BorderAdapter (Border outsideBorder, Border insideBorder) {
            super(outsideBorder, insideBorder);
        }
    }
}
