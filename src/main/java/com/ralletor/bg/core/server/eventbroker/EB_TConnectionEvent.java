package com.ralletor.bg.core.server.eventbroker;

import java.util.EventObject;

/**
 * EB_TConnectionEvent is a subclass of EventObject fired within the EB_TListener.
 */
public class EB_TConnectionEvent extends EventObject
{
	/**
	 * These are the values expected from getID(); the constructor stores any int without checking
	 * it against them.
	 */
	public static final int CONNECTION_LOST = 0;
	public static final int CONNECTION_RESTORED = 1;
	
	private int mID;

	/**
	 * Constructor for a connection event object
	 * 
	 * @param source
	 *        The source of the event, in this case the tunneled listener which initiated sending this event
	 * @param id
	 *        The ID of the event
	 */
	public EB_TConnectionEvent(Object source, int id)
	{
		super(source);
		mID = id;
	}

	/**
	 * Returns the ID of this connection event
	 * 
	 * @return The id
	 */
	public int getID()
	{
		return mID;
	}
}
