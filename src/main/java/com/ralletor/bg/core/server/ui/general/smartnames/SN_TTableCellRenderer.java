/*
 * Renders a table cell's text as attributed text built by SN_TAttributedStringProvider from an
 * SN_TModel, with template colours the caller can set. getTableCellRendererComponent lets the
 * superclass prepare the cell with tooltip creation turned off, then sets the icon and text from
 * the value, and builds the tooltip last, from the final text.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.ui.general.BG_TAttributedTableCellRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;

public class SN_TTableCellRenderer extends BG_TAttributedTableCellRenderer
{
  private SN_TAttributedStringProvider iAttributedStringProvider;
  private boolean iUpdatingText = false;

  public SN_TTableCellRenderer(SN_TModel aModel)
  {
    iAttributedStringProvider = new SN_TAttributedStringProvider(aModel);
  }

  public void setModel(SN_TModel aModel)
  {
    SetModel(aModel);
  }

  public void setTemplateForeground(Color aTemplateColor)
  {
    iAttributedStringProvider.setTemplateForeground(aTemplateColor);
  }

  public void setBrokenTemplateForeground(Color aTemplateColor)
  {
    iAttributedStringProvider.setBrokenTemplateForeground(aTemplateColor);
  }

  public void setText(String aText)
  {
    // The flag keeps a setText that re-enters during setAttributedText from recursing; that inner
    // call, like any call made while the provider field is still null, sets plain text.
    if (!iUpdatingText && iAttributedStringProvider != null)
    {
      iUpdatingText = true;
      try
      {
        setAttributedText(iAttributedStringProvider.getAttributedString(aText));
      }
      finally
      {
        iUpdatingText = false;
      }
    }
    else
    {
      super.setText(aText);
    }
  }

  @Deprecated
  public void SetModel(SN_TModel aModel)
  {
    iAttributedStringProvider.setModel(aModel);
  }
  
  /**
   * {@inheritDoc}
   */
  public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aSelected, boolean aHasFocus, int aRow, int aColumn)
  {
    boolean createDefaultToolTipText = isAutoCreateDefaultToolTipText();
    
    // Tooltip creation is off while the superclass works, so no tooltip is built from its
    // intermediate text; finally restores the flag even if the call throws.
    setAutoCreateDefaultToolTipText(false);
    try
    {
      super.getTableCellRendererComponent(aTable, aValue, aSelected, aHasFocus, aRow, aColumn);
    }
    finally
    {
      setAutoCreateDefaultToolTipText(createDefaultToolTipText);
    }
    // Selected cells pass the selection foreground as the template colour; unselected cells pass
    // null and leave the colour choice to the provider.
    setTemplateForeground(aSelected ? getForeground() : null);
    
    // An Icon shows only the icon, a JLabel lends its icon and text, and any other value shows its
    // toString, with null shown as empty.
    if(aValue instanceof Icon)
    {
      setIcon((Icon)aValue);
      setText("");
    }
    else if(aValue instanceof JLabel)
    {
      setIcon(((JLabel)aValue).getIcon());
      setText(((JLabel)aValue).getText());
    }
    else
    {
      setIcon(null);
      setText(aValue == null ? "" : aValue.toString());
    }
    
    if (isAutoCreateDefaultToolTipText())
    {
      setToolTipText(createDefaultToolTipText(aTable, aValue, aSelected, aHasFocus, aRow, aColumn));
    }
    return this;
  }
}
