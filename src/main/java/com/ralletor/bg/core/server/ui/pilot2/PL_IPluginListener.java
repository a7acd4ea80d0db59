/*
 * Callback that is told the task name and plugin whenever a plugin changes.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import java.util.EventListener;

public interface PL_IPluginListener extends EventListener {

	public void pluginChanged(String aTaskName, PL_IPlugin aPlugin);

}
