/*
 * Builds an SQL ORDER BY clause from columns kept in the order they were added, each with its own
 * descending flag. It moves that column list through the binary pack format and the human-readable
 * text format. Each writer puts the version byte first and the column vector second, and each
 * reader expects the same order.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Vector;

/**
 * Creates the order by clause, with support for multiple columns and a descending 
 * attribute per column.
 */
public class DB_TOrderBy implements BG_IPackable, BG_IHumanReadable, Serializable {
	private static final Byte sVers1 = new Byte((byte)1); 
	// ------------------
	private Byte iVersion = sVers1;
	/**
	 * Flat list with one triple per Add: the table name or null, the column name, and a Boolean
	 * descending flag. AsString depends on this layout and steps three entries at a time.
	 */
	private Vector iCols = new Vector(4);

	public DB_TOrderBy() {
    }
	/**
	 * adds a column to order on; aDesc true orders this column descending.
	 */
	public void Add(String aTable, String aColumnName, boolean aDesc) {
        iCols.addElement(aTable);  //String
        iCols.addElement(aColumnName);
        // The flag is stored as one of the shared Boolean constants, so the packed vector holds
        // plain Boolean values.
        iCols.addElement(aDesc ? Boolean.TRUE : Boolean.FALSE);
	}
	/**
	 * @return the order by clause or an empty string. So include a leading space when 
	 * non-empty. 
	 */
	public String AsString() {
		// Returns an empty string when nothing was added, so the clause can be appended without
		// checks.
		if (iCols.size() <= 0) return "";
		
	    StringBuffer aBuffer = new StringBuffer(60);
		aBuffer.append(" ORDER BY ");
		String aTableName;
		String aColumnName;
		boolean aDesc;
		
		// The comma is written before each triple but the first. Example: Add("t","a",true) then
		// Add(null,"b",false) yields " ORDER BY t.a DESC ,b".
		for (int i=0; i<iCols.size(); ) {
	        if (i > 0) aBuffer.append(",");
			aTableName = (String)iCols.elementAt(i++);
			aColumnName = (String)iCols.elementAt(i++);
			aDesc = ((Boolean)iCols.elementAt(i++)).booleanValue();
			// A null table name leaves the column unqualified.
			if (aTableName != null) {				
		 		aBuffer.append(aTableName);
				aBuffer.append('.');
			}
			aBuffer.append(aColumnName);
			if (aDesc) aBuffer.append(" DESC ");
		}
		return  aBuffer.toString();
	}
	// implementation of BG_IPackable -------------------------------
	public void BG_Pack(BG_IOutputStream ioStream) throws IOException {
		ioStream.WriteObject(iVersion);
		ioStream.WriteObject(iCols);
	}
	public void BG_UnPack(BG_IInputStream ioStream) throws IOException {
		int i = 1;
		Object aObj = ioStream.ReadObject(); 
		// A leading Byte is taken as the version, and the column vector is read next in both
		// cases.
		if (aObj instanceof Byte) {
			iVersion = (Byte)aObj;
			i = iVersion.byteValue();
		}
		iCols = (Vector)ioStream.ReadObject();
	}
	// implementation of BG_IHumanReadable -------------------------------
	public void BG_WriteTo(PrintWriter ioStream) throws IOException {
		BG_THumanReadableOutputStream ostr = new BG_THumanReadableOutputStream(ioStream);
		ostr.WriteObject(iVersion);
		ostr.WriteObject(iCols);
	}
	public void BG_ReadFrom(StreamTokenizer ioStream) throws IOException,BG_EHRSyntaxError {
		BG_THumanReadableInputStream ostr = new BG_THumanReadableInputStream(ioStream);
		int i = 1;
		Object aObj = ostr.ReadObject();
		if (aObj instanceof Byte) {
			iVersion = (Byte)aObj;
			i = iVersion.byteValue();
		}
		iCols = (Vector)ostr.ReadObject();
	}
	// -------------------------------
}
