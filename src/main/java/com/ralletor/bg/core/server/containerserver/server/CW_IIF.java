/*
 * Shared constants for talking to the container server: the string keys and operation names found
 * in its event-broker messages, and the integer result codes of container actions. The container
 * monitor reads a message's "Type", "Operation" and "Container" entries with these keys and
 * matches the operation against the three operation names, so each string must match what the
 * server sends exactly, case included.
 */
package com.ralletor.bg.core.server.containerserver.server;

public interface CW_IIF
{
    /**
     * The container monitor installs this as its event-broker filter value for "Type" and again
     * drops any message whose "Type" entry differs from it.
     */
    public static final String sServerName    		= "Containerserver";
    public static final String sContainer             = "Container";
    public static final String sOperation           	= "Operation";
    public static final String sAddJobContainer       = "AddJobContainer";
    public static final String sRemoveJobContainer    = "RemoveJobContainer";
    public static final String sJobContainerStatusChanged = "JobContainerStatusChanged";
    
    /**
     * Keys inside one container's table; the monitor indexes its cache by the "Name" value and, on
     * a status change, copies only the "status" entry into its cached copy.
     */
    public static final String sContainerName			= "Name";
    public static final String sContainerStatus		= "status";
    
    //-- Error codes --
    public static final int ACTION_OK = 0;
    /**
     * Each code in this chain is its predecessor plus one, so they run from 1 here up to 23 for
     * ACTION_ERR_NOENVIRFILE; inserting a code in the middle shifts every later value.
     */
    public static final int ACTION_ERR_CREATEFOLDER = 	ACTION_OK+1;
    public static final int ACTION_ERR_DUPLICATESHARE = 	ACTION_ERR_CREATEFOLDER+1;
    public static final int ACTION_ERR_CREATESHARE = 	ACTION_ERR_DUPLICATESHARE+1;
    public static final int ACTION_ERR_ADDCFS = 		ACTION_ERR_CREATESHARE+1;
    public static final int ACTION_ERR_DELSHARE = 	ACTION_ERR_ADDCFS+1;
    public static final int ACTION_ERR_REMCFS = 		ACTION_ERR_DELSHARE+1;
    public static final int ACTION_WARN_SYNCFILESERVER = ACTION_ERR_REMCFS+1;
    public static final int ACTION_ERR_SYNCFILESERVER = 	ACTION_WARN_SYNCFILESERVER+1;
    public static final int ACTION_ERR_ACCESS_DENIED = 	ACTION_ERR_SYNCFILESERVER+1;
    public static final int ACTION_ERR_INVALID_PASSWORD = ACTION_ERR_ACCESS_DENIED+1;
    public static final int ACTION_ERR_ADDCONNECTION = 	ACTION_ERR_INVALID_PASSWORD+1;
    public static final int ACTION_ERR_REMOVECANCEL = 	ACTION_ERR_ADDCONNECTION+1;
    public static final int ACTION_ERR_DELETEFILE = 		ACTION_ERR_REMOVECANCEL+1;
    public static final int ACTION_ERR_CONTAINERDUPLICATE = 	ACTION_ERR_DELETEFILE+1;
	public static final int ACTION_ERR_MAKEBRANCH = 	ACTION_ERR_CONTAINERDUPLICATE+1;
	public static final int ACTION_ERR_CREATECFSBRANCH = 	ACTION_ERR_MAKEBRANCH+1;
	public static final int ACTION_ERR_CREATEARCHIVEFOLDER = 	ACTION_ERR_CREATECFSBRANCH+1;
	public static final int ACTION_WARN_SYNCJFSERVER = 	ACTION_ERR_CREATEARCHIVEFOLDER+1;
	public static final int ACTION_WARN_DUPLICATES = 	ACTION_WARN_SYNCJFSERVER+1;
	public static final int ACTION_ERR_PFSFILE = 		ACTION_WARN_DUPLICATES+1;
	public static final int ACTION_ERR_MUTEX = 		ACTION_ERR_PFSFILE+1;
	public static final int ACTION_ERR_WAITMUTEX = 		ACTION_ERR_MUTEX+1;
	public static final int ACTION_ERR_NOENVIRFILE = 	ACTION_ERR_WAITMUTEX+1;
	
	//-- more generic error codes -
        
	public static final int ACTION_ERROR               = 24;
	public static final int ACTION_WARNING             = 25;
	
	/**
	 * Codes from ACTION_ERROR (24) onward are literals that continue right after the chained value
	 * 23, so lengthening the chain above would make its last code collide with 24.
	 */
	public static final int ACTION_ERR_MACSHARE = 26;
	public static final int ACTION_WARN_MACREM = 27;
	public static final int ERROR_OPENING_TEMPMACFILE = 28;
	public static final int ACTION_ERR_CREATEPROCESSMACFILE = 29;
	public static final int ACTION_ERR_CREATEURL = 30;
	public static final int ACTION_ERR_NOTACONTAINERNAME = 31;
	
	public static final int ACTION_ERR_CWPROXY = 32;

}
