package com.ralletor.bg.core.server.mergermon.kernel;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.ui.general.BG_ILogReader;

/**
 * Log source for the log list and the mail attachment; every call asks the merger server proxy of
 * the monitor kernel.
 */
class MRGM_TLogReader implements BG_ILogReader {
    /** Get the log size */
    public Integer GetSize() throws Exception {
        return (MRGM_TMonitorKernel.GetInstance().GetMergerServerProxy().LogSize());
    }
    /** Get a block of the log */
    public BG_TDataBlock GetBlock (int nStartIdx, int nEndIdx) throws Exception {
        // The proxy takes the block bounds as Integer objects.
        return (MRGM_TMonitorKernel.GetInstance().GetMergerServerProxy().LogBlock(new Integer(nStartIdx), new Integer(nEndIdx)));
    }
    /** The source is not used */
    public void SetSource (Object source) {}
}
