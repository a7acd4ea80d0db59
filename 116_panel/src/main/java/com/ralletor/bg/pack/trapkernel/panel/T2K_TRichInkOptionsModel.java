package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

/**
 * Options model for the rich ink panels.
 * The model collects the add inks into the options in case of a launch event.
 * @see com.ralletor.bg.pack.trapkernel.panel.T2K_TRichInkOptionsPanel
 * @see com.ralletor.bg.pack.trapkernel.panel.T2K_TRichInkGeneralPanel
 */
public class T2K_TRichInkOptionsModel extends TGF_TAbstractOptionsModel
{
  /**
   * Filled by update() from getOptions(). It stays null until then, and getOption returns null
   * meanwhile.
   */
  public Hashtable iOptions  = null;
  // events to fire
  public Hashtable iFireEvent = null;
  // status if events are to be fired
  private boolean  iFireEventEnabled = true;

  //
  // INSTANCE CONSTRUCTION  -------------------------------------------------
  //

  public T2K_TRichInkOptionsModel()
  {
    super();
    try
    {
      //
      //Create the class for events
      //
      iFireEvent = new Hashtable(15);
      // Only "richDistance" and "corners" are registered to fire. Every other option changes
      // silently.
      setFireEvents();
    }
    catch( Exception exc )
    {
      System.out.println("T2K_TRichInkOptionsModel: Exception");
      exc.printStackTrace();
    }
  } // T2K_TRichInkOptionsModel
  
  /** Prints the current options to standard output.
   */
  public void print()
  {
    try
    {
      Hashtable table = getOptions();
      System.out.println(table);
    }
    catch( Exception exc )
    {
      System.out.println("T2K_TRichInkOptionsModel: Exception");
    }
    
  }

  /**
   * Adds one add ink to t as name -> percentage, only when the percentage is above 0. A Double is
   * truncated, for example 12.7 -> 12 and 0.4 -> 0, and a 0 is dropped. Two indexes with the same
   * ink name keep the later one. A value that is neither Double nor BG_TUInt32 throws
   * ClassCastException.
   */
  public void addInk(Hashtable t, int index)
  {
    BG_TUInt32 value = null;
    String ink = null;
    Object obj = iOptions.get("addInkPercentage" + index);
    if(obj instanceof Double)
      value = new BG_TUInt32(((Double)obj).intValue());
    else
      value = (BG_TUInt32)obj;

    if(value != null && value.intValue()>0)
    {
      obj = iOptions.get("addInkName" + index);
      if(obj != null)
      {
        ink = (String)obj;
        t.put(ink,value);
      }
    }
  }
  
  //
  //ModelInterface override
  //
  public void launch()
  {
    // With the defaults (Cyan at 80), "addInks" gets at least {Cyan=80}. The other three inks are
    // added only if their percentage is above 0.
    Hashtable t = new Hashtable(4);
    for ( int i=1; i<5; i++ )
    {
      addInk(t,i);
    }
    iOptions.put("addInks",t);
    print(); //Log the values
  } // launch
  
  
  //
  // Load the options -------------------------------------------------------
  //__________________________________________________________________________

  @Override
    public void update()
  {
    try
    {
      iOptions = ( Hashtable ) getOptions();
      if ( iOptions == null )
      {
        System.out.
            println( "T2K_TRichInkOptionsModel: Error loading ticket" );
        return;
      }

      //disable the eventing system to register options
      setFireEventsEnabled( false );
      registerOptions();
      //ready the system to deal with events
      setFireEventsEnabled( true );
    }
    catch( Exception exc )
    {
      exc.printStackTrace();
    }
  }

  //
  // Accessors and mutators for class properties
  // The get and setOption methods could be overloaded for specific types, this however implies a lot of code duplication
  // because you have to take advantage of the specific set/get methods from Hashtable.
  //__________________________________________________________________________

  /**
   * Accesses the option with the indicated name.
   * @return the corresponding value object, or null.
   * @param aName the option's name
   */
  @Override
    public Object getOption( String aName )
  {
    if ( iOptions == null )
    {
      return null;
    }
    else
    {
      return iOptions.get( aName );
    }
  } // getOption

  /**
   * Assigns a value to an option with the indicated name.
   * @param table the option set
   * @param aName the option's name to change
   * @param aValue the new value
   * @param aFire gives a (boolean) indication whether the method can fire an
   * event or not. A true value means that the event should be fired. A false
   * value means that no event should be generated when the value is set.
   * @return the previous object of the option
   */
  public Object setOption( Hashtable table, String aName, Object aValue,
                           boolean aFire )
  {
    Object oldValue = null;
    if ( ( table != null ) && ( aName != null ) )
    {
      if ( aValue == null )
      {
        // Hashtable cannot hold null, so null is stored as BG_TAnyNull.sInstance. The event still
        // reports null as the new value.
        oldValue = table.put( aName, BG_TAnyNull.sInstance );
      }
      else
      {
        oldValue = table.put( aName, aValue );
      }
      if ( aFire )
      {
        firePropertyChange( aName, oldValue, aValue );
      }
    }
    return oldValue;
  } // setOption

  /**
   * Assigns a value to an option with the indicated name.
   * Fires a property change event if enabled for this option.
   * @param aName the option's name to change
   * @param aValue the new value
   * @return the previous object of the option
   */
  @Override
    public Object setOption( String aName, Object aValue )
  {
    // Options without an entry in iFireEvent never fire, even while events are enabled.
    boolean fire = false;
    Boolean value = ( Boolean ) iFireEvent.get( aName );
    if ( value == null )
    {
      fire = false;
    }
    else
    {
      fire = isFireEventsEnabled() && value.booleanValue();
    }
    return setOption( iOptions, aName, aValue, fire );
  } // setOption

  //
//  Option registers and setter
//__________________________________________________________________________

  /**
   * Make sure that all options have valid values.
   * This method validates the options for each mandatory option. If present,
   * the value is kept (converted to the expected type if needed), otherwise
   * the default value is set.
   */
  private void registerOptions()
  {
    if( iOptions == null )
    {
      return;
    }
    registerOptions( iOptions );
  }

  /**
   * Make sure that all options have valid values.
   * This method validates the option set for each mandatory option. If present,
   * the value is kept (converted to the expected type if needed), otherwise
   * the default value is set.
   * @param alOptions option set
   */
  private void registerOptions( Hashtable alOptions )
  {
     //Register each option, There should always be a default value,
     // so it is safe to ensure the current value is of the correct type

    registerOption( alOptions, "richDistance", new Double( 0.2 ) );

     // The four add ink names default to the four inks offered by the general panel's combos, in
     // the same order.
     registerOption(alOptions, "addInkName1", new String("Cyan"));
     registerOption(alOptions, "addInkName2", new String("Magenta"));
     registerOption(alOptions, "addInkName3", new String("Yellow"));
     registerOption(alOptions, "addInkName4", new String("Black"));
     registerOption(alOptions, "addInkPercentage1", new BG_TUInt32( 80));
     registerOption(alOptions, "addInkPercentage2", new BG_TUInt32());
     registerOption(alOptions, "addInkPercentage3", new BG_TUInt32());
     registerOption(alOptions, "addInkPercentage4", new BG_TUInt32());
     registerOption(alOptions, "sourceInkName", new String("Black"));
     registerOption(alOptions, "sourceInkThreshold", new BG_TUInt32(100));
     // 0 is the index of the mitered entry in the general panel's corners combo.
     registerOption(alOptions, "corners", new BG_TUInt32(0)); //Mitered
     registerOption(alOptions, "miterLimit", new BG_TUInt32(4));

    registerOption( alOptions, "selectionMode", new String( "auto" ) );

    registerOption( alOptions, "gapDistance", new Double( 0.005 ) );

    registerOption( alOptions, "minTextSize", new BG_TUInt32( 0 ) );

    registerOption( alOptions, "ignorePatterns", new Boolean( false ) );

    registerOption( alOptions, "ignoreBitmaps", new Boolean( false ) );

    registerOption( alOptions, "ignoreExternalObjects", new Boolean( true ) );

    registerOption( alOptions, "ignoreTrapLayers", new Boolean( false ) );

  } // registerOptions()

  /**
   * Assigns a default value to an option, checking its type.
   * If the Option does not exist, it is created. An existing value of
   * another type is converted to the type of the default value.
   * @param alOptions the option set
   * @param aName the option's name to change
   * @param aValue the validated value
   */
  public void registerOption( Hashtable alOptions, String aName, Object aValue )
  {
    if( aName == null )
    {
      return;
    }
    setDefaultOption( alOptions, aName, aValue );
  } // registerOption

  /**
   * Assigns a default value to an option with the indicated name.
   * @param alOptions the option set
   * @param aName the option's name to change
   * @param aValue the new value
   * @return the previous object of the option
   */
  public Object setDefaultOption( Hashtable alOptions, String aName,
                                  Object aValue )
  {
    if ( ( alOptions != null ) && ( aName != null ) )
    {
      // An existing value of the right type is kept unchanged and returned. Otherwise it is
      // replaced by its conversion, and the previous value is returned.
      if ( alOptions.containsKey( aName ) )
      {
        //1. Existing option

        Object oldValue = alOptions.get( aName );

        //2. Determine the type of the new Value
        Class clazz = null;
        if ( aValue == null )
        {
          clazz = BG_TAnyNull.class;
        }
        else
        {
          clazz = aValue.getClass();
        }

        //3. If the old value already has the right type, keep it
        if ( clazz.isInstance( oldValue ) )
        {
          return oldValue;
        }

        //4. Otherwise convert the old value to the type of the new one
        else
        {
          return alOptions.put( aName, convertOptionType( oldValue, clazz ) );
        }
      }
      else
      {
        //1. New option (no conversion)
        if ( aValue == null )
        {
          return alOptions.put( aName, BG_TAnyNull.sInstance );
        }
        else
        {
          return alOptions.put( aName, aValue );
        }
      }
    }
    return null;
  } // setDefaultOption()

  /**
   * Converter. The value is stored on the reference of the ticket object,
   * but the value retrieved in the model class has another class than
   * expected: fix this
   * @param aValue current value, known, but in the wrong wrapping class
   * @param aClass class to convert to
   * @return object of the new class, same internal value as original object
   */
  public Object convertOptionType( Object aValue, Class aClass )
  {
    //Special cases:
    //      o Boolean: becomes Integer 1 or 0
    //      o Null value: becomes a default Integer(0)

    //First convert the old Value to a Number
    Object newValue = aValue;
    // Example: Boolean true requested as BG_TUInt32 becomes Integer 1, then BG_TUInt32(1). Double
    // 0.2 requested as BG_TUInt32 becomes 0, because longValue truncates.
    if ( ( newValue instanceof Boolean ) )
    {
      //boolean to Integer
      newValue = new Integer( ( ( Boolean ) newValue ).booleanValue() ? 1 : 0 );

    }
    else if ( ( newValue.equals( BG_TAnyNull.sInstance ) ) )
    {
      newValue = new Integer( 0 );
    }

    //4.1. Now see if we want a String (from the original value)
    if ( aClass == String.class )
    {
      // Uses the original value, so Boolean true becomes "true", not "1".
      return new String( aValue.toString() );
    }

    //4.2. Or a Number
    else if ( newValue instanceof Number )
    {

      Number num = ( Number ) newValue;

      if ( aClass == Integer.class )
      {
        return new Integer( num.intValue() );
      }
      else if ( aClass == Short.class )
      {
        return new Short( num.shortValue() );
      }
      else if ( aClass == Byte.class )
      {
        return new Byte( num.byteValue() );
      }
      else if ( aClass == Double.class )
      {
        return new Double( num.doubleValue() );
      }
      else if ( aClass == Float.class )
      {
        return new Float( num.floatValue() );
      }
      else if ( aClass == BG_TUInt32.class )
      {
        return new BG_TUInt32( num.longValue() );
      }
      else if ( aClass == BG_TUInt16.class )
      {
        return new BG_TUInt16( num.intValue() );
      }
      else if ( aClass == BG_TUInt8.class )
      {
        return new BG_TUInt8( num.intValue() );
      }
      else if ( aClass == Boolean.class )
      {
        return new Boolean( num.intValue() != 0 );
      }

    }

    // Reached for a non-Number source such as a String requested as a number, or for a class not
    // listed above. The value is returned as it was, so the option keeps its old type.
    System.out.println( "convertOptionType(): Unable to convert to " +
                        aClass.toString() );
    return newValue;
  } // convertOptionType


  //
//  Configuration routines (class T2K_TRichInkOptionsModel)
//__________________________________________________________________________

  /**
   * Registers what events are fired by which option.
   */
  public void setFireEvents()
  {
// register all options that can fire an event.

    setFireEvent( "richDistance", true );
    setFireEvent( "corners", true );

  } // setFireEvents

  public void setFireEventsEnabled( boolean aEnabled )
  {
    iFireEventEnabled = aEnabled;
  }

  private boolean isFireEventsEnabled()
  {
    return iFireEventEnabled;
  }

  /**
   * Store the state that indicates if an event is fired when a type is
   * updated.
   * @param aName option's name to fire the property change event for
   * @param aFire flag value, true to enable, false to disable.
   */
  public void setFireEvent( String aName, boolean aFire )
  {
    // A later call for the same name replaces the earlier flag.
    Boolean Fire = aFire ? Boolean.TRUE : Boolean.FALSE;
    iFireEvent.put( aName, Fire );
  } // setFireEvent


} // T2K_TRichInkOptionsModel
