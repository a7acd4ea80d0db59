/*
 * Turns one date rule into an HQL condition on aHqlObject.aProperty, such as "obj.prop > :par0".
 * Each bound date is registered with the shared aParameters, and the name it returns is placed
 * after a colon in the fragment. Every branch starts from the Calendar returned by
 * aContext.getNow() and changes it in place by shifting it, moving it to midnight or to the end of
 * the day. A bound is copied out with getTime() before the calendar is changed again, so one
 * Calendar can give both the lower and upper bound. A null result means no condition.
 */
package com.ralletor.bg.core.server.filter.hql;

import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TDateRule;

import java.util.Calendar;
import java.util.Date;

/**
 * 
 * Creates a filter fragment for all date rules.
 */
public class HQL_TDateRuleConverter implements HQL_IRuleConverter {
	public String createFilter(String aHqlObject, String aProperty, BG_IRule aRule, HQL_TParameters aParameters, HQL_TQueryContext aContext) {
		// Rules of any other type give null, so no fragment comes from this converter.
		if (!(aRule instanceof BG_TDateRule)) {
			return null;
		}

		BG_TDateRule lRule = (BG_TDateRule) aRule;

		switch (lRule.getOperator()) {
		case ANY:
			return null;
		case EMPTY:
			return aHqlObject + "." + aProperty + " is null";
		case WITHIN_LAST: {
			// A zero or negative duration gives no condition, because adding it below would make
			// the range empty or reverse its direction.
			if (lRule.getDuration() <= 0)
				return null;

			Calendar lMinDate = aContext.getNow();
			// The time is moved back by the duration in the chosen unit. For example, DAY with
			// duration 3 at 10:00 gives a bound three days earlier at 10:00. If the unit matches
			// none of these cases, the bound stays at now.
			switch (lRule.getUnit()) {
			case HOUR:
				lMinDate.add(Calendar.HOUR, -lRule.getDuration());
				break;
			case DAY:
				lMinDate.add(Calendar.DATE, -lRule.getDuration());
				break;
			case WEEK:
				// A week is counted as 7 days of Calendar.DATE, so duration 2 subtracts 14 days.
				lMinDate.add(Calendar.DATE, -7 * lRule.getDuration());
				break;
			case MONTH:
				lMinDate.add(Calendar.MONTH, -lRule.getDuration());
				break;
			case YEAR:
				lMinDate.add(Calendar.YEAR, -lRule.getDuration());
				break;
			}
			Date lMinDate_param = lMinDate.getTime();
			// The comparison is strict, so a value exactly at the bound is excluded. If an equal
			// Date was added before, add returns the same parameter name again.
			return aHqlObject + "." + aProperty + " > :" + aParameters.add(lMinDate_param);
		}
		case OLDER_THAN: {
			if (lRule.getDuration() <= 0)
				return null;
			// Uses the same backward offsets as WITHIN_LAST but with "<", so it matches values
			// earlier than the shifted time.
			Calendar lMaxDate = aContext.getNow();
			switch (lRule.getUnit()) {
			case HOUR:
				lMaxDate.add(Calendar.HOUR, -lRule.getDuration());
				break;
			case DAY:
				lMaxDate.add(Calendar.DATE, -lRule.getDuration());
				break;
			case WEEK:
				lMaxDate.add(Calendar.DATE, -7 * lRule.getDuration());
				break;
			case MONTH:
				lMaxDate.add(Calendar.MONTH, -lRule.getDuration());
				break;
			case YEAR:
				lMaxDate.add(Calendar.YEAR, -lRule.getDuration());
				break;
			}
			Date lMaxDate_param = lMaxDate.getTime();
			return aHqlObject + "." + aProperty + " < :" + aParameters.add(lMaxDate_param);
		}
		// The offset is added forward from now, and the fragment sets only an upper bound of now
		// plus the duration.
		case WITHIN_NEXT: {
			if (lRule.getDuration() <= 0)
				return null;
			Calendar lMaxDate = aContext.getNow();
			switch (lRule.getUnit()) {
			case HOUR:
				lMaxDate.add(Calendar.HOUR, lRule.getDuration());
				break;
			case DAY:
				lMaxDate.add(Calendar.DATE, lRule.getDuration());
				break;
			case WEEK:
				lMaxDate.add(Calendar.DATE, 7 * lRule.getDuration());
				break;
			case MONTH:
				lMaxDate.add(Calendar.MONTH, lRule.getDuration());
				break;
			case YEAR:
				lMaxDate.add(Calendar.YEAR, lRule.getDuration());
				break;
			}
			Date lMaxDate_param = lMaxDate.getTime();
			return aHqlObject + "." + aProperty + " < :" + aParameters.add(lMaxDate_param);
		}
		case EXACTLY: {
			Date lDate = lRule.getDate();
			if (lDate == null)
				return null;
			Calendar lMinDate = aContext.getNow();
			// setTime replaces the instant but keeps the calendar's time zone, so the day
			// boundaries below are computed in that zone.
			lMinDate.setTime(lDate);
			lMinDate.set(Calendar.HOUR_OF_DAY, 0);
			lMinDate.set(Calendar.MINUTE, 0);
			lMinDate.set(Calendar.SECOND, 0);
			lMinDate.set(Calendar.MILLISECOND, 0);
			// The start of the day is copied before the same calendar is moved to 23:59:59.999,
			// which gives an inclusive range over the whole given day.
			Date lMinDate_param = lMinDate.getTime();
			lMinDate.set(Calendar.HOUR_OF_DAY, 23);
			lMinDate.set(Calendar.MINUTE, 59);
			lMinDate.set(Calendar.SECOND, 59);
			lMinDate.set(Calendar.MILLISECOND, 999);
			Date lMaxDate_param = lMinDate.getTime();

			return aHqlObject + "." + aProperty + " >= :" + aParameters.add(lMinDate_param) + " and " + aHqlObject + "." + aProperty + " <= :"
					+ aParameters.add(lMaxDate_param);

		}
		// Moves to midnight of the given day and uses strict "<", so values on that day itself do
		// not match.
		case BEFORE: {
			Date lDate = lRule.getDate();
			if (lDate == null)
				return null;
			Calendar lMaxDate = aContext.getNow();
			lMaxDate.setTime(lDate);
			lMaxDate.set(Calendar.HOUR_OF_DAY, 0);
			lMaxDate.set(Calendar.MINUTE, 0);
			lMaxDate.set(Calendar.SECOND, 0);
			lMaxDate.set(Calendar.MILLISECOND, 0);
			Date lMaxDate_param = lMaxDate.getTime();

			return aHqlObject + "." + aProperty + " < :" + aParameters.add(lMaxDate_param);

		}
		case BEFORE_TODAY: {
			Calendar lMaxDate = aContext.getNow();
			lMaxDate.set(Calendar.HOUR_OF_DAY, 0);
			lMaxDate.set(Calendar.MINUTE, 0);
			lMaxDate.set(Calendar.SECOND, 0);
			lMaxDate.set(Calendar.MILLISECOND, 0);
			Date lMaxDate_param = lMaxDate.getTime();

			return aHqlObject + "." + aProperty + " < :" + aParameters.add(lMaxDate_param);
		}
		// Moves to the last millisecond of the given day and uses strict ">", so the given day
		// itself is excluded.
		case AFTER: {
			Date lDate = lRule.getDate();
			if (lDate == null)
				return null;
			Calendar lMinDate = aContext.getNow();
			lMinDate.setTime(lDate);
			lMinDate.set(Calendar.HOUR_OF_DAY, 23);
			lMinDate.set(Calendar.MINUTE, 59);
			lMinDate.set(Calendar.SECOND, 59);
			lMinDate.set(Calendar.MILLISECOND, 999);
			Date lMinDate_param = lMinDate.getTime();

			return aHqlObject + "." + aProperty + " > :" + aParameters.add(lMinDate_param);

		}
		case AFTER_TODAY: {
			Calendar lMinDate = aContext.getNow();
			lMinDate.set(Calendar.HOUR_OF_DAY, 23);
			lMinDate.set(Calendar.MINUTE, 59);
			lMinDate.set(Calendar.SECOND, 59);
			lMinDate.set(Calendar.MILLISECOND, 999);
			Date lMinDate_param = lMinDate.getTime();

			return aHqlObject + "." + aProperty + " > :" + aParameters.add(lMinDate_param);

		}
		// Both dates keep their time of day. Only the milliseconds are set, to 0 for the start and
		// 999 for the end.
		case BETWEEN: {
			Date lDate1 = lRule.getDate();
			if (lDate1 == null)
				return null;
			Date lDate2 = lRule.getEndDate();
			if (lDate2 == null)
				return null;

			Calendar lCalendar = aContext.getNow();

			lCalendar.setTime(lDate1);
			lCalendar.set(Calendar.MILLISECOND, 0);
			Date lMinDate_param = lCalendar.getTime();

			lCalendar.setTime(lDate2);
			lCalendar.set(Calendar.MILLISECOND, 999);
			Date lMaxDate_param = lCalendar.getTime();

			// Both comparisons are strict. For example, a start of 08:00:00.500 becomes
			// 08:00:00.000, and a value at exactly that instant is excluded. The lower bound is
			// registered first, so on an empty parameter store the names are par0 and then par1.
			return aHqlObject + "." + aProperty + " > :" + aParameters.add(lMinDate_param) + " and " + aHqlObject + "." + aProperty + " < :"
					+ aParameters.add(lMaxDate_param);

		}
		case TODAY: {
			Calendar lDate = aContext.getNow();
			lDate.set(Calendar.HOUR_OF_DAY, 0);
			lDate.set(Calendar.MINUTE, 0);
			lDate.set(Calendar.SECOND, 0);
			lDate.set(Calendar.MILLISECOND, 0);
			Date lMinDate_param = lDate.getTime();
			lDate.set(Calendar.HOUR_OF_DAY, 23);
			lDate.set(Calendar.MINUTE, 59);
			lDate.set(Calendar.SECOND, 59);
			lDate.set(Calendar.MILLISECOND, 999);
			Date lMaxDate_param = lDate.getTime();

			return aHqlObject + "." + aProperty + " >= :" + aParameters.add(lMinDate_param) + " and " + aHqlObject + "." + aProperty + " <= :"
					+ aParameters.add(lMaxDate_param);

		}
		case YESTERDAY: {
			Calendar lDate = aContext.getNow();
			lDate.add(Calendar.DATE, -1);
			lDate.set(Calendar.HOUR_OF_DAY, 0);
			lDate.set(Calendar.MINUTE, 0);
			lDate.set(Calendar.SECOND, 0);
			lDate.set(Calendar.MILLISECOND, 0);
			Date lMinDate_param = lDate.getTime();
			lDate.set(Calendar.HOUR_OF_DAY, 23);
			lDate.set(Calendar.MINUTE, 59);
			lDate.set(Calendar.SECOND, 59);
			lDate.set(Calendar.MILLISECOND, 999);
			Date lMaxDate_param = lDate.getTime();

			return aHqlObject + "." + aProperty + " >= :" + aParameters.add(lMinDate_param) + " and " + aHqlObject + "." + aProperty + " <= :"
					+ aParameters.add(lMaxDate_param);

		}
		// Only hours, minutes and seconds are set here. The milliseconds of both bounds stay as
		// they were taken from now.
		case SINCE_YESTERDAY: {
			Calendar lDate1 = aContext.getNow();
			lDate1.set(Calendar.HOUR_OF_DAY, 23);
			lDate1.set(Calendar.MINUTE, 59);
			lDate1.set(Calendar.SECOND, 59);
			Date lMaxDate_param = lDate1.getTime();
			// The upper bound is copied before stepping back one day to midnight, so the range
			// runs from yesterday 00:00:00 to today 23:59:59.
			lDate1.add(Calendar.DATE, -1);
			lDate1.set(Calendar.HOUR_OF_DAY, 0);
			lDate1.set(Calendar.MINUTE, 0);
			lDate1.set(Calendar.SECOND, 0);
			Date lMinDate_param = lDate1.getTime();

			return aHqlObject + "." + aProperty + " >= :" + aParameters.add(lMinDate_param) + " and " + aHqlObject + "." + aProperty + " <= :"
					+ aParameters.add(lMaxDate_param);
		}
		case THIS_WEEK: {
			Calendar lDate = aContext.getNow();
			// Moves to the calendar's first day of week within the current week, and then adds 6
			// days to reach that week's last day.
			lDate.set(Calendar.DAY_OF_WEEK, lDate.getFirstDayOfWeek());
			lDate.set(Calendar.HOUR_OF_DAY, 0);
			lDate.set(Calendar.MINUTE, 0);
			lDate.set(Calendar.SECOND, 0);

			Date lMinDate_param = lDate.getTime();
			lDate.add(Calendar.DATE, 6);
			lDate.set(Calendar.HOUR_OF_DAY, 23);
			lDate.set(Calendar.MINUTE, 59);
			lDate.set(Calendar.SECOND, 59);
			Date lMaxDate_param = lDate.getTime();

			return aHqlObject + "." + aProperty + " >= :" + aParameters.add(lMinDate_param) + " and " + aHqlObject + "." + aProperty + " <= :"
					+ aParameters.add(lMaxDate_param);
		}
		// Day 1 is the lower bound. Adding a month, setting day 1 and subtracting one day gives
		// the last day of the current month. For a 30-day month, this goes from day 1 of the next
		// month back to day 30.
		case THIS_MONTH: {
			Calendar lDate = aContext.getNow();
			lDate.set(Calendar.DAY_OF_MONTH, 1);
			lDate.set(Calendar.HOUR_OF_DAY, 0);
			lDate.set(Calendar.MINUTE, 0);
			lDate.set(Calendar.SECOND, 0);
			Date lMinDate_param = lDate.getTime();
			lDate.add(Calendar.MONTH, 1);
			lDate.set(Calendar.DAY_OF_MONTH, 1);
			lDate.add(Calendar.DATE, -1);
			lDate.set(Calendar.HOUR_OF_DAY, 23);
			lDate.set(Calendar.MINUTE, 59);
			lDate.set(Calendar.SECOND, 59);
			Date lMaxDate_param = lDate.getTime();

			return aHqlObject + "." + aProperty + " >= :" + aParameters.add(lMinDate_param) + " and " + aHqlObject + "." + aProperty + " <= :"
					+ aParameters.add(lMaxDate_param);
		}
		// Day 1 of the year is the lower bound. Adding one year and subtracting one day gives the
		// last day of the current year.
		case THIS_YEAR: {
			Calendar lDate = aContext.getNow();
			lDate.set(Calendar.DAY_OF_YEAR, 1);
			lDate.set(Calendar.HOUR_OF_DAY, 0);
			lDate.set(Calendar.MINUTE, 0);
			lDate.set(Calendar.SECOND, 0);
			Date lMinDate_param = lDate.getTime();
			lDate.add(Calendar.YEAR, 1);
			lDate.add(Calendar.DATE, -1);
			lDate.set(Calendar.HOUR_OF_DAY, 23);
			lDate.set(Calendar.MINUTE, 59);
			lDate.set(Calendar.SECOND, 59);
			Date lMaxDate_param = lDate.getTime();

			return aHqlObject + "." + aProperty + " >= :" + aParameters.add(lMinDate_param) + " and " + aHqlObject + "." + aProperty + " <= :"
					+ aParameters.add(lMaxDate_param);
		}
		}
		// Reached for any operator that has no case above, which gives no condition.
		return null;
	}
}
