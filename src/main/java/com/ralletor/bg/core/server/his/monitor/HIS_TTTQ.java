package com.ralletor.bg.core.server.his.monitor;

import java.beans.PropertyChangeSupport;

/**
 * Singleton-class that notifies when it is time to quit the HIS-application.
 */

class HIS_TTTQ extends PropertyChangeSupport
{
	// Members
	private static HIS_TTTQ sInstance= new HIS_TTTQ();

	/**
	 * Created eagerly at class load, so every caller shares one notifier.
	 */
	static HIS_TTTQ GetInstance()
	{
		return sInstance;
	}

	private HIS_TTTQ()
	{
		// Listeners see Boolean.TRUE as the event source.
		super(Boolean.TRUE);
	}

	void TimeToQuit()
	{
		// Old and new values always differ, so each call notifies every "TTQ" listener.
		System.out.println(this.getClass().getName() + " - TimeToQuit()");
		// Fire property change event ..
		firePropertyChange("TTQ", Boolean.FALSE, Boolean.TRUE);
	}

}
