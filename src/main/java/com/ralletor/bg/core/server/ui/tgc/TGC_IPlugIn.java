/*
 * Base plug-in contract, whose knows method reports whether the plug-in knows a given device
 * family.
 */
package com.ralletor.bg.core.server.ui.tgc;

public interface TGC_IPlugIn {
	public boolean knows(String aDeviceFamily);
}
