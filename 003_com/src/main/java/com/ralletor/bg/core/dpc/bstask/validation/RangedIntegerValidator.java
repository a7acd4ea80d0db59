/*
 * Checks that a parameter value is an integer within inclusive limits. An IntegerValidator that
 * carries the same parameter name does the conversion, and this class then compares the result
 * with the limits. The exception it throws depends on whether the opposite limit counts as open.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

public class RangedIntegerValidator extends ParameterValidator<Integer>
{
    private final IntegerValidator iDelegate;
    private int iMin;
    private int iMax;
    
    public RangedIntegerValidator(String parameterName,int min,int max)
    {
        super(parameterName);
        iDelegate = new IntegerValidator(parameterName);
        iMin = min;
        iMax = max;
    }

    @Override
    public void setParameterName(String parameterName)
    {
        super.setParameterName(parameterName);
        // Passes the stored name on so that exceptions from the delegate report the same parameter
        // name as this validator.
        iDelegate.setParameterName(getParameterName());
    }

    
    
    @Override
    public Integer validate(Object o) throws ValidationException.NotAnInteger,
            ValidationException.OutOfBoundsException, ValidationException.OutOfRangeException
    {
        Integer i = iDelegate.validate(o);
        
        // A null from the delegate is reported as not an integer, with the text "null" as the
        // offending value.
        if( i==null )
            throw new ValidationException.NotAnInteger("null",getParameterName());
        
        
        if( i<iMin )
        {
            // A maximum below Integer.MAX_VALUE means both limits apply, so a range error is
            // thrown. With min 1, max Integer.MAX_VALUE and value 0, only a lower bound exists, so
            // OutOfBoundsException is thrown with the flag true and limit 1.
            if( iMax<Integer.MAX_VALUE )
                throw new ValidationException.OutOfRangeException(getParameterName(),
                                                              i,iMin,iMax);
            throw new ValidationException.OutOfBoundsException(getParameterName(), true,
                                                               i,iMin);
        }
        if( i>iMax )
        {
            // The comparison is with -Integer.MAX_VALUE, so a minimum equal to that or to
            // Integer.MIN_VALUE counts as no lower limit, and OutOfBoundsException is thrown with
            // the flag false.
            if( iMin>(-Integer.MAX_VALUE) )        
                throw new ValidationException.OutOfRangeException(getParameterName(),
                                                                  i,iMin,iMax);
            throw new ValidationException.OutOfBoundsException(getParameterName(), false,
                                                               i,iMax);
        }
        return i;
    }
    
}
