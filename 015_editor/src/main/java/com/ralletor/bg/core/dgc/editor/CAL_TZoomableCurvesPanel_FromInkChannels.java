/*
 * Configures a zoomable curves graph for a set of tone setup channels. `init` stores the channels
 * and the options panel, derives axis properties with `calcProperties`, and builds the curve list
 * with `getCurvesData`. It then hands the channel count, the properties and the curves to the
 * inherited `init`. The Y axis settings depend on the first channel's target curve type and on the
 * TVI option. Each channel contributes a smoothed curve and a point series in its ink color and
 * name, while `layoutPanel` fills a right-hand column with a legend and the options panel.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTargetCurve;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings( "serial" )
class CAL_TZoomableCurvesPanel_FromInkChannels extends CAL_TZoomableCurvesPanel_ExtraPanels {

  /**
   * Channel list set by `init`; its first entry drives the Y axis settings, and each entry yields
   * two curves.
   */
  protected Vector<PSC_IToneSetupChannel> mToneSetupChannels;
  protected CAL_TOptionsPanel             mGraphOptions;
  protected PS_TCMSProxy                  mCMSProxy;

  public CAL_TZoomableCurvesPanel_FromInkChannels( PS_TCMSProxy inCMSProxy, Color inXYCursorColor ) {
    super( inXYCursorColor );
    mCMSProxy = inCMSProxy;
  }

  public CAL_TOptionsPanel getGraphOptions() {
    return mGraphOptions;
  }

  /**
   * `mGraphOptions` must be non-null here, because `calcProperties` and `getCurvesData` query it
   * without a null check. The list must hold at least one channel, because `calcProperties` reads
   * entry 0.
   */
  protected void init( Vector<PSC_IToneSetupChannel> inPSC_ToneSetupChannels,
                       CAL_TOptionsPanel inGraphOptions ) {

    mToneSetupChannels = inPSC_ToneSetupChannels;
    mGraphOptions = inGraphOptions;

    CAL_TZoomableCurvesPanel_Properties props = calcProperties();
    CAL_CurveData[] data = getCurvesData( props );

    init( mToneSetupChannels.size(), props, data );
  }

  protected void layoutPanel( JPanel inRightPanel ) {

    JPanel rightPanel = new JPanel();
    rightPanel.setLayout( new GridBagLayout() );

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;

    // A legend is added only when there are two or more channels; with a single channel, the
    // options panel takes row 0.
    if( mToneSetupChannels.size() > 1 ) {
      CAL_TLegend legend = new CAL_TLegend( this );
      gridBagConstraints.fill = GridBagConstraints.NONE;
      gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
      gridBagConstraints.insets.bottom = 10;
      rightPanel.add( legend, gridBagConstraints );
      gridBagConstraints.gridy += 1;
    }

    if( mGraphOptions != null ) {
      gridBagConstraints.fill = GridBagConstraints.NONE;
      gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
      gridBagConstraints.insets.bottom = 10;
      rightPanel.add( mGraphOptions, gridBagConstraints );
      gridBagConstraints.gridy += 1;
    }

    // The empty label with weight 1.0 in both directions takes up the leftover space, so the
    // legend and options stay packed at the top left.
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    rightPanel.add( new JLabel( "" ), gridBagConstraints );

    layoutPanel( inRightPanel, rightPanel );
  }

  @Override
  protected CAL_TZoomableCurvesPanel_Properties calcProperties() {

    boolean tviGraph = mGraphOptions.isOptionSelected( CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI );

    CAL_TZoomableCurvesPanel_Properties props = new CAL_TZoomableCurvesPanel_Properties();

    // Global properties
    props.ChangeProp( "NORMAL_GRAPH_SIZE", new Integer( 400 ) );

    // X Axis properties
    props.ChangeProp( "AXIS_X_NAME", new String( "TV%" ) );

    PSC_IToneSetupChannel tsChl0 = mToneSetupChannels.get( 0 );
    PSC_TTargetCurve tc0 = tsChl0.getTargetCurve();
    PSC_TMetric mc0 = tsChl0.getMetric();
    PSC_TMetric mcRel = PS_TMetricFormat.getRelativeMetric( mc0 );

    // NPD target types use an absolute density axis with two decimals. Any other type uses a
    // scaled axis whose range depends on the TVI option.
    if( tc0.getType() == PSC_TTargetCurve.Type.NPD_K || tc0.getType() == PSC_TTargetCurve.Type.NPD_CMY ) {
      
      PSC_TMetric m = mc0;

      // NPD and NPCD
      double maxPDValue = 0;
      // The Y maximum is the largest second element of the channels' desired paper and solid
      // values, starting from 0. For example, channels with 1.45 and 1.60 give 1.60.
      for( PSC_IToneSetupChannel tsChl : mToneSetupChannels ) {
         double[] PDs = tsChl.getDesiredPaperAndSolidValue();
         if( maxPDValue < PDs[ 1 ] ) {
           maxPDValue = PDs[ 1 ];
         }
      }

      props.ChangeProp( "AXIS_Y_NAME", new String( "ND" ) );
      props.ChangeProp( "AXIS_Y_UNIT", new String( "" ) );
      props.ChangeProp( "AXIS_Y_SCALE", new Double( 1.0 ) );
      props.ChangeProp( "AXIS_Y_MAXIMUM", new Double( maxPDValue ) );
      props.ChangeProp( "AXIS_Y_FRACTIONS_AXISLBL", new Integer( 2 ) );
      props.ChangeProp( "AXIS_Y_FRACTIONS_CURSOR", new Integer( 2 ) );
      props.ChangeProp( "AXIS_Y_PRECISION_CURSOR", new Double( 0.01 ) );

      props.ChangeProp( "AXIS_Y_MINORGRID_WIDTH", new Double( 0.02 ) );
      props.ChangeProp( "AXIS_Y_MAJORGRID_WIDTH", new Double( 0.2 ) );
    }

    else {
      props.ChangeProp( "AXIS_Y_NAME",
                        PS_TMetricFormat.getMetricName( mcRel ) );
      props.ChangeProp( "AXIS_Y_UNIT", new String( "%%" ) );
      // The Y ranges set below are fractions, -0.5 to 0.5 for TVI and 0 to 1 otherwise, paired
      // with this scale of 100.
      props.ChangeProp( "AXIS_Y_SCALE", new Double( 100.0 ) );
      props.ChangeProp( "AXIS_Y_FRACTIONS_AXISLBL", new Integer( 0 ) );
      props.ChangeProp( "AXIS_Y_FRACTIONS_CURSOR", new Integer( 1 ) );
      props.ChangeProp( "AXIS_Y_PRECISION_CURSOR", new Double( 0.005 ) );

      if( tviGraph ) {
        props.ChangeProp( "AXIS_Y_NAME", new String( "TVI%" ) );

        props.ChangeProp( "AXIS_Y_MINIMUM", new Double( -0.5 ) );
        props.ChangeProp( "AXIS_Y_MAXIMUM", new Double( 0.5 ) );

        props.ChangeProp( "AXIS_Y_MINORGRID_WIDTH", new Double( 0.01 ) );
        props.ChangeProp( "AXIS_Y_MAJORGRID_WIDTH", new Double( 0.05 ) );
      }

      else {
        props.ChangeProp( "AXIS_Y_NAME",
                          PS_TMetricFormat.getMetricName( mc0 ) );

        props.ChangeProp( "AXIS_Y_MINIMUM", new Double( 0 ) );
        props.ChangeProp( "AXIS_Y_MAXIMUM", new Double( 1 ) );

        props.ChangeProp( "AXIS_Y_MINORGRID_WIDTH", new Double( 0.01 ) );
        props.ChangeProp( "AXIS_Y_MAJORGRID_WIDTH", new Double( 0.1 ) );
      }
    }

    return props;
  }

  @Override
  protected CAL_CurveData[] getCurvesData( CAL_TZoomableCurvesPanel_Properties inProps ) {

    // There are two entries per channel: channel k fills slots 2k and 2k+1, so three channels give
    // six curves.
    CAL_CurveData[] calcData = new CAL_CurveData[ 2 * mToneSetupChannels.size() ];
    int idx = 0;

    // One shared set of 256 X positions is used to sample every channel's smoothed curve.
    double[] xValues = CAL_CurveData.createXValues( 256 );
    for( PSC_IToneSetupChannel tsChl : mToneSetupChannels ) {
      Color curveColor = mCMSProxy.getColor( tsChl.getInks() );
      String curveName = mCMSProxy.getUIInkName( tsChl.getInks() );
      PSC_TTargetCurve tc = tsChl.getTargetCurve();
      // Except for curves taken from the target profile, the curve name gets the target curve's
      // text appended after a colon.
      if( tc.getType() != PSC_TTargetCurve.Type.FROM_TARGETPROFILE ) {
        String curveDesc = tsChl.getTargetCurve().toString();
        curveName += ": " + curveDesc;
      }

      boolean tviGraph = mGraphOptions.isOptionSelected( CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI );
      Point2D[] points = tsChl.getTargetCurveSmoothedPoints( xValues, tviGraph );

      Point2D[] solidPoint = tsChl.getTargetCurvePoints( tviGraph );

      // Slot 2k holds the smoothed curve with the last flag false. Slot 2k+1 holds the channel's
      // target curve points with the flag true, using the same name and color.
      calcData[ idx ] = new CAL_CurveData( curveName, points, curveColor, false );
      calcData[ idx + 1 ] = new CAL_CurveData( curveName, solidPoint, curveColor, true );
      idx += 2;
    }

    return calcData;
  }
}
