package com.ralletor.bg.core.server.ui.general.preferences;

/**
 * Told by PL_TPreferenceModel about every preference that is set or removed, e.g. a change of the
 * distance unit, so that views can show their values anew.
 */
public interface PL_IPreferenceListener {

	/**
	 * @param aKey the name of the preference, e.g. "DIST_UNIT"
	 * @param aNewValue its new value, null when it was removed
	 * @param aOldValue its previous value, null when it was not set
	 */
	public void preferenceChanged(String aKey, Object aNewValue, Object aOldValue);
}
