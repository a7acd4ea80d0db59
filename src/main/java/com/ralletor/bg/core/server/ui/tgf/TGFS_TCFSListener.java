/*
 * Lazily builds one shared EventBroker handler whose constructor registers filters for the "TTQ"
 * flag and for Dispatcher and CFS station types, then adds itself to the broker listener from
 * Finder. Events carrying a TTQ value are only logged as an unreachable-server message; all others
 * go to TGFS_TActions.HandleEvent.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;

import java.util.Hashtable;

class TGFS_TCFSListener implements EB_IHandler
{
	private static TGFS_TCFSListener sInstance;

	/**
	 * GetInstance
	 * 
	 * @return the shared listener, or null if it could not be created
	 */
	static TGFS_TCFSListener GetInstance()
	{
		if (sInstance == null)
		{
			synchronized (TGFS_TCFSListener.class)
			{
				// The second check stops two threads that both passed the outer test from
				// creating, and registering, two listeners.
				if (sInstance == null)
				{
					try
					{
						sInstance = new TGFS_TCFSListener();
					}
					catch (Exception e)
					{
						// A failed construction leaves sInstance null, so the next call tries
						// again.
						e.printStackTrace();
					}
				}
			}
		}
		return sInstance;
	}

	/**
	 * Constructor
	 */
	@SuppressWarnings("unchecked")
	private TGFS_TCFSListener() throws Exception
	{
		/**
		 * Get the eventbroker listener
		 */
		BG_TEBListener ebListener = Finder.getEBListener();
		if (ebListener != null)
		{
			Hashtable params;

			/**
			 * Listen to EventBroker disconnect messages
			 */
			params = new Hashtable();
			params.put("TTQ", Boolean.TRUE);
			ebListener.AddFilter(params);

			/**
			 * Create filters for dispatcher and CFS stations
			 */
			params = new Hashtable();
			params.put("Type", "Dispatcher");
			ebListener.AddFilter(params);

			params = new Hashtable();
			params.put("Type", "CFS");
			ebListener.AddFilter(params);	

			/**
			 * Register this listener
			 */
			ebListener.AddEBListener(this);
		}
		else
			throw new Exception("No connection to EventBroker");
	}
	
	/**
	 * @see com.ralletor.bg.core.server.eventbroker.EB_IHandler#HandleEvent(java.util.Hashtable)
	 */
	public void HandleEvent(Hashtable<?, ?> event)
	{
		// Any non-null TTQ value, including Boolean.FALSE, takes the logging branch.
		if ((Boolean) event.get("TTQ") != null)
			System.out.println("TGFS_TCFSListener:" + Loc.translate("tgf.fatal.SERVERUNREACHABLE", "EventBroker"));
		else
			TGFS_TActions.HandleEvent(event);
	}
}
