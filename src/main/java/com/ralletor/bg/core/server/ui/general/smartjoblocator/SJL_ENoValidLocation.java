/*
 * Checked exception the location selector throws when a location matches no listed container.
 */
package com.ralletor.bg.core.server.ui.general.smartjoblocator;

public class SJL_ENoValidLocation extends Exception
{
	public SJL_ENoValidLocation()
	{
		super("");
	}

	public SJL_ENoValidLocation(String aMessage)
	{
		super(aMessage);
	}
}
