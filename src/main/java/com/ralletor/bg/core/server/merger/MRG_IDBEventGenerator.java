/*
 * Lets listeners subscribe to and unsubscribe from database change events.
 */
package com.ralletor.bg.core.server.merger;

public interface MRG_IDBEventGenerator
{
	public void AddDBEventListener(MRG_IDBEventListener pListener);
	public void RemoveDBEventListener(MRG_IDBEventListener pListener);
}
