package com.ralletor.bg.core.server.mergermon;

import java.security.Permission;

import org.junit.Test;

/**
 * The window count the monitor frames report: while a window stays open the process keeps running.
 */
public class MRGM_TTimeToQuitSupportTest
{
	@Test
	@SuppressWarnings("removal")
	public void openWindowDoesNotQuit()
	{
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission aPerm)
			{
			}

			@Override
			public void checkExit(int aStatus)
			{
				throw new SecurityException("exit " + aStatus);
			}
		});
		try
		{
			MRGM_TTimeToQuitSupport.GetInstance().ActiveWindowsChanged(1);
		}
		finally
		{
			System.setSecurityManager(old);
		}
	}
}
