/*
 * Holds the link product task's options, which the panel below reads and writes by name; setting a
 * null value removes the option, and each change to a value fires a property change event.
 */
package com.ralletor.bg.core.server.products.bs.task.link.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

/**
 * Options model for the link product task panel.
 */
public class LinkProduct_TTaskModel extends TGF_TAbstractOptionsModel {
	public void update() {
	}

	public boolean getAllowPublicParameters() {
		return true;
	}

	public boolean IsOutputSectionDisabled() {
		return true;
	}

	@Override
	public Object getOption(final String pOptionName) {
		return getOptions().get(pOptionName);
	}

	@Override
	public Object setOption(final String pOptionName, final Object pValue) {
		// Because a null pValue removes the key, oldValue is whatever remove or put returns. The
		// event fires only when oldValue and pValue are different references, so an equal but
		// distinct object still fires.
		final Object oldValue = (pValue == null) ? getOptions().remove(pOptionName) : getOptions().put(pOptionName, pValue);
		if (oldValue != pValue)
			firePropertyChange(pOptionName, oldValue, pValue);

		return oldValue;
	}
}
