/*
 * Builds a string-rule renderer for ink names from an array supplied by the caller, with
 * translated selection and column captions.
 */
package com.ralletor.bg.core.server.ui.tgc.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;

public class TGC_TInkNameRuleRenderer extends BG_TStringRuleRenderer {
    public TGC_TInkNameRuleRenderer(String[] inkNames) {
        super(createInkNameStringProvider(inkNames));
    }

    /**
     * A null or empty array yields a null provider rather than one with no choices, and that null
     * is passed straight to the superclass.
     */
    private static BG_IStringProvider createInkNameStringProvider(String[] inkNames) {
        if (inkNames == null || inkNames.length == 0) {
            return null;
        } else {
            return new BG_TDefaultStringProvider(
                    Loc.translate("tgc.label.selectinknames"),
                    Loc.translate("tgc.column.inkname"),
                    inkNames);
        }
    }
}
