package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculatedResults;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TNumericRange;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TScreenInfo;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TUnitFormat;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.swing.event.EventListenerList;

/**
 * For storing the calculated data
 * 
 */
public class PS_TCurveModel
{
	private EventListenerList					mListeners					= new EventListenerList();

	/** the ink for which this is the model */
	private PSC_TInk									iInk;
	/** The ink color */
	private java.awt.Color							iInkColor;
	/** Local translated ink name */
	private String										iInkName;
	private PS_TChannelModel						mSingleChannelModel	= null;
	private PS_TChannelModel						mComposedChannelModel = null;
	private PSC_TPressSyncCurve					mOldCurve						= null;
	private PSC_TPressSyncCurve					mNewCurve						= null; // obtained with calculate
	private Point2D[]									mToneAndGrayCompensationPoints = null; // obtained with calculate
	private Point2D[]									mToneCompensationPoints = null; // obtained with calculate
	private Point2D[]									mGrayCompensationPoints = null; // obtained with calculate
	/** true if valid results are available for this channel **/
	private boolean									mResultIsValid 			= false;

	/** for formatting the tone values */
	private BG_TUnitFormat							iToneFormat;
	/** for formatting the gray levels */
	private BG_TUnitFormat							iGrayLevelFormat;
	/** for formatting the tone values */
	private BG_TUnitFormat							iToneValueFormat;
	/** for formatting the relative metric values */
	private BG_TDecimalRangeFormat				iPrintUnitFormat;
	/** for formatting the absolute verions of the relative metric values */
	private BG_TDecimalRangeFormat				iPrintUnitAbsoluteFormat;
	/** The absolute version name of the unit name */
	private String										iPrintUnitAbsoluteName;

	private PSC_TMetric								iMetric;

	/** store it here for view access to it */
	private double										mStdUpperMargin;

	/** used for nearly equal double values in the GP form */
	private static double							sEpsilon						= 0.00001;

	/** Margin for Below Minimum. When TP is below levelMin + margin, the message should be displayed. */
	public static double							sTPBelowMinimumMargin	= 0.002;

	private PS_IPressSyncCurvesRecalculatedHandler iCurvesChangedHandler;

	/** When this option is set, the complete model of this ink is read-only */
	private boolean									iReadOnly;

	/**
	 * The selected ink
	 * 
	 * @param aInk
	 *           the ink for which this is the model
	 * @param aCMS
	 *           provides the ink color and the UI ink name
	 */
	public PS_TCurveModel(PSC_TInk           				aInk,
	               PS_TCMSProxy                                     aCMS, 
						PS_IPressSyncCurvesRecalculatedHandler aCurvesChangedHandler, 
						PS_TChannelModel         channelModelForTPDetailsInEditPluginRange, 
						PS_TChannelModel         channelModelForTPDetailsInPVModel, 
						PSC_ICalculatedResults   results,
						double                   aStdUpperMargin, 
						boolean                  aReadOnly)


	{
		// first assignments
		iReadOnly            = aReadOnly;
		mStdUpperMargin      = aStdUpperMargin;
		iCurvesChangedHandler = aCurvesChangedHandler;
		mSingleChannelModel  = channelModelForTPDetailsInEditPluginRange;
		mComposedChannelModel = channelModelForTPDetailsInPVModel;
		iInk                 = aInk;
		// Ink color and UI name are fetched once here; later changes in the CMS proxy are not
		// picked up.
		iInkColor            = aCMS.getColor(iInk);
		String lInkNameUntranslated = aCMS.getUIInkName(aInk);
		// Capitalises only the first character; an empty ink name makes substring(0, 1) throw.
		iInkName = lInkNameUntranslated.substring(0, 1).toUpperCase() + lInkNameUntranslated.substring(1);

		// set formats
		setPrintUnitFormat();
		// With null results the model starts with no curves and mResultIsValid false until
		// updateModelData is called.
		if (results != null)
		{
			updateModelData(results);
		}
	}

	PS_TChannelModel getSingleChannelModel()
	{
		return mSingleChannelModel;
	}

	/** 
	 * @return true if some part of the transition point adjustment may be changed by the user.
	 */
	boolean isTPAdjustable()
	{
		// Requires a non-null single channel model, as do the other getters that read its
		// calculation data.
		return (getSingleChannelModel().isTPAdjustable());
	}

	/** clear curves, and copy all of them */
	public void updateModelData(PSC_ICalculatedResults aResults)
	{
		// initialize member fields
		mResultIsValid                 = false;
		mOldCurve                      = null;
		mNewCurve                      = null;
		mToneAndGrayCompensationPoints = null;
		mToneCompensationPoints        = null;
		mGrayCompensationPoints        = null;

		// check input parameter ink
		PSC_TInk lInk = aResults.getInk();
		// Only checked when assertions are enabled; otherwise results for another ink are copied
		// without complaint.
		assert iInk.equals(lInk);

		// get curves and points
		mOldCurve = aResults.getUsedPressSyncCurve();
		mResultIsValid = aResults.isValid();
		if (mResultIsValid)
		{
			mNewCurve                      = aResults.getPressSyncCurve();
			mToneAndGrayCompensationPoints = aResults.getToneAndGrayCompensationPoints();
			mToneCompensationPoints        = aResults.getToneCompensationPoints();
			mGrayCompensationPoints        = aResults.getGrayCompensationPoints();
		}

		// reset the user interface
		modelOptionChanged("PropType_AdjustmentCurvesChanged", null);
	}

	public boolean hasValidResult()
	{
		return mResultIsValid;
	}

	boolean isReadOnly()
	{
		return iReadOnly;
	}

	public PSC_TScreenInfo getScreenInfo()
	{
		// The single channel model wins when both exist; null only when neither is set.
		if (mSingleChannelModel != null)
			return (mSingleChannelModel.getScreenInfo());
		else if (mComposedChannelModel != null)
			return (mComposedChannelModel.getScreenInfo());
		else
		{
			return (null);
		}
	}

	public PSC_TInk getInk()
	{
		return iInk;
	}

	public Color getInkColor()
	{
		return iInkColor;
	}

	public String getInkName()
	{
		return iInkName;
	}

	double getMaxStd()
	{
		return mStdUpperMargin;
	}

	public PSC_TPressSyncCurve getOldPSCurve()
	{
		return mOldCurve;
	}

	/** might return null */
	public PSC_TPressSyncCurve getNewPSCurve()
	{
		return mNewCurve;
	}


	/**
	 * @param aNewCurve
	 *           might be null
	 * @return Name without overridden min/max
	 */
	public static String getPSCurveBasicName(PSC_TPressSyncCurve aNewCurve)
	{
		if (aNewCurve != null)
		{
			return aNewCurve.getBasicPressSyncCurveLabelNoMinMax();
		}
		else
			return "--";
	}

	/**
	 * @param aNewCurve
	 *           might be null
	 * @return Only overridden min/max parameters
	 */
	public static String getPSCurveAdvancedName(PSC_TPressSyncCurve aNewCurve)
	{
		if (aNewCurve != null)
		{
			return aNewCurve.getPressSyncCurveLabelExtraParams();
		}
		else
			return "";
	}

	public Point2D[] getAdjustedPointsFinal()
	{
		return mToneAndGrayCompensationPoints;
	}

	public Point2D[] getAdjustedPointsTone()
	{
		return mToneCompensationPoints;
	}

	public Point2D[] getAdjustedPointsGray()
	{
		return mGrayCompensationPoints;
	}

	public double getDesiredToneTransitionPoint()
	{
		return (mSingleChannelModel.getDesiredToneTransitionPoint());
	}

	public double getAdjustedToneTransitionPoint()
	{
		return (mSingleChannelModel.getCalculationData().getAdjustedToneTransitionPoint());
	}

	public double getToneValueTransitionPoint()
	{
		return mSingleChannelModel.getCalculationData().getToneValueTransitionPoint_Abs();
	}

	public double getGrayValueTransitionPoint()
	{
		return mSingleChannelModel.getCalculationData().getGrayValueTransitionPoint();
	}

	public double getMinimumGrayLevel()
	{
		return mSingleChannelModel.getCalculationData().getMinimumGrayLevel();
	}


	public double getTPToneValue()
	{
		return (mSingleChannelModel.getCalculationData().getToneValueTransitionPoint_Rel());
	}

	private void setPrintUnitFormat()
	{
		PSC_TNumericRange lValueRange = new PSC_TNumericRange(0.0, 1.0);
		int               lValueDigits = 2;
		PSC_TMetric lMetric = mSingleChannelModel.getMetric();
		iMetric = lMetric;
		// The first switch formats the channel's own metric and maps each relative metric to its
		// absolute counterpart in lMetric: PERCENT_DOT_AREA to DENSITY, PERCENT_DELTA_E to
		// DELTA_E, SCTV to CTV. Relative metrics keep the 0.0 to 1.0 range with 4 digits.
		switch (mSingleChannelModel.getMetric())
		{
			case DENSITY:
				lValueRange = new PSC_TNumericRange(0.0, 10.0);
				lValueDigits = 2;
				break;

			case PERCENT_DOT_AREA:
				lMetric = PSC_TMetric.DENSITY;
				lValueDigits = 4;
				break;

			case CTV:
			case DELTA_E:
				lValueRange = new PSC_TNumericRange(0.0, 200.0);
				lValueDigits = 2;
				break;
			case PERCENT_DELTA_E:
				lMetric = PSC_TMetric.DELTA_E;
				lValueDigits = 4;
				break;

			case SCTV:
				lMetric = PSC_TMetric.CTV;
				lValueDigits = 4;
				break;

			default:
				break;
		}
		iPrintUnitFormat = PS_TMetricFormat.getFormat(mSingleChannelModel.getMetric(), lValueRange, lValueDigits, true);


		// The range is reset because the second switch only overrides it for DENSITY, CTV and
		// DELTA_E; any other absolute metric gets 0.0 to 1.0 and the digit count left by the first
		// switch.
		lValueRange = new PSC_TNumericRange(0.0, 1.0);
		switch (lMetric)
		{
			case DENSITY:
				lValueRange = new PSC_TNumericRange(0.0, 10.0);
				lValueDigits = 2;
				break;

			case CTV:
			case DELTA_E:
				lValueRange = new PSC_TNumericRange(0.0, 200.0);
				lValueDigits = 2;
				break;
			default:
				break;
		}
		iPrintUnitAbsoluteFormat = PS_TMetricFormat.getFormat(lMetric, lValueRange, lValueDigits, true);
		iPrintUnitAbsoluteName = lMetric.getMetricName();
		// The metric name must be non-empty, since substring(0, 1) throws
		// StringIndexOutOfBoundsException on an empty string.
		iPrintUnitAbsoluteName = iPrintUnitAbsoluteName.substring(0, 1).toUpperCase() + iPrintUnitAbsoluteName.substring(1);

		// gray levels and tone values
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

	public PSC_TMetric getMetric()
	{
		return iMetric;
	}

	public BG_TUnitFormat getToneFormat()
	{
		return iToneFormat;
	}

	public BG_TUnitFormat getToneValueFormat()
	{
		return iToneValueFormat;
	}

	public BG_TUnitFormat getGrayLevelFormat()
	{
		return iGrayLevelFormat;
	}

	public BG_TDecimalRangeFormat getPrintUnitFormat()
	{
		return iPrintUnitFormat;
	}

	public BG_TDecimalRangeFormat getAbsPrintUnitFormat()
	{
		return iPrintUnitAbsoluteFormat;
	}

	public String getAbsPrintUnitName()
	{
		return iPrintUnitAbsoluteName;
	}

	public boolean hasToneReversal()
	{
		return (mSingleChannelModel.getCalculationData().hasToneReversal());
	}


	public double getSuggestedMaximum()
	{
		return mSingleChannelModel.getCalculationData().getSuggestedMaximum();
	}

	public double getMeasuredToneDarkestPoint()
	{
		return mSingleChannelModel.getCalculationData().getMeasuredToneDarkestPoint();
	}

	/**
	 * Returns true if the transition point is below the given minimum node + margin.
	 * 
	 * @param aMinimum
	 *           New minimum node
	 */
	private boolean isTPBelowMinimum(double aMinimum)
	{
		// The margin makes a transition point count as below the minimum slightly early. For
		// example, gray TP 0.150 and minimum 0.149 give 0.150 - 0.002 = 0.148 < 0.149, so true.
		return (getGrayValueTransitionPoint() - sTPBelowMinimumMargin < aMinimum);
	}

	public boolean isTPBelowMinimum()
	{
		double lMinimum = getMinimumGrayLevel();
		return isTPBelowMinimum(lMinimum);
	}

	/**
	 * @param aMinimum
	 *           the desired minimum
	 * @return true when something changed, false when nothing changed
	 */
	private boolean setMinimumGrayLevel(double aMinimum)
	{
		// check last value change
		double lMinimumOld = mSingleChannelModel.getCalculationData().getMinimumGrayLevel();
		if (Math.abs(lMinimumOld - aMinimum) < sEpsilon)
		{
			// nothing changed
			return false;
		}

		PSC_TPressSyncStrategy lPressSyncStrategy = iCurvesChangedHandler.getAdjustmentStrategy();
		PSC_TPressSyncCurve lPSCurve = lPressSyncStrategy.getPressSyncCurve(iInk);
		// The curve is edited and then written back to the strategy, and the strategy is handed
		// back to the handler; the change reaches the handler only through setAdjustmentStrategy.
		lPSCurve.setMinimum(aMinimum);
		lPressSyncStrategy.setPressSyncCurve(iInk, lPSCurve);
		iCurvesChangedHandler.setAdjustmentStrategy(lPressSyncStrategy);
		return true;
	}

	/**
	 * The new minimum is set in the PressSyncStrategy of the parent PluginRange Model. The change of strategy can cause
	 * a new set of PressSyncCurves to be used. The new curves are stored in this Model.
	 * 
	 * @param aMinimum
	 *           tone value node [0.0 - 1.0]
	 */
	public void changeMinimumGrayLevel(double aMinimum)
	{
		// Read before the change so the branches below can compare the transition point against
		// both the old and the new minimum.
		double lMinimumOld = getMinimumGrayLevel();

		// calculate update
		boolean lSomethingChanged = setMinimumGrayLevel(aMinimum);
		if (lSomethingChanged)
		{
			// A minimum that now lies above the transition point switches off transition point
			// adjustment; a minimum that no longer does so restores the optimal transition point.
			// Only the remaining case asks the handler for a recalculation here.
			if (isTPBelowMinimum(aMinimum))
			{
				if (mSingleChannelModel != null) mSingleChannelModel.setNoTransitionPointAdjustment();
				if (mComposedChannelModel != null) mComposedChannelModel.setNoTransitionPointAdjustment();
			}
			else if (isTPBelowMinimum(lMinimumOld))
			{
				if (mSingleChannelModel != null) mSingleChannelModel.changeToOptimalTransitionPointTone();
				if (mComposedChannelModel != null) mComposedChannelModel.changeToOptimalTransitionPointTone();
			}
			else
			{
				// Recalculation runs only when the transition point stays clear of both the old
				// and the new minimum.
				iCurvesChangedHandler.RecalculatePressSyncCurves(Loc.translate("dgceditor.message.UPDATECURVES"));
			}
		}
	}

	/**
	 * @return Returns the keep0.
	 */
	public double getKeep0()
	{
		return (iCurvesChangedHandler.getAdjustmentStrategy().getPressSyncCurve(iInk).getAdvancedMinimum().getKeep0());
	}

	/**
	 * The new white point is set in the PressSyncCurve.
	 * 
	 * @param aKeep0
	 *           tone value
	 * @return true when something changed, false when nothing changed
	 */
	public boolean setKeep0(double aKeep0)
	{
		PSC_TPressSyncStrategy lPressSyncStrategy = iCurvesChangedHandler.getAdjustmentStrategy();
		PSC_TPressSyncCurve lPressSyncCurve = lPressSyncStrategy.getPressSyncCurve(iInk);
		double lKeep0Old = lPressSyncCurve.getAdvancedMinimum().getKeep0();
		// Values closer than sEpsilon count as equal, for example 0.5 and 0.500005, and then
		// nothing is written.
		boolean lChanged = Math.abs(lKeep0Old - aKeep0) >= sEpsilon;

		if (lChanged)
		{
			lPressSyncCurve.setKeep0(aKeep0);
			lPressSyncStrategy.setPressSyncCurve(iInk, lPressSyncCurve);
			iCurvesChangedHandler.setAdjustmentStrategy(lPressSyncStrategy);
		}

		return lChanged;
	}

	/**
	 * The new white point is set in the PressSyncCurve. When something changed, the PressSyncCurves are recalculated.
	 * 
	 * @param aKeep0
	 *           tone value
	 */
	public void changeKeep0(double aKeep0)
	{
		boolean something_changed = setKeep0(aKeep0);
		if (something_changed)
		{
			// calculate update and update UI
			iCurvesChangedHandler.RecalculatePressSyncCurves(Loc.translate("dgceditor.message.UPDATECURVES"));
		}
	}

	/**
	 * @return Returns the absolute metric of the maximum gray level, as it was set by the user.
	 */
	public double getMaximumGrayLevelFromUser()
	{
		double lAbsMetricMaximumFromUser = 1.0;

		PSC_TPressSyncStrategy lPressSyncStrategy = iCurvesChangedHandler.getAdjustmentStrategy();
		PSC_TPressSyncCurve lPressSyncCurve = lPressSyncStrategy.getPressSyncCurve(iInk);
		// This is the maximum stored in the strategy curve, not a value from the last calculation.
		lAbsMetricMaximumFromUser = lPressSyncCurve.getMaximum();

		return (lAbsMetricMaximumFromUser);
	}


	/**
	 * The new maximum is set in the PressSyncCurve.
	 * 
	 * @param aMaximum
	 *           the desired maximum
	 * @return true when something changed, false when nothing changed
	 */
	private boolean setMaximumGrayLevel(double aMaximum)
	{
		PSC_TPressSyncStrategy lPressSyncStrategy = iCurvesChangedHandler.getAdjustmentStrategy();
		PSC_TPressSyncCurve lPressSyncCurve = lPressSyncStrategy.getPressSyncCurve(iInk);
		double lMaximumOld = lPressSyncCurve.getMaximum();
		// Same tolerance as for keep0; an unchanged maximum leaves the strategy untouched and
		// makes changeMaximumGrayLevel skip recalculation.
		boolean lChanged = Math.abs(lMaximumOld - aMaximum) >= sEpsilon;

		if (lChanged)
		{
			lPressSyncCurve.setMaximum(aMaximum);
			lPressSyncStrategy.setPressSyncCurve(iInk, lPressSyncCurve);
			iCurvesChangedHandler.setAdjustmentStrategy(lPressSyncStrategy);
		}

		return lChanged;
	}


	/**
	 * The new maximum is set in the PressSyncCurve. When something changed, the PressSyncCurves are recalculated.
	 * 
	 * @param aMaximum
	 *           the desired maximum
	 */
	public void changeMaximumGrayLevel(double aMaximum)
	{
		boolean something_changed = setMaximumGrayLevel(aMaximum);
		if (something_changed)
		{
			// calculate update and update UI
			iCurvesChangedHandler.RecalculatePressSyncCurves(Loc.translate("dgceditor.message.UPDATECURVES"));
		}
	}

	// absolute darkest
	public double getOriginalToneDarkestPoint()
	{
		return mSingleChannelModel.getCalculationData().getMeasuredToneDarkestPoint();
	}

	public double getDensityDarkestPoint()
	{
		return mSingleChannelModel.getCalculationData().getDensityDarkestPoint();
	}

	public double getToneValueLightestPoint_Abs()
	{
		return mSingleChannelModel.getToneValueLightestPoint_Abs();
	}

	/**
	 * Sets the ExtendedHLRange property in the single channel model.
	 * 
	 * @param enabled
	 * @return true when something changed, false when nothing changed
	 */
	public boolean setExtendedHLRange(boolean enabled)
	{
		// Returns whatever the single channel model reports as changed; changeExtendedHLRange
		// recalculates only on true.
		return (mSingleChannelModel.setExtendedHLRange(enabled));
	}

	/**
	 * The new value (extended) is set in the model. When something changed, the PressSyncCurves are recalculated.
	 */
	public void changeExtendedHLRange(boolean enabled)
	{
		boolean something_changed = setExtendedHLRange(enabled);
		if (something_changed)
		{
			// calculate update and update UI
			iCurvesChangedHandler.RecalculatePressSyncCurves(Loc.translate("dgceditor.message.UPDATECURVES"));
		}
	}

	public boolean hasExtendedShapeRange(boolean enabled)
	{
		PSC_TPressSyncCurve lPressSyncCurve = iCurvesChangedHandler.getAdjustmentStrategy().getPressSyncCurve(iInk);
		boolean lExtended = lPressSyncCurve.getAdvancedMinimum().getShape() >= 10000;
		boolean lShifted = lPressSyncCurve.getAdvancedMinimum().getShape() >= 10000;
		return enabled ? lExtended : lShifted;
	}

	/**
	 * The new desired tone transition point value is passed to the single and composed channel models.
	 * 
	 * @param aNewSetTP
	 *           tone value
	 */
	public void changeDesiredToneTP(double aNewSetTP)
	{
		// Either channel model may be null; each present one receives the same value.
		if (mSingleChannelModel != null) mSingleChannelModel.changeDesiredToneTP(aNewSetTP);
		if (mComposedChannelModel != null) mComposedChannelModel.changeDesiredToneTP(aNewSetTP);
	}

	/**
	 * Adds a model update listener
	 * 
	 * @param aListener
	 *           <code>PS_IModelChangedListener</code>
	 */
	public void addModelOptionChangeListener(PS_IModelChangedListener aListener)
	{
		mListeners.add(PS_IModelChangedListener.class, aListener);
	}

	/**
	 * Fires an event to all binded listeners
	 */
	public void modelOptionChanged(String aProp, Object aValue)
	{
		Object[] listeners = mListeners.getListenerList();
		// EventListenerList stores class/listener pairs in one array, so the loop steps by two and
		// the most recently added listener is notified first.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == PS_IModelChangedListener.class)
			{
				((PS_IModelChangedListener)listeners[i + 1]).modelOptionChanged(aProp, aValue);
			}
		}
	}

	/** Changes of Strategy like choosen targets, max TV */
	public static String						sChangeEvtAdjustment				= "ADJUSTMENT_CHANGED";

}
