/*
 * Client-side proxy that forwards every operation as a remote call over one BGM_TClient
 * connection, passing a timeout, a method name and an argument array, then casting the reply to
 * the expected type. The constructor loads three column-length tables, each cached statically so
 * later instances reuse them, and hands each one that loaded to its entity class. Two paged
 * queries, one over jobs and one over stock, each keep a server handle in an instance field. The
 * caller must open a query, then fetch or find, then close it before opening another of the same
 * kind. CancelConnection closes whichever query is still open before cancelling the connection.
 */
package com.dorviza.server.snd.clt;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Just to contact with server.
 */
public class SD_TProxy {
    /**
     * A query handle equal to this value is treated as a query with nothing to read: fetch and
     * find return without calling the server, and close only clears the local handle.
     */
    private static final Integer sQueryNoResults = -1;
    private BGM_TClient iServer;
    /**
     * Handle of the open jobs query. It is null when none is open, set by QuerySnDJobsOpen and
     * cleared by QuerySnDJobsClose.
     */
    private Integer iQuerySDJobsId;
    private Integer iQueryStockId;
    /**
     * Column-length caches shared by all instances. Each is filled once by its synchronized getter
     * and then never refreshed; it stays null until a fetch succeeds.
     */
    private static volatile int[] sSnDJobsColLengths;
    private static volatile int[] sSnDStockEntriesColLengths;
    private static volatile int[] sSnDNestingSettingsColLengths;
    /**
     * Each length table is passed to its entity class only when it loaded. A failed lookup leaves
     * that SetLengths call out, but the constructor still completes.
     */
    public SD_TProxy(String serverUrl) throws Exception {
        iServer = new BGM_TClient(serverUrl, "iCutAutomate");
        int[] snDJobsColLengths = getSnDJobsColumnLengths(iServer);
        if (null != snDJobsColLengths) {
            SD_TJob.SetLengths(snDJobsColLengths);
        }
        int[] snDStockEntriesColLengths = getSnDStockEntriesColumnLengths(iServer);
        if (null != snDStockEntriesColLengths) {
            SD_TStockEntry.SetLengths(snDStockEntriesColLengths);
        }
        int[] snDNestingSettingsColLengths = getSnDNestingSettingsColumnLengths(iServer);
        if (null != snDNestingSettingsColLengths) {
            SD_TNestingSetting.SetLengths(snDNestingSettingsColLengths);
        }
    }

    /**
     * Each close is wrapped so that a failure there cannot stop the connection from being
     * cancelled. Both close methods clear their handle in a finally block, so the handles end up
     * null even when the close call throws.
     */
    public void CancelConnection(){
        if(iQuerySDJobsId!=null){
            try{
                QuerySnDJobsClose();
            }catch(Throwable th){
                // Nothing to do, do nothing.
            }
        }
        if(iQueryStockId!=null){
            try{
                QueryStockClose();
            }catch(Throwable th){
                // Nothing to do, do nothing.
            }
        }
        if(iServer!=null){
            iServer.CancelConnection();
        }
    }
    
    /**
     * pColID indexes straight into the column-name array, so a value outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String SndJobColumnName(short pColID){
        return SD_IIF.sSnDJobsCols[pColID];
    }
    
    /**
     * Returns -1 when the length table could not be loaded. Otherwise it returns the cached entry,
     * which is also -1 for a column the server did not report.
     */
    public int SnDJobsColumnLength(short pColID){
        int[] colLen = getSnDJobsColumnLengths(iServer);
        return colLen!=null?colLen[pColID]:-1;
    }

    public int SnDStockEntryColumnLength(short pColID){
        int[] colLen = getSnDStockEntriesColumnLengths(iServer);
        return colLen!=null?colLen[pColID]:-1;
    }
    // updates the nested jobs, returns the number of ids the server reported back
    public int UpdateSnDJobs(String pVrsKey, String pMachineName, List<String> pJobIds, Map<String, Object> pUpdVals) throws Exception {
        int unfinishedCount=0;
        // Only a List reply is counted. For example, a list of three ids returns 3, while null or
        // any other reply type returns 0.
        Object result = iServer.RPC(60000, "sdupd", new Object[] { pVrsKey, pMachineName, pJobIds, pUpdVals});
        List returnedlst = null;
        if (result instanceof List) {
            returnedlst = (List) result;
        }
        if (returnedlst != null) {
            unfinishedCount = returnedlst.size();
        }
        return(unfinishedCount);
    }
    // moves the jobs to another queue, returns the number of ids the server reported back
    public int MoveSnDJobs2Queue(String pVrsKey, String pMachineName, String pStSource, String pStTarget, List<String> pJobIds) throws Exception {
        int unfinishedCount=0;
        // Counted the same way as in UpdateSnDJobs: a List reply gives its size and anything else
        // gives 0.
        Object result = iServer.RPC(60000, "m2q", new Object[] { pVrsKey, pMachineName, pStSource, pStTarget, pJobIds});
        List returnedlst = null;
        if (result instanceof List) {
            returnedlst = (List) result;
        }
        if (returnedlst != null) {
            unfinishedCount = returnedlst.size();
        }
        return(unfinishedCount);
    }

    /**
     * The reply is ignored, so only an exception from the call signals failure.
     */
    public void RetargetToOtherSize(String pVrsKey, String pPrevSize, List<String> pJobIds) throws Exception {
        iServer.RPC(15000, "rzjobs", new Object[] { pVrsKey, pPrevSize, pJobIds});
    }
    
    public Vector ListActiveSubstrates() throws Exception{
        // The reply is cast directly: a non-Vector reply throws ClassCastException and a null
        // reply is returned as null.
        return((Vector)iServer.RPC(20000, "lstactsubstr"));
    }

    public Vector<Object> ListKnownSubstrates() throws Exception {
        return ((Vector) iServer.RPC(20000, "lstknownsubstr"));
    }

    public Vector<String> ListKnownSubstratesPP() throws Exception{
        return((Vector)iServer.RPC(20000, "lstknownsubstrpp"));
    }
    
    public Vector ListKnownSubstrateStockEntriesPP() throws Exception{
        return((Vector)iServer.RPC(20000, "lstknownsubstrstockpp"));
    }

    public Vector ListBusySubstrates() throws Exception{
        return((Vector)iServer.RPC(20000, "lstbusysubstr"));
    }

    public int HoldEntries(DB_TFilterSet pJobIds, boolean pIsHold) throws Exception{
        // The hold flag goes first and the filter second. A null reply would throw
        // NullPointerException when it is unboxed.
        return((Integer)iServer.RPC(40000, "sdjhold", new Object[]{pIsHold?Boolean.TRUE:Boolean.FALSE, pJobIds})).intValue();
    }
    
    public int HoldEntries(Vector<String> pJobIds, boolean pIsHold) throws Exception{
        return((Integer)iServer.RPC(40000, "sdjhold", new Object[]{pIsHold?Boolean.TRUE:Boolean.FALSE, pJobIds})).intValue();
    }

    public int DeleteEntries(DB_TFilterSet pJobIds) throws Exception {
        return((Integer)iServer.RPC(40000, "sddel", new Object[]{pJobIds})).intValue();
    }
    public int DeleteEntries(String pMachineName, Vector<String> pJobIds) throws Exception {
        // Ids are sent before the machine name here, while ForceOutEntries sends the machine name
        // first. The server tells the two DeleteEntries forms apart by argument count and order.
        return((Integer)iServer.RPC(40000, "sddel", new Object[]{pJobIds, pMachineName})).intValue();
    }

    public int ForceOutEntries(String pMachineName, Vector<String> pJobIds) throws Exception{
        return((Integer)iServer.RPC(40000, "sdjfo", new Object[] {pMachineName, pJobIds})).intValue();
    }

    public int ForceOutEntries(DB_TFilterSet pJobIds) throws Exception{
        return((Integer)iServer.RPC(40000, "sdjfo", new Object[]{pJobIds})).intValue();
    }

    public int QuerySnDJobsOpen(DB_TFilterSet pJobFilter, short[] pColumnIds) throws Exception{
        // Only one jobs query may be open per proxy.
        if(iQuerySDJobsId!=null){
            throw new IllegalStateException("Close previous (SnDJobs) query first.");
        }
        // Element 0 of the reply is the query handle and element 1 is the int returned to the
        // caller. The handle is stored before element 1 is read, so a bad element 1 still leaves
        // the query marked open.
        Vector retvec = (Vector)iServer.RPC(60000, "sdjqo", new Object[]{pJobFilter, Arr2ShortVec(pColumnIds)});
        iQuerySDJobsId = (Integer)retvec.elementAt(0);
        return ((Integer)retvec.elementAt(1)).intValue();
    }
    
    public void QuerySnDJobsClose() throws Exception{
        if(iQuerySDJobsId==null){
            throw new IllegalStateException("No (SnDJobs) query active.");
        }
        if(!iQuerySDJobsId.equals(sQueryNoResults)){
            // The finally block clears the handle even if the server call fails, so a new query
            // can be opened afterwards.
            try{
                iServer.RPC(60000, "sdjqc", new Object[]{iQuerySDJobsId});
            }finally{
                iQuerySDJobsId = null;
            }
        }else{
            iQuerySDJobsId = null;
        }
    }
    
    public Vector QuerySnDJobs(int pFromIdx, int pToIdx) throws Exception{
        if(iQuerySDJobsId==null){
            throw new IllegalStateException("No (SnDJobs) query active.");
        }
        Vector returnvec = null;
        // A no-results handle yields null rather than an empty Vector, so callers must check for
        // null.
        if(!iQuerySDJobsId.equals(sQueryNoResults)){
            // The page request is compressed and given the longest timeout used here, since one
            // page may hold many rows.
            BGM_TRequest bgreq = BGM_TRequest.builder().timeout(240000).method("sdjqg", iQuerySDJobsId, Integer.valueOf(pFromIdx), Integer.valueOf(pToIdx)).zipped().build();
            returnvec = (Vector)iServer.RPC(bgreq);
        }
        return returnvec;
    }
    
    public int QuerySnDJobsFind(String pRowID) throws Exception{
        if(iQuerySDJobsId==null){
            throw new IllegalStateException("No query active.");
        }
        int retval = -1;
        if(!iQuerySDJobsId.equals(sQueryNoResults)){
            // Built as a raw request table: "M" holds the method name and "P1", "P2" hold the
            // parameters in order.
            Hashtable reqtab = new Hashtable(3);
            reqtab.put("M", "sdjqf");
            reqtab.put("P1", iQuerySDJobsId);
            reqtab.put("P2", pRowID);
            // Exceptions from this call are printed and swallowed, so -1 comes back both for a
            // no-results handle and for a failed call.
            try{
                retval = ((Integer)iServer.RPC(120000, reqtab)).intValue();
            }catch(Exception ex){ex.printStackTrace();}
        }
        return retval;
    }

    public Vector<String> ListNestingSettings() throws Exception{
        return((Vector)iServer.RPC(10000, "lstns"));
    }
    
    public String CreateNestingSetting(SD_TNestingSetting pNS) throws Exception{
        return (String)iServer.RPC(60000, "nsins", new Object[]{pNS});
    }
    
    public int UpdateNestingSetting(SD_TNestingSetting pNS) throws Exception{
        int retval = -1;
        // A null change set means nothing is sent and -1 is returned.
        Hashtable upd = pNS.GetColsToUpd();
        if(upd!=null){
            retval = ((Integer)iServer.RPC(60000, "nsupd1", new Object[]{pNS.getSubstrate(), upd})).intValue();
            // Dirty flags are cleared only when the server reports a count above zero. A zero
            // reply keeps the changes pending so a later update can resend them.
            if(retval>0){
                pNS.ClearDirtyFlags();
            }
        }
        return retval;
    }
    
    public SD_TNestingSetting FetchNestingSetting(String pMachineName) throws Exception{
        SD_TNestingSetting retval = null;
        Object tmp = iServer.RPC(10000, "nsget1", new Object[]{pMachineName});
        // Any reply that is not a nesting setting, including null, results in null.
        if(tmp!= null &&  tmp instanceof SD_TNestingSetting){
            retval = (SD_TNestingSetting)tmp;
        }
        return retval;
    }
    
    public boolean DeleteNestingSetting(String pMachineName) throws Exception{
        return ((Boolean)iServer.RPC(10000, "nsdel1", new Object[]{pMachineName})).booleanValue();
    }

    public boolean PauseSubstrate(String pMachineName, boolean pPauseThem) throws Exception{
        return ((Boolean)iServer.RPC(10000, "ps", new Object[] {pMachineName, pPauseThem?Boolean.TRUE:Boolean.FALSE})).booleanValue();
    }

    public String CreateStockEntry(SD_TStockEntry pSE) throws Exception{
        return((String)iServer.RPC(60000, "seins", new Object[]{pSE}));
    }
    
    public int UpdateStockEntry(SD_TStockEntry pSE) throws Exception{
        // Delegates with the name flag false.
        return UpdateStockEntry(pSE, false);
    }

    public int UpdateStockEntry(SD_TStockEntry pSE, boolean pUbdNameToo) throws Exception{
        int retval = -1;
        Hashtable upd = pSE.GetColsToUpd();
        if(upd!=null){
            // The entry is addressed by its id. The name flag travels as the third argument, and
            // dirty flags are cleared on a positive count as in UpdateNestingSetting.
            retval = ((Integer)iServer.RPC(60000, "seupd", new Object[] {pSE.getId(), upd, Boolean.valueOf(pUbdNameToo)})).intValue();
            if(retval>0){
                pSE.ClearDirtyFlags();
            }
        }
        return retval;
    }

    public Hashtable<String, Object> DeleteStockEntry(Vector<String> pIds) throws Exception {
        Hashtable<String, Object> delrv;
        // A null or empty id list skips the server call and returns an empty table.
        if (pIds != null && pIds.size() > 0) {
            delrv = (Hashtable) iServer.RPC(10000, "sedel", new Object[] { pIds});
        }else{    // empty
            delrv = new Hashtable(1);
        }
        return delrv;
    }

    public Vector<SD_TStockEntry> QueryStockSubstrate(String pSubstrate, short[] pColumnIds) throws Exception{
        // A null substrate is sent as the fixed string "_@_" rather than as null.
        return (Vector)iServer.RPC(60000, "stockqall", new Object[]{pSubstrate!=null?pSubstrate:"_@_", Arr2ShortVec(pColumnIds)});
    }
    
    public int QueryStockOpen(DB_TFilterSet pStockFilter, short[] pColumnIds) throws Exception{
        // Same one-open-query rule as the jobs query, tracked in iQueryStockId.
        if(iQueryStockId!=null){
            throw new IllegalStateException("Close previous (Stock) query first.");
        }
        // Reply layout matches QuerySnDJobsOpen: handle at element 0, returned int at element 1.
        Vector retvec = (Vector)iServer.RPC(60000, "stockqo", new Object[]{pStockFilter, Arr2ShortVec(pColumnIds)});
        iQueryStockId = (Integer)retvec.elementAt(0);
        return ((Integer)retvec.elementAt(1)).intValue();
    }
    
    public void QueryStockClose() throws Exception{
        if(iQueryStockId==null){
            throw new IllegalStateException("No (Stock) query active.");
        }
        if(!iQueryStockId.equals(sQueryNoResults)){
            // The handle is cleared in finally even if the close call throws.
            try{
                iServer.RPC(60000, "stockqc", new Object[]{iQueryStockId});
            }finally{
                iQueryStockId = null;
            }
        }else{
            iQueryStockId = null;
        }
    }
    
    public Vector QueryStock(int pFromIdx, int pToIdx) throws Exception{
        if(iQueryStockId==null){
            throw new IllegalStateException("No (Stock) query active.");
        }
        Vector returnvec = null;
        // Unlike the jobs fetch, this page request goes uncompressed through the plain timeout and
        // method form.
        if(!iQueryStockId.equals(sQueryNoResults)){
            returnvec = (Vector)iServer.RPC(240000, "stockqg", new Object[]{iQueryStockId, Integer.valueOf(pFromIdx), Integer.valueOf(pToIdx)});
        }
        return returnvec;
    }
    
    /**
     * Converts column ids into the Vector form sent to the server, boxing each short in order. A
     * null array becomes an empty Vector, so the server receives no column ids.
     */
    private static Vector Arr2ShortVec(short[] pInputArr){
        if(pInputArr==null){
            return new Vector(1);
        }
        Vector retvec = new Vector(pInputArr.length+1);
        synchronized(retvec){
            for(int i=0; i<pInputArr.length; i++){
                retvec.addElement(Short.valueOf(pInputArr[i]));
            }
        }
        return retvec;
    }

    public void RegisterNestingImplementor(String pMachineName, BG_TUInt8 pImplementorId) throws Exception {
        iServer.RPC(60000, "registerNestingImplementor", new Object[] { pMachineName, pImplementorId});
    }
    
    public void UnregisterNestingImplementor(String pMachineName) throws Exception {
        iServer.RPC(60000, "unregisterNestingImplementor", new Object[] { pMachineName});
    }
    
    public int RunningNestersOnHost(String pMgrCacheID) throws Exception{
        // The reply is read as Number, so any numeric reply type converts to int.
        return((Number)iServer.RPC(20000, "rnoh", new Object[]{pMgrCacheID})).intValue();
    }

    public Vector<String> ListSubstratesWithoutStockEntries() throws Exception {
        return((Vector)iServer.RPC(20000, "lstsubstrnosize"));
    }
    public Vector<String> ListSubstratesWithoutOutputTicket() throws Exception {
        return((Vector)iServer.RPC(20000, "lstsubstrnotic"));
    }
    public Vector<String> ListNonExistingSubstratesWithJobs() throws Exception {
        return((Vector)iServer.RPC(20000, "lstnesubstrwjobs"));
    }

    public Vector<Hashtable<String, Object>> getNonFinalNestedLayout(String pMGRName, String pMachineName, Hashtable<String,String> pJobsCnt) throws Exception{
        // Compressed request; the server returns one table per entry.
        BGM_TRequest bgreq = BGM_TRequest.builder().timeout(20000).method("getlastnonfinal", pMGRName, pMachineName, pJobsCnt).zipped().build();
        return((Vector)iServer.RPC(bgreq));
    }

    public BG_TDataBlock downloadPreview(BG_TURL url) throws Exception {
        return((BG_TDataBlock)iServer.RPC(20000, "dp", new Object[]{url}));
    }

    public void ManNestRegister(String pManInstId) throws Exception{
        iServer.RPC(20000, "mnreg", new Object[]{pManInstId});
    }
    public void ManNestUnRegister(String pManInstId) throws Exception{
        iServer.RPC(20000, "mnunreg", new Object[]{pManInstId});
    }
    // returns null if the server returned no result
    
    public String ManNestStart(String pManInstId, String pSubstrate, int pTimeout) throws SD_EException.QueueBusyException, Exception {
    	return ManOperation(pManInstId, pSubstrate, pTimeout, true);
    }
    
    /**
     * Start and stop use the same "mnnstart" method, and pStart decides which. The raw pTimeout is
     * also sent to the server.
     */
    public String ManOperation(String pManInstId, String pSubstrate, int pTimeout, boolean pStart) throws SD_EException.QueueBusyException, Exception {
        String retval = null;
        // The call timeout is pTimeout times 2000, with a minimum of 30000. For example, pTimeout
        // 10 gives 20000, raised to 30000, while 20 gives 40000.
        int timeout = pTimeout*2000;
        if(timeout<30000){
            timeout = 30000;
        }
        Object tmp = iServer.RPC(timeout, "mnnstart", new Object[]{pManInstId, pSubstrate, Integer.valueOf(pTimeout), pStart?Boolean.TRUE:Boolean.FALSE});
        // A BG_TAnyNull reply maps to null. Any other non-null reply is converted with toString.
        if(tmp instanceof BG_TAnyNull){
            retval = null;
        }else if(tmp!=null){
            retval = tmp.toString();
        }
        return retval;
    }
    
    public void ManNestStop(String pManInstId, String pSubstrate) throws Exception{
        iServer.RPC(10000, "mnnstop", new Object[]{pManInstId, pSubstrate});
    }
    
    /**
     * Sends a single job record; the Vector overload below sends several in one call.
     */
    public void ManNested(String pManInstId, String pSubstrate, Hashtable<String, Object> pJobRec) throws Exception{
        iServer.RPC(15000, "mnnested", new Object[]{pManInstId, pSubstrate, pJobRec});
    }

    public void ManNested(String pManInstId, String pSubstrate, Vector<Hashtable<String, Object>> pJobRecs) throws Exception{
        // An empty vector sends nothing; a null vector throws NullPointerException here.
        if(pJobRecs.size()>0){
            iServer.RPC(15000, "mnnested", new Object[]{pManInstId, pSubstrate, pJobRecs});
        }
    }
    
    public void RequestToNestSelection(String pSubstrate, Vector<String> pJobIDs) throws Exception {
        iServer.RPC(15000, "nestselection", new Object[] { pSubstrate, pJobIDs});
    }
    
    /**
     * Same method as the id-list form, but the jobs are chosen by filter.
     */
    public void RequestToNestSelection(String pSubstrate, DB_TFilterSet pJobsFilter) throws Exception {
        iServer.RPC(15000, "nestselection", new Object[] { pSubstrate, pJobsFilter});
    }
    
    /**
     * Fills the cache lazily, and the class lock lets only one thread fetch at a time. Entries
     * follow the order of SD_IIF.sSnDJobsCols, the same array SndJobColumnName reads, and a column
     * missing from the reply gets -1. If the call fails, the error is printed and null is
     * returned, so the next call tries again.
     */
    private static synchronized int[] getSnDJobsColumnLengths(BGM_TClient pServer) {
        if (null == sSnDJobsColLengths) {
            try {
                Hashtable tmpcolhash = (Hashtable) pServer.RPC(40000, "sdjcoli");
                int[] retarr = new int[SD_IIF.sSnDJobsCols.length];
                for (int i = 0; i < SD_IIF.sSnDJobsCols.length; i++) {
                    Integer tmpint = (Integer) tmpcolhash.get(SD_IIF.sSnDJobsCols[i]);
                    retarr[i] = tmpint != null ? tmpint.intValue() : -1;
                }
                sSnDJobsColLengths = retarr;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return sSnDJobsColLengths;
    }

    private static synchronized int[] getSnDStockEntriesColumnLengths(BGM_TClient pServer) {
        // Same lazy, lock-guarded scheme as the jobs table, indexed in SD_IIF.sSnDStockCols order.
        if (null == sSnDStockEntriesColLengths) {
            try {
                Hashtable tmpcolhash = (Hashtable) pServer.RPC(40000, "sdsecoli");
                int[] retarr = new int[SD_IIF.sSnDStockCols.length];
                for (int i = 0; i < SD_IIF.sSnDStockCols.length; i++) {
                    Integer tmpint = (Integer) tmpcolhash.get(SD_IIF.sSnDStockCols[i]);
                    retarr[i] = tmpint != null ? tmpint.intValue() : -1;
                }
                sSnDStockEntriesColLengths = retarr;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return sSnDStockEntriesColLengths;
    }

    private static synchronized int[] getSnDNestingSettingsColumnLengths(BGM_TClient pServer) {
        // Same lazy, lock-guarded scheme, indexed in SD_IIF.sSnDNestingSettingsCols order.
        if (null == sSnDNestingSettingsColLengths) {
            try {
                Hashtable tmpcolhash = (Hashtable) pServer.RPC(40000, "sdnscoli");
                int[] retarr = new int[SD_IIF.sSnDNestingSettingsCols.length];
                for (int i = 0; i < SD_IIF.sSnDNestingSettingsCols.length; i++) {
                    Integer tmpint = (Integer) tmpcolhash.get(SD_IIF.sSnDNestingSettingsCols[i]);
                    retarr[i] = tmpint != null ? tmpint.intValue() : -1;
                }
                sSnDNestingSettingsColLengths = retarr;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return sSnDNestingSettingsColLengths;
    }
}
