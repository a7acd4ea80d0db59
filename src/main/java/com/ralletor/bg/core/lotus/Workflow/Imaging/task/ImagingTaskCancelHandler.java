/*
 * Handles a task cancel by logging an INFO message on the task, finishing it with code 5 and
 * asking the manager to abort it, unless the server is shutting down.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.taskwrapper.TW_ITaskCancelHandler;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;

import java.util.Hashtable;

class ImagingTaskCancelHandler implements TW_ITaskCancelHandler
{
	PM_TManager iPMManager;
	
	public ImagingTaskCancelHandler(PM_TManager aPMManager)
	{
		iPMManager = aPMManager;
	}

	@Override
	public boolean Cancel(String aTaskId)
	{		
		System.out.println("ImagingTaskCancelHandler cancel received ");
		try 
		{
			if(!TW_TTask.ShuttingDown())
			{
					
					TW_TTask lWrapper = new TW_TTask(aTaskId);
					String lMessage = "Imaging.CancelReceived";
					String lThreadName = Thread.currentThread().getName();
					lWrapper.AddMessage("INFO", lMessage, lThreadName);
	
					// The finish step is skipped when the task already reports Finished, but the
					// abort still runs.
					Hashtable lTaskProperties = TW_TTask.GetTaskInfo(aTaskId);
					if (! lTaskProperties.containsKey("Finished"))
					{
						TW_TTask.FinishTask(aTaskId, 5);
					}
	
					iPMManager.abortTask(aTaskId);
			}
		} 
		catch (Exception e) 
		{}
		
		// Exceptions are swallowed, so true is returned even when a step fails or nothing was
		// done.
		return true;
	}
}
