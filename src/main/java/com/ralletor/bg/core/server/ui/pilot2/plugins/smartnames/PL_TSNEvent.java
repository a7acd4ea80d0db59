package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import java.util.EventObject;

/**
 * Event reporting one operation on a smart name. The operation is one of the int constants below.
 */
public class 
	PL_TSNEvent 
extends 
	EventObject
{
	/**
	 * Constant used to identify a smart names being added.
	 * @see #getOperation()
	 */
	public static final int SMARTNAME_ADDED = 0;
	/**
	 * Constant used to identify a smart names being updated.
	 * @see #getOperation()
	 */
	public static final int SMARTNAME_UPDATED = 1;
	/**
	 * Constant used to identify a smart names being removed.
	 * @see #getOperation()
	 */
	public static final int SMARTNAME_REMOVED = 2;
	/**
	 * Constant used to identify a smart names attributes being changed.
	 * @see #getOperation()
	 */
	public static final int ATTRIBUTES_CHANGED = 3;
	
	/**
	 * Both the operation code and the name are stored as given; neither is checked against the
	 * constants or for null.
	 */
	public
		PL_TSNEvent(
			Object aSource, int aOp, PL_TSNName aName)
	{
		super(aSource);
		mOperation = aOp;
		mSmartName = aName;
	}
	
	/**
	 * Get the operation that took place on the 
	 * given smart name. of
	 * ATTRIBUTES_CHANGED
	 * SMARTNAME_ADDED
	 * SMARTNAME_REMOVED
	 * SMARTNAME_UPDATED
	 */
	public int 
		getOperation()
	{ return(mOperation); }
	
	/**
	 * Get the smart name that changed
	 */
	public PL_TSNName
		getSmartName()
	{ return(mSmartName); }
	
	private int mOperation;
	private PL_TSNName mSmartName;
}
