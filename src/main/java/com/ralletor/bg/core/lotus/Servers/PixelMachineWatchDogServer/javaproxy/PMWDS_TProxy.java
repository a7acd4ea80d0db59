/*
 * Gives Java code a client-side stub for the remote "PixelMachineWatchDogServer" service on a
 * chosen host. Each instance wraps one BGM_TClient. Every public method forwards its call as a
 * named RPC, with any arguments boxed in an Object array, and casts the reply to the declared
 * return type. Instances come only from the static factory. It keeps one proxy per upper-cased
 * host name in a shared table and swaps in a fresh one once the cached client reports that it is
 * disconnected.
 */
package com.ralletor.bg.core.lotus.Servers.PixelMachineWatchDogServer.javaproxy;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * This class implements the java proxy for the PixelMachineWatchDogServer
 */
public class PMWDS_TProxy
{
// ========================================================================================================================================
// Private Static Data
// ========================================================================================================================================

    private static final String sPMWDServer  = "PixelMachineWatchDogServer";
    /**
     * Maps each upper-cased host name to its proxy; it is created on the first factory call and
     * shared by all callers.
     */
    private static Hashtable<String,PMWDS_TProxy> sInstances = null;


// ========================================================================================================================================
// Private Data Members
// ========================================================================================================================================

    private BGM_TClient	iPMWDS;

// ========================================================================================================================================
// Static Methods
// ========================================================================================================================================

    // one cached instance per host, recreated when its connection is lost
    public static PMWDS_TProxy getPMWDSProxy(String aServerName) throws Exception
    {
        // isEmpty is true for both null and "", so both are rejected here before toUpperCase could
        // fail on null.
        if(StringUtils.isEmpty(aServerName))
            throw new Exception("null host is not valid for PMWDS_TProxy");

        // Makes the cache key case-insensitive, so "node1" and "Node1" get the same proxy.
        aServerName = aServerName.toUpperCase();

        if(sInstances == null)
            sInstances = new Hashtable<String,PMWDS_TProxy>();

        PMWDS_TProxy pmwds = null;
        if(sInstances.containsKey(aServerName))
        {
            pmwds = sInstances.get(aServerName);
            // A stale entry is overwritten with a new proxy, so the next caller gets a fresh
            // connection instead of the dead one.
            if(pmwds.iPMWDS.IsDisconnected())
            {
                pmwds = new PMWDS_TProxy(aServerName);
                sInstances.put(aServerName, pmwds);
            }
        }
        else
        {
            pmwds = new PMWDS_TProxy(aServerName);
            sInstances.put(aServerName, pmwds);
        }
        return pmwds;
    }    

// ========================================================================================================================================
// Constructors/Destructors
// ========================================================================================================================================

    private PMWDS_TProxy(String aServerName) throws Exception
    {
        // If the client cannot be created, the exception leaves the factory before the put, so no
        // new entry is stored.
        iPMWDS = new BGM_TClient(aServerName, sPMWDServer);
    }

// ========================================================================================================================================
// Public Methods
// ========================================================================================================================================

    public void     StartThread() throws Exception
    {
        iPMWDS.RPC("StartThread");
    }

    public void     StopThread() throws Exception
    {
        iPMWDS.RPC("StopThread");
    }

    public boolean  addConfiguration(String aConfiguration) throws Exception
    {   
         // The reply is unboxed from Boolean, so a null reply gives a NullPointerException and a
         // reply of any other type gives a ClassCastException.
         return((Boolean)(iPMWDS.RPC("addConfiguration", new Object[]{aConfiguration})));
    }

    public void     removeConfiguration(String aConfiguration) throws Exception
    {
        iPMWDS.RPC("removeConfiguration", new Object[]{aConfiguration});
    }

    public boolean  configure(Hashtable<String, String> aConfiguration) throws Exception
    {
        return((Boolean)(iPMWDS.RPC("configure", new Object[]{aConfiguration})));
    }

   
    public Integer  getEndStatus() throws Exception
    {
        // Returned as Integer without unboxing, so a null reply reaches the caller as null.
        return((Integer)iPMWDS.RPC("getEndStatus"));
    }

}
