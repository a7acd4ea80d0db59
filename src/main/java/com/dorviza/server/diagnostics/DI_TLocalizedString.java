package com.dorviza.server.diagnostics;

import java.io.Serializable;

/**
 * A text to be translated later, in the locale of whoever shows it: a lookup name (e.g.
 * "servertests.diskspace_ok") and the arguments for its {0}, {1}... placeholders. An argument may
 * be a DI_TLocalizedString itself; the callers translate those first.
 * Tests build these on a server and clients translate them, so nothing is translated here.
 */
public class DI_TLocalizedString implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String iLookupName;
    private final Object[] iArguments;

    /**
     * @param lookupName the key in the localization databases
     * @param arguments  the placeholder values; none gives an empty array
     */
    public DI_TLocalizedString(String lookupName, Object... arguments) {
        iLookupName = lookupName;
        iArguments = arguments != null ? arguments : new Object[0];
    }

    public String getLookupName() {
        return iLookupName;
    }

    /**
     * Returns the array itself, not a copy: a caller that writes translated arguments into it
     * changes this string.
     */
    public Object[] getArguments() {
        return iArguments;
    }

    /**
     * The untranslated form: the lookup name with the arguments in brackets, nested strings in the
     * same form, e.g. "servertests.diskspace_ok[/opt, servertests.diskspace_available[...]]".
     */
    @Override
    public String toString() {
        if (iArguments.length == 0) {
            return iLookupName;
        }
        StringBuilder sb = new StringBuilder(iLookupName);
        sb.append('[');
        for (int i = 0; i < iArguments.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(iArguments[i]);
        }
        sb.append(']');
        return sb.toString();
    }
}
