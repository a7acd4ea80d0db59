/*
 * Declares a callback told to quit, with whether everything went well.
 */
package com.ralletor.bg.core.server.mergermon.kernel;

public interface MRGM_ITimeToQuitListener {
    public void TimeToQuit(boolean pEverythingWentWell);
}
