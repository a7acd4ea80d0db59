/*
 * Exposes the shared database event queue, whether its consumer should block when it is empty, and
 * the callback that processes each event.
 */
package com.ralletor.bg.core.server.mergermon.kernel;

import com.ralletor.bg.core.server.merger.MRG_TDBEvent;
import com.ralletor.bg.core.server.utl.SimpleQueue;

interface MRGM_IDBQMgrHlp {

	SimpleQueue GetDBEventQueue();

	boolean GetBlockWhenQEmpty();

	void ProcessChanges(MRG_TDBEvent lDBEvent);
}
