/*
 * Describes one JDBC data type together with the name, create parameters, precision and code the
 * connected DBMS uses for it. GetDataTypes builds a table keyed by JDBC type code from a fixed set
 * of SQL types. It then walks the driver's getTypeInfo rows and fills in each entry's local
 * details. The static sNeedsSetting flag is stored at the start of GetDataTypes and copied into
 * every instance created during that call.
 */
package com.ralletor.bg.core.server.gen.db;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

public class DB_TDataType {
  
  // Class Attributes
  private static boolean sNeedsSetting = true;
  
  // Instance Attributes
  private Integer	iCode;
  private String	iSQLType;
  private int iLocalCode;
  private String	iLocalType = null;
  private String iParams = null;
  /**
   * Once this is false, setLocalTypeAndParams ignores later rows, so the first matching type-info
   * row sets the local name.
   */
  private boolean	iNeedsSetting = DB_TDataType.sNeedsSetting;
  
  /**
   * Assigned for every matching type-info row, so it comes from the last matching row, while the
   * local name comes from the first.
   */
  private long iPrecision;
  
  

  // private constructor for creating one (well defined) datatype
  private DB_TDataType(Integer aCode, String aSQLType) {
    super();
    this.iCode = aCode;
    // The local code starts equal to the JDBC code; it changes only when a row is matched by name,
    // or through overruleLocalCode.
    this.iLocalCode = aCode.intValue();
    this.iSQLType = aSQLType;
  }
  
  // Package Methods
  boolean needsToBeSet() {
    return this.iNeedsSetting;
  }
  
  String getSQLType() {
    return this.iSQLType;
  }
  
  @Override
  public String toString() {
    return this.iSQLType + " JDBC:" + this.iCode.toString() + 
              " DBMS:" + this.iLocalType + " Params:" + this.iParams + 
              " Precision:" + this.iPrecision;
  }

  public int getCode() {
    return this.iCode;
  }

  public int getLocalCode() {
    return this.iLocalCode;
  }
  private void setLocalCode(final int aCode) {
	  this.iLocalCode = aCode;
  }
  void overruleLocalCode(final int aCode) {
	  this.iLocalCode = aCode;
  }



  public String getLocalType() {
    return this.iLocalType;
  }
  
  String getLocalTypeString(boolean aWithParams) {
    String str = this.iLocalType;
    // The parameters are appended with no separator.
    if ((aWithParams) && (this.iParams != null)) {
    	str = str + this.iParams;
    }

    return str;
  }
  
  String getParams() {
    return this.iParams;
  }

  public long getPrecision() {
    return this.iPrecision;
  }
  
  void overruleLocalType(String aType) {
  	this.iLocalType = aType;
  }
  
  // Private Methods
  private void setLocalTypeAndParams(String aType, String aParams) {
    if (this.iNeedsSetting) {
      this.iLocalType = aType;
      this.iParams = aParams;
      this.iNeedsSetting = false;
    }
  }
  
  private static void AddDataType(Hashtable aHash, int aJDBCType, String aSQLType) {
  	Integer intType = Integer.valueOf(aJDBCType);
    DB_TDataType legalType = new DB_TDataType(intType, aSQLType);
    aHash.put(intType, legalType);
    // When setting is switched off, the local type defaults to the SQL name and rows matched only
    // by code cannot rename it.
    if (legalType.iNeedsSetting == false) {
      legalType.iLocalType = legalType.iSQLType;
    }
  }
  
  static Hashtable GetDataTypes(DatabaseMetaData aMetaData, Hashtable aNameToCode, boolean aNeedsSething) throws SQLException {
    // The flag is read by every datatype created below.
    DB_TDataType.sNeedsSetting = aNeedsSething;
    
    Hashtable hash = new Hashtable(12);
    DB_TDataType.AddDataType(hash, -7, "BIT");
    DB_TDataType.AddDataType(hash, -6, "TINYINT");
    DB_TDataType.AddDataType(hash, 5, "SMALLINT");
    DB_TDataType.AddDataType(hash, 4, "INTEGER");
    DB_TDataType.AddDataType(hash, -5, "BIGINT");
    DB_TDataType.AddDataType(hash, 6, "FLOAT");
    DB_TDataType.AddDataType(hash, 7, "REAL");
    DB_TDataType.AddDataType(hash, 8, "DOUBLE");
    DB_TDataType.AddDataType(hash, 2, "NUMERIC");
    DB_TDataType.AddDataType(hash, 3, "DECIMAL");
    DB_TDataType.AddDataType(hash, 1, "CHAR");
    DB_TDataType.AddDataType(hash, 12, "VARCHAR");
    DB_TDataType.AddDataType(hash, -1, "LONGVARCHAR");
    DB_TDataType.AddDataType(hash, 91, "DATE");
    DB_TDataType.AddDataType(hash, 92, "TIME");
    DB_TDataType.AddDataType(hash, 93, "TIMESTAMP");
    DB_TDataType.AddDataType(hash, -2, "BINARY");
    DB_TDataType.AddDataType(hash, -3, "VARBINARY");
    DB_TDataType.AddDataType(hash, -4, "LONGVARBINARY");
    DB_TDataType.AddDataType(hash, 0, "NULL");
    DB_TDataType.AddDataType(hash, 1111, "OTHER");
    DB_TDataType.AddDataType(hash, 2004, "BLOB");
    DB_TDataType.AddDataType(hash, 2005, "CLOB");

    // For STRUCT, DISTINCT and JAVA_OBJECT only the first local type name is recorded.
    String struct = null;
    String distinct = null;
    String javaobject = null;

    ResultSet resSet = aMetaData.getTypeInfo();
    while ((resSet.next())) {
      try {
        String localTypeName = resSet.getString("TYPE_NAME");
        int localType = resSet.getInt("DATA_TYPE");
        String params = resSet.getString("CREATE_PARAMS");
        // Only the first row with each of these codes is kept in a local variable and never stored
        // in the table; later rows with the same code fall to the else branch.
        if ((localType == 2002) && (struct == null)) {
          struct = localTypeName;
        } else if ((localType == 2001) && (distinct == null)) {
          distinct = localTypeName;
        } else if ((localType == 2000) && (javaobject == null)) {
          javaobject = localTypeName;
        } else {
          // A row whose TYPE_NAME is in the name-to-code map updates the entry for the mapped code
          // instead of the row's DATA_TYPE. For example, if "TEXT" maps to -1, a TEXT row updates
          // LONGVARCHAR whatever code the driver reports.
          Integer jdbcType = (Integer)aNameToCode.get(localTypeName);
          DB_TDataType aType = null;
          if (jdbcType == null) {
            aType = (DB_TDataType)hash.get(localType);
          } else {
            aType = (DB_TDataType)hash.get(jdbcType);
          }
          
          if (aType != null) {
            // With setting off, a row matched by name re-enables setting so it can replace the
            // default SQL name.
            if ((aNeedsSething == false) && 
                (jdbcType != null)) {
              aType.iNeedsSetting = true;
            }
            
            aType.setLocalTypeAndParams(localTypeName, params);
            aType.iPrecision = resSet.getLong("PRECISION");
            if (jdbcType != null) {
              aType.setLocalCode(localType);
            }
          }
        }
      } catch (Throwable thrw) {
        // ignore types that cannot be read
      }
    }
    
    resSet.close();

    return hash;
  }
  
}
