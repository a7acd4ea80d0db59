/*
 * Manages the option table that the base model supplies, in which this process keeps its settings
 * under "PSFixProcess" and its border settings in a nested "BordersAdjust" table. update() loads
 * that table, converts some integer or null flags to Booleans, fills every missing key with a
 * default and reconciles the FitBorders, AutoFitBorders and MoveBorders flags. getOption and
 * setOption route a name either to the process table or, if it was registered through
 * RegisterBordersOption, to the borders table or to one element of a Vector inside it. The process
 * and borders tables stay unset until update() has run. Public parameters are wrapped so that
 * short option names become slash-separated paths into the tables.
 */
package com.ralletor.bg.core.psfix.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModelAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;
import java.util.Vector;

class PSFix_TOptionsModel extends TGF_TAbstractOptionsModel {

    static {
        Loc.addDatabase("psfix");
    }

    public PSFix_TOptionsModel() {
    }

    /**
     * A non-null model is wrapped so its option names pass through getPrefixedOptionName; null is
     * passed on unchanged to clear the installed model.
     */
    public void installPublicParametersModel(TGFS_TPublicParametersModel paPublicParametersModel) {
        if (paPublicParametersModel == null) {
            super.installPublicParametersModel(null);
        } else {
            super.installPublicParametersModel(new PublicParametersModel(paPublicParametersModel));
        }
    }

    public void print() {
        Hashtable iOptions = getOptions();
        System.out.println(iOptions);
    }

    public Hashtable getPsFixOptions() {
        return iPsFixOptions;
    }

    public Hashtable getBordersOptions() {
        return iBordersOptions;
    }

    /**
     * A null index maps the name to the marker 1, meaning a direct key in the borders table.
     * Otherwise the name maps to the pair (aName, aIndex), meaning one element of the Vector
     * stored under aName. For example, ("Even2", "Even", 2) makes getOption("Even2") read element
     * 2 of the "Even" vector. The index must be an Integer, because getOption and setOption cast
     * it.
     */
    public void RegisterBordersOption(String aBordersOptionName, String aName, Object aIndex) {
        if (aIndex == null) // Exclusive
            iBordersOptionNames.put(aBordersOptionName, 1);
        else {
            Vector lIndexedOption = new Vector(2);
            lIndexedOption.addElement(aName);
            lIndexedOption.addElement(aIndex);
            iBordersOptionNames.put(aBordersOptionName, lIndexedOption);
        }
    }

    public void update() {
        try {
            iOptions = getOptions();
            if (iOptions == null)
                System.out.println("PSFix : PSFix_TOptionsModel : An error occurred while loading ticket");
            // If the process table is missing, a new one is created and stored in the option
            // table. Only a table that already existed goes through the Boolean conversion.
            iPsFixOptions = (Hashtable) iOptions.get("PSFixProcess");
            Object lBordersAdjustOption = null;

            if (iPsFixOptions == null) {
                iPsFixOptions = new Hashtable();
                iOptions.put("PSFixProcess", iPsFixOptions);
            } else {
                // Each existing flag stored as BG_TUInt32 or BG_TAnyNull is turned into a Boolean.
                // An absent key reads as null and is left alone.
                ConvToBoolOption("RemoveSpurious");
                ConvToBoolOption("RemoveDouble");
                ConvToBoolOption("GrossClip");
                ConvToBoolOption("RemoveUselessClip");
                ConvToBoolOption("RemoveHiddenObjects");
                ConvToBoolOption("BlendToCT");
            }

            lBordersAdjustOption = iPsFixOptions.get("BordersAdjust");
            // A missing, BG_TAnyNull or empty borders entry is stored as BG_TAnyNull and a new
            // empty table is used instead. The borders reconciliation below later replaces that
            // BG_TAnyNull with the filled table. A non-Hashtable value fails the cast and ends
            // update in the catch.
            if (lBordersAdjustOption == null || lBordersAdjustOption instanceof BG_TAnyNull || ((Hashtable) lBordersAdjustOption).isEmpty()) {
                iPsFixOptions.put("BordersAdjust", BG_TAnyNull.sInstance);
                iBordersOptions = new Hashtable();
            } else
                iBordersOptions = (Hashtable) lBordersAdjustOption;

            Object lOption;
            // From here on, each key gets its default only when it is absent, so values already
            // loaded are kept.
            lOption = iPsFixOptions.get("FitTo");
            if (lOption == null)
                iPsFixOptions.put("FitTo", new String("$ALL_OBJECTS"));

            lOption = iPsFixOptions.get("FitBorders");
            if (lOption == null)
                iPsFixOptions.put("FitBorders", false);

            lOption = null;
            lOption = iBordersOptions.get("Double");
            if (lOption == null)
                iBordersOptions.put("Double", 0);

            lOption = null;
            lOption = iBordersOptions.get("Even");
            if (lOption == null) {
                // The Even and Odd vectors each hold four doubles, indexed 0 to 3, which match the
                // Even0..Even3 and Odd0..Odd3 parameter paths.
                Vector lValues = new Vector(4);
                lValues.addElement(0d);
                lValues.addElement(0d);
                lValues.addElement(0d);
                lValues.addElement(0d);
                iBordersOptions.put("Even", lValues);
            }

            lOption = null;
            lOption = iBordersOptions.get("Odd");
            if (lOption == null) {
                Vector lValues = new Vector(4);
                lValues.addElement(0d);
                lValues.addElement(0d);
                lValues.addElement(0d);
                lValues.addElement(0d);
                iBordersOptions.put("Odd", lValues);
            }

            lOption = null;
            lOption = iPsFixOptions.get("FitMargins");
            if (lOption == null)
                iPsFixOptions.put("FitMargins", true);

            lOption = null;
            lOption = iPsFixOptions.get("MarginSize");
            if (lOption == null)
                iPsFixOptions.put("MarginSize", 0d);

            lOption = null;
            lOption = iPsFixOptions.get("SimplifyMask");
            // This default is stored as BG_TUInt32, not as a plain number like the others.
            if (lOption == null)
                iPsFixOptions.put("SimplifyMask", new BG_TUInt32(75L));

            lOption = null;
            lOption = iPsFixOptions.get("DoSimplifyMask");
            if (lOption == null)
                iPsFixOptions.put("DoSimplifyMask", false);

            lOption = null;
            lOption = iPsFixOptions.get("AutoFitMargins");
            if (lOption == null)
                iPsFixOptions.put("AutoFitMargins", false);

            lOption = null;
            lOption = iPsFixOptions.get("FixedMargins");
            if (lOption == null) {
                // FixedMargins defaults to the opposite of FitMargins. This must follow the
                // FitMargins default, or the cast would read null. With a fresh table, FitMargins
                // is true, so FixedMargins becomes false.
                Boolean lFitMargins = (Boolean) iPsFixOptions.get("FitMargins");
                iPsFixOptions.put("FixedMargins", !lFitMargins.booleanValue());
            }

            lOption = null;
            lOption = iPsFixOptions.get("BlendResolution");
            if (lOption == null)
                iPsFixOptions.put("BlendResolution", 12d);

            lOption = null;
            lOption = iPsFixOptions.get("CleanupInks");
            if (lOption == null)
                iPsFixOptions.put("CleanupInks", false);

            lOption = null;
            lOption = iPsFixOptions.get("CleanupInksAndPaints");
            if (lOption == null)
                iPsFixOptions.put("CleanupInksAndPaints", false);

            lOption = null;
            lOption = iPsFixOptions.get("RemoveObjectsOutsideMargins");
            if (lOption == null)
                iPsFixOptions.put("RemoveObjectsOutsideMargins", false);

            lOption = null;
            lOption = iPsFixOptions.get("FixBleed");
            if (lOption == null)
                iPsFixOptions.put("FixBleed", false);

            lOption = null;
            lOption = iPsFixOptions.get("BleedDistance");
            if (lOption == null)
                iPsFixOptions.put("BleedDistance", 1d);

            lOption = null;
            lOption = iPsFixOptions.get("BleedGap");
            if (lOption == null)
                iPsFixOptions.put("BleedGap", 3d);

            lOption = null;
            lOption = iPsFixOptions.get("BleedImageScale");
            if (lOption == null)
                iPsFixOptions.put("BleedImageScale", 100d);

            lOption = null;
            lOption = iPsFixOptions.get("FitBorders");
            if (lOption == null)
                iPsFixOptions.put("FitBorders", false);
            lOption = null;

            lOption = iPsFixOptions.get("AutoFitBorders");
            if (lOption == null)
                iPsFixOptions.put("AutoFitBorders", false);

            lOption = null;
            lOption = iPsFixOptions.get("MoveBorders");
            if (lOption == null)
                iPsFixOptions.put("MoveBorders", false);

            lOption = null;
            lOption = iPsFixOptions.get("AdjustBorders");
            if (lOption == null)
                iPsFixOptions.put("AdjustBorders", false);

            lOption = null;
            lOption = iPsFixOptions.get("CorrectTechnicalInks");
            if (lOption == null)
                iPsFixOptions.put("CorrectTechnicalInks", false);

            // All three flags must be Booleans by now, or the casts throw. They are read again
            // after the reconciliation below changes them.
            boolean lIsBorderFit = ((Boolean) iPsFixOptions.get("FitBorders")).booleanValue();
            boolean lIsAutoBorderFit = ((Boolean) iPsFixOptions.get("AutoFitBorders")).booleanValue();
            boolean lIsMoveBorderFit = ((Boolean) iPsFixOptions.get("MoveBorders")).booleanValue();

            // In the GUI, only FitBorders, AutoFitBorders or MoveBorders is possible
            //
            // FitBorders      -> FitBorders=true,  AutoFitBorders=false, MoveBorders=false
            // AutoFitBorders  -> FitBorders=false, AutoFitBorders=true,  MoveBorders=false
            // MoveBorders     -> FitBorders=false, AutoFitBorders=false, MoveBorders=true

            // get BordersAdjust
            Object lBorderOption = iPsFixOptions.get("BordersAdjust");
            boolean lFoundBorderAdjusted = false;
            boolean lNeedSendBorderOp = false;

            // check if an option was configured before
            if (lBorderOption == null || lBorderOption instanceof BG_TAnyNull)
                lNeedSendBorderOp = true;

            // check if needs adjustments
            if (lNeedSendBorderOp == false) {
                // An existing borders table triggers reconciliation only when it still carries an
                // AutoFitBorders key.
                lFoundBorderAdjusted = ((Hashtable) lBorderOption).get("AutoFitBorders") != null;
                lNeedSendBorderOp = lFoundBorderAdjusted;
            }

            // update GUI
            if (lNeedSendBorderOp) {
                // put border adjust status
                boolean lHasSelected = lIsBorderFit;
                // AdjustBorders becomes true if FitBorders was already on or a real borders table
                // exists.
                if (!lHasSelected)
                    lHasSelected = lBorderOption != null && !(lBorderOption instanceof BG_TAnyNull);
                iPsFixOptions.put("AdjustBorders", lHasSelected);

                // put which border adjust is selected: auto, move or none
                boolean lIsAutoFit = false;
                boolean lIsMove = false;
                boolean lHasOption = lBorderOption != null && !(lBorderOption instanceof BG_TAnyNull);

                if (lHasOption == true) {
                    try {
                        // The table's AutoFitBorders value chooses between auto-fit and move. If
                        // it is missing or not a Boolean, the exception is swallowed and both stay
                        // false. For example, {AutoFitBorders=false} gives MoveBorders true and
                        // AutoFitBorders false.
                        lIsAutoFit = ((Boolean) ((Hashtable) lBorderOption).get("AutoFitBorders")).booleanValue();
                        lIsMove = !lIsAutoFit;
                    } catch (Exception ex) {
                    }
                }

                iPsFixOptions.put("AutoFitBorders", lIsAutoFit);
                iPsFixOptions.put("MoveBorders", lIsMove);

                // if none is selected start with simple fit default
                lIsBorderFit = ((Boolean) iPsFixOptions.get("FitBorders")).booleanValue();
                lIsAutoBorderFit = ((Boolean) iPsFixOptions.get("AutoFitBorders")).booleanValue();
                lIsMoveBorderFit = ((Boolean) iPsFixOptions.get("MoveBorders")).booleanValue();

                // If no mode is set, plain FitBorders is chosen and AdjustBorders is cleared. For
                // a fresh table, BordersAdjust starts as BG_TAnyNull, so auto and move stay false
                // and FitBorders becomes true. The borders table, with its defaults, then replaces
                // BG_TAnyNull. Its AutoFitBorders key is removed, so a later update skips this
                // block.
                boolean lNeedFlagSetting = !lIsBorderFit && !lIsAutoBorderFit && !lIsMoveBorderFit;
                if (lNeedFlagSetting == true) {
                    iPsFixOptions.put("FitBorders", true);
                    iPsFixOptions.put("AdjustBorders", false);
                }

                // put the new operation
                iPsFixOptions.put("BordersAdjust", iBordersOptions);

                // drop the AutoFitBorders entry from the borders options
                iBordersOptions.remove("AutoFitBorders");
            }
        } catch (Exception lE) {
            // Any exception, such as a null option table or an unexpected value type, is only
            // printed. It stops update partway, and the remaining defaults are not set.
            lE.printStackTrace();
        }
    }

    public void launch() {
    }

    /**
     * Property-change events are sent only for names switched on here, and only when setOption
     * takes the process-table route.
     */
    public void setFireEvent(String aPropName, boolean aFire) {
        Boolean lValue = aFire ? Boolean.TRUE : Boolean.FALSE;
        iFireEvent.put(aPropName, lValue);
    }

    /**
     * Unregistered names can only replace a key that already exists in the process table. The
     * method returns null if the table has not been loaded or the key is absent, and it never adds
     * new keys. Names registered with an index replace one element of a borders vector and return
     * the old element. Names registered with the marker are put straight into the borders table.
     */
    public Object setOption(String aName, Object aValue) {
        Object lIndex = iBordersOptionNames.get(aName);
        Vector lVector = null;
        if (lIndex == null) {
            if (iPsFixOptions == null)
                return null;
            if (!iPsFixOptions.containsKey(aName))
                return null;
            Object lVal = iPsFixOptions.put(aName, aValue);
            Boolean lFireEvent = (Boolean) iFireEvent.get(aName);
            if (lFireEvent != null && lFireEvent.booleanValue())
                firePropertyChange(aName, lVal, aValue);
            // The process table is stored again under "PSFixProcess" so the option table points at
            // the current table.
            iOptions.put("PSFixProcess", iPsFixOptions);
            return lVal;
        } else if (lIndex instanceof Vector) {
            lVector = (Vector) iBordersOptions.get(((Vector) lIndex).elementAt(0));
            Integer lIntIndex = (Integer) ((Vector) lIndex).elementAt(1);
            // The index must lie within the vector, 0 to 3 for the default Even and Odd vectors,
            // or elementAt throws.
            Object lVal = lVector.elementAt(lIntIndex.intValue());
            lVector.setElementAt(aValue, lIntIndex.intValue());
            iBordersOptions.put(((Vector) lIndex).elementAt(0), lVector);
            return lVal;
        } else {
            return iBordersOptions.put(aName, aValue);
        }
    }

    /**
     * Routes names the same way as setOption, but without a null guard, so update must have set
     * the process and borders tables first.
     */
    public Object getOption(String aName) {
        Object lIndex = iBordersOptionNames.get(aName);
        Vector lVector = null;
        if (lIndex == null) {
            return iPsFixOptions.get(aName);
        } else if (lIndex instanceof Vector) {
            lVector = (Vector) iBordersOptions.get(((Vector) lIndex).elementAt(0));
            return lVector.elementAt(((Integer) ((Vector) lIndex).elementAt(1)).intValue());
        } else
            return iBordersOptions.get(aName);
    }

    /**
     * Converts in place. A BG_TUInt32 of 1 becomes true and 0 becomes false, BG_TAnyNull becomes
     * false, and other values are left untouched.
     */
    private void ConvToBoolOption(String aName) {
        Object lOption = getOption(aName);
        if (lOption instanceof BG_TUInt32)
            setOption(aName, ((BG_TUInt32) lOption).intValue() > 0);
        else if (lOption instanceof BG_TAnyNull) // handle a case where we don't have any value for the option. We need to transform the BG_TAnyNull into something more assignable like false.
            setOption(aName, false);
    }

    /**
     * This is the whole option table from getOptions, which holds the process table under
     * "PSFixProcess".
     */
    private Hashtable iOptions;
    private Hashtable iPsFixOptions;
    private Hashtable iBordersOptions;
    /**
     * Maps each registered borders name to either the marker 1 or a (vector key, Integer index)
     * pair.
     */
    private Hashtable iBordersOptionNames = new Hashtable();
    /**
     * Maps an option name to a Boolean that says whether setOption fires a property change for it.
     */
    private Hashtable iFireEvent = new Hashtable();

    /**
     * Builds public parameter paths from short option names, with an empty base prefix.
     */
    private static class PublicParametersModel extends TGFS_TPublicParametersModelAdapter {
        public PublicParametersModel(TGFS_TPublicParametersModel aTGFS_TPublicParameters) {
            super(aTGFS_TPublicParameters, "");
        }

        /**
         * "Even2" becomes "PSFixProcess/BordersAdjust/Even[2]", "Double" becomes
         * "PSFixProcess/BordersAdjust/Double", and "MarginSize" becomes "PSFixProcess/MarginSize".
         * Names containing /OutputName_TE or /OutputDir_TE are returned unchanged.
         */
        protected String getPrefixedOptionName(String aOption) {
            String lPrefixedName = "PSFixProcess/" + aOption;
            String lBordersPrifix = "PSFixProcess/BordersAdjust";
            if (aOption.equals("Even0"))
                return lBordersPrifix + "/Even[0]";
            else if (aOption.equals("Even1"))
                return lBordersPrifix + "/Even[1]";
            else if (aOption.equals("Even2"))
                return lBordersPrifix + "/Even[2]";
            else if (aOption.equals("Even3"))
                return lBordersPrifix + "/Even[3]";
            else if (aOption.equals("Odd0"))
                return lBordersPrifix + "/Odd[0]";
            else if (aOption.equals("Odd1"))
                return lBordersPrifix + "/Odd[1]";
            else if (aOption.equals("Odd2"))
                return lBordersPrifix + "/Odd[2]";
            else if (aOption.equals("Odd3"))
                return lBordersPrifix + "/Odd[3]";
            else if ("Double".equals(aOption))
                return lBordersPrifix + "/" + aOption;
            else if (aOption.indexOf("/OutputName_TE") >= 0 ||
                    aOption.indexOf("/OutputDir_TE") >= 0) {
                return aOption;
            } else
                return lPrefixedName;
        }

    }

}
