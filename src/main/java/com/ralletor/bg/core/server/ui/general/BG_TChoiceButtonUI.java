/*
 * A button UI that draws flat rounded backgrounds for three states and then lets BasicButtonUI
 * paint the text and icon on top. The states are checked in the order armed, selected, rollover; a
 * button in none of them gets no background, and since it is not opaque nothing is drawn behind
 * it. Each background is three layered fills: a light fill shifted one pixel down, a darker
 * outline fill, and an inner fill inset by one pixel.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

public class BG_TChoiceButtonUI extends BasicButtonUI
{
    protected void installDefaults(AbstractButton b)
    {
        super.installDefaults(b);
        // Rollover must be enabled, or isRollover never turns true and the hover background is
        // never drawn.
        b.setFocusable(false);
        b.setRolloverEnabled(true);
        b.setMargin(new Insets(0, 0, 0, 0));
        b.setBorder(new EmptyBorder(3, 3, 4, 3));
        // Not opaque, so where no state matches the parent shows through.
        b.setOpaque(false);
    }

   public void paint(Graphics g, JComponent c)
   {
      AbstractButton button = (AbstractButton)c;
      // A copy is used so antialiasing and the translation don't carry into super.paint, which
      // gets the original g.
      Graphics2D g2d = (Graphics2D)g.create();
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      int width = button.getWidth();
      int height = button.getHeight();
      if (BG_TSystem.QUARTZ_RENDERING)
      {
            g2d.translate(-0.5, -0.5);
      }
      if (button.getModel().isArmed())
      {
         g2d.setColor(new Color(242, 242, 242));
         // For height 20 the light fill covers rows 1 to 19 and the outline rows 0 to 18, leaving
         // a light one-pixel strip on row 19; the inner fill covers rows 1 to 17, leaving the
         // outline visible on row 18 and at the sides.
         g2d.fillRoundRect(0, 1, width, height - 1, 4, 4);
         g2d.setColor(new Color(142, 142, 142));
         g2d.fillRoundRect(0, 0, width, height - 1, 4, 4);

         // While pressed, a selected button keeps a white interior and an unselected one gets a
         // mid-grey interior.
         if (button.isSelected())
         {
            g2d.setColor(Color.WHITE);
            g2d.fillRoundRect(1, 1, width - 2, height - 3, 4, 4);
         }
         else
         {
            g2d.setColor(new Color(196, 196, 196));
            g2d.fillRoundRect(1, 1, width - 2, height - 3, 4, 4);
         }
      }
      // See if we are selected.
      else if (button.isSelected())
      {
         g2d.setColor(new Color(242, 242, 242));
         g2d.fillRoundRect(0, 1, width, height - 1, 4, 4);
         g2d.setColor(new Color(166, 166, 166));
         g2d.fillRoundRect(0, 0, width, height - 1, 4, 4);
         g2d.setColor(Color.WHITE);
         g2d.fillRoundRect(1, 1, width - 2, height - 3, 4, 4);
      }
      // Finally see if we are rollover.
      else if (button.getModel().isRollover())
      {
         g2d.setColor(new Color(242, 242, 242));
         g2d.fillRoundRect(0, 1, width, height - 1, 4, 4);
         g2d.setColor(new Color(166, 166, 166));
         g2d.fillRoundRect(0, 0, width, height - 1, 4, 4);
         g2d.setColor(new Color(217, 217, 217));
         g2d.fillRoundRect(1, 1, width - 2, height - 3, 4, 4);
      }

      // Clean up.
      g2d.dispose();

      // Call a super paint.
      super.paint(g, c);
   }
}
