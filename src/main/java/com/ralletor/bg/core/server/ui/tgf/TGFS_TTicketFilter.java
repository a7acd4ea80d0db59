/*
 * Builds a ticket filter that accepts or rejects ticket proxies by a predicate, and supplies the
 * attribute templates and evaluator that a filter editor works with. The constructor turns an
 * optional name text and an optional category into one predicate. include then hands each ticket
 * and that predicate to an evaluator, whose dictionary reads the named attribute off the ticket.
 * getTemplates lists the editable attributes with labels, rule types and renderers; some renderers
 * are fed by string providers that read tickets, tags or cloud locations each time they are asked.
 * The file type key is judged by a dedicated rule evaluator rather than by a dictionary value.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TOperatorStringRuleRenderer;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TTaskStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TCompoundChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

public class TGFS_TTicketFilter implements BG_IFilter<TGFS_ITicketProxy>
{
   /**
    * Built once in the constructor and reused for every include call; it carries the dictionary
    * and the file type evaluator.
    */
   private BG_TPredicateEvaluator<TGFS_ITicketProxy> mPredicateEvaluator;
   /**
    * Null when the constructor got neither a name nor a category, which makes include accept every
    * ticket.
    */
   private BG_IPredicate mPredicate;

   static
   {
      // Runs once at class load, before any constructor or static method here calls Loc.translate.
      Loc.addDatabase("tasksplugin");
   }

   /**
    * Either argument may be null to skip that test. Example: name "box" and category "7" give
    * AND(OR(task type contains "box", ticket name contains "box", tags contain "box"), category is
    * "7").
    */
   public TGFS_TTicketFilter(String name, String category)
   {
      BG_TCompoundPredicate nameTagsPred = null;
      BG_TComparisonPredicate categoryPred = null;

      if (name != null)
      {
         // One CONTAINS rule instance is shared by all three comparisons, so the OR passes when
         // any of task type, formatted name or joined tags contains the text.
         BG_TStringRule rule = new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, name);
         BG_IPredicate tickTypePred = new BG_TComparisonPredicate(TicketProxyDictionary.TASK_TYPE_KEY, rule);
         BG_IPredicate tickNamePred = new BG_TComparisonPredicate(TicketProxyDictionary.TICKET_NAME_KEY, rule);
         // Tags are compared as the comma-joined string from getTags, so tags ["a","b"] are tested
         // as "a,b" and the text "a,b" would match.
         BG_IPredicate tagsPred = new BG_TComparisonPredicate(TicketProxyDictionary.TAGS_KEY, rule);
         BG_IPredicate[] preds = new BG_IPredicate[] { tickTypePred, tickNamePred, tagsPred };
         nameTagsPred = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, preds);
      }

      if (category != null)
      {
         // IS rather than CONTAINS, so the category is tested as a whole value and not as a
         // substring.
         BG_TStringRule rule = new BG_TStringRule(BG_TStringRule.Operator.IS, category);
         categoryPred = new BG_TComparisonPredicate(TicketProxyDictionary.CATEGORY_KEY, rule);
      }

      BG_IPredicate predicate = null;

      // Both tests must hold when both were given. A single test is used on its own without a
      // wrapper, and with none the predicate stays null.
      if (nameTagsPred != null && categoryPred != null)
      {
         predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] { nameTagsPred, categoryPred });
      } else if (nameTagsPred != null)
         predicate = nameTagsPred;
      else if (categoryPred != null)
         predicate = categoryPred;
      mPredicate = predicate;
      // Uses the same static factory that callers outside this class can use, so filtering here
      // and elsewhere reads keys the same way.
      mPredicateEvaluator = getPredicateEvaluator();
   }

   public boolean include(TGFS_ITicketProxy data)
   {
      // Each key the predicate names is resolved through TicketProxyDictionary.get, except
      // FileType, which goes to its own rule evaluator.
      return mPredicate == null ? true : mPredicateEvaluator.evaluate(data, mPredicate);
   }

   /**
    * Each template ties a dictionary key to a label, a rule type and, where given, a renderer. The
    * keys must match the branches in TicketProxyDictionary.get, or the rule evaluates against
    * null; the file type is matched by the selection model's FileTypeEvaluator instead. A null
    * container still builds every template. In that case the name and tags renderers get no
    * string provider, and file types fall back to the ANY entry only.
    */
   public static List<BG_TTemplate> getTemplates(final BG_IResourceContainer bgcontainer)
   {
      // One renderer instance is shared by the Public, Default and Locked templates, which all
      // offer ANY, true and false.
      final BG_TChoiceRuleRenderer trueFalseRenderer = createBooleanRenderer();

      // Templates are returned in the order they are added here.
      List<BG_TTemplate> vector = new ArrayList<BG_TTemplate>();
      vector.add(new BG_TTemplate(TicketProxyDictionary.TASK_TYPE_KEY, Loc.translate("tgf.attribute.TASK_TYPE"), "", BG_TStringRule.class, new FV_TTaskStringRuleRenderer()));
      vector.add(new BG_TTemplate(TicketProxyDictionary.TICKET_NAME_KEY, Loc.translate("tgf.attribute.TICKET_NAME"), "", BG_TStringRule.class, createTicketNameRenderer(bgcontainer)));
      vector.add(new BG_TTemplate(TicketProxyDictionary.TAGS_KEY, Loc.translate("tgf.attribute.TAGS"), "", BG_TStringRule.class, createTagsRenderer(bgcontainer)));
      vector.add(new BG_TTemplate(TicketProxyDictionary.DESCRIPTION_KEY, Loc.translate("tgf.attribute.DESCRIPTION"), "", BG_TStringRule.class));
      vector.add(new BG_TTemplate(TicketProxyDictionary.MODIFICATION_DATE_KEY, Loc.translate("tgf.attribute.MODIFICATION_DATE"), "", BG_TDateRule.class));
      vector.add(new BG_TTemplate(TicketProxyDictionary.USER_KEY, Loc.translate("tgf.attribute.MODIFIED_BY"), "", BG_TStringRule.class, new FV_TOperatorStringRuleRenderer()));
      vector.add(new BG_TTemplate(TicketProxyDictionary.FILE_TYPE_KEY, Loc.translate("tgf.attribute.FILE_TYPE"), "", BG_TChoiceRule.class, createFileTypeRenderer(bgcontainer)));
      vector.add(new BG_TTemplate(TicketProxyDictionary.PUBLIC_KEY, Loc.translate("tgf.attribute.PUBLIC"), "", BG_TChoiceRule.class, trueFalseRenderer));
      vector.add(new BG_TTemplate(TicketProxyDictionary.SCOPE_KEY, Loc.translate("tgf.attribute.SCOPE"), "", BG_TChoiceRule.class, createScopeRenderer()));
      vector.add(new BG_TTemplate(TicketProxyDictionary.DEFAULT_KEY, Loc.translate("tgf.attribute.DEFAULT"), "", BG_TChoiceRule.class, trueFalseRenderer));
      vector.add(new BG_TTemplate(TicketProxyDictionary.LOCKED_KEY, Loc.translate("tgf.attribute.LOCKED"), "", BG_TChoiceRule.class, trueFalseRenderer));
      // Cloud status takes a compound choice rule, rendered from the six status values built in
      // createCloudStatusRenderer.
      vector.add(new BG_TTemplate(TicketProxyDictionary.CLOUD_STATUS_KEY, Loc.translate("tgf.attribute.CLOUD_STATUS"), "", BG_TCompoundChoiceRule.class, createCloudStatusRenderer()));
      // The master location choices come from the global resource container and not from
      // bgcontainer, so this renderer gets a provider even when bgcontainer is null.
      vector.add(new BG_TTemplate(TicketProxyDictionary.MASTER_LOCATION_KEY, Loc.translate("tgf.attribute.MASTER_LOCATION"), "", BG_TStringRule.class, new BG_TStringRuleRenderer(new EskoCloudConnectionStringProvider())));
      // The dictionary reports sizes as a Measure in bytes, while this renderer is set up with the
      // kilobyte unit.
      vector.add(new BG_TTemplate(TicketProxyDictionary.SIZE_KEY, Loc.translate("tgf.attribute.SIZE"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getKilobyteUnit())));

      return vector;
   }

   /**
    * Each call returns a new evaluator with its own dictionary. FileType is registered with a
    * dedicated evaluator because get has no branch for it and would return null.
    */
   public static BG_TPredicateEvaluator<TGFS_ITicketProxy> getPredicateEvaluator()
   {
      BG_TPredicateEvaluator<TGFS_ITicketProxy> predicateEvaluator = new BG_TPredicateEvaluator<TGFS_ITicketProxy>();
      predicateEvaluator.setDictionary(new TicketProxyDictionary());
      predicateEvaluator.setRuleEvaluator(TicketProxyDictionary.FILE_TYPE_KEY, new TGFS_TTicketSelectionModel.FileTypeEvaluator<TGFS_ITicketProxy>());
      return predicateEvaluator;
   }

   private static BG_TChoiceRuleRenderer createBooleanRenderer()
   {
      // Index 0 is null, labelled ANY. The other values are Boolean, matching what get returns for
      // Public, Default and Locked.
      return new BG_TChoiceRuleRenderer(new Object[] { null, true, false }, new String[] { Loc.translate("tgf.operator.ANY"), Loc.translate("tgf.operator.TRUE"), Loc.translate("tgf.operator.FALSE") });
   }

   private static BG_TStringRuleRenderer createTagsRenderer(BG_IResourceContainer bgcontainer)
   {
      TagsStringProvider tagsProvider = null;

      // With no container no provider is made, because TagsStringProvider throws on a null
      // container.
      if (bgcontainer != null)
         tagsProvider = new TagsStringProvider(bgcontainer);

      return new BG_TStringRuleRenderer(tagsProvider);
   }

   private static BG_TStringRuleRenderer createTicketNameRenderer(BG_IResourceContainer bgcontainer)
   {
      TicketNameStringProvider tagsProvider = null;

      if (bgcontainer != null)
      {
         // The monitor registered with this container supplies the tickets that getStrings reads
         // later.
         TGFS_TTicketMonitor ticketMonitor = TGFS_TTicketMonitor.getRegisteredInstance(bgcontainer);
         tagsProvider = new TicketNameStringProvider(ticketMonitor);
      }

      return new BG_TStringRuleRenderer(tagsProvider);
   }

   private static BG_TChoiceRuleRenderer createScopeRenderer()
   {
      // The values "global" and "job" must equal what get returns for SCOPE_KEY, or a chosen scope
      // never equals a ticket's value.
      return new BG_TChoiceRuleRenderer(new Object[] { null, "global", "job" }, new String[] { Loc.translate("tgf.operator.ANY"), Loc.translate("tgf.operator.GLOBAL"), Loc.translate("tgf.operator.JOB") });
   }

   private static BG_TCompoundChoiceRuleRenderer createCloudStatusRenderer()
   {
      // Values, icons and descriptions are parallel arrays matched by index, so an entry must be
      // added to or removed from all three together.
      Object[] rules = { "", "Synced", "Updated", "Outdated", "NeedsResolving", "Removed" };
      Icon[] icons = { BG_TImageIcon.LoadImageFor("resource_cloud_status_filter_not_in_cloud"),
                       BG_TImageIcon.LoadImageFor("resource_cloud_status_filter_in_cloud"),
                       BG_TImageIcon.LoadImageFor("resource_cloud_status_filter_needs_tobeuploaded"),
                       BG_TImageIcon.LoadImageFor("resource_cloud_status_filter_needs_tobe_downloaded"),
                       BG_TImageIcon.LoadImageFor("resource_cloud_status_filter_needs_resolving"),
                       BG_TImageIcon.LoadImageFor("resource_cloud_status_filter_is_removed")};
      String[] descriptions = { Loc.translate("tgf.cloudstatus.unmatched"), Loc.translate("tgf.cloudstatus.synced"), Loc.translate("tgf.cloudstatus.updated"), Loc.translate("tgf.cloudstatus.outdated"), Loc.translate("tgf.cloudstatus.needsresolving"), Loc.translate("tgf.cloudstatus.removed") };

      return new BG_TCompoundChoiceRuleRenderer(rules, icons, descriptions);
   }

   private static BG_TChoiceRuleRenderer createFileTypeRenderer(BG_IResourceContainer bgcontainer)
   {
      List<String> fileHandlerVector = new ArrayList<String>();

      // Any failure here, including a null container, a missing resource or a configuration value
      // that is not a list, is printed and keeps whatever types were gathered before it.
      try
      {
         // standard file types
         FS_TProxy fs = bgcontainer.getResource(FS_TProxy.class);
         @SuppressWarnings("unchecked")
         Enumeration enu = fs.SupportedFileTypes().elements();
         while (enu.hasMoreElements())
            fileHandlerVector.add((String) enu.nextElement());

         // private file types from the configuration
         CFS_TProxy cfs = bgcontainer.getResource(CFS_TProxy.class);
         // The value is cast to BG_TList below, so any other type fails the cast and jumps to the
         // catch, dropping the private types.
         Object privFileTypesObject = cfs.Get("Resources/FileSelector/PrivFileTypes");

         Enumeration<?> privFileTypes = ((BG_TList) privFileTypesObject).elements();
         while (privFileTypes.hasMoreElements())
            fileHandlerVector.add((String) privFileTypes.nextElement());
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }

      // Sorting happens before null is inserted, because the case-insensitive comparator cannot
      // compare null. Example: ["pdf","Ai"] becomes [null,"Ai","pdf"].
      Collections.sort(fileHandlerVector, String.CASE_INSENSITIVE_ORDER);
      fileHandlerVector.add(0, null); // <ANY> entry

      Object[] rules = new Object[fileHandlerVector.size()];
      // Rules keep the raw type names; descriptions start as a copy of them and are translated
      // below.
      fileHandlerVector.toArray(rules);

      String[] descriptions = new String[fileHandlerVector.size()];
      fileHandlerVector.toArray(descriptions);

      descriptions[0] = Loc.translate("tgf.operator.ANY"); // translate null to <ANY>
      // Translation starts at index 1, after the ANY entry, so type "pdf" is looked up under the
      // key "filetype.pdf".
      for (int i = 1; i < descriptions.length; i++)
         descriptions[i] = Loc.translate("filetype." + descriptions[i]);

      return new BG_TChoiceRuleRenderer(rules, descriptions);
   }

   /**
    * Maps each key used by the constructor or the templates to a value read from the ticket proxy.
    * Rules compare against whatever get returns.
    */
   private static class TicketProxyDictionary implements BG_IDictionary<TGFS_ITicketProxy>
   {
      public static final String SCOPE_KEY = "Scope";
      public static final String SIZE_KEY = "Size";
      public static final String MASTER_LOCATION_KEY = "MasterLocation";
      public static final String CLOUD_STATUS_KEY = "CloudStatus";
      public static final String CATEGORY_KEY = "Category";
      public static final String LOCKED_KEY = "Locked";
      public static final String LOCKED_BY_KEY = "LockedBy";

      public static final String TASK_TYPE_KEY = "TaskType";
      public static final String TICKET_NAME_KEY = "TicketName";
      public static final String TAGS_KEY = "Tags";
      public static final String MODIFICATION_DATE_KEY = "ModificationDate";
      public static final String USER_KEY = "User";
      public static final String FILE_TYPE_KEY = "FileType";
      public static final String TASK_ID_KEY = "TaskID";
      public static final String PUBLIC_KEY = "Public";
      public static final String DESCRIPTION_KEY = "Description";
      public static final String DEFAULT_KEY = "Default";

      /**
       * Both formatters are created once per dictionary and reused for every lookup.
       */
      private TGFS_TTicketTaskNameFormatter mTicketTaskNameFormatter;
      private TGFS_TTicketNameFormatter mTicketNameFormatter;

      public TicketProxyDictionary()
      {
         mTicketNameFormatter = new TGFS_TTicketNameFormatter();
         mTicketTaskNameFormatter = new TGFS_TTicketTaskNameFormatter();
      }

      @Override
      public Object get(TGFS_ITicketProxy proxy, String key)
      {
         // Each branch calls equals on the constant, so a null key matches none of them and falls
         // through to null.
         if (TASK_TYPE_KEY.equals(key))
            return mTicketTaskNameFormatter.getString(proxy);
         if (TICKET_NAME_KEY.equals(key))
            return mTicketNameFormatter.getString(proxy);
         if (TAGS_KEY.equals(key))
            return getTags(proxy.getTags());
         if (DESCRIPTION_KEY.equals(key))
            return proxy.getDescription();
         if (MODIFICATION_DATE_KEY.equals(key))
            return proxy.getModificationDate();
         if (USER_KEY.equals(key))
         {
            BG_TUserInfo userInfo = proxy.getUser();
            // Users are compared by their toString2 text; a ticket with no user yields null.
            return userInfo == null ? null : userInfo.toString2();
         }
         if (CATEGORY_KEY.equals(key))
            return proxy.getTask().getCategoryID();
         // Read by the file type evaluator.
         if (TASK_ID_KEY.equals(key))
            return proxy.getTask().getID();
         if (PUBLIC_KEY.equals(key))
            return proxy.isPublic();
         // These two strings must stay equal to the values in createScopeRenderer.
         if (SCOPE_KEY.equals(key))
            return proxy.isGlobal() ? "global" : "job";
         if (DEFAULT_KEY.equals(key))
            return proxy.isDefault();
         if (LOCKED_KEY.equals(key))
            return proxy.isLocked();

         if (CLOUD_STATUS_KEY.equals(key))
            return proxy.getCloudStatus();
         if (MASTER_LOCATION_KEY.equals(key))
            return proxy.getMasterLocation();
         if (LOCKED_BY_KEY.equals(key))
         {
            BG_TUserInfo lockedBy = proxy.getLockedBy();
            return lockedBy == null ? null : lockedBy.toString2();
         }
         if (SIZE_KEY.equals(key))
         {
            // -1 means the size is unknown
            long ticketSize = proxy.getSize();
            // -1 maps to null so that an unknown size is not compared as -1 bytes; a size of 2048
            // becomes a Measure of 2048 bytes.
            return ticketSize == -1 ? null : new Measure(ticketSize, Unit.getByteUnit());
         }

         // Keys with no branch, FILE_TYPE_KEY included, yield null.
         return null;
      }

      /**
       * Joins tags with commas and no spaces: null gives an empty string, ["a"] gives "a", and
       * ["a","b","c"] gives "a,b,c". An empty array skips the loop and also gives an empty string.
       */
      private static String getTags(String[] tags)
      {
         if (tags == null)
            return "";
         else if (tags.length == 1)
            return tags[0];
         else
         {
            StringBuilder tagsString = new StringBuilder();
            for (int i = 0; i < tags.length; i++)
            {
               if (i > 0)
                  tagsString.append(',');
               tagsString.append(tags[i]);
            }
            return tagsString.toString();
         }
      }

   }

   /**
    * Offers the distinct names of the monitor's global tickets as choices for the ticket name
    * rule.
    */
   private static class TicketNameStringProvider implements BG_IStringProvider
   {

      private TGFS_TTicketMonitor mTicketMonitor;

      public TicketNameStringProvider(TGFS_TTicketMonitor ticketMonitor)
      {
         mTicketMonitor = ticketMonitor;
      }

      @Override
      public Icon getIcon()
      {
         return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
      }

      @Override
      public String getMessage()
      {
         return Loc.translate("tasksplugin.label.SELECT_ONE_ORE_MORE_TICKET_NAMES");
      }

      @Override
      public String getAttributeName()
      {
         return Loc.translate("tasksplugin.column.TICKET_NAME");
      }

      @Override
      public String[] getStrings()
      {
         // Queried on every call rather than cached, so each call reflects what the monitor
         // returns at that moment.
         Collection<TGFS_ITicketProxy> tickets = mTicketMonitor.getGlobalTickets();

         // The set drops duplicates, so two global tickets with the same name are listed once.
         Set<String> tagsSet = new HashSet<String>(tickets.size());
         for (TGFS_ITicketProxy ticket : tickets)
         {
            tagsSet.add(ticket.getName());
         }

         List<String> tagsList = new ArrayList<String>(tagsSet.size());
         tagsList.addAll(tagsSet);
         // Case-insensitive, so "apple" sorts before "Banana".
         Collections.sort(tagsList, String.CASE_INSENSITIVE_ORDER);

         String[] strings = new String[tagsList.size()];
         tagsList.toArray(strings);

         return strings;
      }

   }

   private static class TagsStringProvider extends BG_TDefaultStringProvider
   {
      private TGFS_TTicketMonitor mTicketMonitor;

      public TagsStringProvider(BG_IResourceContainer frameContext)
      {
         super(Loc.translate("tgf.label.SELECT_ONE_ORE_MORE_TAGS"), Loc.translate("tgf.attribute.TAG"), null);
         // The super call must come first, so the labels are set before the null check throws. The
         // monitor lookup only runs for a valid container.
         if (frameContext == null)
            throw new IllegalArgumentException("Frame context should be valid");

         mTicketMonitor = TGFS_TTicketMonitor.getRegisteredInstance(frameContext);
      }

      @Override
      public String[] getStrings()
      {
         Set<String> tags = mTicketMonitor.getGlobalTags();
         final String[] ret = new String[tags.size()];
         tags.toArray(ret);
         // Natural String order, which is case-sensitive: "Banana" sorts before "apple".
         Arrays.sort(ret);
         return ret;
      }
   }

   private static class EskoCloudConnectionStringProvider extends BG_TDefaultStringProvider
   {
      public EskoCloudConnectionStringProvider()
      {
         super(Loc.translate("pilot2.label.SELECT_ONE_OR_MORE_ESKO_CLOUD_CONNECTION"), Loc.translate("pilot2.column.ESKO_CLOUD_CONNECTION"), null);
      }

      /**
       * Any failure getting the cloud proxy or reading its names is printed and yields an empty
       * array instead of an exception.
       */
      public String[] getStrings()
      {
         try
         {
            List<String> netRootNames = getCloudProxy().getLocationNames();
            String[] ret = new String[netRootNames.size()];
            netRootNames.toArray(ret);
            return ret;
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
            return new String[0];
         }
      }

      private static CM_TProxy getCloudProxy() throws Exception
      {
         // Looked up on every getStrings call from the shared container instance, not from a
         // container passed in.
         return BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
      }
   }

}
