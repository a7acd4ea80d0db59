/*
 * Turns one rule on an attribute into a JSON query clause.
 */
package com.ralletor.bg.core.server.filter.es;

import com.dorviza.core.predicate.BG_IRule;

import javax.json.JsonObject;

public interface ES_IRuleConverter {

    JsonObject createQueryClause(String attribute, BG_IRule rule);

}
