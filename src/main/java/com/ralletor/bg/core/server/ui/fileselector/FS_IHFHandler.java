/*
 * Declares one operation, CreateHF, taking a parent window and a URL; it may throw any Exception.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.awt.Window;

public interface FS_IHFHandler {
    public void CreateHF(Window parent, BG_TURL aURL) throws Exception;
}
