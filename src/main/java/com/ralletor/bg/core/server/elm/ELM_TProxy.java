package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

/**
 * ELM_T - Element Server Proxy.
 *         Instances of this class serve as proxies for the element server.
 *         The servers host is given when a proxy is constructed.
 *         For all the proxies methods e.g. UseElem(),UnUseElem(), etc. please see the
 *         comments (javadoc) at the server-side methods.
 * @see ELM_IIF
 */

public class ELM_TProxy
{

  /**
   * One buffer and stream are shared by all proxies for Object2Bytes and guarded by sStrLock. They
   * are built lazily and dropped after large outputs.
   */
  private static java.lang.Object sStrLock;
  private static java.io.ByteArrayOutputStream sBuf;
  private static com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream sBGOut;

  /**
   * The lock must exist before any stream use. The streams start as null so that InstallStreaming
   * builds them on first use.
   */
  static
  {

    // initialize the lock object
    sStrLock = new java.lang.Object();

    // initialize the buffer
    sBuf = null;
    // InstallStreaming tests only sBuf, so sBuf and sBGOut must always be null or set together.
    sBGOut = null;

  } // static

  // The server interface
  protected com.ralletor.bg.core.server.bgmware.BGM_TClient iSrv;
  /**
   * A second client for calls that return a Future, used by VerifyViewFilesAsync. CancelConnection
   * cancels it together with iSrv.
   */
  protected com.ralletor.bg.core.server.bgmware.BGM_TAsyncClient iAsyncServer;


  // Constructors/Destructors

  // constructor + host
  public ELM_TProxy(String iHost) throws Exception
  {

    // initial implementation
    // setup the necessary accesses an connections
    iSrv = new com.ralletor.bg.core.server.bgmware.BGM_TClient(iHost,
                                                            ELM_IIF.sServerName);

      // Both clients target the same host and sServerName, so synchronous and asynchronous calls
      // reach the same server.
      iAsyncServer = new com.ralletor.bg.core.server.bgmware.BGM_TAsyncClient(iHost,
                                                                           ELM_IIF.sServerName);

  } // ELM_TProxy iHost

    /**
     * With iManual false the client connects right away through Reconnect. With true only the
     * address is stored, and the caller must connect before the first RPC.
     */
    public ELM_TProxy(String iHost, boolean iManual) throws Exception{
        iSrv = new com.ralletor.bg.core.server.bgmware.BGM_TClient();
        iAsyncServer = new com.ralletor.bg.core.server.bgmware.BGM_TAsyncClient(iHost,
                                                                           ELM_IIF.sServerName);
        iSrv.SetConnectionAddress(iHost,
                                  ELM_IIF.sServerName);
        if(!iManual)
            iSrv.Reconnect();
    }
    
    /**
     * Wraps an existing client; the async client's host is taken from it. A null iSrvIntf throws a
     * NullPointerException at GetHost.
     */
    public ELM_TProxy(com.ralletor.bg.core.server.bgmware.BGM_TClient iSrvIntf){
        // initial implementation
        iSrv = iSrvIntf;
        iAsyncServer = new com.ralletor.bg.core.server.bgmware.BGM_TAsyncClient(iSrvIntf.GetHost(),
            ELM_IIF.sServerName);
    }


  // Only for calling subclasses.
  protected ELM_TProxy()
  {

    // initial implementation
    // empty

  } // ELM_TProxy


  // Methods
  // Cancel all network accesses of both clients.
  public void CancelConnection()
  {
    // delegate to subobject:
    iSrv.CancelConnection();

    // Both clients must be set. A subclass built with the no-arg constructor has to assign them
    // before this is called.
    iAsyncServer.CancelConnection();
  } // CancelConnection

  /**
   * Returns the client held by this proxy, so calls made on it act on this proxy's connection.
   */
  public com.ralletor.bg.core.server.bgmware.BGM_TClient GetBGMClient(){
      return iSrv;
  }

    /**
     * iTX must be a BG_TURL, otherwise a ClassCastException is thrown before any call. The server
     * must answer a Boolean.
     */
    public boolean MarkHotForViewing(Object iTX, boolean iMark) throws Exception {

        com.ralletor.bg.core.server.bgtypes.BG_TURL iURL = (com.ralletor.bg.core.server.bgtypes.BG_TURL) iTX;
        java.util.Hashtable nRPC = this.MakeRPC("pyr", "MarkHFV", iTX, (iMark) ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE, null);
        java.lang.Object nRet = this.iSrv.RPC(50000, nRPC);

        return ((java.lang.Boolean) nRet).booleanValue();

    } // MarkHotForViewing

    /**
     * A null or empty array returns false without contacting the server. iDoneFolder goes as P2
     * and iJob as P3.
     */
    public boolean RequestViewFilesDeletion(com.ralletor.bg.core.server.bgtypes.BG_TURL[] iURLs, boolean iDoneFolder, Object iJob) throws Exception {

        // build the parameter:
        if (iURLs == null) {
            return false;
        }
        if (iURLs.length <= 0) {
            return false;
        }
        java.util.Vector nURLVec = new java.util.Vector(iURLs.length);
        synchronized (nURLVec) {
            for (int i = 0; i < iURLs.length; i++) {
                nURLVec.addElement(iURLs[i]);
            }
        }
        java.util.Hashtable nRPC = this.MakeRPC("pyr", "CleanHFV", nURLVec, (iDoneFolder) ? java.lang.Boolean.TRUE
                                                : java.lang.Boolean.FALSE,
                                                iJob);
        java.lang.Object nRet = this.iSrv.RPC(20000, nRPC);

        return ((java.lang.Boolean) nRet).booleanValue();

    } // RequestViewFilesDeletion

    /**
     * A null or empty array returns 0 without an RPC. Otherwise the server must answer an Integer.
     */
    public int DeleteViewData(com.ralletor.bg.core.server.bgtypes.BG_TURL[] iJobTXs) throws Exception {

        // build the parameter:
        if (iJobTXs == null) {
            return 0;
        }
        if (iJobTXs.length <= 0) {
            return 0;
        }
        java.util.Vector nURLVec = new java.util.Vector(iJobTXs.length);
        synchronized (nURLVec) {
            for (int i = 0; i < iJobTXs.length; i++) {
                nURLVec.addElement(iJobTXs[i]);
            }
        }
        java.util.Hashtable nRPC = this.MakeRPC("pyr", "DVD", nURLVec, null, null);
        java.lang.Object nRet = this.iSrv.RPC(20000, nRPC);

        return ((java.lang.Integer) nRet).intValue();

    } // DeleteViewData

    /**
     * Single-URL check: the server answers one Byte.
     */
    public byte VerifyViewFiles(com.ralletor.bg.core.server.bgtypes.BG_TURL iViewTX) throws Exception {

        java.util.Hashtable nRPC = this.MakeRPC("pyr", "VFV", iViewTX, null, null);
        java.lang.Object nRet = this.iSrv.RPC(20000, nRPC);

        return ((java.lang.Byte) nRet).byteValue();

    } // VerifyViewFiles

    // returns a byte array with the results as Byte objects
    public byte[] VerifyViewFiles(com.ralletor.bg.core.server.bgtypes.BG_TURL iJobTX,
                                  java.util.Vector<String> iFiles) throws Exception {

        // Same operation as VerifyViewFilesAsync. Result order follows the reply Vector, and every
        // element must be a Byte. Example: a reply of three Bytes gives a byte[3].
        java.util.Hashtable nRPC = this.MakeRPC("pyr", "VFVL", iJobTX, iFiles, null);
        java.util.Vector nRet = (java.util.Vector) this.iSrv.RPC(20000, nRPC);

        byte nBRet[] = new byte[nRet.size()];
        int i = 0;
        for (java.util.Iterator nIter = nRet.iterator(); nIter.hasNext(); ) {
            nBRet[i++] = ((java.lang.Byte) nIter.next()).byteValue();
        }

        return nBRet;

    } // VerifyViewFiles

    /**
     * Returns at once. The cast is unchecked, so a reply that is not a List of Byte shows up only
     * when its elements are read.
     */
    public java.util.concurrent.Future<java.util.List<java.lang.Byte>> VerifyViewFilesAsync(
        com.ralletor.bg.core.server.bgtypes.BG_TURL iJobTX,
        java.util.List<String> iFiles) throws Exception {

      java.util.Hashtable nRPC = this.MakeRPC("pyr","VFVL",iJobTX,iFiles,null);

      @SuppressWarnings("unchecked")
      java.util.concurrent.Future<java.util.List<java.lang.Byte>> nRet = (java.util.concurrent.Future<java.util.List<java.lang.Byte>>)
          this.iAsyncServer.ARPC(20000,nRPC);

      return nRet;

    } // VerifyViewFilesAsync


    public void ReconfigureVFG() throws Exception {

        java.util.Hashtable nRPC = this.MakeRPC("pyr", "CFSVFG", null, null, null);
        java.lang.Object nRet = this.iSrv.RPC(20000, nRPC);

    } // ReconfigureVFG

  /**
   * Besides a false result, a refusal may come as ELM_ENoPermException. Element calls here share
   * the timeout argument 180000.
   */
  public boolean UseElem(String iElemType, String iElemID, String iUser) throws
      ELM_ENoPermException, Exception
  {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sEUse, iElemType, iElemID, iUser);

    java.lang.Object nRet = this.iSrv.RPC(180000, nRPC);

    // return the result:
    return ((java.lang.Boolean) nRet).booleanValue();

  } // UseElem

  public void UnUseElem(String iElemType, String iElemID, String iUser) throws Exception
  {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sEUnUse, iElemType, iElemID, iUser);

    java.lang.Object nRet = this.iSrv.RPC(180000, nRPC);

    // Nothing to do here.

  } // UnUseElem

  public String[] WhoUsesElem(String iElemType, String iElemID) throws Exception
  {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sEWhoUses, iElemType, iElemID, null);

    // The reply must hold only Strings; otherwise copyInto throws ArrayStoreException.
    java.util.Vector nRet = (java.util.Vector) this.iSrv.RPC(180000, nRPC);

    // return the result:
    String nS[] = new String[nRet.size()];

    nRet.copyInto(nS);
    return nS;

  } // WhoUsesElem

  /**
   * iFlags is boxed to Integer and sent as P3.
   */
  public String[] UsedElem(String iUser, String iElemType, int iFlags) throws Exception
  {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sEUsed, iUser, iElemType, (java.lang.Object)java.lang.Integer.valueOf(iFlags));

    java.util.Vector nRet = (java.util.Vector) this.iSrv.RPC(180000, nRPC);

    // return the result:
    String nS[] = new String[nRet.size()];

    nRet.copyInto(nS);
    return nS;

  } // UsedElem

  public String[] GetTicRecentlyUsed(String iUser, int iMaxNum) throws Exception
  {
  	// A null template name makes MakeRPC leave P3 out.
  	return GetTicRecentlyUsed(iUser, null, iMaxNum);
  } // GetTicRecentlyUsed
  
  /**
   * Parameter order: user as P1, maximum count as P2, template name as P3.
   */
  public String[] GetTicRecentlyUsed(String iUser, String iTmplgName, int iMaxNum) throws Exception
  {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sETicLRU, iUser, Integer.valueOf(iMaxNum), iTmplgName);

    java.util.Vector nRet = (java.util.Vector) this.iSrv.RPC(180000, nRPC);

    // return the result:
    String nS[] = new String[nRet.size()];

    nRet.copyInto(nS);
    return nS;

  } // GetTicRecentlyUsed

  public void MarkTicUsed(String iUser, String iJobURL) throws Exception
  {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sETicUsed, iUser, iJobURL, null);

    java.lang.Object nRet = this.iSrv.RPC(180000, nRPC);

    // Nothing to do here.
  } // MarkTicUsed

  public void AddTicFav(String iUser, java.util.List<java.util.Map<String, Object>> iFav) throws Exception
  {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sEAddTicFav, iUser, iFav, null);

    java.lang.Object nRet = this.iSrv.RPC(180000, nRPC);

  } // AddTicFav

   public void SetTicFav(String iUser, java.util.List<java.util.Map<String, Object>> iFavTics) throws Exception {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sESetTicFav, iUser, iFavTics, null);

    java.lang.Object nRet = this.iSrv.RPC(180000, nRPC);

   } // SetTicFav

  public void RemTicFav(String iUser, java.util.Vector iFav) throws Exception
  {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sERemTicFav, iUser, iFav, null);

    java.lang.Object nRet = this.iSrv.RPC(180000, nRPC);

  } // RemTicFav

  public void RenameFavGroup(String iUser, String iOldGroupName, String iNewGroupName) throws Exception
  {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sERenTicFavGroup, iUser, iOldGroupName, iNewGroupName);

    java.lang.Object nRet = this.iSrv.RPC(180000, nRPC);

  } // RenameFavGroup
  
  public void ReplTicFav(String iUser, String iOld, String iNew) throws Exception
  {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sEReplTicFav, iUser, iOld, iNew);

    java.lang.Object nRet = this.iSrv.RPC(180000, nRPC);

  } // ReplTicFav

  public void SwapTicFav(String iUser, String iFirst, String iSecond) throws Exception
  {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sESwapTicFav, iUser, iFirst, iSecond);

    java.lang.Object nRet = this.iSrv.RPC(180000, nRPC);

  } // SwapTicFav

  public java.util.List<java.util.Map<String, Object>> GetTicFavorites(String iUser, int iMax) throws Exception
  {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sETicFav, iUser, Integer.valueOf(iMax), null);
    // request a zipped transfer of the result
    nRPC.put("PZIPPED", Boolean.TRUE);
    // The PZIPPED key is added after MakeRPC; the table it returns is fresh, so extra keys affect
    // only this call.
    java.util.List<java.util.Map<String, Object>> nRet = (java.util.List<java.util.Map<String, Object>> ) this.iSrv.RPC(180000, nRPC);

    // return result:
    return nRet;

  } // GetTicFavorites

  public int CopyTicFavorites(String iSrcUsr, String iDestUsr) throws Exception
  {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sECopTicFavUsr, iSrcUsr, iDestUsr, null);

    java.lang.Object nRet = this.iSrv.RPC(180000, nRPC);

    // return result:
     return ((java.lang.Integer)nRet).intValue();

  } // CopyTicFavorites

  /**
   * A null or empty prefix throws before any RPC is made.
   */
  public String[] ListMiscSetting(String iPrefix) throws Exception {

    String nRetList[] = null;

    if((iPrefix == null)||(iPrefix.length() <= 0))
      throw new Exception("Prefix must be specified.");

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sMSList, iPrefix, null, null);

    java.lang.Object nRet = this.iSrv.RPC(180000, nRPC);

    // get the retured data
    java.util.Vector nRetVec = (java.util.Vector) nRet;
    nRetList = new String[nRetVec.size()];
    nRetVec.toArray(nRetList);

    // return result:
    return nRetList;

  } // ListMiscSettings

  /**
   * Uses the timeout argument 360000, twice the usual. A non-BG_TDataBlock reply or empty data
   * both yield null.
   */
  public byte[] RetrieveMiscSetting(String iPrefix,String iKey) throws Exception {

    byte nRet[] = null;
    BG_TDataBlock nBDB;

    if((iPrefix == null)||(iPrefix.length() <= 0))
      throw new Exception("Prefix must be specified.");
    
    if((iKey == null)||(iKey.length() <= 0))
      throw new Exception("Key must be specified.");

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sMSRetrieve, iPrefix, iKey, null);

    java.lang.Object nRetData = this.iSrv.RPC(360000, nRPC);

    // get the retured data
    if(nRetData instanceof BG_TDataBlock) {
      nBDB = (BG_TDataBlock) nRetData;
      nRet = nBDB.GetData();
      // If the size is 0 then the operation failed so return null
      if(nRet.length <= 0)
        nRet = null;
    }

    // return result:
    return nRet;

  } // RetrieveMiscSetting

  /**
   * Each empty block becomes a null entry rather than being skipped, so the list keeps the reply's
   * size and order.
   */
  public java.util.ArrayList<byte[]> RetrieveMiscSetting(String iPrefix,java.util.Vector<String> iKeys) throws Exception {

    java.util.ArrayList<byte[]> nRet;
    byte[] nItemArray;

    if((iPrefix == null)||(iPrefix.length() <= 0))
      throw new Exception("Prefix must be specified.");

    if((iKeys == null)||(iKeys.size() <= 0))
      throw new Exception("Keys must be specified.");

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sMSRetrieve, iPrefix, iKeys, null);

    java.lang.Object nRetData = this.iSrv.RPC(180000, nRPC);

    // get the retured data
    java.util.Vector nRetVec = (java.util.Vector) nRetData;
    nRet = new java.util.ArrayList<byte[]>(nRetVec.size()+1);
    for(Iterator nIt = nRetVec.iterator();nIt.hasNext();) {
      nItemArray = ((BG_TDataBlock)nIt.next()).GetData();
      if(nItemArray.length <= 0)
        nItemArray = null;
      nRet.add(nItemArray);
    }

    // return result:
    return nRet;

  } // RetrieveMiscSettings


  /**
   * The setting is wrapped in a BG_TDataBlock and sent as P3.
   */
  public boolean StoreMiscSetting(String iPrefix,String iKey,byte iSetting[]) throws Exception {

    if((iPrefix == null)||(iPrefix.length() <= 0))
      throw new Exception("Prefix must be specified.");
    
    if((iKey == null)||(iKey.length() <= 0))
      throw new Exception("Key must be specified.");

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sMSStore, iPrefix, iKey, new BG_TDataBlock(iSetting));

    java.lang.Object nRet = this.iSrv.RPC(180000, nRPC);

    // return result:
    return ((java.lang.Boolean) nRet).booleanValue();

  } // StoreMiscSetting

  /**
   * Only the prefix is checked. A null key leaves P2 out of the RPC.
   */
  public int RemoveMiscSetting(String iPrefix, String iKey) throws Exception {

    if((iPrefix == null)||(iPrefix.length() <= 0))
      throw new Exception("Prefix must be specified.");

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sMSRemove, iPrefix, iKey, null);

    java.lang.Object nRet = this.iSrv.RPC(180000, nRPC);

    // return result:
    return ((java.lang.Integer) nRet).intValue();

  } // RemoveMiscSetting

  /**
   * Uses the largest timeout argument here, 650000, and makes no argument checks.
   */
  public int TransferMiscSetting(String iSrcPrefix, String iDestPrefix) throws Exception
  {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sMSTransfer, iSrcPrefix, iDestPrefix, null);

    java.lang.Object nRet = this.iSrv.RPC(650000, nRPC);

    // return result:
    return ((java.lang.Integer) nRet).intValue();

  } // TransferMiscSettings


  // Report DB info.
  public java.util.Hashtable<String,Object> reportDBInfo() throws Exception
  {

    // Sends a plain operation string instead of an RPC Hashtable.
    java.lang.Object nRet = this.iSrv.RPC(30000, "ReportDBInfo");

    // return result:
    return(java.util.Hashtable)nRet;

  } // reportDBInfo

  public Object EvaluateScript(String iScope,String iScript) throws Exception {

    // build the parameter:
    java.util.Hashtable nRPC = this.MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sScriptEval, iScope, iScript, null);

    java.lang.Object nRet = this.iSrv.RPC(180000, nRPC);

    // return result:
    return nRet;

  } // EvaluateScript

  /**
   * Builds a new stream per call and touches no shared state, so no lock is needed.
   */
  public Object Bytes2Object(byte[] iBData) throws Exception {

    BG_THumanReadableInputStream nInputStream;
    Object nRObject;

    // try to process the object directly
    nInputStream = new BG_THumanReadableInputStream(new ByteArrayInputStream(iBData));
    nRObject = nInputStream.ReadObject();

    return nRObject;

  } // Bytes2Object

  public byte[] Object2Bytes(Object iObject) throws Exception {

    byte nRet[] = null;


    // try to rebuild the object
    synchronized (sStrLock) {

      // first install the static streams
      InstallStreaming();

      // now process the object and convert it into a string
      sBuf.reset();
      // Runs under sStrLock because sBuf is static, and reset() clears output left from the
      // previous call.
      sBGOut.WriteObject(iObject);

      // now use the stream
      nRet = sBuf.toByteArray();

      // check the maximum size of the stream
      // any data beyond 16KB is expensive keeping it
      if (nRet.length > 16384) {
        // Example: a 20000-byte result discards the streams, so the next call rebuilds them at
        // 4096. A 10000-byte result keeps them.
        sBuf = null;
        sBGOut = null;
      }

    } // synchronized

    // return the result
    return nRet;

  } // Object2Bytes

  // Private methods
  // Built the streams
  private static void InstallStreaming() {

    // check for existing streams
    if (sBuf == null) {

      // set the lock
      synchronized (sStrLock) {

        // check again ...
        if (sBuf == null) {

          // construct new streams
          sBuf = new ByteArrayOutputStream(4096);
          // sBGOut writes into sBuf, so the two are always created as a pair.
          sBGOut = new BG_THumanReadableOutputStream(sBuf);

        } // if

      } // synchronized
    } // if

  } // InstallStreaming

  // Translates a short array into a vector.
  // !!Note: Returns an Vector containing Short() objects, NOT shorts.
  protected static java.util.Vector Arr2ShortVec(short iIDs[])
  {

    // check any IDs
    if (iIDs == null) {

      // return the empty vector
      return new java.util.Vector(1);

    } // if

    // build the vector
    java.util.Vector nVec = new java.util.Vector(iIDs.length + 1);

    // copy IDs to vector
    synchronized (nVec) {

      // run through array
      for (int i = 0; i < iIDs.length; i++) {

        // store for vector
        nVec.addElement((java.lang.Short) iIDs[i]);

      } // for i
    } // synchronized

    // return the vector
    return nVec;

  } // Arr2ShortVec

  // Marshals the given elements into an RPC-Hashtable:
  // The element-type (elemType),
  // the method name, an id, an instance and a user-name
  // are enough for all currently supported methods.
  protected static java.util.Hashtable<String,Object> MakeRPC(String iElemType,
                                                String iOperation,
                                                Object iElemID,
                                                Object iInstance,
                                                Object iUser)
  {

    // build the hashtable
    java.util.Hashtable<String,Object> nRPC = new java.util.Hashtable<String,Object>(5);

    // fill it
    synchronized (nRPC) {

      // store prototypical data:
      nRPC.put(ELM_IIF.sElemTypKey, iElemType);
      // Element type and method are always present, even if null values are passed.
      nRPC.put(ELM_IIF.sMeth, iOperation);

      // Now some extended method building ...
      // Merge all non-null arguments into the RPC method's parameters:
      if (iElemID != null) {
        // Null arguments leave their key absent rather than shifting later ones, so P2 stays P2
        // when P1 is null.
        nRPC.put(ELM_IIF.sP1, iElemID);
      } // if
      if (iInstance != null) {
        nRPC.put(ELM_IIF.sP2, iInstance);
      } // if
      if (iUser != null) {
        nRPC.put(ELM_IIF.sP3, iUser);
      } // if
    } // synchronized

    // A fresh table is built per call, so callers may add keys such as PZIPPED.
    return nRPC;

  } // MakeRPC

  // Marshals the given elements into an RPC-Hashtable:
  // The element-type (elemType),
  // the method name, an id, an instance, a user-name
  // and a fourth parameter.
  protected static java.util.Hashtable MakeRPC(String iElemType,
                                               String iOperation,
                                               Object iElemID,
                                               Object iInstance,
                                               Object iUser,
                                               Object iTaskID)
  {

    // build the hashtable
    java.util.Hashtable nRPC = new java.util.Hashtable(6);

    // fill it
    synchronized (nRPC) {

      // store prototypical data:
      nRPC.put(ELM_IIF.sElemTypKey, iElemType);
      nRPC.put(ELM_IIF.sMeth, iOperation);

      // Now some extended method building ...
      // Merge all non-null arguments into the RPC method's parameters:
      if (iElemID != null) {
        nRPC.put(ELM_IIF.sP1, iElemID);
      } // if
      if (iInstance != null) {
        nRPC.put(ELM_IIF.sP2, iInstance);
      } // if
      if (iUser != null) {
        nRPC.put(ELM_IIF.sP3, iUser);
      } // if
      // P4 exists only in this six-argument form.
      if (iTaskID != null) {
        nRPC.put(ELM_IIF.sP4, iTaskID);
      } // if
    } // synchronized

    return nRPC;

  } // MakeRPC

} // ELM_TProxy
