package com.ralletor.bg.core.server.ui.general;

import java.text.AttributedCharacterIterator;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Wraps a DateFormat so formatting and settings go to the delegate, while parsing falls back to
 * the standard date styles of the default locale.
 */
public class BG_TDateFormatAdapter extends DateFormat {

  private static int[] FORMAT_STYLES = new int[] { DateFormat.SHORT, DateFormat.MEDIUM,
      DateFormat.LONG, DateFormat.FULL, DateFormat.DEFAULT };

  private DateFormat mDelegate;

  public BG_TDateFormatAdapter(DateFormat pDelegate) {
    super();

    mDelegate = pDelegate;
  }

  @Override
  public Calendar getCalendar() {
    return mDelegate.getCalendar();
  }

  @Override
  public NumberFormat getNumberFormat() {
    return mDelegate.getNumberFormat();
  }

  @Override
  public TimeZone getTimeZone() {
    return mDelegate.getTimeZone();
  }

  @Override
  public AttributedCharacterIterator formatToCharacterIterator(Object pObj) {
    return mDelegate.formatToCharacterIterator(pObj);
  }

  @Override
  public StringBuffer format(Date pDate, StringBuffer pToAppendTo, FieldPosition pFieldPosition) {
    return mDelegate.format(pDate, pToAppendTo, pFieldPosition);
  }

  /**
   * Left to the base implementation, which ends in parse(String, ParsePosition) below, so the
   * style fallback applies here too.
   */
  @Override
  public Object parseObject(String pSource) throws ParseException {
    return super.parseObject(pSource);
  }

  @Override
  public Object parseObject(String pSource, ParsePosition pParsePosition) {
    return super.parseObject(pSource, pParsePosition);
  }

  /**
   * The base method calls parse(String, ParsePosition), so text that no format accepts still
   * throws ParseException.
   */
  @Override
  public Date parse(String pSource) throws ParseException {
    return super.parse(pSource);
  }

  /**
   * <p>
   * Parses text from a string to produce a <code>Date</code>.
   * </p>
   * <p>
   * Each call to this method will attempt to parse the text using the delegate
   * {@link DateFormat}. If this fails, the method will attempt to parse the text from the same
   * start index by using all provided format styles. If this fails too, the method will return
   * <code>null</code>.
   * </p>
   */
  @Override
  public Date parse(String pText, ParsePosition pPosition) {
    // Remember the start so every fallback style parses the same text the delegate saw.
    int lTextStart = pPosition.getIndex();
    Date result = mDelegate.parse(pText, pPosition);

    if (result != null) {
      return result;
    }

    for (int lStyle : FORMAT_STYLES) {
      // Reset before each try, so a failed style cannot shift where the next one begins.
      pPosition.setIndex(lTextStart);
      // Date-only instances, so a trailing time part is left unparsed by these fallbacks.
      DateFormat lFormat = DateFormat.getDateInstance(lStyle);
      result = lFormat.parse(pText, pPosition);

      if (result != null) {
        break;
      }
    }

    return result;
  }

  @Override
  public void setCalendar(Calendar pCalendar) {
    mDelegate.setCalendar(pCalendar);
  }

  @Override
  public void setLenient(boolean pLenient) {
    mDelegate.setLenient(pLenient);
  }

  @Override
  public void setNumberFormat(NumberFormat pNumberFormat) {
    mDelegate.setNumberFormat(pNumberFormat);
  }

  @Override
  public void setTimeZone(TimeZone pZone) {
    mDelegate.setTimeZone(pZone);
  }

  @Override
  public boolean isLenient() {
    return mDelegate.isLenient();
  }
}
