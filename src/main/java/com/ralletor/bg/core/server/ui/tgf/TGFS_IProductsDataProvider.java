/*
 * Supplies arrays of part IDs and product IDs to task UI code.
 */
package com.ralletor.bg.core.server.ui.tgf;

public interface TGFS_IProductsDataProvider {
    public String[] getPartIDs();
    public String[] getProductIDs();
}
