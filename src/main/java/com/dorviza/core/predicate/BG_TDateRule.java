/*
 * Tests a date value against one of several operators: fixed dates, a duration counted from the
 * current time, or a calendar period around the current day. evaluate() turns the value into a
 * Date, reads the current time once as a Calendar and derives every boundary from a clone of it or
 * of the rule's dates, so all boundaries of one call share one instant and the default time zone.
 * canEvaluate() decides which fields each operator needs. The pack and human-readable methods
 * write the five fields in one fixed order and read them back in that order.
 */
package com.dorviza.core.predicate;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Matches dates, either against fixed dates (EXACTLY, BEFORE, AFTER, BETWEEN), against a duration
 * counted from now (WITHIN_LAST, WITHIN_NEXT, OLDER_THAN) or against a period around now (TODAY,
 * THIS_WEEK, ...). The day boundaries are those of the default time zone. ANY matches every value
 * and EMPTY a missing one. The value may be a Date, a Calendar or a number of milliseconds.
 */
public class BG_TDateRule extends BG_IRule
{
  /**
   * Stored by name in both stream forms, so renaming a constant makes rules already stored
   * unreadable, because valueOf then throws IllegalArgumentException.
   */
  public enum Operator
  {
    /**
     * Matches every value, even a missing one, although canEvaluate() reports false for it.
     */
    ANY,
    WITHIN_LAST,
    WITHIN_NEXT,
    OLDER_THAN,
    BEFORE_TODAY,
    AFTER_TODAY,
    EXACTLY,
    BEFORE,
    AFTER,
    BETWEEN,
    TODAY,
    YESTERDAY,
    SINCE_YESTERDAY,
    THIS_WEEK,
    THIS_MONTH,
    THIS_YEAR,
    /**
     * Matches only a missing value, and that includes any value of a type that toDate does not
     * understand.
     */
    EMPTY
  }

  /**
   * The unit of the duration of WITHIN_LAST, WITHIN_NEXT and OLDER_THAN. The editors index their
   * unit lists by ordinal, so the order must stay.
   */
  public enum Unit
  {
    HOUR,
    DAY,
    WEEK,
    MONTH,
    YEAR
  }

  private Operator mOperator;
  /**
   * Start date of EXACTLY, BEFORE, AFTER and BETWEEN; for the first three only its day counts, not
   * its time.
   */
  private Date mDate;
  private Date mEndDate;
  /**
   * Duration and unit serve only WITHIN_LAST, WITHIN_NEXT and OLDER_THAN; the other operators keep
   * 0 and DAY.
   */
  private int mDuration;
  private Unit mUnit;

  /**
   * The default rule, ANY, which sets no condition.
   */
  public BG_TDateRule()
  {
    this(Operator.ANY);
  }

  public BG_TDateRule(Operator operator)
  {
    this(operator, null, null, 0, Unit.DAY);
  }

  public BG_TDateRule(Operator operator, Date date)
  {
    this(operator, date, null, 0, Unit.DAY);
  }

  public BG_TDateRule(Operator operator, Date date, Date endDate)
  {
    this(operator, date, endDate, 0, Unit.DAY);
  }

  public BG_TDateRule(Operator operator, int duration, Unit unit)
  {
    this(operator, null, null, duration, unit);
  }

  private BG_TDateRule(Operator operator, Date date, Date endDate, int duration, Unit unit)
  {
    mOperator = operator;
    mDate = date;
    mEndDate = endDate;
    mDuration = duration;
    // A null unit falls back to DAY, so shift() and the pack methods can switch on mUnit or call
    // mUnit.name() without a null check.
    mUnit = unit != null ? unit : Unit.DAY;
  }

  public Operator getOperator()
  {
    return mOperator;
  }

  public Date getDate()
  {
    return mDate;
  }

  public Date getEndDate()
  {
    return mEndDate;
  }

  public int getDuration()
  {
    return mDuration;
  }

  public Unit getUnit()
  {
    return mUnit;
  }

  /**
   * ANY sets no condition and is not evaluated; the duration operators need a duration above 0 and
   * the fixed date operators their dates.
   */
  @Override
  public boolean canEvaluate()
  {
    switch (mOperator)
    {
      case ANY:
        return false;
      case WITHIN_LAST:
      case WITHIN_NEXT:
      case OLDER_THAN:
        // A duration of 0 or below counts as not yet entered.
        return mDuration > 0;
      case EXACTLY:
      case BEFORE:
      case AFTER:
        return mDate != null;
      case BETWEEN:
        return mDate != null && mEndDate != null;
      default:
        // EMPTY and the operators relative to today need nothing entered.
        return true;
    }
  }

  @Override
  public boolean evaluate(Object object)
  {
    // ANY is answered before the canEvaluate() check, which would otherwise throw for it.
    if (mOperator == Operator.ANY)
    {
      return true;
    }
    if (!canEvaluate())
    {
      throw new BG_TCannotEvaluateException();
    }
    Date value = toDate(object);
    if (mOperator == Operator.EMPTY)
    {
      return value == null;
    }
    // A missing value matches none of the operators below, not even OLDER_THAN or BEFORE.
    if (value == null)
    {
      return false;
    }
    long time = value.getTime();
    // One instant for every boundary of this call; the helpers clone it rather than change it.
    Calendar now = Calendar.getInstance();
    switch (mOperator)
    {
      case WITHIN_LAST:
        // Only a lower bound: for 2 DAY at 10:00 on the 15th, anything after 10:00 on the 13th
        // matches, later times included.
        return time > shift(now, -mDuration);
      case WITHIN_NEXT:
        // Only an upper bound, so past values match as well.
        return time < shift(now, mDuration);
      case OLDER_THAN:
        // Strictly before the same boundary that WITHIN_LAST uses, so a value exactly on it
        // matches neither operator.
        return time < shift(now, -mDuration);
      case BEFORE_TODAY:
        return time < startOfDay(now, 0);
      case AFTER_TODAY:
        return time > endOfDay(now, 0);
      case EXACTLY:
        // The whole local day of mDate, from 00:00:00.000 to 23:59:59.999, whatever the time of
        // day stored in mDate.
        return time >= startOfDay(at(mDate), 0) && time <= endOfDay(at(mDate), 0);
      case BEFORE:
        return time < startOfDay(at(mDate), 0);
      case AFTER:
        return time > endOfDay(at(mDate), 0);
      // For a start of 12:00:00.750 and an end of 13:00:00.200, the range runs from 12:00:00.000
      // to 13:00:00.999.
      case BETWEEN:
        // The start counts from its whole second, the end up to the end of its second.
        return time >= mDate.getTime() / 1000 * 1000 && time <= mEndDate.getTime() / 1000 * 1000 + 999;
      case TODAY:
        return time >= startOfDay(now, 0) && time <= endOfDay(now, 0);
      case YESTERDAY:
        return time >= startOfDay(now, -1) && time <= endOfDay(now, -1);
      case SINCE_YESTERDAY:
        // From the start of yesterday to the end of today, two whole days.
        return time >= startOfDay(now, -1) && time <= endOfDay(now, 0);
      case THIS_WEEK:
      {
        // A clone, so that now stays unchanged as the reference for the after() check below.
        Calendar first = (Calendar) now.clone();
        first.set(Calendar.DAY_OF_WEEK, first.getFirstDayOfWeek());
        // When setting the day of the week moved the date past now, going back seven days keeps
        // the range on the week that contains now. With Monday as first day and now a Wednesday,
        // the range runs from Monday 00:00:00.000 to Sunday 23:59:59.999.
        if (first.after(now))
        {
          first.add(Calendar.DAY_OF_MONTH, -7);
        }
        return time >= startOfDay(first, 0) && time <= endOfDay(first, 6);
      }
      case THIS_MONTH:
        // Same year and same month of the default calendar.
        return inSamePeriod(now, time, Calendar.MONTH);
      case THIS_YEAR:
        return inSamePeriod(now, time, Calendar.YEAR);
      default:
        return false;
    }
  }

  /**
   * Only Date, Calendar and Number are understood, a Number as milliseconds since the epoch;
   * anything else, null included, counts as missing.
   */
  private static Date toDate(Object object)
  {
    if (object instanceof Date)
    {
      return (Date) object;
    }
    if (object instanceof Calendar)
    {
      return ((Calendar) object).getTime();
    }
    if (object instanceof Number)
    {
      return new Date(((Number) object).longValue());
    }
    return null;
  }

  /**
   * A Calendar in the default time zone, so the day boundaries of fixed dates follow the same zone
   * as those of now.
   */
  private static Calendar at(Date date)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return calendar;
  }

  /**
   * Now moved by the given number of duration units.
   */
  private long shift(Calendar now, int amount)
  {
    Calendar calendar = (Calendar) now.clone();
    switch (mUnit)
    {
      case HOUR:
        calendar.add(Calendar.HOUR, amount);
        break;
      case DAY:
        calendar.add(Calendar.DAY_OF_MONTH, amount);
        break;
      case WEEK:
        // A week is counted as seven calendar days.
        calendar.add(Calendar.DAY_OF_MONTH, 7 * amount);
        break;
      case MONTH:
        // Calendar.add keeps the day within the month, so one month back from 31 March gives the
        // last day of February.
        calendar.add(Calendar.MONTH, amount);
        break;
      case YEAR:
        calendar.add(Calendar.YEAR, amount);
        break;
    }
    return calendar.getTimeInMillis();
  }

  /**
   * Clones day, so the calendar passed in stays unchanged and can serve the next boundary; offset
   * counts whole days, -1 for yesterday.
   */
  private static long startOfDay(Calendar day, int offset)
  {
    Calendar calendar = (Calendar) day.clone();
    calendar.add(Calendar.DAY_OF_MONTH, offset);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  /**
   * Ends on the last millisecond of the day, so tests against it use <= and the whole day up to
   * 23:59:59.999 counts.
   */
  private static long endOfDay(Calendar day, int offset)
  {
    Calendar calendar = (Calendar) day.clone();
    calendar.add(Calendar.DAY_OF_MONTH, offset);
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    calendar.set(Calendar.MILLISECOND, 999);
    return calendar.getTimeInMillis();
  }

  /**
   * Clones now to keep its time zone and calendar system, then compares the year first, so
   * THIS_MONTH does not match the same month of another year.
   */
  private static boolean inSamePeriod(Calendar now, long time, int field)
  {
    Calendar calendar = (Calendar) now.clone();
    calendar.setTimeInMillis(time);
    if (calendar.get(Calendar.YEAR) != now.get(Calendar.YEAR))
    {
      return false;
    }
    return field == Calendar.YEAR || calendar.get(field) == now.get(field);
  }

  /**
   * Names rather than ordinals are written for both enums, so reordering their constants keeps
   * stored rules readable.
   */
  @Override
  public void BG_Pack(BG_IOutputStream outputStream) throws IOException
  {
    // Operator, start date, end date, duration and unit, in the order BG_UnPack reads them.
    outputStream.WriteObject(mOperator.name());
    outputStream.WriteObject(mDate);
    outputStream.WriteObject(mEndDate);
    outputStream.WriteObject(Integer.valueOf(mDuration));
    outputStream.WriteObject(mUnit.name());
  }

  @Override
  public void BG_UnPack(BG_IInputStream inputStream) throws IOException
  {
    mOperator = Operator.valueOf((String) inputStream.ReadObject());
    mDate = (Date) inputStream.ReadObject();
    mEndDate = (Date) inputStream.ReadObject();
    // Read as any Number and then narrowed to int.
    mDuration = ((Number) inputStream.ReadObject()).intValue();
    mUnit = Unit.valueOf((String) inputStream.ReadObject());
  }

  @Override
  public void BG_WriteTo(PrintWriter printWriter) throws IOException
  {
    // Writes the same five fields in the same order as BG_Pack, which is the order BG_ReadFrom
    // reads.
    BG_THumanReadableOutputStream stream = new BG_THumanReadableOutputStream(printWriter);
    stream.WriteObject(mOperator.name(), false);
    stream.WriteObject(mDate, false);
    stream.WriteObject(mEndDate, false);
    stream.WriteObject(Integer.valueOf(mDuration), false);
    stream.WriteObject(mUnit.name(), false);
  }

  @Override
  public void BG_ReadFrom(StreamTokenizer streamTokenizer) throws IOException, BG_EHRSyntaxError
  {
    BG_THumanReadableInputStream stream = new BG_THumanReadableInputStream(streamTokenizer);
    mOperator = Operator.valueOf((String) stream.ReadObject());
    mDate = (Date) stream.ReadObject();
    mEndDate = (Date) stream.ReadObject();
    mDuration = ((Number) stream.ReadObject()).intValue();
    mUnit = Unit.valueOf((String) stream.ReadObject());
  }

  @Override
  public String toString()
  {
    // Dates appear in the default locale's date-time format, and a date not yet entered shows as
    // "?".
    DateFormat format = DateFormat.getDateTimeInstance();
    switch (mOperator)
    {
      case WITHIN_LAST:
      case WITHIN_NEXT:
      case OLDER_THAN:
        return mOperator + " " + mDuration + " " + mUnit;
      case EXACTLY:
      case BEFORE:
      case AFTER:
        return mOperator + " " + (mDate != null ? format.format(mDate) : "?");
      case BETWEEN:
        return mOperator + " " + (mDate != null ? format.format(mDate) : "?") + " AND "
            + (mEndDate != null ? format.format(mEndDate) : "?");
      default:
        // Operators without dates or duration show only their name.
        return mOperator.name();
    }
  }
}
