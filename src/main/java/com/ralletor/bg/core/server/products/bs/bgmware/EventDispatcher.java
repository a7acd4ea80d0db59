/*
 * Contract with a single operation that broadcasts an AbstractEvent.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import com.ralletor.bg.core.server.products.bs.event.AbstractEvent;

public interface EventDispatcher {

	void broadcastEvent(AbstractEvent pEvent);

}
