package com.dorviza.utl.scheduling.iterators;

import com.dorviza.utl.scheduling.engine.ScheduleIterator;

import java.util.Calendar;
import java.util.Date;

/**
 * Every aFrequency days, at the given time of day.
 */
public class DailyIterator implements ScheduleIterator {

	private final int iFrequency;
	private final Calendar iCalendar = Calendar.getInstance();

	public DailyIterator(int aHourOfDay, int aMinute, int aSecond) {
		this(aHourOfDay, aMinute, aSecond, 1);
	}

	public DailyIterator(int aHourOfDay, int aMinute, int aSecond, int aFrequency) {
		iFrequency = Math.max(1, aFrequency);
		iCalendar.set(Calendar.HOUR_OF_DAY, aHourOfDay);
		iCalendar.set(Calendar.MINUTE, aMinute);
		iCalendar.set(Calendar.SECOND, aSecond);
		iCalendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Advances by the frequency in days until the time is strictly after now.
	 */
	public Date next() {
		Calendar now = Calendar.getInstance();
		while (!iCalendar.after(now)) {
			iCalendar.add(Calendar.DATE, iFrequency);
		}
		return iCalendar.getTime();
	}
}
