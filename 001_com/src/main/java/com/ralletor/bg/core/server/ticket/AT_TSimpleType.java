/*
 * Describes one scalar parameter type as a Type value plus a smart flag, and turns input text into
 * a value of that type. The two fields travel in two forms: a packed binary form led by a version
 * number, and a readable 'key = value' block that ends at '}'. determineParameterType maps an
 * existing value's class back to a Type, while convert goes the other way from a string.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TInterval;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt64;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.dorviza.utl.crypto.secdc;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;

public class AT_TSimpleType implements AT_ITypeInfo, Serializable,
		BG_IPackable, BG_IHumanReadable {

	/**
	 * Declared order matters: BG_Pack writes a constant's ordinal and BG_UnPack indexes values()
	 * with it, so inserting or reordering constants changes what stored data decodes to.
	 */
	public enum Type {
		Implicit,
		Password,
		Int8,  // byte
		Int16, // short
		Int32, // int
		Int64, // long
		UInt8, // unsigned byte
		UInt16,// unsigned short
		UInt32,// unsigned int
		UInt64,// unsigned long
		String,
		Float,
		Double,
		Boolean,
		SmartText,
		UInt32Duration,
		DateTime,
		SeparationName,
		LayerName,
		SoapBlob,
		EncryptedPassword
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Written first by BG_Pack; only streams of version 2 or later carry the smart flag after the
	 * type ordinal.
	 */
	private static final long sVersion = 2;

	/**
	 * Implicit matches no case in convert, so an untouched instance converts every non-smart input
	 * to null.
	 */
	private Type iType = Type.Implicit;

	/** Smart or specific parameters */
	private boolean iSmart = false;

	public AT_TSimpleType() {
		super();
	}

	public AT_TSimpleType(Type aType) {
		super();
		iType = aType;
	}

	public AT_TSimpleType(Type aType, boolean aSmart) {
		super();
		iType = aType;
		iSmart = aSmart;
	}

	public Type getType() {
		return iType;
	}
	
	public void setType(Type aType) {
		iType = aType;
	}
	
	public boolean isSmart() {
		return iSmart;
	}

	public void setSmart(boolean aSmart) {
		iSmart = aSmart;
	}

	@Override
	public int hashCode() {
		final int aPrime = 31;
		int aResult = 1; 
		aResult = aPrime * aResult + (iSmart ? 1231 : 1237); 
		aResult = aPrime * aResult + ((iType == null) ? 0 : iType.hashCode()); 
		return aResult;
	}

	@Override
	public boolean equals(Object aObject) {
		if (this == aObject)
			return true; 
		if (aObject == null)
			return false; 
		if (getClass() != aObject.getClass())
			return false;
		AT_TSimpleType other = (AT_TSimpleType) aObject;
		if (iSmart != other.iSmart)
			return false;
		if (iType != other.iType)
			return false;
		return true;
	}

	/**
	 * Read a 'key = value' line (The '=' sign is read here)
	 * 
	 * @param aTokenizer the stream tokenizer
	 * @param aToken the first token to use.
	 * @return the key string.
	 * @throws IOException
	 *           thrown by tokenizer
	 * @throws BG_EHRSyntaxError
	 *           if there is a syntax error
	 */
	private String readTag(StreamTokenizer aTokenizer, int aToken) throws IOException,
			BG_EHRSyntaxError {
		// The current token must be a word, which becomes the tag; any other token fails. The '='
		// is consumed next, and the value is left unread for the caller's stream.
		Object aKey = null;
		switch (aToken) {
		case StreamTokenizer.TT_WORD:
			aKey = aTokenizer.sval;
			break;

		default:
			throw new BG_EHRSyntaxError("Unexpected character at line "
					                    + aTokenizer.lineno());
		}

		// consume equal sign
		aToken = aTokenizer.nextToken();
		if (aToken != '=') {
			throw new BG_EHRSyntaxError("Missing = at line "
          			                    + aTokenizer.lineno());
		}

		return (String) aKey;
	}


	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// This text is also getName's result, for example "Type=Int32,Smart=false".
		StringBuffer aBuffer = new StringBuffer(80); 
		aBuffer.append("Type="); 
		aBuffer.append(iType); 
		aBuffer.append(","); 
		aBuffer.append("Smart=");
		aBuffer.append(iSmart);
		return aBuffer.toString();
	}

	/**
	 * @see com.ralletor.bg.core.server.ticket.AT_ITypeInfo#getName()
	 */
	public String getName() {
		return toString();
	}

	// BG_IPackable implementation

	/**
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_Pack(com.ralletor.bg.core.server.bgtypes.BG_IOutputStream)
	 */
	public void BG_Pack(BG_IOutputStream aStream) throws IOException {
		aStream.WriteObject(new Long(sVersion));
		aStream.PushBG_TInt32(iType.ordinal());
		aStream.PushBG_TBool(isSmart());
	}

	/**
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_UnPack(com.ralletor.bg.core.server.bgtypes.BG_IInputStream)
	 */
	public void BG_UnPack(BG_IInputStream aStream) throws IOException {
		long aVersion = ((Long) aStream.ReadObject()).longValue();
		
		int aTypeValue = aStream.PullBG_TInt32();
		// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
		iType = Type.values()[aTypeValue];
		
		// Version 1 data has no flag, so iSmart keeps the value it held before the call, which is
		// false on a freshly built instance.
		if (aVersion>=2) {
			setSmart(aStream.PullBG_TBool());
		}
	}

	// BG_IHumanReadable implementation
	
	/**
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_ReadFrom(
	 *      java.io.StreamTokenizer)
	 */
	public void BG_ReadFrom(StreamTokenizer aTokenizer) throws IOException,
			BG_EHRSyntaxError {
		BG_THumanReadableInputStream anInputStream = new BG_THumanReadableInputStream(
				aTokenizer);

		// Reads tag/value pairs until '}'. Tags may come in any order or be left out, and a tag
		// given twice keeps its last value.
		int aToken = aTokenizer.nextToken();
		while (aToken != '}') {
			String anTag = readTag(aTokenizer, aToken);

			if ("Type".equals(anTag)) {
				// valueOf needs an exact constant name such as "UInt32"; any other text throws
				// IllegalArgumentException.
				iType = Type.valueOf((String) anInputStream.ReadObject());
			} else if ("Smart".equals(anTag)) {
				iSmart = ((Boolean) anInputStream.ReadObject()).booleanValue();
			} else {
				throw new BG_EHRSyntaxError("Unknown keyword " + anTag
						+ " at line " + aTokenizer.lineno());
			}

			aToken = aTokenizer.nextToken();
		}

		// push '}' back
		aTokenizer.pushBack();		
	}

	/**
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_WriteTo(java.io.PrintWriter)
	 */
	public void BG_WriteTo(PrintWriter aWriter) throws IOException {
		BG_THumanReadableOutputStream anOutputStream = new BG_THumanReadableOutputStream(
				aWriter);
		// Fields are written one indent level deeper than the caller's, and DecrementIndent
		// restores that level. No '}' is written here, which matches BG_ReadFrom stopping before
		// it.
		String anIndent = anOutputStream.IncrementIndent();
		anOutputStream.WriteRawln("");

		anOutputStream.WriteRaw(anIndent + "Type = ");
		anOutputStream.WriteObject(iType.toString());

		anOutputStream.WriteRaw(anIndent + "Smart = ");
		anOutputStream.WriteObject(Boolean.valueOf(isSmart()));

		anOutputStream.DecrementIndent();
	}

	/**
	 * Returns null for null or for any class not listed. A String always maps to Type.String, so
	 * the other text-like types are never returned.
	 */
	public static Type determineParameterType(Object aValue) {
		Type iRet = null;

		if (aValue instanceof BG_TUInt8) {
			iRet = Type.UInt8;
		} else if (aValue instanceof BG_TUInt16) {
			iRet = Type.UInt16;
		} else if (aValue instanceof BG_TUInt16) {
			iRet = Type.UInt16;
		} else if (aValue instanceof BG_TUInt32) {
			iRet = Type.UInt32;
		} else if (aValue instanceof BG_TUInt64) {
			iRet = Type.UInt64;
		} else if (aValue instanceof Byte) {
			iRet = Type.Int8;
		} else if (aValue instanceof Short) {
			iRet = Type.Int16;
		} else if (aValue instanceof Integer) {
			iRet = Type.Int32;
		} else if (aValue instanceof Long) {
			iRet = Type.Int64;
		} else if (aValue instanceof String) {
			iRet = Type.String;
		} else if (aValue instanceof Float) {
			iRet = Type.Float;
		} else if (aValue instanceof Double) {
			iRet = Type.Double;
		} else if (aValue instanceof Boolean) {
			iRet = Type.Boolean;
		} else if (aValue instanceof Date) {
			iRet = Type.DateTime;
		}

		return iRet;
	}

	/**
	 * Convert the given string into a java.lang object or
	 * BG_T Type object.
	 *
	 * @param aInput the string to convert
	 * @return a java.lang or BG_T Object of correct type.
	 */
	public Object convert(String aInput) {
		Object iRet = null;

		// Smart types skip conversion and return the input string unchanged, whatever iType is.
		if (isSmart()) {
			iRet = aInput;
		} else {
			// Implicit and SoapBlob match no case and yield null. Bad numeric text throws
			// NumberFormatException from the parse calls.
			switch (iType) {
		    case Boolean:
		    	iRet =  Boolean.valueOf(aInput);
		    	break;
		    case DateTime:
		    	// Uses the default locale's date-time style, so the accepted text depends on the
		    	// JVM locale. A failed parse is rethrown unchecked, with the input in the message.
		    	java.text.DateFormat iFormatter = DateFormat.getDateTimeInstance();
			    try {
			    	iRet = iFormatter.parse(aInput);
			      }
		          catch (java.text.ParseException e) {
		          throw new RuntimeException("The specified argument cannot be converted to a DateTime:" + aInput, e);
			    }
			    break;
		    case Double:
		    	iRet = Double.valueOf(aInput);
		    	break;
		    case Float:
		    	iRet = Float.valueOf(aInput);
		    	break;
		    case Int16:
		    	iRet = Short.valueOf(aInput);
		    	break;
		    case Int32:
		    	iRet = Integer.valueOf(aInput);
		    	break;
		    case Int64:
		    	iRet = Long.valueOf(aInput);
		    	break;
		    case Int8:
		    	iRet = Byte.valueOf(aInput);
		    	break;
		    case Password:
		    case SeparationName:
		    case LayerName:
		    case SmartText: 
		    case String:
		    	iRet = aInput;
		    	break;
		    case EncryptedPassword:
		    	// The input goes through the imported encrypt routine and is wrapped in a
		    	// BG_TDataBlock, so the result is not a String.
		    	iRet = new BG_TDataBlock(secdc.encrypt(aInput));
		    	break;
		    case UInt8:
		    	// Each unsigned kind is parsed into the next wider signed type so its full range
		    	// fits. For example, "255" as UInt8 becomes the short 255 instead of overflowing a
		    	// byte.
		    	iRet = new BG_TUInt8(Short.parseShort(aInput));
		    	break;
		    case UInt16:
		    	iRet = new BG_TUInt16(Integer.parseInt(aInput));
		    	break;
		    case UInt32:
		    	iRet = new BG_TUInt32(Long.parseLong(aInput));
		    	break;
		    // longValue keeps only the low 64 bits, so "18446744073709551615" becomes the long -1,
		    // which has the same bit pattern.
		    case UInt64:
		    	// Any fraction is dropped, so "12.9" gives 12.
		    	iRet = new BG_TUInt64(new BigDecimal(aInput.trim()).toBigInteger().longValue());
		    	break;
		    case UInt32Duration:
		    	iRet = new BG_TInterval(Double.parseDouble(aInput));
		    	break;
			}
		}
		
		return iRet;
	}

}
