/*
 * Edits a milestone filter held in a filter model through a small Swing form with a name combo
 * box, a due-date selector and three state check boxes. Build creates the widgets and must run
 * before Save, Refresh, SetEditable or Rebuild, which all dereference them. Refresh copies the
 * model's filter hashtable into the widgets, and Save writes them back through the model's
 * setters. The milestone names come from a milestone proxy that is created on first use, reused by
 * later reloads and cancelled in BGFree.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel2;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_ECouldNotSave;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_IFilterPanel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.statusdef.SD_TComboBox;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PL_TMSFilter extends FE_IFilterPanel
{

    DateSelectorPanel2 iDue;
    JCheckBox iCBReached;
    JCheckBox iCBUnReached;
    JCheckBox iCBConfirmed;

    private SD_TComboBox iCBName;

    private MS_TProxy iMSProxy = null;

    /**
     * Runs once when the class loads, so the "msnames" translations are registered before any
     * instance builds its labels.
     */
    static
    {
        Loc.addDatabase( "msnames" );
     }

    /**
     * Constructor
     *
     * @param aModel the matching model
     * @param aProperty the matching property file
     */
    public PL_TMSFilter( FE_TFilterModel aModel, String aProperty )
    {
        super( aModel, aProperty );

    }

    /**
     * initialize the GUI elements of the dialog
     */
    public void Build( )
    {
        JLabel lName = new JLabel( Loc.translate( "ms.msname" ) );
        JLabel lDate = new JLabel( Loc.translate( "ms.duedate" ) );

        iCBReached = new JCheckBox( Loc.translate( "pilot2.msf.reached" ) );
        iCBUnReached = new JCheckBox( Loc.translate( "pilot2.msf.unreached" ) );
        iCBConfirmed = new JCheckBox( Loc.translate( "pilot2.msf.confirmed" ) );

        MS_TNameWrapper[] wrapper = new MS_TNameWrapper[ 0 ];

        iCBName = new SD_TComboBox( wrapper );
        // Starts from an empty array and then loads the names from the server; if loading fails,
        // the combo box stays empty.
        refreshCBName();

        // Clears the selection so that a new panel shows no milestone name chosen.
        iCBName.setSelectedItem( null );
        iDue = new DateSelectorPanel2( );
        JPanel statePanel = new JPanel( new GridLayout( 3, 1, 6, 6 ) );

        statePanel.add( iCBReached );
        statePanel.add( iCBUnReached );
        statePanel.add( iCBConfirmed );

        this.setLayout( new GridBagLayout( ) );

        GridBagConstraints gnc = new GridBagConstraints( );

        gnc.insets = new Insets( 0, 0, 6, 6 );

        gnc.anchor = GridBagConstraints.WEST;
        this.add( lName, gnc );

        gnc.gridy = 1;
        gnc.anchor = GridBagConstraints.NORTHWEST;
        this.add( lDate, gnc );

        gnc.gridx = 1;
        gnc.gridy = 0;
        gnc.weightx = 1;
        gnc.insets.right = 0;
        gnc.anchor = GridBagConstraints.NORTHWEST;
        gnc.fill = GridBagConstraints.HORIZONTAL;
        this.add( iCBName, gnc );

        gnc.gridy = 1;
        this.add( iDue, gnc );

        gnc.insets.top = 12;
        gnc.insets.bottom = 0;
        gnc.gridy = 2;
        gnc.gridx = 0;
        gnc.gridwidth = 2;
        gnc.weighty = 1;
        this.add( statePanel, gnc );

        this.setBorder( new EmptyBorder( 8, 8, 8, 8 ) );

        // Done after layout so the combo box takes the due-date panel's preferred width while
        // keeping its own height, which lines the two right-hand fields up.
        iCBName.setPreferredSize( new Dimension( ( int )iDue.getPreferredSize( ).getWidth( ),
            ( int )iCBName.getPreferredSize( ).getHeight( ) ) );

    }

    /**
     * write the gui information into the model; an unreadable due date is
     * reported to the user and stored as no due date
     *
     * @throws FE_ECouldNotSave declared by the filter panel
     */
    public void Save( ) throws FE_ECouldNotSave
    {
        // Casts to the milestone model because SetMSName, SetStates and SetDue are not on the base
        // model; any other model type fails here with a ClassCastException.
        PL_TMSFilterModel iModel = ( PL_TMSFilterModel )this.iModel;

        iModel.SetMSName( iCBName.getSelectedName( ) );

        // The index order is unreached 0, reached 1, confirmed 2, and Refresh reads the stored
        // "States" vector with the same indices.
        boolean[] state = new boolean[ 3 ];

                state[ 2 ] = iCBConfirmed.isSelected( );
                state[ 1 ] = iCBReached.isSelected( );
                state[ 0 ] = iCBUnReached.isSelected( );

                iModel.SetStates( state );
        Hashtable ht = null;

        try
        {
            // If the due date cannot be read, ht stays null, so SetDue below clears the due-date
            // part instead of keeping an old value.
            ht = iDue.GetSelectedDescription( );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace( );
            Msg.error( this, Loc.translate( "ms.err.duedate", ex.getMessage( ) ), ex );
        }
        iModel.SetDue( ht );
    }

    /**
     * enable or disable the panel
     *
     * @param b true when the filter panel should be editable
     */
    public void SetEditable( boolean b )
    {
        iDue.setEnabled( b );
        iCBName.setEnabled( b );
        iCBReached.setEnabled( b );
        iCBUnReached.setEnabled( b );
        iCBConfirmed.setEnabled( b );
    }

    /**
     * (re)fill the GUI elements from the filter
     */
    public void Refresh( )
    {
        // A null filter means nothing is set, so every widget is reset to empty and unchecked.
        Hashtable filter = ( java.util.Hashtable )iModel.GetFilter( );

        if ( filter == null )
        {
            iCBName.setSelectedItem( null );
            iDue.SetSelectedDescription( null );
            iCBConfirmed.setSelected( false );
            iCBReached.setSelected( false );
            iCBUnReached.setSelected( false );
            return;
        }

        // Each key is applied only when present, so a widget whose key is missing keeps whatever
        // it showed before.
        if ( filter.containsKey( "MSName" ) )
        {
            iCBName.setSelectedName( ( String )filter.get( "MSName" ) );
        }

        if ( filter.containsKey( "Due" ) )
        {
            iDue.SetSelectedDescription( ( Hashtable )filter.get( "Due" ) );
        }

        if ( filter.containsKey( "States" ) )
        {
            Vector stateVec = ( Vector )filter.get( "States" );

            if ( stateVec != null )
            {
                // Expects at least three Boolean elements in the vector, in the order Save writes
                // them.
                iCBConfirmed.setSelected( ( ( Boolean )stateVec.elementAt( 2 ) ).booleanValue( ) );
                iCBReached.setSelected( ( ( Boolean )stateVec.elementAt( 1 ) ).booleanValue( ) );
                iCBUnReached.setSelected( ( ( Boolean )stateVec.elementAt( 0 ) ).booleanValue( ) );
            }
            else
            {
                iCBConfirmed.setSelected( false );
                iCBReached.setSelected( false );
                iCBUnReached.setSelected( false );
            }

        }
    }


    /**
     * redraw the GUI elements and rebuild the data-model of these elements
     * (e.g. the wrapper type)..
     */
    public void Rebuild(  )
    {
        // Remembers the current selection because refreshCBName replaces the combo's items, and
        // then selects it again.
        Object obj = iCBName.getSelectedItem();
        refreshCBName();
        if( obj != null )
        {
            iCBName.setSelectedItem( obj );
        }
    }

    /** refresh the milestone name combobox */
    private void refreshCBName()
    {
        try
        {
            // Any failure here, including proxy creation, is printed and leaves the combo box as
            // it was.
            MS_TNameWrapper[] newWrapper = getMSProxy().GetMilestoneDefinitions( ( short )1 );
            iCBName.setDefinitions( newWrapper );
            // A wrapper with an empty name at index 0 gives the user a blank choice for "no
            // milestone name".
            MS_TNameWrapper emptyWrapper = new MS_TNameWrapper();
            emptyWrapper.setName( "" );
            iCBName.insertItemAt( emptyWrapper, 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /** get/create the MS proxy */
    private MS_TProxy getMSProxy() throws Exception
    {
        // Created only on first use and then reused; BGFree cancels its connection and sets it
        // back to null.
        if( iMSProxy == null )
        {
            iMSProxy = new MS_TProxy( Finder.getHost() );
        }
        return iMSProxy;
    }

    /**
     * Calls the superclass first, then drops the widgets and cancels the proxy connection; the
     * panel's other methods would then fail on null fields.
     */
    @Override
	public void BGFree( )
    {
        super.BGFree( );
        iCBConfirmed = null;
        iCBReached = null;
        iCBUnReached = null;
        iDue = null;
        if( iCBName != null )
        {
        	iCBName.removeAll();
        	iCBName = null;
        }

        if ( iMSProxy != null )
        {
            iMSProxy.CancelConnection( );
            iMSProxy = null;
        }
    }
}
