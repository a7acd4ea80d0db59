package com.ralletor.bg.core.server.ui.general;

import java.text.DateFormat;

/**
 * Creates a new date format instance on each call, since <code>DateFormat</code> is not thread
 * safe.
 */
public class BG_TDateFormats {

  /**
   * Table and panel use the same short date and time style; the tool tip uses the long one.
   */
  public static DateFormat getTableInstance() {
    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
  }

  public static DateFormat getPanelInstance() {
    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
  }

  public static DateFormat getToolTipInstance() {
    return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
  }

  private BG_TDateFormats() {
    super();
  }
}
