/*
 * Mirrors a device queue monitor's queue as a Swing list model, wrapping each property table in a
 * D_TQueueEntry bound to the device passed in. The constructor copies the monitor's current queue
 * and then registers an inner listener. The monitor's added, updated, removed and changed events
 * edit the vector and fire the matching list-data events so attached lists repaint. Event indices
 * are used directly as positions in this vector, so both must stay in step. dispose unregisters
 * the listener.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.dorviza.server.dev.clt.DEV_TDevice;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * This class implements the model of the device queue list of the
 * device control panel 
 */
public class D_TDeviceQueueListModel extends AbstractListModel<D_TQueueEntry>
{
			
	// the queue monitor
	private D_TDeviceQueueMonitor mQueueMonitor = null;     

	// the device
	private DEV_TDevice mDevice = null;
	
	// the current queue entries
	private Vector<D_TQueueEntry> mQueueEntries = null;
	
	// the queue handler
	private QueueHandler mQueueHandler = null; 
		
	/**
	 * @param queueMonitor
	 * @param device
	 */
	public D_TDeviceQueueListModel(final D_TDeviceQueueMonitor queueMonitor, final DEV_TDevice device)
	{
		super();
		mQueueMonitor = queueMonitor;	
		mDevice = device;

		// create the initial queue entries
		mQueueEntries = new Vector<D_TQueueEntry>();
		// This is only a snapshot; later changes arrive through the queue handler.
		for (@SuppressWarnings("unchecked") Hashtable<String, Object> props : mQueueMonitor.getQueue())
			mQueueEntries.add(new D_TQueueEntry(device, props));
		
		// add the queue handler
		mQueueHandler = new QueueHandler();
		// The listener is registered after the copy is built, so events refer to a vector that
		// already holds the initial entries.
		mQueueMonitor.addQueueListener(mQueueHandler);					
	}		
	
	/* (non-Javadoc)
	 * @see javax.swing.ListModel#getSize()
	 */
	public int getSize()
	{
		return mQueueEntries.size();
	}

	/* (non-Javadoc)
	 * @see javax.swing.ListModel#getElementAt(int)
	 */
	public D_TQueueEntry getElementAt(int index)
	{
		return mQueueEntries.get(index);
	}

	/**
	 * dispose the model
	 */
	public void dispose()
	{	
		// Until this runs, the monitor keeps a reference to this model and keeps updating it.
		mQueueMonitor.removeQueueListener(mQueueHandler);
	} 
	
	/**
	 *
	 */
	private class QueueHandler implements D_TDeviceQueueMonitor.QueueListener
	{

		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueListener#queueAdded(com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueEvent)
		 */
		public void queueAdded(D_TDeviceQueueMonitor.QueueEvent event)
		{
			Hashtable<String, Object> qe = event.getQueueEntry();
			int index = event.getIndex();          					    					                                
			// An index past the end is clamped and the entry is appended. For example, index 7
			// with 5 entries inserts at 5 and fires (5,5); a negative index is not clamped.
			index = Math.min(mQueueEntries.size(), index);    					    						
			mQueueEntries.add(index, new D_TQueueEntry(mDevice, qe));
			D_TDeviceQueueListModel.this.fireIntervalAdded(D_TDeviceQueueListModel.this, index, index);
		}

		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueListener#queueUpdated(com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueEvent)
		 */
		public void queueUpdated(D_TDeviceQueueMonitor.QueueEvent event)
		{			
			Hashtable<String, Object> qe = event.getQueueEntry();
			int index = event.getIndex();                                        
			// The existing entry object is kept and only its properties are replaced, so the index
			// must already be in range.
			mQueueEntries.get(index).setProperties(qe);
			D_TDeviceQueueListModel.this.fireContentsChanged(D_TDeviceQueueListModel.this, index, index);     
		}

		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueListener#queueRemoved(com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueEvent)
		 */
		public void queueRemoved(D_TDeviceQueueMonitor.QueueEvent event)
		{
			int index = event.getIndex();                                        
			// Removes exactly one entry and reports that single index.
			mQueueEntries.remove(index);
			D_TDeviceQueueListModel.this.fireIntervalRemoved(D_TDeviceQueueListModel.this, index, index);                           
		}

		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueListener#queueChanged(com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueEvent)
		 */
		public void queueChanged(D_TDeviceQueueMonitor.QueueEvent event)
		{
			// A full rebuild: old entries are removed first, and the removal event fires only when
			// there were entries, since an empty list would give the interval (0,-1).
			int size = mQueueEntries.size();
			if (size > 0)
			{
				mQueueEntries.clear();
				D_TDeviceQueueListModel.this.fireIntervalRemoved(D_TDeviceQueueListModel.this, 0, size - 1);
			}		    		
			// The queue is reread from the monitor. A null or empty queue leaves the model empty
			// and fires no added event; three entries give one added event covering 0 to 2.
			Vector<Hashtable<String, Object>> queue = mQueueMonitor.getQueue(); 
			if ((queue != null) && !queue.isEmpty())
			{
				for (int index = 0; index < queue.size(); index++)
				{
					Hashtable<String, Object> h = queue.get(index);
					mQueueEntries.add(index, new D_TQueueEntry(mDevice, h));
				}
				// One event covers every rebuilt entry instead of one event per row.
				D_TDeviceQueueListModel.this.fireIntervalAdded(D_TDeviceQueueListModel.this, 0, mQueueEntries.size() - 1);
			}    				
			
		}
		
	}
}
