/*
 * Keeps a client subscribed to event broker events and delivers each received event to an
 * EB_IHandler on a separate dispatcher thread. Connect chooses one of two transports. When the
 * system property bgm.usetunnel is "1", it opens a secure WebSocket and sends the whole filter
 * list as a SetFilters request. Otherwise it asks the broker for a port over RPC, opens a raw
 * socket, reads an OK status and a 36-byte id, and reads blocks on a StreamReader thread. Events
 * from either path go through AddEvent into the Dispatcher queue, which calls Dispatch. On a lost
 * connection, the reader or an AutoReconnectWorker retries Reconnect every 1.5 seconds and
 * notifies the registered connection and failure listeners.
 */
package com.ralletor.bg.core.server.eventbroker;

import com.ralletor.bg.core.server.bgmware.BGM_TAuthenticator;
import com.ralletor.bg.core.server.bgmware.BGM_TBasicHeader;
import com.ralletor.bg.core.server.bgmware.BGM_TBuf;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_THttpException;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.ralletor.bg.core.server.bgmware.BGM_TWebSocketContainerProvider;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

/**
 * Received events are passed to the {@code EB_IHandler} set with SetHandler
 */
public class EB_TListener {
	/**
	 * True when the WebSocket transport is used instead of the raw socket; it is set only in the
	 * constructor and selects the branch in most methods.
	 */
	private boolean iTunnel;
	/**
	 * Set by the heartbeat before each 10 second sleep and cleared by every received message, so a
	 * flag still set after the sleep means nothing arrived and the connection should be probed;
	 * read and written only through the synchronized setIdle and isIdle.
	 */
	private boolean iIdle;
	private Dispatcher iDispatcher;
	private EB_IHandler iHandler;
	private EventBrokerEndPoint iEndPoint;
	private BGM_TClient iClient;
	private String iWhoAmI;
	private String iUserAgent;
	private String iHost;
	private BGM_TAuthenticator iAuthenticator;
	private Socket iSocket;
	/**
	 * Broker-assigned listener id read during the socket handshake; it is sent with every filter
	 * RPC and with the IsKnownListener probe.
	 */
	private String iID;
	/**
	 * Copies of the installed filter criteria, replayed by installFilters after every Connect so
	 * that a reconnect restores the subscription.
	 */
	private Vector<Hashtable<?,?>> iFilters;
	/**
	 * Cleared by Stop and set back to true only at the end of a successful Connect; Dispatch drops
	 * events while it is false.
	 */
	private boolean iContinue = true;
	private HeartbeatMonitor iHeartbeatMonitor;
	private StreamReader iStreamReader;
	private AutoReconnectWorker iAutoReconnectWorker;
	private boolean iConnectionMonitoringEnabled = false;
	/**
	 * Holds both connection and failure listeners in one list; the fire methods pick members by
	 * interface type.
	 */
	private Vector<Object> iListeners = new Vector<>();

	/**
	 * Creates the listener and adds it to the local event broker
	 * @throws Exception
	 */
	public EB_TListener() throws Exception {
		this(null);
	}
	/**
	 * Creates the listener and adds it to the event broker on the named server
	 * @param host
	 * @throws Exception
	 */
	public EB_TListener(String host) throws Exception {
		iFilters = new Vector<Hashtable<?,?>>(10);
				
		// Only the exact string "1" enables tunneling; an unset property or any other value
		// selects the raw socket.
		iTunnel = "1".equals(System.getProperty("bgm.usetunnel"));
		iHost = (host != null) ? host : getDefaultHost();
		iWhoAmI = getProcessIdentification();
		iUserAgent = System.getProperty("bgmware.useragent");
		iClient = new BGM_TClient();
		iClient.SetConnectionAddress(iHost, "EventBroker", 1, 0);
		// Connect runs inside the constructor, so an unreachable broker makes construction throw.
		Connect();
	}
	public void setAuthenticator(BGM_TAuthenticator authenticator) {
		iAuthenticator = authenticator;
		iClient.setAuthenticator(authenticator);
	}
	public BGM_TAuthenticator getAuthenticator() {
		return iAuthenticator;
	}
	/**
	 * Stops all activity for the listener, the listener will not need to be
	 * started again
	 */
	public void Stop() {
		// Cleared first so Dispatch drops anything still queued while the workers and transport
		// are being shut down.
		iContinue = false;
		if (iAutoReconnectWorker != null)
			iAutoReconnectWorker.stop();
		if (iHeartbeatMonitor != null)
			iHeartbeatMonitor.stop();
		if (iDispatcher != null)
			iDispatcher.stop();
		try {
			// A failure to reset the RPC connection is only printed, so the transport below is
			// still closed.
			iClient.ResetConnection();
		} catch (Exception iIgnored) {
			iIgnored.printStackTrace();
		}
		if (iTunnel) {
			try {
				if (iEndPoint != null) {
					iEndPoint.close();
					iEndPoint = null;
				}
			} catch (Exception iIgnored) {
				iIgnored.printStackTrace();
			}
		} else {
			try {
				if (iSocket != null) {
					// Linger was set to zero at connect time, so this close discards unsent data
					// instead of waiting for a graceful shutdown.
					iSocket.close();
					iSocket = null;
				}
				if (iStreamReader != null) {
					// Clears the reader's running flag and interrupts its thread so its loop ends.
					iStreamReader.stop();
				}
			} catch (Exception iIgnored) {
				iIgnored.printStackTrace();
			}
		}

	}
	/**
	 * Reinitializes the listener
	 * @throws Exception
	 */
	public void Reconnect() throws Exception {
		// The restored event fires only when Connect returns without throwing.
		Connect();
		Reconnected();
	}
	/**
	 * Called when the listener has lost connection with the event broker
	 */
	public void ConnectionLost() {
		if (iTunnel) {			
			System.out.println("EventBroker connection lost: listening to "+iHost+" from "+iWhoAmI);

		} else {			
			// In socket mode iSocket must already exist here, or getLocalPort fails.
			System.out.println("EventBroker connection lost: listening to "+iHost+":"+iSocket.getLocalPort()+" from "+iWhoAmI);
		}
		ConnectionLost(null);
	}
	/**
	 * Adds a filter to the listener, installs that filter to the event broker
	 * @param theCriteria
	 * @exception Exception
	 */
	synchronized public void AddFilter(Hashtable<?,?> theCriteria) throws Exception {
		// Vector.contains compares with Hashtable.equals, so a map with the same entries as one
		// already added is ignored and nothing is sent.
		if (iFilters.contains(theCriteria))
			return;
		// A shallow clone is stored so later changes to the caller's map do not alter what
		// installFilters replays.
		iFilters.add(((Hashtable<?,?>)theCriteria.clone()));
		if (iTunnel) {
			// The tunnel protocol resends the whole filter list each time, whereas the socket
			// protocol sends only the new criteria together with the socket's local port and the
			// listener id.
			BGM_TRequest req = BGM_TRequest.builder().method("SetFilters", iFilters).build();
			iEndPoint.send(req.getRequest());
		} else {
			Object args[] = {
					theCriteria,
					new BG_TUInt16(iSocket.getLocalPort()),
					iID
			};
			// If this RPC throws, the criteria stay in iFilters and installFilters sends them on
			// the next Connect.
			iClient.RPC("AddFilter", args);
		}
	}	
	/**
	 * Removes a filter from the listener, removes that filter from the event broker
	 * @param iCriteria
	 * @exception Exception
	 */
	synchronized public void RemFilter(Hashtable<?,?> iCriteria) throws Exception {
		// Removal also matches by equals, so a different map with equal entries removes the stored
		// clone; nothing is sent when no filter matches.
		if (iFilters.remove(iCriteria)) {
			if (iTunnel) {
				BGM_TRequest req = BGM_TRequest.builder().method("SetFilters", iFilters).build();
				iEndPoint.send(req.getRequest());
			} else {
				Object args[] = {
						iCriteria,
						new BG_TUInt16(iSocket.getLocalPort()),
						iID
				};
				iClient.RPC("RemFilter", args);
			}
		}
	}
	/**
	 * Broadcast an event to all eventbrokers
	 * @throws Exception
	 */
	public void Broadcast(Hashtable<?,?> theEvent) throws Exception {
		// Goes through the RPC client in both transport modes.
		iClient.RPC("Broadcast", new Object[] {theEvent});
	}
	public EB_IHandler GetHandler() {
		return iHandler;
	}
	public void SetHandler(EB_IHandler theHandler) {
		iHandler = theHandler;
	}
	public void setConnectionMonitoringEnabled(boolean connectionMonitoringEnabled) throws Exception {
		// Repeating the current setting does nothing.
		if (iConnectionMonitoringEnabled == connectionMonitoringEnabled)
			return;
		iConnectionMonitoringEnabled = connectionMonitoringEnabled;
		if (iConnectionMonitoringEnabled) {
			// Connect also reads this flag and restarts a stopped monitor after a reconnect when
			// monitoring is enabled.
			if (iHeartbeatMonitor == null || !iHeartbeatMonitor.isRunning()) {
				iHeartbeatMonitor = new HeartbeatMonitor();
				iHeartbeatMonitor.start();
			}
		} else if (iHeartbeatMonitor != null) {
			iHeartbeatMonitor.stop();
			iHeartbeatMonitor = null;
		}
	}
	public void addConnectionListener(EB_IConnectionListener cl) {
		iListeners.add(cl);
	}
	public void removeConnectionListener(EB_IConnectionListener cl) {
		iListeners.remove(cl);
	}
	public void addFailureListener(EB_IFailureListener fl) {
		iListeners.add(fl);
	}
	public void removeFailureListener(EB_IFailureListener fl) {
		iListeners.remove(fl);
	}
	
	protected void ConnectionLost(Exception exception) {
		String msg = iWhoAmI + " lost connection";

		if (exception != null) {
			String name = exception.getClass().getName();
			// Strips the leading "java." from standard exception class names; for example,
			// java.io.EOFException is printed as io.EOFException.
			if (name.startsWith("java.")) {
				name = name.substring(5);
			}
			msg += (" " + name);
			msg += (" " + exception.getMessage());
		}
		printMessage(msg);
		// ID 0 means lost; fireConnectionEvent maps 0 to connectionLost and 1 to
		// connectionRestored.
		fireConnectionEvent(new EB_TConnectionEvent(this, 0));
	}
	protected void ConnectionFailed(Exception exception) {
		fireFailureEvent(new EB_TFailureEvent(this, exception));
	}
	protected void Reconnected() {
		printMessage(iWhoAmI + " reconnected");
		fireConnectionEvent(new EB_TConnectionEvent(this, 1));
	}
	/**
	 * Dispatches the event on the current thread, if the handler needs synchronization
	 * then this method must be overridden
	 * @param theEvent
	 * @see EB_TListener#AddEvent(Hashtable)
	 */
	protected void Dispatch(Hashtable<?,?> theEvent) {
		// Runs on the Dispatcher thread; an exception thrown by the handler is printed by the
		// dispatcher loop, and later events are still delivered.
		if (iContinue && iHandler != null)
			iHandler.HandleEvent(theEvent);
	}
	/**
	 * Registers the event to later pass it to the dispatch method on a different thread
	 * @param theEvent
	 * @see EB_TListener#Dispatch(Hashtable)
	 */
	protected void AddEvent(Hashtable<?,?> theEvent) {
		// Events are dropped while no dispatcher exists; a stopped dispatcher still accepts them
		// but never delivers them.
		if (iDispatcher != null)
			iDispatcher.addEvent(theEvent);
	}
	protected void fireConnectionEvent(EB_TConnectionEvent ce) {
		/*
		 * Only copy the listeners while synchronized, so that firing a
		 * connection event does not block an add/remove.
		 */ 
		Object ls[] = null;
		synchronized (iListeners) {
			ls = new Object[iListeners.size()];
			iListeners.toArray(ls);
		}
		// Listeners are called from the most recently added to the first; an exception from one is
		// printed, and the remaining listeners are still called; IDs other than 0 and 1 reach no
		// listener.
		for (int i=ls.length-1; i>=0; i--) {
			try {
				Object l = ls[i];
				if (l instanceof EB_IConnectionListener) {
					switch (ce.getID()) {
					case 0:
						((EB_IConnectionListener)l).connectionLost(ce);
						break;
					case 1:
						((EB_IConnectionListener)l).connectionRestored(ce);
						break;
					}
				}
			} catch (Exception iIgnored) {
				iIgnored.printStackTrace();
			}
		}
	}
	protected void fireFailureEvent(EB_TFailureEvent fe) {
		/*
		 * Only copy the listeners while synchronized, so that firing a
		 * failure event does not block an add/remove.
		 */ 
		Object ls[] = null;
		synchronized (iListeners) {
			ls = new Object[iListeners.size()];
			iListeners.toArray(ls);
		}
		// Only the most recently added failure listener is notified, because of the return after
		// the first match; if it throws, the loop moves on to the next earlier failure listener.
		for (int i=ls.length-1; i>=0; i--) {
			try {
				Object l = ls[i];
				if (l instanceof EB_IFailureListener) {
					((EB_IFailureListener)l).connectionFailed(fe);
					return;
				}
			} catch (Exception iIgnored) {
				iIgnored.printStackTrace();
			}
		}
	}
	/**
	 * Synchronized on the listener, so AddFilter and RemFilter cannot interleave with a reconnect.
	 */
	private synchronized void Connect() throws Exception {
		if (iTunnel) {
			// A new endpoint is created for each connection; its onOpen stores the session that
			// send uses.
			iEndPoint = new EventBrokerEndPoint(iHost);
			iEndPoint.connect();
		} else {
			// The broker port is fetched before any socket work, passing a 10000 timeout argument
			// to the RPC.
			int iPort = ((BG_TUInt16)iClient.RPC(10000, "BrokerPort")).intValue();
			// A socket left from a previous connection is closed before it is replaced; a failing
			// close is only printed.
			if (iSocket != null && !iSocket.isClosed()) {
				try {
					iSocket.close();
				} catch (IOException iIgnored) { iIgnored.printStackTrace(); }
			}
			iSocket = new Socket(iHost,iPort);
			iSocket.setSoLinger(true, 0);
			// Keep-alive lets the operating system detect a dead peer on a connection that stays
			// idle between events.
			iSocket.setKeepAlive(true);
			try {
				try {
					// The 10 second read timeout covers only the handshake; the finally block sets
					// it back to 0, meaning no timeout, so the reader thread can block
					// indefinitely between events.
					iSocket.setSoTimeout(10000);
				} catch(Exception iIgnored2) { iIgnored2.printStackTrace(); }
				//The response from the server should be 2 ascii bytes followed by a 36 byte ascii uuid
				byte iResponse[] = new byte[2];
				BGM_TSupport.ReadBytes(iSocket,iResponse,iResponse.length);
				// Any status other than the two bytes O and K aborts the connection.
				if (((char)iResponse[0]) != 'O' || ((char)iResponse[1]) != 'K')
					throw new IOException("EB_TListener Reconnect:received bad status from eventbroker");
				iResponse = new byte[36];
				BGM_TSupport.ReadBytes(iSocket,iResponse,iResponse.length);
				iID = new String(iResponse, StandardCharsets.UTF_8);
			} catch(InterruptedIOException timeout) {
				// A stalled read surfaces as SocketTimeoutException, a subclass of
				// InterruptedIOException, and is reported with this message; all other exceptions
				// propagate unchanged.
				throw new Exception("No response from EventBroker within timeout");
			} catch(Exception any) {
				throw any;
			} finally {
				try {
					iSocket.setSoTimeout(0);
				} catch(Exception iIgnored2) { iIgnored2.printStackTrace(); }
			}
			String iAuthenticateString = iClient.GetIdentification();
			int iLocalPort = 0;
			try {
				iLocalPort = iSocket.getLocalPort();
				Object args[] = {
						iAuthenticateString,
						new BG_TUInt16(iLocalPort),
						iID
				};
				// A failure here is only printed, so Connect still succeeds without this
				// identification.
				iClient.RPC("SetListenerIdentification", args);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Problem with "+iAuthenticateString+" "+iLocalPort);
			}
		}
		// Filters are reinstalled before the workers are checked, so the broker gets the
		// subscription again after each reconnect.
		installFilters();
		// Workers are created only if absent or stopped, so a Reconnect called from the reader's
		// own thread reuses that running reader.
		if (iDispatcher == null || !iDispatcher.isRunning()) {
			iDispatcher = new Dispatcher();
			iDispatcher.start();
		}
		if (iConnectionMonitoringEnabled && (iHeartbeatMonitor == null || !iHeartbeatMonitor.isRunning())) {
			iHeartbeatMonitor = new HeartbeatMonitor();
			iHeartbeatMonitor.start();
		}
		if (!iTunnel && (iStreamReader == null || !iStreamReader.isRunning())) {
			iStreamReader = new StreamReader();
			iStreamReader.start();
		}
		// If any step above throws after a Stop, this is never reached and Dispatch keeps dropping
		// events.
		iContinue = true;
	}
	private void installFilters() throws Exception {
		// An empty filter list sends nothing; in socket mode the whole list goes in one AddFilters
		// RPC.
		if (!iFilters.isEmpty()) {
			if (iTunnel) {
				BGM_TRequest req = BGM_TRequest.builder().method("SetFilters", iFilters).build();
				iEndPoint.send(req.getRequest());
			} else {
				BG_TUInt16 port = new BG_TUInt16(iSocket.getLocalPort());
				Object args[] = new Object[]{iFilters, port, iID};
				iClient.RPC("AddFilters", args);
			}
		}
	}
	private synchronized void setIdle(boolean v) {
		iIdle = v;
	}
	private synchronized boolean isIdle() {
		return iIdle;
	}
	private static String getDefaultHost() {
		// The host is taken from the bg.server property, then from the local host address, and
		// falls back to "localhost" if the lookup fails.
		String result = System.getProperty("bg.server");
		if (result == null) {
			try {
				result = InetAddress.getLocalHost().getHostAddress();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if (result == null)
			result = "localhost";
		return result;
	}
	private static String getProcessIdentification() {
		StringBuilder buf = new StringBuilder();
		// The result is the host name, a space, and then either the bgmware.clientidf property or
		// "pid=" followed by the process id; the host part is omitted when unknown.
		String hostName = BG_TUtils.HostName();
		if (hostName != null)
			buf.append(hostName);
		if (buf.length() > 0)
			buf.append(" ");
		String clientidf = System.getProperty("bgmware.clientidf");
		if (clientidf != null)
			buf.append(clientidf);
		else
			buf.append("pid=" + BG_TUtils.ProcessID());
		return buf.toString();
	}
	private static void printMessage(String msg) {
		// A new formatter is made for each call, so no SimpleDateFormat, which is not thread-safe,
		// is shared between the worker threads that log.
		SimpleDateFormat datef = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
		System.err.println(datef.format(new Date()) + ": " + msg);
	}
	/**
	 * Created only by the WebSocket endpoint's onClose; it retries Reconnect every 1.5 seconds
	 * until one attempt succeeds or the worker is stopped.
	 */
	private class AutoReconnectWorker implements Runnable {
		private boolean iRunning;
		
		public AutoReconnectWorker() {
			iRunning = false;
		}
		public synchronized void start() {
			if (iRunning)	// Starting a running worker is an error.
				throw new IllegalStateException("An auto reconnect worker can only be started once.");
			iRunning = true;
			Thread t = new Thread(this, "EventBroker-AutoReconnect");
			t.setDaemon(true);
			t.start();
		}
		public synchronized void stop() {
			if (!iRunning)
				return;
			iRunning = false;
		}
		public synchronized boolean isRunning() {
			return iRunning;
		}
		public void run() {
			try {
				while (iRunning) {
					try {
						Reconnect();
						// On success the thread ends, and the finally block clears the flag so a
						// later close can start a new worker.
						break;	// Reconnected. Exit thread.
					} catch (BGM_TProxy.BGM_EShutdownInProgress e) {
						printMessage(iWhoAmI + " stopped listening, shutdown in progress: " + e.getMessage());
						// Stop also stops this worker, so the loop ends after the failure has been
						// reported.
						Stop();
						ConnectionFailed(e);
					} catch (Exception e) {
						e.printStackTrace();

						// Check for a 401 in the cause of the exception.
						Throwable t = e.getCause();
						if (t != null) {
							String msg = t.getMessage();
							if (msg != null && msg.contains("401")) {
								printMessage(iWhoAmI + " stopped listening, authentication failure: " + msg);
								Stop();
								BGM_THttpException httpException = new BGM_THttpException(401, "Authentication Failed", msg);
								httpException.initCause(e);
								ConnectionFailed(httpException);
							}
						}
						printMessage(iWhoAmI + " failed to reconnect: " + e.getMessage());
						try {
							// An interrupted sleep is ignored; the loop condition decides whether
							// to continue.
							Thread.sleep(1500L);
						} catch(InterruptedException iIgnored) {}
					}
				}
			} finally {
				iRunning = false;
			}
		}
	}
	/**
	 * Every 10 seconds without a received message, it pings the WebSocket or, in socket mode,
	 * checks the socket; clock gaps over 60 seconds are taken as a system sleep.
	 */
	private class HeartbeatMonitor implements Runnable {
		private boolean iRunning;
		private Thread iHeartBeatMonitorThread;
		private long iPreviousCheckTime;

		public HeartbeatMonitor() {
			iRunning = false;
		}
		public synchronized void start() {
			if (iRunning)	// Starting a running monitor is an error.
				throw new IllegalStateException("An event broker heart beat monitor can only be started once.");
			iRunning = true;
			iHeartBeatMonitorThread = new Thread(this, "EventBroker-Heartbeat");
			iHeartBeatMonitorThread.setDaemon(true);
			iHeartBeatMonitorThread.start();
		}
		public synchronized void stop() {
			if (!iRunning)
				return;
			iRunning = false;
			try {
				iHeartBeatMonitorThread.interrupt();
			} catch (Exception iIgnored) {
				iIgnored.printStackTrace();
			}
		}
		public synchronized boolean isRunning() {
			return iRunning;
		}
		public void run() {
			try {
				initializeSleepMonitor();
				while (iRunning) {
					try {
						setIdle(true);
						// An interrupt from stop ends the loop through the break below.
						Thread.sleep(10000);
						if (isIdle()) {
							if (iTunnel) {
								if (iEndPoint != null) {
									try {
										iEndPoint.sendPing();
									} catch (Exception iIgnored2) { iIgnored2.printStackTrace(); }
								}
							} else {
								checkConnection();
							}
						}
					} catch(InterruptedException iIgnored) {
						break;
					} finally {
						// Runs even on interrupt, so the reference time is kept current.
						updateSleepMonitor();
					}
				}
			} finally {
				iRunning = false;
			}
		}
		private void initializeSleepMonitor() {
			iPreviousCheckTime = System.currentTimeMillis();
		}
		private void resetSleepMonitor() {
			iPreviousCheckTime = System.currentTimeMillis();
		}
		private void updateSleepMonitor() {
			long time = System.currentTimeMillis();
			// A gap over 60 seconds is left in place for isWokenFromSleep to see later; for
			// example, with the reference at 0, a message at 120 s skips the check, this keeps 0,
			// and the next idle pass at 130 s sees 130000 and reports a wake-up.
			if (time - iPreviousCheckTime > 60000)
				return;
			// There have only been small, normal, delays since the last
			// check, so update our current previous check time.
			iPreviousCheckTime = time;
		}
		private boolean isWokenFromSleep() {
			long time = System.currentTimeMillis();
			long sleepTime = time - iPreviousCheckTime;
			// The reference always moves to now, so a detected gap is reported only once.
			iPreviousCheckTime = time;	// Update previous check time.
			if (sleepTime > 60000) {
				return true;
			}
			return false;
		}
		private void checkConnection() {
			if (iTunnel)
				throw new UnsupportedOperationException("checkConnection is not supported when tunneling");
			// Nothing to check before a socket exists or after it has been closed.
			if (iSocket == null || iSocket.isClosed()) {
				return;
			}
			if (isWokenFromSleep()) {
				// Close EB socket without waiting for response from server.
				if (iSocket != null) {
					try {
						System.out.println("Closing event broker socket since a wake up from sleep has been detected, connecting to "+iHost+":"+iSocket.getLocalPort()+" from "+iWhoAmI);
						// Closing the socket makes the StreamReader's next read on it fail and go
						// through onClose, which reconnects.
						iSocket.close();
					} catch (IOException iIgnored) {
						iIgnored.printStackTrace();
					}
				}
				return;
			}
			// A false answer or any RPC error closes the socket in the same way.
			if (!isKnownListener()) {
				if (iSocket != null) {
					try {
						System.out.println("Closing event broker socket since a network issue has been detected, connecting to "+iHost+":"+iSocket.getLocalPort()+" from "+iWhoAmI);
						iSocket.close();
					} catch (IOException iIgnored) {
						iIgnored.printStackTrace();
					}
				}
			}
		}
		private boolean isKnownListener() {
			if (iTunnel)
				throw new UnsupportedOperationException("isKnownListener is not supported when tunneling");
			try {
				if (isWokenFromSleep())
					return false;
				// The broker is given 120000 to answer; a successful answer resets the reference
				// time so the RPC's own duration is not mistaken for a sleep.
				Boolean b = (Boolean)iClient.RPC(120000, "IsKnownListener", new Object[] {iID});
				resetSleepMonitor();
				return b.booleanValue();
			} catch (Exception iIgnored) {
				iIgnored.printStackTrace();
				// Any failure counts as an unknown listener, which leads the caller to close the
				// socket.
				return false;
			}
		}
	}
	/**
	 * A single daemon thread delivers queued events in arrival order, so this dispatcher never
	 * calls the handler concurrently.
	 */
	private class Dispatcher implements Runnable {
		private Vector<Hashtable<?,?>> iEvents;
		private volatile boolean iRunning;
		public Dispatcher() {
			iEvents = new Vector<Hashtable<?,?>>(10);
			iRunning = false;
		}
		public synchronized void start() {
			if (iRunning) 	// Starting a running dispatcher is an error.
				throw new IllegalStateException("An event broker dispatcher can only be started once.");
			iRunning = true;
			Thread t = new Thread(this, "EventBroker-Dispatcher");
			t.setDaemon(true);
			t.start();
		}
		public synchronized void stop() {
			iRunning = false;
			// Wakes getEvent so the thread sees the cleared flag and exits; events still queued
			// are discarded.
			notifyAll();
		}
		public synchronized boolean isRunning() {
			return iRunning;
		}
		public synchronized void addEvent(Hashtable<?,?> theEvent) {
			iEvents.addElement(theEvent);
			notifyAll();
		}
		public void run() {
			try {
				while (iRunning) {
					try {
						Hashtable<?,?> theEvent = getEvent();
						if (theEvent != null)
							Dispatch(theEvent);
					} catch (Exception e) {
						e.printStackTrace();
						printMessage(iWhoAmI + "-Dispatcher:Exception caught");
					}
				}
				System.out.println(iWhoAmI + " " + Thread.currentThread().getName() + ": run(thread) stopped.");
			} finally {
				iRunning = false;
			}
		}
		private synchronized Hashtable<?,?> getEvent() throws Exception {
			// Waits on the dispatcher's monitor, which addEvent and stop notify; returns null once
			// stopped.
			while (iRunning && iEvents.isEmpty())
				wait();
			Hashtable<?,?> result = null;
			if (iRunning) {
				result = iEvents.firstElement();
				iEvents.removeElementAt(0);
			}
			return result;
		}
	}
	/**
	 * Socket mode only: reads one block per pass from the current socket, decodes it into a
	 * Hashtable, and queues it for dispatch.
	 */
	private class StreamReader implements Runnable {
		private BG_TInputStream iStream;
		private boolean iRunning;
		private Thread iStreamReaderThread;

		public StreamReader() {
			iStream = new BG_TInputStream();
			iRunning = false;
		}
		public synchronized void start() {
			if (iRunning)	// Starting a running stream reader is an error.
				throw new IllegalStateException("An event broker stream reader can only be started once.");
			iRunning = true;
			iStreamReaderThread = new Thread(this, "EventBroker-Listener");
			iStreamReaderThread.setDaemon(true);
			iStreamReaderThread.start();
		}
		public synchronized void stop() {
			if (!iRunning)
				return;		// Already stopped.
			iRunning = false;
			try {
				iStreamReaderThread.interrupt();
			} catch (Exception iIgnored) {
				iIgnored.printStackTrace();
			}
			notifyAll();
		}
		public synchronized boolean isRunning() {
			return iRunning;
		}
		public void run() {
			try {
				BGM_TBuf iBuffer = new BGM_TBuf();
				while (iRunning) {
					try {
						// Any read failure, including one from a closed socket, goes to onClose;
						// iSocket is read again on each pass, so the loop picks up the socket that
						// a reconnect created.
						BGM_TSupport.ReadBlock(iSocket, iBuffer);
						try {
							onMessage(iBuffer);
							// Create a new buffer after an exaggerated use
							if (iBuffer.GetBuffer() != null && iBuffer.GetBuffer().length > 1048576){
								iBuffer = new BGM_TBuf();
							}

						} catch (Exception any) {
							// A decoding failure is logged, and the loop keeps reading from the
							// same socket.
							any.printStackTrace();
							printMessage(iWhoAmI + " failed to read and dispatch an event broker event: " + any.getMessage());
						}
					} catch (Exception e) {
						onClose(e);
					}
				}
				System.out.println(iWhoAmI + " " + Thread.currentThread().getName() + ": run(thread) stopped.");
			} finally {
				iRunning = false;
			}
		}
		private void onMessage(BGM_TBuf buf) throws Exception {
			setIdle(false);
			iStream.SetInputStream(new ByteArrayInputStream(buf.GetBuffer()));
			@SuppressWarnings("unchecked")
			Hashtable<Object,Object> lInfo = (Hashtable<Object,Object>)iStream.ReadObject();
			// An event decoded after stop is dropped.
			if (iRunning && lInfo != null)
				AddEvent(lInfo);
		}
		private void onClose(Exception e) {
			// Runs on the reader thread itself; it retries every 1.5 seconds until Reconnect
			// succeeds or stop clears the flag, and a shutdown-in-progress error stops the whole
			// listener, which ends the loop.
			if (iRunning) {
				e.printStackTrace();
				ConnectionLost(e);
				while (iRunning) {
					try {
						Reconnect();
						break;	// Reconnected. Exit retry loop.
					} catch (BGM_TProxy.BGM_EShutdownInProgress ee) {
						printMessage(iWhoAmI + " stopped listening, shutdown in progress: " + ee.getMessage());
						Stop();
						ConnectionFailed(ee);
					} catch (Exception ee) {
						ee.printStackTrace();
						printMessage(iWhoAmI + " failed to reconnect: " + ee.getMessage());
						try {
							Thread.sleep(1500L);
						} catch (InterruptedException iIgnored) {}
					}
				}
			}
		}
	}
	/**
	 * Tunnel transport: connect opens the session, onOpen stores it for send and sendPing, and
	 * onClose clears it and starts the auto-reconnect worker.
	 */
	private class EventBrokerEndPoint extends Endpoint {
		private Session iSession;
		private String iHost;

		public EventBrokerEndPoint(String host) {
			iHost = host;
		}
		public void connect() throws Exception {
			final String wsURIstr = "wss://" + iHost + "/ae/eventbrokerevents";
			URI wsURI = new URI(wsURIstr); 

			ClientEndpointConfig.Builder configBuilder = ClientEndpointConfig.Builder.create();
			// The configurator adds the User-Agent and Authorization headers to the WebSocket
			// handshake request.
			configBuilder.configurator(new EventBrokerEndPointConfigurator());
			ClientEndpointConfig config = configBuilder.build();

			BGM_TWebSocketContainerProvider.getWebSocketContainer().connectToServer(this, config, wsURI);
		}
		public void sendPing() throws Exception {
			if (iSession != null) {
				// Sends an empty ping, and does nothing when there is no open session.
				iSession.getBasicRemote().sendPing(ByteBuffer.wrap(new byte[] {}));
			}
		}
		/**
		 * Write the object to the WebSocket stream.
		 * 
		 * @param o The object to write.
		 * @throws Exception
		 */
		public void send(Object o) throws Exception {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			BG_TOutputStream bos2 = new BG_TOutputStream(bos);
			bos2.WriteObject(o);
			ByteBuffer buf = ByteBuffer.wrap(bos.toByteArray());
			// Requires that onOpen has already stored a session.
			iSession.getBasicRemote().sendBinary(buf);
		}
		public void close() throws IOException {
			if (iSession != null) {
				Session s = iSession;
				// The field is cleared before closing, so onClose finds null and neither reports a
				// lost connection nor starts a reconnect worker.
				iSession = null;
				s.close();
			}
		}

		// WebSocket endpoint implementation
		@Override
		public void onOpen(Session s, EndpointConfig endpointConfig) {
			// Store reference to the WebSocket session for sending messages
			this.iSession = s;
			// If no traffic occurs for 30 seconds, the container may close the session, which
			// onClose then treats as a lost connection.
			this.iSession.setMaxIdleTimeout(30000L);
			// Add a message handler for binary messages in the WebSocket stream.
			this.iSession.addMessageHandler(new BinaryMessageHandler());
		}
		@Override
		public void onClose(Session s, CloseReason reason) {
			// Clear reference to the WebSocket session
			Session s2 = this.iSession;
			// Only the close of a session that is still current, not one begun by close(), reports
			// a loss and starts reconnecting.
			this.iSession = null;
			if (s2 != null) {
				System.err.println("WebSocket session closed: " + reason);
				ConnectionLost(new IOException(reason.toString()));
				// At most one auto-reconnect worker runs at a time.
				if(iAutoReconnectWorker == null || !iAutoReconnectWorker.isRunning()) {
				 iAutoReconnectWorker = new AutoReconnectWorker();
				 iAutoReconnectWorker.start();
				}
			}
		}
		@Override
		public void onError(Session s, Throwable exception) {
			if (exception != null)
				exception.printStackTrace();
		}

		// Message handler
		private class BinaryMessageHandler implements MessageHandler.Whole<ByteBuffer> {
			/**
			 * The first byte of every frame is a header: bit 2 marks gzip and bits 0-1 give the
			 * chunk position, with 0 meaning a single unchunked message; the payload starts at
			 * byte 1.
			 */
			private static final byte ZIPPED_MASK        = 0x04;
			private static final byte FRAME_TYPE_MASK    = 0x03;
			private static final byte CHUNKED_FRAME_START  = 0x01;
			private static final byte CHUNKED_FRAME_MIDDLE = 0x02;
			private static final byte CHUNKED_FRAME_END    = 0x03;

			/**
			 * Frames of the chunked message being collected; null when no chunked message is in
			 * progress.
			 */
			private List<ByteBuffer> iFrames;

			@Override
			public void onMessage(ByteBuffer message) {
				// The header and payload are read from the backing array starting at index 0.
				byte[] b = message.array();
				setIdle(false);

				byte flags = b[0];
				byte frameType = (byte)(flags & FRAME_TYPE_MASK);
				// A start frame that arrives in the middle of a message discards the frames
				// collected so far, logs the problem, and begins again with this frame.
				if (frameType == CHUNKED_FRAME_START) {
					try {
						if (iFrames != null) {
							iFrames = null;
							throw new IllegalStateException("chunked frame start received while waiting for a chunked frame end.");
						}
					} catch (Exception ee) { ee.printStackTrace(); }
					onFrame(message);
					return;
				} else if (frameType == CHUNKED_FRAME_MIDDLE) {
					// A middle frame without a start is logged and dropped.
					try {
						if (iFrames == null)
							throw new IllegalStateException("chunked frame middle received without receiving a chunked frame start.");
					} catch (Exception ee) { ee.printStackTrace(); }
					if (iFrames != null)
						onFrame(message);
					return;
				} else if (frameType == CHUNKED_FRAME_END) {
					try {
						// An end frame without a start is logged and dropped; otherwise it falls
						// through to decoding with the collected frames.
						if (iFrames == null)
							throw new IllegalStateException("chunked frame end received without receiving a chunked frame start.");
					} catch (Exception ee) { ee.printStackTrace(); }
					if (iFrames == null)
						return;
				}
				// For chunked messages the gzip flag comes from the end frame; for example, a
				// header of 0x07 means an end frame (bits 0-1 equal 3) that is zipped (bit 2).
				boolean isZipped = (flags & ZIPPED_MASK) == ZIPPED_MASK;
				Hashtable<Object,?> data = null;
				try {
					InputStream inputStream;
					if (iFrames != null) {
						inputStream = onFrameEnd(message);
					} else {
						inputStream = new ByteArrayInputStream(b, 1, b.length - 1);
					}
					if (isZipped) {
						// Decompression applies to the whole reassembled payload, after the frames
						// have been joined.
						inputStream = new GZIPInputStream(inputStream);
					}

					try {
						BG_TInputStream bis = new BG_TInputStream(inputStream);
						@SuppressWarnings("unchecked")
						Hashtable<Object,?> read = (Hashtable<Object,?>) bis.ReadObject();
						data = read;
					} finally {
						// Closing the outermost stream also closes the streams it wraps.
						inputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();

					// Partial chunk state is dropped, and a Debug event carrying the exception and
					// the raw payload is queued, so the handler sees the failure.
					iFrames = null;
					printMessage(iWhoAmI + " failed to read and dispatch an event broker event: " + e.getMessage());

					// To get more information, put an error event message back on the queue.
					Hashtable<Object,Object> dataDebug = new Hashtable<>();
					dataDebug.put("Type","Debug");
					dataDebug.put("Operation","DispatchEventFailed");
					dataDebug.put("Exception",e);
					dataDebug.put("Zipped", isZipped);
					dataDebug.put("Header", flags);
					// True for any of the three chunk positions.
					dataDebug.put("Chunked", frameType != 0);
					dataDebug.put("Message",BG_TDataBlock.wrap(b, 1, b.length - 1));
					AddEvent(dataDebug);
				}
				// Events that arrive after close or onClose cleared the session are dropped.
				if (iSession != null && data != null)
					AddEvent(data);
			}
			/**
			 * Called when the start or a middle frame of a chunked message is received.
			 * @param buffer
			 */
			private void onFrame(ByteBuffer buffer) {
				if (iFrames == null)
					iFrames = new ArrayList<ByteBuffer>();
				iFrames.add(buffer);
			}
			/**
			 * Called when the final frame of a message is received.
			 * @param buffer
			 * @return a stream over the payloads of all frames of the message
			 */
			private InputStream onFrameEnd(ByteBuffer buffer) {
				Objects.requireNonNull(iFrames, "onFrameEnd should only be called if the message is chunked");

				// Record last frame of message.
				iFrames.add(buffer);

				Vector<InputStream> frameStreams = new Vector<>();
				for (ByteBuffer frame : iFrames) {
					byte[] frameBytes = frame.array();
					// Each frame's header byte is skipped so only payloads are joined; for
					// example, frames of 5, 3 and 4 bytes yield 4+2+3 = 9 payload bytes.
					frameStreams.add(new ByteArrayInputStream(frameBytes, 1, frameBytes.length - 1));
				}

				SequenceInputStream chunkStream = new SequenceInputStream(frameStreams.elements());
				// Reset so that the next frame starts a new message.
				iFrames = null;
				return chunkStream;
			}
		}
	}
	private class EventBrokerEndPointConfigurator extends ClientEndpointConfig.Configurator {
		@Override
		public void beforeRequest(Map<String,List<String>> headers) {
			// The User-Agent header is set only when the bgmware.useragent property was present at
			// construction.
			if (iUserAgent != null) {
				headers.put("User-Agent", Arrays.asList(iUserAgent));
			}
			// Falls back to the shared getInstance authenticator when none was set on this
			// listener, and asks it for the header that matches the listener's host.
			BGM_TAuthenticator auth = (iAuthenticator != null) ? iAuthenticator : BGM_TAuthenticator.getInstance();
			if (auth != null) {
				BGM_TBasicHeader authorizationHeader = auth.getAuthorizationHeader(iHost);
				if (authorizationHeader != null) {
					headers.put(authorizationHeader.getName(), Arrays.asList(authorizationHeader.getValue()));
				}
			}
		}
	}
}
