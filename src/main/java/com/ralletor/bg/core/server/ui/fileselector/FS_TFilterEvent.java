/*
 * Event carrying a filter string from its source; the string is stored exactly as passed.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import java.util.EventObject;

public class FS_TFilterEvent extends EventObject 
{
	private String iFilter;

	public FS_TFilterEvent(Object theSource, String theFilter) 
	{
		super(theSource);
		iFilter = theFilter;
	}
	
	public String getFilter() 
	{
		return iFilter;
	}
}
