/*
 * Handles event-broker events for the load service and routes them by their Type and Operation
 * keys. System-startup notices go to the config observer, and task starts and ends on this host
 * adjust a running-task count that can notify the queue puller. Queue changes go to the puller by
 * queue name, load-recording start and stop go to the recorder, and other types go to a chained
 * listener. getFilters lists the Type/Operation pairs to subscribe with. Once PrepareShutdown is
 * called every event is ignored.
 */
package com.dorviza.server.load.srv;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

class LD_TMEventListener implements EB_IHandler
{
	private static Logger sLogger = Logger.getLogger(LD_TMEventListener.class);
	
	private static final String sType = "Type";
	private static final String sOperation = "Operation";
	private static final String sSystemStartup = "SystemStartup";
	private static final String sSystemStopped = "SystemStopped";
	private static final String sTaskManager = "TaskManager";
	private static final String sQueueSystem = "QueueSystem";
	private static final String sViewServerManager = "ViewServerManager";
    private static final String sLoadRecording = "LoadRecording";
	private static final String sSnD = "SnD";


    private String iHost;
    private int iRunningTasksHere;
    private int iLowCountRunningTasksThreshold;
    private LD_TConfigObserver iConfigObserver;
    private LD_TDQPuller iDQPuller;
    private LD_TRecorder iRecorder;
    private EB_IHandler iLHEventListener;
    private boolean iShutdownPrepared;


    LD_TMEventListener(String host)
    {
    	iRunningTasksHere = 0;
    	// With the default threshold of 1, the puller is told about a low count once one or no
    	// tasks remain running here.
    	iLowCountRunningTasksThreshold = Integer.getInteger("ld.dqrtasks.threshold", 1);
    	iHost = host;
    	iShutdownPrepared = false;
    }//constructor

	void setConfigObserver(LD_TConfigObserver co)
	{
		iConfigObserver = co;
	}
	
	void setRecorder(LD_TRecorder recorder)
	{
		iRecorder = recorder;
	}
	
	void setDQPuller(LD_TDQPuller puller)
	{
		iDQPuller = puller;
	}
	
	void setLHEventListener(EB_IHandler eventListener)
	{
		iLHEventListener = eventListener;
	}
	
	void PrepareShutdown()
	{
		iShutdownPrepared = true;
	}

	/**
	 * The recorder must be set before this call for the LoadRecording filters to be included; with
	 * it the list holds 12 filters, without it 10.
	 */
	ArrayList<Hashtable> getFilters()
    {
    	ArrayList<Hashtable> al = new ArrayList(30);
    	ArrayList<String> ops = new ArrayList(5);
    	ops.add("Started");
    	ops.add("Executed");
    	ops.add("ExecutedASync");
    	addFilters(al, sTaskManager, ops);
    	ops.clear();
    	
    	ops.add("Add");
    	ops.add("ReleaseQueue");
    	ops.add("Static_RunLimit");
    	ops.add("DynamicLoad");
    	addFilters(al, sQueueSystem, ops);
    	ops.clear();
    	
    	// The single SystemStartup operation is registered for three types.
    	ops.add(sSystemStartup);
    	addFilters(al, sTaskManager, ops);
    	addFilters(al, sSnD, ops);
    	addFilters(al, sViewServerManager, ops);

		if (iRecorder != null)
		{		
			ops.clear();
	    	ops.add("Start");
	    	ops.add("Stop");
		    addFilters(al, sLoadRecording, ops);
		}
    	
    	return al;
    }
    
    private static void addFilters(ArrayList<Hashtable> al, String type, ArrayList<String> al1)
    {
    	for (String op: al1)
    	{
    		Hashtable h = new Hashtable(3);
    		h.put(sType, type);
    		h.put(sOperation, op);
    		al.add(h);
    	}
    }

	public void HandleEvent(Hashtable data)
	{
		// Shutdown is final for this listener; nothing resets the flag.
		if (iShutdownPrepared)
		{
			return;
		}
		
		Object type = data.get(sType);
		if (sTaskManager.equals(type))
		{
			Object op = data.get(sOperation);
			if (sSystemStartup.equals(op))
			{
				iConfigObserver.WhenTaskManagerSystemStartup(null);
			}
			else
			{
				// Task events without a Host, or from another host by case-insensitive comparison,
				// leave the local count unchanged.
				String host = (String) data.get("Host");
				if (host == null)
				{
					return;
				}
				
				if (!iHost.equalsIgnoreCase(host))
				{
					return;
				}
				
				if ("Started".equals(op))
				{
					iRunningTasksHere++;
				}
				else if ("Executed".equals(op) || "ExecutedASync".equals(op))
				{
					iRunningTasksHere--;
					// Example with threshold 1: two running, one Executed leaves 1 and notifies
					// the puller with 1; an Executed at 0 gives -1, which is clamped to 0 before
					// the notice.
					if (iRunningTasksHere <= iLowCountRunningTasksThreshold)
					{
						if (iRunningTasksHere <= 0)
							iRunningTasksHere = 0;
						
						iDQPuller.whenRunningTasksCountLow(iRunningTasksHere);
					}
				}
			}
		}
		else if (sQueueSystem.equals(type))
		{
			Object op = data.get(sOperation);
			String q = (String) data.get("Queue");
			
			if ("Add".equals(op))
			{
				iDQPuller.whenQueueEntryAdded(q);
			}
			else if ("DynamicLoad".equals(op))
			{
				iDQPuller.whenQueueBecameDynamic(q);
			}
			else if ("Static_RunLimit".equals(op))
			{
				iDQPuller.whenQueueBecameStatic(q);
			}
			else if ("ReleaseQueue".equals(op))
			{
				iDQPuller.whenQueueReleased(q);
			}
		}
		else if (sViewServerManager.equals(type))
		{
			if (sSystemStartup.equals(data.get(sOperation)))
			{
				iConfigObserver.WhenViewerServerSystemStartup(null);
			}
		}
		else if (sSnD.equals(type))
		{
			if (sSystemStartup.equals(data.get(sOperation)))
			{
				iConfigObserver.WhenNestingServerSystemStartup(null);
			}
		}
		else if (iRecorder != null && sLoadRecording.equals(type))
		{
			// Any LoadRecording operation other than Start stops recording.
			if ("Start".equals(data.get(sOperation)))
			{
				iRecorder.startRecording();
			}
			else
			{
				iRecorder.stopRecording();
			}
		}	
    	else if (iLHEventListener != null)
    	{
    		// Only types not matched above reach the chained listener; when no recorder is set,
    		// LoadRecording events go there as well.
    		iLHEventListener.HandleEvent(data);
    	}
	}//handleEvent

}
