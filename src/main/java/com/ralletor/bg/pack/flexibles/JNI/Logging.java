/*
 * A single native hook that sets up logging on the native side.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class Logging {
    public static native void initialize();
}
