package com.ralletor.bg.core.server.gen.mail;

import java.io.Closeable;
import java.io.IOException;

public interface M_IMailSender extends Closeable {
	public static final String sAuthenticationNone = "n",
			sAuthenticationBasic = "b";
	/**
	 * Authentication modes are identified by single-letter codes.
	 */
	public static final String sAuthenticationOAuth = "o", sAuthenticationGMail = "g",
			sAuthenticationM365 = "e";

	public void SetDebug(int pDebugLevel);

	public void SendMail(M_TMsg pMsg) throws Exception;

	/**
	 * Sets the user and password the sender authenticates with. The default ignores them, for
	 * senders that do not authenticate themselves.
	 */
	public default void SetAuthentication(String pUser, String pPw) {
		
	}
	
	@Override
	public void close() throws IOException;
	
	/**
	 * The default ignores the supporter, so senders that do not override it never use one.
	 */
	public default void setSupport1(M_IMailSenderSupport1 pSupporter) {
		
	}
}
