package com.ralletor.bg.core.server.ui.general;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * A component listener that resizes a Window back to its minimum size when it
 * has been resized to a smaller size than the minimum size.
 */

public class EG_TResizeListener extends ComponentAdapter {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ComponentAdapter#componentResized(java.awt.event.ComponentEvent
	 * )
	 */
	@Override
	public void componentResized(ComponentEvent e) {
		if (e.getSource() instanceof Window) {
			Window window = (Window) e.getSource();
			Dimension size = window.getSize();
			Dimension minimumSize = window.getMinimumSize();

			boolean hasChanged = false;

			// Each dimension is checked on its own; only a dimension below its minimum is raised.
			if (size.width < minimumSize.width) {
				size.width = minimumSize.width;
				hasChanged = true;
			}
			if (size.height < minimumSize.height) {
				size.height = minimumSize.height;
				hasChanged = true;
			}
			if (hasChanged) {
				// pack() then resizes the window to its preferred size, so the clamped size set
				// just before may be replaced.
				window.setSize(size);
				window.pack();
			}
		}
	}
}
