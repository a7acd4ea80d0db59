package com.ralletor.bg.core.server.containerserver.monitor;

import com.ralletor.bg.core.server.containerserver.server.CW_IIF;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Monitors the container from the containerserver.
 */

public class CW_TContainerMonitor 
{
	private CW_TProxy mProxy;
	private BG_TEBListener mEventBroker;
	private EventBrokerHandler mEventBrokerHandler;
	private Vector<CW_IContainerListener> mListeners;
	/**
	 * Cache of containers keyed by container name. Null means not loaded yet, and broker messages
	 * are ignored while it is null.
	 */
	private Hashtable<String,Hashtable<String,Object>> mContainers;
	
	/**
	 * Constructor
	 * @param containerProxy	A started containerproxy 
	 * @param eventBroker The connected eventbroker which informs us about container updates.
	 */
	public CW_TContainerMonitor(CW_TProxy containerProxy, BG_TEBListener eventBroker)
	{
		mProxy = containerProxy;
		mEventBroker = eventBroker;
		
		mListeners = new Vector<CW_IContainerListener>();
		
		if (mEventBroker != null)
		{
			try
			{
				// Requests only broker messages whose "Type" is the container server name.
				// HandleEvent checks the same key and value again before applying a message.
				Hashtable<String,String> filter = new Hashtable<String,String>();
				filter.put( "Type", CW_IIF.sServerName );
				mEventBroker.AddFilter( filter );
				mEventBrokerHandler = new EventBrokerHandler();
				mEventBroker.AddEBListener( mEventBrokerHandler );
				mEventBroker.addConnectionListener( mEventBrokerHandler );
			}
			catch( Exception e )
			{
				// A failure here is only printed. The monitor still answers getContainers but may
				// receive few or no broker events.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Get container
	 * @return A map of containers, which are hashtables
	 * @throws Exception Throws exception on errors.
	 */
	@SuppressWarnings("unchecked")
	public synchronized Hashtable<String,Hashtable<String,Object>> getContainers() throws Exception
	{
		// The first call loads from the server. If that throws, the cache stays null and the next
		// call tries again.
		if ( mContainers == null )
		{
			Hashtable<String,Hashtable<String,Object>> containers = mProxy.GetJobContainers();
			mContainers = new Hashtable<String,Hashtable<String,Object>>( containers );
		}
		// Returns a shallow copy, so callers cannot add or remove cache entries. The inner
		// container tables are shared with the cache.
		return new Hashtable<String,Hashtable<String,Object>>( mContainers );
	}
	
	/**
	 * Refreshes the List of containers.
	 * 	<p> The cached containers are dropped. If there are listeners, the containers
	 *  are reloaded at once, otherwise on the next getContainers call.
	 *  No events are sent to the listeners.
	 *  @throws Exception Throws exception on errors.
	 */
	public synchronized void refresh() throws Exception
	{
		mContainers = null;
		// Reloading at once keeps the cache non-null while listeners exist, so the next broker
		// messages are applied instead of dropped.
		if (!mListeners.isEmpty()) getContainers();
	}
	
	/**
	 * Add a container listener.
	 * @param listener The listener to add
	 */
	public void addContainerListener(CW_IContainerListener listener)
	{
		mListeners.add(listener);
	}
	
	/**
	 * Remove a container listener.
	 * @param listener The listener to remove.
	 */
	public void removeContainerListener(CW_IContainerListener listener)
	{
		mListeners.remove(listener);
	}
	
	/**
	 * Disposes the monitor.
	 * 	<p> This removes all event broker handlers so that this monitor will not receive events anymore.
	 */
	public void dispose()
	{
		if (mEventBroker != null)
		{
			if (mEventBrokerHandler != null)
			{
				mEventBroker.RemoveEBListener(mEventBrokerHandler);
				mEventBroker.removeConnectionListener(mEventBrokerHandler);
				mEventBrokerHandler = null;
			}
			mEventBroker = null;
		}
	}
	
	/** Fires an event to all registered listeners
	 * @param event The event.
	 */
	protected void fireContainerEvent(CW_TContainerEvent event)
	{
		final Vector<CW_IContainerListener> copy;
		// Locks the Vector itself, which is the lock its own add and remove use, so the copy is
		// consistent. Listeners run outside the lock on the copy and may add or remove listeners
		// meanwhile.
		synchronized (mListeners)
		{
			copy = new Vector<CW_IContainerListener>(mListeners);
		}
		
		// Listeners are called in reverse order of registration.
		for (int i = copy.size()-1; i >= 0; i--)
		{
			CW_IContainerListener listener = copy.get(i);
			switch (event.getOperation())
			{
				case CW_TContainerEvent.ADDED:
					listener.containerAdded(event);
					break;
				case CW_TContainerEvent.REMOVED:
					listener.containerRemoved(event);
					break;
				case CW_TContainerEvent.UPDATED:
					listener.containerUpdated(event);
					break;
			}
		}
	}
	
	/** Handles if an message arrived from the event broker.
	 * @param message The message. 
	 */
	@SuppressWarnings("unchecked")
	private synchronized void handleContainerEvent(Hashtable<?,?> message)
	{
		//ignore events until the containers were loaded first
		if ( mContainers == null )
			return;
		
		// A message without a container table or name throws here. HandleEvent catches and prints
		// it, and the cache is left unchanged.
		Hashtable<String,Object> container = (Hashtable<String,Object>)message.get( CW_IIF.sContainer );
		String name = (String)container.get( CW_IIF.sContainerName );
		String operation = (String)message.get( CW_IIF.sOperation );
	 
		if ( CW_IIF.sAddJobContainer.equals( operation ) )
		{
			// An add for a name already cached replaces the entry and still fires ADDED, not
			// UPDATED.
			mContainers.put( name, container );
			fireContainerEvent(new CW_TContainerEvent(this, CW_TContainerEvent.ADDED, container));
		}
		else if ( CW_IIF.sRemoveJobContainer.equals( operation ) )
		{
			// A remove for an unknown name fires nothing. The event carries the cached table, not
			// the one from the message.
			Hashtable<String,Object> oldContainer = mContainers.remove( name );
			if ( oldContainer != null )
			{
				fireContainerEvent(new CW_TContainerEvent(this, CW_TContainerEvent.REMOVED, oldContainer));
			}
		}
		else if ( CW_IIF.sJobContainerStatusChanged.equals( operation ) )
		{
			Hashtable<String,Object> oldContainer = mContainers.get( name );
			if ( oldContainer != null )
			{
				// Takes only the status from the message; other fields in it are ignored. The
				// cached table is copied rather than changed, so listeners receive both the old
				// and the new state.
				Hashtable<String,Object> newContainer = new Hashtable<String,Object>( oldContainer );
				newContainer.put( CW_IIF.sContainerStatus, container.get( CW_IIF.sContainerStatus ) );
				mContainers.put( name, newContainer );
				fireContainerEvent(new CW_TContainerEvent(this, CW_TContainerEvent.UPDATED, newContainer, oldContainer));
			}
		}
	}
	
	private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
	{

		public void HandleEvent(Hashtable<?,?> pMessage)
		{
			try
			{
				// Drops messages from other servers.
				if (!CW_IIF.sServerName.equals(pMessage.get("Type")) )
					return;
				handleContainerEvent( pMessage );
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		public void connectionLost( EB_TConnectionEvent event )
		{
			//can't do anything until reconnection
		}
		
		public void connectionRestored( EB_TConnectionEvent event )
		{
			//events may have been missed, so reload the containers
			try
			{
				// Reloads only if listeners exist; otherwise the cache stays null until the next
				// getContainers. Changes missed while disconnected reach no listener as events.
				refresh();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	
}
