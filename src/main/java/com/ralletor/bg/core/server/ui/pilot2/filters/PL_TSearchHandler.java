/*
 * Adapts a scope bar to the search-handler interface by forwarding the search state, filter
 * application and editing to the bar. The current search name is the name of the bar's filter. The
 * constructor subscribes an inner listener to the bar's "filter" property, which turns each filter
 * change into a "searchName" event on this handler's own listener list, so clients never register
 * with the bar directly.
 */
package com.ralletor.bg.core.server.ui.pilot2.filters;

import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class PL_TSearchHandler implements PL_ISearchHandler {

    private PL_TScopeBar mScopeBar;
    private PropertyChangeSupport mPropertyChangeSupport;

    public PL_TSearchHandler(PL_TScopeBar an_scopeBar) {

        // Rejects a null bar up front; since the field is only set here, the later null checks on
        // mScopeBar never trigger for an object built by this constructor.
        if (an_scopeBar == null) {
            throw new IllegalArgumentException("The scope bar should be valid");
        }

        this.mScopeBar = an_scopeBar;
        // Must exist before the listener below is registered, because FilterChangedHandler fires
        // through it.
        mPropertyChangeSupport = new PropertyChangeSupport(this);

        this.mScopeBar.addPropertyChangeListener("filter", new FilterChangedHandler());
    }

    public Object getSearchState() {
        if (mScopeBar == null)
            return null;
        
        return mScopeBar.getSearchState();
    }

    public String getSearchName() {
        
        if (mScopeBar == null)
            return null;
        
        PL_TFilter an_filter = mScopeBar.getFilter();

        // Yields null when the bar currently has no filter.
        return getSearchName(an_filter);
    }

    public void applyFilter(PL_TFilter an_filter, Object an_searchState) {
        if (mScopeBar != null)
            mScopeBar.applyFilter(an_filter, an_searchState);
    }

    public void editFilter(PL_TFilter an_filter) {
        if (mScopeBar != null)
            mScopeBar.editFilter(an_filter);
    }

    public void addPropertyChangeListener(String an_propertyName, PropertyChangeListener an_listener) {
        mPropertyChangeSupport.addPropertyChangeListener(an_propertyName, an_listener);
    }

    public void removePropertyChangeListener(String an_propertyName, PropertyChangeListener an_listener) {
        mPropertyChangeSupport.removePropertyChangeListener(an_propertyName, an_listener);
    }

    protected void firePropertyChange(String an_propertyName, Object an_oldValue, Object an_newValue) {
        mPropertyChangeSupport.firePropertyChange(an_propertyName, an_oldValue, an_newValue);
    }

    private static String getSearchName(PL_TFilter an_filter) {
        String an_name = null;
        if (an_filter != null)
            an_name = an_filter.getName();
        return an_name;
    }

    private class FilterChangedHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent an_event) {

            PL_TFilter an_oldFilter = (PL_TFilter) an_event.getOldValue();
            PL_TFilter an_newFilter = (PL_TFilter) an_event.getNewValue();

            // PropertyChangeSupport skips the event when both names are equal and non-null, so
            // switching between two filters with the same name notifies no one.
            firePropertyChange("searchName", getSearchName(an_oldFilter), getSearchName(an_newFilter));
        }
    }

}
