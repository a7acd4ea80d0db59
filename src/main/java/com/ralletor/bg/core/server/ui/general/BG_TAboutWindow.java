/*
 * Keeps at most one about window per process. createAboutWindow builds the frame on the first call
 * and reuses it while it is open. A window listener clears the shared reference once the frame is
 * disposed, so the next call builds a new one from its own arguments. The content is taken from
 * the content pane of a welcome window.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public class BG_TAboutWindow extends JFrame {
	private static BG_TAboutWindow sAboutWindow;

	/**
	 * Create an about window, or show the existing one.
	 */
	public static Window createAboutWindow (
		String aTitle,
		String aName,
		BG_TImageIcon aIcon,
		String aVersion,
		String aCopyrightText,
		Path aRefreshLink,
		boolean aDebugVersion
	) {
		// Arguments are used only when no window exists; while one is open, a call with other
		// texts just shows the existing window.
		if (sAboutWindow == null) {
			BG_TAboutWindow window = new BG_TAboutWindow(aTitle,aName,aIcon,aVersion,aCopyrightText,aRefreshLink,aDebugVersion);
			window.addWindowListener(new WindowClosedHandler());
			sAboutWindow = window;
		}
		sAboutWindow.setVisible(true);

		return sAboutWindow;
	}

	/**
	 * Constructor.
	 */
	private BG_TAboutWindow (
		String aTitle,
		String aName,
		BG_TImageIcon aIcon,
		String aVersion,
		String aCopyrightText,
		Path aRefreshLink,
		boolean aDebugVersion
	) {
		setTitle(aTitle);
		setResizable(false);
		// Disposing on close is what makes windowClosed fire, which resets the shared reference.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		if (BG_TSystem.WINDOWS) {
			setIconImages(BGUtilities.GetIconsForOrphanWindows());
		}
		setContentPane(new BG_TWelcomeWindow(null,null, aName, aIcon, aVersion, aCopyrightText,aRefreshLink,aDebugVersion).getContentPane());
		// pack must come before placement because the overridden setLocationRelativeTo uses the
		// packed size.
		pack();
		setLocationRelativeTo(null);

		// menu shortcut key + W closes window
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),"close");
		getRootPane().getActionMap().put("close",new CloseAction());
	}
	/**
	 * Ignores the given component; centers the window horizontally
	 * and places it in the upper quarter of the screen.
	 */
	public void setLocationRelativeTo (Component aComponent) {
		Dimension winsize = getSize();
		Dimension scrsize = getToolkit().getScreenSize();
		// For example, a 400x300 window on a 1920x1080 screen lands at (760,195).
		this.setLocation((scrsize.width-winsize.width)/2,(scrsize.height-winsize.height)/4);
	}
	/**
	 * Close this window.
	 */
	private class CloseAction extends AbstractAction {

		public void actionPerformed(ActionEvent event) {
			// Sending WINDOW_CLOSING takes the same path as the title-bar close button, so the
			// frame is disposed and the singleton is reset.
			BG_TAboutWindow.this.dispatchEvent(new WindowEvent(BG_TAboutWindow.this,WindowEvent.WINDOW_CLOSING));
		}
	}
	private static class WindowClosedHandler extends WindowAdapter {
		@Override
		public void windowClosed(WindowEvent e) {
			sAboutWindow = null;
		}
	}
}
