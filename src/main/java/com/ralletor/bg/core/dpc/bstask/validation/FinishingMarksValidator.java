/*
 * Validates the finishingMarks parameter against the finishing mark names a device-capabilities
 * provider offers for the current step-and-repeat setting. An empty string is accepted without
 * asking the provider; any other value goes through the collection check. A DFE_IDevCapsProvider2
 * provider is queried with the workflow type and returns mark objects, whose names are collected;
 * any other provider returns the names directly. getFinishingMark finds a single mark object by
 * name, and only for the first kind of provider.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IFinishingMark;

import java.util.ArrayList;
import java.util.Collection;

public class FinishingMarksValidator extends CollectionValidator<String>
{
    /**
     * Read on every lookup, so changing it through the setter changes the allowed marks for later
     * validations.
     */
    private boolean iStepAndRepeat;
    private DFE_IDevCapsProvider iProvider;
    private final String iWorkflowType;

    public FinishingMarksValidator()
    {
        // Defaults to step-and-repeat and no provider. Non-empty values need a provider, because
        // getAllowedValues calls it.
        this(true, (DFE_IDevCapsProvider) null);
    }

    public FinishingMarksValidator(boolean pStepAndRepeat)
    {
        this(pStepAndRepeat, (DFE_IDevCapsProvider) null);
    }

    public FinishingMarksValidator(boolean pStepAndRepeat, DFE_IDevCapsProvider pProvider)
    {
        this(pStepAndRepeat, pProvider, "classicWorkflow");
    }
    
    public FinishingMarksValidator(boolean pStepAndRepeat, DFE_IDevCapsProvider pProvider, String pWorkflowType)
    {
        super("finishingMarks");
        this.iStepAndRepeat = pStepAndRepeat;
        this.iProvider = pProvider;
        this.iWorkflowType = pWorkflowType;
    }
    
    public boolean isStepAndRepeat()
    {
        return iStepAndRepeat;
    }

    public void setStepAndRepeat(boolean stepAndRepeat)
    {
        this.iStepAndRepeat = stepAndRepeat;
    }

    public DFE_IDevCapsProvider getProvider()
    {
        return iProvider;
    }

    public void setProvider(DFE_IDevCapsProvider provider)
    {
        this.iProvider = provider;
    }

    @Override
    public String validate(Object oParameter) throws ValidationException.InvalidParameterException
    {
        // An empty string is accepted before the provider is consulted.
        if ("".equals(oParameter))
        {
            return (String) oParameter;
        }
        else
        {
            return super.validate(oParameter);
        }
    }

    DFE_IFinishingMark getFinishingMark(String name)
    {
        // Returns null for other provider kinds or when no mark has exactly this name. If names
        // repeat, the first match wins.
        if (iProvider instanceof DFE_IDevCapsProvider2) {
            Collection<? extends DFE_IFinishingMark> vFinishingMarks = ((DFE_IDevCapsProvider2)iProvider).getFinishingMarks(isStepAndRepeat(), iWorkflowType);
            for (DFE_IFinishingMark fm : vFinishingMarks) {
                if (fm.getName().equals(name)) {
                   return fm; 
                }
            }
        }
        return null;
    }

    @Override
    protected Collection<String> getAllowedValues()
    {
        Collection<String> vRet = null;
        if (iProvider instanceof DFE_IDevCapsProvider2) {
            Collection<? extends DFE_IFinishingMark> vFinishingMarks = ((DFE_IDevCapsProvider2)iProvider).getFinishingMarks(isStepAndRepeat(), iWorkflowType);
            vRet = new ArrayList<String>(vFinishingMarks.size());
            for (DFE_IFinishingMark fm : vFinishingMarks) {
                vRet.add(fm.getName());
            }
        }
        else
        {
            // Other providers return the names directly and take no workflow type.
            vRet = iProvider.getFinishingMarks(isStepAndRepeat());
        }
        
        return vRet;
    }
}
