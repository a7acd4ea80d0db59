/*
 * Sets up filtering for a list of orders. It supplies the attribute templates a user builds rules
 * from, the single relationship to one-up rows, an SQL query builder over the order table, and an
 * in-memory predicate evaluator for order wrappers. Template keys for order columns come from the
 * column enum, and the evaluator's dictionary resolves attribute names back to those columns. A
 * rule on one-up rows is turned into a correlated subquery for SQL but is always passed in memory.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.orders;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_TDefaultExistsPredicateConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TCompoundChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDateRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IExistsPredicateEvaluator;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.dev.clt.DEV_IIF;
import com.dorviza.server.dev.tab.TAB_TOrderWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;

public class D_TKongsbergOrdersFilter {

    /**
     * Each template pairs an attribute key with a translated label, an empty third argument and a
     * rule type, plus a renderer where the default one is not used. For in-memory filtering the
     * dictionary looks keys up by the enum's name(), so an order-column key only resolves when it
     * equals a column's name().
     */
    public static List<BG_TTemplate> getTemplates(){
        ArrayList<BG_TTemplate> lTemplates = new ArrayList<BG_TTemplate>();

        lTemplates.add(new BG_TTemplate(DEV_IIF.TabOrderCol.OrderID.toString(), Loc.translate("devices.attribute.ORDER_ID"),  "", BG_TStringRule.class));
        lTemplates.add(new BG_TTemplate(DEV_IIF.TabOrderCol.State.toString(), Loc.translate("devices.attribute.STATE"), "", BG_TCompoundChoiceRule.class, new StateRenderer()));
        lTemplates.add(new BG_TTemplate(DEV_IIF.TabOrderCol.Created.toString(), Loc.translate("devices.attribute.CREATED_DATE"), "", BG_TDateRule.class));
        lTemplates.add(new BG_TTemplate(DEV_IIF.TabOrderCol.Finished.toString(), Loc.translate("devices.attribute.FINISHED_DATE"), "", BG_TDateRule.class));
        lTemplates.add(new BG_TTemplate(DEV_IIF.TabOrderCol.DueDate.toString(), Loc.translate("devices.attribute.DUE_DATE"), "", BG_TDateRule.class, BG_TDateRuleRenderer.getDueDateInstance()));
        lTemplates.add(new BG_TTemplate(DEV_IIF.TabOrderCol.Customer.toString(), Loc.translate("devices.attribute.CUSTOMER_ID"), "", BG_TStringRule.class));
        // This key joins a one-up column and the one-up table name with "@", so it addresses a
        // field of related one-up rows rather than a column of the order itself.
        lTemplates.add(new BG_TTemplate(""+DEV_IIF.TabOneUpCol.FileName+"@"+DEV_IIF.TableName.TabOneUpTable.toString(), Loc.translate("devices.attribute.ONE_UP_NAME"), "", BG_TStringRule.class));

        return lTemplates;
    }


    /**
     * Offers the order states as fixed choices for the state rule.
     */
    private static class StateRenderer extends BG_TCompoundChoiceRuleRenderer
    {
        public StateRenderer()
        {
            // The three arrays are matched by position: value 0 shows the waiting icon and label,
            // 1 partially done, and 2 done. They must keep the same length and order.
            super(new Object[]{0, 1, 2},
                    new Icon[]{BG_TImageIcon.LoadImageFor("status_waiting"), BG_TImageIcon.LoadImageFor("status_executed"), BG_TImageIcon.LoadImageFor("status_successfully_done")},
                    new String[]{Loc.translate("devices.taborder.state.WAITING"), Loc.translate("devices.taborder.state.PARTIALLY_DONE"), Loc.translate("devices.taborder.state.DONE")});
        }
    }

    /**
     * The only relationship offered is to the one-up table. Its name matches the key registered on
     * both the query builder and the evaluator.
     */
    public static BG_TRelationship[] getRelationships()
    {
        return new BG_TRelationship[]{
                new BG_TRelationship("", DEV_IIF.TableName.TabOneUpTable.toString(), Loc.translate("devices.collection.A_ONE_UP")),
        };
    }

    public static SQL_TQueryBuilder getQueryBuilder(){
        SQL_TQueryBuilder lQueryBuilder = new SQL_TQueryBuilder(DEV_IIF.TableName.TabOrderTable.toString());

        // The subquery selects one-up rows whose OrderID equals the current order's OrderID. This
        // links rules on one-up rows to the order being filtered.
        lQueryBuilder.setExistsPredicateConverter(DEV_IIF.TableName.TabOneUpTable.toString(), new SQL_TDefaultExistsPredicateConverter("select ID from BSKBOneUp where BSKBOneUp.OrderID = BSKBOrder.OrderID"));

        return lQueryBuilder;
    }

    public static BG_TPredicateEvaluator<TAB_TOrderWrapper> getPredicateEvaluator() {
        BG_TPredicateEvaluator<TAB_TOrderWrapper> lEvaluator = new BG_TPredicateEvaluator<TAB_TOrderWrapper>();

        // The dictionary resolves attribute names to values on each order wrapper.
        lEvaluator.setDictionary(new OrderDictionary());

        lEvaluator.setExistsPredicateEvaluator(DEV_IIF.TableName.TabOneUpTable.toString(), new ExistsOneUpEvaluator());

        return lEvaluator;
    }

    private static class OrderDictionary implements BG_IDictionary<TAB_TOrderWrapper>
    {
        /**
         * Keyed by each constant's name(), with one entry per column, filled once in the
         * constructor.
         */
        private HashMap<String, DEV_IIF.TabOrderCol> mAttributeToColumn;

        public OrderDictionary()
        {
            mAttributeToColumn = new HashMap<String, DEV_IIF.TabOrderCol>();

            for(DEV_IIF.TabOrderCol lColumn : DEV_IIF.TabOrderCol.values())
            {
                String lName = lColumn.name();

                mAttributeToColumn.put(lName, lColumn);
            }
        }

        @Override
        public Object get(TAB_TOrderWrapper aOrder, String aAttribute)
        {
            // An unknown attribute gets null from the map and throws NullPointerException here.
            // The enum ordinal serves as the column index, so the third constant reads column 2.
            // This only holds while the enum order matches the wrapper's column layout.
            short lIndex = (short) mAttributeToColumn.get(aAttribute).ordinal();

            return aOrder.GetDataInColumn(lIndex);
        }
    }

    private static class ExistsOneUpEvaluator implements BG_IExistsPredicateEvaluator<TAB_TOrderWrapper>
    {
        @Override
        public boolean evaluate(TAB_TOrderWrapper aObject, String aRelationship, BG_IPredicate aPredicate, BG_IDictionary<? super TAB_TOrderWrapper> aDictionary) {
            // one-up conditions are not checked in memory; every order passes
            return true;
        }
    }

}
