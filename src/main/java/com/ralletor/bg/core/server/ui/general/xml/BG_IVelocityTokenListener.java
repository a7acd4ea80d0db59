package com.ralletor.bg.core.server.ui.general.xml;

import java.util.EventListener;

/**
 * Told by BG_TVelocityTextPaneAdapter when a velocity token (a variable or a repeating content)
 * is added to or removed from the text.
 */
public interface BG_IVelocityTokenListener extends EventListener {

	public void tokenAdded(BG_TVelocityTokenEvent event);

	public void tokenRemoved(BG_TVelocityTokenEvent event);
}
