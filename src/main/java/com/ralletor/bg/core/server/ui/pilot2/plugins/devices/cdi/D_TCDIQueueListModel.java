/*
 * Keeps a Swing list model in step with the queue of a D_TCDIQueueMonitor, wrapping each Hashtable
 * entry in a D_TQueueEntry tied to one device. The constructor copies the current queue and then
 * registers an inner handler. The handler applies each add, update or remove at the event's index
 * and fires the matching list event. A full change rebuilds the list, and dispose unregisters the
 * handler.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi;

import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.server.dev.clt.DEV_TDevice;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;

public class D_TCDIQueueListModel extends AbstractListModel {

	private D_TCDIQueueMonitor mQueueMonitor;
	private DEV_TDevice mDevice;

	// our local representation of the mQueueMonitor's queue
	private Vector<D_TQueueEntry> mQueueEntries;

	// listens to the queue's events and updates our local queue accordingly
	private QueueHandler mQueueHandler;

	
	/**
	 * Takes the snapshot before registering, so later event indices refer to positions in this
	 * copied list.
	 */
	public D_TCDIQueueListModel(D_TCDIQueueMonitor queueMonitor, DEV_TDevice device) {
		mQueueMonitor = queueMonitor;
		mDevice = device;

		// infuse our local queue with the mQueueMonitor's queue
		mQueueEntries = new Vector<D_TQueueEntry>();
		Vector<Hashtable<String, Object>> q = mQueueMonitor.getQueue();
		for (Hashtable queueEntry : q) {
			mQueueEntries.add(new D_TQueueEntry(mDevice, queueEntry));
		}
		
		// handler for queue changes
		mQueueHandler = new QueueHandler();
		queueMonitor.addQueueListener(mQueueHandler);		
	}

	@Override
	public int getSize() {
		return mQueueEntries.size();
	}

	@Override
	public Object getElementAt(int index) {
		return mQueueEntries.get(index);
	}

	public void dispose() {
		mQueueMonitor.removeQueueListener(mQueueHandler);
	}


	private class QueueHandler implements D_TCDIQueueMonitor.QueueListener {

		@Override
		public void queueAdded(D_TCDIQueueMonitor.QueueEvent event) {
			Hashtable queueEntry = event.getQueueEntry();
			int index = event.getIndex();
			// Inserting at the event index shifts later entries down, so the index must lie in
			// 0..size.
			mQueueEntries.add(index, new D_TQueueEntry(mDevice, queueEntry));
			fireIntervalAdded(D_TCDIQueueListModel.this, index, index);
			
		}

		@Override
		public void queueUpdated(D_TCDIQueueMonitor.QueueEvent event) {
			Hashtable queueEntry = event.getQueueEntry();
			int index = event.getIndex();
			D_TQueueEntry qe = mQueueEntries.get(index);
			// Updates the existing wrapper in place instead of replacing it, so the element object
			// at this index stays the same.
			qe.setProperties(queueEntry);
			fireContentsChanged(D_TCDIQueueListModel.this, index, index);
			
		}

		@Override
		public void queueRemoved(D_TCDIQueueMonitor.QueueEvent event) {
			int index = event.getIndex();
			// An int argument selects Vector.remove(int), which removes by position rather than by
			// equal object.
			mQueueEntries.remove(index);
			fireIntervalRemoved(D_TCDIQueueListModel.this, index, index);
		}

		@Override
		public void queueChanged(D_TCDIQueueMonitor.QueueEvent event) {
			int size = D_TCDIQueueListModel.this.mQueueEntries.size();
			// Clears and reports removal first, so a list of 3 fires removed 0..2 before any
			// additions.
			if (size > 0) {
				D_TCDIQueueListModel.this.mQueueEntries.clear();
				D_TCDIQueueListModel.this.fireIntervalRemoved(D_TCDIQueueListModel.this, 0, size-1);
			}
			
			Vector q = mQueueMonitor.getQueue();
			if (!q.isEmpty()) {
				for (int i=0; i<q.size(); i++) {
					Hashtable queueEntry = (Hashtable) q.get(i);
					mQueueEntries.add(i, new D_TQueueEntry(mDevice, queueEntry));
				}
				// One event covers the whole reload, so 4 new entries fire added 0..3.
				fireIntervalAdded(D_TCDIQueueListModel.this, 0, D_TCDIQueueListModel.this.mQueueEntries.size()-1);
			}
		}
	}
}
