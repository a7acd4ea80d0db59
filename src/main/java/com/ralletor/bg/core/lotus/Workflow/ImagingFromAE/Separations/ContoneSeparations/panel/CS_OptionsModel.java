/*
 * Options model for contone separations. It supplies the file assemblies and compressions offered
 * for each output format, the job size after distortion and rotation, and sorted curve name lists
 * that are fetched from the host's DGC proxy and cached on first use. It also edits the
 * SeparationsExceptionsCriteria option, a Vector of per-ink rule tables. Each rule's CONDITION is
 * an AND predicate on INK_NAME, and its four adjust flags say which setting the rule overrides.
 * updateExceptionsWithManualValue uses locateExceptionRule and exceptionRuleIsSingleDefinition to
 * find a matching custom rule, edits or creates it, and writes the list back, while
 * updateInksWithDefaultSeparationSettings copies the default press curve into document ink tables.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.dgc.server.DGC_TBGMProxy;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel.IESep_OptionsModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ScreeningParameters;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class CS_OptionsModel extends IESep_OptionsModel {
    /**
     * getFileAssemblies wraps these names in a fresh Vector on each call, so changes to the
     * returned lists never reach these arrays.
     */
    private static String[] sCsTiffFileAssembly =   {"FilePerSeparation","FilePerPage"};
    private static String[] sCsPdfFileAssembly =    {"FilePerSeparation","FilePerPage"};

    /**
     * A TIFF file per separation offers the JPEG levels as well, while a composite TIFF (file per
     * page) offers only PackBits, LZW or None.
     */
    private static String[] sCsTiffSeperatedCompressions =  {"PackBits","LZW","JPEGLimited","JPEGLow","JPEGStandardLow","JPEGStandard","JPEGStandardHigh","JPEGHigh","JPEGExtreme","None"};
    private static String[] sCsTiffCompositeCompressions =  {"PackBits","LZW","None"};
    private static String[] sCsPdfCompressions =            {"Flate","PackBits","JPEG2000"};

    private SeparationsOverviewModel iSeparationsTableModel;

    /**
     * Lazy caches for getSingleCurves, getCurveStrategies and getAllCurves. Each is filled on
     * first request and never reset in this class, so curves added on the server afterwards are
     * not seen by this model instance.
     */
    private String []iSingleCurves = null;
    private String []iPlateCurveStratgies = null;
    private String []iPressCurveStrategies = null;
    private String []iAllPlateCurves = null;
    private String []iAllPressCurves = null;


    public static String sDotshape =                            "Dotshape";
    public static String sLPI =                                 "LPI";
    public static String sAngle =                               "Angle";

    /**
     * An ink table that holds PressCurve_pc keeps its _PressCurve entry.
     * updateInksWithDefaultPressCurve sets _PressCurve to the default, or clears it, on every
     * other ink.
     */
    public static String sPressCurve_overruled =                "_PressCurve";
    public static String sPressCurve_printingCondition =        "PressCurve_pc";
    public static String sPressCurve_fromFile =                 "PressCurve_file";

    public static String sDotshape_overruled =                  "_Dotshape";
    public static String sDotshape_default =                    "Dotshape_def";
    public static String sDotshape_printingCondition =          "Dotshape_pc";
    public static String sHFDotshape_printingCondition =        "HFDotshape_pc";

    public static String sLPI_overruled =                       "_LPI";
    public static String sLPI_default =                         "LPI_def";
    public static String sLPI_printingCondition =               "LPI_pc";

    public static String sAngle_overruled =                     "_Angle";
    public static String sAngle_default =                       "Angle_def";
    public static String sAngle_printingCondition =             "Angle_pc";

    public static String sYMRuling = "YMRuling";

    /**
     * Created from the host in the constructor. addModulo reads per-ink modulo values from it.
     */
    protected ScreeningParameters iScreening = null;

    /***
	 * Constructor
     */
    public CS_OptionsModel() {
        super();
        iScreening = new ScreeningParameters(GetHost());
    }

    @Override
    public boolean OKToLaunch() {
        return super.OKToLaunch();
    }

    public boolean supportsScreeningParameters() {
        return false;
    }

    /***
     * Gets the page dimensions of the selected page box after distortion and rotation.
     * @return an 2 element array indicating the job size required otherwise null if no job size is specified
     */
    @Override
    public double [] getTransformedJobSizes() {
        double []jobSize = getSizesOfSelectedPageBox();
        {
            String rotationStr = (String)getOption("Rotate");
            String scaleYStr = (String)getOption("VDistortion");
            String scaleXStr = (String)getOption("HDistortion");

            // If any of the three options is missing or still contains SmartName templates, or no
            // page box size exists, the result is null.
            if ( jobSize == null || rotationStr == null || SmartName.ContainsTemplates(rotationStr) ||
                 scaleYStr == null || SmartName.ContainsTemplates(scaleYStr) ||
                 scaleXStr == null || SmartName.ContainsTemplates(scaleXStr) ) {
                jobSize = null;
            }
            else
            {
                // Distortions are percentages of width and height. For example, a 200 x 300 box
                // with HDistortion 50 and VDistortion 200 becomes 100 x 600. If either value fails
                // to parse, scaling is skipped for both axes, but the rotation below still
                // applies.
                try {
                    double scaleY = Double.parseDouble(scaleYStr);
                    double scaleX = Double.parseDouble(scaleXStr);
                    jobSize[0] *= (scaleX / 100.0);
                    jobSize[1] *= (scaleY / 100.0);
                }
                catch(Exception e) {
                    //Ignore
                }
                // Only the exact strings 90 and 270 swap the axes, which turns the 100 x 600
                // example into 600 x 100. Any other value, such as 180, keeps the orientation.
                if ( rotationStr.equalsIgnoreCase("90") || rotationStr.equalsIgnoreCase("270") ) {
                    double temp = jobSize[0];
                    jobSize[0] = jobSize[1];
                    jobSize[1] = temp;
                }
            }
        }
        return jobSize;
    }

    /***
     * Gets the file assemblies which are applicable depending on the file format
     * @return a key-value table. Key is the file format, value is a list of file assemblies applicable for that file format
     */
    @Override
    public Hashtable<String, Vector<String>> getFileAssemblies() {
        // Keys are the upper-cased format names TIFF and PDF, and a new table is built on each
        // call.
        Hashtable<String, Vector<String>> fileAssemblies = new Hashtable<String, Vector<String>>();

        fileAssemblies.put("Tiff".toUpperCase(), new Vector<String>(Arrays.asList(sCsTiffFileAssembly)));
        fileAssemblies.put("PDF".toUpperCase(), new Vector<String>(Arrays.asList(sCsPdfFileAssembly)));

        return fileAssemblies;
    }

    /***
     * Gets the compressions which are applicable depending on the file format and file assembly
     * @return a key-value table. Key is the combination of file format and file assembly, value is the list of compressions applicable for that file format/assembly
     */
    @Override
    public Hashtable<String, Vector<String>> getCompressions() {
        // TIFF keys combine format and assembly, as in TIFF FILEPERSEPARATION, while PDF uses the
        // bare format key, so one compression list serves both PDF assemblies.
        Hashtable<String, Vector<String>> compressions = new Hashtable<String, Vector<String>>();

        compressions.put("Tiff".toUpperCase() + " FILEPERSEPARATION", new Vector<String>(Arrays.asList(sCsTiffSeperatedCompressions)));
        compressions.put("Tiff".toUpperCase() + " FILEPERPAGE", new Vector<String>(Arrays.asList(sCsTiffCompositeCompressions)));
        compressions.put("PDF".toUpperCase(), new Vector<String>(Arrays.asList(sCsPdfCompressions)));

        return compressions;
    }

    public String[] getSingleCurves() {
        if( iSingleCurves == null ){
            iSingleCurves = getSortedListOfCurves((short) 1);
        }
        return iSingleCurves;
    }
    /**
     * Press and plate strategies are separate proxy lists with separate caches, selected by
     * pressCurves.
     */
    public String[] getCurveStrategies(boolean pressCurves) {
        if(pressCurves){
            if( iPressCurveStrategies == null ){
                iPressCurveStrategies=getSortedListOfCurves((short) 7);
            }
            return iPressCurveStrategies;
        }
        else{
            if( iPlateCurveStratgies == null ){
                iPlateCurveStratgies=getSortedListOfCurves((short) 6);
            }
            return iPlateCurveStratgies;
        }
    }
    /**
     * Merges the single curves with the press or plate strategies into one list sorted ignoring
     * case, cached per flag. Building it also fills the underlying caches.
     */
    public String[] getAllCurves(boolean pressCurves) {
        if(pressCurves){
            if( iAllPressCurves == null ){
                iAllPressCurves = getCombinedList(pressCurves);
            }
            return iAllPressCurves;
        }
        else{
            if( iAllPlateCurves == null ){
                iAllPlateCurves = getCombinedList(pressCurves);
            }
            return iAllPlateCurves;
        }
    }
    /**
     * Asks the host's DGC proxy for the names of one curve type and sorts them ignoring case. Any
     * exception, including a null list reaching Arrays.sort, yields an empty array, which callers
     * then cache like a real result.
     */
    private String[] getSortedListOfCurves(short curveType){
        String []curves = null;
        try {
            //Compare lower-case and sort properly
            curves = DGC_TBGMProxy.GetDGCProxy(GetHost()).List( curveType, true, false);
            Arrays.sort(curves, String.CASE_INSENSITIVE_ORDER);
        }
        catch(Exception e) {
            curves = new String[]{};
        }
        return curves;
    }
    private String[] getCombinedList(boolean pressCurves){
        // ArrayUtils.addAll returns a new array, so sorting it leaves the cached source arrays in
        // their own order. A name present in both lists appears twice.
        String []curves = (String[]) ArrayUtils.addAll(getSingleCurves(), getCurveStrategies(pressCurves));
        Arrays.sort(curves, String.CASE_INSENSITIVE_ORDER);
        return curves;
    }

    /**
     * @return indicate separations settings are changeable
     */
    public boolean getAllowPublicParameters() {
        return true;
    }


    /***
     * Gets the separations overview model
     * @return the separations overview model
     */
    public SeparationsOverviewModel getSeparationsTableModel() {
        // Created on first request with this model and reused afterwards.
        if (iSeparationsTableModel == null)
            iSeparationsTableModel = new SeparationsOverviewModel(this);

        return iSeparationsTableModel;
    }

    /**
     * True when none of the four adjust flags is set. Each flag must be present as a Boolean,
     * because a missing key unboxes null and throws NullPointerException.
     */
    private Boolean isExceptionRuleEmpty(Hashtable<String, Object> exceptionRule) {
        return !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_SCREEN_RULING)) &&
                !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_PRESS_CURVE)) &&
                !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_DOTSHAPE)) &&
                !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_SCREEN_ANGLE));
    }

    /**
     * True only when the flag matching ruleType is set and the other three are clear, for example
     * DOTSHAPE with only ADJUST_DOTSHAPE true. A rule that adjusts two settings, or an unknown
     * ruleType, gives false, so such rules are never picked by locateExceptionRule.
     */
    private Boolean exceptionRuleIsSingleDefinition(Hashtable<String, Object> exceptionRule, String ruleType) {
        if (ruleType.equals("SCREEN_RULING"))
            return (Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_SCREEN_RULING)) &&
                    !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_PRESS_CURVE)) &&
                    !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_DOTSHAPE)) &&
                    !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_SCREEN_ANGLE));
        if (ruleType.equals("SCREEN_ANGLE"))
            return !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_SCREEN_RULING)) &&
                    !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_PRESS_CURVE)) &&
                    !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_DOTSHAPE)) &&
                    (Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_SCREEN_ANGLE));
        if (ruleType.equals("DOTSHAPE"))
            return !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_SCREEN_RULING)) &&
                    !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_PRESS_CURVE)) &&
                    (Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_DOTSHAPE)) &&
                    !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_SCREEN_ANGLE));
        if (ruleType.equals(CS_ExceptionsPanel.PRESS_CURVE))
            return !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_SCREEN_RULING)) &&
                    (Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_PRESS_CURVE)) &&
                    !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_DOTSHAPE)) &&
                    !(Boolean)(exceptionRule.get(CS_ExceptionsPanel.ADJUST_SCREEN_ANGLE));
        return false;
    }

    /**
     * Returns a shallow clone of the first rule that meets three conditions, or null if none does.
     * Its CONDITION must be an AND compound with an INK_NAME IS child matching inkName ignoring
     * case; it must define only ruleType; and it must carry the IS_CUSTOM key. Other children of
     * the AND are not checked, so a rule with extra conditions can still match. The clone can be
     * edited without touching the stored rule, and Hashtable equality still lets Vector.remove
     * find the original.
     */
    private Hashtable<String, Object> locateExceptionRule(Vector<Hashtable<String, Object>> exceptionRules, String ruleType, String inkName) {
        for (Hashtable<String, Object> rule : exceptionRules) {
            Object condition = rule.get("CONDITION");
            if (condition instanceof BG_TCompoundPredicate &&
                    ((BG_TCompoundPredicate)condition).getOperator().equals(BG_TCompoundPredicate.Operator.AND))
                for (BG_IPredicate child : ((BG_TCompoundPredicate)condition).getPredicates())
                    if (
                            child instanceof BG_TComparisonPredicate &&
                            ((BG_TComparisonPredicate)child).getAttribute().equals("INK_NAME") &&
                            ((BG_TComparisonPredicate)child).getRule() instanceof BG_TStringRule &&
                            ((BG_TStringRule)(((BG_TComparisonPredicate)child).getRule())).getOperator().equals(BG_TStringRule.Operator.IS) &&
                            ((BG_TStringRule)(((BG_TComparisonPredicate)child).getRule())).getString().equalsIgnoreCase(inkName) &&
                            exceptionRuleIsSingleDefinition(rule, ruleType) &&
                            rule.containsKey(CS_ExceptionsPanel.IS_CUSTOM)
                    )
                        return (Hashtable<String, Object>) rule.clone();
        }
        return null;
    }

    /**
     * Sets one manual value for one ink and rule type. curve carries the value for every rule
     * type, not only press curves, and an empty value clears the matching adjust flag.
     */
    public void updateExceptionsWithManualValue(String inkName, String ruleType, String curve, boolean pressSync) throws Exception {
        String series = null;
        String midPoint = null;

        Object exceptionsCriteria = getOption("SeparationsExceptionsCriteria");
        // Edits a shallow copy of the stored Vector, or an empty Vector if the option is unset or
        // not a Vector, and stores the copy back with setOption at the end.
        Vector<Hashtable<String, Object>> exceptions = (exceptionsCriteria instanceof Vector ? (Vector<Hashtable<String, Object>>)(((Vector)exceptionsCriteria).clone()) : new Vector<Hashtable<String, Object>>());
        Hashtable<String, Object> exceptionRuleToUpdate = locateExceptionRule(exceptions, ruleType, inkName);

        // A new rule starts with all flags false and a condition of exactly the shape
        // locateExceptionRule matches, so the next edit for this ink and type finds it again.
        if (exceptionRuleToUpdate == null) {
            exceptionRuleToUpdate = new Hashtable<String, Object>();
            exceptionRuleToUpdate.put("NAME", inkName);
            exceptionRuleToUpdate.put(CS_ExceptionsPanel.ADJUST_SCREEN_RULING, Boolean.FALSE);
            exceptionRuleToUpdate.put(CS_ExceptionsPanel.ADJUST_PRESS_CURVE, Boolean.FALSE);
            exceptionRuleToUpdate.put(CS_ExceptionsPanel.ADJUST_DOTSHAPE, Boolean.FALSE);
            exceptionRuleToUpdate.put(CS_ExceptionsPanel.ADJUST_SCREEN_ANGLE, Boolean.FALSE);
            exceptionRuleToUpdate.put("CONDITION", new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] {new BG_TComparisonPredicate("INK_NAME", new BG_TStringRule(BG_TStringRule.Operator.IS, inkName))}));
        }
        else
            exceptions.remove(exceptionRuleToUpdate);

        if (ruleType.equals("SCREEN_RULING")) {
            exceptionRuleToUpdate.put(CS_ExceptionsPanel.ADJUST_SCREEN_RULING, !StringUtils.isEmpty(curve));
            exceptionRuleToUpdate.put("SCREEN_RULING", curve);
        }
        else if (ruleType.equals("SCREEN_ANGLE")) {
            exceptionRuleToUpdate.put(CS_ExceptionsPanel.ADJUST_SCREEN_ANGLE, !StringUtils.isEmpty(curve));
            exceptionRuleToUpdate.put("SCREEN_ANGLE", curve);
        }
        else if (ruleType.equals("DOTSHAPE")) {
            exceptionRuleToUpdate.put(CS_ExceptionsPanel.ADJUST_DOTSHAPE, !StringUtils.isEmpty(curve));
            exceptionRuleToUpdate.put("DOTSHAPE", curve);
        }
        else if (ruleType.equals(CS_ExceptionsPanel.PRESS_CURVE)) {
            // Series and midpoint are reset to E and 50 on every press curve edit, and are
            // replaced only when a press-sync curve is parsed.
            exceptionRuleToUpdate.put("PressSyncSeries", "E");
            exceptionRuleToUpdate.put("PressSyncMidPoint", "50");

            if (!StringUtils.isEmpty(curve)) {
                exceptionRuleToUpdate.put(CS_ExceptionsPanel.ADJUST_PRESS_CURVE, true);

                // The localized none label is stored as the literal none, so the stored value does
                // not depend on the UI language.
                if (!curve.equalsIgnoreCase(Loc.translate("ie.separations.option.none"))) {
                    if (pressSync) {
                        exceptionRuleToUpdate.put(CS_ExceptionsPanel.PRESS_CURVE, CS_ExceptionsPanel.sPressSyncCurve);
                        // A press-sync curve is read as series, then midpoint: E 50 gives series E
                        // and midpoint 50, and the rule stores the sPressSyncCurve marker instead
                        // of the text. A curve shorter than four characters makes substring throw.
                        series = curve.substring(0, 1);
                        midPoint = curve.substring(2, 4);

                        if ((StringUtils.isEmpty(series) || StringUtils.isEmpty(midPoint)) )
                            throw new Exception("Invalid pressSync curve set in exception");

                        exceptionRuleToUpdate.put("PressSyncSeries", series);
                        exceptionRuleToUpdate.put("PressSyncMidPoint", midPoint);
                    }
                    else
                        exceptionRuleToUpdate.put(CS_ExceptionsPanel.PRESS_CURVE, curve);
                }
                else
                    exceptionRuleToUpdate.put(CS_ExceptionsPanel.PRESS_CURVE, "none");
            }
            else
                exceptionRuleToUpdate.put(CS_ExceptionsPanel.ADJUST_PRESS_CURVE, false);
        }
        // Every edited rule is marked custom, which locateExceptionRule requires in order to find
        // it again.
        exceptionRuleToUpdate.put(CS_ExceptionsPanel.IS_CUSTOM, true);

        // A rule whose flags all ended up false is not re-added, so clearing its last value
        // deletes the rule. An unknown ruleType never adds a new rule.
        if (!isExceptionRuleEmpty(exceptionRuleToUpdate))
            exceptions.add(0, exceptionRuleToUpdate);

        setOption("SeparationsExceptionsCriteria", exceptions);
    }

    protected Vector<Hashtable<String, Object>> updateInksWithDefaultSeparationSettings(Vector<Hashtable<String, Object>> documentInks) {
        
        // Only the press curve default is applied. The list is edited in place and also returned.
        updateInksWithDefaultPressCurve(documentInks);

        return documentInks;
    }

    private Vector<Hashtable<String, Object>> updateInksWithDefaultPressCurve(Vector<Hashtable<String, Object>> documentInks) {
        // The PressCurve option must be set, since a null value fails on isEmpty. An empty string
        // clears _PressCurve from every ink without PressCurve_pc.
        String defaultPressCurve = (String)getOption("PressCurve");

        if (defaultPressCurve.isEmpty()) {
            for (Hashtable<String, Object> ink : documentInks) {
                if (!ink.containsKey(sPressCurve_printingCondition))
                    ink.remove(sPressCurve_overruled);
            }
        }
        else {
            // The press-sync marker is shown as series and midpoint joined by a space, such as E
            // 50. If either option is not a String, a localized invalid-curve message is written
            // to the inks instead.
            if (defaultPressCurve.equalsIgnoreCase(CS_ExceptionsPanel.sPressSyncCurve)) {
                Object series = getOption("PressSyncSeries");
                Object midPoint = getOption("PressSyncMidPoint");
                defaultPressCurve = (series instanceof String && midPoint instanceof String ? (String)series + " " + (String)midPoint : Loc.translate("ie.separations.info.invalidPressSyncCurve")); 
            }
            for (Hashtable<String, Object> ink : documentInks) {
                if (!ink.containsKey(sPressCurve_printingCondition))
                    ink.put(sPressCurve_overruled, defaultPressCurve);
            }
        }

        return documentInks;
    }

    public void addModulo(String inkName, Hashtable<String, Object> ink) {
        // The modulo is looked up by ink name in the screening parameters created in the
        // constructor.
        ink.put("Modulo", iScreening.getModulo(inkName));
    }

    public void addYMoire(Vector<Hashtable<String, Object>> documentInks) {
    }

    public boolean overruleDefaultsEnabled(String optionName) {
        return false;
    }
    
    public boolean showPlaceholder(String smartName) {
        return false;
    }
    
}
