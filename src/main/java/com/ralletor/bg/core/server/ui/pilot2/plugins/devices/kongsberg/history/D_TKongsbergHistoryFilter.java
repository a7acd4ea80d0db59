/*
 * Describes the filterable columns of the job history table and how filter rules become an SQL
 * query on it. getTemplates returns one template per column, pairing the column's name with a
 * translated label and a rule type. Text columns use string rules, counts and sizes use measure
 * rules, dates use date rules, and the status uses a choice rule. The media size and cutting time
 * columns carry a renderer in millimetres or seconds. getQueryBuilder registers converters in the
 * same units for those four columns, so the filter screen and the query use one unit per column.
 * The status choice offers only two end states.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.history;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_TMeasureRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TCompoundChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.dev.clt.DEV_IIF;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class D_TKongsbergHistoryFilter
{
  public static List<BG_TTemplate> getTemplates()
  {
    // A new list is built on each call, and the templates are returned in the order they are
    // added.
    ArrayList<BG_TTemplate> filter = new ArrayList<BG_TTemplate>();
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.Name.toString(), Loc.translate("devices.attribute.NAME"), "", BG_TStringRule.class));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.Material.toString(), Loc.translate("devices.attribute.PRODUCT_ID"), "", BG_TStringRule.class));
    // The count columns use measure rules without a renderer, so they carry no unit.
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.Copies.toString(), Loc.translate("devices.attribute.COPIES"), "", BG_TMeasureRule.class));
    // The custom renderer limits the status rule to the choices listed in StateRenderer.
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.Status.toString(), Loc.translate("devices.attribute.STATE"), "", BG_TCompoundChoiceRule.class, new StateRenderer()));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.CreationDate.toString(), Loc.translate("devices.attribute.CREATED_DATE"), "", BG_TDateRule.class));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.StartDate.toString(), Loc.translate("devices.attribute.STARTED_DATE"), "", BG_TDateRule.class));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.FinishDate.toString(), Loc.translate("devices.attribute.FINISHED_DATE"), "", BG_TDateRule.class));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.Operator.toString(), Loc.translate("devices.attribute.OPERATOR"), "", BG_TStringRule.class));
    // The millimetre unit here matches the converter for this column in getQueryBuilder.
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.MediaX.toString(), Loc.translate("devices.attribute.MEDIA_X"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getMillimeterUnit())));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.MediaY.toString(), Loc.translate("devices.attribute.MEDIA_Y"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getMillimeterUnit())));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.CopiesProduced.toString(), Loc.translate("devices.attribute.COPIES_PRODUCED"), "", BG_TMeasureRule.class));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.CopiesRejected.toString(), Loc.translate("devices.attribute.COPIES_REJECTED"), "", BG_TMeasureRule.class));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.TableName.toString(), Loc.translate("devices.attribute.TABLE_NAME"), "", BG_TStringRule.class));
    // Durations use seconds, the same unit as this column's converter in getQueryBuilder.
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.EstimatedCuttingTime.toString(), Loc.translate("devices.attribute.ESTIMATED_DURATION"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getSecondUnit())));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.ActualCuttingTime.toString(), Loc.translate("devices.attribute.ACTUAL_DURATION"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getSecondUnit())));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.CustomerID.toString(), Loc.translate("devices.attribute.CUSTOMER_ID"), "", BG_TStringRule.class));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.CustomerName.toString(), Loc.translate("devices.attribute.CUSTOMER_NAME"), "", BG_TStringRule.class));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.CuttingProfile.toString(), Loc.translate("devices.attribute.CUTTING_PROFILE"), "", BG_TStringRule.class));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.ToolingPreset.toString(), Loc.translate("devices.attribute.TOOLING_PRESET"), "", BG_TStringRule.class));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.Optimisation.toString(), Loc.translate("devices.attribute.OPTIMISATION"), "", BG_TStringRule.class));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.ProductionSetup.toString(), Loc.translate("devices.attribute.PRODUCTION_SETUP"), "", BG_TStringRule.class));
    filter.add(new BG_TTemplate(DEV_IIF.TabJobCol.MappingPreset.toString(), Loc.translate("devices.attribute.MAPPING_PRESET"), "", BG_TStringRule.class));
    return filter;
  }

  public static SQL_TQueryBuilder getQueryBuilder()
  {
    // All conditions are built against the job history table's name.
    SQL_TQueryBuilder builder = new SQL_TQueryBuilder(DEV_IIF.TableName.TabJobTable.toString());
    // Converters are set only for the four unit-bearing columns; the other columns use whatever
    // the builder does by default.
    builder.setConverter(DEV_IIF.TabJobCol.EstimatedCuttingTime.toString(), new SQL_TMeasureRuleConverter(Unit.getSecondUnit()));
    builder.setConverter(DEV_IIF.TabJobCol.ActualCuttingTime.toString(), new SQL_TMeasureRuleConverter(Unit.getSecondUnit()));
    builder.setConverter(DEV_IIF.TabJobCol.MediaX.toString(), new SQL_TMeasureRuleConverter(Unit.getMillimeterUnit()));
    builder.setConverter(DEV_IIF.TabJobCol.MediaY.toString(), new SQL_TMeasureRuleConverter(Unit.getMillimeterUnit()));
    return builder;
  }

  private static class StateRenderer extends BG_TCompoundChoiceRuleRenderer
  {
    public StateRenderer()
    {
      // These are parallel arrays: the value, icon and label at the same index belong together, so
      // the three arrays must keep the same length and order.
      super(new Object[] { "FINISHED", "ABORTED" },
              new Icon[] { BG_TImageIcon.LoadImageFor("status_successfully_done"), BG_TImageIcon.LoadImageFor("status_cancelled") },
              new String[] { Loc.translate("devices.tabjobhis.state.FINISHED"), Loc.translate("devices.tabjobhis.state.ABORTED") });
    }
  }
}
