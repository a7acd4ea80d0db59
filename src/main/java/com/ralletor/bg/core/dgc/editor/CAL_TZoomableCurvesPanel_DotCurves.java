/*
 * Plots dot curves for one or more ink channels. For each channel it draws a desired tone curve
 * sampled at 256 points and a measured curve built from the tone patches, and it can show either
 * as tone value increase, meaning y minus x. Construction stores the measurement source; init then
 * picks a Y bound, calls a further init overload, and either adds a title panel or places the
 * graph alone in a BorderLayout. calcProperties chooses axis title, scale, precision and grid
 * spacing from the first channel's metric and the TVI option. getCurvesData builds the curves,
 * pairing channels and measurements by position.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TToneMeasurements;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTonePatch;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class CAL_TZoomableCurvesPanel_DotCurves extends CAL_TZoomableCurvesPanel_FromInkChannels
{
  /**
   * Key prefix for every localized string used here; Loc.translate receives it joined with a
   * suffix such as "Tone" or "DesiredCurve".
   */
  private static String sLocBase = "dgceditor.prsync.setup.processcolors.curveProperties.";
  /**
   * One measurement set per channel, matched to mToneSetupChannels by index in getCurvesData.
   */
  private Vector<PSC_TToneMeasurements> mToneMeasurements;
  /**
   * Source of the desired curve values, queried per channel name and tone.
   */
  private PSC_IMeasurement mMeasurement;
  /**
   * Leading part of the Y axis title; calcProperties appends the metric name or "(TVI%)". A value
   * set through setYAxisPrefix affects only properties computed after the call.
   */
  private String mYAxisTitlePrefix = Loc.translate(sLocBase + "GraphLegend.YAxisName");

  /**
   * Single-channel form: wraps the channel and its measurements in one-element vectors so that
   * init handles both forms alike, and passes plocked_title and pYBound through unchanged.
   */
  public CAL_TZoomableCurvesPanel_DotCurves(PS_TCMSProxy pProxy, PSC_IMeasurement pMeasurement, PSC_IToneSetupChannel pToneSetupChannel, PSC_TToneMeasurements pToneMeasurements, boolean pZoomedIn, Color pBackGroundColor, int pPlotSize, COptionsHandler pOptionsHandler, int plocked_title, boolean pUseLegend, double pYBound, boolean pZoomableCurvesPanel)
  {
    super(pProxy, pBackGroundColor, pOptionsHandler);

    this.mMeasurement = pMeasurement;

    Vector<PSC_IToneSetupChannel> lToneSetupChannels = new Vector();
    lToneSetupChannels.add(pToneSetupChannel);
    Vector pToneMeas = new Vector();
    pToneMeas.add(pToneMeasurements);
    init(lToneSetupChannels, pToneMeas, pZoomedIn, pBackGroundColor, pPlotSize, plocked_title, pUseLegend , pYBound, pZoomableCurvesPanel);
  }

  /**
   * Multi-channel form: title mode 0 means no title panel, and a Y bound of -1 makes init derive
   * the bound from the data.
   */
  public CAL_TZoomableCurvesPanel_DotCurves(PS_TCMSProxy pProxy, PSC_IMeasurement pMeasurement, Vector<PSC_IToneSetupChannel> pToneSetupChannels, Vector<PSC_TToneMeasurements> pToneMeasurements, boolean pZoomedIn, Color pBackGroundColor, int pPlotSize, COptionsHandler pOptionsHandler, boolean pUseLegend, boolean pZoomableCurvesPanel)
  {
    super(pProxy, pBackGroundColor, pOptionsHandler);

    this.mMeasurement = pMeasurement;
    init(pToneSetupChannels, pToneMeasurements, pZoomedIn, pBackGroundColor, pPlotSize, 0, pUseLegend, -1, pZoomableCurvesPanel);
  }

  public void init(Vector<PSC_IToneSetupChannel> pToneSetupChannels, Vector<PSC_TToneMeasurements> pToneMeasurements, boolean pZoomedIn, Color pBackGroundColor, int pPlotSize, int plocked_title, boolean pUseLegend, double pYBound, boolean pZoomableCurvesPanel)
  {
    // A negative bound means "derive it". getMaxYValue returns 1.0 for relative metrics, the
    // largest desired or measured solid for absolute ones, and -1.0 when channel metrics differ;
    // that -1.0 is passed on as is.
    if (pYBound < 0.0D) {
      pYBound = CAL_TZoomableCurvesPanel_ExtraPanels.getMaxYValue(pToneSetupChannels, pToneMeasurements);
    }

    // Stored before the empty check, so the measurements and plot size are kept even when there
    // are no channels to draw.
    this.mToneMeasurements = pToneMeasurements;
    this.mPlotSize = pPlotSize;

    int lSize = pToneSetupChannels.size();
    // No channels: nothing is built or laid out, and the panel stays empty.
    if (lSize <= 0) {
      return;
    }

    // Called first, because both branches below use mZoomableCurvesPanel's graph, which must exist
    // by then.
    init(pToneSetupChannels, pUseLegend, pYBound, pPlotSize, pZoomableCurvesPanel);

    if (plocked_title > 0)
    {
      // With exactly one channel the title shows ink, desired curve and metric. With several
      // channels it shows only the first channel's metric.
      JPanel lTitlePanel = createTitlePanel(pToneSetupChannels.get(0), lSize == 1);
      // Mode 1 passes the title as the second argument of addTitleAndLegend; any other positive
      // mode passes it as the first.
      if (plocked_title == 1)
        addTitleAndLegend(null, lTitlePanel);
      else {
        addTitleAndLegend(lTitlePanel, null);
      }
    }
    else
    {
      // Mode 0 or below: there is no title, and the graph alone fills the center of a
      // BorderLayout.
      setLayout(new BorderLayout(0, 0));
      if (this.mBackGroundColor != null)
      {
        setBackground(this.mBackGroundColor);
        this.mZoomableCurvesPanel.setBackground(this.mBackGroundColor);
      }
      add(this.mZoomableCurvesPanel.getGraphComponent(), "Center");

      // Setting the current preferred size explicitly stops later layouts from recomputing it as
      // content changes. Using the same value as the minimum keeps the panel from shrinking below
      // it.
      Dimension lPreferredSize = getPreferredSize();
      setPreferredSize(lPreferredSize);
      setMinimumSize(lPreferredSize);
    }
  }

  public void setYAxisPrefix(String pPrefix)
  {
    this.mYAxisTitlePrefix = pPrefix;
  }

  /**
   * Vertical stack. With one channel it shows ink, desired curve and metric;
   * otherwise it shows only the metric.
   */
  public JPanel createTitlePanel(PSC_IToneSetupChannel pToneSetupChannel, boolean pOneChannel)
  {
    JPanel lPanel = new JPanel();
    lPanel.setOpaque(false);
    lPanel.setLayout(new BoxLayout(lPanel, BoxLayout.Y_AXIS));

    PSC_TMetric metric = pToneSetupChannel.getMetric();
    if (pOneChannel)
    {
      ICPro_TInkIcon lInkIcon = new ICPro_TInkIcon(16, 16, this.mCMSProxy.getColor(pToneSetupChannel.getInks()));
      String lInkName = this.mCMSProxy.getUIInkName(pToneSetupChannel.getInks());
      JLabel lInkLabel = new JLabel(lInkName, lInkIcon, SwingConstants.LEFT);
      Font lInkFont = getFont();
      // Without a font, a fixed 8 pt bold Arial is used; otherwise the panel font becomes bold and
      // one point larger, so 11 pt becomes 12 pt bold.
      if (lInkFont == null) lInkFont = new Font("Arial", Font.BOLD, 8); else {
        lInkFont = lInkFont.deriveFont(Font.BOLD, getFont().getSize() + 1);
      }
      lInkLabel.setFont(lInkFont);
      lPanel.add(lInkLabel);
      lPanel.add(Box.createVerticalStrut(5));
      lPanel.add(new JLabel(Loc.translate(sLocBase + "DesiredCurve") + ": " + pToneSetupChannel.getTargetCurve().toString()));
      lPanel.add(Box.createVerticalStrut(5));
      lPanel.add(new JLabel("Metric: " + metric.getMetricName()));
    }
    else
    {
      lPanel.add(new JLabel("Metric: " + metric.getMetricName()));
    }
    return lPanel;
  }

  @Override
  protected CAL_TZoomableCurvesPanel_Properties calcProperties()
  {
    CAL_TZoomableCurvesPanel_Properties lProperties = new CAL_TZoomableCurvesPanel_Properties();
    // The plot size stored by init becomes the graph's normal size.
    lProperties.ChangeProp("NORMAL_GRAPH_SIZE", new Integer(this.mPlotSize));

    lProperties.ChangeProp("AXIS_X_NAME", Loc.translate(sLocBase + "Tone") + " (%)");

    // Only the first channel's metric shapes the Y axis, and that axis is shared by every plotted
    // channel.
    PSC_TMetric metric = this.mToneSetupChannels.get(0).getMetric();
    // Density: plain numbers with two decimals, cursor steps of 0.01, and grid lines every 0.02
    // and 0.2 up to mYMaxValue; no Y minimum is set.
    if (metric == PSC_TMetric.DENSITY)
    {
      lProperties.ChangeProp("AXIS_Y_NAME", this.mYAxisTitlePrefix + " (" + metric.getMetricName() + ")");
      lProperties.ChangeProp("AXIS_Y_UNIT", new String(""));
      lProperties.ChangeProp("AXIS_Y_SCALE", new Double(1.0D));
      lProperties.ChangeProp("AXIS_Y_MAXIMUM", new Double(this.mYMaxValue));
      lProperties.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(2));
      lProperties.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(2));
      lProperties.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.01D));
      lProperties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.02D));
      lProperties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.2D));
    }
    else if ((metric == PSC_TMetric.DELTA_E) || (metric == PSC_TMetric.CTV))
    {
      lProperties.ChangeProp("AXIS_Y_NAME", this.mYAxisTitlePrefix + " (" + metric.getMetricName() + ")");
      lProperties.ChangeProp("AXIS_Y_UNIT", new String("%%"));
      lProperties.ChangeProp("AXIS_Y_SCALE", new Double(1.0D));
      lProperties.ChangeProp("AXIS_Y_MAXIMUM", new Double(this.mYMaxValue));
      lProperties.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(1));
      lProperties.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(1));
      lProperties.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.5D));
      lProperties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(1.0D));
      lProperties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(10.0D));
    } else {
      lProperties.ChangeProp("AXIS_Y_UNIT", new String("%%"));
      lProperties.ChangeProp("AXIS_Y_SCALE", new Double(100.0D));
      lProperties.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(0));
      lProperties.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(1));
      lProperties.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.005D));
      // In TVI mode the curves hold y minus x (see getCurvesData), which can be negative, so the
      // range is fixed at -0.4 to 0.4 instead of starting at 0.
      if (this.mOptionsHandler.getShowTVI())
      {
        lProperties.ChangeProp("AXIS_Y_NAME", new String(this.mYAxisTitlePrefix + " (TVI%)"));
        lProperties.ChangeProp("AXIS_Y_MINIMUM", new Double(-0.4D));
        lProperties.ChangeProp("AXIS_Y_MAXIMUM", new Double(0.4D));
        lProperties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.01D));
        lProperties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.05D));
      }
      else {
        lProperties.ChangeProp("AXIS_Y_NAME", this.mYAxisTitlePrefix + " (" + metric.getMetricName() + ")");
        lProperties.ChangeProp("AXIS_Y_MINIMUM", new Double(0.0D));
        lProperties.ChangeProp("AXIS_Y_MAXIMUM", new Double(this.mYMaxValue));
        lProperties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.01D));
        lProperties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.1D));
      }
    }

    return lProperties;
  }

  @Override
  protected CAL_TCurveData[] getCurvesData(CAL_TZoomableCurvesPanel_Properties pProperties)
  {
    int lSize = this.mToneSetupChannels.size();
    boolean lShowTVI = this.mOptionsHandler.getShowTVI();

    // Two slots per channel: index 2i holds the desired curve and 2i+1 the measured curve, so
    // three channels give six entries.
    CAL_TCurveData[] lCurveData = new CAL_TCurveData[2 * lSize];

    int lDataIdx = 0;

    int lMeasIdx = 0;
    // Absolute or relative is decided once, from the first channel's metric, and applied to every
    // channel.
    boolean lisAbsolute = this.mToneSetupChannels.get(0).getMetric().isAbsolute();
    for (PSC_IToneSetupChannel lToneSetupChannel : this.mToneSetupChannels)
    {
      Color lColor = this.mCMSProxy.getColor(lToneSetupChannel.getInks());
      String lInkName = this.mCMSProxy.getUIInkName(lToneSetupChannel.getInks());
      String lChannelName = lToneSetupChannel.getChannelName();

      // Measurements are read at the same position as the channel, so mToneMeasurements needs at
      // least as many entries as there are channels.
      PSC_TToneMeasurements lToneMeas = this.mToneMeasurements.get(lMeasIdx);
      PSC_TTonePatch[] lPatchValues = lToneMeas.getPatchValues();
      if (lPatchValues.length > 0)
      {
        // The desired curve has one point per x value from createXValues(256), each looked up in
        // mMeasurement by channel name and tone.
        double[] lInXValues = CAL_TCurveData.createXValues(256);
        Point2D.Double[] lDesiredPoints = new Point2D.Double[lInXValues.length];
        for (int inIdx = 0; inIdx < lInXValues.length; inIdx++) {
          lDesiredPoints[inIdx] = new Point2D.Double();
          double lTone = lInXValues[inIdx];
          double lDesiredValue = this.mMeasurement.getToneMeasurementDesiredValue(lChannelName, lTone);
          lDesiredPoints[inIdx].x = lTone;
          lDesiredPoints[inIdx].y = lDesiredValue;
          if (lShowTVI) lDesiredPoints[inIdx].y -= lTone;
        }
        lCurveData[lDataIdx] = new CAL_TCurveData(lInkName, lDesiredPoints, lColor, false);

        // Patch points plus two anchors: (0,0) before them and (1, end value) after. Three patches
        // therefore give five points.
        Point2D.Double[] lMeasuredPoints = new Point2D.Double[lPatchValues.length + 2];

        int pntIdx = 0;

        double lMeasPaper = 0.0D;
        // Paper is read only for absolute metrics and used only in the end anchor.
        if (lisAbsolute) lMeasPaper = lToneMeas.getPaper();

        lMeasuredPoints[pntIdx] = new Point2D.Double();
        lMeasuredPoints[pntIdx].x = 0.0D;
        lMeasuredPoints[pntIdx].y = 0.0D;
        // Subtracting x = 0 leaves the start anchor at 0 in TVI mode.
        if (lShowTVI) lMeasuredPoints[pntIdx].y -= lMeasuredPoints[pntIdx].x;

        pntIdx++;

        for (int inIdx = 0; inIdx < lPatchValues.length; inIdx++) {
          lMeasuredPoints[pntIdx] = new Point2D.Double();
          lMeasuredPoints[pntIdx].x = lPatchValues[inIdx].getToneValue();
          // TVI example: a 0.5 patch measured at 0.62 is plotted at 0.12.
          lMeasuredPoints[pntIdx].y = lPatchValues[inIdx].getMeasuredValue();
          if (lShowTVI) lMeasuredPoints[pntIdx].y -= lMeasuredPoints[pntIdx].x;

          pntIdx++;
        }
        lMeasuredPoints[pntIdx] = new Point2D.Double();
        lMeasuredPoints[pntIdx].x = 1.0D;
        // End anchor for absolute metrics is solid minus paper, so solid 1.5 and paper 0.1 give
        // 1.4 (0.4 in TVI mode). Relative metrics use 1.0, which becomes 0 in TVI mode.
        lMeasuredPoints[pntIdx].y = (lisAbsolute ? lToneMeas.getSolid() - lMeasPaper : 1.0D);
        if (lShowTVI) lMeasuredPoints[pntIdx].y -= lMeasuredPoints[pntIdx].x;

        lCurveData[(lDataIdx + 1)] = new CAL_TCurveData(lInkName, lMeasuredPoints, lColor, true);
      }
      else
      {
        // No patches: both slots get invisible entries without points. This keeps later channels
        // at their 2i and 2i+1 positions and leaves no null slots in the array.
        lCurveData[lDataIdx] = new CAL_TCurveData(lInkName, null, lColor, false);
        lCurveData[lDataIdx].setVisible(false);
        lCurveData[(lDataIdx + 1)] = new CAL_TCurveData(lInkName, null, lColor, true);
        lCurveData[(lDataIdx + 1)].setVisible(false);
      }
      lDataIdx += 2;

      lMeasIdx++;
    }

    return lCurveData;
  }
}
