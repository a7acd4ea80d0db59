/*
 * Holds one dispatcher's device name, host name, flavor and type, fixed at construction, plus a
 * mutable status string that starts as the unknown support status; getDetails returns a fixed
 * two-line text.
 */
package com.ralletor.bg.core.lotus.Tools.FlexRipMigrationTool;

public class FRMT_Dispatcher 
{
	private String iDeviceName;
	private String iHostName;
	private String iFlavor;
	private String iType;
	private String iStatus;
	
	public FRMT_Dispatcher(String deviceName, String hostname, String flavor, String type) 
	{
		iDeviceName = deviceName;
		iHostName = hostname;
		iFlavor = flavor;
		iType = type;
		// Stores the enum constant's name, so a dispatcher whose status was never set reports
		// unknown.
		iStatus = FRMT_Feature.supportStatus.unknown.toString();
	}
	
	/**
	 * @return the deviceName
	 */
	public String getDeviceName() {
		return iDeviceName;
	}

	/**
	 * @return the hostname
	 */
	public String getHostName() {
		return iHostName;
	}

	/**
	 * @return the flavor
	 */
	public String getFlavor() {
		return iFlavor;
	}
	
	/**
	 * @return the type
	 */
	public String getType() {
		return iType;
	}
	
	public void setStatus(String status) {
		iStatus = status;
	}
	
	public String getStatus() {
		return iStatus;
	}
	
	/**
	 * Returns the same raw string as getStatus; the table panel shows it in its last column.
	 */
	public String getGUIStatus() {
		return iStatus;
	}
	
	public String getDetails() {
		String details = "For this dispatcher...\n";
		details += "No details whatsoever";
		return details;
	}
}
