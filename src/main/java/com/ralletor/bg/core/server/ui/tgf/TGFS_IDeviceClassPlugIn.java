/*
 * Maps a device class name to an array of device names.
 */
package com.ralletor.bg.core.server.ui.tgf;

public interface TGFS_IDeviceClassPlugIn
{
	public String[] GetDevicesList(String devclassname);
}
