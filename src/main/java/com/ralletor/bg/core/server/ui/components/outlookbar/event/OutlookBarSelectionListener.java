package com.ralletor.bg.core.server.ui.components.outlookbar.event;

import java.util.EventListener;

/**
 * Listener for selection changes in the outlook bar.
 */
public interface OutlookBarSelectionListener extends EventListener
{
    /**
     * The valueChanged event is sent when the selection was changed.
     */
    public void valueChanged(OutlookBarSelectionEvent event);
}
