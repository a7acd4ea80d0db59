/*
 * Serves asynchronous requests for one client connection pair. TReadPart owns the read socket: its
 * loop decodes each incoming block into a map and handles a "CancelARPC" inline. Every other
 * request is wrapped in a TRPCAsync and queued on a thread pool, either a shared pool passed in or
 * one of its own. Each TRPCAsync calls the handler's Process and writes an answer tagged with the
 * request's AsyncRPCId onto the write socket, which the outer object owns. Writes from pool
 * threads are serialized on iBuf. When the read loop ends, Reset closes both sockets and stops the
 * pool if it is private, and then the connection observer receives the identifier.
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
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Serves async RPCs: requests are read on one socket, processed on pooled threads and the responses
 * are written back on another socket.
 * 
 */
class BGM_TAsyncServerImpl implements BGM_IDataConnHandler {

  /**
   * Largest frame length passed to the block writers, 65536.
   */
  private static int sAsyncFrameMaxLen = 0x10000;

  private String iIdf;
  private BGM_TByteArrayOutputStream iBuf;
  private Logger iLogger;
  private BGM_TServer iServer;
  private BGM_IHandler iServerImpl;
  private TReadPart iReadPart;

  private Object iMdf;
  private Socket iSocketR;
  private Socket iSocketW;

  private Consumer<String> iConnectionObserver;

  BGM_TAsyncServerImpl(String aIdf, Object aMdf, Logger aLogger, BGM_TServer aServer,
      BGM_IHandler aServerImpl, ThreadPoolExecutor aThreadPoolExecutor, boolean aTPEPerClient) {
    iIdf = aIdf;
    iMdf = aMdf;
    iLogger = aLogger;
    iServer = aServer;
    iServerImpl = aServerImpl;
    // One 8k staging buffer is shared by all response writes, which is why WriteResp locks on it.
    iBuf = new BGM_TByteArrayOutputStream(0x2000/* 8k */);
    iReadPart = new TReadPart(aThreadPoolExecutor, aTPEPerClient);
  }

  /**
   * 
   * @return the identifier
   */
  String getIdf() {
    return iIdf;
  }

  /**
   * debug
   * 
   * @return an map with some runtime information
   */
  Hashtable getDebugInfo() {
    Hashtable result = new Hashtable(0x8);
    result.put("Idf", iIdf);
    result.put("TPE", iReadPart.getDebugInfo());
    return result;
  }

  /**
   * Closes both sockets, nulling each field first so that the read loop and WriteResp see the
   * connection as gone, and then stops the pool if it is private.
   */
  private synchronized void Reset() {
    Socket sc = iSocketR;
    iSocketR = null;
    if (sc != null) {
      try {
        sc.close();
      } catch (Throwable t) {
      }
    }
    sc = iSocketW;
    iSocketW = null;
    if (sc != null) {
      try {
        sc.close();
      } catch (Throwable t) {
      }
    }
    iReadPart.Stop();
  }

  /**
   * @param anObserver
   *        notified with the identifier once the read part has terminated
   */
  void setConnectionObserver(Consumer<String> anObserver) {
    iConnectionObserver = anObserver;
  }

  /**
   * The outer object is the handler for the write connection; this receives the socket that
   * responses go out on.
   */
  @Override
  public void setSocket(Socket aSw) {
    iSocketW = aSw;
    try {
      iSocketW.setTcpNoDelay(true);
      iLogger.info("AsyncServerImpl-SocketW: TcpNoDelay set for {}", iIdf);
    } catch (Throwable e) {
      iLogger.error("AsyncServerImpl-SocketW: problem setting TcpNoDelay for {}", iIdf);
    }
  }

  /**
   * Nothing runs on the write side: responses are written directly by the pool threads.
   */
  @Override
  public void run() {
    iLogger.info("AsyncServerImpl-TWritePart-No run needed.");
  }

  /**
   * The handler for the read connection, whose run method is the request loop.
   */
  BGM_IDataConnHandler getReadPart() {
    return iReadPart;
  }
  
  /**
   * Listen for incoming ARPCs on prepared thread and dispatch processing on pooled threads.
   */
  private class TReadPart implements BGM_IDataConnHandler, ThreadFactory {

    private String iThreadNam;
    /**
     * Counter for the pool's thread names, starting at 1.
     */
    private BG_TUInt32 iReqServed = new BG_TUInt32(1L);
    private ThreadPoolExecutor iTPE;
    private boolean iPerClient;
    /**
     * Set when run creates its own pool; Stop then shuts the pool down even if it is not per
     * client.
     */
    private boolean iOwnTPE;

    TReadPart(ThreadPoolExecutor aTPE, boolean aTPEPerClient) {
      iTPE = aTPE;
      iPerClient = aTPEPerClient;
    }

    private Hashtable getDebugInfo() {
      Hashtable result = new Hashtable(0x8);
      synchronized (iTPE) {
        result.put("TPEPerClient", iPerClient);
        result.put("CurrentPoolSize", iTPE.getPoolSize());
        result.put("CorePoolSize", iTPE.getCorePoolSize());
        result.put("MaxPoolSize", iTPE.getMaximumPoolSize());
        result.put("LargestPoolSize", iTPE.getLargestPoolSize());
        result.put("TaskCount", iTPE.getTaskCount());
        result.put("ActiveCount", iTPE.getActiveCount());
        result.put("CompletedTaskCount", iTPE.getCompletedTaskCount());
        result.put("Queue.size", iTPE.getQueue().size());
        result.put("Queue.remainingCapacity", iTPE.getQueue().remainingCapacity());
      }
      return result;
    }

    /**
     * A shared pool that was passed in and is not per client is left running for the other
     * clients; a pool owned by this connection is shut down with interrupts.
     */
    void Stop() {
      if (iPerClient || iOwnTPE) {
        /*
         * must stop I/O threads immediately, if we have our own pool
         */
        ThreadPoolExecutor tpe = iTPE;
        iTPE = null;
        if (tpe != null) {
          tpe.shutdownNow();
        }
      }
    }

    @Override
    public void setSocket(Socket aSr) {
      iSocketR = aSr;
      iLogger.info("AsyncServerImpl-SocketR: set for {}", iIdf);
    }

    /**
     * Used only for per-client pools. The prefix is the name of the first thread that asks for a
     * pool thread, so workers are named, for example, "<name>-RPCAsync1" and "<name>-RPCAsync2".
     */
    @Override
    public Thread newThread(Runnable aRunnable) {
      int reqServed;
      synchronized (iReqServed) {
        reqServed = iReqServed.intValue();
        iReqServed.setValue(reqServed + 1);
        if (iThreadNam == null) {
          iThreadNam = Thread.currentThread().getName();
        }
      }
      Thread result = new Thread(aRunnable, iThreadNam + "-RPCAsync" + reqServed);
      result.setDaemon(true);
      return result;
    }

    @Override
    public void run() {
      iLogger.info("AsyncServerImpl-TReadPart-Run started for {}", iIdf);
      // Default pool: 4 core threads, up to 6 threads, idle threads kept for 20 seconds, and a
      // fair queue of 100 tasks.
      if (iTPE == null) {
        iTPE = new ThreadPoolExecutor(4, 6, 20L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(100, true));
        iOwnTPE = true;
      }
      if (iPerClient) {
        /* as we have a pool per client we like to name its threads */
        iTPE.setThreadFactory(this);
      }
      /* must not block the incoming requests */
      iTPE.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
      // Stays true if the loop ends because the write socket was cleared, and turns false if
      // reading or dispatching threw.
      boolean isDisconnected = true;
      TRPCAsync rpc;
      try {
        Hashtable m;
        // Reset or a write failure nulls iSocketW, and that ends this loop after the current
        // request.
        while (iSocketW != null) {
          m = (Hashtable) ReadObj();
          if (m != null) {
            Object meth = m.get("M");
            if (iLogger.isDebugEnabled()) {
              iLogger.debug("incoming ARPC: " + m.get("AsyncRPCId") + " meth: " + meth);
            }
            // A cancel is handled on this I/O thread, so that it can reach a queued request before
            // a pool thread takes it.
            if ("CancelARPC".equals(meth)) {
              CancelARPC(m);
            } else {
              rpc = new TRPCAsync(m);
              /* if rejected, the exception is responded on this thread */
              try {
                iTPE.execute(rpc);
              } catch (RejectedExecutionException ree) {
                // With AbortPolicy a full queue throws at once; the request is answered with the
                // rejection as its result, on this thread.
                rpc.setResponse(BG_EException.ThrowExc(ree));
                rpc.run();
              }
            }
          }
        }
      } catch (Throwable e) {
        isDisconnected = false;
        iLogger.error("AsyncServerImpl-TReadPart-Run terminated(client quit?) for {}", iIdf);
      } finally {
        if (isDisconnected) {
          iLogger.info("AsyncServerImpl-TReadPart-Run stopped(iSocketW?) for {}", iIdf);
        }
        // Runs on both normal and failed exit, so the sockets are always closed before the
        // observer is told.
        Reset();
      }
      if (iConnectionObserver != null) {
        iConnectionObserver.accept(iIdf);
      }
    }

    /**
     * Finds the first queued task whose id equals P1 and tries to remove it. The caller always
     * gets a Boolean answer: true only if the task was still queued and was removed, and false if
     * it was already running, finished or never found.
     */
    private void CancelARPC(Hashtable<String, Object> aMIn) {
      Object id = aMIn.get("P1");
      TRPCAsync task, rpc = null;
      boolean result = false;
      Iterator iter = iTPE.getQueue().iterator();
      while (!result && iter.hasNext()) {
        /* scan for suitable runnables */
        task = (TRPCAsync) iter.next();
        result = id.equals(task.iId);
        if (result) {
          rpc = task;
        }
      }
      if (result) {
        /* will have no effect if rpc == null or it is not removed */
        result = iTPE.remove(rpc);
      }
      /* have to let client know about the success of this */
      rpc = new TRPCAsync(aMIn);
      rpc.setResponse(result ? Boolean.TRUE : Boolean.FALSE);
      /* let the I/O thread do it */
      rpc.run();
    }

    /**
     * Reads one length-framed block and decodes a single object from it.
     */
    private Object ReadObj() throws Exception {
      byte[] b = BGM_TSupport.ReadBlock(iSocketR);
      ByteArrayInputStream bais = new ByteArrayInputStream(b);
      return new BG_TInputStream(bais).ReadObject();
    }

  }

  /**
   * Called from pool threads and the I/O thread. Locking on iBuf keeps frames from interleaving on
   * the socket, and a write failure resets the whole connection.
   */
  private void WriteResp(Object aM, Object aMZipped, Object aId) throws Exception {
    if (iSocketW == null) {
      throw new Exception("No communication channel(W) was established.");
    }
    synchronized (iBuf) {
      try {
        if (aMZipped != null) {
          BGM_TSupport.WriteBlockZipped(iSocketW, iBuf, aM, aMZipped,
              "AsyncRPCId", aId, sAsyncFrameMaxLen);
        } else {
          BGM_TSupport.WriteBlock(iSocketW, iBuf, aM, "AsyncRPCId", aId,
              sAsyncFrameMaxLen);
        }
      } catch (Throwable t) {
        Reset();
        throw new Exception("Problem writing response " + aId, t);
      }
    }
  }

  /**
   * Each runnable handles what a regular server process would do for its client request.
   */
  private class TRPCAsync implements Runnable {
    /**
     * The client's AsyncRPCId, echoed in the response and matched by CancelARPC.
     */
    private Object iId;
    private Hashtable<String, Object> iRPC;
    private Object iResponse;
    private long iCreated;

    TRPCAsync(Hashtable<String, Object> aRPC) {
      iCreated = System.currentTimeMillis();
      iRPC = aRPC;
      // Removing the id means Process gets the request without it.
      iId = iRPC.remove("AsyncRPCId");
    }

    void setResponse(Object aResponse) {
      iResponse = aResponse;
    }

    @Override
    public void run() {
      Hashtable resp = new Hashtable(2);
      boolean zip = Boolean.TRUE.equals(iRPC.get("PZIPPED"));
      resp.put("AsyncRPCId", iId);
      long apt = System.currentTimeMillis();
      Object res;
      // A preset response skips Process entirely.
      if (iResponse != null) {
        /* has been preset by cancel handler or on rejection */
        res = iResponse;
      } else {
        try {
          res = iServerImpl.Process(iServer, iRPC);
        } catch (Throwable t) {
          res = BG_EException.ThrowExc(t);
        }
      }
      // Unwraps the result and records whether it is an exception, so the client can tell a thrown
      // error from a normal value.
      if (res instanceof BGM_TRPCResult) {
        boolean isExc = ((BGM_TRPCResult) res).isException();
        resp.put("AsyncException", isExc);
        res = ((BGM_TRPCResult) res).getResult();
      }
      // A null result is sent as the null marker and is never zipped.
      if (res == null) {
        res = BG_TAnyNull.sInstance;
        zip = false;
      }
      // When zipped, the result travels as a separate argument to WriteBlockZipped instead of
      // under "AsyncResponse".
      if (zip) {
        resp.put("PZIPPED", zip);
      } else {
        resp.put("AsyncResponse", res);
      }
      try {
        long att = System.currentTimeMillis();
        // APT is the time in ms from the start of run to the write, which for a queued request is
        // processing time; ATT also includes the time spent waiting in the queue since the request
        // was created.
        resp.put("APT", (att - apt));
        resp.put("ATT", (att - iCreated));
        WriteResp(resp, zip ? res : null, iId);
      } catch (Throwable t) {
        iLogger.error("Problem returning response for ARPC:" + iRPC.get("M"), t);
      }
    }
  }

}
