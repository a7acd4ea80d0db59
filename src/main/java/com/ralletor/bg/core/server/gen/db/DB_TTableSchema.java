/*
 * Models one database table (its columns and indices) and turns that model into SQL text for a
 * dialect described by a shared property Hashtable. A schema is built either from database
 * metadata, through the package-private constructor followed by AddColumn, AddIndex and
 * SetAutoColumn, or from an XML element through the public constructor. CheckColumns and
 * CheckIndices compare an existing schema with a target schema and return the ALTER, DROP and
 * CREATE statements that move one toward the other. Other methods build CREATE/DROP TABLE and
 * index statements, plus INSERT, SELECT, UPDATE, DELETE and JOIN strings. The inner TTableColumn
 * and TTableIndex classes are non-static, so they read the owning schema's dialect properties,
 * data type table and table name.
 */
package com.ralletor.bg.core.server.gen.db;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

public class DB_TTableSchema
{

  /**
   * Join type codes accepted by MakeSQLJoin: sJoin gives INNER, sJoinLeft LEFT, sJoinRight RIGHT,
   * sJoinOuter OUTER, and any other value gives a plain JOIN.
   */
  public static final byte sJoin= 1;

  public static final byte sJoinLeft= 2;

  public static final byte sJoinRight= 3;

  public static final byte sJoinOuter= 4;

  /**
   * A hint name passed to the SELECT builders; AppendWhere looks it up in the LockHints table and
   * appends the SQL text it maps to.
   */
  public static final String sLockHintNoLock= "nolock";

  /**
   * Keys into the dialect properties. This key holds the text written in front of the type name of
   * a unicode column in AsColumnSpec.
   */
  static final String sUnicodePrefix= "uniprefix";

  /**
   * Create params are passed to getLocalTypeString only when this property equals the string "1".
   */
  static final String sUseCreateParams= "createparams";

  /**
   * Holds the word used in place of UNIQUE in CREATE INDEX. If it is empty, TTableIndex.Compare
   * stops comparing uniqueness.
   */
  static final String sUniqueIndexWord= "uniqueindex_word";

  /**
   * Holds a Hashtable that maps a hint name to the SQL fragment appended after the table name.
   */
  static final String sLockHints= "LockHints";

  /**
   * When this is missing, the identity column gets IDENTITY. The special value STANDARD becomes
   * GENERATED ALWAYS AS IDENTITY, and any other value is used as written.
   */
  static final String sIdentityWord= "identity_word";

  static final String sIdentitySupportCrea= "identity_crea";

  static final String sIdentitySupportDrop= "identity_drop";

  /**
   * Holds a Hashtable that maps an Integer JDBC type code to the DB_TDataType used for precision
   * and the local type name.
   */
  static final String sDataTypes= "datatypes";

  /**
   * This must be present as a Boolean, because IsUseTableNameForIndexPrefix unboxes it without a
   * null check; when true, DROP INDEX qualifies the index name as table.index.
   */
  static final String sIndexPrefixedTable= "table.index";

  /**
   * When set, DROP INDEX is followed by this word and then the table name.
   */
  static final String sDropIndexOnTable= "drop.index.postfix";

  /**
   * Only Boolean.TRUE lets ListCols write DESC for descending index columns.
   */
  static final String sIndexColDescSupported= "index.col.desc";

  /**
   * When set, this replaces the default "CREATE TABLE " prefix and is followed directly by the
   * table name.
   */
  static final String sCreateTableStm= "create.table";

  /**
   * Text written between the column name and the data type in the ALTER column spec.
   */
  static final String sAlterColType1= "alter.col.datatype1";

  /**
   * The operation words carry their surrounding spaces because they are appended as SQL text.
   * MakeAlterTable also picks its branch by comparing against these constants, and the key "ColOp"
   * plus the trimmed word can override the text.
   */
  private static final String sDropCol= " DROP ";

  private static final String sAddCol= " ADD ";

  private static final String sAlterCol= " ALTER ";

  /**
   * The dbtyp values the XML constructor recognises; the attribute is lower-cased before it is
   * compared with them.
   */
  private static final String sTypChar= "char";

  private static final String sTypnChar= "nchar";

  private static final String sTypVarChar= "varchar";

  private static final String sTypnVarChar= "nvarchar";

  private static final String sTypDate= "date";

  private static final String sTypInt= "int";

  private static final String sTypLong= "long";

  private static final String sTypShort= "short";

  private static final String sTypDouble= "double";

  private static final String sTypCLob= "clob";

  private static final String sTypBLob= "blob";

  /**
   * Flag values in the XML attributes: "1" turns identity, primary key, unique and descending on,
   * and a nulls value of "0" turns nulls off.
   */
  private static final String sIdentityOn= "1";

  private static final String sPrimaryKeyOn= "1";

  private static final String sNullsAllowedOff= "0";

  private static final String sUniqueOn= "1";

  private static final String sDescendingOn= "1";

  /**
   * A length of "max" becomes -1, which TTableColumn replaces with the data type's precision for
   * CHAR and VARCHAR.
   */
  private static final String sMaxLength= "max";

  private String iName;

  private Hashtable iDBMSProps;

  private Hashtable iDataTypes;

  /**
   * Number of filled slots in iColNames. Loops that use it see only real columns; loops over
   * iColNames.length must skip null slots.
   */
  private short iAnt= 0;

  /**
   * Column names in positional order, which drives CREATE TABLE, INSERT and the excluding SELECT.
   * The array grows in steps of 20, so slots beyond iAnt are null.
   */
  private String[] iColNames= new String[20];

  /**
   * Keyed by the upper-cased name so lookups ignore case. Adding the same name twice replaces the
   * map entry but leaves two entries in iColNames.
   */
  private Hashtable<String, TTableColumn> iColumns= new Hashtable<String, TTableColumn>(20);

  private ArrayList<TTableIndex> iIndices;

  /**
   * True for a schema read from metadata. MakeSQLCreateTable, MakeSQLCreateIndices and
   * MakeSQLDropIndices then return null instead of statements; the XML constructor sets it to
   * false.
   */
  private boolean iDBMetaData= true;

  /**
   * Metadata constructor: it starts with no columns or indices, and the caller fills them through
   * AddColumn, AddIndex and SetAutoColumn.
   */
  DB_TTableSchema(String name, Hashtable dbmsProps)
  {
    super();
    iIndices= new ArrayList<TTableIndex>(10);
    iName= name;
    iDBMSProps= dbmsProps;
    iDataTypes= (Hashtable) dbmsProps.get(sDataTypes);
  }

  /**
   * Parses COLUMN children (name, dbtyp, length, identity, primary_key, nulls) and INDEX children
   * (name, unique, and nested COLUMN name/desc). A missing dbtyp throws when it is lower-cased,
   * and a non-numeric length other than "max" throws NumberFormatException.
   */
  public DB_TTableSchema(Element rootEl, Hashtable dbmsProps)
  {
    super();
    iIndices= new ArrayList<TTableIndex>(10);
    iDBMetaData= false;
    iDBMSProps= dbmsProps;
    iDataTypes= (Hashtable) dbmsProps.get(sDataTypes);
    iName= rootEl.getAttributeValue("name");
    List cols= rootEl.getChildren("COLUMN");
    List indices= rootEl.getChildren("INDEX");
    Iterator iter= cols.iterator();
    Element actEl;
    String sys;
    int charLen;
    int typ;
    int charLenFlag;
    String strLen, dbtyp;
    TTableColumn newCol;
    while (iter.hasNext()) {
      actEl= (Element) iter.next();
      strLen= actEl.getAttributeValue("length");
      // A missing or empty length is stored as 0. For example, length="40" gives 40, and
      // length="max" gives -1, which is later resolved to the type's precision.
      if (strLen != null && strLen.length() > 0) {
        if (sMaxLength.equals(strLen)) {
          charLen= -1;
        } else {
          charLen= Integer.parseInt(strLen);
        }
      } else
        charLen= 0;
      charLenFlag= 0;
      dbtyp= actEl.getAttributeValue("dbtyp").toLowerCase();
      // An unrecognised dbtyp falls through to BLOB. The unicode variants map to CHAR or VARCHAR
      // and set charLenFlag so the column is later marked unicode; for example, nvarchar with
      // length 40 becomes VARCHAR(40) with the unicode flag.
      typ= Types.BLOB;
      if (sTypnChar.equals(dbtyp)) {
        typ= Types.CHAR;
        charLenFlag= 1;
      } else if (sTypnVarChar.equals(dbtyp)) {
        typ= Types.VARCHAR;
        charLenFlag= 1;
      } else if (sTypChar.equals(dbtyp)) {
        typ= Types.CHAR;
      } else if (sTypVarChar.equals(dbtyp)) {
        typ= Types.VARCHAR;
      } else if (sTypDate.equals(dbtyp)) {
        typ= Types.TIMESTAMP;
      } else if (sTypInt.equals(dbtyp)) {
        typ= Types.INTEGER;
      } else if (sTypShort.equals(dbtyp)) {
        typ= Types.SMALLINT;
      } else if (sTypLong.equals(dbtyp)) {
        typ= Types.BIGINT;
      } else if (sTypDouble.equals(dbtyp)) {
        typ= Types.DOUBLE;
      } else if (sTypCLob.equals(dbtyp)) {
        typ= Types.CLOB;
      }else if (sTypBLob.equals(dbtyp)) {
        typ= Types.BLOB;
      }
      // An empty type string is passed, so TTableColumn never sets identity or converts to CLOB
      // from it here; identity comes only from the attribute.
      newCol= AddColumn(actEl.getAttributeValue("name"), typ, "", charLen);
      sys= actEl.getAttributeValue("identity");
      if (sIdentityOn.equals(sys)) {
        newCol.setIdentity();
      }
      sys= actEl.getAttributeValue("primary_key");
      if (sPrimaryKeyOn.equals(sys)) {
        newCol.setPrimaryKey();
      }
      sys= actEl.getAttributeValue("nulls");
      if (sNullsAllowedOff.equals(sys)) {
        newCol.setNullsAllowed(false);
      }
      if (charLenFlag == 1) {
        newCol.setUnicode();
      }
    }
    iter= indices.iterator();
    Iterator iter2;
    String actDirection= "A";
    while (iter.hasNext()) {
      actEl= (Element) iter.next();
      boolean isUniqueIndex= false;
      sys= actEl.getAttributeValue("unique");
      if (sUniqueOn.equals(sys)) {
        isUniqueIndex= true;
      }
      // Index names are prefixed with the table name: table ORDERS with index _IX1 gives
      // ORDERS_IX1. IsSystemDefinedIndex relies on this prefix to tell these indices from
      // system-defined ones.
      TTableIndex newInd= AddIndex(iName + actEl.getAttributeValue("name"), isUniqueIndex);
      List indColEls= actEl.getChildren("COLUMN");
      Element ae;
      iter2= indColEls.iterator();
      while (iter2.hasNext()) {
        ae= (Element) iter2.next();
        // The direction is reset for each column, so only a column with desc="1" is descending.
        actDirection= "A";
        sys= ae.getAttributeValue("desc");
        if (sDescendingOn.equals(sys)) {
          actDirection= "D";
        }
        newInd.AddColumn(ae.getAttributeValue("name"), actDirection);
      }
    }
  }

  public String GetTableName()
  {
    return iName;
  }

  void SetTableName(String name)
  {
    iName= name;
  }

  public String[] GetColumnNames()
  {
    return iColNames;
  }

  /**
   * Returns null instead of an empty list when there is no primary key column. The order follows
   * Hashtable enumeration, not column position.
   */
  ArrayList<String> getPrimaryKeys()
  {
    ArrayList<String> rv= null;
    Enumeration<TTableColumn> en= iColumns.elements();
    TTableColumn cc;
    while (en.hasMoreElements())
    {
      cc= en.nextElement();
      if (cc.isPrimaryKey())
      {
        if (rv == null)
        {
          rv= new ArrayList<String>(5);
        }
        rv.add(cc.iName);
      }
    }
    return rv;
  }

  /**
   * Registers the column both in the case-insensitive map and at the next position. When the array
   * is full it grows by 20, so the 21st column turns a 20-slot array into a 40-slot array before
   * it is stored.
   */
  TTableColumn AddColumn(String name, int typ, String tim, int charLen)
  {
    TTableColumn newCol= new TTableColumn(name, typ, tim, charLen);
    iColumns.put(name.toUpperCase(), newCol);
    if (iAnt >= iColNames.length) {
      String[] temp= iColNames;
      iColNames= new String[temp.length + 20];
      for (int i= 0; i < temp.length; i++) {
        iColNames[i]= temp[i];
      }
    }
    iColNames[iAnt++]= name;
    return newCol;
  }

  TTableIndex AddIndex(String name, boolean isUnique)
  {
    TTableIndex newInd= new TTableIndex(name, isUnique);
    iIndices.add(newInd);
    return newInd;
  }

  /**
   * Removal uses object equality, so only the same TTableIndex instance taken from iIndices is
   * removed.
   */
  private boolean DelIndex(TTableIndex index)
  {
    return iIndices.remove(index);
  }

  /**
   * A name that matches no column is ignored.
   */
  void SetAutoColumn(String name)
  {
    TTableColumn cc= iColumns.get(name.toUpperCase());
    if (cc != null) {
      cc.setIdentity();
    }
  }

  /**
   * result must be at least as long as lengthFor. Each entry is the stored length for a character
   * column and -1 for an unknown or non-character column.
   */
  public void FillColumnLengths(int[] result, String[] lengthFor)
  {
    for (int j= 0; j < lengthFor.length; j++) {
      result[j]= -1;
      TTableColumn cc= iColumns.get(lengthFor[j].toUpperCase());
      if (cc != null) {
        switch (cc.iTyp.intValue()) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
          result[j]= (int) cc.iCharLen;
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Called on the existing schema with the target schema as the argument. Columns missing from the
   * target produce DROP statements, and columns missing here produce ADD statements. Character
   * columns whose length or unicode spec changed produce ALTER statements. Indices that contain a
   * dropped or altered column are dropped and removed from this schema, so a later CheckIndices
   * call on this schema sees them as missing and recreates them.
   */
  String[] CheckColumns(DB_TTableSchema compareTable) throws Exception
  {
    ArrayList<String> changedCols;
    ArrayList<String> alterStms= new ArrayList<String>(10);
    List<String> myStm;
    changedCols= new ArrayList<String>(10);
    for (int i= 0; i < iColNames.length; i++) {
      if (iColNames[i] != null) {
        // The drop check runs on the target, so a DROP is produced when the target lacks this
        // column.
        myStm= compareTable.VerifyColumn(iColumns.get(iColNames[i].toUpperCase()), false, changedCols);
        if (myStm != null) {
          alterStms.addAll(myStm);
        }
      }
    }
    for (int i= 0; i < compareTable.iColNames.length; i++) {
      if (compareTable.iColNames[i] != null) {
        myStm= VerifyColumn(compareTable.iColumns.get(compareTable.iColNames[i].toUpperCase()), true, changedCols);
        if (myStm != null) {
          alterStms.addAll(myStm);
        }
      }
    }
    // Index drops are placed before the column statements, because a column cannot be altered or
    // dropped while an index still covers it on most databases.
    List<String> delIndexStms= MakeDropIndexStatementsForChangedColumns(changedCols);
    String[] rv= new String[alterStms.size() + delIndexStms.size()];
    int j= 0;
    for (int i= 0; i < delIndexStms.size(); i++) {
      rv[j++]= delIndexStms.get(i);
    }
    for (int i= 0; i < alterStms.size(); i++) {
      rv[j++]= alterStms.get(i);
    }
    return rv;
  }

  /**
   * Builds DROP INDEX statements for every index that contains any changed column, then removes
   * those indices from iIndices. The removal is done after the scan so the loop over the list is
   * not disturbed.
   */
  private List<String> MakeDropIndexStatementsForChangedColumns(List<String> changedCols)
  {
    ArrayList<String> delIndexStms= new ArrayList<String>(5);
    ArrayList<TTableIndex> myIndices= new ArrayList<TTableIndex>(iIndices.size() + 1);
    TTableIndex ti;
    for (int i= 0; i < iIndices.size(); i++) {
      ti= iIndices.get(i);
      if (ti.ContainsColumns(changedCols)) {
        delIndexStms.add(ti.MakeSQLDropIndex());
        myIndices.add(ti);
      }
    }
    for (int i= 0; i < myIndices.size(); i++) {
      DelIndex(myIndices.get(i));
    }
    return delIndexStms;
  }

  /**
   * Indices here that have no equal in newCreation are dropped, and indices in newCreation that
   * have no equal here are created. Drops come first in the result, so an index that changed under
   * the same name is dropped before it is recreated.
   */
  String[] CheckIndices(DB_TTableSchema newCreation)
  {
    ArrayList<String> alterStms= new ArrayList<String>(10);
    TTableIndex ti;
    for (int i= 0; i < iIndices.size(); i++) {
      ti= iIndices.get(i);
      if (!newCreation.VerifyIndex(ti)) {
        alterStms.add(ti.MakeSQLDropIndex());
      }
    }
    for (int i= 0; i < newCreation.iIndices.size(); i++) {
      ti= newCreation.iIndices.get(i);
      if (!VerifyIndex(ti)) {
        alterStms.add(ti.MakeSQLCreateIndex());
      }
    }
    String[] rv= new String[alterStms.size()];
    alterStms.toArray(rv);
    return rv;
  }

  /**
   * With forCreate, col comes from the target and the local column from the existing schema. Only
   * CHAR and VARCHAR columns are compared, so other type changes, for example INT to BIGINT,
   * produce nothing. Without forCreate, the only check is for a missing local column, which yields
   * a DROP.
   */
  private List<String> VerifyColumn(TTableColumn col, boolean forCreate, ArrayList<String> changedCols)
  {
    TTableColumn localCol;
    List<String> myStm= null;
    localCol= iColumns.get(col.iName.toUpperCase());
    if (forCreate) {
      if (localCol == null) {
        myStm= MakeAlterTable(sAddCol, col);
      } else
        switch (col.iTyp.intValue()) {
        case Types.CHAR:
        case Types.VARCHAR:
          // For example, an existing VARCHAR(40) with a target VARCHAR(60) gives one ALTER, and
          // the column is recorded as changed so its indices get dropped.
          if (localCol.iCharLen != col.iCharLen) {
            myStm= MakeAlterTable(sAlterCol, col);
            changedCols.add(col.iName);
          } else if (!localCol.iUnicode) {
            if (col.iUnicode) {
              if (col.iTyp.intValue() == localCol.iTyp.intValue()) {
                List<String> compTbl, compTbl2;
                String m1, m2;
                compTbl= MakeAlterTable(sAlterCol, col);
                m1= (compTbl != null && compTbl.size() > 0 ? compTbl.get(0) : null);
                compTbl2= MakeAlterTable(sAlterCol, localCol);
                m2= (compTbl2 != null && compTbl2.size() > 0 ? compTbl2.get(0) : null);
                if (!m1.equalsIgnoreCase(m2)) {
                  myStm= new ArrayList<String>(2);
                  myStm.add(m1);
                  changedCols.add(col.iName);
                }
              }
            }
          }
          break;
        default:
          break;
        }
    } else {
      if (localCol == null) {
        myStm= MakeAlterTable(sDropCol, col);
        changedCols.add(col.iName);
      }
    }
    return myStm;
  }

  /**
   * Returns the statements for one column operation. For table ORDERS with no ColOp override, this
   * gives "ALTER TABLE ORDERS ADD <spec>", "ALTER TABLE ORDERS DROP COLUMN Note" or "ALTER TABLE
   * ORDERS ALTER COLUMN <spec>". operStr must be one of the sAddCol, sDropCol or sAlterCol
   * constants.
   */
  private List<String> MakeAlterTable(String operStr, TTableColumn col)
  {
    List<String> rv= new ArrayList<String>(3);
    StringBuilder sb= new StringBuilder(100);
    boolean dropPrimaryKey= false;
    boolean isMS= "MSSQLServer".equals(iDBMSProps.get("DBMS"));
    // on MS SQL Server the primary key constraint is dropped before and re-added after the column change
    if (col.isPrimaryKey() && isMS)
    {
      dropPrimaryKey= true;
    }
    if (dropPrimaryKey)
    {
      // The constraint query and the two constraint statements leave @CONSTRAINT_NAME@ in place;
      // the caller must run the SELECT and substitute the name.
      rv.add("SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_NAME = '@table@'".replace(
          "@table@", iName));
      rv.add(("ALTER TABLE @table@ DROP CONSTRAINT @CONSTRAINT_NAME@").replace("@table@", iName));
    }
    sb.append("ALTER TABLE ");
    sb.append(iName);
    String mk= (String) iDBMSProps.get("ColOp" + operStr.trim());
    if (mk == null) {
      mk= operStr;
    }
    sb.append(mk);
    if (sAddCol.equals(operStr)) {
      // ADD writes the full spec with PRIMARY KEY. ALTER passes isConstraints false, so a primary
      // key column gets NOT NULL instead of a second PRIMARY KEY clause.
      col.AsColumnSpec(sb, IsUseCreateParams(), true, null, true);
    } else {
      sb.append(" COLUMN ");
      if (sDropCol.equals(operStr)) {
        sb.append(col.iName);
      } else {
        col.AsColumnSpec(sb, IsUseCreateParams(), true, (String) iDBMSProps.get(sAlterColType1), false);
      }
    }
    rv.add(sb.toString());
    if (dropPrimaryKey)
    {
      rv.add(("ALTER TABLE @table@ ADD CONSTRAINT @CONSTRAINT_NAME@ PRIMARY KEY (@col@)").replace("@table@", iName)
          .replace("@col@", col.iName));
    }
    return rv;
  }

  /**
   * An index counts as system-defined when its name does not start with the table name, ignoring
   * case. Indices read from XML always carry that prefix.
   */
  boolean IsSystemDefinedIndex(String name)
  {
    return !(name.toUpperCase().startsWith(iName.toUpperCase()));
  }

  /**
   * Linear search that stops at the first index for which ti.Compare reports a match.
   */
  private boolean VerifyIndex(TTableIndex ti)
  {
    boolean found= false;
    int n= 0;
    while (!found && n < iIndices.size()) {
      found= ti.Compare(iIndices.get(n));
      n++;
    }
    return found;
  }

  /**
   * Replaces the positional order without touching iAnt or the column map. The array is replaced
   * only when it is too short, so entries beyond Columns.length stay. The names must match map
   * keys, ignoring case, for later lookups to work.
   */
  public void ImposeOrder(String[] Columns)
  {
    if (iColNames == null || iColNames.length < Columns.length) {
      iColNames= new String[Columns.length];
    }
    for (int t= 0; t < Columns.length; t++) {
      iColNames[t]= Columns[t];
    }
  }

  /**
   * Returns a 1-based position. For example, the third column (internal index 2) gives 3, and an
   * unknown name gives -2 + 1 = -1.
   */
  public short GetColumnIndex(String colname)
  {
    return (short) (1 + GetInternalColumnIndex(colname));
  }

  /**
   * Integer.MIN_VALUE marks an unknown column name.
   */
  public int GetColumnType(String colname)
  {
    int rv= Integer.MIN_VALUE;
    TTableColumn cc= iColumns.get(colname.toUpperCase());
    if (cc != null) {
      rv= cc.iTyp;
    }
    return rv;
  }

  /**
   * colidx is 1-based, matching GetColumnIndex.
   */
  public int GetColumnType(short colidx)
  {
    return GetColumnType(iColNames[colidx - 1]);
  }

  /**
   * Returns -1 for an unknown column. For other columns it returns the stored length whatever the
   * type, which is 0 for an XML column without a length.
   */
  int GetColumnWidth(String colname)
  {
    int rv= -1;
    TTableColumn cc= iColumns.get(colname.toUpperCase());
    if (cc != null) {
      rv= (int) cc.iCharLen;
    }
    return rv;
  }

  public short GetAntColumns()
  {
    return iAnt;
  }

  /**
   * Returns the first case-insensitive match among the iAnt filled slots; -2 is the not-found
   * value, which GetColumnIndex shifts to -1.
   */
  private short GetInternalColumnIndex(String colname)
  {
    short rv= -2;
    int i= 0;
    while (i < iAnt && rv < 0) {
      if (iColNames[i].equalsIgnoreCase(colname)) {
        rv= (short) i;
      }
      i++;
    }
    return rv;
  }

  private boolean IsUseCreateParams()
  {
    return ("1".equals(iDBMSProps.get(sUseCreateParams)));
  }

  private boolean IsUseTableNameForIndexPrefix()
  {
    return ((Boolean) iDBMSProps.get(sIndexPrefixedTable)).booleanValue();
  }

  /**
   * Copies the Vector into a new array, so callers can fill in placeholders in the array without
   * changing the shared property value.
   */
  private String[] GetIdentitySupport(boolean asCreate)
  {
    String[] rv= null;
    String proprop= asCreate ? sIdentitySupportCrea : sIdentitySupportDrop;
    Vector vv= (Vector) iDBMSProps.get(proprop);
    if (vv != null) {
      rv= new String[vv.size()];
      vv.copyInto(rv);
    }
    return rv;
  }

  /**
   * Marks the column here with the same name as schema's identity column as auto. This schema must
   * contain that column, or the lookup yields null.
   */
  void EnsureIdentityColumn(DB_TTableSchema schema)
  {
    TTableColumn identC= schema.FindIdentityColumn();
    if (identC != null) {
      iColumns.get(identC.iName.toUpperCase()).iAuto= true;
    }
  }

  /**
   * Returns the first auto column in positional order, or null.
   */
  private TTableColumn FindIdentityColumn()
  {
    TTableColumn rv= null;
    TTableColumn cc;
    int i= 0;
    while (i < iAnt && rv == null) {
      cc= iColumns.get(iColNames[i].toUpperCase());
      if (cc.iAuto) {
        rv= cc;
      }
      i++;
    }
    return rv;
  }

  /**
   * Builds one CREATE TABLE statement from the columns in positional order, followed by the
   * dialect's identity statements when some column is auto. For example: CREATE TABLE ORDERS(Id
   * <type> PRIMARY KEY ,Name <type>(40)).
   */
  String[] MakeSQLCreateTable()
  {
    if (iDBMetaData) {
      return null;
    }
    boolean useCreateParams= IsUseCreateParams();
    TTableColumn identCol= null;
    StringBuilder sb= new StringBuilder(300);
    String ss= (String) iDBMSProps.get(sCreateTableStm);
    if (ss != null) {
      sb.append(ss);
    } else {
      sb.append("CREATE TABLE ");
    }
    sb.append(iName);
    sb.append("(");
    TTableColumn cc;
    for (int i= 0; i < iAnt; i++) {
      cc= iColumns.get(iColNames[i].toUpperCase());
      if (i > 0) {
        sb.append(",");
      }
      cc.AsColumnSpec(sb, useCreateParams, true, null, true);
      if (cc.iAuto) {
        identCol= cc;
      }
    }
    sb.append(")");
    ArrayList<String> rv= new ArrayList<String>(4);
    rv.add(sb.toString());
    // The identity statements are added only when the dialect defines them; AsColumnSpec then
    // leaves out the inline identity word, so the two ways of declaring identity are never
    // combined.
    if (identCol != null) {
      String[] identProvide= GetIdentitySupport(true);
      if (identProvide != null) {
        for (int i= 0; i < identProvide.length; i++) {
          identProvide[i]= ReplAll(identProvide[i], "@table@", GetTableName());
          identProvide[i]= ReplAll(identProvide[i], "@col@", identCol.iName);
          rv.add(identProvide[i]);
        }
      }
    }
    String[] xrv= new String[rv.size()];
    rv.toArray(xrv);
    return xrv;
  }

  /**
   * Unlike the create methods, this builds statements even for a metadata schema. Identity drop
   * statements are added only when the dialect defines them and the table has an auto column.
   */
  String[] MakeSQLDropTable()
  {
    StringBuilder sb= new StringBuilder(80);
    sb.append("DROP TABLE ");
    sb.append(iName);
    ArrayList<String> rv= new ArrayList<String>(4);
    rv.add(sb.toString());
    String[] identProvide= GetIdentitySupport(false);
    if (identProvide != null) {
      TTableColumn identCol= FindIdentityColumn();
      if (identCol != null) {
        for (int i= 0; i < identProvide.length; i++) {
          identProvide[i]= ReplAll(identProvide[i], "@table@", GetTableName());
          if (identCol != null) {
            identProvide[i]= ReplAll(identProvide[i], "@col@", identCol.iName);
          }
          rv.add(identProvide[i]);
        }
      }
    }
    String[] xrv= new String[rv.size()];
    rv.toArray(xrv);
    return xrv;
  }

  /**
   * Replaces every literal occurrence by searching again from the start of the string after each
   * replacement.
   */
  private static String ReplAll(String sou, String mask, String repl)
  {
    String r= sou;
    int i;
    while (true) {
      i= r.indexOf(mask);
      if (i < 0) {
        break;
      }
      r= r.substring(0, i) + repl + r.substring(i + mask.length());
    }
    return r;
  }

  /**
   * Returns one CREATE INDEX statement per index in list order, or null for a metadata schema.
   */
  String[] MakeSQLCreateIndices()
  {
    if (iDBMetaData) {
      return null;
    }
    String[] rv= new String[iIndices.size()];
    int i= 0;
    for (TTableIndex ti : iIndices) {
      rv[i++]= ti.MakeSQLCreateIndex();
    }
    return rv;
  }

  String[] MakeSQLDropIndices()
  {
    if (iDBMetaData) {
      return null;
    }
    String[] rv= new String[iIndices.size()];
    int i= 0;
    for (TTableIndex ti : iIndices) {
      rv[i++]= ti.MakeSQLDropIndex();
    }
    return rv;
  }

  /**
   * Finds the first index with as many columns as colNames that contains at least one of them. It
   * returns a DROP CONSTRAINT for that index name and an ADD PRIMARY KEY over its columns, or null
   * if no index matches. For example, ORDERS_PK on (ID) gives ALTER TABLE ORDERS DROP CONSTRAINT
   * ORDERS_PK and ALTER TABLE ORDERS ADD PRIMARY KEY  (ID).
   */
  String[] MakeSQLRecreateIndexPK(ArrayList<String> colNames)
  {
    String[] rv= null;
    TTableIndex found= null;
    for (TTableIndex ti : iIndices) {
      if (ti.NrOfColumns() == colNames.size()) {
        if (ti.ContainsColumns(colNames)) {
          found= ti;
          break;
        }
      }
    }
    if (found != null) {
      rv= new String[2];
      String mm;
      mm= "ALTER TABLE " + GetTableName();
      rv[0]= mm + " DROP CONSTRAINT " + found.iName;
      rv[1]= mm + " ADD PRIMARY KEY " + found.ListCols();
    }
    return rv;
  }

  /**
   * Auto columns are left out, because the database fills them. For columns Id (auto), Name and
   * Qty with params ["qty","name"], the result is INSERT INTO T(Name,Qty) VALUES (?,?) and
   * paramMap becomes [2,1]. Unlike the SELECT builders, this does not reset paramMap entries for
   * unmatched params.
   */
  public final String MakeSQLInsert(String[] params, short[] paramMap)
  {
    StringBuilder sb= new StringBuilder(200);
    TTableColumn cl;
    sb.append("INSERT INTO ");
    sb.append(iName);
    sb.append("(");
    short colPos= 0;
    for (int i= 0; i < iAnt; i++) {
      cl= iColumns.get(iColNames[i].toUpperCase());
      if (!cl.iAuto) {
        if (colPos > 0) {
          sb.append(",");
        }
        sb.append(iColNames[i]);
        colPos++;
        if (params != null && paramMap != null) {
          short ppos= FindStr(iColNames[i], params);
          if (ppos >= 0) {
            paramMap[ppos]= colPos;
          }
        }
      }
    }
    sb.append(") VALUES (?");
    for (int j= 1; j < colPos; j++) {
      sb.append(",?");
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * The where text is appended as given, so it must contain its own WHERE keyword; AppendWhere, by
   * contrast, adds the keyword.
   */
  public final String MakeSQLDelete(String where)
  {
    StringBuilder sb= new StringBuilder(100);
    sb.append("DELETE FROM ");
    sb.append(iName);
    sb.append(" ");
    if (where != null) {
      sb.append(where);
    }
    return sb.toString();
  }

  /**
   * Selects the given column expressions exactly as written, in the given order.
   */
  public final String MakeSQLSelect(String[] selCol, String where, String sort)
  {
    return MakeSQLSelect(selCol, where, sort, null);
  }

  public final String MakeSQLSelect(String[] selCol, String where, String sort, String lockhint)
  {
    StringBuilder sb= new StringBuilder(200);
    sb.append("SELECT ");
    for (int i= 0; i < selCol.length; i++) {
      if (i > 0) {
        sb.append(",");
      }
      sb.append(selCol[i]);
    }
    AppendWhere(sb, where, sort, lockhint);
    return sb.toString();
  }

  /**
   * paramMap is first set to -1. Each param that names a selected column then gets that column's
   * 1-based position in the result, so params may be null and leave every entry at -1.
   */
  public final String MakeSQLSelect2(String[] selOrder, String where, String sort, String[] params, short[] paramMap)
  {
    short colPos;
    short ppos;
    for (short i= 0; i < paramMap.length; i++) {
      paramMap[i]= -1;
    }
    StringBuilder sb= new StringBuilder(200);
    sb.append("SELECT ");
    colPos= 0;
    for (int i= 0; i < selOrder.length; i++) {
      if (i > 0) {
        sb.append(",");
      }
      sb.append(selOrder[i]);
      colPos++;
      ppos= FindStr(selOrder[i], params);
      if (ppos >= 0) {
        paramMap[ppos]= colPos;
      }
    }
    AppendWhere(sb, where, sort, null);
    return sb.toString();
  }

  public final String MakeSQLSelect(String[] selCol, String where, String sort, String[] params, short[] paramMap)
  {
    return MakeSQLSelect(selCol, where, sort, params, paramMap, null);
  }

  /**
   * Selects every schema column in positional order except those named in selCol. For columns A, B
   * and C with selCol ["b"] and params ["c","a"], this gives SELECT A,C FROM T and paramMap [2,1].
   */
  public final String MakeSQLSelect(String[] selCol, String where, String sort, String[] params, short[] paramMap, String lockhint)
  {
    short colPos;
    short ppos;
    short fpos;
    for (short i= 0; i < paramMap.length; i++) {
      paramMap[i]= -1;
    }
    StringBuilder sb= new StringBuilder(200);
    sb.append("SELECT ");
    colPos= 0;
    // selCol lists the columns to leave out
    for (short i= 0; i < iAnt; i++) {
      if (selCol != null) {
        fpos= FindStr(iColNames[i], selCol);
      } else {
        fpos= -1;
      }
      if (fpos < 0) {
        if (colPos > 0) {
          sb.append(",");
        }
        sb.append(iColNames[i]);
        colPos++;
        ppos= FindStr(iColNames[i], params);
        if (ppos >= 0) {
          paramMap[ppos]= colPos;
        }
      }
    }
    AppendWhere(sb, where, sort, lockhint);
    return sb.toString();
  }

  /**
   * Produces UPDATE T SET a = ? ,b = ? followed by the where text as given, which must contain its
   * own WHERE keyword.
   */
  public final String MakeSQLUpdate(String[] updt, String where)
  {
    StringBuilder sb= new StringBuilder(200);
    sb.append("UPDATE ");
    sb.append(iName);
    sb.append(" SET ");
    for (int i= 0; i < updt.length; i++) {
      if (i > 0) {
        sb.append(",");
      }
      sb.append(updt[i]);
      sb.append(" = ? ");
    }
    if (where != null) {
      sb.append(where);
    }
    return sb.toString();
  }

  /**
   * The lock hint is a name, not SQL. The mapped text is appended directly after the table name
   * with no separator, so it must carry its own leading space. A name missing from the table, or a
   * missing table, adds nothing.
   */
  private final void AppendWhere(StringBuilder sb, String where, String sort, String lockhint)
  {
    sb.append(" FROM ");
    sb.append(iName);
    if (lockhint != null) {
      Hashtable lh= (Hashtable) iDBMSProps.get(sLockHints);
      if (lh != null) {
        lockhint= (String) lh.get(lockhint);
        if (lockhint != null) {
          sb.append(lockhint);
        }
      }
    }
    if (where != null) {
      sb.append(" WHERE ");
      sb.append(where);
    }
    if (sort != null) {
      sb.append(" ORDER BY ");
      sb.append(sort);
    }
  }

  /**
   * Case-insensitive search that returns the first matching position, or -1 for no match or a null
   * array.
   */
  private static final short FindStr(String tt, String[] where)
  {
    short rv= -1;
    if (where != null) {
      int i= 0;
      while (i < where.length && rv < 0) {
        if (tt.equalsIgnoreCase(where[i])) {
          rv= (short) i;
        }
        i++;
      }
    }
    return rv;
  }

  /**
   * One column; its type is a JDBC Types code. As an inner class, it reads the owning schema's
   * data type table and dialect properties when it is built and when it is rendered.
   */
  class TTableColumn
  {

    String iName;

    Integer iTyp;

    long iCharLen;

    boolean iPK;

    boolean iAuto;

    boolean iUnicode;

    boolean iNullsAllowed;

    /**
     * timStr is the database's type name and must not be null. A name ending in identity marks the
     * column auto, and a CLOB name on a Types.OTHER column turns it into a CLOB column.
     */
    TTableColumn(String name, int typ, String timStr, int charLen)
    {
      super();
      iName= name;
      iTyp= new Integer(typ);
      iCharLen= charLen;
      iPK= false;
      iAuto= false;
      iUnicode= false;
      iNullsAllowed= true;
      switch (iTyp.intValue()) {
      case Types.CHAR:
      case Types.VARCHAR:
        // A length of -1, from XML "max", is replaced by the precision of the dialect's CHAR or
        // VARCHAR type, so the data type table must contain that type.
        if (iCharLen == -1) {
          iCharLen= ((DB_TDataType) iDataTypes.get(iTyp)).getPrecision();
        }
        break;
      default:
        break;
      }
      if (timStr.endsWith("identity")) {
        iAuto= true;
        System.out.println("TTableColumn:Found an IDENTITY column:auto is true for " + iName);
      }
      if (iTyp.intValue() == Types.OTHER && timStr.toUpperCase().indexOf("CLOB") >= 0) {
        iTyp= new Integer(Types.CLOB);
      }
    }

    void setPrimaryKey()
    {
      iPK= true;
    }

    void setIdentity()
    {
      iAuto= true;
    }

    void setUnicode()
    {
      iUnicode= true;
    }

    void setNullsAllowed(boolean allowed)
    {
      iNullsAllowed= allowed;
    }

    boolean isPrimaryKey()
    {
      return iPK;
    }

    /**
     * Writes name, optional remark, optional unicode prefix, local type name, (length) for CHAR
     * and VARCHAR, optional identity word, then PRIMARY KEY or NOT NULL. With isConstraints false,
     * a primary key becomes only NOT NULL, as an ALTER statement needs. The data type table must
     * contain iTyp.
     */
    private void AsColumnSpec(StringBuilder sb, boolean useCreateParams, boolean appendConstraints, String colDataTypeRemark, boolean isConstraints)
    {
      sb.append(iName);
      sb.append(" ");
      if (colDataTypeRemark != null) {
        sb.append(colDataTypeRemark);
      }
      DB_TDataType dt= (DB_TDataType) iDataTypes.get(iTyp);
      if (iUnicode) {
        sb.append(iDBMSProps.get(sUnicodePrefix));
      }
      sb.append(dt.getLocalTypeString(useCreateParams));
      switch (iTyp.intValue()) {
      case Types.CHAR:
      case Types.VARCHAR:
        sb.append("(");
        sb.append(iCharLen);
        sb.append(")");
        break;
      default:
        break;
      }
      if (iAuto && appendConstraints) {
        String[] s= GetIdentitySupport(true);
        if (s == null) {
          String a= (String) iDBMSProps.get(sIdentityWord);
          if (a == null) {
            a= "IDENTITY";
          } else {
            if (a.equals("STANDARD")) {
              a= "GENERATED ALWAYS AS IDENTITY";
            }
          }
          sb.append(" ");
          sb.append(a);
          sb.append(" ");
        }
      }
      if (iPK && appendConstraints) {
        if (isConstraints) {
          sb.append(" PRIMARY KEY ");
        } else {
          sb.append(" NOT NULL ");
        }
      } else {
        if ((!iNullsAllowed) && appendConstraints) {
          sb.append(" NOT NULL ");
        }
      }
    }
  }

  /**
   * One index. The column names and their directions sit in parallel arrays that start at 8 slots
   * and grow together by 20; a direction of 1 means descending.
   */
  class TTableIndex
  {

    private String iName;

    private boolean iUnique;

    private int iAnt= 0;

    private String[] iColNames= new String[8];

    private short[] iColOrder= new short[8];

    TTableIndex(String name, boolean isUnique)
    {
      super();
      iName= name;
      iUnique= isUnique;
    }

    String getName()
    {
      return iName;
    }

    boolean isUnique()
    {
      return iUnique;
    }

    /**
     * Counts the leading non-null names. Because AddColumn fills the slots in order, this equals
     * iAnt.
     */
    int NrOfColumns()
    {
      int i;
      for (i= 0; i < iColNames.length && iColNames[i] != null; i++) {
      }
      return i;
    }

    void AddColumn(String cn, String direction)
    {
      if (iAnt >= iColNames.length) {
        String[] temp= iColNames;
        short[] temp2= iColOrder;
        int i;
        iColNames= new String[temp.length + 20];
        iColOrder= new short[temp2.length + 20];
        for (i= 0; i < temp.length; i++) {
          iColNames[i]= temp[i];
        }
        for (i= 0; i < temp2.length; i++) {
          iColOrder[i]= temp2[i];
        }
      }
      iColNames[iAnt]= cn;
      iColOrder[iAnt]= ("D".equals(direction) ? (short) 1 : (short) 0);
      iAnt++;
    }

    /**
     * For example: CREATE UNIQUE INDEX ORDERS_IX1 ON ORDERS (A,B DESC). A non-unique index gets
     * CREATE, then two spaces, then INDEX.
     */
    private String MakeSQLCreateIndex()
    {
      StringBuilder sb= new StringBuilder(100);
      sb.append("CREATE ");
      if (iUnique) {
        String s= (String) iDBMSProps.get(sUniqueIndexWord);
        if (s == null) {
          s= "UNIQUE";
        }
        sb.append(s);
      }
      sb.append(" INDEX ");
      sb.append(iName);
      sb.append(" ON ");
      sb.append(GetTableName());
      sb.append(ListCols());
      return sb.toString();
    }

    private String ListCols()
    {
      StringBuilder sb= new StringBuilder(100);
      boolean descAllowed= Boolean.TRUE.equals(iDBMSProps.get(sIndexColDescSupported));
      sb.append(" (");
      for (int i= 0; i < iAnt; i++) {
        if (i > 0) {
          sb.append(",");
        }
        sb.append(iColNames[i]);
        if (iColOrder[i] > 0 && descAllowed) {
          sb.append(" DESC");
        }
      }
      sb.append(")");
      return sb.toString();
    }

    /**
     * For example, DROP INDEX ORDERS.ORDERS_IX1 when the table prefix is on, or DROP INDEX
     * ORDERS_IX1 ON ORDERS when drop.index.postfix holds ON.
     */
    String MakeSQLDropIndex()
    {
      StringBuilder sb= new StringBuilder(60);
      sb.append("DROP INDEX ");
      if (IsUseTableNameForIndexPrefix()) {
        sb.append(GetTableName());
        sb.append(".");
      }
      sb.append(iName);
      String s= (String) iDBMSProps.get(sDropIndexOnTable);
      if (s != null) {
        sb.append(" ");
        sb.append(s);
        sb.append(" ");
        sb.append(GetTableName());
      }
      return sb.toString();
    }

    /**
     * Two indices match when their names are equal ignoring case, their column counts are equal,
     * their uniqueness matches and their column names agree position by position ignoring case.
     * Column directions are not compared, so a change from ascending to descending alone is not
     * detected.
     */
    private boolean Compare(TTableIndex ti2)
    {
      boolean rv;
      rv= iName.equalsIgnoreCase(ti2.iName);
      if (rv) {
        if (iAnt != ti2.iAnt) {
          rv= false;
        } else {
          String s2= (String) iDBMSProps.get(sUniqueIndexWord);
          // an empty unique word means uniqueness is not compared
          if (!(s2 != null && s2.length() <= 0) && iUnique != ti2.iUnique) {
            rv= false;
          } else {
            for (int i= 0; i < iAnt; i++) {
              if (!iColNames[i].equalsIgnoreCase(ti2.iColNames[i])) {
                rv= false;
                break;
              }
            }
          }
        }
      }
      return rv;
    }

    /**
     * True when any changed column appears in this index, ignoring case; an empty list gives
     * false.
     */
    private boolean ContainsColumns(List<String> changedCols)
    {
      boolean rv= false;
      Iterator iter= changedCols.iterator();
      String cn;
      while (!rv && iter.hasNext()) {
        cn= (String) iter.next();
        for (int i= 0; i < iAnt && !rv; i++) {
          rv= iColNames[i].equalsIgnoreCase(cn);
        }
      }
      return rv;
    }
  }

  /**
   * Returns a join fragment to append after FROM. For example, with the sJoin code, tables L and R
   * and columns [a,b] and [x,y], it gives " INNER  JOIN R ON L.a=R.x AND L.b=R.y ". rightCols must
   * be at least as long as leftCols.
   */
  public static String MakeSQLJoin(DB_TTableSchema left, String[] leftCols, DB_TTableSchema right, String[] rightCols, byte typ)
  {
    StringBuilder sb= new StringBuilder(200);
    switch (typ) {
    case sJoin:
      sb.append(" INNER ");
      break;
    case sJoinLeft:
      sb.append(" LEFT ");
      break;
    case sJoinRight:
      sb.append(" RIGHT ");
      break;
    case sJoinOuter:
      sb.append(" OUTER ");
      break;
    }
    sb.append(" JOIN ");
    sb.append(right.iName);
    sb.append(" ON ");
    int i= 0;
    while (i < leftCols.length) {
      if (i > 0) {
        sb.append(" AND ");
      }
      sb.append(left.iName);
      sb.append(".");
      sb.append(leftCols[i]);
      sb.append("=");
      sb.append(right.iName);
      sb.append(".");
      sb.append(rightCols[i]);
      i++;
    }
    sb.append(" ");
    return sb.toString();
  }

  /**
   * sel runs parallel to tt: entry i is a String[] of columns of tt[i], each written as
   * table.column, and null entries are skipped. FROM names tt[0], and the join fragments follow as
   * given, so they must come from MakeSQLJoin or match its form.
   */
  public static String MakeSQLSelect(DB_TTableSchema[] tt, ArrayList sel, String[] joins, DB_TFilterSet where)
  {
    StringBuilder sb= new StringBuilder(200);
    sb.append(" SELECT ");
    int n= 0;
    String[] selA;
    for (int i= 0; i < sel.size(); i++) {
      selA= (String[]) sel.get(i);
      if (selA != null) {
        for (int j= 0; j < selA.length; j++) {
          if (n > 0) {
            sb.append(", ");
          }
          sb.append(tt[i].iName);
          sb.append(".");
          sb.append(selA[j]);
          n++;
        }
      }
    }
    sb.append(" FROM ");
    sb.append(tt[0].iName);
    for (int t= 0; t < joins.length; t++) {
      if (joins[t] != null) {
        sb.append(joins[t]);
      }
    }
    if (where != null) {
      sb.append(where.AsWhereClauseString(true));
    }
    return sb.toString();
  }

/**
 * Returns the columns of the unique index with the fewest columns, keeping the first one on ties.
 * It returns null when there is no unique index; indices with 100 or more columns are never
 * chosen, because min starts at 100.
 */
public String[] getSmallestUniqueIndex()
{
   String[] rv= null;
   int min= 100;
   for (TTableIndex ti : iIndices)
   {
      if (ti.isUnique())
      {
        int ll= ti.NrOfColumns();
        if (ll < min)
        {
          min= ll;
          rv= new String[ll];
          System.arraycopy(ti.iColNames, 0, rv, 0, ll);
        }
      }
   }
   return rv;
}

}
