/*
 * Declares a closable product store with four kinds of operation. Listing with a filter returns an
 * IProductList whose outcome is reported to an IProductListObserver. Products can be linked or
 * unlinked with a note, and products or product parts can be removed one at a time or as a
 * collection. ProductEvent listeners can be added or removed, and fireEvent sends them an event.
 */
package com.ralletor.bg.core.server.products.base;

import com.ralletor.bg.core.server.products.api.IProduct;
import com.ralletor.bg.core.server.products.api.IProductFilter;
import com.ralletor.bg.core.server.products.api.IProductPart;
import com.ralletor.bg.core.server.products.api.ProductEvent;
import com.ralletor.bg.core.server.products.api.ProductEventListener;

import java.util.Collection;

public interface IProducts {
    public void close();

    /**
     * All methods except close and the three listener methods declare Exception, so callers must
     * catch or propagate it.
     */
    public IProductList listProducts(IProductFilter filter, IProductListObserver listener) throws Exception;

    public void linkProduct(final IProduct product, final String note) throws Exception;
    
    public void unlinkProduct(final IProduct product, final String note) throws Exception;
    
    public void removeProduct(final IProduct product) throws Exception;

    public void removeProducts(final Collection<? extends IProduct> products) throws Exception;

    public void removeProductPart(final IProductPart part) throws Exception;

    public void removeProductParts(final Collection<? extends IProductPart> parts) throws Exception;

    public void addEventListener(ProductEventListener listener);

    public void removeEventListener(ProductEventListener listener);

    public void fireEvent(ProductEvent event);
}
