package com.ralletor.bg.core.server.ui.pilot2.menus;

/**
 * Menu item not found exception
 *
 */
public class PL_EMenuItemNotFound extends Exception {
	/**
	 * Package-private, so only classes in this package can throw it.
	 */
	PL_EMenuItemNotFound(String msg) {
		super(msg);
	}
}
