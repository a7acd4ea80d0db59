package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.JPanel;

/**
 * Dialog to display a zoomable curves panel
 */
class CAL_TZoomableCurvesDialog_FromInkChannels extends BG_TOptionDialog
{
    // ///////////////////////////////////////////////////////////////////////
    // Data members
    // //////////////////////////////////////////////////////////////////////

    /**
     * The underlying zoomable curves panel
     */
    CAL_TZoomableCurvesPanel_FromInkChannels mZoomableCurvesPanel;

    // ///////////////////////////////////////////////////////////////////////
    // Constructors
    // //////////////////////////////////////////////////////////////////////

    /**
     * Initializes this object
     *
     * @param parent
     *            The parent frame
     */
    public CAL_TZoomableCurvesDialog_FromInkChannels(final Frame parent, final PS_TCMSProxy cmsProxy,
        final Color foreground )
    {
        // The panel receives everything it needs in its constructor. This dialog has no init step
        // of its own.
        super( parent );

        // //////////////////////////////
        // Create the underlying panel
        // //////////////////////////////
        mZoomableCurvesPanel = new CAL_TZoomableCurvesPanel_FromInkChannels( cmsProxy, foreground );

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
        // Lay out first, then set the content, then pack(). This order sizes the dialog to the
        // finished panel.
        mZoomableCurvesPanel.layoutPanel( extraPanel );
        setContent( mZoomableCurvesPanel );
        pack();
    }
}
