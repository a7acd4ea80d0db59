package com.dorviza.utl.scheduling.iterators;

import com.dorviza.utl.scheduling.engine.ScheduleIterator;

import java.util.Calendar;
import java.util.Date;

/**
 * Every aFrequency hours, at the given minute and second of the hour.
 */
public class HourlyIterator implements ScheduleIterator {

	private final int iFrequency;
	private final Calendar iCalendar = Calendar.getInstance();

	public HourlyIterator(int aMinute, int aSecond) {
		this(aMinute, aSecond, 1);
	}

	public HourlyIterator(int aMinute, int aSecond, int aFrequency) {
		iFrequency = Math.max(1, aFrequency);
		iCalendar.set(Calendar.MINUTE, aMinute);
		iCalendar.set(Calendar.SECOND, aSecond);
		iCalendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Advances by the frequency in hours until the time is strictly after now.
	 */
	public Date next() {
		Calendar now = Calendar.getInstance();
		while (!iCalendar.after(now)) {
			iCalendar.add(Calendar.HOUR_OF_DAY, iFrequency);
		}
		return iCalendar.getTime();
	}
}
