package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Fixed-size opaque swatch of an ink colour, drawn once into an image and reused on every paint. A
 * "U" is added for inks that are neither registered nor other inks, unless the icon was built from
 * a plain colour.
 */
class ICPro_TInkIcon implements Icon
{		
	private BufferedImage	mIconImage;
	private Color			    mPatchColor;
	private Color			    mBorderColor;
	private int				    mWidth;
	private int				    mHeight;
	private boolean			 mIsRegisteredInk;
	private boolean			 mIsOtherInks;
	private boolean			 mIsUserInkIcon; /* icon created directly from a color, without a CMS ink */
	
	
	/**
	 * Create an Icon of colorPatch.
	 * @param width
	 * @param height
	 * @param colorPatch
	 */
	public ICPro_TInkIcon(int width, int height, Color colorPatch)
	{
		mWidth			 = width;
		mHeight			 = height;
		mBorderColor	 = Color.BLACK;
		mPatchColor		 = colorPatch;
		mIsRegisteredInk = false;
		mIsOtherInks	 = false;
		// An icon built from a plain colour never shows the U.
		mIsUserInkIcon	 = true;
		constructIcon(0,0);
				
	} // ICPro_TInkIcon
	
	/**
	 * construct an Ink Icon from a CMS Ink.
	 * If the CMS Ink is not registered, put a U (for UserInk) on the patch
	 * @param cmsInk
	 * @param width
	 * @param height
	 */
	public ICPro_TInkIcon(Cms_TInk cmsInk, int width, int height)
	{
		mWidth			= width;
		mHeight			= height;
		mBorderColor 	= Color.BLACK;
		
		setCmsInk(cmsInk);
	}
	
	/**
	 * Set the icon depending on the ink
	 * @param inkIn
	 */
	public void setCmsInk(Cms_TInk inkIn)
	{
		// Setting any ink clears the plain-colour flag, so a null ink also gets a white patch with
		// the U.
		mIsUserInkIcon = false;
		if (inkIn==null)
		{
			mIsRegisteredInk = false ;
			mIsOtherInks	 = false ;
			mPatchColor		 = Color.WHITE;
		}
		else
		{
			mIsOtherInks	 = inkIn.isOtherInks();
			mIsRegisteredInk = inkIn.isRegistered() ;
			mPatchColor		= inkIn.getColor();
		}
		constructIcon(0,0);

	}
	
	/**
	 * Returns the patchcolor.
	 * used in Dgc editor to color the curve by its ink color
	 * @return
	 */
	public Color getPatchColor()
	{
		return mPatchColor;
	}
	
   private void constructIcon(int lOffsetX, int lOffsetY)
   {     
		// Width and height must be positive or BufferedImage throws IllegalArgumentException.
		// TYPE_INT_RGB has no alpha, so the icon is fully opaque.
		mIconImage  = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_RGB);
      Graphics2D g2d = mIconImage.createGraphics();
      
      // Draw Icon
      g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

      g2d.setColor( mBorderColor );
      g2d.fillRect( lOffsetX, lOffsetY, mWidth, mHeight );
               
      /* shrink the patch so that there is border around the patch */
      int lRealPatchWidth = mWidth-1;
      int lRealPatchHeight = mHeight-1;

      g2d.setColor( mPatchColor );
      // The patch is one pixel smaller in each direction, leaving the black fill only along the
      // right and bottom edges; a 10x10 icon gets a 9x9 patch.
      g2d.fillRect( lOffsetX, lOffsetY, lRealPatchWidth, lRealPatchHeight );

      if( !mIsRegisteredInk && !mIsOtherInks && !mIsUserInkIcon )
      {
	      g2d.setColor(Color.BLACK);
      	
	      Font labelFont = new Font ("Arial", Font.PLAIN, 12) ;
	      g2d.setFont(labelFont);
	      FontMetrics metrics = g2d.getFontMetrics();
	      
	      // need to define the font-size for U
	
	      double lStringScale;
	      // The U is scaled to the icon height less 2 pixels. If the 12-point font measured 16
	      // pixels high, a 10-pixel icon gives 8/16 = 0.5 and a 6-point U.
	      lStringScale = (double)(mHeight-2) / (double)metrics.getHeight(); /* maximum size should be with minimum border */
	      
	      
	      //lFontSize will used in drawString
           double lFontSize = (12*lStringScale);
	
	      //lStringOffsetY will used in drawString
	      int lStringOffsetY;
	      // The baseline is the scaled ascent minus the unscaled leading of the 12-point font.
	      lStringOffsetY = (int)( (double)metrics.getAscent() * lStringScale) - metrics.getLeading();
           g2d.setFont(labelFont.deriveFont((float)lFontSize));
	      
           String labelText = "U";   
           // Centred over the patch width, measured with the scaled font.
           g2d.drawString (labelText, 
              (int) ( (double)lOffsetX + ( (double)lRealPatchWidth - g2d.getFontMetrics().getStringBounds(labelText, g2d).getWidth() ) / 2.0), lOffsetY + lStringOffsetY);                          
      }

      
   } // constructIcon
   
   @Override
   public void paintIcon( Component c, Graphics g, int x, int y)
	{
		Graphics2D g2d = (Graphics2D)g;
		// Draws the cached image; the component argument is not used.
		g2d.drawImage (mIconImage, null, x, y);

		return;
	} // paintIcon
	
	@Override
	public int getIconWidth()
	{
		return mWidth;
	}
	
	@Override
	public int getIconHeight()
	{
		return mHeight;
	}

} // ICPro_TInkIcon
