package com.ralletor.bg.core.server.ui.components.outlookbar.event;

import java.util.EventListener;

/**
 * Listener for changes in the outlook bar model.
 */
public interface OutlookBarModelListener extends EventListener {
    /**
     * Receives each model change; an index of -1 in the event means it was not set.
     */
    public void outlookBarChanged(OutlookBarModelEvent event);
}
