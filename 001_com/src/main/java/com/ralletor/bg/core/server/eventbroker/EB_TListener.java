package com.ralletor.bg.core.server.eventbroker;

import com.ralletor.bg.core.server.bgmware.BGM_TBuf;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * EB_TListener listens to the eventbroker for events that meet a certain set of filters.
 */
public class EB_TListener
{
	/* May not be null */                                       private String iID;  

	/* May not be null */                                       private BGM_TClient iClient; 

	/* May be 'null' */		                                    private EB_IHandler iHandler;

	/* Used by Dispatcher */                                    private String iWhoAmI;
	
	/* Used by Dispatcher */                                    private String iHost;

	/* Used by the StreamReader thread */                       private BG_TInputStream iStream;

	/* May not be null */                                       private Vector<Hashtable<?, ?>> iFilters;

   	/* May be null */  											private Socket iSocket;
	
	/* May Not be 'null' - initialized in constructor */        private Dispatcher iDispatcher;
	
	/* May Not be 'null' - initialized in constructor */        private StreamReader iStreamReader;

	/* May Not be 'null' - initialized in constructor */        private Thread iStreamReaderThread;

	/* May be 'null' - initialized in connectionMonitoringEnabled */    private Thread iHeartbeatThread;
	
	private static final int SLEEP_TIME = 10000;	// 10 sec

	private static final int WAKE_UP_SLEEP_TIME = 60000;	// 1 minute

	/* Initialized as true */                                   private boolean iContinue = true;
	
	/* Initialized as false */									private boolean iConnectionMonitoringEnabled = false;

	private boolean iIdle;								
	private Vector<Object> mListeners = new Vector<Object>();
		
	public EB_TListener() throws Exception
	{
		this(null); // use the local host address
	}

	public EB_TListener(String aHost) throws Exception
	{
		iStream = new BG_TInputStream();
		iStreamReader = new StreamReader();
		iFilters = new Vector<Hashtable<?, ?>>(10);
		iDispatcher = new Dispatcher();
		iHost = (aHost != null ? aHost : getHost());
		iWhoAmI = getProcessIdentification();
        iClient = new BGM_TClient();

        iClient.SetConnectionAddress(iHost, "EventBroker", 1, 0);

		// perform first (re)connect
		Reconnect();
		
		// Threads start only after the first Reconnect succeeded, so an unreachable broker makes
		// the constructor throw before any thread exists. Both threads are daemons and do not keep
		// the JVM alive.
		iDispatcher.start();
		iStreamReaderThread = new Thread(iStreamReader,"EB_TListener(J)");
		iStreamReaderThread.setDaemon(true);
		iStreamReaderThread.start();
	}
	
	public void Stop()
	{
		// iContinue is cleared before the socket is closed, so the IOException that the close
		// causes in StreamReader is taken as a stop rather than a lost connection, and no
		// reconnect loop starts.
		iContinue = false;
		iDispatcher.stop();
		try
		{
			if(iClient != null) iClient.CancelConnection();
		}
		catch(Throwable t)
		{
				t.printStackTrace();
		}
		try
		{
			if(iSocket != null) iSocket.close();
			
			iStreamReaderThread.interrupt();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		iSocket = null;
 	}

	public synchronized void Reconnect() throws Exception
	{
		// The broker port is fetched over RPC with a 10 s timeout on every reconnect, so a broker
		// that moved its port is still found.
		int port = ((BG_TUInt16)(BG_TUInt16)iClient.RPC(10000,"BrokerPort")).intValue();
		if(iSocket != null) iSocket.close();
		iSocket = new Socket(iHost,port);
		// TODO: this should also be controlled by property
		iSocket.setSoLinger(true, 0);
		iSocket.setKeepAlive(true);

		// read confirmation from event broker
		try
		{
			try
			{
				// The 10 s read timeout covers only the handshake. A timeout becomes the "No
				// response" exception, and the finally block resets the timeout to 0 (infinite) so
				// StreamReader's blocking read survives long idle periods.
				if(iSocket != null) iSocket.setSoTimeout(10000);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			byte[] status=new byte[2];
			BGM_TSupport.ReadBytes(iSocket,status,status.length);
			// The handshake is exactly two bytes "OK" followed by a fixed 36-byte listener ID; any
			// other status aborts the reconnect.
			if ((char)status[0] != 'O' || (char)status[1] != 'K') 
				throw new IOException("EB_TListener Reconnect:received bad status from eventbroker");

			// read the listener ID assigned by the event broker
			byte[] idbuf = new byte[36];
			BGM_TSupport.ReadBytes(iSocket,idbuf,idbuf.length);
			iID = new String(idbuf, "UTF-8");
		}
		catch(InterruptedIOException iioe)
		{
			try
			{
				if(iSocket != null) iSocket.close();
			}
			catch (IOException ce)
			{
				ce.printStackTrace();
			}
			throw new Exception("No response from EventBroker within timeout");
		}
		catch(Exception e)
		{
			try
			{
				if(iSocket != null) iSocket.close();
			}
			catch (IOException ce)
			{
				ce.printStackTrace();
			}
			throw e;
		}
		finally
		{
			try
			{
				if(iSocket != null && !iSocket.isClosed()) iSocket.setSoTimeout(0);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// Assign human readable identification to remote side for diagnostics
	    String idf = iClient.GetIdentification();
	    int localport = 0;
	    try
	    {
	    	if(iSocket != null)
	    	{
	    		localport = iSocket.getLocalPort();
	    		// A failure here is only logged; the listener keeps working without the diagnostic
	    		// name.
	    		iClient.RPC("SetListenerIdentification",new Object[] { idf, new BG_TUInt16(localport),iID });
	    	}
	    }
	    // don't propagate exception to caller, this way the client remains fully operational
	    catch(Throwable t)
	    {
	    	t.printStackTrace();
	    	System.out.println("Problem with " + idf + " " + localport);
	    }
	    // Must run after iID and the new socket are set: every known filter is registered again
	    // under the new ID and local port.
	    installFilters();
	    // Reconnect sets iContinue back to true even after Stop.
	    iContinue = true;
	}

	public void ConnectionLost()
	{
		System.out.println("EventBroker connection lost: listening to " + iHost + ":" + iSocket.getLocalPort() + " from " + iWhoAmI);
		ConnectionLost(null);
	}
    
	public synchronized void AddFilter(Hashtable<?, ?> aFilter) throws Exception
	{
		// contains() compares Hashtable contents, so an equal filter given as a different object
		// is still skipped.
		if(iFilters.contains(aFilter)) return; // do not add duplicates
		
		// add filter to eventbroker
		iClient.RPC("AddFilter",aFilter,new BG_TUInt16(iSocket.getLocalPort()),iID);

		// and add filter to listener
		iFilters.add((Hashtable)aFilter.clone());
	}
    
	/**
	 * The local copy is removed even when the broker RPC then throws.
	 */
	public synchronized void RemFilter(Hashtable<?, ?> aFilter) throws Exception
	{
		// always remove filter from listener
		if(iFilters.remove(aFilter))
		{
			// filter was known -> remove it from event broker as well
			iClient.RPC("RemFilter",aFilter,new BG_TUInt16(iSocket.getLocalPort()),iID);
		}
	}
	
	public void Broadcast(Hashtable<?, ?> aEvent) throws Exception
	{
		iClient.RPC("Broadcast",new Object[] { aEvent });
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
	 * <b>WARNING</b>: Use this function with caution because it could cause sockets to be inappropriately closed.
	 * 
	 * Enable or disable the periodic connection monitor. The monitor runs every 10 seconds, and connection monitoring should be enabled when there
	 * is a long period of time that might go by where communications are idle. If this thread is not enabled, and a long period of idle time ever
	 * goes by, this object will not know it has a bad connection until it tries to use it.
	 * 
	 * Whenever this flag is enabled, an automatic filter will be added to receive heartbeat events (even if the application itself has not
	 * registered a filter that would receive heartbeat events).
	 * @param aValue flag to enable/disable periodic monitoring
	 */
	public void setConnectionMonitoringEnabled(boolean aValue) throws Exception
	{
		// Calling this again with an unchanged value does nothing, so no second heartbeat thread
		// is started. Disabling stops the thread but leaves the Heartbeat filter in iFilters.
		if (iConnectionMonitoringEnabled == aValue)
		{
			return;
		}

		iConnectionMonitoringEnabled = aValue;
		
		if (iConnectionMonitoringEnabled)
		{
			Hashtable filter = new Hashtable(1);
			filter.put("Type",		"Heartbeat");
			this.AddFilter(filter);
			
			iHeartbeatThread = new Thread(new HeartbeatMonitor(), "Event Broker Heartbeat");
	        iHeartbeatThread.setDaemon(true);
			iHeartbeatThread.start();
		}
		else
		{
			if (iHeartbeatThread != null)
			{
				iHeartbeatThread.interrupt();
				iHeartbeatThread = null;
			}
		}
	}

	public void addConnectionListener(EB_IConnectionListener listener)
	{
		mListeners.add(listener);
	}

	public void removeConnectionListener(EB_IConnectionListener listener)
	{
		mListeners.remove(listener);
	}
	

	/**
	 * Object that periodically checks for incoming traffic on the connection to the EB. If ever a period goes by
	 * when no traffic arrives and the connection looks broken, the connection will automatically
	 * get closed by this object. The connection will then be restored through the normal mechanism in the StreamReader.
	 */
	private class HeartbeatMonitor implements Runnable
	{

	    private long iPreviousCheckTime;
	    
		public void run()
		{
	        try
	        {
	            initializeSleepMonitor();

	            while(true)
	            {
	                try
	                {
	                    // readEvent clears the flag on every received block, heartbeats included,
	                    // so the check below runs only when nothing arrived during the 10 s sleep.
	                    setIdle(true);
	                    
	                    Thread.sleep(SLEEP_TIME);
	                    
	                    // only verify connection if there has been no update
	                    // what-so-ever
	                    if (isIdle())
	                    {
	                    	checkConnection();
	                    }
	                }
	                finally
	                {
	                    // Runs even when the check is skipped. A gap over 60 s, for example about
	                    // 300 000 ms after a 5-minute suspend, leaves the old timestamp so the
	                    // next check sees the wake-up.
	                    updateSleepMonitor();
	                }
	            }
	        }
	        catch (InterruptedException e)
	        {
	            // An interrupt from setConnectionMonitoringEnabled(false) ends the thread, because
	            // the catch sits outside the loop.
	            e.printStackTrace();
	        }
		}
		
	    private void checkConnection()
	    {
	        // iSocket is null or closed when the connection is
	        // already being stopped or re-established.
	        if (iSocket == null || iSocket.isClosed())
	        {
	            return;
	        }
	    
	        // If we woke from sleep, force a socket close so that
	        // the connection gets re-established.
	        if (isWokenFromSleep())
	        {
	            // Force reconnection.
	            try
	            {
	                if (iSocket != null)
	                {
                        System.out.println("Closing event broker socket since a wake up from sleep has been detected, connecting to " + iHost + ":" + iSocket.getLocalPort() + " from "+iWhoAmI);

	                    // Closing the socket makes StreamReader's blocking read throw, which
	                    // drives the normal reconnect.
	                    iSocket.close();
	                }
	            }
	            catch (IOException e)
	            {
	                e.printStackTrace();
	            }
	            return;
	        }
	    
	        // Is this listener still known to the event broker?
	        if (isKnownListener())
	        {
	            // yes: it looks good.
	            // isKnownListener() will have done a resetSleepMonitor() as needed
	            return;
	        }
	        else
	        {
	            // no: it's a sign of a network issue.
	            
	            if (iSocket != null)
	            {
	                try
	                {
                        System.out.println("Closing event broker socket since a network issue has been detected, connecting to " + iHost + ":" + iSocket.getLocalPort() + " from "+iWhoAmI);

	                    iSocket.close();
	                }
	                catch (IOException e)
	                {
	                    e.printStackTrace();
	                }
	            }
	        }

	    }
	    
	    private void initializeSleepMonitor()
	    {
	        // Populate the iPreviousCheckTime
	        iPreviousCheckTime = System.currentTimeMillis();
	    }
	    
	    private void resetSleepMonitor()
	    {
	        // Populate the iPreviousCheckTime
	        iPreviousCheckTime = System.currentTimeMillis();
	    }
	    
	    private void updateSleepMonitor()
	    {
	        long currentTime = System.currentTimeMillis();
	        long checkDelta = currentTime - iPreviousCheckTime;
	        
	        // Do not update Time if this has been longer
	        // than the wake-up sensitivity period.
	        if (checkDelta > WAKE_UP_SLEEP_TIME)
	        {
	            return;
	        }
	    
	        // Update the last check time
	        iPreviousCheckTime = currentTime;
	    }
	    
	    private boolean isWokenFromSleep()
	    {
	        long currentTime = System.currentTimeMillis();
	        long checkDelta = currentTime - iPreviousCheckTime;
	    
	        // Update Time
	        iPreviousCheckTime = currentTime;
	    
	        if (checkDelta > WAKE_UP_SLEEP_TIME)
	        {
	            return true;
	        }
	    
	        return false;
	    }
	    
	    private boolean isKnownListener()
	    {
	        try
	        {
	            if (isWokenFromSleep())
	            {
	                return false;
	            }
	            
	            // Allow a long timeout: although this call is typically very fast,
	            // waiting for a reply can occasionally be slow.
	            Boolean bRet = (Boolean) iClient.RPC(30000, "IsKnownListener", new Object[]{iID});
	            
	            // Reset after the reply so the up to 30 s spent waiting is not taken as a sleep
	            // gap.
	            resetSleepMonitor();
	            
	            return bRet.booleanValue();
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	            return false;
	        }
	        
	    }
	    
	}

	


	
	///////////////////////////////////////////////////////////////////////////////////////////

	protected void ConnectionLost(Exception aCause)
	{
		String msg = iWhoAmI + " lost connection";
		if(aCause!=null)
		{
			String name = aCause.getClass().getName();
			// For example, "java.net.SocketException" becomes "net.SocketException".
			if(name.startsWith("java.")) name = name.substring(5);
			msg+= " "+name;
			msg+= " "+aCause.getMessage();
		}
		printMessage(msg);
		// IDs 0 (lost) and 1 (restored) must match the switch in fireConnectionEvent.
		fireConnectionEvent(new EB_TConnectionEvent(this,0)); // 0: connection lost
	}
	
	protected void Reconnected()
	{
		printMessage(iWhoAmI + " reconnected");
		fireConnectionEvent(new EB_TConnectionEvent(this,1)); // 1: connection re-established
	}
	
	protected void Dispatch(Hashtable<?, ?> aEvent)
	{
		// Events that arrive after Stop, or while no handler is set, are dropped.
		if(iContinue)
		{
			if(iHandler != null)
			{
				iHandler.HandleEvent(aEvent);
			}
		}
	}
	
	protected void fireConnectionEvent(EB_TConnectionEvent aConnectionEvent)
	{
		
		Object[] listeners = null;
		
		// The listeners are copied under the Vector's lock so callbacks can add or remove
		// listeners. Callbacks run in reverse order of registration, and one listener's exception
		// does not stop the others.
		synchronized(mListeners)
		{
			listeners = new Object[mListeners.size()];
			mListeners.toArray(listeners);
		}
		
		for (int i = listeners.length - 1; i >= 0; --i)
		{
			try
			{
				Object listener = listeners[i];
				if(listener instanceof EB_IConnectionListener)
				{
					
					switch (aConnectionEvent.getID())
					{
						case 0:
							((EB_IConnectionListener)listener).connectionLost(aConnectionEvent);
							break;
					
						case 1:
							((EB_IConnectionListener)listener).connectionRestored(aConnectionEvent);
							break;
					}
				}	
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Install filters on the event broker; this is part of reconnecting, so we only do this if we ever added a filter, either a filter received from a client
	 * or one that was added by enabling connection monitoring.
	 *
	 * @throws Exception
	 */
	private void installFilters() throws Exception
	{
		if(!iFilters.isEmpty())
		{
			BG_TUInt16 localPort = new BG_TUInt16(iSocket.getLocalPort());
	
			// register all known filters for this listener with the event broker
			iClient.RPC("AddFilters",iFilters, localPort, iID);
		}
	}
	
	private synchronized void setIdle(boolean idle)
	{
	    iIdle = idle;
	}
	
	private synchronized boolean isIdle()
	{
	    return iIdle;
	}
	
	private Hashtable<?, ?> readEvent(BGM_TBuf buf) throws IOException
	{
		Hashtable<?, ?> event;
		BGM_TSupport.ReadBlock(iSocket,buf);
		// Any received block, not only heartbeats, counts as proof the connection is alive.
		setIdle(false);
		// deliver to listener
		iStream.SetInputStream(new ByteArrayInputStream(buf.GetBuffer()));
		event = (Hashtable<?, ?>)iStream.ReadObject();
		return event;
	}
	
	/**
	 * The "bg.server" property if set, otherwise the local host address, otherwise "localhost".
	 */
	private static String getHost()
	{
		String host = System.getProperty("bg.server");
		
		if (host == null)
		{
			try
			{
				host = InetAddress.getLocalHost().getHostAddress();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		
		if (host == null)
		{
			host = "localhost";
		}
		
		return host;
	}

	private static String getProcessIdentification()
	{
		StringBuilder buff = new StringBuilder();
		
		String hostName = BG_TUtils.HostName(); // can be null
		if (hostName != null)
		{
			buff.append(hostName);
		}

		// The space is only added after a host name, giving "host clientidf" or "host pid=…".
		if (buff.length() > 0)
		{
			buff.append(" ");
		}
		
		String clientIdf = System.getProperty("bgmware.clientidf");
		
		if (clientIdf != null)
		{
			buff.append(clientIdf);
		}
		else
		{
			buff.append("pid="+BG_TUtils.ProcessID());
		}
		
		return buff.toString();
	}
	
	private static void printMessage(String aMsg)
	{
		// A new formatter on each call, because SimpleDateFormat is not safe to share across the
		// calling threads.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
		System.err.println(df.format(new Date()) + ": " + aMsg);
	}


	///////////////////////////////////////////////////////////////////////////////////////////
	// This listens to an eventbrokerconnection and puts events in an internal queues where
	// the dispatcher takes them from.
	private class StreamReader implements Runnable
	{
        
		public void run()
		{
			BGM_TBuf buf = new BGM_TBuf();

			while(iContinue)
			{
				Hashtable<?, ?> event = null;
				try
				{
					event = readEvent(buf);
					
					// A buffer grown beyond 1048576 bytes (1 MB) by one large event is replaced,
					// so that memory is not held for the life of the reader.
					if ((buf.GetBuffer() != null) && (buf.GetBuffer().length > 1048576))
					{
						// re-create our buffer to release extra memory once
						// it has grown larger than 1 MB
						buf = new BGM_TBuf();
					}

					// NOTE: Catch all exceptions here so we don't stop reading the events from the event-broker.
				}
				catch (IOException e)
				{
					e.printStackTrace();

					// End of file. Obtain a new connection. Keep on trying
					if (iContinue)
					{
						ConnectionLost(e);

						while (iContinue)
						{
							try
							{
								// Retried every 1.5 s until it succeeds or iContinue is cleared; a
								// shutdown in progress stops listening for good.
								Reconnect();
								Reconnected();
								break;
							}
							catch(BGM_TProxy.BGM_EShutdownInProgress bgm_esip)
							{
								printMessage(iWhoAmI + " stopped listening, shutdown in progress: " + bgm_esip.getMessage());
								// stop listening too
								iContinue = false;
							}
							catch(Exception inte)
							{
								inte.printStackTrace();
								printMessage(iWhoAmI + " failed to reconnect: " + inte.getMessage());
								try
								{
									// An interrupt from Stop only cuts the wait short; the loop
									// rechecks iContinue.
									Thread.sleep(1500);
								}
								catch (InterruptedException ie1)
								{
									//nothing to do
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					
					printMessage(iWhoAmI + " failed to read and dispatch an event broker event: " + e.getMessage());
				}

				// put event in dispatcher
				if(iContinue)
				{
					// Put event in iDispatcher (if there's one read!!)
					if (event != null)
					{
						iDispatcher.addEvent(event);
					}
				}
			}
			
			System.out.println(iWhoAmI + " " + Thread.currentThread().getName() + ": run(thread) stopped.");
		}
		
	}

	///////////////////////////////////////////////////////////////////////////////////////////

	 private class Dispatcher implements Runnable
	 {
		private Vector<Hashtable<?, ?>> iEvents;
	  	private boolean iContinueDispatching = true;

		public Dispatcher()
		{
		  iEvents = new Vector<Hashtable<?, ?>>(10);
		}

		public void start()
		{
		  Thread thread = new Thread(this,"TDispatcher(J)");
		  thread.setDaemon(true);
		  thread.start();
		}

		public synchronized void stop()
		{
		  iContinueDispatching = false;
		  notifyAll();
		}

		public synchronized void addEvent(Hashtable<?, ?> aEvent)
		{
		  iEvents.addElement(aEvent);
		  notifyAll();
		}

		public void run()
		{
		  while(iContinueDispatching)
		  {
		       try
		       {
		       		Hashtable<?, ?> event = getEvent();     
		       		// notify dispatch method of eventbrokerlistener of new event
      		   		if(event != null) Dispatch(event);
		       }
		       catch(Exception e)
		       {
				    // A handler exception is logged and does not end the dispatcher thread.
				    e.printStackTrace(); // catch exceptions trown by caller
				    EB_TListener.printMessage(iWhoAmI + "-Dispatcher:Exception caught");
		       }
		  }
		  
		  System.out.println(iWhoAmI + " " + Thread.currentThread().getName() + ": run(thread) stopped.");
		}

		/**
		 * Events are handed out in arrival order. Null is returned once stopped, and events still
		 * queued are dropped.
		 */
		private synchronized Hashtable<?, ?> getEvent() throws Exception
		{
		      while(iContinueDispatching && iEvents.isEmpty()) wait();

		      Hashtable<?, ?> event = null;
			  
		      if(iContinueDispatching)
		      {
			   event = iEvents.firstElement();
			   iEvents.removeElementAt(0);
		      }
  
		      return event;
		}
   	}
}

/*
	Description: This class listens for and receives events from the BGEventBroker

*/
