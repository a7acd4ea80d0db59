/*
 * Builds a square ARGB image of the given width. The outermost one-pixel ring holds the border
 * colour and the inside holds the fill colour, both written straight into the raster as
 * four-sample pixels.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class ICPro_TInkPatchImage
  extends BufferedImage
{

  private int[] iBorderColor = new int[4];

  private int[] iFillColor = new int[4];

  public ICPro_TInkPatchImage(int width, int[] borderColor, int[] fillColor)
  {
    super(width, width, BufferedImage.TYPE_INT_ARGB);

    // Both colour arrays must hold at least four entries, one per raster band.
    for (int i = 0; i < 4; i++)
    {
      iBorderColor[i] = borderColor[i];
      iFillColor[i] = fillColor[i];
    }

    // Draw the border first
    paintRectangle(0, 0, getWidth(), getHeight(), iBorderColor);

    // Draw the fill color
    paintRectangle(1, 1, getWidth() - 2, getHeight() - 2, iFillColor);
  }

  private void paintRectangle(int x, int y, int width, int height, int[] colorValues)
  {
    // Paint it !
    WritableRaster r = getRaster();
    // Fills columns x to x+width-1 and rows y to y+height-1; for an image width of 2 the inner
    // fill has zero size, so only border pixels are painted.
    for (int i = x; i < x + width; i++)
      for (int j = y; j < y + height; j++)
        r.setPixel(i, j, colorValues);
  }

}
