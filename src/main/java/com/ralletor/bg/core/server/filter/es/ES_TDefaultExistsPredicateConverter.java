/*
 * Wraps a clause in an Elasticsearch nested query whose path is the collection, so the inner
 * clause is matched against each element of that collection on its own.
 */
package com.ralletor.bg.core.server.filter.es;

import javax.json.Json;
import javax.json.JsonObject;

public class ES_TDefaultExistsPredicateConverter implements ES_IExistsPredicateConverter {

    public JsonObject createQueryClause(String collection, JsonObject peClause) {
        return Json.createObjectBuilder()
            .add("nested", Json.createObjectBuilder()
                    .add("path", collection)
                    .add("query", peClause))
            .build();
    }

}
