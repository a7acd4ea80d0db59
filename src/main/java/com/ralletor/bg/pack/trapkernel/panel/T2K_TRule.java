/*
 * Holds one trapping rule as two hashtables: a fixed set of ten trapping option values, and an
 * optional color pair that says which adjoining colors the rule covers. The constructors fill the
 * options from a TGF_IOptions source or from a rule hashtable laid over global values. All writes
 * go through setOption, which drops null values, so a missing value never clears an existing one.
 * The rule turns its color pair into readable captions. Compared with a default rule, it also
 * builds a list of T2K_TRuleOptionInfo lines, each flagged by whether its value matches the
 * default. getOptions writes the values back into a hashtable.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements TGF_IOptions so that a rule can itself be the option source of another rule, as
 * T2K_TRules.newRule does with the default rule.
 */
public class T2K_TRule implements TGF_IOptions
{
    /**
     *
     * @uml.property   name="iIsDefault"
     */
    private boolean                 iIsDefault;
    /**
     * Trapping options
     *
     * @uml.property   name="iOptions"
     */
    private Hashtable               iOptions;
    /**
     * Color pair values
     *
     * @uml.property   name="iColorPair"
     */
    private Hashtable               iColorPair;

    /**
     * Used for the default rule and for copies of it. Options are read through TGF_IOptions, and
     * the color pair always starts as the all-wildcard pair, whatever aOptions holds.
     */
    public T2K_TRule(TGF_IOptions aOptions, boolean aIsDefault)
    {
        // InitRule must run before any copy, because setOption returns without storing anything
        // while iOptions is null.
        InitRule(aIsDefault);
        copyOptions(aOptions);
        InitColorPair();
    }

    /**
     * Reads the options from a plain hashtable with no global fallback. Only a default rule reads
     * the "colorPair" entry; a non-default rule gets no color pair, so its color strings come out
     * empty.
     */
    public T2K_TRule(Hashtable aOptions, boolean aIsDefault)
    {
        InitRule(aIsDefault);
        copyOptions(aOptions);

        if (aIsDefault)
        {
            copyColorPair(aOptions);
        }
        else
        {
            iColorPair = null;
        }
    }

    /**
     * Builds an individual rule from its stored hashtable. Each option comes from aOptions when
     * present and otherwise from aGlobalOptions. The color pair comes from the "colorPair" entry,
     * or is the wildcard pair when that entry is missing.
     */
    public T2K_TRule(Hashtable aOptions, Hashtable aGlobalOptions)
    {
        InitRule(false);
        copyOptions(aOptions, aGlobalOptions);
        copyColorPair(aOptions);
    }

    /**
     * Writes the ten values under the keys they are kept under, so the distances go out only under
     * their SN keys. Keys whose value is absent are left as they are in aOptions, not removed.
     */
    public void getOptions(Hashtable aOptions)
    {
        if (aOptions == null)
            return;

        saveOption(aOptions,"trapAction");
        saveOption(aOptions,"pullbackAction");
        saveOption(aOptions,"reverseAction");
        saveOption(aOptions,"trapDistanceSN");
        saveOption(aOptions,"pullbackDistanceSN");
        saveOption(aOptions,"trapWeight");
        saveOption(aOptions,"truncationMode");
        saveOption(aOptions,"caps");
        saveOption(aOptions,"corners");
        saveOption(aOptions,"miterLimit");
    }

    private void saveOption(Hashtable aOptions, String aKey)
    {
        Object lValue = getOption(aKey);
        if (lValue == null)
            return;
        aOptions.put(aKey,lValue);
    }

    /**
     * Keeps the given table itself, so later changes the caller makes to it show through this
     * rule. A null argument leaves the rule with no color pair and empty color strings.
     */
    public void setColorPair(Hashtable aColorPair)
    {
        iColorPair = aColorPair;
    }

    /**
     * A null source resets the options to an empty table. Otherwise the values are copied over the
     * current ones without clearing first, so plain keys the source lacks keep their old values.
     */
    public void setOptions(Hashtable aOptions)
    {
        if (aOptions == null)
        {
            iOptions = new Hashtable();
        }
        else
        {
            copyOptions(aOptions);
        }
    }

    /**
     * Same reset-or-overlay behaviour as the hashtable variant, but the values are read through
     * TGF_IOptions.
     */
    public void setOptions(TGF_IOptions aOptions)
    {
        if (aOptions == null)
        {
            iOptions = new Hashtable();
        }
        else
        {
            copyOptions(aOptions);
        }
    }

    /**
     *
     * @return   Object
     */
    @Override
    public Object setOption(String aName, Object aValue)
    {
        if (iOptions == null)
            return null;
        // Hashtable rejects null values with a NullPointerException, so a null value is dropped
        // and any existing entry stays. The copy helpers rely on this to keep a global value when
        // the rule's own value is missing.
        if (aValue == null)
            return null;
        // Returns the value previously stored under aName, or null if there was none.
        return iOptions.put(aName,aValue);
    }

    /**
     *
     * @return   Object
     */
    @Override
    public Object getOption(String aName)
    {
        if (iOptions == null)
            return null;
        return iOptions.get(aName);
    }

    @Override
    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
        return null;
    }

    public Hashtable getOptions()
    {
        return iOptions;
    }

    public Hashtable getColorPair()
    {
        return iColorPair;
    }

    /**
     * Returns what UTL_TObjectCopier.Copy yields for the color pair, for callers that must not
     * share iColorPair with this rule.
     */
    public Hashtable getColorPairCopy()
    {
        return (Hashtable) UTL_TObjectCopier.Copy(iColorPair);
    }

    public boolean isDefault()
    {
        return iIsDefault;
    }

    /**
     * Always replaces iOptions with a new empty table, so each constructor starts with no options.
     */
    private void InitRule(boolean aIsDefault)
    {
        iIsDefault = aIsDefault;
        iOptions = new Hashtable();
    }

    /**
     * Eight values are copied by name. The two distances are stored only under their SN keys,
     * falling back to the plain trapDistance and pullbackDistance values turned into strings.
     */
    private void copyOptions(TGF_IOptions aOptions)
    {
        copyOption(aOptions, "trapAction");
        copyOption(aOptions, "pullbackAction");
        copyOption(aOptions, "reverseAction");
        copyOption(aOptions, "trapWeight");
        copyOption(aOptions, "truncationMode");
        copyOption(aOptions, "caps");
        copyOption(aOptions, "corners");
        copyOption(aOptions, "miterLimit");

        copyOptionSN (aOptions, "trapDistanceSN","trapDistance");
        copyOptionSN (aOptions, "pullbackDistanceSN","pullbackDistance");
    }

    private void copyOptions(Hashtable aOptions)
    {
        copyOptions(aOptions,null);
    }

    /**
     * Copies the same ten keys as the TGF_IOptions variant. Each key is first taken from
     * aDefaultOptions and then overwritten from aOptions when aOptions has a value for it.
     */
    private void copyOptions(Hashtable aOptions, Hashtable aDefaultOptions)
    {
        copyOption(aOptions, aDefaultOptions, "trapAction");
        copyOption(aOptions, aDefaultOptions, "pullbackAction");
        copyOption(aOptions, aDefaultOptions, "reverseAction");
        copyOption(aOptions, aDefaultOptions, "trapWeight");
        copyOption(aOptions, aDefaultOptions, "truncationMode");
        copyOption(aOptions, aDefaultOptions, "caps");
        copyOption(aOptions, aDefaultOptions, "corners");
        copyOption(aOptions, aDefaultOptions, "miterLimit");

        copyOptionSN (aOptions, aDefaultOptions,"trapDistanceSN","trapDistance");
        copyOptionSN (aOptions, aDefaultOptions,"pullbackDistanceSN","pullbackDistance");
    }


    /*  Color names definition
    "*"             any color
    "image"         image
    "process"       CMYK or multiple process inks
    "spot"          spot color containing spot color name
    "opaque"        opaque ink
    "vignette"      vignette
    "background"    background
    "registration"	registration
    */
    public String getLeftColorString()
    {
        // A rule without a color pair, such as a non-default rule built with no global options,
        // gives an empty caption.
        if (iColorPair == null)
            return new String("");

        // The pure-color flag, not the ink-is-solid entry, decides which solid postfix is shown.
        // The type and name must be non-null. The flag must be non-null for the process, spot and
        // opaque types, because it is unboxed there.
        return getColorString((String)iColorPair.get("leftColorType"),
            (String)iColorPair.get("leftColorName"),
            (Double)iColorPair.get("leftMinimalInkDensity"),
            (Boolean)iColorPair.get("leftColorIsPure")
            );
    }

    public String getRightColorString()
    {
        if (iColorPair == null)
            return new String("");

        // Same lookup as the left side, using the right-hand entries.
        return getColorString((String)iColorPair.get("rightColorType"),
            (String)iColorPair.get("rightColorName"),
            (Double)iColorPair.get("rightMinimalInkDensity"),
            (Boolean)iColorPair.get("rightColorIsPure")
            );
    }

    /*
    Rules
    -----
    <colortype>
     "*"                Any color type
     "image"            Images
     "process"		    Process color
     "spot"		        Spot color
     "opaque"	        Opaque color
     "vignette"         Vignettes
     "background"       Background
     "registration"     Registration

    <colorname>
     "*"                Any color
     <processcolorname> e.g. "CMYK"
     "<spotcolorname>"		 e.g "PANTONE RED"
    */
    private String getColorString(String aCurrentColorType, String aCurrentColorName, Double aCurrentInkDensity, Boolean aCurrentInkIsSolid)
    {
        // Five types map straight to a fixed caption and ignore the name, density and flag. Only
        // the remaining types go on to test the name, so aCurrentColorName may be anything for
        // those five, but aCurrentColorType must not be null.
        if (aCurrentColorType.equals("*"))
        {
            return (Loc.translate("t2k.caption.colorpairpanel.colortype.any"));
        }
        else if (aCurrentColorType.equals("image"))
        {
            return (Loc.translate("t2k.caption.colorpairpanel.colortype.image"));
        }
        else if (aCurrentColorType.equals("vignette"))
        {
            return (Loc.translate("t2k.caption.colorpairpanel.colortype.vignette"));
        }
        else if (aCurrentColorType.equals("background"))
        {
            return (Loc.translate("t2k.caption.colorpairpanel.colortype.background"));
        }
        else if (aCurrentColorType.equals("registration"))
        {
            return (Loc.translate("t2k.caption.colorpairpanel.colortype.registration"));
        }
        else if (aCurrentColorName.equals("*"))
        {
            // A wildcard name gives the generic caption of the type, plus density and solid
            // postfix. Any type other than process, spot or opaque gives the literal "unknown".
            if (aCurrentColorType.equals("process"))
            {
                return addDensityPreAndPostfix((Loc.translate("t2k.caption.colorpairpanel.colortype.process"))
                    , aCurrentInkDensity, aCurrentInkIsSolid);
            }
            else if (aCurrentColorType.equals("spot"))
            {
                return addDensityPreAndPostfix((Loc.translate("t2k.caption.colorpairpanel.colortype.spot"))
                    , aCurrentInkDensity, aCurrentInkIsSolid);
            }
            else if (aCurrentColorType.equals("opaque"))
            {
                return addDensityPreAndPostfix((Loc.translate("t2k.caption.colorpairpanel.colortype.opaque"))
                    , aCurrentInkDensity, aCurrentInkIsSolid);
            }
            else
                return new String("unknown");
        }
        else
        {
            // For a concrete name, process names get the process prefix, a name starting with a
            // double quote gets the "containing" prefix, and any other name is shown as it is.
            // Example: type spot, name "\"PANTONE RED\"", density 50.0 and pure flag true give
            // "50.0% ", then the containing prefix, the quoted name and the is-solid postfix,
            // separated by single spaces.
            if (aCurrentColorType.equals("process"))
            {
                String lPrefix = (Loc.translate("t2k.caption.colorpairpanel.colortype.process.prefix"));
                return addDensityPreAndPostfix(lPrefix + " " + aCurrentColorName
                    , aCurrentInkDensity, aCurrentInkIsSolid);
            }
            else if (aCurrentColorName.startsWith("\"",0))
            {
                String lPrefix = (Loc.translate("t2k.caption.colorpairpanel.colortype.containing.prefix"));
                return addDensityPreAndPostfix(lPrefix + " " + aCurrentColorName, aCurrentInkDensity, aCurrentInkIsSolid);
            }
            else
            {
                return addDensityPreAndPostfix (aCurrentColorName, aCurrentInkDensity, aCurrentInkIsSolid);
            }
        }
    }

    /**
     * Adds the density as "N% " only when it is above zero, so the wildcard pair's 0.0 shows
     * nothing. One of the two solid postfixes is always appended, and trim drops the trailing
     * space left when that translation is empty. Example: 25.5 and false give "25.5% ", then the
     * text, then the has-solid postfix.
     */
    private String addDensityPreAndPostfix(String aString, Double aInkDensity, Boolean aInkIsSolid)
    {
        String lString = "";

        if (aInkDensity != null && 0 < aInkDensity.doubleValue())
        {
            lString += aInkDensity.toString() + "% ";
        }

        lString += aString;

        if (aInkIsSolid.booleanValue())
            lString += " " + (Loc.translate("t2k.caption.colorpairpanel.colordensity.issolid.postfix"));
        else
            lString += " " + (Loc.translate("t2k.caption.colorpairpanel.colordensity.hassolid.postfix"));

        return lString.trim();
    }

    /**
     * Builds the description lines for the rule tab. Each entry pairs a caption with whether the
     * current value equals the one in aDefaultRule, and "\n" entries, flagged as default, separate
     * the groups. aDefaultRule and the action, weight, truncation, caps and corners values must be
     * non-null, since they are cast or dereferenced without checks.
     */
    public Vector getOptionInfo(T2K_TRule aDefaultRule)
    {
        Vector lInfo = new Vector();
        boolean hasTrapOptions = false;
        boolean hasPullbackOptions = false;
        boolean hasReverseOptions = false;

        Object lCurrentTrapAction = getOption("trapAction");
        // The actions are read as BG_TUInt32 indexes: 0 selects the "no" caption, 1 the plain
        // caption and any other value the "force" caption.
        int lCurrentTrapActionIndex = ((BG_TUInt32)lCurrentTrapAction).intValue();
        Object lCurrentPullbackAction = getOption("pullbackAction");
        int lCurrentPullbackActionIndex = ((BG_TUInt32)lCurrentPullbackAction).intValue();
        Object lCurrentReverseAction = getOption("reverseAction");
        int lCurrentReverseActionIndex = ((BG_TUInt32)lCurrentReverseAction).intValue();
        Object lDefaultTrapAction = aDefaultRule.getOption("trapAction");

        // A reverse action of 2 hides the trap and pullback lines, and a trap or pullback action
        // of 2 hides the reverse line. Example: trap 2, pullback 0, reverse 1 gives the force-trap
        // and no-pullback lines, skips the reverse line, and later shows only the trap distance.
        if (lCurrentReverseActionIndex != 2)
        {
            if (lCurrentTrapActionIndex > 0)
            {
                hasTrapOptions = true;
                T2K_TRuleOptionInfo lInfoString;
                if (lCurrentTrapActionIndex == 1)
                    lInfoString = new T2K_TRuleOptionInfo(Loc.translate("t2k.caption.ruletab.description.trap"), lCurrentTrapAction.equals(lDefaultTrapAction));
                else
                    lInfoString = new T2K_TRuleOptionInfo(Loc.translate("t2k.caption.ruletab.description.forcetrap"), lCurrentTrapAction.equals(lDefaultTrapAction));

                lInfo.addElement(lInfoString);
            }
            else
            {
                lInfo.addElement (new T2K_TRuleOptionInfo(Loc.translate("t2k.caption.ruletab.description.notrap")
                    , lCurrentTrapAction.equals(lDefaultTrapAction)));
            }

            Object lDefaultPullbackAction = aDefaultRule.getOption("pullbackAction");

            if (lCurrentPullbackActionIndex > 0)
            {
                hasPullbackOptions = true;
                T2K_TRuleOptionInfo lInfoString;
                if (lCurrentPullbackActionIndex == 1)
                    lInfoString = new T2K_TRuleOptionInfo(Loc.translate("t2k.caption.ruletab.description.pullback"), lCurrentPullbackAction.equals(lDefaultPullbackAction));
                else
                    lInfoString = new T2K_TRuleOptionInfo(Loc.translate("t2k.caption.ruletab.description.forcepullback"), lCurrentPullbackAction.equals(lDefaultPullbackAction));

                lInfo.addElement(lInfoString);
            }
            else
            {
                lInfo.addElement(new T2K_TRuleOptionInfo(Loc.translate("t2k.caption.ruletab.description.nopullback")
                    , lCurrentPullbackAction.equals(lDefaultPullbackAction)));
            }
        }

        // Skipped whenever trap or pullback is 2, so a set reverse action then neither shows nor
        // brings in the pullback distance.
        if (lCurrentTrapActionIndex != 2 && lCurrentPullbackActionIndex != 2)
        {
            Object lDefaultReverseAction = aDefaultRule.getOption("reverseAction");

            if (lCurrentReverseActionIndex > 0)
            {
                hasReverseOptions = true;
                T2K_TRuleOptionInfo lInfoString;
                if (lCurrentReverseActionIndex == 1)
                    lInfoString = new T2K_TRuleOptionInfo(Loc.translate("t2k.caption.ruletab.description.reverse"), lCurrentReverseAction.equals(lDefaultReverseAction));
                else
                    lInfoString = new T2K_TRuleOptionInfo(Loc.translate("t2k.caption.ruletab.description.forcereverse"), lCurrentReverseAction.equals(lDefaultReverseAction));

                lInfo.addElement(lInfoString);
            }
            else
            {
                lInfo.addElement(new T2K_TRuleOptionInfo(Loc.translate("t2k.caption.ruletab.description.noreverse")
                    , lCurrentReverseAction.equals(lDefaultReverseAction)));
            }
        }

        // When no shown action is above 0, only the action lines are returned, with no distance,
        // weight or shape lines.
        if (!hasTrapOptions && !hasPullbackOptions && !hasReverseOptions)
            return lInfo;

        lInfo.addElement(new T2K_TRuleOptionInfo("\n", true));

        if (hasTrapOptions)
        {
            String lCaption = Loc.translate("t2k.caption.ruletab.description.trapdistance");
            Object lCurrentSN = getOption("trapDistanceSN");
            // The SN value is shown with its SmartName tags turned into bracketed names by
            // parseString.
            lCaption += (" " + parseString(lCurrentSN.toString()));
            Object lDefaultSN = aDefaultRule.getOption("trapDistanceSN");

            lInfo.addElement(new T2K_TRuleOptionInfo(lCaption, lCurrentSN.equals(lDefaultSN)));
        }

        // The reverse action also uses the pullback distance, so either action brings in this
        // line.
        if (hasPullbackOptions || hasReverseOptions)
        {
            String lCaption = Loc.translate("t2k.caption.ruletab.description.pullbackdistance");
            Object lCurrentSN = getOption("pullbackDistanceSN");
            Object lDefaultSN = aDefaultRule.getOption("pullbackDistanceSN");

            lCaption += (" " + parseString(lCurrentSN.toString()));
            lInfo.addElement(new T2K_TRuleOptionInfo(lCaption, lCurrentSN.equals(lDefaultSN)));
        }


        Object lCurrentTrapWeight = getOption("trapWeight");
        Object lDefaultTrapWeight = aDefaultRule.getOption("trapWeight");
        // The weight is shown through its toString with a percent sign appended.
        String lCaption = Loc.translate("t2k.caption.ruletab.description.trapweight") + " " + lCurrentTrapWeight.toString() + "%";
        lInfo.addElement(new T2K_TRuleOptionInfo (lCaption, lCurrentTrapWeight.equals(lDefaultTrapWeight)));

        lInfo.addElement(new T2K_TRuleOptionInfo("\n", true));

        Object lCurrentTruncationMode = getOption("truncationMode");
        int lOptionAsInt = ((Number)lCurrentTruncationMode).intValue();
        Object lDefaultTruncationMode = aDefaultRule.getOption("truncationMode");
        String lString = Loc.translate("t2k.caption.modifypanel.settings.shape.truncate") + " ";

        // Truncation 0 is edge; any other value is center.
        if (lOptionAsInt == 0)
            lString += Loc.translate("t2k.caption.modifypanel.settings.truncate.edge");
        else
            lString += Loc.translate("t2k.caption.modifypanel.settings.truncate.center");
        lInfo.addElement (new T2K_TRuleOptionInfo(lString, lCurrentTruncationMode.equals(lDefaultTruncationMode)));

        Object lCurrentEndCaps = getOption("caps");
        lOptionAsInt = ((Number)lCurrentEndCaps).intValue();
        Object lDefaultEndCaps = aDefaultRule.getOption("caps");
        lString = Loc.translate("t2k.caption.modifypanel.settings.shape.endcaps") + " ";
        // Caps 0, 1 and any other value map to perpendicular, tangential and round. Corners are
        // then mapped the same way, to mitered, round and bevelled.
        if (lOptionAsInt == 0)
            lString += Loc.translate("t2k.caption.modifypanel.settings.shape.endcaps.perpendicular");
        else if (lOptionAsInt == 1)
            lString += Loc.translate("t2k.caption.modifypanel.settings.shape.endcaps.tangential");
        else
            lString += Loc.translate("t2k.caption.modifypanel.settings.shape.endcaps.round");
        lInfo.addElement (new T2K_TRuleOptionInfo(lString, lCurrentEndCaps.equals(lDefaultEndCaps)));

        Object lCurrentCorners = getOption("corners");
        lOptionAsInt = ((Number)lCurrentCorners).intValue();
        Object lDefaultCorners = aDefaultRule.getOption("corners");
        lString = Loc.translate("t2k.caption.modifypanel.settings.shape.corners") + " ";
        if (lOptionAsInt == 0)
            lString += Loc.translate("t2k.caption.modifypanel.settings.shape.corners.mitered");
        else if (lOptionAsInt == 1)
            lString += Loc.translate("t2k.caption.modifypanel.settings.shape.corners.round");
        else
            lString += Loc.translate("t2k.caption.modifypanel.settings.shape.corners.bevelled");
        lInfo.addElement (new T2K_TRuleOptionInfo(lString, lCurrentCorners.equals(lDefaultCorners)));

        // lOptionAsInt still holds the corners value here, so the miter ratio appears only for
        // mitered corners.
        if (lOptionAsInt == 0)
        {
            Object lCurrentMiterRatio = getOption("miterLimit");
            Object lDefaultMiterRatio = aDefaultRule.getOption("miterLimit");
            lString = Loc.translate("t2k.caption.modifypanel.settings.shape.miterratio") + " ";
            lString += lCurrentMiterRatio.toString();
            lInfo.addElement (new T2K_TRuleOptionInfo(lString, lCurrentMiterRatio.equals(lDefaultMiterRatio)));
        }
        return lInfo;
    }

    /**
     * Parses a string containing '<tag/>'-elements into a string that contains '['tag-text']'
     */
    private String parseString(String aSNString)
    {
        //If no 'SmartName' templates, return the input string
        if (!SmartName.ContainsTemplates(aSNString))
            return aSNString;

        // Walks the string tag by tag. Text between tags is copied unchanged, and each tag from
        // "<" to "/>" is replaced by its name in brackets. Example: "img_<date fmt/>.tif" becomes
        // "img_[date].tif".
        StringBuffer lReadableSN = new StringBuffer();
        int lStartIndex = aSNString.indexOf("<", 0);
        int lPreviousIndex = -1;
        int lEndIndex = -1;
        int lStartOfCopyIndex = 0;

        // The loop ends once no "<" has a later "/>", and the remaining text is then copied as it
        // is.
        while (lStartIndex >= 0
            && (lEndIndex = aSNString.indexOf("/>", lStartIndex)) != -1)
        {
            // When another "<" comes before the "/>", the start moves to it. So only the innermost
            // tag is bracketed, and the outer characters up to it are copied verbatim.
            int lNewStartIndex = aSNString.indexOf("<", lStartIndex + 1);
            //<<@count 99>0<selcount/>.tif>
            if (lNewStartIndex < lEndIndex && lNewStartIndex != -1)
            {
                lStartIndex = lNewStartIndex;
                continue;
            }

            // Copy any part preceding the tag into lReadableString
            if (lStartOfCopyIndex < lStartIndex)
                lReadableSN.append(aSNString.substring(lStartOfCopyIndex, lStartIndex));

            // The tag name runs from after "<" to the first space, or to "/>" when the tag has no
            // space, so attributes are dropped.
            int lTagIndexOfFirstWhiteSpace = aSNString.indexOf(' ', lStartIndex);

            // No whitespace found in tag
            if (lTagIndexOfFirstWhiteSpace < 0)
                lTagIndexOfFirstWhiteSpace = lEndIndex;
            else if (lTagIndexOfFirstWhiteSpace > lEndIndex)
                lTagIndexOfFirstWhiteSpace = lEndIndex;
            String lTag = aSNString.substring(lStartIndex + 1, lTagIndexOfFirstWhiteSpace);

            try
            {
                lReadableSN.append('[');
                lReadableSN.append(lTag);
                lReadableSN.append(']');
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            //Next, search for "<"
            lStartIndex = aSNString.indexOf("<", lEndIndex);
            // Copying resumes after "/>", so no text inside the tag is copied into the output.
            lStartOfCopyIndex = lEndIndex + "/>".length();
        }

        // If any characters are remaining, append them to the output string
        if (lStartOfCopyIndex < aSNString.length())
            lReadableSN.append(aSNString.substring(lStartOfCopyIndex, aSNString.length()));
        return lReadableSN.toString();
    }

    /**
     * A missing "colorPair" entry gives the wildcard pair. Otherwise iColorPair becomes what
     * UTL_TObjectCopier.Copy returns for the entry. aOptions must not be null.
     */
    private void copyColorPair(Hashtable aOptions)
    {
        Object lColorPair = aOptions.get("colorPair");
        if (lColorPair == null)
            InitColorPair();
        else
            iColorPair = (Hashtable)UTL_TObjectCopier.Copy(lColorPair);
    }

    /**
     * The all-wildcard pair: any type and name on both sides, zero density and false flags. For
     * both sides, getColorString gives the "any" caption.
     */
    private void InitColorPair()
    {
        iColorPair = new Hashtable();
        iColorPair.put("leftColorType","*");
        iColorPair.put("rightColorType","*");
        iColorPair.put("leftColorName","*");
        iColorPair.put("rightColorName","*");
        iColorPair.put("leftMinimalInkDensity",new Double(0.0));
        iColorPair.put("rightMinimalInkDensity",new Double(0.0));
        iColorPair.put("leftInkIsSolid",new Boolean(false));
        iColorPair.put("rightInkIsSolid",new Boolean(false));
        iColorPair.put("leftColorIsPure",new Boolean(false));
        iColorPair.put("rightColorIsPure",new Boolean(false));
    }

    private void copyOption(TGF_IOptions aOptions, String aName)
    {
        // A null from the source is dropped by setOption, so the current value is kept.
        setOption(aName, aOptions.getOption(aName));
    }

    private void copyOptionSN(TGF_IOptions aOptions, String aNameSN, String aName)
    {
        Object lValue = aOptions.getOption(aNameSN);
        if (lValue == null)
        {
            // When the SN key is absent, the plain value is stored as a string. One of the two
            // keys must then exist, since toString is called on the plain value.
            lValue = aOptions.getOption(aName).toString();
        }
        setOption(aNameSN,lValue);
    }

    /**
     * The global value is stored first, then the rule's own; a rule lacking the key keeps the
     * global value because setOption ignores null. Example: a global trapWeight of 100 and no
     * trapWeight in the rule leave 100.
     */
    private void copyOption(Hashtable aOptions, Hashtable aDefaultOptions, String aName)
    {
        if (aDefaultOptions != null)
        {
            Object lValue = aDefaultOptions.get(aName);
            if (lValue != null)
                setOption(aName, lValue);
        }
        setOption(aName, aOptions.get(aName));
    }

    /**
     * The global SN value, or the global plain value as a string, is stored first. The rule's own
     * SN value, or its plain value as a string, then replaces it. The rule side has no null check,
     * so aOptions must hold one of the two keys.
     */
    private void copyOptionSN(Hashtable aOptions, Hashtable aDefaultOptions, String aNameSN, String aName)
    {
        Object lValue = null;
        if (aDefaultOptions != null)
        {
            lValue = aDefaultOptions.get(aNameSN);
            if (lValue == null)
            {
                lValue = aDefaultOptions.get(aName);
                if (lValue != null)
                    lValue = lValue.toString();
            }
            if (lValue != null)
                setOption(aNameSN,lValue);
        }
        lValue = aOptions.get(aNameSN);
        if (lValue == null)
        {
            lValue = aOptions.get(aName).toString();
        }
        setOption(aNameSN,lValue);
    }
}
