package com.ralletor.bg.core.server.ui.general;

import java.awt.Insets;

/**
 * Interface that specifies methods for the Insetable interface implementation.
 */
public interface BG_IInsetable {

	/**
	 * Returns the margin insets of this object.
	 */
	Insets getInsetableMarginInsets();
}
