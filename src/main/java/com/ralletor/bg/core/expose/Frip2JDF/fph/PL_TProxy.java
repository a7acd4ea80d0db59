package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

/**
 * <code>PL_TProxy</code> represents a lightweight wrapper around an active
 * <code>BGM_TClient</code> connection that delegates fph- and mq-
 * requests.
 */
public final class PL_TProxy
{
    private BGM_TClient     iSrv;
    private Integer         iQueryPlateSepsId;
    private Integer         iQueryFlexoPlatesId;
    private Integer         iQueryMQImgsId;
	private SoftReference<HashMap<String, byte[]>> iMQImgPreviewsCacheRef;
    private SoftReference<HashMap<String, PL_TMQImageCutDataWrapper>> iMQImgCutDatasCacheRef;
	
    /**
     * Query id for queries that resulted in no results at all.
     */
    private final static Integer    sQueryNoResults = new Integer(-1);

    /**
     * These arrays are written only inside synchronized static getters. They are volatile so a
     * finished array is seen by all threads, and they stay null until a fetch succeeds.
     */
    private volatile static int[]   sPlatesColLengths;
	private volatile static int[]   sMQImgsColLengths;
    private volatile static int[]   sMQsColLengths;
    private volatile static int[]   sMQSizesColLengths;
	
    /**
     * <code>TConnectedObserver</code>
     */
    private class TConnectedObserver implements Consumer<Boolean>
    {
        public void accept(Boolean aValue)
        {
            // Boolean.TRUE.equals also covers a null value. Only a real "connected" event pushes
            // the lengths; disconnects are ignored.
            if (Boolean.TRUE.equals(aValue))
            {
                whenConnected();
            }
        }
    }
	
    /**
     * Constructs a new <code>PL_TProxy</code> that opens a connection
     * using the specified host <code>aExposerAddress</code>. The
     * caller can opt to connect directly or leave that until later to
     * suit his/her needs.
     */
    public PL_TProxy(String aExposerAddress, boolean aConnectFlag)
        throws Exception
    {
        iSrv = new BGM_TClient();
        iSrv.SetConnectionAddress(aExposerAddress, "Frip2JDF");
        // The observer is registered before any Reconnect, so the very first connection also
        // pushes the column lengths to the wrappers.
        iSrv.setConnectionObserver(new TConnectedObserver());
        
        if (aConnectFlag)
        {
            iSrv.Reconnect();
        }
    }

    /**
     * Constructs a new <code>PL_TProxy</code> that opens a connection
     * using the specified host <code>aExposerAddress</code>.
     */
    public PL_TProxy(String aExposerAddress)
        throws Exception
    {
        this(aExposerAddress, true);
    }

    /**
     * Each wrapper class gets its lengths only when they could be fetched. On failure the wrapper
     * keeps whatever it had, and the next connect retries.
     */
    private void whenConnected()
    {
        int[] lengths = getPlateSepsColumnLengths(iSrv);
        if (lengths != null)
		{
			PL_TPlateSepWrapper.SetLengths(lengths);
		}

		lengths = getMQImgsColumnLengths(iSrv);
        if (lengths != null)
        {
            MQ_TQEntryWrapper.SetLengths(lengths);
        }

        lengths = getMQsColumnLengths(iSrv);
        if (lengths != null)
        {
            MQ_TMQWrapper.SetLengths(lengths);
        }

        lengths = getMQSizesColumnLengths(iSrv);
        if (lengths != null)
        {
            MQ_TMQSizeWrapper.SetLengths(lengths);
        }
    }
  
    /**
     * Closes the connection, cancelling any requests that are in
     * transit or queued up at this time.
     */
    public void CancelConnection()
    {
         // Close any open queries so the server can free the
         // resources it associates with them
         // 
         if (iQueryPlateSepsId != null)
         {
             try
             {
                QueryPlateSepsClose();
             }
             catch (Throwable e)
             {}
         }
         if (iQueryFlexoPlatesId != null)
         {
             try
             {
                QueryFlexoPlatesClose();
             }
             catch (Throwable e)
             {}
         }
         if (iQueryMQImgsId != null)
         {
             try
             {
                QueryMQImgsClose();
             }
             catch (Throwable e)
             {}
         }
         // This runs last because the close requests above still need the connection.
         iSrv.CancelConnection();
    }

    /**
     * Retrieves the name of the flexo plate column denoted by
     * <code>aCol</code>.
     */
    public static String FlexoPlatesColumnName(short aCol)
    {
        // No bounds check; aCol must be a valid index into PL_IIF.sFlexoPlatesCols.
        return PL_IIF.sFlexoPlatesCols[aCol];
    }

    /**
     * Retrieves the name of the platesep column denoted by
     * <code>aCol</code>.
     */
    public static String PlateSepsColumnName(short aCol)
    {
        return PL_IIF.sPlateSepsCols[aCol];
    }

    /**
     * Retrieves the length of the column denoted by
     * <code>aCol</code> from the platesep table.
     *
     * @see PL_IIF#sPlateSepsCols
     */
    public int PlateSepsColumnLength(short aCol)
    {
        int len = -1; // length not reported

        // Returns -1 when the lengths could not be fetched or the server didn't report this
        // column. aCol must be a valid index of PL_IIF.sPlateSepsCols.
        int[] lengths = getPlateSepsColumnLengths(iSrv);
        if (lengths != null)
        {
            len = lengths[aCol];
        }
        return len;
    }

	/**
	 * Retrieves the name of the mqimgs column denoted by <code>aCol</code>
	 */
	public static String MQImgsColumnName(short aCol)
	{
		return PL_IIF.sMQImgsCols[aCol];
	}

    /**
     * Retrieves the length of the column denoted by
     * <code>aCol</code> from the mqimgs table.
     */
    public int MQImgsColumnLength(short aCol)
    {
        int len = -1; // length not reported

        // Same -1 rule, with aCol indexing PL_IIF.sMQImgsCols.
        int[] lengths = getMQImgsColumnLengths(iSrv);
        if (lengths != null)
        {
            len = lengths[aCol];
        }
        return len;
    }

	/**
	 * Retrieves the name of the mqs column denoted by <code>aCol</code>
	 */
	public static String MQsColumnName(short aCol)
	{
		return PL_IIF.sMQsCols[aCol];
	}

    public int MQsColumnLength(short aCol)
    {
        int len = -1; // length not reported

        // Same -1 rule, with aCol indexing PL_IIF.sMQsCols.
        int[] lengths = getMQsColumnLengths(iSrv);
        if (lengths != null)
        {
            len = lengths[aCol];
        }
        return len;
    }

    /**
     * Retrieves the name of the mqszs column denoted by
     * <code>aCol</code>.
     */
    public static String MQSizesColumnName(short aCol)
    {
        return PL_IIF.sMQSizesCols[aCol];
    }

    public int MQSizesColumnLength(short aCol)
    {
        int len = -1; // length not reported

        // Same -1 rule, with aCol indexing PL_IIF.sMQSizesCols.
        int[] lengths = getMQSizesColumnLengths(iSrv);
        if (lengths != null)
        {
            len = lengths[aCol];
        }
        return len;
    }

    private PL_TPlateSepWrapper GetPlateSep(String          aPlateSepID)
        throws Exception
    {
        PL_TPlateSepWrapper wrapper = null;
        if (aPlateSepID != null)
        {
            // This is the same "fph-plsepi" request as the Vector overload. The single String
            // argument makes the server reply with one wrapper instead of a table. Any other
            // reply, or a null id, gives null.
            Object obj = iSrv.RPC(180000, "fph-plsepi", new Object[]{aPlateSepID});
            if (obj != null && obj instanceof PL_TPlateSepWrapper)
            {
                wrapper = (PL_TPlateSepWrapper) obj;
            }
		}
        return wrapper;
	}

    /**
     * Updates the entry <code>aFlexoPlateID</code> with new
     * data. The specified <code>aState</code> denotes the new state
     * of the entry. <code>aReport</code> optionally stores details
     * about the new state of the entry.
     */
    public boolean SetFlexoPlateState(String aFlexoPlateID, String aState, String aReport)
        throws Exception
    {
        // true only means the request was sent and raised no exception. The server's reply is not
        // examined, and false is returned only for a null id.
        boolean result = false;
        if (aFlexoPlateID != null)
        {
            iSrv.RPC(180000, "fph-flexcs", new Object[]{aFlexoPlateID, aState, aReport});
            result = true;
        }
        return result;
    }

    /**
     * Creates a Cancel analysis for reporting.
     *
     * @return <code>true</code> if the call was executed successfully,
     *  <code>false</code> otherwise.
     */
    public boolean CreateCancelledPlateReport(String aFlexoPlateID)
		throws Exception
	{
		// As with SetFlexoPlateState, true means the request completed without an exception, and
		// false is returned only for a null id.
		boolean result = false;
        if (aFlexoPlateID != null)
        {
			iSrv.RPC(180000, "fph-flexres", new Object[]{aFlexoPlateID});
            result = true;
        }
        return result;
	}

    /**
     * Attempts to retrieve the details of the PlateSeps denoted by
     * <code>aPlateSepList</code>.  Entries are
     * mapped PlateSepID -&gt; PL_TPlateSepWrapper and geared in a new
     * Hashtable that is returned to the caller.
	 *
     * @see PL_TPlateSepWrapper
     */
    public Hashtable<String, PL_TPlateSepWrapper> GetPlateSep(Vector<String> aPlateSepList)
        throws Exception
    {
		Hashtable<String, PL_TPlateSepWrapper> psOut = null;
        if (aPlateSepList != null)
        {
			// collect the PlateSeps
            Object obj = iSrv.RPC(180000, "fph-plsepi", new Object[]{aPlateSepList});
            // With a Vector argument the reply is expected to be a PlateSepID to wrapper table. A
            // null list or any other reply gives null.
            if (obj != null && obj instanceof Hashtable<?, ?>)
            {
				psOut = (Hashtable<String, PL_TPlateSepWrapper>)obj;
			}
        }
        return psOut;
    }

    /**
     * Obtain an array of PL_TPlateSepWrapper whose on-plate id column matches <code>aPlateSepID</code>.
     */
    public PL_TPlateSepWrapper[] GetPlateSepViaIdOnPl(String aPlateSepID) throws Exception
    {
        PL_TPlateSepWrapper[] pswa	= null;
        if (aPlateSepID != null)
        {
            DB_TFilterSet fs = new DB_TFilterSet();
            // The filter matches column 26 of PL_IIF.sPlateSepsCols against aPlateSepID. An empty
            // column selection is passed instead of null.
            fs.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[26], " = ", aPlateSepID));
            PL_TPlateSepWrapper[] pswall = QueryPlateSepsAll(fs, new short[]{});

            pswa = pswall == null ? null : pswall;
        }
        return pswa;
    }

    /**
     * Attempts to open a new PlateSep query using the specified filter and
     * column set. It returns to the caller both the query id and the
     * number of matching entries.  It is an error to invoke this method
     * twice without having closed the previous query.
     */
    public int QueryPlateSepsOpen(DB_TFilterSet aQFilter, short[] aSelectCols)
        throws Exception
    {
        // Each proxy holds at most one open PlateSep query. Its id stays set until
        // QueryPlateSepsClose, and a second open throws instead of leaking the first.
        if (iQueryPlateSepsId != null)
        {
            throw new IllegalStateException("Close previous query first.");
        }
        Vector<?> result = 
            (Vector<?>)iSrv.RPC(3600000, "fph-plsepqo", new Object[]{aQFilter, Arr2ShortVec(aSelectCols)});
        // Element 0 of the reply is the query id, possibly the -1 no-results id. Element 1 is the
        // number of matching rows.
        iQueryPlateSepsId = (Integer)result.elementAt(0);
        return ((Integer)result.elementAt(1)).intValue();
    }

    /**
     * Attempts to free the resources of the PlateSep query <code>iQueryPlateSepsId</code>. It is an error,
     * to invoke this method without having a valid query <code>iQueryPlateSepsId</code> at hand.
     */
    public void QueryPlateSepsClose()
        throws Exception
    {
        if (iQueryPlateSepsId == null)
        {
            throw new IllegalStateException("No query active.");
        }
        if (!iQueryPlateSepsId.equals(sQueryNoResults))
        {
            try
            {
                iSrv.RPC(60000, "fph-plsepqc", new Object[]{iQueryPlateSepsId});
            }
            finally
            {
                // The id is cleared even when the close RPC throws, so the proxy can always open a
                // new query afterwards.
                iQueryPlateSepsId = null;
            }
        }
        else
        {
            // silently ignore, closing on a nonexistent query will do :-)
            iQueryPlateSepsId = null;
        }
    }

    /**
     * Attempts to retrieve a list of PlateSeps from the server.
     * It is an error, to invoke this method without an active query
     * <code>iQueryPlateSepsId</code>.
     *
     * @see #QueryPlateSepsOpen
     * @see PL_TPlateSepWrapper
     */
    public PL_TPlateSepWrapper[] QueryPlateSeps(int aStart, int aLen)
        throws Exception
    {
        if (iQueryPlateSepsId == null)
        {
            throw new IllegalStateException("No query active.");
        }
        PL_TPlateSepWrapper[] result = null;
        if (iQueryPlateSepsId.equals(sQueryNoResults))
        {
            // A no-results query yields null here, not an empty array, so callers must check for
            // null.
            return null;
        }
        
        Vector<?> out =
            (Vector<?>)
            iSrv.RPC(
                BGM_TRequest.builder().
                method(
                    "fph-plsepqg", iQueryPlateSepsId, Integer.valueOf(aStart), Integer.valueOf(aLen)
                ).
                timeout(240000).
                zipped().
				build()
            );
        // The returned slice of rows is copied into a typed array. Its length is whatever the
        // server sent, which may be fewer than aLen.
        result = new PL_TPlateSepWrapper[out.size()];
        out.copyInto(result);
        return result;       
    }

    /**
     * Queries the query identified by <code>iQueryPlateSepsId</code>
     * for the plate identified by <code>aPlateSepID</code> and returns
     * its position in the range of all plates returned by that
     * particular query. It returns -1 for no match.
     */
    public int QueryPlateSepsFind(String aPlateSepID)
        throws Exception
    {
        if (iQueryPlateSepsId == null)
        {
            throw new IllegalStateException("No query active.");
        }
        if (iQueryPlateSepsId.equals(sQueryNoResults))
        {
            return -1;
        }
        Number nPos =
            (Number)iSrv.RPC(90000,
                "fph-plsepqf", new Object[]{iQueryPlateSepsId, aPlateSepID}
            );

        // A null reply from the server means the plate isn't in the query and maps to -1, the same
        // as the no-results case.
        return nPos != null ? nPos.intValue() : -1;
    }
    
    /**
     * Retrieves all PlateSeps that match <code>aQFilter</code> from the server.
     */
    public PL_TPlateSepWrapper[] QueryPlateSepsAll(DB_TFilterSet aQFilter, short[] aSelectCols)
        throws Exception
    {
        Vector<?> obj = (Vector<?>)iSrv.RPC(9990000,
            "fph-plsepqa", new Object[]{aQFilter, Arr2ShortVec(aSelectCols)}
        );
        PL_TPlateSepWrapper[] result = new PL_TPlateSepWrapper[obj.size()];
        obj.copyInto(result);

        return result;
    }

    
    /**
     * Fetches the FlexoPlate denoted by <code>aFlexoPlateID</code>,
     * or <code>null</code> if none is returned.
     */
	public PL_TFlexoPlateWrapper FetchFlexoPlate(String aFlexoPlateID)
		throws Exception
	{
		PL_TFlexoPlateWrapper wrapper = null;
		Object obj = iSrv.RPC(10000, "fph-flexoi", new Object[]{aFlexoPlateID});
		if (obj instanceof PL_TFlexoPlateWrapper)
		{
			wrapper = (PL_TFlexoPlateWrapper)obj;
		}
		return wrapper;
	}

    /**
     * Retrieves the id of the flexoplate with file name <code>aName</code>
     * at location <code>aLoc</code>, or <code>null</code> if none is returned.
     */
	public String FetchFlexoPlateIDByFlexoFileName(String aName, String aLoc)
		throws Exception
	{
		String result = null;
		Object obj = iSrv.RPC(10000, "fph-flexfn", new Object[]{aName, aLoc});
		if (obj instanceof String)
		{
			result = (String)obj;
		}
		return result;
	}

    /**
     * Returns the IDs of all the flexoplates of job <code>aJobID</code>.
     */
	@SuppressWarnings("unchecked")
	public List<String> FetchFlexoPlateIdsOfJob(String aJobID)
		throws Exception
	{
        // When the reply isn't a List, the shared immutable empty list is returned, so callers
        // must not add to the result.
        List<String> result = Collections.emptyList();
		Object obj = iSrv.RPC(10000, "fph-flexoplidsofjob", new Object[]{aJobID});
		if (obj != null && obj instanceof List<?>)
		{
			result = (List<String>)obj;
		}
		return result;
    }

    /**
     * Returns a collection of the Job IDs that <code>aFlexoPlateID</code>
     * is currently participating in.
     */
	@SuppressWarnings("unchecked")
	public List<String> FetchJobIdsOfFlexoPlate(String aFlexoPlateID)
		throws Exception
	{
        // The fallback is the immutable empty list. Callers must not modify it.
        List<String> result = Collections.emptyList();
		Object obj = iSrv.RPC(10000, "fph-jobidsofflpl", new Object[]{aFlexoPlateID});
		if (obj != null && obj instanceof List<?>)
		{
			result = (List<String>)obj;
		}
		return result;
    }

    /**
     * Returns a list of all the PlateSeps attached to
     * <code>aFlexoPlateID</code>.
     */
	@SuppressWarnings("unchecked")
	public List<PL_TPlateSepWrapper> FetchPlSepsOfFlexoPlate(String aFlexoPlateID)
		throws Exception
	{
        // The fallback is the immutable empty list. Callers must not modify it.
        List<PL_TPlateSepWrapper> result = Collections.emptyList();
		Object obj = iSrv.RPC(
            BGM_TRequest.builder().zipped().method(
                "fph-plsepsofflpl", aFlexoPlateID
            ).timeout(
                10000
			).
            build()
        );
		if (obj != null && obj instanceof List<?>)
		{
			result = (List<PL_TPlateSepWrapper>)obj;
		}
		return result;
	}

    /**
     * Returns a map that holds details of the PressPlateSet specifed
     * by <code>aKey</code>.
     */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> FetchPressPlateSetDetails(String aKey)
		throws Exception
	{
        Hashtable<String, Object> result = null;
		Object obj = iSrv.RPC(
            BGM_TRequest.builder().zipped().method(
                "fph-ppsdetails", aKey
            ).timeout(
                10000
			).
            build()
        );
		if (obj != null && obj instanceof Hashtable<?, ?>)
		{
			result = (Hashtable<String, Object>)obj;
		}
		return result;
	}

    /**
     * Attempts to open a new FlexoPlate query using the specified filter and
     * column set. It returns to the caller both the query id and the
     * number of matching entries.  It is an error to invoke this method
     * twice without having closed the previous query.
     */
    public int QueryFlexoPlatesOpen(DB_TFilterSet aQFilter, short[] aSelectCols)
        throws Exception
    {
        // Each proxy holds at most one open FlexoPlate query, independent of the PlateSep and MQ
        // queries.
        if (iQueryFlexoPlatesId != null)
        {
            throw new IllegalStateException("Close previous query first.");
        }
        Vector<?> result = 
            (Vector<?>)iSrv.RPC(3600000, "fph-flexoplqo", new Object[]{aQFilter, Arr2ShortVec(aSelectCols)});
        // Element 0 is the query id (or -1 for no results). Element 1 is the match count.
        iQueryFlexoPlatesId = (Integer)result.elementAt(0);
        return ((Integer)result.elementAt(1)).intValue();
    }

    /**
     * Attempts to free the resources of the FlexoPlate query <code>iQueryFlexoPlatesId</code>. It is an error,
     * to invoke this method without having a valid query id at hand.
     */
    public void QueryFlexoPlatesClose()
        throws Exception
    {
        if (iQueryFlexoPlatesId == null)
        {
            throw new IllegalStateException("No query active.");
        }
        if (!iQueryFlexoPlatesId.equals(sQueryNoResults))
        {
            try
            {
                iSrv.RPC(60000, "fph-flexoplqc", new Object[]{iQueryFlexoPlatesId});
            }
            finally
            {
                // The id is cleared even if the close RPC fails, so a new query can be opened.
                iQueryFlexoPlatesId = null;
            }
        }
        else
        {
            // silently ignore, closing on a nonexistent query will do :-)
            iQueryFlexoPlatesId = null;
        }
    }

    /**
     * Attempts to retrieve a list of FlexoPlates from the server.
     * It is an error, to invoke this method without an active query
     * <code>iQueryFlexoPlatesId</code>.
     *
     * @see #QueryFlexoPlatesOpen
     * @see PL_TFlexoPlateWrapper
     */
    public PL_TFlexoPlateWrapper[] QueryFlexoPlates(int aStart, int aLen)
        throws Exception
    {
        if (iQueryFlexoPlatesId == null)
        {
            throw new IllegalStateException("No query active.");
        }
        PL_TFlexoPlateWrapper[] result = null;
        if (iQueryFlexoPlatesId.equals(sQueryNoResults))
        {
            // A no-results query returns null rather than an empty array.
            return null;
        }
        
        Vector<?> out =
            (Vector<?>)
            iSrv.RPC(
                BGM_TRequest.builder().
                	method(
                    	"fph-flexoplqg", iQueryFlexoPlatesId, Integer.valueOf(aStart), Integer.valueOf(aLen)
					).
					timeout(240000).
					zipped().
                	build()
			);
		result = new PL_TFlexoPlateWrapper[out.size()];
        out.copyInto(result);
        
        return result;        
    }

    /**
     * Queries the query identified by <code>iQueryFlexoPlatesId</code>
     * for the plate identified by <code>aFlexoPlateID</code> and returns
     * its position in the range of all plates returned by that
     * particular query. It returns -1 for no match.
     */
    public int QueryFlexoPlatesFind(String aFlexoPlateID)
        throws Exception
    {
        if (iQueryFlexoPlatesId == null)
        {
            throw new IllegalStateException("No query active.");
        }
        if (iQueryFlexoPlatesId.equals(sQueryNoResults))
        {
            return -1;
        }
        Number nPos =
            (Number)iSrv.RPC(90000,
			                "fph-flexoplqf", new Object[]{iQueryFlexoPlatesId, aFlexoPlateID}
			);
        // A null reply maps to -1, "no match".
        return nPos != null ? nPos.intValue() : -1;
    }

    /**
     * Deletes the entries denoted by the plateseps collection <code>Vector</code>.
     */
    public void DeletePlateSepGroups(Vector aPlateSeps)
        throws Exception
    {
        iSrv.RPC(
            240000,
            "fph-plsepgd",
            new Object[]{aPlateSeps}
        );
    }

    /**
     * Updates the platesep entries denoted by the particular list.
     */
    public void UpdatePlateSep(List<PL_TPlateSepWrapper> aPlateSepList)
        throws Exception
    {
        iSrv.RPC(240000, "fph-plsepupd", new Object[]{aPlateSepList});
    }

	/**
	 * Extracts the entry of the PlateSep <code>aPlateSepID</code> that maps to
	 * the structured data field represented by <code>aEntryRef</code>.
	 */
	public String FetchPlateSeps2Entry(String aPlateSepID, String aEntryRef)
		throws Exception
	{
		String res = null;
		Object obj = iSrv.RPC(240000, "fph-gp2e", new Object[]{aPlateSepID, aEntryRef});
		if (obj instanceof String)
		{
			res = (String)obj;
		}
		return res;
	}

    /**
     * Computes a hash map of PS to candidate device names for each
     * PlateSep in <code>aPlateSepIDs</code>.
     */
	@SuppressWarnings("unchecked")
    public Hashtable<String, Object> CalculateCandidateDevNamesFor(List<String> aPlateSepIDs)
		throws Exception
	{
		Hashtable<String, Object> res = null;
		Object obj =
			iSrv.RPC(60000, "fph-ccdnf", new Object[]{aPlateSepIDs});
		
		if (obj != null && obj instanceof Hashtable<?, ?>)
		{
			res = (Hashtable<String, Object>)obj;
		}
		return res;
	}

    /**
     * Returns the task ticket of the platesep with id <code>aPlateSepID</code>.
     */
	public AT_TTicket GetTaskTicket(String aPlateSepID)
		throws Exception
	{
		AT_TTicket res = null;
		// The task ticket is stored as the "TIC" entry of the PlateSep and read back with the
		// human-readable object stream. No entry gives a null ticket.
		String xml = FetchPlateSeps2Entry(aPlateSepID, "TIC");
		if (xml != null)
		{
			BG_THumanReadableInputStream hris =
				new BG_THumanReadableInputStream(new StringReader(xml));
			res = (AT_TTicket)hris.ReadObject();
		}
		return res;
	}

    ///////////////////////////////////////////////////////////////////////////////////
    // Image query helper
    ///////////////////////////////////////////////////////////////////////////////////

	/**
	 * Attempts to open a new ImageQueue query using the specified filter and
	 * column set. It returns to the caller both the query id and the
	 * number of matching entries.  It is an error to invoke this method
	 * twice without having closed the previous query.
	 */
	public int QueryMQImgsOpen(DB_TFilterSet aQFilter, short[] aSelectCols)
		throws Exception
	{
        // Each proxy holds at most one open ImageQueue query.
        if (iQueryMQImgsId != null)
		{
			throw new IllegalStateException("Close previous (MQ)query first.");
		}
		Vector<?> result = 
			(Vector<?>)iSrv.RPC(3600000, "mq-mqqo", new Object[]{aQFilter, Arr2ShortVec(aSelectCols)});
		// Element 0 is the query id (or -1 for no results). Element 1 is the match count.
		iQueryMQImgsId = (Integer)result.elementAt(0);
		return ((Integer)result.elementAt(1)).intValue();
	}

	/**
	 * Attempts to free the resources of the ImageQueue query <code>iQueryMQImgsId</code>. It is an error,
	 * to invoke this method without having a valid query <code>iQueryMQImgsId</code> at hand.
	 */
	public void QueryMQImgsClose() throws Exception
	{
		if (iQueryMQImgsId == null)
		{
			throw new IllegalStateException("No (MQ)query active.");
		}

		if (!iQueryMQImgsId.equals(sQueryNoResults))
		{
			try
			{
				iSrv.RPC(60000, "mq-mqqc", new Object[]{iQueryMQImgsId});
			}
			catch (Exception e)
			{
				throw e;
			}
			finally
			{
				// The id is cleared whether the close RPC succeeds or throws.
				iQueryMQImgsId = null;
			}
		}
		else
		{
			// silently ignore, closing on a nonexistent query will do :-)
			iQueryMQImgsId = null;
		}
	}

	/**
	 * Attempts to retrieve a list of queue entries from the server.
	 * It is an error, to invoke this method without an active query
	 * <code>iQueryMQImgsId</code>.
	 *
	 * @see #QueryMQImgsOpen
	 * @see MQ_TQEntryWrapper
	 */
	@SuppressWarnings("unchecked")
	public Vector<MQ_TQEntryWrapper> QueryMQImgs(int aStart, int aLen)
		throws Exception
	{
		if (iQueryMQImgsId == null)
		{
			throw new IllegalStateException("No (MQ)query active.");
		}

		Vector<MQ_TQEntryWrapper> out = null; 
		// For the no-results query nothing is requested and null is returned.
		if (!iQueryMQImgsId.equals(sQueryNoResults))
		{
			out = (Vector<MQ_TQEntryWrapper>)
				iSrv.RPC(
					BGM_TRequest.builder().
					method(
						"mq-mqqg", iQueryMQImgsId, aStart, aLen
					).
					timeout(240000).
					zipped().
					build()
				);
		}
		return out;
	}

    /**
     * Retrieves all MQImgs that match <code>aQFilter</code> from the MQueue.
     */
    public MQ_TQEntryWrapper[] QueryMQImgsAll(DB_TFilterSet aQFilter, short[] aSelectCols)
        throws Exception
    {
        Vector<?> obj =
			(Vector<?>)iSrv.RPC(
				BGM_TRequest.builder().
				method(
					"mq-mqqa", aQFilter, Arr2ShortVec(aSelectCols)
				).
				timeout(9990000).
				zipped().
				build()
			);

        MQ_TQEntryWrapper[] result = new MQ_TQEntryWrapper[obj.size()];
        obj.copyInto(result);
        return result;
    }

	/**
	 * Obtain grouping information about group <code>aGroup</code>, or about
	 * all groups if <code>aGroup</code> is <code>null</code>.
	 */
	public Hashtable<String, Object> FetchMQGroupInfo(String aGroup)
		throws Exception
	{
		DB_TFilterSet fs			= null;
		// A null group adds no filter, so the group info of all images is requested.
		if (aGroup != null)
		{
			fs = new DB_TFilterSet();
			fs.
				Add(
					new DB_TFilter(PL_IIF.sMQImgsCols[9], " = ", aGroup
				)
			);
		}
		return FetchMQGroupInfo(fs);
	}

	/**
	 * Fetch grouping information of all images matching the criteria specified
	 * in <code>aFilterSet</code>.
	 *
	 * @see #FetchMQGroupInfo(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
    public Hashtable<String, Object> FetchMQGroupInfo(DB_TFilterSet aFilterSet)
		throws Exception
	{
		BGM_TRequest request = 
			BGM_TRequest.builder().
			timeout(90000).
			method("mq-grpi1q").
			build();

		// P1 is set only for a non-null filter. Leaving it out is how "all images" is requested.
		if (aFilterSet != null)
		{
			request.getRequest().put("P1", aFilterSet);
		}
  		return (Hashtable<String, Object>)iSrv.RPC(request);
	}

	/**
	 * Fetch details of all test strips matching the criteria specified in
	 * <code>aStr2Str</code>.
	 */
	@SuppressWarnings("unchecked")
    public Vector<MQ_TQEntryWrapper> FetchCompliantTestStrips(Hashtable<String, String> aStr2Str)
		throws Exception
	{
		BGM_TRequest request =
			BGM_TRequest.builder().
			timeout(90000).
			method("mq-ctsf").
			build();

		request.getRequest().put("P1", aStr2Str);
		Vector<MQ_TQEntryWrapper> vret = (Vector<MQ_TQEntryWrapper>) iSrv.RPC(request);
		return vret;
	}

	/**
	 * Obtain the beams needed for test strip <code>aTSId</code> within
	 * the interval <code>pLowLim->pHighLim</code>.
	 */
	@SuppressWarnings("unchecked")
    public Hashtable<String, Vector<Integer>> FetchBeamsForTestStrip(String aTSId, String pLowLim, String pHighLim)
		throws Exception
	{
		BGM_TRequest request =
			BGM_TRequest.builder().
			timeout(90000).
			method("mq-cbfts").
			build();

		request.getRequest().put("P1", aTSId);
		request.getRequest().put("P2", pLowLim);
		request.getRequest().put("P3", pHighLim);
		return (Hashtable<String, Vector<Integer>>) iSrv.RPC(request);
	}

	/**
	 * Retrieves the cached preview image for the MQImg denoted by <code>aQID</code> as
	 * a byte array. If no cached preview is available, it is fetched from the server.
	 * <br><br>
	 * @return byte[] byte array holding the image or <code>null</code> trouble!
	 */
	public byte[] FetchMQImgPreview(String aQID)
		throws Exception
	{
	    // The lookup goes through the shared preview cache. The result is null when the server
	    // sent no preview for aQID.
	    return FetchCacheableMQImgPreviews(Collections.singletonList(aQID)).get(aQID);
	}

	/**
	 * Retrieves the cached preview images for the MQImgs denoted by <code>aQIDs</code> as
     * a <code>Hashtable</code> mapping each <code>QID</code> in <code>aQIDs</code> to the corresponding byte array.
     * Previews that are not cached are fetched from the server.
	 * <br><br>
	 * @return Hashtable Hashtable object holding the list mapping QIDs to to preview images (byte[]s)
	 */
	public Hashtable<String, byte[]> FetchMQImgPreviews(Vector<String> aQIDs)
		throws Exception
	{
	    return FetchCacheableMQImgPreviews(aQIDs);
	}

	/**
	 * Retrieves the cached CutData for the MQImg denoted by <code>aQID</code> as
	 * an <code>PL_TMQImageCutDataWrapper</code>, or <code>null</code> if none
	 * is available.
	 * <br><br>
	 */
	public PL_TMQImageCutDataWrapper FetchMQImgCutData(String aQID)
		throws Exception
	{
	    // Goes through the cut data cache. Null means the id has no cut data, including when that
	    // was learned by an earlier call.
	    return FetchCacheableMQImgCutDatas(Collections.singletonList(aQID)).get(aQID);
	}

	/**
	 * Retrieves the cached MQImgCutDatas (if available) for the MQImgs whose QIDs are part of
	 * <code>aList</code>	
	 * <br><br>
	 * @return Hashtable mapping QIDs to PL_TMQImgCutDataWrappers
	 */
	public Hashtable<String, PL_TMQImageCutDataWrapper> FetchMQImgCutDatas(Vector<String> aList)
		throws Exception
	{
	    return FetchCacheableMQImgCutDatas(aList);
	}
	
    /**
     * Internal method for transforming the block of special data into a <code>Hashtable</code>
     * that will represent <code>PL_TMQImageCutDataWrapper</code> objects.
     *
     * @return Hashtable
     * @throws IOException
     */
    private static Hashtable<String, PL_TMQImageCutDataWrapper> wrapCutDatas(Hashtable<String, BG_TDataBlock> aTable)
        throws IOException
    {
        // Hashtable with enough size to avoid rehashing will do fine :-)
        Hashtable<String, PL_TMQImageCutDataWrapper> result =
            new Hashtable<>(aTable.size());

        // Every block must convert. One failing conversion aborts the whole table with an
        // IOException.
        for (Map.Entry<String, BG_TDataBlock> entry : aTable.entrySet())
        {
        	result.put(entry.getKey(), PL_TMQImageCutDataWrapper.wrapCutData(entry.getValue().GetData()));
        }
        return result;
    }

    /**
     * Fetch the <i>XMP</i> data for the MQImgs whose QIDs are part of
	 * <code>aList</code>	
     * <br><br>
     * @return Hashtable mapping QIDs to org.w3c.dom.Document objects
     */
	@SuppressWarnings("unchecked")
    public Hashtable<String, Document> FetchXMP(Vector<String> aList, DocumentBuilder theParserInstance)
		throws Exception
	{
        Hashtable<String, BG_TDataBlock> hmData =
            (Hashtable<String, BG_TDataBlock>)iSrv.RPC(240000, "mq-xmp", new Object[] {aList});

        // One spare slot keeps a table of hmData.size() entries small enough for the initial
        // capacity.
        Hashtable<String, Document> hmDocs = new Hashtable<>(hmData.size() + 1);

        Iterator<String> iter = hmData.keySet().iterator();
        String qid;
        BG_TDataBlock dataBlock;
        Document doc;
        while (iter.hasNext())
        {
            qid = iter.next();
            dataBlock = hmData.get(qid);
            doc = null;
            // A block that fails to parse is left out of the result rather than stored as null,
            // since a Hashtable cannot hold null values. Callers see a missing key for a bad or
            // absent XMP.
            try
            {
                doc = parseXMLDoc(theParserInstance, dataBlock.GetData());
            }
            catch (Throwable t)
            {
                // null indicates fail
            }
            if (doc != null)
            {
                hmDocs.put(qid, doc);
            }
        }
		return hmDocs;
	}

    private static Document parseXMLDoc(DocumentBuilder aDocBuilder, byte[] aDataBlockData)
	throws Exception
    {
       Document result = null;

	   // single doc at once please
       synchronized(aDocBuilder)
       {
		   result = aDocBuilder.parse(new ByteArrayInputStream(aDataBlockData));
       }
       return result;
    }

	/**
	 * Retrieves the beam data for the MQImgs denoted by <code>aQIDs</code> as
	 * a <code>Hashtable</code>.
	 *
	 * @return Hashtable Hashtable mapping each <code>QID</code> in
	 *  <code>aQIDs</code> to a Hashtable of its beam data.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Hashtable<String, Vector<Number>>> FetchImgBeamsInfo(Vector<String> aQIDs)
		throws Exception
	{
		Hashtable<String, BG_TDataBlock> in =
			(Hashtable<String, BG_TDataBlock>)iSrv.RPC(
				BGM_TRequest.builder().
				timeout(240000).
				method("mq-beams", aQIDs).
				zipped().
				build()
			);
		
		Hashtable<String, Hashtable<String, Vector<Number>>> out =
			new Hashtable<>(in.size());
		Iterator<String> iter = in.keySet().iterator();
		BG_TDataBlock db;
		while (iter.hasNext())
		{
			String key = iter.next();
			db = in.get(key);
			out.put(
				key,
				(Hashtable<String, Vector<Number>>)
				(new BG_THumanReadableInputStream(
					new StringReader(new String(db.GetData(), "UTF-8"))).
					ReadObject()
				)
			);
		}
		return out;
	}
	
	/**
	 * Retrieves a map of beam usage proposals for the ImageQueue entries
	 * identified by <code>aIEID</code>, using the beam dimensions
	 * <code>pBDX</code>, <code>pBDY</code> and <code>pBDZ</code>.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Vector<Number>> FetchProposalBeamsInfo(
		final java.util.List<String> aIEID,
		final String pBDX, final String pBDY, final String pBDZ
	)
		throws Exception
	{
		BGM_TRequest request =
			BGM_TRequest.builder().
			timeout(90000).
			method("mq-proposalbeams").
			zipped().
			build();
		request.getRequest().put("P1", aIEID);
		request.getRequest().put("P2", pBDX);
		request.getRequest().put("P3", pBDY);
		request.getRequest().put("P4", pBDZ);
  		return (Hashtable<String, Vector<Number>>) iSrv.RPC(request);
	}
	
	/**
	 * Attempts to delete all QueueEntries whose QID is part of the Vector
	 * referenced by <code>aQIDList</code>.
	 */
	public int DeleteMQEntries(Vector<String> aQIDList)
	    throws Exception
	{
		// This shares the "mq-del" request with the filter overload. The server tells them apart
		// by the argument type, a Vector of QIDs versus a DB_TFilterSet.
		Number nDelCount = (Number)iSrv.RPC(240000, "mq-del", new Object[]{aQIDList});
		return nDelCount.intValue();
	}

	/**
	 * Attempts to delete all QueueEntries matching the specifications included
	 * in <code>aQuery</code>.
	 */
	public int DeleteMQEntries(DB_TFilterSet aQuery)
	    throws Exception
	{
		Number nDelCount = (Number)iSrv.RPC(240000, "mq-del", new Object[]{aQuery});
		return nDelCount.intValue();
	}

	/**
	 * Places all QueueEntries whose QID is part of the Vector
	 * referenced by <code>aQIDList</code> on/off hold.
	 */
	public int HoldMQEntries(Vector<String> aQIDList, boolean aOnHold)
	    throws Exception
	{
		// The hold flag comes first, then the QIDs. The filter overload sends the same request
		// with a DB_TFilterSet in the second place.
		Number nOps = (Number)iSrv.RPC(240000,
			"mq-hold", new Object[]{aOnHold ? Boolean.TRUE : Boolean.FALSE, aQIDList}
		);
		return nOps.intValue();
		
	}

	/**
	 * Places all QueueEntries matching the specifications included
	 * in <code>aQuery</code> on/off hold.
	 */
	public int HoldMQEntries(DB_TFilterSet aQuery, boolean aOnHold)
	    throws Exception
	{
		Number nOps = (Number)iSrv.RPC(240000,
			"mq-hold", new Object[]{aOnHold ? Boolean.TRUE : Boolean.FALSE, aQuery}
		);
		return nOps.intValue();
	}

	/**
	 * Forces all QueueEntries whose QID is part of the Vector
	 * referenced by <code>aQIDList</code> out of Queue <code>aQueue</code>.
	 */
	public int ForceoutMQEntries(String aQueue, Vector<String> aQIDList)
	    throws Exception
	{
		Number nOps = (Number)iSrv.RPC(240000,
			"mq-forceout", new Object[]{aQueue, aQIDList}
		);
		return nOps.intValue();
	}

	/**
	 * Forces all QueueEntries matching the filter set
	 * <code>aQuery</code> out of their queue.
	 */
	public int ForceoutMQEntries(DB_TFilterSet aQuery)
	    throws Exception
	{
		// A single DB_TFilterSet argument selects the filter form of "mq-forceout". The list form
		// sends a queue name and a QID Vector.
		Number nOps = (Number)iSrv.RPC(240000, "mq-forceout", new Object[]{aQuery});
		return nOps.intValue();
	}

	/**
	 * Obtain information about all queues that have images
	 * left to run.  Returned data map QueueId to image count.
	 * <br>
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Integer> ListActiveMQs()
		throws Exception
	{
		return (Hashtable<String, Integer>)iSrv.RPC(20000, "mq-lstaqs");
	}
	
	/**
	 * List all queues <b>names</b> known to the merge queue.
	 *  May be null.
	 */
	@SuppressWarnings("unchecked")
    public Vector<String> ListMQNames()
		throws Exception
	{
		// This is the "mq-lstqs" request with aFull = false, which lists names only.
		return (Vector<String>)iSrv.RPC(10000, "mq-lstqs", new Object[] {Boolean.FALSE});
	}

	/**
	 * List all queues <b>entries</b>.
     * <br> May be null.
	 * @param	aFull	<code>boolean</code>
	 *                  Queues to be <b>f</b>ully described (<code>true</code>)
	 *                  (MQ_TMQWrappers is the result in this case).
	 */
	@SuppressWarnings("unchecked")
    public Vector<Object> ListMQs(boolean aFull)
	    throws Exception
    {
        // With aFull true the elements are full queue descriptions (MQ_TMQWrapper), otherwise
        // names.
        return (Vector<Object>)iSrv.RPC(10000, "mq-lstqs", new Object[] {aFull ? Boolean.TRUE : Boolean.FALSE});
    }
    
	/**
	 * <p>
	 * Utility method that returns a map mapping queue names-&gt;Number of images
	 * on hold of that particular queue.
	 * <br><br>
	 *  May be <code>null</code>.
	 */
	@SuppressWarnings("unchecked")
    public Map<String, Integer> ListImagesOnHoldCountPerMQ()
		throws Exception
	{
		return (Map<String, Integer>)iSrv.RPC(10000, "mq-imgsonhldcntpq");
	}

	/**
	 * Attempt to create the queue denoted by structured information
	 * <code>aMQ</code>.
	 *
	 * @return the ID of the newly existing queue or <code>null</code> if
	 * creation was impossible.  
	 */
	public String CreateMQ(MQ_TMQWrapper aMQ)
		throws Exception
	{
		return (String)iSrv.RPC(60000, "mq-insq", new Object[]{aMQ});
	}

	/**
	 * Attempt to update <code>aMQ</code> using the data of its dirty columns.
	 * @return MQ_TMQWrapper	<code>null</code> if bad things happened.
	 */
	public MQ_TMQWrapper UpdateMQ(MQ_TMQWrapper aMQ)
		throws Exception
	{
		MQ_TMQWrapper res = null;
		Hashtable<String, Object> upd = aMQ.GetColsToUpd();

		// A null set of dirty columns means nothing to send. No request is made and null is
		// returned.
		if (upd != null)
		{
			Object obj = iSrv.RPC(60000, "mq-updq", new Object[]{aMQ.getName(), upd});
			if (obj != null && obj instanceof MQ_TMQWrapper)
			{
				res = (MQ_TMQWrapper) obj;
			}
			// Dirty flags are cleared only when the server returned an updated wrapper, so a
			// failed update can be retried with the same changes.
			if (res != null)
			{
				aMQ.ClearDirtyFlags();
			}
		}
		return res;
	}

	/**
	 * Attempt to fetch data denoting queue with id <code>aQID</code>.
	 *
	 * @return MQ_TMQWrapper <code>null</code> if trouble occurred.
	 */
	public MQ_TMQWrapper FetchMQ(String aQID)
		throws Exception
	{
		MQ_TMQWrapper res = null;
		Object obj = iSrv.RPC(10000, "mq-getq", new Object[]{aQID});
		if (obj != null && obj instanceof MQ_TMQWrapper)
		{
			res = (MQ_TMQWrapper) obj;
		}
		return res;
	}

	/**
	 * Attempt to fetch extended data denoting queue with id <code>aQID</code>.
	 *
	 * @return Vector or <code>null</code> if trouble occurred.
	 */
	public Vector FetchMQEx(String aQID)
		throws Exception
	{
	    Vector<?> res = null;
		Object obj = iSrv.RPC(10000, "mq-getqEx", new Object[]{aQID});
        if (obj != null && obj instanceof Vector<?>)
        {
            res = (Vector<?>)obj;
        }
		return res;
	}
	
	/**
	 * Attempt to delete queue with name <code>aQID</code>.
	 *
	 * @return int	the result code returned by the server
	 */
	public int DeleteMQ(String aQID)
		throws Exception
	{
		Number nRes = (Number)iSrv.RPC(10000, "mq-delq", new Object[]{aQID});
		return nRes.intValue();
	}
    
	/**
	 * Attempt to stop/resume queue with name <code>aQID</code>.
	 *
	 * @return boolean	== false on error
	 */
	public boolean PauseMQ(String aQID, boolean aPause)
		throws Exception
	{
		Object result =
            iSrv.RPC(10000, "mq-pauseq", new Object[]{aQID, aPause ? Boolean.TRUE : Boolean.FALSE});
    	// Only a Boolean.TRUE reply counts as success. Null, FALSE or any other object yields
    	// false.
    	return result != null ? Boolean.TRUE.equals(result) : false;
	}
    
	/**
	 * Attempt to stop/resume multiple queues identified by <code>aQueueList</code>.
	 *
	 * @return Hashtable&lt;String,Boolean> containing the status messages for each queue name in <code>aQueueList</code>.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Boolean> PauseMQ(List<String> aQueueList, boolean aPause)
		throws Exception
	{
		// This is the same "mq-pauseq" request as the single-queue form. The first argument is a
		// List here rather than a String, and the reply is one status per queue name.
		return (Hashtable<String, Boolean>)
           iSrv.RPC(10000, "mq-pauseq", new Object[]{aQueueList, aPause ? Boolean.TRUE : Boolean.FALSE});
	}
    
	/**
	 * Attempt to merge images in queue with name <code>aQID</code>.
     * If the particular command was succesful based on the current status
     * of the queue, then <code>true</code> is returned.
	 *
	 * @return boolean	== false on error
	 */
	public boolean MergeMQ(String aQID)
		throws Exception
	{
		Object result = iSrv.RPC(10000, "mq-mrgq", new Object[]{aQID});
    	// Only Boolean.TRUE counts as success.
    	return result != null ? Boolean.TRUE.equals(result) : false;
	}
    
	/**
	 * Attempt to merge images in multiple queues identified by <code>aQueueList</code>.
	 *
	 * @return Hashtable&lt;String,Boolean> containing the status messages for each queue name in <code>aQueueList</code>.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Boolean> MergeMQ(List<String> aQueueList)
		throws Exception
	{
		// Same "mq-mrgq" request as the single-queue form, but with a List argument, so the reply
		// is a per-queue table.
		return (Hashtable<String, Boolean>)iSrv.RPC(20000, "mq-mrgq", new Object[]{aQueueList});
	}
    
	/**
	 * Attempt to cancel merging of the queue with name <code>aQID</code>.
     * If the particular command was succesful based on the current status
     * of the queue, then <code>true</code> is returned.
	 *
	 * @return boolean	== false on error
	 */
	public boolean MergeMQCancel(String aQID)
		throws Exception
	{
		Object result = iSrv.RPC(10000, "mq-mrgqcancel", new Object[]{aQID});
    	// Only Boolean.TRUE counts as success.
    	return result != null ? Boolean.TRUE.equals(result) : false;
	}
    
	/**
	 * Attempt to cancel merging of multiple queues with name identified in <code>aQueueList</code>.
	 *
	 * @return Hashtable&lt;String,Boolean> containing the status messages for each queue name in <code>aQueueList</code>.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Boolean> MergeMQCancel(List<String> aQueueList)
		throws Exception
	{
		return (Hashtable<String, Boolean>)iSrv.RPC(20000, "mq-mrgqcancel", new Object[]{aQueueList});
	}
    
	/**
	 * Attempt to register the manual merge activity of the queue
	 * with name <code>aQID</code>.
	 * <br><br>
     * @param aQID  String  The id of the queue
	 * @return boolean	== false on error
	 */
	public boolean ManMergeRegister(String aQID)
		throws Exception
	{
		// This overload of RPC takes no timeout argument, unlike the other requests in this class.
		Object result = iSrv.RPC("mq-mmreg", new Object[]{aQID});
    	return result != null ? Boolean.TRUE.equals(result) : false;
	}

	/**
	 * Attempt to unregister the manual merge activity of the queue
	 * with name <code>aQID</code>.
	 */
	public boolean ManMergeUnRegister(String aQID)
		throws Exception
	{
		Object result = iSrv.RPC("mq-mmunreg", new Object[]{aQID});
    	return result != null ? Boolean.TRUE.equals(result) : false;
	}
	
	/**
	 * Subfuction of Manual Merge, this attempts to launch the merge process
	 * on a single workstation, with name pDevName
	 * <br><br>
     * @param pQID  String  Queue ID for the queue to be merged
	 * @param pDevName	String	Name of the Device to run the merge on
     * @param pMMClientTO   int Timeout Factor for the client 
	 * @return String	<code>null</code> on error, otherwise the gid of the
	 *                          the constructed merged plate
	 */
	public String ManMergeMQStart(String pQID, String pDevName, int pMMClientTO)
		throws Exception
	{
		// The timeout scales with the client timeout factor: pMMClientTO = 30 gives 30 * 2000 =
		// 60000. The int product overflows for factors above 1073741.
		Object obj = iSrv.RPC(pMMClientTO * 2000, "mq-mmmrgqstart",
									 new Object[] {pQID, pDevName, Integer.valueOf(pMMClientTO)});
		// The server's null marker BG_TAnyNull is mapped to a Java null. Any other reply is cast
		// to String, the gid of the merged plate.
		return !(obj instanceof BG_TAnyNull) ? (String) obj : null;
	}

	/**
	 * Subfuction of Manual Merge, this attempts to stop a previously started
	 * merge operation, started through a call to ManMergeMQStart
	 * <br><br>
     * @param pQID  String  Queue ID for the queue to be merged
	 * @param pDevName	String	Name of the Device to stop the merge on
	 */
	public void ManMergeMQStop(String pQID, String pDevName)
		throws Exception
	{
		iSrv.RPC(10000, "mq-mmmrgqstop", new Object[] {pQID, pDevName});
	}

	/**
	 * Subfunction of Manual Merge, release a particular device from the pool.
	 * <br><br>
     * @param pDevName	String Name of the device to be freed
	 */
	public void ManMergeFree(String pDevName)
		throws Exception
	{
		iSrv.RPC(10000, "mq-mmfree", new Object[] {pDevName});
	}
	
	/**
	 * Subfunction of Manual Merge, notify that the particular
	 * pls were merged into mp represented by <pFID>
	 * <br><br>
     * @param pQID  String  Id of the Queue that was just merged
	 * @param pFID	String	File ID of the plate created by the merge
	 * @param pPls	Hashtable	Map of the plates used for composing MP
	 */
	public void ManMergeMQMerged(String pQID, String pFID, Hashtable<String, Object> pPls)
		throws Exception
	{
		iSrv.RPC(10000, "mq-mmmqmerged", new Object[] {pQID, pFID, pPls});
	}
	
	/**
	 * Subfunction of Manual Merge, obtain the layout of the queue
	 * <code>pQID</code> for group <code>pGrp</code>.
	 * <br><br>
     * @param pQID  String  Id of the Queue
	 * @param pGrp	String	Group used for the queue
	 * @param pDummies	Hashtable	"mpUID->dummy"s
	 * @return Vector   of Hashtables identifying single mp's.
	 */
	@SuppressWarnings("unchecked")
	public Vector<Hashtable<String, Object>> ManMergeMQLayout(String pQID, String pGrp, Hashtable<String, String> pDummies)
		throws Exception
	{
		return (Vector<Hashtable<String, Object>>)
            iSrv.RPC(
                BGM_TRequest.builder().
				method("mq-mmmrgqlayout", pQID, pGrp, pDummies).
                timeout(180000).
                zipped().
				build()
            );
	}
	
    /**
     * Attempt to fetch data denoting queue activity information.
     *
     * @return Hashtable
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Hashtable> getMergeActivity()
        throws Exception
    {
        return (Hashtable<String, Hashtable>)iSrv.RPC(15000, "mq-ma");
    }
    
	/**
     * Return all MQSizes lists for queue with id <code>aQID</code>. Returned objects are
	 * full implementations of <code>MQ_TMQSizeWrapper</code>
     *
	 * @return Vector
	 */
	@SuppressWarnings("unchecked")
	public Vector<MQ_TMQSizeWrapper> ListMQSizes(String aQID)
		throws Exception
	{
		return
            (Vector<MQ_TMQSizeWrapper>)
            iSrv.RPC(
                BGM_TRequest.builder().
                method("mq-lstqsizes", aQID).
                timeout(10000).
                zipped().
                build()
            );
	}
	
	/**
	 * Create the size described by <code>aSizeWrapper</code>.
	 *
	 * @return String Key of the new sizes list or <code>null</code> if creation was
	 * impossible.  
	 */
	public String CreateMQSize(MQ_TMQSizeWrapper aSizeWrapper)
		throws Exception
	{
		return (String)iSrv.RPC(60000, "mq-insqsiz", new Object[]{aSizeWrapper});
	}

	/**
	 * Attempt to update <code>aMQSWrapper</code> using data from its dirty fields
	 * @return int	number of updated entries, -1 if there was nothing to update.
	 */
	public int UpdateMQSize(MQ_TMQSizeWrapper aMQSWrapper)
		throws Exception
	{
		// -1 marks "nothing to update", as distinct from 0 rows updated by the server.
		int nUpdated = -1;
		Hashtable<String, Object> upd = aMQSWrapper.GetColsToUpd();
		if (upd != null)
		{
			Number nRes =
                (Number)iSrv.RPC(
                    60000,
                    "mq-updqsiz",
                    new Object[]{aMQSWrapper.getId(), upd}
                );
			nUpdated = nRes.intValue();
			// Dirty flags are cleared only when at least one row was updated, so a zero result
			// keeps the changes pending.
			if (nUpdated > 0)
			{
				aMQSWrapper.ClearDirtyFlags();
			}
		}
		return nUpdated;
	}

	/**
	 * Attempt to fetch data denoting size with id <code>aQSKID</code>.
	 *
	 * @return MQ_TMQSizeWrapper <code>null</code> if trouble occurred.
	 */
	public MQ_TMQSizeWrapper FetchMQSize(String aQSKID)
		throws Exception
	{
		MQ_TMQSizeWrapper res = null;
		Object obj =
            iSrv.RPC(10000, "mq-getqsiz", new Object[]{aQSKID});
		if (obj != null && obj instanceof MQ_TMQSizeWrapper)
		{
			res = (MQ_TMQSizeWrapper)obj;
		}
		return res;
	}

	/**
	 * Delete the sizes configuration with id <code>aKID</code>.
	 *
	 * @return int	the result code returned by the server
	 */
	public int DeleteMQSize(String aKID)
		throws Exception
	{
        Number oRet = (Number) iSrv.RPC(10000, "mq-delqsiz", new Object[]{aKID});
		return oRet.intValue();
	}
	
	/**
	 * Delete all sizes configurations for queue with id <code>aQID</code>.
	 *
	 * @return int	the result code returned by the server
	 */
	public int DeleteAllMQSizesOfMQ(String aQID)
		throws Exception
	{
		Number oRet = (Number) iSrv.RPC(10000, "mq-delqsizmq", new Object[]{aQID});
        return oRet.intValue();
	}
	
	/**
	 * Issues an order to the MQueue that a particular set of QueueEntries needs
	 * to be <i>resubmitted</i>.
	 *
     * @return  <code>List</code> of <code>String</code> objects
     * or <code>null</code> if trouble occurred.
     */
    @SuppressWarnings("unchecked")
    public List<String> ResubmitPlateSeps(BG_TUserInfo aSubmittor, Vector<String> aItemIDs, boolean aAppend, String aHotflex)
		throws Exception
    {
		List<String> result = null;
		Object obj =
			iSrv.RPC(40000, "mq-resubmitimg",
						new Object[] {aSubmittor, aItemIDs, (aAppend ? Boolean.TRUE : Boolean.FALSE), aHotflex}
			);
		// Only a Vector reply is accepted. Any other reply, including null, results in null.
		if (obj instanceof Vector)
		{
			result = (List<String>)obj;
		}
		return result;
	}
	
	/**
	 * Attempt to move a merged plate from Merged queue to Merger queue.
	 * @return Hashtable
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> ReturnMergedPlate2Merger(Vector<String> pMPUIDs, BG_TUserInfo pUInfo)
		throws Exception
	{
		return (Hashtable<String, Object>)
					iSrv.RPC(30000, "mq-returnmp2merger",
								new Object[]{pMPUIDs, pUInfo});
	}

	/**
	 * Attempt to resubmit a merged plate.
	 * @return String
	 */
	public String ResubmitMergedPlate(String pMPUID, BG_TUserInfo pUInfo)
		throws Exception
	{
		return (String)iSrv.RPC(40000, "mq-resubmitmp", new Object[]{pMPUID, pUInfo});
	}

	/**
	 * Attempt to resubmit a merged plate.
	 * @return String
	 */
	public String ResubmitMergedPlate(String pMPUID, String pOPName, BG_TUserInfo pUInfo)
		throws Exception
	{
		return (String)iSrv.RPC(40000, "mq-resubmitmpod",
									new Object[]{pMPUID, pOPName, pUInfo});
	}

	/**
	 * Attempt to requeue the merged plates <code>pMPUIDs</code> to the device <code>pDevName</code>.
	 * @return Hashtable
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> RequeueMP2Device(Vector<String> pMPUIDs, String pDevName, BG_TUserInfo pUInfo)
		throws Exception
	{
		return (Hashtable<String, Object>)
					iSrv.RPC(30000, "mq-requeuemp2dev",
								new Object[]{pMPUIDs, pDevName, pUInfo});
	}

	/**
	 * Checks whether the merged plates <code>pMPUIDs</code> can be exposed on <code>pDevName</code>.
	 * @return Hashtable
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> isMPExposableOn(String pDevName, Vector<String> pMPUIDs)
		throws Exception
	{
		return (Hashtable<String, Object>)
					iSrv.RPC(30000, "mq-ismpexpon",
								new Object[]{pDevName, pMPUIDs});
	}

    public BG_TDataBlock downloadMPPreview(BG_TURL pMPTURI)
		throws Exception
    {
        return (BG_TDataBlock)
				iSrv.RPC(20000, "mq-downloadfile", new Object[]{pMPTURI});
	}
    
    /**
	 * Forces duplication of the ImageQueue entry <code>aQID</code> to the Queues
	 * denoted by names in the Vector <code>aMQIDList</code>.
	 */
	public int ReplicateMQ(String aQID, Vector<String> aMQIDList)
	    throws Exception
	{
		Number oOps =
            (Number)iSrv.RPC(60000,
			"mq-replicate", new Object[]{aQID, aMQIDList}
		);
		return oOps.intValue();
	}

   	public byte[] FetchMPMergerPreview(String aMPId)
		throws Exception
	{
        Object obj =
			iSrv.RPC(
                30000, "fph-getmppreview", new Object[]{aMPId}
            );
		
		byte[] result = null;
		if (obj != null && obj instanceof BG_TDataBlock)
		{
			result = ((BG_TDataBlock)obj).GetData();
		}
		return result;
	}

	/**
	 * Issues an order that a particular set of PlateSeps need
	 * to be <i>cancelled</i>.
     */
    public void CancelPlateSeps(Vector<String> aItemIDs)
		throws Exception
    {
		iSrv.RPC(10000, "fph-plsepcancel", new Object[]{aItemIDs});
	}
	
    /**
     * Puts the PlateSeps denoted by <code>aItemIDs</code> into error.
     *
     * @param aItemIDs list of PlateSepIds
     * @return int no of PlateSeps modified
     */
	 public int ErrorOutPlateSeps(Vector<String> aItemIDs)
		 throws Exception
	{
		 return ((Number) iSrv.RPC(60000, "fph-plseperr",
			 new Object[] {aItemIDs})).intValue();
	}

    /**
     * Puts the PlateSeps matching <code>aFilterSet</code> into error.
	 * <br><br>
     * @param aFilterSet	DB_TFilterSet
     * @return int no of PlateSeps modified
     */
	 public int ErrorOutPlateSeps(DB_TFilterSet aFilterSet)
		 throws Exception
	 {
		 return ((Number) iSrv.RPC(60000, "fph-plseperr",
			 new Object[] {aFilterSet}
		 )).intValue();
	 }

     /**
      * Alternative variant of putting the PlateSeps denoted by
      * <code>aItemIDs</code> into error.
      * <br><br>
      * @param aItemIDs	list of PlateSepIds
      * @return int result returned by the server
      */
	  public int ErrorOutPlateSeps2(Vector<String> aItemIDs)
		  throws Exception
	  {
		  return ((Number) iSrv.RPC(60000, "fph-plseperr2",
			  new Object[] {aItemIDs}
		  )).intValue();
	  }

      /**
       * Resolves the state of the FlexoPlates denoted by <code>aFPL</code>.
       *
       * @param aFPL	list of FlexoPlateIds
       * @return int result returned by the server
       */
	  public int ResolveFlexoPlateState(boolean aAll, final Vector<String> aFPL)
		  throws Exception
	  {
		  return ((Number) iSrv.RPC(60000, "fph-resolveflpl",
			  new Object[] {aAll ? Boolean.TRUE : Boolean.FALSE, aFPL}
		  )).intValue();
	  }

	  /**
	   * Resolves the state of the FlexoPlate <code>aFlexoPlateID</code>.
	   *
	   * @param aFlexoPlateID	id of the flexoplate to resolve
	   * @return int result returned by the server
	   */
		public int ResolveFlexoPlateState(boolean aAutoMove, String aFlexoPlateID)
			throws Exception
		{
			// A null id sends an empty vector instead of a vector holding null.
			Vector<String> vecFlexoPlate = new Vector<String>(2);
			if (aFlexoPlateID != null)
			{
				vecFlexoPlate.addElement(aFlexoPlateID);
			}
			// aAutoMove is passed through as the aAll flag of the list overload.
			return this.ResolveFlexoPlateState(aAutoMove, vecFlexoPlate);
		}
	  
	  /**
	   * Gets the table of custom keys and their sample values
	   *
	   * @return Hashtable
	   */
		@SuppressWarnings("unchecked")
		public Hashtable<String, Vector<String>> FetchCustomKeyValues()
			throws Exception
		{
			return (Hashtable<String, Vector<String>>)iSrv.RPC(60000, "fph-cuskvals");
		} 
	
	  /**
	   * Registers a test strip.
	   *
		 * @param aTestStripTURL	TURL of the TestStrip
		 * @param aAsXMP 	true - Register TestStrip as XMP
		 *								false - register XML
	   * @return MQ_TQEntryWrapper
	   */
		public MQ_TQEntryWrapper RegisterTestStrip(BG_TURL aTestStripTURL, boolean aAsXMP)
			throws Exception
		{
			return (MQ_TQEntryWrapper)iSrv.RPC(120000, "mq-regteststrip",
				 new Object[] {aTestStripTURL,  Boolean.valueOf(aAsXMP)});
		}
	  		 
		/**
		 * Unregisters a test strip.
		 *
		 * @param aTestStripID	UID of the TestStrip
		 * @return Boolean
		 */
		public Boolean UnRegisterTestStrip(String aTestStripID)
			throws Exception
		{
			return (Boolean)iSrv.RPC(60000, "mq-unregteststrip", new Object[] {aTestStripID});
		}	
		 
	  /**
	   * Obtains merge proposals.
	   *
	   * @param aProposal	String	PropUID of interesting proposal
	   * @param aProps	Hashtable of preferences
     * @return List
	   */
		@SuppressWarnings("unchecked")
		public Vector<Hashtable<String, Object>> getMPProposals(String aProposal, Hashtable<String, String> aProps)
			throws Exception
		{
			return (Vector<Hashtable<String, Object>>)
				iSrv.RPC(
					BGM_TRequest.builder().
					method("mq-getmpproposals", aProposal, aProps).
					timeout(20000).
					zipped().
					build()
				);
		}

	  /**
	   * Obtains list of proposals for a particular plate.
	   *
	   * @param aPlateID	PlateID to obtain proposals for.
		 * @return List of Hashtables describing proposals
		 */
		@SuppressWarnings("unchecked")
		public Vector<Hashtable<String, Object>> getMPProposals(String aPlateID)
			throws Exception
		{
			return (Vector<Hashtable<String, Object>>)
				iSrv.RPC(
					BGM_TRequest.builder().
					method("mq-getmpproposals2", aPlateID).
					timeout(30000).
					zipped().
					build()
				);
		}

	  /**
	   * Obtains list of proposals for all plates.
	   * @return List of Hashtables describing proposals
	   */
		public Vector<Hashtable<String, Object>> getMPProposals()
			throws Exception
		{
			// "@@ALL@@" is passed as the plate id to request the proposals of all plates through
			// the per-plate request.
			return getMPProposals("@@ALL@@");
		}
	
		/** 
		 * Single image preview, blocking.
		 */
		private byte[] FetchMQImgPreviewImp(String aQID)
			throws Exception
		{
			Object obj = iSrv.RPC(240000, "mq-preview", new Object[] {aQID});

			byte[] result = null;
			if (obj != null && obj instanceof BG_TDataBlock)
			{
				BG_TDataBlock db = (BG_TDataBlock)obj;
			result = db.GetData();
		}
		return result;
		}

		/**
		 * Do preview for a multiple images, blocking.
		 */
		@SuppressWarnings("unchecked")
		private Hashtable<String, byte[]> FetchMQImgPreviewsImp(Vector<String> aList)
			throws Exception
		{
			Hashtable<String, BG_TDataBlock> blocks =
				(Hashtable<String, BG_TDataBlock>)iSrv.RPC(240000, "mq-preview", new Object[] {aList});

			// One spare slot is added over the number of returned blocks.
			Hashtable<String, byte[]> hmResults = new Hashtable<>(blocks.size() + 1);
			String qid;
			Iterator<String> qids = blocks.keySet().iterator();
			while (qids.hasNext())
			{
				qid = qids.next();
				hmResults.put(qid, blocks.get(qid).GetData());
			}
			return hmResults;
    }
    
    /**
     * Do cutdata for a single image, blocking.
     */
    private PL_TMQImageCutDataWrapper FetchMQImgCutDataImp(String aQID)
				throws Exception
		{
        Object obj = iSrv.RPC(
            BGM_TRequest.builder().
            method("mq-cutdata", aQID).
            timeout(90000).
            zipped().
            build()
        );
        PL_TMQImageCutDataWrapper wrapper = null;
        // Any reply other than a data block leaves the wrapper null. A block is decoded with the
        // binary object stream into the QID's cut data values.
        if (obj instanceof BG_TDataBlock)
        {
	        BG_TInputStream theInputStream =
                new BG_TInputStream(new ByteArrayInputStream(((BG_TDataBlock)obj).GetData()));

	        @SuppressWarnings("unchecked")
            Hashtable<String, Object> ht = (Hashtable<String, Object>)theInputStream.ReadObject();
	        wrapper = new PL_TMQImageCutDataWrapper(ht);
        }
			return wrapper;
		}

    /**
     * Do multiple cutdata for a multiple images, blocking.
     */
    private Hashtable<String, PL_TMQImageCutDataWrapper> FetchMQImgCutDatasImp(Vector<String> aList)
			throws Exception
    {
       	return wrapCutDatas(
       		(Hashtable<String, BG_TDataBlock>)
	        iSrv.RPC(
	            BGM_TRequest.builder().
	            method("mq-cutdata", aList).
	            timeout(240000).
	            zipped().
	            build()
	        )
        );
    }

	/**
	 * Cached preview retrieval method.
	 */
	synchronized private Hashtable<String, byte[]> FetchCacheableMQImgPreviews(List<String> aIDList)
		throws Exception
	{
		HashMap<String, byte[]> hmCache = null;
		// The cache sits behind a SoftReference, so the garbage collector may drop it under memory
		// pressure. A cleared or never-built cache is replaced by an empty map, and everything is
		// fetched again.
		if (iMQImgPreviewsCacheRef != null)
		{
			hmCache = iMQImgPreviewsCacheRef.get();
		}

		if (hmCache == null)
		{
			hmCache = new HashMap<>();
			iMQImgPreviewsCacheRef = new SoftReference<HashMap<String, byte[]>>(hmCache);
		}

		byte[] bytes;
		Hashtable<String, byte[]> result = new Hashtable<>();
        String qid;
        for (Iterator<String> iter = aIDList.iterator(); iter.hasNext();)
		{
			qid = iter.next();
			// Only non-null cached bytes count as hits. An id cached with no bytes is requested
			// again.
			bytes = hmCache.get(qid);
			if (bytes != null)
			{
				result.put(qid, bytes);
			}
		}

		// The list is copied before removeAll because the caller's list may be immutable, as with
		// the singletonList passed by FetchMQImgPreview. Removing from it directly would throw or
		// change the caller's data.
		aIDList = new Vector<>(aIDList);
		// removeAll drops every occurrence of an id already found in the cache, so only ids
		// missing from the cache go to the server.
		aIDList.removeAll(result.keySet());
		if (!aIDList.isEmpty())
		{
			// One missing id uses the scalar form of "mq-preview", which replies with one data
			// block. Several ids send the Vector form, which replies with a QID to block table.
			if (aIDList.size() == 1)
			{
				qid = aIDList.get(0);
				bytes = FetchMQImgPreviewImp(qid);
				if (qid != null && bytes != null)
				{
					hmCache.put(qid, bytes);
					result.put(qid, bytes);
				}
			}
			else
			{
				Hashtable<String, byte[]> tmp = FetchMQImgPreviewsImp((Vector<String>)aIDList);
				hmCache.putAll(tmp);
				result.putAll(tmp);
			}
		}
		return result;
	}

    /**
     * Cached cutdata retrieval method.
     */
    synchronized private Hashtable<String, PL_TMQImageCutDataWrapper> FetchCacheableMQImgCutDatas(List<String> aIDList)
		throws Exception
    {
        HashMap<String, PL_TMQImageCutDataWrapper> hmCache = null;
        if (iMQImgCutDatasCacheRef != null)
        {
            hmCache = iMQImgCutDatasCacheRef.get();
        }
        if (hmCache == null)
        {
            hmCache = new HashMap<>();
            iMQImgCutDatasCacheRef = new SoftReference<HashMap<String, PL_TMQImageCutDataWrapper>>(hmCache);
        }

        PL_TMQImageCutDataWrapper wrapper;
        Hashtable<String, PL_TMQImageCutDataWrapper> result = new Hashtable<>();

        String qid;
        Vector<String> pending = new Vector<>(aIDList);
        for (Iterator<String> iter = aIDList.iterator(); iter.hasNext();)
        {
            qid = iter.next();
            // containsKey, not a null check, decides whether an id is cached, because a cached
            // null means "no cut data" and must not trigger another request. Such ids are dropped
            // from pending but add nothing to the result.
            if (hmCache.containsKey(qid))
            {
            	pending.remove(qid);
            	wrapper = hmCache.get(qid);
            	if (wrapper != null)
            	{
            		result.put(qid, wrapper);
            	}
            }
        }
 
        if (!pending.isEmpty())
        {
            // One missing id uses the scalar form of "mq-cutdata". Several use the Vector form,
            // whose reply is a table that goes through wrapCutDatas.
            if (pending.size() == 1)
            {
                qid = pending.get(0);
                wrapper = FetchMQImgCutDataImp(qid);
                // The single-id path also caches a null reply, so an id without cut data is asked
                // for only once while the cache survives.
                hmCache.put(qid, wrapper);
                if (wrapper != null)
            	{
	            	result.put(qid, wrapper);
                }
            }
            else
            {
                // Every pending id is first cached as null and then overwritten by whatever the
                // server returned. Ids the server had no cut data for therefore stay cached as
                // null and are not requested again. Reversing these two steps would wipe out the
                // fetched entries.
                Hashtable<String, PL_TMQImageCutDataWrapper> tmp = FetchMQImgCutDatasImp(pending);
                // remember the ids without cutdata as well so they are not requested again
                for (Iterator<String> iter = pending.iterator(); iter.hasNext();)
                {
                	hmCache.put(iter.next(), null);
                }
                hmCache.putAll(tmp);
                result.putAll(tmp);
            }
        }
        return result;
    }

    /**
     * Translates the array of short values into a <code>Vector</code>
     * of <code>Short</code> objects, ideal for an RPC call.
     * <br><br>
     * Will treat possible NULL aSelCols correctly.
     */
    private static Vector<Short> Arr2ShortVec(short[] aSelCols)
    {
        Vector<Short> vSelCols;
        // A null column array is sent as an empty vector.
        if (aSelCols == null)
        {
            // return empty row
            vSelCols = new Vector<>(1);
        }
        else
        {
            // One slot per column plus one spare. For {0, 3, 5}, the capacity is 4 and the result
            // is [0, 3, 5] as Short objects.
            vSelCols = new Vector<>(aSelCols.length + 1);
            synchronized(vSelCols)
            {
                for (int i = 0; i < aSelCols.length; i++)
                {
                    vSelCols.addElement(Short.valueOf(aSelCols[i]));
                }
            }
        }
        return vSelCols;
    }

    /**
     * The lengths are static and fetched once for all proxies. The first successful reply, from
     * whichever server answered first, is kept for the life of the class. When the request or the
     * cast fails, the field stays null, null is returned, and the next call tries again.
     */
    private synchronized static int[] getPlateSepsColumnLengths(BGM_TClient aClient)
    {
        if (sPlatesColLengths == null)
        {
            try
            {
                Object obj = aClient.RPC(40000, "fph-plsepcoli");
                Hashtable<?, ?> ht = (Hashtable<?, ?>)obj;

                // The array is indexed like PL_IIF.sPlateSepsCols, so a column's position in that
                // array is also its index here.
                int[] lens = new int[PL_IIF.sPlateSepsCols.length];
                Integer len;
                for (int i = 0; i < PL_IIF.sPlateSepsCols.length; i++)
                {
                    len = (Integer)ht.get(PL_IIF.sPlateSepsCols[i]);
                    // Columns the server doesn't report get -1, the same "length not reported"
                    // value the public ...ColumnLength methods use.
                    lens[i] = len != null ? len.intValue() : -1;
                }
                // The field is assigned only after the array is complete, so a reader of the
                // volatile field never sees a half-filled array.
                sPlatesColLengths = lens;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return sPlatesColLengths;
    }


	/**
	 * Same fetch-once, retry-on-failure rule as getPlateSepsColumnLengths, keyed by
	 * PL_IIF.sMQImgsCols.
	 */
	private synchronized static int[] getMQImgsColumnLengths(BGM_TClient aClient)
	{
        if (sMQImgsColLengths == null)
        {
            try
            {
                Object obj = aClient.RPC(40000, "mq-mqimgscoli");
                Hashtable<?, ?> ht = (Hashtable<?, ?>)obj;

                int[] lens = new int[PL_IIF.sMQImgsCols.length];
                Integer len;
                for (int i = 0; i < PL_IIF.sMQImgsCols.length; i++)
                {
                    len = (Integer)ht.get(PL_IIF.sMQImgsCols[i]);
                    lens[i] = len != null ? len.intValue() : -1;
                }
                sMQImgsColLengths = lens;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return sMQImgsColLengths;
    }

    /**
     * Same fetch-once, retry-on-failure rule, keyed by PL_IIF.sMQsCols.
     */
    private synchronized static int[] getMQsColumnLengths(BGM_TClient aClient)
    {
        if (sMQsColLengths == null)
        {
            try
            {
                Object obj = aClient.RPC(40000, "mq-mqscoli");
				Hashtable<?, ?> ht = (Hashtable<?, ?>)obj;
				
                int[] lens = new int[PL_IIF.sMQsCols.length];
                Integer len;
                for (int i = 0; i < PL_IIF.sMQsCols.length; i++)
                {
                    len = (Integer)ht.get(PL_IIF.sMQsCols[i]);
                    lens[i] = len != null ? len.intValue() : -1;
                }
                sMQsColLengths = lens;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return sMQsColLengths;
    }
    
    /**
     * Same fetch-once, retry-on-failure rule, keyed by PL_IIF.sMQSizesCols.
     */
    private synchronized static int[] getMQSizesColumnLengths(BGM_TClient aClient)
    {
        if (sMQSizesColLengths == null)
        {
            try
            {
                Object obj = aClient.RPC(40000, "mq-mqsizcoli");
				Hashtable<?, ?> ht = (Hashtable<?, ?>)obj;
                int[] lens = new int[PL_IIF.sMQSizesCols.length];
                Integer len;
                for (int i = 0; i < PL_IIF.sMQSizesCols.length; i++)
                {
                    len = (Integer)ht.get(PL_IIF.sMQSizesCols[i]);
                    lens[i] = len != null ? len.intValue() : -1;
                }
                sMQSizesColLengths = lens;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return sMQSizesColLengths;
    }

}
