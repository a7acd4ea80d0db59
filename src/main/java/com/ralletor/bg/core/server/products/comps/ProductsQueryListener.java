/*
 * Callback with one method for each query stage, matching the three type codes of
 * ProductsQueryEvent.
 */
package com.ralletor.bg.core.server.products.comps;

public interface ProductsQueryListener
{
    public void queryInitializing(ProductsQueryEvent e);
    
    public void queryInitialized(ProductsQueryEvent e);
    
    public void queryFailed(ProductsQueryEvent e);
}
