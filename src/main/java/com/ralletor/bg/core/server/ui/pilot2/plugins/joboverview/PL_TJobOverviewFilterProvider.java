package com.ralletor.bg.core.server.ui.pilot2.plugins.joboverview;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.filters.PL_TJobOverviewFilter;

import java.util.Collection;

/**
 * Filter provider registered under the "joboverview" key; it exposes the job overview filter's
 * templates and relationships.
 */
public class PL_TJobOverviewFilterProvider extends PL_TDefaultFilterProvider {

	private BG_TTemplate[] mTemplates;

	public PL_TJobOverviewFilterProvider() {
		super("joboverview");
	}

	/**
	 * Return the set of templates that are supported by this plugin.
	 */
	public BG_TTemplate[] getTemplates() {
		// The template array is built on first use and cached. Every later call returns that same
		// array instance, so a caller that changes its elements changes what later callers see.
		if (mTemplates == null) {
			Collection templates = PL_TJobOverviewFilter.getTemplates();
			BG_TTemplate[] arrayOfTemplates = new BG_TTemplate[templates
					.size()];
			templates.toArray(arrayOfTemplates);
			mTemplates = arrayOfTemplates;
		}
		return mTemplates;
	}

	/**
	 * Return the set of relationships that are supported by this plugin
	 */
	public BG_TRelationship[] getRelationships() {
		// Relationships are not cached and are fetched again on each call.
		return PL_TJobOverviewFilter.getRelationships();
	}
}
