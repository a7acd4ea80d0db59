/*
 * Builds the ORDER BY part of an SQL statement from columns added one by one, and writes or reads
 * that column list in packed and human-readable stream form. Add stores each column as three
 * consecutive vector elements, and AsString walks them three at a time. The pack and write methods
 * emit the version and then the whole vector, and the read methods take them back in that same
 * order.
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

public class DB_TOrderBy implements BG_IPackable, BG_IHumanReadable, Serializable { 
    private static final long serialVersionUID = 689114431609082650L;
	private static final Byte sVers1 = 1;					// file version
    private Byte iVersion	= sVers1;
    /**
     * Flat list of triples: table name (may be null), column name and a Boolean. Add keeps its
     * size a multiple of three, which AsString relies on.
     */
    private Vector iCols = new Vector(4);

    public void Add	( String _aTabName , String _aColName , boolean _aAscending )
	{
	    iCols.addElement(_aTabName);
	    iCols.addElement(_aColName);
	    iCols.addElement( (_aAscending ? Boolean.TRUE : Boolean.FALSE) );
    	}
    public String AsString()
	{
	    if ( iCols.size() <= 0 )
	    	return "";
	    StringBuffer aDummy = new StringBuffer(60);
	    aDummy.append( " ORDER BY " );
	    for ( int i=0; i<iCols.size();  )
	    {
    		String aFC = (String)iCols.elementAt(i++);
		String aC  = (String)iCols.elementAt(i++);
		boolean aD = ((Boolean)iCols.elementAt(i++)).booleanValue();
		// After the first triple i is 3, so a comma goes before every later column only. For
		// example, Add("T","a",false) then Add(null,"b",true) gives " ORDER BY T.a,b DESC ".
		if ( i > 3 )
		    aDummy.append(",");
		// A null table name leaves the column unqualified.
		if ( aFC != null )
		{
		    aDummy.append(aFC);
		    aDummy.append(".");
		}
		// Write the column itself
		aDummy.append(aC);
		// Attention: empty string where non desc for asc order ..
		if ( aD )
		    aDummy.append(" DESC ");
	    }
	    return aDummy.toString();
    	}

    /**
     * write the object
     * @param _aOS
     * @throws IOException
     */
public void		BG_Pack(BG_IOutputStream _aOS) throws IOException {
	_aOS.WriteObject(iVersion);
    	_aOS.WriteObject(iCols);
}

    	/**
    	 * read the object
    	 * @param _aIS
    	 * @throws IOException
    	 */
public void		BG_UnPack(BG_IInputStream _aIS) throws IOException {
	Object o = _aIS.ReadObject();
    	// The version is taken only when the first object is a Byte; otherwise iVersion keeps its
    	// current value.
    	if (o instanceof Byte)
	{
	    iVersion = (Byte)o;
	}
	iCols = (Vector)_aIS.ReadObject();
    }

    
    /**
     * Writes the object in human readable form.
     * @throws IOException
     */
public void BG_WriteTo(PrintWriter aOut) throws IOException {
    	BG_THumanReadableOutputStream aOS = new BG_THumanReadableOutputStream(aOut);
	aOS.WriteObject(iVersion);
    	aOS.WriteObject(iCols);
    }
public void		BG_ReadFrom(StreamTokenizer  aIn) throws IOException, BG_EHRSyntaxError {
    	BG_THumanReadableInputStream aIS = new BG_THumanReadableInputStream(aIn);
	Object o = aIS.ReadObject();
	if (o instanceof Byte)
	{
	    iVersion = (Byte)o;
	}
	iCols = (Vector)aIS.ReadObject();
    }
}
