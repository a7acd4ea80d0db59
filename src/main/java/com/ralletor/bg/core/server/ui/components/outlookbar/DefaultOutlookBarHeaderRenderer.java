/*
 * Renders a tab header as a new JButton labelled with the value's text and made slightly shorter
 * than the button's own preferred height.
 */
package com.ralletor.bg.core.server.ui.components.outlookbar;

import java.awt.Dimension;

import javax.swing.JButton;

public final class DefaultOutlookBarHeaderRenderer implements OutlookBarHeaderRenderer
{
    /**
     * @see com.ralletor.bg.core.server.ui.components.outlookbar.OutlookBarHeaderRenderer#getOutlookBarHeaderRendererComponent(com.ralletor.bg.core.server.ui.components.outlookbar.JOutlookBar, java.lang.Object, boolean, boolean, int)
     */
    @Override
    public JButton getOutlookBarHeaderRendererComponent( final JOutlookBar pOutlookBar,
                                                         final Object pValue,
                                                         final boolean pHasFocus,
                                                         final boolean pIsSelected,
                                                         final int pTab )
    {
        // pValue must be non-null; a fresh button is built on every call, and focus, selection and
        // the tab index have no effect on it.
        final JButton button = new JButton( pValue.toString() );
        
        final Dimension dim = button.getPreferredSize();
        // Keeps the preferred width and takes 3 pixels off the preferred height, e.g. 26 becomes
        // 23.
        dim.setSize( dim.getWidth(), dim.getHeight() - 3 );
        
        button.setPreferredSize( dim );
        
        return button;
    }
}
