/*
 * Callback invoked, without arguments, when plugin settings change.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import java.util.EventListener;

public interface PL_IPluginSettingsListener extends EventListener {

	public void pluginSettingsChanged();

}
