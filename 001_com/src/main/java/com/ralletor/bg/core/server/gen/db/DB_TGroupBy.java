/*
 * Builds an SQL GROUP BY clause from table and column pairs, kept in the order they were added. It
 * moves those pairs through the binary pack format and the human-readable text format. Both
 * writers put the version byte first and the whole column vector second, and the readers take them
 * back in that same order.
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
 * Creates the group by clause.
 */
public class DB_TGroupBy implements BG_IPackable, BG_IHumanReadable, Serializable {
	private static final Byte sVers1 = (byte)1;
	// ------------------
	private Byte iVersion = sVers1;
	/**
	 * Flat list of pairs. Each Add appends the table (which may be null) and then the column, so
	 * the size stays even and AsString reads two entries per step.
	 */
	private Vector<String> iCols = new Vector<String>(2);

	public DB_TGroupBy() {
    }

	public void Add(String aTable, String aColumnName) {
		iCols.addElement(aTable);  //String
		iCols.addElement(aColumnName);
	}
	/**
	 * @return the group by clause or an empty string. Include a leading space when 
	 * non-empty. 
	 */
	public String AsString() {
		// If nothing was added there is no clause at all, so callers can append the result without
		// checking.
		if (iCols.size() <= 0) return "";
		
	    StringBuffer aBuffer = new StringBuffer(60);
		aBuffer.append(" GROUP BY ");
		String aTableName;
		String aColumnName;
		// The index moves on by two inside the body, and a comma goes before every pair but the
		// first. Example: Add("t","a") then Add(null,"b") gives " GROUP BY t.a,b".
		for (int i=0; i<iCols.size(); ) {
	        if (i > 0) aBuffer.append(",");
			aTableName = (String)iCols.elementAt(i++);
			aColumnName = (String)iCols.elementAt(i++);
			// A null table name leaves the column unqualified.
			if (aTableName != null) {				
		 		aBuffer.append(aTableName);
				aBuffer.append('.');
			}
			aBuffer.append(aColumnName);
		}
		return  aBuffer.toString();
	}
	// implementation of BG_IPackable -------------------------------
	public void BG_Pack(BG_IOutputStream ioStream) throws IOException {
		ioStream.WriteObject(iVersion);
		ioStream.WriteObject(iCols);
	}
	public void BG_UnPack(BG_IInputStream ioStream) throws IOException {
		Object aObj = ioStream.ReadObject(); 
		// A leading Byte is taken as the version, and the column vector is read after it in either
		// case.
		if (aObj instanceof Byte) {
			iVersion = (Byte)aObj;
		}
		iCols = (Vector<String>)ioStream.ReadObject();
	}
	// implementation of BG_IHumanReadable -------------------------------
	public void BG_WriteTo(PrintWriter ioStream) throws IOException {
		BG_THumanReadableOutputStream ostr = new BG_THumanReadableOutputStream(ioStream);
		ostr.WriteObject(iVersion);
		ostr.WriteObject(iCols);
	}
	public void BG_ReadFrom(StreamTokenizer ioStream) throws IOException,BG_EHRSyntaxError {
		BG_THumanReadableInputStream ostr = new BG_THumanReadableInputStream(ioStream);
		Object aObj = ostr.ReadObject();
		if (aObj instanceof Byte) {
			iVersion = (Byte)aObj;
		}
		iCols = (Vector<String>)ostr.ReadObject();
	}
	// -------------------------------
}
