/*
 * Accepts a parameter only when it appears in the collection given at construction. The membership
 * test and the error come from CollectionValidator.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import java.util.Collection;

public class AllowedValuesValidator<T> extends CollectionValidator<T>
{
    private Collection<T> iAllowedValues;

    public AllowedValuesValidator(String sParameterName, Collection<T> vAllowedValues)
    {
        super(sParameterName);
        iAllowedValues = vAllowedValues;
    }

    @Override
    public Collection<T> getAllowedValues()
    {
        return iAllowedValues;
    }

    /**
     * The new collection applies from the next validate call, because validation fetches it again
     * each time; null makes every later validation fail.
     */
    public void setAllowedValues(Collection<T> vAllowedValues)
    {
        iAllowedValues = vAllowedValues;
    }
}
