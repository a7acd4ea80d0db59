/*
 * Sends task requests to a named server through a BGM_TClient. The constructor opens the client
 * for a server name and a host. Execute, Cancel and ShutDown each build a Hashtable whose
 * TW_IIF.sMeth entry names the operation and whose TW_IIF.sP1 entry, when present, carries the
 * argument, then pass it to RPC. ReadTicketFromFile is a separate static helper that loads a
 * ticket from a file written in the human-readable stream format.
 */
package com.ralletor.bg.core.server.taskwrapper;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;

/**
 * Client Proxy stub for communicating with bgmds
 *
 */

public class TW_TBGMProxy
{
    private BGM_TClient iBGMClient;

    public TW_TBGMProxy(String bgmds_name, String hostname) throws Exception
    {
        // A null host falls back to the local machine, so only the server name is required.
        if (hostname == null)
            hostname = "localhost";
        TW_TDBG.TypeC( 2, this, "Using:" + bgmds_name + "," + hostname );
        iBGMClient = new BGM_TClient(hostname, bgmds_name);
    }

    public void CancelConnection()
    {
         iBGMClient.CancelConnection();
    }

    public AT_TTicket Execute(AT_TTicket aTkt) throws Exception
    {
        Hashtable params = new Hashtable(2);
        params.put( TW_IIF.sMeth, TW_IIF.sExecute);
        params.put( TW_IIF.sP1  , aTkt           );
        // The reply is cast to a ticket, so a reply of any other type raises ClassCastException
        // here.
        return (AT_TTicket)iBGMClient.RPC(params);
    }

    public void Cancel(String name) throws Exception
    {
        Hashtable params = new Hashtable(2);
        params.put(TW_IIF.sMeth, TW_IIF.sCancel);
        params.put(TW_IIF.sP1,   name);
        // The reply is discarded; failure is reported only by an exception from RPC.
        iBGMClient.RPC(params);
    }

    public void ShutDown() throws BG_EException, Exception
    {

        Hashtable params = new Hashtable(1);
        params.put( TW_IIF.sMeth, TW_IIF.sShutDown);
        // An IOException from this call is ignored and ShutDown returns normally; any other
        // exception is rethrown to the caller.
        try
        {
            iBGMClient.RPC(1000, params);
        }
        catch (java.io.IOException e)
        {
            /* ignore */
        }
        catch (java.lang.Exception failure)
        {
            throw failure;
        }
    }

    public static AT_TTicket ReadTicketFromFile(String pa_rstrFilename)
        throws Exception
    {
        // Stays null when the file holds an object that is not a ticket, so the caller gets null
        // rather than an exception in that case.
        AT_TTicket m_aTkt=null;
        java.io.FileInputStream fis = null;
        try
        {
            fis = new java.io.FileInputStream(pa_rstrFilename);
            Object o =
                new BG_THumanReadableInputStream(fis).ReadObject();
            fis.close();
            // Cleared after the normal close so the finally block closes the stream only when an
            // exception left it open.
            fis = null;
            if (o != null)
            {
                if (o instanceof AT_TTicket)
                    m_aTkt = (AT_TTicket) o;
            }
            else throw new Exception("Null");
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (fis != null)
            {
                try { fis.close(); } catch (Exception ex) {};
                fis = null;
            }
        }
        return m_aTkt;
    }
}
