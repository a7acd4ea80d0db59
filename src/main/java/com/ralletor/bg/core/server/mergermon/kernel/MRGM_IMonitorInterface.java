package com.ralletor.bg.core.server.mergermon.kernel;

import com.ralletor.bg.core.server.merger.MRG_TDBEvent;

/**
     Notifications forwarded to the monitor kernel
 */
interface MRGM_IMonitorInterface {
    /** is called if the merger database changed */
    public void DBChanged(MRG_TDBEvent pEvent);

    /** is called if the merge server is gone (also if the connection dropped) */
    public void WhenMergerServerDead() throws Exception;
}
