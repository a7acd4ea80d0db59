/*
 * Turns each ticket input into a halftone imaging JDF job and submits it, adding screening,
 * printing-condition, pre-ripping and dot-cleanup setup to the contone separations task. Execute
 * drives the run for each input: it applies an optional printing condition and decides whether
 * nested external references must be pre-ripped through sub-tasks. It then lets the base class
 * build the contone JDF, and ticket2JDFFromHalftone writes the screening settings into the shared
 * iJDFProcess before createJDF and submission. Each separation's screen is built from smart-name
 * defaults, from exception rules held in iTicketParams under SeparationsExceptionsCriteria, and
 * from values read from the file. The screen server validates dot shapes, rulings and angle sets.
 * The bCreateViewFiles field carries the print-simulation choice from ticket2JDFFromHalftone back
 * to Execute, so the screening step must run before the view-file decision.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.task;

import com.ralletor.bg.core.lotus.Servers.ImagingEngineProcessServer.javaproxy.IEPS_TProxy;
import com.ralletor.bg.core.lotus.Servers.ImagingEngineProcessServer.javaproxy.ReplaceExternalReferences;
import com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy.PrintUnit;
import com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy.PrintingCondition;
import com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy.PrintingConditionParameters;
import com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy.PrintingConditionsServer_TProxy;
import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TManager;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TResourcePool;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.IE_TJDFHandler;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.task.ContoneSeparationsTask;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingAccessTask;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingDotSizeConverter;
import com.ralletor.bg.core.scr.screenserver.javaproxy.AngleSet;
import com.ralletor.bg.core.scr.screenserver.javaproxy.screenserver_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Halftone variant of the contone separations task; it reuses the base class's ticket parsing and
 * JDF process and overrides Execute to add the screening stage.
 */
@SuppressWarnings("unchecked")
public class HalftoneSeparationsTask extends ContoneSeparationsTask
{
    /**
     * Set only when SavePrintSimulations resolves to true or false; otherwise it keeps its
     * previous value, including across inputs of the same Execute run.
     */
    private boolean bCreateViewFiles = false;
    /**
     * License name suffix for dot cleanup; it is checked with the "iepm" prefix in
     * ticket2JDFFromHalftone.
     */
    private static String sDCULic = "dotcleanup";
    /**
     * License name suffix for printing conditions; it is checked with the "ic" prefix in
     * setPrintingCondition.
     */
    private static String sPCLic = "printingcondition";
    /**
     * Keys used inside exception-rule hashtables; each one also has an "ADJUST_" prefixed Boolean
     * that decides whether the rule overrides that setting.
     */
    private static String SCREEN_RULING = "SCREEN_RULING";
    private static String SCREEN_ANGLE = "SCREEN_ANGLE";
    private static String DOTSHAPE = "DOTSHAPE";
    /**
     * Key written into every job ink hashtable. It is true when the ink's dot shape was not
     * overridden by an exception rule, and false for overridden or unselected inks.
     */
    private static String sCheckDotFromFile = "CheckDotFromFile";

    /**
     * Wraps one ReplaceExternalReferences run on the imaging engine process server. The
     * constructor does all the work and throws on failure, so a constructed instance always has a
     * non-null output URL.
     */
    private class CopyDotJob
    {
        private BG_TURL iOutputFile;
        private Vector<ReplaceExternalReferences.ReplaceReference> iOneUps;

        private CopyDotJob(BG_TURL arURL) throws Exception
        {
            iOutputFile = null;
            iOneUps = null;

            // The proxy is opened on the host that the manager reports for the current imaging
            // device.
            IEPS_TProxy lIEPSProxy = IEPS_TProxy.getIEPSProxy(iPMManager.getHost(iDevice));
            ReplaceExternalReferences lReplaceExternalReferences = new ReplaceExternalReferences(lIEPSProxy);
            lReplaceExternalReferences.setInputURL(arURL);
            // On success the info messages go to the log; on failure the error messages are logged
            // and an exception naming the input URL is thrown.
            if (lReplaceExternalReferences.execute())
            {
                iOneUps = lReplaceExternalReferences.getExternalReference();
                iOutputFile = lReplaceExternalReferences.getOutputURL();
                // An execute that succeeds but yields no output URL is still treated as a pre-rip
                // failure.
                if (iOutputFile == null)
                    throw new ImagingException("Imaging.FailedPreRip");

                for (String lMessage : lReplaceExternalReferences.getInfoMessages())
                    Log(lMessage);
            }
            else
            {
                for (String lErrorMessage : lReplaceExternalReferences.getErrorMessages())
                    Log(lErrorMessage);
                throw new ImagingException("Imaging.FailedPreRip", arURL.toString());
            }
        }

        public BG_TURL getOutputFile()
        {
            return iOutputFile;
        }

        /**
         * Each reference carries the original external file, the URL meant to replace it, its page
         * index and an optional ink mapping; Execute and createPreRippedPDF read these.
         */
        public Vector<ReplaceExternalReferences.ReplaceReference> getOneUps()
        {
            return iOneUps;
        }
    }

    public HalftoneSeparationsTask(PM_TResourcePool aPool, PM_TManager aManager)
    {
        super(aPool, aManager);
    }

    /**
     * Runs the whole halftone job for every ticket input in order. The first exception stops the
     * loop, so later inputs are not processed.
     */
    @Override
    public int Execute(AT_TTicket aTicket) throws Exception
    {
        // 127 is set after a successful submission and 2 on any failure. Each input overwrites the
        // value, so the returned code reflects the last input handled or the exception that ended
        // the run.
        int lResult = 2;
        iImagingTicket = aTicket;
        try
        {
            initializeComponents();
            // Screening is switched on in the ticket parameters once, before any input is
            // processed.
            iTicketParams.put("Screening", true);
            addLogging(Category_Device, String.format("%-30s: %S\n", "Imaging Device ", iDevice));

            for (int i = 0; i < iTicketInputs.size(); i++)
            {
                BG_TURL lInputURL = iTicketInputs.elementAt(i);
                boolean lJDFUsageForResources;
                // The resource-usage flag starts from the unregistered-Pantone warning setting and
                // is forced true whenever the file needs pre-ripping, even if distortion later
                // rules pre-ripping out.
                lJDFUsageForResources = iWarningForUnregisteredPantones;

                // This runs again for every input. Printing-condition rules from an earlier pass
                // are found by locateExceptionRule and updated in place instead of being added
                // twice.
                setPrintingCondition();

                boolean lPreRipping = false;
                CopyDotJob lCopyDotJob = null;
                // Pre-ripping is used only when the file asks for screen registration and no
                // distortion applies; a distorted job gets a warning and takes the normal path.
                if (jobNeedsPreRipping(lInputURL))
                {
                    lJDFUsageForResources = true;
                    if (!jobNeedsDistortion(lInputURL))
                    {
                        lPreRipping = true;
                    }
                    else
                    {
                        AddMessage("WARNING", "Imaging.DistortionNotSupported");
                    }
                }

                if (lPreRipping)
                {
                    try
                    {
                        // This first run is used only to look for ink mappings. Any failure,
                        // including one from the constructor, turns pre-ripping off with a warning
                        // instead of failing the job.
                        lCopyDotJob = new CopyDotJob(lInputURL);

                        // Does pre-ripping with ink remapping exist? If so don't pre-rip
                        for (ReplaceExternalReferences.ReplaceReference lReplaceReference : lCopyDotJob.getOneUps())
                        {
                            if (lReplaceReference.getInkMapping() != null)
                            {
                                // A single reference with an ink mapping is enough to cancel
                                // pre-ripping for the whole input.
                                lPreRipping = false;
                                AddMessage("WARNING", "Imaging.InkRemappingNotSupported");
                                break;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        lPreRipping = false;
                        AddMessage("WARNING", "Imaging.FailedPreRip");
                    }
                }

                // The base class builds the contone part of the JDF and may return a different
                // file URL from the one it was given.
                BG_TURL lTempURL = ticket2JDFFromContoneSeparations(lInputURL, lPreRipping);

                // When the base class produced a new file, the references are collected again from
                // that file so the replaced URLs match what is actually imaged; if this fails, the
                // job goes on without pre-ripping.
                if (lPreRipping && !lInputURL.equals(lTempURL))
                {
                    try
                    {
                        lCopyDotJob = new CopyDotJob(lTempURL);
                    }
                    catch (Exception e)
                    {

                        lPreRipping = false;
                        AddMessage("WARNING", "Imaging.FailedPreRip");
                    }
                }

                // The sub-tasks must write every replaced reference before the job URL is switched
                // to the rewritten file that points at them.
                if (lPreRipping)
                {
                    SetStage("Imaging.PreRipping");
                    AddMessage("WARNING", "Imaging.ScreenRegistrationWarning");
                    createPreRippedPDF(lCopyDotJob);
                    iJDFProcess.setJobURL(lCopyDotJob.getOutputFile());
                }

                // Screening setup must come before createJDF and before bCreateViewFiles is read
                // below, because it sets that field.
                ticket2JDFFromHalftone();
                if (createJDF())
                {
                    submitJDFWithPriority(lJDFUsageForResources, null);
                    lResult = 127;

                    // View files are submitted only after the main JDF has been submitted. If
                    // creating them fails, the result becomes 2, but the main job has already gone
                    // out.
                    if (bCreateViewFiles)
                    {
                        if (iJDFProcess.createViewFiles())
                        {
                            submitViewJDFWithPriority(lJDFUsageForResources);
                        }
                        else
                        {
                            lResult = 2;
                        }
                    }
                }
                else
                {
                    lResult = 2;
                }
            }
        }
        catch (ImagingException e)
        {
            // Imaging exceptions carry a message key and optional parameters, which are passed on
            // to the ticket message; both branches give result 2.
            if (e.containsParameters())
            {
                AddMessage("ERROR", e.getMessage(), e.getParameters());
                lResult = 2;
            }
            else
            {
                AddMessage("ERROR", e.getMessage());
                lResult = 2;
            }
        }
        catch (Exception e)
        {
            // Any other exception is logged with its stack and reported with its plain message
            // text.
            Log(e);
            AddMessage("ERROR", "Imaging.Exception", e.getMessage());
            lResult = 2;
        }
        return lResult;
    }

    /**
     * Applies the named printing condition, if any, by writing resolution, file type, simulation
     * and curve parameters and per-ink screening rules into iTicketParams.
     */
    private void setPrintingCondition() throws Exception
    {
        String lPrintingCondition = resolve("PrintingCondition");
        // A null or empty value, or "None" in any case, skips the whole method and leaves the
        // ticket parameters untouched.
        if (lPrintingCondition != null && !lPrintingCondition.isEmpty() && !lPrintingCondition.equalsIgnoreCase("None"))
        {
            // The license is checked before the printing conditions server is contacted.
            if (!new ImagingAccessTask().checkLicense("ic" + sPCLic))
                throw new ImagingException("Imaging.Warning.NoPrintingConditionLicense", smartNameInfo("PrintingCondition"));
            addLogging(Category_PrintingCondition, String.format("%-30s: %s\n", "Printing Condition", lPrintingCondition));

            PrintingCondition lPC = null;
            try
            {
                // Any failure to reach the server or fetch the condition is reported as
                // FailedPrintingCondition; the original exception is not passed on.
                PrintingConditionsServer_TProxy lPrintingConditionsServerProxy = PrintingConditionsServer_TProxy.getPrintingConditionsServerProxy(BGServerHost());
                lPC = lPrintingConditionsServerProxy.getPrintingCondition(lPrintingCondition);
            }
            catch (Exception e)
            {
                throw new ImagingException("Imaging.FailedPrintingCondition");
            }

            if (lPC != null)
            {
                PrintingConditionParameters lParams = lPC.getParameters();
                // The condition's resolution overrides the ticket's, and the output file type is
                // forced to LEN.
                iTicketParams.put("Resolution", String.valueOf(lParams.getResolution()));
                iTicketParams.put("FileType", "LEN");
                String lD = resolve("Compression");
                // Only None and Flate compression are kept; any other resolved value is replaced
                // with Flate.
                if (!lD.equalsIgnoreCase(IE_TJDFHandler.sCompressionNone) && !lD.equalsIgnoreCase(IE_TJDFHandler.sCompressionFlate))
                    iTicketParams.put("Compression", IE_TJDFHandler.sCompressionFlate);
                // With a printing condition, print simulations are always saved, press curves are
                // never taken from the file and the plate curve is cleared.
                iTicketParams.put("SavePrintSimulations", "true");
                iTicketParams.put("UsePressCurvesFromFile", "false");
                iTicketParams.put("PlateCurve", "");
                // The curve set of the condition becomes the press curve of every ink rule built
                // below.
                setInkParametersFromPrintUnits(lParams.getPrintUnits(), lParams.getCurveSet());
            }
            else
            {
                throw new ImagingException("Imaging.InvalidPrintingCondition", smartNameInfo("PrintingCondition"));
            }
        }
    }

    /**
     * Turns each print unit into a printing-condition exception rule for its ink and forces dot
     * cleanup on, using the lowest ruling and the largest minimum dot across all units.
     */
    private void setInkParametersFromPrintUnits(Vector<PrintUnit> aPrintUnits, String aCurveSet) throws Exception
    {
        // The smallest ruling wins but is capped at 600. For example, units at 150 and 133 give
        // 133, and an empty unit list leaves 600.
        int lMinimumScreenRuling = 600;
        // This tracks the largest minimum dot over all units and stays 0 when there are none.
        int lMaximumMinimumDot = 0;
        Vector<Hashtable<String, Object>> lRules = null;
        Object lObj = iTicketParams.get("SeparationsExceptionsCriteria");
        if (lObj instanceof Vector<?>)
            lRules = (Vector<Hashtable<String, Object>>) ((Vector<Hashtable<String, Object>>) lObj).clone();
        if (lRules == null)
            lRules = new Vector<Hashtable<String, Object>>();
        for (PrintUnit lPrintUnit : aPrintUnits)
        {
            String lInkName = lPrintUnit.getInkName();
            String lDotShape = lPrintUnit.getScreenName(false);
            int lRuling = lPrintUnit.getScreenRuling(false);
            if (lRuling < lMinimumScreenRuling)
                lMinimumScreenRuling = lRuling;
            int lMinimumDot = getMinDot(lDotShape);
            if (lMinimumDot > lMaximumMinimumDot)
                lMaximumMinimumDot = lMinimumDot;
            // Only an earlier printing-condition rule for the same ink is reused; a user rule for
            // that ink does not count as a match.
            Hashtable<String, Object> lRule = locateExceptionRule(lRules, lInkName);
            if (lRule == null)
            {
                lRule = new Hashtable<String, Object>();
                // New rules go to the front because the screening loop takes each setting from the
                // first matching rule that adjusts it, so these rules win over user rules.
                lRules.add(0, lRule);
            }

            // The single-predicate AND compound with an INK_NAME IS comparison is exactly the
            // shape that locateExceptionRule looks for on a later pass.
            BG_TComparisonPredicate lComparisonPredicate = new BG_TComparisonPredicate("INK_NAME",
                    new BG_TStringRule(BG_TStringRule.Operator.IS, lInkName));
            BG_TComparisonPredicate[] lPredicates = {lComparisonPredicate};
            BG_TCompoundPredicate lCompoundPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, lPredicates);

            lRule.put("NAME", "PRINTING CONDITION " + lInkName);
            lRule.put("CONDITION", lCompoundPredicate);
            lRule.put("isPrintingCondition", true);
            lRule.put("ADJUST_PRESS_CURVE", true);
            lRule.put("PRESS_CURVE", aCurveSet);
            lRule.put("ADJUST_" + DOTSHAPE, true);
            lRule.put(DOTSHAPE, lDotShape);
            lRule.put("ADJUST_" + SCREEN_RULING, true);
            lRule.put(SCREEN_RULING, String.valueOf(lRuling));
            // The angle is not overridden, so angles still come from the angle set or from the
            // file.
            lRule.put("ADJUST_" + SCREEN_ANGLE, false);
        }

        iTicketParams.put("SeparationsExceptionsCriteria", lRules);
        // Dot cleanup is forced on, with the size in pixels. For example, units at 150 and 120 lpi
        // with minimum dots of 3 and 4 give ruling 120 and a minimum size of 4.
        iTicketParams.put("DotCleanUp", "true");
        iTicketParams.put("DotCleanUpRuling", String.valueOf(lMinimumScreenRuling));
        iTicketParams.put("DotCleanUpMinDotSizeUnit", "Pixels");
        iTicketParams.put("DotCleanUpMinDotSize", String.valueOf(lMaximumMinimumDot));
    }

    /**
     * Searches the rules for one built by setInkParametersFromPrintUnits for this ink, walking the
     * condition structure instead of evaluating it.
     */
    private Hashtable<String, Object> locateExceptionRule(Vector<Hashtable<String, Object>> aRules, String aInkName)
    {
        for (Hashtable<String, Object> lRule : aRules)
        {
            Object lCondition = lRule.get("CONDITION");
            if (lCondition instanceof BG_TCompoundPredicate)
            {
                BG_TCompoundPredicate lCompoundCondition = ((BG_TCompoundPredicate) lCondition);
                if (lCompoundCondition.getOperator().equals(BG_TCompoundPredicate.Operator.AND))
                {
                    for (BG_IPredicate lC : lCompoundCondition.getPredicates())
                    {
                        if (lC instanceof BG_TComparisonPredicate)
                        {
                            BG_TComparisonPredicate lP = (BG_TComparisonPredicate) lC;
                            if (lP.getAttribute().equals("INK_NAME"))
                            {
                                BG_IRule lR = lP.getRule();
                                if (lR instanceof BG_TStringRule)
                                {
                                    BG_TStringRule lSR = (BG_TStringRule) lR;
                                    // The ink name is compared without regard to case, and the
                                    // rule must hold isPrintingCondition set to true; rules
                                    // without that key are skipped.
                                    if (lSR.getOperator().equals(BG_TStringRule.Operator.IS) && lSR.getString().equalsIgnoreCase(aInkName)
                                            && lRule.containsKey("isPrintingCondition") && (Boolean) lRule.get("isPrintingCondition"))
                                    {
                                        return lRule;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Null tells the caller to create a new rule and insert it at the front.
        return null;
    }

    /**
     * Gets the minimum dot from the dot's long name. It takes the last space-separated word,
     * removes any of the capital letters C, R, E and F, and parses the rest, so a last word of
     * "12R" gives 12. A non-numeric remainder throws NumberFormatException.
     */
    private int getMinDot(String aDotShape) throws Exception
    {
        screenserver_TProxy lScreenServer = screenserver_TProxy.getScreenServerProxy(BGServerHost());
        String[] siDot = lScreenServer.getLongNameForMnemonicName(aDotShape).split(" ");
        return Integer.valueOf(siDot[siDot.length - 1].replaceAll("[CREF]", ""));
    }

    /**
     * Decides whether the job will be scaled by distortion, reading either smart-name percentages
     * or the scale factors stored in the file.
     */
    private boolean jobNeedsDistortion(BG_TURL aJob) throws Exception
    {
        String lDistortion = resolve("Distortion");
        // A null or empty Distortion setting means no distortion.
        if (!StringUtils.isEmpty(lDistortion))
        {
            Double lVMag = null;
            // Flexo values are percentages: 100 becomes 1.0 and counts as no distortion, while
            // 98.5 becomes 0.985 and returns true. Differences within 1e-8 count as equal.
            if (lDistortion.equalsIgnoreCase("Flexo"))
            {

                String lVDistortion = resolve("VDistortion");
                if (StringUtils.isEmpty(lVDistortion))
                    throw new ImagingException("Imaging.InvalidVerDistortion");
                else
                    try
                    {
                        lVMag = Double.valueOf(lVDistortion) / 100.0;
                    }
                    catch (Exception lE)
                    {
                        throw new ImagingException("Imaging.CannotResolveVerDistortion", smartNameInfo("VDistortion"));
                    }

                // The vertical value is checked first; the horizontal one is only read and
                // validated when the vertical scale is unity.
                if (Math.abs(lVMag - 1.0) > 1e-8)
                    return true;

                String lHDistortion = resolve("HDistortion");
                if (StringUtils.isEmpty(lHDistortion))
                    throw new ImagingException("Imaging.InvalidHorDistortion");
                try
                {
                    Double lHMag = Double.valueOf(lHDistortion) / 100.0;
                    if (Math.abs(lHMag - 1.0) > 1e-8)
                        return true;
                }
                catch (Exception lE)
                {
                    throw new ImagingException("Imaging.CannotResolveHorDistortion", smartNameInfo("HDistortion"));
                }

            }
            else if (lDistortion.equalsIgnoreCase("File"))
            {
                // File mode reads VScale and HScale from the file info; a missing or non-Double
                // value is ignored for that axis.
                Hashtable lFileInfo = getFileInfo(aJob);

                Object lScaleObject = lFileInfo.get("VScale");
                if (lScaleObject instanceof Double)
                {
                    lVMag = (Double) lScaleObject;
                    if (Math.abs(lVMag - 1.0) > 1e-8)
                        return true;
                }

                lScaleObject = lFileInfo.get("HScale");
                if (lScaleObject instanceof Double)
                {
                    lVMag = (Double) lScaleObject;
                    if ((Math.abs(lVMag - 1.0)) > 1e-8)
                        return true;
                }

            }
            else if (!lDistortion.equalsIgnoreCase("Not"))
            {
                // "Not" means no distortion; any other unknown mode is rejected.
                throw new ImagingException("Imaging.InvalidDistortion", smartNameInfo("Distortion"));
            }
        }
        return false;
    }

    /**
     * Decides whether external references must be pre-ripped for screen registration; every path
     * that is not proven leaves the answer false.
     */
    private boolean jobNeedsPreRipping(BG_TURL aJob)
    {
        boolean lNeedPreRipping = false;
        // Nothing is checked unless the manager supports screen registration.
        if (iPMManager.supportScreenRegister())
        {
            try
            {
                Hashtable lFileInfo = getFileInfo(aJob);
                // Only PDFPLA files with a non-empty DependenciesEx list are candidates; for them
                // the file's own ScreenReg flag decides.
                if (lFileInfo.get("Type").toString().equalsIgnoreCase("PDFPLA"))
                {
                    Object lDependencies = lFileInfo.get("DependenciesEx");
                    if (lDependencies instanceof BG_TList && !((BG_TList) lDependencies).isEmpty())
                        lNeedPreRipping = (Boolean) lFileInfo.get("ScreenReg");
                }
            }
            catch (ImagingException aEx)
            {
                // An imaging exception while reading file info is printed and treated as "no
                // pre-rip" rather than passed on.
                aEx.printStackTrace();
            }
        }
        return lNeedPreRipping;
    }

    /**
     * Submits the view-file JDF at the task priority narrowed with byteValue.
     */
    private void submitViewJDFWithPriority(boolean aJDFUsageForResources) throws Exception
    {
        submitJDF(1, aJDFUsageForResources, getPriority().byteValue(), null);
    }

    /**
     * Tells the base task that screening needs updating, unconditionally for this halftone
     * variant.
     */
    @Override
    protected boolean screeningNeedsUpdate()
    {
        return true;
    }

    /**
     * Pre-rips every external reference in list order with its own sub-task; the first failure
     * throws and stops the rest.
     */
    private void createPreRippedPDF(CopyDotJob aCopyDotJob) throws Exception
    {
        Vector<ReplaceExternalReferences.ReplaceReference> lReplaceReferences = aCopyDotJob.getOneUps();
        for (ReplaceExternalReferences.ReplaceReference lReplaceReference : lReplaceReferences)
            preRipFile(lReplaceReference.getExternalReference(), lReplaceReference.getReplacedExternalReference(), lReplaceReference.getPageIndex());
    }

    /**
     * Rasterises one page of an external reference into the exact file its replacement URL names,
     * through a sub-task that copies the current ticket.
     */
    private void preRipFile(BG_TURL aInputURL, BG_TURL aOutputURL, Integer aPageIndex) throws Exception
    {
        // Only the inputs, the listed parameters and the outputs of the copied ticket are
        // replaced; everything else comes from the running job.
        AT_TTicket lPreRipTicket = new AT_TTicket(iImagingTicket, true);
        Vector<BG_TURL> lInputs = new Vector<BG_TURL>();
        lInputs.add(aInputURL);
        lPreRipTicket.SetInputs(lInputs);

        Hashtable lParams = lPreRipTicket.Parameters();
        lParams.put("PreRipping", true);
        lParams.put("PageBox", "Media");
        lParams.put("Pages", "All");
        // The reference's page index selects the single page to process, with the media box as
        // page box.
        lParams.put("PageSelection", String.valueOf(aPageIndex));
        lParams.put("Reverse", "false");
        lParams.put("Left", "false");
        lParams.put("SmartMark", "");

        // Distortion
        lParams.put("Distortion", "Not");
        // Distortion off, both scales at 100 percent and no rotation override whatever the parent
        // ticket asked for.
        lParams.put("HDistortion", "100");
        lParams.put("VDistortion", "100");
        // Rotate.
        lParams.put("Rotate", "0");

        // Output path.
        lParams.put("OutputPath", aOutputURL.PathName());

        // The output path and file name come from the replacement URL so the sub-task writes where
        // the rewritten job expects the file.
        String lOutputFileName = aOutputURL.FilePart();
        lParams.put("FileName", lOutputFileName);
        lParams.put("FileType", "PDF");
        lParams.put("OutputType", "Separate");
        lParams.put("FileAssembly", "FilePerPage");
        lParams.put("Compression", "Flate");
        lParams.put("Overwrite", "overwrite");
        lParams.put("SavePrintSimulations", "false");
        lParams.put("SeamlessPrinting", "false");
        lPreRipTicket.SetParameters(lParams);
        // The outputs start empty before launch, so what is checked below comes from the sub-task.
        lPreRipTicket.SetOutputs(new Vector<BG_TURL>());

        Vector lResult = LaunchSubTask(lPreRipTicket).Outputs();

        // No output at all fails; a first output that is a BG_TURL other than the target fails
        // too. A null or non-URL first output is accepted.
        if (!lResult.isEmpty())
        {
            Object lObject = lResult.get(0);
            if (lObject != null && lObject instanceof BG_TURL && !(((BG_TURL) lObject).equals(aOutputURL)))
            {
                throw new ImagingException("Imaging.FailedPreRip", aInputURL.toString());
            }
        }
        else
        {
            throw new ImagingException("Imaging.FailedPreRip", aInputURL.toString());
        }
    }

    /**
     * Reads the screening smart names and builds a screen description for every ink plus a
     * catch-all entry, then sets moiré, encryption, halftone origin and dot cleanup on
     * iJDFProcess. It throws ImagingException on the first invalid value.
     */
    private void ticket2JDFFromHalftone() throws Exception
    {
        // Index 0 controls dot shape, 1 ruling and 2 angle, as used below. All start true, so an
        // unresolved ScreenSettingsFromFile lets the file override all three per-ink values.
        boolean bScreenFromFile[] =
        {true, true, true};
        // These wide defaults are used when the device gives no mismatch settings and in the
        // fallback ruling lookup.
        final double MIN_RULING_MISMATCH = 0;
        final double MAX_RULING_MISMATCH = 10000;
        final double DEFAULT_TOLERANCE = 1000;
        double lMinRuling = MIN_RULING_MISMATCH;
        double lMaxRuling = MAX_RULING_MISMATCH;
        double lTolerance = DEFAULT_TOLERANCE;
        Double lSpotAngle;
        final double DEFAULT_ANGLE = 45.0;

        // True turns view files on and asks the process to check for them, false turns them off,
        // null keeps the previous field value, and anything else is an error.
        String lSimulateView = resolve("SavePrintSimulations");
        if (lSimulateView != null)
        {
            addLogging(Category_Output, String.format("%-30s: %S\n", "Simulate View", lSimulateView));
            if (lSimulateView.equalsIgnoreCase("true"))
            {
                bCreateViewFiles = true;
                iJDFProcess.setCheckForViewFiles(true);
            }
            else if (lSimulateView.equalsIgnoreCase("false"))
                bCreateViewFiles = false;
            else
                throw new ImagingException("Imaging.InvalidSimulateView", smartNameInfo("SavePrintSimulations"));
        }

        boolean bSeamless = false;
        // The value is passed to the process as text; bSeamless then makes every chosen dot shape
        // prove seamless support.
        String lSeamlessPrinting = resolve("SeamlessPrinting");
        if (lSeamlessPrinting != null)
        {
            addLogging(Category_Output, String.format("%-30s: %S\n", "Seamless screening", lSeamlessPrinting));
            if (lSeamlessPrinting.equalsIgnoreCase("true"))
            {
                bSeamless = true;
                iJDFProcess.setSeamlessPrinting(lSeamlessPrinting);
            }
            else if (lSeamlessPrinting.equalsIgnoreCase("false"))
            {
                bSeamless = false;
                iJDFProcess.setSeamlessPrinting(lSeamlessPrinting);
            }
            else
                throw new ImagingException("Imaging.InvalidSeamlessPrinting", smartNameInfo("SeamlessPrinting"));
        }

        // adjust screen settings with booleans
        String lScreenSettingsFromFile = resolve("ScreenSettingsFromFile");
        if (lScreenSettingsFromFile != null)
        {
            addLogging(Category_Separations, String.format("%-30s: %S\n", "Screen Settings From File", lScreenSettingsFromFile));
            // "none" turns screening from file off and stops file values replacing any per-ink
            // setting.
            if (lScreenSettingsFromFile.equalsIgnoreCase("none"))
            {
                iJDFProcess.setScreeningFromFile(false);
                bScreenFromFile[0] = false;
                bScreenFromFile[1] = false;
                bScreenFromFile[2] = false;
            }
            else
            {
                // "all" keeps all three flags. "angle" keeps only the angle, "ruling" only the
                // ruling, and "angleAndRuling" both, each also naming those parameters for the
                // process.
                if (lScreenSettingsFromFile.equalsIgnoreCase("all"))
                {
                    iJDFProcess.setScreeningFromFile(true);
                }
                else if (lScreenSettingsFromFile.equalsIgnoreCase("angle"))
                {
                    iJDFProcess.setScreeningFromFile(true);
                    iJDFProcess.setScreeningFromFileParameters("Angle");
                    bScreenFromFile[0] = false;
                    bScreenFromFile[1] = false;
                }
                else if (lScreenSettingsFromFile.equalsIgnoreCase("ruling"))
                {
                    iJDFProcess.setScreeningFromFile(true);
                    iJDFProcess.setScreeningFromFileParameters("Frequency");
                    bScreenFromFile[0] = false;
                    bScreenFromFile[2] = false;
                }
                else if (lScreenSettingsFromFile.equalsIgnoreCase("angleAndRuling"))
                {
                    iJDFProcess.setScreeningFromFile(true);
                    iJDFProcess.setScreeningFromFileParameters("Angle Frequency");
                    bScreenFromFile[0] = false;
                }
                else
                    throw new ImagingException("Imaging.InvalidScreenSettingsMode", smartNameInfo("ScreenSettingsFromFile"));
            }
        }

        String lAngleDirection = resolve("ScreenAngleDirection");
        boolean bCCW;
        boolean useDefaultForAngleDirection = false;
        // Without an explicit direction, PDFSC and PDFPLA files are taken as clockwise and others
        // as counter-clockwise. This default skips the CCW support checks and mirrors clockwise
        // angles later.
        if (lAngleDirection == null)
        {
            useDefaultForAngleDirection = true;
            if (iFileType.equalsIgnoreCase("PDFSC") || iFileType.equalsIgnoreCase("PDFPLA"))
            {
                lAngleDirection = "CW";
                bCCW = false;
            }
            else
            {
                lAngleDirection = "CCW";
                bCCW = true;
            }
            iJDFProcess.setSourceFileAngleConvention(bCCW);
            addLogging(Category_Separations, String.format("%-30s: %S\n", "Screen Angle Direction From File ", (bCCW ? "Standard Convention" : "Normalized Esko")));
        }
        else
        {
            if (lAngleDirection.equalsIgnoreCase("CW"))
                bCCW = false;
            else if (lAngleDirection.equalsIgnoreCase("CCW"))
                bCCW = true;
            else
                throw new ImagingException("Imaging.InvalidScreenAngleDirection", smartNameInfo("ScreenAngleDirection"));
            // An explicit direction goes to a different process setter than the default
            // source-file convention above.
            iJDFProcess.setAngleconvention(bCCW);
            addLogging(Category_Separations, String.format("%-30s: %S\n", "Screen Angle Direction ", lAngleDirection));
        }

        // The rosette style is a device setting from the manager, not a smart name.
        if (iPMManager.useDotCenteredRosette(iDevice))
        {
            iJDFProcess.setRosetteStyle(IE_TJDFHandler.sRosetteStyleDotCentered);
            addLogging(Category_Device, String.format("%-30s: %S\n", "Rosette Settings ", "Dot Centered"));
        }
        else
        {
            iJDFProcess.setRosetteStyle(IE_TJDFHandler.sRosetteStyleClearCentered);
            addLogging(Category_Device, String.format("%-30s: %S\n", "Rosette Settings ", "Clear Centered"));
        }

        Hashtable lRulingMismatch = iPMManager.getRulingMismatchBehavior(iDevice);
        Object lObj = lRulingMismatch.get("RulingMismatchBehavior");
        // When the device gives no String behaviour, no mismatch table is sent and the local
        // defaults stay in force.
        if (lObj instanceof String)
        {
            String lRulingMismatchBehavior;
            Hashtable lTable = new Hashtable();
            lRulingMismatchBehavior = (String) lObj;
            lTable.put("RulingMismatchBehavior", lRulingMismatchBehavior);
            addLogging(Category_Device, String.format("%-30s: %S\n", "Ruling Mismatch Behavior", lRulingMismatchBehavior));
            // Jump takes the device tolerance if it is a Double, or keeps 1000; Fail uses
            // tolerance 0; any other behaviour is rejected.
            if (lRulingMismatchBehavior.equalsIgnoreCase("Jump"))
            {
                lObj = lRulingMismatch.get("RulingMismatchTolerance");
                if (lObj instanceof Double)
                {
                    lTolerance = ((Double) lObj).doubleValue();
                    lTable.put("RulingMismatchTolerance", lTolerance);
                    addLogging(Category_Device, String.format("%-30s: %S\n", "Tolerance for Ruling Mismatch", String.valueOf(lTolerance)));
                }
            }
            else if (lRulingMismatchBehavior.equalsIgnoreCase("Fail"))
            {
                lTolerance = 0.0;
                lTable.put("RulingMismatchTolerance", lTolerance);
            }
            else
            {
                throw new ImagingException("Imaging.InvalidRulingMismatch", lRulingMismatchBehavior);
            }
            // The minimum and maximum rulings are optional; each is logged and sent only when the
            // device gives a Double.
            lObj = lRulingMismatch.get("RulingMismatchMinRuling");
            if (lObj instanceof Double)
            {
                lMinRuling = ((Double) lObj).doubleValue();
                lTable.put("RulingMismatchMinRuling", lMinRuling);
                addLogging(Category_Device, String.format("%-30s: %S\n", "Minimum Ruling for Ruling Mismatch", String.valueOf(lMinRuling)));
            }
            lObj = lRulingMismatch.get("RulingMismatchMaxRuling");
            if (lObj instanceof Double)
            {
                lMaxRuling = ((Double) lObj).doubleValue();
                lTable.put("RulingMismatchMaxRuling", lMaxRuling);
                addLogging(Category_Device, String.format("%-30s: %S\n", "Maximum Ruling for Ruling Mismatch", String.valueOf(lMaxRuling)));
            }
            iJDFProcess.setRulingMismatchBehavior(lTable);
        }

        screenserver_TProxy lScreenServer = screenserver_TProxy.getScreenServerProxy(BGServerHost());

        Double lDefaultRuling;
        boolean bSupportCCW;

        String lDotshape = resolve("Dotshape");

        String lDotName = null;
        // A default dot shape is required even when every ink later overrides it.
        if ((lDotshape == null) || lDotshape.isEmpty())
            throw new ImagingException("Imaging.InvalidDotshape", smartNameInfo("Dotshape"));
        // Both mnemonic and long names are accepted; afterwards lDotshape always holds the
        // mnemonic and lDotName the long name.
        boolean lLongName = lScreenServer.isDotShapeAvailable(lDotshape, true);
        if (lLongName)
            lDotName = lScreenServer.getLongNameForMnemonicName(lDotshape);
        else if (lScreenServer.isDotShapeAvailable(lDotshape, false))
        {
            lDotName = lDotshape;
            lDotshape = lScreenServer.getMnemonicNameForLongName(lDotName);
        }
        else
            throw new ImagingException("Imaging.InvalidDotshape", smartNameInfo("Dotshape"));

        addLogging(Category_Separations, String.format("%-30s: %-5S %-15s\n", "Default Dotshape", lDotshape, "(" + lDotName + ")"));

        // HD flexo dots are allowed only at 4000 resolution with LEN output.
        if (lScreenServer.isHDFlexoScreen(lDotName, lDotshape))
        {
            if (iResolution.doubleValue() != 4000.0 || !iOutputFileType.equalsIgnoreCase("LEN"))
                throw new ImagingException("Imaging.NotSupportedDotForLen", lDotName);
        }

        // Crystal dots need 4000 resolution, LEN output and the Crystal technology license.
        if (lScreenServer.isCrystalScreen(lDotName, lDotshape))
        {
            if (iResolution.doubleValue() == 4000.0 && iOutputFileType.equalsIgnoreCase("LEN"))
            {
                if (!new ImagingAccessTask().isTechnologySupported("Crystal"))
                    throw new ImagingException("Imaging.NoLicenseForCrystal", lDotName);
            }
            else
                throw new ImagingException("Imaging.NotSupportedDotForLenx", lDotName);
        }

        if (bSeamless)
        {
            if (!lScreenServer.isSeamlessSupported(lDotName, lDotshape))
                throw new ImagingException("Imaging.NotSupportedDotForSeamless", lDotName);
        }

        // CCW support is enforced only when the direction was set explicitly.
        bSupportCCW = lScreenServer.isCCWSupported(lDotName, lDotshape);
        if (!useDefaultForAngleDirection && bCCW && !bSupportCCW)
            throw new ImagingException("Imaging.NotSupportedDotForCCW", lDotName);

        Vector<AngleSet> lAngleSets = lScreenServer.getAngleSets();
        AngleSet lAngleSet;
        // The server must offer at least one angle set even when no set is named and the built-in
        // one is used.
        if (lAngleSets == null || lAngleSets.size() == 0)
            throw new ImagingException("Imaging.NoAngleSet");
        String lAngleName = resolve("AngleSet");
        lAngleSet = null;
        // A named set is matched without regard to case, and the server must list rulings for the
        // default dot at this resolution for the set's type.
        if (!StringUtils.isEmpty(lAngleName))
        {
            boolean lFound = false;
            Iterator<AngleSet> lIterator = lAngleSets.iterator();
            while (lIterator.hasNext())
            {
                AngleSet lAS = lIterator.next();
                if (lAS.getName().equalsIgnoreCase(lAngleName))
                {
                    lFound = true;
                    if (lScreenServer.getRulingsForDotShape(iResolution.intValue(), lDotshape, true,
                            lAS.getType()).isEmpty())
                        throw new ImagingException("Imaging.InvalidAngleSetForDot", new Object[]
                        {smartNameInfo("AngleSet"), lDotshape});
                    lAngleSet = lAS;
                    break;
                }
            }
            if (!lFound)
                throw new ImagingException("Imaging.InvalidAngleSet", smartNameInfo("AngleSet"));
            addLogging(Category_Separations, String.format("%-30s: %-5S\n", "Screening Angle Set", lAngleName));
        }
        else
        {
            // Without a named set, a built-in offset set with five angles is used; how AngleSet
            // maps these positions is up to that class.
            Vector<Double> lAngles = new Vector<Double>();
            lAngles.add(15.0);
            lAngles.add(75.0);
            lAngles.add(0.0);
            lAngles.add(45.0);
            lAngles.add(45.0);
            lAngleSet = new AngleSet("Offset", AngleSet.AngleSetType.offset, lAngles);
        }

        // The spot angle is the reference for the actual-ruling lookup and for the angle of
        // unselected inks and the catch-all entry.
        lSpotAngle = lAngleSet.getAngleSpot(1);
        String lYMStepsMode = "None";
        String lYMSteps = null;
        lObj = null;
        String lRuling = resolve("Ruling");
        // Everything below needs a default ruling; an empty one ends in NoDefaultRuling at the
        // bottom.
        if (!StringUtils.isEmpty(lRuling))
        {
            Double lDRuling;
            try
            {
                lDRuling = Double.valueOf(lRuling);
                // Rulings below 1 are raised to 1, so 0.5 becomes 1.0.
                if (lDRuling < 1.0)
                    lDRuling = 1.0;
            }
            catch (Exception e)
            {
                throw new ImagingException("Imaging.InvalidRuling", smartNameInfo("Ruling"));
            }

            try
            {
                // The actual ruling is only logged; the screen descriptions keep the requested
                // lDRuling.
                lDefaultRuling = lScreenServer.getActualRuling(lDotshape, true, iResolution.intValue(), lDRuling,
                        lSpotAngle, lTolerance, lMinRuling, lMaxRuling);
                addLogging(Category_Separations, String.format("%-30s: %S lpi (Actual: %-5s lpi)\n", "Default Ruling", lRuling, lDefaultRuling));
            }
            catch (Exception e)
            {
                // With a named angle set the lookup failure is fatal. Otherwise it is retried with
                // tolerance 1000 and the range 0 to 10000, and an exception from the retry is
                // passed on.
                if (!StringUtils.isEmpty(lAngleName))
                    throw new ImagingException("Imaging.InvalidRulingForAngleSet", new Object[]
                    {smartNameInfo("Ruling"), smartNameInfo("AngleSet")});
                else
                    lDefaultRuling = lScreenServer.getActualRuling(lDotshape, true, iResolution.intValue(), lDRuling.doubleValue(),
                            lSpotAngle, DEFAULT_TOLERANCE, MIN_RULING_MISMATCH, MAX_RULING_MISMATCH);
            }

            Vector<Double> lValidAngles;
            try
            {
                // getAngleClosestTo needs the angles in ascending order, so a sorted copy is made
                // and the set itself is left unchanged.
                lValidAngles = (Vector<Double>) lAngleSet.getAngles().clone();
                Collections.sort(lValidAngles);
            }
            catch (Exception e)
            {
                throw new ImagingException("Imaging.NoAngleMatch");
            }

            // These three default dot shapes skip yellow moiré entirely, so the mode stays None.
            if (lDotshape.equalsIgnoreCase("ParDia35") || lDotshape.equalsIgnoreCase("ParEll35") || lDotshape.equalsIgnoreCase("ParEuc"))
            {
            }
            else
            {
                String lYellowMoire = resolve("YellowMoire");
                if (lYellowMoire != null)
                {
                    addLogging(Category_Separations, String.format("%-30s: %S\n", "Yellow Moire", lYellowMoire));
                    if (lYellowMoire.equalsIgnoreCase("conventional"))
                    {
                        // Conventional moiré accepts -15, -7, +7 or +15 steps and uses ruling
                        // mode; a null step count leaves the mode None.
                        lYMSteps = resolve("YMSteps");
                        if (lYMSteps != null)
                        {
                            addLogging(Category_Separations, String.format("%-30s: %S\n", "Yellow Moire Steps", lYMSteps));
                            if (lYMSteps.equalsIgnoreCase("-15") || lYMSteps.equalsIgnoreCase("-7") || lYMSteps.equalsIgnoreCase("+7") || lYMSteps.equalsIgnoreCase("+15"))
                                lYMStepsMode = "Ruling";
                            else
                                throw new ImagingException("Imaging.InvalidYellowMoire", smartNameInfo("YellowMoire"));
                        }
                    }
                    else if (lYellowMoire.equalsIgnoreCase("stochastic"))
                    {
                        // Stochastic moiré also accepts 0 steps.
                        lYMSteps = resolve("YMSteps");
                        if (lYMSteps != null)
                        {
                            addLogging(Category_Separations, String.format("%-30s: %S\n", "Yellow Moire Steps", lYMSteps));
                            if (lYMSteps.equalsIgnoreCase("-15") || lYMSteps.equalsIgnoreCase("-7") || lYMSteps.equalsIgnoreCase("0") || lYMSteps.equalsIgnoreCase("+7") || lYMSteps.equalsIgnoreCase("+15"))
                                lYMStepsMode = "Stochastic";
                            else
                                throw new ImagingException("Imaging.InvalidYellowMoire", smartNameInfo("YellowMoire"));
                        }
                    }
                    else
                    {
                        // "no" is the only other accepted value.
                        if (!lYellowMoire.equalsIgnoreCase("no"))
                        {
                            throw new ImagingException("Imaging.InvalidYellowMoire", smartNameInfo("YellowMoire"));
                        }
                    }
                }
            }
            // The rules are read directly from the ticket parameters, with any printing-condition
            // rules already at the front.
            Vector<Hashtable<String, Object>> lRules = null;
            Object lObject = iTicketParams.get("SeparationsExceptionsCriteria");
            if (lObject instanceof Vector<?>)
                lRules = (Vector<Hashtable<String, Object>>) lObject;
            BG_TPredicateEvaluator lEvaluator = null;
            AdvancedInkDictionary lDictionary = null;
            // The evaluator and dictionary exist only when there are rules to test.
            if (lRules != null)
            {
                lEvaluator = new BG_TPredicateEvaluator();
                lDictionary = new AdvancedInkDictionary();
            }

            Vector<Hashtable<String, Object>> lScreenInfo = new Vector<Hashtable<String, Object>>();
            boolean bYellowSet = false;
            boolean bCrystalSet = false;
            Vector<String> lInkNames = new Vector<String>();
            // Each job ink hashtable must hold a Boolean selected flag and a name, since both are
            // cast directly.
            for (Hashtable<String, Object> lObj2 : iJobInks)
            {
                boolean bSet = ((Boolean) lObj2.get(IE_TJDFHandler.sInkSelected)).booleanValue();
                String lInkName = (String) lObj2.get(IE_TJDFHandler.sInkName);

                if (bSet)
                {
                    String lDF;
                    Double lRF;
                    double lAF;
                    Hashtable<String, Object> lScreenDescription = new Hashtable<String, Object>();
                    // The locals hold the effective screen of this ink for the checks and log
                    // below; they start at the defaults and may be replaced by rule or file
                    // values.
                    lDF = lDotshape;
                    lRF = lDRuling;
                    lAF = 0;

                    if (lInkName.equalsIgnoreCase(IE_TJDFHandler.sYellow))
                        bYellowSet = true;
                    lScreenDescription.put("Separation", lInkName);

                    String lRequestedParameters = "";
                    Vector<String> lUseFromJdf = new Vector<String>();
                    if (lRules != null)
                    {
                        boolean bRulingAdjusted = false;
                        boolean bAngleAdjusted = false;
                        boolean bDotshapeAdjusted = false;
                        // Rules are tried in order, and each setting is taken from the first
                        // matching rule that adjusts it; later rules can still supply the other
                        // settings.
                        for (int i = 0; i < lRules.size(); i++)
                        {
                            Hashtable<String, Object> lRule = lRules.get(i);
                            int lPriority = 0;
                            BG_IPredicate lCondition = (BG_IPredicate) lRule.get("CONDITION");
                            boolean bPredicateResult;

                            // A rule with no condition, or one the evaluator cannot handle, counts
                            // as matching every ink.
                            if (lCondition == null)
                            {
                                bPredicateResult = true;
                            }
                            else if (!lEvaluator.canEvaluate(lCondition))
                            {
                                bPredicateResult = true;
                            }
                            else
                            {
                                bPredicateResult = lEvaluator.evaluate(lObj2, lCondition, lDictionary);
                            }
                            if (!bPredicateResult)
                                continue;

                            if (!bDotshapeAdjusted)
                            {
                                // ADJUST values are unboxed directly, so a matching rule must hold
                                // a Boolean for each setting still being looked for.
                                boolean bS = (Boolean) lRule.get("ADJUST_" + DOTSHAPE);
                                if (bS)
                                {
                                    String lDF1 = (String) lRule.get(DOTSHAPE);
                                    // Rule values that still contain template names are resolved
                                    // through the smart-name template.
                                    if (!T_TName.IsFullyResolved(lDF1))
                                        lDF = iSNTemplate.Resolve(lDF1);
                                    else
                                        lDF = lDF1;
                                    String lRuleDotName = null;
                                    // The rule's dot shape gets the same mnemonic or long-name
                                    // handling as the default one.
                                    lLongName = lScreenServer.isDotShapeAvailable(lDF, true);
                                    if (lLongName)
                                        lRuleDotName = lScreenServer.getLongNameForMnemonicName(lDF);
                                    else if (lScreenServer.isDotShapeAvailable(lDF, false))
                                    {
                                        lRuleDotName = lDF;
                                        lDF = lScreenServer.getMnemonicNameForLongName(lRuleDotName);
                                    }
                                    else
                                        throw new ImagingException("Imaging.InvalidDotshapeInExceptions", lDF);

                                    // A rule dot must pass the same seamless and CCW checks as the
                                    // default dot.
                                    if (bSeamless)
                                    {
                                        if (!lScreenServer.isSeamlessSupported(lRuleDotName, lDF))
                                            throw new ImagingException("Imaging.NotSupportedDotForSeamless", lRuleDotName);
                                    }

                                    if (!useDefaultForAngleDirection && bCCW && !lScreenServer.isCCWSupported(lRuleDotName,
                                            lDF))
                                        throw new ImagingException("Imaging.NotSupportedDotForCCW", lRuleDotName);
                                    lScreenDescription.put("Dotshape", lDF);
                                    lScreenDescription.put("DotName", lRuleDotName);
                                    lUseFromJdf.add("SpotFunction");
                                    bDotshapeAdjusted = true;
                                    // A dot shape from a rule marks the ink so the file's dot
                                    // shape is not checked.
                                    lObj2.put(sCheckDotFromFile, false);
                                }
                            }

                            if (!bRulingAdjusted)
                            {
                                boolean bS = (Boolean) lRule.get("ADJUST_" + SCREEN_RULING);
                                if (bS)
                                {
                                    String lRF1 = (String) lRule.get(SCREEN_RULING);
                                    String sRF;
                                    if (!T_TName.IsFullyResolved(lRF1))
                                        sRF = iSNTemplate.Resolve(lRF1);
                                    else
                                        sRF = lRF1;
                                    try
                                    {
                                        // A ruling that does not parse is reported with its
                                        // resolved text.
                                        lRF = Double.valueOf(sRF);
                                    }
                                    catch (Exception e)
                                    {
                                        throw new ImagingException("Imaging.InvalidRulingInExceptions", sRF);
                                    }
                                    lScreenDescription.put("Ruling", lRF);
                                    lUseFromJdf.add("Frequency");
                                    bRulingAdjusted = true;
                                }
                            }

                            if (!bAngleAdjusted)
                            {
                                boolean bS = (Boolean) lRule.get("ADJUST_" + SCREEN_ANGLE);
                                if (bS)
                                {
                                    String lAF1 = (String) lRule.get(SCREEN_ANGLE);
                                    String sAF;
                                    if (!T_TName.IsFullyResolved(lAF1))
                                        sAF = iSNTemplate.Resolve(lAF1);
                                    else
                                        sAF = lAF1;
                                    try
                                    {
                                        // The description keeps the angle as given; the mirrored
                                        // value is only used for logging. For example, 15 with a
                                        // default clockwise direction is stored as 15 and logged
                                        // as 345.
                                        lAF = Double.valueOf(sAF).doubleValue();
                                        lScreenDescription.put("Angle", lAF);
                                        if (useDefaultForAngleDirection && !bCCW)
                                            lAF = (360.0 - lAF) % 360.0;
                                    }
                                    catch (Exception e)
                                    {
                                        throw new ImagingException("Imaging.InvalidAngleInExceptions", sAF);
                                    }
                                    lUseFromJdf.add("Angle");
                                    bAngleAdjusted = true;
                                }
                            }

                            // Once all three settings are fixed, the remaining rules are not
                            // evaluated.
                            if (bAngleAdjusted && bDotshapeAdjusted && bRulingAdjusted)
                                break;
                        }

                        // Without a dot-shape rule the description uses the default, while the
                        // local dot used for checks and logging comes from the file when allowed.
                        if (!bDotshapeAdjusted)
                        {
                            lScreenDescription.put("Dotshape", lDotshape);
                            lScreenDescription.put("DotName", lDotName);
                            if (bScreenFromFile[0])
                            {
                                lDF = (String) lObj2.get("Dotshape");
                                if (StringUtils.isEmpty(lDF))
                                    lDF = lDotshape;
                            }
                            lObj2.put(sCheckDotFromFile, true);
                        }

                        if (!bRulingAdjusted)
                        {
                            lScreenDescription.put("Ruling", lDRuling);
                            if (bScreenFromFile[1])
                            {
                                // A file ruling must be a Double; if it is missing, the default
                                // ruling is used.
                                lRF = (Double) lObj2.get("Ruling");
                                if (lRF == null)
                                    lRF = lDRuling;
                            }
                        }

                        if (!bAngleAdjusted)
                        {
                            // The default angle follows the ink's role in the angle set; a file
                            // angle may then replace only the local value.
                            lAF = putDefaultAngleInRule(lScreenDescription, lValidAngles, lInkName,
                                    useDefaultForAngleDirection, bCCW, lAngleSet);
                            if (bScreenFromFile[2])
                            {
                                Object lAFObject = lObj2.get("Angle");
                                if (lAFObject != null)
                                    lAF = (Double) lAFObject;
                            }
                        }

                        // The adjusted parameters are joined with spaces; a rule that set dot
                        // shape and ruling gives "SpotFunction Frequency".
                        if (lUseFromJdf.size() > 0)
                        {
                            String lToUse = "";
                            for (int i = 0; i < lUseFromJdf.size(); i++)
                            {
                                if (i != 0)
                                    lToUse += " ";
                                lToUse += lUseFromJdf.get(i);
                            }
                            lScreenDescription.put("UseFromJDF", lToUse);
                        }
                    }
                    else
                    {
                        // Without rules every ink gets the defaults, as if no rule had matched.
                        lScreenDescription.put("Dotshape", lDotshape);
                        lScreenDescription.put("DotName", lDotName);
                        lScreenDescription.put("Ruling", lDRuling);
                        lAF = putDefaultAngleInRule(lScreenDescription, lValidAngles, lInkName, useDefaultForAngleDirection, bCCW, lAngleSet);
                        lObj2.put(sCheckDotFromFile, true);

                        if (bScreenFromFile[0])
                        {
                            lDF = (String) lObj2.get("Dotshape");
                            if (StringUtils.isEmpty(lDF))
                                lDF = lDotshape;
                        }
                        if (bScreenFromFile[1])
                        {
                            lRF = (Double) lObj2.get("Ruling");
                            if (lRF == null)
                                lRF = lDRuling;
                        }
                        if (bScreenFromFile[2])
                        {
                            Object lAFObject = lObj2.get("Angle");
                            if (lAFObject != null)
                                lAF = (Double) lAFObject;
                        }
                    }

                    // When an ink name repeats, only its first description is kept, but every copy
                    // is still checked and logged.
                    if (!lInkNames.contains(lInkName))
                    {
                        lScreenDescription.put("Intent", IE_TJDFHandler.EgIntent.Plate);
                        lScreenInfo.add(lScreenDescription);
                        lInkNames.add(lInkName);
                    }

                    // The checks below run on the effective dot, which may come from a rule or
                    // from the file.
                    String lInkDotName = lScreenServer.getLongNameForMnemonicName(lDF);

                    // Special cases for this screen.
                    if (lScreenServer.isHDFlexoScreen(lInkDotName, lDF))
                    {
                        // An HD flexo dot on any selected ink needs 4000 resolution and LEN
                        // output.
                        if (iResolution.doubleValue() != 4000.0 || !iOutputFileType.equalsIgnoreCase("LEN"))
                            throw new ImagingException("Imaging.NotSupportedDotForLen", lInkDotName);
                    }

                    if (lScreenServer.isCrystalScreen(lInkDotName, lDF))
                    {
                        // Any crystal dot on a selected ink switches on encrypted output after the
                        // loop.
                        bCrystalSet = true;
                        if (iResolution.doubleValue() == 4000.0 && iOutputFileType.equalsIgnoreCase("LEN"))
                        {
                        }
                        else
                            throw new ImagingException("Imaging.NotSupportedDotForLen", lDF);

                        if (!new ImagingAccessTask().isTechnologySupported("Crystal"))
                            throw new ImagingException("Imaging.NoLicenseForCrystal", lDF);
                    }

                    // The log shows the effective dot, ruling and angle with the angle direction.
                    lRequestedParameters += String.format("Dot %-5S %-15s ", lDF, "(" + lInkDotName + ")");
                    lRequestedParameters += String.format("Requested Ruling %-5s lpi ", lRF);

                    lRequestedParameters += String.format("Angle %-5s %s", lAF, lAngleDirection);
                    addLogging(Category_Separations, String.format("%-10s: %s \n", lInkName, lRequestedParameters));
                }
                else
                {
                    // the ink is not selected, then put screeninfo we get from smart name
                    lObj2.put(sCheckDotFromFile, false);
                    // An unselected ink's file dot is checked for the Crystal license only when it
                    // is a known mnemonic.
                    Object lDSObj = lObj2.get("Dotshape");
                    if (lDSObj instanceof String)
                    {
                        String sDotshape = (String) lDSObj;
                        if (!sDotshape.isEmpty() && (lScreenServer.isDotShapeAvailable(sDotshape, true)))
                        {
                            String sDotName = lScreenServer.getLongNameForMnemonicName(sDotshape);
                            if (sDotName != null
                                    && (lScreenServer.isCrystalScreen(sDotName, sDotshape)
                                            && !new ImagingAccessTask().isTechnologySupported("Crystal")))
                            {
                                throw new ImagingException("Imaging.NoLicenseForCrystal", sDotshape);
                            }
                        }
                    }
                    // When dot shapes come from the file, unselected inks get a description with
                    // the defaults, SpotFunction taken from the JDF and the angle nearest the spot
                    // angle.
                    if (bScreenFromFile[0])
                    {
                        Hashtable<String, Object> lScreenDescription = new Hashtable<String, Object>();
                        lScreenDescription.put("Separation", lInkName);
                        lScreenDescription.put("Dotshape", lDotshape);
                        lScreenDescription.put("DotName", lDotName);
                        lScreenDescription.put("Ruling", lDRuling);
                        lScreenDescription.put("Angle", getAngleClosestTo(lValidAngles, lSpotAngle));
                        lScreenDescription.put("UseFromJDF", "SpotFunction");
                        lScreenDescription.put("Intent", IE_TJDFHandler.EgIntent.Plate);
                        lScreenInfo.add(lScreenDescription);
                    }
                }
            }
            // A catch-all "All" entry with the defaults is always added last.
            Hashtable<String, Object> lScreenDescription = new Hashtable<String, Object>();
            lScreenDescription.put("Separation", "All");
            lScreenDescription.put("Dotshape", lDotshape);
            lScreenDescription.put("DotName", lDotName);
            lScreenDescription.put("Ruling", lDRuling);
            lScreenDescription.put("Angle", getAngleClosestTo(lValidAngles, lSpotAngle));
            lScreenDescription.put("Intent", IE_TJDFHandler.EgIntent.Plate);
            lScreenInfo.add(lScreenDescription);

            iJDFProcess.setScreenInfo(lScreenInfo);

            // Yellow moiré is applied only when a mode was chosen and a selected ink is named as
            // yellow.
            if (!lYMStepsMode.equalsIgnoreCase("None"))
            {
                if (bYellowSet)
                {
                    iJDFProcess.setYellowMoireSeparation(IE_TJDFHandler.sYellow);
                    if (lYMSteps != null)
                        iJDFProcess.setYellowMoireMethodAndValue(lYMStepsMode, lYMSteps);
                }
                else
                {
                    Log("Warning: no yellow moiré will be applied because there is no yellow separation(from the process-book) selected in this job");
                }
            }
            if (bCrystalSet)
                iJDFProcess.setEncryptedOutput(bCrystalSet);

            iJDFProcess.setRotationForHalftonePhaseOrigin(iRotation);
            iJDFProcess.setMarginsForHalftonePhaseOrigin(iLeftMarginHPO, iTopMarginHPO);
            iJDFProcess.setTrimBoxOnly(iOnlyTrimBox);

            // The license is checked before DotCleanUp is read, and the log line is written only
            // when the license is held.
            boolean lDCULicense = new ImagingAccessTask().checkLicense("iepm" + sDCULic);
            String lDCU = resolve("DotCleanUp");
            if (lDCU != null)
            {
                if (lDCULicense)
                    addLogging(Category_PostProcessing, String.format("%-30s: %s\n", "Dot Cleanup", lDCU));
                if (lDCU.equalsIgnoreCase("true"))
                {
                    if (!lDCULicense)
                        throw new ImagingException("Imaging.NoLicenseForDotCleanUp");
                    String lDCURuling = resolve("DotCleanUpRuling");
                    Double lDDCURuling = null;
                    addLogging(Category_PostProcessing, String.format("%-30s: %s lpi\n", "Isolation Distance", lDCURuling));
                    try
                    {
                        lDDCURuling = Double.valueOf(lDCURuling);
                    }
                    catch (Exception e)
                    {
                        throw new ImagingException("Imaging.InvalidDCURuling", smartNameInfo("DotCleanUpRuling"));
                    }
                    // The isolation ruling must lie between 1 and 25400 lpi.
                    if (lDDCURuling < 1 || lDDCURuling > 25400)
                        throw new ImagingException("Imaging.InvalidDCURuling", smartNameInfo("DotCleanUpRuling"));
                    // Half the cell size in pixels, using integer division. For example, 4000 dpi
                    // at 120 lpi gives 33.3, rounded to 33, then halved to 16.
                    int lIsolationDistance = (int) Math.round(iResolution.doubleValue() / lDDCURuling.doubleValue()) / 2;

                    String lDCUSize = resolve("DotCleanUpMinDotSize");
                    String lDCUSizeUnit = resolve("DotCleanUpMinDotSizeUnit");
                    Double lDDCUSize = null;
                    addLogging(Category_PostProcessing, String.format("%-30s: %s %s\n", "Minimum Dot Size", lDCUSize, lDCUSizeUnit));
                    try
                    {
                        lDDCUSize = Double.valueOf(lDCUSize);
                    }
                    catch (Exception e)
                    {
                        throw new ImagingException("Imaging.InvalidDCUMinDotSize", smartNameInfo("DotCleanUpMinDotSize"));
                    }
                    int lPixels = 0;
                    String[] lUnits =
                    {"%", "µm", "Pixels"};
                    // The minimum dot size may be given in percent, micrometres or pixels; each
                    // unit is converted to whole pixels.
                    if (StringUtils.equalsIgnoreCase(lDCUSizeUnit, lUnits[0]))
                        lPixels = ImagingDotSizeConverter.ConvertPercentToPixels(lDDCUSize, iResolution, lDDCURuling);
                    else if (StringUtils.equalsIgnoreCase(lDCUSizeUnit, lUnits[1]))
                        lPixels = ImagingDotSizeConverter.ConvertMicronToPixels(lDDCUSize, iResolution);
                    else if (StringUtils.equalsIgnoreCase(lDCUSizeUnit, lUnits[2]))
                        lPixels = (int) Math.round(lDDCUSize.doubleValue());
                    else
                        throw new ImagingException("Imaging.InvalidDCUMinDotSizeUnit", smartNameInfo("DotCleanUpMinDotSizeUnit"));
                    // The size must be at least 2 pixels and no larger than a 20 percent dot at
                    // the cleanup ruling.
                    double lMaximum = ImagingDotSizeConverter.ConvertPercentToPixels(20.0, iResolution, lDDCURuling);
                    if (lPixels < 2 || lPixels > lMaximum)
                        throw new ImagingException("Imaging.InvalidDCUMinDotSize", smartNameInfo("DotCleanUpMinDotSize"));
                    iJDFProcess.setDotCleanup(lIsolationDistance, lPixels);
                }
                else if ((!lDCU.equalsIgnoreCase("false")))
                    throw new ImagingException("Imaging.InvalidDCU", smartNameInfo("DotCleanUp"));
            }
        }
        else
        {
            throw new ImagingException("Imaging.NoDefaultRuling");
        }
    }

    /**
     * Picks the angle-set angle for the ink's role (cyan, magenta, yellow, black or spot) and
     * snaps it to the nearest valid angle. It stores that angle in the description and returns it
     * mirrored when a default clockwise direction applies.
     */
    private static Double putDefaultAngleInRule(Hashtable<String, Object> lScreenDescription, Vector<Double> lValidAngles, String lInkName, boolean useDefaultForAngleDirection, boolean bCCW, AngleSet lAngleSet)
    {
        Double lAF;
        try
        {
            if (lInkName.equalsIgnoreCase(IE_TJDFHandler.sCyan))
                lAF = getAngleClosestTo(lValidAngles, lAngleSet.getAngleC());
            else if (lInkName.equalsIgnoreCase(IE_TJDFHandler.sMagenta))
                lAF = getAngleClosestTo(lValidAngles, lAngleSet.getAngleM());
            else if (lInkName.equalsIgnoreCase(IE_TJDFHandler.sYellow))
                lAF = getAngleClosestTo(lValidAngles, lAngleSet.getAngleY());
            else if (lInkName.equalsIgnoreCase(IE_TJDFHandler.sBlack))
                lAF = getAngleClosestTo(lValidAngles, lAngleSet.getAngleK());
            else
                lAF = getAngleClosestTo(lValidAngles, lAngleSet.getAngleSpot(1));
        }
        catch (Exception e)
        {
            // Any failure while finding the angle falls back to 45 degrees.
            lAF = 45.0;
        }
        lScreenDescription.put("Angle", lAF);
        // Mirroring maps a to (360 - a) mod 360, so 75 becomes 285 and 0 stays 0.
        if (useDefaultForAngleDirection && !bCCW)
            lAF = (360.0 - lAF) % 360.0;
        return lAF;
    }

    /**
     * Returns the angle from an ascending list nearest the reference, choosing between the last
     * angle below it and the first at or above it, with ties going to the upper one. For example,
     * with 0, 15, 45, 45, 75 and reference 50, the search reaches 75 (25 away), keeps 45 (5 away)
     * and returns 45.
     */
    private static Double getAngleClosestTo(Vector<Double> aAngles, Double aReference)
    {
        boolean lDone = false;
        int lIndex = 0;
        Double lResult = aAngles.get(lIndex);
        Double lDelta = aReference - lResult;
        do
        {
            Double lCandidate = aAngles.get(lIndex);
            Double lDeltaCandidate = aReference - lCandidate;
            // The first candidate at or above the reference ends the search; it wins only if it is
            // no farther than the last candidate below.
            if (lDeltaCandidate <= 0)
            {
                if (Math.abs(lDeltaCandidate) <= Math.abs(lDelta))
                    lResult = lCandidate;
                lDone = true;
                continue;
            }
            else
            {
                // Candidates below the reference keep moving the result upward, so a reference
                // above every angle returns the last one.
                lResult = lCandidate;
                lDelta = lDeltaCandidate;
                continue;
            }
        } while (!lDone && ++lIndex < aAngles.size());
        return lResult;
    }

    /**
     * Lets the predicate evaluator read exception-rule attributes from a job ink hashtable,
     * translating attribute names to ink keys and ink types to rule categories.
     */
    private class AdvancedInkDictionary implements BG_IDictionary
    {
        public AdvancedInkDictionary()
        {
            super();
        }

        @Override
        @SuppressWarnings("rawtypes")
        public Object get(Object aTarget, String aAttribute)
        {
            Hashtable lInk = (Hashtable) aTarget;
            if (INK_NAME.equals(aAttribute))
            {
                // The GUI name wins when present; otherwise the colour-book entry name is used.
                if (lInk.containsKey(GUI_INK_NAME))
                    return lInk.get(GUI_INK_NAME);
                else
                    return lInk.get(IE_TJDFHandler.sInkColorBookEntry);
            }
            else if (INK_BOOK.equals(aAttribute))
                return lInk.get(IE_TJDFHandler.sInkColorBook);
            else if (INK_INDEX.equals(aAttribute))
            {
                // The stored index must be an Integer; it is wrapped as a Measure with a default
                // unit.
                return new Measure(((Integer) lInk.get(INK_INDEX)).doubleValue(), new Unit());
            }
            else if (SPOT_INK_INDEX.equals(aAttribute))
            {
                // Inks without a spot index fall through to null.
                if (lInk.containsKey(SPOT_INK_INDEX))
                    return new Measure(((Integer) lInk.get(SPOT_INK_INDEX)).doubleValue(), new Unit());
            }
            else if (INK_TYPE.equals(aAttribute))
            {
                // Normal and Transparent both count as Normal; Background maps to Varnish and
                // Knife to Technical. Unknown types give null.
                String lInkType = (String) lInk.get(IE_TJDFHandler.sInkColorType);
                if ("Normal".equals(lInkType))
                {
                    return "Normal";
                }
                else if ("Transparent".equals(lInkType))
                {
                    return "Normal";
                }
                else if ("Opaque".equals(lInkType))
                {
                    return "Opaque";
                }
                else if ("Background".equals(lInkType))
                {
                    return "Varnish";
                }
                else if ("Knife".equals(lInkType))
                {
                    return "Technical";
                }
                else if ("None".equals(lInkType))
                {
                    return "None";
                }
                else
                {
                    return null;
                }
            }
            else if (PRINTING_METHOD.equals(aAttribute))
            {
                return lInk.get("PrintingMethod");
            }
            // Attributes not handled above give null.
            return null;
        }
    }
}
