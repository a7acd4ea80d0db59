package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Tool;

/**
 * Implemented by views that reflect the current tool. aTool may be null, meaning no tool is
 * current.
 */
public interface ToolListener {
	
	/**
	 * Called whenever the current tool changes
	 */
	void currentToolChanged(Tool aTool);

}
