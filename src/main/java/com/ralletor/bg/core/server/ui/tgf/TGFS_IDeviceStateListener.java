/*
 * Package-private callback given a device name and an enabled flag.
 */
package com.ralletor.bg.core.server.ui.tgf;

interface TGFS_IDeviceStateListener
{
	public void DeviceStateChanged(String devname, boolean enabled);
}
