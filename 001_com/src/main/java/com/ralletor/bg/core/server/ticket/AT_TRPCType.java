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
 * Describes a remote method call: the server, the method, a parameter mapping, and flags for the
 * result. It can be packed in binary form or written and read as human-readable "key = value"
 * text.
 */
public class AT_TRPCType implements AT_ITypeInfo, BG_IHumanReadable,
		 BG_IPackable, Serializable {

	public enum TResultType  {
		ListOfStrings, ListOfListOfStrings
	}

	private static final long serialVersionUID = 1L;

	/**
	 * This is the binary format version that BG_Pack writes first. Version 2 added the trailing
	 * Smart flag, so BG_UnPack reads that flag only when the stored version is at least 2.
	 */
	private static final long sVersion = 2;

	/** The name of the remote server to connect to */
	private String iServer;

	/** The name of the method to execute */
	private String iMethod;

	/** A list of parameter mappings. */
	private Hashtable iParameters = new Hashtable(1);

	/** Add none to list */
	private boolean iAddNone = false;
	
	/** Result type info */
	private TResultType iResultType = TResultType.ListOfStrings;

	/** Smart or specific parameters */
	private boolean iSmart = false;

	/**
	 * Create a new empty AT_TRPCType instance.
	 */
	public AT_TRPCType() {
		super();
	}

	/**
	 * Create a new AT_TRPCType instance with specified values.
	 * 
	 * @param iServer
	 *            The name of the remote server
	 * @param iMethod
	 *            The name of the method to execute
	 */
	public AT_TRPCType(String iServer, String iMethod) {
		super();

		this.iServer = iServer;
		this.iMethod = iMethod;
	}

	/**
	 * Create a new AT_TRPCType instance with specified values.
	 * 
	 * @param iServer
	 *            The name of the remote server
	 * @param iMethod
	 *            The name of the method to execute
	 * @param iParameters
	 *            the parameters
	 */
	public AT_TRPCType(String iServer, String iMethod,
			Hashtable iParameters) {
		super();

		if (iParameters == null) {
			throw new NullPointerException("Parameters");
		}

		this.iServer = iServer;
		this.iMethod = iMethod;
		this.iParameters = iParameters;
	}

	public boolean isSmart() {
		return iSmart;
	}

	public void setSmart(boolean aSmart) {
		iSmart = aSmart;
	}

	/**
	 * Access the name of the remote server to connect to.
	 * 
	 * @return the name of the remote server
	 */
	public String getServer() {
		return iServer;
	}

	/**
	 * Set the name of the remote server to connect to.
	 * 
	 * @param iServer
	 *            the remote server name to set
	 */
	public void setServer(String iServer) {
		this.iServer = iServer;
	}

	/**
	 * Access the name of the method to execute.
	 * 
	 * @return the name of the method to execute.
	 */
	public String getMethod() {
		return iMethod;
	}

	/**
	 * Set the name of the method to execute.
	 * 
	 * @param iMethod
	 *            the name of the method to execute
	 */
	public void setMethod(String iMethod) {
		this.iMethod = iMethod;
	}

	/**
	 * Access the method call parameter mapping list.
	 * 
	 * @return the list of specified parameter mappings
	 */
	public Hashtable getParameters() {
		// Returns the live table rather than a copy, so changes made through it alter equals and
		// hashCode.
		return iParameters;
	}

	/**
	 * Set the method call parameter mapping list.
	 * 
	 * @param iParameters
	 *            the list of specified parameter mappings
	 */
	public void setParameters(Hashtable iParameters) {
		if (iParameters == null) {
			throw new NullPointerException("Parameters");
		}

		this.iParameters = iParameters;
	}

	/**
	 * Access the add none to list flag.
	 * 
	 * @return the add none flag
	 */
	public boolean getAddNone() {
		return iAddNone;
	}

	/**
	 * Set the add none to list flag.
	 * 
	 * @param iAddNone
	 *            the add none flag
	 */
	public void setAddNone(boolean iAddNone) {
		this.iAddNone = iAddNone;
	}

	/**
	 * Access the result type information.
	 * 
	 * @return the result type information
	 */
	public TResultType getResultType() {
		return iResultType;
	}

	/**
	 * Set the result type information.
	 * 
	 * @param aType the result type
	 */
	public void setResultType(TResultType aType) {
		iResultType = aType;
	}

	/**
	 * @see com.ralletor.bg.core.server.ticket.AT_ITypeInfo#getName()
	 */
	public String getName() {
		return "RPCType";
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final int aPrime = 31;
		int aResult = 1;

		// 1231 and 1237 are the values Boolean.hashCode gives for true and false. The fields
		// hashed here are the same set that equals compares.
		aResult = aPrime * aResult + ((iAddNone) ? 1231 : 1237);
		aResult = aPrime * aResult + (iMethod == null ? 0 : iMethod.hashCode());
		aResult = aPrime * aResult
				+ (iParameters == null ? 0 : iParameters.hashCode());
		aResult = aPrime * aResult
				+ (iResultType == null ? 0 : iResultType.hashCode());
		aResult = aPrime * aResult
				+ (iServer == null ? 0 : iServer.hashCode());
		aResult = aPrime * aResult + ((iSmart) ? 1231 : 1237);

		return aResult;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object aObject) {
		if (this == aObject) {
			return true;
		}
		
		if (aObject == null) {
			return false;
		}
		
		if (this.getClass() != aObject.getClass()) {
			return false;
		}
		
		AT_TRPCType other = (AT_TRPCType) aObject;
		if (iAddNone != other.iAddNone) {
			return false;
		}
		
		if (iMethod == null) {
			if (other.iMethod != null) {
				return false;
			}
		} else if (!iMethod.equals(other.iMethod)) {
			return false;
		}
		
		if (iParameters == null) {
			if (other.iParameters != null) {
				return false;
			}
		} else if (!iParameters.equals(other.iParameters)) {
			return false;
		}
		
		// The enum is compared by identity, which also covers the case where both values are null.
		if (iResultType != other.iResultType) {
			return false;
		}
		
		if (iServer == null) {
			if (other.iServer != null) {
				return false;
			}
		} else if (!iServer.equals(other.iServer)) {
			return false;
		}
		
 
		if (iSmart != other.iSmart) {
			return false;
		}
		return true;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder aBuilder = new StringBuilder();

		aBuilder.append("Server:");
		aBuilder.append(iServer);

		aBuilder.append(" Method:");
		aBuilder.append(iMethod);

		aBuilder.append(" Parameters:");
		aBuilder.append(iParameters);

		aBuilder.append(" None:");
		aBuilder.append(iAddNone);

		aBuilder.append(" ResultType:");
		// iResultType must be non-null here, because setResultType accepts null.
		aBuilder.append(iResultType.toString());

		aBuilder.append(" Smart:");
		aBuilder.append(iSmart);

		return aBuilder.toString();
	}

	/**
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_ReadFrom(
	 *      java.io.StreamTokenizer)
	 */
	public void BG_ReadFrom(StreamTokenizer aTokenizer) throws IOException,
			BG_EHRSyntaxError {
		BG_THumanReadableInputStream anInputStream = new BG_THumanReadableInputStream(
				aTokenizer);

		// Reads key = value pairs until the closing '}'. Keys may come in any order, and a key
		// that is absent keeps its current value.
		int aToken = aTokenizer.nextToken();
		while (aToken != '}') {
			String anTag = readTag(aTokenizer, aToken);

			if ("Server".equals(anTag)) {
				iServer = (String) anInputStream.ReadObject();
			} else if ("Method".equals(anTag)) {
				iMethod = (String) anInputStream.ReadObject();
			} else if ("Parameters".equals(anTag)) {
				iParameters = (Hashtable) anInputStream.ReadObject();
			} else if ("None".equals(anTag)) {
				iAddNone = ((Boolean) anInputStream.ReadObject()).booleanValue();
			} else if ("ResultType".endsWith(anTag)) {
				// valueOf needs the exact enum name and throws IllegalArgumentException for any
				// other text.
				iResultType = TResultType.valueOf((String) anInputStream.ReadObject());
			}else if ("Smart".equals(anTag)) {
				iSmart = ((Boolean) anInputStream.ReadObject()).booleanValue();
			} else {
				// Any unrecognized key aborts the whole read.
				throw new BG_EHRSyntaxError("Unknown keyword " + anTag
						+ " at line " + aTokenizer.lineno());
			}

			aToken = aTokenizer.nextToken();
		}

		// push '}' back
		aTokenizer.pushBack();
	}

	/**
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_WriteTo(java.io.
	 *      PrintWriter)
	 */
	public void BG_WriteTo(PrintWriter aWriter) throws IOException {
		BG_THumanReadableOutputStream anOutputStream = new BG_THumanReadableOutputStream(
				aWriter);
		String anIndent = anOutputStream.IncrementIndent();

		anOutputStream.WriteRawln("");

		anOutputStream.WriteRaw(anIndent + "Server = ");
		anOutputStream.WriteObject(iServer);

		anOutputStream.WriteRaw(anIndent + "Method = ");
		anOutputStream.WriteObject(iMethod);

		// Parameters are omitted when the table is null or empty. Reading that output back
		// therefore keeps the reader's existing table, which is empty for a new instance.
		if (iParameters != null && (!iParameters.isEmpty())) {
			anOutputStream.WriteRaw(anIndent + "Parameters = ");
			anOutputStream.WriteObject(iParameters);
		}

		anOutputStream.WriteRaw(anIndent + "None = ");
		anOutputStream.WriteObject(Boolean.valueOf(iAddNone));

		anOutputStream.WriteRaw(anIndent + "ResultType = ");
		// The result type is written as its enum name so that BG_ReadFrom can turn it back with
		// valueOf.
		anOutputStream.WriteObject(iResultType.toString());

		anOutputStream.WriteRaw(anIndent + "Smart = ");
		anOutputStream.WriteObject(Boolean.valueOf(iSmart));

		anOutputStream.DecrementIndent();
	}

	/**
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_Pack(com.ralletor.bg.core.server.bgtypes.BG_IOutputStream)
	 */
	public void BG_Pack(BG_IOutputStream aStream) throws IOException {
		// The field order here must match BG_UnPack exactly, with the version always first.
		aStream.WriteObject(new Long(sVersion));

		aStream.WriteObject(iServer);
		aStream.WriteObject(iMethod);
		aStream.WriteObject(iParameters);

		aStream.WriteObject(iAddNone);
		// The result type is packed by ordinal, so reordering TResultType changes the meaning of
		// stored data. New constants may only be added at the end.
		aStream.PushBG_TInt32(iResultType.ordinal());
		
		// Smart goes last so that data from version 1 simply ends before it.
		aStream.PushBG_TBool(iSmart);
	}

	/**
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_UnPack(com.ralletor.bg.core.server.bgtypes.BG_IInputStream)
	 */
	public void BG_UnPack(BG_IInputStream aStream) throws IOException {
		long aVersion = ((Long) aStream.ReadObject()).longValue();
		
		iServer = (String) aStream.ReadObject();
		iMethod = (String) aStream.ReadObject();
		iParameters = (Hashtable) aStream.ReadObject();
		iAddNone = ((Boolean) aStream.ReadObject()).booleanValue();
		int aResultValue = aStream.PullBG_TInt32();
		// An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
		iResultType = TResultType.values()[aResultValue];
		
		// Version 1 data carries no Smart flag, so iSmart keeps its current value, which is false
		// for a new instance.
		if (aVersion>=2) {
			iSmart = aStream.PullBG_TBool();
		}
		
	}


	/**
	 * Read a 'key = value' line (The '=' sign is read here)
	 * 
	 * @param aTokenizer
	 *            the stream tokenizer
	 * @param aToken
	 *            the first token to use.
	 * @return the key string.
	 * @throws IOException
	 *             thrown by tokenizer
	 * @throws BG_EHRSyntaxError
	 *             if there is a syntax error
	 */
	private String readTag(StreamTokenizer aTokenizer, int aToken)
			throws IOException, BG_EHRSyntaxError {
		Object aKey = null;
		// Only a word token can start a key. A number, a quoted string or end of input raises a
		// syntax error.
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
		// The '=' is consumed here so that the caller's next read starts at the value.
		if (aToken != '=') {
			throw new BG_EHRSyntaxError("Missing = at line "
					+ aTokenizer.lineno());
		}

		return (String) aKey;
	}

}
