package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class PL_TPlateSepPreviewPane extends JPanel
{
  private Image mImage;
  private int mHeight;
  
  public PL_TPlateSepPreviewPane()
  {
    super();
    mHeight = 200;
    setOpaque( false );
  }
  
  public void setPreviewImage(final Image image)
  {
    mImage=image;
    repaint();
  }
  
  @Override
  public Dimension getMinimumSize()
  {
    return new Dimension(60, mHeight);
  }
  
  @Override
  public Dimension getPreferredSize()
  {
    return new Dimension(100, mHeight);
  }
  
  @Override
  public Dimension getMaximumSize()
  {
    return new Dimension(Integer.MAX_VALUE, mHeight);
  }
  
  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent( g );
    
    if ( mImage == null )
    {
      return;
    }
    double scale = 1;
    double double_rotation;
    double x;
    double y;
    Graphics2D g2;
    
    g2 = ( Graphics2D ) g.create();
    
    try
    {
      /*
       * The image is drawn rotated by 90 degrees, so its width and height are swapped
       * when fitting it into the panel while keeping its aspect ratio.
       */
      double actual_y = mImage.getHeight( null ); //we have them flipped
      double actual_x = mImage.getWidth( null );
      double actual_destY = getHeight(); //panel size
      double actual_destX = getWidth();
      double srcRatio = actual_x / actual_y;
      double dstRatio = actual_destY / actual_destX;
      
      if (srcRatio > dstRatio) // Scale according to X to fit height : Centering horizontally
      {
        scale = actual_destY / actual_x;
        // After the quarter turn the image extends to the left of its origin, so the origin sits
        // at the right edge of the centered image. Example: a 200x100 panel and a 400x100 image
        // give a scale of 0.25 and a rotated width of 25, so x = 112.5 and the image spans 87.5 to
        // 112.5.
        x = ( actual_destX + ( actual_y * scale ) ) / 2;
        y = 0;
      }
      else
      // Scale according to Y to fit width: Centering vertically
      {
        scale = actual_destX / actual_y;
        x = 0;
        y = ( actual_destY - ( actual_x * scale ) ) / 2;
        // Move the origin right by the rotated width, because the rotation draws the image to the
        // left of it.
        x += actual_y * scale;
      }
      double_rotation = Math.PI / 2;
      //perform the transformations
      g2.translate( x, y ); //move to the drawing origin
      g2.rotate( double_rotation );
      // Scale is added last so it acts on image coordinates first, before the rotation and
      // translation.
      g2.scale( scale, scale );
      //Use bicubic interpolation for the scaled image
      g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
      //draw!
      g2.drawImage( mImage, 0, 0, null );
    }
    finally
    {
      g2.dispose();
    }
  }
}
