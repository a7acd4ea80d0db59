package com.ralletor.bg.core.server.his.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is to make connection with the historyserver as easy as possible.
 * Just fill an Instance with the informations it needs, connect to the
 * bgmproxy and call the methodes implemented by this class.
 */
public class HIS_TProxy {
    
    
    // Pre class interface /////////////////////////////////////////////////
    
    /**
    * Index of the column: ID.
    */
    public static final short sColID = 0;
    
    /**
    * Index of the column: TaskType.
    */
    public static final short sColTaskType = 1;
    
    /**
    * Index of the column: TaskName.
    */
    public static final short sColTaskName = 2;
    
    /**
    * Index of the column: TaskNameLoc.
    */
    public static final short sColTaskNameLoc = 3;
    
    /**
    * Index of the column: TicketName.
    */
    public static final short sColTicketName = 4;
    
    /**
    * Index of the column: TicketSpec.
    */
    public static final short sColTicketSpec = 5;
    
    /**
    * Index of the column: JobFolderName.
    */
    public static final short sColJobFolderName = 6;
    
    /**
    * Index of the column: FileName.
    */
    public static final short sColFileName = 7;
    
    /**
    * Index of the column: Started.
    */
    public static final short sColStarted = 8;
    
    /**
    * Index of the column: Finished.
    */
    public static final short sColFinished = 9;
    
    /**
    * Index of the column: User.
    */
    public static final short sColUser = 10;
    
    /**
    * Index of the column: ExitSt.
    */
    public static final short sColExitSt = 11;
    
    /**
    * Index of the column: Parents.
    */
    public static final short sColParents = 12;
    
    /**
    * Index of the column: SubTasks.
    */
    public static final short sColSubTasks = 13;
    
    /**
    * Index of the column: Ticket.
    */
    public static final short sColTicket = 14;
    
    /**
    * Index of the column: JID.
    */
    public static final short sColJID = 15;
    
    /**
    * Index of the column: OrderId.
    */
    public static final short sColOrderId = 16;
    
    /**
    * Index of the column: SubOrderId.
    */
    public static final short sColSubOrderId = 17;
    
    /**
     * Width of every row matrix built here. It must equal the length of sTHColumns and the number
     * of sCol constants.
     */
    private static final short sAntCols = 18;
    /**
     * Query id for a query with no results. Query and QueryClose then send no request for it.
     */
    private static final Integer sQueryNoResults = -1;
    
    /**
     * Column names are indexed by the sCol constants, so the order must match them. sColUser maps
     * to "Operator" and sColExitSt maps to "ExitStatus".
     */
    private static final String [] sTHColumns =
    {
        "ID",
        "TaskType",
        "TaskName",
        "TaskNameLoc",
        "TicketName",
        "TicketSpec",
        "JobFolderName",
        "FileName",
        "Started",
        "Finished",
        "Operator",
        "ExitStatus",
        "Parents",
        "SubTasks",
        "Ticket",
        "JID",
        "OrderId",
        "SubOrderId"
    };
    
    
    // Private class attributes ////////////////////////////////////////
    
    private BGM_TClient iBGMClient = null;
    /**
     * Id of the open query. It is non-null between QueryStart and QueryClose, and only one query
     * can be open at a time.
     */
    private Integer iQueryID = null;
    
    
    /**
    * CTOR: backward compatibility.
    */
    public HIS_TProxy(String serverAddress_p)
    throws Exception
    {
        // Always connects immediately.
        this(serverAddress_p, true);
    }
    
    /**
    * CTOR
    */
    public HIS_TProxy(String serverAddress_p, boolean explicitConnect_p)
    throws Exception
    {
        iBGMClient = new BGM_TClient();
        // One-minute connect timeout (1*60*1000 ms).
        iBGMClient.SetConnectTimeOut(1*60*1000);
        iBGMClient.SetCookieEnabled(true);
        iBGMClient.SetConnectionAddress(serverAddress_p, "HistoryServer");        
        // With explicitConnect_p false, the constructor makes no connection attempt.
        if (explicitConnect_p)
            iBGMClient.Reconnect();
    }
    
    
    // Public class methods ///////////////////////////////////////////////
    
    /**
    * Cancels the connection with the historyserver.
    */
    public void CancelConnection()
    {
        // Any open query is closed first with errors ignored, so the connection is cancelled even
        // if the close fails.
        if (iQueryID != null)
            try { QueryClose(); } catch (Throwable e) {}
        iBGMClient.CancelConnection();
    }
    
    
    /**
     * Sends a sanity check request to the history server.
     */
    void SanityCheck()
    throws Exception
    {
        Hashtable mess = new Hashtable(1);
        mess.put("M", "sanitycheck");
        // 25-second timeout. Only whether the call throws matters; the reply is not used.
        iBGMClient.RPC(25000, mess);
    }
    
    /**
    * Stops the history server.
    */
    public void StopIt()
    throws Exception
    {
        Hashtable mess = new Hashtable(1);
        mess.put("M", "stopit");
        iBGMClient.RPC(mess);
    }
    
    /**
    * Adds taskhistory entries and moves database tuples matching the given
    * names and filters from the Live to the History DB.
    * @param inputs_pm moved if table names match
    * @param filters_pm additional filters
    */
    public void MoveToHistory(BG_TList inputs_pm,
    Hashtable  filters_pm)
    throws Exception
    {
        Hashtable mess = new Hashtable(3);
        
        mess.put("M" , "MoveToHistory");
        mess.put("P1", inputs_pm);
        mess.put("P2", filters_pm);
        iBGMClient.RPC(mess);
    }
    
    /**
    * Set the hot folder where subtasklog table files have to go.
    * @param fldr_p hotfolder
    */
    public void SetHisHotFolder(File fldr_p)
    throws Exception
    {
        Hashtable mess = new Hashtable(3);
        mess.put("M" , "SetHisHF");
        // Sent as a path string rather than a File.
        mess.put("P1", fldr_p.toString());
        iBGMClient.RPC(10*1000, mess);
    }
    
    /**
    * Get the ticket from the history server if it exists.
    * If the ticket only refers to its audit, the audit blob is fetched as well.
    */
    public AT_TTicket GetTicket(String ticketName_p)
    throws Exception
    {
        AT_TTicket result = null;
        Hashtable mess = new Hashtable(3);
        mess.put("M"       , "GetTicket");
        mess.put("P1",       ticketName_p);
        mess.put("PZIPPED",  Boolean.TRUE);
        // PZIPPED asks for a compressed reply, with a one-minute timeout. Any reply that is not an
        // AT_TTicket yields null.
        Object ret = iBGMClient.RPC(60*1000, mess);
        if (ret != null && ret instanceof AT_TTicket)
        {
            result = (AT_TTicket)ret;
            // "Audit-URI" is removed and replaced by the fetched "Audit" blob. If the fetch
            // returns null, the ticket keeps neither key.
            if (result.Results().remove("Audit-URI") != null)
            {
                BG_TDataBlock audit = fetchBlob("wfreport", ticketName_p);
                if (audit != null)
                    result.Results().put("Audit", audit);
            }
        }
        return result;
    }
    
    /**
    * Fetch a blob of the given type and id from the history server.
    */
    private BG_TDataBlock fetchBlob(String blobType_p, String blobId_p)
    throws Exception
    {
        BG_TDataBlock result = null;
        Hashtable mess = new Hashtable(3);
        mess.put("M"       , "FetchBlob");
        mess.put("P1",       blobType_p);
        mess.put("P2",       blobId_p);
        mess.put("PZIPPED",  Boolean.TRUE);
        Object ret = iBGMClient.RPC(60*1000, mess);
        if (ret != null && ret instanceof BG_TDataBlock)
            result = (BG_TDataBlock)ret;
        return result;
    }
    
    /**
    * Returns filter information.
    *
    * @return vector containing a String array in element 0 and in element 1
    */
    public Vector GetFilterInfo()
    throws Exception
    {
        Hashtable mess = new Hashtable(1);
        mess.put("M", "FI");
        // Three-minute timeout. The reply must be a Vector with at least two elements; a null
        // element becomes an empty array.
        Vector result = (Vector)iBGMClient.RPC(3*1000*60, mess);
        Vector info = new Vector(2);
        for (int i = 0; i < 2; i++)
            info.addElement(Vec2StrArr((Vector)result.elementAt(i)));
        return info;
    }
    
    /**
    * Generate XML Doc from database.
    * @param output_pm target
    * @param filter_pm filter
    * @param attrNames_pm attributes to include.
    */
    public void GenerateXMLReport(BG_TURL output_pm,
    DB_TFilterSet filter_pm,
    short         attrNames_pm[])
    throws Exception
    {
        GenerateXMLReport(output_pm, filter_pm, attrNames_pm, true);
    }
    
    /**
     * Generate XML Doc from database.
     * @param output_pm target
     * @param filter_pm filter
     * @param attrNames_pm attributes to include.
     * @return value returned by the history server
     */
    public int GenerateXMLReportNow(BG_TURL output_pm,
    DB_TFilterSet filter_pm,
    short         attrNames_pm[])
    throws Exception
    {
        return GenerateXMLReport(output_pm, filter_pm, attrNames_pm, false);
    }

    /**
     * Generate XML Doc from database.
     * @param output_pm target
     * @param filter_pm filter
     * @param attrNames_pm attributes to include.
     * @param waitForTaskFinish_pm set false to return immediately.
     * @return value returned by the history server
     */
    private int GenerateXMLReport(BG_TURL output_pm,
    DB_TFilterSet filter_pm,
    short         attrNames_pm[],
    boolean       waitForTaskFinish_pm)
    throws Exception
    {
        Hashtable mess = new Hashtable(5);
        mess.put("M" , "XMLReport");
        mess.put("P1", output_pm);
        mess.put("P2", filter_pm);
        mess.put("P3", Arr2ShortVec(attrNames_pm));
        mess.put("P4", waitForTaskFinish_pm ? Boolean.TRUE : Boolean.FALSE);

        // A timeout of -1 is passed when not waiting. The same choice goes to the server as P4.
        int timeout = (waitForTaskFinish_pm ? 3*1000*60 : -1);

        // The reply must be an Integer; null or any other type throws.
        return ((Integer)iBGMClient.RPC(timeout, mess)).intValue();
    }

    /**
     * Delete selected rows.
     * @param filters_pm
     * @return number of deleted rows
     */
    public int DeleteRecords(DB_TFilterSet filters_pm)
        throws Exception
    {
        Hashtable mess = new Hashtable(5);
        mess.put("M" , "DelRecs");
        mess.put("P1", filters_pm);
        int timeout = 3*1000*60;
        return ((Integer)iBGMClient.RPC(timeout, mess)).intValue();
    }


    /**
     * Write XML doc from database and wait for the task to finish.
     */
    public void Flush2XML(BG_TURL URL_pm,
    DB_TFilterSet filters_pm,
    boolean flushJobFolder_pm)
    throws Exception
    {
        Flush2XML(URL_pm, filters_pm, flushJobFolder_pm, true);
    }


    /**
     * Write XML doc from database without waiting for the task to finish.
     * @param URL_pm
     * @param filters_pm
     * @param flushJobFolder_pm
     * @return value returned by the history server
     * @throws Exception 
     */
    public int Flush2XMLNow(BG_TURL URL_pm,
        DB_TFilterSet filters_pm,
        boolean flushJobFolder_pm)
        throws Exception
    {
        return Flush2XML(URL_pm, filters_pm, flushJobFolder_pm, false);
    }


    /**
    * Write XML doc from database.
    * @param URL_pm target
    * @param filters_pm filters
    * @param flushJobFolder_pm also flush job folders
    * @param waitForTaskFinish_pm set false to return immediately.
    * @return value returned by the history server
    */
    private int Flush2XML(BG_TURL URL_pm,
    DB_TFilterSet filters_pm,
    boolean flushJobFolder_pm,
    boolean waitForTaskFinish_pm)
    throws Exception
    {
        Hashtable mess = new Hashtable(5);
        mess.put("M" , "Flush2XML");
        mess.put("P1", URL_pm);
        mess.put("P2", filters_pm);
        mess.put("P3", flushJobFolder_pm ? Boolean.TRUE : Boolean.FALSE);
        mess.put("P4", waitForTaskFinish_pm ? Boolean.TRUE : Boolean.FALSE);
        int timeout = (waitForTaskFinish_pm ? 3*1000*60 : -1);
        return ((Integer)iBGMClient.RPC(timeout, mess)).intValue();
    }
    
    /**
    * Write XML doc (in ZIP format) to database.
    */
    public void XML2His(BG_TURL inputURL_pm)
    throws Exception
    {
        XML2His(inputURL_pm, true);
    }

    /**
    * Write XML doc (in ZIP format) to database.
        * @param inputURL_pm
        * @return value returned by the history server
    */
    public int XML2HisNow(BG_TURL inputURL_pm)
        throws Exception
    {
        return XML2His(inputURL_pm, false);
    }
    
    /**
    * Write XML doc (in ZIP format) to database.
        * @param inputURL_pm
        * @return value returned by the history server
    */
    private int XML2His(BG_TURL inputURL_pm, boolean waitForTaskFinish_pm)
    throws Exception
    {
        Hashtable mess = new Hashtable(5);
        mess.put("M" , "XML2His");
        mess.put("P1", inputURL_pm);
        mess.put("P2", waitForTaskFinish_pm ? Boolean.TRUE : Boolean.FALSE);
        // The RPC timeout in milliseconds, as in Flush2XML.
        int timeout = (waitForTaskFinish_pm ? 3*1000*60 : -1);
        return ((Integer)iBGMClient.RPC(timeout, mess)).intValue();
    }
    
    /**
    * Flush jobfolders.
    */
    public void FlushJF2XML(BG_TURL jobFolderArchiveURL_pm,
    String jobFolderNames_pm[],
    boolean relPth_pm)
    throws Exception
    {
        Hashtable mess = new Hashtable(5);
        mess.put("M" , "FlushJF2XML");
        mess.put("P1", jobFolderArchiveURL_pm);
        mess.put("P2", Arr2Vec(jobFolderNames_pm));
        mess.put("P3", relPth_pm ? Boolean.TRUE : Boolean.FALSE);
        // 30-second timeout. A null name array is sent as an empty Vector.
        iBGMClient.RPC(30 * 1000, mess);
    }
    
    /**
    * Create a query on the historyserver and return the number of tuple matches.
    * @param topLevelOnly set true for returning tasks with no parents.
    * @param filter_pm filter set, can be null
    * @param return_pm columns returned for each tuple; query(...)
    * @return number of matches
    */
    public int QueryStart(boolean topLevelOnly,
    DB_TFilterSet filter_pm,
    short         return_pm[])
    throws Exception
    {
        // Only one query per proxy, so QueryClose must run before the next QueryStart.
        if (iQueryID != null)
            throw new IllegalStateException("Close previous query first.");
        
        // A caller's filter set is modified in place when topLevelOnly is set, so reusing it
        // carries the extra filter along.
        if (filter_pm == null)
            filter_pm = new DB_TFilterSet();
        if (topLevelOnly)
        {
            // Top-level tasks are those whose Parents column is empty.
            filter_pm.Add(new DB_TFilter(sTHColumns[sColParents], " = ", ""));
            // AddAnd is needed only when caller filters precede the Parents filter.
            if (filter_pm.Size() > 1) // 0 not possible
                filter_pm.AddAnd(); // filters must be anded
        }
        
        Hashtable mess = new Hashtable(3);
        mess.put("M" , "QS");
        mess.put("P1", filter_pm);
        mess.put("P2", Arr2ShortVec(return_pm));
        // Two-hour timeout (2*60*60*1000 ms). Element 0 of the reply is the query id, possibly
        // sQueryNoResults; element 1 is the match count.
        Vector ret    = (Vector)iBGMClient.RPC(2*60*60*1000, mess);
        // The id is stored before the count is read. If reading the count fails, the query still
        // counts as open and QueryClose must be called.
        iQueryID = (Integer)ret.elementAt(0);
        return ((Integer)ret.elementAt(1)).intValue();
    }
    
    /**
    * Close active query.
    */
    public void QueryClose()
    throws Exception
    {
        if (iQueryID == null)
            throw new IllegalStateException("No query active.");
        // No QC request is sent for the no-results id. The local state is cleared either way.
        if (!iQueryID.equals(sQueryNoResults))
        {
            Hashtable mess = new Hashtable(3);
            mess.put("M" , "QC");
            mess.put("P1", iQueryID);
            try
            {
                iBGMClient.RPC(60*1000, mess);
            }
            
            finally
            {
                // Cleared even if the QC request throws, so a new query can always be started
                // afterwards.
                iQueryID = null;
            }
        }
        else
            iQueryID = null;
    }
    
    /**
    * Fetch active query data.
    * @param start_pm first element
    * @param length_pm number of results
    * @return array columns specified with return_pm(query);
    * Object [*][a_Highest_Column_Index+1].
    */
    public Object[][] Query(int start_pm, int length_pm)
    throws Exception
    {
        if (iQueryID == null)
            throw new IllegalStateException("No query active.");
        Object ret[][] = null;
        // For the no-results id, an empty 0×18 matrix is returned without a request.
        if (!iQueryID.equals(sQueryNoResults))
        {
            Hashtable mess = new Hashtable(4);
            mess.put("M" , "Q");
            mess.put("P1", iQueryID);
            mess.put("P2", start_pm);
            mess.put("P3", length_pm);
            mess.put("PZIPPED", Boolean.TRUE);
            // Three-minute timeout. The reply is a Vector of row Vectors.
            ret = QueryResults2Matr((Vector)iBGMClient.RPC(3*1000*60, mess));
        }
        else
            ret = new Object [0][sAntCols];
        return ret;
    }
    
    /**
    * Convert querydata vector to matrix.
    */
    private Object[][] QueryResults2Matr(Vector queryData_pm)
    {
        // Every row is sAntCols wide whatever columns were requested. copyInto fills from index 0
        // and throws if a row has more than 18 elements.
        Object ret[][] = new Object [queryData_pm.size()][sAntCols];
        // The reply vector is locked while its rows are copied.
        synchronized (queryData_pm)
        {
            for (int i = 0; i < queryData_pm.size(); i++)
                ((Vector)queryData_pm.elementAt(i)).copyInto(ret[i]);
        }
        return ret;
    }
    
    
    /**
    * Query historyserver and return all results at once.
    * @param filter_pm filters
    * @param return_pm elements of query results
    * @return one row per result tuple with the picked columns.
    */
    public Object[][] QueryAll(DB_TFilterSet filter_pm, short[] return_pm)
    throws Exception
    {
        Hashtable mess = new Hashtable(3);
        mess.put("M" , "QA");
        mess.put("P1", filter_pm);
        mess.put("P2", Arr2ShortVec(return_pm));
        mess.put("PZIPPED", Boolean.TRUE);
        // Six-minute timeout (2*3*1000*60 ms). iQueryID is neither used nor changed, so this can
        // run while a paged query is open.
        return (QueryResults2Matr((Vector)iBGMClient.RPC(2 * 3*1000*60, mess)));
    }
    
    /**
    * Get infos about a task tree, the tree is scanned from parent to child.
    * @return userobject / children
    */
    public Hashtable <String,Vector<String>> GetTaskStructureInfo(String ticketNames_pm[],
    boolean  includeFinished_pm)
    throws Exception
    {
        Hashtable mess = new Hashtable(3);
        mess.put("M" , "TaskStructure");
        mess.put("P1", Arr2Vec(ticketNames_pm));
        mess.put("P2", (includeFinished_pm ? Boolean.TRUE : Boolean.FALSE));
        // Six-minute timeout. A null name array is sent as an empty Vector.
        return (Hashtable)iBGMClient.RPC(2 * 3*1000*60, mess);
    }
    
    /**
    * Get column name.
    */
    public static String ColumnName(short attr_pm)
    {
        // attr_pm must be 0..17; any other value throws ArrayIndexOutOfBoundsException.
        return (sTHColumns[attr_pm]);
    }
    
    /**
    * Get names of text columns. This is a subset of all column names.
    */
    public static String[] GetTextCols()
    {
        // Fixed size of eleven, which must be raised with every column added below.
        String [] ret = new String [11];
        ret[0] = sTHColumns[sColTaskNameLoc];
        ret[1] = sTHColumns[sColTicketName];
        ret[2] = sTHColumns[sColTicketSpec];
        ret[3] = sTHColumns[sColJobFolderName];
        ret[4] = sTHColumns[sColFileName];
        ret[5] = sTHColumns[sColUser];
        ret[6] = sTHColumns[sColTicket];
        ret[7] = sTHColumns[sColID];
        ret[8] = sTHColumns[sColJID];
        ret[9] = sTHColumns[sColOrderId];
        ret[10] = sTHColumns[sColSubOrderId];
        return (ret);
    }
    
    
    // Private class methodes //////////////////////////////////////////////
    
    /**
    * Convert array to vector.
    *
    * @param arr_pm array to convert
    * @return Vector containing the elements of arr_pm in index-order; empty if arr_pm is null
    */
    private static Vector Arr2Vec(Object arr_pm [])
    {
        if (arr_pm == null)
            return (new Vector(1));
        // Capacity leaves two spare slots beyond the array length.
        Vector result = new Vector(arr_pm.length + 2);
        synchronized (result)
        {
            for (int i = 0; i < arr_pm.length; i++)
                result.addElement(arr_pm[i]);
        }
        return (result);
    }
    
    /**
    * Convert vector to string array.
    * @param arrv_pm vector to convert
    * @return populated array; empty if arrv_pm is null
    */
    private static String[] Vec2StrArr(Vector arrv_pm)
    {
        if (arrv_pm == null)
            return (new String [0]);
        String result[] = new String [arrv_pm.size()];
        // Throws ArrayStoreException if any element is not a String.
        arrv_pm.copyInto(result);
        return (result);
    }
    
    /**
    * Convert array to vector.
    * @param arr_pm array from short columns to convert
    * @return Vector containing the elements of arr_pm
    */
    private static Vector Arr2ShortVec(short arr_pm [])
    {
        if (arr_pm == null)
            return (new Vector(1));
        Vector result = new Vector(arr_pm.length + 1);
        synchronized (result)
        {
            for (int i = 0; i < arr_pm.length; i++)
                result.addElement(Short.valueOf(arr_pm[i]));
        }
        return (result);
    }
    
    /**
    * Convert a comma separated string to a string array.
    * @param arr_pm string to convert
    * @return String array, word associated.
    */
    public static String[] CommaSep2Arr(String arr_pm)
    {
        Vector tmpVec = null;
        synchronized (tmpVec = new Vector(10))
        {
            // Empty tokens are dropped: "a,,b" gives {"a","b"} and "" gives an empty array. Spaces
            // are kept: "a, b" gives {"a"," b"}. Null input throws NullPointerException.
            StringTokenizer tok = new StringTokenizer(arr_pm, ",");
            while (tok.hasMoreTokens())
                tmpVec.addElement(tok.nextToken());
            String result[] = new String [tmpVec.size()];
            tmpVec.copyInto(result);
            return (result);
        }
    }

    /**
     * Replaces the list contents with one page of event log entries. Returns the total match
     * count, which can exceed the page size.
     */
    public int listEventLogEntries(List<HIS_TEventLogEntry> aOutEventLogEntries,
                                   DB_TFilterSet aFilters,
                                   short[] aCols,
                                   int aOffset,
                                   int aLimit)
    throws Exception
    {
        // 30-second timeout (60 * 1000 / 2 ms). A null filter set is sent as
        // BG_TAnyNull.sInstance.
        BGM_TRequest request = BGM_TRequest.builder()
                .timeout(60 * 1000 / 2)
                .method("listEvents", aFilters != null ? aFilters : BG_TAnyNull.sInstance, Arr2ShortVec(aCols), aOffset, aLimit)
                .zipped()
                .build();

        Hashtable res = (Hashtable)iBGMClient.RPC(request);

        // The reply must hold a numeric "total"; if it is missing, NullPointerException is thrown.
        final int total = ((Number)res.get("total")).intValue();
        final List hits = (List)res.get("hits");

        // The list is cleared only after the reply arrives, so a failed call leaves the previous
        // contents in place.
        aOutEventLogEntries.clear();

        if (hits != null) {
            // Hits are added without a type check on their elements.
            aOutEventLogEntries.addAll(hits);
        }

        return total;
    }
}
