package com.ralletor.bg.pack.ui.wizard;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.WindowConstants;

/**
 * Represents the cancel button in a wizard. This isn't a simple
 * {@link SimpleButtonProxy} since it needs to disable the cancel button on the
 * OS X title bar as well.
 * 
 */
class CancelButtonProxy extends SimpleButtonProxy {
    public CancelButtonProxy(JButton button) {
        super(button);
    }

    /**
     * @see com.ralletor.bg.pack.ui.wizard.SimpleButtonProxy#setEnabled(boolean)
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // getRootPane returns null until the button is in a window; in that case only the button
        // itself changes.
        JRootPane rootPane = getButton().getRootPane();
        if (rootPane != null) {
            // Disabling cancel also makes the window's close box do nothing, so the wizard cannot
            // be closed by either route; the cast requires the root pane's parent to be a JFrame.
            JFrame frame = (JFrame) rootPane.getParent();
            frame
                    .setDefaultCloseOperation(enabled ? WindowConstants.DISPOSE_ON_CLOSE
                            : WindowConstants.DO_NOTHING_ON_CLOSE);
        }
    }
}
