/*
 * Supplies the category ids of one category type from the job proxy as combo choices. The list is
 * fetched again on every getChoices call, and pImmediate is ignored.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.elm.job.J_TCatWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;

import java.util.Vector;

/**
 * Provide data from job category settings list.
 */
@SuppressWarnings("nls")
public class TGC_TJobCategoryDataProvider extends TGC_TSmartCombo.TAbstractDataProvider {
	
	private J_TProxy mJobProxy;
	private String mCategoryType;

	public TGC_TJobCategoryDataProvider(J_TProxy jobProxy, String categoryType) {
		mJobProxy = jobProxy;
		mCategoryType = categoryType;
	}

	@SuppressWarnings("unchecked")
	public Vector<?> getChoices(boolean pImmediate) {
		return getJobCategories();
	}


	/** Return a vector of job category item names */
	private Vector<String> getJobCategories() {
		Vector<String> categories;
		try {
			// Any exception from the proxy is printed and gives an empty list, so the combo shows
			// no choices instead of failing.
			J_TCatWrapper[] catWrappers = mJobProxy.GetCategories(mCategoryType);
			categories = new Vector<String>(catWrappers.length);
			for (J_TCatWrapper catWrapper : catWrappers) {
				// Category ids, not display names, become the choice strings.
				categories.add(catWrapper.getCatId());
			}
		} catch (Exception e) {
			e.printStackTrace();
			categories = new Vector<String>();
		}
		return categories;
	}

 
}
