/*
 * Copies a job id from a generic filter parameter map into a ProductFilter. A null map or a
 * missing id leaves the filter unchanged.
 */
package com.ralletor.bg.core.server.products.bs.ui.filter;

import com.ralletor.bg.core.server.products.bs.session.ProductFilter;

import java.util.Map;

public class BSFilterJob {

	public static final String FILTER_NAME = "BSFilterJob";
	public static final String FILTER_JOB_ID = "JobId";
	
    private BSFilterJob() { }

	public static void hashToProductFilter(Map<String, Object> pFilterParameters, ProductFilter pFilter) {
		if (pFilterParameters == null) {
			return;
		}

		// The value stored under "JobId" must be a String, or this cast throws.
		String jobId = (String) pFilterParameters.get(FILTER_JOB_ID);
		if (jobId != null) {
			pFilter.setJid(jobId);
		}
	}
	
}
