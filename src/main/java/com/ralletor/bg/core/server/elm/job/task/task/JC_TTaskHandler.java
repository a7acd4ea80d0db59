/*
 * Waits for every task launched by a workflow instance to finish, then finishes that workflow task
 * on a background thread. RegisterLaunchedWFs maps each launched task ID to its workflow ID in
 * iTasks1. HandleEvent takes finished events from the task manager and moves each task ID into the
 * workflow's list in iTasks2. Once no entry in iTasks1 still points at the workflow, it hands the
 * workflow and its list to TFinishedTaskHandler, whose daemon thread drains a queue and calls
 * FinishTask.
 */
package com.ralletor.bg.core.server.elm.job.task.task;

import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class JC_TTaskHandler implements EB_IHandler
{
	private static Logger sLogger = Logger.getLogger(JC_TTaskHandler.class);

	private Hashtable<String, String> iTasks1 = new Hashtable<String, String>(40);
	private Hashtable<String, ArrayList<String>> iTasks2 = new Hashtable<String, ArrayList<String>>(40);
	private TFinishedTaskHandler iFinishedTaskHandler = new TFinishedTaskHandler("JobCreationLaunchedWFsHandler");

	/**
	 * The framework argument is not kept.
	 */
	public JC_TTaskHandler(ELM_TFW aFW)
	{
		// Do Nothing
	}

	/**
	 * Example: workflow W is registered with T1 and T2. Finishing T1 leaves {T2:W} and W:[T1], and
	 * W is still referenced, so nothing is submitted. Finishing T2 removes the last reference,
	 * removes W's list and submits [T1, T2]. A repeated or unregistered task ID finds no mapping
	 * and is ignored.
	 */
	public void HandleEvent(Hashtable aEvent)
	{
		if (!"Finished".equals(aEvent.get("Operation")))
		{
			return;
		}

		if (!"TaskManager".equals(aEvent.get("Type")))
		{
			return;
		}

		String lTaskID = (String) (aEvent.get("TaskID"));
		if (lTaskID == null)
		{
			return;
		}

		String lWFInstanceID = iTasks1.remove(lTaskID);
		if (lWFInstanceID == null)
		{
			return;
		}

		ArrayList<String> lLaunchedTaskInstanceIDs = iTasks2.get(lWFInstanceID);
		if (lLaunchedTaskInstanceIDs == null)
		{
			lLaunchedTaskInstanceIDs = new ArrayList<String>(10);
			iTasks2.put(lWFInstanceID, lLaunchedTaskInstanceIDs);
		}

		if (!lLaunchedTaskInstanceIDs.contains(lTaskID))
		{
			lLaunchedTaskInstanceIDs.add(lTaskID);
		}

		// Removing the list before submitting means each workflow is submitted once; containsValue
		// scans every entry.
		if (!iTasks1.containsValue(lWFInstanceID) && iTasks2.remove(lWFInstanceID) != null)
		{
			iFinishedTaskHandler.Submit(lWFInstanceID, lLaunchedTaskInstanceIDs);
		}

	}

	/**
	 * Must run before the launched tasks report finished, or their events are dropped; a task ID
	 * already present is remapped to this workflow.
	 */
	void RegisterLaunchedWFs(String aWFInstanceID, ArrayList<String> aLaunchedTaskInstanceIDs)
	{
		Iterator<String> lLaunchedTaskIDsIterator = aLaunchedTaskInstanceIDs.iterator();
		while (lLaunchedTaskIDsIterator.hasNext())
		{
			String lTaskInstanceID = lLaunchedTaskIDsIterator.next();
			iTasks1.put(lTaskInstanceID, aWFInstanceID);
		}
	}

	/**
	 * Finishes the workflow task with its own ticket; any failure is logged and swallowed, so the
	 * worker loop keeps going.
	 */
	private void FinishTask(String aWFInstanceID, ArrayList<String> aLaunchedTaskInstanceIDs)
	{
		try
		{
			AT_TTicket lWFTicket = TW_TTask.GetTaskticket(aWFInstanceID);

			Iterator<String> lLaunchedTaskIDsIterator = aLaunchedTaskInstanceIDs.iterator();
			while (lLaunchedTaskIDsIterator.hasNext())
			{
				String lTaskInstanceID = lLaunchedTaskIDsIterator.next();
				TW_TTask.GetTaskticket(lTaskInstanceID);
			}
			TW_TTask.FinishTask(aWFInstanceID, lWFTicket);
		}
		catch (Throwable e)
		{
			sLogger.error("Problem in FinishTask for " + aWFInstanceID, e);
		}
	}

	private class TFinishedTaskHandler implements Runnable
	{
		private String iName;
		private Thread iThread;

		private SimpleQueue iQueue;

		TFinishedTaskHandler(String aName)
		{
			iName = aName;
			iQueue = new SimpleQueue(50, 20);
		}

		/**
		 * Starts the worker on first use, then queues the workflow ID and list as a two-element
		 * array that run unpacks in the same order.
		 */
		void Submit(String aWFInstanceID, ArrayList<String> aLaunchedTaskInstanceIDs)
		{
			Start();
			iQueue.AddQueueEntry(new SimpleQueueEntry(new Object[] { aWFInstanceID, aLaunchedTaskInstanceIDs }));
		}

		private void Start()
		{
			if (iThread == null)
			{
				iThread = new Thread(this, iName);
				iThread.setDaemon(true);
				iThread.start();
			}
		}

		/**
		 * Loops until the queue reports inactive, logging and skipping other exceptions; clearing
		 * iThread at the end lets the next Submit start a new worker.
		 */
		public void run()
		{
			boolean lQueueActive = true;
			int lFailCount = 1;

			while (lQueueActive && iQueue.IsActive())
			{
				try
				{
					SimpleQueueEntry lNextEntry = iQueue.GetHeadEntry();
					Object[] lParams = (Object[]) lNextEntry.GetTaskDescription();
					lNextEntry = null;

					String lWFInstanceID = (String) lParams[0];
					ArrayList<String> lLaunchedTaskInstanceIDs = (ArrayList<String>) lParams[1];

					lParams = null;

					FinishTask(lWFInstanceID, lLaunchedTaskInstanceIDs);
				}
				catch (SimpleQueueNotActiveException e)
				{
					lQueueActive = false;
				}
				catch (Throwable e)
				{
					sLogger.error("", e);
				}
			}

			sLogger.info("TFinishedTaskHandler:stopped");
			iThread = null;
		}
	}
}
