/*
 * Renders printing-method rules from the raw printing methods and their localized names, offers
 * the localized names as choices under translated captions, and orders strings case-sensitively.
 */
package com.ralletor.bg.core.server.ui.tgc.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TLocalizedStringRuleRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TInkUtilities;

import java.util.Comparator;

public class TGC_TPrintingMethodRuleRenderer extends BG_TLocalizedStringRuleRenderer {
    /**
     * Declares Exception, which the template factory in TGC_TInkTemplates catches and turns into a
     * null template.
     */
    public TGC_TPrintingMethodRuleRenderer() throws Exception {
        super(TGC_TInkUtilities.getPrintingMethods(),
                TGC_TInkUtilities.getLocalizedPrintingMethods(),
                new BG_TDefaultStringProvider(
                        Loc.translate("tgc.label.selectprintingmethods"),
                        Loc.translate("tgc.column.printingmethod"),
                        TGC_TInkUtilities.getLocalizedPrintingMethods()),
                new CaseSensitiveComparator());

    }

    /**
     * Uses String.compareTo, which compares UTF-16 code units, so "B" (66) sorts before "a" (97).
     */
    private static class CaseSensitiveComparator implements Comparator<String> {
        public int compare(String s1, String s2) {
            return s1.compareTo(s2);
        }
    }
}
