/*
 * Holds a nullable count for a badge and reports each change of it to registered listeners as a
 * "count" property event. Subclasses implement init, setFilter, refresh and destroy.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class PL_IBadgeContent {
	private PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);
	private Integer mCount;
	
	public abstract void init(PL_IFrameContext aFrameContext);
	public abstract void setFilter(PL_TFilter aFilter);
	public abstract void refresh();
	public abstract void destroy();
	
	public void setCount(Integer aCount) {
		Integer lOldValue = mCount;
		mCount = aCount;
		
		// PropertyChangeSupport drops the event when the old and new counts are equal and
		// non-null, so listeners only hear real changes; going from null to null still fires.
		mPropertyChangeSupport.firePropertyChange("count", lOldValue, mCount);
	}
	/**
	 * @return Returns the count.
	 */
	public Integer getCount() {
		return mCount;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener aListener) {
		mPropertyChangeSupport.addPropertyChangeListener(aListener);
	}

	public void removePropertyChangeListener(PropertyChangeListener aListener) {
		mPropertyChangeSupport.removePropertyChangeListener(aListener);
	}
	
}
