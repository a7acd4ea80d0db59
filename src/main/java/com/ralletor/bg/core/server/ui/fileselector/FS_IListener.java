package com.ralletor.bg.core.server.ui.fileselector;

import java.util.EventListener;

/**
 * This describes a FileListener
 * 
 */
public interface FS_IListener extends EventListener {
    /**
     * Called when the file selection changes
     */
    public void selectionChanged(final FS_TSelectionEvent aEvent);
}
