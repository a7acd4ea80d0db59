/*
 * Builds a verification control strip for one proof job from files a proof server supplies. The
 * constructor looks up the strip's local file and patch layout by measuring-device type and strip
 * type, then creates the chart helper. createReference drives that chart through color conversion
 * and layout into a reference file, and stores the reference name, verify mode and report fields
 * in shared fields that getVerificationParameters later reads back. Separately, a strip file can
 * be copied, wrapped and ripped through subtasks. Files made along the way go into
 * iTemporaryFiles, which finalize deletes together with the chart's own files.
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
 * Per-strip state for one job; both the local strip file and the patch layout are keyed by the
 * pair (measuring device type, strip type), so these must agree with what the proof server knows.
 */
abstract class ProofServerVerificationStrip implements VerificationStrip {
    private ProofWorkflowManager iPWManager;
    private CMSUtils iCMS;

    protected String iLocalStripFile;
    protected String iStripType;

    protected VerificationMeasuringDevice iMeasuringDevice;
    protected VerificationInputJobParameters iInputJobParameters;

    protected BG_TURL iWorkingDir;
    private String iExtension;
    protected ProofServer iProofServer;
    private Double iRipResolution;

    //Strip characteristics
    int iNbPatches = -1;
    int iDevice = -1;//will be filled in when getVerificationParameters is called
    String iStripReferenceName = "";//will be filled in when convertToReferenceStrip is called
    String iStripReferenceName2 = "";//will be filled in when convertToReferenceStrip is called
    /**
     * False until createReference runs; getVerificationParameters sends it as the integer 1 or 0,
     * not as a boolean.
     */
    boolean iDoVerify = false;
    VerifyWorkflow iVerifyWorkflow = VerifyWorkflow.Manually;

    //Report characteristics
    String iReportControlStrip = "";
    String iReportReferenceData = "";
    String iReportReferenceProfile = "";
    String iReportProoferProfile = "";

    /**
     * Null when the proof server returns no patch info for this device and strip type;
     * VerificationChart.addLayout reads the row and column counts from this table through
     * getLayoutParameters.
     */
    private Hashtable<String, Integer> iLayoutParams = null;

    /**
     * Every file added here is deleted by finalize if it still exists, so only intermediate files
     * belong in this list.
     */
    protected Vector<File> iTemporaryFiles = new Vector<File>();
    protected VerificationChartFromProofServer iChart = null;

    public ProofServerVerificationStrip(VerificationInputJobParameters pInputJobParams,
                                        ProofServer pProofServer,
                                        VerificationMeasuringDevice pMeasuringDevice,
                                        String pStripType,
                                        ProofWorkflowManager pPWManager,
                                        CMSUtils pCMS,
                                        BG_TURL pWorkingDir,
                                        String pExtension,
                                        Double pRipResolution) throws Exception {
        iInputJobParameters = pInputJobParams;
        iProofServer = pProofServer;
        iStripType = pStripType;
        iMeasuringDevice = pMeasuringDevice;
        iPWManager = pPWManager;
        iCMS = pCMS;
        iWorkingDir = pWorkingDir;
        iExtension = pExtension;
        iRipResolution = pRipResolution;

        // A path string that copyLocalFileToWorkingDir and createReference later parse with
        // BG_TURL.FromString2.
        iLocalStripFile = iProofServer.getLocalFile(iMeasuringDevice.getType(), iStripType);

        iLayoutParams = iProofServer.getStripPatchesInfo(iMeasuringDevice.getType(), iStripType);
        // Without layout info iNbPatches keeps -1, and getVerificationParameters then reports
        // nrPatches as -1.
        if (iLayoutParams != null) {
            iNbPatches = iLayoutParams.get(ProofServer.sStripPatchesNumber).intValue();
        }

        // The chart is created eagerly, so its files exist to be cleaned up by finalize even if no
        // reference is ever made.
        iChart = new VerificationChartFromProofServer(iCMS, pWorkingDir,
                                                      iStripType, iMeasuringDevice.getType(), iInputJobParameters.getJobFileName(), iExtension,
                                                      iPWManager, iProofServer);
    }


    public Hashtable<String, Integer> getLayoutParameters() {
        return iLayoutParams;
    }

    /**
     * Builds a fresh table on each call from the current field values. Called before
     * createReference, it carries the defaults: empty reference names, doVerify 0 and the manual
     * workflow value.
     */
    public Hashtable<String, Object> getVerificationParameters() throws ImagingException {
        Hashtable<String, Object> verParams = new Hashtable<String, Object>();
        verParams.put("nrPatches", iNbPatches);
        verParams.put("stripRefName", iStripReferenceName);
        verParams.put("stripRefName2", iStripReferenceName2);
        // The device number is fetched again on every call and cached in iDevice.
        iDevice = iMeasuringDevice.getDeviceNumber();
        verParams.put("device", iDevice);
        if (iDoVerify) {
            verParams.put("doVerify", 1);
        } else {
            verParams.put("doVerify", 0);
        }
        verParams.put("verifyWorkflow", iVerifyWorkflow.getValue());

        //values for the report
        if (iMeasuringDevice.isInline()) {
            String ECHHeader = iMeasuringDevice.getECHHeader();
            // An inline device with no header fails the whole call with this message key instead
            // of returning a partial table.
            if (ECHHeader == null) {
                throw new ImagingException("Imaging.Verification.UnknownECHHeader");
            }
            verParams.put("InlineDescription", ECHHeader);

            createReportControlStrip();

            // The profiles are recomputed here from the job parameters and overwrite whatever
            // convertToReferenceStrip stored earlier.
            if (iInputJobParameters.isColorStrategyUsed()) {
                String lColorStrategy = iInputJobParameters.getColorStrategy();
                iReportReferenceProfile = iCMS.getSourceProfileForStrategy(lColorStrategy);
                iReportProoferProfile = iCMS.getDestinationProfileForStrategy(lColorStrategy);
            } else {
                iReportReferenceProfile = iInputJobParameters.getSourceProfile();
                iReportProoferProfile = iInputJobParameters.getDestinationProfile();
            }
            verParams.put("reportControlStrip", iReportControlStrip);
            // Holds "Automatic" only after createReference(true); otherwise it stays empty.
            verParams.put("reportReferenceData", iReportReferenceData);
            verParams.put("reportReferenceProfile", iReportReferenceProfile);
            verParams.put("reportProoferProfile", iReportProoferProfile);
        }

        return verParams;
    }

    /**
     * Copies the proof server's strip file into the working directory under the name working dir +
     * "/" + strip file part + iExtension + strip extension, joined without extra separators.
     * Returns null when the copy reports failure or the copied file is absent. A successful copy
     * is registered as temporary.
     */
    protected BG_TURL copyLocalFileToWorkingDir() throws Exception {
        BG_TURL localFile = null;

        BG_TURL lLocalStrip = BG_TURL.FromString2(iLocalStripFile);
        File iLocalStripF = new File(lLocalStrip.LocalName());
        BG_TURL lLocalFile = BG_TURL.FromString2(iWorkingDir + "/" + lLocalStrip.FilePart() + iExtension + lLocalStrip.Extension());
        File lLocalFileF = new File(lLocalFile.ToURI());

        if (iPWManager.copyLocalFileToWorkingDir(iProofServer.getProofServer(), iLocalStripF.getPath(), lLocalFileF.getPath())) {
            if (lLocalFileF.exists()) {
                localFile = lLocalFile;
                iTemporaryFiles.add(lLocalFileF);
            }
        }
        return localFile;
    }

    //This method wraps the file pInputFile into a pdf file using grswrap.
    protected BG_TURL wrapFileIntoPDF(BG_TURL pInputFile, TW_TTask pTask) throws Exception {
        BG_TURL lWrappedFile = null;

        AT_TTicket ticket = new AT_TTicket();
        ticket.SetTaskName("batchbrix.grswrap");

        Vector lInputs = new Vector();
        lInputs.add(pInputFile);
        ticket.SetInputs(lInputs);

        ticket.SetOutputName("wrapped_< file/>");
        ticket.SetOutputDir(iWorkingDir);

        // Each named colour vector keeps the same positional order: two Doubles, "R", a Boolean,
        // the colour name, "process", "normal". The Default vector has only the first four
        // entries.
        Vector lBlackParams = new Vector();
        lBlackParams.add(new Double(45.0));
        lBlackParams.add(new Double(150.0));
        lBlackParams.add("R");
        lBlackParams.add(new Boolean(true));
        lBlackParams.add("Black");
        lBlackParams.add("process");
        lBlackParams.add("normal");

        Vector lMagentaParams = new Vector();
        lMagentaParams.add(new Double(75.0));
        lMagentaParams.add(new Double(150.0));
        lMagentaParams.add("R");
        lMagentaParams.add(new Boolean(true));
        lMagentaParams.add("Magenta");
        lMagentaParams.add("process");
        lMagentaParams.add("normal");

        Vector lYellowParams = new Vector();
        lYellowParams.add(new Double(90.0));
        lYellowParams.add(new Double(150.0));
        lYellowParams.add("R");
        lYellowParams.add(new Boolean(true));
        lYellowParams.add("Yellow");
        lYellowParams.add("process");
        lYellowParams.add("normal");

        Vector lCyanParams = new Vector();
        lCyanParams.add(new Double(15.0));
        lCyanParams.add(new Double(150.0));
        lCyanParams.add("R");
        lCyanParams.add(new Boolean(true));
        lCyanParams.add("Cyan");
        lCyanParams.add("process");
        lCyanParams.add("normal");

        Vector lDefaultParams = new Vector();
        lDefaultParams.add(new Double(45.0));
        lDefaultParams.add(new Double(150.0));
        lDefaultParams.add("R");
        lDefaultParams.add(new Boolean(true));

        // The colour vectors are handed over under the DefaultScreen key, keyed by colour name
        // plus "Default".
        Hashtable lColors = new Hashtable();
        lColors.put("Black", lBlackParams);
        lColors.put("Magenta", lMagentaParams);
        lColors.put("Yellow", lYellowParams);
        lColors.put("Cyan", lCyanParams);
        lColors.put("Default", lDefaultParams);

        Hashtable lParameters = new Hashtable();
        lParameters.put("HOffset", new Double(0.0));
        lParameters.put("TrimSizeInCombo", new BG_TUInt32(1));
        lParameters.put("SetMargins", new BG_TUInt32(0));
        lParameters.put("VOffset", new Double(0.0));
        lParameters.put("RealPageSize", new BG_TUInt32(0));
        lParameters.put("SaveIcon", new BG_TUInt32(2));
        lParameters.put("PageSize", new BG_TUInt32(0));
        lParameters.put("VerifyCTData", new Boolean(true));
        lParameters.put("GRSOverprint", new BG_TUInt32(1));
        lParameters.put("ReadersSpread", new BG_TUInt32(0));
        lParameters.put("DefaultScreen", lColors);
        lParameters.put("HSize", new Double(0.0));
        lParameters.put("GRSPageNumber", new BG_TUInt32(1));
        lParameters.put("Margins", new Double(0.0));
        lParameters.put("ForceCopydot", new Boolean(false));
        lParameters.put("VSize", new Double(0.0));

        ticket.SetParameters(lParameters);

        // Only the first subtask output is looked at; any others are ignored.
        Vector lOutputs = pTask.LaunchSubTask(ticket).Outputs();
        if (!lOutputs.isEmpty()) {
            Object lOutput = lOutputs.get(0);
            if ((lOutput != null) && (lOutput instanceof BG_TURL)) {
                BG_TURL lPDFFile = (BG_TURL) lOutput;
                File lPDFFileF = new File(lPDFFile.ToURI());
                if (lPDFFileF.exists()) {
                    iTemporaryFiles.add(lPDFFileF);
                    lWrappedFile = lPDFFile;
                }
            }
        }

        return lWrappedFile;
    }


    /**
     * Rips a file through a ContoneProofing subtask whose ticket copies the current task's ticket,
     * so parameters not set below keep the current task's values. Returns the first output's file
     * only if it exists, else null. Unlike the wrapped file, the ripped file is not added to
     * iTemporaryFiles, so finalize leaves it in place.
     */
    public File ripWrappedFile(BG_TURL pFile, TW_TTask pTask) throws Exception {
        File lRippedFile = null;

        AT_TTicket lCopyTicket = TW_TTask.GetTaskticket(pTask.TaskID());

        AT_TTicket ripTicket = new AT_TTicket(lCopyTicket, true);
        ripTicket.SetTaskName("ContoneProofing");
        Vector inputs = new Vector();
        inputs.add(pFile);
        ripTicket.SetInputs(inputs);

        // The copied parameter table is modified in place and then set back on the rip ticket.
        Hashtable specificData = ripTicket.Parameters();
        specificData.put("PageBox", "Media");
        specificData.put("Pages", "All");
        specificData.put("PageSelection", "");
        specificData.put("Reverse", "false");
        specificData.put("Left", "false");
        specificData.put("SmartMark", "");
        specificData.put("Scale", "Not");
        specificData.put("Rotate", "0");
        specificData.put("InkSelection", "All");

        // When CMS is applied, no ColorStrategy is set here, so the value from the copied ticket
        // (if any) is used.
        if (!iInputJobParameters.getApplyCMS()) {
            specificData.put("ColorStrategy", "linear");
        }
        specificData.put("Copies", "1");

        specificData.put("OutputPath", iWorkingDir.toString());
        // The output name is the file part of the chart's laid-out chart path.
        specificData.put("FileName", iChart.getStripNameToUse());
        specificData.put("FileType", "PDF");
        specificData.put("OutputType", "Composite");
        specificData.put("FileAssembly", "FilePerPage");
        specificData.put("Compression", "PackBits");

        // String.valueOf on a Double gives, for example, "300.0" for 300, and "null" when no
        // resolution was passed.
        specificData.put("Resolution", String.valueOf(this.iRipResolution));

        String lRecalibrationProfile = iInputJobParameters.getRecalibrationProfile();
        // A null or empty recalibration profile leaves Recalibration unset.
        if (!StringUtils.isEmpty(lRecalibrationProfile)) {
            specificData.put("Recalibration", lRecalibrationProfile);
        }

        specificData.put("Overwrite", "extend");
        specificData.put("Extend", "_copy");

        ripTicket.SetParameters(specificData);

        // The outputs vector is reset to empty before launch, so outputs copied from the current
        // task's ticket are not kept.
        Vector outputs = new Vector();
        ripTicket.SetOutputs(outputs);

        Vector lOutputs = pTask.LaunchSubTask(ripTicket).Outputs();
        if (!lOutputs.isEmpty()) {
            Object lOutput = lOutputs.get(0);
            if ((lOutput != null) && (lOutput instanceof BG_TURL)) {
                BG_TURL lRippedPDFFile = (BG_TURL) lOutput;
                File lRippedPDFFileF = new File(lRippedPDFFile.ToURI());
                if (lRippedPDFFileF.exists()) {
                    lRippedFile = lRippedPDFFileF;
                }
            }
        }

        return lRippedFile;
    }

    @Override
    public void finalize() {
        try {
            super.finalize();

            if (iChart != null) {
                iChart.finalize();
            }

            for (File lFile : iTemporaryFiles) {
                if (lFile.exists()) {
                    lFile.delete();
                }
            }
        } catch (Throwable t) {

        }
    }

    @Override
    public boolean createReference(boolean pAutomatic) {
        boolean referenceCreated = false;

        try {
            iDoVerify = true;

            if (pAutomatic) {
                iVerifyWorkflow = VerifyWorkflow.Automatic;
                iReportReferenceData = "Automatic";
            } else {
                iVerifyWorkflow = VerifyWorkflow.Manually;
            }

            BG_TURL lStripFile = BG_TURL.FromString2(this.iLocalStripFile);
            BG_TURL lParent = lStripFile.Parent();

            initializeChart(lParent.PathName() + "/" + "ControlCharts", lStripFile.FilePart(), false);

            referenceCreated = convertToReferenceStrip();
        } catch (Exception e) {
            referenceCreated = false;
        } finally {
            finalize();
        }

        return referenceCreated;
    }

    /**
     * Order matters: the reference path and the proof-server flag have to be set on the chart
     * before createChart uses them.
     */
    protected void initializeChart(
            String pTargetDir,
            String pChartName,
            boolean pInit
    ) throws Exception {
        iChart.setLocalReferencePath(pTargetDir + "/" + pChartName + ".it8");
        iChart.setReferenceFromProofServer(pInit);
        iChart.createChart();
    }

    /**
     * Color-converts the chart and then lays it out for this strip and device. It returns true
     * only if the resulting file exists, and then both reference names hold that same path. A
     * missing file leaves the names unchanged and returns false.
     */
    protected boolean convertToReferenceStrip() throws Exception {
        boolean converted = false;

        // A color strategy, when used, replaces the explicit source profile, destination profile
        // and rendering intent for both the conversion and the report profiles.
        if (iInputJobParameters.isColorStrategyUsed()) {
            String lColorStrategy = iInputJobParameters.getColorStrategy();
            iChart.colorConvertChart(
                    lColorStrategy,
                    this.iInputJobParameters.getApplyCMS(),
                    iInputJobParameters.getRecalibrationProfile(),
                    false);
            iReportReferenceProfile = iCMS.getSourceProfileForStrategy(lColorStrategy);
            iReportProoferProfile = iCMS.getDestinationProfileForStrategy(lColorStrategy);
        } else {
            iChart.colorConvertChart(
                    iInputJobParameters.getSourceProfile(),
                    iInputJobParameters.getDestinationProfile(),
                    iInputJobParameters.getRenderingIntent(),
                    this.iInputJobParameters.getApplyCMS(),
                    iInputJobParameters.getRecalibrationProfile(),
                    false);
            iReportReferenceProfile = iCMS.getSourceProfileForStrategy(iInputJobParameters.getSourceProfile());
            iReportProoferProfile = iCMS.getDestinationProfileForStrategy(iInputJobParameters.getDestinationProfile());
        }

        // Layout reads this strip's layout parameters, so it needs the proof server to have
        // supplied patch info.
        iChart.addLayout(this, iMeasuringDevice);
        BG_TURL lFile = iChart.getFile();

        File lLocalRef = new File(lFile.ToURI());

        if (lLocalRef.exists()) {
            iStripReferenceName = lLocalRef.toString();
            iStripReferenceName2 = lLocalRef.toString();
            converted = true;
        }
        return converted;
    }

    /**
     * Report name for the strip: for example, a GUI name "Strip A" with CMS applied becomes "Strip
     * A (with CMS)".
     */
    protected void createReportControlStrip() {
        iReportControlStrip = iProofServer.getGUINameOfStrip(iMeasuringDevice.getType(), iStripType);
        if (iInputJobParameters.getApplyCMS()) {
            iReportControlStrip += " (with CMS)";
        } else {
            iReportControlStrip += " (without CMS)";
        }
    }

    /**
     * Read by VerificationChart.addLayout to decide whether borders are added.
     */
    public String getStripType() {
        return iStripType;
    }
}
