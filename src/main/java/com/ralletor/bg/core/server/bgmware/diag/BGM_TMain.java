/*
 * Streams a remote host's log output into a list model that a Swing view can display, and tracks
 * connection state for listeners through property change events. start() chooses one of two
 * readers the first time it is called, based on a system property. One reader uses a plain socket
 * whose channel is supplied by a reconnecting client. The other uses a secure WebSocket endpoint
 * that is pinged while it is open. Both readers hand each received chunk to the Swing event
 * thread, which appends it to the shared output model, and both report connection changes through
 * setConnected. stop() closes the reader and discards it.
 */
package com.ralletor.bg.core.server.bgmware.diag;

import com.ralletor.bg.core.server.bgmware.BGM_TAuthenticator;
import com.ralletor.bg.core.server.bgmware.BGM_TBasicHeader;
import com.ralletor.bg.core.server.bgmware.BGM_TBuf;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.ralletor.bg.core.server.bgmware.BGM_TWebSocketContainerProvider;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

final class BGM_TMain
{
	static final String PROPERTY_CONNECTED = "C";
	static final String PROPERTY_LOG_VIEW_MODE = "LVP";

	/**
	 * Mode starts as no data and becomes dynamic on the first setConnected call; static is never
	 * chosen inside this class and is reached only through setLogViewMode.
	 */
	static final String LOG_VIEW_NO_DATA = "N";
	static final String LOG_VIEW_DYNAMIC = "D";
	static final String LOG_VIEW_STATIC = "S";

	private String iHost;

	private PropertyChangeSupport iPropertyChangeSupport;
	/**
	 * Written by the reader threads through setConnected and read by the WebSocket watcher loop to
	 * decide when to stop pinging.
	 */
	private boolean iConnected = false;
	private BGM_TProxy iBGMProxy;
	private String iLogViewMode;
	private BGM_TTailListModel iOutputModel;
	private ILogReader iLogReader;
	
	public BGM_TMain(String host)
	{
		iPropertyChangeSupport = new PropertyChangeSupport(this);
		iHost = host;
		iLogViewMode = LOG_VIEW_NO_DATA;
		iOutputModel = new BGM_TTailListModel(1000);
			
	}

	public String getHost()
	{
		return iHost;
	}

	public void setLogViewMode(String mode)
	{
		String oldMode = iLogViewMode;
		iLogViewMode = mode;
		// PropertyChangeSupport skips the event when old and new values are equal and non-null, so
		// setting the current mode again notifies no one.
		iPropertyChangeSupport.firePropertyChange(PROPERTY_LOG_VIEW_MODE, oldMode, iLogViewMode);
	}

	public String getLogViewMode()
	{
		return iLogViewMode;
	}

	public ListModel<String> getStdOutputModel()
	{
		return iOutputModel;
	}

	/**
	 * Each call invokes connect on the kept reader, and both readers start another watcher thread
	 * on every connect.
	 */
	public void start()
	{
		if(iLogReader == null)
		{
			// Any value other than "1", or no value, selects the plain socket reader. The reader
			// is kept until stop(), so later start() calls reuse it.
			if("1".equals(System.getProperty("bgm.usetunnel")))
			{
				iLogReader = new TEndPointLogReader();
			}
			else
			{
				iLogReader = new TSocketLogReader();
			}
		}
		iLogReader.connect();
	}

	/**
	 * The proxy is built on the first call and reused afterwards; its client targets port 8088 of
	 * the host with Integer.MAX_VALUE connect attempts and an interval setting of 5000. It is
	 * separate from the clients the log readers use.
	 */
	public BGM_TProxy getBGMProxy()
	{
		if(iBGMProxy == null)
		{
			synchronized(iLogViewMode)
			{
				if(iBGMProxy == null)
				{
					BGM_TClient client = new BGM_TClient();
					client.SetConnectAttempts(Integer.MAX_VALUE);
					client.SetConnectInterval(5000);
					client.SetHostPort(iHost, 8088);
					iBGMProxy = new BGM_TProxy(client);
				}
			}
		}
		return iBGMProxy;
	}

	public boolean isConnected()
	{
		return iConnected;
	}

	/**
	 * If close throws, the exception is printed and the reader stays set, so the next start reuses
	 * it instead of building a new one.
	 */
	public void stop()
	{
		try
		{
			if(iLogReader != null)
			{
				iLogReader.close();
				iLogReader = null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		iPropertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		iPropertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Called from reader and endpoint callback threads. A change from no data to dynamic mode
	 * updates the field without firing a log view mode event.
	 */
	private synchronized void setConnected(boolean nrw)
	{
		iConnected = nrw;
		if(LOG_VIEW_NO_DATA.equals(iLogViewMode))
		{
			iLogViewMode = LOG_VIEW_DYNAMIC;
		}
		// The old value passed is always the negation of the new one, so listeners get an event on
		// every call, even when the state did not change.
		iPropertyChangeSupport.firePropertyChange(PROPERTY_CONNECTED, !iConnected, iConnected);
	}

	private interface ILogReader
	{
		void connect();
		void close();
	}

	/**
	 * The reader thread starts in the constructor and waits on iMonitor until a channel is set.
	 * The watcher thread reconnects the client and, through the observer, passes each new channel
	 * into setSocketChannel.
	 */
	private class TSocketLogReader implements ILogReader
	{
		private SocketChannel iSocketChannel;
		private boolean iContinue = true;
		private Object iMonitor = new Object();
		private Thread iReaderThread;
		private ConnectionMonitorThread iConnectionMonitorThread;

		public TSocketLogReader()
		{
			iReaderThread = new Thread(new SocketReader(), "BGM_TSocketReader");
			iReaderThread.setDaemon(true);
			iReaderThread.start();
		}

		@Override
		public void connect()
		{
			iConnectionMonitorThread = new ConnectionMonitorThread();
			iConnectionMonitorThread.setDaemon(true);
			iConnectionMonitorThread.start();
		}

		@Override
		public void close()
		{
			// The flag is cleared first so both loops exit. Dropping the channel then wakes or
			// unblocks the reader, and StopIt cancels a pending connect and wakes the watcher.
			iContinue = false;
			setSocketChannel(null);
			iConnectionMonitorThread.StopIt();
		}

		/**
		 * A non-null client marks the view connected and asks the client to deliver a channel to
		 * the observer. A null client marks it disconnected and drops the current channel.
		 */
		private void setupConnection(BGM_TClient client)
		{
			BGM_TMain.this.setConnected(client != null);
			if(client != null)
			{
				try
				{
					client.SetupConnection(new ConnectionSetupObserver(), 1);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				setSocketChannel(null);
			}
		}

		/**
		 * Interrupting the reader and closing the old socket ends any blocking read on it.
		 * notifyAll wakes a reader that is waiting for a channel. Passing null only tears down.
		 */
		private void setSocketChannel(SocketChannel channel)
		{
			synchronized(iMonitor)
			{
				if(iSocketChannel != null)
				{
					iReaderThread.interrupt();
					try
					{
						iSocketChannel.socket().close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				iSocketChannel = channel;
				iMonitor.notifyAll();
			}
		}

		private class SocketReader implements Runnable
		{
			
			public void run()
			{
				BGM_TBuf buf = new BGM_TBuf();
				while(iContinue)
				{
					// The field is read once so that the read and the failure handling below both
					// work on the same channel, even if another thread replaces the field
					// meanwhile.
					SocketChannel ch = iSocketChannel;
					try
					{
						if(ch == null)
						{
							synchronized(iMonitor)
							{
								// The field is checked again under the lock so that a channel set
								// between the first check and wait is not missed. Either way,
								// continue restarts the loop with a fresh read of the field.
								if(iSocketChannel == null)
								{
									iMonitor.wait();
								}
								continue;
							}
						}
						BGM_TSupport.ReadBlock(ch.socket(), buf);
						// The bytes that ReadBlock placed in buf, up to its length, are decoded as
						// UTF-8.
						final String chunk = new String(buf.GetBuffer(), 0, buf.GetLength(), StandardCharsets.UTF_8);
						try
						{
							// The list model is only changed on the Swing event thread.
							SwingUtilities.invokeLater(new Runnable()
							{
								
								public void run()
								{
									iOutputModel.addChunk(chunk);
								}
							});
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					catch(InterruptedException ie)
					{
						// The interrupt only wakes the reader, so the flag is left clear; the loop
						// ends only when iContinue is cleared.
						Thread.interrupted();
					}
					catch(ClosedByInterruptException ie)
					{
						// The interrupt flag is cleared so the next channel is not closed by it.
						Thread.interrupted();
					}
					catch(Exception e)
					{
						// On any other read failure the channel that was read is dropped, unless a
						// new one was set meanwhile, and the reader waits for the next one.
						synchronized(iMonitor)
						{
							if(ch != null && iSocketChannel == ch)
							{
								try
								{
									ch.socket().close();
								}
								catch(Exception e1)
								{
									//ignore
								}
								iSocketChannel = null;
							}
						}

						e.printStackTrace();
					}
				}
			}

		}

		/**
		 * Only null or SocketChannel arguments are acted on, and null drops the current channel.
		 * Any other notification is ignored.
		 */
		private class ConnectionSetupObserver implements Observer
		{
			
			public void update(Observable o, Object arg)
			{
				if(arg == null || arg instanceof SocketChannel)
				{
					setSocketChannel((SocketChannel)arg);
				}
			}

		}

		/**
		 * Each cycle reconnects the client, sets up the channel, checks every 10000 ms until the
		 * client reports it is disconnected, and then marks the view disconnected.
		 */
		private class ConnectionMonitorThread extends Thread
		{
			private BGM_TClient iMainClient;

			public ConnectionMonitorThread()
			{
				super("BGMDWatcher");
				iMainClient = new BGM_TClient();
				iMainClient.SetConnectAttempts(Integer.MAX_VALUE);
				iMainClient.SetConnectInterval(5000);
				iMainClient.SetHostPort(iHost, 8088);
			}

			public void StopIt()
			{
				iMainClient.CancelConnection();
				interrupt();
			}
			
			public void run()
			{
				while(iContinue)
				{
					try
					{
						iMainClient.Reconnect();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						// A failed Reconnect is retried at once by this loop, with no extra pause.
						continue;
					}

					setupConnection(iMainClient);

					do
					{
						try
						{
							Thread.sleep(10000);
						}
						catch(InterruptedException e)
						{
							// Restoring the flag makes the next sleep throw at once, so after
							// StopIt the loop is ended by the iContinue check.
							Thread.currentThread().interrupt();
						}
					} while(iContinue && !iMainClient.IsDisconnected());

					// After close no disconnected event is fired.
					if(iContinue)
					{
						setupConnection(null);
					}
				}
			}
		}

	}

	/**
	 * The watcher creates a new endpoint for each attempt and marks the view connected. It then
	 * pings every 10000 ms until onClose or onError clears iConnected, or until close clears
	 * iContinue.
	 */
	private class TEndPointLogReader implements ILogReader
	{
		private boolean iContinue = true;
		private BgmdLogEndPoint iEndPoint;
		private ConnectionMonitorThread iConnectionMonitorThread;

		@Override
		public void connect()
		{
			iConnectionMonitorThread = new ConnectionMonitorThread();
			iConnectionMonitorThread.setDaemon(true);
			iConnectionMonitorThread.start();
		}

		public void sendPing()
		{
			try
			{
				if(iEndPoint != null)
				{
					iEndPoint.sendPing();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void close()
		{
			iContinue = false;
			try
			{
				iConnectionMonitorThread.interrupt();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				if(iEndPoint != null)
				{
					iEndPoint.close();
					iEndPoint = null;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		private class ConnectionMonitorThread extends Thread
		{
			public ConnectionMonitorThread()
			{
				super("BGMDWatcher");
			}

			public void run()
			{
				while(iContinue)
				{
					try
					{
						// The field always holds the latest endpoint, which is the only one that
						// close() closes.
						iEndPoint = new BgmdLogEndPoint();
						iEndPoint.connect();
					}
					catch(Exception e)
					{
						try
						{
							// A failed connect waits 10000 ms before the next attempt.
							Thread.sleep(10000);
						}
						catch(InterruptedException ex)
						{
							Thread.currentThread().interrupt();
						}
						e.printStackTrace();
						continue;
					}

					// onOpen also sets this, so listeners may get two connected events for one
					// connection.
					setConnected(true);

					while(iContinue && iConnected)
					{
						try
						{
							Thread.sleep(10000);
							sendPing();
						}
						catch(InterruptedException ex)
						{
							Thread.currentThread().interrupt();
						}
					}
					if(iContinue)
					{
						setConnected(false);
					}
				}
			}
		}

		private class BgmdLogEndPoint extends Endpoint
		{
			private Session iSession;
			
			public void connect() throws Exception
			{
				// The scheme and path are fixed; only the host varies.
				URI uri = new URI("wss://" + iHost + "/ae/bgmdlog");

				ClientEndpointConfig.Builder builder = ClientEndpointConfig.Builder.create();
				builder.configurator(new EndPointConfigurator());
				ClientEndpointConfig config = builder.build();

				WebSocketContainer container = BGM_TWebSocketContainerProvider.getWebSocketContainer();
				container.connectToServer(this, config, uri);
			}

			public void sendPing() throws Exception
			{
				// Sends an empty payload. iSession is assigned in onOpen.
				iSession.getBasicRemote().sendPing(ByteBuffer.wrap(new byte[0]));
			}

			public void close() throws IOException
			{
				if(iSession != null)
				{
					iSession.close();
				}
			}

			
			public void onOpen(Session session, EndpointConfig config)
			{
				iSession = session;
				iSession.addMessageHandler(new BinaryMessageHandler());
				setConnected(true);
			}

			
			/**
			 * Clearing the connected state ends the watcher's ping loop, and the watcher then
			 * opens a new endpoint.
			 */
			public void onClose(Session session, CloseReason closeReason)
			{
				setConnected(false);
			}

			
			public void onError(Session session, Throwable thr)
			{
				if(thr != null)
				{
					thr.printStackTrace();
				}
				setConnected(false);
			}

			private class BinaryMessageHandler implements MessageHandler.Whole<ByteBuffer>
			{
				
				public void onMessage(ByteBuffer message)
				{
					try
					{
						byte[] arr = message.array();
						// The whole binary message is decoded as UTF-8, starting at the backing
						// array's offset and taking limit bytes. A buffer without an accessible
						// array throws, and the exception is printed.
						final String line = new String(arr, message.arrayOffset(), message.limit(), StandardCharsets.UTF_8);
						SwingUtilities.invokeLater(new Runnable()
						{
							
							public void run()
							{
								iOutputModel.addChunk(line);
							}
						});
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}

			}

			private class EndPointConfigurator extends ClientEndpointConfig.Configurator
			{
				
				/**
				 * Adds the authorization header for the host to the handshake when both the
				 * authenticator and the header exist; otherwise the request goes out without one.
				 * put replaces any header already present under that name.
				 */
				public void beforeRequest(Map<String, List<String>> headers)
				{
					BGM_TAuthenticator auth = BGM_TAuthenticator.getInstance();
					if(auth != null)
					{
						BGM_TBasicHeader head = auth.getAuthorizationHeader(iHost);
						if(head != null)
						{
							headers.put(head.getName(), Arrays.asList(head.getValue()));
						}
					}
				}
			}

		}

	}
}
