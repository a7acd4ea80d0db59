/*
 * Generic contract that checks an arbitrary object and returns it as a typed value or throws
 * ValidationException.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

public interface Validator<T>
{
    public T validate(Object value)
        throws ValidationException;
}
