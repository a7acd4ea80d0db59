/*
 * A text field for lengths that are always held in millimetres, with a separate display unit. A
 * unit is the number of millimetres in one of it, so converting is a single multiply or divide.
 * The default unit is read from and written to the preferences. Typed text is parsed with an
 * optional unit suffix, and values are shown in the field's own unit.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Preferences;

import java.util.HashMap;
import java.util.Map;

public class DimensionField extends FormattedField
{
    /**
     * Unit factors, in millimetres per unit, so formatDimensionWithUnits can compare against them
     * with exact equality.
     */
    public static final double MM = 1;
    public static final double INCH = 25.4;
    public static final double CM = 10;
    
    public static void setDefaultUnit(double pDefault)
    {
        Preferences.setDoubleValue("Default Length Unit",pDefault);
        }

    public static double getDefaultUnit()
    {
        return Preferences.getDoubleValue ("Default Length Unit");
        }

    private static HashMap<String, Double> sUnits = null;
    
    /**
     * Built lazily on first call, mapping each localized unit name to its factor; later calls
     * return the same map.
     */
    public static Map<String, Double> getAllUnits()
    {
        if (sUnits==null)
        {
            sUnits = new HashMap<String, Double> ();
            sUnits.put (Localization.translate("flexcad.dimensions.Millimeters(mm)"), MM);
            sUnits.put (Localization.translate("flexcad.dimensions.Centimeters(cm)"), CM);
            sUnits.put (Localization.translate("flexcad.dimensions.Inches"), INCH);
            }
        return sUnits;
        }
    
    public String format()
    {
        return formatDimensionWithUnits (iValue, iUnit);
        }

    public DimensionField(int pColumns)
    {
        super (pColumns+2);
        iUnit = getDefaultUnit ();
        updateText ();
        }

    public void setMM(double pValue)
    {
        iValue = pValue;
        updateText ();
        }
    
    public double getMM()
    {
        return getValue ();
        }

    public void setMMAndUnits(double pValue, double pUnit)
    {
        iValue = pValue; 
        iUnit = pUnit;
        updateText ();
        }

    boolean parse(boolean pApply)
    {
        // Commas become dots so that a decimal comma parses the same as a decimal point.
        String s = getText ().trim().toLowerCase ().replace (',', '.');
        double uu;
        if (s.endsWith (Localization.translate("flexcad.dimensions.mm")))
        {
            s = s.substring(0, s.length ()-2);
            uu = MM;
            }
        else if (s.endsWith (Localization.translate("flexcad.dimensions.inch")))
        {
            s = s.substring(0, s.length ()-4);
            uu = INCH;
            }
        else if (s.endsWith (Localization.translate("flexcad.dimensions.in")))
        {
            s = s.substring(0, s.length ()-2);
            uu = INCH;
            }
        else if (s.endsWith (Localization.translate("flexcad.dimensions.cm")))
        {
            s = s.substring(0, s.length ()-2);
            uu = CM;
            }
        else
            uu = getDefaultUnit ();
        
        // For example, "12,5 cm" becomes "12.5 " with uu = 10; parseDouble ignores the trailing
        // space and gives 12.5. With pApply set, the field stores 125 mm and switches to cm. Text
        // with no number returns false.
        try
        {
            double d = Double.parseDouble (s);
            if (pApply)
                setMMAndUnits (d * uu, uu);
            return true;
            }
        catch (Throwable t)
        {
            return false;
            }
        }

    public static String formatDimension(double pValue)
    {
        return formatDimensionWithUnits (pValue, getDefaultUnit ());
    }
    
    /**
     * Divides the millimetre value by the chosen unit before formatting, so 125 mm in CM shows as
     * 12.5 with the cm suffix; any factor other than the three constants gives "?".
     */
    public static String formatDimensionWithUnits(double pValue, double pUnit)
    {
        if (pUnit==MM)
            return ""+sDF.format (pValue)+" "+Localization.translate("flexcad.dimensions.mm");
        else if (pUnit==INCH)
            return ""+sDF.format (pValue/INCH)+" "+Localization.translate("flexcad.dimensions.in");
        else if (pUnit==CM)
            return ""+sDF.format (pValue/CM)+" "+Localization.translate("flexcad.dimensions.cm");
        else
            return "?";
    }

   }
