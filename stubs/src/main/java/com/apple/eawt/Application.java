// Stand-in for macOS's com.apple.eawt.Application (the Mac application menu), which only a Mac JDK holds.
// Here there is no Mac menu: the calls are accepted and the listeners kept, and no system event ever comes.
package com.apple.eawt;

import java.util.ArrayList;
import java.util.List;

public class Application
{
	private static final Application sApplication = new Application () ;
	private final List<ApplicationListener> iListeners = new ArrayList<ApplicationListener> () ;
	private boolean iPreferencesEnabled ;

	public static Application getApplication ()
	{
		return sApplication ;
	}

	public void addPreferencesMenuItem ()
	{
	}

	public void setEnabledPreferencesMenu (boolean enabled)
	{
		iPreferencesEnabled = enabled ;
	}

	public void addApplicationListener (ApplicationListener listener)
	{
		iListeners.add (listener) ;
	}
}
