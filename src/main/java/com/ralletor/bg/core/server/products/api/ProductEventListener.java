/*
 * Callback contract: implementers receive each ProductEvent passed to onEvent.
 */
package com.ralletor.bg.core.server.products.api;

public interface ProductEventListener {

    public void onEvent(ProductEvent pEvent);
}
