/*
 * Mail message that carries the sender used to deliver it: DoSend passes the message to that
 * sender, and BGFree closes the sender only when SetMailSenderToBeFreed(true) marked it as owned
 * by the message.
 */
package com.ralletor.bg.core.server.ui.mail;

import com.ralletor.bg.core.server.gen.mail.M_IMailSender;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;

public class M_TMailMsg extends M_TMsg {
	public M_TMailMsg() {
		this(null, null, null);
	}

	public M_TMailMsg(M_IMailSender aMailSender) {
		this(aMailSender, null, null);
	}

	public M_TMailMsg(M_IMailSender aMailSender, Object aFrom, Object aReplyTo) {
		super();

		iMailSender = aMailSender;

		SetFrom(aFrom);
		AddReplyTo(aReplyTo);
	}

	public void SetMailSenderToBeFreed(boolean aFreeMailSender) {
		iFreeMailSender = aFreeMailSender;
	}

	public void BGFree() {
		try {
			if (iFreeMailSender && iMailSender != null) {
				iMailSender.close();
			}
		} catch (Throwable _eat) {
			_eat.printStackTrace();
		}

		if (iFreeMailSender) {
			iMailSender = null;
		}
	}

	public M_IMailSender GetMailSender() {
		return iMailSender;
	}

	public void SetMailSender(M_IMailSender aMailSender) {
		iMailSender = aMailSender;
	}

	/**
	 * Requires a sender; with none set the call throws NullPointerException.
	 */
	public void DoSend() throws Exception {
		iMailSender.SendMail(this);
	}

	/**
	 * Both are transient, so a serialized message carries neither sender nor ownership flag.
	 */
	private transient M_IMailSender iMailSender;
	private transient boolean iFreeMailSender = false;
}
