package com.dorviza.utl.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The stored-password encoding: what is encoded decodes back with the same key, and the stored
 * form does not show the password.
 */
public class secdcTest
{
	@Test
	public void bytesRoundTripWithDefaultAndGivenKey()
	{
		String pw = "s3cr\u00e9t p@ss";
		byte[] enc = secdc.encrypt(pw);
		assertFalse(new String(enc, StandardCharsets.ISO_8859_1).contains("s3cr"));
		assertEquals(pw, secdc.decrypt(enc));

		byte[] enc2 = secdc.encrypt(pw, 98345L);
		assertEquals(pw, secdc.decrypt(enc2, 98345L));
		assertFalse(pw.equals(secdc.decrypt(enc2, 98346L)));
	}

	@Test
	public void stringRoundTripIsHex()
	{
		String enc = secdc.str_encrypt("admin", secdc.str_ecdckey());
		assertTrue(enc.matches("[0-9A-F]+"));
		assertEquals("admin", secdc.str_decrypt(enc, secdc.str_ecdckey()));
		// a value stored in clear text is given back as it is
		assertEquals("plain text", secdc.str_decrypt("plain text", secdc.str_ecdckey()));
	}

	@Test
	public void nullsStayNull()
	{
		assertNull(secdc.encrypt(null));
		assertNull(secdc.decrypt(null));
		assertNull(secdc.str_encrypt(null, "k"));
		assertNull(secdc.str_decrypt(null, "k"));
		assertArrayEquals(new byte[0], secdc.encrypt(""));
	}
}
