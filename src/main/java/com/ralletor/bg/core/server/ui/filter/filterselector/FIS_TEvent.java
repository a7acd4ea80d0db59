/*
 * Event passed to FIS_IListener.filterSelected, carrying the source UI component and the selected
 * filter set for listeners to read.
 */
package com.ralletor.bg.core.server.ui.filter.filterselector;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.awt.Component;
import java.util.EventObject;

public class FIS_TEvent extends EventObject
{
	/**
	 * Assigned only by the constructor.
	 */
	private DB_TFilterSet iSet;

	public FIS_TEvent(Component pSource, DB_TFilterSet pSet)
	{
		super(pSource);
		iSet = pSet;
	}

	public DB_TFilterSet GetFilterSet()
	{
		return iSet;
	}
}
