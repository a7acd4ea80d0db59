/*
 * Renders table cells aligned to the trailing edge, with a 3-pixel gap on the right, on top of the
 * default table renderer's text and colours.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class MarginizedTableCellRenderer extends DefaultTableCellRenderer {

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      // Replaces the border the superclass set from the focus state, so every cell, focused or
      // not, gets only the 3-pixel right gap that keeps trailing text off the cell edge.
      setBorder(new EmptyBorder(0, 0, 0, 3));
      setHorizontalAlignment(SwingConstants.TRAILING);

      return this;
   }
}
