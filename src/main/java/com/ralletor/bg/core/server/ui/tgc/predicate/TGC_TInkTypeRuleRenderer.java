/*
 * Renders ink-type rules by giving the localized renderer the raw ink types with their localized
 * names, and offering the localized names as the choices under translated captions.
 */
package com.ralletor.bg.core.server.ui.tgc.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TLocalizedStringRuleRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TInkUtilities;

public class TGC_TInkTypeRuleRenderer extends BG_TLocalizedStringRuleRenderer {
    public TGC_TInkTypeRuleRenderer() {
        // The localized list is fetched twice: once for the renderer and once for the choice
        // provider.
        super(TGC_TInkUtilities.getInkTypes(),
                TGC_TInkUtilities.getLocalizedInkTypes(),
                new BG_TDefaultStringProvider(
                    Loc.translate("tgc.label.selectinktypes"),
                    Loc.translate("tgc.column.inktype"),
                    TGC_TInkUtilities.getLocalizedInkTypes()));
    }
}
