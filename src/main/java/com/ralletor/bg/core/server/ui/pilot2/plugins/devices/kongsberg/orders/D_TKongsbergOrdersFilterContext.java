/*
 * Decides which order wrappers pass a filter by testing each one against a stored predicate with
 * the order filter's evaluator, while also carrying the filter set that the predicate belongs to.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.orders;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_IFilterContext;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.server.dev.tab.TAB_TOrderWrapper;

public class D_TKongsbergOrdersFilterContext implements BG_IFilterContext<TAB_TOrderWrapper> {
	
	/**
	 * The evaluator is fetched when each context is created, so include does not have to look it
	 * up per row.
	 */
	private BG_TPredicateEvaluator<TAB_TOrderWrapper> mPredicateEvaluator = D_TKongsbergOrdersFilter.getPredicateEvaluator();

	private BG_IPredicate mPredicate;
	private DB_TFilterSet mFilterSet;

	public D_TKongsbergOrdersFilterContext(BG_IPredicate predicate, DB_TFilterSet filterSet) {
		mPredicate = predicate;
		mFilterSet = filterSet;
	}

	public DB_TFilterSet getFilterSet() {
		return mFilterSet;
	}
	
	@Override
	public boolean include(TAB_TOrderWrapper value) {
		// With no predicate there is nothing to test, so every row is included.
		if(mPredicate == null ) 
			return true;
		return mPredicateEvaluator.evaluate(value, mPredicate);
	}
}
