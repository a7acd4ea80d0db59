/*
 * Supplies a list of OAuth credential strings for an account name.
 */
package com.ralletor.bg.core.server.gen.mail;

import java.util.List;

public interface M_IMailSenderSupport1 {
	public List<String> getOAuthCredentials(String pAccount) throws Exception;
}
