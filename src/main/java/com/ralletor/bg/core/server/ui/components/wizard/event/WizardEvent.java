package com.ralletor.bg.core.server.ui.components.wizard.event;

import java.util.EventObject;

/**
 * <code>EventObject</code> for a wizard.
 */

public class WizardEvent extends EventObject {
    // -----------------------------------------------------------------------------

    int iPrev = -1;
    /**
     * Both indices default to -1; the constructor always overwrites them with whatever the caller
     * passes.
     */
    int iCurr = -1;

    // -----------------------------------------------------------------------------

    /**
     * Constructor.
     */
    public WizardEvent(Object source, int prev, int curr) {
        // EventObject throws IllegalArgumentException for a null source, so every event needs a
        // non-null source.
        super(source);

        iPrev = prev;
        iCurr = curr;
    }


    // -----------------------------------------------------------------------------

    /**
     * Returns the index of the panel that was shown before this event was
     * generated.
     */
    public int getPrevShownIndex() {
        return iPrev;
    }


    /**
     * Return the value of the show index property for which this event is
     * generated. That is, the index of the panel to show.
     */
    public int getShownIndex() {
        return iCurr;
    }


    // -----------------------------------------------------------------------------

}
