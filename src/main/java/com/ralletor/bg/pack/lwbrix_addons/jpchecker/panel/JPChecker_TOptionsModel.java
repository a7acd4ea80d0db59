/*
 * Wraps the options Hashtable returned by the inherited getOptions, filling in defaults and
 * migrating the old single action key when update runs. setOption stores values, putting
 * BG_TAnyNull.sInstance in place of null. It fires a property change only for keys flagged true in
 * iFireEvent (the bar and ink toggles), and only while the global switch is on. update turns that
 * switch off while it registers defaults and migrates, so those writes notify no listener. Until
 * update has loaded the table, getOption returns null and the single-key setOption stores nothing.
 */
package com.ralletor.bg.pack.lwbrix_addons.jpchecker.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class JPChecker_TOptionsModel extends TGF_TAbstractOptionsModel {

	/**
	 * Hashtable containing all the registered options for
	 * this panel.
	 */
	public Hashtable iOptions = null;
	/**
	 * Maps an option key to a Boolean saying whether changing it fires a property change; keys
	 * with no entry count as false.
	 */
	public Hashtable iFireEvent = null;
	/**
	 * Global switch over the per-key flags; while false, no setOption call fires an event.
	 */
	private boolean iFireEventEnabled = true;

	public JPChecker_TOptionsModel() {
		super();
		try {

			iFireEvent = new Hashtable(3);

			setFireEvents();

		} catch (Exception e) {
			System.out.println("JPChecker: an error occurred while initialising");
			e.printStackTrace();
		}
	}

	public void print() {
		try {
			Hashtable option = getOptions();

			System.out.println(option);
		} catch (Exception ex) {
			System.out.println("JPChecker_TOptionsModel print() failed");
		}
	}

	public boolean OKToLaunch() {
		return true;
	}

	public void launch() {
	}


	public void update() {
		try {
			iOptions = getOptions();
			if (iOptions == null) {
				System.out.println("JPChecker_TOptionsModel: an error occurred while loading ticket");
				return;
			}

			// Firing is off so that registering defaults and migrating do not notify listeners as
			// if the user had changed something.
			setFireEventsEnabled(false);
			registerOptions();

			// Migrate the old single action option to the barcode action
			if ( iOptions.containsKey(JPChecker_IOptionNames.sAction) ) {
				// Example: a table holding only {Action=3} first gets the defaults, including
				// BarCodeAction=1, then ends as {BarCodeAction=3, CheckBarCodes=true, InkAction=1,
				// CheckInks=false}.
				setOption( JPChecker_IOptionNames.sBarAction, getOption( JPChecker_IOptionNames.sAction ) );

				removeOption( JPChecker_IOptionNames.sAction );

				setOption( JPChecker_IOptionNames.sBars, true );
				setOption( JPChecker_IOptionNames.sInks, false );
			}

			setFireEventsEnabled(true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Object getOption(String key) {
		if (iOptions == null) return null;
		return iOptions.get(key);
	}


	public Object setOption(Hashtable aOptions, String aKey, Object aNewValue,
	                        boolean aIsFireEvent) {
		if (aOptions == null) return null;
		if (aKey == null) return null;

		Object oldValue = null;

		// A Hashtable rejects null values, so the sentinel is stored; the fired event still
		// carries the plain null as its new value.
		if (aNewValue == null) oldValue = aOptions.put(aKey, BG_TAnyNull.sInstance);
		else oldValue = aOptions.put(aKey, aNewValue);

		// The old value in the event is whatever was stored before, which may be the null sentinel
		// or null for a new key.
		if (aIsFireEvent == true) firePropertyChange(aKey, oldValue, aNewValue);

		return oldValue;
	}

	public Object setOption(String key, Object newValue) {
		Boolean fireEvent = (Boolean)iFireEvent.get(key);
		// Example: sBarAction has no entry in iFireEvent, so changing it never fires, while sBars
		// fires whenever the switch is on.
		boolean fire = fireEvent == null ? false : (isFireEventsEnabled() && fireEvent.booleanValue());

		return setOption(iOptions, key, newValue, fire);
	}

	public Object removeOption(String key) {
		if (key != null && iOptions != null) {
			iOptions.remove(key);
		}
		// Always returns null, not the removed value.
		return null;
	}

	private void registerOptions() {

		// Action codes are 1 auto correct, 2 strict correct and 3 error, the same codes the panel
		// maps to its labels.
		registerOption(JPChecker_IOptionNames.sBarAction, 1); // default is AutoCorrect
		registerOption(JPChecker_IOptionNames.sBars, true);
		registerOption(JPChecker_IOptionNames.sInkAction, 1); // default is AutoCorrect
		registerOption(JPChecker_IOptionNames.sInks, true);
	}

	public void registerOption(String key, Object defaultValue) {
		if (key == null) return;
		setDefaultOption(key, defaultValue);
	}

	/**
	 * Leaves an existing value untouched and returns it; otherwise stores the default and returns
	 * put's result, null for a new key. A null default is ignored.
	 */
	public Object setDefaultOption(String key, Object defaultValue) {
		if (key == null) return null;
		if (defaultValue == null) return null;
		if (iOptions == null) return null;

		if (iOptions.containsKey(key) == true)
			return iOptions.get(key);
		else
			return iOptions.put(key, defaultValue);
	}

	/**
	 * Called from the constructor; only the two check toggles get a flag, so only they refresh
	 * listeners when changed.
	 */
	public void setFireEvents() {
		setFireEvent( JPChecker_IOptionNames.sBars, true);
		setFireEvent( JPChecker_IOptionNames.sInks, true);
	}

	public void setFireEventsEnabled(boolean newEnabled) {
		iFireEventEnabled = newEnabled;
	}

	private boolean isFireEventsEnabled() {
		return iFireEventEnabled;
	}

	public void setFireEvent(String key, boolean fire) {
		Boolean value = fire ? Boolean.TRUE : Boolean.FALSE;
		iFireEvent.put(key, value);
	}

}
