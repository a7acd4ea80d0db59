package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.awt.Component;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Reads tasks from a Q and launches them one by one
  * (uses a SimpleQueue object and a thread to handle the queuing)
  */

public class TGFS_TTaskLauncher implements Runnable {
	/**
	 * The worker thread blocks on this queue. It throws SimpleQueueNotActiveException once
	 * StopWorking is called.
	 */
	private SimpleQueue      iQueue   = new SimpleQueue(10, 5);
	private Thread           iThread  = null;
	//Job parents... gather 1x per sequential run...
	private BG_TList         iParents = new BG_TList();
	/**
	 * Reused for every sub-task and cleared at the start of each pass. In per-input mode it is
	 * handed to SetInputs.
	 */
	private Vector 		     iInputVec = new Vector(1);
	private BG_TList         iNotif;		//notification options object
	private Hashtable        iLaunchOptionsEmpty = new Hashtable(2);

	/**
	 * Mode examples: 1 launches without a console dump, 2 launches and dumps, 0 only dumps.
	 */
	private int iMode;		//the value of tgf.launch:
		//>= 1: real launch
		//even value: tickets are also dumped to stdout

	private BG_THumanReadableOutputStream iCons;


 /** Cached host; note: this cache doesn't know about changing hosts,
  * but since there's only 'one sign-on'... */
	private J_TProxy          iJProxy;
	private Object            iUserInfo;
	private static TM_TProxy  sTMProxy;
	private final Object      iProxyLock = new Object();
	private static final int    sLaunchOnly     = 1;	//tgf.launch value for a real launch
	private static final String sTaskLauncher   = "TaskLauncher";
	private static final String sNotification   = "Notification";	//old keys
	private static final String sMethod         = "Method";
	private static final String sEMail          = "E-Mail";
	private static final String sLMMsg          = "LM Message";
	private static final String sSeparator = "=================================";

 /** Singleton. This is the main instance. */
	private static TGFS_TTaskLauncher sInstance = null;

	/** Get Task Launch Q instance. */
	public static TGFS_TTaskLauncher GetInstance() {
		if (sInstance == null) {
			synchronized (TGFS_TTaskLauncher.class) {
				if (sInstance == null) {
					sInstance = new TGFS_TTaskLauncher();
				}
			}
		}
		return sInstance;
	}

	/** Get Task Launch Q without instantiating. */
	public static TGFS_TTaskLauncher GetInstance_() {
		// Returns null until GetInstance has been called once.
		return sInstance;
	}

	/** Constructor. */
	private TGFS_TTaskLauncher() {
		super();
		int kind;
		String text;
		Object tmp;
		iMode = TGFS_TDBG.GetInteger("tgf.launch", sLaunchOnly);
		iCons = null;
		// An odd mode means no console dump. If the stream cannot be created, iCons stays null and
		// dumping is skipped.
		if (iMode%2 > 0) {		//no console output
		} else {		//input/log
			try {
				iCons = new BG_THumanReadableOutputStream(System.out);
			} catch (Throwable t) {
			}
		}		//input/log

		//notification options... invent them now
			//this for one option...
		kind = TGFS_TDBG.GetInteger("tgf.notification", 0);
		// tgf.notification 0 selects e-mail; any other value selects an LM message.
		if (kind == 0) {
			text = sEMail;
		} else {
			text = sLMMsg;
		}
		tmp = new Hashtable(2);
		((Hashtable) tmp).put(sMethod, text);

		// One-element list holding a single options table. It is shared by every ticket whose
		// request asks for notification.
		iNotif = new BG_TList();
		iNotif.addElement(tmp);
	}

	/** Get user. */
	private Object GetUserInfo() {
		// Cached after the first non-null answer; a null result is retried on the next call.
		// Loss-prone user info is replaced by its binary form, so callers must handle both
		// BG_TUserInfo and BG_TDataBlock.
		if (iUserInfo == null) {
			iUserInfo = UserInfo.Who();
			if (iUserInfo != null) {
				if (((BG_TUserInfo) iUserInfo).IsLossProne()) {
					byte[] bin = ((BG_TUserInfo) iUserInfo).ToBGBinary();
					if (bin != null) {
						iUserInfo = new BG_TDataBlock(bin);
					}
				}
			}
		}
		return iUserInfo;
	}

	/** Get HJS proxy. Try to limit # of (re)connects. */
	private J_TProxy GetJobServerProxy() {
		// Created once. If construction throws, the trace is printed, null is returned and the
		// next call retries.
		if (iJProxy == null) {
			synchronized (iProxyLock) {
				if (iJProxy == null) {
					try {
						iJProxy = new J_TProxy(Finder.getHost());
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}
		return iJProxy;
	}

	/** Start thread (if necessary). */
	void Start() {
		// Idempotent. The unlocked check is repeated inside the lock. The queue is started before
		// the thread so its first GetHeadEntry does not throw.
		if (iThread != null && iThread.isAlive()) {
			return;
		}
		synchronized (this) {
			if (iThread == null || !iThread.isAlive()) {
				iQueue.StartWorking();
				iThread = new Thread(this, "TaskLauncherThread");
				iThread.setDaemon(true);
				iThread.start();
			}
		}
	}

 /** To be used externally, to announce 'shutdown'. */
	synchronized void Stop() {
		// Stopping the queue ends the worker's main loop. join then waits while it drains the
		// remaining entries. Start cannot pass its lock during this wait.
		TGFS_TDBG.TypeC(1, this, "Stop started");
		Msg.info((Component) null, "tgf.message.EMPTY_TASK_LAUNCH_QUEUE", new Object[0]);	//notify user
		iQueue.StopWorking();
		if (iThread != null) {
			try {
				iThread.join();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		iThread = null;
		TGFS_TDBG.TypeC(1, this, "Stop done");
	}

 /** Thread manager: read request from Q; hand over to subordinates. */
	public void run() {
		TGFS_TTaskLaunchRequest lJob;
		boolean             cont;
		TGFS_TDBG.TypeC(2, this, "Run started.");
		cont = true;
		// Only SimpleQueueNotActiveException ends the loop. Any other failure is printed and the
		// next entry is read, so one bad request does not stop the thread.
		while (cont) {		//Q state machine
			try {
				lJob = (TGFS_TTaskLaunchRequest) iQueue.GetHeadEntry();
				if (lJob != null) {
					ProcessRequest(lJob);
				}
			} catch (SimpleQueueNotActiveException e) {
				//signal: time to drop out...
				cont = false;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		// Entries left after a stop are still launched: the queue is reopened briefly and stopped
		// again. This drain ends early if processing stops the queue, for example when no
		// TaskManager or job server is found.
		if (!iQueue.IsEmpty()) {		// still something to 'run forward'?
			TGFS_TDBG.TypeC(2, this, "Emptying queue.");
				//assert: Q in 'disabled' state, so re-enable it, to praesent jobs...
			iQueue.StartWorking();
			cont = true;
			while (!iQueue.IsEmpty() && cont) {		//Q state machine
				try {
					lJob = (TGFS_TTaskLaunchRequest) iQueue.GetHeadEntry();
					if (lJob != null) {
						ProcessRequest(lJob);
					}
				} catch (SimpleQueueNotActiveException e) {
					//again we catch, so no-one will be bothered...
					cont = false;
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			iQueue.StopWorking();
		}
		TGFS_TDBG.TypeC(2, this, "Run stopped.");
		return;
	}

 /** Adding a request to the Q. Then start the worker thread. */
	void Launch(TGFS_TTaskLaunchRequest aJob) {
		// Enqueue before Start so a newly started thread finds the entry.
		iQueue.AddQueueEntry(aJob);
		Start();
	}

 /** Adding a request to the Q from a ticket, using empty launch options.
  * Then start the worker thread.
  * @param aTick The ticket to re-launch. */
	public void ReLaunch(AT_TTicket aTick) throws Exception {
		ReLaunch(aTick, iLaunchOptionsEmpty);
		return;
	}

 /** Adding a request to the Q from a ticket.
  * Then start the worker thread.
  * @param aTick The ticket to re-launch.
  * @param aLaunchOptions Launch options; null means empty options. */
	public void ReLaunch(AT_TTicket aTick, Hashtable aLaunchOptions) throws Exception
  {	TGF_TApplication lApp;
  	// Rejects unknown or non-relaunchable tasks with a localized Exception before anything is
  	// queued.
  	lApp = TGFS_TActions.GetApplication(aTick.TaskName());
  	if (lApp == null)
  	{	throw new Exception(Loc.translate("tgf.msg.NOT_AVAILABLE",
																			TGFS_TTicket.translateTaskName(aTick.TaskName())));
  	}
  	else if (!lApp.IsRelaunchable())
  	{	throw new Exception(Loc.translate("tgf.msg.NOT_RELAUNCHABLE"));
  	}
  	// Modifies the caller's ticket by removing its previous LogID.
  	aTick.TaskInfo().remove("LogID");
		Launch(new TGFS_TTaskLaunchRequest(null, new AT_TTicket[] { aTick }, aLaunchOptions == null ? iLaunchOptionsEmpty : aLaunchOptions));
		return;
	}

 /** Launch a single task via a (distributed) TaskManager.
  * @return The ID of the created task, or null if no TaskManager is available.
  * @param aHold If set, start task in 'paused' state. */
	private String LaunchTask(AT_TTicket anInput, BG_TList aParents, boolean aHold, String aCommentText, Hashtable aLaunchOptions) throws Exception {
		TM_TProxy    lTP;
		Date lDate;
		String lResult = null;

		// Without a TaskManager the queue is stopped and null is returned as the task ID.
		lTP = GetJTaskManager();
		if (lTP != null) {
			if (aLaunchOptions != null) {
				// A "HU" hold-until date takes precedence over aHold.
				lDate = (Date) aLaunchOptions.get("HU");
				if (lDate != null) {
					lResult = lTP.CreateTask(anInput, aParents, lDate);
				} else {
					lResult = lTP.CreateTask(anInput, aParents, aHold);
				}
			} else {
				lResult = lTP.CreateTask(anInput, aParents, aHold);
			}
			// The annotation is set only for non-empty text.
			if (aCommentText != null && aCommentText.length() > 0) {
				lTP.SetAnnotation(lResult, aCommentText);
			}
		} else {
			iQueue.StopWorking();
		}
		return lResult;
	}

 /** Process a single JobTicket, possibly 'ordered' to do subordinates... */
	private void ProcessRequest(TGFS_TTaskLaunchRequest aJob) {
		boolean lForEachInput;
		boolean lOk;
		int           ii;
		AT_TTicket            lTicket = null;
		BG_TURL               lURL;
		BG_TURL               lFolder;
		Object        lPrivTicket;
		Hashtable             lNewTInf;   //new TaskInfo
		String                lJName;
		Vector                lOut = null;
		Hashtable             lForcedJobTable;

		lPrivTicket = GetUserInfo();
		// Without a user the whole request is dropped silently.
		if (lPrivTicket == null) {
			return;
		}
		// Iterate-inputs requests launch each ticket once per request input, using that single
		// URL. Otherwise each ticket is launched once with its own inputs.
		lForEachInput = aJob.GetType().equals(TGFS_TTaskLaunchRequest.sIterateInputs);
	 //Catch up with all tickets
		try {
		 //reconnect? Try to re-create object... lazily.
	  	J_TProxy lProxy = GetJobServerProxy();
	  	// Without a job server the queue is stopped and the request dropped.
	  	if (lProxy == null) {
	  		iQueue.StopWorking();
	  		return;
	  	}
	  	// The do-while below runs at least once. An iterate-inputs request with no inputs still
	  	// launches each ticket once, with an empty input list.
	  	for (ii = 0; ii < aJob.iTickets.length; ++ii) {
				lTicket     = aJob.iTickets[ii];
				TGF_TApplication lApp = TGFS_TActions.GetApplication(lTicket.TaskName());
				// Device check applies only to device applications. NoSuchDevice is caught outside
				// this loop, so the remaining tickets of the request are skipped.
				if ((lApp instanceof TGF_TF2DApplication)) {		//only for 'devices'
					if (!TGFS_TActions.GetDeviceList(((TGF_TF2DApplication) lApp).getDeviceType()).contains(lTicket.DeviceName())) {
						throw new NoSuchDevice(lTicket.DeviceName());
					}
				}
				if (lPrivTicket instanceof BG_TUserInfo) {
					lTicket.SetUserName((BG_TUserInfo)lPrivTicket);
				} else {
					lTicket.SetUserName((BG_TDataBlock)lPrivTicket);
				}
				lTicket.SetCreationTime(new Date());
				lTicket.SetPriority(TL2TMPriority(aJob.iPriority));		//urgency

				if (aJob.iNotify) {
					lTicket.TicketInfo().put(sNotification, iNotif);
				}

				// Maps a primary input URL to a job that must be used instead of the inside-job
				// lookup. Null means no forced jobs.
				lForcedJobTable = aJob.iForcedJobTable;		//null allowed here...
                int subTaskIdx = 0;
                do {
                  iInputVec.removeAllElements();
                  if (lForEachInput) {			//1 run per input...
                    if (subTaskIdx < aJob.iInputs.length) {
                      // get url
                      lURL = aJob.iInputs[subTaskIdx].GetURL();

                      // check for forced jobs in this tgf job for the current URL (primary input document).
                      // If available: use jobID perspective for the inputs
                      Vector lIJOutput = null;
                      if (lForcedJobTable != null) {
                        // get job for this primary document
                        J_TJobWrapper lJobInfo = (J_TJobWrapper) lForcedJobTable.get(lURL);
                        if (lJobInfo != null) {
                          // get jobID values from job
                          lIJOutput = JW2Vec(lJobInfo);
                        }
                      }

                      lFolder = null;
                      // is insideJob dependency-analysis required for this workflow?
                      Boolean lIJ = (Boolean) lTicket.TicketInfo().get("FIJID");
                      if (lIJ != null && !lIJ) {
                        lOk = false;    // do not do insideJob, do not find a job
                      } else {
                        if (lIJOutput != null) {
                          // got it.
                          lOk = true;
                          lOut = lIJOutput;
                        } else {
                          // look through 'dependency analysis' logica... if applicable.
                          try {
                            // Result layout: [0] found flag, [1] job name, [2] job ID, [3] order
                            // ID, [4] job folder URL, optional [5] suborder ID. JW2Vec builds the
                            // same layout.
                            lOut = lProxy.InsideJob(lURL, true); // insideJob lookup.
                            lOk = ((Boolean) lOut.elementAt(0)).booleanValue();
                          } catch (Exception e5) {
                            lOk = false;
                            e5.printStackTrace();
                          }
                        }
                      }

                      if (lOk) {     //promote this ticket: 'job aware'...
                        lTicket.SetJobName((String) lOut.elementAt(1));
                        lTicket.SetJID((String) lOut.elementAt(2));		//store job ID info
                        lTicket.SetOrderId((String) lOut.elementAt(3));	// store order ID info
                        lFolder = (BG_TURL) lOut.elementAt(4);		//store path too
                        //add suborderID to jobinfo, if available in this processed job:
                        if (lOut.size() >= 6){
                            lTicket.SetSubOrderId(lOut.elementAt(5));	// store suborder ID info
                        }
                      } else {			//oops, we have to start over, without 'job-data'...
                        // The same ticket is reused for every input, so job data from the previous
                        // input must be cleared.
                        lTicket.SetJobName(null);
                        lTicket.SetJID(null);			//reset job ID info
                        lTicket.SetOrderId(null);		// reset order ID info
                        lTicket.SetSubOrderId(null);
                      }

                      lTicket.SetJobFolderURL(lFolder);

                      iInputVec.addElement(lURL);			//original input; no 'selections' etc.
                    }
                  } else {			//no lForEachInput yet!
                    Vector lInputs = lTicket.Inputs();
                    if (lInputs != null && lInputs.size() > 0) {
                      BG_TURL aURL = null;
                      if (lInputs.size() > 0) {
                        // Only the first input decides which job the ticket belongs to.
                        aURL = (BG_TURL) lInputs.elementAt(0);	//tricky... to see if _first_ input is a job...
                      }
                      lNewTInf = lTicket.TaskInfo();
                      // Both preset keys are consumed from the task info. If either is missing,
                      // both are discarded and a lookup is done instead.
                      lFolder = (BG_TURL) lNewTInf.remove("USE_JobFolderURL");
                      lJName = (String) lNewTInf.remove("USE_JobFolder");

                      // check for forced jobs in this tgf job for the current URL (primary input document).
                      // If available: use jobID perspective for the inputs
                      Vector lIJOutput = null;
                      if (lForcedJobTable != null) {
                        // get job for this primary document
                        J_TJobWrapper lJobInfo = (J_TJobWrapper) lForcedJobTable.get(aURL);
                        if (lJobInfo != null) {
                          // get jobID values from job
                          lIJOutput = JW2Vec(lJobInfo);
                        }
                      }

                      if (lFolder == null || lJName == null) {
                        lFolder = null;
                        lJName  = null;
                        lOk = false;
                        try {
                          if (aURL != null) {        //good. And see if we must look...
                            Boolean lIJ = (Boolean) lTicket.TicketInfo().get("FIJID");
                            if (lIJ == null || lIJ.booleanValue()) {
                              if (lIJOutput == null) {
                                // look through 'dependency analysis' logica... if applicable.
                                lOut = lProxy.InsideJob(aURL, true); // insideJob lookup.
                                lOk = ((Boolean) lOut.elementAt(0)).booleanValue();
                              } else {  // forced jobID info...
                                lOut = lIJOutput;
                                lOk = true;
                              }
                            }
                          }
                        } catch (Exception e6) {
                          lOk = false;
                          e6.printStackTrace();
                        }
                        if (lOk) {     //promote this ticket: 'job aware'...
                          lJName = (String) lOut.elementAt(1);
                          lFolder = (BG_TURL) lOut.elementAt(4);
                          lTicket.SetJID((String) lOut.elementAt(2));			//store job ID info
                          lTicket.SetOrderId((String) lOut.elementAt(3));		// store order ID info
                          //add suborderID to jobinfo, if available in this processed job:
                          if (lOut.size() >= 6){
                              lTicket.SetSubOrderId(lOut.elementAt(5));	// store suborder ID info
                          }
                        } else {			//oops, we have to start over, without 'job-data'...
                          lTicket.SetJobName(null);
                          lTicket.SetJID(null);			//reset job ID info
                          lTicket.SetOrderId(null);		// reset order ID info
                          lTicket.SetSubOrderId(null);
                        }
                      }
                      // On the preset-folder path only the name and folder change; job, order and
                      // suborder IDs keep their previous values.
                      lTicket.SetJobName(lJName);
                      lTicket.SetJobFolderURL(lFolder);
                    }
                  }


                  // Only per-input mode replaces the ticket's inputs with the single current URL.
                  if (lForEachInput) {			//rebuild stack
                    lTicket.SetInputs(iInputVec);
                  }
                  Thread.yield();

                  // Mode 0 or below launches nothing; the ticket is only dumped.
                  if (iMode >= sLaunchOnly) {    //real launch?
                  	Hashtable lHH = null;
										// The hold-until date travels as the "HU" option. Without
										// it lHH stays null and iHold decides.
										if (aJob.iHoldUntil != null) {
											lHH = new Hashtable(2);
											lHH.put("HU", aJob.iHoldUntil);
										}
										if (lTicket.JID() != null) {
											// The job actor is not set for the "nearlinejobs2ec"
											// task. A failure to set it is printed and the launch
											// continues.
											if (!"nearlinejobs2ec".equals(lTicket.TaskName())) {
												try {
													lProxy.SetJobActor(lTicket.JID() , lTicket.UserName().toString2());
												} catch (Exception e7) {
                                                    e7.printStackTrace();
												}
											}
										}
                  	//ensure there's nothing in this ticket which doesn't belong there...
                  	PreCleanTicket(lTicket, iParents != null ? iParents.size() > 0 : false);

                  	// Both routes get the same arguments; SourceType records which launcher was
                  	// used.
                  	if (aJob.iTaskLauncher == null) {		//no interposed launcher? just go ahead...
                  		lTicket.SetSourceType(sTaskLauncher);
                    	aJob.SetTaskID(LaunchTask(lTicket, iParents, aJob.iHold, aJob.iAnnotationText, lHH));		//1 central route...
										} else {
                  		lTicket.SetSourceType(aJob.iTaskLauncher.getClass().getName());
                    	aJob.SetTaskID(aJob.iTaskLauncher.LaunchTask(lTicket, iParents, aJob.iHold, aJob.iAnnotationText, lHH));		//1 central route...
										}
                  }

				  // Dump failures are ignored so they never block launching.
				  if (iCons != null) {
				    try {
						  iCons.WriteRawln(sSeparator);
						  iCons.WriteObject(lTicket);
						  iCons.WriteRawln(sSeparator);
				    } catch (Throwable t) {
				    }
				  }
                  Thread.yield();
                } while (lForEachInput && ++subTaskIdx < aJob.iInputs.length);
	  	}		//ordered tasks... done.
			} catch (NoSuchDevice e) {
		    // The task name falls back to "unknown" if no ticket was reached.
		    String lTaskName = "unknown";
		    if (lTicket != null) {
		    	lTaskName = lTicket.TaskName();
		    }
		    // substitute device name
				Msg.error(null, "tgf.message.TASK_LAUNCH_FAILED_INVALID_DEVICE", new Object[] { lTaskName, e.getMessage() });
			} catch (Exception e) {
				e.printStackTrace();
				String lMessage = e.toString();
				// BG_EException supplies its own message; other exceptions use toString.
				if (e instanceof BG_EException) {
					lMessage = ((BG_EException)e).GetMessage();
				}
		    String lTaskName = "unknown";
		    if (lTicket != null) {
		    	lTaskName = lTicket.TaskName();
		    }
		    // substitute message
				Msg.error(null, "tgf.message.TASK_LAUNCH_FAILED", new Object[] { lTaskName, lMessage });
			} catch (Throwable t) {
				t.printStackTrace();
			}		//catch up with process ticket exception handling

		return;
	}		//ProcessRequest

	// converts a JobWrapper object into the vector containing jobID information
	// which is returned by InsideJob
	private static Vector JW2Vec(J_TJobWrapper aJW) {
		// Mirrors the InsideJob layout with the found flag always TRUE, so a forced job always
		// counts as found. A suborder ID element is always present, possibly null.
		Vector lRet = new Vector(6);
		// InsideJob return value - 1
		lRet.addElement(Boolean.TRUE);
		// InsideJob return value - 2
		lRet.addElement(aJW.getName());
		// InsideJob return value - 3
		lRet.addElement(aJW.getJID());
		// InsideJob return value - 4
		lRet.addElement(aJW.getOrderId());
		// InsideJob return value - 5
		lRet.addElement(aJW.getUrl());
		// InsideJob return value - 6
		lRet.addElement(aJW.getSubOrderId());

		return lRet;
	}  //JW2Vec


 /** Low 'priority' for low prios, high for really high prios...
  * To limit display complexities (unlimited # of real prio values) */
	private int TL2TMPriority(int aPriority) {
		// Mapping: normal 0, low -50, high 50, interactive 127; any other value 0.
		int lReturn;
		if (aPriority == TGFS_ITaskLaunchOptionsModel.sNormalPriority.intValue()) {
			lReturn = 0;
		} else if (aPriority == TGFS_ITaskLaunchOptionsModel.sLowPriority.intValue()) {
			lReturn = -50;
		} else if (aPriority == TGFS_ITaskLaunchOptionsModel.sHighPriority.intValue()) {
			lReturn = 50;
		} else if (aPriority == TGFS_ITaskLaunchOptionsModel.sInteractivePriority.intValue()) {
			lReturn = 127;
		} else {
			lReturn = 0;
		}
		return lReturn;
	}

	/** Clean out JobTicket, in case this one is part of a WF-aware sequence. */
	private static void PreCleanTicket(AT_TTicket aJob, boolean aCarefulWithResults) {
		Hashtable lStuff;
		Vector    lV;
		Hashtable lH;
		Enumeration lEnum;
		// Clears results and outputs in place, then drops the SWFT and canvas IDs. Chained and
		// sequence sub-tickets are cleaned recursively.
		lStuff = aJob.Results();
		if (lStuff != null) {		//RealResults inside?
			lStuff.clear();
		}
		lV = aJob.Outputs();
		if (lV != null) {
			lV.removeAllElements();
		}
		if (!aCarefulWithResults) {
			lStuff = aJob.TaskInfo();
			lStuff.remove("ResultsFromPreviousTask");
		}
		aJob.SetSWFTID(null);		//not this one
		aJob.SetCanvasId(null);
		lH = aJob.TicketChain();		//pipe/seq(intermediate results)
		if (lH != null && lH.size() > 0) {
			lEnum = lH.elements();
			while (lEnum.hasMoreElements()) {
				PreCleanTicket((AT_TTicket) lEnum.nextElement(), false);
			}
		}
		if (aJob.IsSequence()) {		//sequence: clean the sub-tickets too
			lV = aJob.SequenceTickets();
			for (int ii = 0; ii < lV.size(); ++ii) {
				PreCleanTicket((AT_TTicket) lV.elementAt(ii), false);
			}
		}
	}

 /** Cached host; note: this cache doesn't know about changing hosts... */
	private static TM_TProxy GetJTaskManager() {
		// Only LaunchTask calls this, on the worker thread. A failed construction leaves null and
		// is retried on the next launch.
		if (sTMProxy == null) {
			try {
				sTMProxy = new TM_TProxy(Finder.getHost());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return sTMProxy;
	}

	/**
	 * Thrown when the ticket's device is not available for its task;
	 * the message is the device name.
	 */
	private static class NoSuchDevice extends Exception {
		public NoSuchDevice(String aDeviceName) {
			// The device name becomes the message, shown in the launch-failed error.
			super(aDeviceName);
		}
	}
} //TGFS_TTaskLauncher
