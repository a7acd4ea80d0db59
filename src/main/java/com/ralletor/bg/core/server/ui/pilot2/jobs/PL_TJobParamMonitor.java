package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The PL_TJobParamMonitor class is a utility class that caches job parameters.
 * Cached copies can be retrieved fast and the cache will be kept up to date
 * by listening to the event broker.
 */
public class PL_TJobParamMonitor {

	/**
	 * Reference to the J_TProxy instance.
	 */
    private J_TProxy					mProxy;
    
    /**
     * Reference to the event broker.
     */
	private BG_TEBListener				mEventBroker;
    
    /**
     * Handler to receive event broker notifications.
     */
	private EventBrokerHandler			mEventBrokerHandler;

    /**
     * Job parameters. The key is the job id.
     */
    private Hashtable<String, J_TJobParamWrapper[]>	mJobParameters;

    
    /**
     * Gets the instance of the monitor for a particular user interface container.
     * @param aContainer Container to get monitor for.
     * @return Unique monitor instance.
     * @throws Exception when failure occurs.
     */
    public static synchronized PL_TJobParamMonitor getInstance(BG_IResourceContainer aContainer) throws Exception {
    	// Instance creation and sharing are left to the container's getResource; this method only
    	// casts the result.
    	return aContainer.getResource(PL_TJobParamMonitor.class);
    }
    
    
    /**
     * Initializes a new PL_TJobParamMonitor instance.
     * @param aProxy J_TProxy instance.
     * @param aEventBroker Event broker object.
     */
    public PL_TJobParamMonitor(J_TProxy aProxy, BG_TEBListener aEventBroker) {
    	mProxy = aProxy;
    	mEventBroker = aEventBroker;
		mJobParameters = new Hashtable<String, J_TJobParamWrapper[]>();
		
    	// Register to event broker
		if (mEventBroker != null) {
			// A failed registration is printed only. The cache still works but is then never
			// invalidated by events.
			try {
				// Filter for element server events
				Hashtable<String, Object> lFilter = new Hashtable<String, Object>();
				// Only element server events are requested; HandleEvent checks the type again.
				lFilter.put("Type", "ElemServer");
				mEventBroker.AddFilter(lFilter);
				
				mEventBrokerHandler = new EventBrokerHandler();
				mEventBroker.AddEBListener(mEventBrokerHandler);
				mEventBroker.addConnectionListener(mEventBrokerHandler);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    
    /**
     * Gets the job parameters for the specified job, either from cache or database.
     * @param aJID Job ID.
     * @return Job parameters.
     * @throws Exception when failure occurs.
     */
    public J_TJobParamWrapper[] getJobParameters(String aJID) throws Exception {
    	// Locking object will be "Hashtable" instance (notice that entries in Hashtable
    	// are NULL values by default).    	
		synchronized (mJobParameters) {
			// The lookup and the server call both run under the table's lock, so other callers
			// wait while parameters are fetched.
			J_TJobParamWrapper[] lJobParams = mJobParameters.get(aJID);
			// Hashtable rejects null values, so the proxy must return an array, possibly empty,
			// for put to succeed.
			if (lJobParams == null) {
				// Retrieve job parameters from server
				lJobParams = mProxy.GetJobParameters(aJID);
				// Key is the job ID.
				mJobParameters.put(aJID, lJobParams);
			}
			// Every caller gets the same cached array instance, so a change made by one caller is
			// seen by all.
			return lJobParams;
		}
    }
    
    
    /**
     * Gets the job parameters for the specified job, either from cache or database.
     * @param aJID Job ID.
     * @param aMode Filter for job parameter mode (J_TProxy.sJPAll for all parameters).
     * @return Job parameters.
     * @throws Exception when failure occurs.
     */
    public J_TJobParamWrapper[] getJobParameters(String aJID, Short aMode) throws Exception {
    	J_TJobParamWrapper[] lFilteredJobParams;
    	J_TJobParamWrapper[] lAllJobParams = this.getJobParameters(aJID);
    	// For sJPAll the cached array itself is returned; every other mode gets a new array.
    	if (J_TProxy.sJPAll.equals(aMode)) {
    		lFilteredJobParams = lAllJobParams;
    	} else {
        	Vector<J_TJobParamWrapper> lFiltered = new Vector<J_TJobParamWrapper>(lAllJobParams.length);
        	for (J_TJobParamWrapper lParam : lAllJobParams) {
        		if (J_TProxy.IsOfMode(lParam, aMode)) {
        			lFiltered.add(lParam);
        		}
        	}
        	
        	// Convert to array.
        	lFilteredJobParams = new J_TJobParamWrapper[lFiltered.size()];
        	lFiltered.toArray(lFilteredJobParams);
    	}
		return lFilteredJobParams;
    }
    
    
    /**
     * Refreshes all cached items contained by the monitor. Will force re-loading
     * all items from the database upon next retrieval.
     */
    public void refresh() {
    	// Hashtable methods lock the table itself, so clear waits for a fetch running in
    	// getJobParameters.
    	mJobParameters.clear();
    }
    
    
    /**
     * Disposes the monitor.
     */
    public void dispose() {
    	// After dispose nothing invalidates the cache, but cached and new lookups still work.
    	if (mEventBroker != null) {
    		if (mEventBrokerHandler != null) {
    			mEventBroker.removeConnectionListener(mEventBrokerHandler);
    			mEventBroker.RemoveEBListener(mEventBrokerHandler);
    			mEventBrokerHandler = null;
    		}
    		mEventBroker = null;
    	}
    }

    
	// ==============================================================================
	// MEMBER CLASSES
	// ==============================================================================
	
	/**
	 * Handles events from event broker.
	 */
	private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener {
		
		/**
		 * Handles event notification.
		 */
		public void HandleEvent(Hashtable<?, ?> aEvent) {
			// Only job events from the element server are relevant; all others are ignored.
			if ("ElemServer".equals(aEvent.get("Type")) == false ||
				"job".equals(aEvent.get("ElemType")) == false) {
				// Ignore, not relevant for us
				return;
			}
			
			Object lOperation = aEvent.get("Operation");
			if ("JobParamAdded".equals(lOperation) == false && 
				"JobParamDeleted".equals(lOperation) == false &&
				"JobParamUpdated".equals(lOperation) == false) {
				// Ignore, not relevant for us
				return;
			}

			// Invalidate data contained in mJobParameters
			String lJID = (String) aEvent.get("ID");
			// Only this job's entry is dropped, and its next read reloads it. Hashtable.remove
			// throws when the event carries no ID.
			mJobParameters.remove(lJID);
		}
		
		/**
		 * Handles event broker connection lost.
		 */
		public void connectionLost(EB_TConnectionEvent aEvent) {
			// Nothing to do...
		}
		
		/**
		 * Handles event broker connection restored.
		 * In order to sync with the events that may have occurred in the meantime
		 * force clear the cached job parameters.
		 */
		public void connectionRestored(EB_TConnectionEvent aEvent) {
			// Events missed while disconnected are unknown, so the whole cache is dropped.
			refresh();
		}
	}
}
