/*
 * Parses a value as a measure in the given unit through MeasureValidator, then checks it against
 * the inclusive range [min, max]. RepeatLengthValidator and RepeatWidthValidator build one in
 * millimetres on each call.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.dorviza.core.measure.Unit;

public class RangedMeasureValidator extends ParameterValidator<Double> {
    private final MeasureValidator iDelegate;
    private double iMin;
    private double iMax;

    public RangedMeasureValidator(String pParameterName, Unit pUnit, double pMin, double pMax) {
        super(pParameterName);
        iDelegate = new MeasureValidator(pParameterName, pUnit);
        iMin = pMin;
        iMax = pMax;
    }

    /**
     * Keeps the delegate's name in step, so its NotADouble errors name the same parameter.
     */
    public void setParameterName(String pParameterName) {
        super.setParameterName(pParameterName);
        iDelegate.setParameterName(getParameterName());
    }

    public Double validate(Object pValue) throws ValidationException.NotADouble, ValidationException.OutOfBoundsException, ValidationException.OutOfRangeException {
        Double value = iDelegate.validate(pValue);
        // Null input returns null from MeasureValidator and is reported here as NotADouble, with
        // "null" as the value.
        if (value == null) {
            throw new ValidationException.NotADouble("null", getParameterName());
        }

        // A limit of Double.MAX_VALUE, or its negative, marks an open side and selects
        // OutOfBoundsException. With [0, Double.MAX_VALUE], -1 reports the lower bound 0, while
        // [0, 320] with 400 gives OutOfRangeException.
        if (value < iMin) {
            if (iMax < Double.MAX_VALUE) {
                throw new ValidationException.OutOfRangeException(getParameterName(), value, iMin, iMax);
            } else {
                throw new ValidationException.OutOfBoundsException(getParameterName(), true, value, iMin);
            }
        }

        if (value > iMax) {
            if (iMin > -Double.MAX_VALUE) {
                throw new ValidationException.OutOfRangeException(getParameterName(), value, iMin, iMax);
            } else {
                throw new ValidationException.OutOfBoundsException(getParameterName(), false, value, iMax);
            }
        }

        return value;
    }
}
