/*
 * Callback interface through which implementers receive scope update events as BG_TScopeEvent
 * objects.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import java.util.EventListener;

public interface BG_TScopeListener extends EventListener {
   public void scopeUpdate(BG_TScopeEvent pEvent);
}
