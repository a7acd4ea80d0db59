/*
 * Builds Elasticsearch wildcard, bool and term clauses for string rules against a normalized
 * variant of the attribute's field. Each search value is optionally encoded, then escaped and
 * framed with wildcards according to the operator. Values that the rule splits into several parts
 * are combined with bool should and must. getNormalizedField chooses the field, and the field name
 * decides whether the wildcard query uses the short form or an explicit case-insensitive form. An
 * explicit normalized field or encoder given at construction overrides the defaults for every
 * attribute.
 */
package com.ralletor.bg.core.server.filter.es;

import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ES_TStringRuleConverter implements ES_IRuleConverter {

    /**
     * Hook applied to each raw value before wildcard escaping, so any characters it produces are
     * escaped too.
     */
    @FunctionalInterface
    public interface Encoder {
        String encode(String native_value);
    }

    /**
     * When set, this is used as the field for every attribute instead of the derived one; null
     * means the field is derived.
     */
    private String mNormalizedField;
    private Encoder mEncoder;

    public ES_TStringRuleConverter() {
        this(null, null);
    }

    public ES_TStringRuleConverter(String normalizedField) {
        this(normalizedField, null);
    }

    public ES_TStringRuleConverter(Encoder encoder) {
        this(null, encoder);
    }

    public ES_TStringRuleConverter(String normalizedField, Encoder encoder) {
        mNormalizedField = normalizedField;
        mEncoder = encoder;
    }

    public JsonObject createQueryClause(String attribute, BG_IRule rule) {
        // Any other rule type yields no clause rather than an exception.
        if (!(rule instanceof BG_TStringRule)) return null;
        BG_TStringRule sRule = (BG_TStringRule) rule;
        switch (sRule.getOperator()) {
            case CONTAINS: {
                if (sRule.getString().isEmpty()) return null;
                // Outer entries are alternatives combined with should, and the terms within one
                // entry must all match; for example [[a,b],[c]] gives a bool should of (bool must
                // of *a* and *b*) and *c*.
                ArrayList<ArrayList<String>> split2Result = BG_TStringRule.split2(sRule.getString());
                if (split2Result.isEmpty()) return null;
                JsonArrayBuilder qConditionBuilder = Json.createArrayBuilder();
                for (ArrayList<String> l2 : split2Result) {
                    if (l2.size() > 1) {
                        JsonArrayBuilder jb = Json.createArrayBuilder();
                        for (String ls : l2) {
                            jb.add(Json.createObjectBuilder()
                                .add("wildcard", getWildcardQuery(attribute, ls, sRule.getOperator())));
                        }
                        qConditionBuilder.add(Json.createObjectBuilder()
                            .add("bool", Json.createObjectBuilder()
                                .add("must", jb)));
                    } else if (l2.size() == 1) {
                        qConditionBuilder.add(Json.createObjectBuilder()
                            .add("wildcard", getWildcardQuery(attribute, l2.get(0), sRule.getOperator())));
                    }
                }
                // With only one group, its single clause is returned without a bool wrapper.
                if (split2Result.size() > 1) {
                    JsonObjectBuilder qConditionCommandBuilder = Json.createObjectBuilder();
                    qConditionCommandBuilder.add("should", qConditionBuilder);
                    return Json.createObjectBuilder()
                        .add("bool", qConditionCommandBuilder).build();
                } else {
                    return qConditionBuilder.build().getJsonObject(0);
                }
            }
            case BEGINS_WITH:
            case ENDS_WITH:
            case IS: {
                if (sRule.getString().isEmpty()) return null;
                // Each part becomes its own wildcard on the same field, and the parts are ORed
                // with should, so IS with two parts matches either value.
                ArrayList<String> splitResult = BG_TStringRule.split(sRule.getString());
                if (splitResult.isEmpty())
                    return null;
                if (splitResult.size() > 1) {
                    JsonArrayBuilder qConditionBuilder = Json.createArrayBuilder();
                    for (String ls : splitResult) {
                        qConditionBuilder.add(Json.createObjectBuilder()
                            .add("wildcard", getWildcardQuery(attribute, ls, sRule.getOperator())));
                    }
                    JsonObjectBuilder qConditionCommandBuilder = Json.createObjectBuilder();
                    qConditionCommandBuilder.add("should", qConditionBuilder);
                    return Json.createObjectBuilder()
                        .add("bool", qConditionCommandBuilder).build();
                } else if (splitResult.size() == 1) {
                    return Json.createObjectBuilder()
                        .add("wildcard", getWildcardQuery(attribute, splitResult.get(0), sRule.getOperator()))
                        .build();
                }
            }
            // Treats a missing field and an empty string stored in the normalized field alike,
            // combining the two with should.
            case EMPTY: {
                JsonObjectBuilder cb1Builder = Json.createObjectBuilder()
                    .add("bool", Json.createObjectBuilder().add("must_not", Json.createObjectBuilder().add("exists", Json.createObjectBuilder().add("field", getNormalizedField(attribute)))));
                JsonObjectBuilder cb2Builder = Json.createObjectBuilder()
                    .add("term", Json.createObjectBuilder().add(getNormalizedField(attribute), ""));
                JsonArrayBuilder ab = Json.createArrayBuilder().add(cb1Builder).add(cb2Builder);
                JsonObjectBuilder csBuilder = Json.createObjectBuilder();
                csBuilder.add("should", ab);
                return Json.createObjectBuilder()
                    .add("bool", csBuilder).build();
            }
            default: break;
        }
        return null;
    }

    private String getNormalizedField(String attribute) {
        if (mNormalizedField != null) return mNormalizedField;
        if (attribute.endsWith(".norm")) return attribute;
        String index_type = getIndexType(attribute);
        if ("ec_id".equals(index_type)) return attribute;
        if (attribute.startsWith("ec_no@") && (index_type == null)) return attribute;
        return attribute + ".norm";
    }

    private String encode(String native_value) {
        if (mEncoder == null) return native_value;
        return mEncoder.encode(native_value);
    }

    private String getWildcardValue(String native_value, BG_TStringRule.Operator op) {
        // escape some ugly chars (*?\)
        native_value = encode(native_value).replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");
        // CONTAINS turns a\*b into *a\*b*, BEGINS_WITH adds only a trailing *, ENDS_WITH only a
        // leading one, and IS keeps the value with no wildcard so it must match whole.
        switch (op) {
            case CONTAINS: return "*" + native_value + "*";
            case BEGINS_WITH: return native_value + "*";
            case ENDS_WITH: return "*" + native_value;
            default: return native_value;
        }
    }

    private JsonObjectBuilder getWildcardQuery(String attribute, String native_value, BG_TStringRule.Operator op) {
        String normalizedField = getNormalizedField(attribute);
        String value = getWildcardValue(native_value, op);
        // Fields ending in .norm get the short form; any other field, including an explicit one
        // without that suffix, gets case_insensitive set to true.
        if (normalizedField.endsWith(".norm"))
            return Json.createObjectBuilder().add(normalizedField, value);
        else
            return Json.createObjectBuilder().add(normalizedField, Json.createObjectBuilder().add("value", value).add("case_insensitive", true));
    }

    /**
     * Takes the segment after the last dot (when that dot is not at position zero) and returns the
     * text before its first @, or null if that @ is missing or leading; for example x.ec_id@y
     * gives ec_id.
     */
    private static String getIndexType(String attribute) {
        String s = attribute;
        int p = attribute.lastIndexOf('.');
        if (p > 0) s = attribute.substring(p + 1);
        String indexType = null;
        p = s.indexOf('@');
        if (p > 0) indexType = s.substring(0, p);
        return indexType;
    }

}
