/*
 * Forwards resource requests (get, save, delete, list) to a remote "DGCServer" through one
 * BGM_TClient per process. Each call fills one shared Hashtable with the method name under "M" and
 * its arguments under "P1" to "P3", then passes that table to RPC. The table is cleared and
 * refilled while locked on itself, so concurrent callers cannot mix their keys. The resource type
 * becomes a boxed Short, and unknown types throw before anything is sent.
 */
package com.ralletor.bg.core.dgc.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

public class DGC_TBGMProxy
  implements DGC_IResourceMgr
{
  /**
   * Boxed codes are created once and reused as "P1" on every request instead of being boxed per
   * call.
   */
  private static final Short sDGC = new Short((short)1);
  private static final Short sSCRDGC = new Short((short)2);
  private static final Short sREFDGC = new Short((short)3);
  private static final Short sDGCSTRATEGY = new Short((short)4);
  private static final Short sPRESSSYNCSTRAT = new Short((short)5);
  /**
   * Created lazily by GetDGCProxy and then reused for all later requests.
   */
  private static DGC_TBGMProxy sInstance = null;

  private BGM_TClient iBGMClient = null;
  private Hashtable iRPCDesc;

  /**
   * The host only matters on the first call; later calls return the existing proxy whatever host
   * they pass. A null host falls back to this machine's host name.
   */
  public static DGC_TBGMProxy GetDGCProxy(String host) throws Exception
  {
    if (sInstance == null) {
      String host1 = host;
      if (host1 == null) host1 = InetAddress.getLocalHost().getHostName();
      sInstance = new DGC_TBGMProxy(host1);
    }
    return sInstance;
  }

  private DGC_TBGMProxy(String host) throws Exception {
    System.out.println("Binding to DGCServer on " + host);
    this.iBGMClient = new BGM_TClient(host, "DGCServer");
    // Capacity 3 is only a starting size; a request holds up to four keys ("M", "P1", "P2", "P3").
    this.iRPCDesc = new Hashtable(3);
  }

  @Override
  public byte[] Get(short resourceType, String name)
    throws Exception
  {
    // The lock serializes callers on the shared table. Clearing first matters because Save leaves
    // "P3" behind, which would otherwise be sent along with a following Get.
    synchronized (this.iRPCDesc) {
      this.iRPCDesc.clear();
      this.iRPCDesc.put("M", "Get");
      switch (resourceType) {
      case DGC_IResourceMgr.sDGC:
        this.iRPCDesc.put("P1", sDGC); break;
      case DGC_IResourceMgr.sSCRDGC:
        this.iRPCDesc.put("P1", sSCRDGC); break;
      case DGC_IResourceMgr.sREFDGC:
        this.iRPCDesc.put("P1", sREFDGC); break;
      case DGC_IResourceMgr.sDGCSTRATEGY:
        this.iRPCDesc.put("P1", sDGCSTRATEGY); break;
      case DGC_IResourceMgr.sPRESSSYNCSTRAT:
        this.iRPCDesc.put("P1", sPRESSSYNCSTRAT); break;
      // Throwing here happens before RPC, so an unsupported type sends no request.
      default:
        throw new Exception("unknown resource type:" + resourceType);
      }

      this.iRPCDesc.put("P2", name);
      // The server's reply is cast to a BG_TDataBlock, and its raw bytes are returned to the
      // caller.
      return ((BG_TDataBlock)this.iBGMClient.RPC(this.iRPCDesc)).GetData();
    }
  }

  @Override
  public void Save(short resourceType, String name, byte[] data)
    throws Exception
  {
    synchronized (this.iRPCDesc) {
      this.iRPCDesc.clear();
      this.iRPCDesc.put("M", "Save");
      switch (resourceType) {
      case DGC_IResourceMgr.sDGC:
        this.iRPCDesc.put("P1", sDGC); break;
      case DGC_IResourceMgr.sSCRDGC:
        this.iRPCDesc.put("P1", sSCRDGC); break;
      case DGC_IResourceMgr.sREFDGC:
        this.iRPCDesc.put("P1", sREFDGC); break;
      case DGC_IResourceMgr.sDGCSTRATEGY:
        this.iRPCDesc.put("P1", sDGCSTRATEGY); break;
      case DGC_IResourceMgr.sPRESSSYNCSTRAT:
        this.iRPCDesc.put("P1", sPRESSSYNCSTRAT); break;
      default:
        throw new Exception("unknown resource type:" + resourceType);
      }

      this.iRPCDesc.put("P2", name);
      // The caller's bytes are wrapped in a BG_TDataBlock for transport, the same type Get
      // unwraps.
      this.iRPCDesc.put("P3", new BG_TDataBlock(data));
      // Any reply is discarded; failure shows only as an exception from RPC.
      this.iBGMClient.RPC(this.iRPCDesc);
    }
  }

  @Override
  public void Delete(short resourceType, String name) throws Exception {
    synchronized (this.iRPCDesc) {
      this.iRPCDesc.clear();
      this.iRPCDesc.put("M", "Delete");
      switch (resourceType) {
      case DGC_IResourceMgr.sDGC:
        this.iRPCDesc.put("P1", sDGC); break;
      case DGC_IResourceMgr.sSCRDGC:
        this.iRPCDesc.put("P1", sSCRDGC); break;
      case DGC_IResourceMgr.sREFDGC:
        this.iRPCDesc.put("P1", sREFDGC); break;
      case DGC_IResourceMgr.sDGCSTRATEGY:
        this.iRPCDesc.put("P1", sDGCSTRATEGY); break;
      case DGC_IResourceMgr.sPRESSSYNCSTRAT:
        this.iRPCDesc.put("P1", sPRESSSYNCSTRAT); break;
      default:
        throw new Exception("unknown resource type:" + resourceType);
      }

      this.iRPCDesc.put("P2", name);
      this.iBGMClient.RPC(this.iRPCDesc);
    }
  }

  @Override
  public String[] List(short resourceType) throws Exception {
    // Equivalent to asking for the list with both hidden flags set to false.
    return List(resourceType, false, false);
  }

  @Override
  public String[] List(short resourceType, boolean hidden, boolean onlyHidden)
    throws Exception
  {
    synchronized (this.iRPCDesc) {
      this.iRPCDesc.clear();
      this.iRPCDesc.put("M", "List");
      switch (resourceType) {
      case DGC_IResourceMgr.sDGC:
        this.iRPCDesc.put("P1", sDGC); break;
      case DGC_IResourceMgr.sSCRDGC:
        this.iRPCDesc.put("P1", sSCRDGC); break;
      case DGC_IResourceMgr.sREFDGC:
        this.iRPCDesc.put("P1", sREFDGC); break;
      case DGC_IResourceMgr.sDGCSTRATEGY:
        this.iRPCDesc.put("P1", sDGCSTRATEGY); break;
      case DGC_IResourceMgr.sPRESSSYNCSTRAT:
        this.iRPCDesc.put("P1", sPRESSSYNCSTRAT); break;
      // Only List accepts these two extra types. They are boxed on each call because no cached
      // Short exists for them.
      case DGC_IResourceMgr.sScrDgcIcPro:
        this.iRPCDesc.put("P1", new Short(DGC_IResourceMgr.sScrDgcIcPro)); break;
      case DGC_IResourceMgr.sAllStrategy:
        this.iRPCDesc.put("P1", new Short(DGC_IResourceMgr.sAllStrategy)); break;
      default:
        throw new Exception("unknown resource type:" + resourceType);
      }

      this.iRPCDesc.put("P2", hidden ? Boolean.TRUE : Boolean.FALSE);
      this.iRPCDesc.put("P3", onlyHidden ? Boolean.TRUE : Boolean.FALSE);
      // The reply is expected to be a Vector of names. copyInto fills an array of the same size,
      // so an empty Vector yields a zero-length array.
      Vector vec = (Vector)this.iBGMClient.RPC(this.iRPCDesc);
      String[] result = new String[vec.size()];
      vec.copyInto(result);
      return result;
    }
  }
}
