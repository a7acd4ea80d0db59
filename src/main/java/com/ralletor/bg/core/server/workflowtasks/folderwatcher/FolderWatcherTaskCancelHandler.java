/*
 * Asks the server worker to cancel a task unless the task wrapper is shutting down. If the worker
 * still holds the task's ticket, the handler sets status 5 and finishes the task. It always
 * returns true. setServerWorker must be called first; otherwise the exception is caught here and
 * nothing is cancelled.
 */
package com.ralletor.bg.core.server.workflowtasks.folderwatcher;

import com.ralletor.bg.core.server.taskwrapper.TW_ITaskCancelHandler;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

class FolderWatcherTaskCancelHandler implements TW_ITaskCancelHandler {
	
	private WF_TServerWorker iServerWorker = null;

	FolderWatcherTaskCancelHandler () {
		super();
	}
	

	public boolean Cancel (String aTaskID) {
		boolean result = true;
		try {
		    if (!TW_TTask.ShuttingDown()) {
		        TW_TTask fwTask = new TW_TTask(aTaskID);
		        fwTask.AddMessage ("INFO", "fw.cancelreceived");
		        if (iServerWorker.isConfigKnown()) {
		            iServerWorker.cancelTask(aTaskID);
		            
					// The ticket is read after cancelTask, so only a ticket that the worker still
					// holds gets finished here.
					AT_TTicket ticket = iServerWorker.getTicket(aTaskID);
					if (ticket != null) {
						// in case ticket is not null, finish the task explicitly
		        		fwTask.AddMessage ("INFO", "fw.fileremovedlater");

						ticket.SetExecutionStatus(5);
						TW_TTask.FinishTask (aTaskID, ticket);
					}
		        }    
		    }
		} catch (Exception e) {
		    
		}
		return result;
	}
	
	public void setServerWorker (WF_TServerWorker aServerWorker) {
		this.iServerWorker = aServerWorker;
	}
	
}
