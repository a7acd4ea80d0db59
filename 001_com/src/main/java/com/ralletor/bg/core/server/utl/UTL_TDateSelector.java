/*
 * Turns the value held by a date-selector panel into a concrete Date. The value is a Hashtable
 * whose "Val" entry picks a mode, with "Time", "Num", "Unit" and "Date" entries giving its
 * details. Modes built from today copy the hour, AM/PM and minute of the stored time onto the
 * current date and zero seconds and milliseconds. The panel-5 variant also accepts a plain string,
 * resolved through the sender and parsed as an XML Schema dateTime. Its TodayPlus mode can also
 * shift by minutes or hours.
 */
package com.ralletor.bg.core.server.utl;

import com.ralletor.bg.core.server.templatenames.T_TName;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import javax.xml.bind.DatatypeConverter;

/**
 *<p>Various methods related to DateSelectors.</p>
 */

public class UTL_TDateSelector {
	
	public static final String sDS4_None="None";
	public static final String sDS4_Immediate="Immediate";
	public static final String sDS4_Today="Today";
	public static final String sDS4_Tomorrow="Tomorrow";
	public static final String sDS4_TodayPlus="TodayPlus";
	public static final String sDS4_JobDueDate="JobDueDate";
	public static final String sDS4_Custom="Custom";
	public static final String sDS4_Other="Other";
	public static final String sDS4_SmartName="SmartName";
	
	public static final String sDS4_Val="Val";
	public static final String sDS4_Num="Num";
	public static final String sDS4_Unit="Unit";
	public static final String sDS4_Date="Date";
	public static final String sDS4_Time="Time";
	public static final String sDS4_CustomVal="CustomVal";
	public static final String sDS4_SmartNameVal="SmartNameVal";
	
	public static final String sDS4_Minutes = "minutes";
	public static final String sDS4_Hours ="hours";
	public static final String sDS4_Days = "days";
	
	
	/**
	 *<p>Extracts the date from a DateSelectorPanel4.</p>
	 */
	public static Date DateSelectorPanel4Value2Date(Date aJobDueDate, Hashtable aVal)
	{
		// A table with no "Val" entry throws NullPointerException at the first equals call below.
		String lVal=(String) aVal.get(sDS4_Val);
		
		if(lVal.equals(sDS4_Today))
			{
			Date lTime=(Date)aVal.get(sDS4_Time);
			Calendar lToday=GregorianCalendar.getInstance();
			Calendar lTimeCal=GregorianCalendar.getInstance();
			
			lTimeCal.setTime(lTime);
			// Calendar.HOUR is the 12-hour field, so AM_PM must be copied too; a stored 14:30
			// gives HOUR 2 and AM_PM PM, which together rebuild 14:30 on today's date.
			lToday.set(Calendar.HOUR, lTimeCal.get(Calendar.HOUR));
			lToday.set(Calendar.AM_PM, lTimeCal.get(Calendar.AM_PM));
			lToday.set(Calendar.MINUTE, lTimeCal.get(Calendar.MINUTE));
			lToday.set(Calendar.SECOND, 0);
			lToday.set(Calendar.MILLISECOND, 0);
			return lToday.getTime();
			}
		else if(lVal.equals(sDS4_Tomorrow))
			{
			Calendar lTomorrow=GregorianCalendar.getInstance();
			Date lTime=(Date)aVal.get(sDS4_Time);
			Calendar lTimeCal=GregorianCalendar.getInstance();
			
			lTimeCal.setTime(lTime);
			// Adding the day before setting the time lets Calendar roll over month and year ends,
			// so the last day of a month moves to the first of the next.
			lTomorrow.add(Calendar.DAY_OF_MONTH, 1);
			lTomorrow.set(Calendar.HOUR, lTimeCal.get(Calendar.HOUR));
			lTomorrow.set(Calendar.AM_PM, lTimeCal.get(Calendar.AM_PM));
			lTomorrow.set(Calendar.MINUTE, lTimeCal.get(Calendar.MINUTE));
			lTomorrow.set(Calendar.SECOND, 0);
			lTomorrow.set(Calendar.MILLISECOND, 0);
			return lTomorrow.getTime();
			
			}
		else if(lVal.equals(sDS4_TodayPlus))
			{
			Calendar lTomorrow=GregorianCalendar.getInstance();
			Date lTime=(Date)aVal.get(sDS4_Time);
			// Here Num must already be a Number; a String value throws ClassCastException, which
			// this method does not catch.
			int lNum = ((Number)aVal.get(sDS4_Num)).intValue();
			Calendar lTimeCal=GregorianCalendar.getInstance();
				
			lTimeCal.setTime(lTime);
			// A negative Num moves the date back by that many days, and zero gives today.
			lTomorrow.add(Calendar.DAY_OF_MONTH, lNum);
			lTomorrow.set(Calendar.HOUR, lTimeCal.get(Calendar.HOUR));
			lTomorrow.set(Calendar.AM_PM, lTimeCal.get(Calendar.AM_PM));
			lTomorrow.set(Calendar.MINUTE, lTimeCal.get(Calendar.MINUTE));
			lTomorrow.set(Calendar.SECOND, 0);
			lTomorrow.set(Calendar.MILLISECOND, 0);
			return lTomorrow.getTime();
			}
		else if(lVal.equals(sDS4_JobDueDate))
			{
			return aJobDueDate;
			}	
		else if(lVal.equals(sDS4_Other))
			{
			// The stored date is returned as is, or null when the table has no "Date" entry.
			return (Date)aVal.get(sDS4_Date);
			}
		else return null;
	}
	
	/**
	 * Maps the string used to specify the period unit to the corresponding field that {@link Calendar#add(int, int)} uses.
	 * If the unit is not recognized, it defaults to days.
	 * 
	 * @param unit Period unit to convert. Values are "days", "hours", and "minutes".
	 * @return the matching {@link Calendar} field.
	 */
	private static int getCalendarField(String unit) {
		if (sDS4_Days.equals(unit)) {
			return Calendar.DAY_OF_MONTH;
		}
		else if (sDS4_Hours.equals(unit)) {
			return Calendar.HOUR;
		}
		else if (sDS4_Minutes.equals(unit)) {
			return Calendar.MINUTE;
		}
		else {
			return Calendar.DAY_OF_MONTH;
		}
	}
	
	/**
	 *<p>Extracts the date from a DateSelectorPanel5 value, which is either a {@link Hashtable}
	 * or a date string that may contain names to be resolved.</p>
	 */
	public static Date DateSelectorPanel5Value2Date(Date aJobDueDate, T_TName sender, Object anUnknown)
	{
		try {
			// A value that is not a Hashtable throws ClassCastException here, and the catch below
			// then handles it as a date string.
			Hashtable aVal = (Hashtable) anUnknown;
			if (aVal == null) {
				return null;
			}
			String lVal = (String) aVal.get(sDS4_Val);

			if (lVal.equals(sDS4_Today))
			{
				Date lTime = (Date) aVal.get(sDS4_Time);
				Calendar lToday = GregorianCalendar.getInstance();
				Calendar lTimeCal = GregorianCalendar.getInstance();

				lTimeCal.setTime(lTime);
				lToday.set(Calendar.HOUR, lTimeCal.get(Calendar.HOUR));
				lToday.set(Calendar.AM_PM, lTimeCal.get(Calendar.AM_PM));
				lToday.set(Calendar.MINUTE, lTimeCal.get(Calendar.MINUTE));
				lToday.set(Calendar.SECOND, 0);
				lToday.set(Calendar.MILLISECOND, 0);
				return lToday.getTime();

			}
			else if (lVal.equals(sDS4_Tomorrow))
			{
				Calendar lTomorrow = GregorianCalendar.getInstance();
				Date lTime = (Date) aVal.get(sDS4_Time);
				Calendar lTimeCal = GregorianCalendar.getInstance();

				lTimeCal.setTime(lTime);
				lTomorrow.add(Calendar.DAY_OF_MONTH, 1);
				lTomorrow.set(Calendar.HOUR, lTimeCal.get(Calendar.HOUR));
				lTomorrow.set(Calendar.AM_PM, lTimeCal.get(Calendar.AM_PM));
				lTomorrow.set(Calendar.MINUTE, lTimeCal.get(Calendar.MINUTE));
				lTomorrow.set(Calendar.SECOND, 0);
				lTomorrow.set(Calendar.MILLISECOND, 0);
				return lTomorrow.getTime();

			}
			else if (lVal.equals(sDS4_TodayPlus))
			{
				String unit = (String)aVal.get(sDS4_Unit);
				if (unit == null) {
					// Default to days
					unit = sDS4_Days;
				}
				
				int days = 0;
				try {
					// A Num held as a String is passed through the sender's Resolve before
					// parsing, so it may name a value rather than spell a number.
					days = Integer.parseInt(sender.Resolve((String)aVal.get(sDS4_Num)));
				}
				catch (ClassCastException ex) {
					// Handle "Num" being stored as a Number
					days = ((Number)aVal.get(sDS4_Num)).intValue();
				}
				catch (NumberFormatException ex) {
					// "Num" resolved to something that could not be converted to a number
					ex.printStackTrace();
					// An unparsable Num yields null rather than a date.
					return null;
				}
				
				Calendar c = GregorianCalendar.getInstance();
				// With unit "hours" and Num 2 the current time moves forward two hours; the stored
				// Time is then ignored.
				c.add(getCalendarField(unit), days);
				
				if (sDS4_Days.equals(unit)) {
					// Set the hours, minutes, and AMPM only when days are specified
					Date lTime = (Date)aVal.get(sDS4_Time);
					Calendar lTimeCal = GregorianCalendar.getInstance();
					lTimeCal.setTime(lTime);
					
					c.set(Calendar.HOUR, lTimeCal.get(Calendar.HOUR));
					c.set(Calendar.AM_PM, lTimeCal.get(Calendar.AM_PM));
					c.set(Calendar.MINUTE, lTimeCal.get(Calendar.MINUTE));
				}
				
				// Seconds are zeroed for every unit, so an hours or minutes shift keeps the
				// current minute but drops its seconds.
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				return c.getTime();
			}
			else if (lVal.equals(sDS4_JobDueDate))
			{
				return aJobDueDate;
			}
			else if (lVal.equals(sDS4_Other))
			{
				return (Date) aVal.get(sDS4_Date);
			}
			else if (lVal.equals(sDS4_Immediate))
			{
				// Unlike the other modes, this returns the current moment with seconds and
				// milliseconds intact.
				return GregorianCalendar.getInstance().getTime();
			}
			else if (lVal.equals(sDS4_None))
			{
				// FIXME: Handle none
				return null;
			}
			else return null;
		}
		catch (ClassCastException ex) {
			// A string value is resolved first, and only a result that WasFullyResolved accepts is
			// parsed; otherwise null is returned.
			String aDate = sender.Resolve((String)anUnknown);
			if(sender.WasFullyResolved(aDate, (String)anUnknown))
				{
		        try {
					// DatatypeConverter expects the XML Schema dateTime form, with a T between
					// date and time; other text throws IllegalArgumentException and gives null.
					Date d = DatatypeConverter.parseDateTime(aDate).getTime();
					return d;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return null;
				}
				}
			else
				{
				return null;
				}
		}
	}
}
