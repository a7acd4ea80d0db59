/*
 * Validates the colorStrategy parameter against the names of the color strategies a
 * device-capabilities provider reports. The allowed names are rebuilt on every validation from the
 * current provider, ink set and workflow type, so setters called between validations change what
 * is accepted. A DFE_IDevCapsProvider2 provider is asked with the workflow type; any other
 * provider is asked without it.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IColorStrategy;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider2;

import java.util.ArrayList;
import java.util.Collection;

public class ColorStrategyValidator extends CollectionValidator<String>
{
    private DFE_IDevCapsProvider iProvider;
    /**
     * Null means no ink set filter, so all color strategies are requested.
     */
    private String iInkSet = null;
    private String iWorkflowType;

    public ColorStrategyValidator()
    {
        this((DFE_IDevCapsProvider) null);
    }

    public ColorStrategyValidator(DFE_IDevCapsProvider iProvider)
    {
        // Workflow type used when none is given.
        this(iProvider, "classicWorkflow");
    }
    
    public ColorStrategyValidator(DFE_IDevCapsProvider iProvider, String iWorkflowType)
    {
        super("colorStrategy");
        this.iProvider = iProvider;
        this.iWorkflowType = iWorkflowType;
    }

    public DFE_IDevCapsProvider getProvider()
    {
        return iProvider;
    }

    public void setProvider(DFE_IDevCapsProvider iProvider)
    {
        this.iProvider = iProvider;
    }

    public String getInkSet()
    {
        return iInkSet;
    }

    public void setInkSet(String sInkSet)
    {
        this.iInkSet = sInkSet;
    }

    @Override
    protected Collection<String> getAllowedValues()
    {
        Collection<? extends DFE_IColorStrategy> vColorStrategies;
        
        if (iProvider instanceof DFE_IDevCapsProvider2) {
            vColorStrategies = (iInkSet == null) ? ((DFE_IDevCapsProvider2)iProvider).getAllColorStrategies(iWorkflowType) : ((DFE_IDevCapsProvider2)iProvider).getColorStrategies(iInkSet, iWorkflowType);
        } else {
            vColorStrategies = (iInkSet == null) ? iProvider.getAllColorStrategies() : iProvider.getColorStrategies(iInkSet);
        }
            
        // A null result from the provider is passed on as null, which CollectionValidator turns
        // into a rejection.
        if (vColorStrategies == null)
            return null;
        
        // Only the names are kept, so a parameter is accepted when it equals a strategy name.
        Collection<String> vRet = new ArrayList<String>(vColorStrategies.size());
        for (DFE_IColorStrategy cs : vColorStrategies)
        {
            vRet.add(cs.getName());
        }
        return vRet;
    }
}
