package com.dorviza.utl.mime;

import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * This class can be used to read the Multipart(Mixed) stream
 * 
 */
@SuppressWarnings({ "unused", "serial" })
public class MultipartStream {

	/**
	 * The maximum length of <code>header-part</code> that will be processed (in
	 * bytes). The default is 10k.
	 */
	public static final int HEADER_PART_SIZE_MAX = 10240;

	/**
	 * The default length of the buffer used for processing a request.
	 */
	protected static final int DEFAULT_BUFSIZE = 4 * 1024;

	/**
	 * A byte sequence which marks the beginning of every header-part,
	 * <code>CRLF CRLF</code>.
	 */
	protected static final byte[] HEADER_SEPARATOR = { '\r', '\n', '\r', '\n' };
	protected static final byte[] HEADER_SEPARATOR2 = { '\n', '\n' };

	/**
	 * A byte sequence which marks the beginning of every field-part,
	 * <code>CRLF</code>.
	 */
	protected static final byte[] FIELD_SEPARATOR = { '\r', '\n' };
	protected static final byte[] FIELD_SEPARATOR2 = { '\n' };

	/**
	 * A byte sequence which marks the end of "multipart/mixed."
	 */
	protected static final byte[] STREAM_TERMINATOR = { '-', '-' };

	/** input stream */
	private InputStream iInput;

	// -------------------------------------------------------------
	// local instance members
	// -------------------------------------------------------------

	/** length of separator boundary */
	private int iBoundaryLength;

	/** save up region between data blocks */
	private int iKeepRegion;

	/** boundary token separator */
	private byte[] iBoundary;

	/** size of read buffer */
	private int iBufSize;

	/** read buffer */
	private byte[] iBuffer;

	/** head pointer */
	private int iHead;

	/** tail pointer */
	private int iTail;

	/**
	 * 
	 * ENCODING for reading headers -- MUST be a useful parameter
	 * 
	 */
	private String iHeaderEncoding;



	MultipartStream() {
	}


	/**
	 * Creates a new instance for a given stream and buffer size;
	 * 
	 * @param pInput the <code>InputStream</code> instance that represents the data
	 *            from where the multipart data will be read.
	 * 
	 * @param pBoundary the <code>byte[]</code> instance that represents
	 *            multi-part boundary.
	 * 
	 * @param pBufSize the <code>int</code> instance that represents buffer size
	 */
	public MultipartStream(InputStream pInput, byte[] pBoundary, int pBufSize) {
		iInput = pInput;
		iBufSize = pBufSize;
		iBuffer = new byte[pBufSize];
		iBoundary = new byte[pBoundary.length + 4];
		iBoundaryLength = pBoundary.length + 4;
		iKeepRegion = pBoundary.length + 3;
		iBoundary[0] = '\r';
		iBoundary[1] = '\n';
		iBoundary[2] = '-';
		iBoundary[3] = '-';
		System.arraycopy(pBoundary, 0, iBoundary, 4, pBoundary.length);
		iHead = 0;
		iTail = 0;
	}

	/**
	 * Creates a new instance for a given stream and auto-allocated buffer
	 * 
	 * @param pInput the <code>InputStream</code> instance that represents the data
	 *            from where the multipart data will be read.
	 * 
	 * @param pBoundary the <code>byte[]</code> instance that represents boundary.
	 * 
	 * @throws IOException On creating read buffer error.
	 */
	public MultipartStream(InputStream pInput, byte[] pBoundary) throws IOException {
		this(pInput, pBoundary, DEFAULT_BUFSIZE);
	}

	/**
	 * 
	 * @return header encoding
	 */
	public String getHeaderEncoding() {
		return iHeaderEncoding;
	}

	/**
	 * 
	 * Sets the character encoding to be used when reading headers.
	 * 
	 * @param pHeaderEncoding the String instance that represents the character
	 *            encoding to be used when reading headers, for instance,
	 *            <code>"UTF-8"</code>.
	 * 
	 */
	public void setHeaderEncoding(String pHeaderEncoding) {
		this.iHeaderEncoding = pHeaderEncoding;
	}

	/**
	 * @return read one byte
	 * 
	 * @throws IOException
	 */
	private byte readByte() throws IOException {
		if (iHead == iTail) {
			iHead = 0;
			iTail = iInput.read(iBuffer, iHead, iBufSize);
			if (iTail == -1) {
				throw new IOException("No more data is available");
			}
		}
		return iBuffer[iHead++];
	}

	/**
	 * 
	 * Skips the boundary token and reads the marker that follows it.
	 * 
	 * @return <code>true</code> if another encapsulation follows,
	 *         <code>false</code> if the stream terminator was found
	 * 
	 * @throws MalformedStreamException if the stream ends unexpectedly or the
	 *             boundary is followed by unexpected characters
	 * 
	 */
	public boolean readBoundary() throws MalformedStreamException {
		byte[] tMarker = new byte[2];
		boolean tNextChunk = false;
		iHead += (iBuffer[iHead] == '\n') ? iBoundaryLength - 1 : iBoundaryLength;
		try {
			tMarker[0] = readByte();
			if (arrayequals(tMarker, FIELD_SEPARATOR2, 1)) {
				// a bare LF is accepted as field separator
				tNextChunk = true;
			} else {
				tMarker[1] = readByte();

				if (arrayequals(tMarker, STREAM_TERMINATOR, 2)) {
					tNextChunk = false;
				} 
				else 
					if (arrayequals(tMarker, FIELD_SEPARATOR, 2)) {
						tNextChunk = true;
					} else {
						throw new MalformedStreamException("Unexpected characters follow a boundary");

					}
			}
		} catch (IOException e) {
			throw new MalformedStreamException("Stream ended unexpectedly(Boundary)");
		}
		return tNextChunk;
	}

	/**
	 * Changes the boundary token used for partitioning the stream. <br>
	 * Note: This method allows the boundary of the same length only
	 * 
	 * 
	 * @param pBoundary The boundary to be used for parsing of the next
	 *            encapsulation
	 * 
	 * @throws IllegalBoundaryException on attempt to change the boundary length
	 */
	void setBoundary(byte[] pBoundary) throws IllegalBoundaryException {
		if (pBoundary.length != iBoundaryLength - 4) {
			throw new IllegalBoundaryException("The length of a boundary token can not be changed");
		}
		System.arraycopy(pBoundary, 0, iBoundary, 4, pBoundary.length);
	}

	/**
	 * Reads mime headers and returns each field as a complete header line.
	 * 
	 * Caller is responsible for parsing the returned array
	 * 
	 * @return String[] with complete header lines as elements
	 * 
	 * @throws MalformedStreamException if stream ends unexpectedly
	 */
	public String[] ReadHeaderFields() throws MalformedStreamException {

		String tHeaderBuffer=MimeUtility.unfold(readHeaders());
		
		Pattern rHeaderLines = Pattern.compile("\n");
		String tLines[]=rHeaderLines.split(tHeaderBuffer);

		return tLines; 
		}
	/**
	 * Reads the <code>header-part</code> of the current
	 * <code>encapsulation</code>.
	 * 
	 * Bytes beyond {@link #HEADER_PART_SIZE_MAX} are consumed but dropped.
	 * 
	 * @throws MalformedStreamException if stream ends unexpectedly
	 */

	protected String readHeaders() throws MalformedStreamException {

		byte[] b = new byte[1];

		int tHeaderLength = 0;

		ByteArrayOutputStream tBaos = new ByteArrayOutputStream();

		int tMaxHeaderLength=HEADER_PART_SIZE_MAX;

		/*
		 * to support multi-byte characters
		 */
		int tFoundLen = 0;
		byte[] tHeaderSeparator =null;
		int tHeaderSeparatorLen =HEADER_SEPARATOR.length;

		while (tFoundLen < tHeaderSeparatorLen) {
			try {
				b[0] = readByte();
			} catch (IOException e) {
				throw new MalformedStreamException("Stream ended unexpectedly(Headers)");
			}

			++tHeaderLength;

			if (tHeaderSeparator == null) {
				// first character found check if we look for CRLF or LF as
				// separator
				if (b[0] == HEADER_SEPARATOR[0]) {
					tHeaderSeparator = HEADER_SEPARATOR;
					tHeaderSeparatorLen = tHeaderSeparator.length;
					tFoundLen = 1;
				} else if (b[0] == HEADER_SEPARATOR2[0]) {
					tHeaderSeparator = HEADER_SEPARATOR2;
					tHeaderSeparatorLen = tHeaderSeparator.length;
					tFoundLen = 1;;
				} 
			}

			else {
				if (b[0] == tHeaderSeparator[tFoundLen]) {
					tFoundLen++;
				} else {
					tFoundLen = 0;
					tHeaderSeparator = null;
				}
			}

			if (tHeaderLength <= tMaxHeaderLength) {
				tBaos.write(b[0]);
			}

		}

		String tHeaders = null;

			if (iHeaderEncoding != null) {
				
					try {
						tHeaders = tBaos.toString(iHeaderEncoding);
					} catch (UnsupportedEncodingException e) {
						// Fall back to platform default if specified encoding is
						// not
						// supported.
						tHeaders = tBaos.toString();
					}
				}else tHeaders = tBaos.toString();

		return tHeaders;
	}

	/**
	 * Reads <code>body-data</code> from the current <code>encapsulation </code>
	 * and writes its contents into the output <code>Stream</code>.
	 * 
	 * Arbitrary large amounts of data can be processed by this method using a
	 * constant size buffer.
	 * 
	 * @param pOutput The <code>Stream</code> to write data into.
	 * 
	 * @return the amount of data written.
	 * 
	 * @throws MalformedStreamException if the stream ends unexpectedly.
	 * @throws IOException if an i/o error occurs.
	 */
	public int readBodyData(OutputStream pOutput) throws MalformedStreamException, IOException {
		boolean tDone = false;
		int tPad;
		int tPos;
		int tBytesRead;
		int tBytesWriteCount = 0;
		while (!tDone) {
			tPos = findSeparator();
			if (tPos != -1) {
				// Boundary found. Write up to the boundary and finish
				pOutput.write(iBuffer, iHead, tPos - iHead);
				tBytesWriteCount += (tPos - iHead);
				iHead = tPos;
				tDone = true;
			} else {
				if ((iTail - iHead) > iKeepRegion) {
					tPad = iKeepRegion;
				} else {
					tPad = iTail - iHead;
				}
				pOutput.write(iBuffer, iHead, iTail - iHead - tPad);
				tBytesWriteCount += (iTail - iHead - tPad);
				// Move the data to the beginning of the buffer
				System.arraycopy(iBuffer, iTail - tPad, iBuffer, 0, tPad);
				// Refill buffer with new data

				iHead = 0;
				tBytesRead = iInput.read(iBuffer, tPad, iBufSize - tPad);

				// check for unexpected EOF
				if (tBytesRead == -1) {
					pOutput.write(iBuffer, 0, tPad);
					pOutput.flush();
					tBytesWriteCount += tPad;

					throw new MalformedStreamException("Stream ended unexpectedly(body data)");
				}
				iTail = tPad + tBytesRead;
			}
		}
		pOutput.flush();
		return tBytesWriteCount;
	}

	/**
	 * Reads <code>body-data</code> from the current <code>encapsulation</code> and
	 * discards it.
	 * 
	 * Use this method to skip encapsulations you don't need or don't understand.
	 * 
	 * @return the amount of data discarded.
	 * 
	 * @throws MalformedStreamException if the stream ends unexpectedly.
	 * @throws IOException if an i/o error occurs.
	 */
	public int discardBodyData() throws MalformedStreamException, IOException {
		boolean tDone = false;
		int tPad;
		int tPos;
		int tBytesRead;
		int tBytesWriteCount = 0;
		while (!tDone) {
			tPos = findSeparator();
			if (tPos != -1) {
				// Boundary found. Skip up to the boundary and finish
				tBytesWriteCount += (tPos - iHead);
				iHead = tPos;
				tDone = true;
			} else {
				if ((iTail - iHead) > iKeepRegion) {
					tPad = iKeepRegion;
				} else {
					tPad = iTail - iHead;
				}

				tBytesWriteCount += (iTail - iHead - tPad);

				// Move the data to the beginning of the buffer
				System.arraycopy(iBuffer, iTail - tPad, iBuffer, 0, tPad);
				// Refill buffer with new data
				iHead = 0;
				tBytesRead = iInput.read(iBuffer, tPad, iBufSize - tPad);
				// check for unexpected EOF
				if (tBytesRead == -1) {
					tBytesWriteCount += tPad;
					throw new MalformedStreamException("Stream ended unexpectedly(discard)");
				}
				iTail = tPad + tBytesRead;
			}
		}
		return tBytesWriteCount;
	}

	/**
	 * Finds the beginning of the first <code>encapsulation</code>.
	 * 
	 * @return <code>true</code> if an <code>encapsulation</code> was found in the
	 *         stream.
	 * 
	 * @throws IOException if an i/o error occurs.
	 */
	public boolean skipPreamble() throws IOException {
		// First delimiter may be not preceeded with a CRLF.
		System.arraycopy(iBoundary, 2, iBoundary, 0, iBoundary.length - 2);
		iBoundaryLength = iBoundary.length - 2;
		boolean tNextChunk = false;
		try {
			// Discard all data up to the delimiter.
			discardBodyData();
			tNextChunk = readBoundary();
		} catch (MalformedStreamException e) {
			tNextChunk = false;
		} finally {
			// Restore delimiter.
			System.arraycopy(iBoundary, 0, iBoundary, 2, iBoundary.length - 2);
			iBoundaryLength = iBoundary.length;
			iBoundary[0] = '\r';
			iBoundary[1] = '\n';
		}
		return tNextChunk;
	}

	// ------------------------------------------------------ Private methods

	/**
	 * Compares <code>count</code> first bytes in the arrays <code>a</code> and
	 * <code>b</code>.
	 * 
	 * @param pA the first array to compare.
	 * @param pB the second array to compare.
	 * @param pCount how many bytes should be compared.
	 * 
	 * @return <code>true</code> if <code>count</code> first bytes in arrays
	 *         <code>a</code> and <code>b</code> are equal.
	 */
	private static boolean arrayequals(byte[] pA, byte[] pB, int pCount) {
		for (int i = 0; i < pCount; i++) {
			if (pA[i] != pB[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Search for a byte of specified value in the <code>buffer</code>, starting at
	 * the specified <code>position</code>.
	 * 
	 * @param pValue the value to find.
	 * 
	 * @param pPos The starting position for searching.
	 * 
	 * @return The position of byte found, counting from beginning of the
	 *         <code>buffer</code>, or <code>-1</code> if not found.
	 */
	protected int findByte(byte pValue, int pPos) {
		for (int i = pPos; i < iTail; i++) {
			if (iBuffer[i] == pValue) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Search for the <code>boundary</code> in the <code>buffer</code> starting at
	 * the specified <code>position</code>.
	 * 
	 * @return The position within <code>buffer</code> of the first byte of
	 *         <code>boundary</code>, or <code>-1</code> if not found.
	 */
	protected int findSeparator() {
		int tBoundaryPos = 0;

		int tIndexAdjust = 0;

		int tBoundaryIndex = iTail - iBoundaryLength;
		int tIndex = iHead;

		while ((tIndex <= tBoundaryIndex) && (tBoundaryPos != iBoundaryLength)) {
			tIndex = findByte(iBoundary[1], tIndex);
			if (tIndex == -1 || tIndex > (tBoundaryIndex + 1))
				return -1;

			tIndexAdjust = 0;
			if (tIndex > 0 && iBuffer[tIndex - 1] == '\r')
				tIndexAdjust = -1;
			int tCompareAdjust = (iBoundary[1] == '\n') ? -1 : tIndexAdjust;
			for (tBoundaryPos = 2; tBoundaryPos < iBoundaryLength; tBoundaryPos++) {
				if (iBuffer[tIndex + tCompareAdjust + tBoundaryPos] != iBoundary[tBoundaryPos]) {
					tIndexAdjust = 0;
					break;
				}
			}
			tIndex++;
		}
		if (tBoundaryPos == iBoundaryLength) {
			return tIndex - 1 + tIndexAdjust;
		} else {
			return -1;
		}
	}

	/**
	 * Provides a debugging string version of this class.
	 * 
	 * @return A debugging string version of this class.
	 */
	@Override
	public String toString() {
		StringBuilder tSB = new StringBuilder();
		tSB.append("boundary='");
		tSB.append(iBoundary);
		tSB.append("'\nbufSize=");
		tSB.append(iBufSize);
		return tSB.toString();
	}
	public class MalformedStreamException extends IOException {
		public MalformedStreamException() {
		}

		public MalformedStreamException(String s) {
			super(s);
		}
	}

	public class IllegalBoundaryException extends IOException {
		public IllegalBoundaryException() {
		}

		public IllegalBoundaryException(String s) {
			super(s);
		}
	}
	
	/**
	 * Parses each String element and returns a table of field-parameters.<br>
	 * 
	 * As each header lines === fild-value pairs<br>
	 * representing for each line
	 * <b>"field-name":["parameter-name":"parameter-value"]</b>
	 * <br>
	 * 
	 * 
	 * @param pHeaderlines String array with each element representing a
	 *            mime-header line. Mime-folding is supported
	 * 
	 * @return field (e.g. Content-Disposition or Content-Transfer-Encoding) <br>
	 *         with their parameters
	 * 
	 */
	public  static Hashtable ParseHeaderFields(String[] pHeaderlines) {

		Hashtable tHeaderFields=new Hashtable(5);

		// folded pattern : Content-Disposition: form-data; name="pfFiletData";
		// filename="ENV-PurchaseOrderOneWayAttachment-UTF8-Tamil-WIN.xml"
		//
		// nonfolded pattern: Content-Transfer-Encoding: 8bit
		// Content-Type: text/plain; charset=utf-8
		//
		Pattern rFieldPattern = Pattern.compile("(.*?):\\s*(.*)\\s*");
		Pattern rParamPattern = Pattern.compile(";");
		Pattern rPairPattern = Pattern.compile("\\s*(.*)\\s*=\\s*\"(.*)\"\\s*");

		Matcher rFieldMatcher=rFieldPattern.matcher("");
		Matcher rPairMatcher=rPairPattern.matcher("");


		Hashtable tFieldParams=null;
		for (int i = 0; i < pHeaderlines.length; i++) {

			String tFieldName=null;
			String tFieldValue=null;

			rFieldMatcher=rFieldMatcher.reset(pHeaderlines[i]);
			if (rFieldMatcher.matches()  && rFieldMatcher.groupCount() >= 2) {
				tFieldName = rFieldMatcher.group(1);
				tFieldValue = rFieldMatcher.group(2);
				tFieldParams=new Hashtable(5);

				// memorize field headers
				tHeaderFields.put(tFieldName.toLowerCase(), tFieldParams);

				// split by ";" for next parse 
				String[] tParams=rParamPattern.split(tFieldValue);
				for (int j = 0; j < tParams.length; j++) 
					Parse2( rPairMatcher,tParams[j], tFieldParams);
				

			} else {
				// check for following field parameter lines;
				if (tFieldParams!=null) {
					String tRestLine=pHeaderlines[i].trim();
					if (tRestLine.length()>0)
						Parse2(rPairMatcher,tRestLine, tFieldParams);
				}
			}
		}
		return tHeaderFields;

	}

	private static void Parse2(Matcher pPairMatcher,String pPair,Hashtable pFieldParmValues) {
		String tParmName=null;
		String tParmValue=null;
		Matcher rPairMatch=pPairMatcher.reset(pPair);
		if (rPairMatch.matches() && rPairMatch.groupCount() >= 2) {
			tParmName = rPairMatch.group(1);
			tParmValue = rPairMatch.group(2);
		} else {
			// suppose name=value w/o quotes
			String tParmValuePair = pPair.trim();
			if (tParmValuePair.length()>0){
				int iParmValueStart = tParmValuePair.indexOf('=');
				if (iParmValueStart <= 0) {
					tParmName = tParmValuePair;
				} else {
					tParmName = tParmValuePair.substring(0, iParmValueStart).trim();
					if (iParmValueStart + 1 <= tParmValuePair.length()) {
						tParmValue = SkipOuterChar(tParmValuePair.substring(iParmValueStart + 1)
								,'\"','\"');
					}
				}
			}

		}
		if (tParmName!=null){
			if (tParmValue==null){
				pFieldParmValues.put(tParmName, Boolean.TRUE);
			}else{
				// check for RFC2231 format - ends with '*'
				String tRFC2231ParmPair[]=RFC2231(tParmName,tParmValue);
				if (tRFC2231ParmPair!=null) {
					tParmName=tRFC2231ParmPair[0];
					tParmValue=tRFC2231ParmPair[1];
				}
				pFieldParmValues.put(tParmName, tParmValue);
			}
		}

	}


	public static String SkipOuterChar(String pString,char pStartChar,char pEndChar){
		if (pString!=null && pString.length()>0){
			String tString=pString;
			// check for quotes
			if (tString.charAt(0)==pStartChar){
				if (tString.length()<=1) {
					return "";
				}
				else{
					tString = tString.substring(1);
				}
			}

			// check for quotes
			if (tString.charAt(tString.length()-1)==pEndChar){
				if (tString.length()<=1) {
					tString="";
				}
				else{
					tString = tString.substring(0, tString.length()-1);
				}
			}
			pString=tString;        
		}
		return pString;
	}

	/**
	 * RFC 2231 is very complex perm-value decode method suports only a small subset
	 * of the full standard<br>
	 * No multi-value lines allowed supports charset/lang and Ext do UTF-8'en.pdf<br>
	 * any violation as multiple line values or line MUST end with ';' will NPE,
	 * if no charset/lang is provided the value is kept as is<br>
	 * 
	 * Doesn't support RCF 2184
	 * 
	 * @return null or String array with 2 elements name,value
	 */
	private static String[] RFC2231(String pParmName,String pParmValue) {

		String tRFC2231PN[]=null;
		int pNamelen=pParmName.length();

		if (pParmName.charAt(pNamelen-1)=='*') {
			tRFC2231PN=new String[2];
			tRFC2231PN[0]=pParmName.substring(0,pNamelen-1);
			tRFC2231PN[1]=pParmValue;
			try {
				Matcher rRFC2231Matcher=Pattern.compile("(.*)'(.*)'(.*)\\s*").matcher(pParmValue);

				if (rRFC2231Matcher.matches() 
						&& rRFC2231Matcher.groupCount() >= 3) {

					String tParmCharsetEncoding = rRFC2231Matcher.group(1);
					String tEncodeByteChars=rRFC2231Matcher.group(3);

					tRFC2231PN[1] =  
							SkipOuterChar(decodeBytes(tEncodeByteChars,tParmCharsetEncoding),'\"','\"');
				}

			} catch(Throwable t) {
				// mailer safety don't fail if unsuported does atleast "as is"
				tRFC2231PN[1]=pParmValue;

				t.printStackTrace();
			}
		}
		return tRFC2231PN;
	}

	/**
	 * This method is decoding non US-ASCII parameter
	 * 
	 * @param pEncodedFilename percent-encoded text
	 * @param pCharset charset of the decoded bytes
	 * 
	 * @return the decoded text
	 * @throws UnsupportedEncodingException
	 */
	private static String decodeBytes(String pEncodedFilename, String pCharset) 
		throws UnsupportedEncodingException 
	{
		byte[] decodedBytes = new byte[pEncodedFilename.length()];
		int tIndex = 0;
		char c;
		for (int i = 0; i < pEncodedFilename.length(); ++i) {
			c = pEncodedFilename.charAt(i);
			if (c == '%') {
				// take next two digits as byte in hex format
				c = (char) Integer.parseInt(pEncodedFilename.substring(i + 1, i + 3), 16);
				i = i + 2;
			}
			decodedBytes[tIndex++] = (byte) c;

		}

		return new String(decodedBytes, 0, tIndex, pCharset);

	}

}
