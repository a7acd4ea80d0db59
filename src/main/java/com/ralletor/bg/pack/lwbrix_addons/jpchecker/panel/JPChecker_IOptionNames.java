/*
 * String keys for the checker's options in the options table; sAction is the older single-action
 * key, which update migrates.
 */
package com.ralletor.bg.pack.lwbrix_addons.jpchecker.panel;

public interface JPChecker_IOptionNames
{
	public static final String sAction = "Action";
	public static final String sBars = "CheckBarCodes";
	public static final String sInks = "CheckInks";

	public static final String sBarAction = "BarCodeAction";
	public static final String sInkAction = "InkAction";
}
