package com.ralletor.bg.core.server.products.bs.session;

import java.util.Hashtable;
import java.util.List;

/**Paged quick search over products and product parts. */
public interface ProductCppQuery {

	void startQuickSearch(String searchInput);

	/**
	 * Returns a page of the current quick search, starting at firstResult and holding at most
	 * maxResults rows.
	 */
	List<Hashtable> list(int firstResult, int maxResults);

	int size();
	
	void stopQuickSearch();
}
