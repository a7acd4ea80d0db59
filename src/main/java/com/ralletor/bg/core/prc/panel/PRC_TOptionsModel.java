package com.ralletor.bg.core.prc.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

/**
 * Options live in a Hashtable loaded by update(). Only names registered in iFireEvent with TRUE
 * produce property change events.
 */
public class PRC_TOptionsModel extends TGF_TAbstractOptionsModel
{
   // option containing generate report
   public static final String ERROR_GENERATE_REPORT = "WriteReport";

   // option containing the name of the report
   public static final String ERROR_REPORT_NAME = "ReportName";

   // option containing the status when rules are violated
   public static final String ERROR_FAIL_IF_MISSING_INGOING_HOTFOLDER = "FailIfInfringement";

   // the current project name
   public static final String PROJECT_NAME = "RuleName";

   /*
    * options ****************************************************
    */
   /* Hashtable containing the options */
   public Hashtable iOptions = null;

   /* Hashtable containing infos when a property event is to be fired */
   public Hashtable iFireEvent = null;

   /* Prevents fire events when working set is changed. */
   private boolean iFireEventEnabled = true;

   /**
    * Create a new empty option model.
    */
   public PRC_TOptionsModel()
   {
      // iFireEvent must exist before any setOption(String, Object) call, which reads it. iOptions
      // stays null until update().
      try
      {
         iFireEvent = new Hashtable(15);
         setFireEvents();
      }
      catch (Exception ex)
      {
         System.out.println("PRC: an error occurred while initialising");
         ex.printStackTrace();
      }
   }

   public void print()
   {
      try
      {
         Hashtable sets = getOptions();
         System.out.println(sets);
      }
      catch (Exception ex)
      {
         System.out.println("PRC_TOptionsModel print() failed");
      }
   }

   /**
    * Returns true if it is ok to start the process.
    *
    * @return boolean
    */
   public boolean OKToLaunch() throws Exception
   {
      return true;
   }

   public void launch()
   {

   }

   public void update()
   {
      try
      {
         // Reloads the options; defaults are added only for keys the ticket lacks.
         iOptions = getOptions();

         if (iOptions == null)
         {
            System.out.println(
               "PRC_TOptionsModel: an error occurred while loading ticket");
         }
         else
         {
            // Events are switched off while defaults are registered and switched back on
            // afterwards.
            setFireEventsEnabled(false);
            registerOptions();
            setFireEventsEnabled(true);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   public Object getOption(String aName)
   {
      // Null before the first update() or when loading failed.
      if (iOptions == null)
      {
         return null;
      }
      else
      {
         return iOptions.get(aName);
      }
   }

   public Object setOption(Hashtable someOptions, String aName, Object aNewValue, boolean aFireFlag)
   {
      if ((someOptions != null) && (aName != null))
      {
         Object aOldValue;

         // Hashtable rejects null values, so null is stored as BG_TAnyNull.sInstance. The event
         // still reports the raw null, and the returned old value may be that sentinel.
         if (aNewValue == null)
         {
            aOldValue = someOptions.put(aName, BG_TAnyNull.sInstance);
         }
         else
         {
            aOldValue = someOptions.put(aName, aNewValue);
         }

         if (aFireFlag)
         {
            firePropertyChange(aName, aOldValue, aNewValue);
         }

         return aOldValue;
      }
      // Nothing is stored when the map or the name is null.
      return null;
   }

   public Object setOption(String aName, Object aNewValue)
   {
      // Names without a fire flag never fire, and flagged names fire only while events are
      // enabled.
      Boolean lFireFlag = (Boolean) iFireEvent.get(aName);
      boolean lFlag = false;
      if (lFireFlag == null)
      {
         lFlag = false;
      }
      else
      {
         // Check if events are currently enabled.
         lFlag = isFireEventsEnabled() && lFireFlag.booleanValue();
      }

      return setOption(iOptions, aName, aNewValue, lFlag);
   }

   /**
    * Register options and initialize them, if
    * not already set in the ticket.
    */
   private void registerOptions()
   {
      // Defaults for a new ticket; existing values are never overwritten.
      registerOption(PROJECT_NAME, new String("default"));

      //Generate Report
      registerOption(ERROR_GENERATE_REPORT, true);

      //Overwriting Report
      registerOption("OverwriteReport", true);

      //Report name
      registerOption(PRC_TOptionsModel.ERROR_REPORT_NAME, "");

      //Fail task if PRC reports error
      registerOption(ERROR_FAIL_IF_MISSING_INGOING_HOTFOLDER, true);
   }

   public void registerOption(String aName, Object aDefaultValue)
   {
      if (aName == null)
      {
         return;
      }
      setDefaultOption(aName, aDefaultValue);
   }

   /**
    * sets an options default option. Option is only set,
    * if it is not yet set.
    * @param aName Name of the option.
    * @param aValue The value to set, if option is not yet set.
    * @return The previous value - if not existent, null
    */
   public Object setDefaultOption(String aName, Object aValue)
   {
      if ((aName == null) || (aValue == null) || (iOptions == null))
      {
         return null;
      }

      // The existing value is kept and returned as is. A null default is never stored.
      if (iOptions.containsKey(aName))
      {
         return iOptions.get(aName);
      }

      return iOptions.put(aName, aValue);
   }

   /**
    * Set fire events for the options which should fire Property change events.
    */
   public void setFireEvents()
   {
      // The only option whose change PRC_TGeneralPanel reacts to.
      setFireEvent(ERROR_GENERATE_REPORT, true);
   }

   /**
    * Enables or disables events to be fired
    */
   public void setFireEventsEnabled(boolean aFireEventsEnabled)
   {
      iFireEventEnabled = aFireEventsEnabled;
   }

   /**
    * Returns the enabled status of the change event
    */
   private boolean isFireEventsEnabled()
   {
      return iFireEventEnabled;
   }

   /**
    * Registers an option fire event
    */
   public void setFireEvent(String aName, boolean aFlag)
   {
      Boolean lFlag = aFlag ? Boolean.TRUE : Boolean.FALSE;
      iFireEvent.put(aName, lFlag);
   }
}
