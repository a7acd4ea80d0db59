package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.server.templatenames.T_ILookupHandler;

/**
 * A resolver, can resolve parameters to values.
 * 
 * @see T_ILookupHandler
 */
public interface Resolver
{
    /**
     * This exception is thrown when the parameterized value cannot be resolved completely.
     */
    public class ResolveException extends Exception
    {
        /**
         * All three values are stored as given, any of them possibly null, which the message
         * prints as "null".
         */
        private final String iParameterName;
        private final String iValue;
        private final String iResolvedValue;

        /**
         * The message shows the parameter, its original value and the partly resolved result, so
         * it is visible where resolution stopped.
         */
        public ResolveException(String parameterName, String value, String resolvedValue)
        {
            super("Parameter " + parameterName + " could not be resolved completely:'"+
                    value + "' -> '" + resolvedValue + "'");
            iParameterName = parameterName;
            iValue = value;
            iResolvedValue = resolvedValue;
        }
        /**
         * Same message as above, with the underlying failure kept as the cause.
         */
        public ResolveException(String parameterName, String value, String resolvedValue, Throwable cause)
        {
            super("Parameter " + parameterName + " could not be resolved completely:'"+
                    value + "' -> '" + resolvedValue + "'", cause);
            iParameterName = parameterName;
            iValue = value;
            iResolvedValue = resolvedValue;
        }
        public String getParameterName()
        {
            return iParameterName;
        }
        public String getResolvedValue()
        {
            return iResolvedValue;
        }
        public String getValue()
        {
            return iValue;
        }
    }

    /**
     * Attempts to resolve <code>parameterName</code> to its value.
     * @param parameterName
     * @return the resolved value is fully resolved.
     * @throws Resolver.ResolveException if the parameter (at least partially) cannot be resolved
     */
    public String resolve(String parameterName) throws ResolveException;

    /**
     * how the lookup handler should be used
     *
     * @param lookupHandler the handler    
     * @return the previous handler or null
     */
    public T_ILookupHandler setLookupHandler(T_ILookupHandler lookupHandler);

}
