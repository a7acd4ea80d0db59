/*
 * String-keyed preference store; each read passes a default value.
 */
package com.ralletor.bg.core.server.ui.general;

public interface BG_IPreferences {
	Object getPreference(String key, Object defaultValue);
	void setPreference(String key, Object value);
}
