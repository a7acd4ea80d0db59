package com.ralletor.bg.core.server.ui.general.borders;

import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Titled border that wraps a delegate border. On Mac OS X it draws the title itself above the
 * delegate. Elsewhere it passes painting to a Swing TitledBorder and only adds content insets.
 */
public class BG_TTitledBorder implements Border {

    private Border mDelegate;

    /**
     * Font used to draw the title.
     */
    private Font mFont;

    /**
     * Color used to draw the title.
     */
    private Color mColor;

    /**
     * String containing the text that should be displayed in the border
     */
    private String mTitle;

    /**
     * The space between the border and the title.
     */
    private int mTitleBorderGap;
    
    /**
     * Horizontal offset of the title from the left edge of the border area.
     */
    private int mTitleIndent;
    
    /**
     * The insets describing the space between the component boundaries and it's content (between
     * the delegate and the component).
     */
    private Insets mContentInsets;
  
    public BG_TTitledBorder() {
      this(null);
    }

    /**
     * Creates a title border containing the given aTitle.  The border is styled
     * with the default color and font settings.
     * @param aTitle The title to display 
     */
    public BG_TTitledBorder(String aTitle) {
      // The title font is the look and feel's label font at 11 points.
      mFont = UIManager.getFont("Label.font").deriveFont(11f);
      mColor = new Color(35, 35, 35);
      mTitleBorderGap = 0;
      mTitleIndent = 8;
      if (BG_TSystem.MAC_OS_X) {
        mContentInsets = new Insets(13, 16, 16, 16);
      }
      else {
        mContentInsets = new Insets(10, 10, 10, 10);
      }
      
      mTitle = aTitle;

      if (BG_TSystem.MAC_OS_X) {
        // On Mac OS X the delegate is the look and feel's inset border, and the title is drawn
        // separately. Elsewhere the delegate draws the title itself.
        mDelegate = UIManager.getBorder("InsetBorder.aquaVariant");
      }
      else {
        mDelegate = new TitledBorder(aTitle);
      }
    }
    
    /**
     * Sets the insets that describe the space between the border's delegate and the
     * component that the border wraps.
     * 
     * @param aInsets The border insets.
     */
    public void setContentInsets(Insets aInsets) {
      // Copied so later changes to the caller's Insets do not alter this border.
      mContentInsets = (Insets)aInsets.clone();
    }

    /**
     * Gets the insets that describe the space between the border's delegate and the
     * component that the border wraps.
     * 
     * @return The border content insets.
     */
    public Insets getContentInsets() {
      // Returns a copy so callers cannot change the stored insets.
      return (Insets)mContentInsets.clone();
    }
 
    public void paintBorder(Component aComponent, Graphics aGraphics, int aX, int aY, int aWidth, int aHeight) {
      if (BG_TSystem.MAC_OS_X) {
        // The title is drawn on a copy of the graphics, so the font, color and hints set here do
        // not reach the delegate, which paints with the original.
        Graphics2D g2d = (Graphics2D)aGraphics.create();

        // The delegate is painted 8 px past each side and 5 px past top and bottom.
        int dx = aX - 8;
        int dy = aY - 5;
        int dw = aWidth + 16;
        int dh = aHeight + 10;
        
        // If a title is defined, draw it.
        if ((mTitle != null) && (!mTitle.equals(""))) {
          int tx = aX;
          int ty = aY;

          g2d.setFont(mFont);
          
          // Desktop font hints make the title's text rendering match the platform.
          Map desktopHints = (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
          if ( desktopHints != null ) g2d.addRenderingHints( desktopHints );

          JComponent comp = null;
          if( aComponent instanceof JComponent ) {
            comp = (JComponent)aComponent;
          }

          // Determine the metrics of the title font.
          FontMetrics fm = comp.getFontMetrics(mFont);

          int fd = fm.getDescent();
          int fa = fm.getAscent();
          // The title band pushes the delegate down. For example, ascent 11, descent 3 and gap 0
          // give 14, so the delegate top moves from aY-5 to aY+9 and its height shrinks by 14.
          int fh = fa + fd + mTitleBorderGap;
          
          dy += fh;
          dh -= fh;
          // Drawing uses the baseline, so the text top lands at aY.
          ty += fa;
          
          // Apply indentation
          tx += mTitleIndent;

          g2d.setColor(mColor);
          g2d.drawString(mTitle, tx, ty);

          g2d.dispose();
        }

        mDelegate.paintBorder(aComponent, aGraphics, dx, dy, dw, dh);
        
      }
      else {
        mDelegate.paintBorder(aComponent, aGraphics, aX, aY, aWidth, aHeight);
      }
    }

    public Insets getBorderInsets(Component aComponent) {
      if (BG_TSystem.MAC_OS_X) {
        // Mac total = 3 + content insets + title height - insetable margin. With default Mac
        // insets and a 14 px title, the top is 3 + 13 + 14 = 30 before the margin.
        Insets insets = new Insets(3, 3, 3, 3);
                    
        insets.top += mContentInsets.top;
        insets.bottom += mContentInsets.bottom;
        insets.left += mContentInsets.left;
        insets.right += mContentInsets.right;
  
        // If there is a title defined, make room for it.
        if ((mTitle != null) && (!mTitle.equals(""))) {
          FontMetrics fm = aComponent.getFontMetrics(mFont);
          int fd = 0;
          int fa = 16; // Fallback ascent when no font metrics are available
          if (fm != null) {
            fd = fm.getDescent();
            fa = fm.getAscent();
          }
  
          insets.top += fa + fd + mTitleBorderGap;
        }

        if (aComponent instanceof BG_IInsetable) {
          Insets insetableInsets = ((BG_IInsetable) aComponent).getInsetableMarginInsets();
    
          if (insetableInsets != null) {
            insets.top -= insetableInsets.top;
            insets.bottom -= insetableInsets.bottom;
            insets.left -= insetableInsets.left;
            insets.right -= insetableInsets.right;
          }
        }

        return insets;
      }
      else {
        // The delegate's insets are changed in place by the following lines.
        Insets insets = mDelegate.getBorderInsets(aComponent);
        insets.top += mContentInsets.top;
        insets.bottom += mContentInsets.bottom;
        insets.left += mContentInsets.left;
        insets.right += mContentInsets.right;

        if (aComponent instanceof BG_IInsetable) {
          Insets insetableInsets = ((BG_IInsetable) aComponent).getInsetableMarginInsets();

          if (insetableInsets != null) {
            insets.top -= insetableInsets.top;
            insets.bottom -= insetableInsets.bottom;
            insets.left -= insetableInsets.left;
            insets.right -= insetableInsets.right;
          }
        }
        
        return insets;
      }
    }

    public boolean isBorderOpaque() {
      if (BG_TSystem.MAC_OS_X) {
        // The title area is not filled, so the border cannot be opaque.
        return false;
      }
      else {
        return mDelegate.isBorderOpaque();
      }
    }
}
