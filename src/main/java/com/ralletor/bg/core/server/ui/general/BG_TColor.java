/*
 * Static helpers that derive opaque colours by mixing each channel linearly, or by a weighted
 * grey. The input alpha is not carried over. Fractions outside 0 to 1 can push a channel out of
 * the 0 to 255 range, and then the Color constructor throws IllegalArgumentException.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;

public class BG_TColor
{
   private BG_TColor() { }

   public static Color createLighterColor(Color original, float fraction)
   {
      // Blend each channel towards white by the given fraction.
      int rpt = Math.round((1 - fraction) * original.getRed() + fraction * 255);
      int gpt = Math.round((1 - fraction) * original.getGreen() + fraction * 255);
      int bpt = Math.round((1 - fraction) * original.getBlue() + fraction * 255);

      return new Color(rpt, gpt, bpt);
   }

   public static Color createDarkerColor(Color original, float fraction)
   {
      // Blend each channel towards black by the given fraction.
      int rpt = Math.round((1 - fraction) * original.getRed());
      int gpt = Math.round((1 - fraction) * original.getGreen());
      int bpt = Math.round((1 - fraction) * original.getBlue());

      return new Color(rpt, gpt, bpt);
   }

   public static Color createDesaturatedColor(Color original)
   {
      // Luminance-weighted grey value.
      int newRGB = (int)((0.299 * original.getRed()) +
                         (0.587 * original.getGreen()) +
                         (0.114 * original.getBlue()));

      return new Color(newRGB, newRGB, newRGB);
   }

   public static Color createAlphaBlendColor(Color underColor, float alpha, Color overColor)
   {
      // An alpha of 0 returns the under colour's channels and an alpha of 1 the over colour's; 0.5
      // is the rounded midpoint.
      int mixRed = Math.round((1 - alpha) * underColor.getRed() + alpha * overColor.getRed());
      int mixGreen = Math.round((1 - alpha) * underColor.getGreen() + alpha * overColor.getGreen());
      int mixBlue = Math.round((1 - alpha) * underColor.getBlue() + alpha * overColor.getBlue());

      return new Color(mixRed, mixGreen, mixBlue);
   }
}
