/*
 * A mutable holder for a single operation state string.
 */
package com.ralletor.bg.core.server.ui.tgf;

public class TGFS_TSWFTOperationStatus
{
	/**
	 * Package-private, so code in the same package can bypass the accessors.
	 */
	String mState;

	TGFS_TSWFTOperationStatus(String pState)
	{
		this.mState = pState;
	}

	public void setState(String pState)
	{
		this.mState = pState;
	}

	public String getState()
	{
		return this.mState;
	}

}
