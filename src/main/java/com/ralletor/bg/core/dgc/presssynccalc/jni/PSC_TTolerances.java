/*
 * Holds the thresholds used to judge print measurements: per-ink solid density, solid delta E and
 * tone-value tolerances in an insertion-ordered map keyed by ink, six gray-balance limits, and two
 * integer delta E function selectors. Every threshold uses kNoToleranceSet (-1.0) to mean "not
 * set". Each out-of-tolerance check returns false when its threshold is unset or the measurement
 * equals PSC_TVerificationData.kValueNotAvailable. The has* queries scan the map or the
 * gray-balance limits to tell whether any tolerance of a kind is set. The CMY and RGB group
 * getters return the largest per-ink value, and the group setters write one value into each ink of
 * the group already in the map.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PSC_TTolerances
{
	/**
	 * Thresholds for one ink. The fields are public because the outer class's per-ink and group
	 * setters write them in place on the map entry rather than replacing the object.
	 */
	public static class CTolerancesOneChannel
	{
		public double mDensityTolerance;
		public double mDeltaETolerance;
		/**
		 * May be null, since the outer per-ink setters create channels without tone tolerances.
		 * Entries equal to kNoToleranceSet count as unset. The array passed in is stored as is,
		 * not copied.
		 */
		public double[] mToneValueTolerances;

		public CTolerancesOneChannel(double inDensityTolerance, double inDeltaETolerance, double[] inToneValueTolerances)
		{
			mDensityTolerance = inDensityTolerance;
			mDeltaETolerance = inDeltaETolerance;
			mToneValueTolerances = inToneValueTolerances;
		}

		/**
		 * Strictly greater-than with no epsilon: with a tolerance of 0.10, a failure of 0.10
		 * passes and 0.11 fails. This differs from the gray-balance checks, which widen the limit.
		 */
		public boolean IsOutOfDensityTolerance(double measurementFailure)
		{
			boolean returnValue = false;
			// Only a threshold exactly equal to the -1.0 sentinel counts as unset; any other
			// value, including other negatives, is compared against the measurement.
			if ((mDensityTolerance != kNoToleranceSet) && (measurementFailure != PSC_TVerificationData.kValueNotAvailable))
			{
				returnValue = (measurementFailure > mDensityTolerance);
			}
			return returnValue;
		}

		public boolean IsOutOfDeltaETolerance(double measurementFailure)
		{
			boolean returnValue = false;
			if ((mDeltaETolerance != kNoToleranceSet) && (measurementFailure != PSC_TVerificationData.kValueNotAvailable))
			{
				returnValue = (measurementFailure > mDeltaETolerance);
			}
			return returnValue;
		}

		/**
		 * Returns true at the first entry that is not kNoToleranceSet. A null array, an empty
		 * array, or an array whose every entry is -1.0 gives false.
		 */
		public boolean hasToneValueTolerances()
		{
			boolean hasTolerances = false;
			if (null != mToneValueTolerances)
			{
				for (double tolerance : mToneValueTolerances)
				{
					if (tolerance != kNoToleranceSet)
					{
						hasTolerances = true;
						break;
					}
				}
			}
			return hasTolerances;
		}

		public boolean hasInkSolidDeltaETolerances()
		{
			return mDeltaETolerance != kNoToleranceSet;
		}

		public boolean hasInkSolidDensityTolerances()
		{
			return mDensityTolerance != kNoToleranceSet;
		}

		/**
		 * True if any of the three kinds (tone values, solid delta E, solid density) has a set
		 * threshold; the outer hasTolerances uses this per ink.
		 */
		public boolean hasChannelTolerances()
		{
			return hasToneValueTolerances() || hasInkSolidDeltaETolerances() || hasInkSolidDensityTolerances();
		}
	}

	/**
	 * Six gray-balance limits, each paired with a getter and an out-of-tolerance check below. All
	 * are assigned only through setGrayScaleTolerances, which the constructor also calls.
	 */
	public static class CGrayScaleTolerances
	{
		private double mGrayBalanceToleranceAvgWeightedDeltaL_K;
		private double mGrayBalanceToleranceMaxWeightedDeltaL_K;
		private double mGrayBalanceToleranceAvgWeightedDeltaL_CMY;
		private double mGrayBalanceToleranceMaxWeightedDeltaL_CMY;
		private double mGrayBalanceToleranceAvgWeightedDeltaCh_CMY;
		private double mGrayBalanceToleranceMaxWeightedDeltaCh_CMY;

		public double getGrayBalanceToleranceAvgWeightedDeltaL_K()
		{
			return mGrayBalanceToleranceAvgWeightedDeltaL_K;
		}

		public double getGrayBalanceToleranceMaxWeightedDeltaL_K()
		{
			return mGrayBalanceToleranceMaxWeightedDeltaL_K;
		}

		public double getGrayBalanceToleranceAvgWeightedDeltaL_CMY()
		{
			return mGrayBalanceToleranceAvgWeightedDeltaL_CMY;
		}

		public double getGrayBalanceToleranceMaxWeightedDeltaL_CMY()
		{
			return mGrayBalanceToleranceMaxWeightedDeltaL_CMY;
		}

		public double getGrayBalanceToleranceAvgWeightedDeltaCh_CMY()
		{
			return mGrayBalanceToleranceAvgWeightedDeltaCh_CMY;
		}

		public double getGrayBalanceToleranceMaxWeightedDeltaCh_CMY()
		{
			return mGrayBalanceToleranceMaxWeightedDeltaCh_CMY;
		}

		/**
		 * Same sentinel rules as the channel checks, but the limit is widened by
		 * kToleranceGrayScaleEpsilon: with a tolerance of 1.0, a measurement must exceed 1.05 to
		 * fail, so 1.04 passes. The five checks that follow work the same way on their own limits.
		 */
		public boolean IsOutOfTolerance_AvgWeightedDeltaL_K(double measurementFailure)
		{
			boolean returnValue = false;
			if ((mGrayBalanceToleranceAvgWeightedDeltaL_K != kNoToleranceSet)
					&& (measurementFailure != PSC_TVerificationData.kValueNotAvailable))
			{
				returnValue = (measurementFailure > (mGrayBalanceToleranceAvgWeightedDeltaL_K + kToleranceGrayScaleEpsilon));
			}
			return returnValue;
		}

		public boolean IsOutOfTolerance_MaxWeightedDeltaL_K(double measurementFailure)
		{
			boolean returnValue = false;
			if ((mGrayBalanceToleranceMaxWeightedDeltaL_K != kNoToleranceSet)
					&& (measurementFailure != PSC_TVerificationData.kValueNotAvailable))
			{
				returnValue = (measurementFailure > (mGrayBalanceToleranceMaxWeightedDeltaL_K + kToleranceGrayScaleEpsilon));
			}
			return returnValue;
		}

		public boolean IsOutOfTolerance_AvgWeightedDeltaL_CMY(double measurementFailure)
		{
			boolean returnValue = false;
			if ((mGrayBalanceToleranceAvgWeightedDeltaL_CMY != kNoToleranceSet)
					&& (measurementFailure != PSC_TVerificationData.kValueNotAvailable))
			{
				returnValue = (measurementFailure > (mGrayBalanceToleranceAvgWeightedDeltaL_CMY + kToleranceGrayScaleEpsilon));
			}
			return returnValue;
		}

		public boolean IsOutOfTolerance_MaxWeightedDeltaL_CMY(double measurementFailure)
		{
			boolean returnValue = false;
			if ((mGrayBalanceToleranceMaxWeightedDeltaL_CMY != kNoToleranceSet)
					&& (measurementFailure != PSC_TVerificationData.kValueNotAvailable))
			{
				returnValue = (measurementFailure > (mGrayBalanceToleranceMaxWeightedDeltaL_CMY + kToleranceGrayScaleEpsilon));
			}
			return returnValue;
		}

		public boolean IsOutOfTolerance_AvgWeightedDeltaCh_CMY(double measurementFailure)
		{
			boolean returnValue = false;
			if ((mGrayBalanceToleranceAvgWeightedDeltaCh_CMY != kNoToleranceSet)
					&& (measurementFailure != PSC_TVerificationData.kValueNotAvailable))
			{
				returnValue = (measurementFailure > (mGrayBalanceToleranceAvgWeightedDeltaCh_CMY + kToleranceGrayScaleEpsilon));
			}
			return returnValue;
		}

		public boolean IsOutOfTolerance_MaxWeightedDeltaCh_CMY(double measurementFailure)
		{
			boolean returnValue = false;
			if ((mGrayBalanceToleranceMaxWeightedDeltaCh_CMY != kNoToleranceSet)
					&& (measurementFailure != PSC_TVerificationData.kValueNotAvailable))
			{
				returnValue = (measurementFailure > (mGrayBalanceToleranceMaxWeightedDeltaCh_CMY + kToleranceGrayScaleEpsilon));
			}
			return returnValue;
		}

		/**
		 * Tests all six limits without stopping early; the result is true if at least one is not
		 * kNoToleranceSet.
		 */
		public boolean hasGrayScaleTolerances()
		{
			boolean hasTolerance = false;
			
			if (mGrayBalanceToleranceAvgWeightedDeltaL_K != kNoToleranceSet )
				hasTolerance = true;
			if (mGrayBalanceToleranceMaxWeightedDeltaL_K != kNoToleranceSet)
				hasTolerance = true;
			if (mGrayBalanceToleranceAvgWeightedDeltaL_CMY != kNoToleranceSet)
				hasTolerance = true;
			if (mGrayBalanceToleranceMaxWeightedDeltaL_CMY != kNoToleranceSet)
				hasTolerance = true;
			if (mGrayBalanceToleranceAvgWeightedDeltaCh_CMY != kNoToleranceSet)
				hasTolerance = true;
			if (mGrayBalanceToleranceMaxWeightedDeltaCh_CMY != kNoToleranceSet)
				hasTolerance = true;

			return hasTolerance;
		}

		/**
		 * Delegates to setGrayScaleTolerances so that construction and later updates assign the
		 * fields the same way.
		 */
		public CGrayScaleTolerances(double inGrayBalanceToleranceAvgWeightedDeltaL_K, double inGrayBalanceToleranceMaxWeightedDeltaL_K, double inGrayBalanceToleranceAvgWeightedDeltaL_CMY, double inGrayBalanceToleranceMaxWeightedDeltaL_CMY, double inGrayBalanceToleranceAvgWeightedDeltaCh_CMY,
				double inGrayBalanceToleranceMaxWeightedDeltaCh_CMY)
		{
			setGrayScaleTolerances(inGrayBalanceToleranceAvgWeightedDeltaL_K, inGrayBalanceToleranceMaxWeightedDeltaL_K, inGrayBalanceToleranceAvgWeightedDeltaL_CMY, inGrayBalanceToleranceMaxWeightedDeltaL_CMY, inGrayBalanceToleranceAvgWeightedDeltaCh_CMY,
					inGrayBalanceToleranceMaxWeightedDeltaCh_CMY);
		}

		public void setGrayScaleTolerances(double inGrayBalanceToleranceAvgWeightedDeltaL_K, double inGrayBalanceToleranceMaxWeightedDeltaL_K, double inGrayBalanceToleranceAvgWeightedDeltaL_CMY, double inGrayBalanceToleranceMaxWeightedDeltaL_CMY,
				double inGrayBalanceToleranceAvgWeightedDeltaCh_CMY, double inGrayBalanceToleranceMaxWeightedDeltaCh_CMY)
		{
			mGrayBalanceToleranceAvgWeightedDeltaL_K = inGrayBalanceToleranceAvgWeightedDeltaL_K;
			mGrayBalanceToleranceMaxWeightedDeltaL_K = inGrayBalanceToleranceMaxWeightedDeltaL_K;
			mGrayBalanceToleranceAvgWeightedDeltaL_CMY = inGrayBalanceToleranceAvgWeightedDeltaL_CMY;
			mGrayBalanceToleranceMaxWeightedDeltaL_CMY = inGrayBalanceToleranceMaxWeightedDeltaL_CMY;
			mGrayBalanceToleranceAvgWeightedDeltaCh_CMY = inGrayBalanceToleranceAvgWeightedDeltaCh_CMY;
			mGrayBalanceToleranceMaxWeightedDeltaCh_CMY = inGrayBalanceToleranceMaxWeightedDeltaCh_CMY;
		}
	}

	// Const
	public static double kNoToleranceSet = -1.0;
	/**
	 * Added to every gray-balance limit before comparing; package-visible, so other classes in
	 * this package can read or change it.
	 */
	static double kToleranceGrayScaleEpsilon = 0.05;

	/**
	 * Stored and returned unchanged; this class never interprets the two function selectors.
	 */
	private int mDeltaEFunctionProcess;
	private int mDeltaEFunctionSpots;
	private CGrayScaleTolerances mGrayScaleTolerances;
	/**
	 * The caller's map is held by reference. The per-ink setters may insert new entries into it,
	 * and the group setters mutate its values, so those changes show through any other reference
	 * to the same map.
	 */
	private LinkedHashMap<PSC_TInk, CTolerancesOneChannel> mTolerancesAllChannels;

	public PSC_TTolerances(int inDeltaEFunctionProcess, int inDeltaEFunctionSpots, CGrayScaleTolerances inGrayScaleTolerances, LinkedHashMap<PSC_TInk, CTolerancesOneChannel> inTolerancesAllChannels)
	{
		mDeltaEFunctionProcess = inDeltaEFunctionProcess;
		mDeltaEFunctionSpots = inDeltaEFunctionSpots;
		mGrayScaleTolerances = inGrayScaleTolerances;
		mTolerancesAllChannels = inTolerancesAllChannels;
	}

	/**
	 * Passes this whole object to the setup. What is stored, and in which form, is decided by
	 * PSC_ISetup.storeTolerancesToSetup.
	 */
	public void updateTolerancesToSetup(PSC_ISetup inSetup)
	{
		inSetup.storeTolerancesToSetup(this);
	}

	/**
	 * Returns the map's live entry-set view, not a copy. Iteration follows insertion order, and
	 * removing through the set removes inks from this object.
	 */
	public Set<Map.Entry<PSC_TInk, CTolerancesOneChannel>> getTolerancesAllChannels()
	{
		return mTolerancesAllChannels.entrySet();
	}

	public boolean hasGrayScaleTolerances()
	{
		// Requires a non-null gray-scale tolerances object; hasTolerances also reaches this first,
		// so both need it set.
		return mGrayScaleTolerances.hasGrayScaleTolerances();
	}

	/**
	 * An ink with no entry has no tone tolerances.
	 */
	public boolean hasToneTolerances(PSC_TInk inInk)
	{
		if (mTolerancesAllChannels.containsKey(inInk))
		{
			return mTolerancesAllChannels.get(inInk).hasToneValueTolerances();
		}
		return false;
	}

	/**
	 * Splits the map into two groups. The substrate ink, process inks and composed inks form one
	 * group, and every other ink forms the second. The scan stops at the first ink in the
	 * requested group with a set tone tolerance. With inProcessInks false, tone tolerances on
	 * substrate, process or composed inks are ignored.
	 */
	public boolean hasToneTolerances(boolean inProcessInks)
	{
		boolean hasToneTolerances = false;
		for (Map.Entry<PSC_TInk, CTolerancesOneChannel> currentEntry : mTolerancesAllChannels.entrySet())
		{
			PSC_TInk currentInk = currentEntry.getKey();
			// The substrate ink is placed in the process group explicitly, whatever isProcessInk
			// and isComposedInk report for it.
			boolean isProcessInk = currentInk.equals(PSC_TInk.SubstrateInk) || currentInk.isProcessInk() || currentInk.isComposedInk();
			if (isProcessInk == inProcessInks)
			{
				if (currentEntry.getValue().hasToneValueTolerances())
				{
					hasToneTolerances = true;
					break;
				}
			}
		}
		return hasToneTolerances;
	}

	/**
	 * True once any ink has a set solid delta E threshold; an empty map gives false.
	 */
	public boolean hasInkSolidDeltaETolerances()
	{
		boolean hasInkSolidDeltaETolerances = false;
		for (Map.Entry<PSC_TInk, CTolerancesOneChannel> currentEntry : mTolerancesAllChannels.entrySet())
		{
			if (currentEntry.getValue().hasInkSolidDeltaETolerances())
			{
				hasInkSolidDeltaETolerances = true;
				break;
			}
		}
		return hasInkSolidDeltaETolerances;
	}

	/**
	 * True once any ink has a set solid density threshold; an empty map gives false.
	 */
	public boolean hasInkSolidDensityTolerances()
	{
		boolean hasInkSolidDensityTolerances = false;
		for (Map.Entry<PSC_TInk, CTolerancesOneChannel> currentEntry : mTolerancesAllChannels.entrySet())
		{
			if (currentEntry.getValue().hasInkSolidDensityTolerances())
			{
				hasInkSolidDensityTolerances = true;
				break;
			}
		}
		return hasInkSolidDensityTolerances;
	}

	/**
	 * Gray balance is checked first, then each ink for any of its three kinds. Returns false only
	 * when nothing at all is set, including the case of an empty map with no gray-balance limits.
	 */
	public boolean hasTolerances()
	{
		if (hasGrayScaleTolerances())
		{
			return true;
		}
		else
		{
			for (Map.Entry<PSC_TInk, CTolerancesOneChannel> currentEntry : mTolerancesAllChannels.entrySet())
			{
				if (currentEntry.getValue().hasChannelTolerances())
				{
					return true;
				}
			}
		}
		return false;
	}

	public int getDeltaEFunctionProcess()
	{
		return mDeltaEFunctionProcess;
	}

	public void setDeltaEFunctionProcess(int mDeltaEFunctionProcess)
	{
		this.mDeltaEFunctionProcess = mDeltaEFunctionProcess;
	}

	public int getDeltaEFunctionSpots()
	{
		return mDeltaEFunctionSpots;
	}

	public void setDeltaEFunctionSpot(int mDeltaEFunctionSpot)
	{
		this.mDeltaEFunctionSpots = mDeltaEFunctionSpot;
	}

	public CGrayScaleTolerances getGrayScaleTolerances()
	{
		return mGrayScaleTolerances;
	}

	public void setGrayScaleTolerances(CGrayScaleTolerances mGrayScaleTolerances)
	{
		this.mGrayScaleTolerances = mGrayScaleTolerances;
	}

	/**
	 * For an ink with no entry, creates one holding only this delta E value, with density unset
	 * and no tone array. For an existing ink, only the delta E field changes, and density and tone
	 * values are kept.
	 */
	public void setDeltaEToleranceForInk(PSC_TInk inInk, double value)
	{
		if (false == mTolerancesAllChannels.containsKey(inInk))
		{
			mTolerancesAllChannels.put(inInk, new CTolerancesOneChannel(kNoToleranceSet, value, null));
		}
		else
		{
			mTolerancesAllChannels.get(inInk).mDeltaETolerance = value;
		}
	}

	/**
	 * Mirrors setDeltaEToleranceForInk: a new entry gets only the density value, while an existing
	 * entry keeps its delta E and tone values.
	 */
	public void setDensityToleranceForInk(PSC_TInk inInk, double value)
	{
		if (false == mTolerancesAllChannels.containsKey(inInk))
		{
			mTolerancesAllChannels.put(inInk, new CTolerancesOneChannel(value, kNoToleranceSet, null));
		}
		else
		{
			mTolerancesAllChannels.get(inInk).mDensityTolerance = value;
		}
	}

	/**
	 * Returns kNoToleranceSet both for an ink with no entry and for an ink whose delta E is unset,
	 * so callers cannot tell those cases apart.
	 */
	public double getDeltaEToleranceForInk(PSC_TInk inInk)
	{
		if (mTolerancesAllChannels.containsKey(inInk))
		{
			return mTolerancesAllChannels.get(inInk).mDeltaETolerance;
		}
		return kNoToleranceSet;
	}

	/**
	 * Same rule as getDeltaEToleranceForInk: an absent ink and an unset density both yield
	 * kNoToleranceSet.
	 */
	public double getDensityToleranceForInk(PSC_TInk inInk)
	{
		if (mTolerancesAllChannels.containsKey(inInk))
		{
			return mTolerancesAllChannels.get(inInk).mDensityTolerance;
		}
		return kNoToleranceSet;
	}

	/**
	 * An ink with no entry is never out of spec; otherwise the channel's sentinel and greater-than
	 * rules decide.
	 */
	public boolean isOutOfDeltaESpec(PSC_TInk inInk, double value)
	{
		boolean isOutOfDeltaESpec = false;
		if (mTolerancesAllChannels.containsKey(inInk))
		{
			isOutOfDeltaESpec = mTolerancesAllChannels.get(inInk).IsOutOfDeltaETolerance(value);
		}
		return isOutOfDeltaESpec;
	}

	/**
	 * An ink with no entry is never out of spec; otherwise the channel's density check decides.
	 */
	public boolean isOutOfDensitySpec(PSC_TInk inInk, double value)
	{
		boolean isOutOfDensitySpec = false;
		if (mTolerancesAllChannels.containsKey(inInk))
		{
			isOutOfDensitySpec = mTolerancesAllChannels.get(inInk).IsOutOfDensityTolerance(value);
		}
		return isOutOfDensitySpec;
	}

	/**
	 * Takes the maximum over cyan, magenta, yellow and the composed CMY solid. Absent or unset
	 * inks contribute -1.0, so the result is -1.0 only when all four are absent or unset. Example:
	 * cyan 2.0, magenta absent, yellow 3.5, composed -1.0 gives 3.5.
	 */
	public double getMaxDeltaETolerance_CMYSolids()
	{
		double maxOfCMYFromCMY = getDeltaEToleranceForInk(PSC_TInk.CyanInk);
		double currentTolerance = getDeltaEToleranceForInk(PSC_TInk.MagentaInk);
		if (currentTolerance > maxOfCMYFromCMY)
			maxOfCMYFromCMY = currentTolerance;
		currentTolerance = getDeltaEToleranceForInk(PSC_TInk.YellowInk);
		if (currentTolerance > maxOfCMYFromCMY)
			maxOfCMYFromCMY = currentTolerance;
		currentTolerance = getDeltaEToleranceForInk(PSC_TInk.CMYSolidComposedInk);
		if (currentTolerance > maxOfCMYFromCMY)
			maxOfCMYFromCMY = currentTolerance;
		return maxOfCMYFromCMY;
	}

	/**
	 * Same maximum as the delta E version, applied to density: cyan 0.10, magenta 0.15, yellow and
	 * composed absent gives 0.15.
	 */
	public double getMaxDensityTolerance_CMYSolids()
	{
		double maxOfCMYFromCMY = getDensityToleranceForInk(PSC_TInk.CyanInk);
		double currentTolerance = getDensityToleranceForInk(PSC_TInk.MagentaInk);
		if (currentTolerance > maxOfCMYFromCMY)
			maxOfCMYFromCMY = currentTolerance;
		currentTolerance = getDensityToleranceForInk(PSC_TInk.YellowInk);
		if (currentTolerance > maxOfCMYFromCMY)
			maxOfCMYFromCMY = currentTolerance;
		currentTolerance = getDensityToleranceForInk(PSC_TInk.CMYSolidComposedInk);
		if (currentTolerance > maxOfCMYFromCMY)
			maxOfCMYFromCMY = currentTolerance;
		return maxOfCMYFromCMY;
	}

	/**
	 * Writes the value only into those of the four inks already in the map and never creates
	 * entries, unlike setDeltaEToleranceForInk. With no CMY entries it does nothing, and the
	 * getter keeps returning -1.0.
	 */
	public void setMaxDeltaETolerance_CMYSolids(double value)
	{
		if (mTolerancesAllChannels.containsKey(PSC_TInk.CyanInk))
		{
			mTolerancesAllChannels.get(PSC_TInk.CyanInk).mDeltaETolerance = value;
		}
		if (mTolerancesAllChannels.containsKey(PSC_TInk.MagentaInk))
		{
			mTolerancesAllChannels.get(PSC_TInk.MagentaInk).mDeltaETolerance = value;
		}
		if (mTolerancesAllChannels.containsKey(PSC_TInk.YellowInk))
		{
			mTolerancesAllChannels.get(PSC_TInk.YellowInk).mDeltaETolerance = value;
		}
		if (mTolerancesAllChannels.containsKey(PSC_TInk.CMYSolidComposedInk))
		{
			mTolerancesAllChannels.get(PSC_TInk.CMYSolidComposedInk).mDeltaETolerance = value;
		}
	}

	/**
	 * Like the delta E group setter: updates density on existing CMY entries only, leaving their
	 * delta E and tone values as they were.
	 */
	public void setMaxDensityTolerance_CMYSolids(double value)
	{
		if (mTolerancesAllChannels.containsKey(PSC_TInk.CyanInk))
		{
			mTolerancesAllChannels.get(PSC_TInk.CyanInk).mDensityTolerance = value;
		}
		if (mTolerancesAllChannels.containsKey(PSC_TInk.MagentaInk))
		{
			mTolerancesAllChannels.get(PSC_TInk.MagentaInk).mDensityTolerance = value;
		}
		if (mTolerancesAllChannels.containsKey(PSC_TInk.YellowInk))
		{
			mTolerancesAllChannels.get(PSC_TInk.YellowInk).mDensityTolerance = value;
		}
		if (mTolerancesAllChannels.containsKey(PSC_TInk.CMYSolidComposedInk))
		{
			mTolerancesAllChannels.get(PSC_TInk.CMYSolidComposedInk).mDensityTolerance = value;
		}
	}

	/**
	 * Maximum over the three composed red, green and blue inks, with the same -1.0 rules as the
	 * CMY getter.
	 */
	public double getMaxDeltaETolerance_RGBSolids()
	{
		double maxOfRGBFromRGB = getDeltaEToleranceForInk(PSC_TInk.RedComposedInk);
		double currentTolerance = getDeltaEToleranceForInk(PSC_TInk.GreenComposedInk);
		if (currentTolerance > maxOfRGBFromRGB)
			maxOfRGBFromRGB = currentTolerance;
		currentTolerance = getDeltaEToleranceForInk(PSC_TInk.BlueComposedInk);
		if (currentTolerance > maxOfRGBFromRGB)
			maxOfRGBFromRGB = currentTolerance;
		return maxOfRGBFromRGB;
	}

	/**
	 * Density counterpart of the RGB delta E maximum: absent or unset inks count as -1.0.
	 */
	public double getMaxDensityTolerance_RGBSolids()
	{
		double maxOfRGBFromRGB = getDensityToleranceForInk(PSC_TInk.RedComposedInk);
		double currentTolerance = getDensityToleranceForInk(PSC_TInk.GreenComposedInk);
		if (currentTolerance > maxOfRGBFromRGB)
			maxOfRGBFromRGB = currentTolerance;
		currentTolerance = getDensityToleranceForInk(PSC_TInk.BlueComposedInk);
		if (currentTolerance > maxOfRGBFromRGB)
			maxOfRGBFromRGB = currentTolerance;
		return maxOfRGBFromRGB;
	}

	/**
	 * Updates only RGB composed inks already present; absent ones stay absent.
	 */
	public void setMaxDeltaETolerance_RGBSolids(double value)
	{
		if (mTolerancesAllChannels.containsKey(PSC_TInk.RedComposedInk))
		{
			mTolerancesAllChannels.get(PSC_TInk.RedComposedInk).mDeltaETolerance = value;
		}
		if (mTolerancesAllChannels.containsKey(PSC_TInk.GreenComposedInk))
		{
			mTolerancesAllChannels.get(PSC_TInk.GreenComposedInk).mDeltaETolerance = value;
		}
		if (mTolerancesAllChannels.containsKey(PSC_TInk.BlueComposedInk))
		{
			mTolerancesAllChannels.get(PSC_TInk.BlueComposedInk).mDeltaETolerance = value;
		}
	}

	/**
	 * Updates density only on RGB composed inks already in the map, without creating entries.
	 */
	public void setMaxDensityTolerance_RGBSolids(double value)
	{
		if (mTolerancesAllChannels.containsKey(PSC_TInk.RedComposedInk))
		{
			mTolerancesAllChannels.get(PSC_TInk.RedComposedInk).mDensityTolerance = value;
		}
		if (mTolerancesAllChannels.containsKey(PSC_TInk.GreenComposedInk))
		{
			mTolerancesAllChannels.get(PSC_TInk.GreenComposedInk).mDensityTolerance = value;
		}
		if (mTolerancesAllChannels.containsKey(PSC_TInk.BlueComposedInk))
		{
			mTolerancesAllChannels.get(PSC_TInk.BlueComposedInk).mDensityTolerance = value;
		}
	}
}
