/*
 * Bridges the event-broker listener singleton to a set of handlers. On construction it registers a
 * filter for type ElemServer and subscribes an inner handler. Broker events then fan out to each
 * handler's HandleEBEvent, and events passed to HandleCEEvent fan out to each handler's
 * HandleCEEvent. Adding a handler passes its filters to the broker. As a filter-update listener,
 * it forwards added and replacement filters in the same way. Handlers are copied under the
 * vector's lock before dispatch, so callbacks run outside the lock. close unsubscribes the inner
 * handler.
 */
package com.ralletor.bg.core.server.ui.pilot2.eb;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class PL_TListener implements PL_IFilterUpdateListener {

    /**
     * When true, RemoveHandler leaves the handler's filters in place.
     */
    private boolean iEBUnReachable = false;
    private BG_TEBListener iDelegate;
    private Vector<PL_IHandler>    iListeners;
    private EventBrokerHandler iEventBrokerHandler = new EventBrokerHandler();
    private class EventBrokerHandler implements EB_IHandler{
        
        public EventBrokerHandler(){
            super();
        }
        
        @Override
        public void HandleEvent(
            final Hashtable theEvent)
        {
            if (iListeners.size() <= 0)
            {
                return;
            }
            final PL_IHandler[] handlers;

            // Copying under the lock lets handlers be added or removed during dispatch without
            // disturbing this loop.
            synchronized (iListeners)
            {
                handlers = new PL_IHandler[iListeners.size()];
                iListeners.copyInto(handlers);
            }

            for (int i = 0; i < handlers.length; i++)
            {
                try
                {
                    handlers[i].HandleEBEvent(theEvent);
                } catch (Throwable leThrow)
                {
                    leThrow.printStackTrace();
                }
            }
            
        } // end of HandleEvent(...)
    }
        
      

    public PL_TListener(
			String IN_THREAD_NAME) throws Exception
	{
		super();
		iDelegate   = BG_TEBListener.GetInstance();/*TEBListener instance;*/
		iEBUnReachable = false;
		
		final Hashtable filter = new Hashtable(4);
	    filter.put("Type", "ElemServer");
	    
		// Runs before iListeners exists, which works because AddFilter touches only the delegate.
		AddFilter(filter);
		
		iListeners = new Vector<PL_IHandler>(20);
		// Subscribed last, after the handler vector exists, because the inner handler reads it on
		// every event.
		iDelegate.AddEBListener(iEventBrokerHandler);
	}

	public void AddHandler(
		final PL_IHandler theHandler)
	{
		synchronized (iListeners)
		{

			// A handler whose filter list is null contributes no filters.
			final ArrayList filters = theHandler.GetFilters();
			if (filters != null)
			{
				for(Object filter : filters){
					AddFilter((Hashtable)filter);
				}
			}
			
			iListeners.addElement(theHandler);
		}
	}

	public void RemoveHandler(
		final PL_IHandler theHandler) throws Exception
	{
		if (theHandler == null)
		{
			return;
		}
		synchronized (iListeners)
		{	
			iListeners.removeElement(theHandler);
			if(!iEBUnReachable){
				
				final ArrayList filters = theHandler.GetFilters();
				if (filters != null)
				{
					for(Object filter : filters){
						RemoveFilter((Hashtable)filter);
					}
				}
				
			}
		}
	}
	

  public void AddFilter(
		final Hashtable filter)
  {
  	if (filter == null)
    {
      return;
    }
  	try
		{
			// Broker failures are printed rather than thrown, so a rejected filter does not abort
			// construction or handler registration.
			iDelegate.AddFilter(filter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
  }
  
  public void filterUpdated(Hashtable oldFilter, Hashtable newFilter) {
      // A replacement is handled as removal of the old table followed by addition of the new one;
      // either side may be null.
      if(oldFilter != null){
          RemoveFilter(oldFilter);
      }
      if(newFilter != null){
          AddFilter(newFilter);
      }
}
  
    @Override
    public void filterRemoved(Hashtable filter) {
        RemoveFilter(filter);
    }
    
    @Override
    public void filterAdded(Hashtable filter) {
        AddFilter(filter);
        
    }
  
  private void RemoveFilter(
		final Hashtable filter)
  {
  }
  
  public void close()
	{
		iDelegate.RemoveEBListener(iEventBrokerHandler);
	}

    void HandleCEEvent(
        final Hashtable theEvent)
    {
        if (iListeners.size() <= 0)
        {
            return;
        }
        final PL_IHandler[] handlers;

        synchronized (iListeners)
        {
            handlers = new PL_IHandler[iListeners.size()];
            iListeners.copyInto(handlers);
        }

        for (int i = 0; i < handlers.length; i++)
        {
            try
            {
                handlers[i].HandleCEEvent(theEvent);
            } catch (Throwable leThrow)
            {
                leThrow.printStackTrace();
            }
        }
        // handlers added while dispatching also get "openjob.extrdata" events
        if (iListeners.size() > handlers.length &&
            theEvent.containsKey("openjob.extrdata"))
        {
            // Example: two handlers were copied, and a third was added during dispatch, so the
            // size is 3 > 2 and only the third gets the event here. This second pass runs while
            // holding the lock.
            synchronized (iListeners)
            {
                final ArrayList handlersTemp = new ArrayList(5);

                handlersTemp.addAll(iListeners);
                for (int i = 0; i < handlers.length; i++)
                {
                    // Removal uses equals, subtracting the handlers already served from the
                    // current list.
                    handlersTemp.remove(handlers[i]);
                }
                for (Object aHandlersTemp : handlersTemp)
                {
                    try
                    {
                        ((PL_IHandler) aHandlersTemp).HandleCEEvent(theEvent);
                    }
                    catch (Throwable leThrow)
                    {
                        leThrow.printStackTrace();
                    }
                }
            }
        }
    } // end of HandleCEEvent(...)
}
