package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * A component used to show a "gray strip" with ink percentages.  
 */
class PS_TPSGrayStrip extends JComponent {
   /**
    * Minimum, preferred and maximum sizes are equal, so layouts cannot stretch or shrink the
    * strip.
    */
   private static final int STRIP_WIDTH = 420;
   private static final int MINIMUM_STRIP_HEIGHT = 36;
   
   private ArrayList<ArrayList<Double>> mInkPercentages = new ArrayList<ArrayList<Double>>(); //Percentage (0-1) will be multiplied with 100 to be shown as a percentage number.
   private Color mColor;
   private ArrayList<String> mInkNames = new ArrayList<String>();
   private BufferedImage mStrip;
   
   /**
    * Constructor
    *
    * @param aColor the color to draw with
    */
   public PS_TPSGrayStrip(Color aColor) {
      mColor = aColor;
      this.setMinimumSize(new Dimension(STRIP_WIDTH, MINIMUM_STRIP_HEIGHT));
      this.setPreferredSize(new Dimension(STRIP_WIDTH, MINIMUM_STRIP_HEIGHT));
      this.setMaximumSize(new Dimension(STRIP_WIDTH, MINIMUM_STRIP_HEIGHT));
   }
   
   /**
    * Add an ink to the strip
    * 
    * @param aInkName a name indicating what composition the ink has
    * @param inkPercentages an array with ink percentages (0-1) to be displayed in the strip (the size must match the size of the other arrays for the other inks).
    */
   public void addInk(String aInkName, ArrayList<Double> inkPercentages) {
      mInkNames.add(aInkName);
      mInkPercentages.add(inkPercentages);
   }

   /* (non-Javadoc)
    * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
    */
   protected void paintComponent(Graphics g) {
      // The image is built once, on the first paint. Inks added after that are not shown.
      if (mStrip == null) mStrip = this.createImage();
      Graphics2D g2 = (Graphics2D)g.create();
      g2.drawImage(mStrip, 0, 0, null);
      g2.dispose();
      
      super.paintComponent(g);
   }

   /**
    * Create an image with the gray strip
    * 
    * @return the new image
    */
   private BufferedImage createImage() {
      
      BufferedImage image = new BufferedImage(STRIP_WIDTH, MINIMUM_STRIP_HEIGHT, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      
      g.setColor(mColor);
      
      g.drawRect(0, 0, STRIP_WIDTH-1, MINIMUM_STRIP_HEIGHT-1);
      
      g.setFont(new Font("Arial Bold", Font.PLAIN, 9));
      FontMetrics fontMetrics = g.getFontMetrics();
      
      int patchCount = 0;
      if (!mInkPercentages.isEmpty()) {
         patchCount = mInkPercentages.get(0).size(); // Assume that all arrays have the same size and take the size from the first array
      }
      
      int left = 0;
      int y = 1;
      int height = MINIMUM_STRIP_HEIGHT-2;
      int remainingWidth = STRIP_WIDTH;
      int remainingPatchCount = patchCount;
      
      for (int i = 0; i < patchCount; i++) {
         // Dividing the remaining width spreads the remainder over the last patches. For example,
         // 420 px over 8 patches gives four of 52 and four of 53.
         int width = remainingWidth/remainingPatchCount;
         
         if (mInkPercentages.size() > 0) {
            // Only the first ink sets the patch shade, as alpha. For example, 0.5 gives alpha 127.
            Double density = mInkPercentages.get(0).get(i);
            g.setColor(new Color(mColor.getRed(), mColor.getGreen(), mColor.getBlue(), (int)(255 * density)));
            g.fillRect(left, y, width, height);
         }
         
         for (int j = 0; j < mInkPercentages.size(); j++) {
            ArrayList<Double> densities = mInkPercentages.get(j);
            
            // The first half of the patches get dark text and the rest white text. For example,
            // with 5 patches only patches 0 and 1 are dark.
            if (i < patchCount/2) {
               g.setColor(new Color(mColor.getRed(), mColor.getGreen(), mColor.getBlue(), 190));
            } else {
               g.setColor(new Color(255, 255, 255, 190));
            }
            
            // The percentage is truncated, not rounded. For example, 0.456 shows as 45.
            String densityString = String.valueOf((int)(100 * densities.get(i)));
            // The text is right-aligned 2 px inside the patch. Ink j is drawn on text line j+1.
            g.drawString(densityString, left + width - (int)fontMetrics.getStringBounds(densityString, g).getWidth() - 2, (j+1) * (fontMetrics.getAscent() + 2));
         }
         
         left += width;
         remainingWidth -= width;
         remainingPatchCount--;
      }
      
      g.dispose();
      return image;
   }

}
