/*
 * Paints a thin horizontal rule: a dark row whose opacity rises from both edges toward the center,
 * above a white row. The size methods keep the superclass width but fix the height to those two
 * rows plus the vertical insets.
 */
package com.ralletor.bg.pack.ui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;

public class HorizontalSeparator extends JComponent {
  private int getPreferredHeight() {
    Insets insets = getInsets();
    return 2 + insets.top + insets.bottom;
  }
  
  public Dimension getPreferredSize() {
    return new Dimension (super.getPreferredSize().width, getPreferredHeight());
  }
  public Dimension getMinimumSize() {
    return new Dimension (super.getMinimumSize().width, getPreferredHeight());
  }
  public Dimension getMaximumSize() {
    return new Dimension (super.getMaximumSize().width, getPreferredHeight());
  }
  
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    Insets insets = getInsets();
    int width = getWidth() - insets.left - insets.right;
    int half = width/2;
    int y = insets.top;
    
    for (int i = 0; i != half; ++i) {
      final int left = i + insets.left,
        right = insets.right + 1;
      
      // Alpha rises linearly from 0.27 at the edge toward 0.5 near the center; with width 10, half
      // is 5, and i = 4 gives about 0.45.
      g.setColor(new Color(0f, 0f, 0f, .27f + (.50f - .27f)*i/half));
      
      g.drawLine(left, y, left, y);
      g.drawLine(width - i - right, y, width - i - right, y);
    }
    
    // An odd width leaves one center pixel that the mirrored pairs do not cover, so it is drawn at
    // the full 0.5 alpha.
    if (width % 2 == 1) {
      g.setColor(new Color(0f, 0f, 0f, .5f));
      final int middle = insets.left + half;
      g.drawLine(middle, y, middle, y);
    }
    
    g.setColor(Color.WHITE);
    g.drawLine(insets.left, y + 1, insets.left + width, y + 1);
  }
}
