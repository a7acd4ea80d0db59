package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayTarget;

import java.util.EventListener;

/**
 * This is for listeners which are interested in the 'grey target changed' event.
 */
interface GreyTargetListener extends EventListener {

	/**
	 * Called with the new grey target after it has changed.
	 */
	public void greyTargetChanged (PSC_TGrayTarget iNewGrayTarget);

}
