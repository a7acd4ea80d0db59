package com.ralletor.bg.pack.ui.wizard;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Panel painting one image at a fixed offset, optionally washed over with its background color.
 */
class WizardImagePanel extends JPanel {

   private Image backgroundImage;
   private int xOffset;
   private int yOffset;
   private boolean blend;

   /**
    * Standard Constructor.
    *
    * @param image   image to use as a side
    * @param offsetx offset of the image on x axis
    * @param offsety offset of the image on the y axis
    * @param blend   whether to paint a translucent layer of the background color over the image
    */
   WizardImagePanel(Image image, int offsetx, int offsety, boolean blend) {
      backgroundImage = image;
      xOffset = offsetx;
      yOffset = offsety;
      this.blend = blend;
   }

   /**
    * Set a new image.
    *
    * @param image image to use as a side
    */
   public void setImage(Image image) {
      backgroundImage = image;
      repaint();
   }

   /**
    * Paint the image in the locations specified in the constructor.
    *
    * @param g graphics object to paint to
    */
   @Override
   public void paintComponent(Graphics g) {
      // The background is filled only when opaque, so a non-opaque panel shows its parent behind
      // the image.
      if (isOpaque()) {
         g.setColor (getBackground());
         g.fillRect (0, 0, getWidth(), getHeight());
      }
      if (backgroundImage != null) g.drawImage(backgroundImage, xOffset, yOffset, null);
      if (blend) {
         Color bg = getBackground();
         // Alpha 192 of 255 makes the wash about 75% opaque, leaving roughly a quarter of the
         // image visible.
         g.setColor(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 192));
         g.fillRect(0, 0, getWidth(), getHeight());
      }
   }
}
