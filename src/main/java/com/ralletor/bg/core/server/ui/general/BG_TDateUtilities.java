package com.ralletor.bg.core.server.ui.general;

import jakarta.xml.bind.DatatypeConverter;

import java.util.Calendar;
import java.util.Date;

/**
 * Converts dates to and from XML-like date and time strings (in sortable form).
 */
public class BG_TDateUtilities {

  /**
   * Expects the XML Schema dateTime form; other text makes DatatypeConverter throw
   * IllegalArgumentException.
   */
  public static Date parse(String pDateTimeString) {
    Calendar lCalendar = DatatypeConverter.parseDateTime(pDateTimeString);

    return lCalendar.getTime();
  }

  public static String format(Date pDate) {
    Calendar lCalendar = Calendar.getInstance();
    lCalendar.setTime(pDate);

    // Printed with the offset of the default time zone.
    return DatatypeConverter.printDateTime(lCalendar);
  }

  private BG_TDateUtilities() {
    super();
  }

}
