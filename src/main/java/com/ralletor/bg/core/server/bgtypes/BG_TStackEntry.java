/*
 * Holds one call-stack frame: function name, file name and line number, stored as a BG_TUInt32.
 * BG_Pack writes the three fields in that order, and BG_UnPack reads them back in the same order.
 * toString gives "function (file:line)" and falls back to an empty string when building it throws,
 * for example when the line number is null after the no-argument constructor.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;
import java.io.Serializable;

public class BG_TStackEntry implements Serializable, BG_IPackable
{
	private static final long	serialVersionUID= -1993231478325667176L;

	private String iFunction;

	private String iFileName;

	private BG_TUInt32 iLineNr;


	BG_TStackEntry()
	{
	}


	BG_TStackEntry(String aFunction, String aFileName, int aLineNr)
	{
		this();

		iFunction= aFunction;
		iFileName= aFileName;
		iLineNr= new BG_TUInt32(aLineNr);
	}


	public String GetFunction()
	{
		return iFunction;
	}


	public String GetFileName()
	{
		return iFileName;
	}


	public BG_TUInt32 GetLineNr()
	{
		return iLineNr;
	}


	@Override
	public String toString()
	{
		String s_ret= null;
		try {
			s_ret= new StringBuilder(120).append(iFunction).append(" (").append(iFileName).append(":").append(
				iLineNr.intValue()).append(")").toString();
		}
		catch (Exception ex) {
			// fall back to an empty string
		}
		finally {
			if(s_ret == null) {
				s_ret= "";
			}
		}
		return s_ret;
	}


	/*
	 * Begin BG_IPackable interface implementation
	 */
	@Override
	public final void BG_Pack(BG_IOutputStream aStream) throws IOException
	{
		aStream.WriteObject(iFunction);
		aStream.WriteObject(iFileName);
		aStream.WriteObject(iLineNr);
	}


	@Override
	public final void BG_UnPack(BG_IInputStream aStream) throws IOException
	{
		// The reads must keep BG_Pack's order, since each cast assumes the type written at that
		// position.
		iFunction= (String) aStream.ReadObject();
		iFileName= (String) aStream.ReadObject();
		iLineNr= (BG_TUInt32) aStream.ReadObject();
	}
}
