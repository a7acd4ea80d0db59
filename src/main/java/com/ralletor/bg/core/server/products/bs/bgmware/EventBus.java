/*
 * Publish-subscribe contract: register or drop subscriber objects, and post event objects.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

public interface EventBus {

	public void subscribe(final Object pSubscriber);

	public void unsubscribe(final Object pSubscriber);

	public void post(final Object pEvent);
}
