/*
 * Serves a binary RPC protocol over TCP. A TServerHandler thread binds a listening channel, either
 * on the given port or on the first free port found by scanning downward through the BGM_TSupport
 * range. Each accepted socket gets a TClientHandler thread that reads request blocks and decodes
 * each into a Hashtable holding the method name under "M" and the parameters under "P1", "P2", and
 * so on. Connection and diagnostic methods are answered here; all other methods go to the
 * BGM_IHandler set with SetHandler. A named server also starts a TDaemonHandler that registers the
 * listening port through a BGM_TClient and then executes SHUTDOWN, THREADDUMP and FORCEQUIT
 * commands read from that connection. The owning thread usually waits in EventLoop, which ends on
 * Terminate, Shutdown or Fail, or after a timeout with no RPC activity, but only when AllowExit
 * agrees; handlers can also defer replies through HandleAsync and ReplyAsync or ThrowAsync.
 */
package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class BGM_TServer
{
	private static Logger		sLogger = LoggerFactory.getLogger(BGM_TServer.class);

	/**
	 * Names of the built-in RPC methods, compared with the request's "M" entry in doProcessRPC.
	 * DumpThreads is compared ignoring case; all the others must match exactly.
	 */
	private static final String	sMethVers = "GetServerVersion";

	public static final String	sMethVersEx = "GetServerVersionEx";

	private static final String	sMethBuild = "GetBuildNumber";

	private static final String	sMethDumpThreads = "DumpThreads";

	private static final String	sMethGetClients = "GetClients";

	private static final String	sMethGetClientsOutgoing = "GetClientsOutgoing";

	private static final String sMethDumpMemoryInfo = "DumpMemoryInfo";

	private static final String	sMethGetNbrConn = "GetNumberConnections";

	private static final String	sMethGetAsyncClients = "GetAsyncClients";

	private static final String	sMethSetLog4jLvl = "SetLog4jLvl";

	private static final String	sMethTimeZone = "TimeZone";

	private static final String sMethCharset = "defaultCharset";

	private static final String sMethInstallRPCIVL = "installivl";

	private static final String	sMethFQDN = "FQDN";

	/**
	 * possible value for 'Marker' property in logger events
	 */
	public static final String	sMarkerAlways = "ALWAYS";

	/**
	 * Initial value of iVersion, which GetServerVersion reports until a subclass calls
	 * SetServerVersion.
	 */
	private static final String	sDefaultVersion = "20.0";

	/**
	 * These static switches are shared by every server in the JVM. The static initializer reads
	 * them from system properties, and DoIniConfigParameters can overwrite sUseRawIP,
	 * sDoReverseDNS, sThreadsHW and sMaxConnPerApp afterwards, so the new values only affect
	 * sockets and handlers created later.
	 */
	private static boolean		sUseRawIP = false;

	private static boolean		sDoReverseDNS = false;

	private static boolean		sBindAny = false;

	private static boolean		sUseKeepAlive = true;

	private static boolean		sZipRPCAllowed = true;

	private static boolean		sReuseInputBuffer = false;

	/**
	 * Live JVM thread count above which a newly identified client is checked against the
	 * per-application connection limit; at or below it, every identification is accepted without
	 * counting.
	 */
	private static int			sThreadsHW = 100;

	/**
	 * Default limit on other connections with the same peer IP and identification. The check is n
	 * >= limit, so with 10, the connection that finds 10 others already registered is refused.
	 */
	private static int			sMaxConnPerApp = 10;

	/**
	 * Filled lazily by the TimeZone RPC with the JVM default at the first call; later changes to
	 * the default zone are not reported.
	 */
	private static TimeZone		sTimeZone;

	/**
	 * Number of running process-info dumpers, so that only one server handler in the JVM starts
	 * one.
	 */
	private static int			sInfoDumpers = 0;

	/**
	 * Replaced on each Bind and set to null by Destroy; Port() and NrOfClients() dereference it,
	 * so they are only usable while bound.
	 */
	private TServerHandler		iServerHandler;
	private BGM_IHandler		iHandler;

	// ===================================================
	private final class TClientHandler
									implements Runnable, BGM_IClientConnection
	{
		/**
		 * The accepted socket. It becomes null once MakeConnectionWith2 hands it to a data
		 * connection handler, after which Stop no longer closes it.
		 */
		private Socket 				iSocket;
		/**
		 * Output buffer reused by every WriteBlock on this connection, starting at 4096 bytes.
		 */
		private BGM_TByteArrayOutputStream iBuffer;

		/**
		 * Non-null only when input-buffer reuse was requested; every request on this connection is
		 * then read into this same buffer instead of a fresh array.
		 */
		private BGM_TBuf			iReuseInputBuf;

		private TServerHandler		iServerHandler;
		private Hashtable			iRequest;
		/**
		 * iAsync, iException and iResult are guarded by this handler's monitor. WaitForResult
		 * waits while iAsync is set, and SetResult fills the other two and clears it.
		 */
		private boolean				iAsync;
		private boolean				iException;
		private Object				iResult;
		private Thread 				iThread;
		private boolean				iContinue;
		/**
		 * Set when the socket has been handed over, so that the run loop stops without writing a
		 * reply into a socket it no longer owns.
		 */
		private boolean				iSocketClosed = false;

		/**
		 * Cleared by SetClientIdentification when the connection limit is exceeded. The run loop
		 * then still replies to that request, holds the connection for 20 seconds and closes it.
		 */
		private boolean				iGiveService = true;

		private String				iConnName;
		private String				iMyName;
		private String				iHostName;
		private String				iHostIP;
		private String 				iRHostName;
		private String	 			iRHostIP;
		private int					iRPort;
		private String				iClientIdf;

		/**
		 * Sequence number assigned by the accept loop, starting at 1 for each run of it; it only
		 * appears in names.
		 */
		private int					iCltNr;

		/**
		 * Set by the SetOnBehalfOf RPC; getCallerInfo prefers these values over the identification
		 * and the remote host name.
		 */
		private String				iOnBehalfOfApp;

		private String				iOnBehalfOfHost;

		private String				iClientUserId;

		TClientHandler(Socket iSckt, TServerHandler iSrvrHndlr,
						int iCltNr, boolean reuseInputBuf)
		{
			iSocket = iSckt;
			iServerHandler = iSrvrHndlr;
			this.iCltNr = iCltNr;
			iBuffer = new BGM_TByteArrayOutputStream(4096);
			iMyName = GetName() + "_ClientHandler_" + iSckt.getLocalPort()
								+ "_" + iCltNr;

			if (reuseInputBuf)
			{
				iReuseInputBuf = new BGM_TBuf();
			}

			try
			{
				InetAddress l = iSocket.getInetAddress();
				iHostIP = l.getHostAddress();
				// Socket.getInetAddress returns the peer's address, so iHostIP is the remote IP. A
				// host-name lookup happens only when the bg.reversedns.enb property is "1";
				// otherwise the name is the textual IP.
				iHostName = sDoReverseDNS ? l.getHostName() : iHostIP;
			}
			catch (Exception e1)
			{
				// If the address cannot be read, both fields fall back to the handler name, so
				// later string comparisons never see null here.
				iHostIP = iMyName;
				iHostName = iHostIP;
			}

			try
			{
				// The "unknown" defaults remain when the remote address is not an
				// InetSocketAddress or a lookup throws; such exceptions are ignored.
				iRHostIP = "unknown";
				iRHostName = "unknown";
				iRPort = iSocket.getPort();

				SocketAddress l = iSocket.getRemoteSocketAddress();
				if (l instanceof InetSocketAddress)
				{
					InetSocketAddress ll = (InetSocketAddress)l;
					InetAddress lll = ll.getAddress();
					iRHostIP = lll.getHostAddress();
					iRHostName = sDoReverseDNS ? lll.getHostName() : iRHostIP;

					iMyName = GetName() + "_ClientHandler_" + iRHostName
															+ "_" + iCltNr;
				}
			}
			catch (Exception e2)
			{
			}

			// iConnName is fixed here. ReconsiderThreadName later changes only iMyName and the
			// thread name, so GetID and the event info keep this first name.
			iConnName = iMyName;
		}

		String getOnBehalfOfApp()
		{
			return iOnBehalfOfApp;
		}

		String getOnBehalfOfHost()
		{
			return iOnBehalfOfHost;
		}

		private void setOnBehalfOf(String app, String host)
		{
			iOnBehalfOfApp = app;
			iOnBehalfOfHost = host;
		}

		String getClientUserId()
		{
			return iClientUserId;
		}

		private void setClientUserId(String userid)
		{
			iClientUserId = userid;
		}

		// --------- BGM_IClientConnection interface ---------
		public String GetHost()
		{
			return iHostName;
		}
		public String GetHostIP()
		{
			return iHostIP;
		}

		public String GetID()
		{
			return iConnName;
		}

		public Socket getSocket()
		{
			return iSocket;
		}

		public void setSocketClosed()
		{
			iSocketClosed = true;
		}
		// ---------------------------------------------------

		private Hashtable GetInfo()
		{
			// Payload of the connection-added and connection-dropped events; the capacity of 5
			// matches the five keys.
			Hashtable h = new Hashtable(5);
			h.put("id", iConnName);
			h.put("ip", iHostIP);
			h.put("host", iHostName);
			h.put("rip", iRHostIP);
			h.put("rhost", iRHostName);
			return h;
		}

		public String toString()
		{
			return toString(false);
		}

		/**
		 * @param useHostName
		 */
		public String toString(boolean useHostName)
		{
			StringBuilder b = new StringBuilder(80);
			b.append("tcp://");
			if (useHostName)
			{
				b.append(iRHostName);
			}
			else
			{
				b.append(iRHostIP);
			}
			b.append(":");
			b.append(iRPort);
			b.append("/");
			b.append(iClientIdf);

			return(b.toString());
		}

		private void SetClientIdentification(String iIdf)
		{
			this.iClientIdf = iIdf;
			ReconsiderThreadName();

			// The limit is checked only while the JVM thread count exceeds sThreadsHW, and never
			// for "TunnelServer". Trust rules are scanned in insertion order: -1 means the rule
			// does not apply, 0 exempts the client, and a positive value replaces sMaxConnPerApp
			// and ends the scan. Example: with 150 threads, no rules and 10 other handlers sharing
			// this IP and identification, n = 10 >= 10, so service is refused.
			boolean	couldTooManyConnections
						= iServerHandler.hasAlreadyManyConnections();

			int bgdMaxConn = sMaxConnPerApp;

			if ("TunnelServer".equals(iIdf))
			{
				couldTooManyConnections = false;
			}

			if (couldTooManyConnections && iTrustedForConn != null)
			{
				int m = -2;

				Iterator i = iTrustedForConn.iterator();
				while (couldTooManyConnections && i.hasNext())
				{
					TTrust trust = (TTrust)i.next();
					m = trust.calcMaxConn(iRHostName, this.iClientIdf);

					if (m == 0)
					{
						couldTooManyConnections = false;
					}
					else if (m > 0)
					{
						bgdMaxConn = m;
						break;
					}
				}
			}

			if ( ! couldTooManyConnections)
			{
				return;
			}

			// Counts the other registered handlers with the same peer IP and the same
			// identification; this handler was already registered by the accept loop.
			int n = iServerHandler.WhenCounterPartFullyKnown(this);
			// A refusal does not close the connection here: the SetClientIdentification call is
			// still answered with TRUE, and run ends the connection after its 20-second hold.
			boolean refuseService = (n >= bgdMaxConn);

			if (refuseService)
			{
				iGiveService = false;
				sLogger.error("Refusing service to {} on {}"
								+ " : too many connections {}/{}",
								new Object[] {this.iClientIdf, iRHostName,
												Integer.valueOf(n),
												Integer.valueOf(bgdMaxConn)});
			}
		}

		private void ReconsiderThreadName()
		{
			try
			{
				// Renames the thread to the form CltHndr_<remote host>_<identification>_<number>.
				// That name is what the MICFor patterns in isMonitoringIncomingCalls are matched
				// against.
				iMyName = "CltHndr_"
					+ iRHostName + "_" + iClientIdf + "_" + iCltNr;
				if (iThread != null)
				{
					iThread.setName(iMyName);
				}
			}
			catch (Exception xe)
			{
			}
		}

		/**
		 * Starts at most one thread per handler. It is a daemon thread, so open client connections
		 * never keep the JVM alive, and iContinue is set before start so the loop runs at least
		 * once.
		 */
		synchronized void Start()
		{
			if (iThread == null)
			{
				iThread = new Thread(this, iMyName);
				iThread.setDaemon(true);

				iContinue = true;
				iThread.start();
			}
		}
		
		/**
		 * Closing the socket makes a blocked read in run fail with a SocketException.
		 * DropConnection fires the dropped event only if the handler was still listed, so Stop
		 * reached both from run's finally and from DestroyClientHandler produces one event.
		 */
		synchronized void Stop()
		{
		sLogger.debug("Stop started.");
			iContinue = false;

			try
			{
				if (iSocket != null)
				{
					iSocket.close();
				}
			}
			catch (IOException e) {}

			iServerHandler.DropConnection(this);

		sLogger.debug("Stop done.");
	}
		
		public void run()
		{
			ByteArrayInputStream		bais;
			Long	rpcCalls = Long.valueOf(0);

			try
			{
				// The first block the peer receives, before any request: two UInt16 values, 1 and
				// 0, followed by the server name, or "" for an unnamed server.
				BGM_TSupport.WriteBlock(iSocket, iBuffer,
										new BG_TUInt16(1), new BG_TUInt16(0),
										iName == null ? "" : iName);

				// Start main loop
				BG_TInputStream bgis = null;

				// 'for' instead of 'while' to allow break
				// (when ShouldServeRPC returns false)
				// -->see end of loop body.
			for (;iContinue; )
			{
				iRequest = null;
				iResult = null;

				// Only the first read is limited to 1.5 seconds. A peer that connects and sends
				// nothing ends in the SocketTimeoutException branch, and from the second request
				// on the timeout stays 0, meaning reads block indefinitely.
				if (rpcCalls.longValue() <= 0)
				{
					//Avoid that 'user' connection is blocking the engine
					try
					{
						//1.5 seconds
						iSocket.setSoTimeout(1500);
					}
					catch (SocketException e) {}
				}

				// get the incoming message
				byte[]	bufAray;
				// With a reused buffer, GetBuffer returns that buffer's array, so the request must
				// be fully decoded before the next ReadBlock overwrites it.
				if (iReuseInputBuf != null)
				{
					BGM_TSupport.ReadBlock(iSocket, iReuseInputBuf);
					bufAray = iReuseInputBuf.GetBuffer();
				}
				else
				{
					bufAray = BGM_TSupport.ReadBlock(iSocket);
				}

				if (rpcCalls.longValue() <= 0)
				{
					//Avoid that 'user' connection is blocking the engine
					try
					{
						// Runs only after the first request has arrived (rpcCalls is still 0
						// here), removing the 1.5-second limit for the rest of the connection.
						iSocket.setSoTimeout(0);
					}
					catch (SocketException e) {}
				}

				//incoming messages (RPC's) are counted
				rpcCalls = Long.valueOf(rpcCalls.longValue() + 1);

				// Once a shutdown stops RPC service, the request is not decoded; the peer gets an
				// exception reply with "Shutdown in progress", and the loop ends and closes the
				// connection.
				if (!BGM_TServer.this.ShouldServeRPC())
				{
					BG_EException exc = new BG_EException();
					exc.SetMessage(
							"Shutdown in progress");
					iException = true;
					iResult = exc;
					BGM_TSupport.WriteBlock(iSocket, iBuffer,
						iException ? Boolean.FALSE : Boolean.TRUE,
						iResult == null ? BG_TAnyNull.sInstance : iResult);
					break;
				}

				bais = new ByteArrayInputStream(bufAray);

				// One BG_TInputStream is kept per connection, and only its underlying byte stream
				// is swapped for each request.
				if (bgis == null)
				{
					bgis = new BG_TInputStream(bais);
				}
				else
				{
					bgis.SetInputStream(bais);
				}

				// The decoded request is a Hashtable with the method name under "M" and the
				// parameters under "P1", "P2" and so on; WaitForResult adds the handler itself
				// under "BGM_ASYNC".
				iRequest = (Hashtable)bgis.ReadObject();
				
				// Monitoring is logged at error level, so it shows even when debug output is off;
				// the count is the number of requests on this connection, including this one.
				if (isMonitoringIncomingCalls())
				{
					sLogger.error("MIC-RPC: {}  --total: {}",
									iRequest.get("M"), rpcCalls);
				}

				sLogger.debug("incoming RPC: {}", iRequest);
				
				// "PZIPPED" is removed before processing, so handlers never see it. A compressed
				// reply needs both the client's flag and iZipRPCAllowed: with PZIPPED TRUE but
				// zipping disabled, the reply is plain.
				Boolean pzipped = (Boolean)iRequest.remove("PZIPPED");
							
				boolean requestReplyZipped = iZipRPCAllowed ?
				  (pzipped == null ? false : pzipped.booleanValue()) : false;

				// Returns only when the result is known, including deferred results delivered
				// later through SetResult from another thread.
				WaitForResult();

				sLogger.trace("RPC result: {}", iResult);

				//Don't try to write into the socket when it is closed
				//else (!BUT!) the 'open' socket will become 'closed'
				if (iSocketClosed)
				{
					break;
				}

				// Reply layout: a Boolean that is FALSE for an exception and TRUE for success,
				// then the result, or BG_TAnyNull.sInstance in place of null. A null result is
				// never zipped.
				if (iException)
				{
					BGM_TSupport.WriteBlock(iSocket, iBuffer,
						iException ? Boolean.FALSE : Boolean.TRUE,
						iResult == null ? BG_TAnyNull.sInstance : iResult);
				}
				else
				{
					if (iResult == null)
					{
						BGM_TSupport.WriteBlock(iSocket, iBuffer,
							Boolean.TRUE, BG_TAnyNull.sInstance);
					}
					else
					{
						if (!requestReplyZipped)
						{
							// --- the good case
							BGM_TSupport.WriteBlock(iSocket, iBuffer,
									Boolean.TRUE, iResult);
						}
						// --- zipped reply
						else
						{
							// The zipped variant passes the string "11" in place of the Boolean
							// flag used by the plain replies.
							BGM_TSupport.WriteBlockZipped(iSocket, iBuffer,
											"11",
											iResult);
						}
					}
				}

				// Detaches the request's byte stream before the next blocking read, so it is not
				// kept alive while the connection is idle.
				bgis.SetInputStream(null);

				// Evaluate HaltingMode setting which can be changed due to incoming RPC...
				if (!BGM_TServer.this.ShouldServeRPC())
				{
					// A Shutdown RPC served by this request may have set iShutReceived; the loop
					// then ends after its reply has been written.
					break;
				}

				// For a refused client, the connection is held 20 seconds after the reply and then
				// closed in finally. An interrupt during the sleep restores the interrupt flag and
				// still ends the loop.
				if ( ! iGiveService)
				{
					sLogger.error("No GiveService: Waiting...");
					try
					{
						Thread.sleep(1000 * 20);
					}
					catch (InterruptedException ie)
					{
						Thread.currentThread().interrupt();
					}

					break;
				}
			}
		}
			catch (SocketTimeoutException e)
			{
				// Only the first read has a timeout, so this branch means the peer never sent a
				// first request within 1.5 seconds.
				sLogger.error("refused connection:unidentified stranger?");
			}
			catch (SocketException e)
			{
				//The client is somehow dropped in between (or is it?)
				sLogger.info("client thread run finished:{}",
								e.getMessage());
			}
			catch (Throwable e)
			{
				sLogger.error("client thread run finished unexpectedly", e);
			}

		finally
		{
		// Runs on every exit path, so the socket is always closed and the handler always
		// deregistered.
		Stop();

				if ( ! iGiveService)
				{
					sLogger.error("No GiveService exited (rpcCalls: {})",
									rpcCalls);
				}
		}

			iThread = null;
			sLogger.debug("run done. (RPC calls: {})", rpcCalls);
		}

		/**
		 * Stop alone does not end processing that is running in handler code, so the thread is
		 * interrupted as well. Stop is synchronized on this handler, so it waits while the client
		 * thread is inside WaitForResult.
		 */
		void DestroyClientHandler()
		{
			sLogger.debug("DestroyClientHandler started.");
			
			Stop();
			
			// Interrupt the handler thread in case it is still blocked
			if (iThread != null)
			{
				iThread.interrupt();
			}
			
			sLogger.debug("DestroyClientHandler done.");
		}

			/**
			 * Holds this handler's monitor for the whole of ProcessRPC and releases it only inside
			 * wait(). A SetResult call from another thread therefore blocks until this thread is
			 * waiting.
			 */
			private synchronized void WaitForResult() throws Exception
			{
			boolean shutRPC				= false;
			boolean failed				= false;
			iAsync = false;
			iException = false;
			iResult = null;

				// Stores the handler in the request so that handler code given the Hashtable can
				// reach it through HandleAsync, ReplyAsync, ThrowAsync, ClientConnectionOf and
				// getCallerInfo.
				iRequest.put("BGM_ASYNC", this);

			//Keep track of 'Shutdown' RPC's
			String m = (String)iRequest.get("M");
			// A method named "shutdown" in any case is left out of the async count. AllowExit
			// needs the count to be zero, and the shutdown request is still running while the
			// event loop reconsiders.
			if (m != null && m.toUpperCase().equals("SHUTDOWN"))
			{
				shutRPC = true;
			}

			if (!shutRPC)
			{
				iServerHandler.IncrementAsync();
			}

			Object	o = null;
				try
				{
					o = ProcessRPC(iRequest);
				}
				catch (Exception e)
				{
				// Any exception from processing becomes the reply value through
				// BG_EException.ThrowExc and is sent as an exception reply; the stack trace is
				// printed only when the property bgm.logprocess is "1".
				if ("1".equals(System.getProperty("bgm.logprocess"))) e.printStackTrace();
					failed = true;
					o = BG_EException.ThrowExc(e);
				}
			// If handler code called HandleAsync during processing, the return value o is
			// discarded and the thread waits for SetResult. Otherwise a BGM_TRPCResult is
			// unwrapped into its exception flag and result, and any other value is the result as
			// is.
			if (iAsync)
				{
					while (iAsync)
					{
						wait();
					}
				}
			else
				{
				if (o != null  && o instanceof BGM_TRPCResult)
					{
					//interpret result...
					BGM_TRPCResult r = (BGM_TRPCResult)o;
					iException = r.isException();
					iResult = r.getResult();
					}
				else
					{
					iException = failed;
					iResult = o;
					}
				}

			if (!shutRPC)
			{
				iServerHandler.DecrementAsync();
			}
			}

			/**
			 * Must be called on the processing thread while ProcessRPC runs. From any other thread
			 * it blocks on the monitor that WaitForResult holds, and runs only after the result
			 * has already been taken.
			 */
			synchronized void HandleAsync()
			{
				iAsync = true;
			}

			/**
			 * Publishes a deferred result and wakes WaitForResult, which then sends it as the
			 * reply.
			 */
			synchronized void SetResult(boolean e, Object r)
			{
		sLogger.debug("SetResult");
				iException = e;
				iResult = r;
				iAsync = false;
				notifyAll();
			}

		private Object ProcessRPC(Hashtable iRequest) throws Exception
		{
		// Every request on every connection counts as activity, which keeps EventLoop's inactivity
		// timeout from ending the server.
		BGM_TServer.this.IncrementActivity();

		String m = (String)iRequest.get("M");

		// Connection-level methods change this handler's state and are answered here; every other
		// method goes on to doProcessRPC.
		if ("SetClientIdentification".equals(m))
		{
			String idf = (String)iRequest.get("P1");
			SetClientIdentification(idf);
			return(Boolean.TRUE);
		}
		else if ("scci".equals(m))
		{
			 String userid = (String)iRequest.get("P1");
			 setClientUserId(userid);
			 return(Boolean.TRUE);
		}
		else if ("SetOnBehalfOf".equals(m))
		{
			String app = (String)iRequest.get("P1");
			String host = (String)iRequest.get("P2");
			setOnBehalfOf(app, host);
			return(Boolean.TRUE);
		}
			else if ("MakeConnectionWith2".equals(m))
		{
			//send reply on socket, before handing it over to the data connection handler

			BGM_TSupport.WriteBlock(iSocket, iBuffer, Boolean.TRUE, Boolean.TRUE);

			// The TRUE reply has already been written at this point. The socket is detached so
			// that Stop will not close it, and run stops reading from it once WaitForResult
			// returns.
			Socket clientSocket	= iSocket;
			this.setSocketClosed();
			iSocket				= null;

			// ---- Start the tunneling
			if (BGM_TServer.this.iDataConnHandlerFactory != null)
			{
				Object clntID = iRequest.get("P1");
				String cltIdf = (String)iRequest.get("P2");
				String connIdf = iHostIP + "-" + iClientIdf + "-" + cltIdf;

				BGM_IDataConnHandler conH =
						BGM_TServer.this.iDataConnHandlerFactory
							.createDataConnHandler(connIdf, clntID);
				if (conH != null)
				{
					// The data connection handler runs on this client thread, so WaitForResult
					// returns only after the data connection has finished; the TRUE returned below
					// is never written.
					conH.setSocket(clientSocket);

					// runs in the current thread
					conH.run();
				}
			}

			return(Boolean.TRUE);
		}

		return BGM_TServer.this.doProcessRPC(iRequest);
		}
	}

	/**
	 * Answers the diagnostic methods and delegates every other method to
	 * GetHandler().Process(this, request), so SetHandler must have been called before such
	 * requests arrive. Exceptions from the built-in methods are wrapped by BG_EException.ThrowExc;
	 * exceptions from Process propagate as thrown.
	 */
	public Object doProcessRPC(Hashtable iRequest) throws Exception
	{
		try
		{
			String m = (String) iRequest.get("M");

			// --- "incoming RPC" logging
			if ("MICFor".equals(m))
			{
				String expression = (String)iRequest.get("P1");
				registerIncomingCallsFor(expression);
				return(Boolean.TRUE);
			}
			else if ("CICFor".equals(m))
			{
				clearRegistrationsForIncomingCalls();
				return(Boolean.TRUE);
			}

			else if (sMethVers.equals(m))
				return this.GetServerVersion();
			else if (sMethVersEx.equals(m))
				return this.GetServerVersionEx();
			else if (sMethBuild.equals(m))
				return this.GetBuildNumber();
			else if (sMethDumpThreads.equalsIgnoreCase(m))
			{
				// Without P1 the dump goes to stdout or to the ROOT logger, and TRUE is returned.
				// With P1 the dump is returned as a dictionary, with stack traces only when P1 is
				// TRUE.
				Boolean dumpWithStacks = (Boolean)iRequest.get("P1");
				if (dumpWithStacks == null)
				{
					//old style dump
					return SimulateCtrlBreak();
				}

				Hashtable rv = new Hashtable(2);
				DumpAllThreads(null, rv, dumpWithStacks.booleanValue());
				return rv;
			}
			else if (sMethDumpMemoryInfo.equals(m))
			{
				ArrayList result = new ArrayList(4);
				dumpMemoryInfo(LoggerFactory.getLogger("ROOT"), result);
				return(result);
			}
			else if (sMethGetNbrConn.equals(m))
			{
				return new BG_TUInt32(this.iServerHandler.NrOfClients());
			}
			else if (sMethGetClients.equals(m))
			{
				Boolean useHostName = (Boolean)iRequest.get("P1");
				// A missing P1 means IP addresses rather than host names in the listed addresses.
				boolean uhn = useHostName == null ? false :
											useHostName.booleanValue();
				return this.iServerHandler.ListClients(uhn);
			}
			else if (sMethGetAsyncClients.equals(m))
			{
				return(ListAsyncClients());
			}
			else if (sMethGetClientsOutgoing.equals(m))
			{
				// The array is sorted with BGM_TClient.TComp1 before each entry is converted to
				// its debug dictionary.
				BGM_TClient[] clients = BGM_TClient.getClients();
				Arrays.sort(clients, new BGM_TClient.TComp1());

				List a = new ArrayList(clients.length + 1);
				for (int i = 0; i < clients.length; i++)
				{
					a.add(clients[i].asDebugDict());
				}
				return(a);
			}

			// --- change log level
			else if (sMethSetLog4jLvl.equals(m))
			{
				String loggerName = (String)iRequest.get("P1");
				String loggerLvl = (String)iRequest.get("P2");
				return SetLog4jLvl(loggerName, loggerLvl);
			}
			else if (sMethTimeZone.equals(m))
			{
				// The zone is cached in a static field, so every server in the JVM reports the
				// zone seen at the first call.
				if (sTimeZone == null)
				{
					sTimeZone = TimeZone.getDefault();
				}
				return sTimeZone.getID();
			}
			else if (sMethCharset.equals(m))
			{
				return Charset.defaultCharset().name();
			}
			else if (sMethInstallRPCIVL.equals(m))
			{
				Object tmp = iRequest.get("P1");
				// Argument printing is enabled unless P1 is exactly Boolean.FALSE, so a missing P1
				// enables it. P2, when given, is compiled into a regular expression filter, and an
				// invalid pattern is thrown back to the caller wrapped by ThrowExc.
				boolean prpargs = !Boolean.FALSE.equals(tmp);
				BGM_IInvocationListener ll
					= BGM_TClient.InstallDefaultInvocationListener(prpargs);
				String filter = (String)iRequest.get("P2");
				if (filter != null && ll != null)
				{
					Pattern p = Pattern.compile(filter);
					ll.setFilterOnServer(p.matcher(""));
				}

				return(Boolean.TRUE);
			}
			else if (sMethFQDN.equals(m))
			{
				// The bgm.fqdn property overrides the lookup of the local canonical host name, and
				// the result is lowercased in both cases.
				String rv = System.getProperty("bgm.fqdn");
				if (rv == null)
				{
					InetAddress ia = InetAddress.getLocalHost();
					rv = ia.getCanonicalHostName();
				}
				return rv != null ? rv.toString().toLowerCase() : null;
			}
		}
		catch (Exception e)
		{
			throw BG_EException.ThrowExc(e);
		}

		return(GetHandler().Process(this, iRequest));
	}

	/**
	 * Owns the listening channel, the list of client handlers and the async counter. Start blocks
	 * until run has bound the channel, so Bind and the binding constructors return only once the
	 * server is listening.
	 */
	private final class TServerHandler implements Runnable
	{
		// Accepts incoming connections and serves each of them in its own
		// TClientHandler thread, so that RPCs can run concurrently.

		private TDaemonHandler 		iDaemon;
		
		/**
		 * Set anew by every pass of run's outer loop, and set to null by Stop, so ListenAddress
		 * returns null while not listening.
		 */
		private ServerSocketChannel	iSocketCh;
		/**
		 * Guarded by this handler's monitor. It is set to null by DestroyServerHandler, which
		 * NrOfClients and DropConnection tolerate.
		 */
		private Vector<TClientHandler>	iClients;
		private String				iName;
		private Object 				iPID;
		private boolean				iContinue = true;
		/**
		 * Handshake flag between Start, which waits for it, and run, which sets it after a
		 * successful bind.
		 */
		private boolean				iReady = false;
		private int					iPort;
		/**
		 * Number of requests currently being processed, excluding shutdown requests; AllowExit
		 * reads it through NrOfAsyncRequests.
		 */
		private int					iAsyncCount = 0;
		private Thread				iThread;
		private ThreadMXBean		iThreadBean;

		TServerHandler(String name, int port, Object pid)
		{
			iThreadBean = ManagementFactory.getThreadMXBean();
			iName = name;
			this.iPort = port;
			this.iPID = pid;
			iClients = new Vector<>(10);
		}

	synchronized int NrOfClients()
	{
		return iClients == null ? 0 : iClients.size();
	}

	/**
	 * The accept loop calls this before starting the handler thread, so the added event always
	 * precedes that handler's dropped event. Listeners run while this monitor and iEvLock are both
	 * held.
	 */
	synchronized void RegisterConnection(TClientHandler client)
	{
		iClients.addElement(client);
		BGM_TServer.this.FireConnectionAdded(client);
		}

	synchronized void DropConnection(TClientHandler client)
	{
		if (iClients != null)
			{
			boolean bln = iClients.removeElement(client);
			if (bln)
				{
				BGM_TServer.this.FireConnectionDropped(client);
				}
			}
		}

	/**
	 * @param useHostNames
	 * @return
	 * 		Returns all clients represented by a String. Each String holds
	 *		information about one client in the following format, for example:
	 * <br/>
	 *	tcp://192.168.0.237:52864/EditorSrvr-4200
	 * <br/>
	 *	which literrly means:
	 * <br/>
	 *	remotehost IP : remote port / identification of the client
	 * <br/>
	 * The list of Strings is sorted ascending.
	 */
	synchronized BG_TList<String> ListClients(boolean useHostNames)
	{
		BG_TList<String> rv = new BG_TList<>();
		try
		{
			// Any exception is ignored and the list built so far is returned, which may be empty.
			Iterator i = iClients.iterator();
			String[] s = new String[iClients.size()];
			int j = 0;
			while (i.hasNext())
			{
				s[j++] = ((TClientHandler)i.next()).toString(useHostNames);
			}
			// The strings are sorted ignoring case, so the order does not depend on the order of
			// accept.
			Arrays.sort(s, String.CASE_INSENSITIVE_ORDER);
			synchronized (rv)
			{
				for (int k = 0; k < s.length; k++)
					rv.addElement(s[k]);
			}
		}
		catch (Exception ex)
		{
		}

		return(rv);
	}

	private boolean hasAlreadyManyConnections()
	{
		// Counts every live thread in the JVM, not only client handler threads.
		boolean rv = iThreadBean.getThreadCount() > sThreadsHW;
		return rv;
	}

	/**
	 * @param h
	 * @return
	 * <p>
	 * PRE: 'h' is the just-accepted ClientHandler
	 * </p>
	 * <p>
	 * == 0 if this is the only client with source ip and client identification
	 * == 1 ...
	 * etc
	 * </p>
	 */
	private int WhenCounterPartFullyKnown(TClientHandler h)
	{
		int rv = 0;

		//NOTE: don't lock on big class (what about 'DropConnection')
		synchronized (TServerHandler.this)
		{
			try
			{
				Iterator i = iClients.iterator();
				while (i.hasNext())
				{
					TClientHandler ch = (TClientHandler)i.next();
					if (ch != h)
					{
						if (ch.iHostIP.equals(h.iHostIP)
							&& ch.iClientIdf.equals(h.iClientIdf))
						{
							++rv;
						}
					}
				}
			}
			catch (Exception ex)
			{
			}
		}

		return rv;
	}

	int Port()
	{
		return iPort;
	}

	InetSocketAddress ListenAddress()
	{
		// Reports the address actually bound, which includes the port chosen by the downward scan.
		return iSocketCh != null
				? (InetSocketAddress)
					iSocketCh.socket().getLocalSocketAddress()
				: null;
	}

	/**
	 * Only the transition to ready wakes the waiters; SetReady(false) from Stop wakes no one.
	 */
	synchronized void SetReady(boolean ready)
	{
		iReady = ready;
		if (iReady)
		{
			notifyAll();
		}
		}

	private synchronized void WaitUntilReady()
		{
		// An interrupt ends the wait early with the interrupt flag restored, so Start can then
		// return before the channel is bound.
		while (!iReady)
			{
			try
				{
				this.wait();
				}
			catch (InterruptedException e)
				{
				Thread.currentThread().interrupt();
				return;
				}
			}
		}

	/**
	 * Synchronized, but WaitUntilReady's wait releases this monitor, so run can enter SetReady.
	 * While binding keeps failing, run retries every second and this call does not return.
	 */
	synchronized void Start()
		{
		if (iThread == null)
			{
			iThread = new Thread(this, BGM_TServer.this.GetName() + "_ServerHandler");
			iThread.setDaemon(true);

			iContinue = true;
			iThread.start();
			WaitUntilReady();
			}
		}

	synchronized void Stop()
	{
		// Closing the channel makes a thread blocked in accept fail with
		// AsynchronousCloseException. Stop does not touch iContinue, so run's outer loop may bind
		// again afterwards.
		if (iSocketCh != null)
		{
			sLogger.debug("Stop started.");

			try
			{
				iSocketCh.close();
			}
			catch(Exception exc)
			{
			}

			sLogger.debug("Stop done.");
		}

		iSocketCh = null;
		SetReady(false);
	}

	/**
	 * Only closes the 'listen'/'accept' ServerSocket
	 */
	synchronized void StopAcceptLoop()
	{
		// iContinue is cleared before the interrupt, so the accept loop, woken by
		// ClosedByInterruptException or AsynchronousCloseException, does not bind again.
		sLogger.debug("StopAcceptLoop started.");

		//Allow accept procedure to stop
		iContinue = false;

		try
		{
			if (iThread != null)
			{
				iThread.interrupt();
			}
		}
		catch (Exception ex2)
		{
		}

		// Also closes the channel directly, in case the accept thread has not reached accept yet
		// or has already finished.
		Stop();

		sLogger.debug("StopAcceptLoop done.");
	}

	synchronized void StopDaemonHandler()
	{
		// Ends registration and command handling by the daemon thread; the listening channel is
		// left open.
		sLogger.debug("StopDaemonHandler started.");

		if (iDaemon != null)
		{
			try
			{
				iDaemon.DestroyDaemon();
			}
			catch (Exception e2)
			{
			}
			finally
			{
				iDaemon = null;
		}
		}

		sLogger.debug("StopDaemonHandler done.");
	}

	public void run()
	{
			// Client numbering starts at 1 for each run of the accept thread.
			int								nbrOfClients	= 1;
		Socket							s;

		BGM_TProcessInfoDumper dumper = null;
		// A process-info dumper starts only when none is running in the JVM, the server has a name
		// not ending in "booting" in any case, and calcProfilingFolder finds the switch file.
		if (sInfoDumpers <= 0 && iName != null
			&& ! iName.toLowerCase().endsWith("booting"))
		{
			File dataFolder = calcProfilingFolder();
			if (dataFolder != null)
			{
				dumper = new BGM_TProcessInfoDumper(dataFolder, iName);
				dumper.start();

				++sInfoDumpers;
			}
		}

		for (;iContinue; )
		{
			iSocketCh = null;
			iDaemon = null;

			try
			{
				String myip = null;
				InetSocketAddress iadr = null;

				// With bg.bindany enabled, which is the default, myip stays null and the channel
				// binds the wildcard address. Otherwise it binds the local host's name, or its IP
				// when bg.rawip is enabled.
				if (!sBindAny)
					{
					try
						{
						InetAddress l = InetAddress.getLocalHost();
						myip = sUseRawIP ? l.getHostAddress()
											: l.getHostName();
						}
					catch (Exception e)
						{
						e.printStackTrace();
						}
					}

				int port = 0;

					iSocketCh = ServerSocketChannel.open();

				int min_port	= BGM_TSupport.SERVER_PORT_MIN;
				int max_port	= BGM_TSupport.SERVER_PORT_MAX;

				// With port 0, the ports are tried from SERVER_PORT_MAX down to SERVER_PORT_MIN,
				// and the first that binds wins. iPort is updated, so a later retry of the outer
				// loop binds that same port instead of scanning again.
				if (iPort == 0)
					{
					for (port = max_port; port >= min_port; port--)
						{
						try
							{
							if (myip != null)
								{
								iadr = new InetSocketAddress(myip, port);
								}
							else
								{
								iadr = new InetSocketAddress(port);
								}

							// The second argument is the accept backlog of 10 pending connections.
							iSocketCh.socket().bind(iadr, 10);
							iPort = port;
							break;
							}
						catch (Exception e)
							{
							// Keep trying on another port until a free one is found
							continue;
							}
						}
					// The loop ends with port one below min_port only when every bind failed; the
					// IOException then goes to the retry branch below.
					if (port < min_port)
						{
						throw new IOException("No free port:" + min_port);
						}
					}

				else
				{
					if (myip != null)
					{
						iadr = new InetSocketAddress(myip, iPort);
					}
					else
					{
						iadr = new InetSocketAddress(iPort);
					}

					iSocketCh.socket().bind(iadr, 10);
				}

				if (iName != null)
				{
					// Only named servers register. Registration starts after binding, so
					// ListenAddress already reports the actual port.
					iDaemon = new TDaemonHandler(iName, iPID);
					iDaemon.Start();
				}

				// Releases Start, and so Bind, which has been waiting since the thread was
				// started.
				SetReady(true);

				Marker m = MarkerFactory.getMarker(sMarkerAlways);

				sLogger.info(m, "listen-accept starting on {}", iadr);

				while (iContinue)
				{
					SocketChannel c = iSocketCh.accept();

					// A connection accepted after StopAcceptLoop cleared iContinue is left
					// unhandled.
					if (! iContinue)
					{
						// StopAcceptLoop clears 'iContinue' before interrupting
						break;
					}

					try
					{
						if (c != null)
						{
							s = c.socket();
							s.setKeepAlive(sUseKeepAlive);
							sLogger.debug("New connection accepted;"
										+ "keepalive={}", sUseKeepAlive);
							// The handler is registered before its thread starts, so NrOfClients
							// and ListClients include it from its first request on.
							TClientHandler h =
								new TClientHandler(s, this, nbrOfClients
											, BGM_TServer.this.iReuseInputBuffer);
							nbrOfClients++;
							RegisterConnection(h);
							h.Start();
						}
						else
						{
							sLogger.error("accept returned null.");
						}
					}
					catch(OutOfMemoryError error)
					{
						// An OutOfMemoryError while setting up a client ends the whole process
						// with exit code 1, after printing the thread names to stdout.
						sLogger.error("{} exiting due to OutOfMemoryError: {}",
										iName, error.getMessage());
						try
						{
							DumpAllThreads(System.out, null, false);
						}
						catch(Exception exce)
						{
						}

						System.exit(1);
					}
					catch (Exception ie)
					{
						sLogger.error("", ie);

						if (c != null)
						{
							c.close();
						}
					}
				}

				sLogger.error("listen-accept loop stopped(1) on {}", iadr);

			}
			catch (ClosedByInterruptException ee)
			{
					// Thrown when StopAcceptLoop interrupts or another thread closes the channel.
					// iSocketCh is cleared first so Stop does not close it again; the outer loop
					// continues only if iContinue is still set.
					iSocketCh = null;
					Stop();
			}
			catch(AsynchronousCloseException aCloseExc)
			{
				iSocketCh = null;
				Stop();
			}
			catch (Exception e)
			{
				// Errors are logged only when the server is not stopping. The daemon handler is
				// stopped so that the next bind registers with a fresh one, and a one-second pause
				// separates the retries.
				if (iContinue)
				{
					sLogger.error("", e);		// main.run: accept error
				}

				StopDaemonHandler();
				Stop();

				if (iContinue)
				{
					try
					{
						//Wait a second before retrying
						Thread.sleep(1000);
					}
					catch (InterruptedException ss1)
					{
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		sLogger.info(MarkerFactory.getMarker(sMarkerAlways)
						, "listen-accept loop stopped(2)");

		// Only the server handler that started the dumper stops it and lowers the JVM-wide count.
		if (dumper != null)
		{
			dumper.stop();
			--sInfoDumpers;
	}
		
		Stop();

		iThread = null;

		sLogger.debug("run done.");
	}

	/**
	 * @return
	 * 		null if no or invalid profiling folder present in DATAROOT\profiling
	 * 		Otherwise, the following folder is created if not yet present:
	 * 		<br/>DATAROOT\profiling\data
	 */
	private static File calcProfilingFolder()
	{
		// Example: with DATAROOT=/d, the folder /d/profiling/data is returned, and created if
		// needed, only when /d/profiling/cfg/on.txt exists; any missing step returns null.
		String dataRoot = System.getProperty("DATAROOT");
		if (dataRoot == null)
		{
			return null;
		}

		File profrootFolder = new File(dataRoot, "profiling");
		if (! profrootFolder.exists())
		{
			return null;
		}

		File profCfgFolder = new File(profrootFolder, "cfg");
		if (! profCfgFolder.exists())
		{
			return null;
		}

		File turnkeyFile = new File(profCfgFolder, "on.txt");
		if (! turnkeyFile.exists())
		{
			return null;
		}

		File rv = new File(profrootFolder, "data");
		if (! rv.exists())
		{
			rv.mkdirs();
		}

		return rv;
	}

	synchronized void Fail(Exception exc)
	{
		// The outer Fail logs the error and terminates the event loop. Stop then closes the
		// listening channel but leaves iContinue set.
		BGM_TServer.this.Fail(exc);
		Stop();
	}

	void DestroyServerHandler()
	{
		Object[] oa;
		// The client list is copied under the lock, and the client handlers are destroyed after it
		// is released. A client thread keeps its own monitor during an RPC and may need this
		// monitor, for instance in DecrementAsync or DropConnection, so holding both here could
		// block each other.
		synchronized (this)
		{
		iContinue = false;

		sLogger.debug("DestroyServerHandler started.");

		StopAcceptLoop();
		
		StopDaemonHandler();
		
		// Destroy all the Client Handlers
		oa = iClients.toArray();
		}
		// Each handler's failure is logged and does not stop the destruction of the rest.
		for (int i = 0; i < oa.length; i++)
		{
			try
			{
				((TClientHandler)oa[i]).DestroyClientHandler();
			}
			catch (Exception e4)
			{
				sLogger.error(e4.getMessage());
			}
		}

		synchronized (this)
		{
			// After this, NrOfClients reports 0. The accept loop must already have stopped,
			// because RegisterConnection uses the list.
			iClients = null;
		}

		sLogger.debug("DestroyServerHandler done.");
	}

	synchronized int GetInstance()
	{
		return(BGM_TServer.this.GetInstance());
	}
	
	synchronized void SetInstance(int instance)
	{
		BGM_TServer.this.SetInstance(instance);
	}

	// ========== (Nested)ServerHandler-specific code ===================
	// Increment/Decrement might be called by several TClientHandler threads
	// =================================================================

	synchronized int NrOfAsyncRequests()
	{
		return this.iAsyncCount;
	}
	
	synchronized void IncrementAsync()
	{
		// Called by client threads concurrently, which is why this method and DecrementAsync take
		// this monitor.
		++iAsyncCount;
	}

	void DecrementAsync()
	{
		synchronized (this)
		{
			--iAsyncCount;
		}

		// After a shutdown, every finished request wakes EventLoop so it can check AllowExit
		// again. This happens outside this handler's monitor, so only one monitor is held at a
		// time.
		if (BGM_TServer.this.IsShutReceived())
		{
			BGM_TServer.this.ReconsiderEventLoop();
		}
	}

	/**
	 * Registers the server with bgmd and executes the commands bgmd sends.
	 */
	private final class TDaemonHandler implements Runnable
	{
		/**
		 * Name and PID are the ones given to Bind; the PID is sent with the registration.
		 */
		private String				iName;
		private Object 				iPID;
		/**
		 * Connection to the registry. Stop cancels it and sets it to null, which makes the
		 * blocking read in run fail.
		 */
		private BGM_TClient 		iBGMDClient;
		private Thread				iThread;
		private boolean				iContinue;

		TDaemonHandler(String name, Object pid)
		{
			iName = name;
			iPID = pid;
		}

		synchronized void Start()
		{
			if (iThread == null)
			{
				iThread = new Thread(this, BGM_TServer.this.GetName() + "_DaemonHandler");
				iThread.setDaemon(true);

				iContinue = true;
				iThread.start();
			}
		}

		public void run()
		{
			Marker m = MarkerFactory.getMarker(sMarkerAlways);

			sLogger.info(m, "run starting...");

			int		retryCount = 0;

			for (;iContinue; )
			{
				try
				{
					// The registry host comes from the bg.bgmd property, "localhost" by default,
					// and the port is always 8088; the connection identifies itself as the server
					// name plus "-daemon".
					String bgmdHost = System.getProperty("bg.bgmd", "localhost");

					iBGMDClient = new BGM_TClient();
					iBGMDClient.SetIdentification(iName + "-daemon");
					iBGMDClient.SetHostPort(bgmdHost, 8088);
					iBGMDClient.Reconnect();

					InetSocketAddress iadr = null;
					String myip = null;
					// With bg.bindany enabled, the advertised host is BG_TUtils.HostName().
					// Otherwise it is the listening address, unless that address is a loopback
					// address.
					if (!sBindAny)
					{
						try
							{
							iadr = TServerHandler.this.ListenAddress();
							InetAddress l = iadr == null ? null : iadr.getAddress();
							if (l != null && !l.isLoopbackAddress())
								myip = sUseRawIP ? l.getHostAddress()
													: l.getHostName();
						}
						catch (Exception e)
							{
							e.printStackTrace();
						}
					}

					if (myip == null)
					{
						myip = BG_TUtils.HostName();
					}

					if (iPID == null)
					{
						BGM_TServer.this.SetPID(BG_TUtils.ProcessID());
					}

					// The port actually bound is registered; the configured port is used only when
					// ListenAddress is null.
					BG_TUInt16 serverPortZ = new BG_TUInt16(
						iadr == null ? TServerHandler.this.Port()
															: iadr.getPort());
					BG_TUInt16 serverInstance = new BG_TUInt16(
													TServerHandler.this.
														GetInstance()
													);
					BG_TUInt16 registered = null;
					// The plain "Register" form is used only when BG_TUtils.HostName() also
					// returned null; otherwise "RegisterEx" sends the host first.
					if (myip == null)
					{
						registered = (BG_TUInt16)iBGMDClient.RPC("Register",
									new Object[] {iName, serverPortZ
													, serverInstance, iPID});
					}
					else
					{
						registered = (BG_TUInt16)iBGMDClient.RPC("RegisterEx",
									new Object[] {myip, iName, serverPortZ
													, serverInstance, iPID});
					}

					sLogger.debug("Server {} registered with bgmd on {}"
									, iName, bgmdHost);

					// Registration was successful:
					TServerHandler.this.SetInstance(registered.intValue());
					// The instance number returned by the registry replaces the one given to Bind.
					// Resetting retryCount means five failures count anew after each successful
					// registration.
					retryCount = 0;

					BG_TInputStream bgmdInputStream =
									new BG_TInputStream(iBGMDClient.GetInputStream());

					for (;iContinue; )
					{
						// Stop sets the client to null from another thread; this check ends the
						// loop without starting another read.
						if (iBGMDClient == null)
						{
							iContinue = false;
							break;
						}

						// Blocks until the registry sends a command. When Stop cancels the
						// connection, the read fails and control goes to the exception branches
						// below.
						Object msg = bgmdInputStream.ReadObject();
						if (!iContinue)
						{
							break;
						}
						sLogger.info(m
							, "Server(Daemon) {} received {}", iName, msg);

						// SHUTDOWN stops accepting and terminates the event loop, THREADDUMP dumps
						// the threads to stdout or to the log, and FORCEQUIT ends the process at
						// once with exit code 2.
						if ("SHUTDOWN".equals(msg))
						{
							BGM_TServer.this.Shutdown();
						}
						else if ("THREADDUMP".equals(msg))
						{
							BGM_TServer.this.SimulateCtrlBreak();
						}
						else if ("FORCEQUIT".equals(msg))
						{
							System.exit(2);
						}
						else
						{
							sLogger.error(m, "Server(Daemon)"
									+ " {} unsupported command {}"
									, iName, msg);
						}
					}

				}
				catch (BG_EException ee)
				{
					String subClass = ee.GetSubClassName();

					// A duplicate instance or a shutdown already in progress ends registration
					// immediately through Fail. Other registry errors are retried once per second,
					// and the fifth consecutive failure calls Fail as well.
					if ("BGM_EDuplicateInstance".equals(subClass)
					|| "BGM_EShutdownInProgress".equals(subClass)
					|| ee instanceof BGM_TProxy.BGM_EShutdownInProgress)
					{
						TServerHandler.this.Fail(ee);
						iContinue = false;
					}
					else
					{
						++retryCount;
						if (retryCount >= 5)
						{
							TServerHandler.this.Fail(ee);
							iContinue = false;
						}
						else
						{
							try
							{
								//Wait a second before retrying
								Thread.sleep(1000);
							}
							catch (InterruptedException ss1)
							{
								Thread.currentThread().interrupt();
							}
						}
					}
				}
				catch (ClosedByInterruptException ex)
				{
					// An interrupt from DestroyDaemon ends the daemon thread without counting as a
					// failure.
					iContinue = false;
				}
				catch (Exception e)
				{
					//ignore (bgmd has not been started?)
					//but stop after 5 retries
					++retryCount;
					if (retryCount >= 5)
					{
						TServerHandler.this.Fail(e);
						iContinue = false;
					}
					else
					{
						try
						{
							//Wait a second before retrying
							Thread.sleep(1000);
						}
						catch (InterruptedException ss1)
						{
							Thread.currentThread().interrupt();
						}
					}
				}
			}

			Stop();
			iThread = null;

			sLogger.info(m, "run done.");
		}

		synchronized void Stop()
		{
			sLogger.debug("Stop started.");

			// Cancelling the connection makes a blocked ReadObject in run fail, so the thread
			// ends.
			iContinue = false;

			// RPC's on "closed" iBGMDClient should trigger an exception
			if (iBGMDClient != null)
			{
				iBGMDClient.CancelConnection();
				iBGMDClient = null;
			}

			sLogger.debug("Stop done.");
		}

		void DestroyDaemon()
		{
			// The flag is cleared before Stop, so a read that fails because of the cancellation
			// ends the loop instead of causing a retry.
			iContinue = false;

			sLogger.debug("DestroyDaemon started.");

			Stop();

		// Interrupt the daemon thread in case it is still blocked
		try
		{
			if (iThread != null)
			{
				iThread.interrupt();
			}
		}
		catch (Exception ex2)
		{
		}

			sLogger.debug("DestroyDaemon done.");
		}
	}
	}
	// ====================== Main code =================================

	private int					iTimeOut = 60000;

	/**
	 * Number of requests since EventLoop last woke; ResetActivity reads it and sets it back to
	 * zero.
	 */
	private int					iActivity = 0;
	/**
	 * When true, which is the default, client connections stop serving requests once Shutdown has
	 * been called.
	 */
	private boolean				iStopServingRPCAfterShutReceived = true;
	private boolean				iShutReceived = false;
	/**
	 * Set by Terminate and by an inactivity timeout; EventLoop clears it again while AllowExit
	 * returns false.
	 */
	private boolean				iTerminate;
	private String				iName;
	private String				iVersion = sDefaultVersion;
	private int					iInstance;
	private Object 				iPID;
	private int					iDebugLevel = 0;
	private BGM_ILogger			iLogger;
	private boolean 			iThreadDumpViaLogger = false;

	/**
	 * Copy-on-write array, replaced as a whole under iEvLock and null when there are no listeners.
	 */
	private BGM_IEventListener	iEvListeners[];

	private Object				iEvLock = new Object();

	/**
	 * True while EventLoop runs; WaitUntilEventLoopFinished reads it.
	 */
	private boolean				iIsInEventLoop = false;

	/**
	 * Created by the first AddTrustedForConn call, and scanned in insertion order by
	 * SetClientIdentification.
	 */
	private ArrayList<TTrust>	iTrustedForConn;

	private boolean				iZipRPCAllowed = sZipRPCAllowed;

	private boolean				iReuseInputBuffer = sReuseInputBuffer;

	private BGM_IDataConnHandlerFactory	iDataConnHandlerFactory;

	/**
	 * Async server implementations keyed by even channel id plus "###" plus the connection
	 * identifier; the observer removes entries when their connections end.
	 */
	private Hashtable<String, BGM_TAsyncServerImpl>	iAsyncImpls
							= new Hashtable<>(20);

	private TAsyncImplsObserver	iAsyncImplsObs = new TAsyncImplsObserver();

	/**
	 * Patterns registered by MICFor and matched against client thread names. Each matcher is
	 * locked while it is reset, because any client thread may use it.
	 */
	private ArrayList<Matcher>	iClientMonitoring = new ArrayList<>(10);

	/**
	 * Copied from the static default when the server is created, so setDefaultLogConfigurator
	 * affects only servers created later.
	 */
	private ILogConfigurator	iLogConfigurator = sLogConfigurator;

	static
	{
		int rawip, bindany, keepalive;
		int ziprpc;
		int rib;

		// Any value above 0 enables a switch. The defaults leave raw IP and input-buffer reuse
		// off, and wildcard binding, keep-alive and zipped replies on. A property that is not an
		// integer falls back to the default, because Integer.getInteger does so.
		rawip		= Integer.getInteger("bg.rawip", 0).intValue();
		bindany		= Integer.getInteger("bg.bindany", 1).intValue();
		keepalive	= Integer.getInteger("bg.keepalive", 1).intValue();
		ziprpc		= Integer.getInteger("bg.ziprpc", 1).intValue();
		rib			= Integer.getInteger("bgm.tserver.rib", 0).intValue();

		sUseRawIP = rawip > 0;
		sBindAny = bindany > 0;
		sUseKeepAlive = keepalive > 0;
		sZipRPCAllowed = ziprpc > 0;
		sReuseInputBuffer = rib > 0;

		sThreadsHW = Integer.getInteger("bg.threads.hw", 100).intValue();
		sMaxConnPerApp
			= Integer.getInteger("bg.maxconnperapp", 10).intValue();

		sDoReverseDNS = "1".equals(System.getProperty("bg.reversedns.enb"));
	}

	/**
	 * Creates an unbound server; nothing listens until Bind is called.
	 */
	public BGM_TServer()
	{
	}

	public BGM_TServer(int port)
	{
		Bind(port);
	}

	public BGM_TServer(String pName)
	{
		Bind(pName, null);
	}

	public BGM_TServer(String pName, Object pid)
	{
		Bind(pName, pid);
	}

	protected BGM_TServer(String pName, int i, int port, Object pid)
	{
		Bind(pName, i, port, pid);
	}

	/**
	 * @param value
	 */
	public void SetThreadDumpViaLogger(boolean value)
	{
		iThreadDumpViaLogger = value;
	}

	public void Bind(int port)
	{
		Bind(null, 0, port, null);
	}

	public void Bind(String pName, Object pid)
	{
		Bind(pName, 0, 0, pid);
	}

	protected void Bind(String pName, int instance, int port, Object pid)
	{
		// Rebinding first destroys the previous server handler, including its client connections
		// and daemon registration.
		if (iServerHandler != null)
		{
		iServerHandler.DestroyServerHandler();
		iServerHandler = null;
		}

		iName = pName;
		iInstance = instance;
		iPID = pid;

		// Without a PID, the UInt32 value 0xFFFFFFFF is sent in the registration.
		if (iPID == null)
		{
			iPID = new BG_TUInt32(0xFFFFFFFFL);
		}

		// Start blocks until the new channel is bound, so this method returns with the server
		// listening.
		iServerHandler = new TServerHandler(pName, port, iPID);
		iServerHandler.Start();
	}

	public void Destroy()
	{
		// Closes the listening channel, the daemon registration and every client connection,
		// leaving this object ready for a new Bind.
		if (iServerHandler != null)
		{
			iServerHandler.DestroyServerHandler();
			// so that this BGM_TServer can be used in a
			// new Bind call !!!!!
			iServerHandler = null;
		}
	}
		
	public void UnBind()
	{
		sLogger.debug("UnBind");

		// Stops registration and accepting, but existing client connections keep being served.
		if (iServerHandler != null)
		{
			iServerHandler.StopDaemonHandler();

			iServerHandler.StopAcceptLoop();
		}
	}

	/**
	 * NOTE:
	 * Good extension point to do a global shutdown of 'user defined'
	 * resources, before shutting down BGM itself.
	 */
	protected boolean AllowExit()
	{
		// By default, exit is refused while any non-shutdown request is in progress; EventLoop
		// then keeps waiting.
		boolean rv = true;
		if (NrOfAsyncRequests() != 0)
		{
			rv = false;
		}

		return(rv);
	}

	/**
	 * @return
	 * 		true if shutdown has been received (at some moment in life
	 * 		of this BGM_TServer)
	 */
	private boolean IsShutReceived()
	{
		return iShutReceived;
	}

	/**
	 * @param mode
	 */
	protected void SetStopServingRPCAfterShutReceived(boolean mode)
	{
		iStopServingRPCAfterShutReceived = mode;
	}

	private boolean ShouldServeRPC()
	{
		// Stops service only after a shutdown, and only while iStopServingRPCAfterShutReceived is
		// set.
		boolean rv = true;

		if (iShutReceived && iStopServingRPCAfterShutReceived)
		{
			rv = false;
		}

		return rv;
	}

	public BGM_TServer Shutdown()
	{
		// The flag is set first, so that client loops refuse new requests before the listening
		// channel closes.
		iShutReceived = true;

		sLogger.info(MarkerFactory.getMarker(sMarkerAlways), "Shutdown");

		if (iServerHandler != null)
		{
			try
		{
			// Errors while closing the listener are ignored, so Terminate is always reached.
			iServerHandler.StopAcceptLoop();
		}
			catch (Exception ex)
		{
		}
		}

		Terminate();		
		return(this);
	}

	public synchronized void Terminate()
	{
		sLogger.debug("Terminate");

		// EventLoop holds this monitor except while waiting, so this call blocks until EventLoop
		// waits, and then wakes it.
		iTerminate = true;

		ReconsiderEventLoop();
	}

	private synchronized void ReconsiderEventLoop()
	{
			// Wakes EventLoop and also any WaitUntilEventLoopFinished callers, which then return
			// early if the loop is still running.
			notifyAll();
		}

	public void EventLoop(int pTimeOut) throws Exception
	{
		SetTimeOut(pTimeOut);
		EventLoop();
	}

	public synchronized void EventLoop() throws Exception
	{
		// Holds this monitor except inside wait(), so Terminate, IncrementActivity and Fail from
		// other threads block until the loop waits.
		iIsInEventLoop = true;

		sLogger.debug("EventLoop started");

		while (!iTerminate)
		{
			sLogger.trace("EventLoop:started waiting");

			//If 'this' is not *protected* we are the victim of a race condition
			//between calling 'Shutdown' and calling 'EventLoop'
			if (iTimeOut > 0)
			{
				// Each wake, by timeout or by notify, takes the activity count. A count of zero
				// terminates, for example after 60000 ms without any RPC; a notify without
				// activity terminates too.
				wait(iTimeOut);

				if (ResetActivity() == 0)
				{
					iTerminate = true;
				}
			}
			else
			{
				if (!iTerminate)
				{
					wait();
				}
			}

			// While requests are still in progress, termination is cancelled and the loop waits
			// again. Exit therefore happens on the first wake at which AllowExit returns true and
			// either a shutdown was received or termination is still set.
			if (!AllowExit())
			{
				if (iTerminate)
				{
					sLogger.debug(":termination reverted");
				}

				iTerminate = false;
				continue;
			}

			if (IsShutReceived())
			{
				break;
			}
			}

		sLogger.debug("EventLoop Done");

		iIsInEventLoop = false;
		this.notifyAll();
		}

	/**
	 * @return
	 * 		true if the event loop is no longer running after waiting
	 * 		at most 'millis' milliseconds.
	 */
	public synchronized boolean
		WaitUntilEventLoopFinished(long millis)
	{
		// A single wait that any notifyAll on this object ends, so false may be returned before
		// the timeout has elapsed.
		if (iIsInEventLoop)
		{
			try
				{
				this.wait(millis);
				}
				catch (InterruptedException exc)
				{
				Thread.currentThread().interrupt();
				}
			}

		return ! iIsInEventLoop;
		}

	synchronized void IncrementActivity()
	{
		++iActivity;
	}

	private synchronized int ResetActivity()
	{
		// Reads the count and sets it back to zero in one synchronized step, so no increment falls
		// between the two.
		int rv = iActivity;
		iActivity = 0;
		return(rv);
	}

	/**
	 * Sets the BGM_ILogger that receives the trace lines written through
	 * DBG_Type (for example a BGM_TLog4jBridge). Without one, the lines go
	 * to this class's logger at level DEBUG.
	 */
	public void SetLogger(BGM_ILogger logger)
	{
		iLogger = logger;
	}

	/**
	 * Writes a trace line when the debug level (SetDebugLevel) is at least
	 * 'level'; the strings are joined without separator.
	 */
	public final void DBG_Type(int level, String s1)
	{
		DBG_Log(level, s1, "", "", null);
	}

	public final void DBG_Type(int level, String s1, String s2)
	{
		DBG_Log(level, s1, s2, "", null);
	}

	public final void DBG_Type(int level, String s1, String s2, String s3)
	{
		DBG_Log(level, s1, s2, s3, null);
	}

	public void DBG_Type(int level, Exception exc)
	{
		if (iDebugLevel < level)
		{
			return;
		}
		DBG_Type(level, com.ralletor.bg.core.server.bgtypes.BG_TStreamException
											.MessageFrom("", exc));
	}

	private void DBG_Log(int level, String s1, String s2, String s3
							, Object obj)
	{
		// Lines above the current debug level are dropped before any string is built.
		if (iDebugLevel < level)
		{
			return;
		}

		// Read once into a local variable, so a concurrent SetLogger cannot change the target
		// between the check and the call.
		BGM_ILogger l = iLogger;
		if (l != null)
		{
			l.Log(s1, s2, s3, "", obj);
		}
		else
		{
			sLogger.debug("{}>{}{}{}", GetName(), s1, s2, s3);
		}
	}

	/**
	 * @param i
	 */
	@Deprecated
	public void SetDebugLevel(int i)
	{
		iDebugLevel = i;
		// Also sets this runtime class's log level to DEBUG for a positive level and INFO
		// otherwise; without a log configurator, SetLog4jLvl does nothing.
		String lvl = i > 0 ? "DEBUG" : "INFO";
		SetLog4jLvl(getClass().getName(), lvl);
	}

	@Deprecated
	public int GetDebugLevel()
	{
		return(iDebugLevel);
		}

	public void SetName(String pName)
	{
		iName = pName;
	}

	public String GetName()
	{
		// Falls back to the port as text while unnamed and bound, and to "?_" when neither is
		// available; thread names of all three handler classes are built from this.
		String rv = null;

		if (iName != null)
			rv = iName;
		else if (iServerHandler != null)
			rv = String.valueOf(iServerHandler.Port());
		else
			rv = "?_";

		return(rv);
	}

		//	APPLICATION CAN BE SPECIFIC VERSION STRING
	public String GetServerVersion()
	{
		return iVersion;
	}

	protected void SetServerVersion(String pVersion)
	{
		iVersion = pVersion;
	}
		
	public String GetBuildNumber()
	{
		return(BG_TUtils.BuildNumber());
	}

	/**
	 * @return
	 * 		a dictionary with the entries Version, VersionLabel, Build,
	 * 		BuildNumber, MajorVersion, PROGROOT, ReleaseStage
	 * 		and VersionInfoForClient
	 */
	public Map<String, String> GetServerVersionEx()
	{
		String build = this.GetBuildNumber();
		// Only the part after the first ';' of the build string goes into VersionInfoForClient.
		// Without a ';', indexOf gives -1, so substring(0) keeps the whole string. Example: label
		// "X", stage "b", number "12" and build "12;abc" give "Xb - Build 12 - abc".
		int semicIndex = build.indexOf(';');

		Map<String, String> rv = new HashMap<>(4);
		rv.put("Version", this.GetServerVersion());
		rv.put("VersionLabel",
			com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo.GetVersionLabel());
		rv.put("Build", build);
		rv.put("BuildNumber", BG_TBuildInfo.GetBuildNumber());
		rv.put("MajorVersion", BG_TBuildInfo.GetMajorVersion());
		rv.put("PROGROOT", BG_TUtils.ProductTreeName());
		rv.put("ReleaseStage", BG_TBuildInfo.GetReleaseStage());

		StringBuilder sb = new StringBuilder(60);
		sb.append(rv.get("VersionLabel"));
		sb.append(rv.get("ReleaseStage"));
		sb.append(" - Build ");
		sb.append(rv.get("BuildNumber"));
		sb.append(" - ");
		sb.append(build.substring(semicIndex + 1));
		rv.put("VersionInfoForClient", sb.toString());

		return rv;
	}

	public int GetInstance()
	{
		return iInstance;
	}

	public Object GetPID()
	{
		return this.iPID;
	}

	public void SetPID(Object pid)
	{
	iPID = pid;
	}

	void SetInstance(int instance)
	{
		iInstance = instance;
	}

	public int GetTimeOut()
	{
		return this.iTimeOut;
	}

	/**
	 * <p>
	 * Time in milliseconds after which the event loop checks the
	 * 'registered activity'; when there was none, the event loop terminates.
	 * A value &lt;= 0 lets the event loop run until it is terminated.
	 * </p>
	 * <p>
	 * <i>abbreviated: 'activity-notification'</i>
	 * </p>
	 */
	public void SetTimeOut(int pOut)
	{
		iTimeOut = pOut;
		}

	public void setZipRPCAllowed(boolean z)
	{
		iZipRPCAllowed = z;
	}

	public int Port()
	{
		// Only valid while bound; after Destroy the server handler is null.
		return this.iServerHandler.Port();
	}

	// ---- set and query functions for the instance of BGM_IHandler
	public BGM_IHandler GetHandler()
	{
		return(iHandler);
	}

	public void SetHandler(BGM_IHandler pHandler)
	{
		iHandler = pHandler;
	}

	/**
	 * @param f
	 * 		can be null;
	 * 		handling of incoming connection
	 * 		e.g. "tunneling connection"
	 * 		into BGM_ServerChannel
	 */
	public void setDataConnHandlerFactory
						(BGM_IDataConnHandlerFactory f)
	{
		iDataConnHandlerFactory = f;
		}

	/**
	 * <p>
	 * If set to "true", one single input buffer is reused
	 * during lifetime of incoming connection.
	 * </p>
	 * @param b
	 **/
	public void setReuseInputBuffer(boolean b)
		{
		iReuseInputBuffer = b;
		}

	public boolean isReuseInputBuffer()
	{
		return iReuseInputBuffer;
	}

	/**
	 * @param trustedHost
	 * 		may be null (any host)
	 * @param clntIdf
	 * 		client identification
	 */
	public synchronized void AddTrustedForConn(String trustedHost
								, String clntIdf)
	{
		// A limit of 0 exempts matching clients from any limit.
		AddTrustedForConn(trustedHost, clntIdf, false, 0);
	}

	/**
	 * @param trustedHost
	 * 		may be null (any host)
	 * @param clntIdf
	 * 		client identification (or regular expression)
	 * @param clntIdfIsRegex
	 * @param trustedForMax
	 * 		Maximum number of connections for trusted clients
	 * 		&gt; 0 means until this specific level
	 * 		== 0: means no limit
	 */
	public synchronized void AddTrustedForConn(String trustedHost
									, String clntIdf
									, boolean clntIdfIsRegex
									, int trustedForMax)
	{
		// Rules are only appended; the same host and identification can be added twice, and the
		// first one added decides.
		if (iTrustedForConn == null)
		{
			iTrustedForConn = new ArrayList<>(10);
			}

		iTrustedForConn.add(
			new TTrust(trustedHost, clntIdf, clntIdfIsRegex, trustedForMax));
	}

	/**
	 * One trust rule: an optional host, an identification compared ignoring case or a regular
	 * expression, and a connection limit.
	 */
	private static class TTrust
	{
		private String iHost;
		private String iIdf;
		private Matcher	iMatcher;

		private int iLimit;

		TTrust(String host, String idf, boolean identifierIsRegex, int limit)
		{
			iHost = host;
			iIdf = idf;
			this.iLimit = limit;

			// The pattern is compiled once, and its matcher is reset for every check; a regular
			// expression must match the whole identification.
			if (identifierIsRegex)
			{
				Pattern p = Pattern.compile(idf);
				iMatcher = p.matcher("");
			}
		}

		/**
		 * @param host
		 * 		may not be null
		 * @param clntIdf
		 * 		may not be null
		 */
		int calcMaxConn(String host, String clntIdf)
		{
			// Returns -1 when the rule does not apply, and otherwise its limit. Example: rule
			// (null, "Editor.*", regex, 3) gives 3 for identification "EditorSrvr" from any host,
			// and -1 for "Viewer".
			if (iMatcher == null)
			{
				if (! iIdf.equalsIgnoreCase(clntIdf))
				{
					return -1;
				}
			}
			else
			{
				iMatcher.reset(clntIdf);
				if (! iMatcher.matches())
				{
					return -1;
				}
			}

			// The host is compared ignoring case with the remote host name, which is the textual
			// IP unless reverse DNS is enabled.
			if (iHost != null && !iHost.equalsIgnoreCase(host))
			{
				return -1;
			}
			else
			{
				return this.iLimit;
			}
		}
	}

	public void HandleAsync(Hashtable pMCC)
	{
		// pMCC must be the request Hashtable given to the handler, since only it carries the
		// client handler under "BGM_ASYNC".
		TClientHandler h = (TClientHandler)pMCC.get("BGM_ASYNC");
		h.HandleAsync();
	}

	/**
	 * PRE: the following method has been called before:
	 * -->BGM_TServer.HandleAsync(Hashtable mcc)
	 */
	public void ReplyAsync(Hashtable mcc, Object result)
	{
		// Wakes the client thread waiting in WaitForResult and sends the result as a success
		// reply.
		TClientHandler h = (TClientHandler)mcc.get("BGM_ASYNC");
		h.SetResult(false, result);
	}

	/**
	 * PRE: the following method has been called before:
	 * -->BGM_TServer.HandleAsync(Hashtable mcc)
	 */
	public void ThrowAsync(Hashtable mcc, BG_EException exc)
	{
		// Sends exc as an exception reply, in the same way as ReplyAsync.
		TClientHandler h = (TClientHandler)mcc.get("BGM_ASYNC");
		h.SetResult(true, exc);
	}

	/**
	 * @param mcc
	 * 		a RPC-method-description-dictionary;
	 * 		Normally this is a BGM_TClient connection
	 * 		on the client side
	 */
	public BGM_IClientConnection ClientConnectionOf(Hashtable mcc)
	{
		// Returns null for a Hashtable that did not come through a TClientHandler.
		TClientHandler r = (TClientHandler)mcc.get("BGM_ASYNC");
		return r;
	}

	public String[] getCallerInfo(Hashtable mcc)
	{
		// Returns the application and host set by SetOnBehalfOf, falling back to the client
		// identification and the remote host name; null when the Hashtable has no client handler.
		String[] rv = null;
		TClientHandler r = (TClientHandler)mcc.get("BGM_ASYNC");
		if (r != null)
		{
			rv = new String[2];
			String app = r.getOnBehalfOfApp();
			rv[0] = app != null ? app : r.iClientIdf;

			String host = r.getOnBehalfOfHost();
			rv[1] = host != null ? host : r.iRHostName;
		}
		return rv;
	}

	public String getCallerUserId(Hashtable mcc)
	{
		String rv = null;
		TClientHandler r = (TClientHandler)mcc.get("BGM_ASYNC");
		if (r != null)
		{
			rv = r.getClientUserId();
		}
		return rv;
	}

	int NrOfClients()
	{
		return(iServerHandler.NrOfClients());
	}

	int NrOfAsyncRequests()
	{
		return(iServerHandler.NrOfAsyncRequests());
	}

	synchronized void Fail(Exception pExc)
	{
		// Logs the error and ends the event loop; the server handler's Fail also closes the
		// listening channel.
		sLogger.error("Fail", pExc);
		Terminate();
	}

	// ====================================================================
	// events section
	/**
	 * @param l
	 */
	public void AddBGMEventListener(BGM_IEventListener l)
	{
		synchronized (iEvLock)
			{
			// Each change builds a new array, so duplicates are kept and each copy receives every
			// event.
			if (iEvListeners == null)
				{
				iEvListeners = new BGM_IEventListener[1];
				}
			else
				{
				BGM_IEventListener[] t
								= new BGM_IEventListener[iEvListeners.length + 1];
				System.arraycopy(iEvListeners, 0, t, 0, iEvListeners.length);
				iEvListeners = t;
				}
			iEvListeners[iEvListeners.length - 1] = l;
			}
		}


	/**
	 * @param l
	 */
	public void RemoveBGMEventListener(BGM_IEventListener l)
	{
		synchronized (iEvLock)
		{
			if (iEvListeners != null)
			{
				// Only the first identical instance, compared by reference, is removed.
				int foundAt = -1;
				for (int i = 0; foundAt < 0 && i < iEvListeners.length; i++)
				{
					if (iEvListeners[i] == l)
					{
						foundAt = i;
					}
				}

				if (foundAt >= 0)
				{
					if (iEvListeners.length == 1)
					{
						iEvListeners = null;
					}
					else
					{
						BGM_IEventListener[] t
							= new BGM_IEventListener[iEvListeners.length - 1];
						int j = 0;
						for (int i = 0; i < iEvListeners.length; i++)
						{
							if (i != foundAt)
							{
								t[j++] = iEvListeners[i];
							}
						}
						iEvListeners = t;
					}
				}
			}
		}
	}

	/**
	 * @param ev
	 */
	private void FireBGMEvent(BGM_TEvent ev)
	{
		// Listeners are called while iEvLock is held, so another thread that adds or removes a
		// listener during an event blocks until the event has been delivered. An exception from a
		// listener is printed and does not stop the remaining listeners.
		synchronized (iEvLock)
		{
			if (iEvListeners != null)
			{
				for (int i = 0; i < iEvListeners.length; i++)
				{
					try
					{
						iEvListeners[i].HandleBGMEvent(ev);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
			}
		}
			}
			}
		}

	private void FireConnectionAdded(TClientHandler h)
	{
		// Event type 1 reports an added connection; FireConnectionDropped uses 2.
		BGM_TEvent ev = new BGM_TEvent(this
						, (byte) 1, h.GetInfo());
		this.FireBGMEvent(ev);
	}

	private void FireConnectionDropped(TClientHandler h)
	{
		BGM_TEvent ev = new BGM_TEvent(this
					, (byte) 2, h.GetInfo());
		this.FireBGMEvent(ev);
	}

	private List<Hashtable> ListAsyncClients()
	{
		// Hashtable.elements enumerates without locking the whole table, so entries added or
		// removed meanwhile may or may not be listed.
		List rv = new ArrayList(iAsyncImpls.size() + 1);

		Enumeration e = iAsyncImpls.elements();
		while(e.hasMoreElements())
		{
			BGM_TAsyncServerImpl impl
				= (BGM_TAsyncServerImpl)e.nextElement();
			rv.add(impl.getDebugInfo());
		}

		return rv;
	}

	private static void DoIniConfigParameters(String sect, String bdgmdname)
	{
		// Wraps the single section in a list for the general form.
		List<String> sections = new ArrayList<>(2);
		sections.add(sect);
		DoIniConfigParameters(sections, bdgmdname);
	}

	/**
	 * create a CFS client and put the values of all children of the
	 * given config sections into the system properties
	 *
	 * @param sections (config,system, ...)
	 * @param bdgmdname (empty, localhost, ...)
	 */
	private static void DoIniConfigParameters(List<String> sections, String bdgmdname)
		{
		// Every String or Boolean child of each section becomes a system property named after the
		// child. Values starting with @PROGROOT, @DATAROOT or @CUSTOMROOT have that marker
		// replaced, and a few keys also update the static settings at once, because the static
		// initializer has already read them.
		BGM_TClient bgmdc = null;
		String anchor = null;

		try
			{
			bgmdc = new BGM_TClient();

			// A single connection attempt, 3000 ms apart, to the "CFS" service at the given
			// address.
			bgmdc.SetConnectAttempts(1);
			bgmdc.SetConnectInterval(3000);
			bgmdc.SetConnectionAddress(bdgmdname,"CFS");
			bgmdc.Reconnect();

			Properties proc_props = System.getProperties();

			for (String sect : sections)
			{
			// The "[]" RPC returns the section's subtree; results that are not a BG_TTree are
			// skipped.
			Object res = bgmdc.RPC("[]",new Object[]{sect});

			if (res != null && res instanceof BG_TTree)
				{
				BG_TTree tt = (BG_TTree)res;
				String children[] = tt.GetChildrenList();
				Object con = null;

				String myroot = null;
				String customroot = null;

				String s = null;
				String dataroot = (String)proc_props.get("DATAROOT");

				for (int i = 0; i < children.length; i++)
					{
					anchor = children[i];

					con = tt.GetDataOfChild(children[i],'/');

					// Boolean values are stored as "true" or "false"; other non-String values are
					// logged and skipped.
					if (con instanceof Boolean)
						{
						con = con.toString();
						}

					if (con instanceof String)
						{
						s = (String)con;

						try
							{
							// specific mapping from PROGROOT, DATAROOT to
							// a String:
							if (s.startsWith("@PROGROOT"))
								{
								// The root comes from the environment variable whose name
								// BG_TUtils.ProductTreeName() returns. If that variable is unset,
								// the replace call throws, the error is logged, and the value is
								// stored unreplaced.
								if (myroot == null)
									{
									myroot = System.getenv(BG_TUtils.ProductTreeName());
									}
								String tmp = s.replace("@PROGROOT",myroot);
								s = tmp;
								}
							else if (s.startsWith("@DATAROOT"))
								{
								// Example: "@DATAROOT/logs" with DATAROOT "/d" becomes "/d/logs";
								// without DATAROOT the value is stored unchanged.
								if (dataroot != null)
								{
									s = s.replace("@DATAROOT", dataroot);
								}
								}
							else if (s.startsWith("@CUSTOMROOT"))
								{
							// Asked once per section. If the lookup fails, DATAROOT plus "custom"
							// is used.
							if (customroot == null)
								{
								try
									{
									BG_TURL cr = (BG_TURL)bgmdc
										.RPC("GetRootDirectory"
												, new Object[]{"bg_data_custom"});
									customroot = cr.LocalName();
									}
								catch (Exception e)
									{
									sLogger.error("Problem with resolving CUSTOMROOT into environment for {}", anchor);
									sLogger.error("falling back on DATAROOT\\custom", e);
									}
								finally
									{
									if (customroot == null)
										{
										customroot = dataroot + File.separator + "custom";
										}
								}
								}
							String tmp = s.replace("@CUSTOMROOT",customroot);
							s = tmp;
								}
							}
						catch (Exception e)
							{
							sLogger.error("Problem with resolving into environment for {}", anchor, e);
							}

						proc_props.put(anchor, s);

						// A value that does not parse throws into the outer catch, which ends the
						// processing of all remaining children and sections.
						if ("bgm.timeout.fac".equals(anchor))
							{
							BGM_TClient.SetTimeOutFactor(Double.parseDouble(s));
							}
						else if ("bg.rawip".equals(anchor))
							{
							sUseRawIP = Integer.parseInt(s) > 0;
							}
						else if ("bg.reversedns.enb".equals(anchor))
							{
							sDoReverseDNS = "1".equals(s);
							}
						else if ("bg.threads.hw".equals(anchor))
							{
							sThreadsHW = Integer.parseInt(s);
							}
						else if ("bg.maxconnperapp".equals(anchor))
							{
							sMaxConnPerApp = Integer.parseInt(s);
							}
						}
					else
						{
						sLogger.error("Ignoring(non-String) put into environment for {}", anchor);
						continue;
						}

					}

				}
			}
			}
		catch(BG_EException e)
			{
			// An illegal-path error from the config service ends silently, and the remaining
			// sections are skipped.
			if("CFS_EIllegalPath".equals(e.GetSubClassName()))
				{
				return;
				}

			sLogger.error("Problem with put into environment for {}", anchor, e);
			}
		catch(Exception e)
			{
			sLogger.error("Problem with put into environment for {}", anchor, e);
			}

		finally
			{
			if (bgmdc != null)
				{
				bgmdc.CancelConnection();
				bgmdc = null;
				}
			}
	}

	public static void IniConfigParameters0(String section, String address)
	{
		// Loads the section without the invocation listener setup done by IniConfigParameters.
		DoIniConfigParameters(section, address);
	}

	public static void IniConfigParameters(String section, String address)
	{
		// Client-side RPCs, when enabled, are logged through the ROOT logger.
		IniConfigParameters(section, address, LoggerFactory.getLogger("ROOT"));
	}

	/**
	 * @param section
	 * 		"config", "system" ...
	 * 		== section in panel
	 * @param address
	 * 		where is the 'brain': BCP, conffs, ...
	 * @param logger
	 * 		will be used for logging client side rpc's
	 */
	public static void IniConfigParameters(String section, String address
						, Logger logger)
	{
		List sections = new ArrayList(2);
		sections.add(section);
		IniConfigParameters(sections, address, logger);
	}

	/**
	 * As IniConfigParameters(String, String, Logger) for callers that log
	 * through log4j: client side rpc's are logged under the same logger name.
	 */
	public static void IniConfigParameters(String section, String address
						, org.apache.log4j.Logger logger)
	{
		// A null log4j logger passes null on, so the bgm.clt.ivl.class property chooses the
		// logger.
		IniConfigParameters(section, address, logger == null ? (Logger)null
								: LoggerFactory.getLogger(logger.getName()));
	}

	/**
	 * @param sections
	 * 		["config", "system"] ...
	 * 		== sections in config tree
	 * @param address
	 * 		where is the 'brain': BCP, conffs, ...
	 * @param logger
	 * 		will be used for logging client side rpc's
	 */
	public static void IniConfigParameters(List<String> sections, String address
						, Logger logger)
	{
		DoIniConfigParameters(sections, address);

		// The listener is installed only when the loaded or existing property bgm.clt.ivl.enb is
		// "1". The logger argument is preferred, then the logger named by bgm.clt.ivl.class, then
		// the default invocation listener.
		if ("1".equals(System.getProperty("bgm.clt.ivl.enb", "0")))
			{
			//first test with own logger
			Logger rpclog = logger;
			if (rpclog == null)
				{
				String lggr = System.getProperty("bgm.clt.ivl.class");
				if (lggr !=  null)
					{
					rpclog = LoggerFactory.getLogger(lggr);
					}
				}

			BGM_TDefaultInvocationListener ll = null;
			if (rpclog != null)
				{
				ll = new BGM_TDefaultInvocationListener();
				ll.setLogger(rpclog);
				BGM_TClient.addInvocationListener(ll);
				}
			else
				{
				ll = (BGM_TDefaultInvocationListener)BGM_TClient
										.InstallDefaultInvocationListener(true);
				}

			if (ll != null)
				{
				// Arguments are printed unless bgm.clt.ivl.prargs is "0".
				String s = System.getProperty("bgm.clt.ivl.prargs", "1");
				if ("0".equals(s))
					{
					ll.setPrintMethArgs(false);
					}
				}
			}
		}

	/**
	 * Factory method for async data channels.
	 * An even channel id gets a new BGM_TAsyncServerImpl, which is registered;
	 * an odd channel id gets the read part of the implementation registered
	 * for the preceding even channel id.
	 * @param connIdf
	 * @param channelID
	 * @param logger
	 * @param anExecutor
	 * @param readOnly
	 */
	protected BGM_IDataConnHandler createDefaultAsyncDataConnHandler(String connIdf, Object channelID, Logger logger, ThreadPoolExecutor anExecutor, boolean readOnly)
	{
		BGM_IDataConnHandler rv = null;

		// channelID must be an Integer.
		Integer channelIDInt = (Integer)channelID;
		if (channelIDInt.intValue() % 2 == 0)
		{
			// Example: channel 4 with connIdf "c" gives key "4###c". Channel 5 looks up that same
			// key, because it subtracts one before building it.
			connIdf = makeDataConnHandlerIdf(connIdf, channelIDInt);
			BGM_TAsyncServerImpl impl = new BGM_TAsyncServerImpl(connIdf, channelID, logger
				, this, GetHandler(), anExecutor, readOnly);
			impl.setConnectionObserver(iAsyncImplsObs);
			rv = impl;

			synchronized(iAsyncImpls)
			{
				// The notifyAll wakes odd channels already waiting for this key.
				iAsyncImpls.put(connIdf, impl);
				logger.info("AsyncServerImpl registered for {}", connIdf);
				iAsyncImpls.notifyAll();
			}
		}
		else
		{
			connIdf = makeDataConnHandlerIdf(connIdf, Integer.valueOf(channelIDInt.intValue() - 1));


			// Waits up to 20 times 2 seconds, about 40 seconds in all; every wake without the key,
			// including a wake from another registration, uses up one try. After an interrupt, the
			// following waits throw at once, so the remaining tries run out quickly.
			int tries = 20;
			BGM_TAsyncServerImpl impl = null;
			while (impl == null && tries > 0)
			{
				synchronized(iAsyncImpls)
				{
					impl = iAsyncImpls.get(connIdf);
					if (impl == null)
					{
						--tries;
						try
						{
							iAsyncImpls.wait(1000L * 2L);
						}
						catch (InterruptedException ie)
						{
							Thread.currentThread().interrupt();
						}
					}
				}
			}

			// Null is returned when the even channel never registered in time.
			if (impl == null)
			{
				logger.error("AsyncServerImpl not found for {}", connIdf);
			}
			else
			{
				rv = impl.getReadPart();
			}
		}

		return rv;
	}

	/**
	 * creates the identifier for the async data channel by prefixing the
	 * original one with the value
	 */
	private static String makeDataConnHandlerIdf(String connIdf, int value)
	{
		// Example: value 4 and "c" give "4###c".
		return(Integer.toString(value) + "###" + connIdf);
	}

	private class TAsyncImplsObserver
						implements Consumer<String>
	{
		public void accept(String connIdf)
		{
			// Called by an async server implementation with its key when its connection ends, so
			// that GetAsyncClients stops listing it.
			BGM_TAsyncServerImpl impl = iAsyncImpls.remove(connIdf);
			if (impl != null)
			{
				sLogger.error("unregistered AsyncServerImpl: {}", impl.getIdf());
			}
			else
			{
				sLogger.error("unregistered AsyncServerImpl: no instance found for: {}", connIdf);
			}
		}
	}

	public static interface ILogConfigurator
	{
		/**
		 * Receives the level first and the logger name second, the reverse of SetLog4jLvl's
		 * parameters.
		 */
		public void setLevel(String level, String loggerName);
	}

	/**
	 * @see #setDefaultLogConfigurator(ILogConfigurator)
	 */
	private static ILogConfigurator	sLogConfigurator;

	/**
	 * @param ee
	 * 		e.g. "^dispatch.*gpsminioptions"
	 */
	private void registerIncomingCallsFor(String ee)
	{
		// An invalid pattern throws PatternSyntaxException, which doProcessRPC returns to the
		// caller. The pattern is matched against whole thread names such as
		// "CltHndr_host_EditorSrvr_3".
		Pattern p = Pattern.compile(ee);
		iClientMonitoring.add(p.matcher(""));
	}

	private void clearRegistrationsForIncomingCalls()
	{
		iClientMonitoring.clear();
	}

	private boolean isMonitoringIncomingCalls()
	{
		boolean rv = false;

		// With no registrations, the thread name is never read, so the check costs almost nothing
		// per request.
		int sz = iClientMonitoring.size();
		if (sz > 0)
		{
			String ctn = Thread.currentThread().getName();

			try
			{
						Iterator<Matcher> i = iClientMonitoring.iterator();
				while (i.hasNext())
				{
						Matcher m = i.next();
					// Matchers hold state and are shared by all client threads, so each one is
					// locked while it is reset and matched.
					synchronized (m)
					{
						m.reset(ctn);
						rv = m.matches();
						if (rv)
						{
							break;
				}
				}
			}
			}
			catch (Exception exc)
			{
				rv = false;
		}
		}

		return rv;
	}

	/**
	 * @return
	 * 		Boolean.TRUE (== "rpc has been served")
	 */
	private Boolean SimulateCtrlBreak()
	{
		// iThreadDumpViaLogger chooses stdout or the ROOT logger; thread dump failures are ignored
		// and TRUE is still returned.
		String lval = "========================================";
		if (! iThreadDumpViaLogger)
		{
		SimulateCtrlBreak(System.out, lval);
		}
		else
		{
			SimulateCtrlBreak(LoggerFactory.getLogger("ROOT"), lval);
		}
		return Boolean.TRUE;
	}

	private void SimulateCtrlBreak(Logger logger, String lval)
	{
		try
	{
			// Separator and header lines are logged at error level, and the thread lines at info
			// level.
			logger.error(lval);
			logger.error(GetName() + ":DumpThreads");

			DumpAllThreads(null, logger, null, true);
			logger.info(lval);
		}
		catch(Exception exc)
		{
		}
	}

	private void SimulateCtrlBreak(PrintStream ps, String lval)
	{
		try
		{
			ps.println(lval);
			ps.println(GetName() + ":DumpThreads");

			DumpAllThreads(ps, null, null, true);
			ps.println(lval);
			ps.flush();
		}
		catch(Exception exc)
		{
		}
	}

	public static void DumpAllThreads(PrintStream ps
						, Map<String, Object> rv, boolean dumpWithStacks)
	{
		// Either target may be null; a non-null rv is filled in addition to any printing.
		DumpAllThreads(ps, null, rv, dumpWithStacks);
	}

	public static void DumpAllThreads(Logger logger, boolean dumpWithStacks)
	{
		DumpAllThreads(null, logger, null, dumpWithStacks);
	}

	/**
	 * @param logger
	 * 		if specified, the thread dump is logged (not printed).
	 */
	private static void DumpAllThreads(PrintStream ps, Logger logger
					, Map<String, Object> rv, boolean dumpWithStacks)
	{
		// Any of ps, logger and rv may be null. Lock details are not collected (both flags false),
		// and every exception is ignored, so the output may be partial.
		try
		{
			ThreadMXBean mb = ManagementFactory.getThreadMXBean();
			ThreadInfo[] ii = mb.dumpAllThreads(false, false);

			String[] threadNames = null;
			Map<String, Object> threaddumps = null;

			// rv receives "timestamp", "PROGROOT", a sorted "threads" list, "threaddumps" mapping
			// each thread name to its stack lines when stacks are requested, and "non-daemon" when
			// such threads exist.
			if (rv != null)
			{
				rv.put("timestamp", new Date());
				rv.put("PROGROOT", BG_TUtils.ProductTreeName());
				// Names are collected in MXBean order and sorted ignoring case only after all
				// threads have been printed.
				threadNames = new String[ii.length];
				if (dumpWithStacks)
				{
					threaddumps = new HashMap<>(20);
					rv.put("threaddumps", threaddumps);
				}
			}

			ThreadInfo ti = null;
			StackTraceElement[] ste = null;
			for (int i = 0; i < ii.length; i++)
			{
				ti = ii[i];

				if (ps != null)
				{
					ps.println(ti.getThreadName());
				}

				if (logger != null)
				{
					logger.info(ti.getThreadName());
				}

				if (threadNames != null)
				{
					threadNames[i] = ti.getThreadName();
				}

				// Threads with the same name overwrite each other in threaddumps, because the map
				// is keyed by name.
				if (dumpWithStacks)
				{
					ste = ti.getStackTrace();

					if (ps != null)
					{
						for (int j = 0; j < ste.length; j++)
						{
							ps.println(ste[j].toString());
						}
					}

					if (logger != null)
					{
						for (int j = 0; j < ste.length; j++)
						{
							logger.info(ste[j].toString());
						}
					}

					if (threaddumps != null)
					{
						ArrayList stelements = new ArrayList(ste.length + 1);
						threaddumps.put(ti.getThreadName(), stelements);
						for (int j = 0; j < ste.length; j++)
						{
							stelements.add(ste[j].toString());
						}
					}
				}

				if (ps != null)
				{
					ps.println(" ");
				}
				if (logger != null)
				{
					logger.info(" ");
				}
			}

			if (threadNames != null)
			{
				Arrays.sort(threadNames, String.CASE_INSENSITIVE_ORDER);
				ArrayList tnames = new ArrayList(threadNames.length + 1);
				for (int j = 0; j < threadNames.length; j++)
				{
					tnames.add(threadNames[j]);
				}
				rv.put("threads", tnames);
			}

			// Non-daemon threads come from a separate enumeration of the root thread group, so
			// this list can differ slightly from the MXBean snapshot.
			Thread[] ndThreads = getAllNonDaemonThreads();
			if (rv != null && ndThreads != null && ndThreads.length > 0)
			{
				ArrayList<String> lst = new ArrayList<>(ndThreads.length + 1);
				for (int i = 0; i < ndThreads.length; i++)
				{
					lst.add(ndThreads[i].getName());
				}
				rv.put("non-daemon", lst);
			}

			if (ps != null)
			{
				ps.flush();
			}
		}
		catch (Exception v)
		{
		}
	}

	private static Thread[] getAllNonDaemonThreads()
	{
		// Collects into an array as long as the input and trims it to the count found.
		Thread[] t = getAllThreads();
			Thread[] rv = new Thread[t.length];
			int j = 0;
			for (int i = 0; i < t.length; i++)
			{
				if (t[i].isDaemon()) continue;
				rv[j++] = t[i];
			}
		return(Arrays.copyOf(rv, j));
		}

	private static Thread[] getAllThreads()
	{
		ThreadGroup root = getRootThreadGroup();

		ThreadMXBean tmx = ManagementFactory.getThreadMXBean();

		// ThreadGroup.enumerate silently drops threads that do not fit, so a full array may be
		// truncated and is doubled until a count below capacity comes back. Example: 40 live
		// threads try 80 slots first, and 40 < 80 ends the loop.
		int nAlloc = tmx.getThreadCount();
		int n = 0;
		Thread[] arr;
		do
		{
			nAlloc *= 2;
			arr = new Thread[nAlloc];
			n = root.enumerate(arr, true);
		} while (n == nAlloc);

		return(Arrays.copyOf(arr, n));
		}

	private static ThreadGroup getRootThreadGroup()
		{
		// Climbs parent links from the current thread's group until the group without a parent.
		ThreadGroup rv = Thread.currentThread().getThreadGroup();
		ThreadGroup pg;
		while ((pg = rv.getParent()) != null)
			{
			rv = pg;
			}
		return(rv);
		}

	/**
	 * @param logger
	 * 		can be null
	 */
	public static void dumpMemoryInfo(Logger logger)
	{
		// A null logger produces no output.
		dumpMemoryInfo(logger, null);
	}

	/**
	 * As dumpMemoryInfo(Logger) for callers that log through log4j.
	 * @param logger
	 * 		can be null
	 */
	public static void dumpMemoryInfo(org.apache.log4j.Logger logger)
	{
		// The lines are collected first and then logged at info level without the ALWAYS marker.
		List<String> lines = new ArrayList<>(3);
		dumpMemoryInfo((Logger)null, lines);
		if (logger != null)
		{
			for (String line : lines)
			{
				logger.info(line);
			}
		}
	}

	/**
	 * @param logger
	 * 		can be null (only 'addTo' is used)
	 * @param addTo
	 * 		can be null (only 'logger' is used)
	 */
	private static void dumpMemoryInfo(Logger logger, List<String> addTo)
	{
		String[] mstrs  = new String[3];
		Runtime rt = Runtime.getRuntime();
		// Bytes divided by 1024*1024 with two decimals in a 10-character field. Example: 268435456
		// bytes gives "Memory total :     256.00 MB"; the decimal separator follows the default
		// locale.
		String tmpl = "Memory %s : %10.2f MB";
		final double fct = 1024 * 1024;

		double total = rt.totalMemory();
		mstrs[0] = String.format(tmpl, "total", Double.valueOf(total / fct));
		double max = rt.maxMemory();
		mstrs[1] = String.format(tmpl, "max  ", Double.valueOf(max / fct));
		double free = rt.freeMemory();
		mstrs[2] = String.format(tmpl, "free", Double.valueOf(free / fct));

		// Lines are logged with the ALWAYS marker so that marker-based filters can let them
		// through.
		Marker m = MarkerFactory.getMarker(BGM_TServer.sMarkerAlways);
		for (int i = 0; i < mstrs.length; i++)
		{
			if (logger != null)
			{
				logger.info(m, mstrs[i]);
		}
		
			if (addTo != null)
			{
				addTo.add(mstrs[i]);
				}
			}
		}

	/**
	 * Sets the log configurator that new BGM_TServer instances start with.
	 *
	 * @param ii
	 */
	public static void setDefaultLogConfigurator(ILogConfigurator ii)
	{
		// Only servers created afterwards take this default; existing ones keep theirs unless
		// setLogConfigurator is called on them.
		sLogConfigurator = ii;
	}

	/**
	 * @param ii
	 * @see #setDefaultLogConfigurator(ILogConfigurator)
	 */
	public void setLogConfigurator(ILogConfigurator ii)
	{
		iLogConfigurator = ii;
	}

	/**
	 * @param loggerName
	 * @param level
	 * @return
	 * 		'true' if a log configurator is set, 'false' otherwise
	 */
	protected Boolean SetLog4jLvl(String loggerName, String level)
	{
		// The level string is passed on unchecked. The RPC caller learns only whether a
		// configurator was present, not whether the level was valid.
		if (iLogConfigurator == null)
		{
			return Boolean.FALSE;
		}

		iLogConfigurator.setLevel(level, loggerName);

		return Boolean.TRUE;
	}
}
