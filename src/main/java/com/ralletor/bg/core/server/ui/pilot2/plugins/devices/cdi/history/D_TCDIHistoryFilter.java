/*
 * Supplies what a user needs to filter plate records: a list of filter templates naming the
 * queryable columns and how each is edited and shown, one relationship to plate separations, a SQL
 * query builder that turns rules into queries over the FlexoPlates table, and an evaluator that
 * tests rules against PL_TFlexoPlateWrapper objects in memory. Templates and query builder name
 * columns through PL_TProxy column indices, while the evaluator's Dictionary resolves names from
 * PL_IIF.sFlexoPlatesCols by index, so a numeric column's unit has to agree between the SQL
 * converters and the Dictionary. Separation columns are reached through the name "PlateSeps",
 * which ties the "@PlateSeps" template suffix, the relationship and the exists-predicate converter
 * together.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.history;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TFlexoPlateWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_TDefaultExistsPredicateConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TMeasureRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TCompoundChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDateRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.D_TCDIGroupingKeys;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;

public class D_TCDIHistoryFilter {
    /**
     * Builds a new list on each call. Each template pairs a column name with a localized label and
     * a rule class, and an optional last argument supplies the renderer. Measure renderers here
     * carry display units, such as square metres for areas, set independently of the units the
     * query builder and Dictionary attach to the same columns.
     */
    public static List<BG_TTemplate> getTemplates() {
        ArrayList<BG_TTemplate> list = new ArrayList<BG_TTemplate>();
        // Raw list whose entries 0 to 4 become the labels of the five grouping-key templates
        // below, so it must hold at least five String entries; fewer throws
        // IndexOutOfBoundsException and a non-String entry throws ClassCastException.
        List groupingKeyNames = D_TCDIGroupingKeys.getGroupingKeyNames();
        // The short argument is a FlexoPlates column index, and the same indices recur in
        // getQueryBuilder and Dictionary.get; for example 26 is WIDTH here and is treated as
        // millimetres in both of those.
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 39), Loc
                .translate("devices.attribute.NAME"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 3), Loc
                .translate("devices.attribute.MEDIA_TYPE"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 10), Loc
                .translate("devices.attribute.DRUM"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 1),
                Loc.translate("devices.attribute.CREATED_DATE"), "", BG_TDateRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 21),
                Loc.translate("devices.attribute.STARTED_DATE"), "", BG_TDateRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 14),
                Loc.translate("devices.attribute.FINISHED_DATE"), "", BG_TDateRule.class));
        // Due dates use the shared due-date renderer instance instead of the plain date handling
        // given to the other date templates.
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 34), Loc
                .translate("devices.attribute.DUE_DATE"), "", BG_TDateRule.class, BG_TDateRuleRenderer
                .getDueDateInstance()));
        // The state column is a choice among the fixed status strings listed in StateRenderer.
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 13), Loc
                .translate("devices.attribute.STATE"), "", BG_TCompoundChoiceRule.class, new StateRenderer()));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 26), Loc
                .translate("devices.attribute.WIDTH"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(
                Unit.getMillimeterUnit())));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 27), Loc
                .translate("devices.attribute.HEIGHT"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(
                Unit.getMillimeterUnit())));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 36), Loc
                .translate("devices.attribute.ENERGY"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(
                Unit.getJoulePerSquareCentimeterUnit(), true)));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 2), Loc
                .translate("devices.attribute.MANUFACTURER"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 4), Loc
                .translate("devices.attribute.PLATE_TYPE"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 5), Loc
                .translate("devices.attribute.THICKNESS"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(
                Unit.getMillimeterUnit())));
        // TOTAL_AREA is rendered in square metres, while getQueryBuilder and Dictionary treat
        // column 6 as square millimetres; columns 7, 8 and 45 are split the same way.
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 6), Loc
                .translate("devices.attribute.TOTAL_AREA"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(
                Unit.getSquareMeterUnit())));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 7), Loc
                .translate("devices.attribute.TOTAL_USED_AREA"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(
                Unit.getSquareMeterUnit())));
        list
                .add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 32), Loc
                        .translate("devices.attribute.TOTAL_USED_AREA_PERCENTAGE"), "", BG_TMeasureRule.class,
                        new BG_TMeasureRuleRenderer(Unit.getPercentageUnit())));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 8), Loc
                .translate("devices.attribute.WASTE"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(
                Unit.getSquareMeterUnit())));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 33), Loc
                .translate("devices.attribute.WASTE_PERCENTAGE"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(
                Unit.getPercentageUnit())));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 45), Loc
                .translate("devices.attribute.SOLVENT_SAVED"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(
                Unit.getSquareMeterUnit())));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 46), Loc
                .translate("devices.attribute.SOLVENT_SAVED_PERCENTAGE"), "", BG_TMeasureRule.class,
                new BG_TMeasureRuleRenderer(Unit.getPercentageUnit())));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 9), Loc
                .translate("devices.attribute.DEVICE"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 11), Loc
                .translate("devices.attribute.CREATOR"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 44), Loc
                .translate("devices.attribute.MERGED_BY"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 12), Loc
                .translate("devices.attribute.FOLDER"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 29), Loc
                .translate("devices.attribute.MERGE_QUEUE_NAME"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 15), Loc
                .translate("devices.attribute.RESOLUTION"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(
                Unit.getPixelsPerMillimeterUnit())));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 30), Loc
                .translate("devices.attribute.IMAGING_TECHNOLOGY"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 31), Loc
                .translate("devices.attribute.CUT_WORKFLOW"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 35), Loc
                .translate("devices.attribute.CUT_FILE"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 38), Loc
                .translate("devices.attribute.CUT_FINISHED_DATE"), "", BG_TDateRule.class));
        // Grouping-key columns 16 to 20 take their labels from groupingKeyNames in order and
        // browse candidate values stored under "GroupingKey1" to "GroupingKey5", so the list index
        // and the key number must stay aligned.
        list
                .add(new BG_TTemplate(
                        PL_TProxy.FlexoPlatesColumnName((short) 16),
                        (String) groupingKeyNames.get(0),
                        "",
                        BG_TStringRule.class,
                        new BG_TStringRuleRenderer(new GroupingKeyStringProvider("GroupingKey1"))));
        list
                .add(new BG_TTemplate(
                        PL_TProxy.FlexoPlatesColumnName((short) 17),
                        (String) groupingKeyNames.get(1),
                        "",
                        BG_TStringRule.class,
                        new BG_TStringRuleRenderer(new GroupingKeyStringProvider("GroupingKey2"))));
        list
                .add(new BG_TTemplate(
                        PL_TProxy.FlexoPlatesColumnName((short) 18),
                        (String) groupingKeyNames.get(2),
                        "",
                        BG_TStringRule.class,
                        new BG_TStringRuleRenderer(new GroupingKeyStringProvider("GroupingKey3"))));
        list
                .add(new BG_TTemplate(
                        PL_TProxy.FlexoPlatesColumnName((short) 19),
                        (String) groupingKeyNames.get(3),
                        "",
                        BG_TStringRule.class,
                        new BG_TStringRuleRenderer(new GroupingKeyStringProvider("GroupingKey4"))));
        list
                .add(new BG_TTemplate(
                        PL_TProxy.FlexoPlatesColumnName((short) 20),
                        (String) groupingKeyNames.get(4),
                        "",
                        BG_TStringRule.class,
                        new BG_TStringRuleRenderer(new GroupingKeyStringProvider("GroupingKey5"))));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 22), Loc
                .translate("devices.attribute.ESTIMATED"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(
                Unit.getSecondUnit())));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 23), Loc
                .translate("devices.attribute.DEVICE_IP"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.FlexoPlatesColumnName((short) 0), Loc
                .translate("devices.attribute.FLEXO_ID"), "", BG_TStringRule.class));
        // Separation columns get the "@PlateSeps" suffix, the same name that getRelationships
        // declares and that getQueryBuilder maps to its exists subquery, which is what links a
        // rule on them to a plate's separation rows.
        list.add(new BG_TTemplate(PL_TProxy.PlateSepsColumnName((short) 14)
                + "@PlateSeps", Loc.translate("devices.attribute.INK_NAME"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.PlateSepsColumnName((short) 3)
                + "@PlateSeps", Loc.translate("pilot2.attribute.JOB_ORDER_ID"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.PlateSepsColumnName((short) 4)
                + "@PlateSeps", Loc.translate("pilot2.attribute.JOB_DESCRIPTION"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.PlateSepsColumnName((short) 2)
                + "@PlateSeps", Loc.translate("pilot2.attribute.JOB_ID"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.PlateSepsColumnName((short) 5)
                + "@PlateSeps", Loc.translate("pilot2.attribute.CUSTOMER_ID"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.PlateSepsColumnName((short) 6)
                + "@PlateSeps", Loc.translate("pilot2.attribute.CUSTOMER_NAME"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.PlateSepsColumnName((short) 17)
                + "@PlateSeps", Loc.translate("devices.attribute.PRESS_PLATE_NAME"), "", BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.PlateSepsColumnName((short) 61)
                + "@PlateSeps", Loc.translate("devices.attribute.PRESS_PLATE_LABEL"), "",
                BG_TStringRule.class));
        list.add(new BG_TTemplate(PL_TProxy.PlateSepsColumnName((short) 7)
                + "@PlateSeps", Loc.translate("devices.attribute.PRESS_PLATE_LAUNCHED_DATE"), "",
                BG_TDateRule.class));
        list.add(new BG_TTemplate(PL_TProxy.PlateSepsColumnName((short) 8)
                + "@PlateSeps", Loc.translate("devices.attribute.PRESS_PLATE_DUE_DATE"), "",
                BG_TDateRule.class, BG_TDateRuleRenderer.getDueDateInstance()));
        list.add(new BG_TTemplate(PL_TProxy.PlateSepsColumnName((short) 20)
                + "@PlateSeps", Loc.translate("devices.attribute.PRESS_PLATE_USED_AREA"), "",
                BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getSquareCentimeterUnit())));
        list.add(new BG_TTemplate(PL_TProxy.PlateSepsColumnName((short) 21)
                + "@PlateSeps", Loc.translate("devices.attribute.PRESS_PLATE_WASTE"), "",
                BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getSquareCentimeterUnit())));
        return list;
    }

    public static BG_TRelationship[] getRelationships() {
        return new BG_TRelationship[] { new BG_TRelationship("", "PlateSeps", Loc
                .translate("devices.collection.A_PLATE")) };
    }

    /**
     * Returns a new builder rooted at the FlexoPlates table and registers a measure converter for
     * each numeric column, giving the unit in which that column's values are compared.
     */
    public static SQL_TQueryBuilder getQueryBuilder() {
        SQL_TQueryBuilder builder = new SQL_TQueryBuilder("FlexoPlates");
        // THICKNESS (column 5) is converted in millimetres, the same unit Dictionary.get attaches
        // to that column.
        builder.setConverter(PL_TProxy.FlexoPlatesColumnName((short) 5),
                new SQL_TMeasureRuleConverter(Unit.getMillimeterUnit()));
        // Area columns are given square millimetres, the unit Dictionary.get also uses, even
        // though their templates render square metres.
        builder.setConverter(PL_TProxy.FlexoPlatesColumnName((short) 6),
                new SQL_TMeasureRuleConverter(Unit.getSquareMillimeterUnit()));
        builder.setConverter(PL_TProxy.FlexoPlatesColumnName((short) 7),
                new SQL_TMeasureRuleConverter(Unit.getSquareMillimeterUnit()));
        builder.setConverter(PL_TProxy.FlexoPlatesColumnName((short) 32),
                new SQL_TMeasureRuleConverter(Unit.getPercentageUnit()));
        builder.setConverter(PL_TProxy.FlexoPlatesColumnName((short) 8),
                new SQL_TMeasureRuleConverter(Unit.getSquareMillimeterUnit()));
        builder.setConverter(PL_TProxy.FlexoPlatesColumnName((short) 33),
                new SQL_TMeasureRuleConverter(Unit.getPercentageUnit()));
        builder.setConverter(PL_TProxy.FlexoPlatesColumnName((short) 15),
                new SQL_TMeasureRuleConverter(Unit.getPixelsPerMillimeterUnit()));
        builder.setConverter(PL_TProxy.FlexoPlatesColumnName((short) 22),
                new SQL_TMeasureRuleConverter(Unit.getSecondUnit()));
        builder.setConverter(PL_TProxy.FlexoPlatesColumnName((short) 25),
                new SQL_TMeasureRuleConverter(Unit.getSecondUnit()));
        builder.setConverter(PL_TProxy.FlexoPlatesColumnName((short) 26),
                new SQL_TMeasureRuleConverter(Unit.getMillimeterUnit()));
        builder.setConverter(PL_TProxy.FlexoPlatesColumnName((short) 27),
                new SQL_TMeasureRuleConverter(Unit.getMillimeterUnit()));
        builder.setConverter(PL_TProxy.FlexoPlatesColumnName((short) 36),
                new SQL_TMeasureRuleConverter(Unit.getJoulePerSquareCentimeterUnit()));
        builder.setConverter(PL_TProxy.FlexoPlatesColumnName((short) 45),
                new SQL_TMeasureRuleConverter(Unit.getSquareMillimeterUnit()));
        builder.setConverter(PL_TProxy.FlexoPlatesColumnName((short) 46),
                new SQL_TMeasureRuleConverter(Unit.getPercentageUnit()));

        // A rule on PlateSeps attributes becomes an exists test over this correlated subquery,
        // which selects only the separation rows whose FlexoId equals the FlexoId of the outer
        // FlexoPlates row.
        builder.setExistsPredicateConverter("PlateSeps",
                new SQL_TDefaultExistsPredicateConverter(
                        "select Id from PlateSeps where PlateSeps.FlexoId = FlexoPlates.FlexoId"));
        return builder;
    }

    /**
     * Returns a new evaluator that resolves each attribute of a wrapper through a fresh
     * Dictionary.
     */
    public static BG_TPredicateEvaluator<PL_TFlexoPlateWrapper> getPredicateEvaluator() {
        BG_TPredicateEvaluator<PL_TFlexoPlateWrapper> evaluator = new BG_TPredicateEvaluator<PL_TFlexoPlateWrapper>();
        evaluator.setDictionary(new Dictionary());
        return evaluator;
    }

    // //////
    // Private.
    // //////

    private static class Dictionary implements BG_IDictionary<PL_TFlexoPlateWrapper> {
        /**
         * Maps each attribute name in PL_IIF.sFlexoPlatesCols to its array index, which get passes
         * to GetDataInColumn as the column ID.
         */
        private HashMap<String, Short> mAttributeToColumnID = new HashMap<String, Short>();

        /**
         * Fills the map once per instance; the name at index 26 maps to (short) 26, and if the
         * array repeats a name the later index overwrites the earlier one.
         */
        public Dictionary() {
            for (int i = 0; i < PL_IIF.sFlexoPlatesCols.length; i++) {
                String attributeName = PL_IIF.sFlexoPlatesCols[i];
                Short columnId = (short) i;
                mAttributeToColumnID.put(attributeName, columnId);
            }
        }

        @Override
        public Object get(PL_TFlexoPlateWrapper wrapper, String attributeName) {
            // The attribute must be one of the names in PL_IIF.sFlexoPlatesCols. An unknown name
            // yields a null Short, and unboxing it throws NullPointerException.
            short shortValue = mAttributeToColumnID.get(attributeName).shortValue();
            Object value = wrapper.GetDataInColumn(shortValue);
            // wrap raw numeric column values into measures with their stored unit
            switch (shortValue) {
                // Columns 5, 26, 27 and 43 hold millimetre lengths. For example, a raw 1200 in
                // column 26 becomes a Measure of 1200.0 millimetres, so the rule receives a
                // Measure rather than a bare number.
                case 5:
                case 26:
                case 27:
                case 43:
                    // Only Number values are wrapped; null or any other type is returned
                    // unchanged, so an empty column reaches the rule as null.
                    if (value instanceof Number)
                        value = new Measure(((Number) value).doubleValue(), Unit.getMillimeterUnit());
                    break;
                // Areas use square millimetres, the same unit the SQL converters register for
                // columns 6, 7, 8 and 45.
                case 6:
                case 7:
                case 8:
                case 45:
                    if (value instanceof Number)
                        value = new Measure(((Number) value).doubleValue(), Unit.getSquareMillimeterUnit());
                    break;
                case 15:
                    if (value instanceof Number)
                        value = new Measure(((Number) value).doubleValue(), Unit.getPixelsPerMillimeterUnit());
                    break;
                // Columns 25 and 22 hold seconds, matching their SQL converters.
                case 25:
                case 22:
                    if (value instanceof Number)
                        value = new Measure(((Number) value).doubleValue(), Unit.getSecondUnit());
                    break;
                // Any other column, including 32, 33, 36 and 46, is returned as read without a
                // unit.
                default:
                    break;
            }
            return value;
        }
    }

    /**
     * Supplies the choice list for one grouping-key template; each instance is bound to one key
     * such as "GroupingKey1", and the values are fetched again on every getStrings call.
     */
    private static class GroupingKeyStringProvider implements BG_IStringProvider {
        private String mGroupingKey;

        public GroupingKeyStringProvider(String groupingKey) {
            mGroupingKey = groupingKey;
        }

        /**
         * All grouping-key browsers share this icon, message and attribute header, so only
         * getStrings differs between instances.
         */
        public Icon getIcon() {
            return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
        }

        public String getMessage() {
            return Loc.translate("devices.label.SELECT_ONE_OR_MORE_GROUPING_KEY");
        }

        public String getAttributeName() {
            return Loc.translate("devices.header.GROUPING_KEY");
        }

        /**
         * Looks up this provider's key in the table returned by the device proxy, whose values are
         * expected to be Vectors of Strings.
         */
        public String[] getStrings() {
            Hashtable groupingKeysMap;
            try {
                // Any exception from resolving the proxy or fetching the values is printed and
                // replaced by an empty table, so the method then returns an empty array instead of
                // throwing.
                groupingKeysMap = getDeviceProxy().FetchCustomKeyValues();
            } catch (Exception e) {
                e.printStackTrace();
                groupingKeysMap = new Hashtable();
            }

            // A key absent from the table gives null and an empty result; a value that is not a
            // Vector throws ClassCastException.
            Vector vect = (Vector) groupingKeysMap.get(mGroupingKey);
            if (vect == null)
                return new String[0];
            // Copying into an array sized to the vector keeps the vector's order; a non-String
            // element throws ArrayStoreException.
            String[] strings = new String[vect.size()];
            vect.toArray(strings);
            return strings;
        }

        /**
         * Resolves the PL_TProxy from the shared resource container on each call; it is declared
         * to throw Exception so getStrings handles every failure in one catch.
         */
        private PL_TProxy getDeviceProxy() throws Exception {
            return BG_TResourceContainer.getInstance().getResource(PL_TProxy.class);
        }
    }

    /**
     * Renders the state column as a choice among six merged-plate status strings, each with an
     * icon and a localized label.
     */
    private static class StateRenderer extends BG_TCompoundChoiceRuleRenderer {
        public StateRenderer() {
            // The three arrays are parallel: entry i of the values, icons and labels belongs
            // together, so an entry added or moved in one must be added or moved in all three. The
            // pairs match D_TCDIHistoryUtil; for example "MP:EXP_ERROR" goes with status_failed
            // and p.mplstate.err, although that class tests the statuses in a different order.
            super(new Object[] { "MP:QUEUED", "MP:EXPOSING", "MP:EXP",
                    "MP:EXP_ERROR", "MP:EXP_CANCELED", "MP:EXP_UNKNOWN" }, new Icon[] {
                    BG_TImageIcon.LoadImageFor("status_waiting"), BG_TImageIcon.LoadImageFor("status_running"),
                    BG_TImageIcon.LoadImageFor("status_successfully_done"),
                    BG_TImageIcon.LoadImageFor("status_failed"), BG_TImageIcon.LoadImageFor("status_cancelled"),
                    BG_TImageIcon.LoadImageFor("status_unknown") }, new String[] {
                    Loc.translate("p.mplstate.wait"), Loc.translate("p.mplstate.running"),
                    Loc.translate("p.mplstate.ok"), Loc.translate("p.mplstate.err"),
                    Loc.translate("p.mplstate.can"), Loc.translate("p.mplstate.unknown") });
        }
    }
}
