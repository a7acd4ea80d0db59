package com.ralletor.bg.core.dgc.editor;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * The right-aligned label of the first column of the editor's rows (the row titles before the
 * values), with a fixed width so that the rows line up.
 */
class PS_TLabel1stColumn extends JLabel
{
   /**
    * The width is fixed to aFixedWidth; the height is the preferred height of a one-line label.
    * A width of zero or less keeps the default sizing.
    */
   public PS_TLabel1stColumn(int aFixedWidth)
   {
      JLabel label = new JLabel("A");
      this.setHorizontalAlignment(RIGHT);

      if (aFixedWidth > 0)
      {
         Dimension size = new Dimension(aFixedWidth, label.getPreferredSize().height);

         this.setMinimumSize(size);
         this.setPreferredSize(size);
         this.setMaximumSize(size);
      }
   }
}
