package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_MeasuredDataElement;

import java.awt.Component;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a measurement source of the list by its file name and type; the full path is the tool tip.
 */
class PS_DataListCellRenderer extends DefaultListCellRenderer {

   private static final long serialVersionUID = 1L;

   public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

      if (value instanceof PSC_MeasuredDataElement) {
         PSC_MeasuredDataElement element = (PSC_MeasuredDataElement) value;
         String fileName = element.getFileName();
         setText((fileName == null ? "" : new File(fileName).getName()) + " (" + element.getFileTypeName() + ")");
         setToolTipText(fileName);
      }
      return this;
   }
}
