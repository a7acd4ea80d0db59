/*
 * Event listener that is notified through optionChange with a TGF_TOptionChangeEvent.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.util.EventListener;

public interface TGF_IOptionChangeListener extends EventListener {
    void optionChange(TGF_TOptionChangeEvent event);
}
