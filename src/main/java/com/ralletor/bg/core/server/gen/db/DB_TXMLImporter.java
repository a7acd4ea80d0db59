/*
 * Imports one table's rows from an XML export into the database. setDoc takes the table name from
 * the root element's select attribute, fetches that table's schema and caches its column names and
 * JDBC types; LoopDoc relies on that cache, so setDoc must come first. LoopDoc treats each child
 * element of the root as one record, binds its values into a prepared INSERT and, when the insert
 * throws, falls back to an UPDATE keyed on the row-identifier columns. That UPDATE is built once,
 * on the first failed insert, and reused for every later record.
 */
package com.ralletor.bg.core.server.gen.db;

import com.dorviza.utl.mime.Base64;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This class will transform data from the XML format into database data
 * 
 * Every record is inserted; when the insert fails the record is
 * used to update the existing row identified by its key-columns.
 */
public class DB_TXMLImporter
{
	private DB_TDB  		iDB;
	private Connection		iConn;
	private Observer  		iLogger;
	
	private Document		iDoc;
	private DB_TTableSchema	iTabSch;
	private String[]		iColNames;
	private int[]			iColTypes;
	
	public DB_TXMLImporter(DB_TDB aDB, Connection aConn, Observer aLogger)
	{
		iDB = aDB;
		iConn = aConn;
		iLogger = aLogger;
	}
	
	public void setDoc(Document aDoc)
	{
		iDoc = aDoc;

		Element main = iDoc.getDocumentElement();
		@SuppressWarnings("unused")
		String exportedBy;
		exportedBy = main.getAttribute("producer");

		String selectStmt = main.getAttribute("select");
		// If the select attribute has no " from <name>" part, tabNam is null and is passed on to
		// GetTableSchema as is.
		String tabNam = CalcTabNamFromSelect(selectStmt);
		
		// then retrieve the schema
		iTabSch = iDB.GetTableSchema(iConn, tabNam);
		iColNames = iTabSch.GetColumnNames();
		// iColTypes is indexed in step with iColNames, and the loop below fills it up to
		// GetAntColumns.
		iColTypes = new int[iColNames.length];
		short nrCols = iTabSch.GetAntColumns();
		for (short i = 0; i < nrCols; i++)
		{
			iColTypes[i] = iTabSch.GetColumnType(iColNames[i]);
		}
		
	}
	
	public int LoopDoc() throws Exception
	{
		PreparedStatement insertInto = null;
		PreparedStatement update	 = null;
		short[]  insertParams  = null;
		String[] updateColumns = null;
		String[] whereColumns  = null;
		DB_TFilterSet fsWhere = null;
		boolean insertOnly = false;
		
		short nbrSchCols = iTabSch.GetAntColumns();
		Element main  = iDoc.getDocumentElement();

		HashMap<String,String> chldVals = new HashMap<String,String>(10);
		
		int okInserts=0, okUpdates=0, failed=0;
		
		SQLException ee = null;
		DatatypeFactory dtf = DatatypeFactory.newInstance();
		
		try
		{
			// iterate over XML entity records
			// each record is translated into one entry in the database table
		
			// we do not need to execute queries on schema ... we know it!!!
			insertParams = new short[iColNames.length];
			// MakeSQLInsert fills insertParams with each column's placeholder position; a position
			// of 0 or less means the column is left out of the INSERT and is not bound below.
			String insertStmt = iTabSch.MakeSQLInsert(iColNames, insertParams);
			iLogger.update(null, "Using the following INSERT INTO statement:");
			iLogger.update(null, insertStmt);
			insertInto = iConn.prepareStatement(insertStmt);
			
			Element child;
			for (Node childNode = main.getFirstChild(); childNode != null; childNode = childNode.getNextSibling())
			{
				if (childNode instanceof Element)
				{
					child = (Element)childNode;

					// first get for every child the subchildren and map them to the column-names
					ExtractValuesFromXML(child, chldVals);

					for (int i = 0; i < nbrSchCols; i++)
					{
						String value = chldVals.get(iColNames[i]);
						if (insertParams[i] > 0)
						{
							StmSetObject(insertInto, insertParams[i], iColTypes[i], value, dtf);
						}
					}
					
					// This stays true only when the insert threw and no earlier record found that
					// there are no columns to update.
					boolean okToUpdateWhenInsertFails = !insertOnly;
					try
					{
						insertInto.executeUpdate();
						okInserts++;
						okToUpdateWhenInsertFails = false;
					}
					catch (SQLException lE)
					{
						ee = lE;
					}

					// The insert failed, so do some prep for an update
					if   (okToUpdateWhenInsertFails)
					{
						// Key columns, WHERE clause and UPDATE statement are worked out lazily on
						// the first failed insert; a non-null fsWhere marks that this was done.
						if   (fsWhere == null)
						{
							// calculate the where clause for the updates
							whereColumns = CalcWhereColsForUpd();
							fsWhere      = ConstructWhereClause(whereColumns);
							
							updateColumns = CalcUpdColsForUpd(whereColumns);
							if (updateColumns.length > 0)
							{
								String updStmt = iTabSch.MakeSQLUpdate(updateColumns, fsWhere.AsWhereClauseString());
								iLogger.update(null, "Using the following UPDATE statement:");
								iLogger.update(null, updStmt);
								update = iConn.prepareStatement(updStmt);
							}
							else
							{
								insertOnly = true;
								iLogger.update(null, "Not using an UPDATE: no columns to update.");
							}
						}
							
						try
						{
							if (update != null)
							{
								// SET values take positions 1..n and the key values follow; with 3
								// update columns and 2 key columns, the keys bind at positions 4
								// and 5.
								for (int upd = 0; upd < updateColumns.length; upd++)
								{
									String value = chldVals.get(updateColumns[upd]);
									StmSetObject(update, upd+1, iTabSch.GetColumnType(updateColumns[upd]), value, dtf);
								}
								for (int whr = 0; whr < whereColumns.length; whr++)
								{
									String value = chldVals.get(whereColumns[whr]);
									StmSetObject(update, updateColumns.length + whr+1, iTabSch.GetColumnType(whereColumns[whr]), value, dtf);
								}
								// executeUpdate returns the number of rows changed, so okUpdates
								// counts rows rather than records, and an update that matches no
								// row is not counted as failed.
								okUpdates = okUpdates + update.executeUpdate();
							}
						}
						catch (SQLException lE)
						{
							// Only the first two failures log both exceptions; the third logs a
							// marker, and later ones are counted but not logged.
							failed++;
							if   (failed < 3)
							{
								// normally this is enough
								iLogger.update(null, "INSERT INTO failed:");
								iLogger.update(null, ee.toString());
								iLogger.update(null, "UPDATE failed:");
								iLogger.update(null, lE.toString());
							}
							else if (failed == 3)
							{
								// in case of a lot of fails display this
								iLogger.update(null, "... more failures...");
							}
						}

					}
				}
			}
		}
		finally
		{
			if   (update != null)
			{
				// A failure here is swallowed so that insertInto is still closed; a failure
				// closing insertInto is passed on to the caller.
				try { update.close(); }
				catch (SQLException swallow) {}
			}
			if   (insertInto != null)
			{
				insertInto.close();
			}
		}
		
		if   (okInserts > 0) iLogger.update(null, "inserted rows:" + okInserts);
		if   (okUpdates > 0) iLogger.update(null, "updated rows:" + okUpdates);
		if   (failed    > 0) iLogger.update(null, "failed rows:"  + failed);
		
		// The result is the number of records whose fallback UPDATE threw.
		return failed;
	}
	
	private static void StmSetObject(PreparedStatement aSm, int aParPos, int aType, String aValue, DatatypeFactory aDTF) throws Exception
	{
		// A null value becomes SQL NULL of the column's type. Timestamps are parsed as XML Schema
		// dateTime text, CLOBs are streamed from the string, BLOBs are Base64-decoded, and any
		// other type is passed as text so the driver converts it to the column type.
		if		(aValue == null)
		{
			aSm.setNull(aParPos, aType);
		}
		else if	(aType == Types.TIMESTAMP)
		{
			XMLGregorianCalendar xgcal = aDTF.newXMLGregorianCalendar(aValue);
			GregorianCalendar cal = xgcal.toGregorianCalendar();
			Date d = cal.getTime();
			aSm.setObject(aParPos, DB_TDB.Date2Timestamp(d), aType);
		}
		else if	(aType == Types.CLOB)
		{
			aSm.setCharacterStream(aParPos, new StringReader(aValue), aValue.length());
		}
		else if	(aType == Types.BLOB)
		{
			aSm.setBytes(aParPos, Base64.decode(aValue));
		}
		else
		{
			aSm.setObject(aParPos, aValue, aType);
		}
	}

	// building where clause by columns
	private static DB_TFilterSet ConstructWhereClause(String[] whereCols)
	{
		// construct the where-clause
		DB_TFilterSet set = new DB_TFilterSet();
		// Filters are added from the last key column to the first; each one after the first added
		// is followed by AddAnd.
		for (int col = whereCols.length-1; col >= 0; col--)
		{
			set.Add(new DB_TFilter(whereCols[col], " = ", null));
			if     (col < whereCols.length - 1)
			        set.AddAnd();
		}
		return set;
	}


	// calculation of the columns to use for the where clause of the updates
	private String[] CalcWhereColsForUpd() throws Exception
	{
		ResultSet rs;
		ArrayList<String> arrResult = new ArrayList<String>(5);
		rs = iDB.getBestRowIdentifier(iConn, iTabSch.GetTableName());
		while (rs.next()) 
		{
			// The second column of each row is taken as a key column name; if no rows come back,
			// the result is empty.
			arrResult.add(rs.getString(2));
		}
		rs.close();
		String[] result = new String[arrResult.size()];
		arrResult.toArray(result);
		return result;
	}

	// calculation of the columns to be updated( must be all columns except the key-columns )
	private String[] CalcUpdColsForUpd(String[] aKeyCols) throws Exception
	{
		short antCols = iTabSch.GetAntColumns();
		ArrayList<String> arrResult = new ArrayList<String>(antCols);
		for	(int col = 0; col < antCols; col++)
		{
			boolean isKey = false;
			String  colNam = iColNames[col];
			// Key columns are matched by exact, case-sensitive name.
			for	(int key = 0; !isKey && key < aKeyCols.length; key++)
			{
				isKey = colNam.equals(aKeyCols[key]);
			}
			if (!isKey)
			{
				arrResult.add(iColNames[col]);
			}
		}
		
		String[] result = new String[arrResult.size()];
		arrResult.toArray(result);
		return result;
	}
	
	private static void ExtractValuesFromXML(Element aEl, HashMap<String,String> aTable)
	{
		Element el;
		String a, value; 
		Object key;
		aTable.clear();
		for (Node node = aEl.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element)
			{
				el = (Element)node;
				// isNull="1" gives a null value, while an element with no text node gives an empty
				// string instead.
				if      ("1".equals(el.getAttribute("isNull")))	value = null;
				else
				{
					// retrieve the column value
					value = GetElText(el);
					if (value == null)
						value = "";
				}
				a = el.getAttribute("n");
				key = a;
				aTable.put(key.toString(), value);
				// Each value is stored under the n attribute as written and again upper-cased, so
				// n="Price" is found under both "Price" and "PRICE" when columns are looked up by
				// schema name.
				key = a.toUpperCase();
				aTable.put(key.toString(), value);
			}
		}
	}

	private static String GetElText(Element aEl)
	{
		Text 	txt;
		String 	result;
		
		txt = GetElTextAsEl(aEl);
		if  (txt != null)
		     result = txt.getNodeValue();
		else result = null;
			
		return result;
	}

	private static Text GetElTextAsEl(Element aEl)
	{
		Node child;
		Text result = null;
		
		if  (aEl != null)
		{
			child = aEl.getFirstChild();
			while   (result == null && child != null)
			{
				// Only the first direct text child is used, so a value split over several text
				// nodes returns only its first part.
				if (child.getNodeType() == Node.TEXT_NODE)
					 result = (Text) child;
				else child = child.getNextSibling();
			}
		}
		return result;
	}	

	public static String CalcTabNamFromSelect(String aSelect)
	{
		String result = null;
		// DOTALL lets the select span several lines. The greedy leading .* makes the last " from "
		// win, so "select a from T1 where b in (select c from T2)" yields "T2)".
		Pattern pattern = Pattern.compile("(?i).*\\s+from\\s+(\\S+).*", 
				Pattern.DOTALL );
		Matcher matcher = pattern.matcher(aSelect);
		if (matcher.matches())
			result = matcher.group(1);
		return result;
	}
}
