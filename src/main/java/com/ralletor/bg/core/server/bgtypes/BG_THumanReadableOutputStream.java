/*
 * Renders Java values as typed text: scalars get a type suffix or keyword, strings and characters
 * are quoted and escaped, and dates, Hashtables, Vectors and BG_IHumanReadable objects are wrapped
 * in a named brace block. WriteObject picks the format by runtime type, and the collection writers
 * call it back for each key and element. While they do, they clear iNL so each nested value stays
 * on its line, and they add the line breaks themselves. The indentation depth is a static counter
 * shared by every instance. AsString runs the whole process over an in-memory buffer.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public
class BG_THumanReadableOutputStream {

	private static final String sNewLineSep = "\r\n";

	private static         int sIndent     = 0;
	private static         boolean sCharOct = false;
	/**
	 * Shared by all instances; WriteDate locks on it before formatting.
	 */
	private static SimpleDateFormat sDateFormatter = new SimpleDateFormat("d/M/yyyy HH:m:s.SSS");
	static {
		sDateFormatter.setTimeZone(TimeZone.getDefault());

		sCharOct =  Integer.getInteger("bg.hr.charoct",0).intValue() > 0;
	}

	private PrintWriter iOutput;
	/**
	 * When true, a top-level WriteObject ends with CRLF; collection writers clear it while writing
	 * members and restore it afterwards.
	 */
	private boolean iNL;
	private boolean iAppendBlank = true;
	private boolean iIndentEnabled = true;
	private char [] iCharArr;

	public
	BG_THumanReadableOutputStream (OutputStream pOutput) {
		// Autoflush is on, and PrNL also flushes, so each completed line reaches pOutput.
		this(new PrintWriter(new BufferedWriter(new OutputStreamWriter(pOutput)),true));
	}

	public
	BG_THumanReadableOutputStream (PrintWriter pOutput) {
		iOutput = pOutput;
		iNL = true;
	}

	public void SetAppendBlank(boolean b) {
		iAppendBlank = b;
	}

	public void SetIndentEnabled(boolean b) {
		iIndentEnabled = b;
	}

	public
	final
	void
	WriteObject (Object pObj)
	throws IOException {
		WriteObject(pObj, true);
	}

	public
	final
	synchronized
	void
	WriteObject (Object pObj, boolean append)
	throws IOException {
		if(pObj==null) {
			iOutput.print("NULL");
		}
		else if (pObj instanceof String) {
			WriteString((String)pObj);
		}
		else if (pObj instanceof BG_TUInt8) {
			iOutput.print(((BG_TUInt8)pObj).intValue()+"UB");
		}
		else if (pObj instanceof BG_TUInt16) {
			iOutput.print(((BG_TUInt16)pObj).intValue()+"US");
		}
		else if (pObj instanceof BG_TUInt32) {
			iOutput.print(((BG_TUInt32)pObj).longValue()+"UL");
		}
		else if (pObj instanceof BG_TUInt64) {
			iOutput.print(((BG_TUInt64)pObj).longValue()+"UX");
		}
		else if (pObj instanceof Boolean) {
			if(((Boolean)pObj).booleanValue()) iOutput.print("TRUE");
			else iOutput.print("FALSE");
		}
		else if (pObj instanceof Character) {
			WriteCharacter((Character)pObj);
		}
		else if (pObj instanceof Byte) {
			iOutput.print(((Byte)pObj).intValue()+"B");
		}
		else if (pObj instanceof Short) {
			iOutput.print(((Short)pObj).intValue()+"S");
		}
		else if (pObj instanceof Integer) {
			// Integer and Float carry no suffix, so they read as the default numeric forms.
			iOutput.print(((Integer)pObj).intValue());
		}
		else if (pObj instanceof Long) {
			long ld = ((Long)pObj).longValue();
			iOutput.print(ld+"X");
		}
		else if (pObj instanceof Double) {
			iOutput.print(((Double)pObj).doubleValue()+"L");
		}
		else if (pObj instanceof Float) {
			iOutput.print(((Float)pObj).floatValue());
		}
		else if (pObj instanceof Date) {
			WriteDate((Date)pObj);
		}
		else if (pObj instanceof BG_IHumanReadable) {
			WriteHumanReadable((BG_IHumanReadable)pObj);
		}
		else if (pObj instanceof Hashtable) {
			// Holding the collection's monitor keeps its synchronized mutators out while the
			// collection is enumerated.
			synchronized(pObj) {
				WriteHashtable((Hashtable)pObj);
			}
		}
		else if (pObj instanceof Vector) {
			synchronized(pObj) {
				WriteVector((Vector)pObj);
			}
		}
		else if (pObj instanceof BG_TAnyNull) {
			iOutput.print("ILLEGAL");
		}
		else if (pObj instanceof Throwable) {
			WriteHumanReadable(BG_EException.ThrowExc((Throwable)pObj));
		}
		else {
			String cn = pObj.getClass().getName();
			// Objects whose class name contains BGM_TClientHandler print nothing but the trailing
			// separator below; every other unknown type throws.
			if (cn.indexOf("BGM_TClientHandler") < 0) {
				throw new BG_TStreamException(
					"BG_THumanReadableOutputStream.WriteObject:Unsupported Object:"
					+cn
				);
			}
		}
		// Inside a collection iNL is false, so a value gets one trailing blank (when enabled), and
		// the collection writer then ends the line.
		if (iNL && append) {
			PrNL();
		}
		else if (iAppendBlank)
			iOutput.print(" ");
	}

	public
	final
	void
	WriteRaw (String pStr) {
		iOutput.print(pStr);
	}

	public
	final
	void
	WriteRawln (String pStr) {
		iOutput.print(pStr);
		PrNL();
	}

	private
	void
	PrNL (){
		iOutput.print(sNewLineSep);
		iOutput.flush();
	}

	private
	final
	void
	WriteDate (Date pDate) {
		String ds;
		synchronized (sDateFormatter) {
			ds = sDateFormatter.format(pDate);
		}
		iOutput.print("BG_TTime   {  "+ds+"  }");
	}

	private
	final
	void
	WriteString (String pStr)
	throws IOException {
		int len = pStr.length();
		iOutput.print("\"");
		int i = 0;
		// Printable ASCII runs are copied as one substring; quotes, backslashes, control and
		// non-ASCII characters are escaped one at a time, e.g. a<TAB>b becomes "a\tb".
		while (i < len) {
			char c = pStr.charAt(i++);
			if (c == '"') {
				iOutput.print("\\\"");
			}
			else if (c < ' ' || c >= 0x7f || c == '\\' || c == '\'') {
				WriteCharacter_(c);
			}
			else {
				int l = i-1;
				while (i < len) {
					c = pStr.charAt(i);
					if (c < ' ' || c >= 0x7f || c == '"' || c == '\\' || c == '\'')
						break;
					i++;
				}
				iOutput.print(pStr.substring(l,i));
			}
		}
		iOutput.print("\"");
	}

	private
	final
	void
	WriteCharacter (Character pChar)
	throws IOException {
		iOutput.print("'");
		char ch = pChar.charValue();
		WriteCharacter_(ch);
		iOutput.print("'");
	}

	private
	final
	void
	WriteCharacter_ (char c)
	throws IOException {
		if (c == '\\') {
			iOutput.print("\\\\");
		}
		else if (c == '\'') {
			iOutput.print("\\'");
		}
		else if (c >= ' ' && c < 0x7f) {
			iOutput.print(c);
		}
		else if (c == '\n') {
			iOutput.print("\\n");
		}
		else if (c == '\r') {
			iOutput.print("\\r");
		}
		else if (c == '\b') {
			iOutput.print("\\b");
		}
		else if (c == '\t') {
			iOutput.print("\\t");
		}
		else if (sCharOct) {
			if (iCharArr == null)
				iCharArr = new char[1];
			iCharArr[0] = c;
			byte [] b = (new String(iCharArr)).getBytes("UTF8");
			for (int i = 0; i < b.length; i++) {
				String os = Integer.toOctalString(b[i]&0xFF);
				int olen = os.length();
				iOutput.print("\\");
				if (olen == 1) {
					iOutput.print("00");
				} else if (olen == 2) {
					iOutput.print("0");
				}
				iOutput.print(os);
			}
		}
		else {
			String xs = Integer.toHexString(c);
			int xlen = xs.length();
			iOutput.print("\\u");
			if (xlen == 1) {
				iOutput.print("000");
			} else if (xlen == 2) {
				iOutput.print("00");
			} else if (xlen == 3) {
				iOutput.print("0");
			}
			iOutput.print(xs);
		}
	}

	private
	final
	void
	WriteHashtable (Hashtable pHash)
	throws IOException {
		iOutput.print("BG_TDict   {");
		PrNL();
		String indent = IncrementIndent();
		// Saved so that a nested collection does not leave iNL false for the caller.
		boolean nl = iNL;
		Enumeration keys = pHash.keys();
		while (keys.hasMoreElements()) {
			iNL = false;
			Object key = keys.nextElement();
			Object el = pHash.get(key);
			iOutput.print(indent);
			iOutput.print("[ ");
			WriteObject(key);
			iOutput.print(" ] = ");
			WriteObject(el);
			PrNL();
			iNL = true;
		}

		iNL = nl;
		iOutput.print(DecrementIndent()+"}");
	}

	private
	final
	void
	WriteVector (Vector pVector)
	throws IOException {
		iOutput.print("BG_TArray  {");
		PrNL();
		String indent = IncrementIndent();
		boolean nl = iNL;
		int i = 0;
		while (i<pVector.size()) {
			Object el = pVector.elementAt(i);
			iOutput.print(indent);
			// The element's index is printed as its key, e.g. "[ 0 ] = ".
			iOutput.print("[ "+i+" ] = ");
			iNL = false;
			WriteObject(el);
			PrNL();
			iNL = true;
			i++;
		}

		iNL = nl;
		iOutput.print(DecrementIndent()+"}");
	}

	private
	final
	void
	WriteHumanReadable (BG_IHumanReadable pHr)
	throws IOException {
		// The header is the simple class name, taken after the last dot; a class in the default
		// package has no dot and throws.
		String wholename = pHr.getClass().getName();
		int dot = wholename.lastIndexOf('.');

		if (dot < 0) {
			throw new BG_TStreamException(
				"BG_THumanReadableOutputStream.WriteHumanReadable:wrong package:"
				+wholename
			);
		}
		iOutput.print(wholename.substring(dot+1)+"   "+"{");
		// The returned indent is discarded; the increment only deepens indentation for anything
		// BG_WriteTo itself writes through this stream's indent methods.
		IncrementIndent();
		pHr.BG_WriteTo(iOutput);
		iOutput.print(DecrementIndent()+"}");
	}

	/**
	 * Returns three spaces per level after the increment, e.g. depth 2 gives six spaces; with
	 * indentation disabled it returns one space.
	 */
	public final String IncrementIndent() {
		sIndent ++;
		if (iIndentEnabled)
			return IndentString();
		else
			return " ";
	}

	public final String DecrementIndent() {
		sIndent --;
		// Clamped at zero so unbalanced decrements cannot make the array size negative.
		if (sIndent < 0)
			sIndent = 0;
		if (iIndentEnabled)
			return IndentString();
		else
			return " ";
	}

	public final String IndentString() {
		byte [] b= new byte[sIndent * 3];
		for (int i = 0; i < b.length; i++)
			b[i] = ' ';
		return new String(b);
	}

	/**
	 * Any exception is printed and the partial text is returned; on success the result ends with
	 * CRLF, because iNL starts true.
	 */
	public static final String AsString(Object pObject) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		BG_THumanReadableOutputStream output = new BG_THumanReadableOutputStream(bos);
		try {
			output.WriteObject(pObject);
		}
		catch (Exception e) {e.printStackTrace();}
		return bos.toString();
	}
}
