/*
 * Key-value store for task launch options, with the option key names and the priority scale as
 * shared constants.
 */
package com.ralletor.bg.core.server.ui.tgf;

public interface TGFS_ITaskLaunchOptionsModel {
    public static final String sPriority= "priority";
    public static final String sHold= "hold";
    public static final String sHoldUntil= "holdU";
    public static final String sHoldUntilRef= "holdURef";
    public static final String sAnnoTxt= "annotation";
    public static final String sNotify= "ntf";
	public static final String sAnnoKey= "key";
	public static final String sTicketModified= "tmdf";
	public static final String sForcedJobTable = "forcedjobtable";
    /**
     * SWFT_TOptionsModel reads this key as a Boolean, and a missing value means false.
     */
    public static final String sLaunchOneTaskPerFile = "launchOneTaskPerFile";
    public static final String sForceGroupedLaunching = "forceGroupedLaunching";
    public static final String sBlankStr= "";

    // ------- priority
    public static final String[] sPriorityChoices = new String[] {"tgf.caption.Low", "tgf.caption.Normal", "tgf.caption.High", "tgf.caption.Immediate"};
    /**
     * Listed in the same order as the caption keys above and the priority values below, so index 2
     * pairs caption High, icon priority_high and value 2.
     */
    public static final String[] sPriorityIcons= new String[] {"priority_low", "f_prior_norm", "priority_high", "priority_immediate"};
    /**
     * Priority values run from 0 to 3, and the default is the normal value, 1.
     */
    public static final Integer sLowPriority= new Integer(0);
    public static final Integer sNormalPriority= new Integer(1);
    public static final Integer sHighPriority= new Integer(2);
    public static final Integer sInteractivePriority= new Integer(3);
    public static final Integer sDefaultPriority= sNormalPriority;

    public void SetLaunchOption(String aKey, Object aValue);
    public Object GetLaunchOption(String aKey);
}
