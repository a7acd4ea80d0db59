package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

/**
 * This class is a model for the Control Panel
 * T2K_TPerformOptionsPanel.
 */
public class T2K_TPerformOptionsModel extends TGF_TAbstractOptionsModel {

	/**
	 *	Normal constructor.
	 */
	public T2K_TPerformOptionsModel() {
		try {
      // Must exist before setOption(key, value) runs, which looks keys up in it.
      iFireEvent = new Hashtable(15);
			// Empty here, so no key fires events until setFireEvent registers it.
			setFireEvents();
		} catch (Exception e) {
      System.out.println("T2K_TPerformOptionsModel: Exception");
      e.printStackTrace();
		}
	}

	public void print() {
		try {
			Hashtable props = getOptions();
			System.out.println(props);
		} catch (Exception e) {
      System.out.println("T2K_TPerformOptionsModel: Exception");
		}
	}


	public void launch() {
		print();
	}

	/**
	 * Loads the options and registers their defaults.
	 */
	public void update() {
		try {
			// Until this runs, iOptions is null, getOption returns null and setOption stores
			// nothing.
			iOptions = getOptions();
			if ( iOptions == null ) {
        System.out.println("T2K_TPerformOptionsModel: Error loading ticket");
				return;
			}
			// Events are turned back on only if registerOptions returns normally; if it throws,
			// they stay disabled.
			setFireEventsEnabled(false);
			registerOptions(iOptions);
      setFireEventsEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the value of an internal option.
	 *
	 * @param key name of option
	 * @return Actual value, or null if no options are loaded.
	 */
	public Object getOption(String key) {
		if (iOptions==null){
			return null;
		}
		return iOptions.get(key);
	}

	/**
	 * Sets an option according to the type declared at previous
	 * registration.
	 *
	 * @param hash Hashtable that holds the parameters for the options
	 * @param key [in] name of option
	 * @param value [in] new value for option
	 * @return Old value. Invalid objects and first time set ups return null.
	 */
	public Object setOption(Hashtable hash, String key, Object value, boolean fireEvent) {
		// A null table or key stores nothing and returns null.
		if (hash == null || key == null) {
			return null;
		}

		Object oldValue;

		// null values are written as BG_TAnyNull to the iOptions Hashtable
		if (null==value){
			// Hashtable rejects null values, so null is stored as the BG_TAnyNull sentinel.
			// Listeners still receive the raw null as the new value.
			oldValue = hash.put(key, BG_TAnyNull.sInstance);
		} else {
			oldValue = hash.put(key, value);
		}

		if ( fireEvent ) {
			firePropertyChange(key, oldValue, value);
		}

		return oldValue;
	}

	/**
	 * Sets an option according to the type declared at previous
	 * registration.
	 *
	 * @param key [in] name of option
	 * @param value [in] new value for option (null can be given here)
	 * @return Old value. Invalid objects and first time set ups return null.
	 */
	public Object setOption(String key, Object value) {
		// Keys with no entry in iFireEvent never fire.
		Boolean fire = (Boolean) iFireEvent.get(key);
		boolean fireEvent = false;

		//if event is not defined in event table set false -> no event
		if (fire == null) {
			fireEvent = false;
		} else {
      // Fires only when both the global switch and the per-key flag are true.
      fireEvent = isFireEventsEnabled() && fire.booleanValue();
		}
		return setOption(this.iOptions, key, value, fireEvent);
	}

	/**
	 * This sets up all options including their defaults.
	 *
	 * @param iOptions the private hastable of options
	 */
	private void registerOptions(Hashtable iOptions) {

		// Defaults: original layers kept, imagingModel 1 (standard output).
		registerOption(iOptions, "deleteOriginalLayers", new Boolean(false));

		registerOption(iOptions, "imagingModel", new BG_TUInt32((long)1));
	}

	public void registerOption(Hashtable hash, String key, Object value) {
		if (key == null) {
			return;
		}
		setDefaultOption(hash, key, value);
	}

	public Object setDefaultOption(Hashtable hash, String key, Object value){

		Object		oldValue=null;
    Class type;

		if((hash==null)||(key==null)){
			return(oldValue);
		}

		// Do not handle invalid object values, use BG_TAnyNull instead
		if(hash.containsKey(key)){

			//Old
			oldValue = hash.get(key);
			// For an existing key, value only supplies the target type. A stored value already of
			// that type is kept unchanged.
			if(null==value){
				type = BG_TAnyNull.class;
      }else{
				type=value.getClass();
      }

			if(type.isInstance(oldValue)){
				return(oldValue);
      }
			// Converts the stored value, not the default. Example: stored Integer 2 with default
			// BG_TUInt32 1 becomes BG_TUInt32 2. The pre-conversion value is returned.
			oldValue = hash.put(key, convertOptionType(oldValue, type));
		} else {
			//New
			if(null==value){
				// A new key with a null default is stored as the sentinel.
				oldValue = hash.put(key, BG_TAnyNull.sInstance);
			}else{
				oldValue = hash.put(key, value);
      }
		}
		return(oldValue);
	}


	public Object convertOptionType(Object value,Class type){
		Object		convValue = value;

		//first step is to get around booleans and unknowns
		if(value instanceof Boolean){
          // Booleans become numbers first: true gives 1, false gives 0.
          if( ((Boolean)value).booleanValue() ) {
			convValue = new Integer(1);
          } else {
			convValue = new Integer(0);
          }
		}else{
			// When called from setDefaultOption, value is a stored entry and so never null. The
			// sentinel becomes 0.
			if(value.equals(BG_TAnyNull.sInstance)){
				convValue = new Integer(0);
			}
		}

		//Now convert to target type
		if(type==String.class){
			// String targets use the unconverted value's text, so Boolean true gives "true", not
			// "1".
			return(new String(value.toString()));
		}

		if(convValue instanceof Number){
			Number newNum = (Number)convValue;

			if(type==Integer.class){
				return(new Integer(newNum.intValue()));
			}else
			if(type==Short.class){
				// Narrowing keeps only the low bits: Integer 300 gives Short 300 but Byte 44.
				return(new Short(newNum.shortValue()));
      }else
			if(type==Byte.class){
				return(new Byte(newNum.byteValue()));
      }else
			if(type==Double.class){
				return(new Double(newNum.doubleValue()));
			}else
			if(type==Float.class){
				return(new Float(newNum.floatValue()));
			}else
			if(type==BG_TUInt32.class){
				return(new BG_TUInt32(newNum.longValue()));
			}else
			if(type==BG_TUInt16.class){
				return(new BG_TUInt16(newNum.intValue()));
      }else
			if(type==BG_TUInt8.class){
				return(new BG_TUInt8(newNum.intValue()));
      }else
			if(type==Boolean.class){
				// Any non-zero int is true. Double 0.5 truncates to 0 and gives false.
				return(new Boolean(newNum.intValue()!=0));
			}
		}

    // Unlisted targets get the intermediate value. A Boolean true is returned as Integer 1, not in
    // the target type.
    System.out.println("convertOptionType(): Unable to convert to " + type.toString());
		return(convValue);
	}


	/**
	 * Convenience method to set the events that should implicitly
	 * fire an event.
	 */
	public void setFireEvents() {
	}

  /**
   * All fireEvent requests will only honored when the input parameter is true
   */
  public void setFireEventsEnabled( boolean value) {
		// Global switch checked by setOption(key, value) in addition to each key's flag.
		iFireEventEnabled = value;
  }

  /**
 	 * All fireEvent requests will only honored when this prop returns true
   */
	private boolean isFireEventsEnabled() {
	  return(iFireEventEnabled);
  }



	/**
	 * Another helper method to define what events to fire.
	 *
	 * @param propertyName name under the key option shall be saved
	 * @param fire if true update GUI when option is set
	 */
	public void setFireEvent(String propertyName, boolean fire) {
		Boolean value;

		if (fire) {
			value = Boolean.TRUE;
		} else {
			value = Boolean.FALSE;
		}

		// A later call for the same name overwrites the earlier flag.
		iFireEvent.put(propertyName, value);
	}


	// private data
	private	boolean	iFireEventEnabled = true;

	//Options of this model
	public Hashtable iOptions = null;

	//List of ALL options that cause an implicit firePropertyChange/update event
	//if changed
	public Hashtable iFireEvent = null;

} //public class T2K_TPerformOptionsModel extends TGF_TAbstractOptionsModel
