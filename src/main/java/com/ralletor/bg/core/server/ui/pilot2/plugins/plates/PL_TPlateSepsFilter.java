/*
 * Describes how plate separations can be filtered, from two static entry points. getTemplates
 * lists the filterable columns, each pairing a key from PL_IIF.sPlateSepsCols with a localized
 * label, a rule class and, for some, a renderer that fixes a display unit or a set of choice
 * values. getQueryBuilder returns a query builder for "PlateSeps" with unit converters for measure
 * columns. The same eight measure columns get a unit renderer in getTemplates and a converter in
 * getQueryBuilder, so a measure column added to one method has its counterpart in the other.
 * Nothing is cached and every call builds new objects.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_TMeasureRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TCompoundChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDateRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class PL_TPlateSepsFilter {
	/**
	 * A new list is built on each call, and its order is exactly the order of the add calls below.
	 * Every template gets an empty third argument, and columns given no renderer use the shorter
	 * constructor.
	 */
	public static List<BG_TTemplate> getTemplates() {
		List<BG_TTemplate> lTemplates= new ArrayList<BG_TTemplate>();

		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[17], Loc.translate("pilot2.attribute.FILE_NAME"), "", BG_TStringRule.class));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[14], Loc.translate("devices.attribute.INK_NAME"), "", BG_TStringRule.class));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[12], Loc.translate("devices.attribute.PLATE_TYPE"), "", BG_TStringRule.class));
		// Resolution is shown in pixels per inch, the same unit as the converter for column 28 in
		// getQueryBuilder.
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[28], Loc.translate("devices.attribute.RESOLUTION"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getPixelsPerInchUnit())));
		// A new StateRuleRenderer is built on every call, so its ten icons are loaded and its
		// labels translated again each time.
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[53], Loc.translate("pilot2.attribute.STATE"), "", BG_TCompoundChoiceRule.class, new StateRuleRenderer()));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[61], Loc.translate("devices.attribute.LABEL"), "", BG_TStringRule.class));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[26], Loc.translate("devices.attribute.ID_ON_PLATE"), "", BG_TStringRule.class));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[7], Loc.translate("pilot2.attribute.LAUNCHED_DATE"), "", BG_TDateRule.class));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[54], Loc.translate("pilot2.attribute.EXPOSED_DATE"), "", BG_TDateRule.class));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[43], Loc.translate("pilot2.attribute.CUT_DATE"), "", BG_TDateRule.class));
		// Of the four date columns, only the due date gets a renderer, from the getDueDateInstance
		// factory.
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[8], Loc.translate("pilot2.attribute.DUE_DATE"), "", BG_TDateRule.class, BG_TDateRuleRenderer.getDueDateInstance()));
		// Staggered cut is a single choice rule whose offered values come from
		// createStaggeredCutRenderer.
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[66], Loc.translate("devices.attribute.STAGGERED_CUT"), "", BG_TChoiceRule.class, createStaggeredCutRenderer()));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[60], Loc.translate("devices.attribute.WIDTH"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getMillimeterUnit())));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[59], Loc.translate("devices.attribute.HEIGHT"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getMillimeterUnit())));
		// Used area is shown in square centimetres here, while getQueryBuilder builds its
		// converter for column 20 with square millimetres; waste at column 21 is set up the same
		// way.
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[20], Loc.translate("devices.attribute.USED_AREA"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getSquareCentimeterUnit())));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[39], Loc.translate("devices.attribute.USED_AREA_PERCENTAGE"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getPercentageUnit())));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[36], Loc.translate("devices.attribute.ROTATE"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getDegreeUnit())));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[21], Loc.translate("devices.attribute.WASTE"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getSquareCentimeterUnit())));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[40], Loc.translate("devices.attribute.WASTE_PERCENTAGE"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getPercentageUnit())));

		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[3], Loc.translate("pilot2.attribute.JOB_ORDER_ID"), "", BG_TStringRule.class));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[4], Loc.translate("pilot2.attribute.JOB_DESCRIPTION"), "", BG_TStringRule.class));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[5], Loc.translate("pilot2.attribute.CUSTOMER_ID"), "", BG_TStringRule.class));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[6], Loc.translate("pilot2.attribute.CUSTOMER_NAME"), "", BG_TStringRule.class));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[10], Loc.translate("pilot2.attribute.MANUFACTURER"), "", BG_TStringRule.class));
		// Thickness is a measure rule with no unit renderer here, and getQueryBuilder sets no
		// converter for column 13.
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[13], Loc.translate("pilot2.attribute.THICKNESS"), "", BG_TMeasureRule.class));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[25], Loc.translate("pilot2.attribute.EXPOSER"), "", BG_TStringRule.class));
		lTemplates.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[19], Loc.translate("devices.attribute.FLEXO_ID"), "", BG_TStringRule.class));

		return lTemplates;
	}

    /**
     * Only the eight measure columns below get a converter, keyed by the same sPlateSepsCols
     * entries as their templates. String, date and choice columns are left to the builder's own
     * handling.
     */
    public static SQL_TQueryBuilder getQueryBuilder() {
        SQL_TQueryBuilder lBuilder = new SQL_TQueryBuilder("PlateSeps");
        // Width and height convert in millimetres, the same unit their templates display.
        lBuilder.setConverter(PL_IIF.sPlateSepsCols[60], new SQL_TMeasureRuleConverter(Unit.getMillimeterUnit()));
		lBuilder.setConverter(PL_IIF.sPlateSepsCols[59], new SQL_TMeasureRuleConverter(Unit.getMillimeterUnit()));
		lBuilder.setConverter(PL_IIF.sPlateSepsCols[20], new SQL_TMeasureRuleConverter(Unit.getSquareMillimeterUnit()));
		lBuilder.setConverter(PL_IIF.sPlateSepsCols[39], new SQL_TMeasureRuleConverter(Unit.getPercentageUnit()));
		lBuilder.setConverter(PL_IIF.sPlateSepsCols[21], new SQL_TMeasureRuleConverter(Unit.getSquareMillimeterUnit()));
		lBuilder.setConverter(PL_IIF.sPlateSepsCols[40], new SQL_TMeasureRuleConverter(Unit.getPercentageUnit()));
        lBuilder.setConverter(PL_IIF.sPlateSepsCols[28], new SQL_TMeasureRuleConverter(Unit.getPixelsPerInchUnit()));
		lBuilder.setConverter(PL_IIF.sPlateSepsCols[36], new SQL_TMeasureRuleConverter(Unit.getDegreeUnit()));
        return lBuilder;
    }

	/**
	 * Values and labels are parallel arrays matched by index: null pairs with ANY, (short) 1 with
	 * TRUE and (short) 0 with FALSE. The values are shorts rather than booleans, so any new choice
	 * must use the same type.
	 */
	private static BG_TChoiceRuleRenderer createStaggeredCutRenderer() {
		return new BG_TChoiceRuleRenderer(
			new Object[] {null, (short) 1, (short) 0},
			new String[] {Loc.translate("tgf.operator.ANY"), Loc.translate("tgf.operator.TRUE"), Loc.translate("tgf.operator.FALSE")});
	}

    /**
     * Passes three parallel arrays of ten entries each to the compound choice renderer; index i of
     * the codes, icons and labels belong together. For example, "ST30:EXP_OK" pairs with the
     * "status_successfully_done" icon and the "p.plstate.ok" label. The codes are not in numeric
     * order ("ST35" comes last), so a new state must be inserted at the same index in all three
     * arrays.
     */
    private static class StateRuleRenderer extends BG_TCompoundChoiceRuleRenderer {
        public StateRuleRenderer() {
            super(
                    new Object[]{"ST05:MQ", "ST07:MP", "ST10:WAITING", "ST20:EXPOSING", "ST30:EXP_OK", "ST40:EXP_WARNING", "ST50:EXP_ERROR", "ST51:EXP_ERROR", "ST80:EXP_CANCELED", "ST35:EXP_UNKNOWN"},
                    new Icon[]{
                            BG_TImageIcon.LoadImageFor("status_in_plate_merger"),
                            BG_TImageIcon.LoadImageFor("status_in_output_workflow"),
                            BG_TImageIcon.LoadImageFor("status_waiting"),
                            BG_TImageIcon.LoadImageFor("status_running"),
                            BG_TImageIcon.LoadImageFor("status_successfully_done"),
                            BG_TImageIcon.LoadImageFor("status_warning_done"),
                            BG_TImageIcon.LoadImageFor("status_workflow_failed"),
                            BG_TImageIcon.LoadImageFor("status_failed"),
                            BG_TImageIcon.LoadImageFor("status_cancelled"),
                            BG_TImageIcon.LoadImageFor("status_unknown")
                    },
                    new String[]{
                            Loc.translate("p.plstate.mq"),
                            Loc.translate("p.plstate.mp"),
                            Loc.translate("p.plstate.wait"),
                            Loc.translate("p.plstate.exposing"),
                            Loc.translate("p.plstate.ok"),
                            Loc.translate("p.plstate.warn"),
                            Loc.translate("p.plstate.owerr"),
                            Loc.translate("p.plstate.cdierr"),
                            Loc.translate("p.plstate.can"),
                            Loc.translate("p.plstate.unknown")
                    });
        }
    }
}
