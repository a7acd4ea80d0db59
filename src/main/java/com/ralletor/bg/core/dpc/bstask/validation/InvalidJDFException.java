/*
 * Checked exception that records which JDF file failed, alongside the usual message and cause.
 * Each constructor mirrors a standard Exception constructor, and the one-argument form leaves both
 * message and cause null.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

public class InvalidJDFException extends Exception {
    private final String iJDFFile;

    public InvalidJDFException(String pJDFFile) {
        iJDFFile = pJDFFile;
    }

    public InvalidJDFException(String pJDFFile, String pMessage, Throwable pThrowable) {
        super(pMessage, pThrowable);
        iJDFFile = pJDFFile;
    }

    public InvalidJDFException(String pJDFFile, String pS) {
        super(pS);
        iJDFFile = pJDFFile;
    }

    public InvalidJDFException(String pJDFFile, Throwable pThrowable) {
        super(pThrowable);
        iJDFFile = pJDFFile;
    }

    public String getJDFFile() {
        return iJDFFile;
    }
}
