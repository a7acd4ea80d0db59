/*
 * Swing table model that mirrors a queue monitor's queue as a one-column list of queue entries,
 * one row each. The constructor copies the monitor's current queue, then registers an inner
 * listener; add, update and remove events edit the row at the event's index and fire the matching
 * table event, while a general change rebuilds every row from the monitor. Call dispose to
 * unregister the listener.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi;

import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class D_TCDIQueueTableModel extends AbstractTableModel {
	private D_TCDIQueueMonitor mQueueMonitor;
	private QueueHandler mQueueHandler;
	private Vector<D_TQueueEntry> mQueueEntries;
	
	public D_TCDIQueueTableModel(D_TCDIQueueMonitor queueMonitor) {
		mQueueMonitor = queueMonitor;
		mQueueHandler = new QueueHandler ();
		
		mQueueEntries = new Vector<D_TQueueEntry>();
		for (Hashtable queueEntry : mQueueMonitor.getQueue())
			mQueueEntries.add(new D_TQueueEntry(mQueueMonitor.getDevice(), queueEntry));
		mQueueMonitor.addQueueListener(mQueueHandler);
	}
	
	public int getRowCount() {
		return mQueueEntries.size();
	}

	public int getColumnCount() {
		return 1;
	}

	public Object getValueAt(int row, int column) {
		// The column is ignored, so each row's value is the whole entry object.
		return mQueueEntries.get(row);
	}

	/**
	 * Returns the row of the first entry whose "ID" property equals jobID, or -1 when none does; a
	 * null jobID throws.
	 */
	public int indexOf(String jobID) {
		for (int i = 0; i < mQueueEntries.size(); i++) {
			D_TQueueEntry entry = mQueueEntries.get(i);
			if (jobID.equals(entry.getProperties().get("ID"))) {
				return i;
			}
		}
		return -1;
	}
	
	public void dispose () {
		mQueueMonitor.removeQueueListener(mQueueHandler);
	}
	
	private class QueueHandler implements D_TCDIQueueMonitor.QueueListener {

		public void queueAdded(D_TCDIQueueMonitor.QueueEvent e) {
			Hashtable queueEntry = e.getQueueEntry();
			int index = e.getIndex();
			// The event's index must match the row list's positions, or rows drift out of step
			// with the monitor.
			mQueueEntries.add(index, new D_TQueueEntry(mQueueMonitor.getDevice(), queueEntry));
			fireTableRowsInserted(e.getIndex(), e.getIndex());
		}

		public void queueUpdated(D_TCDIQueueMonitor.QueueEvent e) {
			Hashtable queueEntry = e.getQueueEntry();
			int index = e.getIndex();
			D_TQueueEntry entry = mQueueEntries.get(index);
			entry.setProperties(queueEntry);
			fireTableRowsUpdated(e.getIndex(), e.getIndex());
		}

		public void queueRemoved(D_TCDIQueueMonitor.QueueEvent e) {
			int index = e.getIndex();
			mQueueEntries.remove(index);
			fireTableRowsDeleted(e.getIndex(), e.getIndex());
		}

		public void queueChanged(D_TCDIQueueMonitor.QueueEvent e) {
			mQueueEntries.clear();
			for (Hashtable queueEntry : mQueueMonitor.getQueue())
				mQueueEntries.add(new D_TQueueEntry(mQueueMonitor.getDevice(), queueEntry));
			fireTableDataChanged();
		}
	}
}
