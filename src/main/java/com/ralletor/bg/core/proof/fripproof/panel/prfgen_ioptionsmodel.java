/*
 * Options model interface that adds property change listener registration, either for one named
 * option or for all options.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.beans.PropertyChangeListener;

public interface prfgen_ioptionsmodel extends TGF_IOptions {
	public void addPropertyChangeListener(String aOptionName,
			PropertyChangeListener aPropertyListener);

	public void addPropertyChangeListener(PropertyChangeListener aPropertyListener);

}
