/*
 * Factory methods that each pair an ink attribute key with a translated caption, the rule class
 * that evaluates it and, for most of them, a renderer, all packaged as a BG_TTemplate. Text
 * attributes use BG_TStringRule with list-based renderers. Screen ruling and angle use
 * BG_TMeasureRule with a measure renderer in a unit. Each call builds a new template and a new
 * renderer.
 */
package com.ralletor.bg.core.server.ui.tgc.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;

public class TGC_TInkTemplates {
    /**
     * Attribute keys stored as the first argument of the templates built below.
     */
    public final static String INK_NAME= "INK_NAME";
    public final static String INK_BOOK= "INK_BOOK";
    public final static String INK_TYPE= "INK_TYPE";
    public final static String PRINTING_METHOD= "PRINTING_METHOD";
    public final static String SCREEN_RULING= "SCREEN_RULING";
    public final static String SCREEN_ANGLE= "SCREEN_ANGLE";
    public final static String DOTSHAPE= "DOTSHAPE";

    /**
     * The names array is passed through unchanged, so a null or empty array gives a renderer with
     * no string provider.
     */
    public static BG_TTemplate getInkNameTemplate(String[] inkNames) {
        return  new BG_TTemplate(INK_NAME,
                Loc.translate("tgc.attribute.inkname"), "",
                BG_TStringRule.class, new TGC_TInkNameRuleRenderer(inkNames));
    }

    public static BG_TTemplate getInkBookTemplate() {
        return  new BG_TTemplate(INK_BOOK,
                Loc.translate("tgc.attribute.inkbook"), "",
                BG_TStringRule.class, new TGC_TInkBookRuleRenderer());
    }

    public static BG_TTemplate getInkTypeTemplate() {
        return  new BG_TTemplate(INK_TYPE,
                Loc.translate("tgc.attribute.inktype"), "",
                BG_TStringRule.class, new TGC_TInkTypeRuleRenderer());
    }

    /**
     * The printing-method renderer's constructor declares Exception, so on failure the trace is
     * printed and null is returned; callers must handle a null template.
     */
    public static BG_TTemplate getPrintingMethodTemplate() {
        try {
            return  new BG_TTemplate(PRINTING_METHOD,
                    Loc.translate("tgc.attribute.printingmethod"), "",
                    BG_TStringRule.class, new TGC_TPrintingMethodRuleRenderer());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The ruling unit comes from the caller, whereas the angle template below always uses the
     * degree unit.
     */
    public static BG_TTemplate getScreenRulingTemplate(Unit linesPerInchUnit) {
        return  new BG_TTemplate(SCREEN_RULING,
                Loc.translate("tgc.attribute.ruling"), "",
                BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(linesPerInchUnit));
    }

    public static BG_TTemplate getScreenAngleTemplate() {
        return  new BG_TTemplate(SCREEN_ANGLE,
                Loc.translate("tgc.attribute.angle"), "",
                BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getDegreeUnit()));
    }

    /**
     * Built without a renderer argument, unlike every other template in this class.
     */
    public static BG_TTemplate getDotShapeTemplate() {
        return new BG_TTemplate(DOTSHAPE,
                Loc.translate("tgc.attribute.dotshape"), "",
                BG_TStringRule.class);
    }
}
