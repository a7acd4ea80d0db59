/*
 * Forwards each sent event to the HandleCEEvent method of one registered listener. A second
 * SetHandler call throws until RemoveHandler clears the first listener, and only an equal listener
 * clears it.
 */
package com.ralletor.bg.core.server.ui.pilot2.eb;

import java.util.Hashtable;

public class PL_TCESender
{
	private PL_TListener iListener	= null;

	public PL_TCESender()
	{
		super();
	}

	public void SetHandler(
		final PL_TListener theHandler) throws Exception
	{
		if (iListener != null)
		{
			throw new Exception("Someone is handling my events");
		}
		iListener = theHandler;
	}

	public void RemoveHandler(
		final PL_TListener theHandler)
	{
		if (iListener != null &&
			iListener.equals(theHandler))
		{
			iListener = null;
		}
	}

	public void Send(
		final Hashtable Event)
	{
		iListener.HandleCEEvent(Event);
	}

	public void close()
	{
		/*nothing to close*/
	}
};
