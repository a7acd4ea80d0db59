package com.ralletor.bg.core.server.products.bs.ui;

import java.util.EventListener;

/**
 * Notified with the index of the column to sort by.
 */
public interface SortByListener extends EventListener
{
	/**
	 * @param inColumn	index of the column to sort by
	 */
	public void sortBy(int inColumn);
}
