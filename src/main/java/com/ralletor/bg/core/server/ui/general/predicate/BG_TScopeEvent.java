/*
 * Event carrying a scope string array alongside its source; the array is stored and returned as
 * given, without copying.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import java.util.EventObject;

public class BG_TScopeEvent extends EventObject
{
	private String[] mScope;
	
	/*-[ CLASS METHODS ]-------------------------------------------------*/

	public BG_TScopeEvent(Object pSource, String[] pScope)
	{
		super(pSource);
		mScope = pScope;
	}
	
	/*-[ INSTANCE METHODS ]----------------------------------------------*/

	public String[] getScope()
	{
		return (mScope);
	}
}
