package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * This class implements the model of the device queue table of the
 * device control panel 
 */
public class D_TDeviceQueueTableModel extends AbstractTableModel
{
			
	// the queue monitor
	private D_TDeviceQueueMonitor mQueueMonitor = null;     

	// the queue handler
	private QueueHandler mQueueHandler = null;
	
	// the entries of the table model
	private Vector<D_TQueueEntry> mQueueEntries = null;
		
	/**
	 * @param queueMonitor
	 */
	public D_TDeviceQueueTableModel(D_TDeviceQueueMonitor queueMonitor)
	{
		super();
		mQueueMonitor = queueMonitor;
		mQueueHandler = new QueueHandler();
		mQueueEntries = new Vector<D_TQueueEntry>();
		// The initial rows use the device current at construction. Later rows call getDevice() at
		// event time, so setDevice affects only rows created afterwards.
		for (@SuppressWarnings("unchecked") final Hashtable<String, Object> props : mQueueMonitor.getQueue())
			mQueueEntries.add(new D_TQueueEntry(queueMonitor.getDevice(), props));  
		// The listener is added after the snapshot is built; dispose() must be called to remove
		// it.
		mQueueMonitor.addQueueListener(mQueueHandler);		
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount()
	{
		return mQueueEntries.size();
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount()
	{
		// There is one column, and getValueAt ignores the column and returns the whole entry.
		return 1;
	}
			
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int column)
	{
		return mQueueEntries.get(row);
	}
	
	/** 
	 * get the row of the queue entry with this UUID
	 * @param UUID the ID of the queue entry
	 * @return the row or -1 if no queue entry with this ID exists
	 */
	public int indexOf(final String UUID)
	{
		// UUID must not be null; it is compared with the "ID" property of each entry's properties.
		for (int i = 0; i < mQueueEntries.size() ; i++)
			if (UUID.equals(mQueueEntries.get(i).getProperties().get("ID")))
				return i;
		return -1;
	}
	
	/**
	 * dispose the model
	 */
	public void dispose()
	{	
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
			// Unlike the list model, this index is not clamped and must lie between 0 and the
			// current row count.
			mQueueEntries.add(index, new D_TQueueEntry(mQueueMonitor.getDevice(), qe));
			D_TDeviceQueueTableModel.this.fireTableRowsInserted(event.getIndex(), event.getIndex());
		}

		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueListener#queueUpdated(com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueEvent)
		 */
		public void queueUpdated(D_TDeviceQueueMonitor.QueueEvent event)
		{
			Hashtable<String, Object> qe = event.getQueueEntry();             
			int index = event.getIndex();      
			// The index must address an existing row. The entry's properties are replaced in
			// place, and the row object stays the same.
			mQueueEntries.get(index).setProperties(qe);
			D_TDeviceQueueTableModel.this.fireTableRowsUpdated(event.getIndex(), event.getIndex());
		}

		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueListener#queueRemoved(com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueEvent)
		 */
		public void queueRemoved(D_TDeviceQueueMonitor.QueueEvent event)
		{
			int index = event.getIndex();      
			mQueueEntries.remove(index);
			D_TDeviceQueueTableModel.this.fireTableRowsDeleted(event.getIndex(), event.getIndex());
		}

		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueListener#queueChanged(com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueEvent)
		 */
		public void queueChanged(D_TDeviceQueueMonitor.QueueEvent event)
		{
			// The rows are rebuilt from the monitor's queue, which the monitor always holds as a
			// vector. fireTableDataChanged tells views that the row count may have changed too.
			mQueueEntries.clear();
			for (@SuppressWarnings("unchecked") final Hashtable<String, Object> props : mQueueMonitor.getQueue())
				mQueueEntries.add(new D_TQueueEntry(mQueueMonitor.getDevice(), props));  	
			D_TDeviceQueueTableModel.this.fireTableDataChanged();
		}
		
	}
}
