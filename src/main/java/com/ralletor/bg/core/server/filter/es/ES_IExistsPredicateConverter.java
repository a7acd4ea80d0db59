/*
 * Wraps a built query clause so it applies within a collection.
 */
package com.ralletor.bg.core.server.filter.es;

import javax.json.JsonObject;

public interface ES_IExistsPredicateConverter {

    JsonObject createQueryClause(String collection, JsonObject peClause);

}
