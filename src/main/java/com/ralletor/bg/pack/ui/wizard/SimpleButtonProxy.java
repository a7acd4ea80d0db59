package com.ralletor.bg.pack.ui.wizard;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * ButtonProxy implementation which wraps a single JButton.
 * 
 */
class SimpleButtonProxy implements ButtonProxy {
    private JButton button;

    /**
     * Creates a new proxy for the specified button.
     * 
     * @param button
     *            The button this proxy will represent.
     */
    public SimpleButtonProxy(JButton button) {
        this.button = button;
    }

    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    public void requestFocus() {
        // requestFocusInWindow moves focus without trying to bring the window to the front.
        button.requestFocusInWindow();
    }

    public boolean ownsFocus() {
        return button.isFocusOwner();
    }

    public void click() {
        // doClick runs later on the event dispatch thread, so this returns before listeners run
        // and can be called from any thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    public JButton getButton() {
        return button;
    }
}
