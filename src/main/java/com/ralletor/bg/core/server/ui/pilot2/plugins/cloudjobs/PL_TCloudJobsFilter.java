/*
 * Builds the set of filter templates, a single relationship and a query-clause builder that a
 * cloud-jobs filter editor uses to describe which job attributes can be filtered on. Each template
 * pairs an attribute key with a localized label, a localized description, the rule class (string
 * or date) and, for some attributes, a renderer that offers a pick list. The pick lists come from
 * three nested string providers that fetch their values lazily, when asked, from location lists,
 * cloud proxy connection names or category lists. The class holds no state, and every call builds
 * fresh objects.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.cloudjobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.es.ES_TQueryClauseBuilder;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TOperatorStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDateRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TCat;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TLocations;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public class PL_TCloudJobsFilter
{
   // ---------------------------------------------------------- Constructors ----------------------------------------------------------------
   private PL_TCloudJobsFilter()
   {
      super();
   }

   // ---------------------------------------------------------- Public static methods -------------------------------------------------------
   public static List<BG_TTemplate> getTemplates()
   {
      // Returns a new mutable list on every call, in a fixed order that callers see as the
      // attribute order; labels and descriptions are translated at call time, so a locale change
      // shows up on the next call.
      List<BG_TTemplate> aTemplates = new ArrayList<>();
      // One renderer instance is shared by the last-actor and inactivated-by templates below, so
      // those two attributes get the same operator-based string rule editor.
      FV_TOperatorStringRuleRenderer ourRuleRenderer = new FV_TOperatorStringRuleRenderer();
      aTemplates.add(new BG_TTemplate("ec_s@jobId", Loc.translate("pilot2.attribute.JOB_ORDER_ID"), Loc.translate("pilot2.description.JOB_ORDER_ID"), BG_TStringRule.class));
      aTemplates.add(new BG_TTemplate("ec_s@descriptiveName", Loc.translate("pilot2.attribute.JOB_NAME"), Loc.translate("pilot2.description.JOB_NAME"), BG_TStringRule.class));
      aTemplates.add(new BG_TTemplate("ec_o@generalIDs.Project", Loc.translate("pilot2.attribute.PROJECT_ID"), Loc.translate("pilot2.description.PROJECT_ID"), BG_TStringRule.class));
      aTemplates.add(new BG_TTemplate("ec_o@generalIDs.PrintBuyerReference", Loc.translate("pilot2.attribute.CUSTOMER_REFERENCE"), Loc.translate("pilot2.description.CUSTOMER_REFERENCE"), BG_TStringRule.class));
      // The location category attribute gets a pick-list renderer whose values come from
      // LocationCategoryStringProvider.
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-LocationCategory", Loc.translate("pilot2.attribute.LOCATION_CATEGORY"), Loc.translate("pilot2.description.LOCATION_CATEGORY"), BG_TStringRule.class, new BG_TStringRuleRenderer(new LocationCategoryStringProvider())));
      // The due date uses a dedicated date renderer instance, while the other date templates fall
      // back to whatever default the template constructor applies.
      aTemplates.add(new BG_TTemplate("ec_da@dueDate", Loc.translate("pilot2.attribute.DUE_DATE"), Loc.translate("pilot2.description.DUE_DATE"), BG_TDateRule.class, BG_TDateRuleRenderer.getDueDateInstance()));
      aTemplates.add(new BG_TTemplate("ec_o@contentCreationInfo.creationDate", Loc.translate("pilot2.attribute.CREATED_DATE"), Loc.translate("pilot2.description.CREATED_DATE"), BG_TDateRule.class));
      aTemplates.add(new BG_TTemplate("ec_t@description", Loc.translate("pilot2.attribute.JOB_DESCRIPTION"), Loc.translate("pilot2.description.JOB_DESCRIPTION"), BG_TStringRule.class));
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-Actor", Loc.translate("pilot2.attribute.LAST_ACTOR"), Loc.translate("pilot2.description.LAST_ACTOR"), BG_TStringRule.class, ourRuleRenderer));
      aTemplates.add(new BG_TTemplate("ec_da@AEJob-ActorDate", Loc.translate("pilot2.attribute.LAST_ACTOR_DATE"), Loc.translate("pilot2.description.LAST_ACTOR_DATE"), BG_TDateRule.class));
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-Operator", Loc.translate("pilot2.attribute.INACTIVATED_BY"), Loc.translate("pilot2.description.INACTIVATED_BY"), BG_TStringRule.class, ourRuleRenderer));
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-Location", Loc.translate("pilot2.attribute.INACTIVATED_FROM"), Loc.translate("pilot2.description.INACTIVATED_FROM"), BG_TStringRule.class, new BG_TStringRuleRenderer(new EskoCloudConnectionStringProvider())));
      // This key carries no prefix, unlike every other key in the list.
      aTemplates.add(new BG_TTemplate("creationDate", Loc.translate("pilot2.attribute.INACTIVATION_DATE"), Loc.translate("pilot2.description.INACTIVATION_DATE"), BG_TDateRule.class));
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-JID", Loc.translate("pilot2.attribute.JOB_ID"), Loc.translate("pilot2.description.JOB_ID"), BG_TStringRule.class));
      aTemplates.add(new BG_TTemplate("ec_s@jobPartId", Loc.translate("pilot2.attribute.JOB_SUB_ORDER_ID"), Loc.translate("pilot2.description.JOB_SUB_ORDER_ID"), BG_TStringRule.class));
      // The first category keeps a fixed translated label, while categories 2 to 7 take their
      // label from getCategoryName; each passes its own type code to CategoryStringProvider so
      // each pick list shows only that category's values.
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-Category", Loc.translate("pilot2.attribute.JOB_CATEGORY"), Loc.translate("pilot2.description.JOB_CATEGORY"), BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("CAT1"))));
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-Category2", getCategoryName("Cat2"), Loc.translate("pilot2.description.JOB_CATEGORY_2"), BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("CAT2"))));
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-Category3", getCategoryName("Cat3"), Loc.translate("pilot2.description.JOB_CATEGORY_3"), BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("CAT3"))));
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-Category4", getCategoryName("Cat4"), Loc.translate("pilot2.description.JOB_CATEGORY_4"), BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("CAT4"))));
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-Category5", getCategoryName("Cat5"), Loc.translate("pilot2.description.JOB_CATEGORY_5"), BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("CAT5"))));
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-Category6", getCategoryName("Cat6"), Loc.translate("pilot2.description.JOB_CATEGORY_6"), BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("CAT6"))));
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-Category7", getCategoryName("Cat7"), Loc.translate("pilot2.description.JOB_CATEGORY_7"), BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("CAT7"))));
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-CustomerId", Loc.translate("pilot2.attribute.CUSTOMER_ID"), Loc.translate("pilot2.description.CUSTOMER_ID"), BG_TStringRule.class));
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-CustomerName", Loc.translate("pilot2.attribute.CUSTOMER_NAME"), Loc.translate("pilot2.description.CUSTOMER_NAME"), BG_TStringRule.class));
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-CSR", Loc.translate("pilot2.attribute.CSR"), Loc.translate("pilot2.description.CSR"), BG_TStringRule.class));
      aTemplates.add(new BG_TTemplate("ec_s@AEJob-CSREMail", Loc.translate("pilot2.attribute.CSR_EMAIL"), Loc.translate("pilot2.description.CSR_EMAIL"), BG_TStringRule.class));
      // Both parameter templates have an empty description, and their keys start with the
      // collection key used in getRelationships, which ties these two fields to the job-parameter
      // collection.
      aTemplates.add(new BG_TTemplate("ec_no@AEJob-Parameters.Name", Loc.translate("pilot2.attribute.JOB_PARAMETER_NAME"), "", BG_TStringRule.class));
      aTemplates.add(new BG_TTemplate("ec_no@AEJob-Parameters.Value", Loc.translate("pilot2.attribute.JOB_PARAMETER_VALUE"), "", BG_TStringRule.class));
      return aTemplates;
   }

   // ---------------------------------------------------------- Public static methods -------------------------------------------------------
   public static BG_TRelationship[] getRelationships()
   {
      // The first argument is an empty string and the second matches the prefix of the two
      // parameter template keys, so the relationship groups them under the translated "a job
      // parameter" collection label.
      return new BG_TRelationship[] { new BG_TRelationship("", "ec_no@AEJob-Parameters", Loc.translate("p.collection.a_job_parameter")) };
   }

   // ---------------------------------------------------------- Public static methods -------------------------------------------------------
   public static ES_TQueryClauseBuilder getQueryClauseBuilder()
   {
      // Hands back a new, unconfigured builder on each call, so callers never share builder state.
      return new ES_TQueryClauseBuilder();
   }

   // ---------------------------------------------------------- Private static methods -----------------------------------------------------
   private static String getCategoryName(String iCategory)
   {
      // Prefers the configured category name and falls back to the translated key when it is null
      // or blank; for example "Cat3" with a blank configured name gives the translation of
      // "pilot2.attribute.CAT3".
      String aCategoryName = PL_TCat.getCategoryName(iCategory);
      if(aCategoryName == null || aCategoryName.trim().isEmpty())
         aCategoryName = Loc.translate("pilot2.attribute." + iCategory.toUpperCase());
      return aCategoryName;
   }

   // ---------------------------------------------------------- Inner classes ---------------------------------------------------------------
   private static class LocationCategoryStringProvider implements BG_IStringProvider
   {
      // ---------------------------------------------------------- Interface BG_IStringProvider ------------------------------------------
      @Override
      public Icon getIcon()
      {
         // Both list providers here load the same button icon by resource name.
         return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
      }

      @Override
      public String getMessage()
      {
         return Loc.translate("pilot2.label.SELECT_ONE_OR_MORE_LOCATION_CATEGORY");
      }

      @Override
      public String getAttributeName()
      {
         return Loc.translate("p.col.locationcategory");
      }

      /**
       * Turns the location list into an array of exactly its size, so the toArray call fills the
       * given array and does not allocate a new one.
       */
      @Override
      public String[] getStrings()
      {
         try
         {
            List<String> locations = PL_TLocations.getLocations();
            String[] result = new String[locations.size()];
            locations.toArray(result);
            return result;
         }
         catch (Exception e)
         {
            // Any failure while reading locations is printed and turned into an empty array, so
            // the pick list opens with no entries and does not propagate the exception.
            e.printStackTrace();
            return new String[0];
         }
      }
   }

   /**
    * Reuses the default provider for message, attribute name and the null third argument, and
    * overrides only the source of the strings.
    */
   private static class EskoCloudConnectionStringProvider extends BG_TDefaultStringProvider
   {
      public EskoCloudConnectionStringProvider()
      {
         // Message and column label are translated once, when the renderer builds the provider in
         // getTemplates.
         super(Loc.translate("pilot2.label.SELECT_ONE_OR_MORE_ESKO_CLOUD_CONNECTION"), Loc.translate("pilot2.column.ESKO_CLOUD_CONNECTION"), null);
      }

      @Override
      public String[] getStrings()
      {
         try
         {
            // Asks the cloud proxy for its location names each time the list is requested, so the
            // pick list reflects the current connections.
            List<String> connections = getCloudProxy().getLocationNames();
            String[] result = new String[connections.size()];
            connections.toArray(result);
            return result;
         }
         catch (Exception e)
         {
            // As with locations, a failing proxy lookup or call ends in a printed stack trace and
            // an empty list.
            e.printStackTrace();
            return new String[0];
         }
      }
      /**
       * Looks the proxy up in the shared resource container on every call, and does not cache it
       * in a field.
       */
      private CM_TProxy getCloudProxy() throws Exception
      {
         return BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
      }
   }
   
   /**
    * One instance exists per category template, and each one fixed to the type code given at
    * construction.
    */
   private static class CategoryStringProvider implements BG_IStringProvider
   {
      // ---------------------------------------------------------- Member fields ---------------------------------------------------------------
      private String mCategoryType;

      // ---------------------------------------------------------- Constructors ----------------------------------------------------------------
      public CategoryStringProvider(String iCategoryType)
      {
         // Set once here and never changed, so getStrings always queries the same category type.
         mCategoryType = iCategoryType;
      }

      // ---------------------------------------------------------- Interface BG_IStringProvider ------------------------------------------------
      @Override
      public Icon getIcon()
      {
         return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
      }

      @Override
      public String getMessage()
      {
         return Loc.translate("pilot2.label.SELECT_ONE_OR_MORE_CATEGORY");
      }

      @Override
      public String getAttributeName()
      {
         return Loc.translate("p.col.category");
      }

      @Override
      public String[] getStrings()
      {
         // Unlike the other two providers, this lookup catches nothing, so any exception from
         // PL_TCat.GetCategories reaches the renderer that asked for the strings.
         Vector<String> aCategories = PL_TCat.GetCategories(mCategoryType);
         // Copies the Vector into an array sized to match, so the array holds exactly the current
         // categories in their Vector order.
         String[] aStrings = new String[aCategories.size()];
         aCategories.toArray(aStrings);
         return aStrings;
      }
   }
}
