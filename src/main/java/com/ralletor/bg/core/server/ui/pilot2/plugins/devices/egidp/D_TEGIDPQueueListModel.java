/*
 * A Swing list model that mirrors a queue monitor. Each queue row, a property map, becomes a
 * D_TQueueEntry for the device. The constructor copies the current queue and then registers a
 * listener. Add, update and remove events use the event's index directly on this list and fire the
 * matching list event, so the monitor's indices must match this list's positions. queueChanged
 * rebuilds the whole list from the monitor, and dispose removes the listener.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.egidp;

import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.server.dev.clt.DEV_TDevice;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;

public class D_TEGIDPQueueListModel extends AbstractListModel<D_TQueueEntry>
{
	private D_TEGIDPQueueMonitor mQueueMonitor;
	private DEV_TDevice mDevice;
	private Vector<D_TQueueEntry> mQueueEntries;
	private QueueHandler mQueueHandler;

	public D_TEGIDPQueueListModel(D_TEGIDPQueueMonitor queueMonitor, DEV_TDevice device)
	{
		mQueueMonitor = queueMonitor;
		mDevice = device;
		
		mQueueEntries = new Vector<D_TQueueEntry>();
		
		// The queue is copied before the listener is registered, so the list starts out matching
		// the monitor.
		Vector<Hashtable<String, Object>> queue = mQueueMonitor.getQueue();
		
		for (Hashtable hash : queue)
		{
			mQueueEntries.add(new D_TQueueEntry(mDevice, hash));
		}
		
		mQueueHandler = new QueueHandler();
		mQueueMonitor.addQueueListener(mQueueHandler);
		
	}

	@Override
	public int getSize()
	{
		return mQueueEntries.size();
	}

	@Override
	public D_TQueueEntry getElementAt(int i)
	{
		return mQueueEntries.get(i);
	}

	public void dispose()
	{
		// Call this when the model is no longer used, so the monitor stops sending events to it.
		mQueueMonitor.removeQueueListener(mQueueHandler);
	}
	
	private class QueueHandler implements D_TEGIDPQueueMonitor.QueueListener
	{
		@Override
		public void queueAdded(D_TEGIDPQueueMonitor.QueueEvent event)
		{
			Hashtable queueEntry = event.getQueueEntry();
			int index = event.getIndex();
			
			// Inserts at the event's index, so later entries move down by one, e.g. adding at 1 in
			// a list of 3 makes the list 4 long.
			mQueueEntries.add(index, new D_TQueueEntry(mDevice, queueEntry));
			fireIntervalAdded(D_TEGIDPQueueListModel.this, index, index);
		}

		@Override
		public void queueUpdated(D_TEGIDPQueueMonitor.QueueEvent event)
		{
			Hashtable queueEntry = event.getQueueEntry();
			int index = event.getIndex();
			
			D_TQueueEntry entry = mQueueEntries.get(index);
			// Updates the existing entry in place instead of replacing it, so views that hold the
			// entry see the new properties.
			entry.setProperties(queueEntry);
			fireContentsChanged(D_TEGIDPQueueListModel.this, index, index);
		}
		
		@Override
		public void queueRemoved(D_TEGIDPQueueMonitor.QueueEvent event)
		{
			int index = event.getIndex();
			mQueueEntries.remove(index);
			fireIntervalRemoved(D_TEGIDPQueueListModel.this, index, index);
		}

		@Override
		public void queueChanged(D_TEGIDPQueueMonitor.QueueEvent event)
		{
			int size = mQueueEntries.size();
			
			// Checking for an empty list avoids firing an invalid range such as 0..-1.
			if (size > 0)
			{
				mQueueEntries.clear();
				// Removal of the old rows is reported before the new rows are added. For example,
				// with 3 old rows and 2 new ones, listeners get removed 0..2 and then added 0..1.
				fireIntervalRemoved(D_TEGIDPQueueListModel.this, 0, size-1);
			}
			
			Vector<Hashtable<String, Object>> queue = mQueueMonitor.getQueue();
			
			// An empty queue leaves the list empty, and no add event is fired.
			if (!queue.isEmpty())
			{
				for(int i=0; i<queue.size(); i++)
				{
					Hashtable hash = queue.get(i);
					mQueueEntries.add(i, new D_TQueueEntry(mDevice, hash));
				}
				
				fireIntervalAdded(D_TEGIDPQueueListModel.this, 0, mQueueEntries.size()-1);
			}
		}
	}
}
