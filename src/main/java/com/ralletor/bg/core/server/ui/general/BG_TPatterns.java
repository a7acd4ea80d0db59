package com.ralletor.bg.core.server.ui.general;

import java.util.StringTokenizer;

/**
 * Turns ';'-separated wildcard lists into one regular expression string.
 */
public class BG_TPatterns {

    /**
     * Creates and returns a regexp pattern string for the specified ';' separated pattern list.
     * If pattern is null or "" a null reference will be returned.
     */
    public static String toPattern(String pattern) {
        String ret = null;

        // Input of only ';' yields an empty string, not null.
        if (pattern != null && pattern.length() > 0) {
            StringBuffer result = new StringBuffer(pattern.length() + 10);

            StringTokenizer st = new StringTokenizer(pattern, ";");

            int count = 0;

            while (st.hasMoreElements()) {
                String pat = (String) st.nextElement();
                pat = pat.trim();

                if (count > 0) {
                    result.append("|");
                }

                // Every token is wrapped in '*' so it matches anywhere. A blank token becomes
                // "**", which matches everything.
                if (!pat.startsWith("*")) {
                    result.append("*");
                }
                result.append(pat);
                if (!pat.endsWith("*")) {
                    result.append("*");
                }

                count++;
            }

            // generate the regexp pattern string
            ret = result.toString();

            // protect certain characters with a '\'
            char[] protectedChars = { '(', ')', '[', ']', '+', '^', '?', '$' };
            for (int c = 0; c < protectedChars.length; c++) {
                // Each listed character is replaced by its hex escape, e.g. '(' becomes \x28.
                String replace = "\\x" + Integer.toHexString(protectedChars[c]);
                ret = ret.replaceAll(replace, "\\" + replace);
            }

            ret = ret.replaceAll("\\.", "\\\\.");
            // Wildcards become ".*", so "a.txt; b" turns into ".*a\.txt.*|.*b.*".
            ret = ret.replaceAll("\\*", "\\.\\*");
        }

        return ret;
    }

}
