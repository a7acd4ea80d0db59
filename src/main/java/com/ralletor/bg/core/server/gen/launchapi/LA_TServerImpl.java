/*
 * Serves launch server requests. Process reads the method name from key M and positional arguments
 * from P1, P2 and on. It borrows a pooled resource whose ticket launcher, task reporter and file
 * transferer clients are created on first use against iHost, runs the call, and returns the
 * result. On success the resource goes back to the pool. On an exception it is thrown out and
 * freed, so that client is not reused. A shutdown request unbinds at once and terminates the
 * server from a daemon thread.
 */
package com.ralletor.bg.core.server.gen.launchapi;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;

import belronix.FileTransferer;
import belronix.TaskReporter;
import belronix.TicketLauncher;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

class LA_TServerImpl implements BGM_IHandler
{
   private static Logger sLogger = Logger.getLogger(LA_TServerImpl.class);
   /**
    * Host passed to every client a resource creates; this class never changes it.
    */
   private String           iHost = "localhost";

   /**
    * Called by LA_TServer.Shutdown and TStopper; it does nothing here.
    */
   void ShutDown()
   {
   }

   /**
    * Four resources, with the size passed as both size arguments.
    */
   private TResourcePool       iResourcePool = new TResourcePool(4);

   public void ConnectionAdded(BGM_TServer pServer, java.net.Socket pSocket)
   {
      sLogger.debug("ConnectionAdded");
   }

   public void ConnectionDropped(BGM_TServer pServer, java.net.Socket pSocket)
   {
      sLogger.debug("ConnectionDropped");
   }


   
   
   @Override
   @SuppressWarnings("unchecked")
   public Object Process(BGM_TServer pServer, Hashtable pParams) throws Exception
   {
      Boolean ok = Boolean.TRUE;
      TResource res = null;

      try
      {
         String method = (String) pParams.get("M");

         // Checked before borrowing, so shutdown needs no resource; it is the only name matched
         // ignoring case. A missing M throws a NullPointerException, which is handled by the
         // catch.
         if (method.equalsIgnoreCase("shutdown"))
         {
            pServer.UnBind();
            // Stopping on another thread lets this call return TRUE first, and the daemon flag
            // keeps that thread from holding the JVM open.
            Thread t = new Thread(new TStopper(pServer));
            t.setDaemon(true);
            t.start();
            return Boolean.TRUE;
         }

         res = BorrowResource();

         Object out;
         // Names are case-sensitive here; for example "launch" falls through to the unknown-method
         // exception.
         if (method.equals("Launch"))
         {
            String projectPathName = (String) pParams.get("P1");
            Vector v = (Vector) pParams.get("P2");
            Hashtable context = (Hashtable) pParams.get("P3");
            String user = (String) pParams.get("P4");
            String queue = (String) pParams.get("P5");
            String queuesoft = (String) pParams.get("P6");
            String wkql = (String) pParams.get("P7");
            Boolean dataHost = (Boolean) pParams.get("P8");
            // P8 may be absent, and a missing value counts as FALSE.
            if (dataHost == null)
               dataHost = Boolean.FALSE;
            // A P2 element that is not a String makes copyInto throw ArrayStoreException.
            String spTickets[] = new String[v.size()];
            v.copyInto(spTickets);
            String tickets[] = res.GetTicketLauncher().Launch(projectPathName, spTickets, context, user, queue,
                  queuesoft, wkql, dataHost);
            // Two returned tickets give a Vector of two strings.
            Vector vv = new Vector(tickets.length);
            for (int i = 0; i < tickets.length; i++)
               vv.addElement(tickets[i]);
            out = vv;
         }
         else if (method.equals("GetTaskInfo"))
         {
            String ticket = (String) pParams.get("P1");
            out = res.GetTaskReporter().GetTaskInfo(ticket);
         }         
         else if (method.equals("GetTicketParams"))
         {
            String ticket = (String) pParams.get("P1");
            out = res.GetTicketLauncher().GetTicketParams(ticket);
         }
         else if (method.equals("GetTicketParamsJPA"))
         {
            String ticket = (String) pParams.get("P1");
            String jpa = (String) pParams.get("P2");
            out = res.GetTicketLauncher().GetTicketParams(ticket,jpa);
         }
         else if (method.equals("GetTicketParam"))
         {
            String ticket = (String) pParams.get("P1");
            String p = (String) pParams.get("P2");
            out = res.GetTicketLauncher().GetTicketParam(ticket, p);
         }
         else if (method.equals("Upload"))
         {
            Vector fn = (Vector) pParams.get("P1");
            String ticket = (String) pParams.get("P2");
            // Each name in P1 becomes a File in the same order, and the uploaded count is returned
            // boxed.
            File fa[] = new File[fn.size()];
            int i = 0;
            for (Enumeration e = fn.elements(); e.hasMoreElements();)
               fa[i++] = new File((String) e.nextElement());
            out = new Integer(res.GetFileTransferer().Upload(fa, ticket));
         }
         else
            throw new Exception("unknown method:" + method);

         return out;
      }
      catch (Exception ex)
      {
         // A failed call discards the resource instead of returning it.
         if (res != null)
            this.GiveUpResource(res);
         // Clearing res keeps the finally block from also checking it back in.
         res = null;
         throw BG_EException.ThrowExc(ex);
      }
      finally
      {
         // Reached with a resource only on the success path, where it goes back to the pool.
         if (res != null)
            this.ReturnResource(res);
         res = null;
      }

   }

   private TResource BorrowResource()
   {
      return (TResource) iResourcePool.CheckOut();
   }

   private void ReturnResource(TResource res)
   {
      if (res != null)
         iResourcePool.CheckIn(res);
   }

   /**
    * Removes the resource from the pool, then frees its clients through ExpireResource, which
    * handles null itself.
    */
   private void GiveUpResource(TResource res)
   {
      if (res != null)
         iResourcePool.ThrowOut(res);
      iResourcePool.ExpireResource(res);
   }

   private class TResourcePool extends DB_TResourcePool
   {
      TResourcePool(int pPoolSize)
      {
         super(1000L * 3600L, pPoolSize, pPoolSize);
      }

      public Object CreateResource()
      {
         return new TResource();
      }

      /**
       * Resources are never rejected on validation.
       */
      public boolean ValidateResource(Object pResource)
      {
         return true;
      }

      /**
       * Errors while freeing are ignored so that discarding a resource cannot fail.
       */
      public void ExpireResource(Object pResource)
      {
         try
         {
            if (pResource != null)
               ((TResource) pResource).Free();
         }
         catch (Exception ex)
         {
         }
      }

   }

   /**
    * Each client is built on first use, so a resource used only for GetTaskInfo never creates a
    * TicketLauncher.
    */
   private class TResource
   {
      private TicketLauncher                iTL;
      private TaskReporter                  iTR;
      private FileTransferer                iFT;

      void Free()
      {
         if (iTL != null)
         {
            iTL.Free();
            iTL = null;
         }

         if (iTR != null)
         {
            iTR.Free();
            iTR = null;
         }

         if (iFT != null)
         {
            iFT = null;
         }
      }

      TicketLauncher GetTicketLauncher() throws Exception
      {
         if (iTL == null)
            iTL = new TicketLauncher(iHost);
         return iTL;
      }

      TaskReporter GetTaskReporter() throws Exception
      {
         if (iTR == null)
            iTR = new TaskReporter(iHost);
         return iTR;
      }

      FileTransferer GetFileTransferer() throws Exception
      {
         if (iFT == null)
            iFT = new FileTransferer(iHost);
         return iFT;
      }
   }

   /**
    * Runs the handler's ShutDown, then terminates the server off the request thread.
    */
   private class TStopper implements Runnable
   {
      private BGM_TServer iSrv;

      TStopper(BGM_TServer pSrv)
      {
         iSrv = pSrv;
      }

      public void run()
      {
         ShutDown();
         iSrv.Terminate();
      }
   }

}
