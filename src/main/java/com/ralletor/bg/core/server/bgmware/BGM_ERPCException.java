package com.ralletor.bg.core.server.bgmware;

/**
   Exception signalling a failed RPC call, carrying a status code and a phrase.
 */

public class BGM_ERPCException extends Exception {
    public static final int sResponseTooBig = 101;
    private int iStatusCode;
    private String iPhrase;
    
    public BGM_ERPCException(int iStatusCode, String iPhrase) {
        // The message joins both values, so code 101 with phrase "x" reads "Status code: 101 x".
        super("Status code: " + iStatusCode + " " + iPhrase);
        this.iStatusCode = iStatusCode;
        this.iPhrase = iPhrase;
    }

    public int getStatusCode() {
	return iStatusCode;
    }

    public String getPhrase() {
	return iPhrase;
    }
 
}
