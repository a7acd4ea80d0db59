/*
 * Listener contract for a named option change that carries an arbitrary payload.
 */
package com.ralletor.bg.core.dgc.editor;

import java.util.EventListener;

public interface PS_TMeasuredCurveListener extends EventListener {
	
	public void optionChange(String aWhat, Object aWith);


}
