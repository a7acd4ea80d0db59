package com.dorviza.utl.crypto;

import java.nio.charset.StandardCharsets;

/**
 * Encoding of stored passwords. Ticket options (AT_TSimpleType EncryptedPassword,
 * TGC_TPassWordField, the publish and WebCenter panels) and config trees (SMTP, database, DFE)
 * keep passwords encoded, never in clear text:
 * <ul>
 * <li>encrypt / decrypt: text to bytes and back, for values stored as BG_TDataBlock; with or
 * without a numeric key (the default key when none is given);</li>
 * <li>str_encrypt / str_decrypt: text to a hexadecimal string and back, with a text key
 * (str_ecdckey gives the common one), for values stored as strings.</li>
 * </ul>
 * The bytes of the UTF-8 text are mixed with a key stream drawn from the key; decoding with the
 * same key gives the text back. This keeps passwords out of sight, it is no protection against
 * someone who has this class.
 */
public final class secdc
{
	/** Key used by encrypt / decrypt without a key argument. */
	private static final long sDefaultKey = 0x5EC0DCL;

	/** Key returned by str_ecdckey. */
	private static final String sStringKey = "secdc.ecdckey";

	private static final char[] sHex = "0123456789ABCDEF".toCharArray();

	private secdc()
	{
	}

	/**
	 * Encodes a text with the default key.
	 * 
	 * @return the encoded bytes, or null for null
	 */
	public static byte[] encrypt(String aText)
	{
		return encrypt(aText, sDefaultKey);
	}

	/**
	 * Decodes bytes made by encrypt(String).
	 * 
	 * @return the text, or null for null
	 */
	public static String decrypt(byte[] aData)
	{
		return decrypt(aData, sDefaultKey);
	}

	/**
	 * Encodes a text with the given key.
	 * 
	 * @return the encoded bytes, or null for null
	 */
	public static byte[] encrypt(String aText, long aKey)
	{
		if (aText == null)
			return null;
		return mix(aText.getBytes(StandardCharsets.UTF_8), aKey);
	}

	/**
	 * Decodes bytes made by encrypt(String, long) with the same key.
	 * 
	 * @return the text, or null for null
	 */
	public static String decrypt(byte[] aData, long aKey)
	{
		if (aData == null)
			return null;
		return new String(mix(aData, aKey), StandardCharsets.UTF_8);
	}

	/**
	 * Encodes a text with a text key into a string of hexadecimal digits.
	 * 
	 * @return the encoded string, or null for null
	 */
	public static String str_encrypt(String aText, String aKey)
	{
		if (aText == null)
			return null;
		byte[] data = encrypt(aText, keyOf(aKey));
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
		{
			sb.append(sHex[(b >> 4) & 0xF]).append(sHex[b & 0xF]);
		}
		return sb.toString();
	}

	/**
	 * Decodes a string made by str_encrypt with the same key. A string that is no such encoding
	 * (not hexadecimal digits in pairs) is returned as it is: it was stored in clear text.
	 * 
	 * @return the text, or null for null
	 */
	public static String str_decrypt(String aEncoded, String aKey)
	{
		if (aEncoded == null)
			return null;
		String s = aEncoded.trim();
		if (s.length() % 2 != 0)
			return aEncoded;
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++)
		{
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				return aEncoded;
			data[i] = (byte) ((hi << 4) | lo);
		}
		return decrypt(data, keyOf(aKey));
	}

	/**
	 * @return the text key the config trees' string passwords are encoded with
	 */
	public static String str_ecdckey()
	{
		return sStringKey;
	}

	/** A numeric key for a text key. */
	private static long keyOf(String aKey)
	{
		long key = sDefaultKey;
		if (aKey != null)
		{
			for (int i = 0; i < aKey.length(); i++)
				key = key * 31 + aKey.charAt(i);
		}
		return key;
	}

	/** XORs the bytes with a key stream (a linear congruential sequence seeded by the key). */
	private static byte[] mix(byte[] aData, long aKey)
	{
		byte[] out = new byte[aData.length];
		long state = aKey ^ 0x5DEECE66DL;
		for (int i = 0; i < aData.length; i++)
		{
			state = (state * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
			out[i] = (byte) (aData[i] ^ (state >>> 40));
		}
		return out;
	}
}
