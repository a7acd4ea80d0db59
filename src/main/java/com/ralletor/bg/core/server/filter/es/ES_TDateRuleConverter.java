package com.ralletor.bg.core.server.filter.es;

import com.ralletor.bg.core.server.filter.sql.SQL_TDateRuleConverter;
import com.dorviza.core.predicate.BG_IRule;

import java.util.Calendar;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Converts date rules into range clauses on the attribute (dates as milliseconds since the epoch),
 * with the periods of SQL_TDateRuleConverter; EMPTY gives a clause matching documents without the
 * attribute.
 */
public class ES_TDateRuleConverter implements ES_IRuleConverter {

    public JsonObject createQueryClause(String attribute, BG_IRule rule) {
        SQL_TDateRuleConverter.Range range = SQL_TDateRuleConverter.range(rule, Calendar.getInstance());
        if (range == null) return null;
        if (range.isNull) {
            JsonObject exists = Json.createObjectBuilder()
                    .add("exists", Json.createObjectBuilder().add("field", attribute)).build();
            return Json.createObjectBuilder()
                    .add("bool", Json.createObjectBuilder().add("must_not", exists)).build();
        }
        JsonObjectBuilder bounds = Json.createObjectBuilder();
        if (range.from != null) bounds.add(range.fromIncluded ? "gte" : "gt", range.from.getTime());
        if (range.to != null) bounds.add(range.toIncluded ? "lte" : "lt", range.to.getTime());
        return Json.createObjectBuilder()
                .add("range", Json.createObjectBuilder().add(attribute, bounds)).build();
    }

}
