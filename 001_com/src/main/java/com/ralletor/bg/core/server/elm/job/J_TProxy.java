package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TOrderBy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * Job Proxy.
 */
public final class J_TProxy extends ELM_TProxy {
    static {
        // make sure that the Localization file is loaded first
        try {
            // Loads the "jobserver" localization database before any use, which MsgInfo2Str relies
            // on. Failures are swallowed so that class loading never fails because of it.
            Loc.addDatabase("jobserver");
        } catch(Throwable th) {
            // ignored
        }
    }
    /**
     * Name prefix for JobParams, and the category for T-name conversion.
     */
    public static final String sJPTemplPrefix = "jp." ;
    public static final String sJPTemplCategory = "jp" ;
    /**
     * Query id sentinel. An open query whose id equals -1 has no server-side query. Fetch, find
     * and close calls skip the RPC for it and return null or -1, or just clear the id.
     */
    private static final Integer sQueryNoResults = new Integer(-1) ;

    /**
     * Without server events, the length caches are filled in the constructor.
     */
    public J_TProxy(String iServer) throws Exception {
        super(iServer) ;
        ini1();
    }

    public J_TProxy(String iServer, boolean iWithServerEvents) throws Exception {
        super(iServer, iWithServerEvents);
        // With server events, ini1 is deferred until the connection observer reports TRUE.
        if (iWithServerEvents) {
            iSrv.setConnectionObserver(new TConnectedObserver()) ;
        } else {
            ini1();
        }
    }

    /**
     * Open queries are closed before the base class cancels the connection. Each close is tried on
     * its own with errors ignored, so one failure neither leaves the others open nor stops
     * super.CancelConnection.
     */
    public void CancelConnection() {
        if (iQueryJobsId != null) {
            try {
                QueryJobsClose();
            } catch (Throwable th) {
                // ignored
            }
        }
        if (iQueryCustomersId != null) {
            try {
                QueryCustomersClose();
            } catch (Throwable th) {
                // ignored
            }
        }
        if (iQueryOrdersId != null) {
            try {
                QueryOrdersClose();
            } catch (Throwable th) {
                // ignored
            }
        }
        super.CancelConnection();
    }

    /**
     * Fills the column length caches by calling each Length method once; the index passed only
     * selects the return value, which is discarded. The filled arrays are then handed to the
     * wrapper classes through SetLengths.
     */
    private void ini1() {
        JobColumnLength((short) 3);
        // A null cache means the fetch failed, and the wrapper's SetLengths is then skipped.
        if (iJobColLengths != null)
            J_TJobWrapper.SetLengths(iJobColLengths);
        OrdColumnLength((short) 1);
        if (iOrdColLengths != null)
            J_TOrderWrapper.SetLengths(iOrdColLengths);
        CatColumnLength((short) 1);
        if (iCatColLengths != null)
            J_TCatWrapper.SetLengths(iCatColLengths);
        CusColumnLength((short) 1);
        if (iCusColLengths != null)
            J_TCustomerWrapper.SetLengths(iCusColLengths);
        InkColumnLength((short) 2);
        if (iInkColLengths != null)
            J_TInkWrapper.SetLengths(iInkColLengths);
    }

    private class TConnectedObserver implements Observer {
        public void update(Observable iO, Object iArg) {
            // This runs on every TRUE notification. Caches already filled are not fetched again,
            // so later notifications only push the same arrays to the wrappers.
            if (Boolean.TRUE.equals(iArg)) {
                ini1();
            }
        }
    }

    /**
     * Get the name of a Job column.
     * @param iCol Job column number (short)
     * @return String Job column name
     */
    public static String JobColumnName(short iCol) {
        return J_IIF.sJobCols[iCol];
    }
    /**
     * This specific version of the Length call(s) must be called
     * once just after connection initiation.
     * @param iCol Job column number (short)
     * @return int size of Job column
     */
    public int JobColumnLength(short iCol) {
        int lRes = -1 ;
        // Lazy cache. The first call fetches the lengths of every job column in one RPC and keeps
        // them for the life of the proxy. A column missing from the reply gets -1. If the RPC
        // fails before the array exists, the cache stays null and the next call retries.
        if (iJobColLengths == null) {
            try {
                Hashtable lRPCMsg = MakeRPC("job", "jci", null, null, null) ;
                Hashtable lR = (Hashtable) iSrv.RPC(40000, lRPCMsg) ;
                iJobColLengths = new int[J_IIF.sJobCols.length] ;
                for (int i = 0; i < J_IIF.sJobCols.length; i++) {
                    Integer lL = (Integer) lR.get(J_IIF.sJobCols[i]) ;
                    iJobColLengths[i] = lL != null ? lL.intValue() : -1 ;
                }
                // On the first call, an out-of-range iCol is caught below and yields -1, with the
                // cache already filled. Later, in the else branch, the same index throws
                // ArrayIndexOutOfBoundsException to the caller.
                lRes = iJobColLengths[iCol] ;
            } catch(Throwable iTh) {
                // Every failure ends here and -1 is returned, so callers must read -1 as an
                // unknown length.
                iTh.printStackTrace() ;
                // don't rethrow
            }
        } else {
            lRes = iJobColLengths[iCol] ;
        }
        return lRes ;
    }
    /**
     * Get the name of a Job ink column.
     * @param iCol Job ink column number (short)
     * @return String Job ink column name
     */
    public static String InkColumnName(short iCol) {
        return J_IIF.sInkCols[iCol];
    }
    /**
     * This specific version of the Length call(s) must be called
     * once just after connection initiation.
     * @param iCol Job ink column number (short)
     * @return int size of Job ink column
     */
    public int InkColumnLength(short iCol) {
        int lRes = -1 ;
        // Same fetch-once-and-cache scheme as JobColumnLength, for ink columns.
        if (iInkColLengths == null) {
            try {
                Hashtable lRPCMsg = MakeRPC("job", "inkci", null, null, null) ;
                Hashtable lR = (Hashtable) iSrv.RPC(40000, lRPCMsg) ;
                iInkColLengths = new int[J_IIF.sInkCols.length] ;
                for (int i = 0; i < J_IIF.sInkCols.length; i++) {
                    Integer lL = (Integer) lR.get(J_IIF.sInkCols[i]) ;
                    iInkColLengths[i] = lL != null ? lL.intValue() : -1 ;
                }
                lRes = iInkColLengths[iCol] ;
            } catch(Throwable iTh) {
                iTh.printStackTrace() ;
                // don't rethrow
            }
        } else {
            lRes = iInkColLengths[iCol] ;
        }
        return lRes ;
    }
    /**
     * Get the name of a Order column.
     * @param iCol Order column number (short)
     * @return String Order column name
     */
    public static String OrdColumnName(short iCol) {
        return J_IIF.sOrdCols[iCol];
    }
    /**
     * This specific version of the Length call(s) must be called
     * once just after connection initiation.
     * @param iCol Order column number (short)
     * @return int size of Order column
     */
    public int OrdColumnLength(short iCol) {
        int lRes = -1 ;
        // Same fetch-once-and-cache scheme as JobColumnLength, for order columns.
        if (iOrdColLengths == null) {
            try {
                Hashtable lRPCMsg = MakeRPC("job", "oci", null, null, null) ;
                Hashtable lR = (Hashtable) iSrv.RPC(40000, lRPCMsg) ;
                iOrdColLengths = new int[J_IIF.sOrdCols.length] ;
                for (int i = 0; i < J_IIF.sOrdCols.length; i++) {
                    Integer lL = (Integer) lR.get(J_IIF.sOrdCols[i]) ;
                    iOrdColLengths[i] = lL != null ? lL.intValue() : -1 ;
                }
                lRes = iOrdColLengths[iCol] ;
            } catch(Throwable iTh) {
                iTh.printStackTrace() ;
                // don't rethrow
            }
        } else {
            lRes = iOrdColLengths[iCol] ;
        }
        return lRes ;
    }
    /**
     * Get the name of a Category column.
     * @param iCol Category column number (short)
     * @return String Category column name
     */
    public static String CatColumnName(short iCol) {
        return J_IIF.sCatCols[iCol];
    }
    /**
     * This specific version of the Length call(s) must be called
     * once just after connection initiation.
     * @param iCol Category column number (short)
     * @return int size of Category column
     */
    public int CatColumnLength(short iCol) {
        int lRes = -1 ;
        // Same fetch-once-and-cache scheme as JobColumnLength, for category columns.
        if (iCatColLengths == null) {
            try {
                Hashtable lRPCMsg = MakeRPC("job", "cci", null, null, null) ;
                Hashtable lR = (Hashtable) iSrv.RPC(40000, lRPCMsg) ;
                iCatColLengths = new int[J_IIF.sCatCols.length] ;
                for (int i = 0; i < J_IIF.sCatCols.length; i++) {
                    Integer lL = (Integer) lR.get(J_IIF.sCatCols[i]) ;
                    iCatColLengths[i] = lL != null ? lL.intValue() : -1 ;
                }
                lRes = iCatColLengths[iCol] ;
            } catch(Throwable iTh) {
                iTh.printStackTrace() ;
                // don't rethrow
            }
        } else {
            lRes = iCatColLengths[iCol] ;
        }
        return lRes ;
    }
    /**
     * Get the name of a JobParam column.
     * @param iCol JobParam column number (short)
     * @return String JobParam column name
     */
    static String JobParamColumnName(short iCol) {
        return J_IIF.sJobParamCols[iCol];
    }
    /**
     * This specific version of the Length call(s) must be called
     * once just after connection initiation.
     * @param iCol JobParam column number (short)
     * @return int size of JobParam column
     */
    public int JobParamColumnLength(short iCol) {
        int lRes = -1;
        // Same fetch-once-and-cache scheme as JobColumnLength, for JobParam columns; ini1 does not
        // prefetch this one.
        if (iJPColLengths == null) {
            try {
                Hashtable lRPCMsg = MakeRPC("job", "jpci", null, null, null);
                Hashtable lR = (Hashtable) iSrv.RPC(40000, lRPCMsg);
                iJPColLengths = new int[J_IIF.sJobParamCols.length];
                for (int i = 0; i < J_IIF.sJobParamCols.length; i++) {
                    Integer lL = (Integer) lR.get(J_IIF.sJobParamCols[i]);
                    iJPColLengths[i] = lL != null ? lL.intValue() : -1;
                }
                lRes = iJPColLengths[iCol];
            } catch (Throwable iTh) {
                iTh.printStackTrace();
                // don't rethrow
            }
        } else {
            lRes = iJPColLengths[iCol];
        }
        return lRes;
    }
    /**
     * Get the name of a Customer column.
     * @param iCol Customer column number (short)
     * @return String Customer column name
     */
    static String CusColumnName(short iCol) {
        return J_IIF.sCusCols[iCol];
    }
    /**
     * This specific version of the Length call(s) must be called
     * once just after connection initiation.
     * @param iCol Customer column number (short)
     * @return int size of Customer column
     */
    public int CusColumnLength(short iCol) {
        int lRes = -1;
        // Same fetch-once-and-cache scheme as JobColumnLength, for customer columns.
        if (iCusColLengths == null) {
            try {
                Hashtable lRPCMsg = MakeRPC("job", "cuci", null, null, null);
                Hashtable lR = (Hashtable) iSrv.RPC(40000, lRPCMsg);
                iCusColLengths = new int[J_IIF.sCusCols.length];
                for (int i = 0; i < J_IIF.sCusCols.length; i++) {
                    Integer lL = (Integer) lR.get(J_IIF.sCusCols[i]);
                    iCusColLengths[i] = lL != null ? lL.intValue() : -1;
                }
                lRes = iCusColLengths[iCol];
            } catch (Throwable iTh) {
                iTh.printStackTrace();
                // don't rethrow
            }
        } else {
            lRes = iCusColLengths[iCol];
        }
        return lRes;
    }

    /**
     * Convenienc method for CreateJob(iJob, pCopyTickets, null, null) (with the last two parameters null).
     * @param iJob Job structure to add
     * @param pCopyTickets boolean flag passed on to the server
     * @return String jobId
     * @throws Exception
     */
    public String CreateJob(J_TJobWrapper iJob, boolean pCopyTickets) throws Exception {
        return CreateJob(iJob, pCopyTickets, null, null) ;
    }
    /**
     * Create a job in the database; the dirty flags of the given job are cleared.
     * @param iJob Job structure to add
     * @param pCopyTickets boolean flag passed on to the server
     * @param iPrototypeJobId id of the prototype job, can be null
     * @param iCopyFlags boolean[] specifying what to copy from the prototype, can be null
     * @return String jobId
     * @throws Exception
     */
    public String CreateJob(J_TJobWrapper iJob, boolean pCopyTickets, String iPrototypeJobId, boolean[] iCopyFlags) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "jcrea", iJob,  pCopyTickets ? Boolean.TRUE : Boolean.FALSE , iPrototypeJobId);
        int lTimeOut = 180000;
        // iCopyFlags is optional. When given, it is sent as P4 and must have at least four
        // entries, because indexes 2 and 3 are read. Either of those set switches the timeout from
        // 180000 to 0.
        if (iCopyFlags != null) {
            lRPCMsg.put("P4", bA2BV(iCopyFlags));
            if (iCopyFlags[2]){
                lTimeOut = 0;
            }else if (iCopyFlags[3]){
                lTimeOut = 0;
            }
        }
        // This runs on every create, after the message is built and before the RPC: scope mode is
        // set to "PDF" and dirty flag 32768 is cleared.
        iJob.setScopeMode("PDF") ;
        iJob.ClearDirtyFlag(32768) ;
        String lNewJid = (String) iSrv.RPC(lTimeOut, lRPCMsg) ;
        if (lNewJid != null) {
            iJob.setJID(lNewJid) ;
        }
        // Flags are cleared even when the server returned no id. If the RPC throws, they stay set.
        iJob.ClearDirtyFlags() ; // the job is now stored in the server
        return lNewJid ;
    }
    /**
     * Convenienc method for ResurrectJob(_JDFTurl, _JID, null) (with Job equal to null).
     * @param _JDFTurl Turl pointing to the jdf
     * @param _JID id of the job
     * @return J_TJobWrapper returns the updated JobWrapper
     * @throws Exception
     */
    public J_TJobWrapper ResurrectJob(BG_TURL _JDFTurl, String _JID) throws Exception {
        return ResurrectJob(_JDFTurl,_JID,null);
    }

    /**
     * Resurrect a job in the database.
     * @param _JDFTurl Turl pointing to the jdf
     * @param _JID id of the job
     * @param _Job JobWrapper to create/update, can be null
     * @return J_TJobWrapper returns the updated JobWrapper, or null
     * @throws Exception
     */
    public J_TJobWrapper ResurrectJob(BG_TURL _JDFTurl, String _JID, J_TJobWrapper _Job) throws Exception {
        J_TJobWrapper restoredJob = null;
        Hashtable lRPCMsg = MakeRPC("job", "rsj", _JDFTurl, _JID, _Job);
        Object lRes = iSrv.RPC(90000, lRPCMsg);
        // Any reply that is not a job wrapper gives null.
        if (lRes != null && lRes instanceof J_TJobWrapper) {
            restoredJob = (J_TJobWrapper)lRes;
        }
        return restoredJob;
    }

    /**
     * Delete a job.
     * @param iJobId Id of the job record to delete
     * @param iDelArgs boolean[] specifying what to remove
     * @return boolean global success flag
     * @throws Exception
     */
    public boolean DeleteJob(String iJobId, boolean[] iDelArgs) throws Exception {
        // iDelArgs must not be null, because bA2BV reads its length while the message is built.
        // When iDelArgs[0] is false it needs at least two entries. Either of the first two flags
        // set gives timeout 0.
        Hashtable lRPCMsg = MakeRPC("job", "jdel", iJobId, bA2BV(iDelArgs), null) ;
        int lTimeOut = 180000;
        if (iDelArgs != null) {
            if (iDelArgs[0]){
                lTimeOut = 0;
            }else if (iDelArgs[1]){
                lTimeOut = 0;
            }
        }
        // A null or non-Boolean reply throws here instead of returning false.
        return ((Boolean) iSrv.RPC(lTimeOut, lRPCMsg)).booleanValue() ;
    }

    /**
     * Create a copy of a job with a new id and delete the source job.
     * @param iJob Job structure to add
     * @param pCopyTickets boolean flag passed on to the server
     * @param iPrototypeJobId id of the source job
     * @param iCopyFlags boolean[] specifying what to copy from the source job
     * @param iDelArgs boolean[] specifying how the source job is deleted
     * @return String jobId
     * @throws Exception
     */
    public String CopyDeleteJob(J_TJobWrapper iJob, boolean pCopyTickets, String iPrototypeJobId, boolean[] iCopyFlags, boolean[] iDelArgs) throws Exception {
        String lNewId = null;
        // Both arguments are checked before anything reaches the server.
        if (iPrototypeJobId == null) {
            throw(new Exception("Specify source Job.")) ;
        }
        if (iCopyFlags == null) {
            throw(new Exception("Specify source Job(2).")) ;
        }
        // The create runs first; if it throws, the source job is left untouched. The delete runs
        // only after a create that returned, and its result is ignored, so the new id is returned
        // even if deletion reports false.
        lNewId = CreateJob(iJob,pCopyTickets,iPrototypeJobId,iCopyFlags);

        DeleteJob(iPrototypeJobId, iDelArgs) ;
        return lNewId;
    }

    /**
     * Demote a job.
     * @param iJobId Id of the job to demote
     * @return boolean global success flag
     * @throws Exception
     */
    public boolean DemoteJob(String iJobId) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "jdem", iJobId, null, null) ;
        int lTimeOut = 180000;
        return ((Boolean) iSrv.RPC(lTimeOut, lRPCMsg)).booleanValue() ;
    }

    /**
     * Move job to another location.
     *
     * @param iJobId Id of the job to move
     * @param iTargetTurl Turl of the target location
     * @param iDelSource boolean flag passed on to the server
     * @param iExact boolean flag passed on to the server
     * @return boolean Global success flag.
     * @throws Exception
     */
    public boolean ReLocateJob(String iJobId, BG_TURL iTargetTurl, boolean iDelSource, boolean iExact) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "jrel", iJobId, iTargetTurl, iDelSource ? Boolean.TRUE : Boolean.FALSE) ;
        lRPCMsg.put("P4", iExact ? Boolean.TRUE : Boolean.FALSE) ;
        int lTimeOut = 0;
        return ((Boolean) iSrv.RPC(lTimeOut, lRPCMsg)).booleanValue() ;
    }

    /**
     * Archive a job.
     *
     * @param iJobId String specifying the id of the job to archive
     * @param iArch String specifying the archive
     * @return boolean Global success flag.
     * @throws Exception
     */
    public boolean ArchiveJob(String iJobId, String iArch) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "jarch", iJobId, iArch, null) ;
        int lTimeOut = 180000;
        return ((Boolean) iSrv.RPC(lTimeOut, lRPCMsg)).booleanValue() ;
    }

    /**
     * Update a job record in db with the dirty fields of the given JobWrapper;
     * does nothing if there are no fields to update. The dirty flags are
     * cleared when the server reports a positive count.
     *
     * @param iJob Job editing wrapper to persist/update in db.
     * @return int result count of the server, -1 if nothing was sent.
     * @throws Exception
     */
    public int UpdateJob(J_TJobWrapper iJob) throws Exception {
        int lRet = -1 ;
        // A null from GetColsToUpd means there is nothing to send: no RPC is made and the result
        // is -1.
        Hashtable lStuffsToUpdate = iJob.GetColsToUpd() ;
        if (lStuffsToUpdate != null) {
            Hashtable lRPCMsg = MakeRPC("job", "jupd", iJob.getJID(), lStuffsToUpdate, null) ;
            int lTimeOut = 180000;
            lRet = ((Integer) iSrv.RPC(lTimeOut, lRPCMsg)).intValue() ;
            // Flags are kept when the server reports 0, so a later UpdateJob resends the same
            // fields.
            if (lRet > 0) {
                iJob.ClearDirtyFlags() ;
            }
        }
        return lRet ;
    }

    /**
     * Apply a template ticket to a Job.
     * @param iJobId Job to templ
     * @param iTicket Ticket to apply
     * @param iPreparation boolean array with options for the templating
     * @throws Exception
     */
    public void ApplyTemplJob(String iJobId, String iTicket, boolean[] iPreparation) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "japplytempl", iJobId, iTicket, bA2BV(iPreparation)) ;
        // 60 * 60 * 1000 = 3,600,000, the same value the query Open calls use.
        int lTimeOut = 60 * 60 * 1000;
        iSrv.RPC(lTimeOut, lRPCMsg) ;
    }

    /**
     * Fetch a job data from database.
     * @param iJobId String specifying the id of the job whose info is being requested.
     * @return The requested info; null if the job is not found.
     * @throws Exception
     */
    public J_TJobWrapper GetJob(String iJobId) throws Exception {
        if (iJobId == null) {
            return null ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "jinfo", iJobId, null, null);
        int lTimeOut = 180000;
        Object lRes = iSrv.RPC(lTimeOut, lRPCMsg);
        if (lRes instanceof J_TJobWrapper) {
            return (J_TJobWrapper) lRes ;
        }
        return null ;
    }

    /**
     * Fetch a unique job data from database specified by combination of orderId and externalJobId.
     * @param iOrderId String specifying the Order Id to query
     * @param iExternalJobId String specifying the external Job Id to query
     * @return The requested info; null if no job is found for the given query.
     * @throws Exception
     */
    public J_TJobWrapper GetJobByOrder(String iOrderId, String iExternalJobId) throws Exception {
        if (iOrderId == null) {
            return null ;
        }
        J_TJobWrapper lJob = null;
        // A null or empty external id is treated as absent. The filter then matches rows whose
        // column code 2 IS NULL.
        boolean lUseExternId = (iExternalJobId != null && iExternalJobId.length() > 0);
        DB_TFilterSet lFilt = new DB_TFilterSet();
        if (lUseExternId) {
            lFilt.Add(new DB_TFilter(JobColumnName((short) 2), " = ", iExternalJobId)) ;
        } else {
            lFilt.Add(new DB_TFilter(JobColumnName((short) 2), " IS NULL ", null)) ;
        }
        lFilt.Add(new DB_TFilter(JobColumnName((short) 1), " = ", iOrderId));
        lFilt.AddAnd() ;
        // Results are ordered by column code 5 and only the first row is kept, so with several
        // matches that ordering decides which job is returned.
        short[] lOB = new short[1] ;
        lOB[0] = 5;
        J_TJobWrapper[] lJobs = QueryJobsAll(lFilt, lOB);
        if (lJobs != null && lJobs.length > 0) {
            lJob = lJobs[0];
        }
        return(lJob);
    }

    /**
     * Fetch all job data from database specified by orderId.
     * @param iOrderId String specifying the Order Id to query
     * @return The requested jobs; null if the order id is null.
     * @throws Exception
     */
    public J_TJobWrapper[] GetJobsByOrder(String iOrderId) throws Exception {
        if (iOrderId == null) {
            return null ;
        }
        DB_TFilterSet lFilt = new DB_TFilterSet();
        lFilt.Add(new DB_TFilter(JobColumnName((short) 1), " = ", iOrderId));
        return(QueryJobsAll(lFilt, null));
    }

    /**
     * Fetch a job data from database: try by job id first, then by job name.
     * @param iIdOrName String specifying either job id or job name
     * @return J_TJobWrapper The requested info; null if the job is not found.
     * @throws Exception
     */
    public J_TJobWrapper GetJobByIDOrName(String iIdOrName) throws Exception {
        if (iIdOrName == null) {
            return null ;
        }
        // first assume the presented object is the jobid
        J_TJobWrapper lRet = GetJob(iIdOrName);
        // The id lookup comes first. A name shared by several jobs returns only the first row of
        // an unordered query.
        if (lRet==null) { // not found, so try to find the name
            DB_TFilterSet lF = new DB_TFilterSet() ;
            lF.Add(new DB_TFilter(JobColumnName((short) 3), " = ", iIdOrName)) ;
            J_TJobWrapper[] lGJobs = QueryJobsAll(lF, null) ;
            if (lGJobs != null && lGJobs.length > 0) {
                lRet = lGJobs[0] ;
            }
        }
        return lRet ;
    }

    /**
     * This function retrieves a job data from database specified by combination
     * of orderId and customerId.
     * @param iOrderId String specifying the Order Id to query
     * @param iCustomerId String specifying the Cutomer Id to query
     * @return J_TJobWrapper The requested info; null if no job is found for the given query.
     * @throws Exception
     */
    public J_TJobWrapper GetJobByCustomer(String iOrderId, String iCustomerId) throws Exception {
        if (iCustomerId == null) {
            return null ;
        }
        J_TJobWrapper lJob = null;
        DB_TFilterSet lFilt = new DB_TFilterSet();
        lFilt.Add(new DB_TFilter(JobColumnName((short) 13), " = ", iCustomerId));
        lFilt.Add(new DB_TFilter(JobColumnName((short) 9), " = ", iOrderId));
        lFilt.AddAnd() ;
        short[] lOB = new short[1] ;
        lOB[0] = 5;
        // Ordered by column code 5, first row only, as in GetJobByOrder.
        J_TJobWrapper[] lJobs = QueryJobsAll(lFilt, lOB);
        if (lJobs != null && lJobs.length > 0) {
            lJob = lJobs[0];
        }
        return(lJob);
    }

    /**
     * Store a jdf in the repository.
     * @param iJobId the id of the job the jdf should belong to
     * @param iFileName name of file to store
     * @param iJDF binary data (the jdf itself)
     * @param iCallerAutomated boolean flag passed on to the server
     * @return BG_TURL of the newly created jdf, or null.
     * @throws Exception
     */
    public BG_TURL StoreJobJDF(String iJobId, String iFileName, byte[] iJDF, boolean iCallerAutomated) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "storejdf", iJobId, iFileName, new BG_TDataBlock(iJDF)) ;
        // The fourth parameter goes in under key P4, beside the three MakeRPC slots, as in
        // CreateJob, ReLocateJob and CopyJobTicket. A reply that is not a URL gives null.
        lRPCMsg.put("P4", iCallerAutomated ? Boolean.TRUE : Boolean.FALSE) ;
        Object lRet = iSrv.RPC(180000, lRPCMsg);
        BG_TURL lRetU = (lRet != null && lRet instanceof BG_TURL) ? (BG_TURL) lRet : null ;
        return lRetU;
    }

    /**
     * Opens a query.
     * If a previous query is open (i.e., not closed upon termination of
     * its usefulness), a new open will fail.
     * @param iFilter DB_TFilterSet for the query.
     * @param iOrderByCols short[] of Job column codes for the order by specification.
     * @return int the total number of records of the query.
     * @throws Exception
     */
    public int QueryJobsOpen(DB_TFilterSet iFilter, short[] iOrderByCols) throws Exception {
        // Only one job query can be open per proxy. QueryJobsOpen and QueryJobsJoinedCusOpen share
        // this id, and the plain and joined fetch calls both use whichever one was opened.
        if (iQueryJobsId != null) {
            throw(new IllegalStateException("Close previous query first.")) ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "jqs", iFilter, Arr2ShortVec(iOrderByCols), null) ;
        // WARNING - If query cannot profit from indices, timing opening the query can be very long
        Vector lPId = (Vector) iSrv.RPC(3600000, lRPCMsg) ;
        iQueryJobsId = (Integer) lPId.elementAt(0) ;
        return ((Integer) lPId.elementAt(1)).intValue() ;
    }

    /**
     * Opens a query which does a join with Customers.
     * If a previous query is open (i.e., not closed upon termination of
     * its usefulness), a new open will fail.
     * @param iFilter DB_TFilterSet for the query.
     * @param iOrderByCol DB_TOrderBy order by specification.
     * @return int the total number of records of the query.
     * @throws Exception
     */
    public int QueryJobsJoinedCusOpen(DB_TFilterSet iFilter, DB_TOrderBy iOrderByCol) throws Exception {
        if (iQueryJobsId != null) {
            throw(new IllegalStateException("Close previous query first.")) ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "jqjcs", iFilter, iOrderByCol, null) ;
        // WARNING - If query cannot profit from indices, timing opening the query can be very long
        Vector lPId = (Vector) iSrv.RPC(3600000, lRPCMsg) ;
        iQueryJobsId = (Integer) lPId.elementAt(0) ;
        return ((Integer) lPId.elementAt(1)).intValue() ;
    }

    /**
     * See note in Open method.
     * @throws Exception
     */
    public void QueryJobsClose() throws Exception {
        if (iQueryJobsId == null) {
            throw(new IllegalStateException("No query active.")) ;
        }
        // The id is cleared in finally, so even a failed close frees the slot and the next Open
        // does not throw "Close previous query first." The exception still reaches the caller.
        if (iQueryJobsId.equals(sQueryNoResults) == false) {
            try {
                Hashtable lRPCMsg = MakeRPC("job", "jqc", iQueryJobsId, null, null) ;
                iSrv.RPC(60000, lRPCMsg) ;
            } catch(Exception iTh) {
                throw(iTh) ;
            } finally {
                iQueryJobsId = null ;
            }
        } else {
            iQueryJobsId = null ;
        }
    }

    /**
     * See note in Open method.
     *
     * @param iFrom pos in number of jobs to get out of query
     * @param ilength number of jobs to get out of query
     * @return J_TJobWrapper[] jobs from query
     * @throws Exception
     */
    public J_TJobWrapper[] QueryJobs(int iFrom, int ilength) throws Exception {
        if (iQueryJobsId == null) {
            throw(new IllegalStateException("No query active.")) ;
        }
        J_TJobWrapper[] lRet = null ;
        if(iQueryJobsId.equals(sQueryNoResults) == false) {
            Hashtable lRPCMsg = MakeRPC("job", "jqg", iQueryJobsId, new Integer(iFrom), new Integer(ilength)) ;
            lRPCMsg.put("PZIPPED",Boolean.TRUE);  
            Vector lR = (Vector) iSrv.RPC(240000, lRPCMsg) ;
            lRet = new J_TJobWrapper[lR.size()] ;
            lR.copyInto(lRet) ;
        }
        return lRet ;
    }

    /**
     * See note in Open method.
     *
     * @param iFrom pos in number of jobs to get out of query
     * @param ilength number of jobs to get out of query
     * @return Object[][] which contains pairs of one J_TJobWrapper and one J_TCustomerWrapper;
     * the second element stays null when the server returned an odd number of objects.
     * @throws Exception
     */
    public Object[][] QueryJobsJoinedCus(int iFrom, int ilength) throws Exception {
        if (iQueryJobsId == null) {
            throw(new IllegalStateException("No query active.")) ;
        }
        Object[][] lRet = null;
        if(iQueryJobsId.equals(sQueryNoResults) == false) {
            Hashtable lRPCMsg = MakeRPC("job", "jqjcg", iQueryJobsId, new Integer(iFrom), new Integer(ilength)) ;
            lRPCMsg.put("PZIPPED",Boolean.TRUE);
            Vector lVec = (Vector) iSrv.RPC(240000, lRPCMsg) ;
            // Locks the returned Vector while it is walked pairwise.
            synchronized(lVec) {
                // Rows are (size + 1) / 2. For example, 4 objects give 2 full rows, while 5
                // objects give 3 rows with the last customer slot left null.
                lRet = new Object[((lVec.size() + 1) / 2)][2];
                Iterator lIt = lVec.iterator() ;
                for (int i = 0; lIt.hasNext(); i++) {
                    lRet[i][0] = lIt.next();
                    if (lIt.hasNext() == false) {
                        break;
                    }
                    lRet[i][1] = lIt.next();
                }
            }
        }
        return lRet ;
    }

    /**
     * DB Querying facility based on Filters rather than SQL.
     * @param iWhereStat DB_TFilterSet for the query.
     * @param iOrderByCols short[] specifying record ordering.
     * @return J_TJobWrapper[] with query results.
     * @throws Exception
     */
    public J_TJobWrapper[] QueryJobsAll(DB_TFilterSet iWhereStat, short[] iOrderByCols) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "jqa", iWhereStat, Arr2ShortVec(iOrderByCols), null) ;
        lRPCMsg.put("PZIPPED",Boolean.TRUE);  
        // All matching rows come back in one reply and no query slot is used, hence the much
        // larger timeout. PZIPPED is set as in the other bulk fetches.
        Vector lR = (Vector) iSrv.RPC(9990000, lRPCMsg) ;
        J_TJobWrapper[] lRet = new J_TJobWrapper[lR.size()] ;
        lR.copyInto(lRet) ;
        return lRet ;
    }

    /**
     * Copies files of a job to another job.
     * @param iDestJobId String specifying the destination Job
     * @param iSourceJobId String specifying the source Job
     * @param iCopyFiles boolean flag passed on to the server
     * @return String[] translated messages, or null.
     * @throws Exception
     */
    public String[] CopyJobFiles(String iDestJobId, String iSourceJobId, boolean iCopyFiles) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "jcf", iDestJobId, iSourceJobId, iCopyFiles ? Boolean.TRUE : Boolean.FALSE) ;
        String[] lMsgs = null ;
        // A timeout of -1 is passed. A reply that is not a Vector gives null.
        Object lMsgs_ = iSrv.RPC(-1, lRPCMsg) ;
        if (lMsgs_ instanceof Vector) {
            lMsgs = MsgInfo2Str((Vector) lMsgs_) ;
        }
        return lMsgs ;
    }

    /**
     * Convenience method, to set a job actor.
     * @param iJobId String specifying the job
     * @param iActor String the actor
     * @return int (see UpdateJob())
     * @throws Exception
     */
    public int SetJobActor(String iJobId, String iActor) throws Exception {
        int lRet = -1 ;
        if (iActor != null && iJobId != null) {
            // UpdateJob sends whatever GetColsToUpd reports for this new wrapper, which holds only
            // the id, the actor and the current date.
            J_TJobWrapper lJ = new J_TJobWrapper() ;
            lJ.setJID(iJobId) ;
            lJ.setActor(iActor) ;
            lJ.setActorDate(new java.util.Date()) ;
            lRet = UpdateJob(lJ) ;
        }
        return lRet ;
    }

    /**
     * Set icon for a job in db.
     * @param iJobId String specifying the job id to which the icon to be saved belongs
     * @param iIcon Object the icon, or null to clear the icon
     * @throws Exception
     */
    public void SetJobIcon(String iJobId, Object iIcon) throws Exception {
        // A null icon is sent as BG_TAnyNull.sInstance, which clears the stored icon.
        Object lIcon = com.ralletor.bg.core.server.bgtypes.BG_TAnyNull.sInstance ;
        if (iIcon != null) {
            com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream lO = new com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream(8192) ;
            // The icon is written with BG_TOutputStream.WriteObject, and GetJobIcon reads it back
            // with BG_TInputStream.ReadObject, so the two sides must keep the same format.
            new com.ralletor.bg.core.server.bgtypes.BG_TOutputStream(lO).WriteObject(iIcon) ;
            lIcon = new BG_TDataBlock(lO.GetBuf()) ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "jic_s", iJobId, lIcon, null) ;
        iSrv.RPC(180000, lRPCMsg) ;
    }

    /**
     * Get icon for a job in db.
     * @param iJobId String specifying the job id whose icon is requested.
     * @return Object the icon, or null
     * @throws Exception
     */
    public Object GetJobIcon(String iJobId) throws Exception {
        Object lIcon = null ;
        if (iJobId == null) {
            return lIcon;
        }
        Hashtable lRPCMsg = MakeRPC("job", "jic_g", iJobId, null, null) ;
        Object lIcon_ = iSrv.RPC(180000, lRPCMsg) ;
        // Any reply other than a data block is read as "no icon" and gives null.
        if (lIcon_ instanceof BG_TDataBlock) {
            byte[] lB = ((BG_TDataBlock) lIcon_).GetData() ;
            lIcon = (new com.ralletor.bg.core.server.bgtypes.BG_TInputStream(new java.io.ByteArrayInputStream(lB))).ReadObject() ;
        }
        return lIcon ;
    }

    /**
     * Check whether the given job has a saved icon.
     * @param iJobId String specifying the job id for which one searches for an icon.
     * @return boolean whether it has an icon
     * @throws Exception
     */
    public boolean HasJobIcon(String iJobId) throws Exception {
        if (iJobId == null) {
            return false;
        }
        Hashtable lRPCMsg = MakeRPC("job", "jic_h", iJobId, null, null) ;
        boolean lHasIcon = ((Boolean)iSrv.RPC(60000, lRPCMsg)).booleanValue() ;

        return lHasIcon;
    }

    /**
     * Set an icon candidate for a job.
     * @param iJobId String specifying the job id to which the icon candidate belongs
     * @param iIconCandidate BG_TURL of the icon candidate
     * @param iMayReplaceExistingJPIcon boolean flag passed on to the server
     * @return boolean result of the server; false if a parameter is null
     * @throws Exception
     */
    public boolean SetJobIconCandidate(String iJobId, com.ralletor.bg.core.server.bgtypes.BG_TURL iIconCandidate,
                                    boolean iMayReplaceExistingJPIcon) throws Exception
    {
        if (iJobId == null) {
            return false;
        }
        if (iIconCandidate == null) {
            return false;
        }
        Hashtable lRPCMsg = MakeRPC("job", "jic_c", iJobId, iIconCandidate, iMayReplaceExistingJPIcon ? Boolean.TRUE : Boolean.FALSE) ;
        boolean lOnlyAddedToRanking = ((Boolean)iSrv.RPC(60000, lRPCMsg)).booleanValue() ;
        return lOnlyAddedToRanking;
    }

    /**
     * Job parameter selection modes.
     */
    public static final Short sJPAll = new Short((short) 1);
    public static final Short sJPBCs = new Short((short) 2);
    public static final Short sJPAllExcBCs = new Short((short) 3);
    public static final Short sJPSRs = new Short((short) 4);
    public static final Short sJPAllExcBCSRs = new Short((short) 5);
    public static final Short sJPSNs = new Short((short) 6);
    public static final Short sJPAllExcBCSRSNs = new Short((short) 7);
    public static final Short sJPAllExcSRSNs = new Short((short) 8);

    /**
     * Fetch the Parameters for a given Job.
     * @param iJobId Job Id to get JP's from.
     * @return J_TJobParamWrapper[] the array of parameters; null if the job id is null.
     * @throws Exception
     */
    public J_TJobParamWrapper[] GetJobParameters(String iJobId) throws Exception {
        return GetJobParameters(iJobId, sJPAll) ;
    }
    /**
     * Fetch the Parameters for a given Job.
     * @param iJobId Job Id to get JP's from.
     * @param iMode Short specifying which job params should be returned; one of the static
     * Short's prefixed with J_TProxy.sJP.
     * @return J_TJobParamWrapper[] the array of parameters; null if the job id is null.
     * @throws Exception
     */
    public J_TJobParamWrapper[] GetJobParameters(String iJobId, Short iMode) throws Exception {
        if (iJobId == null) {
            return null ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "jpget", iJobId, iMode, null) ;
        lRPCMsg.put("PZIPPED",Boolean.TRUE);  
        Vector lVParam = (Vector) iSrv.RPC(180000, lRPCMsg) ;
        J_TJobParamWrapper[] lParam_ = new J_TJobParamWrapper[lVParam.size()] ;
        lVParam.copyInto(lParam_) ;
        return lParam_ ;
    }

    /**
     * Fetch the names of the Parameters for a given Job.
     * @param iJobId Job Id to get JP's from.
     * @param iMode Short specifying which job params should be examined; one of the static
     * Short's prefixed with J_TProxy.sJP.
     * @return String[] with names (only) of job params found, sorted alphabetically.
     * @throws Exception
     */
    public String[] GetJobParameterNames(String iJobId, Short iMode) throws Exception {
        if (iJobId == null) {
            return null ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "jpgetn", iJobId, iMode, null) ;
        Vector lVParam_ = (Vector) iSrv.RPC(180000, lRPCMsg) ;
        String[] lParam_ = new String[lVParam_.size()] ;
        lVParam_.copyInto(lParam_) ;
        // The sort ignores case: "b", "A", "C" comes back as "A", "b", "C".
        Arrays.sort(lParam_, String.CASE_INSENSITIVE_ORDER) ;
        return lParam_ ;
    }

    /**
     * Checks whether a job parameter matches the given mode.
     * @param iP J_TJobParamWrapper, the job param to check.
     * @param iMode Short, same as J_TProxy.GetJobParameters()
     * @return boolean if the job parameter matches the mode.
     */
    public static boolean IsOfMode(J_TJobParamWrapper iP, Short iMode) {
        // Client-side test for the sJP mode codes. A null or unknown mode matches nothing.
        if (sJPAll.equals(iMode)){
            return true;
        } else if (sJPBCs.equals(iMode)) {
            return iP.isBarCode() ;
        } else if (sJPSRs.equals(iMode)) {
            return iP.isStepRepeat() ;
        } else if (sJPSNs.equals(iMode)) {
            return iP.isJDFSmartName();
        } else if (sJPAllExcBCs.equals(iMode)) {
            return !iP.isBarCode() ;
        } else if (sJPAllExcBCSRs.equals(iMode)) {
            return !iP.isBarCode() && !iP.isStepRepeat() ;
        } else if (sJPAllExcBCSRSNs.equals(iMode)) {
            return !iP.isBarCode() && !iP.isStepRepeat() && !iP.isJDFSmartName();
        } else if (sJPAllExcSRSNs.equals(iMode)) {
            return !iP.isStepRepeat() && !iP.isJDFSmartName();
        } 
        return false;
    }

    /**
     * Fetch the info relative to a single named Job Parameter.
     * @param iJobId Job Id to get the JobParameter for.
     * @param iJobParamName name of the JobParameter.
     * @return J_TJobParamWrapper the parameter, or null.
     * @throws Exception
     */
    public J_TJobParamWrapper Get1JobParameter(String iJobId, String iJobParamName) throws Exception {
        if (iJobId == null) {
            return null ;
        }
        if (iJobParamName == null) {
            return null ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "jpget1", iJobId, iJobParamName, null) ;
        Object lJPW = iSrv.RPC(90000, lRPCMsg) ;
        if (lJPW != null && lJPW instanceof J_TJobParamWrapper) {
            return (J_TJobParamWrapper) lJPW ;
        }
        return null ;
    }

    /**
     * Add a set (which might be of just one record) of parameters to a Job.
     * @param iParams JPRecords to be added.
     * @throws Exception
     */
    public void AddJobParameters(J_TJobParamWrapper[] iParams) throws Exception {
        // JP2Vec turns a null array into a null list, which is sent as is.
        AddJobParameters(JP2Vec(iParams)) ;
    }
    public void AddJobParameters(List<J_TJobParamWrapper> iParams) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "jpadd", iParams, null, null) ;
        iSrv.RPC(180000, lRPCMsg) ;
    }

    /**
     * Modifies a set (also singular) of job parameters.
     * @param iParams JPRecords to be updated.
     * @throws Exception
     */
    public void UpdJobParameters(J_TJobParamWrapper[] iParams) throws Exception {
        UpdJobParameters(JP2Vec(iParams)) ;
    }
    public void UpdJobParameters(List<J_TJobParamWrapper> iParams) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "jpupd", iParams, null, null) ;
        iSrv.RPC(180000, lRPCMsg) ;
    }

    /**
     * Delete the given job parameters for a Job.
     * @param iParams J_TJobParamWrappers to be deleted.
     * @throws Exception
     */
    public void DelJobParameters(J_TJobParamWrapper[] iParams) throws Exception {
        DelJobParameters(JP2Vec(iParams)) ;
    }
    public void DelJobParameters(List<J_TJobParamWrapper> iParams) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "jpdel", iParams, null, null) ;
        iSrv.RPC(180000, lRPCMsg) ;
    }

    /**
     * Replace the parameters of a job/ticket combination with the given set.
     *
     * @param iJobId job id
     * @param iTicketName name of the ticket
     * @param iParams [] with job params to set
     * @return int[] with the counts returned by the server.
     */
    public int[] ReplJobParameters(String iJobId, String iTicketName, J_TJobParamWrapper[] iParams) throws Exception {
        return ReplJobParameters(iJobId, iTicketName, JP2Vec(iParams)) ;
    }
    public int[] ReplJobParameters(String iJobId, String iTicketName, List<J_TJobParamWrapper> iParams) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "jprepl", iJobId, iTicketName, iParams) ;
        Vector lVRet = (Vector) iSrv.RPC(180000, lRPCMsg) ;
        int[] lRet = new int[lVRet.size()] ;
        // Every reply element must be an Integer, or the cast throws.
        for (int i = 0; i < lVRet.size(); i++) {
            lRet[i] = ((Integer) lVRet.elementAt(i)).intValue() ;
        }
        return lRet ;
    }

    /**
     * Fetch all the inks for a job
     * @param iJID String identifier of job to use for searching
     * @return J_TInkWrapper[] array of retrieved records.
     * @throws Exception
     */
    public J_TInkWrapper[] GetJobInks(String iJID) throws Exception {
        if (iJID == null) {
            return null ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "jiget", iJID, null, null) ;
        Vector lVParam = (Vector) iSrv.RPC(180000, lRPCMsg) ;
        J_TInkWrapper[] lParam_ = new J_TInkWrapper[lVParam.size()] ;
        lVParam.copyInto(lParam_) ;
        return lParam_ ;
    }

    /**
     * Delete entire Job inks set.
     * @param iJID String unique jobId of job whose inks set will be deleted
     * @throws Exception
     */
    public void DelJobInks(String iJID) throws Exception {
        if (iJID == null) {
            return ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "jidel", iJID, null, null) ;
        iSrv.RPC(180000, lRPCMsg) ;
    }

    /**
     * Set entire inks set of a Job.
     * @param iJID String unique jobId of job whose inks will be replaced
     * @param iNewInks [] to set for the job.
     * @throws Exception
     */
    public void SetJobInks(String iJID, J_TInkWrapper[] iNewInks) throws Exception {
        // iNewInks must not be null, because JInk2Vec reads its length.
        Hashtable lRPCMsg = MakeRPC("job", "jiset", iJID, JInk2Vec(iNewInks), null) ;
        iSrv.RPC(180000, lRPCMsg) ;
    }

    /**
     * Create a Customer record.
     * @param iCus J_TCustomerWrapper the customer to add to the database
     * @return String the ID of the record just added
     * @throws Exception
     */
    public String CreateCustomer(J_TCustomerWrapper iCus) throws Exception {
        // A null or empty id is rejected before any RPC.
        if ((iCus.getId() != null) && iCus.getId().length() > 0) {
            Hashtable lRPCMsg = MakeRPC("job", "ccrea", iCus, null, null) ;
            String lNewCid = (String) iSrv.RPC(180000, lRPCMsg) ;
            return lNewCid ;
        } else {
            throw(new Exception("No ID")) ;
        }
    }

    /**
     * Deletes a record identified by ID
     * @param iCusId String the ID of the customer record to delete
     * @return boolean global success flag
     * @throws Exception
     */
    public boolean DeleteCustomer(String iCusId) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "cdel", iCusId, null, null) ;
        return ((Boolean) iSrv.RPC(180000, lRPCMsg)).booleanValue() ;
    }

    /**
     * UpdateCustomer a Customer record (requires ID).
     * @param iCuInfo J_TCustomerWrapper
     * @return int result count of the server, -1 if nothing was sent
     * @throws Exception
     */
    public int UpdateCustomer(J_TCustomerWrapper iCuInfo) throws Exception {
        int lRet = -1 ;
        Hashtable lStuffsToUpdate = iCuInfo.GetColsToUpd() ;
        if (lStuffsToUpdate != null) {
            Hashtable lRPCMsg = MakeRPC("job", "cupd", iCuInfo.getId(), lStuffsToUpdate, null) ;
            lRet = ((Integer) iSrv.RPC(180000, lRPCMsg)).intValue() ;
            if (lRet > 0) {
                iCuInfo.ClearDirtyFlags() ;
            }
        }
        return lRet ;
    }

    /**
     * Fetch the data for a given Customer.
     * @param iCuId Customer Id.
     * @return J_TCustomerWrapper the customer, or null.
     * @throws Exception
     */
    public J_TCustomerWrapper GetCustomer(String iCuId) throws Exception {
        if (iCuId == null) {
            return null ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "cinfo", iCuId, null, null) ;
        Object lCustomer = iSrv.RPC(180000, lRPCMsg) ;
        if (lCustomer instanceof J_TCustomerWrapper) {
            return (J_TCustomerWrapper) lCustomer ;
        }
        return null ;
    }

    /**
     * Opens a Customer query.
     * If a previous Customer query is open (i.e., not closed upon termination of
     * its usefulness), a new open will fail.
     * @param iFilter DB_TFilterSet for the query.
     * @param iOrderByCols short[] of column codes for the order by specification.
     * @return int the total number of records of the query.
     * @throws Exception
     */
    public int QueryCustomersOpen(DB_TFilterSet iFilter, short[] iOrderByCols) throws Exception {
        if (iQueryCustomersId != null) {
            throw(new IllegalStateException("Close previous (customer) query first.")) ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "cqs", iFilter, Arr2ShortVec(iOrderByCols), null) ;
        // WARNING - If query cannot profit from indices, timing opening the query can be very long
        Vector lPId = (Vector) iSrv.RPC(3600000, lRPCMsg) ;
        // Customer queries have their own slot, so a job query and a customer query can be open at
        // the same time.
        iQueryCustomersId = (Integer) lPId.elementAt(0) ;
        return ((Integer) lPId.elementAt(1)).intValue() ;
    }

    /**
     * See note in Open method.
     */
    public void QueryCustomersClose() throws Exception {
        if (iQueryCustomersId == null) {
            throw(new IllegalStateException("No (customer) query active.")) ;
        }
        if (!iQueryCustomersId.equals(sQueryNoResults)) {
            try {
                Hashtable lRPCMsg = MakeRPC("job", "cqc", iQueryCustomersId, null, null) ;
                iSrv.RPC(60000, lRPCMsg) ;
            } catch(Exception iTh) {
                throw(iTh) ;
            } finally {
                iQueryCustomersId = null ;
            }
        } else {
            iQueryCustomersId = null ;
        }
    }

    /**
     * See note in Open method.
     */
    public J_TCustomerWrapper[] QueryCustomers(int iFrom, int iLength) throws Exception {
        if (iQueryCustomersId == null) {
            throw(new IllegalStateException("No (customer) query active.")) ;
        }
        J_TCustomerWrapper[] lRet = null ;
        if(!iQueryCustomersId.equals(sQueryNoResults)) {
            Hashtable lRPCMsg = MakeRPC("job", "cqg", iQueryCustomersId, new Integer(iFrom), new Integer(iLength)) ;
            lRPCMsg.put("PZIPPED",Boolean.TRUE);
            Vector lR = (Vector) iSrv.RPC(240000, lRPCMsg) ;
            lRet = new J_TCustomerWrapper[lR.size()] ;
            lR.copyInto(lRet) ;
        }
        return lRet ;
    }

    /**
     * See note in Open method.
     */
    public int QueryCustomersFind(String iContent) throws Exception {
        int lRpN = -1;
        if (iQueryCustomersId == null) {
            throw(new IllegalStateException("No customer query active.")) ;
        }
        if(!iQueryCustomersId.equals(sQueryNoResults)) {
            Hashtable lRPCMsg = MakeRPC("job", "cqf", iQueryCustomersId, iContent, null) ;
            // A null reply makes intValue throw.
            Number aN = (Number) iSrv.RPC(120000, lRPCMsg) ;
            lRpN = aN.intValue();
        }
        return lRpN;
    }

    /**
     * Create a Order record.
     * @param iOrd J_TOrderWrapper the order to add to the database.
     * @return String unique ID for the given order.
     * @throws Exception
     */
    public String CreateOrder(J_TOrderWrapper iOrd) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "ocrea", iOrd, null, null) ;
        String lNewOid = (String) iSrv.RPC(180000, lRPCMsg) ;
        return lNewOid ;
    }

    /**
     * Deletes a record identified by ID
     * @param iOrdId String the ID of the Order record to delete
     * @return boolean global success flag
     * @throws Exception
     */
    public boolean DeleteOrder(String iOrdId) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "odel", iOrdId, null, null) ;
        return ((Boolean) iSrv.RPC(180000, lRPCMsg)).booleanValue() ;
    }

    /**
     * UpdateOrder a Order record (requires ID).
     * @param iOInfo J_TOrderWrapper
     * @return int result count of the server, -1 if nothing was sent
     * @throws Exception
     */
    public int UpdateOrder(J_TOrderWrapper iOInfo) throws Exception {
        int lRet = -1 ;
        Hashtable lStuffsToUpdate = iOInfo.GetColsToUpd() ;
        if (lStuffsToUpdate != null) {
            Hashtable lRPCMsg = MakeRPC("job", "oupd", iOInfo.getOrderId(), lStuffsToUpdate, null) ;
            lRet = ((Integer) iSrv.RPC(180000, lRPCMsg)).intValue() ;
            if (lRet > 0) {
                iOInfo.ClearDirtyFlags() ;
            }
        }
        return lRet ;
    }

    /**
     * Fetch the data for a given Order.
     * @param iCId Order Id.
     * @return J_TOrderWrapper the Order, or null.
     * @throws Exception
     */
    public J_TOrderWrapper GetOrder(String iCId) throws Exception {
        if (iCId == null) {
            return null ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "oinfo", iCId, null, null) ;
        Object lOrder = iSrv.RPC(180000, lRPCMsg) ;
        if (lOrder instanceof J_TOrderWrapper) {
            return (J_TOrderWrapper) lOrder ;
        }
        return null ;
    }

    /**
     * Opens an Order query.
     * If a previous Order query is open (i.e., not closed upon termination of
     * its usefulness), a new open will fail.
     * @param iFilter DB_TFilterSet for the query.
     * @param iOrderByCols short[] of column codes for the order by specification.
     * @return int the total number of records of the query.
     * @throws Exception
     */
    public int QueryOrdersOpen(DB_TFilterSet iFilter, short[] iOrderByCols) throws Exception {
        if (iQueryOrdersId != null) {
            throw(new IllegalStateException("Close previous query first.")) ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "oqs", iFilter, Arr2ShortVec(iOrderByCols), null) ;
        // WARNING - If query cannot profit from indices, timing opening the query can be very long
        Vector lPId = (Vector) iSrv.RPC(3600000, lRPCMsg) ;
        iQueryOrdersId = (Integer) lPId.elementAt(0) ;
        return ((Integer) lPId.elementAt(1)).intValue() ;
    }

    /**
     * See note in Open method.
     */
    public void QueryOrdersClose() throws Exception {
        if (iQueryOrdersId == null) {
            throw(new IllegalStateException("No query active.")) ;
        }
        if (!iQueryOrdersId.equals(sQueryNoResults)) {
            try {
                Hashtable lRPCMsg = MakeRPC("job", "oqc", iQueryOrdersId, null, null) ;
                iSrv.RPC(60000, lRPCMsg) ;
            } catch(Exception iTh) {
                throw(iTh) ;
            } finally {
                iQueryOrdersId = null ;
            }
        } else {
            iQueryOrdersId = null ;
        }
    }

    /**
     * See note in Open method.
     */
    public J_TOrderWrapper[] QueryOrders(int iFrom, int iLength) throws Exception {
        if (iQueryOrdersId == null) {
            throw(new IllegalStateException("No query active.")) ;
        }
        J_TOrderWrapper[] lRet = null ;
        if(!iQueryOrdersId.equals(sQueryNoResults)) {
            Hashtable lRPCMsg = MakeRPC("job", "oqg", iQueryOrdersId, new Integer(iFrom), new Integer(iLength)) ;
            Vector lR = (Vector) iSrv.RPC(240000, lRPCMsg) ;
            lRet = new J_TOrderWrapper[lR.size()] ;
            lR.copyInto(lRet) ;
        }
        return lRet ;
    }

    /**
     * Checks whether the given folder URL is an existing job folder and if so,
     * returns the job ID.
     *
     * @param iUrl BG_TURL folder to check.
     * @return null in case it is not a job folder, else the string with the job ID.
     * @throws Exception
     */
    public String IsFolderOfJob(com.ralletor.bg.core.server.bgtypes.BG_TURL iUrl) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "ifoj", iUrl, null, null) ;
        String lR = null ;
        Object lRes = iSrv.RPC(90000, lRPCMsg) ;
        if (lRes instanceof String) {
            lR = (String) lRes ;
            // An empty string reply also means "not a job folder".
            if (lR.length() <= 0) {
                lR = null ;
            }
        }
        return lR ;
    }

    /**
     * Returns a list of entries belonging to a given job.
     *
     * @param iJDFTurl BG_TURL of a Job folder.
     * @param iJIDOnly if we should return just the JID's of the jobs.
     * @return Vector with the entries returned by the server.
     * @throws Exception
     */
    public java.util.Vector InsideJob(com.ralletor.bg.core.server.bgtypes.BG_TURL iJDFTurl, boolean iJIDOnly) throws Exception {
        // MakeRPC takes four parameters here. InsideJob with two arguments and InsideJob2 differ
        // only in the last one, which is TRUE here.
        Hashtable lRPCMsg = MakeRPC("job", "ij", iJDFTurl, iJIDOnly ? Boolean.TRUE : Boolean.FALSE, Boolean.FALSE,Boolean.TRUE) ;
        return (Vector) iSrv.RPC(180000, lRPCMsg) ;
    }

    public java.util.Vector InsideJob2(com.ralletor.bg.core.server.bgtypes.BG_TURL iJDFTurl, boolean iJIDOnly) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "ij", iJDFTurl, iJIDOnly ? Boolean.TRUE : Boolean.FALSE, Boolean.FALSE,Boolean.FALSE) ;
        return (Vector) iSrv.RPC(180000, lRPCMsg) ;
    }

    /**
     * Returns a list of entries belonging to a given job.
     *
     * @param iJDFTurl BG_TURL of a Job folder.
     * @param iJIDOnly if we should return just the JID's of the jobs.
     * @param iProtocol boolean flag passed on to the server
     * @return Vector with the entries returned by the server.
     * @throws Exception
     */
    public java.util.Vector InsideJob(com.ralletor.bg.core.server.bgtypes.BG_TURL iJDFTurl, boolean iJIDOnly, boolean iProtocol) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "ij", iJDFTurl, iJIDOnly ? Boolean.TRUE : Boolean.FALSE, iProtocol ? Boolean.TRUE : Boolean.FALSE,Boolean.TRUE) ;
        return (Vector) iSrv.RPC(180000, lRPCMsg) ;
    }

    /**
     * Checks whether the given folder URL is/contains one or more existing job folders
     * and if so, returns the list of urls of the directories which are a job.
     *
     * @param iUrl BG_TURL folder to check.
     * @return null in case the server returned no list, else the
     * URL's which are job folders.
     * @throws Exception
     */
    public BG_TURL[] ContainsFolderOfJob(BG_TURL iUrl) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "cj", iUrl, null, null) ;
        Object lRes = iSrv.RPC(180000, lRPCMsg) ;
        BG_TURL[] lRet = null ;
        if (lRes instanceof Vector) {
            lRet = new BG_TURL[((Vector) lRes).size()] ;
            ((Vector) lRes).copyInto(lRet) ;
        }
        return lRet ;
    }
    /**
     * List sub job names for a Folder.
     * @param iUrl BG_TURL folder to list.
     * @return null in case the server returned no list, else the
     * vector of job names.
     * @throws Exception
     */
    public Vector<String> ListSubJobNames(BG_TURL iUrl) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "lsjn", iUrl, null, null) ;
        Object lRes = iSrv.RPC(180000, lRPCMsg) ;
        Vector lRet = null ;
        if (lRes != null && lRes instanceof Vector) {
            lRet = (Vector) lRes ;
        }
        return lRet ;
    }

    /**
     * Get configuration info about a streamed folder.
     * @param iUrl BG_TURL folder to examine.
     * @param iConfigFName String the name of the configuration file.
     * @return Object the info returned by the server.
     * @throws Exception
     */
    public Object GetStreamedFolderConfigInfo(BG_TURL iUrl, String iConfigFName) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "gstinfo", iUrl, iConfigFName, null);
        Object lRes = iSrv.RPC(90000, lRPCMsg);
        return lRes;
    }

    /**
     * Prepares a job to be copied from.
     *
     * @param iJobId String specifying the job id.
     * @return boolean the global success/failure flag.
     * @throws Exception
     */
    public boolean PrepCpJob(String iJobId) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "prepcpjob", iJobId, null, null);
        return ((Boolean)iSrv.RPC(90000, lRPCMsg)).booleanValue();
    }

    /**
     * Retrieves the tickets in a Job.
     *
     * @param iJobId Id of the job.
     * @param iFilter BG_TURL filter passed on to the server
     * @return Hashtable with the tickets, or null.
     * @throws Exception
     */
    public Hashtable GetJobTickets(String iJobId, BG_TURL iFilter) throws Exception {
        Hashtable lRet = null ;
        Hashtable lRPCMsg = MakeRPC("job", "jtg", iJobId, iFilter, null);
        Object lTs = iSrv.RPC(90000, lRPCMsg);
        if (lTs instanceof Hashtable) {
            lRet = (Hashtable) lTs ;
        }
        return lRet ;
    }

    /**
     * Retrieves the attributes of tickets in a Job.
     *
     * @param iJobId Id of the job to investigate.
     * @return Hashtable with ticket names as keys and attribute tables as
     * value, or null.
     * @throws Exception
     */
    public Hashtable<String, Hashtable<String,Object>> GetJobTicketAttributes(String iJobId) throws Exception {
        Hashtable lRet = null ;
        Hashtable lRPCMsg = MakeRPC("job", "jtag", iJobId, null, null);
        Object lTs = iSrv.RPC(90000, lRPCMsg);
        if (lTs instanceof Hashtable) {
            lRet = (Hashtable) lTs ;
        }
        return lRet ;
    }

    /**
     * Retrieves the attributes of a single ticket in a Job.
     *
     * @param iJobId Id of the job to investigate.
     * @param iTicketName String the ticket to be fetched for attributes.
     * @return Hashtable with the attributes, or null.
     * @throws Exception
     */
    public Hashtable GetJobTicketAttributes(String iJobId, String iTicketName) throws Exception {
        Hashtable lRet = null ;
        Hashtable lRPCMsg = MakeRPC("job", "j1tag", iJobId, iTicketName, null);
        Object lTs = iSrv.RPC(90000, lRPCMsg);
        if (lTs instanceof Hashtable) {
            lRet = (Hashtable) lTs ;
        }
        return lRet ;
    }

    /**
     * Deletes a single ticket whose name is given.
     * @param iJobId String same as J-TProxy.GetJobTickets()
     * @param iTicketName String name of ticket to be deleted.
     * @return boolean the global success/failure flag.
     * @throws Exception
     */
    public boolean DeleteJobTicket(String iJobId, String iTicketName) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "jtd", iJobId, iTicketName, null);
        return ((Boolean)iSrv.RPC(90000, lRPCMsg)).booleanValue();
    }

    /**
     * Loads a single ticket whose name is given.
     * @param iJobId, as J-TProxy.DeleteJobTicket()
     * @param iTicketName String name of ticket to be loaded.
     * @return AT_TTicket, if found; null otherwise.
     * @throws Exception
     */
    public AT_TTicket LoadJobTicket(String iJobId, String iTicketName) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "jtl", iJobId, iTicketName, null);
        AT_TTicket lRet = null;
        Object lTicket = iSrv.RPC(90000, lRPCMsg);
        if (lTicket instanceof AT_TTicket) {
            lRet = (AT_TTicket)lTicket ;
        }
        return lRet;
    }

    /**
     * Saves a single ticket by name, whose content is given.
     * @param iJobId
     * @param iTicketName
     * @param iTicket
     * @return boolean success flag
     * @throws Exception
     */
    public boolean SaveJobTicket(String iJobId, String iTicketName, AT_TTicket iTicket) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "jts", iJobId, iTicketName, iTicket);
        return ((Boolean)iSrv.RPC(90000, lRPCMsg)).booleanValue();
    }

    /**
     * Renames a single ticket by name, from some previous name to some new name.
     * @param iJobId String same as J-TProxy.GetJobTickets()
     * @param iPrevName String name to be changed.
     * @param iNewName String the target name to rename to.
     * @return boolean the global success/failure flag.
     * @throws Exception
     */
    public boolean RenameJobTicket(String iJobId, String iPrevName, String iNewName) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "jtr", iJobId, iPrevName, iNewName);
        return ((Boolean)iSrv.RPC(90000, lRPCMsg)).booleanValue();
    }

    /**
     * Copies a single ticket by name to some new name, possibly to some other job.
     * @param iSrcJobId String the id of the job from which is copied.
     * @param iSrcTicketName String ticket name in SOURCE job.
     * @param iDstTicketName String the new name for the ticket in the DESTINATION job.
     * @param iDstJobId String the id of the job to which is copied.
     * @return boolean the global success/failure flag.
     * @throws Exception
     */
    public boolean CopyJobTicket(String iSrcJobId, String iSrcTicketName, String iDstTicketName, String iDstJobId) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "jtc", iSrcJobId, iSrcTicketName, iDstTicketName);
        // The destination job goes in as P4; the three MakeRPC slots carry the source job and the
        // two ticket names.
        lRPCMsg.put("P4", iDstJobId);
        return ((Boolean)iSrv.RPC(90000, lRPCMsg)).booleanValue();
    }

    public J_TCatWrapper[] GetCategories(String iType) throws Exception {
        if (iType == null) {
            throw(new Exception("Type unspecified")) ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "cga", iType, null, null) ;
        lRPCMsg.put("PZIPPED",Boolean.TRUE);  
        Vector lVCats = (Vector) iSrv.RPC(90000, lRPCMsg) ;
        J_TCatWrapper[] lCats = new J_TCatWrapper[lVCats.size()] ;
        lVCats.copyInto(lCats) ;
        return lCats ;
    }
    public J_TCatWrapper GetCategory(String iType, String iName) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "cg", iType, iName, null);
        Object lCat = iSrv.RPC(180000, lRPCMsg);
        if (lCat instanceof J_TCatWrapper) {
            return (J_TCatWrapper) lCat ;
        }
        return null ;
    }
    public void AddCategory(J_TCatWrapper iCat) throws Exception {
        // AddCategory and DelCategory refuse a category without a type before sending; GetCategory
        // does not check its type.
        if (iCat.getType() == null) {
            throw(new Exception("Type unspecified")) ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "ca", iCat, null, null);
        iSrv.RPC(90000, lRPCMsg);
    }
    public boolean DelCategory(J_TCatWrapper iCat) throws Exception {
        if (iCat.getType() == null) {
            throw(new Exception("Type unspecified")) ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "cd", iCat, null, null);
        return ((Boolean)iSrv.RPC(90000, lRPCMsg)).booleanValue();
    }
    public J_TCatWrapper[] GetCategories() throws Exception {
        // The category calls without a type argument use type "CAT1".
        return GetCategories("CAT1") ;
    }
    public J_TCatWrapper GetCategory(String iName) throws Exception {
        return GetCategory("CAT1", iName) ;
    }
    public int LoadCategories(String iType, BG_TURL iCatFilePath) throws Exception {
        if (iType == null) {
            throw(new Exception("Type unspecified")) ;
        }
        Hashtable lRPCMsg = MakeRPC("job", "cgl", iType, iCatFilePath, null);
        int lLoaded = ((Integer)iSrv.RPC(90000, lRPCMsg)).intValue();
        return lLoaded ;
    }

    /**
     * Prepares a filterset which excludes from query jobs which are not contained in a given directory path.
     * @param iBaseUrl BG_TURL base dir.
     * @return DB_TFilterSet a new instance of a filter which filters what is NOT OF BASE
     */
    public static DB_TFilterSet FilterOnContainedJobs(BG_TURL iBaseUrl) {
        DB_TFilterSet lFilter = new DB_TFilterSet() ;
        // All tests compare plain strings against the toString2 form of the base URL, so column 4
        // must hold paths in that same form.
        String lBase = iBaseUrl.toString2() ;
        // With lBase "a/b" these two tests keep values v where "a/b/" <= v < "a/b0". '0' is the
        // character right after '/', so the range holds exactly the strings that start with
        // "a/b/". Values like "a/bc" or "a/b0x" fall outside it.
        lFilter.Add(new DB_TFilter(J_IIF.sJobCols[4], " < ", lBase + '0')) ;
        lFilter.Add(new DB_TFilter(J_IIF.sJobCols[4], " >= ", lBase + "/")) ;
        lFilter.AddAnd() ;
        // The equality test adds the base directory itself. Read in order, the two range tests are
        // joined by AddAnd, and that pair is joined to this test by AddOr. The set therefore keeps
        // jobs at or under the base and drops all others.
        lFilter.Add(new DB_TFilter(J_IIF.sJobCols[4], " = ", lBase)) ;
        lFilter.AddOr() ;
        return lFilter ;
    }

    /**
     * Orders by column code 4, the same column FilterOnContainedJobs compares, so matching jobs
     * come back in string order of that column.
     */
    public static short[] FilterOnContainedJobsOrderBy() {
        short[] lRet = new short[1] ;
        lRet[0] = 4 ;
        return lRet ;
    }

    /**
     * Each message is a Vector whose element 0 is the localization key and whose other elements
     * are its arguments. For example, ["k", 3, "x"] becomes translate("k", {3, "x"}). A
     * one-element message is translated without arguments.
     */
    private static String[] MsgInfo2Str(Vector iMsgs) {
        String[] lRet = new String[iMsgs.size()] ;
        for (int i = 0; i < lRet.length; i++) {
            Vector lMsg = (Vector) iMsgs.elementAt(i) ;
            if (lMsg.size() == 1) {
                lRet[i] = Loc.translate((String) lMsg.elementAt(0)) ;
            } else {
                Object[] lAr = new Object[lMsg.size() - 1] ;
                for (int l = 0; l < lAr.length; l++) {
                    lAr[l] = lMsg.elementAt(1 + l) ;
                }
                lRet[i] = Loc.translate((String) lMsg.elementAt(0), lAr) ;
            }
        }
        return lRet ;
    }
    /**
     * iB must not be null. Each entry becomes Boolean.TRUE or Boolean.FALSE, in the same order.
     */
    private static java.lang.Object bA2BV(boolean[] iB) {
        java.util.Vector lRet = new java.util.Vector(iB.length) ;
        synchronized(lRet) {
            for (int i = 0; i < iB.length; i++) {
                lRet.addElement(iB[i] ? Boolean.TRUE : Boolean.FALSE) ;
            }
        }
        return lRet ;
    }
    /**
     * A null array gives a null Vector. Otherwise the Vector's capacity is one more than the
     * number of entries.
     */
    private static java.util.Vector JP2Vec(J_TJobParamWrapper [] iJP) {
        java.util.Vector lV = null ;
        if (iJP != null) {
            lV = new java.util.Vector(iJP.length + 1) ;
            synchronized(lV) {
                for (int i = 0; i < iJP.length; i++) {
                    lV.addElement(iJP[i]) ;
                }
            }
        } 
        return lV ;
    }
    private static java.util.Vector JInk2Vec(J_TInkWrapper [] iIn) {
        java.util.Vector lV = new java.util.Vector(iIn.length + 1) ;
        synchronized(lV) {
            for (int i = 0; i < iIn.length; i++) {
                lV.addElement(iIn[i]) ;
            }
        }
        return lV ;
    }

    public int ContainerRelocated(BG_TURL iOldUrl, BG_TURL iNewUrl) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "creloc", iOldUrl, iNewUrl, null);
        int lRet = ((Integer)iSrv.RPC(720000, lRPCMsg)).intValue();
        return lRet ;
    }

    public java.util.Vector CleanDanglingJobs() throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "cdj", null, null, null);
        // 60 * 60 * 2 * 1000 = 7,200,000, twice the timeout used to open a query.
        java.util.Vector lRet = (java.util.Vector) iSrv.RPC(60 * 60 * 2 * 1000, lRPCMsg);
        return lRet ;
    }

    /**
     * Flushes DB caches.
     * @throws Exception
     */
    public void FlushDBCaches() throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "fdbc", null, null, null);
        iSrv.RPC(30000, lRPCMsg);
    }

    /**
     * Asks the web service to upload a job.
     * @return boolean result of the server; false if none.
     * @throws Exception
     */
    public boolean UploadJob(String _userid, String _jobid) throws Exception {
        // This call goes to the "WEB" service rather than "job". A null reply counts as false.
        Hashtable lRPCMsg = MakeRPC("WEB", "UploadJob", _userid, _jobid, null);
        Boolean lRet = (Boolean)iSrv.RPC(30000, lRPCMsg);
        boolean rb = (lRet != null) ? lRet.booleanValue() : false;
        return rb;
    }

    /**
     * Ask for generation of job parameters for a single job.
     * @param iT AT_TTicket to transact.
     * @param iJobId String id of the job.
     * @return Generic return as a Vector.
     */
    public java.util.Vector AJP(com.ralletor.bg.core.server.ticket.AT_TTicket iT, String iJobId) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "apjp_cpp", iT, iJobId, null) ;
        return (java.util.Vector) iSrv.RPC(180000, lRPCMsg) ;
    }

    /**
     * Parameters of type "S" are skipped. Each other parameter is defined as "jp." plus its
     * encoded name, with category "jp" and user info "jp." plus its raw name. When Encode changes
     * the name, a second, hidden definition (visibility "0") under the raw name carries the same
     * value. Each parameter has its own try block, so one failure is printed and the rest are
     * still defined.
     */
    public static void JP2TName(J_TJobParamWrapper [] iJP, T_TName iTN) {
        if (iJP != null && iTN != null) {
            for (int i = 0; i < iJP.length; i++) {
                if (!"S".equals(iJP[i].getType())) {
                    try {
                        String lN = T_TName.Encode(iJP[i].getName()) ;
                        String lTn = sJPTemplPrefix + lN ;
                        iTN.Define(lTn, T_TName.sName, T_TName.sTable) ;
                        iTN.SetCategory(lTn, sJPTemplCategory) ;
                        iTN.SetUserInfo(lTn, sJPTemplPrefix + iJP[i].getName()) ;
                        iTN.SetValue(lTn, iJP[i].getValue()) ;
                        if (!lN.equals(iJP[i].getName())) {
                            // also define a hidden name with the unencoded parameter name
                            lTn = sJPTemplPrefix + iJP[i].getName() ;
                            iTN.Define(lTn, T_TName.sName, T_TName.sTable) ;
                            iTN.SetCategory(lTn, sJPTemplCategory) ;
                            iTN.SetValue(lTn, iJP[i].getValue()) ;
                            iTN.SetVisibility(lTn, "0") ;
                        }
                    } catch(Throwable th) {
                        th.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Skips type "S" like JP2TName and undefines only the encoded name. iTN is not checked for
     * null; a null iTN makes each UnDefine throw, and that exception is caught and printed.
     */
    public static void UnJPFromTName(J_TJobParamWrapper [] iJP, T_TName iTN) {
        if (iJP != null) {
            for (int i = 0; i < iJP.length; i++) {
                if (!"S".equals(iJP[i].getType())) {
                    try {
                        String lTn = sJPTemplPrefix + T_TName.Encode(iJP[i].getName()) ;
                        iTN.UnDefine(lTn) ;
                    } catch(Throwable th) {
                        th.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * List the xml tags for a job.
     * @param iJobId BG_TURL of the job.
     * @return Hashtable returned by the server.
     * @throws Exception
     */
    public Hashtable ListXMLTags(BG_TURL iJobId) throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "listxml", iJobId, null, null);
        Object rb = iSrv.RPC(180000, lRPCMsg);
        return (Hashtable) rb;
    }

    /**
     * Checks for existence of jdf smart name job parameter(s).
     *
     * @return boolean that there is a job parameter existing with this criteria.
     * @throws Exception
     */
    public boolean ExistsjdfsmartnameJPs() throws Exception {
        Hashtable lRPCMsg = MakeRPC("job", "existsjdfsmartnamejps", null, null, null);
        Object rb = iSrv.RPC(180000, lRPCMsg);
        return ((Boolean) rb).booleanValue();
    }

    /**
     * Column length caches: each is null until first fetched, and holds -1 for columns the server
     * did not report.
     */
    private int[] iJobColLengths;
    private int[] iOrdColLengths;
    private int[] iCatColLengths;
    private int[] iJPColLengths;
    private int[] iCusColLengths;
    private int[] iInkColLengths;
    /**
     * Open query ids: null means none is open, and -1 means a query is open with no server-side
     * counterpart.
     */
    private Integer iQueryJobsId = null;
    private Integer iQueryCustomersId = null;
    private Integer iQueryOrdersId = null;
}
