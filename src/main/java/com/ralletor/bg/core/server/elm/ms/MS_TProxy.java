package com.ralletor.bg.core.server.elm.ms;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * Client for the "ms" RPC service, covering milestones and milestone definitions. Holds at most
 * one open paged query at a time.
 */
public final class MS_TProxy extends ELM_TProxy { 
	/**
	 * Query id meaning the open query had no results. Query and QueryClose do not contact the
	 * server for it.
	 */
	private static final Integer sQueryNoResults =
		new Integer(-1);

	/**
	 * @param pSrv
	 * @throws Exception
	 */
	public MS_TProxy(String pSrv)
		throws Exception
	{
		super (pSrv);
		// Loads the column lengths at once, so the server must be reachable here.
		ini1();
	}//MS_TProxy
	
	/**
	 * In order to be able to use this proxy during loading there is an extra constructor
	 * not immediately database accessing. When loading, the column lengths are
	 * retrieved once the connection is established.
	 * @param pSrv
	 * @param pFromLoad
	 * @throws Exception
	 */
	public MS_TProxy(String pSrv, boolean pFromLoad)
		throws Exception
	{
		super(pSrv, pFromLoad);
		if ( pFromLoad )
		{
			// While loading, the column lengths are fetched on the first successful connect.
			iSrv.setConnectionObserver(new TConnectedObserver());
		}
	}
	
	public MS_TProxy(BGM_TClient clnt) {
		super(clnt);
		// A disconnected client defers loading the lengths to its connection observer, just like
		// the loading constructor.
		if ( clnt.IsDisconnected() ) {
			clnt.setConnectionObserver(new TConnectedObserver());
		} else {
			ini1();
		}
	}
	


	/**
	 * Both calls are made for their side effect of filling the whole length arrays; the index
	 * passed is arbitrary. The lengths are then pushed into the static truncation tables of the
	 * wrapper classes. If the RPC fails, the arrays stay null and the wrappers keep their previous
	 * lengths.
	 */
	private void ini1() {
		ColumnLength((short) 1);
		if (iColLengths != null)
		{
			MS_TWrapper.SetLengths(iColLengths);
		}
		ColumnLength2((short) 0);
		if (iColLengths2 != null)
		{
			MS_TNameWrapper.SetLengths(iColLengths2);
		}
	}//ini1
	
	private class TConnectedObserver implements Consumer<Boolean> {
		@Override
		public void accept(Boolean connected) {
			// Only TRUE triggers loading; false and null are ignored. On a reconnect, ini1 reuses
			// the cached arrays instead of asking again.
			if ( Boolean.TRUE.equals(connected) ) ini1();
		}
		
	}//TConnectedObserver

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void CancelConnection() 
	{
		// Closes any open query before dropping the connection. Errors are printed and swallowed
		// so that super.CancelConnection always runs.
		if (iQueryId != null)
		{
			try
			{
				QueryClose();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		super.CancelConnection();
	}//CancelConnection
	
	/**
	 * Returns the name of a database column for milestones.
	 * @param pIdx 0-based column index.
	 * @return The column name.
	 */
	public static String ColumnName(short pIdx)
	{
		// Throws ArrayIndexOutOfBoundsException for an index outside MS_IIF.sCols.
		return MS_IIF.sCols[pIdx];
	}//ColumnName

	/**
	 * Returns the name of a database column for milestone definitions.
	 * @param pIdx 0-based column index.
	 * @return The column name.
	 */
	public static String ColumnName2(short pIdx)
	{
		return MS_IIF.sMSNCols[pIdx];
	}//ColumnName2
	
	// arr[i] is the maximum length of the data in the
	// i-th MS table column on the server; or -1,
	// if the server reported no length for that column.
	private int[] iColLengths;
	
	// arr[i] is the maximum length of the data in the
	// i-th MS_NAMES table column on the server; or -1,
	// if the server reported no length for that column.
	private int[] iColLengths2;

	// the id that the server assigned to an open query.
	// NULL if there is no query, sQueryNoResults if the query yielded
	// no results.
	private Integer iQueryId;

	/**
	 * Retrieves the maximum string length of the data stored in the specified
	 * milestone table column on the server.
	 * @param pIdx 0-based column index
	 * @return The string length of the data
	 */
	public int ColumnLength(short pIdx)
	{
		// Fetched once and cached for this instance. On failure it returns -1 and leaves the cache
		// null, so the next call asks the server again.
		int result = -1;
		if (iColLengths == null)
		{
			try
			{
				// Connect to server:
				// first try to get the column infos.
				Hashtable request =
					MakeRPC("ms",
									"ci",
									null, null, null);
				Hashtable<String, Integer> columnInfos =
                    (Hashtable) iSrv.RPC(40000, request);
				
				iColLengths =
					new int[MS_IIF.sCols.length]; 
				for (int i = 0; i < MS_IIF.sCols.length; i++)
				{
					// *NOT* pIdx because we populate the entire array
					// as long as we *have* the values from the server.
					Integer len =
						columnInfos.get(MS_IIF.sCols[i]);
					// A column the server did not report gets -1, which Truncate treats as no
					// limit.
					iColLengths[i] = (len != null) ? len.intValue() : -1;
				}

				result = iColLengths[pIdx];
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			result = iColLengths[pIdx];
		}

		return result;
	}//ColumnLength

	/**
	 * Retrieves the maximum string length of the data stored in the specified
	 * MS_NAMES table column on the server.
	 * @param pIdx 0-based column index
	 * @return The string length of the data
	 */
	public int ColumnLength2(short pIdx)
	{
		int result = -1;
		if (iColLengths2 == null)
		{
			try
			{
				// Connect to server:
				// first try to get the column infos.
				Hashtable request =
					MakeRPC("ms",
									"ci2",
									null, null, null);
				Map<String, Integer> columnInfos =
					(Map) iSrv.RPC(40000, request);
				
				iColLengths2 =
					new int[MS_IIF.sMSNCols.length]; 
				for (int i = 0; i < MS_IIF.sMSNCols.length; i++)
				{
					// *NOT* pIdx because we populate the entire array
					// as long as we *have* the values from the server.
					Integer len =
						columnInfos.get(MS_IIF.sMSNCols[i]);
					iColLengths2[i] = (len != null) ? len.intValue() : -1;
				}

				// Throws ArrayIndexOutOfBoundsException when pIdx is outside MS_IIF.sMSNCols.
				result = iColLengths2[pIdx];
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			result = iColLengths2[pIdx];
		}

		return result;
	}//ColumnLength2
		
	/**
	 * Creates the specified milestone on the server and returns the
	 * milestone's id.
	 * @param pMS The milestone to insert into the database
	 * @return The milestone's id in the database, NULL on error.
	 * @throws Exception Thrown when an exception occurred on the server.
	 */
	public String CreateMilestone(MS_TWrapper pMS)
		throws Exception
	{
		Hashtable request =
			MakeRPC("ms",
							"crea",
							pMS, null, null);
		// On success the id from the server is also stored in pMS.
		String result = (String) iSrv.RPC(180000, request);
		if (result != null)
		{
			pMS.setMSID(result);
		}
		return result;
	}//CreateMilestone

	/**
	 * Deletes the objects selected milestones from the database.
	 * @param pFiltSet A database filterset that will be used to determine
	 *   the milestones/products to delete based on the values of their
	 *   object properties.
	 * @return The number of deleted milestones/products.
	 */
	public int DeleteMilestones(DB_TFilterSet pFiltSet)
  	throws Exception
  {
		Hashtable request =
			MakeRPC("ms",
							"del",
							pFiltSet, null, null);
		Integer result = (Integer) iSrv.RPC(180000, request);
		return result.intValue();
	}//DeleteMilestones

	/**
	 * Deletes the specified milestone from the database.
	 * @param pMSName Name of milestone to delete
	 * @param pPurge Whether or not to purge the data belonging to the MS
	 * @return Whether the the milestone was deleted
	 * @throws Exception
	 */
	public boolean DeleteMilestone(String pMSName, boolean pPurge)
		throws Exception
	{
		Hashtable request =
			MakeRPC("ms",
							"del",
							pMSName, 
							(pPurge) ? Boolean.TRUE : Boolean.FALSE, 
							null); 

		Boolean result =
			(Boolean) iSrv.RPC(180000, request);
		return result.booleanValue();
	}//DeleteMilestone

	/**
	 * Persists the milestone on the server.
	 * @param pMS The milestone to persist.
	 * @return The result reported by the server, or -1 if there was
	 *   nothing to be updated.
	 */
	public int UpdateMilestone(MS_TWrapper pMS)
    	throws Exception
    {
    	// Returns -1 without any RPC when nothing is dirty. Dirty flags are cleared only when the
    	// server reports a positive result, so changes stay pending after a zero result.
    	int result = -1;

    	Hashtable colsToUpd = pMS.GetColsToUpd();
    	if (colsToUpd != null)
    	{
    		Hashtable request =
    			MakeRPC("ms",
    							"upd",
    							pMS.getMSID(), colsToUpd, null); 
    		Integer intResult = (Integer) iSrv.RPC(180000, request);
    		result = intResult.intValue();
    		if (result > 0)
    		{
    			pMS.ClearDirtyFlags();
    		}
    	}
    	return result;
    }//UpdateMilestone

	/**
	 * Persists the milestone definition on the server.
	 * @param pDef The definition to persist.
	 * @return The result reported by the server, or -1 if there was
	 *   nothing to be updated.
	 */
	public int updateMilestoneDefinition(MS_TNameWrapper pDef)
    	throws Exception
    {
    	// Same rules as UpdateMilestone. The server key is the current, possibly just changed,
    	// name.
    	int result = -1;

    	Hashtable colsToUpd = pDef.GetColsToUpd();
    	if (colsToUpd != null)
    	{
    		Hashtable request =
    			MakeRPC("ms",
    							"msdu",
    							pDef.getName(), colsToUpd, null); 
    		Integer intResult = (Integer) iSrv.RPC(180000, request);
    		result = intResult.intValue();
    		if (result > 0)
    		{
    			pDef.ClearDirtyFlags();
    		}
    	}
    	return result;
    }//updateMilestoneDefinition
    
	/**
	 * Retrieves a milestone from the server.
	 * @param pMSName
	 * @return The milestone or NULL, if none could be found.
	 * @throws Exception
	 */
	public MS_TWrapper GetMilestone(String pMSName)
		throws Exception
	{
		Hashtable request =
			MakeRPC("ms",
							"info",
							pMSName, null, null); 
		Object result = iSrv.RPC(180000, request);
		// Any reply that is not an MS_TWrapper, null included, gives null.
		if (result instanceof MS_TWrapper)
		{
		    result = (MS_TWrapper) result;
		}
		else
		{
		    result = null;
		}
		
		return (MS_TWrapper) result;
	}//GetMilestone

	/**
	 * Opens a query from the server.
	 * 
	 * @param pFilt the filterset of the query
	 * @param pCols as defined in {@link MS_IIF#sCols}
	 * @return the number of objects constrained by this query
	 * @exception IllegalStateException when a query is already open
	 * @exception Exception when an error occurred
	 * @see #QueryClose
	 */
	public int QueryOpen(DB_TFilterSet pFilt, short[] pCols)
		throws Exception
	{
		// Only one query per proxy. The reply holds [query id, total count], and the id may be
		// sQueryNoResults.
		if (iQueryId != null)
		{
			throw new IllegalStateException(
				"Close previous query first.");
		}
		
		Hashtable request =
			MakeRPC("ms",
							"qs",
							pFilt, Arr2ShortVec(pCols), null); 

		Vector<Integer> queryInfo =
			(Vector<Integer>) iSrv.RPC(3600000, request);
		iQueryId = queryInfo.elementAt(0);
		return queryInfo.elementAt(1).intValue();
	}//QueryOpen

	/**
	 * Closes a query from the server.
	 * @exception Exception when an error occurred
	 * @exception IllegalStateException when no query is open
	 */
	public void QueryClose()
		throws Exception
	{
		if (iQueryId == null)
		{
			throw new IllegalStateException(
				"No query active.");
		}


		// The no-results id has nothing open on the server, so it is only cleared locally.
		if (!iQueryId.equals(sQueryNoResults))
		{
			try
			{
				Hashtable request =
					MakeRPC("ms",
									"qc",
									iQueryId, null, null); 
				iSrv.RPC(60000, request);
			}
			finally
			{
				// The id is cleared even when the close RPC fails, so a new query can still be
				// opened.
				iQueryId = null;
			}
		}
		else
		{
			iQueryId = null;
		}
	}//QueryClose

	/**
	 * Queries a previously opened query from the server.
	 * @return an <code>MS_TWrapper[]</code>, or NULL if the query
	 *   yielded no results.
	 */
	public MS_TWrapper[] Query(int pMinIdx, int pMaxIdx)
		throws Exception
	{
		// Returns null for a query with no results. QueryAll returns an empty array instead.
		if (iQueryId == null)
		{
			throw new IllegalStateException(
				"No query active.");
		}
		
		MS_TWrapper[] result = null;
		if (!iQueryId.equals(sQueryNoResults))
		{	
			Hashtable request =
				MakeRPC("ms",
								"qg",
								iQueryId,
								new Integer(pMinIdx),
								new Integer(pMaxIdx));
			request.put("PZIPPED", Boolean.TRUE);
			
			Vector<MS_TWrapper> milestonesVec =
				(Vector<MS_TWrapper>) iSrv.RPC(240000, request);
			
			result = new MS_TWrapper[milestonesVec.size()];
			milestonesVec.copyInto(result); 
		}
		
		return result;
	}//Query

	/**
	 * Queries all objects from the server that match the
	 * specified filterset, in one chunk.
	 * @return an <code>MS_TWrapper[]</code> of length 0 if there
	 *   are no results.
	 */
	public MS_TWrapper[] QueryAll(
		DB_TFilterSet pFilt, short[] pCols)
		throws Exception
	{
		Hashtable request =
			MakeRPC("ms",
							"qa",
							pFilt, Arr2ShortVec(pCols), null); 
		request.put("PZIPPED", Boolean.TRUE);

		Vector<MS_TWrapper> result =
			(Vector<MS_TWrapper>) iSrv.RPC(9990000, request);
		
		MS_TWrapper[] arr = new MS_TWrapper[result.size()];
		result.copyInto(arr); 
		return arr;
	}//QueryAll

	/**
	 * Retrieves a list of milestone definitions from the server.
	 * 
	 */
    public MS_TNameWrapper[] GetMilestoneDefinitions()
        throws Exception
    {
		Hashtable request =
			MakeRPC("ms",
							"msdg",
							null, null, null);
		request.put("PZIPPED", Boolean.TRUE);
		Vector<MS_TNameWrapper> vecResults =
			(Vector<MS_TNameWrapper>) iSrv.RPC(90000, request);
		
		MS_TNameWrapper[] result =
			new MS_TNameWrapper[vecResults.size()];
		vecResults.copyInto(result);

		return result;
    }//GetMilestoneDefinitions
    
    /**
     * Retrieves a list of milestone definitions from the server,
     * selected by the specified usage.
     * 
     * @param pUsage {@link MS_TNameWrapper#sMilestoneUsage} to get Milestone names,
     *  and/or {@link MS_TNameWrapper#sProductUsage} to get Product names.
     * @return the definitions matching the usage.
     */
    public MS_TNameWrapper[] GetMilestoneDefinitions(short pUsage)
        throws Exception
    {
		// All definitions are fetched and filtered on the client with UsageMatches. A pUsage of 3
		// returns both kinds, and 0 returns none.
		Hashtable request =
			MakeRPC("ms",
							"msdg",
							null, null, null);
		request.put("PZIPPED", Boolean.TRUE);
		Vector<MS_TNameWrapper> vecResults =
			(Vector<MS_TNameWrapper>) iSrv.RPC(90000, request);
		ArrayList<MS_TNameWrapper> arrResult =
		  new ArrayList<MS_TNameWrapper>(1 + vecResults.size());
		for (MS_TNameWrapper curElem : vecResults)
		{
		    if (curElem.UsageMatches(pUsage))
	        {
	            arrResult.add(curElem);
	        }
		}
		
		MS_TNameWrapper[] result =
			new MS_TNameWrapper[arrResult.size()];
		arrResult.toArray(result);

		return result;
    }//GetMilestoneDefinitions

    /**
	 * Retrieves a milestone definition by name from the server.
	 * @param pMSName
	 * @return The milestone definition or NULL, if none could be found.
	 * @throws Exception
	 */
	public MS_TNameWrapper getMilestoneDefinition(String pMSName)
		throws Exception
	{
		Hashtable request =
			MakeRPC("ms",
							"msdg1",
							pMSName, null, null); 
		MS_TNameWrapper result = null;
		Object tmpObj = iSrv.RPC(90000, request);
		if (tmpObj instanceof MS_TNameWrapper)
		{
			result = (MS_TNameWrapper) tmpObj;
		}
		
		return result;
	}//getMilestoneDefinition
    
    /**
     * Retrieves the names of all milestone definitions from the server.
     * 
     * @deprecated Use {@link #GetMilestoneDefinitions()}.
     */
	@Deprecated
	public String[] GetMilestoneNames()
		throws Exception
	{
	  // Names are returned in the order the server sent the definitions.
	  MS_TNameWrapper[] msdefs = this.GetMilestoneDefinitions();
	  String[] result = new String[msdefs.length];
	  for (int i = 0; i < msdefs.length; i++)
	  {
	    result[i] = msdefs[i].getName();
	  }
		return result;
	}//GetMilestoneNames

    /**
     * Checks a milestone definition whether it is a system one.
     * 
	 * @deprecated Use {@link MS_TNameWrapper#IsSystem}
     */
	@Deprecated
	public boolean IsSystemMSN(String pMSName)
		throws Exception
	{
		Hashtable request =
			MakeRPC("ms",
							"smsn",
							pMSName, null, null); 
		return ((Boolean) iSrv.RPC(90000, request)).booleanValue();
	}//IsSystemMSN

	/**
	 * Adds a milestone definition.
	 * @param pWrapper The milestone definition to add.
	 * @throws Exception
	 */
	public void AddMilestoneName(MS_TNameWrapper pWrapper)
		throws Exception
	{
		Hashtable request =
			MakeRPC("ms",
							"msna",
							pWrapper, null, null); 
		iSrv.RPC(90000, request);
	}//AddMilestoneName

    /**
     * Adds a milestone definition using the defaults.
     * 
     * @param pMSName The name of the milestone to add.
     * @throws Exception
     */
    public void AddMilestoneName(String pMSName)
        throws Exception
    {
        // Type 1 makes this a non-system definition, since IsSystem means type 0. setName trims
        // and truncates the name.
        MS_TNameWrapper wrapper = new MS_TNameWrapper();
        wrapper.setName(pMSName);
        wrapper.setType((short) 1);
        wrapper.setUsage(MS_TNameWrapper.sMilestoneUsage);
        
        this.AddMilestoneName(wrapper);
    }

	/**
	 * Deletes a milestone definition.
	 * 
	 * @param pMSName The name of the milestone to delete.
	 * @throws Exception
	 */
	public boolean DelMilestoneName(String pMSName)
		throws Exception
	{
		Hashtable request =
			MakeRPC("ms",
							"msnd",
							pMSName, null, null);
		return ((Boolean) iSrv.RPC(90000, request)).booleanValue();
	}//DelMilestoneName
}
