package com.ralletor.bg.core.server.ui.general;

import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * This class is an interface that every component adapter has to implement.
 */
public interface BG_IComponentAdapter {
	/**
	 * Each call receives the component the adapter works on; prepareForPaint also gets the
	 * Graphics for the coming paint.
	 */
	public void install (JComponent aComponent);
	public void prepareForPaint(JComponent aComponent,Graphics g);
	public void uninstall (JComponent aComponent);
}
