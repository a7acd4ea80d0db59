/*
 * Hands out mail senders that callers give back through returnMailSender.
 */
package com.ralletor.bg.core.server.gen.mail;

public interface M_IMailSenderFactory {
	M_IMailSender borrowMailSender() throws Exception;
	void returnMailSender(M_IMailSender pMailSender);
}
