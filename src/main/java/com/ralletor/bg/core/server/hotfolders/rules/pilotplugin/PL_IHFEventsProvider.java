package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;

/**
 * Hands the hot folder events the plug-in receives to the table that shows them. HF_TTable gives
 * its handler through SetHandler, and null when it lets go of the provider.
 */
public interface PL_IHFEventsProvider {

    public void SetHandler(EB_IHandler handler);
}
