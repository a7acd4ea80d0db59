/*
 * Serves asynchronous RPC requests over two sockets: requests are read from one socket by the
 * inner TReadPart loop, and responses are written to the other. TReadPart.run reads each request
 * table and answers cancel requests itself. It hands every other request to a thread pool as a
 * TRPCAsync task, which calls the handler and writes a response tagged with the request's id. The
 * reading socket is set through the read part's setSocket and the writing socket through this
 * class's setSocket, and the read loop runs only while the writing socket is set. A read or write
 * failure calls Reset, which closes both sockets and stops a per-client pool; the connection
 * observer is then told the identifier.
 */
package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Asynchronous RPC server connection using a separate socket for reading
 * requests and for writing responses.
 */
class BGM_TAsyncServerImpl implements BGM_IDataConnHandler
{
   private String iIdf;
   private Object iMdf;
   private Socket iSocketR;
   private Socket iSocketW;
   /**
    * Shared encoding buffer for every response of this connection; WriteResp locks it so pool
    * threads write one whole response at a time.
    */
   private BGM_TByteArrayOutputStream iBuf;
   private Logger iLogger;
   private BGM_TServer        iServer;
   private BGM_IHandler       iServerImpl;
   private TReadPart          iReadPart;
   private Observer           iConnectionObserver;


   BGM_TAsyncServerImpl(String aIdf, Object aMdf, Logger aLogger, BGM_TServer aServer,
                        BGM_IHandler aServerImpl, ThreadPoolExecutor aTPE, boolean aUsesConnTPE)
   {
      iIdf=aIdf;
      iMdf=aMdf;
      iLogger=aLogger;
      iServer=aServer;
      iServerImpl=aServerImpl;
      iBuf=new BGM_TByteArrayOutputStream(8192);
      // The pool passed in may be null, in which case TReadPart.run creates one for this
      // connection.
      iReadPart=new TReadPart(aTPE,aUsesConnTPE);
   }


   String getIdf(){ return iIdf; }


   Hashtable getDebugInfo()
   {
      Hashtable debugInfo=new Hashtable(8);

      debugInfo.put("Idf", iIdf);

      debugInfo.put("TPE", iReadPart.getDebugInfo());

      return debugInfo;
   }


   /**
    * Closes and clears both sockets, ignoring close errors, then stops a per-client pool. Clearing
    * iSocketW ends the read loop and makes later WriteResp calls throw. The lock makes concurrent
    * callers (the read loop and failing pool threads) take the references one at a time, so a
    * second caller finds nulls.
    */
   private synchronized void Reset()
   {
      Socket socket=iSocketR;

      iSocketR=null;

      if (null!=socket)
      {
         try{ socket.close(); }
         catch(Throwable aThrowable){}
      }

      socket=iSocketW;

      iSocketW=null;

      if (null!=socket)
      {
         try{ socket.close(); }
         catch(Throwable aThrowable){}
      }

      iReadPart.Stop();
   }


   void setConnectionObserver(Observer aObserver)
   {
      iConnectionObserver=aObserver;
   }


   /**
    * Sets the writing socket; if TcpNoDelay cannot be set, the failure is only logged and the
    * socket is kept.
    */
   public void setSocket(Socket aSocket)
   {
      iSocketW=aSocket;

      try
      {
         iSocketW.setTcpNoDelay(true);

         iLogger.info("AsyncServerImpl-SocketW: TcpNoDelay set for "+iIdf);
      }
      catch(Throwable t)
      {
         iLogger.error("AsyncServerImpl-SocketW: problem setting TcpNoDelay for "+iIdf);
      }
   }


   /**
    * Nothing to run here; requests are read by the handler returned from getReadPart.
    */
   public void run()
   {
      iLogger.info("AsyncServerImpl-TWritePart-No run needed.");
   }


   BGM_IDataConnHandler getReadPart(){ return iReadPart; }


   /**
    * Reads and dispatches requests, and acts as the thread factory of a per-client pool.
    */
   private class TReadPart implements BGM_IDataConnHandler, ThreadFactory
   {
      private String iThreadNam;
      /**
       * Despite its name, this counts threads made by newThread, starting at 1, and serves as the
       * lock for that count and the name prefix.
       */
      private BG_TUInt32 iReqServed=new BG_TUInt32(1L);
      private ThreadPoolExecutor iTPE;
      private boolean iPerClient;


      TReadPart(ThreadPoolExecutor aTPE, boolean aUsesConnTPE){ iTPE=aTPE; iPerClient=aUsesConnTPE; }


      private Hashtable getDebugInfo()
      {
         Hashtable debugInfo=new Hashtable(8);

         synchronized(iTPE)//Just to be sure we get a coherent picture here...
         {
            debugInfo.put("TPEPerClient",iPerClient);
            debugInfo.put("CurrentPoolSize",iTPE.getPoolSize());
            debugInfo.put("CorePoolSize",iTPE.getCorePoolSize());
            debugInfo.put("MaxPoolSize",iTPE.getMaximumPoolSize());
            debugInfo.put("LargestPoolSize",iTPE.getLargestPoolSize());
            debugInfo.put("TaskCount",iTPE.getTaskCount());
            debugInfo.put("ActiveCount",iTPE.getActiveCount());
            debugInfo.put("CompletedTaskCount",iTPE.getCompletedTaskCount());
            debugInfo.put("Queue.size",iTPE.getQueue().size());
            debugInfo.put("Queue.remainingCapacity",iTPE.getQueue().remainingCapacity());
         }

         return debugInfo;
      }


      /**
       * Only a per-client pool is shut down; a shared pool stays up for other connections.
       * shutdownNow interrupts running tasks and drops queued ones.
       */
      void Stop()
      {
    	  	//We MUST terminate the pool if it is dedicated to one client!
    	  	if(iPerClient)
    	  	{
		        ThreadPoolExecutor tpe=iTPE;
		
		        iTPE=null;
		
		        if (null!=tpe)tpe.shutdownNow();
    	  	}
      }


      public void setSocket(Socket aSocket)
      {
         iSocketR=aSocket;

         iLogger.info("AsyncServerImpl-SocketR: set for "+iIdf);
      }


      /**
       * Creates a daemon thread named after the reading thread and
       * numbered with the count of threads created so far.
       *
       * @param aRunnable a runnable to be executed by new thread instance
       * @return constructed thread
       */
      public Thread newThread(Runnable aRunnable)
      {
         int id=0;

         synchronized(iReqServed)
         {
            // Taking and bumping the id under the lock gives each thread a distinct number: a
            // prefix "reader" yields "reader-RPCAsync1", then "reader-RPCAsync2".
            id=iReqServed.intValue();

            iReqServed.setValue(id+1);

            // The prefix is the name of the thread that first asked for a new thread.
            if (null==iThreadNam)iThreadNam=Thread.currentThread().getName();
         }

         //Name the thread to mark it as an async RPC thread and to count them.
         Thread thread=new Thread(aRunnable, iThreadNam + "-RPCAsync" + id);

         // Daemon threads keep no JVM alive after the connection is gone.
         thread.setDaemon(true);

         return thread;
      }


      public void run()
      {
         iLogger.info("AsyncServerImpl-TReadPart-Run started for "+iIdf);

         boolean normalTerm=true;

         //Create a pool for this connection if none was given.
         if (null==iTPE)iTPE=new ThreadPoolExecutor(4, 6, 20, TimeUnit.SECONDS, new ArrayBlockingQueue(100, true));

         // Only a per-client pool gets this factory, so threads of a shared pool keep their own
         // names.
         if (iPerClient)iTPE.setThreadFactory(this);

         // With AbortPolicy, execute throws once all threads are busy and the queue is full (for
         // the default pool, 6 threads and 100 waiting tasks).
         iTPE.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());

         try
         {
            // Reset clears iSocketW; it also closes the read socket, so a read blocked in ReadObj
            // throws and the loop ends.
            while(null!=iSocketW)
            {
               TRPCAsync async=null;

               Hashtable rpc=(Hashtable)ReadObj();//BLOCKING

               if (null==rpc)continue;

               Object method=rpc.get("M");

               if (iLogger.isDebugEnabled()) iLogger.debug("incoming ARPC: "+rpc.get("AsyncRPCId")+" meth: "+method);

               // Cancels run on this thread, not in the pool, so they reach tasks still waiting in
               // the queue.
               if ("CancelARPC".equals(method))
               {
                  CancelARPC(rpc);

                  continue;
               }

               async=new TRPCAsync(rpc);

               try
               {
                  iTPE.execute(async);//throws RejectedExecutionException when the pool is full
               }
               catch(RejectedExecutionException ree)
               {
                  // A rejected request gets the exception as its response, sent right away on this
                  // thread; run skips the handler because a response is already set.
                  async.setResponse(BG_EException.ThrowExc(ree));

                  async.run();
               }
            }
         }
         catch(Throwable t)
         {
            // Any throwable ends the loop, including the one from a socket closed by Reset.
            normalTerm=false;

            iLogger.error("AsyncServerImpl-TReadPart-Run terminated(client quit?) for "+iIdf);
         }
         finally
         {
            if (normalTerm)iLogger.info("AsyncServerImpl-TReadPart-Run stopped(iSocketW?) for "+iIdf);

            Reset();
         }

         // Reached after every end of the loop, because all throwables are caught above.
         if (null!=iConnectionObserver) iConnectionObserver.update(null,iIdf);
      }


      /**
       * P1 holds the id of the request to cancel; the queue is searched for a waiting task with
       * that id. Only a task still queued can be removed, so a running or finished request gets
       * FALSE. The cancel request itself is answered under its own AsyncRPCId.
       */
      private void CancelARPC(Hashtable aSFR)
      {
         boolean rc=false;
         Object incomingAsyncRPCId=aSFR.get("P1");
         TRPCAsync torem=null;

         for(Iterator iter=iTPE.getQueue().iterator(); !rc&&iter.hasNext();)
         {
            torem=(TRPCAsync)iter.next();

            rc=incomingAsyncRPCId.equals(torem.iId);
         }

         // remove can still fail if a worker took the task between the scan and this call.
         if (rc)rc=iTPE.remove(torem);

         TRPCAsync async=new TRPCAsync(aSFR);

         async.setResponse(rc?Boolean.TRUE:Boolean.FALSE);

         async.run();
      }


      /**
       * Reads one block from the read socket and decodes exactly one object from it.
       */
      private Object ReadObj() throws Exception
      {
         byte data[]=BGM_TSupport.ReadBlock(iSocketR);
         ByteArrayInputStream bais=new ByteArrayInputStream(data);
         BG_TInputStream fis=new BG_TInputStream(bais);

         return fis.ReadObject();
      }
   }


   /**
    * A non-null aToZip selects the zipped write, with the payload passed apart from the table. On
    * any failure the connection is reset and the caller gets a wrapped exception.
    */
   private void WriteResp(Object aSHashtable, Object aToZip) throws Exception
   {
      if (null!=iSocketW)
      {
         synchronized(iBuf)
         {
            try
            {
               if (null!=aToZip) BGM_TSupport.WriteBlockZipped(iSocketW, iBuf, aSHashtable, aToZip);

               else              BGM_TSupport.WriteBlock(iSocketW, iBuf, aSHashtable);
            }
            catch(Throwable t)//On any network problem kill everything.
            {
               Reset();

               throw new Exception("Problem writing response.", t);
            }
         }
      }
      else throw new Exception("No communication channel(W) was established.");
   }


   /**
    * One request; iCreated is set on the read thread, so ATT includes time spent waiting in the
    * queue.
    */
   private class TRPCAsync implements Runnable
   {
      private Object iId;
      private Object iResponse;
      private long   iCreated=System.currentTimeMillis();
      private Hashtable iRPC;


      TRPCAsync(Hashtable aSFRP)
      {
         iRPC=aSFRP;
         // The id is removed so the handler never sees it; it is kept for the response and for
         // cancel matching.
         iId=iRPC.remove("AsyncRPCId");
      }


      void setResponse(Object aResponse)
      {
         iResponse=aResponse;
      }


      public void run()
      {
         Hashtable resp= new Hashtable(2);
         boolean zipped=Boolean.TRUE.equals(iRPC.get("PZIPPED"));

         resp.put("AsyncRPCId", iId);

         long st=System.currentTimeMillis(),end;
         Object response=iResponse;

         // A preset response (rejection or cancel result) skips the handler.
         if (null==response)
         {
            try
            {
               response= iServerImpl.Process(iServer,iRPC);
            }
            catch(Throwable t)
            {
               response= BG_EException.ThrowExc(t);
            }
         }

         // A null result is sent as BG_TAnyNull, always unzipped.
         if (null==response){ response=BG_TAnyNull.sInstance; zipped=false; }

         // When zipped, the response stays out of the table and WriteResp sends it separately.
         if (Boolean.TRUE.equals(zipped)) resp.put("PZIPPED", zipped);

         else                             resp.put("AsyncResponse", response);

         try
         {
            end=System.currentTimeMillis();

            // Example: created at 900, started at 1000, done at 1040 gives APT 40 and ATT 140.
            resp.put("APT", end-st);//Server processing time
            resp.put("ATT",end-iCreated);//Time since the request was received

            WriteResp(resp, zipped?response:null);
         }
         catch(Throwable t)
         {
            // A failed write is only logged; the client gets no response for this id.
            iLogger.error("Problem returning response for ARPC:"+iRPC.get("M"),t);
         }
      }
   }
}
