package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGrayMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayPatch;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.geom.Point2D;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog to display a zoomable curves panel, which shows the Gray values of a
 * measurement Curves/points are shown like this:
 * <ul>
 * <li>CMY a* (red)</li>
 * <li>CMY b* (blue)</li>
 * <li>dCh (green)</li>
 * <li>CMY L* (gray)</li>
 * </ul>
 */
class CAL_TZoomableCurvesDialog_GrayBalance extends BG_TOptionDialog
{
    // ///////////////////////////////////////////////////////////////////////
    // Data members
    // //////////////////////////////////////////////////////////////////////

    /**
     * Ptr to the measurement
     */
    private PSC_IMeasurement mMeasurement;

    /**
     * Set it to true, if the L* should be shown
     */
    private boolean mShowL;

    /**
     * The plot size of this bitmap
     */
    private int mPlotSize;

    /**
     * The underlying zoomable curves panel
     */
    private CAL_TZoomableCurvesPanel_ExtraPanels mZoomableCurvesPanel;

    // ///////////////////////////////////////////////////////////////////////
    // Constructors
    // //////////////////////////////////////////////////////////////////////

    /**
     * Initializes this object
     *
     * @param parent
     *            The parent frame
     */
    public CAL_TZoomableCurvesDialog_GrayBalance(final Frame parent, final PS_TCMSProxy cmsProxy,
        final PSC_IMeasurement iMeasurement, final boolean plotAsPointsOnly, final Color foreground,
        final int plotSize )
    {
        super( parent );

        // ////////////////////////////
        // Set some default values
        // ////////////////////////////
        mMeasurement = iMeasurement;    // the measurement
        // L* starts hidden. calcProperties sets mShowL again on every call, so this is only the
        // initial state.
        mShowL = false;    // don't show L*
        mPlotSize = plotSize;

        // //////////////////////////////
        // Create the underlying panel
        // //////////////////////////////
        mZoomableCurvesPanel = new CAL_TZoomableCurvesPanel_ExtraPanels( foreground );

        // The cancel-button is never used for this dialog
        getCancelButton().setVisible( false );
        getYesButton().setVisible( true );

        setTitle( Loc.translate( "dgceditor.measure.graybalance" ) );

        // init() runs last because it needs mMeasurement, mPlotSize and mZoomableCurvesPanel to be
        // set already.
        init();
    }


    // ///////////////////////////////////////////////////////////////////////
    // Private methods
    // //////////////////////////////////////////////////////////////////////

    /**
     * Initialize the panel
     */
    protected void init()
    {
        // calcProperties must run before getCurvesData. It decides mShowL, and getCurvesData uses
        // mShowL to hide or show both L* curves.
        CAL_TZoomableCurvesPanel_Properties props = calcProperties();

        // ///////////////////////////
        // Update the curves
        // ///////////////////////////
        CAL_TCurveData[] curveDataArray = getCurvesData( props );

        // Initialize the panel with the curves
        mZoomableCurvesPanel.initData( 4, props, curveDataArray, true, false );

        // curveDataArray is null when no complete gray measurement exists. It is still passed to
        // the panel together with the count 4, although a filled array holds 8 items, a set and a
        // measured curve for each quantity.
        JPanel extraPanel = new JPanel();
        extraPanel.setLayout( new BoxLayout( extraPanel, BoxLayout.Y_AXIS ) );
        extraPanel.add( new JLabel( Loc.translate( "dgceditor.results.graph.dCh.info" ) ) );

        JPanel purpurPanel = new JPanel();
        purpurPanel.setLayout( new GridBagLayout() );

        // & the layout
        GridBagConstraints gbc2 = new GridBagConstraints();

        gbc2.gridx = 0;
        gbc2.gridy = 0;

        // The legend is built from the panel's curve change listener, so the panel has to be
        // initialised first.
        CAL_TLegend legendPanel = new CAL_TLegend( mZoomableCurvesPanel.getCurveChangeListener(), true );

        gbc2.fill = GridBagConstraints.NONE;
        gbc2.anchor = GridBagConstraints.NORTHWEST;
        // This leaves a 10-pixel gap below the legend.
        gbc2.insets.bottom = 10;
        purpurPanel.add( legendPanel, gbc2 );


        // Go two rows down, the row between legend and Lab scale stays empty
        gbc2.gridy++;

        // The second increment puts the Lab scale on row 2, leaving row 1 empty.
        gbc2.gridy++;

        // Here we add the Lab color scale
        JLabel lbLabScale = new JLabel( new BG_TImageIcon( "cielab_scale" ) );

        purpurPanel.add( lbLabScale, gbc2 );

        // These are the only non-zero weights in the grid. Spare space goes to this last cell, so
        // the legend and scale stay packed in the north-west corner.
        gbc2.weightx = 1.0;
        gbc2.weighty = 1.0;
        purpurPanel.add( new JLabel( "" ), gbc2 );

        // Tell to draw itself
        mZoomableCurvesPanel.layoutPanel( extraPanel, purpurPanel );

        // The panel was laid out just above. pack() now sizes the dialog to it.
        setContent( mZoomableCurvesPanel );
        pack();
    }

    protected CAL_TZoomableCurvesPanel_Properties calcProperties()
    {
        // On a repeat call, the L* setting follows the current visibility of item 7, the measured
        // L* curve. That keeps the y range in step with what the legend shows.
        mShowL = false;

        if ( mZoomableCurvesPanel != null )
        {
            CAL_TCurveData[] array = mZoomableCurvesPanel.getCurveChangeListener().getCurveData();

            // The length check covers a null or short curve array, for example when getCurvesData
            // found no complete measurement. In that case L* stays hidden.
            if ( array != null && array.length >= 8 )
            {
                mShowL = array[7].isVisible();
            }
        }

        CAL_TZoomableCurvesPanel_Properties props = new CAL_TZoomableCurvesPanel_Properties( );

        props.ChangeProp( "NORMAL_GRAPH_SIZE", new Integer( mPlotSize ) );

        // The x axis is labelled TV%. The y axis has no name or unit because a*, b*, dCh and L*
        // share it.
        props.ChangeProp( "AXIS_X_NAME", new String( "TV%" ) );
        props.ChangeProp( "AXIS_Y_NAME", new String( "" ) );
        props.ChangeProp( "AXIS_Y_UNIT", new String( "" ) );
        props.ChangeProp( "AXIS_Y_SCALE", new Double( 1.0 ) );

        // L* values lie between 0 and 100, so showing L* needs a range up to 100 with coarser
        // grids. Without L*, -20..20 with a finer grid fits a*, b* and dCh.
        if ( mShowL )
        {
            props.ChangeProp( "AXIS_Y_MINIMUM", new Double( -20 ) );

            props.ChangeProp( "AXIS_Y_MAXIMUM", new Double( 100.0 ) );

            props.ChangeProp( "AXIS_Y_MINORGRID_WIDTH", new Double( 5.0 ) );

            props.ChangeProp( "AXIS_Y_MAJORGRID_WIDTH", new Double( 20.0 ) );
        }
        else
        {
            props.ChangeProp( "AXIS_Y_MINIMUM", new Double( -20 ) );

            props.ChangeProp( "AXIS_Y_MAXIMUM", new Double( 20.0 ) );

            props.ChangeProp( "AXIS_Y_MINORGRID_WIDTH", new Double( 1.0 ) );

            props.ChangeProp( "AXIS_Y_MAJORGRID_WIDTH", new Double( 5.0 ) );

        }

        // Axis labels and the cursor show one decimal place, and the cursor moves in steps of 0.1.
        props.ChangeProp( "AXIS_Y_FRACTIONS_AXISLBL", new Integer( 1 ) );
        props.ChangeProp( "AXIS_Y_FRACTIONS_CURSOR", new Integer( 1 ) );
        props.ChangeProp( "AXIS_Y_PRECISION_CURSOR", new Double( 0.1 ) );

        return props;
    }

    /**
     * Fills the array of curve data
     *
     * @param props
     *            the panel properties (not used)
     * @return the curve data, or null if there is no complete gray measurement
     */
    protected CAL_TCurveData[] getCurvesData( final CAL_TZoomableCurvesPanel_Properties props )
    {
        // Returns null in three cases: the measurement is incomplete, it throws
        // CPressSyncCalc_Exception, or it has no patches. No other exception is caught here.
        PSC_TGrayPatch[] aGrayPatches = null;    // Gray axis values

        try
        {
            final PSC_IGrayMeasurement pGrayMeasurement = mMeasurement.getGrayMeasurement();

            if ( pGrayMeasurement.isComplete() == false )
            {
                // no measurement -> no curve
                return null;
            }

            aGrayPatches = pGrayMeasurement.getMeasuredValues();
        }
        catch ( final PSC_TCurveSet.CPressSyncCalc_Exception e )
        {
            return null;
        }

        if ( aGrayPatches == null || aGrayPatches.length == 0 )
        {
            // no data -> no curve
            return null;
        }

        // In this case we have 8 CurveData items:
        // 4 result curves from set-LAB, and 4 from measured Lab
        final int numCurvesData = 4 * 2;
        // The order of items is fixed: set and measured curves for a*, then b*, then dCh, then L*.
        // calcProperties relies on index 7 being the measured L* curve.
        CAL_TCurveData[] array = new CAL_TCurveData[numCurvesData];
        int operateCurveData = 0;

        // //////////////////////////////////////////////////////////////////////
        // Create the lines for CMY a* - 1 CurveData item for pattern test, 1 for
        // measured data
        // //////////////////////////////////////////////////////////////////////
        {
            // The earlier empty check guarantees numPoints >= 1, so index 0 below is always valid.
            final int numPoints = aGrayPatches.length;
            // Fill all our stuffs
            final Color curveColor = Color.red;
            final String curveName = "CMY a*";

            // The measured values
            Point2D.Double[] setPointsCurve = new Point2D.Double[numPoints];

            // **************************************
            // Fill the set/pattern test curve
            // **************************************
            Point2D.Double[] pSet2D = new Point2D.Double[numPoints];

            for ( int i = 0; i < numPoints; i++ )
            {
                // A Point2D for Setpointcurve (setting) a*
                pSet2D[i] = new Point2D.Double( );

                // X-Values: Tint setpoint values in interval [0, 1]
                pSet2D[i].x = aGrayPatches[i].getTint();

                // Y-Values: setpoint CMY a*
                pSet2D[i].y = aGrayPatches[i].getLab().getA();

                // **************************************
                // Fill the measured a* curve
                // **************************************
                setPointsCurve[i] = new Point2D.Double( );
                setPointsCurve[i].x = aGrayPatches[i].getTint();
                setPointsCurve[i].y = aGrayPatches[i].getMeasuredLab().getA();
            }

            pSet2D[0].y = setPointsCurve[0].y;    // Copy this value to acomplish line leveling out

            // Add a CurveData item to array based on pSet2D
            Point2D pSet2DCopy[] = pSet2D;
            // pSet2DCopy is the same array as pSet2D, not a copy. The set curve is drawn as a
            // line, and the measured curve as points only.
            array[operateCurveData++] = new CAL_TCurveData( curveName, pSet2DCopy, curveColor, false );

            // Add a CurveData item to array based on setPointsCurve
            array[operateCurveData++] = new CAL_TCurveData( curveName, setPointsCurve, curveColor, true );
        }


        // //////////////////////////////////////////////////////////////////////
        // CMY b* - 1 CurveData item for pattern test, 1 for measured data
        // //////////////////////////////////////////////////////////////////////
        {
            final int numPoints = aGrayPatches.length;
            // Fill all our stuffs
            final Color curveColor = Color.blue;
            final String curveName = "CMY b*";

            // The measured values
            Point2D.Double[] setPointsCurve = new Point2D.Double[numPoints];

            // **************************************
            // Fill the set/pattern test curve
            // **************************************
            Point2D.Double[] pSet2D = new Point2D.Double[numPoints];

            for ( int i = 0; i < numPoints; i++ )
            {
                // A Point2D for Setpointcurve (setting) b*
                pSet2D[i] = new Point2D.Double( );

                // X-Values: Tint setpoint values in interval [0, 1]
                pSet2D[i].x = aGrayPatches[i].getTint();

                // Y-Values: setpoint CMY b*
                pSet2D[i].y = aGrayPatches[i].getLab().getB();

                // **************************************
                // Fill the measured b* curve
                // **************************************
                setPointsCurve[i] = new Point2D.Double( );
                setPointsCurve[i].x = aGrayPatches[i].getTint();
                setPointsCurve[i].y = aGrayPatches[i].getMeasuredLab().getB();
            }

            // As with a*, the set b* line starts at the first measured b* value.
            pSet2D[0].y = setPointsCurve[0].y;

            // Add a CurveData item to array based on pSet2D
            Point2D pSet2DCopy[] = pSet2D;
            array[operateCurveData++] = new CAL_TCurveData( curveName, pSet2DCopy, curveColor, false );

            // Add a CurveData item to array based on setPointsCurve
            array[operateCurveData++] = new CAL_TCurveData( curveName, setPointsCurve, curveColor, true );
        }


        // //////////////////////////////////////////////////////////////////////
        // DCh - 1 CurveData item for pattern test, 1 for measured data
        // //////////////////////////////////////////////////////////////////////
        {
            final int numPoints = aGrayPatches.length;
            // Fill all our stuffs
            final Color curveColor = Color.green;
            // Only this curve name is localised. The others are fixed strings.
            final String curveName = Loc.translate( "dgceditor.results.graph.dCh.label" );

            // Both curves get the same values, held in separate arrays
            final Point2D.Double[] aSetPoints = new Point2D.Double[numPoints];
            // Both curves are drawn as lines, unlike the other pairs. Since they hold the same
            // values, they overlap exactly.
            final Point2D.Double[] aMeasuredPoints = new Point2D.Double[numPoints];

            // Worked example: measured a*=2, set a*=-1, measured b*=5, set b*=1. Then da=3 and
            // db=4, giving dY=5.
            for ( int i = 0; i < numPoints; i++ )
            {
                // X-Values: Tint setpoint values in interval [0, 1]
                final double dTint = aGrayPatches[i].getTint();

                // Y-Values: chroma difference sqrt(da*^2 + db*^2) between measured and set Lab
                double dY = Math.sqrt( (aGrayPatches[i].getMeasuredLab().getA() - aGrayPatches[i].getLab().getA())
                                       * (aGrayPatches[i].getMeasuredLab().getA() - aGrayPatches[i].getLab().getA())
                                       + (aGrayPatches[i].getMeasuredLab().getB() - aGrayPatches[i].getLab().getB())
                                         * (aGrayPatches[i].getMeasuredLab().getB() - aGrayPatches[i].getLab().getB()) );

                // No difference is plotted where the tint is not positive
                if ( dTint <= 0 )
                {
                    // This forces the curve to 0 at tint 0 or below, whatever was measured there.
                    dY = 0;
                }

                aSetPoints[i] = new Point2D.Double( );
                aSetPoints[i].x = dTint;
                aSetPoints[i].y = dY;

                aMeasuredPoints[i] = new Point2D.Double( );
                aMeasuredPoints[i].x = dTint;
                aMeasuredPoints[i].y = dY;
            }

            // Add a CurveData item to array based on aSetPoints
            array[operateCurveData++] = new CAL_TCurveData( curveName, aSetPoints, curveColor, false );

            // Add a CurveData item to array based on aMeasuredPoints
            array[operateCurveData++] = new CAL_TCurveData( curveName, aMeasuredPoints, curveColor, false );
        }


        // //////////////////////////////////////////////////////////////////////
        // CMY L* - 1 CurveData item for pattern test, 1 for measured data
        // //////////////////////////////////////////////////////////////////////
        {
            final int numPoints = aGrayPatches.length;
            // Fill all our stuffs
            final Color curveColor = Color.gray;
            final String curveName = "CMY L*";

            // The measured values
            Point2D.Double[] setPointsCurve = new Point2D.Double[numPoints];

            // **************************************
            // Fill the set/pattern test curve
            // **************************************
            Point2D.Double[] pSet2D = new Point2D.Double[numPoints];

            for ( int i = 0; i < numPoints; i++ )
            {
                // A Point2D for Setpointcurve (setting) L*
                pSet2D[i] = new Point2D.Double( );

                // X-Values: Tint setpoint values in interval [0, 1]
                pSet2D[i].x = aGrayPatches[i].getTint();

                // Y-Values: setpoint CMY L*
                pSet2D[i].y = aGrayPatches[i].getLab().getL();

                // **************************************
                // Fill the measured L* curve
                // **************************************
                setPointsCurve[i] = new Point2D.Double( );
                setPointsCurve[i].x = aGrayPatches[i].getTint();
                setPointsCurve[i].y = aGrayPatches[i].getMeasuredLab().getL();
            }

            pSet2D[0].y = setPointsCurve[0].y;
            // The L* set line is pinned to the measured values at both ends. With a single patch,
            // both lines write the same point.
            pSet2D[numPoints - 1].y = setPointsCurve[numPoints - 1].y;

            // Add a CurveData item to array based on pSet2D
            Point2D pSet2DCopy[] = pSet2D;
            // Both L* curves follow mShowL. When it is false, the -20..20 y range could not hold
            // L* values anyway.
            array[operateCurveData++] = new CAL_TCurveData( curveName, pSet2DCopy, curveColor, false );

            // This curve is only visible if L* should be shown
            array[operateCurveData - 1].setVisible( mShowL );

            // Add a CurveData item to array based on setPointsCurve
            array[operateCurveData++] = new CAL_TCurveData( curveName, setPointsCurve, curveColor, true );

            // This curve is only visible if L* should be shown
            array[operateCurveData - 1].setVisible( mShowL );
        }

        // All 8 items are filled at this point. None of them is null.
        return array;
    }

}
