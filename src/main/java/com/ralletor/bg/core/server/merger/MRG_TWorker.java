/*
 * Runs one background loop that takes ticket and control requests, merges the entries of each pool
 * into films with a merge algorithm, and turns the films into new derived tickets. Callers hand in
 * work through Submit, which queues MRG_TRequest objects on iToDoQueue and wakes the worker. They
 * can also use the forced-out list and the external-master table, each guarded by its own monitor.
 * Each pass of run calls, in a fixed order, the deadline check, queue draining, forcing out, pool
 * merging, external-master handling, rip-ticket creation, empty-pool removal, a commit and ticket
 * submission, then sleeps until the nearest deadline or a WakeUp. Work pending between steps lives
 * in the pool, rip-request and ticket vectors, which StreamState and InflateState save and restore
 * under fixed keys. SetDataBase must be called before run, since the steps read and write through
 * iMergeDB.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

class MRG_TWorker implements Runnable
{
	/**
	 * Longest pause between passes, in milliseconds: 36,000,000 ms is ten hours. CheckDeadLines
	 * resets the sleep window to this value and then shortens it to the nearest deadline.
	 */
	private static final long sDeepSleep = 36000000L;
	/**
	 * Twenty seconds. A deadline closer than this is forced out at once instead of being slept
	 * for, SleepAWhile skips the wait when less than this remains, and Submit waits this long once
	 * when the queue is over the busy limit.
	 */
	private static final long sSleepMargin = 20000L;

	/**
	 * Message of the exception Submit throws when the queue reports it is not active.
	 */
	private static final String sWorkerDead = "Merger:worker crashed.";
	/**
	 * Message of the exception Submit throws when the queue is still over sTooBusyLimit after the
	 * single retry wait.
	 */
	private static final String sWorkerTooBusy = "Merger:worker too busy.";
	/**
	 * Algorithm name stamped on every master that arrives through AddExternalGeneratedMasters, so
	 * these films can be told apart from merged ones.
	 */
	private static final String sExternalGenerated = "External";
	/**
	 * Shared zero-length result that MergePool returns when nothing was merged, so callers get an
	 * empty array instead of null.
	 */
	private static final MRG_TRipRequest[] sDummyRipReqs = new MRG_TRipRequest[0];
	/**
	 * Keys in the ResultsFromPreviousTask table that CreateRipTickets builds: the first holds the
	 * main task ids, the second holds decoded job info keyed by job id.
	 */
	private static final String sResultsKey1 = "WorksFor";
	private static final String sResultsKey2 = "WorksForJobs";

	/**
	 * Command names that EmptyToDoQueue compares against MRG_TRequest.iCommand; any other name
	 * makes it throw, and the error is logged.
	 */
	static final String sHoldCmd = "PutOnHold";
	static final String sRelCmd = "Release";
	static final String sRelAllCmd = "ReleaseAll";
	static final String sAddCmd = "AddMerge";
	static final String sCancelCmd = "Cancel";
	static final String sForceOutCmd = "ForceOut";
	static final String sMergePoolCmd = "MergePool";	
	static final String sForceOutAllCmd = "ForceOutAll";	
	
//  persistent items are managed via keys in stateTable
	private  static final String sETBFO = "ToBeForcedOut";
	private  static final String sPTBM = "ToBeMerged";
	private  static final String sEGM = "ToBeProcessed";
	private  static final String sRRTBT = "ToBeTicketed";
	private  static final String sTTBS = "ToBeSubmitted";
	/**
	 * Under this key StreamState stores the to-do queue object itself, not a copy of its entries.
	 */
	private static final String sWTD = "ToDo";
//  debug config
	private static final String sDBGFlags= "Flags";
	/**
	 * Child names read from a device's debug tree in SubmitRipTickets to set the debug level and
	 * flags of each derived ticket.
	 */
	private static final String sDBGLevel= "Level";

	/**
	 * Loaded by name the first time a pool with a registration needs a merger; see
	 * GetDefaultRegistrationPositioner.
	 */
	private static final String sDefaultRegistrationPositionerClass ="com.ralletor.bg.core.proof.merger.MRG_TRegistrationPositioner";
// input and output files locations and contraints
	private static String sOutTicketDir = null;
	/**
	 * Both directories come from system properties in the constructor; while either is null,
	 * DBGTicketToFile writes nothing for it.
	 */
	private static String sInTicketDir = null;

	/**
	 * One lazily created instance, shared by every worker and every registration pool.
	 */
	private static MRG_IMergeAlgorithme sDefaultRegistrationPositioner = null;
	/**
	 * Queue length above which Submit refuses new tickets; taken from the merger.busylimit
	 * property, default 70.
	 */
	private static int sTooBusyLimit;
	/**
	 * Most add-merge requests handled in one EmptyToDoQueue call, so the later steps of a pass
	 * still get to run while a large batch is waiting; other commands are not counted.
	 */
	private static int sReqsHandledLimit = 50 ;
	
	/**
	 * Integer.getInteger already returns the default when the property is absent or not a number;
	 * the catch falls back to the same 70 if reading the property throws.
	 */
	static
	{
		try{
			sTooBusyLimit = Integer.getInteger("merger.busylimit", 70).intValue();
		}
		catch( Exception  getPropE ){sTooBusyLimit = 70;}
	} 
	private static MRG_ILogger sLogger;

	/**
	 * Holds the MRG_TRequest objects added by Submit and drained by EmptyToDoQueue; the first
	 * constructor argument is the busy limit plus 20, which is 90 under the default limit.
	 */
	private SimpleQueue iToDoQueue = new SimpleQueue( sTooBusyLimit + 20, 10);
	/**
	 * Entry ids waiting to be forced out. Other threads and CheckDeadLines add to it and ForceOut
	 * empties it; every access locks on the vector itself.
	 */
	private Vector iEntriesToBeForcedOut = new Vector( 50);
	/**
	 * Maps a pool id to a Vector that has one inner Vector of MRG_TMergerResult per
	 * AddExternalGeneratedMasters call; access locks on this table.
	 */
	private Hashtable iExternalGeneratedMasters = new Hashtable( 20);
	/**
	 * Pool ids to merge on the next MergePooles call; AddPoolToBeMerged keeps each id at most
	 * once.
	 */
	private Vector iPoolesToBeMerged = new Vector( 50);
	/**
	 * Rip requests produced by merging; CreateRipTickets consumes them from the end.
	 */
	private Vector iRipRequests = new Vector( 30);
	/**
	 * Each element is an Object[4]: the ticket, a table from housekeeping ref to entry ids, a
	 * Boolean hold flag, and an ArrayList of main task ids. CreateRipTickets builds these and
	 * SubmitRipTickets consumes them from the end.
	 */
	private Vector iTickets = new Vector( 30);
	
	/**
	 * When not null, stamped as the source type of every derived ticket in CreateRipTickets.
	 */
	private String iTicketSourceType ;

    /**
     * After each pass, run asks it whether to continue straight away instead of sleeping.
     */
    private MRG_TWorkLock iWorkLock = new MRG_TWorkLock();

    /**
     * Set by ShutDown or by a fatal error in run; every step checks it first and returns early.
     */
    private boolean iIsCanceled;
    /**
     * Set by WakeUp and by each handled add-merge request; SleepAWhile skips its wait while this
     * is set and clears it on every call.
     */
    private boolean iWorkAvailable;
    private MRG_IMergeDBS iMergeDB;
    /**
     * Index 0 is the time of the last deadline check and index 1 the sleep allowed from that
     * moment; SleepAWhile subtracts the time already elapsed.
     */
    private long[] iSleepTime = new long[2];

// separator of the encoded job info fields
	static private final String sJIPrefix = "_-+";
	
	/**
	 * Starts with a full deep-sleep window from now. The ticket directories are static, so the
	 * values read by the most recently constructed worker apply to all workers.
	 */
	MRG_TWorker()
	{
		iSleepTime[0] = System.currentTimeMillis();
		iSleepTime[1] = sDeepSleep;
		iIsCanceled = false;
		iWorkAvailable = false;
		iMergeDB = null;
		iTicketSourceType = null;
		try{
		sOutTicketDir = System.getProperty("merger.outtickets");
		sInTicketDir = System.getProperty("merger.intickets");
		}catch( Throwable t ){ t.printStackTrace();};
	}
	/**
	 * Lets callers see the queue that Submit fills, for example to check its length or state.
	 */
	SimpleQueue GetTaskQueue()
	{
		return iToDoQueue;
	}
	
	
	void SetDataBase( MRG_IMergeDBS pDB)
	{
		iMergeDB = pDB;
	}
	static void SetLogger( MRG_ILogger pLogger)
	{
		sLogger = pLogger;
	}

	void SetSourceTypeForTickets( String pSourceType)
	{
		iTicketSourceType = pSourceType;
	}
	
	/**
	 * Synchronized so that notify can wake a worker blocked in SleepAWhile; the loop in run then
	 * ends after the current pass.
	 */
	synchronized void ShutDown()
	{
		iIsCanceled = true;
		notify();
	}

	/**
	 * Does not wake the worker. CheckDeadLines calls it during a pass, before ForceOut runs in the
	 * same pass.
	 */
	void ToBeForcedOut( String pEntryId)
	{
		synchronized( iEntriesToBeForcedOut)
		{
			iEntriesToBeForcedOut.addElement( pEntryId);
		}
	}

	/**
	 * Wakes the worker afterwards so the ids are forced out on the next pass without waiting for a
	 * deadline.
	 */
	void ToBeForcedOutList( String[] pEntryIds)
	{
		synchronized( iEntriesToBeForcedOut)
		{
			for(int i=0; i<pEntryIds.length; i++)
			{
				iEntriesToBeForcedOut.addElement( pEntryIds[i]);
			}
		}
		WakeUp();
	}
	
	/**
	 * With pWakeUp false the ids wait for the pass that is already running; ForceOutAll uses this
	 * from inside EmptyToDoQueue.
	 */
	private void ToBeForcedOutList(Vector pEntryIds, boolean pWakeUp)
	{
		synchronized( iEntriesToBeForcedOut)
		{
			for(int i=0; i<pEntryIds.size(); i++)
			{
				iEntriesToBeForcedOut.addElement( pEntryIds.elementAt(i));
			}
		}
		if(pWakeUp)
			WakeUp();
	}
	
	/**
	 * The whole vector is added as one element, and ProcessExternalGeneratedMasters flattens it
	 * later. The pool is also queued for merging, but the worker is not woken.
	 */
	void AddExternalGeneratedMasters(String pPoolId, Vector pMasters)
	{
		synchronized( iExternalGeneratedMasters)
		{
			Vector lMastersForPool = (Vector)iExternalGeneratedMasters.get( pPoolId);
			if( lMastersForPool == null)
			{
				lMastersForPool = new Vector(5);
				iExternalGeneratedMasters.put( pPoolId, lMastersForPool);
			}
			lMastersForPool.addElement( pMasters);
			AddPoolToBeMerged( pPoolId);
		}
	}

	/**
	 * Skipping ids already listed means a pool is merged at most once per MergePooles call,
	 * however many requests touched it.
	 */
	private void AddPoolToBeMerged( String pPoolName)
	{
		if( iPoolesToBeMerged.contains( pPoolName))
			return;

		iPoolesToBeMerged.addElement( pPoolName);
	}
	/**
	 * Appends without any check; CreateRipTickets later takes requests from the end of the vector.
	 */
	void AddRipRequest( MRG_TRipRequest pRipRequest)
	{
		iRipRequests.addElement( pRipRequest);
	}

	/**
	 * Commits with true, then waits out what remains of the window set in CheckDeadLines. Example:
	 * a 60 s window set at T and a call at T+10 s gives 50,000 ms, which is above the margin, so
	 * it waits. At T+45 s only 15,000 ms remain and it does not wait at all.
	 */
	synchronized void SleepAWhile()
	{
		if(! iWorkAvailable)
		{
			iMergeDB.Commit( true);
			System.gc();
			long lSleepTime = iSleepTime[1]
				- (System.currentTimeMillis() - iSleepTime[0]);
			MRG_TDBG.Type( 2, "worker:SleepAWhile started:", String.valueOf(lSleepTime));
			try
			{
				// wait returns early when WakeUp or ShutDown calls notify, so a new request cuts
				// the sleep short.
				if( lSleepTime > sSleepMargin)
					wait( lSleepTime);
			}
			catch( Exception e)
			{
				e.printStackTrace();
			}
			MRG_TDBG.Type( 2, "worker:SleepAWhile done");
		}
		// Cleared whether or not the worker slept, so the next pass sleeps unless new work arrives
		// meanwhile.
		iWorkAvailable = false;
	}

	/**
	 * The flag keeps a wake-up that arrives while the worker is busy from being lost: the next
	 * SleepAWhile sees it and returns without waiting.
	 */
	synchronized void WakeUp()
	{
		MRG_TDBG.Type( 2, "worker:WakeUp received");
		iWorkAvailable = true;
		notify();
	}

	/**
	 * Applies back-pressure before queuing an add-merge request. Example: with a limit of 70 and
	 * 71 queued entries it sleeps 20 s and checks again; if 71 are still queued it throws
	 * sWorkerTooBusy, otherwise it queues the ticket.
	 */
	int Submit( AT_TTicket pTicket)
		throws
		Exception
	{
		MRG_TDBG.TypeC( 2, this, "Submit ticket");
		Object[] lArgs = new Object[2];

        // The argument order, task id first and ticket second, matches the casts in the sAddCmd
        // branch of EmptyToDoQueue.
        lArgs[0] = pTicket.TaskID();

        lArgs[1]= pTicket;

		if(   iToDoQueue.NbrOfEntries()  >  sTooBusyLimit )
		{
			try
			{
				Thread.sleep( sSleepMargin);
			}
			catch( Throwable ignorable ){;}
			if(   iToDoQueue.NbrOfEntries()  >  sTooBusyLimit )
				throw new Exception(  sWorkerTooBusy);
		}

		int lResult = Submit( new MRG_TRequest(
				sAddCmd,
				lArgs));
		MRG_TDBG.TypeC( 2, this, "Completed Submit ticket.");
		return lResult;
	}


	/**
	 * Fails with sWorkerDead when the queue reports it is not active; run switches the queue on at
	 * start and off at exit. The return value is always 0.
	 */
	int Submit( MRG_TRequest pRequest)
		throws
		Exception
	{
		MRG_TDBG.TypeC( 2, this, "Submit Request");

		if(  !iToDoQueue.IsActive())
		{
			throw new Exception( sWorkerDead);
		}
		iToDoQueue.AddQueueEntry( pRequest);
	    WakeUp();
		MRG_TDBG.TypeC( 2, this, "Completed Submit Request");
		return 0;
	}


	// implements Runnable interface

	public void run()
	{
		MRG_TDBG.TypeC( 2, this, "Start running");

		// The queue is switched on and leftover pool locks are cleared before the first pass.
		iToDoQueue.StartWorking();
		PrepareDataBase();
		// Step order matters. Deadlines feed the forced-out list before ForceOut, queued requests
		// are handled before merging so new or released entries are merged in the same pass, and
		// the commit comes before derived tickets are submitted.
		while(   ! iIsCanceled )
		{
			MRG_TDBG.TypeC( 2, this, "Starting a new rundown");
			try
			{
				CheckDeadLines();
				EmptyToDoQueue();
				ForceOut();
				MergePooles();
				ProcessExternalGeneratedMasters();
				CreateRipTickets();
				OmitEmptyPooles();
				iMergeDB.Commit( false);
				SubmitRipTickets();
				// When GiveOthersAChance returns false the worker sleeps; otherwise the next pass
				// starts at once.
				if( !  iWorkLock.GiveOthersAChance())
					SleepAWhile();
			}
			catch( ThreadDeath d)
			{
				// ThreadDeath is an Error, so it needs its own catch; it ends the loop.
				System.out.println("Threaddeath received");
				d.printStackTrace();
				iIsCanceled = true;
			}
			catch( Exception e)
			{
				// Any exception that escapes a step is logged and then stops the worker.
				if( e instanceof BG_EException )
				{
					((BG_EException)e).PrintInfo();
					sLogger.Log( e);
				}
				else
				{
					e.printStackTrace();
					sLogger.Log( e);
				}
				iIsCanceled = true;
			}
			MRG_TDBG.TypeC( 2, this, "rundown completed");
		}
		// The queue is switched off so later Submit calls fail, and a final commit runs.
		iToDoQueue.StopWorking();
		iMergeDB.Commit( true);
		MRG_TDBG.TypeC( 2, this, "Stopped running");

	}
	/**
	 * Resets the sleep window even when canceled, then checks every time limit. Example: a
	 * deadline 300,000 ms away is above the margin and shortens the sleep to 300,000 ms. A
	 * deadline 10,000 ms away, or one already passed, sends its entry to ForceOut.
	 */
	void CheckDeadLines()
	{
		long lCurrentTime = System.currentTimeMillis();
		iSleepTime[0] = lCurrentTime;
		iSleepTime[1] = sDeepSleep;

		if(   iIsCanceled)
			return;

		MRG_TDBG.TypeC( 3, this, "Start CheckDeadLines");
		Enumeration en = iMergeDB.GetTimeLimits().elements();
		while(  en.hasMoreElements())
		{
			MRG_TTimeLimit lTimeLimit = (MRG_TTimeLimit)en.nextElement();
			long lDeadLine = lTimeLimit.GetDeadLine();
			lDeadLine -= lCurrentTime;
			if(  lDeadLine >sSleepMargin)
			{
				if( lDeadLine < iSleepTime[1])
				{
					iSleepTime[1] = lDeadLine;
				}
				continue;
			}
			// The time limit is left in the database here; only the entry id is queued.
			ToBeForcedOut( lTimeLimit.GetEntryId());
		}
		MRG_TDBG.TypeC( 3, this, "Completed CheckDeadLines");
	}

	/**
	 * Each entry's ForceOut returns a pool id, which is queued for merging, and ids unknown to the
	 * database are skipped. The list is cleared while the lock is still held, so ids added by
	 * other threads wait and land after the clear.
	 */
	void ForceOut()
	{
		if(   iIsCanceled)
			return;

		MRG_TDBG.TypeC( 3, this, "Start ForceOut");
		synchronized( iEntriesToBeForcedOut)
		{
			Enumeration en = iEntriesToBeForcedOut.elements();
			while(   en.hasMoreElements() )
			{
				String lTmp = (String)en.nextElement();
				MRG_TEntry lEntry = iMergeDB.GetEntry( lTmp);
				if( lEntry == null)
					continue;
				AddPoolToBeMerged( lEntry.ForceOut());
			}
			iEntriesToBeForcedOut.removeAllElements();
		}
		MRG_TDBG.TypeC( 3, this, "Completed ForceOut");
	}

	/**
	 * Stops when the queue is empty, when it becomes inactive, or after sReqsHandledLimit
	 * add-merge requests. An exception from one request is logged and the loop goes on to the next
	 * request.
	 */
	void EmptyToDoQueue()
	{
		if( iIsCanceled )
			return;				
		MRG_TDBG.TypeC( 2, this, "Start EmptyToDoQueue");
		StringBuffer lBuff = new StringBuffer(100);
		MRG_TRequest lRequest=null;
		int lContinue = 1;
		int lHandled =0;
		while(   ! iToDoQueue.IsEmpty()
			   &&
			   (lContinue != 0)
			   &&( lHandled<sReqsHandledLimit) )
		{
			try
			{
				// A null head is skipped and the loop condition is tested again.
				lRequest = (MRG_TRequest)iToDoQueue.GetHeadEntry();
				if( lRequest == null)
					continue;
				// Commands are matched by exact string comparison, and each branch ends with
				// continue, so exactly one branch runs per request.
				if( lRequest.iCommand.compareTo( sAddCmd) == 0)
				{ lHandled++;
					Object[] lArgs = (Object[])lRequest.GetArgs();
					DoAddMerge( (AT_TTicket)lArgs[1], (String)lArgs[0]);
					// This also makes the SleepAWhile at the end of the pass return without
					// waiting.
					iWorkAvailable = true;
					// don't sleep before this job is done
					continue;
				}
				// The arguments are entry ids; each known entry is put on hold and saved, and
				// unknown ids are ignored. The pool is not queued for merging.
				if( lRequest.iCommand.compareTo( sHoldCmd) == 0)
				{
					String[] lTmp = (String[])lRequest.GetArgs();
					for(int i=0; i<lTmp.length; i++)
					{
						MRG_TEntry lEntry = iMergeDB.GetEntry( lTmp[i]);
						if( lEntry == null)
							continue;
						lEntry.HoldEntry();
						iMergeDB.UpdateEntry( lEntry);
					}
					continue;
				}
				if( lRequest.iCommand.compareTo( sMergePoolCmd) == 0)
				{
					AddPoolToBeMerged( (String)lRequest.GetArgs());
					continue;
				}
				// Releasing also queues the entry's pool, so released entries can be merged later
				// in this same pass.
				if( lRequest.iCommand.compareTo( sRelCmd) == 0)
				{
					String[] lTmp = (String[])lRequest.GetArgs();
					for(int i=0; i<lTmp.length; i++)
					{
						MRG_TEntry lEntry = iMergeDB.GetEntry( lTmp[i]);
						if( lEntry == null)
							continue;
						lEntry.ReleaseEntry();
						iMergeDB.UpdateEntry( lEntry);
						AddPoolToBeMerged( lEntry.GetPoolId());
					}
					continue;
				}
				// The ids go to the forced-out list, which ForceOut empties later in this same
				// pass.
				if( lRequest.iCommand.compareTo( sForceOutCmd) == 0)
				{
					ToBeForcedOutList( (String[])lRequest.GetArgs());
					continue;
				}
				// Walks every pool of every device and releases each entry. Pools missing from the
				// database are skipped, and each pool that was visited is queued for merging.
				if( lRequest.iCommand.compareTo( sRelAllCmd) == 0)
				{
					String[] lDevs = iMergeDB.GetDevices();
					for(int i=0; i<lDevs.length; i++)
					{
						Enumeration en = iMergeDB.GetDevice(
							lDevs[i]).GetPooles().keys();
						while( en.hasMoreElements())
						{
							MRG_TPool lPool = iMergeDB.GetPool(
								(String)en.nextElement());
							if( lPool == null)
								continue;
							Enumeration en1 = lPool.GetEntries().elements();
							while( en1.hasMoreElements())
							{
								MRG_TEntry lEntry = iMergeDB.GetEntry(
									(String)en1.nextElement());
								lEntry.ReleaseEntry();
								iMergeDB.UpdateEntry( lEntry);
							}
							AddPoolToBeMerged( lPool.GetId());
						}
					}
					continue;
				}
				// Queues the entries of every pool without waking the worker, since ForceOut runs
				// later in this pass.
				if( lRequest.iCommand.compareTo( sForceOutAllCmd) == 0)
				{
					String[] lDevs = iMergeDB.GetDevices();
					for(int i=0; i<lDevs.length; i++)
					{
						Enumeration en = iMergeDB.GetDevice(
							lDevs[i]).GetPooles().keys();
						while( en.hasMoreElements())
						{
							MRG_TPool lPool = iMergeDB.GetPool(
								(String)en.nextElement());
							if( lPool == null)
								continue;
								
							ToBeForcedOutList( lPool.GetEntries(), false);
						}
					}
					continue;
				}
				// The argument is a subtask id, mapped to its main task id. When housekeeping
				// exists, the entries it returns from Cancel are deleted along with the
				// housekeeping. Otherwise the miss is logged and the subtask is reported as
				// canceled.
				if( lRequest.iCommand.compareTo( sCancelCmd) == 0)
				{
					String lSubTaskId = (String)lRequest.GetArgs();
					String lTaskId = MRG_TTaskHkp.SubTask2MainTaskId( lSubTaskId);

					MRG_TTaskHkp lHkp =(MRG_TTaskHkp)iMergeDB.GetTaskHkp(  lTaskId);
					
					if( lHkp !=null )
					{
							String[] lEntries = lHkp.Cancel();
							for(int i=0; i< lEntries.length; i++)
							{
								MRG_TEntry.DeleteEntry( lEntries[i]);
							}
							iMergeDB.DeleteTaskHkp( lHkp.GetId());

					}
					else
					{				
						// One buffer is reused across requests and reset before each message.
						lBuff.setLength( 0);
						String msg =lBuff.append("Main task ").append( ((lTaskId == null)?"null" :lTaskId))
								.append(" of subtask ").append( lSubTaskId)
								.append(" not found for canceling").toString();
						MRG_TDBG.TypeC( 1, this, msg);
						sLogger.Log( 1, msg);
						TW_TTask.ConsiderCanceled( lSubTaskId);
					}
					
					continue;
				}
				// Unknown commands land in the generic Exception handler below, which logs them
				// and moves on to the next request.
				throw( new Exception( "Unknown command in request of TaskQueue"));
			}
			catch( SimpleQueueNotActiveException nq)
			{
				// An inactive queue ends the drain for this pass.
				nq.printStackTrace();
				lContinue = 0;
			}
			catch( MRG_EBadTicketException e)
			{
				e.printStackTrace();
				sLogger.Log( e);
			}
			catch( BG_EException e)
			{
				e.PrintInfo();
				sLogger.Log( e);
			}
			catch( Exception e)
			{
				e.printStackTrace();
				sLogger.Log( e);
			}
		}
		
		MRG_TDBG.TypeC( 2, this, "Completed EmptyToDoQueue");
	}

	/**
	 * Splits the ticket into entries for the device named by the DeviceName parameter, creating
	 * the device if needed. It then tags the entries with job info, registers housekeeping and
	 * queues their pools. A failure inside the try is recorded on the ticket and the task is
	 * finished, with nothing rethrown. Registration still runs whenever lEntries is non-empty,
	 * even if a later step in the try failed.
	 */
	void DoAddMerge( AT_TTicket pTicket, String pTaskId)
		throws
		Exception
	{
		MRG_TEntry[] lEntries = null;
		try
		{
			String lDeviceId = (String)pTicket.Parameters().get( "DeviceName");
			MRG_TDevice lDevice = iMergeDB.GetDevice( lDeviceId);
			if( lDevice == null)
				lDevice = iMergeDB.CreateDevice( lDeviceId);
			MRG_ISplitter lSplitter = lDevice.GetSplitter();
			if( lSplitter == null)
				throw new Exception( "MRG_TWorker.DoAddMerge:no splitter for "+lDevice.GetId());
			
			lEntries = lSplitter.Split( pTicket, iMergeDB);
			
			if( (lEntries==null) ||( lEntries.length <=0) )
				throw new Exception( "No boxes added to merge database, nothing to rip or proof !");

			// When the ticket has a job id, the encoded job info takes the job-folder slot;
			// otherwise a non-empty job folder is used. Example: job id J1, name Card, no order id
			// and no URL encode as "_-+J1_-+Card_-+null_-+null".
			String lJobInfo =  ToJobInfoString( pTicket);
			if( lJobInfo ==null )
			{
				String lJobFolder = pTicket.JobFolder();
				if( (lJobFolder != null )&& (lJobFolder.length()>0) )
				{
					for(int i=0; i<lEntries.length; i++)
					{
						lEntries[ i ].SetJobFolder( lJobFolder);
					}
				}
			}
			else
			{
				for(int i=0; i<lEntries.length; i++)
				{
					lEntries[ i ].SetJobFolder(  lJobInfo);
				}
			}

			// All new entry ids go to ToBeForcedOutList, which also wakes the worker.
			if(  pTicket.Priority() == 126 )
			{	// immediate priority: force the new entries out right away
				String[] lTmp = new String[lEntries.length];
				for(int i=0; i<lEntries.length; i++)
				{
					lTmp[i] =  lEntries[i].GetId();
				}
				ToBeForcedOutList( lTmp);
			}
		}
		catch( Exception e)
		{
			e.printStackTrace();
			// The failure path writes a dump of the ticket, the exception and an ERROR message to
			// the submitted task; its nested tries keep a logging failure from skipping
			// FinishTask.
			TW_TTask lTask = new TW_TTask( pTaskId);

			lTask.SetLogID( pTicket.LogID() );
			try
        	{
				MRG_TDBG.TypeC( 2, this, "DoAddMerge - SplitException to Log + ticket started");
				
				try
				{					
					String lExc ="";
					if(e instanceof BG_EException)
					{
						lExc =((BG_EException)e).AsString();
					}
					else
					{
						lExc =BG_TStreamException.MessageFrom( "", e);
					}
					pTicket.Results().put( "SplitException", lExc);
				}catch( Throwable t){}
				
				lTask.Log( BG_THumanReadableOutputStream.AsString(pTicket));

				lTask.Log( e);
				
				lTask.AddMessage( "ERROR", e.getMessage()+ " ("+e.getClass().getName()+")");
				MRG_TDBG.TypeC( 2, this, "DoAddMerge - SplitException to Log + ticket done");
			}
			catch( Exception eLog){eLog.printStackTrace();}
			try{
				// Task status code 2 is converted to a ticket status before the task is finished
				// with this ticket.
				pTicket.SetExecutionStatus( TW_TTask.Task2TicketStatus( 2));
				TW_TTask.FinishTask( pTaskId, pTicket);
			}catch( BG_EException bgE){ bgE.PrintInfo();} 
			catch( Exception eFinish){eFinish.printStackTrace();}
		}
		finally
		{
			// The file info cache is cleared whether the split succeeded or failed.
			MRG_TUtlMethods.ClearFileInfoCache();
		}
		// The first ticket of a main task uses the main task id as its housekeeping id. Later
		// tickets of the same main task get an id generated from the main task id and the first
		// entry id, and their entries point to it through SetHkpRef. The first entry's pool
		// decides the temporary flag.
		if( (lEntries != null )&& ( lEntries.length >0) )
		{
			MRG_TPool lPool = iMergeDB.GetPool( lEntries[0].GetPoolId());
			String MainTaskId= (String)pTicket.Parameters().get( "MainTaskId");
			
			MRG_TTaskHkp lHkp = (MRG_TTaskHkp)iMergeDB.GetTaskHkp(  MainTaskId);
			if( lHkp ==null)
			{
				lHkp = (MRG_TTaskHkp)iMergeDB.CreateTaskHkp( MainTaskId, pTaskId, pTicket);
			}
			else
			{
				String lHkpId = MRG_TTaskHkp.GenerateID( MainTaskId, lEntries[0].GetId());
				for( int i=0;i<lEntries.length;i++)
					lEntries[i].SetHkpRef( lHkpId);
				lHkp = (MRG_TTaskHkp)iMergeDB.CreateTaskHkp( lHkpId, pTaskId, pTicket);
			}
			lHkp.SetTemporary( lPool.IsTemporary());
			lHkp.SetEntries( lEntries);
			iMergeDB.UpdateTaskHkp( lHkp);
			
			// Duplicate pool ids among the entries are dropped by AddPoolToBeMerged.
			for(int i=0; i< lEntries.length; i++)
			{
				AddPoolToBeMerged( lEntries[i].GetPoolId());
			}
		}
	}

	/**
	 * For each queued pool that still exists, pending external masters are handled first. Unlocked
	 * pools are then merged, the pool is saved and its rip requests are queued. The list is
	 * cleared at the end.
	 */
	void MergePooles()
	{
		if(   iIsCanceled)
			return;

		MRG_TDBG.TypeC( 3, this, "Start MergePooles");
		for(int i=0; i< iPoolesToBeMerged.size(); i++)
		{
			String lPoolName = (String)iPoolesToBeMerged.elementAt(i);
			MRG_TPool lPool = iMergeDB.GetPool( lPoolName);
			if( lPool !=  null )
			{
				ProcessExternalGeneratedMasters( lPool);
				if( ! lPool.IsLocked())
				{
					MRG_TRipRequest[] lRipRequests = MergePool( lPool);
					if( lRipRequests != null)
					{
						iMergeDB.UpdatePool( lPool);
						for(int j = 0; j < lRipRequests.length; j++)
						{
							AddRipRequest( lRipRequests[j]);
						}
					}
				}
			}
		}
		iPoolesToBeMerged.removeAllElements();
		MRG_TDBG.TypeC( 3, this, "Completed MergePooles");
	}

	/**
	 * Takes rip requests from the end. The device comes from the request's first entry, and its
	 * generator builds a ticket. For each result it collects entry ids by housekeeping ref, main
	 * task ids and job info, and deletes the entries. It then fills ResultsFromPreviousTask and
	 * queues an Object[4] for SubmitRipTickets. Requests with no device or generator are logged
	 * and dropped.
	 */
	void CreateRipTickets()
	{
		if(   iIsCanceled)
			return;

		AT_TTicket lTicket = null;
		Vector lToCollect = null;
		Hashtable lToCollectJI = null;
		
		MRG_TDBG.TypeC( 3, this, "Start CreateRipTickets");
		while( iRipRequests.size() > 0)
		{
			if(   iIsCanceled )
				return;

			MRG_TRipRequest lRipReq = (MRG_TRipRequest)iRipRequests.lastElement();
			MRG_TDevice lDevice = CalcDeviceFromRipRequest( lRipReq);
			if( lDevice == null)
			{
				sLogger.Log( 0, "MRG_TWorkerCreateRipTickets:No (device) TicketGenerator");
				iRipRequests.removeElementAt( iRipRequests.size()-1);
				continue;
			}
			MRG_ITicketGenerator lGen = lDevice.GetTicketGenerator();
			if( lGen == null)
			{
				sLogger.Log( 0, "MRG_TWorkerCreateRipTickets:No TicketGenerator for ", lDevice.GetId());
				iRipRequests.removeElementAt( iRipRequests.size()-1);
				continue;
			}
			lTicket = lGen.MakeTicket( lRipReq, iMergeDB);
			// The name becomes the task name, a slash, and the request's own name; any failure
			// leaves the generator's name.
			try{lTicket.SetName(  lTicket.TaskName()+"/"+lRipReq.CalcNameForTicket(  iMergeDB));}
			catch( Throwable t){}
			MRG_TMergerResult[] lResults = lRipReq.GetMergerResults();
			
			// lTicketResults maps a housekeeping ref to the ids of its entries; lHkpIdsForTicket
			// collects distinct main task ids.
			Hashtable lTicketResults = new Hashtable(1+(4*lResults.length));
			
			ArrayList lHkpIdsForTicket = new ArrayList( 1+(4*lResults.length));
			
			// Both collections are reused across requests and cleared at the start of each one.
			if( lToCollect == null)
			{
				lToCollect = new Vector( 10);
			}
			else
			{
				lToCollect.removeAllElements();
			}

			if( lToCollectJI == null)
			{
				lToCollectJI = new Hashtable( 10);
			}
			else
			{
				lToCollectJI.clear();
			}
			
			Vector lMainTaskIdsOfaResult = new Vector( 5);
			MRG_TTaskHkp lHkp;
			T_TName lTName =null;
			for(int i=0; i< lResults.length; i++)
			{
				lMainTaskIdsOfaResult.removeAllElements();
				Hashtable lEntries = lResults[i].GetEntries();
				String lSummary = lResults[i].GetRemark();
				Enumeration en = lEntries.keys();
				while(   en.hasMoreElements())
				{
					String lEntryId = (String)en.nextElement();
					MRG_TEntry lEntry = iMergeDB.GetEntry( lEntryId);
					// Internal entries are not reported, but they are still deleted below like
					// every other entry that was found.
					if( (lEntry != null)&& ! lEntry.IsInternal() )
					{
						// When the result has a remark, each entry id is defined as a name in
						// lTName with the entry's description, so Resolve can substitute it into
						// the remark. Each distinct main task later receives the resolved remark.
						if( lSummary != null)
						{
							
							if( lTName ==null ) lTName = new T_TName();
							if( ! lMainTaskIdsOfaResult.contains( lEntry.GetMainTaskId()) )
								lMainTaskIdsOfaResult.addElement( lEntry.GetMainTaskId());
							try{
							
								lTName.Define( lEntry.GetId(), T_TName.sName, T_TName.sTable);
								lTName.SetValue( lEntry.GetId(), MRG_TUtlMethods.MakeEntryDescription( lEntry));
								}
							catch( Throwable t){}
							
							
						}
						if( ! lHkpIdsForTicket.contains( lEntry.GetMainTaskId()) )
							lHkpIdsForTicket.add( lEntry.GetMainTaskId());
						Vector lIds = (Vector)lTicketResults.get(lEntry.GetHkpRef()); 
						if( lIds == null)
						{
							lIds = new Vector(4);
							lTicketResults.put(lEntry.GetHkpRef(), lIds);
						}						
						lIds.addElement( lEntryId);

						// The slot holds either a plain folder or encoded job info. Plain folders
						// are collected without duplicates; decoded info is keyed by job id, so
						// repeats of the same job collapse into one.
						String lJI = lEntry.GetJobFolder();
						if( lJI != null )
						{
							Vector lJIElements = FromJobInfoString( lJI);
							if( lJIElements == null )
							{
								if( lToCollect.contains( lJI) == false )		
									lToCollect.addElement( lJI);
							}
							else
								lToCollectJI.put(lJIElements.elementAt( 0) ,lJIElements);
						}
					}
					// Each entry found in the database is deleted once it has been accounted for
					// in the ticket.
					if(  lEntry != null )
						MRG_TEntry.DeleteEntry( lEntryId);
				}
				// The resolved remark goes once to each distinct main task as an INFO message;
				// failures are ignored.
				if( lMainTaskIdsOfaResult.size()>0)
				{
					en = lMainTaskIdsOfaResult.elements();
					while( en.hasMoreElements())
					{
						lHkp =(MRG_TTaskHkp)iMergeDB.GetTaskHkp( (String)en.nextElement());
						if( lHkp ==null ) continue;
						try{lHkp.GetTaskObj().AddMessage( "INFO", lTName.Resolve( lSummary ));}catch( Throwable t){}
					}
				}
				
			}
	        Vector lWhichMainTasks = new Vector( 1+lHkpIdsForTicket.size());
	        lWhichMainTasks.addAll( lHkpIdsForTicket);
			Hashtable lResInfo = new Hashtable();
			lResInfo.put( sResultsKey1, lWhichMainTasks);
			
			// Cloned because lToCollectJI is cleared for the next request, which would otherwise
			// empty the stored table.
			if( lToCollectJI.size()>0) lResInfo.put( sResultsKey2, lToCollectJI.clone());
			
			
			Hashtable lTaskInfo = lTicket.TaskInfo();
        	
			if(lTaskInfo.get( "ResultsFromPreviousTask") != null)
				lTaskInfo.remove( "ResultsFromPreviousTask");
			lTaskInfo.put( "ResultsFromPreviousTask", lResInfo);
			// Filled only when the generator left the user name null. Each housekeeping with a
			// ticket overwrites it, so the last one enumerated wins.
			if( lTicket.UserName() == null)
				{
					Enumeration en = lTicketResults.keys();
					while( en.hasMoreElements())
					{
						lHkp = (MRG_TTaskHkp)iMergeDB.GetTaskHkp( (String)en.nextElement() );
						if( lHkp == null) continue;
						AT_TTicket lTmpTicket = lHkp.GetTicket();
						if( lTmpTicket == null) continue;
						lTicket.SetUserName( lTmpTicket.UserName() );
					}
				}
			// The job folder is set only for exactly one distinct plain folder, and the job fields
			// only for exactly one job id; fields past the decoded vector's length are left alone.
			if( lToCollect.size()==1)
				lTicket.SetJobFolder( (String)lToCollect.elementAt( 0));

		    if( lToCollectJI.size()==1) // one jobid
		    	{
		    		Vector lJIElements =  (Vector)lToCollectJI.elements().nextElement();
		    		int lCount = lJIElements.size();
		    		lTicket.SetJID( (String)lJIElements.elementAt( 0) ); 
		    		if(1< lCount)  lTicket.SetJobName( (String)lJIElements.elementAt( 1) );
					if(2< lCount)  lTicket.SetOrderId( (String)lJIElements.elementAt( 2) );     
					if(3< lCount)  lTicket.SetJobFolderURL( (BG_TURL)lJIElements.elementAt( 3) );     
		    	}
			if(iTicketSourceType != null) lTicket.SetSourceType( iTicketSourceType);
			
			Object[] lX = new Object[4];
			lX[ 0] = lTicket;
			lX[ 1] = lTicketResults;
			// Boxed so the hold flag fits in the Object[] record.
			lX[ 2] = (lRipReq.IsHoldInRipQ()? Boolean.TRUE:Boolean.FALSE);
			lX[ 3] = lHkpIdsForTicket;

	        iTickets.addElement( lX);
			// Removed only after the ticket is queued; a cancel that returns earlier leaves the
			// request for the next pass or for StreamState.
			iRipRequests.removeElementAt( iRipRequests.size()-1);
		}
		MRG_TDBG.TypeC( 3, this, "Completed CreateRipTickets");
	}

	/**
	 * Takes queued tickets from the end. It sets debug level and flags from the device, creates
	 * the derived task, and marks the covered entries as processed in each housekeeping, deleting
	 * any that finish. It may also write and log the ticket. A failure to create the task is
	 * passed on as an error text instead of stopping the loop.
	 */
	void SubmitRipTickets()
	{
        String lTaskID = null;    
		Object[] lXs;
		MRG_ITicketGenerator lGen;
	
		if( iIsCanceled )
			return;

		MRG_TDBG.TypeC( 2, this, "Start SubmitRipTickets:", String.valueOf(iTickets.size()));
		
		Hashtable lDBGInfos = new Hashtable( 10);

		while( iTickets.size() > 0)
		{
			String lError = null;
			
			if( iIsCanceled )
				return;

			lXs = (Object[])iTickets.lastElement();
			AT_TTicket lTicket = (AT_TTicket)lXs[0];
			Hashtable lTicketRes = (Hashtable)lXs[1];
			boolean lHoldInRipQ = ((Boolean)lXs[2]).booleanValue();
			ArrayList lAllwaysMainTaskIds = (ArrayList)lXs[3];

	        // The ArrayList of main task ids is copied into the BG_TList that CreateTask takes.
	        BG_TList lAllwaysMainTaskIds2 = new BG_TList();
	        Iterator lEn1 = lAllwaysMainTaskIds.iterator();
	        while(lEn1.hasNext())
	        {
	        	lAllwaysMainTaskIds2.addElement( lEn1.next());
	        }

			lGen = null;			
			String lDeviceId = lTicket.DeviceName();
			
			if( lDeviceId != null)
			{
				MRG_TDevice lDevice= iMergeDB.GetDevice( lDeviceId);
				
				if(lDevice != null)
				{
					
					lGen = lDevice.GetTicketGenerator();
					
					 try{
						
						String lDeviceGroup = lDevice.GetDeviceClassName();
						// Cached per device class name within this call, so each class's debug
						// info is fetched once per pass.
						Object lDBGInfo = lDBGInfos.get( lDeviceGroup);
						
						if( lDBGInfo== null)
						{
							lDBGInfo = lDevice.GetRipTaskDebugInfo();
							lDBGInfos.put( lDeviceGroup, lDBGInfo);							
						}
						
						if( lDBGInfo instanceof BG_TTree)
						{
							BG_TTree lDBGInfoTree = (BG_TTree)lDBGInfo;
							// Level and flags are read as Integer children of the tree; any
							// failure leaves the ticket's existing values.
							lTicket.SetDebugLevel( ((Integer)lDBGInfoTree.GetDataOfChild( sDBGLevel, 47)).longValue());
							lTicket.SetDebugFlags( ((Integer)lDBGInfoTree.GetDataOfChild( sDBGFlags, 47)).longValue());
						}
						
					 }catch( Throwable t){}
				}
			}
			
			try {
				MRG_TDBG.TypeC( 2, this, "Creating Derived Task ...");
				lTaskID = TW_TTask.CreateTask( lTicket, lAllwaysMainTaskIds2, lHoldInRipQ);
				MRG_TDBG.TypeC( 2, this, "Completed Creating Derived Task.");
				lTicket.SetTaskID( lTaskID);
			} catch (Exception e) {
				e.printStackTrace();
				sLogger.Log( e);
				try{sLogger.Log( 0,BG_THumanReadableOutputStream.AsString(lTicket ));}catch( Throwable t){}
				// The error text is the message or, failing that, the exception's string, prefixed
				// with "CreateTask failed:"; MarkProcessedEntries receives it below.
				lError = e.getMessage();
				if( lError == null) lError = e.toString();
				lError = "CreateTask failed:"+ lError;
			}
			try
			{
				Enumeration en = lTicketRes.keys();
				while( en.hasMoreElements())
				{
					String lId = (String)en.nextElement();
					Vector lIds = (Vector)lTicketRes.get( lId);
					
					MRG_TTaskHkp lHkp =(MRG_TTaskHkp)iMergeDB.GetTaskHkp( lId );
					
					if( lHkp ==null) continue;
					// The generator and error text go along, and lError stays null when task
					// creation succeeded.
					lHkp.MarkProcessedEntries( lIds, lTicket, lGen, lError, true);
					if( lHkp.IsDone())
					{
						iMergeDB.DeleteTaskHkp( lHkp.GetId());
					}
				}
			}
			catch( Exception e){e.printStackTrace();sLogger.Log( e);}
			
			try
			{
				// Writes a human-readable copy to sOutTicketDir when that property was set.
				String lFileName = DBGTicketToFile( sOutTicketDir, lTicket);	

				if(  lFileName != null)
				{
					MRG_TDBG.TypeC( 2, this, "Succesfull or not, sent as derived task :", lFileName);	
				}
				// Building the list of main tasks is skipped below log level 5.
				if( sLogger.GetLogLevel() >= 5) // only expensive stuff of level 5
				{
					StringBuffer lBTmp = new StringBuffer( 500);
					lBTmp.append( "Succesfull or not, tried to create derived task "
									).append(lTaskID ).append( " for:");
					Enumeration en;
					String lLdSep = System.getProperty( "line.separator");
					int lCount =1;
					en = lAllwaysMainTaskIds2.elements();
					while( en.hasMoreElements())
					{
						lBTmp.append( lLdSep).append( lCount++).append(":").append((String)en.nextElement());
					}
					sLogger.Log(5, lBTmp.toString());
				}
			}catch( Exception ignorable){ignorable.printStackTrace();}
			// Removed even after a failure, so a ticket that failed is not retried.
			iTickets.removeElementAt( iTickets.size()-1);
		}
		MRG_TDBG.TypeC( 2, this, "Completed SubmitRipTickets");
	}

	/**
	 * Empty pool ids are gathered before any deletion, so enumeration of each device's pool table
	 * is finished before pools are removed.
	 */
	void OmitEmptyPooles()
	{
		if(   iIsCanceled)
			return;

		MRG_TDBG.TypeC( 3, this, "Start OmitEmptyPooles");
		
        String[] lDevs = iMergeDB.GetDevices();
		for(int i=0; i<lDevs.length; i++)
		{
			Hashtable lPooles = iMergeDB.GetDevice( lDevs[i]).GetPooles();
			Vector lEmptyPooles = new Vector( lPooles.size());
			Enumeration en = lPooles.keys();
			
			while( en.hasMoreElements())
			{
				MRG_TPool lPool = iMergeDB.GetPool( (String)en.nextElement());
				
				if(lPool == null) continue;
				
				if( lPool.IsEmpty())
				{
					lEmptyPooles.addElement( lPool.GetId());
				}
			}
			
			en = lEmptyPooles.elements();
			while( en.hasMoreElements())
			{
				MRG_TPool.DeletePool( iMergeDB.GetPool( (String)en.nextElement()).GetId());
			}
		}
		
		MRG_TDBG.TypeC( 3, this, "Completed OmitEmptyPooles");
	}

	/**
	 * Returns a table with the WorkerState marker plus each non-empty collection under its key, or
	 * null when only the marker is present. The live collections are stored, not copies.
	 */
	Hashtable StreamState()
	{
		Hashtable lState = new Hashtable( 5);
		lState.put( "WorkerState","");

		if(  ! iEntriesToBeForcedOut.isEmpty()) lState.put( sETBFO, iEntriesToBeForcedOut);
		if(  ! iExternalGeneratedMasters.isEmpty()) lState.put( sEGM, iExternalGeneratedMasters);
		if(  iPoolesToBeMerged.size()>0 ) lState.put( sPTBM, iPoolesToBeMerged);
		if(  ! iTickets.isEmpty()) lState.put( sTTBS, iTickets);
		if(  ! iRipRequests.isEmpty()) lState.put( sRRTBT, iRipRequests);
		if(  ! iToDoQueue.IsEmpty()) lState.put( sWTD, iToDoQueue);
		
		if( lState.size()<=1) lState =null;

		return lState ;
	}
	/**
	 * Ignores null input and throws for anything that is not a Hashtable. A table holding only the
	 * marker changes nothing, and each field is replaced only when its key holds the right type.
	 * Call it before run, because run starts whichever queue object is current at that moment.
	 */
	void InflateState( Object pState)
	throws
		Exception
	{
		if( pState == null)
			return;
		if( (pState instanceof Hashtable) == false)
			throw( new Exception( "Incompatibel state"));
		Hashtable lState = (Hashtable)pState;
		if( lState.size()<=1)
			return;
		Object lObj = lState.get( sETBFO);
		if( (lObj != null) && ( lObj instanceof Vector))
			iEntriesToBeForcedOut = (Vector)lObj;
		lObj = lState.get( sPTBM);
		if( (lObj != null) && ( lObj instanceof Vector))
			iPoolesToBeMerged = (Vector)lObj;
		lObj = lState.get( sEGM);

		if( (lObj != null) && ( lObj instanceof Hashtable))
			iExternalGeneratedMasters = (Hashtable)lObj;
		lObj = lState.get( sRRTBT);

		if( (lObj != null) && ( lObj instanceof Vector))
			iRipRequests = (Vector)lObj;
		lObj = lState.get( sTTBS);

		if( (lObj != null) && ( lObj instanceof Vector))
			iTickets = (Vector)lObj;
		lObj = lState.get(  sWTD);
		if( (lObj != null) && ( lObj instanceof SimpleQueue))
			iToDoQueue = (SimpleQueue)lObj;
	}

	
	/**
	 * Forces out every entry of the pool, then merges it straight away.
	 */
	MRG_TRipRequest[] FlushPool( MRG_TPool pPool)
	{
        Enumeration lEn = pPool.GetEntries().elements();
        
		while( lEn.hasMoreElements())
		{
			MRG_TEntry lEntry = iMergeDB.GetEntry( (String)lEn.nextElement());
			lEntry.ForceOut();
		}
		return MergePool( pPool);

	}

	/**
	 * The device is decided by the first entry enumerated in the first result; null is returned
	 * when the request has no results or any link in entry, pool and device is missing.
	 */
	MRG_TDevice CalcDeviceFromRipRequest( MRG_TRipRequest pRipRequest)
	{
		MRG_TMergerResult[] lResults = pRipRequest.GetMergerResults();
		if( lResults.length<=0)
			return null;
		Enumeration en = lResults[0].GetEntries().keys();
		MRG_TEntry lEntry;
		if( en.hasMoreElements())
		{
			lEntry = iMergeDB.GetEntry( (String)en.nextElement());
			if( lEntry == null)
				return null;
			MRG_TPool lPool = iMergeDB.GetPool( lEntry.GetPoolId());
			if( lPool == null)
				return null;
			return iMergeDB.GetDevice( lPool.GetDeviceId());
		}
		return null;
	}
	/**
	 * Returns sDummyRipReqs when the pool has nothing to merge, the merge fails or no films
	 * result. Otherwise each film is labeled with its algorithm and passed to ProcessMasters.
	 */
	MRG_TRipRequest[] MergePool( MRG_TPool pPool)
	{
		MRG_TDBG.TypeC( 2, this, "MergePool ", pPool.GetDeviceId());
		MRG_IBB[] lBBs = pPool.MakeListToBeMerged();
		MRG_TDBG.TypeC( 2, this, "    number of entries:", String.valueOf(lBBs.length));

		if( lBBs.length <= 0)
			return sDummyRipReqs;
		// May return null when configuration fails; Merge then throws inside the try, and the
		// message below says positions could not be calculated.
		MRG_IMergeAlgorithme lMerger = GetMergeAlgorithme( pPool);
		MRG_TMergerResult[] lResults=null;
		try
		{
			lResults= lMerger.Merge( lBBs);
		}
		catch( Throwable e)
		{
			e.printStackTrace();
			StringBuffer lTmp = new StringBuffer( 80);
			lTmp.append( "MRG_TWorker:MergePool:");
			if(  lMerger != null)
				lTmp.append( MRG_TDBG.BaseClassName( lMerger));
			else
				lTmp.append( "unable to calculate positions");
			lTmp.append( " : ");
			lTmp.append( MRG_TDBG.BaseClassName( e));
			lTmp.append( " ");
			if( e.getMessage() != null)
				lTmp.append( e.getMessage());
			// Exceptions are logged with their stack; other Throwables only through the message
			// built above.
			if ( e instanceof Exception)
				sLogger.Log( (Exception)e);
			else
				sLogger.Log( 0, lTmp.toString());

			// Remove data of the crashed pool to keep future runs un-harmed
			if( lMerger instanceof MRG_TTemplateBasedMergeAlgorithm)
			{
				// The template merger's cached instance is dropped by name, and the pool's
				// internal entries are removed from the database.
				MRG_TTemplateBasedMergeAlgorithm.UnCache( ((MRG_TTemplateBasedMergeAlgorithm)lMerger).GetName());
				String[] lEntremittenz = pPool.ClearInternalEntries();
				for(int i=0; i<lEntremittenz.length; i++)
				{
					iMergeDB.DeleteEntry( lEntremittenz[i]);
				}
			}

			// A temporary pool is discarded after a failed merge, with the message recorded as the
			// reason in its housekeeping.
			if(  pPool.IsTemporary())
				OmitTempPool( pPool, lTmp.toString());
			
			return sDummyRipReqs;
		}
		MRG_TDBG.TypeC( 2, this, "    number of generated films:", String.valueOf(lResults.length));
		if( lResults.length <= 0)
			return sDummyRipReqs;
		// Template mergers brand their results; results from any other merger get the merger class
		// name only when no algorithm is set yet.
		if( lMerger instanceof MRG_TTemplateBasedMergeAlgorithm)
		{
				for(int i=0; i<lResults.length; i++)
				{
					((MRG_TTemplateBasedMergeAlgorithm)lMerger).Brand( lResults[i]);
				}
		}
		else
		{
				String lNameAlgorithme = lMerger.getClass().getName();
				for(int i=0; i<lResults.length; i++)
				{
					if( !lResults[i].IsAlgorithmSet())
					lResults[i].SetUsedAlgorithm( lNameAlgorithme);
				}
		}

		return  ProcessMasters( pPool, lResults);
	}

	/**
	 * Entry ids are copied into an array before any deletion. Each entry is marked processed in
	 * its housekeeping with no ticket, no generator and the reason, the housekeeping is deleted
	 * once done, the entry is deleted, and finally the pool is deleted. Any Throwable is printed
	 * and swallowed.
	 */
	private void OmitTempPool( MRG_TPool pPool, String pReason)
	{
		try
        {
			String lPoolId = pPool.GetId();
			Vector lEntryss = pPool.GetEntries();
			String[] lEntries = new String[lEntryss.size()];
			lEntryss.copyInto( lEntries);
	        MRG_TTaskHkp lHkp;
	        
	        Vector lEntryIds = new Vector( 1);
			for(int i=0; i< lEntries.length; i++)
			{
				MRG_TEntry lEntry = iMergeDB.GetEntry( lEntries[i]);
				lHkp =(MRG_TTaskHkp)iMergeDB.GetTaskHkp( lEntry.GetHkpRef());
				if( lHkp !=null)
				{
					lEntryIds.removeAllElements();
					lEntryIds.addElement( lEntry.GetId());
					lHkp.MarkProcessedEntries( lEntryIds, null, null, pReason, true);
					if( lHkp.IsDone())
					{
						iMergeDB.DeleteTaskHkp( lHkp.GetId());
					}
				}
				MRG_TEntry.DeleteEntry( lEntry.GetId());
			}
			MRG_TPool.DeletePool( lPoolId);
		}
		catch( Throwable t)
		{
			t.printStackTrace();
		}
	}
	/**
	 * First removes the merged entries from the pool. Inks on separate films wins over a page
	 * bundle: such results are clustered, then split into one film per ink. A page bundle gives
	 * one request per result with a film per page selection. Otherwise results are only clustered.
	 * Missing descriptions are filled in, and duplicate master names are resolved per request.
	 */
	private MRG_TRipRequest[] ProcessMasters( MRG_TPool pPool, MRG_TMergerResult[] pResults)
		{
		pPool.OmitMergedEntries( pResults);

		Vector lRipRequests = new Vector( pResults.length);

		if ( pPool.GetInksOnSeparateFilms() )
		{
			Vector lRipClusters = ArrangeClustering( pResults);
			// ArrangeClustering returns null only for an empty result array, which yields zero rip
			// requests.
			if( lRipClusters != null)
			{
				Vector lRipCluster;
				MRG_TRipRequest lRipRequest;
				Enumeration en1 = lRipClusters.elements();
				while( en1.hasMoreElements())
				{
					lRipCluster = (Vector)en1.nextElement();
					lRipRequest = new MRG_TRipRequest();
					lRipRequest.SetHoldInRipQ( pPool.IsHoldInRipQ());
					Enumeration en3 = lRipCluster.elements();
					while( en3.hasMoreElements())
					{
						MRG_TMergerResult[] lInkSelectionResults =
							GenerateFilmsForInkSelection( (MRG_TMergerResult)en3.nextElement());
						for( int j=0; j<lInkSelectionResults.length; j++)
						{
							if(  lInkSelectionResults[j].GetDescription() == null)
							{
								lInkSelectionResults[j].SetDescription(
									MRG_TUtlMethods.MakeMasterDescription(
										lInkSelectionResults[j],
										iMergeDB));
							}
							lRipRequest.AddMergerResult( lInkSelectionResults[j]);
						}
					}			
					lRipRequests.addElement( lRipRequest);
				}
			}
		}
		else if ( pPool.GetPageBundle() != null )
		{
			for( int i=0; i<pResults.length; i++)
			{
				MRG_TMergerResult[] lInkSelectionResults =
					GenerateFilmsForPageBundle( pPool, pResults[i]);
				MRG_TRipRequest lRipRequest = new MRG_TRipRequest( lInkSelectionResults.length);
				lRipRequest.SetHoldInRipQ( pPool.IsHoldInRipQ());
				for( int j=0; j<lInkSelectionResults.length; j++)
				{
					if(  lInkSelectionResults[j].GetDescription() == null)
					{
						lInkSelectionResults[j].SetDescription(
							MRG_TUtlMethods.MakeMasterDescription(
								lInkSelectionResults[j],
								iMergeDB));
					}
					lRipRequest.AddMergerResult( lInkSelectionResults[j]);
				}
				lRipRequests.addElement( lRipRequest);
			}
		}
		else
		{
			Vector lRipClusters = ArrangeClustering( pResults);
			if( lRipClusters != null)
			{
				Vector lRipCluster;
				MRG_TRipRequest lRipRequest;
				Enumeration en1 = lRipClusters.elements();
				while( en1.hasMoreElements())
				{
					lRipCluster = (Vector)en1.nextElement();
					lRipRequest = new MRG_TRipRequest();
					lRipRequest.SetHoldInRipQ( pPool.IsHoldInRipQ());
					Enumeration en3 = lRipCluster.elements();
					while( en3.hasMoreElements())
					{
						MRG_TMergerResult lResult = (MRG_TMergerResult)en3.nextElement();

						if( lResult.GetDescription() == null)
						{
							lResult.SetDescription(
								MRG_TUtlMethods.MakeMasterDescription(
									lResult,
									iMergeDB));
						}
						lRipRequest.AddMergerResult( lResult);
					}			
					lRipRequests.addElement( lRipRequest);
				}
			}
		}

		// Copies the requests into an array in the order they were built.
		MRG_TRipRequest[] lResults =
			new MRG_TRipRequest[lRipRequests.size()];
		int lIndex=0;
		Enumeration en = lRipRequests.elements();
		while( en.hasMoreElements())
		{
			lResults[lIndex++] = (MRG_TRipRequest)en.nextElement();
		}
		for(int i=0; i<lResults.length; i++)
		{
			MRG_TUtlMethods.ResolveMultipleUsedMasterNames( lResults[i], iMergeDB);
		}
		MRG_TDBG.TypeC( 2, this, "ProcessMasters   number of generated requests:", String.valueOf(lResults.length));
		return lResults;
	}
	/**
	 * Chooses the merger in a fixed order: registration, then merge template, then the device's
	 * Algorithm class created by reflection with MinFill, Gap and Margin. Any exception is logged
	 * and null is returned. On success the pool's usable size and maximum height are set.
	 */
	private MRG_IMergeAlgorithme GetMergeAlgorithme( MRG_TPool pPool)
	{
		MRG_TDBG.TypeC( 2, this, "GetMergeAlgortihme ", pPool.GetDeviceId());
		MRG_IMergeAlgorithme lResult;
		try
		{
			if( pPool.GetRegistration() != null)
			{
				lResult = GetDefaultRegistrationPositioner();
			}
			else
			if( pPool.GetMergeTemplate() != null)
			{
				String lTmp = pPool.GetMergeTemplate();
				lResult = MRG_TTemplateBasedMergeAlgorithm.GetMerger( lTmp);
				MRG_TDBG.TypeC( 4, this, "    with template:", lTmp);
				// Temporary pools get a minimum fill of 0, so no fill minimum holds back their
				// films.
				if (pPool.IsTemporary())
					lResult.SetMinimumFillPercentage( 0);
			}
			else
			{
				MRG_TDevice lDevice = iMergeDB.GetDevice( pPool.GetDeviceId());
				Hashtable lParameters = lDevice.GetMergeParameters();
				if( lParameters == null)
					throw new Exception( "Could not obtain merge parameters for "+lDevice.GetId());
				String lTmp = (String)lParameters.get( "Algorithm");
				lResult = (MRG_IMergeAlgorithme)
					Class.forName( lTmp).newInstance();
				MRG_TDBG.TypeC( 4, this, "    with algorithme:", lTmp);
				int lMinFill = 0;
				if( ! pPool.IsTemporary())
					lMinFill = ((BG_TUInt32)lParameters.get( "MinFill")).intValue();
				else
				{
					MRG_TDBG.TypeC( 2, this, "GetMergeAlgortihme:setting minfill to 0 for temporary pool");
				}
				lResult.SetMinimumFillPercentage( lMinFill);		
				lResult.SetGap( ((BG_TUInt32)lParameters.get( "Gap")).intValue());
				lResult.SetMargin( ((BG_TUInt32)lParameters.get( "Margin")).intValue());
			}
		}
		catch( Exception  e)
		{
			sLogger.Log( e);
			e.printStackTrace();
			return ( null);
		}
		lResult.SetHeight( pPool.GetUsuableHeight());
		lResult.SetMaxHeight( pPool.GetMaxHeight());
		lResult.SetWidth( pPool.GetUsuableWidth());
		return( lResult);
	}

	/**
	 * Created once on first use and shared by every pool with a registration and every worker.
	 */
	MRG_IMergeAlgorithme GetDefaultRegistrationPositioner()
	throws Exception
	{
		if( sDefaultRegistrationPositioner == null)
			sDefaultRegistrationPositioner =(MRG_IMergeAlgorithme)
				Class.forName( sDefaultRegistrationPositionerClass).newInstance();
		return  sDefaultRegistrationPositioner;

	}
	/**
	 * Builds each result's list of file specs and orders the indexes by list size, largest first.
	 * Each remaining result then takes every other remaining result whose specs are all in its own
	 * list. Example: A{f1,f2}, B{f1}, C{f3} give the order A, B, C and the clusters [A,B] and [C].
	 */
	private Vector ArrangeClustering( MRG_TMergerResult[] pRipRequests)
	{
		if( pRipRequests.length <= 0)
			return null;
		MRG_TDBG.Type( 2, "Start ArrangeClustering.");
		int i;
		boolean lClusteringEnabled = true;
		Hashtable lEntries;
		MRG_TEntry lEntry;
		Enumeration en;
		MRG_TMergerResult lRipRequest;
		Vector lRipClusters = new Vector( pRipRequests.length);
		if( ! lClusteringEnabled )
		{
			for(i=0; i<pRipRequests.length; i++)
			{
				Vector lRipReqs = new Vector( 1);
				lRipReqs.addElement( pRipRequests[i]);
				lRipClusters.addElement( lRipReqs);
			}
		}
		else
		{
			Vector[] lLayouts = new Vector[ pRipRequests.length];
			for( int i1=0; i1<pRipRequests.length; i1++)
			{
				lRipRequest = pRipRequests[i1];
				lEntries = lRipRequest.GetEntries();
				Vector lFileSpecs = new Vector( lEntries.size());
				en = lEntries.keys();
				while( en.hasMoreElements())
				{
					lEntry = iMergeDB.GetEntry( (String)en.nextElement());
					if( lEntry == null)
						continue;
					lFileSpecs.addElement( lEntry.GetFileSpec());
				}
				lLayouts[i1] = lFileSpecs;
			}
			// order the layout indexes by number of file specs, largest first
			Vector lLayouts2 = new Vector( pRipRequests.length);
			for(int i1=0; i1<lLayouts.length; i1++)
			{
				int lSize = lLayouts[i1].size();
				int i3;
				for(i3=0;i3< lLayouts2.size(); i3++)
				{
					// Insert before the first strictly smaller list; equal sizes go after, so ties
					// keep their original order.
					if( lSize > lLayouts[((Integer)(lLayouts2.elementAt( i3))).intValue()].size())
					{
						lLayouts2.insertElementAt(
							new Integer(i1),
							i3);
						break;
					}
				}
				if( i3 == lLayouts2.size())
				{ 
					lLayouts2.addElement(  new Integer(i1));
				}
			}
			for(int i1=0; i1<lLayouts2.size(); i1++)
			{ 	i = ((Integer)lLayouts2.elementAt(i1)).intValue();
				Vector lReferenceLayout = lLayouts[ i];
				if( lReferenceLayout == null)
					continue;
				Vector lRipCluster = new Vector( 5);
				lRipCluster.addElement( pRipRequests[i]);
				for(int i2 = 0; i2 < lLayouts.length; i2++)
				{
					if( i2 == i)
						continue;
					Vector lLayout = lLayouts[i2];
					if(lLayout == null)
						continue;
					// A layout joins only when every one of its specs appears in the reference; an
					// empty layout therefore joins the first reference it meets.
					boolean lClusterRip = true;
					en = lLayout.elements();
					while( en.hasMoreElements())
					{
						Object lSpec = en.nextElement();
						if( lReferenceLayout.indexOf( lSpec) < 0)
						{
							lClusterRip = false;
							break;
						}
					}
					if( lClusterRip)
					{
						lRipCluster.addElement( pRipRequests[i2]);
						// Nulling a joined layout keeps it from leading or joining another
						// cluster.
						lLayouts[i2] = null;
					}
				}
				lLayouts[i] = null;
				lRipClusters.addElement( lRipCluster);	
			}
		}
		MRG_TDBG.Type( 2, "Completed ArrangeClustering.");
		return lRipClusters;
	}

	/**
	 * Expands each entry into one entry per ink and builds one film per column, the column count
	 * being the most inks of any entry. Example: rows C,M,Y,K and C,K give four films: C+C, K+K, M
	 * alone and Y alone. The second row's two padding blanks are vacant picks and add nothing.
	 */
	private MRG_TMergerResult[] GenerateFilmsForInkSelection( MRG_TMergerResult pMergerResult)
	{
		Hashtable lToRip = pMergerResult.GetEntries();
		MRG_TMergerResult[] lResults = null;
		MRG_TMergePosition[] lPositions = new MRG_TMergePosition[ lToRip.size()];

		MRG_TEntry[][] lEntriesIS = new MRG_TEntry[ lToRip.size()][];

		MRG_TEntry[] lTmpEntriesIS;
		int lNbrOfColumns =0;
		int lWidestEntryIndex=0;

		int lTmpCounter = 0;
		Enumeration en = lToRip.keys();
		MRG_TEntry lEntry;
		while(   en.hasMoreElements())
		{
			String lId = (String)en.nextElement();
			lEntry = iMergeDB.GetEntry( lId);
			if( lEntry.IsInternal() )
				{
					lTmpEntriesIS = new MRG_TEntry[1];
					lTmpEntriesIS[0] = lEntry;
				}
			else
			{
				lTmpEntriesIS = lEntry.ExpandInkSelection();
				// The database swaps the original entry for its ink expansions.
				MRG_TEntry.SubstituteEntry( lId, lTmpEntriesIS);

				if( lNbrOfColumns < lTmpEntriesIS.length)
				{
					lNbrOfColumns = lTmpEntriesIS.length;
					lWidestEntryIndex = lTmpCounter;
				}
			}
			lEntriesIS[lTmpCounter] = lTmpEntriesIS;
			lPositions[ lTmpCounter] = (MRG_TMergePosition)lToRip.get( lId);
			lTmpCounter ++;
		}

		for(lTmpCounter=0; lTmpCounter<lEntriesIS.length; lTmpCounter++)
		{
			lTmpEntriesIS = lEntriesIS[lTmpCounter];
			 if( lTmpEntriesIS.length < lNbrOfColumns)
			{
				MRG_TEntry[] lTmp2 = new MRG_TEntry[lNbrOfColumns];
				for(int j=0; j <lTmpEntriesIS.length ; j++) lTmp2[j] = lTmpEntriesIS[j];
					
				// An internal entry is repeated into every padded slot so that it appears on every
				// film; other rows get blank entries with no id, which count as vacant.
				if( (0< lTmpEntriesIS.length) && lTmpEntriesIS[0] != null && lTmpEntriesIS[0].IsInternal())
					for(int j=lTmpEntriesIS.length; j< lTmp2.length; j++)  lTmp2[j] = lTmpEntriesIS[0];
				else
					for(int j=lTmpEntriesIS.length; j< lTmp2.length; j++)  lTmp2[j] = new MRG_TEntry();
				lEntriesIS[lTmpCounter] = lTmpEntriesIS = lTmp2;
			}
		}
		
		// Counts are always at least 1, so slot 0 stays empty; capping at the column count keeps
		// the index in range.
		ArrayList[] lBucketsBySize = new ArrayList[1+ lNbrOfColumns]; // reserve 0 also
		HashMap lCounts = new HashMap( lNbrOfColumns);
		for( lTmpCounter=0; lTmpCounter<lEntriesIS.length; lTmpCounter++)
		{
			lTmpEntriesIS = lEntriesIS[lTmpCounter];
			for( int jj=0; jj<lTmpEntriesIS.length; jj++)
			{
				lEntry = lTmpEntriesIS[jj];
				if( lEntry == null) continue;
				// Rows that start with an internal entry add no ink counts.
				if( lEntry.IsInternal() ) break;
				if( lEntry.GetId() == null)
					continue;
				String lInkRefTmp = FirstInkColorName( lEntry, true);
				if( lInkRefTmp !=null)
				{
					Integer lCount = (Integer)lCounts.get( lInkRefTmp);
					lCounts.put( lInkRefTmp, new Integer( (lCount == null)? 1 : ((lCount.intValue())+1)));
				}
			}
		}
		Iterator lISIt = lCounts.keySet().iterator();
		while( lISIt.hasNext())
		{
			String lKey = (String)lISIt.next();
			int lCount = ((Integer)lCounts.get( lKey)).intValue();
			if( lCount >= lNbrOfColumns)
				lCount = lNbrOfColumns;
			ArrayList lList = lBucketsBySize[lCount];
			if( lList == null)
			{
				lList = new ArrayList( lNbrOfColumns);
				lBucketsBySize[lCount] = lList;
			}
			lList.add( lKey);
		}

		lResults = new MRG_TMergerResult[ lNbrOfColumns];
		
		MRG_TEntry[] lTmpEntries = new MRG_TEntry[ lEntriesIS[lWidestEntryIndex].length];
		for( int i=0; i<lTmpEntries.length; i++)
			lTmpEntries[ i] = lEntriesIS[lWidestEntryIndex][ i];
		MRG_TEntry[] lWidestEntriesIS = new MRG_TEntry[ lTmpEntries.length];
		
		String lInkRefTmp;
		
        int i3 = -1;
        int lFound =-1;

		// order the entries of the widest one by how often their ink occurs, most frequent first
		for( int i2=0; i2 < lWidestEntriesIS.length; i2++)
		{
			// Strictly greater means that, on equal counts, the earlier position wins; vacant
			// entries score 0, which still beats -1, so they are placed after inked ones.
			int lMax = -1;
			lFound = -1;
			for( int i1=0; i1 < lTmpEntries.length; i1++)
			{
				lEntry = lTmpEntries[i1];
				if( lEntry == null) continue;
				
				int lLocal=0;
				
				if( lEntry.GetId()!= null) 
					{
						lInkRefTmp = FirstInkColorName( lEntry, true);
						if( lInkRefTmp != null )
							lLocal = ((Integer)lCounts.get(lInkRefTmp)).intValue();
					}
					
				if( lLocal > lMax)
					{
						lMax = lLocal;
						lFound = i1;
					}
			}

			lWidestEntriesIS[ i2] = lTmpEntries[lFound];
			// Nulling the picked slot makes each entry of the widest row lead exactly one film.
			lTmpEntries[lFound] = null;
		}

		ArrayList lColorsDone = new ArrayList();
		int lSureIPass;

		for(int i1=0; i1<lResults.length; i1++)
		{
			MRG_TMergerResult lTmpResult = new MRG_TMergerResult( lEntriesIS.length, pMergerResult.GetHeight(), pMergerResult.GetWidth());
			lTmpResult.SetUsedAlgorithm( pMergerResult.GetUsedAlgorithm() );
			
			MRG_TEntry lWidestEntry = lWidestEntriesIS[i1];
			
			String lWidestInkName = FirstInkColorName( lWidestEntry, true);	

			lTmpEntries = null;

			// Each film starts with the widest row's entry at that row's position.
			lTmpResult.AddEntry(
				lWidestEntry,
				lPositions[ lWidestEntryIndex]);

			lColorsDone.clear();
			for(int i2=0; i2<lEntriesIS.length; i2++)
			{
				if( i2==lWidestEntryIndex)
					continue;
				lTmpEntries = lEntriesIS[i2];
				lSureIPass=0;
				// An internal entry comes before any ink match and is consumed from its row.
				for( i3=0; (i3 < lTmpEntries.length) && (lSureIPass == 0); i3++)
				{
					lEntry = lTmpEntries[i3];
					if( lEntry!=null && lEntry.IsInternal())
					{
						lTmpResult.AddEntry(
						  lTmpEntries[i3],
						  lPositions[ i2]);
						lTmpEntries[i3] = null;
						lSureIPass=1;
					}
				}
				// Next it tries the same ink, and type, as the film's leading entry.
				if( (lSureIPass == 0) && (lWidestInkName != null))
						lFound =  FindByInkColorName( lTmpEntries, lWidestInkName);
					else lFound = -1;

				if(  lFound >= 0)
				{
					lSureIPass=1;
					lTmpResult.AddEntry(
						   lTmpEntries[ lFound],
						   lPositions[ i2]);
					lTmpEntries[ lFound] = null;
					lTmpEntries = null;
				}
				if( lSureIPass == 0)
				{
					// Then it tries an ink already added to this film, then a vacant slot, then
					// the rarest inks from the buckets, and finally any entry that has an id.
					for(i3=0; (i3<lColorsDone.size() && (lFound < 0)); i3++)
					{
						lFound = FindByInkColorName( lTmpEntries, (String)lColorsDone.get(i3) );
						if( lFound >= 0) lSureIPass=1;
					}
					if(lSureIPass == 0 ) { // find a vacant
					i3=0;
					while( (i3 < lTmpEntries.length) && (lFound < 0))
						{
							lEntry = lTmpEntries[i3];
							if( lEntry!=null && lEntry.GetId()==null)
							{
								lFound =i3;
								lSureIPass=1;
							}
							else i3++;
						}
					}
					
					if( (lSureIPass == 0) )
					{
					   // Buckets are scanned from count 1 upward, so the least common inks are
					   // tried first.
					   for(i3=1; (i3<lBucketsBySize.length)&& (lFound<0); i3++ )
					   {

							if(  lBucketsBySize[i3] == null )
								continue;
							for(int i4=0; (i4<lBucketsBySize[i3].size()) && (lFound<0); i4++ ) 
							{
								lFound = FindByInkColorName(lTmpEntries, (String)lBucketsBySize[i3].get( i4) );
								if( lFound>=0) lSureIPass=1;
							} 
					   }
					}					
					 if(lSureIPass ==0 ) // find any other entry that is not vacant
					 {
					 	int i4=0;
						while( (i4< lTmpEntries.length) && (lFound <0))
						{
							lEntry = lTmpEntries[i4];
							if( lEntry!=null && lEntry.GetId()!=null)
							{
								lFound = i4;
								lSureIPass=1;	
							}
							else 
							i4++;
						}
						
					 }
				
					// The chosen slot is always consumed, but only an entry with an id and an ink
					// is added, and its ink is recorded for this film.
					if( lSureIPass != 0)
					{
						
						lEntry =lTmpEntries[ lFound];
						
						if( lEntry.GetId()!=null)
						{
							lInkRefTmp = FirstInkColorName( lEntry, true);
							if(null != lInkRefTmp)
							{
								lTmpResult.AddEntry(
								  lTmpEntries[ lFound],
								  lPositions[ i2]);
								lColorsDone.add( lInkRefTmp);
							}	  								
						}
						lTmpEntries[lFound]=null;
						lTmpEntries = null;
					} 
				}
			}
			lResults[i1] = lTmpResult;
		}
		
		return lResults;
	}

	/**
	 * Keys an entry by the Color of its first ink and, when pWithType is set, the separator plus
	 * the Type. Example: Color Cyan and Type Process give "Cyan__@CB@__Process", or just "Cyan"
	 * without the type. Returns null when the entry has no ink or no color.
	 */
	private static final String FirstInkColorName( MRG_TEntry pEntry, boolean pWithType)
	{
		String lInkRefTmp =null;
		Vector lInks =  pEntry.GetInk(); 
		if( lInks!= null && lInks.size() > 0 )
					{
						Hashtable lInRef = (Hashtable)lInks.elementAt( 0);
						if(  lInRef!=null)
						{
							lInkRefTmp = (String)lInRef.get( "Color");
							if( (pWithType == true) && (lInkRefTmp != null))
							{
								lInkRefTmp += "__@CB@__";
								String lInkTypeTmp = (String)lInRef.get( "Type");
								if( null !=lInkTypeTmp) lInkRefTmp += lInkTypeTmp;
							}	

						}					   
					}
		return lInkRefTmp;
	}
	/**
	 * Compares with type only when the key contains the separator, returns the first match, and
	 * skips null and vacant entries; -1 means none matched.
	 */
	private static final int  FindByInkColorName( MRG_TEntry[] pEntries, String pTmp )
	{
		int lFound =-1; 
		boolean lType = (pTmp.indexOf( "__@CB@__")>=0);
		for(int i3=0; (i3<pEntries.length) && (lFound<0); i3++ ) 
		{
			MRG_TEntry lEntry = pEntries[i3];
			if( lEntry == null) continue;
			String lTmp;				
			if( (lEntry.GetId()!=null)
				&& (null != (lTmp =FirstInkColorName(lEntry, lType)))
				&& (pTmp.compareTo( lTmp)==0 ) )
									lFound = i3;
		} 
		return lFound;
	}

	
	/**
	 * Expands every entry by the pool's page bundle and makes a single-entry film for each
	 * expansion at the original entry's position, so the film count is the sum of all the
	 * expansion lengths.
	 */
	private MRG_TMergerResult[] GenerateFilmsForPageBundle( MRG_TPool pPool, MRG_TMergerResult pMergerResult)
		{
		
		Hashtable lToRip = pMergerResult.GetEntries();
		MRG_TMergePosition[] lPositions = new MRG_TMergePosition[ lToRip.size()];
		MRG_TEntry[][] lEntriesPB = new MRG_TEntry[ lToRip.size()][];
		int lNbrOfColumns = 0;
		int lCounter = 0;
		Enumeration en = lToRip.keys();
		while( en.hasMoreElements())
		{
			String lId = (String)en.nextElement();
			MRG_TEntry[] lExpanded =
				ExpandPageSelection(
					iMergeDB.GetEntry( lId),
					pPool.GetPageBundle());
			MRG_TEntry.SubstituteEntry( lId, lExpanded);
			lEntriesPB[lCounter] = lExpanded;
			lPositions[ lCounter] = (MRG_TMergePosition)lToRip.get( lId);
			lNbrOfColumns += lExpanded.length;
			lCounter ++;
		}
		MRG_TMergerResult[] lResults = new MRG_TMergerResult[ lNbrOfColumns];
		int lResultCounter = 0;
		for(int i=0; i< lPositions.length; i++)
		{
			MRG_TEntry[] lTmpEntries = lEntriesPB[i];
			for(int j=0; j< lTmpEntries.length; j++)
			{
				MRG_TMergerResult lTmpResult = new MRG_TMergerResult( 1, pMergerResult.GetHeight(), pMergerResult.GetWidth());
				lTmpResult.SetUsedAlgorithm( pMergerResult.GetUsedAlgorithm());
				lTmpResult.AddEntry( lTmpEntries[j], lPositions[i]);
				lResults[lResultCounter++] = lTmpResult;
			}
		}
		return lResults;
	}
	MRG_TEntry[] ExpandPageSelection( MRG_TEntry pEntry, int[][] pPageBundle)
	{
		if( pEntry.IsPageBundleExpansion() )
			return ExpandPageSelection1( pEntry, pPageBundle);
		else
			return ExpandPageSelection2( pEntry, pPageBundle);
		
	}
	/**
	 * Each pair is an inclusive first and last page. Example: {{1,3},{5,5}} gives 3 + 1 = 4 clones
	 * for pages 1, 2, 3 and 5. If a clone fails, the remaining slots stay null.
	 */
	MRG_TEntry[] ExpandPageSelection1( MRG_TEntry pEntry, int[][] pPageBundle)
	{
		int lResultLength = 0;
		for(int i=0; i< pPageBundle.length; i++)
		{
			int[] lSelect = pPageBundle[i];
			lResultLength += lSelect[1]-lSelect[0] + 1;
		}
		MRG_TEntry[] lResults = new MRG_TEntry[ lResultLength];
		int lResultCounter = 0;
		
		try{
		for(int i=0; i < pPageBundle.length; i++)
		{
			int[] lSelect = pPageBundle[i];
			for(int j=lSelect[0]; j<= lSelect[1]; j++)
			{
				MRG_TEntry lEntry2 = iMergeDB.CloneEntry( pEntry);
				lEntry2.SetPage( j);
				lResults[lResultCounter++] = lEntry2;
			}
		}
		}
		catch( Exception e){e.printStackTrace();}
		return lResults;
	}
	/**
	 * Makes a single clone that carries the whole page range instead of one clone per page.
	 */
	MRG_TEntry[] ExpandPageSelection2( MRG_TEntry pEntry, int[][] pPageBundle)
	{
		MRG_TEntry[] lResults = new MRG_TEntry[1];
	
		try{
		lResults[0] = iMergeDB.CloneEntry( pEntry);
		lResults[0].SetPageRange( pPageBundle);

		}
		catch( Exception e){e.printStackTrace();}

		return lResults;
	}
	/**
	 * Takes one pool id at a time under the lock and does the processing outside it, so
	 * AddExternalGeneratedMasters is not blocked during merging. Ids whose pool no longer exists
	 * are dropped, and processing removes the others, so the loop ends once the table is empty.
	 */
	private void ProcessExternalGeneratedMasters()
	{
		MRG_TPool lPool;

		if( iExternalGeneratedMasters.size() <=0)
			return;
		while( iExternalGeneratedMasters.size() > 0)
		{
			lPool = null;
			synchronized( iExternalGeneratedMasters)
			{
				Enumeration en = iExternalGeneratedMasters.keys();
				if( en.hasMoreElements())
				{
					String lId = (String)en.nextElement();
					lPool = iMergeDB.GetPool( lId);
					if( lPool == null) iExternalGeneratedMasters.remove( lId);
				}
			}
			if( lPool != null)
				ProcessExternalGeneratedMasters( lPool);
		}
	}

	/**
	 * The list is removed under the lock, so masters added later start a new list. The inner
	 * vectors are flattened in order; two calls with 2 and 3 masters give 5 results.
	 */
	private void ProcessExternalGeneratedMasters( MRG_TPool pPool)
	{
		Vector lGeneratedMastersOfPool;
		MRG_TMergerResult[] lResults = null;

		synchronized( iExternalGeneratedMasters)
		{
			lGeneratedMastersOfPool =
				(Vector)iExternalGeneratedMasters.remove( pPool.GetId());
		}
		if( lGeneratedMastersOfPool == null)
			return;
		int lNbrOfGeneratedMasters = 0;
		Vector lVec;
		int i;
		Enumeration en = lGeneratedMastersOfPool.elements();
		while( en.hasMoreElements())
		{
			lVec = (Vector)en.nextElement();
			lNbrOfGeneratedMasters += lVec.size();
		}
		lResults =
			new MRG_TMergerResult[lNbrOfGeneratedMasters];
		int lResultsIndex=0;
		en = lGeneratedMastersOfPool.elements();
		while( en.hasMoreElements())
		{
			lVec = (Vector)en.nextElement();
			for( i=0; i<lVec.size(); i++)
			{
				lResults[ lResultsIndex++] =
					(MRG_TMergerResult)lVec.elementAt( i);
			}
		}
		ProcessExternalGeneratedMaster( pPool, lResults);
	}

	/**
	 * Marks every master as externally generated, turns them into rip requests through
	 * ProcessMasters, saves the pool and queues the requests.
	 */
	private  void ProcessExternalGeneratedMaster(
		MRG_TPool pPool,
		MRG_TMergerResult[] pResults)
	{
		MRG_TDBG.TypeC( 2, this, "ProcessExternalGeneratedMaster started.");

		int i;
		for( i=0; i<pResults.length; i++)
			pResults[i].SetUsedAlgorithm( sExternalGenerated);
		MRG_TRipRequest[] lRequests = ProcessMasters( pPool, pResults);
		iMergeDB.UpdatePool( pPool);
		for(i=0; i<lRequests.length; i++)
		{
			AddRipRequest( lRequests[i]);
		}
		MRG_TDBG.TypeC( 2, this, "ProcessExternalGeneratedMaster done.");
	}

	/**
	 * Writes an incoming ticket to sInTicketDir; returns null when that directory is unset or the
	 * write fails.
	 */
	static String DBGHelper1( AT_TTicket pTicket)
	{
		return DBGTicketToFile( sInTicketDir, pTicket);	
	}

	private static String DBGTicketToFile( String pDir, AT_TTicket pTicket)
	{
		String lResult = null;

		if( pDir == null)
			return lResult;
		try
		{	
			// Example: directory out and task id 42 give the file out\T42.ticket, with a backslash
			// always used as the separator.
			String lFileName = pDir+"\\T"
				+pTicket.TaskID()
				+".ticket";
			FileOutputStream lStream = new FileOutputStream( lFileName);
			new BG_THumanReadableOutputStream( lStream).WriteObject( pTicket );
			lStream.flush();
			lStream.close();
			lResult = lFileName;
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}
		return lResult;
	}

	/**
	 * Devices without pools are deleted. Devices whose merge parameters are null lose all their
	 * pools and entries along with the device. Other devices get any locked pool unlocked and
	 * saved. An exception from GetMergeParameters stops the scan, but the final commit still runs.
	 */
	private void PrepareDataBase()
	{
		MRG_TDBG.TypeC( 2, this, "PrepareDataBase started.");
		int i;
		String[] lDevices = iMergeDB.GetDevices();
		for( i=0; i<lDevices.length; i++)
		{
			MRG_TDevice lDevice = iMergeDB.GetDevice( lDevices[i]);
			if( lDevice == null)
				continue;
			Hashtable lPooles = lDevice.GetPooles();
			if( lPooles.size() <=0 )
			{
				iMergeDB.DeleteDevice( lDevices[i]);
				continue;
			}
			Hashtable lMergeParameters = null;
			try
			{
				lMergeParameters = lDevice.GetMergeParameters();
			}
			catch( Exception e)
			{
				e.printStackTrace();
				break;
			}
			if( lMergeParameters == null)
			{
				try{
				Enumeration en = lPooles.keys();
				while( en.hasMoreElements())
				{
					MRG_TPool lTmp =
						iMergeDB.GetPool( (String)en.nextElement());
					Enumeration en1 = lTmp.GetEntries().elements();
					while( en1.hasMoreElements())
					{
						iMergeDB.DeleteEntry( (String)en1.nextElement());
					}
					iMergeDB.DeletePool( lTmp.GetId());
				}
				iMergeDB.DeleteDevice( lDevices[i]);
				}
				catch( Throwable t){t.printStackTrace();}
				continue;
			}
					Enumeration en = lPooles.keys();
					while( en.hasMoreElements())
					{
						MRG_TPool lPool =
							iMergeDB.GetPool( (String)en.nextElement());
						if( lPool.IsLocked())
						{
							MRG_TDBG.TypeC( 2, this, "Unlocking ", lPool.GetId());
							lPool.DoUnLockPool();
							iMergeDB.UpdatePool( lPool);
						}
					}
		}
		iMergeDB.Commit( true);
	}

/**
 * Returns null when the ticket has no job id. Otherwise it joins job id, job name, order id and
 * job folder URL, each preceded by sJIPrefix, writing "null" for a missing value or a URL that
 * cannot be read.
 */
static private String ToJobInfoString( AT_TTicket pTicket )
{
	String lResult = null;
	
	if( pTicket.JID() != null)
	{
	  BG_TURL lAsUrl = null;
	  
      StringBuffer lEncoded = new StringBuffer(150);
      lEncoded.append( sJIPrefix).append( pTicket.JID());
      
      String lTmp = pTicket.JobName();
      lEncoded.append( sJIPrefix).append( (lTmp != null)? lTmp : "null");
      lTmp = pTicket.OrderId();
      lEncoded.append( sJIPrefix).append( (lTmp != null)? lTmp : "null");     
      {
		try{
		  	lAsUrl = pTicket.JobFolderURL();
		  }catch( Throwable fUt){};
 	  } 
	  lEncoded.append( sJIPrefix).append( (lAsUrl != null)? lAsUrl.toString2() : "null");     
	  lResult = lEncoded.toString();
	}	
	return lResult;
}

/**
 * Returns null when the text does not start with sJIPrefix, as for a plain job folder, or when
 * parsing fails. Otherwise it returns id, name, order id and URL. Example:
 * "_-+J1_-+Card_-+O7_-+null" gives J1, Card, O7 and a null URL.
 */
static private Vector FromJobInfoString( String pMsg)
{
	Vector lList = null;
	try{
			if(  pMsg != null)
			{

				if( pMsg.indexOf( sJIPrefix) == 0)
				{  lList = new Vector(3);
					// find nr2
					int l3 = pMsg.indexOf(  sJIPrefix, sJIPrefix.length());
					// find nr3
					int l4 = pMsg.indexOf( sJIPrefix, l3+ (sJIPrefix.length()));
					String lTmp = pMsg.substring(  sJIPrefix.length(), l3);
					lList.addElement( lTmp);
					lTmp = pMsg.substring( l3+ (sJIPrefix.length()), l4);
					if( lTmp.equals( "null")) lTmp = null;
					lList.addElement( lTmp);
					lTmp = pMsg.substring( l4+ (sJIPrefix.length()) );
					if( (lTmp== null ) ||( lTmp.equals( "null"))) 
					{lList.addElement( null);
					lList.addElement( null);}
					else
					{ l3 = lTmp.indexOf( sJIPrefix);  // OID
					    if( l3 <0) 
					    	{lList.addElement( lTmp);lList.addElement( null);}
					    else 
					    {
					    	lList.addElement( lTmp.substring( 0, l3));
							lTmp = lTmp.substring( l3+ (sJIPrefix.length()) );
							if( null==lTmp || lTmp.equals( "null"))  lList.addElement( null);
								else  lList.addElement( BG_TURL.FromString2( lTmp));
					    }
					}
				}
			}													
			}catch( Throwable thr){}
return lList;
}

}
