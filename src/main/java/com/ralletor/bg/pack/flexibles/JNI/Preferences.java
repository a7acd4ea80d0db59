/*
 * Static bridge to preferences held by native code: load reads a file and save writes the values
 * back. Named double values, product and version strings, the recent-file list and the show-extras
 * flag are read or set through it.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class Preferences
{
	public static native boolean load(String preferencesFile);
	public static native boolean save();
	

	public static native double getDoubleValue(String preferencesName);
	public static native void setDoubleValue(String preferencesName, double preferencesValue);
	
	
	public static native String getProductName();
	public static native String getVersionString();
	
	public static native int getNrOfRecentFiles();
	public static native String getRecentFileSpec(int i);
	public static native String getRecentFileName(int i);
	public static native void clearRecentFiles();
	public static native int getMaxNrOfRecentFiles();

	public static native boolean getShowExtras();
	public static native void setShowExtras(boolean showExtras);
}
