/*
 * Draws a fixed-size ink swatch into a cached RGB image that `paintIcon` copies to the requested
 * position. The image is rebuilt whenever `setCmsInk` changes the ink, and the plain color
 * constructor marks the icon as a user icon. Every swatch gets a black edge. An ink that is
 * neither registered, nor other inks, nor a user icon also gets a scaled "U" drawn over it.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

class ICPro_InkIcon implements Icon {
   private boolean       mIsOtherInks;
   private boolean       mIsRegisteredInk; 
   private boolean       mIsUserInkIcon; 
   
   private Color         mBorderColor;
   private Color         mPatchColor;
   private int           mHeight;
   private int           mWidth;
   private BufferedImage mIconImage;
   
   
   public ICPro_InkIcon( int inWidth,  int inHeight,  Color inPatchColor ) {
      this.mWidth = inWidth;
      this.mHeight = inHeight;
      
      mBorderColor = Color.BLACK;
      mPatchColor = inPatchColor;

      mIsRegisteredInk = false;
      mIsOtherInks = false;
      mIsUserInkIcon = true;
     
      constructIcon( 0,  0 );
   }
   
   
   public ICPro_InkIcon( Cms_TInk inInk,  int inWidth,  int inHeight ) {
      this.mWidth = inWidth;
      this.mHeight = inHeight;
      mBorderColor = Color.BLACK;

      setCmsInk(  inInk );
   }
   
   
   public void setCmsInk( Cms_TInk inInk ) {

      // Any ink set here, null included, clears the user-icon flag. A null ink yields a white
      // patch with both other flags false, so it is drawn with the "U".
      mIsUserInkIcon = false;
      
      if( inInk == null ) {
         mIsRegisteredInk = false;
         mIsOtherInks = false;
         mPatchColor = Color.WHITE;
      }
      else {
         mIsOtherInks = inInk.isOtherInks();
         mIsRegisteredInk = inInk.isRegistered();
         mPatchColor = inInk.getColor();
      }
      
      constructIcon( 0,  0 );
   }
   
   
   public Color getPatchColor(){
	   
	   return mPatchColor;
   }
   
   
   private void constructIcon( int inX,  int inY ) {
      
      mIconImage = new BufferedImage( this.mWidth,  this.mHeight,  BufferedImage.TYPE_INT_RGB );
      Graphics2D g = mIconImage.createGraphics();
      // enable anti-aliased text:
      g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING,  RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
      // improve positioning:
      g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS,  RenderingHints.VALUE_FRACTIONALMETRICS_ON );
      
      g.setColor( mBorderColor );
      // Filling the whole area black first, then the patch one pixel smaller, leaves a one-pixel
      // black line on the right and bottom edges; a 20x12 icon gets a 19x11 patch.
      g.fillRect( inX,  inY,  mWidth,  mHeight );

      int ww = this.mWidth - 1;
      int hh = this.mHeight - 1;
       
      g.setColor( mPatchColor );
      g.fillRect( inX,  inY,  ww,  hh );

      if ( ! mIsRegisteredInk && ! mIsOtherInks && ! mIsUserInkIcon ){
    	  // Unregistered inks get a "U" on top

    	  g.setColor( Color.BLACK );

    	  int baseSize = 12; // base size of the font
    	  Font font = new Font( "Arial",  Font.PLAIN,  baseSize );
    	  g.setFont( font );
    	  FontMetrics metrics = g.getFontMetrics();

    	  // Scale the font to match the icon size
    	  double ratio = (double) (hh - 1)/ metrics.getHeight();
    	  double newFontSize = baseSize * ratio;

    	  // Calculate the new position with the new scaled font
    	  int y_UOffset = (int)(metrics.getAscent() * ratio) - metrics.getLeading();

    	  // Scale the previous font
    	  font = font.deriveFont( (float) newFontSize);
    	  g.setFont( font );

    	  // Calculate the offset to center the "U"
    	  metrics = g.getFontMetrics();
    	  Rectangle2D r = metrics.getStringBounds( "U",  g );
    	  // Centers the letter within the patch width; with ww 19 and a 7-pixel-wide "U", the
    	  // offset is 6.
    	  int x_UOffset = (int) ((ww - r.getWidth()) / (double) 2);

    	  g.drawString( "U",  inX + x_UOffset,  inY + y_UOffset );
      }
   }
 
   
   @Override
   public void paintIcon( Component inComponent,  Graphics inGraphics,  int inX,  int inY  ){
      
      ((Graphics2D) inGraphics).drawImage( mIconImage,  null,  inX, inY );
   }

    
   @Override
   public int getIconWidth() {
      return this.mWidth;
   }

    
   @Override
   public int getIconHeight() {
      return this.mHeight;
   }
}
