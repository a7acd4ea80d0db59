/*
 * Turns a parameter value into a Double in the configured unit, parsing strings with the measure
 * parser built for that unit.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.MeasureParser;
import com.dorviza.core.measure.Unit;

import org.codehaus.jparsec.error.ParserException;

public class MeasureValidator extends ParameterValidator<Double> {
    private final Unit iUnit;

    public MeasureValidator(String parameterName, Unit unit) {
        super(parameterName);
        iUnit = unit;
    }

    /**
     * A parsed string with a scalar unit keeps its number, and one in a convertible unit is
     * converted to the configured unit. Otherwise the raw string is retried as a plain double.
     * Non-string input is cast, so a Double passes, null returns null and an Integer raises
     * ClassCastException. Parse, number and cast failures all become NotADouble.
     */
    public Double validate(Object pValue) throws ValidationException.NotADouble {
        Double result = null;
        try {
            if (pValue instanceof String) {
                Measure measure = MeasureParser.getInstance(iUnit).parse((String) pValue);
                if (measure.getUnit().isScalar()) {
                    result = measure.getValue();
                } else if (measure.canConvert(iUnit)) {
                    result = measure.convert(iUnit).getValue();
                } else {
                    result = Double.valueOf((String) pValue);
                }
            } else {
                result = (Double) pValue;
            }
        } catch (ParserException e) {
            throw new ValidationException.NotADouble(pValue, getParameterName(), e);
        } catch (NumberFormatException e) {
            throw new ValidationException.NotADouble(pValue, getParameterName(), e);
        } catch (ClassCastException e) {
            throw new ValidationException.NotADouble(pValue, getParameterName(), e);
        }

        return result;
    }
}
