// Stand-in for macOS's com.apple.eawt.ApplicationEvent: the file an event names and whether it was handled.
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject
{
	private final String iFilename ;
	private boolean iHandled ;

	public ApplicationEvent (Object source, String filename)
	{
		super (source) ;
		iFilename = filename ;
	}

	public String getFilename ()
	{
		return iFilename ;
	}

	public boolean isHandled ()
	{
		return iHandled ;
	}

	public void setHandled (boolean handled)
	{
		iHandled = handled ;
	}
}
