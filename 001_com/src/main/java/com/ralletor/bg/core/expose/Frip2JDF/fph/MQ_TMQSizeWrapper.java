package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Hashtable;

public final class MQ_TMQSizeWrapper implements java.lang.Cloneable, BG_IPackable, BG_IHumanReadable
{

private final static Short sVersion1 = new Short((short) 1);

/**
 * Indexed in the same order as PL_IIF.sMQSizesCols. The setters read indices 1, 2, 4 and 5, so any
 * array given to SetLengths needs at least six entries.
 */
private static int[] sLengths;
static
{
	sLengths = new int[PL_IIF.sMQSizesCols.length];
	for (int i = 0; i < sLengths.length; i++)
	{
		sLengths[i] = -1;
	}
}

/**
 * Replaces the limits for every instance. The array is stored as given, not copied.
 */
public static void SetLengths(int[] aLengths)
{
	sLengths = aLengths;
}

/**
 * Each flag is a distinct bit, so several can be combined in iDirtyFlags and tested with a mask.
 */
public static final int sFId = 0x01;
public static final int sFMQName = 0x02;
public static final int sFName = 0x04;
public static final int sFEnabled = 0x08;
public static final int sFCDI = 0x10;
public static final int sFDrum = 0x20;
public static final int sFHeight = 0x40;
public static final int sFWidth = 0x80;

		public static final String sName = PL_IIF.sMQSizesCols[2];
		public static final String sEnabled = PL_IIF.sMQSizesCols[3];
		public static final String sCDI = PL_IIF.sMQSizesCols[4];
		public static final String sDrum = PL_IIF.sMQSizesCols[5];
		public static final String sHeight = PL_IIF.sMQSizesCols[6];
		public static final String sWidth = PL_IIF.sMQSizesCols[7];

private String iId;
private String iMQName;
private String iName;
private String iEnabled;
private String iCDI;
private String iDrum;
private Double iHeight;
private Double iWidth;

private int iDirtyFlags;

//construct an object of type MQ_TMQSizeWrapper
public MQ_TMQSizeWrapper()
{
	iDirtyFlags = 0;
}

//is it the same ?
public boolean equals(Object _other)
{
	boolean res = false;
	// Equality depends only on the id, so an object without an id equals nothing, not even itself.
	if ((iId != null) && (_other != null) && (_other instanceof MQ_TMQSizeWrapper))
	{
		res = iId.equals(((MQ_TMQSizeWrapper) _other).getId());
	}
	return res;
}

//clone this object
public Object clone() throws CloneNotSupportedException
{
	// Copies field references and the dirty flags into the clone.
	return super.clone();

}

//get the identifier of this object.
//@return		a string key for this object.
public String getId()
{
	return iId;
}

//get the name for MQ
public String getMQName()
{
	return iMQName;
}

//get the name of this object
public String getName()
{
	return iName;
}

//get the CDI
public String getCDI()
{
	return iCDI;
}

//get the drum
public String getDrum()
{
	return iDrum;
}

//get the height, -1 if not set
public double getHeight()
{
	return iHeight != null ? iHeight.doubleValue() : -1;
}

//get the width, -1 if not set
public double getWidth()
{
	return iWidth != null ? iWidth.doubleValue() : -1;
}

//Is this object enabled ?
public boolean isEnabled()
{
	return (MQ_TMQSizeWrapper.this.iEnabled != null && MQ_TMQSizeWrapper.this.iEnabled.equals("Y"));
}

//Set the identifier of this object.
//@param		the identifier to set
public void setId(String _value)
{
	iId = _value;
}

//Set the name of this object.
public void setName(String _value)
{
	// The comparison uses the truncated value, so input that truncates to the current name does
	// not mark it dirty.
	String truncVal = Truncate(_value, sLengths[2]);
	boolean aEquals = false;
	if (truncVal != null)
	{
		aEquals = truncVal.equals(iName);
	}
	else if (iName == null)
	{
		aEquals = true;
	}

	if (aEquals == false)
	{
		iName = truncVal;
		iDirtyFlags |= sFName;
	}
}

//Set the MQName of this object.
public void setMQName(String _value)
{
	String truncVal = Truncate(_value, sLengths[1]);
	boolean aEquals = false;
	if (truncVal != null)
	{
		aEquals = truncVal.equals(iMQName);
	}
	else if (iMQName == null)
	{
		aEquals = true;
	}

	if (aEquals == false)
	{
		iMQName = truncVal;
		iDirtyFlags |= sFMQName;
	}
}

//Set the CDI of this object.
public void setCDI(String _value)
{
	String truncVal = Truncate(_value, sLengths[4]);
	boolean aEquals = false;
	if (truncVal != null)
	{
		aEquals = truncVal.equals(iCDI);
	}
	else if (iCDI == null)
	{
		aEquals = true;
	}

	if (aEquals == false)
	{
		iCDI = truncVal;
		iDirtyFlags |= sFCDI;
	}
}

//Set the drum of this object.
public void setDrum(String _value)
{
	String truncVal = Truncate(_value, sLengths[5]);
	boolean aEquals = false;
	if (truncVal != null)
	{
		aEquals = truncVal.equals(iDrum);
	}
	else if (iDrum == null)
	{
		aEquals = true;
	}

	if (aEquals == false)
	{
		iDrum = truncVal;
		iDirtyFlags |= sFDrum;
	}
}

//Set the height of this object.
public void setHeight(double _value)
{
	// getHeight() returns -1 while unset, so setting -1 (within 0.000001) on an unset height
	// leaves it null and not dirty.
	boolean aEquals = (Math.abs(getHeight() - _value) <= 0.000001) ? true : false;
	if (aEquals == false)
	{
		iHeight = new Double(_value);
		iDirtyFlags |= sFHeight;
	}
}

//Set the width of this object.
public void setWidth(double _value)
{
	boolean aEquals = (Math.abs(getWidth() - _value) <= 0.000001) ? true : false;
	if (aEquals == false)
	{
		iWidth = new Double(_value);
		iDirtyFlags |= sFWidth;
	}
}

//Set the *enabled* flag of this object.
public void setEnabled(boolean _value)
{
	// A null flag reads as "N" here, so setting false on a never-set flag stores "N" without
	// marking it dirty, while setting true marks it dirty. Dirty is raised only when currVal ends
	// false, meaning the stored value really changed.
	boolean currVal = true;
	if (MQ_TMQSizeWrapper.this.iEnabled != null && MQ_TMQSizeWrapper.this.iEnabled.equals("Y"))
	{
		currVal = _value;
	}
	else
	{
		currVal = !_value;
	}
	MQ_TMQSizeWrapper.this.iEnabled = _value ? "Y" : "N";
	if (currVal == false)
	{
		iDirtyFlags |= sFEnabled;
	}
}

//Check if a field is dirty.
private boolean IsDirty(int _what)
{
	return (iDirtyFlags & _what) != 0;

}

//Clear all dirty flags.
public void ClearDirtyFlags()
{
	iDirtyFlags = 0;
}

//Clear one dirty flag
public void ClearDirtyFlag(int _what)
{
	iDirtyFlags = iDirtyFlags & (~_what);
}

//packs this object to stream
public final void BG_Pack(BG_IOutputStream _stream) throws IOException
{
	_stream.WriteObject(sVersion1);
	// The dirty flags travel with the data, so the receiver knows which fields changed.
	_stream.PushBG_TInt32(iDirtyFlags);
	_stream.WriteObject(iId);
	_stream.WriteObject(iMQName);
	_stream.WriteObject(iName);
	_stream.WriteObject(iEnabled);
	_stream.WriteObject(iCDI);
	_stream.WriteObject(iDrum);
	_stream.WriteObject(iHeight);
	_stream.WriteObject(iWidth);
}

//unpack an object from stream
public final void BG_UnPack(BG_IInputStream _stream) throws IOException
{
	// Fields must be read in exactly the order BG_Pack writes them. The version is read but not
	// checked.
	Short aVersion = (Short) _stream.ReadObject();
	iDirtyFlags = _stream.PullBG_TInt32();
	iId = (String) _stream.ReadObject();
	iMQName = (String) _stream.ReadObject();
	iName = (String) _stream.ReadObject();
	iEnabled = (String) _stream.ReadObject();
	// CDI and drum are assigned only when a String arrives, so a null or other object keeps the
	// previous value.
	Object anObject = _stream.ReadObject();
	if (anObject instanceof String)
	{
		iCDI = (String) anObject;
	}

	anObject = _stream.ReadObject();
	if (anObject instanceof String)
	{
		iDrum = (String) anObject;
	}

	iHeight = (Double) _stream.ReadObject();
	iWidth = (Double) _stream.ReadObject();
}

//Write an object in human readable form
//@param _stream	the stream to write the object to
public void BG_WriteTo(PrintWriter _stream) throws IOException
{
	BG_THumanReadableOutputStream aStream = new BG_THumanReadableOutputStream(_stream);
	String aNL = aStream.IndentString();

	aStream.WriteRawln("");
	aStream.WriteRaw(aNL);
	aStream.WriteRaw("[ Version ] = ");
	aStream.WriteObject(sVersion1);

	aStream.WriteRaw(aNL);
	aStream.WriteRaw("[ DirtyFlags ] = ");
	aStream.WriteObject(new Integer(iDirtyFlags));

	aStream.WriteRaw(aNL);
	aStream.WriteRaw("[ Id ] = ");
	aStream.WriteObject(iId);

	aStream.WriteRaw(aNL);
	aStream.WriteRaw("[ MQName ] = ");
	aStream.WriteObject(iMQName);

	aStream.WriteRaw(aNL);
	aStream.WriteRaw("[ Name ] = ");
	aStream.WriteObject(iName);

	aStream.WriteRaw(aNL);
	aStream.WriteRaw("[ Enabled ] = ");
	aStream.WriteObject(iEnabled);

	aStream.WriteRaw(aNL);
	aStream.WriteRaw("[ CDI ] = ");
	aStream.WriteObject(iCDI);

	aStream.WriteRaw(aNL);
	aStream.WriteRaw("[ Drum ] = ");
	aStream.WriteObject(iDrum);

	aStream.WriteRaw(aNL);
	aStream.WriteRaw("[ Height ] = ");
	aStream.WriteObject(iHeight);

	aStream.WriteRaw(aNL);
	aStream.WriteRaw("[ Width ] = ");
	aStream.WriteObject(iWidth);

}

//Wraps the tokenizer in a human readable input stream; no fields are read.
//@param _stream	the tokenizer to wrap
public void BG_ReadFrom(StreamTokenizer _stream) throws IOException, BG_EHRSyntaxError
{
	new BG_THumanReadableInputStream(_stream);
}

//Generate a dictionary with the dirty fields names as keys and their values
//as values.

//@return The dictionary of fields and values to update, or null if none is dirty.
public Hashtable GetColsToUpd()
{
	// Id and MQName are never included, even when their dirty bits are set.
	Hashtable aRet = new Hashtable(5);

	if (IsDirty(sFName) && iName != null)
	{
		aRet.put(sName, iName);
	}
	if (IsDirty(sFEnabled))
	{
		aRet.put(sEnabled, iEnabled);
	}
	if (IsDirty(sFCDI) && iCDI != null)
	{
		aRet.put(sCDI, iCDI);
	}
	if (IsDirty(sFDrum) && iDrum != null)
	{
		aRet.put(sDrum, iDrum);
	}
	if (IsDirty(sFHeight))
	{
		aRet.put(sHeight, iHeight);
	}
	if (IsDirty(sFWidth))
	{
		aRet.put(sWidth, iWidth);
	}

	// Callers get null rather than an empty table when nothing is dirty.
	if (aRet.size() <= 0)
	{
		aRet = null;
	}
	return aRet;
}

//Fill a dictionary with all non-null fields names as keys and their values
//as values.

//@param 	_dict	the dictionary to fill in
public void ToDict(Hashtable _dict)
{
	// Locks the dictionary while the entries are added. Null fields are skipped because a
	// Hashtable rejects null values.
	synchronized (_dict)
	{
		if (iId != null)
		{
			_dict.put(PL_IIF.sMQSizesCols[0], iId);
		}
		if (iMQName != null)
		{
			_dict.put(PL_IIF.sMQSizesCols[1], iMQName);
		}
		if (iName != null)
		{
			_dict.put(PL_IIF.sMQSizesCols[2], iName);
		}
		if (iEnabled != null)
		{
			_dict.put(PL_IIF.sMQSizesCols[3], iEnabled);
		}
		if (iCDI != null)
		{
			_dict.put(PL_IIF.sMQSizesCols[4], iCDI);
		}
		if (iDrum != null)
		{
			_dict.put(PL_IIF.sMQSizesCols[5], iDrum);
		}
		if (iHeight != null)
		{
			_dict.put(PL_IIF.sMQSizesCols[6], iHeight);
		}
		if (iWidth != null)
		{
			_dict.put(PL_IIF.sMQSizesCols[7], iWidth);
		}
	}
}

/**
 * Truncate the string _str to _max length
 * @return The string truncated.
 * @param	_str		The String to truncate.
 * @param	_max		The max size of the returned string.
 */
private static final String Truncate(String _str, int _max)
{
	if (_str == null)
	{
		return _str;
	}

	// A negative limit means no limit, and the static block fills every limit with -1, so nothing
	// is truncated until SetLengths supplies real sizes. For example, "ABCDEF" with limit 4
	// becomes "ABCD".
	if (_max < 0)
	{
		return _str;
	}

	if (_str.length() < _max)
	{
		return _str;
	}

	return _str.substring(0, _max);
}
}
