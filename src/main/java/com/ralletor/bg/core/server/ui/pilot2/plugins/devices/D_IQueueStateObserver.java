package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.dorviza.server.dev.clt.DEV_TDevice;

/*
 * Interface for a class observing load status
 */
public interface D_IQueueStateObserver {
	/**
	 * Notifies that the load state of a device has changed
	 * 
	 * @param from The source of the notification
	 * @param device Device
	 * @param state The new load state
	 */
	public void queueStateUpdate (Object from,DEV_TDevice device,int state);
}
