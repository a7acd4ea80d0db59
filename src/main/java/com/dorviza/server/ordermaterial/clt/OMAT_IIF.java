package com.dorviza.server.ordermaterial.clt;

/** Constant methods and tables
  */
public interface OMAT_IIF
{
  /** Field names used across all requests/responses
    */
  static final String sMeth = "M";  // Method
  static final String sP1 = "P1";   // Parameter 1

  /** Context data 
	  */
	static final String sP2 = "P2";
	static final String sP3 = "P3";
  /**
   * OMAT_TProxy puts this under the ElemType key of every request it builds.
   */
  public static final String sOrderMaterialElemType = "ordermaterial";

  /** Methods that Order Material server element methods will perform
    */
  static final String sDropOrderMaterialTables = "DropOrderMaterialTables";
  /**
   * OMAT_TProxy sends these strings as method names, so the receiving side must use the same
   * spelling.
   */
  static final String sAddOrderMaterial = "AddOrderMaterial";
  static final String sModifyOrderMaterial = "ModifyOrderMaterial";
  static final String sFindOrderMaterialByID = "FindOrderMaterialByID";
  static final String sFindOrderMaterialByName = "FindOrderMaterialByName";
  static final String sRemoveOrderMaterial = "RemoveOrderMaterial";
  static final String sStartOrderMaterialQuery = "StartOrderMaterialQuery";
  static final String sGetOrderMaterialQuery = "GetOrderMaterialQuery";
  static final String sStopOrderMaterialQuery = "StopOrderMaterialQuery";

  /** Events that Order Material server element will send
    */
  static final String sOrderMaterialCreated = "OrderMaterialCreated";
  static final String sOrderMaterialUpdated = "OrderMaterialUpdated";
  static final String sOrderMaterialRemoved = "OrderMaterialRemoved";

  /** Order material table names
    */
  public enum TableName {
    /**
     * toString returns the database table name, not the constant name.
     */
    OrderMaterialTableName("BSOrderMaterial");
   
    private final String iDBTableName;
    
    TableName(String aDBTableName) {
      iDBTableName = aDBTableName;
    }
    
    @Override
    public String toString() {
      return iDBTableName;
    }
  }
	  
  /** Order material database columns (names)
    */
  public enum OrderMaterialCol {
    /**
     * getDirtyValues uses these constant names, via toString, as map keys. Renaming a constant
     * changes the key that is sent.
     */
    ID,
  	Name,
  	Thickness,
  	Weight,
    Created,
  	Modified,
    Description
  }
}
