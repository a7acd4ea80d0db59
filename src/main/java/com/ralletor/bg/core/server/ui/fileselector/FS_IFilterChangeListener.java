package com.ralletor.bg.core.server.ui.fileselector;

import java.util.EventListener;

/**
 * Listener for filter changes. Changes can be:
 * <ul>
 * <li>Changing of the pattern
 * <li>Changing of the filetype
 * </ul>
 */
public interface FS_IFilterChangeListener extends EventListener {
    /**
     * The pattern has changed
     */
    public void patternChanged(final FS_TFilterEvent e);

    /**
     * The filetype has changed
     */
    public void fileTypeChanged(final FS_TFilterEvent e);
}
