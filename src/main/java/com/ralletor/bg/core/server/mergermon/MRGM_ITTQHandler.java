package com.ralletor.bg.core.server.mergermon;

import com.ralletor.bg.core.server.mergermon.kernel.MRGM_ITimeToQuitListener;

//  ---------------------------------------------------------------------------
//
//  MRGM_ITTQHandler class.
//
//  Class to deal with shutting down the kernel and cleaning up.
//
//  ---------------------------------------------------------------------------

abstract class MRGM_ITTQHandler implements MRGM_ITimeToQuitListener {

    //  Interface methods.

    public abstract void ServerStateChanged();

    //  To support implementing this as a singleton.

    static void RegisterInstance(MRGM_ITTQHandler pHandler) { sInstance = pHandler; }
    static void UnRegisterInstance()                        { sInstance = null;    }
    /**
     * Returns null until RegisterInstance has run, and again after UnRegisterInstance. Only one
     * handler is held, and a later registration replaces the earlier one.
     */
    static MRGM_ITTQHandler GetTheInstance()                { return sInstance;    }

    //  Data.

    private static MRGM_ITTQHandler sInstance;

}
