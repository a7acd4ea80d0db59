/*
 * Converts a measure rule into an Elasticsearch term or range clause. It first converts the
 * measure, and for BETWEEN also the end measure, into the unit given at construction. It returns
 * null instead of a clause when a measure is missing, cannot be converted into that unit, or uses
 * an operator with no mapping. In that case the caller gets no clause for this rule.
 */
package com.ralletor.bg.core.server.filter.es;

import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TMeasureRule;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ES_TMeasureRuleConverter implements ES_IRuleConverter {

    /**
     * Target unit; start and end measures are both converted into it before their values go into
     * the clause.
     */
    private Unit mUnit;

    public ES_TMeasureRuleConverter(Unit unit) {
        mUnit = unit;
    }

    public JsonObject createQueryClause(String attribute, BG_IRule rule) {
        // The cast throws ClassCastException if a different rule type is routed here, for example
        // through an attribute-specific registration in the builder.
        BG_TMeasureRule measureRule = (BG_TMeasureRule) rule;
        Measure measure = measureRule.getMeasure();
        if (measure == null) return null;
        if (!measure.canConvert(mUnit)) return null;
        Measure converted = measure.convert(mUnit);
        switch (measureRule.getOperator()) {
            case EQUALS: {
                JsonObjectBuilder qConditionBuilder = Json.createObjectBuilder();
                qConditionBuilder.add(attribute, converted.getValue());
                // For attribute price and a converted value of 5, this yields
                // {"term":{"price":5}}.
                return Json.createObjectBuilder().add("term", qConditionBuilder).build();
            }
            case LESS_THAN: {
                JsonObjectBuilder qConditionBuilder = Json.createObjectBuilder();
                qConditionBuilder.add(attribute, Json.createObjectBuilder().add("lt", converted.getValue()));
                return Json.createObjectBuilder().add("range", qConditionBuilder).build();
            }
            case GREATER_THAN: {
                JsonObjectBuilder qConditionBuilder = Json.createObjectBuilder();
                qConditionBuilder.add(attribute, Json.createObjectBuilder().add("gt", converted.getValue()));
                return Json.createObjectBuilder().add("range", qConditionBuilder).build();
            }
            // Both bounds are inclusive (gte/lte); a missing or unconvertible end measure drops
            // the whole clause rather than leaving an open range.
            case BETWEEN: {
                Measure endMeasure = measureRule.getEndMeasure();
                if (endMeasure == null) return null;
                if (!endMeasure.canConvert(mUnit)) return null;
                Measure endConverted = endMeasure.convert(mUnit);
                JsonObjectBuilder qConditionBuilder = Json.createObjectBuilder();
                qConditionBuilder.add(attribute,
                        Json.createObjectBuilder()
                                .add("gte", converted.getValue())
                                .add("lte", endConverted.getValue()));
                return Json.createObjectBuilder().add("range", qConditionBuilder).build();
            }
            default: break;
        }
        return null;
    }

}
