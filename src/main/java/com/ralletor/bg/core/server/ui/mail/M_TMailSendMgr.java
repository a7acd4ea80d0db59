/*
 * Process-wide singleton that sends queued mail messages on one background thread. SendMail
 * enqueues a message and starts the daemon worker on first use; run takes head entries and
 * ProcessRequest sends each through the message's own sender or a default SMTP sender built from
 * the config server's "Resources/Notification/SMTP" tree. A message is freed after a successful
 * send, and a failure is logged and raised as an alert. StopIt detaches the singleton and stops
 * the queue, and the worker then reactivates it briefly to send whatever was still queued before
 * clearing its thread reference.
 */
package com.ralletor.bg.core.server.ui.mail;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.mail.M_IMailSender;
import com.ralletor.bg.core.server.gen.mail.M_TDefaultMailSenderSupport1;
import com.ralletor.bg.core.server.gen.mail.M_TMailSenderSMTP;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TAlertHandler;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.awt.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class M_TMailSendMgr implements Runnable {
	private static Logger sLogger = LoggerFactory.getLogger(M_TMailSendMgr.class);

	/**
	 * Creates the instance on first call; the class lock keeps two racing callers from each
	 * constructing one.
	 */
	public static M_TMailSendMgr GetInstance() {
		if (sInstance == null) {
			synchronized(M_TMailSendMgr.class) {
				if (sInstance == null) {
					sInstance = new M_TMailSendMgr();
				}
			}
		}

		return sInstance;
	}

	private M_TMailSendMgr() {
		iQueue = new SimpleQueue(10, 5);
	}

	public static void setCFSProxy(CFS_TProxy aCFSProxy) {
		GetInstance().setCFSProxy_(aCFSProxy);
	}

	public static void setUploadCenterClient(BGM_TClient aUploadCenterClient) {
		GetInstance().setUploadCenterClient_(aUploadCenterClient);
	}

	/**
	 * Cancels the connection of the previously set proxy before storing the new one.
	 */
	private void setCFSProxy_(CFS_TProxy aCFSProxy) {
		if (iCFSProxy != null) {
			iCFSProxy.CancelConnection();
		}

		iCFSProxy = aCFSProxy;
	}

	/**
	 * Setting the current client again is a no-op, so its connection is not cancelled.
	 */
	private void setUploadCenterClient_(BGM_TClient aBUCClient) {
		if (aBUCClient == iBUCClient)
			return;

		if (iBUCClient != null)
			iBUCClient.CancelConnection();

		iBUCClient = aBUCClient;
	}

	/**
	 * Creates the upload-center client on first need, addressed to the config proxy's host or else
	 * the server host, and keeps it for later senders. Any exception is logged and the sender
	 * built so far, possibly null, is returned; with null, DoSend fails inside ProcessRequest and
	 * is reported through the alert.
	 */
	private M_IMailSender getDefaultMailSender() {
		M_TMailSenderSMTP _result = null;

		try {
			BG_TTree _defaults = getMailDefaults();

			_result = new M_TMailSenderSMTP(_defaults);

			if (iBUCClient == null) {
				String _adr = iCFSProxy != null ? iCFSProxy.GetHost() : Context.getContext().getServerHost();
				BGM_TClient _client = new BGM_TClient();

				_client.SetConnectionAddress(_adr, "UploadCenter");
				setUploadCenterClient_(_client);
			}

			_result.setSupport1(new M_TDefaultMailSenderSupport1(iBUCClient));
			_result.SetDebug(BGUtilities.GetInteger("mail.debug", 0));
		} catch (Exception _Catch_Exception) {
			sLogger.error("Problem obtaining a default-mailer", _Catch_Exception);
		}

		return _result;
	}

	/**
	 * A temporary proxy is cancelled in the finally block, while a proxy set through setCFSProxy
	 * stays open; returns null when the lookup fails.
	 */
	private BG_TTree getMailDefaults() {
		CFS_TProxy _cfs = null;
		BG_TTree _result = null;

		try {
			_cfs = iCFSProxy == null ? new CFS_TProxy(Context.getContext().getServerHost()) : iCFSProxy;
			_result = (BG_TTree)_cfs.Get("Resources/Notification/SMTP");
		} catch (Exception _Catch_Exception) {
			sLogger.error("Problem obtaining a default-mailer configuration", _Catch_Exception);
		} finally {
			if (_cfs != null && iCFSProxy == null) {
				_cfs.CancelConnection();
			}
		}

		return _result;
	}

	/**
	 * Detaches the singleton under the lock, so a later GetInstance builds a fresh manager, and
	 * stops the old one outside the lock.
	 */
	public static void StopIt() {
		M_TMailSendMgr _instance = null;

		if (sInstance != null) {
			synchronized(M_TMailSendMgr.class) {
				_instance = sInstance;

				sInstance = null;
			}
		}

		if (_instance != null) {
			_instance.Stop();
		}
	}

	public void SendMail(M_TMailMsg aMsg) {
		iQueue.AddQueueEntry(new SimpleQueueEntry(aMsg));

		Start();
	}

	/**
	 * Unsynchronized fast check, then a recheck under the lock. The queue is activated before the
	 * thread starts so the worker's first GetHeadEntry finds it working; the daemon flag keeps the
	 * thread from holding the JVM open, and a failing priority change is ignored.
	 */
	private void Start() {
		if (iThread != null) {
			return;
		}

		synchronized(this) {
			if (iThread == null) {
				iQueue.StartWorking();


				iThread = new Thread(this, "M_TMailSendMgrThread");

				iThread.setDaemon(true);

				int _prio = iThread.getPriority();

				try {
					iThread.setPriority(_prio - 1);
				} catch (Exception _Catch_Exception) {
				}

				iThread.start();
			}
		}
	}

	/**
	 * Waits up to one second for the worker; if run has not yet cleared iThread, it tells the user
	 * the queue is being emptied and waits up to five seconds more.
	 */
	private synchronized void Stop() {
		Thread.yield();

		iQueue.StopWorking();

		Thread.yield();

		Thread _current = iThread;

		if (_current != null) {
			try {
				_current.join(1000);

				if (iThread != null) {
					Msg.info((Component)null, "mail.msg.EMPTYING_MAIL_QUEUE");
					_current.join(5000L);
				}
			} catch (Exception _Catch_Exception) {
				sLogger.error("", _Catch_Exception);
			}
		}
	}

	/**
	 * A null head entry just loops again; only SimpleQueueNotActiveException ends the first phase,
	 * while other exceptions are logged and the loop continues.
	 */
	public void run() {
		boolean _isStillActive = true;

		do {
			try {
				SimpleQueueEntry _queueEntry = iQueue.GetHeadEntry();

				if (_queueEntry == null) {
					continue;
				}

				Thread.yield();

				ProcessRequest((M_TMailMsg)_queueEntry.GetTaskDescription());
			} catch (SimpleQueueNotActiveException _SimpleQueueNotActiveException) {
				_isStillActive = false;
			} catch (Exception _Catch_Exception) {
				sLogger.error("", _Catch_Exception);
			}
		}
		while (_isStillActive);

		// Send whatever is still queued after the queue was stopped.
		if (!iQueue.IsEmpty()) {
			// Reactivates the stopped queue so GetHeadEntry serves the remaining entries instead
			// of throwing; it is stopped again once they are drained.
			iQueue.StartWorking();

			_isStillActive = true;

			while (!iQueue.IsEmpty() && _isStillActive) {
				try {
					SimpleQueueEntry _queueEntry = iQueue.GetHeadEntry();

					if (_queueEntry == null) {
						continue;
					}

					Thread.yield();

					ProcessRequest((M_TMailMsg)_queueEntry.GetTaskDescription());
				} catch (SimpleQueueNotActiveException _SimpleQueueNotActiveException) {
					_isStillActive = false;
				} catch (Exception _Catch_Exception) {
					sLogger.error("", _Catch_Exception);
				}
			}

			iQueue.StopWorking();
		}

		// Clearing the reference tells Stop the worker has finished and lets a later Start create
		// a new thread.
		iThread = null;
	}

	/**
	 * The message is freed only after a successful send; on failure it stays unfreed and the alert
	 * shows a summary plus a detail with the subject and the exception message, separated by two
	 * line separators.
	 */
	private void ProcessRequest(M_TMailMsg aMsg) {
		try {
			if (aMsg.GetMailSender() == null)
				aMsg.SetMailSender(getDefaultMailSender());

			aMsg.DoSend();

			aMsg.BGFree();
		} catch (Exception _e) {
			sLogger.error("Problem sending Mail", _e);

			StringBuilder _sb = new StringBuilder(120);

			_sb.append("Send mail problem.");

			String _summary = _sb.toString();

			_sb.setLength(0);

			_sb.append("Sending the mail <");
			_sb.append(aMsg.GetSubject());
			_sb.append("> failed (l).");

			String _lineSepar = "\n";

			try {
				_lineSepar = System.getProperty("line.separator");
			} catch (Exception _eat) {}

			_sb.append(_lineSepar);
			_sb.append(_lineSepar);
			_sb.append(_e.getMessage());

			BG_TAlertHandler.GetInstance().Alert(
					_summary,
					null,
					_sb.toString(),
					null);
		}
	}

	// Instance data.
	//
	private static M_TMailSendMgr sInstance;

	// Initialized member data.
	//
	private SimpleQueue iQueue;

	// Uninitialized member data.
	//
	private Thread iThread;
	
	// for sending mail via UploadCenter
	private BGM_TClient iBUCClient;
	private CFS_TProxy iCFSProxy;
}
