package com.dorviza.server.br;

import java.util.Hashtable;

/**
 * Told by SM_TWorker.notifySettingsListeners when the settings change.
 */
public interface BR_ISettingsListener {
	void settingsChanged(Hashtable aSettings);
}
