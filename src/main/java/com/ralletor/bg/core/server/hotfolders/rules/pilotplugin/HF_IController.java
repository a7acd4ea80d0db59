package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin;

/**
 * This interface is used by the HF_TFSHandler, when a Hotfolder should be created. It is implemented publicly, but can
 * have empty functionality or call the HFProxy in the correct way to create a Hotfolder on the server.
 *
 */

public interface HF_IController {
    public void createHotFolder(HF_THFWrapper hotFolder);

    /**
     * The controller in HF_TFSHandler leaves this empty, so only creation reaches the server.
     */
    public void updateHotFolder(HF_THFWrapper hotFolder);

}
