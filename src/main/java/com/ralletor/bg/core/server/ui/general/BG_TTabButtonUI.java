/*
 * Swing button delegate for flat tab-style buttons. installDefaults makes each button
 * non-focusable, transparent and rollover-enabled, with a 1 by 3 pixel empty border. paintText
 * applies the desktop font hints and picks the text color from the button model before drawing.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class BG_TTabButtonUI extends BasicButtonUI
{

    @Override
    protected void installDefaults(AbstractButton button)
    {
        super.installDefaults(button);
        button.setFocusable(false);
        button.setRolloverEnabled(true);
        button.setBorder(new EmptyBorder(1, 3, 1, 3));
        button.setOpaque(false);
    }

    @Override
    protected void paintText(Graphics g, AbstractButton button, Rectangle textRect, String text)
    {
        // Apply the desktop's font rendering hints
        Map<?, ?> desktopHints = (Map<?, ?>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        // Hints are added only when the desktop provides them; otherwise the existing rendering
        // hints stay as they are.
        if (desktopHints != null) ((Graphics2D) g).addRenderingHints(desktopHints);
        
        FontMetrics fontMetrics = g.getFontMetrics(button.getFont());
        
        // Color order: a disabled button uses the grey from BG_TEmphasizedLabelUI. An enabled one
        // uses blue when selected (even if also armed), black when armed, else dark grey.
        if (button.getModel().isEnabled())
        {
            if (button.getModel().isSelected())
            {
                g.setColor(new Color(24, 111, 205));
                // Index -1 draws no mnemonic underline. The y value is the baseline, the top of
                // textRect plus the font ascent, and getTextShiftOffset adds BasicButtonUI's
                // pressed shift to both coordinates.
                BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, -1, textRect.x + getTextShiftOffset(),
                    textRect.y + fontMetrics.getAscent() + getTextShiftOffset());
            }
            else if (button.getModel().isArmed())
            {
                g.setColor(Color.BLACK);
                BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, -1, textRect.x + getTextShiftOffset(),
                    textRect.y + fontMetrics.getAscent() + getTextShiftOffset());
            }
            else
            {
                g.setColor(Color.DARK_GRAY);
                BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, -1, textRect.x + getTextShiftOffset(),
                    textRect.y + fontMetrics.getAscent() + getTextShiftOffset());
            }
        }
        else
        {
            g.setColor(BG_TEmphasizedLabelUI.DEFAULT_DISABLED_FONT_COLOR);
            BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, -1, textRect.x + getTextShiftOffset(),
                textRect.y + fontMetrics.getAscent() + getTextShiftOffset());
        }
    }

}
