/*
 * Declares a closable, indexed list of products that can be read one at a time, as a set for
 * chosen indices, or passed in turn to an Observer.
 */
package com.ralletor.bg.core.server.products.base;

import com.ralletor.bg.core.server.products.api.IProduct;

import java.util.Observer;
import java.util.Set;

public interface IProductList {

	public void close();
	
	public int size();

	public IProduct get(int index);
	
	public Set<? extends IProduct> getProducts(int[] indicies);
	
	public void iterateProducts(int[] indicies, Observer observer);
}
