package com.ralletor.bg.core.server.mergermon;

/**
 * This class will handle time-to-quit requests and server state change
 * notifications within a DCPilot. In a DCPilot we do not want to shutdown the
 * entire session when this plug-in wants to quit so we need a different
 * strategy to handle shutdown.
 */
class MRGM_TPilotPluginTTQHandler extends MRGM_ITTQHandler {
    private static MRGM_TPilotPluginTTQHandler sInstance;

    /**
     * Returns the instance of this class, creating it if needed.
     */
    static MRGM_TPilotPluginTTQHandler GetInstance() {
        if (sInstance == null) {
            // The singleton is created lazily, and the lock ensures only one instance when first
            // calls race.
            synchronized (MRGM_TPilotPluginTTQHandler.class) {
                if (sInstance == null) {
                    sInstance = new MRGM_TPilotPluginTTQHandler();
                }// if
            }// synchronized
        }// if

        return sInstance;
    }// GetInstance

    /**
     * Unregisters the singleton. A subsequent call to GetInstance will
     * recreate.
     */
    static void UnRegisterInstance() {
        // destroy calls this so the next plug-in session starts with a new handler.
        sInstance = null;
    }// UnRegisterInstance

    private MRGM_TPilotPluginTTQHandler() {
    }// MRGM_TPilotPluginTTQHandler

    public void TimeToQuit(boolean aForceQuit) {
        // Inform all registered listeners but do not fire a high level
        // shutdown.
        MRGM_TTimeToQuitSupport.GetInstance().fireTimeToQuit(
                false /* not forceQuit because we are in DCPilot */);
    }// TimeToQuit

    /**
     * A server state change is handled like a non-forced quit: each monitor panel shows its
     * placeholder.
     */
    public void ServerStateChanged() {
        // Inform all registered listeners but do not fire a high level
        // shutdown.
        MRGM_TTimeToQuitSupport.GetInstance().fireTimeToQuit(
                false /* not forceQuit because we are in DCPilot */);
    }// ServerStateChanged

}// MRGM_TPilotPluginTTQHandler
