package com.dorviza.utl.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Utility class used to encrypt strings that will be saved in the configuration table.
 * Simply use the encrypt() and decrypt() methods.
 * The class uses a public and private key (i.e. Asymmetric encryption).
 */
public final class C_TPPKEncryptor 
{
	private KeyStore iKeyStore;
	private String   iAlias;
	private String   iTransfo;
	private char[]   iPw;
	

	// Call this constructor if you have a keyStore. Otherwise call the other constructor
 	public C_TPPKEncryptor(String pTransfo, KeyStore pKeyStore, String pAlias, char[] pPw) {
		iKeyStore  = pKeyStore;
		iAlias     = pAlias;
		iTransfo   = pTransfo;
		iPw        = pPw;
	}
	
	/** 
	 *  
	 *  Initializes keystore using pKeyStoreType. Then calls constructor.
	 */
	public C_TPPKEncryptor(String pTransfo, String pKeyStoreType, String pAlias, char[] pPw) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		this(pTransfo, loadKeyStore(pKeyStoreType), pAlias, pPw);
	}

	/**
	 *  Encrypt using the public key of the given KeyStore and its alias.
	 */
	public String encrypt(final String pTxt) throws IOException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, NoSuchPaddingException, UnrecoverableEntryException 
	{		
		if ( pTxt == null ) return pTxt;
		if ( pTxt.length() <= 0) return pTxt;
		
		Cipher cipher = makeCipher(/*pUsePublicKey*/true);

		// encrypt the value using a CipherOutputStream, and return the encrypted value
		ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
		CipherOutputStream cos = new CipherOutputStream(baos, cipher);

		// the text is encoded as UTF-8 before encryption
		cos.write(pTxt.getBytes(StandardCharsets.UTF_8));
		// must do close to ensure last bytes are written
		cos.close();
		
		String s = Base64.getEncoder().encodeToString(baos.toByteArray());
		return s;
	}

	
	/**
	 *  Decrypt using the private key of the given KeyStore and its alias.
	 */
	public String decrypt(final String pTxt) throws IllegalBlockSizeException,  NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, BadPaddingException, NoSuchPaddingException, UnrecoverableEntryException 
	{
		if ( pTxt == null ) return pTxt;
		if ( pTxt.length() <= 0) return pTxt;

		byte[] encrypted = Base64.getDecoder().decode(pTxt);
		Cipher cipher = makeCipher(/*pUsePublicKey*/false);
		byte[] original = cipher.doFinal(encrypted);
		
		// You have to build the resulting string with the encoding you know the value was encoded with. So here: UTF-8
		return new String(original, StandardCharsets.UTF_8);
	}

	
	private Cipher makeCipher(boolean pUsePublicKey) throws InvalidKeyException, NoSuchAlgorithmException, KeyStoreException, NoSuchPaddingException, UnrecoverableEntryException 
	{
		KeyPair keyPair = getKeyPairFromKeyStore(iKeyStore, iAlias, iPw);

		Cipher cipher = Cipher.getInstance(iTransfo);
		if (pUsePublicKey) cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());		
		else               cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		return cipher;
	}
	

	private static KeyStore loadKeyStore(String pKeyStoreType) throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException {
		KeyStore ks = KeyStore.getInstance(pKeyStoreType);
		ks.load(/*inputStream*/null, null);
		return ks;
	}

	/** Gets the public and the private key by the given alias found in the given KeyStore. */
	private static KeyPair getKeyPairFromKeyStore(KeyStore ks, String pAlias, char[] pPw) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException 
	{
		// Get public key
		Certificate cert = ks.getCertificate(pAlias);
		PublicKey publicKey = cert.getPublicKey();

		// Get private key
		KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)ks.getEntry(pAlias, new KeyStore.PasswordProtection(pPw));
		PrivateKey pk = entry.getPrivateKey();
		return new KeyPair(publicKey, pk);
	}
}
