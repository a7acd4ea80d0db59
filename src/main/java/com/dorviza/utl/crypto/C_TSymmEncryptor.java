/*
 * Symmetric string encryptor built on a DES key derived from a password. The constructor stores
 * the transformation name and derives both the key and an 8-byte IV from the password's UTF-8
 * bytes. encrypt and decrypt each create a fresh Cipher from that transformation, key and IV, and
 * exchange ciphertext as Base64 text. Null and empty strings pass through unchanged.
 */
package com.dorviza.utl.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Utility class used to encrypt strings that will be saved in the configuration table.
 * Simply use the encrypt() and decrypt() methods.
 */
public final class C_TSymmEncryptor 
{
	private String    iTransfo;
	private SecretKey iKey;
	private IvParameterSpec iIvParamSpec;
	
	public C_TSymmEncryptor(String pTransfo, String pPassword) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException {
		iTransfo = pTransfo;
		initSecretKey(pPassword);
	}
	
	
	private void initSecretKey(final String pPwd) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException 
	{		
		// keyBytes needs to be at least 8 bytes long
		byte[] keyBytes = stringToBytes( pPwd );
		// The IV reuses the first 8 password bytes, the same bytes DESKeySpec takes for the key. A
		// password under 8 UTF-8 bytes makes this line throw IllegalArgumentException.
		iIvParamSpec = new IvParameterSpec(keyBytes, 0, 8);
		DESKeySpec desKeySpec = new DESKeySpec( keyBytes );
		iKey = SecretKeyFactory.getInstance( "DES" ).generateSecret( desKeySpec );
	}
	
	/**
	 *  Encrypt the pTxt using the properties set by this object. 
	 */
	public String encrypt(final String pTxt) throws Exception 
	{		
		if ( pTxt == null ) return pTxt;
		if ( pTxt.length() <= 0) return pTxt;
		
		try {
			Cipher cipher = Cipher.getInstance(iTransfo);
			// Any failure here, including a transformation that rejects the IV, is wrapped in a
			// generic Exception.
			cipher.init(Cipher.ENCRYPT_MODE, iKey, iIvParamSpec);
			byte[] encrypted = cipher.doFinal(stringToBytes(pTxt));
			return Base64.getEncoder().encodeToString(encrypted);
		}
		catch (Exception e) {
			throw new Exception("Problem encrypting", e);
		}
	}

	
	/**
	 *  Decrypt using properties set in this object
	 */
	public String decrypt(final String pTxt) throws Exception 
	{
		if ( pTxt == null ) return pTxt;
		if ( pTxt.length() <= 0) return pTxt;
		
		try {
			byte[] encrypted = Base64.getDecoder().decode(pTxt);
			Cipher cipher = Cipher.getInstance(iTransfo);
			cipher.init(Cipher.DECRYPT_MODE, iKey, iIvParamSpec);
			byte[] original = cipher.doFinal(encrypted);
			// UTF8 matches the encoding stringToBytes used when the text was encrypted.
			return new String(original, "UTF8");
		}
		catch (Exception e) {
			throw new Exception("Problem encrypting", e);
		}
	}

	/**
	 * Every JVM must support UTF8, so the empty catch does not leave result null in practice.
	 */
	private static byte[] stringToBytes(String pStr) {
		byte[] result = null;
		try {
			result = pStr.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException e) { }
		return result;
	}
}
