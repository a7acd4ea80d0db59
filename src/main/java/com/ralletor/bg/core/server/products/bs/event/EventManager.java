/*
 * Receiver of product events; implementations take each AbstractEvent passed to addEvent.
 */
package com.ralletor.bg.core.server.products.bs.event;

public interface EventManager
{
    public void addEvent(AbstractEvent aEvent);
}
