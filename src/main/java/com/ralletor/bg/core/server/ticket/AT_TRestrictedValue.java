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
import java.util.Vector;

/**
 * A restricted value
 */
public class AT_TRestrictedValue implements Serializable, BG_IPackable,
		BG_IHumanReadable
{
	private static final long serialVersionUID = 1L;

    /**
     * Packed first by BG_Pack, but BG_UnPack does not check it.
     */
    private static final long sVersion = 1;

	/**
	 * Both fields stay null after the default constructor. hashCode, equals and toString all
	 * accept null.
	 */
	private String iName = null;
	private Vector<Object> iValues = null;

	/**
	 * Default constructor (for serialization).
	 */
	public AT_TRestrictedValue()
	{
	}

	/**
	 * Constructor
	 * 
	 * @param aName
	 * @param aValue
	 */
	public AT_TRestrictedValue(String aName, Object aValue)
	{
		iName = aName;
		// Always starts as a one-element vector, even when aValue is null.
		iValues = new Vector<Object>(1);
		iValues.add(aValue);
	}

	/**
	 * Returns the name of the restricted value
	 * 
	 * @return name of the restricted value
	 */
	public String getName()
	{
		return iName;
	}

	/**
	 * Sets the name of the restricted value
	 * 
	 * @param aValue
	 *            - the new name
	 */
	public void setName(String aValue)
	{
		iName = aValue;
	}

	/**
	 * Returns the values of the restricted value
	 * 
	 * @return values of the restricted value
	 */
	public Vector<Object> getValues()
	{
		return iValues;
	}

	/**
	 * Sets the values of the restricted value
	 * 
	 * @param aValue
	 *            - vector containing the values
	 */
	public void setValues(Vector<Object> aValue)
	{
		// The vector is stored by reference, so later changes made by the caller show up here.
		iValues = aValue;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((iName == null) ? 0 : iName.hashCode());
		// Vector hashing and equality go element by element in order, so the same values in a
		// different order are not equal.
		result = prime * result
				+ ((iValues == null) ? 0 : iValues.hashCode());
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
		AT_TRestrictedValue other = (AT_TRestrictedValue) obj;
		if (iName == null)
		{
			if (other.iName != null)
				return false;
		}
		else if (!iName.equals(other.iName))
			return false;
		if (iValues == null)
		{
			if (other.iValues != null)
				return false;
		}
		else if (!iValues.equals(other.iValues))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder lStringBuilder = new StringBuilder();
		lStringBuilder.append("Name:");
		lStringBuilder.append(iName);
		lStringBuilder.append("\tValues:");
		lStringBuilder.append(iValues);
		return lStringBuilder.toString();
	}

	/**
	 * This method is responsible for packing of an object into a binary format.
	 * 
	 * @param aOutputStream
	 *            Binary stream.
	 * @throws IOException
	 */
	public void BG_Pack(BG_IOutputStream aOutputStream) throws IOException
	{
		// The order of version, name and values must match BG_UnPack.
		aOutputStream.WriteObject(sVersion);
		aOutputStream.WriteObject(iName);
		aOutputStream.WriteObject(iValues);
	}

	/**
	 * This method is responsible for unpacking of an object from a binary
	 * stream.
	 * 
	 * @param aInputStream
	 *            Binary stream.
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public void BG_UnPack(BG_IInputStream aInputStream) throws IOException
	{
		// Read only to move past the version. Its value does not change how the rest is read.
		aInputStream.ReadObject(); // version
		iName = (String) aInputStream.ReadObject();
		iValues = (Vector<Object>) aInputStream.ReadObject();
	}

	/**
	 * Parses the contents of a value restriction object from the input stream.
	 * 
	 * @param aTokenizer
	 *            The input tokenizer
	 * @exception IOException
	 * @exception BG_EHRSyntaxError
	 */
	public void BG_ReadFrom(StreamTokenizer aTokenizer) throws IOException,
			BG_EHRSyntaxError
	{
		// Accepts the Name and Values tags in any order until the closing brace. Missing tags keep
		// their current values, and any other tag throws.
		BG_THumanReadableInputStream lInputStream = new BG_THumanReadableInputStream(
				aTokenizer);

		int token = aTokenizer.nextToken();

		while (token != '}')
		{
			String name = readTag(aTokenizer, token);

			if ("Name".equals(name))
			{
				iName = (String) lInputStream.ReadObject();
			}
			else if ("Values".equals(name))
			{
				@SuppressWarnings("unchecked")
				Vector<Object> lValues = (Vector<Object>) lInputStream
						.ReadObject();
				iValues = lValues;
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
	 * Reads a tag name followed by '='.
	 * 
	 * @param aTokenizer
	 * @param aToken
	 * @return the tag name
	 * @throws IOException
	 * @throws BG_EHRSyntaxError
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

		lOutputStream.WriteRaw(lIndent + "Name = ");
		lOutputStream.WriteObject(iName);

		lOutputStream.WriteRaw(lIndent + "Values = ");
		lOutputStream.WriteObject(iValues);

		lOutputStream.DecrementIndent();
	}
}
