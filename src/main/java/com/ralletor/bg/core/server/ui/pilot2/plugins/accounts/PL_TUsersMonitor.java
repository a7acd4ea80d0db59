/*
 * Keeps the set of user ids that have an open session on the authentication server, as a map from
 * id to session count. The map is loaded lazily by a background worker that asks the server for
 * the active sessions, and is then kept current by SessionStarted, SessionStopped and
 * SessionExpired events from the event broker, which are handled on the event dispatch thread.
 * Change listeners are told whenever an id enters or leaves the set and after each reload. When
 * the broker connection is restored, the map is dropped so that the next getActiveUserIds call
 * reloads it; dispose unregisters from the broker.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * This class contains a list of the user accounts that are currently
 * logged in and have a session opened by the authentication server.
 */
public class PL_TUsersMonitor
{
	/**
	 * Maps user id to its number of open sessions; null means not loaded yet, or dropped after a
	 * reconnect, and in that state session events are ignored.
	 */
	private Map<String, Integer> mActiveUserIds;
	private EventListenerList mListenerList;
	private EventBrokerHandler mEventBrokerHandler;
	
	public PL_TUsersMonitor()
	{
		mListenerList = new EventListenerList();
		
		try
		{
			BG_TEBListener lb;
			lb = BG_TEBListener.GetInstance();
			// If the broker listener is unavailable or registration fails, mEventBrokerHandler may
			// stay null; the monitor then only reflects explicit reloads, and dispose does
			// nothing.
			if(lb != null)
			{
				try
				{
					Hashtable<String, String> filter;
					filter = new Hashtable<String, String>();
					// Asks the broker for authentication server events only; HandleEvent checks
					// the type again anyway.
					filter.put("Type", "AAServer"); 
					lb.AddFilter(filter);
					mEventBrokerHandler = new EventBrokerHandler();
					lb.AddEBListener(mEventBrokerHandler);
					lb.addConnectionListener(mEventBrokerHandler);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a set of the ids of the users that have a session currently opened.
	 * 
	 * @return a set of the ids of the users that have an opened session.
	 */
	public Set<String> getActiveUserIds()
	{
		if(mActiveUserIds == null)
		{
			mActiveUserIds = new HashMap<String, Integer>();
			// The first call returns an empty set at once, and the worker fills it later. done()
			// replaces the map with a new one, so a key set obtained earlier no longer follows
			// updates; callers should call again after a change event.
			refresh();
		}
		return mActiveUserIds.keySet();
	}
	
	/**
	 * Refreshes the list of the user ids that have a session currently opened.
	 */
	public void refresh()
	{
		if(mActiveUserIds != null)
		{
			// Until the worker finishes, the set is empty rather than stale.
			mActiveUserIds.clear();
		}
		
		new ActiveUsersWorker().execute();
	}
	
	public void dispose()
	{
		if(mEventBrokerHandler != null)
		{
			try
			{
				BG_TEBListener lb = BG_TEBListener.GetInstance();
				lb.RemoveEBListener(mEventBrokerHandler);
				lb.removeConnectionListener(mEventBrokerHandler);
				mEventBrokerHandler = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	// ==============================================================================

	/**
	 * Adds a change listener.
	 * 
	 * @param l a listener.
	 */
	public void addChangeListener(ChangeListener l)
	{
		mListenerList.add(ChangeListener.class, l);
	}

	/**
	 * Removes a change listener.
	 * 
	 * @param l a listener.
	 */
	public void removeChangeListener(ChangeListener l)
	{
		mListenerList.remove(ChangeListener.class, l);
	}

	/**
	 * Fires change event.
	 * 
	 * @param e an event.
	 */
	protected void fireChangeEvent(ChangeEvent e)
	{
		Object[] listeners = mListenerList.getListenerList();
		// The listener list stores class and listener in pairs, so the loop steps by 2 from the
		// end and the most recently added listener is notified first.
		for (int i = listeners.length-2; i>=0; i-=2)
		{
			if (listeners[i]==ChangeListener.class)
			{
				((ChangeListener)listeners[i+1]).stateChanged(e);
			}
		}
	}
	
	// ==============================================================================

	private void handleSessionEvent(Map<String, Object> event)
	{
		if(mActiveUserIds == null)
		{
			return;
		}
		
		Object operation = event.get("Operation");
		if("SessionStopped".equals(operation) || "SessionExpired".equals(operation))
		{
			String id = (String) event.get("id");
			Integer counter = mActiveUserIds.get(id);
			if(counter != null)
			{
				// Counting lets several sessions of one user overlap: with 2 open sessions the
				// first stop only lowers the count to 1, and the second stop removes the id and
				// fires a change. A stop for an unknown id is ignored.
				if(counter <= 1)
				{
					mActiveUserIds.remove(id);
					fireChangeEvent(new ChangeEvent(this));
				}
				else
				{
					mActiveUserIds.put(id, counter - 1);
				}
			}
		}
		else if("SessionStarted".equals(operation))
		{
			String id = (String) event.get("id");
			Integer counter = mActiveUserIds.get(id);
			// Only a user's first session changes the set, so only that one fires a change event.
			if(counter == null)
			{
				mActiveUserIds.put(id, 1);
				fireChangeEvent(new ChangeEvent(this));
			}
			else
			{
				mActiveUserIds.put(id, counter + 1);
			}
		}
	}

	// ==============================================================================

	private class ActiveUsersWorker extends SwingWorker<Map<String, Integer>, Void>
	{
		@Override
		protected Map<String, Integer> doInBackground() throws Exception
		{
			List<Map<String, Object>> activeUsers;
			// Returns one entry per open session, so a user may appear several times.
			activeUsers = UserInfo.getAuthenticateServer().listActiveUsersEx();
			
			Map<String, Integer> activeUserIds = new HashMap<String, Integer>();
			for(Map<String, Object> activeUser : activeUsers)
			{
				String id = (String) activeUser.get("UserId");
				Integer counter = activeUserIds.get(id);
				// Counts entries per UserId: rows for U1, U1 and U2 give {U1=2, U2=1}.
				if(counter == null)
				{
					counter = 1;
				}
				else
				{
					counter = counter + 1;
				}
								
				activeUserIds.put(id, counter);
			}
			
			return activeUserIds;
		}
		
		@Override
		protected void done()
		{
			try
			{
				Map<String, Integer> activeUserIds = get();
				// done() runs on the event dispatch thread, the same thread where
				// handleSessionEvent updates the map. On failure the catch below leaves the
				// previous map in place.
				mActiveUserIds = activeUserIds;
				
				// refresh any views that were pending on the user ids...
				fireChangeEvent(new ChangeEvent(PL_TUsersMonitor.this));
			}
			catch (InterruptedException | ExecutionException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	// ==============================================================================

	private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
	{
		@Override
		public void HandleEvent(final Hashtable<?, ?> event)
		{
			try
			{
				if (!"AAServer".equals(event.get("Type")))
				{
					return;
				}

				final Object operation = event.get("Operation");
				if(!"SessionStarted".equals(operation) && !"SessionExpired".equals(operation) && !"SessionStopped".equals(operation))
				{
					return;
				}
				
				// Defers the update to the event dispatch thread so that all map changes and
				// listener calls happen there.
				SwingUtilities.invokeLater(new Runnable()
				{
					@SuppressWarnings("unchecked")
					@Override
					public void run()
					{
						handleSessionEvent((Map<String, Object>) event);
					}
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void connectionLost(EB_TConnectionEvent event)
		{
			// nothing to do
		}

		@Override
		public void connectionRestored(EB_TConnectionEvent event)
		{
			// the active user ids are reloaded on the next call to getActiveUserIds
			try
			{
				// Session events are ignored until the map is reloaded, because events may have
				// been missed while the connection was down.
				mActiveUserIds = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
	}
}
