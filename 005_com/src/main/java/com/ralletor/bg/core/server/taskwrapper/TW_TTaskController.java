package com.ralletor.bg.core.server.taskwrapper;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.templatenames.T_IProxyProvider;
import com.ralletor.bg.core.server.templatenames.T_TDefaultProxyProvider;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.OutForwarder;
import com.ralletor.bg.core.server.utl.OutRedirector;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.server.auth.clt.A_TProxy;
import com.dorviza.wf.swft.srv.WM_TProxy;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observer;
import java.util.Vector;

class TW_TTaskController implements Runnable, BGM_IHandler, OutForwarder{
  
  // no task tickets to disk
  private static boolean sDTTicketsToFile    =true;

  // no io redirection
  private static boolean sDoORedirection     =true;
  private static boolean sORedirectionNeverStop=false;

  // counter for derived task ticket file names
  static private int     sDTCounter         =0;
  
  // threads and tasks
  static private int            sMaxWorkerThreads=5;
  
  // cancel handlers
  private static ArrayList      sTaskCancelHandlers=new ArrayList(5);

  // ShutDown handlers
  private static ArrayList      sTaskShutDownHandlers=new ArrayList(5);
  
  private static TW_ITaskFactory         sTaskFactory=null;
  private static BGM_IHandler        sTWInterfaceExtension=null;

  private static TW_ITaskCancelHandler   iTaskCancelHandler=null;
  private static TW_ITaskShutDownHandler iTaskShutDownHandler=null;
  
  // an almost unique suffix string
  private static String                      sAlmostUnique=null;
  private static String sMasterHost                        =null;
  
  static {
    // Any task.donotwritetickets value above 0 turns off the ticket dumps written for tasks
    // created offline.
    try {
      // ticket to file option
      int lDumpTytoFile=Integer.getInteger("task.donotwritetickets",0).intValue();
      if(lDumpTytoFile>0)
        sDTTicketsToFile=false;
    }
    catch(Exception e) {e.printStackTrace();}
    try {
      // oredirection option
      int lDoORedir=Integer.getInteger("task.oredir",0).intValue();
      if(lDoORedir<=0)
        sDoORedirection=false;
      // oredirection never stop
      int lNeverStop=Integer.getInteger("task.oredir.neverstop",1).intValue();
      if(lNeverStop>0)
        sORedirectionNeverStop=true;
    }
    catch(Exception e) {e.printStackTrace();}
    try {
      // This is the current time in milliseconds modulo 10000, always 0..9999. For example,
      // 1234567 ms gives "4567". It is combined with iTmpCounter in temp file names.
      sAlmostUnique=String.valueOf(System.currentTimeMillis()%10000);
    }
    catch(Throwable toIgnore) { }
    finally { if(sAlmostUnique==null) sAlmostUnique=""; }

    // intermediate events possible for sub-tasks
    int lSentEventsPossible=Integer.getInteger("task.intermediateevents",1).intValue();
    // This assignment survives only because the field declared further down has no initializer.
    // Static initializers run in textual order, so adding "= false" to that declaration would
    // reset the flag after this block has run.
    if(lSentEventsPossible>0)
      sIntermediateEvents=true;
  }
  private static final String sResourcesTasksKey="Resources/Tasks/";
  private static final String sTasksTempDirKey  ="Resources/Tasks/TempDir";
  // if setting is active, send the temporal subtask events
  private static boolean sIntermediateEvents;
  
  /**
   * Lookup order: the bg.server property, then the master server name reported by the BGM server
   * on localhost, then this machine's host name, and finally "localhost". Offline skips the first
   * two. The first result is cached for the whole process, so the offline flag of the first caller
   * decides it.
   */
  static String BGServerHost(boolean iOffLine) {
    if(sMasterHost==null) {
      if(!iOffLine) {
        try{
          sMasterHost=System.getProperty("bg.server");
        }catch(Exception e){}
      }
      if(!iOffLine && null==sMasterHost) {
        try{
          BGM_TProxy bgmClient=new BGM_TProxy("localhost");
          sMasterHost=bgmClient.MasterServerName();
          bgmClient.CancelConnection();
        }catch(Exception onlyMasterServer) {
        }
      }
      if(sMasterHost==null) {
        try {
          sMasterHost=InetAddress.getLocalHost().getHostName();
        }
        catch(Exception cant) { cant.printStackTrace(); }
      }
      if(null==sMasterHost)
        sMasterHost="localhost";
    }
    return sMasterHost;
  }

  //
  private boolean     iOffLine;
  private boolean     iCorba;
  private boolean     iThreadSafe;
  private boolean     iRunPrompt;
  private boolean     iShuttingDown;
  private Class       iTaskClass;
  private TW_ITaskFactory iTaskFactory;
  private SimpleQueue iTaskQueue;
  private Hashtable   iTasks;
  private Hashtable   iTaskThreads;
  private TW_TTask    iActiveT;
  private String      iLastActiveTID;
  private TW_ITaskPrompt   iPrompt;
  private int         iTimeOut;
  String              iServerName;
  private boolean         iIsCanceled;
  private Vector      iWorkers;
  private int         iMaxWorkerThreads;
  
  private long        iTiCounter;
  private long        iTmpCounter;
  
  private TM_TProxy    iTMProxy;
  private Object       iTMProxyLock=new Object();
  private A_TProxy     iAAProxy;
  private Object       iAAProxyLock=new Object();
  private WM_TProxy    iWMProxy;
  private Object       iWMProxyLock=new Object();
  private Log_TProxy      iLogProxy;
  private CFS_TProxy iCFSProxy;
  private Object      iCFSProxyLock=new Object();
  private AT_TProxy   iATProxy;
  private Object      iATProxyLock=new Object();
  private J_TProxy   iJProxy;
  private Object      iJProxyLock=new Object();
  private P_TProxy iProductProxy;
  private Object      iPProxyLock=new Object();
  private FS_TProxy   iFSProxy;
  private Object      iFSProxyLock=new Object();
  private CW_TProxy   iCWProxy;
  private Object      iCWProxyLock=new Object();

  private static TEventSender sEventSender=null;
  private TW_TBGMServer iBGMServer;
  private T_TDefaultProxyProvider iTNProxies;
  
  private TRedirHandler iRedirHandler;
  
  // keys for task messages
  static final String sPromptThreadName="ControllerPrompt";
  static final String sMsgSeverity="Severity";
  static final String sMsgMessage="Message";
  static final String sMsgParameters="Parameters";
  
  /**
   * starts and stops the forwarding of std out and std err
   * to the controller, which chains the output to the log
   * of the last active task
   * stopping is done by a separate daemon thread
  */
  private static class TRedirHandler implements Runnable{
    private Byte iLock=new Byte((byte)4);
    private boolean iOffLine;
    private OutForwarder iForwarder;
    private boolean iNeverStopRedir=false;
    
    TRedirHandler(boolean pOffLine, OutForwarder pForwarder){
      iOffLine=pOffLine;
      iForwarder=pForwarder;
    }
    
    void SetNeverStopRedir(boolean pNeverStop){
      iNeverStopRedir=pNeverStop;
    }
    
    /**
     * start chaining off of std out
     */
    void StartIORedirection() {
      // don't try redirect output for redir off or offline
      if(iOffLine || !sDoORedirection)
        return;
      // Start and the asynchronous stop in run() share one lock, so a stop cannot interleave with
      // a start.
      synchronized(iLock) {
        try {
          OutRedirector lORout=OutRedirector.GetStdOutRedirector();
          OutRedirector lORerr=OutRedirector.GetStdErrRedirector();

          lORout.SetForwarder(iForwarder);
          lORout.Start();

          lORerr.SetForwarder(iForwarder);
          lORerr.Start();
        }
        catch(Throwable e) {} // not handled, keep rolling
      }
    }
    
    /**
     * stop forward to log file of stdout but
     * allow this to occur not synchronously
     */
    void StopIORedirection() {
      // don't try redirect output for redir off ...
      if(iOffLine || !sDoORedirection || iNeverStopRedir)
        return;
      try{
        // Resetting the redirectors runs on a daemon thread so the unregistering worker does not
        // wait for it.
        Thread lThread=new Thread(this,"RedirectorCloser");
        lThread.setDaemon(true);
        lThread.start();
      }
      catch(Throwable ignore) {
      }
    }
    
    public void run(){
      synchronized(iLock) {
        try {
          OutRedirector lORout=OutRedirector.GetStdOutRedirector();
          OutRedirector lORerr=OutRedirector.GetStdErrRedirector();
    
          lORout.SetForwarder(null);
          lORout.Reset();
    
          lORerr.SetForwarder(null);
          lORerr.Reset();
        }
        catch(Throwable ignore) {
          // not handled, keep rolling
        }
      }
    }
  }

  static void ToStdOut(String pMessage){
    Thread lCurrentT=Thread.currentThread();
    System.out.println(lCurrentT.getName()+">"+pMessage);
  }


  // shadow controller
  private TW_TTaskController() {
    // A shadow controller has no task class, queue or task maps. Only the proxy, logging and event
    // helpers may be used on it.
    iOffLine  =false;
    iCorba    =true;
    iServerName=null;
    iTimeOut=-1;
    iShuttingDown=false;
    iThreadSafe=true;
    iRunPrompt=false;
    iTaskClass=null;
    iTaskQueue=null;
    iTasks=null;
    iTaskThreads=null;
    iActiveT=null;
    iLastActiveTID=null;
    iPrompt=null;
    iIsCanceled=false;
    iMaxWorkerThreads=1;
    iWorkers=null;
    iTiCounter=1;
    iTmpCounter=1;
    iTMProxy=null;
    iLogProxy=null;
  }
  
  void Free() {
    if(iTMProxy!=null)
     iTMProxy.CancelConnection();
    if(iLogProxy!=null)
     iLogProxy.CancelConnection();
    if(iCFSProxy!=null)
      iCFSProxy.CancelConnection();
    if(iCWProxy!=null)
      iCWProxy.CancelConnection();
    if(iFSProxy!=null)
      iFSProxy.CancelConnection();
    if(iJProxy!=null)
     iJProxy.CancelConnection();
    // sEventSender is static, so freeing any controller stops the sender shared by all. The next
    // GetEventSender creates a new one.
    if(sEventSender!=null)
      sEventSender.Stop();
    sEventSender=null;
  }
  
  static void SetTaskFactory(TW_ITaskFactory pFactory){
    sTaskFactory=pFactory;
  }

  // install callback for extending basic default interface
  static void SetInterfaceExtension(BGM_IHandler pCallback){
    sTWInterfaceExtension=pCallback;
  }

  static TW_TTaskController CreateShadowTaskController() {
    return(new TW_TTaskController());
  }
  
  /**
   * constructor
   * @param pOffLine running as executable, no corba
   * @param pCorba running with corba intercepted invocations
   * @param pClass class name for the running task
   * @param pThreadSafe true if task is reentrant, false otherwise
   * @param pServerName name for subscription at name service
   * @param pTimeOut (milisecs) to wait in the event loop,
   *                 a -1 value signifies forever(server)
   * @param pMaxWoks maximum number of workers, the default value
   *                 is used if the value sent as parameter is not positive
   * @exception ClassNotFoundException
   * @exception Exception
   */
  TW_TTaskController(boolean pOffLine,boolean pCorba,String pClass,boolean pThreadSafe,
                     String pServerName,int pTimeOut,int pMaxWoks)
    throws ClassNotFoundException, Exception{
    iOffLine=pOffLine;
    iCorba=pCorba;
    iServerName=pServerName;
    iTimeOut=pTimeOut;
    iShuttingDown=false;
    iThreadSafe=pThreadSafe;
    iRunPrompt=false;
    iTaskClass=Class.forName(pClass);
    iTaskFactory=sTaskFactory;
    iTaskQueue=new SimpleQueue();
    iTasks=new Hashtable(10);
    iTaskThreads=new Hashtable(10);
    iActiveT=null;
    iLastActiveTID=null;
    iPrompt=null;
    iIsCanceled=false;
    iRedirHandler=new TRedirHandler(iOffLine,this);
    iRedirHandler.SetNeverStopRedir(sORedirectionNeverStop);
    // see for the maximum number of worker threads
    iMaxWorkerThreads=(pMaxWoks>0)?pMaxWoks:sMaxWorkerThreads;
    // if running client server
    if(iCorba) {
      int lProcessID=BG_TUtils.ProcessID();
      if(lProcessID>=0)
        iBGMServer=new TW_TBGMServer(iServerName,new BG_TUInt32(lProcessID));
      else
        iBGMServer=new TW_TBGMServer(iServerName);
      iBGMServer.SetHandler(this);
    }
    else if(IsServer())
      iRunPrompt=true;
    iWorkers=new Vector(5);
    iTiCounter=1;
    iTmpCounter=1;
    iTMProxy=null;
    iLogProxy=null;
    // If the log proxy cannot be created, task logging silently becomes a no-op, because
    // LogForTask returns when the proxy is null.
    if(!iOffLine){
      try {
        iLogProxy=new Log_TProxy(BGServerHost(iOffLine));
      }
      catch(Throwable ignore){
        ignore.printStackTrace();
      }
    }
    // Only the first pending handler from the task class's package is claimed, and it is removed
    // from the static list, so it binds to this controller alone.
    Iterator lItCancel=sTaskCancelHandlers.iterator();
    while(lItCancel.hasNext()){
      if(AssociateCancelHandler((TW_ITaskCancelHandler)lItCancel.next())){
        lItCancel.remove();
        break;
      }
    }
    Iterator lItShutDown=sTaskShutDownHandlers.iterator();
    while(lItShutDown.hasNext()){
      if(AssociateShutDownHandler((TW_ITaskShutDownHandler)lItShutDown.next())){
        lItShutDown.remove();
        break;
      }
    }
    // observing task factories for the server
    if(iTaskFactory!=null && iTaskFactory instanceof Observer)
      ((Observer)iTaskFactory).update(null,iBGMServer);     
  }
  
  boolean OffLine(){
    return(iOffLine);
  }

  boolean ThreadSafe(){
   return(iThreadSafe);
  }
  
  boolean Corba(){
    return(iCorba);
  }
  
  boolean IsServer() {
    return(-1==iTimeOut);
  }
  
  boolean IsCanceled(){
    return(iIsCanceled);
  }

  boolean IsForTask(String pTaskClass) {
    return(iTaskClass.getName().equals(pTaskClass));
  }
  
  BGM_TServer GetBGMServer() {
    return(iBGMServer);
  }
  
  T_IProxyProvider GetTNProxies(){
    // Both clients are registered under the host of the element server client. A failure leaves
    // the provider in place with whatever was registered before the failure.
    if(null==iTNProxies){
      synchronized(this){
        if(null==iTNProxies){
          iTNProxies=new T_TDefaultProxyProvider();
          try{
            BGM_TClient lElemServerClient=GetJProxy().GetBGMClient();
            String lHostName=lElemServerClient.GetHost();
            iTNProxies.RegisterBGMClient(lHostName,"ElemServer",lElemServerClient);
            iTNProxies.RegisterBGMClient(lHostName,"WFMgr",
                                         GetWMProxy().getBGMClient());
          }
          catch (Exception e){e.printStackTrace();}
        }
      }
    }
    return(iTNProxies);
  }

  private void InitTMProxy() throws Exception {
    if(null!=iTMProxy)
      return;
    // Double-checked creation: at most one connection per controller, opened on first use.
    synchronized(iTMProxyLock) {
      if(null==iTMProxy)
        iTMProxy=new TM_TProxy(BGServerHost(iOffLine));
    }
  }

  AT_TProxy GetATProxy() throws Exception {
    if(null!=iATProxy)
      return(iATProxy);
    synchronized(iATProxyLock) {
      if(null!=iATProxy)
        return(iATProxy);
      iATProxy=new AT_TProxy(BGServerHost(iOffLine));
    }
    return(iATProxy);
  }

  CFS_TProxy GetCFSProxy() throws Exception {
    if(null!=iCFSProxy)
      return(iCFSProxy);
    synchronized(iCFSProxyLock) {
      if(null==iCFSProxy){
        iCFSProxy=new CFS_TProxy(BGServerHost(iOffLine));
      }
      // advise about cachabled paths association
      try{
        // Cacheable paths are registered by callers that reach the lock. For a product tree name
        // like "bg_prog_foo", these paths are "Devices/Classes", "Resources/bg_prog_foo" and
        // "Resources/tname_foo". Registration failures are only printed.
        iCFSProxy.addCacheabledPath("Devices/Classes");
        String lProductName=BG_TUtils.ProductTreeName().toLowerCase();
        iCFSProxy.addCacheabledPath("Resources/"+lProductName);
        String lProgPrefix="bg_prog_";
        int lSepIndex=lProductName.indexOf(lProgPrefix);
        if(lSepIndex>=0){
          String lTName=lProductName.substring(lSepIndex+lProgPrefix.length());
          iCFSProxy.addCacheabledPath("Resources/tname_"+lTName);
        }
      }
      catch(Throwable ignorable){
        ignorable.printStackTrace();
      }
    }
    return(iCFSProxy);
  }

  J_TProxy GetJProxy() throws Exception {
    if(null!=iJProxy)
      return(iJProxy);
    synchronized(iJProxyLock) {
      if(null!=iJProxy)
        return(iJProxy);
      iJProxy=new J_TProxy(BGServerHost(iOffLine),true);
    }
    return(iJProxy);
  }

  P_TProxy GetProductProxy() throws Exception {
    if(null!=iProductProxy)
      return(iProductProxy);
    synchronized(iPProxyLock) {
      if(null!=iProductProxy)
        return(iProductProxy);
      iProductProxy=new P_TProxy(GetJProxy().GetBGMClient());
    }
    return(iProductProxy);
  }

  FS_TProxy GetFSProxy() throws Exception {
    if(null!=iFSProxy)
      return(iFSProxy);
    synchronized(iFSProxyLock) {
      if(null!=iFSProxy)
        return(iFSProxy);
      iFSProxy=new FS_TProxy(BGServerHost(iOffLine));
    }
    return(iFSProxy);
  }
  
  CW_TProxy GetCWProxy() throws Exception {
    if(null!=iCWProxy)
      return(iCWProxy);
    synchronized(iCWProxyLock) {
      if(null!=iCWProxy)
        return(iCWProxy);
      iCWProxy=new CW_TProxy(BGServerHost(iOffLine));
    }
    return(iCWProxy);
  }
  
  WM_TProxy GetWMProxy() throws Exception {
    if(null!=iWMProxy)
      return(iWMProxy);
    synchronized(iWMProxyLock) {
      if(null!=iWMProxy)
        return(iWMProxy);
      iWMProxy=new WM_TProxy(BGServerHost(iOffLine),false);
    }
    return(iWMProxy);
  }

  A_TProxy GetAAProxy() throws Exception {
    if(null!=iAAProxy)
      return(iAAProxy);
    synchronized(iAAProxyLock) {
      if(null!=iAAProxy)
        return(iAAProxy);
      iAAProxy=new A_TProxy(BGServerHost(iOffLine),false);
    }
    return(iAAProxy);
  }

  TEventSender GetEventSender(){
    if(null!=sEventSender)
      return(sEventSender);
    // The sender is static, so the lock is the class object rather than this instance.
    synchronized(getClass()){
      if(null!=sEventSender)
        return(sEventSender);
      sEventSender=new TEventSender(BGServerHost(iOffLine));
    }
    return(sEventSender);
  }
  
  /**
   * A null ticket yields null. Reflection failures are rethrown as a BGM server, but end the
   * process with exit code 1 when running directly. The ticket must provide a task id.
   */
  private TW_TTask CreateTaskWrapper(AT_TTicket pT) throws Exception {
    TW_TTask lResult=null;
    if(pT==null)
      return(lResult);
    try {
      if(iTaskFactory==null)
        lResult=(TW_TTask)iTaskClass.newInstance();
      else
        lResult=iTaskFactory.CreateTask(pT);
      lResult.SetTaskController(this);
      lResult.SetTicket(pT);
      // a command is required
      if(lResult.TaskID()==null)
        throw new Exception("Bad ticket:missing taskid");
    }
    catch(IllegalAccessException e) {
      e.printStackTrace();
      if(iCorba)
        throw (Exception)e.fillInStackTrace();
      else
        System.exit(1);
    }
    catch(InstantiationException e) {
      e.printStackTrace();
      if(iCorba)
        throw (Exception)e.fillInStackTrace();
      else
        System.exit(1);
    }
    return(lResult);
  }

  /**
   * loop for allowing this run method to
   * be used as a thread runner
   */
  public void run(){
    /*
     * start queue working
     */
    iTaskQueue.StartWorking();
    /*
     * run for a single event loop
     * or process all submited requests
     * and direct client prompt commands
     * uses current(main) thread
     * if client server
     */
    if(iCorba)
      RunCorba();
    else
      RunDirect();
    /*
     * stop queue from receiving and
     * throwing exceptions to waiting
     * processes
     */
    iTaskQueue.StopWorking();
    /*
     * join with worker threads 
     * that are working at this time or
     * that have collected input from the queue
     */ 
    JoinWithWorkers();
  }
  
  /**
   * join with all workers
   */
  private void JoinWithWorkers(){
    // enumerate fills at most the array size. Workers are found by the "Worker_" name prefix given
    // in StartNewWorker, so renaming those threads would break this join.
    Thread lThreads[];
    int lCount=Thread.activeCount();
    lThreads=new Thread[lCount];
    lCount=Thread.enumerate(lThreads);
    for(int i=0;i<lThreads.length;i++){
      Thread lT=lThreads[i];
      if(lT!=null && lT.getName().startsWith("Worker_")){
        try{
          lT.join();
        }
        catch(Exception e){ e.printStackTrace();}
      }
    }
  }
  
  /**
   * client server loop
   */
  void RunCorba(){
    // if not a reentrant task start a worker thread beforehand
    if(!iThreadSafe)
      StartNewWorker();
    // A normal return from EventLoop ends the loop. A throw triggers a shutdown without dispose,
    // unless one already set iIsCanceled. Either way the loop ends after one pass.
    while(!iIsCanceled){
      try{
        iBGMServer.EventLoop(iTimeOut);
        iIsCanceled=true;
      }
      catch(Throwable t){
        t.printStackTrace();
        if(!iIsCanceled){
          try{
            DoShutDown(false);
          }
          catch(Exception e){ e.printStackTrace();}
        }
        iIsCanceled=true;
      }      
    }
  }
  
  /**
   * executing directly tasks
   */
  void RunDirect(){
    // uses for the purpose a prompt
    Thread      lPromptThread=null;
    // whether the prompt is textual
    boolean     lTextPrompt=false;
    if(iRunPrompt){
      if(lTextPrompt){
        if(iPrompt==null)
          iPrompt=new TW_TTaskPrompt(this);
        lPromptThread=new Thread((Runnable)iPrompt,sPromptThreadName);
        // if not a server prompt khould end with daemon threads
        if(!IsServer())
          lPromptThread.setDaemon(true);
        lPromptThread.start();
      }
      else {
        if(iPrompt==null)
          iPrompt=new TW_TTaskGUIPrompt(this,iTaskClass.getName());
        ((Frame)iPrompt).setVisible(true);
      }
      if(iPrompt!=null)
        iPrompt.SetTaskContents(ListTasks());
    }
    // set and start worker threads
    Vector lThreadsV=new Vector(1+iMaxWorkerThreads);
    if(!iThreadSafe)
      lThreadsV.addElement(StartNewWorker());
    else {
      // allow for new workers for waiting tasks
      int lNbto=iTaskQueue.NbrOfEntries();
      for(int i=0;i<lNbto;i++){
        Thread lT=StartNewWorker();
        if(lT!=null)
          lThreadsV.addElement(lT);
      }
    }
    // join with worker threads
    Thread lThreads[]=new Thread[lThreadsV.size()];
    int a=0;
    for(Enumeration e=lThreadsV.elements();e.hasMoreElements();)
      lThreads[a++]=(Thread)e.nextElement();
    // Outside server mode, the prompt is cancelled once all workers have finished. In server mode,
    // this waits on the prompt instead.
    if(!IsServer()){
      try {
        for(int i=0;i<lThreads.length;i++)
          lThreads[i].join();
      }
      catch(Exception e){ e.printStackTrace();}
      if(iPrompt!=null)
        iPrompt.Cancel();
    }
    else {
      if(lTextPrompt){
        if(lPromptThread!=null){
          try {
            lPromptThread.join();
          }
          catch(Exception e){ e.printStackTrace();}
        }
      }
      else
        iPrompt.Join();
    }
  }
  
  /**
   * set the maximum number of worker threders
   */
  static void SetMaxWorkerThreads(int pMaxWorkers){
    sMaxWorkerThreads=pMaxWorkers;
  }
  
  /**
   * start a worker thread
   * for processing the next task in the task queue
   * @return the thread or null if refused 
   */
  Thread StartNewWorker(){
    // Workers are named Worker_1, Worker_2 and so on. Null is returned once iMaxWorkerThreads
    // workers are held in iWorkers.
    Thread  lNewWorker=null;
    synchronized(iWorkers){
      if(iWorkers.size()<iMaxWorkerThreads){
        TW_TTaskWorker lWorker=new TW_TTaskWorker(this);
        iWorkers.addElement(lWorker);
        lNewWorker=new Thread(lWorker,"Worker_"+iWorkers.size());
        lNewWorker.start();
      }
    }
    return(lNewWorker);
  }
  
  /**
   * Cancels execution of a task
   */
  public void Cancel(String pTaskID) throws Exception {
    Cancel(pTaskID,null);
  }

  private void Cancel(String pTaskID,String pUserID) throws Exception {
    try{
      CancelTask(pTaskID,pUserID);
    }
    catch(Exception e){
      throw BG_EException.ThrowExc(e);
    }    
  }

  /**
   * execute a task for the given ticket
   * @param pTicket
   * @exception throws Throwable
   * @return the ticket passed in, with its execution status set
   */
  public AT_TTicket Execute(AT_TTicket pTicket) throws Throwable {
    TW_TTask lStartedTask=null;
    try {
      // create wrapper for the new ticket
      lStartedTask=CreateTaskWrapper(pTicket);
      try{
        SetStage(lStartedTask.TaskID(),
                      "Starting",
                      true);
      }
      catch(Throwable ignore){}
      RegisterTask(lStartedTask);
      // do something with the task
      // set the information for the ticket
      pTicket.SetExecutionStatus(
        TW_TTask.Task2TicketStatus(lStartedTask.DoExecuteCorba()));
    }
    catch(Exception e){
      // A cancel maps to ticket status 5 and a missing licence to status 3. Any other exception is
      // rethrown wrapped.
      if(e instanceof TW_ETaskCanceled)
        pTicket.SetExecutionStatus(5);
      else if(e instanceof TW_ENoLic){
        if(lStartedTask!=null){
          lStartedTask.AddMessage("ERROR",
                                  "taskmonitor.err.tasknolic",
                                  e.getMessage());
        }
        pTicket.SetExecutionStatus(3);
      }
      else
        throw BG_EException.ThrowExc(e);
    }
    finally{
      // After every execution during shutdown, the server is unbound so it takes no new work.
      // Errors are ignored.
      try{if(ShuttingDown()){iBGMServer.UnBind();}}catch(Throwable ignore){}
    }
    return(pTicket);
  }
  
  /**
   * Shuts the server down.
   */
  public void ShutDown() throws Exception {
    try{
      // TW_TBGMServer overrides Shutdown and ends by calling DoShutDown(true).
      iBGMServer.Shutdown(); // shutdown will call back real dispose 
    }
    catch(Exception e){
      throw BG_EException.ThrowExc(e);
    }    
  }
  
  /**
   * marks the controller as finishing and, unless a
   * shutdown handler refuses, cancels all registered tasks
   * @param pDispose will also terminate the server
   */
  private void DoShutDown(boolean pDispose) throws Exception {
    Finish();
    try{
      boolean lDo=true;
      // the associated shutdown handler
      if(iTaskShutDownHandler!=null)
        lDo=iTaskShutDownHandler.ShutDown();
      // otherwise all registered shutdown handlers
      else {
        // shutdown anyway if no hadle
        for(Iterator lIt=sTaskShutDownHandlers.iterator();lIt.hasNext();){
          TW_ITaskShutDownHandler lCb=((TW_ITaskShutDownHandler)lIt.next());
          if(!lCb.ShutDown())
            lDo=false;
        }
      }
      // Terminating the server happens only for a BGM server and only when disposing.
      if(lDo){
        iIsCanceled=true;
        // just cancel all tasks in execution
        String lP[]=ListTasks();
        // cancel all tasks
        for(int i=0;i<lP.length;i++)
          CancelTask(lP[i],null);
        if(iCorba && pDispose){
          iBGMServer.Terminate();
        }
      }
    }
    catch(Exception e){
      e.printStackTrace();
      throw e;
    }    
  }
  
  /**
   * true once the controller is shutting down
   */
  public boolean ShuttingDown() {
    return ShuttingDownT();
  }
  
  boolean ShuttingDownT() {
    return(iShuttingDown);
  }
  
  void Finish(){
    iShuttingDown=true;
  }
  
  /**
   * registering the new task
   * under the client map
   */
  void RegisterTask(TW_TTask pT) throws TW_ETaskException {
    if(pT==null)
      return;
    if(iIsCanceled)
      throw new TW_ETaskException("Controller shut down!");
    synchronized(iTasks){
      String lId=pT.TaskID();
      // A Byte value is the placeholder CancelTask stores when a cancel arrives for an id that is
      // not registered yet. The late-arriving task is cancelled at once and then stored in place
      // of the placeholder. A second real task with the same id is rejected.
      if(iTasks.containsKey(lId)){
        Object lPrevious=iTasks.get(lId);
        if(lPrevious!=null && !(lPrevious instanceof Byte))
          throw new TW_ETaskException("Illegal task ID:"+lId);
        // a cancel is in progress for the same task id
        else if(lPrevious!=null && lPrevious instanceof Byte){
          pT.Cancel();
          // should be overwritten
          iTasks.remove(lId);
        }
      }
      iTasks.put(lId,pT);
    }
    if(iPrompt!=null)
      iPrompt.SetTaskContents(ListTasks());
  }
  
  void UnRegisterTask(TW_TTask pT){
    synchronized(iTasks){
      String lId=pT.TaskID();
      iTasks.remove(lId);
    }
    if(iPrompt!=null)
      iPrompt.SetTaskContents(ListTasks());
  }

  String[] ListTasks(){
    String lR[]=null;
    synchronized(iTasks){
      lR=new String[iTasks.size()];
      Enumeration e=iTasks.keys();
      int a=0;
      while(e.hasMoreElements()){
        lR[a++]=(String)e.nextElement();
      }
    }
    return(lR);
  }
  
  /**
   * worker threads register and unregister here
   * the worker thread is chained to the task wrapper
   * while executing
   * iActiveT is used to know when to start/stop redirection
   */
  void RegisterWorkerThread(TW_TTask pTaskWrapper) {
    synchronized(iTaskThreads){
      // Only a task that captures output can become the active task. The first such task wins
      // while it runs. iLastActiveTID stays set after that task ends, so later redirected output
      // still goes to its log.
      if(iActiveT==null && pTaskWrapper.IsCaptureOutput()){
        iActiveT=pTaskWrapper;
        iLastActiveTID=iActiveT.TaskID();
      }
      // remember the thread and the wrapper
      iTaskThreads.put(Thread.currentThread().getName(),pTaskWrapper);
      if(iActiveT!=null)
        iRedirHandler.StartIORedirection();
    }
  }
  
  void UnRegisterWorkerThread() {
    synchronized(iTaskThreads){
      // Threads are keyed by name, so worker thread names must be unique. If several remaining
      // tasks capture output, the last one in enumeration order becomes active. Redirection stops
      // only when the leaving task captured output and no capturing task remains.
      iTaskThreads.remove(Thread.currentThread().getName());
      boolean lStopIORedir=false;
      if(iActiveT!=null){
        lStopIORedir=iActiveT.IsCaptureOutput();
      }
      iActiveT=null;
      // try choose another active task if any from worker list
      // that captures output
      if(iTaskThreads.size()>0){
        for(Enumeration eW=iTaskThreads.elements();eW.hasMoreElements();){
          TW_TTask lTW=(TW_TTask)eW.nextElement();
          if(lTW.IsCaptureOutput()){
            iActiveT=lTW;
            iLastActiveTID=iActiveT.TaskID();
          }
        }
      }
      if(lStopIORedir && iActiveT==null){
        iRedirHandler.StopIORedirection();
      }
    }
  }
  
  /**
   * returns null if nothing found
   */
  TW_TTask CurrentTask() {
    // Tasks are looked up by thread name; a thread that is not a worker gets null.
    return((TW_TTask)iTaskThreads.get(Thread.currentThread().getName()));
  }
  
  /**
   * printing out info messages and such
   * @param pTextMsg
   */
  private void LogServerMsg(String pTextMsg){
    try {
      LogServerMsg(null,pTextMsg);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * printing out info messages and such
   * @param pTaskID
   * @param pTextMsg
   */
  private void LogServerMsg(String pTaskID,String pTextMsg) throws Exception {
    if(pTaskID==null)
      TW_TTaskController.ToStdOut(pTextMsg);
    else
      TW_TTaskController.ToStdOut("TASK " + pTaskID + ":" + pTextMsg);
  }

  /**
   * logging messages for task
   * @param pTaskID
   * @param pTextMsg
   * @exception Exception
   */
  void LogForTask(String pTaskID,String pTextMsg) throws Exception {
    // no ExtendedLog if off line!
    if(iLogProxy==null)
      return;
    iLogProxy.writeLinesTaskId(pTaskID,pTextMsg);
  }


  /**
   * logging messages for task
   * @param pTaskID
   * @param pTextMsg
   * @param aAltLog
   * @exception Exception
   */
  void LogForTask(String pTaskID,String pTextMsg,Log_TProxy aAltLog) throws Exception {
    // The alternative log is used only when this controller has no log proxy of its own.
    Log_TProxy lLogToUse=(null!=iLogProxy)?iLogProxy:aAltLog;
    if(lLogToUse==null)
      return;
    lLogToUse.writeLinesTaskId(pTaskID,pTextMsg);
  }

  void TraceForTask(String pTaskID,String pTextMsg){
    if(iOffLine)
     System.err.println(new StringBuilder(pTextMsg.length()+20).append(pTaskID).append(":").append(pTextMsg).toString());
    else {
      try {
        LogForTask(pTaskID,pTextMsg);
      }
      catch(Throwable ignorable){
      }
    }
  }

  /**
   * messages for currently executing task
   * returns the formatted message or null
   * if it equals all previous messages
   */
  String AddMessage(String pTaskID,String pSeverity,String pMsg,Vector pParams,
                  String[] pPrevs, boolean pPush) throws Exception {
    String lGivenMessage=null;
    // push message to task monitor
    // format message parts if parameters given
    if(pParams!=null && pParams.size()>0){
      Object[] lMsgV=new Object[pParams.size()];
      pParams.copyInto(lMsgV);
      // The number of '{' characters is compared with the parameter count. All braces are counted,
      // quoted ones included. When they differ, one placeholder per parameter is appended. For
      // example, "Copied" with 2 parameters becomes "Copied {0}  {1} " and then gets a newline.
      // "{0} of {1}" with 2 parameters is left unchanged.
      int lnbO=CountChar(pMsg,'{');
      String lFixedMsg=pMsg;
      if(lnbO!=lMsgV.length) lFixedMsg+=MakeArgsLoc(lMsgV.length);
      // append RET of course
      lGivenMessage=MessageFormat.format(lFixedMsg+"\n",lMsgV);
    }
    else
      lGivenMessage=pMsg+"\n";
      
    // The message is suppressed, and null is returned, only when every previous message equals it.
    // A null entry in pPrevs counts as a difference and ends the scan.
    boolean lTrulyDifferent=false;
    for(int i=0;i<pPrevs.length;i++){
      if(pPrevs[i]==null){
        lTrulyDifferent=true;
        break;
      }
      if(!pPrevs[i].equals(lGivenMessage))
        lTrulyDifferent=true;
    }
    if(!lTrulyDifferent)
      lGivenMessage=null;
    else if(lGivenMessage!=null){
      // push just to std output
      if(iOffLine){
        StringBuilder lToLog=new StringBuilder(100);
        lToLog.append("TASK ").append(pTaskID);
        lToLog.append(pSeverity).append(":");
        lToLog.append(lGivenMessage);
        TW_TTaskController.ToStdOut(lGivenMessage=lToLog.toString());
      }
      else if(pPush){
        // The raw pattern pMsg and the parameter vector are sent, not the formatted text.
        InitTMProxy();
        Hashtable lM_msg=new Hashtable(3);
        lM_msg.put(TW_TTaskController.sMsgSeverity,pSeverity);
        lM_msg.put(TW_TTaskController.sMsgMessage,pMsg);
        lM_msg.put(TW_TTaskController.sMsgParameters,pParams);
        iTMProxy.AddMessage(pTaskID,lM_msg);
      }
    }
    return(lGivenMessage);
  }
  
  void AddXMLMessage(String pTaskId,String pMessageKey,String pType,String[] pFormatArgs,Object[] pArgValues)
    throws Exception {
    if(!iOffLine){
      InitTMProxy();
      iTMProxy.AddXMLMessage(pTaskId,pMessageKey,pType,pFormatArgs,pArgValues);
    }
  }
  
  void AddXMLMessage(String pTaskId,Object pXMLMessage)
    throws Exception {
    if(!iOffLine){
      InitTMProxy();
      iTMProxy.AddXMLMessage(pTaskId,pXMLMessage);
    }
  }
  
  /**
   * notification, intermediate stages are only sent
   * if intermediate events are enabled
   */
  void SetStage(String pTaskID,String pStage,boolean pIntermediate) throws Exception {
    if(iOffLine){
      ToStdOut("TASK "+pTaskID+" STATUS :"+pStage);
      return;
    }
    else if(!pIntermediate || sIntermediateEvents){
      InitTMProxy();
      iTMProxy.SetStage(pTaskID,pStage,pIntermediate);
    }
  }
  
  void SetProgress(String pTaskID,int pPercentage) throws Exception {
    if(iOffLine){
      ToStdOut("TASK "+pTaskID+" PROGRESS :"+pPercentage+"%");
      return;
    }
    else {
      InitTMProxy();
      iTMProxy.SetProgress(pTaskID,pPercentage);
    }
  }
  
  void SetAttention(String pTaskID,String pWFAttention)  throws Exception {
    if(iOffLine){
      if("taskmanager.Attention".equals(pWFAttention))
        ToStdOut("TASK "+pTaskID+" went into Attention mode");
      else
        ToStdOut("TASK "+pTaskID+" went out of Attention mode");
      return;
    }
    else {
      InitTMProxy();
      // Attention changes go out as non-intermediate stages, so the intermediate-events switch
      // never filters them.
      iTMProxy.SetStage(pTaskID,pWFAttention,false);
    }
   
  }

  String CreateTask(String pTaskID, AT_TTicket pT,boolean pConfirm) throws Exception {
    String lNewID=null;
    // run a debug output
    if(iOffLine)
      lNewID=CreateTaskOffLineHelper(pT);
    else {
      InitTMProxy();
      // set the creation date as now
      pT.SetCreationTime(new Date());
      lNewID=iTMProxy.CreateTask(pT,pTaskID,pConfirm);
    }
    return(lNewID);
  }

  /** create new tasks
  * @param pRelatedTasks ids of related tasks
  *	@param pConfirm	don't return before creation is confirmed
  */
  String CreateTask(AT_TTicket pT,BG_TList pRelatedTasks,boolean pConfirm) throws Exception {
    String lNewID=null;
    // run a debug output
    if(iOffLine)
      lNewID=CreateTaskOffLineHelper(pT);
    else {
      InitTMProxy();
      // set the creation date as now
      pT.SetCreationTime(new Date());      
      lNewID=iTMProxy.CreateTask(pT,pRelatedTasks,pConfirm);
    }
    return(lNewID);
  }
  
  /**
   * A separate task manager connection is opened for each wait and always closed afterwards,
   * independent of the shared iTMProxy.
   */
  boolean WaitForTask(String pTaskID,int pMilisecs) throws Exception {
    if(IsCanceled())
      throw new TW_ETaskCanceled("Shutting down");
    TM_TProxy lRealTP=null;
    int lDutyLevel=0;
    try {
      lRealTP=new TM_TProxy(BGServerHost(iOffLine));
      return(lRealTP.WaitForTask(pTaskID,pMilisecs));
    }
    finally {
      if(lRealTP!=null)
        lRealTP.CancelConnection();
    }
  }
  
  Hashtable GetTaskInfo(String pTaskID) throws Exception {
    Hashtable lResult=null;
    if(iOffLine)
      return(lResult);
    InitTMProxy();
    lResult=iTMProxy.GetTaskInfo(pTaskID);
    return(lResult);
  }
  
  AT_TTicket GetTaskTicket(String pTaskID) throws Exception {
    AT_TTicket lResult=null;
    if(iOffLine)
      return(lResult);
    InitTMProxy();
    lResult=iTMProxy.GetTaskTicket(pTaskID);
    return(lResult);
  }
  
  void FinishTask(String pTaskID,AT_TTicket pT) throws Exception {
    if(iOffLine)
      return;
    InitTMProxy();
    iTMProxy.FinishTask(pTaskID,pT);
    return;
  }

  /**
   * send a finish pack to the task status server
   * @param pTaskID
   * @param pStatus
   * @param pMsgs
   */
  void FinishTask(String pTaskID,int pStatus,Vector pMsgs) throws Exception {
    if(iOffLine)
      return;
    InitTMProxy();
    if(pMsgs!=null){
      Hashtable lMsgs=new Hashtable(3);
      // Status 0 files the messages under "OK", 1 under "Warning", and any other value under
      // "Error".
      if(0==pStatus)
        lMsgs.put("OK",pMsgs);
      else if(1==pStatus)
        lMsgs.put("Warning",pMsgs);
      else
        lMsgs.put("Error",pMsgs);
      iTMProxy.FinishTask(pTaskID,pStatus,null,lMsgs);
    }  
    else
      iTMProxy.FinishTask(pTaskID,pStatus);
    return;
  }

  /**
   * set new temp file for the task
   * @param pTaskID
   * @param pTURL
   * @param pPreserveAfterTaskEnd
   * @exception Exception
   */
  void RegisterTempFile(String pTaskID,BG_TURL pTURL,
                        boolean pPreserveAfterTaskEnd) throws Exception {
    if(iOffLine) return;
    InitTMProxy();
    iTMProxy.RegisterTempFile(pTaskID,pTURL,pPreserveAfterTaskEnd);
  }


  /**
   * unregister a temp file
   * @param pTaskID
   * @param pToRemove
   * @exception Exception
   */
  void UnRegisterTempFile(String pTaskID,BG_TURL pToRemove) throws Exception {
    if(iOffLine) return;
    InitTMProxy();
    iTMProxy.UnRegisterTempFile(pTaskID,pToRemove);
  }

  /**
  * new child build task -
  * launches a new task and wait to finish
  *	@param pFatherTaskID	the id of the task that waits for the new
  */
  AT_TTicket LaunchSubTask(String pFatherTaskID, AT_TTicket pNewTask) throws Exception {
    if(IsCanceled())
      throw new TW_ETaskCanceled("Shutting down");
    AT_TTicket lResult=null;
    if(iOffLine){
      lResult=new AT_TTicket(pNewTask,false);
      // Offline, the sub-task is not run; a copy of the ticket comes back with id "OFFLINE-ST<n>".
      lResult.SetTaskID(new String("OFFLINE-ST"+iTiCounter++));
    }
    else {
      InitTMProxy();
      // set the creation date as now
      pNewTask.SetCreationTime(new Date());
      // set the max priority
      pNewTask.SetPriority(127);
      String lSubTaskID=iTMProxy.CreateTask(pNewTask,pFatherTaskID);
      // wait for the subtask to finish
      WaitForTask(lSubTaskID,-1);
      // get the ticket for the server
      lResult=iTMProxy.GetTaskTicket(lSubTaskID);
    }
    return(lResult);
  }

  private String CreateTaskOffLineHelper(AT_TTicket pToDebug){
    String lResult=null;
    if(!iOffLine) return(lResult);
    String lFN="";
    if(sDTTicketsToFile){
      try {
        lFN=CalcDerivedTaskTicketFileName(iOffLine);
        FileOutputStream lFOut=new FileOutputStream(lFN);
        BG_THumanReadableOutputStream lTOut=new BG_THumanReadableOutputStream(lFOut);
        lTOut.WriteObject(pToDebug);
        lFOut.flush();
        lFOut.close();
      }
      catch(Exception t) {t.printStackTrace();}
    }
    // return the file name
    lResult=FileName2TaskId(lFN);
    return(lResult);
  }
  
  // temp dir spec
  private static String sTempDirSpec=null;
  
  private static final String CalcTaskFileName(String pBaseName,boolean pOffLine){
    StringBuilder lResult=new StringBuilder(200);
    lResult.append(CalcTempDirSpec(pOffLine));
    lResult.append(File.separator);
    lResult.append(pBaseName);
    return(lResult.toString());
  }

  /**
   * Produces the output file name for a created task ticket
   * @param pOffLine
   * @return the ticket file name
   */
  private final String CalcDerivedTaskTicketFileName(boolean pOffLine){
    // The counter is static and shared by all controllers. For example, task class com.x.FooTask
    // on its third dump gives "<tempdir>/FooTaskDT3.ticket", and FileName2TaskId turns that into
    // task id "FooTaskDT3".
    sDTCounter++;
    String lTName=iTaskClass.getName();
    int lLr=lTName.lastIndexOf('.')+1;
    StringBuilder lResult=new StringBuilder(200);
    lResult.append(CalcTempDirSpec(pOffLine));
    lResult.append(File.separator);
    lResult.append(lTName.substring(lLr));
    lResult.append("DT");
    lResult.append(sDTCounter);
    lResult.append(".ticket");
    return(lResult.toString());
  }
  
  /**
   * Produces the temp dir for task files,
   * creating it if missing
   * @param pOffLine
   * @return the temp dir spec
   */
  static final String CalcTempDirSpec(boolean pOffLine){
    // Lookup order: the task.tempdir property, then the config server entry (online only), then
    // "<user.home>/Temp". The result is cached for the process and created if missing. Only an
    // exception from mkdir switches to the fixed fallback; a false return keeps the path.
    if(sTempDirSpec==null){
      sTempDirSpec=System.getProperty("task.tempdir");
      if(sTempDirSpec==null && !pOffLine){
        CFS_TProxy lProxy=null;
        try{
          BG_TURL lTDir=null;
          lProxy=new CFS_TProxy("localhost");
          lTDir=(BG_TURL)lProxy.Get(sTasksTempDirKey);
          sTempDirSpec=lTDir.LocalName();
        }
        catch(Throwable ignore){
          // if not using master-wf don't refer temp dir to usual pub configs
        }
        finally{
          if(lProxy!=null) lProxy.CancelConnection();
        }
      }
      if(sTempDirSpec==null){
        StringBuilder lResult=new StringBuilder(200);
        String lFldr=System.getProperty("user.home");
        lResult.append(lFldr);
        if(!lFldr.endsWith(File.separator))
          lResult.append(File.separator);
        lResult.append("Temp");
        sTempDirSpec=lResult.toString();
      }
      File lDir=new File(sTempDirSpec);
      if(!lDir.exists()){
        try{
          lDir.mkdir();
        }
        catch(Exception loneliness){
          loneliness.printStackTrace();
          sTempDirSpec="C:\\Temp";
        }
      }
    }
    return(sTempDirSpec);
  }

  /**
   * set new temp dir spec
   * @param pNew
   */
  static final void SetTempDirSpec(String pNew){
    sTempDirSpec=pNew;
  }


  /**
   * Produces the log file name for the task
   * in the form <base name>.log in the temp dir
   */
  BG_TURL GetLogFileSpec(String pBaseName) throws Exception {
    BG_TURL lResult=BG_TURL.LocalToBG_TURL(CalcTaskFileName(pBaseName,iOffLine)+".log");
    // keep always in the informative output where the log file is placed
    LogServerMsg(pBaseName," using logfile "+lResult);
    return(lResult);
  }
  
  /**
   * Produces a unique file name to
   * be used as temporary data support
   * @param pTaskAndDataID : the id of the task to register the new temp to
   * @param pBaseName : the part to be repeated with the entire file name
   * @param pSuffix : optional
   */
  String GetTempFileSpec(String pTaskAndDataID,String pBaseName,
                         String pSuffix) throws Exception {
    return(GetTempFileSpec_(pTaskAndDataID,pBaseName,pSuffix));
  }
  /**
   * Produces a unique file name.
   * Will be used within the task scope.
   * @param pTaskAndDataID : the id of the task to register the new temp to
   * @param pBaseName : the part to be repeated with the entire file name
   * @param pSuffix : optional
   */
  String GetShortTermFileSpec(String pTaskAndDataID,String pBaseName,
                              String pSuffix) throws Exception {
    return(GetTempFileSpec_(pTaskAndDataID,pBaseName,pSuffix));
  }
  
  /**
   * Produces a temp file name in the temp dir
   * @param pBaseName
   * @param pStamper
   * @param pSuffix
   * @return the file name
   */
  private String GetTempFileSpec_(String pBaseName,String pStamper,
                         String pSuffix) throws Exception {
    // the name has a time stamp
    StringBuilder lResult=new StringBuilder(200);
    // The name comes from the second argument only; GetTempFileSpec passes its base name into that
    // slot. For example, base "img", sAlmostUnique "4567", counter 12 and suffix ".tif" give
    // "<tempdir>/img_temp_456712.tif".
    lResult.append(CalcTaskFileName(pStamper,iOffLine));
    lResult.append("_temp_");
    lResult.append(sAlmostUnique).append(iTmpCounter++);
    lResult.append(pSuffix);
    return(lResult.toString());
  }
  
  /**
   * cleaning thread crushing the vm and possibly 
   * the process
   */
  private class TW_TTerminator implements Runnable{
    private boolean iClean;
    TW_TTerminator(boolean pClean){
      iClean=pClean;
    }
    /**
     * In the clean case, every worker gets an asynchronous throw on its current task. Otherwise
     * the thread waits 20 s if tasks remain, then starts a clean terminator if tasks still remain,
     * waits another 30 s and exits the process with code 1. The process always exits in that
     * branch, after 30 to 50 seconds.
     */
    public void run(){
      // try clean - asyncronous stop on current task
      if(iClean){
        ThrowCanceledOnExecute();
      }
      // for ordinary tasks to terminate properly
      else {
        if(iTasks.size()>0){
          try{
            Thread.sleep(20*1000);
          }
          catch(Throwable ignore){}
        }
        // try clean and return
        if(iTasks.size()>0){
          try{
            Thread lT=new Thread(new TW_TTerminator(true),"TW_TTerminator_Clean");
            lT.setDaemon(true);
            lT.start();
          }
          catch(Throwable ignore){}
        }
        // give the opportunity for clean to do the job
        try{
          Thread.sleep(30*1000);
        }
        catch(Throwable ignore){}
        // rude shuntdown
        System.exit(1);
      }
    }
    
    /**
     * stop all inner threads at once
     */
    private void ThrowCanceledOnExecute(){
      try{
        for(Enumeration e=iWorkers.elements();e.hasMoreElements();){
          ((TW_TTaskWorker)e.nextElement()).ThrowAsyncOnCurrent();
        }
      }
      catch(Throwable tioad){}
    }
  }

  /**
   * server with shut down scheme callback
   */
  private class TW_TBGMServer extends BGM_TServer {
    TW_TTerminator iTerminator=null;
    
    TW_TBGMServer(String pRegName){
      super(pRegName);
    }

    TW_TBGMServer(String pRegName,BG_TUInt32 pProcId){
      super(pRegName,pProcId);
    }

    public void SetDebugLevel(int p){
      super.SetDebugLevel(p);
      if(sTWInterfaceExtension!=null){
        Hashtable lM=new Hashtable(3);
        lM.put("M","SetDebugLevel");
        lM.put("P1",new Integer(p));
        try{
          sTWInterfaceExtension.Process(this,lM);
        }
        catch(Throwable e) {e.printStackTrace();}
      }
    }

    /**
     * unbinds, starts a terminator thread and
     * shuts the controller down
     */
    public BGM_TServer Shutdown() {
      // already shutting down
      iIsCanceled=true;
      if(iTerminator!=null)
        return(this);
      // first of all - stop WF service binding
      UnBind();
      // start a terminator glad him of his job and die as peacefully as possible
      iTerminator=new TW_TTerminator(false);
      // try start the terminator thread here
      try{
        Thread lThread=new Thread(iTerminator,"TW_TTerminator_Main");
        lThread.setDaemon(true);
        lThread.start();
      }
      catch(Throwable ignore){}
      super.Shutdown();
      try{DoShutDown(true);}catch(Throwable ignore){ignore.printStackTrace();}
      return(this);
    }
  }
  
  public Object Process(BGM_TServer pServer,Hashtable pTask) throws Exception{
    // Requests dispatch on "M" with arguments in "P1" and "P2". An Execute that arrives after
    // cancellation returns its ticket at once with status 5. Otherwise the call is handled
    // asynchronously and queued. Reentrant tasks also get a new worker, which is refused once the
    // maximum is reached.
    Object lResult=Boolean.TRUE;
    try{
      String lMethod=(String)pTask.get("M");
      // solving the given task
      if("Execute".equals(lMethod)){
        if(IsCanceled()){
          AT_TTicket lT=(AT_TTicket)pTask.get("P1");
          // ignore - server down
          lT.SetExecutionStatus(5);
          lResult=lT;
        }
        else {
          // asynchronously solve the given task
          pServer.HandleAsync(pTask);
          // either register the task now
          // or by the worker thread who will learn about it first
          Submit(pTask);
          if(ThreadSafe())
            StartNewWorker();
        }
      }
      // cancelling a task
      else if("Cancel".equals(lMethod))
        Cancel((String)pTask.get("P1"),(String)pTask.get("P2"));
      // finish invocation
      else if("Shutdown".equals(lMethod))
        ShutDown();
      // delegate to the interface extension
      else if(sTWInterfaceExtension!=null){
        lResult=sTWInterfaceExtension.Process(pServer,pTask);
      }
      else {
        throw new Exception("unknown method:"+lMethod);
      }
    }
    catch(Exception t){
      throw BG_EException.ThrowExc(t);
    }
    return(lResult);
  }
  
  /**
   * forwards redirected output to the log
   * of the last active task
   */
  public void println(String pO){
     // Redirected lines go to the last active task's log, even after that task has finished.
     // Nothing is logged before any capturing task has run, and errors are swallowed.
     if(iLastActiveTID!=null){
        try{
          LogForTask(iLastActiveTID,pO+"\n");
        }catch(Throwable tioad){ }
     }
  }
  
  /**
   * process the command line arguments
   * @param args
   */
  void ProcessCommandLineArguments(String args[]){
    for(int i = 0; i < args.length; ){
      String a = args[i++];
      if(a == null)
        break;
      // submit a ticket
      if(a.startsWith("--ticket")){
        // running a ticket from a file with its given id
        if(iCorba)
          LogServerMsg("Ignored argument <"+a+">");
        else
          SubmitTicketFromFile(a.substring(9));
      }
      // start a prompt thread
      else if(a.compareTo("--controller")==0){
        // can't refer to a prompt for daemon tasks
        if(iCorba)
          LogServerMsg("Ignored argument <"+a+">");
        else
          iRunPrompt=true;
      }
      else 
        LogServerMsg("Ignored argument <"+a+">");
    }
  }

  static void PrintUsage(){
    TW_TTaskController.ToStdOut("Usage: [options]");
    TW_TTaskController.ToStdOut("options:       ");
    TW_TTaskController.ToStdOut("   --ticket=file   : execute task for ticket from file");
    TW_TTaskController.ToStdOut("   --offline       : execute server in offline mode   ");
    TW_TTaskController.ToStdOut("   --help");
    // Printing usage always ends the process with exit code 1.
    System.exit(1);
  }
  
  boolean SubmitTicketFromFile(String pFileName){
    boolean lResult=false;
    // file specified
    AT_TTicket lTicket=ReadTicketFromFile(pFileName);
    if(lTicket!=null){
      // internal bookeeping
      lTicket.SetTaskID(new String("OFFLINE-"+iTiCounter++
                        +"-"+FileName2TaskId(pFileName)));
      Submit(lTicket);
      lResult=true;
    }
    return(lResult);
  }

  private static String FileName2TaskId(String pFN){
    String lId=pFN;
    // somedir/hello.txt => hello.txt
    int lIndexOfSep=pFN.lastIndexOf(File.separatorChar);
    // A separator at index 0, or a dot at index 0, is kept. The first dot cuts the name, so
    // "dir/a.b.ticket" gives "a". Characters not allowed in file names are then replaced by '_'.
    if(lIndexOfSep>0)
      lId=pFN.substring(lIndexOfSep+1);
    //  hello.txt => hello
    int lIndexOfDot=lId.indexOf('.');
    if(lIndexOfDot>0)
      lId=lId.substring(0,lIndexOfDot);
    lId=lId.replace('/','_');
    lId=lId.replace('\\','_');
    lId=lId.replace(':','_');
    lId=lId.replace('"','_');
    lId=lId.replace('*','_');
    lId=lId.replace('?','_');
    lId=lId.replace('<','_');
    lId=lId.replace('>','_');
    return(lId);
  }
  
  /**
   * try read ticket from file
   * @return the ticket or returns <null>
   */
  private AT_TTicket ReadTicketFromFile(String pFName){
    AT_TTicket lFromFile=null;
    FileInputStream lTicketFile=null;
    Object lT=null;
    try{
      lTicketFile=new FileInputStream(pFName);
      BG_THumanReadableInputStream lTRIn=new BG_THumanReadableInputStream(lTicketFile);
      // A stream holding something other than a ticket yields null without a message. A null
      // object is logged as an error.
      lT=lTRIn.ReadObject();
      lTicketFile.close();
      lTicketFile=null;
      if(lT==null)
        throw new Exception("null");
      else if(lT instanceof AT_TTicket)
        lFromFile=(AT_TTicket)lT;
    }catch(Exception e){
      LogServerMsg(BG_TStreamException.MessageFrom("",e));
      LogServerMsg("Ticket from " + pFName + " ignored.");
      if(lTicketFile!=null){
        try{lTicketFile.close();}catch(Exception ignore){}
      }
    }
    return(lFromFile);
  }
  
  private void Submit(AT_TTicket pT){
    if(pT==null)
      return;
    /*
     * keep information about the task even if it 
     * gets queued to be executed later
     */
    TW_TTask lTW=null;
    try{
      // register as soon as possible to allow setting states and msgs
      // wrapper knows when controller is shutting down
      if(iIsCanceled)
        throw new TW_ETaskException("Controller shut down!");
      if((lTW=CreateTaskWrapper(pT))==null)
        return;
      RegisterTask(lTW);
    }
    catch(TW_ETaskException l){
      l.printStackTrace();
      return;
    }
    catch(BG_EException l){
      l.PrintInfo();
      return;
    }
    catch(Exception l){
      l.printStackTrace();
      return;
    }
    SimpleQueueEntry lEntry=new SimpleQueueEntry(lTW);
    iTaskQueue.AddQueueEntry(lEntry);
  }
  
  private void Submit(Hashtable pC) {
    if(pC==null)
      return;
    try {
      // Tickets arriving through the BGM server are not registered here; the worker picking the
      // entry up registers them. A failure to report the stage does not stop queuing.
      SetStage(((AT_TTicket)pC.get("P1")).TaskID(),"Task assigned",true);
    }
    catch(Throwable noBig){}
    SimpleQueueEntry lEntry=new SimpleQueueEntry(pC);
    iTaskQueue.AddQueueEntry(lEntry);
  }  
 
  SimpleQueue GetTaskQueue(){
    return(iTaskQueue);
  }
  
  boolean AssociateCancelHandler(TW_ITaskCancelHandler pCb){
    // A handler belongs to this controller only if its class is in the same package as the task
    // class.
    boolean lR=iTaskClass.getPackage().equals(pCb.getClass().getPackage());
    if(lR)
      iTaskCancelHandler=pCb;
    return(lR);
  }
  
  boolean AssociateShutDownHandler(TW_ITaskShutDownHandler pCb){
    boolean lR=iTaskClass.getPackage().equals(pCb.getClass().getPackage());
    if(lR)
      iTaskShutDownHandler=pCb;
    return(lR);
  }
  
  // register a cancel handler
  static void SetCancelHandler(TW_ITaskCancelHandler pCb){
    sTaskCancelHandlers.add(pCb);
  }
  
  // register a shutdown handler
  static void SetShutDownHandler(TW_ITaskShutDownHandler pCb){
    sTaskShutDownHandlers.add(pCb);
  }

  void CancelTask(String pTaskID,String pUserID){
    boolean lDo=true;
    // the associated cancel handler
    if(iTaskCancelHandler!=null)
      lDo=iTaskCancelHandler.Cancel(pTaskID,pUserID);
    // otherwise all registered cancel handlers
    else {
      for(Iterator lIt=sTaskCancelHandlers.iterator();lIt.hasNext();){
        TW_ITaskCancelHandler lCb=((TW_ITaskCancelHandler)lIt.next());
        if(!lCb.Cancel(pTaskID,pUserID))
          lDo=false;
      }
    }
    // If the id is not registered as a task, a Byte placeholder is stored under it. RegisterTask
    // then cancels the task as soon as it arrives. ListTasks also returns such placeholder ids.
    if(lDo){
      Object lWaiter=iTasks.get(pTaskID);
      if(lWaiter!=null && lWaiter instanceof TW_TTask)
        ((TW_TTask)lWaiter).Cancel();
      else {
        synchronized(iTasks){
          // suppose that the given task id is mine for canceling
          iTasks.put(pTaskID,new Byte((byte)1));
        }
      }
    }
  }
  
  /**
   * used on task side after task was submitted
   * but then cancelled
   * @param pTaskID
   */
  void ConsiderCanceled(String pTaskID){
    try {
      InitTMProxy();
      // set this task as canceled
      iTMProxy.FinishTask(pTaskID,5);
    }
    catch(Throwable oops){
      System.out.println("ConsiderCanceled-FinishTask failed for task "+pTaskID);
      oops.printStackTrace();
    }
  }

  /*
  counts the occurrences of a char in a string
  */
  private static int CountChar(String pSrc,char pToCount){
    int lR=0;
    for(int a=0;a<pSrc.length();a++){
      a=pSrc.indexOf(pToCount,a);
      if(a<0)break;
      lR++;
    }
    return(lR);
  }
  
  private static String MakeArgsLoc(int pNbOfArgs){
    StringBuilder lR=new StringBuilder(20);
    for(int a=0;a<pNbOfArgs;a++){
      // For example, 3 gives " {0}  {1}  {2} ".
      lR.append(' ').append('{').append(a).append('}').append(' ');
    }
    return(lR.toString());
  }
  
  static class TEventSender implements Runnable {
    private String iHost;
    private Thread iThread;
    
    static final String sOpRptDel="RD";
    static final String sOpRptNewFold="RNF";
    static final String sOpSendEv="SE";
    
    private SimpleQueue iEventsToSendQueue; 
    
    TEventSender(String pHost){
      iHost=pHost;
      iEventsToSendQueue=new SimpleQueue(10,5);
      iEventsToSendQueue.StartWorking();
    }
    
    /**
     * post an event for resending
     * the entry received by user code
     * of format
     * Object[0]=operation
     * Object[1..n]=params
     * 
     * if the order is SE
     * yes, then we will send unaltered what we received
     * @param pOperationAndParams
     */
    void Submit(Object pOperationAndParams){
      // start the worker thread
      Start();
      iEventsToSendQueue.AddQueueEntry(
          new SimpleQueueEntry(pOperationAndParams));
    }
    
    /**
     * stop the thread
     */
    void Stop(){
      iEventsToSendQueue.StopWorking();
    }
    
    void Start(){
      if(null==iThread){
        synchronized(this){
          if(null==iThread){
            iThread=new Thread(this,"EBSender");
            iThread.setDaemon(true);
            iThread.start();
          }
        }
      }
    }

    /**
     * get event form the queue and produce
     * new notification, sole task for this
     * thread
     */
    public void run(){
      boolean lDone=false;
      Hashtable lEv=new Hashtable(5);
      EB_TSender lEventsSender=null;
      while(!lDone && iEventsToSendQueue.IsActive()){
        // Operation "RD" takes a Vector[], "RNF" a BG_TURL, and "SE" a Hashtable that is broadcast
        // unaltered. Unknown operations are dropped. The event table is reused, and the fill
        // methods clear it first.
        try{
          Object lOperation=null;
          Object lEvOfArgs[]=null;
          SimpleQueueEntry lE=iEventsToSendQueue.GetHeadEntry();
          lEvOfArgs=(Object[])lE.GetTaskDescription();
          lOperation=lEvOfArgs[0];
          lE=null;
          if(null==lEventsSender)
            lEventsSender=new EB_TSender(iHost);
          if(sOpRptDel.equals(lOperation)){
            if(FillDelEvent(lEv,(Vector[])lEvOfArgs[1]))
              lEventsSender.Broadcast(lEv);
          }
          else if(sOpRptNewFold.equals(lOperation)){
            if(FillNewFoldEvent(lEv,(BG_TURL)lEvOfArgs[1]))
              lEventsSender.Broadcast(lEv);
          }
          else if(sOpSendEv.equals(lOperation))
            lEventsSender.Broadcast((Hashtable)lEvOfArgs[1]);
        }
        catch(SimpleQueueNotActiveException stop){
          // not a problem here, different if find a way to get it started again
          lDone=true;
        }
        catch(Throwable tErrors){
          tErrors.printStackTrace();
        }
      }
      iThread=null;
      if(null!=lEventsSender)
        lEventsSender.CancelConnection();
    }
    
    private boolean FillDelEvent(Hashtable pToFill,Vector pFF[]){
      boolean lResult=false;
      pToFill.clear();
      Hashtable lIFolds=null;
      pToFill.put("FILEEVENT",Boolean.TRUE);
      pToFill.put("Operation","DELETED");
      
      // URLs are grouped by parent folder. For example, [/a/x, /a/y, /b/z] gives {/a:[x,y],
      // /b:[z]}. Index 0 fills "Folders" and later indexes fill "Files". True is returned only if
      // at least one URL was grouped.
      for(int i=0;i<pFF.length;i++){
        if(pFF[i]==null)
          continue;
        Iterator lIt=null;
        lIFolds=(i>0 && pToFill.get("Files")!=null) ? (Hashtable)pToFill.get("Files") : new Hashtable(5);
        lIt=pFF[i].iterator();
        synchronized(lIFolds){
          while(lIt.hasNext()){
            try{
              BG_TURL lTurl=(BG_TURL)lIt.next();
              BG_TURL lFD=lTurl.Parent();
              Vector lFiles=(Vector)lIFolds.get(lFD);
              if(lFiles==null){
                lFiles=new Vector(pFF[i].size()+1);
                lIFolds.put(lFD,lFiles);
              }
              lFiles.addElement(lTurl.FileName());
              lResult=true;
            }
            catch(Throwable e) {e.printStackTrace();}
          }
        }
        if(i==0){
          if(lIFolds.size()>0)
            pToFill.put("Folders",lIFolds);
          else
            pToFill.remove("Folders");
        }
        else {
          if(lIFolds.size()>0)
            pToFill.put("Files",lIFolds);
          else
            pToFill.remove("Files");
        }
      }
      return(lResult);
    }
    
    /*
    fill an event for
    new folders under folders
    */
    private boolean FillNewFoldEvent(Hashtable pToFill, BG_TURL pTurl){
      boolean lResult=false;
      pToFill.clear();
      pToFill.put("FILEEVENT", Boolean.TRUE);
      pToFill.put("Operation", "NEW");
      Hashtable lIFolds=new Hashtable(2);
      Vector lFolders=new Vector(2);
      // "Folders" maps the parent to the new folder's name. On failure, false is returned and the
      // caller does not broadcast.
      pToFill.put("Folders", lIFolds);
      try{
        lFolders.addElement(pTurl.FileName());
        lIFolds.put(pTurl.Parent(),lFolders);
        lResult=true;
      }
      catch(Throwable e){e.printStackTrace();}
      return(lResult);
    }
  }
}
