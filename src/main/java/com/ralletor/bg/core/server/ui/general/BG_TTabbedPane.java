/*
 * Tabbed pane whose constructors all call initialize, which sets a per-tab gap, extra spacing and
 * border insets according to the theme and the macOS release. getPreferredSize uses the gap and
 * spacing to keep the pane at least wide enough for every tab title. On Yosemite through Catalina,
 * a listener on the "Frame.active" property switches the foreground between the UI default and the
 * inherited color.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class BG_TTabbedPane extends JTabbedPane
{
   /**
    * Horizontal space counted between neighboring tab titles in getPreferredSize.
    */
   private int mGap;
   /**
    * Extra width added once to the total of titles and gaps.
    */
   private int mSpacing;
    
   public BG_TTabbedPane()
   {
      super();
      initialize();
   }
   
   public BG_TTabbedPane(int tabPlacement, int tabLayoutPolicy)
   {
      super(tabPlacement, tabLayoutPolicy);
      initialize();
   }
   
   public BG_TTabbedPane(int tabPlacement)
   {
      super(tabPlacement);
      initialize();
   }

   @Override
   public Dimension getPreferredSize()
   {
      Dimension preferredSize = super.getPreferredSize();
      
      Graphics g = getGraphics();
      // There is no Graphics before the pane is displayable, so Swing's size is returned
      // unchanged.
      if (g == null) return preferredSize;
      
      FontMetrics fm = g.getFontMetrics();
      int width = 0;
      for (int i = 0; i < getTabCount(); i++)
      {
         width += fm.getStringBounds(getTitleAt(i), g).getWidth();
      }

      // Gaps are counted only between tabs. Titles 40, 50 and 60 wide with gap 14 and spacing 0
      // give 150 + 2 * 14 = 178, and the larger of that and Swing's width wins.
      if (getTabCount() > 1) width += (getTabCount() - 1) * mGap;
      width += mSpacing;
      
      preferredSize.width = Math.max(preferredSize.width, width);
      
      return preferredSize;
   }

   private void initialize()
   {
      if (BG_TTheme.VAQUA)
      {
         // Mac OS X
         mGap = 32;
         mSpacing = 30;
         // Negative insets pull the content area outward past the pane's edges.
         setBorder(new EmptyBorder(0, -5, -5, -5));
      }
      else if (BG_TSystem.MAC_OS_X)
      {
         // Mac OS X old school
         mGap = 32;
         mSpacing = 30;
         setBorder(new EmptyBorder(-1, -8, -11, -8));
         
         // Mavericks and earlier releases keep the default foreground.
         if (!BG_TSystem.TIGER && !BG_TSystem.LEOPARD && !BG_TSystem.SNOW_LEOPARD && !BG_TSystem.LION && !BG_TSystem.MOUNTAIN_LION && !BG_TSystem.MAVERICKS)
         {   
            // Yosemite up to Catalina: listen to the Frame.active property and change the foreground color of the tabbed pane when not focused
            if (BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA)
            {
               addPropertyChangeListener("Frame.active", new PropertyChangeHandler());
            }
            else
            {
               // Every other release reaching this branch gets a fixed foreground copied from the
               // UI defaults.
               Color c = UIManager.getColor("TabbedPane.foreground");
               Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
               setForeground(color);
            }
         }
      }
      else
      {
         // Not Mac OS X
         if (BG_TTheme.WINDOWS_10) setBorder(new EmptyBorder(0, 0, 0, -2));
         mGap = 14;
         mSpacing = 0;
      }
   }


   private class PropertyChangeHandler implements PropertyChangeListener
   {

      @Override
      public void propertyChange(PropertyChangeEvent e)
      {
         if (("Frame.active").equals(e.getPropertyName()))
         {
            Boolean active = (Boolean) e.getNewValue();
            // Only an explicit false applies the UI foreground. True or null clears it, so
            // getForeground falls back to the parent's color.
            if (active != null && Boolean.FALSE.equals(active))
            {
               Color c = UIManager.getColor("TabbedPane.foreground");
               // Copied into a new Color, which is not a UIResource, so a later look-and-feel
               // update does not replace it.
               Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
               setForeground(color);
            }
            else
            {
               setForeground(null);
            }
         }
      }
   }
}
