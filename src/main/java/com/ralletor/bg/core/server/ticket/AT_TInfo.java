package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.List;
import java.util.Vector;

/**
 * Versioned task info that can be packed, unpacked and written or read as
 * human readable text
 */
public class AT_TInfo implements BG_IPackable, BG_IHumanReadable
{


	/**
	 * Returns the identifier as last set by setID or read by one of the unpack methods.
	 */
	public String ID()
	{
		return iID;
	}



	String TaskName()
	{
		return iTaskName;
	}



	String Description()
	{
		return iDescription;
	}



	boolean Public()
	{
		return iPublic;
	}



	String UserDescription()
	{
		return iUserDescription;
	}



	List<String> Tags()
	{
		return iTags;
	}



	public void setID(String anID)
	{
		iID = anID;
	}



	public long getSize()
	{
		return iSize;
	}



	/**
	 * Write this info to the given stream
	 *
	 * @param anOS reference to the stream
	 * @throws java.io.IOException on error
	 */
	public void BG_Pack(BG_IOutputStream anOS) throws IOException
	{
		// The version goes first so readers know which of the later fields follow. The field order
		// here must match BG_UnPack. New fields go at the end, together with a bump of sVersion.
		anOS.WriteObject(sVersion);
		anOS.WriteObject(iID);
		anOS.WriteObject(iTaskName);
		anOS.WriteObject(iDescription);
		anOS.PushBG_TBool(iPublic);
		anOS.WriteObject(iUserDescription);
		anOS.WriteObject(iTags);
		anOS.WriteAsBG_TAny(iCreationTime);
		anOS.WriteAsBG_TAny(iUserName);
		anOS.WriteAsBG_TAny(iCloudAttributes);
		anOS.PushBG_TBool(iLocked);
		anOS.WriteAsBG_TAny(iLockedBy);
		anOS.PushBG_TUInt32(iSize);
	}



	/**
	 * Read this info from the given stream
	 *
	 * @param anIS reference to the stream
	 * @throws java.io.IOException on error
	 */
	public void BG_UnPack(BG_IInputStream anIS) throws IOException
	{
		// Fields up to iPublic are present in every version. Each later field is read only when
		// the stream's version is high enough.
		BG_TUInt8 theVersion = (BG_TUInt8)anIS.ReadObject();
		iID = (String)anIS.ReadObject();
		iTaskName = (String)anIS.ReadObject();
		iDescription = (String)anIS.ReadObject();
		iPublic = anIS.PullBG_TBool();

		// Streams older than version 3 get an empty user description rather than null.
		if (theVersion.intValue() >= 3)
			iUserDescription = (String)anIS.ReadObject();
		else
			iUserDescription = "";

		// Streams older than version 4 get an empty, modifiable tag list.
		if (theVersion.intValue() >= 4)
			iTags = (Vector<String>)anIS.ReadObject();
		else
			iTags = new Vector<String>();

		if (theVersion.intValue() >= 5)
		{
			iCreationTime = anIS.ReadObject();
			iUserName = anIS.ReadObject();
		}

		if (theVersion.intValue() >= 6)
		{
			iCloudAttributes = anIS.ReadObject();
		}

		if (theVersion.intValue() >= 7) {
			iLocked = anIS.PullBG_TBool();
		}

		if (theVersion.intValue() >= 8) {
			iLockedBy = anIS.ReadObject();
		}

		if (theVersion.intValue() >= 9) {
			iSize = anIS.PullBG_TUInt32();
		}
	}



	/**
	 * Write this object to the given writer as human readable text
	 *
	 * @param anOutput reference to the output device
	 * @throws java.io.IOException on error
	 */
	public void BG_WriteTo(PrintWriter anOutput) throws IOException
	{
		BG_THumanReadableOutputStream anOS = new BG_THumanReadableOutputStream(anOutput);

		// The text form writes the same fields in the same order as BG_Pack, so BG_ReadFrom can
		// reuse the version gating.
		anOS.WriteObject(sVersion);
		anOS.WriteObject(iID);
		anOS.WriteObject(iTaskName);
		anOS.WriteObject(iDescription);
		anOS.WriteObject(iPublic);
		anOS.WriteObject(iUserDescription);
		anOS.WriteObject(iTags);
		anOS.WriteObject(iCreationTime);
		anOS.WriteObject(iUserName);
		anOS.WriteObject(iCloudAttributes);
		anOS.WriteObject(iLocked);
		anOS.WriteObject(iLockedBy);
		anOS.WriteObject(iSize);
	}



	/**
	 * Read this object from the given input device.
	 *
	 * @param st tokenizer to read from
	 * @throws BG_EHRSyntaxError on format of stream not human readable
	 * @throws java.io.IOException on error
	 */
	public void BG_ReadFrom(StreamTokenizer st) throws IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream anIS = new BG_THumanReadableInputStream(st);

		BG_TUInt8 theVersion = (BG_TUInt8)anIS.ReadObject();
		iID = (String)anIS.ReadObject();
		iTaskName = (String)anIS.ReadObject();
		iDescription = (String)anIS.ReadObject();
		// Booleans are written as objects in the text form, so they come back as Boolean, unlike
		// PullBG_TBool in the binary form.
		iPublic = (Boolean)anIS.ReadObject();

		if (theVersion.intValue() >= 3)
			iUserDescription = (String)anIS.ReadObject();
		else
			iUserDescription = "";

		if (theVersion.intValue() >= 4)
			iTags = (Vector<String>)anIS.ReadObject();
		else
			iTags = new Vector<String>();

		if (theVersion.intValue() >= 5)
		{
			iCreationTime = anIS.ReadObject();
			iUserName = anIS.ReadObject();
		}

		if (theVersion.intValue() >= 6)
		{
			iCloudAttributes = anIS.ReadObject();
		}

		if (theVersion.intValue() >= 7) {
			iLocked = (Boolean)anIS.ReadObject();
		}

		if (theVersion.intValue() >= 8) {
			iLockedBy = anIS.ReadObject();
		}

		if (theVersion.intValue() >= 9) {
			// The text reader must produce a Long here, because the size field is a long.
			iSize = (Long)anIS.ReadObject();
		}
	}



	/**
	 * This must be raised whenever a field is appended, so that the version checks in both readers
	 * stay in step.
	 */
	private static final BG_TUInt8 sVersion = new BG_TUInt8(9);
	private String iID;
	private String iTaskName;
	private String iDescription;
	private boolean iPublic = false;
	private String iUserDescription;
	private List<String> iTags;
	private Object iCreationTime;
	private Object iUserName;
	private Object iCloudAttributes;
	private boolean iLocked = false;
	private Object iLockedBy;
	private long  iSize;

}
