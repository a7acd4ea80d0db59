/*
 * Keeps the ink-eater options in a Hashtable taken from the superclass's getOptions(), and fills
 * in defaults for any options that are missing. It can fire a property change event when certain
 * options are set. The constructor fills iFireEvent with the keys that fire events. update() loads
 * iOptions and registers defaults with firing switched off, then switches it back on. When a
 * stored value's type differs from its default's type, it is converted to the default's type
 * instead of being replaced. setOption fires an event only when the key's entry in iFireEvent is
 * true and firing is enabled.
 */
package com.ralletor.bg.pack.lwbrix.inkkey.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class InkEater_TOptionsModel extends TGF_TAbstractOptionsModel
{
	/**
	 * Table that getOption and setOption use; it stays null until update() gets a non-null table,
	 * and until then both methods return null.
	 */
	public Hashtable iOptions=null;
	/**
	 * Maps an option key to a Boolean; keys with no entry never fire an event.
	 */
	public Hashtable iFireEvent = null;
	private boolean iFireEventEnabled = true;

	public InkEater_TOptionsModel()
	{
		try
		{
			// The table must exist before setFireEvents(), because setFireEvent() puts entries
			// into it.
			iFireEvent = new Hashtable(15) ;
			setFireEvents();
		}
		catch(Exception e)
		{
			System.out.println("InkEater: an error occurred while initialising");
			e.printStackTrace();
		}
	}

	/**
	 * Prints the current options table to standard output; any exception is reduced to a one-line
	 * message.
	 */
	public void print()
	{
		try
		{
			Hashtable opts = getOptions();
			System.out.println(opts);
		}
		catch(Exception e)
		{
			System.out.println("InkEater_TOptionsModel print() failed");
		}
	}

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
			iOptions = getOptions();
			if(iOptions==null)
			{
				System.out.println("InkEater_TOptionsModel: an error occurred while loading ticket");
				return;
			}

			setFireEventsEnabled(false);

			// Register all options.
			registerOption("StatusWhenNoInkEaterObject", new BG_TUInt32(2L));
			// Primitive defaults are autoboxed (false to Boolean, 5.0 to Double), and the boxed
			// class becomes the conversion target for any stored value of a different type.
			registerOption("DoCreateInkEaterFromNamedObject", false);
			registerOption("CreateInkEaterFromNamedObject", new String("Ink Eater"));
			registerOption("StartFrom", new String("DieShape"));
			registerOption("EndAt", new String("TrimBox"));
			registerOption("KeepAway", 5.0);
			registerOption("ExcludeSmartMarks", true);
			registerOption("InkKeyScan", new BG_TUInt32(0L));
			registerOption("Position", new BG_TUInt32(0L));
			registerOption("Resolution", new BG_TUInt32(30L));
			registerOption("SolidDensity", 20.0);
			registerOption("Preset", new BG_TUInt32(2L));
			registerOption("UseMinimumInkDensity", false);
			registerOption("UseMinimumInkkeyValue", false);
			registerOption("UseLimitTotalAreaCoverage", false);
			registerOption("MinimumInkDensity", 5.0);
			registerOption("MinimumInkkeyValue", 5.0);
			registerOption("TotalAreaCoverage", new BG_TUInt32(270L));
			registerOption("CommonOnTop", true);
			registerOption("ExcludeVarnishInks", false);
			registerOption("ExcludeOpaqueInks", false);
			registerOption("ExcludeNonProcessInks", false);
			registerOption("InkSelection", new String("*"));


			setFireEventsEnabled(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	//Access Control
	public Object getOption(String key)
	{
		if (iOptions == null)
			return null;
		return iOptions.get(key);
	}

	public Object setOption(String key, Object value) {
		// A key registered as false, or not registered at all, never fires, whatever the global
		// flag is.
		Boolean boolFire = (Boolean) iFireEvent.get(key);
		boolean fire = false;
		if (boolFire != null) {
			fire = isFireEventsEnabled() && boolFire.booleanValue();
		}
		if (key != null) {
			if (iOptions != null) {
				return setOption(iOptions, key, value, fire);
			}
		} else {
			return setOption(iOptions, key, value, fire);
		}
			return null;
	}

	public Object setOption(Hashtable theOptionstable, String key, Object value, boolean fire) {
		if (theOptionstable == null || key == null) {
			return null;
		}
		Object oldValue = null;
		// A null value is stored as BG_TAnyNull.sInstance because a Hashtable rejects null values,
		// but the event still reports the raw null.
		if (value == null) {
			oldValue = theOptionstable.put(key, BG_TAnyNull.sInstance);
		} else {
			oldValue = theOptionstable.put(key, value);
		}
		if (fire) {
			// Fire a BG property change event
			firePropertyChange(key, oldValue, value);
		}
		// Returns the replaced value, or null when the key was new.
		return oldValue;
	}

	/**
	 * Only these keys fire events; every other option changes silently.
	 */
	public void setFireEvents() {
		// Options whose changes fire a property change event
		setFireEvent("DoCreateInkEaterFromNamedObject", true);
		setFireEvent("Resolution", true);
		setFireEvent("UseMinimumInkDensity", true);
		setFireEvent("UseMinimumInkkeyValue", true);
		setFireEvent("UseLimitTotalAreaCoverage", true);
		setFireEvent("ExcludeVarnishInks", true);
		setFireEvent("ExcludeOpaqueInks", true);
		setFireEvent("ExcludeNonProcessInks", true);
	}

	public void setFireEventsEnabled(boolean eventsEnabled) {
		iFireEventEnabled = eventsEnabled;
	}

	private boolean isFireEventsEnabled() {
		return iFireEventEnabled;
	}

	public void setFireEvent(String key, boolean trigger) {
		Boolean boolTrigger;
		if (trigger) {
			boolTrigger = Boolean.TRUE;
		} else {
			boolTrigger = Boolean.FALSE;
		}
		iFireEvent.put(key, boolTrigger);
	}

//Utility

	//registerOption - sets a default value for an option in the current options
	private void registerOption(String key, Object value)
	{
		if (key == null)
		{
			return;
		}

		// Returns quietly, without storing a default, when there is no options table.
		Hashtable currentOptions = getOptions();
		if (currentOptions == null)
		{
			return;
		}

		setDefaultOption(currentOptions, key, value);
	}

	/** setDefaultOption - A private method to set a default value of an option in the tickets if one does not
	* already exist.
	*/
	private Object setDefaultOption(Hashtable currentOptions, String key, Object value)
	{

		if (key == null || value == null)
			return null;
		if (currentOptions == null)
			return null;

		// An existing value is never replaced by the default. It is only converted when its type
		// differs, and InkSelection is kept in whatever type it already has.
		if (currentOptions.containsKey(key)) {
			Object oldValue = currentOptions.get(key);
			Class newClass = null;
			if (value == null) {
				newClass = BG_TAnyNull.class;
			} else {
				newClass = value.getClass();
			}
			if (!newClass.isInstance(oldValue) && !"InkSelection".equals(key)) {
				// Try to convert the old value to the type of the default value
				return currentOptions.put(key, convertOptionType(oldValue, newClass, key));
			} else {
				return currentOptions.get(key);
			}


		} else {
			return currentOptions.put(key, value);
		}
	}

	private Object convertOptionType(Object oldValue, Class newClass, String key) {
		boolean oldBooleanValue = false;
		Object oldObjectValue = oldValue;
		// Booleans become 1 or 0, and BG_TAnyNull becomes 0, before the numeric conversion below.
		// For example, a stored true with a BG_TUInt32 default becomes new BG_TUInt32(1).
		if (oldValue instanceof Boolean) {
			oldBooleanValue = ((Boolean) oldValue).booleanValue();
			if (oldBooleanValue) {
				oldObjectValue = 1;
			} else {
				oldObjectValue = 0;
			}

		} else if (oldValue.equals(BG_TAnyNull.sInstance)) {
			oldObjectValue = 0;
		}
		// A String target uses oldValue itself, not the mapped number, so a stored true becomes
		// "true".
		if (newClass == String.class) {
			return new String(oldValue.toString());
		}
		if (oldObjectValue instanceof Number) {
			// Narrowing keeps only the low bits and drops fractions, so 300 as a Byte becomes 44.
			int oldIntegerValue = ((Number) oldObjectValue).intValue();
			if (newClass == Integer.class) {
				return oldIntegerValue;
			} else if (newClass == Short.class) {
				return ((Number) oldObjectValue).shortValue();
			} else if (newClass == Byte.class) {
				return ((Number) oldObjectValue).byteValue();
			} else if (newClass == Double.class) {
				return ((Number) oldObjectValue).doubleValue();
			} else if (newClass == Float.class) {
				return ((Number) oldObjectValue).floatValue();
			} else if (newClass == BG_TUInt32.class) {
				return new BG_TUInt32(((Number) oldObjectValue).longValue());
			} else if (newClass == BG_TUInt16.class) {
				return new BG_TUInt16(((Number) oldObjectValue).intValue());
			} else if (newClass == BG_TUInt8.class) {
				return new BG_TUInt8(((Number) oldObjectValue).intValue());
			} else if (newClass == Boolean.class) {
				// The test uses the truncated int, so a stored 0.5 becomes false.
				return oldIntegerValue != 0;
			}
		}
		// When no conversion applies, the value is returned unchanged and stays stored in its old
		// type.
		System.out.println("convertOptionType(): Unable to convert to " + newClass.toString());
		return oldValue;
	}
}
