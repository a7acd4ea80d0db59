/*
 * Reads the native keys that lack a translation, by count and index, and hands translations back
 * to native code.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class NativeLocalization {
    public static native int getNumUntranslatedKeys();
    public static native String getUntranslatedKey(int index);
    public static native void addTranslation(String key, String translation);
}
