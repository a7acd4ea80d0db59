package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGrayMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGraySetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayPatch;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;

import javax.swing.JPanel;

/**
 * This class contains the data associated with the measurements of the gray bars and provides
 * method to collect the data.
 */
class PS_TMRGrayMeasurements extends JPanel {
	
	/////////////////////////////////////////////////////////////////
	//			    Public Properties                      //
	/////////////////////////////////////////////////////////////////
	
	public PSC_ISetup mSetup;
	public PSC_IGraySetup mGraySetup;
	public PSC_IMeasurement mMeasurement;
	public BG_TDecimalRangeFormat mLabFormat;
	public BG_TDecimalRangeFormat mComponentFormat;
	public PSC_TGrayPatch[] mPatches;
	
	/////////////////////////////////////////////////////////////////
	//		       Constructors and Destructor                 //
	/////////////////////////////////////////////////////////////////

	PS_TMRGrayMeasurements(PSC_IMeasurement measurement) {
		// If getSetup fails with an error or a warning, the constructor returns here. The formats then stay
		// null and the setups may be null.
		mMeasurement = measurement;
		mSetup = null;
		mGraySetup = null;
		
		try {
    		mSetup = mMeasurement.getSetup();
    		mGraySetup = mSetup.getGraySetup();
		} 
		catch (PSC_TCurveSet.CPressSyncCalc_Exception ex) {
		  // Warnings are shown and, as the gray setup is then missing, construction stops too.
		  if (ex.isError()) {
		    Msg.error(this, ex.getLocalizedMessage());
		    return;
		  } else {
		    Msg.warning(this, ex.getLocalizedMessage());
		    return;
		  }
		}
		
		int fractionDigits = mGraySetup.getMaximumFractionDigits();
        
		mLabFormat = new BG_TDecimalRangeFormat();
		// Minimum equals maximum, so Lab values always show exactly the setup's number of fraction
		// digits.
		mLabFormat.setMinimumFractionDigits(fractionDigits);
		mLabFormat.setMaximumFractionDigits(fractionDigits);
    
		mComponentFormat = new BG_TDecimalRangeFormat();
		// Components are fractions shown as percent with one fixed digit, so 0.254 reads 25.4%.
		mComponentFormat.setMultiplier(100);
		mComponentFormat.setPositiveSuffix("%");
		mComponentFormat.setMinimumFractionDigits(1);
		mComponentFormat.setMaximumFractionDigits(1);
	}

	/////////////////////////////////////////////////////////////////
	//			    Public Methods                         //
	/////////////////////////////////////////////////////////////////
	
	/**
	 * Collects the "raw" gray data for processing in other methods.  Return -1 on error.
	 */
	public int collectGrayMeasurements() {
		
		// Returns 0, not -1, when no setup is available. Callers cannot tell this apart from an
		// incomplete measurement.
		if (mSetup == null || mGraySetup == null) {
			return 0;
		}
	
		PSC_IGrayMeasurement gm = null;
		try {
	    	gm = mMeasurement.getGrayMeasurement();
		} catch (PSC_TCurveSet.CPressSyncCalc_Exception ex) {
			if (ex.isError()) {
		        Msg.error(this, ex.getLocalizedMessage());
		        return -1;
		    } else {
		        Msg.warning(this, ex.getLocalizedMessage());
		    }
		}
		// A missing or incomplete measurement also yields 0.
		if (gm == null || !gm.isComplete()) {
			return 0;
		}

		// Cleared first so patches from an earlier call are never reported for this one.
		mPatches = null;
		if (gm.isComplete()) {
			try {
				mPatches = gm.getMeasuredValues();
			} 
			catch (PSC_TCurveSet.CPressSyncCalc_Exception ex) {
			    if (ex.isError()) {
			        // This error returns -1 without showing a message, unlike the other error
			        // paths.
			        return -1;
			    } else {
                    PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, ex, null, "");
                }
			}
		}
		
		// gm is complete here because of the earlier return, so this is the patch count.
		int i = (gm.isComplete() && mPatches != null) ? mPatches.length : 0;
		
		return i;
	}

}
