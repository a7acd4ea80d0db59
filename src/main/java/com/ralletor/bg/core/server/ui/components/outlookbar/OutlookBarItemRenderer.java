/*
 * Creates one component per tab item with selection and hover flags, and restyles an existing
 * component when those flags change.
 */
package com.ralletor.bg.core.server.ui.components.outlookbar;

import java.awt.Component;

public interface OutlookBarItemRenderer {
    public Component getOutlookBarItemRendererComponent(JOutlookBar aBar, Object aValue, boolean aSelected, boolean aMouseOver, boolean aFocus, int aTabIndex, int aItemIndex);
    public void updateOutlookBarItemRendererComponent(Component aComponent, boolean aSelected, boolean aMouseOver);
}
