/*
 * Supplies a filter provider identified only by the key given at construction, offering no
 * templates or relationships.
 */
package com.ralletor.bg.core.server.ui.pilot2.filters;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;

public class PL_TDefaultFilterProvider extends PL_TAbstractFilterProvider {
	private String mKey;

	public PL_TDefaultFilterProvider(String iKey) {
		mKey = iKey;
	}

	public String getKey() {
		return mKey;
	}

	/**
	 * Yields null rather than an empty array, as getRelationships does.
	 */
	public BG_TTemplate[] getTemplates() {
		return null;
	}

	public BG_TRelationship[] getRelationships() {
		return null;
	}
}
