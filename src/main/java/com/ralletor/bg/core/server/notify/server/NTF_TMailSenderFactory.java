/*
 * Pools SMTP senders built from a mail configuration tree on top of DB_TResourcePool. Each
 * checkout applies the tree's authentication settings and a debug level taken from the logger to
 * the sender. A pooled sender passes validation only while its host, port and user still match the
 * tree's Host, Port and SystemAddress.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.gen.mail.M_TMailSenderSMTP;

import org.apache.log4j.Logger;

class NTF_TMailSenderFactory extends DB_TResourcePool {
	private static Logger sLogger = Logger.getLogger(NTF_TMailSenderFactory.class);
	private BG_TTree iMailInfo;

	NTF_TMailSenderFactory() {
		super("MailSenderFactory", 360000, 100, 10);
	}

	NTF_TMailSenderFactory(BG_TTree mailInfo) {
		this();
		iMailInfo = mailInfo;
	}

	/**
	 * Authentication is used only when AuthEnabled is Boolean.TRUE; otherwise null user and
	 * password are set, clearing any earlier credentials.
	 */
	public Object CheckOut() {
		M_TMailSenderSMTP sender = (M_TMailSenderSMTP)(super.CheckOut());
		if (sender != null) {
			boolean useauth = Boolean.TRUE.equals(iMailInfo.GetDataOfChild("AuthEnabled", 47));
			String pw = null, un = null;
			if (useauth) {
				pw = (String)(iMailInfo.GetDataOfChild("AuthPw", 47));
				un = (String)(iMailInfo.GetDataOfChild("AuthUser", 47));
			}
			sender.SetAuthentication(un, pw);
			ApplyDbgLvl(sender);
		}
		return sender;
	}

	public Object CreateResource() {
		return CreateResource(iMailInfo);
	}

	protected Object CreateResource(Object param) {
		M_TMailSenderSMTP sender = new M_TMailSenderSMTP((BG_TTree)param);
		ApplyDbgLvl(sender);
		return sender;
	}

	public void ExpireResource(Object oResource) {}

	public boolean ValidateResource(Object oResource) {
		boolean retval = false;
		if (oResource instanceof M_TMailSenderSMTP) {
			M_TMailSenderSMTP mailSender = (M_TMailSenderSMTP)oResource;
			// Without a tree, host is null, the comparison fails and the sender is rejected.
			Object host = iMailInfo != null ? iMailInfo.GetDataOfChild("Host", 47) : null;
			if (mailSender.GetHost().equals(host)) {
				BG_TUInt16 dport = iMailInfo != null ?
						(BG_TUInt16)(iMailInfo.GetDataOfChild("Port", 47)) : new BG_TUInt16(0);
				// The tree's port is compared as an Integer, so a configured 25 matches a sender
				// whose port is Integer 25.
				if (mailSender.GetPort().equals(new Integer(dport.intValue()))) {
					String un = mailSender.GetUser();
					Object systemAddress = iMailInfo.GetDataOfChild("SystemAddress", 47);
					// The sender's user must equal the system address, or be null when no system
					// address is configured.
					if (systemAddress != null) {
						retval = systemAddress.equals(un);
					}
					else {
						retval = (un == null);
					}
				}
			}
		}
		if (!retval)
			sLogger.info("ValidateResource smtp mailer:"+retval);
		return retval;
	}

	/**
	 * Sets the sender's debug level to -2 when debug logging is on and to 0 otherwise.
	 */
	private void ApplyDbgLvl(M_TMailSenderSMTP sender) {
		int dbgLvl = sLogger.isDebugEnabled() ? 5 : 0;
		if (dbgLvl >= 5) {
			sender.SetDebug(-2);
		}
		else if (dbgLvl >= 4) {
			sender.SetDebug(2);
		}
		else {
			sender.SetDebug(0);
		}
	}
}
