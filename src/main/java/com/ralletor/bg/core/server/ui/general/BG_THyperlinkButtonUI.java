/*
 * Draws a button as a text hyperlink. installDefaults pins the text to the top-left with no border
 * or icon gap, turns on rollover and sets a hand cursor and a fixed foreground colour. paintIcon
 * draws nothing. paintText draws the text with the desktop font hints and underlines it whenever
 * the enabled model is pressed, armed or rolled over.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * <b> Hyperlink button UI.  For internal use only!</b>
 */
public class BG_THyperlinkButtonUI extends BasicButtonUI
{
    private static final Color ENABLED_FOREGROUND_COLOR = new Color(0, 3, 255);

    @Override
    protected void installDefaults(AbstractButton aButton)
    {
        // Install Defaults.
        super.installDefaults(aButton);
        //
        aButton.setHorizontalAlignment(SwingConstants.LEFT);
        // Top-left alignment, a zero icon gap and an empty border put the text at the component's
        // origin, so the clickable area hugs the text.
        aButton.setVerticalAlignment(SwingConstants.TOP);
        aButton.setIconTextGap(0);
        aButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        aButton.setFocusable(false);
        // The rollover flag that paintText reads for the hover underline is only updated on the
        // model when rollover is enabled.
        aButton.setRolloverEnabled(true);
        aButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // paintText uses this colour only while the model is enabled; a disabled link falls back
        // to the look-and-feel's Label.foreground.
        aButton.setForeground(ENABLED_FOREGROUND_COLOR);
    }

    @Override
    protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect)
    {
        // NO icon.
    }

    /**
     * Paints the text, underlined while the link is pressed, armed or rolled over.
     */
    @Override
    protected void paintText(Graphics graphics, JComponent component, Rectangle textRect, String text)
    {
        // The desktop may supply no font hint map, so the hints are applied only when one is
        // present.
        Map<?, ?> lHints = (Map<?, ?> )Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        // Hints and colour go on a copy of the graphics, so they never leak into later painting;
        // the copy is disposed after drawing.
        Graphics2D graphics2D = (Graphics2D )graphics.create();
        if (lHints != null)
        {
            graphics2D.addRenderingHints(lHints);
        }

        AbstractButton lButton = (AbstractButton )component;
        ButtonModel lModel = lButton.getModel();
        FontMetrics lMetrics = component.getFontMetrics(component.getFont());
        graphics2D.setColor(lModel.isEnabled() ? lButton.getForeground() : UIManager.getColor("Label.foreground"));

        AttributedString lString = new AttributedString(text);
        // Set FONT.
        lString.addAttribute(TextAttribute.FONT, component.getFont());
        if (lModel.isEnabled())
        {
            // The underline appears only in these three interaction states, and never on a
            // disabled link.
            if (lModel.isPressed() || lModel.isArmed() || lModel.isRollover())
            {
                // Set UNDERLINE ON.
                if (BG_TSystem.QUARTZ_RENDERING)
                {
                    // Both branches underline the full range from 0 to the text length; only the
                    // underline style differs.
                    lString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, 0, text.length());
                }
                else
                {
                    lString.addAttribute(TextAttribute.INPUT_METHOD_UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, 0, text.length());
                }
            }
        }

        // The baseline is the text rectangle's top plus the font ascent, so text with top 0 and
        // ascent 12 is drawn at y 12. The shift offset nudges the text while the button is
        // pressed.
        graphics2D.drawString(lString.getIterator(), textRect.x + getTextShiftOffset(), textRect.y + lMetrics.getAscent() + getTextShiftOffset());
        graphics2D.dispose();
    }
}
