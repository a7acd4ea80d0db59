/*
 * Subscribes to an event broker and delivers its events to one EB_IHandler. Events arrive over a
 * WebSocket tunnel when the system property bgm.usetunnel is "1", and otherwise over a raw TCP
 * socket whose port and listener id come from RPCs on a BGM_TClient. The receiving threads
 * (StreamReader for the socket, BinaryMessageHandler for the WebSocket) turn each message into a
 * Hashtable and queue it on the Dispatcher, whose own thread calls the handler in arrival order.
 * Filters are kept locally and re-sent on every Connect, so they survive reconnects. A
 * HeartbeatMonitor probes an idle connection every ten seconds, lost connections are retried with
 * 1.5-second pauses, and connection listeners are told of each loss and restoration.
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

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;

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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

public class EB_TListener
{
	/**
	 * Read from the system property once, when the instance is created, and it picks the transport
	 * for every branch below, so changing the property later does not affect an existing listener.
	 */
	private boolean iTunnel = "1".equals(System.getProperty("bgm.usetunnel"));
	/**
	 * Cleared by each receive path whenever a message arrives and set again by HeartbeatMonitor
	 * before each 10-second sleep; several threads share it, so it is atomic.
	 */
	private final AtomicBoolean iIdle;
	private Dispatcher iDispatcher;
	private EB_IHandler iHandler;
	private EventBrokerEndPoint iEndPoint;
	private final BGM_TClient iClient;
	private final String iWhoAmI;
	private final String iUserAgent;
	private final String iHost;
	private BGM_TAuthenticator iAuthenticator;

	/**
	 * Socket-mode connection, replaced on each Connect; its local port identifies this listener to
	 * the broker in every filter RPC, and closing it is how the heartbeat forces a reconnect.
	 */
	private Socket iSocket;
	/**
	 * Decoded as UTF-8 from the 36 bytes that follow the OK status in Connect and sent with the
	 * local port in each socket-mode filter and identification RPC.
	 */
	private String iID; // listener id received from the event broker

	/**
	 * Copies of the filters added so far, kept so installFilters can send them again after every
	 * connect or reconnect; entries equal to a stored map are not added twice.
	 */
	private final List<Map<?, ?>> iFilters;
	/**
	 * Cleared by Stop and set again at the end of Connect; while it is false, Dispatch drops
	 * events instead of calling the handler.
	 */
	private boolean iContinue = true;
	private HeartbeatMonitor iHeartbeatMonitor;
	private StreamReader iStreamReader;
	private AutoReconnectWorker iAutoReconnectWorker;
	private boolean iConnectionMonitoringEnabled = false;
	/**
	 * Holds connection and failure listeners in one list; each fire method picks its own kind with
	 * instanceof.
	 */
	private final Vector<Object> iListeners;

	/**
	 * Read each time a worker thread is created, so it must be set before construction to rename
	 * the threads the constructor starts; when true the host is appended, e.g.
	 * "EventBroker-Dispatcher-myhost".
	 */
	private static boolean sPostfixThreadName = false;

	public static void postfixThreadName(boolean postfix)
	{
		sPostfixThreadName = postfix;
	}

	public EB_TListener() throws Exception
	{
		this(null);
	}

	/**
	 * Connects during construction, so a failed port lookup or handshake surfaces as an exception
	 * here; events that arrive before SetHandler is called are dropped by Dispatch because the
	 * handler is still null.
	 */
	public EB_TListener(String aHost) throws Exception
	{
		iListeners = new Vector<Object>();
		iFilters = new ArrayList<Map<?, ?>>(10);
		iHost = (aHost != null ? aHost : getDefaultHost());
		iWhoAmI = getProcessIdentification();
		iIdle = new AtomicBoolean(true);
		iUserAgent = System.getProperty("bgmware.useragent");

		iClient = new BGM_TClient();
		// Connect needs this address in socket mode for the BrokerPort lookup, and Broadcast and
		// the filter RPCs use it in both modes.
		iClient.SetConnectionAddress(iHost, "EventBroker", 1, 0);

		Connect();
	}

	/**
	 * Kept for the WebSocket configurator, which reads it in beforeRequest, so only handshakes
	 * made after this call carry its header; it is also handed to the RPC client.
	 */
	public void setAuthenticator(BGM_TAuthenticator aAuthenticator)
	{
		iAuthenticator = aAuthenticator;
		iClient.setAuthenticator(aAuthenticator);
	}

	public BGM_TAuthenticator getAuthenticator()
	{
		return iAuthenticator;
	}

	/**
	 * Flags are cleared and workers stopped before the transport is closed, so the read error or
	 * WebSocket close that follows finds the reader stopped or the session already cleared, and no
	 * reconnect starts.
	 */
	public void Stop()
	{
		// Set first so that an event the Dispatcher has already taken from its queue is dropped in
		// Dispatch.
		iContinue = false;
		if (iAutoReconnectWorker != null)
		{
			iAutoReconnectWorker.stop();
		}
		if (iHeartbeatMonitor != null)
		{
			iHeartbeatMonitor.stop();
		}
		if (iDispatcher != null)
		{
			iDispatcher.stop();
		}
		try
		{            
            iClient.ResetConnection();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

        if(iTunnel)
        {
            try
            {
                if (iEndPoint != null)
                {
                    // close clears the endpoint's session before closing it, so its onClose
                    // neither reports a loss nor starts an AutoReconnectWorker.
                    iEndPoint.close();
                    iEndPoint = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                if (iStreamReader != null)
                {
                    // Stopped before the socket is closed, so the read failure that the close
                    // causes finds the reader no longer running and onClose does not reconnect.
                    iStreamReader.stop();
                }
                if (iSocket != null)
                {
                    iSocket.close();
                    iSocket = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Listeners are told connectionRestored only when Connect succeeds; an exception from Connect
	 * propagates to the caller's retry loop.
	 */
	public void Reconnect() throws Exception
	{
		Connect();
		Reconnected();
	}

	/**
	 * In socket mode the log line reads iSocket's local port, so a socket must exist when this is
	 * called.
	 */
	public void ConnectionLost()
	{
		if(iTunnel)
        {
            System.out.println("EventBroker connection lost: listening to " + iHost + " from " + iWhoAmI);
        }
		else
        {
            System.out.println("EventBroker connection lost: listening to " + iHost + ":" + iSocket.getLocalPort() + " from " + iWhoAmI);
        }
		ConnectionLost(null);
	}

	public synchronized void AddFilter(Map<?, ?> filter) throws Exception
	{
		// Map.equals compares contents, so a filter with the same entries as a stored one is
		// ignored even when it is a different object.
		if (iFilters.contains(filter))
		{
			return; // Ignore duplicate filters
		}
		iFilters.add(new HashMap(filter)); // clone the filter to protect from
											// changes

		if(iTunnel)
        {
            // The tunnel always sends the whole filter list as a replacement, while the socket
            // path below sends only the new filter, keyed by local port and listener id.
            BGM_TRequest request = BGM_TRequest.builder().method("SetFilters", iFilters).build();
            iEndPoint.send(request.getRequest());
        }
		else
        {
            iClient.RPC("AddFilter", filter, new BG_TUInt16(iSocket.getLocalPort()), iID);
        }
	}

	public synchronized void RemFilter(Map<?, ?> filter) throws Exception
	{
		// The broker is told only when a matching filter was actually stored; socket mode also
		// skips the RPC when there is no socket.
		if (iFilters.remove(filter))
		{
			if(iTunnel)
            {
                BGM_TRequest request = BGM_TRequest.builder().method("SetFilters", iFilters).build();
                iEndPoint.send(request.getRequest());
            }
			else if(iSocket != null)
            {
                iClient.RPC("RemFilter", filter, new BG_TUInt16(iSocket.getLocalPort()), iID);
            }
		}
	}

	/**
	 * Goes through the RPC client in both modes, separately from the listening connection.
	 */
	public void Broadcast(Map<?, ?> event) throws Exception
	{
		iClient.RPC("Broadcast", new Object[]
		{ event });
	}

	public EB_IHandler GetHandler()
	{
		return iHandler;
	}

	public void SetHandler(EB_IHandler aHandler)
	{
		iHandler = aHandler;
	}

	/**
	 * Enabling starts a monitor unless one is already running, and disabling stops and discards
	 * it. Connect also starts one while the flag is set, so monitoring resumes after reconnects.
	 */
	public void setConnectionMonitoringEnabled(boolean aEnabled)
	{
		if (iConnectionMonitoringEnabled == aEnabled)
		{
			return;
		}

		iConnectionMonitoringEnabled = aEnabled;
		if (aEnabled)
		{
			if (iHeartbeatMonitor == null || !iHeartbeatMonitor.isRunning())
			{
				iHeartbeatMonitor = new HeartbeatMonitor();
				iHeartbeatMonitor.start();
			}
		}
		else
		{
			if (iHeartbeatMonitor != null)
			{
				iHeartbeatMonitor.stop();
				iHeartbeatMonitor = null;
			}
		}
	}

	public void addConnectionListener(EB_IConnectionListener aListener)
	{
		iListeners.add(aListener);
	}

	public void removeConnectionListener(EB_IConnectionListener aListener)
	{
		iListeners.remove(aListener);
	}

	public void addFailureListener(EB_IFailureListener aListener)
	{
		iListeners.add(aListener);
	}

	public void removeFailureListener(EB_IFailureListener aListener)
	{
		iListeners.remove(aListener);
	}

	/**
	 * Example: a java.net.SocketException with the message "Connection reset" gives "<who> lost
	 * connection net.SocketException Connection reset".
	 */
	protected void ConnectionLost(Exception aException)
	{
		String msg = iWhoAmI + " lost connection";
		if (aException != null)
		{
			String exceptionName = aException.getClass().getName();
			if (exceptionName.startsWith("java."))
			{
				exceptionName = exceptionName.substring(5);
			}
			msg += " " + exceptionName;
			msg += " " + aException.getMessage();
		}

		printMessage(msg);

		// 0: connection lost
		fireConnectionEvent(new EB_TConnectionEvent(this, 0));
	}

	protected void ConnectionFailed(Exception aException)
	{
		fireFailureEvent(new EB_TFailureEvent(this, aException));
	}

	protected void Reconnected()
	{
		printMessage(iWhoAmI + " reconnected");
		// 1: connection restored
		fireConnectionEvent(new EB_TConnectionEvent(this, 1));
	}

	/**
	 * Runs on the Dispatcher thread; events are dropped while the listener is stopped or when no
	 * handler is set.
	 */
	protected void Dispatch(Hashtable<?, ?> message)
	{
		if (iContinue && iHandler != null)
		{
			iHandler.HandleEvent(message);
		}
	}

	/**
	 * Called from the receiving threads; the event is queued for the Dispatcher thread, or
	 * discarded if no dispatcher exists yet.
	 */
	protected void AddEvent(Hashtable<?, ?> message)
	{
		if (iDispatcher != null)
		{
			iDispatcher.addEvent(message);
		}
	}

	protected void fireConnectionEvent(EB_TConnectionEvent anEvent)
	{
		Object[] listeners;
		// The copy is taken under the Vector's lock, so listeners can be added or removed while
		// notifications run; the loop calls the most recently added listener first.
		synchronized (iListeners)
		{
			listeners = new Object[iListeners.size()];
			iListeners.toArray(listeners);
		}

		for (int i = listeners.length - 1; i >= 0; i--)
		{
			// Each listener's exception is caught and printed, so the remaining listeners are
			// still notified.
			try
			{
				Object l = listeners[i];
				if (l instanceof EB_IConnectionListener)
				{
					switch (anEvent.getID())
					{
					case 0:
						((EB_IConnectionListener) l).connectionLost(anEvent);
						break;
					case 1:
						((EB_IConnectionListener) l).connectionRestored(anEvent);
						break;
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	protected void fireFailureEvent(EB_TFailureEvent anEvent)
	{
		Object[] listeners;
		synchronized (iListeners)
		{
			listeners = new Object[iListeners.size()];
			iListeners.toArray(listeners);
		}

		for (int i = listeners.length - 1; i >= 0; i--)
		{
			try
			{
				Object l = listeners[i];
				if (l instanceof EB_IFailureListener)
				{
					((EB_IFailureListener) l).connectionFailed(anEvent);
					// Ends the loop, so only the failure listener found first, scanning from the
					// most recently added, receives the event.
					break;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized with AddFilter and RemFilter, so filter changes cannot interleave with
	 * reinstalling filters on a new connection. Tunnel mode creates a fresh endpoint each time.
	 * Socket mode looks up the broker port through the RPC timeout variant, replaces the socket,
	 * and requires the handshake to deliver "OK" and then a 36-byte id.
	 */
	private synchronized void Connect() throws Exception
	{
        if(iTunnel)
        {
            iEndPoint = new EventBrokerEndPoint(iHost);
            iEndPoint.connect();
        }
        else
        {
            int lPort = ((BG_TUInt16) iClient.RPC(10000, "BrokerPort")).intValue();
            // Any previous socket is closed before the new one replaces it in iSocket.
            if (iSocket != null) iSocket.close();
            iSocket = new Socket(iHost, lPort);
            // Linger on with a zero timeout makes close reset the connection at once instead of
            // shutting it down gracefully; keep-alive lets the operating system detect a dead
            // peer.
            iSocket.setSoLinger(true, 0);
            iSocket.setKeepAlive(true);

            try
            {
                try
                {
                    // The 10-second read timeout covers only the handshake below; the finally
                    // block sets it back to 0 (no timeout), so StreamReader's reads can wait
                    // indefinitely between events.
                    iSocket.setSoTimeout(10000);
                }
                catch (Exception err)
                {
                    err.printStackTrace();
                }
                byte[] lStatus = new byte[2];
                BGM_TSupport.ReadBytes(iSocket, lStatus, lStatus.length);
                // Any status other than the two ASCII bytes O and K fails the connection.
                if ((char) lStatus[0] != 'O' || (char) lStatus[1] != 'K')
                {
                    throw new IOException("EB_TListener Reconnect:received bad status from eventbroker");
                }
                byte[] lIDB = new byte[36];
                BGM_TSupport.ReadBytes(iSocket, lIDB, lIDB.length);
                iID = new String(lIDB, StandardCharsets.UTF_8);
            }
            catch (InterruptedIOException err)
            {
                // A socket read timeout arrives as an InterruptedIOException, of which
                // SocketTimeoutException is a subclass, and is reported as no response.
                iSocket.close();
                throw new Exception("No response from EventBroker within timeout");
            }
            catch (Exception err)
            {
                iSocket.close();
                throw err;
            }
            finally
            {
                try
                {
                    // Skipped when a catch has already closed the socket, because setting an
                    // option on a closed socket throws.
                    if (!iSocket.isClosed()) iSocket.setSoTimeout(0);
                }
                catch (Exception err)
                {
                    err.printStackTrace();
                }
            }
            String id = iClient.GetIdentification();
            int lLocalport = 0;
            try
            {
                lLocalport = iSocket.getLocalPort();
                // Registers the client identification against this socket's local port and id; a
                // failure is only logged, and Connect still succeeds.
                iClient.RPC("SetListenerIdentification", new Object[]
                        {
                                id, new BG_TUInt16(lLocalport), iID
                        });
            }
            catch (Exception err)
            {
                err.printStackTrace();
                System.out.println("Problem with " + id + " " + lLocalport);
            }
        }

		// Filters are sent again on every connect, including reconnects, before the workers are
		// checked.
		installFilters();
		// A new Dispatcher, HeartbeatMonitor or StreamReader is created only when none is running,
		// because each instance can be started once. When Reconnect runs on the StreamReader's own
		// thread, that reader is still running and simply reads from the new iSocket on its next
		// loop.
		if (iDispatcher == null || !iDispatcher.isRunning())
		{
			iDispatcher = new Dispatcher();
			iDispatcher.start();
		}
		if (iConnectionMonitoringEnabled)
		{
			if (iHeartbeatMonitor == null || !iHeartbeatMonitor.isRunning())
			{
				iHeartbeatMonitor = new HeartbeatMonitor();
				iHeartbeatMonitor.start();
			}
		}

		if(!iTunnel)
        {
            if (iStreamReader == null || !iStreamReader.isRunning())
            {
                iStreamReader = new StreamReader();
                iStreamReader.start();
            }
        }
		// Set last, so events reach the handler again only after the connection is fully set up.
		iContinue = true;
	}

	private void installFilters() throws Exception
	{
		// Nothing is sent for an empty list.
		if (!iFilters.isEmpty())
		{
			if(iTunnel)
            {
                BGM_TRequest request = BGM_TRequest.builder().method("SetFilters", iFilters).build();
                iEndPoint.send(request.getRequest());
            }
			else
            {
                BG_TUInt16 port = new BG_TUInt16(iSocket.getLocalPort());
                iClient.RPC("AddFilters", iFilters, port, iID);
            }
		}
	}


	private void setIdle(boolean idle)
	{
		iIdle.set(idle);
	}


	private boolean isIdle()
	{
		return iIdle.get();
	}

	/**
	 * Tries, in order, the bg.server property, then this machine's address, then "localhost" if
	 * the address lookup failed.
	 */
	private static String getDefaultHost()
	{
		String host = System.getProperty("bg.server");
		if (host == null)
		{
			try
			{
				host = InetAddress.getLocalHost().getHostAddress();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (host == null)
		{
			host = "localhost";
		}
		return host;
	}

	/**
	 * Example: host name "node1" without bgmware.clientidf gives "node1 pid=4321", and with the
	 * property set to "app" it gives "node1 app"; a null host name leaves only the second part.
	 */
	private static String getProcessIdentification()
	{
		StringBuilder sb = new StringBuilder();

		String hostName = BG_TUtils.HostName();
		if (hostName != null)
		{
			sb.append(hostName);
		}

		if (sb.length() > 0)
		{
			sb.append(" ");
		}

		String swid = System.getProperty("bgmware.clientidf");
		if (swid != null)
		{
			sb.append(swid);
		} else
		{
			sb.append("pid=" + BG_TUtils.ProcessID());
		}

		return sb.toString();
	}

	/**
	 * A formatter is built on every call because SimpleDateFormat is not thread-safe and several
	 * worker threads call this.
	 */
	private static void printMessage(final String aMsg)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
		System.err.println(sdf.format(new Date()) + ": " + aMsg);
	}

	/**
	 * Socket-mode receive loop on a daemon thread; it reads iSocket again on each pass, so it
	 * follows the socket that a reconnect installs. A read error goes to onClose, which reconnects
	 * on this same thread.
	 */
	private class StreamReader implements Runnable
	{
		private BG_TInputStream iStream = new BG_TInputStream();

		private boolean iRunning = false;
		private Thread iStreamReaderThread;

		public StreamReader()
		{
		}

		/**
		 * Each instance starts at most once; Connect creates a new reader when the old one has
		 * stopped.
		 */
		public synchronized void start()
		{
			if (iRunning)
			{
				throw new IllegalStateException("An event broker stream reader can only be started once.");
			}

			iRunning = true;

			iStreamReaderThread = new Thread(this, "EventBroker-Listener" + (sPostfixThreadName ? "-" + iHost : ""));
			iStreamReaderThread.setDaemon(true);
			iStreamReaderThread.start();
		}
		
		/**
		 * Clearing iRunning makes both the read loop and onClose's retry loop exit at their next
		 * check.
		 */
		public synchronized void stop()
		{
			if(!iRunning)
			{
				return;
			}
			
			iRunning = false;

			try
			{
				iStreamReaderThread.interrupt(); 
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			notifyAll();
		}

		public synchronized boolean isRunning()
		{
			return iRunning;
		}

		public void run()
		{
            try
            {
                BGM_TBuf lBuf = new BGM_TBuf();
                while (iRunning)
                {
                    try
                    {
                        // Blocks until a full block arrives; any exception here, including the one
                        // caused by the socket being closed, is handled as a lost connection.
                        BGM_TSupport.ReadBlock(iSocket, lBuf);
                        try
                        {
                            onMessage(lBuf);

                            // reset buf to default if it becomes too big
                            if ((lBuf.GetBuffer() != null) && (lBuf.GetBuffer().length > 1048576))
                            {
                                // 1048576 is 1024 × 1024, so a buffer grown past 1 MiB by a large
                                // event is dropped instead of being kept for every later read.
                                lBuf = new BGM_TBuf();
                            }
                        }
                        catch (Exception aErr)
                        {
                            // An error while decoding one message is logged, and the loop goes on
                            // reading from the same connection.
                            aErr.printStackTrace();
                            printMessage(iWhoAmI + " failed to read and dispatch an event broker event: " + aErr.getMessage());
                        }
                    }
                    catch (Exception aErr)
                    {
                        onClose(aErr);
                    }
                }
                System.out.println(iWhoAmI + " " + Thread.currentThread().getName() + ": run(thread) stopped.");
            }
            finally
            {
                // Makes isRunning report false however the thread ends, so Connect will start a
                // new reader.
                iRunning = false;
            }
		}

		private void onMessage(BGM_TBuf aBuf) throws Exception
		{
			// Marks activity, so the heartbeat skips its probe for the current period.
			setIdle(false);
			// iStream is reused across messages and pointed at a fresh stream over the received
			// bytes each time.
			iStream.SetInputStream(new ByteArrayInputStream(aBuf.GetBuffer()));
			@SuppressWarnings("unchecked")
			Hashtable<Object, Object> lMessage = (Hashtable<Object, Object>) iStream.ReadObject();
			// check again for quitting before dispatching
			if (iRunning && lMessage != null)
			{
				AddEvent(lMessage);
			}
		}

		/**
		 * Does nothing once the reader is stopped, which is the case when the error came from Stop
		 * closing the socket. Otherwise it reports the loss and retries Reconnect with 1.5-second
		 * pauses until one succeeds or the reader is stopped. A shutdown-in-progress error calls
		 * Stop, which stops this reader and ends the loop, and then fires a failure event.
		 */
		private void onClose(Exception aErr)
		{
			if (iRunning)
			{
				aErr.printStackTrace();
				ConnectionLost(aErr);

				while (iRunning)
				{
					try
					{
						Reconnect();
						break;
					} catch (BGM_TProxy.BGM_EShutdownInProgress err)
					{
						printMessage(iWhoAmI + " stopped listening, shutdown in progress: " + err.getMessage());
						Stop();
						ConnectionFailed(err);
					} catch (Exception e)
					{
						e.printStackTrace();
						printMessage(iWhoAmI + " failed to reconnect: " + e.getMessage());
						try
						{
							Thread.sleep(1500);
						} catch (InterruptedException ex)
						{
							// Restores the interrupt status that catching InterruptedException
							// cleared.
							Thread.currentThread().interrupt();
						}
					}
				}
			}
		}
	}

	/**
	 * Created only by the endpoint's onClose, so it runs only in tunnel mode; it retries Reconnect
	 * with 1.5-second pauses on a daemon thread until one succeeds or it is stopped. stop only
	 * clears the flag, so the loop ends at its next check.
	 */
	private class AutoReconnectWorker implements Runnable
	{
		private boolean iRunning = false;

		public AutoReconnectWorker()
		{
		}

		public synchronized void start()
		{
			if (iRunning)
			{
				throw new IllegalStateException("An auto reconnect worker can only be started once.");
			}

			iRunning = true;
			Thread t = new Thread(this, "EventBroker-AutoReconnect" + (sPostfixThreadName ? "-" + iHost : ""));
			t.setDaemon(true);
			t.start();
		}

		public synchronized void stop()
		{
			if (!iRunning)
			{
				return;
			}

			iRunning = false;
		}

		public synchronized boolean isRunning()
		{
			return iRunning;
		}

		public void run()
		{
			try
			{
				while (iRunning)
				{
					try
					{
						Reconnect();
						break;
					} catch (BGM_TProxy.BGM_EShutdownInProgress err)
					{
						printMessage(iWhoAmI + " stopped listening, shutdown in progress: " + err.getMessage());
						Stop();
						ConnectionFailed(err);
					} catch (Exception e)
					{
						e.printStackTrace();
						// A cause message containing "401" counts as an authentication failure:
						// Stop also stops this worker, and the failure listener receives a
						// BGM_THttpException with status 401 that wraps the original error.
						Throwable cause = e.getCause();
						if (cause != null)
						{
							String s = cause.getMessage();
							if (s != null && s.contains("401"))
							{
								printMessage(iWhoAmI + " stopped listening, authentication failure: " + s);
								Stop();
								BGM_THttpException ex = new BGM_THttpException(401, "Authentication Failed", s);
								ex.initCause(e);
								ConnectionFailed(ex);
							}
						}
						printMessage(iWhoAmI + " failed to reconnect: " + e.getMessage());
						try
						{
							Thread.sleep(1500);
						} catch (InterruptedException ex)
						{
							Thread.currentThread().interrupt();
						}
					}
				}
			}
			finally
			{
				iRunning = false;
			}
		}
	}

	/**
	 * check if connection is still alive and if not close the socket
	 * Use RPC timeout methods to avoid infinite waiting for new socket.
	 */
	private class HeartbeatMonitor implements Runnable
	{
		/**
		 * Five minutes in milliseconds (5 × 60 × 1000 = 300000); a gap between checks longer than
		 * this is taken to mean the machine was asleep.
		 */
		private static final long sSleepDurationThreshold = 5 * 60 * 1000L;

		private boolean iRunning = false;
		private Thread iHeartBeatMonitorThread;
		/**
		 * Wall-clock time of the last check; updateSleepMonitor leaves it untouched after a long
		 * gap so that isWokenFromSleep can still see the gap.
		 */
		private long iPreviousCheckTime;


		public HeartbeatMonitor()
		{
		}

		public synchronized void start()
		{
			if (iRunning)
			{
				throw new IllegalStateException("An event broker heart beat monitor can only be started once.");
			}

			iRunning = true;
			iHeartBeatMonitorThread = new Thread(this, "EventBroker-Heartbeat" + (sPostfixThreadName ? "-" + iHost : ""));
			iHeartBeatMonitorThread.setDaemon(true);
			iHeartBeatMonitorThread.start();
		}

		public synchronized void stop()
		{
			if (!iRunning)
			{
				return;
			}

			iRunning = false;

			try
			{
				iHeartBeatMonitorThread.interrupt();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		public synchronized boolean isRunning()
		{
			return iRunning;
		}

		/**
		 * Each round marks the connection idle, sleeps 10 seconds and, if no message cleared the
		 * flag in the meantime, probes it: a ping in tunnel mode, checkConnection in socket mode.
		 * The interrupt sent by stop ends the loop through the InterruptedException.
		 */
		public void run()
		{
			try
			{
				initializeSleepMonitor();
				while (iRunning)
				{
					try
					{
						// mark as idle before going to sleep
						setIdle(true);
						Thread.sleep(10 * 1000L);
						// if still idle (nothing was received during sleep) then test connection
						if (isIdle())
						{

                            if(iTunnel)
                            {
                                if(iEndPoint != null)
                                {
                                    try
                                    {
                                        iEndPoint.sendPing();
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            else
                            {
                                checkConnection();
                            }
						}
					}
					finally
					{
						updateSleepMonitor();
					}
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			finally
			{
				iRunning = false;
			}
		}

		private void initializeSleepMonitor()
		{
			iPreviousCheckTime = System.currentTimeMillis();
		}

		private void resetSleepMonitor()
		{
			iPreviousCheckTime = System.currentTimeMillis();
		}

		/**
		 * Example: the machine sleeps for 20 minutes and a message arrives right after it wakes,
		 * so no probe runs; this sees 1200000 ms > 300000 ms and returns without updating, and the
		 * next idle round's isWokenFromSleep then detects the gap and closes the socket.
		 */
		private void updateSleepMonitor()
		{
			long now = System.currentTimeMillis();
			long duration = now - iPreviousCheckTime;// cannot use nanoTime() since difference in current time (wall clock) is tested
			if (duration > sSleepDurationThreshold)
			{
				// left for isWokenFromSleep to detect and reset
				return;
			}
			iPreviousCheckTime = now;
		}

		/**
		 * Always restarts the measurement from now, so each detected sleep is reported once.
		 */
		private boolean isWokenFromSleep()
		{
			long now = System.currentTimeMillis();
			long duration = now - iPreviousCheckTime;// cannot use nanoTime() since difference in current time (wall clock) is tested
			iPreviousCheckTime = now;
			if (duration > sSleepDurationThreshold)
			{
				return true;
			}
			return false;
		}

		/**
		 * Problems are acted on by closing the socket: StreamReader's blocked read then fails and
		 * its onClose reconnects. A missing or already closed socket is left to that path.
		 */
		private void checkConnection()
		{
		    if(iTunnel)
            {
                throw new UnsupportedOperationException("checkConnection is not supported when tunneling");
            }

			if (iSocket == null || iSocket.isClosed())
			{
				return;
			}

			if (isWokenFromSleep())
			{
				if (iSocket != null)
				{
					try
					{
						System.out.println("Closing event broker socket since a wake up from sleep has been detected, connecting to " + iHost + ":" + iSocket.getLocalPort() + " from " + iWhoAmI);
						iSocket.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				return;
			}

			// Reached when the broker no longer knows this id or the probe itself failed.
			if (!isKnownListener())
			{
				if (iSocket != null)
				{
					try
					{
						System.out.println("Closing event broker socket since a network issue has been detected, connecting to " + iHost + ":" + iSocket.getLocalPort() + " from " + iWhoAmI);
						iSocket.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				return;
			}
		}

		private boolean isKnownListener()
		{
            if(iTunnel)
            {
                throw new UnsupportedOperationException("isKnownListener is not supported when tunneling");
            }

            try
			{
				if (isWokenFromSleep())
				{
					return false;
				}
				// Asks the broker, through the RPC timeout variant, whether it still knows this
				// listener's id; any exception falls through to return false, which closes the
				// socket.
				Boolean isKnown = (Boolean) iClient.RPC(120 * 1000, "IsKnownListener", new Object[]
						{ iID });
				resetSleepMonitor();
				return isKnown;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Single consumer of a FIFO queue that the receiving threads fill; the handler runs on this
	 * thread, so handling an event does not hold up reading the next one.
	 */
	private class Dispatcher implements Runnable
	{
		private final List<Hashtable<?, ?>> iEvents = new ArrayList<>(10);
		// marked with volatile to avoid the necessity for synchronization
		// all other changes are made in synchronized methods addEvent/start/stop 
		// and only notifyAll() is used by stop()
		private volatile boolean iRunning = false;

		public Dispatcher()
		{
		}

		public synchronized void start()
		{
			if (iRunning)
			{
				throw new IllegalStateException("An event broker dispatcher can only be started once.");
			}

			iRunning = true;
			Thread t = new Thread(this, "EventBroker-Dispatcher" + (sPostfixThreadName ? "-" + iHost : ""));
			t.setDaemon(true);
			t.start();
		}

		/**
		 * Without an iRunning check, notifyAll always wakes a thread waiting in getEvent, even
		 * when stop is called more than once.
		 */
		public synchronized void stop()
		{
			// no iRunning check here!
			iRunning = false;
			notifyAll();
		}

		public synchronized boolean isRunning()
		{
			return iRunning;

		}

		/**
		 * Called from the receiving threads; notifyAll wakes the dispatcher waiting in getEvent.
		 */
		public synchronized void addEvent(Hashtable<?, ?> aEvent)
		{
			iEvents.add(aEvent);
			notifyAll();
		}

		public void run()
		{
			try
			{
				while (iRunning)
				{
					try
					{
						Hashtable<?, ?> lEvent = getEvent();
						if (lEvent != null)
						{
							Dispatch(lEvent);
						}
					}
					catch (Exception aErr)
					{
						aErr.printStackTrace();
						printMessage(iWhoAmI + "-Dispatcher:Exception caught");
					}
				}
				System.out.println(iWhoAmI + " " + Thread.currentThread().getName() + ": run(thread) stopped.");
			}
			finally
			{
				iRunning = false;
			}
		}

		/**
		 * Waits while the queue is empty and returns the oldest event, or null once stopped;
		 * events still queued then are never delivered.
		 */
		private synchronized Hashtable<?, ?> getEvent() throws Exception
		{
			while (iRunning && iEvents.isEmpty())
			{
				wait();
			}

			Hashtable<?, ?> first = null;
			if (iRunning)
			{
				first = iEvents.remove(0);
			}
			return first;
		}
	}

    /*
    * Wrapper around jakarta.websocket.Endpoint to handle incoming event broker events
    * and make them available to our own handler code.
     */
    private class EventBrokerEndPoint extends Endpoint
    {
        private String iHost;

        /**
         * Set by onOpen and cleared by close or onClose; onClose's null check tells a local close
         * from a remote one.
         */
        private Session iSession;

        public EventBrokerEndPoint(String aHost)
        {
            iHost = aHost;
        }

        public void connect() throws Exception
        {
            URI uri = new URI("wss://" + iHost + "/ae/eventbrokerevents");

            ClientEndpointConfig config = null;
            {
                ClientEndpointConfig.Builder builder = ClientEndpointConfig.Builder.create();
                builder.configurator(new EventBrokerEndPointConfigurator());
                config = builder.build();
            }

            WebSocketContainer container = BGM_TWebSocketContainerProvider.getWebSocketContainer();
            container.connectToServer(this, config, uri);
        }

        public void sendPing() throws Exception
        {
            if (iSession != null)
            {
                // Sends an empty ping payload; HeartbeatMonitor calls this for idle connections.
                iSession.getBasicRemote().sendPing(ByteBuffer.wrap(new byte[0]));
            }
        }

        /**
         * Serializes the object with BG_TOutputStream and sends the bytes as one binary message;
         * it needs the session onOpen stored.
         */
        public void send(Object aMsg) throws Exception
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            new BG_TOutputStream(bos).WriteObject(aMsg);
            ByteBuffer bb = ByteBuffer.wrap(bos.toByteArray());
            iSession.getBasicRemote().sendBinary(bb);
        }

        public void close() throws IOException
        {
            if(iSession != null)
            {
                Session session = iSession;
                iSession = null;

                session.close();
            }
        }

        @Override
        public void onOpen(Session aSession, EndpointConfig aEndpointConfig)
        {
            iSession = aSession;
            // Sessions with no activity for 30 seconds may be closed by the container, which leads
            // to onClose below and a reconnect.
            iSession.setMaxIdleTimeout(30000);
            iSession.addMessageHandler(new BinaryMessageHandler());
            try
            {
                // invoke setAppTag1 to pass the local host name for this connection
                send(BGM_TRequest.builder().method("setAppTag1", InetAddress.getLocalHost().getHostName()).build().getRequest());
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onClose(Session aSession, CloseReason aCloseReason)
        {
            // Clearing iSession first means only the first close notification, and only one not
            // started by close(), reports a loss and starts a reconnect worker.
            Session session = iSession;
            iSession = null;
            if(session != null)
            {
                System.err.println("WebSocket session closed: " + aCloseReason);

                ConnectionLost(new IOException(aCloseReason.toString()));
                // A new worker is started only if none is running, so repeated closes do not start
                // parallel reconnect loops.
                if(iAutoReconnectWorker == null || iAutoReconnectWorker.isRunning() == false)
                {
                    iAutoReconnectWorker = new AutoReconnectWorker();
                    iAutoReconnectWorker.start();
                }
            }
        }

        @Override
        public void onError(Session aSession, Throwable aThrowable)
        {
            if (aThrowable != null)
            {
                aThrowable.printStackTrace();
            }
        }

        /**
         * In the first byte of each message, the low two bits give the frame type (1 start, 2
         * middle, 3 end of a chunked message, 0 no chunk marker) and bit 0x04 marks gzip. Chunk
         * frames are collected in iFrames until the end frame, and then their payloads are joined.
         */
        private class BinaryMessageHandler implements MessageHandler.Whole<ByteBuffer>
        {
            private static final byte ZIPPED_MASK = 0x04;
            private static final byte FRAME_TYPE_MASK = 0x03;
            private static final byte CHUNKED_FRAME_START = 0x01;
            private static final byte CHUNKED_FRAME_MIDDLE = 0x02;
            private static final byte CHUNKED_FRAME_END = 0x03;

            private List<ByteBuffer> iFrames;

            @Override
            public void onMessage(ByteBuffer aByteBuffer)
            {
                // array() requires a heap-backed buffer; the header and payload positions below
                // come from arrayOffset and limit.
                byte[] bytes = aByteBuffer.array();

                setIdle(false);

                byte header = bytes[aByteBuffer.arrayOffset()];
                byte frameType = (byte) (header & FRAME_TYPE_MASK);
                if (frameType == CHUNKED_FRAME_START)
                {
                    try
                    {
                        // A start frame that arrives while chunks are pending discards them; the
                        // exception is thrown and caught here only to print a stack trace, and the
                        // new frame begins a fresh sequence.
                        if (iFrames != null)
                        {
                            iFrames = null;
                            throw new IllegalStateException("chunked frame start received while waiting for a chunked frame end.");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    onFrame(aByteBuffer);
                    return;
                } else if (frameType == CHUNKED_FRAME_MIDDLE)
                {
                    try
                    {
                        if (iFrames == null)
                        {
                            throw new IllegalStateException("chunked frame middle received without receiving a chunked frame start.");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // A middle frame without a preceding start is dropped after logging.
                    if (iFrames != null)
                    {
                        onFrame(aByteBuffer);
                    }
                    return;
                } else if (frameType == CHUNKED_FRAME_END)
                {
                    try
                    {
                        if (iFrames == null)
                        {
                            throw new IllegalStateException("chunked frame end received without receiving a chunked frame start.");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // An end frame without a start is dropped.
                    if (iFrames == null)
                    {
                        return;
                    }
                }
                // For a chunked message only the end frame's zip bit counts. Example: with headers
                // 0x01, 0x02, 0x07, 0x07 & 0x03 = 3 marks the end and 0x07 & 0x04 is set, so the
                // joined payload is gunzipped.
                boolean zipped = ((header & ZIPPED_MASK) == ZIPPED_MASK);
                Hashtable<?, ?> event = null;
                try
                {
                    InputStream in = null;
                    // Pending frames mean this frame closes a chunk sequence, so the collected
                    // payloads are joined; otherwise this frame's bytes after its header are read
                    // directly.
                    if (iFrames != null)
                    {
                        in = onFrameEnd(aByteBuffer);
                    } else
                    {
                        in = new ByteArrayInputStream(bytes, aByteBuffer.arrayOffset() + 1, aByteBuffer.limit() - 1);
                    }
                    if (zipped)
                    {
                        in = new GZIPInputStream(in);
                    }
                    BG_TInputStream ois = new BG_TInputStream(in);
                    try
                    {
                        event = (Hashtable<?, ?>) ois.ReadObject();
                    } finally
                    {
                        in.close();
                    }
                }
                catch (Exception e)
                {
                    // On a decode failure any partial chunk sequence is discarded, and a Debug
                    // event describing the failure is queued instead, so the handler still sees
                    // it.
                    e.printStackTrace();
                    iFrames = null;
                    printMessage(iWhoAmI + " failed to read and dispatch an event broker event: " + e.getMessage());

                    Hashtable<Object, Object> debugEvent = new Hashtable<>();
                    debugEvent.put("Type", "Debug");
                    debugEvent.put("Operation", "DispatchEventFailed");
                    debugEvent.put("Exception", e);
                    debugEvent.put("Zipped", zipped);
                    debugEvent.put("Header", header);
                    debugEvent.put("Chunked", frameType != 0);
                    debugEvent.put("Message", BG_TDataBlock.wrap(bytes, 1, bytes.length - 1));

                    AddEvent(debugEvent);
                }
                // An event decoded after close() cleared the session is dropped.
                if (iSession != null && event != null)
                {
                    AddEvent(event);
                }
            }

            /**
             * Creates the list on the first chunk and keeps each ByteBuffer until the end frame.
             */
            private void onFrame(ByteBuffer aFrame)
            {
                if (iFrames == null)
                {
                    iFrames = new ArrayList<>();
                }
                iFrames.add(aFrame);
            }

            /**
             * Example: payloads "ab", "cd" and "e" behind headers 0x01, 0x02 and 0x03 read as
             * "abcde". Clearing iFrames makes the next frame start a new message.
             */
            private InputStream onFrameEnd(ByteBuffer aFrame)
            {
                Objects.requireNonNull(iFrames, "onFrameEnd should only be called if the message is chunked");
                iFrames.add(aFrame);

                Vector<ByteArrayInputStream> v = new Vector();
                for (ByteBuffer frame : iFrames)
                {
                    byte[] bytes = frame.array();
                    // skip the header byte of each frame
                    ByteArrayInputStream in = new ByteArrayInputStream(bytes, frame.arrayOffset() + 1, frame.limit() - 1);
                    v.add(in);
                }
                SequenceInputStream in = new SequenceInputStream(v.elements());
                iFrames = null;
                return in;
            }
        }
    }

    /**
     * Runs before each WebSocket handshake, so every reconnect picks up the current authenticator.
     * It adds a User-Agent from bgmware.useragent when that is set, plus the authorization header
     * the authenticator gives for iHost, falling back to the shared BGM_TAuthenticator instance.
     */
    private class EventBrokerEndPointConfigurator extends ClientEndpointConfig.Configurator
    {
        @Override
        public void beforeRequest(Map<String, List<String>> aHeaders)
        {
            if (iUserAgent != null)
            {
                aHeaders.put("User-Agent", Arrays.asList(iUserAgent));
            }

            BGM_TAuthenticator authenticator = (iAuthenticator != null ? iAuthenticator : BGM_TAuthenticator.getInstance());
            if (authenticator != null)
            {
                BGM_TBasicHeader basicHeader = authenticator.getAuthorizationHeader(iHost);
                if (basicHeader != null)
                {
                    aHeaders.put(basicHeader.getName(), Arrays.asList(basicHeader.getValue()));
                }
            }
        }
    }
}
