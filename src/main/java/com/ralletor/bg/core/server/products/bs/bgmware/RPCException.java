/*
 * Unchecked exception for remote call failures. Its four constructors mirror RuntimeException's,
 * so callers need not declare it.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

/**
 * Exception for Remote Procedure Calls (RPC)
 */
public class RPCException extends RuntimeException {
	
	public RPCException() {
		super();
	}
	
	public RPCException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}

	public RPCException(String aMessage) {
		super(aMessage);
	}

	public RPCException(Throwable aCause) {
		super(aCause);
	}

}
