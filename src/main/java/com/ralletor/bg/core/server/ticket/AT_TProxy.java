/*
 * Client stub for a ticket store reached through BGM_TClient RPC under the service name
 * TicketServer. Each public method maps to one remote method name: it fills in default "*"
 * filters, casts the reply, and for Save compresses the ticket in memory first. The nested
 * exceptions extend BG_EException with extra class framing when packed. getTicketAttributes turns
 * an AT_EIllegalPath raised by its call into a null result.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

public class AT_TProxy {

  /**
   * The single client used by every call; it is set in the constructor and never replaced.
   */
  private BGM_TClient iSrv;

  @SuppressWarnings("serial")
  static public class AT_ETicketException extends BG_EException {
    @Override
    public void BG_Pack(BG_IOutputStream aOs) throws IOException {
      // Wraps the parent's packed form in a header and trailer naming BG_EException; BG_UnPack
      // extracts them in the same order.
      aOs.InsertClassHeader(BG_EException.class.getSimpleName());
      super.BG_Pack(aOs);
      aOs.InsertClassTrailer(BG_EException.class.getSimpleName());
    }

    @Override
    public void BG_UnPack(BG_IInputStream aIn) throws IOException {
      aIn.ExtractClassHeader(BG_EException.class.getSimpleName());
      super.BG_UnPack(aIn);
      aIn.ExtractClassTrailer(BG_EException.class.getSimpleName());
    }
  }


  @SuppressWarnings("serial")
  static public class AT_ENoSuchTicket extends AT_ETicketException {
    @Override
    public void BG_Pack(BG_IOutputStream aOs) throws IOException {
      // This adds one more layer, so an AT_ENoSuchTicket packs as: AT_ETicketException header,
      // BG_EException header, base fields, BG_EException trailer, AT_ETicketException trailer.
      aOs.InsertClassHeader(AT_ETicketException.class.getSimpleName());
      super.BG_Pack(aOs);
      aOs.InsertClassTrailer(AT_ETicketException.class.getSimpleName());
    }

    @Override
    public void BG_UnPack(BG_IInputStream aIn) throws IOException {
      aIn.ExtractClassHeader(AT_ETicketException.class.getSimpleName());
      super.BG_UnPack(aIn);
      aIn.ExtractClassTrailer(AT_ETicketException.class.getSimpleName());
    }
  }

  @SuppressWarnings("serial")
  static public class AT_EIllegalPath extends AT_ETicketException {
    @Override
    public void BG_Pack(BG_IOutputStream aOs) throws IOException {
      // Same two-layer framing as AT_ENoSuchTicket.
      aOs.InsertClassHeader(AT_ETicketException.class.getSimpleName());
      super.BG_Pack(aOs);
      aOs.InsertClassTrailer(AT_ETicketException.class.getSimpleName());
    }

    @Override
    public void BG_UnPack(BG_IInputStream aIn) throws IOException {
      aIn.ExtractClassHeader(AT_ETicketException.class.getSimpleName());
      super.BG_UnPack(aIn);
      aIn.ExtractClassTrailer(AT_ETicketException.class.getSimpleName());
    }
  }

  public AT_TProxy(final String aConnectionSpec) throws Exception {
    // default connect immediately
    this(aConnectionSpec, true);
  }

  /**
   * Registers the address under the TicketServer service. With aConnect false, Reconnect is not
   * called here.
   */
  public AT_TProxy(final String aConnectionSpec, boolean aConnect) throws Exception {
    iSrv = new BGM_TClient();
    iSrv.SetConnectionAddress(aConnectionSpec, "TicketServer");
    if (aConnect) {
      iSrv.Reconnect();
    }
  }

  public BGM_TClient getClient() {
    return iSrv;
  }

  public void CancelConnection() {
    iSrv.CancelConnection();
  }

  /**
   * The reply is requested compressed and cast to AT_TTicket, so any other reply type fails with
   * ClassCastException.
   */
  public AT_TTicket Load(final String aName) throws Exception {
    return (AT_TTicket) iSrv.RPC(
        BGM_TRequest.builder().
            method("Load", aName).
            zipped().
            build());
  }

  public Number Save(final String aFullPath, final AT_TTicket aTicket) throws Exception {
    return Save(aFullPath, aTicket, null);
  }

  public Number Save(final String aFullPath, final AT_TTicket aTicket, final Map<String, Object> aAttrs) throws Exception {
    ByteArrayOutputStream aBaos = new ByteArrayOutputStream();

    // The GZIP stream must be closed before toByteArray, because closing writes the remaining
    // compressed data and the gzip trailer. Reading the buffer inside the block would yield an
    // incomplete archive.
    try (GZIPOutputStream aZin = new GZIPOutputStream(aBaos)) {
      BG_TOutputStream aOs = new BG_TOutputStream(aZin);
      aOs.WriteObject(aTicket);
    }

    // Without attributes the call sends two arguments; with them, the map goes as a third.
    if (aAttrs == null) {
      return (Number) iSrv.RPC("SaveZipped",
                               new Object[]{aFullPath, new BG_TDataBlock(aBaos.toByteArray())});
    }
    return (Number) iSrv.RPC("SaveZipped",
                             new Object[]{aFullPath, new BG_TDataBlock(aBaos.toByteArray()), aAttrs});
  }

  public void Delete(final String aName) throws Exception {
    iSrv.RPC("Delete", new Object[]{aName});
  }

  public void Delete(final List<String> aNames) throws Exception {
    iSrv.RPC("Delete", aNames);
  }

  public void CreateBranch(final String aName) throws Exception {
    iSrv.RPC("CreateBranch", new Object[]{aName});
  }
  public void DeleteBranch(final String aPath) throws Exception {
    DeleteBranch(aPath, false);
  }

  public void DeleteBranch(final String aPath, final boolean aWithContents) throws Exception {
    iSrv.RPC("DeleteBranch", new Object[]{aPath, aWithContents});
  }

  public void Move(final String aOldName, final String aNewName) throws Exception {
    iSrv.RPC("Move", new Object[]{aOldName, aNewName});
  }

  public void Copy(final String aOldName, final String aNewName) throws Exception {
    iSrv.RPC("Copy", new Object[]{aOldName, aNewName});
  }

  @SuppressWarnings("unchecked")
  public BG_TList<String> BranchesAt(final String aName) throws Exception {
    return (BG_TList<String>) iSrv.RPC("BranchesAt", new Object[]{aName});
  }

  public BG_TList<String> TicketsAt(final String aName) throws Exception {
    // Uses "*" for both the name and the type filter; the two-argument overload below fixes only
    // the type filter to "*".
    return TicketsAt(aName, "*", "*");
  }

  public BG_TList<String> TicketsAt(final String aName, final String aFilter) throws Exception {
    return TicketsAt(aName, aFilter, "*");
  }

  @SuppressWarnings("unchecked")
  public BG_TList<String> TicketsAt(final String aName, final String aTicketNameFilter,
                                    final String aTicketTypeFilter) throws Exception {
    return (BG_TList<String>) iSrv.RPC("TicketsAt", new Object[]{aName,
        aTicketNameFilter, aTicketTypeFilter});
  }

  public Map<String, String> TicketDescriptions(final String aName) throws Exception {
    return TicketDescriptions(aName, "*", "*");
  }

  public Map<String, String> TicketDescriptions(final String aName, final String aFilter) throws Exception {
    return TicketDescriptions(aName, aFilter, "*");
  }

  @SuppressWarnings("unchecked")
  public Map<String, String> TicketDescriptions(final String aName, final String aTicketNameFilter,
                                                final String aTicketTypeFilter) throws Exception {
    return (Map<String, String>) iSrv.RPC("TicketDescriptions", new Object[]{aName,
        aTicketNameFilter, aTicketTypeFilter});
  }


  public BG_TList<Hashtable<String, Object>> TicketAttributes(final String aName) throws Exception {
    return TicketAttributes(aName, "*", "*");
  }

  public BG_TList<Hashtable<String, Object>> TicketAttributes(final String aName, final String aFilter)
      throws Exception {
    return TicketAttributes(aName, aFilter, "*");
  }

  /**
   * The path-list form returns a Vector, while the filter form below returns a BG_TList. Both
   * request a compressed reply.
   */
  @SuppressWarnings("unchecked")
  public Vector<Hashtable<String, Object>> TicketAttributes(final List<String> aFullPaths)
      throws Exception {

    return (Vector<Hashtable<String, Object>>) iSrv.RPC(
        BGM_TRequest.builder().
            method("TicketAttributes", aFullPaths).
            zipped().
            build());
  }

  @SuppressWarnings("unchecked")
  public BG_TList<Hashtable<String, Object>> TicketAttributes(final String aName,
                                                              final String aTicketNameFilter, final String aTicketTypeFilter) throws Exception {


    return (BG_TList<Hashtable<String, Object>>) iSrv.RPC(
        BGM_TRequest.builder().
            method("TicketAttributes", aName, aTicketNameFilter, aTicketTypeFilter).
            zipped().
            build());
  }

  public void SetTicketAttributes(List<String> aNames, List<? extends Map<String, Object>> aAttrs) throws Exception {
    iSrv.RPC("SetTicketAttributes", aNames, aAttrs);
  }

  public void SetTicketAttributes(List<String> aNames, Map<String, Object> aAttrs) throws Exception {
    iSrv.RPC("SetTicketAttributes", aNames, aAttrs);
  }

  /**
   * Verwijdert de attributen waarmee het ticket beheerd wordt in cloud.
   */
  public void clearCloudAttributes(String aNames) throws Exception {
    // Sets CloudAttributes to the BG_TAnyNull marker for the one ticket named by aNames.
    SetTicketAttributes(Collections.singletonList(aNames),
        Collections.singletonMap("CloudAttributes", BG_TAnyNull.sInstance));
  }

  public Map<String, Object> getTicketAttributes(String aNames) throws Exception {
    Map<String, Object> res = null;
    Object ret = null;
    // An AT_EIllegalPath from the call leaves ret null, so the method returns null; any other
    // exception propagates.
    try {
      ret = iSrv.RPC("TicketAttrs", new Object[]{aNames});
    } catch (AT_EIllegalPath ie) {
              /* this is an expected exception */
    }
    // A reply that is not a Hashtable also yields null.
    if (ret instanceof Hashtable) {
      @SuppressWarnings("unchecked")
      Hashtable<String, Object> lRet = (Hashtable<String, Object>) ret;
      res = lRet;
    }
    return res;
  }

}
