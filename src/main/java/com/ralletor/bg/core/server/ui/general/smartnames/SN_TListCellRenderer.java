package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.ui.general.BG_TAttributedListCellRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * List cell renderer for values that are texts with smart names: the smart names are shown by
 * their GUI strings in the template colour (see SN_TAttributedStringProvider). Icons and labels
 * as values are shown as such.
 */
public class SN_TListCellRenderer extends BG_TAttributedListCellRenderer
{
  private SN_TAttributedStringProvider iAttributedStringProvider;
  /**
   * While a conversion is running, setText goes straight to the plain label text, so the
   * conversion is never re-entered.
   */
  private boolean iUpdatingText = false;

  public SN_TListCellRenderer(SN_TModel aModel)
  {
    iAttributedStringProvider = new SN_TAttributedStringProvider(aModel);
  }

  public void setModel(SN_TModel aModel)
  {
    iAttributedStringProvider.setModel(aModel);
  }

  public void setTemplateForeground(Color aTemplateColor)
  {
    iAttributedStringProvider.setTemplateForeground(aTemplateColor);
  }

  public void setBrokenTemplateForeground(Color aTemplateColor)
  {
    iAttributedStringProvider.setBrokenTemplateForeground(aTemplateColor);
  }

  @Override
  public void setText(String aText)
  {
    if (!iUpdatingText && iAttributedStringProvider != null && aText != null)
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
      if (!iUpdatingText)
      {
        putClientProperty("attributedText", null);
      }
      super.setText(aText);
    }
  }

  @Override
  public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aIndex, boolean aSelected, boolean aHasFocus)
  {
    super.getListCellRendererComponent(aList, aValue, aIndex, aSelected, aHasFocus);
    // Selected rows show template text in the selection foreground; other rows pass null.
    iAttributedStringProvider.setTemplateForeground(aSelected ? getForeground() : null);

    if (aValue instanceof Icon)
    {
      setIcon((Icon) aValue);
      setText("");
    }
    else if (aValue instanceof JLabel)
    {
      setIcon(((JLabel) aValue).getIcon());
      setText(((JLabel) aValue).getText());
    }
    else
    {
      setIcon(null);
      setText(aValue == null ? "" : aValue.toString());
    }
    return this;
  }
}
