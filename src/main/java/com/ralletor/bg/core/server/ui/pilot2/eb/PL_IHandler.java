/*
 * Base for event handlers that keep a list of filter tables and report each filter change to at
 * most one listener. In this package that listener is the event-broker listener, which passes
 * filters on to the broker. Subclasses supply the two event callbacks.
 */
package com.ralletor.bg.core.server.ui.pilot2.eb;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class PL_IHandler
{
	private ArrayList<Hashtable<?,?>> iFilters 	= new ArrayList<>(10);
	private PL_IFilterUpdateListener iListener;

	public PL_IHandler()
	{
		super();
	}

	public PL_IHandler(
		final Hashtable<?,?> filter)
	{
		super();
		// A null filter is skipped, so the handler then starts with an empty list.
		if (filter != null)
		{
			iFilters.add(filter);
		}
	}

	public ArrayList<Hashtable<?,?>> GetFilters()
	{
		return iFilters;
	}

	public void SetFilters(final ArrayList<Hashtable<?,?>> theFilters)
	{
		// Removes from the head one filter at a time so the listener hears of every removal;
		// removing the last one sets the list to null, which also ends the loop.
		while (iFilters != null && !iFilters.isEmpty())
		{
			RemoveFilter(iFilters.get(0));
		}
		if(theFilters != null)
		{
			for(Hashtable<?,?> filter : theFilters)
			{
				AddFilter(filter);
			}
		}
	}
	  
	public void SetFilterUpdateListener(PL_IFilterUpdateListener theListener)
	{
		iListener = theListener;
	}

	public void AddFilter(
		final Hashtable<?,?> theFilter)
	{
		if (iFilters == null)
		{
			iFilters = new ArrayList<>(10);
		}

		// The listener is told before the filter is stored, so its callback does not yet see the
		// new filter in the list.
		fireFilterAdded(theFilter);
		iFilters.add(theFilter);
	}

	public void RemoveFilter(
		final Hashtable<?,?> theFilter)
	{
		fireFilterRemoved(theFilter);
		iFilters.remove(theFilter);
		if (iFilters.isEmpty())
		{
			// An empty list is dropped to null, so GetFilters can return null and the next
			// AddFilter builds a fresh list.
			iFilters = null;
		}
	}

	public abstract void HandleCEEvent(
		final Hashtable<?,?> eventObject);
	
	public abstract void HandleEBEvent(
			final Hashtable<?,?> eventObject);

	void fireFilterUpdated(Hashtable<?,?> oldFilter,Hashtable<?,?> newFilter)
	{
		if (iListener == null)
		{
			return;
		}
		iListener.filterUpdated(oldFilter,newFilter);

	}
	
	void fireFilterRemoved(Hashtable<?,?> filter)
	{
		if (iListener == null)
		{
			return;
		}
		iListener.filterRemoved(filter);

	}
	
	void fireFilterAdded(Hashtable<?,?> filter)
	{
		if (iListener == null)
		{
			return;
		}
		iListener.filterAdded(filter);
	}

	/**
	 * Unlike SetFilterUpdateListener, this refuses to replace a listener that is already set.
	 */
	void addFilterUpdateListener(PL_IFilterUpdateListener listener) throws Exception
	{
		if (iListener != null)
		{
			throw new Exception("Already a listener added");
		}
		iListener = listener;
	}
}
