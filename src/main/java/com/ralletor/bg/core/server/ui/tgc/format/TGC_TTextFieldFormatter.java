package com.ralletor.bg.core.server.ui.tgc.format;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

public class TGC_TTextFieldFormatter implements BG_IFormatter<Object>
{

  /**
   * Constructor.
   */
  public TGC_TTextFieldFormatter()
  {
    super();
  }

  /**
   * Return the String to display according to the Object stored in this ElementFormatter.
   *
   * @return a <code>String</code>.
   */
  public String getString(final Object element)
  {
    // A null element throws NullPointerException.
    return element.toString();
  }

}
