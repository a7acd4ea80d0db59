package com.ralletor.bg.core.server.ui.general;

import java.util.EventObject;

/**
 * An event that tells a component should repaint itself.
 **/
public class BG_TRepaintEvent extends EventObject {
	
	/**
	 * EventObject rejects a null source with IllegalArgumentException.
	 */
	public BG_TRepaintEvent(Object source) {
		super(source);
	}
	
}
