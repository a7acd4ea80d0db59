package com.ralletor.bg.core.dpc.bstask.validation;

/**
 * Objects which can validate a given pass a {@link Validator}.
 * 
 * A validator verifies the correctness of a passed value.
 * The resolved value is returned.
 *
*/

public interface Validator<T>
{
    /**
     * Check if a value is correct
     *
     * @param value the value to pass
     * @return the resolved value if correct
     * @throws ValidationException if the value could not be passed
     * @throws Resolver.ResolveException
     */
    public T validate(Object value) throws ValidationException, Resolver.ResolveException;
}
