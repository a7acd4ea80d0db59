/*
 * Turns a date rule into one filter on a date column. createFilter asks the public static range
 * for the dates the rule accepts and maps that Range to a single DB_TFilter. range, day, add,
 * startOfDay and endOfDay all move one Calendar in place. Within each case, every bound is read
 * with getTime before the calendar moves on, so the order of steps decides the result.
 */
package com.ralletor.bg.core.server.filter.sql;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TDateRule;

import java.util.Calendar;
import java.util.Date;

/**
 * Converts a BG_TDateRule into a filter on a date column, with the same periods as
 * HQL_TDateRuleConverter: days run from 00:00:00.000 to 23:59:59.999 of the default time zone,
 * durations count from now. ANY gives no filter, EMPTY an IS NULL filter.
 */
public class SQL_TDateRuleConverter implements SQL_IRuleConverter
{
	/**
	 * The dates a rule accepts: after 'from' (when set) and before 'to' (when set), each bound
	 * included or not. isNull is set for EMPTY.
	 */
	public static final class Range
	{
		public Date from;
		public boolean fromIncluded;
		public Date to;
		public boolean toIncluded;
		public boolean isNull;
	}

	@Override
	public Object createFilter(String tableName, String columnName, BG_IRule rule)
	{
		// A fresh Calendar is needed on each call because range changes the one it gets.
		Range range = range(rule, Calendar.getInstance());
		if (range == null)
			return null;

		DB_TFilter filter;
		if (range.isNull)
			filter = new DB_TFilter(columnName, DB_TFilter.sIsNull, (Object) null);
		else if (range.from != null && range.to != null)
			filter = new DB_TFilter(columnName, DB_TFilter.sBetweenIncl, new Object[] { range.from, range.to });
		else if (range.from != null)
			filter = new DB_TFilter(columnName, range.fromIncluded ? DB_TFilter.sGreaterOrEqual : DB_TFilter.sGreater, (Object) range.from);
		else
			filter = new DB_TFilter(columnName, range.toIncluded ? DB_TFilter.sSmallerOrEqual : DB_TFilter.sSmaller, (Object) range.to);
		filter.SetTableName(tableName);
		return filter;
	}

	/**
	 * @param rule a BG_TDateRule (anything else gives null)
	 * @param now the current time; it is changed
	 * @return the dates the rule accepts; null when it sets no condition (ANY, a missing date, a
	 *         duration of 0)
	 */
	public static Range range(BG_IRule rule, Calendar now)
	{
		if (!(rule instanceof BG_TDateRule))
			return null;
		BG_TDateRule dateRule = (BG_TDateRule) rule;
		Range r = new Range();
		// c is the caller's Calendar, not a copy, so the caller's calendar ends up moved.
		Calendar c = now;

		switch (dateRule.getOperator())
		{
			case ANY:
				return null;
			case EMPTY:
				r.isNull = true;
				return r;
			case WITHIN_LAST:
				// A duration of zero or less sets no condition, so the rule gives no filter.
				if (dateRule.getDuration() <= 0)
					return null;
				// For example, WITHIN_LAST 3 DAY at 10:00 on the 10th sets 'from' to 10:00 on the
				// 7th. The bound is excluded, so createFilter uses sGreater.
				add(c, dateRule, -1);
				r.from = c.getTime();
				return r;
			case OLDER_THAN:
				if (dateRule.getDuration() <= 0)
					return null;
				add(c, dateRule, -1);
				r.to = c.getTime();
				return r;
			case WITHIN_NEXT:
				if (dateRule.getDuration() <= 0)
					return null;
				add(c, dateRule, 1);
				r.to = c.getTime();
				return r;
			case EXACTLY:
				if (dateRule.getDate() == null)
					return null;
				c.setTime(dateRule.getDate());
				return day(c, r);
			case BEFORE:
				if (dateRule.getDate() == null)
					return null;
				c.setTime(dateRule.getDate());
				// The excluded start of the given day keeps only strictly earlier days.
				r.to = startOfDay(c);
				return r;
			case BEFORE_TODAY:
				r.to = startOfDay(c);
				return r;
			case AFTER:
				if (dateRule.getDate() == null)
					return null;
				c.setTime(dateRule.getDate());
				// The excluded last millisecond of the given day keeps only later days.
				r.from = endOfDay(c);
				return r;
			case AFTER_TODAY:
				r.from = endOfDay(c);
				return r;
			case BETWEEN:
				if (dateRule.getDate() == null || dateRule.getEndDate() == null)
					return null;
				c.setTime(dateRule.getDate());
				// The times of day of both dates are kept and only the milliseconds change, so the
				// end date covers its whole last second.
				c.set(Calendar.MILLISECOND, 0);
				r.from = c.getTime();
				c.setTime(dateRule.getEndDate());
				c.set(Calendar.MILLISECOND, 999);
				r.to = c.getTime();
				r.fromIncluded = r.toIncluded = true;
				return r;
			case TODAY:
				return day(c, r);
			case YESTERDAY:
				c.add(Calendar.DAY_OF_MONTH, -1);
				return day(c, r);
			case SINCE_YESTERDAY:
				// 'to' must be read while c is still today; only then does the calendar step back
				// for 'from'.
				r.to = endOfDay(c);
				c.add(Calendar.DAY_OF_MONTH, -1);
				r.from = startOfDay(c);
				r.fromIncluded = r.toIncluded = true;
				return r;
			case THIS_WEEK:
				// The first day of the week comes from the calendar's locale; adding 6 days
				// reaches the week's last day.
				c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
				r.from = startOfDay(c);
				c.add(Calendar.DAY_OF_MONTH, 6);
				r.to = endOfDay(c);
				r.fromIncluded = r.toIncluded = true;
				return r;
			case THIS_MONTH:
				c.set(Calendar.DAY_OF_MONTH, 1);
				r.from = startOfDay(c);
				// Stepping forward a month and back a day finds the last day of the month, e.g.
				// Feb 1 goes to Mar 1, then Feb 28 or 29.
				c.add(Calendar.MONTH, 1);
				c.add(Calendar.DAY_OF_MONTH, -1);
				r.to = endOfDay(c);
				r.fromIncluded = r.toIncluded = true;
				return r;
			case THIS_YEAR:
				c.set(Calendar.DAY_OF_YEAR, 1);
				r.from = startOfDay(c);
				c.add(Calendar.YEAR, 1);
				c.add(Calendar.DAY_OF_MONTH, -1);
				r.to = endOfDay(c);
				r.fromIncluded = r.toIncluded = true;
				return r;
			default:
				return null;
		}
	}

	private static Range day(Calendar c, Range r)
	{
		r.from = startOfDay(c);
		r.to = endOfDay(c);
		r.fromIncluded = r.toIncluded = true;
		return r;
	}

	private static void add(Calendar c, BG_TDateRule rule, int sign)
	{
		// A unit not named below leaves the calendar unchanged.
		int d = sign * rule.getDuration();
		switch (rule.getUnit())
		{
			case HOUR:
				c.add(Calendar.HOUR, d);
				break;
			case DAY:
				c.add(Calendar.DAY_OF_MONTH, d);
				break;
			case WEEK:
				c.add(Calendar.DAY_OF_MONTH, 7 * d);
				break;
			case MONTH:
				c.add(Calendar.MONTH, d);
				break;
			case YEAR:
				c.add(Calendar.YEAR, d);
				break;
		}
	}

	/**
	 * Changes c to midnight as well as returning the date, so later steps start from that day.
	 */
	private static Date startOfDay(Calendar c)
	{
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private static Date endOfDay(Calendar c)
	{
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c.getTime();
	}
}
