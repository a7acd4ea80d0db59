package com.dorviza.server.ordermaterial.clt;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.Hashtable;
import java.util.Vector;

/** Order Material client proxy
  */
public class OMAT_TProxy
{
  // Constants
  //

  private static final Integer sQueryNoResults = new Integer(-1);

  // Members
  //

  private Integer iQueryOrderMaterialId;

  private final BGM_TClient iSrv;


  // Construction
  //

  /** Uses the BGMware client of the given element proxy
    */
  public OMAT_TProxy(ELM_TProxy aClt) { iSrv = aClt.GetBGMClient(); }


  // Methods
  //

  /** Closes a query if we have an active one and someone tells us to cancel the connection (fail-safeness)
    */
  public void CancelConnection()
  {
    // Errors are swallowed so a cancel always completes. QueryOrderMaterialsClose clears the query
    // id even when its RPC fails.
    if (iQueryOrderMaterialId != null) try { QueryOrderMaterialsClose(); } catch (Exception aEx) { }
  }

  /** add a new order material
	 * 
	 * @param aOrderMaterial
	 * @return added order material
	 * @throws OMAT_EException.OrderMaterialNameExists, Exception
	 */
	public OMAT_TOrderMaterialWrapper addOrderMaterial(OMAT_TOrderMaterialWrapper aOrderMaterial) throws Exception
	{
		Object aO = iSrv.RPC(buildRequest(OMAT_IIF.sAddOrderMaterial, aOrderMaterial));
		// A null reply is returned as null. Any other non-wrapper reply throws ClassCastException.
		return (OMAT_TOrderMaterialWrapper)aO;
	}

	/**
	 * Modifies an existing Order Material.
	 * 
	 * @param aOrderMaterial
	 * @return modified order material
	 * @throws OMAT_EException.OrderMaterialNameExists, Exception
	 */
	public OMAT_TOrderMaterialWrapper modifyOrderMaterial(OMAT_TOrderMaterialWrapper aOrderMaterial) throws Exception
	{
		Object aO = iSrv.RPC(buildRequest(OMAT_IIF.sModifyOrderMaterial, aOrderMaterial));
		return (OMAT_TOrderMaterialWrapper)aO;
	}

	public boolean removeOrderMaterial(String aOrderMaterialID) throws Exception
	{
		Object aO = iSrv.RPC(buildRequest(OMAT_IIF.sRemoveOrderMaterial, new Object[]{aOrderMaterialID}));
		// A null reply throws NullPointerException when it is unboxed.
		return (Boolean)aO;
	}

	/**
	 * Find an existing Order Material.
	 * 
	 * @param aOrderMaterialID ID of the Order Material to find
	 * @return an instance of Order Material, or null if the Order Material was not found
	 */
	public OMAT_TOrderMaterialWrapper findOrderMaterialByID(String aOrderMaterialID) throws Exception
	{
		Object aO = iSrv.RPC(buildRequest(OMAT_IIF.sFindOrderMaterialByID, new Object[]{aOrderMaterialID}));
		// Any reply that is not a wrapper, including null, is mapped to null.
		if (aO instanceof OMAT_TOrderMaterialWrapper) {
			return (OMAT_TOrderMaterialWrapper)aO;
		}
		return null;
	}

	/**
	 * Find an existing Order Material.
	 * 
	 * @param aOrderMaterialName Name of the Order Material to find
	 * @return an instance of Order Material, or null if the Order Material was not found
	 */
	public OMAT_TOrderMaterialWrapper findOrderMaterialByName(String aOrderMaterialName) throws Exception
	{
		Object aO = iSrv.RPC(buildRequest(OMAT_IIF.sFindOrderMaterialByName, new Object[]{aOrderMaterialName}));
		if (aO instanceof OMAT_TOrderMaterialWrapper) {
			return (OMAT_TOrderMaterialWrapper)aO;
		}
		return null;
	}

	
  // Queries
  //

  /** Start a query
    */
  public int QueryOrderMaterialsOpen(DB_TFilterSet aRecFilterSet, short[] aRecFieldIdSet) throws Exception
  {
    // Only one query may be open per proxy at a time.
    if (iQueryOrderMaterialId != null) throw new IllegalStateException("Close previous (OrderMaterial) query first.");
    // Uses a 60000 ms (60 s) timeout. Element 0 of the reply is kept as the query id and element 1
    // is returned.
    Vector aVec = (Vector)iSrv.RPC(buildRequest(60000, OMAT_IIF.sStartOrderMaterialQuery, new Object[]{aRecFilterSet, Arr2ShortVec(aRecFieldIdSet)}));
    iQueryOrderMaterialId = (Integer)aVec.elementAt(0);
    return ((Integer)aVec.elementAt(1)).intValue();
  }

	/** Get query results
	  * @param aRecStart First row to return
	  * @param aRecLen Number of rows to return
	  */
  public Vector<OMAT_TOrderMaterialWrapper> QueryOrderMaterials(int aRecStart, int aRecLen) throws Exception
  {
    if (iQueryOrderMaterialId == null) throw new IllegalStateException("No (OrderMaterial) query active.");
    Vector<OMAT_TOrderMaterialWrapper> aMaterials = null;
    // An id equal to sQueryNoResults (-1) skips the RPC and returns null. Otherwise the timeout is
    // 240000 ms (4 min).
    if (!iQueryOrderMaterialId.equals(sQueryNoResults))
      aMaterials = (Vector<OMAT_TOrderMaterialWrapper>) iSrv.RPC(buildRequest(240000, OMAT_IIF.sGetOrderMaterialQuery, new Object[]{iQueryOrderMaterialId, aRecStart, aRecLen}));
    return aMaterials;
  }

  /** Close query we read from earlier
	 */
  public void QueryOrderMaterialsClose() throws Exception
  {
    if (iQueryOrderMaterialId == null) throw new IllegalStateException("No (OrderMaterial) query active.");
    // With the -1 id there is nothing to stop on the server. Otherwise the finally block clears
    // the id even if the stop RPC fails, so a new query can still be opened.
    if (!iQueryOrderMaterialId.equals(sQueryNoResults))
      try {
        iSrv.RPC(buildRequest(60000, OMAT_IIF.sStopOrderMaterialQuery, new Object[]{iQueryOrderMaterialId}));
      }
      finally {
        iQueryOrderMaterialId = null;
      }
    else
      iQueryOrderMaterialId = null;
  }

  // Implementation Utils
  //

  /** Builds basic request parameters
    */
  private Hashtable<String, Object> buildRequest(String aMeth, Object ... aParms) 
  {
    // Every request carries ElemType alongside the method and its parameters.
    Hashtable<String, Object> aReq = BGM_TRequest.builder().method(aMeth, aParms).build().getRequest();
    aReq.put("ElemType", OMAT_IIF.sOrderMaterialElemType);
    return aReq;
  }

  /** Adds timeout parameter to basic request parameters
    */
  private Hashtable<String, Object> buildRequest(int aRequestTimeoutMs, String aMeth, Object ... aParms) 
  {
    Hashtable<String, Object> aReq = BGM_TRequest.builder().timeout(aRequestTimeoutMs).method(aMeth, aParms).build().getRequest();
    aReq.put("ElemType", OMAT_IIF.sOrderMaterialElemType);
    return aReq;
  }

  /** Converts short[] to Vector with Short elements
    */
  private static Vector Arr2ShortVec(short[] aArr)
  {
    // A null field set is sent as an empty Vector.
    if (aArr == null) return new Vector(1);
    Vector aV = new Vector(aArr.length + 1);
    for (int i=0; i<aArr.length; i++) aV.addElement(new Short(aArr[i]));
    return aV;
  }

}// OMAT_TProxy
