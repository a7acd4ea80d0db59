package com.ralletor.bg.core.server.workflowtasks.folderwatcher;

/**
*
*
* Listener for hotfolder events
*/

public interface WF_IEventListener {
    
    /**
     * Called on the engine's dispatcher thread. Anything a listener throws is caught and ignored
     * there.
     */
    public void HandleHFEvent (WF_TEvent event);
}
