/*
 * Queues monitor requests from the UI and carries them out one at a time on a dedicated thread
 * against a task-manager proxy. Callers add TM_TRequest objects through AddQueueEntry, run() takes
 * them from the SimpleQueue in order, and DoRequest dispatches on each request's task description
 * string to the matching proxy call. Failures become localized error dialogs shown on the Swing
 * event thread through invokeAndWait, so the sender thread waits for that call to return before
 * taking the next request. One proxy is created and then reused, and StopWorking ends the loop.
 */
package com.ralletor.bg.core.server.monitor.application.srvengine;

import com.ralletor.bg.core.server.Localization.Loc;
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
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;

/****************************************************************************
 * 
 * Class: TM_TSender
 * 
 * Description: Thread used to serialize requests from the UI.
 * 
 *  
 ****************************************************************************/
class TM_TSender implements Runnable {

	private String iHost;
 	/**
 	 * Created by getProxy on first use and reused for every later request.
 	 */
 	private TM_TProxy iProxy;
 	private SimpleQueue iQueue;


	/**
	 * Builds the proxy right away, so a failure to reach the host surfaces here as an exception.
	 * The queue itself is only started when run() begins.
	 */
	public TM_TSender(String host) throws Exception {
		iHost  = host;
		iQueue = new SimpleQueue();
		getProxy();
	}

	/**
	 * run() leaves its loop once the queue reports inactive or throws
	 * SimpleQueueNotActiveException.
	 */
	void StopWorking() {
		iQueue.StopWorking();
	}

 	/**
 	 * Returns the cached proxy. If the TM_TProxy constructor throws, iProxy stays null and the
 	 * next call tries again.
 	 */
 	private TM_TProxy getProxy() throws Exception {
    	if (iProxy==null) { 
    		iProxy = new TM_TProxy(iHost);
    	}
    	return iProxy;
    }

	/**
	 * Producer side: the request goes into the queue, and DoRequest runs it later on the sender
	 * thread.
	 */
	void AddQueueEntry(TM_TRequest T) {
		iQueue.AddQueueEntry(T);
	}

	public void run() {
		boolean Again=true;
		iQueue.StartWorking();
		// Counts the requests handled. After every tenth one the thread sleeps 2 seconds. For
		// example, 25 queued requests run as 10, pause, 10, pause, then 5.
		int counter = 0;
		while (Again && iQueue.IsActive()) {
			try {
				TM_TRequest Request = (TM_TRequest)iQueue.GetHeadEntry(); // suspends until next is available or StopWorking() invoked
				if (Request!=null) {
					DoRequest(Request);
					counter++;
				}
				if (counter==10) {
				    System.out.println("SenderThread:  sleeping for 2 seconds");
					Thread.sleep(2000);
					counter=0;
				}
			} catch (SimpleQueueNotActiveException e1) {
				// The queue was stopped, so the loop ends.
				Again=false;
			} catch (Throwable e) {
				// Any other throwable, including a bad cast of the entry, is printed and the loop
				// goes on to the next entry.
				e.printStackTrace();
			}
		}
	}
    
	/**
	 * Each branch catches its own exceptions and reports them through DoError, so one failed
	 * request does not stop later ones. For hold, hold-until, release, cancel, delete and
	 * move-to-history, data1 is either a Vector of TM_TTask rows or a DB_TFilterSet. A one-row
	 * Vector sends the ID from column 0, a larger Vector sends the list from Convert2IDList (for
	 * example, 3 rows go out as one 3-ID list), and anything else is cast to a filter set.
	 */
	private void DoRequest(TM_TRequest request) {
		
		String taskDescription = (String)request.GetTaskDescription();
		
		System.out.println("TM_TSender - DoRequest "+taskDescription);
		
		if (taskDescription.equals("CREATETASK")) {
			try {
				TM_TProxy proxy = getProxy();
				if (proxy!=null) {
					String taskID = (String)request.getData1();
					Window parent = (Window)request.getData3();
					
					J_TJobWrapper forcedJob = (J_TJobWrapper)request.getData4();
					// ReLaunch later uses this ticket to start the task again.
					AT_TTicket ticket = proxy.GetTaskTicket(taskID);

					boolean ok=true;
					String swfTID = ticket.GetSWFTID();
					// When the ticket carries a SWFTID that the task ID does not end with, the
					// user is asked before the relaunch goes ahead.
					if (swfTID!=null && !ticket.TaskID().endsWith(swfTID)) {
						final Window dlgParent = parent;
						final int[] answer = new int[1];
						// The dialog must run on the Swing event thread. invokeAndWait blocks this
						// thread until the answer is stored in the one-element array, which the
						// anonymous class can write to.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								answer[0] = Msg.yesno(dlgParent,"monitor.ask.rlwfctx",null,1);
							}
						});
						// An answer of 1 cancels the relaunch; any other value lets it proceed.
						ok = (answer[0]!=1);
					}

					if (ok) { 
						if (forcedJob!=null) {
						
							// Every input alias of the ticket is mapped to the same job from
							// data4, and that map is passed to ReLaunch under the key
							// forcedjobtable.
							Hashtable forcedJobTable = new Hashtable();
							Hashtable forcedJobLocalTable = new Hashtable();

							Iterator iterator = ticket.Inputs().iterator();

							while (iterator.hasNext()) {
								Object jobAlias = iterator.next();
								forcedJobLocalTable.put(jobAlias, forcedJob);
							}

							forcedJobTable.put("forcedjobtable", forcedJobLocalTable);
							TGFS_TTaskLauncher.GetInstance().ReLaunch(ticket, forcedJobTable);
						} else {
							TGFS_TTaskLauncher.GetInstance().ReLaunch(ticket);
						}
					}
				}
			} catch (Exception e) {
				DoError(Loc.translate("monitor.error.couldnotrelaunch",e.getMessage()));
				e.printStackTrace();
			}
		} else if (taskDescription.equals("HOLD")) {
			try {
				TM_TProxy proxy = getProxy();
				if (proxy!=null) {
					Object data = request.getData1();
					
					if (data instanceof Vector) {
						TM_TTask task = (TM_TTask) ((Vector)data).elementAt(0);
						
						if (((Vector)data).size()==1) {
							proxy.HoldTask((String)task.GetDataInColumn(0));
						} else {
							proxy.HoldTask(Convert2IDList((Vector)data));
						}
					} else {
						// A value that is not a Vector is cast to DB_TFilterSet, so any other type
						// throws and is reported through DoError.
						proxy.HoldTask((DB_TFilterSet)data);
					}
				}
			} catch (Exception e) {
				DoError(Loc.translate("monitor.error.couldnothold",e.getMessage()));
				e.printStackTrace();
			}
		} else if (taskDescription.equals("HOLDUNTIL")) {
			// Read outside the try so the catch block can put the formatted date into the error
			// message.
			Date date = (Date)request.getData2();
			try {
				TM_TProxy proxy = getProxy();
				if (proxy!=null) {
					Object data = request.getData1();
					
					if (data instanceof Vector) {
						if (((Vector)data).size()==1) {
							proxy.HoldTaskUntil((String)((TM_TTask) ((Vector)data).elementAt(0)).GetDataInColumn(0),date);
						} else {
							proxy.HoldTaskUntil(Convert2IDList((Vector)data),date);
						}
					} else {
						proxy.HoldTaskUntil((DB_TFilterSet)data,date);
					}
				}
			} catch (Exception e) {
				DoError(Loc.translate("monitor.error.couldnotholduntil",DateFormat.getDateTimeInstance().format(date),e.getMessage()));
				e.printStackTrace();
			}
		} else if (taskDescription.equals("RELEASE")) {
			try {
				TM_TProxy proxy = getProxy();
				if (proxy!=null) {
					Object data = request.getData1();
					
					if (data instanceof Vector) {
						if (((Vector)data).size()==1) {
							proxy.ReleaseTask((String)((TM_TTask) ((Vector)data).elementAt(0)).GetDataInColumn(0));
						} else {
							proxy.ReleaseTask(Convert2IDList((Vector)data));
						}
					} else {
						proxy.ReleaseTask((DB_TFilterSet)data);
					}
				}
			} catch (Exception e) {
				DoError(Loc.translate("monitor.error.couldnotrelease",e.getMessage()));
				e.printStackTrace();
			}
		} else if (taskDescription.equals("CANCEL")) {
			try {
				TM_TProxy proxy = getProxy();
				if (proxy!=null) {
					Object data = request.getData1();
					
					if (data instanceof Vector) {
						if (((Vector)data).size()==1) {
							proxy.CancelTask((String)((TM_TTask) ((Vector)data).elementAt(0)).GetDataInColumn(0));
						} else {
							proxy.CancelTask(Convert2IDList((Vector)data));
						}
					} else {
						proxy.CancelTask((DB_TFilterSet)data);						
					}
				}
			} catch (Exception e) {
				DoError(Loc.translate("monitor.error.couldnotcancel",e.getMessage()));
				e.printStackTrace();
			}
		} else if (taskDescription.equals("DELETE")) {
			try {
				TM_TProxy proxy = getProxy();
				if (proxy!=null) {
					Object data = request.getData1();

					if (data instanceof Vector) {
						if (((Vector)data).size()==1) {
							proxy.MoveToTrash((String)((TM_TTask) ((Vector)data).elementAt(0)).GetDataInColumn(0));
						} else {
							proxy.MoveToTrash(Convert2IDList((Vector)data));
						}
					} else {
						proxy.MoveToTrash((DB_TFilterSet)data);						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Uses e.toString(), so the message also names the exception class.
				DoError(Loc.translate("monitor.error.couldnotdelete",e.toString()));
			}
		} else if (taskDescription.equals("FORCE_DELETE")) {
			// data1 is a plain task ID string here, unlike the row Vector or filter set that
			// DELETE takes.
			String taskID = (String)request.getData1();
			try {
				TM_TProxy proxy = getProxy();
				if (proxy!=null) {
					proxy.DeleteTask(taskID);
				}
			} catch (Exception e) {
				DoError(Loc.translate("monitor.error.COULDNOTFORCEDELETE",taskID,e.getMessage()));
				e.printStackTrace();
			}
		} else if (taskDescription.equals("MOVE2HIS")) {
			try {
				TM_TProxy proxy = getProxy();
				if (proxy!=null) {
					Object data = request.getData1();
					
					if (data instanceof Vector) {
						if (((Vector)data).size()==1) {
							proxy.MoveToHistory((String)((TM_TTask) ((Vector)data).elementAt(0)).GetDataInColumn(0));
						} else {
							proxy.MoveToHistory(Convert2IDList((Vector)data));
						}
					} else {
						proxy.MoveToHistory((DB_TFilterSet)data);						
					}
				}
			} catch (Exception e) {
				DoError(Loc.translate("monitor.error.couldnotmove2his",e.getMessage()));
				e.printStackTrace();
			}
		} else if (taskDescription.equals("START_QUEUE")) {
			// data1 holds the queue name. A failure is shown to the user but, unlike the task
			// branches, not printed.
			String queueName = (String)request.getData1();
			try {
				TM_TProxy proxy = getProxy();
				if (proxy!=null) {
					proxy.ReleaseQueue(queueName);
				}
			} catch (Exception e) {
				DoError(Loc.translate("monitor.error.couldnotreleasequeue",queueName,e.getMessage()));
			}
		} else if (taskDescription.equals("STOP_QUEUE")) {
			String queueName = (String)request.getData1();
			try {

				TM_TProxy proxy = getProxy();
				if (proxy!=null) {
					proxy.HoldQueue(queueName);
				}
			} catch (Exception e) {
				DoError(Loc.translate("monitor.error.couldnotholdqueue",queueName,e.getMessage()));
			}
		} else if (taskDescription.equals("CHANGEANNOTATION")) {
			try {
				TM_TProxy proxy = getProxy();
				if (proxy!=null) {
					Object data = request.getData1();
					
					// The annotation is set one task at a time, so an exception partway leaves the
					// earlier tasks already changed.
					if (data instanceof Vector) {
						String annotation = (String)request.getData2();
						
						Vector tasks = (Vector)data;
						Iterator iterator = tasks.iterator();

						while (iterator.hasNext()) {
							TM_TTask task = (TM_TTask) iterator.next();
							proxy.SetAnnotation((String)task.GetDataInColumn(0),annotation);
						}
					} else {
						// A filter set is refused with an error instead of being applied.
						DoError(Loc.translate("monitor.error.cannotdooncompleteselection"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				DoError(Loc.translate("monitor.error.aProblemOccurredWhileTryingToSetAnnotationForTask",e.getMessage()));
			}
		}else if (taskDescription.equals("CHANGEPRIORITY")) {
			try {
				TM_TProxy proxy = getProxy();
				if (proxy!=null) {
					Object data = request.getData1();
					Byte newPriority = (Byte)request.getData2();
					// Even a single row is sent as an ID list. A data1 that is neither a Vector
					// nor a DB_TFilterSet is ignored without any error.
					if (data instanceof Vector) {
						proxy.SetPriority(Convert2IDList((Vector)data),newPriority);
					} else if (data instanceof DB_TFilterSet) {
						proxy.SetPriority((DB_TFilterSet)data,newPriority);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				DoError(Loc.translate("monitor.error.aProblemOccurredWhileTryingToSetPriorityForTasks",e.getMessage()));
			}
		}  else {
			// Unknown descriptions are only logged.
			System.out.println("TM_TSender - UNHANDLED REQUEST : " +request);
		}
    }	

	private void DoError(String msg) {
		// Shows the error without a parent window.
		DoError((Window)null,msg);
	}

	private void DoError(Window w,String msg) {
		// Waits until the dialog call has run on the event thread. Any throwable from that step is
		// printed rather than passed on, so the catch blocks in DoRequest cannot fail through
		// here.
		try {
			SwingUtilities.invokeAndWait(new ErrorMsg(w,msg)); 
		} catch (Throwable t) { 
			t.printStackTrace(); 
		}
	}
	
    /*===========================================================================
     * 
     * Class:		ErrorMsg
     * 
     * Description: Nested class used to handle the Error Msg.
     * 
     ===========================================================================*/
	private static class ErrorMsg implements Runnable {

		private Window iWin;
		private String iErr;

		ErrorMsg(Window w,String err) {
			iWin = w;
			iErr = err;
		}

		public void run() {
			Msg.error(iWin,iErr);
		}
    }
	    
    /*===========================================================================
     * 
     * Method:  Convert2IDList
     * 
     * Description:	Collects the IDs (column 0) of the given tasks in a list.
     *  
     * Parameter:	v - the tasks.
     * Return Type:	BG_TList - the task IDs.
     * 
     ===========================================================================*/
    private BG_TList Convert2IDList(Vector v) {
    	
		// Keeps the order of the Vector, and an empty Vector gives an empty list.
		BG_TList ids = new BG_TList();
		for (Iterator it = v.iterator();it.hasNext();) {
			
			TM_TTask task = (TM_TTask) it.next();
			
			ids.addElement(task.GetDataInColumn(0));
		}
		return ids;
	}
}
