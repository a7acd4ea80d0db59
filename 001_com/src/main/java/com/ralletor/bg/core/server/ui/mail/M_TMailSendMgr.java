package com.ralletor.bg.core.server.ui.mail;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.mail.M_IMailSender;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TAlertHandler;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.awt.Component;
import java.lang.reflect.Constructor;

/**
 * Manages the sending of email aspects. If necessary, this class
 * makes it possible to have own transport means for all mails of
 * the application.
 * The current one (default) is SMTP.
 */
public final class M_TMailSendMgr implements Runnable
{
	/* the only allowed instance of this object */
	private static M_TMailSendMgr sInstance;

	private static M_IMailSender sDefaultMailer;
	private static CFS_TProxy sCFSProxy;
	private static String sDefaultHost = null;
	private static String sDefaultProtocol="smtp";
	private static Integer sDefaultPort = null;
	private static String sPostMasterAdr = null;
	private static String sPostMasterUsr = null;
	private static String sDefaultFrom = null;
	private static String sAuthUser=null;
	private static String sAuthPw=null;
	private static boolean sAuthEnabled=false;

	/*
	 * This is used for storing the SMTP properties in the CFS.
	 */
	private static final String sMailDefaultsKey = "Resources/Notification/SMTP";
	private static final String sMailHostKey = "Host";
	private static final String sMailPortKey = "Port";
	private static final String sPostMasterAdrKey = "SystemAddress";
	private static final String sPostMasterUsrKey = "SystemUser";
	private static final String sAuthUsrKey = "AuthUser";
	private static final String sAuthPwKey = "AuthPw";
	private static final String sAuthEnbKey= "AuthEnabled";
	private static final String sUsersKey = "Users/";
	private static final String sUserEMailKey = "/EMail";

	private SimpleQueue iQueue = new SimpleQueue(10,5);
	private Thread iThread = null;


	/**
	 * Returns the single instance of this management class. On the first
	 * call an instance is created.
	 */
	public static M_TMailSendMgr GetInstance()
	{
		if (sInstance == null)
		{
			// --- synchronise instance creation.
			synchronized (M_TMailSendMgr.class)
			{
				if (sInstance == null)
				{
					sInstance = new M_TMailSendMgr();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Sets the config server proxy the mail defaults are read from (instead of one made for the
	 * context's host). The connection of the proxy it replaces is cancelled; the default mailer
	 * is made again from the new proxy's settings.
	 */
	public static synchronized void setCFSProxy(CFS_TProxy aCFSProxy)
	{
		if (sCFSProxy != null && sCFSProxy != aCFSProxy)
		{
			sCFSProxy.CancelConnection();
		}
		sCFSProxy = aCFSProxy;
		sDefaultMailer = null;
	}

	/**
	 * Returns the CFSProxy instance of the current context.
	 */
	private static CFS_TProxy GetCFSProxy() throws Exception
	{
		if (sCFSProxy == null)
		{
			sCFSProxy = new CFS_TProxy(Context.getContext().getServerHost());
		}
		return sCFSProxy;
	}

	/**
	 * Returns the default mail sender. If necessary, it is created at first.
	 */
	private static M_IMailSender GetDefaultMailSender()
	{
		if (sDefaultMailer == null)
		{
			// On any failure the default mailer stays null and null is returned; the next call
			// tries again.
			try
			{
				// Must run first so the static settings passed to the constructor are filled.
				GetMailDefaults();
				// Loaded by name. Its public constructor must take (String, String, Integer,
				// String, String) in the order host, protocol, port, postmaster address,
				// postmaster user, matching params below.
				Class mailerCLS = Class.forName("com.ralletor.bg.core.server.gen.mail.M_TMailSenderSMTP");

        Class[] parameterTypes = new Class[5];
        parameterTypes[0] = String.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = Integer.class;
       
        parameterTypes[3] = String.class;
        parameterTypes[4] = String.class;
        Constructor mailerCNS = mailerCLS.getConstructor(parameterTypes);

				Object[] params = new Object[5];
				params[0] = sDefaultHost;
				params[1] = sDefaultProtocol;
				params[2] = sDefaultPort;
				params[3] = sPostMasterAdr;
				params[4] = sPostMasterUsr;
				sDefaultMailer = (M_IMailSender)mailerCNS.newInstance(params);
				sDefaultMailer.SetDebug(BGUtilities.GetInteger("mail.debug", 0));
				if(sAuthEnabled)
				{
					sDefaultMailer.SetAuthentication(sAuthUser,sAuthPw);
				}
			}
			catch (Throwable thr)
			{
				thr.printStackTrace();
			}
		}

		return sDefaultMailer;
	}

	/**
	 * Requests and returns the default from address for all emails going to be sent from.
	 * It requires a fully booted system and a available CFS proxy context.
	 */
	private static String GetDefaultFrom()
	{
		if (sDefaultFrom != null)
		{
			return sDefaultFrom;
		}

		// Without a postmaster address there is no default sender, and null is returned.
		if (sPostMasterAdr == null)
		{
			// ensure that the post master address is already requested
			GetMailDefaults();
		}

		String from = null;
		if (sPostMasterAdr != null)
		{
			// The address is read from "Users/<userid>@<domain>/EMail" with both parts lowercased;
			// user "Ab" in domain "Cd" gives "Users/ab@cd/EMail".
			BG_TUserInfo user = UserInfo.Who();
			if (user != null)
			{
				/* request the users email address from the CFS hierarchy */
				try
				{
					StringBuffer bufCFSKey = new StringBuffer(90);
					bufCFSKey.append(sUsersKey).append(user.GetUserId().toLowerCase()).
						append("@").append(user.GetDomain().toLowerCase()).append(sUserEMailKey);
					Object oAdr = GetCFSProxy().Get(bufCFSKey.toString());
					from =(String)oAdr;
				}
				catch (Throwable thr)
				{
					thr.printStackTrace();
					// use a fallback
					from = sPostMasterAdr;
				}
			}
			else
			{
				from = sPostMasterAdr;
			}

			// The first non-null address is cached for the process and reused for every later
			// mail, whoever sends it. A null CFS entry falls back to the postmaster without
			// caching, so that lookup repeats next time.
			if (from != null)
			{
				sDefaultFrom = from;
			}
			else
			{
				from = sPostMasterAdr;
			}
		}
		return from;
	}

	/**
	 * Retrieves some information about the mailing system.
	 */
	private static void GetMailDefaults()
	{
		try
		{
			// Fields are assigned in order, so a failure midway keeps the values set so far and
			// leaves the rest unchanged. A missing port makes the conversion below fail after the
			// auth settings were already read.
			Object oTree = GetCFSProxy().Get(sMailDefaultsKey);
			BG_TTree tree = (BG_TTree)oTree;
			sDefaultHost =(String)tree.GetDataOfChild(sMailHostKey, 47);

			sPostMasterAdr = (String)tree.GetDataOfChild(sPostMasterAdrKey, 47);
			sPostMasterUsr = (String)tree.GetDataOfChild(sPostMasterUsrKey, 47);
			BG_TUInt16 iPort = (BG_TUInt16)tree.GetDataOfChild(sMailPortKey, 47);

			Object oAuth = tree.GetDataOfChild(sAuthEnbKey, 47);
			sAuthEnabled = oAuth!=null&&((Boolean)oAuth).booleanValue();
			sAuthUser = (String)tree.GetDataOfChild(sAuthUsrKey, 47);
			sAuthPw = (String)tree.GetDataOfChild(sAuthPwKey, 47);

			sDefaultPort = new Integer(iPort.intValue());

			Object oSec = tree.GetDataOfChild("Secure",47);
			// Only Boolean.TRUE selects "smtps"; a missing or other value means "smtp".
			sDefaultProtocol = Boolean.TRUE.equals(oSec)?"smtps":"smtp";

		}
		catch (Throwable thr) { thr.printStackTrace(); } // just use a fallback.


		// The "mail.user" setting overrides the postmaster user even when the CFS read failed.
		String postM = BGUtilities.GetString("mail.user",null);
		if (postM != null)
		{
			sPostMasterUsr = postM;
		}
	}

	/**
	 * Stops the mail send manager functionality.
	 * All currently waiting emails are forced to be sent.
	 */
	public static void StopIt()
	{
		M_TMailSendMgr mailMgr = null;

		if (sInstance != null)
		{
			// Detaching the instance under the class lock lets a later GetInstance create a fresh
			// manager. The draining happens outside that lock.
			synchronized (M_TMailSendMgr.class)
			{
				mailMgr = sInstance;
				sInstance = null;
			}
		}
		if (mailMgr != null)
		{
			// stop the instance and send remaining mail.
			mailMgr.Stop();
		}
	}

	// --- allow creation of this object only once - by this class.
	private M_TMailSendMgr()
	{}

	/**
	 * Sends a mail.
	 */
	public void SendMail(M_TMsg aMail)
	{
		iQueue.AddQueueEntry(new SimpleQueueEntry(aMail));
		Start();
	}

	/**
	 * Starts the mail thread.
	 */
	private void Start()
	{
		// The queue is started before the thread so the first GetHeadEntry finds it working. As a
		// daemon the thread never keeps the JVM alive, and lowering its priority is optional.
		if (iThread != null) return;
		synchronized(this)
		{
			if (iThread == null)
			{
				iQueue.StartWorking();

				iThread =  new Thread(this,"M_TMailSendMgrThread");
				iThread.setDaemon(true);
				int oldPrio = iThread.getPriority();
				try { iThread.setPriority(oldPrio-1); } catch (Throwable thr) {} // low prio request not vital
				iThread.start();
			}
		}
	}

	/**
	 * Stops the mail sending and sends the current email messages.
	 * During this processing no further mails are accepted.
	 */
	private synchronized void Stop()
	{
		// Stopping the queue ends the first loop of run. The join blocks the caller until the
		// remaining mails are processed.
		Msg.info((Component)null,"mail.msg.EMPTYING_MAIL_QUEUE");
		Thread.yield();
		iQueue.StopWorking();
		Thread.yield();

		if(iThread!=null)
		{
			try { iThread.join(); } catch (Throwable thr) { thr.printStackTrace(); }
		 }
		iThread = null;
	}



	/**
	 * Implements the Runnable interface.
	 * Waiting for requests arriving inside the internal queue of mails
	 * to be send out.
	 */
	public void run()
	{
		SimpleQueueEntry curReq = null;
		boolean keepIt = true;

		while (keepIt)
		{
			try
			{
				curReq = iQueue.GetHeadEntry();
				if (curReq != null)
				{
					Thread.yield();
					ProcessRequest((M_TMsg)curReq.GetTaskDescription());
				}
			}
			catch (SimpleQueueNotActiveException sqnax)
			{
				// no more work
				keepIt = false;
			}
			catch (Throwable thr)
			{
				// A failing entry is only printed, and the loop goes on with the next one.
				thr.printStackTrace();
			}
		}

		// empty the remaining queue.
		if (!iQueue.IsEmpty())
		{
			// Entries left after the stop are drained by restarting the queue briefly. It is
			// stopped again once it is empty or inactive.
			iQueue.StartWorking();
			keepIt = true;
			while (!iQueue.IsEmpty() && keepIt)
			{
				try
				{
					curReq = iQueue.GetHeadEntry();
					if (curReq != null)
					{
						Thread.yield();
						ProcessRequest((M_TMsg)curReq.GetTaskDescription());
					}
				}
				catch (SimpleQueueNotActiveException sqnax)
				{
					// no more work
					keepIt = false;
				}
				catch (Throwable thr)
				{
					thr.printStackTrace();
				}
			}
			iQueue.StopWorking();
		}
	}

	/**
	 * Sends the content of the passed message out.
	 */
	private void ProcessRequest(M_TMsg aMail)
	{
		try
		{
			// Sender and from address are filled in only when the message has none.
			if (aMail.GetMailSender() == null)
			{
				aMail.SetMailSender(GetDefaultMailSender());
			}
			if (aMail.GetFrom() == null)
			{
				aMail.SetFrom(GetDefaultFrom());
			}
			aMail.DoSend();
			// Freed only after a successful send; a failed message is not freed.
			aMail.BGFree();
		}
		catch (Throwable thr)
		{
			thr.printStackTrace();
			// alert the user without stopping the server.
			StringBuffer sb = new StringBuffer(120);
			sb.append("Send mail problem.");
			String tit = sb.toString();
			sb.setLength(0);
			sb.append("Sending the mail <");
			sb.append(aMail.GetSubject());
			sb.append("> failed (l).");
			String nl = "\n";
			try { nl = System.getProperty("line.separator"); } catch (Throwable thrx) {}
			sb.append(nl).append(nl).append(thr.getMessage());
			BG_TAlertHandler.GetInstance().Alert(tit,null,sb.toString(),null);
		}
	}
}
