package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;

/** This class' purpose is to press a button if the user is clicking on another component.
 * 
 */
public class BG_TButtonClicker {
  
  /** Mouse presses on the delegate component arm and press the model of the original button,
   * simulating a click on that button.
   */
  public static void installClicker(AbstractButton originalButton, Component delegate) {
    // Each call adds another handler; nothing prevents duplicates for the same pair.
    delegate.addMouseListener(new MouseHandler(originalButton));
  }
  
  public static void uninstallClicker(AbstractButton originalButton, Component delegate) {
    MouseListener listener = null;
    
    for (MouseListener lis : delegate.getMouseListeners()) {
      // Matched by identity with the button, and only the first match is removed. With no match,
      // null is passed, which AWT ignores.
      if ((lis instanceof MouseHandler) && (((MouseHandler)lis).mDelegate == originalButton)) {
        listener = lis;
        break;
      }
    }
    
    delegate.removeMouseListener(listener);
  }
  
  
  private static class MouseHandler extends MouseAdapter {
    private AbstractButton mDelegate;
    
    
    public MouseHandler(AbstractButton delegate) {
      mDelegate = delegate;
    }
    
    
    public void mousePressed(MouseEvent e) {
      mDelegate.requestFocusInWindow();
      mDelegate.getModel().setArmed(true);
      mDelegate.getModel().setPressed(true);
    }
    

    public void mouseExited(MouseEvent e) {
      mDelegate.getModel().setArmed(false);
    }

    public void mouseEntered(MouseEvent e) {
      mDelegate.getModel().setArmed(true);
    }
    

    public void mouseReleased(MouseEvent e) {
      // With the default button model, releasing while still armed fires the action. So pressed
      // must be cleared before armed. Leaving the delegate first disarms the button, so the
      // release fires nothing.
      mDelegate.getModel().setPressed(false);
      mDelegate.getModel().setArmed(false);
    }    
  }
}
