package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelper;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.dorviza.wf.swft.ticket.SWFT_ITicketProxyProvider;
import com.dorviza.wf.swft.ticket.SWFT_TTicketHandler;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * factory for producing AT_ISWFTPPHelper instances (SWFT_TTicketHandler)
 */
public class TM_TSWFTHelperFactory implements AT_ISWFTPPHelperFactory {
  private static Logger sLogger= LoggerFactory.getLogger(TM_TSWFTHelperFactory.class);

  private static int sATProxyPoolSize= 3;
  private static int sJobProxyPoolSize= 3;
  static {
    // these values are read once, at class load. A missing or non-numeric property keeps the
    // default of 3, and later changes to the property affect no pool.
    sATProxyPoolSize= Integer.getInteger("swft.atpool.size", sATProxyPoolSize);
    sJobProxyPoolSize= Integer.getInteger("swft.jobpool.size", sJobProxyPoolSize);
  }

  private SWFT_ITicketProxyProvider iTicProxyProvider;
  /**
   * one parser is shared by every handler this factory makes; it is null when no parser could be
   * built.
   */
  private DocumentBuilder iXMLParser= getDocumentBuilder();

  public TM_TSWFTHelperFactory(String inServerName) {
    iTicProxyProvider= new TTicketProxyProvider(inServerName);
  }

  @Override
  public AT_ISWFTPPHelper MakeSWFTPPHelper() throws Exception {
    SWFT_TTicketHandler lResult= new SWFT_TTicketHandler(this, iXMLParser, iTicProxyProvider);
    return lResult;
  }

  // support
  private static DocumentBuilder getDocumentBuilder() {
    DocumentBuilder lResult= null;
    try {
      DocumentBuilderFactory lFactory= DocumentBuilderFactory.newInstance();
      lFactory.setValidating(false);
      try {
        // turning off external entities stops parsed documents from loading outside files. A
        // parser lacking these features is still used, as it is.
        lFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        lFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (Throwable e) {
        // parser does not support these features
      }
      lResult= lFactory.newDocumentBuilder();
      return lResult;
    } catch (Throwable e) {
      // no parser available; result stays null
    }
    return lResult;
  }

  // inner
  private static class TTicketProxyProvider implements SWFT_ITicketProxyProvider {
    private TATProxyPool iATProxyPool= new TATProxyPool(sATProxyPoolSize);
    private TJobProxyPool iJobProxyPool= new TJobProxyPool(sJobProxyPoolSize);

    TTicketProxyProvider(String inServerName) {
      iATProxyPool.setHost(inServerName);
      iJobProxyPool.setHost(inServerName);
    }
    
    // from SWFT_ITicketProxyProvider    
    public AT_TProxy BorrowATProxy() {
      AT_TProxy lResult= (AT_TProxy) iATProxyPool.CheckOutResource();
      return lResult;
    }

    public boolean ReturnATProxy(AT_TProxy inProxy) {
      boolean lResult= iATProxyPool.CheckInResource(inProxy);
      return lResult;
    }

    public J_TProxy BorrowJobProxy() {
      J_TProxy lResult= (J_TProxy) iJobProxyPool.CheckOutResource();
      return lResult;
    }

    public boolean ReturnJobProxy(J_TProxy inProxy) {
      boolean lResult= iJobProxyPool.CheckInResource(inProxy);
      return lResult;
    }
  } // private static class TTicketProxyProvider implements SWFT_ITicketProxyProvider

  // inner
  private static class TATProxyPool extends ResourcePool {
    private String iHost;

    TATProxyPool(int inPoolSize) {
      super(inPoolSize);
    }

    void setHost(String inHost) {
      iHost= inHost;
    }

    @Override
    protected Object CreateResource() {
      AT_TProxy lResult= null;
      // without a host no proxy is made; the provider sets the host right after building each
      // pool.
      if (iHost == null) return lResult;
      try {
        lResult= new AT_TProxy(iHost);
      } catch (Throwable e) {
        sLogger.error("Problem connecting TicketServer on {}", iHost, e);
      }
      return lResult;
    }
  } // private static class TATProxyPool extends ResourcePool

  // inner
  private static class TJobProxyPool extends ResourcePool {
    private String iHost;

    TJobProxyPool(int inPoolSize) {
      super(inPoolSize);
    }

    void setHost(String inHost) {
      iHost= inHost;
    }

    @Override
    protected Object CreateResource() {
      J_TProxy lResult= null;
      if (iHost == null) return lResult;
      try {
        lResult= new J_TProxy(iHost);
      } catch (Throwable e) {
        sLogger.error("Problem connecting ElemServer on {}", iHost, e);
      }
      return lResult;
    }
  } // private static class TJobProxyPool extends ResourcePool

  // inner
  private abstract static class ResourcePool {
    private Object[] iFreeResources;
    private Object[] iBusyResources;
    private int iResourcesMade= 0;

    ResourcePool(int inPoolSize) {
      iFreeResources= new Object[inPoolSize];
      iBusyResources= new Object[inPoolSize];
    }

    /**
     * returns a free resource, making a new one while the pool is not full;
     * otherwise blocks until a resource is checked in
     */
    public synchronized Object CheckOutResource() {
      Object lResult= null;
      // the loop scans the free slots, then tries to make a resource, then waits for a check-in. A
      // failed creation waits at most a second, so creation is tried again.
      while (lResult == null) {
        int i= 0;
        while (lResult == null && i < iFreeResources.length) {
          if (iFreeResources[i] != null) {
            lResult= iFreeResources[i];
            iFreeResources[i]= null;
            iBusyResources[i]= lResult;
          }
          i++;
        }
        if (lResult == null && iResourcesMade < iFreeResources.length) {
          lResult= CreateResource();
          if (lResult != null) {
            // slot i of the free and busy arrays belongs to the same resource. Every slot below
            // iResourcesMade holds its resource in exactly one of the two arrays.
            iBusyResources[iResourcesMade]= lResult;
            iResourcesMade++;
          }
        }
        if (lResult == null) {
          try {
            // interrupts are swallowed, and the scan starts again.
            if (iResourcesMade < iFreeResources.length) {
              wait(1000);
            } else {
              wait();
            }
          } catch (Throwable t) {
          }
        }
      }
      return lResult;
    }

    /**
     * frees an inResource that was previously checked out
     * @return false if inResource was not checked out
     */
    public synchronized boolean CheckInResource(Object inResource) {
      boolean lResult= false;
      int i= 0;
      while (!lResult && i < iBusyResources.length) {
        // resources are matched by identity. One that is not from this pool, or was already
        // checked in, is refused with false.
        if (inResource == iBusyResources[i]) {
          iFreeResources[i]= inResource;
          iBusyResources[i]= null;
          lResult= true;
        }
        i++;
      }
      if (lResult) {
        // this wakes every waiter; each one rescans, and only one takes the freed slot.
        notifyAll();
      }
      return lResult;
    }

    // makes a new resource, null on failure
    protected abstract Object CreateResource();
  } // private static abstract class ResourcePool
}
