/*
 * Listener interface that receives a queue selection event through selectionChanged.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import java.util.EventListener;

public interface D_IQueueSelectionListener extends EventListener {

    public void selectionChanged( D_TQueueSelectionEvent pEvent );
}
