/*
 * JSlider with the usual constructors that also reports horizontal margin insets which depend on
 * the platform and the size variant.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Insets;

import javax.swing.BoundedRangeModel;
import javax.swing.JSlider;

public class BG_TSlider extends JSlider implements BG_IInsetable {

	public BG_TSlider() {
		super();
	}

	public BG_TSlider(BoundedRangeModel brm) {
		super(brm);
	}

	public BG_TSlider(int orientation, int min, int max, int value) {
		super(orientation, min, max, value);
	}

	public BG_TSlider(int min, int max, int value) {
		super(min, max, value);
	}

	public BG_TSlider(int min, int max) {
		super(min, max);
	}

	public BG_TSlider(int orientation) {
		super(orientation);
	}



	@Override
	public Insets getInsetableMarginInsets() {
		// On macOS the mini and small size variants get 7 pixels left and right and any other
		// variant gets 6. On other platforms null is returned.
		if (BG_TSystem.MAC_OS_X) {
			Object size = getClientProperty("JComponent.sizeVariant");

			if ("mini".equals(size)) {
				return new Insets(0, 7, 0, 7);
			}
			else if ("small".equals(size)) {
				return new Insets(0, 7, 0, 7);
			}

			return new Insets(0, 6, 0, 6);
		}

		return null;
	}

}
