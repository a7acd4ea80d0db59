/*
 * Options model for an output device that turns the device's dispatcher queue settings into typed
 * job options, decides whether a job may launch, and answers size and output-directory queries.
 * The constructor flags option keys with setFireEvent. update() runs the base update first and
 * then overwrites options with values parsed from getDispatcherQueueSettings(). notOKToLaunch()
 * records a validation failure in bOKToLaunch and sReason, which OKToLaunch() later reports. The
 * size and directory helpers read "Conf" and distortion values from getMergeOptions() and pass
 * them to the device's TGFS_TFripInfo instance, which returns media sizes and output directories.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IInkPlugIn;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDeviceOutputOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TScreeningComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FRPGen_TExpOptionsModel extends TGC_TDeviceOutputOptionsModel implements FRPGen_IOptionsModel{

	/**
	 * Cleared only by notOKToLaunch(), together with sReason, and read by OKToLaunch() to refuse
	 * launch with the stored reason.
	 */
	private boolean bOKToLaunch = true;
	private String  sReason = "";

    /**
     * Unit pair handed to getExposeableAreaSizes by getMasterSize, so both axes come back in
     * millimetres.
     */
    private static String[] sUnits  = new String[2];

	static {
		sUnits[0] = "mm";
		sUnits[1] = "mm";
	}


	public FRPGen_TExpOptionsModel() {
		super();

		// Each of these keys is passed to setFireEvent(..., true) at construction, before any
		// update() runs; keys not listed here, such as Reverse or OutputPath, are not flagged by
		// this class.
		setFireEvent("Rotate", true);
		setFireEvent("Conf", true);
		setFireEvent("HScale", true);
		setFireEvent("VScale", true);
		setFireEvent("HDistortion", true);
		setFireEvent("VDistortion", true);
		setFireEvent("HDownDistortion", true);
		setFireEvent("HTopDistortion", true);
		setFireEvent("DGC", true);
		setFireEvent("ScrDGC", true);
		setFireEvent("Dotshape", true);
		setFireEvent("ScreeningClass", true);
		setFireEvent("ActualResolution", true);

		TGFS_TDBG.Type(2, " FRPGen_TExpOptionsModel: Construction done.");
	}

	@Override
	public void update() {

		TGFS_TDBG.Type(2, " FRPGen_TExpOptionsModel: Update started.");
		// The base update runs first so that options such as ScreeningClass already hold values
		// before the queue settings below override or convert them.
		super.update();

		try {
			// Normalises a boolean-text AntiAliasing value to a numeric level: "true" becomes 2
			// and "false" becomes 0; any other value is left as it is.
			Object oTemp = getOption("AntiAliasing");
			if( oTemp != null) {
				if(oTemp.toString().equalsIgnoreCase("true")) {
					setOption("AntiAliasing", new BG_TUInt32(2));
				} else if(oTemp.toString().equalsIgnoreCase("false")) {
					setOption("AntiAliasing", new BG_TUInt32(0));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// Starts empty so that if fetching the queue settings throws, every containsKey check
		// below fails and the options keep their base values.
		Hashtable table = new Hashtable();
		try {
			table =getDispatcherQueueSettings();
		} catch (TGC_EFripInfoException e1) {
			e1.printStackTrace();
		}
	   
       
        // Scale values are parsed with Double.valueOf, so a non-numeric entry throws
        // NumberFormatException out of update().
        if (table.containsKey("HScale")) {
            String sHScale = (String)table.get("HScale");
            setOption("HScale", Double.valueOf(sHScale));
        }
        if (table.containsKey("VScale")) {
            String sVScale = (String)table.get("VScale");
            setOption("VScale", Double.valueOf(sVScale));
        }
        // "Positive" and "No" map to false, "Negative" and "Yes" to true; any other text leaves
        // Reverse unchanged.
        if (table.containsKey("Reverse")) {
            String sReverse = (String)table.get("Reverse");
            if (sReverse.equalsIgnoreCase("Positive")) {
            	setOption("Reverse", false);
            }
            else if (sReverse.equalsIgnoreCase("No")) {
                setOption("Reverse", false);
            }
            else if (sReverse.equalsIgnoreCase("Negative")) {
                setOption("Reverse", true);
            }
            else if (sReverse.equalsIgnoreCase("Yes")) {
                setOption("Reverse", true);
            }
        }

        // "Up" and "No" map to false, "Down" and "Yes" to true; unmatched text leaves Left
        // unchanged.
        if (table.containsKey("Left")) {
            String sLeft = (String)table.get("Left");
            if (sLeft.equalsIgnoreCase("Up")) {
            	setOption("Left", false);
            }
            else if (sLeft.equalsIgnoreCase("No")) {
                setOption("Left", false);
            }
            else if (sLeft.equalsIgnoreCase("Down")) {
                setOption("Left", true);
            }
            else if (sLeft.equalsIgnoreCase("Yes")) {
                setOption("Left", true);
            }
        }

        if (table.containsKey("Dotshape")) {
            String sDotshape = (String)table.get("Dotshape");
            setOption("Dotshape", sDotshape);
        }

        if (table.containsKey("DGC")) {
            String sDGC = (String)table.get("DGC");
            setOption("DGC", sDGC);
        }

        if (table.containsKey("ScrDGC")) {
            String sScrDGC = (String)table.get("ScrDGC");
            setOption("ScrDGC", sScrDGC);
        }

        if (table.containsKey("Conf")) {
            String sConf = (String)table.get("Conf");
            setOption("Conf", sConf);
        }

        if (table.containsKey("OutputPath")) {
            String sOutputPath = (String)table.get("OutputPath");
            setOption("OutputPath", sOutputPath);
        }

        if (table.containsKey("FileName")) {
            String sFileName = (String)table.get("FileName");
            setOption("FileName", sFileName);
        }

        // The queue key "Resolution" is stored under the option name "ActualResolution".
        if (table.containsKey("Resolution")) {
            String sResolution = (String)table.get("Resolution");
            setOption("ActualResolution", Double.valueOf(sResolution));
        }

        if (table.containsKey("Compression")) {
            String sCompression = (String)table.get("Compression");
            setOption("Compression", sCompression);
        }

        if (table.containsKey("Screening")) {
            String sScreening = (String)table.get("Screening");
	    // Converts the current ScreeningClass rather than the queue value itself; the queue entry
	    // only supplies the flag, which is true only when it is exactly "1".
	    sScreening = TGC_TScreeningComboBox.convertWithDynaCell((String) getOption("ScreeningClass"), 
								    sScreening.equals("1") ? true : false);
	    setOption("ScreeningClass", sScreening);
        }

        // "off" and "no" give level 0; any other text must parse as an integer, for example "4"
        // gives BG_TUInt32(4), while "on" would throw NumberFormatException.
        if (table.containsKey("Antialias")) {
            String sAntialias = (String)table.get("Antialias");
            if (sAntialias.equalsIgnoreCase("off")) {
                setOption("AntiAliasing", new BG_TUInt32(0));
            }
            else if (sAntialias.equalsIgnoreCase("no")) {
                setOption("AntiAliasing", new BG_TUInt32(0));
            }
            else {
                Integer iAntialias = Integer.valueOf(sAntialias);
                setOption("AntiAliasing", new BG_TUInt32(iAntialias.intValue()));
            }
        }

        if (table.containsKey("cdi_perimeter")) {
            String sPerim = (String)table.get("cdi_perimeter");
            // The queue value is given in inches and is converted to mm before being stored as
            // Perimeter.
            setOption("Perimeter", UTL_TUnits.convertUnitValue(Double.valueOf(sPerim), "inch", "mm"));
        }

        if (table.containsKey("bi_submitbehaviour")) {
            String sSubmit = (String)table.get("bi_submitbehaviour");
            // Maps the submit label to a code string from "0" to "4"; an unmatched label leaves
            // SubmitBehaviour unchanged.
            if (sSubmit.equalsIgnoreCase("Rip to File")) {
                setOption("SubmitBehaviour", new String("0"));
            }
            else if (sSubmit.equalsIgnoreCase("Submit in Laser Queue")) {
                setOption("SubmitBehaviour", new String("1"));
            }
            else if (sSubmit.equalsIgnoreCase("Submit in Merge Queue")) {
                setOption("SubmitBehaviour", new String("2"));
            }
            else if (sSubmit.equalsIgnoreCase("Submit in Laser Queue Hold")) {
                setOption("SubmitBehaviour", new String("3"));
            }
            else if (sSubmit.equalsIgnoreCase("Submit in Merge Queue Hold")) {
                setOption("SubmitBehaviour", new String("4"));
            }
        }

        if (table.containsKey("bi_beams")) {
            String sBeams = (String)table.get("bi_beams");
            Integer iBeams = Integer.valueOf(sBeams);
            setOption("NrOfBeams", new BG_TUInt32(iBeams.intValue()));
        }

        if (table.containsKey("bi_mergerrot")) {
            String sRot = (String)table.get("bi_mergerrot");
            // "auto" maps to "-1", the optimised no-rotation label to "0", and "90", "180" and
            // "270" to "1", "2" and "3".
            if (sRot.equalsIgnoreCase("auto")) {
                setOption("BIMergeRotation", new String("-1"));
            }
            else if (sRot.equalsIgnoreCase("no rotation (optimized)")) {
                setOption("BIMergeRotation", new String("0"));
            }
            else if (sRot.equalsIgnoreCase("90")) {
                setOption("BIMergeRotation", new String("1"));
            }
            else if (sRot.equalsIgnoreCase("180")) {
                setOption("BIMergeRotation", new String("2"));
            }
            else if (sRot.equalsIgnoreCase("270")) {
                setOption("BIMergeRotation", new String("3"));
            }
        }

        if (table.containsKey("bi_mergepriority")) {
            String sPrio = (String)table.get("bi_mergepriority");
            // normal, high and forced map to "0", "1" and "2".
            if (sPrio.equalsIgnoreCase("normal")) {
                setOption("BIMergePriority", new String("0"));
            }
            else if (sPrio.equalsIgnoreCase("high")) {
                setOption("BIMergePriority", new String("1"));
            }
            else if (sPrio.equalsIgnoreCase("forced")) {
                setOption("BIMergePriority", new String("2"));
            }
        }

        if (table.containsKey("bi_mergedoforce")) {
            String sForce = (String)table.get("bi_mergedoforce");
            if (sForce.equalsIgnoreCase("no")) {
                setOption("BIForceMerge", false);
            }
            else if (sForce.equalsIgnoreCase("yes")) {
                setOption("BIForceMerge", true);
            }
        }

        // Combines the three parts into seconds; for example, 1 day, 2 hours and 30 minutes gives
        // 86400 + 7200 + 1800 = 95400.
        if (table.containsKey("bi_mergeforcedays") || (table.containsKey("bi_mergeforcehours")) || (table.containsKey("bi_mergeforceminutes"))) {
            String sDays = (String)table.get("bi_mergeforcedays");
            String sHours= (String)table.get("bi_mergeforcehours");
            String sMin  = (String)table.get("bi_mergeforceminutes");
            Integer iDays = Integer.valueOf(sDays);
            Integer iHours = Integer.valueOf(sHours);
            Integer iMin = Integer.valueOf(sMin);
            int     iSec = iDays.intValue() * 24 * 60 * 60 + iHours.intValue() * 60 * 60 + iMin.intValue() * 60;
            setOption("BIForceOutTimePeriod", new BG_TUInt32(iSec));
        }

        if (table.containsKey("Encoding")) {
            String sEnc = (String)table.get("Encoding");
            setOption("Encoding", sEnc);
        }

        if (table.containsKey("SingleMulti")) {
            String sSM = (String)table.get("SingleMulti");
            // These are two independent checks: only "Single" or "Multi" change SingleFile, and
            // any other value leaves it unchanged.
            if (sSM.equalsIgnoreCase("Single")) {
                setOption("SingleFile", true);
            }
            if (sSM.equalsIgnoreCase("Multi")) {
                setOption("SingleFile", false);
            }
        }

        if (table.containsKey("PDFversion")) {
            // The queue key "PDFversion" is stored under the option name "PDFVersion".
            String sEnc = (String)table.get("PDFversion");
            setOption("PDFVersion", sEnc);
        }

        if (table.containsKey("PDFCombineLayers")) {
            String sRes = (String)table.get("PDFCombineLayers");
            // "0" maps to false and "1" to true; other values leave CombineLayers unchanged.
            if (sRes.equalsIgnoreCase("0")) {
                setOption("CombineLayers", false);
            }
            if (sRes.equalsIgnoreCase("1")) {
                setOption("CombineLayers", true);
            }
        }

		TGFS_TDBG.Type(2, " FRPGen_TExpOptionsModel: Update done.");
	}

	/**
	 * Uses load level 0 when either pre-rip option ResolveTransparency or ConvertStrokes is
	 * Boolean true, and -60 otherwise; a missing or non-Boolean value counts as false.
	 */
	public void launch() {

		boolean bFlag = false;

		Object oTemp;
		oTemp = getPreRipOption("ResolveTransparency");
		if (oTemp instanceof Boolean) {
			boolean bTemp = ((Boolean)oTemp).booleanValue();
			if (bTemp)
				bFlag = true;
		}

		oTemp = getPreRipOption("ConvertStrokes");
		if (oTemp instanceof Boolean) {
			boolean bTemp = ((Boolean)oTemp).booleanValue();
			if (bTemp)
				bFlag = true;
		}


		if (bFlag) {
			SetLoadLevel(0);
		} else {
			SetLoadLevel(-60);
		}

	}

	/**
	 * The checks run in a fixed order: drop the ink remap when all inks are used, ask the user to
	 * confirm any remaining remap, report a stored validation error, then check job dotshapes for
	 * Highline screening. The first false result ends the method, and an exception in the first
	 * three steps also returns false.
	 */
	public boolean OKToLaunch() throws Exception {
		try {

			if (getOption("InkRemapInfo") != null) {
				// The result is unboxed directly, so a missing AllInks value throws and is caught
				// below, which refuses the launch.
				if ((Boolean)getOption("AllInks")) {
					getMergeOptions().remove("InkRemapInfo");
				}
			}

			// Checked again after the possible removal above; if a remap is still present, the
			// user must answer Yes or the launch is refused.
			if (getOption("InkRemapInfo") != null) {
				if (Msg.yesno((Component)null, Loc.translate("frpgen.model.caption.inkremap"), new Object[0]) == Msg.NO)
					return false;
			}

			if(!bOKToLaunch) {
				// The reason stored by notOKToLaunch is shown before the translated validation
				// caption.
				Msg.error((Component) null,  sReason + " " + Loc.translate("frpgen.model.caption.valerror"), new Object[0]);
				return false;
			}

	    } catch(Exception e) {
			e.printStackTrace();
			return false;
	    }

		String sScreen = TGC_TScreeningComboBox.getType(
                                 (String) getOption("ScreeningClass"));
	    String sDotShape = (String) getOption("Dotshape");

       	boolean bHLP = false;
       	String sList = "";


		// Only HighlineXM screening types combined with the "Job" dotshape need checking, because
		// in that case each ink carries its own dotshape.
		if (sScreen != null && sDotShape != null && (sScreen.equalsIgnoreCase("HighlineXM") || sScreen.equalsIgnoreCase("DynaCell HighlineXM")) && sDotShape.equalsIgnoreCase("Job")) {

            // The keys of this table are compared against lower-cased ink dotshapes below.
            Hashtable hshDotshapes = TGFS_TFripInfo.getInstance(getDevice()).getDotshapesExt();
			BG_TFileInfo[] inputs = getInputs();
			for (int nNo = 0; nNo < inputs.length; nNo++) {

				Vector vInks = ((TGC_IInkPlugIn)GetGrxPlugIn()).getInks(inputs[nNo].GetURL());

				boolean bSelected = true;
				Vector 	vTest   = null;
				// An InkSelection of "*" means all inks, so filtering is switched off; otherwise
				// the option is a Vector of ink groups that is matched by inkInSelection. If
				// toString throws, the value is still cast to a Vector.
				try {
					if (getOption("InkSelection").toString().equals("*"))
						bSelected = false;
					else
						vTest = (Vector)getOption("InkSelection");
				} catch(Exception e) {
					vTest = (Vector)getOption("InkSelection");
				}

				for (Enumeration eInks = vInks.elements(); eInks.hasMoreElements();) {

					Hashtable h = (Hashtable)eInks.nextElement();
					if (bSelected) {
						if(!inkInSelection(h, vTest)) continue;
					}

					String sDotShp   = (String)h.get("Dotshape");
					// Lower-cased to match the keys of hshDotshapes; inks with an empty dotshape
					// are skipped.
					sDotShp = sDotShp.toLowerCase();
		            if(!sDotShp.equalsIgnoreCase("")) {
		                // A dotshape the device does not know aborts the launch with an error
		                // naming it.
		                if (! hshDotshapes.containsKey(sDotShp)) {
		                    Msg.error((Component)null, Loc.translate("frpgen.model.caption.containdot") + " " + sDotShp +
							Loc.translate("frpgen.model.caption.containdot2"),
		                        new Object[0]);
		                    return false;
		                }

		                BG_TTree dotshape = (BG_TTree)hshDotshapes.get(sDotShp);
		                String sDynacellXM  = (String)dotshape.GetDataOfChild("DynacellXM" ,47);
		                String sHighline    = (String)dotshape.GetDataOfChild("Highline" ,47);
		                // A dotshape whose DynacellXM and Highline entries are both "0" is added
		                // to the warning list.
		                if (sDynacellXM.equalsIgnoreCase("0") && sHighline.equalsIgnoreCase("0")) {
		                    bHLP = true;
		                    sList += sDotShp + ", ";
		                }
		            }
		        }
		    }

			// Removes the trailing ", ", so "round, ellipse, " becomes "round, ellipse".
			if(sList.length() > 2)
				sList = sList.substring(0, sList.length() - 2);
			if (bHLP) {
				// Only an explicit Yes lets the launch go ahead; any other answer refuses it.
				if (Msg.yesno((Component)null, Loc.translate("frpgen.model.caption.highlinerror") + " " + sList + Loc.translate("frpgen.model.caption.highlinerror2"), new Object[0]) != Msg.YES)
					return false;
			}
        }

		return true;
	}


	@Override
	public void notOKToLaunch(String sMsg) {
		bOKToLaunch = false;
		sReason = sMsg;
	}

	/**
	 * Returns true when any ink in any group of the selection equals hInk on all eleven fields,
	 * compared by toString; an empty selection returns false.
	 */
	private boolean inkInSelection (Hashtable hInk, Vector vSelection) {

		for (int i = 0; i < vSelection.size(); i++) {
			Vector v = (Vector)vSelection.elementAt(i);
			for (int j = 0; j < v.size(); j++) {
				Hashtable h = (Hashtable)v.elementAt(j);
				if (    h.get("Color").toString().equals(hInk.get("Color").toString()) &&
						h.get("ColorCode").toString().equals(hInk.get("ColorCode").toString()) &&
						h.get("Dotshape").toString().equals(hInk.get("Dotshape").toString()) &&
						h.get("G").toString().equals(hInk.get("G").toString()) &&
						h.get("Angle").toString().equals(hInk.get("Angle").toString()) &&
						h.get("LPI").toString().equals(hInk.get("LPI").toString()) &&
						h.get("Attribute").toString().equals(hInk.get("Attribute").toString()) &&
						h.get("InkNr").toString().equals(hInk.get("InkNr").toString()) &&
						h.get("B").toString().equals(hInk.get("B").toString()) &&
						h.get("Type").toString().equals(hInk.get("Type").toString()) &&
						h.get("R").toString().equals(hInk.get("R").toString())) {
					return true;
				}
			}
		}

		return false;
	}

    public double[] getMasterSize() {

        double[] fSize = null;

        try {
            // Both sizes come back in mm, without distortion, and are scaled by 10000; for
            // example, 210 becomes 2100000. Any failure is caught, and the method then returns
            // null.
            fSize = getExposeableAreaSizes(false, sUnits);


            fSize[0] *= 10000;
            fSize[1] *= 10000;
        } catch (TGC_EFripInfoException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return fSize;
    }

    public double[] getScales() throws TGC_EFripInfoException {

        double[] fScales = new double[2];

        fScales[0] = 100.0;
        fScales[1] = 100.0;

        // Index 0 holds the vertical scale and index 1 the horizontal one, the same vertical-first
        // order used by the media size queries.
        fScales[0] = (Double)getOption("VScale");
        fScales[1] = (Double)getOption("HScale");

        return fScales;
    }

    public boolean isVisibleExtra() throws TGC_EFripInfoException {

        TGC_IFripInfo w_oFripInfo = TGFS_TFripInfo.getInstance(getDevice());
        return w_oFripInfo.showExtraOptions();

    }

    @Override
    public double[] getFilmSizes(String[] fUnits) throws TGC_EFripInfoException {

        // Passing false keeps both distortion factors at 1.0.
        return getExposeableAreaSizes(false, fUnits);

    }

    /**
     * Reads the configuration from the merged options. When bDistortion is set, HDistortion and
     * VDistortion must be Double values; the vertical factor is passed before the horizontal one.
     */
    private double[] getExposeableAreaSizes(boolean bDistortion, String[] fUnits)
        throws TGC_EFripInfoException {

        double[] fSizes = null;
        double fHScale = 1.0;
        double fVScale = 1.0;

        Hashtable table = getMergeOptions();
		String sConf = (String)table.get("Conf");

		if (bDistortion) {
			fHScale = (Double)table.get("HDistortion");
			fVScale = (Double)table.get("VDistortion");
		}

        TGC_IFripInfo w_oFripInfo = TGFS_TFripInfo.getInstance(getDevice());

		fSizes = w_oFripInfo.getMediaSizes(sConf, fVScale, fHScale, fUnits);

		return fSizes;

    }

	@Override
	public double[] getFilmSizes2(String sConf, String[] fUnits) throws TGC_EFripInfoException {
		return getExposeableAreaSizes2(sConf, false, fUnits);
	}

	/**
	 * Works like getExposeableAreaSizes, except that the caller supplies the configuration instead
	 * of it being read from the merged options.
	 */
	private double[] getExposeableAreaSizes2(String sConf, boolean bDistortion, String[] fUnits)
			throws TGC_EFripInfoException {

		double[] fSizes = null;
		double fHScale = 1.0;
		double fVScale = 1.0;

		Hashtable table = getMergeOptions();

		if (bDistortion) {
			fHScale = (Double)table.get("HDistortion");
			fVScale = (Double)table.get("VDistortion");
		}

		TGC_IFripInfo w_oFripInfo = TGFS_TFripInfo.getInstance(getDevice());

		fSizes = w_oFripInfo.getMediaSizes(sConf, fVScale, fHScale, fUnits);

		return fSizes;

	}

    @Override
    public String getOutputDirectory() throws TGC_EFripInfoException {

		Hashtable table = getMergeOptions();
		String sConf = (String)table.get("Conf");

		String sPath = "";

		// An empty Conf falls back to the OutputPath option; otherwise the device's output
		// directory for that configuration is used.
		if(sConf.equals("")){
			sPath =(String)table.get("OutputPath");
		}else{

			TGC_IFripInfo w_oFripInfo = TGFS_TFripInfo.getInstance(getDevice());

			sPath = w_oFripInfo.getOutdir(sConf);
		}
		return sPath;

    }

	@Override
	public String getOutputDirectory(String sConf) throws TGC_EFripInfoException {

		TGC_IFripInfo w_oFripInfo = TGFS_TFripInfo.getInstance(getDevice());
		String sPath = w_oFripInfo.getOutdir(sConf);
		return sPath;

    }

    public String getDeviceName() {
        // iDevice is inherited from the base options model.
        return iDevice;
    }

    @Override
    public String getUnit(String sKey) {

        // Returns the option stored under sKey cast to String, so an option of another type throws
        // ClassCastException.
        return ((String)getOption(sKey));

    }


    @Override
    public double[] getFilmSizesFromTicket() {

        double[] fSize = new double[2];

        // Ticket sizes are BG_TUInt32 values scaled by 10000, the reverse of getMasterSize's
        // scaling; index 0 is vertical and index 1 horizontal.
        BG_TUInt32 iVal = (BG_TUInt32) getOption("DeviceVSize");
        fSize[0] = iVal.doubleValue() / 10000;

        iVal = (BG_TUInt32) getOption("DeviceHSize");
        fSize[1] = iVal.doubleValue() / 10000;


        return fSize;

    }

	public boolean mergingEnabled() {
		// Always reports merging as disabled for this model.
		return false;
	}

    @Override
    public Hashtable getDispatcherQueueSettings() throws TGC_EFripInfoException {
    	
    	// These are the device's queue settings that update() translates into options.
    	TGC_IFripInfo fripInfo =
            TGFS_TFripInfo.getInstance(getDevice());
		return fripInfo.getQueueSettings();
    }

}
