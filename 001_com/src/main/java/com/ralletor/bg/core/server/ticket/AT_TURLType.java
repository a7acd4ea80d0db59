/*
 * Describes a URL-typed value by a file-name regular expression plus smart and pickable flags. It
 * offers three forms: toString for display, BG_Pack and BG_UnPack for the versioned binary stream,
 * and BG_WriteTo and BG_ReadFrom for a keyword = value text form. The binary form writes a version
 * number first, so data from version 1, which lacks the pickable flag, can still be read.
 */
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

/**
 * Class AT_TURLType represents an URL type
 */
public class AT_TURLType implements AT_ITypeInfo, Serializable, BG_IPackable, BG_IHumanReadable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Layout version of the packed stream written by BG_Pack, separate from serialVersionUID.
	 */
	private static final long sVersion = 2L;

	/**
	 * The constructors and setFileRegex map null to an empty string. BG_UnPack and BG_ReadFrom
	 * assign the read value directly.
	 */
	private String iFileRegex = "";
	private boolean iSmart = false;
	private boolean iPickable = true;

	/**
	 * Create a default AT_TURLType object
	 */
	public AT_TURLType()
	{
		// All constructors chain into the three-argument one. Defaults are smart false, empty
		// regex and pickable true.
		this(false);
	}

	/**
	 * Create a AT_TURLType object with a given fileRegex
	 * 
	 * @param fileRegex
	 */
	public AT_TURLType(String fileRegex)
	{
		this(false, fileRegex);
	}

	/**
	 * Create a AT_TURLType object with a given value for smart
	 * 
	 * @param bSmart
	 */
	public AT_TURLType(boolean bSmart)
	{
		this(bSmart, "");
	}

	/**
	 * Create a AT_TURLType object with a given value for smart and a given fileRegex
	 * 
	 * @param bSmart
	 * @param fileRegex
	 */
	public AT_TURLType(boolean bSmart, String fileRegex)
	{
		this(bSmart, fileRegex, true);
	}

	/**
	 * @param bSmart
	 * @param fileRegex
	 * @param isPickable
	 */
	public AT_TURLType(boolean bSmart, String fileRegex, boolean isPickable)
	{
		setFileRegex(fileRegex);
		this.iSmart = bSmart;
		this.iPickable = isPickable;
	}

	public boolean isPickable()
	{
		return iPickable;
	}

	public void setPickable(boolean iPickable)
	{
		this.iPickable = iPickable;
	}

	public String getFileRegex()
	{
		return iFileRegex;
	}

	public void setFileRegex(String fileRegex)
	{
		this.iFileRegex = (fileRegex == null) ? "" : fileRegex;
	}

	public boolean isSmart()
	{
		return iSmart;
	}

	public void setSmart(boolean bSmart)
	{
		this.iSmart = bSmart;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses the same three fields as equals, with the 1231 and 1237 values also used by
		// Boolean.hashCode for true and false.
		result = prime * result + ((iFileRegex == null) ? 0 : iFileRegex.hashCode());
		result = prime * result + (iPickable ? 1231 : 1237);
		result = prime * result + (iSmart ? 1231 : 1237);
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
		final AT_TURLType other = (AT_TURLType) obj;
		if (iFileRegex == null)
		{
			if (other.iFileRegex != null)
				return false;
		}
		else if (!iFileRegex.equals(other.iFileRegex))
			return false;
		if (iPickable != other.iPickable)
			return false;
		if (iSmart != other.iSmart)
			return false;
		return true;
	}

	/**
	 * Accepts only a word token followed by '=' and returns the word. The '=' is consumed, leaving
	 * the value for the caller, and anything else throws with the current line number.
	 */
	private String readTag(StreamTokenizer aStreamTokenizer, int aChar) throws IOException, BG_EHRSyntaxError
	{

		String ls;

		ls = null;
		switch (aChar)
		{

			case StreamTokenizer.TT_WORD:
			{

				ls = aStreamTokenizer.sval;
				if (aStreamTokenizer.nextToken() != '=')
				{

					throw new BG_EHRSyntaxError("Missing = at line " + aStreamTokenizer.lineno());

				}
				break;

			}

			default:
			{

				throw new BG_EHRSyntaxError("Unexpected character at line " + aStreamTokenizer.lineno());

			}

		}
		return ls;

	}

	/**
	 * Also serves as getName. A default object gives "Smart=false FileRegEx= Pickable=true".
	 */
	public String toString()
	{

		StringBuffer lsb = new StringBuffer(80);

		lsb.append("Smart=");
		lsb.append(isSmart());
		lsb.append(" FileRegEx=");
		lsb.append(getFileRegex());
		lsb.append(" Pickable=");
		lsb.append(isPickable());

		return lsb.toString();
	}

	public String getName()
	{
		return this.toString();
	}

	public void BG_Pack(BG_IOutputStream aStream) throws IOException
	{
		// The version goes first so that BG_UnPack can tell which later fields are present.
		aStream.WriteObject(new Long(sVersion));
		{
			// Version 1
			aStream.WriteObject(iFileRegex);
			aStream.PushBG_TBool(iSmart);
		}
		{
			// Version 2
			aStream.PushBG_TBool(iPickable);
		}
	}

	public void BG_UnPack(BG_IInputStream aStream) throws IOException
	{
		Long version = (Long) aStream.ReadObject();

		{
			// Version 1
			iFileRegex = (String) aStream.ReadObject();
			iSmart = aStream.PullBG_TBool();
		}
		// A version 1 stream has no pickable flag, so iPickable keeps its current value, which is
		// true for a default-constructed object.
		if (version > 1)
		{
			// Version 2
			iPickable = aStream.PullBG_TBool();
		}
	}

	/**
	 * Reads keyword = value pairs in any order until '}', which is pushed back for the caller to
	 * consume. Keywords not given keep their current values, and an unknown keyword throws. For
	 * example, Smart = true alone leaves FileRegex and Pickable unchanged.
	 */
	public void BG_ReadFrom(StreamTokenizer aStreamTokenizer) throws IOException, BG_EHRSyntaxError
	{

		int lChar;
		BG_THumanReadableInputStream lStream;
		String ls;

		lStream = new BG_THumanReadableInputStream(aStreamTokenizer);
		lChar = aStreamTokenizer.nextToken();
		while (lChar != '}')
		{

			ls = readTag(aStreamTokenizer, lChar);
			if ("FileRegex".equals(ls))
			{
				iFileRegex = (String) lStream.ReadObject();
			}
			else
			{
				if ("Smart".equals(ls))
				{
					iSmart = ((Boolean) lStream.ReadObject()).booleanValue();
				}
				else
				{
					if ("Pickable".equals(ls))
					{
						iPickable = ((Boolean) lStream.ReadObject()).booleanValue();
					}
					else
					{

						throw new BG_EHRSyntaxError("Unknown keyword " + ls + " at line " + aStreamTokenizer.lineno());

					}
				}
			}
			lChar = aStreamTokenizer.nextToken();

		}
		aStreamTokenizer.pushBack();

	}

	/**
	 * Writes the three fields one indent level deeper, under the same keywords BG_ReadFrom
	 * accepts, so the output can be read back.
	 */
	public void BG_WriteTo(PrintWriter aWriter) throws IOException
	{

		BG_THumanReadableOutputStream lStream;
		String lIndent;

		lStream = new BG_THumanReadableOutputStream(aWriter);
		lIndent = lStream.IncrementIndent();
		lStream.WriteRawln("");
		lStream.WriteRaw(lIndent + "FileRegex = ");
		lStream.WriteObject(this.iFileRegex);
		lStream.WriteRaw(lIndent + "Smart = ");
		lStream.WriteObject(Boolean.valueOf(this.iSmart));
		lStream.WriteRaw(lIndent + "Pickable = ");
		lStream.WriteObject(Boolean.valueOf(this.iPickable));
		lStream.DecrementIndent();

	}

}
