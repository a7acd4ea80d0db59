/*
 * Base class for validators whose accepted values are a collection supplied by the subclass.
 * validate asks for that collection on every call, so a subclass can build it from its current
 * state.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import java.util.Collection;

public abstract class CollectionValidator<T> extends ParameterValidator<T>
{
    public CollectionValidator(String sParameterName)
    {
        super(sParameterName);
    }

    protected abstract Collection<T> getAllowedValues();

    @SuppressWarnings("unchecked")
    @Override
    public T validate(Object oParameter) throws ValidationException.InvalidParameterException
    {
        T tParameter = null;
        Collection<T> vAllowedValues = getAllowedValues();
        // A null collection is a failure and is reported with a null value, not with the offered
        // parameter.
        if (vAllowedValues == null)
        {
            throw new ValidationException.InvalidParameterException(null, getParameterName());
        }
        // Matching relies on contains, so equality decides: the string "1" does not match an
        // Integer 1. A matched parameter is returned as the same object.
        if (vAllowedValues.contains(oParameter))
        {
            tParameter = (T) oParameter;
        }
        else
        {
            throw new ValidationException.InvalidParameterException(oParameter, getParameterName());
        }
        return tParameter;
    }
}
