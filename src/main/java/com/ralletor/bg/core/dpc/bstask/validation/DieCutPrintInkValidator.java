/*
 * Checks the dieCutPrintInk parameter against the press ink names the provider lists for the ink
 * set fixed at construction. An empty string is accepted as is, before the provider is asked.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider2;

import java.util.Collection;
import java.util.Map;

public class DieCutPrintInkValidator extends ParameterValidator<String>
{
    private DFE_IDevCapsProvider2 iDevCapsProvider;
    private String iInkSet;

    public DieCutPrintInkValidator(DFE_IDevCapsProvider2 iDevCapsProvider, String sInkSet)
    {
        super("dieCutPrintInk");
        this.iDevCapsProvider = iDevCapsProvider;
        this.iInkSet = sInkSet;
    }

    @Override
    public String validate(Object oParameter) throws ValidationException
    {
        if ("".equals(oParameter))
        {
            return (String) oParameter;
        }

        Map<String, Collection<String>> inkSetsAndPressInkNames = iDevCapsProvider.getInkSetsAndPressInkNames();
        // The map is fetched anew on each call and looked up by the stored ink set name.
        Collection<String> pressInks = inkSetsAndPressInkNames.get(iInkSet);

        // Matching uses contains, so the parameter must equal an ink name exactly, including
        // letter case.
        if (!pressInks.contains(oParameter))
        {
            throw new ValidationException.InvalidParameterException(oParameter, getParameterName());
        }
        return (String) oParameter;
    }
}
