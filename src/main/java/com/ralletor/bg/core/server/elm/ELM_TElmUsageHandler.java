/*
 * Tracks which users are currently using which elements. Use requests are checked by the element
 * type's plugin, then recorded in the framework database and broadcast as usage events. The
 * constructor registers the handler for internal events, so job deletion and shutdown clear the
 * matching usage records.
 */
package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

class ELM_TElmUsageHandler implements EB_IHandler
{
    private static Logger sLogger = Logger.getLogger(ELM_TElmUsageHandler.class);

    /**
     * Read once at class load from the system property; 20 is used when the property is unset or
     * not a valid integer.
     */
    private static int sMaxUsed = Integer.getInteger("elm.usage.maxused", 20);


    private ELM_TFW iFW;

    ELM_TElmUsageHandler(ELM_TFW pFW)
    {
        iFW = pFW;
        // Subscribes this instance so HandleEvent receives job deletion and shutdown events.
        iFW.AddInternalEventListener(this);
    }

    /**
     * Returns FALSE without touching the database when no plugin exists for the type or the plugin
     * refuses. The default IsUseAllowed allows every use.
     */
    Boolean UseElem(String pElemTyp, String pID, String pUsr) throws Exception
    {        
        Boolean lUsageOK = Boolean.FALSE;
        ELM_IPlugIn lPlugIn = iFW.GetPlugIn(pElemTyp);
        if(lPlugIn!=null)
        {
            if (lPlugIn.IsUseAllowed(pID, pUsr))
            {
                iFW.GetDB().SetElemUse(true, pElemTyp, pID, pUsr);
                Hashtable lBroadcastEv = iFW.CreateEvent(ELM_IIF.sUsageStarted, ELM_IIF.sElemTypKey, pElemTyp);
                lBroadcastEv.put(ELM_IIF.sID, pID);
                if (pUsr != null) lBroadcastEv.put(ELM_IIF.sUsr, pUsr);
                iFW.BroadcastEvent(lBroadcastEv);
                // Also sent internally, so in-process listeners see usage starts.
                iFW.BroadcastInternalEvent(lBroadcastEv);//for internal listeners
                lUsageOK = Boolean.TRUE;
            }
        }
        return lUsageOK;
    }

    /**
     * Performs no plugin check: it always clears the record and broadcasts, and only outside
     * listeners get the event.
     */
    void UnUseElem(String pElemTyp, String pID, String pUsr) throws Exception
    {

        iFW.GetDB().SetElemUse(false, pElemTyp, pID, pUsr);
        Hashtable lBroadcastEv = iFW.CreateEvent(ELM_IIF.sUsageStopped, ELM_IIF.sElemTypKey, pElemTyp);
        lBroadcastEv.put(ELM_IIF.sID, pID);
        iFW.BroadcastEvent(lBroadcastEv);
    }

    Vector WhoUses(String pElemTyp, String pID) throws Exception
    {

        Vector lWhoUses = iFW.GetDB().GetElemUsage(pElemTyp, pID);
        return lWhoUses;
    }

    Vector UsedElem(String pUsr, String pElemType, int pMaxAmount) throws Exception
    {

        // Caps the request, so asking for 50 with the default cap returns at most 20. Values at or
        // below the cap, including zero or negatives, pass unchanged.
        if (pMaxAmount > sMaxUsed)
            pMaxAmount = sMaxUsed;

        Vector lUsedElems = iFW.GetDB().GetElemUsage(pUsr, pElemType, pMaxAmount);
        return lUsedElems;
    }

    public void HandleEvent(Hashtable pEvent)
    {
        // A non-String value under the operation key would throw ClassCastException here.
        String lOp = (String) pEvent.get(ELM_IIF.sOpKey);

        if (lOp == null)
            return;
        // Every other operation is ignored.
        if (ELM_IIF.sJobDeleted.equals(lOp))
        {
            WhenJobDeleted((String) pEvent.get(ELM_IIF.sID));
        }
        else if (ELM_IIF.sShutdowned.equals(lOp))
        {
            WhenShutdowned();
        }
    }


    private void WhenJobDeleted(String pJobID)
    {
        sLogger.debug("WhenJobDeleted:" + pJobID);
        iFW.GetDB().OmitJobUse2(pJobID);
    }

    private void WhenShutdowned()
    {
        sLogger.debug("WhenShutdowned");
        // Releases usage of the "job" type only; other element types keep their records.
        iFW.GetDB().UnUseAllElem("job");
    }


}
