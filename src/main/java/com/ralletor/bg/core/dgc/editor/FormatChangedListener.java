package com.ralletor.bg.core.dgc.editor;

import java.text.DecimalFormat;
import java.util.EventListener;

/**
 * This is for listeners which are interested in the format changes.
 */
interface FormatChangedListener extends EventListener {
	/**
	 * Called when the density, percentage or delta E format has changed.
	 */
	public void formatChanged(DecimalFormat iDensityFormat, DecimalFormat iPercentageFormat,
			DecimalFormat iDeltaEFormat);
}
