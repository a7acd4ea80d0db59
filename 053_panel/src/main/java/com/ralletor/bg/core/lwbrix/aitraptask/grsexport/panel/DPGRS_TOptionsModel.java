/*
 * Keeps a table of named option values and a second table of per-name flags that decide whether
 * changing an option notifies property-change listeners. update() reloads the value table from the
 * inherited getOptions() and registers defaults while firing is switched off. setOption(name,
 * value) then writes into that table and fires only when the name's flag is true and firing is
 * enabled. Null values are stored as BG_TAnyNull.sInstance, because Hashtable rejects null values.
 * setDefaultOption keeps a value that is already present but converts it to the default's type
 * through convertOptionType.
 */
package com.ralletor.bg.core.lwbrix.aitraptask.grsexport.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;



public class DPGRS_TOptionsModel extends TGF_TAbstractOptionsModel {

    /**
     * Stays null until update() loads it; until then getOption returns null and setOption stores
     * nothing.
     */
    public Hashtable iOptions = null;
    /**
     * Maps an option name to a Boolean; a name with no entry never fires an event.
     */
    public Hashtable iFireEvent = null;
    private boolean iFireEventEnabled = true;


    public DPGRS_TOptionsModel() {

        try {
            // Must exist before setFireEvents() runs, since setFireEvent writes into it.
            iFireEvent = new Hashtable(15);
            setFireEvents();
        } catch (Exception e) {
            System.out.println("DPGRS_TOptionsModel: Exception");
            e.printStackTrace();
        }
    }


    public void print() {

        try {
            Hashtable options = getOptions();
            System.out.println(options);
        } catch (Exception e) {
            System.out.println("DPGRS_TOptionsModel: Exception");
        }
    }





    public void launch() {
        // do nothing
    }


    public void update() {
       try {
          iOptions = getOptions();
          if (iOptions == null) {
              System.out.println("DPGRS_TOptionsModel: Error loading ticket");
              return;
	    }

	    // Firing is switched off so that registering defaults does not notify listeners, and it is
	    // switched back on only after registration succeeds.
	    setFireEventsEnabled(false);
            registerOptions();
	   
	    setFireEventsEnabled(true);
       } catch (Exception e) {
       	  e.printStackTrace();
       }
    }


    public Object getOption(String name) {

	if (iOptions == null) {
		return null;
	}

	// An option that was set to null comes back as BG_TAnyNull.sInstance rather than null.
	return iOptions.get(name);
    }



    public Object setOption(Hashtable options, String name, Object value,
			    boolean fireEvent) {


	Object previous;
        if (options == null || name == null) {
            return null;
	}


        if (value == null) {
            previous = options.put(name, BG_TAnyNull.sInstance);
        } else {
            previous = options.put(name, value);
	}


	if (fireEvent) {
	    // Listeners receive the caller's value, so a null value is reported as null even though
	    // the table holds the BG_TAnyNull marker; previous is null when the name was absent.
	    firePropertyChange(name, previous, value);
        }

        return previous;
    }




    public Object setOption(String name, Object value) {

	// For example, after setFireEvent("x", true), setOption("x", v) fires only while update() is
	// not registering; an unregistered name never fires.
	Boolean b = (Boolean)iFireEvent.get(name);
	boolean fireEvent =
	    (b == null) ? false : (isFireEventsEnabled() && b.booleanValue());

	return setOption(iOptions, name, value, fireEvent);
    }




    private void registerOptions() {

	if (iOptions == null){
	    return;
        }
	registerOptions(iOptions);
    }



    private void registerOptions(Hashtable options) {

    }

    public void registerOption(Hashtable options,
 		       		String name,
			        Object initValue) {

	if ( name == null )
	    return;

	setDefaultOption(options, name, initValue);
    }






    public Object setDefaultOption(Hashtable options, String name,
                                   Object value) {
        if (options == null || name == null) {
            return null;
        }

        // Returns the stored object if it already has the default's type; otherwise it returns the
        // old value that put replaced. For an absent name it returns put's result, which is null.
        if (options.containsKey(name)) {
	    // keep the existing value, converting it to the default's type if needed
	      Object object = options.get(name);
	      Class type;
	      if (value == null) {
	          type = BG_TAnyNull.class;
	      } else {
	          type = value.getClass();
	      }

	      // With a stored Boolean.TRUE and an Integer default of 5, the check fails and the entry
	      // becomes Integer 1.
	      if (type.isInstance(object)){
	          return object;
	      }

	      return options.put(name,
	                         convertOptionType(object, type));
        }

	if (value == null) {
	    return options.put(name, BG_TAnyNull.sInstance);
	} else {
	    return options.put(name, value);
	}
    }





    //
    // -- converts an option value to the given type
    //
    public Object convertOptionType(Object object, Class type) {
        Number num;
	boolean isNumber;
	Object converted;

	// The object must not be null, since the equals call below would throw; values read from a
	// Hashtable never are.
	if (object instanceof Boolean) {
	    Boolean b = (Boolean)object;
	    converted = new Integer((b.booleanValue()) ? 1 : 0);
	} else if (object.equals(BG_TAnyNull.sInstance)){
	    // any null objects are considered 0 too
	    converted = new Integer(0);
	} else {
            converted = object;
        }


	if (type == String.class){
	    // Uses the original object, not the normalized one, so Boolean.TRUE becomes "true" rather
	    // than "1".
	    return new String(object.toString());
	}

	isNumber = converted instanceof Number;


	if (isNumber){
	    num = (Number)converted;

            if (type == Integer.class) {
                return new Integer(num.intValue());
            }

            if (type == Short.class) {
                return new Short(num.shortValue());
            }

	    if (type == Byte.class) {
                return new Byte(num.byteValue());
            }

            if (type == Double.class) {
                return new Double(num.doubleValue());
            }

            if (type == Float.class) {
                return new Float(num.floatValue());
            }


	    if (type == BG_TUInt32.class) {
	        return new BG_TUInt32(num.longValue());
	    }

	    if (type == BG_TUInt16.class) {
	        return new BG_TUInt16(num.intValue());
	    }

	    if (type == BG_TUInt8.class) {
	        return new BG_TUInt8(num.intValue());
	    }

	    if (type == Boolean.class) {
	        // A number becomes true when its int value is non-zero, so Integer 2 gives true.
	        return new Boolean(num.intValue() != 0);
	    }
	}

	System.out.println("convertOptionType(): Unable to convert to "
			   + type.toString());

	// When no conversion applies, a Boolean or null marker is still returned as its 1 or 0 Integer
	// form.
	return converted;
     }



     public void setFireEvents() {
     }



     public void setFireEventsEnabled(boolean enabled) {
	   this.iFireEventEnabled = enabled;
     }

     private boolean isFireEventsEnabled() {
           return this.iFireEventEnabled;
     }


     public void setFireEvent(String name, boolean fire) {
         Boolean value;

	 value = (fire) ? Boolean.TRUE : Boolean.FALSE;
     	 iFireEvent.put(name, value);
     }



}
