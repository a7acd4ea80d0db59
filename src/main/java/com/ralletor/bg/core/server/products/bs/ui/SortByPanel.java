/*
 * Shows a right-aligned title label beside a combo box holding the two localized sort choices, and
 * tells registered SortByListeners the index of each newly chosen choice. The constructor builds
 * the layout, then fills the label and combo. Every combo action goes through SortByComboListener,
 * which compares the index with iSortedBy and fires only on a change. Listeners are kept as
 * class/listener pairs in an EventListenerList.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;

public class SortByPanel extends JPanel
{
    /**
     * The values 0 and 1 match the positions of SORT_BY_NAME in the combo, so a criterion is
     * simply a combo index.
     */
    public static final int         SORT_BY[]               = new int[]{ 0, 1 };
    public static final String[]    SORT_BY_NAME            = new String[]{
                                                                    Loc.translate( "BSProducts.Dialog.SortBy.ProductName" ),
                                                                    Loc
                                                                            .translate( "BSProducts.Dialog.SortBy.CustomerName" ) };
    private JLabel                  iTitleLabel;
    private JComboBox               iSortByCombo;

    private javax.swing.event.EventListenerList   iEventListeners;
    /**
     * This starts at 0, so the automatic selection of the first item while initValues fills the
     * combo matches it and notifies nobody.
     */
    private int                     iSortedBy               = 0;

    public SortByPanel( String aTitle )
    {
        iEventListeners = new EventListenerList();
        // initialize must run first, because initValues writes into the label and combo that it
        // creates.
        initialize();
        initValues( aTitle );
    }

    private void initialize()
    {
        setLayout( new GridBagLayout() );

        iTitleLabel = new JLabel();
        iTitleLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        // Add the title label.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets( 4, 4, 4, 4 );
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        this.add( iTitleLabel, c );

        iSortByCombo = new JComboBox();
        iSortByCombo.addActionListener( new SortByComboListener() );

        // Add the combo box.
        c = new GridBagConstraints();
        c.insets = new Insets( 4, 0, 4, 0 );
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        c.gridy = 0;
        // Only the combo column has weight, so it takes all extra width while the label stays at
        // its preferred size.
        c.weightx = 0.1;
        c.fill = GridBagConstraints.HORIZONTAL;
        this.add( iSortByCombo, c );
    }

    /**
     * A panel's enabled state does not reach its children, so the label and combo are set
     * explicitly.
     */
    public void setEnabled( boolean aEnabled )
    {
        super.setEnabled( aEnabled );
        iTitleLabel.setEnabled( aEnabled );
        iSortByCombo.setEnabled( aEnabled );
    }

    private void initValues( String aTitle )
    {
        iTitleLabel.setText( aTitle );
        for( String sortByName : SORT_BY_NAME )
        {
            iSortByCombo.addItem( sortByName );
        }
    }

    /**
     * Set the selected item of the combo, using the sort by enumeration item.
     * 
     * @param aCriteria the sort criteria.
     */
    public void setSelectedItem( int aCriteria )
    {
        // When the index changes, this fires the combo's action listener and so notifies sort
        // listeners too. Indices below -1 or at least 2 throw IllegalArgumentException.
        iSortByCombo.setSelectedIndex( aCriteria );
    }

    public void addSortByListener( SortByListener aSortBy )
    {
        iEventListeners.add( SortByListener.class, aSortBy );
    }

    public void removeSortByListener( SortByListener aSortBy )
    {
        if( iEventListeners != null )
        {
            iEventListeners.remove( SortByListener.class, aSortBy );
        }
    }

    protected void fireFilterSelected( int aSortBy )
    {
        Object listeners[] = iEventListeners.getListenerList();
        // The array alternates class and listener, so pairs are walked from the end and the newest
        // listener is notified first. With two listeners the length is 4, and i takes 2 then 0.
        for( int i = (listeners.length - 2); i >= 0; i -= 2 )
        {
            if( listeners[i] == SortByListener.class )
            {
                ((SortByListener)listeners[i + 1]).sortBy( aSortBy );
            }
        }
    }

    // ****************************************************************************
    // **************** Inner Classes *********************************************
    // ****************************************************************************

    private class SortByComboListener implements ActionListener
    {
        public void actionPerformed( ActionEvent aEvent )
        {
            int selectedItem = iSortByCombo.getSelectedIndex();

            // Choosing the item that is already selected fires nothing.
            if( selectedItem == iSortedBy )
            {
                return;
            }
            iSortedBy = selectedItem;
            fireFilterSelected( selectedItem );
        }
    }
}
