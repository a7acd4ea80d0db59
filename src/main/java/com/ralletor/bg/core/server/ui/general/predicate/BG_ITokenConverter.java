package com.ralletor.bg.core.server.ui.general.predicate;

import com.dorviza.core.predicate.BG_IPredicate;

/**
 * Predicate factory token interface. Converts a token into a predicate by a
 * predicate factory. The token is a structured string inserted into the
 * scoping field by the parameter editing.
 * 
 * @see <code>BG_IPredicateFactory</code>
 * 
 */
public interface BG_ITokenConverter {
    /**
     * Create a new predicate for the specified token value.
     * 
     * @param operator
     *            Operator ("equal", "unequal", "before", "after", ...)
     * @param token
     *            Token value
     * @return Predicate or null, if the token cannot be converted.
     */
    public BG_IPredicate createPredicate(String operator, String token);
}
