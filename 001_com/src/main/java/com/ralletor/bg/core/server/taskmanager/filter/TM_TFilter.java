/*
 * Builds the two matching sets of handlers that the task manager's filters use for derived fields:
 * rule evaluators that test one item in memory through a dictionary, and rule converters that turn
 * the same rule into a DB_TFilter or DB_TFilterSet for a query. getFilterSetFactory and
 * getPredicateEvaluator register their handlers under the same keys, so a rule on a given key
 * should select the same rows whether it is checked in memory or in the database. Each handler
 * casts the incoming rule to the rule type it expects, and an unset or empty rule value means
 * "match everything": evaluators return true and converters return null (no filter). Converters
 * build composite filters by first adding the operands to a set and then calling AddAnd or AddOr.
 */
package com.ralletor.bg.core.server.taskmanager.filter;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_IRuleConverter;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TFactory;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TMeasureRuleConverter;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TStringRuleConverter;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TURLRuleConverter;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleEvaluator;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.core.predicate.BG_TURLRule;

import java.util.ArrayList;
import java.util.Date;

public class TM_TFilter {
    /**
     * Matches a measure rule against the time between two Date attributes of the item, in seconds.
     * It is the in-memory counterpart of the DATEDIFF expressions that getFilterSetFactory
     * registers under the same keys.
     */
    private static class TimeDifferenceRuleEvaluator<T> implements BG_IRuleEvaluator<T> {
        private String mStartDateAttribute;
        private String mEndDateAttribute;

        public TimeDifferenceRuleEvaluator(String startDateAttribute, String endDateAttribute) {
            this.mStartDateAttribute = startDateAttribute;
            this.mEndDateAttribute = endDateAttribute;
        }

        @Override
        public boolean evaluate(T item, BG_IRule rule, String attribute, BG_IDictionary<? super T> dictionary) {
            // A missing start or end date makes the item fail the rule, whatever the rule is.
            Date startDate = (Date) dictionary.get(item, mStartDateAttribute);
            if (startDate == null) {
                return false;
            }

            Date endDate = (Date) dictionary.get(item, mEndDateAttribute);
            if (endDate == null) {
                return false;
            }

            // The subtraction happens in long and is then widened to double, so the division by
            // 1000 keeps fractions, e.g. start 1000 ms and end 4500 ms give 3500 / 1000 = 3.5
            // seconds. An end before the start gives a negative duration.
            double ms = endDate.getTime() - startDate.getTime();
            Measure duration = new Measure(ms / 1000, Unit.getSecondUnit());
            return rule.evaluate(duration);
        }
    }

    /**
     * Evaluates a string rule only for items whose ColumnName(21) value equals mSourceType,
     * applying the rule to ColumnName(22). It mirrors SourceRuleConverter, including the
     * empty-string and EMPTY cases.
     */
    private static class SourceRuleEvaluator<T> implements BG_IRuleEvaluator<T> {
        private String mSourceType;

        public SourceRuleEvaluator(String sourceType) {
            this.mSourceType = sourceType;
        }

        @Override
        public boolean evaluate(T item, BG_IRule rule, String attribute, BG_IDictionary<? super T> dictionary) {
            BG_TStringRule stringRule = (BG_TStringRule) rule;
            // For the text-matching operators an empty or null search string matches every item,
            // even items of another source, which matches SourceRuleConverter returning no filter
            // in this case.
            switch (stringRule.getOperator()) {
                case CONTAINS:
                case BEGINS_WITH:
                case ENDS_WITH:
                case IS:
                    if (stringRule.getString() == null || stringRule.getString().length() == 0) {
                        return true;
                    }
                    break;
                default:
            }

            Object source = dictionary.get(item, TM_TProxy.ColumnName((short) 21));
            // Items of another source have no value for this field, so they count as EMPTY and
            // fail every other operator. For example, with mSourceType "MQ" and source
            // "UploadPoint", an EMPTY rule returns true and an IS rule returns false.
            if (!mSourceType.equals(source)) {
                switch (stringRule.getOperator()) {
                    case EMPTY:
                        return true;
                    default:
                        return false;
                }
            }

            Object data = dictionary.get(item, TM_TProxy.ColumnName((short) 22));
            return rule.evaluate(data);
        }
    }

    /**
     * Applies a URL rule to ColumnName(22), but only for items whose ColumnName(21) value is
     * "HotFolder". An empty URL matches every item, as it does in HotFolderRuleConverter.
     */
    private static class HotFolderRuleEvaluator<T> implements BG_IRuleEvaluator<T> {
        @Override
        public boolean evaluate(T item, BG_IRule rule, String attribute, BG_IDictionary<? super T> dictionary) {
            BG_TURLRule urlRule = (BG_TURLRule) rule;
            if (urlRule.getString() == null || urlRule.getString().length() == 0) {
                return true;
            }

            if (!"HotFolder".equals((String) dictionary.get(item, TM_TProxy.ColumnName((short) 21)))) {
                return false;
            }

            Object data = dictionary.get(item, TM_TProxy.ColumnName((short) 22));
            return rule.evaluate(data);
        }
    }

    /**
     * Once any choice is set, this matches items whose ColumnName(2) value is "wfs" or "tsk". The
     * choice's value itself is not consulted, which matches TaskLevelRuleConverter.
     */
    private static class TaskLevelRuleEvaluator<T> implements BG_IRuleEvaluator<T> {
        @Override
        public boolean evaluate(T item, BG_IRule rule, String attribute, BG_IDictionary<? super T> dictionary) {
            BG_TChoiceRule choiceRule = (BG_TChoiceRule) rule;
            if (choiceRule.getChoice() == null) {
                return true;
            }

            String taskLevel = (String) dictionary.get(item, TM_TProxy.ColumnName((short) 2));
            return "wfs".equals(taskLevel) || "tsk".equals(taskLevel);
        }
    }

    /**
     * Classifies an item as a chain and returns that result or its negation, depending on whether
     * the choice is Boolean.TRUE. A null choice matches everything.
     */
    private static class ChainRuleEvaluator<T> implements BG_IRuleEvaluator<T> {
        @Override
        public boolean evaluate(T item, BG_IRule rule, String attribute, BG_IDictionary<? super T> dictionary) {
            BG_TChoiceRule choiceRule = (BG_TChoiceRule) rule;
            if (choiceRule.getChoice() == null) {
                return true;
            }

            String taskLevel = (String) dictionary.get(item, TM_TProxy.ColumnName((short) 2));
            String subId = (String) dictionary.get(item, TM_TProxy.ColumnName((short) 29));
            // Because && binds tighter than ||, this reads "wfs" OR ("wfe" AND no ColumnName(29)
            // value). For example, "wfe" with a non-null value there is not a chain, so a FALSE
            // choice matches it. This is the same grouping ChainRuleConverter builds.
            boolean isChain = ("wfs".equals(taskLevel) || "wfe".equals(taskLevel) && subId == null);

            if (Boolean.TRUE.equals(choiceRule.getChoice())) {
                return isChain;
            } else {
                return !isChain;
            }
        }
    }

    /**
     * Matches when any selected state choice applies to the item, combining a string state
     * (ColumnName(18)) and a short state (ColumnName(15)). The extra pairings below mirror the
     * values StateRuleConverter adds to its IN lists.
     */
    private static class StateRuleEvaluator<T> implements BG_IRuleEvaluator<T> {
        @Override
        public boolean evaluate(T item, BG_IRule rule, String attribute, BG_IDictionary<? super T> dictionary) {
            BG_TCompoundChoiceRule compoundRule = (BG_TCompoundChoiceRule) rule;
            Object[] choices = compoundRule.getChoices();
            if (choices == null || choices.length == 0) {
                return true;
            }

            String stringState = (String) dictionary.get(item, TM_TProxy.ColumnName((short) 18));
            Short shortState = (Short) dictionary.get(item, TM_TProxy.ColumnName((short) 15));

            for (Object choice : choices) {
                // String choices match the string state directly, and short choices can never
                // equal a String, so this test only matters for string choices.
                if (choice.equals(stringState)) {
                    return true;
                }

                // Short choices match only when the string state is also "6", which is the same
                // AND group that StateRuleConverter puts around its short IN list.
                if (choice.equals(shortState) && "6".equals(stringState)) {
                    return true;
                }

                // Selecting "3" also accepts items in string state "4", and selecting sTESError
                // also accepts sTESException (again only with string state "6"). For example,
                // choices {"3"} with a string state of "4" returns true.
                if ("3".equals(choice)) {
                    if ("4".equals(stringState)) {
                        return true;
                    }
                } else if (TM_IIF.sTESError.equals(choice)) {
                    if (TM_IIF.sTESException.equals(shortState) && "6".equals(stringState)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Converts a URL rule into a filter: ColumnName(21) = 'HotFolder', ANDed with the URL
     * condition that FF_TURLRuleConverter builds on ColumnName(22).
     */
    private static class HotFolderRuleConverter implements FF_IRuleConverter {
        private FF_TURLRuleConverter mDelegate;

        public HotFolderRuleConverter() {
            this.mDelegate = new FF_TURLRuleConverter();
        }

        @Override
        public Object createFilter(String tableName, String caption, BG_IRule field) {
            BG_TURLRule urlRule = (BG_TURLRule) field;
            if (urlRule.getString() == null || urlRule.getString().length() == 0) {
                return null;
            }

            DB_TFilter source = new DB_TFilter(TM_TProxy.ColumnName((short) 21), " = ", "HotFolder");// $NON-NLS-1$ //$NON-NLS-2$
            // The delegate is called with a null table name and the column name in the caption
            // position, because that argument is what names the column the delegated filter tests.
            Object data = this.mDelegate.createFilter(null, TM_TProxy.ColumnName((short) 22), field);

            DB_TFilterSet set = new DB_TFilterSet();
            set.Add(source);

            // If the delegate returns neither a filter nor a set, the result only restricts the
            // source, and no AddAnd is added because there is only one operand.
            if (data instanceof DB_TFilter) {
                set.Add((DB_TFilter) data);
                set.AddAnd();
            } else if (data instanceof DB_TFilterSet) {
                set.Add((DB_TFilterSet) data);
                set.AddAnd();
            }

            return set;
        }
    }

    /**
     * Builds a measure filter whose "column" is an SQL expression (such as a DATEDIFF) rather than
     * a column name, and marks each resulting leaf filter as literal.
     */
    private static class LiteralMeasureRuleConverter implements FF_IRuleConverter {
        private FF_TMeasureRuleConverter mDelegate;
        private String mLiteralValue;

        public LiteralMeasureRuleConverter(String column, Unit displayUnit) {
            this.mDelegate = new FF_TMeasureRuleConverter(displayUnit);
            this.mLiteralValue = column;
        }

        @Override
        public Object createFilter(String tableName, String caption, BG_IRule field) {
            // mLiteralValue is passed in the caption position, the same argument the other
            // converters use to name the tested column.
            Object result = this.mDelegate.createFilter(tableName, mLiteralValue, field);
            setLiteralRecursive(result, true);
            return result;
        }

        /**
         * Walks a filter tree and sets the literal flag on each leaf DB_TFilter. Sets are entered
         * through AsFilters, and any other object, including null, is ignored.
         */
        private void setLiteralRecursive(Object filter, boolean literal) {
            if (filter instanceof DB_TFilter) {
                ((DB_TFilter) filter).SetLiteral(literal);
            } else if (filter instanceof DB_TFilterSet) {
                for (DB_TFilter sub : ((DB_TFilterSet) filter).AsFilters()) {
                    setLiteralRecursive(sub, literal);
                }
            }
        }
    }

    /**
     * Query-side counterpart of SourceRuleEvaluator: it restricts ColumnName(21) to mSourceType
     * and applies the delegated string filter to ColumnName(22).
     */
    private static class SourceRuleConverter implements FF_IRuleConverter {
        private FF_TStringRuleConverter mDelegate;
        private String mSourceType;

        SourceRuleConverter(String sourceType) {
            this.mDelegate = new FF_TStringRuleConverter();
            this.mSourceType = sourceType;
        }

        @Override
        public Object createFilter(String tableName, String caption, BG_IRule field) {
            final BG_TStringRule stringRule = (BG_TStringRule) field;

            switch (stringRule.getOperator()) {
                case CONTAINS:
                case BEGINS_WITH:
                case ENDS_WITH:
                case IS:
                    if (stringRule.getString() == null || stringRule.getString().length() == 0) {
                        // All data is matched if the string is null or empty so we create no filter at all
                        return null;
                    }
                    break;
                default:
            }

            DB_TFilter source = new DB_TFilter(TM_TProxy.ColumnName((short) 21), " = ", this.mSourceType);// $NON-NLS-1$ //$NON-NLS-2$
            // The table name is passed as null and the column name goes in the caption position,
            // as in HotFolderRuleConverter.
            Object data = this.mDelegate.createFilter(null, TM_TProxy.ColumnName((short) 22), field);

            DB_TFilterSet set = new DB_TFilterSet();
            set.Add(source);

            if (data instanceof DB_TFilter) {
                set.Add((DB_TFilter) data);
                set.AddAnd();
            } else if (data instanceof DB_TFilterSet) {
                set.Add((DB_TFilterSet) data);
                set.AddAnd();
            }

            // If the field is empty we also have to include all rows that have a different source than the given one.
            switch (stringRule.getOperator()) {
                case EMPTY:
                    // Rows of another source count as empty, so the set becomes (source = type AND
                    // data condition) OR source != type. For example, with "MQ" and EMPTY, a row
                    // with source "UploadPoint" is kept, as SourceRuleEvaluator does.
                    source = new DB_TFilter(TM_TProxy.ColumnName((short) 21), " != ", this.mSourceType);// $NON-NLS-1$ //$NON-NLS-2$
                    set.Add(source);
                    set.AddOr();
                    break;
                default:
            }

            return set;
        }
    }

    /**
     * Any non-null choice produces ColumnName(2) = 'wfs' OR ColumnName(2) = 'tsk'. Both leaves are
     * qualified with the given table name.
     */
    private static class TaskLevelRuleConverter implements FF_IRuleConverter {
        @Override
        public Object createFilter(String tableName, String caption, BG_IRule field) {
            BG_TChoiceRule choiceRule = (BG_TChoiceRule) field;
            if (choiceRule.getChoice() == null) {
                return null;
            }

            DB_TFilter chain = new DB_TFilter(TM_TProxy.ColumnName((short) 2), " = ", "wfs"); //$NON-NLS-1$ //$NON-NLS-2$
            chain.SetTableName(tableName);
            DB_TFilter task = new DB_TFilter(TM_TProxy.ColumnName((short) 2), " = ", "tsk"); //$NON-NLS-1$ //$NON-NLS-2$
            task.SetTableName(tableName);

            DB_TFilterSet set = new DB_TFilterSet();
            set.Add(chain);
            set.Add(task);
            set.AddOr();

            return set;
        }
    }

    /**
     * Builds the query form of ChainRuleEvaluator's test: 'wfs' OR ('wfe' AND ColumnName(29) IS
     * NULL). The whole set is negated for a FALSE choice.
     */
    private static class ChainRuleConverter implements FF_IRuleConverter {
        @Override
        public Object createFilter(String tableName, String caption, BG_IRule field) {
            BG_TChoiceRule choiceRule = (BG_TChoiceRule) field;
            if (choiceRule.getChoice() == null) {
                return null;
            }

            DB_TFilter chain = new DB_TFilter(TM_TProxy.ColumnName((short) 2), " = ", "wfs"); //$NON-NLS-1$ //$NON-NLS-2$
            chain.SetTableName(tableName);
            DB_TFilter end = new DB_TFilter(TM_TProxy.ColumnName((short) 2), " = ", "wfe"); //$NON-NLS-1$ //$NON-NLS-2$
            end.SetTableName(tableName);
            // The IS NULL operator takes no operand, so the value is null.
            DB_TFilter subId = new DB_TFilter(TM_TProxy.ColumnName((short) 29), " IS NULL ", null); //$NON-NLS-1$
            subId.SetTableName(tableName);
            DB_TFilterSet notSubScheduledChain = new DB_TFilterSet();
            notSubScheduledChain.Add(end);
            notSubScheduledChain.Add(subId);
            notSubScheduledChain.AddAnd();

            DB_TFilterSet set = new DB_TFilterSet();
            set.Add(chain);
            set.Add(notSubScheduledChain);
            set.AddOr();

            // A non-Boolean choice is treated like TRUE here, while ChainRuleEvaluator treats any
            // choice other than TRUE as the negated case.
            if (Boolean.FALSE.equals(choiceRule.getChoice())) {
                set.SetNegation(true);
            }

            return set;
        }
    }

    /**
     * Converts selected states into (ColumnName(15) in shorts AND ColumnName(18) = '6') OR
     * ColumnName(18) in strings. Either branch is left out when it has no values.
     */
    private static class StateRuleConverter implements FF_IRuleConverter {
        @Override
        public Object createFilter(String tableName, String caption, BG_IRule field) {
            BG_TCompoundChoiceRule compoundRule = (BG_TCompoundChoiceRule) field;
            Object[] compound = compoundRule.getChoices();
            if (compound == null || compound.length == 0) {
                return null;
            }

            ArrayList<String> strings = new ArrayList<String>();
            ArrayList<Short> shorts = new ArrayList<Short>();
            // Choices are split by runtime type, and any other type is dropped. For example, {"3",
            // sTESError} gives strings ["3", "4"] and shorts [sTESError, sTESException].
            for (Object value : compound) {
                if (value instanceof String) {
                    strings.add((String) value);

                    if ("3".equals(value)) {
                        // State 4 is matched together with state 3
                        strings.add("4");
                    }
                } else if (value instanceof Short) {
                    shorts.add((Short) value);

                    if (TM_IIF.sTESError.equals(value)) {
                        // sTESException is matched together with sTESError
                        shorts.add(TM_IIF.sTESException);
                    }
                }
            }

            // This is reached only when every choice was neither a String nor a Short. Returning
            // null then means no filter, so all rows match.
            if (strings.isEmpty() && shorts.isEmpty()) {
                return null;
            } else {
                DB_TFilter taskStateFilter = null;
                if (!strings.isEmpty()) {
                    Object[] values = new Object[strings.size()];
                    strings.toArray(values);
                    taskStateFilter = new DB_TFilter(TM_TProxy.ColumnName((short) 18), " in ", values); //$NON-NLS-1$ //$NON-NLS-2$
                }

                DB_TFilterSet getTESErrorFilterSet = null;
                if (!shorts.isEmpty()) {
                    DB_TFilter wfStepStateFilter = null;
                    if (!shorts.isEmpty()) {
                        Object[] values = new Object[shorts.size()];
                        shorts.toArray(values);
                        wfStepStateFilter = new DB_TFilter(TM_TProxy.ColumnName((short) 15), " in ", values); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    // Short states only count together with string state "6", as in
                    // StateRuleEvaluator.
                    DB_TFilter internalErrorStateFilter = new DB_TFilter(TM_TProxy.ColumnName((short) 18), " = ", "6"); //$NON-NLS-1$//$NON-NLS-2$
                    getTESErrorFilterSet = new DB_TFilterSet();
                    getTESErrorFilterSet.Add(wfStepStateFilter);
                    getTESErrorFilterSet.Add(internalErrorStateFilter);
                    getTESErrorFilterSet.AddAnd();
                }

                // The short-state group is passed first, but OR makes the order of the two
                // operands irrelevant to the result.
                return createCompoundOrFilter(getTESErrorFilterSet, taskStateFilter);
            }
        }

        /**
         * Returns an OR set of both arguments when both are present, otherwise the non-null one,
         * and null when both are null. Each argument must be a DB_TFilter or a DB_TFilterSet,
         * because the cast in the else branches assumes it.
         */
        private Object createCompoundOrFilter(Object filter1, Object filter2) {
            if (filter1 != null) {
                if (filter2 != null) {
                    DB_TFilterSet compoundFilter = new DB_TFilterSet();
                    if (filter1 instanceof DB_TFilter) {
                        compoundFilter.Add((DB_TFilter) filter1);
                    } else {
                        compoundFilter.Add((DB_TFilterSet) filter1);
                    }

                    if (filter2 instanceof DB_TFilter) {
                        compoundFilter.Add((DB_TFilter) filter2);
                    } else {
                        compoundFilter.Add((DB_TFilterSet) filter2);
                    }

                    compoundFilter.AddOr();

                    return compoundFilter;
                } else {
                    return filter1;
                }
            } else {
                return filter2;
            }
        }
    }

    /**
     * Registers a converter for each derived key. The keys and source or time columns match
     * getPredicateEvaluator, so the same rule filters the same way in a query and in memory.
     */
    public static FF_TFactory getFilterSetFactory() {
        FF_TFactory factory = new FF_TFactory();

        factory.setConverter(TM_TProxy.ColumnName((short) 22), new HotFolderRuleConverter());
        factory.setConverter("upload point", new SourceRuleConverter("UploadPoint"));
        factory.setConverter("combined state", new StateRuleConverter());
        factory.setConverter("merge queue", new SourceRuleConverter("MQ"));
        factory.setConverter("SnD Substrate", new SourceRuleConverter("iCutAutomate"));
        // Each DATEDIFF counts whole seconds between the named columns, paired with the same
        // columns that the "queue time", "process time" and "cpu time" evaluators read.
        factory.setConverter("queue time", new LiteralMeasureRuleConverter("DATEDIFF(SECOND, Created, Started)", Unit.getSecondUnit()));
        factory.setConverter("process time", new LiteralMeasureRuleConverter("DATEDIFF(SECOND, Started, Finished)", Unit.getSecondUnit()));
        factory.setConverter("cpu time", new LiteralMeasureRuleConverter("DATEDIFF(SECOND, Started, Ended)", Unit.getSecondUnit()));
        factory.setConverter("chain", new ChainRuleConverter());
        factory.setConverter(TM_TProxy.ColumnName((short) 2), new TaskLevelRuleConverter());

        return factory;
    }

    /**
     * Builds the in-memory evaluator with the same keys and handlers as getFilterSetFactory. T is
     * the item type that the dictionary reads attributes from.
     */
    public static <T> BG_TPredicateEvaluator<T> getPredicateEvaluator() {
        BG_TPredicateEvaluator<T> evaluator = new BG_TPredicateEvaluator<T>();

        evaluator.setRuleEvaluator(TM_TProxy.ColumnName((short) 22), new HotFolderRuleEvaluator<T>());
        evaluator.setRuleEvaluator("upload point", new SourceRuleEvaluator<T>("UploadPoint"));
        evaluator.setRuleEvaluator("combined state", new StateRuleEvaluator<T>());
        evaluator.setRuleEvaluator("merge queue", new SourceRuleEvaluator<T>("MQ"));
        evaluator.setRuleEvaluator("SnD Substrate", new SourceRuleEvaluator<T>("iCutAutomate"));
        // The attribute names are read as Date values, and the resulting durations are compared in
        // seconds.
        evaluator.setRuleEvaluator("queue time", new TimeDifferenceRuleEvaluator<T>("Created", "Started"));
        evaluator.setRuleEvaluator("process time", new TimeDifferenceRuleEvaluator<T>("Started", "Finished"));
        evaluator.setRuleEvaluator("cpu time", new TimeDifferenceRuleEvaluator<T>("Started", "Ended"));
        evaluator.setRuleEvaluator(TM_TProxy.ColumnName((short) 2), new TaskLevelRuleEvaluator<T>());
        evaluator.setRuleEvaluator("chain", new ChainRuleEvaluator<T>());

        return evaluator;
    }
}
