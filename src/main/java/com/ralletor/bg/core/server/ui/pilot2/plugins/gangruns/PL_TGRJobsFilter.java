/*
 * Defines how gang-run jobs can be filtered. getTemplates describes the filterable columns and
 * their editors, getPredicateEvaluator checks rules against SD_TJob objects in memory, and
 * getQueryBuilder turns the same rules into SQL filters on the SnDJobs table. Columns are
 * addressed by the names SD_TProxy.SndJobColumnName returns, and the templates, JobDictionary,
 * evaluator and builder all key on those names. Job state is matched not by its column value but
 * derived, in memory by StateRuleEvaluator and in SQL by StateConverter, from rejection,
 * forced-out and on-hold data with the same precedence.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import static com.ralletor.bg.core.server.Localization.Loc.translate;

import com.ralletor.bg.core.server.filter.sql.SQL_IRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TMeasureRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TCompoundChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDateRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleEvaluator;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.snd.clt.SD_IIF;
import com.dorviza.server.snd.clt.SD_TJob;
import com.dorviza.server.snd.clt.SD_TProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;

public class PL_TGRJobsFilter {
    public static List<BG_TTemplate> getTemplates() {
        List<BG_TTemplate> templates = new ArrayList<>();

        // Read once per call; each call rebuilds every template from the current custom field
        // names.
        String[] customFieldNames = PL_TGRCustomFieldsMonitor.getInstance().getCustomFieldNames();

        // Each template pairs a column name with a translated label, an empty string and the rule
        // class that sets which kind of condition the user can build; an optional last argument
        // supplies a custom renderer.
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 2), translate("gangruns.job.filename"), "", BG_TStringRule.class));
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 3), translate("gangruns.job.filepath"), "", BG_TStringRule.class));
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 22), translate("gangruns.job.pagenumber"), "", BG_TMeasureRule.class));
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 23), translate("gangruns.job.pagecount"), "", BG_TMeasureRule.class));
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 6), translate("gangruns.job.customerid"), "", BG_TStringRule.class));
        // Queue conditions offer a picker filled from the server's known substrates at the moment
        // the picker asks for its strings.
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 1), translate("gangruns.job.substratequeue"), "", BG_TStringRule.class, new BG_TStringRuleRenderer(new SubstrateQueueProvider())));
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 7), translate("gangruns.job.substratesize"), "", BG_TStringRule.class));
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 9), translate("gangruns.job.quantity"), "", BG_TMeasureRule.class));
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 10), translate("gangruns.job.remainingquantity"), "", BG_TMeasureRule.class));
        // Scale is shown and compared as a percentage, and JobDictionary and getQueryBuilder use
        // the same percentage unit for this column, so the three must agree.
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 8), translate("gangruns.job.scale"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getPercentageUnit())));
        // A compound choice lets several states be picked at once; its values are the four keys of
        // StateRenderer, which StateRuleEvaluator and StateConverter test for.
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 20), translate("gangruns.job.state"), "", BG_TCompoundChoiceRule.class, new StateRenderer()));
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 21), translate("gangruns.job.extid"), "", BG_TStringRule.class));
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 4), translate("gangruns.job.submitdate"), "", BG_TDateRule.class));
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 5), translate("gangruns.job.duedate"), "", BG_TDateRule.class, BG_TDateRuleRenderer.getDueDateInstance()));
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 24), translate("gangruns.job.rotation"), "", BG_TChoiceRule.class, new RotationRenderer()));
        // The four custom field columns take their user-defined names, falling back to numbered
        // labels through getCustomFieldName.
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 12), getCustomFieldName(customFieldNames, 0), "", BG_TStringRule.class));
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 13), getCustomFieldName(customFieldNames, 1), "", BG_TStringRule.class));
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 14), getCustomFieldName(customFieldNames, 2), "", BG_TStringRule.class));
        templates.add(new BG_TTemplate(SD_TProxy.SndJobColumnName((short) 15), getCustomFieldName(customFieldNames, 3), "", BG_TStringRule.class));

        return templates;
    }

    public static BG_TPredicateEvaluator<SD_TJob> getPredicateEvaluator() {
        BG_TPredicateEvaluator<SD_TJob> evaluator = new BG_TPredicateEvaluator<>();
        evaluator.setDictionary(new JobDictionary());
        // Only the state column gets its own evaluator; every other attribute is read through
        // JobDictionary.
        evaluator.setRuleEvaluator(SD_TProxy.SndJobColumnName((short) 20), new StateRuleEvaluator());
        return evaluator;
    }

    public static SQL_TQueryBuilder getQueryBuilder() {
        // Converters are set only for state, whose SQL is built from several columns, and for
        // scale, whose values are percentages.
        SQL_TQueryBuilder builder = new SQL_TQueryBuilder("SnDJobs");
        builder.setConverter(SD_TProxy.SndJobColumnName((short) 20), new StateConverter());
        builder.setConverter(SD_TProxy.SndJobColumnName((short) 8), new SQL_TMeasureRuleConverter(Unit.getPercentageUnit()));
        return builder;
    }

    private PL_TGRJobsFilter() { /* only static methods */ }

    /**
     * Index i runs from 0 to 3 for the four custom fields. A null name falls back to the key
     * numbered i+1, so i = 2 gives gangruns.job.groupingkey3. The array must have more than i
     * entries, or the access throws ArrayIndexOutOfBoundsException.
     */
    private static String getCustomFieldName(String[] allCustomFieldNames, int i) {
        String val = allCustomFieldNames[i];
        if (val == null) {
            val = translate("gangruns.job.groupingkey" + (i + 1));
        }
        return val;
    }

    private static class SubstrateQueueProvider extends BG_TDefaultStringProvider {
        public SubstrateQueueProvider() {
            super(translate("gangruns.label.selectsubstratequeues"), translate("gangruns.job.substratequeue"), null);
        }

        @Override
        public String[] getStrings() {
            // Asks the server on every call, so the list follows the current substrates. On any
            // failure it prints the error and returns an empty array, leaving the picker without
            // entries.
            try {
                SD_TProxy proxy = BG_TResourceContainer.getInstance().getResource(SD_TProxy.class);
                Vector<String> substrates = proxy.ListKnownSubstratesPP();
                String[] result = new String[substrates.size()];
                substrates.toArray(result);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return new String[0];
            }
        }
    }

    private static class StateRenderer extends BG_TCompoundChoiceRuleRenderer {
        /**
         * The three arrays are matched by index: the key at position k gets the icon and label at
         * position k, so PAUSED shows the paused icon and the on-hold label.
         */
        public StateRenderer() {
            //the order here is important for the translation to work
            super(new Object[]{"PAUSED", "WAITING", "FORCED_OUT", "REJECTED"},
                    new Icon[]{
                            BG_TImageIcon.LoadImageFor("status_paused"),
                            BG_TImageIcon.LoadImageFor("status_waiting"),
                            BG_TImageIcon.LoadImageFor("status_force_out"),
                            BG_TImageIcon.LoadImageFor("status_failed")},
                    new String[]{
                            translate("gangruns.job.state.onhold"),
                            translate("gangruns.job.state.waiting"),
                            translate("gangruns.job.state.forcedout"),
                            translate("gangruns.job.state.rejected")});
        }
    }

    /**
     * Places each job in exactly one state, in the order rejected, forced out, on hold, waiting,
     * and returns true if that state is among the chosen ones. A null or empty choice list matches
     * every job. For example, take a job that is both rejected and on hold, with only PAUSED
     * chosen. The rejected flag makes it fail the PAUSED test, and it fails the REJECTED test
     * because REJECTED was not chosen, so the result is false.
     */
    private static class StateRuleEvaluator implements BG_IRuleEvaluator<SD_TJob> {
        @Override
        public boolean evaluate(SD_TJob obj, BG_IRule rule, String attribute, BG_IDictionary<? super SD_TJob> dictionary) {
            Object[] choices = ((BG_TCompoundChoiceRule) rule).getChoices();
            if (choices == null || choices.length == 0) {
                return true;
            }

            if (Arrays.asList(choices).contains("REJECTED") && obj.isRejected()) {
                return true;
            }

            if (Arrays.asList(choices).contains("FORCED_OUT") && obj.isForceOut() && !obj.isRejected()) {
                return true;
            }

            if (Arrays.asList(choices).contains("PAUSED") && obj.isOnHold() && !obj.isRejected() && !obj.isForceOut()) {
                return true;
            }

            if (Arrays.asList(choices).contains("WAITING") && !obj.isOnHold() && !obj.isRejected() && !obj.isForceOut()) {
                return true;
            }

            return false;
        }
    }

    private static class RotationRenderer extends BG_TChoiceRuleRenderer {
        public RotationRenderer() {
            // Seven choices with labels matched by index; the null choice takes the generic ANY
            // operator label, and each angle shows its number with a degree sign.
            super(new Object[]{null, "sub", "any", "0", "90", "180", "270"}, new String[]{translate("predicate.operator.ANY"), translate("gangruns.attribute.sub"), translate("gangruns.attribute.any"), "0°", "90°", "180°", "270°"});
        }
    }

    /**
     * SQL counterpart of StateRuleEvaluator, building database filters with the same state
     * precedence.
     */
    private static class StateConverter implements SQL_IRuleConverter {
        public Object createFilter(String tableName, String columnName, BG_IRule rule) {
            Object[] choices = ((BG_TCompoundChoiceRule) rule).getChoices();
            // With no chosen state this returns null rather than a filter.
            if(choices == null || choices.length == 0) {
                return null;
            }

            List<Object> filters = new ArrayList<>();

            // REJECTED negates the IS NULL test on the same column that the other three states
            // require to be null, which keeps the states exclusive as in the evaluator.
            if (Arrays.asList(choices).contains("REJECTED")) {
                DB_TFilter filter = new DB_TFilter(SD_TProxy.SndJobColumnName((short) 19), " IS NULL ", null);
                filter.SetNegation(true);
                filter.SetTableName(tableName);
                filters.add(filter);
            }

            if (Arrays.asList(choices).contains("FORCED_OUT")) {
                //create the filterset for jobs forced out
                DB_TFilter forcedoutFilter = new DB_TFilter(SD_TProxy.SndJobColumnName((short) 17), " = ", "Y");
                forcedoutFilter.SetTableName(tableName);
                DB_TFilter noUserDataFilter = new DB_TFilter(SD_TProxy.SndJobColumnName((short) 19), " IS NULL ", null);
                noUserDataFilter.SetTableName(tableName);

                // Operators follow their operands: two added filters followed by AddAnd are
                // joined, so this set means forced-out flag Y AND the rejection column null.
                DB_TFilterSet set = new DB_TFilterSet();
                set.Add(forcedoutFilter);
                set.Add(noUserDataFilter);
                set.AddAnd();
                filters.add(set);
            }

            if (Arrays.asList(choices).contains("PAUSED")) {
                //create filterset for jobs on hold
                DB_TFilter pausedFilter = new DB_TFilter(SD_TProxy.SndJobColumnName((short) 16), " = ", "Y");
                pausedFilter.SetTableName(tableName);
                DB_TFilter noUserDataFilter = new DB_TFilter(SD_TProxy.SndJobColumnName((short) 19), " IS NULL ", null);
                noUserDataFilter.SetTableName(tableName);
                DB_TFilter notForcedOutFilter = new DB_TFilter(SD_TProxy.SndJobColumnName((short) 17), " = ", "Y");
                notForcedOutFilter.SetNegation(true);
                notForcedOutFilter.SetTableName(tableName);

                // Same operand-then-operator order: the first AddAnd joins the on-hold flag and
                // the null test, and the third operand plus the second AddAnd give (on hold AND
                // not rejected) AND NOT forced out.
                DB_TFilterSet set = new DB_TFilterSet();
                set.Add(pausedFilter);
                set.Add(noUserDataFilter);
                set.AddAnd();
                set.Add(notForcedOutFilter);
                set.AddAnd();
                filters.add(set);
            }

            if (Arrays.asList(choices).contains("WAITING")) {
                //create filterset for jobs waiting
                DB_TFilter waitingFilter = new DB_TFilter(SD_TProxy.SndJobColumnName((short) 16), " = ", "N");
                waitingFilter.SetTableName(tableName);
                DB_TFilter noUserDataFilter = new DB_TFilter(SD_TProxy.SndJobColumnName((short) 19), " IS NULL ", "");
                noUserDataFilter.SetTableName(tableName);
                DB_TFilter notForcedOutFilter = new DB_TFilter(SD_TProxy.SndJobColumnName((short) 17), " = ", "Y");
                notForcedOutFilter.SetNegation(true);
                notForcedOutFilter.SetTableName(tableName);

                DB_TFilterSet set = new DB_TFilterSet();
                set.Add(waitingFilter);
                set.Add(noUserDataFilter);
                set.AddAnd();
                set.Add(notForcedOutFilter);
                set.AddAnd();
                filters.add(set);
            }

            // A single chosen state returns its bare filter or set without wrapping.
            if (filters.size() == 1) {
                return filters.get(0);
            }

            // Several states are joined by OR. All operands are added first, then one AddOr for
            // each choice after the first. For example, REJECTED, PAUSED and WAITING give three
            // operands and two ORs.
            DB_TFilterSet set = new DB_TFilterSet();
            for (Object filter : filters) {
                // Operands are either a single filter (REJECTED) or a set (the other states), so
                // each goes through the matching Add overload.
                if (filter instanceof DB_TFilter) {
                    set.Add((DB_TFilter) filter);
                } else {
                    set.Add((DB_TFilterSet) filter);
                }
            }
            for (int i = 1; i < choices.length; i++) {
                set.AddOr();
            }
            return set;
        }
    }

    /**
     * Reads job attributes for the in-memory evaluator by looking up the attribute's column index
     * and taking that column's data from the job.
     */
    private static class JobDictionary implements BG_IDictionary<SD_TJob> {
        /**
         * Maps the first 25 job column names to their column index, so attribute i reads column i.
         */
        private Map<String, Short> iAttributeToColumnID = new HashMap<>();

        public JobDictionary() {
            // Names for columns 0 to 21 come from the SD_IIF column array, and those for 22 to 24
            // from SndJobColumnName, the source the templates also use.
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[0], (short) 0);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[1], (short) 1);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[2], (short) 2);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[3], (short) 3);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[4], (short) 4);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[5], (short) 5);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[6], (short) 6);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[7], (short) 7);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[8], (short) 8);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[9], (short) 9);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[10], (short) 10);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[11], (short) 11);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[12], (short) 12);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[13], (short) 13);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[14], (short) 14);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[15], (short) 15);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[16], (short) 16);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[17], (short) 17);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[18], (short) 18);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[19], (short) 19);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[20], (short) 20);
            iAttributeToColumnID.put(SD_IIF.sSnDJobsCols[21], (short) 21);
            iAttributeToColumnID.put(SD_TProxy.SndJobColumnName((short) 22), (short) 22);
            iAttributeToColumnID.put(SD_TProxy.SndJobColumnName((short) 23), (short) 23);
            iAttributeToColumnID.put(SD_TProxy.SndJobColumnName((short) 24), (short) 24);
        }

        @Override
        public Object get(SD_TJob obj, String attribute) {
            // The looked-up index picks the column; a column without data returns null before any
            // conversion.
            Object o = obj.GetDataInColumn(iAttributeToColumnID.get(attribute));
            if(o == null) {
                return null;
            }
            // The scale value is read as a Number and wrapped as a percentage Measure to match its
            // template's percentage renderer, so a stored 75 becomes 75 in the percentage unit.
            if(SD_TJob.sScale.equals(attribute)) {
                return new Measure(((Number) o).doubleValue(), Unit.getPercentageUnit());
            }
            return o;
        }
    }
}
