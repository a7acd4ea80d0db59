/*
 * Declares per-user creation and removal of ProductQuery instances, one at a time or all.
 */
package com.ralletor.bg.core.server.products.bs.session;

public interface ProductQueryManager {
    ProductQuery createProductQuery(String userName);

    void removeProductQuery(String userName, ProductQuery query);

    void removeAllQueries(String userName);
}
