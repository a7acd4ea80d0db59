/*
 * Keeps one shared, lazily loaded copy of the four custom field names from the gang-run setup tree
 * and tells property listeners when they change. The private constructor, reached only through
 * getInstance, adds an event-broker filter for type "SnD" and registers one inner handler for both
 * events and connection state. getCustomFieldNames reads the setup from the configuration proxy
 * when nothing is cached. The handler replaces the cache from the tree carried by a
 * "SnDConfigChanged" event and fires "customFieldNames" with the old and new arrays, while a
 * restored connection only clears the cache so the next read loads it again.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;

public class PL_TGRCustomFieldsMonitor
{
	/**
	 * Created on the first getInstance call; the synchronized getter keeps concurrent first
	 * callers from building two monitors.
	 */
	private static PL_TGRCustomFieldsMonitor mInstance;
	private PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);
	private EventBrokerHandler mEventBrokerHandler;
	/**
	 * Four entries, index 0 holding "CustomField1"; null means not loaded yet or cleared after a
	 * reconnect.
	 */
	private String[] mCustomFieldNames;

	public static synchronized PL_TGRCustomFieldsMonitor getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new PL_TGRCustomFieldsMonitor();
		}

		return mInstance;
	}

	public String[] getCustomFieldNames()
	{
		// If reading the setup throws, the field stays null, so this call returns null and the
		// next call tries again.
		if (mCustomFieldNames == null)
		{
			try
			{
				BG_TTree rSnDSetup = (BG_TTree)getConfigureProxy().Get("Resources/PilotPlus/GangRunSetup");
				mCustomFieldNames = getCustomFieldNames(rSnDSetup);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return mCustomFieldNames;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		mPropertyChangeSupport.addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		mPropertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Each update builds a new array, so old and new values are never the same object and
	 * PropertyChangeSupport does not drop the event as unchanged.
	 */
	protected void firePropertyChangeEvent(PropertyChangeEvent event)
	{
		mPropertyChangeSupport.firePropertyChange(event);
	}
	
	/**
	 * Each broker call has its own try block, so a failure to add the filter still lets the
	 * handler register; failures are only printed.
	 */
	private PL_TGRCustomFieldsMonitor()
	{
		try
		{
			Hashtable<Object, Object> rFilter = new Hashtable<Object, Object>(1);
			rFilter.put("Type", "SnD");
			BG_TEBListener.GetInstance().AddFilter(rFilter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		mEventBrokerHandler = new EventBrokerHandler();
		
		try
		{
			BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
			BG_TEBListener.GetInstance().addConnectionListener(mEventBrokerHandler);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Always returns four slots; a null tree or a missing child leaves that slot null. For i = 0
	 * the child read is "CustomField1", for i = 3 it is "CustomField4".
	 */
	private String[] getCustomFieldNames(BG_TTree snDSetup)
	{
		String[] customFieldNames = new String[4];

		for (int i = 0; i < customFieldNames.length; i++)
		{
			String fieldName = null; 
			
			if (snDSetup != null)
			{
				fieldName = (String)snDSetup.GetDataOfChild("CustomField" + (i + 1), 47);
			}
			
			customFieldNames[i] = fieldName != null ? fieldName : null;
		}
		
		return customFieldNames;
	}
	
	private CFS_TProxy getConfigureProxy() throws Exception
	{
		return BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
	}
	
	private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
	{
		@Override
		public void HandleEvent(Hashtable<?,?> pEvent)
		{
			// Only "SnD" events are used, whatever else reaches this handler.
			if (!"SnD".equals(pEvent.get("Type")))
			{
				return;
			}

			if ("SnDConfigChanged".equals(pEvent.get("Operation")))
			{
				BG_TTree rSnDSetup = (BG_TTree)pEvent.get("Config");
				// The previous array is kept before replacement so listeners receive both values.
				String[] tPreviousCustomFieldNames = mCustomFieldNames;
				mCustomFieldNames = getCustomFieldNames(rSnDSetup);
				PropertyChangeEvent tEvent = new PropertyChangeEvent(PL_TGRCustomFieldsMonitor.this, "customFieldNames", tPreviousCustomFieldNames, mCustomFieldNames);
				firePropertyChangeEvent(tEvent);
			}
		}

		@Override
		public void connectionLost(EB_TConnectionEvent e)
		{
			//Do nothing.
		}

		@Override
		public void connectionRestored(EB_TConnectionEvent e)
		{
			// No event is fired here; the next getCustomFieldNames call reads the setup again from
			// the configuration proxy.
			mCustomFieldNames = null;
		}
	}
}
