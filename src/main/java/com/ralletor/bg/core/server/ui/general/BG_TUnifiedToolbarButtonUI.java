package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Look of the buttons in a unified (title bar coloured) toolbar as on Mac OS X: the icon with its
 * action text centered below it in a small font, no button border; the icon darkens while the
 * button is pressed and fades when it is disabled (see BG_TIconButtonUI).
 */
public class BG_TUnifiedToolbarButtonUI extends BG_TIconButtonUI
{
    private static final Color sTextColor = new Color(0x26, 0x26, 0x26);
    private static final Color sDisabledTextColor = new Color(0x26, 0x26, 0x26, 0x80);

    @Override
    protected void installDefaults(AbstractButton aButton)
    {
        super.installDefaults(aButton);
        aButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        aButton.setHorizontalTextPosition(SwingConstants.CENTER);
        aButton.setIconTextGap(2);
        aButton.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        Font lFont = aButton.getFont();
        if (lFont != null)
        {
            aButton.setFont(lFont.deriveFont(11f));
        }
    }

    @Override
    protected void paintText(Graphics aGraphics, AbstractButton aButton, Rectangle aTextRect, String aText)
    {
        ButtonModel lModel = aButton.getModel();
        aGraphics.setFont(aButton.getFont());
        aGraphics.setColor(lModel.isEnabled() ? sTextColor : sDisabledTextColor);
        int lAscent = aGraphics.getFontMetrics().getAscent();
        BasicGraphicsUtils.drawStringUnderlineCharAt(aGraphics, aText, aButton.getDisplayedMnemonicIndex(),
            aTextRect.x, aTextRect.y + lAscent);
    }

    @Override
    protected void paintText(Graphics aGraphics, JComponent aComponent, Rectangle aTextRect, String aText)
    {
        paintText(aGraphics, (AbstractButton) aComponent, aTextRect, aText);
    }
}
