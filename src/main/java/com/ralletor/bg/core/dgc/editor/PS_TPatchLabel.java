/*
 * Makes a centered label with a fixed width from the caller and the preferred height of a sample
 * two-character label.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Dimension;

import javax.swing.JLabel;

class PS_TPatchLabel extends JLabel
{
   public PS_TPatchLabel(int aFixedWidth)
   {
      JLabel label = new JLabel("AA");
      this.setHorizontalAlignment(CENTER);

      Dimension size = new Dimension(aFixedWidth, label.getPreferredSize().height);

      // Equal minimum, preferred and maximum sizes stop layouts from resizing it.
      this.setMinimumSize(size);
      this.setPreferredSize(size);
      this.setMaximumSize(size);
   }
}
