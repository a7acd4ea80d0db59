package com.dorviza.utl.scheduling.iterators;

import com.dorviza.utl.scheduling.engine.ScheduleIterator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * On the given days of the week, at the given time of day, in every aFrequency-th week. Days are
 * numbered as Calendar.DAY_OF_WEEK: 1 Sunday, 2 Monday ... 7 Saturday.
 */
public class WeeklyIterator implements ScheduleIterator {

	private final boolean[] iDays = new boolean[8];
	private final int iFrequency;
	private final Calendar iCalendar = Calendar.getInstance();
	/** Start of the week the schedule counts weeks from. */
	private final Calendar iFirstWeek;

	public WeeklyIterator(int aHourOfDay, int aMinute, int aSecond, int[] aDaysOfWeek) {
		this(aHourOfDay, aMinute, aSecond, aDaysOfWeek, 1);
	}

	public WeeklyIterator(int aHourOfDay, int aMinute, int aSecond, int[] aDaysOfWeek, int aFrequency) {
		iFrequency = Math.max(1, aFrequency);
		boolean any = false;
		for (int day : aDaysOfWeek) {
			if (day >= Calendar.SUNDAY && day <= Calendar.SATURDAY) {
				iDays[day] = true;
				any = true;
			}
		}
		if (!any)
			throw new IllegalArgumentException("No day of the week in " + Arrays.toString(aDaysOfWeek));
		iCalendar.set(Calendar.HOUR_OF_DAY, aHourOfDay);
		iCalendar.set(Calendar.MINUTE, aMinute);
		iCalendar.set(Calendar.SECOND, aSecond);
		iCalendar.set(Calendar.MILLISECOND, 0);
		iFirstWeek = weekStart(iCalendar);
	}

	/**
	 * Advances day by day until the time is strictly after now, on one of the days, in a week of
	 * the schedule.
	 */
	public Date next() {
		Calendar now = Calendar.getInstance();
		while (!iCalendar.after(now) || !isScheduledDay(iCalendar)) {
			iCalendar.add(Calendar.DATE, 1);
		}
		return iCalendar.getTime();
	}

	private boolean isScheduledDay(Calendar aDay) {
		if (!iDays[aDay.get(Calendar.DAY_OF_WEEK)])
			return false;
		long weeks = Math.round((weekStart(aDay).getTimeInMillis() - iFirstWeek.getTimeInMillis())
				/ (7 * 24 * 3600 * 1000.0));
		return weeks % iFrequency == 0;
	}

	private static Calendar weekStart(Calendar aDay) {
		Calendar start = (Calendar) aDay.clone();
		start.set(Calendar.HOUR_OF_DAY, 12);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		start.add(Calendar.DATE, start.getFirstDayOfWeek() - start.get(Calendar.DAY_OF_WEEK)
				- (start.get(Calendar.DAY_OF_WEEK) < start.getFirstDayOfWeek() ? 7 : 0));
		return start;
	}
}
