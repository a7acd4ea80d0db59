package com.dorviza.utl.mime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 (RFC 2045 alphabet) for tickets, passwords and blobs kept as text.
 * <p>
 * Options of encodeBytes, to be or-ed: GZIP compresses the bytes before encoding;
 * DONT_BREAK_LINES writes one line, else a line break ends every 76 characters. decode skips
 * white space and unzips data that was zipped on encoding (it starts with the GZIP magic).
 * </p>
 */
public final class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int ENCODE = 1;
	public static final int DECODE = 0;
	public static final int GZIP = 2;
	public static final int DONT_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;

	private Base64()
	{
	}

	public static String encodeBytes(byte[] aSource)
	{
		return encodeBytes(aSource, 0, aSource.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] aSource, int aOptions)
	{
		return encodeBytes(aSource, 0, aSource.length, aOptions);
	}

	public static String encodeBytes(byte[] aSource, int aOffset, int aLength)
	{
		return encodeBytes(aSource, aOffset, aLength, NO_OPTIONS);
	}

	/**
	 * @return the encoded text; null when zipping fails
	 */
	public static String encodeBytes(byte[] aSource, int aOffset, int aLength, int aOptions)
	{
		byte[] lBytes;
		if ((aOptions & GZIP) != 0)
		{
			try
			{
				ByteArrayOutputStream lOut = new ByteArrayOutputStream(aLength / 2 + 16);
				try (GZIPOutputStream lZip = new GZIPOutputStream(lOut))
				{
					lZip.write(aSource, aOffset, aLength);
				}
				lBytes = lOut.toByteArray();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		else
		{
			lBytes = new byte[aLength];
			System.arraycopy(aSource, aOffset, lBytes, 0, aLength);
		}

		String lText = java.util.Base64.getEncoder().encodeToString(lBytes);
		if ((aOptions & DONT_BREAK_LINES) != 0 || lText.length() <= MAX_LINE_LENGTH)
			return lText;

		StringBuilder lSB = new StringBuilder(lText.length() + lText.length() / MAX_LINE_LENGTH + 1);
		for (int i = 0; i < lText.length(); i += MAX_LINE_LENGTH)
		{
			if (i > 0)
				lSB.append('\n');
			lSB.append(lText, i, Math.min(lText.length(), i + MAX_LINE_LENGTH));
		}
		return lSB.toString();
	}

	/**
	 * @return the decoded bytes (unzipped when they were zipped); null when the text is no Base64
	 */
	public static byte[] decode(String aText)
	{
		if (aText == null)
			return null;
		byte[] lBytes = decode(aText.getBytes(StandardCharsets.US_ASCII), 0, aText.length());
		return lBytes == null ? null : gunzipIfZipped(lBytes);
	}

	/**
	 * Decodes without unzipping.
	 */
	public static byte[] decode(byte[] aSource, int aOffset, int aLength)
	{
		StringBuilder lSB = new StringBuilder(aLength);
		for (int i = aOffset; i < aOffset + aLength; i++)
		{
			char c = (char) (aSource[i] & 0xFF);
			if (!Character.isWhitespace(c))
				lSB.append(c);
		}
		try
		{
			return java.util.Base64.getDecoder().decode(lSB.toString());
		}
		catch (IllegalArgumentException e)
		{
			System.err.println("Base64: bad input: " + e.getMessage());
			return null;
		}
	}

	private static byte[] gunzipIfZipped(byte[] aBytes)
	{
		if (aBytes.length < 4 || (aBytes[0] & 0xFF) != 0x1F || (aBytes[1] & 0xFF) != 0x8B)
			return aBytes;
		try (GZIPInputStream lIn = new GZIPInputStream(new ByteArrayInputStream(aBytes)))
		{
			return lIn.readAllBytes();
		}
		catch (IOException e)
		{
			// not zipped after all
			return aBytes;
		}
	}
}
