/*
 * Runs a merge server whose work is done on background threads fed by requests. The constructor
 * creates the worker, the interface and the contents provider, and sets this object as logger;
 * SetDataBase then gives one database front end to the worker and the data classes and makes the
 * contents provider listen for its events. run starts three daemon threads, passes control to the
 * task wrapper through TW_TTask.Init, and shuts the interface and notifier down after Init
 * returns. Incoming tickets and most interface calls become requests submitted to the worker.
 * Static state holds the last instance, the log level and a log file that is reopened for each
 * write. Expected order: constructor, SetDataBase, run.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.OutForwarder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as the logger for the worker, housekeeping and database front end, so all their log output
 * goes to the same file.
 */
public class MRG_TBGMMergerServer implements MRG_ILogger, OutForwarder{

    // Thread names
    private static final String sNotifierThreadName = "Notifier";
    private static final String sMergerInterfaceThreadName = "Interface";

    /**
     * Configuration keys passed to CalcDir; when a key is null, CalcDir skips the configuration
     * lookup and goes straight to the home-directory fallback.
     */
    private static final String sCFSKeyLogDir = null;
    private static final String sCFSKeyTempDir = null;
    /**
     * Messages whose level is above this value are not written to the file. run resets it from the
     * property task.loglevel, and Debug can raise it to 2.
     */
    private static int sLogLevel = 1;

    /**
     * Set before the first attempt, so a failed initialisation is not retried and the log file
     * name stays as computed.
     */
    private static boolean sLogInited = false;
    private static String sLogFileSpec = null;
    /**
     * Non-null only between OpenLogFile and CloseLogFile, because every write reopens the file in
     * append mode and closes it again.
     */
    private static PrintWriter sLogFileStream = null;

    /**
     * The most recently constructed server. GetDataBase and the log file naming read it, so both
     * need a constructed instance.
     */
    private static MRG_TBGMMergerServer sInstance = null;
    
    /**
     * The worker takes care of the work and avoids to use the same data simultaneously by many threads
     */
    MRG_TWorker                     iWorker;

    /**
     * Validates the input tickets
     */
    MRG_IInputTicketValidator                  iTicketValidator;

    /**
     * The contents provider notifies the registered monitors
     */
    MRG_TBGMContentsProvider                   iContentsProvider;

    /**
     * The interface to the merger server
     */
    MRG_TBGMMergerInterface                    iMergerInterface;

    /**
     * The server name
     */
    String                          iServerName;

    /**
     * DataBase
     */
    MRG_TMergeDBFrontEnd                iMergeDB;
    
    /**
     * The thread running the contents provider
     */
    Thread iMonitorsThread;

    // static initializer for BG_TBGTypes
    static{
    	// Registers the data classes under this package prefix so the type registry can build them
    	// from their short names. A failure is printed and class loading continues.
    	try{
    		String name = "com.ralletor.bg.core.server.merger.";
			BG_TBGTypes.RegisterBGType("MRG_TEntry",name);
			BG_TBGTypes.RegisterBGType("MRG_TPool",name);
			BG_TBGTypes.RegisterBGType("MRG_TDevice",name);
			BG_TBGTypes.RegisterBGType("MRG_TTaskHkp",name);
			BG_TBGTypes.RegisterBGType("MRG_TTimeLimit",name);
			BG_TBGTypes.RegisterBGType("MRG_TDBEvent",name);
			BG_TBGTypes.RegisterBGType("MRG_TMergerResult",name);
			BG_TBGTypes.RegisterBGType("MRG_TMergePosition",name);
			BG_TBGTypes.SetInternKeyStringsForClass("AT_TTicket",true);
    	}catch (Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Returns null until a constructor has run.
     */
    public static MRG_TBGMMergerServer GetInstance(){
        return sInstance;
    }

    public MRG_TBGMMergerServer( String name )
    {
        // Public entry point that uses the generic ticket validator.
        this( name, new MRG_TGenInputTicketValidator() );
    }
    
    private MRG_TBGMMergerServer( String name, MRG_IInputTicketValidator validator )
    {
        MRG_TDBG.TypeC( 2, this, "Constructor called:", name );
        // Set first, so that logging started during construction can already reach this instance.
        sInstance = this;
        iServerName = name;
        // The worker and housekeeping loggers are set before the worker is created, so the worker
        // can log from the start.
        MRG_TWorker.SetLogger( this );
        MRG_TTaskHkp.SetLogger( this );
    
        iWorker = new MRG_TWorker();
        iWorker.SetSourceTypeForTickets( iServerName );
        // Gives the task class that TW_TTask.Init instantiates in run a way back to this server.
        MRG_TAddMergeTask.SetServer( this );
        iMergerInterface = new MRG_TBGMMergerInterface( this );
        iContentsProvider = new MRG_TBGMContentsProvider();
        
        // May be null, in which case Execute submits tickets without validating them.
        iTicketValidator = validator;
    }

    /**
     * Step 2 to initialize the server.
     * The database will be fronted by the database frontend
     * @param db the database implementation
     */    
    public void SetDataBase( MRG_IMergeDBImplementation db )
    {
        // Every call builds a new front end. The worker and each data class get the same one, so
        // they all share one view of the database.
        iMergeDB = new MRG_TMergeDBFrontEnd( db );
        iMergeDB.SetLogger( this );    
        iWorker.SetDataBase( iMergeDB );
        MRG_TEntry.SetDataBase( iMergeDB );
        MRG_TPool.SetDataBase( iMergeDB );
        MRG_TDevice.SetDataBase( iMergeDB );
        MRG_TTaskHkp.SetDataBase( iMergeDB );
        MRG_TMergerResult.SetDataBase( iMergeDB );
        MRG_TTemplateBasedMergeAlgorithm.SetDataBase( iMergeDB );
        // Routes database events to the contents provider. LockPool and UnLockPool rely on this to
        // publish pool changes to monitors.
        iMergeDB.AddDBEventListener( iContentsProvider );
    }

    public static MRG_IMergeDBS GetDataBase() {
        // Static access through sInstance; it gives null until SetDataBase has been called.
        return sInstance.iMergeDB;
    }
    
    /**
     * The run method
     */
    public void run( byte[] state, String[] args )
    {
        MRG_TDBG.TypeC( 2, this, "run started" );
        // If the property is absent the level is 0, so only level-0 messages (println, exceptions)
        // reach the file.
        sLogLevel = Integer.getInteger("task.loglevel", 0).intValue();
        // State is a byte array produced earlier by StreamState. If inflating it fails, the error
        // is logged and the worker starts without the restored state.
        if ( state != null )
        {   // state inflate
            try
            {
                InflateState( state );
            }
            catch ( Exception ex )
            {
                Log( ex );
            }
        }

        // The worker thread
        Thread workerThread;
        // The worker thread name carries the server name, which keeps threads of different servers
        // apart in thread dumps.
        workerThread = new Thread(iWorker, "AWorker_" + this.iServerName );

        // The contents provider task
        iMonitorsThread = new Thread( iContentsProvider, sNotifierThreadName );

        // The interface task
        Thread interfaceThread;
        interfaceThread = new Thread( iMergerInterface, sMergerInterfaceThreadName );

        // Daemonize the threads
        workerThread.setDaemon( true );
        // Daemon threads do not keep the JVM alive. The worker thread is never stopped here and
        // ends only with the process.
        iMonitorsThread.setDaemon( true );
        interfaceThread.setDaemon( true );

        // Start em up
        workerThread.start();
        iMonitorsThread.start();
        interfaceThread.start();

        this.println( "Run started on " + new Date() );
        this.println( "LogLevel:" + sLogLevel );

        // then pass the control to the taskwrapper
        TW_TTask.SetCancelHandler(new MRG_TMergerServerCancelHandler( this ) );
        TW_TTask.SetShutDownHandler(new MRG_TMergerServerShutDownHandler( this ) );
        TW_TTask.Init( args, "com.ralletor.bg.core.server.merger.MRG_TAddMergeTask", iServerName, false, -1 );
        MRG_TDBG.TypeC( 2, this, "TW_TTask.Init returned" );

        // postprocess
        try
        {
            // Shutdown runs only if the interface is still active, and a failure there does not
            // stop the notifier shutdown that follows.
            if ( iMergerInterface.IsActive() )
                iMergerInterface.ShutDown();
        }
        catch ( Exception ex2 )
        {
            ex2.printStackTrace();
        }
        MRG_TDBG.TypeC( 2, this, "passed iMergerInterface.ShutDown" );
        try
        {
                if ( iContentsProvider.IsActive() )
                {
                    iContentsProvider.ShutDown();
                }
                // Waits for the notifier to end so it is no longer running when the stop message
                // is logged and the log file is closed.
                iMonitorsThread.join();
        }
        catch ( Exception ex3 )
        {
            ex3.printStackTrace();
        }
        MRG_TDBG.TypeC( 2, this, "joined with iMonitorsThread" );
        Log( 1, "Stopped on " + new Date() );
        CloseLogFile();
        return;
    }

    /**
     * Dump the current worker's state
     * @return a dump of the current state (see worker)
     * @see MRG_TWorker#StreamState
     */
    public byte[] StreamState()
    {
        // Returns null when the worker reports no state or when streaming the Hashtable fails.
        byte[] result = null;
        Hashtable state = iWorker.StreamState();
        if ( state != null )
        {
            try
            {
                result = MRG_TDBEvent.JStream( state );
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }
        }
        return result;
    }

    private void InflateState( byte[] state )
        throws Exception
    {
        // The reverse of StreamState: the bytes are inflated back into an object and handed to the
        // worker.
        Object obj = MRG_TDBEvent.JInflate( state );
        iWorker.InflateState( obj );
    }

    int Execute( TW_TTask task, AT_TTicket ticket )
        throws Exception
    {
        MRG_TDBG.TypeC( 2, this, "Execute started" );
        // Cancellation is checked both before and after validation, so a task cancelled while
        // being validated is not submitted.
        if ( task.Canceled() )
        {
            throw new TW_ETaskCanceled();
        }

        // The helper may return null, in which case no debug line is written.
        String msg = MRG_TWorker.DBGHelper1( ticket );
        if ( msg != null )
        {
            MRG_TDBG.TypeC( 2, this, "Accepted incoming ticket:", msg );
        }

        // Lets's validate!
        if (iTicketValidator != null){
            // A validator that throws rejects the ticket, and the exception goes to the task
            // wrapper before anything is submitted.
            iTicketValidator.Validate( ticket, iMergeDB );    
        }
        
        if ( task.Canceled() )
        {
            throw new TW_ETaskCanceled();
        }

        // Only queues the ticket; the merge itself happens later on the worker thread.
        iWorker.Submit( ticket );
        MRG_TDBG.TypeC( 2, this, "Execute stopped" );
        return 127;
    }

    Integer RegisterMonitor( String name, int interval )
        throws Exception
    {
        // Gives a handle for the monitor; the same handle must be passed to UnRegisterMonitor.
        return iContentsProvider.RegisterListener( name, interval );
    }

    Boolean UnRegisterMonitor( Integer handle )
    {
        iContentsProvider.UnRegisterListener( handle );
        return Boolean.TRUE;
    }

    Boolean LockPool( Integer owner, String poolName )
        throws Exception
    {
        MRG_TDBG.TypeC( 2, this, "LockPool started" );
        // An unknown pool name throws before any lock state changes.
        MRG_TPool p = iMergeDB.GetPool( poolName );

        if (p == null) throw new Exception( "Invalid pool" );

        // Changs locked flag and puts out new fired event
        p.LockPool( owner );
        // trick in Notifier task will publish the dirty pool
        try
        {
            // A dirty-pool event is fired so the notifier publishes the new lock state. If firing
            // fails, the failure is printed but the lock stays set and TRUE is still returned.
            MRG_TDBEvent ev = new MRG_TDBEvent();
            ev.AddDirtyPool( p );
            iMergeDB.fireDBEvent( ev );
        }
        catch ( Throwable th )
        {
            th.printStackTrace();
        }
        MRG_TDBG.TypeC( 2, this, "LockPool done." );
        return Boolean.TRUE;
    }

    Boolean UnLockPool( Integer owner, String poolName )
        throws Exception
    {
        MRG_TDBG.TypeC( 2, this, "UnLockPool started" );
        MRG_TPool p = iMergeDB.GetPool( poolName );
        if (p == null) throw new Exception( "Invalid pool" );

        // Changs locked flag and puts out new fired event
        p.UnLockPool( owner );

            // trick in Notifier task will publish the dirty pool
            try
            {
                // Same publishing step as in LockPool, here for the released pool.
                MRG_TDBEvent ev = new MRG_TDBEvent();
                ev.AddDirtyPool( p );
                iMergeDB.fireDBEvent( ev );
            }
            catch ( Throwable th )
            {
                th.printStackTrace();
            }
            MRG_TDBG.TypeC( 2, this, "UnLockPool done." );
            return Boolean.TRUE;
    }

    Boolean GenerateRipRequest( Integer owner, String poolName, Vector masterList )
        throws Exception
    {
        MRG_TDBG.TypeC( 2, this, "GenerateRipRequest started" );
        MRG_TPool p = iMergeDB.GetPool( poolName );
        if (p == null)
        {
            throw new Exception( "Invalid pool" );
        }

        // Only the owner that locked the pool through LockPool can request a rip for it.
        if (!p.IsLockedBy( owner ))
        {
            throw new Exception( "Not owner" );
        }

        // The masters are stored before the MergePool request is queued, so they are already there
        // when the worker handles the request.
        iWorker.AddExternalGeneratedMasters( poolName, masterList );
        iWorker.Submit( new MRG_TRequest( "MergePool", poolName ) );
        // Writes the master list to standard output in readable form; this has no effect on the
        // request.
        BG_THumanReadableOutputStream del = new BG_THumanReadableOutputStream( System.out );
        del.WriteObject( masterList );
        MRG_TDBG.TypeC( 2, this, "GenerateRipRequest done." );
        return Boolean.TRUE;
    }

    Boolean ForceOutEntries( String[] entries )
        throws Exception
    {
        MRG_TDBG.TypeC( 2, this, "ForceOutEntries started" );
        // TRUE means the request was queued, not that the entries were forced out.
        iWorker.Submit( new MRG_TRequest( "ForceOut", entries ) );
        return Boolean.TRUE;
    }

    Boolean HoldEntries( String[] entries )
        throws Exception
    {
        HoldReleaseEntries( entries, "PutOnHold" );
        return Boolean.TRUE;
    }

    Boolean ReleaseEntries( String[] entries )
        throws Exception
    {
        HoldReleaseEntries( entries, "Release" );
        return Boolean.TRUE;
    }

    Boolean SetPriorities( String[] entries, String[] priorities )
        throws Exception
    {
        // Not implemented
        return Boolean.TRUE;
    }

    /**
     * An empty or null list means all devices known to the database. Names with no device are
     * skipped, and null is returned when there is nothing to look up.
     */
    Hashtable GetDevices( String[] deviceList )
        throws Exception
    {
        MRG_TDBG.TypeC( 2, this, "GetDevices started" );
        Hashtable result = null;
        if ((deviceList == null) || (deviceList.length <= 0))
        {
            deviceList = iMergeDB.GetDevices();
        }

        if ((deviceList != null) && (deviceList.length > 0))
        {
            result = new Hashtable( deviceList.length );
            for (int i = 0; i < deviceList.length; i ++)
            {
                MRG_TDevice dev = iMergeDB.GetDevice( deviceList[i] );
                if (dev != null)
                {
                    result.put( deviceList[i], dev );
                }
            }
        }
        MRG_TDBG.TypeC( 2, this, "GetDevices done." );
        return result;
    }

    Hashtable GetPools( String[] poolList )
        throws Exception
    {
        MRG_TDBG.TypeC( 2, this, "GetPools started" );
        // Unlike GetDevices, an empty or null list is an error here rather than a request for
        // everything.
        if ((poolList == null) || (poolList.length <= 0))
        {
            throw new Exception( "Invalid argument for GetPools" );
        }

        // Pools that are not found are left out, so the table can hold fewer keys than the names
        // passed in.
        Hashtable result = new Hashtable( poolList.length );
        for (int i = 0; i < poolList.length; i ++)
        {
            MRG_TPool pool = iMergeDB.GetPool( poolList[i] );
            if (pool != null)
            {
                result.put( poolList[i], pool );
            }
        }
        MRG_TDBG.TypeC( 2, this, "GetPools done." );
        return result;
    }

    Hashtable GetEntries( String[] entryList )
        throws Exception
    {
        MRG_TDBG.TypeC( 2, this, "GetEntries started" );
        if ((entryList == null) || (entryList.length <= 0))
        {
            throw new Exception( "Invalid argument for GetEntries" );
        }

        Hashtable result = new Hashtable( entryList.length );
        for (int i = 0; i < entryList.length; i ++)
        {
            MRG_TEntry entry = iMergeDB.GetEntry( entryList[i] );
            if (entry != null)
            {
                result.put( entryList[i], entry );
            }
        }
        MRG_TDBG.TypeC( 2, this, "GetEntries done." );
        return result;
    }

    Hashtable GetTimeLimits()
        throws Exception
    {
        MRG_TDBG.TypeC( 2, this, "GetTimeLimits started" );
        Hashtable result = iMergeDB.GetTimeLimits();
        MRG_TDBG.TypeC( 2, this, "GetTimeLimits done." );
        return result;
    }

    BG_TURL GetLogFileURL()
        throws Exception
    {
        MRG_TDBG.TypeC( 2, this, "GetLogFileURL started" );
        // Makes sure sLogFileSpec has been computed before it is turned into a URL.
        InitializeLogging();
        BG_TURL result = BG_TURL.LocalToBG_TURL( sLogFileSpec );
        MRG_TDBG.TypeC( 2, this, "GetLogFileURL done." );
        return result;
    }

    Integer LogSize()
        throws Exception
    {
        MRG_TDBG.TypeC( 2, this, "LogSize started" );
        InitializeLogging();
        File logFile = new File( sLogFileSpec );
        Integer result = new Integer( (int)logFile.length() );
        MRG_TDBG.TypeC( 2, this, "LogSize done." );
        return result;
    }

    BG_TDataBlock LogBlock( int offset, int end )
        throws Exception
    {
        MRG_TDBG.TypeC( 2, this, "LogBlock started" );
        InitializeLogging();
        // the requested block may not be larger than the log file itself
        long size = (long)end - (long)offset + 1;
        File logFile = new File( sLogFileSpec );
        // The size is checked against the file length, but the end is not. With a 100-byte file,
        // offset 95 and end 104 pass this check.
        if ((offset < 0) || (size < 0) || (size > logFile.length()))
        {
            throw new Exception( "Invalid block range for LogBlock" );
        }
        FileInputStream fileStream = new FileInputStream( sLogFileSpec );
        BufferedInputStream inputStream = new BufferedInputStream( fileStream );
        byte[] data = new byte[(int)size];
        // position at the start of the requested block
        long skipped = 0;
        // skip may move fewer bytes than asked, so it is called in a loop. The loop stops if skip
        // makes no progress, which leaves the stream short of the offset.
        while (skipped < offset)
        {
            long count = inputStream.skip( offset - skipped );
            if (count <= 0)
            {
                break;
            }
            skipped += count;
        }
        int datalength = 0;
        int offset0 = 0;
        // Fill byte for the part of the block that lies past the end of the file.
        byte delimiter = (byte)'?';
        while (offset0 < data.length)
        {
            // read returns -1 at end of file. The rest of the array is then filled with '?', which
            // also ends the outer loop. In the 95 to 104 case, 5 bytes are read and 5 are padded.
            datalength = inputStream.read( data, offset0, (data.length - offset0) );
            if (datalength > 0)
            {
                offset0 += datalength;
            }
            else
            {
                // pad the part beyond the end of the file
                while (offset0 < data.length)
                {
                    data[offset0++] = delimiter;
                }
            }
        }
        // The stream is closed only on the normal path; an exception from skip or read leaves it
        // to the garbage collector.
        inputStream.close();
        MRG_TDBG.TypeC( 2, this, "LogBlock done." );
        return new BG_TDataBlock( data );
    }

    /**
     * Expects a Hashtable whose CMD entry is a String. Commands it does not know are ignored, and
     * TRUE is returned either way.
     */
    Object Debug( Object data )
        throws Exception
    {
        MRG_TDBG.TypeC( 2, this, "Debug started" );
        if (data == null)
        {
            throw new Exception( "Bad argument:null" );
        }
        if (!(data instanceof Hashtable))
        {
            throw new Exception( "Bad argument" + data.getClass().getName() );
        }

        Hashtable table = (Hashtable)data;
        String cmd = (String)table.get( "CMD" );
        MRG_TDBG.TypeC( 2, this, "Debug CMD", cmd );
        if (cmd.compareTo( "task.dbglevel" ) == 0)
        {
            // These commands set fixed levels and take no value from the table.
            MRG_TDBG.SetLevel( 2 );
        }
        else if (cmd.compareTo( "task.loglevel" ) == 0)
        {
            sLogLevel = 2;
        }
        else if (cmd.compareTo( "dumpdb" ) == 0)
        {
            // Dumps to standard output first, then to the log file through the shared stream,
            // which is closed again afterwards.
            iMergeDB.DumpDB( new PrintWriter( System.out ) );
            OpenLogFile();
            if (sLogFileStream != null)
            {
                iMergeDB.DumpDB( sLogFileStream );
            }
            CloseLogFile();
        }
        else if (cmd.compareTo( "forceoutall" ) == 0)
        {
            iWorker.Submit( new MRG_TRequest( "ForceOutAll", null ) );
        }
        else if (cmd.compareTo( "releaseall" ) == 0)
        {
            iWorker.Submit( new MRG_TRequest( "ReleaseAll", null ) );
        }
        else if (cmd.compareTo( "logfilename" ) == 0)
        {
            // Prints only to standard output; it does not force the log name to be computed.
            System.out.println( (new StringBuffer()).append( "Logfile name:" ).append( sLogFileSpec == null ? "null" : sLogFileSpec ).toString() );
        }
        else if (cmd.compareTo( "threads" ) == 0)
        {
            MRG_TDBG.ShowRunningThreads();
        }

        return Boolean.TRUE;
    }

    void CancelMainTask( String taskId )
    {
        MRG_TDBG.TypeC( 2, this, "CancelMainTask started" );
        try
        {
            // The cancel is queued like any other request. A failure to submit is printed and not
            // passed back to the caller.
            iWorker.Submit( new MRG_TRequest( "Cancel", taskId ) );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        MRG_TDBG.TypeC( 2, this, "CancelMainTask done." );
    }

    private void HoldReleaseEntries( String[] entries, String action )
        throws Exception
    {
        MRG_TDBG.TypeC( 2, this, "Start HoldReleaseEntries:", action );
        // The action string selects what the worker does with the entries: PutOnHold or Release.
        iWorker.Submit( new MRG_TRequest( action, entries ) );
        MRG_TDBG.TypeC( 2, this, "Completed HoldReleaseEntries " );
        return;
    }

    /**
     * Cache for GetTempDir.
     */
    private String iTempDir;

    public String GetTempDir(){
        // Computed on first use. Because CalcDir returns an empty string rather than null, even a
        // failed lookup is cached.
        if (iTempDir == null)
            iTempDir = CalcDir( sCFSKeyTempDir );
        return iTempDir;
    }
    
    public int GetLogLevel()
    {
        return sLogLevel;
    }

    /**
     * Runs at most once per class load. Every log path calls it, so the file name is fixed by the
     * first log write.
     */
    private static void InitializeLogging()
    {
        if (sLogInited)
        {
            return;
        }
        sLogInited = true;

        try{
            NewLogFileSpecAndCleanUp();
        }
        catch (Throwable th)
        {
            // logging problems are ignored
        }
    }

    /**
     * Create a new filespec for the Log-file
     */
    private static void NewLogFileSpecAndCleanUp()
    {
        Date olderDate = null;
        String monitorNameLow = "";
        try
        {
            // An empty directory means no separator is added, so the log file lands in the working
            // directory as a relative path.
            String dirStr = CalcDir( sCFSKeyLogDir );
            if(dirStr.length() > 0)
                dirStr += File.separator;
            SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHHmm" );
            // Reads the server name through sInstance. Without an instance this throws, and the
            // catch block falls back to the name mergerlog.
            monitorNameLow = sInstance.iServerName;
            if (monitorNameLow == null)
            {
                monitorNameLow = "merger";
            }
            else
            {
                // Dots in the server name become underscores before it is used as the file-name
                // prefix.
                monitorNameLow = monitorNameLow.replace( '.', '_' );
            }
            Date now = new Date();
                // 14 days before
                olderDate = new Date( now.getTime() - 1209600000 );
            StringBuffer buffer = new StringBuffer( 200 );
            // The log path is the directory, then the prefix, then a 12-digit yyyyMMddHHmm stamp,
            // then .log.
            sLogFileSpec = buffer.append( dirStr ).append( monitorNameLow ).append( format.format( now ) ).append( ".log" ).toString();
                buffer.setLength( 0 );
                // The cut-off name has no directory because it is compared with the bare names
                // that dir.list returns.
                String olderLogFile = buffer.append( monitorNameLow ).append( format.format( olderDate ) ).append( ".log" ).toString();
                buffer.setLength( 0 );
                File dir = new File( dirStr ); 
                if (dir.exists() && dir.isDirectory())
                {
                    String list[] = dir.list();
                    if (list != null)
                    {
                        for (int i = 0; i < list.length; i ++)
                        {
                            // With a fixed-width numeric stamp, comparing the names as strings
                            // orders them by time. Files with this prefix that sort before the
                            // cut-off are deleted.
                            if (list[i].startsWith( monitorNameLow ) && (olderLogFile.compareTo( list[i] ) > 0))
                            {
                                // delete the old log file
                                buffer.setLength( 0 );
                                buffer.append( dirStr ).append( list[i] );
                                File del = new File( buffer.toString() );
                                del.delete();
                            }
                        }
                    }
                }
                
            }catch (Throwable th){
                th.printStackTrace();
                // The fallback name is used only if the failure happened before the real name was
                // assigned.
                if (sLogFileSpec == null)
                {
                    sLogFileSpec = "mergerlog";
                }
            }finally{
                // Reports the chosen log path on standard output.
                if (sLogFileSpec != null && monitorNameLow != null)
                {
                    System.out.println( (new StringBuffer()).append( monitorNameLow ).append( ":" ).append( "LogFileSpec:" ).append( sLogFileSpec ).toString() );
                }        
            }
    }

    /**
     * Writes at level 0, so the text reaches the file whenever sLogLevel is 0 or more. The
     * MRG_TDBG level is changed only for this call and then restored.
     */
    public void println( String value )
    {
        int level = MRG_TDBG.GetLevel();
        MRG_TDBG.SetLevel( -1 );
        Log( 0, value, "" );
        MRG_TDBG.SetLevel( level );
    }

    public void Log( int level, String value0 )
    {
        Log( level, value0, "" );
    }

    public void Log( int level, String value0, String value1 )
    {
        // The debug echo is sent before the level check, so it does not depend on sLogLevel.
        MRG_TDBG.Type( level, "Log:", value0, value1 );
        if (level > sLogLevel)
        {
            return;
        }

        try
        {
            // The file is opened and closed around each message, which flushes every line to disk
            // and keeps no handle open between writes.
            OpenLogFile();
            if (sLogFileStream != null)
            {
                sLogFileStream.print( value0 );
                sLogFileStream.println( value1 );
            }
            CloseLogFile();
        }
        catch (Throwable th)
        {
            // logging problems are ignored
        }
    }

    public void Log( Exception e )
    {
        // Logs the exception as a level-0 message, so it passes the filter at any non-negative
        // level.
        Log( 0, BG_TStreamException.MessageFrom( "", e ) );
    }

    /**
     * No level check here, so BG_EException details are always written when the file can be
     * opened.
     */
    public void Log( BG_EException e )
    {
        try
        {
            OpenLogFile();

            if (sLogFileStream != null)
            {
                e.PrintInfo( sLogFileStream );
            }
            
            CloseLogFile();
        }
        catch ( Throwable th )
        {
            // logging problems are ignored
        }
    }

    private static void OpenLogFile()
    {
        InitializeLogging();

        if (sLogFileStream == null)
        {
            try
            {
                // Opened in append mode, so every open adds to the same file. The writer uses
                // UTF-8 and flushes automatically on println.
                FileOutputStream stream = new FileOutputStream( sLogFileSpec, true );
                OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF8");
                sLogFileStream = new PrintWriter( writer, true );
            }
            catch (Throwable th)
            {
                // logging problems are ignored
            }
        }
    }

    private static void CloseLogFile()
    {
        if (sLogFileStream != null)
        {
            try
            {
                sLogFileStream.flush();
                sLogFileStream.close();
                // Reset to null so that the next OpenLogFile opens the file again.
                sLogFileStream = null;
            }
            catch (Throwable th)
            {
                // logging problems are ignored
            }
        }
    }

    /**
     * Accepts any path that already exists; otherwise it tries a single-level mkdir and returns
     * whether that worked.
     */
    private static boolean ValidateDirForLogging(String acDir)
    {
        if (acDir == null)
        {
            return false;
        }

        File test = new File(acDir);
        try
        {

            if (!(test.exists()))
            {
                if (!test.mkdir())
                {
                    test = null;
                }
            }
        }
        catch(Exception ex){
            test = null;
            ex.printStackTrace();
        }
        return (test != null);
    }

    private static String CalcDir( String cfsKey )
    {
        String result = null;

        // The property task.tempdir is checked first and wins for both the log directory and the
        // temp directory.
        result = System.getProperty("task.tempdir");
        if (!ValidateDirForLogging(result))
        {
            result = null;
        }

        // determine directory if both env and file not present or invalid
        if ((result == null) && (cfsKey != null))
        {
            try
            {
                // The configuration value must be a BG_TURL; a missing or wrong value ends in the
                // catch block and the fallback below.
                BG_TURL url = (BG_TURL)MRG_TCFS.GetCFSData( cfsKey );
                result = url.LocalName();

                if (!ValidateDirForLogging(result))
                {
                    result = null;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                result = null;
            }
        }

        // fall back to a Temp dir in the user's home
        if (result == null)
        {
            StringBuffer buffer = new StringBuffer( 200 );
            // Last resort is a Temp folder under the user's home directory, created if needed.
            String prefDir = System.getProperty( "user.home" );
            buffer.append( prefDir );
            if ( !prefDir.endsWith( File.separator ) ) {
                buffer.append( File.separator );
            }
            buffer.append("Temp" );
            result = buffer.toString();
            if (!ValidateDirForLogging(result))
            {
                result = null;
            }
        }
        // An empty result tells callers to use relative paths in the working directory.
        if ( result == null ) result = "";
        return result;
    }

}
