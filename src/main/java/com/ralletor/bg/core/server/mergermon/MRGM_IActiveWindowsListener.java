package com.ralletor.bg.core.server.mergermon;

import java.util.EventListener;

//  ---------------------------------------------------------------------------
//
//  MRGM_IActiveWindowsListener class.
//
//  Interface for things that want to be notified whenever number of
//  active windows changes.
//
//  ---------------------------------------------------------------------------

interface MRGM_IActiveWindowsListener extends EventListener {

    //  Fired whenever number of active windows changes.

    void ActiveWindowsChanged(int pNewWindowCount);

}
