/*
 * Keeps a live summary of node load, running tasks, queue lengths and per-application user counts,
 * updated from events passed to handleEvent. Each event updates a node, queue or app-user entry,
 * creating it on first mention and keeping each list sorted by name. Once a summary listener is
 * set, each event also queues a change tag for the TDispatcher thread, which turns it into the
 * matching listener callback. TSampler decides from event times when a periodic snapshot is due;
 * the dispatcher then builds a TSample from the current state and hands it to up to two sample
 * listeners. A TChecker thread resets nodes whose load reports have gone stale, so the counters
 * are shared by the calling thread, the dispatcher and the checker.
 */
package com.dorviza.server.load.utl;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public final class LD_TSummary implements LD_IEventListener
{
	private static Logger sLogger = Logger.getLogger (LD_TSummary.class);
	
	/**
	 * Change tags queued to the dispatcher, each mapped in TDispatcher.run to its callbacks: wnc
	 * to nodes, wnc2 to nodes plus running tasks, wqc to queues, wuc to users, wrtc to running
	 * tasks and wctc to concurrent tasks.
	 */
	private static final String sWNC  = "wnc";
	private static final String sWNC2 = "wnc2";
	private static final String sWQC  = "wqc";
	private static final String sWUC  = "wuc";
	private static final String sWRTC = "wrtc";
	private static final String sWCTC = "wctc";
	
	
	/**
	 * Start of the current statistics period; set at construction and by Reset, and copied into
	 * every sample as Since.
	 */
	long iSince;
	/**
	 * Time of the last queue-add or task-created event, taken from the event time when it has one,
	 * else the wall clock.
	 */
	long iTimeLastTaskSubmitted;

	/**
	 * Running tasks across all nodes; moved by task start and end events and recomputed from the
	 * node task counts on an initialized event.
	 */
	BG_TUInt32 iNumberOfRunningTasks = new BG_TUInt32 (0);

	/**
	 * Latest values from the four Flconctasks event kinds; each event replaces its value rather
	 * than adding to it.
	 */
	BG_TUInt32 iLicFlconctasks  = new BG_TUInt32 (0);
	BG_TUInt32 iTMFlconctasks   = new BG_TUInt32 (0);
	BG_TUInt32 iQFlconctasks    = new BG_TUInt32 (0);
	BG_TUInt32 iSDQFlconctasks  = new BG_TUInt32 (0);

	
	/**
	 * Kept sorted by name by the getCreate methods, so samples and listeners see entries in name
	 * order.
	 */
	ArrayList <TQueue> iQueues;
	ArrayList <TNode> iNodes;
	ArrayList <TAEUsr> iAEUsrs;
	 
	/**
	 * Dispatcher and checker exist only after setListener has been called with a non-null
	 * listener; until then handleEvent updates counters but neither notifies nor samples.
	 */
	LD_ISummaryListener iListener;
	TDispatcher iDispatcher;
	TChecker iChecker;
	TSampler iSampler;
	
//==============================================================================
	public LD_TSummary ()
	{
		iSince = System.currentTimeMillis ();
		iQueues = new ArrayList <TQueue> (15);
		iNodes = new ArrayList <TNode> (15);
		iAEUsrs = new ArrayList <TAEUsr> (10);
		// Samples are spaced 1000 ms apart on a grid anchored when the first sample listener is
		// added.
		iSampler = new TSampler (1000);
	}
	
//==============================================================================
	public void setListener (LD_ISummaryListener pListener)
	{
		// A non-null listener creates and starts a new dispatcher and checker; null stops the
		// existing ones, which exit within their poll or wait timeout. iDispatcher stays set after
		// stopping, so later events still reach Submit but are dropped there because its iContinue
		// is false.
		iListener = pListener;
		
		if (iListener != null)
		{
			iDispatcher = new TDispatcher ("TSummary-Dispatcher");
			iDispatcher.Start ();
			
			iChecker = new TChecker ("TSummary-Checker");
			iChecker.Start ();
		}
		else if (iDispatcher != null)
		{
			iDispatcher.Stop ();
			iChecker.Stop ();
		}
	}
	
//==============================================================================
	public void addSampleListener (LD_ISummarySampleListener pListener)
	{
		// TSampler holds at most two sample listeners; adding a third throws
		// ArrayIndexOutOfBoundsException.
		iSampler.addSampleListener (pListener);
	}
	
//==============================================================================
	public void removeSampleListener (LD_ISummarySampleListener pListener)
	{
		iSampler.removeSampleListener (pListener);
	}
	
//==============================================================================
	public void stopSampling ()
	{
		// Clears both listeners and the sample grid, so the next listener added re-anchors the
		// timing.
		iSampler.removeSampleListeners ();
	}

	
//==============================================================================
	public JsonNode getSample (ObjectMapper pMapper)
	{
		// Builds the snapshot on the calling thread at the current time, apart from the sampler's
		// grid.
		TSample tSample = new TSample (System.currentTimeMillis (), this);
		return tSample.asJson (pMapper);
	}
	
//==============================================================================
	public void Reset ()
	{
		// Only peaks and running totals are cleared; current queue lengths, node counts and
		// app-user counts carry on, so the new period starts from the present state.
		for (TQueue t : iQueues)
		{
			t.iMaxLength.setValue (0);
		}
		for (TNode t : iNodes)
		{
			t.iTotalTasks.setValue (0);
			t.iTotalNestSessions.setValue (0);
			t.iTotalViewSessions.setValue (0);
		}
		for (TAEUsr t : iAEUsrs)
		{
			t.iMax.setValue (0);
		}
		
		iSince = System.currentTimeMillis ();
	}
	
//##############################################################################
//##############################################################################

	//============================================================
	//  some basic classes to hold the summary info.
	//============================================================
	
//**********************************************************************
	static class TQueue
	{
		/**
		 * Matched case-insensitively by getCreateQueue.
		 */
		String iNam;
		BG_TUInt32 iLength = new BG_TUInt32 (0);
		BG_TUInt32 iMaxLength = new BG_TUInt32 (0);
		BG_TUInt32 iRunLimit = new BG_TUInt32 (0);
		/**
		 * Display form of the run limit, kept in step with iRunLimit by setRunLimit.
		 */
		String iRunLimitS;
		
		private TQueue (String pVal)
		{
			iNam = pVal;
			setRunLimit (0);
		}
		
		private void setRunLimit (long pVal)
		{
			iRunLimit.setValue (pVal);
			// A limit of zero or less means no fixed limit: setRunLimit(5) gives "5",
			// setRunLimit(0) gives "Dynamic", or an empty string when the queue is named TASKS in
			// any case.
			iRunLimitS = (pVal <= 0) ? ("TASKS".equalsIgnoreCase (iNam) ? "" : "Dynamic") : Long.toString (pVal);
		}
	}
	
//**********************************************************************
	static class TQueueSample
	{
		String iNam;
		long iLength;
		long iMaxLength;
		long iRunLimit;
		
		private TQueueSample (TQueue pQue)
		{
			// Copies the counters when a sample is built, so later events do not change the
			// sample.
			iNam = pQue.iNam;
			iLength = pQue.iLength.longValue ();
			iMaxLength = pQue.iMaxLength.longValue ();
			iRunLimit = pQue.iRunLimit.longValue ();
		}
		
		void fillNode (ObjectNode pNode)
		{
			pNode.put ("Name", iNam);
			pNode.put ("Length", iLength);
			pNode.put ("MaxLength", iMaxLength);
			pNode.put ("RunLimit", iRunLimit);
		}
	}

//**********************************************************************
	static class TNode
	{
		String iNam;
		BG_TUInt32 iDQTasksMax = new BG_TUInt32 (0);
		/**
		 * Base load and the DQ task maximum come from load-ex events; base load is not copied into
		 * samples.
		 */
		Double iBaseLoad = new Double (0);
		
		/**
		 * Time of the last load report; TChecker treats the node as stale once this is more than
		 * 7000 ms old. It starts at 0, so a node seen only through other events is reset at the
		 * first check.
		 */
		Long iTime = new Long (0);
		/**
		 * CPU and Load stay -1 until a load event arrives; the checker sets 100 for stale nodes.
		 */
		Double iCPU = new Double (-1);
		Double iLoad = new Double (-1);
		/**
		 * Current counts move up and down with start and end events, while the Total counters only
		 * grow until Reset.
		 */
		BG_TUInt32 iTasks = new BG_TUInt32 (0);
		BG_TUInt32 iTotalTasks = new BG_TUInt32 (0);
		BG_TUInt32 iNestSessions = new BG_TUInt32 (0);
		BG_TUInt32 iTotalNestSessions = new BG_TUInt32 (0);
		BG_TUInt32 iViewSessions = new BG_TUInt32 (0);
		BG_TUInt32 iTotalViewSessions = new BG_TUInt32 (0);

		private TNode (String pVal)
		{
			iNam = pVal;
		}
	}

//**********************************************************************
	static class TNodeSample
	{
		String iNam;
		long iTime;
		int iDQTasksMax;
		Double iCPU;
		Double iLoad;
		long iTasks;
		long iTotalTasks;
		long iNestSessions;
		long iTotalNestSessions;
		long iViewSessions;
		long iTotalViewSessions;

		private TNodeSample (TNode pNode)
		{
			iNam = pNode.iNam;
			// CPU and Load are Double references taken as they are; time and counters are read out
			// as primitives at this moment.
			iTime = pNode.iTime;
			iCPU = pNode.iCPU;
			iLoad = pNode.iLoad;
			iTasks = pNode.iTasks.longValue ();
			iDQTasksMax = pNode.iDQTasksMax.intValue ();;
			iTotalTasks = pNode.iTotalTasks.longValue ();
			iNestSessions = pNode.iNestSessions.longValue ();
			iTotalNestSessions = pNode.iTotalNestSessions.longValue ();
			iViewSessions = pNode.iViewSessions.longValue ();
			iTotalViewSessions = pNode.iTotalViewSessions.longValue ();
		}

		void fillNode (ObjectNode pNode)
		{
			pNode.put ("Name", iNam);
			pNode.put ("Time", iTime);
			pNode.put ("DQTasksMax", iDQTasksMax);
			pNode.put ("CPU", iCPU);
			pNode.put ("Load", iLoad);
			pNode.put ("Tasks", iTasks);
			pNode.put ("TotalTasks", iTotalTasks);
			pNode.put ("NestSessions", iNestSessions);
			pNode.put ("TotalNestSessions", iTotalNestSessions);
			pNode.put ("ViewSessions", iViewSessions);
			pNode.put ("TotalViewSessions", iTotalViewSessions);
		}
	}

//**********************************************************************
	static class TAEUsr
	{
		String iApp;
		/**
		 * Name with commas and newlines turned into underscores, used in samples in place of the
		 * raw name; lookups and sorting still use iApp.
		 */
		String iAppCleaned;
		BG_TUInt32 iNbr = new BG_TUInt32 (0);
		/**
		 * Highest count seen since the last Reset, raised in handleEvent when a per-app update
		 * exceeds it.
		 */
		BG_TUInt32 iMax = new BG_TUInt32 (0);
		
		private TAEUsr (String pVal)
		{
			iApp = pVal;
			iAppCleaned = iApp.replace (',', '_');
			iAppCleaned = iAppCleaned.replace ('\n', '_');
		}
	}
	
//**********************************************************************
	static class TAEUsrSample
	{
		String iApp;
		long iNbr;
		long iMax;
		
		private TAEUsrSample (TAEUsr pVal)
		{
			iApp = pVal.iAppCleaned;
			iNbr = pVal.iNbr.longValue ();
			iMax = pVal.iMax.longValue ();
		}
	}

	
//==============================================================================
	@Override
	public void handleEvent (LD_TEvent pEvent)
	{
		// Tag for the dispatcher, set by whichever branch handles the event; the checks run in
		// this order and only the first matching kind is handled.
		String ds = null;

		if (pEvent.isLoad ())
		{
			TNode tmp = getCreateNode (pEvent.getHost ());
			ds = sWNC;
			// The event time, or now, stamps the node; only load events update it, and that is
			// what keeps TChecker from resetting the node.
			tmp.iTime = (pEvent.iTime != null) ? pEvent.iTime.longValue () : System.currentTimeMillis ();
			tmp.iCPU = pEvent.iCPU;
			tmp.iLoad = pEvent.iLoad;
		}
		else if (pEvent.isLoadEx ())
		{
			TNode tmp = getCreateNode (pEvent.getHost ());
			ds = sWNC;
			// Load-ex events reuse the CPU field for base load and the Load field for the DQ task
			// maximum.
			tmp.iBaseLoad = pEvent.iCPU;
			tmp.iDQTasksMax.setValue (pEvent.iLoad.longValue ());
		}
		else if (pEvent.isTaskStarted ())
		{
			TNode tmp = getCreateNode (pEvent.getHost ());
			ds = sWNC2;
			tmp.iTasks.increment (1);
			tmp.iTotalTasks.increment (1);
			iNumberOfRunningTasks.increment (1);
		}
		else if (pEvent.isTaskEnded ())
		{
			TNode tmp = getCreateNode (pEvent.getHost ());
			ds = sWNC2;
			// A task end lowers the live counts but not iTotalTasks, which counts starts only.
			tmp.iTasks.increment (-1);
			iNumberOfRunningTasks.increment (-1);
		}
		else if (pEvent.isQueueEntryAdded () || pEvent.isTaskCreated ())
		{
			TQueue tmp = getCreateQueue (pEvent.getQueue ());
			ds = sWQC;
			tmp.iLength.increment (1);
			// Tracks the peak: lengths 2 then 3 and a removal back to 2 leave the max at 3 until
			// Reset or an entries-per-queue event.
			if (tmp.iLength.longValue () > tmp.iMaxLength.longValue ())
			{
				tmp.iMaxLength.setValue (tmp.iLength.longValue ());
			}
			
			iTimeLastTaskSubmitted = (pEvent.iTime != null) ? pEvent.iTime.longValue () : System.currentTimeMillis ();
		}
		else if (pEvent.isQueueEntryRemoved () || pEvent.isTaskRemoved ())
		{
			TQueue tmp = getCreateQueue (pEvent.getQueue ());
			ds = sWQC;
			tmp.iLength.increment (-1);
		}
		else if (pEvent.isNesterStarted ())
		{
			TNode tmp = getCreateNode (pEvent.getHost ());
			ds = sWNC;
			tmp.iNestSessions.increment (1);
		}
		else if (pEvent.isNesterEnded ())
		{
			TNode tmp = getCreateNode (pEvent.getHost ());
			ds = sWNC;
			tmp.iNestSessions.increment (-1);
			tmp.iTotalNestSessions.increment (1);
		}
		else if (pEvent.isViewerStarted ())
		{
			TNode tmp = getCreateNode (pEvent.getHost ());
			ds = sWNC;
			tmp.iViewSessions.increment (1);
		}
		else if (pEvent.isViewerEnded ())
		{
			TNode tmp = getCreateNode (pEvent.getHost ());
			ds = sWNC;
			tmp.iViewSessions.increment (-1);
			tmp.iTotalViewSessions.increment (1);
		}
		else if (pEvent.isTasksPerNode ())
		{
			// Per-node snapshots carry the count in the CPU field and overwrite the value built
			// from start and end events.
			TNode tmp = getCreateNode (pEvent.getHost ());
			ds = sWNC;
			tmp.iTasks.setValue (pEvent.iCPU.longValue ());
		}
		else if (pEvent.isNestersPerNode ())
		{
			TNode tmp = getCreateNode (pEvent.getHost ());
			ds = sWNC;
			tmp.iNestSessions.setValue (pEvent.iCPU.longValue ());
		}
		else if (pEvent.isEntriesPerQueue ())
		{
			TQueue tmp = getCreateQueue (pEvent.getQueue ());
			ds = sWQC;
			tmp.iLength.setValue (pEvent.iCPU.longValue ());
			// An absolute length also replaces the peak, so the max restarts from the reported
			// value.
			tmp.iMaxLength.setValue (tmp.iLength.longValue ());
		}
		else if (pEvent.isQueueRunLimitChanged ())
		{
			TQueue tmp = getCreateQueue (pEvent.getQueue ());
			ds = sWQC;
			tmp.setRunLimit (pEvent.iCPU.longValue ());
		}
		else if (pEvent.isQueueDynamicLoad ())
		{
			TQueue tmp = getCreateQueue (pEvent.getQueue ());
			ds = sWQC;
			// Dynamic load clears any fixed limit, giving the Dynamic or empty display form.
			tmp.setRunLimit (0);
		}
		else if (pEvent.isClearAEUsers ())
		{
			ds = sWUC;
			// Only current counts are cleared; each app's peak is kept.
			for (TAEUsr tmp : iAEUsrs)
			{
				tmp.iNbr.setValue (0);
			}
		}
		else if (pEvent.isAEUsersPerApp ())
		{
			ds = sWUC;
			//-- first set all to zero
			for (TAEUsr tmp : iAEUsrs)
			{
				// Apps missing from the new table end at zero instead of keeping an old count; new
				// names get entries through getCreateAEUsr.
				tmp.iNbr.setValue (0);
			}
			//-- now, set the updated info.
			Hashtable <String, Number> tApps = (Hashtable <String, Number>) pEvent.getObj1 ();
			String tKey;
			Number tVal;
			TAEUsr tUsr;
			Enumeration tEnum = tApps.keys ();
			while ((tEnum != null) && tEnum.hasMoreElements ())
			{
				tKey = (String) tEnum.nextElement ();
				tVal = tApps.get (tKey);
				tUsr = getCreateAEUsr (tKey);
				tUsr.iNbr.setValue (tVal.longValue ());
				if (tUsr.iNbr.longValue () > tUsr.iMax.longValue ())
				{
					tUsr.iMax.setValue (tUsr.iNbr.longValue ());
				}
			}
		}
		else if (pEvent.isLicFlconctasks ())
		{
			iLicFlconctasks.setValue (pEvent.iCPU.longValue ());
			ds = sWCTC;
		}
		else if (pEvent.isTMFlconctasks ())
		{
			iTMFlconctasks.setValue (pEvent.iCPU.longValue ());
			ds = sWCTC;
		}
		else if (pEvent.isQFlconctasks ())
		{
			iQFlconctasks.setValue (pEvent.iCPU.longValue ());
			ds = sWCTC;
		}
		else if (pEvent.isSDQFlconctasks ())
		{
			iSDQFlconctasks.setValue (pEvent.iCPU.longValue ());
			ds = sWCTC;
		}
		else if (pEvent.isInitialized ())
		{
			//-- this is the sum of what we get from the nodes.
			iNumberOfRunningTasks.setValue (0);
			ds = sWNC2;
			// Rebuilds the global count as the sum of node task counts, replacing what start and
			// end events had built up; nodes with 3 and 4 tasks give 7.
			for (TNode t : iNodes)
			{
				iNumberOfRunningTasks.increment (t.iTasks.intValue ());
			}
		}

		if (iDispatcher != null)
		{
			// The sampler returns a due sample time or 0; the sample time is queued before this
			// event's change tag. Submit can block this caller for up to 10 seconds while the
			// queue of 50 is full.
			long tNewSample = iSampler.isSampleRequired ((pEvent.iTime != null) ? pEvent.iTime.longValue () : System.currentTimeMillis ());
			if (tNewSample > 0)
			{
				iDispatcher.Submit (tNewSample);
			}
			iDispatcher.Submit (ds);
		}
	}
	
//==============================================================================
	private TQueue getCreateQueue (String pQueue)
	{
		// Linear search by case-insensitive name; a new queue is appended and the whole list
		// re-sorted.
		TQueue result = null;
		
		for (TQueue t : iQueues)
		{
			if (t.iNam.equalsIgnoreCase (pQueue))
			{
				result = t;
				break;
			}
		}
		
		if (result == null)
		{
			result = new TQueue (pQueue);
			iQueues.add (result);
			
			// Sorting uses case-sensitive compareTo while lookup ignores case, so the order
			// follows exact names, with all uppercase names before lowercase ones.
			Collections.sort (iQueues, new TQComparator ());
		}
		
		return result;
	}
	
//==============================================================================
	private  TNode getCreateNode (String pNode)
	{
		// Same find-or-create pattern as getCreateQueue, keyed by host name.
		TNode result = null;
		
		for (TNode t : iNodes)
		{
			if (t.iNam.equalsIgnoreCase (pNode))
			{
				result = t;
				break;
			}
		}
		
		if (result == null)
		{
			result = new TNode (pNode);
			iNodes.add (result);
			
			Collections.sort (iNodes, new TNComparator ());
		}
		
		return result;
	}
	
//==============================================================================
	private TAEUsr getCreateAEUsr (String pApp)
	{
		// Same pattern for app users; the raw app name, not the cleaned one, is both the key and
		// the sort key.
		TAEUsr result = null;
		
		for (TAEUsr t : iAEUsrs)
		{
			if (t.iApp.equalsIgnoreCase (pApp))
			{
				result = t;
				break;
			}
		}
		
		if (result == null)
		{
			result = new TAEUsr (pApp);
			iAEUsrs.add (result);
			
			Collections.sort (iAEUsrs, new TUComparator ());
		}
		
		return result;
	}
	
//==============================================================================
	private static class TNComparator implements Comparator<TNode>
	{
		/**
		 * Comparator equality is identity; ordering is by node name.
		 */
		@Override
		public boolean equals (Object tMe) { return this == tMe; }
		
		
		@Override
		public int compare (TNode pO1, TNode pO2)
		{
			return pO1.iNam.compareTo (pO2.iNam);
		}
	
	}

//==============================================================================
	private static class TQComparator implements Comparator<TQueue>
	{
		@Override
		public boolean equals (Object tMe) { return this == tMe; }
		
		
		@Override
		public int compare (TQueue pO1, TQueue pO2)
		{
			return pO1.iNam.compareTo (pO2.iNam);
		}
	
	}

//==============================================================================
	private static class TUComparator implements Comparator<TAEUsr>
	{
		@Override
		public boolean equals (Object tMe) { return this == tMe; }
		
		
		@Override
		public int compare (TAEUsr pO1, TAEUsr pO2)
		{
			return pO1.iApp.compareTo (pO2.iApp);
		}
	
	}

//##############################################################################
//##############################################################################
//==============================================================================
//  Summary IListener Dispatcher
//==============================================================================
	private class TDispatcher implements Runnable
	{
		private String iName;
		/**
		 * Holds String change tags and Number sample times from handleEvent, consumed in order by
		 * one daemon thread.
		 */
		private ArrayBlockingQueue <Object> iQueue;
		private Thread iThread;
		/**
		 * Cleared by Stop; Submit then drops items and run exits after its current poll.
		 */
		private boolean iContinue = true;
		
		private TDispatcher (String pName)
		{
			iName = pName;

			iQueue = new ArrayBlockingQueue <Object> (50);
		}
		
		void Submit (Object pEvent)
		{
			// The offer runs inside this lock, so concurrent submitters wait on each other as well
			// as on a full queue; an offer that times out after 10 seconds is only logged, and the
			// item is lost.
			synchronized (iQueue)
			{
				if (iContinue)
				{
					try
					{
						if (!iQueue.offer (pEvent, 10L, TimeUnit.SECONDS))
						{
							sLogger.error ("Problem adding into queue.");
						}
					}
					catch (Throwable t) {}
				}
			}
		}
				
		void Start ()
		{
			// Starts at most one thread per dispatcher; once stopped, a dispatcher cannot start
			// again.
			if (iContinue && (iThread == null))
			{
				iThread = new Thread (this, iName);
				iThread.setDaemon (true);
				iThread.start ();
			}
		}
		
		void Stop ()
		{
			iContinue = false;
		}
		
		@Override
		public void run ()
		{
			Object tEvent;
			
			while (iContinue)
			{
				try
				{
					tEvent = null;
					// The 3 second timeout lets the loop notice Stop even when no items arrive.
					tEvent = iQueue.poll (3, TimeUnit.SECONDS);
					if (tEvent != null)
					{
						if (sWNC.equals (tEvent))
						{
							iListener.whenNodesChanged (LD_TSummary.this);
						}
						else if (sWNC2.equals (tEvent))
						{
							iListener.whenNodesChanged (LD_TSummary.this);
							iListener.whenRunningTasksChanged (LD_TSummary.this);
						}
						else if (sWQC.equals (tEvent))
						{
							iListener.whenQueuesChanged (LD_TSummary.this);
						}
						else if (sWUC.equals (tEvent))
						{
							iListener.whenUsersChanged (LD_TSummary.this);
						}
						else if (sWRTC.equals (tEvent))
						{
							iListener.whenRunningTasksChanged (LD_TSummary.this);
						}
						else if (sWCTC.equals (tEvent))
						{
							iListener.whenConcurrentTasksChanged (LD_TSummary.this);
						}
						else
						{
							// Anything that is not a tag is a sample time from TSampler; the
							// snapshot is built now from current state but stamped with that
							// scheduled time.
							long tNewSample = ((Number) tEvent).longValue ();
							iSampler.whenSampleGenerated (new TSample (tNewSample, LD_TSummary.this));
						}
					}
				}
				catch (Throwable t)
				{
					// Errors, including those from listener callbacks, are logged per item so the
					// thread keeps running.
					sLogger.error ("Problem processing summary-changed event.", t);
				}
			}
			
			iThread = null;
			sLogger.info ("TDispatcher stopped.");
		}
	}

//==============================================================================
//  a sample.
//==============================================================================
	static class TSample
	{
		/**
		 * Point-in-time copy of the summary: scalar counters become longs and each list entry
		 * becomes a sample object.
		 */
		long iSampledAt;
		long iSince;
		long iTimeLastTaskSubmitted;
		long iNumberOfRunningTasks;
		long iLicFlconctasks;
		long iTMFlconctasks;
		long iQFlconctasks;
		long iSDQFlconctasks;
		
		ArrayList <TQueueSample> iQueues;
		ArrayList <TNodeSample> iNodes;
		ArrayList <TAEUsrSample> iAEUsrs;
		
		private TSample (long pSampledAt, LD_TSummary pSummary)
		{
			iSampledAt = pSampledAt;
			iSince = pSummary.iSince;
			iTimeLastTaskSubmitted = pSummary.iTimeLastTaskSubmitted;
			iNumberOfRunningTasks = pSummary.iNumberOfRunningTasks.longValue ();
			iLicFlconctasks = pSummary.iLicFlconctasks.longValue ();
			iTMFlconctasks = pSummary.iTMFlconctasks.longValue ();
			iQFlconctasks = pSummary.iQFlconctasks.longValue ();
			iSDQFlconctasks = pSummary.iSDQFlconctasks.longValue ();
			
			iQueues = new ArrayList <TQueueSample> (pSummary.iQueues.size () + 1);
			iNodes = new ArrayList <TNodeSample> (pSummary.iNodes.size () + 1);
			iAEUsrs = new ArrayList <TAEUsrSample> (pSummary.iAEUsrs.size () + 1);
			
			for (TNode t : pSummary.iNodes)
			{
				iNodes.add (new TNodeSample (t));
			}

			for (TQueue t : pSummary.iQueues)
			{
				iQueues.add (new TQueueSample (t));
			}

			for (TAEUsr t : pSummary.iAEUsrs)
			{
				iAEUsrs.add (new TAEUsrSample (t));
			}
		}
		
		
		private JsonNode asJson (ObjectMapper pMapper)
		{
			ObjectNode retval = pMapper.createObjectNode ();
			retval.put ("TimeStamp",  iSampledAt);
			retval.put ("Since", iSince);
			retval.put ("TimeLastTaskSubmitted", iTimeLastTaskSubmitted);
			retval.put ("NumberOfRunningTasks",  iNumberOfRunningTasks);
			retval.put ("ConcurrentTasks-License", iLicFlconctasks);
			retval.put ("ConcurrentTasks-OverallLimit", iTMFlconctasks);
			retval.put ("ConcurrentTasks-QueueLimit", iQFlconctasks);
			retval.put ("ConcurrentTasks-AssDQueLimit", iSDQFlconctasks);
			
			// Queues and nodes are written in the summary's name order; the app-user samples are
			// held here but not written to the JSON.
			ArrayNode que = retval.putArray ("Queues");
			for (TQueueSample t : iQueues)
			{
				t.fillNode (que.addObject ());
			}
			
			ArrayNode nod = retval.putArray ("Nodes");
			for (TNodeSample t : iNodes)
			{
				t.fillNode (nod.addObject ());
			}
			
			return retval;
		}
	}
	
//==============================================================================
//  help class to sample from
//==============================================================================
	private class TSampler
	{
		/**
		 * Two fixed slots; slot 0 is filled first and is non-null whenever any listener is
		 * present.
		 */
		LD_ISummarySampleListener [] iSampleListeners;
		/**
		 * Anchor time of the sample grid, set when a listener is added while iNxt is 0, meaning no
		 * sampling is under way.
		 */
		long iTim1;
		long iInterval;
		/**
		 * Next due sample time; 0 means not yet started, so the first check begins the grid at
		 * iTim1.
		 */
		long iNxt = 0;
		
		TSampler (long pInterval)
		{
			iInterval = pInterval;
			iSampleListeners = new LD_ISummarySampleListener [2];
		}
		
		void addSampleListener (LD_ISummarySampleListener pListener)
		{
			if (iSampleListeners [0] == null)
			{
				iSampleListeners [0] = pListener;
			}
			else if (iSampleListeners [1] == null)
			{
				iSampleListeners [1] = pListener;
			}
			else
			{
				throw new ArrayIndexOutOfBoundsException ("max 2 listeners supported");
			}
			
			if (iNxt == 0)
			{
				iTim1 = System.currentTimeMillis ();
			}
		}
		
		void removeSampleListener (LD_ISummarySampleListener pListener)
		{
			if (iSampleListeners [0] == pListener)
			{
				// Removing slot 0 shifts slot 1 down; slot 1 is then cleared whatever was passed,
				// so any remaining listener sits in slot 0.
				iSampleListeners [0] = iSampleListeners [1];
			}
			
			iSampleListeners [1] = null;
			
			if (iSampleListeners [0] == null)
			{
				// With no listener left the grid resets, so a later listener re-anchors it.
				iNxt = 0;
			}
		}
		
		void removeSampleListeners ()
		{
			for (int i = 0; i < iSampleListeners.length; i++)
			{
				iSampleListeners [i] = null;
			}
			
			iNxt = 0;
		}
		
		long isSampleRequired (long pTime)
		{
			//-- we have no listener .. just return right away.
			if (iSampleListeners [0] == null)
			{
				return 0;
			}
			
			//-- checking if the time is in our filter.
			if (pTime < iNxt)
			{
				return 0;
			}
			else
			{
				long retval;
				
				// With iInterval 1000 and iTim1 = T: an event at T+2500 starts at T, returns T and
				// steps iNxt to T+3000; one at T+2800 returns 0; one at T+3100 returns T+3000 and
				// steps to T+4000. Each call returns at most one time, however many intervals were
				// skipped.
				if (iNxt <= 0)
				{
					iNxt = iTim1;
				}
				
				retval = iNxt;
				
				while (iNxt < pTime)
				{
					iNxt = iNxt + iInterval;
				}

				return retval;
			}
		}
		
		void whenSampleGenerated (TSample pNewSample)
		{
			// Each slot is read once into a local, so the null check and the call see the same
			// listener even if it is removed meanwhile.
			LD_ISummarySampleListener tListen0 = iSampleListeners [0];
			LD_ISummarySampleListener tListen1 = iSampleListeners [1];
			
			if (tListen0 != null)
			{
				tListen0.whenNewSample (pNewSample);
			}
			
			if (tListen1 != null)
			{
				tListen1.whenNewSample (pNewSample);
			}
		}
	}
	
//==============================================================================
//  checker that makes sure we have clean values when no-longer updating.
//==============================================================================
	private class TChecker implements Runnable
	{
		private String iName;
		private Thread iThread;
		private boolean iContinue = true;
		/**
		 * Value given to CPU and Load of stale nodes.
		 */
		private Double iNoLoad = new Double (100);
		/**
		 * Monitor for the timed wait; Stop notifies it so the thread need not wait out the full 8
		 * seconds.
		 */
		private Byte iSync = new Byte ((byte) 1);
		
		private TChecker (String pName)
		{
			iName = pName;
		}
		
		void Stop ()
		{
			iContinue = false;
			synchronized (iSync) {iSync.notifyAll ();}
		}
				
		void Start ()
		{
			if (iContinue && (iThread == null))
			{
				iThread = new Thread (this, iName);
				iThread.setDaemon (true);
				iThread.start ();
			}
		}
		
		@Override
		public void run ()
		{
			while (iContinue)
			{
				try
				{
					// Wakes every 8 seconds, or early on Stop, and re-checks iContinue before
					// touching nodes.
					synchronized (iSync) {iSync.wait (8000);}
					
					if (iContinue)
					{
						long tNow = System.currentTimeMillis ();
						
						for (TNode t : iNodes)
						{
							// A node is stale when its last load report is over 7000 ms old, for
							// example reported at T and checked at T+8000; its load then shows 100
							// and its live counts drop to 0 while totals are kept. No listener is
							// notified of this reset.
							if ((tNow - t.iTime) > 7000)
							{
								t.iCPU = iNoLoad;
								t.iLoad = iNoLoad;
								t.iTasks.setValue (0L);
								t.iNestSessions.setValue (0L);
								t.iViewSessions.setValue (0L);
							}
						}
					}
				}
				catch (Throwable t)
				{
					sLogger.error ("Problem.", t);
				}
			}
			
			iThread = null;
			sLogger.info ("TChecker stopped.");
		}
	}
}
