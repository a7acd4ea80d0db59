/*
 * Renders processing-step rules from the raw steps and their localized names, offers the localized
 * names as choices under translated captions, and orders strings case-sensitively.
 */
package com.ralletor.bg.core.server.ui.tgc.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TLocalizedStringRuleRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLayerUtilities;

import java.util.Comparator;

public class TGC_TProcessingStepRenderer extends BG_TLocalizedStringRuleRenderer {
    /**
     * Declares Exception, which TGC_TLayerTemplates catches and turns into a null template.
     */
    public TGC_TProcessingStepRenderer() throws Exception {
        super(TGC_TLayerUtilities.getProcessingSteps(),
                TGC_TLayerUtilities.getLocalizedProcessingSteps(),
                new BG_TDefaultStringProvider(
                        Loc.translate("tgc.label.selectProcessingSteps"),
                        Loc.translate("tgc.column.processingSteps"),
                        TGC_TLayerUtilities.getLocalizedProcessingSteps()),
                new CaseSensitiveComparator());

    }

    /**
     * Ordering is by String.compareTo on UTF-16 code units, so "Z" (90) comes before "b" (98).
     */
    private static class CaseSensitiveComparator implements Comparator<String> {
        public int compare(String s1, String s2) {
            return s1.compareTo(s2);
        }
    }
}
