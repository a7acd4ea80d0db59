package com.ralletor.bg.core.dpc.bstask.validation;

/**
 * Validates string parameters with a restricted set of illegal characters
 * 
 */
public class RestrictedStringValidator extends ParameterValidator<String>
{
    private final SimpleValidator<String> iDelegate;
    private char[] iIllegalCharacters;

    /**
     * @param parameterName
     * @param illegalCharacters an array of characters which are illegal 
     * @see ParameterValidator#ParameterValidator(String)
     */
    public RestrictedStringValidator(String parameterName, char[] illegalCharacters)
    {
        super(parameterName);
        iDelegate = new SimpleValidator<String>(parameterName);
        this.iIllegalCharacters = illegalCharacters;
    }

    public void setParameterName(String parameterName)
    {
        super.setParameterName(parameterName);
        // Copies the name back from this validator so the delegate never keeps an old name after a
        // rename.
        iDelegate.setParameterName(getParameterName());
    }

    /**
     * @throws ValidationException.InvalidParameterException if the object is not a String
     * @throws ValidationException.InvalidCharacterException if the string contains an illegal character
     */
    public String validate(Object parameter) throws ValidationException.InvalidParameterException, ValidationException.InvalidCharacterException
    {
        if (parameter != null && !(parameter instanceof String))
        {
            throw new ValidationException.NotAString(String.valueOf(parameter), getParameterName());
        }
        String value = iDelegate.validate(parameter);
        // The delegate accepts anything, so a null parameter is rejected here as NotAString with
        // the text "null".
        if (value == null)
        {
            throw new ValidationException.NotAString("null", getParameterName());
        }
        if (iIllegalCharacters != null)
        {
            // Characters are checked in array order, so the first listed illegal character that
            // occurs is the one reported. A null array skips the check.
            for (char illegalCharacter : iIllegalCharacters)
            {
                if (value.indexOf(illegalCharacter) != -1)
                {
                    throw new ValidationException.InvalidCharacterException(getParameterName(), value, illegalCharacter, iIllegalCharacters);
                }
            }
        }
        return value;
    }

}
