package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.dorviza.server.dev.clt.DEV_TDevice;

import java.util.HashMap;

import javax.swing.event.EventListenerList;

/**
 * Keeps the queue load state of each device keyed by its id, and tells the registered queue state
 * listeners whenever that state changes.
 */
public abstract class D_TAbstractPlugin implements D_IPlugin {
	/** The load states of the devices in pilot. */
	private HashMap<String,Integer> mQueueStates  = new HashMap<String,Integer>();
	/** The listeners interested in the load status events.*/
	private EventListenerList mListeners = new EventListenerList();

	@Override
	public boolean isEtaSupported(DEV_TDevice device) {
		// ETA is reported as supported whenever a gap provider exists, whatever device is passed.
		return getGapProvider() != null;
	}

	@Override
	public D_IProgressProvider getProgressProvider() {
		return null;
	}

	@Override
	public D_IEstimateProvider getEstimateProvider() {
		return null;
	}

	@Override
	public int getQueueState(DEV_TDevice device) {
		// A device with no recorded state reports QUEUE_STATE_CANCELLED.
		Integer state =  mQueueStates.get(device.getId());
		if (state != null) return state.intValue();
		else return QUEUE_STATE_CANCELLED;
	}
	
	@Override
	public void refresh(boolean showFeedback) {	}
	
	/**
	 * Changes the state of a device in the model.
	 * 
	 * @param device Device
	 * @param state The state.
	 */
	public void setQueueState(DEV_TDevice device, int state) {
		// Setting the same state again does nothing, so listeners hear only real changes; a first
		// call with QUEUE_STATE_CANCELLED stores and fires nothing.
		if (state == getQueueState(device)) return;
		mQueueStates.put(device.getId(),Integer.valueOf(state));
		fireQueueStateEvent(new D_TQueueStateEvent(this,device,state));
	}
	
	// ////////////////////////////////////////
	// LISTENERS
	// ////////////////////////////////////////
	@Override
	public void addQueueStateListener(D_IQueueStateListener l) {
		mListeners.add(D_IQueueStateListener.class,l);
	}

	@Override
	public void removeQueueStateListener(D_IQueueStateListener l) {
		mListeners.remove(D_IQueueStateListener.class,l);
	}
	
	/**
	 * Notifies the listeners about the load status.
	 * 
	 * @param event The queue state event
	 */
	protected void fireQueueStateEvent (D_TQueueStateEvent event) {
		Object[] listeners = mListeners.getListenerList();
		// EventListenerList holds class and listener in pairs, so the walk steps by two from the
		// end; the last added listener is notified first.
		for (int i = listeners.length-2; i>=0; i-=2)
			if (listeners[i]==D_IQueueStateListener.class) ((D_IQueueStateListener)listeners[i+1]).queueStateUpdate(event);
	}	 

}
