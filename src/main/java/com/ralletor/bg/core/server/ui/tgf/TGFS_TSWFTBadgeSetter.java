/*
 * Draws a number badge on the top-right corner of an icon image and returns it as a new ARGB image
 * of the same size, leaving the input untouched.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;

class TGFS_TSWFTBadgeSetter {
    // initialize constants
    private static final Image BADGE_IMAGE = BG_TImageIcon.LoadImageFor("badge_empty").getImage();
    /**
     * Padding inside the badge image that bounds the area where the number is centred; the larger
     * bottom inset moves that centre up.
     */
    private static final Insets BADGE_INSETS = new Insets(2, 2, 6, 2);

    public static Image applyBadge(Image aImage, int aValue) {

        // getWidth(null) returns -1 for an image that has not finished loading, and BufferedImage
        // rejects that size, so the input must be fully loaded.
        BufferedImage bfImage = new BufferedImage(aImage.getWidth(null), aImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bfImage.createGraphics();

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // draw the icon and the badge
        g2.drawImage(aImage, 0, 0, null);
        g2.drawImage(BADGE_IMAGE, aImage.getWidth(null) - BADGE_IMAGE.getWidth(null), 0, null);

        // define the font for the measures & the path
        Font badgeFont = g2.getFont().deriveFont(10.0f).deriveFont(Font.BOLD);
        g2.setFont(badgeFont);

        // set paint to white
        g2.setPaint(Color.WHITE);

        // get the measure
        int x = aImage.getWidth(null) - BADGE_IMAGE.getWidth(null) + BADGE_INSETS.left + (BADGE_IMAGE.getWidth(null) - BADGE_INSETS.left - BADGE_INSETS.right) / 2;
        int y = BADGE_INSETS.top + (BADGE_IMAGE.getHeight(null) - BADGE_INSETS.top - BADGE_INSETS.bottom) / 2;

        String badgeCountString = Integer.toString(aValue);

        Rectangle stringBounds = g2.getFontMetrics().getStringBounds(badgeCountString, g2).getBounds();
        GlyphVector glyphVector = badgeFont.createGlyphVector(g2.getFontRenderContext(),badgeCountString);
        Rectangle glyphVisualBounds = glyphVector.getVisualBounds().getBounds();
        // Subtracting the glyph bounds' y, which is negative above the baseline, centres the
        // visible digits on y rather than the baseline.
        g2.fill(glyphVector.getOutline(x - stringBounds.width/2, y - glyphVisualBounds.height/2 - glyphVisualBounds.y));
        
        g2.dispose();

        return bfImage;
    }
}
