package com.ralletor.bg.core.server.ui.components.outlookbar.event;

import java.util.EventObject;

/**
 * Represents a change in the selection.  
 */
public class OutlookBarSelectionEvent extends EventObject
{
	
	/**
	 * Unlike the model event there is no -1 default; both indices always come from the
	 * constructor.
	 */
	private int iTabIndex;
	private int iItemIndex;
	
	/**
	 * Create a new SelectionEvent
	 * @param aSource  the source of the event
	 */
	public OutlookBarSelectionEvent(Object aSource, int aTabIndex, int aItemIndex) 
	{
		super(aSource);
		
		iTabIndex = aTabIndex;
		iItemIndex = aItemIndex;
	}
	
	public int getTabIndex( )
	{ 
		return iTabIndex;
	} 
	
	public int getItemIndex()
	{
		return iItemIndex;
	} 
}
