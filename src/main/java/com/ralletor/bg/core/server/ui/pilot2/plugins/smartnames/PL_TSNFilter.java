/*
 * Builds the attribute templates a filter editor offers for smart names, and the evaluator that
 * tests a smart name against a filter predicate. getTemplates pairs each attribute key with a rule
 * class and, when a proxy is given, a renderer whose string provider lists choices drawn from the
 * proxy's smart names or tags. getPredicateEvaluator installs a dictionary that maps the same keys
 * to values read from a smart name, plus dedicated evaluators for "tags" and "content". A template
 * key reaches a value only through a dictionary entry of the same name or a registered evaluator;
 * "content" has no dictionary entry and is handled by ContentEvaluator alone.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TOperatorStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleEvaluator;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TExistsPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TSmartNameRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Smart name filter templates and predicate evaluation
 */

public class PL_TSNFilter {

    /**
     * Lists the display name of every smart name the proxy returns, sorted; unlike the other
     * providers it keeps duplicates, so two names formatting to the same text both appear.
     */
    private static class NamesStringProvider extends BG_TDefaultStringProvider {

        private PL_TSNProxy mProxy;

        public NamesStringProvider(PL_TSNProxy proxy) {
            super(Loc.translate("smartnames.label.SELECT_ONE_ORE_MORE_SMARTNAMES"), Loc.translate("smartnames.model.Name"), null);
            // The super call must come first, so a null proxy is rejected only after the base is
            // built; it still fails here rather than on the first getStrings call.
            if (proxy == null) {
                throw new IllegalArgumentException("Proxy should be valid");
            }
            mProxy = proxy;
        }

        @Override
        public String[] getStrings() {
            List<PL_TSNName> smartNames = mProxy.getSmartNames();
            String[] strings = new String[smartNames.size()];

            for (int nNameCounter = 0; nNameCounter < smartNames.size(); ++nNameCounter) {
                strings[nNameCounter] = PL_TSNFormatters.formatName(smartNames.get(nNameCounter));
            }

            // String natural order is case-sensitive, so "Zeta" sorts before "alpha".
            Arrays.sort(strings);
            return strings;
        }

    }

    /**
     * Offers the distinct scope labels of the proxy's smart names; each call builds a fresh
     * ScopeFormatter, so its translation cache lasts for one call only.
     */
    private static class ScopeStringProvider extends BG_TDefaultStringProvider {

        private PL_TSNProxy mProxy;

        public ScopeStringProvider(PL_TSNProxy proxy) {
            super(Loc.translate("smartnames.label.SELECT_ONE_ORE_MORE_SCOPES"), Loc.translate("smartnames.model.Scope"), null);
            if (proxy == null) {
                throw new IllegalArgumentException("Proxy should be valid");
            }
            mProxy = proxy;
        }

        @Override
        public String[] getStrings() {
            return PL_TSNFilter.getStrings(mProxy.getSmartNames(), PL_TSNFormatters.createScopeFormatter());
        }

    }

    /**
     * Offers the distinct type labels, as computed by formatType, of the proxy's smart names.
     */
    private static class TypeStringProvider extends BG_TDefaultStringProvider {

        private PL_TSNProxy mProxy;

        public TypeStringProvider(PL_TSNProxy proxy) {
            super(Loc.translate("smartnames.label.SELECT_ONE_ORE_MORE_TYPES"), Loc.translate("smartnames.model.Type"), null);
            if (proxy == null) {
                throw new IllegalArgumentException("Proxy should be valid");
            }
            mProxy = proxy;
        }

        @Override
        public String[] getStrings() {
            return PL_TSNFilter.getStrings(mProxy.getSmartNames(), PL_TSNFormatters.createTypeFormatter());
        }

    }

    /**
     * Offers the distinct category labels of the proxy's smart names.
     */
    private static class CategoryStringProvider extends BG_TDefaultStringProvider {

        private PL_TSNProxy mProxy;

        public CategoryStringProvider(PL_TSNProxy proxy) {
            super(Loc.translate("smartnames.label.SELECT_ONE_ORE_MORE_CATEGORIES"), Loc.translate("smartnames.model.Category"), null);
            if (proxy == null) {
                throw new IllegalArgumentException("Proxy should be valid");
            }
            mProxy = proxy;
        }

        @Override
        public String[] getStrings() {
            return PL_TSNFilter.getStrings(mProxy.getSmartNames(), PL_TSNFormatters.createCategoryFormatter());
        }

    }

    /**
     * Tags come from the proxy as a set, so they are already distinct and only need copying and
     * sorting.
     */
    private static class TagStringProvider extends BG_TDefaultStringProvider {

        private PL_TSNProxy mProxy;

        public TagStringProvider(PL_TSNProxy proxy) {
            super(Loc.translate("smartnames.label.SELECT_ONE_ORE_MORE_TAGS"), Loc.translate("smartnames.model.Tag"), null);
            if (proxy == null) {
                throw new IllegalArgumentException("Proxy should be valid");
            }
            mProxy = proxy;
        }

        @Override
        public String[] getStrings() {
            Set<String> tags = mProxy.getTags();

            String[] strings = new String[tags.size()];
            // With an array of exactly the set's size, toArray fills that array in place instead
            // of allocating another.
            tags.toArray(strings);
            Arrays.sort(strings);

            return strings;
        }

    }

    /**
     * Returns a new list of eleven templates on each call, in the order added; with a null proxy
     * the five string renderers get a null provider. The description, modificationDate, id and
     * content templates take no renderer argument.
     */
    public static List<BG_TTemplate> getTemplates(PL_TSNProxy proxy) {
        List<BG_TTemplate> list = new ArrayList<BG_TTemplate>();

        // Values and labels pair by index: null with ANY, "0" with TRUE, "1" with FALSE; the
        // dictionary reports a missing visibility as "1".
        BG_TChoiceRuleRenderer vis_renderer = new BG_TChoiceRuleRenderer(
                new Object[]{null, "0", "1"},
                new String[]{
                        Loc.translate("smartnames.operator.ANY"),
                        Loc.translate("smartnames.operator.TRUE"),
                        Loc.translate("smartnames.operator.FALSE"),
                });

        BG_TStringRuleRenderer name_renderer = new BG_TStringRuleRenderer(
                (proxy == null) ? null : new NamesStringProvider(proxy));
        BG_TStringRuleRenderer scope_renderer = new BG_TStringRuleRenderer(
                (proxy == null) ? null : new ScopeStringProvider(proxy));
        BG_TStringRuleRenderer type_renderer = new BG_TStringRuleRenderer(
                (proxy == null) ? null : new TypeStringProvider(proxy));
        BG_TStringRuleRenderer category_renderer = new BG_TStringRuleRenderer(
                (proxy == null) ? null : new CategoryStringProvider(proxy));
        BG_TStringRuleRenderer tag_renderer = new BG_TStringRuleRenderer(
                (proxy == null) ? null : new TagStringProvider(proxy));

        list.add(new BG_TTemplate("name", Loc.translate("smartnames.attribute.NAME"), "",
                BG_TStringRule.class, name_renderer));
        list.add(new BG_TTemplate("type", Loc.translate("smartnames.attribute.TYPE"), "",
                BG_TStringRule.class, type_renderer));
        list.add(new BG_TTemplate("description", Loc.translate("smartnames.attribute.DESCRIPTION"), "",
                BG_TStringRule.class));
        list.add(new BG_TTemplate("tags", Loc.translate("smartnames.attribute.Tags"), "",
                BG_TStringRule.class, tag_renderer));
        list.add(new BG_TTemplate("modificationDate", Loc.translate("smartnames.attribute.MODIFICATION_DATE"), "",
                BG_TDateRule.class));
        // modifiedBy uses the operator renderer rather than a list of choices from the proxy.
        list.add(new BG_TTemplate("modifiedBy", Loc.translate("smartnames.attribute.MODIFIED_BY"), "",
                BG_TStringRule.class, new FV_TOperatorStringRuleRenderer()));
        list.add(new BG_TTemplate("scope", Loc.translate("smartnames.attribute.SCOPE"), "",
                BG_TStringRule.class, scope_renderer));
        list.add(new BG_TTemplate("category", Loc.translate("smartnames.attribute.CATEGORY"), "",
                BG_TStringRule.class, category_renderer));
        list.add(new BG_TTemplate("visibility", Loc.translate("smartnames.attribute.VISIBILITY"), "",
                BG_TChoiceRule.class, vis_renderer));
        list.add(new BG_TTemplate("id", Loc.translate("smartnames.attribute.ID"), "",
                BG_TStringRule.class));
        // content has no dictionary entry; getPredicateEvaluator routes it to ContentEvaluator.
        list.add(new BG_TTemplate("content", Loc.translate("smartnames.attribute.Content"), "",
                BG_TStringRule.class));

        return list;
    }

    /**
     * Each call returns a new evaluator; the dictionary supplies values by key, and "tags" and
     * "content" are given their own rule evaluators.
     */
    public static BG_TPredicateEvaluator<PL_TSNName> getPredicateEvaluator() {
        BG_TPredicateEvaluator<PL_TSNName> evaluator = new BG_TPredicateEvaluator<PL_TSNName>();

        evaluator.setDictionary(new SmartNameDictionary());
        evaluator.setRuleEvaluator("tags", new TagsEvaluator());
        evaluator.setRuleEvaluator("content", new ContentEvaluator());

        return evaluator;
    }

    private PL_TSNFilter() {
    }

    /**
     * Formats each item, drops duplicates through a HashSet, then sorts because set order is
     * unspecified; scopes "Local", "Global", "Local" give ["Global", "Local"], and an empty list
     * gives an empty array.
     */
    private static String[] getStrings(List<PL_TSNName> items, BG_IFormatter<PL_TSNName> formatter) {
        Set<String> set = new HashSet<String>();

        for (Iterator<PL_TSNName> itemIter = items.iterator(); itemIter.hasNext(); ) {
            PL_TSNName format = itemIter.next();
            set.add(formatter.getString(format));
        }

        String[] strings = new String[set.size()];
        set.toArray(strings);
        Arrays.sort(strings);

        return strings;
    }

    /**
     * Gathers the text a user-defined smart name's definition works with (query, script, xpath,
     * the parts of a conditional, or an extract value) and passes when the rule matches any one of
     * those strings.
     */
    private static class ContentEvaluator implements BG_IRuleEvaluator<PL_TSNName> {

        @Override
        public boolean evaluate(PL_TSNName smartname, BG_IRule rule, String property, BG_IDictionary<? super PL_TSNName> dict) {
            // Names that are not user-defined never match a content rule.
            if (!smartname.isUserDefined()) {
                return false;
            }

            Map<String, Object> def = smartname.getDefinition();

            List<String> quest = null;
            String method = (String) def.get("Method");

            if (method != null) {
                if (method.equals("query") || method.equals("queryj")) {
                    // For query and queryj the text is P2; if P2 is absent the single element is
                    // null and is still passed to the rule.
                    quest = Collections.singletonList((String) def.get("P2"));
                } else if (method.equals("ScopeSNScript")) {
                    String params = (String) def.get("P1");
                    // P1 holds "&@&"-separated tokens with one leading character before the key;
                    // token "1script=foo" gives key "script" and value "foo".
                    String[] tokens = params.split("&@&");

                    for (int i = 0; i < tokens.length; ++i) {
                        int pos = tokens[i].indexOf('=');

                        // pos > 0 requires something before '=', and pos < length - 1 requires a
                        // non-empty value, so "1script=" is skipped.
                        if ((pos > 0) && (pos < tokens[i].length() - 1)) {
                            String key = tokens[i].substring(1, pos);
                            String value = tokens[i].substring(pos + 1);

                            if ("script".equals(key)) {
                                quest = Collections.singletonList(value);
                                // The first script token wins; if none qualifies, quest stays null
                                // and the rule is tried against "".
                                break;
                            }
                        }
                    }
                } else if (method.startsWith("ScopeSN")) {
                    // system value, we dont evaluate such rule for now
                    return false;
                } else if (method.equals("XMPXPath") || method.equals("XPath")) {
                    // Same token parsing as the script case, looking for the "xpath" key instead.
                    String params = (String) def.get("P1");
                    String[] tokens = params.split("&@&");

                    for (int i = 0; i < tokens.length; ++i) {
                        int pos = tokens[i].indexOf('=');

                        if ((pos > 0) && (pos < tokens[i].length() - 1)) {
                            String key = tokens[i].substring(1, pos);
                            String value = tokens[i].substring(pos + 1);

                            if ("xpath".equals(key)) {
                                quest = Collections.singletonList(value);
                                break;
                            }
                        }
                    }
                } else if (method.equals("Conditional")) {
                    // Every condition contributes the strings of its predicate's rules and its
                    // non-empty result, all collected into one list.
                    quest = new ArrayList<String>();
                    List<Map<String, Object>> conds = (List<Map<String, Object>>) def.get("Definition");
                    // Elements that are not maps are skipped.
                    for (Object element : conds) {
                        if (element instanceof Map) {
                            Map<String, Object> map = (Map<String, Object>) element;
                            {
                                BG_IPredicate predicate = (BG_IPredicate) map.get("predicate");

                                if (predicate != null) {
                                    addParts(quest, predicate);
                                }
                            }

                            String value = (String) map.get("result");

                            if ((value != null) && !value.isEmpty()) {
                                quest.add(value);
                            }
                        }
                    }
                } else if (method.equals("CSVPath")) {
                    // CSV extraction definitions never match a content rule.
                    return false;
                }
            } else {
                // A definition without Method that has Elem, Extract or RegEx is checked against
                // its Value entry.
                if (def.containsKey("Elem") || def.containsKey("Extract") || def.containsKey("RegEx")) {
                    quest = Collections.singletonList((String) def.get("Value"));
                } else if (def.containsKey("ElemServer")) {
                    // system value , we dont evaluate such rule for now
                    return false;
                }
            }

            // With a list, any matching string passes and an empty list, such as a conditional
            // with no parts, fails. With no list (an unrecognized method, a missing script or
            // xpath token, or no recognized keys) the rule is tried on "", so the outcome depends
            // on how the rule treats empty text.
            if (quest != null) {
                for (String content : quest) {
                    if (rule.evaluate(content)) {
                        return true;
                    }
                }

                return false;
            }

            return rule.evaluate("");
        }

        /**
         * Walks compound, comparison and exists predicates recursively down to their rules; any
         * other predicate type throws IllegalArgumentException, which escapes evaluate.
         */
        private void addParts(List<String> list, BG_IPredicate predicate) {
            if (predicate == null) {
                return;
            }

            if (predicate instanceof BG_TCompoundPredicate) {
                BG_IPredicate[] sub_predicates = ((BG_TCompoundPredicate) predicate).getPredicates();

                for (int i = 0; i < sub_predicates.length; ++i) {
                    addParts(list, sub_predicates[i]);
                }
            } else if (predicate instanceof BG_TComparisonPredicate) {
                addParts(list, ((BG_TComparisonPredicate) predicate).getRule());
            } else if (predicate instanceof BG_TExistsPredicate) {
                addParts(list, ((BG_TExistsPredicate) predicate).getPredicate());
            } else {
                throw new IllegalArgumentException("bad predicate");
            }
        }

        /**
         * A string rule adds its string even when it is empty, while a smart-name rule adds each
         * of its two strings only if non-empty; other rule kinds add nothing.
         */
        private void addParts(List<String> list, BG_IRule rule) {
            if (rule == null) {
                return;
            }

            if (rule instanceof BG_TStringRule) {
                String value = ((BG_TStringRule) rule).getString();
                if (value != null) {
                    list.add(value);
                }
            } else if ((Object) rule instanceof BG_TSmartNameRule) {
                String value1 = ((BG_TSmartNameRule) (Object) rule).getString1();

                if ((value1 != null) && !value1.isEmpty()) {
                    list.add(value1);
                }

                String value2 = ((BG_TSmartNameRule) (Object) rule).getString2();

                if ((value2 != null) && !value2.isEmpty()) {
                    list.add(value2);
                }
            }
        }

    }

    /**
     * Matches a string rule against the tag list returned by the dictionary; rules of any other
     * kind never match.
     */
    private static class TagsEvaluator implements BG_IRuleEvaluator<PL_TSNName> {

        @Override
        @SuppressWarnings("boxing")
        public boolean evaluate(PL_TSNName smartname, BG_IRule rule, String property, BG_IDictionary<? super PL_TSNName> dict) {
            if (!(rule instanceof BG_TStringRule)) {
                return false;
            }

            BG_TStringRule string_rule = (BG_TStringRule) rule;
            List<String> tags = (List<String>) dict.get(smartname, property);

            // With no tags, only the EMPTY operator passes.
            if ((tags == null) || tags.isEmpty()) {
                // smartname has no tags, rule if it matches empty values evaluates to true
                if (BG_TStringRule.Operator.EMPTY.equals(string_rule.getOperator())) {
                    return true;
                }

                return false;
            }

            // CONTAINS tests the comma-joined list, so for tags ["red", "blue"] the text "d,b"
            // matches across tags; every other operator is tried tag by tag and passes on the
            // first match.
            if (BG_TStringRule.Operator.CONTAINS.equals(string_rule.getOperator())) {
                if (string_rule.evaluate(toString(tags))) {
                    return true;
                }
            } else {
                // match every tag independently
                for (String tag : tags) {
                    if (string_rule.evaluate(tag)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Joins with "," and no space, unlike the ", " of TagsFormatter; the caller never passes
         * an empty list.
         */
        private String toString(List<String> tags) {
            if (tags.size() == 1) {
                return tags.get(0);
            }

            StringBuilder builder = new StringBuilder();
            boolean first = true;

            for (String tag : tags) {
                if (first) {
                    builder.append(tag);
                    first = false;
                } else {
                    builder.append(",").append(tag);
                }
            }

            return builder.toString();
        }

    }

    /**
     * Maps each property key to a value of a smart name and returns null for unknown keys. The
     * formatters are created once per dictionary, so the ScopeFormatter cache lives as long as the
     * evaluator holding it.
     */
    private static class SmartNameDictionary implements BG_IDictionary<PL_TSNName> {

        private BG_IFormatter<PL_TSNName> mNameFormatter = PL_TSNFormatters.createNameFormatter();
        private BG_IFormatter<PL_TSNName> mTypeFormatter = PL_TSNFormatters.createTypeFormatter();
        private BG_IFormatter<PL_TSNName> mDescriptionFormatter = PL_TSNFormatters.createDescriptionFormatter();
        private BG_IFormatter<PL_TSNName> mModifiedByFormatter = PL_TSNFormatters.createModifiedByFormatter();
        private BG_IFormatter<PL_TSNName> mScopeFormatter = PL_TSNFormatters.createScopeFormatter();
        private BG_IFormatter<PL_TSNName> mCategoryFormatter = PL_TSNFormatters.createCategoryFormatter();

        @SuppressWarnings("boxing")
        @Override
        public Object get(PL_TSNName smartname, String property) {
            if (property.equals("name")) {
                return mNameFormatter.getString(smartname);
            } else if (property.equals("type")) {
                return mTypeFormatter.getString(smartname);
            } else if (property.equals("description")) {
                return mDescriptionFormatter.getString(smartname);
            } else if (property.equals("tags")) {
                // Returns the raw list rather than a formatted string, because TagsEvaluator reads
                // it as a List.
                return smartname.getDefinition().get("Tags");
            } else if (property.equals("modificationDate")) {
                // Returns a Date for date rules; a stored value of another type throws
                // ClassCastException here.
                return (Date) smartname.getDefinition().get("ModificationDate");
            } else if (property.equals("modifiedBy")) {
                return mModifiedByFormatter.getString(smartname);
            } else if (property.equals("scope")) {
                return mScopeFormatter.getString(smartname);
            } else if (property.equals("category")) {
                return mCategoryFormatter.getString(smartname);
            } else if (property.equals("id")) {
                // The ID is wrapped, so ID "abc" gives "<<abc/>>".
                return "<<" + smartname.getID() + "/>>";
            } else if (property.equals("visibility")) {
                String vis = (String) smartname.getDefinition().get("Visibility");

                // A missing visibility counts as "1", the third choice value of the visibility
                // renderer.
                if (vis == null) {
                    vis = "1";
                }

                return vis;
            }

            return null;
        }

    }

}
