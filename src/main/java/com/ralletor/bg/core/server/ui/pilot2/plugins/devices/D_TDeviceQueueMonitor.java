package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

/**
 * This class implements a queue monitor for a device
 * that posts an event on a queue change
 */
public class D_TDeviceQueueMonitor {
	static {
		// This runs once when the class loads and registers the broker filter for "DEV" events; a
		// failure is only printed and does not stop the class from loading.
		try {
			// register the event broker filter for device events
			Hashtable<String, String> filter = new Hashtable<String, String>();
			filter.put("Type", "DEV");
			BG_TEBListener.GetInstance().AddFilter(filter);
		}
		catch (Exception e)	{
			e.printStackTrace();
		}
	}

	// the corresponding device
	protected DEV_TDevice mDevice = null;

	// the corresponding device proxy implementation
	protected DEV_TProxy mProxy = null;

	// the file server proxy 
	protected FS_TProxy mFSProxy = null; 
	
	// the queue
	protected Vector<Hashtable<String, Object>> mQueue = new Vector<Hashtable<String,Object>>();
	
	// the EB handler
	protected EventBrokerHandler mEventBrokerHandler = null;

	// the list of listeners
	protected EventListenerList mListeners = new EventListenerList(); 
	
	// flag describing whether the queue monitor is active: 
	// only if the queue monitor is active the queue 
	// will be refreshed 
	protected boolean mActive = true;
	
	/**
	 * @param device
	 */
	public D_TDeviceQueueMonitor(final DEV_TDevice device, final DEV_TProxy proxy)
	{
		this(device, proxy, null); 
	}
	
	/**
	 * @param device
	 */
	public D_TDeviceQueueMonitor(final DEV_TDevice device, final DEV_TProxy proxy, final FS_TProxy fsproxy)
	{
		mDevice = device;
		mProxy = proxy;
		mFSProxy = fsproxy;

		// create the EB handler
		mEventBrokerHandler = new EventBrokerHandler();

		// activate the queue monitor		 
		mActive = true;

		// subscribe for the queue changed events
		try
		{
			// Each monitor registers its own handler, and it stays registered until dispose()
			// removes it.
			BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * @param listener
	 */
	public void addQueueListener(QueueListener listener)
	{
		mListeners.add(QueueListener.class, listener);						
	}

	/**
	 * @param listener
	 */
	public void removeQueueListener(QueueListener listener)
	{
		mListeners.remove(QueueListener.class, listener);			
	}

	/**
	 * @param listener
	 */
	public void addConnectionListener(ConnectionListener listener)
	{
		mListeners.add(ConnectionListener.class, listener);						
	}

	/**
	 * @param listener
	 */
	public void removeConnectionListener(ConnectionListener listener)
	{
		mListeners.remove(ConnectionListener.class, listener);			
	}
	
	/**
	 * @return the associated device
	 */
	public DEV_TDevice getDevice()
	{
		return mDevice;
	}
	
	/**
	 * @param device the device to set
	 */
	public void setDevice(DEV_TDevice device)
	{
		mDevice = device;
	}

	/**
	 * @return the queue
	 */
	public Vector<Hashtable<String, Object>> getQueue()
	{
		// This returns the live vector, not a copy. After a failed retrieval, done() replaces
		// mQueue, so a reference taken earlier keeps the old vector.
		return mQueue;
	}			
	
	/** 
	 * get the index of the queue entry with this UUID
	 * @param UUID the ID of the queue entry
	 * @return the index or -1 if no queue entry with this ID exists
	 */
	public int indexOf(final String UUID)
	{
		// UUID must not be null. The first entry whose "ID" property equals it wins.
		for (int i = 0; i < mQueue.size() ; i++)
			if (UUID.equals(mQueue.get(i).get("ID")))
				return i;
		return -1;
	}
	
	/**
	 * @param observer
	 * @param atomic
	 */
	public void refresh(final D_IQueueStateObserver observer, final boolean atomic)
	{
		// While the monitor is inactive, refresh does nothing and the observer is not notified at
		// all.
		if (mActive)
			new QueueRetriever(observer, atomic).execute();
	}
	
	/** 
	 * @param active
	 */
	public void setActive(final boolean active)
	{		
		mActive = active;
	}

	/**
	 * dispose the queue monitor
	 */
	public void dispose()
	{
		try
		{
			BG_TEBListener.GetInstance().RemoveEBListener(mEventBrokerHandler);	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/** 
	 * fire a queue event
	 * @param event
	 */
	protected void fireQueueEvent(QueueEvent event)
	{			
		// EventListenerList stores class and listener pairs; walking from the end in steps of 2
		// notifies the most recently added listener first.
		Object[] listeners = mListeners.getListenerList();			
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
        	if (listeners[i] == QueueListener.class)
        	{            		
        		// Operation codes other than the four known ones are ignored.
        		switch (event.getOperation())
        		{
        			case QueueEvent.ADDED:
        				((QueueListener)listeners[i + 1]).queueAdded(event);
        				break;
        			case QueueEvent.REMOVED:
        				((QueueListener)listeners[i + 1]).queueRemoved(event);
        				break;
        			case QueueEvent.UPDATED:
        				((QueueListener)listeners[i + 1]).queueUpdated(event);
        				break;
        			case QueueEvent.CHANGED:
        				((QueueListener)listeners[i + 1]).queueChanged(event);
        				break;
        			default:	
        				break;
        		}
        	}
        }
	}
	
	/** 
	 * fire a connection event
	 * @param event
	 */
	protected void fireConnectionEvent(ConnectionEvent event)
	{			
		Object[] listeners = mListeners.getListenerList();			
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
        	if (listeners[i] == ConnectionListener.class)
        	{            		
        		switch (event.getID())
        		{
        			case ConnectionEvent.CONNECTION_LOST:
        				((ConnectionListener)listeners[i + 1]).connectionLost(event);
        				break;
        			case ConnectionEvent.CONNECTION_RESTORED:
        				((ConnectionListener)listeners[i + 1]).connectionRestored(event);
        				break;
        			default:	
        				break;
        		}
        	}
        }
	}
    
    /**
     * @param eventBrokerEvent
     */
    protected void handleEventLater(final Hashtable<?, ?> eventBrokerEvent)
    {
    	// This defers handling to the Swing event thread, where handleEventBrokerEventLater runs.
    	SwingUtilities.invokeLater(new EventHandler(eventBrokerEvent));
    }
	
    /**
     * @param force
     * @return the update
     * @throws Exception
     */
    protected synchronized Hashtable<String, Object> retrieveQueueInBackground(final boolean force) throws Exception
    {
    	// In this class the hooks do nothing. Retrieval returns null, so done() passes null to
    	// retrieveQueueDone. The hooks are synchronized on the monitor, so background retrieval
    	// and event handling do not interleave.
    	return null;
    }
    
    /**
     * @param update
     */
    protected synchronized void retrieveQueueDone(final Hashtable<String, Object> update)
    {    	
    }
            
    /**
	 * @param eventBrokerEvent
     */
    protected synchronized void handleEventBrokerEvent(final Hashtable<?, ?> eventBrokerEvent)
    {
    } 
    
    /**
	 * @param eventBrokerEvent
     */
    protected synchronized void handleEventBrokerEventLater(final Hashtable<?, ?> eventBrokerEvent)
    {
    }     
    
	/**
	 *
	 */
	public interface QueueListener extends EventListener {
		
		/**
		 * @param event
		 */
		public void queueAdded(QueueEvent event);
		
		/**
		 * @param event
		 */
		public void queueUpdated(QueueEvent event);
		
		/**
		 * @param event
		 */
		public void queueRemoved(QueueEvent event);				
		
		/**
		 * @param event
		 */
		public void queueChanged(QueueEvent event);				
	}

	/**
	 *
	 */
	public interface ConnectionListener extends EventListener {
		
		/**
		 * @param event
		 */
		public void connectionLost(ConnectionEvent event);
		
		/**
		 * @param event
		 */
		public void connectionRestored(ConnectionEvent event);
	}	
	
	/**
	 *
	 */
	public static class QueueEvent extends EventObject {
		
		// queue operations
		public final static int ADDED = 0;
		/**
		 * fireQueueEvent dispatches on these codes, so each must keep a distinct value.
		 */
		public final static int UPDATED = 1;
		public final static int REMOVED = 2;
		public final static int CHANGED = 3;
		
		// the queue operation
		private int mOperation = -1;
		
		// the index of the queue entry
		private int mIndex = -1;
		
		// the associated queue entry or null
		private Hashtable<String, Object> mQueue = null;
			
		// the previous queue entry or null
		private Hashtable<String, Object> mOldQueue = null;
		
		/**
		 * @param source
		 * @param operation
		 */
		public QueueEvent(final Object source, final int operation)
		{
			// Index -1 and a null entry are used for CHANGED, where listeners reread the whole
			// queue from the monitor.
			this(source, operation, -1, null);
		}
		
		/**
		 * @param source
		 * @param operation
		 * @param index
		 * @param queue
		 */
		public QueueEvent(final Object source, final int operation, final int index, final Hashtable<String, Object> queue)
		{
			this(source, operation, index, queue, null);
		}
		
		/**
		 * @param source
		 * @param operation
		 * @param index
		 * @param queue
		 * @param oldQueue
		 */
		public QueueEvent(final Object source, final int operation, final int index, final Hashtable<String, Object> queue, final Hashtable<String, Object> oldQueue)
		{
			super(source);			
			mOperation = operation;
			mIndex = index;
			mQueue = queue;
			mOldQueue = oldQueue;
		}	
		
		/**
		 * @return the operation
		 */
		public int getOperation()
		{
			return mOperation;
		}		
		
		/**
		 * @return the index
		 */
		public int getIndex()
		{
			return mIndex;
		}
		
		/**
		 * @return the associated queue entry or null
		 */
		public Hashtable<String, Object> getQueueEntry()
		{
			return mQueue;
		}
		
		/**
		 * @return the previous queue entry or null
		 */
		public Hashtable<String, Object> getOldQueueEntry()
		{
			return mOldQueue;
		}
	}

	/**
	 *
	 */
	public class ConnectionEvent extends EventObject {
		
		// connection events
		public final static int CONNECTION_LOST = 0;
		/**
		 * fireConnectionEvent dispatches on these IDs, so they must stay distinct.
		 */
		public final static int CONNECTION_RESTORED = 1;
		
		// the ID
		private int mID = -1;
		
		/**
		 * @param source
		 * @param ID
		 */
		public ConnectionEvent(final Object source, final int ID)
		{
			super(source);			
			mID = ID;
		}
		
		/**
		 * @return the id
		 */
		public int getID()
		{
			return mID;
		}
	}
		
	/**
	 * the class to retrieve the queue state in the background
	 */
	private class QueueRetriever extends SwingWorker<Hashtable<String, Object>, Void>	{
		
		private D_IQueueStateObserver mObserver = null;		
		private boolean mForce = false;
		
		/**
		 * @param observer
		 * @param force
		 */
		public QueueRetriever(final D_IQueueStateObserver observer, final boolean force)
		{
			super();
			// The observer must not be null. It is told state 1 right here, on the thread calling
			// refresh, before the worker starts.
			mObserver = observer;						
			mForce = force;
			// state 1: refreshing
			mObserver.queueStateUpdate(D_TDeviceQueueMonitor.this, mDevice, 1);			
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.SwingWorker#doInBackground()
		 */
		protected Hashtable<String, Object> doInBackground() throws Exception
		{
			// This runs on a worker thread; its result reaches done() on the event thread.
			return retrieveQueueInBackground(mForce);
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.SwingWorker#done()
		 */
		protected void done()
		{
			try
			{
				// get() rethrows any failure from doInBackground as an ExecutionException, which
				// lands in the catch below.
				Hashtable<String, Object> update = get();										
				retrieveQueueDone(update);
				fireQueueEvent(new QueueEvent(D_TDeviceQueueMonitor.this, QueueEvent.CHANGED));
				// state 0: ok
				mObserver.queueStateUpdate(D_TDeviceQueueMonitor.this, mDevice, 0);
			}
			catch (Exception e)
			{
				// On failure the queue is replaced by an empty vector and CHANGED is fired, so the
				// views clear before the observer gets state 2.
				e.printStackTrace();
				
				// we set the queue to be empty
				mQueue = new Vector<Hashtable<String,Object>>();	
					
				// fire the queue event
				fireQueueEvent(new QueueEvent(D_TDeviceQueueMonitor.this, QueueEvent.CHANGED));
				// state 2: error
				mObserver.queueStateUpdate(D_TDeviceQueueMonitor.this, mDevice, 2);
			}			
		}				
	}	
	
	/**
	 * handle the event later
	 */
	private class EventHandler implements Runnable {
		
		// the event
		private Hashtable<?, ?> mEvent = null;
		
		/**
		 * @param event
		 */
		public EventHandler(final Hashtable<?, ?> event)
		{
			super();
			mEvent = event;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			// This runs on the Swing event thread because handleEventLater posts it through
			// invokeLater.
			handleEventBrokerEventLater(mEvent);
		}

	}
	
	/**
	 *
	 */
	private class EventBrokerHandler implements EB_IHandler
	{
					
	    /* (non-Javadoc)
	     * @see com.ralletor.bg.core.server.eventbroker.EB_IHandler#HandleEvent(java.util.Hashtable)
	     */
		public void HandleEvent(Hashtable<?, ?> eventBrokerEvent)
	    {
			// return if the event is not of the type "DEV"
	    	if (!"DEV".equals(eventBrokerEvent.get("Type")))
	    		return;  
	    	
	    	// handle the event
	    	handleEventBrokerEvent(eventBrokerEvent);
	    }       	
	}
}
