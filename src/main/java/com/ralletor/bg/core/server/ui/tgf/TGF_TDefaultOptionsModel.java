/*
 * Reads and writes options in the table that getOptions() returns, and tells registered
 * option-change listeners about each change. When getOptions() yields null, reads return null, and
 * writes change nothing and fire no event.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.util.Hashtable;

import javax.swing.event.EventListenerList;

public class TGF_TDefaultOptionsModel extends TGF_TAbstractOptionsModel {
	private EventListenerList mListeners = new EventListenerList();
	
	public void update() {
	}
	
	public void launch() {
	}
	
	public Object getOption(String aKey) {
		final Hashtable options = getOptions();
		
		if (options == null)
			return null;
		
		return options.get(aKey);
	}
	
	/**
	 * A null value removes the key instead of storing it, because Hashtable rejects null values.
	 * The previous value, or null if there was none, is both returned and carried in the event.
	 */
	public Object setOption(String aKey, Object anOption) {
		Object oldOption = null;
		final Hashtable options = getOptions();
		
		if (options != null) {
			if (anOption == null)
				oldOption = options.remove(aKey);
			else
				oldOption = options.put(aKey, anOption);
			
			fireOptionChangeEvent(new TGF_TOptionChangeEvent(this, aKey, oldOption, anOption));
		}
		
		return oldOption;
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
		
		// Equal non-null old and new values skip notification, so setting "a" to "x" when it
		// already holds "x" is silent. A null on either side still notifies, so removing an absent
		// key fires an event with both values null.
		if (oldOption != null && newOption != null && oldOption.equals(newOption))
			return;
		
		final Object[] listeners = mListeners.getListenerList();
		// EventListenerList stores class and listener pairs in one flat array. Stepping back by
		// two from length-2 visits each class slot, which calls the most recently added listener
		// first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TGF_IOptionChangeListener.class) {
				((TGF_IOptionChangeListener) listeners[i+1]).optionChange(anEvent);
			}
		}
	}
}
