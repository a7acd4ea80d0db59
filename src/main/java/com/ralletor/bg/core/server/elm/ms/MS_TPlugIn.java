/*
 * Serves milestone requests for the "ms" element type and keeps each job's "ms.endjob" milestone
 * in step with job events. Initialize wires a milestone database wrapper, a reminder checker, a
 * milestone-name handler and the main milestone handler together, starts the reminder thread and
 * registers an internal event listener. Process reads the method name from key "M" and its
 * arguments from "P1" to "P3", then routes the call to the handler, the name handler or the
 * database wrapper. Initialize must run before Start, Process or any event, because they all use
 * the fields it sets.
 */
package com.ralletor.bg.core.server.elm.ms;

import com.ralletor.bg.core.server.bgmware.BGM_IClientConnection;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TCChecker;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoHandler;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/** PlugIn container class, responsible for handling milestone requests. */
public class MS_TPlugIn extends ELM_IPlugIn {

    private static Logger sLogger = Logger.getLogger(MS_TPlugIn.class);

    /**
     * Main milestone handler; Process and THandler go through it, and it is exported to other
     * plug-ins under the key "MSHandler".
     */
    private MS_THandler iHandler;
    private MS_TRMChecker iRMChecker;
    private MS_TMSNHandler iMSNHandler;
    /** Database wrapper for handling the milestone table */
    private MS_TDB iMSDB;
    private THandler iEventHandler;

    protected String GetElemTyp() {
        return "ms";
    }

    /**
     * The handler gets its framework, database, reminder checker, name handler and plug-in before
     * its own Initialize runs. The checker gets the handler only after that, because sending a
     * reminder updates the milestone through the handler.
     */
    public void Initialize(BG_TTree pConfig) {
        iMSDB = new MS_TDB(iFW.GetDB());
        iRMChecker = new MS_TRMChecker(iMSDB);
        iMSNHandler = new MS_TMSNHandler(iFW, iMSDB);
        iHandler = new MS_THandler();
        iHandler.SetFW(iFW);
        iHandler.SetDB(iMSDB);
        iHandler.SetRMChecker(iRMChecker);
        iHandler.SetMSNHandler(iMSNHandler);
        iHandler.SetElmPlugIn(this);

        iHandler.Initialize();
        iRMChecker.SetMSHandler(iHandler);
        iRMChecker.Start();

        // The listener is registered last, so job events only reach a handler that is fully wired.
        iEventHandler = new THandler();
        iFW.AddInternalEventListener(iEventHandler);
    }

    /**
     * Exports the milestone handler and the name handler under fixed keys; the capacity of 2
     * matches the two entries.
     */
    protected Hashtable GetCrossInjectables() {

        Hashtable injectables = new Hashtable(2);

        injectables.put("MSHandler", iHandler);
        injectables.put("MSNHandler", iMSNHandler);

        return injectables;
    }

    protected void SetCrossInjectable(String key, Object value) {
        if ((value != null) && (value instanceof TD_TTodoHandler)) {
            iHandler.SetTodoHandler((TD_TTodoHandler) value);
        }
    }

    public void Start() {
        super.Start();

        // check consistency of our tables
        if (iFW.GetDB().WaitUntilReachable(100)){
	        (new DB_TCChecker(iFW.GetDB(), "ms_dbcc", "WhenStarting")).run();
	    }
    }

    /**
     * Also reached from the "SHDED" event, so the listener takes itself off the framework from
     * inside its own HandleEvent.
     */
    public void StopIt() {
        sLogger.info("StopIt");
        iRMChecker.Stop();
        iFW.RemoveInternalEventListener(iEventHandler);
    }

    /**
     * This is a utility method for this plug-in. Its meant to be used just for code readability
     * purposes, but it's just a call to the GetJobInfo method of the ELM_IPlugIn
     */
    J_TJobWrapper GetJob(String pJID) throws Exception {
        return (J_TJobWrapper) GetJobInfo(pJID);
    }

    /**
     * Updates the info of the given job; a call to the UpdateJobInfo method of the ELM_IPlugIn
     */
    void UpdateJob(String pJID, Hashtable pDataVals) throws Exception {
        UpdateJobInfo(pJID, pDataVals);
    }

    /**
     * Every method name except "droptables" is matched case-sensitively. A name that matches
     * nothing, including a missing "M", ends in the exception at the bottom whose message starts
     * with "Que? ".
     */
    public Object Process(final BGM_TServer pConnMgr, final Hashtable pRequest) throws Exception {

        String oMthd = (String) pRequest.get("M");

        sLogger.debug("Process: " + oMthd);

        // "droptables" is checked before IsOK. Any failure while dropping is logged, and the call
        // still returns TRUE.
        if ("droptables".equalsIgnoreCase(oMthd)){
            try{
                iMSDB.DropTables();
            } catch (Throwable t) {
            	sLogger.error("", t);
            }
            return Boolean.TRUE;
        }

        // This check runs for every other method before dispatch, even when the request later
        // fails as unknown.
        iMSDB.IsOK(); // not interested in the return code

        if ("crea".equals(oMthd)) {
            MS_TWrapper mswrapper = (MS_TWrapper) pRequest.get("P1");

            return iHandler.CreateMilestone(mswrapper, true);

        } else if ("info".equals(oMthd)) {
            String msid = (String) pRequest.get("P1");

            return iHandler.GetInfo(msid);

        } else if ("del".equals(oMthd)) {

            // A String in P1 means one milestone id; P2 must then hold a non-null Boolean for the
            // automatic flag. Anything else in P1 is cast to a DB_TFilterSet, and the count of
            // deleted milestones is returned.
            Object o = pRequest.get("P1");
            if (o instanceof String) {
                // this the single delete case

                String msid = (String) o;
                Boolean automatic = (Boolean) pRequest.get("P2");

                boolean result = iHandler.DeleteMilestone(msid, automatic.booleanValue());

                return (result == true ? Boolean.TRUE : Boolean.FALSE);
            } else {
                // this must be a multiple delete case
                DB_TFilterSet filterset = (DB_TFilterSet) o;

                int result = iHandler.DeleteMilestones(filterset);
                return new Integer(result);
            }

        } else if ("upd".equals(oMthd)) {
            String msid = (String) pRequest.get("P1");
            Hashtable changes = (Hashtable) pRequest.get("P2");

            return new Integer(iHandler.UpdateMilestone(msid, changes, true));

        } else if ("qs".equals(oMthd)) {
            // Paged query protocol: "qs" starts a query for this client, "qg" fetches nRows rows
            // from rowStart of the query whose Integer id is in P1, and "qc" closes that query.
            DB_TFilterSet filterset = (DB_TFilterSet) pRequest.get("P1");
            Vector retcols = (Vector) pRequest.get("P2");
            // get the client id
            BGM_IClientConnection conn = pConnMgr.ClientConnectionOf(pRequest);
            String clid = conn.GetID();

            return iMSDB.QueryStart(filterset, retcols, clid);

        } else if ("qg".equals(oMthd)) {
            Integer qid = (Integer) pRequest.get("P1");
            Integer rowStart = (Integer) pRequest.get("P2");
            Integer nRows = (Integer) pRequest.get("P3");

            return iMSDB.Query(qid, rowStart, nRows);

        } else if ("qc".equals(oMthd)) {
            Integer qid = (Integer) pRequest.get("P1");

            return iMSDB.QueryClose(qid);

        } else if ("qa".equals(oMthd)) {
            // Unlike "qs", "qa" does not page: the handler returns all matching milestones in one
            // reply.
            DB_TFilterSet filterset = (DB_TFilterSet) pRequest.get("P1");
            Vector retcols = (Vector) pRequest.get("P2");
            // get the client id
            BGM_IClientConnection conn = pConnMgr.ClientConnectionOf(pRequest);
            String clid = conn.GetID();

            return iHandler.GetMilestones(filterset, retcols, clid);

        } else if ("ci".equals(oMthd)) {
            // get col info
            return iMSDB.ColInfo();

        } else if ("ci2".equals(oMthd)) {
            return iMSDB.MSNColInfo();

        } else if ("CD".equals(oMthd)) {
            // "CD" does nothing and only acknowledges with TRUE.
            return Boolean.TRUE;

        } else if ("RestoreCriticalData".equals(oMthd)) {
            Object obj = pRequest.get("P1");
            // Only a String kind in P1 is passed on to RestoreCriticalData; any other P1 gives
            // FALSE.
            if (obj instanceof String) {
                
                return RestoreCriticalData((String)obj, pRequest.get("P2"));
            
            } else {
                
                sLogger.debug(oMthd +": not for me");                
                return Boolean.FALSE;
            }

        } else if( "SaveCriticalData".equals(oMthd)) {

            sLogger.error(oMthd + ": not implemented");
            
            return Boolean.FALSE;
            
        } else if ("copy".equals(oMthd)) {

            // P1 holds source job ids and P2 target job ids; the count returned by the handler's
            // Copy is boxed as an Integer.
            Vector sjob_ids = (Vector) pRequest.get("P1");
            Vector tjob_ids = (Vector) pRequest.get("P2");
            return new Integer(iHandler.Copy(sjob_ids, tjob_ids));

        } else if ("msdg".equals(oMthd)) {
            return iMSNHandler.GetMSDefinitions();

        } else if ("msdgcpp".equals(oMthd)) {
            return iMSNHandler.GetMSDefinitionsCpp();

        } else if ("msdg1".equals(oMthd)) {
            String msid = (String) pRequest.get("P1");

            return iMSNHandler.GetMSName(msid);

        } else if ("msna".equals(oMthd)) {
            MS_TNameWrapper mswrapper = (MS_TNameWrapper) pRequest.get("P1");

            iMSNHandler.AddMSN(mswrapper);

            return Boolean.TRUE;

        } else if ("msnd".equals(oMthd)) {
            String msnid = (String) pRequest.get("P1");

            boolean result = iMSNHandler.DelMSN(msnid);

            return (result == true ? Boolean.TRUE : Boolean.FALSE);

        } else if ("msdu".equals(oMthd)) {
            String msnid = (String) pRequest.get("P1");
            Hashtable changes = (Hashtable) pRequest.get("P2");

            return new Integer(iMSNHandler.updateMilestoneDefinition(msnid, changes));

        } else if ("smsn".equals(oMthd)) {
            String id = (String) pRequest.get("P1");
            // Answers TRUE only when the name handler reports the id in P1 as a system milestone
            // name.
            if (iMSNHandler.IsSystemMSN(id)) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }

        }

        throw new Exception("Que? " + oMthd);
    }// End PlugIn Process

    /**
     * Restoring critical data is not implemented; always reports success.
     */
    private Boolean RestoreCriticalData(String pKind, Object pObjToRestore) throws Exception {
        return Boolean.TRUE;
    }

    // Creates the end-job milestone for the given job; problems are logged
    private void CreateEndJobMilestone(String pJID) {
        // get job info, name and duedate

        try {
            // A job that is not found is skipped without a log entry. Any Throwable is logged
            // rather than thrown, so event handling goes on.
            J_TJobWrapper jw = GetJob(pJID);
            if (jw != null){
                iHandler.CreateEndJobMilestone(pJID, jw.getName(), jw.getDueDate());
            }
        } catch (Throwable e){
        	sLogger.error("Problem while creating end-job milestone.",e);        
        }
    }
    
    // event handler for internal job events: keeps the end-job milestone
    // in sync with the job and removes the milestones of deleted jobs
    private class THandler implements EB_IHandler {
        THandler() {
        }

        /**
         * Events with no "Operation" are ignored; for the others "ID" is read as the job id, even
         * for "SHDED".
         */
        public void HandleEvent(Hashtable pEvent) {

            String oper = (String) pEvent.get("Operation");
            if (oper == null) {
                return;
            }

            String jobid = (String) pEvent.get("ID");
            if ("JobDeleted".equals(oper)) {

                // if a job is deleted, delete all the milestone for that job
                DB_TFilterSet filterset = new DB_TFilterSet();
                // Selects every milestone whose column at index 2 of MS_IIF.sCols equals the job
                // id; a failure is logged, and the job deletion event still completes.
                filterset.Add(new DB_TFilter(MS_IIF.sCols[2], " = ", jobid));
                try {
                    iHandler.DeleteMilestones(filterset);

                } catch (Throwable e) {
                    sLogger.error("Problem deleting milestones for job " + jobid, e);
                }

            } else if ("PrepareJobDeletion".equals(oper)) {

                // The target URL comes from the event's "JobURL" entry, and all of the job's
                // milestones are streamed there. No exception is caught in this branch.
                BG_TURL url = (BG_TURL) pEvent.get("JobURL");
                sLogger.info("PrepareForJobDeletion: streaming to " + url);
                // stream all milestones for this job to the given url
                iHandler.StreamAllMilestones(jobid, url);

            } else if ("JobUpdated".equals(oper)) {
                
                // JobUpdated events must carry a "data" table; the new due date is read from the
                // job column at index 6 of J_IIF.sJobCols.
                Hashtable pow = (Hashtable) pEvent.get("data");
                Date newdd = (Date) pow.get(J_IIF.sJobCols[6]);
                if (newdd == null) {
                    // only a changed due date is handled
                    return;
                }
                
                // update the due date for the end job milestone for this job
                // if it exists.
                MS_TWrapper w = iHandler.GetMilestone(jobid, "ms.endjob");
                if (w != null) {
                    // Date.equals compares milliseconds, so re-sending the same due date changes
                    // nothing. A later date updates only the milestone column at index 6 of
                    // MS_IIF.sCols.
                    if (!newdd.equals(w.getDueDate())){
                        sLogger.info("Updating the (existing) End Job milestones for job " + jobid);
                        Hashtable changes = new Hashtable(3);
                        changes.put(MS_IIF.sCols[6], newdd);
                        try {
                            iHandler.UpdateMilestone(w.getMSID(), changes, false);
                        } catch (Throwable t) {
                            sLogger.error("Problem updating the end job milestone failed for job " + jobid, t);
                        }
                    }
                } else {
                    // no end job milestone found for this job: create one
                    sLogger.info("Creating(2) End Job milestone for job " + jobid);
                    // A job that has no end-job milestone gets one at its first due-date change.
                    CreateEndJobMilestone(jobid);
                }
                
            } else if ("JobCreated".equals(oper)) {
                //check if a End of Job milestone exists
                MS_TWrapper w = iHandler.GetMilestone(jobid, "ms.endjob");
                // Creation is skipped when the milestone already exists, so a JobUpdated event
                // handled earlier cannot lead to a duplicate.
                if (w == null) {
                
                    sLogger.info("Creating(1) End Job milestone for job " + jobid);
                    CreateEndJobMilestone(jobid);
                }
            } else if ("SHDED".equals(oper)) {

                // Stops the reminder thread and unregisters this listener, but does not undo
                // Start.
                StopIt();
            }

        }
    }

}// End of Plug-in MiLeStones
