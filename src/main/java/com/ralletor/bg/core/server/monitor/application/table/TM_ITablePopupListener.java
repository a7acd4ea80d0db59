package com.ralletor.bg.core.server.monitor.application.table;

import java.awt.Component;

/**
 * Interface for a general Popup Listener.
 */
public interface  TM_ITablePopupListener {

	/**
	 * Show popup menu.<br>
	 * 
	 * @param table	Source JTable.
	 * @param x		x-position of popup menu bottom.
	 * @param y		y-position of popup menu bottom.
	 */
	void ShowPopup(Component table, int x, int y);


}
