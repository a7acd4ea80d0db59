/*
 * A bold, padded, localized light-square caption painted over a light gray fill that turns half
 * transparent when the header is disabled.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

class PS_TTCGrayLightSquareHeader
   extends JLabel
{
   private final Color BACKGROUND = new Color(223, 223, 223);
   /**
    * The same gray with alpha 128, so when disabled the parent's background shows through by half.
    */
   private final Color BACKGROUND_DISABLED = new Color(BACKGROUND.getRed(), BACKGROUND.getGreen(), BACKGROUND.getBlue(), 128);
   
   public PS_TTCGrayLightSquareHeader()
   {
      setText(Loc.translate("dgceditor.testchart.lightsquare"));
      setFont(getFont().deriveFont(Font.BOLD));
      setBorder(new EmptyBorder(3, 3, 3, 3));
   }
   
   @Override
   protected void paintComponent(Graphics g)
   {
      if (isEnabled())
      {
         g.setColor(BACKGROUND);
      }
      else
      {
          g.setColor(BACKGROUND_DISABLED);
      }
      
      // JLabel paints no background unless it is opaque, so the fill goes first and the text that
      // super paints lands on top.
      g.fillRect(0, 0, getWidth(), getHeight());
      
      super.paintComponent(g);
   }
}
