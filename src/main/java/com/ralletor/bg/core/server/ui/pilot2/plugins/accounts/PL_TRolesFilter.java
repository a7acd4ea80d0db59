/*
 * Supplies the role-list filter: templates for filtering by name and by creation date, and an SQL
 * query builder for the "aeroles" table. In that builder, string rules on the name column are
 * upper-cased before they are converted to SQL.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_IRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.filter.sql.SQL_TStringRuleConverter;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.auth.clt.A_IIF;

import java.util.ArrayList;
import java.util.List;

public class PL_TRolesFilter {
    
    /**
     * Wraps the standard string converter. It expects a BG_TStringRule, and for example "admin"
     * reaches the delegate as "ADMIN".
     */
    private static class UpperCaseStringRuleConverter implements SQL_IRuleConverter {

        private SQL_TStringRuleConverter mDelegate = new SQL_TStringRuleConverter();
        
        @Override
        public Object createFilter(String iColumn, String iAttribute, BG_IRule iRule) {
            BG_TStringRule stringRule = (BG_TStringRule) iRule ;
            BG_TStringRule upperCaseStringRule = stringRule.withString( stringRule.getString().toUpperCase());
            return mDelegate.createFilter(iColumn, iAttribute, upperCaseStringRule);
        }
       
    }

    public static List<BG_TTemplate> getTemplates() {
        List<BG_TTemplate> templates = new ArrayList<BG_TTemplate>();
        // The name column, index 3, is the same column that getQueryBuilder gives the upper-casing
        // converter.
        templates.add(new BG_TTemplate(A_IIF.sAERolesCols[3], Loc
                .translate("accounts.attribute.name"), "", BG_TStringRule.class));
        templates.add(new BG_TTemplate(A_IIF.sAERolesCols[2], Loc
                .translate("accounts.attribute.created"), "", BG_TDateRule.class));

        return templates;
    }

    public static SQL_TQueryBuilder getQueryBuilder() {
        SQL_TQueryBuilder queryBuilder = new SQL_TQueryBuilder("aeroles");
        // Only the name column gets this converter; the creation-date column keeps the builder's
        // default handling.
        queryBuilder.setConverter(A_IIF.sAERolesCols[3], new UpperCaseStringRuleConverter());
        return queryBuilder;
    }
    
    /**
     * Private, so the class is used only through its static methods.
     */
    private PL_TRolesFilter() {
        
    }

}
