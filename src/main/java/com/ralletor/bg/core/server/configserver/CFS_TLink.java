/*
 * Models a configuration link of one of three kinds (none, redirect or DLL), each with a string
 * parameter and, for DLL, an optional options object. The same fields go through two formats: a
 * binary form through BG_Pack/BG_UnPack and a keyword text form through BG_WriteTo/BG_ReadFrom.
 * Both readers turn the null sentinel back into a real null, so getOptions returns null whichever
 * format was read.
 */
package com.ralletor.bg.core.server.configserver;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;

public class CFS_TLink implements Cloneable, Serializable, BG_IPackable, BG_IHumanReadable {
	private static final long serialVersionUID = 2643057156575994223L;

	public static final int NONE = 0;
	public static final int REDIR = 1;
	public static final int DLL = 2;

	/**
	 * Meant to hold NONE, REDIR or DLL, but the constructors take any int without checking it.
	 */
	private int iType;
	private String iParm;
	private Object iOptions;

	public CFS_TLink() {
		iType = NONE;
		iParm = "";
		iOptions = null;
	}

	public CFS_TLink(int aType, String aParm) {
		iType = aType;
		iParm = aParm;
		iOptions = null;
	}

	public CFS_TLink(int aType, String aParm, Object aOptions) {
		iType = aType;
		iParm = aParm;
		iOptions = aOptions;
	}

	public int getType() {
		return iType;
	}

	public String getParameter() {
		return iParm;
	}

	public Object getOptions() {
		return iOptions;
	}

	@Override
	public void BG_Pack(BG_IOutputStream aStream) throws IOException {
		// Fields are written in the order type, parameter, options, and BG_UnPack reads them in
		// that same order. The type goes out as a BG_TUInt8 and is read back with a cast to that
		// class.
		aStream.WriteObject(new BG_TUInt8(iType));
		aStream.WriteObject(iParm);
		// A null is written as the BG_TAnyNull sentinel so the options slot always holds an
		// object; BG_UnPack maps the sentinel back to null.
		if (iOptions == null)
			aStream.WriteObject(BG_TAnyNull.sInstance);
		else {
			aStream.WriteBG_TAnyPrefix(iOptions);
			aStream.WriteObject(iOptions);
			aStream.WriteBG_TAnyPostfix();
		}
	}

	@Override
	public void BG_UnPack(BG_IInputStream aStream) throws IOException {
		iType = ((BG_TUInt8) aStream.ReadObject()).intValue();
		iParm = (String) aStream.ReadObject();
		iOptions = aStream.ReadObject();
		if (iOptions == BG_TAnyNull.sInstance)
			iOptions = null;
	}

	@Override
	public void BG_WriteTo(PrintWriter aWriter) throws IOException {
		BG_THumanReadableOutputStream lOut = new BG_THumanReadableOutputStream(aWriter);
		// The text form is "NULL", "REDIR <parm>" or "DLL <parm> <options>". REDIR leaves out the
		// options, and an unknown type writes nothing.
		switch (iType) {
		case NONE:
			lOut.WriteRaw("NULL");
			break;
		case REDIR:
			lOut.WriteRaw("REDIR ");
			lOut.WriteObject(iParm);
			break;
		case DLL:
			lOut.WriteRaw("DLL ");
			lOut.WriteObject(iParm);
			lOut.WriteObject(iOptions);
			break;

		default:
			break;
		}
	}

	@Override
	public void BG_ReadFrom(StreamTokenizer aIn) throws IOException, BG_EHRSyntaxError {
		BG_THumanReadableInputStream lS = new BG_THumanReadableInputStream(aIn);
		// The first token must be a word. It is matched case-insensitively against the three
		// keywords, and any other word is a syntax error.
		if (aIn.nextToken() != StreamTokenizer.TT_WORD)
			throw new BG_EHRSyntaxError(
					"Unexpected character <" + aIn.ttype + "> at line " + aIn.lineno());
		if (aIn.sval.equalsIgnoreCase("NULL")) {
			iType = NONE;
			iParm = "";
			iOptions = null;
		} else if (aIn.sval.equalsIgnoreCase("REDIR")) {
			iType = REDIR;
			iParm = (String) lS.ReadObject();
			iOptions = null;
		} else if (aIn.sval.equalsIgnoreCase("DLL")) {
			iType = DLL;
			iParm = (String) lS.ReadObject();
			iOptions = lS.ReadObject();
		} else
			throw new BG_EHRSyntaxError("Unexpected keyword <" + aIn.sval + "> at line "
					+ aIn.lineno());
		// Only the DLL branch reads options, so this changes nothing for NULL or REDIR; a sentinel
		// read for DLL becomes null, as in BG_UnPack.
		if (iOptions == BG_TAnyNull.sInstance)
			iOptions = null;
	}

}
