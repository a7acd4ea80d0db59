package com.ralletor.bg.core.server.gen.eb;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;

import java.util.Hashtable;
import java.util.Vector;

/*  Singleton EB listener that distributes incoming events to any number of registered handlers.
 *  It overrides SetHandler for that purpose, and signals its handlers with a 'TTQ' event when
 *  EB stays unreachable after the connection was lost.
 */
public class BG_TEBListener extends EB_TListener implements EB_IHandler
{
	// 'STOP THE QUEUE' NOTIFICATION, SENT TO THE HANDLERS WHEN THE CONNECTION TO EB STAYS LOST
	public static final String sTTQ = "TTQ";

	private static volatile BG_TEBListener sInstance;
	private static String sHost=null;
	private boolean iWatcherEnabled = true;
	private boolean iEBUnReachable = false;
	// Only the watcher started by the most recent connection loss may act.
	private volatile int iWatcherGeneration = 0;

	// Registered EB listeners that want to be informed of new events
	@SuppressWarnings("unchecked")
	private Vector<EB_IHandler> iListeners=new Vector<EB_IHandler>(20);


	/**
	 * Tells the to-be-created instances what the host is. Used to decouple generic and specific code.
	 *
	 * @param theHost
	 */
	public static void SetHost(String theHost) {
		sHost = theHost;
		System.out.println("BG_TEBListener:SetHost to "+sHost);
	}


	public static BG_TEBListener GetInstance() throws Exception {
		if (sInstance == null) {
			synchronized(BG_TEBListener.class) {
				if (sInstance == null) {
					// Instances cannot be created before SetHost has supplied a host.
					if (sHost == null)  throw new Exception("BG_TEBListener:Host: "+sHost);
					System.out.println("Instantiating BG_TEBListener instance towards " + sHost);
					sInstance = new BG_TEBListener(sHost);
				}
			}
		}
		return sInstance;
	}

	private BG_TEBListener(String theHost) throws Exception {
		super(theHost);
		// super.SetHandler is used because this class's SetHandler only adds to iListeners. This
		// makes the listener itself the one handler of EB_TListener, so every event goes through
		// HandleEvent.
		super.SetHandler(this);
	}


	// Enables or disables the watcher that is started when the connection to EB is lost.
	public void setWatcherEnabled(boolean enabled) {
		iWatcherEnabled = enabled;
	}


	// Registers an additional handler instead of replacing the one at EB_TListener.
	@Override
	public void SetHandler(EB_IHandler listener) {
		AddEBListener(listener); // for now this behaves exactly the same as AddEBListener
	}

	public void AddEBListener(EB_IHandler listener) {
		synchronized(iListeners) {
			iListeners.add(listener);
		}
	}

	public void RemoveEBListener(EB_IHandler listener) {
		synchronized(iListeners) {
			iListeners.removeElement(listener);
		}
	}

	/**
	 * Passes the event on to all registered listeners.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void HandleEvent(Hashtable<?, ?> hUpdates)
	{
		// The size is read without the lock only as a shortcut; the copy below is taken under the
		// lock.
		if (iListeners.size() <= 0) return;

		// Collect listeners outside of iListeners lock to avoid
		// deadlock (consider adding a listener and something
		// else holds the listeners lock, but some other listener
		// tries to pass an incoming event)
		Object x=null;
		EB_IHandler theList[]=null;
		synchronized(iListeners) {
			theList=new EB_IHandler[iListeners.size()];
			iListeners.copyInto(theList);
		}
		// send to listeners.
		for (int i=0;i<theList.length;i++) {
			try {
				// A throwing handler is logged, and the remaining handlers still receive the
				// event.
				theList[i].HandleEvent(hUpdates);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}




   /***** RELATED TO DETECTING AN ABSENCE OF A CONNECTION *****/

	@Override
	protected void ConnectionLost(Exception ex)
	{
		super.ConnectionLost(ex);

		iEBUnReachable = true;

		if (iWatcherEnabled)
		{
			// start a watcher that signals the listeners if EB stays unreachable
			iWatcherGeneration++;
			Thread aWatcher = new Thread (new BG_TEBWatcher());
			aWatcher.start();
		}
	}

	@Override
	public void Reconnected()
	{
		super.Reconnected();
		iEBUnReachable = false;
	}



	// After 10 seconds, if EB is still unreachable, stops this listener and sends a 'TTQ' event to the listeners.
	private class BG_TEBWatcher implements Runnable
	{
		private final int iGeneration = iWatcherGeneration;

		@Override
		public void run() {
			try {Thread.sleep(10 * 1000);} catch (Exception ex) {}
			// Reconnected clears this flag, so a reconnect within the 10 s cancels the TTQ.
			if (iEBUnReachable && iGeneration == iWatcherGeneration)
			{
				Hashtable hmakeTTQ = new Hashtable(1);
				hmakeTTQ.put(sTTQ, Boolean.TRUE);

				Stop();
				// Handlers receive TTQ after this listener has been stopped.
				HandleEvent(hmakeTTQ);
				sInstance = null; // a new instance is created on the next GetInstance()
			}
		}
	}


}
