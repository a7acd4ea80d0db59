package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.ui.general.BG_TAttributedLabel;

import java.awt.Color;

/**
 * A label that shows a text with smart names: every smart name ("[name]" or "<<name/>>" in the
 * text given to setText) is shown by its GUI string in the template colour, an unknown one as
 * it is, in the broken template colour if one is set. Without a model the text is shown as it
 * is. getText returns the text as shown.
 */
public class SN_TLabel extends BG_TAttributedLabel
{
  private SN_TAttributedStringProvider iAttributedStringProvider;
  /**
   * While a conversion is running, setText goes straight to the plain label text, so the
   * conversion is never re-entered.
   */
  private boolean iUpdatingText = false;
  /**
   * The text as given, with the smart names unresolved.
   */
  private String iModelText;

  public SN_TLabel()
  {
    this(null);
  }

  public SN_TLabel(SN_TModel aModel)
  {
    super();
    iAttributedStringProvider = new SN_TAttributedStringProvider(aModel);
    if (iModelText != null)
    {
      setText(iModelText);
    }
  }

  /**
   * Sets the model used to resolve the smart names and shows the text anew with it.
   */
  public void setModel(SN_TModel aModel)
  {
    iAttributedStringProvider.setModel(aModel);
    setText(iModelText);
  }

  @Deprecated
  public void SetModel(SN_TModel aModel)
  {
    setModel(aModel);
  }

  /**
   * @param aTemplateColor the colour of resolved smart names; null for the default
   */
  public void setTemplateForeground(Color aTemplateColor)
  {
    iAttributedStringProvider.setTemplateForeground(aTemplateColor);
    setText(iModelText);
  }

  /**
   * @param aTemplateColor the colour of unknown smart names; null shows them in the label colour
   */
  public void setBrokenTemplateForeground(Color aTemplateColor)
  {
    iAttributedStringProvider.setBrokenTemplateForeground(aTemplateColor);
    setText(iModelText);
  }

  /**
   * @return the text as last given to setText, with its smart names
   */
  public String getModelText()
  {
    return iModelText;
  }

  @Override
  public void setText(String aText)
  {
    if (!iUpdatingText && iAttributedStringProvider != null)
    {
      iUpdatingText = true;
      try
      {
        iModelText = aText;
        if (aText == null)
        {
          putClientProperty("attributedText", null);
          super.setText(null);
        }
        else
        {
          setAttributedText(iAttributedStringProvider.getAttributedString(aText));
        }
      }
      finally
      {
        iUpdatingText = false;
      }
    }
    else
    {
      // during construction, before the provider exists, the text is kept for the constructor
      if (iAttributedStringProvider == null)
      {
        iModelText = aText;
      }
      super.setText(aText);
    }
  }
}
