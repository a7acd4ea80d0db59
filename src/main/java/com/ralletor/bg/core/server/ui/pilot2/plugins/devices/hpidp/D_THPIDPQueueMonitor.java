/*
 * Keeps a local copy of one device's job queue and status properties, and tells registered
 * listeners when a refresh replaces them. refresh starts a SwingWorker that waits on two
 * asynchronous proxy requests away from the calling thread. In done it merges the status into the
 * shared property table, swaps in the new queue vector and fires one CHANGED queue event. The
 * observer passed to refresh gets 1 when the worker is created, then 0 after success or 2 after
 * any failure. On failure the queue is emptied but the earlier properties stay.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.hpidp;

import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IQueueStateObserver;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

public class D_THPIDPQueueMonitor
{
	private DEV_TDevice mDevice;
	private DEV_TProxy mProxy;
	/**
	 * Each refresh replaces this vector as a whole instead of editing it in place, so a vector
	 * obtained earlier from getQueue keeps the old entries.
	 */
	private Vector<Hashtable<String, Object>> mQueue = new Vector<Hashtable<String, Object>>();
	/**
	 * Only grows or overwrites: a refresh updates the keys it receives and never removes keys that
	 * are missing from the new status.
	 */
	private Hashtable<String, Object> mProperties = new Hashtable<String, Object>();
	/**
	 * Holds queue and connection listeners in one list as class/listener pairs; each fire method
	 * picks its entries by class.
	 */
	private EventListenerList mListeners = new EventListenerList();

	public D_THPIDPQueueMonitor(DEV_TDevice device, DEV_TProxy proxy)
	{
		mDevice = device;
		mProxy = proxy;
	}

	public void addQueueListener(QueueListener listener)
	{
		mListeners.add(QueueListener.class, listener);
	}

	public void removeQueueListener(QueueListener listener)
	{
		mListeners.remove(QueueListener.class, listener);
	}

	public void addConnectionListener(ConnectionListener listener)
	{
		mListeners.add(ConnectionListener.class, listener);
	}

	public void removeConnectionListener(ConnectionListener listener)
	{
		mListeners.remove(ConnectionListener.class, listener);
	}

	public DEV_TDevice getDevice()
	{
		return mDevice;
	}
	
	public Vector<Hashtable<String, Object>> getQueue()
	{
		return mQueue;
	}

	public Hashtable<String, Object> getProperties()
	{
		return mProperties;
	}

	/**
	 * Linear scan that compares each entry's "ID" value and returns the first matching position,
	 * or -1. A null printJobID throws NullPointerException at the first entry, while an empty
	 * queue returns -1 without touching it.
	 */
	public int indexOf(String printJobID)
	{
		for (int i = 0; i < mQueue.size(); i++)
			if (printJobID.equals(mQueue.get(i).get("ID")))
				return i;
		return -1;
	}

	public void refresh(D_IQueueStateObserver observer)
	{
		try
		{
			// The Retriever constructor already notifies the observer, so a null observer fails
			// here, and the catch below only prints it.
			new Retriever(observer).execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void dispose()
	{
	}

	protected void fireQueueEvent(QueueEvent event)
	{
		Object[] listeners = mListeners.getListenerList();
		// getListenerList returns alternating class and listener slots, so stepping back by two
		// from length-2 visits every pair and notifies the most recently added listener first.
		// Operation codes outside the four constants reach no listener.
		for (int i = listeners.length-2; i >= 0; i -= 2)
			if (listeners[i] == QueueListener.class)
				switch (event.getOperation())
				{
				case QueueEvent.ADDED:
					((QueueListener)listeners[i+1]).queueAdded(event);
					break;
				case QueueEvent.UPDATED:
					((QueueListener)listeners[i+1]).queueUpdated(event);
					break;
				case QueueEvent.REMOVED:
					((QueueListener)listeners[i+1]).queueRemoved(event);
					break;
				case QueueEvent.CHANGED:
					((QueueListener)listeners[i+1]).queueChanged(event);
					break;
				}
	}

	protected void fireConnectionEvent(ConnectionEvent event)
	{
		Object[] listeners = mListeners.getListenerList();
		// Same backward walk over the pairs as fireQueueEvent; IDs other than the two constants
		// are ignored.
		for (int i = listeners.length-2; i >= 0; i -= 2)
			if (listeners[i] == ConnectionListener.class)
				switch (event.getID())
				{
				case ConnectionEvent.CONNECTION_LOST:
					((ConnectionListener)listeners[i+1]).connectionLost(event);
					break;
				case ConnectionEvent.CONNECTION_RESTORED:
					((ConnectionListener)listeners[i+1]).connectionRestored(event);
					break;
				}
	}

    private Hashtable<String, Object> retrieveProperties() throws Exception
    {
    	Map<String, ?> properties;
    	// Blocks until the proxy's future completes; this runs only from doInBackground, off the
    	// event thread. Copying into a Hashtable throws NullPointerException if the status map
    	// holds a null key or value, which sends the refresh down the failure path.
    	properties = mProxy.getJDFDeviceStatusAsync(mDevice).get();
    	return new Hashtable<String, Object>(properties);
    }

	private Vector<Hashtable<String, Object>> retrieveQueue() throws Exception
	{
		List<Map<String, Object>> queue;
		queue = mProxy.getJDFDeviceQueueAsync(mDevice).get();
		// Sized to the reply length. Each entry map is copied into its own Hashtable, under the
		// same null rule as the properties.
		Vector<Hashtable<String, Object>> result = new Vector<Hashtable<String, Object>>(queue.size());
		for (Map<String, Object> entry : queue)
			result.add(new Hashtable<String, Object>(entry));
		return result;
	}

	private class Retriever extends SwingWorker<Hashtable<String, Object>, Void>
	{
		private D_IQueueStateObserver mObserver;

		public Retriever(D_IQueueStateObserver observer)
		{
			mObserver = observer;
			// Runs on the thread that calls refresh, before execute starts the background work.
			mObserver.queueStateUpdate(D_THPIDPQueueMonitor.this, mDevice, 1);
		}

		protected Hashtable<String, Object> doInBackground() throws Exception
		{
			// Bundles both results under fixed keys so done can take them apart. If either request
			// throws, get in done rethrows the error wrapped and the failure branch runs.
			Hashtable<String, Object> result = new Hashtable<String, Object>();
			result.put("properties", retrieveProperties());
			result.put("queue", retrieveQueue());
			return result;
		}

		/**
		 * Runs on the Swing event thread after doInBackground ends, so listener and observer
		 * callbacks arrive there.
		 */
		protected void done()
		{
			try
			{
				Hashtable<String, Object> result;
				result = get();
				Hashtable<String, Object> properties;
				properties = (Hashtable<String, Object>)result.get("properties");
				Vector<Hashtable<String, Object>> queue;
				queue = (Vector<Hashtable<String, Object>>)result.get("queue");
	
				// Update properties.
				for (Map.Entry<String, Object> entry : properties.entrySet())
				{
					String name = entry.getKey();
					// Reads the previous value before overwriting it, so the change notification
					// carries both; for a key seen for the first time oldValue is null.
					Object oldValue = mProperties.get(name);
					Object newValue = entry.getValue();
					mProperties.put(name, newValue);
					firePropertyChange(name, oldValue, newValue);
				}
	
				// Update queue.
				mQueue = queue;
				// One CHANGED event, with index -1 and no entries, tells listeners the whole queue
				// was replaced; the refresh path fires no ADDED, UPDATED or REMOVED events.
				fireQueueEvent(new QueueEvent(D_THPIDPQueueMonitor.this, QueueEvent.CHANGED));

				// Notify the observer that the update is done.
				mObserver.queueStateUpdate(D_THPIDPQueueMonitor.this, mDevice, 0);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// On failure the queue is cleared so listeners stop showing old jobs, while
				// mProperties keeps its last values.
				mQueue = new Vector<Hashtable<String, Object>>();
				fireQueueEvent(new QueueEvent(D_THPIDPQueueMonitor.this, QueueEvent.CHANGED));
				mObserver.queueStateUpdate(D_THPIDPQueueMonitor.this, mDevice, 2);
			}
		}
	}

	/**
	 * Describes one queue change: the operation constant, the affected position, and the new and
	 * previous entry maps. The two-argument form leaves the index at -1 and both entries null.
	 */
	public static class QueueEvent extends EventObject
	{
		public static final int ADDED = 0;
		public static final int UPDATED = 1;
		public static final int REMOVED = 2;
		public static final int CHANGED = 3;
		private int mOperation, mIndex;
		private Hashtable<String, Object> mQueue, mOldQueue;

		public QueueEvent(Object source, int operation)
		{
			this(source, operation, -1, null);
		}

		public QueueEvent(Object source, int operation, int index, Hashtable<String, Object> queue)
		{
			this(source, operation, index, queue, null);
		}

		public QueueEvent(Object source, int operation, int index, Hashtable<String, Object> queue, Hashtable<String, Object> oldQueue)
		{
			super(source);
			mOperation = operation;
			mIndex = index;
			mQueue = queue;
			mOldQueue = oldQueue;
		}

		public int getOperation() { return mOperation; }
		public int getIndex() { return mIndex; }
		public Hashtable<String, Object> getQueueEntry() { return mQueue; }
		public Hashtable<String, Object> getOldQueueEntry() { return mOldQueue; }
	}

	public static interface QueueListener extends EventListener
	{
		public void queueAdded(QueueEvent event);
		public void queueUpdated(QueueEvent event);
		public void queueRemoved(QueueEvent event);
		public void queueChanged(QueueEvent event);
	}

	/**
	 * A non-static inner class, so creating one needs an enclosing monitor instance, unlike
	 * QueueEvent.
	 */
	public class ConnectionEvent extends EventObject
	{
		public static final int CONNECTION_LOST = 0;
		public static final int CONNECTION_RESTORED = 1;
		private int mID;

		public ConnectionEvent(Object source, int id)
		{
			super(source);
			mID = id;
		}

		public int getID()
		{
			return mID;
		}
	}

	public static interface ConnectionListener extends EventListener
	{
		public void connectionLost(ConnectionEvent event);
		public void connectionRestored(ConnectionEvent event);
	}
}
