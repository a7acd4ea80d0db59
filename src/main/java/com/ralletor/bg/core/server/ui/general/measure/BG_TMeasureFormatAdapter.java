/*
 * Presents a measure format as a plain number format. Callers pass in and get back numbers in a
 * fixed internal unit, while text is shown and read in a preferred unit through a
 * BG_TMeasureFormat delegate with arithmetic parsing turned on. Units can be named by the string
 * keys of a static table. Number settings, bounds and the number format itself are passed through
 * to the delegate.
 */
package com.ralletor.bg.core.server.ui.general.measure;

import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.measure.UnitFormat;

import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.HashMap;

public class BG_TMeasureFormatAdapter extends Format {

    public static final String UNIT_PERCENT = "percent";
    public static final String UNIT_SCALAR = "percent_one";
    public static final String UNIT_DEGREE = "degree";
    public static final String UNIT_RADIAN = "radian";
    /**
     * Maps names to units; toUnit returns null for any name not listed here, and UNIT_SCALAR maps
     * to the unitless unit.
     */
    private static final HashMap<String, Unit> sUnits;
    static {
        sUnits = new HashMap<String, Unit>();
        sUnits.put(UNIT_PERCENT, Unit.getPercentageUnit());
        sUnits.put(UNIT_SCALAR, new Unit());

        sUnits.put(UNIT_DEGREE, Unit.getDegreeUnit());
        sUnits.put(UNIT_RADIAN, Unit.getRadianUnit());

        sUnits.put("mm", Unit.getMillimeterUnit());
        sUnits.put("inch", Unit.getInchUnit());
        sUnits.put("mil", Unit.getMilUnit());
        sUnits.put("cm", Unit.getCentimeterUnit());
        sUnits.put("point", Unit.getPointUnit());

        sUnits.put("ppcm", Unit.getPixelsPerCentimeterUnit());
        sUnits.put("ppi", Unit.getPixelsPerInchUnit());
        sUnits.put("ppmm", Unit.getPixelsPerMillimeterUnit());
        sUnits.put("lpcm", Unit.getLinesPerCentimeterUnit());
        sUnits.put("lpi", Unit.getLinesPerInchUnit());
        sUnits.put("lpmm", Unit.getLinesPerMillimeterUnit());
    }
    private BG_TMeasureFormat mDelegate;
    private Unit mInternalUnit;
    private Unit mPreferredUnit;

    public BG_TMeasureFormatAdapter(String inputUnitName, String outputUnitName) {
        this(toUnit(inputUnitName), toUnit(outputUnitName));
    }

    /**
     * The preferred unit becomes the delegate's target unit, so formatting converts to it and
     * scalar input is read in it.
     */
    public BG_TMeasureFormatAdapter(Unit inputUnit, Unit outputUnit) {
        mInternalUnit = inputUnit;
        mPreferredUnit = outputUnit;
        mDelegate = BG_TMeasureFormat.getInstance(mPreferredUnit);
        mDelegate.setArithmeticAllowed(true);
    }

    public static Unit toUnit(String unitName) {
        return sUnits.get(unitName);
    }

    public void setMaximumFractionDigits(int digits) {
        // Fraction and integer settings act on the delegate's current number format, so calling
        // setNumberFormat afterwards discards them.
        mDelegate.getNumberFormat().setMaximumFractionDigits(digits);
    }

    public void setMinimumFractionDigits(int digits) {
        mDelegate.getNumberFormat().setMinimumFractionDigits(digits);
    }


    public void setMaximumValue(Measure maximum) {
        mDelegate.setMaximum(maximum);
    }

    public void setMinimumValue(Measure minimum) {
        mDelegate.setMinimum(minimum);
    }


    /**
     * Plain-number bounds are taken in the internal unit. Example: with millimeters internal,
     * inches preferred and a maximum of 100, parsing 5 in is clamped to 100 mm expressed in
     * inches, and parseObject returns about 100 after converting back.
     */
    public void setMaximumValue(Number maximum) {
        mDelegate.setMaximum(new Measure(maximum.doubleValue(), mInternalUnit));
    }

    public void setMinimumValue(Number minimum) {
        mDelegate.setMinimum(new Measure(minimum.doubleValue(), mInternalUnit));
    }

    public void setParseIntegerOnly(boolean onlyInteger) {
        mDelegate.getNumberFormat().setParseIntegerOnly(onlyInteger);
    }

    public void setNumberFormat(NumberFormat format) {
        mDelegate.setNumberFormat(format);
    }

    public UnitFormat getUnitFormat() {
        return mDelegate.getUnitFormat();
    }

    public Unit getInternalUnit() {
        return mInternalUnit;
    }

    @Override
    public StringBuffer format(Object value, StringBuffer target, FieldPosition pos) {
        // Non-numeric values append nothing and return target unchanged.
        if (value instanceof Number) {
            double number = ((Number)value).doubleValue();
            Measure measure = new Measure(number, mInternalUnit);
            StringBuffer targetBuffer = mDelegate.format(measure, target, pos);
            return  targetBuffer;
        }
        return target;
    }

    @Override
    public Object parseObject(String source, ParsePosition index) {
        Object result = null;
        int start = index.getIndex();
        Object object = mDelegate.parseObject(source, index);
        if (object instanceof Measure) {
            Measure measure = (Measure)object;
            // A result that cannot convert to the internal unit is rejected: the position is
            // restored and the error index is set to 0.
            if (!measure.canConvert(mInternalUnit)) {
                index.setIndex(start);
                index.setErrorIndex(0);
                return null;
            }
            double value = measure.convert(mInternalUnit).getValue();
            result = null;
            // With integer-only parsing, the converted value is truncated toward zero and returned
            // as a Long, so 2.9 becomes 2; otherwise it is returned as a Double.
            if (mDelegate.getNumberFormat().isParseIntegerOnly()) {
                result = (long)value;
            } else {
                result = value;
            }
        }
        return result;
    }

    @Override
    public BG_TMeasureFormatAdapter clone(){
        try{
            BG_TMeasureFormatAdapter clone = (BG_TMeasureFormatAdapter)super.clone();
            // The delegate is cloned so settings changed on the copy do not reach this instance;
            // units stay shared.
            clone.mDelegate = mDelegate.clone();
            return clone;
        }catch (Exception ignored){
            throw new InternalError();
        }

    }
}
