package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TToneMeasurements;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Color;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Dialog to display a dot curves panel
 */
class CAL_TZoomableCurvesDialog_DotCurves extends BG_TOptionDialog
{
    // ///////////////////////////////////////////////////////////////////////
    // Data members
    // //////////////////////////////////////////////////////////////////////

    /**
     * The underlying dot curves panel
     */
    CAL_TZoomableCurvesPanel_DotCurves mZoomableCurvesPanel;

    // ///////////////////////////////////////////////////////////////////////
    // Constructors
    // //////////////////////////////////////////////////////////////////////

    /**
     * Initializes this object
     *
     * @param parent
     *            The parent frame
     */
    public CAL_TZoomableCurvesDialog_DotCurves(final Frame parent, final PS_TCMSProxy cmsProxy,
        final PSC_IMeasurement iMeasurement, final PSC_IToneSetupChannel iToneSetupChannel,
        final PSC_TToneMeasurements toneMeasurements, final boolean plotAsPointsOnly, final Color foreground,
        final int plotSize )
    {
        super( parent );
        // This constructor plots a single channel. The panel receives all data here, and no
        // separate init step follows.
        setTitle( Loc.translate( "Measured Tones" ) );

        // //////////////////////////////
        // Create the underlying panel
        // //////////////////////////////
        mZoomableCurvesPanel = new CAL_TZoomableCurvesPanel_DotCurves( cmsProxy, iMeasurement, iToneSetupChannel,
            toneMeasurements, plotAsPointsOnly, foreground, plotSize );

        // The cancel-button is never used for this dialog
        getCancelButton().setVisible( false );
        getYesButton().setVisible( true );
    }


    /** This is the constructor for more than one curve set/patch */
    public CAL_TZoomableCurvesDialog_DotCurves(final Frame parent, final PS_TCMSProxy cmsProxy,
        final PSC_IMeasurement iMeasurement, final Vector<PSC_IToneSetupChannel> ivToneSetupChannels,
        final Vector<PSC_TToneMeasurements> vctToneMeasurements, final boolean plotAsPointsOnly, final Color foreground,
        final int plotSize )
    {
        super( parent );
        // This constructor is for several channels. The channel and measurement vectors are passed
        // on to the panel as they are.
        setTitle( Loc.translate( "Measured Tones" ) );

        // //////////////////////////////
        // Create the underlying panel
        // //////////////////////////////
        mZoomableCurvesPanel = new CAL_TZoomableCurvesPanel_DotCurves( cmsProxy, iMeasurement, ivToneSetupChannels,
            vctToneMeasurements, plotAsPointsOnly, foreground, plotSize );

        // The cancel-button is never used for this dialog
        getCancelButton().setVisible( false );
        // With cancel hidden, only the yes button closes the dialog.
        getYesButton().setVisible( true );
    }


    // ///////////////////////////////////////////////////////////////////////
    // Private methods
    // //////////////////////////////////////////////////////////////////////


    /**
     * do the layout
     */
    protected void layoutPanel( final JPanel extraPanel )
    {
        // The layout must come before setContent and pack(). Otherwise the dialog would be sized
        // to the panel before it is laid out.
        mZoomableCurvesPanel.layoutPanel( extraPanel );
        setContent( mZoomableCurvesPanel );
        pack();
    }
}
