/*
 * Callback that receives a status text each time the status changes.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import java.util.EventListener;

public interface PL_IStatusListener extends EventListener {

	public void statusChanged(String aS);

}
