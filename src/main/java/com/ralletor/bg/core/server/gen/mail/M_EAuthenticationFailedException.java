/*
 * Mail exception for a failed authentication; its constructors pass the message and cause straight
 * to the base class.
 */
package com.ralletor.bg.core.server.gen.mail;

public class M_EAuthenticationFailedException extends M_EException {
	public M_EAuthenticationFailedException() {
		super();
	}

	public M_EAuthenticationFailedException(String pMsg) {
		super(pMsg);
	}

	public M_EAuthenticationFailedException(String pMsg, Throwable pNestedEx) {
		super(pMsg, pNestedEx);
	}
}
