/*
 * Builds the filter templates for job columns, naming each column through J_TProxy.JobColumnName
 * with a short index and giving it a string, date or choice rule. Some templates also get a
 * renderer that offers a pick list. Category lists come from PL_TCat and location categories from
 * PL_TLocations. Two templates share a provider class that asks a CM_TProxy, fetched from
 * BG_TResourceContainer, for location names. Category labels come from PL_TCat when set there and
 * otherwise from translations. Each provider looks its values up again on every getStrings call.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TOperatorStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDateRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TCat;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TLocations;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;

public class PL_TJobFilter
{
  /**
   * A private constructor, because the class only holds the static getTemplates and its helpers.
   */
  private PL_TJobFilter()
  {
  }

  /**
   * Returns a fresh list on each call. Templates built with a fifth argument get an explicit
   * renderer, which is used here for pick lists, the due date, the operator columns and the
   * file-format choice.
   */
  public static List<BG_TTemplate> getTemplates()
  {
    List aList = new ArrayList();
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)1), Loc.translate("pilot2.attribute.JOB_ORDER_ID"), Loc.translate("pilot2.description.JOB_ORDER_ID"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)3), Loc.translate("pilot2.attribute.JOB_NAME"), Loc.translate("pilot2.description.JOB_NAME"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)20), Loc.translate("pilot2.attribute.PROJECT_ID"), Loc.translate("pilot2.description.PROJECT_ID"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)13), Loc.translate("pilot2.attribute.CUSTOMER_REFERENCE"), Loc.translate("pilot2.description.CUSTOMER_REFERENCE"), BG_TStringRule.class));
    // Location category is matched as a string, but its renderer offers the names from
    // PL_TLocations. If those names can't be read, the provider yields an empty array.
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)34), Loc.translate("pilot2.attribute.LOCATION_CATEGORY"), Loc.translate("pilot2.description.LOCATION_CATEGORY"), BG_TStringRule.class, new BG_TStringRuleRenderer(new LocationCategoryStringProvider())));

    // Only the due date uses BG_TDateRuleRenderer.getDueDateInstance(); the other date templates
    // pass no renderer.
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)6), Loc.translate("pilot2.attribute.DUE_DATE"), Loc.translate("pilot2.description.DUE_DATE"), BG_TDateRule.class, BG_TDateRuleRenderer.getDueDateInstance()));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)5), Loc.translate("pilot2.attribute.CREATED_DATE"), Loc.translate("pilot2.description.CREATED_DATE"), BG_TDateRule.class));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)7), Loc.translate("pilot2.attribute.JOB_DESCRIPTION"), Loc.translate("pilot2.description.JOB_DESCRIPTION"), BG_TStringRule.class));
    // Last actor and column 28 each get their own new FV_TOperatorStringRuleRenderer instance.
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)11), Loc.translate("pilot2.attribute.LAST_ACTOR"), Loc.translate("pilot2.description.LAST_ACTOR"), BG_TStringRule.class, new FV_TOperatorStringRuleRenderer()));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)12), Loc.translate("pilot2.attribute.LAST_ACTOR_DATE"), Loc.translate("pilot2.description.LAST_ACTOR_DATE"), BG_TDateRule.class));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)10), Loc.translate("pilot2.attribute.ARCHIVED_DATE"), Loc.translate("pilot2.description.ARCHIVED_DATE"), BG_TDateRule.class));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)0), Loc.translate("pilot2.attribute.JOB_ID"), Loc.translate("pilot2.description.JOB_ID"), BG_TStringRule.class));

    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)2), Loc.translate("pilot2.attribute.JOB_SUB_ORDER_ID"), Loc.translate("pilot2.description.JOB_SUB_ORDER_ID"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)4), Loc.translate("pilot2.attribute.JOB_URL"), Loc.translate("pilot2.description.JOB_URL"), BG_TStringRule.class));
    // The first category keeps a fixed translated label, while categories 2 to 7 take theirs from
    // getCategoryName. Each provider gets the upper-case type ("CAT1" to "CAT7"), while
    // getCategoryName gets the mixed-case form ("Cat2" to "Cat7").
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)8), Loc.translate("pilot2.attribute.JOB_CATEGORY"), Loc.translate("pilot2.description.JOB_CATEGORY"), BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("CAT1"))));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)14), getCategoryName("Cat2"), Loc.translate("pilot2.description.JOB_CATEGORY_2"), BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("CAT2"))));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)15), getCategoryName("Cat3"), Loc.translate("pilot2.description.JOB_CATEGORY_3"), BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("CAT3"))));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)21), getCategoryName("Cat4"), Loc.translate("pilot2.description.JOB_CATEGORY_4"), BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("CAT4"))));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)22), getCategoryName("Cat5"), Loc.translate("pilot2.description.JOB_CATEGORY_5"), BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("CAT5"))));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)23), getCategoryName("Cat6"), Loc.translate("pilot2.description.JOB_CATEGORY_6"), BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("CAT6"))));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)24), getCategoryName("Cat7"), Loc.translate("pilot2.description.JOB_CATEGORY_7"), BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("CAT7"))));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)18), Loc.translate("pilot2.attribute.CSR_EMAIL"), Loc.translate("pilot2.description.CSR_EMAIL"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)19), Loc.translate("pilot2.attribute.CREATED_FROM"), Loc.translate("pilot2.description.CREATED_FROM"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)9), Loc.translate("pilot2.attribute.CUSTOMER"), Loc.translate("pilot2.description.CUSTOMER"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)17), Loc.translate("pilot2.attribute.CSR"), Loc.translate("pilot2.description.CSR"), BG_TStringRule.class));
    // The file format column uses a choice rule, so its renderer is JobScopeRenderer with fixed
    // values instead of a string provider.
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)16), Loc.translate("pilot2.attribute.JOB_FILE_FORMAT"), Loc.translate("pilot2.description.JOB_FILE_FORMAT"), BG_TChoiceRule.class, new JobScopeRenderer()));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)28), Loc.translate("pilot2.attribute.CLOUD_BY"), Loc.translate("pilot2.description.CLOUD_BY"), BG_TStringRule.class, new FV_TOperatorStringRuleRenderer()));
    // Columns 30 and 32 each get their own instance of the same provider class, so both list the
    // same cloud location names, fetched when getStrings runs.
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)30), Loc.translate("pilot2.attribute.CLOUD_ML"), Loc.translate("pilot2.description.CLOUD_ML"), BG_TStringRule.class, new BG_TStringRuleRenderer(new EskoCloudConnectionStringProvider())));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)29), Loc.translate("pilot2.attribute.CLOUD_AT"), Loc.translate("pilot2.description.CLOUD_AT"), BG_TDateRule.class));
    aList.add(new BG_TTemplate(J_TProxy.JobColumnName((short)32), Loc.translate("pilot2.attribute.CLOUD_CL"), Loc.translate("pilot2.description.CLOUD_CL"), BG_TStringRule.class, new BG_TStringRuleRenderer(new EskoCloudConnectionStringProvider())));

    return aList;
  }

  /**
   * Returns the category name set through PL_TCat, falling back to a translation when that name is
   * null or only whitespace. For example, "Cat3" with no configured name becomes the key
   * "pilot2.attribute.CAT3" after toUpperCase. The null test must come first, since calling trim
   * on null would throw.
   */
  private static String getCategoryName(String categoryType)
  {
    String name = PL_TCat.getCategoryName(categoryType);
    if ((name == null) || (name.trim().isEmpty())) {
      name = Loc.translate("pilot2.attribute." + categoryType.toUpperCase());
    }
    return name;
  }

  /**
   * Supplies the pick list for one category type and holds only that type; the icon, message and
   * attribute name are the same for every category.
   */
  private static class CategoryStringProvider
    implements BG_IStringProvider
  {
    private String mCategoryType;

    public CategoryStringProvider(String categoryType)
    {
      mCategoryType = categoryType;
    }

    public Icon getIcon()
    {
      return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
    }

    public String getMessage()
    {
      return Loc.translate("pilot2.label.SELECT_ONE_OR_MORE_CATEGORY");
    }

    public String getAttributeName()
    {
      return Loc.translate("p.col.category");
    }

    /**
     * Copies PL_TCat.GetCategories into an array of exactly its size. Each element must be a
     * String, or toArray throws ArrayStoreException. Unlike the two providers below, nothing is
     * caught here, so an exception from PL_TCat reaches the caller.
     */
    public String[] getStrings()
    {
      Vector categoryValues = PL_TCat.GetCategories(mCategoryType);
      String[] values = new String[categoryValues.size()];
      categoryValues.toArray(values);
      return values;
    }
  }

  /**
   * Gets its texts through the BG_TDefaultStringProvider constructor and overrides only
   * getStrings.
   */
  private static class EskoCloudConnectionStringProvider extends BG_TDefaultStringProvider
  {
    public EskoCloudConnectionStringProvider()
    {
      super(Loc.translate("pilot2.label.SELECT_ONE_OR_MORE_ESKO_CLOUD_CONNECTION"), Loc.translate("pilot2.column.ESKO_CLOUD_CONNECTION"), null);
    }

    /**
     * Asks the CM_TProxy for its location names on each call and copies them into a String array.
     * Any exception, including one from looking up the proxy, is printed and becomes an empty
     * array, so the list shows no choices instead of failing.
     */
    public String[] getStrings()
    {
      try
      {
        List aList = getCloudProxy().getLocationNames();
        String[] values = new String[aList.size()];
        aList.toArray(values);
        return values;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }return new String[0];
    }

    /**
     * Looks up the proxy in the shared BG_TResourceContainer on every call instead of keeping it,
     * and lets its exceptions pass to getStrings.
     */
    private CM_TProxy getCloudProxy()
      throws Exception
    {
      return BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
    }
  }

  private static class LocationCategoryStringProvider extends BG_TDefaultStringProvider
  {
    public LocationCategoryStringProvider()
    {
      super(Loc.translate("pilot2.label.SELECT_ONE_OR_MORE_LOCATION_CATEGORY"), Loc.translate("pilot2.column.LOCATION_CATEGORY"), null);
    }

    /**
     * Follows the same pattern as the cloud provider: PL_TLocations.getLocations is copied into a
     * String array, and any exception yields an empty array after its stack trace is printed.
     */
    public String[] getStrings()
    {
      try
      {
        List locations = PL_TLocations.getLocations();
        String[] values = new String[locations.size()];
        locations.toArray(values);
        return values;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }return new String[0];
    }
  }

  private static class JobScopeRenderer extends BG_TChoiceRuleRenderer
  {
    public JobScopeRenderer()
    {
      // Values and labels pair up by position: null goes with the "any" label, "PDF" with the pdf
      // label and "GRS320" with the grs320 label, so both arrays must keep the same length and
      // order.
      super(new Object[] { null, "PDF", "GRS320" }, new String[] { Loc.translate("pilot2.operator.ANY"), Loc.translate("p.type.pdf"), Loc.translate("p.type.grs320") });
    }
  }
}
