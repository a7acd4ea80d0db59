/*
 * Converts a parameter to Boolean. Strings are parsed and other values are cast; a failed cast is
 * reported as an invalid parameter under this validator's name.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

public class BooleanValidator extends ParameterValidator<Boolean>
{
    public BooleanValidator(String sParameterName)
    {
        super(sParameterName);
    }

    @Override
    public Boolean validate(Object oParameter) throws ValidationException.InvalidParameterException
    {
        Boolean rValue = null;
        try
        {
            if (oParameter instanceof String)
            {
                // Boolean.valueOf never fails on a string: only "true", in any letter case, gives
                // true, so "yes" or "1" becomes false.
                rValue = Boolean.valueOf(((String) oParameter));
            }
            else
            {
                // A null parameter passes the cast and is returned as null.
                rValue = (Boolean) oParameter;
            }
        }
        catch (ClassCastException e)
        {
            throw new ValidationException.InvalidParameterException(oParameter, getParameterName(), e);
        }
        return rValue;
    }
}
