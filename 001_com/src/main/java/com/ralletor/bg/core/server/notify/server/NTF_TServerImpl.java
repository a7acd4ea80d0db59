/*
 * Dispatches requests for a notification server and accepts its raw data connections. Process
 * reads the method name from key "M" of the request table and positional arguments from "P1" to
 * "P5". It hands each call to the event handler's worker, the template handler, the XMP handler, a
 * registered file resource manager or a static helper. The Set methods must be called before
 * requests arrive, because Process dereferences those fields without null checks. ZipT exports
 * tickets through ZipTickets into a uniquely named zip under DATAROOT/Tmp/exportTickets. Data
 * connections get a TDataConnHandler that runs an upload server on the accepted socket.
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
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TSWFTHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TFileResourceMgr;
import com.dorviza.server.export.E_TTicketExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;

class NTF_TServerImpl
  implements BGM_IHandler, BGM_IDataConnHandlerFactory
{
  /**
   * Static so the inner stopper class can log through it as well.
   */
  private static Logger sLogger = Logger.getLogger("com.ralletor.bg.core.server.notify");
  private NTF_TEventHandler iEventHandler;
  private NTF_TMain iMain;
  private NTF_TTemplHandler iTemplHandler;
  private NTF_TXMPHandler iXMPHandler;
  /**
   * Null until the first ticket export, when getSWFTHelperFac creates it.
   */
  private TM_TSWFTHelperFactory iSWFTHelperFac;
  private DocumentBuilder iXmlParser;
  /**
   * Passed to every proxy constructor in ZipTickets and written into the export context under
   * "Master".
   */
  private String iMaster;
  private String iServerVersion;
  private String iBuildDate;
  private String iBuildNumber;
  /**
   * Keyed by resource type, which each RSC method takes from P1; PrintUsage shows SIM and
   * DFSMerger as types.
   */
  private Hashtable<String, UTL_TFileResourceMgr> iFileResourceMgrMgr = new Hashtable(5);

  void SetEventHandler(NTF_TEventHandler eventHandler)
  {
    this.iEventHandler = eventHandler;
  }
  void SetTemplHandler(NTF_TTemplHandler templHandler) { this.iTemplHandler = templHandler; }

  void SetXMPHandler(NTF_TXMPHandler xmpHandler) {
    this.iXMPHandler = xmpHandler;
  }
  void SetMain(NTF_TMain main) {
    this.iMain = main;
  }
  /**
   * Registering a second manager under the same type replaces the first.
   */
  void registerFileResourceMgr(String resourceType, UTL_TFileResourceMgr resourceMgr) {
    this.iFileResourceMgrMgr.put(resourceType, resourceMgr);
  }

  /**
   * Hashtable rejects null values, so ZipT fails with a NullPointerException unless all four
   * values set here are non-null.
   */
  void SetVersionInfo(String master, String serverVersion, String buildDate, String buildNumber) {
    this.iMaster = master;
    this.iServerVersion = serverVersion;
    this.iBuildDate = buildDate;
    this.iBuildNumber = buildNumber;
  }

  /**
   * Synchronized so concurrent exports share one factory; its host comes from the bg.server system
   * property and defaults to localhost.
   */
  private synchronized AT_ISWFTPPHelperFactory getSWFTHelperFac() {
    if (this.iSWFTHelperFac == null) {
      this.iSWFTHelperFac = new TM_TSWFTHelperFactory(System.getProperty("bg.server", "localhost"));
    }
    return this.iSWFTHelperFac;
  }

  /**
   * Builds a new parser on each call. If factory setup throws, the error is only logged and null
   * is returned, so the exporter can receive a null parser.
   */
  private DocumentBuilder getXMLParser() {
    DocumentBuilder parser = null;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // external entities are never resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // Entity references stay as nodes in the DOM instead of being replaced by their text.
      factory.setExpandEntityReferences(false);
      parser = factory.newDocumentBuilder();
    } catch (Throwable e) {
      sLogger.error("Problem creating XML Parser.", e);
    }
    return parser;
  }

  @Override
  public BGM_IDataConnHandler createDataConnHandler(String name, Object mode) {
    return new TDataConnHandler(mode);
  }

  @Override
  public Object Process(BGM_TServer server, Hashtable request) throws Exception
  {
    try
    {
      // Most names are matched ignoring case, but TestEMail, SendEMail, XMPXPath, XPath, XMPFetch
      // and debug must match exactly.
      String method = (String)request.get("M");

      // Unbinding first stops new requests from arriving. Shutdown then runs on a separate daemon
      // thread so this call can still return TRUE to its caller, and that thread does not keep the
      // JVM alive.
      if ("stopit".equalsIgnoreCase(method)) {
        server.UnBind();
        Thread stopperThread = new Thread(new NTF_TStopper(server));
        stopperThread.setDaemon(true);
        stopperThread.start();
        return Boolean.TRUE;
      }
      // Sends synchronously through the worker. P1 holds the recipients; a null subject, body or
      // sender falls back to the localized test texts or the system administrator.
      if ("TestEMail".equals(method)) {
        sLogger.info("TestEMail");

        String to = (String)request.get("P1");
        String subject = (String)request.get("P2");
        if (subject == null) {
          subject = Loc.translate("ntf.mail.subj.test");
        }
        String body = (String)request.get("P3");
        if (body == null) {
          body = Loc.translate("ntf.mail.body.test");
        }
        String from = (String)request.get("P4");
        if (from == null) {
          from = this.iMain.GetSysAdmin();
        }

        M_TMsg msg = new M_TMsg();
        msg.SetBody(body);
        msg.SetSubject(subject);
        msg.SetTos(to);
        msg.SetFrom(from);

        BG_TTree mailConfig = (BG_TTree)request.get("P5");
        // An optional mail configuration tree in P5 is handed to the worker together with the
        // message.
        if (mailConfig != null)
          this.iEventHandler.GetWorker().SendMail(msg, mailConfig);
        else {
          this.iEventHandler.GetWorker().SendMail(msg);
        }
        return Boolean.TRUE;
      }if ("SendEMail".equals(method)) {
        M_TMsg msg = (M_TMsg)request.get("P1");
        Hashtable callbackEvent = (Hashtable)request.get("P2");

        Hashtable event = new Hashtable(4);
        event.put("Type", "Internal");
        event.put("Operation", "SendMail");
        event.put("Msg", msg);
        event.put("CBvE", callbackEvent);

        // The cast fails, and the error is rethrown, if this handler is registered with a server
        // other than NTF_TServer.
        NTF_TServer notifyServer = (NTF_TServer)server;
        notifyServer.ForwardToEventHandler(event);
        sLogger.debug("SendEMail request accepted");
        return Boolean.TRUE;
      }if ("PrXML".equalsIgnoreCase(method)) {
        AT_TTicket ticket = (AT_TTicket)request.get("P1");
        String xmlParam1 = (String)request.get("P2");
        String xmlParam2 = (String)request.get("P3");
        return this.iEventHandler.GetWorker().ProduceXML(ticket, xmlParam1, xmlParam2);
      }if ("VUOW".equalsIgnoreCase(method))
      {
        BG_TURL url = (BG_TURL)request.get("P1");
        Vector list = (Vector)request.get("P2");
        return NTF_TLinkServer.VerifyOverwrite(url, list);
      }if ("Reconfigure".equalsIgnoreCase(method)) {
        sLogger.info("Reconfigure");
        BG_TTree configTree = (BG_TTree)request.get("P1");
        BG_TTree secondTree = (BG_TTree)request.get("P2");
        // The second tree may be null; without a first tree the no-argument form is used.
        if (configTree != null)
          this.iMain.Reconfigure(configTree, secondTree);
        else {
          this.iMain.Reconfigure();
        }
        return Boolean.TRUE;
      }if ("ReconfigAH".equalsIgnoreCase(method)) {
        sLogger.info("Reconfigure AlertHandlers");
        return this.iEventHandler.ReconfigAH();
      }

      if ("XMPXPath".equals(method)) {
        Object source = request.get("P1");
        // P1 is either a BG_TURL, with the XPath taken from P2, or a spec string. A spec starting
        // with the fixed filespec prefix returns null without being resolved.
        if ((source instanceof BG_TURL)) {
          String xpath = (String)request.get("P2");
          return this.iXMPHandler.ResolveXPath((BG_TURL)source, xpath);
        }

        String spec = (String)source;
        if ((spec != null) && (spec.startsWith("1url=<filespec/>")))
        {
          return null;
        }
        return this.iXMPHandler.ResolveXPath(spec);
      }if ("XPath".equals(method)) {
        Object source = request.get("P1");
        if ((source instanceof BG_TURL)) {
          String xpath = (String)request.get("P2");
          return this.iXMPHandler.ResolveXPathXML((BG_TURL)source, xpath);
        }

        String spec = (String)source;
        if ((spec != null) && (spec.startsWith("1url=<filespec/>")))
        {
          return null;
        }
        return this.iXMPHandler.ResolveXPathXML(spec);
      }if ("XMPFetch".equals(method)) {
        BG_TURL url = (BG_TURL)request.get("P1");

        return this.iXMPHandler.FetchXMP(url);
      }if ("ListTemplates".equalsIgnoreCase(method)) {
        return this.iTemplHandler.ListTemplates();
      }
      if ("FetchTempl".equalsIgnoreCase(method)) {
        String templName = (String)request.get("P1");
        return this.iTemplHandler.FetchTemplate(templName);
      }
      if ("AddTempl".equalsIgnoreCase(method)) {
        String templName = (String)request.get("P1");
        String templContent = (String)request.get("P2");

        // The template handler's boolean is returned as a Boolean so it can travel back as an
        // object.
        return this.iTemplHandler.AddTemplate(templName, templContent) ? Boolean.TRUE : Boolean.FALSE;
      }if ("MdfTempl".equalsIgnoreCase(method)) {
        String templName = (String)request.get("P1");
        String templContent = (String)request.get("P2");

        return this.iTemplHandler.ModifyTemplate(templName, templContent) ? Boolean.TRUE : Boolean.FALSE;
      }if ("DelTempl".equalsIgnoreCase(method)) {
        String templName = (String)request.get("P1");

        return this.iTemplHandler.DeleteTemplate(templName) ? Boolean.TRUE : Boolean.FALSE;
      }if ("MakeConnectionWith".equalsIgnoreCase(method)) {
        String host = (String)request.get("P1");
        Integer port = (Integer)request.get("P2");
        Integer mode = (Integer)request.get("P3");
        Thread uploadThread;
        if (NTF_IIF.sUploadFiles.equals(mode))
        {
          NTF_TUploadServer uploadServer = new NTF_TUploadServer(host, port.intValue(), Logger.getLogger(NTF_TUploadServer.class));

          uploadServer.SetEventHandler(((NTF_TServer)server).GetEventHandler());
          // For host "h1" and port 7000 the thread is named "Upload_h1_7000".
          uploadThread = new Thread(uploadServer, "Upload_" + host + "_" + port);

          uploadThread.start();
        } else if (NTF_IIF.sUploadFtpFiles.equals(mode))
        {
          NTF_TUploadFtpServer uploadFtpServer = new NTF_TUploadFtpServer(host, port.intValue(), Logger.getLogger(NTF_TUploadFtpServer.class));

          uploadFtpServer.SetEventHandler(((NTF_TServer)server).GetEventHandler());
          uploadThread = new Thread(uploadFtpServer, "UploadFtp_" + host + "_" + port);

          uploadThread.start();
        } else {
          throw new Exception("MakeConn:unknown:" + mode);
        }
        return Boolean.TRUE;
      }
      // P1 holds either a Vector of tickets or one AT_TTicket, so exactly one of the two arguments
      // passed to ZipTickets is non-null.
      if ("ZipT".equalsIgnoreCase(method)) {
        Object arg = request.get("P1");
        Vector tickets = null;

        AT_TTicket ticket = null;
        if ((arg instanceof Vector)) {
          tickets = (Vector)request.get("P1");
        }
        else if ((arg instanceof AT_TTicket)) {
          ticket = (AT_TTicket)request.get("P1");
        } else {
          throw new Exception("unknown argument" + " for " + method);
        }

        Hashtable result = ZipTickets(tickets, ticket);
        String outputFile = (String)result.get("OutputFile");
        if (outputFile != null)
          result.put("OutputURL", BG_TURL.LocalToBG_TURL(outputFile));
        return result;
      }if ("DF".equalsIgnoreCase(method)) {
        BG_TURL fileUrl = (BG_TURL)request.get("P1");
        File file = new File(fileUrl.LocalName());
        // Returns FALSE when the delete fails, for example when the file does not exist or is a
        // non-empty folder.
        return file.delete() ? Boolean.TRUE : Boolean.FALSE;
      }if ("RSCList".equalsIgnoreCase(method)) {
        String resourceType = (String)request.get("P1");
        // An unregistered type yields a null manager and a NullPointerException, which the catch
        // below rethrows. The same lookup is used by RSCSave, RSCLoad and RSCDel.
        return ((UTL_TFileResourceMgr)this.iFileResourceMgrMgr.get(resourceType)).List();
      }if ("RSCSave".equalsIgnoreCase(method)) {
        String resourceType = (String)request.get("P1");
        String resourceName = (String)request.get("P2");

        BG_TDataBlock block = (BG_TDataBlock)request.get("P3");
        // Saves the raw bytes of the P3 data block under the given name.
        return ((UTL_TFileResourceMgr)this.iFileResourceMgrMgr.get(resourceType)).Save(resourceName, block.GetData()) ? Boolean.TRUE : Boolean.FALSE;
      }if ("RSCLoad".equalsIgnoreCase(method)) {
        String resourceType = (String)request.get("P1");
        String resourceName = (String)request.get("P2");

        UTL_TFileResourceMgr resourceMgr = (UTL_TFileResourceMgr)this.iFileResourceMgrMgr.get(resourceType);

        return new BG_TDataBlock(resourceMgr.Load(resourceName));
      }if ("RSCDel".equalsIgnoreCase(method)) {
        String resourceType = (String)request.get("P1");
        String resourceName = (String)request.get("P2");

        return ((UTL_TFileResourceMgr)this.iFileResourceMgrMgr.get(resourceType)).Delete(resourceName) ? Boolean.TRUE : Boolean.FALSE;
      }if ("RSCExists".equalsIgnoreCase(method)) {
        String resourceType = (String)request.get("P1");
        String resourceName = (String)request.get("P2");

        UTL_TFileResourceMgr resourceMgr = (UTL_TFileResourceMgr)this.iFileResourceMgrMgr.get(resourceType);

        // The only RSC method that reports an unregistered type with its own message.
        if (resourceMgr != null) {
          return resourceMgr.Exists(resourceName) ? Boolean.TRUE : Boolean.FALSE;
        }
        throw new Exception("No Resource Manager registered for " + resourceType);
      }if ("IUF".equalsIgnoreCase(method)) {
        // Returns the URL of DATAROOT/Tmp/importTickets and creates that folder if needed.
        return BG_TURL.LocalToBG_TURL(TmpFolder("importTickets").toString());
      }if ("Help".equalsIgnoreCase(method)) {
        return PrintUsage();
      }if ("debug".equals(method)) {
        String topic = (String)request.get("P1");
        // Topic "work" returns the worker's debug info, and "resource" maps each registered type
        // to its base folder. Any other topic falls through to the FALSE at the end.
        if ("work".equals(topic)) {
          return this.iEventHandler.GetWorker().DebugInfo();
        }
        if ("resource".equals(topic)) {
          Hashtable folders = new Hashtable(5);
          Enumeration keys = this.iFileResourceMgrMgr.keys();
          while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            folders.put(key, ((UTL_TFileResourceMgr)this.iFileResourceMgrMgr.get(key)).getBaseFolder().toString());
          }

          return folders;
        }
      } else {
        throw new Exception("unknown method:" + method);
      }

      // Reached only by a debug request with an unrecognized topic.
      return Boolean.FALSE;
    } catch (Exception e) {
      // Every failure, including the unknown-method exception above, goes through ThrowExc.
      throw BG_EException.ThrowExc(e);
    }
  }

  /**
   * Lists a subset of the methods Process accepts, with the expected arguments for the RSC
   * commands.
   */
  private static Vector<String> PrintUsage() {
    Vector usage = new Vector(20);
    usage.addElement("Help");
    usage.addElement("TestEMail");
    usage.addElement("ListTemplates");
    usage.addElement("Reconfigure");
    usage.addElement("ReconfigAH");
    usage.addElement("RSCList SIM|DFSMerger");
    usage.addElement("RSCDel SIM|DFSMerger  <resource>");
    usage.addElement("RSCLoad SIM|DFSMerger  <resource>");
    usage.addElement("stopit");
    return usage;
  }

  private static File TmpFolder(String name) {
    // The DATAROOT system property must be set; a null path makes the File constructor throw a
    // NullPointerException.
    File dataRoot = new File(System.getProperty("DATAROOT"));

    File tmpRoot = new File(dataRoot, "Tmp");
    // The mkdirs results are ignored, so a folder that could not be created only causes failures
    // later, when it is used.
    if (!tmpRoot.exists()) {
      tmpRoot.mkdirs();
    }
    File folder = new File(tmpRoot, name);
    if (!folder.exists()) {
      folder.mkdirs();
    }
    return folder;
  }

  /**
   * Only builds a name and creates nothing on disk. The name is the prefix, a fourteen-digit
   * yyyyMMddHHmmss timestamp, an underscore, a random UUID and the suffix; the UUID keeps calls
   * within the same second apart.
   */
  private static File TmpFile(String folderName, String prefix, String suffix) {
    File folder = TmpFolder(folderName);
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    File file = new File(folder, prefix + dateFormat.format(new Date()) + "_" + UUID.randomUUID() + suffix);

    return file;
  }

  // deletes a file or a folder with all its contents, ignoring any failure
  private static void DeleteFile(File file) {
    try {
      // A first delete succeeds for files and empty folders. If it fails, the children are deleted
      // and the delete is retried; a file whose delete fails has no children list, so nothing more
      // is tried.
      if (!file.delete()) {
        File[] files = file.listFiles();
        if (files != null) {
          for (int i = 0; i < files.length; i++) {
            DeleteFile(files[i]);
          }
          file.delete();
        }
      }
    } catch (Throwable e) {
    }
  }

  /**
   * When tickets is non-null it takes precedence and ticket is ignored.
   */
  private Hashtable ZipTickets(Vector<String> tickets, AT_TTicket ticket)
    throws Exception
  {
    Hashtable result = new Hashtable(10);

    AT_TProxy ticketProxy = null;
    CFS_TProxy cfsProxy = null;
    J_TProxy jobProxy = null;

    File tempFolder = null;
    FileOutputStream outputStream = null;
    File outputFile;
    try
    {
      // The zip and the scratch folder share the exportTickets folder; the zip is kept and its
      // path returned, while the scratch folder is removed in finally.
      File zipFile = TmpFile("exportTickets", "ziptickets_", ".zip");

      sLogger.info("Exporting ticket(s) into " + zipFile);

      tempFolder = TmpFile("exportTickets", "temp_", "");
      BG_TURL tempFolderUrl = BG_TURL.LocalToBG_TURL(tempFolder.toString());

      // Templates are read from <product tree>/dat/setup/templ, with the root taken from the
      // environment variable named by ProductTreeName.
      File datFolder = new File(System.getenv(BG_TUtils.ProductTreeName()), "dat");

      File setupFolder = new File(datFolder, "setup");

      Hashtable context = new Hashtable(5);
      context.put("Master", this.iMaster);
      context.put("Version", this.iServerVersion);
      context.put("Build-Number", this.iBuildNumber);
      context.put("Build-Date", this.iBuildDate);

      // Each proxy connects to the master and is cancelled in finally whether or not the export
      // succeeds.
      ticketProxy = new AT_TProxy(this.iMaster);
      cfsProxy = new CFS_TProxy(this.iMaster);
      jobProxy = new J_TProxy(this.iMaster);
      E_TTicketExporter exporter = new E_TTicketExporter();

      exporter.setTicketProxy(ticketProxy);
      exporter.setCFSProxy(cfsProxy);
      exporter.setJobProxy(jobProxy);
      exporter.setAEContext(context);
      exporter.setAETempl(new File(setupFolder, "templ"));
      exporter.setSWFTHelperFactory(getSWFTHelperFac());

      exporter.setPaffer(new NTF_TPaffer());
      exporter.setXMLParser(getXMLParser());
      exporter.setTempFolder(tempFolderUrl);

      // The output stream is opened only after the exporter is fully configured, so an error
      // during setup leaves no zip file behind.
      outputStream = new FileOutputStream(zipFile);
      Hashtable report;
      if (tickets != null)
        report = exporter.ExportTickets(tickets, outputStream);
      else {
        report = exporter.ExportTicket(ticket, outputStream);
      }
      // The exporter may return no report, in which case the result holds only the output path.
      if (report != null) {
        result.put("Report", report);
      }
      outputFile = zipFile;
    } finally {
      // Each cleanup step has its own try, so one failure cannot skip the rest. An export
      // exception still propagates, and a zip file that is already open is not removed.
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (Throwable e) {
        }
      }
      if (ticketProxy != null) {
        try {
          ticketProxy.CancelConnection();
        } catch (Throwable e) {
        }
      }
      if (cfsProxy != null) {
        try {
          cfsProxy.CancelConnection();
        } catch (Throwable e) {
        }
      }
      if (jobProxy != null) {
        try {
          jobProxy.CancelConnection();
        } catch (Throwable e) {
        }
      }
      if (tempFolder != null) {
        DeleteFile(tempFolder);
      }
      sLogger.info("Exporting ticket(s) done.");
    }

    // Reached only after the try block completes, so outputFile is always assigned here.
    result.put("OutputFile", outputFile.toString());
    return result;
  }

  /**
   * setSocket must be called before run, which serves the socket on the calling thread, unlike
   * MakeConnectionWith, which starts its own thread. The mode value comes from
   * createDataConnHandler.
   */
  private class TDataConnHandler
    implements BGM_IDataConnHandler
  {
    private Object iMdf;
    private Socket iSocket;

    TDataConnHandler(Object mdf)
    {
      this.iMdf = mdf;
    }

    @Override
    public void setSocket(Socket socket) {
      this.iSocket = socket;
    }
    @Override
    public void run() {
      // Uses the enclosing instance's event handler, not the one held by the server. A mode
      // matching neither constant makes run return without touching the socket.
      if (NTF_IIF.sUploadFiles.equals(this.iMdf)) {
        NTF_TUploadServer uploadServer = new NTF_TUploadServer(this.iSocket, Logger.getLogger(NTF_TUploadServer.class));

        uploadServer.SetEventHandler(NTF_TServerImpl.this.iEventHandler);
        uploadServer.run();
      } else if (NTF_IIF.sUploadFtpFiles.equals(this.iMdf)) {
        NTF_TUploadFtpServer uploadFtpServer = new NTF_TUploadFtpServer(this.iSocket, Logger.getLogger(NTF_TUploadFtpServer.class));

        uploadFtpServer.SetEventHandler(NTF_TServerImpl.this.iEventHandler);
        uploadFtpServer.run();
      }
    }
  }

  /**
   * Lets shutdown run after Process has returned its reply to the stopit caller.
   */
  private class NTF_TStopper
    implements Runnable
  {
    private BGM_TServer iSrv;

    NTF_TStopper(BGM_TServer srv)
    {
      this.iSrv = srv;
    }
    @Override
    public void run() {
      NTF_TServerImpl.sLogger.info("started running");
      this.iSrv.Shutdown();
    }
  }
}
