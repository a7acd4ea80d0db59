/*
 * Process-wide static holder for one BG_IPreferences; getInstance returns null until setInstance
 * is called.
 */
package com.ralletor.bg.core.server.ui.general;

public class BG_TPreferences {
	
	private static BG_IPreferences mPreferences;
	
	public static void setInstance(BG_IPreferences pref){
		mPreferences = pref;
	}
	
	public static BG_IPreferences getInstance(){
		return mPreferences;
	}
}
