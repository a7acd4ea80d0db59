package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;

import java.util.EventListener;

import javax.swing.JMenuItem;

/**
 * This describes a popup menu listener
 * 
 */
public interface FS_IPopupListener extends EventListener {
    /**
     * Returns the popup menu items for the given selection.
     * 
     * @param aURLs : the selected files
     */
    public JMenuItem[] popupSelectionChanged(BG_TFileInfo[] aURLs);
}
