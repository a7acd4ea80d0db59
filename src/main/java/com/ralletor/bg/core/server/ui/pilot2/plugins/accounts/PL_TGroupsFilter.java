/*
 * Supplies the filter setup for the groups list: predicate-editor templates and an SQL query
 * builder over the "aegroups" table. The templates offer three columns of A_IIF.sAEGroupsCols
 * (indices 4, 3 and 2) with a string rule, a choice rule and a date rule, in that order. The query
 * builder sends rules on column index 4 through a converter that upper-cases the rule's string and
 * then hands it to the standard string converter. Both methods are static and build new objects on
 * every call.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_IRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.filter.sql.SQL_TStringRuleConverter;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.auth.clt.A_IIF;

import java.util.ArrayList;
import java.util.List;

public class PL_TGroupsFilter {

   /*****************************************************************************
    * Filter templates
    * 
    * @return list of templates
    ****************************************************************************/
   public static List<BG_TTemplate> getTemplates() {
      // List order is the order the templates are added here: the name string rule, then the type
      // choice rule, then the created date rule.
      List<BG_TTemplate> l = new ArrayList<BG_TTemplate>();
      l.add(new BG_TTemplate(
         A_IIF.sAEGroupsCols[4],
         Loc.translate("accounts.attribute.name"),
         "",
         BG_TStringRule.class));

      // Only this template gets a custom renderer, so the type column is picked from a fixed set
      // of choices instead of typed.
      l.add(new BG_TTemplate(
         A_IIF.sAEGroupsCols[3],
         Loc.translate("accounts.attribute.type"),
         "",
         BG_TChoiceRule.class,
         createTypeRuleRenderer()));

      l.add(new BG_TTemplate(
         A_IIF.sAEGroupsCols[2],
         Loc.translate("accounts.attribute.created"),
         "",
         BG_TDateRule.class));

      return l;
   }

   /*****************************************************************************
    * Create query builder to apply predicates on SQL queries.
    * 
    * @return a query builder.
    ****************************************************************************/
   public static SQL_TQueryBuilder getQueryBuilder() {
      // Only rules on column index 4 pass through the upper-casing converter; the other two
      // template columns get no converter set here.
      SQL_TQueryBuilder qb = new SQL_TQueryBuilder("aegroups");

      qb.setConverter(A_IIF.sAEGroupsCols[4], new UpperCaseStringRuleConverter());

      return qb;
   }

   private static BG_TChoiceRuleRenderer createTypeRuleRenderer() {
      // The choices and labels arrays are parallel by position: null sits next to the ANY label,
      // "Y" next to admin and "N" next to not admin, so both arrays must keep the same length and
      // order.
      final Object[] choices = new Object[]{
         null,
         "Y",
         "N"};

      final String[] labels = new String[]{
         Loc.translate("predicate.operator.ANY"),
         Loc.translate("accounts.operator.admin"),
         Loc.translate("accounts.operator.notadmin")};

      return new BG_TChoiceRuleRenderer(choices, labels);
   }

   /**
    * Wraps a standard string converter and changes only the rule's text before delegating; the
    * table and column arguments pass through unchanged.
    */
   private static class UpperCaseStringRuleConverter implements SQL_IRuleConverter {

      private SQL_TStringRuleConverter mDelegate;

      public UpperCaseStringRuleConverter() {
         mDelegate = new SQL_TStringRuleConverter();
      }

      @Override
      public Object createFilter(String table, String column, BG_IRule rule) {
         // Precondition: the rule must be a BG_TStringRule, otherwise this cast throws
         // ClassCastException.
         BG_TStringRule r = (BG_TStringRule) rule;
         // For example, a search for "staff" reaches the delegate as "STAFF"; the reassigned rule
         // comes from withString.
         r = r.withString(r.getString().toUpperCase());
         return mDelegate.createFilter(table, column, r);
      }

   }
}
