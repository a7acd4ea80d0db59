/*
 * Keys and method names for the Hashtable sent as an RPC: sMeth holds the operation name, sP1 to
 * sP3 its arguments.
 */
package com.ralletor.bg.core.server.taskwrapper;

/**
 * The Interface of the task Wrapper.
 */

interface TW_IIF
{
    public final String sMeth = "M";
    public final String sP1   = "P1";
    public final String sP2   = "P2";
    public final String sP3   = "P3";

    public static final String sExecute  = "Execute";
    public static final String sCancel   = "Cancel";
    public static final String sShutDown = "Shutdown";
}
