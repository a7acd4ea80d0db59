/*
 * Draws one image scaled to fit inside the panel with its aspect ratio kept, centred along the
 * axis that has room to spare. setImage swaps the source and drops the cached scaled copy.
 * paintComponent either draws a cached area-averaged copy, rebuilt when the fitted size changes,
 * or scales the graphics and lets drawImage interpolate bicubically. The choice between the two is
 * fixed per pane from QUARTZ_RENDERING.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A pane that shows an image 
 */
public class BG_TImagePane extends JPanel
{
    /**
     * Chosen once at construction; true selects the cached pre-scaled path.
     */
    private boolean mPaintScaledPreview = !BG_TSystem.QUARTZ_RENDERING;
    private Image mPreview; // source image
    private Image mScaledPreview; // scaled preview

    public void setImage(Image aImage)
    {
        mPreview = aImage;
        //
        mScaledPreview = null;
        // The cached copy belongs to the old image, so it is cleared and a repaint is requested.
        repaint();
    }

    @Override
    protected void paintComponent(Graphics aGraphics)
    {
        super.paintComponent(aGraphics);
        //
        if (mPreview == null)
        {
            return;
        }
        Graphics2D g2 = (Graphics2D )aGraphics.create();
        try
        {
            //
            // Calculate image width, height and aspect ratio.
            double lTotalWidth = mPreview.getWidth(null);
            double lTotalHeight = mPreview.getHeight(null);
            //
            // Calculate canvas width, height, and aspect ratio
            double lCanvasWidth = getWidth();
            double lCanvasHeight = getHeight();
            //
            double lImageRatio = lTotalHeight / lTotalWidth;
            double lCanvasRatio = lCanvasHeight / lCanvasWidth;
            //
            double lScale = 1;
            double lOffsetX = 0;
            double lOffsetY = 0;
            // The binding side is the one with the larger height-to-width ratio. A 200x100 image
            // (ratio 0.5) in a 100x100 canvas (ratio 1) is bound by width: scale 0.5, offset y
            // (100-50)/2 = 25.
            if (lImageRatio > lCanvasRatio)
            {
                // HEIGHT IS BINDING
                lScale = lCanvasHeight / lTotalHeight;
                lOffsetX = (lCanvasWidth - lTotalWidth * lScale) / 2;
            }
            else
            {
                //  WIDTH IS BINDING.
                lScale = lCanvasWidth / lTotalWidth;
                lOffsetY = (lCanvasHeight - lTotalHeight * lScale) / 2;
            }
            if (mPaintScaledPreview)
            {
                // The fitted size is kept at one pixel or more, so a zero-sized canvas still gives
                // a valid scaled instance.
                int lImageWidth = Math.max(1, (int )(lTotalWidth * lScale));
                int lImageHeight = Math.max(1, (int )(lTotalHeight * lScale));
                if ((mScaledPreview == null) || (lImageWidth != mScaledPreview.getWidth(null)) || (lImageHeight != mScaledPreview.getHeight(null)))
                {
                    // The cache is rebuilt only when the rounded target size changes, so repaints
                    // at the same size reuse it.
                    mScaledPreview = mPreview.getScaledInstance(lImageWidth, lImageHeight, Image.SCALE_AREA_AVERAGING);
                    // force image data to be loaded!
                    new ImageIcon(mScaledPreview);
                }
                g2.drawImage(mScaledPreview, (int )lOffsetX, (int )lOffsetY, null);
            }
            else
            {
                //
                // Paint with dynamic scaling
                g2.translate(lOffsetX, lOffsetY);
                // Translating before scaling keeps the offsets in canvas pixels while the image is
                // drawn in its own units.
                g2.scale(lScale, lScale);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g2.drawImage(mPreview, 0, 0, null);
            }
        }
        finally
        {
            g2.dispose();
        }
    }
}
