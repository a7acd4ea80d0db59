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
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Represents a simple information type.
 */
public class AT_TSimpleType implements AT_ITypeInfo, AT_ISmart, Serializable,
		BG_IPackable, BG_IHumanReadable
{
	private static final long serialVersionUID = 1L;
    /**
     * Version 2 added the smart flag after the type ordinal. BG_UnPack reads the flag only for
     * version 2 or later.
     */
    private static final long sVersion = 2;

	/**
	 * Value types.
	 */
	public enum Type
	{
		/*
		 * Default value (i.e. not specified).
		 */
		Implicit, Password, Int8, Int16, Int32, Int64, UInt8, UInt16, UInt32, UInt64, String, Float, Double, Boolean, SmartText, UInt32Duration, DateTime,
		/**
		 * Separation name
		 */
		SeparationName,
		/**
		 * Layer name
		 */
		LayerName,
		/**
		 * Extensible blob for SOAP arguments
		 */
		SoapBlob,
		/**
		 * Encrypted password
		 */
		EncryptedPassword
	};

	// Type of the value
	private Type iType = Type.Implicit;
	private boolean iSmart = false;

	/**
	 * Default Constructor (for serialization) ...
	 */
	public AT_TSimpleType()
	{
	}

	/**
	 * Constructor
	 * 
	 * @param aType
	 *            type
	 */
	public AT_TSimpleType(AT_TSimpleType.Type aType)
	{
		iType = aType;
		// Only SmartText turns smart on by default. Every other type starts non-smart.
		iSmart = Type.SmartText.equals(aType);
	}

	/**
	 * Constructor
	 * 
	 * @param aType
	 *            The type
	 * @param aSmart
	 *            Whether parameter is smart (may depend on other parameters)
	 */
	public AT_TSimpleType(Type aType, boolean aSmart)
	{
		iType = aType;
		iSmart = aSmart;
	}

	/**
	 * Returns the type
	 * 
	 * @return type
	 */
	public Type getType()
	{
		return iType;
	}

	/**
	 * Sets the type
	 * 
	 * @param aType
	 *            The type
	 */
	public void setType(Type aType)
	{
		iType = aType;
	}

	/**
	 * Returns whether the parameter is smart
	 * 
	 * @return whether the parameter is smart
	 */
	public boolean isSmart()
	{
		return iSmart;
	}

	/**
	 * Sets the smart flag
	 * 
	 * @param aSmart
	 *            The smart flag
	 */
	public void setSmart(boolean aSmart)
	{
		iSmart = aSmart;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses the same two fields as equals. 1231 and 1237 are the Boolean.hashCode values.
		result = prime * result + ((iSmart) ? 1231 : 1237);
		result = prime * result + ((iType == null) ? 0 : iType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AT_TSimpleType other = (AT_TSimpleType) obj;
		if (iSmart != other.iSmart)
			return false;
		if (iType != other.iType)
			return false;
		return true;
	}

	/**
	 * Requires a word token followed by '=' and consumes the '='.
	 */
	private String readTag(StreamTokenizer aTokenizer, int aToken)
			throws IOException, BG_EHRSyntaxError
	{
		String lName = null;

		if (aToken != StreamTokenizer.TT_WORD)
			throw new BG_EHRSyntaxError("Unexpected character at line "
					+ aTokenizer.lineno());

		lName = aTokenizer.sval;
		if (aTokenizer.nextToken() != '=')
			throw new BG_EHRSyntaxError("Missing = at line "
					+ aTokenizer.lineno());
		return lName;
	}

	@Override
	public String toString()
	{
		StringBuilder lStringBuilder = new StringBuilder(80);

		lStringBuilder.append("Type=");
		lStringBuilder.append(iType);
		lStringBuilder.append(",");
		lStringBuilder.append("Smart=");
		lStringBuilder.append(iSmart);
		return lStringBuilder.toString();
	}

	/**
	 * Returns the string representation of the type as its name.
	 * 
	 * @return The string presentation of the type.
	 */
	public String getName()
	{
		// The name is the toString form, for example "Type=Int32,Smart=false". Changing toString
		// therefore changes getName too.
		return this.toString();
	}

	public void BG_Pack(BG_IOutputStream aOutputStream) throws IOException
	{
		aOutputStream.WriteObject(sVersion);
		// The type is packed as its ordinal, so the declaration order of Type is part of the
		// packed format. New constants must be appended after EncryptedPassword.
		aOutputStream.PushBG_TInt32(iType.ordinal());

		aOutputStream.PushBG_TBool(isSmart());
	}

	public void BG_UnPack(BG_IInputStream aInputStream) throws IOException
	{
		Long lVersion = (Long) aInputStream.ReadObject();

		int lTypeInt = aInputStream.PullBG_TInt32();
		// An ordinal outside the enum range throws ArrayIndexOutOfBoundsException.
		iType = Type.values()[lTypeInt];

		// Version 1 data has no smart flag, so iSmart keeps its current value.
		if (lVersion >= 2)
		{
			setSmart(aInputStream.PullBG_TBool());
		}
	}

	/**
	 * Parses the contents of a simple type from the input stream.
	 * 
	 * @param aTokenizer
	 *            The input tokenizer
	 * @throws IOException
	 * @throws BG_EHRSyntaxError
	 */
	public void BG_ReadFrom(StreamTokenizer aTokenizer) throws IOException,
			BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream lInputStream = new BG_THumanReadableInputStream(
				aTokenizer);

		int token = aTokenizer.nextToken();

		while (token != '}')
		{
			String name = readTag(aTokenizer, token);

			if ("Type".equals(name))
			{
				String lTypeName = (String) lInputStream.ReadObject();
				// valueOf needs the exact constant name, for example "UInt32Duration". Any other
				// text throws IllegalArgumentException.
				iType = Type.valueOf(lTypeName);
			}
			else if ("Smart".equals(name))
			{
				// Unboxes the value, so a value that is not a Boolean throws ClassCastException.
				iSmart = (Boolean) lInputStream.ReadObject();
			}
			else
			{
				throw new BG_EHRSyntaxError("Unknown keyword " + name
						+ " at line " + aTokenizer.lineno());
			}

			token = aTokenizer.nextToken();
		}
		// leave the closing brace for the caller
		aTokenizer.pushBack();
	}

	/**
	 * Dumps an object on a stream
	 * 
	 * @param aWriter
	 * @throws IOException
	 */
	public void BG_WriteTo(PrintWriter aWriter) throws IOException
	{
		BG_THumanReadableOutputStream lOutputStream = new BG_THumanReadableOutputStream(
				aWriter);

		String lIndent = lOutputStream.IncrementIndent();

		lOutputStream.WriteRawln("");

		lOutputStream.WriteRaw(lIndent + "Type = ");
		lOutputStream.WriteObject(iType.toString());

		lOutputStream.WriteRaw(lIndent + "Smart = ");
		lOutputStream.WriteObject(Boolean.valueOf(isSmart()));

		lOutputStream.DecrementIndent();
	}

	/**
	 * Helper method to determine the parameter based on the supplied object.
	 * 
	 * @param aParameter
	 *            parameter to be examined
	 * @return parameter type of the supplied parameter
	 */
	public static Type determineParameterType(Object aParameter)
	{
		Type lParameterType = null;
		if (aParameter instanceof BG_TUInt8)
		{
			lParameterType = Type.UInt8;
		}
		else if (aParameter instanceof BG_TUInt16)
		{
			lParameterType = Type.UInt16;
		}
		else if (aParameter instanceof BG_TUInt32)
		{
			lParameterType = Type.UInt32;
		}
		else if (aParameter instanceof BG_TUInt64)
		{
			lParameterType = Type.UInt64;
		}
		else if (aParameter instanceof java.lang.Byte)
		{
			lParameterType = Type.Int8;
		}
		else if (aParameter instanceof java.lang.Short)
		{
			lParameterType = Type.Int16;
		}
		else if (aParameter instanceof java.lang.Integer)
		{
			lParameterType = Type.Int32;
		}
		else if (aParameter instanceof java.lang.Long)
		{
			lParameterType = Type.Int64;
		}
		else if (aParameter instanceof java.lang.String)
		{
			lParameterType = Type.String;
		}
		else if (aParameter instanceof java.lang.Float)
		{
			lParameterType = Type.Float;
		}
		else if (aParameter instanceof java.lang.Double)
		{
			lParameterType = Type.Double;
		}
		else if (aParameter instanceof java.lang.Boolean)
		{
			lParameterType = Type.Boolean;
		}
		else if (aParameter instanceof Date)
		{
			lParameterType = Type.DateTime;
		}
		return lParameterType;
	}

	/**
	 * Converts a string to the correct class.
	 * 
	 * Note: It can only converts standard type.
	 * 
	 * @param aValue
	 *            The string value for the parameter
	 * @return The object to set
	 */
	public Object convert(String aValue)
	{
		Object lValue = null;

		// A smart parameter returns the raw string unchanged, whatever its type.
		if (isSmart())
		{
			lValue = aValue;
		}
		else
		{
			// Numeric parse failures throw NumberFormatException to the caller. Implicit and
			// SoapBlob reach the default branch and return null.
			switch (iType)
			{
				case Int8:
					lValue = java.lang.Byte.valueOf(aValue);
					break;
				case Int16:
					lValue = java.lang.Short.valueOf(aValue);
					break;
				case Int32:
					lValue = java.lang.Integer.valueOf(aValue);
					break;
				case Int64:
					lValue = java.lang.Long.valueOf(aValue);
					break;
				case UInt8:
					// Each unsigned type is parsed with the next wider signed type, so a UInt8 of
					// 200 or a UInt32 of 4000000000 still parses.
					lValue = new BG_TUInt8(java.lang.Short.parseShort(aValue));
					break;
				case UInt16:
					lValue = new BG_TUInt16(java.lang.Integer.parseInt(aValue));
					break;
				case UInt32:
					lValue = new BG_TUInt32(java.lang.Long.parseLong(aValue));
					break;
				case UInt64:
					lValue = new BG_TUInt64(new java.math.BigDecimal(aValue.trim())
							.toBigInteger().longValue());
					break;
				case Float:
					lValue = java.lang.Float.valueOf(aValue);
					break;
				case Password:
				case String:
				case SmartText:
				case SeparationName:
				case LayerName:
					lValue = aValue;
					break;
				case UInt32Duration:
					lValue = new BG_TInterval(java.lang.Double.parseDouble(aValue));
					break;
				case Double:
					lValue = java.lang.Double.valueOf(aValue);
					break;
				case Boolean:
					// This never throws. Any text other than "true", ignoring case, gives false.
					lValue = java.lang.Boolean.valueOf(aValue);
					break;
				case DateTime:
					try
					{
						// Uses the default locale's date-time format. Text that does not parse is
						// wrapped in an unchecked RuntimeException.
						lValue = DateFormat.getDateTimeInstance().parse(aValue);
					}
					catch (ParseException e)
					{
						throw new RuntimeException(
								"The specified argument cannot be converted to a DateTime:"
										+ aValue, e);
					}
					break;
				case EncryptedPassword:
					lValue = new BG_TDataBlock(secdc.encrypt(aValue));
					break;
				default:
					break;
			}
		}
		return lValue;
	}

}
