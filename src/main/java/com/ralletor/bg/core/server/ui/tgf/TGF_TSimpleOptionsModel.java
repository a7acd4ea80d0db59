/*
 * Keeps options in a private table and reports each change to java.beans property-change
 * listeners, using the option key as the property name. The PropertyChangeSupport is created only
 * when the first listener is added, so writes made before then notify no one, and removals made
 * before then do nothing.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;

public class TGF_TSimpleOptionsModel implements TGF_IOptions {
	private Hashtable<String, Object> iOptions = new Hashtable<String, Object>(5);
	private PropertyChangeSupport iPCS;

	public Object setOption(String aKey, Object anOption) {
		Object old = null;
		
		// A null option removes the key, because Hashtable rejects null values.
		if (anOption == null)
			old = iOptions.remove(aKey);
		else  
			old = iOptions.put(aKey, anOption);
		
		if (iPCS != null)
			iPCS.firePropertyChange(aKey, old, anOption);
		return old;
	}
  
	public Object getOption(String aKey) {
		return iOptions.get(aKey);
	}

	public TGFS_TPublicParametersModel getPublicParametersModel() {
		return null;
	}

	public void addPropertyChangeListener(PropertyChangeListener aListener) {
		if (iPCS == null)
			iPCS = new PropertyChangeSupport(this);
		iPCS.addPropertyChangeListener(aListener);
	}
  
	public void addPropertyChangeListener(String aKey, PropertyChangeListener aListener) {
		if (iPCS == null)
			iPCS = new PropertyChangeSupport(this);
		iPCS.addPropertyChangeListener(aKey, aListener);
	}
 
	public void removePropertyChangeListener(PropertyChangeListener aListener) {
		if (iPCS != null)
			iPCS.removePropertyChangeListener(aListener);
	}

	public void removePropertyChangeListener(String aKey, PropertyChangeListener aListener) {
		if (iPCS != null)
			iPCS.removePropertyChangeListener(aKey, aListener);
	}
}
