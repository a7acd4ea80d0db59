/*
 * Declares what an order material manager offers: adding, modifying, removing, looking up by ID or
 * name, finding a row number, and a paged query. A query is started with a filter and column IDs,
 * read by ID, row index and row count, and then stopped with the same ID.
 */
package com.dorviza.server.ordermaterial.clt;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.List;
import java.util.Vector;

public interface OMAT_IManager 
{
  /**
   * Adding and modifying both declare OrderMaterialNameExists, so a name clash can be caught apart
   * from other failures.
   */
  public OMAT_TOrderMaterialWrapper addOrderMaterial(OMAT_TOrderMaterialWrapper aOrderMaterial)
    throws OMAT_EException.OrderMaterialNameExists, Exception;
  public OMAT_TOrderMaterialWrapper modifyOrderMaterial(OMAT_TOrderMaterialWrapper aOrderMaterial)
    throws OMAT_EException.OrderMaterialNameExists, Exception;
  public boolean removeOrderMaterial(String aOrderMaterialID) throws Exception;
  
  public OMAT_TOrderMaterialWrapper findOrderMaterialByID(String aOrderMaterialID) throws Exception;
  public OMAT_TOrderMaterialWrapper findOrderMaterialByName(String aOrderMaterialName) throws Exception;
  
  public int findOrderMaterialRowNumber(String aOrderMaterialID, DB_TFilterSet aFilter, Vector aColumns) throws Exception;
  
  /**
   * The Integer values returned here hold the query ID that queryOrderMaterials and
   * stopOrderMaterialQuery take later.
   */
  public Vector<Integer> startOrderMaterialQuery(DB_TFilterSet aFilter, Vector<Short> aColumns, String aSortType) throws Exception;
  public List<OMAT_TOrderMaterialWrapper> queryOrderMaterials(Integer aQueryId, Integer aRowIndex, Integer aRowCount) throws Exception;
  public Boolean stopOrderMaterialQuery(Integer aQueryId) throws Exception;
}
