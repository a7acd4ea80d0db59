/*
 * Stands in front of a plugin and gives its name, icons, category, count, key stroke, class name,
 * filter provider, implicit filter and badge content, and the plugin itself through getPlugin. It
 * also holds a search name and an untyped search state, reports through isLoaded, and accepts
 * property change listeners.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.ui.pilot2.filters.PL_IFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;

import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public interface PL_IPluginProxy {
	// Operations

	void setPreferences(Hashtable<String , Object> aUserPreferences);

	PL_IFrameContext getFrameContext();

	String getName();

	ImageIcon getIcon();

	ImageIcon getLargeIcon();

	String getCategory();

	Integer getCount();

	String getClassName();

	PL_IPlugin getPlugin();

	KeyStroke getKeyStroke();

	void setSearchName(String name);

	String getSearchName();

	PL_IFilterProvider getFilterProvider();

	PL_TFilter getImplicitFilter() ;
	
	/**
	 * @param aSearchState The aSearchState to set.
	 */
	void setSearchState(Object aSearchState);

	/**
	 * @return Returns the searchState.
	 */
	Object getSearchState();

	PL_IBadgeContent getBadgeContent();

	/**
	 * Returns the badge content's class as a name string, next to getBadgeContent, which returns
	 * an instance.
	 */
	String getBadgeContentClassName();

	boolean isLoaded();	
	
	void dispose();

	public void addPropertyChangeListener(PropertyChangeListener aListener);
	
	public void removePropertyChangeListener(PropertyChangeListener aListener);
	
}
