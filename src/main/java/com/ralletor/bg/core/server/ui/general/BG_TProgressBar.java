/*
 * Progress bar that, on Mac OS X, enters indeterminate mode only while it is displayable. A
 * request made earlier fills the bar and sets a pending flag, and an ancestor listener applies it
 * once the bar joins a hierarchy. Removing the bar stops the animation and marks it pending again,
 * so it resumes when the bar is added back.
 */
package com.ralletor.bg.core.server.ui.general;

import javax.swing.BoundedRangeModel;
import javax.swing.JProgressBar;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class BG_TProgressBar extends JProgressBar {

	private boolean mSetIndeterminatePending = false;

	public BG_TProgressBar() {
		super();
		initialize();
	}

	public BG_TProgressBar(BoundedRangeModel aNewModel) {
		super(aNewModel);
		initialize();
	}

	public BG_TProgressBar(int aOrient, int aMin, int aMax) {
		super(aOrient, aMin, aMax);
		initialize();
	}

	public BG_TProgressBar(int aMin, int aMax) {
		super(aMin, aMax);
		initialize();
	}

	public BG_TProgressBar(int aOrientation) {
		super(aOrientation);
		initialize();
	}

	public void setIndeterminate(boolean aIndeterminate) {
		if (BG_TSystem.MAC_OS_X) {
			if (aIndeterminate) {
				if (!mSetIndeterminatePending) {
					if (isDisplayable()) {
						super.setIndeterminate(aIndeterminate);
					}
					else {
						// Until the animation can start, the bar shows as full.
						setValue(getMaximum());
						mSetIndeterminatePending = true;
					}
				}
			}
			else {
				mSetIndeterminatePending = false;
				super.setIndeterminate(aIndeterminate);
			}
		}
		else {
			super.setIndeterminate(aIndeterminate);
		}
	}

	private void initialize() {
		if (BG_TSystem.MAC_OS_X) {
			addAncestorListener(new AncestorHandler());
		}
	}

	private class AncestorHandler implements AncestorListener {

		public void ancestorAdded(AncestorEvent aEvent) {
			if (mSetIndeterminatePending) {
				// The flag is cleared first because setIndeterminate(true) does nothing while it
				// is set.
				mSetIndeterminatePending = false;
				setIndeterminate(true);
			}
		}

		public void ancestorRemoved(AncestorEvent aEvent) {
			if (isIndeterminate()) {
				setIndeterminate(false);
				setValue(getMaximum());
				mSetIndeterminatePending = true;
			}
		}

		public void ancestorMoved(AncestorEvent aEvent) {
		}

	}

}
