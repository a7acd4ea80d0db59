package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 *
 * FS_IFileHandler is interface to show files.
 *
 */
public interface FS_IFileHandler {
    /**
     * Shows particular file.
     */
    public void showFile(BG_TURL pFileName);
}
