/*
 * Loads previews for ids in the background and stores them in a BG_TPreviewCache. fetch queues a
 * request, puts the prototype icon in the cache as a placeholder and starts workers up to the
 * parallelism limit. Each SwingWorker repeatedly takes a batch from the queue, calls the
 * subclass's fetchInBackground and publishes the results, which are cached and handed to the
 * process hook on the event thread. A finished worker removes itself and starts a new one if
 * requests remain.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import javax.swing.ImageIcon;
import javax.swing.SwingWorker;

public abstract class BG_TPreviewManager<T> {

	private BG_TPreviewCache mCache = new BG_TPreviewCache();
	private List<Entry<T>> mQueue = new ArrayList<Entry<T>>();
	private ImageIcon mPrototypeImageIcon = new ImageIcon();
	private int mMaximumFetchSize = 1;
	private int mParallelism = 1;
	private List<Worker> mWorkers = new ArrayList<Worker>();

	public BG_TPreviewManager() {
	}

	public void setPrototypeImageIcon(ImageIcon aPrototypeImageIcon) {
		mPrototypeImageIcon = aPrototypeImageIcon;
	}

	public ImageIcon getPrototypeImageIcon() {
		return mPrototypeImageIcon;
	}

	public void setParallelism(int aParallelism) {
		mParallelism = aParallelism;
	}

	public void setMaximumFetchSize(int aMaximumFetchSize) {
		mMaximumFetchSize = aMaximumFetchSize;
	}

	public ImageIcon get(String aId) {
		return mCache.get(aId);
	}

	public synchronized void fetch(Component aComponent, String aId, T aValue) {
		// Requests are dropped once every worker slot is busy and the queue already holds a full
		// batch; with parallelism 1 and fetch size 1, one running worker plus one queued request
		// rejects further calls.
		if (mWorkers.size() >= mParallelism && mQueue.size() >= mMaximumFetchSize) {
			return;
		}

		Entry<T> entry = new Entry<T>(aId, aValue, null);
		mQueue.add(entry);

		// The placeholder gives get something to return while loading, without replacing a preview
		// already cached.
		if (mCache.get(aId) == null) {
			mCache.put(aId, mPrototypeImageIcon);
		}

		ensureWorkers();
	}

	public ImageIcon remove(String aId) {
		return mCache.remove(aId);
	}

	public boolean removeIf(BiPredicate<String, ImageIcon> aFilter) {
		return mCache.removeIf(aFilter);
	}

	public void clear() {
		mCache.clear();
	}

	public void cancel(boolean aMayInterruptIfRunning) {
		for (Worker worker : mWorkers) {
			worker.cancel(aMayInterruptIfRunning);
		}

		mWorkers.clear();
		mCache.clear();
	}

	protected abstract Map<String, ImageIcon> fetchInBackground(List<Entry<T>> aEntries)
			throws Exception;

	protected void process(List<Entry<T>> aEntries) {

	}

	private synchronized void ensureWorkers() {
		if (mQueue.isEmpty()) {
			return;
		}

		if (mWorkers.size() < mParallelism) {
			Worker worker = new Worker();
			mWorkers.add(worker);
			worker.execute();
		}
	}

	private synchronized List<Entry<T>> getFirst() {
		List<Entry<T>> retval;

		int fetchSize = Math.min(mMaximumFetchSize, mQueue.size());
		// Takes up to one batch from the front, then keeps only the newest mParallelism requests:
		// with fetch size 2, parallelism 1 and five queued, two are taken and only the last of the
		// other three stays.
		retval = new ArrayList<Entry<T>>(mQueue.subList(0, fetchSize));
		mQueue.subList(0, fetchSize).clear();

		if (mQueue.size() > mParallelism) {
			mQueue.subList(0, mQueue.size() - mParallelism).clear();
		}

		return retval;
	}

	public static class Entry<T> {

		private String mId;
		private T mValue;
		private ImageIcon mPreview;

		public Entry(String aId, T aValue, ImageIcon aPreview) {
			mId = aId;
			mValue = aValue;
			mPreview = aPreview;
		}

		public String getId() {
			return mId;
		}

		public T getValue() {
			return mValue;
		}

		public ImageIcon getPreview() {
			return mPreview;
		}

	}

	private class Worker extends SwingWorker<Void, Entry<T>> {

		public Worker() {

		}

		@Override
		protected Void doInBackground() throws Exception {
			for (;;) {
				List<Entry<T>> next = getFirst();

				if (next == null || next.isEmpty()) {
					return null;
				}

				// A failed batch is printed and skipped, and the loop goes on with the next one.
				try {
					Map<String, ImageIcon> outputs = fetchInBackground(next);

					for (Entry<T> entry : next) {
						ImageIcon preview = outputs.get(entry.getId());
						publish(new Entry<T>(entry.getId(), entry.getValue(), preview));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void process(List<Entry<T>> aEntries) {
			for (Entry<T> entry : aEntries) {
				mCache.put(entry.getId(), entry.getPreview());
			}

			BG_TPreviewManager.this.process(aEntries);
		}

		@Override
		protected void done() {
			// Picks up requests queued while this worker was finishing, for which fetch could not
			// start a worker because this one still held its slot.
			mWorkers.remove(this);
			ensureWorkers();
		}

	}

}
