/*
 * Client for a remote event queue: Register opens a BGM_TClient to the host's ElemServer, sends an
 * "ER" RPC for the queue and keeps the returned Long as the blocking poll interval.
 * ConsumeNextEvent repeats "GNE" RPCs while the reply is not a Hashtable, stopping at the first
 * Hashtable, when the poll count runs out, or when CancelConsuming sets the flag from another
 * thread, and returns null if none arrived.
 */
package com.ralletor.bg.core.server.elm.ev;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.elm.ELM_TProxy;

import java.util.Hashtable;

public final class EV_TProxy extends ELM_TProxy
{

  private static Long sNoWaitPollIntv = new Long(4*1000);

  private Long iDefaultPollIntv = new Long(10*1000);

  private String iHost;
  private String iMessageQueue;
  
  private boolean iRegistered = false;
  
  private volatile boolean iCancelConsuming = false;
  private Byte iCancelLock = new Byte((byte)10);

  public EV_TProxy(String aHost, String aMessageQueue) throws EV_EQueNotFoundException, EV_EDupListenerException, Exception
  {
    super();

    iHost = aHost;    

    iMessageQueue = aMessageQueue;
    // Only the first three characters are kept, so a queue name "ABCDE" is sent as "ABC".
    iMessageQueue = iMessageQueue.length() > 3 ? iMessageQueue.substring(0, 3) : iMessageQueue;
    
    Register();
  }

  private void Register() throws EV_EQueNotFoundException, EV_EDupListenerException, Exception
  {
    iSrv = new BGM_TClient();

    iSrv.SetConnectionAddress(iHost, "ElemServer");
    iSrv.Reconnect();
    iSrv.SetConnectAttempts(0);

    Hashtable hRPC = MakeRPC("ev", "ER", iMessageQueue, null, null);

    // registration uses a longer timeout than the regular requests
    iDefaultPollIntv = (Long)iSrv.RPC(60*1000, hRPC);
    iRegistered = true;    
  }

  public synchronized Hashtable ConsumeNextEvent(boolean aWaitUntilAvailable) throws EV_EDupListenerException, Exception
  {
    if (iSrv == null)
      Register();
    
    if (!iRegistered)
      throw new EV_EDupListenerException();

    // Blocking calls poll with the interval the server returned at registration, up to
    // Long.MAX_VALUE times; a non-blocking call makes a single RPC with the fixed 4000 ms
    // interval.
    Long lPollIntv = aWaitUntilAvailable ? iDefaultPollIntv : sNoWaitPollIntv;
    long lPollCount = aWaitUntilAvailable ? Long.MAX_VALUE : 1;    
    
    Hashtable hRPC = MakeRPC("ev", "GNE", iMessageQueue, lPollIntv, null);

    Hashtable hResult = null;
    synchronized (iCancelLock)
    {
      iCancelConsuming = false;
    }
    
    while (!iCancelConsuming && hResult == null && lPollCount-- > 0)
    {
      Object oResult = null;
      
      try
      {
        oResult = iSrv.RPC(-1, hRPC);
      }
      catch(Exception e)
      {
        // A failed RPC drops the client, so the next ConsumeNextEvent call registers again before
        // polling.
        iSrv = null;
        throw e;          // rethrow
      }
      
      if (oResult instanceof Hashtable)
        hResult = (Hashtable)oResult;
    } // loop
    
    return hResult;
  }
  
  public void CancelConsuming()
  {
    synchronized(iCancelLock)
    {
      iCancelConsuming = true;
    }
  }
}
