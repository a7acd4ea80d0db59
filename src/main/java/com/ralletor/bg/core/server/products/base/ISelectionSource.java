/*
 * Declares a selection that can be read as indices or as an object, may block and be interrupted,
 * and can be processed or cleared.
 */
package com.ralletor.bg.core.server.products.base;

import java.util.Observer;

public interface ISelectionSource {
	public void interrupt();

	public int[] getSelectedIndicies() throws InterruptedException;

	public void processSelection(Observer observer);
	
	public void clearSelection();
	
	public Object getSelection() throws InterruptedException;
}
