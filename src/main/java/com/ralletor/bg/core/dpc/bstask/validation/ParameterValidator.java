/*
 * Base validator holding the parameter name used in error reports; subclasses with a delegate
 * override setParameterName to keep both names in step.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

public abstract class ParameterValidator<T> implements Validator<T> {
    private String iParameterName;

    public ParameterValidator(String pParameterName) {
        iParameterName = pParameterName;
    }

    public String getParameterName() {
        return iParameterName;
    }

    public void setParameterName(String pParameterName) {
        iParameterName = pParameterName;
    }
}
