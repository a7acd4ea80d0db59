/*
 * Paints a fixed 200 by 200 colored square with a dashed quadrant marker and a dark tag holding a
 * value string, in a dark or light color scheme. The picture is built once into an image and
 * reused, and setValue drops the cached image so the next paint rebuilds it with the new text.
 * When the square is disabled, a half-transparent white wash is painted over the image.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.general.graphics.BlendComposite;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

class PS_TTCGraySquare
    extends JComponent
{
    public enum Type
    {
      DARK,
      LIGHT;
    }
    
    /**
     * The same size is set as the minimum, preferred and maximum size, so layouts keep the
     * component at the 200 by 200 that the image is drawn at.
     */
    private static final int SQUARE_WIDTH = 200;
    private static final int SQUARE_HEIGHT = 200;
    private static final Color DISABLED_MASK_COLOR = new Color(255, 255, 255, 128);
    
    private BufferedImage mGrayBalanceImage;
    
    private Type mType;
    /**
     * The text drawn in the tag. It starts as the same placeholder that the position editor shows.
     */
    String mValue;
    
    public PS_TTCGraySquare(Type type)
    {
        mType = type;
        mValue = "--  --  --";
        
        Dimension d = new Dimension(SQUARE_WIDTH, SQUARE_HEIGHT);
        
        setMinimumSize(d);
        setPreferredSize(d);
        setMaximumSize(d);
    }
    
    public void setValue(String value)
    {
       mValue = value;
       // Clearing the cache makes paintComponent rebuild the image with the new text on the next
       // paint.
       mGrayBalanceImage = null;
       
       repaint();
    }
    
    
    @Override
    protected void paintComponent(Graphics g)
    {
        // The image is built lazily on the first paint after construction or after setValue.
        if (mGrayBalanceImage == null)
        {
            switch (mType)
            {
                case DARK:
                    mGrayBalanceImage = createDarkImage();
                    break;
                case LIGHT:
                    mGrayBalanceImage = createLightImage();
                    break;
                default:
                    mGrayBalanceImage = createLightImage();
                    break;
            }
        }
        
        // A copy of the Graphics keeps the composite change from reaching super.paintComponent.
        Graphics2D g2 = (Graphics2D)g.create();
        g2.drawImage(mGrayBalanceImage, 0, 0, null);

        // SrcAtop keeps the destination's alpha, so the white wash lightens only pixels already
        // drawn and leaves transparent areas as they are.
        g2.setComposite(AlphaComposite.SrcAtop);
        if (!isEnabled())
        {
            g2.setColor(DISABLED_MASK_COLOR);
            g2.fillRect(0, 0, getWidth(), getHeight());
        }

        g2.dispose();
        
        super.paintComponent(g);
    }
    
    /**
     * Fills a flat light blue, then draws a vertical gradient and a horizontal gradient over it
     * with BlendComposite.Subtract. The previous composite is restored before the marker and text
     * so that they draw normally.
     */
    private BufferedImage createLightImage()
    {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
            
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            
        GradientPaint topGradientPaint = new GradientPaint( 0, 0, new Color(0xfc, 0xe1, 0xed), 200, 0, new Color(0xf9, 0xcd, 0xe1));
        GradientPaint bottomGradientPaint = new GradientPaint( 0, 0, new Color(0xff, 0xfb, 0xce), 0, 200, new Color(0xff, 0xfc, 0xe1));

        g2.setColor(new Color(0xb9, 0xe5, 0xfb));
        g2.fillRect(0, 0, 200, 200);

        Composite oldComposite = g2.getComposite();

        g2.setComposite(BlendComposite.Subtract);
        g2.setPaint(bottomGradientPaint);
        g2.fillRect(0, 0, 200, 200);
        g2.setPaint(topGradientPaint);
        g2.fillRect(0, 0, 200, 200);

        g2.setComposite(oldComposite);
        
        paintValue(g2);
        
        g2.dispose();
        
        return image;
    }
    
    /**
     * Uses the same steps as createLightImage, with deeper colors and the two gradients applied in
     * the opposite order.
     */
    private BufferedImage createDarkImage()
    {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
            
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            
        GradientPaint topGradientPaint = new GradientPaint( 0, 0, new Color(0xff, 0xf7, 0x99), 200, 0, new Color(0xff, 0xfa, 0xc2));
        GradientPaint bottomGradientPaint = new GradientPaint( 0, 0, new Color(0xf4, 0x9a, 0xc1), 0, 200, new Color(0xf8, 0xc1, 0xd9));

        g2.setColor(new Color(0x6d, 0xcf, 0xf6));
        g2.fillRect(0, 0, 200, 200);

        Composite oldComposite = g2.getComposite();

        g2.setComposite(BlendComposite.Subtract);
        g2.setPaint(topGradientPaint);
        g2.fillRect(0, 0, 200, 200);
        g2.setPaint(bottomGradientPaint);
        g2.fillRect(0, 0, 200, 200);

        g2.setComposite(oldComposite);
        
        paintValue(g2);
        
        g2.dispose();
        
        return image;
    }

    /**
     * The dashed lines run from the left edge to the center (100,100) and then down to the bottom
     * edge, framing the lower-left quarter. The tag is a 90 by 14 shape with a pointed left end,
     * moved to start at (101,93), so it spans x 101 to 191 and y 93 to 107.
     */
    private void paintValue(Graphics2D g2)
    {
        final float[] DASHES = {6f, 4f};
        
        g2.setColor(new Color(0, 0, 0, 190));
        g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0.0f ,DASHES, 0.0f));
        
        g2.drawLine(0, 100, 100, 100);
        g2.drawLine(100, 100, 100, 200);
        
        double size = 90;
        GeneralPath path = new GeneralPath();
        path.moveTo(0, 7);
        path.lineTo(7, 0);
        path.lineTo(size, 0);
        path.lineTo(size, 14);
        path.lineTo(7, 14);
        path.closePath();

        path.transform(AffineTransform.getTranslateInstance(101, 93));        
        
        g2.setColor(new Color(0, 0, 0, 164));
        g2.fill(path);

        g2.setFont(new Font("Arial Bold", Font.PLAIN, 9));
        g2.setColor(Color.WHITE);
        
        FontMetrics fm = g2.getFontMetrics();
        
        g2.setColor(new Color(255, 255, 255, 190));
        int x = 100;
        // A baseline of 100 plus half the ascent centers the text on the y = 100 line. The x
        // position puts the right end of the text 4 px inside the tag's right edge, at 100 + 90 -
        // 4 = 186.
        int y = 100 + fm.getAscent() / 2;
        double w = fm.getStringBounds(mValue, g2).getWidth();
        
        g2.drawString(mValue, x + (int)size - (int)w - 4, y);
     }
}
