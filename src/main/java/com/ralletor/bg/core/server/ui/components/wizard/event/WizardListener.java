package com.ralletor.bg.core.server.ui.components.wizard.event;

import java.util.EventListener;

/**
 * Listener for show and hide wizard events.
 */

public interface WizardListener extends EventListener {
    // -----------------------------------------------------------------------------

    /**
     * Invoked just before a wizard is shown.
     */
    public void show (WizardEvent evt);


    /**
     * Invoked just before a wizard is hidden.
     */
    public void hide (WizardEvent evt);


    // -----------------------------------------------------------------------------

}
