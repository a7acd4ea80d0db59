package com.dorviza.server.buc.clt;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_THttpException;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.dorviza.utl.http.H_TUtl;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * Client-side proxy for the UploadCenter service. Each public method maps to one remote call on
 * iServer, with a per-call timeout in milliseconds. The proxy keeps state for at most one open
 * points query and one open auth query.
 */
public class BUC_TProxy
{
	/**
	 * Query id the server returns when a query has no results. For this id no server-side query
	 * exists: close only clears the local id, and fetch returns null without a call.
	 */
	private static final Integer	sQueryNoResults = Integer.valueOf(-1);
	/**
	 * Shared by all proxy instances. Once a non-null list is fetched, it is reused for the life of
	 * the class and never refreshed.
	 */
	private static List<String>		sAWSRegions;
	
	private BGM_TClient			iServer = new BGM_TClient();
	
	private int[]				iPointsColLengths;
	private int[]				iUplpAuthColLengths;
	private int[]				iAppAuthsColLengths;
	private int[]				iUplSiteColLengths;
	
	/**
	 * Id of the single open points query, or null. A proxy holds at most one points query and one
	 * auth query at a time; open throws while one is active.
	 */
	private Integer				iQueryPointsId;
	private Integer				iQueryAuthId;
	
	
	public static final String	sUrl = "url";
	
	
	public BUC_TProxy(String pServerAddress)
	{
		// The column length calls below only fill the per-class caches; their return values are
		// discarded. If a server call fails, the cache stays null and SetLengths is skipped for
		// that class.
		iServer.SetConnectionAddress(pServerAddress, "UploadCenter");
		
		
		// initialize informative attributes
		UploadPointsColumnLength((short) 0);
		if (iPointsColLengths != null)
			BUC_TPoint.SetLengths(iPointsColLengths);
		UplpAuthColumnLength((short) 0);
		if (iUplpAuthColLengths != null)
			BUC_TAuth.SetLengths(iUplpAuthColLengths);
		AppAuthsColumnLength((short) 1);
		if (iAppAuthsColLengths != null)
			BUC_TAppAuth.SetLengths(iAppAuthsColLengths);
		UplSiteColumnLength((short) 2);
		if (iUplSiteColLengths != null)
			BUC_TSite.SetLengths(iUplSiteColLengths);
	}
	
	public void CancelConnection()
	{
		// Open queries are closed while the connection is still in place. Their failures are
		// ignored so that the connection is always cancelled.
		if (iQueryPointsId != null)
			{try {QueryPointsClose();} catch (Exception e) {}}
		if (iQueryAuthId != null)
			{try {QueryAuthClose();} catch (Exception e) {}}
		
		if (iServer != null)
			iServer.CancelConnection();
	}

	public BGM_TClient getBGMClient()
	{
		return iServer;
	}

	//------------------------------------------------------------------------------------------------
	// Access points request methods
	//------------------------------------------------------------------------------------------------

	public static String PColumnName(short pColumnIndex)
	{
		return BUC_IIF.sAccessPointsCols[pColumnIndex];
	}

	public static String UplpAuthColumnName(short pColumnIndex)
	{
		return BUC_IIF.sUplpAuthCols[pColumnIndex];
	}
	
	public static String AppAuthsColumnName(short pColumnIndex)
	{
		return BUC_IIF.sAppAuthsCols[pColumnIndex];
	}
	
	public static String UplSiteColumnName(short pColumnIndex)
	{
		return BUC_IIF.sUplSiteCols[pColumnIndex];
	}
	

	/**
	 * 
	 * @param pColumnIndex (short)
	 * @return length of access points column pColumn, -1 on exception (case of column name = null)
	 */
	public int UploadPointsColumnLength(short pColumnIndex)
	{
		// Lazily fetches and caches the lengths of all access point columns in one call. Columns
		// the server does not report get -1. On a failed call the cache stays null, -1 is
		// returned, and the next call retries. Once cached, an out-of-range index throws
		// ArrayIndexOutOfBoundsException to the caller.
		int lLen = -1;
		
		if (iPointsColLengths == null)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Map<String,Integer>	lProps=(Map<String,Integer>)iServer.RPC(40000, "pcoli");
				
				iPointsColLengths = new int[BUC_IIF.sAccessPointsCols.length];
				
				for (int i=0; i < BUC_IIF.sAccessPointsCols.length; i++)
				{
					Integer lLength = lProps.get(BUC_IIF.sAccessPointsCols[i]);
					
					iPointsColLengths[i] = (lLength != null) ? lLength.intValue() : -1;
				}
				
				lLen = iPointsColLengths[pColumnIndex];
			}
			catch (Exception lErr)
			{
				lErr.printStackTrace();
			}
		}
		else
			lLen = iPointsColLengths[pColumnIndex];
		
		return lLen;
	}

	public int UplpAuthColumnLength(short pColumnIndex)
	{
		int lLen = -1;
		
		if (iUplpAuthColLengths == null)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Map<String,Integer>	lProps=(Map<String,Integer>)iServer.RPC(40000, "acoli");
				
				iUplpAuthColLengths = new int[BUC_IIF.sUplpAuthCols.length];
				
				for (int i=0; i < BUC_IIF.sUplpAuthCols.length; i++)
				{
					Integer lLength = lProps.get(BUC_IIF.sUplpAuthCols[i]);
					
					iUplpAuthColLengths[i] = (lLength != null) ? lLength.intValue() : -1;
				}
				
				lLen = iUplpAuthColLengths[pColumnIndex];
			}
			catch (Exception lErr)
			{
				lErr.printStackTrace();
			}
		}
		else
			lLen = iUplpAuthColLengths[pColumnIndex];
		
		return lLen;
	}

	public int AppAuthsColumnLength(short pColumnIndex)
	{
		int lLen = -1;
		
		if (iAppAuthsColLengths == null)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Map<String,Integer>	lProps=(Map<String,Integer>)iServer.RPC(40000, "appacoli");
				
				iAppAuthsColLengths = new int[BUC_IIF.sAppAuthsCols.length];
				
				for (int i=0; i < BUC_IIF.sAppAuthsCols.length; i++)
				{
					Integer lLength = lProps.get(BUC_IIF.sAppAuthsCols[i]);
					
					iAppAuthsColLengths[i] = (lLength != null) ? lLength.intValue() : -1;
				}
				
				lLen = iAppAuthsColLengths[pColumnIndex];
			}
			catch (Exception lErr)
			{
				lErr.printStackTrace();
			}
		}
		else
			lLen = iAppAuthsColLengths[pColumnIndex];
		
		return lLen;
	}

	public int UplSiteColumnLength(short pColumnIndex)
	{
		// Same caching rules as UploadPointsColumnLength, for site columns.
		int lLen = -1;
		
		if (iUplSiteColLengths == null)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Map<String,Integer>	lProps=(Map<String,Integer>)iServer.RPC(40000, "scoli");
				
				iUplSiteColLengths = new int[BUC_IIF.sUplSiteCols.length];
				
				for (int i=0; i < BUC_IIF.sUplSiteCols.length; i++)
				{
					Integer lLength = lProps.get(BUC_IIF.sUplSiteCols[i]);
					
					iUplSiteColLengths[i] = (lLength != null) ? lLength.intValue() : -1;
				}
				
				lLen = iUplSiteColLengths[pColumnIndex];
			}
			catch (Exception lErr)
			{
				lErr.printStackTrace();
			}
		}
		else
			lLen = iUplSiteColLengths[pColumnIndex];
		
		return lLen;
	}

	/**
	 * 
	 * @param pPoint
	 * @return assigned id for new point or "exists" on error
	 * @throws Exception
	 */
	public String CreatePoint(BUC_TPoint pPoint) 
		throws Exception
	{
		return (String)iServer.RPC(60000, "cp", new Object[] {pPoint});
	}
	
	/**
	 * @param pPoint Properties and id of point to update.
	 * @return Zero if nothing was updated (no changes), a positive number (number of updated rows) for success, -1 for failure (non-existing point m.a.v.).
	 */
	public int UpdatePoint(BUC_TPoint pPoint)
		throws Exception
	{
		// With no dirty columns, no call is made and -1 is returned. Dirty flags are cleared only
		// for a positive row count, so on 0 or -1 the changes stay pending for another attempt.
		int	lUpdRet = -1;
		
		@SuppressWarnings("unchecked")
		Hashtable<String, Object>	lProps = pPoint.GetColsToUpd();
		
		if (lProps != null)
		{
			lUpdRet = (Integer)iServer.RPC(60000, "up",
										new Object[]
										{
											pPoint.getId(),
											lProps
										});

			if (lUpdRet > 0)
				pPoint.ClearDirtyFlags();
		}
		
		return lUpdRet;
	}


	/**
	 * 
	 * @param pId (String) point object id
	 * @return 1 on success, -1 if point does not exists
	 * @throws Exception
	 */
	public int DeletePoint(String pId)
		throws Exception
    {
		return (Integer)iServer.RPC(60000, "dp", new Object[] {pId});
    }

	/**
	 * 
	 * @param pId (String) point object id
	 * @param pActive (boolean) activate/disable flag
	 * @return 1 on success, -1 if entry does not exists, 0 if property value unchanged
	 * @throws Exception
	 */
	public int ActivatePoint(String pId, boolean pActive)
		throws Exception
    {
		return (Integer)iServer.RPC(60000, "ap", new Object[] {pId, (pActive ? Boolean.TRUE : Boolean.FALSE)});
    }

	/**
	 * 
	 * @param pId (String) point object id
	 * @return false if point was not scanned but is now in slave queue, true if point was scanned last
	 * @throws Exception
	 */
	public boolean ScanPoint(String pId, Object pStaticProps)
		throws Exception
    {
		return (Boolean)iServer.RPC(60000, "pollp", new Object[] {pId, pStaticProps});
    }
	
	/**
	 * 
	 * @param pFilter Filter criteria. May be null.
	 * @param pSelectedCols Selected columns.
	 * @return total number of query results on success, -1 on error (some filter m.a.v.)
	 * @throws Exception
	 */
	public int QueryPointsOpen(DB_TFilterSet pFilter, short[] pSelectedCols)
		throws Exception
	{
		if (iQueryPointsId != null)
			throw new IllegalStateException("Close previous (points) query first.");
		
		@SuppressWarnings("unchecked")
		List<Integer>	lQueryRet = (List<Integer>)iServer.RPC(60000, "pqo",
																new Object[] {pFilter, Arr2ShortVec(pSelectedCols)});
		
		// The id is stored even when it equals sQueryNoResults, so QueryPointsClose must still be
		// called before the next open.
		iQueryPointsId = lQueryRet.get(0);
		// Element 0 of the reply is the query id and element 1 the total hit count.
		return lQueryRet.get(1); // total query results
	}
	
	public void QueryPointsClose()
		throws Exception
	{
		if (iQueryPointsId == null)
			throw new IllegalStateException("No (points) query active.");
		
		if (!iQueryPointsId.equals(sQueryNoResults))
		{
			try
				{iServer.RPC(60000, "pqc", new Object[] {iQueryPointsId});}
			finally
			{
				// Cleared in finally so that a failed close still lets a new query be opened.
				iQueryPointsId = null;
			}
		}
		else
			iQueryPointsId = null;
	}
	
	/**
	 * 
	 * @param pFirstPos First result position to fetch.
	 * @param pMaxHits Maximum number of results to fetch.
	 * @return
	 * @throws Exception
	 */
	public BUC_TPoint[] QueryPoints(int pFirstPos, int pMaxHits)
		throws Exception
	{
		if (iQueryPointsId == null)
			throw new IllegalStateException("No (points) query active.");
		
		@SuppressWarnings("unchecked")
		BUC_TPoint[]	lRet=null;
		
		// Fetch uses 240000 ms (4 minutes) and a zipped reply. With no results, null is returned
		// rather than an empty array.
		if (!iQueryPointsId.equals(sQueryNoResults))
		{
			// note: use request-specific timeout of 4 minutes
			
			List<BUC_TPoint>	lQueryData = (List<BUC_TPoint>)iServer.RPC(	BGM_TRequest
																				.builder()
																				.timeout(240000)
																				.method("pqg", iQueryPointsId, Integer.valueOf(pFirstPos), Integer.valueOf(pMaxHits))
																				.zipped().build());
			
			lRet = new BUC_TPoint[lQueryData.size()];
			lQueryData.toArray(lRet);
		}
		
		return lRet;
	}
	
	public String[] GetPointNames()
		throws Exception
	{
		@SuppressWarnings("unchecked")
		List<String>		lNames = (List<String>)iServer.RPC(60000, "plistn");
		String[]			lRet = new String[lNames.size()];
		
		lNames.toArray(lRet);
		
		return lRet;
	}
	
	/**
	 * 
	 * @param pMainFolderUrl model URL representing the main folder Webdrive or AE accesspoint folders
	 * @return
	 * @throws Exception
	 */
	public Vector<String> ListSubFolderPoints(BG_TURL pMainFolderUrl)
	throws Exception
	{
		@SuppressWarnings("unchecked")
		Vector<String> lRet = (Vector<String>)iServer.RPC(60000, "lstsfpn", new Object[] {pMainFolderUrl});
	
		return lRet;
	}

	public Hashtable<String, Object> FetchWebAccessPostPoint(String pName)
			throws Exception
	{
		Hashtable<String, Object>	lPointProps = null;
		
		@SuppressWarnings("unchecked")
		Object	lRetVal = iServer.RPC(30000, "fwapp", new Object[] {pName});
		
		// Any reply that is not a Hashtable, including null, yields null.
		if (lRetVal instanceof Hashtable<?,?>)
			lPointProps = (Hashtable<String, Object>)lRetVal;
		
		return lPointProps;
	}

	//------------------------------------------------------------------------------------------------
	// Upload authorizations request methods
	//------------------------------------------------------------------------------------------------

	/**
	 * 
	 * @param pAuth
	 * @param pBucInsts
	 * @return assigned id for new auth or "exists" on error
	 * @throws Exception
	 */
	public String CreateAuth(BUC_TAuth pAuth, Map<String, Object> pBucInsts)
		throws Exception
	{
		return ((String)iServer.RPC(60000, "ca", new Object[] {pAuth, pBucInsts}));
	}

    /**
     * 
     * @param pId (String) id of auth to update
     * @param pAuth data to apply to this entry
     * @param pBucInsts BUC instances associated with auths or empty map
     * @return Zero if nothing was updated (no changes), a positive number (number of updated rows) for success, -1 for failure (non-existing auth m.a.v.). 
     * @throws Exception
     */
    public int UpdateAuth(String pId, BUC_TAuth pAuth, Map<String, Object> pBucInsts)
		throws Exception
    {
		int	lUpdRet = -1;
		
		@SuppressWarnings("unchecked")
		Hashtable<String,Object>	lProps = pAuth.GetColsToUpd();
		
		// The call is made if either part is present. An absent part is sent as Boolean.FALSE
		// instead of null, so the server always receives three arguments.
		if (lProps != null || pBucInsts != null)
		{
			lUpdRet = (Integer)iServer.RPC(60000, "ua",
											new Object[]
									 	 	{
												pId,
												(lProps != null) ? lProps : Boolean.FALSE,
												(pBucInsts != null) ? pBucInsts : Boolean.FALSE
											});
			
			if (lUpdRet > 0)
				pAuth.ClearDirtyFlags();
		}
		
		return lUpdRet;
    }
    
    /**
     * 
     * @param pId (String) id of auth to delete
     * @return 1 upon success, -1 if deleted auth did not exist.
     * @throws Exception
     */
	public int DeleteAuth(String pId)
		throws Exception
	{
		return (Integer)iServer.RPC(60000, "da", new Object[] {pId});
	}
    
	/**
	 * Read auth instances of id pId.
	 * Does not include object properties!
	 * 
	 * @param pId String with auth id
	 * @return an map with auth instances on success, null if pId does not correspond to an existing auth object. The map is immutable.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String,Object> getAuthCtx(String pId)
		throws Exception
	{
		return (Hashtable<String, Object>)iServer.RPC(60000, "gac", new Object[] {pId});
	}
	
	/**
	 * Free auth instances previously read before. Must not be used any more after this call.
	 * 
	 * @param pAuth auth instances as returned by getAuthCtx()
	 */
	public void freeAuthCtx(Map<String,Object> pAuth)
		throws Exception
	{
		iServer.RPC(60000, "fac", new Object[] {pAuth});
	}

	public boolean validateAuthCode(Map<String,Object> pAuth, String pTraceToken)
		throws Exception
	{
		if (pAuth == null)
			throw new Exception("No auth context supplied.");
		
		// Any reply other than Boolean.TRUE, including null, yields false.
		return (Boolean.TRUE.equals(iServer.RPC(60000, "vac", new Object[] {pAuth, pTraceToken})));
	}

	public boolean validateS3AuthCode(Map<String,Object> pAuth, String pAccessKey, String pSecretKey)
		throws Exception
	{
		if (pAuth == null)
			throw new Exception("No auth context supplied.");
		
		// The same server call as validateAuthCode, with the access and secret keys in place of
		// the trace token. Any reply other than Boolean.TRUE counts as failure.
		return (Boolean.TRUE.equals(iServer.RPC(60000, "vac", new Object[] {pAuth, pAccessKey, pSecretKey})));
	}

	/**
	 * 
	 * @param pFilter Filter criteria. May be null.
	 * @param pSelectedCols Selected columns.
	 * @return total number of query results on success, -1 on error (some filter m.a.v.)
	 * @throws Exception
	 */
	public int QueryAuthOpen(DB_TFilterSet pFilter, short[] pSelectedCols)
		throws Exception
	{
		if (iQueryAuthId != null)
			throw new IllegalStateException("Close previous (auth) query first.");
		
		@SuppressWarnings("unchecked")
		List<Integer>	lQueryRet = (List<Integer>)iServer.RPC(60000, "aqo",
																new Object[] {pFilter, Arr2ShortVec(pSelectedCols)});
		
		iQueryAuthId = lQueryRet.get(0);
		return lQueryRet.get(1); // total query results
	}
	
	public void QueryAuthClose()
		throws Exception
	{
		if (iQueryAuthId == null)
			throw new IllegalStateException("No (auth) query active.");
		
		if (!iQueryAuthId.equals(sQueryNoResults))
		{
			try
				{iServer.RPC(60000, "aqc", new Object[] {iQueryAuthId});}
			finally
			{
				// Cleared in finally so that a failed close still lets a new query be opened.
				iQueryAuthId = null;
			}
		}
		else
			iQueryAuthId = null;
	}
	
	/**
	 * 
	 * @param pFirstPos First result position to fetch.
	 * @param pMaxHits Maximum number of results to fetch.
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Vector<BUC_TAuth> QueryAuth(int pFirstPos, int pMaxHits)
		throws Exception
	{
		if (iQueryAuthId == null)
			throw new IllegalStateException("No (auth) query active.");
		
		Vector<BUC_TAuth>	lRet=null;
		
		// With no results, null is returned rather than an empty vector.
		if (!iQueryAuthId.equals(sQueryNoResults))
		{
			// note: use request-specific timeout of 4 minutes
			
			lRet = (Vector<BUC_TAuth>)iServer.RPC(	BGM_TRequest
													.builder()
													.timeout(240000)
													.method("aqg", iQueryAuthId, Integer.valueOf(pFirstPos), Integer.valueOf(pMaxHits))
													.zipped().build());
		}
		
		return lRet;
	}

	/**
	 * 
	 * @param pFilter Filter criteria. May be null.
	 * @param pSelectedCols Selected columns.
	 * @param pMaxHits Maximum number of hits.
	 * @return query hits vector on success, null if query had no results, throw exception on error.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Vector<BUC_TAuth> QueryAuthAll(DB_TFilterSet pFilter, short[] pSelectedCols, int pMaxHits)
		throws Exception
	{
		// note: use request-specific timeout of 1 minute
		
		return (Vector<BUC_TAuth>)iServer.RPC(	BGM_TRequest
												.builder()
												.timeout(60000)
												.method("aqa", pFilter, Arr2ShortVec(pSelectedCols), Integer.valueOf(pMaxHits))
												.zipped().build());
	}

	/**
	 * Server call to get list of all regions
	 * 
	 * @return a list of all available region codes for AWS if successful
	 * @throws Exception in case the server call throws exceptions
	 */
	@SuppressWarnings("unchecked")
	public List<String> listAWSRegions()
		throws Exception
	{
		// A null reply leaves the cache empty, so the next call asks the server again.
		if (sAWSRegions == null)
		{
			sAWSRegions =	(List<String>)iServer.RPC(	BGM_TRequest
														.builder()
														.timeout(20000)
														.method("lawsregions")
														.zipped().build());
		}
		
		return sAWSRegions;
	}

	/**
	 * Server call to get a list of s3 buckets in the aws account whose credentials are entered as parameters
	 * 
	 * @param pBucInstsS3 is of the form "accesskey:secretkey"
	 * @return a list of s3 buckets in the aws account if successful
	 * @throws Exception in case of server call errors or no buckets in the aws account
	 */
	@SuppressWarnings("unchecked")
	public List<String> listS3Buckets(String pBucInstsS3)
		throws Exception
	{
		return (List<String>)iServer.RPC(BGM_TRequest.builder().timeout(20000).method("ls3buckets", pBucInstsS3).zipped().build());
	}

	/**
	 * Server call to log in to an app principal auth object on the server and return the bucinst for future session re-logins
	 * 
	 * @param pAppAuthBase the app authentication object
	 * @return a refresh token incl OAuth2 application authentication
	 * @throws Exception in case of server call errors
	 */
	public String loginAppAuth(BUC_TAppAuth pAppAuthBase)
		throws Exception
	{
		// The order matters: the redirect URI is built once and used both to open the browser and
		// to redeem the code. OAuth2 requires the redeemed redirect URI to match the one in the
		// authorization request. The trace token ties the browser logon to the code the server
		// later receives.
		boolean	lUseHttps = !iServer.isTunnelingEnabled();
		String	lFQDN = iServer.GetHost();
		String	lRedirectUri = getAppAuthRedirectUri();
		String	lTraceToken = triggerAppAuthLogon(pAppAuthBase, lRedirectUri);
		String	lCode = waitUntilLoggedIn(lFQDN, lTraceToken, lUseHttps);
		
		return redeemCode(pAppAuthBase, lRedirectUri, lCode);
	}

	/**
	 * Server call to create an app principal auth object
	 * 
	 * @param pAppAuth the app principal auth object to be created. The password
	 * of the object is the client secret that is generated in Azure upon app registration
	 * @return id of the created object
	 * @throws Exception in case of server call errors
	 */
	public String createAppAuth(BUC_TAppAuth pAppAuth)
		throws Exception
	{
		return (String)iServer.RPC(60000, "cappa", new Object[] {pAppAuth});
	}

	/**
	 * Server call to delete an app principal auth object
	 * 
	 * @param pAppAuthId id of the app principal auth object to be deleted
	 * @return the number of deleted objects (1 on success, -1 if object(s) do(es) not exist)
	 * @throws Exception in case of server call errors
	 */
	public int deleteAppAuth(String pAppAuthId)
		throws Exception
	{
		// Read through Number so that any numeric reply type is accepted.
		return ((Number)iServer.RPC(60000, "dappa", new Object[] {pAppAuthId})).intValue();
	}

	/**
	 * Server call to update an app principal auth object
	 * 
	 * @param pAppAuthId id of the app principal auth object to be updated
	 * @param pAppAuth the data to be applied for the update
	 * @return a (native) integer that is 1 on success and a negative value on failure
	 * @throws Exception in case of server call errors
	 */
	public int updateAppAuth(String pAppAuthId, BUC_TAppAuth pAppAuth)
		throws Exception
	{
		// With no dirty columns, no call is made and -1 is returned. Dirty flags are cleared only
		// on a positive result.
		int	lUpdRet = -1;
		Map<String, Object>	lProps = pAppAuth.GetColsToUpd();
		
		if (lProps != null)
		{
			lUpdRet = (Integer)iServer.RPC(60000, "uappa", new Object[] { pAppAuthId, lProps });
			
			if (lUpdRet > 0)
				pAppAuth.ClearDirtyFlags();
		}
		
		return lUpdRet;
	}

	/**
	 * Server call to update an app principal auth object
	 * 
	 * @param pAppAuthId id of the app principal auth object to be updated
	 * @param pProps the data to be applied to this object
	 * @return a (native) integer that is 1 on success and a negative value on failure
	 * @throws Exception in case of server call errors
	 */
	public int updateAppAuth(String pAppAuthId, Map<String, Object> pProps)
		throws Exception
	{
		// Read through Number so that any numeric reply type is accepted.
		return ((Number)iServer.RPC(60000, "uappa", new Object[] { pAppAuthId, pProps })).intValue();
	}

	/**
	 * List app principal auth objects
	 * 
	 * @param pAppAuthList an empty vector that is filled with app principal auth objects and returned by this method.
	 * The list contains all hits if pQuery is null. If pQuery is specified, the caller has to check whether all
	 * matching entries are contained in the list based on the return value of this method. The objects in this list are immutable.
	 * @param pQuery filter for matching app principal auth objects
	 * @param pRetCols columns to be included in objects returned by this method - the ID always must be specified exactly once!
	 * @param pOffset offset for first object to be returned in case result count restriction takes place (see param pMaxObjects)
	 * @param pMaxObjects maximum number of objects to be returned; -1 disables this limit
	 * @return the total number of app principal auth objects that match pQuery. This may be different from pAppAuthList.size()!
	 * @throws Exception in case of server call errors
	 */
	public int listAppAuths(List<BUC_TAppAuth> pAppAuthList, DB_TFilterSet pQuery, short[] pRetCols, int pOffset, int pMaxObjects)
		throws Exception
	{
		@SuppressWarnings("unchecked")
		BGM_TRequest	lCall =	BGM_TRequest
								.builder()
								.timeout(30000)
								.method("lappa",
										(pQuery != null) ? pQuery : BG_TAnyNull.sInstance /* -> param q, query for all objects */,
										Arr2ShortVec(pRetCols),
										Integer.valueOf(pOffset),
										Integer.valueOf(pMaxObjects))
								.zipped().build();
		Hashtable<String, Object>	lResultMap = (Hashtable<String, Object>)iServer.RPC(lCall);
		int							lTotal = ((Number)lResultMap.get("total")).intValue();
		List<BUC_TAppAuth>			lHits = (List<BUC_TAppAuth>)lResultMap.get("hits");

		// The list is cleared only after the server call succeeds, so on an exception the caller's
		// list is left unchanged. The total can exceed the number of hits when pOffset or
		// pMaxObjects restricts the result.
		pAppAuthList.clear();
		
		if (lHits != null)
			pAppAuthList.addAll(lHits);
		
		return lTotal;
	}

	/**
	 * Server call to validate the contents of the app principal auth object
	 * 
	 * @param pAppAuth the app principal auth object to be validated
	 * @return true if validation of the app principal auth object succeeds, false if validation fails or an error occurs
	 * @throws Exception in case of server call errors
	 */
	public boolean validateAppAuth(BUC_TAppAuth pAppAuth)
		throws Exception
	{
		// Validation gets 180000 ms (3 minutes), longer than the usual 60000 ms calls.
		return Boolean.TRUE.equals(iServer.RPC(	180000, "vappa", new Object[] {pAppAuth}));
	}

	//------------------------------------------------------------------------------------------------
	// Upload sites request methods
	//------------------------------------------------------------------------------------------------
    /**
     * Create new upload site
     * 
     * @param pSite upload site object specifying property values
     * @return id of new upload site. Returns "exists" if site with same name already exists.
     * @throws Exception
     */
	public String CreateSite(BUC_TSite pSite)
		throws Exception
	{
		return (String)iServer.RPC(60000, "cs", new Object[] {pSite});
	}
	
    /**
     * Update site property values
     * 
     * @param pId (String) name of site to update
     * @param pSite updated site object specifying properties to modify
     * @return Zero if nothing was updated (no changes), a positive number (number of updated rows) for success, -1 for failure (non-existing site m.a.v.). 
     * @throws Exception
     */
	public int UpdateSite(String pId, BUC_TSite pSite)
		throws Exception
	{
		// With no dirty columns, no call is made and -1 is returned. Dirty flags are cleared only
		// on a positive row count.
		int	lUpdRet = -1;
		
		@SuppressWarnings("unchecked")
		Hashtable<String,Object>	lProps = pSite.GetColsToUpd();
		
		if (lProps != null)
		{
			lUpdRet = (Integer)iServer.RPC(60000, "us",
											new Object[]
											 {
												pId,
												lProps
											 });
			
			if (lUpdRet > 0)
				pSite.ClearDirtyFlags();
		}
		
		return lUpdRet;
	}

    /**
     * Update site property values
     * 
     * <p>A null argument leaves the corresponding property unchanged; an argument of any other than the
     * expected type clears the property.</p>
     * 
     * @param pId (String) name of site to update
     * @param pNewDto (byte[]) value for site column 8
     * @param pNewDtm (String) value for site column 9
     * @param pNewSz (byte[]) value for site column 10
     * @param pNewParent (String) value for site column 11
     * @return Zero if nothing was updated (no changes), a positive number (number of updated rows) for success, -1 for failure (non-existing site m.a.v.). 
     * @throws Exception
     */
	public int UpdateSite(String pId, Object pNewDto, Object pNewDtm, Object pNewSz, Object pNewParent)
		throws Exception
	{
		int	lUpdRet = -1;
		
		// Only non-null arguments are put into the map. A value of the wrong type maps to
		// BG_TAnyNull, which clears that column, and byte arrays are wrapped in BG_TDataBlock. The
		// indices 8 to 11 must match the order of BUC_IIF.sUplSiteCols.
		Map<String,Object>	lProps = new HashMap<String,Object>(5);
		
		if (pNewDto != null)
			lProps.put(BUC_IIF.sUplSiteCols[8], (pNewDto instanceof byte[]) ? new BG_TDataBlock((byte[])pNewDto) : BG_TAnyNull.sInstance);
		
		if (pNewDtm != null)
			lProps.put(BUC_IIF.sUplSiteCols[9], (pNewDtm instanceof String) ? pNewDtm : BG_TAnyNull.sInstance);
		
		if (pNewSz != null)
			lProps.put(BUC_IIF.sUplSiteCols[10], (pNewSz instanceof byte[]) ? new BG_TDataBlock((byte[])pNewSz) : BG_TAnyNull.sInstance);
		
		if (pNewParent != null)
			lProps.put(BUC_IIF.sUplSiteCols[11], (pNewParent instanceof String) ? pNewParent : BG_TAnyNull.sInstance);
		
		// If all four arguments are null, no call is made and -1 is returned.
		if (!lProps.isEmpty())
		{
			lUpdRet = (Integer)iServer.RPC(60000, "us",
											new Object[]
											 {
												pId,
												lProps
											 });
		}
		
		return lUpdRet;
    }
    
    /**
     * Delete site
     * 
     * @param pId (String) name of site to delete
     * @return 1 upon success, -1 if deleted site did not exist.
     * @throws Exception
     */
	public int DeleteSite(String pId)
		throws Exception
	{
		return (Integer)iServer.RPC(60000, "ds", new Object[] {pId});
	}

	/**
	 * Check whether site object validates successfully, i.e. whether AE is able to login the site at the named upload point/webserver.
	 * 
	 * @param pSite the site to validate
	 * @return true if validation succeeded, false if validation failed for any reason.
	 * @throws Exception in case of server exceptions. These are distinct from validation failure.
	 */
	public boolean validateSite(BUC_TSite pSite)
		throws Exception
	{
		return Boolean.TRUE.equals(iServer.RPC(60000, "vs", new Object[] {pSite}));
	}

	/**
	 * Query all upload sites matching optional filter.
	 * 
	 * @param pFilter Filter criteria. May be null.
	 * @param pSelectedCols Selected columns.
	 * @param pLimit Maximum number of retrieved sites. Disabled for value -1.
	 * @return vector of sites on success, null if query had no results, throw exception on error.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Vector<BUC_TSite> QuerySiteAll(DB_TFilterSet pFilter, short[] pSelectedCols, int pLimit)
		throws Exception
	{
		// note: use request-specific timeout of 1 minute
		
		return (Vector<BUC_TSite>)iServer.RPC(	BGM_TRequest
												.builder()
												.timeout(60000)
												.method("sqa", pFilter, Arr2ShortVec(pSelectedCols), Integer.valueOf(pLimit))
												.zipped().build());
	}
	
    /**
     * Convert a short array to a list of Short values; a null array yields an empty list.
     */
    private static List<Short> Arr2ShortVec(short[] pArr)
    {
    	if (pArr == null)
    		return new ArrayList<Short>(1);
    	
    	List<Short>			lShrtVec = new ArrayList<Short>(pArr.length + 1);
    	
    	for (int i=0; i < pArr.length; i++)
    		lShrtVec.add(Short.valueOf(pArr[i]));
    	
    	return lShrtVec;
    }

	/**
     * Return list of upload point objects matching a selection criteria.
     * Returned list is exhaustive, i.e. there is no restriction on the number of returned hits.
     * 
     * @param pFilter filter for point objects to be returned. May be null.
     * @param pSelectedCols Selected columns. May be null.
     * @return array of points on success, null if query had no results, throw exception on error.
     * @throws Exception
     */
	@SuppressWarnings("unchecked")
	public Vector<BUC_TPoint> QueryPointAll(DB_TFilterSet pFilter, short[] pSelectedCols)
		throws Exception
	{
		return (Vector<BUC_TPoint>)iServer.RPC(60000,
								 				"pqa",
								 				new Object[] {pFilter, Arr2ShortVec(pSelectedCols)});
	}

	private String getAppAuthRedirectUri()
		throws Exception
	{
		// With tunneling the client's own host name is used; otherwise the server reports its
		// FQDN. The URI always uses https.
		String	lFQDN = iServer.isTunnelingEnabled() ? iServer.GetHost() : (String)iServer.RPC("FQDN");

		return "https://" + lFQDN + "/ae/auth/app-redirecturi.idp";
	}

	private static String triggerAppAuthLogon(BUC_TAppAuth pAppAuth, String pRedirectUri)
		throws Exception
	{
		// A random UUID serves as the OAuth2 state value and as the lookup key for the received
		// code. Its hex digits and hyphens need no URL encoding, so it is appended directly to the
		// query strings.
		String	lTraceToken = UUID.randomUUID().toString();
		String	lAuthUrl =	BUC_TAppAuth.getAuthorizationUrl(pAppAuth.getProtocol(),
															 pAppAuth.getTenant(),
															 pAppAuth.getClientId(),
															 pRedirectUri,
															 lTraceToken);
		// Opens the system browser, which requires a desktop session. java.awt.Desktop throws in a
		// headless environment or where browsing is unsupported.
		Desktop.getDesktop().browse(new URI(lAuthUrl));
		
		return lTraceToken;
	}

	/**
	 * Polls the server for the authorization code that the provider delivers to the redirect URI
	 * under this trace token. Status 404 means not yet received and is retried every second; 200
	 * returns the code from element 1; any other status is raised with its body. The 180000 ms (3
	 * minute) limit is checked before each poll, so a poll that starts just under the limit still
	 * runs to completion.
	 */
	private static String waitUntilLoggedIn(String pFQDN, String pTraceToken, boolean pUseHttps)
		throws Exception
	{
		long	lTimeout = 180000L;
		long	lStartTimestamp = System.currentTimeMillis();
		
		Thread.sleep(1000);
		
		// poll for the received code until it is available (404 means not yet received)
		while (true)
		{
			if (System.currentTimeMillis() - lStartTimestamp > lTimeout)
				throw new TimeoutException();

			Object[]	lResponse = fetchReceivedCode(pFQDN, pTraceToken, pUseHttps);
			int			lStatus = ((Number)lResponse[0]).intValue();

			if (lStatus == 404)
				Thread.sleep(1000);
			else if (lStatus == 200)
				return (String)lResponse[1];
			else
				throw new BGM_THttpException(lStatus, "", (String)lResponse[1]);
		}
	}
	
	private static Object[] fetchReceivedCode(String pFQDN, String pTraceToken, boolean pUseHttps)
		throws Exception
	{
		// Element 0 of the returned array is the HTTP status and element 1 the body, as read by
		// waitUntilLoggedIn. The URL is always built with https; pUseHttps is only passed on to
		// H_TUtl.
		String			lUa = System.getProperty("bgmware.useragent");
		StringBuilder	lVisitUrl = new StringBuilder(100);
		
		lVisitUrl.append("https://").append(pFQDN).append("/ae/auth/app-code.idp").append("?state=").append(pTraceToken);
		
		return H_TUtl.doHttpsGetCall(lUa, new URI(lVisitUrl.toString()).toURL(), pUseHttps);
	}

	private static String redeemCode(BUC_TAppAuth pAppAuth, String pRedirectUri, String pCode)
		throws Exception
	{
		ClientBuilder	ccsBuilder = ClientBuilder.newBuilder();

		ccsBuilder.register(JacksonFeature.class);

		Client				lClient = ccsBuilder.build();
		String				lRefreshToken;

		// The JAX-RS client is closed in finally, so it is released on success, on an unknown
		// protocol and on a provider error alike.
		try
		{
			String			lProtocol = pAppAuth.getProtocol();
			List<Object>	lResponse = null;
			
			// GMAIL and GDv3 redeem through Google; M365 and O4B redeem through Microsoft with
			// their own fixed scopes. Any other protocol is rejected before a request is made.
			if ("GMAIL".equals(lProtocol) || "GDv3".equals(lProtocol))
				lResponse =	BUC_TOAuth2.redeemGoogleAuthorizationCodeForAccessToken(lClient,
																					JsonNode.class,
																					pAppAuth.getClientId(), pAppAuth.getClientSecret(),
																					pRedirectUri, pCode);
			else if ("M365".equals(lProtocol))
				lResponse =	BUC_TOAuth2.redeemMSAuthorizationCodeForAccessToken(lClient,
																				JsonNode.class,
																				pAppAuth.getTenant(), pAppAuth.getClientId(), pAppAuth.getClientSecret(),
																				pRedirectUri,
																				"offline_access https://outlook.office.com/IMAP.AccessAsUser.All https://outlook.office.com/SMTP.Send", pCode);
			else if ("O4B".equals(lProtocol))
				lResponse =	BUC_TOAuth2.redeemMSAuthorizationCodeForAccessToken(lClient,
																				JsonNode.class,
																				pAppAuth.getTenant(), pAppAuth.getClientId(), pAppAuth.getClientSecret(),
																				pRedirectUri,
																				"offline_access https://graph.microsoft.com/Files.ReadWrite.All", pCode);
			else
				throw new IllegalArgumentException("Unknown protocol: " + lProtocol);
			
			int			lStatusCode = ((Number)lResponse.get(0)).intValue();
			JsonNode	lResponseJson = (JsonNode)lResponse.get(1);
			JsonNode	lJsonAnchor = lResponseJson.get("error");
			
			// A response counts as success only when "error" is absent or JSON null; only then is
			// the refresh token read. Otherwise the whole response is pretty-printed into the
			// exception together with the HTTP status.
			if (lJsonAnchor == null || lJsonAnchor.isNull())
				lRefreshToken = (lJsonAnchor = lResponseJson.get("refresh_token")).asText();
			else
			{
				String	lErrMsg = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(lResponseJson);
				
				throw new BGM_THttpException(lStatusCode, "", lErrMsg);
			}
		}
		finally
		{
			if (lClient != null)
				lClient.close();
		}

		return lRefreshToken;
	}

}
