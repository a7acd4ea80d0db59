/*
 * Wraps a Date with the event source, so listeners read the changed date back through getDate.
 */
package com.ralletor.bg.core.server.ui.DateSelector;

import java.util.Date;
import java.util.EventObject;

public class DateChangedEvent extends EventObject
{
	/**
	 * Stores the constructor's Date reference as given, null included.
	 */
	Date iDate = null;
	
	public DateChangedEvent(Object iSource, Date aDate)
	{
		super(iSource);
		iDate = aDate;
	}
	
	public Date getDate()
	{
		return iDate;
	}

}
