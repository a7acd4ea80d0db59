/*
 * Answers the remote calls of TaskManager clients. Process reads the method name under "M",
 * matches it against a long chain of string tests and reads the positional parameters "P1", "P2",
 * ... for that method. It then calls TM_TController, TM_TTaskLinker or the TM_TDBImpl singleton
 * and boxes the result into Boolean, Integer, Vector or Hashtable. Two flags, iServicing and
 * iShutdownReceived, gate the calls: a few methods near the top are answered in any state, and all
 * later ones are refused once servicing stops. SetController must run before any controller-backed
 * call. A stop request hands the exit to TStopper threads that wait on a configurable delay.
 * Task-creating calls first strip run results from the incoming ticket tree with PreCleanTicket.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.bgmware.BGM_IClientConnection;
import com.ralletor.bg.core.server.bgmware.BGM_IEventListener;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TDebugEventListener;
import com.ralletor.bg.core.server.bgmware.BGM_TEvent;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.db.DB_TFSDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * TM_TServerImpl
 * Handles the RPC requests coming from BGS clients.
 * Each request names its method under "M" and passes its
 * parameters under "P1", "P2", ...
 */
class TM_TServerImpl implements BGM_IHandler, BGM_IEventListener
{
	/** logger for output */
	private static Logger sLogger;

	/** dummy short-id */
	private static final String sNoShortID="0";
	
	/** maximum concurrency accepted for a dynamic queue puller */
	private static int sDynWorkConcurrency;
	/**
	 * Read once at class load. Integer.getInteger falls back to 20 when "tm.sat.rwmxconcurrency"
	 * is unset or not a number. The value is the upper bound that "RTP" clamps a requested
	 * concurrency to.
	 */
	static
	{
		sDynWorkConcurrency=Integer.getInteger ("tm.sat.rwmxconcurrency", 20).intValue ();
	}
	
	/** delay in milliseconds for answering client connections when imlTM services 
	are shutdown */
	private static int sShutdownDelay;
	/**
	 * The delay, default 5000 ms, is used in two places: refused calls wait this long after a
	 * shutdown request, and TStopper times its steps with it (5000 ms leads to 5 s, 10 s and 15 s
	 * waits).
	 */
	static
	{
		sShutdownDelay=Integer.getInteger ("tm.shutdown.delay", 5000).intValue ();
	}
	/**
	 * True unless "tm.wf.rfpt" is set to 0 or less; the default 1 makes it true. When false,
	 * "WFCTs1" clears the results table of the P3 ticket before creating the workflow tasks.
	 */
	private static boolean sKeepRFPTWFLaunch;
	static
	{
		sKeepRFPTWFLaunch=(Integer.getInteger ("tm.wf.rfpt", 1).intValue ()>0);
	}
	/** method to monitor */
	private static String sMeth2Monitor="";
	/**
	 * The property value is compared exactly, case included, with every incoming method name in
	 * Process. A match logs an info line, optionally with P1 and P2.
	 */
	static
	{
		sMeth2Monitor=System.getProperty ("tm.mon.meth", "");
	}
	/** nr of params to print of impl method to be logged */ 
    private static int sPrP1=0;
    /**
     * 0 omits P1 from the monitor line, 1 appends P1.toString(), and any larger value appends
     * BG_THumanReadableOutputStream.AsString(P1). Negative values behave like 0.
     */
    static
    {
    	sPrP1=Integer.getInteger ("tm.mon.meth.p1", 0).intValue ();
    }
    /** nr of params to print of impl method to be logged */ 
    private static int sPrP2=0;
    /**
     * Same encoding as sPrP1, applied to P2.
     */
    static
    {
    	sPrP2=Integer.getInteger ("tm.mon.meth.p2", 0).intValue ();
    }
    /** TaskManagerController */
    private TM_TController iController;
    /** allow registering ImpLs */
    private TM_TTaskLinker iTaskLinker;

    /** flag telling if Server is running or not
    Server should be able to handle RPCs (detections,registration+TaskImplementation registering) 
    even if there's no running db */
    private boolean iServicing;
    /** flag telling if a shutdown RPC was received to differentiate
     between not servicing DB that has to be used for other 
     methods and shutting down DB */
    private boolean iShutdownReceived;
	/**
	 * Set once in the constructor and reported under "RunningSince" in the "DBG" "sat" answer.
	 */
	private Date iRunningSince;
	/**
	 * Created in the constructor and registered with the server. It is shared with the controller
	 * in SetController and queried by client host IP for "DBG" "proxy".
	 */
	private BGM_TDebugEventListener iBGMEventListener;

    /** constructor */
    TM_TServerImpl (BGM_TServer aServer, TM_TTaskLinker aTL)
    {
        // The constructor starts with iServicing true and iShutdownReceived false, so calls past
        // the servicing gate are accepted at once. iController stays null until SetController
        // runs.
        super ();
        // The static logger is assigned here and again in TStopper.run, not in a static
        // initializer. Logging from this class depends on one of these having run.
        sLogger=Logger.getLogger (TM_TServerImpl.class);
        this.iRunningSince=new Date ();
        this.iServicing=true;
        this.iShutdownReceived=false;
        this.iTaskLinker=aTL;
        this.iBGMEventListener=new BGM_TDebugEventListener ();
        // Both the debug listener and this object are registered, so each server event reaches
        // both. Only this object reacts to client drops.
        aServer.AddBGMEventListener (this.iBGMEventListener);
        aServer.AddBGMEventListener (this);
    }
    
    void SetController (TM_TController aC)
    {
    	// Must be called before Process serves any controller-backed method, because every such
    	// branch dereferences iController. It also hands the shared debug listener to the
    	// controller.
    	this.iController=aC;
    	this.iController.setBGMEventListener (this.iBGMEventListener);
    }

    /***** METHODS *****/
    /** Stop the server */
    void Stop ()
    {
        // Both flags are set before the controller is stopped. From then on, every gated call
        // waits sShutdownDelay and throws TM_ENotServicingException.
        this.iServicing=false;
        this.iShutdownReceived=true;
        this.iController.Stop ();
    }
    
    /** Prepare the server for shutdown */
    void PrepareShutdown ()
    {
        // Also reached through the "PrepareShutdown" call. "UndoPrepareShutdown" reverts it on the
        // controller directly.
        this.iController.PrepareShutdown ();
    }
    
    /** implementation of BGM_IEventListener; removes the connection mappings
     of dropped clients */
    public void HandleBGMEvent (BGM_TEvent aEvt)
    {
    	aEvt.GetSource ();
    	// Event type 2 releases the dropped client's connection mappings, which are the ones
    	// "QTO", "QTA", "QTIC", "LT" and the other branches register through
    	// ClientConnectionOf(...).GetID(). Type 1 is accepted without action; any other type only
    	// logs a warning.
    	switch (aEvt.GetType ())
    	{
    	case 2:
    		//client dropped: remove its connection mappings
    		TM_TDBImpl zDBImpl=TM_TDBImpl.GetInstance_ ();
			// The DB singleton may not exist yet. A drop reported before it is created is ignored,
			// with no retry.
			if (zDBImpl!=null)
    		{
				zDBImpl.ConnectionDropped (aEvt.GetClientConnectionID ());
    		}
    		break;
    	case 1:
    		break;
        
    	default:
    		sLogger.warn ("Unsupported event"+aEvt.GetType ());
    		break;
    	}
    }

    /**** RPCMETHODS *****/
    /** Process entry point of BGS TaskManager server. 
     * This function is the entry point for all BGS TaskManagers. 
     * It is responsible for
     * <li> calling the functional methods
     *********/
    public Object Process (BGM_TServer aSender, Hashtable aParams) throws Exception
    {
        // Entry point for every call. The method name comes from "M", and parameters are read
        // positionally, so a wrong type surfaces as a ClassCastException. All failures leave
        // through the two catch clauses at the end. Most branches return Boolean.TRUE when the
        // callee has no result of its own.
        String zMethodName=(String)aParams.get ("M");
        // Fetched once per call and shared by every branch that goes to the database layer
        // directly rather than through the controller.
        TM_TDBImpl zDBImpl= TM_TDBImpl.GetInstance_ ();
        // Stays 0 unless debug logging is on. The "QTG" and "QTO" timing lines are also guarded by
        // isDebugEnabled, so elapsed millis are always measured from here.
        long zTS=0;
        
        if (sLogger.isDebugEnabled ())
        {
        	sLogger.debug (zMethodName);
        	zTS=System.currentTimeMillis ();
        }
        // Example: with tm.mon.meth=QTO and tm.mon.meth.p1=2, each "QTO" call logs "Executing RPC
        // QTO P1:" followed by the human-readable filter set. A null parameter is skipped without
        // a placeholder.
        if (sMeth2Monitor.equals (zMethodName))
        {
            String zStr="Executing RPC "+zMethodName;
            if (sPrP1>0)
            {
                Object xO=aParams.get ("P1");
                if (xO!=null)
                {
                    if (sPrP1==1)
                    {
                        zStr+=" P1:"+xO.toString ();
                    }
                    else if (sPrP1>1)
                    {
                        zStr+=" P1:"+BG_THumanReadableOutputStream.AsString (xO);
                    }
                }
            }
            if (sPrP2>0)
            {
                Object xO=aParams.get ("P2");
                if (xO!=null)
                {
                    if (sPrP2==1)
                    {
                        zStr+=" P2:"+xO.toString ();
                    }
                    else if (sPrP2>1)
                    {
                        zStr+=" P2:"+BG_THumanReadableOutputStream.AsString (xO);
                    }
                }
            }
            sLogger.info (zStr);
        }
        
        // Any Exception is rethrown through BG_EException.ThrowExc. Other Throwables such as
        // Errors are printed and replaced by a generic "Check log file." exception, so the caller
        // never receives an Error directly.
        try
        {
            // Matched case-insensitively and served in any state. The order is: send the event,
            // clear servicing and mark the shutdown, unbind, then start the stopper. The caller
            // gets TRUE at once while the process ends later in TStopper.
            if ( "stopit".equalsIgnoreCase (zMethodName)
                ||
                "shutdown".equalsIgnoreCase (zMethodName)
               )
            {
                sLogger.warn ("request received for stopping TaskManager");
                ((TM_TServer)aSender).SendEvent ("Servicing_stopped");
                this.iServicing=false;
                this.iShutdownReceived=true;
            	aSender.UnBind ();
                // The daemon flag keeps this thread from holding the JVM open. TStopper ends the
                // process with System.exit itself.
                Thread zT=new Thread (new TStopper (aSender, true));
                zT.setDaemon (true);
                zT.start ();
                return Boolean.TRUE;
            }
            //use carefully!!!
            else if ("droptables".equalsIgnoreCase (zMethodName))
            {
            	// Any Throwable from DropTables, including a NullPointerException when the DB
            	// singleton is absent, switches to the direct file-database path below.
            	boolean zJDBCOK=true;
            	try
            	{
            		zDBImpl.DropTables();
            	}
            	catch (Throwable sutt)
            	{
            		zJDBCOK=false;
            	}
            	try
            	{
            		if (!zJDBCOK)
            		{
		    			// The fallback opens a DB_TFSDB at the path in system property
		    			// "tm.resource.database", disables alerting, sets it up and drops the
		    			// seven listed tables one by one. An exception here propagates after the
		    			// finally block.
		    			DB_TFSDB xWDB=new DB_TFSDB (System.getProperty ("tm.resource.database"), 20000, 10);
		    			xWDB.EnableAlerting (false);
		    			xWDB.DoSetup ();
		    			xWDB.DropTable ("WIPTasks");
		    			xWDB.DropTable ("TaskMsgs");
		    			xWDB.DropTable ("TaskAnos");
		    			xWDB.DropTable ("TaskTics");
		    			xWDB.DropTable ("TaskPars");
		    			xWDB.DropTable ("TaskTempFiles");
		    			xWDB.DropTable ("QueueOnHold");
            		}
            	}
            	catch (Exception uhh)
            	{
            		throw uhh;
            	}
            	finally
            	{
            		//this will stop the server
            		aParams.put ("M", "stopit");
            		this.Process (aSender, aParams);
            	}
            	return Boolean.TRUE;
            }
            else if ("ifbdbiu".equals (zMethodName))
            {
            	// Served in any state. It reports whether the DB layer runs on its fallback, the
            	// same condition that makes "SanityCheck2" fail.
            	if (zDBImpl.isFallBack ())
            	{
            		return Boolean.TRUE;
            	}
            	else
            	{
            		return Boolean.FALSE;
            	}
            }
            else if ("FinishTask".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                AT_TTicket z2=(AT_TTicket)aParams.get ("P2");
                this.iController.FinishTask (z1, z2);
                return Boolean.TRUE;
            }
            else if ("FinishTask2".equals (zMethodName))
            {
                // In FinishTask2 and FinishTask3, a P3 that is not a BG_TUserInfo, including null,
                // becomes a null user rather than a cast failure. P4 and P5 are passed unchecked.
                String z1=(String)aParams.get ("P1");
                BG_TUInt32 z2=(BG_TUInt32)aParams.get ("P2");
                Object zO=aParams.get ("P3");
                BG_TUserInfo zU=null;
                if (zO instanceof BG_TUserInfo)
                {
                	zU=(BG_TUserInfo)zO;
                }
                Hashtable z4=(Hashtable)aParams.get ("P4");
                Hashtable z5=(Hashtable)aParams.get ("P5");
                this.iController.FinishTask (z1, z2, zU, z4, z5);
                return Boolean.TRUE;
            }
            else if ("FinishTask3".equals (zMethodName))
			{
                String z1=(String)aParams.get ("P1");
                BG_TUInt32 z2=(BG_TUInt32)aParams.get ("P2");
                Object zO=aParams.get ("P3");
                BG_TUserInfo zU=null;
                if (zO instanceof BG_TUserInfo)
                {
                	zU=(BG_TUserInfo)zO;
                }
                String z4=(String)aParams.get ("P4");
                this.iController.FinishTask (z1, z2, zU, z4);
                return Boolean.TRUE;
			}
            else if ("PID".equals (zMethodName))
            {
                // Served in any state; it returns the server's own process id value.
                return aSender.GetPID ();
            }
            else if ("licnr".equals (zMethodName))
            {
            	// This branch and the next two are served in any state. Each passes P1 to a
            	// BG_TUtils helper and boxes the int or boolean result.
            	String z1=(String)aParams.get ("P1");
            	return new Integer (BG_TUtils.FlexNumber (z1));
            }
            else if ("lictest".equals (zMethodName))
            {
            	String z1=(String)aParams.get ("P1");
            	return BG_TUtils.FlexInfo (z1) ? Boolean.TRUE : Boolean.FALSE;
            }
            else if ("licvendorstring".equals (zMethodName))
            {
            	String z1=(String)aParams.get ("P1");
            	return BG_TUtils.FlexVendorString (z1);
            }
            else if (!this.iServicing)
            {
                // Every method tested after this point is refused while not servicing. After a
                // shutdown request, the refusal is delayed by sShutdownDelay, which slows client
                // retry loops. An interrupted sleep is ignored.
                if (this.iShutdownReceived)
                {
                    try
                    {
                        Thread.sleep (sShutdownDelay);
                    }
                    catch (Throwable fred)
                    {
                    }
                }
                // SanityCheck gets a database-specific message, so a client probing for a usable
                // database can tell this case from a general refusal.
                if ("SanityCheck".equals (zMethodName))
                {
                    //the client is looking for a database in service
                    throw new TM_ENotServicingException ("Connection to the DataBase could not be made.");
                }
                else
                {
                    throw new TM_ENotServicingException ("TaskManager not servicing.");
                }
            }
            else if ("GetTaskMonitorInfo".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                return this.iController.GetTaskMonitorInfo (z1);
            }
            else if ("QTG".equals (zMethodName))
            {
                // The three Integers are passed through unchecked. In the debug line, a result of
                // 11 elements is logged as records:10.
                Integer z1=(Integer)aParams.get ("P1");
                Integer z2=(Integer)aParams.get ("P2");
                Integer z3=(Integer)aParams.get ("P3");
                
            	Vector zRes=this.iController.QueryTasksGet (z1, z2, z3);
            	
            	if (sLogger.isDebugEnabled ())
            	{
            		long zTE=System.currentTimeMillis ();
            		int zRecs=0;
            		if (zRes!=null)
            		{
            			zRecs=zRes.size ()-1;//first is always metadata
            		}
            		sLogger.debug (
            				zMethodName
            				+":millis:"+(zTE-zTS)+" records:"+zRecs);
            		
            	}
            	return zRes;
            	
            }
            else if ("QTO".equals (zMethodName))
            {
                DB_TFilterSet z1=(DB_TFilterSet)aParams.get ("P1");
                Vector z2=(Vector)aParams.get ("P2");
                // The caller's connection id ties the opened query to this client. When the client
                // drops, HandleBGMEvent releases the mappings registered under the same id.
                BGM_IClientConnection zConn=aSender.ClientConnectionOf (aParams);
                Vector zO=null;
                {
                	zO=this.iController.QueryTasksOpen (z1, z2, zConn.GetID ());
                	if (sLogger.isDebugEnabled ())
                	{
                		long zTE=System.currentTimeMillis ();
                		// In the debug line, -3 marks a null result. Otherwise element 1 of the
                		// result is logged as the record count, the same element "LT" reads as its
                		// total.
                		int zRecs=-3;
                		if (zO!=null)
                		{
                			zRecs=((Integer)zO.elementAt (1)).intValue ();
                		}
                		sLogger.debug (zMethodName+z1.AsWhereClauseString ());
                		sLogger.debug (zMethodName+" order by "+zDBImpl.DBGOrderBy (z2));
                		sLogger.debug (
                				zMethodName
                				+":millis:"+(zTE-zTS)+" records:"+zRecs);
                	}
                }
                return zO;
            }
            else if ("QTC".equals (zMethodName))
            {
                Integer z1=(Integer)aParams.get ("P1");
                // Closes a handle from "QTO". "LT" and "FT" pair open and close themselves in
                // finally blocks.
                return this.iController.QueryTasksClose (z1);
            }
            else if ("QTF".equals (zMethodName))
            {
            	Integer z1=(Integer)aParams.get ("P1");
            	String z2=(String)aParams.get ("P2");
                return this.iController.QueryTasksFind (z1, z2);
            }
            else if ("CreateTask".equals (zMethodName))
            {
                AT_TTicket z1=(AT_TTicket)aParams.get ("P1");
                BG_TList z2=(BG_TList)aParams.get ("P2");
                // P3 must be present, because unboxing a missing Boolean throws.
                // ResultsFromPreviousTask survives cleaning only when P2 is a non-empty list; for
                // example, an empty list removes it.
                boolean z3=((Boolean)aParams.get ("P3")).booleanValue ();
                BG_TList z4=(BG_TList)aParams.get ("P4");
                
               	PreCleanTicket (z1, (z2!=null) ? (z2.size ()>0) : false, true);
                // Without P4 a single task is created with both trailing flags false. With P4 the
                // list-based CreateTasks path is taken.
                if (z4==null)
                {
                    return this.iController.CreateTask (z1, z2, z3, false, false);
                    
                }
                else
                {
                    return this.iController.CreateTasks (z1, z2, z3, z4);
                }
            }
            else if ("CreateTask2".equals (zMethodName))
            {
                AT_TTicket z1=(AT_TTicket)aParams.get ("P1");
                BG_TList z2=(BG_TList)aParams.get ("P2");
                //P3 is either the exact start time or a delay in millis
                Date z3ben;
                Object zO=aParams.get ("P3");
                // A Date is used as the start time. Otherwise P3 must be a BG_TUInt32 delay: 60000
                // starts the task one minute after the call. Any other type fails the cast and is
                // rethrown to the caller.
                if (zO instanceof Date)
                {
                	z3ben=(Date)zO;
                }
                else
                {
                	BG_TUInt32 aDelayMillis=(BG_TUInt32)zO;
                	z3ben=new Date (System.currentTimeMillis ()+aDelayMillis.longValue ());
                }
                PreCleanTicket (z1, (z2!=null) ? (z2.size ()>0) : false, true);
       			return this.iController.CreateTask (z1, z2, z3ben, false);
            }
            else if ("CT3".equals (zMethodName))
            {
                AT_TTicket z1=(AT_TTicket)aParams.get ("P1");
                // P2 must be present. P3 counts only when exactly Boolean.TRUE, so null means
                // false. Cleaning passes false, so ResultsFromPreviousTask is always removed, and
                // the task is created with an empty list.
                boolean z2=((Boolean)aParams.get ("P2")).booleanValue ();
            	boolean z3=Boolean.TRUE.equals (aParams.get ("P3"));
            	PreCleanTicket (z1, false, true);
       			return this.iController.CreateTask (z1, new BG_TList (), false, z2, z3);
            }
            else if ("WFCTs1".equals (zMethodName))
            {
                AT_TTicket z1=(AT_TTicket)aParams.get ("P1");
                Vector z2=(Vector)aParams.get ("P2");
                AT_TTicket z3=(AT_TTicket)aParams.get ("P3");
                Boolean z4=(Boolean)aParams.get ("P4");
                String z5=(String)aParams.get ("P5");

                // The new ticket is cleaned. The P3 ticket is only touched below, and only when
                // sKeepRFPTWFLaunch is false and P3 is present.
                PreCleanTicket (z1, false, true);
                //unless configured to keep them, the results of the
                //previous ticket are dropped
                if (!sKeepRFPTWFLaunch && z3!=null)
                {
                	Hashtable zRest=z3.Results ();
                	if (zRest!=null)
                	{
                		zRest.clear ();
                	}
                }
                return this.iController.CreateTasksWFCtxt (z1, z2, z3, z4, z5);
            }
            else if ("CTPP".equals (zMethodName))
            {
                AT_TTicket z1=(AT_TTicket)aParams.get ("P1");
                BG_TList z2=(BG_TList)aParams.get ("P2");
                // P3 must be present. P4 is passed unchecked to CreateTaskPP after the same
                // cleaning rule as "CreateTask".
                boolean z3=((Boolean)aParams.get ("P3")).booleanValue ();
                Hashtable z4=(Hashtable)aParams.get ("P4");
                PreCleanTicket (z1, (z2!=null) ? (z2.size ()>0) : false, true);
                return this.iController.CreateTaskPP (z1, z2, z3, z4);
            }
            else if ("AddMessage".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                Hashtable z2=(Hashtable)aParams.get ("P2");
                this.iController.AddTaskMessage (z1, z2);
                return Boolean.TRUE;
            }
            else if ("GetMessages".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                // P2 and P3 must both be present as Integers, because they are unboxed before the
                // controller call; the same applies in "GetXMLMessages".
                int z2=((Integer)aParams.get ("P2")).intValue ();
                int z3=((Integer)aParams.get ("P3")).intValue ();
                return this.iController.GetTaskMessages (z1, z2, z3);
            }
            else if ("AddXMLMessage".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                Object z2=aParams.get ("P2");
                Object z3=aParams.get ("P3");
                Vector z4=(Vector)aParams.get ("P4");
                Vector z5=(Vector)aParams.get ("P5");
                
                // Non-String values in P2 or P3 are passed as null instead of failing the cast.
                String zMessage=(z2!=null && z2 instanceof String) ? (String)z2 : null;
                String zSender=(z3!=null && z3 instanceof String) ? (String)z3 : null;
                
                this.iController.AddXMLTaskMessage (z1, zMessage, zSender, z4, z5);
                return Boolean.TRUE;
            }
            else if ("AddXMLMessage2".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                Object zMessage=aParams.get ("P2");

                // Unlike "AddXMLMessage", P2 is passed untyped and the type decision is left to
                // the controller.
                this.iController.AddXMLTaskMessage (z1, zMessage);
                return Boolean.TRUE;
            }
            else if ("FEQI".equals (zMethodName))
            {
                String xQName=(String)aParams.get ("P1");
                String xSep=(String)aParams.get ("P2");
                Vector xProps=(Vector)aParams.get ("P3");
                // The copy into a String array throws ArrayStoreException if any P3 element is not
                // a String. P3 itself must not be null.
                String [] props = new String [xProps.size ()];
                xProps.toArray (props);
                return this.iController.FetchEquivInfo (xQName, xSep, props);
            }
            else if ("GetXMLMessages".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                int z2=((Integer)aParams.get ("P2")).intValue ();
                int z3=((Integer)aParams.get ("P3")).intValue ();
                return this.iController.GetXMLTaskMessages (z1, z2, z3);
            }
            else if ("GQ2".equals (zMethodName))
            {
                Boolean zFull=(Boolean)aParams.get ("P1");
                // A missing P1 means false, so the shorter form of the queue list is requested.
                boolean zA=(zFull!=null) ? zFull.booleanValue () : false;
                return this.iController.GetQueues2 (zA);
            }
            else if ("GetQueues".equals (zMethodName))
            {
                return this.iController.GetQueues ();
            }
            else if ("SetAnnotation".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                String z2=(String)aParams.get ("P2");
                // The annotation is trimmed, and a missing one is stored as an empty text rather
                // than as null.
                if (z2!=null)
                {
                	z2=z2.trim ();
                }
                else
                {
                	z2="";
                }
                this.iController.SetTaskAnnotation (z1, z2);
                return Boolean.TRUE;
            }
            else if ("GetAnnotation".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                return this.iController.GetTaskAnnotation (z1);
            }
            else if ("GetTaskTicket".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                // P2 must be present, because unboxing a missing Boolean throws.
                boolean z2=((Boolean)aParams.get ("P2")).booleanValue ();
                return this.iController.GetTaskTicket (z1, z2);
            }
            else if ("SetProgress".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                BG_TUInt8 z2=(BG_TUInt8)aParams.get ("P2");
                this.iController.SetProgress (z1, z2);
                return Boolean.TRUE;
            }
            else if ("SetStage".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                String z2=(String)aParams.get ("P2");
                Boolean zFull=(Boolean)aParams.get ("P3");
                // A missing P3 means false.
                boolean zA=(zFull!=null) ? zFull.booleanValue () : false;
                this.iController.SetStage (z1, z2, zA);
                return Boolean.TRUE;
            }
            else if ("GTOs".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                String z2=(String)aParams.get ("P2");
                Boolean z3=(Boolean)aParams.get ("P3");
            	
                return this.iController.GetTaskOutputs (z1, z2, z3);
            }
            else if ("ReleaseTask".equals (zMethodName))
            {
                Object z1=aParams.get ("P1");

                // P1 is either a list of task ids, released directly with a null date, or a
                // DB_TFilterSet, which hands the whole parameter table, "M" included, to Submit.
                // Any other P1 type does nothing and still returns TRUE.
                if (z1 instanceof BG_TList)
                {
                	BG_TList z1L=(BG_TList)z1;
                	this.iController.HoldTask (List2StrArr (z1L), false, null);
                }
                else if (z1 instanceof DB_TFilterSet)//real filterset
                {
                	this.iController.Submit  (aParams);
                }
                return Boolean.TRUE;
            }
            else if ("HoldTask".equals (zMethodName))
            {
                Object z1=aParams.get ("P1");

                sLogger.info ("HoldTask (by operator)");
                // The same dispatch as "ReleaseTask", with the hold flag set to true.
                if (z1 instanceof BG_TList)
                {
                	BG_TList z1L=(BG_TList)z1;
                	this.iController.HoldTask (List2StrArr (z1L), true, null);
                }
                else if (z1 instanceof DB_TFilterSet)//real filterset
                {
                	this.iController.Submit (aParams);
                }
                return Boolean.TRUE;
            }
            else if ("HoldTaskUntil".equals (zMethodName))
            {
                Object z1=aParams.get ("P1");
                sLogger.info ("HoldTask (by operator)-until");
                if (z1 instanceof BG_TList)
                {
                	BG_TList z1L=(BG_TList)z1;
                	// The until-date P2 is only read for the id-list form. The filter-set form
                	// carries it inside the parameter table handed to Submit.
                	Date z3=(Date)aParams.get ("P2");
                	this.iController.HoldTask (List2StrArr (z1L), true, z3);
                }
                else if (z1 instanceof DB_TFilterSet)//real filterset
                {
                	this.iController.Submit (aParams);
                }
                return Boolean.TRUE;
            }
            else if ("SetPriority".equals (zMethodName))
            {
                Object z1=aParams.get ("P1");

                if (z1 instanceof BG_TList)
                {
                	BG_TList z1L=(BG_TList)z1;
                	// P2 must be a Byte for the id-list form. Other numeric types fail the cast.
                	Byte z2= (Byte) aParams.get ("P2");
                	this.iController.SetTaskPriority (List2StrArr (z1L), z2);
                }
                else if (z1 instanceof DB_TFilterSet)//real filterset
                {
                	this.iController.Submit (aParams);
                }
                return Boolean.TRUE;
            }
            else if ("WaitForTask".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                // P2 is sent as an Integer and widened to a long millisecond timeout.
                long aTimeoutMillis=((Integer)aParams.get ("P2")).longValue ();
                return this.iController.WaitForTask (z1, aTimeoutMillis);
            }
            else if ("GetQueueEntries".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
            	Boolean zWIP=(Boolean)aParams.get ("P2");
            	Boolean zPlanning=(Boolean)aParams.get ("P3");
            	// Missing P2 or P3 flags both mean false.
            	boolean zA=(zWIP!=null) ? zWIP.booleanValue () : false;
            	boolean zB=(zPlanning!=null) ? zPlanning.booleanValue () : false;
                return this.iController.GetQueueEntries (z1, zA, zB);
            }
            else if ("HoldQueue".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                // Holding and releasing share HoldQueue; the second argument is the hold flag and
                // the third is true in both cases.
                return this.iController.HoldQueue (z1, true, true);
            }
            else if ("ReleaseQueue".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                return this.iController.HoldQueue (z1, false, true);
            }
            else if ("SyncQueue".equals (zMethodName))
            {
                String zQName=(String)aParams.get ("P1");
                return this.iController.SyncQueue (zQName);
            }
            else if ("IsQueueOnHold".equals (zMethodName))
            {
                String zQName=(String)aParams.get ("P1");
                return this.iController.IsQueueOnHold (zQName);
            }
            else if ("SetIdleTimes".equals (zMethodName))
            {
                String zQName=(String)aParams.get ("P1");
                Vector z2=(Vector)aParams.get ("P2");
                this.iController.SetIdleTimes (zQName, z2);
                return Boolean.TRUE;
            }
            else if ("GetIdleTimes".equals (zMethodName))
            {
                String zQName=(String)aParams.get ("P1");
                return this.iController.GetIdleTimes (zQName);
            }
            else if ("IsQueueIdle".equals (zMethodName))
            {
                String zQName=(String)aParams.get ("P1");
                return this.iController.IsQueueIdle (zQName);
            }
            else if ("RegisterTempFile".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                BG_TURL z2=(BG_TURL)aParams.get ("P2");
                // P3 must be present, because unboxing a missing Boolean throws.
                boolean z3=((Boolean)aParams.get ("P3")).booleanValue ();
                this.iController.RegisterTempFile (z1, z2, z3);
                return Boolean.TRUE;
            }
            else if ("UnRegisterTempFile".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                BG_TURL z2=(BG_TURL)aParams.get ("P2");
                this.iController.UnRegisterTempFile (z1, z2);
                return Boolean.TRUE;
            }
            else if ("RO".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
            	Vector z2=(Vector)aParams.get ("P2");
                // "RO" passes a Vector and "RO2" a Hashtable to overloads of RegisterOutputFiles.
                this.iController.RegisterOutputFiles (z1, z2);
                return Boolean.TRUE;
            }
            else if ("RO2".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
            	Hashtable z2=(Hashtable)aParams.get ("P2");
                this.iController.RegisterOutputFiles (z1, z2);
                return Boolean.TRUE;
            }
            else if ("RP".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
            	Vector z5=(Vector)aParams.get ("P2");
            	return (this.iController.RegisterReportFiles (z1, z5))
                       ?
                       Boolean.TRUE
                       :
                       Boolean.FALSE;
            }
            else if ("CancelTask".equals (zMethodName))
            {
                // This branch and the next six submit the unchanged parameter table, "M" included,
                // and answer TRUE without waiting for a result of the work.
                this.iController.Submit  (aParams);
                return Boolean.TRUE;
            }
            else if ("Delete".equals (zMethodName))
            {
                this.iController.Submit  (aParams);
                return Boolean.TRUE;
            }
            else if ("DeleteByFilter".equals (zMethodName))
            {
                this.iController.Submit (aParams);
                return Boolean.TRUE;
            }
            else if ("MoveToTrash".equals (zMethodName))
            {
                this.iController.Submit (aParams);
                return Boolean.TRUE;
            }
            else if ("MoveToHistory".equals (zMethodName))
            {
            	this.iController.Submit  (aParams);
            	return Boolean.TRUE;
            }
            else if ("MoveJobToHistory".equals (zMethodName))
            {
            	this.iController.Submit  (aParams);
            	return Boolean.TRUE;
            }
            else if ("M_AMR".equals (zMethodName))
            {
                this.iController.Submit (aParams);
        		return Boolean.TRUE;
            }
            else if ("Moved".equals (zMethodName))
            {
                this.iController.Submit (aParams);
        		return Boolean.TRUE;
            }
            else if ("GetTaskInfo".equals (zMethodName))
            {
            	String z1=(String)aParams.get ("P1");
            	return this.iController.GetTaskInfo (z1);
            }
            else if ("reconfigure".equalsIgnoreCase (zMethodName))
            {
            	// The "Reconfigured" event is sent only after Reconfigure returns; if it throws,
            	// no event goes out. "AQ" and "RQ" send the same event on success.
            	this.iController.Reconfigure ();
                ((TM_TServer)aSender).SendEvent ("Reconfigured");
                return Boolean.TRUE;
            }
            else if ("rdev".equalsIgnoreCase (zMethodName))
            {
            	String zDevName=(String)aParams.get ("P1");
            	return this.iController.ReconfigureDevice (zDevName);
            }
            else if ("RegTaskImpl".equals (zMethodName))
            {
            	String TIName=(String)aParams.get ("P1");
            	Hashtable TIParams=(Hashtable)aParams.get ("P2");
            	Vector TIContainers=(Vector)aParams.get ("P3");
            	// P2 must not be null, since the Relaxed flag is read from it. Relaxed counts only
            	// when exactly Boolean.TRUE.
            	boolean zRelaxedCheck=Boolean.TRUE.equals (TIParams.get ("Relaxed"));
            	try
            	{
            		// When CheckVersion throws, zRelaxedCheck is still false. The finally block
            		// then records the implementor as refused and the exception propagates, so
            		// registration below is never reached.
            		if (!zRelaxedCheck)//relaxed TaskImplementors skip the version check
            		{
            			((TM_TServer)aSender).CheckVersion (TIName, TIParams);
            		}
                    // Reached only when the check passed or was skipped. The finally block then
                    // clears any earlier refusal for this name.
                    zRelaxedCheck=true;
            	}
            	catch (Exception cantHandle)
            	{
            		throw cantHandle;
            	}
            	finally
            	{
            		if (!zRelaxedCheck)
            		{
            			//signal that serving the task is refused
            			this.iTaskLinker.AddRefusedTaskImplementor (TIName, TIParams);
            		}
            		else
            		{
            			this.iTaskLinker.RemoveRefusedTaskImplementor (TIName);
			    	}
            	}
            	// P3 must hold Hashtables only; copyInto throws ArrayStoreException otherwise.
            	Hashtable [] zContainers=new Hashtable [TIContainers.size ()];
            	//copies the elements in zContainers in the same order in which they come
            	//in the Vector
            	TIContainers.copyInto (zContainers);
            	this.iTaskLinker.RegisterTaskImplementor (TIName, zContainers);
            	return Boolean.TRUE;
            }
            else if ("UnRegTaskImpl".equals (zMethodName))
            {
            	String TIName=(String)aParams.get ("P1");
            	Vector vReduced=(Vector)aParams.get ("P2");
            	// A missing P2 is passed on as a null array rather than an empty one; the third
            	// argument is always true.
            	String [] zReduced=null;
            	if (vReduced!=null)
            	{
            		zReduced=new String [vReduced.size ()];
            		vReduced.copyInto (zReduced);
            	}
            	this.iTaskLinker.UnRegisterTaskImplementors (TIName, zReduced, true);
            	return Boolean.TRUE;
            }
            else if ("Retire".equals (zMethodName))
            {
            	String zHostToRetire=(String)aParams.get ("P1");
            	// A missing or empty name, or "master" in any case such as "MASTER", selects the
            	// controller's own host.
            	if (zHostToRetire==null 
            		|| 
            		zHostToRetire.length ()<=0
            		||
            		"master".equalsIgnoreCase (zHostToRetire)
            	   )
            	{
            		zHostToRetire=iController.GetHost ();
            	}
            	// The three trailing flags are all true. "UnRetire" passes false as the second
            	// argument and is otherwise the same.
            	return iController.SetHostRetired (zHostToRetire, true, true, true);
            }
            else if ("UnRetire".equals (zMethodName))
            {
            	String zHostToUnRetire=(String)aParams.get ("P1");
            	if (zHostToUnRetire==null 
            		|| 
            		zHostToUnRetire.length ()<=0
            		||
            		"master".equalsIgnoreCase (zHostToUnRetire)
            	   )
            	{
            		zHostToUnRetire=iController.GetHost ();
            	}
            	return iController.SetHostRetired (zHostToUnRetire, false, true, true);
            }
            else if ("HoldAllQueues".equals (zMethodName))
            {
            	iController.HoldAllQueues ();
                return Boolean.TRUE;
            }
            else if ("PrepareShutdown".equalsIgnoreCase (zMethodName))
            {
                // Goes through this object's PrepareShutdown, the same path used by internal
                // shutdown preparation.
                this.PrepareShutdown ();
                return Boolean.TRUE;
            }
            else if ("UndoPrepareShutdown".equalsIgnoreCase (zMethodName))
            {
                this.iController.UndoPrepareShutdown ();
                return Boolean.TRUE;
            }
            else if ("GetRunningTasks".equalsIgnoreCase (zMethodName))
            {
                return this.iController.GetRunningTasks ();
            }
            else if (zMethodName.equals ("GetProgress"))
            {
                String z1=(String)aParams.get ("P1");
                return this.iController.GetProgressReport (z1);
            }
            else if ("QTIC".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
            	BGM_IClientConnection zConn=aSender.ClientConnectionOf (aParams);
                // This branch and the next three pass the caller's connection id, tying any
                // server-side query state to the client that HandleBGMEvent cleans up on drop.
                return this.iController.QueryTasksInChain (z1, zConn.GetID ());
            }
            else if ("GetLastInChain".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
            	BGM_IClientConnection zConn=aSender.ClientConnectionOf (aParams);
                return this.iController.GetLastInChain (z1, zConn.GetID ());
            }
            else if ("GIOWF".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                String z2=(String)aParams.get ("P2");
            	BGM_IClientConnection zConn=aSender.ClientConnectionOf (aParams);
                return this.iController.GetInfoOfWF (z1, z2, zConn.GetID ());
            }
            else if ("GetLastTasks".equals (zMethodName))
            {
                Integer z1=(Integer)aParams.get ("P1");
            	BGM_IClientConnection zConn=aSender.ClientConnectionOf (aParams);
                return this.iController.GetLastTasks (z1, zConn.GetID ());
            }
            else if ("QTCount".equals (zMethodName))
            {
                DB_TFilterSet z1=(DB_TFilterSet)aParams.get ("P1");
                // Goes straight to the DB layer, bypassing the controller, and boxes the count.
                // "QIG" does the same for the id list.
                return new Integer (zDBImpl.QueryTasksCount (z1));
            }
            else if ("QIG".equals (zMethodName))
            {
            	DB_TFilterSet z1=(DB_TFilterSet)aParams.get ("P1");
            	Vector zRes=zDBImpl.QueryTaskIds (z1);
            	return zRes;
            }
            else if ("QTA".equals (zMethodName))
            {
            	DB_TFilterSet z1=(DB_TFilterSet)aParams.get ("P1");
            	Vector z2=(Vector)aParams.get ("P2");
            	BGM_IClientConnection zConn=aSender.ClientConnectionOf (aParams);
                // A fixed limit of 500 is passed as the last argument.
                int l=500;
            	return this.iController.QueryTasksAll (z1, z2, zConn.GetID (), l);
            }
            else if ("GetUniqueId".equals (zMethodName))
            {
                Integer z1=(Integer)aParams.get ("P1");
               	// P1 is passed to the DB layer, which returns the value as is.
               	return zDBImpl.GetTaskUniqueId (z1);
            }
            else if ("GetShortIdOfWF".equals (zMethodName))
            {
                String z1=(String)aParams.get ("P1");
                
                if (z1!=null)
                {
                	//the task id follows the first 17 characters
                	Hashtable zTI=this.iController.GetTaskInfo (z1.substring (17));
                	if (zTI!=null)
                	{
                		Integer zShort=(Integer)zTI.get ("ShortID");
                		// The short id is returned as text. A missing task or a missing "ShortID"
                		// both give "0".
                		return (zShort!=null) ? zShort.toString () : sNoShortID;
                	}
                	else
                	{
                		return sNoShortID;
                	}
                }
                else
                {
                	return sNoShortID;
                }
            }
            else if ("GetU1IOfWF".equals (zMethodName)
            		 ||
            		 "GetFO1IOfWF".equals (zMethodName)
            		 )
            {
            	BG_TURL zU1=null;
            	
                String z1=(String)aParams.get ("P1");
                
                if (z1!=null)
                {
                	// The same 17-character prefix is skipped as in "GetShortIdOfWF", and the
                	// ticket is requested with true.
                	AT_TTicket aTT=(AT_TTicket)this.iController.GetTaskTicket (z1.substring (17), true);
                	if (aTT!=null)
                	{
                		Vector zInputs=aTT.Inputs ();
                		//GetU1IOfWF returns the first input, 
                		//GetFO1IOfWF the parent of the first input
                		if (zInputs!=null && zInputs.size ()>0)
                		{
                    		zU1=(BG_TURL)zInputs.elementAt (0);
                    		if ("GetU1IOfWF".equals (zMethodName))
                    		{
                    			return zU1;
                    		}
                    		else
                    		{
                    			try
                    			{
                    				// If Parent fails, the first input itself is returned, so
                    				// "GetFO1IOfWF" still answers with a URL.
                    				return zU1.Parent ();
                    			}
                    			catch (Throwable uh)
                    			{
                    				return zU1;
                    			}
                    		}
                		}
                		else
                		{
                			return "";
                		}
                	}
                }
                
            	// Reached when P1 or the ticket is missing, in which case the answer is an empty
            	// text rather than null.
            	return "";
                
            }
            else if ("RequestWork".equals (zMethodName))
            {
            	String zQName=(String)aParams.get ("P1");
            	String zProcessorName=iTaskLinker.SendWorkTo (zQName);
                // A null processor name is sent as an empty text.
                return (zProcessorName!=null) ? zProcessorName : "";
            }
            else if ("GDQ".equals (zMethodName))
            {
            	String zDn=(String) aParams.get ("P1"); 
            	return iTaskLinker.GetDynamicQueues (zDn);
            }
            else if ("GCQ".equals (zMethodName))
            {
            	Boolean zA=(Boolean) aParams.get ("P1");
            	
            	// Only Boolean.TRUE counts, so a missing P1 means false.
            	return iController.GetGetConfigurableQueues (Boolean.TRUE.equals (zA));
            }
            else if ("rlinfo".equals (zMethodName))
            {
            	return iController.GetRunLimitsInfo ();
            }
            else if ("RTP".equals (zMethodName))
            {
            	String zDn=(String) aParams.get ("P1"); 
            	String zRF=(String) aParams.get ("P2"); 
            	// The requested concurrency is capped: with the default cap of 20, a request of 50
            	// registers with 20. P3 must be present.
            	int aC=((Integer)aParams.get ("P3")).intValue ();
            	if (aC>sDynWorkConcurrency)
            	{
            		aC=sDynWorkConcurrency;
            	}
            	// A positive result only adds a warning; the call returns TRUE either way.
            	if (iTaskLinker.RegisterDynamicQueuePuller (zDn, zRF, aC)>0)
            	{
            		sLogger.warn ("Registered "+zDn+" as TaskProcessor although nothing changed.");
            	}
            	return Boolean.TRUE; 
            }
            else if ("GetHosts".equals (zMethodName))
            {
            	Vector []zH=new Vector [3];
            	//nodes known in the database
            	zH [0]=zDBImpl.GetDistinctNodes ();
            	//hosts in the impl-table
            	zH [1]=iTaskLinker.GetImplementingCandidates ();
            	//this serves for synthesis
            	zH [2]=new Vector<String> (20);
            	// Merges the database nodes and the implementing candidates in order, keeping the
            	// first occurrence of each name. For example, [a,b] and [b,c] give [a,b,c].
            	for (int tt=0; tt<2; tt++)
            	{
	                Enumeration rH=zH [tt].elements ();
	            	while (rH.hasMoreElements ())
	            	{
	            		String zHn=(String)rH.nextElement ();
	            		if (!zH [2].contains (zHn))
	            		{
	            			zH [2].addElement (zHn);
	            		}
	            	}
            	}
            	return zH [2];
            }
            else if ("GRTIN".equals (zMethodName))
            {
            	return iTaskLinker.GetRegisteredTaskImplementingNodes ();
            }
            else if ("SQN".equals (zMethodName))
            {
            	String zQn=(String) aParams.get ("P1"); 
            	int aNat=((Integer)aParams.get ("P2")).intValue ();
            	return iController.SetQueueNature (zQn, aNat);
            }
            else if ("GQN".equals (zMethodName))
            {
            	String zQn=(String) aParams.get ("P1"); 
            	return new Integer (iController.GetQueueNature (zQn));
            }
            else if ("AddQueueHost".equals (zMethodName))
            {
            	String zQn=(String) aParams.get ("P1"); 
            	String zH=(String) aParams.get ("P2"); 
            	
            	return iController.BindQueueToHost (zQn, zH, true);
            }
            else if ("RemQueueHost".equals (zMethodName))
            {
            	String zQn=(String) aParams.get ("P1"); 
            	String zH=(String) aParams.get ("P2"); 
            	
            	return iController.UnBindQueueToHost (zQn, zH, true);
            }
            else if ("ListQueueHost".equals (zMethodName))
            {
            	String zQn=(String) aParams.get ("P1"); 
            	return iController.ListQueueHosts (zQn);
            }
            else if ("SetSatWorkMode".equals (zMethodName))
            {
            	String p1=(String) aParams.get ("P1"); 
            	String p2=(String) aParams.get ("P2");
            	p2=p2.toLowerCase ();
            	return iController.SetSatWorkMode (p1, p2, true);
            }
            else if ("AQ".equals (zMethodName))
            {
            	String zQn=(String) aParams.get ("P1"); 
            	int aNat=((Integer)aParams.get ("P2")).intValue ();
            	Boolean zOK=iController.AddQueue (zQn, aNat);
            	// The Boolean is unboxed in the test, and the event is sent only when the queue
            	// was added. "RQ" follows the same rule for removal.
            	if (zOK)
            	{
            		((TM_TServer)aSender).SendEvent ("Reconfigured");
            	}
            	return zOK;
            }
            else if ("RQ".equals (zMethodName))
            {
            	String zQn=(String) aParams.get ("P1"); 
            	Boolean zOK=iController.RemoveQueue (zQn);
            	if (zOK)
            	{
            		((TM_TServer)aSender).SendEvent ("Reconfigured");
            	}
            	return zOK;
            }
            else if ("FAHTT".equals (zMethodName))
            {
            	String P1=(String) aParams.get ("P1");
            	String P2=(String) aParams.get ("P2");
            	Boolean P3=(Boolean) aParams.get ("P3");
            	Boolean P4=(Boolean) aParams.get ("P4");
            	
                // Missing P3 or P4 flags are passed as false.
                return iController.FindAncestorHavingTaskTyp (P1, P2, 
                		(P3!=null) 
                		? 
                		P3.booleanValue () 
                        : 
                        false, 
                        (P4!=null) 
                        ? 
                        P4.booleanValue () 
                        :
                        false);
            }
            else if ("SetAutoMove".equals (zMethodName))
            {
            	Vector zRules=(Vector) aParams.get ("P1");
            	iController.SetAutoMoveRules (zRules);
            	return Boolean.TRUE;
            }
            else if ("GetAutoMove".equals (zMethodName))
            {
            	return iController.GetAMRulesHandler ().GetRules ();
            }
            else if ("GetDefaultAutoMove".equals (zMethodName))
            {
            	return iController.GetAMRulesHandler ().GetDefaultRules ();
            }
            else if ("DumpAutoMoveSettings".equals (zMethodName))
            {
            	iController.GetAMRulesHandler ().DumpRules ();
            	return Boolean.TRUE;
            }
            else if ("DAM".equals (zMethodName))
            {
            	Boolean forced=(Boolean) aParams.get ("P1");
            	// A forced wake-up (P1 TRUE) fires the external rule counters first. The handler
            	// is woken up in every case.
            	if (forced!=null && forced.booleanValue ())
            	{
            		iController.GetAMRulesHandler ().FireExtRulesCounters ();
            	}
            	iController.GetAMRulesHandler ().WakeUp ();
            	return Boolean.TRUE;
            }
            else if ("ListTempFiles".equals (zMethodName))
            {
            	// Every level of the result is converted to a Vector, and a null level becomes an
            	// empty Vector so positions are kept. For example, [[a,b], null] gives [[a,b],
            	// []].
            	ArrayList [] zRes=zDBImpl.GetTaskTempFiles ((String) aParams.get ("P1"));
            	Vector zResV=new Vector (zRes.length+1);
            	for (int ll=0; ll<zRes.length; ll++)
            	{
            		if (zRes [ll]==null)
            		{
            			zResV.addElement (new Vector (1));
            		}
            		else
            		{
	            		Vector zLevel=new Vector (zRes [ll].size ()+1);
	            		zLevel.addAll (zRes [ll]);
	            		zResV.addElement (zLevel);
            		}
            	}
                return zResV;
            }
            else if ("FILBS".equals (zMethodName))
            {
                return this.iController.FetchInitialLBSituation ();
            }
            else if ("DBG".equals (zMethodName))
            {
            	String zW1=(String) aParams.get ("P1");
            	String xWhat=(String) aParams.get ("P2");
            	
            	// P1 must be present and is matched case-insensitively, except for the "thread"
            	// prefix. P2 is only read for "que".
            	if (zW1.equalsIgnoreCase ("sat"))
            	{
        			Hashtable dI=this.iController.GetRDebugInfo ();
        			Hashtable qDI=this.iController.GetQDebugInfo2 ();
        			Hashtable xQRDB=this.iController.GetQRDebugInfo ();
        			Hashtable tI=this.iController.GetTODebugInfo ();
        			Vector xRL=this.iController.GetRunLimitsInfo ();

        			// The "sat" answer is the linker's debug table extended with the controller
        			// tables, the run limits, the version block and, when configured, the history
        			// hot folder.
        			Hashtable dI2=this.iTaskLinker.GetDebugInfo ();
            		Hashtable zVI=new Hashtable (4);
            		zVI.put ("RunningSince", this.iRunningSince);
            		zVI.put ("Build", aSender.GetBuildNumber ());
            		zVI.put ("Version", aSender.GetServerVersion ());
            		zVI.put ("Internal", ((TM_TServer)aSender).GetInternalVersion ());
            		
            		dI2.put ("Executing", dI);
            		dI2.put ("BoundQueues", qDI);
            		dI2.put ("QR", xQRDB);
            		dI2.put ("TaskQueues", tI);
            		dI2.put ("RunLimits", xRL);	
            		dI2.put ("Version", zVI);

            		File hf=iController.GetHisHotFolder ();
            		if (hf!=null)
            		{
            			dI2.put ("History via hotfolder", hf.toString ());
            		}
            		
            		return dI2;
            	}
            	else if (zW1.equalsIgnoreCase ("que"))
            	{
            		return this.iController.GetQDebugInfo (xWhat);
            	}
            	else if (zW1.equalsIgnoreCase ("dev"))
            	{
            		return this.iController.GetDevDebugInfo ();
            	}
            	else if (zW1.equalsIgnoreCase ("task"))
            	{
            		return TM_TTask.GetDebugInfo ();
            	}
            	else if (zW1.equalsIgnoreCase ("taskdump"))
            	{
            		//dump full info also
            		return TM_TTask.GetDebugDumpInfo ();
            	}
            	else if (zW1.equalsIgnoreCase ("db"))
            	{
            		return zDBImpl.GetDebugInfo ();
            	}
            	else if (zW1.equalsIgnoreCase ("db2"))
            	{
            		return zDBImpl.GetQueryInfo ();
            	}
            	else if (zW1.equalsIgnoreCase ("impl"))
            	{
            		return this.iTaskLinker.GetDebugInfo2 (true);
            	}
            	else if (zW1.equalsIgnoreCase ("impl2"))
            	{
            		return this.iTaskLinker.GetDebugInfo2 (false);
            	}
            	else if (zW1.equalsIgnoreCase ("impl3"))
            	{
            		return this.iTaskLinker.GetDebugInfo3 ();
            	}
            	else if (zW1.equalsIgnoreCase ("impl4"))
            	{
            		return this.iTaskLinker.GetDebugInfo4 ();
            	}
            	else if (zW1.equalsIgnoreCase ("impl5"))
            	{
            		return this.iTaskLinker.GetDebugInfo5 ();
            	}
            	else if (zW1.equalsIgnoreCase ("proxy"))
            	{
            		// The debug listener is queried with the calling client's host IP, so each
            		// client sees the entry for its own address.
            		BGM_IClientConnection zConn=aSender.ClientConnectionOf (aParams);
            		return this.iBGMEventListener.GetDebugInfo (zConn.GetHostIP ());
            	}
            	else if (zW1.equalsIgnoreCase ("rules"))
            	{
            		Hashtable dI2=this.iController.GetAMRulesHandler ().GetDebugInfo ();
            		dI2.put ("Move2HistoryRequests", this.iController.GetHisDebugInfo ());
            		return dI2;
            	}
            	else if (zW1.equalsIgnoreCase ("work"))
            	{
            		return this.iController.GetWDebugInfo ();
            	}
            	else if (zW1.equalsIgnoreCase ("hu"))
            	{
            		return this.iController.GetHUChecker ().GetDebugInfo ();
            	}
            	else if (zW1.equalsIgnoreCase ("fs"))
            	{
            		return this.iController.GetWFController ().GetDebugInfo ();
            	}
            	else if (zW1.equalsIgnoreCase ("hurecall"))
            	{
            		// Refreshes the checker before reading, unlike "hu", which reports the current
            		// state.
            		this.iController.GetHUChecker ().Refresh ();
            		return this.iController.GetHUChecker ().GetDebugInfo ();
            	}
            	else if (zW1.startsWith ("thread"))
            	{
            		// The prefix test is case-sensitive while the inner tests are not. "THREADS"
            		// therefore falls through to FALSE, and "threadx" returns an empty table.
            		Hashtable zI=new Hashtable (2);

            		if (zW1.equalsIgnoreCase ("threads"))
            		{
            			BGM_TServer.DumpAllThreads (null, zI, false);
            		}
            		else if (zW1.equalsIgnoreCase ("threaddumps"))
            		{
            			BGM_TServer.DumpAllThreads (null, zI, true);
            		}
            		return zI;
            	}
            	else
            	{
            		return Boolean.FALSE;
            	}
            }
            else if ("ForceQuitTask".equals (zMethodName))
            {
            	String z1=(String)aParams.get ("P1");
            	return this.iController.ForceQuitTask (z1);
            }
            else if ("SIE".equals (zMethodName))
            {
            	Boolean zInt=(Boolean)aParams.get ("P1");
                // A static setting on TM_TQueue, so it affects every queue and not just one.
                TM_TQueue.SetIntermediateEvents (zInt);
            	return Boolean.TRUE;
            }
            else if ("SBE".equals (zMethodName))
            {
            	String zSendBE=(String)aParams.get ("P1");
            	return this.iController.SetSendBE (zSendBE);
            }
            else if ("ConsiderCanceled".equals (zMethodName))
            {
            	this.iController.Submit (aParams);
                return Boolean.TRUE;
            }
            else if ("lpm".equals (zMethodName))
            {
            	return this.iController.listPriorityMapping ();
            }
            else if ("rpm".equals (zMethodName))
            {
            	String z1=(String)aParams.get ("P1");
            	String z2=(String)aParams.get ("P2");
            	Number z3=(Number)aParams.get ("P3");
            	// Any Number is accepted for P3 and truncated to an int.
            	return this.iController.registerPriorityMapping (z1, z2, z3.intValue ());
            }
            else if ("urpm".equals (zMethodName))
            {
            	String z1=(String)aParams.get ("P1");
            	String z2=(String)aParams.get ("P2");
            	return this.iController.unregisterPriorityMapping (z1, z2);
            }
            else if ("LLC".equals (zMethodName))
            {
            	return this.iController.ListLinkedContainers ();
            }
            else if ("Help".equalsIgnoreCase (zMethodName))
            {
                // Lists only three method names, not the full set this dispatcher serves.
                return PrintUsage ();
            }
            else if ("SanityCheck".equals (zMethodName))
            {
            	// Any failure of the DB check is thrown and returned as an error; success gives
            	// TRUE.
            	zDBImpl.SanityCheck ("");
                return Boolean.TRUE;
            }
            else if ("SanityCheck2".equals (zMethodName))
            {
            	// Fails whenever the DB layer is on its fallback, even when the check itself would
            	// pass.
            	if (zDBImpl.isFallBack ())
            	{
            		throw new Exception ("Running on fallback mechanism.");
            	}
            	zDBImpl.SanityCheck ("");
                return Boolean.TRUE;
            }
            else if ("BackupDB".equalsIgnoreCase (zMethodName))
            {
            	String z1=(String)aParams.get ("P1");
                // P1 must be a path; a missing P1 fails when the File is built.
                return this.iController.BackupDB (new File (z1));
            }
            else if ("Reindex".equalsIgnoreCase (zMethodName))
            {
                this.iController.ReindexDB ();
                return Boolean.TRUE;
            }
            else if ("SRPCCPU".equalsIgnoreCase (zMethodName))
            {
            	Number ze=(Number)aParams.get ("P1");
                // Any Number is accepted and truncated to an int for the "CPU" channel; "GRPCCPU"
                // reads the same channel back.
                this.iController.setReservedProcessingChannels ("CPU", ze.intValue ());
                return Boolean.TRUE;
            }
            else if ("GRPCCPU".equalsIgnoreCase (zMethodName))
            {
                return new Integer (this.iController.getReservedProcessingChannels ("CPU"));
            }
            else if ("qbe".equalsIgnoreCase (zMethodName))
            {
            	String xQName=(String)aParams.get ("P1");
            	Boolean xPlanning=(Boolean)aParams.get ("P2");
                // Only Boolean.TRUE counts as planning.
                return this.iController.FindQBackEnd (xQName, Boolean.TRUE.equals (xPlanning));
            }
            else if ("LT".equals (zMethodName))
            {
                // listTasks of the proxy: the matching tasks counted, the rows aStartAt..aStopAt
                // fetched, in one call (open, get, close).
                Object z1=aParams.get ("P1");
                Vector z2=(Vector)aParams.get ("P2");
                int z3=((Number)aParams.get ("P3")).intValue ();
                int z4=((Number)aParams.get ("P4")).intValue ();
                // A P1 that is not a DB_TFilterSet is passed as a null filter.
                Vector zO=this.iController.QueryTasksOpen (z1 instanceof DB_TFilterSet ? (DB_TFilterSet)z1 : null
                		, z2, aSender.ClientConnectionOf (aParams).GetID ());
                Integer zH=(Integer)zO.elementAt (0);
                Hashtable zRes=new Hashtable (3);
                Vector zHits=new Vector ();
                try
                {
                	// The total is element 1 when present, otherwise 0. Rows are fetched only for
                	// a valid handle, a positive total and a start not after the stop. For
                	// example, P3=10, P4=50 with 30 matches calls QueryTasksGet(handle, 10, 30).
                	int zTotal=zO.size ()>1 ? ((Integer)zO.elementAt (1)).intValue () : 0;
                	zRes.put ("total", Integer.valueOf (zTotal));
                	if (zH.intValue ()>=0 && zTotal>0 && z3<=z4)
                	{
                		Vector zRows=this.iController.QueryTasksGet (zH, z3, Math.min (z4, zTotal));
                		// the rows follow the header
                		for (int i=1; zRows!=null && i<zRows.size (); i++)
                		{
                			zHits.addElement (zRows.elementAt (i));
                		}
                	}
                }
                finally
                {
                	// The handle is closed on every path, including when no rows are fetched or a
                	// fetch throws, so the opened query never outlives the call.
                	this.iController.QueryTasksClose (zH);
                }
                zRes.put ("hits", zHits);
                return zRes;
            }
            else if ("FT".equals (zMethodName))
            {
                // findTask of the proxy: the position of the task in the query's result, -1 when
                // not found.
                Object z1=aParams.get ("P1");
                Vector z2=(Vector)aParams.get ("P2");
                String z3=(String)aParams.get ("P3");
                Vector zO=this.iController.QueryTasksOpen (z1 instanceof DB_TFilterSet ? (DB_TFilterSet)z1 : null
                		, z2, aSender.ClientConnectionOf (aParams).GetID ());
                Integer zH=(Integer)zO.elementAt (0);
                try
                {
                	// A negative handle answers -1 without searching. The finally block still
                	// closes it.
                	return zH.intValue ()>=0 ? this.iController.QueryTasksFind (zH, z3) : Integer.valueOf (-1);
                }
                finally
                {
                	this.iController.QueryTasksClose (zH);
                }
            }
            else if ("GOTT".equals (zMethodName))
            {
                // the overrule transparency table (Tasks/OverRule/Transparency)
                return new Hashtable (TM_TTask.sOverRuleTranspTable);
            }
            else if ("VTIDS".equals (zMethodName))
            {
                // the given task ids that the TaskManager knows
                Vector zIds=new Vector ();
                // P1 may be any java.util.List of ids. The input order is kept and ids with an
                // empty info table are dropped.
                for (Object zId : (java.util.List)aParams.get ("P1"))
                {
                	if (!this.iController.GetTaskInfo ((String)zId).isEmpty ())
                	{
                		zIds.addElement (zId);
                	}
                }
                return zIds;
            }
            else if ("setsou".equals (zMethodName))
            {
                // a task names its source (TW_TTaskController.setSource): kept with the task in
                // memory, as SetStage keeps the stage
                TM_TTask zT=TM_TTask.GetMemTask ((String)aParams.get ("P1"));
                // Only a task held in memory is updated. For an unknown id the call is ignored and
                // still answers TRUE.
                if (zT!=null)
                {
                	zT.SetSource ((String)aParams.get ("P2"), aParams.get ("P3"));
                }
                return Boolean.TRUE;
            }
            else if ("isQSStopped".equals (zMethodName))
            {
                // This TaskManager never stops its queue system (no stopQS): it runs.
                return BG_TAnyNull.sInstance;
            }
            else
            {
                // Only reached while servicing; while not servicing, an unknown name gets the
                // not-servicing refusal instead.
                throw new Exception ("unknown method:"+zMethodName);
            }
        }
        catch (Exception z)
        {
            // Checked exceptions from any branch, including the deliberate ones above, leave
            // through BG_EException.ThrowExc.
            throw BG_EException.ThrowExc (z);
        }
        catch (Throwable z)
        {
        	// Errors and other non-Exception Throwables are printed to standard error, and the
        	// caller only sees "Check log file.".
        	z.printStackTrace ();
            throw BG_EException.ThrowExc (new Exception ("Check log file."));
        }
    }

    ///////////UTIL   
	private static String [] List2StrArr (BG_TList aL)
	{
		// Copies the list into a String array. arraycopy throws ArrayStoreException if an element
		// is not a String. A null from toArray gives an empty array.
		Object [] zStrs=aL.toArray ();
		String [] zIds=null;
		if (zStrs==null)
		{
			zIds=new String [0];
		}
		else
		{
			zIds=new String [zStrs.length];
			System.arraycopy (zStrs, 0, zIds, 0, zIds.length);
		}
		return zIds;
	}
	private static String [] Vec2StrArr (Vector aL)
	{
		// Same conversion as List2StrArr, for a Vector.
		Object [] zStrs=aL.toArray ();
		String [] zIds=null;
		if (zStrs==null)
		{
			zIds=new String [0];
		}
		else
		{
			zIds=new String [zStrs.length];
			System.arraycopy (zStrs, 0, zIds, 0, zIds.length);
		}
		return zIds;
	}

	/**
	 * Strips run state from a ticket and from every nested ticket reachable through its ticket
	 * chain, its sequence and its channel workflow plans. Only the top-level call can keep
	 * ResultsFromPreviousTask or stamp a source type, since the recursive calls pass false for
	 * both. Failures while stamping and while walking channels are swallowed; other steps
	 * propagate.
	 */
	private static void PreCleanTicket (AT_TTicket aT, 
	                                    boolean aUseExplicitWFLR,
	                                    boolean aCheckPreviousFirst)
	{
        try
        {
            // Stamps "RPC" and the current thread name only when no source type is set, so a
            // source set by the client is kept.
            if (aCheckPreviousFirst)
            {
            	String zPrev=aT.SourceType ();
            	if (zPrev==null || zPrev.length ()<=0)
            	{
            		aT.SetSourceType ("RPC", Thread.currentThread ().getName ());
            	}
            }
        }
        catch (Throwable z)
        {
        }
	    //clean the ticket
	    Hashtable zO=aT.Results ();
	    // Results and outputs are emptied in place, not replaced, so any other holder of the same
	    // table or vector sees them cleared.
	    if (zO!=null)
	    {
	        zO.clear ();
	    }
	    
	    Vector zV=aT.Outputs ();
	    if (zV!=null)
	    {
	        zV.removeAllElements ();
	    }
	    aT.TaskInfo ().remove ("TES");
	    
        //clean TE stuff from ticket
        aT.TaskInfo ().remove ("EndedASync");
        aT.TaskInfo ().remove ("WFLab");
        //an empty output directory is dropped
        String zDirKey="OutputDir_TE";
        Object zHLDir=aT.TaskInfo ().get (zDirKey);
        if ("".equals (zHLDir))
        {
        	aT.TaskInfo ().remove (zDirKey);
        }

        // When false, the results carried over from a previous task are removed, so the new task
        // starts without them.
        if (!aUseExplicitWFLR)
	    {
	        aT.TaskInfo ().remove ("ResultsFromPreviousTask");
	    }

        // Chained tickets are cleaned with both flags false, so they always lose
        // ResultsFromPreviousTask and never get a source type.
        Hashtable zWFParts=aT.TicketChain ();
	    if (zWFParts!=null && zWFParts.size ()>0)
	    {
	        Enumeration e=zWFParts.elements ();
	        while (e.hasMoreElements ())
	        {
	            PreCleanTicket ((AT_TTicket)e.nextElement (), false, false);
	        }
	    }
	    if (aT.IsSequence ())
	    {
	    	Vector z1toN=aT.SequenceTickets ();
	    	for (int v=0; v<z1toN.size (); v++)
	    	{
	    		PreCleanTicket ((AT_TTicket)z1toN.elementAt (v), false, false);
	    	}
	    }
	    //clean the tickets of the workflow plans of all channels
    	try
    	{
    		// A Throwable in any channel stops the loop, leaving the remaining channels' plans
    		// uncleaned without any report.
    		String [] zChanNames=aT.GetChannelNames ();
    		for (int c=0; c<zChanNames.length; c++)
    		{
	    		Hashtable zParts=aT.GetChannelWFPlan (zChanNames [c]);
	    	    if (zParts!=null && zParts.size ()>0)
	    	    {
	    	        Enumeration e=zParts.elements ();
	    	        while (e.hasMoreElements ())
	    	        {
	    	            PreCleanTicket ((AT_TTicket)e.nextElement (), false, false);
	    	        }
	    	    }
    		}
    	}
    	catch (Throwable tUt)
    	{
    	}
	}
    
	/**
	 * Returns a fixed list of three method names, with spare capacity in the Vector.
	 */
	private static Vector<String> PrintUsage ()
	{
		Vector<String> v=new Vector<String> (10);
	    v.addElement ("Help");
	    v.addElement ("stopit");
	    v.addElement ("Reindex");
	    return v;
	}
	
    /** thread responsible for calling later Shutdown in the scenario of BG Shutdown
        */
	private static class TStopper implements Runnable
	{
		/**
		 * The server to shut down, passed from Process and from the first stopper to its watchdog.
		 */
		private BGM_TServer iSrv;
		/**
		 * True for the stopper started by Process. It starts a second stopper with false, which
		 * acts as a later, harder exit.
		 */
		private boolean iBeNice;

		TStopper (BGM_TServer aSrv, boolean aBeNice)
		{
			super ();
			this.iSrv=aSrv;
			this.iBeNice=aBeNice;
		}

		public void run ()
		{
			// Reassigns the shared static logger before this thread logs.
			TM_TServerImpl.sLogger=Logger.getLogger (TM_TServerImpl.class);
			try
			{
				// With the default 5000 ms, the first stopper warns, sleeps 5 s, starts the
				// watchdog, calls Shutdown, sleeps another 5 s and exits with 0. The watchdog
				// sleeps 15 s after its start, then calls Terminate and exits with 2 if the
				// process is still alive.
				if (this.iBeNice)
				{
					TM_TServerImpl.sLogger.warn ("shutdown expected in msecs:"+sShutdownDelay);
				}
				try
				{
					Thread.sleep (sShutdownDelay);
				}
				catch (Throwable fred)
				{
				}
				if (this.iBeNice)
				{
					// The watchdog starts before Shutdown, so even if Shutdown blocks, the process
					// still ends through the watchdog's Terminate and exit 2.
					Thread zT=new Thread (new TStopper (this.iSrv, false));
					zT.setDaemon (true);
					zT.start ();
					this.iSrv.Shutdown ();
					try
					{
						Thread.sleep (sShutdownDelay);
					}
					catch (Throwable fred)
					{
					}
					TM_TServerImpl.sLogger.warn ("TaskManager.TStopper:Calling System.exit-0");
					System.exit (0);
				}
				else
				{
					try
					{
						// Three times the delay, so the exit with 0 normally happens first and
						// this path only runs if the first stopper has not finished by then.
						Thread.sleep (3*sShutdownDelay);
					}
					catch (Throwable fred)
					{
					}
					this.iSrv.Terminate ();
					TM_TServerImpl.sLogger.warn ("TaskManager.TStopper:Calling System.exit-2");
					System.exit (2);
				}
			}
			catch (Throwable fred)
			{
				// A failure anywhere in the sequence is only printed. If the first stopper fails
				// after starting the watchdog, the watchdog still ends the process.
				fred.printStackTrace ();
			}
		}

	}
}
