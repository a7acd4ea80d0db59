/*
 * Holds the remote-proof task options in a table taken from the parent's getOptions, and reports
 * each change to registered listeners through a PropertyChangeSupport. update must run before
 * getOption or setOption, because update assigns the table. setOption fires one event per change,
 * which the options panel uses to react to a new host. OKToLaunch blocks the launch when the
 * device option is an empty string.
 */
package com.ralletor.bg.core.proof.processremoteprooftask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;

/**
 * Options model for remote proofing
 */

public class ProcessRemoteProof_TModel extends TGF_TAbstractOptionsModel {
	/**
	 * Maps option names such as host, device and KeepXFJob to their values; stays null until
	 * update runs.
	 */
	Hashtable iParameters;

    // property change support
    //-----------------------
    private PropertyChangeSupport iPropertyChangeSupport = new PropertyChangeSupport(this);

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		iPropertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName,PropertyChangeListener listener) {
		iPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void firePropertyChange(PropertyChangeEvent event) {
		iPropertyChangeSupport.firePropertyChange(event);
	}

	public void firePropertyChange(String propertyName,Object oldValue,Object newValue) {
		iPropertyChangeSupport.firePropertyChange(propertyName,oldValue,newValue);
	}

	public PropertyChangeListener[] getPropertyChangeListeners() {
		return iPropertyChangeSupport.getPropertyChangeListeners();
	}

	public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
		return iPropertyChangeSupport.getPropertyChangeListeners(propertyName);
	}

	public boolean hasListeners(String propertyName) {
		return iPropertyChangeSupport.hasListeners(propertyName);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		iPropertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName,PropertyChangeListener listener) {
		iPropertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	public boolean IsOutputSectionDisabled()
	{
		return true;
	}

	/**
	 * Returns the previous value, or null if there was none, and fires an event with it as the old
	 * value. PropertyChangeSupport sends nothing when the old and new values are equal and
	 * non-null, so setting the same host again does not rebuild the device list.
	 */
	public Object setOption(String name,Object value) {

		Object r;
		r = iParameters.get(name);
		iParameters.put(name, value);

		firePropertyChange(name,r,value);
		return r;
	}

	public Object getOption(String name) {
		return iParameters.get(name);
	}

	public void update() {
        iParameters = getOptions();
	}

	public void launch() {
	}

	public boolean OKToLaunch() {
		// A null device passes. Only an empty string, which the panel stores when it has no device
		// list, shows the error and stops the launch.
		if (getOption("device")!=null && getOption("device").toString().equals("")) {
			Msg.error((Component) null, Loc.translate("processremoteproof.error.CantLaunchbecauseNoDevices"));
			return false;
		} else
			return true;
	}
}
