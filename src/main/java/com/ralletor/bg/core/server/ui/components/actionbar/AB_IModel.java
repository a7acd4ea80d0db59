/*
 * Gives the action bar an indexed, read-only list of objects, and tells registered listeners when
 * that list changes.
 */
package com.ralletor.bg.core.server.ui.components.actionbar;

/**
 * Data model for ActionBar
 */
 
public interface AB_IModel
{
	public int getSize();
	public AB_IObject getValueAt(int index);
	public void addChangeListener(AB_IModelChangeListener model);
	public void removeChangeListener(AB_IModelChangeListener model);
}
