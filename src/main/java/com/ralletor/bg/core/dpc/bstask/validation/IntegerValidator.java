/*
 * Turns a parameter value into an Integer, accepting Integer objects or decimal strings, with an
 * option to read the empty string as 0.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

public class IntegerValidator extends ParameterValidator<Integer> {
    private boolean iEmptyIsZero = false;

    public IntegerValidator(String pParameterName) {
        super(pParameterName);
    }

    public IntegerValidator(String pParameterName, boolean pEmptyIsZero) {
        super(pParameterName);
        iEmptyIsZero = pEmptyIsZero;
    }

    public boolean isEmptyIsZero() {
        return iEmptyIsZero;
    }

    public void setEmptyIsZero(boolean pEmptyIsZero) {
        iEmptyIsZero = pEmptyIsZero;
    }

    /**
     * The empty-string check comes first because Integer.valueOf("") would throw. Null passes the
     * cast and returns null. A Long or other type raises ClassCastException, and text such as
     * "12a" raises NumberFormatException; both are reported as NotAnInteger.
     */
    public Integer validate(Object pValue) throws ValidationException.NotAnInteger {
        Integer result = null;
        try {
            if (iEmptyIsZero && "".equals(pValue)) {
                result = 0;

            } else if (pValue instanceof String) {
                result = Integer.valueOf((String) pValue);

            } else {
                result = (Integer) pValue;
            }
        } catch (NumberFormatException e) {
            throw new ValidationException.NotAnInteger(pValue, getParameterName(), e);
        } catch (ClassCastException e) {
            throw new ValidationException.NotAnInteger(pValue, getParameterName(), e);
        }
        return result;
    }
}
