/*
 * Callback that receives the combined filter Hashtable whenever the product filter selection
 * changes.
 */
package com.ralletor.bg.core.server.products.bs.ui.filter;

import java.util.EventListener;
import java.util.Hashtable;

public interface ProductFilterListener extends EventListener
{
    void filterSelected(Hashtable filters);
}
