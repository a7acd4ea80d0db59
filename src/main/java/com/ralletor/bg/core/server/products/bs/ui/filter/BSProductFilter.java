/*
 * Builds the product filter definitions. Each template pairs a query attribute path with a
 * localized label, a rule type (string, date, measure or choice) and, for some attributes, a
 * renderer that offers a pick list of values. getTemplates assembles the template list.
 * getRelationships declares the nested collections (parts, parameters, part parameters) that rules
 * can reach. HQL query building is handed to ProductFilter. Category labels come from custom field
 * names, falling back to localized keys. The status renderer maps stored status names to display
 * names read from StatusDefinitions each time templates are built, while the category and location
 * providers fetch their strings on every getStrings call.
 */
package com.ralletor.bg.core.server.products.bs.ui.filter;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.filter.hql.HQL_TQueryBuilder;
import com.ralletor.bg.core.server.products.bs.base.CustomFields;
import com.ralletor.bg.core.server.products.bs.base.StatusDefinitions;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TLocalizedStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TCat;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TLocations;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;

/**
 * Holds only static members and private nested providers, so callers use it through its static
 * methods.
 */
public class BSProductFilter
{
    // Private constructor to enforce utility class
    private BSProductFilter()
    {
    }

    public static List<BG_TTemplate> getTemplates(final ELM_TProxy proxy)
    {
        // A fresh list is built on every call, so each Loc.translate label reflects the
        // translation in effect at that moment; the order of the adds below is the order of the
        // returned list.
        List<BG_TTemplate> templates = new ArrayList<BG_TTemplate>();
        templates.add(new BG_TTemplate("Product.name",
                                       Loc.translate("bsproducts.attribute.PRODUCT_NAME"),
                                       "",
                                       BG_TStringRule.class));
        templates.add(new BG_TTemplate("Product.prodid",
                                       Loc.translate("bsproducts.attribute.PRODUCT_ID"),
                                       "",
                                       BG_TStringRule.class));
        // The string renderer gets a provider, so the user can pick location categories from a
        // list instead of typing them.
        templates.add(new BG_TTemplate("Product.locationCategory",
                                       Loc.translate("bsproducts.attribute.LOCATION_CATEGORY"),
                                       "",
                                       BG_TStringRule.class,
                                       new BG_TStringRuleRenderer(new LocationCategoryStringProvider())));
        templates.add(new BG_TTemplate("Product.descr",
                                       Loc.translate("bsproducts.attribute.PRODUCT_DESCRIPTION"),
                                       "",
                                       BG_TStringRule.class));
        // The same id ("PrC1" here) goes to getCategoryName for the label and to the provider for
        // the pick list, so both refer to the same custom category field.
        templates.add(new BG_TTemplate("Product.category1",
                                       getCategoryName("PrC1"),
                                       "",
                                       BG_TStringRule.class,
                                       new BG_TStringRuleRenderer(new CategoryStringProvider("PrC1"))));
        templates.add(new BG_TTemplate("Product.category2",
                                       getCategoryName("PrC2"),
                                       "",
                                       BG_TStringRule.class,
                                       new BG_TStringRuleRenderer(new CategoryStringProvider("PrC2"))));
        templates.add(new BG_TTemplate("Product.category3",
                                       getCategoryName("PrC3"),
                                       "",
                                       BG_TStringRule.class,
                                       new BG_TStringRuleRenderer(new CategoryStringProvider("PrC3"))));
        // Creation date uses a date rule, unlike the string attributes above it.
        templates.add(new BG_TTemplate("Product.created",
                                       Loc.translate("bsproducts.attribute.PRODUCT_CREATION_DATE"),
                                       "",
                                       BG_TDateRule.class));
        templates.add(new BG_TTemplate("Product.cusref",
                                       Loc.translate("bsproducts.attribute.PRODUCT_CUSTOMER_REFERENCE"),
                                       "",
                                       BG_TStringRule.class));

		// Dotted paths step through associations, for example from the product to its customer and
		// then to the customer's id.
		templates.add(new BG_TTemplate("Product.customer.id",
                                       Loc.translate("bsproducts.attribute.PRODUCT_CUSTOMER_ID"),
                                       "",
                                       BG_TStringRule.class));

		templates.add(new BG_TTemplate("Product.customer.name",
                                       Loc.translate("bsproducts.attribute.PRODUCT_CUSTOMER_NAME"),
                                       "",
                                       BG_TStringRule.class));
		
		templates.add(new BG_TTemplate("Product.orderMaterial.name",
		                               Loc.translate("bsproducts.attribute.PRODUCT_ORDERMATERIAL_NAME"),
		                               "",
		                               BG_TStringRule.class));

		// Thickness is compared as a measure in millimetres; the weight template below uses grams,
		// so each renderer fixes the unit for that attribute.
		templates.add(new BG_TTemplate("Product.orderMaterial.thickness",
		                               Loc.translate("bsproducts.attribute.PRODUCT_ORDERMATERIAL_THICKNESS"),
		                               "",
		                               BG_TMeasureRule.class,
		                               new BG_TMeasureRuleRenderer(Unit.getMillimeterUnit())));

		templates.add(new BG_TTemplate("Product.orderMaterial.weight",
		                               Loc.translate("bsproducts.attribute.PRODUCT_ORDERMATERIAL_WEIGHT"),
		                               "",
		                               BG_TMeasureRule.class,
		                               new BG_TMeasureRuleRenderer(Unit.getGramUnit())));

		// Order material created and modified dates both use date rules.
		templates.add(new BG_TTemplate("Product.orderMaterial.created",
		                               Loc.translate("bsproducts.attribute.PRODUCT_ORDERMATERIAL_CREATED"),
		                               "",
		                               BG_TDateRule.class));

		templates.add(new BG_TTemplate("Product.orderMaterial.modified",
		                               Loc.translate("bsproducts.attribute.PRODUCT_ORDERMATERIAL_MODIFIED"),
		                               "",
		                               BG_TDateRule.class));

		templates.add(new BG_TTemplate("Product.orderMaterial.description",
		                               Loc.translate("bsproducts.attribute.PRODUCT_ORDERMATERIAL_DESCRIPTION"),
		                               "",
		                               BG_TStringRule.class));

    	// These paths start at ProductUsage rather than Product and reach job fields through the
    	// usage's job association.
    	templates.add(new BG_TTemplate("ProductUsage.job.id",
                Loc.translate("bsproducts.attribute.PRODUCT_USAGE_JOB_ID"),
                "",
                BG_TStringRule.class));
    	templates.add(new BG_TTemplate("ProductUsage.job.name",
                Loc.translate("bsproducts.attribute.PRODUCT_USAGE_JOB_NAME"),
                "",
                BG_TStringRule.class));
    	templates.add(new BG_TTemplate("ProductUsage.job.orderid",
                Loc.translate("bsproducts.attribute.PRODUCT_USAGE_JOB_ORDER_ID"),
                "",
                BG_TStringRule.class));
    	templates.add(new BG_TTemplate("ProductUsage.job.suborderid",
                Loc.translate("bsproducts.attribute.PRODUCT_USAGE_JOB_SUB_ORDER_ID"),
                "",
                BG_TStringRule.class));

    	// ProductParameter paths match the ProductParameter collection declared in
    	// getRelationships.
    	templates.add(new BG_TTemplate("ProductParameter.name",
                Loc.translate("bsproducts.attribute.PRODUCT_PARAMETER_NAME"),
                "",
                BG_TStringRule.class));
    	templates.add(new BG_TTemplate("ProductParameter.value",
                Loc.translate("bsproducts.attribute.PRODUCT_PARAMETER_VALUE"),
                "",
                BG_TStringRule.class));


    	// ProductPart paths match the ProductPart collection in getRelationships; part attributes
    	// are reached through its part association.
    	templates.add(new BG_TTemplate("ProductPart.part.name",
                Loc.translate("bsproducts.attribute.PRODUCT_PART_NAME"),
                "",
                BG_TStringRule.class));
    	templates.add(new BG_TTemplate("ProductPart.part.urlHelper",
                Loc.translate("bsproducts.attribute.PRODUCT_PART_URL"),
                "",
                BG_TStringRule.class));
    	// Part categories use the PaC ids, which are distinct from the product category ids PrC1
    	// to PrC3.
    	templates.add(new BG_TTemplate("ProductPart.part.category1",
                getCategoryName("PaC1"),
                "",
                BG_TStringRule.class,
                new BG_TStringRuleRenderer(new CategoryStringProvider("PaC1"))));
    	templates.add(new BG_TTemplate("ProductPart.part.category2",
                getCategoryName("PaC2"),
                "",
                BG_TStringRule.class,
                new BG_TStringRuleRenderer(new CategoryStringProvider("PaC2"))));
    	templates.add(new BG_TTemplate("ProductPart.part.category3",
                getCategoryName("PaC3"),
                "",
                BG_TStringRule.class,
                new BG_TStringRuleRenderer(new CategoryStringProvider("PaC3"))));
        // Status values get a renderer that translates between stored status names and their
        // display names (see createProductStatusRenderer).
        templates.add(new BG_TTemplate("ProductPart.part.status.value",
                                       Loc.translate("bsproducts.attribute.PRODUCT_PART_STATUS"),
                                       "",
                                       BG_TStringRule.class,
                                       createProductStatusRenderer()));
    	templates.add(new BG_TTemplate("ProductPart.part.status.user",
                Loc.translate("bsproducts.attribute.PRODUCT_PART_STATUS_USER"),
                "",
                BG_TStringRule.class));
    	templates.add(new BG_TTemplate("ProductPart.part.status.notes",
                Loc.translate("bsproducts.attribute.PRODUCT_PART_STATUS_NOTES"),
                "",
                BG_TStringRule.class));

        templates.add(new BG_TTemplate("ProductPart.part.status.creationDate",
                                       Loc.translate("bsproducts.attribute.PRODUCT_PART_STATUS_CREATED_DATE"),
                                       "",
                                       BG_TDateRule.class));

    	// PartParameter is declared in getRelationships as nested under ProductPart.
    	templates.add(new BG_TTemplate("PartParameter.name",
                Loc.translate("bsproducts.attribute.PRODUCT_PART_PARAMETER_NAME"),
                "",
                BG_TStringRule.class));
    	templates.add(new BG_TTemplate("PartParameter.value",
                Loc.translate("bsproducts.attribute.PRODUCT_PART_PARAMETER_VALUE"),
                "",
                BG_TStringRule.class));

    	// Scope is the only choice rule; its allowed values and labels come from
    	// createScopeRenderer.
    	templates.add(new BG_TTemplate("Scope",
                Loc.translate("bsproducts.attribute.PRODUCT_SCOPE"),
                "",
                BG_TChoiceRule.class,
                createScopeRenderer()));
    	// These three count-like attributes use measure rules with a default-constructed Unit
    	// rather than millimetres or grams.
    	templates.add(new BG_TTemplate("JobsLinked",
                Loc.translate("bsproducts.attribute.PRODUCT_JOBS_LINKED"),
                "",
                BG_TMeasureRule.class,
                new BG_TMeasureRuleRenderer(new Unit())));
    	templates.add(new BG_TTemplate("Parts",
                Loc.translate("bsproducts.attribute.PRODUCT_PARTS"),
                "",
                BG_TMeasureRule.class,
                new BG_TMeasureRuleRenderer(new Unit())));
    	templates.add(new BG_TTemplate("UnspecifiedParts",
                Loc.translate("bsproducts.attribute.PRODUCT_UNSPECIFIED_PARTS"),
                "",
                BG_TMeasureRule.class,
                new BG_TMeasureRuleRenderer(new Unit())));
        
        return templates;
    }

    
    /**
     * Each relationship gives an enclosing collection, a collection name and a label. An empty
     * first argument places the collection at the top level, while PartParameter sits inside
     * ProductPart.
     */
    public static BG_TRelationship[] getRelationships()
    {
        return new BG_TRelationship[] {
                new BG_TRelationship("", "ProductPart", Loc.translate("bsproducts.collection.A_PRODUCT_PART")),
                new BG_TRelationship("", "ProductParameter", Loc.translate("bsproducts.collection.A_PRODUCT_PARAMETER")),
                new BG_TRelationship("ProductPart", "PartParameter", Loc.translate("bsproducts.collection.A_PRODUCT_PART_PARAMETER")),
        };
    }

    /**
     * This class adds no query logic; it returns whatever ProductFilter supplies.
     */
    public static HQL_TQueryBuilder getHqlQueryBuilder()
    {
        return ProductFilter.getHqlQueryBuilder();
    }

    /**
     * Returns the custom field name for the id, or a localized fallback. For example, if the name
     * stored for "PrC1" is null or only spaces, the result is the translation of
     * "bsproducts.attribute.CUSTOM_FIELD.PrC1".
     */
    private static String getCategoryName(final String id)
    {
    	String label = CustomFields.getInstance().getCustomFieldName(id);
    	// The null test comes first so trim is never called on null; whitespace-only names count
    	// as missing.
    	if ((label == null) || label.trim().isEmpty())
    	{
    		label = Loc.translate("bsproducts.attribute.CUSTOM_FIELD." + id);
    	}
    	return label;
    }

    
	/**
	 * Values and labels are parallel arrays matched by index: null pairs with ANY, "global" with
	 * GLOBAL and "job" with JOB. Both arrays must keep the same length and order.
	 */
	private static BG_IRuleRenderer createScopeRenderer() {
		return new BG_TChoiceRuleRenderer(	
				new Object[] { null, "global", "job"}, 
				new String[] { Loc.translate("bsproducts.choice.ANY"), 
						       Loc.translate("bsproducts.choice.GLOBAL"), 
						       Loc.translate("bsproducts.choice.JOB")});
    }

	
	// Renderer that maps stored status names to their display names
	private static BG_IRuleRenderer createProductStatusRenderer() {
		// Stays null if reading the definitions throws before the array is created; that value is
		// then passed on to the string provider.
		String[] mediaDisplayList = null;
		ArrayList<MS_TNameWrapper> syncedDisplayList = new ArrayList<MS_TNameWrapper>(); // entries whose display name differs from the stored name

		try {
			// Each definition's display name goes into the pick list. Only definitions whose
			// display name differs from the stored name are added to the mapping list.
			MS_TNameWrapper[] mediaStatusDefinition = StatusDefinitions.getInstance().getDefinitions();
			mediaDisplayList = new String[mediaStatusDefinition.length];

			for (int i = 0; i < mediaStatusDefinition.length; i++) {
				MS_TNameWrapper m = mediaStatusDefinition[i];
				mediaDisplayList[i] = m.getDisplayName();

				// For example, a stored name "done" shown as "Finished" goes into the mapping,
				// while a name shown unchanged appears only in the pick list.
				if (!m.getName().equals(m.getDisplayName()))
					syncedDisplayList.add(m);
			}

		} catch (Exception e) {
			// Failures are printed and swallowed so building the templates can continue; the
			// mapping uses whatever entries were collected before the failure.
			e.printStackTrace();
		}

		// Two parallel arrays are filled from the same list, so index i in each holds the stored
		// name and the display name of one definition.
		String[] correspondingDBList = new String[syncedDisplayList.size()];
		String[] syncedStringArray = new String[syncedDisplayList.size()];

		for (int i = 0; i < syncedDisplayList.size(); i++) {
			MS_TNameWrapper w = syncedDisplayList.get(i);
			correspondingDBList[i] = w.getName();
			syncedStringArray[i] = w.getDisplayName();
		}

		// The renderer gets the stored names, their display names and the provider that lists
		// every display name.
		return new BG_TLocalizedStringRuleRenderer(correspondingDBList, syncedStringArray, new ProductStatusStringProvider(mediaDisplayList));
    }

	
	/**
	 * Supplies the status pick list from the array passed in at construction.
	 */
	private static class ProductStatusStringProvider implements BG_IStringProvider {

		/**
		 * May be null when the status definitions could not be read.
		 */
		private String[] mStatusDisplayNames;

		public ProductStatusStringProvider(String[] aStatusDisplayNames) {
			mStatusDisplayNames = aStatusDisplayNames;
		}

		public Icon getIcon() {
			return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
		}

		public String getMessage() {
			return Loc.translate("bsproducts.label.SELECT_ONE_OR_MORE_PRODUCT_STATUSES");
		}

		public String getAttributeName() {
			return Loc.translate("bsproducts.col.STATUS");
		}

		/**
		 * Returns the stored array itself, the same instance on every call.
		 */
		public String[] getStrings() {
			return mStatusDisplayNames;
		}
	}
	
	/**
	 * Supplies the location categories pick list, fetched fresh on each getStrings call.
	 */
	private static class LocationCategoryStringProvider implements BG_IStringProvider {

		public LocationCategoryStringProvider() {
		}

		public Icon getIcon() {
			// Uses the same icon key as the other providers in this class.
			return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
		}

		public String getMessage() {
			return Loc.translate("bsproducts.label.SELECT_ONE_OR_MORE_LOCATION_CATEGORY");
		}

		public String getAttributeName() {
			return Loc.translate("bsproducts.col.LOCATION_CATEGORY");
		}

		public String[] getStrings() {
			try {
				// The list is copied into a presized array of the same length, so toArray fills it
				// in place.
				List<String> locationCategories = PL_TLocations.getLocations();
				String[] categories = new String[locationCategories.size()];
				locationCategories.toArray(categories);
				return categories;
			} catch (Exception e) {
				// On any failure the error is printed and the method falls through to return an
				// empty array instead of throwing.
				e.printStackTrace();
			}

			return new String[0];
		}
	}

	/**
	 * Supplies the values of one category field, chosen by the category type passed in (for
	 * example "PrC2" or "PaC1").
	 */
	private static class CategoryStringProvider implements BG_IStringProvider {

		/**
		 * Set once in the constructor and used on every getStrings call.
		 */
		private String mCategoryType;

		public CategoryStringProvider(final String aType) {
			mCategoryType = aType;
		}

		public Icon getIcon() {
			return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
		}

		public String getMessage() {
			return Loc.translate("bsproducts.label.SELECT_ONE_OR_MORE_CATEGORY");
		}

		public String getAttributeName() {
			return Loc.translate("bsproducts.col.CATEGORY");
		}

		public String[] getStrings() {
			// Categories are fetched on every call; unlike the location provider, there is no
			// try/catch here, so any exception reaches the caller.
			Vector<String> categories = PL_TCat.GetCategories(mCategoryType);
			String[] categoriesArray = new String[categories.size()];
			// The array is sized to the Vector first, so toArray fills it and returns that same
			// array.
			categories.toArray(categoriesArray);
			return categoriesArray;
		}
	}
}
