package com.ralletor.bg.core.server.ui.DateSelector;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Turns a date selection (a Short code under sVal plus optional Date1 and Date2) into a database
 * filter or an in-memory check. Every "now" is read from the default time zone and locale at call
 * time.
 */
public abstract class DS_IIF
{
	/**
	 * Keys of the parameter Hashtable: sVal maps to a Short selection code, sDate1 and sDate2 map
	 * to Dates.
	 */
	public static final String sVal = "Val";
	public static final String sDate1 = "Date1";
	public static final String sDate2 = "Date2";

	// The mode
	public static final short sModeDefault = 0;
	/**
	 * These modes are not read in this class; they are handed to the date text field.
	 */
	public static final short sModeNoFuture = 1;
	public static final short sModeNoPast = 2;
	
	// The value
	public static final short sAnyTime = 0;
	/**
	 * Codes are matched by value in both methods. sJobDueDate, sOther and sTodayPlus have no
	 * branch here, so they give a null filter and a false check.
	 */
	public static final short sYesterday = 1;
	public static final short sToday = 2;
	public static final short sTomorrow = 3;
	public static final short sLast7 = 4;
	public static final short sNext7 = 5;
	public static final short sLastWeek = 6;
	public static final short sThisWeek = 7;
	public static final short sNextWeek = 8;
	public static final short sLastMonth = 9;
	public static final short sThisMonth = 10;
	public static final short sNextMonth = 11;
	public static final short sOn = 12;
	public static final short sSince = 13;
	public static final short sBefore = 14;
	public static final short sBetween = 15;
	public static final short sBeforeToday = 16;
	public static final short sAfterToday = 17;
	public static final short sJobDueDate = 18;
	public static final short sOther = 19;
	public static final short sTodayPlus = 20;
	
	/**
	 * Builds the filter on aColumnName of aTableName. It returns null for sAnyTime and for any
	 * code without a branch, so null means no filter was built.
	 */
	public static DB_TFilter GetDateForDescription(String aTableName, String aColumnName, Hashtable aParameters)
	{
		// sVal must be present and a Short. A missing key throws NullPointerException on unboxing,
		// and any other type throws ClassCastException.
		short bDSVal = ((Short)aParameters.get(sVal)).shortValue();
		
		if(bDSVal == sAnyTime)
		{
			return null;
		}
		else if(bDSVal == sYesterday)
		{
			// If the value is 'Yesterday', find yesterdays date and find the
			// filter between the start and the end of yesterday

			Calendar bCal = Calendar.getInstance();
			bCal.add(Calendar.DATE, -1);
			bCal.set(Calendar.HOUR_OF_DAY, 0);
			bCal.set(Calendar.MINUTE, 0);
			bCal.set(Calendar.SECOND, 0);
			bCal.set(Calendar.MILLISECOND, 0);
			
			// getTime returns a new Date, so moving the calendar to the end of the day below
			// leaves bParams[0] unchanged. "BI" filters get {start, end}, and the end 23:59:59.999
			// leaves no gap before the next day's 00:00:00.000.
			Object[] bParams = new Object[] {bCal.getTime(), null};
			bCal.set(Calendar.HOUR_OF_DAY, 23);
			bCal.set(Calendar.MINUTE, 59);
			bCal.set(Calendar.SECOND, 59);
			bCal.set(Calendar.MILLISECOND, 999);
			bParams[1] = bCal.getTime();
			DB_TFilter bFilter = new DB_TFilter(aColumnName, "BI", bParams);
			bFilter.SetTableName(aTableName);
			
			return bFilter;
		}
		else if(bDSVal == sToday)
		{
			// If the value is 'Today', find the filter between the start
			// and the end of today

			Calendar bCal = Calendar.getInstance();
			bCal.set(Calendar.HOUR_OF_DAY, 0);
			bCal.set(Calendar.MINUTE, 0);
			bCal.set(Calendar.SECOND, 0);
			bCal.set(Calendar.MILLISECOND, 0);
			
			Object[] bParams = new Object[] {bCal.getTime(), null};
			bCal.set(Calendar.HOUR_OF_DAY, 23);
			bCal.set(Calendar.MINUTE, 59);
			bCal.set(Calendar.SECOND, 59);
			bCal.set(Calendar.MILLISECOND, 999);
			bParams[1] = bCal.getTime();
			DB_TFilter bFilter = new DB_TFilter(aColumnName, "BI", bParams);
			bFilter.SetTableName(aTableName);
			
			return bFilter;
		}
		else if(bDSVal == sTomorrow)
		{
			// If the value is 'Tomorrow', find tomorrow's date, reset the time to the start
			// of the day and find the filter between tomorrow and the end of tomorrow

			Calendar bCal = Calendar.getInstance();
			bCal.add(Calendar.DATE, 1);
			bCal.set(Calendar.HOUR_OF_DAY, 0);
			bCal.set(Calendar.MINUTE, 0);
			bCal.set(Calendar.SECOND, 0);
			bCal.set(Calendar.MILLISECOND, 0);
			
			Object[] bParams = new Object[] {bCal.getTime(), null};
			bCal.set(Calendar.HOUR_OF_DAY, 23);
			bCal.set(Calendar.MINUTE, 59);
			bCal.set(Calendar.SECOND, 59);
			bCal.set(Calendar.MILLISECOND, 999);
			bParams[1] = bCal.getTime();
			DB_TFilter bFilter = new DB_TFilter(aColumnName, "BI", bParams);
			bFilter.SetTableName(aTableName);
			
			return bFilter;
		}
		else if(bDSVal == sLast7)
		{
			// If the value is Last 7 Days, return the filter between the
			// start of the day 7 days ago and the end of today
			
			Calendar bCal = Calendar.getInstance();
			// The end is captured first because the calendar is then moved back. On Wed 10th the
			// range is 3rd 00:00:00.000 to 10th 23:59:59.999, which is eight calendar dates
			// counting today.
			bCal.set(Calendar.HOUR_OF_DAY, 23);
			bCal.set(Calendar.MINUTE, 59);
			bCal.set(Calendar.SECOND, 59);
			bCal.set(Calendar.MILLISECOND, 999);
			Object[] bParams = new Object[] {null, bCal.getTime()};
			
			bCal.add(Calendar.DATE, -7);
			bCal.set(Calendar.HOUR_OF_DAY, 0);
			bCal.set(Calendar.MINUTE, 0);
			bCal.set(Calendar.SECOND, 0);
			bCal.set(Calendar.MILLISECOND, 0);
			
			bParams[0] = bCal.getTime();
			DB_TFilter bFilter = new DB_TFilter(aColumnName, "BI", bParams);
			bFilter.SetTableName(aTableName);
			
			return bFilter;

		}
		else if(bDSVal == sNext7)
		{
			// If the value is Next 7 Days, return the filter between
			// the start of today til the end of the day 7 days from now
			
			Calendar bCal = Calendar.getInstance();
			
			bCal.set(Calendar.HOUR_OF_DAY, 0);
			bCal.set(Calendar.MINUTE, 0);
			bCal.set(Calendar.SECOND, 0);
			bCal.set(Calendar.MILLISECOND, 0);
			Object[] bParams = new Object[] {bCal.getTime(), null};
			
			// The start is captured before moving forward. On the 10th the range is 10th
			// 00:00:00.000 to 17th 23:59:59.999.
			bCal.add(Calendar.DATE, 7);
			bCal.set(Calendar.HOUR_OF_DAY, 23);
			bCal.set(Calendar.MINUTE, 59);
			bCal.set(Calendar.SECOND, 59);
			bCal.set(Calendar.MILLISECOND, 999);
			
			bParams[1] = bCal.getTime();
			DB_TFilter bFilter = new DB_TFilter(aColumnName, "BI", bParams);
			bFilter.SetTableName(aTableName);
			
			return bFilter;

		}
		else if(bDSVal == sLastWeek)
		{
			// If the value is Last Week, return the filter between the
			// beginning of last week and the end of last week
			
			Calendar bCal = Calendar.getInstance();
			// This moves to the first day of the current week, which depends on the default locale
			// (Sunday or Monday). With Monday first, on Wed 10th this gives Mon 8th; minus 7 gives
			// Mon 1st, and plus 6 below gives Sun 7th.
			bCal.set(Calendar.DAY_OF_WEEK, bCal.getFirstDayOfWeek());
			bCal.add(Calendar.DATE, -7);
			bCal.set(Calendar.HOUR_OF_DAY, 0);
			bCal.set(Calendar.MINUTE, 0);
			bCal.set(Calendar.SECOND, 0);
			bCal.set(Calendar.MILLISECOND, 0);

			Object[] bParams = new Object[] {bCal.getTime(), null};
			bCal.add(Calendar.DATE, 6);
			bCal.set(Calendar.HOUR_OF_DAY, 23);
			bCal.set(Calendar.MINUTE, 59);
			bCal.set(Calendar.SECOND, 59);
			bCal.set(Calendar.MILLISECOND, 999);
			
			bParams[1] = bCal.getTime();
			DB_TFilter bFilter = new DB_TFilter(aColumnName, "BI", bParams);
			bFilter.SetTableName(aTableName);
			
			return bFilter;

		}
		else if(bDSVal == sThisWeek)
		{
			// If the value is This Week, return the filter between the
			// beginning of this week and the end of this week
			
			Calendar bCal = Calendar.getInstance();
			// The start of the current week follows the default locale, and the end is six days
			// later.
			bCal.set(Calendar.DAY_OF_WEEK, bCal.getFirstDayOfWeek());
			bCal.set(Calendar.HOUR_OF_DAY, 0);
			bCal.set(Calendar.MINUTE, 0);
			bCal.set(Calendar.SECOND, 0);
			bCal.set(Calendar.MILLISECOND, 0);

			Object[] bParams = new Object[] {bCal.getTime(), null};
			bCal.add(Calendar.DATE, 6);
			bCal.set(Calendar.HOUR_OF_DAY, 23);
			bCal.set(Calendar.MINUTE, 59);
			bCal.set(Calendar.SECOND, 59);
			bCal.set(Calendar.MILLISECOND, 999);
			
			bParams[1] = bCal.getTime();
			DB_TFilter bFilter = new DB_TFilter(aColumnName, "BI", bParams);
			bFilter.SetTableName(aTableName);
			
			return bFilter;

		}
		else if(bDSVal == sNextWeek)
		{
			// If the value is Next Week, return the filter between
			// the start of next week and the end of next week
			
			Calendar bCal = Calendar.getInstance();
			// The calendar moves a week forward first, then back to that week's first day.
			bCal.add(Calendar.WEEK_OF_YEAR, 1);
			bCal.set(Calendar.DAY_OF_WEEK, bCal.getFirstDayOfWeek());
			bCal.set(Calendar.HOUR_OF_DAY, 0);
			bCal.set(Calendar.MINUTE, 0);
			bCal.set(Calendar.SECOND, 0);
			bCal.set(Calendar.MILLISECOND, 0);
			Object[] bParams = new Object[] {bCal.getTime(), null};
			
			
			bCal.add(Calendar.DATE, 6);
			bCal.set(Calendar.HOUR_OF_DAY, 23);
			bCal.set(Calendar.MINUTE, 59);
			bCal.set(Calendar.SECOND, 59);
			bCal.set(Calendar.MILLISECOND, 999);
			bParams[1] = bCal.getTime();
			
			DB_TFilter bFilter = new DB_TFilter(aColumnName, "BI", bParams);
			bFilter.SetTableName(aTableName);
			
			return bFilter;

		}
		
		else if(bDSVal == sLastMonth)
		{

			// If the value is last Month, Find the 1st day of last month and the last day of last month
			Calendar bCal = Calendar.getInstance();
			// On 31 March, adding -1 month clamps to 28 or 29 February; setting day 1 afterwards
			// gives 1 February either way.
			bCal.add(Calendar.MONTH, -1);
			bCal.set(Calendar.DAY_OF_MONTH, 1);
			bCal.set(Calendar.HOUR_OF_DAY, 0);
			bCal.set(Calendar.MINUTE, 0);
			bCal.set(Calendar.SECOND, 0);
			bCal.set(Calendar.MILLISECOND, 0);
			Object[] bParams = new Object[] {bCal.getTime(), null};
			
			// The last day is the first of the following month minus one day, e.g. 1 Feb to 1 Mar
			// to 28 or 29 Feb. Month lengths and leap years then need no table.
			bCal.add(Calendar.MONTH, 1);
			bCal.set(Calendar.DAY_OF_MONTH, 1);
			bCal.add(Calendar.DATE, -1);
			bCal.set(Calendar.HOUR_OF_DAY, 23);
			bCal.set(Calendar.MINUTE, 59);
			bCal.set(Calendar.SECOND, 59);
			bCal.set(Calendar.MILLISECOND, 999);
			bParams[1] = bCal.getTime();
			
			DB_TFilter bFilter = new DB_TFilter(aColumnName, "BI", bParams);
			bFilter.SetTableName(aTableName);
			
			return bFilter;


		}
	
		else if(bDSVal == sThisMonth)
		{

			// If the value is this Month, Find the 1st day of this month and the last day of this month
			Calendar bCal = Calendar.getInstance();
			// Day 1 must be set before the month is added; 31 Jan plus one month would clamp to
			// the end of February instead.
			bCal.set(Calendar.DAY_OF_MONTH, 1);
			bCal.set(Calendar.HOUR_OF_DAY, 0);
			bCal.set(Calendar.MINUTE, 0);
			bCal.set(Calendar.SECOND, 0);
			bCal.set(Calendar.MILLISECOND, 0);
			Object[] bParams = new Object[] {bCal.getTime(), null};
			
			bCal.add(Calendar.MONTH, 1);
			bCal.set(Calendar.DAY_OF_MONTH, 1);
			bCal.add(Calendar.DATE, -1);
			bCal.set(Calendar.HOUR_OF_DAY, 23);
			bCal.set(Calendar.MINUTE, 59);
			bCal.set(Calendar.SECOND, 59);
			bCal.set(Calendar.MILLISECOND, 999);
			bParams[1] = bCal.getTime();
			
			DB_TFilter bFilter = new DB_TFilter(aColumnName, "BI", bParams);
			bFilter.SetTableName(aTableName);
			
			return bFilter;


		}
		
		else if(bDSVal == sNextMonth)
		{

			// If the value is next Month, Find the 1st day of next month and the last day of next month
			Calendar bCal = Calendar.getInstance();
			// From 31 Jan, adding a month clamps to 28 or 29 Feb; setting day 1 afterwards gives 1
			// Feb.
			bCal.add(Calendar.MONTH, 1);
			bCal.set(Calendar.DAY_OF_MONTH, 1);
			bCal.set(Calendar.HOUR_OF_DAY, 0);
			bCal.set(Calendar.MINUTE, 0);
			bCal.set(Calendar.SECOND, 0);
			bCal.set(Calendar.MILLISECOND, 0);
			Object[] bParams = new Object[] {bCal.getTime(), null};
			
			bCal.add(Calendar.MONTH, 1);
			bCal.set(Calendar.DAY_OF_MONTH, 1);
			bCal.add(Calendar.DATE, -1);
			bCal.set(Calendar.HOUR_OF_DAY, 23);
			bCal.set(Calendar.MINUTE, 59);
			bCal.set(Calendar.SECOND, 59);
			bCal.set(Calendar.MILLISECOND, 999);
			bParams[1] = bCal.getTime();
			
			DB_TFilter bFilter = new DB_TFilter(aColumnName, "BI", bParams);
			bFilter.SetTableName(aTableName);
			
			return bFilter;


		}
		
		
		else if(bDSVal == sOn)
		{
			// If the value is On, then Date1 contains the date to use, and we
			// return the filter from the start to the end of that day.

			Date bDate1 = (Date)aParameters.get(sDate1);
			
			Calendar bCal = Calendar.getInstance();
			// Date1 must be present, because setTime with null throws NullPointerException. The
			// day boundaries are taken in the default time zone.
			bCal.setTime(bDate1);
			
			bCal.set(Calendar.HOUR_OF_DAY, 0);
			bCal.set(Calendar.MINUTE, 0);
			bCal.set(Calendar.SECOND, 0);

			Object[] bParams = new Object[] {bCal.getTime(), null};
			bCal.set(Calendar.HOUR_OF_DAY, 23);
			bCal.set(Calendar.MINUTE, 59);
			bCal.set(Calendar.SECOND, 59);
			bParams[1] = bCal.getTime();
			
			DB_TFilter bFilter = new DB_TFilter(aColumnName, "BI", bParams);
			bFilter.SetTableName(aTableName);

			return bFilter;

		}
		
		else if(bDSVal == sSince)
		{
			// If the value is Since, then return the filter on or after Date1

			Date bDate1 = (Date)aParameters.get(sDate1);
			
			// A single Date is passed here, not an array as in the "BI" ranges.
			DB_TFilter bFilter = new DB_TFilter(aColumnName, " >= ", bDate1);
			bFilter.SetTableName(aTableName);

			return bFilter;

		}
		else if(bDSVal == sBefore)
		{
			// If the value is Before, then return the filter before Date1

			Date bDate1 = (Date)aParameters.get(sDate1);
			
			DB_TFilter bFilter = new DB_TFilter(aColumnName, " < ", bDate1);
			bFilter.SetTableName(aTableName);
			
			return bFilter;
		}
		else if(bDSVal == sBetween)
		{
			// If the value is Between, then Date1 and Date2 must be
			// specified, and we return the filter between Date1 and Date2
						
			Date bDate1 = (Date)aParameters.get(sDate1);		
			Date bDate2 = (Date)aParameters.get(sDate2);
			// Date1 and Date2 go in as given, with no time-of-day adjustment and no check on their
			// order.
			Object[] bParams = new Object[] {bDate1, bDate2};

			DB_TFilter bFilter = new DB_TFilter(aColumnName, "BE", bParams);
			
			bFilter.SetTableName(aTableName);
			
			return bFilter;

		}
		else if(bDSVal == sBeforeToday)
		{
			// If the value is Before Today, we want the filter before now

			Date now = new Date();
			// The comparison is with the current instant, so earlier times today also match.
			DB_TFilter bFilter = new DB_TFilter(aColumnName, " < ", now);
			bFilter.SetTableName(aTableName);
			return bFilter;
			
		}
		else if(bDSVal == sAfterToday)
		{
			Date now = new Date();
			DB_TFilter bFilter = new DB_TFilter(aColumnName, " >= ", now);
			bFilter.SetTableName(aTableName);
			return bFilter;
		
		}

		// This is reached for sJobDueDate, sOther, sTodayPlus and unknown codes.
		return null;
	}
	
	/**
	 * Tests aDate against the selection in memory, using the clock at call time. sVal follows the
	 * same rules as in GetDateForDescription, and aDate must be non-null in branches that read it.
	 */
	public static boolean DateComplies(Date aDate, Hashtable aParameters)
	{

		
		short bDSVal = ((Short)aParameters.get(sVal)).shortValue();

		
		if(bDSVal == sAnyTime)
		{
			// Any date will do

			return true;
		}
		else if(bDSVal == sYesterday)
		{
			// If the value is 'Yesterday', find the date for yesterday
			// and see if the day matches

			Calendar bReportCal = Calendar.getInstance();
			bReportCal.setTime(aDate);			
			int bReportDay = bReportCal.get(Calendar.YEAR) * 1000 + bReportCal.get(Calendar.DAY_OF_YEAR);

			Calendar bCompareCal = Calendar.getInstance();
			bCompareCal.add(Calendar.DAY_OF_MONTH, -1);
			int bCompareDay = bCompareCal.get(Calendar.YEAR) * 1000 + bCompareCal.get(Calendar.DAY_OF_YEAR);

			return bReportDay == bCompareDay;
		}
		else if(bDSVal == sToday)
		{
			// If the value is 'Today'

			// Find the year and day of year for aDate
			Calendar bReportCal = Calendar.getInstance();
			bReportCal.setTime(aDate);			
			int bReportDay = bReportCal.get(Calendar.YEAR) * 1000 + bReportCal.get(Calendar.DAY_OF_YEAR);
			
			// Find today
			Calendar bCompareCal = Calendar.getInstance();
			int bCompareDay = bCompareCal.get(Calendar.YEAR) * 1000 + bCompareCal.get(Calendar.DAY_OF_YEAR);

			return bReportDay == bCompareDay;
		}
		else if(bDSVal == sTomorrow)
		{
			// If the value is 'Tomorrow', find the date for tomorrow
			// and see if the day matchs

			Calendar bReportCal = Calendar.getInstance();
			bReportCal.setTime(aDate);			
			int bReportDay = bReportCal.get(Calendar.YEAR) * 1000 + bReportCal.get(Calendar.DAY_OF_YEAR);

			Calendar bCompareCal = Calendar.getInstance();
			bCompareCal.add(Calendar.DAY_OF_MONTH, 1);
			int bCompareDay = bCompareCal.get(Calendar.YEAR) * 1000 + bCompareCal.get(Calendar.DAY_OF_YEAR);

			return bReportDay == bCompareDay;
		}
		else if(bDSVal == sLast7)
		{
			// If the value is last 7 days
			// See if the date 7 days ago is before aDate and the date
			// now is after aDate

			Calendar bReportCal = Calendar.getInstance();
			Calendar bCompareCal = Calendar.getInstance();
			bCompareCal.add(Calendar.DAY_OF_MONTH, -7);
			
			return (bCompareCal.getTime().before(aDate) && bReportCal.getTime().after(aDate));
		}
		else if(bDSVal == sNext7)
		{
			// If the value is next 7 days
			// See if the date now is before aDate and the date 7 days
			// time is after aDate

			Calendar bReportCal = Calendar.getInstance();
			Calendar bCompareCal = Calendar.getInstance();
			bCompareCal.add(Calendar.DAY_OF_MONTH, 7);
			
			return (bReportCal.getTime().before(aDate) && bCompareCal.getTime().after(aDate));

		}
		else if(bDSVal == sLastWeek)
		{
			// If the value is last week, check the week number for aDate
			// against the previous week number

			Calendar bReportCal = Calendar.getInstance();
			bReportCal.setTime(aDate);		
			int bReportWeek = bReportCal.getWeekYear() * 100 + bReportCal.get(Calendar.WEEK_OF_YEAR);
			
			Calendar bCompareCal = Calendar.getInstance();
			bCompareCal.add(Calendar.WEEK_OF_YEAR, -1);
			int bCompareWeek = bCompareCal.getWeekYear() * 100 + bCompareCal.get(Calendar.WEEK_OF_YEAR);
			
			return bReportWeek == bCompareWeek;
		}
		else if(bDSVal == sThisWeek)
		{
			// If the value is this week, check the week number for aDate
			// against the current week number

			Calendar bReportCal = Calendar.getInstance();
			bReportCal.setTime(aDate);		
			int bReportWeek = bReportCal.getWeekYear() * 100 + bReportCal.get(Calendar.WEEK_OF_YEAR);
			
			Calendar bCompareCal = Calendar.getInstance();
			int bCompareWeek = bCompareCal.getWeekYear() * 100 + bCompareCal.get(Calendar.WEEK_OF_YEAR);
			
			return bReportWeek == bCompareWeek;
		}
		else if(bDSVal == sNextWeek)
		{
			// If the value is next week, check the week number for 
			// aDate against the next week number

			Calendar bReportCal = Calendar.getInstance();
			bReportCal.setTime(aDate);		
			int bReportWeek = bReportCal.getWeekYear() * 100 + bReportCal.get(Calendar.WEEK_OF_YEAR);
			
			Calendar bCompareCal = Calendar.getInstance();
			bCompareCal.add(Calendar.WEEK_OF_YEAR, 1);
			int bCompareWeek = bCompareCal.getWeekYear() * 100 + bCompareCal.get(Calendar.WEEK_OF_YEAR);
			
			return bReportWeek == bCompareWeek;
		}
		
		else if(bDSVal == sLastMonth)
		{
			// If the value is last month, check the month number for 
			// aDate against the previous month number

			Calendar bReportCal = Calendar.getInstance();
			bReportCal.setTime(aDate);		
			int bReportMon = bReportCal.get(Calendar.YEAR) * 12 + bReportCal.get(Calendar.MONTH);
			
			Calendar bCompareCal = Calendar.getInstance();
			bCompareCal.add(Calendar.MONTH, -1);
			int bCompareMon = bCompareCal.get(Calendar.YEAR) * 12 + bCompareCal.get(Calendar.MONTH);
			
			return bReportMon == bCompareMon;
		}
		
	
		else if(bDSVal == sThisMonth)
		{
			// If the value is this month, check the month number for 
			// aDate against the current month number

			Calendar bReportCal = Calendar.getInstance();
			bReportCal.setTime(aDate);		
			int bReportMon = bReportCal.get(Calendar.YEAR) * 12 + bReportCal.get(Calendar.MONTH);
			
			Calendar bCompareCal = Calendar.getInstance();
			int bCompareMon = bCompareCal.get(Calendar.YEAR) * 12 + bCompareCal.get(Calendar.MONTH);
			
			return bReportMon == bCompareMon;
		}

		else if(bDSVal == sNextMonth)
		{
			// If the value is next month, check the month number for 
			// aDate against the next month number

			Calendar bReportCal = Calendar.getInstance();
			bReportCal.setTime(aDate);		
			int bReportMon = bReportCal.get(Calendar.YEAR) * 12 + bReportCal.get(Calendar.MONTH);
			
			Calendar bCompareCal = Calendar.getInstance();
			bCompareCal.add(Calendar.MONTH, 1);
			int bCompareMon = bCompareCal.get(Calendar.YEAR) * 12 + bCompareCal.get(Calendar.MONTH);
			
			return bReportMon == bCompareMon;
		}
		else if(bDSVal == sOn)
		{
			// If the value is On, then we should have a date 1 in
			// the parameters, and we compare aDate and Date1 to see
			// if they're on the same day
			
			if(aParameters.containsKey(sDate1))
			{
			
				// Check to see if the years and days match
				Date bDate1 = (Date)aParameters.get(sDate1);
				Calendar bCal = Calendar.getInstance();
				bCal.setTime(bDate1);	
				
				// DAY_OF_YEAR together with YEAR identifies one calendar day; 31 Dec of two
				// different years differs only in YEAR.
				int bPickDay = bCal.get(Calendar.DAY_OF_YEAR);
				int bPickYear = bCal.get(Calendar.YEAR);
				
				bCal.setTime(aDate);
				int bReportDay = bCal.get(Calendar.DAY_OF_YEAR);
				int bReportYear = bCal.get(Calendar.YEAR);
			
				return (bReportDay == bPickDay && bReportYear == bPickYear);

			}
			else
			{
				return false;
			}

		}
		else if(bDSVal == sSince)
		{
			// If the value is Since, then we should have a date 1 in
			// the parameters, and we compare aDate and Date1 to see
			// if aDate is after Date1
			
			if(aParameters.containsKey(sDate1))
			{
				Date bDate1 = (Date)aParameters.get(sDate1);
				// The comparison is strict, so aDate equal to Date1 does not match.
				return aDate.after(bDate1);
			}
			else
			{
				return false;
			}

		}
		else if(bDSVal == sBefore)
		{
			// If the value is Before, then we should have a date 1 in
			// the parameters, and we compare aDate and Date1 to see
			// if aDate is before Date1

			if(aParameters.containsKey(sDate1))
			{
				Date bDate1 = (Date)aParameters.get(sDate1);
				return aDate.before(bDate1);
			}
			else
			{
				return false;
			}

		}
		else if(bDSVal == sBetween)
		{
			// If the value is Between, then we should have a date 1 and 
			// date 2 in the parameters, and we compare aDate and see if 
			// it lies between Date1 and Date2

			if(aParameters.containsKey(sDate1) && aParameters.containsKey(sDate2))
			{
				Date bDate1 = (Date)aParameters.get(sDate1);
				Date bDate2 = (Date)aParameters.get(sDate2);

				// Both ends are strict, so dates equal to Date1 or Date2 do not match.
				return bDate1.before(aDate) && bDate2.after(aDate);
			}
			else
			{
				return false;
			}

		}
		else if(bDSVal == sBeforeToday)
		{
			return aDate.before(new Date());
		}

		else if(bDSVal == sAfterToday)
		{
			return aDate.after(new Date());
		}
		
		// Unmatched codes give false, whereas sAnyTime gives true.
		return false;
	}
}
