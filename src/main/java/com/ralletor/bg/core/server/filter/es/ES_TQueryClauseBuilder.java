/*
 * Translates a predicate tree into Elasticsearch query JSON by recursing over comparison, compound
 * and exists predicates. Comparison leaves go to rule converters, looked up first by attribute
 * name and then by the rule's exact class. The constructor registers string, date and measure
 * converters by default. Compound predicates become bool queries over their converted children and
 * exists predicates become nested queries. Any child that converts to null is left out, so a
 * branch with nothing usable yields null all the way up. createQuery adds the outer query wrapper
 * around the resulting clause.
 */
package com.ralletor.bg.core.server.filter.es;

import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TExistsPredicate;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ES_TQueryClauseBuilder {

    private ES_TDefaultExistsPredicateConverter mDefaultExistsPredicateConverter = new ES_TDefaultExistsPredicateConverter();
    /**
     * Fallback converters keyed by the rule's exact runtime class; a subclass of a registered rule
     * type does not match.
     */
    private Map<Class<? extends BG_IRule>, ES_IRuleConverter> mDefaultConverters = new HashMap<>();
    /**
     * Per-attribute overrides, consulted before the class-based defaults.
     */
    private Map<String, ES_IRuleConverter> mConverters = new HashMap<>();

    public ES_TQueryClauseBuilder() {
        setConverter(BG_TStringRule.class, new ES_TStringRuleConverter());
        setConverter(BG_TDateRule.class, new ES_TDateRuleConverter());
        setConverter(BG_TMeasureRule.class, new ES_TMeasureRuleConverter(new Unit()));
    }

    /**
     * Registering a class again replaces its earlier converter, which is how a default installed
     * by the constructor is swapped out.
     */
    public void setConverter(Class<? extends BG_IRule> ruleClass, ES_IRuleConverter converter) {
        mDefaultConverters.put(ruleClass, converter);
    }

    public void setConverter(String attribute, ES_IRuleConverter converter) {
        mConverters.put(attribute, converter);
    }

    public JsonObject createQueryClause(BG_IPredicate predicate) {
        return createQueryClauseImp(predicate);
    }

    /**
     * The constant_score filter runs the clause in filter context, so every hit gets the same
     * score; a null clause is passed through instead of producing an empty query.
     */
    public JsonObject createQuery(BG_IPredicate predicate) {
        JsonObject query = createQueryClause(predicate);
        if (query == null) return null;
        return Json.createObjectBuilder()
            .add("query", Json.createObjectBuilder()
                .add("constant_score", Json.createObjectBuilder()
                    .add("filter", query)))
            .build();
    }

    private JsonObject createQueryClauseImp(BG_IPredicate p) {
        if (p instanceof BG_TComparisonPredicate) {
            BG_TComparisonPredicate cp = (BG_TComparisonPredicate) p;
            BG_IRule rule = cp.getRule();
            ES_IRuleConverter converter = mConverters.get(cp.getAttribute());
            if (converter == null)
                converter = mDefaultConverters.get(rule.getClass());
            // An unhandled rule type throws instead of returning null, so it is not silently
            // dropped like an empty clause.
            if (converter == null)
                throw new RuntimeException("no converter was installed for the rule type " + rule.getClass().getCanonicalName());
            return converter.createQueryClause(cp.getAttribute(), rule);
        }

        if (p instanceof BG_TCompoundPredicate) {
            BG_TCompoundPredicate cp = (BG_TCompoundPredicate) p;
            BG_IPredicate[] ps = cp.getPredicates();
            // A compound with no children, or whose children all convert to null, contributes
            // nothing.
            if (ps.length == 0) return null;
            List<JsonObject> qClauses = new ArrayList<>(ps.length);
            for (BG_IPredicate psp : ps) {
                JsonObject qClause = createQueryClauseImp(psp);
                if (qClause != null) qClauses.add(qClause);
            }
            if (qClauses.isEmpty()) return null;
            // A single surviving clause under AND or OR is returned bare, but NOT still goes
            // through the bool wrapper so that it stays negated.
            if (qClauses.size() == 1) {
                switch (cp.getOperator()) {
                    case AND: return qClauses.get(0);
                    case OR: return qClauses.get(0);
                    default: break;
                }
            }
            JsonObjectBuilder qConditionBuilder = Json.createObjectBuilder();
            switch (cp.getOperator()) {
                case AND: {
                    JsonArrayBuilder jcsb = Json.createArrayBuilder();
                    for (JsonObject js : qClauses)
                        jcsb.add(js);
                    qConditionBuilder.add("must", jcsb);
                    break;
                }
                case OR: {
                    JsonArrayBuilder jcsb = Json.createArrayBuilder();
                    for (JsonObject js : qClauses)
                        jcsb.add(js);
                    qConditionBuilder.add("should", jcsb);
                    break;
                }
                // NOT puts every child into must_not, so a document matches only when none of the
                // children match.
                case NOT: {
                    JsonArrayBuilder jcsb = Json.createArrayBuilder();
                    for (JsonObject js : qClauses)
                        jcsb.add(js);
                    qConditionBuilder.add("must_not", jcsb);
                    break;
                }
            }
            return Json.createObjectBuilder()
                .add("bool", qConditionBuilder)
                .build();
        }

        if (p instanceof BG_TExistsPredicate) {
            BG_TExistsPredicate ep = (BG_TExistsPredicate) p;
            BG_IPredicate innerPredicate = ep.getPredicate();
            if (innerPredicate == null) return null;
            JsonObject peClause = createQueryClause(innerPredicate);
            if (peClause == null) return null;
            String collection = ep.getCollection();
            // For collection items with inner clause C this becomes
            // {"nested":{"path":"items","query":C}}.
            peClause = mDefaultExistsPredicateConverter.createQueryClause(collection, peClause);
            BG_TExistsPredicate.Operator op = ep.getOperator();
            // NOT_EXISTS negates the whole nested query, matching documents where no collection
            // element satisfies the inner predicate; this is not the same as negating the inner
            // clause inside nested.
            if (BG_TExistsPredicate.Operator.NOT_EXISTS.equals(op)) {
                peClause = Json.createObjectBuilder()
                        .add("bool", Json.createObjectBuilder()
                                .add("must_not", Json.createArrayBuilder().add(peClause)))
                        .build();
            }
            return peClause;
        }

        // Any other predicate type yields no clause.
        return null;

    }

}
