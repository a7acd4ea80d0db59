/*
 * Shows and parses a volume that is held internally in liters and displayed in one chosen unit.
 * Each unit constant gives the size of that unit in liters. format divides the stored liters by
 * the current unit and appends the localized unit suffix. parse reads the typed text, picks a unit
 * from its suffix or else the saved default, multiplies back to liters and stores value and unit
 * together. The default unit is kept in the Preferences store.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Preferences;

import java.util.HashMap;
import java.util.Map;

public class VolumeField extends FormattedField {
    public final static double ML = 0.001;
    public final static double CL = 0.01;
    public final static double DL = 0.1;
    public final static double LITER = 1.0;
    /**
     * Each constant is liters per unit. Formatting matches units by exact equality with these
     * constants, so any unit stored or saved as the default must be one of them.
     */
    public final static double OZ = 0.0295735296875;

    public static void setDefaultUnit(double unit) {
        Preferences.setDoubleValue("Default Volume Unit", unit);
    }

    public static double getDefaultUnit() {
        return Preferences.getDoubleValue("Default Volume Unit");
    }

    public static Map<String, Double> getAllUnits() {
        // Built on the first call and then cached, so the localized names reflect the language in
        // use at that moment. Keys are display names and values are liter factors.
        if (sAllUnits == null) {
            sAllUnits = new HashMap<String, Double>();
            sAllUnits.put(Localization.translate("flexcad.dimensions.Milliliters(ml)"), ML);
            sAllUnits.put(Localization.translate("flexcad.dimensions.Centiliters(cl)"), CL);
            sAllUnits.put(Localization.translate("flexcad.dimensions.Deciliters(dl)"), DL);
            sAllUnits.put(Localization.translate("flexcad.dimensions.Liters(l)"), LITER);
            sAllUnits.put(Localization.translate("flexcad.dimensions.Ounces(oz)"), OZ);
        }
        return sAllUnits;
    }

    @Override
    protected String format() {
        return (formatVolumeWithUnit(iValue, iUnit));
    }

    public static String formatVolume(double value) {
        return (formatVolumeWithUnit(value, getDefaultUnit()));
    }

    private static String formatVolumeWithUnit(double value, double unit) {
        if (unit  == LITER) {
            return ("" + sDF.format(value) + " " + Localization.translate("flexcad.dimensions.l"));
        } else if (unit == DL) {
            return ("" + sDF.format(value/DL) + " " + Localization.translate("flexcad.dimensions.dl"));
        } else if (unit == CL) {
            return ("" + sDF.format(value/CL) + " " + Localization.translate("flexcad.dimensions.cl"));
        } else if (unit == ML) {
            return ("" + sDF.format(value/ML) + " " + Localization.translate("flexcad.dimensions.ml"));
        } else if (unit == OZ) {
            return ("" + sDF.format(value/OZ) + " " + Localization.translate("flexcad.dimensions.oz"));
        }
        // Any unit other than the five constants formats as a question mark.
        return ("?");
    }

    public VolumeField(int inColumns) {
        super(inColumns+2);
        // The default unit is read before the first updateText so the initial text is already
        // shown in it.
        iUnit = getDefaultUnit();
        updateText();
    }

    public void setLiter(double value) {
        iValue = value;
        updateText();
    }

    public double getLiter() {
        return (getValue());
    }

    public void setLiterAndUnits(double value, double unit) {
        iValue = value;
        iUnit = unit;
        updateText();
    }

    @Override
    boolean parse(boolean storeResult) {
        // Lowercasing and turning commas into dots lets either decimal separator parse, so 1,5 is
        // read as 1.5.
        String uText = getText().trim().toLowerCase().replace(',','.');
        double unit;
        if (uText.endsWith(Localization.translate("flexcad.dimensions.cl"))) {
            unit = CL;
            uText = uText.substring(0, uText.length()-2);
        } else if (uText.endsWith(Localization.translate("flexcad.dimensions.ml")) ||
                uText.endsWith(Localization.translate("flexcad.dimensions.cc"))) {
            unit = ML;
            uText = uText.substring(0, uText.length()-2);
        } else  if (uText.endsWith(Localization.translate("flexcad.dimensions.oz"))) {
            unit = OZ;
            uText = uText.substring(0, uText.length()-2);
        } else if (uText.endsWith(Localization.translate("flexcad.dimensions.dl"))) {
            unit = DL;
            uText = uText.substring(0, uText.length()-2);
        } else if (uText.endsWith(Localization.translate("flexcad.dimensions.l"))) {
            // The liter check comes last because its shorter suffix could also match the end of
            // the longer unit suffixes.
            unit = LITER;
            uText = uText.substring(0, uText.length()-1);
        } else {
            // Text with no recognized suffix is read in the default unit.
            unit = getDefaultUnit();
        }
        try {
            double val = Double.parseDouble(uText);
            // Converts to liters, for example 33 with the centiliter suffix gives 33 × 0.01, about
            // 0.33 liters.
            val *= unit;
            // With storeResult false the text is only validated and nothing is stored.
            if (storeResult) {
                setLiterAndUnits(val, unit);
            }
        } catch (Throwable e) {
            // Any parse failure returns false and leaves the value and unit unchanged.
            return (false);
        }
        return (true);
    }

    private static HashMap<String, Double> sAllUnits = null;
}
