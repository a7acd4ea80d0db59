/*
 * Yields run times on a fixed day of the month and time of day, every iFrequency months, for use
 * as a ScheduleIterator. The calendar starts in the current month at that day and time, and only
 * next moves it forward.
 */
package com.dorviza.utl.scheduling.iterators;

import com.dorviza.utl.scheduling.engine.ScheduleIterator;

import java.util.Calendar;
import java.util.Date;

public class MonthlyIterator implements ScheduleIterator {

	private final int iHourOfDay;
	private final int iMinute;
	private final int iSecond;
	private final int iDayOfMonth;
	private final int iFrequency;
	private final Calendar iCalendar = Calendar.getInstance();

	public MonthlyIterator(int aHourOfDay, int aMinute, int aSecond, int aDayOfMonth) {
		this(aHourOfDay, aMinute, aSecond, aDayOfMonth, 1);
	}

	public MonthlyIterator(int aHourOfDay, int aMinute, int aSecond, int aDayOfMonth, int aFrequency) {
		iHourOfDay = aHourOfDay;
		iMinute = aMinute;
		iSecond = aSecond;
		iDayOfMonth = aDayOfMonth;
		iFrequency = aFrequency;
		iCalendar.set(Calendar.HOUR_OF_DAY, iHourOfDay);
		iCalendar.set(Calendar.MINUTE, iMinute);
		iCalendar.set(Calendar.SECOND, iSecond);
		iCalendar.set(Calendar.MILLISECOND, 0);
		iCalendar.set(Calendar.DAY_OF_MONTH, iDayOfMonth);
	}

	public Date next() {
		Calendar now = Calendar.getInstance();
		// Advances until the time is strictly after now, so a second call made before the returned
		// time gives the same date. The day is clamped for each month but recomputed from
		// iDayOfMonth: day 31 gives Jan 31, then Feb 28 (29 in leap years), then Mar 31.
		while (!iCalendar.after(now)) {
			iCalendar.add(Calendar.MONTH, iFrequency);
			iCalendar.set(Calendar.DAY_OF_MONTH, Math.min(iDayOfMonth, iCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		}
		return iCalendar.getTime();
	}

}
