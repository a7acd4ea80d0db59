/*
 * Holds a vertical offset, a horizontal offset and a rotation as three public integer fields, with
 * two shared preset instances. BG_Pack and BG_UnPack use them as three 32-bit values, and
 * BG_WriteTo and BG_ReadFrom use them as indented human-readable values. Both formats use the
 * order vertical, horizontal, rotation, and reading must follow that same order.
 */
package com.ralletor.bg.core.server.merger;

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

/////////////////////////////////////////////////////////////////////////////
public class MRG_TMergePosition 
	implements Serializable, BG_IPackable, BG_IHumanReadable
{
	/**
	 * Both presets share the zero offsets and differ only in rotation. Since the fields are
	 * public, callers share these exact instances.
	 */
	static final public MRG_TMergePosition sPos00Rot0 = new MRG_TMergePosition(0, 0, 0);

	static final public MRG_TMergePosition sPos00Rot90 = new MRG_TMergePosition(0, 0, 90);

	public int      iVPos;
	public int      iHPos;
	public int      iRot;

	//////////////////////////////////////////////////////////////////////////  CONSTRUCTORS
	public MRG_TMergePosition(int inVPos, int inHPos, int inRot)
	{
		iVPos = inVPos;
		iHPos = inHPos;
		iRot  = inRot;
	}

	/**
	 * Same as the preset with zero offsets and zero rotation, but a new, separate instance.
	 */
	public MRG_TMergePosition()
	{
		this(0, 0, 0);
	}

	////////////////////////////////////////////////////////////////////////// BG_IPackable interface
	@Override
	public final void	BG_Pack(BG_IOutputStream inOutputStream) throws IOException
	{
		// This push order must match the pull order in BG_UnPack, or the fields come back swapped.
		inOutputStream.PushBG_TInt32(iVPos);
		inOutputStream.PushBG_TInt32(iHPos);
		inOutputStream.PushBG_TInt32(iRot);
	}

	@Override
	public final void	BG_UnPack(BG_IInputStream inInputStream) throws IOException
	{
		iVPos = inInputStream.PullBG_TInt32();
		iHPos = inInputStream.PullBG_TInt32();
		iRot  = inInputStream.PullBG_TInt32();
	}

	////////////////////////////////////////////////////////////////////////// BG_IHumanReadable interface
	@Override
	public void	BG_WriteTo(PrintWriter inPrintWriter)
		throws IOException
	{
		BG_THumanReadableOutputStream		stream;
		stream = new BG_THumanReadableOutputStream(inPrintWriter);
		stream.IncrementIndent();
		// Only the last value passes true as the second argument, which marks the rotation as the
		// end of the group.
		stream.WriteObject(new Integer(iVPos), false);
		stream.WriteObject(new Integer(iHPos), false);
		stream.WriteObject(new Integer(iRot), true);
		stream.DecrementIndent();
	}

	@Override
	public void	BG_ReadFrom(StreamTokenizer inStreamTokenizer)
		throws IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream		stream;
		stream = new BG_THumanReadableInputStream(inStreamTokenizer);
		// Each value is cast to Integer and unboxed, so a token of another type throws
		// ClassCastException and a null result throws NullPointerException.
		iVPos = (Integer) stream.ReadObject();
		iHPos = (Integer) stream.ReadObject();
		iRot  = (Integer) stream.ReadObject();
	}
}
