/*
 * Keeps one process-wide list of time-to-quit listeners and decides when the monitor process
 * exits. fireTimeToQuit notifies a copy of the listeners and, when passed true, stops mail sending
 * and calls System.exit. As an active-windows listener, it also stops the kernel and exits once
 * the window count drops to zero or below. GetInstance creates the instance lazily under a class
 * lock, and UnRegisterInstance drops it.
 */
package com.ralletor.bg.core.server.mergermon;

import com.ralletor.bg.core.server.merger.MRG_TDBG;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_ITimeToQuitListener;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_TMonitorKernel;
import com.ralletor.bg.core.server.ui.mail.M_TMailSendMgr;

import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * Manages the time-to-quit listeners
 */
class MRGM_TTimeToQuitSupport
      implements MRGM_IActiveWindowsListener
{
   static private MRGM_TTimeToQuitSupport sInstance;
   static MRGM_TTimeToQuitSupport GetInstance()
   {
      if (sInstance == null)
      {
         synchronized (MRGM_TTimeToQuitSupport.class)
         {
            if (sInstance == null)
            {
               sInstance = new MRGM_TTimeToQuitSupport ();
            }
         }
      }
      return sInstance;
   }
   static void UnRegisterInstance ()
   {
      // The next GetInstance builds a fresh instance with an empty listener list, and listeners
      // registered on the old one are not carried over.
      sInstance = null;
   }

   /**
    * Duplicates are kept: a listener added twice is called twice, and one removeElement removes
    * only its first entry.
    */
   private Vector iTimeToQuitListeners = new Vector (3);

   private MRGM_TTimeToQuitSupport ()
   {
   }
   void addTimeToQuitListener (MRGM_ITimeToQuitListener iListener )
   {
      MRG_TDBG.TypeC (1, this, "addTimeToQuitListener:" + iListener.getClass().getName());
      iTimeToQuitListeners.addElement ( iListener );
   }

   void removeTimeToQuitListener (MRGM_ITimeToQuitListener iListener )
   {
      iTimeToQuitListeners.removeElement ( iListener );
   }

   void fireTimeToQuit (boolean CorD)
   {
      MRG_TDBG.TypeC (1, this, "fireTimeToQuit started");
      try
      {
         // Iterating over a copy lets a listener add or remove listeners inside TimeToQuit without
         // disturbing this loop.
         Vector listeners = new Vector (iTimeToQuitListeners.size());
         for (Enumeration e = iTimeToQuitListeners.elements() ; e.hasMoreElements();)
         {
            listeners.addElement (e.nextElement());
         }

         for (Enumeration e = listeners.elements() ; e.hasMoreElements();)
         {
            MRGM_ITimeToQuitListener listener = (MRGM_ITimeToQuitListener)e.nextElement();
            MRG_TDBG.TypeC (1, this, "triggering listener:" + listener.getClass().getName());
            listener.TimeToQuit (CorD);
         }
      }
      catch(Exception e)
      {
         // A listener that throws skips the listeners after it, but the exception is only printed,
         // so a true call still reaches ActuallyQuit.
         e.printStackTrace();
      }

      MRG_TDBG.TypeC (1, this, "fireTimeToQuit Done");

      // With false, listeners are told and the process keeps running.
      if (CorD)
      {
         ActuallyQuit();
      }
   }

   private void ActuallyQuit ()
   {
      System.out.println ("MergerMon:quit");
      // Mail sending is stopped before System.exit(0) ends the JVM.
      M_TMailSendMgr.StopIt();
      System.exit (0);
   }
   public void ActiveWindowsChanged(int iActiveWindowCount)
   {
      MRG_TDBG.TypeC (2, this, "ActiveWindowsChanged " + iActiveWindowCount);
      // The kernel is stopped and the process quits only when no active windows remain.
      if (iActiveWindowCount <=0)
      {
         MRGM_TMonitorKernel.GetInstance().StopOnUsrRequest();
         ActuallyQuit();
      }

   }
}
