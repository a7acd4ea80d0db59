/*
 * Declares a contract that turns a parameter's raw string value into a resolved string. It also
 * declares the checked exception thrown when resolution stays incomplete, which keeps the
 * parameter name, the input value and the partial result for callers.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

public interface Resolver
{
    public String resolve(String parameterName,String value)
        throws ResolveException;
    
    public class ResolveException extends Exception
    {
        private final String iParameterName;
        private final String iValue;
        private final String iResolvedValue;
        
        public ResolveException(String parameterName,String value,
                                String resolvedValue)
        {
            // For parameter "x", value "a" and resolved value "b", the message reads Parameter x
            // could not be resolved completely:'a' -> 'b'. Null arguments appear as "null".
            super("Parameter " 
                  + parameterName 
                  + " could not be resolved completely:" 
                  + "'" + value + "' -> '" + resolvedValue + "'");  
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
}
