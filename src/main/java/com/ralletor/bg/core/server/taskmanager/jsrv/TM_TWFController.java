/*
 * Turns finished or failed tasks into their workflow follow-up tasks. When a task is about to
 * finish, the controller reads the chain or per-context routes from its results ticket and sorts
 * each produced file into a chain entry by true type. It then copies that entry's template ticket
 * once per group or once per file, creates the tasks, and defers their submission through a
 * runnable stored on the task. Failed tasks are queued and processed the same way on a separate
 * daemon thread, using the transparent route. Ticket copies come from a small pool of serializing
 * copiers, and file type lookups borrow file-server proxies from a second pool.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

final class TM_TWFController implements TM_IQueueListener  {

    private static Logger sLogger = Logger.getLogger(TM_TWFController.class);

    private static final String sWorkFlow     = "WorkFlow";
    private static final String sFork         = "Fork";
    private static final String sForkContinued= "Fork-WorkFlow";
    private static final String sHotFolder    = "HotFolder";
    private static final String siCutAutomate = "iCutAutomate";

    /**
     * TaskInfo key holding the BG_TURL of a ticket's input folder; read and written by
     * SetDefaultInputFolder and CreateNextTicket.
     */
    private static final String sInputFolder  = "Inputfolder";
    /**
     * TaskInfo key whose value marks a ticket's outputs as temporary, but only when it equals that
     * ticket's own TaskID; see MarkTicketOutTemp and IsMarkTicketOutTemp.
     */
    private static final String sTempOut      = "@T@";

    /**
     * CreateTasks divides this by 10, so the boosted tickets there gain one priority step.
     */
    private static final int sPrioBoost = 10;

    /**
     * Size limit of the FS_TProxy pool; the static block replaces it with the tm.fs.maxproxy
     * system property.
     */
    private static int sFSProxyMax = 5;

    // 75: CheckContinuation, otherwise CheckContinuationv2
    private static int sWFRouting  = 76;


    static {
        // Integer.getInteger returns the given default when the property is absent or not a valid
        // integer, so the fields keep 5 and 76 unless configured.
        sFSProxyMax = Integer.getInteger("tm.fs.maxproxy", 5);
        sWFRouting  = Integer.getInteger("tm.wf.routing", 76);
    }

    private TM_TController  iController;
    private TFSProxies      iFSPool;
    private TCopiers        iCPPool;
    private TWFCtxtLauncher iWFCtxtLauncher;
    /**
     * True type names for which PartitionOutputs asks ReconsiderNFTChain for a chain entry whose
     * task accepts that type, when no chain key matches.
     */
    private ArrayList       iNFTList;

    /**
     * Null means every chain is allowed. Otherwise each entry is an exact task name or a
     * "regex:"-prefixed pattern, and only chains containing a matching task are followed.
     */
    private String[] iChainOnlys;

    /**
     * Owns the queue and daemon thread that compute continuations of failed tasks away from the
     * caller's thread.
     */
    private TContinuationHandlerFailedTasks iContinuationHandlerFailedTasks;

    /**
     * Builds both resource pools (at most sFSProxyMax file-server proxies and three copiers) and
     * the failed-task handler. The handler's queue accepts submissions at once, but nothing is
     * processed until Start launches its thread.
     */
    TM_TWFController(TM_TController  theController) {
        iController = theController;
        iFSPool     = new TFSProxies(sFSProxyMax);
        iCPPool     = new TCopiers(3);
        iNFTList    = new ArrayList(5);
        iWFCtxtLauncher = new TWFCtxtLauncher();

        iNFTList.add("PDFSC");
        iNFTList.add("PDFPLA");
        iNFTList.add("PDFSTA");

        iContinuationHandlerFailedTasks = new TContinuationHandlerFailedTasks("ContinuationFailedTasks");
        iContinuationHandlerFailedTasks.setWFController(this);
        iContinuationHandlerFailedTasks.setTMController(iController);
    }


    /**
     * Must be called before failed-task continuations are processed; a repeated call starts no
     * second thread while one is running.
     */
    void Start() {
        iContinuationHandlerFailedTasks.Start();
    }


    /**
     * Stops the failed-task queue; the handler thread leaves its loop once the queue reports it is
     * no longer active.
     */
    void Stop() {
        iContinuationHandlerFailedTasks.Stop();
    }


    /**
     * Replaces the chain-only filter used by ConsiderChainOnlys and IsAChainOnly; passing null
     * lifts the restriction.
     */
    void SetChainOnlys(String[] theChainOnlys) {
        iChainOnlys = theChainOnlys;
        if (iChainOnlys != null) {
            sLogger.info("Setting CO to " + iChainOnlys.length);
        }
    }


    /**
     * Maps task names to the comma-separated input-format string that CalcContinuationTics uses as
     * its single chain key. Must be set before CreateTasksWFCtxt is called, because the lookup
     * dereferences this table.
     */
    void SetTasksInpFormats(Hashtable<String, String> theTaskInpFormats) {
        iWFCtxtLauncher.SetTasksInpFormats(theTaskInpFormats);
    }


    /**
     * Classifies a new task by its dependencies. Two or more give "der". Exactly one gives "wfe"
     * when the ticket has no LogID and "sub" otherwise. None gives "wfs" for a chained ticket and
     * "tsk" otherwise.
     */
    String CalcTaskType(AT_TTicket aTicket, BG_TList theDepIDs) {

    String aTT = null;

        if (theDepIDs.size() >= 2) {
            aTT = "der";
        } else if (theDepIDs.size() >= 1) {
            if (aTicket.LogID() == null) {
                aTT = "wfe";
            } else {
                aTT = "sub";
            }
        } else if (IsChainedTicket(aTicket)) {
            aTT = "wfs";
        } else {
            aTT = "tsk";
        }

    return aTT;
    }


//-----------------------------------------------------------------------------
//                  methods called by or from TM_TController
//-----------------------------------------------------------------------------

    public void HandleQueueEvent(Hashtable anEvent) {
        // Only task-executed events are handled; every other Operation value is ignored.
        if ("TE".equals((String) anEvent.get("Operation"))) {

            HandleTaskExecuted(anEvent);
        }
    }


    /**
     * The notify-as-event flag is set only around SetExecuted, so parent notifications raised
     * there go out as events. After the flag is cleared, delayed submits are checked. If the task
     * is now finished, its parents are notified directly and delayed submits are checked once more
     * after that notification.
     */
    void HandleFinishArrived(TM_TTask theExecutedTask, AT_TTicket theResultsTicket) {

        theExecutedTask.SetStage("");
        theExecutedTask.SetNotifyParentTasksAsEvent();

        theExecutedTask.SetExecuted(theResultsTicket);

            theExecutedTask.ClearNotifyParentTasksAsEvent();
            TM_TTask.CheckDelayedSubmits(theExecutedTask);

            if (theExecutedTask.IsFinished()) {
                theExecutedTask.NotifyParentTasksWhenFinished();
                TM_TTask.CheckDelayedSubmits(theExecutedTask);
            }

    }


    /**
     * A missing results ticket means the task did not complete. The TE_Exc flag then marks it
     * failed with an exception, otherwise TE_Can marks it canceled, and neither flag only logs an
     * error. A null flag object counts as false. State changes happen under TM_TTask.sMainDoor,
     * and any Throwable is discarded so the listener returns normally.
     */
    private void HandleTaskExecuted(Hashtable thePars) {
    // is called after the handling of the queue event

    TM_TTask anExecutedTask = null;
    Boolean anIsEXC = null, anIsCan = null;

    AT_TTicket aResultsTicket = (AT_TTicket) thePars.get("TE_Tic");

        anExecutedTask = (TM_TTask) thePars.get("TO");

        try {
            if (aResultsTicket == null) {

                anIsEXC = (Boolean) thePars.get("TE_Exc");
                boolean isEXC = (anIsEXC != null) ? anIsEXC.booleanValue() : false;

                synchronized(TM_TTask.sMainDoor) {
                    if (isEXC) {
                        // aResultsTicket is always null on this branch, so the failure is recorded
                        // without a results ticket.
                        anExecutedTask.SetFailedException(aResultsTicket);
                    } else {
                        anIsCan = (Boolean) thePars.get("TE_Can");
                        boolean isCan = (anIsCan != null) ? anIsCan.booleanValue() : false;
                        if (isCan) {
                            anExecutedTask.SetCanceled();
                        } else {
                            sLogger.error("HandleQueueEvent:unexpected");
                        }
                    }
                }

            } else {

                // For a transparent task the OutputsInfo grouping data is dropped before
                // SetExecuted; the continuation code ignores OutputsInfo for transparent tickets
                // anyway.
                if (TM_TTask.IsTransparent(aResultsTicket)) {
                    aResultsTicket.Results().remove("OutputsInfo");
                }

                synchronized(TM_TTask.sMainDoor) {
                    anExecutedTask.SetExecuted(aResultsTicket);
                }

            }

        } catch (Throwable e) {
        }

    return;
    }


//-----------------------------------------------------------------------------
//                  WorkFlow related methods
//-----------------------------------------------------------------------------

    void ConsiderTaskWhenFailed(TM_TTask theTask, AT_TTicket theResultsTicket) {
        try {
            iContinuationHandlerFailedTasks.SubmitFailedTask(theTask, theResultsTicket);
        } catch (Throwable e) {

        }
    }


    /**
     * Prepares continuations without submitting them; when any exist, they are attached to theTask
     * as a TDelayedSubmitter for later submission. Returns true when there is no continuation or
     * the task breaks the workflow. A breaking task still gets its continuations attached.
     */
    boolean ConsiderTaskAboutToFinish(TM_TTask theTask, AT_TTicket theResultsTicket) {

        TM_TTask aSubTasks[] = CreateContinuationTasks(theTask, theResultsTicket);
        boolean toTaskManager = true;
        // toTaskManager is passed as theIsDryRun, so nothing is submitted here. The result is
        // false whenever aSubTasks is a non-empty array, even one holding only null slots.
        boolean aWeStop = SubmitContinuationTasks(aSubTasks, toTaskManager);
        if (toTaskManager /*dry run*/ && !aWeStop) {
            theTask.SetContinuations(new TDelayedSubmitter(iController, aSubTasks));
        }

        if (!aWeStop && theTask.IsBreakWF()) {
            aWeStop = true;
        }

    return aWeStop;
    }


    /**
     * Produces one TM_TTask per continuation ticket, or null when there is no continuation. Only
     * the first creation phase runs here; the caller handles the second. Also registers the
     * executed ticket's outputs as temporary when the ticket is marked so and neither it nor any
     * continuation is transparent.
     */
    private TM_TTask[] CreateContinuationTasks(TM_TTask theTask, AT_TTicket theExecutedTicket) {

    AT_TTicket aTicketTemp[] = null;
    Hashtable  aNewKeysOnly = null;
    TM_TTask aContinuations[] = null;
    int aPossiblyTemp = 0;
    BG_TList aPars = null;

        // sWFRouting 75 selects the chain-based CheckContinuation; any other value uses the
        // route-based CheckContinuationv2.
        if (sWFRouting == 75) {
            aTicketTemp = CheckContinuation(theExecutedTicket);
        } else {
            aTicketTemp = CheckContinuationv2(theExecutedTicket);
        }

        if (aTicketTemp != null) {
            // Every continuation receives the same results table. It is copied only when an Audit
            // entry must be dropped, so the executed ticket's own Results keep their Audit entry.
            if (theExecutedTicket.Results() == null || theExecutedTicket.Results().size() <= 0) {
                aNewKeysOnly = null;
            } else {
                aNewKeysOnly = (Hashtable) theExecutedTicket.Results();
                if (aNewKeysOnly.containsKey("Audit")) {
                    aNewKeysOnly = new Hashtable (aNewKeysOnly);
                    aNewKeysOnly.remove("Audit");
                }
            }

            for (int i=0; i<aTicketTemp.length; i++) {
                if (aNewKeysOnly != null) {
                    aTicketTemp[i].TaskInfo().put("ResultsFromPreviousTask", aNewKeysOnly);
                } else {
                    // With no results, a ResultsFromPreviousTask entry copied in from the chain
                    // template is removed so it does not reach the continuation.
                    aTicketTemp[i].TaskInfo().remove("ResultsFromPreviousTask");
                }
            }
        }

        if (aTicketTemp != null) {
            aPars = new BG_TList();
            // Each continuation depends on the executed task, so that task's id is the single
            // parent entry.
            aPars.addElement(theTask.TaskId());
            aContinuations = new TM_TTask[aTicketTemp.length];
            String aQueueName = null;
            String aWFID = null;

            for (int i=0; i<aTicketTemp.length; i++) {
                try {
                    // aQueueName is assigned only on this branch. When the flag is off, every
                    // continuation gets null and the controller chooses the queue.
                    if (theTask.IsCheckForceFlowInQueue()) {
                        aQueueName = iController.FindForcedQueue(aTicketTemp[i]);
                    }

                    // A workflow break starts a new workflow: the continuation is created as "wfs"
                    // under the WF id "BreakWF" instead of as a "wfe" step of theTask's workflow.
                    if (theTask.IsBreakWF()) {
                        aWFID = "BreakWF";
                        aContinuations[i] = iController.CreateATaskP1("wfs", aTicketTemp[i], aPars, aWFID, false, false, aQueueName, null, false, null);
                    } else {
                        aWFID = theTask.WFId();
                        aContinuations[i] = iController.CreateATaskP1("wfe", aTicketTemp[i], aPars, aWFID, false, false, aQueueName, null, false, null);
                    }
                } catch (Throwable e) {
                    // A failed creation leaves a null slot, which the later submission code skips.
                    sLogger.error("Problem with task " + theTask.TaskId(), e);
                    aContinuations[i] = null;
                }
            }

            // checks the temp property of the outputs
            // of the task from which this ticket is the continuation ticket
            if (!TM_TTask.IsTransparent(theExecutedTicket)) {
                aPossiblyTemp = 1;		// initially true!
                // Example: with three continuation tickets where the second is transparent, the
                // loop stops after the second one and aPossiblyTemp ends at 0, so nothing is
                // registered.
                for (int i = 0; (aPossiblyTemp!=0) && (i<aTicketTemp.length); i++) {
                    if (TM_TTask.IsTransparent(aTicketTemp[i])) {
                        aPossiblyTemp=0;	// now false
                    }
                }
            }
        }

        try {
            // Registration needs both the non-transparent check above and an sTempOut marker equal
            // to the executed ticket's own TaskID. Failures here are logged and do not affect the
            // returned tasks.
            if (aPossiblyTemp != 0 && IsMarkTicketOutTemp(theExecutedTicket)) {
                RegisterAsTemporary(theTask.TaskId(), theExecutedTicket.Outputs(), theExecutedTicket.TaskInfo().get("OutputDir"));
            }
        } catch (Throwable e) {
            sLogger.error("", e);
        }

    return aContinuations;
    }


    /**
     * When theIsDryRun is false, each non-null task goes through CreateATaskP2, and a task that
     * throws is logged and does not count. Returns true only when the array is null or empty, or
     * every submission threw; null slots count as success.
     */
    private boolean SubmitContinuationTasks(TM_TTask theTaskas[], boolean theIsDryRun) {

    boolean aWeStop = true;

        if (theTaskas != null) {
            for (int i=0; i<theTaskas.length; i++) {
                try {
                    if (theTaskas[i] != null && !theIsDryRun) {
                        iController.CreateATaskP2(theTaskas[i]);
                    }
                    aWeStop = false;
                } catch (Throwable e) {
                    sLogger.error("", e);
                }
            }
        }

    return aWeStop;
    }


    /**
     *	checks whether the set {@link #iChainOnlys} have to be taken into account;
     *  if so, the tickets of the continuation is checked as to the task names;
     *  returns false if {@link #iChainOnlys} have to be taken into account and none of
     *  the tasks is in the set
     *
     *	@param theChain input parameter
     */
    private boolean ConsiderChainOnlys(Hashtable theChain) {

    boolean aConsiderIt = true;
    Enumeration anEnumEntries = null;

        try {
            if (iChainOnlys != null) {
                // The flag starts at false, so a chain with no listed task, or an exception while
                // scanning, blocks the continuation. The loop stops at the first match.
                aConsiderIt = false;
                anEnumEntries = theChain.elements();
                while (aConsiderIt==false && anEnumEntries.hasMoreElements()) {
                    aConsiderIt = IsAChainOnly(((AT_TTicket) anEnumEntries.nextElement()).TaskName());
                }
            }
        } catch (Throwable e) {
        }

    return aConsiderIt;
    }


    /**
     *	checks whether the task name is contained the set {@link #iChainOnlys}
     *
     *	@param theTaskName input parameter
     */
    private boolean IsAChainOnly(String theTaskName) {

    boolean aConsiderIt = false;

        if (iChainOnlys != null) {
            for (int j=0; !aConsiderIt && j<iChainOnlys.length; j++) {
                // The prefix "regex:" is six characters long, so substring(6) is the pattern, and
                // it must match the whole task name. Other entries need exact equality. Example:
                // "regex:PDF.*" accepts PDFSC but not XPDF.
                if (iChainOnlys[j].startsWith("regex:")) {
                    aConsiderIt = Pattern.matches(iChainOnlys[j].substring(6), theTaskName);
                } else {
                    aConsiderIt = iChainOnlys[j].equals(theTaskName);
                }
            }
        } else {
            aConsiderIt = true;
        }

    return aConsiderIt;
    }


    /**
     * Chain-based routing: the ticket's TicketChain maps chain keys to template tickets, and each
     * partition group of handed-on files becomes one or more copies of the template for its key.
     * Returns null when there is no chain, the chain is not licensed, or anything throws;
     * otherwise it returns an array, which may be empty.
     */
    private AT_TTicket[] CheckContinuation(AT_TTicket theOutputTicket) {

    AT_TTicket aNewTickets[] = null;
    boolean aCanHandleSpecialInputs = false;
    boolean oClassicWFCopyParams = true;

        try {

        Hashtable aChain = theOutputTicket.TicketChain();

        if (aChain != null && aChain.size() > 0) {

            if (!ConsiderChainOnlys(aChain)) {
                // missing rights
                sLogger.debug("Continuation not licensed.");
                return aNewTickets;
            }

            Object aRemSCIF = null;
            try {
                // SCIF is removed, not just read, so it affects only this one continuation pass.
                // When it is true, each continuation's input folder is reset from its own first
                // input instead of keeping the inherited folder.
                aRemSCIF = theOutputTicket.TaskInfo().remove("SCIF");
                if (Boolean.TRUE.equals(aRemSCIF)) {
                    aCanHandleSpecialInputs = true;
                }
            } catch (Throwable e) {
            }

        Object aPCCOObj = null;
        Boolean aPCCO = Boolean.FALSE;
            // A PCCO value that is not a Boolean is treated as false.
            aPCCOObj = theOutputTicket.TicketInfo().get("PCCO");
            if (aPCCOObj != null && (aPCCOObj instanceof Boolean)) {
                aPCCO = (Boolean) aPCCOObj;
            }

        BG_TURL aOutputs[] = null;

        Vector aBucketCp;

            // The files handed on are the outputs, except for a transparent ticket without PCCO,
            // whose inputs pass through.
            if (aPCCO) {
                aBucketCp = theOutputTicket.Outputs();
            } else if (TM_TTask.IsTransparent(theOutputTicket)) {
                aBucketCp = theOutputTicket.Inputs();
            } else {
                aBucketCp = theOutputTicket.Outputs();
            }
            aOutputs = OutLists2Arr(aBucketCp);

        // Grouping info, such as true-type patterns, is taken only from the OutputsInfo result of
        // a non-transparent ticket.
        Hashtable aGroupInfo = (theOutputTicket.Results() != null && !TM_TTask.IsTransparent(theOutputTicket)) ? (Hashtable) theOutputTicket.Results().get("OutputsInfo") : null;

            // if the input ticket is executed successfully then this ticket is
            // copied into tickets and added to the task manager;
            // the output (inputs if transparent) are partitioned according to the task specified for them
        Hashtable<String, Vector<BG_TURL>> aGroupedOutputs = PartitionOutputs(aGroupInfo, theOutputTicket.TaskName(), aChain, aOutputs);

            Vector aNewTicketsV = new Vector (2 + aOutputs.length);

            BG_TURL aInpFolder = null;
            Object aInputFolderObj = theOutputTicket.TaskInfo().get(sInputFolder);
            aInpFolder = (aInputFolderObj instanceof BG_TURL) ? (BG_TURL) aInputFolderObj : null;

            // the partitioned outputs of the executed ticket define the inputs
            // of the continuation ticket
            AT_TTicket aTicket = null;
            String aTrueType = null;
            Enumeration anEnum = aGroupedOutputs.keys();
            while (anEnum.hasMoreElements()) {

                aTrueType = (String) anEnum.nextElement();
                // Group keys are chain keys produced by PartitionOutputs; a template whose task
                // fails the chain-only filter is skipped.
                aTicket = (AT_TTicket) aChain.get(aTrueType);

                if (aTicket != null && IsAChainOnly(aTicket.TaskName())) {
                    // CreateNextTicket works on a copy, so the chain template itself is not
                    // altered here.
                    aTicket = CreateNextTicket(aTicket, theOutputTicket, aInpFolder, oClassicWFCopyParams);
                } else {
                    continue;
                }

                if (aTicket == null) {
                    sLogger.error("Problem copying continuation ticket");
		} else if (aTicket.CanHandleMultipleInput()) {

                    // A ticket that accepts multiple inputs receives the whole group in one task.
                    aTicket.SetInputs(aGroupedOutputs.get(aTrueType));
                    SetDefaultInputFolder(aTicket, aCanHandleSpecialInputs);
                    aNewTicketsV.addElement(aTicket);

                } else {
                    // now there are n copies of this ticket,
                    // each providing one of the aOutputs
                    aBucketCp = aGroupedOutputs.get(aTrueType);
		    // Example: a group [a, b, c] yields a copy holding a, a copy holding b, then the
		    // working ticket itself holding c. Each copy is taken after SetInputs, so it keeps its
		    // own single input while the working ticket is reused.
		    synchronized (aBucketCp) {

			for (int i=0; i<aBucketCp.size(); i++) {

			    Vector  aInputs = new Vector  (1);
			    aInputs.addElement(aBucketCp.elementAt(i));
			    aTicket.SetInputs(aInputs);
			    SetDefaultInputFolder(aTicket, aCanHandleSpecialInputs);

			    if (i == (aBucketCp.size()-1)) {
				aNewTicketsV.addElement(aTicket);
			    } else {
				aNewTicketsV.addElement(CopyTicket(aTicket));
			    }
			}
		    }
                }
            }

            aNewTickets = new AT_TTicket[aNewTicketsV.size()];
            aNewTicketsV.copyInto(aNewTickets);
        } else {
            if (sLogger.isDebugEnabled()) {
                sLogger.debug("CheckContinuation:no chain ticket at all.");
            }
        }

    } catch (Throwable e) {
        String aTaskIDString = " for task ";
        if (theOutputTicket != null) {
            aTaskIDString = aTaskIDString + theOutputTicket.ShortTaskID();
        }
        sLogger.error("Problem occured when examining continuation of WorkFlow" + aTaskIDString, e);
        aNewTickets = null;
    }

    return aNewTickets;
    }


    /**
     * Route-based routing: the ticket supplies one or more paths, each pairing a set of files with
     * its own chain, and each path is partitioned and copied like the chain-based version. Returns
     * null when there are no paths or an exception occurs.
     */
    private AT_TTicket[] CheckContinuationv2(AT_TTicket theTicket) {

    AT_TTicket aNewTickets[] = null;
    boolean aCanHandleSpecialInputs = false;
    boolean oClassicWFCopyParams = true;

        try {

        AT_TTicket.TWFPath aPaths[] = null;

        Object aRemSCIF = null;
        try {
            aRemSCIF = theTicket.TaskInfo().remove("SCIF");
            if (Boolean.TRUE.equals(aRemSCIF)) {
                aCanHandleSpecialInputs = true;
            }
        } catch (Throwable e) {
        }

        Object aPCCOObj;
        Boolean aPCCO = Boolean.FALSE;
            aPCCOObj = theTicket.TicketInfo().get("PCCO");
            if (aPCCOObj != null && (aPCCOObj instanceof Boolean)) {
                aPCCO = (Boolean) aPCCOObj;
            }

        // PCCO forces per-context routes. Otherwise a transparent ticket uses its transparent
        // route, and any other ticket has its transparency flag set to false before its
        // per-context routes are taken.
        if (aPCCO) {
            aPaths = theTicket.GetRoutesPerContext();
        } else {

            boolean isTransparent = true;
            // The condition reassigns isTransparent, so on the else branch it is false and
            // SetTransparency(false) runs only when the ticket's stored flag differs.
            if ((isTransparent = TM_TTask.IsTransparent(theTicket))) {
                aPaths = theTicket.GetRouteForTransparent();
            } else {
                if (theTicket.Transparency() != isTransparent) {
                    theTicket.SetTransparency(isTransparent);
                }
                aPaths = theTicket.GetRoutesPerContext();
            }
        }

        if (aPaths == null) {
            return aNewTickets;
        }

        // the tickets of the last path with a licensed chain are returned
        for (int aPath=0; aPath<aPaths.length; aPath++) {

            // A path's outputs become the continuation inputs; a path without outputs is skipped.
            BG_TURL aInputs[] = aPaths[aPath].getOutputs();

            if (aInputs == null || aInputs.length <= 0) {
                continue;
            }

        Hashtable aChain = aPaths[aPath].getTicketChain();

            if (aChain != null && aChain.size() > 0) {

                if (!ConsiderChainOnlys(aChain)) {
                    // missing rights
                    sLogger.debug("Continuation not licensed.");
                    continue;
                }

            Hashtable aGroupInfo = (theTicket.Results() != null && !TM_TTask.IsTransparent(theTicket)) ? (Hashtable) theTicket.Results().get("OutputsInfo") : null;

                // if the input ticket is executed successfully then this ticket is
                // copied into tickets and added to the task manager;
                // the output are partitioned according to the task specified for them
            Hashtable<String, Vector<BG_TURL>> aGroupedOutputs = PartitionOutputs(aGroupInfo, theTicket.TaskName(), aChain, aInputs);

            Vector aNewTicketsV = new Vector (2 + aInputs.length);

            BG_TURL aInpFolder = null;
            Object aInputFolderObj = theTicket.TaskInfo().get(sInputFolder);
            aInpFolder = (aInputFolderObj instanceof BG_TURL) ? (BG_TURL) aInputFolderObj : null;

                // the partitioned outputs of the executed ticket define the inputs
                // of the continuation ticket
            AT_TTicket aTicket = null;
            Vector     aBucketCp = null;
            String aTrueType = null;
            Enumeration anEnum = aGroupedOutputs.keys();
            while (anEnum.hasMoreElements()) {

                aTrueType = (String) anEnum.nextElement();
                aTicket = (AT_TTicket) aChain.get(aTrueType);

                if (aTicket != null && IsAChainOnly(aTicket.TaskName())) {
                    aTicket = CreateNextTicket(aTicket, theTicket, aInpFolder, oClassicWFCopyParams);
                } else {
                    continue;
                }

                aBucketCp = aGroupedOutputs.get(aTrueType);
                if (aTicket == null) {
                    sLogger.error("Problem copying continuation ticket");
		} else if (aTicket.CanHandleMultipleInput()) {

                    aTicket.SetInputs(aBucketCp);
                    SetDefaultInputFolder(aTicket, aCanHandleSpecialInputs);
                    aNewTicketsV.addElement(aTicket);

                } else {

                    // now there are n copies of this ticket,
                    // each providing one of the aInputs
		    synchronized (aBucketCp) {

                        for (int i=0; i<aBucketCp.size(); i++) {
    
                            Vector  aInputs2 = new Vector  (1);
                            aInputs2.addElement(aBucketCp.elementAt(i));
                            aTicket.SetInputs(aInputs2);
                            SetDefaultInputFolder(aTicket, aCanHandleSpecialInputs);

                            if (i == (aBucketCp.size()-1)) {
                                aNewTicketsV.addElement(aTicket);
                            } else {
                                aNewTicketsV.addElement(CopyTicket(aTicket));
                            }
			}
		    }
                }
            }

            // aNewTickets is replaced for every path that reaches this point. If paths 0 and 2
            // qualify, only path 2's tickets are returned, and skipped paths leave the earlier
            // result in place.
            aNewTickets = new AT_TTicket[aNewTicketsV.size()];
            aNewTicketsV.copyInto(aNewTickets);
        } else {
            if (sLogger.isDebugEnabled()) {
                sLogger.debug("CheckContinuationv2:no chain ticket at all.");
            }
        }

        }

    } catch (Throwable e) {
        String aTaskIDString = " for task ";
        if (theTicket != null) {
            aTaskIDString = aTaskIDString + theTicket.ShortTaskID();
        }
        sLogger.error("Problem occured when examining continuation of WorkFlow" + aTaskIDString, e);
        aNewTickets = null;
    }

    return aNewTickets;
    }


    /**
     * Continuation of a failed task always follows the transparent route, whatever the ticket's
     * PCCO or transparency settings. It builds tickets with CreateNextTicketWhenFailed, which
     * keeps the job identifiers, and unlike the success path it sets no input folder. Null means
     * no route or an exception.
     */
    private AT_TTicket[] CheckContinuationWhenFailed(AT_TTicket theFailedTask) {

    AT_TTicket aNewTickets[] = null;

        try {

        AT_TTicket.TWFPath aPaths[] = null;
        aPaths = theFailedTask.GetRouteForTransparent();
        if (aPaths == null) {
            return aNewTickets;
        }

        // the tickets of the last path with a licensed chain are returned
        for (int aPath=0; aPath<aPaths.length; aPath++) {

            BG_TURL aInputs[] = aPaths[aPath].getOutputs();
            if (aInputs == null || aInputs.length <= 0) {
                continue;
            }

        Hashtable aChain = aPaths[aPath].getTicketChain();

            if (aChain != null && aChain.size() > 0) {

                if (!ConsiderChainOnlys(aChain)) {
                    // missing rights
                    sLogger.debug("Continuation not licensed.");
                    continue;
                }

            Hashtable aGroupInfo = (theFailedTask.Results() != null && !TM_TTask.IsTransparent(theFailedTask)) ? (Hashtable) theFailedTask.Results().get("OutputsInfo") : null;

            Hashtable<String, Vector<BG_TURL>> aGroupedOutputs = PartitionOutputs(aGroupInfo, theFailedTask.TaskName(), aChain, aInputs);

            Vector aNewTicketsV = new Vector (2 + aInputs.length);

            AT_TTicket aTicket = null;
            Vector     aBucketCp = null;
            String aTrueType = null;
            Enumeration anEnum = aGroupedOutputs.keys();
            while (anEnum.hasMoreElements()) {

                aTrueType = (String) anEnum.nextElement();
                aTicket = (AT_TTicket) aChain.get(aTrueType);

                if (aTicket != null && IsAChainOnly(aTicket.TaskName())) {
                    aTicket = CreateNextTicketWhenFailed(aTicket, theFailedTask);
                } else {
                    continue;
                }

                aBucketCp = aGroupedOutputs.get(aTrueType);
                if (aTicket == null) {
                    sLogger.error("Problem copying (error)continuation ticket");
		    } else if (aTicket.CanHandleMultipleInput()) {

                    aTicket.SetInputs(aBucketCp);
                    aNewTicketsV.addElement(aTicket);

                } else {

                    // now there are n copies of this ticket,
                    // each providing one of the aInputs
                    synchronized (aBucketCp) {

                        for (int i=0; i<aBucketCp.size(); i++) {

                            Vector  aInputs2 = new Vector  (1);
                            aInputs2.addElement(aBucketCp.elementAt(i));
                            aTicket.SetInputs(aInputs2);

                            if (i == (aBucketCp.size()-1)) {
                                aNewTicketsV.addElement(aTicket);
                            } else {
                                aNewTicketsV.addElement(CopyTicket(aTicket));
                            }
            }
		}
                }
            }

            aNewTickets = new AT_TTicket[aNewTicketsV.size()];
            aNewTicketsV.copyInto(aNewTickets);
        } else {
            if (sLogger.isDebugEnabled()) {
                sLogger.debug("CheckContinuationWhenFailed:no chain ticket at all.");
            }
        }

        }

    } catch (Throwable e) {
        String aTaskIDString = " for task ";
        if (theFailedTask != null) {
            aTaskIDString = aTaskIDString + theFailedTask.ShortTaskID();
        }
        sLogger.error("Problem occured when examining (error)continuation of WorkFlow" + aTaskIDString, e);
        aNewTickets = null;
    }

    return aNewTickets;
    }


    /**
     * 	partitions theOutputs according to the true type for which there is a
     * 	task defined in theChain
     *
     *	@param theGroupInfo input parameter
     *	@param theTaskName input parameter
     *	@param theChain    input parameter
     *	@param theOutputs  input parameter
     */
    private Hashtable<String, Vector<BG_TURL>> PartitionOutputs(Hashtable theGroupInfo, String theTaskName, Hashtable theChain, BG_TURL theOutputs[]) {

    // The result maps a chain key to the files routed to it. Files whose type cannot be
    // determined, or whose type has no matching key, are left out, so the map can be empty.
    Hashtable  aGroupedOutputs = new Hashtable (4);
    Vector     aBucket = null;
    String     aTrueType = null;
    String     aTrueTypeKey = null;

            //  take the TrueTypePatterns into account.
        String aFixedTrueType = IsFixedNextStepForAll(theChain);
        Object[][] aPatterns = null;
        // Patterns are needed only when the chain does not already send everything to one key.
        if (aFixedTrueType == null) {
            aPatterns = ExtractTrueTypePatterns(theGroupInfo, theTaskName);
        }

        // now distribute theOutputs over the entries of theChain
        FS_TProxy aProxy = null;
        BG_TURL   aTURL = null;
        int anFSProxyCalls = 0;
        int anFSProxyExc   = 0;
        try {
            for (int i=0; i<theOutputs.length; i++) {

                aTURL = theOutputs[i];

                aTrueType = null;

                // With a fixed key every file goes there without any type detection, and aTrueType
                // stays null.
                if (aFixedTrueType != null) {
                    aTrueTypeKey = aFixedTrueType;
                } else {
                    if (aPatterns != null) {
                        aTrueType = CalcTrueTypeFrom(aTURL, aPatterns);
                    }

                    // The file-server proxy is the fallback for files that no pattern matched. One
                    // proxy is checked out on first need and reused for the rest of the loop.
                    if (aTrueType == null) {
                        if (aProxy == null) {
                            aProxy = (FS_TProxy) iFSPool.CheckOut();
                        }

                        if (aProxy != null) {
                            aTrueType = aProxy.TrueType(aTURL);
                            anFSProxyCalls++;
                        } else {
                            sLogger.error("Problem obtaining FSProxy for filetype determination of " + aTURL);
                        }
                    }
                    if (aTrueType == null) {
                        sLogger.error("Undetermined filetype for " + aTURL);
                        continue;
                    }
                    // GetMatchingChainEntry maps the detected type to a chain key, or to null if
                    // none fits.
                    aTrueTypeKey = AT_TTicket.GetMatchingChainEntry(theChain.keySet(), aTrueType);
                }

                if (aTrueTypeKey == null && iNFTList.contains(aTrueType)) {
                    // look for a chain entry whose task accepts this true type as input format
                    aTrueTypeKey = ReconsiderNFTChain(theChain, aTrueType);
                }

                // Files without a key are skipped; this is the normal case for outputs that no
                // chain entry handles.
                if (aTrueTypeKey == null) {
                    if (sLogger.isDebugEnabled()) {
                        sLogger.debug("No continuation defined for " + aTURL + " of type " + aTrueType);
                    }
                    continue;
                }

                aBucket = (Vector) aGroupedOutputs.get(aTrueTypeKey);
                if (aBucket == null) {
                    aBucket = new Vector  (5);
                    aGroupedOutputs.put(aTrueTypeKey, aBucket);
                }
                aBucket.addElement(aTURL);
                aBucket = null;
            }

        } catch (Throwable e) {
            // An exception ends the whole loop, so files after the failing one are not grouped.
            // The proxy is discarded instead of returned, and the finally block then sees it as
            // null.
            if (aProxy != null) {
                iFSPool.ThrowOut(aProxy);
                aProxy = null;
            }
            anFSProxyExc++;
            sLogger.error("Problem examining continuation for " + aTURL, e);

        } finally {
            // A proxy that survived the loop goes back to the pool, and the call and exception
            // counts feed GetDebugInfo.
            if (aProxy != null) {
                iFSPool.CheckIn(aProxy);
                aProxy = null;
            }
            if (anFSProxyCalls > 0) {
                iFSPool.IncrementTrueTypeCalls(anFSProxyCalls);
            }
            if (anFSProxyExc > 0) {
                iFSPool.IncrementTrueTypeExcs(anFSProxyExc);
            }
        }

    return aGroupedOutputs;
    }


    /**
     * Derives a runnable continuation from a chain template. The copy loses its outputs, results
     * and job identifiers and inherits user, output base name, input folder, job folder and an
     * adjusted priority from the executed ticket. HandleOutputSpec then sets its output directory.
     * An exception after copying is logged and the partly filled copy is still returned; the
     * result is null only when copying fails.
     */
    private AT_TTicket CreateNextTicket(AT_TTicket theNxtTicket, AT_TTicket theExecutedTicket, BG_TURL theInputFolder, boolean theClassicWFCopyParams) {

    AT_TTicket aTicket = null;

        aTicket = CopyTicket(theNxtTicket);
        if (aTicket != null) {
            try {
                aTicket.Outputs().removeAllElements();
                aTicket.Results().clear();
                aTicket.TakeOverUserName(theExecutedTicket);

                // Source type: Fork sources continue as sForkContinued, HotFolder and iCutAutomate
                // sources keep their type and source, and anything else is marked sWorkFlow.
                if (theExecutedTicket.SourceType().startsWith(sFork)) {
                    aTicket.SetSourceType(sForkContinued, null);
                } else if (theExecutedTicket.SourceType().startsWith(sHotFolder)) {
                    aTicket.SetSourceType(theExecutedTicket.SourceType(), theExecutedTicket.Source());
                }  else if (theExecutedTicket.SourceType().startsWith(siCutAutomate)) {
                    aTicket.SetSourceType(theExecutedTicket.SourceType(), theExecutedTicket.Source());
                } else {
                    aTicket.SetSourceType(sWorkFlow, null);
                }

                String anOBN;
                if ((anOBN = theExecutedTicket.OutputBaseName()) != null) {
                    aTicket.SetOutputBaseName(anOBN);
                }

                if (theInputFolder != null) {
                    aTicket.TaskInfo().put(sInputFolder, theInputFolder);
                }

                // Job and order identifiers are cleared here; CreateNextTicketWhenFailed copies
                // them from the failed ticket instead.
                aTicket.SetJID (null);
                aTicket.SetJobName (null);
                aTicket.SetOrderId(null);
                aTicket.SetSubOrderId(null);

                String aJFolder = null;
                if ((aJFolder = theExecutedTicket.JobFolder()) != null) {
                    aTicket.SetJobFolder(aJFolder);
                }

                BG_TURL aJFolderURL = null;
                if ((aJFolderURL = theExecutedTicket.JobFolderURL()) != null) {
                    aTicket.SetJobFolderURL(aJFolderURL);
                }

                // Example: an executed priority of 0 gives 10, 45 gives 60, and 80 stays 80; see
                // CalcNxtPriority.
                aTicket.SetPriority(CalcNxtPriority(theExecutedTicket.Priority()));

                // CalcContinuationTics passes false, so workflow parameters are carried over only
                // on the chain and route paths.
                if (theClassicWFCopyParams) {

                Hashtable aParamSet = null;
                    if ((aParamSet = theExecutedTicket.GetWFParams()) != null) {
                        aTicket.SetWFParams(theExecutedTicket.GetWFID(), aParamSet);
                    }
                }
                HandleOutputSpec(aTicket);

            } catch (Throwable e) {
                sLogger.error("Problem building continuation ticket", e);
            }
        }

    return aTicket;
    }


    /**
     * Failure-path counterpart of CreateNextTicket: job name, JID and order ids are kept. Source
     * type, input folder, workflow parameters and output spec stay as in the template.
     */
    private AT_TTicket CreateNextTicketWhenFailed(AT_TTicket theNxtTicket, AT_TTicket theFailedTicket) {

    AT_TTicket aTicket = null;

        aTicket = CopyTicket(theNxtTicket);
        if (aTicket != null) {
            try {
                aTicket.Outputs().removeAllElements();
                aTicket.Results().clear();
                aTicket.TakeOverUserName(theFailedTicket);

                String anOBN;
                if ((anOBN = theFailedTicket.OutputBaseName()) != null) {
                    aTicket.SetOutputBaseName(anOBN);
                }

                aTicket.SetJID (theFailedTicket.JID());
                aTicket.SetJobName (theFailedTicket.JobName());
                aTicket.SetOrderId(theFailedTicket.OrderId());
                aTicket.SetSubOrderId(theFailedTicket.SubOrderId());

                String aJFolder = null;
                if ((aJFolder = theFailedTicket.JobFolder()) != null) {
                    aTicket.SetJobFolder(aJFolder);
                }

                BG_TURL aJFolderURL = null;
                if ((aJFolderURL = theFailedTicket.JobFolderURL()) != null) {
                    aTicket.SetJobFolderURL(aJFolderURL);
                }

                aTicket.SetPriority(CalcNxtPriority(theFailedTicket.Priority()));

            } catch (Throwable e) {
                sLogger.error("Problem building continuation ticket", e);
            }
        }

    return aTicket;
    }


    /**
     * 	copies the contents of theOutputs in a BG_TURL array
     *
     *	@param theOutputs input parameter
     */
    private static BG_TURL[] OutLists2Arr(Vector theOutputs) {

    ArrayList anOutputsA = null;
    BG_TURL aOutputs[] = null;

        // copyInto throws when an element is not a BG_TURL, for example a nested Vector. The
        // fallback then flattens one level of nested Vectors and drops any other element type.
        try {
            aOutputs = new BG_TURL[theOutputs.size()];
            theOutputs.copyInto(aOutputs);
        } catch (Throwable e) {
            anOutputsA = new ArrayList (50);
            Object anOutVal = null;
            Enumeration anEnum = theOutputs.elements();
            while (anEnum.hasMoreElements()) {
                if ((anOutVal = anEnum.nextElement()) instanceof BG_TURL) {
                    anOutputsA.add(anOutVal);
                } else if (anOutVal instanceof Vector) {
                    anOutputsA.addAll((Vector) anOutVal);
                }
            }
            aOutputs = new BG_TURL[anOutputsA.size()];
            anOutputsA.toArray(aOutputs);
        }

    return aOutputs;
    }


    /*
     *  returns the first chain key whose task lists theTrueType2 among its input formats
     */
    private String ReconsiderNFTChain(Hashtable theChain, String theTrueType2) {
 
    String aNWrd   = null;
    AT_TTicket aValue = null;

        try {
            int     aPriority = -1;
            BG_TList anInputFormats = null;
            BG_TTree aTaskDefInfo = null;
            Iterator anIter = theChain.keySet().iterator();

            // Keys are tried in the Hashtable's iteration order. aNWrd doubles as the loop exit
            // and is reset to null whenever the task's InputFormats list lacks the type. Any
            // exception yields null.
            while (aNWrd == null && anIter.hasNext()) {
                aPriority = -1;
                aNWrd = (String) anIter.next();
                aValue = (AT_TTicket) theChain.get(aNWrd);
                aTaskDefInfo = iController.GetTaskDefInfo(aValue.TaskName());

                if (aTaskDefInfo != null) {
                    if ((anInputFormats = (BG_TList) aTaskDefInfo.GetDataOfChild("InputFormats", 47)) != null) {
                        aPriority = anInputFormats.indexOf2(theTrueType2);
                    }
                }
                if (aPriority < 0) {
                    aNWrd = null;
                }
            }
        } catch (Throwable e) {
            aNWrd = null;
        }

        return aNWrd;
    }


    /**
     * A single chain key containing '*' receives every file regardless of type. Any other chain,
     * including an empty one, returns null, and types are then detected per file. Example: a
     * one-entry chain keyed "*" yields "*".
     */
    private static String IsFixedNextStepForAll(Hashtable theChain) {

    String aFixedKey = null;

        if (theChain.size() == 1) {
            // only one task in the chain
            String aKey = (String) theChain.keys().nextElement();

            if (aKey.indexOf('*') >= 0) {
                aFixedKey = aKey;
            }
        }

    return aFixedKey;
    }


    /**
     * Reads the OutputsInfo TrueType Patterns vector, whose even positions hold regular
     * expressions and odd positions the type names they map to, and compiles the expressions
     * case-insensitively. An odd-length vector overruns the array and ends in the catch, as does a
     * wrong element type, so no patterns are used and types come from the file server.
     */
    private static Object[][] ExtractTrueTypePatterns(Hashtable theGroupInfo, String theTaskName) {

    Object[][] aPatterns = null;

        if (theGroupInfo == null) {
            return aPatterns;
        }

        try {
        Vector   aTypePatV = null;
        Hashtable aTInfo = (Hashtable) theGroupInfo.get("TrueType");

            if (aTInfo != null) {
                aTypePatV = (Vector) aTInfo.get("Patterns");
            }

            if (aTypePatV != null) {
                aPatterns = new Object[aTypePatV.size()/2][2];
        // the vector holds pattern/true type pairs;
        // construct the structure in such a way that is is immediately ready
        // to be used for the search of the true type
        Iterator anIter = aTypePatV.iterator();
        int i = 0;

                while (anIter.hasNext()) {
                    aPatterns[i][0] = Pattern.compile((String) anIter.next(), Pattern.CASE_INSENSITIVE);
                    aPatterns[i][1] = (String) anIter.next();
                    i++;
                }
            }
        } catch (Throwable e) {
            aPatterns = null;
            sLogger.error("Problem handling TrueTypePattern info of the task before task " + theTaskName);
        }

    return aPatterns;
    }


    /**
     * Matches each pattern against the whole file name in vector order. The first match wins, and
     * null means no pattern matched.
     */
    private static String CalcTrueTypeFrom(BG_TURL theTURL, Object[][] thePatterns) {

    String aTrueType = null;

        for (int i=0; i<thePatterns.length; i++) {

            if (((Pattern) thePatterns[i][0]).matcher(theTURL.FileName()).matches()) {
                aTrueType = (String) thePatterns[i][1];
                break;
            }
        }

    return aTrueType;
    }


    /**
     * A ticket counts as chained if it carries a non-empty TicketChain or at least one channel
     * name.
     */
    static boolean IsChainedTicket(AT_TTicket theTicket) {

    Hashtable aChain = null;
    boolean aIsChained = false;

        aChain = theTicket.TicketChain();
        if (aChain != null && aChain.size() > 0) {
            aIsChained = true;
        } else {
            aIsChained = theTicket.GetChannelNames().length > 0;
        }

    return aIsChained;
    }


    /**
     * Unchained tickets always take their output base name from the first input; chained tickets
     * keep a non-empty existing one.
     */
    static String HandleOutputBaseName(AT_TTicket theTicket) {

    boolean aForce = (IsChainedTicket(theTicket)) ? false : true;

        return SetDefaultOutputBaseName(theTicket, aForce);
    }


    /**
     * Returns the resulting name. When there are no inputs or the first input is null, this is the
     * existing name, which may be null or empty.
     */
    static String SetDefaultOutputBaseName(AT_TTicket theTicket, boolean theForce) {

    String anOBN = null;

        anOBN = theTicket.OutputBaseName();
        if (theForce || (anOBN == null || anOBN.length() <= 0)) {
        BG_TURL aTURL = null;

            if (theTicket.Inputs().size() > 0) {

                aTURL = theTicket.Inputs().elementAt(0);
                if (aTURL != null) {
                    anOBN = aTURL.FilePart();
                    theTicket.SetOutputBaseName(anOBN);
                }
            }
        }

    return anOBN;
    }


    /**
     * The folder is forced only for a standalone ticket, one that is not chained and has no
     * dependencies.
     */
    static BG_TURL HandleInputFolder(AT_TTicket theTicket, BG_TList theDepIDs) {

    boolean aForce = (!IsChainedTicket(theTicket) && theDepIDs.size() <= 0) ? true : false;

        return SetDefaultInputFolder(theTicket, aForce);
    }


    /**
     * Returns the folder now stored under sInputFolder: the parent of the first input when forced
     * or missing, otherwise the existing value. A value that is not a BG_TURL counts as missing.
     * With no inputs nothing is stored, and exceptions are discarded.
     */
    static BG_TURL SetDefaultInputFolder(AT_TTicket theTicket, boolean theForce) {

    BG_TURL aTURL = null;

        Object aInputFolderObj = theTicket.TaskInfo().get(sInputFolder);
        aTURL = (aInputFolderObj instanceof BG_TURL) ? (BG_TURL) aInputFolderObj : null;
    try {
        if (theForce || aTURL == null) {
        // put the folder of the first input into the task info
            if (theTicket.Inputs().size() > 0) {
            BG_TURL aNewTURL = null;

                aNewTURL = theTicket.Inputs().elementAt(0).Parent();
                aTURL = aNewTURL;
                theTicket.TaskInfo().put(sInputFolder, aNewTURL);
            }
        }
    } catch (Throwable e) {
    }

    return aTURL;
    }


   /**
    * The output directory is looked up first under OutputDir_TE, then under OutputDir. A chained
    * ticket with neither and no task destination gets the templated path that the debug message
    * calls temp. The final call passes false, which removes any sTempOut marker copied into the
    * ticket.
    */
   void HandleOutputSpec(AT_TTicket theTicket) {

   Hashtable aZZTaskInfo = theTicket.TaskInfo();
   Object anOutputDir = aZZTaskInfo.get("OutputDir_TE");
   boolean aPossiblyTemp = false;

        if (anOutputDir == null) {
            anOutputDir = aZZTaskInfo.get("OutputDir");
        }

        if (anOutputDir == null && IsChainedTicket(theTicket)) {
        String theTaskTarget =  theTicket.TaskDestination();

            if (theTaskTarget == null || theTaskTarget.length() <= 0) {
                sLogger.debug("HandleOutputSpec:setting outputdir to temp for " + theTicket.TaskName());
                theTicket.SetOutputDir("<jobtempurl/>/<id/>");
            }
        }

        MarkTicketOutTemp(theTicket, aPossiblyTemp);

    }


    /**
     * A true flag stores the ticket's own TaskID under sTempOut, and only if it has one; false
     * removes the key.
     */
    private static void MarkTicketOutTemp(AT_TTicket theTicket, boolean theIsTemp) {

    String aTID = null;

        if (theIsTemp) {
            if ((aTID = theTicket.TaskID()) != null) {
                theTicket.TaskInfo().put(sTempOut, aTID);
            }
        } else {
            theTicket.TaskInfo().remove(sTempOut);
        }

    }


    /**
     * True only when the marker equals this ticket's TaskID, so a marker carrying another id does
     * not count.
     */
    private static boolean IsMarkTicketOutTemp(AT_TTicket theTicket) {

    String aTID = (String) theTicket.TaskInfo().get(sTempOut);

        return (aTID == null) ? false : aTID.equals(theTicket.TaskID());
    }


    /**
     * Deep-copies a ticket by serializing it with a pooled TCopier and reading it back. Returns
     * null if anything fails, and the copier is checked back in every case.
     */
    private AT_TTicket CopyTicket(AT_TTicket theNewTicket) {

    AT_TTicket aCopy = null;
    TCopier aCP = null;

        try {
            aCP = (TCopier) iCPPool.CheckOut();
            aCopy = (AT_TTicket) aCP.Copy(theNewTicket);

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            iCPPool.CheckIn(aCP);
        }

    return aCopy;
    }


    /**
     * Raises a priority to the upper bound of its band: up to -118 becomes -118, up to -40 becomes
     * -40, up to 10 becomes 10, up to 60 becomes 60, and anything above 60 is kept. Example: -50
     * gives -40, and 11 gives 60.
     */
    private static int CalcNxtPriority(int thePrio) {

    int aNxtPrio = thePrio;

        if (thePrio <= -118) {
            aNxtPrio = -118;
        } else if (thePrio <= -40) {
            aNxtPrio = -40;
        } else if (thePrio <= 10) {
            aNxtPrio = 10;
        } else if (thePrio <= 60) {
            aNxtPrio = 60;
        }

    return aNxtPrio;
    }


    /**
     * Adds theIncDelta to the first theRange tickets, with the range clamped to the array length
     * and the priority capped at 127. Tickets of task swft get one extra step when below 127. With
     * a delta of 0 only swft tickets change. Equal priorities share one Byte object, cached from
     * the first ticket.
     */
    private static void IncrementPriority(AT_TTicket[] thePos, int theRange, int theIncDelta) {

    Byte aIncPrioB = null;
    Byte aPrioB = null;
    int  aPrio = 0;
    int  aRange = (theRange < thePos.length) ? theRange : thePos.length;

        for (int i=0; i<aRange; i++) {

            aPrio = thePos[i].Priority();
            aPrio+=theIncDelta;

            if (theIncDelta != 0) {
                if (aPrio > 127) {
                    aPrio = 127;
                }

                if (aIncPrioB == null) {
                    aPrioB = new Byte((byte) aPrio);
                    aIncPrioB = aPrioB;
                } else if (aPrio != aIncPrioB.intValue()) {
                    aPrioB = new Byte((byte) aPrio);
                } else {
                    aPrioB = aIncPrioB;
                }
                // swft tickets get one more
                if ("swft".equals(thePos[i].TaskName())) {
                    if (aPrio < 127) {
                        aPrioB = new Byte((byte) ++aPrio);
                    }
                }

                thePos[i].SetPriority(aPrioB);

            } else {
                if ("swft".equals(thePos[i].TaskName())) {

                    if (aPrio < 127) {
                        thePos[i].SetPriority(new Byte((byte) ++aPrio));
                    }
                }
            }
        }

        return;
    }


    /**
     * Registers each URL as a temporary file of theTaskID. When the output directory is a BG_TURL,
     * only URLs whose string form starts with its string form are registered; otherwise all are.
     * Example: directory /jobs/x registers /jobs/x/a.pdf but not /other/b.pdf.
     */
    private void RegisterAsTemporary(String theTaskID, Vector theTemps, Object theOutputDirObj) throws Exception {

    Enumeration anEnum = null;
    String anOutputs = null;

        anEnum = theTemps.elements();
        if (theOutputDirObj != null && (theOutputDirObj instanceof BG_TURL)) {
            anOutputs = ((BG_TURL) theOutputDirObj).toString2();
        } else {
            anOutputs = null;
        }

        while (anEnum.hasMoreElements()) {
        BG_TURL aTURL = (BG_TURL) anEnum.nextElement();

            if (anOutputs == null || (aTURL.toString2()).startsWith(anOutputs)) {
                iController.RegisterTempFile(theTaskID, aTURL, true);
            }
        }

    }


    /**
     * Delegates to the inner launcher, which creates and submits tasks at once instead of through
     * a TDelayedSubmitter.
     */
    Vector CreateTasksWFCtxt(AT_TTicket theActiveTicket, Vector theExecResults, AT_TTicket theExecutedTicket, boolean theLocked, String theQueueName) throws Exception {
        return iWFCtxtLauncher.CreateTasks(theActiveTicket, theExecResults, theExecutedTicket, theLocked, theQueueName);
    }


    /**
     * Pool state comes from each pool's own debug info; the two counters are totals accumulated by
     * PartitionOutputs.
     */
    Hashtable GetDebugInfo() {

    Hashtable thePoolStats = new Hashtable (4);

        thePoolStats.put("TCopiers  instances", iCPPool.GetDebugInfo());
        thePoolStats.put("FS_TProxy instances", iFSPool.GetDebugInfo());
        thePoolStats.put("TrueType calls", iFSPool.GetTrueTypeCalls());
        thePoolStats.put("TrueType exceptions", iFSPool.GetTrueTypeExcs());

    return thePoolStats;
    }


    /**
     * Pool of file-server proxies used for true-type detection, with counters of detection calls
     * and failures.
     */
    private static class TFSProxies extends DB_TResourcePool {

        private long iTrueTypeCalls = 0;
        private long iTrueTypeExcs  = 0;

        TFSProxies(int theMaxProxies) {
            super("FSProxies", -1, theMaxProxies, theMaxProxies);
        }


        void IncrementTrueTypeCalls(int theVal) {
            iTrueTypeCalls+=theVal;
        }


        void IncrementTrueTypeExcs(int theVal) {
            iTrueTypeExcs+=theVal;
        }


        Long GetTrueTypeCalls() {
            return new Long(iTrueTypeCalls);
        }


        Long GetTrueTypeExcs() {
            return new Long(iTrueTypeExcs);
        }


        /**
         * Connects to the host named in the bg.server property, or localhost; a failed
         * construction is printed and yields null.
         */
        public Object CreateResource() {

        FS_TProxy aFSProxy = null;

            try {
                aFSProxy =  new FS_TProxy(System.getProperty("bg.server", "localhost"));
            } catch (Exception e) {
                e.printStackTrace();
                aFSProxy = null;
            }

        return aFSProxy;
        }


        public boolean ValidateResource(Object theFSProxy) {
            return true;
        }


        /**
         * Expiring a proxy cancels its connection; any error during cancel is ignored.
         */
        public void ExpireResource(Object theFSProxy) {
            try {
                if (theFSProxy instanceof FS_TProxy) {
                    ((FS_TProxy) theFSProxy).CancelConnection();
                }
            } catch (Throwable e) {
                theFSProxy = null;
            }
        }

    }


    /**
     * Pool of at most the given number of TCopier instances; expiring a copier does nothing.
     */
    private static class TCopiers extends DB_TResourcePool {

        TCopiers(int theMaxCopiers) {
            super("TCopiers", -1, theMaxCopiers, theMaxCopiers);
        }

        public Object CreateResource() {
        return new TCopier();
        }

        public boolean ValidateResource(Object theFSProxy) {
            return true;
        }

        public void ExpireResource(Object theFSProxy) {
            return;
        }
    }


    /**
     * Makes deep copies through the BG object streams. Each call resets and refills the same
     * buffer, so one copier must not be used by two threads at once.
     */
    private static class TCopier {

    private BGM_TByteArrayOutputStream iBuf;
    private BG_TOutputStream           iOut;

        TCopier() {
            iBuf = new BGM_TByteArrayOutputStream(8192);
            iOut = new BG_TOutputStream(iBuf);
        }

        Object Copy(Object theNewTicket) throws IOException {

            // reset drops the previous copy's bytes before the new object is written.
            iBuf.reset();
            iOut.WriteObject(theNewTicket);
            BG_TInputStream aBIS = new BG_TInputStream(new ByteArrayInputStream(iBuf.GetBuf()));
        Object aCopy = aBIS.ReadObject();

        return aCopy;
        }
    }


    // submits the follow up tasks later on,
    // after the main sequence of task execution has completed
    private static class TDelayedSubmitter  implements Runnable {

        private TM_TController iController;
        private TM_TTask       iTasks[];

        TDelayedSubmitter(TM_TController theController, TM_TTask theTasks[]) {
            iController = theController;
            iTasks = theTasks;
        }


        /**
         * Runs the second creation phase for each non-null task; a failing task is logged and does
         * not stop the rest.
         */
        public void run() {

            if (iTasks != null) {
                for (int i=0; i<iTasks.length; i++) {
                    try {
                        if (iTasks[i] != null) {
                            iController.CreateATaskP2(iTasks[i]);
                        }
                    } catch (Throwable e) {
                        sLogger.error("", e);
                    }
                }
            }
        }

    }


    /**
     * Single-consumer worker: SubmitFailedTask enqueues (task, ticket) pairs, and run takes them
     * one at a time on a daemon thread, turning each into continuation tasks through
     * CheckContinuationWhenFailed.
     */
    private static class TContinuationHandlerFailedTasks implements Runnable {

    private String             iName;
    private Thread             iThread;
    private SimpleQueue        iQueue;
    private TM_TWFController   iWFController;
    private TM_TController     iTMController;

        TContinuationHandlerFailedTasks(String theName) {
            iName = theName;
            // The queue is activated at construction, so submissions are accepted even before
            // Start.
            iQueue = new SimpleQueue(100, 20);
            iQueue.StartWorking();
        }


        /**
         * Both controllers must be set before the thread handles an entry, because
         * HandleFailedTask dereferences them.
         */
        void setWFController(TM_TWFController theWFController) {
            iWFController = theWFController;
        }


        void setTMController(TM_TController theTMController) {
            iTMController = theTMController;
        }


        /**
         * Starts at most one thread while iThread is set; the daemon flag keeps the thread from
         * holding the JVM open.
         */
        void Start() {
            if (iThread == null) {
                iThread = new Thread(this, iName);
                iThread.setDaemon(true);
                iThread.start();
            }
        }


        void Stop() {
            iQueue.StopWorking();
        }


        void SubmitFailedTask(TM_TTask theTask, AT_TTicket theResultsTicket) {
            iQueue.AddQueueEntry(new SimpleQueueEntry(new Object[] {theTask, theResultsTicket}));
        }


        public void run() {

        boolean aTerminate = false;
        Object  aTTPair[] = null;

            // The loop ends when the queue stops, either because IsActive turns false or because
            // GetHeadEntry throws SimpleQueueNotActiveException. Any other failure is logged and
            // the next entry is taken.
            while (!aTerminate && iQueue.IsActive()) {
                try {
                    aTTPair = null;
                    aTTPair = (Object[]) iQueue.GetHeadEntry().GetTaskDescription();
                    HandleFailedTask((TM_TTask) aTTPair[0], (AT_TTicket) aTTPair[1]);

                } catch (SimpleQueueNotActiveException e) {
                    aTerminate = true;
                } catch (Throwable e) {
                    sLogger.error("", e);
                }
            }
            sLogger.info("TContinuationHandlerFailedTasks:stopped");
            // Clearing iThread lets a later Start create a new thread.
            iThread = null;
        }


        /**
         * Each continuation ticket becomes a task in the failed task's workflow; a null task gives
         * a null workflow id.
         */
        private void HandleFailedTask(TM_TTask theTask, AT_TTicket theFailedTicket) {

            AT_TTicket aNewTickets[] = null;

            try {
                aNewTickets = iWFController.CheckContinuationWhenFailed(theFailedTicket);
                if (aNewTickets != null) {
                    String aWFID = (theTask != null) ? theTask.WFId() : null;
                    for (int i=0; i<aNewTickets.length; i++) {
                        iTMController.CreateTask(aNewTickets[i], aWFID);
                    }

                }

            } catch (Throwable e) {
                sLogger.error("", e);
            }

        return;

        }

    }


    /**
     * Non-static, so it uses the enclosing controller's pools, iController and helper methods.
     * Builds and submits at once the continuation tasks of one active ticket over an explicit list
     * of execution results.
     */
    private class TWFCtxtLauncher {

    private Hashtable<String, String> iTasksInpFormats;

        TWFCtxtLauncher() {
        }


        void SetTasksInpFormats(Hashtable<String, String> theTasksInpFormats) {
            iTasksInpFormats = theTasksInpFormats;
        }


        /**
         * Unknown task names fall back to "*", which CalcContinuationTics turns into a fixed chain
         * key that takes every result.
         */
        private String CalcInputFormatsOfTask(String theTaskName) {

        String anInpFormats = null;

            anInpFormats = iTasksInpFormats.get(theTaskName);

        return (anInpFormats != null) ? anInpFormats : "*";
        }


        /**
         * Each result list alternates a task id or error message with the IndicesOf string of the
         * inputs that ticket used. Three TaskInfo entries of the active ticket are removed up
         * front, so they apply to this launch only.
         */
        Vector CreateTasks(AT_TTicket theActiveTicket, Vector theExecResults, AT_TTicket theExecutedTicket, boolean theLocked, String theQueueName) throws Exception {


        Vector aResTable = new Vector (10);		// first element: task ids and input indices, second element: errors and input indices
        Vector aResOK = new Vector (10);
        aResTable.addElement(aResOK);
        Vector aResNOK = new Vector (10);
        aResTable.addElement(aResNOK);


        String aTarget = (String) theActiveTicket.TaskInfo().remove("subcanvaslaunchnode");

        String aParentTaskID = (String) theActiveTicket.TaskInfo().remove("preferredcanvasparent");
        String aNWID = null;

        Integer aOverruledPrio = (Integer) theActiveTicket.TaskInfo().remove("swftoverruledprio");

        // An overruling priority other than 127 is rounded down to a multiple of 10. Example: 57
        // becomes 50, -7 becomes (-17/10)*10 = -10, and -20 becomes -30, because of the extra -10
        // before the truncating division. It is set on the executed ticket when there is one, so
        // CreateNextTicket's CalcNxtPriority starts from it, and otherwise on the active ticket.
        if (aOverruledPrio != null) {
        int anOverruledPriority = aOverruledPrio.intValue();

            if (aOverruledPrio.intValue() == 127) {
            } else if (anOverruledPriority >= 0) {
                anOverruledPriority = (anOverruledPriority / 10);
                anOverruledPriority = anOverruledPriority*10;
            } else {
                anOverruledPriority = (anOverruledPriority - 10) / 10;
                anOverruledPriority = anOverruledPriority*10;
            }

            if (theExecutedTicket != null) {
                theExecutedTicket.SetPriority(anOverruledPriority);
            } else {
                theActiveTicket.SetPriority(anOverruledPriority);
            }
        }

            AT_TTicket aTicketTemp[] = CalcContinuationTics(theActiveTicket, theExecResults, theExecutedTicket);

            if (aTicketTemp != null && theExecutedTicket != null) {

            Hashtable aNewKeysOnly = null;
                // Unlike CreateContinuationTasks, Audit and DefaultOutputContext are removed from
                // the executed ticket's own results table, and a table left empty is treated as no
                // results.
                if (theExecutedTicket.Results() == null || theExecutedTicket.Results().size() <= 0) {
                    aNewKeysOnly = null;
                } else {
                    aNewKeysOnly = (Hashtable) theExecutedTicket.Results();
                    aNewKeysOnly.remove("Audit");
                    aNewKeysOnly.remove("DefaultOutputContext");
                    if (aNewKeysOnly.size() <= 0) {
                        aNewKeysOnly = null;
                    }
                }

                for (int i=0; i<aTicketTemp.length; i++) {

                    if (aNewKeysOnly != null) {
                        aTicketTemp[i].TaskInfo().put("ResultsFromPreviousTask", aNewKeysOnly);
                    } else {
                        aTicketTemp[i].TaskInfo().remove("ResultsFromPreviousTask");
                    }
                }

                // There is no boost when the executed task is swft, results are missing, there are
                // six or fewer tickets, or tickets and results differ in number; then only swft
                // tickets gain one step. Otherwise the first quarter of the tickets, at least
                // three, gain sPrioBoost/10 = 1. Example: 20 tickets boost the first 5; 8 tickets
                // give 2, raised to 3.
                if ("swft".equals(theExecutedTicket.TaskName()) || theExecResults == null || aTicketTemp.length <= 6 || aTicketTemp.length != theExecResults.size()) {
                    TM_TWFController.IncrementPriority(aTicketTemp, aTicketTemp.length, 0);

                } else {
                    int aSubRange = aTicketTemp.length / 4;

                    if (aSubRange < 3) {
                        aSubRange = 3;
                    }
                    TM_TWFController.IncrementPriority(aTicketTemp, aSubRange, TM_TWFController.sPrioBoost/10);
                }
            }

        boolean aMarkTicketOutTemp = false;

            if (aTicketTemp != null) {
            BG_TList aPars;

                aPars = new BG_TList ();

                // The parent is the preferredcanvasparent entry when present, otherwise the
                // executed task; with neither, the list stays empty.
                if (aParentTaskID != null) {
                    aPars.addElement(aParentTaskID);
                } else if (theExecutedTicket != null) {
                    aPars.addElement(theExecutedTicket.TaskID());
                }

            TM_TTask aContinuations[] = new TM_TTask[aTicketTemp.length];

            String aQueueName = (theExecutedTicket != null) ? iController.FindForcedQueue(theExecutedTicket) : null;
            if (theExecutedTicket != null) {
                aNWID = theExecutedTicket.GetWFID();
            }
            // One buffer is reused for every IndicesOf call in this launch; IndicesOf clears it
            // each time and returns a String.
            StringBuffer sb = new StringBuffer(80);

                for (int i=0; i<aTicketTemp.length; i++) {
                    try {
                        // All tasks are created under the WF id "BreakPCRel" with the caller's
                        // lock flag, the subcanvaslaunchnode target and the caller's queue name.
                        aContinuations[i] = iController.CreateATaskP1("wfe", aTicketTemp[i], aPars, "BreakPCRel", theLocked, false, aQueueName, aTarget, false, theQueueName);
                        aResOK.addElement(aContinuations[i].TaskId());
                        aResOK.addElement(IndicesOf(sb, aTicketTemp[i].Inputs(), theExecResults));

                    } catch (Throwable e) {
                        sLogger.error("Problem with task ", e);
                        aContinuations[i] = null;
                        aResNOK.addElement(e.getMessage());
                        aResNOK.addElement(IndicesOf(sb, aTicketTemp[i].Inputs(), theExecResults));
                    }
                }

                // checks the temp property of the outputs
                // of the task from which this ticket is the continuation ticket
                if (theExecutedTicket != null && !TM_TTask.IsTransparent(theExecutedTicket)) {
                    aMarkTicketOutTemp = true;
                    for (int i = 0; (aMarkTicketOutTemp) && (i<aTicketTemp.length); i++) {
                        if (TM_TTask.IsTransparent(aTicketTemp[i])) {
                            aMarkTicketOutTemp = false;
                        }
                    }
                }
                // Submission happens at once here, not deferred; null slots from failed creations
                // are skipped.
                SubmitContinuationTasks(aContinuations, false);
            }

        return aResTable;
        }

	
	/**
     * 	builds the continuation tickets of theActiveTicket for theExecResults;
     *  the inputs are partitioned by the PartitionOutputs method
     */
    private AT_TTicket[] CalcContinuationTics(AT_TTicket theActiveTicket, Vector theExecResults, AT_TTicket theExecutedTicket) throws Exception {

    AT_TTicket aTicketTemp[] = null;
    boolean oClassicWFCopyParams = false;

        // The active ticket is prepared in place, with its ID removed, its output base name and
        // input folder forced from its own inputs, and its output directory resolved;
        // CreateNextTicket later copies it.
        theActiveTicket.TaskInfo().remove("ID");
        SetDefaultOutputBaseName(theActiveTicket, true);
        SetDefaultInputFolder(theActiveTicket, true);
        HandleOutputSpec(theActiveTicket);

        // theExecResults must not be null here; its elements become the files to partition.
        BG_TURL aCompOut[] = new BG_TURL[theExecResults.size()];
        theExecResults.toArray(aCompOut);

        String aTaskName = theActiveTicket.TaskName();
        String anInpFormats = CalcInputFormatsOfTask(aTaskName);
        Hashtable aChain = new Hashtable (2);
        // The chain has one key, the task's input-format string, mapped to the active ticket. A
        // "*" key makes IsFixedNextStepForAll route every result to it, while a specific format
        // list needs type detection.
        aChain.put(anInpFormats, theActiveTicket);
        String aTTypeTaskName = null;
        Hashtable aGroupInfo = null;

        if (theExecutedTicket != null) {
            aGroupInfo = theExecutedTicket.Results();
        }

        if (theExecutedTicket != null) {
            aTTypeTaskName = theExecutedTicket.TaskName();
        }

        if (aGroupInfo != null && !TM_TTask.IsTransparent(theExecutedTicket)) {
            aGroupInfo = (Hashtable) aGroupInfo.get("OutputsInfo");
        } else {
            aGroupInfo = null;
        }

        Hashtable<String, Vector<BG_TURL>> aGroupedOutputs = PartitionOutputs(aGroupInfo, aTTypeTaskName, aChain, aCompOut);

        AT_TTicket aTicket = null;
        Vector     aBucketCp = null;
        ArrayList  aNewTicketsV = null;
        aBucketCp = aGroupedOutputs.get(anInpFormats);

        if (aBucketCp != null && aBucketCp.size() > 0) {
            aNewTicketsV = new ArrayList(10);

            BG_TURL aInpFolder = null;
            Object aInputFolderObj = theActiveTicket.TaskInfo().get(sInputFolder);
            aInpFolder = (aInputFolderObj instanceof BG_TURL) ? (BG_TURL) aInputFolderObj : null;

            // Passing false skips carrying workflow parameters over from the executed ticket.
            aTicket = CreateNextTicket(theActiveTicket, theExecutedTicket, aInpFolder, oClassicWFCopyParams);
            if (aTicket.CanHandleMultipleInput()) {

                // Forcing resets the folder from each ticket's own first input, replacing the
                // folder that CreateNextTicket copied in.
                aTicket.SetInputs(aBucketCp);
                SetDefaultInputFolder(aTicket, true);
                aNewTicketsV.add(aTicket);

            } else {

                // now there are n copies of this ticket,
                // each providing one of the aInputs
                synchronized (aBucketCp) {

                    for (int i=0; i<aBucketCp.size(); i++) {

                        Vector  aInputs2 = new Vector  (1);
                        aInputs2.addElement(aBucketCp.elementAt(i));
                        aTicket.SetInputs(aInputs2);
                        SetDefaultInputFolder(aTicket, true);

                        if (i == (aBucketCp.size()-1)) {
                            aNewTicketsV.add(aTicket);
                        } else {
                            aNewTicketsV.add(CopyTicket(aTicket));
                        }
                    }
                }
            }
        } else {
            // With no matching results, a format list containing the item "none" still yields one
            // continuation without inputs. Example: "pdf,none" becomes ",pdf,none,", which
            // contains ",none,", while "nonexistent" does not match.
            if (("," + anInpFormats + ",").indexOf(",none,") >= 0) {
                aNewTicketsV = new ArrayList(2);
                aNewTicketsV.add(CreateNextTicket(theActiveTicket, theExecutedTicket, null, oClassicWFCopyParams));
            }
        }

        if (aNewTicketsV != null) {
            aTicketTemp = new AT_TTicket[aNewTicketsV.size()];
            aNewTicketsV.toArray(aTicketTemp);
        }

    return aTicketTemp;
    }


    /**
     * Lists each input's position in theExecResults, comma-separated, with -1 for an input not
     * found. Example: inputs [b, d] against results [a, b, c, d] give "1,3".
     */
    private String IndicesOf(StringBuffer sb, Vector theInputs, Vector theExecResults) {

        // Locks theExecResults while searching it.
        synchronized (theExecResults){
            sb.setLength(0);
            int k = 0;
            for (Iterator anIt = theInputs.iterator(); anIt.hasNext();) {
                int anIdx = theExecResults.indexOf(anIt.next());
                if (k>0) {
                    sb.append(",");
                }
                k++;
                sb.append(anIdx);
            }
        }
        return sb.toString();

    }
    }
}
