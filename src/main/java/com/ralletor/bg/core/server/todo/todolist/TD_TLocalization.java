package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.HashMap;
import java.util.Vector;

/**
 * Caching wrapper around the translation service.
 */
public class TD_TLocalization {

    /** Cache of the translated keys */
    private static HashMap<String, String> mCache =
            new HashMap<String, String>();

    /**
     * Retrieve the translation of a key. A missing translation is cached as an
     * empty string.
     *
     * @param pKey
     *            The translationkey
     *
     * @return The value
     */
    public static String translate(String pKey) {
        // The static cache is shared across all callers and is never cleared.
        String result = mCache.get(pKey);
        if (result == null) {
            result = Loc.translate(pKey);
            // A missing translation is stored as "", so the lookup is not repeated for that key.
            if (result == null) {
                result = "";
            }
            mCache.put(pKey, result);
        }
        return result;
    }

    /**
     * Retrieve and variable replace the translation of a key. No caching when
     * values are given; otherwise the cached translation is returned.
     *
     * @param pKey
     *            The translationkey
     * @param pVals
     *            The variable values. May be null or empty if no value
     *            replacement is desired.
     *
     * @return The value
     */
    public static String translateV(String pKey, Vector<?> pVals) {
        // Only the plain, cached path is used for null or empty values; with values, every call
        // goes to Loc.
        if (pVals == null || pVals.size() == 0) {
            return translate(pKey);
        }
        return Loc.translateV(pKey, pVals);
    }

}
