package com.ralletor.bg.core.dpc.bstask.validation;

/**
 * This is a validator, which does no validation at all.
 * Use this validator only for compound parameters (arrays, hashtables, objects),
 * which will be passed to the DFE directly.
 * 
 */
public class SimpleValidator<T> extends ParameterValidator<T>
{

    /**
     * @param parameterName
     * @see ParameterValidator#ParameterValidator(String)
     */
    public SimpleValidator(String parameterName)
    {
        super(parameterName);
    }

    @Override
    public T validate(Object parameter) throws ValidationException.InvalidParameterException
    {
        // The value is returned unchanged, null included. The cast is unchecked, so the type is
        // only checked where the result is used as T.
        return (T)parameter;
    }

}
