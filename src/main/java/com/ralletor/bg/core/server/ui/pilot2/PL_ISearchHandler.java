/*
 * Handles a search with a name and an untyped state object. It applies a filter together with a
 * state, or edits a filter, and lets listeners register for a single property name.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;

import java.beans.PropertyChangeListener;

public interface PL_ISearchHandler {

	public Object getSearchState();

	public String getSearchName();

	public void applyFilter(PL_TFilter aFilter, Object aState);

	public void editFilter(PL_TFilter aFilter);

	public void addPropertyChangeListener(String aPropertyName,
			PropertyChangeListener aListener);

	public void removePropertyChangeListener(String aPropertyName,
			PropertyChangeListener aListener);

}
