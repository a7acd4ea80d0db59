/*
 * Renders combo-box entries with selection colours and a one-pixel empty border. Empty or
 * non-string values are shown as a translated "none" placeholder in angle brackets, and the
 * selected row's text becomes the list's tooltip.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class FRPGen_TToolTipRenderer extends BasicComboBoxRenderer {
  /**
   * Built by the first constructor that runs and shared by all instances afterwards.
   */
  private static String sNoneKey = null;
  public FRPGen_TToolTipRenderer() {
    if (null == sNoneKey)
      sNoneKey = "<" + Loc.translate("applications.none") + ">";
    setOpaque(true);
    setBorder(new EmptyBorder(1, 1, 1, 1));
  }
    
  public Component getListCellRendererComponent(JList list, 
      Object value,int index, boolean isSelected, 
      boolean cellHasFocus) {
    if (isSelected) {
      setBackground(list.getSelectionBackground());
      setForeground(list.getSelectionForeground());
      // Index -1 is the combo's closed display area, so only rows in the open list set the
      // tooltip.
      if (-1 < index) {
        list.setToolTipText((String)value);
      }
    } else {
      setBackground(list.getBackground());
      setForeground(list.getForeground());
    }

    setFont(list.getFont());
    if (value instanceof String) {
      if (((String)value).equals(""))
        setText(sNoneKey);
      else 
        setText((String)value);
    } else {
      setText(sNoneKey);
    }
    return this;
  }
}
