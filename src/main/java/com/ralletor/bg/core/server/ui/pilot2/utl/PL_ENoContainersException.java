/*
 * Checked exception with an optional message and no other state.
 */
package com.ralletor.bg.core.server.ui.pilot2.utl;

public class PL_ENoContainersException extends Exception
{
	public PL_ENoContainersException()
	{}

	public PL_ENoContainersException(String pMessage)
	{
		super(pMessage);
	}
}
