package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.products.bs.entity.Product;

import java.util.List;

/**
 * Interface to a Query.
 *
 */
public interface ProductQuery {
    /**
     * Must run before list, size or findRowNumber.
     */
    void execute(ProductFilter filter);

    /**
	 *
     * @param firstRow        requested first row 0...
     * @param maxRows         maximum number of products to retrieve
     * @param level           requested detail level for the resulting products
     * @return                the products
     */
    List<Product> list(int firstRow, int maxRows, int level);

    /**
     * Releases the executed query.
     */
    void remove();

    int size();
	
	/**
	 * Returns a 1-based position, or -1.
	 */
	int findRowNumber(String productID, ProductFilter filter);

}
