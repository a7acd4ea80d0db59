/*
 * Parses a value with DoubleValidator, then checks it against the inclusive range [min, max].
 */
package com.ralletor.bg.core.dpc.bstask.validation;

public class RangedDoubleValidator extends ParameterValidator<Double> {
    private final DoubleValidator iDelegate;
    private double iMin;
    private double iMax;

    public RangedDoubleValidator(String pParameterName, double pMin, double pMax) {
        super(pParameterName);
        iDelegate = new DoubleValidator(pParameterName);
        iMin = pMin;
        iMax = pMax;
    }

    /**
     * Keeps the delegate's name equal to this one, so errors from either carry the same parameter
     * name.
     */
    public void setParameterName(String pParameterName) {
        super.setParameterName(pParameterName);
        iDelegate.setParameterName(getParameterName());
    }

    public Double validate(Object pValue) throws ValidationException.NotADouble, ValidationException.OutOfBoundsException, ValidationException.OutOfRangeException {
        Double value = iDelegate.validate(pValue);
        if (value == null) {
            throw new ValidationException.NotADouble("null", getParameterName());
        }

        // A limit of Double.MAX_VALUE marks an open side and selects the one-sided
        // OutOfBoundsException. With min 0 and max Double.MAX_VALUE, -5 reports a lower bound of
        // 0; with max 100, it reports OutOfRangeException with both limits.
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
