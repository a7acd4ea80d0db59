/*
 * Parses a value with IntegerValidator, optionally reading the empty string as 0, then checks it
 * against the inclusive range [min, max]. The empty-is-zero flag lives only in the delegate, and
 * these accessors forward to it.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

public class RangedIntegerValidator extends ParameterValidator<Integer> {
    private final IntegerValidator iDelegate;
    private int iMin;
    private int iMax;

    public RangedIntegerValidator(String pParameterName, int pMin, int pMax) {
        super(pParameterName);
        iDelegate = new IntegerValidator(pParameterName);
        iMin = pMin;
        iMax = pMax;
    }

    public RangedIntegerValidator(String pParameterName, int pMin, int pMax, boolean pEmptyIsZero) {
        super(pParameterName);
        iDelegate = new IntegerValidator(pParameterName, pEmptyIsZero);
        iMin = pMin;
        iMax = pMax;
    }

    /**
     * Keeps the delegate's name in step, so its NotAnInteger errors name the same parameter.
     */
    public void setParameterName(String pParameterName) {
        super.setParameterName(pParameterName);
        iDelegate.setParameterName(getParameterName());
    }

    public boolean isEmptyIsZero() {
        return iDelegate.isEmptyIsZero();
    }

    public void setEmptyIsZero(boolean pEmptyIsZero) {
        iDelegate.setEmptyIsZero(pEmptyIsZero);
    }

    public Integer validate(Object pValue) throws ValidationException.NotAnInteger, ValidationException.OutOfBoundsException, ValidationException.OutOfRangeException {
        Integer value = iDelegate.validate(pValue);

        // Null input passes IntegerValidator as null and is reported here as NotAnInteger, with
        // "null" as the value.
        if (value == null) {
            throw new ValidationException.NotAnInteger("null", getParameterName());
        }

        // Integer.MAX_VALUE as max means no upper limit, so a value below min gets a one-sided
        // OutOfBoundsException. For example, range [1, Integer.MAX_VALUE] with 0 reports the lower
        // bound 1, but [1, 10] with 0 reports OutOfRangeException.
        if (value < iMin) {
            if (iMax < Integer.MAX_VALUE) {
                throw new ValidationException.OutOfRangeException(getParameterName(), value, iMin, iMax);
            } else {
                throw new ValidationException.OutOfBoundsException(getParameterName(), true, value, iMin);

            }
        }

        // The lower side counts as open only when min is -Integer.MAX_VALUE or below.
        if (value > iMax) {
            if (iMin > -Integer.MAX_VALUE) {
                throw new ValidationException.OutOfRangeException(getParameterName(), value, iMin, iMax);
            } else {
                throw new ValidationException.OutOfBoundsException(getParameterName(), false, value, iMax);
            }
        }

        return value;
    }
}
