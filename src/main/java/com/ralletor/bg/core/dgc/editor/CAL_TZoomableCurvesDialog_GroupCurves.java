/*
 * Builds one dialog that shows a bordered dot-curves chart for each measured tone channel,
 * arranged two per row. The constructor pairs each setup channel with the tone measurements at the
 * same index and creates a chart only for channels that have patch values. It then places the
 * charts in a grid, sets that grid as the content, and fixes the resulting preferred size as both
 * the preferred and the minimum size before packing.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TToneMeasurements;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Dialog to display the dot curves panels of all measured channels on one screen
 */
class CAL_TZoomableCurvesDialog_GroupCurves extends BG_TOptionDialog
{
    // ///////////////////////////////////////////////////////////////////////
    // Constructors
    // //////////////////////////////////////////////////////////////////////

    /**
     * Initializes this object
     *
     * @param parent
     *            The parent frame
     */
    public CAL_TZoomableCurvesDialog_GroupCurves(final Frame parent, final PS_TCMSProxy cmsProxy,
        final PSC_IMeasurement iMeasurement, final Vector<PSC_IToneSetupChannel> ivToneSetupChannels,
        final Vector<PSC_TToneMeasurements> vctToneMeasurements, final boolean plotAsPointsOnly, final Color foreground,
        final int plotSize )
    {
        super( parent );
        setTitle( Loc.translate( "Measured Tones" ) );

        // all chart pane
        Vector vctChart = new Vector( );

        // Channels and measurements are matched by index, so vctToneMeasurements needs at least as
        // many elements as ivToneSetupChannels.
        for ( int i = 0; i < ivToneSetupChannels.size(); i++ )
        {
            PSC_TToneMeasurements toneMeasurements = vctToneMeasurements.get( i );

            // Channels without patch values get no chart and leave no gap in the grid.
            if ( toneMeasurements.getPatchValues().length > 0 )
            {
                // //////////////////////////////
                // Create the underlying panel
                // //////////////////////////////
                CAL_TZoomableCurvesPanel_DotCurves zoomableCurvesPanel = new CAL_TZoomableCurvesPanel_DotCurves( cmsProxy,
                    iMeasurement, ivToneSetupChannels.get( i ), toneMeasurements, plotAsPointsOnly, foreground,
                    plotSize, null, 0, false, -1, true );

                vctChart.add( zoomableCurvesPanel );
            }
        }

        // count
        int nCount = vctChart.size( );
        JPanel contentPanel = new JPanel( );
        contentPanel.setOpaque( false );
        // The row count is the number of charts halved and rounded up: 5 charts give 3 rows of 2
        // with the last cell empty, and 4 charts give 2 full rows.
        contentPanel.setLayout( new GridLayout( (nCount + 1) / 2, 2, 2, 2 ) );

        for ( Iterator iterator_chart = vctChart.iterator(); iterator_chart.hasNext(); )
        {
            CAL_TZoomableCurvesPanel_DotCurves cal_TZoomableCurvesPanel_DotCurves = (CAL_TZoomableCurvesPanel_DotCurves) iterator_chart.next();

            // A light gray line with 3-pixel inner padding separates neighbouring charts.
            cal_TZoomableCurvesPanel_DotCurves.setBorder( new CompoundBorder( new LineBorder( Color.LIGHT_GRAY, 1 ),
                new EmptyBorder( 3, 3, 3, 3 ) ) );

            contentPanel.add( cal_TZoomableCurvesPanel_DotCurves );
        }


        setContent( contentPanel );

        // keep the dialog at least at its preferred size
        Dimension preferredSize = getPreferredSize( );

        // The size is read after setContent, so it covers the chart grid; using it as the minimum
        // too keeps the dialog from being shrunk below it.
        setPreferredSize( preferredSize );
        setMinimumSize( preferredSize );

        pack();
    }
}
