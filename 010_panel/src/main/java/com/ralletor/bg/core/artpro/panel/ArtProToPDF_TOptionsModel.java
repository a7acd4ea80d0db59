/*
 * Holds the named option values of a PDF export panel in a table loaded by update and seeded with
 * defaults by registerOptions. Until update runs, iOptions stays null and the getters and setters
 * return null. setOption checks a per-option flag in iFireEvent and a global switch before it
 * reports a change through firePropertyChange. setDefaultOption keeps a value that was already
 * loaded, converting it with convertOptionType to the class of the default.
 */
package com.ralletor.bg.core.artpro.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;
import java.util.Vector;

public class ArtProToPDF_TOptionsModel extends TGF_TAbstractOptionsModel {

	/**
	 * Live option table; null until update assigns it, and replaced on each update call.
	 */
	public Hashtable iOptions = null;
	/**
	 * Maps option names to Boolean fire flags; setOption treats a name missing from this table as
	 * not firing.
	 */
	public Hashtable iFireEvent = null;

	private boolean iFireEventEnabled = true;

	static {
		// Runs once, when the class loads, so the localization database is registered before any
		// instance exists.
		Loc.addDatabase("artprotopdf");
	}

	public ArtProToPDF_TOptionsModel() {
		iFireEvent = new Hashtable();
		// Only the fire flags are prepared here; the option table comes later from update.
		this.setFireEvents();
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel#getTicketInfo()
	 */
	@Override
	public Hashtable getTicketInfo() {

		return super.getTicketInfo();
	}

	public Object setDefaultOption(String aOptionName, Object aValue) {

		Object value = null;

		if (aOptionName == null || aValue == null || iOptions == null)
			return null;

		value = iOptions.get(aOptionName);
		if (value != null) {
			Class valueClass;
			if (aValue == null)
				valueClass = BG_TAnyNull.class;
			else
				valueClass = aValue.getClass();

			// A stored value of another class is converted to the default's class: a stored
			// Boolean true with an Integer default becomes Integer 1. A value of the matching
			// class stays and is returned as is.
			if (!valueClass.isInstance(value)) {
				aValue = convertOptionType(value, valueClass, aOptionName);
				return iOptions.put(aOptionName, aValue);
			} else {
				return (iOptions.get(aOptionName));
			}
		} else
			return (iOptions.put(aOptionName, aValue));
	}

	/**
	 * Converts an option value to the given class: anything to string, and
	 * booleans and numbers to the other number types or to boolean. If no
	 * conversion applies, the original value is returned.
	 */
	public Object convertOptionType(Object aValue, Class aValueClass,
			String aOptionName) {

		Object value = aValue;

		// converts boolean to int
		if (value instanceof Boolean) {
			// Booleans and the null marker become integers 1 or 0 so the number branch below can
			// convert them. The string case still uses the original value, so Boolean true becomes
			// "true", not "1".
			value = new Integer(((Boolean) value).booleanValue() ? 1 : 0);
		} else if (value.equals(BG_TAnyNull.sInstance)) {
			value = new Integer(0);
		}

		// converts everything to string
		if (aValueClass == String.class)
			return new String(aValue.toString());

		// converts a number to the requested number type
		if (value instanceof Number) {
			Number nb = (Number) value;

			if (aValueClass == Integer.class)
				return new Integer(nb.intValue());
			if (aValueClass == Short.class)
				return new Short(nb.shortValue());
			if (aValueClass == Byte.class)
				return new Byte(nb.byteValue());
			if (aValueClass == Double.class)
				return new Double(nb.doubleValue());
			if (aValueClass == Float.class)
				return new Float(nb.floatValue());
			if (aValueClass == BG_TUInt32.class)
				return new BG_TUInt32(nb.longValue());
			if (aValueClass == BG_TUInt16.class)
				return new BG_TUInt16(nb.intValue());
			if (aValueClass == BG_TUInt8.class)
				return new BG_TUInt8(nb.intValue());

			// converts a number to boolean
			if (aValueClass == Boolean.class)
				return new Boolean(nb.intValue() != 0);
		}
		// if could not convert, returns the value
		return aValue;
	}

	public void setFireEvent(String aOption, boolean fire) {

		Boolean value = fire ? Boolean.TRUE : Boolean.FALSE;
		iFireEvent.put(aOption, value);

	}

	public boolean isOptionNil(String aOptionName) {

		Object optionValue = this.getOption(aOptionName);

		// A missing value, or a non-Vector value whose text is "ILLEGAL", counts as nil.
		if ((optionValue == null)
				|| (!(optionValue instanceof Vector) && optionValue.toString()
						.equals("ILLEGAL")))
			return true;

		return false;

	}

	/**
	 * Prints the option model.
	 */
	public void print() {

		try {
			Hashtable ht = this.getOptions();

			System.out.println(ht);
		} catch (Exception e) {
			// Any exception is swallowed and reported only as a console line.
			System.out
					.println("APDL: ArtProToPDF_TOptionsModel: print() failed");
		}
	}

	public void update() {

		try {
			iOptions = getOptions();

			if (iOptions == null) {
				System.out
						.println("ArtProToPDF_TOptionsModel : An error occurred while loading ticket");
			} else {
				// Defaults are seeded only after a non-null table has loaded.
				registerOptions();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean isFireEventsEnabled() {
		return iFireEventEnabled;
	}

	public void setFireEventsEnabled(boolean aFireEvent) {
		iFireEventEnabled = aFireEvent;
	}

	public void setFireEvents() {
		// Only these two option names are flagged to fire change events.
		this.setFireEvent("KeepTempPDF", true);
		this.setFireEvent("UseRootFolder", true);
	}

	public void launch() {}

	public void registerOption(Hashtable ht, String aOptionName, Object aOption) {

		if (aOptionName == null)
			return;

		setDefaultOption(aOptionName, aOption);
	}

	public void registerOptions() {

		// Event firing stays off while the defaults are seeded and is switched back on at the end.
		setFireEventsEnabled(false);

		// The default for PictureMappingFolders is a list holding two empty lists.
		BG_TList measUnit = new BG_TList();
		measUnit.addElement(new BG_TList());
		measUnit.addElement(new BG_TList());

		registerOption(iOptions, "PictureMappingFolders", measUnit);
		registerOption(iOptions, "EmbedImages", new Boolean(false));
		registerOption(iOptions, "AddNonPrintableLayers", new Boolean(true));
		registerOption(iOptions, "OutputFullyTransparentObjects", new Boolean(false));

		registerOption(iOptions, "PreferredInkBook", new String("designer"));

		registerOption(iOptions, "UseRootFolder", new Boolean(false));
		// setDefaultOption returns early on a null default, so this call adds no RootFolderURL
		// entry.
		registerOption(iOptions, "RootFolderURL", null);
		registerOption(iOptions, "RootFolderName", new String(""));

		setFireEventsEnabled(true);
	}

	public Object removeOption(String aOptionName) {

		if ((aOptionName != null) && (iOptions != null)) {
			iOptions.remove(aOptionName);
		}

		// Always returns null; the removed value is discarded.
		return null;
	}

	public Object setOption(String aOptionName, Object aOption) {

		Boolean fireEvent = (Boolean) iFireEvent.get(aOptionName);
		boolean doFire = false;

		// An event fires only when the option's own flag is true and the global switch is on, so
		// KeepTempPDF changes fire except while registerOptions runs.
		if (fireEvent == null)
			doFire = false;
		else
			doFire = (this.isFireEventsEnabled() && fireEvent.booleanValue());

		if (aOptionName != null) {

			if (iOptions != null)
				return setOption(iOptions, aOptionName, aOption, doFire);
			else
				return null;
		} else
			return setOption(iOptions, aOptionName, aOption, doFire);
	}

	public Object getOption(String aOptionName) {

		if (iOptions == null)
			return null;
		else
			return (iOptions.get(aOptionName));

	}

	public Object setOption(Hashtable ht, String option, Object value,
			boolean doFire) {

		if (ht == null || option == null)
			return null;

		Object obj = null;

		// Hashtable rejects null values, so null is stored as the shared null marker, while the
		// event still reports the raw null as the new value.
		if (value == null)
			obj = ht.put(option, BG_TAnyNull.sInstance);
		else
			obj = ht.put(option, value);

		if (doFire) {
			// The old value passed here can be the null marker if the option was last cleared.
			firePropertyChange(option, obj, value);
		}
		return obj;
	}

}
