package com.ralletor.bg.core.lwbrix.aitraptask.grsexport.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class DPGRS_TOptionsModel extends TGF_TAbstractOptionsModel
{
  /** The Hashtable for the options names and values

   */
  public Hashtable iOptions;

  /** The Hashtable for the option names and their fire event flags

     */
  public Hashtable iFireEvent;

  private boolean iFireEventEnabled;

  /*********************************************************************************************************
   * The constructor.
   */
  public DPGRS_TOptionsModel()
  {
    iOptions = null;

    iFireEvent = null;
    // Events start out enabled; update switches them off only while the ticket's defaults are
    // being registered.
    iFireEventEnabled = true;

    try
    {
      // setFireEvent writes into this table, so the table must exist before setFireEvents runs.
      iFireEvent = new Hashtable(15);

      setFireEvents();
    }
    catch (Exception ex)
    {
      System.out.println("DPGRS_TOptionsModel: Exception");
      ex.printStackTrace();
    }
  }

/*********************************************************************************************************
   * Prints the options to console.
   *
   */

  public void print()
  {
    try
    {
      Hashtable options = getOptions();

      System.out.println(options);
    }
    catch (Exception ex)
    {
      System.out.println("DPGRS_TOptionsModel: Exception");
    }
  }



  /*********************************************************************************************************
   * Launches the preview.
   */
  public void launch()
  {
  }

  /*********************************************************************************************************
   * Updates the options from the current ticket.
   *
   */
  public void update()
  {
    try
    {
      // The loaded table replaces iOptions. If it is null, iOptions stays null, so getOption
      // returns null and setOption(String, Object) stores nothing.
      iOptions = getOptions();

      if (iOptions == null)
      {
        System.out.println("DPGRS_TOptionsModel: Error loading ticket");

        return;
      }

  	  // Events are turned off so that registering defaults does not notify listeners once per
  	  // option.
  	  setFireEventsEnabled(false);

      registerOptions();

      setFireEventsEnabled(true);

    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

 /*********************************************************************************************************
   * Gets the options of the current ticket.
   * @param inName The option name.
   * @return The option object or null if no defined.
   */
  public Object getOption(String inName)
  {
    if (iOptions == null) return null;

    return iOptions.get(inName);
  }

 /*********************************************************************************************************
   * Sets an option.
   *
   * @param inOptions The hashtable.
   * @param inName Option name.
   * @param inValue Option value.  If null, then sets a BG_TAnyNull object.
   * @param inFireEvent Fire the Property Event
   * @return The original option object or null if none.
   */
  public Object setOption(Hashtable inOptions, String inName, Object inValue, boolean inFireEvent)
  {
    // A null table or name stores nothing, fires no event and returns null.
    if ((inOptions == null) || (inName == null)) return null;

    Object oldValue;

    // Hashtable rejects null values, so null is stored as BG_TAnyNull.sInstance, but the event
    // still reports the raw null as the new value.
    if (inValue == null) oldValue = inOptions.put(inName,BG_TAnyNull.sInstance);
    else  oldValue = inOptions.put(inName,inValue);

    if (inFireEvent)
     firePropertyChange( inName, oldValue, inValue);

    return oldValue;
  }

  /*********************************************************************************************************
   * Sets an option for the ticket.  Fires the property change only for the
   * options whose fire event flag is set.
   *
   * @param inName Option name.
   * @param inValue Option value.  If null, then sets a BG_TAnyNull object.
   * @return The original option object or null if none.
   */

  public Object setOption(String inName, Object inValue)
  {
    // inName must not be null, because Hashtable.get throws on a null key.
    Boolean iFire = (Boolean)iFireEvent.get(inName);

    boolean iDoFire = false;

    // Names with no flag never fire. Flagged names fire only while the global switch is on.
    if (iFire == null)
      iDoFire = false;
    else
      iDoFire = isFireEventsEnabled() && iFire.booleanValue();

    // Writes to the current ticket's table, which is null until update has loaded one.
    return setOption(iOptions,inName,inValue,iDoFire);
  }

 /*********************************************************************************************************
  * Registers the options
  *
  */
 private void registerOptions()
 {
   if (iOptions == null) return;

   registerOptions(iOptions);
 }

 /*********************************************************************************************************
  * Registers the options.
  * @param inOptions The option hashtable.
  */
 private void registerOptions(Hashtable inOptions)
 {
 }

/*********************************************************************************************************
   * Registers the options.
   *
   * @param inOptions The options to update
   * @param inName Name of the option
   * @param inValue The default  value.
   */
 public void registerOption(Hashtable inOptions, String inName, Object inValue)
 {
   if (inName == null) return;

   setDefaultOption(inOptions,inName, inValue);

   return;
 }

 /*********************************************************************************************************
       * Updates the option configuration with new values and conversions.
       *
       * @param inName The option name.
       * @param inValue The default option value.
       * @param inOptions The options to be tuned.
       * @return The old configuration option or null if not defined.
       */
      public Object setDefaultOption(Hashtable inOptions, String inName, Object inValue)
      {
        if ((inOptions == null) || (inName == null)) return null;

        //Verify if the option is already defined
        if (inOptions.containsKey(inName))
        {
          //Verify if the value class is different
          Object oldValue = inOptions.get(inName);

          Class newClass;
          
          if (inValue == null)
            newClass = BG_TAnyNull.class;
          else
            newClass = inValue.getClass();
          
          // A stored value that is already of the default's class is kept. Otherwise it is
          // converted, so a stored Boolean true with an Integer default becomes Integer 1.
          if (newClass.isInstance(oldValue)) return oldValue;

          return inOptions.put(inName, convertOptionType(oldValue,newClass) );
        }
        else
        {
          // A name that is not present yet gets the default, with null stored as BG_TAnyNull.
          if (inValue == null)
            return inOptions.put(inName,BG_TAnyNull.sInstance);
          
          return inOptions.put(inName,inValue);
        }
  }



/*********************************************************************************************************
  * Converts an option to a new class.
  *
  * @param inValue The value to convert.
  * @param inNewClass Its new class.
  * @return The converted option.
  */
 public Object convertOptionType(Object inValue, Class inNewClass)
 {
   Object envValue = inValue;

   // Boolean and BG_TAnyNull are first turned into numbers: true gives 1, and false or BG_TAnyNull
   // give 0. inValue must not be null here.
   if (envValue instanceof Boolean)
   {
     boolean bValue = ((Boolean)envValue).booleanValue();

     envValue = (bValue ? new Integer(1) : new Integer(0));
   }
   else
   {
     if (envValue.equals(BG_TAnyNull.sInstance)) envValue = new Integer(0);
   }


   // The String target uses the original value, not the normalized one, so true becomes "true"
   // rather than "1".
   if (inNewClass == String.class)
     return new String(inValue.toString());
   else if (envValue instanceof Number)
   {
     Number numValue = (Number)envValue;

     //To Int
     if (inNewClass == Integer.class)
       return numValue.intValue();
     else if (inNewClass == Short.class)
       return (Short)numValue.shortValue();
     else if (inNewClass == Byte.class)
       return (Byte)numValue.byteValue();
     else if (inNewClass == Double.class)
       return numValue.doubleValue();
     else if (inNewClass == Float.class)
       return numValue.floatValue();
     else if (inNewClass == BG_TUInt32.class)
       return new BG_TUInt32(numValue.longValue());
     else if (inNewClass == BG_TUInt16.class)
       return new BG_TUInt16(numValue.intValue());
     else if (inNewClass == BG_TUInt8.class)
       return new BG_TUInt8(numValue.intValue());
     else if (inNewClass == Boolean.class)
       return ( numValue.intValue() != 0 );
   }

   // For an unsupported target class, or a source that is neither a number nor a Boolean, the
   // normalized value comes back unchanged, so it may not be of inNewClass. For example, the
   // String "5" is returned as is when Integer is requested.
   System.out.println("convertOptionType(): Unable to convert to " + inNewClass.toString());

   return envValue;
 }


 /*********************************************************************************************************
  * Sets the fire event options.  The default is false.
  *
  */
  public void setFireEvents()
  {
  }

  /*********************************************************************************************************
   * Sets the global option change.
   *
   * @param inEnabled Enable fire events
   */
  public void setFireEventsEnabled(boolean inEnabled)
  {
    // This global switch overrides the per-option flags while it is off.
    iFireEventEnabled= inEnabled;
  }

  private boolean isFireEventsEnabled()
  {
    return iFireEventEnabled;
  }

  /*********************************************************************************************************
   * Sets the option change.
   *
   * @param inName The option name.
   * @param inFire The fire state.
   */
  public void setFireEvent(String inName, boolean inFire)
  {
    Boolean fire = ( inFire ? Boolean.TRUE : Boolean.FALSE);
    // The flag is read by setOption(String, Object). A null name throws here.
    iFireEvent.put(inName,fire);
  }
}
