/*
 * Read-only view of a part: an id and a name.
 */
package com.ralletor.bg.core.server.products.api;

public interface IPart {

    public String getId();
    public String getName();
}
