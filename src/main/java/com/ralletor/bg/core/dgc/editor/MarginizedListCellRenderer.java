/*
 * Renders list cells like the default list renderer, but adds a 2-pixel left gap inside whatever
 * border the default renderer chose for the cell.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class MarginizedListCellRenderer extends DefaultListCellRenderer {

   public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

      // The superclass call has just set the focus or no-focus border for this cell, so wrapping
      // getBorder() keeps that border and adds the gap; because the border is reset on every call,
      // the gap does not pile up as the renderer is reused.
      setBorder(new CompoundBorder(getBorder(), new EmptyBorder(0, 2, 0, 0)));

      return this;
   }
}
