/*
 * Receives requests and connection events from a BGM_TServer and hands them to the ELM_TFW
 * framework. The constructor registers a debug listener and this object with the server. SetFW
 * must be called before any event or request arrives, because both paths use iFW without a null
 * check. Process dispatches on the request's "M" value: stop requests unbind the server and start
 * a delayed daemon stopper, admin and debug names are handled here, and everything else is
 * forwarded to iFW.Process. iServicing and iStopping decide which requests are still served.
 */
package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.bgmware.BGM_IClientConnection;
import com.ralletor.bg.core.server.bgmware.BGM_IEventListener;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TDebugEventListener;
import com.ralletor.bg.core.server.bgmware.BGM_TEvent;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

class ELM_TServerImpl implements BGM_IHandler, BGM_IEventListener {
	private static Logger sLogger;
	/**
	 * Milliseconds TStopper sleeps before asking the server to shut down; property
	 * elm.shutdown.delay, default 5000.
	 */
	private static int sShutdownDelay;
	private static String sMeth2Monitor = "";
	/**
	 * Logging mode for P1 (and sPrP2 for P2): 0 omits it, 1 uses toString, above 1 uses
	 * BG_THumanReadableOutputStream.AsString.
	 */
	private static int sPrP1 = 0;
	private static int sPrP2 = 0;
	/**
	 * Set only by a stop request; unlike iServicing alone, it also refuses job requests.
	 */
	private boolean iStopping = false;
	static {
		sShutdownDelay = Integer.getInteger("elm.shutdown.delay", 5000);
		sMeth2Monitor = System.getProperty("elm.mon.meth", "");
		sPrP1 = Integer.getInteger("elm.mon.meth.p1", 0);
		sPrP2 = Integer.getInteger("elm.mon.meth.p2", 0);
	}
	private ELM_TFW iFW;
	private boolean iServicing;
	private Date iRunningSince;
	private BGM_TDebugEventListener iBGMEventListener;
	
	ELM_TServerImpl(BGM_TServer s) {
		// The instance assigns the static logger, which TStopper also uses.
		sLogger = Logger.getLogger(ELM_TServerImpl.class);
		iRunningSince = new Date();
		iServicing = true;
	
		iBGMEventListener = new BGM_TDebugEventListener();
		s.AddBGMEventListener(iBGMEventListener);
		s.AddBGMEventListener(this);
	}

	void SetFW(ELM_TFW fw) { iFW = fw; }
	void setServicing(boolean yn) { iServicing = yn; }
	void Stop() {
		setServicing(false);
		iFW.StopPlugIns();
	}

	/**
	 * Sleeps sShutdownDelay and then calls Shutdown. While WaitUntilEventLoopFinished(1000)
	 * reports false, it calls Terminate again. An interrupted sleep is swallowed, so the shutdown
	 * then starts early.
	 */
	static private class TStopper implements Runnable {
		private BGM_TServer iSrv;
		TStopper(BGM_TServer s) { iSrv = s; }
		public void run() {
			sLogger.warn("shutdown expected in msecs:" + sShutdownDelay);
			try {
				Thread.sleep(sShutdownDelay);
			} catch (Throwable e) {}
			
			iSrv.Shutdown();
			while (!iSrv.WaitUntilEventLoopFinished(1000)) {
				iSrv.Terminate();
			}
		}
	}

	/*************************************
	 * Implements BGM_IEventListener.
	 *************************************/
	public void HandleBGMEvent(BGM_TEvent e) {
		BGM_TServer s = e.GetSource();

		switch (e.GetType()) {
		case 2:
			// For type 2, the connection ID is first handed to the DB (when one exists) and then
			// sent as an M=CD request for all element types. A failure is logged and not rethrown.
			String ccid = e.GetClientConnectionID();
			{
				ELM_TDBImpl impl = iFW.GetDB();
				if (impl != null) {
					impl.ConnectionDropped(ccid);
				}
			}
			try {
				Hashtable h = new Hashtable(3);
				h.put("M", "CD");
				h.put("ElemType", "_ALL_");
				h.put("P1", ccid);
				iFW.Process(s, h);
			} catch (Exception ee) {
				sLogger.error("HandleBGMEvent failed.", ee);
			}
			break;

		// Type 1 is accepted without action; every other type is logged as unsupported.
		case 1:
			break;
			
		default:
			sLogger.warn("Unsupported event " + e.GetType());
			break;
		}
	}

	/***************************************************************
	 * Implements BGM_IHandler.
	 *  Forward all messages to ElementManager.
	 ***************************************************************/
	public Object Process(BGM_TServer s, Hashtable req)	throws Exception {
		String method = (String) req.get("M");

		boolean bLog = false;
		if (ELM_TServerImpl.sMeth2Monitor.equals(method)) {
			bLog = true;

			String sRpc = "Executing RPC " + method;
			// Example: with sPrP1=1 and P1 "abc", the log line becomes "Executing RPC X P1:abc".
			if (sPrP1 > 0) {
				Object aux = req.get("P1");
				if (aux != null) {
					if (sPrP1 == 1) {
						sRpc = sRpc + " P1:" + aux.toString();
					} else if (sPrP1 > 1) {
						sRpc = sRpc + " P1:"
								+ BG_THumanReadableOutputStream.AsString(aux);
					}
				}
			}
			if (sPrP2 > 0) {
				Object aux = req.get("P2");
				if (aux != null) {
					if (sPrP2 == 1) {
						sRpc = sRpc + " P2:" + aux.toString();
					} else if (sPrP2 > 1) {
						sRpc = sRpc + " P2:"
								+ BG_THumanReadableOutputStream.AsString(aux);
					}
				}
			}
			sLogger.info(sRpc);
		}

		try {
			// Order: send the event, clear the flags, unbind, and start the stopper thread. Then
			// stop the plug-ins and return TRUE while the stopper is still waiting out its delay.
			if ("stopit".equalsIgnoreCase(method)
					|| "shutdown".equalsIgnoreCase(method)) {
				sLogger.info("request received for stopping.");
				((ELM_TServer) s).SendEvent("Servicing_stopped");
				iServicing = false;
				iStopping = true;
				s.UnBind();
				Thread zz = new Thread(new TStopper(s));
				// A daemon thread, so the stopper alone does not keep the JVM alive.
				zz.setDaemon(true);
				zz.start();
				Stop();
				return Boolean.TRUE;
				
			} else if ("droptables".equalsIgnoreCase(method)) {
				// Changes the caller's map: ElemType becomes _ALL_, and M is replaced by stopit,
				// so the recursive call takes the stop path.
				req.put("ElemType", "_ALL_");
				iFW.Process(s, req);
				req.put("M", "stopit");
				Process(s, req);
				return Boolean.TRUE;

			} else if ("SanityCheck".equalsIgnoreCase(method)) {
				iFW.GetDB().SanityCheck("");
				return Boolean.TRUE;

			} else if ("debug".equals(method)) {
				String q = (String) req.get("P1");
				if (q.equalsIgnoreCase("db"))
					return iFW.Process(s, req);
				else if (q.equalsIgnoreCase("ij")) {
					req.put("ElemType", "job");
					return iFW.Process(s, req);
				} else if (q.equalsIgnoreCase("proxy")) {
					/*
					 * If checking for data in the proxy cache, return BGM's
					 * information about the same client.
					 */
					BGM_IClientConnection cc = s.ClientConnectionOf(req);
					Object res = iBGMEventListener.GetDebugInfo(cc.GetHostIP());
					return res;
				} else if (q.equalsIgnoreCase("rules")) {
					Object res = iFW.GetExtRulesHandler().GetDebugInfo();
					return res;
				} else if (q.startsWith("thread")) {
					Hashtable info = new Hashtable(2);
					if (q.equalsIgnoreCase("threads"))
						BGM_TServer.DumpAllThreads(null, info, false);
					else if (q.equalsIgnoreCase("threaddumps"))
						BGM_TServer.DumpAllThreads(null, info, true);
					return info;
				} else if (q.equalsIgnoreCase("ProxyProvider")) {
					Object res = iFW.GetProxyProvider().GetDebugInfo();
					return res;
				} else
					return Boolean.FALSE;
				
			} else if (!iServicing) {
				if (!iStopping &&  ("job".equals(req.get("ElemType")))) {
					return iFW.Process(s, req);
				}
								
				throw new ELM_ENotServicingException("ElemServer not servicing.");
				
			} else if ("dorules".equalsIgnoreCase(method)) {
				iFW.GetExtRulesHandler().WakeUp();
				return Boolean.TRUE;
				
			} else if ("Help".equalsIgnoreCase(method)) {
				return PrintUsage();
				
			} else if (method.equals("BackupDB")) {
				String path = (String) req.get("P1");
				return iFW.BackupDB(new File(path));
	
			} else if (method.equals("Reindex")) {
				iFW.GetDB().Reindex("Jobs");
				return Boolean.TRUE;
			}
			
			// Every other method is forwarded. "Done with RPC" is logged only on this path.
			Object res = iFW.Process(s, req);
			if (bLog) {
				sLogger.info("Done with RPC " + method);
			}
			return res;
			
		} catch (Exception e) {
			// Every exception, including the not-servicing one, is passed through
			// BG_EException.ThrowExc, and its result is thrown.
			throw BG_EException.ThrowExc(e);
		}
	}

	/**
	 * Lists only three of the method names handled above.
	 */
	private static Vector<String> PrintUsage() {
		Vector<String> res = new Vector<String>(20);
		res.addElement("Help");
		res.addElement("stopit");
		res.addElement("Reindex");
		return res;
	}
}
