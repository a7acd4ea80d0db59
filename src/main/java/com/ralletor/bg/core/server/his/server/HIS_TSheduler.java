/*
 * Turns a list of schedule descriptions into running timers that notify an Observer. setSettings
 * stops and discards every running TBScheduler, then builds one per description. Each TBScheduler
 * owns its own Scheduler, a TBTask named by the AEAction entry, and an iterator chosen by
 * SchedulingType. When a task fires with the RemoveOld action, the Observer receives update(null,
 * "RemOld"). getCurrentSettings returns the last accepted list in the same "Schedules" shape that
 * HIS_TShedules.ParseSettingsFile produces, and getDebugInfo reports each running task's next
 * time.
 */
package com.ralletor.bg.core.server.his.server;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.dorviza.utl.scheduling.engine.ScheduleIterator;
import com.dorviza.utl.scheduling.engine.Scheduler;
import com.dorviza.utl.scheduling.engine.SchedulerTask;
import com.dorviza.utl.scheduling.iterators.DailyIterator;
import com.dorviza.utl.scheduling.iterators.HourlyIterator;
import com.dorviza.utl.scheduling.iterators.MonthlyIterator;
import com.dorviza.utl.scheduling.iterators.WeeklyIterator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

class HIS_TSheduler
{ 
  private static Logger  sLogger  = Logger.getLogger(HIS_TSheduler.class);
  
  private String           iName;
  private Observer         iObserver;
  /**
   * Holds one entry per schedule that was built without error; StopAll stops each entry and then
   * empties the list.
   */
  private ArrayList<TBScheduler>  iSchedulers;
  /**
   * The list last passed to setSettings, stored as the same object and returned under "Schedules"
   * even if some of its entries failed to start.
   */
  private Vector<Hashtable>  iSchedules;
  
  HIS_TSheduler(String aName)
  { iName = aName;
    iSchedulers = new ArrayList<TBScheduler>(5);
  }
  
  /**
   * Each TBTask takes the observer when it is built, so this must be called before setSettings; a
   * later call reaches only schedules started afterwards.
   */
  void      setObserver(Observer aObserver)
  { iObserver = aObserver;
  }

  synchronized Hashtable  getCurrentSettings()
  { Hashtable lCurr = new Hashtable(4);
    if(iSchedules != null)
    { lCurr.put("Schedules",iSchedules);              // is compatible with what the parse-method returns
    }
    return lCurr;
  }

  /**
   * Because it stops first, schedules are replaced, never added to; passing null stops everything
   * and clears the stored settings, so getCurrentSettings then returns an empty table.
   */
  synchronized void setSettings(Vector<Hashtable> aSchedules)
  { StopAll();
    if(aSchedules != null)
      Start(aSchedules);
    iSchedules = aSchedules;
  }

  /**
   * Returns a table with "Schedules" mapping to a Vector of per-task tables; the Vector is empty
   * when nothing is running.
   */
  Hashtable     getDebugInfo()
  { Vector<Hashtable> lSchedules = new Vector<Hashtable>(5);
    Hashtable lDebug = new Hashtable(4);

    lDebug.put("Schedules",lSchedules);
    if(iSchedulers != null)
    { for(TBScheduler lS: iSchedulers)
      { lSchedules.add(lS.getDebugInfo());
      }
    }
    return lDebug;
  }

  private synchronized void StopAll()
  { if(iSchedulers != null)
    { for(TBScheduler lS: iSchedulers)
        lS.stop();
      iSchedulers.clear();
    }
  }

  /**
   * A description that fails to build is logged and skipped, and the remaining descriptions still
   * start. Because the constructor throws before add, a failed description never enters
   * iSchedulers.
   */
  private synchronized void Start(Vector<Hashtable> aSchedules)
  { for(Hashtable lSht: aSchedules)
    { try
      { TBScheduler lS = new TBScheduler(lSht,iObserver);
        iSchedulers.add(lS);
        lS.start();
      } catch (Throwable lE)
      { sLogger.error(iName+":Problem starting schedule.",lE);
      }
    }
  }

  //---------------------------------------------------
  private static class TBScheduler
  {
    private Scheduler       iScheduler;
    private SchedulerTask   iTask;
    private ScheduleIterator iIterator;

    /**
     * Each schedule gets its own Scheduler, so stop cancels only this one.
     */
    TBScheduler(Hashtable aSheduleInfo, Observer aObserver)
    { iScheduler = new Scheduler();
      // The action name doubles as the task name, which run compares against RemoveOld.
      iTask     = new TBTask((String)aSheduleInfo.get(HIS_TShedules.sAEAction));
      ((TBTask)iTask).setObserver(aObserver);
      iIterator = CreateIterator(aSheduleInfo);
    }

    void start()
    {
      if(iIterator != null)
        iScheduler.schedule(iTask,iIterator);
    }

    void stop()
    { iScheduler.cancel();
    }

    /**
     * Builds the iterator from StartTime, Frequency, SchedulingType and SchedulingDays. A bad time
     * is only logged and keeps 02:00:00. A non-numeric Frequency or monthly day, or an unknown
     * type, throws out of the constructor, so Start skips the schedule.
     */
    private ScheduleIterator CreateIterator(Hashtable aTimeOpts)
    { ScheduleIterator lIt = null;
      String lStartTimeS;
      Calendar lCalN;
      SimpleDateFormat lDtf = new SimpleDateFormat("HH:mm:ss");

      int lHour         = 2;
      int lMins         = 00;
      int lSecs         = 00;
      int lFrequency    = 1;

      lStartTimeS = (String)aTimeOpts.get(HIS_TShedules.sSchStartTime);
      // Without a StartTime the default applies: "02:10:00" parses to hour 2, minute 10, second 0.
      if(lStartTimeS == null)
        lStartTimeS = "02:10:00";
      try
      { 
        lCalN       = Calendar.getInstance();
        // Only the time fields of the parsed date are read; the format is lenient by default, so
        // for example "25:00:00" yields hour 1.
        lCalN.setTime(lDtf.parse(lStartTimeS));
        lHour     = lCalN.get(Calendar.HOUR_OF_DAY);
        lMins     = lCalN.get(Calendar.MINUTE);
        lSecs     = lCalN.get(Calendar.SECOND);
      } catch (Throwable lE)
      { sLogger.error("Problem parsing scheduled start time "+lStartTimeS,lE);
      }
      String lFreqS = (String)aTimeOpts.get(HIS_TShedules.sSchFrequency);
      if(lFreqS != null)
        lFrequency   =  Integer.valueOf(lFreqS).intValue();
      String lType = (String)aTimeOpts.get(HIS_TShedules.sSchType);
      if("Monthly".equals(lType))
      { int lDay = 1;
        String lDStr = (String)aTimeOpts.get(HIS_TShedules.sSchDays);
        if(lDStr != null)
          lDay   =  Integer.valueOf(lDStr).intValue();
        lIt = new MonthlyIterator(lHour,lMins,lSecs,lDay,lFrequency);
      } else if("Weekly".equals(lType))
      { String[] lDays = null;
        int[] lDI = null;
        try
        { Object lSchDays = aTimeOpts.get(HIS_TShedules.sSchDays);
          // Days come either as a BG_TList of BG_TUInt32 values or as a space-separated string; an
          // empty list leaves lDI null.
          if(lSchDays != null && lSchDays instanceof BG_TList)
          { BG_TList lDL = (BG_TList)lSchDays;
            if(!lDL.isEmpty())
            { Object[] lDObjs = lDL.toArray(); // no use to sort
              lDI = new int[lDObjs.length];
              for(int i=0 ; i<lDObjs.length ; i++)
                lDI[i] = ((BG_TUInt32)lDObjs[i]).intValue();
            }
          } else if(lSchDays != null && lSchDays instanceof String) // space separated day numbers
          { lDays = ((String)lSchDays).split(" ");
            if(lDays != null)
            { lDI = new int[lDays.length];
              for(int i=0 ; i<lDI.length ; i++)
                lDI[i] = Integer.valueOf(lDays[i]);
            }
          }
        } catch (Throwable lE)
        { sLogger.error("Problem parsing scheduled days",lE);
        }
        // With no usable days the week runs on day 1 only.
        if(lDI == null)
          lDI = new int[] { 1 };
        lIt = new WeeklyIterator(lHour,lMins,lSecs,lDI,lFrequency); 
      } else if("Daily".equals(lType))
        lIt = new DailyIterator(lHour,lMins,lSecs,lFrequency);
      else if("Hourly".equals(lType))
        lIt = new HourlyIterator(lMins,lSecs,lFrequency);
      else
        throw new IllegalArgumentException("Unknown iterator type:"+lType);
      return lIt;
    }

    /**
     * Reports the task name under Action and its scheduledExecutionTime, converted to a Date,
     * under NextScheduled.
     */
    private Hashtable getDebugInfo()
    { Hashtable lDebug = new Hashtable(4);
      Calendar lCalN = Calendar.getInstance();

      lCalN.setTimeInMillis(iTask.scheduledExecutionTime());
      lDebug.put("Action",iTask.getTaskName());
      lDebug.put("NextScheduled",lCalN.getTime());
      return lDebug;
    }
    
  }
  //---------------------------------------------------
  private static class TBTask extends SchedulerTask
  { private Observer  iObserver;
  
    TBTask(String aName)
    { super(aName);
    }

    void      setObserver(Observer aObserver)
    { iObserver = aObserver;
    }
   
    /**
     * Only the RemoveOld action is mapped, to the message "RemOld"; any other action, or a missing
     * observer, makes a firing do nothing.
     */
    public void run()
    { String lAction = null;
      if(HIS_TShedules.sAEActionRemoveOld.equals(getTaskName()))
        lAction = "RemOld";
      if(iObserver != null && lAction != null)
        iObserver.update(null,lAction);
    }

  }
}

//---------------------------------------------------
/*
      XML DOC:
      
        <?xml version="1.0" encoding="UTF-8"?>
        <Schedules>
          <Schedule>
            <AEAction>RemoveOld</AEAction>
            <SchedulingType>Daily</SchedulingType>
            <StartTime>02:05:00</StartTime>
            <Frequency>1</Frequency>
            <SchedulingDays></SchedulingDays>
          </Schedule>
        </Schedules>
*/
