/*
 * Resolves a parameter's value expression through a delegate Resolver, installing its own lookup
 * handler for the duration. That handler answers DFE ticket lookups from the settings map and JDF
 * ticket lookups through JDFSupport. There is one shared handler whose parameter name, arguments
 * and first error are reset at the start of each resolve call. An instance must therefore not run
 * two resolves at once.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.server.templatenames.T_ILookupHandler;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.util.Map;

class ParameterResolver {
    private final Map<String, Object> iDFESettings;
    private final Resolver iDelegateResolver;
    private final JDFSupport iJDFSupport;
    private final LookupHandler iLookupHandler;

    public ParameterResolver(Resolver resolver, Map<String, Object> DFESettings, JDFSupport JDFsupport) {
        iDFESettings = DFESettings;
        iDelegateResolver = resolver;
        iJDFSupport = JDFsupport;
        iLookupHandler = new LookupHandler();
    }

    /**
     * Swaps the handler in and resolves. The finally block restores whatever handler the delegate
     * had before, even when resolving throws. A recorded lookup error makes the call fail with
     * ResolveException, even if the delegate still produced a value.
     */
    public String resolve(String parameterName, String parameterValue, Object... args) throws Resolver.ResolveException {
        iLookupHandler.setParameterName(parameterName);
        iLookupHandler.setArguments(args);
        iLookupHandler.resetLookupErrors();
        T_ILookupHandler original = null;
        String value = null;
        try {
            original = iDelegateResolver.setLookupHandler(iLookupHandler);
            value = iDelegateResolver.resolve(parameterValue);
            if (iLookupHandler.getLookupErrors() != null) {
                throw new Resolver.ResolveException(parameterName, parameterValue, value, iLookupHandler.getLookupErrors());
            }
        } finally {
            iDelegateResolver.setLookupHandler(original);
        }
        return value;
    }

    private class LookupHandler implements T_ILookupHandler {
        private String iParameterName;
        private Object[] iArguments;
        private Exception iException = null;

        public Exception getLookupErrors() {
            return iException;
        }

        public void resetLookupErrors() {
            iException = null;
        }

        public void setParameterName(String pParameterName) {
            iParameterName = pParameterName;
        }

        public void setArguments(Object... pArguments) {
            iArguments = pArguments;
        }

        /**
         * Other domains return null, and so do JDF lookups when no JDFSupport was given. Values
         * found are converted to strings. Only the first failure in a resolve call is kept; later
         * failures are still rethrown but do not replace it.
         */
        public Object Lookup(String domain, T_TName tName) throws Exception {
            Object value = null;

            if (PrintJobValidator.sFromDFETicket.equals(domain)) {
                value = iDFESettings.get(iParameterName);
                if (value != null) {
                    value = value.toString();
                }
            } else if (PrintJobValidator.sFromJDFTicket.equals(domain) && iJDFSupport != null) {
                try {
                    value = iJDFSupport.retrieveValue(iParameterName, iArguments);
                    if (value != null) {
                        value = value.toString();
                    }
                } catch (Exception e) {
                    if (iException == null) {
                        iException = e;
                    }
                    throw e;
                }
            }

            return value;
        }
    }
}
