/*
 * Validates the "inkSet" parameter against the ink sets the device-capabilities provider lists.
 * The no-argument constructor leaves the provider null, so setProvider must be called before
 * getAllowedValues runs.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;

import java.util.Collection;

public class InkSetValidator extends CollectionValidator<String> {
    private DFE_IDevCapsProvider iProvider;

    public InkSetValidator() {
        this((DFE_IDevCapsProvider) null);
    }

    public InkSetValidator(DFE_IDevCapsProvider aProvider) {
        super("inkSet");
        iProvider = aProvider;
    }

    public DFE_IDevCapsProvider getProvider() {
        return iProvider;
    }

    public void setProvider(DFE_IDevCapsProvider pProvider) {
        iProvider = pProvider;
    }

    protected Collection<String> getAllowedValues() {
        return iProvider.getInkSets();
    }
}
