package com.ralletor.bg.core.dgc.presssynccalc.jni;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * Class used to store verification informations:
 * 1. Verification values - general informations
 * 2. Tone scale verification values
 */
public class PSC_TVerificationData {
	
	//variable that stores the "not available" value
	public static double kValueNotAvailable = -1.0;
	
	//counterpart to the C++ class CInkVerificationValues
	//contains the calculated color difference for all inks
	public static class CInkVerificationValues {

		//enumeration for general inks
		enum eGeneralInks {
			GINK_SUBSTRATE,
			GINK_CMYCOMPOSED,
		
			GINK_CYAN,
			GINK_MAGENTA,
			GINK_YELLOW,
			GINK_BLACK,
		
			GINK_REDCOMPOSED,
			GINK_GREENCOMPOSED,
			GINK_BLUECOMPOSED			
		};
		
		
		/**
		 * Each index matches the ordinal of eGeneralInks, so GINK_CYAN (2) selects CyanInk; both
		 * lists must keep the same order and length.
		 */
		static PSC_TInk sGeneralInksToVerify[] = {
			PSC_TInk.SubstrateInk,
			PSC_TInk.CMYSolidComposedInk,
		
			PSC_TInk.CyanInk,
			PSC_TInk.MagentaInk,
			PSC_TInk.YellowInk,
			PSC_TInk.BlackInk,
		
			PSC_TInk.RedComposedInk,
			PSC_TInk.GreenComposedInk,
			PSC_TInk.BlueComposedInk
		};

		
		//data structure mapping colors to delta E
		private HashMap<PSC_TInk, Double> mDeltaEAllColors = null;
		
		//Constructor taking in input the CIEDE2000 of the solids
		//###CRITICAL: THE ORDER OF THE PARAMETERS MUST MATCH THE ORDER IN OUR LIST ABOVE!!!
		public CInkVerificationValues(
				double deltaESubstrate,
				double deltaECMYComposed,
				double deltaECyan,
				double deltaEMagenta,
				double deltaEYellow,
				double deltaEBlack,
				double reserved1,
				double deltaERedComposed,
				double deltaEGreenComposed,
				double deltaEBlueComposed,
				double reserved2
				) {
			// Only nine inks get an entry, so getDeltaEForInk returns kValueNotAvailable for any
			// other ink.
			mDeltaEAllColors = new HashMap<PSC_TInk, Double>();
			mDeltaEAllColors.put(PSC_TInk.SubstrateInk, deltaESubstrate);
			mDeltaEAllColors.put(PSC_TInk.CMYSolidComposedInk, deltaECMYComposed);
			
			mDeltaEAllColors.put(PSC_TInk.CyanInk, deltaECyan);
			mDeltaEAllColors.put(PSC_TInk.MagentaInk, deltaEMagenta);
			mDeltaEAllColors.put(PSC_TInk.YellowInk, deltaEYellow);
			mDeltaEAllColors.put(PSC_TInk.BlackInk, deltaEBlack);
			
			mDeltaEAllColors.put(PSC_TInk.RedComposedInk, deltaERedComposed);
			mDeltaEAllColors.put(PSC_TInk.GreenComposedInk, deltaEGreenComposed);
			mDeltaEAllColors.put(PSC_TInk.BlueComposedInk, deltaEBlueComposed);
		}

		//returns the DeltaE/CIEDE2000 for the ink passed as parameter
		public double getDeltaEForInk(PSC_TInk inkType) {
			// Every stored value comes from a primitive double, so get never returns null here.
			if (mDeltaEAllColors.containsKey(inkType)) {
				return mDeltaEAllColors.get(inkType).doubleValue();
			}
			return kValueNotAvailable;
		}
	}

	//counterpart to the C++ class CGrayScaleVerificationValues
	public static class CGrayScaleVerificationValues {
		
		//values for avg and max w delta L/Ch
		private double mAvgWDeltaL_K = kValueNotAvailable;
		private double mMaxWDeltaL_K = kValueNotAvailable;
		private double mAvgWDeltaL_CMY = kValueNotAvailable;
		private double mMaxWDeltaL_CMY = kValueNotAvailable;
		private double mAvgWDeltaCh_CMY = kValueNotAvailable;
		private double mMaxWDeltaCh_CMY = kValueNotAvailable;

		//constructor
		public CGrayScaleVerificationValues(
				double avgWDeltaL_K
				, double maxWDeltaL_K
				, double avgWDeltaL_CMY
				, double maxWDeltaL_CMY
				, double avgWDeltaCh_CMY
				, double maxWDeltaCh_CMY) {
			
			mAvgWDeltaL_K = avgWDeltaL_K;
			mMaxWDeltaL_K = maxWDeltaL_K;
			
			mAvgWDeltaL_CMY = avgWDeltaL_CMY;
			mMaxWDeltaL_CMY = maxWDeltaL_CMY;
			
			mAvgWDeltaCh_CMY = avgWDeltaCh_CMY;
			mMaxWDeltaCh_CMY = maxWDeltaCh_CMY;
		}
		
		
		//gray scale delta
		public double getAvgWDeltaL_K() {
			return mAvgWDeltaL_K;
		}
		
		public double getMaxWDeltaL_K() {
			return mMaxWDeltaL_K;
		}
		
		public double getAvgWDeltaL_CMY() {
			return mAvgWDeltaL_CMY;
		}
		
		public double getMaxWDeltaL_CMY() {
			return mMaxWDeltaL_CMY;
		}
		
		public double getAvgWDeltaCh_CMY() {
			return mAvgWDeltaCh_CMY;
		}
		
		public double getMaxWDeltaCh_CMY() {
			return mMaxWDeltaCh_CMY;
		}

		public boolean isOutOfGrayScaleSpecifications(PSC_TTolerances mTolerances) {
			// check all if out of tolerance, stopping at the first one out
			int isOut = 0;
			// Once isOut is 1, the || short-circuits and the later tolerance checks are not
			// called. The result is true if any of the six values is out of tolerance. mTolerances
			// must not be null.
			isOut = (isOut != 0 || mTolerances.getGrayScaleTolerances().IsOutOfTolerance_AvgWeightedDeltaL_K(mAvgWDeltaL_K))?1:0;
			isOut = (isOut != 0 || mTolerances.getGrayScaleTolerances().IsOutOfTolerance_MaxWeightedDeltaL_K(mMaxWDeltaL_K))?1:0;
			isOut = (isOut != 0 || mTolerances.getGrayScaleTolerances().IsOutOfTolerance_AvgWeightedDeltaL_CMY(mAvgWDeltaL_CMY))?1:0;
			isOut = (isOut != 0 || mTolerances.getGrayScaleTolerances().IsOutOfTolerance_MaxWeightedDeltaL_CMY(mMaxWDeltaL_CMY))?1:0;
			isOut = (isOut != 0 || mTolerances.getGrayScaleTolerances().IsOutOfTolerance_AvgWeightedDeltaCh_CMY(mAvgWDeltaCh_CMY))?1:0;

			return (isOut != 0) || mTolerances.getGrayScaleTolerances().IsOutOfTolerance_MaxWeightedDeltaCh_CMY(mMaxWDeltaCh_CMY);
		}
	}

	/**
	 * Counterpart to the C++ class CToneScaleVerificationData:
	 * management of the verification data for a tone scale.
	 */
	public class CToneScaleVerificationData {
		/**
		 * This is an inner class, so an instance needs an enclosing PSC_TVerificationData. The
		 * outer constructor creates the only one it holds.
		 */
		private HashMap<PSC_TInk, ArrayList<Boolean>> mToneValuesOutOfToleranceAllChannels;
		
		public CToneScaleVerificationData() {
			mToneValuesOutOfToleranceAllChannels = new HashMap<PSC_TInk, ArrayList<Boolean>>();
		}
		
		//stores the out-of-tolerance flags of a channel, padded with a false entry at both ends
		public void addToneValuesOutOfToleranceForChannel(PSC_TInk channel, boolean[] kToneValuesOutOfTolerance) {
			// For n flags the list holds n+2 entries, with input flag i at index i+1; three flags
			// give five entries. A null array throws from the loop, and adding a channel again
			// replaces its earlier list.
			ArrayList<Boolean> listOflist = new ArrayList<Boolean>();
			listOflist.add(false);
			for(Boolean b : kToneValuesOutOfTolerance)
				listOflist.add(b);
			listOflist.add(false);
			mToneValuesOutOfToleranceAllChannels.put(channel, listOflist);
		}

		public ArrayList<Boolean> getToneValuesOutOfToleranceForChannel(PSC_TInk channel) {
			// Returns null for a channel never added. Otherwise it returns the stored list itself,
			// so changes to it affect later checks.
			return mToneValuesOutOfToleranceAllChannels.get(channel);
		}
		public boolean isToneValuesOutOfToleranceForChannel(PSC_TInk channel) {
			boolean isOutForChannel = false;
			// A channel with no flags counts as in tolerance.
			if (!mToneValuesOutOfToleranceAllChannels.containsKey(channel)) {
				return false;
			}
			// The padding entries are false, so only real tone values can make the channel out of
			// tolerance.
			for(Boolean bIsOut : mToneValuesOutOfToleranceAllChannels.get(channel)) {
				if (bIsOut)
					isOutForChannel = true;
			}
			return isOutForChannel;
		}
		public boolean isOutOfTolerance(boolean cmapInksVerif) {
			boolean isOot = false;

			for(Map.Entry<PSC_TInk, ArrayList<Boolean>> entry : mToneValuesOutOfToleranceAllChannels.entrySet()) {
				PSC_TInk curTInk = entry.getKey();
				// With cmapInksVerif true, only substrate, process and composed inks are checked.
				// With false, only the remaining inks are checked. No matching channels gives
				// false.
				boolean isCMAPink = curTInk.equals(PSC_TInk.SubstrateInk)
								|| curTInk.isProcessInk()
								|| curTInk.isComposedInk();
				if (isCMAPink != cmapInksVerif)	//looking *only* for CMAP inks if required / excl if false
					continue;
				if (isToneValuesOutOfToleranceForChannel(curTInk)) {
					isOot = true;
				}
			}
			return isOot;
		}
	}
	
	//Tolerances for this verification data
	private PSC_TTolerances mTolerances;

	//holds values for Inks (absolute/relative) and grayscale
	//verification
	private CInkVerificationValues mInksVerificationValues_Absolute;
	private CInkVerificationValues mInksVerificationValues_Relative;
	private CGrayScaleVerificationValues mGrayScaleVerificationValues;
	private CToneScaleVerificationData mToneScaleVerificationData;

	//Constructor fills all the members above list
    public PSC_TVerificationData(
    		PSC_TTolerances _tolerances,
    		CGrayScaleVerificationValues _grayscaleVerificationValues,
    		CInkVerificationValues _inksVerificationValues_Absolute,
    		CInkVerificationValues _inksVerificationValues_Relative
    ) {
		mTolerances = _tolerances;
		mGrayScaleVerificationValues = _grayscaleVerificationValues;
		mInksVerificationValues_Absolute = _inksVerificationValues_Absolute;
		mInksVerificationValues_Relative = _inksVerificationValues_Relative;
		
		// The tone scale data is created once here, and updateVerificationData keeps it along with
		// the tolerances.
		mToneScaleVerificationData = new CToneScaleVerificationData();
	}
    
    
	//updates the verification data
    public void updateVerificationData(
    		CGrayScaleVerificationValues _grayscaleVerificationValues,
    		CInkVerificationValues _inksVerificationValues_Absolute,
    		CInkVerificationValues _inksVerificationValues_Relative
    ) {
		// The caller owns the passed objects; they are stored as given, replacing the previous
		// ones.
		mGrayScaleVerificationValues = _grayscaleVerificationValues;
		mInksVerificationValues_Absolute = _inksVerificationValues_Absolute;
		mInksVerificationValues_Relative = _inksVerificationValues_Relative;
	}
    
	//getter on mTolerances
    public PSC_TTolerances getTolerances() {
		return mTolerances;
	}
	
	//getter on mInksVerificationValues
	public CInkVerificationValues getInkVerificationValues(boolean relative) {
		// true selects the relative values, false the absolute ones; either may be null if passed
		// as null.
		return (relative ? mInksVerificationValues_Relative : mInksVerificationValues_Absolute);
	}
	
	//getter on mGrayScaleVerificationValues
	public CGrayScaleVerificationValues getGrayScaleVerificationValues() {
		return mGrayScaleVerificationValues;
	}
	
	//getter on the tone scale verification data
	public CToneScaleVerificationData getToneScaleVerificationData() {
		return mToneScaleVerificationData;
	}

	//returns true if out of grayscale tolerances
	public boolean isOutOfGrayScaleSpecifications() {
		// Throws if the gray scale values were passed as null.
		return mGrayScaleVerificationValues.isOutOfGrayScaleSpecifications(mTolerances);
	}

}
