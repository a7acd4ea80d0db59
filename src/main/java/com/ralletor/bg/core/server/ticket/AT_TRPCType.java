package com.ralletor.bg.core.server.ticket;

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
import java.util.Hashtable;

/**
 * RPC configuration information.
 */
public class AT_TRPCType implements AT_ITypeInfo, AT_ISmart,
		BG_IHumanReadable, BG_IPackable, Serializable
{
	private static final long serialVersionUID = 1L;

    /**
     * Packed as the first field by BG_Pack. Version 2 added the smart flag, so BG_UnPack reads
     * that flag only when the packed version is 2 or more.
     */
    private static final long sVersion = 2;

    public enum TResultType
	{
		ListOfStrings, ListOfListOfStrings
	};

	private String iServer;
	private String iMethod;
	private Hashtable iParameters;
	private boolean iAddNone;
	private TResultType iResultType;
	private boolean iSmart;

	/**
	 * Initializes an empty instance.
	 */
	public AT_TRPCType()
	{
		// The public constructors and setParameters never leave the table null. BG_ReadFrom and
		// BG_UnPack can still set it to null, and hashCode and equals allow for that.
		iParameters = new Hashtable(1);
		iAddNone = false;
		iResultType = TResultType.ListOfStrings;
		iSmart = false;
	}

	/**
	 * Constructor for a RPC without parameters.
	 * 
	 * @param aServer The RPC server.
	 * @param aMethod The call method.
	 */
	public AT_TRPCType(String aServer, String aMethod)
	{
		this();
		iServer = aServer;
		iMethod = aMethod;
	}

	/**
	 * Constructor for a RPC with parameters.
	 * 
	 * @param aServer The RPC server.
	 * @param aMethod The call method.
	 * @param aParameters The (key, value) pairs.
	 */
	public AT_TRPCType(String aServer, String aMethod, Hashtable aParameters)
	{
		// The null check runs after this(), so a rejected call throws before the server, method or
		// table are assigned.
		this();
		if (aParameters == null)
			throw new NullPointerException("Parameters");
		iServer = aServer;
		iMethod = aMethod;
		iParameters = aParameters;
	}

	/**
	 * Gets whether this content piece is of type smart=true -> smartText
	 * smart=false -> text
	 */
	public boolean isSmart()
	{
		return iSmart;
	}

	/**
	 * Sets the smartness of this content piece.
	 */
	public void setSmart(boolean aSmart)
	{
		iSmart = aSmart;
	}

	/**
	 * Gets the RPC server.
	 * 
	 * @returns The RPC server.
	 */
	public String getServer()
	{
		return iServer;
	}

	/**
	 * Sets the RPC server.
	 * 
	 * @param aServer The RPC server.
	 */
	public void setServer(String aServer)
	{
		iServer = aServer;
	}

	/**
	 * Gets the call method.
	 * 
	 * @returns The call method.
	 */
	public String getMethod()
	{
		return iMethod;
	}

	/**
	 * Sets the call method.
	 * 
	 * @param aMethod The call method.
	 */
	public void setMethod(String aMethod)
	{
		iMethod = aMethod;
	}

	/**
	 * Gets the list of (key, value) pairs.
	 * 
	 * @returns The list of (key, value) pairs.
	 */
	public Hashtable getParameters()
	{
		return iParameters;
	}

	/**
	 * Sets the list of (key, value) pairs.
	 * 
	 * @param aParameters The list of (key, value) pairs.
	 */
	public void setParameters(Hashtable aParameters)
	{
		if (aParameters == null)
			throw new NullPointerException("Parameters");
		iParameters = aParameters;
	}

	/**
	 * Gets whether "None" should be added.
	 * 
	 * @returns Whether "None" should be added.
	 */
	public boolean getAddNone()
	{
		return iAddNone;
	}

	/**
	 * Sets whether "None" should be added.
	 * 
	 * @param aAddNone Whether "None" should be added.
	 */
	public void setAddNone(boolean aAddNone)
	{
		iAddNone = aAddNone;
	}

	/**
	 * Gets the result type.
	 * 
	 * @returns The result type.
	 */
	public TResultType getResultType()
	{
		return iResultType;
	}

	/**
	 * Sets the result type.
	 * 
	 * @param aResultType The result type.
	 */
	public void setResultType(TResultType aResultType)
	{
		iResultType = aResultType;
	}

	/**
	 * Gets the name of the type
	 * 
	 * @returns "RPCType"
	 */
	public String getName()
	{
		return "RPCType";
	}

	/**
	 * Gets a hash code.
	 * 
	 * @returns a hash code.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses the same six fields as equals, so equal objects hash alike. 1231 and 1237 are the
		// values Boolean.hashCode gives for true and false.
		result = prime * result + ((iAddNone) ? 1231 : 1237);
		result = prime * result + ((iMethod == null) ? 0 : iMethod.hashCode());
		result = prime * result
				+ ((iParameters == null) ? 0 : iParameters.hashCode());
		result = prime * result
				+ ((iResultType == null) ? 0 : iResultType.hashCode());
		result = prime * result + ((iServer == null) ? 0 : iServer.hashCode());
		result = prime * result + ((iSmart) ? 1231 : 1237);
		return result;
	}

	/**
	 * Checks for equality.
	 * 
	 * @param obj The other object.
	 * @returns Whether the other object is either equal or not.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass never equals an instance of
		// this class.
		if (getClass() != obj.getClass())
			return false;
		AT_TRPCType other = (AT_TRPCType) obj;
		if (iAddNone != other.iAddNone)
			return false;
		if (iMethod == null)
		{
			if (other.iMethod != null)
				return false;
		}
		else if (!iMethod.equals(other.iMethod))
			return false;
		if (iParameters == null)
		{
			if (other.iParameters != null)
				return false;
		}
		else if (!iParameters.equals(other.iParameters))
			return false;
		if (iResultType == null)
		{
			if (other.iResultType != null)
				return false;
		}
		else if (!iResultType.equals(other.iResultType))
			return false;
		if (iServer == null)
		{
			if (other.iServer != null)
				return false;
		}
		else if (!iServer.equals(other.iServer))
			return false;
		if (iSmart != other.iSmart)
			return false;
		return true;
	}

	/**
	 * Gets a string representation of the type.
	 * 
	 * @returns A string representation of the type.
	 */
	public String toString()
	{
		StringBuilder lStringBuilder;

		lStringBuilder = new StringBuilder();
		lStringBuilder.append("Server:");
		lStringBuilder.append(iServer);
		lStringBuilder.append(" Method:");
		lStringBuilder.append(iMethod);
		lStringBuilder.append(" Parameters:");
		lStringBuilder.append(iParameters);
		lStringBuilder.append(" None:");
		lStringBuilder.append(iAddNone);
		lStringBuilder.append(" ResultType:");
		lStringBuilder.append(iResultType.toString());
		lStringBuilder.append(" Smart:");
		lStringBuilder.append(iSmart);
		return lStringBuilder.toString();
	}

	/**
	 * Reads "tag = value" pairs in any order until the closing brace. Tags that are absent keep
	 * their current values, and an unknown tag throws. If input ends before the brace, readTag
	 * throws because TT_EOF is not a word token.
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

			if ("Server".equals(name))
			{
				iServer = (String) lInputStream.ReadObject();
			}
			else if ("Method".equals(name))
			{
				iMethod = (String) lInputStream.ReadObject();
			}
			else if ("Parameters".equals(name))
			{
				iParameters = (Hashtable) lInputStream.ReadObject();
			}
			else if ("None".equals(name))
			{
				iAddNone = ((Boolean) lInputStream.ReadObject())
						.booleanValue();
			}
			else if ("ResultType".endsWith(name))
			{
				String lResultTypeName = (String) lInputStream.ReadObject();
				// valueOf needs the exact constant name, for example "ListOfListOfStrings". Any
				// other text throws IllegalArgumentException.
				iResultType = TResultType.valueOf(lResultTypeName);
			}
			else if ("Smart".equals(name))
			{
				iSmart = ((Boolean) lInputStream.ReadObject()).booleanValue();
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
	 * Each tag written here must be one that BG_ReadFrom accepts, or the text cannot be read back.
	 */
	public void BG_WriteTo(PrintWriter aWriter) throws IOException
	{
		BG_THumanReadableOutputStream lOutputStream = new BG_THumanReadableOutputStream(
				aWriter);

		String indent = lOutputStream.IncrementIndent();

		lOutputStream.WriteRawln("");

		lOutputStream.WriteRaw(indent + "Server = ");
		lOutputStream.WriteObject(iServer);

		lOutputStream.WriteRaw(indent + "Method = ");
		lOutputStream.WriteObject(iMethod);

		// A null or empty table is not written. Reading the text back then leaves iParameters as
		// it was, which is an empty table after the no-argument constructor.
		if (iParameters != null && !iParameters.isEmpty())
		{
			lOutputStream.WriteRaw(indent + "Parameters = ");
			lOutputStream.WriteObject(iParameters);
		}

		lOutputStream.WriteRaw(indent + "None = ");
		lOutputStream.WriteObject(Boolean.valueOf(iAddNone));

		lOutputStream.WriteRaw(indent + "ResultType = ");
		// Written by name so that BG_ReadFrom can restore it with valueOf.
		lOutputStream.WriteObject(iResultType.toString());

		lOutputStream.WriteRaw(indent + "Smart = ");
		lOutputStream.WriteObject(Boolean.valueOf(iSmart));

		lOutputStream.DecrementIndent();
	}

	/**
	 * The write order must match the read order in BG_UnPack exactly. The result type is packed as
	 * its ordinal, so new TResultType constants must be appended; reordering changes the meaning
	 * of packed data.
	 */
	public void BG_Pack(BG_IOutputStream aOutputStream) throws IOException
	{
		// The long is boxed to a Long, which BG_UnPack casts back.
		aOutputStream.WriteObject(sVersion);
		aOutputStream.WriteObject(iServer);
		aOutputStream.WriteObject(iMethod);
		aOutputStream.WriteObject(iParameters);
		aOutputStream.WriteObject(Boolean.valueOf(iAddNone));

		aOutputStream.PushBG_TInt32(iResultType.ordinal());
		aOutputStream.PushBG_TBool(iSmart);
	}

	public void BG_UnPack(BG_IInputStream aInputStream) throws IOException
	{
		long lVersion = (Long) aInputStream.ReadObject();
		iServer = (String) aInputStream.ReadObject();
		iMethod = (String) aInputStream.ReadObject();
		iParameters = (Hashtable) aInputStream.ReadObject();
		iAddNone = ((Boolean) aInputStream.ReadObject()).booleanValue();
		int lResultTypeInt = aInputStream.PullBG_TInt32();
		// An ordinal outside the enum range throws ArrayIndexOutOfBoundsException.
		iResultType = TResultType.values()[lResultTypeInt];
		// Version 1 data has no smart flag, so iSmart keeps its current value.
		if (lVersion >= 2)
		{
			iSmart = aInputStream.PullBG_TBool();
		}
	}

	/**
	 * Requires a word token followed by '=' and consumes the '=', leaving the tokenizer in front
	 * of the value.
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
}
