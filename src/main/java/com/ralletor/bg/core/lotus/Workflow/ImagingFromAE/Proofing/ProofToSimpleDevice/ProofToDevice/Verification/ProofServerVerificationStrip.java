/*
 * Builds a verification strip from a strip file that a proof server supplies for one measuring
 * device and strip type. The constructor resolves the local strip file, the patch layout and a
 * chart object. createReference loads that chart from an .it8 file in a ControlCharts folder
 * beside the strip, color-converts it, adds the device layout and stores the resulting path as the
 * strip reference. getVerificationParameters reads this shared state, so doVerify and the
 * reference names reflect a reference only after createReference has run. Helpers copy the strip
 * file, wrap a file and rip it through sub-tasks of the running task; copied and wrapped files are
 * recorded so finalize can delete them.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflowManager;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
* Base class for verification strips that are provided by a proof server.
* It builds the verification parameters for a strip and creates the
* reference chart that is used to verify the proof.
*/
abstract class ProofServerVerificationStrip implements VerificationStrip
{
	/**
	 * Both reference names start empty and are set together, to the path of the finished layouted
	 * chart, by convertToReferenceStrip; getVerificationParameters sends them as stripRefName and
	 * stripRefName2.
	 */
	String iStripReferenceName									= "";
	String iStripReferenceName2									= "";
	/**
	 * Only createReference changes the workflow and the verify flag, so until it runs the
	 * parameters report the Manually value and doVerify 0.
	 */
	VerifyWorkflow iVerifyWorkflow								= VerifyWorkflow.Manually;
	/**
	 * Stays -1 when the proof server returns no layout table for this device type and strip type.
	 */
	int iNbPatches												= -1;
	/**
	 * Overwritten from the measuring device each time getVerificationParameters runs.
	 */
	int iDevice													= -1;
	boolean iDoVerify											= false;

	/**
	 * Report fields are sent only for inline devices; the reference data stays empty unless
	 * createReference ran in automatic mode.
	 */
	String iReportControlStrip									= "";
	String iReportReferenceData									= "";
	String iReportReferenceProfile								= "";
	String iReportProoferProfile								= "";

	private ProofWorkflowManager iPWManager						= null;
	private CMSUtils iCMS										= null;
	protected BG_TURL iWorkingDir								= null;
	/**
	 * Inserted between the base name and the extension of files copied into the working directory,
	 * and also handed to the chart.
	 */
	private String iExtension;
	protected ProofServer iProofServer							= null;

	protected VerificationMeasuringDevice iMeasuringDevice		= null;
	protected String iLocalStripFile;
	protected String iStripType;
	/**
	 * Sent to the rip ticket as its Resolution text through String.valueOf.
	 */
	private Double iRipResolution;
	/**
	 * Holds the files created by copyLocalFileToWorkingDir and wrapFileIntoPDF; finalize deletes
	 * those that still exist.
	 */
	protected Vector<File> iTemporaryFiles						= new Vector<File>();
	/**
	 * Patch layout keyed by ProofServer constants; the patch count is read here, and the row and
	 * column entries are read by VerificationChart.addLayout through getLayoutParameters.
	 */
	private Hashtable<String, Integer> iLayoutParams		= null;

	protected VerificationChartFromProofServer iChart			= null;
	protected VerificationInputJobParameters iInputJobParameters= null;

	public ProofServerVerificationStrip(VerificationInputJobParameters inputJobParam,
										ProofServer proofServer,
										VerificationMeasuringDevice measuringDevice,
										String stripType,
										ProofWorkflowManager proofWorkflowManager,
										CMSUtils cmsUtils,
										BG_TURL workingDir,
										String extension,
										Double ripResolution) throws Exception
	{
		iInputJobParameters	= inputJobParam;

		iProofServer		= proofServer;
		iStripType			= stripType;
		iMeasuringDevice	= measuringDevice;
		iPWManager			= proofWorkflowManager;

		iCMS					= cmsUtils;
		iWorkingDir			= workingDir;
		iExtension			= extension;
		iRipResolution		= ripResolution;

		// Both lookups use the device type together with the strip type, so each strip object
		// serves exactly one device and strip combination.
		iLocalStripFile = iProofServer.getLocalFile(iMeasuringDevice.getType(), iStripType);

		iLayoutParams   = iProofServer.getStripPatchesInfo(iMeasuringDevice.getType(), iStripType);
		if (iLayoutParams != null)
		{
			// The value is unboxed into an int, so a table that lacks the patch-number key makes
			// the constructor throw a NullPointerException.
			iNbPatches      = iLayoutParams.get(ProofServer.sStripPatchesNumber);
		}

		// The chart object is built here from the job file name and the extension; its content is
		// produced later, in initializeChart.
		iChart = new VerificationChartFromProofServer(iCMS, iWorkingDir, iStripType, iMeasuringDevice.getType(), inputJobParam.getJobFileName(),
			iExtension, iPWManager, iProofServer);
	}

	/**
	 * Returns null when the proof server had no patch information for this device and strip type.
	 */
	public Hashtable<String, Integer> getLayoutParameters()
	{
			return iLayoutParams;
	}

	/**
	 * Builds a new table from the current fields. Example: a non-inline device before any
	 * reference gives nrPatches, two empty names, the device number, doVerify 0 and the Manually
	 * value.
	 */
	public Hashtable<String, Object> getVerificationParameters() throws ImagingException
	{
		Hashtable<String, Object> result = new Hashtable<String, Object>();

		result.put("nrPatches",	iNbPatches);
		result.put("stripRefName",iStripReferenceName);
		result.put("stripRefName2",iStripReferenceName2);

		iDevice = iMeasuringDevice.getDeviceNumber();

		result.put("device", iDevice);
		if (iDoVerify)
			result.put("doVerify", 1);
		else
			result.put("doVerify", 0);

		result.put("verifyWorkflow", iVerifyWorkflow.getValue());

		// Inline devices must supply an ECH header; without one an ImagingException is thrown
		// before any report field is added.
		if (iMeasuringDevice.isInline())
		{
			String ECHheader = iMeasuringDevice.getECHHeader();
			if (ECHheader == null)
				throw new ImagingException("Imaging.Verification.UnknownECHHeader");

			result.put("InlineDescription", ECHheader);
			// Sets iReportControlStrip to the server's display name followed by a CMS suffix.
			createReportControlStrip();

			// Recomputes both report profiles and overwrites any values convertToReferenceStrip
			// left. With a strategy they come from the CMS lookups; otherwise they are the job's
			// raw profile names.
			if (iInputJobParameters.isColorStrategyUsed())
			{
				String colorStrategy = iInputJobParameters.getColorStrategy();

				iReportReferenceProfile = iCMS.getSourceProfileForStrategy(colorStrategy);
				iReportProoferProfile = iCMS.getDestinationProfileForStrategy(colorStrategy);
			}
			else
			{
				iReportReferenceProfile = iInputJobParameters.getSourceProfile();
				iReportProoferProfile = iInputJobParameters.getDestinationProfile();
			}

			result.put("reportControlStrip",iReportControlStrip);
			result.put("reportReferenceData",iReportReferenceData);
			result.put("reportReferenceProfile",iReportReferenceProfile);
			result.put("reportProoferProfile",iReportProoferProfile);
		}

		return result;
	}

	/**
	 * Returns the copy in the working directory, or null when the manager reports a failed copy or
	 * the target file does not exist afterwards.
	 */
	protected BG_TURL copyLocalFileToWorkingDir() throws Exception
	{
		BG_TURL result = null;

		BG_TURL sourceFile	= BG_TURL.FromString2(iLocalStripFile);
		File sourceLocal		= new File(sourceFile.LocalName());

		BG_TURL destFile = BG_TURL.FromString2(iWorkingDir + "/" + sourceFile.FilePart() + iExtension + sourceFile.Extension());
		File destLocal = new File(destFile.ToURI());

		if (iPWManager.copyLocalFileToWorkingDir(iProofServer.getProofServer(), sourceLocal.getPath(), destLocal.getPath()))
		{
			if (destLocal.exists())
			{
				result = destFile;
				// Recorded so that finalize removes the copy.
				iTemporaryFiles.add(destLocal);
			}
		}

		return result;
	}

	/**
	 * Launches a wrap sub-task of the given task on a single input file, with output in the
	 * working directory. It returns the first output only if it is a BG_TURL naming an existing
	 * file, and null otherwise.
	 */
	protected BG_TURL wrapFileIntoPDF(BG_TURL file, TW_TTask task) throws Exception
	{
		BG_TURL result = null;

		AT_TTicket wrapTicket = new AT_TTicket();
		wrapTicket.SetTaskName("batchbrix.grswrap");

		Vector in = new Vector();
		in.add(file);
		wrapTicket.SetInputs(in);

		// The output name is passed to the sub-task as a template string; nothing here expands it.
		wrapTicket.SetOutputName("wrapped_< file/>");
		wrapTicket.SetOutputDir(iWorkingDir);

		// Each process-color entry holds two numbers, a letter, a boolean, the separation name and
		// two mode strings. The Default entry holds only the first four of these.
		Vector black = new Vector();
		black.add(new Double(45.0));
		black.add(new Double(150.0));
		black.add("R");
		black.add(true);
		black.add("Black");
		black.add("process");
		black.add("normal");

		Vector magenta = new Vector();
		magenta.add(new Double(75.0));
		magenta.add(new Double(150.0));
		magenta.add("R");
		magenta.add(true);
		magenta.add("Magenta");
		magenta.add("process");
		magenta.add("normal");

		Vector yellow = new Vector();
		yellow.add(new Double(90.0));
		yellow.add(new Double(150.0));
		yellow.add("R");
		yellow.add(true);
		yellow.add("Yellow");
		yellow.add("process");
		yellow.add("normal");

		Vector cyan = new Vector();
		cyan.add(new Double(15.0));
		cyan.add(new Double(150.0));
		cyan.add("R");
		cyan.add(true);
		cyan.add("Cyan");
		cyan.add("process");
		cyan.add("normal");

		Vector defaultColor = new Vector();
		defaultColor.add(new Double(45.0));
		defaultColor.add(new Double(150.0));
		defaultColor.add("R");
		defaultColor.add(true);

		Hashtable defaultScreen = new Hashtable();
		defaultScreen.put("Black", black);
		defaultScreen.put("Magenta", magenta);
		defaultScreen.put("Yellow", yellow);
		defaultScreen.put("Cyan", cyan);
		defaultScreen.put("Default", defaultColor);

		Hashtable parms = new Hashtable();
		parms.put("HOffset",new Double(0.0));
		parms.put("TrimSizeInCombo",new BG_TUInt32((long)1));
		parms.put("SetMargins",new BG_TUInt32((long)0));
		parms.put("VOffset",new Double(0.0));
		parms.put("RealPageSize",new BG_TUInt32((long)0));
		parms.put("SaveIcon",new BG_TUInt32((long)2));
		parms.put("PageSize",new BG_TUInt32((long)0));
		parms.put("VerifyCTData",new Boolean(true));
		parms.put("GRSOverprint",new BG_TUInt32((long)1));
		parms.put("ReadersSpread",new BG_TUInt32((long)0));
		parms.put("DefaultScreen",defaultScreen);
		parms.put("HSize",new Double(0.0));
		parms.put("GRSPageNumber",new BG_TUInt32((long)1));
		parms.put("Margins",new Double(0.0));
		parms.put("ForceCopydot",new Boolean(false));
		parms.put("VSize",new Double(0.0));

		wrapTicket.SetParameters(parms);

		// Only the first output of the sub-task is examined; any further outputs are ignored.
		Vector out = task.LaunchSubTask(wrapTicket).Outputs( );
		if (!out.isEmpty())
		{
			Object outputObject = out.get(0);
			if (outputObject != null && outputObject instanceof BG_TURL)
			{
				BG_TURL wrappedFile = (BG_TURL)outputObject;

				File wrapLocal = new File(wrappedFile.ToURI());
				if (wrapLocal.exists())
				{
					// Recorded so that finalize removes the wrapped file.
					iTemporaryFiles.add(wrapLocal);
					result = wrappedFile;
				}
			}
		}

		return result;
	}

	/**
	 * Copies the running task's ticket, sets it to contone proofing of the wrapped file and
	 * returns the local ripped file, or null if no existing file comes back. Unlike the other
	 * helpers, it does not record its result for deletion.
	 */
	public File ripWrappedFile(BG_TURL wrappedFile, TW_TTask task) throws Exception
	{
		File result = null;

		AT_TTicket currentTicket = TW_TTask.GetTaskticket(task.TaskID());

		// Starting from a copy of the current ticket keeps its other parameters; the puts below
		// override only the keys they name.
		AT_TTicket ripTicket = new AT_TTicket(currentTicket, true);
		ripTicket.SetTaskName("ContoneProofing");

		Vector in = new Vector();
		in.add(wrappedFile);
		ripTicket.SetInputs(in);

		Hashtable parms = ripTicket.Parameters();

		// Add default contone proofing parameters
		parms.put("PageBox", "Media");
        parms.put("Pages", "All");
        parms.put("PageSelection", "");
        parms.put("Reverse", "false");
        parms.put("Left", "false");
        parms.put("SmartMark", "");
        parms.put("Scale", "Not");
        parms.put("Rotate", "0");
        parms.put("InkSelection", "All");

        // Without CMS, both strategies are forced to linear; with CMS, the values inherited from
        // the current ticket remain.
        if (!iInputJobParameters.getApplyCMS())
        {
			parms.put("ColorStrategy", "linear");
			parms.put("EmulationColorStrategy", "linear");
        }

        parms.put("Copies", "1");
        parms.put("OutputPath", iWorkingDir.toString());

        // The output base name is the chart's layouted file part, so the chart's layouted path
        // must already be set.
        parms.put("FileName", iChart.getStripNameToUse());
        parms.put("FileType", "PDF");
        parms.put("OutputType", "Composite");
        parms.put("FileAssembly", "FilePerPage");
        parms.put("Compression", "PackBits");

        parms.put("Resolution", String.valueOf(iRipResolution));

        String recalibrationProfile = iInputJobParameters.getRecalibrationProfile();
		// Recalibration is set only for a non-null, non-empty profile; otherwise any inherited
		// value stays.
		if (!StringUtils.isEmpty(recalibrationProfile))
			parms.put("Recalibration", recalibrationProfile);

		parms.put("Overwrite","extend");
        parms.put("Extend","_copy");

        ripTicket.SetParameters(parms);
        // Inherited outputs are replaced by an empty list before the sub-task is launched.
        ripTicket.SetOutputs(new Vector());

        Vector out = task.LaunchSubTask(ripTicket).Outputs( );
        if (!out.isEmpty())
        {
            Object outputObject = out.get(0);
            if (outputObject != null && outputObject instanceof BG_TURL)
            {
				BG_TURL rippedFile = (BG_TURL)outputObject;

                File ripLocal = new File(rippedFile.ToURI());
                if (ripLocal.exists())
					result = ripLocal;
            }
		}

		return result;
	}

	/**
	 * Runs both from the garbage collector and explicitly from createReference. It deletes the
	 * chart's intermediate files and every recorded temporary that exists, and swallows any
	 * Throwable so that cleanup never propagates an error.
	 */
	public void finalize()
	{
		try
		{
			super.finalize();
			if (iChart != null)
				iChart.finalize();

			for(File temp : iTemporaryFiles)
			{
				if (temp.exists())
					temp.delete();
			}
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Returns true only when the layouted reference file exists; any exception gives false. The
	 * finally block calls finalize, so temporaries and the chart's base and converted files are
	 * removed on every path, but the layouted file that the reference names point to is kept.
	 */
	public boolean createReference(boolean isAutomatic)
	{
		boolean result = false;

		try
		{
			// Set before the chart work, so doVerify is reported as 1 even when creating the
			// reference fails.
			iDoVerify = true;
			if (isAutomatic)
			{
				iVerifyWorkflow = VerifyWorkflow.Automatic;
				iReportReferenceData = "Automatic";
			}
			else
			{
				iVerifyWorkflow = VerifyWorkflow.Manually;
			}

			BG_TURL refFile = BG_TURL.FromString2(iLocalStripFile);
			BG_TURL refDir = refFile.Parent();

			// The reference is looked up in a ControlCharts folder beside the strip file;
			// initializeChart appends the strip's file part and .it8.
			String refStripDir = refDir.PathName() + "/" + "ControlCharts";

			initializeChart(refStripDir, refFile.FilePart(), false);
			result = convertToReferenceStrip();
		}
		catch (Exception e)
		{
			result = false;
		}
		finally
		{
			finalize();
		}

		return result;
	}

	/**
	 * Sets the reference path and the source flag before createChart runs, so the chart is built
	 * from them.
	 */
	protected void initializeChart(String localRefDir, String fileName, boolean isColorConverted) throws Exception
	{
		iChart.setLocalReferencePath(localRefDir + "/" + fileName + ".it8");
		iChart.setReferenceFromProofServer(isColorConverted);
		iChart.createChart();
	}

	/**
	 * Chooses one of three conversions: color plus emulation strategy, color strategy alone, or
	 * explicit profiles with a rendering intent. forDevice is always false here. It then adds the
	 * layout and, if the result exists, stores its path as both reference names.
	 */
	protected boolean convertToReferenceStrip() throws Exception
	{
		boolean result = false;

		if (iInputJobParameters.isColorStrategyUsed())
		{
			String colorStrategy = iInputJobParameters.getColorStrategy();

			if (iInputJobParameters.isEmulationStrategyUsed())
			{
				iChart.colorConvertChart(	colorStrategy,
											iInputJobParameters.getEmulationStrategy(),
											iInputJobParameters.getApplyCMS(),
											iInputJobParameters.getRecalibrationProfile(),
											false);
			}
			else
			{
				iChart.colorConvertChart(	colorStrategy,
											iInputJobParameters.getApplyCMS(),
											iInputJobParameters.getRecalibrationProfile(),
											false);
			}

			iReportReferenceProfile = iCMS.getSourceProfileForStrategy(colorStrategy);
			iReportProoferProfile = iCMS.getDestinationProfileForStrategy(colorStrategy);
		}
		else
		{
			iChart.colorConvertChart(iInputJobParameters.getSourceProfile(),
									iInputJobParameters.getDestinationProfile(),
									iInputJobParameters.getRenderingIntent(),
									iInputJobParameters.getApplyCMS(),
									iInputJobParameters.getRecalibrationProfile(),
									false);

			// In the profile branch, the job's profile names are passed through the CMS strategy
			// lookups, unlike in getVerificationParameters.
			iReportReferenceProfile = iCMS.getSourceProfileForStrategy(iInputJobParameters.getSourceProfile());
			iReportProoferProfile = iCMS.getDestinationProfileForStrategy(iInputJobParameters.getDestinationProfile());
		}

		// On success addLayout points the chart file at the layouted chart, and that is the file
		// getFile returns below.
		iChart.addLayout(this, iMeasuringDevice);

		BG_TURL referenceFile = iChart.getFile();

		File referenceFileLocal = new File(referenceFile.ToURI());
		if (referenceFileLocal.exists())
		{
			iStripReferenceName = referenceFileLocal.toString();
			iStripReferenceName2 = referenceFileLocal.toString();
			result = true;
		}

		return result;
	}

	/**
	 * Example: a display name of Strip A with CMS applied gives "Strip A (with CMS)", and without
	 * CMS gives "Strip A (without CMS)".
	 */
	protected void createReportControlStrip()
	{
		iReportControlStrip = iProofServer.getGUINameOfStrip(iMeasuringDevice.getType(), iStripType);

		if (iInputJobParameters.getApplyCMS())
		{
			iReportControlStrip+= " (with CMS)";
		}
		else
		{
			iReportControlStrip+= " (without CMS)";
		}
	}

	public String getStripType()
	{
		return iStripType;
	}
}
