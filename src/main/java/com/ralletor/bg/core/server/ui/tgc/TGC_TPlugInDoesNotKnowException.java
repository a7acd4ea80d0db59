package com.ralletor.bg.core.server.ui.tgc;

/**
 * This exception occurs when a plug-in is not known.<br>
 */
public class TGC_TPlugInDoesNotKnowException extends Exception {

	/**
	 * Thrown with no detail message.
	 */
	public TGC_TPlugInDoesNotKnowException() {
		super();
	}
	
	public TGC_TPlugInDoesNotKnowException(String msg) {
		super(msg);
	}
}
