/*
 * Defines the customer search vocabulary: templates pairing each field key with a localized label
 * and a rule type, the address relationship, and a query clause builder. The builder gets
 * converters for "address", "contacts" and "nodeId". The first two expand a single rule into
 * comparisons over nested address or contact fields, wrap them in an exists predicate and let an
 * inner builder turn that into a JsonObject clause. Only static methods are exposed and the class
 * cannot be instantiated.
 */
package com.ralletor.bg.core.server.ui.customer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.es.ES_IRuleConverter;
import com.ralletor.bg.core.server.filter.es.ES_TQueryClauseBuilder;
import com.ralletor.bg.core.server.filter.es.ES_TStringRuleConverter;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TExistsPredicate;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.List;

import javax.json.JsonObject;

public class CU_TCloudCustomersFilter
{
   public static List<BG_TTemplate> getTemplates()
   {
      // A new list is built on each call; "creationDate" is the only field with a date rule, and
      // every other field uses a string rule.
      List<BG_TTemplate> templates = new ArrayList<>();
      templates.add( new BG_TTemplate( "ec_s@partnerId", Loc.translate( "cus.attribute.id" ), "", BG_TStringRule.class ) );
      templates.add( new BG_TTemplate( "ec_s@partnerName", Loc.translate( "cus.attribute.nam" ), "", BG_TStringRule.class ) );
      templates.add( new BG_TTemplate( "address", Loc.translate( "cus.attribute.address" ), "", BG_TStringRule.class ) );
      templates.add( new BG_TTemplate( "contacts", Loc.translate( "cus.attribute.contacts" ), "", BG_TStringRule.class ) );
      templates.add( new BG_TTemplate( "creationDate", Loc.translate( "cus.attribute.created" ), "", BG_TDateRule.class ) );
      templates.add( new BG_TTemplate( "nodeId", Loc.translate( "cus.attribute.nodeid" ), "", BG_TStringRule.class ) );
      // Keys prefixed "ec_address@address." are the nested address parts, the same five
      // FullAddressConverter compares against.
      templates.add( new BG_TTemplate( "ec_address@address.street1", Loc.translate( "cus.attribute.custstr1" ), "", BG_TStringRule.class ) );
      templates.add( new BG_TTemplate( "ec_address@address.street2", Loc.translate( "cus.attribute.custstr2" ), "", BG_TStringRule.class ) );
      templates.add( new BG_TTemplate( "ec_address@address.postalCode", Loc.translate( "cus.attribute.custzip" ), "", BG_TStringRule.class ) );
      templates.add( new BG_TTemplate( "ec_address@address.city", Loc.translate( "cus.attribute.custcity" ), "", BG_TStringRule.class ) );
      templates.add( new BG_TTemplate( "ec_address@address.country", Loc.translate( "cus.attribute.custcountry" ), "", BG_TStringRule.class ) );
      return templates;
   }

   public static BG_TRelationship[] getRelationships()
   {
      // The collection path here matches the prefix of the address templates and the path
      // FullAddressConverter checks for existence.
      return new BG_TRelationship[] {
         new BG_TRelationship( "", "ec_address@address", Loc.translate( "cus.collection.address" ) ),
      };
   }

   public static ES_TQueryClauseBuilder getQueryClauseBuilder()
   {
      ES_TQueryClauseBuilder result = new ES_TQueryClauseBuilder();
      // A rule on "address" is expanded over five address fields, one on "contacts" over contact
      // name and email, and "nodeId" gets a string converter bound to its own name.
      result.setConverter( "address", new FullAddressConverter() );
      result.setConverter( "contacts", new ContactNamesConverter() );
      result.setConverter( "nodeId", new ES_TStringRuleConverter( "nodeId" ) );
      return result;
   }

   /**
    * Private so the class is used only through its static methods.
    */
   private CU_TCloudCustomersFilter()
   {
   }

   private static class FullAddressConverter implements ES_IRuleConverter
   {
      /**
       * Inner builder with no converters set, used to turn the expanded predicate into JSON.
       */
      private ES_TQueryClauseBuilder mBuilder;

      public FullAddressConverter()
      {
         mBuilder = new ES_TQueryClauseBuilder();
      }

      @Override
      public JsonObject createQueryClause( String aField, BG_IRule aRule )
      {
         BG_TComparisonPredicate street1 = new BG_TComparisonPredicate( "ec_address@address.street1", aRule );
         BG_TComparisonPredicate street2 = new BG_TComparisonPredicate( "ec_address@address.street2", aRule );
         BG_TComparisonPredicate postalcode = new BG_TComparisonPredicate( "ec_address@address.postalCode", aRule );
         BG_TComparisonPredicate city = new BG_TComparisonPredicate( "ec_address@address.city", aRule );
         BG_TComparisonPredicate country = new BG_TComparisonPredicate( "ec_address@address.country", aRule );
         // OR by default, e.g. a rule "contains Main" matches when street1, street2, postal code,
         // city or country contains it; an EMPTY string rule switches to AND, so all five parts
         // must be empty.
         BG_TCompoundPredicate.Operator operator = BG_TCompoundPredicate.Operator.OR;
         if( aRule instanceof BG_TStringRule && BG_TStringRule.Operator.EMPTY.equals( ((BG_TStringRule)aRule).getOperator() ) )
         {
            operator = BG_TCompoundPredicate.Operator.AND;
         }
         BG_TCompoundPredicate compoundPredicate = new BG_TCompoundPredicate( operator, new BG_IPredicate[] { street1, street2, postalcode, city, country } );
         // Wrapping in EXISTS on the address collection means one address entry must satisfy the
         // combined condition, rather than parts spread over several entries.
         BG_TExistsPredicate predicate = new BG_TExistsPredicate( BG_TExistsPredicate.Operator.EXISTS, "ec_address@address", compoundPredicate );
         return mBuilder.createQueryClause( predicate );
      }
   }

   private static class ContactNamesConverter implements ES_IRuleConverter
   {
      private ES_TQueryClauseBuilder mBuilder;

      public ContactNamesConverter()
      {
         mBuilder = new ES_TQueryClauseBuilder();
      }

      @Override
      public JsonObject createQueryClause( String aField, BG_IRule aRule )
      {
         // Contacts are matched on name and email only.
         BG_TComparisonPredicate name = new BG_TComparisonPredicate( "ec_contact@contacts.name", aRule );
         BG_TComparisonPredicate email = new BG_TComparisonPredicate( "ec_contact@contacts.email", aRule );
         // for an empty rule, match when no contact has a non-empty name or email
         boolean isEmptyRule = aRule instanceof BG_TStringRule && BG_TStringRule.Operator.EMPTY.equals( ((BG_TStringRule)aRule).getOperator() );
         // Traced: a customer with no contacts, or whose only contact has an empty name and an
         // empty email, matches; one contact with a non-empty email makes the inner NOT true, so
         // NOT_EXISTS fails.
         if( isEmptyRule )
         {
            BG_TCompoundPredicate andPredicate = new BG_TCompoundPredicate( BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] { name, email } );
            BG_TCompoundPredicate notPredicate = new BG_TCompoundPredicate( BG_TCompoundPredicate.Operator.NOT, new BG_IPredicate[] { andPredicate } );
            BG_TExistsPredicate notExistsPredicate = new BG_TExistsPredicate( BG_TExistsPredicate.Operator.NOT_EXISTS, "ec_contact@contacts", notPredicate );
            return mBuilder.createQueryClause( notExistsPredicate );
         }
         else
         {
            // Any other rule matches when at least one contact's name or email satisfies it.
            BG_TCompoundPredicate orPredicate = new BG_TCompoundPredicate( BG_TCompoundPredicate.Operator.OR, new BG_IPredicate[] { name, email } );
            BG_TExistsPredicate existsPredicate = new BG_TExistsPredicate( BG_TExistsPredicate.Operator.EXISTS, "ec_contact@contacts", orPredicate );
            return mBuilder.createQueryClause( existsPredicate );
         }
      }
   }
}
