package com.ralletor.bg.core.server.mergermon;

//  ---------------------------------------------------------------------------
//
//  MRGM_TApplicationTTQHandler class.
//
//  Class to deal with shutting down the kernel and cleaning up.
//
//  ---------------------------------------------------------------------------

class MRGM_TApplicationTTQHandler extends MRGM_ITTQHandler {

    //  Interface methods.

    public void TimeToQuit(boolean pExitOverride) { CloseAllButOneWin(); }
    public void ServerStateChanged()              { CloseAllButOneWin(); }

    /**
     * Order matters. The extra count keeps the window total above zero while fireTimeToQuit(false)
     * closes the open windows, and it is dropped only after the replacement window is launched.
     */
    private void CloseAllButOneWin() {
        MRGM_TMonitorFrameMgr.GetMgr().IncrementActiveWindowCount(); // we want to remain alive
        MRGM_TTimeToQuitSupport.GetInstance().fireTimeToQuit(false);
        MRGM_TMonitorFrameMgr.GetMgr().LaunchWindow();
        MRGM_TMonitorFrameMgr.GetMgr().DecrementActiveWindowCount();
    }

    //  Singleton with private constructor.

    private static MRGM_TApplicationTTQHandler sInstance = new MRGM_TApplicationTTQHandler();

    static MRGM_TApplicationTTQHandler GetInstance() {return sInstance;}

    private MRGM_TApplicationTTQHandler() { }

}
