/*
 * Lets callers supply the component built for each action bar object.
 */
package com.ralletor.bg.core.server.ui.components.actionbar;

import javax.swing.JComponent;

public interface AB_IButtonFactory {
	public JComponent createButton(AB_IObject button);
}
