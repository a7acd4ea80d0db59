/*
 * Callback that is handed an event object when the merge database changes.
 */
package com.ralletor.bg.core.server.merger;

import java.util.EventListener;

public interface MRG_IDBEventListener extends EventListener
{
	public void DBChanged(MRG_TDBEvent pEvent);
}
