package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Class for storing static functions to deallocate a container's components so
 * that they are not referenced by anything else, allowing objects to be
 * garbage-collected properly.
 */
public abstract class BG_TFree {
	/**
	 * Free a container's components so that they may be garbage-collected or
	 * terminated properly, freeing <code>BG_IFreeable</code> components and
	 * deregistering any keyboard actions registered with
	 * <code>JComponent</code> components.
	 * 
	 * @param container
	 *            the container to free
	 */
	public static void BGFree(Container container) {
		BGFree(container, false);
	}

	/**
	 * Free a container's components so that they may be garbage-collected or
	 * terminated properly, freeing <code>BG_IFreeable</code> components and
	 * deregistering any keyboard actions registered with
	 * <code>JComponent</code> components.
	 * 
	 * @param container
	 *            the container to free
	 * @param removeComponents
	 *            whether or not to remove the parent's subcomponents
	 */
	public static void BGFree(Container container, boolean removeComponents) {
		try {
			// getComponents returns an array copy, so removing components inside the loop does not
			// disturb the iteration.
			Component[] components = container.getComponents();

			// Depth-first: a child container's own children are freed before the child itself is
			// freed and removed.
			for (Component c : components) {
				if (c != null) {
					if (c instanceof Container) {
						BGFree((Container) c, removeComponents);
					}

					if (c instanceof BG_IFreeable) {
						((BG_IFreeable) c).BGFree();
					}

					// Unregister any keyboard actions a component has.
					if (c instanceof JComponent) {
						JComponent jc = (JComponent) c;

						KeyStroke[] strokes = jc.getRegisteredKeyStrokes();

						for (int i = 0; i < strokes.length; i++) {
							jc.unregisterKeyboardAction(strokes[i]);
						}
					}

					if (removeComponents) {
						container.remove(c);
					}
				}
			}

			// A Window is disposed only after all of its components have been freed.
			if (container instanceof Window) {
				Window w = (Window) container;
				w.dispose();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private BG_TFree() {
	}
}
