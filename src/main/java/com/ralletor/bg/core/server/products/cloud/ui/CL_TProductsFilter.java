/*
 * Defines the filter setup for cloud products: the filterable attributes (templates), the nested
 * collections those attributes sit in (relationships), and a query clause builder. Each template
 * pairs a field path with a translated or configured label and a string or date rule class, and
 * some also get a renderer whose string provider supplies the values offered for picking.
 * Providers fetch their values only when getStrings is called, from the cloud proxy in the
 * resource container, PL_TLocations, PL_TCat, or a status array captured when the templates were
 * built. Every member is static, and the class cannot be instantiated.
 */
package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.filter.es.ES_TQueryClauseBuilder;
import com.ralletor.bg.core.server.filter.es.ES_TStringRuleConverter;
import com.ralletor.bg.core.server.products.bs.base.CustomFields;
import com.ralletor.bg.core.server.products.bs.base.StatusDefinitions;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TOperatorStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TLocalizedStringRuleRenderer;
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

import javax.swing.Icon;

public class CL_TProductsFilter
{
	/**
	 * Builds a new list on every call. Labels are translated, custom field names read and the
	 * status renderer built at call time, so later changes show up on the next call.
	 */
	public static List<BG_TTemplate> getTemplates()
	{
		// Ids without an ec_no@ segment come first. Every later id reaches into a nested
		// collection, so the returned order runs from product fields to parameters, parts, part
		// status, part custom fields, barcodes and inks.
		List<BG_TTemplate> retVal = new ArrayList<>();

		retVal.add(new BG_TTemplate("ec_s@descriptiveName", Loc.translate("clproducts.attribute.PRODUCT_NAME"), "", BG_TStringRule.class));
		retVal.add(new BG_TTemplate("ec_s@AEProd-Prodid", Loc.translate("clproducts.attribute.PRODUCT_ID"), "", BG_TStringRule.class));
		retVal.add(new BG_TTemplate("ec_s@AEProd-Cusref", Loc.translate("clproducts.attribute.CUSTOMER_REFERENCE"), "", BG_TStringRule.class));
		// The location category choices are read from PL_TLocations each time the picker asks for
		// them, not when this template is created.
		retVal.add(new BG_TTemplate("ec_s@AEProd-LocationCategory", Loc.translate("clproducts.attribute.LOCATION_CATEGORY"), "", BG_TStringRule.class, new BG_TStringRuleRenderer(new LocationCategoryStringProvider())));
		retVal.add(new BG_TTemplate("ec_t@description", Loc.translate("clproducts.attribute.PRODUCT_DESCRIPTION"), "", BG_TStringRule.class));
		retVal.add(new BG_TTemplate("ec_s@AEProd-OrderMaterial", Loc.translate("clproducts.attribute.ORDER_MATERIAL"), "", BG_TStringRule.class));
		// The creation date is read from under contentCreationInfo, while the upload date template
		// uses the top-level modificationDate field; both use date rules.
		retVal.add(new BG_TTemplate("contentCreationInfo.ec_da@creationDate", Loc.translate("clproducts.attribute.CREATION_DATE"), "", BG_TDateRule.class));
		// The values offered for the uploaded-from field are the location names reported by the
		// cloud proxy at the moment getStrings runs.
		retVal.add(new BG_TTemplate("ec_s@AEProd-Location", Loc.translate("clproducts.attribute.UPLOADED_FROM"), "", BG_TStringRule.class, new BG_TStringRuleRenderer(new EskoCloudConnectionStringProvider())));
		retVal.add(new BG_TTemplate("modificationDate", Loc.translate("clproducts.attribute.UPLOAD_DATE"), "", BG_TDateRule.class));
		// PrC1 to PrC3 name the product-level custom fields, and PaC1 to PaC3 the part-level ones.
		// The type passed to getCategoryName and to the provider must be the same.
		retVal.add(new BG_TTemplate("ec_s@AEProd-CustomField1", getCategoryName("PrC1"), "", BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("PrC1"))));
		retVal.add(new BG_TTemplate("ec_s@AEProd-CustomField2", getCategoryName("PrC2"), "", BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("PrC2"))));
		retVal.add(new BG_TTemplate("ec_s@AEProd-CustomField3", getCategoryName("PrC3"), "", BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("PrC3"))));
		retVal.add(new BG_TTemplate("ec_s@AEProd-CustomerName", Loc.translate("clproducts.attribute.CUSTOMER_NAME"), "", BG_TStringRule.class));
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parameters.ec_s@Name", Loc.translate("clproducts.attribute.PRODUCT_PARAMETER_NAME"), "", BG_TStringRule.class));
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parameters.ec_s@Value", Loc.translate("clproducts.attribute.PRODUCT_PARAMETER_VALUE"), "", BG_TStringRule.class));
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.ec_s@descriptiveName", Loc.translate("clproducts.attribute.PRODUCT_PART_NAME"), "", BG_TStringRule.class));
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.graphics.ec_s@partURL", Loc.translate("clproducts.attribute.PRODUCT_PART_FILE"), "", BG_TStringRule.class));
		// The status renderer is rebuilt from StatusDefinitions on every getTemplates call, so the
		// status list reflects the definitions current at that call.
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.status.AE.ec_s@status", Loc.translate("clproducts.attribute.STATUS_VALUE"), "", BG_TStringRule.class, createProductStatusRenderer()));
		// The status user field gets an operator string renderer built without any string
		// provider, unlike the other rendered fields here.
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.status.AE.comments.ec_s@name", Loc.translate("clproducts.attribute.STATUS_USER"), "", BG_TStringRule.class, new FV_TOperatorStringRuleRenderer()));
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.status.AE.comments.ec_da@dateTime", Loc.translate("clproducts.attribute.STATUS_CREATION_DATE"), "", BG_TDateRule.class));
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.status.AE.comments.ec_t@text", Loc.translate("clproducts.attribute.STATUS_NOTES"), "", BG_TStringRule.class));
		// The part-level custom fields reuse the names CustomField1 to CustomField3, but nested
		// under Parts and labelled through the PaC types.
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.ec_s@AEProd-CustomField1", getCategoryName("PaC1"), "", BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("PaC1"))));
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.ec_s@AEProd-CustomField2", getCategoryName("PaC2"), "", BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("PaC2"))));
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.ec_s@AEProd-CustomField3", getCategoryName("PaC3"), "", BG_TStringRule.class, new BG_TStringRuleRenderer(new CategoryStringProvider("PaC3"))));
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.ec_no@AEProd-Parameters.ec_s@Name", Loc.translate("clproducts.attribute.PRODUCT_PART_PARAMETER_NAME"), "", BG_TStringRule.class));
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.ec_no@AEProd-Parameters.ec_s@Value", Loc.translate("clproducts.attribute.PRODUCT_PART_PARAMETER_VALUE"), "", BG_TStringRule.class));
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.ec_no@AEProd-Barcodes.ec_s@code", Loc.translate("clproducts.attribute.BARCODE_CODE"), "", BG_TStringRule.class));
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.ec_no@AEProd-Barcodes.ec_s@type", Loc.translate("clproducts.attribute.BARCODE_TYPE"), "", BG_TStringRule.class));
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.ec_no@AEProd-Inks.ec_s@ColorBook", Loc.translate("clproducts.attribute.INK_COLOR_BOOK"), "", BG_TStringRule.class));
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.ec_no@AEProd-Inks.ec_s@ColorName", Loc.translate("clproducts.attribute.INK_COLOR_NAME"), "", BG_TStringRule.class));
		retVal.add(new BG_TTemplate("ec_no@AEProd-Parts.ec_no@AEProd-Inks.ec_s@ColorType", Loc.translate("clproducts.attribute.INK_COLOR_TYPE"), "", BG_TStringRule.class));

		return retVal;
	}

	/**
	 * Builds a new array of five relationships on each call, with labels translated at call time.
	 * The first argument is the empty string for every entry.
	 */
	public static BG_TRelationship[] getRelationships()
	{
		// These paths mirror the ec_no@ prefixes used by the template ids above, including the
		// two-level paths under Parts.
		return new BG_TRelationship [] {
				new BG_TRelationship("", "ec_no@AEProd-Parameters", Loc.translate("clproducts.collection.A_PRODUCT_PARAMETER")),
				new BG_TRelationship("", "ec_no@AEProd-Parts", Loc.translate("clproducts.collection.A_PRODUCT_PART")),
				new BG_TRelationship("", "ec_no@AEProd-Parts.ec_no@AEProd-Parameters", Loc.translate("clproducts.collection.A_PRODUCT_PART_PARAMETER")),
				new BG_TRelationship("", "ec_no@AEProd-Parts.ec_no@AEProd-Barcodes", Loc.translate("clproducts.collection.A_BARCODE")),
				new BG_TRelationship("", "ec_no@AEProd-Parts.ec_no@AEProd-Inks", Loc.translate("clproducts.collection.AN_INK")),
		};
	}

	/**
	 * Builds a new clause builder on each call. The part file path is the only field given a
	 * converter here.
	 */
	public static ES_TQueryClauseBuilder getQueryClauseBuilder()
	{
		// The converter key below must be the exact id of the part file template, and the
		// converter sends each string value through CM_TProxy::encodePath.
		ES_TQueryClauseBuilder clauseBuilder = new ES_TQueryClauseBuilder();
		//setup the encoder for the url
		clauseBuilder.setConverter("ec_no@AEProd-Parts.graphics.ec_s@partURL",
				new ES_TStringRuleConverter(CM_TProxy::encodePath));
		return clauseBuilder;
	}

	/**
	 * Returns the configured custom field name for a type such as "PrC1". If that is null or
	 * blank, it falls back to the translation of "clproducts.attribute.CATEGORY.PrC1".
	 */
	private static String getCategoryName(String categoryType)
	{
		String catName;
		CustomFields customFields = CustomFields.getInstance();
		catName = customFields.getCustomFieldName(categoryType);

		// For example, for "PrC2" with a configured name of "   ", trim leaves an empty string, so
		// the label becomes the translation of "clproducts.attribute.CATEGORY.PrC2".
		if ( catName == null || catName.trim().isEmpty() )
		{
			catName = Loc.translate("clproducts.attribute.CATEGORY." + categoryType);
		}

		return catName;
	}

	/**
	 * Builds the status picker. It lists every display name, but maps name to display name only
	 * for statuses where the two differ. A status shown under its own name needs no entry in the
	 * mapping.
	 */
	private static BG_IRuleRenderer createProductStatusRenderer()
	{
		// If getInstance or getDefinitions throws, this stays null and the provider receives null.
		// If the loop throws partway, the array keeps the slots filled so far with null after
		// them, and the localized list keeps the statuses found up to that point.
		String[] statusDisplayNames = null;
		List<MS_TNameWrapper> localizedStatuses = new ArrayList<>();
		try
		{
			StatusDefinitions statusDefinitions = StatusDefinitions.getInstance();
			MS_TNameWrapper[] definitions = statusDefinitions.getDefinitions();
			// One slot per definition, in definition order, so every status appears in the picker
			// whether or not it is localized.
			statusDisplayNames = new String[definitions.length];

			for( int i = 0; i < definitions.length; ++ i )
			{
				MS_TNameWrapper status = definitions[ i ];
				statusDisplayNames[ i ] = status.getDisplayName();

				// For example, a status named "ready" with display name "Ready" is collected,
				// while one whose display name is also "ready" is not. A null name throws here and
				// ends the loop in the catch.
				if( !status.getName().equals( status.getDisplayName() ) )
				{
					localizedStatuses.add( status );
				}
			}

		}
		catch(Exception ex )
		{
			ex.printStackTrace();
		}

		// The two arrays are parallel: index i holds the stored name and its display name for the
		// same status. With three definitions of which one differs, these arrays have one entry
		// and statusDisplayNames has three.
		String[] names = new String[ localizedStatuses.size() ];
		String[] displayNames = new String[ localizedStatuses.size() ];

		for (int i = 0; i < localizedStatuses.size(); i++)
		{
			MS_TNameWrapper status = localizedStatuses.get( i );
			names[ i ] = status.getName();
			displayNames[ i ] = status.getDisplayName();
		}

		// The renderer gets only the differing name pairs, while the provider gets the full
		// display name list for the picker.
		return new BG_TLocalizedStringRuleRenderer( names,
													displayNames,
													new ProductStatusStringProvider(statusDisplayNames) );
	}


	//--- string providers -----------------------------

	private static class EskoCloudConnectionStringProvider extends BG_TDefaultStringProvider
	{
		public EskoCloudConnectionStringProvider()
		{
			super(Loc.translate("pilot2.label.SELECT_ONE_OR_MORE_ESKO_CLOUD_CONNECTION"), Loc.translate("pilot2.column.ESKO_CLOUD_CONNECTION"), null);
		}

		@Override
		public String[] getStrings()
		{
			List < String > list = null;
			try
			{
				// The proxy is looked up in the resource container on each call.
				CM_TProxy proxy = getCloudProxy();
				// A null list from the proxy throws on size() below and is caught, so the picker
				// then gets an empty array, the same as when the lookup fails.
				list = proxy.getLocationNames();
				String[] cloudLocations = new String[list.size()];
				// Because the target array already has the list's size, toArray fills it in list
				// order and returns that same array.
				list.toArray( cloudLocations );
				return cloudLocations;
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			// If getting the proxy or its location names fails, the picker gets an empty array.
			return new String[ 0 ];
		}

		private CM_TProxy getCloudProxy() throws Exception
		{
			// The resource is fetched from the shared container on every call. Any exception goes
			// up to the catch in getStrings.
			return BG_TResourceContainer.getInstance().getResource( CM_TProxy.class );
		}
	}


	private static class LocationCategoryStringProvider extends BG_TDefaultStringProvider
	{
		public LocationCategoryStringProvider()
		{
			// The third constructor argument is null here, as it is for the connection provider.
			super(Loc.translate("clproducts.label.SELECT_ONE_OR_MORE_LOCATION_CATEGORY"), Loc.translate("clproducts.column.LOCATION_CATEGORY"), null);
		}

		@Override
		public String[] getStrings()
		{
			List< String > list = null;
			try
			{
				// Any exception from PL_TLocations yields an empty array below.
				list = PL_TLocations.getLocations();
				String[] cloudProductCategories = new String[list.size()];
				list.toArray( cloudProductCategories );
				return cloudProductCategories;
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			return new String[ 0 ];
		}
	}

	private static class ProductStatusStringProvider implements BG_IStringProvider
	{
		/**
		 * Holds the array passed by createProductStatusRenderer as is, so every getStrings call
		 * returns that same array and never reloads the status definitions.
		 */
		private String[] mStatusDisplayNames;

		public ProductStatusStringProvider( String[] statusDisplayNames)
		{
			mStatusDisplayNames = statusDisplayNames;
		}

		@Override
		public Icon getIcon()
		{
			// Uses the same icon key as the category provider.
			return BG_TImageIcon.LoadImageFor( "stringbrowser_textfield_button" );
		}

		@Override
		public String getMessage()
		{
			return Loc.translate( "clproducts.label.SELECT_ONE_OR_MORE_PRODUCT_STATUSES" );
		}

		@Override
		public String getAttributeName()
		{
			return Loc.translate( "clproducts.column.STATUS" );
		}

		/**
		 * Returns the array given at construction. It is null when the status definitions could
		 * not be loaded.
		 */
		@Override
		public String[] getStrings()
		{
			return mStatusDisplayNames;
		}
	}

	private static class CategoryStringProvider implements BG_IStringProvider
	{
		/**
		 * One of PrC1 to PrC3 or PaC1 to PaC3, as passed by getTemplates, handed unchanged to
		 * PL_TCat.GetCategories on each call.
		 */
		private String mCategoryType;

		public CategoryStringProvider( String typeName )
		{
			mCategoryType = typeName;
		}

		@Override
		public Icon getIcon()
		{
			return BG_TImageIcon.LoadImageFor( "stringbrowser_textfield_button" );
		}

		@Override
		public String getMessage()
		{
			return Loc.translate( "clproducts.label.SELECT_ONE_OR_MORE_CATEGORY");
		}

		@Override
		public String getAttributeName()
		{
			// All six category providers show this one generic translated attribute name, not the
			// configured field name that getCategoryName puts on the template label.
			return Loc.translate( "clproducts.column.CATEGORY");
		}

		/**
		 * This provider has no catch, so an exception from PL_TCat.GetCategories reaches the
		 * caller. The other providers return an empty array instead.
		 */
		@Override
		public String[] getStrings()
		{
			// A null list from PL_TCat throws on size() below, and that exception also reaches the
			// caller.
			List < String > list = PL_TCat.GetCategories(mCategoryType);

			String [] resultCategoryType = new String [list.size()];
			list.toArray(resultCategoryType);
			return resultCategoryType;
		}
	}

	/**
	 * Only static members are used, so a private constructor keeps the class from being
	 * instantiated from outside it.
	 */
	private CL_TProductsFilter()
	{
		//dummy private constructor to prevent getting instantiated
	}
}
