/*
 * Declares a product quick search driven by a pattern, with start and stop calls, a result count
 * and result pages of dictionaries read by offset and maximum.
 */
package com.ralletor.bg.core.server.products.bs.session;

import java.util.List;
import java.util.Map;

/**
 * Query interface for BG products.
 */
public interface ProductCppQuery
{

    public void startQuickSearch( String pattern );


    public void stopQuickSearch();


    public List<Map<String, Object>> list( int offset, int max );


    public int size();

}
