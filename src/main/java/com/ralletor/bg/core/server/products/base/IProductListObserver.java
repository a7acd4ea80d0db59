/*
 * Declares callbacks that report whether a product list initialized or failed, each with an
 * exception.
 */
package com.ralletor.bg.core.server.products.base;

public interface IProductListObserver {
	public void productListInitialized(IProductList list, Exception e);
	
	public void productListFailed(IProductList list, Exception e);
}
