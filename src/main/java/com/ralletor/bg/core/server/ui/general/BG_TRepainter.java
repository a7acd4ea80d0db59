/*
 * Makes a component repaint whenever its window's focus state changes. On macOS it listens to the
 * component's "Frame.active" property. Elsewhere an ancestor listener registers a window focus
 * listener on the window each time the component gets a window ancestor, and removes it when the
 * ancestor is removed. The window is given a delegate that forwards events through a weak
 * reference to the handler that repaints.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Repaints a component whenever the focus state of its window changes.
 * On Mac OS X the "Frame.active" property of the component is observed;
 * elsewhere a focus listener is attached to the ancestor window.
 **/
public class BG_TRepainter {
	
	public static void repaintComponentOnWindowFocusChanges(JComponent aRepaintable) {
		if (BG_TSystem.MAC_OS_X) {
			// The listener ignores the property's old and new values and simply repaints.
			aRepaintable.addPropertyChangeListener("Frame.active", new ActiveChangedHandler(aRepaintable));
		} else {
			WindowFocusHandler windowFocusHandler = new WindowFocusHandler(aRepaintable);
			// The focus handler stays reachable through the ancestor handler, which the component
			// holds in its ancestor listener list.
			aRepaintable.addAncestorListener(new AncestorHandler(windowFocusHandler));
		}
	}
	
	private static class ActiveChangedHandler implements PropertyChangeListener {
		private JComponent mComponent;
		public ActiveChangedHandler(JComponent aComponent) {
			mComponent = aComponent;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void propertyChange(PropertyChangeEvent event) {
			mComponent.repaint();
		}
		
	}
	
	/**
	 * Repaints on both gain and loss, whatever the event says.
	 */
	private static class WindowFocusHandler implements WindowFocusListener {
		
		private JComponent mComponent;
		
		public WindowFocusHandler(JComponent aComponent) {
			mComponent = aComponent;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void windowGainedFocus(WindowEvent e) {
			mComponent.repaint();
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void windowLostFocus(WindowEvent e) {
			mComponent.repaint();
		}
		
	}
	
	private static class AncestorHandler implements AncestorListener {
		
		// Keeps the listener strongly reachable while this handler is alive
		private WindowFocusListener mListener;
		private WeakWindowFocusDelegate mWeakListener;
		
		public AncestorHandler(WindowFocusListener aWindowFocusListener) {
			mListener = aWindowFocusListener;
			mWeakListener = new WeakWindowFocusDelegate(aWindowFocusListener);
		}

		/**
		 * {@inheritDoc}
		 */
		public void ancestorAdded(AncestorEvent event) {
			Window window = SwingUtilities.getWindowAncestor(event.getComponent());
			if (window != null) {
				// Removing first keeps the delegate registered only once when the component is
				// added to the same window again.
				window.removeWindowFocusListener(mWeakListener);
				window.addWindowFocusListener(mWeakListener);
				
				// Sends a synthetic gained or lost event matching the window's current focus, so
				// the component repaints at once for the state it joined in, not only at the next
				// focus change.
				if(window == FocusManager.getCurrentManager().getFocusedWindow())
					mWeakListener.windowGainedFocus(new WindowEvent(window, WindowEvent.WINDOW_GAINED_FOCUS));
				else
					mWeakListener.windowLostFocus(new WindowEvent(window, WindowEvent.WINDOW_LOST_FOCUS));
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void ancestorMoved(AncestorEvent event) {
			// nothing to do
		}

		/**
		 * {@inheritDoc}
		 */
		public void ancestorRemoved(AncestorEvent event) {
			// Uses whatever window the component reports at removal; when there is none, nothing
			// is unregistered.
			Window window = SwingUtilities.getWindowAncestor(event.getComponent());
			if (window != null) {
				window.removeWindowFocusListener(mWeakListener);
			}
		}

		private class WeakWindowFocusDelegate implements WindowFocusListener {
			
			/**
			 * Events are forwarded only while the referent is still reachable; once the reference
			 * is cleared they are dropped.
			 */
			private WeakReference<WindowFocusListener> mDelegate;
			
			public WeakWindowFocusDelegate(WindowFocusListener aListener) {
				mDelegate = new WeakReference<WindowFocusListener>(aListener);
			}
			
			/**
			 * {@inheritDoc}
			 */
			public void windowGainedFocus(WindowEvent e) {
				if (mDelegate.get() != null)
					mDelegate.get().windowGainedFocus(e);
			}

			/**
			 * {@inheritDoc}
			 */
			public void windowLostFocus(WindowEvent e) {
				if (mDelegate.get() != null)
					mDelegate.get().windowLostFocus(e);
			}
			
		}
		
	}
		
}
