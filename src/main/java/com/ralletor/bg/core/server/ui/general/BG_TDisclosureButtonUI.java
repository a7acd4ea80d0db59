/*
 * Paints a disclosure toggle button. Each paint first draws a throwaway segmented JButton sized to
 * the component as the background, copying its armed and pressed state, and then the basic UI
 * draws the icon and text on top. installDefaults fixes the padding and installs two 9x7 triangle
 * icons: pointing down by default and up when selected. The preferred height is fixed per
 * platform, and only the width comes from the basic UI.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

public class BG_TDisclosureButtonUI extends BasicButtonUI {
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);

        b.setFocusable(false);
        // Adds 13 px on the left and 12 px on the right; this replaces any border the button had.
        b.setBorder(BorderFactory.createEmptyBorder(0, 13, 0, 12));
        b.setIcon(createIcon());
        b.setSelectedIcon(createSelectedIcon());
    }

    protected void installListeners(AbstractButton b) {
        if (BG_TSystem.MAC_OS_X) {
            // On these older macOS releases, the button is repainted when window focus changes, so
            // the "Frame.active" copy in paint() stays current.
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD) {
                BG_TRepainter.repaintComponentOnWindowFocusChanges(b);
            }
        }

        super.installListeners(b);
    }

    public void paint(Graphics g, JComponent comp) {
        AbstractButton b = (AbstractButton) comp;
        // A new proxy button is made on every paint, so no state carries over between paints
        // except what is copied here.
        JButton proxyButton = new JButton();

        proxyButton.putClientProperty("Frame.active",
                comp.getClientProperty("Frame.active"));
        // These Aqua client properties make the proxy draw as a standalone segmented button.
        proxyButton.putClientProperty("JButton.buttonType", "segmented");
        proxyButton.putClientProperty("JButton.segmentPosition", "only");

        if (BG_TSystem.MAC_OS_X) {
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD) {
                // On those releases the proxy's selected state follows window activity and counts
                // as active when the property is unset, which changes its look for inactive
                // windows.
                Boolean active = (Boolean) comp.getClientProperty("Frame.active");
                if (active == null) {
                    active = Boolean.TRUE;
                }
                proxyButton.getModel().setSelected(active.booleanValue());
            }
        }

        proxyButton.getModel().setArmed(b.getModel().isArmed());
        proxyButton.getModel().setPressed(b.getModel().isPressed());

        // The proxy is never added to a container, so it is sized by hand and painted straight
        // into this component's Graphics at the same origin.
        proxyButton.setSize(comp.getSize());
        proxyButton.paint(g);

        super.paint(g, comp);
    }

    public Dimension getPreferredSize(JComponent c) {
        Dimension d = super.getPreferredSize(c);

        if (BG_TSystem.MAC_OS_X) {
            // Fixed height: 25 px on macOS, 21 px elsewhere.
            d.height = 25;
        } else {
            d.height = 21;
        }

        return d;
    }

    private static Icon createIcon() {
        // Downward triangle: a top edge from x 0.5 to 8.5 and its apex at (4.5, 6), shifted down 1
        // px so it fills rows 1 to 7 of the 9x7 image.
        GeneralPath path = new GeneralPath();
        path.moveTo(0.5f, 0f);
        path.lineTo(8.5f, 0f);
        path.lineTo(4.5f, 6f);
        path.closePath();

        BufferedImage image = new BufferedImage(9, 7, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.BLACK);
        g.translate(0, 1);
        g.fill(path);
        g.dispose();

        return new ImageIcon(image);
    }

    private static Icon createSelectedIcon() {
        // Upward triangle with its base at y 6 and its apex at the top; it is not shifted, so it
        // fills rows 0 to 6.
        GeneralPath path = new GeneralPath();
        path.moveTo(0.5f, 6f);
        path.lineTo(4.5f, 0f);
        path.lineTo(8.5f, 6f);
        path.closePath();

        BufferedImage image = new BufferedImage(9, 7, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.BLACK);
        g.fill(path);
        g.dispose();

        return new ImageIcon(image);
    }
}
