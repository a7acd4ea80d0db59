/*
 * Builds the filter templates for the task-history view and a query builder that turns the state
 * rule into a database filter. Each template pairs a column name from HIS_TProxy.ColumnName with a
 * translated label and a rule class: string, date or compound choice. The state template uses the
 * key "combined state" rather than a column name. getQueryBuilder registers its converter under
 * that same string, so the two keys must stay identical. The converter turns the chosen states
 * into an "in" filter on column 11.
 */
package com.ralletor.bg.core.server.his.monitor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_IRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.his.server.HIS_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TOperatorStringRuleRenderer;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TTaskStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TCompoundChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class HIS_TFilter {

    /**
     * Each call builds a new list and a new state renderer. Only the task-type, state and operator
     * templates get a custom renderer. The others pass just the column, label, an empty string and
     * the rule class.
     */
    public static List<BG_TTemplate> getTemplates() {
        BG_TCompoundChoiceRuleRenderer renderer = createImageStateRenderer();

        List<BG_TTemplate> t = new ArrayList<BG_TTemplate>();

        t.add(new BG_TTemplate(
            HIS_TProxy.ColumnName((short) 7), Loc.translate("tasksplugin.attribute.FILE_NAME"), "",
            BG_TStringRule.class));
        t.add(new BG_TTemplate(
            HIS_TProxy.ColumnName((short) 3), Loc.translate("tasksplugin.attribute.TASK_TYPE"), "",
            BG_TStringRule.class,new FV_TTaskStringRuleRenderer()));
        // "combined state" is not a column name but the key that getQueryBuilder maps to
        // StateRuleConverter, so renaming one without the other breaks state filtering.
        t.add(new BG_TTemplate(
            "combined state", Loc.translate("tasksplugin.attribute.STATE"), "",
            BG_TCompoundChoiceRule.class, renderer));

        t.add(new BG_TTemplate(
            HIS_TProxy.ColumnName((short) 10), Loc.translate("tasksplugin.attribute.OPERATOR"), "",
            BG_TStringRule.class,  new FV_TOperatorStringRuleRenderer()));
        t.add(new BG_TTemplate(
            HIS_TProxy.ColumnName((short) 6), Loc.translate("tasksplugin.attribute.JOB_NAME"), "",
            BG_TStringRule.class));
        t.add(new BG_TTemplate(
            HIS_TProxy.ColumnName((short) 0), Loc.translate("tasksplugin.attribute.TASK_ID"), "",
            BG_TStringRule.class));
        t.add(new BG_TTemplate(
            HIS_TProxy.ColumnName((short) 15), Loc.translate("tasksplugin.attribute.JOB_ID"), "",
            BG_TStringRule.class));
        t.add(new BG_TTemplate(
            HIS_TProxy.ColumnName((short) 4), Loc.translate("tasksplugin.attribute.TICKET_NAME"), "",
            BG_TStringRule.class));
        t.add(new BG_TTemplate(HIS_TProxy.ColumnName((short) 5), Loc
            .translate("tasksplugin.attribute.TICKET_ID"), "", BG_TStringRule.class));
        t.add(new BG_TTemplate(HIS_TProxy.ColumnName((short) 14), Loc
            .translate("tasksplugin.attribute.TICKET_CONTENT"), "", BG_TStringRule.class));
        // The started and finished columns use BG_TDateRule instead of a string rule.
        t.add(new BG_TTemplate(
            HIS_TProxy.ColumnName((short) 8), Loc
                .translate("tasksplugin.attribute.STARTED_DATE"), "", BG_TDateRule.class));
        t.add(new BG_TTemplate(HIS_TProxy.ColumnName((short) 9), Loc
            .translate("tasksplugin.attribute.FINISHED_DATE"), "", BG_TDateRule.class));
        t.add(new BG_TTemplate(HIS_TProxy.ColumnName((short) 16), Loc
            .translate("tasksplugin.attribute.ORDER_ID"), "", BG_TStringRule.class));
        t.add(new BG_TTemplate(HIS_TProxy.ColumnName((short) 17), Loc
            .translate("tasksplugin.attribute.SUB_ORDER_ID"), "", BG_TStringRule.class));

       return t;

    }

    /**
     * A new builder is made on each call. Only the "combined state" attribute gets a custom
     * converter registered here.
     */
    public static SQL_TQueryBuilder getQueryBuilder() {
        SQL_TQueryBuilder q = new SQL_TQueryBuilder();
        q.setConverter("combined state", new StateRuleConverter());
        return q;
    }

    /**
     * Private so the class is only used through its static methods.
     */
    private HIS_TFilter() {
    }

    /**
     * The three arrays are parallel: index i of the values, icons and labels all describe one
     * state. For example, index 3 pairs sTESError with the "status_failed" icon and the
     * "tasks.state.error" label, so reordering one array means reordering all three.
     */
    private static BG_TCompoundChoiceRuleRenderer createImageStateRenderer() {
        return new BG_TCompoundChoiceRuleRenderer(new Object[] { TM_IIF.sTESOK, TM_IIF.sTESWarning,
            TM_IIF.sTESChainFailed, TM_IIF.sTESError, TM_IIF.sTESCanceled },
            new Icon[] { BG_TImageIcon.LoadImageFor("status_successfully_done"),
                BG_TImageIcon.LoadImageFor("status_warning_done"),
                BG_TImageIcon.LoadImageFor("status_workflow_failed"),
                BG_TImageIcon.LoadImageFor("status_failed"),
                BG_TImageIcon.LoadImageFor("status_cancelled") },
            new String[] { Loc.translate("tasks.state.ok"), Loc.translate("tasks.state.warning"),
                Loc.translate("tasks.state.chainfailed"), Loc.translate("tasks.state.error"),
                Loc.translate("tasks.state.canceled") });
    }

    /**
     * Converts the compound state rule into a DB_TFilter over the state column.
     */
    private static class StateRuleConverter implements SQL_IRuleConverter {

        public Object createFilter(String attrName, String operator, BG_IRule rule) {
            // Assumes the rule is a BG_TCompoundChoiceRule; any other rule type throws
            // ClassCastException here.
            BG_TCompoundChoiceRule ccRule = (BG_TCompoundChoiceRule)rule;
            Object[] a = ccRule.getChoices();
            List<Short> result = new ArrayList<Short>();
            // Null or empty choices produce null instead of a filter.
            if (a != null && a.length != 0) {
                for (int x = 0; x < a.length; x++) {
                    // Each choice must be a Short, as the state constants in the renderer are, or
                    // the cast throws.
                    result.add((Short)a[x]);

                    // Choosing the error state also matches exception rows. For example, choices
                    // {sTESOK, sTESError} become [sTESOK, sTESError, sTESException].
                    if (TM_IIF.sTESError.equals(a[x]))
                        result.add(TM_IIF.sTESException);
                }
                Object[] objs = new Object[result.size()];
                result.toArray(objs);
                // Matches rows whose column 11 value is any of the collected states.
                return new DB_TFilter(HIS_TProxy.ColumnName((short) 11), " in ",
                    objs);
            }
            return null;
        }
    }
}
