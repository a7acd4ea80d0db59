/*
 * Acts as an invisible overlay whose hit area is the union of its registered hit testers, so a
 * point counts as inside only when some tester claims it.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class BG_TGlassPane extends JComponent {
   private static final long serialVersionUID = 1L;

   private ArrayList<BG_IHitTester> hitTesters;

   public BG_TGlassPane() {
      super();

      hitTesters = new ArrayList<BG_IHitTester>();
   }

   public void addHitTester(BG_IHitTester hitTester) {
      hitTesters.add(hitTester);
   }

   public boolean contains(int x, int y) {
      return contains(new Point(x, y));
   }

   public boolean contains(Point location) {
      // Converts the caller's Point to screen coordinates in place, so testers receive screen
      // positions and the caller's Point is changed.
      SwingUtilities.convertPointToScreen(location, this);

      for (BG_IHitTester hitTester : hitTesters) {
         if (hitTester.contains(location)) {
            return true;
         }
      }

      return false;
   }

   public void paint(Graphics g) {

   }

}
