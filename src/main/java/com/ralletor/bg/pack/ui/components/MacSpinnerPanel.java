/*
 * Label animation that loads twelve spinner frames from resources next to the class and starts
 * playing them as soon as it is built.
 */
package com.ralletor.bg.pack.ui.components;

import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.ImageIcon;

// Animation of a spinning circle

public class MacSpinnerPanel extends AnimationLabel {
  public MacSpinnerPanel() {
    addFrames();
    start();
  }
  
  private void addFrames() {
    double time = 1/24.; // 24 fps
    
    for (int i = 0; i != 12; ++i) {
      // Frames are looked up by index, from spinner0.png through spinner11.png.
      String fname = "spinner" + Integer.toString(i) + ".png";
      Image img = Toolkit.getDefaultToolkit().getImage(getClass().getResource(fname));
      
      addFrame(new ImageIcon(img), time);
    }
  }
}
