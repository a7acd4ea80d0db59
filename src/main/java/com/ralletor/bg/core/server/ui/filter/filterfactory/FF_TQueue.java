package com.ralletor.bg.core.server.ui.filter.filterfactory;

import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.dorviza.core.predicate.BG_IPredicate;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * <code>FF_TQueue</code> is responsible for creating a {@link DB_TFilterSet}
 * from a <code>BG_IPredicate</code> and making sure that its listeners are
 * notified when the filter set changes.
 * 
 * <p>With this class you can make a job filtering component that gives
 * immediate feedback (e.g. when a new filter is added, it actually narrows
 * the result set) without recreating the query every fraction of a
 * second.</p>
 * <p>You can choose to force the queue to create a new, active filter set
 * immediately or wait a short while (e.g. half a second) to make sure the filter
 * rules aren't being modified very quickly.</p>
 * 
 * <p>Note: If set to wait for a while, new predicate sets can still be passed at
 * any time. The queue will make sure to reset its timer.</p>
 * <p>Note: Only the most recent filter set will be created, so elements in between
 * will <b>never</b> become active, no matter what. However, if the user stops
 * manipulating the set of filter rules, the appropriate filter set will eventually
 * appear.</p>
 * 
 * <p>Note: This class is <b>not</b> thread-safe. You should restrict access to
 * instances of this class to a single thread.</p>
 * 
 * @see FF_TFactory
 */
public class FF_TQueue {
	
	private FF_TFactory mFactory;
	
	private DB_TFilterSet mActiveFilterSet;
	private BG_IPredicate mPendingPredicate;
	
	private PropertyChangeSupport mPropertyChangeSupport;
	
	private Sleeper mSleeper;
	
	/**
	 * Live updating is on by default.
	 */
	private boolean mLiveUpdating = true;
	
	/**
	 * Creates a queue with the given factory to create filter sets from.
	 * <p>Live updating is enabled until instructed otherwise.</p>
	 * 
	 * @param factory - the factory to use to convert predicates into filter
	 * 		sets.
	 */
	public FF_TQueue(FF_TFactory factory) {
		mFactory = factory;
		
		// create property change support, next to using firePropetyChange, it
		// also adds features to add (and remove) simple property change 
		// listeners
		mPropertyChangeSupport = new PropertyChangeSupport(this);
		
		mSleeper = new Sleeper();
	}
	
	/**
	 * Disables (or re-enable) "live updating" of the selection.
	 * <p>By default the queue will update the selection shortly after a new
	 * predicate is set.</p>
	 * <p>For those cases when the user doesn't select a rule from a list but
	 * rather fills out a form by dragging or typing, this leads to changing the
	 * selection every time the user fills in a character, unless disabled by
	 * setting <i>live updating</i> to <code>false</code>.</p>
	 * 
	 * @param liveUpdating - use <code>true</code> to enable live updating, 
	 * 		or <code>false</code> to disable it.
	 */
	public void setLiveUpdatingEnabled(boolean liveUpdating) {
		mLiveUpdating = liveUpdating;
	}
	
	/**
	 * Sets the predicate for which the queue will generate the active filter
	 * set.
	 * <p>If live updating is enabled, the active filter set will be updated
	 * almost (~500 ms) immediately. Otherwise the active filter set will only
	 * change when {@link #updateFilterSet()} is called.</p>
	 * 
	 * @param predicate - the predicate from which to create the filter set.
	 * 		Use <code>null</code> to remove all rules.
	 * 
	 * @see #setLiveUpdatingEnabled(boolean)
	 */
	@SuppressWarnings("ucd")
	public void setPredicate(BG_IPredicate predicate) {
		// Always stored, even with live updating off, so the next updateFilterSet uses it.
		mPendingPredicate = predicate;
		
		if(mLiveUpdating) {
			// Each call restarts the 500 ms timer, so only the last predicate set within that
			// window produces an update.
			mSleeper.restart();
		}
	}
	
	/**
	 * Returns the <i>active</i> filter set.
	 * 
	 * @return the current filter set.
	 */
	public DB_TFilterSet getFilterSet() {
		return mActiveFilterSet;
	}
	
	@SuppressWarnings("ucd")
	public void updateFilterSet() {
		// Runs on the Swing event thread when started by the Sleeper. A RuntimeException from the
		// factory (no converter) propagates out of here.
		DB_TFilterSet oldFilterSet = mActiveFilterSet;
		// create a filter set out of the pending predicate
		mActiveFilterSet = mFactory.createFilterSet(mPendingPredicate);

		// only fire an event if the two filter sets differ
		if(oldFilterSet == null && mActiveFilterSet == null) {
			return;
		}
		else if(oldFilterSet != null && mActiveFilterSet != null && Arrays.equals(getKey(oldFilterSet), getKey(mActiveFilterSet))) {
			return;
		}
		
		// fire property change
		firePropertyChange("filterSet", oldFilterSet, mActiveFilterSet);
	}
	
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		mPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}
	
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		mPropertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}
	
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		mPropertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}
	
	/**
	 * Returns null for a null set or when writing fails.
	 */
	private byte[] getKey(DB_TFilterSet filterSet) {
		if(filterSet == null) {
			return null;
		}
		
		// write filter set to a byte array using the TOutputStream's WriteObject
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		BG_TOutputStream tos = new BG_TOutputStream(bos);
		
		try {
			tos.WriteObject(filterSet);
		}
		catch(IOException e) {
			return null;
		}
		
		return bos.toByteArray();
	}
	
	private class Sleeper implements Runnable {
		
		private Thread iThread;
		
		public void restart() {
			// Interrupting a sleeping thread makes its run return without updating. A thread whose
			// invokeLater is already queued still updates, but updateFilterSet reads the newest
			// pending predicate then.
			if(iThread != null && iThread.isAlive()) {
				iThread.interrupt();
			}
			
			iThread = new Thread(this);
			// Daemon, so a pending timer never keeps the JVM alive.
			iThread.setDaemon(true);
			iThread.start();
		}
		
		@Override
		public void run() {
			try {
				Thread.sleep(500);
			}
			catch(InterruptedException e) {
				return;
			}
			
			// Listeners are notified on the Swing event thread, not on the timer thread.
			SwingUtilities.invokeLater( new Runnable() {
				
				@Override
				public void run() {
					updateFilterSet();
				}
				
			});
		}
		
	}
}
