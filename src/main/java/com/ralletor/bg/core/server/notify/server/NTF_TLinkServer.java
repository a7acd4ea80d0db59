/*
 * Runs one command connection on its own thread, either opening a SocketChannel to a host and port
 * or using an already accepted Socket. It reads framed Hashtable commands until one has cmd "stp",
 * handing each other command to Handle, which here does nothing and is meant to be overridden.
 * Objects travel as blocks through BGM_TSupport. After an exception the error is written back to
 * the peer; in every case the socket is then closed and WhenStopped is called. Helpers send file
 * events, log step timings and check which files already exist.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

class NTF_TLinkServer implements Runnable {
	protected static final Long sFailed = new Long(0);

	private BGM_TByteArrayOutputStream iOutBuf;
	private NTF_TEventHandler iEvHandler;
	protected byte[] iInpBuffer;
	protected InetSocketAddress iAddr;
	protected SocketChannel iSockCh;
	protected Socket iSocket;
	protected Logger iLogger;
	private boolean iSendEvents;

	/**
	 * Prefers the channel that run opens for the host/port form.
	 */
	protected Socket getSocket() {
		return iSockCh != null ? iSockCh.socket() : iSocket;
	}

	NTF_TLinkServer(String host, int port, Logger lgr) {
		this(lgr);
		iAddr = new InetSocketAddress(host, port);
	}

	NTF_TLinkServer(Socket so, Logger lgr) {
		this(lgr);
		iSocket = so;
	}

	private NTF_TLinkServer(Logger lgr) {
		iLogger = lgr;
		// The system property ntf.upload.sendev defaults to 1; any value of 0 or less, for example
		// -Dntf.upload.sendev=0, turns file events off.
		iSendEvents = 0 < Integer.getInteger("ntf.upload.sendev", 1).intValue();
	}

	protected void WriteObj(Object obj) throws Exception {
		// The buffer is created on first write and reused for later writes.
		if (iOutBuf == null) {
			iOutBuf = new BGM_TByteArrayOutputStream(512);
		}
		BGM_TSupport.WriteBlock(getSocket(), iOutBuf, obj);
	}

	protected Object ReadObj() throws Exception {
		return (new BG_TInputStream(new ByteArrayInputStream(BGM_TSupport.ReadBlock(getSocket())))).ReadObject();
	}

	void SetEventHandler(NTF_TEventHandler eh) {
		iEvHandler = eh;
	}

	/**
	 * A given op table is changed in place. The event maps the parent URL to a one-element list
	 * holding the file name, under "Files" or "Folders". Any failure, including a missing event
	 * handler, is swallowed.
	 */
	void SendFileEvent(Hashtable op, BG_TURL url, String fileStatus, boolean onFile) {
		if (!iSendEvents) return;
		Hashtable ht = op;
		if (ht == null) {
			ht = new Hashtable(5);
		}
		ht.put("FILEEVENT", Boolean.TRUE);
		ht.put("Operation", fileStatus);
		Hashtable files = new Hashtable(3);
		Vector fl = new Vector(2);
		try {
			fl.addElement(url.FileName());
			files.put(url.Parent(), fl);
			ht.put(onFile ? "Files" : "Folders", files);
			iEvHandler.SendEvent(ht);
		}
		catch (Throwable t) {
		}
	}

	public void run() {
		String addr = null;
		boolean cont = true;
		if (iAddr != null) {
			addr = iAddr.getHostName();
		}
		else {
			try {
				addr = getSocket().getInetAddress().getHostAddress();
			}
			catch (Throwable t) {
				addr = null;
			}
		}
		iLogger.info("CommunicationProvider started on behalf of " + addr);
		try {
			if (iAddr != null) {
				iSockCh = SocketChannel.open(iAddr);
			}
			while (cont) {
				// Each command must be a Hashtable with a String under "cmd"; anything else throws
				// and ends the connection through the catch below.
				Hashtable cmd = (Hashtable) ReadObj();
				String cmdStr = (String) (cmd.get("cmd"));
				if ("stp".equals(cmdStr)) {
					cont = false;
				}
				else {
					Handle(cmd);
				}
			}
		}
		catch (Exception e) {
			iLogger.error("CommunicationProvider exception on behalf of " + addr, e);
			try {
				// Best effort: if the peer is unreachable, the write error is ignored.
				WriteObj(BG_EException.ThrowExc(e));
			}
			catch (Throwable t) {
			}
		}
		finally {
			Socket so = getSocket();
			if (so != null) {
				try {
					so.close();
				}
				catch (Throwable t) {
				}
			}
			try {
				WhenStopped();
			}
			catch (Throwable t) {
				iLogger.debug("", t);
			}
		}
		iLogger.info("Finished CommunicationProvider on behalf of " + addr);
	}

	public void Handle(Hashtable cmd) throws Exception {
	}

	protected void WhenStopped() {
	}

	/**
	 * With lastTiming 0 it returns the current time as a start mark. Otherwise it returns the
	 * elapsed time: start = Timings("copy", 0), and a later Timings("copy", start) logs "copy
	 * millis:250" and returns 250.
	 */
	protected final long Timings(String msg, long lastTiming) {
		long current;
		if (lastTiming == 0) {
			current = System.currentTimeMillis();
			iLogger.debug(msg + " started.");
		}
		else {
			current = System.currentTimeMillis() - lastTiming;
			iLogger.info(msg + " millis:" + String.valueOf(current));
		}
		return current;
	}

	/**
	 * Returns null when the folder is missing, none of the names exist or any error occurs;
	 * otherwise returns the names that already exist in the folder.
	 */
	static Vector VerifyOverwrite(BG_TURL folder, Vector files) {
		Vector overwrite = null;
		try {
			File folderFile = new File(folder.LocalName());
			if (folderFile.exists()) {
				Iterator it = files.iterator();
				while (it.hasNext()) {
					String file = (String)it.next();
					if ((new File(folderFile, file)).exists()) {
						if (overwrite==null)
							overwrite = new Vector(files.size()+1);
						overwrite.addElement(file);
					}
				}
			}
		}
		catch (Throwable t) {}
		return overwrite;
	}
}
