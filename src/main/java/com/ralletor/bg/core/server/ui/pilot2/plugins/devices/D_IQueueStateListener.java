/*
 * Listener interface that receives queue state update events through queueStateUpdate.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import java.util.EventListener;

public interface D_IQueueStateListener extends EventListener {

    public void queueStateUpdate( D_TQueueStateEvent pEvent );
}
