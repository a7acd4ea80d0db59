package com.ralletor.bg.pack.ui.wizard;

import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.WindowConstants;

/**
 * Button proxy implementation that represents the close button in a Mac
 * window's title bar. We need this proxy implementation separate from
 * {@link CancelButtonProxy} since Mac doesn't always have a Cancel button.
 * 
 */
class TitleBarCloseButtonProxy implements ButtonProxy {
    private JComponent component;

    public TitleBarCloseButtonProxy(JComponent component) {
        this.component = component;
    }

    /**
     * No button exists here, so "enabled" means the frame's close box closes the window, and
     * "disabled" means it does nothing.
     */
    public void setEnabled(boolean enabled) {
        JRootPane rootPane = component.getRootPane();
        if (rootPane != null) {
            JFrame frame = (JFrame) rootPane.getParent();
            frame
                    .setDefaultCloseOperation(enabled ? WindowConstants.DISPOSE_ON_CLOSE
                            : WindowConstants.DO_NOTHING_ON_CLOSE);
        }
    }

    /**
     * Nothing here can hold focus, so this does nothing and ownsFocus is always false.
     */
    public void requestFocus() {
    }

    public boolean ownsFocus() {
        return false;
    }

    /**
     * Posts WINDOW_CLOSING instead of disposing, so the frame's close operation and window
     * listeners decide what happens.
     */
    public void click() {
        JRootPane rootPane = component.getRootPane();
        if (rootPane != null) {
            JFrame frame = (JFrame) rootPane.getParent();
            Toolkit
                    .getDefaultToolkit()
                    .getSystemEventQueue()
                    .postEvent(
                            new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        }
    }

    public JButton getButton() {
        // No JButton stands behind this proxy; callers must not ask, and with assertions off they
        // get null.
        assert false;
        return null;
    }
}
