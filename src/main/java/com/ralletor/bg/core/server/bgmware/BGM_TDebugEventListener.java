package com.ralletor.bg.core.server.bgmware;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example of a event listener, collecting counters for various clients
 * 
 */
public final class BGM_TDebugEventListener implements BGM_IEventListener {

  private static Logger sLogger = LoggerFactory.getLogger(BGM_TDebugEventListener.class);

  private Hashtable<String, TConnCounter> iProxyInfo = new Hashtable<>(10);

  /**
   * Query proxy
   * 
   * @param aRequest
   *        ip whose counter gets compensated
   * 
   * @return information, currently disorderly counters
   */
  public Hashtable GetDebugInfo(String aRequest) {
    // The requesting ip is compensated before reporting. With current 3 and total 5, one query
    // shows 2 and 4, and a second shows 2 and 3, since the correction stays fixed at -1 while the
    // total keeps falling.
    ConnCounterKeeping('3', aRequest, null);
    Hashtable result = new Hashtable(4);
    Vector ev = new Vector(1 + iProxyInfo.size());
    result.put("Proxies", ev);
    synchronized (ev) {
      Enumeration/* <TConnCounter> */e = iProxyInfo.elements();
      while (e.hasMoreElements()) {
        ev.addElement(e.nextElement().toString());
      }
    }
    return result;
  }
  
  @Override
  public void HandleBGMEvent(BGM_TEvent aEvent) {
    BGM_TServer src = aEvent.GetSource();
    String cid = aEvent.GetClientConnectionID();
    switch (aEvent.GetType()) {
      case 1: /* connection added: create counter and increment */
        sLogger.debug("{}:ConnectionAdded:{}", src.GetName(), cid);
        ConnCounterKeeping('1', aEvent);
        break;
      case 2: /* connection dropped: decrement counter */
        sLogger.debug("{}:ConnectionDropped:{}", src.GetName(), cid);
        ConnCounterKeeping('2', aEvent);
        break;
      default:
        break;
    }
  }
  
  private void ConnCounterKeeping(char aM, BGM_TEvent aEvent) {
    Hashtable data = (Hashtable) aEvent.GetData();
    ConnCounterKeeping(aM, (String) data.get("ip"), (String) data.get("host"));
  }

  private void ConnCounterKeeping(char aM, String aIp, String aHost) {
    // Events without an ip are not counted.
    if (aIp == null) {
      return;
    }
    synchronized (iProxyInfo) {
      TConnCounter tc = iProxyInfo.get(aIp);
      // '1' adds, '2' drops and '3' compensates. Counters are keyed by ip, keep the host of the
      // first connection, and are never removed.
      if (aM == '1') {
        if (tc == null) {
          tc = new TConnCounter(aHost, aIp);
          iProxyInfo.put(aIp, tc);
        }
        /* no need to sync usage on found counter, as manipulating events are short and final */
        tc.Increment();
      } else if (aM == '2') {
        // A drop for an ip never seen is ignored.
        if (tc != null) {
          /* finally test: no decrement, no sane debug info! */
          tc.Decrement();
        }
      } else if (aM == '3') {
        if (tc != null) {
          /* seems to be that finally test is ok, and some connections were not dropped
           * cooperatively */
          tc.Compensate();
        }
      }
    }
  }
  
  /** Managing connections from same host */
  private class TConnCounter {
    private String iIP;
    private String iHost;
    private int iCount = 0;
    private int iTotal = 0;
    // kor(rection flag) is a hack, which solves unfinality for the price of a corrupted counting.
    // a consequent implementation had to reflect one operation for many to compensate
    private int iKor = 0;

    private TConnCounter(String aHost, String aIP) {
      iHost = aHost;
      iIP = aIP;
    }

    private synchronized void Increment() {
      iCount++;
      iTotal++;
    }

    private synchronized void Decrement() {
      iCount--;
    }

    private synchronized void Compensate() {
      iTotal--;
      iKor = -1;
    }

    @Override
    public synchronized String toString() {
      StringBuffer str = new StringBuffer(0x64);
      str.append("Host ");
      str.append(iHost);
      str.append(" (");
      str.append(iIP);
      str.append(") current connections: ");
      str.append(iCount + iKor);
      str.append(" (total: ");
      str.append(iTotal);
      str.append(")");
      return str.toString();
    }
  }

}
