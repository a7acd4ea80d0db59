/*
 * Builds tinted copies of an icon for segmented and segmented-textured buttons in active,
 * inactive, selected and inactive-selected states. Most variants call createStamp to turn the
 * icon's shape into a solid or gradient silhouette, then draw one or two such stamps into a fresh
 * image of the same size. Which BG_TSystem flags are set decides the colour and whether a
 * one-pixel offset shadow or highlight is added. Some variants return the input icon itself or
 * hand off to another variant.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Creates Icons that are mostly needed by Buttons.
 * 
 */
public class BG_TButtonIconFactory
{
  
  /**
   * Older flags get a half-transparent white stamp drawn one pixel lower, with a dark stamp over
   * it fading from alpha 228 at the top to 120 at the bottom, leaving a light edge below the
   * shape. The newer listed flags get one black stamp at alpha 0x87, and all others one at alpha
   * 144. An icon with zero width or height makes the BufferedImage constructor throw
   * IllegalArgumentException.
   */
  public static Icon createSegmentedTexturedIcon(Icon icon) {
    BufferedImage i = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D g = i.createGraphics();

    if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
      g.drawImage(createStamp(icon, new Color(255, 255, 255, 128)), 0, 1, null);
      g.drawImage(createStamp(icon, new GradientPaint(0, 0, new Color(0, 0, 0, 228), 0, icon.getIconHeight(), new Color(0, 0, 0, 120))), 0, 0, null);
    }
    else if (BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) {
      g.drawImage(createStamp(icon, new Color(0x00, 0x00, 0x00, 0x87)), 0, 0, null);
    }
    else {
      g.drawImage(createStamp(icon, new Color(0, 0, 0, 144)), 0, 0, null);
    }
    
    g.dispose();

    return new ImageIcon(i);
  }

  
  public static Icon createSegmentedTexturedInactiveIcon(Icon icon) {
    // On every listed system the inactive icon is built the same way as the active one; otherwise
    // a fainter black stamp at alpha 68 is used.
    if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS || BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) {
      return createSegmentedTexturedIcon(icon);  
    }

    
    BufferedImage i = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D g = i.createGraphics();
    
    g.drawImage(createStamp(icon, new Color(0, 0, 0, 68)), 0, 0, null);

    g.dispose();

    return new ImageIcon(i);
  }
  

  public static Icon createSegmentedTexturedSelectedIcon(Icon icon) {
    BufferedImage i = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D g = i.createGraphics();

    // Older flags get a faint dark stamp one pixel lower as a shadow, with an opaque white stamp
    // on top. The newer listed flags get the white stamp only. All others get the same black
    // alpha-144 stamp as the unselected textured icon.
    if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
      g.drawImage(createStamp(icon, new Color(0, 0, 0, 50)), 0, 1, null);
      g.drawImage(createStamp(icon, new Color(255, 255, 255)), 0, 0, null);
    }
    else if (BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) {
      g.drawImage(createStamp(icon, new Color(255, 255, 255)), 0, 0, null);
    }
    else {
      g.drawImage(createStamp(icon, new Color(0, 0, 0, 144)), 0, 0, null);
    }
    g.dispose();

    return new ImageIcon(i);
  }  
  

  public static Icon createSegmentedTexturedInactiveSelectedIcon(Icon icon) {
    // Older flags reuse the selected icon; the newer listed flags use black at alpha 100 and all
    // others black at alpha 64.
    if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
      return createSegmentedTexturedSelectedIcon(icon);
    }
    // else
    if (BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) {
      BufferedImage i = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
      Graphics2D g = i.createGraphics();

      g.drawImage(createStamp(icon, new Color(0, 0, 0, 100)), 0, 0, null);

      g.dispose();

      return new ImageIcon(i);
    }
    
    // else
    BufferedImage i = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D g = i.createGraphics();
    
    g.drawImage(createStamp(icon, new Color(0, 0, 0, 64)), 0, 0, null);

    g.dispose();

    return new ImageIcon(i);
  }
  

  /**
   * Plain segmented buttons show the icon as given.
   */
  public static Icon createSegmentedIcon(Icon icon) {
    return icon;
  }
  

  public static Icon createSegmentedSelectedIcon(Icon icon) {
    // Older flags keep the icon as given; all others turn its shape opaque white.
    if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
      return icon;
    }
    // else

    BufferedImage i = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D g = i.createGraphics();

    g.drawImage(createStamp(icon, new Color(255, 255, 255)), 0, 0, null);

    g.dispose();

    return new ImageIcon(i);
  }
  

  /**
   * Same as the unselected segmented icon, so the input icon itself is returned.
   */
  public static Icon createSegmentedInactiveSelectedIcon(Icon icon) {
    return createSegmentedIcon(icon);
  }
  
  
  /** Draws the icon's shape with the specified color into a copy of the icon.
   * 
   */
  private static BufferedImage createStamp(Icon icon, Paint color) {
    // Fills the whole image with the paint, then paints the icon with DstIn, which keeps each
    // filled pixel scaled by the icon's alpha at that point. Example: with paint alpha 144, an
    // opaque icon pixel stays at 144, a transparent one becomes 0, and one with alpha 128 ends
    // near 72. The icon is painted with a null component.
    BufferedImage i = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D g = i.createGraphics();
    
    g.setPaint(color);
    g.fillRect(0, 0, i.getWidth(), i.getHeight());
    g.setComposite(AlphaComposite.DstIn);
    icon.paintIcon(null, g, 0, 0);

    g.dispose();

    return i;
  }

}
