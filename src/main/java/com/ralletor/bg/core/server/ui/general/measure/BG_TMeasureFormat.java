/*
 * Formats and parses measures, each a numeric value paired with a unit, by combining a number
 * format with a unit format built over the same unit symbols. When a target unit is set,
 * formatting converts the measure to it, while parsing gives scalar input that unit and rejects
 * incompatible units. Optional minimum and maximum measures clamp parsed values. Parsing either
 * reads a number followed by an optional unit or, when arithmetic is allowed, passes the whole
 * remaining text to an expression parser.
 */
package com.ralletor.bg.core.server.ui.general.measure;

import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.MeasureFormat;
import com.dorviza.core.measure.MeasureParser;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.measure.UnitFormat;
import com.dorviza.core.measure.UnitFormatSymbols;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

import org.codehaus.jparsec.Parser;
import org.codehaus.jparsec.error.ParserException;

public class BG_TMeasureFormat extends MeasureFormat {

    public static final int UNIT_FIELD = 2;
    private NumberFormat mNumberFormat;
    private UnitFormatSymbols mUnitFormatSymbols;
    private UnitFormat mUnitFormat;
    /**
     * Target unit; when null, measures are formatted and parsed in whatever unit they carry.
     */
    private Unit mUnit = null;

    private boolean mArithmeticAllowed = false;
    private boolean mConversionAllowed = true;

    /**
     * Bounds apply only when parsing and are compared after conversion into the parsed measure's
     * unit; a value beyond a bound is replaced by the bound itself.
     */
    private Measure mMinimum = null;
    private Measure mMaximum = null;

    //region -- static factory methods --
    public static BG_TMeasureFormat getInstance(){
        return getInstance(null);

    }
    public static BG_TMeasureFormat getInstance(Unit unit){
        NumberFormat numberFormat = new BG_TDecimalRangeFormat();
        UnitFormatSymbols unitSymbols = BG_TUnitFormatSymbols.getInstance();
        return new BG_TMeasureFormat(numberFormat, unitSymbols, unit);
    }
    //endregion

    //region -- constructors --
    public BG_TMeasureFormat(NumberFormat format, UnitFormatSymbols symbols, Unit unit){
        mNumberFormat = format;
        mUnitFormatSymbols = symbols;
        mUnit = unit;
        mUnitFormat = new BG_TUnitFormat(mUnitFormatSymbols);
    }

    //endregion

    //region -- setters --
    public void setNumberFormat(NumberFormat format) {
        mNumberFormat = format;
    }

    public void setUnit(Unit unit) {
        mUnit = unit;
    }

    public void setArithmeticAllowed(boolean isAllowed){
        mArithmeticAllowed = isAllowed;
    }

    public void setConversionAllowed(boolean isAllowed){
        mConversionAllowed = isAllowed;
    }

    public void setMinimum(Measure minimum){
        mMinimum = minimum;
    }

    public void setMaximum(Measure maximum){
        mMaximum = maximum;
    }

    //endregion

    //region --- getters to delegates ---
    public NumberFormat getNumberFormat() {
        return mNumberFormat;
    }

    public UnitFormat getUnitFormat() {
        return mUnitFormat;
    }
    //endregion

    //region -- formatting --
    @Override
    public StringBuffer format(java.lang.Object object, StringBuffer result, FieldPosition ignored) {
        if (object instanceof Measure) {
            Measure measure = (Measure)object;

            // A measure that cannot be expressed in the target unit produces no output and leaves
            // result as it was.
            if (mUnit != null && !measure.canConvert(mUnit)) {
                return result;
            }
            // With conversion turned off, the measure keeps its own unit, but it must still be
            // convertible to the target unit to be printed.
            if (mConversionAllowed && mUnit != null) {
                measure = measure.convert(mUnit);
            }


            result = mNumberFormat.format(measure.getValue(), result, ignored);
            // Unitless measures print only the number. Percentages and degrees put their symbol
            // directly after the number; every other unit follows a single space.
            if (!measure.getUnit().equals(new Unit())) {
                if (!measure.getUnit().equals(Unit.getPercentageUnit()) &&
                        !measure.getUnit().equals(Unit.getDegreeUnit())) {
                    result.append(" ");
                }
                result = mUnitFormat.format(measure.getUnit(), result, ignored);
            }
        }
        return result;
    }
    //endregion

    //region -- parsing --
    @Override
    public java.lang.Object parseObject(String text, ParsePosition index){
        Measure measure = null;
        if(mArithmeticAllowed){
            measure = parseArithmetic(text, index);
        }else{
            measure = parseMeasure(text, index);
        }

        if (measure == null) {
            return null;
        }
        // A scalar result is relabelled with the target unit, so with a target of millimeters a
        // scalar 5 becomes 5 millimeters.
        if (mUnit != null && measure.getUnit().isScalar()) {
            measure = new Measure(measure.getValue(), mUnit);
        }
        if (mUnit != null && !mUnit.canConvert(measure.getUnit())) {
            return null;
        }
        // Example: with a minimum of 1 inch and input 10 mm, the minimum converts to 25.4 mm; 10
        // is below it, so 25.4 mm is returned. A bound whose unit cannot convert makes the whole
        // parse fail with null.
        if (mMinimum != null) {
            if (!mMinimum.canConvert(measure.getUnit())) {
                return null;
            }
            Measure min = mMinimum.convert(measure.getUnit());
            if (measure.getValue() < min.getValue()) {
                measure = min;
            }
        }
        if (mMaximum != null) {
            if (!mMaximum.canConvert(measure.getUnit())) {
                return null;
            }
            Measure max = mMaximum.convert(measure.getUnit());
            if (measure.getValue() > max.getValue()) {
                measure = max;
            }
        }
        return measure;
    }
    //endregion

    //region -- cloneable --
    @Override
    public BG_TMeasureFormat clone(){
        try{
            // super.clone copies every field; the number and unit formats are cloned so the copy
            // can be reconfigured on its own, while units, bounds and symbols stay shared.
            BG_TMeasureFormat clone = (BG_TMeasureFormat)super.clone();
            clone.mNumberFormat = (NumberFormat) mNumberFormat.clone();
            clone.mUnitFormat = (UnitFormat)mUnitFormat.clone();
            return clone;
        }catch (Exception ignored){
            throw new InternalError();
        }
    }

    //endregion

    //region -- parse helpers --
    private Measure parseArithmetic(String source, ParsePosition index) {
        // The expression parser must consume all the remaining text. On success, index moves to
        // the end and the error index is cleared. On failure, index stays put, the error index is
        // set from the column the exception reports, and null is returned.
        Parser parser =
                MeasureParser.getInstance(mNumberFormat, mUnitFormatSymbols, mUnit);
        Measure measure = null;
        try {
            measure = (Measure)parser.parse(source.substring(index.getIndex()));
            index.setErrorIndex(-1);
            index.setIndex(source.length());
        } catch (ParserException ignored) {
            index.setErrorIndex(index.getIndex() + ignored.getLocation().column);
        }
        return measure;
    }

    /**
     * Reads a number, skips spaces and tabs, then tries to read a unit from the rest of the text.
     * If no unit parses, or the unit cannot convert to the target unit, the position goes back to
     * just after the number and a unitless measure is returned, leaving the trailing text unread.
     */
    private Measure parseMeasure(String source, ParsePosition index){
        java.lang.Object result = mNumberFormat.parseObject(source, index);

        if (!(result instanceof Number)) {
            return null;
        }
        int pos = index.getIndex();
        parseWhitespace(source, index);
        java.lang.Object unit = mUnitFormat.parseObject(source, index);

        if (!(unit instanceof Unit)) {
            index.setErrorIndex(-1);
            index.setIndex(pos);
            return new Measure(((Number)result).doubleValue(), new Unit());
        }
        if (mUnit != null && !((Unit)unit).canConvert(mUnit)) {
            index.setErrorIndex(-1);
            index.setIndex(pos);
            return new Measure(((Number)result).doubleValue(), new Unit());
        }
        return new Measure(((Number)result).doubleValue(), (Unit)unit);
    }

    /**
     * Advances over spaces and tabs only; any other character, including a newline, stops it.
     */
    private void parseWhitespace(String source, ParsePosition index) {
        int pos = index.getIndex();
        while (pos < source.length()) {
            char letter = source.charAt(pos);
            if (letter != ' ' && letter != '\t') {
                break;
            }
            ++pos;
        }
        index.setIndex(pos);
    }
    //endregion
}
