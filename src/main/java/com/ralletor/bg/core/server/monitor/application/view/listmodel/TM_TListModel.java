/*
 * Backs a Swing list with a data source: size is the source's row count, elements come through a
 * cache over that source, and add grows the count then reports the new last row.
 */
package com.ralletor.bg.core.server.monitor.application.view.listmodel;

import javax.swing.SwingUtilities;

public  class TM_TListModel  extends javax.swing.AbstractListModel<java.lang.Object>{
	private TM_TDataSource iListDataSource;
	private TM_TClientCache iListClientCache;
	
	public TM_TListModel( TM_TDataSource pDataSource) throws Exception{
		iListDataSource = pDataSource;
		iListClientCache = new TM_TClientCache(pDataSource);
	}
	
	@Override
	public int getSize() {				
		return iListDataSource.getRowCount();
	}

	@Override
	public Object getElementAt(int pIndex) {
		return iListClientCache.retrieveRowFromCache(pIndex);		
	}
	
	public void add(){		
		iListDataSource.increaseRowCount();
		final int size = getSize();
		// Runs later on the Swing event thread with the size captured now, so growing from 4 to 5
		// rows reports interval 4 to 4.
		SwingUtilities.invokeLater(()->{
			fireIntervalAdded(this, size-1, size-1);
		});		
	}	
}
