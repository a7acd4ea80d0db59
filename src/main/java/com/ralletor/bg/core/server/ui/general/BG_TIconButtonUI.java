/*
 * Shows a button as its icon alone. When the model is enabled and not armed, the icon is painted
 * as is. Otherwise it is rendered into an ARGB buffer and tinted by a translucent mask that only
 * covers the icon's own pixels, then drawn back. installDefaults saves the button's border and
 * swaps in an empty one, and uninstallDefaults restores it, so both calls must act on the same
 * button.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * <b> Icon button UI.  For internal use only!</b>
 */
public class BG_TIconButtonUI extends BasicButtonUI
{
    /**
     * Half-opaque black darkens the icon while armed; the half-opaque white below fades it when
     * disabled.
     */
    private static final Color PRESSED_BUTTON_MASK_COLOR = new Color(0, 0, 0, 128);
    private static final Color DISABLED_BUTTON_MASK_COLOR = new Color(255, 255, 255, 128);
    /**
     * The saved border lives in the UI instance, so each button needs its own instance for the
     * restore to be correct.
     */
    private Border mPreviousBorder;

    @Override
    protected void installDefaults(AbstractButton aButton)
    {
        super.installDefaults(aButton);
        aButton.setFocusable(false);
        aButton.setOpaque(false);
        mPreviousBorder = aButton.getBorder();
        aButton.setBorder(BorderFactory.createEmptyBorder());
    }

    @Override
    protected void uninstallDefaults(AbstractButton aButton)
    {
        aButton.setBorder(mPreviousBorder);
        super.uninstallDefaults(aButton);
    }

    @Override
    protected void paintIcon(Graphics aGraphics, JComponent aComponent, Rectangle aRectangle)
    {
        AbstractButton lButton = (AbstractButton )aComponent;
        ButtonModel lModel = lButton.getModel();
        // Fast path: no buffer or mask is needed in the plain enabled, unarmed state.
        if (lModel.isEnabled() && !lModel.isArmed())
        {
            Icon lIcon = lButton.getIcon();
            lIcon.paintIcon(aComponent, aGraphics, aRectangle.x, aRectangle.y);
        }
        else
        {
            Icon lIcon = lButton.getIcon();
            // Only an exact 2.0 scale doubles the buffer: a 16x16 area gives a 32x32 buffer whose
            // graphics are scaled by 2, so the icon still paints in 16x16 units but at full pixel
            // density.
            boolean lRetinaMode = BG_TSwingUtilities.getScaleFactor(aComponent) == 2.0;
            int lImageWidth = aRectangle.width;
            int lImageHeight = aRectangle.height;
            if (lRetinaMode)
            {
                lImageWidth *= 2;
                lImageHeight *= 2;
            }
            BufferedImage lImage = new BufferedImage(lImageWidth, lImageHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D lGraphics = (Graphics2D )lImage.getGraphics();
            if (lRetinaMode)
            {
                lGraphics.scale(2, 2);
            }
            lIcon.paintIcon(aComponent, lGraphics, 0, 0);
            // SrcAtop keeps the mask to pixels the icon already covers, so transparent corners
            // stay clear.
            lGraphics.setComposite(AlphaComposite.SrcAtop);
            if (!lModel.isEnabled())
            {
                lGraphics.setColor(DISABLED_BUTTON_MASK_COLOR);
            }
            else if (lModel.isArmed())
            {
                lGraphics.setColor(PRESSED_BUTTON_MASK_COLOR);
            }
            else
            {
                lGraphics.setColor(new Color(0, 0, 0, 0));
            }
            lGraphics.fillRect(0, 0, lImageWidth, lImageHeight);
            lGraphics.dispose();
            // The buffer is drawn back into the original rectangle, shrinking a doubled buffer to
            // its logical size.
            aGraphics.drawImage(lImage, aRectangle.x, aRectangle.y, aRectangle.width, aRectangle.height, aComponent);
        }
    }

    @Override
    protected void paintText(Graphics graphcis, JComponent component, Rectangle textRect, String text)
    {
        // No TEXT.
    }
}
