/*
 * Picks the colors for selections that lack focus and decides whether a component counts as
 * focused. The inactive selection colors come from UIManager keys that depend on the platform.
 * getFocusLostColor turns any color into a light gray, and isActive checks both the component's
 * own focus and the window-level focus state.
 */
package com.ralletor.bg.core.server.ui.general.focusrenderers;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class BG_TFocusColor {

  public static Color getInactiveSelectionForeground() {
    if (BG_TSystem.MAC_OS_X)
      return UIManager.getColor("Table.foreground");
    else
      return UIManager.getColor("Panel.foreground");
  }

  public static Color getInactiveSelectionBackground() {
    if (BG_TSystem.MAC_OS_X)
      return UIManager.getColor("TextComponent.selectionBackgroundInactive");
    else
      return UIManager.getColor("Panel.background");
  }

  /**
   * Returns null for null input; otherwise returns a gray capped at 230.
   */
  public static Color getFocusLostColor(Color aColor) {
    if (aColor == null)
      return null;

    int red = aColor.getRed();
    int green = aColor.getGreen();
    int blue = aColor.getBlue();
    int gray = 0;
    
    int lightenAmount = 50;
    
    // Each channel is lightened by 50, then clamped to 255 below.
    red += lightenAmount;
    green += lightenAmount;
    blue += lightenAmount;
    
    if (red > 255)
      red = 255;
    if (green > 255)
      green = 255;
    if (blue > 255)
      blue = 255;

    int minColor = Math.min( Math.min(red, green), blue );
    int maxColor = Math.max( Math.max(red, green), blue );
    // Gray is the midpoint of the brightest and darkest channel. For example, (0,100,200) becomes
    // (50,150,250), giving 50 + 200/2 = 150.
    gray = minColor + (maxColor - minColor) / 2;
    
    // A light color such as (200,220,240) lightens to (250,255,255), giving gray 252, which is
    // capped to 230.
    if (gray > 230)
      gray = 230;
    
    return new Color( gray, gray, gray );
  }
  
  public static boolean isActive(JComponent aComponent) {
    if (aComponent.hasFocus()) {
      return true;
    }
    else {
      // Without direct focus, the component counts as active only when its window is the active
      // window, a non-window component holds focus, and the component is the permanent focus
      // owner.
      KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      Window activeWindow = focusManager.getActiveWindow();
      
      if (activeWindow == null) {
        return false;
      }
      else if (SwingUtilities.getWindowAncestor(aComponent) != activeWindow) {
        return false;
      }
      else {
        Component focusOwner = focusManager.getFocusOwner();
        
        if ((focusOwner == null) || (focusOwner instanceof Window)) {
          return false;
        }
        else if (aComponent == focusManager.getPermanentFocusOwner()) {
          return true;
        }
        else {
          return false;
        }
      }
    }
  }
}
