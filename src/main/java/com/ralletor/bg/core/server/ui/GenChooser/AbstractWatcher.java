/*
 * Declares one abstract method, watch, which subclasses implement to return a boolean.
 */
package com.ralletor.bg.core.server.ui.GenChooser;

public abstract class AbstractWatcher
{
	public abstract boolean watch();
}
