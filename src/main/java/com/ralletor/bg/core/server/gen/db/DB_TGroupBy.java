/*
 * Holds the columns of a GROUP BY clause as a flat list of table-alias and column-name pairs and
 * renders them as SQL text. The pack and write methods store a version byte followed by the column
 * vector; the unpack and read methods restore them in the same order.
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

public class DB_TGroupBy
	implements BG_IPackable, BG_IHumanReadable, Serializable {

	// Class Constants
	/**
	 * <code>serialVersionUID</code>
	 */
	private static final long serialVersionUID = 6796626645912860717L;
	private static final Byte sVers1 = Byte.valueOf((byte)0x01);
	
	// Instance Attributes
	private Byte	iVersion = DB_TGroupBy.sVers1;
	// pairs of table alias and column name
	private Vector<String>	iCols;
	
	// Public Methods
	public DB_TGroupBy() {
		super();
		this.iCols = new Vector<String>(2);
	}
	
	/**
	 * A null alias is allowed, and the column is then rendered without a qualifier.
	 */
	public void Add(String aTbAlias, String aCol) {
		this.iCols.addElement(aTbAlias);
		this.iCols.addElement(aCol);
	}
	
	public String AsString() {
		String	rv;
		// An empty list gives an empty string, so callers can append the result without checking.
		if (this.iCols.size() <= 0) {
			// default
			rv = "";
		} else {
			StringBuffer	sb = new StringBuffer(60);
			sb.append(" GROUP BY ");
			String	aTab;
			String	aCol;
			// i advances twice per pass, consuming one alias/column pair, which relies on Add
			// always storing pairs. For example, Add("t","a") followed by Add(null,"b") yields "
			// GROUP BY t.a,b".
			for (int i=0; i<this.iCols.size(); ) {
				if (i > 0) {
					sb.append(",");
				}
				aTab = this.iCols.elementAt(i++);
				aCol = this.iCols.elementAt(i++);
				if (aTab != null) {
					sb.append(aTab);
					sb.append(".");
				}
				sb.append(aCol);
			}
			rv = sb.toString();
		}
		return rv;
	}
	
	// BG_IPackable implementation
	@Override
	public void	BG_Pack(BG_IOutputStream aStream) throws java.io.IOException {
		// Pack version
		aStream.WriteObject(this.iVersion);
		aStream.WriteObject(this.iCols);
	}
    
	@Override
	@SuppressWarnings("unchecked")
	public void BG_UnPack(BG_IInputStream aStream) throws java.io.IOException {
		// iVersion keeps its default when the first object read is not a Byte.
		Object	ob = aStream.ReadObject();
		if (ob instanceof Byte) {
		    // Unpack version
			this.iVersion = (Byte)ob; 
		}
		// Unpack columns
		this.iCols = (Vector<String>)aStream.ReadObject();
	}
	
	@Override
	public void BG_WriteTo(PrintWriter aStream) 
		throws java.io.IOException {

		// Writes in the same order as BG_Pack, so BG_ReadFrom can read the values back.
		BG_THumanReadableOutputStream 	stream = new BG_THumanReadableOutputStream(aStream);
		stream.WriteObject(this.iVersion);
		stream.WriteObject(this.iCols);
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public void BG_ReadFrom(StreamTokenizer aStream)
		throws java.io.IOException, BG_EHRSyntaxError {
		
		BG_THumanReadableInputStream stream = new BG_THumanReadableInputStream(aStream);
		Object	ob = stream.ReadObject();
		if (ob instanceof Byte) {
		    // Unpack version
			this.iVersion = (Byte)ob; 
		}
		// Unpack columns
		this.iCols = (Vector<String>)stream.ReadObject();
	}
	
}
