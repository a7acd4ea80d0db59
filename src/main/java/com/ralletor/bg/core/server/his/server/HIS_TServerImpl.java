/*
 * Serves the history server's RPCs and connection events: Process dispatches each call by the name
 * stored under key "M", with its parameters under "P1" to "P4". Each call is either answered
 * directly from the HIS_TDB singleton or queued as work on a shared HIS_TWorker. The worker runs
 * on its own thread only when licensed. The nested THotFolder feeds the same worker MoveToHistory
 * jobs read from files dropped into a watched folder. Shutdown starts with the "stopit" call,
 * passes through a daemon HIS_TStopper thread into ShutDown, and clears iServeRPCs first, so every
 * later call except stopit fails.
 */
package com.ralletor.bg.core.server.his.server;

import com.ralletor.bg.core.server.bgmware.BGM_ENoLicException;
import com.ralletor.bg.core.server.bgmware.BGM_IClientConnection;
import com.ralletor.bg.core.server.bgmware.BGM_IEventListener;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TEvent;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFSDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.utl.hf.HF_IEventListener;
import com.ralletor.bg.core.server.utl.hf.HF_TEngine;
import com.ralletor.bg.core.server.utl.hf.HF_TEvent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * RPC handler and event listener of the history server
 */
class HIS_TServerImpl
    implements BGM_IHandler, BGM_IEventListener
{
    private static Logger  sLogger = Logger.getLogger(HIS_TServerImpl.class);
    private HIS_TWorker    iWorker;
    private HIS_TSheduler  iSheduler;
    private THotFolder     iHotFolder;
    private Thread         iWorkerThread;
    /**
     * Licence flag fixed at construction. When false, no worker thread is started and every RPC
     * other than stopit is rejected, with BGM_ENoLicException while the server is still serving.
     */
    private boolean        iLic;

    //
    // this flag goes to false to shutdown the HISServer process
    //
    private boolean        iServeRPCs = true;

    /**
     * Builds the worker and the hot folder around it. The hot folder engine stays idle until a
     * SetHisHF call names an existing folder.
     */
    HIS_TServerImpl(boolean aLic, String aHisTMHost)
    {
        iLic  = aLic;

        //
        // HotFolder and RPC interface
        //
        iWorker    = new HIS_TWorker(aHisTMHost);
        iHotFolder = new THotFolder(iWorker);

        //
        // start working
        //
        if (iLic){
            // Without a licence iWorkerThread stays null, which is why ShutDown checks it before
            // joining.
            iWorkerThread = new Thread(iWorker,"WorkerThread");
            iWorkerThread.start();
        }
    }

    /**
     * Within this class only the debug RPC with topic "sch" reads the scheduler, so it must be set
     * before such a call arrives.
     */
    void          setSheduler(HIS_TSheduler axSheduler)
    {
        iSheduler = axSheduler;
    }

    HIS_TWorker   getWorker()
    {
        return iWorker;
    }

    void          ShutDown()
    {
        // Intake is stopped first: the RPC flag and the hot folder, so nothing new reaches the
        // worker. Then the worker is stopped and its thread joined, and the database is closed
        // only once that thread has ended.
        sLogger.info("Shutdown...");

        //
        // kill full threads
        //
        iServeRPCs=false;
        iHotFolder.StopWorking();
        iWorker.StopWorking();
        try{
        	if(iWorkerThread != null)
        		iWorkerThread.join();
        }
        catch(Throwable t)
        {
        	// A failure while joining is only printed, and the database is still closed
        	// afterwards.
        	t.printStackTrace();
        }

        HIS_TDB xDB = HIS_TDB.GetInstance_();
        if(xDB != null)
        	xDB.CloseDown();

    }


    //------------
    // BGM_IEventListener
    //------------
    public void HandleBGMEvent(BGM_TEvent aEvent)
    {
        // Only type 1 (connection added) and type 2 (connection dropped) are acted on. Any other
        // type is just logged at debug level.
        switch(aEvent.GetType())
        {
            case     1: // connection added
                     sLogger.debug("ConnectionAdded:"+aEvent.GetClientConnectionID());
                break;
            case     2: // connection dropped
                     String xOwner = aEvent.GetClientConnectionID();
                     sLogger.debug("ConnectionDropped:"+xOwner);

                     //
                     // release any database connection
                     //
                     HIS_TDB xDB = HIS_TDB.GetInstance_();
                     // GetInstance_ is checked for null here, so a drop that happens before the
                     // database exists is only logged.
                     if(xDB != null)
                    	 xDB.ConnectionDropped(xOwner);
                break;
            default:
                sLogger.debug("Unsupported event"+aEvent.GetType()  );
                break;
        }
    }

    /**
    * Process the RPC
    */
    public Object Process(BGM_TServer aServer, Hashtable aRPC) throws Exception
    {
        String  xMethod = (String)aRPC.get("M");
        try
        {
            // stopit is checked before the shutdown and licence checks, so it works without a
            // licence. It unbinds the server and hands ShutDown and Terminate to a daemon thread,
            // so this RPC can still return TRUE.
            if ("stopit".equalsIgnoreCase(xMethod))
            {
                iServeRPCs = false;
                aServer.UnBind();
                Thread t = new Thread(new HIS_TStopper(aServer));
                t.setDaemon(true);
                t.start();
                return Boolean.TRUE;
            }

            // Once iServeRPCs is false, every method other than stopit fails here.
            if (!iServeRPCs){
                throw new Exception("shutting down ...");
            }

            if (!iLic){

            	throw new BGM_ENoLicException("fljobhistory");
            }

            if ("MoveToHistory".equals(xMethod))
            {
                // Queues the task list (P1) and the map (P2) for the worker, and returns TRUE
                // without waiting for the job to run.
                BG_TList             xTSL = (BG_TList)aRPC.get("P1");
                Hashtable            xBMS = (Hashtable)aRPC.get("P2");
                iWorker.Submit(xMethod, xBMS, xTSL, null, null);
                return Boolean.TRUE;
            }
            else if ("SetHisHF".equals(xMethod))
            {
                String               xArg1 = (String)aRPC.get("P1");
                // Returns TRUE only when the folder exists and the engine starts on it, or when it
                // equals the folder already being watched; see SetHotFolder.
                return iHotFolder.SetHotFolder(new File(xArg1)) ? Boolean.TRUE : Boolean.FALSE;
            }
            else if ("Q".equals(xMethod)){
                Integer              xLimit = (Integer)aRPC.get("P1");
                Integer              xOffset = (Integer)aRPC.get("P2");
                Integer              xCount = (Integer)aRPC.get("P3");

                return HIS_TDB.GetInstance().Query(xLimit,xOffset,xCount);
            }
            else if ("GetTicket".equals(xMethod)){
                String xTicket = (String)aRPC.get("P1");
                return HIS_TDB.GetInstance().FetchTicket(xTicket);
            }
            else if ("QA".equals(xMethod)){
                    DB_TFilterSet        xFilters = (DB_TFilterSet)aRPC.get("P1");
                    Vector               xFields = (Vector)aRPC.get("P2");
                    // The calling client's connection ID is used as the ticket handed to the
                    // database.
                    BGM_IClientConnection xCC     = aServer.ClientConnectionOf(aRPC);
                    String               xTicket  = xCC.GetID();

                    return HIS_TDB.GetInstance().QueryAll(xFilters,xFields,xTicket);
            }
            else if ("QS".equals(xMethod)){
                DB_TFilterSet polfilter = (DB_TFilterSet)aRPC.get("P1");
                Vector sortfields = (Vector)aRPC.get("P2");
                // Same ticket rule as QA: the caller's connection ID goes along with the filter
                // and sort fields.
                BGM_IClientConnection xCC     = aServer.ClientConnectionOf(aRPC);
                String               xTicket  = xCC.GetID();

                return HIS_TDB.GetInstance().THQueryStart(polfilter,sortfields,xTicket);
            }
            else if ("QC".equals(xMethod)){
                Integer              xCursor  = (Integer)aRPC.get("P1");
                return HIS_TDB.GetInstance().QueryClose(xCursor);
            }
            else if ("TaskStructure".equals(xMethod)){
                Vector               arg1    = (Vector)aRPC.get("P1");  //columns
                Boolean               arg2   = (Boolean)aRPC.get("P2"); //isInternal
                return HIS_TDB.GetInstance().GetTaskStructureInfo(arg1,arg2);
            }
            else if ("DelRecs".equals(xMethod)){
                DB_TFilterSet dfs = (DB_TFilterSet)aRPC.get("P1");

                // DelRecs always calls HandleAsync on the RPC and passes the server and RPC pair
                // to the worker along with the filter set.
                Object [] xServerRPC = {aServer,aRPC};
                aServer.HandleAsync(aRPC);
                iWorker.Submit(xMethod,xServerRPC,dfs, null, null);
                return Boolean.TRUE;
            }
            else if ("XMLReport".equals(xMethod)){
                 BG_TURL              xDest        = (BG_TURL)aRPC.get("P1");
                 DB_TFilterSet        xFilters     = (DB_TFilterSet)aRPC.get("P2");
                 Vector               xUserFields  = (Vector)aRPC.get("P3");
                 Boolean              xAsync       = (Boolean)aRPC.get("P4");

                 // When P4 is FALSE, HandleAsync is called on the RPC and the server and RPC pair
                 // goes to the worker. When P4 is TRUE, the worker gets null and the caller only
                 // receives 0 now.
                 Object [] xServerRPC = null;
                 if (xAsync == false){
                     xServerRPC = new Object[]{aServer,aRPC};
                     aServer.HandleAsync(aRPC);
                 }

                 iWorker.Submit(xMethod,xServerRPC,xDest,xFilters,xUserFields);
                 return new Integer(0);
            }else if ("Flush2XML".equals(xMethod)){
                 BG_TURL              xDest        = (BG_TURL)aRPC.get("P1");
                 DB_TFilterSet        xFilters     = (DB_TFilterSet)aRPC.get("P2");
                 Boolean              xWithLogData = (Boolean)aRPC.get("P3");
                 Boolean              xAsync       = (Boolean)aRPC.get("P4");

                 // Same async rule as XMLReport, with P3 telling the worker whether to include log
                 // data.
                 Object [] xServerRPC = null;
                 if (xAsync == false){
                     xServerRPC = new Object[]{aServer,aRPC};
                     aServer.HandleAsync(aRPC);
                 }

                 iWorker.Submit(xMethod,xServerRPC,xDest,xFilters,xWithLogData);
                 return new Integer(0);
            }else if ("XML2His".equals(xMethod)){
                 BG_TURL              xDest        = (BG_TURL)aRPC.get("P1");
                 Boolean              xAsync       = (Boolean)aRPC.get("P2");

                 // Same async rule, except the flag is read from P2 instead of P4.
                 Object [] xServerRPC = null;
                 if (xAsync == false){
                     xServerRPC = new Object[]{aServer,aRPC};
                     aServer.HandleAsync(aRPC);
                 }

                 iWorker.Submit(xMethod,xServerRPC,xDest,null, null);
                 return new Integer(0);
            }
            else if ("FlushJF2XML".equals(xMethod)){
                 BG_TURL              xDest        = (BG_TURL)aRPC.get("P1");
                 Vector               xJobIDs      = (Vector)aRPC.get("P2");
                 Boolean              xWithLogData = (Boolean)aRPC.get("P3");

                 // The job IDs are copied into an array for an "in" filter and submitted as a
                 // plain Flush2XML job with no server pair, so the caller gets TRUE at once. An
                 // empty Vector gives a zero-length array.
                 Object [] xJobIDsDec = new Object[xJobIDs.size()];
                 xJobIDs.copyInto(xJobIDsDec);

                 //
                 // we need to submit a filter to work with.
                 //
                 DB_TFilter xFilter = new DB_TFilter(HIS_TProxy.ColumnName((short) 6)," in ",xJobIDsDec);

                 DB_TFilterSet xFilters = new DB_TFilterSet();
                 xFilters.Add(xFilter);
                 iWorker.Submit("Flush2XML",null,xDest,xFilters,xWithLogData);
                 return Boolean.TRUE;
            }
            else if ("FI".equals(xMethod))
            {
                return HIS_TDB.GetInstance().FilterInfo();
            }
            else if ("CPStatus".equalsIgnoreCase(xMethod))
            {
                // Both calls run only for their side effects; the RPC returns TRUE regardless of
                // what they report.
                HIS_TDB.GetInstance().ConnectionPoolStatus();
                HIS_TDB.GetInstance().PrintActivityStatus();
                return Boolean.TRUE;
            }
            else if ("Reindex".equalsIgnoreCase(xMethod))
            {
                HIS_TDB.GetInstance().Reindex("Task History");
                return Boolean.TRUE;
            }
            else if ("Help".equalsIgnoreCase(xMethod))
            {
                Vector xHelp = PrintUsage();
                return xHelp;
            }
            else if ("sanitycheck".equalsIgnoreCase(xMethod))
            {
            	 HIS_TDB.GetInstance().SanityCheck("");
            	 return Boolean.TRUE;
            }
            else if ("DropTH".equalsIgnoreCase(xMethod))
            {
                // DropTH always ends the process. Whether the drop succeeds, falls back or throws,
                // the finally block rewrites M to stopit and re-enters Process.
                boolean xResult = true;

                //
                // first try it through HIS_TDB,
                // if this fails drop the table over a direct connection
                //
                try { HIS_TDB.GetInstance().DropTHTable();}
                catch(Throwable t) {xResult=false;}

                try
                {
                    if(!xResult)
                    {

                        // The fallback opens its own database connection from the
                        // his.resource.database system property, turns alerting off, and drops the
                        // TaskHistory table directly.
                        DB_TFSDB dbcon = new DB_TFSDB(System.getProperty("his.resource.database"),
                                                      30000L,
                                                      5);
                        dbcon.EnableAlerting(false);
                        dbcon.DoSetup();
                        dbcon.WaitUntilStarted(5000L);
                        dbcon.DropTable("TaskHistory");
                    }
                }
                catch(Exception e)
                {
                    throw e;
                }
                finally
                {
                    aRPC.put("M","stopit");
                    // The recursive call takes the stopit branch, so it unbinds the server and
                    // starts the stopper thread before this method returns TRUE or rethrows.
                    Process(aServer,aRPC); //terminate application.
                }

                return Boolean.TRUE;
            }
            else if ("BackupDB".equals(xMethod)){

                 String xName = (String)aRPC.get("P1");
                 // The path in P1 becomes the zip file. The TBUObserver logs each backup message,
                 // and the result of BackupDB goes back to the client unchanged.
                 File xZipFile = new File(xName);

                 //
                 // the observer logs the backup messages
                 //
                 return HIS_TDB.GetInstance().BackupDB(xZipFile,new HIS_TServerImpl.TBUObserver());

            }
            else if("debug".equals(xMethod))
            {
                String xTopic = (String)aRPC.get("P1");
                // Only the topic "sch" is known. Any other topic leaves the if chain, and the
                // method returns FALSE.
                if("sch".equals(xTopic)){
                    return iSheduler.getDebugInfo();
                }
            }
            else
            {
                 throw new Exception("unknown method:" + aRPC.get("M"));
            }
        }
        catch(Exception e){
            // Every failure, including the unknown-method and shutting-down cases, is rethrown
            // through BG_EException.ThrowExc.
            throw BG_EException.ThrowExc(e);
        }

        // Reached only from the debug branch with an unknown topic; every other branch returns or
        // throws.
        return Boolean.FALSE;
    }

    private static class TBUObserver
        implements Observer
    {
        TBUObserver()
        {
        }
        public void update(Observable observable, Object arg)
        {
            // Each backup message arrives as a String and is logged at error level.
            sLogger.error((String)arg);
        }
    }

        /** Provide process interface to request shutdown
         */
        private class HIS_TStopper
        implements Runnable
         {

            private BGM_TServer iSrv;

            HIS_TStopper(BGM_TServer aSrv)
            {
                iSrv = aSrv;
            }

            public void run()
            {
                // Running ShutDown on this daemon thread keeps the worker join and the database
                // close from blocking the stopit RPC. The server is terminated after that.
                sLogger.debug("started run");
                ShutDown();
                iSrv.Terminate();
            }
        }

    /**
        provide runtime usage info
    **/
    private Vector<String> PrintUsage()
    {
        // Lists six names only; handled methods such as Q, QA, DelRecs or BackupDB are not
        // included.
        Vector<String> xHelp = new Vector<String>(10);
        xHelp.addElement("Help");
        xHelp.addElement("TaskStructure");
        xHelp.addElement("CPStatus");
        xHelp.addElement("debug  <topic> ");
        xHelp.addElement("Reindex ");
        xHelp.addElement("stopit");

        return xHelp;
    }

    //
    // class implementing the history hot folder
    //
    private static class THotFolder
        implements HF_IEventListener
    {
        /**
         * Cleared by StopWorking. It blocks any later StartEngine and ends the file loop of an
         * event already in progress.
         */
        private boolean         iContinue   = true;
        private File            iTheHotFolder;
        private HF_TEngine      iHFEngine;
        private HIS_TWorker     iWorker; // the worker

        THotFolder(HIS_TWorker anHRW)
        {
            iWorker = anHRW;
        }

        /**
        * sets the hot folder and starts it when it is not set yet
        **/
        boolean SetHotFolder(File aTheHotFolder)
        {
            int     xResult = 1;

            // Example: a first call with an existing folder A starts the engine and returns true.
            // A later call with A returns true, one with B returns false, and the engine keeps
            // watching A. A missing folder on the first call returns false and starts nothing.
            if (iTheHotFolder != null)
                xResult = iTheHotFolder.compareTo(aTheHotFolder);
            else
            {
                xResult = aTheHotFolder.exists() ? 0 : 1;
                if (xResult == 0)
                    StartEngine(aTheHotFolder);
            }

            return (xResult == 0);
        }

        //
        // the hot folder gets started as late as possible (post initialisation)
        //
        synchronized void StartEngine(File aTheHotFolder)
        {
            // Returns without change if an engine has already started or StopWorking has run.
            // Being synchronized means two concurrent starts cannot both pass these checks.
            if (iTheHotFolder != null)
                return;

            if (iContinue == false)
                return;

            sLogger.info("Starting HotFolder "+aTheHotFolder);
            iTheHotFolder = aTheHotFolder;
            // A "his" directory beside the hot folder, under the same parent, is created if
            // missing and handed to the engine together with the hot folder.
            File xTempHotFolder = new File(iTheHotFolder.getParentFile(),"his");
            if (xTempHotFolder.exists() == false)
                xTempHotFolder.mkdirs();

            iHFEngine = new HF_TEngine(
                            "HistoryHotFolder:"+aTheHotFolder);
            iHFEngine.SetMaxAntThreads(1);
            iHFEngine.AddHFListener(this);

            try {
                iHFEngine.AddHotFolder(iTheHotFolder,xTempHotFolder,60 /*Throttle*/);
            }
            catch(Throwable t){
                // A failure to add the folder is only logged, and the engine is still started.
                sLogger.error("",t);
            }

            iHFEngine.Start();
            sLogger.info("HotFolder Started.");

        }

        //
        // get the platform ready for shutdown
        //
        void StopWorking()
        {
            iContinue = false;
            if (iHFEngine != null)
                iHFEngine.Stop();
        }

        //------------
        // HF_IEventListener
        //------------
        public void HandleHFEvent(HF_TEvent aEvent)
        {
            // Only events of type 1 carry files to process; all other events are ignored.
            if (aEvent.GetType() == 1)
            {
                sLogger.debug("HotFolder event from "+aEvent.GetHotFolder());
                File[] xFiles = aEvent.GetFiles();
                // iContinue is checked before each file, so a stop leaves the remaining files in
                // place. A file is deleted only after it was submitted, so a file that failed
                // stays in the folder.
                for (int i=0; iContinue && i < xFiles.length; i++)
                {
                    if (ProcessIncomingFile(xFiles[i]))
                        xFiles[i].delete();  // only delete on success
                }
            }
        }

        private boolean ProcessIncomingFile(File aF)
        {
            // Returns true once the list has been submitted. The MoveToHistory job gets null in
            // place of the map that the RPC form takes from P2.
            boolean             xResult = true;
            FileInputStream     xFIS = null;
            try{
                sLogger.debug("HotFolder ProcessIncomingFile "+aF);
                xFIS = new FileInputStream(aF);
                BufferedInputStream xBIS = new BufferedInputStream(xFIS);
                BG_TInputStream     xI   = new BG_TInputStream(xBIS);
                // Each file must hold one serialized BG_TList. Any read or cast failure makes the
                // method return false.
                BG_TList            xL = (BG_TList)xI.ReadObject();

                // hand over to the worker
                iWorker.Submit("MoveToHistory",null,xL,null,null);

                sLogger.debug("HotFolder Submit to Worker done.");
            }
            catch(Exception e){
                xResult = false;
                sLogger.error("",e);
            }
            finally{
                // Only the file stream is closed. Errors from close are ignored, so the result
                // already decided stands.
                if(xFIS!=null) try{xFIS.close();}catch(Throwable t2){}
            }

            return xResult;
        }

    }

}
