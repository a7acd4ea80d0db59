package com.ralletor.bg.core.server.containerserver.monitor;

import java.util.EventObject;
import java.util.Hashtable;

/**
 *	A ContainerEvent. Is passed to the CW_IContainerListener
 */

public class CW_TContainerEvent extends EventObject
{
	
	/// The mOperation code how the container changed.
	public static final int ADDED = 0;
	/// The mOperation code how the container changed.
	public static final int UPDATED = 1;
	/// The mOperation code how the container changed.
	public static final int REMOVED = 2;
	
	/**
	 * Holds ADDED, UPDATED or REMOVED. The constructor does not check the value, and
	 * fireContainerEvent passes an event with any other code to no listener method.
	 */
	private int mOperation;
	private Hashtable<String,Object> mContainer;
	/**
	 * Null unless the four-argument constructor received a previous state. The monitor sets it
	 * only for UPDATED events, to the container as it was before the status change.
	 */
	private Hashtable<String,Object> mOldContainer;

	/**
	 * Constructor
	 * @param source The source of the event.
	 * @param operation The mOperation code how the container changed 
	 * @param container The mContainer which was involved.
	 */
	public CW_TContainerEvent( Object source, int operation, Hashtable<String,Object> container )
	{
		this( source, operation, container, null );
	}
	
	/**
	 * Constructor
	 * @param source The source of the event.
	 * @param operation The mOperation code how the container changed
	 * @param container The mContainer which was involved.
	 * @param oldContainer The optional old container data, only if available
	 */
	public CW_TContainerEvent( Object source, int operation, Hashtable<String,Object> container, Hashtable<String,Object> oldContainer ) 
	{
		super( source );
		mOperation = operation;
		mContainer = container;
		mOldContainer = oldContainer;
	}
	
	/// Returns the mOperation code how the container changed.
	public int getOperation()
	{
		return mOperation;
	}
	
	/// Returns the mContainer which was involved.
	public Hashtable<String,Object> getContainer()
	{
		return mContainer;
	}
	
	/// Returns the optional old container data, only if available.
	public Hashtable<String,Object> getOldContainer()
	{
		return mOldContainer;
	}
}
