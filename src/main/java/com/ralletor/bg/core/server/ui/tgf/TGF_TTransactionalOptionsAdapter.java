/*
 * Wraps another options object, optionally scoped to one delegate entry whose value is a Hashtable
 * of sub-options, and can buffer writes in a transaction. Outside a transaction, writes go
 * straight through. After beginTransaction, writes go to a private map that getOption reads first.
 * commit copies that map into the delegate, or into the root-path table, which is then stored
 * back. rollback discards it. Calling commit or rollback with no pending transaction throws
 * IllegalStateException. The public-parameters model adapter is created lazily and receives the
 * same transaction calls.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.event.EventListenerList;

/**
 * Wrapper adding setting option API and transaction support to a TGF_IOptions.
 * 
 * This offers more control over setOption()
 * 
 * @see TGFS_TTransactionalPublicParametersModelAdapter
 *
 */
public class TGF_TTransactionalOptionsAdapter implements TGF_IOptions {
 
	/**
	 * When null, keys are the delegate's top-level options. Otherwise it names the delegate option
	 * that holds a Hashtable of this adapter's keys.
	 */
	private String mRootPath;
	private TGF_IOptions mDelegate;

	/**
	 * Pending transaction writes. It is non-null exactly while a transaction is open: set by
	 * beginTransaction and cleared by commit or rollback.
	 */
	private HashMap<String, Object> mOptions;
	private TGFS_TTransactionalPublicParametersModelAdapter mTransactionalPublicParametersModel;
	private EventListenerList mListeners = new EventListenerList();

	/**
	 * Construct a transactional adapter pointing to the IOption top level.
	 * 
	 * @param aDelegate The delegated values.
	 */
	public TGF_TTransactionalOptionsAdapter(TGF_IOptions aDelegate) {
		this(aDelegate, null);
	}

	/**
	 * Construct a transactional adapter pointing to a given path of the delegated options.
	 * 
	 * @param aDelegate The delegated values.
	 * @param aRootPath The path that should be targeted in the delegate.
	 */
	public TGF_TTransactionalOptionsAdapter(TGF_IOptions aDelegate, String aRootPath) {
		mDelegate = aDelegate;
		mRootPath = aRootPath;
	}

	/**
	 * Start Transaction.
	 */
	public void beginTransaction() {
		// Calling this again while a transaction is pending discards the buffered writes and
		// starts fresh.
		mOptions = new HashMap<String, Object>();
		if (mTransactionalPublicParametersModel != null) {
			mTransactionalPublicParametersModel.beginTransaction();
		}
	}
	
	public void commit() {
		if (mOptions == null) {
			throw new IllegalStateException("Commit should only be called when a transaction is pending.");
		}
		if (mRootPath == null) {
			for (Map.Entry<String, Object> entry : mOptions.entrySet()) {
				mDelegate.setOption(entry.getKey(), entry.getValue());
			}
		} else {
			// Buffered entries are merged into the existing table, or a new one, and the whole
			// table is stored back with a single setOption on the root path.
			Hashtable cache = (Hashtable) mDelegate.getOption(mRootPath);
			if (cache == null) {
				cache = new Hashtable<String, Object>();
			} 
			for (Map.Entry<String, Object> entry : mOptions.entrySet()) {
				cache.put(entry.getKey(), entry.getValue());
			}
			mDelegate.setOption(mRootPath, cache);
		}
		
		// Closing the transaction here means later writes go straight through again.
		mOptions = null;
		
		if (mTransactionalPublicParametersModel != null) {
			mTransactionalPublicParametersModel.commit();
		}
	}
	
	public void rollback() {
		if (mOptions == null) {
			throw new IllegalStateException("Rollback should only be called when a transaction is pending.");
		}
		
		mOptions = null;
		
		if (mTransactionalPublicParametersModel != null) {
			mTransactionalPublicParametersModel.rollback();
		}
	}
	
	/**
	 * Set an option
	 */
	public Object setOption(final String aKey, final Object anOption) {
		Object oldOption;
		
		if(mOptions != null) {
			// Inside a transaction, the returned old value is the previously buffered one, not the
			// delegate's. For example, a first setOption("k","v") returns null even if the
			// delegate holds "w".
			oldOption = mOptions.put(aKey, anOption);
		} else if (mRootPath == null) {
			oldOption = mDelegate.setOption(aKey, anOption);
		} else {
			// A missing root table is created and stored in the delegate first, then filled in
			// place through the same reference.
			Hashtable cache = (Hashtable) mDelegate.getOption(mRootPath);
			if (cache == null) {
				cache = new Hashtable<String, Object>();
				mDelegate.setOption(mRootPath, cache);
			} 
			oldOption = cache.put(aKey, anOption);
		}
		
		// This adapter's listeners are notified at write time, including for buffered writes.
		// commit and rollback fire no events here.
		fireOptionChangeEvent(new TGF_TOptionChangeEvent(this, aKey, oldOption, anOption));
		return oldOption;
	}
	
	public Object getOption(final String aKey) {
		// containsKey lets a buffered null shadow the delegate value. For example, after setting
		// "k" to null in a transaction, getOption("k") returns null while the delegate still holds
		// its value.
		if(mOptions != null && mOptions.containsKey(aKey)) {
			return mOptions.get(aKey);
		} else if (mRootPath == null) {
			return mDelegate.getOption(aKey);
		} else {
			Hashtable cache = (Hashtable) mDelegate.getOption(mRootPath);
			if (cache == null) {
				// Reading under a root path that has no table creates and stores an empty one, so
				// a read can trigger setOption on the delegate.
				cache = new Hashtable<String, Object>();
				mDelegate.setOption(mRootPath, cache);
			} 
			return cache.get(aKey);
		}
	}
 
	public TGFS_TPublicParametersModel getPublicParametersModel() {
		if (mTransactionalPublicParametersModel == null) {
			final TGFS_TPublicParametersModel realPublicParametersModel = mDelegate.getPublicParametersModel();
			mTransactionalPublicParametersModel = new TGFS_TTransactionalPublicParametersModelAdapter(realPublicParametersModel, mRootPath);
			// A model created mid-transaction joins the pending transaction, so the later commit
			// or rollback also applies to it.
			if (mOptions != null)
				mTransactionalPublicParametersModel.beginTransaction();
		}
		
		return mTransactionalPublicParametersModel;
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
