/*
 * Press event that reports a status string through getPressStatus. Nine camelCase constants, from
 * initializing to printing, are declared beside it, but the interface does not restrict
 * getPressStatus to them. Compare statuses with equals, as for any Java String.
 */
package com.ralletor.bg.core.dpc.dfe_api;

public interface DFE_IPressStatusEvent extends DFE_IPressEvent
{
	public static final String sInitializing =			"initializing";
	public static final String sFatalError =			"fatalError";
	public static final String sOff =					"off";
	public static final String sNightMode =				"nightMode";
	public static final String sStandby =				"standby";
	public static final String sGettingReady =			"gettingReady";
	public static final String sHold =					"hold";
	public static final String sReady =					"ready";
	public static final String sPrinting =				"printing";
	
	public String getPressStatus();
}
