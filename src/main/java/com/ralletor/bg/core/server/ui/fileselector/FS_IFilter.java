package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;

/**
 *
 * FS_IFilter is a filter that decides which files are accepted.
 *
 */
public interface FS_IFilter {
    /**
     * Checks if the given files are acceptable
     */
    public boolean accept(BG_TFileInfo[] pFilesInfo);
}
