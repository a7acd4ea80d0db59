package com.ralletor.bg.core.server.merger;

/**
 * This interface contains all the constants to define the 
 * interface between the server and the client(gui as well as the agents)
 */
interface MRG_IIF
{

    /*
	 * list of strings sent to the server interface. They contain
	 * all the information needed to have the interface working. 
	 */
    static final String sServerInterfacePostFix= ".interface";
    /**
     * Keys for a request map. sMeth holds the method name and P1 to P3 hold its parameters.
     */
    static final String sMeth= "M";// the method
    static final String sP1= "P1";// param 1
    static final String sP2= "P2";// param 2
    static final String sP3= "P3";// param 3

    // List of all the methods that can be called on an 
    // an MergeServer object
    static final String sRegisterMonitor= "RegisterMonitor";
    static final String sUnRegisterMonitor= "UnRegisterMonitor";
    static final String sLockPool= "LockPool";
    static final String sUnLockPool= "UnLockPool";
    /**
     * Clients send the string values, not the constant names. Some differ, such as GenRipTickets
     * and ListMT, so renaming a value breaks existing callers.
     */
    static final String sGenerateRipRequest= "GenRipTickets";
    static final String sForceOutEntries= "ForceOutEntries";
    static final String sHoldEntries= "HoldEntries";
    static final String sReleaseEntries= "ReleaseEntries";
    static final String sSetPriorities= "SetPriorities";
    static final String sGetDevices= "GetDevices";// list of devices
    static final String sGetPools= "GetPools"; // list of pools
    static final String sGetEntries= "GetEntries"; // list of entries
    static final String sGetTimeLimits= "GetTimeLimits";
    static final String sGetLogFileURL= "GetLogFileURL";
    static final String sDebug= "Debug";
    static final String sHelp= "Help";
    static final String sLogSize= "LogSize";
    static final String sLogBlock= "LogBlock";
    static final String sListMergeTemplates= "ListMT";

}
