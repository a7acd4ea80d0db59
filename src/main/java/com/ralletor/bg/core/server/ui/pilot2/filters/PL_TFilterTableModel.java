/*
 * Keeps a one-column Swing table model in step with a filter provider, with one row per filter
 * object. The constructor copies the provider's filters and registers a listener, so each change
 * event calls refresh, which drops rows whose ID vanished, appends new filters and copies state
 * into kept objects.
 */
package com.ralletor.bg.core.server.ui.pilot2.filters;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

public class PL_TFilterTableModel extends AbstractTableModel {
	
	private PL_IFilterProvider mFilterProvider;
	private ArrayList<PL_TFilter>mFilters;
	
	public PL_TFilterTableModel(PL_IFilterProvider aProvider){
		this.mFilterProvider=aProvider;
		this.mFilters=new ArrayList<PL_TFilter>();
		// The starting row order follows Hashtable iteration order, which is unspecified.
		this.mFilters.addAll(this.mFilterProvider.getFilters().values());
		this.mFilterProvider.addChangeListener(new FilterChangeHandler());
	}
	
	public void refresh(){
		Hashtable<String,PL_TFilter>newFilters=this.mFilterProvider.getFilters();
		Hashtable<String, PL_TFilter>additionalFilters=new Hashtable<String, PL_TFilter>(newFilters);
		
		// drop rows whose filter is gone; what is left in additionalFilters is new
		int i=0;
		while (i<this.mFilters.size()){
			PL_TFilter currentAddedFilter=this.mFilters.get(i);
			if (newFilters.containsKey(currentAddedFilter.getID())){
				additionalFilters.remove(currentAddedFilter.getID());
				i++;
			} else {
				// The index is not advanced here because later rows shift down onto it.
				this.mFilters.remove(i);
				this.fireTableRowsDeleted(i, i);
			}
		}
		
		if (!additionalFilters.isEmpty()){
			int rowLeft=this.mFilters.size();
			// For example, 3 kept rows and 2 new filters give inserted rows 3 to 4.
			int rowRight=rowLeft+additionalFilters.size()-1;
			this.mFilters.addAll(additionalFilters.values());
			this.fireTableRowsInserted(rowLeft, rowRight);
		}
		
		// take over predicate and favorite state from the provider's filters
		for (int row=0; row<this.mFilters.size(); row++){
			PL_TFilter currentAddedFilter=this.mFilters.get(row);
			// After the removal loop every kept ID exists in newFilters, so this lookup is never
			// null.
			PL_TFilter newFilter=newFilters.get(currentAddedFilter.getID());
			currentAddedFilter.setPredicate(newFilter.getPredicate());
			// A predicate change alone fires no update event; only a favorite change does.
			if (currentAddedFilter.isFavorite()!=newFilter.isFavorite()){
				currentAddedFilter.setFavorite(newFilter.isFavorite());
				this.fireTableRowsUpdated(row, row);
			}
		}
	}

	@Override
	public int getRowCount() {
		return this.mFilters.size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The whole filter object is the single column's value, whatever columnIndex is.
		return this.mFilters.get(rowIndex);
	}
	
	/**
	 * A linear search that returns -1 for a null or unknown ID.
	 */
	public int getRowOf(String anID){
		if (anID==null) return -1;
		for (int i=0; i<this.mFilters.size(); i++){
			if (this.mFilters.get(i).getID().equals(anID)) return i;
		}
		return -1;
	}

	private class FilterChangeHandler implements ChangeListener{

		@Override
		public void stateChanged(ChangeEvent e) {
			PL_TFilterTableModel.this.refresh();
		}
	
	}

}
