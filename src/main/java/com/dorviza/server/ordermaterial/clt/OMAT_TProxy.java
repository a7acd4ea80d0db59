/*
 * Wraps a BGM_TClient to call a remote order-material service. Each method builds a request map
 * tagged with ElemType "ordermaterial", sends it with RPC and casts the reply. The paged query
 * keeps state: QueryOrderMaterialsOpen stores a query id, QueryOrderMaterials fetches pages under
 * that id, and QueryOrderMaterialsClose releases it. Only one query may be open per proxy at a
 * time. CancelConnection closes any open query and ignores failures.
 */
package com.dorviza.server.ordermaterial.clt;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class OMAT_TProxy
{
	/**
	 * The query id that stands for "no results". With it, fetching returns null without a call,
	 * and closing skips the server call.
	 */
	private static final Integer sQueryNoResults = -1;

	private final BGM_TClient iSrv;

	/**
	 * Null while no query is open. QueryOrderMaterialsOpen sets it and QueryOrderMaterialsClose
	 * resets it.
	 */
	private Integer iQueryOrderMaterialId;

	public OMAT_TProxy (ELM_TProxy aProxy)
	{
		this (aProxy.GetBGMClient ());
	}

	public OMAT_TProxy (BGM_TClient aSrv)
	{
		super ();
		iSrv = aSrv;
	}

	public void CancelConnection ()
	{
		// Failures while closing are swallowed, so cancelling never throws.
		if (iQueryOrderMaterialId != null)
			try
			{
				QueryOrderMaterialsClose ();
			}
			catch (Exception ex)
			{
			}
	} // CancelConnection ()
	
	
	
	public OMAT_TOrderMaterialWrapper addOrderMaterial (final OMAT_TOrderMaterialWrapper aOrderMaterial)
			throws Exception
	{
		final Hashtable<String, Object> lRequest = buildRequest ("AddOrderMaterial",
				aOrderMaterial);
		// The whole wrapper goes as the one parameter, and the wrapper in the reply is returned,
		// not the argument.
		return (OMAT_TOrderMaterialWrapper) iSrv.RPC (lRequest);
	}

	public OMAT_TOrderMaterialWrapper modifyOrderMaterial (final OMAT_TOrderMaterialWrapper aOrderMaterial)
			throws Exception
	{
		final Hashtable<String, Object> lRequest = buildRequest ("ModifyOrderMaterial",
				aOrderMaterial);
		return (OMAT_TOrderMaterialWrapper) iSrv.RPC (lRequest);
	}

	public boolean removeOrderMaterial (final String aID)
			throws Exception
	{
		final Hashtable<String, Object> lRequest = buildRequest ("RemoveOrderMaterial", aID);
		return ((Boolean) iSrv.RPC (lRequest)).booleanValue ();
	}

	public OMAT_TOrderMaterialWrapper findOrderMaterialByID (final String aID)
			throws Exception
	{
		final Hashtable<String, Object> lRequest = buildRequest ("FindOrderMaterialByID", aID);
		final Object lResponse = iSrv.RPC (lRequest);
		// Any reply that is not a wrapper, including null, yields null rather than a cast failure.
		return lResponse instanceof OMAT_TOrderMaterialWrapper ? (OMAT_TOrderMaterialWrapper) lResponse : null;
	}


	public OMAT_TOrderMaterialWrapper findOrderMaterialByName (final String aName)
			throws Exception
	{
		final Hashtable<String, Object> lRequest = buildRequest ("FindOrderMaterialByName", aName);
		final Object lResponse = iSrv.RPC (lRequest);
		return lResponse instanceof OMAT_TOrderMaterialWrapper ? (OMAT_TOrderMaterialWrapper) lResponse : null;
	}

	@SuppressWarnings("unchecked")
	public int QueryOrderMaterialsOpen (final DB_TFilterSet aFilter, final short[] aSortSpec)
			throws Exception
	{
		if (iQueryOrderMaterialId != null)
			throw new IllegalStateException("Close previous (OrderMaterial) query first.");

		// The reply list carries the query id at index 0, and a second integer at index 1 that is
		// returned to the caller.
		final Hashtable<String, Object> lRequest = buildRequest (60000, "StartOrderMaterialQuery", aFilter,
												arr2ShortVec (aSortSpec));
		final List<Integer> lResponse = (List<Integer>) iSrv.RPC (lRequest);
		iQueryOrderMaterialId = lResponse.get (0);
		return lResponse.get (1);
	}

	@SuppressWarnings("unchecked")
	public List<OMAT_TOrderMaterialWrapper> QueryOrderMaterials (final int aStartIndex, final int aCount)
			throws Exception
	{
		if (iQueryOrderMaterialId == null)
			throw new IllegalStateException("No (OrderMaterial) query active.");

		List<OMAT_TOrderMaterialWrapper> lOrderMaterials = null;
		if (!iQueryOrderMaterialId.equals (sQueryNoResults))
		{
			// Uses a longer timeout (240000) than open and close (60000). The PZIPPED entry is
			// added to the request map alongside the fields set by the builder.
			final Hashtable<String, Object> lRequest = buildRequest (240000, "GetOrderMaterialQuery",
					iQueryOrderMaterialId, Integer.valueOf (aStartIndex), Integer.valueOf (aCount));
			lRequest.put ("PZIPPED", Boolean.TRUE);
			lOrderMaterials = (List<OMAT_TOrderMaterialWrapper>) iSrv.RPC (lRequest);
		}
		return lOrderMaterials;
	}

	public void QueryOrderMaterialsClose ()
			throws Exception
	{
		if (iQueryOrderMaterialId == null)
			throw new IllegalStateException("No (OrderMaterial) query active.");

		if (!iQueryOrderMaterialId.equals (sQueryNoResults))
		{
			try
			{
				final Hashtable<String, Object> lRequest = buildRequest (60000, "StopOrderMaterialQuery",
						iQueryOrderMaterialId);
				iSrv.RPC (lRequest);
			}
			finally
			{
				// The id is cleared even if the stop call throws, so a new query can still be
				// opened afterwards.
				iQueryOrderMaterialId = null;
			}
		}
		else
		{
			iQueryOrderMaterialId = null;
		}
	}


	@SuppressWarnings("unchecked")
	private Hashtable<String, Object> buildRequest (final String aName, final Object... aParams)
	{
		// Both overloads add the ElemType entry after building, into the same map that holds the
		// method name and parameters. This overload leaves the timeout to the builder.
		final Hashtable<String, Object> lRequest = BGM_TRequest.builder ().method (aName, aParams).build ().getRequest ();
		lRequest.put ("ElemType", "ordermaterial");
		return lRequest;
	}


	@SuppressWarnings("unchecked")
	private Hashtable<String, Object> buildRequest (final int aTimeOut, final String aName, final Object... aParams)
	{
		final Hashtable<String, Object> lRequest = BGM_TRequest.builder ().timeout (aTimeOut).method (aName, aParams).build ().getRequest ();
		lRequest.put ("ElemType", "ordermaterial");
		return lRequest;
	}


	private static List<Short> arr2ShortVec (final short[] aArrShort)
	{
		// A null sort spec becomes an empty list, so the request always carries a list; otherwise
		// each short is boxed in order.
		if (aArrShort == null)
			return new ArrayList<Short> (1);
		final List<Short> lVecShort = new ArrayList<Short> (aArrShort.length + 1);
		for (int ii = 0; ii < aArrShort.length; ii++)
			lVecShort.add (Short.valueOf (aArrShort[ii]));
		return lVecShort;
	}
}
