/*
 * Mail exception that also records the address involved, returned unchanged by getAddress.
 */
package com.ralletor.bg.core.server.gen.mail;

public class M_EAddressException extends M_EException {
	private String iAddr;

	public M_EAddressException(String pMsg, String pAddr, Throwable pNestedEx) {
		super(pMsg, pNestedEx);
		iAddr = pAddr;
	}

	public String getAddress() {
		return iAddr;
	}
}
