/*
 * Runs one worker thread that turns task-manager events into notifications: e-mails, text files
 * rendered from templates, or XML files that collect EVENT records under one NOTIFICATIONS root.
 * Submit is called from other threads; it flushes cached CFS rules when a CFS SetAt event arrives
 * and queues every other event, which run takes off the queue and dispatches by its "Operation"
 * value. DoAndWaitFor lets a caller block until the worker has served a synchronous request. For
 * each event a rule list is built from the ticket and from cached default, task and device rules,
 * filtered by operation, execution state and duplicates, and passed to ProcessRules, which picks
 * the channel by each rule's "Method". Remote proxies are created on first use and kept, and the
 * inner gateway classes give templates lazy access to job parameters, smart names, product part
 * parameters and task messages.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.mail.M_ESendFailedException;
import com.ralletor.bg.core.server.gen.mail.M_IMailSender;
import com.ralletor.bg.core.server.gen.mail.M_TBytesDataSource;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.gen.xml.XML_TDateParser;
import com.ralletor.bg.core.server.gen.xml.XML_TGenericTicket;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.session.ProductSmartNameHelper;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import belronix.TaskReporter;
import belronix.TicketLauncher;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.ParseErrorException;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * run is the only consumer of iQueue, so rule processing, file writing and mail sending happen one
 * event at a time on that thread. Submit clears the rule caches on the caller's thread, and the
 * worker fills them again; both caches are Hashtables, whose single calls are synchronized.
 */
public final class NTF_TWorker implements Runnable {

  private static Logger sLogger = Logger.getLogger(NTF_TWorker.class);

  /**
   * Values compared with the event's "Operation" key in HandleOperation and with pOpType in
   * NotifyByFileXML. sOpFinished and sOpFinishedEarly are also the "Operation" values that rules
   * are filtered on, so a rule for "Executed" fires only on EndedForNotifyEarly events.
   */
  static final String sOpFinished = "Finished";
  static final String sOpFinishedEarly = "Executed";
  static final String sOpEndedForNotify = "EndedForNotify";
  static final String sOpEndedForNotifyEarly = "EndedForNotifyEarly";
  static final String sOpSetStage = "SetStage";
  static final String sOpSendMail = "SendMail";

  //
  // ACTIONS
  //
  private static final String sAttention = "taskmanager.Attention";
  //
  // METHODS
  //
  private static final String sByEMail = "E-Mail";
  /**
   * Together with sByEMail these are the "Method" values that ProcessRules dispatches on; a rule
   * whose Method matches none of them is passed over without any message.
   */
  private static final String sByLMMsg = "LM Message";
  private static final String sByFile = "File";

  /**
   * Charset name used for the writers of both text and XML notification files; Java accepts it as
   * an alias of UTF-8.
   */
  private static final String sEncoding = "UTF8";
  private static final String sXMLEncoding = sEncoding;
  /**
   * Marker that must be the first element of a vector-shaped XML message for CreateXMLMessagesElem
   * to treat it as [marker, parent name, element names, values].
   */
  private static final String sXMLMsg = "XMLMsg";
  /**
   * Serves as the command name of a TASyncReq and as the rule "Format" value; NotifyByFile treats
   * any Format other than "Text" as XML.
   */
  private static final String sAC_XML = "XML";

  /**
   * Namespace URI bound to the "eg" prefix on the root of every newly created XML notification
   * file; it comes from the system property xml.eg.ns when that is set.
   */
  private static String sEGNameSpace;

  /**
   * Level for the PARAMETERS element of XML notifications: 0 leaves it out, 1 adds it only when
   * the ticket has an "AsXML" parameter, and 2 or more falls back to listing every ticket
   * parameter when there is none. ServerPropChanged can change it at run time.
   */
  private static int sXMLInclParams;
  /**
   * When above 0, XML notifications get a MESSAGES element with the task's text messages;
   * ServerPropChanged can change it at run time.
   */
  private static int sXMLInclMsgs;
  /**
   * Defaults to 1, which adds the TASKOVERVIEW workflow report to the XML of the task named "swft"
   * that closes its workflow.
   */
  private static int sXMLInclWFReport;
  /**
   * When above 0, the "TES" value in the ticket's TaskInfo replaces the event's ExecState for rule
   * filtering and the job icon decision.
   */
  private static int sTaskExecStatePolicy;
  /**
   * With the default 1, device rules apply only to tasks listed as invisible in CFS; with any
   * other value they apply to every task that has a device name.
   */
  private static int sDeviceNotifPolicy;
  /**
   * Cap on generic mail-failure alerts. The count is incremented before it is compared with this
   * value, so a cap of 3 lets the first and second failures raise an alert and suppresses the
   * third and later ones.
   */
  private static int sMaxMailFailAlerts;
  /**
   * With the default 0, the default CFS rules are not applied to tasks named "swft"; any other
   * value applies them.
   */
  private static int sAllTasksSwftPolicy = 0;
  /**
   * Static and private, and only ever incremented in this class, so the alert cap counts failures
   * for the lifetime of the class across all worker instances.
   */
  private static int sCountMailFailAlerts = 0;

  /**
   * Task names whose XML notification always gets full parameters, as if sXMLInclParams were 2.
   */
  private static ArrayList sTasksInclParams = new ArrayList(10);

  static {
    // These settings are read once from system properties when the class loads; only the two
    // server properties handled in ServerPropChanged change afterwards.
    sXMLInclParams = Integer.getInteger("ntf.xml.params", 0).intValue();
    sXMLInclMsgs = Integer.getInteger("ntf.xml.msgs", 0).intValue();
    sXMLInclWFReport = Integer.getInteger("ntf.xml.wfrep", 1).intValue();
    //
    sTasksInclParams.add("MilestoneTask");
    sEGNameSpace = System.getProperty("xml.eg.ns",
        "http://schemas.example/ns1_0");
    sMaxMailFailAlerts = Integer.getInteger("ntf.mailfail.max",
        Integer.MAX_VALUE).intValue();
    sTaskExecStatePolicy = Integer.getInteger("ntf.task.realexecstate", 1)
        .intValue();
    sDeviceNotifPolicy = Integer.getInteger("ntf.dev.policy", 1).intValue();
    sAllTasksSwftPolicy = Integer.getInteger("ntf.alltasks.includeswft", 0)
        .intValue();
  }

  //
  // DEFAULT TEMPLATES
  //
  private static final String sDefMailTemplate = "default_mail.tmpl";
  /**
   * Template names used when a mail or text-file rule has no "Template" entry.
   */
  private static final String sDefTextTemplate = "default_text.tmpl";

  //
  // CFS RULES
  //
  private static final String sRulesDefault = "Resources/Notification/DefaultRules";
  /**
   * CFS keys are built as prefix + name + postfix, for example "Tasks/Instances/Scan/Notification"
   * for the task Scan; Submit takes the same keys apart to find the cache entry to drop.
   */
  private static final String sRulesDevicePrefix = "Devices/Instances/";
  private static final String sRulesTaskPrefix = "Tasks/Instances/";
  private static final String sNotifPostfix = "/Notification";
  //
  // PROPERTIES
  //
  private static final String sServerProperty1 = "Servers/JNotify/Properties/ntf.xml.msgs";
  /**
   * Full CFS keys of the two server properties whose SetAt events update sXMLInclMsgs and
   * sXMLInclParams.
   */
  private static final String sServerProperty2 = "Servers/JNotify/Properties/ntf.xml.params";

  //
  // FILE NAME GENERATION
  //
  private static SimpleDateFormat sDateFormatter = new SimpleDateFormat(
      "yyyyMMddHHmmss");

  //
  // instance data
  //
  private NTF_IContentGenerator iContentGenerator;
  /**
   * When null, StopWorking and ProcessJMFForward skip forwarding.
   */
  private NTF_TJMFForwarder iJMFForwarder;
  /**
   * Sets the job icon after an early-ended task finishes with OK or Warning; it gets the job proxy
   * at construction, which is null if proxy setup failed there.
   */
  private NTF_TJobIconSetter iJobIconSetter;
  /**
   * Must be set through setMailFactory before any mail is sent or DebugInfo is called, because
   * both use it without a null check.
   */
  private NTF_TMailSenderFactory iMailSenderFactory;
  /**
   * Each proxy below is created by its Install method on first need, pointed at the host in the
   * system property bg.server (default localhost), and reused afterwards.
   */
  private TM_TProxy iTMProxy;
  private CFS_TProxy iCFSProxy;
  private Log_TProxy iLogProxy;
  private J_TProxy iJProxy;
  private P_TProxy iPProxy;
  private TicketLauncher iTicketLauncher;
  private TaskReporter iTaskReporter;
  /**
   * Hand-off point between threads: Submit and DoAndWaitFor add entries from other threads and run
   * takes them off in order.
   */
  private SimpleQueue iQueue;
  /**
   * Needed for mail-failure alerts and for the callback event of HandleSendMail; it is also where
   * the CFS filter is registered.
   */
  private NTF_TEventHandler iEH;

  //
  // rule caches, flushed on CFS changes (see Submit)
  //
  private ArrayList iCacheRulesDefault = null;
  /**
   * Both map a task or device name to its list of rule Hashtables. Failed lookups cache an empty
   * list too, so CFS is not asked again until Submit drops that entry.
   */
  private Hashtable iCacheRulesDevice = new Hashtable(10);
  private Hashtable iCacheRulesTask = new Hashtable(50);

  /**
   * Per-instance formatter used only by FillTemplateContext, which runs on the worker thread;
   * SimpleDateFormat keeps mutable state, so it must not be shared between threads.
   */
  private SimpleDateFormat iDateFmt = new SimpleDateFormat("yyyyMMddHHmmss.SS");

  /**
   * Filled once at the start of run by CalcInvisibleTasks and read by CalcRulesForNotif for the
   * device rule policy.
   */
  private ArrayList iInvisibleTasks = new ArrayList(40);

  //
  // package private Methods
  //
  NTF_TWorker(CFS_TProxy pCFP) {
    iQueue = new SimpleQueue();
    // All three installs share one try, so if the CFS proxy throws, the job and product proxies
    // are not created here. iCFSProxy and iJProxy are installed again on demand later, but iPProxy
    // is only ever created here.
    try {
      InstallCFSProxy(pCFP);
      // in some cases, we will need other proxy's:
      InstallJProxy();
      InstallPProxy();
    } catch (Throwable t) {
    }
    iJobIconSetter = new NTF_TJobIconSetter(iCFSProxy);
    iJobIconSetter.SetJobProxy(iJProxy);
    NTF_TMain main = NTF_TMain.GetInstance();
    // The content generator is built from the main instance's template properties and registered
    // as its property listener; the cast requires the generator to implement
    // PropertyChangeListener.
    iContentGenerator = new NTF_TVelocityHandler(main.VelocityProperties());
    main.addPropertyChangeListener((PropertyChangeListener) iContentGenerator);

  }

  /**
   * Reports the queue length and the mail factory's own debug data.
   */
  Hashtable DebugInfo() {
    Hashtable aRet = new Hashtable(4);
    aRet.put("Queue-length", iQueue.NbrOfEntries());
    aRet.put("Mail-Factory", iMailSenderFactory.GetDebugInfo());
    return aRet;
  }

  void setMailFactory(NTF_TMailSenderFactory pMSF) {
    iMailSenderFactory = pMSF;
  }

  NTF_IContentGenerator GetContentGenerator() {
    return iContentGenerator;
  }

  J_TProxy getJobProxy() {
    return iJProxy;
  }

  /**
   * Registers a filter for CFS SetAt events so that rule changes reach Submit. If registration
   * throws, the error is dropped and cached rules then stay as they are until the next restart of
   * the worker.
   */
  void SetEventHandler(NTF_TEventHandler pEH) {
    iEH = pEH;
    try {
      // We start listening to the CFS, for when users change (or add)
      // rules.
      // Then, we flush the correct cached rule.
      Hashtable aFilter = new Hashtable(4);
      aFilter.put("Type", "CFS");
      aFilter.put("Action", "SetAt");
      iEH.AddFilter(aFilter);
    } catch (Throwable t) {
    }
  }

  /**
   * Must return quickly because it runs on the event dispatch thread; CFS SetAt events are
   * consumed here and never queued, even when their key matches none of the branches below.
   */
  void Submit(Hashtable pHTEve) {
    //
    // NOTE:
    // This is called from the CMN event dispatch thread via the NTF event
    // handler, or from our (server main) thread when starting up.
    // So we just queue our event at the end of our worker thread queue
    // and immediately return.
    //

    //
    // We also use this hook to flush CFS caches.
    String sKey = null;
    // Locks the event while reading Type, Action and Key so the three reads see one consistent
    // state if another thread changes the same Hashtable.
    synchronized (pHTEve) { // avoid concurrent modifications
      if ("CFS".equals(pHTEve.get("Type"))
          && "SetAt".equals(pHTEve.get("Action"))) {
        sKey = (String) pHTEve.get("Key");
      }
    }
    if (sKey != null) { // it is an interesting event for us
      // Only one cache entry is dropped per event, so the next event for that task or device
      // reloads just that list from CFS.
      if (sRulesDefault.equals(sKey)) {
        iCacheRulesDefault = null;
      } else if (sKey.startsWith(sRulesTaskPrefix)
          && sKey.endsWith(sNotifPostfix)) {
        // Strips prefix and postfix: "Tasks/Instances/Scan/Notification" has length 33, the prefix
        // 16 and the postfix 13, so substring(16, 20) gives "Scan".
        String lTaskName = sKey.substring(sRulesTaskPrefix.length(), sKey
            .length()
            - sNotifPostfix.length());
        iCacheRulesTask.remove(lTaskName);
      } else if (sKey.startsWith(sRulesDevicePrefix)
          && sKey.endsWith(sNotifPostfix)) {
        String lDeviceName = sKey.substring(sRulesDevicePrefix.length(), sKey
            .length()
            - sNotifPostfix.length());
        // Device keys work the same way, e.g. "Devices/Instances/Press1/Notification" drops the
        // cached rules of "Press1".
        iCacheRulesDevice.remove(lDeviceName);
      } else if (sKey.equals(sServerProperty1)
          || sKey.equals(sServerProperty2)) {
        // The property is read from CFS and applied on the calling thread, not on the worker.
        ServerPropChanged(sKey);
      }
    } else {
      // Every non-CFS event is queued in arrival order; run handles them one by one.
      iQueue.AddQueueEntry(new SimpleQueueEntry(pHTEve));
    }
  }

  //
  // Use for synchronous requests from other threads that need the
  // special treatment of the notifier. Avoid at all cost.
  //
  Object DoAndWaitFor(TASyncReq pSR) {
    iQueue.AddQueueEntry(pSR, true);
    synchronized (pSR) {
      // Waits in three-second slices and re-checks isDone, so a missed notifyAll delays the caller
      // by at most three seconds; interruptions are ignored, and the caller stays here until the
      // worker has called setDone.
      while (!pSR.isDone()) {
        try {
          pSR.wait(3000); // three seconds
        } catch (Throwable t) {
        }
      }
    }
    return pSR.getResult();
  }

  /**
   * A queue entry whose task description is the command name; run recognises it by type and passes
   * it to HandleASyncReq instead of HandleOperation.
   */
  private static class TASyncReq extends SimpleQueueEntry {
    private String iCmd;
    private Object[] iArgs;
    private Object iResult;
    private boolean iDone = false;

    TASyncReq(String pCmd, Object pA1, Object pA2, Object pA3) {
      super(pCmd);
      // Always three argument slots; for the XML command they hold the ticket, the file name and
      // the format.
      iArgs = new Object[3];
      iArgs[0] = pA1;
      iArgs[1] = pA2;
      iArgs[2] = pA3;
    }

    Object getResult() {
      return iResult;
    }

    /**
     * Written by the worker before setDone; because setDone and isDone share the request's
     * monitor, the waiting thread sees the result once isDone returns true.
     */
    void setResult(Object pResult) {
      iResult = pResult;
    }

    /**
     * Synchronized on the same object DoAndWaitFor waits on, so the flag is read under the lock
     * that setDone uses.
     */
    synchronized boolean isDone() {
      return iDone;
    }

    synchronized void setDone() {
      iDone = true;
      notifyAll();
    }
  }

  /**
   * Blocks the calling thread until the worker has written the XML file; it returns null when the
   * file could not be produced, because HandleASyncReq logs the failure and leaves the result
   * unset.
   */
  BG_TURL ProduceXML(AT_TTicket pTO, String pFilename, String pFormat) {
    TASyncReq lReq = new TASyncReq(sAC_XML, pTO, pFilename, pFormat);
    return (BG_TURL) DoAndWaitFor(lReq);
  }

  //
  //
  private BG_TURL DoProduceXML(AT_TTicket pTO, String pFilename, String pFormat)
      throws Exception {
    // Builds a one-rule list (Method File, Format XML, File pFilename/pFormat) and runs it through
    // ProcessRules as an "EndedForNotify" operation, so NotifyByFileXML writes a TASK element; the
    // task info passed is null.
    BG_TURL aRet = null;
    Hashtable aRule = new Hashtable(2);
    ArrayList aRules = new ArrayList(2);
    aRules.add(aRule);
    aRule.put("Method", sByFile);
    aRule.put("Format", sAC_XML);
    aRule.put("File", pFilename + "/" + pFormat);
    File aFile = (File) ProcessRules(aRules, pTO, null, pTO.TaskID(), "EndedForNotify");
    // ProcessRules returns the File of the last file rule that succeeded, so a failed rule leaves
    // aFile null and the method returns null.
    if (aFile != null) {
      aRet = BG_TURL.LocalToBG_TURL(aFile.getCanonicalPath());
    }
    return aRet;
  }

  //
  //
  private void ServerPropChanged(String pKey) {
    // Reads the changed value back from CFS rather than from the event. A value that is not an
    // integer raises NumberFormatException, which is logged and leaves the old setting in place.
    try {
      InstallCFSProxy(null);
      String lValue = (String) iCFSProxy.Get(pKey);
      int lVal = Integer.parseInt(lValue);
      if (pKey.equals(sServerProperty1)) {
        // The settings are static, so the change applies to every worker instance.
        sXMLInclMsgs = lVal;
      } else if (pKey.equals(sServerProperty2)) {
        sXMLInclParams = lVal;
      }
      sLogger.info("JNotify:changed " + pKey + " to: " + lVal);
    } catch (Throwable t) {
      sLogger.error("Problem handling property change " + pKey, t);
    }
  }

  //
  //
  //
  void StopWorking() {
    // Stopping the queue makes GetHeadEntry in run throw SimpleQueueNotActiveException, which ends
    // the loop; the JMF forwarder is stopped as well when one exists.
    sLogger.info("StopWorking");
    iQueue.StopWorking();
    if (iJMFForwarder != null) {
      iJMFForwarder.Stop();
    }
  }

  //
  // Thread methods
  //
  public void run() {
    // The queue is started here on the worker thread, and the invisible-task list is computed
    // once, before any event is handled; later CFS changes to task visibility do not refresh it.
    boolean lRun = true;
    iQueue.StartWorking();
    CalcInvisibleTasks();
    while (lRun && iQueue.IsActive()) {
      try {
        SimpleQueueEntry aEntry = null;
        aEntry = iQueue.GetHeadEntry(); // may throw SimpleQueueNotActiveException
        // A null entry is skipped and the loop simply asks again while the queue is active.
        if (aEntry != null) {
          if (aEntry instanceof TASyncReq) {
            HandleASyncReq((TASyncReq) aEntry);
          } else {
            HandleOperation((Hashtable) aEntry.GetTaskDescription());
          }
        }
      } catch (SimpleQueueNotActiveException e) {
        sLogger.info("Worker Queue stopped");
        lRun = false;
      } catch (Throwable t) {
        // Any other failure of one event is logged and the loop continues, so a bad event does not
        // stop the worker.
        sLogger.error("", t);
      }
    }
  }

  //
  //
  //
  private void CalcInvisibleTasks() {
    // A task counts as invisible only when its "Visible" child holds Boolean false; a missing
    // value leaves it visible. The list is cleared first, so an error part way through leaves only
    // the tasks found so far.
    try {
      iInvisibleTasks.clear();
      InstallCFSProxy(null);
      BG_TTree aTree = (BG_TTree) iCFSProxy.Get("Tasks/Instances/");
      String[] lTaskNames = aTree.GetChildrenList();
      for (int i = 0; i < lTaskNames.length; i++) {
        BG_TTree aVisibleChild = aTree.GetChild(lTaskNames[i]);
        Boolean aVisible = (Boolean) aVisibleChild.GetDataOfChild("Visible",
            47);
        if (aVisible != null && !aVisible.booleanValue()) {
          iInvisibleTasks.add(lTaskNames[i]);
        }
      }
    } catch (Throwable t) {
      sLogger.error("", t);
    }
  }

  //
  //
  //
  private void InstallCFSProxy(CFS_TProxy pP) throws Exception {
    // Only the first non-null proxy is kept; a later call with another argument does not replace
    // it.
    if (iCFSProxy == null) {
      iCFSProxy = (pP != null) ? pP
          : new CFS_TProxy(System.getProperty("bg.server", "localhost"));
    }
  }

  private void InstallTMProxy() throws Exception {
    if (iTMProxy == null) {
      iTMProxy = new TM_TProxy(System.getProperty("bg.server", "localhost"));
    }
  }

  private void InstallLogProxy() throws Exception {
    if (iLogProxy == null) {
      iLogProxy = new Log_TProxy(System.getProperty("bg.server", "localhost"));
    }
  }

  private void InstallJProxy() throws Exception {
    if (iJProxy == null) {
      iJProxy = new J_TProxy(System.getProperty("bg.server", "localhost"));
    }
  }

  private void InstallPProxy() throws Exception {
    if (iPProxy == null) {
      iPProxy = new P_TProxy(System.getProperty("bg.server", "localhost"));
    }
  }

  private void InstallTicketLauncher() throws Exception {
    if (iTicketLauncher == null) {
      iTicketLauncher = new TicketLauncher(System.getProperty("bg.server",
          "localhost"));
    }
  }

  private void InstallTaskReporter() throws Exception {
    if (iTaskReporter == null) {
      iTaskReporter = new TaskReporter(System.getProperty("bg.server",
          "localhost"));
    }
  }

  //
  //
  //
  private void HandleOperation(Hashtable pHT) throws Exception {
    // Unknown or missing operations are ignored without a log entry.
    String aOp = (String) pHT.get("Operation");
    if (sOpSetStage.equals(aOp)) {
      HandleSetStage(pHT);
    } else if (sOpFinished.equals(aOp)) {
      HandleFinished(pHT);
    } else if (sOpEndedForNotify.equals(aOp)) {
      HandleEndedForNotify(pHT);
    } else if (sOpEndedForNotifyEarly.equals(aOp)) {
      HandleEndedForNotifyEarly(pHT);
    } else if (sOpSendMail.equals(aOp)) {
      HandleSendMail(pHT);
    }
  }

  //
  //
  //
  private void HandleASyncReq(TASyncReq pReq) throws Exception {
    // The catch covers every Throwable so that setDone below is always reached; otherwise
    // DoAndWaitFor would keep waiting. An unknown command completes with a null result.
    String aAction = (String) pReq.GetTaskDescription();
    try {
      if (sAC_XML.equals(aAction)) {
        pReq.setResult(DoProduceXML((AT_TTicket) pReq.iArgs[0],
            (String) pReq.iArgs[1], (String) pReq.iArgs[2]));
      }
    } catch (Throwable t) {
      sLogger.error("Problem handling TASyncReq.", t);
    }
    pReq.setDone();
  }

  //
  //
  //
  private void HandleSendMail(Hashtable pHT) throws Exception {
    // The event carries the message under "Msg" and, optionally, a callback event under "CBvE". On
    // failure the mail is saved as a zip, the callback event is sent with an explanation, and the
    // original exception is rethrown so run logs it too.
    sLogger.debug("HandleSendMail started.");
    M_TMsg lMsg = (M_TMsg) pHT.get("Msg");
    Hashtable lCBvE = (Hashtable) pHT.get("CBvE");
    try {
      SendMail(lMsg);
    } catch (Exception ex) {
      File aFile = null;
      try {
        File dir = null;
        // The fallback directory depends on the platform: /tmp/Mails-AE on macOS and
        // C:\temp\Mails-AE elsewhere, created on demand.
        if (BG_TUtils.RunningOnMacX()) {
          dir = new File("/tmp/Mails-AE");
        } else {
          dir = new File("C:\\temp\\Mails-AE");
        }
        if (!dir.exists()) {
          dir.mkdirs();
        }

        // The file name uses the pattern mail_yyyyMMddHHmmss.zip, so names have one-second
        // resolution.
        aFile = new File(dir, "mail_" + sDateFormatter.format(new Date())
            + ".zip");
        Mail2Zip(lMsg, aFile); // throws Exceptions
      } catch (Exception ex1) {
        sLogger.error("Problem streaming mail into zip " + aFile, ex1); // ignore
                                                                        // and
                                                                        // continue
        aFile = null; // we continue processing
      }
      // The callback event is only sent when one was supplied and an event handler is set;
      // otherwise the failure is reported only by the rethrow.
      if (lCBvE != null && iEH != null) { // we were called from a callback
        StringBuffer aMsg = new StringBuffer(120);
        aMsg.append("Sending the mail <");
        aMsg.append(lMsg.GetSubject());
        aMsg.append("> failed (R).");
        String lNL = "\n";
        try {
          // Falls back to "\n" when the line separator property cannot be read.
          lNL = System.getProperty("line.separator");
        } catch (Throwable t) {
        }
        aMsg.append(lNL);
        aMsg.append(lNL);
        aMsg.append(ex.getMessage());
        if (aFile != null) {
          aMsg.append(lNL);
          aMsg.append("The mail can be found in the file " + aFile.toString());
        }
        lCBvE.put("Msg", aMsg.toString());
        iEH.SendEvent(lCBvE);
      }
      throw ex;
    } finally {
      sLogger.debug("HandleSendMail done");
    }
  }

  //
  //
  //
  private void HandleSetStage(Hashtable pHT) throws Exception {
    // Only the Attention stage produces notifications. The event holds just the task ID, so task
    // info and ticket are fetched from the task manager first; rules are filtered for the
    // operation "Attention", while ProcessRules gets sAttention, which the template and XML code
    // recognise.
    String aStage = (String) pHT.get("Stage");
    if (sAttention.equals(aStage)) {
      InstallTMProxy();
      String aID = (String) pHT.get("TaskID");
      Hashtable aTaskInfo = iTMProxy.GetTaskInfo(aID);
      AT_TTicket aTicket = iTMProxy.GetTaskTicket(aID);
      ArrayList aRules = CalcRulesForNotif(aTicket);
      if (aRules != null) {
        Filter1Rules(aRules, "Attention");
        FilterDupRules(aRules); // prevent duplicate messages
        if (sLogger.isDebugEnabled()) {
          DumpRules(aRules);
        }
        ProcessRules(aRules, aTicket, aTaskInfo, aID, sAttention);
      } else {
        // CalcRulesForNotif returns null only for a null ticket, so this warning means the task
        // manager had no ticket for the ID.
        sLogger.warn("Problem HandleSetStage: no info found for task " + aID);
      }
    }
  }

  //
  //
  //
  private void HandleFinished(Hashtable pHT) throws Exception {
    // The event must carry "Info", because its ExecState is read without a null check; "Ticket"
    // and "TaskID" are read as well.
    Hashtable aTaskInfo = (Hashtable) pHT.get("Info");
    AT_TTicket aTicket = (AT_TTicket) pHT.get("Ticket");

    String aID = (String) pHT.get("TaskID");

    Short aESO = (Short) aTaskInfo.get("ExecState");
    try {
      // When the policy is on and the ticket has a "TES" value, it replaces the event's ExecState;
      // any failure while reading it keeps the event's value.
      if (sTaskExecStatePolicy > 0) {
        Short aES = (Short) aTicket.TaskInfo().get("TES");
        if (aES != null) {
          aESO = aES;
        }
      }
    } catch (Throwable t) {
    }

    ArrayList aRules = CalcRulesForNotif(aTicket);

    if (aRules != null) {
      // >> Filter rules: keep only right operations:
      Filter1Rules(aRules, sOpFinished);

      // >> Filter rules: keep only when right states:
      Filter2Rules(aRules, aESO);

      // >> Filter rules: prevent sending duplicate messages:
      FilterDupRules(aRules);

      if (sLogger.isDebugEnabled()) {
        DumpRules(aRules);
      }
      // >> Process rules:
      String lOp = (String) pHT.get("Operation");
      // The event's own operation, "Finished", is passed on to the templates and the XML writer.
      ProcessRules(aRules, aTicket, aTaskInfo, aID, lOp);
    }

    // JMF forwarding happens whether or not any rule fired.
    ProcessJMFForward(aTicket);
  }

  //
  //
  //
  private void HandleEndedForNotify(Hashtable pHT) throws Exception {
    // EndedForNotify events fire rules whose Operation is "Finished", EndedForNotifyEarly events
    // fire rules for "Executed".
    DoHandleEndedForNotify(pHT, sOpFinished);
  }

  private void HandleEndedForNotifyEarly(Hashtable pHT) throws Exception {
    DoHandleEndedForNotify(pHT, sOpFinishedEarly);
  }

  private void DoHandleEndedForNotify(Hashtable pHT, String pNotifPrefix)
      throws Exception {
    Hashtable aTaskInfo = (Hashtable) pHT.get("Info");
    AT_TTicket aTicket = (AT_TTicket) pHT.get("Ticket");
    String aID = (String) pHT.get("TaskID");
    Short aESO = (Short) aTaskInfo.get("ExecState");
    // Without a ticket neither notifications nor JMF forwarding nor the job icon can be done;
    // "Info" must still be present, since its ExecState is read before this check.
    if (aTicket == null) {
      sLogger
          .error("Notification not done, missing ticket in event for task "
              + aID);
      return;
    }
    try {
      if (sTaskExecStatePolicy > 0) {
        Short aES = (Short) aTicket.TaskInfo().get("TES");
        if (aES != null) {
          aESO = aES;
        }
      }
    } catch (Throwable t) {
    }
    ArrayList aRules = CalcRulesForNotif(aTicket);

    if (aRules != null) {
      // >> Filter rules: keep only right operations:
      Filter1Rules(aRules, pNotifPrefix);

      // >> Filter rules: keep only when right states:
      Filter2Rules(aRules, aESO);

      // >> Filter rules: prevent sending duplicate messages:
      FilterDupRules(aRules);

      if (sLogger.isDebugEnabled()) {
        DumpRules(aRules);
      }

      // >> Process rules:
      String lOp = (String) pHT.get("Operation");
      ProcessRules(aRules, aTicket, aTaskInfo, aID, lOp);
    }

    ProcessJMFForward(aTicket);
    String lJID = aTicket.JID();
    // The job icon is set only for the early variant, when the ticket belongs to a job and the
    // effective execution state equals the OK or Warning constant.
    if (lJID != null && sOpFinishedEarly.equals(pNotifPrefix)
        && aESO != null
        && (aESO.equals(TM_IIF.sTESOK) || aESO.equals(TM_IIF.sTESWarning))) {
      iJobIconSetter.Process(lJID, aTicket);
    }
  }

  //
  // returns the file written by the last file rule, if any
  //
  private Object ProcessRules(ArrayList pRules, AT_TTicket pTicket,
      Hashtable pInfo, String pID, String pOp) {
    // Rules run in list order and each rule's failure is caught, so later rules still run. The
    // return value is overwritten by each successful file rule, so a failing file rule keeps the
    // result of an earlier one.
    String msg;
    Object lRet = null;
    Iterator i = pRules.iterator();
    Hashtable aRuleDesc;
    while (i.hasNext()) {
      aRuleDesc = (Hashtable) i.next();
      String aMethod = (String) aRuleDesc.get("Method");
      try {
        if (sByEMail.equals(aMethod)) {
          NotifyByEMail(aRuleDesc, pTicket, pInfo, pOp);
        } else if (sByFile.equals(aMethod)) {
          lRet = NotifyByFile(aRuleDesc, pTicket, pInfo, pOp);
        } else if (sByLMMsg.equals(aMethod)) {
          NotifyByLMMsg();
        }
      } catch (Exception e) {
        // A failure is written to the error log, to the task log with its stack trace, and as the
        // message "ntf.msg.failure" on the task.
        sLogger.error("Notification failed for task " + pTicket.LogID(), e);
        StringWriter ew = new StringWriter(4096);
        ew.write("\nNotification failed.");
        PrintWriter lPW = new PrintWriter(ew);
        e.printStackTrace(lPW);
        lPW.flush();

        String aTxtMsg = "ntf.msg.failure";
        NotifyLogForTask(pTicket.LogID(), ew.toString());
        // This message is addressed by the task ID pID, while the other messages in this class use
        // the ticket's LogID.
        NotifyMsgForTask(
            pID,
            aTxtMsg,
            new Vector(1));
        // For mail rules the kind of failure decides the alert: a send-failure exception logs its
        // invalid and unsent addresses and raises the capped generic alert; a cause whose
        // package-qualified class name contains "SMTPAddressFailed" raises one detailed alert
        // instead; any other failure raises the generic alert.
        if (sByEMail.equals(aMethod)) {
          // rejected addresses only get a single alert with the details,
          // other mail failures get the generic alert
          boolean lSignal = true;
          msg = null;
          if (e instanceof M_ESendFailedException) {
            Iterator it = ExtrMsgs((M_ESendFailedException) e).iterator();
            String aLogMsg;
            while (it.hasNext()) {
              aLogMsg = (String) it.next();
              sLogger.error(aLogMsg);
              NotifyLogForTask(pTicket.LogID(), aLogMsg);
            }
          } else {
            Throwable aT = e.getCause();
            if (aT != null) {
              if (aT.getClass().getName().indexOf("SMTPAddressFailed") > 0) {
                lSignal = false;
              }
              msg = "\n" + aT.getMessage();
            }
          }
          if (lSignal) {
            SignalMailFail();
          } else {
            // msg is set whenever lSignal is false, since both are assigned in the same branch, so
            // the alert text holds the exception message followed by the cause's message.
            msg = "" + e.getMessage() + msg;
            Signal1MailFail(msg + "\nTask:" + pTicket.TaskName() + " id:"
                + pTicket.ShortTaskID());
          }
        }
      }
    }
    return lRet;
  }

  //
  // returns the invalid and unsent addresses as readable lines
  //
  private static ArrayList ExtrMsgs(M_ESendFailedException pE) {
    // Returns up to two lines, one for invalid addresses and one for valid unsent ones; lists the
    // exception returns as null are left out.
    ArrayList aRet = new ArrayList(5);
    String[] lInvalid = pE.getInvalidAddressess();
    if (lInvalid != null) {
      aRet.add(Arr2Str("Invalid Addresses: ", lInvalid));
    }
    lInvalid = pE.getValidUnsentAddresses();
    if (lInvalid != null) {
      aRet.add(Arr2Str("Valid unsent Addresses: ", lInvalid));
    }
    return aRet;
  }

  //
  //
  //
  private static String Arr2Str(String pPrefix, String[] pArr) {
    // For example, prefix "Invalid Addresses: " and {"a@x", "b@y"} give "Invalid Addresses: a@x
    // b@y  ", with two spaces after each entry.
    StringBuffer aSB = new StringBuffer(80);
    aSB.append(pPrefix);
    for (int ii = 0; ii < pArr.length; ii++) {
      aSB.append(pArr[ii]);
      aSB.append("  ");
    }
    return aSB.toString();
  }

  //
  //
  //
  private void NotifyByEMail(Hashtable pRule, AT_TTicket pTicket,
      Hashtable pInfo, String pOpType) throws Exception {

    // Get notification rule info:
    // ---------------------------
    String aAddr = (String) pRule.get("Address");
    // A rule without "Address" mails the ticket's own user; an address may hold several entries
    // separated by ";" and may contain smart names that are resolved below.
    if (aAddr == null) {
      // use email address of user
      aAddr = NTF_TMain.GetInstance().EMailAddrFor(pTicket.UserName());
    }

    String aTemplate = (String) pRule.get("Template");
    if (aTemplate == null) {
      aTemplate = sDefMailTemplate;
    }

    // Letter codes from the rule's "Attachm" entry; they are appended to any the template sets
    // under "Attachments".
    String aAttchOpt = (String) pRule.get("Attachm");

    // determine mail content (fill in template)
    // -----------------------------------------

    String aContentType = null;
    String aBody = null;
    String aSubject = null;
    String aSubjectChSet = null;
    Vector aAttachments = null; // Vector of File, String[] {"file name",
                                // "file content"} or other attachments
    boolean lSend = true;
    // Cleared only when no address could be resolved at all, which turns the generic failure alert
    // into a plain log line.
    boolean lAttentionReport = true;
    try {
      NTF_ITemplateContext lContext =
        iContentGenerator.CreateContext();

      FillTemplateContext(lContext, pTicket, pInfo, pOpType);
      // Unresolved addresses go through a chain: CSR and customer e-mail names from the job, then
      // job parameters, then the task's smart names; whatever is still unresolved is dropped
      // address by address.
      if (!T_TName.IsFullyResolved(aAddr)) {
        T_TName lTN = new T_TName();
        Setup1EMailTName(lTN);

        J_TJobWrapper lJob = (J_TJobWrapper) lContext.get("Job");
        J_TCustomerWrapper aCus = (J_TCustomerWrapper) lContext.get("Customer");
        //
        if (lJob != null) {
          lTN.SetValue("CSR.EMail", lJob.getCSREMail());
        }
        if (aCus != null) {
          lTN.SetValue("customer.EMail1", aCus.getEMail1());
          lTN.SetValue("customer.EMail2", aCus.getEMail2());
          lTN.SetValue("customer.EMail3", aCus.getEMail3());
        }
        Setup1EMailTName(lTN);

        String lOld = aAddr;
        // Each later step is tried only while WasFullyResolved, comparing with the original text
        // lOld, reports names still open.
        aAddr = lTN.Resolve(aAddr);
        if (!lTN.WasFullyResolved(aAddr, lOld)) {
          TJPGateWay lJP = (TJPGateWay) lContext.get("JobParams");
          if (lJP != null) {
            aAddr = lJP.Resolve(aAddr);
          }
        }
        if (!lTN.WasFullyResolved(aAddr, lOld)) {
          // JP could not resolve at least a part ... so try the TaskTName:
          T_TName lTTN = (T_TName) lContext.get("TaskTName");
          // The task's T_TName is built once per context and stored in it, so a later lookup in
          // the same context reuses it.
          if (lTTN == null) {
            lTTN = SetupTaskEnv(pTicket, null).GetTName();
            lContext.put("TaskTName", lTTN);
          }
          aAddr = lTTN.Resolve(aAddr);
        }
        if (!lTN.WasFullyResolved(aAddr, lOld)) {
          // still unresolved: keep only the resolved addresses and log
          // the others
          String[] lAdr = aAddr.split(";");
          ArrayList aGood = new ArrayList(lAdr.length);
          ArrayList aBad = new ArrayList(lAdr.length);
          for (int ii = 0; ii < lAdr.length; ii++) {
            if (!T_TName.IsFullyResolved(lAdr[ii])) {
              aBad.add(lAdr[ii]);
            } else {
              aGood.add(lAdr[ii]);
            }
          }
          lSend = false;
          StringBuffer aSB = new StringBuffer(80);
          if (aGood.size() > 0) {
            lSend = true;
            Iterator iA = aGood.iterator();
            while (iA.hasNext()) {
              aSB.append((String) iA.next());
              aSB.append(";");
            }
            aAddr = aSB.toString();
            aSB.setLength(0);
          } else {
            // With no usable address nothing is sent and, because lAttentionReport is cleared,
            // only a log line is written below.
            lAttentionReport = false;
            aAddr = "";
          }
          Iterator iA = aBad.iterator();
          while (iA.hasNext()) {
            aSB.append((String) iA.next());
            aSB.append(";");
          }
          NotifyLogForTask(pTicket.LogID(),
              "EMail Notification:no mail sent to the following addresses (unable to resolve):"
              + aSB.toString() + "\n");
        }
      }
      if (lSend) {
        StringWriter aBW = new StringWriter(4096);
        // The template may put ContentType, Subject, SubjectCharSet and Attachments into the
        // context while it renders; they are read after rendering for that reason.
        iContentGenerator.GenerateContent(aBW, lContext, aTemplate);
        aBody = aBW.toString();
        aContentType = (String) lContext.get("ContentType");
        // Get subject:
        aSubject = (String) lContext.get("Subject");
        aSubjectChSet = (String) lContext.get("SubjectCharSet");
        if (aSubject == null) {
          // Falls back to the subject FillTemplateContext composed, such as "Task Scan on page.pdf
          // finished".
          aSubject = (String) lContext.get("DefaultSubject");
        }
        String aSpec = (String) lContext.get("Attachments");
        if (aSpec == null) {
          aSpec = aAttchOpt;
        } else if (aAttchOpt != null) {
          aSpec = aSpec + aAttchOpt;
        }
        if (aSpec != null) {
          aAttachments = CalcAttachments(pTicket, aSpec.trim());
        }
      }
    } catch (Exception e) { // can throw ParseErrorExceptions, others ...
      aAddr = NTF_TMain.GetInstance().EMailAddrFor(pTicket.UserName()); // reset to email address of user
      aBody = TemplateProblem(e, "EMail", aTemplate);
      aSubject = Loc.translate("ntf.mail.subj.templ");
      NotifyLogForTask(pTicket.LogID(), aBody);
      lSend = false;
    }

    boolean lAnyAttach = false;
    if (lSend) {
      // Set up a mail:
      M_TMsg lMM = new M_TMsg();
      lMM.SetTos(aAddr);
      lMM.SetSubject(aSubject);
      lMM.SetSubjectChSet(aSubjectChSet);
      // Content type falls back to text/plain when the template set none.
      lMM.SetBodyContent(aBody, (null != aContentType) ? aContentType
          : "text/plain");
      try {
        // The sender is the ticket user's own address; if it cannot be found or setting it fails,
        // the mail goes out without an explicit From.
        String lFAddr = NTF_TMain.GetInstance().EMailAddrFor(
            pTicket.UserName());
        if (lFAddr != null) {
          lMM.SetFrom(lFAddr);
        }
      } catch (Throwable t) {
      }
      // Add attachment:
      if (aAttachments != null) {
        Enumeration aEnum = aAttachments.elements();
        Object aAttch;
        while (aEnum.hasMoreElements()) {
          aAttch = aEnum.nextElement();
          if (aAttch instanceof File) {
            lMM.AddAttachment((File) aAttch);
            lAnyAttach = true;
          } else if (aAttch instanceof String[]) {
            String[] lNC = (String[]) aAttch;
            lMM.AddAttachment(lNC[0], lNC[1]);
            lAnyAttach = true;
          } else { // assume some other attachment object:
            lMM.GetAttachments().addElement(aAttch);
            lAnyAttach = true;
          }
        }
      }
      // send it:
      SendMail(lMM); // may throw all kinds of exceptions
    }
    // notify task of status:
    if (lSend) {
      // Successful sends are recorded in the task log and as a task message, with a separate
      // message ID when attachments were included.
      String lTxtMsg = "Notification:Sent EMail to " + aAddr;
      if (lAnyAttach) {
        lTxtMsg += " (with attachments).";
      }
      NotifyLogForTask(pTicket.LogID(), lTxtMsg + "\n");
      String aID = "taskmonitor.notif.emailsent"; // sent e-mail template
      if (lAnyAttach) {
        aID = "taskmonitor.notif.emailsent2";
      }
      Vector aParams = new Vector(2);
      aParams.addElement(aAddr);
      NotifyMsgForTask(pTicket.LogID(), aID, aParams);
    } else if (lAttentionReport) {
      NotifyMsgForTask(pTicket.LogID(), "ntf.msg.mailfailure", new Vector(1));
      SignalMailFail();
    } else {
      // not necessary to tell: already logged
      NotifyLogForTask(pTicket.LogID(), "Notification:no EMail sent.\n");
    }
  }

  //
  //
  //
  private void SignalMailFail() {
    // Requires iEH to be set. With sMaxMailFailAlerts 3 the counter reaches 1 and 2 and sends
    // alerts, then 3 and above suppress them.
    sCountMailFailAlerts++;
    if (sCountMailFailAlerts < sMaxMailFailAlerts) {
      Hashtable aAlert = EB_TSender.CreateAlertEvent("ntf.al.mailfail.al",
          "ntf.al.mailfail.subj", null, "ntf.al.mailfail.msg", null);
      EB_TSender.ConfigAlertEvent(aAlert, Boolean.TRUE, Boolean.FALSE,
          Boolean.TRUE);
      iEH.SendEvent(aAlert);
    }
  }

  //
  //
  //
  private void Signal1MailFail(String pMsg) {
    // Not counted against the cap, so every rejected-address failure produces its own alert with
    // the given details.
    Hashtable aAlert = EB_TSender.CreateAlertEvent("ntf.al.mailfail.al",
        "ntf.al.mailfail.subj", null, pMsg, null);
    EB_TSender.ConfigAlertEvent(aAlert, Boolean.FALSE, Boolean.TRUE);
    iEH.SendEvent(aAlert);
  }

  //
  //
  //
  private void Setup1EMailTName(T_TName pTN) {
    // Index 0 yields "CSR.EMail" and 1 to 3 yield "customer.EMail1" to "customer.EMail3", the
    // names NotifyByEMail fills; names not yet defined are defined and given an empty value.
    for (int ii = 0; ii <= 3; ii++) {
      String aN;
      if (ii > 0) {
        aN = "customer.EMail" + ii;
      } else {
        aN = "CSR.EMail";
      }
      if (!pTN.IsDefined(aN)) {
        pTN.Define(aN, T_TName.sName, T_TName.sTable);
        try {
          if (null == pTN.GetValue(aN)) {
            pTN.SetValue(aN, "");
          }
        } catch (Throwable t) {
        }
      }
    }
  }

  //
  //
  //
  private File NotifyByFile(Hashtable pRule, AT_TTicket pTicket, Hashtable pInfo,
      String pOpType) throws Exception {

    // Picks the target file in this order: the rule's "File" (a URL, or a path with smart names),
    // then the rule's "Location" directory, then the File or Location set in CFS for the format.
    // lAppend records whether an existing file is extended.
    File aFile = null;
    boolean lAppend = true;

    // get notification rule info:
    // ---------------------------

    String aRelDir = null;

    // get format XML or TXT

    String aFormat = (String) pRule.get("Format");
    if (null == aFormat) {
      aFormat = "Text";
    }
    // Any Format other than "Text" is written as XML with the .xml extension.
    String lExt = (aFormat.equals("Text")) ? ".txt" : ".xml";

    Object aSubDir;

    aSubDir = pRule.get("File"); // could be BG_TURL or String

    if (aSubDir != null) {
      BG_TURL aURL = (aSubDir instanceof BG_TURL) ? (BG_TURL) aSubDir : null;
      String aS = (aSubDir instanceof String) ? (String) aSubDir : null;

      if (aURL != null) {
        aFile = new File(aURL.LocalName());
        // A URL-given file is appended to when it already exists and created otherwise.
        lAppend = aFile.exists();
      } else if (aS != null) {
        // We may still need to resolve our location.
        if (!T_TName.IsFullyResolved(aS)) {
          String lDir = aS;
          String aSub = null;
          // The path is split at the last slash that is not part of a smart name's "/>", so
          // directory and file name are resolved separately; "<out/>/report.xml" gives "<out/>"
          // and "report.xml".
          int i = FindLastRealSl(aS);
          if (i > 0) {
            lDir = aS.substring(0, i);
            // A trailing slash leaves no file name part.
            if (i + 1 < aS.length()) {
              aSub = aS.substring(i + 1);
            }
          }
          Object lObj = ResolveLocationURL(lDir, aSub, pTicket);
          // Only a File result is used here; a String returned by ResolveLocationURL leaves aFile
          // null.
          if (lObj != null) {
            if (lObj instanceof File) {
              aFile = (File) lObj;
            }
          }
          if (aFile != null) {
            lAppend = aFile.exists();
          } else {
            lAppend = false;
          }
        }
      }
    } else {
      Object aLoc = pRule.get("Location");
      if (aLoc != null) {
        File lLoc = null;
        if (aLoc instanceof BG_TURL) {
          BG_TURL aURL = (BG_TURL) aLoc;
          lLoc = new File(aURL.LocalName());
        } else if (aLoc instanceof String) {
          Object lObj = ResolveLocationURL((String) aLoc, null, pTicket);
          if (lObj != null) {
            if (lObj instanceof File) {
              lLoc = (File) lObj;
            }
          }
        }

        // Picks the first free name TaskID_n with the extension: if "T1_0.txt" and "T1_1.txt"
        // exist, "T1_2.txt" is written as a new file.
        if (lLoc != null && lLoc.exists()) {
          StringBuffer aSB = new StringBuffer(60);
          int lTryNum = 0;
          while (aFile == null) {
            aSB.setLength(0);
            aSB.append(pTicket.TaskID()).append("_").append(lTryNum).append(
                lExt);
            File aTmp = new File(lLoc, aSB.toString());
            if (!aTmp.exists()) {
              aFile = aTmp;
              lAppend = false;
            }
            lTryNum++;
          }
        } else {
          // A missing or unresolvable location falls through to the CFS settings below.
          sLogger.warn("Non-existing Location:" + lLoc + ":Trying to use Location as specified in CFS.");
        }
      }

      // check data and, take values from CFS if necessary:
      // --------------------------------------------------
      if (aFile == null) {
        InstallCFSProxy(null);
        BG_TTree aTree = null;
        try { // any Exception is caught and rethrown with our own description.
          // The CFS tree is read per format, e.g. "Resources/Notification/File/Text" or ".../XML".
          aTree = (BG_TTree) iCFSProxy.Get("Resources/Notification/File/"
              + aFormat);
        } catch (Exception e) {
          sLogger.error("Unexpected info in CFS:", e);
        }
        // Any CFS read failure or missing tree becomes a single readable exception for
        // ProcessRules to report.
        if (aTree == null) { // rethrow with comprehensible description.
          throw new Exception("Notification To File:bad CFS data.");
        }
        // check for the file:
        BG_TURL aCFSLoc = (BG_TURL) aTree.GetDataOfChild("File", 47);
        // A fixed file in CFS is appended to when it exists; otherwise the CFS location must
        // exist, and a numbered file is created in it.
        if (aCFSLoc != null) {
          aFile = new File(aCFSLoc.LocalName());
          lAppend = aFile.exists();
        } else { // check for the location:
          Object aO = aTree.GetDataOfChild("Location", 47);
          if (aO != null && aO instanceof BG_TURL) {
            aCFSLoc = (BG_TURL) aO;
          }
          if (aCFSLoc == null) { // neither a file nor a location in CFS
            throw new Exception("Notification To File:bad CFS data.");
          }
          File aDir = new File(aCFSLoc.LocalName());
          if (!aDir.exists()) {
            throw new Exception(
                "Notification:CFS data: specified Location is not accessible");
          }
          if (aRelDir != null) {
            File aTmp = new File(aDir, aRelDir);
            File aFileDir = aTmp.getParentFile();
            if (aFileDir != null) {
              aFileDir.mkdirs();
              if (aFileDir.exists()) {
                aFile = aTmp;
                lAppend = aTmp.exists();
              }
            }
          }
          if (aFile == null) {
            StringBuffer aSB = new StringBuffer(60);
            int lTryNum = 0;
            while (aFile == null) {
              aSB.setLength(0);
              aSB.append(pTicket.TaskID()).append("_").append(lTryNum)
                  .append(lExt);
              File aTmp = new File(aDir, aSB.toString());
              if (!aTmp.exists()) {
                aFile = aTmp;
                lAppend = false;
              }
              lTryNum++;
            }
          }
        }
      }
    }
    String aOpText = "Text";
    if (aFile == null) {
      throw new Exception(
          "NotifyByFile:could not determine which file to use for notification.");
    }

    // Existence is checked again just before writing, so a file removed meanwhile is created
    // instead of appended to.
    if (lAppend) {
      lAppend = aFile.exists();
    }
    // set text and write:
    // -------------------
    boolean lSucc;
    if (aFormat.equals("Text")) {

      lSucc = NotifyByFileText(aFile, lAppend, pRule, pTicket, pInfo, pOpType);
    } else {
      lSucc = NotifyByFileXML(aFile, lAppend, pTicket, pOpType);
      aOpText = sAC_XML;
    }

    // notify task of status:
    // ----------------------
    StringBuffer aTxtMsgBuf = new StringBuffer(80);
    if (lSucc) {
      // The canonical path and the words "Text" or "XML" are the two parameters of the task
      // message.
      String aFN = aFile.getCanonicalPath();

      String aID; // Wrote ... or Appended ...

      // message wrote-file:
      // Wrote %1 file:%2
      //
      // message appended-file:
      // Appended %1 entry in %2
      //
      // 1. "Text" or "XML"
      // 2. full path
      aTxtMsgBuf.append("Notification:");
      if (lAppend) { // append
        aID = "taskmonitor.notif.fileappend";
        aTxtMsgBuf.append("Appended ");
        aTxtMsgBuf.append(aFormat);
        aTxtMsgBuf.append(" entry in ");
      } else { // write
        aID = "taskmonitor.notif.filewrite";
        aTxtMsgBuf.append("Wrote ");
        aTxtMsgBuf.append(aFormat);
        aTxtMsgBuf.append(" file:");
      }
      aTxtMsgBuf.append(aFN);
      aTxtMsgBuf.append("\n");
      NotifyLogForTask(pTicket.LogID(), aTxtMsgBuf.toString());
      Vector aParams = new Vector(2);
      aParams.addElement(aOpText);
      aParams.addElement(aFN);
      NotifyMsgForTask(pTicket.LogID(), aID, aParams);
    } else {
      // Reached when the text writer returned false after a template failure.
      String aID = "ntf.msg.filefailure";
      Vector aParams = new Vector(1);
      aParams.addElement(aFormat);
      NotifyMsgForTask(pTicket.LogID(), aID, aParams);
    }
    return aFile;
  }

  //
  // Returns a File, a String with the resolved location, or null.
  //
  private Object ResolveLocationURL(String pDir, String pLeaf, AT_TTicket pTicket) {
    // Returns the joined String when both parts are already resolved, a File under the shadow
    // task's prepared output directory, a smart-name resolved String, or null when nothing
    // resolves.
    Object lRet = null;
    try {
      boolean lRes = true;
      if (T_TName.IsFullyResolved(pDir)) {
        lRes = false; // good enough
        // if pLeaf != null ... will require pLeaf to be fully resolved as well:
        if (pLeaf == null) {
          lRet = pDir;
        } else if (T_TName.IsFullyResolved(pLeaf)) {
          StringBuffer aSB = new StringBuffer(120);
          aSB.append(pDir);
          if (!pDir.endsWith("/")) {
            aSB.append("/");
          }
          aSB.append(pLeaf);
          lRet = aSB.toString();
        } else {
          // An unresolved leaf forces resolution through the task environment even though the
          // directory was resolved.
          lRes = true;
        }
      }
      if (lRes) {
        try {
          // The shadow task gets pDir as its output directory; errors while preparing it are
          // dropped so the smart-name fallback below can still try.
          TW_TTask lT = SetupTaskEnv(pTicket, pDir);
          if (pDir != null) {
            try {
              BG_TURL aO = lT.PrepareOutputDirectory();
              lRet = new File(aO.LocalName());
              if (pLeaf != null) {
                String lS = pLeaf;
                if (!T_TName.IsFullyResolved(lS)) {
                  T_TName lTN = lT.GetTName();
                  // The leaf is resolved with the shadow task's names and placed inside the
                  // prepared directory.
                  lS = lTN.Resolve(lS);
                }
                lRet = new File((File) lRet, lS);
              }
            } catch (Throwable t) {
            }
          }
          if (lRet == null) { // could not use the output directory:
            // resolve the smart names and only use a fully resolved result
            T_TName lTN = lT.GetTName();
            String lP = pDir;
            if (pLeaf != null) {
              // This fallback joins directory and leaf with a backslash before resolving them as
              // one string.
              lP = pDir + "\\" + pLeaf;
            }
            String aS = lTN.Resolve(lP);
            // Only a fully resolved result is returned; otherwise the method returns null.
            if (lTN.WasFullyResolved(aS, lP)) {
              lRet = aS;
            }
          }
        } catch (Throwable t) {
          sLogger.error("Problem resolving " + pDir, t);
        }
      }
    } catch (Throwable t) {
    }
    return lRet;
  }

  //
  // Creates a shadow task on a copy of the ticket, optionally with
  // another output directory.
  //
  private static TW_TTask SetupTaskEnv(AT_TTicket pTicket, Object pLoc) {
    // Works on a new ticket built from pTicket; it removes OutputDir_TE and OutputName from its
    // task info and, when a location is given, sets OutputDir to it before creating the shadow
    // task.
    AT_TTicket clTicket = new AT_TTicket(pTicket, true);
    clTicket.TaskInfo().remove("OutputDir_TE");
    clTicket.TaskInfo().remove("OutputName");
    if (pLoc != null) {
      clTicket.TaskInfo().put("OutputDir",
          pLoc);
    }
    return TW_TTask.CreateShadowTask(clTicket);
  }

  //
  // Finds the last '/' that is not the start of a smart name end tag "/>".
  //
  private static int FindLastRealSl(String pS) {
    // For "out/<name/>" the last slash is followed by '>', so the search repeats on "out/<name"
    // and returns 3, splitting into "out" and "<name/>". A result of 0 or -1 means no usable
    // split; callers check for a value above 0.
    int lRet = pS.lastIndexOf('/');
    if (lRet > 0) {
      // A slash as the last character is a real separator.
      if (lRet + 1 >= pS.length()) { // is real SL: real end
        return lRet;
      }
      if (pS.charAt(lRet + 1) == '>') { // make a substring before this one and loop
        return FindLastRealSl(pS.substring(0, lRet));
      }
    }
    return lRet;
  }

  //
  //
  //
  private boolean NotifyByFileXML(File pFile, boolean pAppending, AT_TTicket pTicket,
      String pOpType) throws Exception {
    // Returns true unless an exception is thrown. New files get a full NOTIFICATIONS document; for
    // existing files the closing root tag is overwritten by the new EVENT followed by the tag
    // again.
    boolean lSuccess = true;

    Element aTask = null; // stays null for other operations

    if (sAttention.equals(pOpType)) {
      aTask = XML_TGenericTicket.Task2Elem(pTicket, "ATTENTION");
      // Attention entries leave out the STATUS child that the generic ticket element carries.
      aTask.removeChild("STATUS");
    } else if (sOpFinished.equals(pOpType) || sOpEndedForNotify.equals(pOpType)
        || sOpFinishedEarly.equals(pOpType)
        || sOpEndedForNotifyEarly.equals(pOpType)) {
      aTask = XML_TGenericTicket.Task2Elem(pTicket, "TASK");
      AddJobInfo2Elem(aTask, pTicket);
      // Tasks in sTasksInclParams always get level 2 parameters; other tasks use sXMLInclParams.
      boolean lInclParams = sTasksInclParams
          .contains(pTicket.TaskName());
      if (sXMLInclParams > 0 || lInclParams) { // user parms
        Element aParams = CreateParametersElem(pTicket,
            lInclParams ? 2 : sXMLInclParams);
        if (aParams != null) {
          aTask.addContent(aParams);
        }
      }

      if (sXMLInclMsgs > 0) { // text messages
        Element aMessages = CreateMessagesElem(pTicket.TaskID());
        if (aMessages != null) {
          aTask.addContent(aMessages);
        }
      }

      {
        // The XMLMESSAGES element is added whenever the task has XML messages, regardless of the
        // two inclusion settings.
        Element aXMLMessages = CreateXMLMessagesElem(pTicket.TaskID());
        if (aXMLMessages != null) {
          aTask.addContent(aXMLMessages);
        }
      }

      // The workflow report is added only for the task named "swft" whose workflow ID ends with
      // its own task ID.
      if (sXMLInclWFReport > 0 && "swft".equals(pTicket.TaskName())
          && pTicket.GetWFID().endsWith(pTicket.TaskID())) {
        Element aMessages = CreateWFReportElem(pTicket.TaskID(), pTicket.GetWFID());
        if (aMessages != null) {
          aTask.addContent(aMessages);
        }
      }

    }
    // create EVENT root
    Element aEvent = new Element("EVENT");
    aEvent.addContent(aTask);

    int lStack = 0;

    // set up the XMLOutputter
    Format aFmt = Format.getPrettyFormat();
    aFmt.setExpandEmptyElements(true);
    final String lXNL = "\r\n";
    final String lTail = "</ntf:NOTIFICATIONS>";
    final int lNLLen = 2;
    final int lNLAdd = 2;
    // lStack is 4: the two CRLF pairs written after the closing tag when appending, which the seek
    // below skips back over.
    lStack += lNLLen + lNLAdd; // the line ends written after the closing tag

    // Pretty format with empty elements written as open and close tag pairs.
    XMLOutputter o = new XMLOutputter(aFmt);

    if (!pAppending) { // NEW FILE
      // Namespaces:
      Namespace aNSxsi = Namespace.getNamespace("xsi",
          "http://www.w3.org/2001/XMLSchema-instance");
      Namespace aTaskNS = Namespace.getNamespace("task", "taskv1");
      Namespace aNTFNS = Namespace.getNamespace("ntf", "flng_notification");
      Namespace bgtNS = Namespace.getNamespace("bgt", "xmlbgtypesv1");
      // The root declares the xsi, task, bgt and eg prefixes and points schemaLocation at the
      // notification schema.
      Namespace aEGNS = Namespace.getNamespace("eg", sEGNameSpace);

      // NOTIFICATIONS ROOT
      Element aRoot = new Element("NOTIFICATIONS", aNTFNS);
      aRoot.addNamespaceDeclaration(aNSxsi);
      aRoot.addNamespaceDeclaration(aTaskNS);
      aRoot.addNamespaceDeclaration(bgtNS);
      aRoot.addNamespaceDeclaration(aEGNS);
      // attribs
      aRoot.setAttribute("version", "1");
      aRoot.setAttribute(new Attribute("schemaLocation",
          "flng_notification xmlnotifv1.xsd", aNSxsi));
      // EVENT to root
      aRoot.addContent(aEvent);

      Document aDoc;

      BufferedWriter aW = null;

      try {

        String aOPath = pFile.getCanonicalPath();
        // pAppending is false in this branch, so any existing content is replaced.
        FileOutputStream aFow = new FileOutputStream(aOPath, pAppending);

        OutputStreamWriter aOW = new OutputStreamWriter(aFow, sXMLEncoding);
        aW = new BufferedWriter(aOW);
        aDoc = new Document(aRoot);
        // write the doc
        o.output(aDoc, aW);
      } finally {
        if (aW != null) {
          aW.close();
        }
      }

    } else { // insert the event before the closing root tag of the file

      RandomAccessFile aF = null;
      OutputStreamWriter o2 = null;

      try {
        // The new EVENT plus tail is first encoded into memory so its byte length is known before
        // the file is touched.
        BGM_TByteArrayOutputStream bAOS = new BGM_TByteArrayOutputStream(4096);
        o2 = new OutputStreamWriter(bAOS, sXMLEncoding);

        // write the element
        o.output(aEvent, o2);
        // and finish with the lTail element
        o2.write(lTail);
        o2.write(lXNL);
        o2.write(lXNL);
        o2.flush();

        // overwrite the end of the file, starting at the closing root tag
        aF = new RandomAccessFile(pFile, "rw");
        // The tail is ASCII, so its character count equals its byte count in UTF-8: with a
        // 1000-byte file the write starts at 1000 - 20 - 4 = 976. The new bytes always exceed
        // those 24 bytes, so they reach past the old end and leave nothing stale behind.
        aF.seek(aF.length() - lTail.length() - lStack);
        aF.write(bAOS.GetBuf(), 0, bAOS.size());
      } finally {
        if (aF != null) {
          aF.close();
        }
        if (o2 != null) {
          o2.close();
        }
      }
    }
    // return ok
    return lSuccess;
  }

  //
  //
  //
  private Element CreateParametersElem(AT_TTicket pTicket, int pI) {
    // Returns null when there is no "AsXML" parameter and pI is below 2. The AsXML value becomes
    // the element's text; otherwise, at level 2, every ticket parameter becomes a "P" child.
    // Errors are logged and return whatever was built.
    Element aRet = null;
    try {
      InstallTicketLauncher();
      Object aO = iTicketLauncher.GetTicketParam(pTicket, "AsXML");
      if (pI >= 2 || aO != null) {
        aRet = new Element("PARAMETERS");
      }
      if (aO != null) {
        aRet.setText(aO.toString());
      } else if (pI >= 2) {
        // get user params:
        Hashtable aPa = new Hashtable(10);
        iTicketLauncher.GetTicketParams(aPa, pTicket);
        XML_TGenericTicket.Hashtable2Elem(aRet, aPa, "P", false);
      }
    } catch (Exception e) {
      sLogger.error("CreateParametersElement failed:", e);
    }
    return aRet;
  }

  //
  //
  //
  private Element CreateMessagesElem(String pS) {
    // Fetches messages in pages of 100 from index 1; element 0 of each page is the total count.
    // With 230 messages the pages start at 1, 101 and 201, and the loop stops once 230 have been
    // read. Returns null when there are no messages.
    Element aRet = null;
    try {
      int aStart = 1;
      int aPageSize = 100;
      int aD = 0;
      InstallTMProxy();
      do {
        Vector aV = iTMProxy.GetMessages(pS, aStart, aPageSize);
        if (aV != null && aV.size() > 0) {
          int lDim = ((Integer) aV.elementAt(0)).intValue();
          if (aRet == null) {
            aRet = new Element("MESSAGES");
          }
          // loop over the messages:
          for (int i = 1; i < aV.size(); i++) {
            CreateMesg(aRet, (Hashtable) aV.elementAt(i));
            aD++;
          }
          if (aD < lDim) {
            aStart += aPageSize;
          } else {
            break;
          }
        } else {
          break;
        }
      } while (true); // done inside middle tester
    } catch (Throwable t) {
      sLogger.error("", t);
    }
    return aRet;
  }

  //
  //
  //
  private void CreateMesg(Element pRet, Hashtable pHT) {
    // The stored message is a translation key; its parameters are filled in with MessageFormat, a
    // formatting error keeps the translated text, and a missing severity is written as INFO.
    String aTC = (String) pHT.get("Message");
    String aMsg = Loc.translate(aTC);
    Vector p = (Vector) pHT.get("Parameters");

    String lSev = (String) pHT.get("Severity");
    if (lSev == null) {
      lSev = "INFO";
    }

    if (p != null && p.size() > 0) {
      Object[] ol = new Object[p.size()];
      p.copyInto(ol);
      try {
        aMsg = MessageFormat.format(aMsg, ol);
      } catch (Exception e) {
      } // ignore, keep the unformatted message
    }

    Element aE = new Element("COMMENT");
    aE.setText(aMsg);
    aE.setAttribute("Type", lSev);
    pRet.addContent(aE);
  }

  //
  //
  //
  private Element CreateXMLMessagesElem(String pS) {
    // Uses the same paging as CreateMessagesElem. Entries that are not vector-shaped XML messages
    // go to the tree variant, which adds only BG_TTree entries, so other objects add nothing.
    Element aRet = null;
    try {
      int aStart = 1;
      int aPageSize = 100;
      int aD = 0;
      InstallTMProxy();
      do {
        Vector aV = iTMProxy.GetXMLMessages(pS, aStart, aPageSize);
        if (aV != null && aV.size() > 0) {
          int lDim = ((Integer) aV.elementAt(0)).intValue();
          if (aRet == null) {
            aRet = new Element("XMLMESSAGES");
          }
          // loop over the messages:
          for (int i = 1; i < aV.size(); i++) {
            Object aO = aV.elementAt(i);
            Vector aR;
            if (aO instanceof Vector
                && (aR = (Vector) aO).size() >= 4
                && sXMLMsg.equals(aR
                    .elementAt(0))) {
              CreateXMLMsg(aRet, (String) aR.elementAt(1), (Vector) aR
                  .elementAt(2), (Vector) aR.elementAt(3));
            } else {
              CreateXMLMsg(aRet, aO);
            }
            aD++;
          }
          if (aD < lDim) {
            aStart += aPageSize;
          } else {
            break;
          }
        } else {
          break;
        }
      } while (true); // done inside middle tester
    } catch (Throwable t) {
      sLogger.error("", t);
    }
    return aRet;
  }

  //
  //
  //
  private void CreateXMLMsg(Element pE, String pWant, Vector pWho,
      Vector pWhat) {
    // With a parent name, messages naming the same parent share one child element of pE. pWho and
    // pWhat are parallel lists, so pWhat needs at least as many values as pWho has names.
    Element aR;
    if (pWant == null) { // dump unto this one
      aR = pE;
    } else { // reuse the child of pE if it exists:
      aR = pE.getChild(pWant);
      if (aR == null) {
        aR = new Element(pWant);
        pE.addContent(aR);
      }
    }
    int i = 0;
    Enumeration aE = pWho.elements();
    while (aE.hasMoreElements()) {
      String aS = (String) aE.nextElement();
      Element aX = new Element(aS);
      aR.addContent(aX);
      Obj2ElmText(aX, pWhat.elementAt(i));
      i++;
    }
  }

  //
  //
  //
  private void Obj2ElmText(Element pX, Object pO) {
    // Dates are written as ISO text and URLs through toString2; a null value leaves the element
    // empty.
    if (pO != null) {
      if (pO instanceof Date) {
        pX.setText(XML_TDateParser.getIsoDate((Date) pO));
      } else if (pO instanceof BG_TURL) {
        pX.setText(((BG_TURL) pO).toString2());
      } else {
        pX.setText(pO.toString());
      }
    }
  }

  //
  //
  //
  private void CreateXMLMsg(Element pR, Object pO) {
    if (pO != null && pO instanceof BG_TTree) {
      CreateXMLMsg(pR, (BG_TTree) pO);
    }
  }

  //
  //
  //
  private void CreateXMLMsg(Element pRet, BG_TTree pX) {

    // just dump the leaves as Elems:

    String[] lNames = pX.GetChildrenList();
    // Mirrors the tree as nested elements: each child name becomes an element, leaves get their
    // data as text and inner nodes recurse.
    for (int i = 0; i < lNames.length; i++) {
      Element aR = new Element(lNames[i]);
      pRet.addContent(aR);
      BG_TTree aTC = pX.GetChild(lNames[i]);
      if (aTC.IsLeaf()) {
        Obj2ElmText(aR, aTC.GetData());
      } else {
        CreateXMLMsg(aR, aTC); // recursive call
      }
    }
  }

  private void AddJobInfo2Elem(Element pTA, AT_TTicket pT) {
    // Tickets without a job get no order elements. The job is looked up only when the ticket has
    // no order ID of its own, and SUBORDERID is written only together with ORDERID.
    String lJID = pT.JID();
    if (lJID == null) {
      return;
    }
    try {
      String lOID = pT.OrderId();
      String lSOID = pT.SubOrderId();
      if (lOID == null) {
        InstallJProxy();
        J_TJobWrapper lJ = iJProxy.GetJob(lJID);
        if (lJ != null) {
          lOID = lJ.getOrderId();
          lSOID = lJ.getSubOrderId();
        }
      }
      if (lOID != null) {
        Element aE = new Element("ORDERID");
        aE.setText(lOID);
        pTA.addContent(aE);
        if (lSOID != null) {
          aE = new Element("SUBORDERID");
          aE.setText(lSOID);
          pTA.addContent(aE);
        }
      }
    } catch (Throwable t) {
      sLogger.error("", t);
    }
  }

  //
  // Create a TASKOVERVIEW element with a TASK element for
  // each task in the workflow:
  //
  private Element CreateWFReportElem(String pTID, String pGSN) {
    // Queries the open tasks whose workflow column equals pGSN and adds one TASK element per row,
    // reading rows from index 1 on. The query is closed in finally even after a failure, and the
    // element is returned even when empty.
    Element aTaskOvw = new Element("TASKOVERVIEW");
    Object[][] aResults = null;
    try {
      InstallTMProxy();
      DB_TFilterSet aFS = new DB_TFilterSet();
      aFS.Add(new DB_TFilter(TM_TProxy.ColumnName((short) 28), " = ",
          pGSN));
      short[] lCols = new short[3];
      lCols[0] = 28; // just to repeat the used parameter ...
      lCols[1] = 9;
      lCols[2] = 1;
      int aCount = iTMProxy.QueryTasksOpen(aFS, lCols);
      if (aCount > 0) {
        // Fetches all matching rows at once, from position 1 up to the count returned by the open
        // call.
        aResults = iTMProxy.Query(1, aCount);
      }
    } catch (Throwable t) {
      sLogger.error("Problem creating WFReport element for " + pTID, t);
      aResults = null;
    } finally {
      try {
        iTMProxy.QueryTasksClose();
      } catch (Throwable t) {
      }
    }
    if (aResults != null) {
      for (int i = 1; i < aResults.length; i++) {
        // A failing row is logged and skipped, and the remaining rows are still reported.
        try {
          // data for the task
          Object[] aTL = aResults[i];
          // create the elements:
          Element aTask = new Element("TASK");
          aTaskOvw.addContent(aTask);

          Element aSHID = new Element("SHORTID");
          aTask.addContent(aSHID);
          Obj2ElmText(aSHID, aTL[1]);

          Element aTNAM = new Element("TASKNAMELOC");
          aTask.addContent(aTNAM);
          Obj2ElmText(aTNAM, aTL[6]);

          Element aTICK = new Element("TICKETNAME");
          aTask.addContent(aTICK);
          Obj2ElmText(aTICK, aTL[7]);

          // translate state, without further ado ...
          Number aES = (Number) aTL[17];
          Element aSTAT = new Element("STATUS");
          aTask.addContent(aSTAT);
          Obj2ElmText(aSTAT, XML_TGenericTicket
              .ExecState2Str(aES.intValue()));

          Element aFN = new Element("FILENAME");
          aTask.addContent(aFN);
          Obj2ElmText(aFN, aTL[8]);

          // The value at index 0 serves as that task's ID for its own messages.
          Element aMsg = CreateMessagesElem((String) aTL[0]);
          if (aMsg != null) {
            aTask.addContent(aMsg);
          }
        } catch (Throwable t) {
          sLogger.error("Problem creating WFReport task element for "
              + pTID, t);
        }
      }
    }
    return aTaskOvw;
  }

  //
  //
  //
  private boolean NotifyByFileText(File pFile, boolean pAppending, Hashtable pRule,
      AT_TTicket pTicket, Hashtable pInfo, String pOpType) throws Exception {
    // get notification rule info:
    // ---------------------------
    String aTemplate = (String) pRule.get("Template");
    // Renders the template into the file. A template failure is written to the task log and
    // returns false, which NotifyByFile reports as a file failure; errors opening the file
    // propagate instead.
    if (aTemplate == null) {
      aTemplate = sDefTextTemplate;
    }
    String aFileName = pFile.getCanonicalPath();
    sLogger.debug("NotifyByFileText:" + aFileName);
    FileOutputStream aFow = new FileOutputStream(aFileName, pAppending);

    OutputStreamWriter aOW = new OutputStreamWriter(aFow, sEncoding);

    BufferedWriter aW = new BufferedWriter(aOW);

    boolean lRet;

    try {
      // fill in the template
      NTF_ITemplateContext lContext =
        iContentGenerator.CreateContext();
      FillTemplateContext(lContext, pTicket, pInfo, pOpType);
      iContentGenerator.GenerateContent(aW, lContext, aTemplate);
      aW.flush();
      aW.close();
      lRet = true;
    } catch (Exception e) { // can throw ParseErrorExceptions, others ...
      NotifyLogForTask(pTicket.LogID(), TemplateProblem(e, "Text",
          aTemplate));
      lRet = false;
    } finally {
      try {
        aW.close();
      } catch (Exception e) {
      }
    }

    return lRet;
  }

  //
  //
  //
  private void NotifyByLMMsg() throws Exception {
    throw new Exception("Not implemented yet.");
  }

  //
  //
  //
  private void ProcessJMFForward(AT_TTicket pTo) {
    // Forwards the ticket's "JMF" result, when it has one and a forwarder exists.
    if (iJMFForwarder != null) {
      Object lO = pTo.Results().get("JMF");
      if (lO != null) {
        iJMFForwarder.Submit(lO);
      }
    }
  }

  //
  //
  //
  private Vector CalcAttachments(AT_TTicket pTicket, String pS) throws Exception {
    Vector aRet = new Vector(5);
    BG_TURL aURL = null;
    String lDone = "";
    /*
     * each option is handled only once, even if it appears repeatedly:
     */

    int i = 0;
    while (i < pS.length()) {
      String lE = pS.substring(i, i + 1);
      i++;
      if (lE.equals(",")) { // separator
      } else if (lDone.indexOf(lE) >= 0) { // already handled
      } else {
        lDone += lE;
        if (lE.equalsIgnoreCase("L")) { // log file
          try {
            InstallLogProxy();
            aURL = iLogProxy.URLforTaskId(pTicket.LogID());
          } catch (Exception e) {
            sLogger.warn(this, e);
          } // fall through if nothing to be added:
          // aURL stays null when the log lookup fails, and AddAttm ignores null.
          AddAttm(aRet, aURL);
        } else if (lE.equalsIgnoreCase("I")) { // Inputs
          Enumeration aJE = pTicket.Inputs().elements();
          while (aJE.hasMoreElements()) {
            AddAttm(aRet, (BG_TURL) aJE.nextElement());
          }
        } else if (lE.equalsIgnoreCase("O")) { // Outputs
          Enumeration aJE = pTicket.Outputs().elements();
          while (aJE.hasMoreElements()) {
            AddAttm(aRet, (BG_TURL) aJE.nextElement());
          }
        } else if (lE.equalsIgnoreCase("R")) { // Reports
          ArrayList aR = CalcReports(pTicket);
          if (aR != null) {
            Iterator iA = aR.iterator();
            while (iA.hasNext()) {
              AddAttm(aRet, (BG_TURL) iA.next());
            }
          }
        } else if (lE.equalsIgnoreCase("z")) { // Ticket (binary)
          // The ticket is serialised in memory and attached as "ticket.bin".
          ByteArrayOutputStream bos = new ByteArrayOutputStream(4192);
          BG_TOutputStream lBO = new BG_TOutputStream(bos);
          // stream it

          lBO.WriteObject(pTicket);
          byte[] buf = bos.toByteArray();
          bos.close();
          aRet.addElement(new M_TBytesDataSource("ticket.bin", buf));
        } else if (lE.equalsIgnoreCase("T")) { // Ticket (text)
          // The readable ticket is attached as a {name, content} pair named after the task ID.
          String[] aTN = new String[2];
          aTN[0] = pTicket.TaskID() + ".ticket";
          aTN[1] = BG_THumanReadableOutputStream.AsString(pTicket);

          aRet.addElement(aTN);
        }
      }
    }

    return aRet;
  }

  //
  //
  //
  private void FillTemplateContext(NTF_ITemplateContext pContext,
      AT_TTicket pTicket, Hashtable pHT, String pOID) {

    // Fills the context shared by mail and text templates, and composes the "DefaultSubject" in
    // aTSB on the way, such as "Task Scan on page.pdf finished with a warning".
    String aJID = null;

    StringBuffer aTSB = new StringBuffer(120);

    pContext.put("Ticket", pTicket);

    pContext.put("TaskID", pTicket.TaskID());
    pContext.put("ShortTaskID", pTicket.ShortTaskID());

    pContext.put(
        "PostMaster",
        NTF_TMain.GetInstance().GetSysAdmin());

    // user name, email, etc.
    BG_TUserInfo aUI = pTicket.UserName();
    if (aUI != null) {
      // The user name is written as lowercase user@domain; without a full name, UserName2 repeats
      // it.
      pContext.put("UserName", (aUI.GetUserId() + "@" + aUI.GetDomain())
          .toLowerCase());
      pContext.put("User", aUI);
      String aFN = aUI.GetFullName();
      if (aFN == null || aFN.length() <= 0) {
        aFN = (String) pContext.get("UserName");
      }
      pContext.put("UserName2", aFN);
    } else { // set to default:
      pContext.put("UserName", Loc.translate("unknown"));
      pContext.put("UserName2", pContext.get("UserName"));
    }

    try {
      aJID = pTicket.JID();
      if (aJID != null) {
        InstallJProxy();
        J_TJobWrapper aMJOB = iJProxy.GetJob(aJID);
        if (aMJOB != null) {
          pContext.put("Job", aMJOB);
          // and also: CSREmail
          J_TCustomerWrapper aMCust = iJProxy.GetCustomer(aMJOB
              .getCustomer());
          if (aMCust != null) {
            pContext.put("Customer", aMCust);
          }
          // Job, Customer and JobParams are present only when the ticket has a job that could be
          // loaded; any failure leaves them out.
          TJPGateWay lJP = new TJPGateWay(aJID);
          pContext.put("JobParams", lJP);
        }
      }
    } catch (Throwable t) {
      // job info is optional
    }
    // The product part gateway is always added, even without a job, and only gets a URL when the
    // ticket has inputs.
    TPPPGateWay lPP = new TPPPGateWay(aJID);
    pContext.put("ProductPartParams", lPP);

    pContext.put("GSN", new TSNGateWay(pTicket));
    pContext.put("Task", new TTaskGateWay(pTicket));

    String aTicketName = pTicket.Name();
    int i = aTicketName.lastIndexOf('/');
    pContext.put("TicketNameL", aTicketName);
    // Keeps the part after the last slash: "a/b/c.tkt" gives "c.tkt", and a name without a slash
    // is kept whole.
    pContext.put("TicketName", aTicketName.substring(i + 1));

    // task name & localized name
    pContext.put("TaskName", pTicket.TaskName());
    String aD = "tasks." + pTicket.TaskName();
    String aTN = Loc.translate(aD);
    // If "tasks.<name>" has no translation (the key comes back unchanged), the bare task name is
    // translated instead.
    if (aD.equals(aTN)) {
      aTN = Loc.translate(pTicket.TaskName());
    }
    pContext.put("TaskNameLoc", aTN);

    aTSB.append("Task ").append(aTN);

    pContext.put("Inputs", pTicket.Inputs());
    pContext.put("Outputs", pTicket.Outputs());
    pContext.put("Reports", CalcReports(pTicket));

    // First input file (useful for naming purposes, pretty frequently used):
    if (pTicket.Inputs().size() > 0) {
      BG_TURL aInputFile;
      aInputFile = pTicket.Inputs().elementAt(0);
      pContext.put("InputFile_0", aInputFile.toString());
      pContext.put("Input_0", aInputFile);
      aTSB.append(" on ").append(aInputFile.FileName());
      // and try to setup the parts
      lPP.setURL(aInputFile);
    }
    String aOpName;
    if (sAttention.equals(pOID)) {
      aOpName = "Attention";
      aTSB.append(" needs human intervention");
    } else {
      aOpName = "Finished";
      // Every operation except Attention needs "ExecState" in pHT; this text uses the event's
      // value, not the TES override used for filtering.
      Short lES = (Short) pHT.get("ExecState");
      int x = lES.intValue();
      String lXES = " finished in an unknown state";
      switch (x) {
        case 0:
          lXES = " finished";
          break;
        case 1:
          lXES = " finished with a warning";
          break;
        case 2:
          lXES = " suffers from workflow failure";
          break;
        case 3:
          lXES = " failed";
          break;
        case 4:
          lXES = " failed";
          break;
        case 5:
          lXES = " was canceled";
          break;
        default:
          break;
      }
      aTSB.append(lXES);
    }
    pContext.put("Operation", aOpName);

    // Only a URL as the first output is exposed; other objects are logged.
    if (pTicket.Outputs().size() > 0) {
      // first output file; the outputs may hold other objects than URLs
      Object aO = pTicket.Outputs().elementAt(0);
      if (aO != null && aO instanceof BG_TURL) {
        BG_TURL aOutputFile = (BG_TURL) aO;
        pContext.put("OutputFile_0", aOutputFile.toString());
        pContext.put("Output_0", aOutputFile);
      } else {
        sLogger.warn("Unexpected object found in Outputs of ticket for task:"
            + pTicket.TaskID());
      }
    }

    // device
    String aDeviceName = pTicket.DeviceName();
    if (aDeviceName != null && aDeviceName.length() > 0) {
      pContext.put("DeviceName", aDeviceName);
    }

    // times:
    pContext.put("CreatedD", pTicket.CreationTime());
    // Each time appears twice: as a Date under the "D" key and as yyyyMMddHHmmss.SS text.
    pContext.put("Created", iDateFmt.format(pTicket.CreationTime()));

    Hashtable aTI = pTicket.TaskInfo();
    Date lD = (Date) aTI.get("Started");
    if (lD != null) {
      pContext.put("StartedD", lD);
      pContext.put("Started", iDateFmt.format(lD));
    }

    lD = (Date) aTI.get("Ended");
    if (lD != null) {
      pContext.put("EndedD", lD);
      pContext.put("Ended", iDateFmt.format(lD));
    }

    lD = (Date) aTI.get("Finished");
    if (lD != null) {
      pContext.put("FinishedD", lD);
      pContext.put("Finished", iDateFmt.format(lD));
    }

    // priority:
    Byte lPI = (Byte) pHT.get("Priority");
    // Maps the byte priority: -60 is Idle, -10 Low, 0 Normal, 20 High, 80 Rush, and only 127 is
    // above 126, so Immediate.
    if (lPI != null) {
      int lPri = lPI.intValue();
      String lPStr = null;
      if (lPri < -50) {
        lPStr = "Idle";
      } else if (lPri < 0) {
        lPStr = "Low";
      } else if (lPri > 126) {
        lPStr = "Immediate";
      } else if (lPri > 50) {
        lPStr = "Rush";
      } else if (lPri > 0) {
        lPStr = "High";
      } else {
        lPStr = "Normal";
      }
      pContext.put("Priority", lPStr);
      pContext.put("PriorityValue", new Short(lPI.shortValue()));
    }

    // Text version of the status:
    {
      String lS = (String) pHT.get("State");
      if (lS != null) {
        String lSStat = null;
        Short lES = (Short) pHT.get("ExecState");
        int lESO = (lES != null) ? lES.intValue() : 0;
        int lExitVal = 0;

        // State codes map to a readable Status; states not listed leave Status null.
        if (lS.equals("2")) {
          lSStat = "Waiting in queue";
        } else if (lS.equals("3")) { // RUNNING
          if (sAttention.equals(pOID)) {
            lSStat = "Needs human attention";
          } else {
            lSStat = "Running";
          }
        } else if (lS.equals("0") || lS.equals("1")) { // HOLD || WAITING
          lSStat = "On Hold";
        } else if (lS.equals("5") || lS.equals("6")) { // FINISHED || CANCELED
          // The exit value comes from the ticket's ExecutionStatus, while WFFailure is set from
          // the event's ExecState 2.
          lExitVal = pTicket.ExecutionStatus();
          if (lESO == 2) {
            pContext.put("WFFailure", Boolean.TRUE);
          }
          switch (lExitVal) {
            case 0:
              lSStat = "OK";
              break;
            case 1:
              lSStat = "Warning";
              break;
            case 2:
              lSStat = "Workflow failure";
              break;
            case 3:
              lSStat = "Error";
              break;
            case 4:
              lSStat = "Error";
              break;
            case 5:
              lSStat = "Canceled";
              break;
            default:
              break;
          }
          if (lS.equals("5")) {
            lSStat += " - Waiting for Subtasks";
          }
          pContext.put("ExitValue", new Integer(lExitVal));
        }
        pContext.put("Status", lSStat);
      }
    }

    // put a default subject
    pContext.put("DefaultSubject", aTSB.toString());
  }

  //
  //
  //
  private String TemplateProblem(Exception pE, String pChannel, String pTempName) {
    // Builds the problem report: channel plus a translated header, the template location (a list
    // is joined on indented new lines), the template name, and for template parse errors the
    // exception class and message.
    sLogger.warn(this, pE);
    StringBuffer aBuf = new StringBuffer(256);
    aBuf.append(pChannel);
    aBuf.append(Loc.translate("ntf.mail.body.templ"));

    Object aP;
    String aT = null;
    aP = iContentGenerator.GetTemplateLocation();

    if (aP instanceof String) {
      aT = (String) aP;
    } else if (aP instanceof Vector) {
      int j = 0;
      Vector aV = (Vector) aP;
      StringBuffer aSB = new StringBuffer(120);
      Enumeration aE = aV.elements();
      while (aE.hasMoreElements()) {
        if (j > 0) {
          aSB.append("\n          ");
        }
        aSB.append(aE.nextElement().toString());
        j++;
      }
      aT = aSB.toString();
    }

    if (aT != null) {
      aBuf.append("\n  Directory:" + aT);
    }

    if (pTempName != null) {
      aBuf.append("\n  Template name:" + pTempName);
    }

    if (pE instanceof ParseErrorException) { // attempt to make all issues
                                            // explicitely clear to the user:
      aBuf.append("\n");
      aBuf.append(pE.getClass().getName());
      aBuf.append(":");
      aBuf.append(pE.getMessage());
    }

    aBuf.append("\n");
    return aBuf.toString();
  }

  //
  //
  //
  private void AddAttm(Vector pVec, BG_TURL pURL) {
    // Only existing local files are attached, each File at most once, so an input that is also an
    // output is sent once.
    if (pURL == null) {
      return;
    }

    try {
      File aTmp = new File(pURL.LocalName());
      if (aTmp.exists() && !pVec.contains(aTmp)) {
        pVec.addElement(aTmp);
      }
    } catch (Exception e) { // just ignore item
      sLogger.warn(this, e);
    }
  }

  //
  // Rules:
  //
  private ArrayList GetRulesDefault() {
    // The default rules are loaded once and cached; a missing or unreadable CFS entry caches an
    // empty list. iCFSProxy must already be installed, which CalcRulesForNotif ensures.
    ArrayList aRet = iCacheRulesDefault;
    if (aRet == null) {
      try {
        BG_TList aList = (BG_TList) iCFSProxy.Retrieve(sRulesDefault);
        aRet = new ArrayList(aList.size() + 1);
        AddRules(aRet, aList);
      } catch (Exception e) {
        aRet = new ArrayList(5);
      }
      iCacheRulesDefault = aRet;
    }
    return aRet;
  }

  private ArrayList GetRulesTask(String pTaskName) {
    // Per-task cache keyed by task name, with the same empty-list fallback as the default rules.
    ArrayList aRet = (ArrayList) iCacheRulesTask.get(pTaskName);
    if (aRet == null) {
      String aP = sRulesTaskPrefix + pTaskName + sNotifPostfix;
      try {
        BG_TList aList = (BG_TList) iCFSProxy.Retrieve(aP);
        aRet = new ArrayList(aList.size() + 1);
        AddRules(aRet, aList);
      } catch (Exception e) {
        aRet = new ArrayList(5);
      }
      iCacheRulesTask.put(pTaskName, aRet);
    }
    return aRet;
  }

  private ArrayList GetRulesDevice(String pDeviceName) throws Exception {
    // Per-device cache with the same fallback; Submit drops an entry when that device's rules
    // change.
    ArrayList aRet = (ArrayList) iCacheRulesDevice.get(pDeviceName);
    if (aRet == null) {
      String aKey = sRulesDevicePrefix + pDeviceName + sNotifPostfix;
      try {
        BG_TList aList = (BG_TList) iCFSProxy.Retrieve(aKey);
        aRet = new ArrayList(aList.size() + 1);
        AddRules(aRet, aList);
      } catch (Exception e) {
        aRet = new ArrayList(5);
      }
      iCacheRulesDevice.put(pDeviceName, aRet);
    }
    return aRet;
  }

  /**
   * Collects rules in this order: ticket, default (left out for "swft" under policy 0), task, then
   * device (under policy 1 only for invisible tasks). Filters later remove from this new list, so
   * the cached lists keep all their rules.
   */
  private ArrayList CalcRulesForNotif(AT_TTicket pTicket) throws Exception {
    if (pTicket == null) {
      return null;
    }
    ArrayList aRet = new ArrayList(20);

    // Get rules from ticket:
    // ----------------------
    AddRules(aRet, (BG_TList) pTicket.TicketInfo().get("Notification"));

    // Get cfs rules:
    // --------------
    //
    InstallCFSProxy(null);

    // get default and task rules (cached), if applicable
    String aTaskName = pTicket.TaskName();
    ArrayList aList = GetRulesDefault();
    if (aList != null) {
      boolean lOk = true;
      if ("swft".equals(aTaskName)) {
        lOk = sAllTasksSwftPolicy == 0 ? false : true;
      }
      if (lOk) {
        aRet.addAll(aList);
      }
    }
    aList = GetRulesTask(aTaskName);
    if (aList != null) {
      aRet.addAll(aList);
    }

    // get device rules (cached), if applicable
    String aDeviceName = pTicket.DeviceName();
    if (aDeviceName != null) {
      boolean lOkDevice = true;
      if (sDeviceNotifPolicy == 1) {
        lOkDevice = iInvisibleTasks.contains(pTicket.TaskName());
      }
      if (lOkDevice) {
        aList = GetRulesDevice(aDeviceName);
        if (aList != null) {
          aRet.addAll(aList);
        }
      }
    }

    return aRet;
  }

  /**
   * Rules without an "Operation" match every operation; for "Finished", rules for "Finished" and
   * those without Operation stay.
   */
  private void Filter1Rules(ArrayList pRules, String pOp) {
    // keep only the right operation:
    Iterator i = pRules.iterator();
    while (i.hasNext()) {
      String aOp = (String) ((Hashtable) i.next()).get("Operation");
      if (aOp != null && !pOp.equals(aOp)) {
        i.remove();
      }
    }
  }

  /**
   * "State" is a bit mask of execution states: with State 3 (bits 0 and 1), ExecState 1 gives 3 &
   * 2 = 2 and the rule stays, ExecState 2 gives 3 & 4 = 0 and it goes. Rules without State, and
   * all rules when the state is null, stay.
   */
  private void Filter2Rules(ArrayList pRules, Short pES) {
    // keep only the right ExecState's (used in case of FINISHED rules)
    if (pES == null) {
      return;
    }
    Iterator i = pRules.iterator();
    while (i.hasNext()) {
      BG_TUInt32 aS = (BG_TUInt32) ((Hashtable) i.next()).get("State");
      if (aS != null
          && (aS.intValue() & (1 << pES.intValue())) <= 0) {
        i.remove();
      }
    }
  }

  private void FilterDupRules(ArrayList pRules) {
    StringBuffer aSB = new StringBuffer(120);
    String aKey = null;
    Hashtable aSeen = new Hashtable(10);

    Iterator i = pRules.iterator();

    while (i.hasNext()) {
      Hashtable aR = (Hashtable) i.next();
      // mail:   address+template
      // file:   format+template+file|location
      String aMeth;
      aSB.setLength(0);
      aKey = null;
      String aTemp = (String) aR.get("Template");
      if (aTemp == null) {
        aTemp = "_";
      }
      aMeth = (String) aR.get("Method");

      if (sByEMail.equals(aMeth)) {
        String aAddr = (String) aR.get("Address");
        if (aAddr == null) {
          aAddr = "_";
        }
        aSB.append("_MAIL_").append(aAddr).append("@@").append(aTemp);
        aKey = aSB.toString();
      } else if (sByFile.equals(aMeth)) {
        String aForm = (String) aR.get("Format");
        if (aForm == null) {
          aForm = "Text";
        } //default
        aSB.append("_FILE_").append(aForm).append("@@").append(aTemp);

        Object aFil = aR.get("File");
        if (aFil != null) {
          aSB.append("_@F@_");
          if (aFil instanceof String) {
            aSB.append((String) aFil);
          } else if (aFil instanceof BG_TURL) {
            aSB.append(((BG_TURL) aFil).toString2());
          }

        } else {
          Object aLoc = aR.get("Location");
          if (aLoc != null) {
            aSB.append("_@L@_");
            if (aLoc instanceof String) {
              aSB.append((String) aLoc);
            } else if (aLoc instanceof BG_TURL) {
              aSB.append(((BG_TURL) aLoc).toString2());
            }
          }
        }

        aKey = aSB.toString();
      }

      // rules with another method are never filtered as duplicates
      if (aKey == null) {
        continue;
      }
      if (aSeen.containsKey(aKey)) {
        sLogger.warn("Omitted duplicate rule:" + aR);
        i.remove();
      } else {
        aSeen.put(aKey, Boolean.TRUE);
      }
    }
  }

  /**
   * A null list adds nothing, which covers tickets without a "Notification" entry.
   */
  private static void AddRules(ArrayList pRet, BG_TList pList) {
    if (pList != null) {
      Enumeration aE = pList.elements();
      while (aE.hasMoreElements()) {
        pRet.add(aE.nextElement());
      }
    }
  }

  //
  private void DumpRules(ArrayList pArg) {
    Iterator it = pArg.iterator();
    sLogger.debug("Rules:ticket+cfs:");
    while (it.hasNext()) {
      it.next();
    }
    sLogger.debug("-----------------");
  }

  void SendMail(M_TMsg pMsg) throws Exception {
    // Senders are borrowed from the pool. A failure other than a rejected address expires and
    // throws out the sender so it is not reused; on success or a rejected address it goes back to
    // the pool. The failure is always rethrown.
    M_IMailSender ms = null;
    try {
      ms = (M_IMailSender) iMailSenderFactory.CheckOut();
      ms.SendMail(pMsg);
    } catch (Throwable t) {
      Throwable lC = t.getCause();
      boolean lOk = (lC != null && lC.getClass().getName().indexOf(
          "SMTPAddressFailed") > 0);
      if (!lOk && ms != null) {
        iMailSenderFactory.ExpireResource(ms);
        iMailSenderFactory.ThrowOut(ms);
      }
      if (!lOk) {
        ms = null;
      }
      if (!lOk) {
        sLogger.error("Problem sending mail(1).", t);
      }
      throw t;
    } finally {
      if (ms != null) {
        iMailSenderFactory.CheckIn(ms);
      }
    }
  }

  /**
   * Uses a new sender built from the given configuration tree, outside the pool.
   */
  void SendMail(M_TMsg pMsg, BG_TTree pTree) throws Exception {
    M_IMailSender ms = null;
    try {
      ms = (M_IMailSender) iMailSenderFactory.CreateResource(pTree);
      ms.SendMail(pMsg);
    } catch (Throwable t) {
      sLogger.error("Problem sending mail(2).", t);
      throw t;
    }
  }

  //
  private void NotifyLogForTask(String pLogID, String pMsg) {
    // Failures writing the task log are only logged so a notification never fails because of it.
    try {
      InstallLogProxy();
      iLogProxy.writeLinesTaskId(pLogID, pMsg);
    } catch (Exception e) {
      sLogger.error("NotifyLogForTask:", e);
    }
  }

  //
  // Adds an INFO message with parameters to the task.
  //
  private void NotifyMsgForTask(String pID, String pMsg, Vector pParams) {
    // Messages are added with INFO severity; the message is a translation key that CreateMesg
    // later formats with the parameters.
    try {
      Hashtable aMsg = new Hashtable(5);
      aMsg.put("Severity", "INFO");
      aMsg.put("Message", pMsg);
      aMsg.put("Parameters", pParams);
      InstallTMProxy();
      iTMProxy.AddMessage(pID, aMsg);
    } catch (Exception e) {
      sLogger.error("NotifyMsgForTask:", e);
    }
  }

  /**
   * Collects the "url" entry of each report; the result is never null and is empty on any failure.
   */
  private static ArrayList CalcReports(AT_TTicket pTicket) {
    ArrayList aRet = new ArrayList(10);
    try {
      Vector aV = pTicket.GetReports();
      if (aV != null) {
        Enumeration aE = aV.elements();
        while (aE.hasMoreElements()) {
          BG_TURL aTC = (BG_TURL) ((Hashtable) aE.nextElement()).get("url");
          if (aTC != null) {
            aRet.add(aTC);
          }
        }
      }
    } catch (Exception e) {
      sLogger.error("", e);
    }
    return aRet;
  }

  private static void Mail2Zip(M_TMsg pMsg, File pZip) throws Exception {

    // The zip holds the body as "mailmessage.txt" and each attachment that is a URL, byte data
    // source, two-element Vector or {name, content} pair; other attachment types are left out.
    String aBody = pMsg.GetBody();
    Vector aVec = pMsg.GetAttachments();

    FileOutputStream aFOS = null;
    try {

      aFOS = new FileOutputStream(pZip); // NOTE: throws FileNotFoundException

      BufferedOutputStream aBOS = new BufferedOutputStream((aFOS));
      ZipOutputStream aZOS = new ZipOutputStream(aBOS);

      Add2Zip("mailmessage.txt", aBody.getBytes(), aZOS);

      if (aVec != null) {
        Enumeration aEn = aVec.elements();
        Object aO;
        while (aEn.hasMoreElements()) {
          aO = aEn.nextElement();
          if (aO instanceof BG_TURL) {
            Add2Zip((BG_TURL) aO, aZOS);
          } else if (aO instanceof M_TBytesDataSource) {
            Add2Zip(((M_TBytesDataSource) aO).getName(), ((M_TBytesDataSource) aO)
                .getInputStream(), aZOS);

          } else if (aO instanceof Vector) {
            String[] aX = new String[2];
            ((Vector) aO).toArray(aX);
            Add2Zip(aX[0], aX[1].getBytes(), aZOS);
          } else if (aO instanceof String[]) {
            String[] aX = (String[]) aO;
            if (aX.length >= 2) {
              Add2Zip(aX[0], aX[1].getBytes(), aZOS);
            }
          }
        }
      }
      aBOS.flush();
      // Closing the zip stream writes the zip directory and closes the streams below it; the
      // finally block closes the file stream again in case this point is not reached.
      aZOS.close();
    } catch (Exception e) {
      throw e;
    } finally {
      if (aFOS != null) {
        try {
          aFOS.close();
        } catch (Exception e) {
        }
      }
    }
  }

  private static void Add2Zip(BG_TURL pURL, ZipOutputStream pZOS) throws Exception {
    // Directories are skipped. The entry takes the file's simple name, so two attachments with the
    // same name raise a ZipException, which reaches HandleSendMail's zip error handling.
    File aFile = new File(pURL.LocalName());
    if (aFile.isDirectory()) {
      return; // only files are added
    }
    FileInputStream aFIS = null;
    try {
      aFIS = new FileInputStream(aFile);
      Add2Zip(aFile.getName(), new BufferedInputStream(aFIS), pZOS);
    } finally {
      if (aFIS != null) {
        try {
          aFIS.close();
        } catch (Throwable t) {
        }
      }
    }
  }

  private static void Add2Zip(String pN, byte[] pB, ZipOutputStream pZOS) throws Exception {
    // putNextEntry closes the previous entry, so entries can be added one after another.
    pZOS.putNextEntry(new ZipEntry(pN));
    pZOS.write(pB, 0, pB.length);
  }

  private static void Add2Zip(String pN, InputStream pIS, ZipOutputStream pZOS) throws Exception {
    pZOS.putNextEntry(new ZipEntry(pN));
    // Copies in 4 KB chunks until read returns -1.
    byte[] buf = new byte[4096];
    int lRead = 0;
    while (lRead >= 0) {
      lRead = pIS.read(buf, 0, buf.length);
      if (lRead > 0) {
        pZOS.write(buf, 0, lRead);
      }
    }

  }

  /**
   * Value object to pass job parameters to the template.
   */
  public class TJPGateWay {

    /**
     * The job ID is set at construction; the names and values are loaded on first use.
     */
    private String iJID;
    private T_TName iTN;
    private Vector iJPNames;

    TJPGateWay(String pJID) {
      iJID = pJID;
    }

    /**
     * iTN is set before loading, so if the job lookup fails it stays an empty T_TName and later
     * calls do not retry; only parameters of type "U" are listed by name.
     */
    private synchronized void Initialize() {
      iTN = new T_TName();
      try {
        J_TJobParamWrapper[] aPL = iJProxy.GetJobParameters(iJID);
        J_TProxy.JP2TName(aPL, iTN);
        iJPNames = new Vector(aPL.length + 1);
        for (int i = 0; i < aPL.length; i++) {
          if ("U".equals(aPL[i].getType())) {
            iJPNames.addElement(aPL[i].getName());
          }
        }
      } catch (Throwable t) {
        sLogger.error("", t);
      }
      if (iJPNames == null) {
        iJPNames = new Vector(1);
      }
    }

    /**
     * Param("copies") first resolves "<jp.copies/>"; if that comes back unchanged it tries
     * "copies" itself, and returns null when that is unchanged as well.
     */
    public String Param(String pName) {
      String aRet = null;
      if (pName == null) {
        return aRet;
      }
      if (iTN == null) {
        Initialize();
      }
      try {
        String lX = "<jp." + pName + "/>";
        aRet = iTN.Resolve(lX);
        if (lX.equals(aRet)) {
          aRet = iTN.Resolve(pName);
          if (pName.equals(aRet)) {
            aRet = null;
          }
        }
      } catch (Throwable t) {
        sLogger.error("", t);
      }
      return aRet;
    }

    public Vector Params() {
      if (iTN == null) {
        Initialize();
      }
      return iJPNames;
    }

    String Resolve(String pX) {
      if (iTN == null) {
        Initialize();
      }
      return iTN.Resolve(pX);
    }
  }

  //
  //
  //
  public class TSNGateWay {

    private AT_TTicket iTic;
    public TW_TTask iTask;

    TSNGateWay(AT_TTicket pTic) {
      iTic = pTic;
    }

    /**
     * Wraps the name as a smart name, e.g. "x" becomes "<x/>", and resolves it with a shadow task
     * built on first call; Task returns null until Resolve has been called.
     */
    public String Resolve(String pN) {
      if (iTask == null) {
        iTask = SetupTaskEnv(iTic, null);
      }
      return iTask.ResolveSmartNames("<" + pN + "/>");
    }

    public TW_TTask Task() {
      return iTask;
    }
  }

  //
  //
  //
  public class TPPPGateWay { // gateway object to product part parameters

    private String iJID;
    private BG_TURL iURL;
    private T_TName iTN;
    private Vector<String> iPPPNames;

    TPPPGateWay(String pJID) {
      iJID = pJID;
    }

    /**
     * A new URL drops the loaded values, so the next access loads the parameters of the new
     * product part.
     */
    public void setURL(BG_TURL pURL) {
      iURL = pURL;
      iTN = null;
      iPPPNames = null;
    }

    /**
     * Without a URL the names stay empty. iPProxy is created only in the worker's constructor; if
     * it is null the failure is caught here and logged, leaving empty values.
     */
    private synchronized void Initialize() {
      iTN = new T_TName();
      if (iURL != null) {
        try {
          ProductManager aPM = iPProxy.createProductManager();
          ProductPart aPP = aPM.getProductPartFromURL(iURL);
          if (aPP != null) {
            try {
              ProductSmartNameHelper.fillTemplate(iTN, aPP, iJID);
            } catch (Throwable t) {
              sLogger.error("", t);
            }
            Part aPT = null;
            if (aPP != null && (aPT = aPP.getPart()) != null) {
              Collection aCol = aPM.loadPartParameters(aPT.getId());
              if (aCol != null) {
                ProductSmartNameHelper.reFillPartParameters(iTN, aCol);
                iPPPNames = new Vector(aCol.size() + 1);
                for (PartParameter pPr : (Collection<PartParameter>) aCol) {
                  iPPPNames.addElement(pPr.getName());
                }
              }
            }
          }
        } catch (Throwable t) {
          sLogger.error("", t);
        }
      }
      if (iPPPNames == null) {
        iPPPNames = new Vector(1);
      }
    }

    /**
     * Resolves "<ppp.NAME/>" first, then the bare name, and returns null when neither changes.
     */
    public String ProductPartParam(String pName) {
      String aRet = null;
      if (pName == null) {
        return aRet;
      }
      if (iTN == null) {
        Initialize();
      }
      try {
        String lX = "<ppp." + pName + "/>";
        aRet = iTN.Resolve(lX);
        if (lX.equals(aRet)) {
          aRet = iTN.Resolve(pName);
          if (pName.equals(aRet)) {
            aRet = null;
          }
        }
      } catch (Throwable t) {
        sLogger.error("", t);
      }
      return aRet;
    }

    public Vector<String> ProductPartParams() {
      if (iTN == null) {
        Initialize();
      }
      return iPPPNames;
    }

    String Resolve(String pX) {
      if (iTN == null) {
        Initialize();
      }
      return iTN.Resolve(pX);
    }
  }

  //
  //
  //
  public class TTaskGateWay {

    public AT_TTicket iTicket;
    private ArrayList iMsgs;

    TTaskGateWay(AT_TTicket pTic) {
      iTicket = pTic;
    }

    /**
     * Messages are fetched from the task reporter on first call and cached; a failure gives an
     * empty list that is kept as well.
     */
    public ArrayList GetMessages() {
      if (iMsgs == null) {
        synchronized (this) { // and retrieve them from tm
          try {
            InstallTaskReporter();
            String[] lML = iTaskReporter.GetTaskMessages(iTicket.TaskID());
            iMsgs = new ArrayList(lML.length + 1);
            for (int i = 0; i < lML.length; i++) {
              iMsgs.add(lML[i]);
            }
          } catch (Throwable t) {
            sLogger.error("", t);
          } finally {
            if (iMsgs == null) {
              iMsgs = new ArrayList(1);
            }
          }
        }
      }
      return iMsgs;
    }
  }
}
