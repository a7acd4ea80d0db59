/*
 * Select provider that pairs a job category data provider for the given proxy and category type
 * with a fixed prompt and one attribute column.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TProxy;

public class TGC_TJobCategorySelectProvider extends
		TGC_TAbstractSelectProviderAdapter {


	public TGC_TJobCategorySelectProvider(J_TProxy jobProxy, String categoryType) {
		super(new TGC_TJobCategoryDataProvider(jobProxy, categoryType));
	}

	public String getMessage() {
		return Loc.translate("tgc.message.selectajobcategoryitem");
	}

	public String[] getAttributeNames() {
		return new String[] { Loc.translate("tgc.header.jobcategoryitem") };
	}

	
}
