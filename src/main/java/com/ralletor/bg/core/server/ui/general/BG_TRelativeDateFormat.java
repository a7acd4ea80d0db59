package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

/**
 * This class can format dates as "today XX:XX",  "tomorrow XX:XX", "yesterday
 * XX:XX" or as a full date string.
 */
public class BG_TRelativeDateFormat extends DateFormat {
	
	private DateFormat iTimeFormat;
	private DateFormat iDateTimeFormat;
	
	/**
	 * The time format and the date time format both use the short style.
	 */
	public BG_TRelativeDateFormat() {
		iTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		iDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}
	
	/***
	 * An instance with the given styles is created.
	 * @param dateStyle The style that must be used for date time formatting.
	 * @param timeStyle The style that must be used for time formatting.
	 */
	public BG_TRelativeDateFormat(int dateStyle, int timeStyle) {
		iTimeFormat = DateFormat.getTimeInstance(timeStyle);
		iDateTimeFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle);
	}
	
	@Override
	public StringBuffer format(Date aDate, StringBuffer arg0, FieldPosition arg1) {
		// Zero begin and end indexes: the output never reports a field position.
		arg1.setBeginIndex(0);
		arg1.setEndIndex(0);
		// Uses the default time zone, and the day is compared to the clock at each call. A null
		// date fails at setTime.
		Calendar aDateCalendar = Calendar.getInstance();
		aDateCalendar.setTime(aDate);
		{
			Calendar today = Calendar.getInstance();
			if (equalDay(today, aDateCalendar)) {
				arg0.append(Loc.translate("application.date.TODAY") + " " + iTimeFormat.format(aDate));
				return arg0;
			}
		}
		{
			Calendar tomorrow = Calendar.getInstance();
			// Adding to DAY_OF_MONTH rolls over the month and year, so Dec 31 plus one day is Jan
			// 1 of the next year, matched by YEAR and DAY_OF_YEAR.
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);
			if (equalDay(tomorrow, aDateCalendar)) {
				arg0.append(Loc.translate("application.date.TOMORROW") + " " + iTimeFormat.format(aDate));
				return arg0;
			}
		}
		{
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DAY_OF_MONTH, -1);
			if (equalDay(yesterday, aDateCalendar)) {
				arg0.append(Loc.translate("application.date.YESTERDAY") + " " + iTimeFormat.format(aDate));
				return arg0;
			}
		}
		arg0.append(iDateTimeFormat.format(aDate));
		return arg0;
	}
	
	@Override
	public Date parse(String aSource, ParsePosition aPos) {
		// Parsing is not supported; DateFormat.parse(String) calls this and fails too.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Compares calendar days only and ignores time of day.
	 */
	private static boolean equalDay(Calendar aCal1, Calendar aCal2) {
		return (aCal1.get(Calendar.YEAR) == aCal2.get(Calendar.YEAR)) && (aCal1.get(Calendar.DAY_OF_YEAR) == aCal2.get(Calendar.DAY_OF_YEAR));
	}
	
}
