package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneMeasurementChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCalculationResultInfo;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLogic;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TNumericRange;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TScreenInfo;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTargetCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TToneMeasurements;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTonePatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTransitionPoint;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TUnitFormat;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.swing.event.EventListenerList;

/**
 * Specifies a channel.
 *
 * This class provides access to all kind of tone curves data.
 */
public class PS_TChannelModel
{
   public static String sShowTVI        = "SHOW_TVI";
   public static String sChangeEvtChannel = "CHANNEL_CHANGED";

   private boolean iReadOnly;

   private PSC_IToneSetupChannel iToneSetupChannel;
   private PSC_IMeasurement iMeasurementHandle;
   private PSC_TTargetCurve iTargetCurve;

   private EventListenerList mListeners = new EventListenerList();

   private PSC_TInk[] iInks;
   private Color iChannelColor;
   private String iChannelNameUI;
   private String iChannelName;

   private Point2D.Double[] iDesiredPoints;
   private Point2D.Double[] iDesiredPoints_Rel;
   private Point2D.Double[] iDesiredPoints_TVI;
   private Point2D.Double[] iMeasuredPoints;
   private Point2D.Double[] iMeasuredPoints_Rel;
   private Point2D.Double[] iMeasuredPoints_TVI;

   private BG_TUnitFormat iToneFormat;
   private BG_TUnitFormat iGrayLevelFormat;
   private BG_TUnitFormat iToneValueFormat;
   private BG_TDecimalRangeFormat iPrintUnitFormat;
   private BG_TDecimalRangeFormat iPrintUnitAbsoluteFormat;
   private String iPrintUnitAbsoluteName;
   private PSC_TMetric iMetric;

   private String iTargetCurveName;

   /** Tone (X axis) of the lightest modification point of the target curve */
   private double mTargetToneLightestPoint;
   /** Print value (Y axis) of the lightest modification point of the target curve */
   private double mTargetToneValueLightestPoint;

   /** Tone (X axis) of the TP. Set, if the target curve has two modification points */
   private double mTargetToneTransitionPoint;
   /** Print value (Y axis) of the TP. Set, if the target curve has two modification points */
   private double mTargetToneValueTransitionPoint;

   private CCalculationData mCalculationData = null;

   PS_TCMSProxy mCmsProxy;

   private double  mMaxYValue;

   /**
    * Holds the latest calculation result for the channel's ink. Channels with more than one ink
    * use the CMY subclass.
    */
   class CCalculationData
   {
      protected PSC_TInk mInk;
      protected PSC_TCalculationResultInfo mCalcResultInfo;

      CCalculationData(PSC_TInk aInk)
      {
         mInk = aInk;
      }

      /** Sets the calculation result with the given data. */
      public void updateCalculationData(PSC_TCalculationResultInfo aCalcResultInfo)
      {
         mCalcResultInfo = aCalcResultInfo;

         // Without complete measured data the result is only stored, and listeners are not
         // notified.
         if(PS_TChannelModel.this.hasMeasuredData())
            PS_TChannelModel.this.updateModelData();
      }

      // Target Curve Data

      public double getToneLightestPoint() {return mCalcResultInfo.mMinDotToneValue;}
      /** Measured Tone Level of the lightest patch point */
      public double getToneValueLightestPoint_Rel() {return mCalcResultInfo.mMinDotMeasured_Rel;}

      /** Measured Tone Level of the lightest patch point. */
      public double getToneValueLightestPoint_Abs() {return mCalcResultInfo.mMinDotMeasured_Abs;}

      public double getGrayValueTransitionPoint() { return mCalcResultInfo.mTPGrayLevel; }
      public double getToneTransitionPoint() {return mCalcResultInfo.mTPToneValue;}
      public double getAdjustedToneTransitionPoint() {return mCalcResultInfo.mTPToneValue_Adjusted;}
      /** Measured Tone Level at the transition point. */
      public double getToneValueTransitionPoint_Rel() {return mCalcResultInfo.mTPMeasured_Rel;}

      /** Measured Tone Level of transition point. */
      public double getToneValueTransitionPoint_Abs() {return mCalcResultInfo.mTPMeasured_Abs;}

      /** The modified X value of the target transition point */
      public double getModifiedTargetTPX() {return mCalcResultInfo.mModifiedTargetTPX;}

      /** The minimum graylevel used. */
      public double getMinimumGrayLevel() {return mCalcResultInfo.mMinDotGrayLevel;}
      /** The measured graylevel of darkest tone. */
      public double getMeasuredGrayLevelDarkestPoint() {return mCalcResultInfo.mMaxDotGrayLevel;}
      /** The measured tone of darkest tone. */
      public double getMeasuredToneDarkestPoint() {return mCalcResultInfo.mMaxDotToneValue;}
      /**
       * @return The measured density of the darkest tone relative to paper.
       */
      public double getDensityDarkestPoint() {return mCalcResultInfo.mMaxDotMeasured_Abs - mCalcResultInfo.mPaper;}

      /** Returns the used maximum.
       * @return The maximum of the used press sync curve of the first ink. */
      public double getUsedMaximum()
      {
         // All getters read mCalcResultInfo, which stays null until an update method has run.
         PSC_TPressSyncStrategy usedStrategy = iCurvesChangedHandler.getUsedStrategy();
         PSC_TPressSyncCurve    pressSyncCurve;

         // Only the first ink is consulted, so iInks must not be empty.
         pressSyncCurve = usedStrategy.getPressSyncCurve(iInks[0]);
         return pressSyncCurve.getMaximum();
      }

      /**
       * If getDensityDarkestPoint() bigger than PaperRelativeSolid is true then the measured graylevel is
       * returned. Otherwise the used maximum is returned.
       * @return Returns a suggestion for maximum graylevel to be used. 
       */
      public double getSuggestedMaximum()
      {
         // Uses the same test as hasToneReversal. A darkest point beyond the solid suggests the
         // measured gray level; otherwise the current maximum of the used curve is kept.
         boolean darkest = this.getDensityDarkestPoint() > PS_TChannelModel.this.getPaperRelativeSolid();

         return (darkest ? getMeasuredGrayLevelDarkestPoint()
               : getUsedMaximum());
      }
      /** Checks for a tone reversal
       *  @return true, if the density of the darkest point exceeds the paper relative solid. */
      public boolean hasToneReversal() {return getDensityDarkestPoint() > PS_TChannelModel.this.getPaperRelativeSolid();}

      /** Checks, if the TP is below the minimum of any ink of this channel.
       *  @return true, if the tp is before minimum */
      public boolean isTPOneInkBelowMinimum ()
      {
         double tpGray     = getGrayValueTransitionPoint();
         // The minima come from the adjustment strategy, not the used one. The check stops at the
         // first ink that fails.
         PSC_TPressSyncStrategy strategy = PS_TChannelModel.this.iCurvesChangedHandler.getAdjustmentStrategy();
         PSC_TPressSyncCurve pressSyncCurve;

         for (PSC_TInk aInk : iInks)
         {
            pressSyncCurve = strategy.getPressSyncCurve(aInk);
            if (isTPBelowMinimum(pressSyncCurve.getMinimum(), tpGray))
               return true;
         }
         return false;
      }

      /** Changes the minimum for the ink of this channel. */
      public boolean changeMinimum_Tone(double aTone)
      {
         // for minimum no black/gray difference. gray axis used
         if(Math.abs(getToneLightestPoint() - aTone) < PS_TChannelModel.sEpsilon)
            return false;
         // The equality test runs on the unclamped tone. After it, tones below sEpsilon are raised
         // to sEpsilon, so a request of 0 becomes 1e-5.
         if(aTone < PS_TChannelModel.sEpsilon)
            aTone = PS_TChannelModel.sEpsilon;

         PSC_TPressSyncStrategy adjuststrategy = iCurvesChangedHandler.getAdjustmentStrategy();
         PSC_TPressSyncStrategy usedStrategy = iCurvesChangedHandler.getUsedStrategy();
         PSC_TPressSyncCurve used = usedStrategy.getPressSyncCurve(mInk);

         PSC_TPressSyncCurve adjustedChannel = adjuststrategy.getPressSyncCurve(mInk);
         // The tone is turned into a gray level through the used curve. The result is then stored
         // as the minimum of the adjustment curve.
         double desiredGraylevelMinimum = used.getY(aTone);
         adjustedChannel.setMinimum(desiredGraylevelMinimum);

         adjuststrategy.setPressSyncCurve(mInk, adjustedChannel);
         // The strategy has to be handed back to the handler for the change to take effect.
         // Recalculation is left to the caller.
         iCurvesChangedHandler.setAdjustmentStrategy(adjuststrategy);

         return true;
      }
      public double getOptimalTransitionPointTone(double aModPointLightestToneValue, double aModPointLightestPrintValue)
      {
         double adaptedTransitionPointTone = getAdjustedToneTransitionPoint();
         double patchPrintValueTP = mCalcResultInfo.mTPMeasured_Rel;

         // As a side effect the result is kept as the channel's optimal TP tone.
         double    tone = iToneSetupChannel.getOptimalTPTone(new PSC_TTransitionPoint(aModPointLightestToneValue, aModPointLightestPrintValue),
               new PSC_TTransitionPoint(adaptedTransitionPointTone, patchPrintValueTP), -1);
         mOptimalTPTone = tone;

         return tone;
      }

      public void searchOptimalTransitionPointTone()
      {
         if(iToneSetupChannel == null)
            return;

         double modPointLightestToneValue = PSC_TTargetCurve.sLightestModPoint_X;
         double modPointLightestPrintValue = getLToneValue();
         double adaptedTransitionPointTone = getAdjustedToneTransitionPoint();
         double patchPrintValueTP = mCalcResultInfo.mTPMeasured_Rel;
         double recommendedOptTPTone = -1;

         // Two modification points are created first when missing, since the optimal TP search
         // works on a two-point target curve.
         if(!hasTwoModPoints())
            // setTwoModifiedPoints() execute a iToneSetupChannel.modifyTargetCurveWithTwoPoints
            setTwoModifiedPoints(modPointLightestToneValue, modPointLightestPrintValue, adaptedTransitionPointTone);

         recommendedOptTPTone = iToneSetupChannel.getOptimalTPTone(new PSC_TTransitionPoint(modPointLightestToneValue, modPointLightestPrintValue),
            new PSC_TTransitionPoint(adaptedTransitionPointTone, patchPrintValueTP), recommendedOptTPTone);

         // The result is only stored here. Callers read it through getOptimalTransitionPointTone.
         mOptimalTPTone = recommendedOptTPTone;
      }

      /** Sets the lightest point and the transition point of the target curve, if they differ from the current ones.
       * @param aModPointLightestToneValue is a metric value.
       * @param aModPointLightestPrintValue is relative.
       * @param aModPointTPToneValue is a metric value. */
      protected boolean setTwoModifiedPoints(double aModPointLightestToneValue, double aModPointLightestPrintValue, double aModPointTPToneValue)
      {
         double targetCurveTP_Y = mCalcResultInfo.mTPMeasured_Rel;
         int modify = 0;

         // If the stored lightest print value is near zero and the request keeps it, the lightest
         // tone position is ignored. Otherwise all four coordinates must match within sEpsilon to
         // skip the update.
         if (Math.abs(mTargetToneValueLightestPoint - aModPointLightestPrintValue) < sEpsilon &&
               mTargetToneValueLightestPoint < sEpsilon)
            // The lightest print value is unchanged and nearly zero, so only the transition point is compared.

            modify = (Math.abs(mTargetToneTransitionPoint - aModPointTPToneValue) < sEpsilon &&
                  Math.abs(mTargetToneValueTransitionPoint- targetCurveTP_Y) < sEpsilon) ? 0 : 1;
         else
            modify = (Math.abs(mTargetToneTransitionPoint - aModPointTPToneValue) < sEpsilon &&
                  Math.abs(mTargetToneValueTransitionPoint - targetCurveTP_Y) < sEpsilon &&
                  Math.abs(mTargetToneLightestPoint - aModPointLightestToneValue) < sEpsilon &&
                  Math.abs(mTargetToneValueLightestPoint - aModPointLightestPrintValue) < sEpsilon ) ? 0 : 1;

         if (modify != 0)
         {
            // The TP print value always comes from the measured relative TP value, never from the
            // caller. Returns true only when the target curve was actually rewritten.
            iToneSetupChannel.modifyTargetCurveWithTwoPoints(new PSC_TTransitionPoint(aModPointLightestToneValue, aModPointLightestPrintValue),
               new PSC_TTransitionPoint(aModPointTPToneValue, targetCurveTP_Y) , 1);
            return true;
         }
         return false;
      }

   };

   /**
    * The composed CMY variant forwards target curve changes to every CMY setup channel and stores
    * minimum changes under the composed ink.
    */
   class CCMYCalculationData extends CCalculationData
   {
      private PSC_TInk mInkSource;
      private PSC_TInk mInkDest;
      private PSC_IToneSetupChannel[] mCMYToneSetupChannels;
      private double[] mCMYTargetToneValueLightestPoint;
      private double[] mCMYTargetToneValueTP;

      CCMYCalculationData(PSC_TInk [] aInks)
      {
         super(aInks[0]);
         mInkSource = aInks[0];
         // The composed ink is the target for minimum changes. mInk and mInkSource are both the
         // first ink of the channel.
         mInkDest = PSC_TInk.CMYSolidComposedInk;
      }

      /**
       * The composed channel uses the unadjusted TP tone, unlike the single-ink version.
       */
      @Override
      public double getAdjustedToneTransitionPoint() {return mCalcResultInfo.mTPToneValue;}

      /** Sets the calculation result with the given data. */
      public void updateCMYCalculationData(
         PSC_TCalculationResultInfo aCalcResultInfo,
         PSC_IToneSetupChannel[] aCMYToneSetupChannels,
         double[] aCMYTargetToneValueLightestPoint,
         double[] aCMYTargetToneValueTP)
      {
         mCalcResultInfo = aCalcResultInfo;
         mCMYToneSetupChannels = aCMYToneSetupChannels;
         mCMYTargetToneValueLightestPoint = aCMYTargetToneValueLightestPoint;
         mCMYTargetToneValueTP = aCMYTargetToneValueTP;

         if(PS_TChannelModel.this.hasMeasuredData())
            PS_TChannelModel.this.updateModelData();
      }

      /** Changes the minimum of the composed CMY ink. */
      @Override
      public boolean changeMinimum_Tone(double aTone)
                                            // for minimum no black/gray difference. gray axis used
      {
         if(Math.abs(getToneLightestPoint() - aTone) < PS_TChannelModel.sEpsilon)
            return false;
         // Same clamping as the single-ink version: the tone is compared before it is raised to
         // sEpsilon.
         if(aTone < PS_TChannelModel.sEpsilon)
            aTone = PS_TChannelModel.sEpsilon;

         PSC_TPressSyncStrategy adjuststrategy = iCurvesChangedHandler.getAdjustmentStrategy();
         PSC_TPressSyncStrategy usedStrategy = iCurvesChangedHandler.getUsedStrategy();
         PSC_TPressSyncCurve used = usedStrategy.getPressSyncCurve(mInkSource);

         PSC_TPressSyncCurve adjustedChannel = adjuststrategy.getPressSyncCurve(mInkSource);
         double desiredGraylevelMinimum = used.getY(aTone);
         adjustedChannel.setMinimum(desiredGraylevelMinimum);

         // The minimum is read from the first ink's curves but stored under the composed CMY ink,
         // so the source ink's own adjusted curve keeps its old minimum.
         adjuststrategy.setPressSyncCurve(mInkDest, adjustedChannel);
         iCurvesChangedHandler.setAdjustmentStrategy(adjuststrategy);

         return true;
      }

      @Override
      protected boolean setTwoModifiedPoints(double aModPointLightestToneValue, double aModPointLightestPrintValue, double aModPointTPToneValue)
      {
         double targetCurveTP_Y = mCalcResultInfo.mTPMeasured_Rel;
         int modify = 0;

         if (Math.abs(mTargetToneValueLightestPoint - aModPointLightestPrintValue) < sEpsilon &&
               mTargetToneValueLightestPoint < sEpsilon)
            // The lightest print value is unchanged and nearly zero, so only the transition point is compared.

            modify = (Math.abs(mTargetToneTransitionPoint - aModPointTPToneValue) < sEpsilon &&
                  Math.abs(mTargetToneValueTransitionPoint- targetCurveTP_Y) < sEpsilon) ? 0 : 1;
         else
            modify = (Math.abs(mTargetToneTransitionPoint - aModPointTPToneValue) < sEpsilon &&
                  Math.abs(mTargetToneValueTransitionPoint - targetCurveTP_Y) < sEpsilon &&
                  Math.abs(mTargetToneLightestPoint - aModPointLightestToneValue) < sEpsilon &&
                  Math.abs(mTargetToneValueLightestPoint - aModPointLightestPrintValue) < sEpsilon ) ? 0 : 1;

         if (modify != 0)
         {
            iToneSetupChannel.modifyTargetCurveWithTwoPoints(new PSC_TTransitionPoint(aModPointLightestToneValue, aModPointLightestPrintValue),
               new PSC_TTransitionPoint(aModPointTPToneValue, targetCurveTP_Y) , 1);

            // Each CMY setup channel gets its own lightest and TP print values, but all share the
            // same TP tone. These arrays need at least iInks.length entries, and
            // updateCMYCalculationData must have run before this.
            for (int inx = 0; inx < iInks.length; ++inx)
               mCMYToneSetupChannels[inx].modifyTargetCurveWithTwoPoints(
                     new PSC_TTransitionPoint(PSC_TTargetCurve.sLightestModPoint_X, mCMYTargetToneValueLightestPoint[inx]),
                     new PSC_TTransitionPoint(aModPointTPToneValue, mCMYTargetToneValueTP[inx]) , 1);
            return true;
         }
         return false;
      }
   };

   /**
    * All floating-point comparisons in this class use this tolerance.
    */
   private static double sEpsilon = 1e-5;

   /** The handle to notify on pressSyncCurve recalculation. */
   private PS_IPressSyncCurvesRecalculatedHandler iCurvesChangedHandler;

   private boolean mHasMeasuredData;
   private double mPaper;
   private double mSolid;

   private double mOptimalTPTone;

   public PS_TChannelModel(
         PS_TCMSProxy aCmsProxy,
         PSC_IToneSetupChannel aToneSetupChannel,
         PSC_IMeasurement aMeasurementHandle,
         PS_IPressSyncCurvesRecalculatedHandler handler,
         boolean aReadOnly)
   {
      iReadOnly = aReadOnly;
      iToneSetupChannel = aToneSetupChannel;
      iMeasurementHandle = aMeasurementHandle;
      iCurvesChangedHandler = handler;
      mCmsProxy = aCmsProxy;

      iMetric = iToneSetupChannel.getMetric();

      iInks = iToneSetupChannel.getInks();
      iTargetCurve = iToneSetupChannel.getTargetCurve();

      if (iTargetCurve.getType() == PSC_TTargetCurve.Type.NPD_K)
         iChannelNameUI = "Black NPDC";
      else if (iTargetCurve.getType() == PSC_TTargetCurve.Type.NPD_CMY)
         iChannelNameUI = "CMY NPDC";
      else
      {
         String uiInkName = aCmsProxy.getUIInkName(iInks);

         // This capitalises the first letter and needs an ink name of at least one character.
         iChannelNameUI = uiInkName.substring(0, 1).toUpperCase() + uiInkName.substring(1);     // String with first letter capitalised.
      }

      // More than one ink means a composed channel. iInks needs at least one entry.
      if (iInks.length > 1)
         mCalculationData = new CCMYCalculationData(iInks);
      else
         mCalculationData = new CCalculationData(iInks[0]);
      iChannelColor = aCmsProxy.getColor(iInks);
      iChannelName = aToneSetupChannel.getChannelName();

      // Formats are set up first, then the target curve, then the measurements, which use the
      // paper and solid values.
      setPrintUnitFormat(iToneSetupChannel.getMetric());
      updateDesiredCurveData();
      this.updateMeasurementData();
   }

   /**
    * Retrieves and returns if the channel type supports graphically modifying the curve
    *
    * @return True if the channel type supports graphically modifying the curve, otherwise false
    */
   public boolean supportsCurveModification()
   {
      // If the setup cannot be read, the default applies and curve modification is reported as
      // unsupported.
      PSC_TLogic setupLogic = PSC_TLogic.THREE_C_K;
      try
      {
         setupLogic = iMeasurementHandle.getSetup().getLogic();
      }
      catch (PSC_TCurveSet.CPressSyncCalc_Exception pressSyncCalc_Exception)
      {
      }
      return setupLogic != PSC_TLogic.THREE_C_K;
   }

   public CCalculationData getCalculationData() { return mCalculationData; }

   /** Set the modified points at the desired curve.
    *  @param aUseOptimalTPTone if true, the optimal transition point tone is used for the transition point */
   public boolean updateModifiedPointsDesiredCurve(boolean aUseOptimalTPTone)
   {
      double modPointLightestToneValue = getLToneValue();
      double tpPositionX = this.getDesiredToneTransitionPoint();
      boolean modify;

      // A positive TP tone means the target curve has two modification points, because
      // updateDesiredCurveData sets it to 0 otherwise.
      if (tpPositionX > 0)
      {
         if (aUseOptimalTPTone)
            tpPositionX = mCalculationData.getOptimalTransitionPointTone(PSC_TTargetCurve.sLightestModPoint_X, modPointLightestToneValue);
         modify = mCalculationData.setTwoModifiedPoints(PSC_TTargetCurve.sLightestModPoint_X, modPointLightestToneValue, tpPositionX);
      }
      else
         modify = setOneModifiedPoint(modPointLightestToneValue);
      return modify;
   }

   /** Refreshes the model data and notifies the listeners. */
   public void updateModelData()
   {
      setPrintUnitFormat(iToneSetupChannel.getMetric());
      updateDesiredCurveData();
      this.updateMeasurementData();
      // Listeners are told only after formats, target curve and measurements have been refreshed.
      modelOptionChanged(sChangeEvtChannel, null);
   }

   private void updateMeasurementData()
   {
      setPrintUnitFormat(iToneSetupChannel.getMetric());
      // Cleared first so that every early return leaves the channel without measured data.
      mHasMeasuredData = false;

      PSC_IToneMeasurementChannel toneMeasurementChannel = null;
      try
      {
         toneMeasurementChannel = iMeasurementHandle.getToneMeasurementChannel(iChannelName);
         mHasMeasuredData = toneMeasurementChannel.isComplete();
      }
      catch(PSC_TCurveSet.CPressSyncCalc_Exception ex)
      {
         return;
      }

      // An incomplete measurement or a failed lookup returns before the point arrays are touched,
      // so they keep their previous contents. Only mHasMeasuredData reports the failure.
      if(!mHasMeasuredData)
         return;

      PSC_TToneMeasurements measuredValues = null;
      try
      {
         measuredValues = toneMeasurementChannel.getMeasuredValues();
      }
      catch(PSC_TCurveSet.CPressSyncCalc_Exception ex)
      {
         mHasMeasuredData = false;
         return;
      }

      mPaper = measuredValues.getPaper();
      mSolid = measuredValues.getSolid();

      PSC_TTonePatch[] patchValues = measuredValues.getPatchValues();

      // From here on, old points are dropped before the empty check. With zero patches every point
      // getter returns null.
      iDesiredPoints = null;
      iDesiredPoints_Rel = null;
      iDesiredPoints_TVI = null;

      iMeasuredPoints = null;
      iMeasuredPoints_Rel = null;
      iMeasuredPoints_TVI = null;

      if(patchValues.length <= 0)
         return;

      boolean isAbsolute = iToneSetupChannel.getMetric().isAbsolute();

      // Two extra slots wrap the patches: an anchor at tone 0 and one at tone 1. For example, 5
      // patches give 7 points, with the patches at indices 1 to 5.
      int numPoints = patchValues.length + 2;

      iDesiredPoints = new Point2D.Double[numPoints];
      iMeasuredPoints = new Point2D.Double[numPoints];

      int inx = 0;
      iMeasuredPoints[inx] = new Point2D.Double();
      iMeasuredPoints[inx].x = 0.0;
      iMeasuredPoints[inx].y = 0.0;

      iDesiredPoints[inx] = new Point2D.Double();
      iDesiredPoints[inx].x = 0.0;
      iDesiredPoints[inx].y = 0.0;
      ++inx;

      for(int pinx = 0; pinx < patchValues.length; ++pinx)
      {
         iMeasuredPoints[inx] = new Point2D.Double();
         iMeasuredPoints[inx].x = patchValues[pinx].getToneValue();
         iMeasuredPoints[inx].y = patchValues[pinx].getMeasuredValue();

         if(iMeasuredPoints[inx].y < 0)
            // negative measured values are clamped to 0
            iMeasuredPoints[inx].y = 0;
         iDesiredPoints[inx] = new Point2D.Double();
         iDesiredPoints[inx].x = patchValues[pinx].getToneValue();
         iDesiredPoints[inx].y = patchValues[pinx].getDesiredValue();
         ++inx;
      }

      iMeasuredPoints[inx] = new Point2D.Double();
      iMeasuredPoints[inx].x = 1.0;
      // The end anchor lies at the paper-relative solid in absolute metrics and at 1.0 in relative
      // ones, so the curve always ends at full tone.
      iMeasuredPoints[inx].y = (isAbsolute ? getPaperRelativeSolid() : 1.0);

      iDesiredPoints[inx] = new Point2D.Double();
      iDesiredPoints[inx].x = 1.0;
      iDesiredPoints[inx].y = (isAbsolute ? getPaperRelativeSolid() : 1.0);

      iDesiredPoints_Rel = new Point2D.Double[numPoints];
      iMeasuredPoints_Rel = new Point2D.Double[numPoints];
      if (isAbsolute)
      {
         for (int pinx = 0; pinx < numPoints; ++pinx)
         {
            iMeasuredPoints_Rel[pinx] = new Point2D.Double();
            iMeasuredPoints_Rel[pinx].x = iMeasuredPoints[pinx].x;
            iMeasuredPoints_Rel[pinx].y = PS_TMetricFormat.AbsoluteToRelative(iToneSetupChannel.getMetric(),
                  iMeasuredPoints[pinx].y, 0, getPaperRelativeSolid());

            iDesiredPoints_Rel[pinx] = new Point2D.Double();
            iDesiredPoints_Rel[pinx].x = iDesiredPoints[pinx].x;
            iDesiredPoints_Rel[pinx].y = PS_TMetricFormat.AbsoluteToRelative(iToneSetupChannel.getMetric(),
                  iDesiredPoints[pinx].y, 0, getPaperRelativeSolid());
         }
      }
      else
      {
         for (int pinx = 0; pinx < numPoints; ++pinx)
         {
            // In relative metrics the _Rel arrays hold the same Point2D objects as the base
            // arrays, not copies, so changing a point through one array changes it in the other.
            iMeasuredPoints_Rel[pinx] = iMeasuredPoints[pinx];
            iDesiredPoints_Rel[pinx] = iDesiredPoints[pinx];
         }
      }

      // Prepare TVI now,
      iDesiredPoints_TVI = new Point2D.Double[numPoints];
      iMeasuredPoints_TVI = new Point2D.Double[numPoints];

      for (int pinx = 0; pinx < numPoints; ++pinx)
      {
         // TVI is the relative print value minus the tone. For example, tone 0.50 printing at 0.62
         // gives a TVI of 0.12. The anchors give 0 at tone 0, and 0 at tone 1 in relative metrics.
         iDesiredPoints_TVI[pinx] = new Point2D.Double(iDesiredPoints_Rel[pinx].x, iDesiredPoints_Rel[pinx].y - iDesiredPoints_Rel[pinx].x);
         iMeasuredPoints_TVI[pinx] = new Point2D.Double(iMeasuredPoints_Rel[pinx].x, iMeasuredPoints_Rel[pinx].y - iMeasuredPoints_Rel[pinx].x);
      }

      // Computed last, from the same measurement that produced the points.
      mMaxYValue = CAL_TZoomableCurvesPanel_ExtraPanels.getMaxYValue(iToneSetupChannel, measuredValues);
   }

   private void updateDesiredCurveData()
   {
      iTargetCurve = iToneSetupChannel.getTargetCurve();
      iTargetCurveName = iTargetCurve.toString();

      if (iTargetCurve.hasTwoModPoints())
      {
         PSC_TTransitionPoint tpLightest = iTargetCurve.getLightestPoint();
         PSC_TTransitionPoint tpTP = iTargetCurve.getTransitionPoint();

         this.mTargetToneLightestPoint = tpLightest.getToneValue();
         this.mTargetToneValueLightestPoint = tpLightest.getPrint();
         this.mTargetToneTransitionPoint = tpTP.getToneValue();
         this.mTargetToneValueTransitionPoint = tpTP.getPrint();
      }
      else
      {
         // The TP is zeroed so callers take the one-point path. A modified one-point curve reports
         // its single point as the transition point, and that point is kept as the lightest point.
         mTargetToneTransitionPoint = 0;
         mTargetToneValueTransitionPoint = 0;
         if (iTargetCurve.isModified())
         {
            PSC_TTransitionPoint tpTempTP = iTargetCurve.getTransitionPoint();

            mTargetToneLightestPoint = tpTempTP.getToneValue();
            mTargetToneValueLightestPoint = tpTempTP.getPrint();
         }
         else
         {
            mTargetToneLightestPoint = 0;
            mTargetToneValueLightestPoint = 0;
         }
      }

      // The suffix is added for any modification, whether one or two points.
      if (iTargetCurve.isModified())
         iTargetCurveName +=" (" + Loc.translate("dgceditor.measure.DesiredCurveModified") + ")";
   }

   // Channel Data
   /** Returns the corresponding PSC_IToneSetupChannel. */
   public PSC_IToneSetupChannel getToneSetupChannel() {return iToneSetupChannel;}

   public boolean isReadOnly() {return iReadOnly;}

   public PSC_TScreenInfo getScreenInfo()
   {
      PSC_TScreenInfo screeninfo;
      if(iToneSetupChannel == null)
         screeninfo = new PSC_TScreenInfo();
      else
         screeninfo = iToneSetupChannel.getScreenInfo();
      return screeninfo;
   }

   public boolean isComposedInk() {return (iInks.length > 1);}

   public boolean containsInk(PSC_TInk aInk)
   {
      for(PSC_TInk ink : iInks)
         if(ink.equals(aInk))
            return true;
      return false;
   }

   public String getChannelNameUI()
   {
      return iChannelNameUI;
   }

   public String getChannelName() {return iChannelName;}

   public Color getChannelColor()
   {
      return iChannelColor;
   }

   /** Returns true, if 'this' ChannelModel currently holds complete measured data. */
   public boolean hasMeasuredData() {return mHasMeasuredData;}

   /** Returns the measured paper value. */
   public double getPaper() {return mPaper;}
   /** Returns the measured solid value. */
   public double getSolid() {return mSolid;}
   /** (mSolid - mPaper) */
   public double getPaperRelativeSolid() {return mSolid - mPaper;}
   double getMaxYValue() { return mMaxYValue; }

   /** Returns the desired TargetCurveName. */
   public String getTargetCurveName()
   {
      return iTargetCurveName;
   }

   /** Returns the print value of the lightest modification point as absolute value. */
   public double getToneValueLightestPoint_Abs()
   {
      // Depends on the measured paper and solid values, so it is only meaningful after measured
      // data has been loaded.
      return PS_TMetricFormat.RelativeToAbsolute(iMetric, mTargetToneValueLightestPoint, 0, getPaperRelativeSolid());
   }

   public void setLightestPatch_Tone(double aLightestModPointTone)
   {

      if(mCalculationData.changeMinimum_Tone(aLightestModPointTone))
         iCurvesChangedHandler.RecalculatePressSyncCurves(Loc.translate("dgceditor.message.UPDATECURVES"));
   }

   public void setLightestPatch_PrintValueAbsolute(double aLightestPrintValue, boolean aUseOptimalTPTone)
   {
      // The absolute input is converted to relative before it is compared with the stored target
      // values.
      double lightestRelativePrintValue = PS_TMetricFormat.AbsoluteToRelative(iToneSetupChannel.getMetric(), aLightestPrintValue, 0, getPaperRelativeSolid());
      double tpPositionX = getDesiredToneTransitionPoint();

      if (tpPositionX > 0)
      {
         if (aUseOptimalTPTone)
            tpPositionX = mCalculationData.getOptimalTransitionPointTone(PSC_TTargetCurve.sLightestModPoint_X, lightestRelativePrintValue);
         if (mCalculationData.setTwoModifiedPoints(PSC_TTargetCurve.sLightestModPoint_X, lightestRelativePrintValue,
               tpPositionX))
            iCurvesChangedHandler.RecalculatePressSyncCurves(Loc.translate("dgceditor.message.UPDATECURVES"));
      }
      else if(setOneModifiedPoint(lightestRelativePrintValue))
         iCurvesChangedHandler.RecalculatePressSyncCurves(Loc.translate("dgceditor.message.UPDATECURVES"));
   }

   public boolean isModifiedTargetCurve() {return iTargetCurve.isModified();}

   public boolean hasTwoModPoints() {return iTargetCurve.hasTwoModPoints();}

   /** Returns the TP Tone position X, 0 if the target curve has no two modification points. */
   public double getDesiredToneTransitionPoint() {return mTargetToneTransitionPoint;}

   /** Searches the optimal tone for the transition point and sets it at the desired curve. */
   public void changeToOptimalTransitionPointTone()
   {
      double tone;
      PS_TChannelModel cm = this;

      cm.getCalculationData().searchOptimalTransitionPointTone();
      // If the search returns early because there is no setup channel, the previously stored value
      // is used.
      tone = cm.getOptimalTransitionPointTone();
      cm.changeDesiredToneTP(tone);
   }

   /** Checks, if the ChannelModels current TP is the optimal transition point.
    *  If the target curve has no two mod points, return false as default. */
   public boolean isOptimalTransitionPointTone()
   {
      if(!(iTargetCurve.hasTwoModPoints()))
         return false;
      double target = getDesiredToneTransitionPoint();
      // After a reset this is -1, which never matches a valid TP tone.
      double optimal = getOptimalTransitionPointTone();

      return (Math.abs(optimal- target) < sEpsilon);
   }

   private void setPrintUnitFormat(PSC_TMetric aMetric)
   {
      PSC_TNumericRange range;
      PSC_TMetric usedMetric = aMetric;
      int precision = 2;

      // Default range is 0 to 1 with 2 decimals. Metrics not listed below keep these values.
      range = new PSC_TNumericRange(0.0, 1.);

      // convert delta metrics to the underlying metrics (without delta)
      switch (aMetric)
      {
         case DENSITY:
            range = new PSC_TNumericRange(0.0, 10.);
            precision = 3;
            break;
         case PERCENT_DOT_AREA:
            usedMetric = PSC_TMetric.DENSITY;
            precision = 4;
            break;
         case DELTA_E:
            range = new PSC_TNumericRange(0.0, 200.);
            precision = 2;
            break;
         case CTV:
            range = new PSC_TNumericRange(0.0, 200.);
            precision = 2;
            break;
         case PERCENT_DELTA_E:
            usedMetric = PSC_TMetric.DELTA_E;
            precision = 4;
            break;
         case SCTV:
            usedMetric = PSC_TMetric.CTV;
            precision = 4;
            break;
      }

      iPrintUnitFormat = PS_TMetricFormat.getFormat(aMetric, range, precision, true);

      // determine range by absolute metric only
      range = new PSC_TNumericRange(0.0, 1.);
      // The second switch sets range and precision for the base metric. For example,
      // PERCENT_DOT_AREA ends up with a 0 to 10 range and 3 decimals for the absolute format.
      switch (usedMetric)
      {
      case DENSITY:
         range = new PSC_TNumericRange(0.0, 10.);
         precision = 3;
         break;
      case DELTA_E:
         range = new PSC_TNumericRange(0.0, 200.);
         precision = 2;
         break;
      case CTV:
         range = new PSC_TNumericRange(0.0, 200.);
         precision = 2;
         break;
      }
      iPrintUnitAbsoluteFormat = PS_TMetricFormat.getFormat(usedMetric, range, precision, true);
      iPrintUnitAbsoluteName = usedMetric.getMetricName();
      // Capitalises the first letter, so the metric name must not be empty.
      iPrintUnitAbsoluteName = iPrintUnitAbsoluteName.substring(0, 1).toUpperCase() + iPrintUnitAbsoluteName.substring(1);

      // tone in % is always set to be shown with 2 fraction digits.
      iToneFormat = BG_TUnitFormat.getPercentFormat();
      iToneFormat.setMaximumFractionDigits(2);
      iToneFormat.setMinimumFractionDigits(2);
      iGrayLevelFormat = BG_TUnitFormat.getPercentFormat();
      iGrayLevelFormat.setMaximumFractionDigits(2);
      iGrayLevelFormat.setMinimumFractionDigits(2);
      iToneValueFormat = BG_TUnitFormat.getPercentFormat();
      iToneValueFormat.setMaximumFractionDigits(2);
      iToneValueFormat.setMinimumFractionDigits(2);
   }

   // Model Data
   public PSC_TMetric getMetric() {return iMetric;}
   public BG_TDecimalRangeFormat getToneFormat() {return iToneFormat;}
   /**
    * Absolute metrics show print values in their own unit. Relative metrics use the percent
    * format.
    */
   public BG_TDecimalRangeFormat getToneValueFormat() {return getMetric().isAbsolute() ? iPrintUnitAbsoluteFormat : iToneValueFormat;}
   public BG_TDecimalRangeFormat getGrayLevelFormat() {return iGrayLevelFormat;}
   public BG_TDecimalRangeFormat getPrintUnitFormat() {return iPrintUnitFormat;}
   public BG_TDecimalRangeFormat getAbsPrintUnitFormat() {return iPrintUnitAbsoluteFormat;}
   public String getAbsPrintUnitName() {return iPrintUnitAbsoluteName;}

   /** Returns the tone level of the lightest modification point, relative unit. */
   public double getLToneValue()
   {
      return mTargetToneValueLightestPoint;
   }

   /** Returns the Tone level at tone of the transition point, relative unit. */
   public double getTPToneValue()
   {
      return mCalculationData.getToneValueTransitionPoint_Rel();
   }

   /** Checks, if the TP tone level is not below the tone level of the lightest point. */
   public boolean isTPAdjustable()
   {
      double lightestToneValue = getLToneValue();
      double TPToneValue = getTPToneValue();

      // Equal values still count as adjustable.
      return (TPToneValue >= lightestToneValue);
   }

   /** Checks, if the TP gray level minus the margin is below the given minimum. */
   private boolean isTPBelowMinimum(double aMinimum, double aTPGray)
   {
      // True when the TP gray level, reduced by the margin, falls below the ink minimum.
      double minWithMargin = aTPGray - PS_TCurveModel.sTPBelowMinimumMargin;

      return (minWithMargin < aMinimum);
   }

   /**
    * De-/Activates the extended HL range for this channel.
    *
    * @param aEnable True to enable the extended HL range for this channel. False otherwise.
    * @return True if a curve was changed, otherwise false.
    */
   public boolean setExtendedHLRange(boolean aEnable)
   {
      PSC_TPressSyncStrategy adjustmentStrategy = iCurvesChangedHandler.getAdjustmentStrategy();
      PSC_TPressSyncCurve pressSyncCurve;
      boolean changed = false;
      boolean curEnable;

      for (PSC_TInk ink : iInks)
      {
         pressSyncCurve = adjustmentStrategy.getPressSyncCurve(ink);

         // A curve counts as extended when its advanced minimum shape is 10000 or more. Enabling
         // writes exactly 10000 and disabling writes 0.
         curEnable = (pressSyncCurve.getAdvancedMinimum().getShape() >= 10000);
         // Only inks whose state differs are rewritten. The strategy is handed back to the handler
         // only if at least one curve accepted the change.
         if (aEnable != curEnable)
            if (pressSyncCurve.setHLShape(aEnable ? 10000 : 0))
            {
               changed = true;
               adjustmentStrategy.setPressSyncCurve(ink, pressSyncCurve);
            }
      }
      if (changed)
         iCurvesChangedHandler.setAdjustmentStrategy(adjustmentStrategy);
      return changed;
   }

   /** Sets a single modified point at X: sLightestModPoint_X with the given Y value,
    *  if it differs from the current target curve. */
   private boolean setOneModifiedPoint(double aModifiedPoint_Y)
   {
      if(iToneSetupChannel == null)
         return false;

      int modify = 0;

      // A curve with two modification points is always reduced to one here.
      if (iTargetCurve.hasTwoModPoints())
         modify = 1;
      else
         if (Math.abs(mTargetToneValueLightestPoint - aModifiedPoint_Y) < sEpsilon && mTargetToneValueLightestPoint < sEpsilon)
            // The lightest print value is unchanged and nearly zero, nothing is modified.
            modify = 0;
         else
            modify = (Math.abs(mTargetToneValueLightestPoint - aModifiedPoint_Y) >= sEpsilon) ||
                  (Math.abs(mTargetToneLightestPoint - PSC_TTargetCurve.sLightestModPoint_X) >= sEpsilon) ? 1 : 0;

      if (modify != 0)
      {
         double tpPosX = 0;
         double tpPosY = 0;
         double modPointLightestToneValue = PSC_TTargetCurve.sLightestModPoint_X;
         // The first point is fixed at (0, 0) and the second holds the lightest modification
         // point.
         iToneSetupChannel.modifyTargetCurveWithTwoPoints(
               new PSC_TTransitionPoint(tpPosX, tpPosY),
               new PSC_TTransitionPoint(modPointLightestToneValue, aModifiedPoint_Y), 1);

         // Dropping to one point also switches off the extended HL range for every ink of the
         // channel.
         setExtendedHLRange(false);

         return true;
      }
      return false;
   }

   /** Returns the last determined optimal transition point tone. */
   public double getOptimalTransitionPointTone() {return mOptimalTPTone;}
   public void resetOptimalTransitionPointTone()
   {
      // -1 marks that no optimal tone has been determined.
      mOptimalTPTone = -1;
      modelOptionChanged(sChangeEvtChannel, null);
   }

   /** Sets the TP tone of the desired tone curve, keeping the lightest modification point. */
   public void changeDesiredToneTP(double aModifiedPoint_Y)
   {
      // The argument is used as the new TP tone. The current lightest point is passed back
      // unchanged.
      if (mCalculationData.setTwoModifiedPoints(mTargetToneLightestPoint, mTargetToneValueLightestPoint, aModifiedPoint_Y))
         iCurvesChangedHandler.RecalculatePressSyncCurves(Loc.translate("dgceditor.message.UPDATECURVES"));
   }

   /** Removes a modification at transition point. */
   public void setNoTransitionPointAdjustment()
   {
      // Keeps the lightest print value and drops the transition point.
      double aModifiedPoint_Y = mTargetToneValueLightestPoint;

      if(setOneModifiedPoint(aModifiedPoint_Y))
         iCurvesChangedHandler.RecalculatePressSyncCurves(Loc.translate("dgceditor.message.UPDATECURVES"));
   }

   /** Returns the measurement points  */
   public Point2D[] getMeasuredDesiredPoints(boolean yvalueIsTVI, boolean yvalueIsRel)
   {
      // May return null when no complete measurement or no patches exist.
      return yvalueIsTVI ? iDesiredPoints_TVI : (yvalueIsRel ? iDesiredPoints_Rel : iDesiredPoints);
   }
   public Point2D[] getMeasuredPoints(boolean yvalueIsTVI, boolean yvalueIsRel)
   {
      return yvalueIsTVI ? iMeasuredPoints_TVI : (yvalueIsRel ? iMeasuredPoints_Rel : iMeasuredPoints);
   }

   public Point2D[] getDesiredCurvePoints(boolean tviPoints, boolean showRelativeToPaper)
   {
      double x;
      double y;
      // The desired curve is sampled at 256 tone positions.
      double[] xValues = CAL_TCurveData.createXValues(256);
      String channelName = iToneSetupChannel.getChannelName();

      Point2D.Double[] desiredCurvePoints = new Point2D.Double[xValues.length];
      boolean isAbsolute = iToneSetupChannel.getMetric().isAbsolute();

      for (int inx = 0; inx < xValues.length; inx++)
      {
         desiredCurvePoints[inx] = new Point2D.Double();
         x = xValues[inx];
         y = iMeasurementHandle.getToneMeasurementDesiredValue(channelName, x);
         desiredCurvePoints[inx].x = x;
         // Conversion to paper-relative values only applies to absolute metrics. Relative ones are
         // already relative.
         if (isAbsolute && showRelativeToPaper)
            y = PS_TMetricFormat.AbsoluteToRelative(iToneSetupChannel.getMetric(), y, 0, getPaperRelativeSolid());
         desiredCurvePoints[inx].y = y;

         // The TVI is taken after any conversion, so it subtracts the tone from the value actually
         // shown.
         if (tviPoints)
            desiredCurvePoints[inx].y -= x;
      }

      return desiredCurvePoints;
   }

   // Change notifications ********************************************************************************************

   /** Registers PS_IModelChangedListener receivers */
   public void addModelOptionChangeListener(PS_IModelChangedListener listener)
   {
      mListeners.add(PS_IModelChangedListener.class, listener);
   }

   public void modelOptionChanged(String mode, Object aActiveEntry)
   {
      PS_IModelChangedListener listener;
      Object[] list = mListeners.getListenerList();

      // EventListenerList stores pairs of class and listener. Walking backwards in steps of two
      // notifies the most recently added listener first.
      for (int inx = list.length - 2; inx >= 0; inx -= 2)
      {
         if (list[inx] == PS_IModelChangedListener.class)
         {
            listener = (PS_IModelChangedListener) list[inx + 1];
            listener.modelOptionChanged(mode, aActiveEntry);
         }
      }
   }
}
