/*
 * Links one product to one part and has its own id.
 */
package com.ralletor.bg.core.server.products.api;

public interface IProductPart {

    public String getId();
    public IProduct getProduct();
    public IPart getPart();
}
