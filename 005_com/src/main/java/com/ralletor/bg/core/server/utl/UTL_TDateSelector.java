/*
 * Turns a date-selector value, held as a Hashtable keyed by the names below, into a concrete Date.
 * The Val entry picks the case. Today, Tomorrow and TodayPlus start from the current moment and
 * take hour, AM/PM and minute from the Time entry. JobDueDate returns the caller's due date, and
 * Other returns the Date entry. DateSelectorPanel5Value2Date adds Immediate and None, lets
 * TodayPlus count days, hours or minutes through getCalendarField, resolves a textual Num through
 * the job name, and parses a resolved date string when its argument is not a Hashtable.
 */
package com.ralletor.bg.core.server.utl;

import com.ralletor.bg.core.server.templatenames.T_TName;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import javax.xml.bind.DatatypeConverter;

public class UTL_TDateSelector 
{
  /**
   * Values of the Val entry, compared with equals, so case must match exactly. Custom, like any
   * value not handled below, ends in a null result.
   */
  public static final String    sDS4_None  = "None",
                                sDS4_Immediate = "Immediate",
                                sDS4_Today = "Today",
                                sDS4_Tomorrow = "Tomorrow",
                                sDS4_TodayPlus = "TodayPlus",
                                sDS4_JobDueDate = "JobDueDate",
                                sDS4_Custom = "Custom",
                                sDS4_Other = "Other";
  public static final String    sDS4_SmartName      = "SmartName",
                                sDS4_Val            = "Val"; 
  /**
   * Keys for per-case data as read below: Num is the TodayPlus count, Unit its unit, Date the
   * fixed date for Other, and Time the clock time for relative dates.
   */
  public static final String    sDS4_Num            = "Num",
                                sDS4_Unit           = "Unit",
                                sDS4_Date           = "Date",
                                sDS4_Time           = "Time",
                                sDS4_CustomVal      = "CustomVal",
                                sDS4_SmartNameVal   = "SmartNameVal";
  public static final String    sDS4_Minutes = "minutes",
                                sDS4_Hours   = "hours",
                                sDS4_Days    = "days";
  
  
  /**
   * A missing Val throws NullPointerException at the first equals. TodayPlus here always counts
   * days and needs Num to be a Number. Immediate and None fall through to null.
   */
  public static Date DateSelectorPanel4Value2Date(Date job_duedate, Hashtable date4_h) 
  {
    String      val = (String) date4_h.get( sDS4_Val);

    Calendar   cal;

    if (val.equals(sDS4_Today)) 
    {
      Date        time = (Date) (date4_h.get( sDS4_Time));  
      Calendar    time_cal;
      
      cal         = GregorianCalendar.getInstance();
      time_cal    = GregorianCalendar.getInstance();
      time_cal.setTime( time);
      
      // HOUR runs 0-11, so AM_PM must be copied with it to keep the hour of day: a Time of 15:30
      // gives HOUR 3 and PM, so the result is today at 15:30.
      cal.set( Calendar.HOUR , time_cal.get( Calendar.HOUR));
      cal.set( Calendar.AM_PM, time_cal.get( Calendar.AM_PM));
      cal.set( Calendar.MINUTE, time_cal.get( Calendar.MINUTE));
      
      // Clearing seconds and milliseconds puts the result exactly on the minute instead of keeping
      // the current clock's seconds.
      cal.set( Calendar.SECOND,0);
      cal.set( Calendar.MILLISECOND,0); 
      
      return( cal.getTime());
    }
    else 
    if (val.equals(sDS4_Tomorrow)) 
    {
      cal = GregorianCalendar.getInstance();
      
      Date time = (Date) (date4_h.get( sDS4_Time));  
      Calendar time_cal = GregorianCalendar.getInstance();
      time_cal.setTime( time);
      
      cal.add( Calendar.DATE,1);
      cal.set( Calendar.HOUR , time_cal.get( Calendar.HOUR));
      cal.set( Calendar.AM_PM, time_cal.get( Calendar.AM_PM));
      cal.set( Calendar.MINUTE, time_cal.get( Calendar.MINUTE));
      
      cal.set( Calendar.SECOND,0);
      cal.set( Calendar.MILLISECOND,0); 
      return( cal.getTime());
    }
    else 
    if (val.equals(sDS4_TodayPlus)) 
    {   
      cal = GregorianCalendar.getInstance();
        
      Date time = (Date) (date4_h.get( sDS4_Time));  
      int add =  ((Number)(date4_h.get( sDS4_Num))).intValue(); 
      Calendar time_cal = GregorianCalendar.getInstance();
      time_cal.setTime( time);
      
      cal.add( Calendar.DATE,add);
      cal.set( Calendar.HOUR , time_cal.get( Calendar.HOUR));
      cal.set( Calendar.AM_PM, time_cal.get( Calendar.AM_PM));
      cal.set( Calendar.MINUTE, time_cal.get( Calendar.MINUTE));
      
      cal.set( Calendar.SECOND,0);
      cal.set( Calendar.MILLISECOND,0); 
      return( cal.getTime());
    }
    else if (val.equals( sDS4_JobDueDate))
    {
      return( job_duedate);
    }
    else if(val.equals( sDS4_Other))
    {
      return( (Date)(date4_h.get( sDS4_Date)));
    }
    return(null);
  }
  
  /**
   * Null or unknown units fall back to DATE, so they count as days.
   */
  private static int getCalendarField(String unit)
  {
    if (sDS4_Days.equals(unit))
    {
      return Calendar.DATE;
    }
    if (sDS4_Hours.equals(unit))
    {
      return Calendar.HOUR;
    }
    if (sDS4_Minutes.equals(unit))
    {
      return Calendar.MINUTE;
    }
    return Calendar.DATE;
  }
  
  /**
   * A null argument returns null here, and date4_o may be either the selector Hashtable or a date
   * string.
   */
  public static Date DateSelectorPanel5Value2Date(Date job_duedate, T_TName job_name,Object date4_o)
  {
    try
    {
      Hashtable date4_h = (Hashtable)date4_o;
      if (date4_h == null)
      {
        return( null);
      }
      
      String val = (String) date4_h.get( sDS4_Val);
      
      Calendar cal;
      
      if (val.equals(sDS4_Today))
      {
        Date time = (Date) (date4_h.get( sDS4_Time));  
        Calendar time_cal;
        
        cal         = GregorianCalendar.getInstance();
        time_cal    = GregorianCalendar.getInstance();
        time_cal.setTime( time);
        
        cal.set( Calendar.HOUR , time_cal.get( Calendar.HOUR));
        cal.set( Calendar.AM_PM, time_cal.get( Calendar.AM_PM));
        cal.set( Calendar.MINUTE, time_cal.get( Calendar.MINUTE));
        
        cal.set( Calendar.SECOND,0);
        cal.set( Calendar.MILLISECOND,0); 
        
        return( cal.getTime());
      }
      else 
      if (val.equals(sDS4_Tomorrow)) 
      {
        cal = GregorianCalendar.getInstance();
        
        Date time = (Date) (date4_h.get( sDS4_Time));  
        Calendar time_cal = GregorianCalendar.getInstance();
        time_cal.setTime( time);
        
        cal.add( Calendar.DATE,1);
        cal.set( Calendar.HOUR , time_cal.get( Calendar.HOUR));
        cal.set( Calendar.AM_PM, time_cal.get( Calendar.AM_PM));
        cal.set( Calendar.MINUTE, time_cal.get( Calendar.MINUTE));
        
        cal.set( Calendar.SECOND,0);
        cal.set( Calendar.MILLISECOND,0); 
        return( cal.getTime());
      }
      else 
      if (val.equals(sDS4_TodayPlus)) 
      {   
        // Only a missing Unit defaults to days. An unrecognized Unit still adds days through
        // getCalendarField, but it skips the Time copy below, because that step checks for the
        // exact days value.
        String unit = (String)(date4_h.get( sDS4_Unit));
        if(unit == null)
        {
          unit = sDS4_Days;
        }

        int add = 0; 
        try
        {
          // the number may be a template string to resolve against the job name
          String tmp = (String)(date4_h.get( sDS4_Num));
          // A Num stored as a Number fails this String cast and is read in the ClassCastException
          // handler. Text that is not an integer after resolving prints a stack trace and returns
          // null.
          add = Integer.parseInt(job_name.Resolve(tmp));
        }
        catch(ClassCastException e)
        {
          add =  ((Number)(date4_h.get( sDS4_Num))).intValue(); 
        }
        catch(NumberFormatException e)
        {
          e.printStackTrace();
          return null;
        }

        cal = GregorianCalendar.getInstance();
        // At 10:17:42 with Num 90 and Unit minutes, the result is 11:47:00.000. With Num 3 and
        // Unit days, it is three days ahead at the Time entry's clock time.
        cal.add( getCalendarField(unit),add);
        
        if(UTL_TDateSelector.sDS4_Days.equals(unit))
        { 
          Date time = (Date) (date4_h.get( sDS4_Time));  
          Calendar time_cal = GregorianCalendar.getInstance();
          time_cal.setTime( time);
          
          cal.set( Calendar.HOUR , time_cal.get( Calendar.HOUR));
          cal.set( Calendar.AM_PM, time_cal.get( Calendar.AM_PM));
          cal.set( Calendar.MINUTE, time_cal.get( Calendar.MINUTE));
        }
          
        cal.set( Calendar.SECOND,0);
        cal.set( Calendar.MILLISECOND,0);
        return( cal.getTime());
      }
      else if (val.equals( sDS4_JobDueDate))
      {
        return( job_duedate);
      }
      else if(val.equals( sDS4_Other))
      {
        return( (Date)(date4_h.get( sDS4_Date)));
      }
      else if(val.equals( sDS4_Immediate))
      {
        return( GregorianCalendar.getInstance().getTime());
      }
      else if(val.equals( sDS4_None))
      {
        return( null);
      }
    }
    catch(ClassCastException e)
    {
      // not a hashtable: treat the value as a date string to resolve
      String tmp = (String)date4_o;
      // This handler catches any ClassCastException raised in the try, not only a non-Hashtable
      // argument, and the String cast here throws again if date4_o is not a String.
      String sdate = job_name.Resolve(tmp);
      String sdate_str = sdate != null ? sdate.toString() : null;
      // When WasFullyResolved reports false for the resolved text against the original, no parse
      // is attempted and null is returned.
      if(!job_name.WasFullyResolved(sdate_str,tmp))
      {
        return null; 
      }

      try
      {
        // parseDateTime expects XML Schema dateTime text and throws IllegalArgumentException
        // otherwise; that case prints a stack trace and falls through to the final null.
        Calendar c = DatatypeConverter.parseDateTime(sdate_str);
        return c.getTime();
      }
      catch(IllegalArgumentException ex)
      {
        ex.printStackTrace();
      }
    }
    return( null);
  }
}
