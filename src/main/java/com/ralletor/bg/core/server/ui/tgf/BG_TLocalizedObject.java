/*
 * Pairs a value with a display label; toString shows the label, while equals and hashCode use only
 * the value, which must not be null.
 */
package com.ralletor.bg.core.server.ui.tgf;

class BG_TLocalizedObject {
	private final Object mObject;
	private final String mName;

	public BG_TLocalizedObject(Object pObject, String pLabel) {
		mObject = pObject;
		mName = pLabel;
	}

	public Object get() {
		return mObject;
	}

	public String toString() {
		return mName;
	}

	public boolean equals(Object other) {
		if (other instanceof BG_TLocalizedObject) {
			return mObject.equals(((BG_TLocalizedObject) other).get());
		} else {
			return false;
		}
	}

	public int hashCode() {
		return mObject.hashCode();
	}
}
