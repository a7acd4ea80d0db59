/*
 * Turns a date rule into an HQL condition on one attribute, putting every date bound into the
 * shared parameter container and writing only its generated name into the condition. Each case
 * takes its own copy of the current time from the query context, moves it to a bound, and appends
 * a comparison against that bound. A case returns null when its rule is incomplete or has no
 * restriction to express.
 */
package com.ralletor.bg.core.server.filter.hql;

import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TDateRule;

import java.util.Calendar;
import java.util.Date;

/**
 * Convert a BG_TDateRule to a HQL query.
 * 
 */
public class HQL_TDateRuleConverter implements HQL_IRuleConverter
{
	public String createFilter(String tableName, String attributeName, BG_IRule rule, HQL_TParameters parameters, HQL_TQueryContext context)
  {
    // Any rule that is not a BG_TDateRule gives null rather than an exception, so this converter
    // yields no condition for other rule types.
    BG_TDateRule dateRule = rule instanceof BG_TDateRule ? (BG_TDateRule)rule : null;
    if(dateRule == null)
      return null;
    
    switch(dateRule.getOperator())
    {
      // ANY yields null, so no condition is added; the query builder's compound branch drops null
      // sub-criteria, but a lone ANY at the top makes the whole query null.
      case ANY:
        return null;
      case EMPTY:
        return tableName + "." + attributeName + " is null";
      case WITHIN_LAST:
      {
        // A zero or negative duration has no window to express, so no condition is produced.
        if(dateRule.getDuration() <= 0)
          return null;
        
        // getNow returns a clone, so the add calls below never change the context's time and each
        // case starts from the same instant.
        Calendar calendar = context.getNow();
        
        switch(dateRule.getUnit())
        {
          case HOUR:
            calendar.add(Calendar.HOUR, -dateRule.getDuration());
            break;
          case DAY:
            calendar.add(Calendar.DAY_OF_MONTH, -dateRule.getDuration());
            break;
          case WEEK:
            // A week is counted as seven days, so a duration of 2 with the WEEK unit moves the
            // calendar back 14 days.
            calendar.add(Calendar.DAY_OF_MONTH, -7 * dateRule.getDuration());
            break;
          case MONTH:
            calendar.add(Calendar.MONTH, -dateRule.getDuration());
            break;
          case YEAR:
            calendar.add(Calendar.YEAR, -dateRule.getDuration());
            break;
        }
        
        // The comparison is strict, so a value exactly at the cutoff, for example now minus 3
        // hours, does not match.
        return tableName + "." + attributeName + " > :" + parameters.add(calendar.getTime());
      }
      // OLDER_THAN uses the same cutoff as WITHIN_LAST but keeps only values strictly earlier than
      // it.
      case OLDER_THAN:
      {
        if(dateRule.getDuration() <= 0)
          return null;
          
        Calendar calendar = context.getNow();
        
        switch(dateRule.getUnit())
        {
          case HOUR:
            calendar.add(Calendar.HOUR, -dateRule.getDuration());
            break;
          case DAY:
            calendar.add(Calendar.DAY_OF_MONTH, -dateRule.getDuration());
            break;
          case WEEK:
            calendar.add(Calendar.DAY_OF_MONTH, -7 * dateRule.getDuration());
            break;
          case MONTH:
            calendar.add(Calendar.MONTH, -dateRule.getDuration());
            break;
          case YEAR:
            calendar.add(Calendar.YEAR, -dateRule.getDuration());
            break;
        }
        
        return tableName + "." + attributeName + " < :" + parameters.add(calendar.getTime());
      }
      // The cutoff moves forward by the duration, and only an upper bound is written, so every
      // value earlier than it matches.
      case WITHIN_NEXT:
      {
        if(dateRule.getDuration() <= 0)
          return null;
          
        Calendar calendar = context.getNow();
        
        switch(dateRule.getUnit())
        {
          case HOUR:
            calendar.add(Calendar.HOUR, dateRule.getDuration());
            break;
          case DAY:
            calendar.add(Calendar.DAY_OF_MONTH, dateRule.getDuration());
            break;
          case WEEK:
            calendar.add(Calendar.DAY_OF_MONTH, 7 * dateRule.getDuration());
            break;
          case MONTH:
            calendar.add(Calendar.MONTH, dateRule.getDuration());
            break;
          case YEAR:
            calendar.add(Calendar.YEAR, dateRule.getDuration());
            break;
        }
        
        return tableName + "." + attributeName + " < :" + parameters.add(calendar.getTime());
      }
      // EXACTLY matches the whole calendar day of the given date, in the context calendar's time
      // zone.
      case EXACTLY:
      {
        Date value = dateRule.getDate();
        if(value == null)
          return null;
        
        Calendar calendar = context.getNow();
        
        // setTime replaces the instant but keeps the cloned calendar's time zone and locale, which
        // decide where the day starts.
        calendar.setTime(value);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date minValue = calendar.getTime();
        
        // Reusing the same calendar after taking minValue is fine because getTime produced a
        // separate Date; a value at 14:30 gives bounds 00:00:00.000 and 23:59:59.999 of that day.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        Date maxValue = calendar.getTime();
        
        // Both bounds are inclusive; parameters.add returns an existing name for an equal value,
        // so distinct bounds get distinct names.
        return tableName + "." + attributeName + " >= :" + parameters.add(minValue) + " and " + tableName + "." + attributeName + " <= :" + parameters.add(maxValue);
      }
      // BEFORE compares with midnight at the start of the given day, so that day itself is
      // excluded.
      case BEFORE:
      {
        Date value = dateRule.getDate();
        if(value == null)
          return null;
        
        Calendar calendar = context.getNow();
        
        calendar.setTime(value);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        return tableName + "." + attributeName + " < :" + parameters.add(calendar.getTime());
      }
      // BEFORE_TODAY matches everything earlier than midnight at the start of the context's
      // current day.
      case BEFORE_TODAY:
      {
        Calendar calendar = context.getNow();
        
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        return tableName + "." + attributeName + " < :" + parameters.add(calendar.getTime());
      }
      // AFTER compares with the last millisecond of the given day, so that day itself is excluded.
      case AFTER:
      {
        Date value = dateRule.getDate();
        if(value == null)
          return null;
        
        Calendar calendar = context.getNow();
        
        calendar.setTime(value);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        
        return tableName + "." + attributeName + " > :" + parameters.add(calendar.getTime());
      }
      // AFTER_TODAY matches only values from the next day onward, relative to the context's now.
      case AFTER_TODAY:
      {
        Calendar calendar = context.getNow();
        
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        
        return tableName + "." + attributeName + " > :" + parameters.add(calendar.getTime());
      }
      // Both dates are required; a missing start or end gives no condition.
      case BETWEEN:
      {
        Date minValue = dateRule.getDate();
        if(minValue == null)
          return null;

        Date maxValue = dateRule.getEndDate();
        if(maxValue == null)
          return null;
        
        Calendar calendar = context.getNow();
        
        calendar.setTime(minValue);
        // Only the milliseconds change, so the bounds keep their time of day: a start at
        // 10:15:30.400 becomes 10:15:30.000 and an end at 18:00:05.100 becomes 18:00:05.999.
        calendar.set(Calendar.MILLISECOND, 0);
        minValue = calendar.getTime();
        
        calendar.setTime(maxValue);
        calendar.set(Calendar.MILLISECOND, 999);
        maxValue = calendar.getTime();
        
        return tableName + "." + attributeName + " >= :" + parameters.add(minValue) + " and " + tableName + "." + attributeName + " <= :" + parameters.add(maxValue);
      }
      // TODAY spans from 00:00:00.000 to 23:59:59.999 of the context's current day.
      case TODAY:
      {
        Calendar calendar = context.getNow();
        
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date minValue = calendar.getTime();
        
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        Date maxValue = calendar.getTime();
        
        return tableName + "." + attributeName + " >= :" + parameters.add(minValue) + " and " + tableName + "." + attributeName + " <= :" + parameters.add(maxValue);
      }
      case YESTERDAY:
      {
        Calendar calendar = context.getNow();
        
        // The day is moved back before clamping the hours, so both bounds fall on the previous
        // day, including across month or year boundaries.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date minValue = calendar.getTime();
        
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        Date maxValue = calendar.getTime();
        
        return tableName + "." + attributeName + " >= :" + parameters.add(minValue) + " and " + tableName + "." + attributeName + " <= :" + parameters.add(maxValue);
      }
      // SINCE_YESTERDAY and the three cases after it set no millisecond field, so their bounds
      // keep the millisecond of the context's now.
      case SINCE_YESTERDAY:
      {
        Calendar calendar = context.getNow();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // The upper bound, the end of the current day, is taken before the calendar steps back, so
        // the range covers yesterday and today.
        Date maxValue = calendar.getTime();
        
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date minValue = calendar.getTime();
        
        return tableName + "." + attributeName + " >= :" + parameters.add(minValue) + " and " + tableName + "." + attributeName + " <= :" + parameters.add(maxValue);
      }
      case THIS_WEEK:
      {
        Calendar calendar = context.getNow();
        
        // This moves to the first day of the current week as the calendar's locale defines it, and
        // the end is six days later.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date minValue = calendar.getTime();
        
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        Date maxValue = calendar.getTime();

        return tableName + "." + attributeName + " >= :" + parameters.add(minValue) + " and " + tableName + "." + attributeName + " <= :" + parameters.add(maxValue);
      }
      case THIS_MONTH:
      {
        Calendar calendar = context.getNow();

        calendar.set(Calendar.DAY_OF_MONTH, 1);
        
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date minValue = calendar.getTime();
        
        // The day is already 1, so adding a month and stepping back one day lands on the month's
        // last day, for example day 30 in a 30-day month.
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        Date maxValue = calendar.getTime();

        return tableName + "." + attributeName + " >= :" + parameters.add(minValue) + " and " + tableName + "." + attributeName + " <= :" + parameters.add(maxValue);
      }
      case THIS_YEAR:
      {
        Calendar calendar = context.getNow();

        // Starting from day 1 of the year, adding a year and subtracting a day gives the year's
        // last day, day 365 or 366.
        calendar.set(Calendar.DAY_OF_YEAR, 1);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date minValue = calendar.getTime();
        
        calendar.add(Calendar.YEAR, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        Date maxValue = calendar.getTime();

        return tableName + "." + attributeName + " >= :" + parameters.add(minValue) + " and " + tableName + "." + attributeName + " <= :" + parameters.add(maxValue);
      }
    }
    
    // Operators with no case above fall through to null.
    return null;
  }
}
