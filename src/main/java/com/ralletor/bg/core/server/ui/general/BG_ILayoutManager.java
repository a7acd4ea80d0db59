package com.ralletor.bg.core.server.ui.general;

import java.awt.Container;
import java.awt.Insets;

/**
 * Additional layout information provided by a layout manager.
 */

public interface BG_ILayoutManager {

	/**
	 * Returns the margin insets of the given container.
	 */
	Insets getInsetableMarginInsets(Container item);

	/**
	 * Returns the baseline of the given container for the given size.
	 */
    public int getBaseline(Container container, int width, int height);
}
