package com.ralletor.bg.pack.ui.components;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A label that shows a cycle of icons (e.g. a spinner), each for its time in seconds; it
 * animates only while it is visible.
 */
public class AnimationLabel extends JLabel {
  private final Animator animator = new Animator();

  public void addFrame(final Icon icon, double seconds) {
    animator.addFrame(new Runnable() {
      public void run() {
        setIcon(icon);
        repaint();
      }
    }, seconds);
  }

  public void start() {
    animator.start();
  }

  public void setVisible(boolean visible) {
    super.setVisible(visible);
    animator.animate(visible);
  }
}
