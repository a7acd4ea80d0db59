/*
 * Declares the callback through which database change events reach their listeners.
 */
package com.ralletor.bg.core.server.mergermon.kernel;

import java.util.EventListener;

interface MRGM_IDBEventListener extends EventListener {
    public void DBChanged(MRGM_TDBEvent pEvent);
}
