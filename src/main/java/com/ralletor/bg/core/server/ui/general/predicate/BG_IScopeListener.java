package com.ralletor.bg.core.server.ui.general.predicate;

import java.util.EventListener;

/**
 * Scope listener interface.
 */
public interface BG_IScopeListener extends EventListener {
    /**
     * Call if the scope has changed.
     * 
     * @param event
     *            Reference to the event source and the scoping value
     */
    public void scopeUpdate(BG_TScopeEvent event);
}
