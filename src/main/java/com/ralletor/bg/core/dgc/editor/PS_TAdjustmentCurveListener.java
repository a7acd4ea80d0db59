package com.ralletor.bg.core.dgc.editor;

import java.util.EventListener;

/**
 * Listener interface for adjustment curve option changes.
 * 
 */
public interface PS_TAdjustmentCurveListener extends EventListener {
	
	/**
	 * Listener event.
	 * @param prop the name of the changed option.
	 * @param value the new value of the option.
	 */
	void optionChange(String prop, Object value);

}
