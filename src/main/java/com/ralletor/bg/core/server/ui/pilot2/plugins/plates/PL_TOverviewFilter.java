/*
 * Builds the filter setup for the plate-separation overview: getTemplates lists the filterable
 * columns of PL_IIF.sPlateSepsCols, each with a translated label, a rule class and sometimes a
 * renderer, and getQueryBuilder turns those rules into SQL against the "PlateSeps" table. A rule
 * made from a template is converted by the query builder using the same column entry, so an index
 * used in one method must match the index used in the other. Most columns need no special
 * converter. A few measure columns get a unit-aware converter, and the image count column gets an
 * offsetting converter.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_IRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TMeasureRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TCompoundChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDateRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class PL_TOverviewFilter {

	/**
	 * Returns a new list on each call, in the order the filter editor shows its entries. The
	 * context argument is not read. Each template pairs a column name, taken by index from
	 * PL_IIF.sPlateSepsCols, with a localized label, an empty third argument and the rule class
	 * that decides how the value is edited. The five-argument form also passes a renderer that
	 * controls units or choices.
	 */
	public static List<BG_TTemplate> getTemplates( PL_IFrameContext context ) {
		List<BG_TTemplate> templates = new ArrayList<BG_TTemplate>();

		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[3], Loc.translate("pilot2.attribute.JOB_ORDER_ID"), "", BG_TStringRule.class ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[4],Loc.translate("pilot2.attribute.JOB_DESCRIPTION"), "", BG_TStringRule.class ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[5], Loc.translate("pilot2.attribute.CUSTOMER_ID"), "", BG_TStringRule.class ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[6], Loc.translate("pilot2.attribute.CUSTOMER_NAME"), "", BG_TStringRule.class ) );

		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[10], Loc.translate("pilot2.attribute.MANUFACTURER"), "", BG_TStringRule.class ) );

		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[12], Loc.translate("devices.attribute.PLATE_TYPE"), "", BG_TStringRule.class ) );

		// The resolution column is edited in pixels per inch, matching the converter registered
		// for index 28 in getQueryBuilder.
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[28], Loc.translate("devices.attribute.RESOLUTION"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer( Unit.getPixelsPerInchUnit() ) ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[17], Loc.translate("pilot2.attribute.FILE_NAME"), "", BG_TStringRule.class ) );

		// The state column is filtered by choosing among the fixed status values built in
		// createStateRenderer, not by typing text.
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[55], Loc.translate("pilot2.attribute.STATE"), "", BG_TCompoundChoiceRule.class, createStateRenderer() ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[13], Loc.translate("pilot2.attribute.THICKNESS"), "", BG_TMeasureRule.class ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[25], Loc.translate("pilot2.attribute.EXPOSER"), "", BG_TStringRule.class ) );

		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[51], Loc.translate("pilot2.attribute.NRPLATES"), "", BG_TMeasureRule.class ) );

		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[7], Loc.translate("pilot2.attribute.LAUNCHED_DATE"), "", BG_TDateRule.class ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[54], Loc.translate("pilot2.attribute.EXPOSED_DATE"), "", BG_TDateRule.class ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[43], Loc.translate("pilot2.attribute.CUT_DATE"), "", BG_TDateRule.class ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[8], Loc.translate("pilot2.attribute.DUE_DATE"), "", BG_TDateRule.class, BG_TDateRuleRenderer.getDueDateInstance() ) );

		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[66], Loc.translate("devices.attribute.STAGGERED_CUT"), "", BG_TChoiceRule.class, createStaggeredCutRenderer() ) );

		// Used area and waste are shown in square centimetres here, while getQueryBuilder
		// registers square millimetres for the same indices 20 and 21. A change to either side
		// must keep both in step by column index.
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[20], Loc.translate("devices.attribute.USED_AREA"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer( Unit.getSquareCentimeterUnit() ) ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[39], Loc.translate("devices.attribute.USED_AREA_PERCENTAGE"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer( Unit.getPercentageUnit() ) ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[21], Loc.translate("devices.attribute.WASTE"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer( Unit.getSquareCentimeterUnit() ) ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[40], Loc.translate("devices.attribute.WASTE_PERCENTAGE"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer( Unit.getPercentageUnit() )) );

		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[18], Loc.translate("pilot2.attribute.IMAGES"), "", BG_TMeasureRule.class ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[57], Loc.translate("pilot2.attribute.IMAGES_EXPOSING"), "", BG_TMeasureRule.class ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[22], Loc.translate("pilot2.attribute.IMAGES_DONE"), "",  BG_TMeasureRule.class ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[24], Loc.translate("pilot2.attribute.IMAGES_CANCELLED"), "", BG_TMeasureRule.class ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[23], Loc.translate("pilot2.attribute.IMAGES_ERRORED"), "", BG_TMeasureRule.class ) );

		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[44], Loc.translate("pilot2.attribute.CUT_DONE"), "", BG_TMeasureRule.class ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[64], Loc.translate("pilot2.attribute.CUT_CANCELLED"), "", BG_TMeasureRule.class ) );
		templates.add( new BG_TTemplate( PL_IIF.sPlateSepsCols[45], Loc.translate("pilot2.attribute.CUT_ERRORED"), "", BG_TMeasureRule.class ) );

		return templates;
	}

	/**
	 * Only columns that need a conversion beyond the builder's default get a converter here. The
	 * index of each converter must match the template index for the same column in getTemplates.
	 */
	public static SQL_TQueryBuilder getQueryBuilder() {
		SQL_TQueryBuilder result = new SQL_TQueryBuilder( "PlateSeps" );

		// Some special conversions needed for this model
		result.setConverter( PL_IIF.sPlateSepsCols[18], new ImagesRuleConverter() );
		// Indices 20, 39, 21, 40 and 28 are the same columns that getTemplates gives a
		// BG_TMeasureRuleRenderer. Each converter is built with its own unit.
		result.setConverter( PL_IIF.sPlateSepsCols[20], new SQL_TMeasureRuleConverter(Unit.getSquareMillimeterUnit()));
		result.setConverter( PL_IIF.sPlateSepsCols[39], new SQL_TMeasureRuleConverter(Unit.getPercentageUnit()));
		result.setConverter( PL_IIF.sPlateSepsCols[21], new SQL_TMeasureRuleConverter(Unit.getSquareMillimeterUnit()));
		result.setConverter( PL_IIF.sPlateSepsCols[40], new SQL_TMeasureRuleConverter(Unit.getPercentageUnit()));
		result.setConverter( PL_IIF.sPlateSepsCols[28], new SQL_TMeasureRuleConverter(Unit.getPixelsPerInchUnit()));
		return result;
	}


	/**
	 * The three arrays are parallel, so position i of each belongs together. For example,
	 * "GST50:ERROR" goes with the "status_failed" icon and the "p.plsetstate.err" label. All three
	 * must keep six entries in the same order.
	 */
	private static BG_TCompoundChoiceRuleRenderer createStateRenderer() {
		return new BG_TCompoundChoiceRuleRenderer(
				new Object[] {"GST10:SUBMITTED",		"GST20:BUSY",						"GST30:COMPLETED_OK",				"GST50:ERROR",						"GST60:CANCELED",					"GST70:UNKNOWN"},
				new Icon[] {BG_TImageIcon.LoadImageFor("status_in_plate_merger"), 	BG_TImageIcon.LoadImageFor("status_running"), 	BG_TImageIcon.LoadImageFor("status_successfully_done"),	BG_TImageIcon.LoadImageFor("status_failed"),	BG_TImageIcon.LoadImageFor("status_cancelled"),		BG_TImageIcon.LoadImageFor("status_unknown")},
				new String[] {Loc.translate("p.plsetstate.wait"), 					Loc.translate("p.plsetstate.busy"),					Loc.translate("p.plsetstate.ok"),					Loc.translate("p.plsetstate.err"),					Loc.translate("p.plsetstate.can"),					Loc.translate("p.plsetstate.unknown")});
	}


	/**
	 * Offers three choices. A null value is shown as ANY, the value 1 as TRUE and the value 0 as
	 * FALSE. The casts make the values boxed Short rather than Integer.
	 */
	private static BG_TChoiceRuleRenderer createStaggeredCutRenderer() {
		return new BG_TChoiceRuleRenderer( new Object[] { null,			(short)1,				(short)0 },
				new String[] { Loc.translate("tgf.operator.ANY"), Loc.translate("tgf.operator.TRUE"), Loc.translate("tgf.operator.FALSE") } );
	}




	// Shifts the rule's bounds by a fixed offset before handing it to a measure converter
	private static class ImagesRuleConverter implements SQL_IRuleConverter {

		/**
		 * Does the actual SQL building once the bounds have been shifted.
		 */
		private SQL_TMeasureRuleConverter mDelegate;
		/**
		 * Amount added to both bounds of an image-count rule, in the same plain Unit as the
		 * delegate.
		 */
		private Measure mOffset;

		public ImagesRuleConverter() {
			mDelegate = new SQL_TMeasureRuleConverter( new Unit() );
			mOffset = new Measure( 100.0, new Unit() );
		}

		/**
		 * The rule is cast to BG_TMeasureRule, so any other rule type passed in throws
		 * ClassCastException. When the rule has no start measure, no filter is produced and null
		 * is returned. Otherwise the shifted rule goes to the delegate. For example, a range of 5
		 * to 10 is queried as 105 to 110.
		 */
		@Override public Object createFilter( String parameter, String table, BG_IRule rule ) {
			BG_TMeasureRule mRule = (BG_TMeasureRule)rule;

			if ( mRule.getMeasure() == null )
				return( null );

			rule = createAdaptedRule( mRule );
			return( mDelegate.createFilter(parameter, table, rule) );
		}

		/**
		 * Adds mOffset to each bound that is present; a null start or end stays null. The result
		 * is built through withMeasure and withEndMeasure, so both bounds are shifted by the same
		 * amount.
		 */
		private BG_TMeasureRule createAdaptedRule(BG_TMeasureRule rule)  {
			Measure start = rule.getMeasure();
			Measure end = rule.getEndMeasure();

			if ( start != null )
				start = start.add( mOffset );

			if ( end != null )
				end = end.add( mOffset );

			return( rule.withMeasure(start).withEndMeasure(end) );
		}
	}
}
