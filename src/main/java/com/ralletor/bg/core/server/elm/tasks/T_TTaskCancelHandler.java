/*
 * Base for configured cancel handlers; the defaults ignore injectables and report no cancel.
 */
package com.ralletor.bg.core.server.elm.tasks;

public abstract class T_TTaskCancelHandler
{
	
	protected void SetCrossInjectable( Object aObj ) {}
	
	protected boolean cancel( String aTDID ) { return false; }
	
} // T_TTaskCancelHandler
