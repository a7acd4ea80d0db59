/*
 * Adapts the workflow editor's localizer interface by passing every lookup, with or without format
 * arguments, straight to Loc.translate.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.editor2.loc.WFE_ILocalizer;

class TGFS_TWFLocalizer implements WFE_ILocalizer {
    public String translate(String id) {
        return Loc.translate(id);
    }

    public String translate(String id, Object... arguments) {
        return Loc.translate(id, arguments);
    }
}
