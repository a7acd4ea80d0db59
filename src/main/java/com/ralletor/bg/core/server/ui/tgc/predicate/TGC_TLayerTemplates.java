/*
 * Builds the template for the layer processing-step attribute, using a string rule and the
 * processing-step renderer.
 */
package com.ralletor.bg.core.server.ui.tgc.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_TStringRule;

public class TGC_TLayerTemplates {
	public final static String PROCESSING_STEP= "PROCESSING_STEP";
	
	/**
	 * The renderer constructor declares Exception; on failure the trace is printed and null is
	 * returned, so callers must check for null.
	 */
	public static BG_TTemplate getProcessingStepTemplate() {
        try {
            return  new BG_TTemplate(PROCESSING_STEP,
                    Loc.translate("tgc.attribute.processingStep"), "",
                    BG_TStringRule.class, new TGC_TProcessingStepRenderer());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
