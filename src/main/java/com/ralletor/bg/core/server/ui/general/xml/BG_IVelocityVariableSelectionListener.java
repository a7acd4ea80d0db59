package com.ralletor.bg.core.server.ui.general.xml;

import java.util.EventListener;

/**
 * Told by BG_TVelocityTextPaneAdapter when the velocity variables in the selection of the text
 * change.
 */
public interface BG_IVelocityVariableSelectionListener extends EventListener {

	public void valueChanged(BG_TVelocityVariableSelectionEvent event);
}
