/*
 * Holds one process-wide CFS_IManager in a static field; getInstance returns null until
 * setInstance is called.
 */
package com.ralletor.bg.core.server.ui.cfsedt;

public class CFS_TManager
{
	private static CFS_IManager sCurrentInstance;

	private CFS_TManager()
	{}

	public static CFS_IManager getInstance()
	{
		return sCurrentInstance;
	}

	public static void setInstance(CFS_IManager aInstance)
	{
		sCurrentInstance = aInstance;
	}
}
