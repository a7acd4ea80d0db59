/*
 * Shows a queue monitor's queue as a one-column Swing table model, one row per D_TQueueEntry
 * wrapping one Hashtable from the monitor. The constructor copies the monitor's current queue and
 * then registers an inner listener. The listener applies added, updated and removed events at the
 * event's index and fires the matching row event, or rebuilds every row on a change event. Calling
 * dispose unregisters that listener.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg;

import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueEvent;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor.QueueListener;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class D_TKongsbergQueueTableModel extends AbstractTableModel {

	private D_TKongsbergQueueMonitor	mQueueMonitor;
	private QueueHandler				mQueueHandler;
	private Vector<D_TQueueEntry>		mQueueEntries;
	
	/* ------------------------------------------------------------------------------------ */
	
	public D_TKongsbergQueueTableModel(D_TKongsbergQueueMonitor monitor) {
		mQueueMonitor	= monitor;
		mQueueHandler	= new QueueHandler();
		mQueueEntries	= new Vector<D_TQueueEntry>();
		
		// Rows are built in the monitor's queue order, because later events address rows by the
		// same index the queue uses.
		for (Hashtable hashtable : mQueueMonitor.getQueue()) {
			mQueueEntries.add(new D_TQueueEntry(monitor.getDevice(), hashtable));
		}
		
		mQueueMonitor.addQueueListener(mQueueHandler);
	}
	
	/* ------------------------------------------------------------------------------------ */
	
	public int getRowCount() {
		return mQueueEntries.size();
	}

	public int getColumnCount() {
		// this model returns the queue entry for any column index
		return 1;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		// The column index is ignored, so every column of a row returns the same entry object.
		return mQueueEntries.get(rowIndex);
	}
	
	/* ------------------------------------------------------------------------------------ */
		
	public int indexOf(String ID) {
		for (int i = 0; i < mQueueEntries.size(); i++) {
			// Returns the first row whose "ID" property equals ID, or -1 if none does; with IDs
			// "a" and "b", indexOf("b") gives 1.
			if (ID.equals(mQueueEntries.get(i).getProperties().get("ID"))) 
			{
				return i;
			}
		}
		
		return -1;
	}
		

	public void dispose() {
		// Until this runs, the monitor holds the handler and so keeps updating this model.
		mQueueMonitor.removeQueueListener(mQueueHandler);
	}
	
	/* ------------------------------------------------------------------------------------ */
	/* ------- helper classes --------------------------------------------------------------
	 * ------------------------------------------------------------------------------------ */
	
	private class QueueHandler implements QueueListener {

		public void queueAdded(QueueEvent event) {
			Hashtable				hashtable;
			int						index;
			
			hashtable 	 = event.getQueueEntry();
			index	  	 = event.getIndex();
			
			// Inserting shifts later rows down; index 0 into three rows leaves the old first row
			// at 1.
			mQueueEntries.add(index, new D_TQueueEntry(mQueueMonitor.getDevice(), hashtable));
			
			fireTableRowsInserted(event.getIndex(), event.getIndex());
		}

		public void queueUpdated(QueueEvent event) {
			Hashtable		 		hashtable;
			int						index;

			hashtable	= event.getQueueEntry();
			index		= event.getIndex();
						
			// The existing entry is updated in place, so the row keeps the same object.
			mQueueEntries.get(index).setProperties(hashtable);
						
			fireTableRowsUpdated(event.getIndex(), event.getIndex());
		}

		public void queueRemoved(QueueEvent event) {
			int 					index;
			
			index	= event.getIndex();

			// remove(int) removes by position, not by matching an object.
			mQueueEntries.remove(index);
			
			fireTableRowsDeleted(event.getIndex(), event.getIndex());
		}

		public void queueChanged(QueueEvent event) {
			// A change event drops all rows and reloads the monitor's whole queue.
			mQueueEntries.clear();
			
			for (Hashtable hashtable : mQueueMonitor.getQueue()) {
				mQueueEntries.add(new D_TQueueEntry(mQueueMonitor.getDevice(), hashtable));
			}
			
			fireTableDataChanged();
		}
		
	}

}
