package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider2;

/**
 * Checks if the value is an empty string or the name of a predefined <code>StepAndRepeat</code> template in DFE
 */
public class StepAndRepeatTemplateNameValidator extends ParameterValidator<String>
{

    private final DFE_IDevCapsProvider2 iDevCapsProvider;

    /**
     * @param parameterName
     * @param devCapsProvider
     */
    public StepAndRepeatTemplateNameValidator(String parameterName, DFE_IDevCapsProvider2 devCapsProvider)
    {
        super(parameterName);
        iDevCapsProvider = devCapsProvider;
    }

    /**
     * Constructor which uses the default name 'stepAndRepeatTemplateName'
     * @see ParameterValidator#ParameterValidator(String)
     */
    public StepAndRepeatTemplateNameValidator(DFE_IDevCapsProvider2 devCapsProvider)
    {
        super("stepAndRepeatTemplateName");
        iDevCapsProvider = devCapsProvider;
    }

    /**
     * @throws ValidationException.InvalidParameterException if the parameter (case sensitive) is
     *         neither an empty string, nor a valid template name
     */
    public String validate(Object parameter) throws ValidationException
    {
        // An empty string is accepted without asking the provider, so it passes even when no
        // templates are defined.
        if ("".equals(parameter))
        {
            return (String) parameter;
        }
        // Membership uses the returned collection's contains, so the name must match exactly. The
        // provider is queried on every call.
        if (iDevCapsProvider.getSnRTemplateNames().contains(parameter))
        {
            return (String) parameter;
        }
        throw new ValidationException.InvalidParameterException(parameter, getParameterName());
    }

}
