/*
 * Maps a SQL Server database into a tree of tables and uses that tree to read, insert, update,
 * delete and export nested records. The constructor walks the main table's columns through
 * sp_columns: plain columns become leaves, and each foreign key column ending in "_ID" becomes a
 * subtree for the table it names. Along the way it fills a per-column property map and a list of
 * unique tables. The public record methods find a section's subtree and build SQL from it by
 * string concatenation, recursing into subsections. Errors are printed, not thrown, so callers get
 * empty or null results on failure.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.srv;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class PC_TDataDBSchema {

	public static String		sSeparator 			= "_";
	public static String		sIdentifier			= sSeparator + "ID";
	public static String		sPrintUnit			= "Print_Unit";
	public static String		sHouseStandard		= "House_Standard";
	public static String 		sInkSet				= "Ink_Set";
	public static String 		sExtra 				= "Extra";
	/**
	 * Numbers the print unit columns from 1 to this count, e.g. Print_Unit_1_ID to Print_Unit_8_ID
	 * and Extra_Print_Unit_1_ID to Extra_Print_Unit_8_ID.
	 */
	public static int			sNumPrintUnits		= 8;
	
	public enum KeyType {String, Integer, Float, Boolean, Date};
	
	/**
	 * Column metadata read from sp_columns: fixed is set for char columns shorter than iUUIDlen,
	 * and mandatory for columns that are not nullable.
	 */
	public class NodeProperty {
		public String		key 			= null;
		public KeyType		type			= null;
		public boolean		mandatory		= false;
		public boolean		fixed			= false;
	}	
	
	private static int		iUUIDlen			= 36;
	
	/**
	 * Used by every query, and already during construction, so it must be open before this object
	 * is built.
	 */
	private Connection		iCon				= null;
	private String			iMainTable			= null;
	private BG_TTree		iMainSchema			= null;
	/**
	 * Tables whose own "_ID" column is not fixed; getIds skips its lookup for these, so
	 * insertRecord always adds a new row to them instead of reusing a matching one.
	 */
	private Vector<String>	iUniqueTables		= new Vector<String>();
	/**
	 * Keyed by bare column name across all tables, so a name found in several tables keeps the
	 * properties registered last.
	 */
	private Hashtable<String, NodeProperty> iNodeProperties 	= new Hashtable<String, NodeProperty>();
	
	
	public PC_TDataDBSchema(Connection pCon, String pMainTable) {
		iCon		= pCon;
		iMainTable	= pMainTable;
		// Building the tree fills iNodeProperties and iUniqueTables as side effects, so every
		// later lookup depends on this call.
		iMainSchema	= getDbTree(iMainTable);
	}

	public void export(String pFileName, boolean pReset) {

		try {
			FileOutputStream fstream= new FileOutputStream(pFileName);
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fstream));
			// The script opens with a USE for the connection's catalog, then the CREATE TABLE
			// blocks for the whole main tree.
			out.write("USE " + iCon.getCatalog() + ";"); out.newLine();
			out.write(export(iMainSchema));
			out.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}	

	public NodeProperty getKeyProperty(String pKey) {
		return iNodeProperties.get(pKey);
	}	
	
	/**
	 * Inserts or updates one column of the row whose pIdentifier + "_ID" equals pId in table
	 * pIdentifier. A single IF EXISTS … UPDATE … ELSE INSERT batch picks the branch on the server.
	 * For a value such as it's, the doubled quote gives 'it''s'.
	 */
	public void updateValue(String pIdentifier, String pId, String pAttribute, String pValue) {
		
		String lValue = pValue.replaceAll("'", "''");
		String lId = escapeLiteral(pId);
		String lTable = quoteIdentifier(pIdentifier);
		String lIdColumn = quoteIdentifier(pIdentifier + sIdentifier);
		String lAttribute = quoteIdentifier(pAttribute);
		 
		String lSql = "IF EXISTS (SELECT * FROM " + lTable + " WHERE " + lIdColumn + "='" + lId + "') ";
		lSql += "UPDATE " + lTable + " SET " + lIdColumn + " ='" + lId + "', " + lAttribute + "='" + lValue + "' WHERE " + lIdColumn + "='" + lId + "' ";
		lSql += "ELSE INSERT INTO " + lTable + " (" + lIdColumn + ", " + lAttribute + ") VALUES ('" + lId + "', '" + lValue + "')";
	
		PreparedStatement preparedStatement = null;
		
		try {
			preparedStatement = iCon.prepareStatement( lSql );
			preparedStatement.execute();
			preparedStatement.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (preparedStatement != null)
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}		
	}		
	
	/**
	 * Returns every value of one column, sorted by that column. It first checks the column against
	 * the sp_columns list so the right KeyType is used when reading. An unknown attribute yields
	 * an empty vector.
	 */
	public Vector<Object> getValues(String pIdentifier, String pAttribute) {
		
		Vector<Object> 	lValues = new Vector<Object>();
		
		PreparedStatement preparedStatement = null;
		
		try {
			Vector<NodeProperty> lKeys = getKeys(pIdentifier);
			for(NodeProperty lKey : lKeys) {
				if (lKey.key.equals(pAttribute)) {
					preparedStatement = iCon.prepareStatement("SELECT " + quoteIdentifier(pAttribute) + " FROM " + quoteIdentifier(pIdentifier) + " ORDER BY " + quoteIdentifier(pAttribute));
					ResultSet rs = preparedStatement.executeQuery();
					while (  rs.next() ) {
						lValues.add(getResultValue(pAttribute, lKey.type, rs));
					}
					rs.close();				
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (preparedStatement != null)
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}		
		
		return lValues;
	}		
	
	/**
	 * Reads a page of rows of one section. Each row becomes a Hashtable keyed by the requested
	 * property names.
	 */
	public Vector<Hashtable<String, Object>> selectRecords(String pSection, Vector<String> pProperties, int pFirstRow, int pNumRows, String pSortBy) {
		
		Vector<Hashtable<String, Object>> 	lRecords = new Vector<Hashtable<String, Object>>();
		
		PreparedStatement preparedStatement = null;
		
		try {
			String lSql = selectRecordsQuery(pSection, pProperties);
			
			if (!pSortBy.isEmpty()) {
				// The sort list is split at commas and each column, possibly qualified, is
				// bracket-quoted.
				lSql += " ORDER BY " + quoteSortExpression(pSortBy);
			}

			// Paging follows SQL Server syntax. For pFirstRow 20 and pNumRows 10 this appends "
			// OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY". When both are 0, no paging is added.
			if (pFirstRow > 0 || pNumRows > 0)
				lSql += " OFFSET " + pFirstRow + " ROWS";
			
			if (pNumRows > 0)
				lSql += " FETCH NEXT " + pNumRows + " ROWS ONLY";			

			preparedStatement = iCon.prepareStatement( lSql );
			
			ResultSet rs = preparedStatement.executeQuery();
			
			while (  rs.next() ) {

				Hashtable<String, Object> 	lValues = new Hashtable<String, Object>();
				
				for(String lProperty: pProperties) {
					
					Object 			lValue 	= null;
					
					// This column has no entry in iNodeProperties and is read directly as a
					// string.
					if (lProperty.equals("Printing_Condition_ID")) {
						lValue = rs.getString(lProperty);
					}
					else {
						NodeProperty	lKey 	= getKeyProperty(lProperty);
					
						if (lKey != null) {
							lValue = getResultValue(lProperty, lKey.type, rs);
						}
					}
						
					// Hashtable rejects null values, so a missing or unknown property is stored as
					// an empty string.
					if (lValue == null)
						lValue = "";
				
					lValues.put(lProperty, lValue);
				}
				
				lRecords.add(lValues);
			}
			
			rs.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (preparedStatement != null)
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}		
		
		return lRecords;
	}
	
	/**
	 * Reads only the first matching row. Properties with no registered type are left out of the
	 * map, and the map is empty when no row matches.
	 */
	public Hashtable<String, Object> selectRecord(String pId, String pSection, Vector<String> pProperties) {

		Hashtable<String, Object>	lValues 			= new Hashtable<String, Object>();
		
		PreparedStatement preparedStatement = null;
		
		try {
			preparedStatement = iCon.prepareStatement( selectRecordQuery(pId, pSection, pProperties) );
			ResultSet rs = preparedStatement.executeQuery();
			if (  rs.next() ) {
				for(String lProperty: pProperties) {
					
					NodeProperty	lKey 	= getKeyProperty(lProperty);
					
					if (lKey != null) {
						Object 			lValue = getResultValue(lProperty, lKey.type, rs);
				
						lValues.put(lProperty, lValue);
					}
				}
			}
			
			rs.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (preparedStatement != null)
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}		
		
		return lValues;
	}
	
	/**
	 * Each public record method resolves the section name to its subtree first. If the name is not
	 * in the tree, the private overloads receive null.
	 */
	public String insertRecord(String pSection, Hashtable<String,Object> pProperties) {
		return insertRecord(getSchema(iMainSchema, pSection), pProperties);
	}

	public void deleteRecord(String pId, String pSection) {
		deleteRecord(pId, getSchema(iMainSchema, pSection));
	}
	
	public void updateRecord(String pId, String pSection, Hashtable<String,Object> pProperties) {
		updateRecord(pId, getSchema(iMainSchema, pSection), pProperties);
	}
	
	/**
	 * Collects the print unit ids for one main record. Indexes 0 to 7 hold the Print_Unit_n_ID
	 * values from Ink_Set, and indexes 8 to 15 hold the Extra_Print_Unit_n_ID values from
	 * House_Standard. Both are reached through the main table's House_Standard_ID and
	 * House_Standard's Ink_Set_ID.
	 */
	public String[] getPrintUnitIds(String pId) {
		
		// The length 16 equals 2 * sNumPrintUnits. Entries stay null when no row matches, and are
		// "" when the column is NULL.
		String[] lPrintUnitIds = new String[16];
		
		String[] lPUIds		= new String[sNumPrintUnits];
		String[] lExIds		= new String[sNumPrintUnits];

		for(int n = 0; n < sNumPrintUnits; n++)
			lPUIds[n] = sPrintUnit + sSeparator + String.valueOf(n + 1) + sIdentifier;
		for(int n = 0; n < sNumPrintUnits; n++)
			lExIds[n] = sExtra 		+ sSeparator + sPrintUnit + sSeparator + String.valueOf(n + 1) + sIdentifier;
		
        String lSql = "SELECT ";
        for(String s : lPUIds)
        	lSql = lSql + sInkSet+ "." + s 	+ ", ";
        for(String s : lExIds) 
        	lSql = lSql + sHouseStandard+ "." + s 	+ ", ";
        
        lSql += sHouseStandard+ "." + sHouseStandard+sIdentifier;

        lSql = lSql + " FROM " + iMainTable + " AS " + iMainTable;
        lSql = lSql + " LEFT OUTER JOIN " + sHouseStandard 			+ " AS " + sHouseStandard + 			" ON " + sHouseStandard+ "." + sHouseStandard + sIdentifier + "=" + iMainTable + "." + sHouseStandard + sIdentifier;
        
        lSql = lSql + " LEFT OUTER JOIN " + sInkSet 			+ " AS " + sInkSet + 			" ON " + sInkSet+ "." + sInkSet + sIdentifier + "=" + sHouseStandard + "." + sInkSet + sIdentifier;  
        lSql = lSql + " WHERE " + iMainTable + sIdentifier + " = '" + escapeLiteral(pId) + "'";		
		
		PreparedStatement preparedStatement = null;
		
		try {
			preparedStatement = iCon.prepareStatement( lSql );
			ResultSet rs = preparedStatement.executeQuery();
			if (  rs.next() ) {
				
				for(int n = 0; n < sNumPrintUnits; n++) {
					// Columns are read by their unqualified labels, which match the names built in
					// lPUIds and lExIds.
					Object value = rs.getString(sPrintUnit + sSeparator + String.valueOf(n + 1) + sIdentifier);
					lPrintUnitIds[n] = (value == null)? "" : value.toString();
				}
				
				for(int n = 0; n < sNumPrintUnits; n++) {
					Object value = rs.getString(sExtra + sSeparator + sPrintUnit + sSeparator + String.valueOf(n + 1) + sIdentifier);
					lPrintUnitIds[sNumPrintUnits + n] = (value == null)? "" : value.toString();
				}				
			}
			
			rs.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (preparedStatement != null)
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}		
		
		return lPrintUnitIds;
	}	
	
	
	/*----------------------------------------------------------------------------
	 * PRIVATE FUNCTIONS
	 *----------------------------------------------------------------------------*/
	
	// Doubles single quotes for use inside a quoted SQL literal
	private static String escapeLiteral(String pValue) {
		return pValue == null ? null : pValue.replaceAll("'", "''");
	}
	
	// Encloses a name in brackets for use as an SQL identifier
	private static String quoteIdentifier(String pName) {
		// A closing bracket inside the name is doubled, so "a]b" becomes "[a]]b]".
		return "[" + pName.replace("]", "]]") + "]";
	}
	
	// Quotes every (optionally qualified) column of a sort list, keeping ASC / DESC
	private static String quoteSortExpression(String pSortBy) {
		StringBuilder lSql = new StringBuilder();
		for (String lTerm : pSortBy.split(",")) {
			String lColumn = lTerm.trim();
			String lOrder = "";
			String lUpper = lColumn.toUpperCase();
			if (lUpper.endsWith(" ASC") || lUpper.endsWith(" DESC")) {
				int lSpace = lColumn.lastIndexOf(' ');
				lOrder = lColumn.substring(lSpace);
				lColumn = lColumn.substring(0, lSpace).trim();
			}
			if (lSql.length() > 0)
				lSql.append(", ");
			String[] lParts = lColumn.split("\\.");
			for (int i = 0; i < lParts.length; i++) {
				if (i > 0)
					lSql.append('.');
				lSql.append(quoteIdentifier(lParts[i]));
			}
			lSql.append(lOrder);
		}
		return lSql.toString();
	}
	
	/**
	 * Builds the subtree for one table from its columns. A column without the "_ID" suffix becomes
	 * a leaf and registers its properties. The column named after the table itself (compared
	 * case-insensitively) sets the node's data to the table name. Any other "_ID" column recurses
	 * into the table it names. For example, a House_Standard_ID column in the main table becomes a
	 * House_Standard subtree.
	 */
	private BG_TTree getDbTree(String pDbSectionItem){
		
	    Vector<NodeProperty> 	lKeys	= getKeys(pDbSectionItem);
	    BG_TTree				lTree	= new BG_TTree();
	    
	    for (NodeProperty lProperty : lKeys) {
	    	String lKey = lProperty.key;
	    	
	    	if(!lKey.endsWith(sIdentifier))
	    		{lTree.Add(lKey, new BG_TTree());		iNodeProperties.put(lKey, lProperty);}
	    	else {
	    		String lSectionKey = lKey.substring(0,lKey.length()-sIdentifier.length());
	    		if(lSectionKey.equalsIgnoreCase(pDbSectionItem)){
		    		lTree.SetData(pDbSectionItem);
		    		lTree.Add(lKey, new BG_TTree());
		    		// The table counts as unique only when its own id column is not fixed, i.e. is
		    		// not a char column shorter than iUUIDlen.
		    		if(!iUniqueTables.contains(pDbSectionItem) && !lProperty.fixed)
		    			iUniqueTables.add(pDbSectionItem);
	    		}
	    		else {
	    			BG_TTree	lSubTree = null;
	    			
	    			// Every Print_Unit_n reference reuses the single Print_Unit table, but the
	    			// subtree is still added under the numbered key.
	    			if (lSectionKey.contains(sPrintUnit)){
	    				lSubTree = getDbTree(sPrintUnit);
	    			}
	    			else{
	    				lSubTree = getDbTree(lSectionKey);
	    			}
	    			lTree.Add(lSectionKey, lSubTree);
	    			// If a plain column with the section's name was registered, it takes the
	    			// foreign key column's mandatory and fixed flags. This is the entry
	    			// insertRecord, deleteRecord and export consult for that section.
	    			NodeProperty lProp = iNodeProperties.get(lSectionKey);
	    			if(lProp!=null) {
	    				lProp.mandatory = lProperty.mandatory;
	    				lProp.fixed = lProperty.fixed;
	    			}
	    		}
	    	}
	    }
	    return lTree;
	}
	
	/**
	 * Lists a table's columns with sp_columns. Any name containing Print_Unit is looked up as the
	 * Print_Unit table, and unknown type names fall back to String.
	 */
	private Vector<NodeProperty> getKeys(String pDbSectionItem){
		
		Vector<NodeProperty>	lKeys 	= new Vector<NodeProperty>();
		
		PreparedStatement preparedStatement = null;
		
		try {
			preparedStatement = iCon.prepareStatement("exec sp_columns ?");
			if(pDbSectionItem.contains(sPrintUnit))
				preparedStatement.setString(1, sPrintUnit);
			else
				preparedStatement.setString(1, pDbSectionItem);
			
			ResultSet rs = preparedStatement.executeQuery();
			
			while (  rs.next() ) {
				
				NodeProperty	lProperty = new NodeProperty();
				
				lProperty.key = rs.getString("COLUMN_NAME");
				
				String lType = rs.getString("TYPE_NAME");
				
				lProperty.fixed = false;
				
				if (lType.equalsIgnoreCase("int") || lType.equalsIgnoreCase("smallint") || lType.equalsIgnoreCase("bigint"))
					lProperty.type = KeyType.Integer;
				else if (lType.equalsIgnoreCase("float") || lType.equalsIgnoreCase("real"))
					lProperty.type = KeyType.Float;
				else if (lType.equalsIgnoreCase("bool") || lType.equalsIgnoreCase("boolean"))
					lProperty.type = KeyType.Boolean;
				else if (lType.equalsIgnoreCase("nvarchar") || lType.equalsIgnoreCase("varchar") || lType.equalsIgnoreCase("nchar"))
					lProperty.type = KeyType.String;
				else if (lType.equalsIgnoreCase("char")) {
					lProperty.type = KeyType.String;
					// A char(10) column is marked fixed; a char(36) column is not.
					lProperty.fixed = rs.getInt("LENGTH") < iUUIDlen;
				}
				else if (lType.equalsIgnoreCase("smalldatatime") || lType.equalsIgnoreCase("datetime") || lType.equalsIgnoreCase("datetime2"))
					lProperty.type = KeyType.Date;
				else
					lProperty.type = KeyType.String;
				
				// sp_columns reports NULLABLE as 0 or 1, so a non-nullable column becomes
				// mandatory.
				lProperty.mandatory = !rs.getBoolean("NULLABLE");
				
				lKeys.add(lProperty);
			}
			rs.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (preparedStatement != null)
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
		
		return lKeys;
	}	
	
	/**
	 * Inserts one section bottom-up and returns its id, or null. It matches leaves against the
	 * flat property map shared by all levels. Subsections are inserted or matched first, and their
	 * ids are used as foreign key values. Null is returned when nothing matched or the insert
	 * could not be read back.
	 */
	private String insertRecord(BG_TTree pNode, Hashtable<String,Object> pProperties) {

		String 					lRet 			= null;
		String 					lSection 		= pNode.GetData().toString();
		Set<String> 			lKeys 			= pProperties.keySet();
		Vector<String>			lValues			= new Vector<String>();
		Vector<String>			lAttributes 	= new Vector<String>();
		BG_TTree				lChild			= null;
		
		for(String subSection:pNode.GetChildrenList()) {

			lChild = pNode.GetChild(subSection);

			if (lChild.IsLeaf()) { // Attribute
				if(lKeys.contains(subSection)) {
					String	lValueString = "";
					NodeProperty lKeyProperty = getKeyProperty(subSection);
					try {
						switch(lKeyProperty.type) {
						case Integer:	Integer lIntValue = (Integer)pProperties.get(subSection); if(lIntValue.intValue()>0) lValueString = String.valueOf(lIntValue); break;
						case Float: 	Float lFloatValue = (Float)pProperties.get(subSection);	if(lFloatValue.floatValue()>0) lValueString = String.valueOf(lFloatValue); break;
						default:		lValueString = pProperties.get(subSection).toString();
						}
					}
					catch (Exception e) {
						lValueString = pProperties.get(subSection).toString();
					}
					
					lAttributes.add(subSection);
					// The stored value is the raw property's toString, whatever the type switch
					// above produced.
					lValues.add(pProperties.get(subSection).toString());	
				}
			}
			else { // Sub-Section
				String sid = insertRecord(lChild,pProperties);
				if(sid!=null) {
					lAttributes.add(subSection + sIdentifier);
					lValues.add(sid);
				}
			}
		}
		
		if(!lAttributes.isEmpty()) {
			// For non-unique tables, an existing row with exactly these values is reused and its
			// first id is returned.
			Vector<String> 		lRecords = getIds(lSection, lAttributes, lValues);
			
			if(lRecords.isEmpty()) {
				NodeProperty lKey = getKeyProperty(lSection);
				
				// Fixed sections are never inserted here, so their rows must already exist.
				if(lKey == null || !lKey.fixed) {
					lRet = BG_TUtils.UniqueID();
					lAttributes.add(lSection + sIdentifier);
					lValues.add(lRet);	
					executeInsertRecord(lSection, lAttributes, lValues);
					// The new id is read back to confirm the insert; if it cannot be found, null
					// is returned so the parent does not reference it.
					if (getIds(lSection, lSection + sIdentifier, lRet).isEmpty())
						lRet = null;
				}
			}
			else {
				lRet = lRecords.firstElement();
			}
		}	
		
		return lRet;
	}
	
	/**
	 * Deletes one row, then recursively deletes the child rows it referenced. A child is queued
	 * only when it is a print unit, or when it is not fixed and exactly one row of this section
	 * points to it. Children are deleted after the parent so the parent's foreign keys no longer
	 * reference them.
	 */
	private void deleteRecord(String pId, BG_TTree pNode) {

		// Delete Sub-Record if only this record refers to it
		String 					lSection = pNode.GetData().toString();
		Vector<String>			lChildIds = new Vector<String>();
		Vector<BG_TTree>		lChildren = new Vector<BG_TTree>();
    	
		for(String lName : pNode.GetChildrenList()) {
    		BG_TTree child = pNode.GetChild(lName);
    		if(!child.IsLeaf()) {
    			String lChildId = getChildId(pId, lSection, lName);
    			if(lChildId != null) {
    				if(lName.contains(sPrintUnit)) {
    					lChildIds.add(lChildId);
    					lChildren.add(child);
    				}
    				else {
    					NodeProperty lKey = getKeyProperty(lName);
    					// Delete only if not a fixed record
    					if((lKey == null || !lKey.fixed) && getIds(lSection, lName + sIdentifier, lChildId).size()==1) {
    						lChildIds.add(lChildId);
    						lChildren.add(child);
    					}
    				}
    			}
    		}
    	}
		
		PreparedStatement preparedStatement = null;

		try {
			preparedStatement = iCon.prepareStatement( deleteRecordQuery(pId, lSection) );
			preparedStatement.execute();
			preparedStatement.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (preparedStatement != null)
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}		
		for(int i = 0; i < lChildIds.size(); i++)
			deleteRecord(lChildIds.get(i), lChildren.get(i));
	}

	/**
	 * Every value is sent as a national string literal. For attributes [Name, Ink_Set_ID] and
	 * values [a, id1] this gives INSERT INTO Ink_Set(Name, Ink_Set_ID) VALUES (N'a', N'id1').
	 */
	private void executeInsertRecord(String pIdentifier, Vector<String> pAttributes, Vector<String> pValues) {
        
		String lSql = "INSERT INTO " + pIdentifier + "(";
        for(String att:pAttributes) {
        	// The separator test compares each attribute with the first element by reference.
        	if (att != pAttributes.firstElement())
        		lSql = lSql + ", ";
        	lSql = lSql + att;
        }
        lSql += ") VALUES (";
        for(int i = 0; i < pValues.size(); i++) {
        	String val = pValues.get(i);
        	if (i > 0)
        		lSql += ", ";
        	String lVal = val.replaceAll("'", "''");
        	lSql += "N'" + lVal + "'";
        }
        lSql += ")";
        
		PreparedStatement preparedStatement = null;
		
		try {
			preparedStatement = iCon.prepareStatement( lSql );
			preparedStatement.execute();
			preparedStatement.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (preparedStatement != null)
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}		
	}
	
	/**
	 * Updates one section row and its subsections. A subsection whose name is a key in the
	 * property map is resolved by looking up that value in the subsection table's column of the
	 * same name. Other non-print-unit subsections are updated in place, or inserted when no child
	 * exists. Print units take their id from the "<name>_ID" property.
	 */
	private void updateRecord(String pId, BG_TTree pNode, Hashtable<String,Object> pProperties) {

		String 					lSection 		= pNode.GetData().toString();
		Set<String> 			lKeys 			= pProperties.keySet();
		Vector<String>			lValues			= new Vector<String>();
		Vector<String>			lAttributes 	= new Vector<String>();
		BG_TTree				lChild			= null;
		
		for(String subSection:pNode.GetChildrenList()) {

			lChild = pNode.GetChild(subSection);

			if (lChild.IsLeaf()) { // Attribute
				if(lKeys.contains(subSection)) {
					lAttributes.add(subSection);
					lValues.add(pProperties.get(subSection).toString());	
				}
			}
			else { // Sub-Section
				
				String lChildId = null;
				
				if(lKeys.contains(subSection)) {
					Vector<String> lIds = getIds(subSection, subSection, pProperties.get(subSection).toString());
					if(!lIds.isEmpty())
						lChildId = lIds.firstElement();
				}
				else {
					if(!subSection.contains(sPrintUnit)) {
						
						lChildId = getChildId(pId, lSection, subSection);
						if(lChildId == null)
							lChildId = insertRecord(pNode.GetChild(subSection),pProperties);
						else
							updateRecord(getChildId(pId, lSection, subSection), pNode.GetChild(subSection),pProperties);							
					}
					else {
						Object id = pProperties.get(subSection + sIdentifier);
						if(id != null) {
							lChildId = id.toString();
						}
					}
				}	
				
				if(lChildId!=null) {
					lAttributes.add(subSection + sIdentifier);
					lValues.add(lChildId);
				}
			}
		}
		
		if(!lAttributes.isEmpty()) {
			executeUpdateRecord(pId, lSection, lAttributes, lValues);
		}				
	}
	
	/**
	 * An empty value becomes NULL and others become N'...'. Values [""] and ["abc"] for Name and
	 * Ink_Set_ID give "SET Name=NULL, Ink_Set_ID=N'abc'".
	 */
	private void executeUpdateRecord(String pId, String pIdentifier, Vector<String> pAttributes, Vector<String> pValues) {
        
		String lSql = "UPDATE " + pIdentifier + " SET ";
        for(int i = 0; i < pAttributes.size(); i++) {
        	String lAtt = pAttributes.get(i);
        	String lVal = pValues.get(i);
        	if (lAtt != pAttributes.firstElement())
        		lSql = lSql + ", ";
        	if(lVal.isEmpty())
        		lSql = lSql + lAtt + "=NULL";
        	else {
        		lVal = lVal.replaceAll("'", "''");
        		lSql = lSql + lAtt + "=N'" + lVal + "'";
        	}            	
        }
        lSql += " WHERE " + pIdentifier + sIdentifier + " = '" + escapeLiteral(pId) + "'";
	
		PreparedStatement preparedStatement = null;
		
		try {
			preparedStatement = iCon.prepareStatement( lSql );
			preparedStatement.execute();
			preparedStatement.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (preparedStatement != null)
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}		
	}	
	
	/**
	 * Depth-first search for the first node whose data equals pSection. It skips each node's own
	 * "_ID" leaf and returns null when nothing matches.
	 */
	private BG_TTree getSchema(BG_TTree pSchema, String pSection) {
		
		// NULL
		if (pSchema == null || pSchema.GetData() == null) {
			return null;
		}
		// Found?
		else if (pSchema.GetData().equals(pSection)) {
			return pSchema;
		}
		// Leaf?
		else if ( pSchema.IsLeaf()) {
			return null;
		}
		
		// Search Sub-Tree
		String lChildren[] = pSchema.GetChildrenList();
		String lIdentifier = pSchema.GetData().toString() + sIdentifier;
		
		for(String lChild : lChildren) {
			if (!lChild.equals(lIdentifier)) {

				BG_TTree lChildTree = pSchema.GetChild(lChild);
			
				if(lChildTree != null) {
			
					BG_TTree lRet = getSchema(lChildTree, pSection);
				
					if (lRet != null)
						return lRet;
				}
			}
		}
		
		return null;
	}	
	
	/**
	 * Returns at most one id: that of the first row whose columns equal all given values. Unique
	 * tables return an empty vector without querying.
	 */
	private Vector<String> getIds(String pSection, Vector<String> pAttributes, Vector<String> pValues) {
		
		Vector<String> lRet = new Vector<String>();
		
		if (!isUniqueTable(pSection)) {
			String lSql = "SELECT " + pSection + sIdentifier + " FROM " + pSection + " WHERE ";
			for(int i = 0; i < pAttributes.size(); i++) {
				String lAtt = pAttributes.get(i);
				String lVal = pValues.get(i);
				if (lAtt != pAttributes.firstElement())
					lSql = lSql + " AND ";
				String lValue = lVal.replaceAll("'", "''");
				lSql = lSql + lAtt + "='" + lValue + "'";
			}
		
			PreparedStatement preparedStatement = null;
			
			try {
				preparedStatement = iCon.prepareStatement( lSql );
				ResultSet rs = preparedStatement.executeQuery();
				if (  rs.next() ) {
					lRet.add(rs.getString(pSection + sIdentifier));
				}
				rs.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (preparedStatement != null)
					try {
						preparedStatement.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
			}
		}
		return lRet;	
	}

	private boolean isUniqueTable(String pSection) {
		return iUniqueTables.contains(pSection);
	}	
	
	/**
	 * Returns every matching id. Callers use the list both as an existence check and as a
	 * reference count.
	 */
	private Vector<String> getIds(String pSection, String pAttribute, String pValue) {
		
		Vector<String> lRet = new Vector<String>();
		
		String lValue = pValue.replaceAll("'", "''");
        String lSql = "SELECT " + pSection + sIdentifier + " FROM " + pSection + " WHERE " + pAttribute + " = '" + lValue + "'";
	
		PreparedStatement preparedStatement = null;
		
		try {
			preparedStatement = iCon.prepareStatement( lSql );
			ResultSet rs = preparedStatement.executeQuery();
			while (  rs.next() ) {
				lRet.add(rs.getString(pSection + sIdentifier));
			}
			rs.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (preparedStatement != null)
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
		return lRet;
	}
	
	/**
	 * Reads the "<pAttribute>_ID" foreign key of the row with id pId. It returns null when the row
	 * is missing or the column is NULL.
	 */
	private String getChildId(String pId, String pSection, String pAttribute) {
		
		String lRet = null;
		
        String lSql = "SELECT " + pAttribute + sIdentifier + " FROM " + pSection + " WHERE " + pSection + sIdentifier + " = '" + escapeLiteral(pId) + "'";
	
		PreparedStatement preparedStatement = null;
		
		try {
			preparedStatement = iCon.prepareStatement( lSql );
			ResultSet rs = preparedStatement.executeQuery();
			if (  rs.next() ) {
				lRet = rs.getString(pAttribute + sIdentifier);
			}
			rs.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (preparedStatement != null)
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
		return lRet;
	}	
	
	/**
	 * Finds pKey under this node. It returns a vector whose first element is the qualified
	 * "Section.column", or "" if not found, followed by the LEFT JOIN clauses from this node down
	 * to that column. For Name in Ink_Set under House_Standard, it returns Ink_Set.Name, then the
	 * House_Standard join, then the Ink_Set join.
	 */
	private Vector<String> addKey(BG_TTree pNode, String pKey) {
		
		String 					lKey 			= "";
		Vector<String> 			lJoins 			= new Vector<String>();
		BG_TTree				lChild			= null;
		String 					lSection 		= pNode.GetData().toString();
		
		for(String subSection:pNode.GetChildrenList()) {

			lChild = pNode.GetChild(subSection);

			if (lChild.IsLeaf()) {
				if(subSection.equals(pKey)) {
					lKey = lSection + "." + subSection;
					// Only the first match is used; a later column of the same name is not
					// reached.
					break;
				}				
			}
			else {
				
				Vector<String> lChildJoins = addKey(lChild, pKey);
				lKey = lChildJoins.firstElement();
				
				if(!lKey.isEmpty()) {

					if(subSection.contains(sPrintUnit))
						lJoins.add(sPrintUnit + " AS " + sPrintUnit + " ON " + sPrintUnit + "." + sPrintUnit + sIdentifier + " = " + lSection + "." + subSection + sIdentifier);
					else
						lJoins.add(subSection + " AS " + subSection + " ON " + subSection + "." + subSection + sIdentifier + " = " + lSection + "." + subSection + sIdentifier);
					
					lJoins = addjoin(lJoins, lChildJoins);
					break;
				}				
			}
		}
		
		Vector<String> lRet = new Vector<String>();
		lRet.add(lKey);
		lRet.addAll(lJoins);
		
		return lRet;
	}
	
	/**
	 * Builds a SELECT from pSection using one qualified column per found property. Properties not
	 * found are left out of the select list, and getResultValue later returns "" for them.
	 */
	private String selectRecordsQuery(String pSection, Vector<String> pProperties) {
		
		String 			lKeys		= "";
		Vector<String>	lJoins 		= new Vector<String>();

		BG_TTree tree = getSchema(iMainSchema, pSection);
		
		for(String lProperty : pProperties) {
			
			Vector<String> lChildJoins = addKey(tree, lProperty);
			if(!lChildJoins.firstElement().isEmpty()) {
				if(!lKeys.isEmpty())
					lKeys = lKeys + ", ";
				lKeys = lKeys + lChildJoins.firstElement();
			}
			// addjoin drops duplicate joins, so two properties from the same table add its join
			// once.
			lJoins = addjoin(lJoins, lChildJoins);
		}
		
		Iterator<String> iter = lJoins.iterator();
		String lSql = "SELECT " + lKeys + " FROM " + pSection;
        while(iter.hasNext())
        	lSql = lSql + " LEFT OUTER JOIN " + iter.next();	
		
        return lSql;
	}
	
	private String selectRecordQuery(String pId, String pSection, Vector<String> pProperties) {
		return selectRecordsQuery(pSection, pProperties) + " WHERE " + pSection + sIdentifier + " = '" + escapeLiteral(pId) + "'";
	}
	
	private String deleteRecordQuery(String pId, String pSection) {
		return "DELETE FROM " + pSection + " WHERE " + pSection + sIdentifier + " = '" + escapeLiteral(pId) + "'";		
	}
	
	/**
	 * Reads a column by label according to its type and returns "" for NULL strings. Numeric NULLs
	 * come back as 0 through JDBC getInt and getFloat. A missing column also yields "", because
	 * the SQLException is swallowed.
	 */
	private Object getResultValue(String pProperty, KeyType pType, ResultSet pResultSet) {
		
		Object 			lRet 	= null;
		
		try {
			switch (pType) {
			case Integer:		lRet = pResultSet.getInt(pProperty);	break;
			case Float:			lRet = pResultSet.getFloat(pProperty);	break;
			case Boolean:		lRet = pResultSet.getBoolean(pProperty);break;
			case String:		lRet = pResultSet.getString(pProperty);	break;
			case Date:			{
									java.util.Date date = pResultSet.getDate(pProperty);
									Time time = pResultSet.getTime(pProperty);
									if(date!=null) {
										// java.sql.Date and Time give "yyyy-mm-dd" and "hh:mm:ss",
										// joined by a space.
										lRet = date.toString();
										if(time != null)
											lRet += " " + time.toString();
									}
								}															
								break;
			default:
								lRet = pResultSet.getString(pProperty);
			}
		}
		catch (SQLException  e) {
		}

		if (lRet == null)
			return "";
		else
			return lRet;
	}
	
	/**
	 * The first element of pChildJoins is the key and is skipped. The remaining joins are appended
	 * in order if not already present, and pJoins is changed and returned. This needs pChildJoins
	 * to be non-empty, which addKey guarantees.
	 */
	private Vector<String> addjoin(Vector<String> pJoins, Vector<String> pChildJoins) {
		
		Iterator<String> iter = pChildJoins.iterator();
		String lChild = iter.next();
		
		while(iter.hasNext()){
			lChild = iter.next();
			if (!pJoins.contains(lChild))
				pJoins.add(lChild);
		}
		
		return pJoins;
	}	
	
	/**
	 * Emits CREATE TABLE scripts for this node, with child tables placed before the parent so
	 * referenced tables exist first. Each block is wrapped in IF NOT EXISTS against sys.tables, so
	 * a table reached from two parents is created only once when the script runs.
	 */
	private String export(BG_TTree pNode) throws IOException, SQLException {
		
		String					lSql 			= "";
		Vector<String> 			lChildsSql 		= new Vector<String>();
		Vector<String> 			lChildsName		= new Vector<String>();
		BG_TTree				lChild			= null;
		String 					lSection 		= pNode.GetData().toString();
		String lDatabaseName = iCon.getSchema();

		String lSqlHead = "IF NOT EXISTS ( SELECT [name] FROM sys.tables WHERE [name] = '" + lSection + "')\n";
		lSqlHead += "BEGIN\n";
        lSqlHead += "CREATE TABLE "+ lDatabaseName + "." + lSection + "(\n";
		
		boolean first = true;
		
		for(String subSection:pNode.GetChildrenList()) {
			
	        lChild = pNode.GetChild(subSection);
	        
			if (!first)
				lSqlHead += ",\n";	
			else
				 first = false;
		
			lSqlHead += subSection;
			if (!lChild.IsLeaf())
				lSqlHead +=sIdentifier;
			
			NodeProperty lKeyProperty = null;	
			if (!subSection.contains(sPrintUnit))
				lKeyProperty = getKeyProperty(subSection);
			else
				lKeyProperty = getKeyProperty(sPrintUnit);	
			
			// The node's own id leaf has no registered property and becomes the nvarchar primary
			// key.
			if (lChild.IsLeaf() && lKeyProperty==null)
				lSqlHead += "[nvarchar](" + iUUIDlen + ") NOT NULL PRIMARY KEY ";
			else {
				
				try {
				
					if (lChild.IsLeaf()) {
						switch (lKeyProperty.type) {
						case Integer:	lSqlHead += "[int]"; break;
						case Float:		lSqlHead += "[float]"; break;
						case Boolean:	lSqlHead += "[bit]"; break;
						case Date:		lSqlHead += "[smalldatetime]"; break;
						default:	
							if(lKeyProperty.fixed)
								lSqlHead += "[nvarchar](64)";
							else
								lSqlHead += "[nvarchar](256)";
							break;
						}
					}
					else  {
						lSqlHead += "[nvarchar](" + iUUIDlen + ")";
					}
								
					if (lKeyProperty.mandatory)
						lSqlHead	+= " NOT NULL ";
					else 
						lSqlHead	+= " NULL ";
				}
				catch (Exception e) {}
			}
			
			if (!lChild.IsLeaf()) {
				// The foreign key clause follows the column definition inline, e.g.
				// "House_Standard_ID[nvarchar](36) NULL FOREIGN KEY (House_Standard_ID) REFERENCES
				// House_Standard(House_Standard_ID)".
				lSqlHead += "FOREIGN KEY (" + subSection + sIdentifier + ") ";
				lSqlHead += "REFERENCES ";
				if (!subSection.contains(sPrintUnit))
					lSqlHead += subSection + "(" + subSection + sIdentifier + ")";						
				else
					lSqlHead += sPrintUnit + "(" + sPrintUnit + sIdentifier + ")";										
			}
			
			// Fill sqlChilds
			if (!lChild.IsLeaf()) {
				// All print units share one table, so only Print_Unit_1 is exported, and Extra
				// print unit subtrees are not exported.
				if (!subSection.contains(sPrintUnit) || subSection.contains("_1")) {
					if (!subSection.contains(sExtra)) {
						lChildsName.add(subSection);
						String lSql1 = export(lChild); 
						lChildsSql.add(lSql1);
					}						
				}
			}						
		}
		lSqlHead+= "\n";
		
		for(String lChildSql: lChildsSql) {
			lSql += lChildSql;	
		}
		
		String lSqlSeperator= ")\n";
		
        String lSqlTail = "END\n";
        
		// The result is the child scripts, then IF NOT EXISTS / BEGIN / CREATE TABLE
		// schema.Section( with its columns, then ")" and END.
		return lSql + lSqlHead + lSqlSeperator + lSqlTail;
	}			
	
}
