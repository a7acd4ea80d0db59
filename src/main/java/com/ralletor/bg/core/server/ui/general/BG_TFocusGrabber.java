/*
 * Runnable that, when run, asks the stored component to take focus within its window.
 */
package com.ralletor.bg.core.server.ui.general;

import javax.swing.JComponent;

public class BG_TFocusGrabber implements Runnable {
	private JComponent iComp;
	
	public BG_TFocusGrabber(JComponent aComp) {
		iComp = aComp;
	}
	
	@Override
	public void run() {
		iComp.requestFocusInWindow();
	}
}
