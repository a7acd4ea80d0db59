/*
 * Encrypts and decrypts strings with AES, using a key derived from the fixed password constant.
 * generateKey wraps the password's UTF-8 bytes between two salt arrays and takes their MD5 digest.
 * encrypt turns UTF-8 text into hex ciphertext, and decrypt parses that hex back into a UTF-8
 * string. Text only round-trips between the two methods while they use the same constant.
 */
package com.dorviza.utl.crypto;

import jakarta.xml.bind.DatatypeConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class C_TStringUtilities 
{
	// For encryption/decryption of a string that does not need much security. 
	// The password is hashed and the hash is used as secret key
	
	private static final String mDefaultPassword = "DEFAULT_PASSWORD_PLACEHOLDER";
	
	/**
	 * The key is rebuilt on every call. A null pTxt throws NullPointerException at getBytes rather
	 * than being returned.
	 */
	public static String encrypt(String pTxt) throws Exception {
    	byte []     keyBytes = generateKey(mDefaultPassword);	 
		Cipher      cipher = null;
		SecretKeySpec aesKey = new SecretKeySpec(keyBytes, "AES");
		cipher = javax.crypto.Cipher.getInstance("AES");
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, aesKey);
		byte[] encryptedBytes = cipher.doFinal(pTxt.getBytes("UTF-8"));
		// printHexBinary writes each ciphertext byte as two upper-case hex digits.
		String encryptedString = DatatypeConverter.printHexBinary(encryptedBytes);
		return encryptedString;
	}

	
	public static String decrypt(String pEncrypted) throws Exception {
    	byte []     keyBytes = generateKey(mDefaultPassword);	 
		Cipher      cipher = null;
		SecretKeySpec aesKey = new SecretKeySpec(keyBytes, "AES");
		cipher = javax.crypto.Cipher.getInstance("AES");
		cipher.init(javax.crypto.Cipher.DECRYPT_MODE, aesKey);
		// parseHexBinary throws IllegalArgumentException on odd-length or non-hex input before
		// doFinal runs.
		byte[] decryptedBytes = cipher.doFinal(DatatypeConverter.parseHexBinary(pEncrypted));
		String decrypted = new String(decryptedBytes, "UTF-8");
		return decrypted;
	}
	
	
    /**
     * An MD5 digest is always 16 bytes, which is a valid AES key length, so any password yields a
     * usable key.
     */
    private static byte[] generateKey(String pPassword) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        
        // salt bytes put before and after the password
        byte[] Intro = new byte[] {(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
        byte[] Outro = new byte[] {(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            output.write(Intro);
            output.write(pPassword.getBytes("UTF-8"));
            output.write(Outro);
        } catch (IOException e) {
            // Writes to a ByteArrayOutputStream stay in memory. The checked IOException is mapped
            // to UnsupportedEncodingException only to fit the method's throws list.
            throw new UnsupportedEncodingException();
        }

        byte[] keyBytes = md.digest(output.toByteArray());
        return keyBytes;
    }
	
}
