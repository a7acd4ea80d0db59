/*
 * Supplies the option data and checks behind an imaging-output settings panel, on top of a default
 * options model. Ticket options are read and written through getOption and setOption. The chain's
 * input files are described through getFileInfo, which asks the PM server proxy about each URL
 * once and caches the answer, so the page-box size, ink, layer, file-type and screen-registration
 * queries all walk getChainInputs over that cache. Several results are computed on first call and
 * kept in fields: inks, layers, the multipage and processing-step flags, inks per processing step
 * and the browse start point; only the ink list can be discarded, through getInksFromFile(true) or
 * setInks. OKToLaunch runs the ink-selection check and the output-license check, which turns the
 * distorted and rotated job size into inches before asking the logon server. Two inner
 * dictionaries turn ink and layer tables into values for template-based selection criteria.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_IServer;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TProxy;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingAccessLogonServer;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingPublicOptionsUpdater;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingSubstrates;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IMain;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;

/**
 * @purpose: This is the optionmodel for ImagingFromAE
 * 
 */
public class IE_OptionsModel extends TGF_TDefaultOptionsModel
{

	/**
	 * File-type names returned by getPossibleFileTypes; getCompressions keys its table by their
	 * upper-case form, e.g. "TIFF".
	 */
	protected static final String sTIFF = "Tiff";
	
	/**
	 * Also compared, ignoring case, with each input's file-info Type in isStandardPDF.
	 */
	protected static final String sPDF  = "PDF";
	
        protected static final String sJPEG = "Jpeg";
        
        protected static final String sFILEPERSEPARATION = "FILEPERSEPARATION";
        
        protected static final String sFILEPERPAGE = "FILEPERPAGE";
	
	/**
	 * Computed once by isMultiPageFile, with null meaning not yet computed; nothing in this class
	 * sets it back to null, so later changes to the chain inputs do not change the answer.
	 */
	private Boolean iIsMultipageFile          = null;
	/**
	 * Cached answer of showProcessingSteps, null until first asked; kept for the life of the model
	 * like the multipage flag.
	 */
	private Boolean iShowProcessingSteps      = null;
        /**
         * Cached answer of showOutdatedExtRefError, null until first asked.
         */
        private Boolean iShowOutdatedExtRefError  = null;

	//inks for Inksselection
	protected Vector<Hashtable<String, Object>> iInks         = null;
	/**
	 * Inks chosen by the user; null means no choice was made and getSelectedInks then falls back
	 * to all inks, whereas setSelectedInks turns null into an empty vector so an explicit empty
	 * choice stays distinct.
	 */
	protected Vector<Hashtable<String, Object>> iSelectedInks = null;
	/**
	 * Starts at -1 (never set); checkInkSelection refuses launch only when it is exactly 0, and
	 * getInksFromFile sets it to the ink count whenever InkSelection is "All".
	 */
	protected int                     iNrOfSelectedInks       = -1;
        /**
         * Created lazily by getInksDictionary and reused afterwards.
         */
        protected InksDictionary 		  iInksDictionary         = null;              

        //flag to remember whether inks have been (de)selected by user
        public static String  sSelectedInksChangedOption   = "SELECTEDINKSHAVECHANGED";
        //flag to remember whether printing conditions have been changed by user
        public static String  sPrintingConditionChangedOption = "PRINTINGCONDITIONHAVECHANGED";
        
	//references to the keys in the inks hashtable

        private static String sInkIndex_Attribute             = "INK_INDEX";
        /**
         * Template attribute keys that InksDictionary answers from the InkIndex and SpotInkIndex
         * entries of an ink table, wrapped as unitless measures.
         */
        private static String sSpotInkIndex_Attribute         = "SPOT_INK_INDEX";
        
        /**
         * Keys under which getInks stores 1-based numbers: InkIndex numbers every distinct ink,
         * SpotInkIndex only those whose book Type is not "process".
         */
        public static String sInkIndex                       = "InkIndex";
        public static String sSpotInkIndex                   = "SpotInkIndex";

        
        /**
         * ColorUI holds the display name written by updateInkAttributes; Colorant is the key read
         * from screen-set entries in getInks; Book and BookUI hold the raw and display book names.
         */
        public static String sColorUI       = "ColorUI";
        public static String sColorant      = "Colorant";
        public static String sBookUI        = "BookUI";
        public static String sBook          = "Book";

        /**
         * Registered holds whether the ink was found in the color database; Attribute holds the
         * mapped imaging attribute and OrigAttribute the attribute it came from.
         */
        public static String sRegistered    = "Registered";
        public static String sAttribute     = "Attribute";
        public static String sAttributeOrig = "OrigAttribute"; //To allow current and old attributes simultaneously
        public static String sPrintingMethod= "PrintingMethod";
        /**
         * Per ink, a comma-separated list built by getInks from the screen sets, with "<>"
         * standing in for screen-set entries that have no value.
         */
        public static String sDgc	    	= "DGC";
        
        //SmartMark properties
        public static String sSmartMark = "SmartMark";
        /**
         * Values that setInitialMarkValue writes into the MarkType option.
         */
        public static String sDynamicMark = "DynamicMark";

	//the layers from an inputfile
	private  Vector<Hashtable<String, Object>>    iLayers      = null;
	/**
	 * Created lazily by getLayersDictionary.
	 */
	private  LayersDictionary                     iLayersDictionary = null;
	
	/**
	 * Filled lazily by findBrowseStartPoint; stays null when there is neither a usable input nor a
	 * job folder, so the search is repeated on each call.
	 */
	private BG_TURL iBrowseStartPoint  = null;
        
        /**
         * Used by updateInkAttributes to turn raw ink and book names into display names and to
         * look inks up in the color database.
         */
        protected CMS_TProxy iCmsProxy   = null;
        /**
         * Stays null when the constructor's lookup throws; getFileInfo and
         * getImagingEngineHostName then end in their catch blocks and use fallbacks.
         */
        protected PM_TProxy  iPmProxy    = null;

	//hash to cache results from PM_GetFileInfo
	private Hashtable<String, Hashtable<String, Object>> iFileInfo = null;

        /**
         * String array indicating possible values of 'FILETYPE' option.
         * It is used as the default return value for getPossibleFileTypes
         * method.
         */
        private static String[] sIeFileTypeOptions = {sTIFF,sPDF};

        /**
         * String array indicating possible TIFF compressions.
         */
        private static String[] sIeTiffCompressions = {"PackBits",
				"LZW", "JPEGLimited", "JPEGLow", "JPEGStandardLow",
				"JPEGStandard", "JPEGStandardHigh", "JPEGHigh", "JPEGExtreme"};

        /**
         * String array indicating possible PDF compressions.
         */
        private static String[] sIePdfCompressions = {"Flate", "PackBits",
                    "JPEG2000"};
        
        /**
         * Case-insensitive key of a processing-step group and step name, used as the map key in
         * getUsedInksByPSL.
         */
        public static class ProcessingStep 
        {
            public final String iGroup;
            public final String iStep;

            public ProcessingStep(String group, String step)
            {
                iGroup = group;
                iStep = step;

            }
            
            /**
             * Two steps are equal when both names match ignoring case, e.g. ("Cut","Die") equals
             * ("CUT","die").
             */
            public boolean equals(Object other)
            {
                if (!(other instanceof ProcessingStep))
                    return false;
                
                ProcessingStep otherPSL = (ProcessingStep)other;
                return iGroup.equalsIgnoreCase(otherPSL.iGroup) &&
                       iStep.equalsIgnoreCase(otherPSL.iStep);
            }
            
            /**
             * Each name is upper-cased and then lower-cased with Locale.ROOT, so names that
             * equalsIgnoreCase treats as equal also hash alike; this keeps HashMap lookups
             * consistent with equals. The hash starts at 89 and is multiplied by 22 before each
             * part is added.
             */
            public int hashCode()
            {
                int result = 89;
                result = 22 *result + iGroup.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
                result = 22 *result + iStep.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
                return result;
            }
            
            /**
             * True for a whole group: the group name is set and the step is empty or null, as
             * StringUtils.isEmpty counts null as empty.
             */
            public boolean isProcessingGroup()
            {
                return !StringUtils.isEmpty(iGroup) && StringUtils.isEmpty(iStep);
            }
        };
        
        /**
         * Filled by getUsedInksByPSL; stays null while there is not exactly one chain input, so
         * that method tries again on each call.
         */
        private HashMap<ProcessingStep, Vector<String>> iInksByPSL = null;
        
    
	/**
	 * Starts with an empty file-info cache and resolves both server proxies once; they are shared
	 * by every later query.
	 */
	public IE_OptionsModel()
	{
                iFileInfo = new Hashtable<String, Hashtable<String, Object>>();

		iNrOfSelectedInks = -1;
		
                iCmsProxy   = Finder.getCMSServer();
		try
		{
			// A failed PM lookup is swallowed so the model can still be built; getFileInfo then
			// stores fallback entries for every URL.
			iPmProxy = PM_TProxy.getPMProxy(Finder.getHost());
		}
		catch (Exception e)
		{
		}
	}
	
	
        /**
         * Checks the ink selection and the output license before launching.
         * @return ok or not
         *
         */
	public boolean OKToLaunch()
	{
		// The &= operator does not short-circuit, so the license check still runs, and can show
		// its own error, after the ink check has failed.
		boolean ok = true;

		ok &= checkInkSelection();
                ok &= checkOutputLicense();
		
		return ok;
	}

        /**
         * Returns all possible values of FILETYPE option.
         * @return String Array containing possible file types.
         */
	public String[] getPossibleFileTypes()
	{
		// Returns the shared static array itself, so a caller that changes it changes the list for
		// every instance.
		return sIeFileTypeOptions;
	}
	
        /**
         * Returns the list of supported file types.
         * @return Vector of supported file types' availablities
         */
	public Vector<Boolean> getSupportedFileTypes()
	{
		// No list of supported file types is given by this model.
		return null;
	}

        /**
         * Returns the compression types and corresponding levels.
         * @return Hashtable
         */
	public Hashtable<String, Vector<String>> getCompressions() {
		// Built fresh on each call, keyed "TIFF" and "PDF" with new vectors, so callers may change
		// the result without touching the static arrays.
		Hashtable h = new Hashtable();
		h.put(sTIFF.toUpperCase(), new Vector<String>(Arrays
				.asList(sIeTiffCompressions)));
		h.put(sPDF.toUpperCase(), new Vector<String>(Arrays
				.asList(sIePdfCompressions)));
		return h;
	}
  
		
	/**
	 * No file assemblies are offered by this model.
	 */
	public Hashtable<String, Vector<String>> getFileAssemblies()
	{
		return null;
	}

        /**
         * Checks whether the user wants to reload the panel without declining
         * the device change.
         * @return boolean true if the user pressed the Accept Button.
         */
        protected boolean reloadOptionsFromServerOnDeviceChange() {
            boolean ok = true;
            int choice = JOptionPane.showOptionDialog(
                    null,
                     Loc.translate("ie.model.question.deviceChange")
                    , Loc.translate("ie.model.title.deviceChange")
                    , JOptionPane.YES_NO_OPTION
                    , JOptionPane.QUESTION_MESSAGE
                    , null
                    , null
                    , JOptionPane.YES_OPTION);
            // Only "No" declines. Closing the dialog returns CLOSED_OPTION and so counts as accepting.
            if (choice == JOptionPane.NO_OPTION) {
              //"No" was selected"
              ok = false;
            }
            return ok;
        }


	//******************************************************
	//*	inks related code
	//******************************************************

	private boolean checkInkSelection()
	{
		//checking inks
		boolean ok = true;
		
		// Only a selection other than "All" is checked. Its criteria must be evaluable, and if
		// they are, the selected count must not be 0; a count of -1 (never set) passes.
		if (! ((String)getOption("InkSelection")).equalsIgnoreCase("All"))
		{
			BG_TPredicateEvaluator evaluator = new BG_TPredicateEvaluator();
			if (evaluator.canEvaluate((BG_IPredicate)getOption("SelectionCriteria")))
			{
				if (iNrOfSelectedInks == 0)
				{
					Msg.error(null, Loc.translate("ie.model.warning.inks"),
							new Object[]{});
					ok = false;
				}
			}
			else
			{
				//can't evaluate the selection-criteria
				Msg.error(null, Loc.translate("ie.model.warning.inks"),
						new Object[]{});
				ok = false;
			}
		}

		return ok;
	}
        
        /**
         * Checks if the output license(s) exist.
         * @return true if the check succeeds
         */
        protected boolean checkOutputLicense() {
            // Passes when FileType is unset or a smart-name template. Otherwise it passes with an
            // unlimited license for the lower-cased format, or with a size license that covers the
            // job. When no size license exists at all, it shows a format error.
            boolean ok = true;
            String fileType = (String)getOption("FileType");
            if(fileType != null) {
                // A template value cannot be resolved yet, so no license can be checked and launch
                // is allowed.
                if(!SmartName.ContainsTemplates(fileType)) {
                    String lowerCasedFormat = fileType.toLowerCase().trim();
                    ImagingAccessLogonServer logon
                            = new ImagingAccessLogonServer(
                            Finder.getLogonServer());
                    // An unlimited license ends the check with success; otherwise a size-limited
                    // license must exist before any size comparison is made.
                    if (!logon.hasUnlimitedSizeLicense(lowerCasedFormat)) {
                        if (logon.sizeLicenseExists(lowerCasedFormat)) {
                            double[] transformedJobSizes
                                    = getTransformedJobSizes();
                            // When the job size cannot be derived (unparsable distortion or
                            // rotation, or no page box), the size check is skipped and launch is
                            // allowed.
                            if (transformedJobSizes != null) {
                                // Convert to inches to match license sizes.
                                transformedJobSizes[0] = transformedJobSizes[0] / 25.4;
                                transformedJobSizes[1] = transformedJobSizes[1] / 25.4;
                                if (!logon.hasSizeLicense(lowerCasedFormat,
                                        transformedJobSizes[0],
                                        transformedJobSizes[1])) {
                                    // Check if user can at least print a 0,0-sized job.
                                    if (!logon.hasSizeLicense(lowerCasedFormat,
                                            0.0, 0.0)) {
                                        // Even a zero-size job is refused, so the whole format is
                                        // unlicensed and the format error is shown rather than the
                                        // size error.
                                        Msg.error(null,
                                          Loc.translate("ie.model.error"
                                          + ".LicOutputFormat", lowerCasedFormat),
                                          new Object[]{});
                                        ok = false;
                                    } else {
                                        // The format is licensed for some size, just not this one,
                                        // so the size error is shown.
                                        Msg.error(null,
                                           Loc.translate("ie.model.error"
                                           + ".LicOutputSize"),
                                           new Object[]{});
                                        ok = false;
                                    }
                                }
                            }
                        } else {
                          // No license of any size exists for this format.
                          Msg.error(null, Loc.translate("ie.model.error"
                             + ".LicOutputFormat", lowerCasedFormat),
                             new Object[]{});
                          ok = false;
                        }
                    }
                }
            }
            return ok;
        }
	
        /**
         * Checks the Media box, treated as millimetres, against a range of 3 to 14400 points on
         * each axis. Both messages can appear if one axis is too small and the other too large.
         */
        private boolean checkForSizeLimits() {
            boolean ok = true;
            double[] size = getSizesOfPageBox("Media");
            if (size != null) {
                //Convert to points.
                double hSize = size[0] * 72.0 / 25.4;
                double vSize = size[1] * 72.0 / 25.4;
                // Example: 210 mm becomes 210 * 72 / 25.4 ≈ 595.3 pt, inside the range; 1 mm
                // becomes about 2.83 pt, below 3, so the minimum-size error is shown.
                if (hSize < 3.0 || vSize < 3.0) {
                    Msg.error(null,
			Loc.translate("ie.model.warning.MinimumOutputSize"),
			new Object[]{});
                    ok = false;
                }
                if (hSize > 14400 || vSize > 14400) {
                    Msg.error(null,
			Loc.translate("ie.model.warning.MaximumOutputSize"),
			new Object[]{});
                    ok = false;
                }
            }
            return ok;
        }

	public boolean isDefaultTicket()
	{
		//returns true if the option creationtime
		//is not set in the ticket
		boolean ok = true;

                if(getTicketInfo().containsKey("CreationTime"))
		{
			ok = false;
		}

		return ok;
	}

	public void setNrOfSelectedInks(int aSelectedInks)
	{
		iNrOfSelectedInks = aSelectedInks;
	}
	
	public int getNrOfSelectedInks()
	{
		return iNrOfSelectedInks;
	}

        /**
         * Gives the Type shared by all chain inputs, compared ignoring case and taken from the
         * first input. For PDF and pdf it returns "PDF"; for PDF and TIFF it returns null; with no
         * inputs it returns null.
         */
        public String getInputType() {
            String type		= null;
            
            BG_TFileInfo[] inputs = getChainInputs();
            for (int i=0; i<inputs.length; i++)
            {
                    String tempType = (String)getFileInfo(inputs[i].GetURL()).get("Type");
                    if (type == null)
                        type = tempType;
                    else
                    {
                    	if (type.equalsIgnoreCase(tempType))
                    		continue;
                    	else
                    		return null;
                    }
            }
            
            return type;
        }
        
        /**
         * Computed once and cached. With no inputs the answer is true. Otherwise any input with
         * NrPages above 1 makes it true, and so does any input without a numeric NrPages whose
         * Type is not JDF; the loop never sets the flag back to false.
         */
        public boolean isMultiPageFile()
        {
            if (iIsMultipageFile == null)
            {
                iIsMultipageFile = false;
                BG_TFileInfo[] inputs = getChainInputs();

                //No inputs so we have the possibility to select a nrpages to be used!
                if (inputs.length == 0)
                    iIsMultipageFile = true;
                else
                {
                    for (int i=0; i<inputs.length; i++)
                    {
                        Hashtable fileInfo = getFileInfo(inputs[i].GetURL());
                        Object nrPages = fileInfo.get("NrPages");
                        // Fallback file info from getFileInfo holds "ILLEGAL" rather than a
                        // BG_TUInt32 here, so such an input counts as multipage unless its
                        // extension gave the type JDF.
                        if (nrPages instanceof BG_TUInt32)
                        {
                            if  (((BG_TUInt32)nrPages).intValue() > 1)
                                    iIsMultipageFile = true;
                        }
                        else
                        {
                            //JDF-files don't have the nrPages option!
                            if (!((String)fileInfo.get("Type")).equalsIgnoreCase("JDF"))
                                iIsMultipageFile = true;
                        }
                    }
                }
            }
            
            return iIsMultipageFile;
        }


        /**
         * Only "Media" and "Trim" yield sizes in getSizesForBox; any other PageBox value gives
         * null.
         */
        public double[] getSizesOfSelectedPageBox() {
                return getSizesOfPageBox((String)getOption("PageBox"));
        }

        /**
         * The method returns width and height of the job
         * "on paper", also taking distortion and rotation into account.
         */
        public double[] getTransformedJobSizes() {
            // Distortion options are percentages applied per axis, and rotation by 90 or 270 swaps
            // the axes. Example: a 200 x 300 box with HDistortion "102", VDistortion "100" and
            // Rotate "90" becomes 204 x 300 and then 300 x 204.
            double[] sizes = getSizesOfSelectedPageBox();
            double hDistortion = 1.0;
            double vDistortion = 1.0;
            // A missing distortion option keeps the factor 1.0; a value that does not parse, such
            // as a smart-name template, makes the whole method return null.
            String hDist = (String)getOption("HDistortion");
            if(hDist != null) {
                try {
                    hDistortion = Double.valueOf(hDist) / 100.0;
                } catch (Exception ex) {
                    return null;
                }
            }
            String vDist = (String)getOption("VDistortion");
            if(vDist != null) {
                try {
                    vDistortion = Double.valueOf(vDist) / 100.0;
                } catch (Exception ex) {
                    return null;
                }
            }
            sizes[0] = sizes[0] * hDistortion;
            sizes[1] = sizes[1] * vDistortion;
            // Rotate must parse as a number, and a null value also fails here and gives null. Only
            // the exact strings "90" and "270" swap the axes, so "90.0" or "180" keep the
            // orientation.
            String rotateStr = (String)getOption("Rotate");
            try {
                Double.valueOf(rotateStr);
            } catch (Exception ex) {
                return null;
            }
            if(rotateStr.equalsIgnoreCase("90")
                    || rotateStr.equalsIgnoreCase("270")) {
                double tempSize = sizes[0];
                sizes[0] = sizes[1];
                sizes[1] = tempSize;
            }
            return sizes;
        }
        
        /**
         * Returns [width, height], with 0.0 for anything unknown. A template substrate gives
         * [0,0]. "Custom" reads SubstrateWidth and SubstrateHeight separately, and each unparsable
         * or template value leaves its axis at 0. Any other name is looked up in
         * ImagingSubstrates.
         */
        public double[] getSizesOfMedia() {
          double[] mediaSizes = new double[]{0.0, 0.0};
          Object substrate = getOption("Substrate");
          if(substrate instanceof String) {
            String subst = (String)substrate;
            if(!SmartName.ContainsTemplates(subst)) {
              if(subst.equalsIgnoreCase("Custom")) {
                Object mediaWidth = getOption("SubstrateWidth");
                if(mediaWidth instanceof String) {
                  String mediaWidthStr = (String)mediaWidth;
                  if(!SmartName.ContainsTemplates(mediaWidthStr)) {
                    try {
                      mediaSizes[0] = Double.parseDouble(mediaWidthStr);
                    } catch (Exception e) {}
                  }
                }
                Object mediaHeight = getOption("SubstrateHeight");
                if(mediaHeight instanceof String) {
                  String mediaHeightStr = (String)mediaHeight;
                  if(!SmartName.ContainsTemplates(mediaHeightStr)) {
                    try {
                      mediaSizes[1] = Double.parseDouble(mediaHeightStr);
                    } catch (Exception e) {}
                  }
                }
              } else {
                mediaSizes[0] = ImagingSubstrates.getWidth(subst);
                mediaSizes[1] = ImagingSubstrates.getHeight(subst);
              }
            }
          }
          return mediaSizes;
        }

        /**
         * Sizes are only given for exactly one chain input, whose cached file info is passed to
         * getSizesForBox; zero or several inputs give null.
         */
        private double[] getSizesOfPageBox(String pagebox) {
            double[] boxSizes = null;
            BG_TFileInfo[] inputs = getChainInputs();
            if (inputs.length == 1) {
                Hashtable fileInfo = getFileInfo(inputs[0].GetURL());
                boolean ok = true;
                // A single input that isStandardPDF accepts and that counts as multipage gets no
                // box sizes, so callers receive null.
                if ((isMultiPageFile()) && this.isStandardPDF()) {
                    ok = false;
                }
                if (ok) {
                    Object result = getSizesForBox(pagebox, fileInfo);
		    if(result instanceof double[]) {
			    boxSizes = (double[])result;
		    }
                }
            }
            return boxSizes;
        }

        /**
         * Returns the ScreenReg value shared by all inputs, or null when there are no inputs, when
         * any input lacks the entry, or when the inputs disagree.
         */
        public Boolean getScreenRegistration()
        {
            Boolean screenReg = null;
            
            BG_TFileInfo[] inputs = getChainInputs();
            
            if (inputs.length == 0)
                return null;
            
            for (int i=0; i<inputs.length; i++)
            {
                Object screenRegO = getFileInfo(inputs[i].GetURL()).get("ScreenReg");
                if(screenRegO==null)
                    return null;  
                else
                {
                    // Unboxing and reboxing yields the shared Boolean.TRUE or Boolean.FALSE
                    // instance, which is why the identity comparison below works as a value
                    // comparison.
                    Boolean tempScreenReg = ((Boolean)screenRegO).booleanValue();
                    if (screenReg == null)
                    {
                    	screenReg = tempScreenReg;
                    }
                    else
                    {
                    	if (screenReg == tempScreenReg)
                    		continue;
                    	else
                    		return null;
                    }
                }
            }

            return screenReg;
        }
        
        /** Checks if all the input files are PDF-PLA files.
        * @return true if the all the files are PDF-PLA
        */
        public boolean isPDFPLA() 
        {
            // Starts true, so no inputs also answers true; a single input of another Type makes it
            // false.
            boolean ok = true;
            BG_TFileInfo[] inputs = getChainInputs();
            for (int i=0; i<inputs.length; i++)
            {
                if (!((String)getFileInfo(inputs[i].GetURL()).get("Type")).equalsIgnoreCase("PDFPLA"))
                    ok = false;
            }
            return ok;
        }
        
        /**
         * Unlike the other type tests, this is false when there are no inputs. Inputs without a
         * Type are ignored. Example: PDFSC plus PDFPLA gives true; adding a PDF gives false.
         */
        public boolean isNormalizedPDF()
        {
        	BG_TFileInfo[] inputs = getChainInputs();
            boolean ok = inputs.length > 0;
            for (int i=0; i<inputs.length; i++)
            {
            	String type = (String)getFileInfo(inputs[i].GetURL()).get("Type");
                if (type != null && !type.equalsIgnoreCase("PDFSC") 
                		&& !type.equalsIgnoreCase("PDFPLA"))
                	ok = false;
            }
            return ok;
        }
	
	/**
	 * True when there are no inputs or when every input that has a Type is "PDF" ignoring case;
	 * inputs without a Type do not count against it.
	 */
	public boolean isStandardPDF()
	{
		boolean ok = true;
		
		BG_TFileInfo[] inputs = getChainInputs();
		for (int i=0; i<inputs.length; i++)
		{
			String fileType = (String) (getFileInfo(inputs[i].GetURL()).get("Type"));
                	if (fileType != null && !fileType.equalsIgnoreCase(sPDF))
				ok = false;
		}
		
		return ok;
	}

	/**
	 * Returns Object so callers can test for double[]; null stands for an unsupported box or
	 * missing sizes. Trim is HSize by VSize; Media adds the margins. Example: HSize 200, VSize 300
	 * and all margins 5 give Media 210 x 310.
	 */
	private Object getSizesForBox(String pagebox,
                             Hashtable<String,Object> fileInfo) {
        // Calculate box size.
        if(pagebox.equalsIgnoreCase("Media") || pagebox.equalsIgnoreCase("Trim")) {
            double[] result = new double[2];
            double hSize;
            double vSize;
            try {
                // Both entries must be Doubles; a missing entry or the "ILLEGAL" fallback string
                // makes the cast or unboxing throw, and the method returns null.
                vSize = ((Double)fileInfo.get("VSize")).doubleValue();
                hSize = ((Double)fileInfo.get("HSize")).doubleValue();
            } catch (Exception e) {
                return null;
            }
            if(pagebox.equalsIgnoreCase("Media")) {
                try {
                    // The horizontal sum is applied before the vertical one is tried, so a missing
                    // top or bottom margin still leaves the horizontal margins added; a missing
                    // left or right margin skips both.
                    hSize += ((Double)fileInfo.get("LeftMargin")).doubleValue()
                          +   ((Double)fileInfo.get("RightMargin")).doubleValue();
                    vSize += ((Double)fileInfo.get("TopMargin")).doubleValue()
                          +   ((Double)fileInfo.get("BottomMargin")).doubleValue();
                } catch (Exception e) {
                    // Ignore.
                }
            }
            result[0] = hSize;
            result[1] = vSize;
            return result;
        }
        return null;
    }

     /**
      * Reads inks on first call and caches them. When getInks gives null (JDF input, no inputs or
      * no inks) the cache stays null and the read is repeated next time. The selected count is
      * refreshed on every call while InkSelection is "All".
      */
     public Vector<Hashtable<String,Object>> getInksFromFile() {
         if (iInks == null)
         {
             iInks = getInks(getChainInputs());
         }

        if (iInks != null) {
            //count number of selected inks
            if ((getOption("InkSelection") instanceof String)
		&& (((String)getOption("InkSelection")).equalsIgnoreCase("All")))
            {
            	iNrOfSelectedInks = iInks.size();
            }
         }

         return iInks;
    }
     
     public void setInks(Vector<Hashtable<String,Object>> aInks)
     {
 		iInks = aInks;
     }

    /**
     * Builds the ink list from the first input's file info, while isStandardPDF looks at all
     * inputs. The ink tables are the ones stored in the cached file info and are edited in place,
     * so a second call returns the same table objects again, with their numbering and Selected
     * entries written anew.
     */
    private Vector<Hashtable<String,Object>> getInks(BG_TFileInfo[] inputs) {
        Vector<Hashtable<String,Object>> result = null;

        if (inputs.length >= 1)
        {
            int processInkCount = 0;
            int spotInkCount    = 0;

            Hashtable fileInfo = getFileInfo(inputs[0].GetURL());

            // JDF inputs carry no ink list here, so null is returned.
            if(((String)fileInfo.get("Type")).equalsIgnoreCase("JDF"))
                return null;

            boolean isStandardPdf = isStandardPDF();
            String noneDgc = "<>";
            Hashtable<String, String> colorantsDgc = new Hashtable<String, String>();
            
            // ScreenSets maps names to lists of screen-set tables. The names are sorted so that
            // the joined values come out in a fixed order. Example: sets "1" and "2" both list
            // colorant Cyan, one with value X and one without, giving "X, <>".
            Object screenSets = fileInfo.get("ScreenSets");
            if (screenSets instanceof Hashtable)
            {
            	Hashtable<String, Object> values = (Hashtable<String, Object>) screenSets;
            	
            	ArrayList<String> keys = new ArrayList(values.keySet());
            	Collections.sort(keys);
            	
            	Iterator iterator =keys.iterator();
            	 while (iterator.hasNext())
            	{
            		 String key   = (String)iterator.next();
            		 BG_TList list = (BG_TList)values.get(key); // PagesScreeningSet
            		 if (!list.isEmpty())
            		 {
						for (int j=0; j<list.size(); j++)
						{
							Hashtable<String, Object> screenSet = (Hashtable<String, Object>)list.elementAt(j);
							String colorant = (String)screenSet.get(sColorant);
							String cDgc = (String)screenSet.get(sDgc);
							if (StringUtils.isEmpty(cDgc))
								cDgc = noneDgc;
							
							String dgc = colorantsDgc.get(colorant);
							// The first value for a colorant starts its entry and later ones are
							// appended after ", ".
							if (StringUtils.isEmpty(dgc))
								colorantsDgc.put(colorant, cDgc);
							else
								colorantsDgc.put(colorant, dgc + ", " +  cDgc);
						}
            		}
            	}
            }

            if (fileInfo.get("Inks") instanceof Vector)
            {
                Vector<Hashtable<String,Object>> inks = (Vector<Hashtable<String,Object>>)fileInfo.get("Inks");
                if (inks.size()>0)
                {
                    // The result vector is only created when the file lists at least one ink, so a
                    // file without inks yields null rather than an empty vector.
                    if (result == null)
                        result = new Vector<Hashtable<String,Object>>();

                    for (Object obj : inks)
                    {
                    	if (obj instanceof Hashtable)
                        {
                    		Hashtable<String,Object> ink = (Hashtable<String,Object>)obj;
                    		// Must run before the index lookup, because getIndexForInk compares
                    		// ColorUI, BookUI, Attribute and PrintingMethod, which this call fills
                    		// in or normalises.
                    		updateInkAttributes(ink, isStandardPdf);
                    		      		
                    		// An ink matching one already added reuses that ink's number; only a
                    		// new ink advances the counter. Example: Cyan, Magenta, Cyan get 1, 2,
                    		// 1.
                    		int index = this.getIndexForInk(ink, sInkIndex, result);
                    		if (index == -1)
                    		{
                    			processInkCount += 1;
                    			ink.put(sInkIndex, processInkCount);
                    		}
                    		else
                    			ink.put(sInkIndex, index);
                    		
                    		// Inks whose book Type is not "process" also get a separate spot
                    		// number, so two spot inks after two process inks get InkIndex 3 and 4
                    		// and SpotInkIndex 1 and 2.
                    		String inkType = (String)ink.get("Type");
                    		if (inkType != null && !"process".equalsIgnoreCase(inkType))
                    		{
                    			index = this.getIndexForInk(ink, sSpotInkIndex, result);
                        		if (index == -1)
                        		{
                        			spotInkCount += 1;
                        			ink.put(sSpotInkIndex, spotInkCount);
                        		}
                        		else
                        			ink.put(sSpotInkIndex, index);
                    		}
                    		
                    		// The screen-set values are looked up by the display name, so a
                    		// screen-set Colorant must equal the ink's ColorUI to be matched.
                    		String dgc = colorantsDgc.get(ink.get(sColorUI));
                    		if (!StringUtils.isEmpty(dgc))
                    		{
                    			ink.put(sDgc, dgc);
                    		}
                        	result.add(ink);
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Computed once; when the helper gives null (not exactly one input, or not a PDF) the lookup
     * is repeated on the next call.
     */
    public Vector<Hashtable<String, Object>> getLayers()
    {
        if (iLayers == null)
            iLayers = getLayers(getChainInputs());
        
        return iLayers;
    }
    
    private Vector<Hashtable<String, Object>> getLayers(BG_TFileInfo[] inputs)
    {
        Vector<Hashtable<String, Object>> layers = null;
        
        if (inputs.length == 1)
        {
            //only choose a layer when there is one input.
            Hashtable fileInfo = getFileInfo(inputs[0].GetURL());
            
            // Only a PDF input yields a vector, which may be empty when no layer qualifies; other
            // types give null.
            if(((String)fileInfo.get("Type")).equalsIgnoreCase("PDF"))
            {
            
                layers = new Vector<Hashtable<String, Object>>();
                if (fileInfo.get("Layers") instanceof Vector)
                {
                    Vector<Hashtable<String,Object>> vl = (Vector<Hashtable<String,Object>>)fileInfo.get("Layers");
                    if (vl.size() > 0)
                    {
                        for (Object obj : vl)
                        {
                            if (obj instanceof Hashtable)
                            {
                                Hashtable<String,Object> layer = (Hashtable<String,Object>)obj;
                                String group = (String) layer.get("ProcStepsGroup");
                                Boolean printable = (Boolean) layer.get("Printable");
                                
                                //Only printable layers with a processing steps group can be controlled
                                if (group != null && !group.isEmpty() && printable)
                                {
                                	layers.add(layer);
                                }
                            }
                        }                   
                    }
                } 
            }
        }
    
        return layers;
    }
    

	/**
	 * Scans the inks already collected for the first one with the same display name, book,
	 * attribute and printing method that already carries the given index key, and returns that
	 * index; matches lacking the key are passed over, and -1 means none.
	 */
	private int getIndexForInk(Hashtable<String, Object> newInk,  String sIndex, Vector<Hashtable<String,Object>> aInksInfo) 
	{
		for (Hashtable<String, Object> ink : aInksInfo)
		{
			if (ink.get(sColorUI).equals(newInk.get(sColorUI)) && 
				ink.get(sBookUI).equals(newInk.get(sBookUI)) &&
				ink.get(sAttribute).equals(newInk.get(sAttribute)) &&
				ink.get(sPrintingMethod).equals(newInk.get(sPrintingMethod)))
			{
				
				if (ink.containsKey(sIndex))
					return (Integer)ink.get(sIndex);
			}
		}
		return -1;
	}
	

    /**
     * Passing true drops the cached list so it is rebuilt from the cached file info;
     * iNrOfSelectedInks and iSelectedInks are left as they are.
     */
    public Vector<Hashtable<String,Object>> getInksFromFile(boolean useNewFile) 
    {
        //discard the cached inks so they are read again from the input
    	if (useNewFile)
        {           
            iInks        = null;            
        }
    	
    	return getInksFromFile();
    }
    
    /**
     * Prefers the inputs known to the workflow's main object and falls back to the chain inputs
     * when those are unavailable. The inks are built directly with getInks rather than taken from
     * the cache.
     */
    public void updateTicketOptions()
    {
        BG_TFileInfo[] inputs = getWorkflowInputs();
        
        if (inputs == null)
            inputs = getChainInputs();
        
    	ImagingPublicOptionsUpdater.updateOptions(getOptions(), 
                                                  iCmsProxy,
                                                  supportsAdvancedPublicParameter(),
                                                  getInks(inputs)
                                                  );
    }
    
	/**
	 * Makes sure the output context definitions contain "warning", inserted just before "error"
	 * when no entry equals "warning" ignoring case. Example: [info, error, fatal] becomes [info,
	 * warning, error, fatal]. Any exception is printed and the definitions stay as they were.
	 */
	public void updateOutputContextDefinitions()
	{
		try
                {

				AT_TTicket publicParamsTicket = (AT_TTicket)M1();
				String[] oldArray = publicParamsTicket.GetOutputContextDefinitions();
				//insert "warning" just before "error" when it is missing
				if (indexOfCaseInsensitive(oldArray, "warning") < 0)
                                {
					int errorIndex = indexOfCaseInsensitive(oldArray, "error");
					String[] newArray = new String[oldArray.length + 1];
					for (int i = 0; i < errorIndex; i++)
						newArray[i] = oldArray[i];
					newArray[errorIndex] = "warning";
					for (int i = errorIndex; i < oldArray.length; i++)
						newArray[i + 1] = oldArray[i];
					publicParamsTicket.SetOutputContextDefinitions(newArray);
                                }
                }
		catch(Exception e)
                {
			e.printStackTrace();
                }
	}

	/**
	 * Linear search ignoring case; returns the first matching position or -1.
	 */
	private static int indexOfCaseInsensitive(String[] values, String value)
	{
		for (int i = 0; i < values.length; i++)
		{
			if (values[i].equalsIgnoreCase(value))
				return i;
		}
		return -1;
	}

    /**
     * Calls the getMain method declared on TGF_TAbstractOptionsModel through reflection, with
     * setAccessible, so it can be invoked even when it is not public. It returns null when there
     * is no SWFT model, when main is null, or when the reflective call fails.
     */
    private BG_TFileInfo[] getWorkflowInputs()
    {
        BG_TFileInfo[] input = null;
        
        if (getSWFTModel() != null)
        {
            try
            {
                Method gmethod = TGF_TAbstractOptionsModel.class.getDeclaredMethod("getMain");
                gmethod.setAccessible(true);
                TGF_IMain main = (TGF_IMain) gmethod.invoke(getSWFTModel());
                if (main!= null)
                    input = main.getInputs();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
        return input;
    }
    
    /**
     * False when the option is not a String, is empty, holds a template while templates are not
     * allowed, or equals unValidValue ignoring case. Example: "None" against "none" gives false.
     */
    public boolean isValidOption(String aOption, String unValidValue, boolean allowSmartNames)
	{
	   	if (!(getOption(aOption) instanceof String))
	   		return false;
	   	
	   	String option = (String)getOption(aOption);
                if (StringUtils.isEmpty(option))
                    return false;
                if(!allowSmartNames && SmartName.ContainsTemplates(option))
                    return false;
	   	if (unValidValue != null && option.equalsIgnoreCase(unValidValue))
		    return false;
	   	
	   	return true;
	}
    
    /** Retrieves the ScreenAngleDirection of the Output.
	    * @return the ScreenAngleDirection
	    */
	 public String getScreenAngleDirection() {
		 // Falls back to "CW" when the option is unset or not a String.
		 String result = "CW";
		 Object obj = getOption("ScreenAngleDirection");
		 if (obj instanceof String) {
			result = (String)obj;
		 }
		 return result;
	 }
	
	 /**
	  * Returns null when the PM proxy is missing or the lookup for the output name throws.
	  */
	 public String getImagingEngineHostName()
	 {
		 String host = null;
		 
		 try
		 {
			 String printer = getOutputName();
			 host = iPmProxy.getHost(printer);
		 }
		 catch(Exception e) {}
		 
		 return host;
	 }
	 
	 /**
	  * Mirrors each literal SCREEN_ANGLE in the exception criteria to (360 - a) % 360, stored back
	  * as a string in the same table; template values are left alone. Example: "45" becomes
	  * "315.0" and "0" becomes "0.0"; a second call turns "315.0" back into "45.0". Java's % keeps
	  * the sign, so "400" gives "-40.0", and a non-numeric literal makes Double.valueOf throw out
	  * of this method.
	  */
	 public void updateAngleExceptions()
	 {
		 Object obj = getOption("SeparationsExceptionsCriteria");
		 if (obj instanceof Vector)
		 {
			 Vector exceptions = (Vector)obj;
			 for (Object o : exceptions)
			 {
				 if (o instanceof Hashtable && ((Hashtable)o).containsKey("SCREEN_ANGLE"))
				 {
					 obj = ((Hashtable)o).get("SCREEN_ANGLE");
					 if (obj instanceof String && !SmartName.ContainsTemplates((String)obj))
					 {
						 Double angle = (360.0 -  Double.valueOf((String)obj)) % 360;
						 ((Hashtable)o).put("SCREEN_ANGLE",  String.valueOf(angle));
					 }
				 }
			 }
		 }
	 }
	 
	/**
	 * Normalises one ink table in place: it defaults the printing method, clears Selected, maps
	 * Attribute to an imaging attribute while keeping the source one in OrigAttribute, and sets
	 * the display name, book names and the Registered flag.
	 */
	private void updateInkAttributes(Hashtable<String, Object> ink, boolean isStandardPdf) 
	{
		// A default is needed because getIndexForInk compares PrintingMethod with equals.
		if (ink.get(sPrintingMethod) == null)
			ink.put(sPrintingMethod, "unknown");
		//restoring default value
		ink.put("Selected", false);
		
		String attribute = (String)ink.get(sAttribute);
		// An existing OrigAttribute takes precedence over Attribute, so running the mapping again
		// on a table it already changed keeps the source value. Example: Transparent becomes
		// Normal with origin Transparent, and a second pass leaves it that way.
		String origAttribute = (String)ink.get(sAttributeOrig);
		
		// imaging attribute:
		String newAttribute;
		if (origAttribute == null)
			origAttribute = attribute;
		// For standard PDF input every attribute ends up Normal or Opaque. Background, Technical
		// and Knife become Opaque only when Opacity exceeds 0.95, and a missing Opacity counts as
		// 0. Example: Knife with Opacity 0.96 becomes Opaque with origin Knife.
		if(isStandardPdf)
		{
			double opacity;
			if (ink.containsKey("Opacity"))
			opacity = (Double)ink.get("Opacity");
			else 
			opacity = 0;
			
			if(attribute.equalsIgnoreCase("Transparent"))
			{
				newAttribute = "Normal";
				origAttribute = "Transparent";
			}
			else if(attribute.equalsIgnoreCase("Normal"))
				newAttribute = "Normal";
			else if(attribute.equalsIgnoreCase("Opaque"))
				newAttribute = "Opaque";
			else if(attribute.equalsIgnoreCase("Varnish"))
			{
				newAttribute = "Normal";
				origAttribute = "Varnish";
			}
			else if(attribute.equalsIgnoreCase("Background"))
			{
				if (opacity > 0.95)
					newAttribute = "Opaque";
				else
					newAttribute = "Normal";
				origAttribute = "Background";
			}
			else if(attribute.equalsIgnoreCase("Technical"))
			{
				if (opacity > 0.95)
					newAttribute = "Opaque";
				else
					newAttribute = "Normal";
				origAttribute = "Technical";
			}
			
			else if(attribute.equalsIgnoreCase("Knife"))
			{
				if (opacity > 0.95)
					newAttribute = "Opaque";
				else
					newAttribute = "Normal";
				origAttribute = "Knife";
			}
			else {
				newAttribute = "Normal";
				origAttribute = "Normal";
			}
		}
		else
		{
			// For other input, Varnish and Technical survive as categories: Background becomes
			// Varnish and Knife becomes Technical, each with its source kept as the origin.
			// Unknown values become Normal in both branches.
			if(attribute.equalsIgnoreCase("Transparent"))
			{
				newAttribute = "Normal";
				origAttribute = "Transparent";
			}
			else if(attribute.equalsIgnoreCase("Normal"))
				newAttribute = "Normal";
			else if(attribute.equalsIgnoreCase("Opaque"))
				newAttribute = "Opaque";
			else if(attribute.equalsIgnoreCase("Varnish"))
				newAttribute = "Varnish";
			else if(attribute.equalsIgnoreCase("Background"))
			{
				newAttribute = "Varnish";
				origAttribute = "Background";
			}
			else if(attribute.equalsIgnoreCase("Technical"))
				newAttribute = "Technical";
			else if(attribute.equalsIgnoreCase("Knife"))
			{
				newAttribute = "Technical";
				origAttribute = "Knife";
			}
			else {
				newAttribute = "Normal";
				origAttribute = "Normal";
			}
		}
			
		ink.put(sAttribute, newAttribute);
		if(origAttribute != null)
			ink.put(sAttributeOrig, origAttribute);
		
		// The ink's book name comes from its Type entry and its raw ink name from Color.
		String bookName = (String)ink.get("Type");
		String inkName = (String)ink.get("Color");
		String gui_inkName = inkName;
		// If the display-name lookup fails for any reason, including an Error, the raw ink name is
		// kept.
		try {				
			gui_inkName = iCmsProxy.TIDB_BGNameToGUINameOfInk(bookName, inkName);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// For the process book the one-letter names C, M, Y and K are replaced by full names, and
		// these take precedence over the name from the color database.
		if ("process".equalsIgnoreCase(bookName))
		{
			if ("C".equalsIgnoreCase(inkName))
				gui_inkName = "Cyan";
			else if ("K".equalsIgnoreCase(inkName))
				gui_inkName ="Black";
			else if ("Y".equalsIgnoreCase(inkName))
				gui_inkName ="Yellow";
			else if ("M".equalsIgnoreCase(inkName))
				gui_inkName ="Magenta";
		}
		ink.put(sColorUI, gui_inkName);
		try {
			// With no book name, Registered, Book and BookUI are not written, so such inks lack
			// those entries.
			if (bookName != null) {
				String gui_bookName = iCmsProxy.BGNameToGUINameOfBook(bookName);

				// check if ink exists in color manager database
				boolean inkFound = true;				
				// The ink counts as registered when either its raw name or its display name exists
				// in the book.
				if (!iCmsProxy.TIDB_InkExists(bookName, inkName) && 
					 !iCmsProxy.TIDB_InkExists(bookName, gui_inkName)) {
					inkFound = false;
				}
				
				ink.put(sRegistered, inkFound);
				ink.put(sBook, bookName);
				ink.put(sBookUI, gui_bookName);
			}
		} catch (Exception e) {
			e.printStackTrace();			   
		}
	}
	
	/**
	* Retrieves the selected inks for the Inks tab;
	*/
	public Vector<Hashtable<String, Object>> getSelectedInks()
	{
		// With no user choice this returns the full ink list, reading it first if needed; that
		// list can be null when the input has no inks.
		if (iSelectedInks == null)
		{
			//return all inks when no inks are selected
			if (iInks == null)
				getInksFromFile();
			return iInks;
		}
		else
			return iSelectedInks;
	}

	/**
	* Sets the selected inks after user has (de)selected inks in tab
	* and throws an option change event.
	* @param aSelected The new selected inks
	*/
	public void setSelectedInks(Vector<Hashtable<String, Object>> aSelected) 
	{
		// Null is stored as an empty vector, so "nothing selected" stays distinct from "no choice
		// made", which getSelectedInks treats as all inks.
		if (aSelected == null)
		{
			iSelectedInks = new Vector<Hashtable<String,Object>>();
		}
		else
			iSelectedInks = aSelected;

		//fire event so listener can update ticket
		fireOptionChangeEvent(new TGF_TOptionChangeEvent(this, sSelectedInksChangedOption,
			0, 1));
	}
	
	//****************************************** 
	//Dictionaries
	//******************************************

	/**
	* Function should return a dictionary that can handle the keys used in
	* the templates of the inks tab (smartnames are converted to real values).
	* 
	*/
	public BG_IDictionary getInksDictionary() 
	{
		// One dictionary is shared by all callers; it holds no state of its own and reads the ink
		// tables passed to it.
		if (iInksDictionary == null)
			iInksDictionary = new InksDictionary();
		
		return iInksDictionary;
	}
	
	public BG_TTemplate getInkIndexTemplate()
	{
		// The template uses the attribute key that InksDictionary answers with a unitless Measure,
		// a localised label, an empty default value and BG_TMeasureRule as its rule class.
		return 	new BG_TTemplate(sInkIndex_Attribute, 
					 Loc.translate("ie.documentInks.attribute.Index"), 
					 "",
					 BG_TMeasureRule.class);
	}
	
	public BG_TTemplate getSpotInkIndexTemplate()
	{
		return 	new BG_TTemplate(sSpotInkIndex_Attribute, 
				 Loc.translate("ie.documentInks.attribute.SpotIndex"), 
				 "", 
				 BG_TMeasureRule.class);
	}
	
	/**
	 * While no start point is found, the search is repeated on every call.
	 */
	public BG_TURL getBrowseStartPoint()
	{
		if (iBrowseStartPoint == null) 
			findBrowseStartPoint();
		
		return iBrowseStartPoint;
	}
	
	private void findBrowseStartPoint() 
	{
		BG_TFileInfo[] fileInfo = getChainInputs();
		if (fileInfo != null && fileInfo.length > 0) {
			// An input whose GetType is 0 is used as the start point itself; any other input's
			// parent URL is used. If that lookup fails, the job folder is the fallback.
			if (0 == fileInfo[0].GetType()) {
				iBrowseStartPoint = fileInfo[0].GetURL();
			} else {
				try {
					iBrowseStartPoint = fileInfo[0].GetURL().Parent();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (iBrowseStartPoint == null) {
			BG_TJFRef jfRef = GetJobFolder();
			if (jfRef != null)
				iBrowseStartPoint = jfRef.GetUrl();
		}
		
	}

	/**
	 * Answers selection-criteria keys from an ink table built by getInks; unknown keys, a missing
	 * spot index and unmapped attributes all give null. INK_TYPE groups attributes into four
	 * kinds, e.g. Knife gives "Technical" and Transparent gives "Normal".
	 */
	private class InksDictionary implements BG_IDictionary
	{
		public Object get(Object obj, String key) 
		{
			Hashtable ink 	= (Hashtable)obj;
			
			if ("INK_NAME".equals(key)) 
			{		     
				return ink.get(sColorUI);
			}
			
			if ("INK_BOOK".equals(key)) 
			{					
				return ink.get(sBookUI);
			}
			
			// Every ink from getInks has an InkIndex, but only non-process inks have a
			// SpotInkIndex, hence the containsKey test in the next branch.
			if (sInkIndex_Attribute.equals(key))
				return new Measure(((Integer)ink.get(sInkIndex)).doubleValue(), new Unit());
			
			if(sSpotInkIndex_Attribute.equals(key))
			{
				if(ink.containsKey(sSpotInkIndex))
					return new Measure(((Integer)ink.get(sSpotInkIndex)).doubleValue(), new Unit());
			}
			else if ("INK_TYPE".equals(key)) 
			{
				String attribute = (String)ink.get(sAttribute);
				if("Normal".equalsIgnoreCase(attribute) || "Transparent".equalsIgnoreCase(attribute))
					return "Normal";
				else if("Opaque".equalsIgnoreCase(attribute))
					return "Opaque";
				else if("Background".equalsIgnoreCase(attribute) || "Varnish".equalsIgnoreCase(attribute))
					return "Varnish";
				else if("Knife".equalsIgnoreCase(attribute) || "Technical".equalsIgnoreCase(attribute))
					return "Technical";
				else if("None".equalsIgnoreCase(attribute))
					return "None";
			}	
			else  if ("PRINTING_METHOD".equals(key))		   
			{
				return ink.get(sPrintingMethod);
			}
			else if ("SCREEN_RULING".equals(key)) 
			{
				// LPI and Angle are wrapped with lines-per-inch and degree units so they can be
				// compared against measure rules.
				return new Measure((Double)ink.get("LPI"), Unit.getLinesPerInchUnit());
			} 
			else if ("SCREEN_ANGLE".equals(key)) 
			{
				return new Measure((Double)ink.get("Angle"), Unit.getDegreeUnit());
			}
			else if ("DOTSHAPE".equals(key)) 
			{
				return ink.get("Dotshape");
			}			
			return null;
		}
	}
	
	/**
	 * Answers PROCESSING_STEP from a layer table: the step type when set, else the group, else the
	 * layer name. Example: group "Cut" with an empty type gives "Cut".
	 */
	private class LayersDictionary implements BG_IDictionary
	{
		public Object get(Object obj, String key) 
		{
			Hashtable layer 	= (Hashtable)obj;
			
			if ("PROCESSING_STEP".equals(key)) 
			{
				String group = (String)layer.get("ProcStepsGroup");
				if (group.isEmpty())
                                    return (String)layer.get("Name");
				
				String type = (String)layer.get("ProcStepsType");
				if (type.isEmpty())
                                    return group;
				
				return type;
			}

			return null;
		}
	}
	
	public BG_IDictionary getLayersDictionary() 
	{
		if (iLayersDictionary == null)
			iLayersDictionary = new LayersDictionary();
		
		return iLayersDictionary;
	}
	
	//Returns the margins (left, top, right, bottom) of the first input file
	public double[] getMarginsInfo()
	{
		// Margins of the first chain input, in the order left, top, right, bottom; a missing entry
		// or a non-Double fallback value makes the method return null.
		BG_TURL turl = getChainInputs()[0].GetURL();

		try
		{
			double values[] = new double[4];
			Hashtable fileInfo = getFileInfo(turl);
			values[0] = (Double)fileInfo.get("LeftMargin");
			values[1] = (Double)fileInfo.get("TopMargin");
			values[2] = (Double)fileInfo.get("RightMargin");
			values[3] = (Double)fileInfo.get("BottomMargin");
			return values;
		} 
		catch (Exception e) 
		{
			return null;
		}
	}
	
	// hash to cache results from PM_GetFileInfo
	protected Hashtable<String, Object> getFileInfo(BG_TURL aUrl)
	{
		// Each URL, keyed by its string form, is queried once. When the query fails, a fallback is
		// cached instead: Type is the URL extension with dots removed and upper-cased, e.g. "pdf"
		// gives "PDF", and every other required key holds "ILLEGAL". Failed lookups are therefore
		// not retried.
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		String key = aUrl.toString();
        if (!iFileInfo.containsKey(key))
        {
              try
              {
                 result = iPmProxy.Query(aUrl, PM_IServer.sAllRequiredFileInfo);        
              }
              catch(Exception e)
              {
                   for (String k : PM_IServer.sAllRequiredFileInfo)
                   {
                      if (StringUtils.equalsIgnoreCase(k, "Type"))
                           result.put(k, StringUtils.replace(aUrl.Extension(), ".", "").toUpperCase());
                      else
                           result.put(k, "ILLEGAL");
                   }
              }        	
              
              iFileInfo.put(key, result);
        }
        else
        {
            	result = iFileInfo.get(key);
        } 

        return result;
	}
	
	public boolean supportsAdvancedPublicParameter()
	{
		// This model never offers the advanced public parameters, and updateTicketOptions passes
		// that answer on to the option updater.
		return false;
	}
	
	/* Returns true if Mark property can be set, false otherwise
	* @return true if Mark property can be set
	* 
	*/

        public boolean showMark()
        {
            // The Mark property can always be set in this model.
            return true;
        }

	
	/* Returns true if Processing Steps tab can be constructed
	 * @return true if Processing Steps tab can be shown
         */
	
	public boolean showProcessingSteps()
	{
            // Computed once: true when any input's Type is PDF ignoring case, or when there are no
            // inputs; otherwise false.
            if (iShowProcessingSteps == null)
            {
                BG_TFileInfo[] inputs = getChainInputs();
                
                if (inputs.length > 0)
                {
                    iShowProcessingSteps = false;
                    for (BG_TFileInfo input : inputs)
                    {
                        String inputType = (String) getFileInfo(input.GetURL()).get("Type");
                            
                        if (inputType.equalsIgnoreCase("PDF"))
                            iShowProcessingSteps = true;
                    }

                }
                //When we don't have any inputs we can't rule out that a PDF will be placed here so show it!
                else
                    iShowProcessingSteps = true;
            }
             
            return iShowProcessingSteps;
	}

        /* Returns true if an error message should be displayed when a PDF is 
         * placed that contains outdated ExtRef-dicts.
         * @return boolean
         */
        public boolean showOutdatedExtRefError()
        {
            // Same rule as showProcessingSteps, with a null input array also treated as "no
            // inputs".
            if (iShowOutdatedExtRefError == null)
            {
                BG_TFileInfo[] inputs = getChainInputs();
                
                if ((inputs != null) && inputs.length > 0)
                {
                    iShowOutdatedExtRefError = false;
                    for (BG_TFileInfo input : inputs)
                    {
                        String inputType
                                = (String) getFileInfo(input.GetURL()).get("Type");
                        if (inputType.equalsIgnoreCase("PDF")) {
                            iShowOutdatedExtRefError = true;
                        }
                    }
                }
                //When we don't have any inputs we can't rule out that a PDF will be placed here so show it!
                else
                    iShowOutdatedExtRefError = true;
            }
            return iShowOutdatedExtRefError;
        }
	
	/** Displays the compensate outlines info dialog if the
	* compensate outlines option is enable or set via a smartname.
        * @param panel Panel for which the Setting dialog is displayed
	*/
	public void setCenterScanValue(JPanel panel) {
            // When CompensateOutlines is "true" or a template, its value is copied to Centerscan
            // and an information dialog is shown over the panel. Choosing not to show it again
            // clears CompensateOutlines, which is what stops the dialog on later calls; Centerscan
            // keeps the copied value.
            Object o = getOption("CompensateOutlines");
            if (o instanceof String) {
                String s = (String)o;
                if (s.equalsIgnoreCase("true") || SmartName.ContainsTemplates(s)) {
                    setOption("Centerscan", o);
                    IE_CompensateOutlinesInfoDialog iDialog = new IE_CompensateOutlinesInfoDialog(SwingUtilities.windowForComponent(panel));
                    iDialog.setLocationRelativeTo(panel.getParent());
                    iDialog.setVisible(true);
                    if (iDialog.dontShowAgain()) {
                        setOption("CompensateOutlines", null);
                    }
                }
            }
        }
        
        public boolean crystalScreenUsed()
        {
            // This model never reports crystal screening as used.
            return false;
        }
        
        /**
         * Asks the PDF file-info server, for the single chain input, which inks print, and groups
         * the ink names by processing group and step ignoring case. The server returns three
         * parallel vectors. Example: groups [A, A, B], steps [x, X, y] and names [n1, n2, n3] give
         * {(A,x): [n1, n2], (B,y): [n3]}; each key keeps the casing first seen.
         */
        public HashMap<ProcessingStep, Vector<String>> getUsedInksByPSL()
        {
            if (iInksByPSL == null) 
            {
                try 
                {
                    BGM_TClient client = null;

                    BG_TFileInfo[] inputs = getChainInputs();
                    if (inputs.length == 1)
                    {
                        BG_TURL inputURL = inputs[0].GetURL();

                        client = new BGM_TClient(Finder.getHost(), "PDFFileInfoServer");       

                        Hashtable result = (Hashtable) client.RPC(180000, "GetPrintingInks",new Object[]{inputURL,true});
                        Vector groupsInk = (Vector)result.get("ProcStepsGroup");
                        Vector stepsInk  = (Vector)result.get("ProcStepsType");
                        Vector namesInk  = (Vector)result.get("Ink.Names");

                        iInksByPSL = new HashMap<ProcessingStep, Vector<String>>();
                        
                        for(int i=0; i<groupsInk.size(); i++) 
                        {
                            String groupInk  = (String)groupsInk.get(i);
                            String stepInk   = (String)stepsInk.get(i);
                            ProcessingStep psl  = new ProcessingStep(groupInk, stepInk);
                            
                            // Each distinct key is filled once by a full inner scan, so later
                            // positions with the same key are skipped rather than appended twice.
                            if (!iInksByPSL.containsKey(psl))
                            {
                                Vector names = new Vector<String>();
             
                                for(int j=0; j<groupsInk.size(); j++) 
                                {
                                    String group = (String)groupsInk.get(j);
                                    String step  = (String)stepsInk.get(j);
                                    
                                    if (group.equalsIgnoreCase(groupInk) && step.equalsIgnoreCase(stepInk))
                                        names.add((String)namesInk.get(j));
                               }
                                
                                iInksByPSL.put(psl, names);
                            }
                        }
                    }
                    
                    // The connection is closed once the reply has been processed.
                    if (client != null)
                            client.CancelConnection();
                    client = null;
                }
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
            
            return iInksByPSL;
        }
        
        /**
         * Only acts while MarkType is empty or null. A String SmartMark value is moved into
         * MarkSet, MarkType becomes SmartMark and SmartMark is set to ""; with no String value,
         * MarkType becomes DynamicMark.
         */
        public void setInitialMarkValue()
        {
            //Determine the Mark option when no mark type is set yet.
            if (StringUtils.isEmpty((String)getOption("MarkType")))
            {
                Object object = getOption("SmartMark");
                if (object instanceof String)
                {
                    String setValue =  (String) object;
                    setOption("MarkSet", setValue);
                    setOption("MarkType", sSmartMark);
                    setOption("SmartMark", "");
                }
                else
                {
                    setOption("MarkType", sDynamicMark);
                }
            }
        }
}
