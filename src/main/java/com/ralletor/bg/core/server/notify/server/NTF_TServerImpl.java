/*
 * Serves RPC requests to the notification server and hands accepted data connections to upload
 * servers. Process reads a method name from key "M" and its arguments from "P1" to "P5" of the
 * request Hashtable. It routes each call to the event handler's worker, the template handler, the
 * XMP handler, a registered file resource manager or a local file operation, and returns the
 * result as an Object. The Set methods and SetVersionInfo must run before the requests that read
 * those fields. ZipT requests share the version fields, the lazily built SWFT helper factory and
 * the XML parser through ZipTickets.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_IDataConnHandler;
import com.ralletor.bg.core.server.bgmware.BGM_IDataConnHandlerFactory;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TSWFTHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TFileResourceMgr;
import com.dorviza.server.export.E_TTicketExporter;
import com.dorviza.server.export.E_TTicketExporterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;

/**
 * RPC Server  wrapper for NTF_TServer
 *
 */
class NTF_TServerImpl
    implements BGM_IHandler, BGM_IDataConnHandlerFactory {

  /**
   * One logger for this class and its inner classes; NTF_TStopper also logs through it.
   */
  private static Logger sLogger = Logger.getLogger("com.ralletor.bg.core.server.notify");

  // --- Private Data

  private NTF_TEventHandler iEventHandler;
  private NTF_TTemplHandler iTemplHandler;
  private NTF_TXMPHandler iXMPHandler;
  private TM_TSWFTHelperFactory iSWFTHelperFac;
  private DocumentBuilder iXmlParser;
  private NTF_TMain iMain;
  /**
   * Master name from SetVersionInfo; ZipTickets passes it to each of its three proxies and to the
   * exporter factory.
   */
  private String iMaster;

  /**
   * Version and build strings, copied into every exporter factory that ZipTickets creates.
   */
  private String iServerVersion;
  private String iBuildDate;
  private String iBuildNumber;

  /**
   * Maps the id sent as P1 of the RSC requests to its resource manager; the "debug resource"
   * request walks this table to report base folders.
   */
  private Hashtable<String, UTL_TFileResourceMgr> iFileResourceMgrMgr = new Hashtable<>(5);

  // --- Package Methods

  void SetEventHandler(NTF_TEventHandler pEH) {
    iEventHandler = pEH;
  }

  void SetTemplHandler(NTF_TTemplHandler pTH) {
    iTemplHandler = pTH;
  }

  void SetXMPHandler(NTF_TXMPHandler pXMPHandler) {
    iXMPHandler = pXMPHandler;
  }

  void SetMain(NTF_TMain pMain) {
    iMain = pMain;
  }

  void registerFileResourceMgr(String pId, UTL_TFileResourceMgr pFRM) {
    // Registering an id that is already present replaces the earlier manager, because
    // Hashtable.put overwrites.
    iFileResourceMgrMgr.put(pId, pFRM);
  }

  void SetVersionInfo(String pMaster, String pServerVersion, String pBuildDate, String pBuildNumber) {
    iMaster = pMaster;

    iServerVersion = pServerVersion;
    iBuildDate = pBuildDate;
    iBuildNumber = pBuildNumber;
  }

  /**
   * Synchronized so that concurrent ZipT requests create only one factory; the host comes from
   * system property bg.server, default localhost, and is read only on first use.
   */
  private synchronized AT_ISWFTPPHelperFactory getSWFTHelperFac() {
    if (iSWFTHelperFac == null) {
      iSWFTHelperFac = new TM_TSWFTHelperFactory(System.getProperty("bg.server", "localhost"));
    }
    return iSWFTHelperFac;
  }

  /**
   * Builds the parser on first use; if building fails, the error is logged, null is returned and
   * the next call tries again, since the field stays null.
   */
  private DocumentBuilder getXMLParser() {
    if (iXmlParser == null) {
      synchronized (this) {
        try {
          // setFeature throws when the parser implementation does not support a feature; that
          // lands in the catch below and leaves no parser.
          DocumentBuilderFactory lDBF = DocumentBuilderFactory.newInstance();
          // do not resolve external entities
          lDBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
          lDBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          iXmlParser = lDBF.newDocumentBuilder();
        }
        catch (Throwable th) {
          sLogger.error("Problem creating XML Parser.", th);
        }
      }
    }
    return iXmlParser;
  }

  /**
   * The connection name is ignored; pMdf alone decides which upload server run() starts.
   */
  public BGM_IDataConnHandler createDataConnHandler(String pName, Object pMdf) {
    return new TDataConnHandler(pMdf);
  }

  // ********************************************************************************
  // ** inner class
  // ********************************************************************************
  private class TDataConnHandler implements BGM_IDataConnHandler {
    /**
     * Compared in run() with the NTF_IIF upload constants; setSocket must be called before run,
     * which hands the socket to the chosen server.
     */
    private Object iMdf;
    private Socket iSocket;

    TDataConnHandler(Object pMdf) {
      iMdf = pMdf;
    }

    public void setSocket(Socket pSocket) {
      iSocket = pSocket;
    }

    /**
     * The upload server runs on the calling thread and gets this wrapper's event handler; a
     * modifier matching neither constant makes run() return at once.
     */
    public void run() {
      if (NTF_IIF.sUploadFiles.equals(iMdf)) {
        NTF_TUploadServer uploadServer = new NTF_TUploadServer(iSocket, Logger.getLogger(NTF_TUploadServer.class));
        uploadServer.SetEventHandler(iEventHandler);
        uploadServer.run();
      }
      else if (NTF_IIF.sUploadFtpFiles.equals(iMdf)) {
        NTF_TUploadFtpServer uploadFtpServer = new NTF_TUploadFtpServer(iSocket, Logger.getLogger((NTF_TUploadFtpServer.class)));
        uploadFtpServer.SetEventHandler(iEventHandler);
        uploadFtpServer.run();
      }
    }
  }

  // ********************************************************************************
  // ** end of inner class
  // ********************************************************************************

  public Object Process(BGM_TServer pSr, Hashtable pData)
      throws Exception {
    // Some names match case-insensitively (equalsIgnoreCase) and others exactly (TestEMail,
    // SendEMail, XMPXPath, XPath, XMPFetch, debug); a missing "M" matches nothing and ends in
    // "unknown method:null".
    try {
      Object OReT = null;

      String lM = (String) pData.get("M");
      if ("stopit".equalsIgnoreCase(lM)) {
        // Unbinding comes first, then Shutdown runs on a daemon thread, so this call returns TRUE
        // without waiting for shutdown and that thread does not keep the JVM alive.
        pSr.UnBind();

        // shut down from a separate daemon thread
        Thread hook = new Thread(new NTF_TStopper(pSr));
        hook.setDaemon(true);
        hook.start();
        
        OReT = Boolean.TRUE;
      }
      else if ("TestEMail".equals(lM)) {
        // check if e-mail works at all ?
        sLogger.info("TestEMail");
        // P1 holds the recipients; a missing subject (P2), body (P3) or sender (P4) falls back to
        // the localized test texts and the sys admin address.
        String lTo = (String) pData.get("P1");
        String lSubject = (String) pData.get("P2");
        if (lSubject == null) {
          lSubject = Loc.translate("ntf.mail.subj.test");
        }
        String lBody = (String) pData.get("P3");
        if (lBody == null) {
          lBody = Loc.translate("ntf.mail.body.test");
        }
        String lFrom = (String) pData.get("P4");
        if (lFrom == null) {
          // simply use the from field of the sys admin
          lFrom = iMain.GetSysAdmin();
        }
        M_TMsg MM = new M_TMsg();
        MM.SetBody(lBody, true);
        MM.SetSubject(lSubject);
        MM.SetTos(lTo);
        MM.SetFrom(lFrom);
        // An optional tree in P5 selects the two-argument SendMail of the worker.
        BG_TTree lTree = (BG_TTree) pData.get("P5");
        if (lTree != null) {
          NTF_TWorker lWrk = iEventHandler.GetWorker();
          lWrk.SendMail(MM, lTree);
        }
        else {
          NTF_TWorker lWrk = iEventHandler.GetWorker();
          lWrk.SendMail(MM);
        }
        OReT = Boolean.TRUE;
      }
      else if ("SendEMail".equals(lM)) {
        // The mail is only queued: an internal SendMail event is forwarded to the event handler,
        // so TRUE means accepted, not delivered; a missing P1 or P2 makes Hashtable.put throw
        // NullPointerException.
        M_TMsg MM = (M_TMsg) pData.get("P1");
        Hashtable CBvE = (Hashtable) pData.get("P2");
        Hashtable StatVE = new Hashtable(4);
        StatVE.put("Type", "Internal");
        StatVE.put("Operation", "SendMail");
        StatVE.put("Msg", MM);
        StatVE.put("CBvE", CBvE);

        ((NTF_TServer)pSr).ForwardToEventHandler(StatVE);
        sLogger.debug("SendEMail request accepted");

        OReT = Boolean.TRUE;
      }
      else if ("PrXML".equalsIgnoreCase(lM)) {
        AT_TTicket lT = (AT_TTicket) pData.get("P1");
        String P2 = (String) pData.get("P2");
        String P3 = (String) pData.get("P3");
        NTF_TWorker lWrk = iEventHandler.GetWorker();
        OReT = lWrk.ProduceXML(lT, P2, P3);
      }
      else if ("VUOW".equalsIgnoreCase(lM)) {
        // Returns at once instead of going through OReT; P1 is a BG_TURL and P2 a Vector.
        return NTF_TLinkServer.VerifyOverwrite((BG_TURL) pData.get("P1"),
            (Vector) pData.get("P2"));
      }
      else if ("Reconfigure".equalsIgnoreCase(lM)) {
        sLogger.info("Reconfigure");
        BG_TTree lTree = (BG_TTree) pData.get("P1");
        BG_TTree lRulesTree = (BG_TTree) pData.get("P2");
        // With a tree in P1, both trees are passed and P2 may be null; without it, the no-argument
        // Reconfigure runs.
        if (lTree != null) {
          iMain.Reconfigure(lTree, lRulesTree);
        }
        else {
          iMain.Reconfigure();
        }
        OReT = Boolean.TRUE;
      }
      else if ("ReconfigAH".equalsIgnoreCase(lM)) {
        sLogger.info("Reconfigure AlertHandlers");
        return iEventHandler.ReconfigAH();
      }
      else if ("XMPXPath".equals(lM)) {
        // compile a simple xpath on a XMP metadata set
        Object o1 = pData.get("P1");
        // P1 is either a URL, with the XPath in P2, or the XPath string itself.
        if (o1 instanceof BG_TURL) {
          BG_TURL lT = (BG_TURL) o1;
          String lXP = (String) pData.get("P2");
          OReT = iXMPHandler.ResolveXPath(lT, lXP);
        }
        else {
          String lXP = (String) o1;
          // A string starting with the filespec marker yields null without calling the XMP
          // handler.
          if (lXP != null && lXP.startsWith("1url=<filespec/>")) {
            // TODO: filespec is neither XML nor XPath
            OReT = null;
          }
          else {
            OReT = iXMPHandler.ResolveXPath(lXP);
          }
        }
      }
      else if ("XPath".equals(lM)) {
        // resolve a simple xpath, result as XML
        Object o1 = pData.get("P1");
        // Same argument forms as XMPXPath, but answered by the XML variants of ResolveXPath.
        if (o1 instanceof BG_TURL) {
          BG_TURL lT = (BG_TURL) o1;
          String lXP = (String) pData.get("P2");
          OReT = iXMPHandler.ResolveXPathXML(lT, lXP);
        }
        else {
          String lXP = (String) o1;
          if (lXP != null && lXP.startsWith("1url=<filespec/>")) {
            // TODO: filespec is neither XML nor XPath
            OReT = null;
          }
          else {
            OReT = iXMPHandler.ResolveXPathXML(lXP);
          }
        }
      }
      else if ("XMPFetch".equals(lM)) {
        BG_TURL lT = (BG_TURL) pData.get("P1");
        OReT = iXMPHandler.FetchXMP(lT);
      }
      else if ("ListTemplates".equalsIgnoreCase(lM)) {
        OReT = iTemplHandler.ListTemplates();
      }
      else if ("FetchTempl".equalsIgnoreCase(lM)) {
        String P1 = (String) pData.get("P1");
        OReT = iTemplHandler.FetchTemplate(P1);
      }
      else if ("AddTempl".equalsIgnoreCase(lM)) {
        String P1 = (String) pData.get("P1");
        String P2 = (String) pData.get("P2");
        // The boolean result of the template handler is boxed as Boolean.TRUE or Boolean.FALSE for
        // the RPC reply.
        OReT = iTemplHandler.AddTemplate(P1, P2) ? Boolean.TRUE : Boolean.FALSE;
      }
      else if ("MdfTempl".equalsIgnoreCase(lM)) {
        String P1 = (String) pData.get("P1");
        String P2 = (String) pData.get("P2");
        OReT = iTemplHandler.ModifyTemplate(P1, P2) ? Boolean.TRUE : Boolean.FALSE;
      }
      else if ("DelTempl".equalsIgnoreCase(lM)) {
        String P1 = (String) pData.get("P1");
        OReT = iTemplHandler.DeleteTemplate(P1) ? Boolean.TRUE : Boolean.FALSE;
      }
      else if ("MakeConnectionWith".equalsIgnoreCase(lM)) {
        // P1 and P2 go to the upload server constructor and into the thread name, e.g. P1 "srv"
        // and P2 4000 give "Upload_srv_4000"; a null P2 throws on intValue.
        String P1 = (String) pData.get("P1");
        Integer P2 = (Integer) pData.get("P2");
        Integer P3 = (Integer) pData.get("P3");

        if (NTF_IIF.sUploadFiles.equals(P3)) {
          // start thread
          NTF_TUploadServer server = new NTF_TUploadServer(P1, P2.intValue(), Logger.getLogger(NTF_TUploadServer.class));
          // Here the event handler comes from the server passed in, not from iEventHandler as in
          // TDataConnHandler.
          server.SetEventHandler(((NTF_TServer) pSr).GetEventHandler());
          new Thread(server, "Upload_" + P1 + "_" + P2).start();
        }
        else if (NTF_IIF.sUploadFtpFiles.equals(P3)) {
          // start thread
          NTF_TUploadFtpServer server = new NTF_TUploadFtpServer(P1, P2.intValue(), Logger.getLogger(NTF_TUploadFtpServer.class));
          server.SetEventHandler(((NTF_TServer) pSr).GetEventHandler());
          new Thread(server, "UploadFtp_" + P1 + "_" + P2).start();
        }
        else {
          // An unknown P3 starts no thread, and the request fails instead of returning TRUE.
          throw new Exception("MakeConn:unknown:" + P3);
        }

        OReT = Boolean.TRUE;
      }
      else if ("ZipT".equalsIgnoreCase(lM)) {
        Object o1 = pData.get("P1");
        Vector lTickets = null;
        AT_TTicket lT = null;
        // Exactly one of lTickets and lT is set, and ZipTickets uses the Vector when it is
        // non-null.
        if (o1 instanceof Vector) {
          lTickets = (Vector) pData.get("P1");
        }
        else if (o1 instanceof AT_TTicket) {
          lT = (AT_TTicket) pData.get("P1");
        }
        else {
          throw new Exception("unknown argument for " + lM);
        }

        Hashtable lRes = ZipTickets(lTickets, lT);
        String lOF = (String) lRes.get("OutputFile");
        // On a normal return ZipTickets has stored OutputFile, so the reply holds both the local
        // path and its BG_TURL form.
        if (lOF != null) {
          lRes.put("OutputURL", BG_TURL.LocalToBG_TURL(lOF));
        }
        OReT = lRes;
      }
      else if ("DF".equalsIgnoreCase(lM)) {
        BG_TURL lTurl = (BG_TURL) pData.get("P1");
        // FALSE when File.delete fails, for example when the local file does not exist.
        OReT = new File(lTurl.LocalName()).delete() ? Boolean.TRUE : Boolean.FALSE;
      }
      else if ("RSCList".equalsIgnoreCase(lM)) {
        String P1 = (String) pData.get("P1");
        // RSCList, RSCSave, RSCLoad and RSCDel use the looked-up manager directly; only RSCExists
        // checks for an unregistered id and names it in its exception.
        UTL_TFileResourceMgr lRM = iFileResourceMgrMgr.get(P1);
        OReT = lRM.List();
      }
      else if ("RSCSave".equalsIgnoreCase(lM)) {
        String P1 = (String) pData.get("P1");
        String P2 = (String) pData.get("P2");
        BG_TDataBlock P3 = (BG_TDataBlock) pData.get("P3");
        UTL_TFileResourceMgr lRM = iFileResourceMgrMgr.get(P1);
        // The manager receives the raw bytes of the data block sent as P3.
        OReT = lRM.Save(P2, P3.GetData()) ? Boolean.TRUE : Boolean.FALSE;
      }
      else if ("RSCLoad".equalsIgnoreCase(lM)) {
        String P1 = (String) pData.get("P1");
        String P2 = (String) pData.get("P2");
        UTL_TFileResourceMgr lRM = iFileResourceMgrMgr.get(P1);
        // The loaded content is wrapped in a BG_TDataBlock for the reply.
        OReT = new BG_TDataBlock(lRM.Load(P2));
      }
      else if ("RSCDel".equalsIgnoreCase(lM)) {
        String P1 = (String) pData.get("P1");
        String P2 = (String) pData.get("P2");
        UTL_TFileResourceMgr lRM = iFileResourceMgrMgr.get(P1);
        OReT = lRM.Delete(P2) ? Boolean.TRUE : Boolean.FALSE;
      }
      else if ("RSCExists".equalsIgnoreCase(lM)) {
        String p1 = (String) pData.get("P1");
        String p2 = (String) pData.get("P2");
        UTL_TFileResourceMgr lRM = iFileResourceMgrMgr.get(p1);
        if (lRM != null) {
          OReT = lRM.Exists(p2) ? Boolean.TRUE : Boolean.FALSE;
        }
        else {
          throw new Exception("No Resource Manager registered for " + p1);
        }
      }
      else if ("IUF".equalsIgnoreCase(lM)) {
        // Creates DATAROOT/Tmp/importTickets if needed and returns it as a BG_TURL.
        OReT = BG_TURL.LocalToBG_TURL(TmpFolder("importTickets").toString());
      }
      else if ("Help".equalsIgnoreCase(lM)) {
        // The usage list names nine requests, not every request handled here.
        OReT = PrintUsage();
      }
      else if ("debug".equals(lM)) {
        String P1 = (String) pData.get("P1");
        // "work" returns the worker's debug info, "resource" maps each registered id to its base
        // folder, and any other P1 gives FALSE.
        if ("work".equals(P1)) {
          OReT = iEventHandler.GetWorker().DebugInfo();
        }
        else if ("resource".equals(P1)) {
          Hashtable ht = new Hashtable(5);
          Enumeration en = iFileResourceMgrMgr.keys();
          while (en.hasMoreElements()) {
            String lId = (String) en.nextElement();
            UTL_TFileResourceMgr lRM = iFileResourceMgrMgr.get(lId);
            ht.put(lId, lRM.getBaseFolder().toString());
          }
          OReT = ht;
        }
        else {
          OReT = Boolean.FALSE;
        }
      }
      else {
        throw new Exception("unknown method:" + lM);
      }

      return OReT;
    }
    catch (Exception ex) {
      // Every exception, including those the branches throw, is passed to BG_EException.ThrowExc,
      // and whatever it returns is thrown.
      throw BG_EException.ThrowExc(ex);
    }
  }

  /**
   * Runs the server shutdown off the request thread for the stopit request.
   */
  private class NTF_TStopper implements Runnable {
    private BGM_TServer iSrv;

    NTF_TStopper(BGM_TServer pSrv) {
      iSrv = pSrv;
    }

    public void run() {
      sLogger.info("started running");
      iSrv.Shutdown();
    }
  }

  // --- Private Methods ----------------------------------------------------

  private static Vector<String> PrintUsage() {
    Vector<String> Ret = new Vector<>(20);
    Ret.addElement("Help");
    Ret.addElement("TestEMail");
    Ret.addElement("ListTemplates");
    Ret.addElement("Reconfigure");
    Ret.addElement("ReconfigAH");
    Ret.addElement("RSCList SIM|DFSMerger");
    Ret.addElement("RSCDel SIM|DFSMerger  <resource>");
    Ret.addElement("RSCLoad SIM|DFSMerger  <resource>");
    Ret.addElement("stopit");

    return Ret;
  }

  private static File TmpFolder(String pSubFolder) {
    // DATAROOT must be set, or new File(null) throws NullPointerException; e.g. DATAROOT=/data and
    // "importTickets" give /data/Tmp/importTickets.
    File lDataRoot = new File(System.getProperty("DATAROOT"));

    File lTmpFolder = new File(lDataRoot, "Tmp");
    if (!lTmpFolder.exists()) {
      lTmpFolder.mkdirs();
    }

    lTmpFolder = new File(lTmpFolder, pSubFolder);
    if (!lTmpFolder.exists()) {
      lTmpFolder.mkdirs();
    }

    return lTmpFolder;
  }

  private Hashtable<String, Object> ZipTickets(Vector<String> pWhat, AT_TTicket pTicket)
      throws Exception {
    // Holds "Report" when the exporter returns one, and "OutputFile" once the export has
    // succeeded.
    Hashtable<String, Object> lRet = new Hashtable<>(10);

    E_TTicketExporterFactory lETEF = new E_TTicketExporterFactory();

    // The factory gets the master and version info first, then in the try block three proxies on
    // the same master, the helper factory, a paffer and the XML parser.
    lETEF.setMaster(iMaster);

    lETEF.setServerVersion(iServerVersion);
    lETEF.setBuildDate(iBuildDate);
    lETEF.setBuildNumber(iBuildNumber);

    // Declared outside the try so that the finally block releases only what was created before a
    // failure.
    AT_TProxy lAT = null;
    CFS_TProxy lCFS = null;
    J_TProxy lJ = null;

    File lOutpFile = null;
    File lZipRoot = null;
    FileOutputStream lOutp = null;

    try {
      lAT = new AT_TProxy(iMaster);
      lETEF.setATProxy(lAT);

      lCFS = new CFS_TProxy(iMaster);
      lETEF.setCFSProxy(lCFS);

      lJ = new J_TProxy(iMaster);
      lETEF.setJProxy(lJ);

      lETEF.setSWFTHelperFactory(getSWFTHelperFac());

      lETEF.setPaffer(new NTF_TPaffer());

      lETEF.setXMLParser(getXMLParser());

      // The output file is the zip target that the caller receives; the temp folder is scratch
      // space for the exporter and is removed below.
      lOutpFile = lETEF.generateTempFile();

      lZipRoot = lETEF.generateTempFolder(true);

      E_TTicketExporter lExp = lETEF.createTicketExporter();

      lExp.setTempFolder(lZipRoot);

      lOutp = new FileOutputStream(lOutpFile);
      sLogger.info("Exporting ticket(s) into " + lOutpFile);

      Hashtable lRep;
      // A non-null ticket Vector takes precedence; otherwise the single ticket is exported into
      // the same stream.
      if (pWhat != null) {
        lRep = lExp.ExportTickets(pWhat, lOutp);
      }
      else {
        lRep = lExp.ExportTicket(pTicket, lOutp);
      }
      if (lRep != null) {
        lRet.put("Report", lRep);
      }
    }
    finally {
      // Each cleanup step swallows its own Throwable, so a failed close or cancel neither stops
      // the later steps nor hides the export's exception.
      if (lOutp != null) {
        try {
          lOutp.close();
        }
        catch (Throwable th) {
          // drop
        }
      }

      if (lAT != null) {
        try {
          lAT.CancelConnection();
        }
        catch (Throwable th) {
          // drop
        }
      }

      if (lCFS != null) {
        try {
          lCFS.CancelConnection();
        }
        catch (Throwable th) {
          // drop
        }
      }

      if (lJ != null) {
        try {
          lJ.CancelConnection();
        }
        catch (Throwable th) {
          // drop
        }
      }

      // The scratch folder is deleted even when the export fails; the output file is kept.
      E_TTicketExporterFactory.DeleteFile(lZipRoot);
      sLogger.info("Exporting ticket(s) done.");
    }

    // Reached only after a successful export; the caller gets the local path and must remove the
    // file itself, for example through a DF request.
    lRet.put("OutputFile", lOutpFile.toString());

    return lRet;
  }
}
