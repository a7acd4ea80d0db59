/*
 * Supplies the filter templates for the "uploadcenter" filter provider.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

public class UPLC_TFilterProvider extends PL_TDefaultFilterProvider {

    private BG_TTemplate[] iTemplates;

    public UPLC_TFilterProvider() {
        super("uploadcenter");
    }

    @Override
    public BG_TTemplate[] getTemplates() {
        // The template array is built on the first call and reused afterwards, so translations are
        // read only once per provider instance.
        if (iTemplates == null) {
            List<BG_TTemplate> lTemplates = UPLC_TFilter.getTemplates();
            iTemplates = new BG_TTemplate[lTemplates.size()];
            lTemplates.toArray(iTemplates);
        }
        return iTemplates;
    }
}
