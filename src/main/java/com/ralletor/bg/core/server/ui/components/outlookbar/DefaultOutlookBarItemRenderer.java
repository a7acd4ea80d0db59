/*
 * Builds a fresh panel for each outlook bar item: an optional 42-pixel square icon box on top,
 * then the item's text, split at its first space onto a second line when it is too wide. An icon
 * box appears only when the bar's model is a DefaultOutlookBarModel that holds an icon for that
 * tab and row. The box is named "toggleButton" so that updateOutlookBarItemRendererComponent can
 * find it among the panel's direct children. That method then swaps the box's border to show
 * selection and focus without rebuilding the panel.
 */
package com.ralletor.bg.core.server.ui.components.outlookbar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * This is a default OutlookBarItemRenderer.
 */
public class DefaultOutlookBarItemRenderer implements OutlookBarItemRenderer
{
    /**
     * Two pixels on each side, matching the insets of the bevel borders, so the icon does not
     * shift when the border changes.
     */
    private static final Border EMPTY_BORDER = new EmptyBorder(2, 2, 2, 2);
    private static final Border RAISED_BORDER = BorderFactory.createRaisedBevelBorder();
    private static final Border SELECTED_BORDER = BorderFactory.createLoweredBevelBorder();
    /**
     * Name given to the icon box at creation and searched for on update; both uses rely on this
     * one constant.
     */
    private static final String TOGGLE_BUTTON = "toggleButton";
    /**
     * Side of the icon box in pixels; it also sets the text width limit, ITEM_SIZE + 14, which is
     * 56 pixels.
     */
    private static final short ITEM_SIZE = 42;
    
    
    /**
     * Default constructor.
     */
    public DefaultOutlookBarItemRenderer()
    {
    }
    
    
    /**
     * @see com.ralletor.bg.core.server.ui.components.outlookbar.OutlookBarItemRenderer#getOutlookBarItemRendererComponent
     *      (com.ralletor.bg.core.server.ui.components.outlookbar.JOutlookBar, java.lang.Object, boolean, boolean, boolean, int, int)
     */
    @Override
    public Component getOutlookBarItemRendererComponent( final JOutlookBar pOutlookBar,
                                                         final Object pValue,
                                                         final boolean pHasFocus,
                                                         final boolean pIsSelected,
                                                         final boolean pCellHasFocus,
                                                         final int pTab,
                                                         final int pRow )
    {
        final JPanel mainPanel = new JPanel();
        mainPanel.setOpaque( false );
        String label = pValue.toString();
        
        final JLabel labelIcon = new JLabel( label );
        
        JPanel toggleButton = null;
        
        // Other model types provide no icons, so their items are shown as text only.
        if( pOutlookBar.getModel() instanceof DefaultOutlookBarModel )
        {
             final DefaultOutlookBarModel model = ( ( DefaultOutlookBarModel )pOutlookBar.getModel() );
             final JLabel toggleButtonIcon = new JLabel();
             
             final Icon icon = model.getIconAt( pTab, pRow );
             
             if( icon != null )
             {
                toggleButtonIcon.setIcon( icon );
                toggleButtonIcon.setText( null );
                toggleButtonIcon.setHorizontalAlignment( JLabel.CENTER );
                toggleButtonIcon.setVerticalAlignment( JLabel.CENTER );
                
                toggleButton = new JPanel( new BorderLayout() );
                toggleButton.add( toggleButtonIcon, BorderLayout.CENTER );
                
                // At creation, focus takes precedence over selection: focus gives the lowered
                // border, selection alone the raised one, and neither gives the empty one.
                if( pHasFocus )
                {
                    toggleButton.setBorder( SELECTED_BORDER );
                }

                else
                {
                    if( pIsSelected )
                    {
                        toggleButton.setBorder( RAISED_BORDER );
                    }
                    
                    else
                    {
                        toggleButton.setBorder( EMPTY_BORDER );
                    }
                }
                
                // All four sizes are pinned so the box reports 42 by 42 whatever the size of the
                // icon.
                toggleButton.setSize( new Dimension( ITEM_SIZE, ITEM_SIZE ) );
                toggleButton.setPreferredSize( new Dimension( ITEM_SIZE, ITEM_SIZE ) );
                toggleButton.setMaximumSize( new Dimension( ITEM_SIZE, ITEM_SIZE ) );
                toggleButton.setMinimumSize( new Dimension( ITEM_SIZE, ITEM_SIZE ) );
                toggleButton.setName( TOGGLE_BUTTON );
            }
        }

        mainPanel.setLayout( new GridBagLayout() );
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
        
        gridBagConstraints.insets = new Insets( 0, 2, 2, 2 );
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        
        // GridBagLayout stores a copy of the constraints on each add, so the same object can be
        // changed and reused for the next child. With an icon the text moves to row 1; without one
        // it keeps the default relative row.
        if( toggleButton != null )
        {
            mainPanel.add( toggleButton, gridBagConstraints );
            gridBagConstraints.gridy = 1;
        }
        
        gridBagConstraints.insets = new Insets( 0, 0, 2, 0 );
        mainPanel.add( labelIcon, gridBagConstraints );
        
        // Splits only at the first space, so "Open Recent Files" becomes "Open" with "Recent
        // Files" on a second label at row 2, even if that remainder is still too wide. Text with
        // no space stays on one line.
        if( labelIcon.getPreferredSize().getWidth() > ITEM_SIZE + 14 )
        {
            // Try to split at space ' ' if it's too long for the Button Size
            final int position = label.indexOf( " ", 0 );
            
            if( position != -1 )
            {
                final String label1 = label.substring( 0, position );
                labelIcon.setText( label1 );
                final String label2 = label.substring( position + 1, label.length() );
                final JLabel labelIcon2 = new JLabel( label2 );
                // Changing the insets here does not affect the first label, because its
                // constraints, insets included, were copied when it was added.
                gridBagConstraints.insets.top = 2;
                gridBagConstraints.gridy = 2;
                mainPanel.add( labelIcon2, gridBagConstraints );
            }
        }
        
        return mainPanel;
    } // getOutlookBarItemRendererComponent
    
    
    /**
     * Updates a Component to reflect state changes.
     * 
     * @see com.ralletor.bg.core.server.ui.components.outlookbar.OutlookBarItemRenderer#updateOutlookBarItemRendererComponent(java.awt.Component, boolean, boolean)
     */
    @Override
    public void updateOutlookBarItemRendererComponent( final Component pComponent,
                                                       final boolean pIsSelected,
                                                       final boolean pCellHasFocus )
    {
        // Only direct children are checked, and a panel without an icon box is left unchanged.
        if( pComponent instanceof JPanel )
        {
            final JPanel panel = ( JPanel )pComponent;
            final Component[] components = panel.getComponents();
            
            for( int i = 0; i < components.length; i++ )
            {
                if( ( components[i].getName() != null )
                    && ( components[i].getName().equals( TOGGLE_BUTTON ) )
                    && ( components[i] instanceof JPanel ) )
                {
                    final JPanel toggleButton = ( JPanel )components[i];
                    
                    // On update, selection gives the lowered border, focus alone the raised one,
                    // and neither gives the empty one.
                    if( pIsSelected )
                    {
                        toggleButton.setBorder( SELECTED_BORDER );
                    }
                    
                    else
                    {
                        if( pCellHasFocus )
                        {
                            toggleButton.setBorder( RAISED_BORDER );
                        }
                        
                        else
                        {
                            toggleButton.setBorder( EMPTY_BORDER );
                        }
                    }
                }
            }
        }
    }
}
