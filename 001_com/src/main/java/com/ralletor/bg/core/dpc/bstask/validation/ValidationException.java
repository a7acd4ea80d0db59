/*
 * Defines the checked exceptions that parameter validators throw when a value is rejected. Each
 * subclass stores the rejected value and the parameter name, and builds its message from them in
 * the constructor, so callers can either show getMessage() or read the fields through getters.
 * InvalidParameterException is the base of the type-specific failures, so catching it also catches
 * FileSpecNotFound, NotAnInteger, NotADouble and NotAString. The nested classes are static, so
 * each can be created without an enclosing ValidationException.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

public class ValidationException extends Exception
{

    public ValidationException()
    {
        super();
    }

    /**
     * @param message
     * @param cause
     */
    public ValidationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * @param message
     */
    public ValidationException(String message)
    {
        super(message);
    }

    /**
     * @param cause
     */
    public ValidationException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Adds no fields of its own; only the exception type tells callers which kind of failure
     * occurred.
     */
    public static class MultipleInputsNotSupportedException extends ValidationException
    {

        public MultipleInputsNotSupportedException()
        {
            super();
        }

        /**
         * @param message
         * @param cause
         */
        public MultipleInputsNotSupportedException(String message, Throwable cause)
        {
            super(message, cause);
        }

        /**
         * @param message
         */
        public MultipleInputsNotSupportedException(String message)
        {
            super(message);
        }

        /**
         * @param cause
         */
        public MultipleInputsNotSupportedException(Throwable cause)
        {
            super(cause);
        }

    }

    public static class OutOfBoundsException extends ValidationException
    {
        /**
         * Chooses the wording of the message: true means the value lies below boundsValue, and
         * false means it lies above it.
         */
        private final boolean iTooSmall;
        private final Object iValue;
        private final Object iBoundsValue;
        private final String iParameterName;

        public OutOfBoundsException(String parameterName, boolean tooSmall, Object value, Object boundsValue)
        {
            // String.valueOf turns a null value or bound into the text "null" instead of throwing.
            // For example, ("copies", true, 0, 1) gives "copies(0) must be larger than 1".
            super(parameterName + "(" + String.valueOf(value) + ") must be " + (tooSmall ? "larger" : "smaller") + " than "
                    + String.valueOf(boundsValue));
            iTooSmall = tooSmall;
            iValue = value;
            iBoundsValue = boundsValue;
            iParameterName = parameterName;
        }

        /**
         * @return Returns the tooSmall.
         */
        public boolean isTooSmall()
        {
            return iTooSmall;
        }

        /**
         * @return Returns the value.
         */
        public Object getValue()
        {
            return iValue;
        }

        /**
         * @return Returns the boundsValue.
         */
        public Object getBoundsValue()
        {
            return iBoundsValue;
        }

        /**
         * @return Returns the parameterName.
         */
        public String getParameterName()
        {
            return iParameterName;
        }

    }

    /**
     * Unlike OutOfBoundsException, which reports one violated bound, this exception carries both
     * ends of the allowed range.
     */
    public static class OutOfRangeException extends ValidationException
    {
        private final String iParameterName;
        private final Object iValue;
        private final Object iMinValue;
        private final Object iMaxValue;

        public OutOfRangeException(String parameterName, Object value, Object minValue, Object maxValue)
        {
            // There is no space after the colon, and min and max are separated by a single space.
            // For example, ("dpi", 5000, 72, 2400) gives "dpi(5000) is out of range:72 2400".
            super(parameterName + "(" + String.valueOf(value) + ") is out of range:" + String.valueOf(minValue) + " " + String.valueOf(maxValue));
            iParameterName = parameterName;
            iValue = value;
            iMinValue = minValue;
            iMaxValue = maxValue;
        }

        /**
         * @return Returns the parameterName.
         */
        public String getParameterName()
        {
            return iParameterName;
        }

        /**
         * @return Returns the value.
         */
        public Object getValue()
        {
            return iValue;
        }

        /**
         * @return Returns the minValue.
         */
        public Object getMinValue()
        {
            return iMinValue;
        }

        /**
         * @return Returns the maxValue.
         */
        public Object getMaxValue()
        {
            return iMaxValue;
        }

    }

    public static class InvalidCharacterException extends ValidationException
    {
        private final String iParameterName;
        private final String iValue;
        private final char iIllegalCharacter;
        /**
         * Holds the same array reference the caller passed in; getIllegalCharacters returns that
         * reference and does not copy it.
         */
        private final char[] iIllegalCharacters;

        /**
         * @param parameterName
         * @param value the value which could not be validated
         * @param illegalCharacter the character which triggers this exception
         * @param illegalCharacters the array of all illegal characters
         */
        public InvalidCharacterException(String parameterName, String value, char illegalCharacter, char[] illegalCharacters)
        {
            // new String(illegalCharacters) joins the characters with no separator, and it throws
            // NullPointerException if the array is null, so callers must pass a non-null array.
            // For example, ("name", "a/b", '/', {'/', ':'}) gives "Illegal character (/) in name
            // (a/b): /: are illegal characters".
            super("Illegal character (" + illegalCharacter + ") in " + parameterName + " ("+value+"): " + new String(illegalCharacters) + " are illegal characters");
            iParameterName = parameterName;
            iValue = value;
            iIllegalCharacter = illegalCharacter;
            iIllegalCharacters = illegalCharacters;
        }

        /**
         * @return Returns the parameterName.
         */
        public String getParameterName()
        {
            return iParameterName;
        }

        /**
         * @return Returns the value.
         */
        public String getValue()
        {
            return iValue;
        }

        /**
         * @return Returns the illegalCharacter.
         */
        public char getIllegalCharacter()
        {
            return iIllegalCharacter;
        }

        /**
         * @return Returns the illegalCharacters.
         */
        public char[] getIllegalCharacters()
        {
            return iIllegalCharacters;
        }

    }

    /**
     * The stored parameter is the raw object as received, so getParameter may return a non-String.
     * RestrictedStringValidator passes String.valueOf(parameter), or the text "null", instead.
     */
    public static class InvalidParameterException extends ValidationException
    {
    
        private final Object iParameter;
        private final String iParameterName;

        public InvalidParameterException(Object parameter, String parameterName)
        {
            // String concatenation prints a null parameter as "null". For example, ("A4x",
            // "substrate") gives "A4x is not a valid substrate".
            super(parameter + " is not a valid " + parameterName);
            iParameter = parameter;
            iParameterName = parameterName;
        }

        /**
         * Keeps the underlying failure as the cause. VariableDataValidator uses this constructor
         * to wrap the ClassCastException raised when its input is not a Vector.
         */
        public InvalidParameterException(Object parameter, String parameterName, Throwable cause)
        {
            super(parameter + " is not a valid " + parameterName, cause);
            iParameter = parameter;
            iParameterName = parameterName;
        }

        public Object getParameter()
        {
            return iParameter;
        }

        public String getParameterName()
        {
            return iParameterName;
        }

    }

    public static class FileSpecNotFound extends InvalidParameterException
    {
        public FileSpecNotFound(Object parameter, String parameterName)
        {
            super(parameter, parameterName);
        }
        public FileSpecNotFound(Object parameter, String parameterName, Throwable cause)
        {
            super(parameter, parameterName, cause);
        }
    }
    
    public static class NotAnInteger extends InvalidParameterException
    {
        public NotAnInteger(Object parameter, String parameterName)
        {
            super(parameter, parameterName);
        }
        public NotAnInteger(Object parameter, String parameterName, Throwable cause)
        {
            super(parameter, parameterName, cause);
        }
    }
    
    public static class NotADouble extends InvalidParameterException
    {
        public NotADouble(Object parameter, String parameterName)
        {
            super(parameter, parameterName);
        }
        public NotADouble(Object parameter, String parameterName, Throwable cause)
        {
            super(parameter, parameterName, cause);
        }
    }
    
    public static class NotAString extends InvalidParameterException
    {
        public NotAString(Object parameter, String parameterName)
        {
            super(parameter, parameterName);
        }
        public NotAString(Object parameter, String parameterName, Throwable cause)
        {
            super(parameter, parameterName, cause);
        }
    }
}
