package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.server.templatenames.T_TName;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * This validator deals with the 'variableData' parameter.
 * {@link #validate(Object)} returns a validated, resolved instance of the 'variableData' parameter
 */
public class VariableDataValidator extends ParameterValidator<Vector<Hashtable<String, Object>>>
{
    private final Resolver iDelegateResolver;
    private final JDFSupport iJDFSupport;
    private final Vector<Hashtable<String, Object>> iDFEVariableDatas;
    /**
     * Fallback for any index the DFE list does not supply: CSV type, utf-8 encoding, no header and
     * zero simple records. Shared by all instances; the shown code only reads it.
     */
    private static Hashtable<String, Object> sDefaultDFEVariableData;
    static
    {
        sDefaultDFEVariableData = new Hashtable<String, Object>();
        sDefaultDFEVariableData.put("variableDataCSVEncoding", "utf-8");
        sDefaultDFEVariableData.put("variableDataCSVFileName", "");
        sDefaultDFEVariableData.put("variableDataCSVHeaderName", "");
        sDefaultDFEVariableData.put("variableDataCSVSeparator", "");
        sDefaultDFEVariableData.put("variableDataCSVUseHeader", Boolean.FALSE);
        sDefaultDFEVariableData.put("variableDataDbType", "CSV");
        sDefaultDFEVariableData.put("variableDataImageMarkPath", "");
        sDefaultDFEVariableData.put("variableDataSimpleNrRecords", 0);
    }
    private static Collection<String> sCSVEncodings;
    private static Map<String, String> sCSVEncodingsMap;
    static
    {
        // Short codes accepted as variableDataCSVEncoding values.
        String[] encodings = new String[] {
            "utf-8",
            "Mac Roman",
            "1250",
            "1251",
            "1252",
            "1253",
            "1254",
            "1255",
            "1256",
            "1257",
            "1258",
            "1361",
            "874",
            "950",
            "936",
            "932", };
        sCSVEncodings = Arrays.asList(encodings);

        // Same order as encodings, so index i of both arrays belongs together. The map goes from
        // name to code, e.g. "windows-1252" to "1252". An entry must be added to both arrays, or
        // the loop below overruns or drops entries.
        String[] encodingNames = new String[] {
            "UTF-8",
            "macintosh",
            "windows-1250",
            "windows-1251",
            "windows-1252",
            "windows-1253",
            "windows-1254",
            "windows-1255",
            "windows-1256",
            "windows-1257",
            "windows-1258",
            "KS_C_5601-1987",
            "windows-874",
            "Big5",
            "GBK",
            "Shift_JIS", };
        sCSVEncodings = Arrays.asList(encodings);
        sCSVEncodingsMap = new HashMap();
        for (int i = 0; i < encodings.length; i++) {
            sCSVEncodingsMap.put(encodingNames[i], encodings[i]);
        }
    }

    /**
     * Returns the shared map itself; synchronized covers only reading the field, not later use of
     * the map.
     */
    public static synchronized Map<String, String> getCSVEncodingsMap()
    {
        return sCSVEncodingsMap;
    }

    /**
     * @param resolver
     * @param jdfSupport
     * @param dfeVariableDatas the variableDatas from the dfe
     */
    public VariableDataValidator(Resolver resolver, JDFSupport jdfSupport, Vector<Hashtable<String, Object>> dfeVariableDatas)
    {
        super("variableData");
        iDelegateResolver = resolver;
        iJDFSupport = jdfSupport;
        iDFEVariableDatas = dfeVariableDatas;
    }

    /**
     * A fresh options validator per entry carries that entry's ticket map, DFE map and index.
     * Results are written into targetParameters, which is also returned.
     */
    private Hashtable<String, Object> validateVariableData(Hashtable<String, Object> targetParameters, Hashtable<String, Object> ticketParameters, Hashtable<String, Object> dfeParameters, int oneUpIndex)
        throws ValidationException, Resolver.ResolveException
    {
        // get the value passed in the ticket for each parameter (or not if the user just does not want to modify it)
        VariableDataOptionsValidator paramValidator = new VariableDataOptionsValidator(iDelegateResolver, iJDFSupport, ticketParameters, dfeParameters, oneUpIndex);
        paramValidator.validate(targetParameters);
        return targetParameters;
    }

    private static class VariableDataOptionsValidator
    {
        private final Resolver iDelegateResolver;
        private final JDFSupport iJDFSupport;
        private final Map<String, Object> iTicketParameters;
        private final Map<String, Object> iDFEParameters;
        private final int iOneUpIndex;

        /**
         * @param resolver
         * @param ticketParameters the parameters from the ticket
         * @param dfeParameters the parameters from the dfe
         */
        public VariableDataOptionsValidator(Resolver resolver, JDFSupport jdfSupport,
                Map<String, Object> ticketParameters, Map<String, Object> dfeParameters, int oneUpIndex)
        {
            iDelegateResolver = resolver;
            iJDFSupport = jdfSupport;
            iTicketParameters = ticketParameters;
            iDFEParameters = dfeParameters;
            iOneUpIndex = oneUpIndex;
        }

        /**
         * Resolves the parameter value and checks it using the validator, and stores it to the target map.
         * 
         * @param validator
         * @param value the value to check
         * @param target the map for validated and resolved parameter value
         * @return the validated value
         * @throws Resolver.ResolveException
         * @throws ValidationException
         */
        private Object resolveAndValidate(ParameterValidator validator, Object value, Map<String, Object> target) throws Resolver.ResolveException, ValidationException
        {
            Object result = null;
            // Only strings that still contain unresolved names go through the resolver. All other
            // values, non-strings included, are validated as they are.
            if (value instanceof String && !T_TName.IsFullyResolved((String)value))
            {
                // With no resolver, an unresolved string is neither validated nor stored and null
                // is returned, so the option is left out of the target.
                if (iDelegateResolver != null)
                {
                    String parameterName = validator.getParameterName();
                    value = new ParameterResolver(iDelegateResolver, iDFEParameters, iJDFSupport).
                                            resolve(parameterName, (String)value, iOneUpIndex);
                    result = validator.validate(value);
                    target.put(parameterName, result);
                    return result;
                }
            } else {
                String parameterName = validator.getParameterName();
                result = validator.validate(value);
                target.put(parameterName, result);
                return result;
            }
            return result;
        }

        /**
         * Retrieves the parameter from the ticket options, resolves and validates it against the validator.
         * If the ticket does not have the option, will return the DFE value.
         * 
         * @param target the map for validated parameter values
         * @param validator the validator for this parameter
         * @return the resolved and validated value if available
         * @throws ValidationException
         * @throws Resolver.ResolveException
         */
        private Object validateParameter(Map<String, Object> target, ParameterValidator validator) throws ValidationException, Resolver.ResolveException
        {
            Object result = null;
            String parameterName = validator.getParameterName();
            // An absent ticket key falls back to the DFE value. That value is returned for the
            // decisions below but is neither validated nor copied into target.
            if (iTicketParameters.containsKey(parameterName))
            {
                result = resolveAndValidate(validator, iTicketParameters.get(validator.getParameterName()), target);
            } else {
                result = iDFEParameters.get(parameterName);
            }
            return result;
        }

        /**
         * @param target
         * @return the parameter value
         * @throws Resolver.ResolveException
         * @throws ValidationException
         */
        private Object validateVariableDataSimpleNrRecords(Map<String, Object> target) throws ValidationException, Resolver.ResolveException
        {
            return validateParameter(target, new IntegerValidator("variableDataSimpleNrRecords", true));
        }

        /**
         * @param target
         * @return the parameter value
         * @throws Resolver.ResolveException
         * @throws ValidationException
         */
        private Object validateVariableDataDBType(Map<String, Object> target) throws ValidationException, Resolver.ResolveException
        {
            return validateParameter(target, new AllowedValuesValidator<String>("variableDataDbType", Arrays.asList("CSV", "virtual")));
        }

        /**
         * @param target
         * @return the parameter value
         * @throws Resolver.ResolveException
         * @throws ValidationException
         */
        private Object validateVariableDataCSVEncoding(Map<String, Object> target) throws ValidationException, Resolver.ResolveException
        {
            return validateParameter(target, new AllowedValuesValidator<String>("variableDataCSVEncoding", sCSVEncodings));
        }

        /**
         * @param target
         * @return the parameter value
         * @throws Resolver.ResolveException
         * @throws ValidationException
         */
        private Object validateVariableDataCSVHeaderName(Map<String, Object> target) throws ValidationException, Resolver.ResolveException
        {
            return validateParameter(target, new FileSpecValidator("variableDataCSVHeaderName", false));
        }

        /**
         * @param target
         * @return the parameter value
         * @throws Resolver.ResolveException
         * @throws ValidationException
         */
        private Object validateVariableDataCSVSeparator(Map<String, Object> target) throws ValidationException, Resolver.ResolveException
        {
            return validateParameter(target, new AllowedValuesValidator<String>("variableDataCSVSeparator", Arrays.asList("", ",", ";", " ", "\t")));
        }

        /**
         * @param target
         * @return the parameter value
         * @throws Resolver.ResolveException
         * @throws ValidationException
         */
        private Object validateVariableDataCSVUseHeader(Map<String, Object> target) throws ValidationException, Resolver.ResolveException
        {
            return validateParameter(target, new BooleanValidator("variableDataCSVUseHeader"));
        }

        /**
         * @param target
         * @return the parameter value
         * @throws Resolver.ResolveException
         * @throws ValidationException
         */
        private Object validateVariableDataCSVFileName(Map<String, Object> target) throws ValidationException, Resolver.ResolveException
        {
            return validateParameter(target, new FileSpecValidator("variableDataCSVFileName", false));
        }

        /**
         * @param target
         * @return the parameter value
         * @throws Resolver.ResolveException
         * @throws ValidationException
         */
        private Object validateVariableDataImageMarkPath(Map<String, Object> target) throws ValidationException, Resolver.ResolveException
        {
            return validateParameter(target, new FileSpecValidator("variableDataImageMarkPath", true));
        }

        /**
         * Validates the ticket parameters and requires the DFE parameters.
         * Stores validated and allowed parameters into targetParameters.
         * 
         * @param targetParameters
         * @return the targetParameters
         * @throws ValidationException
         * @throws Resolver.ResolveException
         */
        public Map<String, Object> validate(Map<String, Object> targetParameters) throws ValidationException, Resolver.ResolveException
        {
            // If the database type is CSV
            String variableDataDbType = (String)validateVariableDataDBType(targetParameters);
            // A type not taken from the ticket is not checked, so any value other than "CSV" or
            // "virtual", or null, runs neither branch.
            if ("CSV".equals(variableDataDbType))
            {
                validateVariableDataCSVFileName(targetParameters);
                validateVariableDataCSVEncoding(targetParameters);
                validateVariableDataCSVSeparator(targetParameters);
                // The header name is only checked if a header is used.
                Boolean useHeader = (Boolean)validateVariableDataCSVUseHeader(targetParameters);
                // Null, when the option is missing from both maps or left unresolved, counts as no
                // header.
                if ((useHeader != null) && (useHeader.booleanValue()))
                {
                    validateVariableDataCSVHeaderName(targetParameters);
                }
            }
            else if ("virtual".equals(variableDataDbType))
            {
                validateVariableDataSimpleNrRecords(targetParameters);
            }
            // Checked for every database type.
            validateVariableDataImageMarkPath(targetParameters);
            return targetParameters;

        }
    }

    /* (non-Javadoc)
     * @see ParameterValidator#validate(java.lang.Object)
     */
    public Vector<Hashtable<String, Object>> validate(Object parameter) throws ValidationException, Resolver.ResolveException
    {
        // The output has exactly one entry per ticket entry; extra DFE entries are ignored.
        Vector result = new Vector();
        Vector<Hashtable<String, Object>> vds = null;
        try
        {
                // Only a value that is not a Vector is reported as InvalidParameterException, with
                // the cast failure kept as the cause.
                vds = (Vector)parameter;
        } catch (ClassCastException e)
        {
            throw new ValidationException.InvalidParameterException(parameter, getParameterName(), e);
        }
        for (int vdi = 0; vdi < vds.size(); vdi++)
        {
            // Each ticket entry falls back to a DFE entry, and each DFE entry to the defaults.
            // Example: ticket [T0, null] with DFE [A, null] gives index 1 ticket T0 and DFE A.
            Hashtable dfeVariableData = getNonNullValue(iDFEVariableDatas, vdi, sDefaultDFEVariableData);
            Hashtable ticketVariableData = getNonNullValue(vds, vdi, dfeVariableData);
            // A new map per entry, so the output holds only options validated from the ticket; DFE
            // fallbacks are not copied.
            Hashtable variableData = new Hashtable();
            validateVariableData(variableData, ticketVariableData, dfeVariableData, vdi);
            result.add(variableData);
        }
        return result;
    }

    /**
     * @param vds
     * @param vdi
     * @param defaultVD
     * @return the element at vdi or the nearest preceding non-null element in vds, otherwise defaultVD
     */
    private Hashtable getNonNullValue(Vector<Hashtable<String, Object>> vds, int vdi, Hashtable defaultVD)
    {
        if (vds == null)
        {
            return defaultVD;
        }
        // An index past the end gives the default, not the last entry. Example: 3 ticket entries
        // against 2 DFE entries gives index 2 the default DFE values.
        if (vdi < 0 || vdi >= vds.size())
        {
            return defaultVD;
        }
        Hashtable result = null;
        // Walks back to the nearest earlier non-null entry; the default applies only if every
        // entry up to vdi is null.
        while (vdi >= 0 && result == null)
        {
            result = (Hashtable)vds.get(vdi);
            vdi--;
        }
        if (result == null)
        {
            result = defaultVD;
        }
        return result;
    }
}
