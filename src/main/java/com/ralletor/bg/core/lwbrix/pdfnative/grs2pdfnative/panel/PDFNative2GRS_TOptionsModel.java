/*
 * Holds the PDF converter's options in the Hashtable returned by the inherited getOptions(), fills
 * in default values for missing keys, and writes changes back while optionally firing a
 * property-change event. update() must run before the table is usable, because until then iOptions
 * is null. An event fires for a key only when setFireEvent has marked that key true and the global
 * switch is on.
 */
package com.ralletor.bg.core.lwbrix.pdfnative.grs2pdfnative.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class PDFNative2GRS_TOptionsModel extends TGF_TAbstractOptionsModel {

	/**
	 * Stays null until update() loads it; until then registerOption does nothing, getOption
	 * returns null, and setOption(String, Object) returns null without storing anything.
	 */
	public Hashtable iOptions = null;
	/**
	 * Maps an option key to a Boolean that says whether changes to that key fire events; setOption
	 * treats any key missing from this map as silent.
	 */
	public Hashtable iFireEvent = null;

	private boolean iFireEventEnabled = true;

	public PDFNative2GRS_TOptionsModel() {

		try {
			iFireEvent = new Hashtable(15);
			setFireEvents();

		} catch (Exception e) {
			System.out.println("GRS2PDFNative: an error occurred while initialising");
			e.printStackTrace();
		}
	}

	public void print() {

		try {
			Hashtable options = getOptions();
			System.out.println(options);
		} catch (Exception e) {
			System.out.println("PDFNative2GRS_TOptionsModel print() failed");
		}
	}

	@Override
	public void launch() {
	}

	@Override
	public void update() {
		try {
			System.out.println("--- model:update---");
			print();
			System.out.println("--- done");

			iOptions = getOptions();

			if (iOptions == null) {

				System.out.println("PDFNative2GRS_TOptionsModel: an error occurred while loading ticket");

				return;
			}

			setFireEventsEnabled(false);

			// A default is stored only when the key has no value yet. For example, an existing
			// ReuseConversions of 2 stays 2, while a missing one becomes 1.
			registerOption("ScopeVersion", new String(""));
			registerOption("ReuseConversions", new BG_TUInt32(1));
			registerOption("FailIfFontNotFound", true);
			registerOption("FailIfImageNotFound", true);
			registerOption("ExternalFilesToOutputDir", new BG_TUInt32(1));
			registerOption("ExternalImagesToOutputDir", new BG_TUInt32(0));

			setFireEventsEnabled(true);

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	public void registerOption(String pKey, Object pValue) {

		if ((pKey == null) || (pValue == null) || (iOptions == null)) {

			return;
		}

		Object defaultValue = iOptions.get(pKey);

		if (defaultValue == null) {

			iOptions.put(pKey, pValue);
		}

	}

	public Object getOption(String pKey) {

		if (iOptions == null) {

			return null;
		}

		return iOptions.get(pKey);

	}

	/**
	 * Hashtable rejects null values, so a null pValue is stored as BG_TAnyNull.sInstance. The
	 * event carries the previous value and the raw pValue, and the previous value is also
	 * returned, or null for a new key.
	 */
	public Object setOption(Hashtable pHash, String pKey, Object pValue, boolean pEventFlag) {
		Object res = null;

		if ((pHash == null) || (pKey == null)) {

			return res;
		}

		if (pValue == null) {

			res = pHash.put(pKey, BG_TAnyNull.sInstance);

		} else {

			res = pHash.put(pKey, pValue);
		}

		if (pEventFlag) {

			firePropertyChange(pKey, res, pValue);
		}

		return res;
	}

	/**
	 * An event fires only if iFireEvent holds true for the key and the global switch is on. With
	 * no setFireEvent call for "ReuseConversions", the lookup gives null and the change is stored
	 * silently.
	 */
	public Object setOption(String pKey, Object pValue) {

		Boolean lFireEventFlag = (Boolean) iFireEvent.get(pKey);

		boolean lFireEvent = false;

		if (lFireEventFlag == null) {

			lFireEvent = false;
		} else {

			lFireEvent = isFireEventsEnabled() && lFireEventFlag.booleanValue();
		}

		return setOption(iOptions, pKey, pValue, lFireEvent);
	}

	public void setFireEvents() {

	}

	public void setFireEventsEnabled(boolean pFlag) {

		iFireEventEnabled = pFlag;

	}

	private boolean isFireEventsEnabled() {

		return iFireEventEnabled;
	}

	/**
	 * Marks one key as firing or not firing events in setOption(String, Object); a later call for
	 * the same key replaces the earlier flag.
	 */
	public void setFireEvent(String pKey, boolean pFlag) {

		Boolean value;

		if (pFlag) {

			value = true;

		} else {

			value = false;
		}

		iFireEvent.put(pKey, value);
	}
}
