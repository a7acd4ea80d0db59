/*
 * Encrypts and decrypts strings through static methods; each call builds a new C_TSymmEncryptor,
 * so this class keeps no encryptor between calls.
 */
package com.dorviza.server.dev.tab;

import com.dorviza.utl.crypto.C_TSymmEncryptor;

public final class TAB_TEncryption {

    /**
     * Read once when the class loads, so changing the enc.symm.transfo property later has no
     * effect here.
     */
    private static final String sTransformationS =
    		System.getProperty("enc.symm.transfo", "DES/CBC/PKCS5Padding");

    public static String encryptSymmetric(String pStr) throws Exception {
        return makeSymmEncryptor().encrypt(pStr);
    }

    public static String decryptSymmetric(String pStr) throws Exception {
        return makeSymmEncryptor().decrypt(pStr);
    }

    private static C_TSymmEncryptor makeSymmEncryptor() throws Exception {
        // The second argument is this class's fully qualified name, so moving or renaming the
        // class changes what the encryptor receives.
        return new C_TSymmEncryptor(sTransformationS, TAB_TEncryption.class.getName());
    }

}
