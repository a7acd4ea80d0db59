/*
 * Defines the checked exceptions the validators throw: a base ValidationException and nested
 * subclasses that keep the rejected value and the parameter name for callers.
 * InvalidParameterException is the parent of the type-specific failures (file spec, integer,
 * double, string), so one catch of it covers them all. The range, bounds, illegal-character and
 * multiple-input failures extend the base directly. Each subclass builds its message in its
 * constructor from its arguments.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

public class ValidationException extends Exception {

    /**
     * The message is the parameter followed by the name, for example "abc is not a valid copies".
     * A null parameter prints as "null".
     */
    public static class InvalidParameterException extends ValidationException {

        private final Object iParameter;
        private final String iParameterName;

        public InvalidParameterException(Object pParameter, String pParameterName) {
            super(pParameter + " is not a valid " + pParameterName);
            iParameter = pParameter;
            iParameterName = pParameterName;
        }

        public InvalidParameterException(Object pParameter, String pParameterName, Throwable pCause) {
            super(pParameter + " is not a valid " + pParameterName, pCause);
            iParameter = pParameter;
            iParameterName = pParameterName;
        }

        public Object getParameter() {
            return iParameter;
        }

        public String getParameterName() {
            return iParameterName;
        }
    }
    
    /**
     * Adds no state. It only lets callers catch a missing file spec apart from other invalid
     * parameters.
     */
    public static class FileSpecNotFound extends InvalidParameterException {
        public FileSpecNotFound(Object pParameter, String pParameterName) {
            super(pParameter, pParameterName);
        }

        public FileSpecNotFound(Object pParameter, String pParameterName, Throwable pCause) {
            super(pParameter, pParameterName, pCause);
        }
    }

    /**
     * NotAnInteger, NotADouble and NotAString share the parent's message and fields. Only the type
     * tells the failures apart.
     */
    public static class NotAnInteger extends InvalidParameterException {

        public NotAnInteger(Object pParameter, String pParameterName) {
            super(pParameter, pParameterName);
        }

        public NotAnInteger(Object pParameter, String pParameterName, Throwable pCause) {
            super(pParameter, pParameterName, pCause);
        }
    }

    public static class NotADouble extends InvalidParameterException {

        public NotADouble(Object pParameter, String pParameterName) {
            super(pParameter, pParameterName);
        }

        public NotADouble(Object pParameter, String pParameterName, Throwable pCause) {
            super(pParameter, pParameterName, pCause);
        }
    }

    public static class NotAString extends InvalidParameterException {

        public NotAString(Object pParameter, String pParameterName) {
            super(pParameter, pParameterName);
        }

        public NotAString(Object pParameter, String pParameterName, Throwable pCause) {
            super(pParameter, pParameterName, pCause);
        }
    }

    public static class InvalidCharacterException extends ValidationException {

        private final String iParameterName;
        private final String iValue;
        private final char iIllegalCharacter;
        /**
         * Holds the array reference that was passed in, not a copy, and the getter returns that
         * same array.
         */
        private final char[] iIllegalCharacters;

        public InvalidCharacterException(String pParameterName, String pValue, char pIllegalCharacter, char[] pIllegalCharacters) {
            // The illegal characters are joined with no separator. For example, name "jobName",
            // value "a/b", character '/' and set {'/', ':'} give "Illegal character (/) in jobName
            // (a/b): /: are illegal characters".
            super("Illegal character (" + pIllegalCharacter + ") in " + pParameterName + " (" + pValue + "): " +
                new String(pIllegalCharacters) + " are illegal characters");
            iParameterName = pParameterName;
            iValue = pValue;
            iIllegalCharacter = pIllegalCharacter;
            iIllegalCharacters = pIllegalCharacters;
        }

        public String getParameterName() {
            return iParameterName;
        }

        public String getValue() {
            return iValue;
        }

        public char getIllegalCharacter() {
            return iIllegalCharacter;
        }

        public char[] getIllegalCharacters() {
            return iIllegalCharacters;
        }
    }

    /**
     * Reports a value outside a two-sided range and keeps both limits as Objects.
     */
    public static class OutOfRangeException extends ValidationException {

        private final String iParameterName;
        private final Object iValue;
        private final Object iMinValue;
        private final Object iMaxValue;

        public OutOfRangeException(String pParameterName, Object pValue, Object pMinValue, Object pMaxValue) {
            // Example: "copies(0) is out of range:1 99". There is no space after the colon, and
            // the limits are separated by a single space.
            super(pParameterName + "(" + pValue + ") is out of range:" + pMinValue + " " + pMaxValue);
            iParameterName = pParameterName;
            iValue = pValue;
            iMinValue = pMinValue;
            iMaxValue = pMaxValue;
        }

        public String getParameterName() {
            return iParameterName;
        }

        public Object getValue() {
            return iValue;
        }

        public Object getMinValue() {
            return iMinValue;
        }

        public Object getMaxValue() {
            return iMaxValue;
        }
    }

    /**
     * Reports a breach of only one limit. tooSmall says which side was crossed.
     */
    public static class OutOfBoundsException extends ValidationException {

        private final boolean iTooSmall;
        private final Object iValue;
        private final Object iBoundsValue;
        private final String iParameterName;

        public OutOfBoundsException(String parameterName, boolean tooSmall, Object value, Object boundsValue) {
            // With tooSmall true the text says "larger", for example "width(-1) must be larger
            // than 0". With false it says "smaller".
            super(parameterName + "(" + value + ")" + " must be " + (tooSmall ? "larger" : "smaller") + " than " + boundsValue);
            iTooSmall = tooSmall;
            iValue = value;
            iBoundsValue = boundsValue;
            iParameterName = parameterName;
        }

        public boolean isTooSmall() {
            return iTooSmall;
        }

        public Object getValue() {
            return iValue;
        }

        public Object getBoundsValue() {
            return iBoundsValue;
        }

        public String getParameterName() {
            return iParameterName;
        }

    }

    /**
     * Carries no value or parameter name, only an optional message and cause.
     */
    public static class MultipleInputsNotSupportedException extends ValidationException {

        public MultipleInputsNotSupportedException() {
            super();
        }

        public MultipleInputsNotSupportedException(String pMessage, Throwable pCause) {
            super(pMessage, pCause);
        }

        public MultipleInputsNotSupportedException(String pMessage) {
            super(pMessage);
        }

        public MultipleInputsNotSupportedException(Throwable pCause) {
            super(pCause);
        }
    }

    /**
     * These four constructors mirror those of Exception, so the subclasses can pass a message, a
     * cause, both or neither.
     */
    public ValidationException() {
        super();
    }

    public ValidationException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

    public ValidationException(String pMessage) {
        super(pMessage);
    }

    public ValidationException(Throwable pCause) {
        super(pCause);
    }
}
