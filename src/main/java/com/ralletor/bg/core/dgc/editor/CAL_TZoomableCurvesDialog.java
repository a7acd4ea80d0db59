package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.JPanel;

/**
 * Dialog to display a zoomable curves panel
 */
class CAL_TZoomableCurvesDialog extends BG_TOptionDialog
{
    // ///////////////////////////////////////////////////////////////////////
    // Data members
    // //////////////////////////////////////////////////////////////////////

    /**
     * The underlying zoomable curves panel
     */
    protected CAL_TZoomableCurvesPanel_ExtraPanels mZoomableCurvesPanel;

    // ///////////////////////////////////////////////////////////////////////
    // Constructors
    // //////////////////////////////////////////////////////////////////////

    /**
     * Initializes this object
     *
     * @param parent
     *            The parent frame
     */
    public CAL_TZoomableCurvesDialog(final Frame parent, final PS_TCMSProxy cmsProxy, final Color foreground )
    {
        super( parent );

        // //////////////////////////////
        // Create the underlying panel
        // //////////////////////////////
        mZoomableCurvesPanel = new CAL_TZoomableCurvesPanel_ExtraPanels( foreground );

        // The cancel-button is never used for this dialog
        getCancelButton().setVisible( false );
        // With cancel hidden, the yes button is the only button left to close the dialog.
        getYesButton().setVisible( true );
    }


    // ///////////////////////////////////////////////////////////////////////
    // Private methods
    // //////////////////////////////////////////////////////////////////////

    /**
     * Initialize the panel
     */
    protected void init( final int nNumOfCurves )
    {
        CAL_TZoomableCurvesPanel_Properties props = new CAL_TZoomableCurvesPanel_Properties( );

        // Only the graph size is set here. Every other panel property keeps its default.
        props.ChangeProp( "NORMAL_GRAPH_SIZE", new Integer( 400 ) );
        // The curve data is null at this point. Callers must assign curves to the panel after this
        // call.
        mZoomableCurvesPanel.init( nNumOfCurves, props, null );    // curves data are assigned outside
    }


    /**
     * do the layout
     */
    protected void layoutPanel( final JPanel purPanel, final JPanel extraPanel )
    {
        // The panel must be laid out before it becomes the dialog content. pack() comes last so
        // the dialog takes the panel's preferred size.
        mZoomableCurvesPanel.layoutPanel( purPanel, extraPanel );
        setContent( mZoomableCurvesPanel );
        pack();
    }
}
