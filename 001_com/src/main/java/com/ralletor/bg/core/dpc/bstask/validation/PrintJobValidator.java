/*
 * Validates a print job's settings and builds from them a new parameter bag, driven by the public
 * validate method. validate first validates the ticket and derives its workflow type, loads that
 * ticket's default parameters and asks the press handler which parameters the job may override.
 * Later checks go through validateParameter, which takes a value from the job settings only when
 * its name is overridable and otherwise falls back to the ticket default. The settings, ticket
 * defaults and overridable names of the current call live in instance fields that each validate
 * call replaces, and setInputFiles must be called before validate. The validation mode, read from
 * a system property, picks device-aware validators, simple ones, or no value checks; the nested
 * InputFile lazily queries the file server for page sizes and inks used by the step-and-repeat and
 * die-cut checks.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.bstask.validation.PrintJobTicketValidator.PrintJobTicketIdentificator;
import com.ralletor.bg.core.dpc.bstask.validation.Resolver.ResolveException;
import com.ralletor.bg.core.dpc.bstask.validation.SubstrateValidator.SubstrateIdentificator;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IColorStrategy;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IColorStrategy2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IFinishingMark;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler3;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRGrid;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRTemplate;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISubstrate;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt64;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.dorviza.core.measure.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Validates the parameters of a print job.
 */
public class PrintJobValidator {

    /**
     * Controls how far values are checked: STRICT picks validators that consult the device
     * capabilities and substrate, RELAXED uses simpler validators and ignores substrate and
     * scaling when computing repeat ranges, NONE stores resolved values without calling any
     * validator and makes the repeat-range methods return unrestricted ranges.
     */
    enum ValidationMode {
        STRICT,
        RELAXED,
        NONE
    }

    /**
     * Kinds of input file; validateDieCutInputInk never searches JDF inputs for an ink.
     */
    public enum FileType {
        PPML, PDFSC, PDFPLA, PDF, JDF, MULTIPDF, MULTIPDFSC, VDT
    }

    /**
     * Marker element names; a setting equal to the self-closing form of sFromDFETicket tells
     * validateDieCutInputInk and validateLILO to keep the ticket's own value instead of reading
     * one from the job.
     */
    public static String sFromDFETicket = "dfe:FromDFETicket";
    public static String sFromJDFTicket = "dfe:FromJDFTicket";

    /**
     * Self-closing element forms compared directly against raw setting values, e.g.
     * sFromDFETicketSN is "<dfe:FromDFETicket/>".
     */
    public static String sFromDFETicketSN = "<" + sFromDFETicket + "/>";
    public static String sFromJDFTicketSN = "<" + sFromJDFTicket + "/>";

    /**
     * Keys read from the caller's settings map or written into the parameter bag; TicketID and
     * PrintJobName are always made overridable by validate.
     */
    public static String sTicketID = "TicketID";
    public static String sJDFTicket = "JDFTicket";
    public static String sPrintJobName = "PrintJobName";
    public static String sWorkflowType = "WorkflowType";
    public static String sDuplex = "Duplex";
    public static String sOneUps = "OneUps";
    public static String sInputFileIndex = "InputFileIndex";
    public static String sInputFileIndex2 = "InputFileIndex2";
    public static String sDieCutInputInk = "DieCutInputInk";

    // the known print job parameters that can be modified
    private static Collection<String> sKnownModifiableParameters = Arrays.asList(
        "priority", "substrate", "copies", "finishingMarks", "comment", "stepAndRepeatActive",
        "repeatAreaWidthSelection", "repeatAreaWidth", "repeatAreaLengthSelection", "repeatAreaLength", "margin1Selection", "margin1Value",
        "margin2Selection", "margin2Value", "margin3Selection", "margin3Value", "margin4Selection", "margin4Value", "repeatCellTrimBox",
        "repeatCellOrientation", "repeatHorizontalSelection", "repeatHorizontal", "repeatVerticalSelection", "repeatVertical",
        "gapVertical", "gapHorizontal", "clippingMaskActive", "widthBleed", "ripVerticalScaling", "ripHorizontalScaling", "rotation", "mirror",
        "inkSet", "useCMS", "colorStrategy", "doLeadIn", "numberOfLeadInSheets", "doLeadOut", "numberOfLeadOutSheets",
        "dieCutInputInkBook", "dieCutInputInkName", "dieCutPrintInk", "stepAndRepeatTemplateName", "grids", "variableData", "tumble");

    /**
     * Maps single-letter process ink names to display names and is used only for inks from the
     * "process" book; a letter without an entry, such as "O", falls back to the raw name in
     * retrieveGuiInkName.
     */
    private static final Map<String, String> sInkNames;
    static {
        // Filled in a local map and published only after being wrapped, so the shared static map
        // cannot be changed after class initialisation.
        Map<String, String> inkNames = new HashMap<>();
        inkNames.put("C", "Cyan");
        inkNames.put("M", "Magenta");
        inkNames.put("Y", "Yellow");
        inkNames.put("K", "Black");
        sInkNames = Collections.unmodifiableMap(inkNames);
    }

    /**
     * When true, stepAndRepeatActive is forced to FALSE, dynamic workflow tickets are rejected and
     * VDP_GRIDS are forwarded as vdpOptions.
     */
    private boolean iVDP = false;
    /**
     * Needed by validate, which asks it for the overridable parameter list; the DFE_IPressHandler2
     * and DFE_IPressHandler3 extensions add ticket defaults and workflow-specific lists.
     */
    private DFE_IPressHandler iPressHandler;
    /**
     * Set from a system property by the constructor and consulted at every validator choice, so
     * changing it between calls changes which validators the next validate uses.
     */
    private ValidationMode iValidationMode;
    /**
     * Needed only for String values that T_TName does not report as fully resolved; without a
     * resolver such values are neither validated nor stored.
     */
    private Resolver iResolver = null;
    private MessageLogger iMessageLogger = null;
    private JDFSupport iJDFSupport = null;
    private SubstrateIdentificator iSubstrateIdentificator = SubstrateIdentificator.ID;
    private PrintJobTicketIdentificator iPrintJobTicketIdentificator = PrintJobTicketIdentificator.ID;
    private ProxyProvider iProxyProvider;
    /**
     * The caller's settings map for the current validate call; it is read, and the VDP grid maps
     * inside it are modified in place by forwardExpansionParameters.
     */
    private Map<String, Object> iSettings = null;
    /**
     * Default parameters of the selected ticket, used when the job does not supply an overridable
     * value; null when the press handler is not a DFE_IPressHandler2.
     */
    private Map<String, Object> iDFESettings = null;
    /**
     * Source of color strategies, substrates and step-and-repeat templates; the
     * DFE_IDevCapsProvider2 extension enables workflow-specific strategies, template-based step
     * and repeat and the die-cut print ink check.
     */
    private DFE_IDevCapsProvider iDevCapsProvider = null;
    /**
     * Names whose values may be taken from the job settings; validateParameter ignores every name
     * not in it. It stays null until validate runs, so validateParameter returns null before that.
     */
    private Collection<String> iOverrulableParameterNames = null;
    /**
     * Inputs of the job, indexed by the InputFileIndex and InputFileIndex2 entries of the OneUps
     * settings; validate reads its size, so it must be set first.
     */
    private List<InputFile> iInputFiles;

    /**
     * Create a simple printjob validator.
     */
    public PrintJobValidator() {
        // Regular, non-VDP validation without a press handler; setPressHandler must be called
        // before validate, which calls the handler directly.
        this(false, (DFE_IPressHandler) null);
    }

    /**
     * Create a printjob validator.
     *
     * @param aVDP <code>false</code> to create a regular job, <code>true</code> to create a vdp job
     */
    public PrintJobValidator(boolean aVDP) {
        this(aVDP, (DFE_IPressHandler) null);
    }

    /**
     * Create a printjob validator to be used with a DFE_IPressHandler.
     *
     * @param aPressHandler the press handler
     */
    public PrintJobValidator(DFE_IPressHandler aPressHandler) {
        this(false, aPressHandler);
    }

    /**
     * Create a printjob validator.
     *
     * @param aVDP          <code>false</code> to create a regular job, <code>true</code> to create a vdp job
     * @param aPressHandler the press handler
     */
    private PrintJobValidator(boolean aVDP, DFE_IPressHandler aPressHandler) {
        iVDP = aVDP;
        iPressHandler = aPressHandler;
        // Absent property gives STRICT; Enum.valueOf is case-sensitive and throws
        // IllegalArgumentException for an unknown name, so a value such as "strict" makes
        // construction fail.
        String validationMode = System.getProperty("DFE.PrintJobValidationMode", ValidationMode.STRICT.name());
        iValidationMode = ValidationMode.valueOf(validationMode);
    }

    /**
     * @return a message logger or <code>null</code> if no message logger has been specified.
     */
    public MessageLogger getMessageLogger() {
        return iMessageLogger;
    }

    /**
     * Set logger that warning messages are written to.
     *
     * @param aMessageLogger a message logger
     */
    public void setMessageLogger(MessageLogger aMessageLogger) {
        iMessageLogger = aMessageLogger;
    }

    /**
     * @return the validation mode
     */
    public ValidationMode getValidationMode() {
        return iValidationMode;
    }

    /**
     * Set the validation mode.
     *
     * @param aValidationMode the valdidation mode
     */
    public void setValidationMode(ValidationMode aValidationMode) {
        iValidationMode = aValidationMode;
    }

    /**
     * @return the resolver or <code>null</code> if no resolver has been specified.
     */
    public Resolver getResolver() {
        return iResolver;
    }

    /**
     * Set the resolver.
     *
     * @param aResolver the resolver
     */
    public void setResolver(Resolver aResolver) {
        iResolver = aResolver;
    }

    /**
     * @return the proxy provider or <code>null</code> if no proxy provider has been specified.
     */
    public ProxyProvider getProxyProvider() {
        return iProxyProvider;
    }

    /**
     * Set the proxy provider.
     *
     * @param aProxyProvider the proxy provider
     */
    public void setProxyProvider(ProxyProvider aProxyProvider) {
        iProxyProvider = aProxyProvider;
    }

    /**
     * @return the jdf support or <code>null</code> if no jdf-support has been specified.
     */
    public JDFSupport getJDFSupport() {
        return iJDFSupport;
    }

    /**
     * Set the jdf support.
     *
     * @param aJDFSupport the jdf support
     */
    public void setJDFSupport(JDFSupport aJDFSupport) {
        iJDFSupport = aJDFSupport;
    }

    /**
     * Get the press handler.
     *
     * @return the press handler
     */
    public DFE_IPressHandler getPressHandler() {
        return iPressHandler;
    }

    /**
     * Set the press handler.
     *
     * @param aPressHandler the press handler
     */
    public void setPressHandler(DFE_IPressHandler aPressHandler) {
        iPressHandler = aPressHandler;
    }

    /**
     * Get the devcaps provider.
     *
     * @return the devcaps provider
     */
    public DFE_IDevCapsProvider getDevCapsProvider() {
        return iDevCapsProvider;
    }

    /**
     * Set the devcaps provider.
     *
     * @param aDevCapsProvider the devcaps provider
     */
    public void setDevCapsProvider(DFE_IDevCapsProvider aDevCapsProvider) {
        iDevCapsProvider = aDevCapsProvider;
    }

    /**
     * Set the input files.
     *
     * @param aInputFiles the input files
     */
    public void setInputFiles(List<InputFile> aInputFiles) {
        // The list is kept as given, and getTrimBox, getMediaBox and getColors on its entries may
        // query the file server lazily during validation.
        iInputFiles = aInputFiles;
    }

    /**
     * @return the input files.
     */
    public List<InputFile> getInputFiles() {
        return iInputFiles;
    }

    /**
     * @return <code>false</code> for regular printjob validation, <code>true</code> for vdp printjob validation
     */
    public boolean isVDP() {
        return iVDP;
    }

    /**
     * Set if regular or vdp printjob validation should be used.
     *
     * @param aVDP <code>false</code> for regular printjob validation, <code>true</code> for vdp printjob validation
     */
    public void setVDP(boolean aVDP) {
        iVDP = aVDP;
    }

    /**
     * @return the substrate identificator
     */
    public SubstrateIdentificator getSubstrateIdentificator() {
        return iSubstrateIdentificator;
    }

    /**
     * Set the substrate identificator.
     *
     * @param aSubstrateIdentificator the substrate identificator
     */
    public void setSubstrateIdentificator(SubstrateIdentificator aSubstrateIdentificator) {
        iSubstrateIdentificator = aSubstrateIdentificator;
    }

    /**
     * @return the printjob ticket identificator
     */
    public PrintJobTicketIdentificator getPrintJobTicketIdentificator() {
        return iPrintJobTicketIdentificator;
    }

    /**
     * Set the printjob ticket identificator.
     *
     * @param aPrintJobTicketIdentificator the printjob ticket identificator
     */
    public void setPrintJobTicketIdentificator(PrintJobTicketIdentificator aPrintJobTicketIdentificator) {
        iPrintJobTicketIdentificator = aPrintJobTicketIdentificator;
    }

    /**
     * @return <code>true</code> if the given parameter is a valid parameter that can be set when setting print job parameters or
     * creating a job
     */
    public static boolean isKnownModifiableParameter(String aParameterName) {
        // Exact, case-sensitive lookup in the fixed list, e.g. "copies" is known but "Copies" is
        // not.
        return sKnownModifiableParameters.contains(aParameterName);
    }

    /**
     * @return a collection of know valid modifiable parameters
     */
    public static Collection<String> getKnownModifiableParameters() {
        // Returns the shared fixed-size list itself, so adding or removing through it throws
        // UnsupportedOperationException.
        return sKnownModifiableParameters;
    }

    /**
     * Validate a single value and store it into the parameter bag if configured to do that.
     */
    private Object resolveAndValidate(ParameterValidator aParameterValidator, Object aParameterValue, Map<String, Object> aParameterBag)
        throws ResolveException, ValidationException {
        Object validatedValue = null;
        // Only Strings that T_TName does not consider fully resolved go through the resolver;
        // numbers, booleans and resolved names pass on unchanged.
        boolean doResolve = aParameterValue instanceof String && !T_TName.IsFullyResolved((String) aParameterValue);
        // An unresolved String with no resolver is skipped entirely: nothing goes into the bag and
        // null is returned.
        if (iResolver != null || !doResolve) {
            String parameterName = aParameterValidator.getParameterName();
            validatedValue = aParameterValue;
            if (doResolve) {
                // A new ParameterResolver is built for each value from the resolver, the ticket
                // defaults and the JDF support.
                validatedValue = new ParameterResolver(iResolver, iDFESettings, iJDFSupport).resolve(parameterName, (String) aParameterValue);
            }
            // In NONE mode the resolved value is stored unchecked; otherwise the validator may
            // convert it or throw ValidationException.
            if (!(iValidationMode == ValidationMode.NONE)) {
                validatedValue = aParameterValidator.validate(validatedValue);
            }
            // Stored under the validator's current name, which matters for validators that are
            // renamed with setParameterName and reused for several keys.
            aParameterBag.put(parameterName, validatedValue);
        }
        return validatedValue;
    }

    /**
     * Return the colorstrategy with the provided name. If no colorstrategy with that name is defined, null is returned.
     *
     * @param aColorStrategyName colorstrategy name
     * @return the colorstrategy with the provided name or null if no such colorstrategy is defined
     */
    private DFE_IColorStrategy getColorStrategy(String aColorStrategyName, String aWorkflowType) {
        // DFE_IDevCapsProvider2 filters strategies by workflow, with "classicWorkflow" when no
        // workflow is given; a plain provider returns one list for every workflow.
        Collection<DFE_IColorStrategy> colorStrategies = iDevCapsProvider instanceof DFE_IDevCapsProvider2
            ? ((DFE_IDevCapsProvider2) iDevCapsProvider).getAllColorStrategies(aWorkflowType == null ? "classicWorkflow" : aWorkflowType)
            : iDevCapsProvider.getAllColorStrategies();
        // The first strategy whose name equals the requested one wins; no match returns null.
        for (DFE_IColorStrategy colorStrategy : colorStrategies) {
            if (colorStrategy.getName().equals(aColorStrategyName)) {
                return colorStrategy;
            }
        }
        return null;
    }

    /**
     * Validates the requested die-cut input ink, given as a display name, and maps it to the ink
     * name and book of a matching color in the input files; if no input has it, lead-in and
     * lead-out are switched off in the bag. Returns null when nothing was requested, the request
     * is the from-DFE-ticket marker or the name is not overridable; the validated name when no
     * input matches; a two-element {inkName, inkBook} array on a match.
     */
    private Object validateDieCutInputInk(Map<String, Object> aParameterBag)
        throws ResolveException, ValidationException {

        Object validatedValue = null;
        String parameterName = sDieCutInputInk;

        if (iOverrulableParameterNames != null) {
            // The value is read from the DieCutInputInk key, while permission is taken from
            // whether "dieCutInputInkName" is overridable.
            if (iSettings.containsKey(parameterName) && iOverrulableParameterNames.contains("dieCutInputInkName")) {
                Object requestedInk = iSettings.get(parameterName);
                if (!sFromDFETicketSN.equals(requestedInk)) {
                    SimpleValidator<String> validator = new SimpleValidator<>(sDieCutInputInk);
                    // resolveAndValidate also stores the validated request in the bag under
                    // DieCutInputInk.
                    requestedInk = resolveAndValidate(validator, requestedInk, aParameterBag);
                    validatedValue = requestedInk;
                    boolean inkInInput = false;
                    // Labelled so that the first match ends both the file loop and the color loop.
                    loop:
                    for (InputFile inputFile : iInputFiles) {
                        // JDF inputs are never searched for the ink.
                        if (FileType.JDF.equals(inputFile.getFileType())) {
                            continue;
                        }
                        List<InputFile.Color> colors = inputFile.getColors();
                        if (colors != null && !colors.isEmpty()) {
                            for (InputFile.Color color : colors) {
                                // The display name is computed once per color and cached on it, so
                                // later lookups avoid another CMS proxy call.
                                if (color.getGuiInkName() == null) {
                                    retrieveGuiInkName(color);
                                }
                                // Matching is by display name, e.g. a requested "Black" matches a
                                // process color whose ink name is "K".
                                if (color.getGuiInkName().equals(requestedInk)) {
                                    inkInInput = true;
                                    // The bag receives the file's own ink name and book, so later
                                    // stages get the identifiers rather than the display name.
                                    aParameterBag.put("dieCutInputInkName", color.getInkName());
                                    aParameterBag.put("dieCutInputInkBook", color.getInkBook());
                                    validatedValue = new String[] {color.getInkName(), color.getInkBook()};
                                    break loop;
                                }
                            }
                        }
                    }
                    // With the ink in no input, lead-in and lead-out are forced off; a warning is
                    // logged only for each flag that was TRUE and only when a logger is set.
                    if (!inkInInput) {
                        Boolean doLeadIn = (Boolean) aParameterBag.get("doLeadIn");
                        Boolean doLeadOut = (Boolean) aParameterBag.get("doLeadOut");
                        if (Boolean.TRUE.equals(doLeadIn)) {
                            if (iMessageLogger != null) {
                                iMessageLogger.warn("dfetask.ParameterModified.doLeadIn", Boolean.FALSE);
                            }
                        }
                        if (Boolean.TRUE.equals(doLeadOut)) {
                            if (iMessageLogger != null) {
                                iMessageLogger.warn("dfetask.ParameterModified.doLeadOut", Boolean.FALSE);
                            }
                        }
                        // Written unconditionally, so a missing doLeadIn or doLeadOut entry also
                        // becomes FALSE.
                        aParameterBag.put("doLeadIn", Boolean.FALSE);
                        aParameterBag.put("doLeadOut", Boolean.FALSE);
                    }
                }
            }
        }

        return validatedValue;

    }

    /**
     * @param aColor the color to look up
     * @return the display name
     */
    private String retrieveGuiInkName(InputFile.Color aColor) {
        // Computes the display name and caches it on the color: process inks map through
        // sInkNames, others are looked up through the CMS proxy, and the raw ink name is the
        // fallback, e.g. process "M" gives "Magenta" and process "W" gives "W".
        String inkName = aColor.getInkName();
        String inkBook = aColor.getInkBook();
        String guiInkName = null;
        // Case-insensitive, so "Process" and "PROCESS" also count as the process book.
        if ("process".equalsIgnoreCase(inkBook)) {
            guiInkName = sInkNames.get(inkName);
        } else {
            // Any failure of the lookup, including a missing proxy provider, is printed and the
            // raw ink name is used instead.
            try {
                guiInkName = iProxyProvider.getCMSProxy().TIDB_BGNameToGUINameOfInk(inkBook, inkName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (guiInkName == null) {
            guiInkName = inkName;
        }
        // Cached here; validateDieCutInputInk reads getGuiInkName after calling this method and
        // ignores the returned value.
        aColor.setGuiInkName(guiInkName);
        return guiInkName;
    }

    private Object validateParameter(Map<String, Object> aParameterBag, ParameterValidator aParameterValidator)
        throws ValidationException, ResolveException {
        Object lValidatedValue = null;
        String lParameterName = aParameterValidator.getParameterName();
        // Before validate has run the gate list is null, so every parameter yields null.
        if (iOverrulableParameterNames != null) {
            // Three outcomes: overridable and supplied gives a resolved, validated value stored in
            // the bag; overridable but not supplied returns the ticket default without storing it;
            // not overridable returns null and leaves the bag untouched.
            if (iSettings.containsKey(lParameterName) && iOverrulableParameterNames.contains(lParameterName)) {
                Object value = iSettings.get(aParameterValidator.getParameterName());
                lValidatedValue = resolveAndValidate(aParameterValidator, value, aParameterBag);
            } else if (iOverrulableParameterNames.contains(lParameterName)) {
                // The default is returned without validation, and callers may branch on it, e.g. a
                // default margin1Selection of "custom" still triggers the margin1Value check.
                Object defaultValue = iDFESettings.get(lParameterName);
                lValidatedValue = defaultValue;
            }
        }
        return lValidatedValue;

    }

    private Map<String, Object> getDFESettings(Object aCWFSID) {
        // Only DFE_IPressHandler2 supplies ticket defaults; any other handler yields null.
        if (iPressHandler instanceof DFE_IPressHandler2) {
            try {
                // The validated ticket ID is the key of the ticket whose defaults are loaded.
                return ((DFE_IPressHandler2) iPressHandler).getTicketParameters((String) aCWFSID);
            } catch (Exception e) {
                // Checked failures are rethrown unchecked, so they leave validate without being
                // declared.
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * <div class="en"> Forward all expansion parameters from the input.</div> <div class="de"> Uebertrage alle Expansionsparameter von der
     * Eingabe. </div>
     */
    private void forwardExpansionParameters(Map<String, Object> aParameterBag) throws VDPOptionsNotOverrulableException {
        if (iVDP) {
            // Absent grids or the BG null placeholder mean there is nothing to forward and no
            // permission is needed.
            Object vdpGrids = iSettings.get("VDP_GRIDS");
            if (vdpGrids == null || BG_TAnyNull.sInstance.equals(vdpGrids)) {
                return; // No grids.
            }
            Collection<Map<String, Object>> grids = (Collection<Map<String, Object>>) vdpGrids;
            // Grids supplied while vdpOptions is not overridable abort validation with
            // VDPOptionsNotOverrulableException.
            if (!iOverrulableParameterNames.contains("vdpOptions")) {
                throw new VDPOptionsNotOverrulableException();
            }
            for (Map<String, Object> grid : grids) {
                for (Map.Entry<String, Object> entry : grid.entrySet()) {
                    Object value = entry.getValue();
                    // Unsigned BG integer wrappers of any width become plain Integer values,
                    // replaced in place inside the caller's settings maps.
                    if (value instanceof BG_TUInt8 || value instanceof BG_TUInt16 || value instanceof BG_TUInt32
                        || value instanceof BG_TUInt64) {
                        value = new Integer(((Number) value).intValue());
                        entry.setValue(value);
                    }
                }
            }
            // The same collection, now holding the converted values, is stored as vdpOptions.
            aParameterBag.put("vdpOptions", grids);
        }
    }

    /**
     * Compares one side of a one-up with its grid cell and only produces warnings; the message
     * logger is used without a null check, so callers must make sure it is set.
     */
    private void verifyMatchingTrimboxAndRepeatCell(Integer aIndex, DFE_ISnRGrid aGrid, int aGridIndex, boolean aFront) {

        double cellHeight = aGrid.getRepeatCellHeight();
        double cellWidth = aGrid.getRepeatCellWidth();

        // A null or negative input index means this side of the grid is empty; the warning key
        // tells front from back.
        if (aIndex == null || aIndex.intValue() < 0) {
            if (aFront) {
                iMessageLogger.warn("dfetask.warn.EmptyGridFront", aGridIndex);
            } else {
                iMessageLogger.warn("dfetask.warn.EmptyGridBack", aGridIndex);
            }
        } else {
            InputFile inputFile = iInputFiles.get(aIndex);
            XYPair<Double> trimBox = inputFile.getTrimBox();
            // Skipped silently when the file server reported no trim size.
            if (trimBox.getX() == null || trimBox.getY() == null) {
                return;
            }
            double width = trimBox.getX();
            double height = trimBox.getY();
            // Tolerance of 0.5 in each direction, e.g. a 100 x 50 cell accepts a 100.4 x 50.3 trim
            // box but warns for 100.6 x 50.
            if (Math.abs(cellHeight - height) > 0.5 || Math.abs(cellWidth - width) > 0.5) {
                iMessageLogger.warn("dfetask.warn.SizeMisMatch", aGridIndex, width, height, cellWidth, cellHeight);
            }
        }
    }

    /**
     * The front is always checked and the back only for duplex jobs, so a simplex one-up never
     * warns about an empty back.
     */
    private void verifyMatchingTrimboxAndRepeatCell(Map<String, Object> aOneup, DFE_ISnRGrid aGrid, int aGridIndex, Boolean aDuplex) {
        verifyMatchingTrimboxAndRepeatCell((Integer) aOneup.get(sInputFileIndex), aGrid, aGridIndex, true);
        if (Boolean.TRUE.equals(aDuplex)) {
            verifyMatchingTrimboxAndRepeatCell((Integer) aOneup.get(sInputFileIndex2), aGrid, aGridIndex, false);
        }
    }

    private Map<String, Object> validateTemplateBasedStepAndRepeat(Map<String, Object> aParameterBag, String aTemplateName, Boolean aDuplex)
        throws ValidationException, ResolveException {
        // Template grids need DFE_IDevCapsProvider2; with any other provider the bag is returned
        // unchanged.
        if (iDevCapsProvider instanceof DFE_IDevCapsProvider2) {
            DFE_ISnRTemplate snrTemplate = ((DFE_IDevCapsProvider2) iDevCapsProvider).getSnRTemplateProperties(aTemplateName);
            Vector<HashMap<String, Object>> oneUps = (Vector<HashMap<String, Object>>) iSettings.get(sOneUps);
            // Validates the grids against the template, the ticket's default grids and the job's
            // OneUps, storing "grids" in the bag when they are overridable and supplied.
            validateParameter(aParameterBag, new GridsValidator(snrTemplate, iResolver, iJDFSupport, iInputFiles,
                (Vector<HashMap<String, Object>>) iDFESettings.get("grids"), oneUps));
            int index = 0;
            // The cross-check below only produces warnings, so it is skipped entirely without a
            // logger.
            if (iMessageLogger != null) {
                Collection<? extends DFE_ISnRGrid> grids = snrTemplate.getGrids();
                List<Map<String, Object>> gridList = (List<Map<String, Object>>) aParameterBag.get("grids");
                // Template grids and bag grid entries are walked in parallel by position; index is
                // 1-based for messages, e.g. the third template grid reads gridList.get(2) and is
                // reported as grid 3.
                for (DFE_ISnRGrid grid : grids) {
                    index += 1;
                    Map<String, Object> gridMap = gridList.get(index - 1);
                    Integer oneUpsIndex = (Integer) gridMap.get("oneUpIndex");
                    // A grid with no one-up assigned is reported as empty and not size-checked.
                    if (oneUpsIndex == null || oneUpsIndex.intValue() < 0) {
                        if (iMessageLogger != null) {
                            iMessageLogger.warn("dfetask.warn.EmptyGrid", index);
                        }
                        continue;
                    }
                    // oneUpIndex selects an entry of the job's OneUps, whose front and back input
                    // indices are then compared with the grid cell.
                    Map<String, Object> oneup = oneUps.get(oneUpsIndex.intValue());
                    verifyMatchingTrimboxAndRepeatCell(oneup, grid, index, aDuplex);
                }
            }
        }
        return aParameterBag;
    }

    private Map<String, Object> validateMargins(Map<String, Object> aParameterBag, String aSubstrate, DFE_IFinishingMark aFinishingMark)
        throws ValidationException, ResolveException {

        RangedMeasureValidator heightPresetValidator = null;
        RangedMeasureValidator widthPresetValidator = null;

        // Margins 1 and 2 use the height list and margins 3 and 4 the width list; only a "custom"
        // selection triggers a value check, from 0 up to the maximum repeat length or width.
        String[] heightChoiceList = new String[] {"gap height", "gap height/2", "custom"};
        Object heightChoice1 = validateParameter(aParameterBag, new AllowedValuesValidator<>("margin1Selection", Arrays.asList(heightChoiceList)));
        // Index 2 is "custom" in every list here; the selection may be the ticket default when the
        // job did not supply one.
        if (heightChoiceList[2].equals(heightChoice1)) {
            double[] fullRange = getMinMaxRepeatLength();
            // The upper bound is the largest available repeat length; the lower bound is 0.
            heightPresetValidator = new RangedMeasureValidator("margin1Value", Unit.getMillimeterUnit(), 0, fullRange[1]);
            heightPresetValidator.setParameterName("margin1Value");
            validateParameter(aParameterBag, heightPresetValidator);
        }

        Object heightChoice2 = validateParameter(aParameterBag, new AllowedValuesValidator<>("margin2Selection", Arrays.asList(heightChoiceList)));
        if (heightChoiceList[2].equals(heightChoice2)) {
            // One validator serves both height margins: whichever custom margin comes first builds
            // it, and it is renamed before each use so margin2Value is read and stored under its
            // own key.
            if (heightPresetValidator == null) {
                double[] fullRange = getMinMaxRepeatLength();
                heightPresetValidator = new RangedMeasureValidator("margin2Value", Unit.getMillimeterUnit(), 0, fullRange[1]);
            }
            heightPresetValidator.setParameterName("margin2Value");
            validateParameter(aParameterBag, heightPresetValidator);
        }

        String[] widthChoiceList = new String[] {"gap width", "gap width/2", "custom"};
        String[] widthChoiceListPreset = new String[] {"gap width", "gap width/2", "custom", "preset"};
        String[] widthListInUse = widthChoiceList;
        // A finishing mark that defines a left margin adds "preset" to the allowed margin3
        // selections.
        if (aFinishingMark != null && aFinishingMark.isLeftMarginDefined()) {
            widthListInUse = widthChoiceListPreset;
        }
        Object widthChoice1 = validateParameter(aParameterBag, new AllowedValuesValidator<>("margin3Selection", Arrays.asList(widthListInUse)));
        if (widthListInUse[2].equals(widthChoice1)) {
            // Outside strict mode the width range is computed with a null substrate.
            String substrateToUse = iValidationMode == ValidationMode.STRICT ? aSubstrate : null; //  Substrate only used in strict mode.
            double[] fullRange = getMinMaxRepeatWidth(substrateToUse);
            widthPresetValidator = new RangedMeasureValidator("margin3Value", Unit.getMillimeterUnit(), 0, fullRange[1]);
            widthPresetValidator.setParameterName("margin3Value");
            validateParameter(aParameterBag, widthPresetValidator);
        }

        // A finishing mark that defines a right margin adds "preset" to the allowed margin4
        // selections.
        if (aFinishingMark != null && aFinishingMark.isRightMarginDefined()) {
            widthListInUse = widthChoiceListPreset;
        }
        Object widthChoice2 = validateParameter(aParameterBag, new AllowedValuesValidator<>("margin4Selection", Arrays.asList(widthListInUse)));
        if (widthListInUse[2].equals(widthChoice2)) {
            if (widthPresetValidator == null) {
                String substrateToUse = iValidationMode == ValidationMode.STRICT ? aSubstrate : null; //  Substrate only used in strict mode.
                double[] fullRange = getMinMaxRepeatWidth(substrateToUse);
                widthPresetValidator = new RangedMeasureValidator("margin4Value", Unit.getMillimeterUnit(), 0, fullRange[1]);
            }
            widthPresetValidator.setParameterName("margin4Value");
            validateParameter(aParameterBag, widthPresetValidator);
        }

        return aParameterBag;
    }

    private String validatePrintJobName(Map<String, Object> aParameterBag) throws ValidationException, ResolveException {
        // These nine characters are handed to RestrictedStringValidator as the restricted set a
        // job name is checked against, e.g. "job:1" contains one of them.
        char[] illegalChars = new char[] {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};
        return (String) validateParameter(aParameterBag, new RestrictedStringValidator(sPrintJobName, illegalChars));
    }

    private Integer validatePriority(Map<String, Object> aParameterBag) throws ValidationException, ResolveException {
        // Priority range is 1 to 100.
        return (Integer) validateParameter(aParameterBag, new RangedIntegerValidator("priority", 1, 100));
    }

    private String validateAuthor(Map<String, Object> aParameterBag) throws ValidationException, ResolveException {
        return (String) validateParameter(aParameterBag, new SimpleValidator<>("author"));
    }

    private Integer validateCopies(Map<String, Object> aParameterBag) throws ValidationException, ResolveException {
        // Copies must be at least 1, with Integer.MAX_VALUE as the only upper bound.
        return (Integer) validateParameter(aParameterBag, new RangedIntegerValidator("copies", 1, Integer.MAX_VALUE));
    }

    private String validateSubstrate(Map<String, Object> aParameterBag) throws ValidationException, ResolveException {
        // Strict mode checks the substrate against the device capabilities using the configured
        // identificator; other modes only pass the value through a simple validator.
        ParameterValidator validator = iValidationMode == ValidationMode.STRICT
            ? new SubstrateValidator(iSubstrateIdentificator, iDevCapsProvider)
            : new SimpleValidator<>("substrate");
        return (String) validateParameter(aParameterBag, validator);
    }

    private String validateComments(Map<String, Object> aParameterBag) throws ValidationException, ResolveException {
        return (String) validateParameter(aParameterBag, new SimpleValidator<>("comment"));
    }

    private Double validateScaleV(Map<String, Object> aParameterBag) throws ValidationException, ResolveException {
        // Scaling is unitless, with the range 0.01 to 8.0 checked separately for each direction.
        return (Double) validateParameter(aParameterBag, new RangedMeasureValidator("ripVerticalScaling", new Unit(), 0.01, 8.0));
    }

    private Double validateScaleH(Map<String, Object> aParameterBag) throws ValidationException, ResolveException {
        return (Double) validateParameter(aParameterBag, new RangedMeasureValidator("ripHorizontalScaling", new Unit(), 0.01, 8.0));
    }

    private Integer validateRotation(Map<String, Object> aParameterBag) throws ValidationException, ResolveException {
        // Rotation range is 0 to 3.
        return (Integer) validateParameter(aParameterBag, new RangedIntegerValidator("rotation", 0, 3));
    }

    private Boolean validateMirror(Map<String, Object> aParameterBag) throws ValidationException, ResolveException {
        return (Boolean) validateParameter(aParameterBag, new BooleanValidator("mirror"));
    }

    private String validateInkSet(Map<String, Object> aParameterBag) throws ValidationException, ResolveException {
        // Strict mode checks the ink set against the device capabilities; other modes use a simple
        // validator.
        ParameterValidator validator = iValidationMode == ValidationMode.STRICT ? new InkSetValidator(iDevCapsProvider)
            : new SimpleValidator<>("inkSet");
        return (String) validateParameter(aParameterBag, validator);
    }

    private String validateStepAndRepeatTemplateName(Map<String, Object> aParameterBag, String aWorkflowType)
        throws ValidationException, ResolveException {

        // The empty string means no template, so manual step and repeat is used; a template is
        // only considered for dynamic workflows with DFE_IDevCapsProvider2.
        String templateName = "";

        if (iDevCapsProvider instanceof DFE_IDevCapsProvider2) {
            if ("dynamicWorkflow".equals(aWorkflowType)) {
                ParameterValidator validator = iValidationMode == ValidationMode.STRICT
                    ? new StepAndRepeatTemplateNameValidator(
                        (DFE_IDevCapsProvider2) iDevCapsProvider)
                    : new SimpleValidator<>("stepAndRepeatTemplateName");

                // May be null when the name is not overridable and the ticket has no default;
                // validate treats null and empty alike when deciding whether to validate finishing
                // marks.
                templateName = (String) validateParameter(aParameterBag, validator);
            }
        }

        return templateName;
    }

    private void checkFrontAndBackSizes(Boolean aDuplex, Boolean aUseTrimbox) {
        // Warns when front and back of the first one-up differ by more than 0.5 in width or
        // height; it runs only for duplex jobs with more than one input and a logger.
        if (Boolean.TRUE.equals(aDuplex) && iInputFiles.size() > 1) {
            if (iMessageLogger != null) {
                Collection<Map<String, Object>> oneUps = (Collection<Map<String, Object>>) iSettings.get("OneUps");
                boolean checkNeeded = oneUps != null && !oneUps.isEmpty();

                if (checkNeeded) {
                    // Only the first one-up is inspected.
                    Map<String, Object> oneUp = oneUps.iterator().next();
                    Integer front = (Integer) oneUp.get("InputFileIndex");
                    // A missing index becomes -1, so the comparison is skipped unless both sides
                    // are assigned.
                    int frontIndex = front == null ? -1 : front.intValue();
                    Integer back = (Integer) oneUp.get("InputFileIndex2");
                    int backIndex = back == null ? -1 : back.intValue();
                    if (frontIndex >= 0 && backIndex >= 0) {
                        // Trim boxes are compared when aUseTrimbox is TRUE and media boxes
                        // otherwise, e.g. 210 x 297 front and 210 x 297.4 back pass, but 210 x 298
                        // warns.
                        XYPair<Double> sizesOfFront = Boolean.TRUE.equals(aUseTrimbox) ? iInputFiles.get(frontIndex).getTrimBox()
                            : iInputFiles.get(frontIndex).getMediaBox();
                        XYPair<Double> sizesOfBack = Boolean.TRUE.equals(aUseTrimbox) ? iInputFiles.get(backIndex).getTrimBox()
                            : iInputFiles.get(backIndex).getMediaBox();
                        if (Math.abs(sizesOfFront.getY() - sizesOfBack.getY()) > 0.5
                            || Math.abs(sizesOfFront.getX() - sizesOfBack.getX()) > 0.5) {
                            iMessageLogger.warn("dfetask.warn.FrontBackMismatch", sizesOfFront.getX(), sizesOfFront.getY(),
                                sizesOfBack.getX(), sizesOfBack.getY());
                        }
                    }
                }
            }
        }
    }

    private void validateStepAndRepeat(Map<String, Object> aParameterBag, String aWorkflowType, String aSubstrate, double aScaleV, double aScaleH,
        String aTemplateName, DFE_IFinishingMark aFinishingMark, Boolean aDuplex) throws ValidationException, ResolveException {
        // Margins come first because the strict repeat-count check below reads margin1Value to
        // margin4Value from the bag.
        validateMargins(aParameterBag, aSubstrate, aFinishingMark);
        // An empty template name means repeat area, cell, counts, gaps and grids come from the
        // job; any other name uses template grids instead.
        if ("".equals(aTemplateName)) {
            String[] choiceList = new String[] {"maximum", "custom"};
            Object sel1 = validateParameter(aParameterBag, new AllowedValuesValidator<>("repeatAreaWidthSelection", Arrays.asList(choiceList)));
            Object width = null;
            // Only a "custom" width is validated; with "maximum" width stays null and the full
            // repeat width range is used later.
            if (choiceList[1].equals(sel1)) {
                ParameterValidator validator;
                if (iValidationMode == ValidationMode.STRICT) {
                    // Strict mode checks the width against device and substrate limits through the
                    // dev caps provider and the press handler.
                    validator = new RepeatWidthValidator("repeatAreaWidth", aSubstrate);
                    ((RepeatWidthValidator) validator).setDevCapsProvider(iDevCapsProvider);
                    ((RepeatWidthValidator) validator).setPressHandler(iPressHandler);
                } else {
                    validator = new MeasureValidator("repeatAreaWidth", Unit.getMillimeterUnit());
                }
                width = validateParameter(aParameterBag, validator);
            }
            Object sel2 = validateParameter(aParameterBag,
                new AllowedValuesValidator<>("repeatAreaLengthSelection", Arrays.asList(choiceList)));
            Object height = null;
            if (choiceList[1].equals(sel2)) {
                ParameterValidator validator;
                if (iValidationMode == ValidationMode.STRICT) {
                    validator = new RepeatLengthValidator("repeatAreaLength", iPressHandler);
                } else {
                    validator = new MeasureValidator("repeatAreaLength", Unit.getMillimeterUnit());
                }
                height = validateParameter(aParameterBag, validator);
            }
            // The measure and boolean validators are reused for several keys; each rename must
            // come before validateParameter because the name selects both the settings key and the
            // bag key.
            MeasureValidator measureValidator = new MeasureValidator(null, Unit.getMillimeterUnit());
            BooleanValidator booleanValidator = new BooleanValidator("repeatCellTrimBox");
            Object trimBox = validateParameter(aParameterBag, booleanValidator);
            // Orientation is given as a degree string; getRepeatCellDimensions swaps width and
            // height for anything but "0" and "180".
            String[] choiceList2 = new String[] {"0", "90", "180", "270"};
            Object orientin = validateParameter(aParameterBag, new AllowedValuesValidator<>("repeatCellOrientation", Arrays.asList(choiceList2)));
            Object sel4 = validateParameter(aParameterBag, new AllowedValuesValidator<>("repeatHorizontalSelection", Arrays.asList(choiceList)));
            Object number4 = null;
            // A custom repeat count is first checked only as a positive integer and narrowed later
            // in strict mode.
            if (choiceList[1].equals(sel4)) {
                number4 = validateParameter(aParameterBag, new RangedIntegerValidator("repeatHorizontal", 1, Integer.MAX_VALUE));
            }
            Object sel5 = validateParameter(aParameterBag, new AllowedValuesValidator<>("repeatVerticalSelection", Arrays.asList(choiceList)));
            Object number5 = null;
            if (choiceList[1].equals(sel5)) {
                number5 = validateParameter(aParameterBag, new RangedIntegerValidator("repeatVertical", 1, Integer.MAX_VALUE));
            }
            measureValidator.setParameterName("gapHorizontal");
            Object horizontal = validateParameter(aParameterBag, measureValidator);
            measureValidator.setParameterName("gapVertical");
            Object vertical = validateParameter(aParameterBag, measureValidator);
            booleanValidator.setParameterName("clippingMaskActive");
            validateParameter(aParameterBag, booleanValidator);
            measureValidator.setParameterName("widthBleed");
            validateParameter(aParameterBag, measureValidator);
            // Manual grids are validated without a template, against the ticket's default grids
            // and the job's OneUps.
            validateParameter(aParameterBag, new GridsValidator(null, iResolver, iJDFSupport, iInputFiles,
                (Vector<HashMap<String, Object>>) iDFESettings.get("grids"), (Vector<HashMap<String, Object>>) iSettings.get(PrintJobValidator.sOneUps)));

            // In strict mode the repeat counts are checked again against the range that the cell
            // size, gap and margins allow; this second pass stores under the same keys.
            if (iValidationMode == ValidationMode.STRICT) {
                if (orientin != null && trimBox != null) {
                    // Cell size comes from the first input file's trim or media box, turned by the
                    // orientation.
                    XYPair<Double> cellDimensions = getRepeatCellDimensions((Boolean) trimBox, (String) orientin);
                    if (number5 != null) {
                        // vertical repeats
                        Object margin1 = aParameterBag.get("margin1Value");
                        Object margin2 = aParameterBag.get("margin2Value");
                        // A custom repeat length replaces the maximum, while the minimum stays the
                        // device minimum.
                        double[] fullRange = getMinMaxRepeatLength();
                        if (height != null) {
                            fullRange[1] = (Double) height; // Max height.
                        }

                        double gap = ((Double) vertical).doubleValue();
                        // Gap-based selections replace the stored margin values, e.g. a gap of 10
                        // gives a margin of 10 for "gap height" and 5 for "gap height/2"; "custom"
                        // keeps the validated value.
                        if ("gap height".equals(aParameterBag.get("margin1Selection"))) {
                            margin1 = gap;
                        } else if ("gap height/2".equals(aParameterBag.get("margin1Selection"))) {
                            margin1 = 0.5 * gap;
                        }
                        if ("gap height".equals(aParameterBag.get("margin2Selection"))) {
                            margin2 = gap;
                        } else if ("gap height/2".equals(aParameterBag.get("margin2Selection"))) {
                            margin2 = 0.5 * gap;
                        }

                        String substrateToUse = aSubstrate;
                        double scaleToUse = aScaleV;

                        int[] minMax = getMinMaxVerticalRepeats(fullRange[0], fullRange[1], gap, ((Double) margin1).doubleValue(),
                            ((Double) margin2).doubleValue(), ((Double) cellDimensions.getY()).doubleValue(), substrateToUse, scaleToUse);

                        // Checks the requested vertical count against the computed range and
                        // stores it again.
                        validateParameter(aParameterBag, new RangedIntegerValidator("repeatVertical", minMax[0], minMax[1]));

                    }
                    if (number4 != null) {
                        // horizontal repeats
                        Object margin3 = aParameterBag.get("margin3Value");
                        Object margin4 = aParameterBag.get("margin4Value");
                        // A custom repeat width replaces the maximum width for the chosen
                        // substrate.
                        double[] fullRange = getMinMaxRepeatWidth(aSubstrate);
                        if (width != null) {
                            fullRange[1] = (Double) width; // Max width.
                        }

                        double gap = ((Double) horizontal).doubleValue();
                        if ("gap width".equals(aParameterBag.get("margin3Selection"))) {
                            margin3 = gap;
                        } else if ("gap width/2".equals(aParameterBag.get("margin3Selection"))) {
                            margin3 = 0.5 * gap;
                        } else if ("preset".equals(aParameterBag.get("margin3Selection"))) {
                            double preset = 0.0;
                            if (aFinishingMark != null && aFinishingMark.isLeftMarginDefined()) {
                                preset = aFinishingMark.getLeftMargin();
                            }
                            margin3 = preset;
                        }
                        if ("gap width".equals(aParameterBag.get("margin4Selection"))) {
                            margin4 = gap;
                        } else if ("gap width/2".equals(aParameterBag.get("margin4Selection"))) {
                            margin4 = 0.5 * gap;
                        } else if ("preset".equals(aParameterBag.get("margin4Selection"))) {
                            double preset = 0.0;
                            if (aFinishingMark != null && aFinishingMark.isRightMarginDefined()) {
                                preset = aFinishingMark.getRightMargin();
                            }
                            margin4 = preset;
                        }

                        String substrateToUse = aSubstrate;
                        double scaleToUse = aScaleH;
                        int[] minMax = getMinMaxHorizontalRepeats(fullRange[0], fullRange[1], gap, ((Double) margin3).doubleValue(),
                            ((Double) margin4).doubleValue(), ((Double) cellDimensions.getX()).doubleValue(), substrateToUse, scaleToUse);

                        // Checks the requested horizontal count against the computed range and
                        // stores it again.
                        validateParameter(aParameterBag, new RangedIntegerValidator("repeatHorizontal", minMax[0], minMax[1]));
                    }
                }
            }

            // Front and back are compared by trim box when repeatCellTrimBox is TRUE, otherwise by
            // media box.
            checkFrontAndBackSizes(aDuplex, (Boolean) trimBox);

        } else {
            validateTemplateBasedStepAndRepeat(aParameterBag, aTemplateName, aDuplex);
        }

        //  Check unassigned inputs.
        List<Map<String, Object>> grids = (List<Map<String, Object>>) aParameterBag.get("grids");
        // Each one-up that no grid references contributes its front and back input indices, and
        // those inputs are reported by file name, e.g. grids using one-ups 0 and 2 out of three
        // leave the files of one-up 1 listed.
        if (grids != null) {
            List<Map<String, Object>> oneUps = (List<Map<String, Object>>) iSettings.get("OneUps");
            HashSet<Integer> oneUpIndices = new HashSet<>();
            for (Map<String, Object> map : grids) {
                Integer index = (Integer) map.get("oneUpIndex");
                if (index != null && index.intValue() >= 0) {
                    // Negative indices mark empty grids and are left out, so they never count as
                    // assigning a one-up.
                    oneUpIndices.add(index); // Add only valid indices.
                }
            }
            HashSet<Integer> unAssignedInputs = new HashSet<>();
            for (int i = 0; i < oneUps.size(); i++) {
                Map<String, Object> oneUpMap = oneUps.get(i);
                if (!oneUpIndices.contains(i)) {
                    Integer front = (Integer) oneUpMap.get("InputFileIndex");
                    if (front != null && front.intValue() >= 0) {
                        unAssignedInputs.add(front);
                    }
                    Integer back = (Integer) oneUpMap.get("InputFileIndex2");
                    if (back != null && back.intValue() >= 0) {
                        unAssignedInputs.add(back);
                    }
                }
            }
            if (!unAssignedInputs.isEmpty()) {
                if (iMessageLogger != null) {
                    Collection<Integer> inputIndices = unAssignedInputs;
                    // File names are joined with ", " in HashSet order, so the listed order need
                    // not follow the input order.
                    StringBuffer buf = new StringBuffer();
                    boolean first = true;
                    for (Integer inputIndex : inputIndices) {
                        BG_TURL inputUrl = iInputFiles.get(inputIndex).getURL();
                        if (!first) {
                            buf.append(", ");
                        }
                        buf.append(inputUrl.FileName());
                        first = false;
                    }
                    String inputNames = buf.toString();
                    iMessageLogger.warn("dfetask.warn.UnAssignedInputs", inputNames);
                }
            }
        } else {
            // Without grids the job may have one input, or two for front and back when duplex;
            // more inputs throw MultipleInputsNotSupportedException.
            int max = 1;
            if (Boolean.TRUE.equals(aDuplex)) {
                max = 2;
            }
            if (iInputFiles.size() > max) {
                throw new ValidationException.MultipleInputsNotSupportedException();
            }
        }
    }

    private void validateLILO(Map<String, Object> aParameterBag, String aInkSet) throws ResolveException, ValidationException {
        // The raw setting is kept so the from-DFE-ticket marker can be told apart from a real
        // count after validation.
        Object valueFromInputFile = iSettings.get("numberOfLeadInSheets");
        // Counts may be 0; a count above 0 switches lead-in on, e.g. 2 gives doLeadIn TRUE and 0
        // gives FALSE.
        Integer value = (Integer) validateParameter(aParameterBag, new RangedIntegerValidator("numberOfLeadInSheets", 0, Integer.MAX_VALUE, true));
        if (value != null && !sFromDFETicketSN.equals(valueFromInputFile)) {
            aParameterBag.put("doLeadIn", value.intValue() > 0);
        }
        // The local flag follows the same rule: a real count decides it, the marker takes the
        // ticket's doLeadIn with FALSE when absent, and otherwise it stays FALSE.
        Boolean doLeadIn = Boolean.FALSE;
        if (value != null && !sFromDFETicketSN.equals(valueFromInputFile)) {
            doLeadIn = value.intValue() > 0;
        } else if (sFromDFETicketSN.equals(valueFromInputFile)) {
            doLeadIn = (Boolean) iDFESettings.get("doLeadIn");
            if (doLeadIn == null) {
                doLeadIn = Boolean.FALSE;
            }
        }
        // Lead-out follows exactly the same steps with its own count and ticket default.
        valueFromInputFile = iSettings.get("numberOfLeadOutSheets");
        value = (Integer) validateParameter(aParameterBag, new RangedIntegerValidator("numberOfLeadOutSheets", 0, Integer.MAX_VALUE, true));
        if (value != null && !sFromDFETicketSN.equals(valueFromInputFile)) {
            aParameterBag.put("doLeadOut", value.intValue() > 0);
        }
        Boolean doLeadOut = Boolean.FALSE;
        if (value != null && !sFromDFETicketSN.equals(valueFromInputFile)) {
            doLeadOut = value.intValue() > 0;
        } else if (sFromDFETicketSN.equals(valueFromInputFile)) {
            doLeadOut = (Boolean) iDFESettings.get("doLeadOut");
            if (doLeadOut == null) {
                doLeadOut = Boolean.FALSE;
            }
        }
        // Both flags are non-null here because each was defaulted to FALSE before being set.
        if (doLeadIn || doLeadOut) {
            // May switch both flags off in the bag when the ink is in no input; the local flags
            // are not updated afterwards.
            validateDieCutInputInk(aParameterBag);

            // The die-cut print ink is only checked with DFE_IDevCapsProvider2; strict mode checks
            // it against the ink set.
            if (iDevCapsProvider instanceof DFE_IDevCapsProvider2) {
                ParameterValidator validator = iValidationMode == ValidationMode.STRICT
                    ? new DieCutPrintInkValidator((DFE_IDevCapsProvider2) iDevCapsProvider, aInkSet)
                    : new SimpleValidator<>("dieCutPrintInk");
                validateParameter(aParameterBag, validator);
            }
        }
    }

    private DFE_IFinishingMark validateFinishingMark(Map<String, Object> aParameterBag, Boolean aDuplex, String aWorkflowType)
        throws ValidationException, ResolveException {
        DFE_IFinishingMark finishingMark = null;
        // A null argument counts as false.
        boolean duplex = aDuplex == null ? false : aDuplex.booleanValue();
        // Built in every mode because it also maps the validated name to its DFE_IFinishingMark,
        // even when a simple validator checks the value.
        FinishingMarksValidator finishingMarksValidator = new FinishingMarksValidator(duplex, iDevCapsProvider, aWorkflowType);

        ParameterValidator validator = iValidationMode == ValidationMode.STRICT ? finishingMarksValidator
            : new SimpleValidator<>("finishingMarks");
        String finishingMarkName = (String) validateParameter(aParameterBag, validator);
        // The returned mark feeds the "preset" margin choices in validateMargins and the preset
        // margin values in validateStepAndRepeat.
        finishingMark = finishingMarksValidator.getFinishingMark(finishingMarkName);
        return finishingMark;
    }

    private Boolean validateTumble(Map<String, Object> aParameterBag) throws ValidationException, ResolveException {
        // Called by validate only for duplex jobs.
        return (Boolean) validateParameter(aParameterBag, new BooleanValidator("tumble"));
    }

    /**
     * validate all print job parameters passed to the device job
     *
     * @param aSettings a map with print job parameters valid for the device job
     * @return a map with the validated print job parameters
     * @throws ValidationException if a parameter has a non valid value
     */
    public Map<String, Object> validate(Map<String, Object> aSettings)
        throws ValidationException, ResolveException, VDPOptionsNotOverrulableException {
        String ticketID;
        // Held in a field so the helpers can read it; each call replaces the state left by the
        // previous call.
        iSettings = aSettings;
        Map<String, Object> parameterBag = new HashMap<>();

        // For now only the ticket is overridable, so the ticket ID is validated before the press
        // handler's list is known.
        iOverrulableParameterNames = new ArrayList<>();
        iOverrulableParameterNames.add(sTicketID);
        PrintJobTicketValidator ticketValidator = new PrintJobTicketValidator(sTicketID, iPrintJobTicketIdentificator, iVDP, iPressHandler);
        ticketID = (String) validateParameter(parameterBag, ticketValidator);
        // The ticket's workflow type goes into the bag and steers the strategy lookup, finishing
        // marks and template use.
        String workflowType = ticketValidator.getWorkflowType(ticketID);
        parameterBag.put(sWorkflowType, workflowType);
        // VDP jobs cannot use a dynamic workflow ticket.
        if (iVDP) {
            if ("dynamicWorkflow".equals(workflowType)) {
                throw new ValidationException.InvalidParameterException(ticketID, PrintJobValidator.sTicketID);
            }
        }

        // Defaults must be loaded before the next validateParameter call, which falls back to
        // them.
        iDFESettings = getDFESettings(ticketID);

        // DFE_IPressHandler3 returns a list for the given workflow; other handlers return one list
        // for all workflows.
        if (iPressHandler instanceof DFE_IPressHandler3) {
            iOverrulableParameterNames = ((DFE_IPressHandler3) iPressHandler).getPrintRunOptionsToSupportByCWFS(workflowType);
        } else {
            iOverrulableParameterNames = iPressHandler.getPrintRunOptionsToSupportByCWFS();
        }

        // A null list means nothing is overridable, apart from the three names added below
        // regardless.
        if (iOverrulableParameterNames == null) {
            iOverrulableParameterNames = new ArrayList<>();
        }

        // Author, ticket and job name are always accepted from the job, added only if missing so
        // no duplicates appear.
        if (!iOverrulableParameterNames.contains("author")) {
            iOverrulableParameterNames.add("author");
        }
        if (!iOverrulableParameterNames.contains(sTicketID)) {
            iOverrulableParameterNames.add(sTicketID);
        }
        if (!iOverrulableParameterNames.contains(sPrintJobName)) {
            iOverrulableParameterNames.add(sPrintJobName);
        }

        // Runs before the other checks, so a VDPOptionsNotOverrulableException stops validation
        // early.
        forwardExpansionParameters(parameterBag);

        Boolean duplex;
        // Duplex is read straight from the settings without validation; null counts as simplex.
        duplex = (Boolean) iSettings.get(sDuplex);

        if (Boolean.TRUE.equals(duplex)) {
            validateTumble(parameterBag);
        }

        validatePrintJobName(parameterBag);
        validatePriority(parameterBag);
        validateAuthor(parameterBag);
        validateCopies(parameterBag);

        String substrate = validateSubstrate(parameterBag);
        validateComments(parameterBag);
        // VDP jobs never use step and repeat, so the setting is not read for them.
        Boolean stepAndRepeatActive = isVDP() ? Boolean.FALSE : (Boolean) validateParameter(parameterBag, new BooleanValidator("stepAndRepeatActive"));
        Double scaleV = validateScaleV(parameterBag);
        Double scaleH = validateScaleH(parameterBag);
        // Rotation is only validated when step and repeat is explicitly FALSE; a null value skips
        // it.
        if (Boolean.FALSE.equals(stepAndRepeatActive)) {
            validateRotation(parameterBag);
        }
        validateMirror(parameterBag);

        String stepAndRepeatTemplateName = null;
        if (Boolean.TRUE.equals(stepAndRepeatActive)) {
            stepAndRepeatTemplateName = validateStepAndRepeatTemplateName(parameterBag, workflowType);
        }

        DFE_IFinishingMark finishingMark = null;
        // finishing marks are only validated when no step and repeat template name is set
        if (stepAndRepeatTemplateName == null || stepAndRepeatTemplateName.length() == 0) {
            // Finishing marks are skipped when a template is in use, leaving finishingMark null.
            finishingMark = validateFinishingMark(parameterBag, stepAndRepeatActive, workflowType);
        }

        // Step and repeat checks its own margins and input count; otherwise at most one input, or
        // two for duplex, is allowed, margins are checked and front and back media boxes compared.
        if (Boolean.TRUE.equals(stepAndRepeatActive)) {
            validateStepAndRepeat(parameterBag, workflowType, substrate, scaleV, scaleH, stepAndRepeatTemplateName, finishingMark, duplex);
        } else {
            int max = 1;
            if (Boolean.TRUE.equals(duplex)) {
                max = 2;
            }
            if (iInputFiles.size() > max) {
                throw new ValidationException.MultipleInputsNotSupportedException();
            }
            validateMargins(parameterBag, substrate, finishingMark);
            // FALSE makes the check compare media boxes.
            checkFrontAndBackSizes(duplex, Boolean.FALSE);
        }

        String inkSet = validateInkSet(parameterBag);
        String[] choiceList3 = new String[] {"noCMS", "profile", "colorStrategy"};
        // Only "colorStrategy" triggers strategy checks; "noCMS" and "profile" need nothing more
        // here.
        String sel3 = (String) validateParameter(parameterBag, new AllowedValuesValidator<>("useCMS", Arrays.asList(choiceList3)));
        if (choiceList3[2].equals(sel3)) {
            // check configured outputchannels and colorstrategy
            boolean strategyIsValid = false;
            // The name is read first with a simple validator, only to look up the strategy object.
            String strategyName = (String) validateParameter(parameterBag, new SimpleValidator<>("colorStrategy"));
            DFE_IColorStrategy colorStrategy = getColorStrategy(strategyName, workflowType);
            boolean strategyCanSupportSwitchingOffExtraOutputChannels;
            // DFE_IColorStrategy2 reports its own ability; otherwise a fixed list of names
            // decides, and any name not in it counts as able.
            if (colorStrategy instanceof DFE_IColorStrategy2) {
                strategyCanSupportSwitchingOffExtraOutputChannels = ((DFE_IColorStrategy2) colorStrategy)
                    .supportsSwitchingOffExtraOutputInks();
            } else {
                //  The listed color strategies cannot switch off extra output inks, all others can.
                strategyCanSupportSwitchingOffExtraOutputChannels = !Arrays.asList("linear", "HPI-7COLORS", "HPI-CMYKW", "HPI-CMYKOVW",
                    "HPI-CMYKOVG", "HPI-7COLORS_v2", "HPI-CMYKW_v2", "HPI-CMYKOVW_v2", "HPI-CMYKOVG_v2").contains(strategyName);
            }

            // Switching off extra channels needs both the strategy's ability and "outputChannels"
            // being overridable.
            boolean canSwitchOffExtraOutputChannels = iOverrulableParameterNames.contains("outputChannels")
                && strategyCanSupportSwitchingOffExtraOutputChannels;

            ParameterValidator validator = iValidationMode == ValidationMode.STRICT ? new ColorStrategyValidator(iDevCapsProvider, workflowType)
                : new SimpleValidator<>("colorStrategy");
            if (validator instanceof ColorStrategyValidator) {
                // if the strategy can switch off channels based on the ticket, we can't do the comparison of channels
                // from the selected colorstrategy because the colorstrategy might have more channels than the strategy
                // specification
                ((ColorStrategyValidator) validator).setInkSet(canSwitchOffExtraOutputChannels ? null : inkSet);
            }
            // Validated again under the same key, now with the device-aware validator in strict
            // mode.
            String validatedColorStrategyName = (String) validateParameter(parameterBag, validator);
            if (canSwitchOffExtraOutputChannels) {
                // Writes outputChannels and replaces inkSet in the bag with the name derived from
                // the strategy.
                validateOutputChannelsAndInkset(parameterBag, colorStrategy, inkSet);
            }
        }
        // Runs after the ink set is known because the die-cut print ink is checked against it.
        validateLILO(parameterBag, inkSet);
        // Variable data is validated last, against the ticket's default variable data.
        validateParameter(parameterBag, new VariableDataValidator(iResolver, iJDFSupport, (Vector<HashMap<String, Object>>) iDFESettings.get("variableData")));

        return parameterBag;
    }

    /**
     * In case we are using a color strategy that can switch output on/off, the InkSet and the outputChannels should match.<br>
     * Generate outputchannels and modify inkset.
     *
     * @param aParameterBag the validated parameters
     * @param aColorStrategy the color strategy
     * @param aInkSet the requested ink set
     * @throws ValidationException.InvalidParameterException if the ink set contains inks the color strategy does not provide
     */
    private void validateOutputChannelsAndInkset(Map<String, Object> aParameterBag, DFE_IColorStrategy aColorStrategy, String aInkSet)
        throws ValidationException.InvalidParameterException {
        String[] colorStrategyInks = null;
        // Each default ink is a collection read as {ink name, ink book, color name}, so at least
        // three entries are expected.
        Collection<Collection<String>> inks = aColorStrategy.getDefaultInks();

        // One output channel per strategy ink, in the strategy's order.
        ArrayList<Map<String, Object>> outputChannels = new ArrayList<>(inks.size());
        String inkNames;
        StringBuffer inkLetters = new StringBuffer(7);
        for (Collection<String> inkCollection : inks) {
            colorStrategyInks = inkCollection.toArray(new String[0]);
            Map<String, Object> outputChannel = new HashMap<>();
            // the third entry holds the color name
            String colorName = colorStrategyInks[2];
            // Turns the color name into one letter: black gives K, names containing Orange, Green
            // or Violet give O, G or V, anything else its first character, e.g. "Cyan" gives C and
            // "Light Orange" gives O.
            if ("black".equalsIgnoreCase(colorName)) {
                colorName = "K";
            } else
                if (colorName.contains("Orange")) {
                    colorName = "O";
                } else
                    if (colorName.contains("Green")) {
                        colorName = "G";
                    } else
                        if (colorName.contains("Violet")) {
                            colorName = "V";
                        }
            boolean channelActive;

            colorName = colorName.substring(0, 1);

            inkLetters.append(colorName.charAt(0));

            // A channel is active when the requested ink set holds its letter, e.g. ink set "CMYK"
            // leaves an Orange channel inactive.
            channelActive = aInkSet.contains(colorName.toUpperCase());

            outputChannel.put("channelActive", channelActive);
            outputChannel.put("outputInkName", colorStrategyInks[0]);
            outputChannel.put("outputInkBook", colorStrategyInks[1]);
            outputChannels.add(outputChannel);
        }

        String allColors = inkLetters.toString();

        // Letters in strategy order become the canonical name when they form one, e.g. "KCMYO"
        // gives "CMYKO".
        inkNames = getPredefinedInkSet(allColors); // Use the predefined ink set name when the letters match one.

        // Each letter of the requested ink set must belong to the strategy's inks, else
        // InvalidParameterException, e.g. "CMYKV" against "CMYKO" fails on V.
        for (int i = 0; i < aInkSet.length(); i++) {
            String colorName = aInkSet.substring(i, i + 1);
            if (!inkNames.contains(colorName)) {
                System.err.println(colorName + " is not part of the InkSet of the ColorStrategy:" + inkNames);

                throw new ValidationException.InvalidParameterException(aColorStrategy.getName(), "colorStrategy", new Exception(aInkSet + " > "
                    + inkNames));

            }
        }

        // Replaces the ink set validated earlier with the strategy's full set name.
        aParameterBag.put("outputChannels", outputChannels);
        aParameterBag.put("inkSet", inkNames);

    }

    /**
     * Returns the canonical predefined name when the letters match one regardless of order and
     * case, e.g. "kcmy" gives "CMYK"; otherwise the argument is returned unchanged, not
     * upper-cased.
     */
    private static String getPredefinedInkSet(String aInkNames) {
        String[] predefinedInkSet = {"CMYK", "CMYKO", "CMYKV", "CMYKG", "CMYKOV", "CMYKOG", "CMYKVG", "CMYKOVG"};
        String s1 = aInkNames.toUpperCase();
        for (int i = 0; i < predefinedInkSet.length; i++) {
            String s2 = predefinedInkSet[i];
            if (equalsIgnoreOrder(s1, s2)) {
                return s2;
            }
        }
        return aInkNames;
    }

    /**
     * Same length and same sorted characters, so repeated letters count, e.g. "CCMY" does not
     * equal "CMYK".
     */
    private static boolean equalsIgnoreOrder(String s1, String s2) {
        if (s1.length() != s2.length()) {
            return false;
        } else {
            char a1[] = s1.toCharArray();
            Arrays.sort(a1);
            char a2[] = s2.toCharArray();
            Arrays.sort(a2);

            return Arrays.equals(a1, a2);
        }
    }

    /**
     * Get the min and max repeat width for a given substrate
     *
     * @param aSubstrate substrate to check for
     * @return the min and max repeat widths
     */
    public double[] getMinMaxRepeatWidth(String aSubstrate) {
        double[] minMax = new double[2];

        // The lower bound is a fixed 10.0 and does not come from the device.
        minMax[0] = 10.0; // Fixed minimum.

        RepeatWidthValidator validator = new RepeatWidthValidator("repeatAreaWidth", aSubstrate);
        validator.setDevCapsProvider(iDevCapsProvider);
        validator.setPressHandler(iPressHandler);
        // The maximum comes from RepeatWidthValidator with the same provider and handler used for
        // strict width validation.
        double maximum = validator.getMaxRepeatWidth();
        minMax[1] = maximum;

        return minMax;

    }

    /**
     * Get the min and max repeat length
     *
     * @return the min and max repeat lengths
     */
    public double[] getMinMaxRepeatLength() {
        double[] repeatLengths;

        // Callers use index 0 as the minimum and index 1 as the maximum repeat length.
        repeatLengths = new RepeatLengthValidator("repeatAreaLength", iPressHandler).getAvailableRepeatLengthRange();

        return repeatLengths;
    }

    /**
     * Return the first DFE_ISubstrate with the specified id.
     *
     * @param aID the substrate id
     * @return the substrate or <code>null</code> if none has that id
     */
    private DFE_ISubstrate getSubstrate(String aID) {
        // Linear search returning the first substrate whose ID equals the argument, or null; needs
        // a dev caps provider.
        Collection<DFE_ISubstrate> substrates = iDevCapsProvider.getSubstrates();
        for (DFE_ISubstrate substrate : substrates) {
            if (substrate.getID().equals(aID)) {
                return substrate;
            }
        }
        return null;
    }

    /**
     * Get min and max number of vertical repeats for a given repeat configuration.
     *
     * @param aRepeatMin min length of a repeat
     * @param aRepeatMax max length of a repeat
     * @param aSpacingVert vertical spacing of a repeat
     * @param aMargin1 margin before first repeat
     * @param aMargin2 margin after last repeat
     * @param aCellLength length of repeat cell
     * @return min and max number of vertical repeats
     */
    public int[] getMinMaxVerticalRepeats(double aRepeatMin, double aRepeatMax, double aSpacingVert, double aMargin1, double aMargin2,
        double aCellLength) {
        // Convenience form with no substrate and a scale of 1.0.
        return getMinMaxVerticalRepeats(aRepeatMin, aRepeatMax, aSpacingVert, aMargin1, aMargin2, aCellLength, null, 1.);
    }

    private double roundedFloor(double aD) {
        // Rounds to four decimals before flooring so floating-point noise does not lose a repeat,
        // e.g. 2.99999999 becomes 3.0 and floors to 3, not 2.
        double quotient = 10000.;
        return Math.floor(Math.round(aD * quotient) / quotient);
    }

    private double roundedCeil(double aD) {
        // Rounds to four decimals before ceiling, e.g. 2.00000001 becomes 2.0 and gives 2, not 3.
        double quotient = 10000.;
        return Math.ceil(Math.round(aD * quotient) / quotient);
    }

    /**
     * Get min and max number of vertical repeats for a given repeat configuration.
     *
     * @param aRepeatMin min length of a repeat
     * @param aRepeatMax max length of a repeat
     * @param aSpacingVert vertical spacing of a repeat
     * @param aMargin1 margin before first repeat
     * @param aMargin2 margin after last repeat
     * @param aCellLength length of repeat cell
     * @param aSubstrate the substrate id
     * @param aScaleV the vertical scaling
     * @return min and max number of vertical repeats
     */
    public int[] getMinMaxVerticalRepeats(double aRepeatMin, double aRepeatMax, double aSpacingVert, double aMargin1, double aMargin2,
        double aCellLength, String aSubstrate, double aScaleV) {

        int[] minMaxRepeats = new int[2];

        double heightExtension;
        double scaleV;

        // Strict mode applies the substrate's height extension and the vertical scaling; an
        // unknown substrate gives an extension of 0.
        if (iValidationMode == ValidationMode.STRICT) {
            DFE_ISubstrate substrate = getSubstrate(aSubstrate);
            heightExtension = substrate == null ? 0. : substrate.getHeightExtension();
            scaleV = aScaleV;
        } else {
            // No substrate extension or scaling outside strict mode.
            heightExtension = 0.;
            scaleV = 1.0;
        }

        if (iValidationMode != ValidationMode.NONE) {
            //  Values are rounded to 4 decimals before taking floor/ceil.
            double repeatMax1 = aRepeatMax / ((1. + heightExtension) * scaleV);
            // n cells fit when both margins plus n cells plus n - 1 gaps stay within the length,
            // so n = 1 + floor((length - m1 - m2 - cell) / (cell + gap)); e.g. 1000, margins 5
            // each, cell 100, gap 10 gives 1 + floor(890 / 110) = 9.
            minMaxRepeats[1] = 1 + (int) roundedFloor((repeatMax1 - aMargin1 - aMargin2 - (aCellLength + aSpacingVert) + aSpacingVert)
                / (aCellLength + aSpacingVert));
            // At least one repeat is always allowed, even when a single cell does not fit.
            if (minMaxRepeats[1] < 1) {
                minMaxRepeats[1] = 1;
            }

            double repeatMin1 = aRepeatMin / ((1. + heightExtension) * scaleV);
            // Same formula rounded up for the smallest count that reaches the minimum length, e.g.
            // a minimum of 300 with the values above gives 1 + ceil(190 / 110) = 3.
            minMaxRepeats[0] = 1 + (int) roundedCeil((repeatMin1 - aMargin1 - aMargin2 - (aCellLength + aSpacingVert) + aSpacingVert)
                / (aCellLength + aSpacingVert));
            // The minimum is capped at the maximum and then raised to at least 1.
            if (minMaxRepeats[0] > minMaxRepeats[1]) {
                minMaxRepeats[0] = minMaxRepeats[1];
            }
            if (minMaxRepeats[0] < 1) {
                minMaxRepeats[0] = 1;
            }
        } else {
            //  Accept any value for repeats.
            minMaxRepeats[0] = 0;
            // In NONE mode the range is 0 to Integer.MAX_VALUE.
            minMaxRepeats[1] = Integer.MAX_VALUE;
        }

        return minMaxRepeats;
    }

    /**
     * Get min and max number of horizontal repeats for a given repeat configuration.
     *
     * @param aRepeatMin min width of a repeat
     * @param aRepeatMax max width of a repeat
     * @param aSpacingHor horizontal spacing of a repeat
     * @param aMargin1 margin before first repeat
     * @param aMargin2 margin after last repeat
     * @param aCellLength length of repeat cell
     * @return min and max number of horizontal repeats
     */
    public int[] getMinMaxHorizontalRepeats(double aRepeatMin, double aRepeatMax, double aSpacingHor, double aMargin1, double aMargin2,
        double aCellLength) {
        return getMinMaxHorizontalRepeats(aRepeatMin, aRepeatMax, aSpacingHor, aMargin1, aMargin2, aCellLength, null, 1.);
    }

    /**
     * Get min and max number of horizontal repeats for a given repeat configuration.
     *
     * @param aRepeatMin min width of a repeat
     * @param aRepeatMax max width of a repeat
     * @param aSpacingHor horizontal spacing of a repeat
     * @param aMargin1 margin before first repeat
     * @param aMargin2 margin after last repeat
     * @param aCellLength length of repeat cell
     * @param aSubstrate the substrate id
     * @param aScaleH the horizontal scaling
     * @return min and max number of horizontal repeats
     */
    public int[] getMinMaxHorizontalRepeats(double aRepeatMin, double aRepeatMax, double aSpacingHor, double aMargin1, double aMargin2,
        double aCellLength, String aSubstrate, double aScaleH) {

        int[] minMaxRepeats = new int[2];

        double widthReduction;
        double scaleH;

        // Strict mode applies the substrate's width reduction and the horizontal scaling; an
        // unknown substrate gives a reduction of 0.
        if (iValidationMode == ValidationMode.STRICT) {
            DFE_ISubstrate substrate = getSubstrate(aSubstrate);
            widthReduction = substrate == null ? 0. : substrate.getWidthReduction();
            scaleH = aScaleH;
        } else {
            // No substrate reduction or scaling outside strict mode.
            widthReduction = 0.;
            scaleH = 1.0;
        }

        if (iValidationMode != ValidationMode.NONE) {
            //  Values are rounded to 4 decimals before taking floor/ceil.
            double repeatMax1 = aRepeatMax * (1. - widthReduction) / scaleH;
            // Same count formula as the vertical case, e.g. width 490, no margins, cell 100, gap
            // 10 gives 1 + floor(390 / 110) = 4.
            minMaxRepeats[1] = 1 + (int) roundedFloor((repeatMax1 - aMargin1 - aMargin2 - (aCellLength + aSpacingHor) + aSpacingHor)
                / (aCellLength + aSpacingHor));
            if (minMaxRepeats[1] < 1) {
                minMaxRepeats[1] = 1;
            }

            double repeatMin1 = aRepeatMin * (1. - widthReduction) / scaleH;
            // Smallest count that reaches the minimum width, rounded up, then clamped like the
            // maximum.
            minMaxRepeats[0] = 1 + (int) roundedCeil((repeatMin1 - aMargin1 - aMargin2 - (aCellLength + aSpacingHor) + aSpacingHor)
                / (aCellLength + aSpacingHor));
            if (minMaxRepeats[0] > minMaxRepeats[1]) {
                minMaxRepeats[0] = minMaxRepeats[1];
            }
            if (minMaxRepeats[0] < 1) {
                minMaxRepeats[0] = 1;
            }
        } else {
            //  Accept any value for repeats.
            minMaxRepeats[0] = 1;
            // In NONE mode the range is 1 to Integer.MAX_VALUE.
            minMaxRepeats[1] = Integer.MAX_VALUE;
        }

        return minMaxRepeats;
    }

    private XYPair<Double> getRepeatCellDimensions(Boolean aTrimBox, String aOrientation) {
        // Uses only the first input file; orientation "0" or "180" keeps width as X, any other
        // value swaps them, e.g. a 210 x 297 trim box at "90" gives X 297 and Y 210.
        XYPair<Double> repeatCellDimensions = new XYPair<>();
        double width;
        double height;
        width = aTrimBox.booleanValue() ? iInputFiles.get(0).getTrimBox().getX() : iInputFiles.get(0).getMediaBox().getX();
        height = aTrimBox.booleanValue() ? iInputFiles.get(0).getTrimBox().getY() : iInputFiles.get(0).getMediaBox().getY();
        if ("0".equals(aOrientation) || "180".equals(aOrientation)) {
            repeatCellDimensions.setX(width);
            repeatCellDimensions.setY(height);
        } else {
            repeatCellDimensions.setX(height);
            repeatCellDimensions.setY(width);
        }
        return repeatCellDimensions;
    }

    /**
     * An X/Y pair.
     *
     * @param <T> the type of the members.
     */
    public static class XYPair<T> {
        /**
         * Either member may be null, e.g. when the file server reported no size.
         */
        private T iX;
        private T iY;

        /**
         * Create an empty XYPair.
         */
        public XYPair() {
            this(null, null);
        }

        /**
         * Create an XYPair.
         */
        public XYPair(T aX, T aY) {
            iX = aX;
            iY = aY;
        }

        /**
         * @return the x value of this XYPair
         */
        public T getX() {
            return iX;
        }

        /**
         * Set the x value of this XYPair.
         *
         * @param aX an x value
         */
        public void setX(T aX) {
            iX = aX;
        }

        /**
         * @return the y value of this XYPair
         */
        public T getY() {
            return iY;
        }

        /**
         * Set the y value of this XYPair.
         *
         * @param aY an y value
         */
        public void setY(T aY) {
            iY = aY;
        }
    }

    /**
     * An input file.
     */
    public static class InputFile {

        /**
         * A color description: ink-book and ink-name.
         */
        public static class Color {

            /**
             * Construct a color.
             *
             * @param aInkBook the ink book
             * @param aInkName the ink name
             */
            public Color(String aInkBook, String aInkName) {
                iInkBook = aInkBook;
                iInkName = aInkName;

            }

            private String iInkBook;
            private String iInkName;
            private String iGuiInkName;

            /**
             * @return the ink book
             */
            public String getInkBook() {
                return iInkBook;
            }

            /**
             * Set the ink book
             *
             * @param aInkBook an ink book
             */
            public void setInkBook(String aInkBook) {
                iInkBook = aInkBook;
            }

            /**
             * @return the ink name
             */
            public String getInkName() {
                return iInkName;
            }

            /**
             * Set the ink name.
             *
             * @param aInkName an ink name
             */
            public void setInkName(String aInkName) {
                iInkName = aInkName;
            }

            /**
             * @return the gui ink name
             */
            public String getGuiInkName() {
                return iGuiInkName;
            }

            /**
             * Set the gui ink name
             *
             * @param aGuiInkName a gui ink name
             */
            public void setGuiInkName(String aGuiInkName) {
                iGuiInkName = aGuiInkName;
            }
        }

        /**
         * Identifies the file for file-server queries and names it in the unassigned-input
         * warning.
         */
        private final BG_TURL iURL;
        private final FileType iFileType;
        private final FS_TProxy iFSProxy;
        /**
         * Lazily filled caches; null means the file server has not been queried yet.
         */
        private XYPair<Double> iTrimBox;
        private XYPair<Double> iMediaBox;
        private List<Color> iColors;

        /**
         * Construct an InputFile.
         *
         * @param aURL an URL
         * @param aFileType file type
         * @param aFSProxy fileserver proxy
         */
        public InputFile(BG_TURL aURL, FileType aFileType, FS_TProxy aFSProxy) {
            iURL = aURL;
            iFileType = aFileType;
            iFSProxy = aFSProxy;
        }

        /**
         * @return the url
         */
        public BG_TURL getURL() {
            return iURL;
        }

        /**
         * @return the file type
         */
        public FileType getFileType() {
            return iFileType;
        }

        /**
         * @return the trimbox
         */
        public XYPair<Double> getTrimBox() {
            // The first call of getTrimBox or getMediaBox queries both sizes; retrieveSizes always
            // sets both fields, so later calls reuse them.
            if (iTrimBox == null) {
                retrieveSizes();
            }
            return iTrimBox;
        }

        /**
         * @return the mediabox
         */
        public XYPair<Double> getMediaBox() {
            if (iMediaBox == null) {
                retrieveSizes();
            }
            return iMediaBox;
        }

        /**
         * @return the colors
         */
        public List<Color> getColors() {
            // When the query returns no ink list the field stays null, so each call queries again
            // and may return null.
            if (iColors == null) {
                retrieveInks();
            }
            return iColors;
        }

        private void retrieveSizes() {
            // Requests six size keys, each with the BG null placeholder as its value.
            Hashtable<String, Object> queryContent = new Hashtable<>(6);
            queryContent.put("VSize", BG_TAnyNull.sInstance);
            queryContent.put("HSize", BG_TAnyNull.sInstance);
            queryContent.put("TopMargin", BG_TAnyNull.sInstance);
            queryContent.put("BottomMargin", BG_TAnyNull.sInstance);
            queryContent.put("LeftMargin", BG_TAnyNull.sInstance);
            queryContent.put("RightMargin", BG_TAnyNull.sInstance);
            // Query timeout of 300000 milliseconds, i.e. five minutes.
            final int timeOutMillis = 300000;
            Hashtable<String, Object> queryResult;
            try {
                queryResult = iFSProxy.Query(timeOutMillis, iURL, queryContent, false);
            } catch (Exception e) {
                // Query failures are rethrown unchecked and leave the getter that triggered them.
                throw new RuntimeException(e);
            }

            Object hsize = queryResult.get("HSize");
            Object vsize = queryResult.get("VSize");
            // Only Double values are accepted; any other type becomes null.
            XYPair<Double> trimBox = new XYPair<Double>((Double) (hsize instanceof Double == false ? null : hsize), (Double) (vsize instanceof Double == false
                ? null : vsize));
            iTrimBox = trimBox;

            Object leftMargin = queryResult.get("LeftMargin");
            Object rightMargin = queryResult.get("RightMargin");
            Object topMargin = queryResult.get("TopMargin");
            Object bottomMargin = queryResult.get("BottomMargin");
            Double mediaHSize = null;
            // Media width is left margin plus trim width plus right margin, e.g. 3 + 200 + 3 gives
            // 206; null when any part is missing.
            if (hsize instanceof Double && leftMargin instanceof Double && rightMargin instanceof Double) {
                mediaHSize = (Double) leftMargin + (Double) trimBox.getX() + (Double) rightMargin;
            }
            Double mediaVSize = null;
            // Media height is top margin plus trim height plus bottom margin, null when any part
            // is missing.
            if (vsize instanceof Double && topMargin instanceof Double && bottomMargin instanceof Double) {
                mediaVSize = (Double) topMargin + (Double) trimBox.getY() + (Double) bottomMargin;
            }
            iMediaBox = new XYPair<>(mediaHSize, mediaVSize);

        }

        private void retrieveInks() {
            Hashtable<String, Object> queryContent = new Hashtable<>(1);
            queryContent.put("Inks", BG_TAnyNull.sInstance);
            final int timeOutMillis = 300000;
            Hashtable<String, Object> queryResult;
            try {
                queryResult = iFSProxy.Query(timeOutMillis, iURL, queryContent, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            Object inksObject = queryResult.get("Inks");
            List<Color> colors;
            // Each ink map gives its Type as the ink book and its Color as the ink name, matching
            // the Color constructor's order.
            if (inksObject instanceof Vector) {
                Vector<Map<String, Object>> inks = (Vector<Map<String, Object>>) inksObject;
                colors = new ArrayList<>();
                for (Map<String, Object> ink : inks) {
                    String type = (String) ink.get("Type");
                    String color = (String) ink.get("Color");
                    colors.add(new Color(type, color));
                }
                iColors = colors;
            }

        }

    }

}
