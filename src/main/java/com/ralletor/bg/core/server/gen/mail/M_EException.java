/*
 * Base checked mail exception; its package-private constructors let only classes in this package
 * create or extend it.
 */
package com.ralletor.bg.core.server.gen.mail;

public class M_EException extends Exception {
	M_EException() {
		super();
	}

	M_EException(String pMsg) {
		super(pMsg);
	}

	M_EException(String pMsg, Throwable pNestedEx) {
		super(pMsg, pNestedEx);
	}
}
