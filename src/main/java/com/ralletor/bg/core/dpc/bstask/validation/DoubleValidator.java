/*
 * Converts a parameter to Double. Strings are parsed and other values are cast; either failure
 * becomes NotADouble, which keeps the original cause.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

public class DoubleValidator extends ParameterValidator<Double>
{
    public DoubleValidator(String sParameterName)
    {
        super(sParameterName);
    }

    @Override
    public Double validate(Object oParameter) throws ValidationException.NotADouble
    {
        Double dRet = null;
        try
        {
            if (oParameter instanceof String)
            {
                // Double.valueOf ignores leading and trailing whitespace and accepts exponents, so
                // "1e3" gives 1000.0.
                dRet = Double.valueOf((String) oParameter);
            }
            else
            {
                // Only Double instances pass this cast, so an Integer 5 is rejected. A null
                // parameter is returned as null.
                dRet = (Double) oParameter;
            }
        }
        catch (NumberFormatException e)
        {
            throw new ValidationException.NotADouble(oParameter, getParameterName(), e);
        }
        catch(ClassCastException e)
        {
            throw new ValidationException.NotADouble(oParameter, getParameterName(), e);
        }
        return dRet;
    }
}
