/*
 * Builds the data model behind a measurement-results panel. The constructor reads the
 * measurement's setup and keeps only the tone channels whose ink kind (process or spot) matches
 * the requested mode, wrapping each one in a channel model; a channel with several inks is held
 * aside and appended after the others. updateModelsAfterPSRecalc pairs each calculated result from
 * the recalculation handler with the channel model that holds its ink, creating curve models on
 * the first call and refreshing them on later ones. collectToneMeasurements turns each channel's
 * measured and desired points into string tables for display, and property-change events tell
 * listeners when curves have been recalculated.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculatedResults;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGrayMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneMeasurementChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLogic;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TNumericRange;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TToneMeasurements;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JPanel;

class PS_TMeasurementResultsModel extends JPanel
{
	/**
	 * Property names fired only by an update call of updateModelsAfterPSRecalc: the first carries
	 * the calculated-results array as its new value, the second has null old and new values.
	 */
	public static String			kPropertyReCalculatedCurves	= "RECALCULATED CURVESCHANGE";
	public static String			kPropertyChangesDesiredCurves	= "DESIRED CURVE CHANGE";

	private PS_TCMSProxy				mCMS;
	private PSC_IMeasurement			mMeasurement;
	private PSC_ISetup				mSetup;
	private PSC_TLogic				mLogic;
	private CToneMeasTables			mToneMeasurementTables;
	private boolean mProcessColors;
	/**
	 * Set by collectToneMeasurements when at least one channel model has measured data; an update
	 * call returns early while it is false.
	 */
	private boolean					mHasValisMeasurements;
	private boolean					mReadOnly;
	private PS_IPressSyncCurvesRecalculatedHandler	mRecalculateCurvesHandler;
	private boolean					mHasPressSyncProMode;	
	private boolean					mHasGrayMeasurements;
	private PSC_IGrayMeasurement	mGrayMeasurement;
	
	/**
	 * Parallel to mUsedToneMeasurements, index for index, holding only channels whose measurement
	 * was complete and readable; both feed the maximum Y value.
	 */
	private Vector<PSC_IToneSetupChannel> mUsedToneSetupChannels;
	private Vector<PSC_TToneMeasurements> mUsedToneMeasurements;

	/**
	 * Maximum standard deviation for an OK status, read from the setup and passed to every curve
	 * model.
	 */
	private double mMaxStd;
	/**
	 * Stays 0.0 when no channel had complete measurements, because the computation below is
	 * skipped.
	 */
	private double mMaxYValueAllChannels;
	private Vector<PS_TCurveModel> iCurveModels;
	private Vector<PS_TChannelModel> iChannelModels;
	/**
	 * The channel model with more than one ink; if several such channels exist, the last one seen
	 * is kept and appended at the end of iChannelModels.
	 */
	private PS_TChannelModel iCMYChannelModel;

	private PS_TMRViewChanger mViewChanger;

	public PS_TMeasurementResultsModel(PS_MeasurementFrame mf, final boolean isProcessCurves, final boolean incompleteCalc)
	{
		super();
		mReadOnly = mf.isReadOnly();
		mMeasurement = mf.getMeasurement();
		mRecalculateCurvesHandler = mf;
		mViewChanger = mf.getViewerChanger();

		mHasPressSyncProMode = mf.getParentDoc().hasPressSyncProMode();

		mSetup = null;
		mLogic = PSC_TLogic.CMYK;
		mCMS = mf.getParentDoc().getCMSProxy();
		this.mProcessColors = isProcessCurves;

		try
		{
			// An error-level exception ends construction before any channel model is built; a
			// warning is shown and construction goes on, with mLogic left at CMYK if getLogic was
			// not reached.
			mSetup = mMeasurement.getSetup();
			mLogic = mSetup.getLogic();
		}
		catch (PSC_TCurveSet.CPressSyncCalc_Exception exc)
		{
			if (exc.isError())
			{
				Msg.error(this, exc.getLocalizedMessage());
				return;
			}
			Msg.warning(this, exc.getLocalizedMessage());
		}
		
		if (mSetup == null)
			return;
		mMaxStd = mSetup.getMaximumStdStatusOK();

		mHasGrayMeasurements = false;
		mGrayMeasurement = null;
				
		// Failures reading gray data are ignored, leaving mHasGrayMeasurements false and possibly
		// mGrayMeasurement null.
		try
		{
			mGrayMeasurement = mMeasurement.getGrayMeasurement();
			mHasGrayMeasurements = mGrayMeasurement.isComplete();
		}
		catch (PSC_TCurveSet.CPressSyncCalc_Exception exc) { }
		
		
		iChannelModels = new Vector<>();
		boolean bHasMeasurements = false;
		mUsedToneSetupChannels = new Vector<>();
		mUsedToneMeasurements = new Vector<>();

		iCMYChannelModel = null;

		for (String channelName : mSetup.getToneSetupChannelNames())
		{
			PSC_IToneSetupChannel			channelSetup = null;			
			PSC_IToneMeasurementChannel	channelMeasurement = null;
			// Get channel setup and measurements
			try
			{
				channelSetup = mSetup.getToneSetupChannel(channelName);				
				channelMeasurement = mMeasurement.getToneMeasurementChannel(channelName);
			}
			catch (PSC_TCurveSet.CPressSyncCalc_Exception exc)
			{
				if (exc.isError())
				{
					Msg.error(this, exc.getLocalizedMessage());
					return;
				}
				Msg.warning(this, exc.getLocalizedMessage());
			}
			if (channelSetup == null)
				continue;
			final PSC_TInk inks[] = channelSetup.getInks();

			// check for process channel or not
			boolean isProcessChannel = false;			
			{
				// Zero or several inks count as process, and inks[0] is only read when there is
				// exactly one; a single spot ink therefore ends up in the spot-color model only.
				if (inks.length != 1 || mCMS.getCMSInk(inks[0]).isProcessInk()) // CCMYK or a single process ink
					isProcessChannel = true;
			}
			if (! (isProcessChannel == this.mProcessColors))
			{
				continue; // skip non-valid channels
			}

			// Incomplete or unreadable measurements only keep the channel out of the max-Y
			// calculation; its channel model is still built below.
			if (channelMeasurement != null && channelMeasurement.isComplete())
			{
				PSC_TToneMeasurements toneMeasurements;
				try
				{
					toneMeasurements = channelMeasurement.getMeasuredValues();

					mUsedToneMeasurements.add(toneMeasurements);					
					mUsedToneSetupChannels.add(channelSetup);
					bHasMeasurements = true;
				}
				catch (PSC_TCurveSet.CPressSyncCalc_Exception e) { }
			}

			PS_TChannelModel channelModel = new PS_TChannelModel(mCMS, channelSetup, mMeasurement, mRecalculateCurvesHandler, mReadOnly);
			
			// A channel with several inks is held aside so that it always ends up last in
			// iChannelModels.
			if (inks.length > 1) // CCMYK
			{
				iCMYChannelModel = channelModel;
			}
			else
				iChannelModels.add(channelModel);
		}

		if (iCMYChannelModel != null)
			iChannelModels.add(iCMYChannelModel) ;

		if (bHasMeasurements)
			mMaxYValueAllChannels = CAL_TZoomableCurvesPanel_DotCurves.getMaxYValue(mUsedToneSetupChannels, mUsedToneMeasurements);
		
		// The tables are built from the channel models, then updateModelsAfterPSRecalc(false)
		// creates a fresh curve-model list regardless of the valid-measurement flag that has just
		// been set.
		collectToneMeasurements();
		updateModelsAfterPSRecalc(false);
	}

	/**
	 * Every channel is asked, without stopping at the first true, so each one updates its modified
	 * points; the result is true if any channel reports a change.
	 */
	public boolean updateModifiedPointsAllDesiredCurves(boolean incrComplete) {
		boolean result = false;
		for (PS_TChannelModel channel : iChannelModels)
			if (channel.updateModifiedPointsDesiredCurve(incrComplete))
				result = true;
		return result;
	}

	public boolean isProcessColors() {
		return mProcessColors;
	}

	public PS_TMRViewChanger getViewChanger() {
		return mViewChanger;
	}
	
	public boolean isReadOnly() {
		return mReadOnly;
	}

	public PS_TCMSProxy getCMSHandler() {
		return mCMS;
	}

	public PSC_TLogic getLogic() {
		return mLogic;
	}
	
	public double getMaxStd() {
		return mMaxStd;
	}

	public PSC_IMeasurement getMeasurement() {
		return mMeasurement;
	}
	
	public boolean hasGrayMeasurements() {
		return mHasGrayMeasurements;
	}

	public PSC_IGrayMeasurement getGrayMeasurements() {
		return mGrayMeasurement;
	}


	public PS_IPressSyncCurvesRecalculatedHandler getRecalculateCurvesHandler() {
		return mRecalculateCurvesHandler;
	}

	public Vector<PS_TChannelModel> getChannelModels() {
		return iChannelModels;
	}

	public Vector<PS_TCurveModel> getCurveModels() {
		return iCurveModels;
	}
	
	/**
	 * THREE_C_K logic never reports pro mode, whatever the parent document says.
	 */
	public boolean hasPressSyncProMode() {
		if (mLogic == PSC_TLogic.THREE_C_K)
			return false;
		else
			return mHasPressSyncProMode;
	}

	public double getMaxYValueAllChannels()
	{
		return mMaxYValueAllChannels;
	}

	public boolean hasValidMeasurements() {
		return mHasValisMeasurements;
	}

	/**
	 * Linear search over the gray setup's inks; an ink counts as a CMY component only if it equals
	 * one of them.
	 */
	private boolean isCMYComponent(PSC_TInk ink)
	{
		// get gray definition
		final PSC_TInk inks[] = mSetup.getGraySetup().getInksInGray();
		for (PSC_TInk checkInk : inks)
		{
			if (ink.equals(checkInk))
				return true;
		}
		return false;
	}

	/**
	 * With bUpdate false, a new curve-model list is built, with one model for each matching result
	 * and channel. With true, existing models are matched by ink and refreshed, and events are
	 * fired afterwards. In both cases, each matching channel model's calculation data is updated
	 * from the result.
	 */
	public void updateModelsAfterPSRecalc(boolean bUpdate)
	{
		if (bUpdate && !hasValidMeasurements()) {
			return;
		}

		if (!bUpdate)
			iCurveModels = new Vector<>();

		final PSC_ICalculatedResults calcResults[] =
			mRecalculateCurvesHandler.getCalcResults();
		assert calcResults != null;

		if (mProcessColors) // CMYK channel
		{
			PSC_ICalculatedResults cmykSolidResult = null;
			// The composed solid result is set aside for the multi-ink channel model. Each
			// process-ink result updates every non-composed channel holding that ink, and results
			// for gray-component inks also fill the next slot of the three parallel arrays, in
			// result order.
			if (mLogic == PSC_TLogic.THREE_C_CMYK) {
				// allocate storage
				final int cmyInks = mSetup.getGraySetup().getInksInGray().length;
				final PSC_IToneSetupChannel channelSetups[] = new PSC_IToneSetupChannel[cmyInks];
				final double lValues[] = new double[cmyInks];
				final double transitionPoints[] = new double[cmyInks];

				// Starts at -1 so the first increment writes slot 0; for gray inks C, M and Y the
				// arrays have length 3 and pos runs 0, 1, 2.
				int pos = -1;

				for (PSC_ICalculatedResults calcRes : calcResults)
				{
					PSC_TInk calcResultInk = calcRes.getInk();
					if (calcResultInk.equals(PSC_TInk.CMYSolidComposedInk)) {
						cmykSolidResult = calcRes;
						continue;
					}
					if (!mCMS.getCMSInk(calcResultInk).isProcessInk()) continue;
					// check for all channels if they have an result for the calcResultsInk
					for (PS_TChannelModel channelModel : iChannelModels)
					{
						if (channelModel.isComposedInk()) continue;
						if (channelModel.containsInk(calcResultInk))
						{
							channelModel.getCalculationData().updateCalculationData(calcRes.getCalcResultInfo());

							PS_TChannelModel updateCMYChannelModel = null;
							if (iCMYChannelModel != null && (isCMYComponent(calcResultInk))) {
								pos++;
								assert pos < cmyInks;
								channelSetups[pos] = channelModel.getToneSetupChannel();
								lValues[pos] = channelModel.getLToneValue();
								transitionPoints[pos] = channelModel.getCalculationData().getToneValueTransitionPoint_Rel();
								// Only curve models of gray-component inks receive the multi-ink
								// channel model as their second link; others get null.
								updateCMYChannelModel = iCMYChannelModel;
							}

							if (bUpdate)
							{
								// search for updateModelData
								for (PS_TCurveModel curveModel : iCurveModels)
								{
									// The first curve model with an equal ink is refreshed; a
									// result whose ink has no curve model changes no curve model.
									if (curveModel.getInk().equals(calcResultInk))
									{
										curveModel.updateModelData(calcRes);
										break;
									}
								}
							}
							else // initialization
							{
								final PS_TCurveModel curveModel =
									new PS_TCurveModel(
										calcResultInk,
										mCMS,
										mRecalculateCurvesHandler,
										channelModel,
										updateCMYChannelModel,
										calcRes,
										mMaxStd,
										mReadOnly);
								iCurveModels.add(curveModel);
							}
						}
					}
				}

				// The multi-ink channel model's calculation data is updated from the composed
				// solid result plus the per-ink setups, L values and relative transition points
				// gathered in the loop.
				if (iCMYChannelModel != null)
					((PS_TChannelModel.CCMYCalculationData) iCMYChannelModel.getCalculationData()).
						updateCMYCalculationData(cmykSolidResult.getCalcResultInfo(), channelSetups, lValues, transitionPoints);
			}
			else // other logics
			{
				// Unlike the THREE_C_CMYK branch, only the first channel model containing the ink
				// is updated, and composed channels are not skipped.
				for (PSC_ICalculatedResults calcRes : calcResults)
				{
					PSC_TInk calcResultInk = calcRes.getInk();
					if (!mCMS.getCMSInk(calcResultInk).isProcessInk()) continue;

					// check for all channels if they have an result for the calcResultsInk
					PS_TChannelModel theModel = null;
					for (PS_TChannelModel channelModel : iChannelModels)
					{
						if (channelModel.containsInk(calcResultInk))
						{
							theModel = channelModel;
							theModel.getCalculationData().updateCalculationData(calcRes.getCalcResultInfo());
							break;
						}
					}
					if (bUpdate)
					{
						// search for updateModelData
						for (PS_TCurveModel curveModel : iCurveModels)
						{
							if (curveModel.getInk().equals(calcResultInk))
							{
								curveModel.updateModelData(calcRes);
								break;
							}
						}
					}
					else // initialization
					{
						assert theModel != null;
						final PS_TCurveModel curveModel =
							new PS_TCurveModel(
								calcResultInk,
								mCMS,
								mRecalculateCurvesHandler,
								theModel,
								null,
								calcRes,
								mMaxStd,
								mReadOnly);
						iCurveModels.add(curveModel);
					}
				}
			}
		}
		else // SPC channel
		{
			// Spot-color mode skips both the composed solid result and every process ink, leaving
			// only spot inks.
			for (PSC_ICalculatedResults calcRes : calcResults)
			{
				PSC_TInk calcResultInk = calcRes.getInk();
				if (calcResultInk.equals(PSC_TInk.CMYSolidComposedInk) || mCMS.getCMSInk(calcResultInk).isProcessInk()) continue;

				// channel model

				for (PS_TChannelModel channelModel : iChannelModels)
				{
					if (channelModel.isComposedInk()) continue;
					if (channelModel.containsInk(calcResultInk))
					{
						channelModel.getCalculationData().updateCalculationData(calcRes.getCalcResultInfo());

						if (bUpdate)
						{
							// search for updateModelData
							for (PS_TCurveModel curveModel : iCurveModels)
							{
								if (curveModel.getInk().equals(calcResultInk))
								{
									curveModel.updateModelData(calcRes);
									break;
								}
							}
						}
						else // initialization
						{
							final PS_TCurveModel curveModel =
								new PS_TCurveModel(
									calcResultInk,
									mCMS,
									mRecalculateCurvesHandler,
									channelModel,
									null,
									calcRes,
									mMaxStd,
									mReadOnly);
							iCurveModels.add(curveModel);
						}
					}
				}
			}
		}

		// Events fire only after all curve data is updated. The tables are rebuilt between the two
		// events, so listeners of the desired-curve event see tables that match the new results.
		if (bUpdate)
		{
			// notify consumers of curve models that have changed
			firePropertyChange(kPropertyReCalculatedCurves, null, calcResults);

			// update tone measurement to reflect absolute / relative view
{
			collectToneMeasurements();

			// so that relative curve models can update their measurement plots if current absolute reference changes
			firePropertyChange(kPropertyChangesDesiredCurves, null, null);
}
		}
	}

	public CToneMeasTables getToneMeasurementTables()
	{
		return mToneMeasurementTables;
	}

	/**
	 * One entry per channel model, in iChannelModels order. Each header list gives the column
	 * labels, and the desired and measured rows of the same channel line up with them, beginning
	 * with paper and ending with solid.
	 */
	class CToneMeasTables
	{
		ArrayList<ArrayList<String>> mHeaderNames; // in column direction
		Vector<ArrayList<String>> mDesiredVals; // row direction
		Vector<ArrayList<String>> mMeasuredVals; // row direction
	}

	/**
	 * The flag and the tables are reset before the null check, so a missing setup or measurement
	 * leaves empty tables and no valid measurements.
	 */
	private void collectToneMeasurements()
	{
		mHasValisMeasurements = false;
		mToneMeasurementTables = new CToneMeasTables();
		mToneMeasurementTables.mHeaderNames = new ArrayList<>();
		mToneMeasurementTables.mDesiredVals = new Vector<>();
		mToneMeasurementTables.mMeasuredVals = new Vector<>();
		if (mSetup == null || mMeasurement == null) return;
		for (PS_TChannelModel channelModel : iChannelModels)
		{
			final PSC_TMetric relativeMetric = channelModel.getMetric();		
			final PSC_TNumericRange relRange = channelModel.getToneSetupChannel().getRange(relativeMetric); 
			final int precision = channelModel.getToneSetupChannel().getMaximumFractionDigits(relativeMetric);

			// Percentage
			final NumberFormat nf = NumberFormat.getPercentInstance();
			nf.setMinimumFractionDigits(1);
			nf.setMaximumFractionDigits(1);

			// relative format
			final DecimalFormat fr = PS_TMetricFormat.getFormat(relativeMetric, relRange, precision, true);
			// Forcing the minimum to the maximum gives fixed decimals: for percent dot area with
			// precision 3, the format keeps 3 - 2 = 1 digit and multiplies by 100, so 0.405 shows
			// as "40.5%".
			fr.setMinimumFractionDigits(fr.getMaximumFractionDigits());

			// A whole-percent format used for test-chart measurements: precision 0 leaves no
			// fraction digits, so 0.42 shows as "42%".
			final DecimalFormat fr_300_100 =
				PS_TMetricFormat.getPercentDotAreaFormat(new PSC_TNumericRange(0.0, 1.0), 0);
			fr_300_100.setMinimumFractionDigits(fr_300_100.getMaximumFractionDigits());

			// absolute format
			final PSC_TMetric absoluteMetric = PS_TMetricFormat.getAbsoluteMetric(relativeMetric);
			final DecimalFormat fa =
				PS_TMetricFormat.getFormat(
					absoluteMetric, 
					channelModel.getToneSetupChannel().getRange(absoluteMetric), 
					channelModel.getToneSetupChannel().getMaximumFractionDigits(absoluteMetric),
					false); 
			fa.setMinimumFractionDigits(fa.getMaximumFractionDigits());


			final ArrayList<String> headerNames = new ArrayList<> ();
			headerNames.add(Loc.translate("dgceditor.results.PAPER"));

			final ArrayList<String> desiredArr;
			final ArrayList<String> measuredArr;


			if (channelModel.hasMeasuredData())
			{
				mHasValisMeasurements = true;
				
				// These absolute values fill the first and last cells of the measured row, in
				// parentheses.
				final double valuePaperAbs = channelModel.getPaper();
				final double valueSolidAbs = channelModel.getSolid();

				final Point2D[] desiredPoints = channelModel.getMeasuredDesiredPoints(false, false);
				final Point2D[] samplePoints = channelModel.getMeasuredPoints(false, false);

				// One header column for each measured sample, labelled by the sample's tone (X).
				for (Point2D p : samplePoints)
					headerNames.add(nf.format(p.getX()));

				// Desired & Measured Curves

				desiredArr = new ArrayList<>(desiredPoints.length);
				measuredArr = new ArrayList<>(samplePoints.length);

				// desired values, no paper and solid point
				desiredArr.add("");
				for (Point2D p : desiredPoints)
				{
					desiredArr.add(fr.format(p.getY()));
				}
				desiredArr.add("");

				// measured values, with paper and solid point
				measuredArr.add("(" + fa.format(valuePaperAbs) + ")");
				for (Point2D p : samplePoints)
				{
					// Test-chart measurements are shown in whole percent, whatever the channel's
					// metric.
					if (mMeasurement.getType() == PSC_IMeasurement.Type.TEST_CHART)
						measuredArr.add(fr_300_100.format(p.getY()));
					else
						measuredArr.add(fr.format(p.getY()));
				}
				measuredArr.add("(" + fa.format(valueSolidAbs) + ")");
			}
			else
			{
				// With no measured data, each row has two cells, matching the PAPER and SOLID
				// headers added around this branch.
				desiredArr = new ArrayList<>(2);
				measuredArr = new ArrayList<>(2);
				desiredArr.add("");
				measuredArr.add("--");

				desiredArr.add("");
				measuredArr.add("--");
			}
			headerNames.add(Loc.translate("dgceditor.results.SOLID"));

			// sync build up array outside of if-case, solid and paper
			mToneMeasurementTables.mHeaderNames.add(headerNames); 
			mToneMeasurementTables.mDesiredVals.add(desiredArr);
			mToneMeasurementTables.mMeasuredVals.add(measuredArr);
		}
	}
}
