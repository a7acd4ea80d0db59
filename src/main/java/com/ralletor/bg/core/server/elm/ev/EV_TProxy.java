package com.ralletor.bg.core.server.elm.ev;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.elm.ELM_TProxy;

import java.util.Hashtable;

/** client interface to the event  service  */

public final class EV_TProxy extends ELM_TProxy
{
   /**
    * Poll time for the single request made when the caller does not wait; one value shared by all
    * instances.
    */
   private static Long sNoWaitPollIntv = 4000L;

   private String  iHost, iMessageQueue;
   /**
    * Overwritten by the server's reply during registration; 10000 only stands until then.
    */
   private Long    iDefaultPollIntv = 10000L;
   private boolean iRegistered = false;
   private volatile boolean iCancelConsuming = false;

   // Guards iCancelConsuming, which can be written from another thread than the one reading it.
   private final Object iCancelLock = new Object();

   /** constructor to connect to the event service. */
   @SuppressWarnings("unused")
   public EV_TProxy(String pHost,String pMessageQueue)
   throws EV_EQueNotFoundException, 
      EV_EDupListenerException, 
      Exception
   {
      iHost = pHost;

      // Only the first three characters of the queue name are used.
      iMessageQueue = (pMessageQueue.length() > 3) ? pMessageQueue.substring(0, 3) : pMessageQueue;

      // Registers at once, so a bad host or queue fails the constructor rather than the first
      // consume.
      Register();
   }

   private void 
   Register() 
   throws  EV_EQueNotFoundException, 
      EV_EDupListenerException, 
      Exception
   {
      iSrv = new BGM_TClient();
      iSrv.SetConnectionAddress(iHost, "ElemServer");
      iSrv.Reconnect();

      iSrv.SetConnectAttempts(0);
      Hashtable lRPCParm = MakeRPC("ev", "ER", iMessageQueue, null, null);
      // The ER reply must be a Long; it becomes the poll time for waiting consumes.
      iDefaultPollIntv = (Long)iSrv.RPC(60000, lRPCParm); 

      // Reached only if every step above succeeded.
      iRegistered = true;
   }

   /**
    * Consume next event, wait for event if so requested
    */
   @SuppressWarnings("unused")
   public synchronized Hashtable ConsumeNextEvent(boolean pWaitForEvent)
   throws EV_EDupListenerException, 
      Exception 
   {
      // iSrv is nulled after a failed poll, so the next call builds a new client and registers
      // again.
      if (iSrv == null)
         Register();

      if (! iRegistered)
         throw new EV_EDupListenerException();

      Long lPollMS = pWaitForEvent ? iDefaultPollIntv : sNoWaitPollIntv;
      // A waiting consume polls until an event or a cancel arrives; a non-waiting one polls
      // exactly once.
      long lPolls = pWaitForEvent ? Long.MAX_VALUE : 1;

      Hashtable lRPC = MakeRPC("ev", "GNE", iMessageQueue, lPollMS, null);
      Object    lRPCRes;
      Hashtable lRes = null;
      synchronized (iCancelLock) {
         // Clears any cancel left from earlier, so a cancel issued before this point is lost.
         iCancelConsuming = false;
      }

      // The flag is checked only between polls, so a cancel takes effect once the pending RPC
      // returns.
      while (!iCancelConsuming && lRes == null && lPolls > 0) {
         try {
            lRPCRes = iSrv.RPC(-1, lRPC);
         }
         catch (Exception e) {
            iSrv = null; // Has potentially lost connection/service, so reconnect next time
            throw e;
         }

         // A reply that is not a Hashtable counts as no event and uses up one poll.
         if (lRPCRes instanceof Hashtable)
            lRes = (Hashtable)lRPCRes;

         --lPolls;
      }

      // Null when cancelled, or when the single non-waiting poll found nothing.
      return(lRes);
   }

   /**
    * Cancels an ongoing consuming.
    * The consuming itself stops only after the pending poll has returned.
    *
    */
   public void
   CancelConsuming()
   {
      synchronized (iCancelLock) {
         iCancelConsuming = true;
      }
   }
}
