/*
 * Supplies each tab's header button, to which the bar adds its own click listener.
 */
package com.ralletor.bg.core.server.ui.components.outlookbar;

import javax.swing.JButton;

public interface OutlookBarHeaderRenderer {
    public JButton getOutlookBarHeaderRendererComponent(JOutlookBar aBar, Object aValue, boolean aSelected, boolean aFocus, int aIndex);
}
