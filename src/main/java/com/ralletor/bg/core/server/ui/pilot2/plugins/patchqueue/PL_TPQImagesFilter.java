/*
 * Static helpers that describe which patch queue image attributes can be filtered. getTemplates
 * builds the rule templates shown to the user, getQueryBuilder builds the SQL builder that turns a
 * predicate into database filters on "PQImgs", and getPredicateEvaluator evaluates a predicate in
 * memory against an entry wrapper. Every attribute ID is a column name from sPQImgsCols, so
 * templates, SQL converters and the dictionary share the same keys. Resolution is handled in
 * pixels per inch and width and height in millimeters, but the templates display width and height
 * in the user's preferred distance unit.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.patchqueue;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PQ_TQEntryWrapper;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_TMeasureRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PL_TPQImagesFilter {

  /**
   * Only static members, so the class is never instantiated.
   */
  private PL_TPQImagesFilter() {
  }

  public static List<BG_TTemplate> getTemplates() {
    List<BG_TTemplate> templates = new ArrayList<>();
    // Reads the current user's "DIST_UNIT" preference; if it cannot be turned into a Unit,
    // millimeters are used.
    String value = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
    Unit unit = BG_TMeasureFormatAdapter.toUnit(value);
    if (unit == null) {
      unit = Unit.getMillimeterUnit();
    }
    // Each template is keyed by the column name at the given index, which is the same key that the
    // query builder converters and ImageDictionary look up.
    templates.add(new BG_TTemplate(PL_IIF.sPQImgsCols[1], Loc.translate("patchqueue.attribute.INK"),
        "", BG_TStringRule.class));
    templates.add(new BG_TTemplate(PL_IIF.sPQImgsCols[2],
        Loc.translate("patchqueue.attribute.FOLDER"), "", BG_TStringRule.class));
    templates.add(new BG_TTemplate(PL_IIF.sPQImgsCols[3],
        Loc.translate("patchqueue.attribute.FILE_NAME"), "", BG_TStringRule.class));
    templates.add(new BG_TTemplate(PL_IIF.sPQImgsCols[4],
        Loc.translate("patchqueue.attribute.SUBMIT_DATE"), "", BG_TDateRule.class));
    templates.add(new BG_TTemplate(PL_IIF.sPQImgsCols[10],
            Loc.translate("patchqueue.attribute.WORKFLOW"), "", BG_TStringRule.class));
    templates.add(new BG_TTemplate(PL_IIF.sPQImgsCols[9],
        Loc.translate("patchqueue.attribute.PWFFILE"), "", BG_TStringRule.class));
    templates.add(new BG_TTemplate(PL_IIF.sPQImgsCols[20],
            Loc.translate("patchqueue.attribute.ORDER_ID"), "", BG_TStringRule.class));
    templates.add(new BG_TTemplate(PL_IIF.sPQImgsCols[19],
            Loc.translate("patchqueue.attribute.JOB_ID_INT"), "", BG_TStringRule.class));
    // Resolution always renders in pixels per inch, whatever the user's preference.
    templates.add(new BG_TTemplate(PL_IIF.sPQImgsCols[5],
        Loc.translate("patchqueue.attribute.RESOLUTION"), "", BG_TMeasureRule.class,
        new BG_TMeasureRuleRenderer(Unit.getPixelsPerInchUnit())));
    // Width and height render in the preferred unit, while the query builder converters and the
    // dictionary treat the stored values as millimeters.
    templates.add(
        new BG_TTemplate(PL_IIF.sPQImgsCols[8], Loc.translate("patchqueue.attribute.WIDTH"), "",
            BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(unit)));
    templates.add(
        new BG_TTemplate(PL_IIF.sPQImgsCols[7], Loc.translate("patchqueue.attribute.HEIGHT"), "",
            BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(unit)));
    return templates;
  }

  public static BG_TPredicateEvaluator<PQ_TQEntryWrapper> getPredicateEvaluator() {
    // Each call builds a new evaluator with its own dictionary.
    BG_TPredicateEvaluator<PQ_TQEntryWrapper> evaluator = new BG_TPredicateEvaluator<>();
    evaluator.setDictionary(new ImageDictionary());
    return evaluator;
  }

  public static SQL_TQueryBuilder getQueryBuilder() {
    // Converters are set only for columns 5, 8 and 7; the other attributes use the builder's
    // default handling.
    SQL_TQueryBuilder builder = new SQL_TQueryBuilder("PQImgs");
    builder.setConverter(PL_IIF.sPQImgsCols[5],
        new SQL_TMeasureRuleConverter(Unit.getPixelsPerInchUnit()));
    builder.setConverter(PL_IIF.sPQImgsCols[8],
        new SQL_TMeasureRuleConverter(Unit.getMillimeterUnit()));
    builder
        .setConverter(PL_IIF.sPQImgsCols[7], new SQL_TMeasureRuleConverter(Unit.getMillimeterUnit()));
    return builder;
  }

  private static class ImageDictionary implements BG_IDictionary<PQ_TQEntryWrapper> {

    /**
     * Maps a column name to its index in sPQImgsCols. If a name appears twice, the later index
     * overwrites the earlier one.
     */
    private Map<String, Short> mAttributeToColumnIndex;

    public ImageDictionary() {
      mAttributeToColumnIndex = new HashMap<>(PL_IIF.sPQImgsCols.length);
      for (short index = 0; index < PL_IIF.sPQImgsCols.length; ++index) {
        mAttributeToColumnIndex.put(PL_IIF.sPQImgsCols[index], index);
      }
    }

    @Override
    public Object get(PQ_TQEntryWrapper data, String attributeID) {
      // attributeID must be a column name. Otherwise the lookup returns null and unboxing it
      // throws NullPointerException.
      Short index = mAttributeToColumnIndex.get(attributeID);
      short ind = index.shortValue();
      Object object = data.GetDataInColumn(ind);
      // A missing cell value returns null before any conversion.
      if (object == null) {
        return null;
      }
      // Columns 5, 7 and 8 hold numeric strings that are wrapped as Measures. For example, "25.4"
      // in column 8 becomes Measure(25.4, millimeters). Other columns are returned unchanged. A
      // non-numeric string throws NumberFormatException.
      switch (ind) {
        case 5:
          double value = Double.parseDouble((String) object);
          object = new Measure(value, Unit.getPixelsPerInchUnit());
          break;
        case 7:
        case 8:
          Double length = Double.valueOf((String) object);
          object = new Measure(length, Unit.getMillimeterUnit());
          break;
        default:
          return object;
      }
      return object;
    }
  }
}
