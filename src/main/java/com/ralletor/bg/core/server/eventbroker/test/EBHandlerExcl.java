/*
 * Event handler that prints each received event in human-readable form to standard output,
 * followed by a blank line, unless the event has an excluded key or holds an excluded value.
 */
package com.ralletor.bg.core.server.eventbroker.test;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;

import java.util.Hashtable;

class EBHandlerExcl implements EB_IHandler
  {
    BG_THumanReadableOutputStream iCons;
    String[] iExclKeys;
    Object[] iExclVals;

    EBHandlerExcl(String[] pExclKeys,Object[] pExclVals)
        {
        iCons = new BG_THumanReadableOutputStream(System.out);
        iExclKeys = pExclKeys;
        iExclVals = pExclVals;
        }

    public void HandleEvent(Hashtable pEvent)
        {
        boolean mustPrint = true;

        for (int i = 0;i < iExclKeys.length && mustPrint;i++)
        {
            if (pEvent.containsKey(iExclKeys[i]))
            {
                mustPrint = false;
            }
        }
        // Hashtable.contains matches values, not keys, so an excluded value suppresses the event
        // under any key; both loops stop at the first match.
        for (int i = 0;i < iExclVals.length && mustPrint;i++)
        {
            if (pEvent.contains(iExclVals[i]))
            {
                mustPrint = false;
            }
        }
        if (mustPrint)
        {
            try
            {
                iCons.WriteObject(pEvent);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // The blank line is printed even when writing the event failed.
            System.out.println();
        }
        }
  }
