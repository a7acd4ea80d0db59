/*
 * Read-only product view: its id, its name and its product-part links.
 */
package com.ralletor.bg.core.server.products.api;

import java.util.Collection;

public interface IProduct {

    public String getId();
    public String getName();
    public Collection<? extends IProductPart> getParts();
}
