/*
 * Converts a date-selector value into a concrete Date relative to the current clock. A panel is a
 * Map whose "Val" entry chooses the rule and whose "Time", "Num", "Unit" and "Date" entries supply
 * its inputs. DateSelectorPanel4Value2Date handles panel maps only and counts offsets in days.
 * DateSelectorPanel5Value2Date also accepts a Date, a string resolved through a T_TName, or null,
 * and counts offsets in minutes, hours or days via getCalendarField. Neither method keeps state
 * between calls.
 */
package com.ralletor.bg.core.server.utl;

import com.ralletor.bg.core.server.templatenames.T_TName;

import jakarta.xml.bind.DatatypeConverter;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class UTL_TDateSelector {
    // Constants...
    public final static String sDS4_None = "None";
    public final static String sDS4_Immediate = "Immediate";
    public final static String sDS4_Today = "Today";
    public final static String sDS4_Tomorrow = "Tomorrow";
    public final static String sDS4_TodayPlus = "TodayPlus";
    public final static String sDS4_JobDueDate = "JobDueDate";
    public final static String sDS4_Custom = "Custom";
    public final static String sDS4_Other = "Other";
    
    /**
     * Keys read from a panel map.
     */
    public final static String sDS4_SmartName = "SmartName";
    public final static String sDS4_Val = "Val";
    public final static String sDS4_Num = "Num";
    public final static String sDS4_Unit = "Unit";
    public final static String sDS4_Date = "Date";
    public final static String sDS4_Time = "Time";
    public final static String sDS4_CustomVal = "CustomVal";
    public final static String sDS4_SmartNameVal = "SmartNameVal";
    
    /**
     * Units accepted under the "Unit" key; matching is case-sensitive, and getCalendarField treats
     * any other text as days.
     */
    public final static String sDS4_Minutes = "minutes";
    public final static String sDS4_Hours = "hours";
    public final static String sDS4_Days = "days";

	/**
	 * Throwing here stops instances being created, even through reflection, so the class is used
	 * only through its static methods.
	 */
	private UTL_TDateSelector() {
		super();
		throw new IllegalStateException("Utility class");
	}
	
    /**
     * Requires a non-null "Val" entry; "Today", "Tomorrow" and "TodayPlus" also need a Date under
     * "Time", and "TodayPlus" needs a Number under "Num". Any other selector returns null,
     * including "Immediate", "None" and "Custom".
     */
    static public Date DateSelectorPanel4Value2Date(final Date curDate, final Map<String, Object> pnl) {
        String sVal = (String) pnl.get(sDS4_Val);
        
        if (sVal.equals(sDS4_Today)) {
            Date outDate = (Date) pnl.get(sDS4_Time);
            Calendar cal = Calendar.getInstance();
            Calendar calin = Calendar.getInstance();
            calin.setTime(outDate);
            // Copying the 12-hour HOUR and AM_PM fields together carries the wall-clock time
            // across: with the clock at 2:37:15 PM and "Time" holding 9:05 AM, the result is today
            // at 9:05:00.000 AM. The date part of "Time" is ignored.
            cal.set(Calendar.HOUR, calin.get(Calendar.HOUR));
            cal.set(Calendar.AM_PM, calin.get(Calendar.AM_PM));
            cal.set(Calendar.MINUTE, calin.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MILLISECOND,0);
            return (cal.getTime());
        }
        else if (sVal.equals(sDS4_Tomorrow)) {
            Calendar cal = Calendar.getInstance();
            Date outDate = (Date) pnl.get(sDS4_Time);
            Calendar calin = Calendar.getInstance();
            calin.setTime(outDate);
            // The day is advanced before the clock time is set, so the result is tomorrow at the
            // chosen time even when that time is earlier than now.
            cal.add(Calendar.DATE, 1);
            cal.set(Calendar.HOUR, calin.get(Calendar.HOUR));
            cal.set(Calendar.AM_PM, calin.get(Calendar.AM_PM));
            cal.set(Calendar.MINUTE, calin.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MILLISECOND,0);
            return (cal.getTime());
        }
        else if (sVal.equals(sDS4_TodayPlus)) {
            Calendar cal = Calendar.getInstance();
            Date outDate = (Date) pnl.get(sDS4_Time);
            // A negative count moves the date back, e.g. -2 gives two days ago at the chosen time.
            int nDays = ( (Number) pnl.get(sDS4_Num)).intValue();
            Calendar calin = Calendar.getInstance();
            calin.setTime(outDate);
            cal.add(Calendar.DATE,nDays);
            cal.set(Calendar.HOUR, calin.get(Calendar.HOUR));
            cal.set(Calendar.AM_PM, calin.get(Calendar.AM_PM));
            cal.set(Calendar.MINUTE, calin.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MILLISECOND,0);
            return (cal.getTime());
        }
        else if (sVal.equals(sDS4_JobDueDate)) {
            // The job's own due date is passed through unchanged.
            return (curDate);
        }
        else if (sVal.equals(sDS4_Other)) {
            return ((Date) pnl.get(sDS4_Date));
        }

        // Selector text not matched above.
        return (null);
    }

    /**
     * Lenient overload: an unparsable date string yields null instead of an exception.
     */
    static public Date DateSelectorPanel5Value2Date(final Date curDate, final T_TName idMap, final Object oVal) {
    	return (DateSelectorPanel5Value2Date(curDate, idMap, oVal, true));
    }
    /**
     * Dispatches on the runtime type of oVal: null gives null, a Map is read as a panel, a Date is
     * returned as is, a String is resolved and parsed, and any other type throws
     * IllegalArgumentException.
     */
    static public Date DateSelectorPanel5Value2Date(final Date curDate, final T_TName idMap, final Object oVal, boolean lenient) {
        if (oVal == null) {
        	return (null);
        }

        if (oVal instanceof Map) {
	        Map<String, Object> pnl = (Map<String, Object>) oVal;
    	    String sVal = (String) pnl.get(sDS4_Val);
    	    
    	    if (sVal.equals(sDS4_Today)) {
    	    	Date outDate = (Date) pnl.get(sDS4_Time);
    	    	Calendar cal = Calendar.getInstance();
    	    	Calendar calin = Calendar.getInstance();
    	    	calin.setTime(outDate);
    	        cal.set (Calendar.HOUR, calin.get(Calendar.HOUR));
    	        cal.set (Calendar.AM_PM, calin.get(Calendar.AM_PM));
   	        	cal.set (Calendar.MINUTE, calin.get(Calendar.MINUTE));
    	        cal.set (Calendar.SECOND, 0);
    	        cal.set (Calendar.MILLISECOND, 0);
    	        return(cal.getTime());
    	    }
    	    else if (sVal.equals (sDS4_Tomorrow)) {
    	    	Calendar cal = Calendar.getInstance();
      	    	Date outDate = (Date) pnl.get(sDS4_Time);
    	    	Calendar calin = Calendar.getInstance();
    	    	calin.setTime(outDate);
    	        cal.add (Calendar.DATE, 1);
    	        cal.set (Calendar.HOUR, calin.get(Calendar.HOUR));
    	        cal.set (Calendar.AM_PM, calin.get(Calendar.AM_PM));
    	        cal.set (Calendar.MINUTE, calin.get(Calendar.MINUTE));
    	        cal.set (Calendar.SECOND, 0);
    	        cal.set (Calendar.MILLISECOND, 0);
    	        return(cal.getTime());
    	    }
    	    else if (sVal.equals (sDS4_TodayPlus)) {
    	        String sUnits = (String) pnl.get (sDS4_Unit);
    	        if (sUnits == null) {
    	        	sUnits = sDS4_Days;
    	        }
    	        int nDelta = 0;
    	        try {
    	        	// "Num" may be text to resolve through idMap or a Number. Casting a Number to
    	        	// String throws ClassCastException, which the next handler uses to read it as
    	        	// a Number instead. Resolved text that is not an integer makes the whole call
    	        	// return null.
    	        	nDelta = Integer.parseInt(idMap.Resolve((String)pnl.get(sDS4_Num)));
    	        }
    	        catch (ClassCastException ce) {
    	        	nDelta = ((Number) pnl.get(sDS4_Num)).intValue();
    	        }
    	        catch (NumberFormatException nfe) {
    	        	nfe.printStackTrace();
    	        	return(null);
    	        }
    	        Calendar cal = Calendar.getInstance();
    	        // For hour and minute units only the offset is applied to the current time: "Unit"
    	        // "hours" with "Num" "3" at 10:42:30 gives 13:42:00.000.
    	        cal.add (getCalendarField(sUnits), nDelta);
    	        // Only a day offset takes its clock time from "Time". An unknown unit such as
    	        // "weeks" is added as days by getCalendarField but fails this test, so it keeps
    	        // the current clock time.
    	        if (sDS4_Days.equals (sUnits)) {
      	         	Date outDate = (Date) pnl.get(sDS4_Time);
    	        	Calendar calin = Calendar.getInstance();
    	        	calin.setTime(outDate);
        	        cal.set (Calendar.HOUR, calin.get(Calendar.HOUR));
        	        cal.set (Calendar.AM_PM, calin.get(Calendar.AM_PM));
        	        cal.set (Calendar.MINUTE, calin.get(Calendar.MINUTE));
    	        }
    	        cal.set (Calendar.SECOND, 0);
    	        cal.set (Calendar.MILLISECOND, 0);
    	        return(cal.getTime());
    	    }
    	    else if (sVal.equals (sDS4_JobDueDate)) {
    	        return (curDate);
    	    }
    	    else if (sVal.equals (sDS4_Other)) {
    	        return ((Date)pnl.get (sDS4_Date));
    	    }
    	    else if (sVal.equals (sDS4_Immediate)) {
    	    	// "Immediate" means the current moment, seconds and milliseconds included.
    	    	Date dV = Calendar.getInstance().getTime();
    	        return (dV);
    	    }
    	    else if (sVal.equals (sDS4_None)) {
    	    	return (null);
    	    }
    	    else {
    	        return (null);
    	    }
    	}
        
    	if (oVal instanceof Date) {
    		return ((Date) oVal);
    	}

    	if (oVal instanceof String) {
            String sDateTime = idMap.Resolve((String)oVal);
            String sVal = sDateTime != null ? sDateTime.toString() : null;
            // The string is parsed only if idMap.WasFullyResolved accepts the resolved text
            // against the original; otherwise null is returned whether or not the call is lenient.
            if (idMap.WasFullyResolved(sVal,(String)oVal)) {
            	try {
            		// DatatypeConverter parses the XML Schema dateTime lexical form, a date, a 'T'
            		// and a time with an optional zone, and throws IllegalArgumentException for
            		// other text.
            		Calendar cal = DatatypeConverter.parseDateTime(sVal);
            		return (cal.getTime());
            	}
            	catch (java.lang.IllegalArgumentException iae) {
					// Lenient callers get null after the trace is printed; strict callers get a
					// new exception carrying the resolved text, with the parse failure as its
					// cause.
					if (lenient) {
						iae.printStackTrace();
						return (null);
					}
					else {
		        		throw (new java.lang.IllegalArgumentException("Invalid date: "+sVal,iae));
					}
            	}
            }

            return (null);
    	}

    	throw (new java.lang.IllegalArgumentException("Invalid date: "+oVal));
    }
    
    /**
     * Maps a unit name to the Calendar field that Calendar.add should change; any unrecognised or
     * null unit falls back to DATE. Adding to HOUR or MINUTE carries into larger fields, so 90
     * minutes after 23:00 lands at 00:30 the next day.
     */
    private static int getCalendarField (String sUnits) {
		if (sDS4_Days.equals (sUnits)) {
			return (Calendar.DATE);
		}
		else if (sDS4_Hours.equals (sUnits)) {
			return (Calendar.HOUR);
		}
		else if (sDS4_Minutes.equals (sUnits)) {
			return (Calendar.MINUTE);
		}

		return (Calendar.DATE);
    }
}
