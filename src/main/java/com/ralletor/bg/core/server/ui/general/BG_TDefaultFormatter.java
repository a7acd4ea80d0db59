package com.ralletor.bg.core.server.ui.general;

import java.text.Format;

/**
 * Default formatter. It uses the given {@link Format} if there is one, and
 * <code>Object.toString()</code> otherwise to map an object to its string representation.
 */
public class BG_TDefaultFormatter implements BG_IFormatter<Object> {

  private Format mFormat;

  public BG_TDefaultFormatter() {
    this(null);
  }

  public BG_TDefaultFormatter(Format pFormat) {
    super();

    mFormat = pFormat;
  }

  /**
   * Without a format, pItem must not be null; with one, the Format decides which objects it
   * accepts.
   */
  public String getString(Object pItem) {
    if (mFormat != null) {
      return mFormat.format(pItem);
    }

    return pItem.toString();
  }

}
