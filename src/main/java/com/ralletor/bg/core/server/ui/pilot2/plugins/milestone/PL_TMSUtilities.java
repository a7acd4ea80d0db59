package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JTextPane;

/**
 * Helpers of the milestone views: the time window of the beam and its header, and the print of a
 * job's milestones.
 * <p>
 * A window is an Object[4]: [0] the interval as a Short (0 month, 1 day, 2 hour), [1] today,
 * [2] minimum, [3] maximum, as PL_TMSAlignedBeamModel and PL_TMSBeamHeaderRenderer read it.
 */
public class PL_TMSUtilities
{
  public static final short sIntervalMonth = 0;
  public static final short sIntervalDay   = 1;
  public static final short sIntervalHour  = 2;

  private static final String[] sDayKeys = { "sunday", "monday", "tuesday", "wednesday", "thursday",
                                             "friday", "saturday" };

  private PL_TMSUtilities()
  {
  }

  //-- Interval begins ------------------------------------------------------------------------------

  /**
   * Begin of the interval that holds pDate: the first of the month, midnight or the full hour.
   */
  public static long calculateBegin(short pInterval, Date pDate)
  {
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(pDate);
    calendar.set(Calendar.MILLISECOND, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MINUTE, 0);
    switch (pInterval)
    {
      case sIntervalMonth:
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        break;
      case sIntervalDay:
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        break;
      default:
        break;
    }
    return calendar.getTimeInMillis();
  }

  /**
   * Begin of the interval after the one that holds pDate.
   */
  public static long calculateNextBegin(short pInterval, Date pDate)
  {
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(calculateBegin(pInterval, pDate));
    calendar.add(unitOf(pInterval), 1);
    return calendar.getTimeInMillis();
  }

  private static int unitOf(short pInterval)
  {
    switch (pInterval)
    {
      case sIntervalMonth:
        return Calendar.MONTH;
      case sIntervalHour:
        return Calendar.HOUR_OF_DAY;
      default:
        return Calendar.DATE;
    }
  }

  //-- Windows --------------------------------------------------------------------------------------

  /**
   * A window of pDays around the interval that holds pDate: one day shown by the hour, longer
   * windows by the day.
   */
  public static Object[] calculateValues(Date pDate, int pDays)
  {
    short interval = intervalFor(pDays);
    return window(interval, calculateBegin(interval, pDate), pDays);
  }

  /**
   * A window of pDays around the next interval begin after now.
   */
  public static Object[] calculateValues(int pDays)
  {
    short interval = intervalFor(pDays);
    return window(interval, calculateNextBegin(interval, new Date()), pDays);
  }

  /**
   * The window pValues moved by pDays days (negative: back), with the same interval.
   */
  public static Object[] calculateValuesStepDays(int pDays, Object[] pValues)
  {
    GregorianCalendar calendar = new GregorianCalendar();
    Object[] values = new Object[4];
    values[0] = pValues[0];
    values[1] = new Date();
    calendar.setTime((Date) pValues[2]);
    calendar.add(Calendar.DAY_OF_MONTH, pDays);
    values[2] = calendar.getTime();
    calendar.setTime((Date) pValues[3]);
    calendar.add(Calendar.DAY_OF_MONTH, pDays);
    values[3] = calendar.getTime();
    return values;
  }

  private static short intervalFor(int pDays)
  {
    return pDays == 1 ? sIntervalHour : sIntervalDay;
  }

  private static Object[] window(short pInterval, long pBegin, int pDays)
  {
    Object[] values = new Object[4];
    values[0] = Short.valueOf(pInterval);
    values[1] = new Date();

    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(pBegin);
    if (pDays == 1)
    {
      // one day: from midnight to the next midnight
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      values[2] = calendar.getTime();
      calendar.add(Calendar.DAY_OF_MONTH, 1);
      values[3] = calendar.getTime();
    }
    else if (pDays == 7)
    {
      // a week: the begin is the fourth day
      calendar.add(Calendar.DAY_OF_MONTH, -3);
      values[2] = calendar.getTime();
      calendar.add(Calendar.DAY_OF_MONTH, 7);
      values[3] = calendar.getTime();
    }
    else
    {
      calendar.add(Calendar.DAY_OF_MONTH, -(pDays / 2));
      values[2] = calendar.getTime();
      calendar.add(Calendar.DAY_OF_MONTH, pDays);
      values[3] = calendar.getTime();
    }
    return values;
  }

  //-- Header texts ---------------------------------------------------------------------------------

  public static String createDateString(GregorianCalendar pDate)
  {
    return DateFormat.getDateInstance(DateFormat.MEDIUM).format(pDate.getTime());
  }

  public static String createShortDateString(GregorianCalendar pDate)
  {
    return DateFormat.getDateInstance(DateFormat.SHORT).format(pDate.getTime());
  }

  /**
   * Name of the day pDayOfWeek (Calendar.SUNDAY .. Calendar.SATURDAY).
   */
  public static String getDayLongLocalization(int pDayOfWeek)
  {
    return Loc.translate("dateselector.weekday." + sDayKeys[pDayOfWeek - Calendar.SUNDAY]);
  }

  /**
   * Short name of the day pDayOfWeek (Calendar.SUNDAY .. Calendar.SATURDAY).
   */
  public static String getDayShortLocalization(int pDayOfWeek)
  {
    String day = getDayLongLocalization(pDayOfWeek);
    return day.length() > 3 ? day.substring(0, 3) : day;
  }

  //-- Print ----------------------------------------------------------------------------------------

  /**
   * Prints the milestones pMilestones of pJob as a table (name, due date, owner, confirmed), through
   * the printer dialog.
   */
  public static void print(J_TJobWrapper pJob, List<?> pMilestones, PL_TMSModel pModel, J_TProxy pJobProxy,
                           String pHost) throws Exception
  {
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    StringBuilder html = new StringBuilder("<html><body>");
    html.append("<h2>").append(escape(pJob != null ? pJob.getName() : "")).append("</h2>");
    if (pHost != null)
      html.append("<p>").append(escape(pHost)).append("</p>");
    html.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\"><tr>");
    html.append("<th>").append(escape(Loc.translate("ms.col.name"))).append("</th>");
    html.append("<th>").append(escape(Loc.translate("ms.col.duedate"))).append("</th>");
    html.append("<th>").append(escape(Loc.translate("ms.col.owner"))).append("</th>");
    html.append("<th>").append(escape(Loc.translate("ms.col.confirmed"))).append("</th></tr>");
    if (pMilestones != null)
    {
      for (Object o : pMilestones)
      {
        MS_TWrapper ms = (MS_TWrapper) o;
        String name = ms.getName();
        MS_TNameWrapper def = pModel != null ? pModel.getMilestoneDefinition(name) : null;
        if (def != null && def.getDisplayName() != null)
          name = def.getDisplayName();
        html.append("<tr><td>").append(escape(name)).append("</td>");
        html.append("<td>").append(ms.getDueDate() != null ? escape(format.format(ms.getDueDate())) : "").append("</td>");
        html.append("<td>").append(ms.getOwner() != null ? escape(ms.getOwner().toString()) : "").append("</td>");
        html.append("<td>").append(ms.isConfirmed() ? "X" : "").append("</td></tr>");
      }
    }
    html.append("</table></body></html>");

    JTextPane pane = new JTextPane();
    pane.setContentType("text/html");
    pane.setText(html.toString());
    pane.print();
  }

  private static String escape(String pText)
  {
    if (pText == null)
      return "";
    return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
