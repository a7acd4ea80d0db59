/*
 * Formats a task proxy for display as the name the proxy returns from getName.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

class TGFS_TTaskNameFormatter implements BG_IFormatter<TGFS_TTaskProxy> {

    public TGFS_TTaskNameFormatter() {
    }


    public String getString(TGFS_TTaskProxy proxy) {
        return proxy.getName();
    }
}
