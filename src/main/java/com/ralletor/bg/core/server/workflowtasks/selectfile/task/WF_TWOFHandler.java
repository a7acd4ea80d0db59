package com.ralletor.bg.core.server.workflowtasks.selectfile.task;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_ITaskFactory;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.workflowtasks.jrl.task.WF_TJRL;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * A thread that periodically re-executes all WOF and JRL tasks that are still executing.
 * It executes on the server side.
 */
public class WF_TWOFHandler implements Runnable
{
	private static Logger sLogger = Logger.getLogger(WF_TWOFHandler.class);

	private static long sPollTime = 20 * 1000;
	static
	{
		//Poll every 25 seconds by default (at least every 10 seconds) for new, reexecuted WOF tasks
		sPollTime = Long.getLong("wof.poll", 25 * 1000).longValue();
		// Values below 10 seconds are raised to 10 seconds. For example, -Dwof.poll=3000 still
		// polls every 10000 ms.
		if(sPollTime < 10 * 1000)
			sPollTime = 10 * 1000;
	}


	/**
	 * This object is only used as a monitor. run() waits on it between polls, and StopSleep()
	 * notifies it so that Stop() can end the pause early.
	 */
	private Byte iSyncObj = new Byte((byte)10);
	private Thread iThread;
	private boolean iContinue;

	private TW_ITaskFactory iTaskFactory;

	public void setTaskFactory(TW_ITaskFactory pTaskFactory)
	{
		iTaskFactory = pTaskFactory;
	}

	//The host that owns the TM
	private String iHost;

	public void setHost(String pHost)
	{
		iHost = pHost;
	}

	//The proxy
	private TM_TProxy iTMProxy;

	/**
	 * Get a proxy for TM
	 * @return the proxy, or null when it could not be created
	 */
	private TM_TProxy GetTMProxy()
	{
		try
		{
			// A failed creation is only logged. iTMProxy stays null, the next call tries again,
			// and callers must handle a null return.
			if(iTMProxy == null)
			{
				synchronized(this)
				{
					if(iTMProxy == null)
					{
						iTMProxy = new TM_TProxy(iHost);
					}
				}
			}

		}
		catch(Throwable t)
		{
			sLogger.error("Problem connecting to TaskManager", t);
		}

		return iTMProxy;
	}
	/**
	 * Start checking
	 */
	public void Start()
	{
		iContinue = true;
		// A new thread is created only when none exists. Calling Start again on a running handler
		// just re-enables the loop. The thread is a daemon, so it does not keep the JVM alive.
		if(iThread == null)
		{
			iThread = new Thread(this, "WOFHandler");
			iThread.setDaemon(true);
			iThread.start();
		}
	}

	/**
	 * Stop checking..
	 */
	public void Stop()
	{
		// Cancelling the connection and waking the waiting thread lets run() see the cleared flag
		// and exit. run() then clears iThread, so Start can create a new thread.
		iContinue = false;
		if(iTMProxy != null) iTMProxy.CancelConnection();
		StopSleep();
	}

	/**
	 * Cancel a WOF or JRL task that is monitored by this handler.
	 * @param pTaskID
	 * @return false when the task was canceled in TM, true otherwise
	 */
	public boolean Cancel(String pTaskID)
	{
		boolean res = true;
		String lTaskName = null;
		// The array is read into a local once because DoIt may replace it while this method runs.
		// A task is known when it was fetched in the last poll or added since.
		String[] lWOFPrevOnes = iWOFPrevOnes;
		if(lWOFPrevOnes != null)
		{
			for(int i = 0; lTaskName == null && i < lWOFPrevOnes.length; i++)
			{
				if(pTaskID.equals(lWOFPrevOnes[i]))
					lTaskName = "WaitOnFiles";
			}
		}
		if(lTaskName == null)
		{
			if(iWOFRecentOnes.contains(pTaskID))
				lTaskName = "WaitOnFiles";
		}
		String[] lJRLPrevOnes = iJRLPrevOnes;
		if(lJRLPrevOnes != null)
		{
			for(int i = 0; lTaskName == null && i < lJRLPrevOnes.length; i++)
			{
				if(pTaskID.equals(lJRLPrevOnes[i]))
					lTaskName = "jrl";
			}
		}
		if(lTaskName == null)
		{
			if(iJRLRecentOnes.contains(pTaskID))
				lTaskName = "jrl";
		}
		// Only tasks known to this handler are finished in TM. Any other ID returns true without
		// contacting TM.
		if("WaitOnFiles".equals(lTaskName) || "jrl".equals(lTaskName))
		{
			TM_TProxy lTMProxy = GetTMProxy();
			//Cancel this task
			if(lTMProxy != null)
			{
				try
				{
					lTMProxy.FinishTask(pTaskID, 5);
					res = false;
				}
				catch(Throwable t)
				{
					sLogger.error("Problem while canceling task " + lTaskName, t);
				}
			}
		}
		return res;

	}

	//Vectors with WOF tasks currently active or recently activated..
	private ArrayList<String> iWOFRecentOnes = new ArrayList<String>(100);
	private String[] iWOFPrevOnes;

	/**
	 * Add a WAITONFILE/JRL task to the list of the recently activated ones.
	 * @param pAnalyzerDC
	 */
	public void AddWOF(AT_TTicket pAnalyzerDC)
	{
		//Lock, store and unlock. No processing is done while holding a lock
		if("WaitOnFiles".equals(pAnalyzerDC.TaskName()))
		{
			synchronized(iWOFRecentOnes)
			{
				// Any task name other than WaitOnFiles is recorded as a JRL task.
				iWOFRecentOnes.add(pAnalyzerDC.TaskID());
			}
		}
		else
		{
			synchronized(iJRLRecentOnes)
			{
				iJRLRecentOnes.add(pAnalyzerDC.TaskID());
			}
		}
	}

	private void StopSleep()
	{
		synchronized(iSyncObj)
		{
			iSyncObj.notifyAll();
		}
	}

	@Override
	public void run()
	{
		long lPollTime = sPollTime;
		//Sleep at startup for a while to give chance to things
		try
		{
			// The first poll starts only after 40 seconds.
			Thread.sleep(40 * 1000);
		}
		catch(Throwable t)
		{
		}

		while(iContinue)
		{
			// Errors are logged and the loop continues, so one failing poll does not stop the
			// monitoring.
			try
			{
				DoIt("WaitOnFiles");
				DoIt("jrl");

				if(iContinue)
				{
					synchronized(iSyncObj)
					{
						// wait is used instead of sleep so that StopSleep can end the pause before
						// lPollTime has elapsed.
						iSyncObj.wait(lPollTime);
					}
				}
			}
			catch(Throwable t)
			{
				sLogger.error("Problem monitoring WaitForFiles tasks.", t);
			}
		}
		iThread = null;
	}

	private String[] iJRLPrevOnes;

	//Vectors with JRL tasks currently active or recently activated..
	private ArrayList<String> iJRLRecentOnes = new ArrayList<String>(100);

	private void DoIt(String pName)
	{
		TM_TProxy lTMProxy = GetTMProxy();
		if(lTMProxy == null)
			return;


		try
		{
			String[] lTaskIds;
			//Lock the recent list while the executing tasks are fetched
			if("WaitOnFiles".equals(pName))
			{
				// The recent list is cleared and replaced by the fetched IDs under one lock, so
				// AddWOF cannot add an ID between these two steps.
				synchronized(iWOFRecentOnes)
				{
					iWOFRecentOnes.clear();
					lTaskIds = FetchWFTasks(lTMProxy, pName);
					iWOFPrevOnes = lTaskIds;
				}
			}
			else
			{
				synchronized(iJRLRecentOnes)
				{
					iJRLRecentOnes.clear();
					lTaskIds = FetchWFTasks(lTMProxy, pName);
					iJRLPrevOnes = lTaskIds;
				}
			}
			// A null result means the fetch failed, and no task is re-executed in this round.
			if(lTaskIds != null)
			{
				if(lTaskIds.length > 0)
					sLogger.info("Reexecuting " + lTaskIds.length + " tasks " + pName);

				for(int i = 0; i < lTaskIds.length; i++)
				{
					//First fetch the task. It must exist!
					AT_TTicket lAnalyzerDC = lTMProxy.GetTaskTicket(lTaskIds[i]);

					if(lAnalyzerDC != null)
					{
						String lCanceled = null;
						boolean lIsJRL = false;
						try
						{
							int lResult = 0;

							TW_TTask lWOF;
							boolean lCanFinishTask = false;

							// WaitOnFiles tasks are re-run with pFirstTime false. JRL tasks are
							// checked against their time limit first and are told whether it has
							// expired.
							if("WaitOnFiles".equals(pName))
							{
								lWOF = (WF_TWaitOnFiles)TW_TTask.CreateShadowTask(lAnalyzerDC, iTaskFactory);
								lResult = ((WF_TWaitOnFiles)lWOF).DoExecute(lAnalyzerDC, false);
							}
							else
							{
								lIsJRL = true;
								lCanceled = ContinueWaiting(lAnalyzerDC);
								lWOF = (WF_TJRL)TW_TTask.CreateShadowTask(lAnalyzerDC, iTaskFactory);
								lResult = ((WF_TJRL)lWOF).DoExecute(lAnalyzerDC, false, lCanceled != null);
							}

							// A result of 0 means the task is done. Any other result means it is
							// still waiting, unless its time limit has passed.
							if(0 == lResult)
							{
								//Successfully completed
								lCanFinishTask = true;
							}
							else
							{
								//Only the jrl task verifies the cont.time itself
								//Because we detect that as "problem" we force the check that way
								if(!lIsJRL)
									lCanceled = ContinueWaiting(lAnalyzerDC);

								if(lCanceled != null)
								{
									// When the time limit has passed, the result becomes 2 if
									// errwhennoout is set and 0 otherwise. The reason is added as
									// an ERROR or INFO message.
									Boolean lErrorIfNoSel = (Boolean)lAnalyzerDC.Parameters().get("errwhennoout");
									if(Boolean.TRUE.equals(lErrorIfNoSel))
										lResult = 2;
									else
										lResult = 0;

									//Send a message that we are finishing it..
									lCanFinishTask = true;
									Hashtable lMessage = new Hashtable(4);
									lMessage.put("Severity", lResult == 0 ? "INFO" : "ERROR");
									lMessage.put("Message", lCanceled);
									lTMProxy.AddMessage(lTaskIds[i], lMessage);
								}
							}
							// Tasks that are still waiting stay open and are picked up again on
							// the next poll.
							if(lCanFinishTask)
							{
								//The task has completed, even if it is possible that no output is present!
								lWOF.CloseShadow(lResult);

								//Finish it in TM
								lTMProxy.FinishTask(lTaskIds[i], lAnalyzerDC);
							}
						}
						catch(Throwable t)
						{
							// A failure on one task is logged, and the remaining IDs are still
							// processed.
							sLogger.error("Problem re-executing WaitOnFiles task " + lTaskIds[i], t);
						}
					}
				}
			}

		}
		catch(Throwable t)
		{
			sLogger.error("Problem re-polloing WaitOnFiles tasks", t);
		}
	}

	/**
	 * Returns "wait.timeexceeded" when cont.time is set and the deadline is at most 5 seconds
	 * away, otherwise null. A Date value is an absolute deadline, and an Integer is an offset in
	 * ms from the ticket creation time. For example, creation at t with a value of 60000 gives the
	 * deadline t+60000. A missing or other-typed value gives deadline 0, which counts as exceeded.
	 */
	private static String ContinueWaiting(AT_TTicket pDC)
	{
		String lCanceled = null;
		Hashtable pParams = pDC.Parameters();
		Boolean lContTime = (Boolean)pParams.get("cont.time");
		if(Boolean.TRUE.equals(lContTime))
		{
			//Calculate if we must break..
			Object l = pParams.get("cont.time.val");
			long lValue = 0;
			long lCurMillis = System.currentTimeMillis();
			if(l != null)
			{
				if(l instanceof Date)
				{
					lValue = ((Date)l).getTime();
				}
				else if(l instanceof Integer)
				{
					lValue = pDC.CreationTime().getTime() + ((Integer)l).longValue();
				}
			}
			if(lValue <= lCurMillis + 5000)
				lCanceled = "wait.timeexceeded";
		}
		return lCanceled;

	}

	private static String[] FetchWFTasks(TM_TProxy pProxy, String pWFName)
	{
		// Returns null when the query fails, and DoIt then skips the round.
		String[] lRes = null;
		sLogger.debug("Fetching tasks ... ");
		try
		{
			String lCol = TM_TProxy.ColumnName((short)3);
			String lCol2 = TM_TProxy.ColumnName((short)18);
			DB_TFilterSet lFc = new DB_TFilterSet();
			lFc.Add(new DB_TFilter(lCol2, " = ", "4"));
			lFc.Add(new DB_TFilter(lCol, " = ", pWFName));
			lFc.AddAnd();

			lRes = pProxy.QueryTaskIds(lFc);
		}
		catch(Throwable t)
		{
			sLogger.error("Problem while fetching tasks:", t);
		}
		return lRes;
	}
}
