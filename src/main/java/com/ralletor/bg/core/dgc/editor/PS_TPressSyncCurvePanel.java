/*
 * Shows one press-sync curve as a single horizontal row of Swing controls and turns each edit into
 * a new curve that is reported to ChangeListeners. setPressSyncCurve is the only place the row is
 * refreshed from a curve. Every field handler clones the current curve, changes one property and
 * passes the clone back to setPressSyncCurve, which then fires a change. Depending on
 * displayFlexParams, the row ends either with plain minimum/maximum percent fields or with a
 * button that opens a modal dialog for advanced minimum/maximum parameters. That dialog edits the
 * curve live and is rolled back on cancel.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TUnitFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The curve shown by the controls. It is held as given, not copied, and is null while
 * setPressSyncCurve refreshes the controls.
 */
class PS_TPressSyncCurvePanel extends JPanel {
    private PSC_TPressSyncCurve        mCurve;

    private JComboBox<String>                  mFamilyComboBox;
    private BG_TFormattedTextField     mMidpointTextField;

    private JLabel                     mMinimumLabel;
    private BG_TFormattedTextField     mMinimumTextField;

    private JLabel                     mMaximumLabel;
    private BG_TFormattedTextField     mMaximumTextField;

    private JCheckBox                  mGraphSelectionCHK;
    private ICPro_TInkIconLabel               mInkLabel;
    private JComponent                 mMinimumComp;
    private JComponent                 mMaximumComp;
    private JButton                    mFlexiblePressSyncParamsBtn;
    private JLabel                     mFlexiblePressSyncParamsInfo;

    /**
     * Holds ChangeListeners as class/listener pairs, the layout fireChange walks.
     */
    private EventListenerList          mListeners    = new EventListenerList();

    /*
     * displayFlexParams:
     *
     * determines whether or not the Minimum/Maximum fields are replaced with the "more curve parameters" button and "type of curve"
     * display.
     */
    public PS_TPressSyncCurvePanel(PS_TCMSProxy cmsProxy, PSC_TInk ink, PSC_TPressSyncCurve curve, boolean displayFlexParams, boolean displayGraphSelection,
            Color background) {
        super();

        setBackground( background );
        setOpaque( false );

        // components
        mFlexiblePressSyncParamsBtn = null;
        {
            mFlexiblePressSyncParamsInfo = new JLabel("");

            mFamilyComboBox = new JComboBox<String>( new PS_TPressSyncCurveFamilyComboBoxModel() );
            // Pinning the minimum and maximum size to the preferred size stops the X_AXIS
            // BoxLayout from stretching the combo box across the row.
            mFamilyComboBox.setMinimumSize( mFamilyComboBox.getPreferredSize() );
            mFamilyComboBox.setMaximumSize( mFamilyComboBox.getPreferredSize() );

            mGraphSelectionCHK = null;
            if ( displayGraphSelection ) {
                mGraphSelectionCHK = new JCheckBox();
                mGraphSelectionCHK.setBackground( background );
                mGraphSelectionCHK.setOpaque( false );
            }

            mInkLabel = new ICPro_TInkIconLabel( cmsProxy.getCMSInk( ink ), 12, 12 );
            mInkLabel.setOpaque( false );

            // midpoint
            {
                // The midpoint accepts whole numbers from 20 to 70 only, since no fraction digits
                // are allowed.
                BG_TDecimalRangeFormat format = new BG_TDecimalRangeFormat();
                format.setMinimumValue( 20 );
                format.setMaximumValue( 70 );
                format.setMaximumFractionDigits( 0 );

                mMidpointTextField = new BG_TFormattedTextField();
                // Setting minimum, preferred and maximum to the same width fixes the field at 35
                // pixels while keeping the field's natural height.
                mMidpointTextField.setMinimumSize( new Dimension( 35, mMidpointTextField.getPreferredSize().height ) );
                mMidpointTextField.setPreferredSize( new Dimension( 35, mMidpointTextField.getPreferredSize().height ) );
                mMidpointTextField.setMaximumSize( new Dimension( 35, mMidpointTextField.getPreferredSize().height ) );
                mMidpointTextField.setFormat( format );
                mMidpointTextField.setAllowEmpty( false );
            }

            // minimum
            {
                // The curve stores the minimum as a fraction from 0.0 to 0.25. The multiplier of
                // 100 shows it as a percent, so 0.1 appears as 10.
                BG_TUnitFormat minPercentFormat = BG_TUnitFormat.getPercentFormat();
                minPercentFormat.setMultiplier( 100 );
                minPercentFormat.setMinimumValue( 0.0 );
                minPercentFormat.setMaximumValue( 0.25 );
                minPercentFormat.setMaximumFractionDigits( 5 );

                mMinimumLabel = new JLabel( Loc.translate( "dgceditor.measure.MIN" ));

                mMinimumTextField = new BG_TFormattedTextField();
                mMinimumTextField.setMinimumSize( new Dimension( 60, mMinimumTextField.getPreferredSize().height ) );
                mMinimumTextField.setPreferredSize( new Dimension( 60, mMinimumTextField.getPreferredSize().height ) );
                mMinimumTextField.setMaximumSize( new Dimension( 60, mMinimumTextField.getPreferredSize().height ) );
                mMinimumTextField.setFormat( minPercentFormat );
                mMinimumTextField.setAllowEmpty( false );

                mMinimumComp = new JPanel();
                mMinimumComp.setOpaque( false );
                mMinimumComp.setLayout( new BoxLayout( mMinimumComp, BoxLayout.X_AXIS ) );
                mMinimumComp.add( mMinimumLabel );
                mMinimumComp.add( Box.createHorizontalStrut( 5 ) );
                mMinimumComp.add( mMinimumTextField );
            }

            // maximum
            {
                // The maximum is bounded to 0.75 to 1.01 as a fraction, which shows as 75 to 101
                // percent with the multiplier of 100.
                BG_TUnitFormat maxPercentFormat = BG_TUnitFormat.getPercentFormat();
                maxPercentFormat.setMultiplier( 100 );
                maxPercentFormat.setMinimumValue( 0.75 );
                maxPercentFormat.setMaximumValue( 1.01 );
                maxPercentFormat.setMaximumFractionDigits( 5 );

                mMaximumLabel = new JLabel( Loc.translate( "dgceditor.measure.MAX" ));

                mMaximumTextField = new BG_TFormattedTextField();
                mMaximumTextField.setMinimumSize( new Dimension( 60, mMaximumTextField.getPreferredSize().height ) );
                mMaximumTextField.setPreferredSize( new Dimension( 60, mMaximumTextField.getPreferredSize().height ) );
                mMaximumTextField.setMaximumSize( new Dimension( 60, mMaximumTextField.getPreferredSize().height ) );
                mMaximumTextField.setFormat( maxPercentFormat );
                mMaximumTextField.setAllowEmpty( false );

                mMaximumComp = new JPanel();
                mMaximumComp.setOpaque( false );
                mMaximumComp.setLayout( new BoxLayout( mMaximumComp, BoxLayout.X_AXIS ) );
                mMaximumComp.add( mMaximumLabel );
                mMaximumComp.add( Box.createHorizontalStrut( 5 ) );
                mMaximumComp.add( mMaximumTextField );
            }
        }

        // layout
        setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
        // When the selection checkbox exists it comes first, separated from the ink icon by a
        // 5-pixel strut.
        if ( mGraphSelectionCHK != null ) {
            add( mGraphSelectionCHK );
            add( Box.createHorizontalStrut( 5 ) );
            add( mInkLabel );
        }
        else {
            add( mInkLabel );
        }

        add( Box.createHorizontalStrut( 5 ) );
        add( mFamilyComboBox );
        add( Box.createHorizontalStrut( 5 ) );
        add( mMidpointTextField );

        /*
         * flexible parameters
         */
        if( displayFlexParams ) {
            // The dialog gets its own icon label, so mInkLabel stays where it is in this row.
            ICPro_TInkIconLabel theInkLabel = new ICPro_TInkIconLabel( cmsProxy.getCMSInk( ink ), 12, 12 );
            theInkLabel.setOpaque( false );

            mFlexiblePressSyncParamsBtn = new JButton( PS_ManageCurveSetsPanel.kCollapseIcon );
            {
                mFlexiblePressSyncParamsBtn.setFocusPainted( false );
                mFlexiblePressSyncParamsBtn.setDefaultCapable( false );
                mFlexiblePressSyncParamsBtn.setBorderPainted( false );
                mFlexiblePressSyncParamsBtn.setContentAreaFilled( false );
                mFlexiblePressSyncParamsBtn.setPreferredSize( new Dimension( 20, 20 ) );
                // This clears the border of the panel itself, not the button's border.
                setBorder( null );
                mFlexiblePressSyncParamsBtn.addActionListener( new ActionListener() {
                    public void actionPerformed( ActionEvent ae ) {
                        // The dialog's live edits replace mCurve through
                        // AdvancedMinMaxChangeHandler. This snapshot, taken beforehand, is the
                        // only way back to the curve as it was before the dialog opened.
                        PSC_TPressSyncCurve savedCurve = (PSC_TPressSyncCurve) mCurve.clone();

                        PS_SelectCurveAdvancedMinMaxDialog flexFrm = new PS_SelectCurveAdvancedMinMaxDialog( PS_TPressSyncCurvePanel.this,
                                mCurve,
                                theInkLabel );
                        flexFrm.getComp().addPropertyChangeListener( "value", new AdvancedMinMaxChangeHandler() );

                        // Because the dialog is modal, setVisible blocks until it closes, so
                        // getOption below reads the final choice.
                        flexFrm.setModal( true );
                        flexFrm.setLocationRelativeTo( mFlexiblePressSyncParamsBtn );
                        flexFrm.setVisible( true );

                        BG_TOptionPane.Option option = flexFrm.getOption();
                        if ( option == BG_TOptionPane.Option.CANCEL ) {
                            // Restoring with reportUpdate true tells listeners the curve changed
                            // back, since they were already notified of each live edit.
                            setPressSyncCurve( savedCurve, true ); // restore original
                        }
                    }
                } );
            }

            add( mFlexiblePressSyncParamsBtn );
            add( mFlexiblePressSyncParamsInfo );
        }
        else {
            add( Box.createHorizontalStrut( 26 ) );
            add( mMinimumComp );
            add( Box.createHorizontalStrut( 5 ) );
            add( mMaximumComp );
            add( Box.createHorizontalStrut( 5 ) );
            add( mFlexiblePressSyncParamsInfo );
        }

        // The trailing glue takes up the spare width, so the controls stay packed at the left.
        add( Box.createHorizontalGlue() );

        // configure
        setPressSyncCurve( curve, false );

        // listeners
        if ( mGraphSelectionCHK != null ) {
            mGraphSelectionCHK.addActionListener( new GraphCheckedChangeHandler() );
        }
        mFamilyComboBox.addActionListener( new FamilyChangeHandler() );
        mMidpointTextField.addPropertyChangeListener( "value", new MidpointChangeHandler() );
        mMinimumTextField.addPropertyChangeListener( "value", new MinimumChangeHandler() );
        mMaximumTextField.addPropertyChangeListener( "value", new MaximumChangeHandler() );

        // The preferred size equals the 440x20 minimum, so layouts size the row at that width
        // unless they stretch it.
        setMinimumSize( new Dimension( 440, 20 ) );
        setPreferredSize( getMinimumSize() );
    }

    /**
     * Refreshes every control from curve, then makes curve the current one. When reportUpdate is
     * true, it notifies listeners with reason true.
     */
    public void setPressSyncCurve( PSC_TPressSyncCurve curve, boolean reportUpdate ) {
        // Clearing mCurve first makes each handler return early while the combo box and fields
        // fire events from the value changes below. Without this, each setValue would re-enter
        // setPressSyncCurve.
        mCurve = null;

        if ( curve.isLinear() ) {
            mFamilyComboBox.setSelectedIndex( 0 );
            setNoneLinearParamsEnabled( false );
        }
        else {
            // Index 0 of the combo box is reserved for linear, so family 'A' maps to 1 and family
            // 'C' maps to |65 - 67| + 1 = 3. FamilyChangeHandler applies the inverse mapping.
            int index = Math.abs( 'A' - curve.getFamily() ) + 1;
            mFamilyComboBox.setSelectedIndex( index );
            setNoneLinearParamsEnabled( true );
        }
        mMidpointTextField.setValue( new Integer( curve.getMidpoint() ) );
        mMaximumTextField.setValue( new Double( curve.getMaximum() ) );
        mMinimumTextField.setValue( new Double( curve.getMinimum() ) );
        // The info label shows the curve's advanced name in both layouts. It is hidden together
        // with the other non-linear parameters.
        mFlexiblePressSyncParamsInfo.setText( PS_TCurveModel.getPSCurveAdvancedName( curve ) );

        // Stored only after every control is updated, so the handlers become active again just for
        // real user edits.
        mCurve = curve;

        if ( reportUpdate ) {
            fireChange( true );
        }
    }

    public JLabel getInkLabel() {
        return mInkLabel;
    }

    /**
     * Returns the panel's live curve object. Handlers replace it with clones rather than changing
     * it in place.
     */
    public PSC_TPressSyncCurve getPressSyncCurve() {
        return mCurve;
    }

    /**
     * Without a checkbox, the graph counts as not selected.
     */
    public boolean isGraphSelected() {
        if ( mGraphSelectionCHK == null ) {
            return false;
        }

        return mGraphSelectionCHK.isSelected();
    }

    /**
     * Does nothing when the panel was built without a checkbox. Setting the selection from code
     * does not fire the checkbox's action listener, so no change event follows.
     */
    public void setGraphSelected( boolean selected ) {
        if ( mGraphSelectionCHK == null ) {
            return;
        }

        mGraphSelectionCHK.setSelected( selected );
    }

    public void addChangeListener( ChangeListener listener ) {
        mListeners.add( ChangeListener.class, listener );
    }

    public void removeChangeListener( ChangeListener listener ) {
        mListeners.remove( ChangeListener.class, listener );
    }

    /**
     * Locks or unlocks the curve editors only. The graph checkbox stays usable either way.
     */
    public void setAllowCurveChange( boolean allowed ) {
        mFamilyComboBox.setEnabled( allowed );
        mMidpointTextField.setEnabled( allowed );
        mMinimumTextField.setEnabled( allowed );
        mMaximumTextField.setEnabled( allowed );
        if ( mFlexiblePressSyncParamsBtn != null ) {
            mFlexiblePressSyncParamsBtn.setEnabled( allowed );
        }

        super.setEnabled( allowed );
    }

    /**
     * Hides, rather than disables, the parameters that only matter for non-linear curves. The
     * min/max wrapper panels stay in the layout, but their labels and fields are hidden.
     */
    public void setNoneLinearParamsEnabled( boolean enabled ) {
        mMidpointTextField.setVisible( enabled );
        mMinimumLabel.setVisible( enabled );
        mMinimumTextField.setVisible( enabled );
        mMaximumLabel.setVisible( enabled );
        mMaximumTextField.setVisible( enabled );
        mFlexiblePressSyncParamsInfo.setVisible( enabled );
        if ( mFlexiblePressSyncParamsBtn != null ) {
            mFlexiblePressSyncParamsBtn.setVisible( enabled );
        }
    }

    /**
     * reason is wrapped as the event source, so listeners can tell curve edits (true) from
     * graph-checkbox toggles (false) through getSource.
     */
    protected void fireChange( boolean reason ) {
        // Guaranteed to return a non-null array
        Object[] listeners = mListeners.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ChangeEvent eve = new ChangeEvent( new Boolean( reason ) );
        // Steps by two because the array alternates listener class and listener instance. For
        // example, with two listeners the length is 4, and the checks run at indices 2 and then 0.
        for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
            if ( listeners[ i ] == ChangeListener.class ) {
                ( (ChangeListener) listeners[ i + 1 ] ).stateChanged( eve );
            }
        }
    }

    /**
     * A checkbox toggle leaves the curve untouched and only reports reason false.
     */
    private class GraphCheckedChangeHandler implements ActionListener {
        public void actionPerformed( ActionEvent evt ) {
            if ( mGraphSelectionCHK == null ) {
                return;
            }

            fireChange( false );
        }
    }

    private class FamilyChangeHandler implements ActionListener {
        public void actionPerformed( ActionEvent evt ) {
            // A null mCurve means setPressSyncCurve is refreshing the combo box, so the event came
            // from code rather than the user.
            if ( mCurve == null ) {
                return;
            }

            PSC_TPressSyncCurve curve = (PSC_TPressSyncCurve)mCurve.clone();
            int index = mFamilyComboBox.getSelectedIndex();
            // Choosing index 0 only sets the curve to linear. Any other index sets a family, for
            // example index 2 gives 'A' + 1 = 'B'.
            if ( index == 0 ) {
                curve.setLinear( true );
            }
            else {
                curve.setFamily( (char) ( 'A' + ( index - 1 ) ) );
            }
            // The clone keeps the previous curve unchanged until the new one is accepted, and
            // setPressSyncCurve then refreshes every control to match the new family.
            setPressSyncCurve( curve, true );
        }
    }

    private class MidpointChangeHandler implements PropertyChangeListener {
        public void propertyChange( PropertyChangeEvent evt ) {
            if ( mCurve == null ) {
                return;
            }

            // A null new value is ignored, so the curve keeps its last midpoint.
            Number value = (Number) evt.getNewValue();
            if ( value == null ) {
                return;
            }

            PSC_TPressSyncCurve curve = (PSC_TPressSyncCurve)mCurve.clone();
            // The format holds the value to whole numbers, but the value is read as a Number and
            // truncated with intValue to fit the int midpoint.
            curve.setMidpoint( value.intValue() );
            setPressSyncCurve( curve, true );
        }
    }

    private class MinimumChangeHandler implements PropertyChangeListener {
        public void propertyChange( PropertyChangeEvent evt ) {
            if ( mCurve == null ) {
                return;
            }

            Number value = (Number) evt.getNewValue();
            if ( value == null ) {
                return;
            }

            PSC_TPressSyncCurve curve = (PSC_TPressSyncCurve)mCurve.clone();
            // The field value is already the fraction the curve stores, for example 0.1 when the
            // field shows 10.
            curve.setMinimum( value.doubleValue() );
            setPressSyncCurve( curve, true );
        }
    }

    private class MaximumChangeHandler implements PropertyChangeListener {
        public void propertyChange( PropertyChangeEvent evt ) {
            if ( mCurve == null ) {
                return;
            }

            Number value = (Number) evt.getNewValue();
            if ( value == null ) {
                return;
            }

            PSC_TPressSyncCurve curve = (PSC_TPressSyncCurve)mCurve.clone();
            // Like the minimum handler, but within the format's 0.75 to 1.01 range.
            curve.setMaximum( value.doubleValue() );
            setPressSyncCurve( curve, true );
        }
    }

    /**
     * Receives each live change from the advanced dialog while it is open. A cancel is undone
     * afterwards by the button's action listener.
     */
    private class AdvancedMinMaxChangeHandler implements PropertyChangeListener {
        public void propertyChange( PropertyChangeEvent evt ) {
            if ( mCurve == null ) {
                return;
            }

            // The dialog component's "value" property carries one object that bundles the advanced
            // minimum and maximum parameters.
            PS_TPSCurve_AdvancedMinMax_Comp.PSC_TPressSyncCurve_HLSH hlsh = (PS_TPSCurve_AdvancedMinMax_Comp.PSC_TPressSyncCurve_HLSH) evt.getNewValue();
            if ( hlsh == null ) {
                return;
            }

            PSC_TPressSyncCurve curve = (PSC_TPressSyncCurve)mCurve.clone();
            // Both advanced parameter sets are applied in one call, so listeners see a single
            // change for each dialog edit.
            curve.setAdvancedParametersAndMinMax( hlsh.getAdvancedMinimumParams(), hlsh.getAdvancedMaximumParams() );
            setPressSyncCurve( curve, true );
        }
    }
}
