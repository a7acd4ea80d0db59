/*
 * Runs task-manager commands on a worker thread so that callers only queue a request and return.
 * AddQueueEntry files cancel and force-quit requests in a separate urgent list and every other
 * request in a SimpleQueue. The run loop takes requests off the queue and turns each one into
 * calls on one lazily created TM_TProxy. Failures are reported to the user through error dialogs
 * on the Swing event thread. StopWorking ends the loop by stopping the queue.
 */
package com.ralletor.bg.core.server.monitor.application.srvengine;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTaskLauncher;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.awt.Window;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

class TM_TSender implements Runnable
{
	private String           iHost;
	/**
	 * Created on first use by getProxy, which runs on the sender thread, and reused for every
	 * later request.
	 */
	private TM_TProxy        iProxy;
	private SimpleQueue      iQueue;
	/**
	 * Synchronized because callers add to it from their own threads while the sender thread drains
	 * it.
	 */
	private List<TM_TRequest> iUrgentRequests;
	
	public TM_TSender(String aHost) throws Exception
	{
		iHost = aHost;
		iQueue = new SimpleQueue();
		iUrgentRequests = Collections.synchronizedList(new ArrayList<TM_TRequest>(20));
	}

	public void StopWorking()
	{
		// Once the queue is inactive, run leaves its loop, either through the IsActive check or
		// through SimpleQueueNotActiveException.
		iQueue.StopWorking();
	}

	public void AddQueueEntry(TM_TRequest aRequest)
	{
		//cancel and force quit are handled before the other queued requests
		boolean priority = false;
		Object  task     = aRequest.GetTaskDescription();
		if("CANCEL".equals(task))
		  priority = true;
	    else if("FORCEQUIT".equals(task))
		  priority = true;
		
		if(priority)
		{
		  iUrgentRequests.add(aRequest);
		  // The NOOP entry makes the queue hand run a new head entry, so the loop reaches the
		  // urgent list. DoRequest ignores NOOP.
		  iQueue.AddQueueEntry(new TM_TRequest("","NOOP"));
		}
		else
		  iQueue.AddQueueEntry(aRequest);
	}

	/**
	 * Loops until the queue stops. Each pass takes one queued request, runs every urgent request
	 * first, then runs the queued one (on the next pass if any urgent request ran).
	 */
	public void run()
	{
		// Holds a request already taken off the queue whose execution was put off by urgent work.
		// The next pass runs it instead of taking a new head entry.
		TM_TRequest inInput=null;
		boolean working = true;
		
		iQueue.StartWorking();
		int counter=0;
		while(working && iQueue.IsActive())
		{
			try
			{
				TM_TRequest request;
				if(inInput==null)
					request = (TM_TRequest)iQueue.GetHeadEntry();
				else
					request = inInput;
				inInput = null;
				
				//do the very very urgent stuff even before normal stuff
				while(iUrgentRequests.isEmpty()==false)
				{
					TM_TRequest aUrgent = iUrgentRequests.remove(0);
					// Keeps the current request for the next pass. Its non-null value also stops
					// the normal step below in this pass, so new urgent entries get drained first.
					inInput = request;
					DoRequest(aUrgent);
				}
				
				//now do "normal" stuff
				if(request!=null && inInput==null)
				{
					DoRequest(request);
					// NOOP entries also raise the counter, even though DoRequest does nothing with
					// them.
					counter++;
				}
				
				// After every ten normal entries the thread pauses for two seconds. Urgent
				// requests do not raise the counter.
				if(counter==10)
				{
					System.out.println("TM_TSender: sleeping for 2 seconds");
					Thread.sleep(2000);
					counter=0;
				}
			}
			catch(SimpleQueueNotActiveException aException)
			{
				working = false;
			}
			catch(Exception aException)
			{
				// Other exceptions, such as a failure to build the proxy, are printed and the loop
				// goes on. A request held in inInput is still run on the next pass.
				aException.printStackTrace();
			}
		}
	}
	
	private TM_TProxy getProxy()throws Exception
	{
		if(iProxy==null)
			iProxy = new TM_TProxy(iHost);
		return iProxy;
	}
	
	private void DoRequest(final TM_TRequest aRequest)throws Exception
	{
		// The task description selects a branch. Data1 usually holds either a Vector of selected
		// TM_TTask rows or a DB_TFilterSet.
		String task = (String)aRequest.GetTaskDescription();
		if("NOOP".equals(task))
			return;
		System.out.println("TM_TSender - DoRequest " + task);
		TM_TProxy proxy = getProxy();
		if(proxy == null)
			return;
		if(task.equals("CREATETASK"))
		{
			try
			{
				String       aTaskid = (String)aRequest.getData1();
				Window       owner   = (Window)aRequest.getData3();
				J_TJobWrapper job    = (J_TJobWrapper)aRequest.getData4();
				AT_TTicket aTicket = proxy.GetTaskTicket(aTaskid);

				boolean   doit     = true;
				String    aWFTID   = aTicket.GetSWFTID();
				// Asks the user for confirmation only when the ticket has an SWFTID and the task
				// id does not end with it.
				if((aWFTID!=null)&&(!aTicket.TaskID().endsWith(aWFTID)))
				{
					final Window dlgOwner = owner;
					// A one-element array lets the event-thread runnable pass the dialog's answer
					// back. invokeAndWait blocks until it has been set.
					final int[] iDialog = new int[1];
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							iDialog[0] = Msg.yesc(dlgOwner,Loc.translate("monitor.message.rlwfctx"),Loc.translate("monitor.info.rlwfctx"),Loc.translate("monitor.button.relaunch"));
						}
					});
					// Any answer other than 0 skips the relaunch.
					if(iDialog[0] != 0)
					  doit = false;
				}
				if(doit)
				{
				  if(job!=null)
				  {
					// With a job given, each ticket input maps to that job in a table passed as
					// "forcedjobtable" to ReLaunch.
					@SuppressWarnings({"unchecked"})
					Hashtable aParams = new Hashtable();
				    @SuppressWarnings({"unchecked"})
					Hashtable aTable = new Hashtable();
				    for(Object aInput : aTicket.Inputs())
				       aTable.put(aInput,job);
				    aParams.put("forcedjobtable",aTable);
					TGFS_TTaskLauncher.GetInstance().ReLaunch(aTicket,aParams);
				  }
			      else
			         TGFS_TTaskLauncher.GetInstance().ReLaunch(aTicket);
				}
			}
			catch(Exception aException)
			{
				aException.printStackTrace();
				doError(Loc.translate("monitor.message.couldnotrelaunch"),aException.getMessage());
			}
		}
		else if(task.equals("HOLD"))
		{
			try
			{
				Object aData = aRequest.getData1();
				// Only a Vector counts as a row selection. Any other value is cast to
				// DB_TFilterSet, and a failing cast is reported through the catch.
				if(aData instanceof Vector)
				  proxy.HoldTask(getTasksIds((List)aData));
				else
				  proxy.HoldTask((DB_TFilterSet)aData);
			}
			catch(Exception aException)
			{
				aException.printStackTrace();
				doError(Loc.translate("monitor.error.couldnothold",aException.getMessage()));
			}
		}
		else if(task.equals("HOLDUNTIL"))
		{
			// Read before the try so the catch block can put the date into the error text.
			Date aDate = (Date)aRequest.getData2();
			try
			{
				Object aData = aRequest.getData1();
				if(aData instanceof Vector)
				  proxy.HoldTaskUntil(getTasksIds((List)aData),aDate);
				else
				  proxy.HoldTaskUntil((DB_TFilterSet)aData,aDate);
			}
			catch(Exception aException)
			{
				aException.printStackTrace();
				doError(Loc.translate("monitor.error.couldnotholduntil",DateFormat.getDateTimeInstance().format(aDate),aException.getMessage()));
			}
		}
		else if(task.equals("RELEASE"))
		{
			try
			{
				Object aData = aRequest.getData1();
				if(aData instanceof Vector)
				  proxy.ReleaseTask(getTasksIds((List)aData));
				else
				  proxy.ReleaseTask((DB_TFilterSet)aData);
			}
			catch(Exception aException)
			{
				aException.printStackTrace();
				doError(Loc.translate("monitor.error.couldnotrelease",aException.getMessage()));
			}
		}
		else if(task.equals("CANCEL"))
		{
			try
			{
				Object aData = aRequest.getData1();
				if(aData instanceof Vector)
				  proxy.CancelTask(getTasksIds((List)aData));
				else
				  proxy.CancelTask((DB_TFilterSet)aData);
			}
			catch(Exception aException)
			{
				aException.printStackTrace();
				doError(Loc.translate("monitor.error.couldnotcancel",aException.getMessage()));
			}
		}
		else if("FORCEQUIT".equals(task))
		{
			try
			{
				Object aData = aRequest.getData1();
				if(aData instanceof Vector)
				{
					List aList = (List)aData;
				    // Acts only on a Vector selection of exactly one task. Any other input does
				    // nothing and shows no error.
				    if(aList.size()==1)
				    {
				    	TM_TTask aTask = (TM_TTask)aList.get(0);
				    	String   aId   = (String)aTask.GetDataInColumn(0);
				    	proxy.ForceQuitTask(aId);
				    }
				}
			}
			catch(Exception aException)
			{
				aException.printStackTrace();
				// Reuses the cancel error text.
				doError(Loc.translate("monitor.error.couldnotcancel",aException.getMessage()));
			}
		}
		else if(task.equals("DELETE"))
		{
			try
			{
				Object aData = aRequest.getData1();
				if(aData instanceof Vector)
				  proxy.MoveToTrash(getTasksIds((List)aData));
				else
				  proxy.MoveToTrash((DB_TFilterSet)aData);
			}
			catch(Exception aException)
			{
				aException.printStackTrace();
				// Uses toString, so the error text also includes the exception's class name.
				doError(Loc.translate("monitor.error.couldnotdelete",aException.toString()));
			}
		}
		else if(task.equals("FORCE_DELETE"))
		{
			String aId = (String)aRequest.getData1();
			
			try
			{
				proxy.DeleteTask(aId);
			}
			catch(Exception aException)
			{
				aException.printStackTrace();
				doError(Loc.translate("monitor.error.COULDNOTFORCEDELETE",aId,aException.getMessage()));
			}
		}
		else if(task.equals("MOVE2HIS"))
		{
			try
			{
				Object aData = aRequest.getData1();
				if(aData instanceof Vector)
				  proxy.MoveToHistory(getTasksIds((List)aData));
				else
				  proxy.MoveToHistory((DB_TFilterSet)aData);
			}
			catch(Exception aException)
			{
				aException.printStackTrace();
				doError(Loc.translate("monitor.error.couldnotmove2his",aException.getMessage()));
			}
		}
		else if(task.equals("START_QUEUE"))
		{
			final String aQName  = (String)aRequest.getData1();
			try
			{
				proxy.ReleaseQueue(aQName);
			}
			catch(Exception aException)
			{
				aException.printStackTrace();
				doError(Loc.translate("monitor.error.couldnotreleasequeue",aQName,aException.getMessage()));
			}
		}
		else if(task.equals("STOP_QUEUE"))
		{
			final String aQName  = (String)aRequest.getData1();
			try
			{
				proxy.HoldQueue(aQName);
			}
			catch(Exception aException)
			{
				aException.printStackTrace();
				doError(Loc.translate("monitor.error.couldnotholdqueue",aQName,aException.getMessage()));
			}
		}
		else if(task.equals("CHANGEANNOTATION"))
		{
			try
			{
				Object aData = aRequest.getData1();
				if(aData instanceof Vector)
				{
					List         array = (List       )aData;
					String       anot  = (String     )aRequest.getData2();
					// Sends one SetAnnotation call per task. The first failure ends the loop, and
					// later tasks keep their old annotation.
					for(TM_TTask aTask : (List<TM_TTask>)array)
					{
						proxy.SetAnnotation((String)aTask.GetDataInColumn(0),anot);
					}
				}
				else
					doError(Loc.translate("monitor.error.cannotdooncompleteselection"));
			}
			catch(Exception aException)
			{
				aException.printStackTrace();
				doError(Loc.translate("monitor.error.aProblemOccurredWhileTryingToSetAnnotationForTask",aException.getMessage()));
			}
		}
		else if(task.equals("CHANGEPRIORITY"))
		{
			try
			{
				Object aData = aRequest.getData1();
				Byte aPrio = (Byte)aRequest.getData2();
				// Data1 that is neither a Vector nor a DB_TFilterSet leaves priorities unchanged
				// without an error.
				if(aData instanceof Vector)
				  proxy.SetPriority(getTasksIds((List)aData),aPrio);
				else if(aData instanceof DB_TFilterSet)
				  proxy.SetPriority((DB_TFilterSet)aData,aPrio);
			}
			catch(BG_EException aBGException)
			{
				aBGException.printStackTrace();
				// A queue-system failure gets its own disk-space message. Every other
				// BG_EException gets the generic priority error.
				if("TM_EQueueSystemException".equals(aBGException.GetSubClassName()))
					doError(Loc.translate("monitor.error.couldnotsetpriority.diskspace.message"), Loc.translate("monitor.error.couldnotsetpriority.diskspace.info"));
				else
					doError(Loc.translate("monitor.error.aProblemOccurredWhileTryingToSetPriorityForTasks",aBGException.getMessage()));
			}
			catch(Exception aException)
			{
				aException.printStackTrace();
				doError(Loc.translate("monitor.error.aProblemOccurredWhileTryingToSetPriorityForTasks",aException.getMessage()));
			}
		}
		else
			System.out.println("TM_TSender - UNHANDLED REQUEST : "+aRequest);
	}

	private void doError(String aError)
	{
		doError((Window)null,aError);
	}

	private void doError(String aError, String aInfo)
	{
	    doError((Window)null,aError,aInfo);
	}  

	private void doError(Window aOwner, String aError)
	{
		doError(aOwner, aError, null);
	}  

	/**
	 * Every overload ends here. The dialog is shown on the event thread, and the sender thread
	 * waits for that call to return before it takes the next request.
	 */
	private void doError(Window aOwner, String aError, String aInfo)
	{
		try
		{
			SwingUtilities.invokeAndWait(new ErrorMsg(aOwner,aError,aInfo));
		}
		catch(Exception aException)
		{
			aException.printStackTrace();
		}
	}

	/**
	 * Reads column 0 of each row as the task id and keeps the selection order.
	 */
	private BG_TList<String> getTasksIds(List<TM_TTask> aNodes)
	{
	  	BG_TList<String> ids = new BG_TList<String>();
	  	for(TM_TTask aNod : aNodes)
	    {
	      String id = (String)aNod.GetDataInColumn(0);
	      ids.addElement(id);
	    }
	  	return ids;
	}

	/**
	 * Carries the dialog arguments to the event thread for doError.
	 */
	private static class ErrorMsg implements Runnable
	{
		private Window iOwner;
		private String iError;
		private String iInfo;

		ErrorMsg(final Window aOwner, final String aError, final String aInfo)
		{
			iOwner = aOwner;
			iError = aError;
			iInfo  = aInfo;
		}

		public void run()
		{
			Msg.err(iOwner,iError,iInfo);
		}
	}
}
