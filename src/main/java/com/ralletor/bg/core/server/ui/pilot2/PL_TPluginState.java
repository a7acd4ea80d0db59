/*
 * Holds a preferences object and a volatile state object, both set once at construction and
 * returned unchanged by getters.
 */
package com.ralletor.bg.core.server.ui.pilot2;

public class PL_TPluginState {

	private Object	mUserPreferences;

	private Object	mVolatileState;

	/**
	 * The searchState argument is what GetVolatileState returns; neither argument is checked for
	 * null.
	 */
	public PL_TPluginState(final Object preferences, final Object searchState) {
		mUserPreferences = preferences;
		mVolatileState = searchState;
	}

	public Object GetUserPreferences() {
		return mUserPreferences;
	}

	public Object GetVolatileState() {
		return mVolatileState;
	}
}
