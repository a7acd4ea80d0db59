/*
 * Shows an option dialog that plots the target curve of each non-composed tone setup channel as a
 * pair: the modified curve at curve-data index 2i and the dashed base curve at 2i+1. The
 * constructor creates the options panel and then the graph panel, and init collects the channels
 * and builds the header, legend, options and an optional smoothing group. A smoothing change made
 * with the slider or the numeric field becomes one factor per channel. It goes through
 * updateCurveDataAndTargetCurvesWithSmoothingFactor, which passes the factor to the matching
 * target-curve selections through changeSmoothingFactor and replaces the modified curve's points.
 * cancel puts back the factors captured when the smoothing group was built.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTargetCurve;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CAL_TZoomableCurvesDialog_TargetCurves extends BG_TOptionDialog implements
      CAL_ISmoothingHandler, COptionsHandler
{

   /**
    * The graph panel holds 2 × channel-count curve entries, and every index lookup in this dialog
    * relies on that pair layout.
    */
   protected CAL_TargetCurveSetupGraphPanel           mZoomableCurvesPanel;
   protected CAL_TSmoothing                mSmoothingPanel;
   protected CAL_ISmoothingHandler      mSmoothingHandler;
   /**
    * Smoothing changes reach these selections by matching channel names, not by position.
    */
   protected Vector<PS_SetupToneValuesClass.PS_ToneTargetCurvesPanel.PS_ToneTargetCurveSelection>    mToneTargetCurveSelections;
   /**
    * Filled in init in the same order and with the same composed-channel filter as getCurvesData,
    * so channel i owns curve entries 2i and 2i+1.
    */
   protected Vector<PSC_IToneSetupChannel> mToneSetupChannels;
   protected CAL_TOptionsPanel         mGraphOptions;
   protected PS_TModifyDesiredCurveFrameModel mModifyCurvesModel;
   protected PS_TCMSProxy              mCMSProxy;

   public CAL_TZoomableCurvesDialog_TargetCurves(Frame parent,        //
                                   PS_TModifyDesiredCurveFrameModel modifyCurvesModel, //
                                   Vector<PS_SetupToneValuesClass.PS_ToneTargetCurvesPanel.PS_ToneTargetCurveSelection> toneTargetCurveSelections, //
                                   PS_TCMSProxy cmsProxy,                      //
                                   boolean showSmoothing,                      //
                                   Color bgColor,                    //
                                   boolean allowTVIMode,             //
                                   int plotSize,                     //
                                   boolean showCursorValueInTable)          //
   {
      super(parent);

      mModifyCurvesModel = modifyCurvesModel;
      mToneTargetCurveSelections = toneTargetCurveSelections;
      mCMSProxy = cmsProxy;

      // create options panel
      mGraphOptions = new CAL_TOptionsPanel(this);
      // Relative mode is forced on and hidden, so the user cannot switch to absolute values.
      mGraphOptions.setOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowRelative, true);
      mGraphOptions.showOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowRelative, false);

      // that graph panel shows the work space
      mZoomableCurvesPanel = new CAL_TargetCurveSetupGraphPanel(bgColor);
      init(mCMSProxy, showSmoothing, bgColor, allowTVIMode, plotSize, showCursorValueInTable);
   }

   /**
    * Requires at least one non-composed channel: with none, get(0) below throws
    * ArrayIndexOutOfBoundsException.
    */
   public void init(PS_TCMSProxy cmsProxy,        //
                    boolean showSmoothing,                      //
                    Color bgColor,                    //
                    boolean allowTVIMode,             //
                    int plotSize,                     //
                    boolean showCursorValueInTable)          //
   {  
      // collect the tone setup channels that are not composed
      mToneSetupChannels = new Vector<PSC_IToneSetupChannel>();
      for (PS_TModifiedCurveModel curveModel : mModifyCurvesModel.getAllCurves())
      {
         if (curveModel.getToneSetupChannel().isComposedChannel()){
            continue;
         }
         
         mToneSetupChannels.add(curveModel.getToneSetupChannel());
      }
      
      
      setTitle(Loc.translate("dgceditor.prsync.setup.processcolors.targetcurves")); 
      // The first channel alone decides the header's metric and source text for all channels.
      PSC_IToneSetupChannel firstChannel = mToneSetupChannels.get(0);
      PSC_TTargetCurve targetCurve = firstChannel.getTargetCurve();
      PSC_TMetric yAxisMetric = firstChannel.getMetric();
      
      // absolute metrics are shown as their relative counterpart
      if (yAxisMetric.isAbsolute())
      {
         if ( yAxisMetric == PSC_TMetric.DENSITY )
         {
            yAxisMetric = PSC_TMetric.PERCENT_DOT_AREA;   
         } else
            if ( yAxisMetric == PSC_TMetric.DELTA_E )
            {
               yAxisMetric = PSC_TMetric.PERCENT_DELTA_E;
            } else
               if ( yAxisMetric == PSC_TMetric.CTV )
               {
                  yAxisMetric = PSC_TMetric.SCTV;
               }
      }

      
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      // The source line appears only for curves taken from a target profile; otherwise the header
      // shows the metric alone.
      if (targetCurve.getType() == PSC_TTargetCurve.Type.FROM_TARGETPROFILE )
      {
         panel.add(new JLabel("Source: " +  firstChannel.getTargetCurve().toString()));
         panel.add(Box.createVerticalStrut(5));
         panel.add(new JLabel("Metric: " + yAxisMetric.getMetricName()));
      }
      else
      {
         panel.add(new JLabel("Metric: " + yAxisMetric.getMetricName()));
      }

      // Smoothing is offered only when the system option is non-zero and the caller asked for it.
      // With a null handler no smoothing group is created, which is the only path into the method
      // that calls mSmoothingHandler.
      CAL_ISmoothingHandler smoothingHandler = ICPro_SystemEnvirs.getPressSyncTargetSmoothingOption () != 0 && showSmoothing ? this : null;
      mSmoothingHandler = smoothingHandler;
      // Together with AXIS_Y_SCALE 100 in calcProperties, a maximum of 1.0 shows as 100 on the y
      // axis.
      double yMaxValue = 1.0;

      // TVI is selected before the graph panel's init, so the first axis properties and curve
      // points are built in TVI mode.
      mGraphOptions.setOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI, true);
      mGraphOptions.showOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI, true);
      // This must run before CAL_TSmoothing is created, because its constructor reads curve-data
      // visibility from the graph panel.
      mZoomableCurvesPanel.init(allowTVIMode, yMaxValue, plotSize, showCursorValueInTable);

      JPanel settingPanel = new JPanel();
      settingPanel.setLayout(new GridBagLayout());

      GridBagConstraints gbConstZoomOption = new GridBagConstraints();
      gbConstZoomOption.gridx = 0;
      gbConstZoomOption.gridy = 0;

      // create legend panel
      if (mToneSetupChannels.size() > 1)
      {
         CAL_TLegend legend = new CAL_TLegend(mZoomableCurvesPanel);
         gbConstZoomOption.fill = GridBagConstraints.NONE;
         gbConstZoomOption.anchor = GridBagConstraints.NORTHWEST;
         gbConstZoomOption.insets.bottom = 10;
         settingPanel.add(legend, gbConstZoomOption);
         gbConstZoomOption.gridy++;
      }

      if (mGraphOptions != null)
      {
         gbConstZoomOption.fill = GridBagConstraints.NONE;
         gbConstZoomOption.anchor = GridBagConstraints.NORTHWEST;
         gbConstZoomOption.insets.bottom = 10;
         settingPanel.add(mGraphOptions, gbConstZoomOption);
         gbConstZoomOption.gridy++;
      }

      // An empty label with full weights takes the spare space, which keeps the legend and options
      // at the top-left.
      gbConstZoomOption.weightx = 1.0D;
      gbConstZoomOption.weighty = 1.0D;
      settingPanel.add(new JLabel(""), gbConstZoomOption);

      getYesButton().setText(Loc.translate("dgceditor.label.OK"));
      getCancelButton().setText(Loc.translate("dgceditor.label.CANCEL"));

      // With smoothing, Cancel is shown so cancel() can undo the changes, and the group sits one
      // row below the filler, anchored south-west.
      if (mSmoothingHandler != null)
      {
         mSmoothingPanel = new CAL_TSmoothing();
         gbConstZoomOption.weightx = 0.0D;
         gbConstZoomOption.weighty = 0.0D;
         gbConstZoomOption.gridy++;
         gbConstZoomOption.fill = GridBagConstraints.NONE;
         gbConstZoomOption.anchor = GridBagConstraints.SOUTHWEST;
         settingPanel.add(mSmoothingPanel, gbConstZoomOption);
         getCancelButton().setVisible(true);
         getYesButton().setVisible(true);
      }
      else
      {
         mSmoothingPanel = null;
         getCancelButton().setVisible(false);
         getYesButton().setVisible(true);
      }

      // The header labels and settings column are handed to the graph panel, which is then the
      // dialog's whole content.
      mZoomableCurvesPanel.layoutPanel(panel, settingPanel);

      setContent(mZoomableCurvesPanel);
      pack();
   }

   // CAL_ISmoothingHandler: change smoothing for specific ink
   public int changeSmoothingFactor(PSC_IToneSetupChannel toneSetupChannel, 
                                    double smoothingFactor, 
                                    boolean updateCurve)
   {
      // Every selection whose channel name equals the given channel's name receives the factor and
      // the updateCurve flag; the method always returns 0.
      for (PS_SetupToneValuesClass.PS_ToneTargetCurvesPanel.PS_ToneTargetCurveSelection toneTargetCurveSelection : mToneTargetCurveSelections)
      {
         if (toneTargetCurveSelection.getToneSetupChannel().getChannelName().equals(toneSetupChannel.getChannelName()))
         {
            toneTargetCurveSelection.changeTargetCurveSmoothingFactor(smoothingFactor, updateCurve);
         }
      }
      
      return 0;
   }

   /**
    * The original factors must be restored before super.cancel(), or the channels keep the
    * smoothing previewed in the dialog.
    */
   public void cancel()
   {
      if (mSmoothingPanel != null)
         mSmoothingPanel.restoreSmoothingFactorsToChannels();
      super.cancel();
   }

   /**
    * Update the UI to decide if the current chanel need to be updated with a new input smoothing factor
    */
   public void updateCurveDataAndTargetCurvesWithSmoothingFactor(Vector<Double> smoothingFactors)
   {
      // Returns without doing anything until init has collected the channels.
      if(mToneSetupChannels == null){
         return;
      }
      
      // create the points to be shown in the graph
      double[] xValues = CAL_TCurveData.createXValues(256);
      
      // smoothingFactors is index-aligned with mToneSetupChannels. A channel is skipped when its
      // modified curve (2i) is hidden or its factor is negative, which is the -1 marker from
      // loadSmoothingFactor.
      for (int i = 0; i < mToneSetupChannels.size(); i++){
         if( ! mZoomableCurvesPanel.getCurveChangeListener().getCurveData( i*2 ).isVisible() ){
            continue;
         }

         if(smoothingFactors.get(i) < 0.0){
            continue;
         }
         
         PSC_IToneSetupChannel channel = mToneSetupChannels.get(i);
         
         double factor = smoothingFactors.get(i);
         // The factor is applied to the selections first, then the channel's modified points are
         // re-sampled at the 256 x values and replace curve 2i; the base curve at 2i+1 stays as it
         // was.
         mSmoothingHandler.changeSmoothingFactor(channel, factor, true);
         
         Point2D[] curvePoints = channel.getModifiedTargetCurvePoints(xValues, getShowTVI());
         mZoomableCurvesPanel.getCurveChangeListener().setCurveData(i * 2, curvePoints);
      }
   }

   // COptionsHandler: handle change of panel option
   public int opionChanged(CAL_TOptionsPanelID optionID, boolean value)
   {
      // An option change only asks the graph panel to update its graphs.
      mZoomableCurvesPanel.updateGraphs();
      return 0;
   }

   public boolean getShowTVI()
   {
      return mGraphOptions.isOptionSelected(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI);
   }
   public void setShowTVI(boolean showTVI)
   {
   }

   public void repaintGraphs()
   {
      mZoomableCurvesPanel.repaintGraphs();
   }

   
   /**
    * Graph panel that builds its axis properties and curve pairs from the enclosing dialog's
    * channels, curve models and CMS proxy.
    */
   private class CAL_TargetCurveSetupGraphPanel extends CAL_TZoomableCurvesPanel_ExtraPanels
   {
      /**
       * Upper y-axis limit in non-TVI mode, stored as a fraction; it is set by init before
       * calcProperties reads it.
       */
      protected double mYMaxValue = 1.0;
      protected int mPlotSize;

      public CAL_TargetCurveSetupGraphPanel(Color bgColor)
      {
         super(bgColor);
      }
      
      /**
       * Stores the limits, then builds properties and curve data and hands initData the channel
       * count, while the data array holds twice as many entries.
       */
      protected void init( boolean allowTVIMode,                       //
            double yMaxValue,                       //
            int plotSize,                           //
            boolean showCursorValueInTable)         //
      {
         mYMaxValue = yMaxValue;
         mPlotSize = plotSize;

         // create properties the graph panel depends on
         CAL_TZoomableCurvesPanel_Properties graphProps = calcProperties();

         // create curve and target curve data
         CAL_TCurveData[] logData = getCurvesData(graphProps);
         initData(mToneSetupChannels.size(), graphProps, logData, allowTVIMode, showCursorValueInTable);
      }

      protected CAL_TZoomableCurvesPanel_Properties calcProperties()
      {
         // Calls the dialog's getShowTVI, not this panel's null-safe override, so mGraphOptions
         // must already exist.
         boolean showTVI = CAL_TZoomableCurvesDialog_TargetCurves.this.getShowTVI();

         CAL_TZoomableCurvesPanel_Properties graphProps = new CAL_TZoomableCurvesPanel_Properties();

         // x axis
         graphProps.ChangeProp("NORMAL_GRAPH_SIZE", new Integer(mPlotSize));
         graphProps.ChangeProp("AXIS_X_NAME", new String(Loc.translate("dgceditor.prsync.setup.processcolors.curveProperties.Tone")+ " (%)"));

         // Same relative-metric mapping as in the dialog's init; keep the two in sync.
         PSC_TMetric yAxisMetric = mToneSetupChannels.get(0).getMetric();
         if (yAxisMetric.isAbsolute())
         {
            if ( yAxisMetric == PSC_TMetric.DENSITY )
            {
               yAxisMetric = PSC_TMetric.PERCENT_DOT_AREA;   
            } else
               if ( yAxisMetric == PSC_TMetric.DELTA_E )
               {
                  yAxisMetric = PSC_TMetric.PERCENT_DELTA_E;
               } else
                  if ( yAxisMetric == PSC_TMetric.CTV )
                  {
                     yAxisMetric = PSC_TMetric.SCTV;
                  }
         }
         // y axis
         graphProps.ChangeProp("AXIS_Y_NAME", yAxisMetric.getMetricName());
         // Values are fractions scaled by 100 for display, so 0.25 shows as 25, and the cursor
         // shows one decimal with 0.005 precision.
         graphProps.ChangeProp("AXIS_Y_UNIT", new String("%%"));
         graphProps.ChangeProp("AXIS_Y_SCALE", new Double(100.0));
         graphProps.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(0));
         graphProps.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(1));
         graphProps.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.005));

         // TVI mode spans -0.5 to 0.5, shown as -50 to 50, with 1-unit minor and 5-unit major grid
         // lines. Otherwise the axis runs from 0 to mYMaxValue with a major grid line every 10.
         if (showTVI)
         {
            // TVI
            graphProps.ChangeProp("AXIS_Y_NAME", new String("TVI%"));
            graphProps.ChangeProp("AXIS_Y_MINIMUM", new Double(-0.5));
            graphProps.ChangeProp("AXIS_Y_MAXIMUM", new Double(0.5));
            graphProps.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.01));
            graphProps.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.05));
         }
         else
         {
            graphProps.ChangeProp("AXIS_Y_NAME", yAxisMetric.getMetricName());
            graphProps.ChangeProp("AXIS_Y_MINIMUM", new Double(0.0));
            graphProps.ChangeProp("AXIS_Y_MAXIMUM", new Double(mYMaxValue));
            graphProps.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.01));
            graphProps.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.1));
         }

         return graphProps;
      }

      /**
       * The array holds 2 × channel count entries and is filled in the same order as
       * mToneSetupChannels, skipping composed channels. A different set of non-composed curves
       * here than in init would break the index pairing.
       */
      protected CAL_TCurveData[] getCurvesData(CAL_TZoomableCurvesPanel_Properties graphProps)
      {
         // create data array
         CAL_TCurveData[] result = new CAL_TCurveData[2 * mToneSetupChannels.size()];
         
         int i = 0;
         for (PS_TModifiedCurveModel curveModel : mModifyCurvesModel.getAllCurves())
         {
            PSC_IToneSetupChannel channel = curveModel.getToneSetupChannel();
            
            if (channel.isComposedChannel())
               continue;
            
            // The label is the UI ink name, followed by ": " and the target curve name unless the
            // curve comes from a target profile.
            Color curveColor = mCMSProxy.getColor(channel.getInks());
            String visData = mCMSProxy.getUIInkName(channel.getInks());
            if( channel.getTargetCurve().getType() != PSC_TTargetCurve.Type.FROM_TARGETPROFILE){
               String targetCurveName = channel.getTargetCurve().toString();
               visData +=  ": " +  targetCurveName;
            }

            // Both point sets follow this panel's getShowTVI, so they match the axis chosen in
            // calcProperties.
            Point2D[] modifiedCurvePoints = curveModel.getModifiedTargetCurvePoints(getShowTVI(), true);
            Point2D[] originalCurvePoints = curveModel.getBaseTargetCurvePoints(getShowTVI(), true);
            
            // The solid modified curve goes at the even index, which loadSmoothingFactor and the
            // update loop test for visibility.
            result[i] = (new CAL_TCurveData(visData, modifiedCurvePoints, curveColor, false));
            
            CAL_TCurveData ctd = new CAL_TCurveData(visData, originalCurvePoints, curveColor, false);
            // create corresponding curve data
            float[] dashPattern = new float[2];
            dashPattern[0] = 4.0F;
            dashPattern[1] = 4.0F;
            // A dash of 4 on and 4 off marks the base curve.
            BasicStroke pdfCurveStroke = new BasicStroke(1.0F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0F, dashPattern, 0.0F);
            ctd.setCurveStroke(pdfCurveStroke);
            ctd.setVisible(true);
            result[i + 1] = ctd;
            
            // Steps by two because each channel fills one modified and one base entry.
            i += 2;
         }

         return result;
      }

      @Override
      public int opionChanged(CAL_TOptionsPanelID optionID, boolean value)
      {
         updateGraphs();
         return 0;
      }

      /**
       * Returns false when no options panel exists, unlike the dialog's version, which would
       * throw.
       */
      @Override
      public boolean getShowTVI()
      {
         if (mGraphOptions != null)
         {
            return  mGraphOptions.isOptionSelected(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI);
         }
         return false;
      }

      public void setShowTVI(boolean showRelative)
      {
      }
      
      @Override
      public void repaintGraphs()
      {
        super.repaintGraphs();
      }

   }
   
   
   /**
    * Smoothing controls: a numeric field and a slider, both in percent, so a factor of 0 to 0.2
    * shows as 0 to 20. On creation it captures each channel's current factor for restore on
    * cancel.
    */
   private class CAL_TSmoothing extends BG_TGroup
   {
      /**
       * The maximum factor of 0.2 times the label scale of 100 gives the field and slider maximum
       * of 20; a slider step equals one percent with scale factor 1.
       */
      private final double                 sMaxSmoothingValue      = 0.2;
      private final double                 sSmoothingToLabelScale  = 100.0;
      private final int                    sSliderScaleFactor      = 1;

      private final int                    sNumSmoothingLabels     = 5;
      /**
       * Starts at -1, so the first real change of 0 or more always passes the 0.001 threshold in
       * smoothingFactorChanged.
       */
      private double                 mCurrentSmoothingFactor    = -1.0;

      private BG_TNumericTextField    mSmoothingValue            = new BG_TNumericTextField((DecimalFormat) NumberFormat.getInstance());
      private JSlider                 mSmoothingSlider;
      /**
       * Set after the first applied change; restoreSmoothingFactorsToChannels does nothing until
       * then.
       */
      private boolean                 mSmoothingFactorChanged    = false;
      private SmoothingValueListener  mSmoothingValueListener;

      private Vector<Double>    mOriginalSmoothingFactors;
      
      public CAL_TSmoothing()
      {
         super("dgceditor.label.dgc.SMOOTH");

         mSmoothingValue.setColumns(5);
         mSmoothingValue.setMinimumSize(mSmoothingValue.getPreferredSize());
         mSmoothingValue.setMin(0.0);
         mSmoothingValue.setMax(sMaxSmoothingValue * sSmoothingToLabelScale);

         Hashtable<Integer, JLabel> smoothingTicks = new Hashtable<Integer, JLabel>(5);
         // round(0.2 × 100) / 1 gives 20, and the five labels at 20 × i / 4 are 0, 5, 10, 15 and
         // 20.
         int maxSliderValue = (int) Math.round(sMaxSmoothingValue * sSmoothingToLabelScale);
         maxSliderValue = maxSliderValue / sSliderScaleFactor;
         for (int i = 0; i < sNumSmoothingLabels; i++)
         {
            int labelValue = (maxSliderValue * sSliderScaleFactor * i) / (sNumSmoothingLabels - 1);
            int tickValue = labelValue / sSliderScaleFactor;
            smoothingTicks.put(new Integer(tickValue), new JLabel(Integer.toString(labelValue)));
         }

         mSmoothingSlider = new JSlider(JSlider.HORIZONTAL, 0, maxSliderValue, 0);
         mSmoothingSlider.setPaintTicks(true);
         mSmoothingSlider.setPaintLabels(true);
         mSmoothingSlider.setMinimumSize(mSmoothingSlider.getPreferredSize());
         // Major ticks every 20 / 4 = 5, minor ticks every 20 / 20 = 1.
         mSmoothingSlider.setMajorTickSpacing(maxSliderValue / (sNumSmoothingLabels - 1));
         mSmoothingSlider.setMinorTickSpacing(maxSliderValue / 20);
         mSmoothingSlider.setLabelTable(smoothingTicks);

         setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
         add(mSmoothingValue);
         add(Box.createVerticalStrut(10));
         add(mSmoothingSlider);

         // Runs before the listener is enabled, so setting the UI to the loaded value does not
         // count as a user change.
         mOriginalSmoothingFactors = loadSmoothingFactor();

         mSmoothingValueListener = new SmoothingValueListener();
         mSmoothingValue.addChangeListener(mSmoothingValueListener);
         mSmoothingValue.addFocusListener(mSmoothingValueListener);
         mSmoothingSlider.addChangeListener(mSmoothingValueListener);
         mSmoothingValueListener.enableListener(true);
      }

      /**
       * 
       * @return true if a change was made and false if there were not changes made
       */
      public boolean restoreSmoothingFactorsToChannels()
      {
         // Re-applies the captured factors, skipping entries of -1, and returns whether any change
         // had been made.
         if (mSmoothingFactorChanged)
         {
            updateCurveDataAndTargetCurvesWithSmoothingFactor(mOriginalSmoothingFactors);
         }
         
         return mSmoothingFactorChanged;
      }

      public Vector<Double> loadSmoothingFactor()
      {
         // The UI shows the factor of the first visible channel.
         double firstSmoothingFactor = -1.0;
         
         Vector<Double> s = new Vector<Double>(mToneSetupChannels.size());
                  
         for (int i = 0; i < mToneSetupChannels.size() ; i++)
         {
            PSC_IToneSetupChannel channel = null;
            // A hidden curve gets -1, which keeps the list index-aligned with the channels and
            // makes later loops skip that channel.
            if( !mZoomableCurvesPanel.getCurveChangeListener().getCurveData( i*2 ).isVisible()){
               s.add(new Double(-1.0));
               continue;
            }

            channel = mToneSetupChannels.get(i);
            if (channel != null)
            {
               double value = channel.getTargetCurve().getSmoothingFactor();
               if (firstSmoothingFactor < 0.0)
               {
                  firstSmoothingFactor = value;
               }
               
               Double d = new Double(value);
               s.add(d);
            } else {
               s.add(new Double(-1.0));
            }
         }
                  
         updateSmoothingFactorInUI ( firstSmoothingFactor );
         return s;
      }

      public void updateSmoothingFactorInUI ( double  smoothingFactor )
      {
         // A factor of 0.05 gives round(0.05 × 100 / 1) = 5, so both the slider and the field show
         // 5.
         int newSliderValue = (int) Math.round(smoothingFactor * sSmoothingToLabelScale / sSliderScaleFactor);
         int newSmoothingValue = newSliderValue * sSliderScaleFactor;

         mSmoothingSlider.setValue(newSliderValue);
         mSmoothingValue.setValue(newSmoothingValue);
      }

      /**
       * Updates all channels with a new smoothing factor
       * @param newSmoothingFactor The new smoothing factor
       */
      public void smoothingFactorChanged(double newSmoothingFactor)
      {
         // Changes of 0.001 or less are ignored, which stops a value echoed between the slider and
         // the field from being applied twice.
         if (Math.abs(newSmoothingFactor - mCurrentSmoothingFactor) > 0.001)
         {
            // Keep track of the values that we are assigning to the channels
            mCurrentSmoothingFactor = newSmoothingFactor;
            // The same factor goes to every channel; hidden channels are then skipped by the
            // update loop.
            Vector<Double> smoothingFactors = new Vector<Double>(mToneSetupChannels.size());
            
            for (int i = 0; i < mToneSetupChannels.size() ; i++)
            {
               smoothingFactors.add(mCurrentSmoothingFactor);
            }
            
            updateCurveDataAndTargetCurvesWithSmoothingFactor(smoothingFactors);
            mSmoothingFactorChanged = true;
            // The listener is off while the slider and field are synced, so their change events
            // cannot re-enter this method.
            mSmoothingValueListener.enableListener(false);
            updateSmoothingFactorInUI( mCurrentSmoothingFactor );
            mSmoothingValueListener.enableListener(true);
         }
      }

      private class SmoothingValueListener implements ChangeListener, FocusListener
      {
         /**
          * Starts disabled, so events fired while the controls are built are ignored until the
          * constructor enables it.
          */
         private boolean mEnableListener = false;

         public void enableListener(boolean enable)
         {
            mEnableListener = enable;
         }

         public void stateChanged(ChangeEvent e)
         {
            if (!mEnableListener)            {
               return;
            }

            try
            {
               double newValue;
               // The slider value and the field value are both percent and are divided by 100, so
               // a slider value of 7 becomes a factor of 0.07.
               if (e.getSource() == mSmoothingSlider)
               {
                  newValue = mSmoothingSlider.getValue() * sSliderScaleFactor;
               }
               else
               {
                  newValue = ((Number) mSmoothingValue.getValue()).doubleValue();
               }
               
               smoothingFactorChanged(newValue / sSmoothingToLabelScale);
            }
            catch (Exception ex)
            {
               System.out.println("Smoothing value could not be retrieved from the edit field");
            }
         }

         public void focusGained(FocusEvent e)
         {
            // Select the text so the user can modify it or delete it and change it
            if (e.getSource() == mSmoothingValue)
               ((BG_TNumericTextField) e.getSource()).selectAll();
         }

         /**
          * Leaving the field applies its value, and the threshold in smoothingFactorChanged
          * ignores a value that has not changed.
          */
         public void focusLost(FocusEvent e)
         {
            if (!mEnableListener)            {
               return;
            }
            
            // Handle normal behaviour to change value
            if (e.getSource() == mSmoothingValue)
            {
               mSmoothingValue.getText();
               double value = ((Number) mSmoothingValue.getValue()).doubleValue();
               smoothingFactorChanged(value / sSmoothingToLabelScale);
            }
         }
      }

   }

}
