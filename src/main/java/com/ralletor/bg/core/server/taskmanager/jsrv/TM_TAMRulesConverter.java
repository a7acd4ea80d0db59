/*
 * Turns an old-style AutoMove rule record, whose criteria are a finished-date limit, task names,
 * operators, states and an applies-to type, into a record holding one AND-combined predicate.
 * convert hands records that already have a Predicate back untouched; otherwise toPredicate asks
 * one helper per criterion, each returning null when its key is absent or empty, and ANDs the
 * rest. A record with no criteria gets the default OLDER_THAN 0 days rule on the Finished column.
 * The related-task action comes from the Type and To entries, and Enabled, Name and To are copied
 * across.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A converter that takes AutoMove rules and tries to turn them into an equivalent predicate.
 * When the AutoMove rules already contain a predicate, the rules are returned unchanged.
 */
public class TM_TAMRulesConverter {

    /**
     * Converts old-style AutoMove rules (task names, operators, states, finished date and rule type)
     * into rules holding a single compound predicate.
     *
     * @param rules the old AutoMove rules
     * @return the converted rules with a predicate instead of the old criteria.
     */
    public static Hashtable<String, Object> convert(Hashtable<String, Object> rules) {
        // The same object comes back, not a copy, so a caller's later changes to the result also
        // change its input.
        if (rules.containsKey(TM_IIF.sRulePredicate)) {
            // These rules are already converted
            return rules;
        }
        // Null means no criterion key produced a predicate, as for a record holding only Enabled,
        // Name and To; the default then applies, so every converted record has a predicate.
        BG_IPredicate predicate = toPredicate(rules);
        if (predicate == null) {
            predicate = getDefaultPredicate();
        }
        // Derived before building the new record, since the converted record keeps no Type entry
        // to derive it from later.
        String relatedTaskoption = toRelatedTasksAction(rules);
        // Hashtable rejects null values, so a record lacking Enabled, Name or To makes the
        // matching put throw a NullPointerException.
        Hashtable<String, Object> converted = new Hashtable<String, Object>();
        converted.put(TM_IIF.sRuleEnabled, rules.get(TM_IIF.sRuleEnabled));
        converted.put(TM_IIF.sRuleName, rules.get(TM_IIF.sRuleName));
        converted.put(TM_IIF.sRulePredicate, predicate);
        converted.put(TM_IIF.sRuleAction, rules.get(TM_IIF.sRuleAction));
        converted.put(TM_IIF.sRuleRelatedTasksAction, relatedTaskoption);
        return converted;
    }

    /**
     * One-element AND comparing the "Finished" column, sWIPCols[11], with OLDER_THAN 0 days; a new
     * object is built on each call.
     */
    private static BG_IPredicate getDefaultPredicate() {
        return new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
                new BG_IPredicate[] {
                        new BG_TComparisonPredicate(
                                TM_IIF.sWIPCols[TM_IIF.sWIPColFinished],
                                new BG_TDateRule(BG_TDateRule.Operator.OLDER_THAN, 0, BG_TDateRule.Unit.DAY)),
                }
        );
    }

    /**
     * Only a "Workflow" Type gives related tasks the rule's own action; any other Type, missing
     * included, gives Keep. Example: Workflow with To "Trash" yields "Trash", Workflow with no To
     * yields "History", Single Task with To "Trash" yields "Keep".
     */
    private static String toRelatedTasksAction(Hashtable<String, Object> record) {
        if (TM_IIF.sRuleTypeWF.equals((String)record.get(TM_IIF.sRuleType))) {
            String option = (String)record.get(TM_IIF.sRuleAction);
            if (TM_IIF.sRuleActionHis.equals(option)) {
                return TM_IIF.sRuleRelatedTasksActionHis;
            }
            if (TM_IIF.sRuleActionTrash.equals(option)) {
                return TM_IIF.sRuleRelatedTasksActionTrash;
            }
            // Unknown actions fall back to History
            return TM_IIF.sRuleRelatedTasksActionHis;
        }
        return TM_IIF.sRuleRelatedTasksActionKeep;
    }

    /**
     * Adds the criteria in a fixed order, finished date, task names, operators, states, then
     * applies-to, which becomes the element order of the AND. Example: Finished {Days: 7} with
     * Type "Single Task" gives an AND of two, the date rule and then the chain FALSE rule.
     */
    private static BG_IPredicate toPredicate(Hashtable<String, Object> rules) {
        ArrayList<BG_IPredicate> list = new ArrayList<BG_IPredicate>();
        BG_IPredicate finishedRule = getFinishedDatePredicate(rules);
        if (finishedRule != null) {
            list.add(finishedRule);
        }
        BG_IPredicate taskRule = getTaskTypePredicate(rules);
        if(taskRule != null) {
            list.add(taskRule);
        }
        BG_IPredicate operatorRule = getOperatorPredicate(rules);
        if(operatorRule != null) {
            list.add(operatorRule);
        }
        BG_IPredicate stateRule = getStatePredicate(rules);
        if(stateRule != null) {
            list.add(stateRule);
        }
        BG_IPredicate[] appliesToRules = getAppliesToPredicates(rules);
        if (appliesToRules != null) {
            for (BG_IPredicate r : appliesToRules) {
                list.add(r);
            }
        }
        // Returning null rather than an empty AND is what lets convert substitute the default
        // predicate.
        if (list.isEmpty()) {
            return null;
        }
        BG_IPredicate[] array = new BG_IPredicate[list.size()];
        list.toArray(array);
        return new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, array);
    }

    /**
     * The Status entries, held in a variable named taskNames, become the choices of a compound
     * choice rule on a column named "combined state", a name that is not in sWIPCols.
     */
    private static BG_IPredicate getStatePredicate(Hashtable<String, Object> rules) {
        String columnName = "combined state";
        @SuppressWarnings({"unchecked"})
        Vector<Integer> taskNames = (Vector<Integer>) rules.get(TM_IIF.sRuleStatus);
        if (taskNames == null || taskNames.isEmpty()) {
            return null;
        }
        Object[] names = new Object[taskNames.size()];
        taskNames.toArray(names);
        BG_TCompoundChoiceRule choiceRule = new BG_TCompoundChoiceRule(names);
        return new BG_TComparisonPredicate(columnName, choiceRule);
    }

    /**
     * Joins the TaskName entries with BG_TStringRule.toSearchString into one search string and
     * matches it with IS against "TaskName", sWIPCols[3].
     */
    private static BG_IPredicate getTaskTypePredicate(Hashtable<String, Object> rules) {
        @SuppressWarnings({"unchecked"})
        Vector<String> taskNames = (Vector<String>) rules.get(TM_IIF.sRuleTaskName);
        if (taskNames == null || taskNames.isEmpty()) {
            return null;
        }
        String columnName = TM_IIF.sWIPCols[TM_IIF.sWIPColTaskName];
        String[] names = new String[taskNames.size()];
        taskNames.toArray(names);
        String searchString = BG_TStringRule.toSearchString(names);
        BG_TStringRule stringRule = new BG_TStringRule(BG_TStringRule.Operator.IS, searchString);
        return new BG_TComparisonPredicate(columnName, stringRule);
    }

    /**
     * Only one date criterion is taken, by precedence Between, Days, Months, Hours, Minutes; the
     * first key present wins and later ones are ignored, and a Finished table holding none of them
     * adds no date criterion.
     */
    private static BG_IPredicate getFinishedDatePredicate(Hashtable<String, Object> rules) {
        Hashtable<String, Object> finished = (Hashtable<String, Object>)rules.get(TM_IIF.sRuleFinished);
        if (finished == null) {
            return null;
        }
        String columnName = TM_IIF.sWIPCols[TM_IIF.sWIPColFinished];
        Hashtable<String, Object> betweenRule = (Hashtable<String, Object>)finished.get("Between");
        if (betweenRule != null) {
            Date from = (Date)betweenRule.get("From");
            Date to = (Date)betweenRule.get("To");
            BG_TDateRule dateRule = new BG_TDateRule(BG_TDateRule.Operator.BETWEEN, from, to);
            return new BG_TComparisonPredicate(columnName, dateRule);
        }
        Integer days = (Integer)finished.get("Days");
        if (days != null) {
            BG_TDateRule dateRule = new BG_TDateRule(BG_TDateRule.Operator.OLDER_THAN, days.intValue(), BG_TDateRule.Unit.DAY);
            return new BG_TComparisonPredicate(columnName, dateRule);
        }
        Integer months = (Integer)finished.get("Months");
        if (months != null) {
            BG_TDateRule dateRule = new BG_TDateRule(BG_TDateRule.Operator.OLDER_THAN, months.intValue(), BG_TDateRule.Unit.MONTH);
            return new BG_TComparisonPredicate(columnName, dateRule);
        }
        Integer hours = (Integer)finished.get("Hours");
        if (hours != null) {
            BG_TDateRule dateRule = new BG_TDateRule(BG_TDateRule.Operator.OLDER_THAN, hours.intValue(), BG_TDateRule.Unit.HOUR);
            return new BG_TComparisonPredicate(columnName, dateRule);
        }
        Integer minutes = (Integer)finished.get("Minutes");
        if (minutes != null) {
            // Example: 30 minutes gives (30+59)/60 = 1 hour, 61 gives 120/60 = 2, and 0 or a
            // negative value is raised to 5, giving 1.
            int roundedHours = (Math.max(5, minutes.intValue())+59) /60; // at least 5 minutes, round up to hours
            BG_TDateRule dateRule = new BG_TDateRule(BG_TDateRule.Operator.OLDER_THAN, roundedHours, BG_TDateRule.Unit.HOUR);
            return new BG_TComparisonPredicate(columnName, dateRule);
        }
        return null;
    }

    /**
     * Same construction as the task-name rule, matched against sWIPCols[sWIPColUser], the column
     * named "Operator".
     */
    private static BG_IPredicate getOperatorPredicate(Hashtable<String, Object> rules) {
        @SuppressWarnings({"unchecked"})
        Vector<String> operators = (Vector<String>) rules.get(TM_IIF.sRuleOperator);
        if (operators == null || operators.isEmpty()) {
            return null;
        }
        String columnName = TM_IIF.sWIPCols[TM_IIF.sWIPColUser];
        String[] names = new String[operators.size()];
        operators.toArray(names);
        String searchString = BG_TStringRule.toSearchString(names);
        BG_TStringRule stringRule = new BG_TStringRule(BG_TStringRule.Operator.IS, searchString);
        return new BG_TComparisonPredicate(columnName, stringRule);
    }

    /**
     * "Workflow" adds a chain TRUE comparison and one requiring the column TM_TProxy.ColumnName
     * gives for sColTaskType to equal "tsk"; "Single Task" adds only chain FALSE; a missing Type
     * adds nothing.
     */
    private static BG_IPredicate[] getAppliesToPredicates(Hashtable<String, Object> rules) {
        String appliesTo = (String)rules.get(TM_IIF.sRuleType);
        if (appliesTo == null) {
            return null;
        }
        if (TM_IIF.sRuleTypeWF.equals(appliesTo)) {
            BG_IPredicate chainRule = new BG_TComparisonPredicate("chain", new BG_TChoiceRule(Boolean.TRUE));
            BG_IPredicate taskMustExist = new BG_TComparisonPredicate(TM_TProxy.ColumnName(TM_IIF.sColTaskType), new BG_TChoiceRule(TM_IIF.sPlainTask));
            return new BG_IPredicate[] { chainRule, taskMustExist };
        }
        if (TM_IIF.sRuleTypeSingle.equals(appliesTo)) {
            BG_IPredicate chainRule = new BG_TComparisonPredicate("chain", new BG_TChoiceRule(Boolean.FALSE));
            return new BG_IPredicate[] { chainRule };
        }
        // Any other Type ends the conversion here, as convert lets this RuntimeException
        // propagate.
        throw new RuntimeException("I thought there were no other rule types.");
    }
}
