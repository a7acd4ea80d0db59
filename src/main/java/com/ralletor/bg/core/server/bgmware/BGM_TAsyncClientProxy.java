/*
 * Sends length-prefixed request blocks to a named service over a dedicated write channel, while a
 * daemon thread reads blocks from a paired read channel and hands them to onMessage. The first
 * send, or the first send after a reset, calls initialize. initialize runs two connection setups
 * that share one unique mdf value, with consecutive ids: the even id delivers the read channel and
 * the odd id delivers the write channel through TObserver. Any write failure, and the reader
 * thread's exit, calls reset, which drops the reader and both channels so that the next send
 * reconnects.
 */
package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Observable;
import java.util.Observer;

/**
 * Proxy to dispatch asynchronously, i.e. without awaiting a response
 * 
 */
public class BGM_TAsyncClientProxy {

  /**
   * Shared id counter: instances take 10, 1010, 2010 and so on, so each instance has its own block
   * of 1000 ids, and every base id is even.
   */
  private static BG_TUInt32 sNxt = new BG_TUInt32(10L);

  private String iHost;
  private String iName;
  private int iId;

  /** the shared/common identifier of this client */
  private String iClientIdf;

  /**
   * Both channels are filled only by TObserver callbacks and are nulled again by the close
   * helpers.
   */
  private SocketChannel/* of iId */iSocketR;
  private SocketChannel/* of iId+1 */iSocketW;
  private TReader iReader;

  public BGM_TAsyncClientProxy(String aHost, String aName) {
    iHost = aHost;
    iName = aName;
    iClientIdf = (String) System.getProperties().get("bgmware.clientidf");
    // Locking on the shared counter keeps two proxies built at the same time from taking the same
    // id base.
    synchronized (sNxt) {
      iId = sNxt.intValue();
      sNxt.setValue(iId + 1000);
    }
  }

  /**
   * Writes the length header first and then the bytes off..off+len, flushing so the request leaves
   * immediately; on any failure it resets the proxy and wraps the cause.
   */
  public void send(byte[] aBuffer, int off, int len) throws Exception {
    initialize();
    try {
      Socket sw = iSocketW.socket();
      BGM_TSupport.WriteLength(sw, len);
      sw.getOutputStream().write(aBuffer, off, len);
      sw.getOutputStream().flush();
    } catch (Throwable t) {
      reset();
      throw new Exception("Problem forwarding request.", t);
    }
  }

  /**
   * Sends the buffer's remaining bytes, from position to limit, after a length header of that
   * size.
   */
  public void send(ByteBuffer aBuffer) throws Exception {
    initialize();
    try {
      BGM_TSupport.WriteLength(iSocketW.socket(), aBuffer.remaining());
      iSocketW.write(aBuffer);
    } catch (Throwable t) {
      reset();
      throw new Exception("Problem forwarding request.", t);
    }
  }
  
  /**
   * Stops the reader, which also closes the read channel, and closes the write channel.
   */
  public void close() {
    if (iReader != null) {
      iReader.stop();
    }
    closeSocketW();
  }
  
  protected void onMessage(byte[] aContent) {
    // TODO implement when needed
  }

  /**
   * Runs only when there is no reader, and holds the proxy lock so concurrent senders do not build
   * two connection pairs.
   */
  private synchronized void initialize() throws Exception {
    if (iReader == null) {
      // Moving forward by 2 keeps the base even: for example 10 becomes 12, giving read id 12 and
      // write id 13, and each reconnect uses a fresh pair.
      iId += 2;
      String mdf = BG_TUtils.UniqueID();
      BGM_TClient client;
      client = new BGM_TClient();
      client.SetIdentification(iClientIdf);
      client.SetConnectionAddress(iHost, iName);
      client.Reconnect();
      Integer id = iId;
      client.SetupConnection2(new TObserver(id), id, mdf);
      client.CancelConnection();
      iReader = new TReader();
      // The name suffix is the current milliseconds modulo 1000, a value from 0 to 999.
      Thread reader = new Thread(iReader, "BGM_TAsyncClientR-" + iName + (System.currentTimeMillis() % 1000));
      reader.setDaemon(true);
      reader.start();
      // Dropping any old write channel first means the null check below can pass only on a channel
      // delivered by this setup.
      closeSocketW();
      client = new BGM_TClient();
      client.SetIdentification(iClientIdf);
      client.SetConnectionAddress(iHost, iName);
      client.Reconnect();
      id = iId + 1;
      client.SetupConnection2(new TObserver(id), id, mdf);
      client.CancelConnection();
      // If the observer reported an exception instead of a channel, the write channel stays null
      // and initialization fails here.
      if (iSocketW == null) {
        throw new Exception("No communication channel(W) could be established.");
      }
    }
  }

  /**
   * Clearing iReader is what makes the next send call initialize again.
   */
  private synchronized void reset() {
    if (iReader != null) iReader.stop();
    closeSockerR();
    iReader = null;
    closeSocketW();
  }

  private void closeSockerR() {
    SocketChannel sc = iSocketR;
    iSocketR = null;
    if (sc != null) {
      try {
        sc.socket().close();
      } catch (Throwable t) {
      }
    }
  }

  private void closeSocketW() {
    SocketChannel sc = iSocketW;
    iSocketW = null;
    if (sc != null) {
      try {
        sc.socket().close();
      } catch (Throwable t) {
      }
    }
  }

  private void setAsyncSocketR(SocketChannel aSocket) {
    iSocketR = aSocket;
  }

  /**
   * @param aSocket
   *          the socket
   */
  private void setAsyncSocketW(SocketChannel aSocket) {
    iSocketW = aSocket;
    try {
      iSocketW.socket().setTcpNoDelay(true);
    } catch (SocketException e) {
      e.printStackTrace();
    }
  }

  /**
   * Routes each setup result by id parity: even ids go to the read channel and odd ids go to the
   * write channel; an exception is only printed.
   */
  private class TObserver implements Observer {
    private int iMdf;

    private TObserver(int aId) {
      iMdf = aId;
    }

    @Override
    public void update(Observable aFrom, Object aObject) {
      if (aObject instanceof Exception) {
        System.out.println("Problem during Setup2Connection:");
        ((Exception) aObject).printStackTrace();
      } else {
        if (iMdf % 2 == 0) {
          setAsyncSocketR((SocketChannel) aObject);
        } else if (iMdf % 2 == 1) {
          setAsyncSocketW((SocketChannel) aObject);
        }
      }
    }
  }

  /**
   * Loops until it is stopped or a read fails; stop closes the read channel, which ends a blocked
   * read.
   */
  private class TReader implements Runnable {
    private boolean iContinue = true;

    public void stop() {
      iContinue = false;
      closeSockerR();
    }

    @Override
    public void run() {
      try {
        while (iContinue) {
          byte[] result = BGM_TSupport.ReadBlock(iSocketR.socket());
          onMessage(result);
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
      // Clearing the reader on exit makes the next send reconnect; a reader already replaced by
      // a reset leaves the new channels alone.
      synchronized (BGM_TAsyncClientProxy.this) {
        if (iReader == this) reset();
      }
    }
  }

}
