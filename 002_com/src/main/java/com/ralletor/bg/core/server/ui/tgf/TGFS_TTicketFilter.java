/*
 * Builds a ticket filter from an optional text pattern and an optional category ID, then tests
 * ticket proxies against it through an evaluator whose dictionary maps property keys to proxy
 * values. It also supplies the templates a filter editor offers: one per property, each with a
 * localized label, a rule class and, for most, a renderer. Renderer choices come from fixed
 * constants, the file and config servers, the cloud proxy, or the ticket monitor. The keys used in
 * templates and in the constructor have to match the keys TicketProxyDictionary.get handles, apart
 * from FileType.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TOperatorStringRuleRenderer;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TTaskStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TCompoundChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

public class TGFS_TTicketFilter implements BG_IFilter<TGFS_ITicketProxy>
{
	/**
	 * Null when neither a pattern nor a category ID was given; include then accepts every proxy
	 * without calling the evaluator.
	 */
	private BG_IPredicate mPredicate;
	private BG_TPredicateEvaluator<TGFS_ITicketProxy> mPredicateEvaluator;

	/**
	 * A non-null pattern becomes one CONTAINS rule shared by comparisons on TaskType, TicketName
	 * and Tags, joined by OR so one match is enough. A non-null categoryID becomes an IS
	 * comparison on Category. With both, the two are joined by AND: pattern "net" with category
	 * "c1" keeps only tickets in c1 whose task type, name or tags contain "net". With neither, the
	 * predicate stays null.
	 */
	public TGFS_TTicketFilter(String pattern, String categoryID)
	{
		BG_IPredicate predicate = null;
		if (null != pattern)
		{
			BG_TStringRule stringRule = new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, pattern);
			predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, new BG_IPredicate[] {
				new BG_TComparisonPredicate("TaskType", stringRule),
				new BG_TComparisonPredicate("TicketName", stringRule),
				new BG_TComparisonPredicate("Tags", stringRule)});
		}

		// The inner block limits categoryPredicate's scope so that taskPredicate, which holds the
		// category comparison despite its name, is assigned exactly once.
		final BG_TComparisonPredicate taskPredicate;
		{
			BG_TComparisonPredicate categoryPredicate = null;
			if (null != categoryID)
			{
				final BG_TStringRule stringRule = new BG_TStringRule(BG_TStringRule.Operator.IS, categoryID);
				categoryPredicate = new BG_TComparisonPredicate("Category", stringRule);
			}

			taskPredicate = categoryPredicate;
		}

		// combine predicates
		if (null != predicate && null != taskPredicate)
		{
			// The text match and the category match must both hold.
			predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
				new BG_IPredicate[] {predicate, taskPredicate});
		} else if (null != taskPredicate)
		{
			predicate = taskPredicate;
		}

		// The evaluator is built after the predicate but does not depend on it; each filter
		// instance gets its own evaluator and dictionary.
		mPredicate = predicate;

		// initialize predicate evaluator
		mPredicateEvaluator = getPredicateEvaluator();
	}

	@Override
	public boolean include(final TGFS_ITicketProxy proxy)
	{
		// Property values are read through TicketProxyDictionary, so a predicate naming a key that
		// dictionary does not handle sees null for that property.
		return (null != mPredicate) ? mPredicateEvaluator.evaluate(proxy, mPredicate) : true;
	}

	/**
	 * Each call returns a new evaluator. Property names used in predicates are resolved through
	 * TicketProxyDictionary, so they must match the keys handled there; "FileType" goes to
	 * the selection model's FileTypeEvaluator instead, which reads "TaskID".
	 */
	public static BG_TPredicateEvaluator<TGFS_ITicketProxy> getPredicateEvaluator()
	{
		final BG_TPredicateEvaluator<TGFS_ITicketProxy> evaluator = new BG_TPredicateEvaluator<TGFS_ITicketProxy>();
		evaluator.setDictionary(new TicketProxyDictionary());
		evaluator.setRuleEvaluator("FileType", new TGFS_TTicketSelectionModel.FileTypeEvaluator<TGFS_ITicketProxy>());
		return evaluator;
	}

	/**
	 * Returns the templates in the order they are added. Public, Default and Locked share a single
	 * boolean renderer instance. TicketName and Description are given no renderer argument.
	 */
	public static List<BG_TTemplate> getTemplates(final PL_IFrameContext frameContext)
	{
		// With a null frameContext the tags renderer gets no string provider. The file type
		// renderer then hits a NullPointerException inside its try block and offers only the ANY
		// choice.
		final BG_TStringRuleRenderer tagsRenderer = createTagsRenderer(frameContext);
		final BG_TChoiceRuleRenderer scopeRenderer = createScopeRenderer();
		final BG_TCompoundChoiceRuleRenderer cloudRenderer = createCloudStatusRenderer(frameContext);
		final BG_TChoiceRuleRenderer fileTypeRenderer = createFileTypeRenderer(frameContext);
		final BG_TChoiceRuleRenderer booleanRenderer = createBooleanRenderer();

		final List<BG_TTemplate> templates = new ArrayList<>();

		templates.add(new BG_TTemplate("TaskType", 
			Loc.translate("tgf.attribute.TASK_TYPE"), "", BG_TStringRule.class,
			new FV_TTaskStringRuleRenderer()));
		templates.add(new BG_TTemplate("TicketName",
			Loc.translate("tgf.attribute.TICKET_NAME"), "", BG_TStringRule.class));
		templates.add(new BG_TTemplate("Tags", 
			Loc.translate("tgf.attribute.TAGS"), "", BG_TStringRule.class, tagsRenderer));
		templates.add(new BG_TTemplate("Description", 
			Loc.translate("tgf.attribute.DESCRIPTION"), "", BG_TStringRule.class));
		templates.add(new BG_TTemplate("ModificationDate",
			Loc.translate("tgf.attribute.MODIFICATION_DATE"), "", BG_TDateRule.class));
		templates.add(new BG_TTemplate("User", 
			Loc.translate("tgf.attribute.MODIFIED_BY"), "", BG_TStringRule.class, new FV_TOperatorStringRuleRenderer()));
		templates.add(new BG_TTemplate("FileType",
			Loc.translate("tgf.attribute.FILE_TYPE"), "", BG_TChoiceRule.class, fileTypeRenderer));
		templates.add(new BG_TTemplate("Public",
			Loc.translate("tgf.attribute.PUBLIC"), "", BG_TChoiceRule.class, booleanRenderer));
		// The Scope constants "global" and "job" are the exact strings the dictionary returns for
		// Scope, so a change on one side needs the same change on the other.
		templates.add(new BG_TTemplate("Scope", 
			Loc.translate("tgf.attribute.SCOPE"), "", BG_TChoiceRule.class, scopeRenderer));
		templates.add(new BG_TTemplate("Default", 
			Loc.translate("tgf.attribute.DEFAULT"), "", BG_TChoiceRule.class, booleanRenderer));
		templates.add(new BG_TTemplate("Locked",
			Loc.translate("tgf.attribute.LOCKED"), "", BG_TChoiceRule.class, booleanRenderer));
		templates.add(new BG_TTemplate("CloudStatus", 
			Loc.translate("tgf.attribute.CLOUD_STATUS"), "", BG_TCompoundChoiceRule.class, cloudRenderer));
		// Location names are fetched from the cloud proxy each time the provider's getStrings
		// runs.
		templates.add(new BG_TTemplate("MasterLocation", 
			Loc.translate("tgf.attribute.MASTER_LOCATION"), "", BG_TStringRule.class,
			new BG_TStringRuleRenderer(new LocationStringProvider())));
		
		return templates;
	}

	private static BG_TChoiceRuleRenderer createBooleanRenderer()
	{
		// Values and labels are parallel arrays matched by index. The leading null stands for ANY,
		// and Boolean.TRUE and Boolean.FALSE are compared with the values the dictionary returns
		// for Public, Default and Locked.
		return new BG_TChoiceRuleRenderer(new Object[] {
			null, Boolean.TRUE, Boolean.FALSE
		}, new String[] {
			Loc.translate("tgf.operator.ANY"),
			Loc.translate("tgf.operator.TRUE"),
			Loc.translate("tgf.operator.FALSE")
		});
	}

	private static BG_TStringRuleRenderer createTagsRenderer(final PL_IFrameContext frameContext)
	{
		final TagsStringProvider tagsStringProvider;
		// This check keeps a null context from being dereferenced, and the renderer then gets a
		// null provider. TagsStringProvider still throws IllegalArgumentException if
		// GetProxyProvider returns null.
		if (frameContext != null)
		{
			tagsStringProvider = new TagsStringProvider(frameContext.GetProxyProvider());
		} else
		{
			tagsStringProvider = null;
		}

		return new BG_TStringRuleRenderer(tagsStringProvider);
	}

	private static BG_TChoiceRuleRenderer createScopeRenderer()
	{
		return new BG_TChoiceRuleRenderer(new Object[] {
			null, "global", "job"
		}, new String[] {
			Loc.translate("tgf.operator.ANY"),
			Loc.translate("tgf.operator.GLOBAL"),
			Loc.translate("tgf.operator.JOB")
		});
	}

	private static BG_TCompoundChoiceRuleRenderer createCloudStatusRenderer(
			final PL_IFrameContext frameContext)
	{
		// The constants, icons and descriptions arrays are aligned by index, so choice i matches
		// constants[i] and shows icons[i] with descriptions[i]. A new status needs an entry at the
		// same position in all three arrays. The constants are compared with what the dictionary
		// returns for CloudStatus.
		final Object[] constants = new Object[] {
			"",
			"Synced",
			"Updated",
			"Outdated",
			"NeedsResolving",
			"Removed",
		};
		
		final Icon[] icons = new Icon[] {
			BG_TImageIcon.LoadImageFor("resource_cloud_status_filter_not_in_cloud"),
			BG_TImageIcon.LoadImageFor("resource_cloud_status_filter_in_cloud"),
			BG_TImageIcon.LoadImageFor("resource_cloud_status_filter_needs_tobeuploaded"),
			BG_TImageIcon.LoadImageFor("resource_cloud_status_filter_needs_tobe_downloaded"),
			BG_TImageIcon.LoadImageFor("resource_cloud_status_filter_needs_resolving"),
			BG_TImageIcon.LoadImageFor("resource_cloud_status_filter_is_removed"),
		};
		
		final String [] descriptions = new String[] {
			Loc.translate("tgf.cloudstatus.unmatched"),
			Loc.translate("tgf.cloudstatus.synced"),
			Loc.translate("tgf.cloudstatus.updated"),
			Loc.translate("tgf.cloudstatus.outdated"),
			Loc.translate("tgf.cloudstatus.needsresolving"),
			Loc.translate("tgf.cloudstatus.removed"),
		};
		
		return new BG_TCompoundChoiceRuleRenderer(constants, icons, descriptions);
	}

	/**
	 * Collects the file server's supported types, then the private types stored in the config
	 * server under Resources/FileSelector/PrivFileTypes. Any exception, such as a null
	 * frameContext or a config value that is not a BG_TList, is printed, and the types gathered up
	 * to that point are kept.
	 */
	private static BG_TChoiceRuleRenderer createFileTypeRenderer(PL_IFrameContext frameContext)
	{
		final List<String> filetypeList = new ArrayList<String>();

		try
		{
			final Enumeration<String> iterator = frameContext.GetProxyProvider().GetFileServerProxy()
				.SupportedFileTypes().elements();
			while (iterator.hasMoreElements())
			{
				filetypeList.add(iterator.nextElement());
			}

			final Enumeration<String> privIterator = ((BG_TList) frameContext.GetProxyProvider().GetConfigServerProxy()
				.Get("Resources/FileSelector/PrivFileTypes"))
					.elements();

			while (privIterator.hasMoreElements())
			{
				filetypeList.add(privIterator.nextElement());
			}

		} catch (final Exception e)
		{
			e.printStackTrace();
		}

		// The list is sorted before the null ANY entry is inserted, because CASE_INSENSITIVE_ORDER
		// cannot compare null.
		Collections.sort(filetypeList, String.CASE_INSENSITIVE_ORDER);

		// add constant for ANY
		filetypeList.add(0, null);

		// Both arrays start as copies of the same list. constants keeps the raw type names, while
		// descriptions is overwritten with labels.
		final Object constants[] = new Object[filetypeList.size()];
		filetypeList.toArray(constants);

		final String descriptions[] = new String[filetypeList.size()];
		filetypeList.toArray(descriptions);

		descriptions[0] = Loc.translate("tgf.operator.ANY");
		// Each type name becomes a localization key, so "pdf" is shown as the translation of
		// "filetype.pdf". Index 0 is skipped because it already holds the ANY label.
		for (int count = 1; count < descriptions.length; count++)
		{
			descriptions[count] = Loc.translate("filetype." + descriptions[count]);
		}
	
		return new BG_TChoiceRuleRenderer(constants, descriptions);
	}

	/**
	 * Offers cloud location names as MasterLocation choices, fetched again on every getStrings
	 * call.
	 */
	private static class LocationStringProvider extends  BG_TDefaultStringProvider
	{
		public LocationStringProvider()
		{
			super(Loc.translate("pilot2.label.SELECT_ONE_OR_MORE_LOCATION"),
				Loc.translate("p.col.location"),
				null);
		}

		public String[] getStrings()
		{
			try
			{
				final CM_TProxy cloudProxy = getCloudProxy();
				final List<String> locations = cloudProxy.getLocationNames();
				final String[] result = new String[locations.size()];
				locations.toArray(result);
				return result;
			} catch (final Exception e)
			{
				e.printStackTrace();
				// Any failure while fetching or casting the proxy or reading names leaves the
				// chooser with an empty list instead of an exception.
				return new String[] {  };
			}
		}

		private static CM_TProxy getCloudProxy() throws Exception
		{
			return (CM_TProxy) BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
		}
	}

	/**
	 * Offers the global tags of the ticket monitor registered for the context. They are read on
	 * every getStrings call and sorted case-sensitively in natural String order.
	 */
	private static class TagsStringProvider extends BG_TDefaultStringProvider
	{
		private TGFS_TTicketMonitor mTicketMonitor;

		public TagsStringProvider(final BG_IResourceContainer frameContext)
		{
			super(Loc.translate("tgf.label.SELECT_ONE_ORE_MORE_TAGS"),
				Loc.translate("tgf.attribute.TAG"), null);

			// The check comes after super because the superclass constructor call has to be the
			// first statement.
			if (null == frameContext)
			{
				throw new IllegalArgumentException("Frame context should be valid");
			}

			mTicketMonitor = TGFS_TTicketMonitor.getRegisteredInstance(frameContext);
		}

		public String[] getStrings()
		{
			final Set<String> tagSet = mTicketMonitor.getGlobalTags();
			final String[] tags = new String[tagSet.size()];
			tagSet.toArray(tags);
			Arrays.sort(tags);
			return tags;
		}
	}

	/**
	 * Maps filter property keys to values read from a ticket proxy; any key not listed yields
	 * null. The formatters are created once per dictionary, so one evaluator reuses them for every
	 * proxy.
	 */
	private static class TicketProxyDictionary implements BG_IDictionary<TGFS_ITicketProxy>
	{

		private TGFS_TTicketNameFormatter mTicketNameFormatter;
		private TGFS_TTicketTaskNameFormatter mTicketTaskNameFormatter;

		public TicketProxyDictionary()
		{
			mTicketNameFormatter = new TGFS_TTicketNameFormatter();
			mTicketTaskNameFormatter = new TGFS_TTicketTaskNameFormatter();
		}

		@Override
		public Object get(final TGFS_ITicketProxy proxy, final String propertyName)
		{
			final Object attribute;

			if ("TaskType".equals(propertyName))
			{
				attribute = mTicketTaskNameFormatter.getString(proxy);
			} else if ("TicketName".equals(propertyName))
			{
				attribute = mTicketNameFormatter.getString(proxy);
			} else if ("Tags".equals(propertyName))
			{
				// Tags are flattened into one string so a single string rule can test them. Null
				// gives "", a single tag is returned as is, and several are joined with commas and
				// no spaces, so {"a","b"} becomes "a,b". An empty array falls through to the loop
				// and also gives "".
				final String[] tags = proxy.getTags();

				if (tags == null)
				{
					attribute = "";
				} else if (tags.length == 1)
				{
					attribute = tags[0];
				} else
				{
					StringBuilder result = new StringBuilder();
					for (int i = 0; i < tags.length; i++)
					{
						if (i > 0)
							result.append(",");
						result.append(tags[i]);
					}
					attribute = result.toString();
				}
			} else if ("Description".equals(propertyName))
			{
				attribute = proxy.getDescription();
			} else if ("ModificationDate".equals(propertyName))
			{
				attribute = proxy.getModificationDate();
			} else if ("User".equals(propertyName))
			{
				final BG_TUserInfo user = proxy.getUser();
				// A null user gives a null attribute rather than a string.
				attribute = (null == user) ? null : user.toString2();
			} else if ("Category".equals(propertyName))
			{
				// This is the value the constructor's IS comparison against categoryID tests.
				attribute = proxy.getTask().getCategoryID();
			} else if ("TaskID".equals(propertyName))
			{
				attribute = proxy.getTask().getID();
			} else if ("Public".equals(propertyName))
			{
				attribute = proxy.isPublic();
			} else if ("Scope".equals(propertyName))
			{
				// The boolean is reduced to "global" or "job" so it matches the Scope renderer
				// constants.
				attribute = proxy.isGlobal() ? "global" : "job";
			} else if ("Default".equals(propertyName))
			{
				attribute = proxy.isDefault();
			} else if ("Locked".equals(propertyName))
			{
				attribute = proxy.isLocked();
			} else if ("CloudStatus".equals(propertyName))
			{
				attribute = proxy.getCloudStatus();
			} else if ("MasterLocation".equals(propertyName))
			{
				attribute = proxy.getMasterLocation();
			} else if ("LockedBy".equals(propertyName))
			{
				final BG_TUserInfo user = proxy.getLockedBy();
				// Handled the same way as User: null when getLockedBy returns null.
				attribute = (null == user) ? null : user.toString2();
			} else
				attribute = null;

			return attribute;
		}
	}
}
