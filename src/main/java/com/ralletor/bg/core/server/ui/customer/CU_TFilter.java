/*
 * Supplies the filter definitions for the customer list and a SQL query builder for the
 * "Customers" table. getTemplates lists the attributes a user can filter on, each with a localized
 * label and a rule type; the three cloud attributes are added only when the aecloudenable flex
 * check passes. getQueryBuilder registers converters under the template ids "address", "contacts"
 * and "cloudStatus". These expand one rule into a predicate over several J_IIF.sCusCols columns,
 * and each converter turns that predicate into a filter set with its own plain builder.
 */
package com.ralletor.bg.core.server.ui.customer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.filter.sql.SQL_IRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TOperatorStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TCompoundChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Factory to create the query_table used for filtering the customers tables.
 * We also register some converters for things like combined and, or
 */
public class CU_TFilter {

    /**
     * Holds only static factory methods and is never instantiated.
     */
    private CU_TFilter() {
    }

    /**
     * Create all customer filter templates  
     * @return List of templates
     */
    static public List<BG_TTemplate> getTemplates() {
        List<BG_TTemplate> list = new ArrayList<>();

        // Each template pairs a customer column name taken from J_IIF.sCusCols by index with a
        // localized label, an empty string and the rule class that decides which operators and
        // editor the filter offers.
        list.add( new BG_TTemplate( J_IIF.sCusCols[0], Loc.translate("cus.attribute.id"), "", BG_TStringRule.class) );  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        list.add( new BG_TTemplate( J_IIF.sCusCols[1], Loc.translate("cus.attribute.nam"), "", BG_TStringRule.class) );  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        list.add( new BG_TTemplate( J_IIF.sCusCols[2], Loc.translate("cus.attribute.desc"), "", BG_TStringRule.class) );  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // "address" and "contacts" are not single columns: the converters registered in
        // getQueryBuilder expand them over several columns.
        list.add( new BG_TTemplate( "address", Loc.translate("cus.attribute.address"), "", BG_TStringRule.class) ); //NOI18N
        list.add( new BG_TTemplate( "contacts", Loc.translate("cus.attribute.contacts"), "", BG_TStringRule.class) ); //NOI18N

        list.add( new BG_TTemplate( J_IIF.sCusCols[3], Loc.translate("cus.attribute.custinfo1"), "", BG_TStringRule.class) );
        list.add( new BG_TTemplate( J_IIF.sCusCols[4], Loc.translate("cus.attribute.custinfo2"), "", BG_TStringRule.class) );
        list.add( new BG_TTemplate( J_IIF.sCusCols[5], Loc.translate("cus.attribute.custinfo3"), "", BG_TStringRule.class) );
        list.add( new BG_TTemplate( J_IIF.sCusCols[6], Loc.translate("cus.attribute.custinfo4"), "", BG_TStringRule.class) );

        list.add( new BG_TTemplate( J_IIF.sCusCols[8], Loc.translate("cus.attribute.custcontact1"), "", BG_TStringRule.class) );
        list.add( new BG_TTemplate( J_IIF.sCusCols[9], Loc.translate("cus.attribute.custcontact2"), "", BG_TStringRule.class) );
        list.add( new BG_TTemplate( J_IIF.sCusCols[10], Loc.translate("cus.attribute.custcontact3"), "", BG_TStringRule.class) );
        list.add( new BG_TTemplate( J_IIF.sCusCols[11], Loc.translate("cus.attribute.custemail1"), "", BG_TStringRule.class) );
        list.add( new BG_TTemplate( J_IIF.sCusCols[12], Loc.translate("cus.attribute.custemail2"), "", BG_TStringRule.class) );
        list.add( new BG_TTemplate( J_IIF.sCusCols[13], Loc.translate("cus.attribute.custemail3"), "", BG_TStringRule.class) );

        list.add( new BG_TTemplate( J_IIF.sCusCols[14], Loc.translate("cus.attribute.custstr1"), "", BG_TStringRule.class) );
        list.add( new BG_TTemplate( J_IIF.sCusCols[15], Loc.translate("cus.attribute.custstr2"), "", BG_TStringRule.class) );
        list.add( new BG_TTemplate( J_IIF.sCusCols[16], Loc.translate("cus.attribute.custzip"), "", BG_TStringRule.class) );
        list.add( new BG_TTemplate( J_IIF.sCusCols[17], Loc.translate("cus.attribute.custcity"), "", BG_TStringRule.class) );
        list.add( new BG_TTemplate( J_IIF.sCusCols[18], Loc.translate("cus.attribute.custcountry"), "", BG_TStringRule.class) );

        // The cloud status, cloud-by and cloud-at filters appear only when this flex check is
        // true; cloud status uses a choice rule with the icon renderer built below.
        if (BG_TPerm.FlexInfo("aecloudenable")) { //NOI18N
            list.add( new BG_TTemplate( "cloudStatus",  Loc.translate("cus.attribute.cloudstatus"),  "", BG_TCompoundChoiceRule.class, createCloudStatusRenderer()) );
            list.add( new BG_TTemplate( J_IIF.sCusCols[23],  Loc.translate("cus.attribute.cloudby"),  "", BG_TStringRule.class, new FV_TOperatorStringRuleRenderer()) );
            list.add( new BG_TTemplate( J_IIF.sCusCols[24],  Loc.translate("cus.attribute.cloudat"),  "", BG_TDateRule.class) );
        }
        return list;
    }

    /**
     * Create a new query_builder.
     * Register some specialized query converters for things like address, contacts and cloud-status.
     * @return SQL_TQueryBuilder for customers
     */
    static public SQL_TQueryBuilder getQueryBuilder() {
        // The three converters are keyed by the same ids as the pseudo-attribute templates, so
        // each of those rules goes to its converter instead of a single column.
        SQL_TQueryBuilder builder = new SQL_TQueryBuilder("Customers");
        builder.setConverter("address", new FullAddressConverter());
        builder.setConverter("contacts", new ContactNamesConverter());
        builder.setConverter("cloudStatus", new CloudStatusConverter());
        return builder;
    }

    /*
     * Renderer for the cloudStatus filter. Shows the not linked and linked choices.
     */
    private static BG_TCompoundChoiceRuleRenderer createCloudStatusRenderer() {
        // Parallel arrays with the same order for choices, icons and tooltips: index 0 is the
        // empty choice for not linked, and index 1 is "Synced" for linked. CloudStatusConverter
        // depends on the empty choice being the first one.
        Object[] choices = new Object[] { "", "Synced" };
        Icon[] resources = new Icon[] { 
                BG_TImageIcon.LoadImageFor("resource_customer_status_filter_not_linked"), 
                BG_TImageIcon.LoadImageFor("resource_customer_status_filter_linked.png") };
        String[] toolTips = new String[] {Loc.translate("cus.cloudstatus.unmatched"), Loc.translate("cus.cloudstatus.matched")};
        return new BG_TCompoundChoiceRuleRenderer(choices, resources, toolTips);
    }

    /**
     * Combine all address fields in one query
     */
    private static class FullAddressConverter implements SQL_IRuleConverter {
        private SQL_TQueryBuilder mBuilder = new SQL_TQueryBuilder();
        public Object createFilter(String tableAlias, String columnName, BG_IRule rule) {
            // The same rule is applied to each of the five address columns, indexes 14 to 18 of
            // sCusCols, the ones also offered as street, zip, city and country filters.
            BG_TComparisonPredicate[] props = new BG_TComparisonPredicate[5];
            props[0] = new BG_TComparisonPredicate(J_IIF.sCusCols[14],rule);
            props[1] = new BG_TComparisonPredicate(J_IIF.sCusCols[15],rule);
            props[2] = new BG_TComparisonPredicate(J_IIF.sCusCols[16],rule);
            props[3] = new BG_TComparisonPredicate(J_IIF.sCusCols[17],rule);
            props[4] = new BG_TComparisonPredicate(J_IIF.sCusCols[18],rule);

            // OR lets a row match when any one address column satisfies the rule. An EMPTY test
            // switches to AND, so a row matches only when all five columns are empty, not just one
            // of them.
            BG_TCompoundPredicate.Operator oper = BG_TCompoundPredicate.Operator.OR;
            if (rule instanceof BG_TStringRule && BG_TStringRule.Operator.EMPTY.equals(((BG_TStringRule) rule).getOperator())) {
                oper = BG_TCompoundPredicate.Operator.AND;
            }

            BG_IPredicate pred = new BG_TCompoundPredicate(oper, props);
            // The converter uses its own builder with no converters registered, so the expanded
            // comparisons become plain column filters.
            return mBuilder.createFilterSet(pred);
        }
    }
    /**
     * Combine all contact fields in one query
     */
    private static class ContactNamesConverter implements SQL_IRuleConverter {
        private SQL_TQueryBuilder mBuilder = new SQL_TQueryBuilder();
        public Object createFilter(String tableAlias, String columnName, BG_IRule rule) {
            // Covers sCusCols indexes 8 to 13, the three contact-name and three contact-email
            // columns, with the same OR/AND choice as the address converter.
            BG_TComparisonPredicate[] props = new BG_TComparisonPredicate[6];
            props[0] = new BG_TComparisonPredicate(J_IIF.sCusCols[8],rule);
            props[1] = new BG_TComparisonPredicate(J_IIF.sCusCols[9],rule);
            props[2] = new BG_TComparisonPredicate(J_IIF.sCusCols[10],rule);
            props[3] = new BG_TComparisonPredicate(J_IIF.sCusCols[11],rule);
            props[4] = new BG_TComparisonPredicate(J_IIF.sCusCols[12],rule);
            props[5] = new BG_TComparisonPredicate(J_IIF.sCusCols[13],rule);

            BG_TCompoundPredicate.Operator oper = BG_TCompoundPredicate.Operator.OR;
            if (rule instanceof BG_TStringRule && BG_TStringRule.Operator.EMPTY.equals(((BG_TStringRule) rule).getOperator())) {
                oper = BG_TCompoundPredicate.Operator.AND;
            }
            
            BG_IPredicate pred = new BG_TCompoundPredicate(oper, props);
            return mBuilder.createFilterSet(pred);
        }
    }

    /**
     * Convert the cloud status choice to one query testing whether the cloud status column is empty or not.
     */
    private static class CloudStatusConverter implements SQL_IRuleConverter {
        private SQL_TQueryBuilder mBuilder = new SQL_TQueryBuilder();

        @SuppressWarnings("boxing")
        public Object createFilter(String tableAlias, String columnName, BG_IRule rule) {
            // The rule must be a compound choice rule, as the cloudStatus template declares.
            Object[] choices = ((BG_TCompoundChoiceRule) rule).getChoices();
            // Nothing chosen : no filtering
            if (choices == null || choices.length == 0) {
                return null;
            }
            // Both choices : no filtering
            if (choices.length == 2) {
                return null;
            }
            BG_IPredicate pred;
            // A single chosen value: the empty choice keeps customers whose cloud column
            // sCusCols[22] is empty, and "Synced" wraps that same test in NOT to keep customers
            // that have a value there.
            if ("".equals(choices[0])) {
                // show only non cloud
                pred = new BG_TComparisonPredicate(J_IIF.sCusCols[22],new BG_TStringRule(BG_TStringRule.Operator.EMPTY,""));
            } else {
                // show only cloud
                BG_TComparisonPredicate prop = new BG_TComparisonPredicate(J_IIF.sCusCols[22],new BG_TStringRule(BG_TStringRule.Operator.EMPTY,""));
                pred = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.NOT, new BG_IPredicate[] { prop });
            }
            return mBuilder.createFilterSet(pred);
        }
    }

}
