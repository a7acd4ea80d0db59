/*
 * Exposes a caller-supplied table as options, writing through to that same table and notifying
 * option-change listeners. setOptions swaps the table without firing any event, and no
 * public-parameters model is offered.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.util.Hashtable;

import javax.swing.event.EventListenerList;

public class TGF_TOptionsAdapter implements TGF_IOptions {
	private Hashtable<String, Object> mOptions;
	private EventListenerList mListeners = new EventListenerList();

	/**
	 * The table is held by reference, so later writes show up in the caller's table. A null table
	 * makes getOption and setOption throw NullPointerException.
	 */
	public TGF_TOptionsAdapter(Hashtable<String, Object> aOptions) {
		mOptions = aOptions;
	}

	public Object getOption(String aKey) {
		return mOptions.get(aKey);
	}
  
	public Object setOption(String aKey, Object anOption) {
		// The old value is read before the change so it can be returned and reported. A null value
		// removes the key, since Hashtable does not accept null values.
		Object ret = mOptions.get(aKey);
		if(anOption != null) {
			mOptions.put(aKey, anOption);
		}
		else {
			mOptions.remove(aKey);
		}
		// Listeners are notified even when the key was absent and is being removed, since both
		// values are then null and the equality skip does not apply.
		fireOptionChangeEvent(new TGF_TOptionChangeEvent(this, aKey, ret, anOption));
		return ret;
	}
	
	public void setOptions(Hashtable<String, Object> aOptions) {
		mOptions = aOptions;
	}

	public TGFS_TPublicParametersModel getPublicParametersModel() {
		return null;
	}
	
	public void addOptionChangeListener(final TGF_IOptionChangeListener aListener) {
		mListeners.add(TGF_IOptionChangeListener.class, aListener);
	}
	
	public void removeOptionChangeListener(final TGF_IOptionChangeListener aListener) {
		mListeners.remove(TGF_IOptionChangeListener.class, aListener);
	}
	
	protected void fireOptionChangeEvent(final TGF_TOptionChangeEvent anEvent) {
		final Object oldOption = anEvent.getOldValue();
		final Object newOption = anEvent.getNewValue();
		
		if (oldOption != null && newOption != null && oldOption.equals(newOption))
			return;
		
		final Object[] listeners = mListeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TGF_IOptionChangeListener.class) {
				((TGF_IOptionChangeListener) listeners[i+1]).optionChange(anEvent);
			}
		}
	}
}
