package com.ralletor.bg.core.server.eventbroker;

import java.util.EventObject;

/**
 * EB_TFailureEvent is a subclass of EventObject fired within the EB_TTunneledListener when a connection failure has ocurred.
 */
public class EB_TFailureEvent extends EventObject
{
	private Throwable mCause;

	/**
	 * Constructor for a failure event object
	 * 
	 * @param source
	 *        The source of the event, in this case the tunneled listener which fired the event
	 * @param cause
	 *        The exception that caused the event to occur
	 */
	public EB_TFailureEvent(Object source, Throwable cause)
	{
		super(source);
		// Stored as given, so getCause() returns null whenever no exception was supplied to the
		// constructor.
		mCause = cause;
	}

	/**
	 * Returns the cause of this failure
	 * 
	 * @return The cause
	 */
	public Throwable getCause()
	{
		return mCause;
	}
}
